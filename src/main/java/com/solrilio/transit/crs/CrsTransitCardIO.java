/*
 * Drives a secure element through an RFCSMXIO channel to read, load and switch transit
 * applications. Reads select the applet named by CardConstants.PSE_NAME, send a GET DATA built by
 * ApduBuilder and hand the response body to AppListParser. Writes build STORE DATA APDUs, pass
 * each through the security domain's cryptAPDU and send it. Activation and deactivation first
 * select the applet at CardConstants.AID_STRING and run TransitCardCommands, then reselect
 * PSE_NAME to send a follow-up GET DATA. Each card method checks the io field first and logs to
 * standard output, and RFCSMXIOHelper.processCardIOResult judges whether each exchange succeeded.
 */
package com.solrilio.transit.crs;

import com.zallerix.rfcepayment.globalplatform.GPSecurityDomain;
import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIOHelper;

import java.util.ArrayList;
import java.util.List;

public class CrsTransitCardIO implements CardService {
	/**
	 * IO to the secure element
	 * */
	RFCSMXIO io = null;
	/**
	 * Only the constructors taking a GPSecurityDomain set this. The four send methods call
	 * cryptAPDU on it, while getAppList, getSelectedApp, sendRecord and sendCommand never read it.
	 */
	GPSecurityDomain securityDomain = null;

	/**
	 * Constructing Method without io.
	 * 
	 * @param securityDomain
	 *            security domain used to encrypt the APDUs.
	 * */
	public CrsTransitCardIO(GPSecurityDomain securityDomain) {
		super();
		this.securityDomain = securityDomain;
	}

	/**
	 * Leaves securityDomain null, so this instance suits only the methods that don't encrypt:
	 * getAppList, getSelectedApp, sendRecord and sendCommand.
	 */
	public CrsTransitCardIO(RFCSMXIO rfcIO) {
		super();
		io = rfcIO;
	}

	/**
	 * Constructing Method with io.
	 * 
	 * @param rfcIO
	 *            IO to the secure element.
	 * @param securityDomain
	 *            security domain used to encrypt the APDUs.
	 * */
	public CrsTransitCardIO(RFCSMXIO rfcIO, GPSecurityDomain securityDomain) {
		super();
		io = rfcIO;
		this.securityDomain = securityDomain;
	}

	/**
	 * Get payment applications installed in the Total Transit card.
	 * 
	 * @return a list of payment applications
	 * @see TransitApp
	 * */
	@Override
	public List getAppList() {
		// Starts empty, so an empty list comes back when the builder returns null, PSE selection
		// or the exchange fails, the tag doesn't match or the payload length is zero or less.
		List<TransitApp> appList = new ArrayList<TransitApp>();

		byte[] getAppListAPDU = ApduBuilder.buildGetDataCommand();
		if (io == null) {
			System.out.println("io is null.");
			// A missing io is reported as null, unlike the empty list returned for card-side
			// failures.
			appList = null;
		} else if (getAppListAPDU != null
				&& RFCSMXIOHelper.processCardIOResult(io
						.selectApplet(CardConstants.PSE_NAME))) {

			System.out.println("list apdu: "
					+ ByteUtil.byteArrayToHex(getAppListAPDU));
			RFCIOResult result = io.exchange(getAppListAPDU);
			// The response still carries its two trailing status bytes, hence the minus two below.
			byte[] respData = result.getResult();
			System.out.println("Response Data: "
					+ ByteUtil.byteArrayToHex(result.getResult()));

			if (RFCSMXIOHelper.processCardIOResult(result)) {
				int tlvLength = respData.length - 2;
				// A body of exactly two bytes is reported as null, before the tag is even checked.
				if (tlvLength == 2) {
					appList = null;
				} else if (respData[0] == -1 && respData[1] == 0x60) {
					int offset = 2;
					// The length field starts right after the two tag bytes. numN is the payload
					// left after the tag and the length field, and appLen is the offset where that
					// payload begins. For a 12-byte response, tlvLength is 10, and if the length
					// field takes one byte, numN is 10 - 2 - 1 = 7 and parsing starts at offset 3.
					int length = AppListParser.readTlvLength(respData, offset);
					int numN = tlvLength - 2
							- AppListParser.encodedLengthSize(length);
					int appLen = AppListParser.encodedLengthSize(length) + 2;
					if (numN > 0) {
						appList = AppListParser.parseApps(respData,
								(short) appLen, numN);
					}
				}
			}
		}

		return appList;
	}

