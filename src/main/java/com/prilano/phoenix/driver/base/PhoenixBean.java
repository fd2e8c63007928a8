package com.prilano.phoenix.driver.base;

import com.prilano.phoenix.driver.config.GlobalConfig;
import com.prilano.phoenix.driver.vxml.VXML;

/**
 * Builds the same root document as the PHOENIX servlet, with no request involved. Properties come
 * from GlobalConfig.globalConfigMap instead of a file loaded at servlet init.
 */
public class PhoenixBean {
    private static final long serialVersionUID = 1L;
	/**
	 * Every build step appends to this one VXML instance. buildDocument returns its text.
	 */
	private VXML vxml;

	public PhoenixBean() {
		this.vxml = new VXML();
	}

	/**
	 * Build the main vxml document, consisting of document header, body and footer
	 * 
	 * @return
	 * @throws Exception
	 */
	public final String buildDocument() throws Exception {
		// add document header
		addDocumentHeader();

		// add document body
		addDocumentBody();

		// add document footer
		addDocumentFooter();

		// The header must come first and the footer last, because the footer closes the vxml
		// element.
		return (vxml.toString());
	}

	/**
	 * Generate the document header, version, encoding, document properties and
	 * application specific variables
	 * 
	 * @return
	 * @throws Exception
	 */
	private final VXML addDocumentHeader() throws Exception {
		// add header
		vxml.Header("1.0", "ISO-8859-1");

		// add vxml start
		vxml.VxmlStart(null, GlobalConfig.vxml_version, null);

		// add properties
		addGlobalApplicationProperties();

		// add application variables
		addGlobalApplicationVariables();

		return (vxml);
	}

	/**
	 * Add the document footer, catches
	 * 
	 * @return
	 * @throws Exception
	 */
	private final VXML addDocumentFooter() throws Exception {
		// add application level events
		catchGlobalApplicationEvents();

		// add disconnect catches
		catchDisconnectEvents();

		// close the call flow
		vxml.VxmlEnd();

		return (vxml);
	}

	/**
	 * Adds nothing. The document holds only the header declarations and the footer catch handlers.
	 */
	private VXML addDocumentBody() throws Exception {
		return (vxml);
	}

	/**
	 * Application level catches, maxnoinput, maxnomatch, maxout and error
	 * 
	 * @return
	 * @throws Exception
	 */
	private final VXML catchGlobalApplicationEvents() throws Exception {
		// process application level maxnoinput
		maxnoinput();

		// process application level maxnomatch
		maxnomatch();

		// process application level maxout
		maxout();

		// process application level error event
		vxml.ErrorStart();
		vxml.Assign("aEvent", "'error'");
		// Unlike PHOENIX, debug output here reports only _message and _event.
		if (GlobalConfig.debug) {
			vxml.Text("document error in base call flow, redirecting to technical difficulties");
			vxml.Text("Message:");
			vxml.Value("_message");
			vxml.Text("Event:");
			vxml.Value("_event");
		}
		// TechDiff receives term and doc_history. The aEvent value assigned above is not
		// submitted.
		vxml.Submit(GlobalConfig.submitbase + "com.prilano.phoenix.driver.event.TechDiff", null, "term doc_history");
		vxml.ErrorEnd();

		// application level catch
		vxml.CatchStart("error");
		vxml.Assign("aEvent", "'error'");
		if (GlobalConfig.debug) {
			vxml.Text("caught document event error in base call flow, redirecting to technical difficulties");
			vxml.Text("Message:");
			vxml.Value("_message");
			vxml.Text("Event:");
			vxml.Value("_event");
		}
		vxml.Submit(GlobalConfig.submitbase + "com.prilano.phoenix.driver.event.TechDiff", null, "term doc_history");
		vxml.CatchEnd();

		return (vxml);
	}

