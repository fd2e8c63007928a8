/*
 * Checked exception with an optional message, so callers must catch or declare configuration
 * failures.
 */
package com.prilano.phoenix.driver.config;

public class ConfigurationException extends Exception {

	private static final long serialVersionUID = -4348836601520804372L;

	public ConfigurationException() {
		super();
	}

	public ConfigurationException(String msg) {
		super(msg);
	}

}
