package device;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Stand-in for the hardware: the phone's embedded secure element, holding the simulated
 * {@link TransitCard} that a test or the start puts in with {@link #insert(TransitCard)} (null
 * takes it out again). The SE client API stand-ins (org.simalliance.openmobileapi and
 * com.ralvelor.nfceeapi with its ver_3_1_0 and ver_4_1_2 copies) show it as their one reader
 * {@link #READER}: their SEService, Reader, Session and Channel extend {@link Service},
 * {@link Reader}, {@link Session} and {@link Channel} here. The SE's CRS applet ({@link Crs})
 * answers its own commands; without a card the SE answers the others with 6A82.
 */
public final class SecureElement {

	/** The reader's name: the code looks for a name starting with (or holding) "eSE". */
	public static final String READER = "eSE1";

	private static volatile TransitCard card;

	private SecureElement() {
	}

	public static void insert(TransitCard transitCard) {
		card = transitCard;
	}

	public static TransitCard getCard() {
		return card;
	}

	/**
	 * Runs a service's connected callback after the caller's current work: on the caller's looper
	 * when it has one, else on a thread of its own.
	 */
	public static void connect(Runnable callback) {
		Looper looper = Looper.myLooper();
		if (looper != null) {
			new Handler(looper).post(callback);
		} else {
			new Thread(callback, "SEService").start();
		}
	}

	static byte[] send(byte[] apdu) {
		byte[] crs = Crs.answer(apdu);
		if (crs != null) {
			return crs;
		}
		TransitCard c = card;
		return c == null ? new byte[]{0x6A, (byte) 0x82} : c.transmit(apdu);
	}

	/**
	 * The SE service of an SE client API stand-in, bound at once: its readers are the one reader
	 * {@link #READER}, which the API's class R gives.
	 */
	public abstract static class Service<R extends Reader<?>> {
		/**
		 * Starts true, so readers are there from construction on; the SIMalliance SEService binds
		 * in the background and reports isConnected false until its connected callback has run.
		 */
		private volatile boolean connected = true;

		protected abstract R[] readers();

		public R[] getReaders() {
			if (!connected) {
				throw new IllegalStateException("service not connected");
			}
			return readers();
		}

		public boolean isConnected() {
			return connected;
		}

		public void shutdown() {
			connected = false;
		}
	}

	/** The reader {@link #READER} of an API's service: it opens the API's sessions (S). */
	public abstract static class Reader<S extends Session<?>> {
		private final Service<?> service;

		protected Reader(Service<?> service) {
			this.service = service;
		}

		protected abstract S newSession();

		public String getName() {
			return READER;
		}

		public S openSession() {
			if (!service.isConnected()) {
				throw new IllegalStateException("service not connected");
			}
			return newSession();
		}
	}

	/**
	 * A session on the reader: it opens channels (the API's class C) and closes them with itself.
	 * Opening a channel selects the AID on the card (NoSuchElementException when it is not there).
	 */
	public abstract static class Session<C extends Channel> {
		private final List<Channel> channels = new ArrayList<>();
		private boolean closed;

		protected abstract C newChannel(byte[] selectResponse);

		/**
		 * Any number of basic channels may be open here at once, whereas OMAPI's openBasicChannel
		 * returns null while the basic channel is in use.
		 */
		public C openBasicChannel(byte[] aid) {
			return open(aid, true);
		}

		public C openLogicalChannel(byte[] aid) {
			return open(aid, false);
		}

		/**
		 * Opens the basic or a logical channel, selecting aid on it. A null aid selects nothing on
		 * the basic channel and the default application on a logical one.
		 *
		 * @throws NoSuchElementException when the card does not answer the SELECT with 9000
		 */
		private synchronized C open(byte[] aid, boolean basic) {
			if (closed) {
				throw new IllegalStateException("session is closed");
			}
			if (aid != null && aid.length > 0 && (aid.length < 5 || aid.length > 16)) {
				throw new IllegalArgumentException("AID length must be 5 to 16 bytes");
			}
			byte[] response = null;
			if (aid != null || !basic) {
				int n = aid == null ? 0 : aid.length;
				byte[] select = new byte[5 + n];
				select[1] = (byte) 0xA4;
				select[2] = 0x04;
				select[4] = (byte) n;
				if (n > 0) {
					System.arraycopy(aid, 0, select, 5, n);
				}
				response = send(select);
				int len = response.length;
				if (len < 2 || response[len - 2] != (byte) 0x90 || response[len - 1] != 0) {
					throw new NoSuchElementException("AID not selectable: " + TransitCard.hex(response));
				}
			}
			C channel = newChannel(response);
			channels.add(channel);
			return channel;
		}

		public synchronized boolean isClosed() {
			return closed;
		}

		public synchronized void close() {
			closed = true;
			for (Channel channel : channels) {
				channel.close();
			}
		}
	}

	/** A channel to the card: APDUs pass to it as they are. */
	public static class Channel {
		private final byte[] selectResponse;
		private volatile boolean closed;

		protected Channel(byte[] selectResponse) {
			this.selectResponse = selectResponse;
		}

		public byte[] transmit(byte[] apdu) {
			if (closed) {
				throw new IllegalStateException("channel is closed");
			}
			// Every command passes unchanged, MANAGE CHANNEL and SELECT by DF name included, while
			// OMAPI's Channel.transmit refuses those two.
			return send(apdu);
		}

		public byte[] getSelectResponse() {
			return selectResponse == null ? null : Arrays.copyOf(selectResponse, selectResponse.length);
		}

		public boolean isClosed() {
			return closed;
		}

		public void close() {
			closed = true;
		}

		public byte[] getUid() throws IOException {
			TransitCard c = card;
			if (c == null) {
				throw new IOException("no card in the secure element");
			}
			return c.getUid();
		}
	}
}
