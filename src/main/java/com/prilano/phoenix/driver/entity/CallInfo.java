/*
 * Holds the state of one call as a CDR subclass: a map from node id to NodeInfo, the node now
 * executing, a list of visited nodes for going back, a string message board that nodes share, and
 * per-call language, retry and path settings. Global properties, messages and event exit options
 * are not stored here but on the callflow node whose key is globalNodeID, so setCallflow and
 * setGlobalNodeID must both be called before any global accessor. setLanguageFromConfig splits a
 * comma list of language codes into langArray and the inherited language code, then
 * setLanguageProperties looks up the matching language mode.
 */
package com.prilano.phoenix.driver.entity;

import com.prilano.ecs.cdr.CDR;
import com.prilano.phoenix.driver.config.GlobalConfig;

import javolution.util.FastList;
import javolution.util.FastMap;

import org.apache.log4j.Logger;

/**
 * <p>Use this object to keep call oriented information</p>
 */
public class CallInfo extends CDR implements  ICallInfo
{
	private static final long serialVersionUID = -2962305171635098868L;
	// Logging ##################
	private static final Logger logger = Logger.getLogger(CallInfo.class); 


  // call flow related members
	private FastMap<String, NodeInfo> callflow = null;
	
	/**
	 * keeps track of the nodes to return when goBack() next is 
	 * called
	 */
	private FastList<NodeInfo> gobackHistory = null;
	
	
	/**
	 * message board for exchanging messages between nodes
	 */
	private FastMap<String,String> messageBoard = null;
	
	/**
	 * Returns the field itself, not a copy, so changes made through it change the board; it is
	 * null until addMessage or setMessageBoard runs.
	 */
	public FastMap<String,String> getMessageBoard()
	{
		return messageBoard;
	}
	public void setMessageBoard(FastMap<String,String> m)
	{
		messageBoard = m;
	}
	/**
	 * Creates the board on first use so the first message on a new call works; a repeated key
	 * replaces the earlier value, and any exception from put is logged and swallowed, so the
	 * caller gets no failure signal.
	 */
	public void addMessage(String key, String value)
	{
		if(null==messageBoard)
			messageBoard = new FastMap<String,String>();
		
		try
		{
			messageBoard.put(key, value);
		}
		catch(Exception e)
		{
			logger.error("Error adding message item " + key + " with value " + value + ": " + e.getMessage());
		}
	}
	public void removeMessage(String key)
	{
		// The null check keeps remove from being called on a board that was never created.
		if(null==messageBoard || 0==messageBoard.size())
			return;
		
		try
		{
			messageBoard.remove(key);
		}
		catch(Exception e)
		{
			logger.error("Error removing message item " + key + ": " + e.getMessage());
		}
	}
	
	/**
	 * Returns null alike for a missing board, an empty board, an absent key or an exception, so
	 * callers cannot tell these cases apart.
	 */
	public String getMessage(String key)
	{
		String msg = null;
		if(null==messageBoard || 0==messageBoard.size())
			return null;
		
		try
		{
			msg = messageBoard.get(key);
		}
		catch(Exception e)
		{
			logger.error("Error removing message item " + key + ": " + e.getMessage());
			msg = null;
		}
		
		return msg;
	}
	
	
	public FastList<NodeInfo> getGobackHistory() {
		return gobackHistory;
	}
	
	public void setGobackHistory(FastList<NodeInfo> li) {
		gobackHistory = li;
		
	}
	
	/**
	 * Relies on the list the constructor creates; after setGobackHistory(null) this call throws a
	 * NullPointerException.
	 */
	public void addGobackHistoryNode(NodeInfo n) {
		gobackHistory.add(n);
		
	}
	/**
	 * Returns false on an empty list instead of letting removeLast fail; with history [A, B] it
	 * leaves [A] and returns true.
	 */
	public boolean removeLastGobackHistoryNode() {
		if(gobackHistory.size() <= 0)
			return false;
		else
		{
			try
			{
				gobackHistory.removeLast();
				return true;
			}
			catch(Exception e)
			{
				logger.error("Error removing last history item: " + e.getMessage());
				return false;
			}
		}
	}
	
	
	private String event = null;
	public String getEvent(){ return event;}
	public void setEvent(String e){ event = e;}
	
