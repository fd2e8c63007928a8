package com.prilano.phoenix.driver.dao;

import com.prilano.dao.base.DAOBasePooled;
import com.prilano.ecs.cdr.CDRUtils;
import com.prilano.phoenix.driver.config.GlobalConfig;
import com.prilano.phoenix.driver.entity.Audio;
import com.prilano.phoenix.driver.entity.CallInfo;
import com.prilano.phoenix.driver.entity.ExitOption;
import com.prilano.phoenix.driver.entity.NodeInfo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javolution.util.FastMap;

import oracle.jdbc.OracleTypes;

import org.apache.log4j.Logger;

/**
 * This class executes the IVRCFG.getIVRCfg SP. It builds the callflow as a Map of NodeInfo objects.
 *
 */
public class SPGetCallflow_w_map extends DAOBasePooled {

	static final Logger log = Logger.getLogger(SPGetCallflow_w_map.class);
	
	/**
	 * Must be set before the call runs, since processDatabaseCall reads DNIS and CLID from it at
	 * once and writes the loaded callflow back into it.
	 */
	CallInfo callInfo; 
	
	public void setCallInfo(CallInfo ci) {
		callInfo = ci;
	}
	
	public CallInfo getCallInfo() {
		return callInfo;
	}

	public SPGetCallflow_w_map() {

		callStmt = new CallableStatement[1];
		rset = new ResultSet[5];
		callInfo = null;
		
	}
	
