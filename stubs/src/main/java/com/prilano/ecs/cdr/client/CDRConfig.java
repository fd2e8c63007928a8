/*
 * Stand-in for the maker's CDR client settings (com.prilano.ecs.cdr.client), which no registry
 * serves: the DNIS prefix length and the CDR file.
 */
package com.prilano.ecs.cdr.client;

import java.io.Serializable;

public class CDRConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * digits dropped from the front of the DNIS the platform sends
	 */
	public static int prefix_length = 0;

	private final String cdrFile;

	public CDRConfig(String cdrFile) {
		this.cdrFile = cdrFile;
	}

	public String getCdrFile() {
		return cdrFile;
	}
}
