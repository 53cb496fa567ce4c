<%@ taglib uri="http://cj.com/uptag" prefix="up" %><%@ page import="java.util.Arrays" %>
<up:parse id="n"><up:getName id="name"/>[<%= name %>]<% String path = request.getParameter("path"); if (path == null) { %><up:saveFile/><% } else { %><up:saveFile path="<%= path %>"/><% } if (request.getParameter("twice") != null) { %><up:saveFile/><% } %></up:parse>
count=<%= n %> field=<%= Arrays.deepToString(new Object[] {request.getAttribute("field")}) %>
