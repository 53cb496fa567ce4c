/*
 * Parses a multipart/form-data request body line by line from the request stream, storing plain
 * fields as request attributes and stopping at each named file part so the tag body runs once per
 * file. doStartTag reads up to the first file, and doAfterBody skips or follows up after each body
 * pass and moves to the next file. saveFile, called by a nested tag during the body, copies the
 * current file's bytes to disk. The stream, encoding, boundary, current name, saved flag and file
 * count are instance state shared by these calls. Between calls the stream must be left at the
 * start of the current file's data or just past its closing boundary.
 */
package com.cj.uptag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class parseTag extends BodyTagSupport 
{
	public void setId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return this.id;
	}

	public String getName()
	{
		return this.name;
	}

	public void setSaved(boolean saved)
	{
		this.saved = saved;
	}
	
	public boolean getSaved()
	{
		return this.saved;
	}

	public int doStartTag() throws JspException
	{
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		byte[] buf = new byte[BUF_SIZE];
		String[] vals = new String[1];
		int[] res = new int[1];
		StringBuffer sb = new StringBuffer("");
		int ind, ind2;
		boolean dataread = false;
		// count numbers the non-empty file parts seen so far and is published under id as an
		// Integer.
		count = 0;

		try
		{
			in = request.getInputStream();
		}
		catch (Exception e)
		{
			throw new JspException(e.toString());
		}
		// A null encoding makes readLine decode with the platform default.
		charEncoding = request.getCharacterEncoding();	

		delimeter = request.getContentType();
		// Without a content type there is nothing to parse, so the body is skipped.
		if (delimeter == null)
			return SKIP_BODY;
		if ((ind = delimeter.indexOf("boundary=")) != -1)
		{
			// Skips the nine characters of boundary= and prefixes the two dashes that open each
			// part line; e.g. boundary=abc gives --abc. Without boundary= the whole content type
			// stays as the delimiter.
			delimeter = delimeter.substring(ind + 9);
			delimeter = "--" + delimeter;
		}

		vals[0] = readLine(buf, res, in, charEncoding);
		while (vals[0] != null)
		{
			// a line already read by the previous pass is reused once
			if (!dataread)
				dataread = true;
			else
				if ((vals[0] = readLine(buf, res, in, charEncoding)) == null)
					break;
			// Lines are skipped until a part boundary, which needs both the decoded prefix and a
			// dash as the raw first byte.
			if (!vals[0].startsWith(delimeter) || buf[0] != '-')
				continue;

			vals[0] = readLine(buf, res, in, charEncoding);
			if (vals[0] == null)
				break;
			// ind + 10 skips filename= and its opening quote, so a quote at 0 means an empty
			// filename, i.e. a file input left blank.
			if ((ind = vals[0].indexOf("filename=")) > 0)
			{
				vals[0] = vals[0].substring(ind + 10);
				ind2 = vals[0].indexOf("\"");
				// For an empty file part the header lines are consumed and the loop reads on to
				// the next boundary.
				if (ind2 == 0)
				{
					vals[0] = readLine(buf, res, in, charEncoding);
					if (vals[0] != null && vals[0].indexOf("Content-Type") >= 0)
						vals[0] = readLine(buf, res, in, charEncoding);
					dataread = true;
					continue;
				}
				else
				{
					saved = false;
					this.name = getFileName(vals[0].substring(0, ind2));
					count++;
					// Consumes the Content-Type line when present and then the blank line, or only
					// the blank line, leaving the stream at the file's first data byte.
					vals[0] = readLine(buf, res, in, charEncoding);
					if (vals[0] != null && vals[0].indexOf("Content-Type") >= 0)
						vals[0] = readLine(buf, res, in, charEncoding);
					if (id != null)
						pageContext.setAttribute(id, new Integer(count), PageContext.PAGE_SCOPE);
					// Stops at the first file so the body can run for it; any fields after it are
					// handled by doAfterBody.
					return EVAL_BODY_BUFFERED;
				}
			}
			else
			{
				String fieldname = "";
				// ind + 6 skips name= and its opening quote; the field name runs to the closing
				// quote.
				if ((ind = vals[0].indexOf("name=")) > 0)
				{
					vals[0] = vals[0].substring(ind + 6);
					ind2 = vals[0].indexOf("\"");
					if (ind2 > 0)
						fieldname = vals[0].substring(0, ind2);
				}
				// Reads the blank line that ends the part headers.
				vals[0] = readLine(buf, res, in, charEncoding);
				// A part without a readable name is dropped: one more line is read, and dataread
				// makes the top of the loop read on past it.
				if (fieldname.length() == 0)
				{
					vals[0] = readLine(buf, res, in, charEncoding);
					dataread = true;
					continue;
				}
				sb.setLength(0);
				// Collects value lines up to the next boundary, stripping each trailing \n and
				// then \r, so a multi-line value is joined without its line breaks; e.g. lines
				// a\r\n and b\r\n give ab.
				while(true) 
				{
					vals[0] = readLine(buf, res, in, charEncoding);
					if (vals[0] == null || (vals[0].startsWith(delimeter) && buf[0] == '-'))
						break;
					if (vals[0].length() != 0)
					{
						if (vals[0].charAt(vals[0].length() - 1) == '\n')
							vals[0] = vals[0].substring(0, vals[0].length() - 1);
						if (vals[0].length() != 0 && vals[0].charAt(vals[0].length() - 1) == '\r')
							vals[0] = vals[0].substring(0, vals[0].length() - 1);
					}
					sb.append(vals[0]);
				}
				setAttribute(request, fieldname, sb.toString());
				if (vals[0] == null)
					break;
				// The boundary line just read opens the next part, so the top of the loop reuses
				// it instead of reading.
				dataread = false;
			}
		}

		// Reached when the stream ends before any named file part.
		if (id != null)
			pageContext.setAttribute(id, new Integer(count), PageContext.PAGE_SCOPE);

		if (count == 0)
			return SKIP_BODY;
		else
			return EVAL_BODY_BUFFERED;
	}

	/**
	 * Runs after each body pass for the current file. It either stops at the next named file and
	 * returns EVAL_BODY_BUFFERED, which equals EVAL_BODY_AGAIN and so repeats the body, or at end
	 * of stream writes all buffered body output to the enclosing writer and ends.
	 */
	public int doAfterBody() throws JspException
	{
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		byte[] buf = new byte[BUF_SIZE];
		String[] vals = new String[1];
		int[] res = new int[1];
		StringBuffer sb = new StringBuffer("");
		int ind, ind2;

		// If the body did not save the file, its data is read and dropped up to the next boundary;
		// after saveFile that boundary has already been consumed.
		if (!saved)
		{
			do 
			{
				vals[0] = readLine(buf, res, in, charEncoding);
				if (vals[0] == null)
					break;
			}
			while (!vals[0].startsWith(delimeter) || buf[0] != '-');
			if (vals[0] == null)
			{
				// End of stream inside the file: the body output buffered over all passes is
				// flushed to the enclosing writer.
				try
				{
					BodyContent body = getBodyContent();
					body.writeOut(getPreviousOut());
				}
				catch (Exception e)
				{
					throw new JspException(e.toString());
				}
				return SKIP_BODY;
			}
		}

		// Cleared so the next file starts unsaved; the loop then reads the header line that
		// follows the boundary.
		saved = false;
		while (true)
		{
			vals[0] = readLine(buf, res, in, charEncoding);
			if (vals[0] == null)
				break;
			if ((ind = vals[0].indexOf("filename=")) > 0)
			{
				vals[0] = vals[0].substring(ind + 10);
				ind2 = vals[0].indexOf("\"");
				// Empty filename: its data is skipped to the next boundary, and then the next
				// header is read.
				if (ind2 == 0)
				{
					do 
					{
						vals[0] = readLine(buf, res, in, charEncoding);
						if (vals[0] == null)
							break;
					}
					while (!vals[0].startsWith(delimeter) || buf[0] != '-');
					if (vals[0] == null)
					{
						try
						{
							BodyContent body = getBodyContent();
							body.writeOut(getPreviousOut());
						}
						catch (Exception e)
						{
							throw new JspException(e.toString());
						}
						return SKIP_BODY;
					}
					continue;
				}
				else
				{
					// As in doStartTag, the stream is left at the new file's data and the body is
					// evaluated again for it.
					this.name = getFileName(vals[0].substring(0, ind2));
					count++;
					vals[0] = readLine(buf, res, in, charEncoding);
					if (vals[0] != null && vals[0].indexOf("Content-Type") >= 0)
						vals[0] = readLine(buf, res, in, charEncoding);
					if (id != null)
						pageContext.setAttribute(id, new Integer(count), PageContext.PAGE_SCOPE);
					return EVAL_BODY_BUFFERED;
				}
			}
			else
			{
				String fieldname = "";
				if ((ind = vals[0].indexOf("name=")) > 0)
				{
					vals[0] = vals[0].substring(ind + 6);
					ind2 = vals[0].indexOf("\"");
					if (ind2 > 0)
						fieldname = vals[0].substring(0, ind2);
				}
				vals[0] = readLine(buf, res, in, charEncoding);
				// A nameless field discards the blank line and two more lines, then reads on as if
				// at a header.
				if (fieldname.length() == 0)
				{
					vals[0] = readLine(buf, res, in, charEncoding);
					vals[0] = readLine(buf, res, in, charEncoding);
					continue;
				}
				sb.setLength(0);
				while(true) 
				{
					vals[0] = readLine(buf, res, in, charEncoding);
					if (vals[0] == null || (vals[0].startsWith(delimeter) && buf[0] == '-'))
						break;
					if (vals[0].length() != 0)
					{
						if (vals[0].charAt(vals[0].length() - 1) == '\n')
							vals[0] = vals[0].substring(0, vals[0].length() - 1);
						if (vals[0].length() != 0 && vals[0].charAt(vals[0].length() - 1) == '\r')
							vals[0] = vals[0].substring(0, vals[0].length() - 1);
					}
					sb.append(vals[0]);
				}
				// After the value, the boundary line has been consumed, so the next read is the
				// following part's header.
				setAttribute(request, fieldname, sb.toString());
			}
		}

		// The loop only ends when readLine gives null, which covers end of stream, read errors and
		// undecodable lines.
		if (vals[0] == null)
		{
			try
			{
				BodyContent body = getBodyContent();
				body.writeOut(getPreviousOut());
			}
			catch (Exception e)
			{
				throw new JspException(e.toString());
			}
			return SKIP_BODY;
		}
		else
			return EVAL_BODY_BUFFERED;
	}

	/**
	 * Publishes the final file count.
	 */
	public int doEndTag() throws JspException
	{
		if (id != null)
			pageContext.setAttribute(id, new Integer(count), PageContext.PAGE_SCOPE);
		return EVAL_PAGE;
	}

	/**
	 * Copies the current file's data from the stream into a temporary file, then renames it over
	 * the target. It marks the file saved so that doAfterBody does not skip its data again.
	 */
	public void saveFile(String path) throws JspException
	{
		byte[] buf = new byte[BUF_SIZE], pbuf = new byte[BUF_SIZE];
		int[] res = new int[1], pres = new int[1];
		int size = 0;
		String result = null, presult = null;
		saved = true;
		int newlineLen;

		String servletPath = ((HttpServletRequest) pageContext.getRequest()).getServletPath();
		// The default directory is the one holding the real path of the requested servlet, keeping
		// its trailing separator.
		String dir = getDirectory(pageContext.getServletContext().getRealPath(servletPath));
		String userPath, userFileName;

		// Path choice: none uses the default directory and the uploaded name; an existing
		// directory gets the uploaded name; a bare name goes in the default directory; any other
		// path is split at its last separator.
		if (path == null)
		{
			userPath = dir;
			userFileName = this.name;
		}
		else
		{
			File pathFile = new File(path);
			if (pathFile == null)
				throw new JspException("Could not save file. Path is " + path);
			else
			if (pathFile.isDirectory())
			{
				userPath = path;
				userFileName = this.name;
			}
			else
			{
				if (path.indexOf("/") < 0 && path.indexOf("\\") < 0)
				{
					userPath = dir;
					userFileName = path;
				}
				else
				{
					userPath = getDirectory(path);
					userFileName = getFileName(path);
				}
			}
		}

		try
		{
			// The canonical target must sit directly in the canonical userPath, so a name such as
			// .. that resolves elsewhere is refused.
			File target = new File(userPath, userFileName).getCanonicalFile();
			File targetDir = target.getParentFile();
			if (userFileName == null || userFileName.length() == 0 || targetDir == null
					|| !targetDir.equals(new File(userPath).getCanonicalFile()))
				throw new JspException("Could not save file. Name is " + userFileName);

			// The data goes to a temporary file in the target directory, so the final rename stays
			// within that directory.
			String sid = getUniqueId();
			File temp = new File(userPath, sid);
			FileOutputStream fout = new FileOutputStream(temp);

			// the last lines before the boundary are held back so their trailing line break can be cut
			while (true)
			{
				result = readLine(buf, res, in, charEncoding);
				if (result == null)
					break;
				if (result.indexOf(delimeter) == 0 && buf[0] == '-')
					break;
				// Lines alternate between buf and pbuf, and a line is written only once the line
				// after it is known not to be the boundary; e.g. with L1, L2 and then the
				// boundary, L1 is written in the loop and L2 is held in pbuf.
				if (presult != null && size <= 75)
				{
					fout.write(pbuf, 0, pres[0]);
					fout.flush();
				}
				presult = readLine(pbuf, pres, in, charEncoding);
				if (presult == null)
					break;
				if (presult.indexOf(delimeter) == 0 && pbuf[0] == '-')
					break;

				fout.write(buf, 0, res[0]);
				fout.flush();
			}

			// Either way 2 bytes are cut, the CR LF before the boundary: a one-character separator
			// gives 1 times 2, and a two-character one gives 2 times 1.
			if (newline.length() == 1)
				newlineLen = 2;
			else
				newlineLen = 1;
			// Only the held line that is not the boundary is written, minus those 2 bytes; a held
			// line of 2 bytes or fewer is dropped.
			if (presult != null && presult.indexOf(delimeter) != 0 && pres[0] > newline.length()*newlineLen)
				fout.write(pbuf, 0, pres[0] - newline.length()*newlineLen);
			if (result != null && result.indexOf(delimeter) != 0 && res[0] > newline.length()*newlineLen)
				fout.write(buf, 0, res[0] - newline.length()*newlineLen);

			fout.flush();
			fout.close();

			try
			{
				// Deleting and renaming under one static lock keeps concurrent saves of the same
				// name from interleaving between the delete and the rename.
				synchronized (renameLock)
				{
					File fl = new File(userPath, userFileName);
					try
					{
						// A failed delete is ignored; the result of renameTo then decides success.
						fl.delete();
					}
					catch (Exception e) {}
					if (!temp.renameTo(fl))
						throw new JspException("Could not save file");
				}
			}
			catch (Exception e)
			{
				throw new JspException("Could not save file");
			}
		}
		catch (Exception e)
		{
			throw new JspException(e.toString());
		}
	}

	/**
	 * Stores a field value. A second value under the same name turns it into a two-element
	 * String[], and each further value grows the array by one; e.g. a, b, c gives {a, b, c}. Any
	 * existing non-String value is expected to be a String[].
	 */
	private void setAttribute(HttpServletRequest request, String name, String value)
	{
		Object tmpObj = request.getAttribute(name);
		if (tmpObj == null)
			request.setAttribute(name, value);
		else
		{
			if (tmpObj instanceof String)
				request.setAttribute(name, new String[] {(String) tmpObj, value});
			else
			{
				String[] sarr = (String[]) tmpObj;
				String[] res = new String[sarr.length + 1];
				for (int i = 0; i < sarr.length; i++)
					res[i] = sarr[i];
				res[res.length - 1] = value;
				request.setAttribute(name, res);
			}
		}
	}

	/**
	 * Reads one line of at most buf.length bytes, including its line break, records the byte count
	 * in ilen[0] and returns it decoded. End of stream, an IOException or a decoding failure all
	 * give null, which callers treat as end of data. A line longer than 4096 bytes comes back in
	 * pieces.
	 */
	private String readLine(byte[] buf, int[] ilen, ServletInputStream in, String charEncoding)
	{
		try
		{
			ilen[0] = in.readLine(buf, 0, buf.length);
			if (ilen[0] == -1)
				return null;
		}
		catch (IOException e)
		{
			return null;
		}

		try
		{
			if (charEncoding == null)
				return (new String(buf, 0, ilen[0]));
			else
				return (new String(buf, 0, ilen[0], charEncoding));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Returns path up to and including its last backslash, or its last slash if it has no
	 * backslash; e.g. /web/up.jsp gives /web/. A path with neither separator is returned whole.
	 */
	private String getDirectory(String path)
	{
		if (path == null)
			return null;
		int ind = path.lastIndexOf("\\");
		if (ind < 0)
			ind = path.lastIndexOf("/");
		if (ind < 0)
			return path;
		return path.substring(0, ind + 1);
	}

	/**
	 * Keeps what follows the last slash or backslash, whichever comes later; e.g. C:\docs\a.txt
	 * gives a.txt.
	 */
	private String getFileName(String path)
	{
		int ind = Math.max(path.lastIndexOf("\\"), path.lastIndexOf("/"));
		if (ind < 0)
			return path;
		return path.substring(ind + 1);
	}

	/**
	 * Builds the current time in milliseconds followed by seven digits, each from 1 to 7 because 1
	 * + 7 * nextDouble truncates into that range. The lock serializes use of the shared Random.
	 */
	private String getUniqueId()
	{
		String rstr = "";
		int len = HOW_LONG;
		synchronized (uniqueIdLock)
		{
			rstr = String.valueOf(System.currentTimeMillis());
			for (int i = 1; i <= len; i++)
			{
				int num = (int) (1 + len * r.nextDouble());
				rstr = rstr + num;
			}

			return rstr;
		}
	}

	/**
	 * Resets per-use state so the container can reuse the handler.
	 */
	public void release()
	{
		this.id = null;
		this.name = null;
		saved = false;
		count = 0;
	}

	private String id = null;
	private String name = null;
	private boolean saved = false;
	private int count = 0;
	/**
	 * Request body stream, opened in doStartTag and read by doAfterBody and saveFile.
	 */
	private ServletInputStream in;
	/**
	 * delimeter holds the part boundary with its leading --.
	 */
	private String charEncoding = null, delimeter = null;
	private final static int BUF_SIZE = 4096;
	private static String newline = System.getProperty("line.separator");
	private static String separator = System.getProperty("file.separator");
	private static Object uniqueIdLock = new Object();
	private static Object renameLock = new Object();
	private static Random r = new Random();
	private final static int HOW_LONG = 7;
}
