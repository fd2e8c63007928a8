/*
 * ConfigurationException that DataFactory.getCallConfig throws when the called number has no
 * configuration.
 */
package com.prilano.phoenix.driver.event;

import com.prilano.phoenix.driver.config.ConfigurationException;

public class ConfigNotFoundException extends ConfigurationException {
	private static final long serialVersionUID = 1L;

	public ConfigNotFoundException(String msg) {
		super(msg);
	}
}
