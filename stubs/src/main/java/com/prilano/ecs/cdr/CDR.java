/*
 * Stand-in for the maker's CDR library (com.prilano.ecs.cdr), which no registry serves: the call
 * detail record that CallInfo extends, with only the members the driver calls.
 */
package com.prilano.ecs.cdr;

import java.io.Serializable;

public class CDR implements Serializable {
	private static final long serialVersionUID = 1L;

	private String callID = null;
	private long DNIS = 0;
	private long CLID = 0;
	private String platform = null;
	private int termCode = 0;
	private final long created = System.currentTimeMillis();
	private final StringBuffer features = new StringBuffer();
	private final StringBuffer callHistory = new StringBuffer();
	private String param3 = null;
	private String langCode = null;

	public String getCallID() { return callID; }
	public void setCallID(String s) { callID = s; }
	public long getDNIS() { return DNIS; }
	public void setDNIS(long d) { DNIS = d; }
	public long getCLID() { return CLID; }
	public void setCLID(long c) { CLID = c; }
	public String getPlatform() { return platform; }
	public void setPlatform(String p) { platform = p; }
	public int getTermCode() { return termCode; }
	public void setTermCode(int t) { termCode = t; }
	public long getCreated() { return created; }
	public String getParam3() { return param3; }
	public void setParam3(String p) { param3 = p; }
	public String getLangCode() { return langCode; }
	public void setLangCode(String l) { langCode = l; }
	public String getFeatures() { return features.toString(); }
	public String getCallHistory() { return callHistory.toString(); }

	/**
	 * Features are kept in the order they were added, separated by '|'.
	 */
	public void addFeature(String f) {
		if (features.length() > 0) features.append('|');
		features.append(f);
	}

	public void appendCallHistory(String h) {
		callHistory.append(h);
	}

	public String toStringShort() {
		return "callID: " + callID + ", DNIS: " + DNIS + ", CLID: " + CLID + ", platform: " + platform + ", termCode: " + termCode;
	}

	@Override
	public String toString() {
		return " ==== CDR ==== " + toStringShort() + ", langCode: " + langCode + ", created: " + created
				+ ", features: " + features + ", history: " + callHistory + ", param3: " + param3;
	}
}
