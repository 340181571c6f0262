package com.ralvelor.nfceeapi.ver_4_1_2;

import device.SecureElement;

/**
 * Stand-in for the vendor SE client API com.ralvelor.nfceeapi, its 4.1.2 copy: the one reader, the simulated secure element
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
