/*
 * Checks how CallInfo.setLanguageFromConfig reads a comma-separated language setting. The first
 * entry becomes the language code, all entries form the language array, the raw string is kept as
 * the config, and the mode is a locale tag such as fr-CA or en-US. A blank first entry falls back
 * to en with en-US, and an entry with no tag of its own, such as de, keeps en-US.
 * BaseCallStart.invoke runs once on the phoenix properties file before any test.
 */
package com.prilano.phoenix.driver.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.prilano.phoenix.driver.base.BaseCallStart;

import org.junit.BeforeClass;
import org.junit.Test;

public class CallInfoTest {

	@BeforeClass
	public static void load() throws Exception {
		BaseCallStart.invoke("src/main/webapp/WEB-INF/phoenix.properties", "phoenix");
	}

	@Test
	public void oneLanguage() {
		CallInfo ci = new CallInfo();
		ci.setLanguageFromConfig("fr");

		assertEquals("fr", ci.getLangCode());
		assertArrayEquals(new String[] { "fr" }, ci.getLangArray());
		assertEquals("fr-CA", ci.getLangMode());
	}

	@Test
	public void bilingualTakesTheFirst() {
		CallInfo ci = new CallInfo();
		ci.setLanguageFromConfig("en,fr");

		assertEquals("en", ci.getLangCode());
		assertArrayEquals(new String[] { "en", "fr" }, ci.getLangArray());
		assertEquals("en-US", ci.getLangMode());
		assertEquals("en,fr", ci.getLangConfig());
	}

	@Test
	public void blankFirstEntryFallsBackToEnglish() {
		CallInfo ci = new CallInfo();
		ci.setLanguageFromConfig(" ,fr");

		assertEquals("en", ci.getLangCode());
		assertEquals("en-US", ci.getLangMode());
	}

	@Test
	public void unknownLanguageKeepsTheMode() {
		CallInfo ci = new CallInfo();
		ci.setLanguageFromConfig("de");

		assertEquals("de", ci.getLangCode());
		assertEquals("en-US", ci.getLangMode());
	}
}
