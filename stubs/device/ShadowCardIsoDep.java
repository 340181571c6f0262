package device;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

/**
 * Stand-in for the hardware: a Robolectric shadow of android.nfc.tech.IsoDep that passes the
 * app's APDUs to the simulated card of the tag (see {@link CardTag}). connect / close /
 * isConnected are those of Robolectric's shadow of the tag technology, which it extends.
 */
@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowBasicTagTechnology {

	@RealObject
	private IsoDep isoDep;

	@Implementation
	protected byte[] transceive(byte[] data) throws IOException {
		if (!isoDep.isConnected()) {
			throw new IllegalStateException("Call connect() first!");
		}
		TransitCard card = CardTag.cardOf(isoDep.getTag());
		if (card == null) {
			throw new TagLostException("Tag was lost.");
		}
		return card.transmit(data);
	}

	/** The simulated card answers at once, so there is no time-out to keep. */
	@Implementation
	protected void setTimeout(int timeout) {
	}
}
