package com.ralvelor.nfceeapi.ver_3_1_0;

import device.SecureElement;

/**
 * Stand-in for the vendor SE client API com.ralvelor.nfceeapi, its 3.1.0 copy: a channel to the card in the simulated secure element
 * ({@link SecureElement.Channel} does the work).
 */
public class Channel extends SecureElement.Channel {

	Channel(byte[] selectResponse) {
		super(selectResponse);
	}
}
