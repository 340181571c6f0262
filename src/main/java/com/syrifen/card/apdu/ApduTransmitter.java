/*
 * Sends each hex APDU of a comma separated list through a CardSession in order and joins the hex
 * replies with commas, so "A,B" answered by 9000 and 6A82 yields "9000,6A82"; a null or empty list
 * returns null.
 */
package com.syrifen.card.apdu;

import android.text.TextUtils;

import com.syrifen.card.CardSession;
import com.application.AppLog;
import com.application.util.DeviceInfo2;

import java.io.IOException;
import java.util.Arrays;

public class ApduTransmitter {

	// sends a comma separated list of hex APDUs and returns the responses joined the same way
	public static String transmitApduList(String apduCmdList,CardSession session) throws IOException {
		String dataStr = null;
		if (TextUtils.isEmpty(apduCmdList)) {
			AppLog.warn("apdu_list isEmpty ");
		}else {
			dataStr = "";
			AppLog.trace("transit    ---start",apduCmdList);
			String[] split = apduCmdList.split(",");
			for (String apdu : split) {
				AppLog.verbose("transit", apdu);
				byte[] receive = session.transceive(DeviceInfo2.hexToBytes(apdu));
				// A null reply aborts the whole list with IOException and discards the earlier
				// replies; ending the session stays with the caller.
				if (receive == null) {
					throw new IOException("transmit fail");
				}
				String recerivedStr = DeviceInfo2.bytesToHex(receive);
				AppLog.debug("transit", Arrays.toString(receive));
				if (TextUtils.isEmpty(dataStr)) {
					dataStr = recerivedStr;
				}else {
					dataStr += ("," + recerivedStr);
				}
			}
			AppLog.trace("transit    ----  end",dataStr);
		}
		return dataStr;
	}
}
