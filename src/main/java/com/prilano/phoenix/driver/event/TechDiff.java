/*
 * While buildDocument runs, doResponse tags the thread's log lines with the call id. The
 * overridden addDocumentBody replaces the base body's plain submit with the message text followed
 * by a submit to the callend URL, so buildDocument's header and footer still wrap it.
 */
package com.prilano.phoenix.driver.event;

import com.prilano.phoenix.driver.base.BaseServletExtension;
import com.prilano.phoenix.driver.entity.CallInfo;
import com.prilano.phoenix.driver.vxml.VXML;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Tells the caller about technical difficulties and ends the call. NIS and ConfigNotActiveMsg
 * answer the same way with their own message.
 */
public class TechDiff extends BaseServletExtension {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(TechDiff.class);

	protected String getMessage() {
		return "We are experiencing technical difficulties. Please call again later.";
	}

	@Override
	public String doResponse(String callID, CallInfo ci, VXML vxml, HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
		// The call id goes into the log4j MDC so log lines written during this request carry it; a
		// failure there is swallowed and the page is still built.
		try { MDC.put("callID", callID); } catch (Exception e) {}
		logger.info("doResponse: " + getClass().getSimpleName() + " started");

		// ends the call as the root document's disconnect catches do
		String result = buildDocument(vxml, ci, "/phoenix/callend", request);

		// Removed again because the MDC is per thread, and the container may use this thread for
		// other requests.
		try { MDC.remove("callID"); } catch (Exception e) {}
		return result;
	}

	@Override
	public VXML addDocumentBody(VXML vxml, CallInfo ci, String submitNext, HttpServletRequest request) throws Exception {
		vxml.FormStart("main");
		vxml.BlockStart();
		// Text escapes the message, which becomes the block's content ahead of the submit.
		vxml.Text(getMessage());
		vxml.Submit(submitNext, null, "term doc_history");
		vxml.BlockEnd();
		vxml.FormEnd();

		return vxml;
	}
}
