<%@ taglib uri="http://cj.com/uptag" prefix="up" %>
<!DOCTYPE html>
<html>
<body>
<up:parse id="count">
	<p>Saved: <up:getName/><up:saveFile path='<%= System.getProperty("java.io.tmpdir") %>'/></p>
</up:parse>
<p>Files: <%= count %></p>
<p>Text: <%= request.getAttribute("text") %></p>
</body>
</html>
