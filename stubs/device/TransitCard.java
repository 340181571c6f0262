package device;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the hardware: a simulated contactless transit card (PBOC / ISO 7816 e-purse). It
 * is the one card behind the NFC tag ({@link CardTag}), the secure element ({@link SecureElement})
 * and the bluetooth readers. Whoever builds it (a test, the start) sets its card number,
 * issuer/city code, balance, enabled flag, PIN, the names it answers a SELECT to and its
 * transaction records; {@link #transmit(byte[])} answers one command APDU with data and status
 * word.
 *
 * Files: SFI 05 issuer file (issuer code, then zeros; 49 bytes, the longest read the app sends);
 * SFI 15 card file (30 bytes: issuer code 8, enabled flag 1, version 1, card number 10, start
 * date 4, end date 4, reserved 2); SFI 18 transaction records (23 bytes each, newest is record 1:
 * serial 2, overdraft limit 3, amount 4, type 1, terminal 6, date 4, time 3). Dates are BCD.
 * The load MACs are not checked and TAC is a digest of the transaction. MAC1 is the PBOC MAC under
 * the load key when one is set ({@link #setLoadKey(String)}), else a digest too.
 */
public class TransitCard {

	/** Record types: 02 = load of the e-purse (01 of the e-deposit), 06 = purchase. */
	public static final int TYPE_LOAD = 2;
	public static final int TYPE_PURCHASE = 6;

	private final byte[] uid = new byte[4];
	private final byte[] issuer = new byte[8];
	private final byte[] cardNumber = new byte[10];
	private final byte[] startDate;
	private final byte[] endDate;
	private final Set<String> names = new HashSet<>();
	private final List<byte[]> records = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private int balance;
	private boolean enabled = true;
	private String pin;
	private byte[] loadKey;
	private int serial;
	/** The INITIALIZE FOR LOAD that the next CREDIT FOR LOAD completes, else null. */
	private byte[] pendingLoad;

	/**
	 * @param issuerCode issuer / city code, hex, up to 16 digits (e.g. "01182420")
	 * @param cardNumber card number, up to 20 digits
	 * @param balance balance in fen
	 */
	public TransitCard(String issuerCode, String cardNumber, int balance) {
		byte[] code = hex(issuerCode);
		System.arraycopy(code, 0, issuer, 0, code.length);
		byte[] number = hex(pad(cardNumber, 20));
		System.arraycopy(number, 0, this.cardNumber, 0, number.length);
		this.balance = balance;
		random.nextBytes(uid);
		Calendar day = Calendar.getInstance();
		startDate = hex(new SimpleDateFormat("yyyyMMdd").format(day.getTime()));
		day.add(Calendar.YEAR, 10);
		endDate = hex(new SimpleDateFormat("yyyyMMdd").format(day.getTime()));
	}

	public TransitCard setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	/** The purse's load key (DLK, 16 bytes hex) that a loading server shares with the card. */
	public TransitCard setLoadKey(String hexKey) {
		this.loadKey = hex(hexKey);
		return this;
	}

	/** The PIN that VERIFY checks, in digits; with none set VERIFY is refused. */
	public TransitCard setPin(String pin) {
		this.pin = pin;
		return this;
	}

	/**
	 * Names the purse answers a SELECT to: application names (AIDs) and file ids, in hex. The MF
	 * (3F00) and a SELECT with no name (the default application) are always answered.
	 */
	public TransitCard addNames(String... hexNames) {
		for (String name : hexNames) {
			names.add(name.toUpperCase());
		}
		return this;
	}

	/** Adds a record as the newest one. dateTime is yyyyMMddHHmmss, terminal 12 hex digits. */
	public TransitCard addRecord(int type, int amount, String terminal, String dateTime) {
		byte[] r = new byte[23];
		putInt(r, 0, ++serial, 2);
		putInt(r, 5, amount, 4);
		r[9] = (byte) type;
		System.arraycopy(hex(pad(terminal, 12)), 0, r, 10, 6);
		System.arraycopy(hex(dateTime), 0, r, 16, 7);
		records.add(0, r);
		return this;
	}

	public int getBalance() {
		return balance;
	}

	public byte[] getUid() {
		return uid.clone();
	}

	/** Answers one command APDU (header, Lc and data, Le) with its data and status word. */
	public synchronized byte[] transmit(byte[] apdu) {
		byte[] load = pendingLoad;
		pendingLoad = null;
		if (apdu == null || apdu.length < 4) {
			return sw(0x6700);
		}
		int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
		byte[] data = new byte[0];
		int le = -1;
		if (apdu.length == 5) {
			le = apdu[4] & 0xFF;
		} else if (apdu.length > 5) {
			int lc = apdu[4] & 0xFF;
			if (apdu.length < 5 + lc) {
				return sw(0x6700);
			}
			data = Arrays.copyOfRange(apdu, 5, 5 + lc);
			if (apdu.length > 5 + lc) {
				le = apdu[5 + lc] & 0xFF;
			}
		}
		switch (ins) {
		case 0xA4:
			return select(p1, data);
		case 0xB0:
			return readBinary(p1, p2, le);
		case 0xB2:
			return readRecord(p1, p2, le);
		case 0x20:
			return verify(data);
		case 0x5C:
			return p2 == 1 || p2 == 2 ? ok(int4(balance)) : sw(0x6A86);
		case 0x50:
			return initializeForLoad(p1, p2, data);
		case 0x52:
			return load == null ? sw(0x6901) : creditForLoad(load, data);
		default:
			return sw(0x6D00);
		}
	}

	private byte[] select(int p1, byte[] name) {
		String id = hex(name);
		if (name.length == 0 || "3F00".equals(id)) {
			return sw(0x9000);
		}
		if (!names.contains(id)) {
			return sw(0x6A82);
		}
		if (p1 != 0x04) {
			return sw(0x9000);
		}
		// FCI: 6F { 84 name }
		ByteArrayOutputStream fci = new ByteArrayOutputStream();
		fci.write(0x6F);
		fci.write(name.length + 2);
		fci.write(0x84);
		fci.write(name.length);
		fci.write(name, 0, name.length);
		return ok(fci.toByteArray());
	}

	private byte[] readBinary(int p1, int offset, int le) {
		if ((p1 & 0x80) == 0) {
			return sw(0x6986);
		}
		byte[] file;
		if ((p1 & 0x1F) == 0x05) {
			file = new byte[49];
			System.arraycopy(issuer, 0, file, 0, issuer.length);
		} else if ((p1 & 0x1F) == 0x15) {
			file = new byte[30];
			System.arraycopy(issuer, 0, file, 0, 8);
			file[8] = (byte) (enabled ? 1 : 0);
			System.arraycopy(cardNumber, 0, file, 10, 10);
			System.arraycopy(startDate, 0, file, 20, 4);
			System.arraycopy(endDate, 0, file, 24, 4);
		} else {
			return sw(0x6A82);
		}
		if (offset > file.length) {
			return sw(0x6B00);
		}
		int n = le <= 0 ? file.length - offset : le;
		if (offset + n > file.length) {
			return sw(0x6C00 | (file.length - offset));
		}
		return ok(Arrays.copyOfRange(file, offset, offset + n));
	}

	private byte[] readRecord(int number, int p2, int le) {
		if ((p2 & 0x07) != 0x04) {
			return sw(0x6A86);
		}
		if (p2 >> 3 != 0x18) {
			return sw(0x6A82);
		}
		if (number < 1 || number > records.size()) {
			return sw(0x6A83);
		}
		byte[] r = records.get(number - 1);
		return le > 0 && le < r.length ? ok(Arrays.copyOf(r, le)) : ok(r);
	}

	private byte[] verify(byte[] data) {
		if (pin == null) {
			return sw(0x6984);
		}
		// BCD digits, an odd count padded with F
		return hex(data).replaceAll("F+$", "").equals(pin) ? sw(0x9000) : sw(0x6300);
	}

	/** 80 50 00 P2 0B: key index 1, amount 4, terminal 6. */
	private byte[] initializeForLoad(int p1, int p2, byte[] data) {
		if (p1 != 0 || (p2 != 1 && p2 != 2)) {
			return sw(0x6A86);
		}
		if (data.length != 0x0B) {
			return sw(0x6700);
		}
		byte[] icc = new byte[4];
		random.nextBytes(icc);
		// balance 4, online serial 2, key version 1, algorithm 1, random 4, MAC1 4
		byte[] out = new byte[16];
		System.arraycopy(int4(balance), 0, out, 0, 4);
		putInt(out, 4, serial, 2);
		out[6] = data[0];
		out[7] = 0;
		System.arraycopy(icc, 0, out, 8, 4);
		byte[] mac1 = loadKey == null ? digest(out, data) : mac1(icc, data, p2);
		System.arraycopy(mac1, 0, out, 12, 4);
		pendingLoad = new byte[1 + 11];
		pendingLoad[0] = (byte) p2;
		System.arraycopy(data, 0, pendingLoad, 1, 11);
		return ok(out);
	}

	/** 80 52 00 00 0B: date 4, time 3, MAC2 4. */
	private byte[] creditForLoad(byte[] load, byte[] data) {
		if (data.length != 0x0B) {
			return sw(0x6700);
		}
		int amount = getInt(load, 2);
		balance += amount;
		String terminal = hex(Arrays.copyOfRange(load, 6, 12));
		addRecord(load[0] == 1 ? 1 : TYPE_LOAD, amount, terminal, hex(Arrays.copyOf(data, 7)));
		return ok(Arrays.copyOf(digest(records.get(0), int4(balance)), 4));
	}

	/**
	 * MAC1 = DES MAC (ISO 9797-1 method 2 padding, zero IV) of balance, amount, transaction type
	 * and terminal, under the session key 3DES(DLK; random, online serial, 8000).
	 */
	private byte[] mac1(byte[] icc, byte[] data, int type) {
		try {
			Cipher des3 = Cipher.getInstance("DESede/ECB/NoPadding");
			byte[] key = Arrays.copyOf(loadKey, 24);
			System.arraycopy(loadKey, 0, key, 16, 8);
			des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
			byte[] in = new byte[8];
			System.arraycopy(icc, 0, in, 0, 4);
			putInt(in, 4, serial, 2);
			in[6] = (byte) 0x80;
			byte[] session = des3.doFinal(in);
			byte[] padded = new byte[16];
			System.arraycopy(int4(balance), 0, padded, 0, 4);
			System.arraycopy(data, 1, padded, 4, 4);
			padded[8] = (byte) type;
			System.arraycopy(data, 5, padded, 9, 6);
			padded[15] = (byte) 0x80;
			Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(session, "DES"), new IvParameterSpec(new byte[8]));
			return Arrays.copyOfRange(des.doFinal(padded), 8, 12);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] digest(byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (byte[] p : parts) {
				md.update(p);
			}
			return md.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] ok(byte[] data) {
		byte[] out = Arrays.copyOf(data, data.length + 2);
		out[data.length] = (byte) 0x90;
		return out;
	}

	private static byte[] sw(int sw) {
		return new byte[]{(byte) (sw >> 8), (byte) sw};
	}

	private static byte[] int4(int v) {
		byte[] b = new byte[4];
		putInt(b, 0, v, 4);
		return b;
	}

	private static void putInt(byte[] b, int off, int v, int len) {
		for (int i = len - 1; i >= 0; i--, v >>= 8) {
			b[off + i] = (byte) v;
		}
	}

	private static int getInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	private static String pad(String digits, int len) {
		StringBuilder s = new StringBuilder(digits);
		while (s.length() < len) {
			s.insert(0, '0');
		}
		return s.toString();
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x));
		}
		return s.toString();
	}
}
