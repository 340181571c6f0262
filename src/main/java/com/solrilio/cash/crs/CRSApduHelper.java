/*
 * Builds command byte arrays for an on-card app registry, sends them through an RFCSMXIO exchange
 * and turns the list reply into PaymentApp objects. activatePay and deactivatePay first send an
 * AID wrapped as tag 0x4F, length, value, and fall back to the bare-AID command only when
 * processCardIOResult rejects the first reply. getAppList must select the registry first. It then
 * repeats the list command with the more flag set while a reply ends in 6310, joins all replies
 * and passes the result to decodeResult.
 */
package com.solrilio.cash.crs;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIOHelper;
import com.solrilio.cash.CRSHelper;
import com.solrilio.cash.PaymentApp;

import java.util.ArrayList;
import java.util.List;

public class CRSApduHelper implements CRSHelper {

	
	@Override
	public byte[] prepareSelectCRSAPDU() {
		try {
			return ByteUtil.hexToByteArray("00A4040009A00000015143525300");
		} catch (Throwable e) {
			// The throw is only there so the compiler sees the method end, because sneakyThrow
			// always throws the original throwable unchanged.
			throw sneakyThrow(e);
		}
	}

	@Override
	public byte[] prepareActivationPay4S4APDU(byte[] aid) {
		// Five header bytes carry the AID length at index 4, followed by the AID. The array is one
		// byte longer than that, so its last byte stays 0. For example, a 7-byte AID gives 13
		// bytes, with the AID at indexes 5 to 11.
		byte[] cmd = new byte[aid.length + 6];

		cmd[0] = (byte) 0x80;
		cmd[1] = (byte) 0xF0;
		cmd[2] = (byte) 0x28;
		cmd[3] = (byte) 0x01;
		cmd[4] = (byte) (aid.length);

		System.arraycopy(aid, 0, cmd, 5, aid.length);

		return cmd;
	}

	@Override
	public byte[] prepareActivationPayAPDU(byte[] aid) {
		// Byte 4 counts the tag and length bytes as well as the AID. For example, an 8-byte AID
		// gives a 16-byte array with byte 4 set to 10, the AID at indexes 7 to 14 and byte 15 left
		// at 0.
		byte[] cmd = new byte[aid.length + 8];

		cmd[0] = (byte) 0x80;
		cmd[1] = (byte) 0xF0;
		cmd[2] = (byte) 0x01;
		cmd[3] = (byte) 0x01;
		cmd[4] = (byte) (aid.length + 2);

		cmd[5] = (byte) 0x4F;
		cmd[6] = (byte) aid.length;

		System.arraycopy(aid, 0, cmd, 7, aid.length);

		return cmd;

	}

	@Override
	public boolean activatePay(RFCSMXIO t, byte[] appAID) {
		// The reply to the fallback exchange decides the result by itself, and only that reply is
		// printed.
		RFCIOResult resultPay = t.exchange(prepareActivationPayAPDU(appAID));
		if (RFCSMXIOHelper.processCardIOResult(resultPay) == false) {
			resultPay = t.exchange(prepareActivationPay4S4APDU(appAID));
			System.out.println("activatePay respont:" + ByteUtil.byteArrayToHex(resultPay.getResult()));
			return RFCSMXIOHelper.processCardIOResult(resultPay);
		} else {
			return true;
		}

	}

	@Override
	public boolean activatePay4S4(RFCSMXIO t, byte[] appAID) {
		// Sends a single bare-AID command, with no fallback.
		RFCIOResult resultPay = t.exchange(prepareActivationPay4S4APDU(appAID));
		System.out.println("activatePay respont:" + ByteUtil.byteArrayToHex(resultPay.getResult()));
		return RFCSMXIOHelper.processCardIOResult(resultPay);
	}

	@Override
	public boolean deactivatePay4S4(RFCSMXIO t, byte[] appAID) {
		RFCIOResult resultPay = t.exchange(prepareDeactivationPay4S4APDU(appAID));
		System.out.println("deactivatePay respont:" + ByteUtil.byteArrayToHex(resultPay.getResult()));
		return RFCSMXIOHelper.processCardIOResult(resultPay);
	}

	@Override
	public byte[] prepareDeactivationPay4S4APDU(byte[] aid) {

		// Differs from prepareActivationPay4S4APDU only in byte 3, which is 0x00 instead of 0x01.
		byte[] cmd = new byte[aid.length + 6];

		cmd[0] = (byte) 0x80;
		cmd[1] = (byte) 0xF0;
		cmd[2] = (byte) 0x28;
		cmd[3] = (byte) 0x00;
		cmd[4] = (byte) (aid.length);

		System.arraycopy(aid, 0, cmd, 5, aid.length);

		return cmd;

	}

