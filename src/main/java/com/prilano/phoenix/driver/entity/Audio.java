/*
 * Serializable holder for one prompt of a node; the setters store values without checks, and only
 * toString combines them.
 */
package com.prilano.phoenix.driver.entity;

import java.io.Serializable;

/**
 * One prompt of a node, in one language
 */
public class Audio implements Serializable {
	private static final long serialVersionUID = 1L;

	private String type = null;
	private String language = null;
	private int sequenceNumber = 0;
	private String text = null;
	private String extension = null;
	private String src = null;

	public String getType() { return type; }
	public void setType(String t) { type = t; }
	public String getLanguage() { return language; }
	public void setLanguage(String l) { language = l; }
	public int getSequenceNumber() { return sequenceNumber; }
	public void setSequenceNumber(int n) { sequenceNumber = n; }
	public String getText() { return text; }
	public void setText(String t) { text = t; }
	public String getExtension() { return extension; }
	public void setExtension(String e) { extension = e; }
	public String getSrc() { return src; }
	public void setSrc(String s) { src = s; }

	@Override
	public String toString() {
		// Prints language/type/sequence, then src and the quoted text, e.g. Audio en/init/1:
		// /a.wav "Hi"; null fields print as null.
		return "Audio " + language + "/" + type + "/" + sequenceNumber + ": " + src + " \"" + text + "\"";
	}
}
