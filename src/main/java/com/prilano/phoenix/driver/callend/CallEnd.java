/*
 * Ends a call by reading the termination code and optional document history from the request into
 * the CallInfo, running CDR call-end processing, building a VXML document that exits, and then
 * invalidating the HTTP session. Each step sits in its own try/catch, so a failure is only logged
 * and the later steps still run; if the document cannot be built, null is returned. The callID is
 * put into the log4j MDC at the start, but onCallEnd removes it in its finally block, so logging
 * after onCallEnd returns carries no callID.
 */
package com.prilano.phoenix.driver.callend;

import com.prilano.ecs.cdr.CDRUtils;
import com.prilano.phoenix.driver.base.BaseServletExtension;
import com.prilano.phoenix.driver.config.GlobalConfig;
import com.prilano.phoenix.driver.entity.CallInfo;
import com.prilano.phoenix.driver.vxml.VXML;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/*
 * Call the onCallEnd function, and shutdown the session 
 * 
 */
public class CallEnd extends BaseServletExtension {
	
	private final static Logger logger = Logger.getLogger(CallEnd.class);
	private static final long serialVersionUID = 1L;
	       
	public String doResponse(String callID, CallInfo ci, VXML vxml, HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
		try {
			MDC.put("callID", callID); 
			logger.info("started");
		} catch (Exception e) {
			logger.error("Error putting call ID "+callID+" into MDC: "+e.getMessage());
		}
		
		String result = null;
		int tCode=1;
		String termCode=null;
		
		try {
			termCode = request.getParameter("term");
			if (logger.isDebugEnabled()) logger.debug("term code from request:" + termCode);
			try {
				// Any parse failure sets tCode to 2. For example, an absent "term" gives
				// parseInt(null), which throws, and "abc" throws too; "0" gives 0. The initial 1
				// survives only if reading the parameter itself throws.
				tCode = Integer.parseInt(termCode);
			} catch (Exception e) {
				// missing or non-numeric term code
				tCode = 2;
			}
			logger.info("term code:" + termCode);
			ci.setTermCode(tCode);
			logger.trace("term code set");

		} catch (Exception e) {
			logger.error("ERror getting term code: " + e.getMessage());
		}
		
		String docHistory = request.getParameter("doc_history");
		if (docHistory != null) {
			try {
				// History is appended only when the request carries doc_history; otherwise the
				// CallInfo is left unchanged.
				ci.appendCallHistory(docHistory);
			} catch (Exception e) {
				logger.error("Error appending call history: "+e.getMessage());
			}
		}

		try {
			// This must run before session.invalidate() below, so the CDR step still sees the call
			// while the session is live.
			onCallEnd(ci, callID);
		} catch (Exception e) {
			logger.error("Error executing onCallEnd: "+e.getMessage());
		}
		
		try {
			result = sessionExit(vxml, callID);
		} catch (Exception e) {
			logger.error("Error building vxml document: "+e.getMessage());
		}
		
		try {
			// The session is invalidated only after the exit document has been built, so a later
			// request for this call gets a new session.
			session.invalidate();
		} catch (Exception e) {
			logger.error("Error invalidating session: "+e.getMessage());
		}
		try {
			MDC.remove("callID");
		} catch (Exception e) {
			logger.error("Error removing call ID "+callID+" from MDC: "+e.getMessage());
		}
		return result;
	}

	/**
	 * Runs the CDR call end processing for the call.
	 * 
	 * Exceptions are caught and logged.
	 */
	public final void onCallEnd(CallInfo ci, String callID) {
		try { 
			MDC.put("callID", callID); 
		} catch (Exception ex) {}
		
		try {
			logger.trace("Executing on call end");
			CDRUtils.onCallEnd(ci, callID, GlobalConfig.cdr_config);
			logger.trace("On call end done");
		} catch (Exception fe) {
			logger.error("Caught final exception: "+fe.getMessage());
		} finally {
			try { MDC.remove("callID"); } catch (Exception ex) {}
		}

	}
	
	/**
	 * Builds a document whose only form exits at once. The handlers for error and for each hangup,
	 * transfer and disconnect event also just exit, so the document ends whichever of these events
	 * the browser raises.
	 */
	public String sessionExit(VXML vxml, String callID) {

		vxml.Header();
 		vxml.VxmlStart(null, "2.1", "en-US");
 		vxml.FormStart("main");
 		vxml.BlockStart();
 		vxml.Exit();
 		vxml.BlockEnd();
 		vxml.FormEnd();
 		
 		vxml.CatchStart("error");
 		vxml.Exit();
 		vxml.CatchEnd();
 		
 		vxml.CatchStart("telephone.disconnect.hangup");
 		vxml.Exit();
 		vxml.CatchEnd();
 		vxml.CatchStart("connection.disconnect.hangup");
 		vxml.Exit();
 		vxml.CatchEnd();
 		
		vxml.CatchStart("telephone.disconnect.transfer");
 		vxml.Exit();
 		vxml.CatchEnd();
 		vxml.CatchStart("connection.disconnect.transfer");
 		vxml.Exit();
 		vxml.CatchEnd();
 		
		vxml.CatchStart("com.voicegenie.call.disconnect");
 		vxml.Exit();
 		vxml.CatchEnd();
 		
 		vxml.CatchStart("transfer.disconnect.hangup");
 		vxml.Exit();
 		vxml.CatchEnd();
 		
 		vxml.ErrorStart();
 		vxml.Exit();
 		vxml.ErrorEnd();
 		vxml.VxmlEnd();
		
		if (logger.isTraceEnabled()) logger.trace(vxml.getBuffer().toString());
		return vxml.getBuffer().toString();
	}

}