	@Override
	public byte[] prepareDeactivationPayAPDU(byte[] aid) {
		// Differs from prepareActivationPayAPDU only in byte 3, which is 0x00.
		byte[] cmd = new byte[aid.length + 8];

		cmd[0] = (byte) 0x80;
		cmd[1] = (byte) 0xF0;
		cmd[2] = (byte) 0x01;
		cmd[3] = (byte) 0x00;
		cmd[4] = (byte) (aid.length + 2);

		cmd[5] = (byte) 0x4F;
		cmd[6] = (byte) aid.length;

		System.arraycopy(aid, 0, cmd, 7, aid.length);

		return cmd;
	}

	@Override
	public boolean deactivatePay(RFCSMXIO t, byte[] appAID) {
		RFCIOResult resultPay = t.exchange(prepareDeactivationPayAPDU(appAID));
		if (RFCSMXIOHelper.processCardIOResult(resultPay) == false) {
			resultPay = t.exchange(prepareDeactivationPay4S4APDU(appAID));
			System.out.println("deactivatePay respont:" + ByteUtil.byteArrayToHex(resultPay.getResult()));
			return RFCSMXIOHelper.processCardIOResult(resultPay);
		} else {
			return true;
		}
	}

	@Override
	public byte[] prepareGetAppListAPDU(byte MoreFlag, byte[] KernelID, byte[] appAID) {
		// The size is 7 fixed bytes, plus the KernelID bytes, plus 2 bytes for the 0x5C tag and
		// length, plus the AID. For example, no kernel and a 5-byte AID give 14 bytes, with byte 4
		// equal to 2 + 7 = 9.
		short bLen = 0;
		byte[] cmd;
		bLen = 7;
		if (KernelID == null || KernelID.length == 0) {
		} else {
			bLen += KernelID.length;
		}
		if (appAID == null || appAID.length == 0) {

		} else {
			bLen += (appAID.length + 2);
		}

		cmd = new byte[bLen];

		cmd[0] = (byte) 0x80;
		cmd[1] = (byte) 0xF2;
		cmd[2] = (byte) 0x40;
		cmd[3] = MoreFlag;
		cmd[4] = (byte) 0x02;

		if (KernelID == null || KernelID.length == 0) {
			cmd[6] = (byte) 0x00;
		} else {
			cmd[6] = (byte) KernelID.length;
			// Byte 4 begins at 2 for the 0x4F byte and the kernel-length byte. Because it is a
			// byte, the sum wraps if the data passes 255 bytes.
			cmd[4] += (byte) KernelID.length;
		}
		if (appAID == null || appAID.length == 0) {

		} else {
			cmd[4] += (byte) (appAID.length + 2);
		}

		// Byte 5 is always 4F.
		cmd[5] = (byte) 0x4F;
		// bLen is reused from here on as the write offset, starting just after the kernel-length
		// byte.
		bLen = 7;
		if (KernelID == null || KernelID.length == 0) {

		} else {
			System.arraycopy(KernelID, 0, cmd, bLen, KernelID.length);
			bLen += KernelID.length;
		}

		if (appAID == null || appAID.length == 0) {

		} else {
			cmd[bLen] = (byte) 0x5c;
			bLen++;
			cmd[bLen] = (byte) appAID.length;
			bLen++;
			System.arraycopy(appAID, 0, cmd, bLen, appAID.length);
		}

		return cmd;
	}

	@Override
	public boolean selectCRS(RFCSMXIO t) {

		return RFCSMXIOHelper.processCardIOResult(t.exchange(prepareSelectCRSAPDU()));
	}

	@Override
	public PaymentApp getDefaultPaymentApp(List apps) {
		// Returns the first app whose priority ID is exactly 1, or null if there is none. Any
		// element that is not a PaymentApp makes the cast throw.
		PaymentApp app = null;
		for (int i = 0; i < apps.size(); i++) {
			if (((PaymentApp) apps.get(i)).getPriorID() == 1) {
				app = (PaymentApp) apps.get(i);
				return app;
			}
		}
		return null;
	}

