package com.prilano.phoenix.driver.event;

import com.prilano.phoenix.driver.config.GlobalConfig;
import com.prilano.phoenix.driver.dispatcher.Dispatcher;
import com.prilano.phoenix.driver.entity.CallInfo;
import com.prilano.phoenix.driver.vxml.VXML;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Global event handler: the root document's maxnoinput, maxnomatch and maxout catches submit
 * aEvent here. The global node's exit option for the event becomes the current node's result,
 * and the call is dispatched on it.
 */
public class CheckIn extends Dispatcher {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(CheckIn.class);

	@Override
	public String doResponse(String callID, CallInfo ci, VXML vxml, HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
		final String fp = "doResponse: ";
		String aEvent = request.getParameter("aEvent");
		logger.info(fp + "call " + callID + ", aEvent: " + aEvent);

		try {
			ci.setEvent(aEvent);
			// no exit option for the event gives a null result, so the call is disconnected
			ci.getCurrentNode().setResult(ci.getGlobalEventExitOptions().get(aEvent));
		} catch (Exception e) {
			logger.error(fp + "Error taking the global event exit option: " + e.getMessage());
			return buildDocument(vxml, ci, GlobalConfig.submitbase + "com.prilano.phoenix.driver.event.TechDiff", request);
		}

		return super.doResponse(callID, ci, vxml, session, request, response);
	}
}
