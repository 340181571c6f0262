package org.simalliance.openmobileapi;

import device.SecureElement;

/**
 * Stand-in for the Open Mobile API (org.simalliance.openmobileapi): a channel to the card in the simulated secure element
 * ({@link SecureElement.Channel} does the work).
 */
public class Channel extends SecureElement.Channel {

	Channel(byte[] selectResponse) {
		super(selectResponse);
	}
}
