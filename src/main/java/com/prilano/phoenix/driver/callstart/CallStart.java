package com.prilano.phoenix.driver.callstart;

import com.prilano.phoenix.driver.base.BaseCallStart;
import com.prilano.phoenix.driver.config.GlobalConfig;
import com.prilano.phoenix.driver.dao.DataFactory;
import com.prilano.phoenix.driver.entity.CallInfo;
import com.prilano.phoenix.driver.event.ConfigNotActiveException;
import com.prilano.phoenix.driver.event.ConfigNotFoundException;
import com.prilano.phoenix.driver.event.ProvisioningException;
import com.prilano.phoenix.driver.vxml.VXML;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class CallStart extends BaseCallStart {
	private static final long serialVersionUID = 1L;
	private final static Logger logger = Logger.getLogger(CallStart.class);
	
	/**
	 * Initializes the call info for a new call and builds the document that submits
	 * to the next step (CheckOut, or an event page if initialization fails).
	 */
	@Override
	public String doResponse(String callID, CallInfo ci, VXML vxml, HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
		String result = null;
		logger.info("*** New Call Started ***");
		String submitNext = null, langC;
		
		try {
			// If initCDR throws, ci keeps its incoming value and may be null. The finally block
			// covers that case.
			ci = initCDR(request, response);
			callID = ci.getCallID();
			MDC.put("callID", callID);
			
			/* !!! ALL YOUR APPLICATION-SPECIFIC INITIALIZATION SHOULD GO HERE !!! */
			
			//below code is an example of finding the call configuration information from the 
			//database and populating the callInfo. If provisioning fails, an exception is thrown and caught
			//below
			initSessionInfo(ci, callID);

			//this sets the callinfo in the session 
			session.setAttribute("call_info", ci);
			
			// Only a fully initialized call goes on to CheckOut. Provisioning or missing-config
			// failures go to NIS, an inactive config goes to ConfigNotActiveMsg, and anything else
			// goes to TechDiff.
			submitNext = GlobalConfig.submitbase+"com.prilano.phoenix.driver.callstart.CheckOut";
		} catch (ProvisioningException e) {
			logger.error("ProvisioningException: "+e.getMessage());
			submitNext = GlobalConfig.submitbase+"com.prilano.phoenix.driver.event.NIS";
		} catch (ConfigNotFoundException e) {
			logger.error("ConfigNotFoundException: "+e.getMessage());
			submitNext = GlobalConfig.submitbase+"com.prilano.phoenix.driver.event.NIS";			
		} catch (ConfigNotActiveException e) {
			logger.error("ConfigurationException: "+e.getMessage());
			submitNext = GlobalConfig.submitbase+"com.prilano.phoenix.driver.event.ConfigNotActiveMsg";	
		} catch (Exception e) {
			logger.error("Exception: "+e.getMessage());
			submitNext = GlobalConfig.submitbase+"com.prilano.phoenix.driver.event.TechDiff";
		} 
		finally {
			// save the call tracking information in the session 
			try {
				// This runs on every path, so the session always holds a CallInfo, even a blank
				// one, for later steps. The language falls back to "en" when the config has none.
				if (ci == null) ci = new CallInfo();
				langC = ci.getLangConfig(); 
				if (langC == null) langC="en";
				ci.setLanguageFromConfig(langC);
				
				session.setAttribute("call_info", ci);
				logger.info("Initialization completed: callInfo: "+ci.toHeaderString());
			} catch (Exception e) {
				logger.error("Error building result: "+e.getMessage());
				result = silentExit(vxml, callID);
				if (logger.isTraceEnabled())logger.trace(result);
			}
			
			try {
				// If building the document fails, a silent exit document is returned instead, so
				// the caller always gets a response.
				result = buildDocument(vxml, ci, submitNext, request);
				if (logger.isTraceEnabled())logger.trace(result);
			} catch (Exception e) {
				logger.error("Error building vxml document: "+e.getMessage());
				result = silentExit(vxml, callID);
				if (logger.isTraceEnabled())logger.trace(result);
			}
			try {
				// This is removed in finally so the call ID does not stay on the pooled thread
				// after this request.
				MDC.remove("callID");
			} catch (Exception e) {
				logger.error("Error removing call ID form MDC : "+e.getMessage());
			}
		}
		return result;
	}
	/**
	 * Loads the call configuration from the database into the CallInfo.
	 */
	public CallInfo initSessionInfo(CallInfo ci, String callID) throws ProvisioningException, ConfigNotFoundException, ConfigNotActiveException, Exception {

		ci = DataFactory.getCallConfig(ci);  // load from phoenix database
		
		// If there are any other CallInfo fields to be set here after loading from the database they can 
		// be set here

		return ci;
	}
	
	
	public static CallInfo testInitSessionInfo(CallInfo ci, String callID) throws ProvisioningException, ConfigNotFoundException, ConfigNotActiveException, Exception {
		String fp="testInitCallInfo: ";
		long serviceID=0;

		ci = DataFactory.getCallConfig(ci);
		serviceID = ci.getServiceID();
		// Prompts and grammars are kept in one folder per service. For example, promptbase
		// "/prompts/" with serviceID 42 gives "/prompts/42/".
		ci.setPromptpath(GlobalConfig.promptbase+serviceID+"/");
		ci.setGrammarpath(GlobalConfig.grammarbase+serviceID+"/");
		if (logger.isDebugEnabled()) {
			logger.debug(fp+"set call grammarpath: "+ci.getGrammarpath());
			logger.debug(fp+"set call promptpath: "+ci.getPromptpath());
		}
		return ci;
	}
	
	
	/**
	 * This needs two arguments, the properties file and the context name. With fewer, it fails
	 * before any database call.
	 */
	public static void main(String[] args) throws Exception {
		//Initialize System Config
		String propFilename = args[0];
		String ctxName = args[1];
		BaseCallStart.invoke(propFilename, ctxName);

		CallInfo ci = new CallInfo();
		
		ci.setCLID(5147981516L);
		ci.setDNIS(8775577414L);
		String callID = "12345678909876543212";
		ci.setCallID(callID);
		try {
			ci = testInitSessionInfo(ci, callID);
			logger.info(ci.toString());
		} catch (Exception e) {
			logger.error("Error testing initializing call info: "+e.getMessage());
		}
	}


}
