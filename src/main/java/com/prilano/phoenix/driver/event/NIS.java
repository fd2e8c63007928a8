package com.prilano.phoenix.driver.event;

/**
 * The number called is not in service: says so and ends the call.
 */
public class NIS extends TechDiff {
	private static final long serialVersionUID = 1L;

	@Override
	protected String getMessage() {
		return "The number you have dialed is not in service.";
	}
}
