package org.simalliance.openmobileapi;

import device.SecureElement;

/**
 * Stand-in for the Open Mobile API (org.simalliance.openmobileapi): the one reader, the simulated secure element.
 */
public class Reader {

	private final SEService service;

	Reader(SEService service) {
		this.service = service;
	}

	public String getName() {
		return SecureElement.READER;
	}

	public Session openSession() {
		if (!service.isConnected()) {
			throw new IllegalStateException("service not connected");
		}
		return new Session();
	}
}
