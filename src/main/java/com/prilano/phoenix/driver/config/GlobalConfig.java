package com.prilano.phoenix.driver.config;

import com.prilano.ecs.cdr.client.CDRConfig;

import javolution.util.FastMap;

/**
 * Application wide settings, set from the app properties file by BaseCallStart.invoke, each under
 * its own name as key.
 */
public class GlobalConfig {

	public static String vxml_version = "2.1";
	public static boolean debug = false;
	public static String maintainer = null;
	public static String fetchaudio = null;
	public static String submitbase = "/phoenix/servlet/";
	public static String promptbase = null;
	public static String grammarbase = null;
	public static int maxtries = 3;
	public static int maxnoinput = 3;
	public static int maxnomatch = 3;
	public static CDRConfig cdr_config = new CDRConfig(null);

	/**
	 * the whole properties file; raw so that callers cast or copy its values as they need them
	 */
	@SuppressWarnings("rawtypes")
	public static FastMap globalConfigMap = null;
	@SuppressWarnings("rawtypes")
	public static FastMap langPropMap = null;
}
