package com.prilano.phoenix.driver.entity;

import java.io.Serializable;

/**
 * One way out of a node: the decision value (key) and its recognition label lead to the node id
 * in exitValue
 */
public class ExitOption implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id = 0;
	private String key = null;
	private String label = null;
	private String exitValue = null;

	public int getId() { return id; }
	public void setId(int i) { id = i; }
	public String getKey() { return key; }
	public void setKey(String k) { key = k; }
	public String getLabel() { return label; }
	public void setLabel(String l) { label = l; }
	public String getExitValue() { return exitValue; }
	public void setExitValue(String v) { exitValue = v; }

	@Override
	public String toString() {
		return "ExitOption " + id + ": " + key + " (" + label + ") -> " + exitValue;
	}
}
