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

import javolution.util.FastList;
import javolution.util.FastMap;

import oracle.jdbc.OracleTypes;

import org.apache.log4j.Logger;

/**
 * Calls IVRCFG.getIVRCfg for a DNIS and CLID and turns its header, node, exit option, audio and
 * property cursors into a callflow map on the CallInfo.
 */
public class SPGetCallflow extends DAOBasePooled {
	static final Logger log = Logger.getLogger(SPGetCallflow.class);
	
	CallInfo callInfo = null;
	
	/**
	 * One callable statement and one slot per cursor returned by the procedure.
	 */
	public SPGetCallflow(){
		// initialize callStmt array, 1 callable statement
		callStmt = new CallableStatement[1]; 
		// initialize rset array, 5 result sets
		rset = new ResultSet[5];
	}

	public void setCallInfo(CallInfo ci){
		this.callInfo = ci;
	}
	
	public CallInfo getCallInfo(){
		return this.callInfo;
	}
	

	/**
	 * callInfo must be set before this is called. Returns the procedure status; 0 means the
	 * callflow, prompt and grammar paths, service id and first node were stored on callInfo.
	 */
	public int processDatabaseCall(Connection c) throws SQLException, Exception {

		long dnis = callInfo.getDNIS(); // 10 digits in North America
		long clid = callInfo.getCLID();
		long serviceID = 0;
		String langConfig = null;            // Language as it comes from DB, might need mapping or converting before using in app. Just store for now
		String env = null;
		FastMap<String,NodeInfo> callflow = null;
		String firstNodeID = null;
		
		NodeInfo tmpNode = null;
		String tmpNodeID = null;
		ExitOption tmpExitOption = null;
		Audio tmpAudio = null;
		
		
		final StringBuffer tmpBuffer = new StringBuffer();
		final int deleteEnd = 1000;
		
		// Node declarations
		String nodeName = null;
		String nodeType = null;
		String txNumber = null;
		String isFirst = null;
		String spName = null;
		String txType = null;
		String globalNodeID = null;
		
		// Exit options declarations
		int exitOptId = 0;
		String decisionValueKey = null;
		String decisionValueLabel = null;
		String destinationNodeID = null;
		
		// audio declarations
		String promptTypeCode = null;
		String languageCode = null;
		String sequenceNumber = null;
		String promptText = null;
		String extension = null;
		int iSeq = -1;
		
		FastMap<String,FastMap<String,FastList<Audio>>> audioLangMap = null; // Language --> prompt type --> list of audio objects
		FastMap<String,FastList<Audio>> audioTypeMap = null;
		FastList<Audio> audioList = null;
		
		// property declarations
		String propertyName = null;
		String propertyValue = null;
		FastMap<String,String> nodeProps = null;

		long dbCallStart = 0;
		long dbCallEnd = 0;
		
		// The procedure's return value replaces this once execute() succeeds.
		status = -99; // Initialize to error, either error or success will be set by procedure

		// Parameter 1 is the return status, 2 and 3 are DNIS and CLID as decimal strings, 4 to 8
		// are the five ref cursors.
		sql = AppDAOConstants.SP_GET_CALLFLOW;
		log.info("sql: " + sql); 

		callStmt[0] = c.prepareCall(sql);
		// IN params
		callStmt[0].setString(2,""+dnis);     
		callStmt[0].setString(3,""+clid);    

		log.info("call prepared, IN params set: clid: " + clid + ", dnis: " + dnis);
		// OUT params
		callStmt[0].registerOutParameter(1, Types.INTEGER);       // status
		callStmt[0].registerOutParameter(4, OracleTypes.CURSOR);     // ref cursor
		callStmt[0].registerOutParameter(5, OracleTypes.CURSOR);     // ref cursor
		callStmt[0].registerOutParameter(6, OracleTypes.CURSOR);     // ref cursor
		callStmt[0].registerOutParameter(7, OracleTypes.CURSOR);     // ref cursor
		callStmt[0].registerOutParameter(8, OracleTypes.CURSOR);     // ref cursor

		// Execute Stored Procedure
		dbCallStart = System.currentTimeMillis();
		callStmt[0].execute();
		dbCallEnd = System.currentTimeMillis();

		// Get Return value
		status    = callStmt[0].getInt(1);
		// Debug output
		log.info("status: " + status);
		
		// Any non-zero status returns before the cursors are read, so callInfo gets no callflow,
		// paths or service id from this call.
		if(status != 0) return status;
		
		// Fill out result set array
		for(int i=0; i < rset.length; i++){
			// Cursor parameters 4 to 8 land in rset[0] to rset[4] in that order, so the cursor
			// order of the procedure, the five registrations above and the size of rset set in the
			// constructor must all agree.
			rset[i] = (ResultSet)callStmt[0].getObject(i+4); // Result sets come from parameters 4 to 8
			if(log.isDebugEnabled()) log.debug("got result set " + i);
		}
		
		// Move ResultSet[0] header information into IVR Object 

		if(rset[0].next()){// Header row: service_id, root_node_id, langcode, ENVIRONMENT
			callflow = new FastMap<String,NodeInfo>();
			
			// A null or non-numeric service_id throws here and ends the method.
			serviceID = Long.parseLong(rset[0].getString("service_id"));
			
			firstNodeID = rset[0].getString("root_node_id");
			langConfig = rset[0].getString("langcode");
			env = rset[0].getString("ENVIRONMENT");
			
			if(log.isDebugEnabled()){
				// StringBuffer.delete clamps the end index to the current length, so this empties
				// the shared buffer before each reuse.
				tmpBuffer.delete(0, deleteEnd);
				tmpBuffer.append("Header Info: serviceID==").append(serviceID)
						.append(";env==").append(env)
						.append(";firstNodeID==").append(firstNodeID)
						.append(";langConfig==").append(langConfig);
				log.debug(tmpBuffer.toString());
			}
			
			// This must run before the audio loop, which builds every audio src from
			// getPromptpath(). With env "qa" and service id 42 the path is promptbase + "qa/42/".
			callInfo.setPromptpath(GlobalConfig.promptbase + env + "/" + serviceID + "/");
			callInfo.setServiceID(serviceID);
		}


		// Move ResultSet[1] nodes into callflow map
		while(rset[1].next()){// For each node (id is the map key):
			// id, node_name, node_type_code, is_root_ynflag 
			tmpNodeID      = rset[1].getString("id");
			nodeName       = rset[1].getString("node_name");
			nodeType       = rset[1].getString("node_type_code");
			
			txNumber       = rset[1].getString("transfer_pn");
			isFirst        = rset[1].getString("is_root_ynflag");
			spName         = rset[1].getString("sp_name");
			txType         = rset[1].getString("transfer_type_code");
			
			if(log.isDebugEnabled()){
				tmpBuffer.delete(0, deleteEnd);
				tmpBuffer.append("Node: tmpNodeID==").append(tmpNodeID)
						.append(",nodeType==").append(nodeType)
						.append(",isFirst==").append(isFirst);
				log.debug(tmpBuffer.toString());		
			}
			
			nodeProps = new FastMap<String,String>();
			// Mark this node id as the "global node" to later use if we need to add additional properties
			// such as maxtries, maxnoinput, maxnomatch, etc
			if(nodeType.compareTo("global") == 0){ 
				globalNodeID = tmpNodeID; // Mark this node as the globalNode
				log.info("globalNodeID: " + globalNodeID); 
				callInfo.setGlobalNodeID(globalNodeID);

				// Here is where we load the global configuration into the global node. 
				try {
					// The global node starts with a copy of the global config; txphone and txtype
					// below, then rows from rset[4], replace entries with the same key.
					nodeProps.putAll(GlobalConfig.globalConfigMap);
				}
				catch(Exception e){
					log.error("Error loading global config into global node: " + e.getMessage());
				}
			}
			
			tmpNode = new NodeInfo();
			
			tmpNode.setId(tmpNodeID);
			tmpNode.setName(nodeName);
			tmpNode.setType(nodeType);
			
			try {
				// A failed feature add is only logged; the node is still built and stored.
				callInfo.addFeature(nodeType);
			}
			catch(Exception e){
				log.error("Error adding cdr feature: " + e.getMessage());
			}
		
			
			// A node of type "menu" gets url "/phoenix/menu".
			tmpNode.setUrl("/phoenix/" + nodeType);
			
			// Only a flag starting with "Y" marks the node as first; null or any other value
			// leaves it unset.
			if(isFirst != null && isFirst.startsWith("Y")){
				tmpNode.setFirst(true);
			}
			
			if(spName != null){
				tmpNode.setSpName(spName);
			}
			
			if(txNumber != null){
				nodeProps.put("txphone",txNumber);
			}
			
			if(txType != null){
				nodeProps.put("txtype",txType);
			}
		
			tmpNode.setProperties(nodeProps);
			
			// put tmpNode into the callflow map
			callflow.put(tmpNodeID,tmpNode);
			
		}

		
		// Now move ResultSet[2] exit options into existing nodes
		while(rset[2].next()){
			// id, start_node_id, decision_value, recognition_code, end_node_id
			exitOptId           = rset[2].getInt("id");
			tmpNodeID           = rset[2].getString("start_node_id");
			decisionValueKey    = rset[2].getString("decision_value");
			decisionValueLabel  = rset[2].getString("recognition_code");
			destinationNodeID   = rset[2].getString("end_node_id");
			
			if(log.isDebugEnabled()){
				tmpBuffer.delete(0, deleteEnd);
				tmpBuffer.append("exitOptId==").append(exitOptId)
						.append(",tmpNodeID==").append(tmpNodeID)
						.append(",decisionValueKey==").append(decisionValueKey)
						.append(",decisionValueLabel==").append(decisionValueLabel)
						.append(",destinationNodeID==").append(destinationNodeID);
				log.debug(tmpBuffer.toString());
			}
		
			// Rows from rset[2] to rset[4] can only attach to nodes already loaded from rset[1],
			// so the node loop must run first.
			if(tmpNodeID == null) continue; // NO start id, can't be!
		
			// get node from hash
			tmpNode = callflow.get(tmpNodeID);
		
			if(tmpNode == null){
				log.error("Node not found, discarding this exit option");
				continue;	
			}

			// Add exit option to node
			
			// Create object
			tmpExitOption = new ExitOption();
			
			tmpExitOption.setId(exitOptId);
			tmpExitOption.setKey(decisionValueKey);
			tmpExitOption.setLabel(decisionValueLabel);
			tmpExitOption.setExitValue(destinationNodeID);
		
			// Place it into the node
			FastMap<String,ExitOption> exitOptsMap = tmpNode.getExitOptions();
			if(exitOptsMap == null) {
				exitOptsMap = new FastMap<String,ExitOption>();
			}
		
			// Exit options are keyed by decision_value, so a later row with the same key on the
			// same node replaces the earlier one.
			exitOptsMap.put(decisionValueKey,tmpExitOption);
		
			tmpNode.setExitOptions(exitOptsMap);
		
			// overwrite the node in the map, good form
			callflow.put(tmpNodeID,tmpNode);
			
		} // End of adding exit options


		// Now move ResultSet[3] audio into existing nodes
		while(rset[3].next()){
			//node_id, prompt_type_code, language_code, sequence_number, prompt_text, extension
			tmpNodeID       = rset[3].getString("node_id");
			promptTypeCode  = rset[3].getString("prompt_type_code");
			languageCode    = rset[3].getString("language_code");
			sequenceNumber  = rset[3].getString("sequence_number");
			promptText      = rset[3].getString("prompt_text");
			// A null prompt text becomes three spaces rather than null.
			if(promptText == null) promptText = "   ";
			extension       = rset[3].getString("extension");
		
			if(log.isDebugEnabled()) log.debug("Audio for node " + tmpNodeID + ",promptTypeCode==" + promptTypeCode+ ",languageCode==" + languageCode+ ",sequenceNumber==" + sequenceNumber+ ",extension==" + extension + ",text: " + promptText);
		
			if(tmpNodeID == null) continue; // NO start id, ERROR
		
			// get node from hash
			tmpNode = callflow.get(tmpNodeID);
		
			if(tmpNode == null){
				log.info("tmpNode not found, discarding this audio");
				continue;	
			}

			// Add audio to node

			tmpAudio = new Audio();

			tmpAudio.setType(promptTypeCode);
			tmpAudio.setLanguage(languageCode);

			try{
				// A null or non-numeric sequence_number drops the whole audio row.
				iSeq = Integer.parseInt(sequenceNumber);
				tmpAudio.setSequenceNumber(iSeq);
			}
			catch(Exception e){
				log.error("Error parsing audio sequence number, discarding this audio");
				continue;	 
			}
			        
			tmpAudio.setText(promptText);

			// Audio with no extension defaults to "wav".
			if(extension == null){extension = "wav";}
			tmpAudio.setExtension(extension);
			
			// src: promptpath/language/node/prompt type/sequence.extension
			tmpBuffer.delete(0, deleteEnd);
			// With language "en", node "12", prompt type "intro" and sequence "01" this appends
			// "en/12/intro/1.wav"; the sequence is the parsed int, so leading zeros are dropped.
			tmpBuffer.append(callInfo.getPromptpath())
					.append(languageCode).append("/").append(tmpNodeID).append("/").append(promptTypeCode).append("/").append(iSeq).append(".").append(extension);
			tmpAudio.setSrc(tmpBuffer.toString());

			// Placing into node
			// Places audio into node buckets as a map of a map of a fastlist
			// i.e. Language as the key into a map, with key promptType, with value a fastlist for addition
			audioLangMap = tmpNode.getAudioLangMap();
			if(audioLangMap == null){
				// New maps and lists are not yet attached, so each level is put back below.
				audioLangMap = new FastMap<String,FastMap<String,FastList<Audio>>>();
			}

			audioTypeMap = audioLangMap.get(languageCode);

			if(audioTypeMap == null){
				audioTypeMap = new FastMap<String,FastList<Audio>>();
			}

			audioList = audioTypeMap.get(promptTypeCode);
			
			if(audioList == null){
				audioList = new FastList<Audio>();
			}

			// should be able to just add it, sequence-wise
			audioList.add(tmpAudio);
			// need to place it back into the map
			audioTypeMap.put(promptTypeCode,audioList);

			audioLangMap.put(languageCode,audioTypeMap);

			tmpNode.setAudioLangMap(audioLangMap);
			// place node back into the callflow
			callflow.put(tmpNodeID,tmpNode);
		} // End of adding audio


		// Now move ResultSet[4] node properties into existing nodes
		while(rset[4].next()){
			// node_id, prop_type_name, prop_value
			tmpNodeID       = rset[4].getString("node_id");
			propertyName    = rset[4].getString("prop_type_name");
			propertyValue   = rset[4].getString("prop_value");
			
			if(log.isDebugEnabled()){
				tmpBuffer.delete(0, deleteEnd);
				tmpBuffer.append("Property for node ")
						.append(tmpNodeID)
						.append(",name==")
						.append(propertyName)
						.append(",value==")
						.append(propertyValue);
				log.debug(tmpBuffer.toString());
			}
			
			if(tmpNodeID == null){
				// Properties without a node id go to the global node, or are discarded below when
				// the callflow has none.
				tmpNodeID = globalNodeID; // add to global if no node id specified in property
			}
			
			// get node from hash
			tmpNode = (tmpNodeID == null) ? null : callflow.get(tmpNodeID);
		
			if(tmpNode == null){
				log.info("tmpNode not found, discarding this property");
				continue;	
			}
			
			// Check if this property is one of the FIELD properties, i.e. some properties are stored as a _field on callInfo
			if(tmpNodeID.equals(globalNodeID)) { // Is global
				// check property name
				if(propertyName.compareTo("maxtries") == 0){
					try {
						callInfo.setMaxtries(Integer.parseInt(propertyValue));
					}
					catch(Exception e){
						log.error("Error parsing global property " + propertyName + ": " + e.getMessage());
					}
				}
				else if(propertyName.compareTo("maxnoinput") == 0){
					try {
						callInfo.setMaxnoinput(Integer.parseInt(propertyValue));
					}
					catch(Exception e){
						log.error("Error parsing global property " + propertyName + ": " + e.getMessage());
					}
				}
				else if(propertyName.compareTo("maxnomatch") == 0){
					try {
						callInfo.setMaxnomatch(Integer.parseInt(propertyValue));
					}
					catch(Exception e){
						log.error("Error parsing global property " + propertyName + ": " + e.getMessage());
					}
				}

			}
			
			// Add property to node

			// we have a fastmap, put property into it

			nodeProps = tmpNode.getProperties();

			if(nodeProps == null) nodeProps = new FastMap<String,String>();

			// A repeated property name for one node keeps only the last row's value.
			nodeProps.put(propertyName,propertyValue);

			tmpNode.setProperties(nodeProps);
			
			// place node back into the callflow
			callflow.put(tmpNodeID,tmpNode);
		} // End of adding properties



		// Place callflow into callinfo object
		callInfo.setCallflow(callflow);
		// The first node comes from the header's root_node_id, not from the per-node
		// is_root_ynflag.
		callInfo.setFirstNodeID(firstNodeID);
		callInfo.setLanguageFromConfig(langConfig);
	
		
		// Paths that need to be constructed
		callInfo.setGrammarpath(GlobalConfig.grammarbase + serviceID + "/");

		// DB call duration is stored in param3
		callInfo.setParam3(String.valueOf(CDRUtils.calculateDuration(dbCallStart, dbCallEnd)));

		return status;

	} // End of process cursors


	public static void main(String[] args) throws Exception {
		// set params
		long d = 8773826084L; // 10 digits in North America
		long c = 6137981516L;
		CallInfo ci = new CallInfo();
		ci.setDNIS(d);
		ci.setCLID(c);
		
		String[] ur = {"jdbc:oracle:thin:@//10.67.41.228:1521/evsqa"};
		String us   = "phoenix_ivr";
		String pw   = "<password>";

		SPGetCallflow sql = new SPGetCallflow();
		sql.setUrl(ur);
		sql.setUser(us);
		sql.setPassword(pw);

		sql.setCallInfo(ci);
		sql.setDbMode(2); 

		int stat = sql.invoke();

		log.info("Status: " + stat); 

		// Get Callinfo box out of result
		CallInfo newCi = sql.getCallInfo();

		FastMap<String,NodeInfo> callflow = newCi.getCallflow();
		if(callflow != null){
			log.info("//////////////////////////////////////");
			log.info("/////// FINAL OUTPUT /////////////////");
			log.info("//////////////////////////////////////");
			log.info(callflow.toString());
			log.info("//////////////////////////////////////");
			log.info("////// END OF FINAL OUTPUT ///////////");
			log.info("//////////////////////////////////////");
		}
	}
}
