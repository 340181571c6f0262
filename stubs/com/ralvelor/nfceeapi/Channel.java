package com.ralvelor.nfceeapi;

import java.io.IOException;

import device.SecureElement;

/**
 * Stand-in for the vendor SE client API com.ralvelor.nfceeapi: a channel to the card in the simulated secure element.
 */
public class Channel {

	private final SecureElement.Channel channel;

	Channel(SecureElement.Channel channel) {
		this.channel = channel;
	}

	public byte[] transmit(byte[] command) {
		return channel.transmit(command);
	}

	public byte[] getSelectResponse() {
		return channel.getSelectResponse();
	}

	public boolean isClosed() {
		return channel.isClosed();
	}

	public void close() {
		channel.close();
	}

	public byte[] getUid() throws IOException {
		return channel.getUid();
	}
}
