/*
 * Runs the web app in an embedded Jetty server and drives it over HTTP the way the platform would.
 * One CookieManager is installed as the JVM default, so the session cookie carries the call state
 * from request to request within a test. Clearing it before each test starts a new call.
 * Assertions look for markup in the returned documents, follow no redirects and read call records
 * from target/cdr.log.
 */
package com.prilano.phoenix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web app as the VoiceXML platform meets it: served from src/main/webapp at /phoenix.
 */
public class WebAppTest {

	static final String PAGES = "/phoenix/servlet/com.prilano.phoenix.driver.";
	static final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	static Server server;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the connector once the
		// server has started.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/phoenix");
		// The webapp's class loader looks on the test classpath first.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		CookieHandler.setDefault(cookies);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void newCall() {
		cookies.getCookieStore().removeAll();
	}

	static HttpURLConnection request(String path, String postBody) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		// Redirects are not followed, so a 302 and its Location header can be checked.
		c.setInstanceFollowRedirects(false);
		if (postBody != null) {
			// Writing a body turns the request into a POST; with no body it stays a GET.
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(postBody.getBytes(StandardCharsets.UTF_8));
			}
		}
		return c;
	}

	static String get(String path) throws Exception {
		return body(request(path, null));
	}

	static String body(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			// Decoded as ISO-8859-1, the encoding the documents declare in their header.
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	static String callStart(String query) throws Exception {
		return get(PAGES + "callstart.CallStart?" + query);
	}

	static String cdrLine(String callID) throws Exception {
		// The first line starting with the id and a comma wins, so "end-call" does not match a
		// record of "end-call2"; null means no record was found.
		for (String line : Files.readAllLines(Paths.get("target/cdr.log"))) {
			if (line.startsWith(callID + ",")) return line;
		}
		return null;
	}

	@Test
	public void rootDocumentOnGetAndPost() throws Exception {
		String got = get(PAGES + "base.PHOENIX");
		String posted = body(request(PAGES + "base.PHOENIX", "a=b"));

		assertTrue(got.contains("<property name=\"inputmodes\" value=\"dtmf voice\"/>"));
		assertTrue(got.contains("<property name=\"audiomaxage\" value=\"86400\"/>"));
		// POST goes through doPost to doGet, so both bodies must be equal.
		assertEquals(got, posted);
	}

	@Test
	public void callStartAnswersByProvisioning() throws Exception {
		assertTrue(callStart("dnis=8775577414&clid=5147981516").contains("next=\"" + PAGES + "callstart.CheckOut\""));
		assertTrue(callStart("dnis=8000000000").contains("next=\"" + PAGES + "event.NIS\""));
		assertTrue(callStart("dnis=8775577416").contains("next=\"" + PAGES + "event.NIS\""));
		assertTrue(callStart("dnis=8775577415").contains("next=\"" + PAGES + "event.ConfigNotActiveMsg\""));
		// Without a dnis, the call start must answer with a submit to TechDiff.
		assertTrue(callStart("clid=5147981516").contains("next=\"" + PAGES + "event.TechDiff\""));
	}

	@Test
	public void checkOutRedirectsToTheFirstNode() throws Exception {
		callStart("dnis=8775577414&clid=5147981516");
		HttpURLConnection c = request(PAGES + "callstart.CheckOut", null);

		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").endsWith("/phoenix/menu"));
	}

	@Test
	public void checkOutOnGvpTakesThePlatformSessionID() throws Exception {
		callStart("dnis=8775577414&callid=gvp-call&platform=GVP");
		// The call start gave callid gvp-call with platform GVP, yet the record must be found
		// under the session id passed to CheckOut, not under the callid.
		assertEquals(302, request(PAGES + "callstart.CheckOut?session.com.genesyslab.sessionid=gvp-session", null).getResponseCode());
		get("/phoenix/callend?term=1");

		assertTrue(cdrLine("gvp-session") != null);
	}

	@Test
	public void checkInDispatchesOnTheGlobalEvent() throws Exception {
		callStart("dnis=8775577414");
		request(PAGES + "callstart.CheckOut", null).getResponseCode();

		// The global maxnoinput option leads to the node served at /phoenix/transfer, so CheckIn's
		// dispatch submits there.
		assertTrue(get(PAGES + "event.CheckIn?aEvent=maxnoinput").contains("<submit next=\"/phoenix/transfer\""));
		// the transfer node has no result yet: the call is disconnected
		assertTrue(get(PAGES + "dispatcher.Dispatcher").contains("<disconnect/>"));
		// An event with no exit option must also end in a disconnect.
		assertTrue(get(PAGES + "event.CheckIn?aEvent=noSuchEvent").contains("<disconnect/>"));
	}

	@Test
	public void callEndWritesTheRecordAndEndsTheSession() throws Exception {
		callStart("dnis=8775577414&clid=5147981516&callid=end-call");
		String exit = get("/phoenix/callend?term=abc");

		assertTrue(exit.contains("<block>\n<exit/>"));
		// The record starts with the callid, dnis and clid as given, and with term=abc its sixth
		// field must be 2.
		assertTrue(cdrLine("end-call").startsWith("end-call,8775577414,5147981516,"));
		assertEquals("2", cdrLine("end-call").split(",")[5]);
		// the session is gone: CheckOut finds no call and exits
		HttpURLConnection c = request(PAGES + "callstart.CheckOut", null);
		// 200 rather than the 302 that a live call gets.
		assertEquals(200, c.getResponseCode());
		assertTrue(body(c).contains("<exit/>"));
	}

	@Test
	public void eventPagesSpeakAndEndTheCall() throws Exception {
		callStart("dnis=8775577414");
		String[][] pages = { { "TechDiff", "technical difficulties" }, { "NIS", "not in service" }, { "ConfigNotActiveMsg", "not active" } };
		for (String[] page : pages) {
			String doc = get(PAGES + "event." + page[0]);
			assertTrue(page[0], doc.contains(page[1]));
			// Each page must submit term and doc_history to the call end, in exactly the markup
			// TechDiff's body writes.
			assertTrue(page[0], doc.contains("<submit next=\"/phoenix/callend\" namelist=\"term doc_history\"/>"));
		}
	}
}
