package com.prilano.phoenix.driver.entity;

import javolution.util.FastMap;

/**
 * Parcel
 * a data wrapper for data that can be exchanged between
 * senders and receivers
 * 
 *
 */
public class Parcel extends FastMap<String, Object> {

  private static final long serialVersionUID = 3908749562148303488L;
  
  /**
   * sender's ID
   */
  private String senderID = null;
  
  /**
   * receiver's ID
   */
  private String receiverID = null; 
  
  public Parcel(String sender, String receiver)
  {
  	super();
  	senderID = sender;
  	receiverID = receiver;
  }
  
  /**
   * the object that stores all data units
   * data can be added to this map and retrieved
   * the map can also be received or overwritten
   * The Parcel is itself a map, but getDataunit and setDataunit use this separate datamap. Entries
   * put directly on the Parcel are not visible through them.
   */
  private FastMap<String, Object> datamap = null;
  
  public void setSenderID(String s){senderID = s;}
  public String getSenderID(){return senderID;}
  
  public void setReceiverID(String s){receiverID = s;}
  public String getReceiverID(){return receiverID;}
  
  public FastMap<String, Object> getDatamap(){return datamap;}
  public void setDatamap(FastMap<String, Object> d){datamap = d;}
  
  /**
   * Returns null when there is no datamap yet or the key is absent.
   */
  public Object getDataunit(String key)
  {
  	if(null==datamap)
  		return null;
  	else
  		return datamap.get(key);
  }
  /**
   * The datamap is created on the first call. A repeated key replaces the earlier value.
   */
  public void setDataunit(String key, Object value) throws Exception
  {
  	if(null==datamap)
  		datamap = new FastMap<String, Object>();
  	
  	datamap.put(key, value);
  }

}