	/**
	 * Loads a callflow from the DB.
	 * The input CallInfo object should have the CLID and DNIS set, while
	 * the returned object will have the callflow loaded
	 */
	public int processDatabaseCall(Connection c) throws SQLException, Exception {

		long dnis = callInfo.getDNIS();
		long clid = callInfo.getCLID();
		long serviceID = 0;
		String langConfig = null;
		String env = null;
		FastMap<String, NodeInfo> callflow = null;
		String firstNodeID = null;
		
		NodeInfo tmpNode = null;
		String tmpNodeID = null;
		ExitOption tmpExitOption = null;
		Audio tmpAudio = null;
		StringBuffer tmpBuffer = new StringBuffer();
		// StringBuffer.delete clamps the end to the current length, so each delete(0, deleteEnd)
		// empties the buffer only while its contents are at most 1000 characters.
		int deleteEnd = 1000;
		
		String nodeName = null;
		String nodeType = null;
		String txNumber = null;
		String isFirst = null;
		String spName = null;
		String txType = null;
		
		String globalNodeID = null;
		
		int exitOptId = 0;
		String decisionValueKey = null;
		String decisionValueLabel = null;
		String destinationNodeID = null;
	
		String promptTypeCode = null;
		String languageCode = null;
		String sequenceNumber = null;
		String promptText = null;
		String extension = null;
		int iSeq = -1;
		FastMap<String, FastMap<String, FastMap<String, Audio>>> audioLangMap = null;
		FastMap<String, FastMap<String, Audio>> audioTypeMap = null;
		FastMap<String, Audio> audioMap = null;
		
		String propertyName = null;
		String propertyValue = null;
		
		FastMap<String, String> nodeProps = null;
		
		long dbCallStart = 0;
		long dbCallEnd = 0;

		// -99 remains the status if prepareCall or execute throws before the return code is read.
		status = -99;
		sql = AppDAOConstants.SP_GET_CALLFLOW;
		
		log.info("sql: " + sql);

		// Prepare callable statement
		callStmt[0] = c.prepareCall(sql);

		// Set parameters
		callStmt[0].setString(2, "" + dnis);
		callStmt[0].setString(3, "" + clid);

		log.info("call prepared, IN params set: clid: " + clid + ", dnis: " + dnis);
		
		// The 1st param is the return code
		callStmt[0].registerOutParameter(1, Types.INTEGER);

		// Then we have 5 output cursors
		callStmt[0].registerOutParameter(4, OracleTypes.CURSOR);
		callStmt[0].registerOutParameter(5, OracleTypes.CURSOR);
		callStmt[0].registerOutParameter(6, OracleTypes.CURSOR);
		callStmt[0].registerOutParameter(7, OracleTypes.CURSOR);
		callStmt[0].registerOutParameter(8, OracleTypes.CURSOR);
		
		// Set CDR stuff
		dbCallStart = System.currentTimeMillis();
		
		// Execute SP
		callStmt[0].execute();
		
		// Set CDR stuff
		dbCallEnd = System.currentTimeMillis();
		
		// And read status
		status = callStmt[0].getInt(1);

		log.info("status: " + status);
		
		// On a non-zero status no cursor is read and callInfo is left unchanged, so the caller
		// must check the return value.
		if (status != 0) {
			return status;
		}

		// Retrieve the rowsets
		for (int i = 0; i < rset.length; i++) {
			// Cursor out parameters 4 to 8 map to rset[0] to rset[4], so rset[2] (exit options) is
			// parameter 6. The length of rset set in the constructor must match the five
			// registered cursors.
			rset[i] = (ResultSet) callStmt[0].getObject(i + 4);
			
			if (log.isDebugEnabled()) {
				log.debug("got result set " + i);
			}
		}
		
		//// Read rowsets into hashmaps and return
		if (rset[0].next()) {

			// The callflow map is created only when the header cursor has a row. The node, exit
			// option, audio and property loops all use it, so they rely on that header row being
			// present.
			callflow = new FastMap<String, NodeInfo>();
			
			// Read a record
			// A null or non-numeric service_id throws NumberFormatException here and aborts the
			// whole load.
			serviceID = Long.parseLong(rset[0].getString("service_id"));
			firstNodeID = rset[0].getString("root_node_id");
			langConfig = rset[0].getString("langcode");
			env = rset[0].getString("ENVIRONMENT");
			
			if(log.isDebugEnabled()) {
				tmpBuffer.delete(0, deleteEnd);
				tmpBuffer.append("Header Info: serviceID==")
				        .append(serviceID)
				        .append(";env==")
				        .append(env)
				        .append(";firstNodeID==")
				        .append(firstNodeID)
				        .append(";langConfig==")
				        .append(langConfig);
				log.debug(tmpBuffer.toString());
			}
			
			// Set config in callInfo
			callInfo.setPromptpath(GlobalConfig.promptbase+env+"/"+serviceID+"/");
			callInfo.setServiceID(serviceID);
		}

		//////////////////////////////////////////
		//// Read rowset 1 (NODES) into hashmap
		while ( rset[1].next()) {
			
			// Read a record
			tmpNodeID = rset[1].getString("id"); 		// 1 id
			nodeName = rset[1].getString("node_name");
			nodeType = rset[1].getString("node_type_code");
			txNumber = rset[1].getString("transfer_pn");
			isFirst = rset[1].getString("is_root_ynflag");
			spName = rset[1].getString("sp_name");
			txType = rset[1].getString("transfer_type_code");
			
			if(log.isDebugEnabled()) {
				tmpBuffer.delete(0, deleteEnd);
				tmpBuffer.append("Node: tmpNodeID==")
				        .append(tmpNodeID)
				        .append(",nodeType==")
				        .append(nodeType)
				        .append(",isFirst==")
				        .append(isFirst);
				
				log.debug(tmpBuffer.toString());
			}
			
			// Create a hashmap for the properties
			nodeProps = new FastMap<String, String>();
			
			// For global node, keep ID for later
			if(nodeType.compareTo("global") == 0) {
				globalNodeID = tmpNodeID;
				log.info("globalNodeID: " + globalNodeID);
				callInfo.setGlobalNodeID(globalNodeID);
				
				// If it is the global node, load the global config into the node
				try {
				    // The global config is copied in first, so txphone, txtype and any later rows
				    // from the properties cursor with the same name override it.
				    nodeProps.putAll(GlobalConfig.globalConfigMap);
				}catch(Exception e){
				    log.error("Error loading global config into global node: " + e.getMessage());
				}
			}
			
			// Create node info object
			tmpNode = new NodeInfo();
			tmpNode.setId(tmpNodeID);
			tmpNode.setName(nodeName);
			tmpNode.setType(nodeType);
			
			try {
				// A failure to record the CDR feature is logged and does not stop the node from
				// loading.
				callInfo.addFeature(nodeType);
			}catch(Exception e){
				log.error("Error adding cdr feature: " + e.getMessage());
			}
			
			// The node URL is "/phoenix/" followed by the node type code
			tmpNode.setUrl("/phoenix/" + nodeType);
				
			// Note that the first node is not necessarily the first one when added to the map,
			// so have a flag to mark it
			if(isFirst != null) { // True if startsWith "Y"
				// Only values starting with an upper-case "Y" mark the node as first. Any other
				// value, or null, leaves the default.
				if( isFirst.startsWith("Y")) {
					tmpNode.setFirst(true);
				}
			}
				
			if(spName != null) { // set SP name if there
				tmpNode.setSpName(spName);
			}
			
			////////////// Create map of properties
			if(txNumber != null) {
				nodeProps.put("txphone", txNumber);
			}

			if(txType != null) {
				nodeProps.put("txtype", txType);
			}
			tmpNode.setProperties(nodeProps);
			
			// Add to nodes map
			callflow.put(tmpNodeID, tmpNode);
				
		}//end while
			
		// Now read rset 2 (EXIT OPTIONS)
		while ( rset[2].next()) {
					
			// Read a record
			exitOptId = rset[2].getInt("id");
			tmpNodeID = rset[2].getString("start_node_id");
			decisionValueKey = rset[2].getString("decision_value");
			decisionValueLabel = rset[2].getString("recognition_code");
			destinationNodeID = rset[2].getString("end_node_id");
					
			if(log.isDebugEnabled()) {
				tmpBuffer.delete(0, deleteEnd);
				tmpBuffer.append("exitOptId==")
				        .append(exitOptId)
				        .append(",tmpNodeID==")
				        .append(tmpNodeID)
				        .append(",decisionValueKey==")
				        .append(decisionValueKey)
				        .append(",decisionValueLabel==")
				        .append(decisionValueLabel)
				        .append(",destinationNodeID==")
				        .append(destinationNodeID);
				log.debug(tmpBuffer.toString());
			}

			// Check the node is already parsed, and if not it is not possible
			// to add the exit option
			if(tmpNodeID == null) {
				continue;
			}
			
			tmpNode = callflow.get(tmpNodeID);
			if(tmpNode == null) {
				log.error("Node not found, discarding this exit option");
				continue;
			}
			
			// Continue creating the ExitOption object
			tmpExitOption = new ExitOption();
			tmpExitOption.setId(exitOptId);
			tmpExitOption.setKey(decisionValueKey);
			tmpExitOption.setLabel(decisionValueLabel);
			tmpExitOption.setExitValue(destinationNodeID);

			// Add the exit option to the node
			FastMap<String, ExitOption> exitOptsMap = tmpNode.getExitOptions();
			
			// Create map if not existent
			if(exitOptsMap == null) exitOptsMap = new FastMap<String, ExitOption>();
			
			// Add exit option
			exitOptsMap.put(decisionValueKey, tmpExitOption);
			
			// Set the map in the node, though this is probably not necessary
			tmpNode.setExitOptions(exitOptsMap);
			
			// Re-put the node in the global map
			callflow.put(tmpNodeID, tmpNode); //NOTE we may not need this put as the object should be in there already
						
		}// end while
				
		// Now read rset 3 (AUDIOS)
		while ( rset[3].next()) {
					
			// Read a record
			tmpNodeID = rset[3].getString("node_id");
			promptTypeCode = rset[3].getString("prompt_type_code");
			languageCode = rset[3].getString("language_code");
			sequenceNumber = rset[3].getString("sequence_number");
			promptText = rset[3].getString("prompt_text");
			// A null prompt text becomes three spaces, so the Audio never carries a null text.
			if(promptText == null) promptText="   ";
			extension = rset[3].getString("extension");
					
			if(log.isDebugEnabled()) {
				tmpBuffer.delete(0, deleteEnd);
				tmpBuffer.append("Audio for node ")
				        .append(tmpNodeID)
				        .append(",promptTypeCode==")
				        .append(promptTypeCode)
				        .append(",languageCode==")
				        .append(languageCode)
				        .append(",sequenceNumber==")
				        .append(sequenceNumber)
				        .append(",extension==")
				        .append(extension)
				        .append(",text: ")
				        .append(promptText);
				
				log.debug(tmpBuffer.toString());
			}
			
			// Check there is a node ID, if not leave this attempt
			if(tmpNodeID == null) {
				continue;
			}
			
			// Check the node exists, if not leave this attempt
			tmpNode = callflow.get(tmpNodeID);
			if(tmpNode == null) {
				log.info("tmpNode not found, discarding this audio");
				continue;
			}
			
			// Continue creating the Audio object
			tmpAudio = new Audio();
			tmpAudio.setType(promptTypeCode);
			tmpAudio.setLanguage(languageCode);
			
			try{
				// A sequence number that does not parse as an int drops the whole audio row.
				iSeq = Integer.parseInt(sequenceNumber);
				tmpAudio.setSequenceNumber(iSeq);
			}catch(Exception e) {
				log.error("Error parsing audio sequence number, discarding this audio");
				continue;
			}
			tmpAudio.setText(promptText);
			
			// Default extension when not in DB
			if(extension == null) extension = "wav";
			tmpAudio.setExtension(extension);
			
			// Set src for the audio file: <promptpath><language>/<node>/<prompt type>/<sequence>.<extension>
			// The debug text above can pass deleteEnd, so the buffer is emptied whole.
			tmpBuffer.setLength(0);
			
			// Example: promptpath ".../prod/42/", language "en", node "17", type "init", sequence
			// 1, no extension gives ".../prod/42/en/17/init/1.wav".
			tmpBuffer.append(callInfo.getPromptpath())
					.append(languageCode)
					.append("/")
					.append(tmpNodeID)
					.append("/")
					.append(promptTypeCode)
					.append("/")
					.append(iSeq)
					.append(".")
					.append(extension);
			
			tmpAudio.setSrc(tmpBuffer.toString());
			
			// Get the node's language map and add to it
			audioLangMap = tmpNode.getAudioLangSeqMap();
			if(audioLangMap == null) audioLangMap = new FastMap<String, FastMap<String, FastMap<String, Audio>>>();
			
			audioTypeMap = audioLangMap.get(languageCode);
			if(audioTypeMap == null) audioTypeMap = new FastMap<String, FastMap<String, Audio>>();
			
			audioMap = audioTypeMap.get(promptTypeCode);
			if(audioMap == null) audioMap = new FastMap<String, Audio>();
			
			// The key is the raw sequence string while the src uses the parsed int, so "01" is
			// stored under "01" but points to "1.wav".
			audioMap.put(sequenceNumber, tmpAudio);
			
			audioTypeMap.put(promptTypeCode, audioMap);
			audioLangMap.put(languageCode, audioTypeMap);
			tmpNode.setAudioLangSeqMap(audioLangMap);
			
			// Re-put the node in the global map
			callflow.put(tmpNodeID, tmpNode); //NOTE we may not need this put as the object should be in there already
						
		}// end while
			
		// Finally read rset 4 (NODE PROPERTIES)
		while ( rset[4].next()) {
			
			// Read a record
			tmpNodeID = rset[4].getString("node_id");
			propertyName = rset[4].getString("prop_type_name");
			propertyValue = rset[4].getString("prop_value");
			
			if(log.isDebugEnabled()) {
				tmpBuffer.delete(0, deleteEnd);
				tmpBuffer.append("Property for node ")
				        .append(tmpNodeID)
				        .append(",name==")
				        .append(propertyName)
				        .append(",value==")
				        .append(propertyValue);
				log.debug(tmpBuffer.toString());
			}

			
			// Check if there is a node ID, if tmpNodeID is null, assume global
			if(tmpNodeID == null) tmpNodeID = globalNodeID;
				
			// Check the node exists, if not leave this attempt (also a null id, with no global node)
			tmpNode = (tmpNodeID == null) ? null : callflow.get(tmpNodeID);
			if(tmpNode == null) {
				log.info("tmpNode not found, discarding this property");
				continue;
			}
			
			// If it is the global node set the maxtries, maxnoinput and maxnomatch in the parent CallInfo object
			// to avoid retrieving them from the property map every time the parent queries
			if(tmpNodeID.equals(globalNodeID)) {
				// These three are also cached in callInfo. A non-numeric value is logged and skipped
				// but is still stored as a string property below.
				if(propertyName.compareTo("maxtries") == 0){
					try{
						callInfo.setMaxtries(Integer.parseInt(propertyValue));
					}catch(Exception e){
						log.error("Error parsing global property " + propertyName + ": " + e.getMessage());
					}
				}else if (propertyName.compareTo("maxnoinput") == 0) {
					try{
						callInfo.setMaxnoinput(Integer.parseInt(propertyValue));
					}catch(Exception e){
						log.error("Error parsing global property " + propertyName + ": " + e.getMessage());
					}
				}else if (propertyName.compareTo("maxnomatch") == 0) {
					try{
						callInfo.setMaxnomatch(Integer.parseInt(propertyValue));
					}catch(Exception e){
						log.error("Error parsing global property " + propertyName + ": " + e.getMessage());
					}
				}
			}
			
			// Get existing properties map and add to it
			nodeProps = tmpNode.getProperties();
			if(nodeProps == null) nodeProps = new FastMap<String, String>();
			
			// A later row with the same property name overrides an earlier one, including values
			// copied from the global config.
			nodeProps.put(propertyName, propertyValue);
			
			// Add the map with all props to the node
			tmpNode.setProperties(nodeProps);
			
			// Re-put the node in the global map
			callflow.put(tmpNodeID, tmpNode); //NOTE we may not need this put as the object should be in there already
						
		}// end while
			
		// Set callflow in parent and set start node
		callInfo.setCallflow(callflow);
		// The start node comes from the header's root_node_id, not from the is_root flag set on
		// each node.
		callInfo.setFirstNodeID(firstNodeID);
		callInfo.setLanguageFromConfig(langConfig);
		// Unlike the prompt path, the grammar path has no environment segment. Example: serviceID
		// 42 gives grammarbase + "42/".
		callInfo.setGrammarpath(GlobalConfig.grammarbase+serviceID+"/");
		
		// The measured duration covers only execute(), not the reading of the cursors.
		callInfo.setParam3(String.valueOf(CDRUtils.calculateDuration(dbCallStart, dbCallEnd)));

		// Return status
		return status;
	}
	
	
	/*** TEST STUFF ***/
	public static void main(String[] args) throws Exception {

		// Example to test a call to the DB
		long d = 8773826081L; // supply
		long c = 6137981516L; // customer
		
		// Create CallInfo object
		CallInfo ci = new CallInfo();
		ci.setDNIS(d);
		ci.setCLID(c);
		
		// Set url, user and password manually
		String[] ur = { "jdbc:oracle:thin:@//10.67.41.228:1521/evsqa" };
		String us = "ivr_user";
		String pw = "PASSWORD_PLACEHOLDER";

		// Create object
		SPGetCallflow sql = new SPGetCallflow();
		sql.setUrl(ur);
		sql.setUser(us);
		sql.setPassword(pw);
		sql.setCallInfo(ci);

		// Call it
		sql.setDbMode(2); // Type 2 connection
		
		int stat = sql.invoke();
		
		log.info("Status: " + stat);
		
		// Get result
		CallInfo newCi = sql.getCallInfo();
		
		FastMap<String, NodeInfo> callflow = newCi.getCallflow();
	    
	    if(callflow != null) {
			log.info("//////////////////////////////////////");
			log.info("/////// FINAL OUTPUT /////////////////");
			log.info("//////////////////////////////////////");
			log.info(callflow.toString());
			log.info("//////////////////////////////////////");
			log.info("////// END OF FINAL OUTPUT ///////////");
			log.info("//////////////////////////////////////");
	    }
	}
	/*** TEST STUFF ***/
}
