package device;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the hardware: the bluetooth card readers (wearables) in range, each known by its
 * address or name and holding a simulated {@link TransitCard}. A test or the start puts them in
 * with {@link #put(String, TransitCard)}; the reader SDK stand-ins (com.qh.bluetooth3,
 * cn.paycloud.quinticble) find them here.
 */
public final class BluetoothReaders {

	private static final Map<String, TransitCard> readers = new ConcurrentHashMap<>();

	private BluetoothReaders() {
	}

	/** A reader at this address or name, holding card; a null card takes it out of range. */
	public static void put(String addressOrName, TransitCard card) {
		if (card == null) {
			readers.remove(addressOrName);
		} else {
			readers.put(addressOrName, card);
		}
	}

	/** The card of the reader with this address or name, or null when there is none in range. */
	public static TransitCard find(String addressOrName) {
		return addressOrName == null ? null : readers.get(addressOrName);
	}

	/** The addresses and names of the readers in range. */
	public static Set<String> inRange() {
		return readers.keySet();
	}
}
