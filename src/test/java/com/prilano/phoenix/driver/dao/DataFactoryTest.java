/*
 * Checks DataFactory and SPGetCallflow_w_map against the database named in the properties file,
 * which is loaded once for the class. Each test builds a CallInfo for a dialed number with a fixed
 * caller id and checks what the lookup fills in. 8775577414 is a full service and 8775577417 has
 * no global node. 8775577415, 8775577416 and 8000000000 each end in a different
 * ConfigurationException.
 */
package com.prilano.phoenix.driver.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.prilano.phoenix.driver.base.BaseCallStart;
import com.prilano.phoenix.driver.entity.CallInfo;
import com.prilano.phoenix.driver.entity.NodeInfo;
import com.prilano.phoenix.driver.event.ConfigNotActiveException;
import com.prilano.phoenix.driver.event.ConfigNotFoundException;
import com.prilano.phoenix.driver.event.ProvisioningException;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataFactoryTest {

	@BeforeClass
	public static void load() throws Exception {
		// Once per class is enough, since invoke sets static settings and initializes DBFactory.
		BaseCallStart.invoke("src/main/webapp/WEB-INF/phoenix.properties", "phoenix");
	}

	static CallInfo call(long dnis) {
		// Only dnis and clid are set; everything else comes from the lookup.
		CallInfo ci = new CallInfo();
		ci.setDNIS(dnis);
		ci.setCLID(5147981516L);
		return ci;
	}

	@Test
	public void callConfigFillsTheCallInfo() throws Exception {
		CallInfo ci = DataFactory.getCallConfig(call(8775577414L));

		assertEquals(1, ci.getServiceID());
		assertEquals(5, ci.getCallflow().size());
		assertEquals("101", ci.getFirstNodeID());
		assertEquals("/phoenix/menu", ci.getNode("101").getUrl());
		assertEquals("100", ci.getGlobalNodeID());
		assertEquals("102", ci.getNode("101").getExitOptions().get("1").getExitValue());
		assertEquals("103", ci.getGlobalEventExitOptions().get("maxnoinput").getExitValue());
		// The prompt list is zero-based, so index 1 of the French init prompts is the file ending
		// in 2.wav.
		assertEquals("/phoenix/prompts/qa/1/fr/101/init/2.wav", ci.getNode("101").getAudioLangMap().get("fr").get("init").get(1).getSrc());
		assertEquals("/phoenix/prompts/qa/1/en/102/init/1.wav", ci.getNode("102").getAudioLangMap().get("en").get("init").get(0).getSrc());
		assertEquals("dtmf voice", ci.getGlobalProperty("inputmodes"));
		assertEquals("short", ci.getGlobalProperty("greeting"));
		// The global property string "4" and getMaxtries must agree.
		assertEquals("4", ci.getGlobalProperty("maxtries"));
		assertEquals("7s", ci.getNode("101").getProperty("timeout"));
		assertEquals(4, ci.getMaxtries());
		assertEquals(2, ci.getMaxnoinput());
		assertEquals(2, ci.getMaxnomatch());
		assertEquals("en", ci.getLangCode());
		assertEquals("/phoenix/grammars/1/", ci.getGrammarpath());
	}

	@Test
	public void callConfigWithNoGlobalNodeKeepsTheNodeProperties() throws Exception {
		CallInfo ci = DataFactory.getCallConfig(call(8775577417L));

		assertEquals("7s", ci.getNode("401").getProperty("timeout"));
		// Node 401 keeps its own timeout and gets no greeting, unlike the full service, whose
		// greeting global property is short.
		assertNull(ci.getNode("401").getProperty("greeting"));
	}

	@Test
	public void callflowWithMapKeepsEachNodesPrompts() throws Exception {
		SPGetCallflow_w_map sql = new SPGetCallflow_w_map();
		sql.setCallInfo(call(8775577414L));
		assertEquals(0, sql.invoke());
		CallInfo ci = sql.getCallInfo();

		// Unlike the list read at index 1 above, this map is keyed by the sequence string "2".
		assertEquals("/phoenix/prompts/qa/1/fr/101/init/2.wav", ci.getNode("101").getAudioLangSeqMap().get("fr").get("init").get("2").getSrc());
		assertEquals(1, ci.getNode("104").getAudioLangSeqMap().get("en").get("init").size());

		sql = new SPGetCallflow_w_map();
		sql.setCallInfo(call(8775577417L));
		sql.invoke();
		assertEquals("7s", sql.getCallInfo().getNode("401").getProperty("timeout"));
	}

	@Test
	public void callConfigStatusesBecomeExceptions() throws Exception {
		// fail throws AssertionError, which the catch does not take, so each block passes only
		// when that exception is thrown.
		try {
			DataFactory.getCallConfig(call(8775577415L));
			fail("inactive");
		} catch (ConfigNotActiveException e) {
		}
		try {
			DataFactory.getCallConfig(call(8775577416L));
			fail("no configuration");
		} catch (ConfigNotFoundException e) {
		}
		try {
			DataFactory.getCallConfig(call(8000000000L));
			fail("not provisioned");
		} catch (ProvisioningException e) {
		}
	}

	@Test
	public void supportedLanguages() throws Exception {
		assertArrayEquals(new String[] { "en", "fr" }, DataFactory.getSupportedLanguages());
	}

	@Test
	public void dataPutsTheMatchingExitOptionAndTransferNumber() throws Exception {
		CallInfo ci = DataFactory.getCallConfig(call(8775577414L));
		// Node 103's properties are cleared so the transfer properties checked below can only come
		// from getData.
		ci.getNode("103").setProperties(null);
		NodeInfo menu = new NodeInfo();
		menu.setId("101");

		// Digit 0 on menu node 101 gives status 0 and one exit option keyed "0" leading to 103.
		// getData also puts the transfer properties on 103 and leaves 104 without them.
		assertEquals(0, DataFactory.getData(ci, menu, "0"));
		assertEquals(1, menu.getExitOptions().size());
		assertEquals("103", menu.getExitOptions().get("0").getExitValue());
		assertEquals("8005550199", ci.getNode("103").getProperty("txphone"));
		assertEquals("blind", ci.getNode("103").getProperty("txtype"));
		assertNull(ci.getNode("104").getProperty("txphone"));
	}
}
