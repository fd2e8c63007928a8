/*
 * Describes one node of the call flow: its id, name, type, the url a submit goes to, whether it is
 * the first node, string properties, exit options keyed by string, per-language audio and the
 * ExitOption chosen when the node last finished. Dispatcher reads getResult and then the next
 * node's getUrl to move the call on, and a null result ends the call. Only getProperty and
 * setProperty cope with a missing map; the other map getters return null until a setter runs.
 */
package com.prilano.phoenix.driver.entity;

import java.io.Serializable;

import javolution.util.FastList;
import javolution.util.FastMap;

/**
 * Holds information about the flowchart node
 * 
 *
 */

public class NodeInfo  implements Serializable
{
	private static final long serialVersionUID = 1971458104208020126L;
	
	/**
	 * Created on the first valid setProperty call if no map was set.
	 */
	private FastMap<String,String> properties = null;  
	
	private FastMap<String, ExitOption> exitOptions = null;
	
	private FastMap<String, FastMap<String,FastList<Audio>>> audioLangMap = null;
	
	/**
	 * Language --> prompt type --> sequence number --> audio, as SPGetCallflow_w_map loads it
	 */
	private FastMap<String, FastMap<String, FastMap<String, Audio>>> audioLangSeqMap = null;
	
	/**
	 * the last event/option/value
	 */
	private ExitOption result = null;
		
	private String id = null; // id=<element-id>
	
	private String name = null; // name=<front-end-name>
	
	
	/**
	 * Call Service Type
	 */
	private String type = null;             
	
	/**
	 * Call Service url
	 */
	private String url = null;
	
	/**
	 * flag for the first node
	 */
	private boolean first = false;
	
	private String spName = null;
	
	private INodeSessionInfo nodeSessionInfo = null;

	
	
	
  public INodeSessionInfo getNodeSessionInfo() {
    return nodeSessionInfo;
  }

  
  public void setNodeSessionInfo(INodeSessionInfo o) {
    this.nodeSessionInfo = o;
  }

	public boolean isFirst() {
		return first;
	}

	public void setFirst(boolean s) {
		this.first = s;
	}
	
	public void setSpName(String s){spName = s;}
	public String getSpName(){return spName;}

	public void setName(String s){name = s;}
	public String getName(){return name;}
	

	
	public FastMap<String, FastMap<String,FastList<Audio>>> getAudioLangMap() {
	  return audioLangMap;
  }


  public void setAudioLangMap(FastMap<String, FastMap<String,FastList<Audio>>> am)
  {
    this.audioLangMap = am;
  }

	public FastMap<String, FastMap<String, FastMap<String, Audio>>> getAudioLangSeqMap() {
		return audioLangSeqMap;
	}

	public void setAudioLangSeqMap(FastMap<String, FastMap<String, FastMap<String, Audio>>> am) {
		audioLangSeqMap = am;
	}

  
  public FastMap<String,String> getProperties()
	{
		return properties;
	}
	public void setProperties(FastMap<String,String> pp)
	{
		properties = pp;
	}
	
	/**
	 * A missing map gives null, the same as a missing key.
	 */
	public String getProperty(String s)
	{
		if(null==properties)
			return null;
		else
		  return properties.get(s);
	}
	/**
	 * A null key or value is ignored, so a property cannot be cleared by setting null; a repeated
	 * key overwrites the old value.
	 */
	public void setProperty(String key, String value)
	{
		if(null==key || null==value)
			return;
		
		if(null==properties)
			properties = new FastMap<String, String>();
		
		properties.put(key, value);
	}
	
	public FastMap<String,ExitOption> getExitOptions()
	{
		return exitOptions;
	}
	public void setExitOptions(FastMap<String,ExitOption> eo)
	{
		exitOptions = eo;
	}
	
	/**
	 * Null means no exit was chosen; Dispatcher then builds a document that disconnects the call.
	 */
	public ExitOption getResult()
	{
		return result;
	}
	public void setResult(ExitOption r)
	{
		result = r;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String nid) {
		this.id = nid;
	}
	
	
	public String getType() {
		return type;
	}
	public void setType(String t) {
		this.type = t;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String s) {
		this.url = s;
	}
	
	
	@Override
	public String toString()
	{
	  StringBuffer sb = new StringBuffer();
	  
	  // Null fields print as "null"; the audio, property and exit-option sections are added only
	  // when their maps exist.
	  sb.append("\n******* Node ").append(type).append(", isFirst:").append(first).append(", ID ").append(id).append(", url: ").append(url);
    
    if (audioLangMap!=null)
      sb.append( audioLangMap.toText());

	  if(properties!=null)
	  {
	    sb.append("\nproperties: ");
	    sb.append(properties.toText());
	  }
    if(exitOptions!=null)
    {
      sb.append("\nexit options: ");
      sb.append(exitOptions.toText());
    }
    sb.append("\n**************************************");
	  
	  return sb.toString();
	}
	
}