	/**
	 * Reads the newest history entry without removing it, so going back takes this node and then
	 * removeLastGobackHistoryNode; any exception from getLast is logged and turned into null.
	 */
	public NodeInfo getGobackNode() {
		NodeInfo gobackNode = null;
		
		try
		{
			gobackNode = gobackHistory.getLast();
		}
		catch(Exception e)
		{
			logger.error("Error getting last history node: " + e.getMessage());
			gobackNode = null;
		}
			
	return gobackNode;
	}
	
	/**
	 * Stays "en-US" unless setLanguageProperties finds a lang_mode_ entry for the chosen code.
	 */
	private String langMode = "en-US";
	public String getLangMode(){ return langMode; }
	public void setLangMode(String lg){ langMode = lg; }
	
  //-------------------------------------------------------------------------------------
  /**
   * callflow (consists of all nodes data)
   * @param cf
   */
  public void setCallflow(FastMap<String, NodeInfo> cf)
  {
    callflow = cf;
  }
  
  /**
   * get callflow object
   */
  public FastMap<String, NodeInfo> getCallflow()
  {
    return callflow;
  }
  
	// global info is kept in the global node of the callflow
	
	public void setGlobalProperties(FastMap<String, String> m) throws Exception
	{
		// Each global accessor here resolves the global node the same way; a null callflow, a null
		// globalNodeID or an id with no node makes the call throw to the caller.
		callflow.get(globalNodeID).setProperties(m);		
	}
	
	public FastMap<String,String> getGlobalProperties() throws Exception
	{
		return callflow.get(globalNodeID).getProperties();			
	}
	
	public void setGlobalProperty(String key, String value) throws Exception
	{
		callflow.get(globalNodeID).setProperty(key, value);		
	}
	
	public String getGlobalProperty(String key) throws Exception
	{
		return callflow.get(globalNodeID).getProperty(key);			
	}
	
	public void setGlobalMessages(FastMap<String, FastMap<String,FastList<Audio>>> am) throws Exception
	{
		callflow.get(globalNodeID).setAudioLangMap(am);		
	}
	
	public FastMap<String, FastMap<String,FastList<Audio>>> getGlobalMessages() throws Exception
	{
			return callflow.get(globalNodeID).getAudioLangMap();			
	}
	
	public void setGlobalEventExitOptions(FastMap<String, ExitOption> m) throws Exception
	{
		callflow.get(globalNodeID).setExitOptions(m);		
	}
	
	public FastMap<String,ExitOption> getGlobalEventExitOptions() throws Exception
	{
		return callflow.get(globalNodeID).getExitOptions();			
	}
	
  /**
   * Key into callflow for the node holding global data; null until set.
   */
  private String globalNodeID = null;
  public void setGlobalNodeID(String s)
  {
    globalNodeID = s;
  }
  public String getGlobalNodeID()
  {
    return globalNodeID;
  }
 
  //-------------------------------------------------------------------------------------
  /**
   * languages array
   */
  private String[] langArray = null;
  /**
   * Filled by setLanguageFromConfig, one entry per comma-separated code.
   */
  public String[] getLangArray(){return langArray;}
  public void setLangArray(String[] lg){langArray = lg;}

  

  
  
  /**
   * language config, comma separated language codes
   */
  private String langConfig = null;
  public String getLangConfig(){return langConfig;}
  public void setLangConfig(String lg){langConfig=lg;}

  
  
  
  
  /**
   * language selected flag
   */
  private boolean langSelected = false;
  public boolean isLangSelected(){return langSelected;}
  public void setLangSelected(boolean lg){langSelected = lg;}

  
  
  
  //-------------------------------------------------------------------------------------
  
  /**
   * number of entry tries
   */
  private int maxtries = GlobalConfig.maxtries;
  
  /**
   * Overrides the GlobalConfig.maxtries value copied in when this object was built; later changes
   * to GlobalConfig do not reach an existing CallInfo, and the same holds for maxnoinput and
   * maxnomatch.
   */
  public void setMaxtries(int c)
  {
    maxtries = c;
  }
  
  public int getMaxtries()
  {
    return maxtries;
  }
  
  /**
   * number of noinput tries
   */
  private int maxnoinput = GlobalConfig.maxnoinput;
  
  public void setMaxnoinput(int c)
  {
    maxnoinput = c;
  }
  
  public int getMaxnoinput()
  {
    return maxnoinput;
  }
  
  /**
   * number of nomatch tries
   */
  private int maxnomatch = GlobalConfig.maxnomatch;
  
  public void setMaxnomatch(int c)
  {
    maxnomatch = c;
  }
  
  public int getMaxnomatch()
  {
    return maxnomatch;
  }
  
  
  
