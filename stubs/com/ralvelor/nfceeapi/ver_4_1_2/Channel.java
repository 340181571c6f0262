package com.ralvelor.nfceeapi.ver_4_1_2;

import device.SecureElement;

/**
 * Stand-in for the vendor SE client API com.ralvelor.nfceeapi, its 4.1.2 copy: a channel to the card in the simulated secure element
 * ({@link SecureElement.Channel} does the work).
 */
public class Channel extends SecureElement.Channel {

	Channel(byte[] selectResponse) {
		super(selectResponse);
	}
}