	private final VXML catchDisconnectEvents() {
		// process telephone disconnect
		vxml.CatchStart("telephone.disconnect.hangup");
		// All disconnect and transfer events post to the same fixed path, which is not built from
		// GlobalConfig.submitbase.
		vxml.Submit("/phoenix/callend", null, "term doc_history");
		vxml.CatchEnd();

		// process connection disconnect
		vxml.CatchStart("connection.disconnect.hangup");
		vxml.Submit("/phoenix/callend", null, "term doc_history");
		vxml.CatchEnd();

		// process telephone transfer
		vxml.CatchStart("telephone.disconnect.transfer");
		vxml.Submit("/phoenix/callend", null, "term doc_history");
		vxml.CatchEnd();

		// process connection transfer
		vxml.CatchStart("connection.disconnect.transfer");
		vxml.Submit("/phoenix/callend", null, "term doc_history");
		vxml.CatchEnd();

		// process transfer disconnect
		vxml.CatchStart("transfer.disconnect.hangup");
		vxml.Submit("/phoenix/callend", null, "term doc_history");
		vxml.CatchEnd();

		return (vxml);
	}

	/**
	 * Application level maxnoinput
	 */
	private void maxnoinput() {
		vxml.CatchStart("maxnoinput");
		vxml.Assign("aEvent", "'maxnoinput'");
		if (GlobalConfig.debug) {
			vxml.Text("caught document event maxnoinput in base call flow, redirecting to global event handler");
		}
		// aEvent is submitted so CheckIn can tell which limit triggered.
		vxml.Submit(GlobalConfig.submitbase + "com.prilano.phoenix.driver.event.CheckIn", null, "aEvent doc_history");
		vxml.CatchEnd();
	}

	/**
	 * Application level maxnomatch
	 */
	private void maxnomatch() {
		vxml.CatchStart("maxnomatch");
		vxml.Assign("aEvent", "'maxnomatch'");
		if (GlobalConfig.debug) {
			vxml.Text("caught document event maxnomatch in base call flow, redirecting to global event handler");
		}
		vxml.Submit(GlobalConfig.submitbase + "com.prilano.phoenix.driver.event.CheckIn", null, "aEvent doc_history");
		vxml.CatchEnd();
	}

	/**
	 * Application level maxout
	 */
	private void maxout() {
		vxml.CatchStart("maxout");
		vxml.Assign("aEvent", "'maxout'");
		if (GlobalConfig.debug) {
			vxml.Text("caught document event maxout in base call flow, redirecting to global event handler");
		}
		vxml.Submit(GlobalConfig.submitbase + "com.prilano.phoenix.driver.event.CheckIn", null, "aEvent doc_history");
		vxml.CatchEnd();
	}

	private final VXML addGlobalApplicationProperties() {
		// global application level meta definitions
		if (GlobalConfig.debug) {
			vxml.Meta("maintainer", GlobalConfig.maintainer);
		}

		// audio played while documents are fetched
		vxml.Property("fetchaudio", GlobalConfig.fetchaudio);

		// property definitions
		if (GlobalConfig.globalConfigMap != null) {
			// Each value is cast to String. A non-String entry throws ClassCastException and
			// aborts the build. termchar and termtimeout are fixed, but they are only written when
			// the map is non-null.
			vxml.Property("inputmodes", (String) GlobalConfig.globalConfigMap.get("inputmodes"));
			vxml.Property("documentmaxage", (String) GlobalConfig.globalConfigMap.get("documentmaxage"));
			vxml.Property("documentmaxstale", (String) GlobalConfig.globalConfigMap.get("documentmaxstale"));
			vxml.Property("audiomaxage", (String) GlobalConfig.globalConfigMap.get("audiomaxage"));
			vxml.Property("audiomaxstale", (String) GlobalConfig.globalConfigMap.get("audiomaxstale"));
			vxml.Property("timeout", (String) GlobalConfig.globalConfigMap.get("timeout"));
			vxml.Property("termchar", "");
			vxml.Property("termtimeout", "0s");
		}

		return (vxml);
	}

	private final VXML addGlobalApplicationVariables() {
		// application level variable definitions
		vxml.Var("term", "1");
		vxml.Var("aEvent", "none");
		vxml.Var("doc_history", "");

		return (vxml);
	}
}