  /**
   * prompt path
   */
  private String promptpath = null;
  /**
   * grammar path
   */
  private String grammarpath = null;
  
  
  
  public void setPromptpath(String pp)
  {
    promptpath = pp;
  }
  
  public String getPromptpath()
  {
    return promptpath;
  }
  
  public void setGrammarpath(String gp)
  {
    grammarpath = gp;
  }
  
  public String getGrammarpath()
  {
    return grammarpath;
  }
  
  
  /**
   * first node id
   */
  private String firstNodeID = null;
  
  public String getFirstNodeID()
  {
    return firstNodeID;
  }
  
  public void setFirstNodeID(String s)
  {
    firstNodeID = s;
  }
  
  /**
   * get node object
   * @param id
   * @return the node, or null if id is null
   */
  public NodeInfo getNode(String id) throws Exception
  {
    // A null id returns null without touching the map; an id with no node also returns null, while
    // a null callflow throws, so callers that dereference the result must check for null.
    if(id==null) return null;
    
    return callflow.get(id);
  }
  
  
  
  /**
   * Node currently being run; Dispatcher reads its result and then replaces it with the node the
   * result points to.
   */
  private NodeInfo currentNode = null;
  /**
   * set current flow node
   * @param fi
   */
  public void setCurrentNode(NodeInfo fi)
  {
    currentNode = fi;
  }
  
  /**
   * get current node objects
   */
  public NodeInfo getCurrentNode()
  {
    return currentNode;
  }
  
  
  
  
  /**
   * Zero until setServiceID is called.
   */
  private long serviceID = 0;
  public long getServiceID(){return serviceID;}
  public void setServiceID(long s){serviceID = s;}
  
  
  
  
  
  

  /**
   * Set language properties for currently selected language (langCode)
   * 
   * Sets for 'this': 
   * 1. langMode
   * 
   * @param languageToSet
   */
  public   void setLanguageProperties(String languageToSet)
  {
    // Null or blank input falls back to "en", which is stored through the inherited setLangCode
    // and read back before the mode lookup, so the lookup uses whatever the base class holds.
    final String fp = "setLanguageProperties: ";
    String localLangC = null;
    
    logger.info(fp + "languageToSet: " + languageToSet);
    
    try {
      
      // set localLang with default if languageToSet is invalid
      if ((languageToSet==null) || (languageToSet.trim().length()<=0)) {
        languageToSet = "en";
      }
      
      // set lang code after default is applied, see above 
      setLangCode( languageToSet );

      // get lang code, now set before
      localLangC = getLangCode();
      
      // set lang mode
      String languageMode = 
        (String)GlobalConfig.langPropMap.get("lang_mode_" + localLangC);
      // For code "es" the key is "lang_mode_es"; when GlobalConfig.langPropMap has no such key,
      // langMode keeps its previous value, "en-US" by default.
      if (languageMode!=null)
        setLangMode( languageMode );
      logger.info(fp + "set langMode to " + getLangMode());
      
      
      
    } catch (Exception e) {
      // Any failure is only logged, so the language code may already be set while the mode is
      // unchanged.
      logger.error("Error setting language properties: " + e.getMessage());
    }
  }
  
  
  /**
   * Parse language config and separate into array
   * set langCode = first langArray item, if there is more than one in 
   * array
   * Set language configs from langCfg
   * 
   * @param langCfg comma separated language codes
   */
  public void setLanguageFromConfig(String langCfg)
  {
    final String fp = "setLanguageFromConfig: ";
    int index = -1;
    
    
    logger.info(fp + "langCfg: " + langCfg);
    logger.info(fp + "this.langConfig: " + this.langConfig);

    
    try {
      // A null or blank config returns without touching langConfig, langArray or the language
      // code.
      if ((langCfg!=null)&&(langCfg.trim().length()>0)) {
        
        this.langConfig = langCfg;

        // check whether multiple languages therefore if there is bilingual          
        index = langCfg.indexOf( ',' );
        if (logger.isDebugEnabled())
          logger.debug(fp + "index of comma in langConfig: " + index);
        
        // multiple languages or not
        if (index>0) {
          // bilingual
          
          // set langCode to first language in config
          try {
            // For "en,es" the first comma is at index 2, so lgCode is "en"; a comma at index 0, as
            // in ",es", fails the index > 0 test and the whole string goes to the single-language
            // branch.
            String lgCode = langCfg.substring(0, index);
            if (logger.isDebugEnabled())
              logger.debug(fp + "lgCode: " + lgCode);

            // set language
            if ((lgCode==null) || (lgCode.trim().length()<=0)) {
              // Reached only when the text before the comma is blank, as in " ,es", which then
              // starts in "en".
              lgCode = "en";
            }
            
            // set lang code after default is applied, see above 
            setLangCode( lgCode );
            if (logger.isDebugEnabled())
              logger.debug(fp + "bilingual: Set this.langCode to lgCode: " + 
                  getLangCode());
            
          } catch (Exception ex) {
            logger.error(fp + "Error parsing language config: " + ex.getMessage());
          }
          
          // set langArray
          try {
            // split does not trim, so "en, es" yields the entries "en" and " es".
            langArray = this.langConfig.split(",");
          } catch (Exception ex) {
            logger.error(fp + "Error setting langArray: " + ex.getMessage());
          }

        } else {
          // single language
          setLangCode( langCfg );
          // For "fr" there is no comma, so the code is "fr" and the array holds that one code.
          langArray = new String[]{getLangCode()};
        }
        
        // Runs in both branches so langMode follows the code just chosen.
        setLanguageProperties( getLangCode() );
        
      } // if language config found
    } catch (Exception e) {
      logger.error(fp + "Error parsing languages: " + e.getMessage());
    }
    
  }

  
  
  
  
