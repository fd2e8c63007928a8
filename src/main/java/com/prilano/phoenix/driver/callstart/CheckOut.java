/*
 * Runs as the step after call start. On the "gvp" platform it replaces the call ID with the
 * platform session ID when the request supplies one. It then makes the CallInfo's first node the
 * current node and redirects the HTTP response to that node's URL, returning an empty body. If any
 * step fails, it returns the silentExit document instead. The two overridden document hooks
 * describe a form that submits to submitNext with the global fetch audio, and a footer that
 * disconnects on error.
 */
package com.prilano.phoenix.driver.callstart;

import com.prilano.phoenix.driver.base.BaseServletExtension;
import com.prilano.phoenix.driver.config.GlobalConfig;
import com.prilano.phoenix.driver.entity.CallInfo;
import com.prilano.phoenix.driver.entity.NodeInfo;
import com.prilano.phoenix.driver.vxml.VXML;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/*
 * Generic Check out, change the branching code as per your application requirements 
 */

public class CheckOut extends BaseServletExtension {
	private static final long serialVersionUID = -3452017500570279522L;
	private static final Logger logger = Logger.getLogger(CheckOut.class);

	
	@Override
	public String doResponse(String callID, CallInfo ci, VXML vxml, HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
		try { MDC.put("callID", callID);} catch (Exception e) {logger.error("Error getting MDC:"+e.getMessage());}
		String result="";
		String target=null;
		String firstNodeID = null;
		String sessionID=null;
		logger.info("started");
		try {
			// Checking for null first avoids a NullPointerException. The comparison ignores case,
			// so "GVP" and "gvp" both match.
			if ((ci.getPlatform() != null) && ci.getPlatform().equalsIgnoreCase("gvp")) {	
				sessionID = request.getParameter("session.com.genesyslab.sessionid");
				logger.info("GVP sessionID: "+sessionID);
				if (sessionID != null) ci.setCallID(sessionID);
			}
		} catch (Exception e) {
			logger.error("error getting request attributes: "+e.getMessage());
		}
		
		try {
			firstNodeID = ci.getFirstNodeID();
			if (logger.isDebugEnabled()) logger.debug("firstNodeID: "+firstNodeID);

			NodeInfo firstNode = ci.getNode(firstNodeID);
			// A null node is only logged here. getUrl() below then throws, and the catch returns
			// the silentExit document.
			if (firstNode == null) logger.info("First node is NULL!");

			ci.setCurrentNode(firstNode);
			target = firstNode.getUrl();
			logger.info("target: " + target);
			// On success the reply is the redirect, and result stays "", so no VXML body is sent.
			response.sendRedirect(target);

		}  catch (Exception e) { 
			logger.error("ERROR : " + e.getMessage());
			logger.info("trying to create error exit document: ");
			result = this.silentExit(vxml, callID);
		} finally {
			if (logger.isTraceEnabled()) logger.trace(result);

			try { MDC.remove("callID"); } catch (Exception e) {logger.error("Error removing MDC: "+e.getMessage());}
		}
		return result;
	}

	@Override
	public VXML addDocumentBody(VXML vxml, CallInfo ci, String submitNext, HttpServletRequest request) throws Exception {

 		vxml.FormStart("mainCheckout");
 		vxml.BlockStart("checkItOut");
 		
 		vxml.Submit(submitNext, null, null, null, null, GlobalConfig.fetchaudio, null, null, null);
         
 		vxml.BlockEnd();
 		vxml.FormEnd();
 		
 		return vxml;
	}
	
	@Override
	public final VXML addDocumentFooter(VXML vxml, CallInfo ci) throws Exception {
 		
 		vxml.ErrorStart();
 		vxml.Disconnect();
 		vxml.ErrorEnd();
 		vxml.CatchStart("error");
 		vxml.Disconnect();
 		vxml.CatchEnd();
 		vxml.VxmlEnd();

 		return vxml;
	}
}
