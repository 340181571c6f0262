/*
 * Contract for connecting to a tag and opening a locked CardSession on it.
 */
package com.syrifen.card.nfc;

import android.nfc.Tag;

import com.syrifen.card.CardSession;

public interface NfcReader {
	public CardSession openChannel();
	public boolean connect(Tag tagFromIntent);
	public void disconnect();
}
