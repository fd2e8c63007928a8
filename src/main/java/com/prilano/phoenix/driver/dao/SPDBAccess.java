package com.prilano.phoenix.driver.dao;

import com.prilano.dao.base.DAOBasePooled;
import com.prilano.phoenix.driver.entity.Audio;
import com.prilano.phoenix.driver.entity.CallInfo;
import com.prilano.phoenix.driver.entity.ExitOption;
import com.prilano.phoenix.driver.entity.NodeInfo;
import com.prilano.phoenix.driver.util.Utils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javolution.util.FastList;
import javolution.util.FastMap;

import oracle.jdbc.OracleTypes;

import org.apache.log4j.Logger;

/**
 * Runs one IVRCFG.dbaccess call and applies its three cursors to the CallInfo and NodeInfo. Both
 * must be set before processDatabaseCall runs, because their getters are called unguarded.
 */
public class SPDBAccess extends DAOBasePooled {

	static final Logger log = Logger.getLogger(SPDBAccess.class);

	private CallInfo callInfo = null;
	private NodeInfo nodeInfo = null;
	private String input = null;

	public SPDBAccess() {
		callStmt = new CallableStatement[1];
		// There is one result set per OUT cursor at parameters 6 to 8. The fetch loop relies on
		// this length being exactly 3.
		rset = new ResultSet[3];
	}

	public void setCallInfo(final CallInfo ci) {
		callInfo = ci;
	}

	public CallInfo getCallInfo() {
		return callInfo;
	}

	public void setNodeInfo(final NodeInfo ni) {
		nodeInfo = ni;
	}

	public NodeInfo getNodeInfo() {
		return nodeInfo;
	}

	public void setInput(final String s) {
		input = s;
	}

	public String getInput() {
		return input;
	}

