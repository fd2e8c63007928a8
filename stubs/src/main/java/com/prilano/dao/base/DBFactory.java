/*
 * Stand-in for the maker's data access library (com.prilano.dao.base), which no registry serves:
 * the application's database settings and connections made from them.
 */
package com.prilano.dao.base;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBFactory {

	private static String url = null;
	private static String user = null;
	private static String password = null;

	public static void init(String u, String us, String pw) {
		url = u;
		user = us;
		password = pw;
	}

	public static Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}
}
