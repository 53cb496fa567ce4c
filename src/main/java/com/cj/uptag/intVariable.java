/*
 * Declares to the JSP translator a new Integer scripting variable named by the tag's id attribute,
 * visible after the end tag; without an id no variable is declared.
 */
package com.cj.uptag;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class intVariable extends TagExtraInfo 
{
	public VariableInfo[] getVariableInfo(TagData data)
	{
		String id = data.getAttributeString("id");
		if (id == null)
			return null;
		VariableInfo vi = new VariableInfo(id, "java.lang.Integer", true, VariableInfo.AT_END);
		return new VariableInfo[] {vi};
	}
}
