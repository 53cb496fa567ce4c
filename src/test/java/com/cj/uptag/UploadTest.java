/*
 * Checks file uploads end to end against an embedded Tomcat that serves the example app at the
 * root and the test pages under /t. The class starts the server once and stops it once. Each test
 * posts a hand-built multipart body through post, then reads and deletes each file that was saved
 * using take. Finally it compares those bytes and the returned page text with what the pages
 * should report.
 */
package com.cj.uptag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Random;
import java.util.Scanner;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UploadTest
{
	/**
	 * The example page's saved files are looked for here.
	 */
	private static final File TMP = new File(System.getProperty("java.io.tmpdir"));
	/**
	 * Folder of the /t webapp; files that the test pages save land here unless another path is
	 * given.
	 */
	private static final File PAGES = new File("src/test/webapp");
	private static Tomcat tomcat;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the system pick a free port, which post reads back with getLocalPort.
		tomcat = ExampleServer.start(0);
		tomcat.addWebapp("/t", PAGES.getAbsolutePath());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		tomcat.stop();
		tomcat.destroy();
	}

	// parts come in threes: field name, file name (null for a plain field), content
	private static String post(String page, Object... parts) throws Exception
	{
		URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + page);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setDoOutput(true);
		// Each delimiter line adds two dashes before this boundary, so the body uses six dashes
		// where the header has four.
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=----UptagBoundary7MA4YWxk");
		OutputStream out = con.getOutputStream();
		// The parts array must hold a multiple of three items, and each third item must be a byte
		// array, or the loop throws.
		for (int i = 0; i < parts.length; i += 3)
		{
			String head = "------UptagBoundary7MA4YWxk\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"";
			// Only a null file name makes a plain field; an empty string still sends a file part
			// with filename "".
			if (parts[i + 1] != null)
				head += "; filename=\"" + parts[i + 1] + "\"\r\nContent-Type: application/octet-stream";
			out.write((head + "\r\n\r\n").getBytes("UTF-8"));
			out.write((byte[]) parts[i + 2]);
			// This CRLF belongs to the next delimiter, so the content's own trailing bytes stay
			// intact.
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write("------UptagBoundary7MA4YWxk--\r\n".getBytes("UTF-8"));
		// Reading the response code sends the request; error pages are read too, so failures show
		// their text in assertion messages.
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		// With the \A delimiter, next returns the whole stream as one token; an empty body would
		// throw NoSuchElementException.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	private static byte[] bytes(String s) throws Exception
	{
		return s.getBytes("UTF-8");
	}

	// reads the saved file, then deletes it
	private static byte[] take(File file) throws Exception
	{
		try
		{
			return Files.readAllBytes(file.toPath());
		}
		finally
		{
			// Deleting in finally keeps leftovers from later runs even when the read fails.
			file.delete();
		}
	}

	@Test
	public void exampleSavesEachFileAndShowsNamesCountAndField() throws Exception
	{
		byte[] text = bytes("first line\r\nsecond line");
		byte[] binary = new byte[10000];
		// A fixed seed gives the same 10000 bytes on every run.
		new Random(7).nextBytes(binary);
		// Three file parts are sent, but the empty one is expected to be skipped, hence "Files:
		// 2".
		String page = post("/upload.jsp", "text", null, bytes("hello"), "file", "uptag-<a>.txt", text,
				"file", "", new byte[0], "file", "uptag-b.bin", binary);
		assertArrayEquals(text, take(new File(TMP, "uptag-<a>.txt")));
		assertArrayEquals(binary, take(new File(TMP, "uptag-b.bin")));
		// The name with angle brackets is saved as sent but shown HTML-escaped.
		assertTrue(page, page.contains("Saved: uptag-&lt;a&gt;.txt") && page.contains("Saved: uptag-b.bin"));
		assertTrue(page, page.contains("Files: 2") && page.contains("Text: hello"));
	}

	@Test
	public void repeatedFieldBecomesArrayAndGetNameKeepsVariable() throws Exception
	{
		String page = post("/t/page.jsp", "field", null, bytes("one"), "file", "uptag-v.txt", bytes("v"), "field", null,
				bytes("two"));
		// Only deletes the saved file; its content is not checked here.
		take(new File(PAGES, "uptag-v.txt"));
		assertTrue(page, page.contains("[uptag-v.txt]") && page.contains("field=[[one, two]]"));
	}

	// a folder as path is taken by the example
	@Test
	public void saveFileTakesEachPathForm() throws Exception
	{
		post("/t/page.jsp", "file", "uptag-absent.txt", bytes("absent"));
		assertArrayEquals(bytes("absent"), take(new File(PAGES, "uptag-absent.txt")));
		// A bare path takes the place of the sent file name inside the pages folder.
		post("/t/page.jsp?path=uptag-bare.txt", "file", "uptag-sent.txt", bytes("bare"));
		assertArrayEquals(bytes("bare"), take(new File(PAGES, "uptag-bare.txt")));
		File full = new File(TMP, "uptag-full.txt");
		post("/t/page.jsp?path=" + URLEncoder.encode(full.getPath(), "UTF-8"), "file", "uptag-sent.txt", bytes("full"));
		assertArrayEquals(bytes("full"), take(full));
		String page = post("/t/page.jsp?twice=1", "file", "uptag-twice.txt", bytes("twice"));
		assertArrayEquals(bytes("twice"), take(new File(PAGES, "uptag-twice.txt")));
		assertTrue(page, page.contains("Current file is already saved"));
	}

	@Test
	public void eachRequestCountsOnlyItsOwnFiles() throws Exception
	{
		String page = post("/t/page.jsp", "file", "uptag-c1.txt", bytes("c1"), "file", "uptag-c2.txt", bytes("c2"));
		assertTrue(page, page.contains("count=2"));
		// uptag-c2.txt stays on disk, so count=1 below shows counts come from the request and not
		// from the folder.
		take(new File(PAGES, "uptag-c1.txt"));
		page = post("/t/page.jsp", "file", "uptag-c3.txt", bytes("c3"));
		assertTrue(page, page.contains("count=1"));
		page = post("/t/page.jsp", "field", null, bytes("no file"));
		assertTrue(page, page.contains("count=0") && !page.contains("[uptag"));
		URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/t/page.jsp");
		page = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next();
		assertTrue(page, page.contains("count=0"));
		assertArrayEquals(bytes("c3"), take(new File(PAGES, "uptag-c3.txt")));
		assertArrayEquals(bytes("c2"), take(new File(PAGES, "uptag-c2.txt")));
	}

	@Test
	public void lastLineBeginningWithDashIsSaved() throws Exception
	{
		// The final line follows a bare LF and starts with a dash, so it must not be taken for a
		// delimiter.
		byte[] text = bytes("line one\r\nline two\n-dash last");
		post("/t/page.jsp", "file", "uptag-dash.txt", text);
		assertArrayEquals(text, take(new File(PAGES, "uptag-dash.txt")));
	}
}
