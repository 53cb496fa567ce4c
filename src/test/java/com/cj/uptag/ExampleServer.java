/*
 * Runs an embedded Tomcat that serves the example folder as the root webapp on a chosen port.
 */
package com.cj.uptag;

import java.io.File;

import org.apache.catalina.startup.Tomcat;

public class ExampleServer
{
	public static Tomcat start(int port) throws Exception
	{
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		tomcat.setPort(port);
		// Asking for the connector creates the default one, which listens on the port.
		tomcat.getConnector();
		tomcat.addWebapp("", new File("example").getAbsolutePath());
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception
	{
		start(8080).getServer().await();
	}
}
