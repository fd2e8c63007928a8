package com.prilano.phoenix.driver.dispatcher;

import com.prilano.phoenix.driver.base.BaseCallFlow;
import com.prilano.phoenix.driver.config.GlobalConfig;
import com.prilano.phoenix.driver.entity.CallInfo;
import com.prilano.phoenix.driver.entity.ExitOption;
import com.prilano.phoenix.driver.entity.NodeInfo;
import com.prilano.phoenix.driver.vxml.VXML;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Request dispatcher: submits the call to the next node of the call flow
 */

public class Dispatcher   extends BaseCallFlow  { 

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(Dispatcher.class);

	public Dispatcher()
	{
		super();		
	}

	/*
	 ** init servlet configuration 
	 */
	@Override
	public void init(ServletConfig config)
	throws ServletException 
	{
		super.init(config);
	}   	 
	
	/**
	 * Resolves the url of the next node from the current node's result
	 * and builds the vxml document submitting to it
	 */ 
  @Override
  public String doResponse( String callID, CallInfo ci, VXML vxml, 
      HttpSession session,
      HttpServletRequest request,
      HttpServletResponse response)
  throws ServletException,IOException, Exception {
    
	  // parse urlTarget
	  String target = null;
	  ExitOption result = null;
	  String docString = null;
    
    // Tags every log line of this request with the call id. A failure here is ignored so that
    // logging can never stop the call.
    try { MDC.put("callID", callID); } catch (Exception ex) {}

    logger.info("started checkin");

		// Any exception while resolving the next node sends the caller to the TechDiff event
		// instead. One example is an exit value with no matching callflow entry, which makes
		// getNode return null and getUrl throw.
		try
		{		
			// get current node
		  NodeInfo curr = ci.getCurrentNode();
			  
			// get exit value for current node
      result = curr.getResult();

      // A null result is the only way to end the call normally: the target stays null and
      // addDocumentBody emits a disconnect.
      if (result != null) {
			  
			// get next node id from result
			String nextNodeID = result.getExitValue();
	        
        logger.info("nextNodeID: " + nextNodeID);
			  
			// find next node in ci/callflow
			NodeInfo next = ci.getNode(nextNodeID);
	        
			// build target from id
			target = next.getUrl();
	        
        // The current node is advanced only after its url was read. If the lookup throws, the
        // current node stays where it was.
        logger.info("target: " + target);
			  
			// set next node as current node    
			ci.setCurrentNode(next);
      } else {
        logger.info("result exit option is NULL, ending the call");
        target = null;
      }
		}
		catch(Exception e)
		{
			logger.error("Error checkin: " + e.getMessage());
			// Fallback target, used only when resolving the next node threw.
			target = GlobalConfig.submitbase + "com.prilano.phoenix.driver.event.TechDiff";
		}
		finally
		{
			// Runs in every case, so a document is always built for a next url, a null target
			// (disconnect) or TechDiff.
			logger.info("next url: " + target);		
			// build doc
			docString = buildDocument(vxml, ci, target, request);
		        
			if (logger.isTraceEnabled()) 
				logger.trace( docString);	
	        
	        // MDC values belong to the thread, so the id is removed to keep it off log lines of
	        // later requests served by the same thread.
	        try { MDC.remove("callID"); } catch (Exception ex) {}
		}

		return docString;
  }




  /**
   * Implement method to add Body section of vxml document, 
   * submit to the next node or disconnect if there is none
   */
  @Override
  public VXML addDocumentBody(VXML vxml, CallInfo ci, String submitNext, HttpServletRequest request)
  {
    vxml.FormStart("main");
    vxml.BlockStart("pass");
    // A null target means there is no next node. The call is disconnected instead of submitted.
    if (submitNext == null)
      vxml.Disconnect();
    else
      vxml.Submit(submitNext, null, null, null, null, GlobalConfig.fetchaudio, null, null, null);	         	
    vxml.BlockEnd();
    vxml.FormEnd();


    return vxml;
  }
  

  
  /**
   * catch application level events
   * thrown from action classes
   * 
   * @param vxml
   * @param ci
   * @return the unchanged vxml
   * @throws Exception
   */
  public final VXML catchApplicationEvents(VXML vxml, CallInfo ci) throws Exception
  {
    // This method is final and returns the document untouched, so subclasses cannot hook
    // application events here.
    return vxml;
  }

}
