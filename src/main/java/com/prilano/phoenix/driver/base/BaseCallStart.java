/*
 * Base for the servlet that starts a call. At init it passes the context parameters app_properties
 * and name to invoke. invoke reads the properties file into the static GlobalConfig fields,
 * initializes DBFactory with the database settings and sets the static CDRConfig.prefix_length;
 * the tests call invoke directly. initCDR then builds a fresh CallInfo for each request and relies
 * on the prefix length loaded here.
 */
package com.prilano.phoenix.driver.base;

import com.prilano.dao.base.DBFactory;
import com.prilano.ecs.cdr.client.CDRConfig;
import com.prilano.phoenix.driver.config.GlobalConfig;
import com.prilano.phoenix.driver.entity.CallInfo;
import com.prilano.phoenix.driver.util.Utils;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javolution.util.FastMap;

import org.apache.log4j.Logger;

/**
 * The base of the call start: loads the application settings and starts the call record.
 */
public abstract class BaseCallStart extends BaseServletExtension {
	private static final long serialVersionUID = 1L;
	private final static Logger logger = Logger.getLogger(BaseCallStart.class);

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		ServletContext ctx = config.getServletContext();
		try {
			// A missing parameter or an unreadable file makes invoke throw, and wrapping that in
			// ServletException makes the servlet's init fail.
			invoke(ctx.getInitParameter("app_properties"), ctx.getInitParameter("name"));
		} catch (Exception e) {
			logger.error("init: ERROR loading properties file: " + e.getMessage());
			throw new ServletException(e);
		}
	}

	/**
	 * Loads the properties file into GlobalConfig, the database settings and the CDR settings.
	 */
	public static void invoke(String propFilename, String ctxName) throws Exception {
		String fp = "invoke: ";
		logger.info(fp + "ctxName: " + ctxName + ", propsFile: " + propFilename);

		// Both maps are set to the same object, so a change made through one is seen through the
		// other.
		FastMap<String, String> map = Utils.getStringMapFromFile(propFilename);
		GlobalConfig.globalConfigMap = map;
		GlobalConfig.langPropMap = map;

		// An absent key keeps the field's current value, so a first load without vxml_version
		// leaves it at "2.1".
		GlobalConfig.vxml_version = setting(map, "vxml_version", GlobalConfig.vxml_version);
		// parseBoolean gives true only for "true" in any letter case; "yes" gives false.
		GlobalConfig.debug = Boolean.parseBoolean(setting(map, "debug", "" + GlobalConfig.debug));
		GlobalConfig.maintainer = setting(map, "maintainer", GlobalConfig.maintainer);
		GlobalConfig.fetchaudio = setting(map, "fetchaudio", GlobalConfig.fetchaudio);
		GlobalConfig.submitbase = setting(map, "submitbase", GlobalConfig.submitbase);
		GlobalConfig.promptbase = setting(map, "promptbase", GlobalConfig.promptbase);
		GlobalConfig.grammarbase = setting(map, "grammarbase", GlobalConfig.grammarbase);
		// The default goes through a string and back: an absent maxtries with 3 gives "3" and then
		// 3. A present but non-numeric value throws and stops invoke before the database is set
		// up.
		GlobalConfig.maxtries = Integer.parseInt(setting(map, "maxtries", "" + GlobalConfig.maxtries));
		GlobalConfig.maxnoinput = Integer.parseInt(setting(map, "maxnoinput", "" + GlobalConfig.maxnoinput));
		GlobalConfig.maxnomatch = Integer.parseInt(setting(map, "maxnomatch", "" + GlobalConfig.maxnomatch));
		GlobalConfig.cdr_config = new CDRConfig(map.get("cdr_file"));

		DBFactory.init(map.get("db_url"), map.get("db_user"), map.get("db_password"));

		// An absent or non-numeric prefix_length makes parseInt throw; the catch keeps the current
		// value.
		try {
			CDRConfig.prefix_length = Integer.parseInt(map.get("prefix_length"));
		} catch (Exception e) {
			logger.info(fp + "Error getting prefix length: " + e.getMessage() + ", using default: " + CDRConfig.prefix_length);
		}
	}

	/**
	 * Only an absent key falls back to the default; an empty value is returned as it is, and
	 * parseInt of it throws.
	 */
	private static String setting(FastMap<String, String> map, String key, String dflt) {
		String value = map.get(key);
		return (value == null) ? dflt : value;
	}

	/**
	 * A new call record from the parameters the platform sends. A missing or non-numeric dnis
	 * throws; a missing or non-numeric clid is an anonymous caller (0).
	 */
	public CallInfo initCDR(HttpServletRequest request, HttpServletResponse response) throws Exception {
		CallInfo ci = new CallInfo();

		String callID = request.getParameter("callid");
		ci.setCallID((callID == null) ? request.getSession().getId() : callID);

		// The first prefix_length characters are cut off before parsing: with 1, "18775577414"
		// becomes 8775577414. A dnis shorter than the prefix makes substring throw.
		ci.setDNIS(Long.parseLong(request.getParameter("dnis").substring(CDRConfig.prefix_length)));

		long clid = 0;
		try {
			clid = Long.parseLong(request.getParameter("clid"));
		} catch (Exception e) {
			logger.info("initCDR: no caller id, anonymous caller");
		}
		ci.setCLID(clid);
		ci.setPlatform(request.getParameter("platform"));

		return ci;
	}
}
