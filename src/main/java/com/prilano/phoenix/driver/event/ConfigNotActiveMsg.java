package com.prilano.phoenix.driver.event;

/**
 * The service of the number called is not active: says so and ends the call.
 */
public class ConfigNotActiveMsg extends TechDiff {
	private static final long serialVersionUID = 1L;

	@Override
	protected String getMessage() {
		return "This service is not active at this time.";
	}
}
