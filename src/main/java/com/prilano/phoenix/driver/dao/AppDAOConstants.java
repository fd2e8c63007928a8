/*
 * JDBC call-escape strings for stored procedures, each returning a value through its first
 * placeholder.
 */
package com.prilano.phoenix.driver.dao;

public interface AppDAOConstants {

	public static final String SP_GET_CALLFLOW = "{?=call IVRCFG.getIVRCfg(?,?,?,?,?,?,?)}";
	public static final String SP_GET_GLOBAL_LANGUAGES ="{?=call IVRCFG.getLangs(?)}";
	/**
	 * Callers bind the status to parameter 1, node, DNIS, CLID and input to 2 to 5, and result
	 * cursors to 6 to 8.
	 */
	public static final String SP_DBACCESS = "{?=call IVRCFG.dbaccess(?,?,?,?,?,?,?)}";
	
}