	/**
	 * Runs the data access stored procedure on the given connection and
	 * applies the returned node, exit option and audio data to the call flow.
	 * 
	 */
	public int processDatabaseCall(final Connection c) throws SQLException, Exception {

		// key information to retreive node response data
		long dnis = callInfo.getDNIS();
		long clid = callInfo.getCLID();
		// This ID is both the IN parameter and the filter that decides which exit options are
		// kept.
		String currentNodeID = nodeInfo.getId();

		// .. exit option properties, these are retrieved from the
		// result set locally
		NodeInfo tmpNode = null;
		String tmpNodeID = null;
		ExitOption tmpExitOption = null;
		Audio tmpAudio = null;
		StringBuffer tmpBuffer = new StringBuffer();
		// StringBuffer.delete clamps the end to the current length, so 1000 clears the reused
		// buffer whatever its size.
		int deleteEnd = 1000;
		
		// .. other
		String nodeName = null;
		String txNumber = null;
		String spName = null;
		String txType = null;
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
		
		FastMap<String, FastMap<String, FastList<Audio>>> audioLangMap = null;
		FastMap<String, FastList<Audio>> audioTypeMap = null;
		FastList<Audio> audioList = null;
		
		status = -99;

		// ## PRE-EXEC
		sql = AppDAOConstants.SP_DBACCESS; 
		log.info("sql: " + sql);
		callStmt[0] = c.prepareCall(sql);

		// ## PRE-EXEC, SET INPUTS
		callStmt[0].setString(2, "" + currentNodeID);
		callStmt[0].setString(3, "" + dnis);
		callStmt[0].setString(4, "" + clid);
		callStmt[0].setString(5, "" + input);
		log.info("call prepared, IN params set: clid: " + clid + ", dnis: " + dnis );

		// ## PRE-EXEC, REGISTER OUTPUTS
		callStmt[0].registerOutParameter(1, OracleTypes.INTEGER);  // status
		callStmt[0].registerOutParameter(6, OracleTypes.CURSOR);  // node response info
		callStmt[0].registerOutParameter(7, OracleTypes.CURSOR);  // exit option info
		callStmt[0].registerOutParameter(8, OracleTypes.CURSOR);  // prompts
		
		// ## EXECUTE
	    try {
			callStmt[0].execute();
			status = callStmt[0].getInt(1);
			log.info("status: " + status);
	    }
	    catch(SQLException sqle) {
	        if(sqle.getErrorCode() == 1403) {
	        	
	        	// ORA-01403 (no data found) means the status was not set,
	        	// so treat the call flow as not active
	        	log.error("Caught SQLException with code 1403, setting status to -3");
	        	// Any other SQL error propagates to the caller, so -99 never survives past this
	        	// point.
	        	status = -3;
	        	
	        	
	        }
	        else throw sqle;
	    }
		
		// on any non-zero status, return it
		if(status != 0) return status;

		// ## PRE-EXEC-RESULTSET, LETS GET OUT OUT RESULTS...
		for (int i = 0; i < rset.length; i++) {
			// Cursor i is read from OUT parameter i + 6: 0 is node info at 6, 1 is exit options at
			// 7, and 2 is prompts at 8.
			rset[i] = (ResultSet) callStmt[0].getObject(i + 6); 
			if(log.isDebugEnabled()) log.debug("got result set " + i);
		}
		
		// get res node info
		// rset index 0
		// name: rset[0]
		// description: res node info
		// index: [0]
		// columns: id | node_name | transfer_pn | sp_name | transfer_type_code
		while (rset[0].next()) {

			// Rows here may describe any node in the call flow, not only the current one.
			tmpNodeID = rset[0].getString("id");
			nodeName = rset[0].getString("node_name");
			txNumber =  rset[0].getString("transfer_pn");
			spName = rset[0].getString("sp_name");
			txType = rset[0].getString("transfer_type_code");
		
			if(log.isDebugEnabled()) {
				log.debug("Node: " + tmpNodeID + " - " + nodeName + ", txNumber==" + 
				txNumber + ", spName : " + spName + ", txType==" + txType);
			}
			
			// ignore if this was a data row that has NULL in transfer number
			// and service procedure
			if((txNumber == null) && (spName == null)) continue;

			// get the tmpNode from the call flow; ignore references
			// to non-existing nodes
			tmpNode = callInfo.getNode(tmpNodeID);
			if (tmpNode == null) {
				log.error("Reference to non-existing node ID " + tmpNodeID + " ignored");
				continue;
			}

			// set the transfer properties and the service procedure
			if ((tmpNode.getType().equalsIgnoreCase("transfer")) && (Utils.isValidPhone(txNumber))) {
				tmpNode.setProperty("txphone", txNumber);
				if(txType != null)
					tmpNode.setProperty("txtype", txType);
			}
			// This overwrites any earlier sp name, including with null when only a transfer number
			// came back.
			tmpNode.setSpName(spName);

		}

		// get exit option info
	    // index: [1]
	    // columns: id | start_node_id | end_node_id | decision_value | recognition_code
		while (rset[1].next()) {
			
			// getInt yields 0 when the id column is NULL.
			exitOptId = rset[1].getInt("id");
			tmpNodeID = rset[1].getString("start_node_id");

			// if we have a null tmpNodeID, lets continue
			if(tmpNodeID == null) continue;
			
			// Only options starting at the current node are kept, and the comparison ignores case.
			if ( tmpNodeID.equalsIgnoreCase(currentNodeID) ) {
				
				decisionValueKey = rset[1].getString("decision_value");
				decisionValueLabel = rset[1].getString("recognition_code");
				destinationNodeID = rset[1].getString("end_node_id");

				// DEBUG
				if (log.isDebugEnabled()) {
					tmpBuffer.delete(0, deleteEnd);
					tmpBuffer.append("exitOptId==").append(exitOptId);
					tmpBuffer.append(",tmpNodeID==").append(tmpNodeID);
					tmpBuffer.append(",decisionValueKey==").append(decisionValueKey)
					.append(",decisionValueLabel==").append(decisionValueLabel)
					.append(",destinationNodeID==").append(destinationNodeID);
					log.debug(tmpBuffer.toString());
				}

				// create the ExitOption object
				tmpExitOption = new ExitOption();
				tmpExitOption.setId(exitOptId);
				tmpExitOption.setKey(decisionValueKey);
				tmpExitOption.setLabel(decisionValueLabel);
				tmpExitOption.setExitValue(destinationNodeID);

				// create/re-use the exit options map
				FastMap<String, ExitOption> exitOptsMap = nodeInfo.getExitOptions();
				if (exitOptsMap == null)
					exitOptsMap = new FastMap<String, ExitOption>();

				// put the new ExitOption in the exit options map
				exitOptsMap.put(decisionValueKey, tmpExitOption);
				
				// set the current exit options into the nodeInfo object
				nodeInfo.setExitOptions(exitOptsMap);

			}	
		}

		// get audio info
		// rset index 2
		// name: rset[2]
		// description: audio info
		// index: [2]
		// columns: node_id | prompt_type_code | language_code | sequence_number | prompt_text | extension
		while (rset[2].next()) {

			tmpNodeID = rset[2].getString("node_id");

			// #1 If we have null tmpNodeID, just continue
			if(tmpNodeID == null) continue;
		
			// #2 get the tmpNode from the call flow
			tmpNode = callInfo.getNode(tmpNodeID);
			if (tmpNode == null) {
				log.info("tmpNode with ID " + tmpNodeID + " not found in the call flow, discarding audio");
				continue;
			}

			// #3 get additional info from the result set
			promptTypeCode = rset[2].getString("prompt_type_code");
			languageCode = rset[2].getString("language_code");
			sequenceNumber = rset[2].getString("sequence_number");
			promptText = rset[2].getString("prompt_text");

			// A missing prompt text becomes three spaces so that every stored Audio carries text.
			if (promptText == null)
				promptText = "   ";

			extension = rset[2].getString("extension");

			if (log.isDebugEnabled())				
				log.debug("Audio for node " + tmpNodeID + ",promptTypeCode==" + promptTypeCode + ",languageCode==" + languageCode + ",sequenceNumber==" + sequenceNumber + ",extension==" + extension + ",text: " + promptText );

			// #4 create the Audio object and set properties
			tmpAudio = new Audio();	
			tmpAudio.setType(promptTypeCode);
			tmpAudio.setLanguage(languageCode);

			// #5 set the sequence number
			// if exception occurs, make sure we do not add the audio
			try {
				// A null or non-numeric value throws NumberFormatException, and the row is dropped
				// before anything is attached to the node.
				iSeq = Integer.parseInt(sequenceNumber);	
				tmpAudio.setSequenceNumber(iSeq);
			}
			catch(Exception e) {
				log.error("Error parsing audio sequence number, discarding this audio");
				continue;
			}
				
			tmpAudio.setText(promptText);

			// if the file extension is null for some reason, make sure we assign it 
			if (extension == null) extension = "wav";
			tmpAudio.setExtension(extension);

			// audio source is derived from the <prompt_path><language_code>
			// /<node_id>/<prompt_type_code>/<sequence_number>.<extension>
			tmpBuffer.delete(0, deleteEnd);
			tmpBuffer.append(callInfo.getPromptpath())
			.append(languageCode).append("/")
			.append(tmpNodeID)
			.append("/").append(promptTypeCode)
			.append("/").append(iSeq)
			.append(".").append(extension);
			
			tmpAudio.setSrc(tmpBuffer.toString());
	
			// #6 add the audio
			audioLangMap = tmpNode.getAudioLangMap();
			if (audioLangMap == null)
				audioLangMap= new FastMap<String, FastMap<String, FastList<Audio>>>();

			audioTypeMap = audioLangMap.get(languageCode);
			if (audioTypeMap == null)
				audioTypeMap = new FastMap<String, FastList<Audio>>();

			audioList = audioTypeMap.get(promptTypeCode);
			if (audioList == null)
				audioList = new FastList<Audio>();

			// #7 add audio to the audio list
			audioList.add(tmpAudio);

			// #8 add audio list back to audio type map
			audioTypeMap.put(promptTypeCode, audioList);

			// #9 add audio type map back to audio language map
			audioLangMap.put(languageCode, audioTypeMap);
				
			// #10 all done, set everything back on the top
			tmpNode.setAudioLangMap(audioLangMap);
			
		}
		
		// return the status back
		return status;
	}

	/**
	 * This is a standalone manual run. Connection settings are placed directly on this instance
	 * instead of coming through DataFactory.
	 */
	public static void main(String[] args) throws Exception {

		long d = 8773826084L;
		long c = 6137981516L;
		CallInfo ci = new CallInfo();
		ci.setDNIS(d);
		ci.setCLID(c);

		NodeInfo ni = new NodeInfo();
		ni.setSpName(AppDAOConstants.SP_DBACCESS);

		
		String ur[] = { "jdbc:oracle:thin:@//203.0.113.10:1521/evsqa" };
		String us = "<db_user>";
		String pw = "<db_password>";

		SPDBAccess sql = new SPDBAccess();
		sql.setUrl(ur);
		sql.setUser(us);
		sql.setPassword(pw);
		sql.setCallInfo(ci);
		sql.setNodeInfo(ni);
		sql.setDbMode(2);
		int stat = sql.invoke();
		log.info("Status: " + stat);

		CallInfo newCi = sql.getCallInfo();

		FastMap<String, NodeInfo> callflow = newCi.getCallflow();
		if (callflow != null) {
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
