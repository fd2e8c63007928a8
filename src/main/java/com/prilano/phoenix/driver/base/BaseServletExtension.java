package com.prilano.phoenix.driver.base;

import com.prilano.phoenix.driver.config.GlobalConfig;
import com.prilano.phoenix.driver.entity.CallInfo;
import com.prilano.phoenix.driver.vxml.VXML;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * The frame of every page of the call: takes the call state from the session, lets the subclass
 * answer through doResponse and writes out what it returns.
 */
public abstract class BaseServletExtension extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final static Logger logger = Logger.getLogger(BaseServletExtension.class);

	/**
	 * POST is handled exactly like GET, so the platform may use either method.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String callID = null;
		PrintWriter output = null;
		HttpSession session = null;
		CallInfo ci = null;
		VXML vxml = null;

		try {
			response.setContentType("text/html");
			output = response.getWriter();
			session = request.getSession();
			// A session with no call_info leaves ci and callID null.
			ci = (CallInfo) session.getAttribute("call_info");
			if (ci != null) {
				callID = ci.getCallID();
			}

			// The session's VXML is reused but cleared first, so no earlier page content comes
			// before this document.
			vxml = (VXML) session.getAttribute("session_vxml");
			if (vxml == null) {
				vxml = new VXML();
				session.setAttribute("session_vxml", vxml);
			} else {
				vxml.resetDoc();
			}

			output.println(doResponse(callID, ci, vxml, session, request, response));
		} catch (Exception e) {
			logger.error("Error in " + getClass().getSimpleName() + " doGet: " + e.getMessage());
		} finally {
			// The output is null if getWriter failed, so only close what was opened.
			if (output != null) {
				output.flush();
				output.close();
			}
		}
	}

	/**
	 * Answers the request; what it returns is written out as the page.
	 */
	public abstract String doResponse(String callID, CallInfo ci, VXML vxml, HttpSession session, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception;

	/**
	 * Builds the document: header, body and footer. The root document is the application, so its
	 * catches apply here too.
	 */
	public String buildDocument(VXML vxml, CallInfo ci, String submitNext, HttpServletRequest request) throws Exception {
		vxml.Header("1.0", "ISO-8859-1");
		vxml.VxmlStart(GlobalConfig.submitbase + "com.prilano.phoenix.driver.base.PHOENIX", GlobalConfig.vxml_version, ci.getLangMode());

		addDocumentBody(vxml, ci, submitNext, request);

		addDocumentFooter(vxml, ci);

		return vxml.toString();
	}

	/**
	 * a form with one block that submits to submitNext
	 */
	public VXML addDocumentBody(VXML vxml, CallInfo ci, String submitNext, HttpServletRequest request) throws Exception {
		vxml.FormStart("main");
		vxml.BlockStart();
		vxml.Submit(submitNext, null, null, null, null, GlobalConfig.fetchaudio, null, null, null);
		vxml.BlockEnd();
		vxml.FormEnd();

		return vxml;
	}

	public VXML addDocumentFooter(VXML vxml, CallInfo ci) throws Exception {
		vxml.VxmlEnd();

		return vxml;
	}

	/**
	 * A document that only exits, for when nothing better can be built.
	 */
	public String silentExit(VXML vxml, String callID) {
		logger.info("silentExit: call " + callID);
		vxml.resetDoc();
		vxml.Header();
		vxml.VxmlStart(null, GlobalConfig.vxml_version, null);
		vxml.FormStart("main");
		vxml.BlockStart();
		vxml.Exit();
		vxml.BlockEnd();
		vxml.FormEnd();
		vxml.VxmlEnd();

		return vxml.toString();
	}
}