  /**
   * short string for header
   */
  public String toHeaderString()
  {
    // Summary that starts with a newline and adds DNIS and CLID from the base class; unlike
    // toString it leaves out the base text and the callflow nodes.
    StringBuffer sb = new StringBuffer();
    
    sb.append('\n').append(" ==== Call Info Header ========== ");
    sb.append("\nDNIS\t \t\t: ").append(getDNIS());
    sb.append("\nCLID\t \t\t: ").append(getCLID());
    sb.append("\nserviceID \t\t: ").append(serviceID);
    sb.append("\npromptpath  \t: ").append(promptpath);
    sb.append("\ngrammarpath\t: ").append(grammarpath);
    sb.append("\nlangMode\t\t: ").append(langMode);
    sb.append("\nlangCode\t\t: ").append(getLangCode());
    sb.append("\nlangConfig\t\t: ").append(langConfig);
    sb.append("\nfirstNodeID\t: ").append(firstNodeID);
    sb.append("\nmaxtries\t\t: ").append(maxtries);
    sb.append("\nmaxnoinput\t\t: ").append(maxnoinput);
    sb.append("\nmaxnomatch\t\t: ").append(maxnomatch);
    
    return sb.toString();
  }
  
  @Override
  public String toString()
  {
    
    // Starts from the base CDR text, then adds this class's fields and one line per callflow
    // entry.
    StringBuffer sb = new StringBuffer(super.toString());
    
    sb.append('\n').append(" ==== Call Info =================== ");
    sb.append("\nserviceID \t\t: ").append(serviceID);
    sb.append("\npromptpath  \t: ").append(promptpath);
    sb.append("\ngrammarpath\t: ").append(grammarpath);
    sb.append("\nlangMode\t\t: ").append(langMode);
    sb.append("\nlangCode\t\t: ").append(getLangCode());
    sb.append("\nlangConfig\t\t: ").append(langConfig);
    sb.append("\nfirstNodeID\t: ").append(firstNodeID);
    sb.append("\nmaxtries\t\t: ").append(maxtries);
    sb.append("\nmaxnoinput\t\t: ").append(maxnoinput);
    sb.append("\nmaxnomatch\t\t: ").append(maxnomatch);
    
    
    if (callflow!=null)
    {
      sb.append('\n').append("Callflow: ");
      
      // head and tail are javolution sentinel entries; the loop advances before it reads, so it
      // visits each real entry in order and stops at the tail.
      FastMap.Entry<String,NodeInfo> e = callflow.head();
      FastMap.Entry<String,NodeInfo> end = callflow.tail();
      
      while ((e = e.getNext()) != end)
      {
        sb.append('\n').append( "callflow entry: " +  e.toText());
      }
    }
    
    return sb.toString();
  }
  
  @Override
  public String toStringShort()
  {
    return super.toStringShort();
  }
  
  
  
  
  // ****************************************************************************
  // ****************************************************************************  
  /**
   * constructor
   *
   */
  public CallInfo()
  {
    super();

    // Only the history list is created here; callflow, the message board and globalNodeID stay
    // null until set.
    gobackHistory = new FastList<NodeInfo>();
  }
  // ****************************************************************************
  // ****************************************************************************
  

}
