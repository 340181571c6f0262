package com.ralvelor.nfceeapi;

import device.SecureElement;

/**
 * Stand-in for the vendor SE client API com.ralvelor.nfceeapi: the one reader, the simulated secure element
 * ({@link SecureElement.Reader} does the work).
 */
public class Reader extends SecureElement.Reader<Session> {

	Reader(SEService service) {
		super(service);
	}

	@Override
	protected Session newSession() {
		return new Session();
	}
}
