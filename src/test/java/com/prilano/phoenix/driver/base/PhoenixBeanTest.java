/*
 * Builds the root document with PhoenixBean after loading the real properties file. It parses the
 * document as XML, so it must be well-formed, and checks it with XPath queries that match elements
 * by local name. debugOff undoes the one test that turns debug on.
 */
package com.prilano.phoenix.driver.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prilano.phoenix.driver.config.GlobalConfig;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

public class PhoenixBeanTest {

	static final String PROPERTIES = "src/main/webapp/WEB-INF/phoenix.properties";

	@Before
	public void load() throws Exception {
		// Runs before each test so GlobalConfig holds the file's values.
		BaseCallStart.invoke(PROPERTIES, "phoenix");
	}

	@After
	public void debugOff() {
		// invoke keeps the current value of any key the file leaves out, so a debug flag left true
		// could reach later tests.
		GlobalConfig.debug = false;
	}

	static Document parse(String text) throws Exception {
		// Encoded as ISO-8859-1, the encoding the document header declares.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
	}

	static String xpath(Document doc, String expr) throws Exception {
		// evaluate returns a string, so count() comes back as e.g. "3" and a missing node as an
		// empty string.
		return XPathFactory.newInstance().newXPath().evaluate(expr, doc);
	}

	@Test
	public void rootDocumentHoldsPropertiesVariablesAndCatches() throws Exception {
		Document doc = parse(new PhoenixBean().buildDocument());

		assertEquals("2.1", xpath(doc, "/*/@version"));
		assertEquals("dtmf voice", xpath(doc, "//*[local-name()='property'][@name='inputmodes']/@value"));
		assertEquals("5s", xpath(doc, "//*[local-name()='property'][@name='timeout']/@value"));
		assertEquals("/phoenix/audio/fetch.wav", xpath(doc, "//*[local-name()='property'][@name='fetchaudio']/@value"));
		assertEquals("3", xpath(doc, "count(//*[local-name()='var'])"));
		// Var writes the value as a quoted literal, so none becomes 'none'.
		assertEquals("'none'", xpath(doc, "//*[local-name()='var'][@name='aEvent']/@expr"));
		for (String event : new String[] { "maxnoinput", "maxnomatch", "maxout" }) {
			assertEquals("/phoenix/servlet/com.prilano.phoenix.driver.event.CheckIn",
					xpath(doc, "//*[local-name()='catch'][@event='" + event + "']/*[local-name()='submit']/@next"));
		}
		assertEquals("/phoenix/servlet/com.prilano.phoenix.driver.event.TechDiff", xpath(doc, "//*[local-name()='error']/*[local-name()='submit']/@next"));
		assertEquals("/phoenix/servlet/com.prilano.phoenix.driver.event.TechDiff",
				xpath(doc, "//*[local-name()='catch'][@event='error']/*[local-name()='submit']/@next"));
		// Five submits in the document must go to the call end with term and doc_history.
		assertEquals("5", xpath(doc, "count(//*[local-name()='submit'][@next='/phoenix/callend'][@namelist='term doc_history'])"));
		assertEquals("0", xpath(doc, "count(//*[local-name()='meta'])"));
	}

	@Test
	public void maintainerOnlyWithDebug() throws Exception {
		GlobalConfig.debug = true;
		Document doc = parse(new PhoenixBean().buildDocument());

		assertEquals("ivr-support@localhost", xpath(doc, "//*[local-name()='meta'][@name='maintainer']/@content"));
		assertTrue(xpath(doc, "//*[local-name()='error']").contains("redirecting to technical difficulties"));
	}
}
