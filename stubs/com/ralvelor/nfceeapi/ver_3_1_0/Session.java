package com.ralvelor.nfceeapi.ver_3_1_0;

import device.SecureElement;

/**
 * Stand-in for the vendor SE client API com.ralvelor.nfceeapi, its 3.1.0 copy: a session on the simulated secure element. Opening a channel
 * selects the AID on the card (NoSuchElementException when it is not there).
 */
public class Session {

	private final SecureElement.Session session = new SecureElement.Session();

	public Channel openBasicChannel(byte[] aid) {
		return new Channel(session.open(aid, true));
	}

	public Channel openLogicalChannel(byte[] aid) {
		return new Channel(session.open(aid, false));
	}

	public boolean isClosed() {
		return session.isClosed();
	}

	public void close() {
		session.close();
	}
}
