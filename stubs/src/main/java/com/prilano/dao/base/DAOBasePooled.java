/*
 * Stand-in for the maker's data access library (com.prilano.dao.base), which no registry serves:
 * the base of the stored procedure DAOs, which opens the connection, runs the call and closes
 * everything it used.
 */
package com.prilano.dao.base;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public abstract class DAOBasePooled {
	private static final Logger log = Logger.getLogger(DAOBasePooled.class);

	protected CallableStatement[] callStmt = null;
	protected ResultSet[] rset = null;
	protected String sql = null;
	protected int status = -99;

	private String[] url = null;
	private String user = null;
	private String password = null;
	private int dbMode = 0;

	public void setUrl(String[] u) { url = u; }
	public void setUser(String u) { user = u; }
	public void setPassword(String p) { password = p; }

	/**
	 * mode 2 connects with this DAO's own url[0], user and password, any other with DBFactory's
	 */
	public void setDbMode(int m) { dbMode = m; }

	public abstract int processDatabaseCall(Connection c) throws SQLException, Exception;

	public int invoke() {
		String fp = "invoke: ";
		Connection c = null;
		try {
			c = (dbMode == 2) ? DriverManager.getConnection(url[0], user, password) : DBFactory.getConnection();
			status = processDatabaseCall(c);
		} catch (Exception e) {
			log.error(fp + "error running " + sql + ": " + e.getMessage());
		} finally {
			for (int i = 0; rset != null && i < rset.length; i++) {
				try { if (rset[i] != null) rset[i].close(); } catch (Exception e) {}
			}
			for (int i = 0; callStmt != null && i < callStmt.length; i++) {
				try { if (callStmt[i] != null) callStmt[i].close(); } catch (Exception e) {}
			}
			try { if (c != null) c.close(); } catch (Exception e) {}
		}
		return status;
	}
}
