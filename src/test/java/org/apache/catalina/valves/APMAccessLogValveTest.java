/*
 * Starts an embedded Tomcat with APMAccessLogValve in the host pipeline, sends a fixed set of
 * requests, and checks the resulting access-log lines. The servlet copies query parameters into
 * request attributes, so the tests can check which attribute the valve's `%u` element reads. The
 * tests also check how the `%r` element masks API keys.
 */
package org.apache.catalina.valves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.CharArrayWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.BeforeClass;
import org.junit.Test;

public class APMAccessLogValveTest {

	private static List<String> lines;

	/**
	 * Runs once; every test reads the same captured log lines.
	 */
	@BeforeClass
	public static void logRequests() throws Exception {
		Path dir = Files.createTempDirectory("valve");
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(dir.toString());
		// Port 0 lets the OS pick a free port; the real port is read with getLocalPort after
		// start.
		tomcat.setPort(0);
		Context context = tomcat.addContext("", dir.toString());
		Tomcat.addServlet(context, "attrs", new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) {
				// Both username attributes come straight from the query, so each request controls
				// which ones are present.
				req.setAttribute("request.apm.usernameforaccesslogs", req.getParameter("apm"));
				req.setAttribute("request.itom.username", req.getParameter("itom"));
			}
		}).addMapping("/");
		APMAccessLogValve valve = new APMAccessLogValve();
		valve.setDirectory(dir.toString());
		// Without rotation the log file is named plainly access_log, which is the path read after
		// shutdown.
		valve.setRotatable(false);
		valve.setPattern("%u %r");
		// Unbuffered so each entry is written to the file as it is logged.
		valve.setBuffered(false);
		tomcat.getHost().getPipeline().addValve(valve);
		// Called before start so a connector exists to listen on the chosen port.
		tomcat.getConnector();
		tomcat.start();
		for (String query : new String[] {"apikey=0123456789abcdef0123456789abcdef&x=1", "apikey=123",
				"apm=alice", "itom=bob", "apm=alice&itom=bob", "x=1"}) {
			URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/?" + query);
			((HttpURLConnection) url.openConnection()).getResponseCode();
		}
		tomcat.stop();
		tomcat.destroy();
		lines = Files.readAllLines(dir.resolve("access_log"));
	}

	@Test
	public void masksSensitiveKeys() {
		// The 32-character key is expected to be masked, while the three-character key is logged
		// unchanged.
		assertTrue(lines.contains("- GET /?apikey=****&x=1 HTTP/1.1"));
		assertTrue(lines.contains("- GET /?apikey=123 HTTP/1.1"));
	}

	@Test
	public void logsUserFromAttributesInOrder() {
		assertTrue(lines.contains("alice GET /?apm=alice HTTP/1.1"));
		assertTrue(lines.contains("bob GET /?itom=bob HTTP/1.1"));
		// When both attributes are set, the apm attribute is expected to win over the itom one.
		assertTrue(lines.contains("alice GET /?apm=alice&itom=bob HTTP/1.1"));
		assertTrue(lines.contains("- GET /?x=1 HTTP/1.1"));
		CharArrayWriter buf = new CharArrayWriter();
		// A null request is expected to make the user element write "-".
		new APMAccessLogValve.UserElement().addElement(buf, null, null, null, 0);
		assertEquals("-", buf.toString());
	}
}
