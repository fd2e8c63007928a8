package com.prilano.phoenix.driver.base;

import com.prilano.ecs.cdr.client.CDRConfig;
import com.prilano.phoenix.driver.config.GlobalConfig;
import com.prilano.phoenix.driver.util.Utils;
import com.prilano.phoenix.driver.vxml.VXML;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javolution.util.FastMap;

import org.apache.log4j.Logger;

/**
 * This class represents the PHOENIX vxml base call flow.
 */
public class PHOENIX extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final static Logger log = Logger.getLogger(PHOENIX.class);
	String ctxName = null;
	/**
	 * Shared by every instance of this servlet. init overwrites it and CDRConfig.prefix_length
	 * together, so both keep the same value.
	 */
	public static int prefixLength = CDRConfig.prefix_length;
	/**
	 * Stays null if loading the properties file throws. addGlobalApplicationProperties then leaves
	 * out every file-driven property.
	 */
	FastMap<String, String> map;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		log.info("initializing");
		
		String fp = "init: ";
		
		ServletContext ctx = null;
		String propsFile = null;
		
		try {
			ctx = config.getServletContext();
			
			log.trace(fp + "ctx: " + ctx);
			
			ctxName = ctx.getInitParameter("name");
			log.info(fp + "ctxName: " + ctxName);
			
			// realPath is only logged; nothing else in this class uses it.
			String realPath = ctx.getRealPath(ctxName);
			log.info(fp + "realPath: " + realPath);
			
			propsFile = ctx.getInitParameter("app_properties");
			log.info(fp + "propsFile: " + propsFile);
			
			// The file name comes from the "app_properties" context init parameter. Any exception
			// from here on is caught below, so init still completes.
			map = Utils.getStringMapFromFile(propsFile);
			
			try {
				// A missing key (null) or a non-numeric value throws NumberFormatException. In
				// that case neither field is changed and both keep their current value.
				prefixLength = Integer.parseInt(map.get("prefix_length"));
				// This runs only after a successful parse, so CDRConfig is never left holding a
				// half-applied value.
				CDRConfig.prefix_length = prefixLength;
			} catch (Exception e) {
				log.info(fp + "Error getting prefix length: " + e.getMessage() + ", using default: " + CDRConfig.prefix_length);
			}
		} catch (Exception ex) {
			// Failures are logged but never rethrown. The servlet starts anyway and serves
			// documents without the file-driven properties.
			log.error(fp + "ERROR loading properties file: ");
			log.error(ex.getMessage());
			
			StackTraceElement[] trace = ex.getStackTrace();
			
			if (trace != null) {
				for (int y = 0; y < trace.length; y++) {
					log.error(trace[y]);
				}
			}
		}
	}

	/**
	 * This is the POST interface for the base call flow
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST and GET return the identical root document.
		doGet(request, response);
	}

	/**
	 * This is the GET interface for the base call flow
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// output writer
		PrintWriter output = null;

		// document
		String result = null;

		// A build failure is logged and answered with an error status, not an empty document.
		try {
			// set response content types and get output writer
			response.setContentType("text/html");
			// The content type is set before getWriter so that it applies to the writer.
			output = response.getWriter();

			// build the document
			result = this.buildDocument(new VXML(), request);

			// log result if trace enabled
			if (log.isTraceEnabled()) {
				log.trace("writing out response for application root document");
				log.trace(result);
			}

			// write the result
			output.println(result);
		} catch (Exception e) {
			log.error("Exception generating application root document: " + e.getMessage());
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// flush and close the output writer
			output.flush();
			output.close();
		}
	}

	/**
	 * Build the main vxml document, consisting of document header, body and footer
	 * 
	 * @param vxml
	 * @return
	 * @throws Exception
	 */
	private final String buildDocument(VXML vxml, HttpServletRequest req) throws Exception {
		// add document header
		addDocumentHeader(vxml);

		// add document body
		addDocumentBody(vxml, req);

		// add document footer
		addDocumentFooter(vxml);

		// The order is fixed: the header opens the vxml element and the footer closes it. Body
		// content has to fall between them.
		return (vxml.toString());
	}

	/**
	 * Generate the document header, version, encoding, document properties and application specific variables
	 * 
	 * @param vxml
	 * @return
	 * @throws Exception
	 */
	private final VXML addDocumentHeader(VXML vxml) throws Exception {
		// add header
		vxml.Header("1.0", "ISO-8859-1");

		// add vxml start
		vxml.VxmlStart(null, GlobalConfig.vxml_version, null);

		// add properties
		this.addGlobalApplicationProperties(vxml);

		// add application variables
		this.addGlobalApplicationVariables(vxml);

		return (vxml);
	}

	/**
	 * Add the document footer, catches
	 * 
	 * @param vxml
	 * @return
	 * @throws Exception
	 */
	private final VXML addDocumentFooter(VXML vxml) throws Exception {
		// add application level events
		this.catchGlobalApplicationEvents(vxml);

		// add disconnect catches
		this.catchDisconnectEvents(vxml);

		// close the call flow
		vxml.VxmlEnd();

		return (vxml);
	}

	/**
	 * Adds nothing. The root document holds only the header declarations and the footer catch
	 * handlers.
	 */
	private VXML addDocumentBody(VXML vxml, HttpServletRequest req) throws Exception {
		return (vxml);
	}

	/**
	 * Catch disconnect events on the document
	 * 
	 * @param vxml
	 * @return
	 */
	private final VXML catchDisconnectEvents(VXML vxml) {
		// process telephone disconnect
		vxml.CatchStart("telephone.disconnect.hangup");
		// The five disconnect and transfer events all end the call the same way. They post term
		// and doc_history to a fixed path that is not built from GlobalConfig.submitbase.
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
	 * Catch application level document event
	 * 
	 * @param vxml
	 * @return
	 * @throws Exception
	 */
	private final VXML catchGlobalApplicationEvents(VXML vxml) throws Exception {
		// process application level maxnoinput
		this.maxnoinput(vxml);

		// process application level maxnomatch
		this.maxnomatch(vxml);

		// process application level maxout
		this.maxout(vxml);

		// process application level error event
		vxml.ErrorStart();
		// Both the error element and the catch on "error" route to TechDiff. The namelist "term
		// doc_history" leaves aEvent out, so TechDiff never receives it.
		vxml.Assign("aEvent", "'error'");

		// Debug output also reports _element and _line, which PhoenixBean leaves out.
		if (GlobalConfig.debug == true) {
			vxml.Text("document error in base call flow, redirecting to technical difficulties");
			vxml.Text("Message:");
			vxml.Value("_message");
			vxml.Text("Event:");
			vxml.Value("_event");
			vxml.Text("Element:");
			vxml.Value("_element");
			vxml.Text("Line:");
			vxml.Value("_line");
		}

		vxml.Submit(GlobalConfig.submitbase + "com.prilano.phoenix.driver.event.TechDiff", null, "term doc_history");
		vxml.ErrorEnd();

		// application level catch
		vxml.CatchStart("error");
		vxml.Assign("aEvent", "'error'");

		if (GlobalConfig.debug == true) {
			vxml.Text("caught document event error in base call flow, redirecting to technical difficulties");
			vxml.Text("Message:");
			vxml.Value("_message");
			vxml.Text("Event:");
			vxml.Value("_event");
			vxml.Text("Element:");
			vxml.Value("_element");
			vxml.Text("Line:");
			vxml.Value("_line");
		}

		vxml.Submit(GlobalConfig.submitbase + "com.prilano.phoenix.driver.event.TechDiff", null, "term doc_history");
		vxml.CatchEnd();

		return (vxml);
	}

	/**
	 * Application level maxnoinput
	 * 
	 * @param vxml
	 */
	public void maxnoinput(VXML vxml) {
		// These handlers submit aEvent, so CheckIn can tell which limit was hit: maxnoinput,
		// maxnomatch or maxout.
		vxml.CatchStart("maxnoinput");
		vxml.Assign("aEvent", "'maxnoinput'");

		if (GlobalConfig.debug == true) {
			vxml.Text("caught global application event maxnoinput in root, redirecting to global event handler");
		}

		vxml.Submit(GlobalConfig.submitbase + "com.prilano.phoenix.driver.event.CheckIn", null, "aEvent doc_history");
		vxml.CatchEnd();
	}

	/**
	 * Application level maxnomatch
	 * 
	 * @param vxml
	 */
	public void maxnomatch(VXML vxml) {
		vxml.CatchStart("maxnomatch");
		vxml.Assign("aEvent", "'maxnomatch'");

		if (GlobalConfig.debug == true) {
			vxml.Text("caught global application event maxnomatcch in root, redirecting to global event handler");
		}

		vxml.Submit(GlobalConfig.submitbase + "com.prilano.phoenix.driver.event.CheckIn", null, "aEvent doc_history");
		vxml.CatchEnd();
	}

	/**
	 * Application level maxout
	 * 
	 * @param vxml
	 */
	public void maxout(VXML vxml) {
		vxml.CatchStart("maxout");
		vxml.Assign("aEvent", "'maxout'");

		if (GlobalConfig.debug == true) {
			vxml.Text("caught global application event maxout in root, redirecting to global event handler");
		}

		vxml.Submit(GlobalConfig.submitbase + "com.prilano.phoenix.driver.event.CheckIn", null, "aEvent doc_history");
		vxml.CatchEnd();
	}

	private final VXML addGlobalApplicationProperties(VXML vxml) {
		// global application level meta definitions
		if (GlobalConfig.debug == true) {
			// The maintainer meta is only written when debug is on.
			vxml.Meta("maintainer", GlobalConfig.maintainer);
		}

		// audio played while documents are fetched
		vxml.Property("fetchaudio", GlobalConfig.fetchaudio);

		// property definitions
		if (map != null) {
			// Values come straight from the properties file, and a missing key gives null.
			// termchar and termtimeout are fixed here, yet they too are written only when the file
			// loaded.
			vxml.Property("inputmodes", map.get("inputmodes"));
			vxml.Property("documentmaxage", map.get("documentmaxage"));
			vxml.Property("documentmaxstale", map.get("documentmaxstale"));
			vxml.Property("audiomaxage", map.get("audiomaxage"));
			vxml.Property("audiomaxstale", map.get("audiomaxstale"));
			vxml.Property("timeout", map.get("timeout"));
			vxml.Property("termchar", "");
			vxml.Property("termtimeout", "0s");
		}

		return (vxml);
	}

	private final VXML addGlobalApplicationVariables(VXML vxml) {
		// application level variable definitions
		vxml.Var("term", "1");
		vxml.Var("aEvent", "none");
		vxml.Var("doc_history", "");

		return (vxml);
	}
}
