/*
 * Saves the file currently handled by the enclosing parseTag, to path if one is given. It refuses
 * when there is no current file, or when that file was already saved in this body pass, because
 * its data has already been read from the stream.
 */
package com.cj.uptag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class saveFileTag extends TagSupport 
{
	public void setPath(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return this.path;
	}

	public int doEndTag() throws JspException
	{
		parseTag ptag;
		
		ptag = (parseTag) findAncestorWithClass(this, parseTag.class);
		if (ptag == null)
			throw new JspException("Could not find ancestor parseTag");
		
		String name = ptag.getName();
		if (name == null)
			throw new JspException("Could not find current file");
		else
			if (name.length() == 0)
				throw new JspException("Could not find current file");

		if (ptag.getSaved())
			throw new JspException("Current file is already saved");

		ptag.saveFile(path);

		return EVAL_PAGE;
	}

	public void release()
	{
		this.path = null;
	}

	private String path = null;
}
