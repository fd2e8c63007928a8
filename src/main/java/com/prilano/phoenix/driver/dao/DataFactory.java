package com.prilano.phoenix.driver.dao;

import com.prilano.dao.base.DBFactory;
import com.prilano.phoenix.driver.entity.CallInfo;
import com.prilano.phoenix.driver.entity.NodeInfo;
import com.prilano.phoenix.driver.event.ConfigNotActiveException;
import com.prilano.phoenix.driver.event.ConfigNotFoundException;
import com.prilano.phoenix.driver.event.ProvisioningException;

import org.apache.log4j.Logger;

public class DataFactory extends DBFactory {

	static final Logger log = Logger.getLogger(DataFactory.class);

	public static String[] getSupportedLanguages() throws Exception {

		String fp = "getSupportedLanguages: ";
		SPGetGlobalLanguages sql = new SPGetGlobalLanguages();
		int ls = sql.invoke();
		if(log.isTraceEnabled()) {
			log.trace(fp + "got global languages, status: " + ls);
		}
		
		return sql.getList();
		
	}
	
	/**
	 * Fills ci in place and returns that same object. Status 0 means success, -1 to -3 map to
	 * specific exceptions, and any other value to a plain Exception.
	 */
	public static CallInfo getCallConfig(final CallInfo ci) throws ProvisioningException, ConfigNotFoundException, ConfigNotActiveException, Exception {
		
		// load the call flow configuration
		SPGetCallflow sql = new SPGetCallflow();
		// The DNIS is read once so that every error message names the number the lookup was made
		// with.
		long dnis = ci.getDNIS();
		sql.setCallInfo(ci);
		int status = sql.invoke();
		
		switch(status) {
			case  0: return ci;
			case -1: throw new ProvisioningException("DNIS " + dnis + " is not provisioned");
			case -2: throw new ConfigNotFoundException("DNIS' " + dnis + " configuration is not found");
			case -3: throw new ConfigNotActiveException("Configuration for DNIS " + dnis + " is not active");
			default: throw new Exception("Got an exception trying to get configuration for DNIS " + dnis );
		}
		
	}
	
	/**
	 * 
	 * Calls the stored procedure to get response data for the given node_id,
	 * input, clid and dnis.
	 * 
	 * @param ci CallInfo object representing the call
	 * @param ni NodeInfo object representing the node to retrieve the data for
	 * @param input the additional input that will govern exit options for the
	 *              given node with a given node_id.
	 *              
	 * @return the status of the stored procedure call
	 */
	public static int getData(final CallInfo ci, final NodeInfo ni, String input) {
	
		SPDBAccess sql = new SPDBAccess();
		sql.setCallInfo(ci);
		sql.setNodeInfo(ni);
		sql.setInput(input);
		// Node, exit option and audio data are written into ci and ni in place, and only the
		// status comes back.
		return sql.invoke();
		
	}
	
}
