/*
 * Stand-in for the Oracle IVRCFG database, which can't be had here: a JDBC driver for URLs
 * jdbc:ivrcfg:<H2 URL>. H2 holds the tables (schema and sample data in ivrcfg/ivrcfg.sql, run once
 * per database); the IVRCFG stored functions are answered by IVRCFGCall.
 */
package ivrcfg;

import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.h2.tools.RunScript;

public class IVRCFGDriver implements Driver {

	static final String PREFIX = "jdbc:ivrcfg:";

	private static final Set<String> loaded = new HashSet<String>();

	// a JDBC driver registers itself when its class is loaded
	static {
		try {
			DriverManager.registerDriver(new IVRCFGDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	/**
	 * A connection to the H2 database whose prepareCall answers the IVRCFG functions.
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		String h2Url = url.substring(PREFIX.length());
		final Connection db = new org.h2.Driver().connect(h2Url, info);
		synchronized (loaded) {
			if (loaded.add(h2Url)) {
				RunScript.execute(db, new InputStreamReader(IVRCFGDriver.class.getResourceAsStream("ivrcfg.sql")));
			}
		}
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			if (method.getName().equals("prepareCall")) return IVRCFGCall.prepare(db, (String) args[0]);
			try {
				return method.invoke(db, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
