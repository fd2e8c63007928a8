package com.prilano.phoenix.driver.entity;

public interface INodeSessionInfo  {

	/**
	 * Every implementation shares this constant, so changing it changes the key all users rely on.
	 */
	public final static String KEY = "node_session_info"; 
	
	/**
	 * recycle this node session info
	 *
	 */
	public void recycle();
	
}
