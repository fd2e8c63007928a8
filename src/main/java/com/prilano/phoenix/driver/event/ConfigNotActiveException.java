/*
 * ConfigurationException that DataFactory.getCallConfig throws when the called number's service is
 * inactive.
 */
package com.prilano.phoenix.driver.event;

import com.prilano.phoenix.driver.config.ConfigurationException;

public class ConfigNotActiveException extends ConfigurationException {
	private static final long serialVersionUID = 1L;

	public ConfigNotActiveException(String msg) {
		super(msg);
	}
}
