package com.prilano.phoenix.driver.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javolution.util.FastMap;

public class Utils {

	/**
	 * Reads a properties file from the file system; throws when it can't be read.
	 */
	public static FastMap<String, String> getStringMapFromFile(String path) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			p.load(in);
		}
		FastMap<String, String> map = new FastMap<String, String>();
		for (String key : p.stringPropertyNames()) {
			map.put(key, p.getProperty(key));
		}
		return map;
	}

	/**
	 * true for 10 to 15 digits and nothing else
	 */
	public static boolean isValidPhone(String s) {
		return s != null && s.matches("[0-9]{10,15}");
	}
}