	/**
	 * Send TLV data to Total Transit card
	 * */
	@Override
	public boolean sendData(byte[] data) {
		// Stays false when io is null, when the builder returns null or when the card rejects the
		// APDU.
		boolean result = false;

		if (io == null) {
			System.out.println("io is null.");
		} else {
			byte[] storeDataApdu = ApduBuilder.buildStoreDataCommand(data);
			if (storeDataApdu != null) {
				System.out.println(" apdu: "
						+ ByteUtil.byteArrayToHex(storeDataApdu));
				// The plain APDU is wrapped by the security domain, and only the wrapped bytes go
				// to the card.
				byte[] crtApdu = securityDomain.cryptAPDU(storeDataApdu, 0,
						storeDataApdu.length);
				System.out.println("cryptAPDU: "
						+ ByteUtil.byteArrayToHex(crtApdu));
				RFCIOResult ioResult = io.exchange(crtApdu);
				System.out.println("Response Data: "
						+ ByteUtil.byteArrayToHex(ioResult.getResult()));
				if (RFCSMXIOHelper.processCardIOResult(ioResult)) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Send data to Total Transit card in batch
	 * */
	@Override
	public boolean sendDataBatch(byte[][] data) {
		boolean result = false;
		if (io == null) {
			System.out.println("io is null.");
			return result;
		}
		// P1 0xF7 marks this batch; sendDataBatchAlt passes 0xF8 to the same builder.
		byte P1 = (byte) 0xf7;
		byte[][] storeDataApdu = ApduBuilder.buildStoreDataBatch(data, P1);

		// Wraps all APDUs in place, in index order, before the first one is sent.
		for (int i = 0; i < storeDataApdu.length; i++) {
			System.out.println(i + " apdu: "
					+ ByteUtil.byteArrayToHex(storeDataApdu[i]));
			storeDataApdu[i] = securityDomain.cryptAPDU(storeDataApdu[i], 0,
					storeDataApdu[i].length);
			System.out.println("cryptAPDU: "
					+ ByteUtil.byteArrayToHex(storeDataApdu[i]));
		}
		if (storeDataApdu != null) {
			boolean isSuccess = false;
			// Sends the APDUs in order and stops at the first rejected one, returning false; APDUs
			// already accepted are not undone. An empty batch leaves isSuccess false, so it also
			// returns false.
			for (int i = 0; i < storeDataApdu.length; i++) {
				System.out.println("sendAPDU: "
						+ ByteUtil.byteArrayToHex(storeDataApdu[i]));
				RFCIOResult rs = io.exchange(storeDataApdu[i]);
				System.out.println("result "
						+ ByteUtil.byteArrayToHex(rs.getResult()));
				isSuccess = RFCSMXIOHelper.processCardIOResult(rs);
				if (!isSuccess)
					return result;
			}
			result = isSuccess;
		}

		return result;
	}

	/**
	 * Get the current activated transit application
	 * 
	 * @return current transit application which will be used to do transit
	 *         transaction
	 * @see TransitApp
	 * */
	@Override
	public TransitApp getSelectedApp() {
		TransitApp result = null;
		if (io == null) {
			System.out.println("io is null.");
		} else {
			// Uses the same PSE selection as getAppList but the alternate GET DATA, whose reply
			// must start with FF 50.
			byte[] getData9f74APDU = ApduBuilder.buildGetDataAltCommand();
			if (getData9f74APDU != null
					&& RFCSMXIOHelper.processCardIOResult(io
							.selectApplet(CardConstants.PSE_NAME))) {

				System.out.println("apdu: "
						+ ByteUtil.byteArrayToHex(getData9f74APDU));
				RFCIOResult ioResult = io.exchange(getData9f74APDU);
				byte[] respData = ioResult.getResult();
				System.out.println("Response Data: "
						+ ByteUtil.byteArrayToHex(ioResult.getResult()));

				if (RFCSMXIOHelper.processCardIOResult(ioResult)) {
					int tlvLength = respData.length - 2;
					if (tlvLength == 2) {
						result = null;
					} else if (respData[0] != -1 || respData[1] != 0x50) {
						result = null;
					} else {
						int offset = 2;
						// Unlike getAppList, this subtracts the tag bytes up front. For a 12-byte
						// response tlvLength becomes 8, and with a one-byte length field numN is 7
						// and start is 3, which matches getAppList's numbers.
						tlvLength -= 2;
						int length = AppListParser.readTlvLength(respData,
								offset);
						int numN = tlvLength
								- AppListParser.encodedLengthSize(length);
						int start = 2 + AppListParser.encodedLengthSize(length);
						if (numN > 0) {
							// Only the first entry of the payload is parsed; when numN is zero or
							// less, the result stays null.
							result = AppListParser.parseFirstApp(respData,
									(short) start, numN);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Send TLV data to Total Transit card with the alternate store data APDU
	 * */
	@Override
	public boolean sendDataAlt(byte[] data) {
		boolean result = false;
		if (io == null) {
			System.out.println("io is null.");
			return result;
		}

		// Follows the same flow as sendData, differing only in the builder used.
		byte[] storeDataApdu = ApduBuilder.buildStoreDataAltCommand(data);
		if (storeDataApdu != null) {

			System.out.println(" apdu: "
					+ ByteUtil.byteArrayToHex(storeDataApdu));
			byte[] crtApdu = securityDomain.cryptAPDU(storeDataApdu, 0,
					storeDataApdu.length);
			System.out.println("cryptAPDU: " + ByteUtil.byteArrayToHex(crtApdu));
			RFCIOResult ioResult = io.exchange(crtApdu);
			System.out.println("Response Data: "
					+ ByteUtil.byteArrayToHex(ioResult.getResult()));
			if (RFCSMXIOHelper.processCardIOResult(ioResult)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Send data in a batch of APDUs to Total Transit card
	 * */
	@Override
	public boolean sendDataBatchAlt(byte[][] data) {
		boolean result = false;
		if (io == null) {
			System.out.println("io is null.");
			return result;
		}

		// Differs from sendDataBatch only in P1 0xF8; rejection and empty-batch handling are the
		// same.
		byte P1 = (byte) 0xf8;
		byte[][] storeDataApdu = ApduBuilder.buildStoreDataBatch(data, P1);
		for (int i = 0; i < storeDataApdu.length; i++) {
			System.out.println(i + " apdu: "
					+ ByteUtil.byteArrayToHex(storeDataApdu[i]));
			storeDataApdu[i] = securityDomain.cryptAPDU(storeDataApdu[i], 0,
					storeDataApdu[i].length);
			System.out.println("cryptAPDU: "
					+ ByteUtil.byteArrayToHex(storeDataApdu[i]));
		}
		if (storeDataApdu != null) {

			boolean isSuccess = false;
			for (int i = 0; i < storeDataApdu.length; i++) {
				System.out.println(ByteUtil.byteArrayToHex(storeDataApdu[i]));
				RFCIOResult rs = io.exchange(storeDataApdu[i]);
				System.out.println("result "
						+ ByteUtil.byteArrayToHex(rs.getResult()));
				isSuccess = RFCSMXIOHelper.processCardIOResult(rs);
				if (!isSuccess)
					return result;
			}
			result = isSuccess;
		}

		return result;
	}

	/**
	 * Activates the transit application with the given ID through the CRS
	 * applet, then sends the r_a APDU for it.
	 * */
	@Override
	public boolean sendRecord(byte[] id) {
		try {
			boolean result = false;
			if (io == null) {
				System.out.println("io is null.");
				return result;
			}

			// Activation runs against the applet at AID_STRING, so the r_a GET DATA afterwards
			// needs PSE_NAME selected again.
			if (RFCSMXIOHelper.processCardIOResult(io.selectApplet(ByteUtil
					.hexToByteArray(CardConstants.AID_STRING)))) {
				result = TransitCardCommands.activate(io, id);

				System.out.println("activate flag： " + result);
				// result is already true here, so a failed PSE selection or r_a exchange still
				// returns true; the return value reflects activation alone.
				if (result == true) {
					byte[] getData9f79APDU = ApduBuilder.buildGetDataType3Command(id);
					if (getData9f79APDU != null
							&& RFCSMXIOHelper.processCardIOResult(io
									.selectApplet(CardConstants.PSE_NAME))) {
						System.out.println("r_a apdu: "
								+ ByteUtil.byteArrayToHex(getData9f79APDU));
						RFCIOResult ioResult = io.exchange(getData9f79APDU);
						System.out.println("Response Data: "
								+ ByteUtil.byteArrayToHex(ioResult.getResult()));
						if (RFCSMXIOHelper.processCardIOResult(ioResult)) {
							result = true;
						}
					}
				}
			}
			return result;
		} catch (Throwable t) {
			// sneakyThrow never returns. The throw keyword lets the compiler see that this path
			// ends, and checked exceptions from the calls above pass through unwrapped.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Deactivates the transit application with the given ID if it is the
	 * currently active one, then sends the r_da APDU for it. Returns true
	 * when no application is active or another one is active.
	 * */
	@Override
	public boolean sendCommand(byte[] id) {
		try {
			boolean result = false;
			if (io == null) {
				System.out.println("io is null.");
				return result;
			}

			if (RFCSMXIOHelper.processCardIOResult(io.selectApplet(CardConstants.PSE_NAME))) {
				// Reads the currently active application. Its reply, status bytes included, holds
				// the AID after five leading bytes and before five trailing ones.
				byte[] getData9f76APDU = ApduBuilder.buildGetDataAltCommand();
				System.out.println("active apdu: "
						+ ByteUtil.byteArrayToHex(getData9f76APDU));
				RFCIOResult getData9f76Result = io.exchange(getData9f76APDU);
				if (RFCSMXIOHelper.processCardIOResult(getData9f76Result)) {
					// For a 20-byte reply, aid gets 10 bytes copied from index 5, dropping the
					// first 5 and last 5 bytes. A reply of 10 bytes or less counts as no active
					// application.
					if (getData9f76Result.getResult().length > 10) {
						byte[] aid = new byte[getData9f76Result.getResult().length - 10];
						System.arraycopy(getData9f76Result.getResult(), 5, aid, 0,
								aid.length);
						System.out.println("The actively aid is "
								+ ByteUtil.byteArrayToHex(aid));
						// check required aid is active or not.
						if (ByteUtil.compareByte(id, aid)) {
							// step-1: select Crs AID
							RFCIOResult selectResult = io.selectApplet(ByteUtil.hexToByteArray(CardConstants.AID_STRING));
							System.out.println("select crs.");
							if (RFCSMXIOHelper.processCardIOResult(selectResult)) {
								// Deactivation needs the CRS applet selected, and the r_da GET
								// DATA afterwards needs PSE_NAME selected again. As in sendRecord,
								// a failure at that later step leaves result true.
								result = TransitCardCommands.deactivate(io, id);
								System.out.println("deactivatePay flag: " + result);
								if (result == true) {
									byte[] getDataDAAPDU = ApduBuilder.buildGetDataType4Command(id);
									if (getDataDAAPDU != null
											&& RFCSMXIOHelper
													.processCardIOResult(io
															.selectApplet(CardConstants.PSE_NAME))) {
										System.out.println("r_da apdu: "
												+ ByteUtil
														.byteArrayToHex(getDataDAAPDU));
										RFCIOResult ioResult = io
												.exchange(getDataDAAPDU);
										System.out.println("Response Data: "
												+ ByteUtil
														.byteArrayToHex(ioResult
																.getResult()));
										if (RFCSMXIOHelper
												.processCardIOResult(ioResult)) {
											result = true;
										}

									}
								}
							}
						} else {
							System.out
									.println("aid is different from actviceID.");
							// If another application is active, the method counts it as success
							// and sends nothing.
							result = true;
						}
					} else {
						System.out.println("no active app.");
						result = true;
					}
				} else {
					// A failed active-application read returns false, and so does the failed PSE
					// selection below.
					return result;
				}
			} else {
				return result;
			}
			return result;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Rethrows the given throwable without wrapping it, checked or not.
	 * */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// At each call site T is inferred as RuntimeException and the cast is erased, so the
		// original throwable is thrown as it is. The RuntimeException return type only lets
		// callers write throw.
		throw (T) t;
	}
}
