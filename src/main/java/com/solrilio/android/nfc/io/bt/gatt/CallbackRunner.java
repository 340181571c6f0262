/*
 * Runnable that simply hands its thread over to the owner's runLoop.
 */
package com.solrilio.android.nfc.io.bt.gatt;

class CallbackRunner implements Runnable {

	final GdBTSmartIO owner;

	CallbackRunner(GdBTSmartIO o) {
		owner = o;
	}

	@Override
	public void run() {
		owner.runLoop();
	}

}