	@Override
	public List decodeResult(byte[] data) {

		// P is the read cursor, and unknown tag bytes are skipped one at a time. Any length that
		// would run past the data stops parsing, and the apps collected so far are returned.
		// priorId and appAID carry over between entries, so each label builds its app from the
		// most recent AID and priority.
		List listApp = new ArrayList();
		int P = 0;

		byte priorId = 0;
		byte[] appAID = new byte[16];
		byte appAIDLen = 0;
		byte appLabelLen = 0;
		byte[] appPackage;

		byte appCount;
		short innerCount;

		short lL;
		parse:
		while (P < data.length) {
			switch (data[P]) {
			// priority ID, four bytes after the tag
			case (byte) 0x9F: {
				// For example, in 9F aa bb cc 01 the cursor moves from 0 to 4, and priorId becomes
				// 1.
				P++;
				P += 3;
				if (P >= data.length) {
					break parse;
				}
				priorId = data[P];
				P++;
				break;
			}
			// AppList Dir
			case (byte) 0xA4: {
				// len
				P++;
				if (P >= data.length) {
					break parse;
				}
				P += data[P] & 0xFF;
				break;
			}
			// AppList Content
			case (byte) 0xA6: {
				P++;
				if (P >= data.length) {
					break parse;
				}
				// appCount acts as a byte budget: each inner element subtracts its own size, and
				// the loop ends at zero or below. For example, an entry with a 7-byte AID costs 9.
				appCount = data[P];
				P++;
				innerCount = appCount;
				PaymentApp app = null;
				while (innerCount > 0) {
					if (P >= data.length) {
						break parse;
					}
					switch (data[P]) {
					// app ID
					case (byte) 0x4F: {
						P++;
						if (P >= data.length) {
							break parse;
						}
						appAIDLen = data[P];
						P++;
						// An AID longer than the 16-byte buffer, or one that runs past the data,
						// stops parsing.
						if (appAIDLen < 0 || appAIDLen > appAID.length || appAIDLen > data.length - P) {
							break parse;
						}
						System.arraycopy(data, P, appAID, 0, appAIDLen);
						P += appAIDLen;
						innerCount -= (1 + 1 + appAIDLen);

						break;
					}
					// label
					case (byte) 0x50: {
						P++;
						if (P >= data.length) {
							break parse;
						}
						appLabelLen = data[P];
						P++;
						if (appLabelLen < 0 || appLabelLen > data.length - P) {
							break parse;
						}
						app = new PaymentApp();
						app.setAid(appAID, 0, appAIDLen);
						app.setLabel(data, P, appLabelLen);
						app.setPriorID(priorId);
						// The cursor skips one byte past the label, and the budget is charged for
						// three overhead bytes. For example, a 5-byte label moves P by 6 and
						// subtracts 8.
						P += appLabelLen + 1;
						listApp.add(app);
						innerCount -= (1 + 1 + 1 + appLabelLen);

						break;
					}
					// two-byte tag 7F99: package content
					case (byte) 0x7F: {
						// The byte after 0x7F is consumed whether or not it is 0x99. A package is
						// attached only to the app made by the latest label in this block; without
						// one, it is dropped.
						innerCount--;
						P++;
						innerCount--;
						P++;
						if (P > data.length) {
							break parse;
						}
						if (data[P - 1] == (byte) 0x99) {
							if (P >= data.length) {
								break parse;
							}
							lL = data[P];
							innerCount--;
							P++;
							if (lL < 0 || lL > data.length - P) {
								break parse;
							}
							appPackage = new byte[lL];
							System.arraycopy(data, P, appPackage, 0, lL);
							if (app != null) {
								app.setApkPackge(appPackage);
							}
							P += lL;
							innerCount -= lL;
						}
						break;
					}
					default: {
						innerCount--;
						P++;
						break;
					}

					}
				}
				break;
			}
			// app ID
			case (byte) 0x4F: {
				// A 0x4F outside a content block only updates the AID buffer and creates no app.
				P++;
				if (P >= data.length) {
					break parse;
				}
				appAIDLen = data[P];
				P++;
				if (appAIDLen < 0 || appAIDLen > appAID.length || appAIDLen > data.length - P) {
					break parse;
				}
				System.arraycopy(data, P, appAID, 0, appAIDLen);
				P += appAIDLen;
				break;
			}
			default: {
				P++;
				break;
			}
			}

		}

		return listApp;
	}

	@Override
	public List getAppList(RFCSMXIO t) {
		try {
			// A failed select returns null, which is distinct from an empty list.
			if (selectCRS(t) == false) {
				return null;
			} else {
				byte[] cmd = prepareGetAppListAPDU((byte) 0x00, null, null);
				RFCIOResult result = t.exchange(cmd);

				List lResult = new ArrayList();
				byte[] bResult;
				bResult = result.getResult();
				System.out.println("result: " + ByteUtil.byteArrayToHex(bResult));
				int iTotalLen = 0;
				iTotalLen += bResult.length;
				lResult.add(bResult);
				// A reply shorter than two bytes makes these reads throw, and the catch rethrows
				// that through sneakyThrow.
				byte[] check = new byte[2];
				check[0] = bResult[bResult.length - 2];
				check[1] = bResult[bResult.length - 1];
				byte[] cfCorrect = ByteUtil.hexToByteArray("6310");
				// 6310: more data available, fetch the next part
				while (ByteUtil.compareByte(cfCorrect, check)) {
					cmd = prepareGetAppListAPDU((byte) 0x01, null, null);
					bResult = t.exchange(cmd).getResult();
					System.out.println("result: " + ByteUtil.byteArrayToHex(bResult));
					lResult.add(bResult);
					iTotalLen += bResult.length;
					check[0] = bResult[bResult.length - 2];
					check[1] = bResult[bResult.length - 1];
				}
				// Each reply is copied whole, including its two trailing status bytes, so
				// decodeResult receives them inline between chunks.
				short offset = 0;
				byte[] baResult = new byte[iTotalLen];
				for (int i = 0; i < lResult.size(); i++) {
					System.arraycopy(lResult.get(i), 0, baResult, offset, ((byte[]) lResult.get(i)).length);
					offset += ((byte[]) lResult.get(i)).length;
				}

				return decodeResult(baResult);
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}

	// Rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
