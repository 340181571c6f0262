package com.ralvelor.nfceeapi.ver_3_1_0;

import device.SecureElement;

/**
 * Stand-in for the vendor SE client API com.ralvelor.nfceeapi, its 3.1.0 copy: the one reader, the simulated secure element.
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
