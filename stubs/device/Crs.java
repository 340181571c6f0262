package device;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the hardware: the CRS applet of the phone's secure element (contactless registry
 * service, A00000015143525300, with its directory "RHG.PSE.DDF"). It keeps the list of the
 * payment / transit applications that the TSM installed ({@link #install}, {@link #remove}), the
 * one activated (the default), the wallet selection mode and the default wallet's package. It
 * answers its own commands, on whichever channel they come: SELECT of its two names, GET DATA of
 * the activated application (P1 F5), of the list (F6) and of the activation records (03, 04),
 * activate / deactivate (80 F0 01|28), the wallet settings (80 F0 08|18) and the wallet's list
 * (80 F2 40). Other commands go to the card.
 */
public final class Crs {

	public static final String AID = "A00000015143525300";
	public static final String PSE = "5248472E5053452E444446";

	/** installed AID (hex) -> label */
	private static final Map<String, String> apps = new LinkedHashMap<>();
	private static String active;
	private static byte walletMode;
	private static String defaultWallet;

	private Crs() {
	}

	public static synchronized void install(String aid, String label) {
		apps.put(aid.toUpperCase(), label);
	}

	public static synchronized void remove(String aid) {
		apps.remove(aid.toUpperCase());
		if (aid.equalsIgnoreCase(active)) {
			active = null;
		}
	}

	/** The activated (default) application's AID in hex, or null. */
	public static synchronized String getActive() {
		return active;
	}

	public static synchronized byte getWalletMode() {
		return walletMode;
	}

	/** The package name that 80 F0 18 set as the default wallet, or null. */
	public static synchronized String getDefaultWallet() {
		return defaultWallet;
	}

	/** The CRS's answer to apdu, or null when the command is not the CRS's. */
	static synchronized byte[] answer(byte[] apdu) {
		if (apdu.length < 4) {
			return null;
		}
		int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
		byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
		if (cla == 0x00 && ins == 0xA4 && p1 == 0x04) {
			String name = TransitCard.hex(data);
			return AID.equals(name) || PSE.equals(name) ? sw(0x9000) : null;
		}
		if (cla != 0x80) {
			return null;
		}
		if (ins == 0xCA && (p1 == 0xF5 || p1 == 0xF6)) {
			ByteArrayOutputStream list = new ByteArrayOutputStream();
			for (String aid : apps.keySet()) {
				if (p1 == 0xF6 || aid.equals(active)) {
					byte[] a = TransitCard.hex(aid);
					list.write(0x4F);
					list.write(a.length);
					list.write(a, 0, a.length);
					list.write(new byte[] { (byte) 0x87, 0x01, (byte) (aid.equals(active) ? 1 : 0) }, 0, 3);
				}
			}
			return ok(new byte[] { (byte) 0xFF, (byte) (p1 == 0xF5 ? 0x50 : 0x60), (byte) list.size() }, list.toByteArray());
		}
		if (ins == 0xCA && (p1 == 0x03 || p1 == 0x04)) {
			return apps.containsKey(aidOf(data, true)) ? sw(0x9000) : sw(0x6A88);
		}
		if (ins == 0xF0 && (p1 == 0x01 || p1 == 0x28)) {
			String aid = aidOf(data, p1 == 0x01);
			if (!apps.containsKey(aid)) {
				return sw(0x6A88);
			}
			if (p2 == 0x01) {
				active = aid;
			} else if (aid.equals(active)) {
				active = null;
			}
			return sw(0x9000);
		}
		if (ins == 0xF0 && p1 == 0x08) {
			walletMode = data[0];
			return sw(0x9000);
		}
		if (ins == 0xF0 && p1 == 0x18) {
			defaultWallet = new String(data);
			return sw(0x9000);
		}
		if (ins == 0xF2 && p1 == 0x40) {
			// per application: 9F70 02 07 <priority> A6 { 4F AID, 50 label, 00 }
			ByteArrayOutputStream list = new ByteArrayOutputStream();
			for (Map.Entry<String, String> app : apps.entrySet()) {
				byte[] a = TransitCard.hex(app.getKey());
				byte[] label = app.getValue().getBytes();
				list.write(new byte[] { (byte) 0x9F, 0x70, 0x02, 0x07, (byte) (app.getKey().equals(active) ? 1 : 0),
						(byte) 0xA6, (byte) (5 + a.length + label.length), 0x4F, (byte) a.length }, 0, 9);
				list.write(a, 0, a.length);
				list.write(0x50);
				list.write(label.length);
				list.write(label, 0, label.length);
				list.write(0x00);
			}
			return ok(new byte[0], list.toByteArray());
		}
		return null;
	}

	/** The AID in the data: inside a 4F tag, or the bare data. */
	private static String aidOf(byte[] data, boolean tagged) {
		return TransitCard.hex(tagged && data.length > 2 ? Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF)) : data);
	}

	private static byte[] ok(byte[] head, byte[] body) {
		byte[] out = Arrays.copyOf(head, head.length + body.length + 2);
		System.arraycopy(body, 0, out, head.length, body.length);
		out[out.length - 2] = (byte) 0x90;
		return out;
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}
}
