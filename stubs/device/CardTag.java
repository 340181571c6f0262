package device;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the hardware: the NFC tag of a simulated {@link TransitCard} in the phone's field.
 * {@link #of(TransitCard)} gives the android.nfc.Tag that the app receives in its NFC intents or
 * reader callback: NfcA (ATQA 0004, SAK 20) and IsoDep, its id the card's UID. Its IsoDep reaches
 * the card through {@link ShadowCardIsoDep}, which the run registers with Robolectric
 * (@Config(shadows = ShadowCardIsoDep.class)).
 */
public final class CardTag {

	private static final Map<String, TransitCard> cards = new ConcurrentHashMap<>();

	private CardTag() {
	}

	public static Tag of(TransitCard card) {
		cards.put(TransitCard.hex(card.getUid()), card);
		Bundle nfcA = new Bundle();
		nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x04, 0x00});
		nfcA.putShort(NfcA.EXTRA_SAK, (short) 0x20);
		Bundle isoDep = new Bundle();
		isoDep.putByteArray(IsoDep.EXTRA_HIST_BYTES, new byte[0]);
		return Tag.createMockTag(card.getUid(), new int[]{TagTechnology.NFC_A, TagTechnology.ISO_DEP},
				new Bundle[]{nfcA, isoDep}, 0);
	}

	/** The card whose tag this is, or null. */
	static TransitCard cardOf(Tag tag) {
		return cards.get(TransitCard.hex(tag.getId()));
	}
}
