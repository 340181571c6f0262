package com.ralvelor.nfceeapi;

import device.SecureElement;

/**
 * Stand-in for the vendor SE client API com.ralvelor.nfceeapi: a channel to the card in the simulated secure element
 * ({@link SecureElement.Channel} does the work).
 */
public class Channel extends SecureElement.Channel {

	Channel(byte[] selectResponse) {
		super(selectResponse);
	}
}
