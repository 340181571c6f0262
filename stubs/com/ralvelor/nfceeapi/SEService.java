package com.ralvelor.nfceeapi;

import android.content.Context;

import device.SecureElement;

/**
 * Stand-in for the vendor SE client API com.ralvelor.nfceeapi (outside code that no registry serves): the phone's SE service,
 * with one reader ({@link SecureElement#READER}) over the simulated secure element
 * ({@link SecureElement.Service} does the work). It is bound at once and tells the CallBack so
 * after the caller's current work, as a bound service does.
 */
public class SEService extends SecureElement.Service<Reader> {

	public interface CallBack {
		void serviceConnected(SEService service);
	}

	public SEService(Context context, final CallBack listener) {
		SecureElement.connect(new Runnable() {
			@Override
			public void run() {
				listener.serviceConnected(SEService.this);
			}
		});
	}

	@Override
	protected Reader[] readers() {
		return new Reader[]{new Reader(this)};
	}
}
