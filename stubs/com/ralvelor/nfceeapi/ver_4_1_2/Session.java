package com.ralvelor.nfceeapi.ver_4_1_2;

import device.SecureElement;

/**
 * Stand-in for the vendor SE client API com.ralvelor.nfceeapi, its 4.1.2 copy: a session on the simulated secure element
 * ({@link SecureElement.Session} does the work). Opening a channel selects the AID on the card
 * (NoSuchElementException when it is not there).
 */
public class Session extends SecureElement.Session<Channel> {

	@Override
	protected Channel newChannel(byte[] selectResponse) {
		return new Channel(selectResponse);
	}
}
