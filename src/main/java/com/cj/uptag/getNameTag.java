/*
 * Exposes the name of the file currently handled by the enclosing parseTag. With an id it stores
 * the name as a page attribute; without one it writes the name HTML-escaped to the page, and it
 * must sit inside a parseTag body.
 */
package com.cj.uptag;

import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class getNameTag extends TagSupport 
{
	public void setId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return this.id;
	}

	public int doEndTag() throws JspException
	{
		parseTag ptag;
		
		ptag = (parseTag) findAncestorWithClass(this, parseTag.class);
		if (ptag == null)
			throw new JspException("Could not find ancestor parseTag");
		
		String data = ptag.getName();
		
		if (id != null)
			pageContext.setAttribute(id, data, PageContext.PAGE_SCOPE);
		else
		{
			try
			{
				Writer out = pageContext.getOut();
				// The & is replaced first so the & of the later entities is not escaped again;
				// e.g. a<b&c becomes a&lt;b&amp;c.
				out.write(data.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"));
			}
			catch (Exception e)
			{
				throw new JspException("Could not write data");
			}
		}

		return EVAL_PAGE;
	}

	public void release()
	{
		this.id = null;
	}

	private String id = null;
}
