package com.ralvelor.nfceeapi;

import device.SecureElement;

/**
 * Stand-in for the vendor SE client API com.ralvelor.nfceeapi: the one reader, the simulated secure element.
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
