/*
 * ConfigurationException that DataFactory.getCallConfig throws when the called number is not
 * provisioned.
 */
package com.prilano.phoenix.driver.event;

import com.prilano.phoenix.driver.config.ConfigurationException;

public class ProvisioningException extends ConfigurationException {
	private static final long serialVersionUID = 1L;

	public ProvisioningException(String msg) {
		super(msg);
	}
}
