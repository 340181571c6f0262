package org.simalliance.openmobileapi;

import device.SecureElement;

/**
 * Stand-in for the Open Mobile API (org.simalliance.openmobileapi): a session on the simulated secure element
 * ({@link SecureElement.Session} does the work). Opening a channel selects the AID on the card
 * (NoSuchElementException when it is not there).
 */
public class Session extends SecureElement.Session<Channel> {

	@Override
	protected Channel newChannel(byte[] selectResponse) {
		return new Channel(selectResponse);
	}
}
