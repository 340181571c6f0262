/*
 * Each method forwards to exactly one AppRecord member and adds no state or checks, so all
 * behaviour comes from AppRecord.
 */
package com.solrilio.cash;

import com.solrilio.transit.crs.AppRecord;

/**
 * A payment application of the CRS or PSE list: the same record as AppRecord, under the names
 * the cash services use.
 */
public class PaymentApp extends AppRecord {

	public void setPriorID(byte priorID) {
		setPriority(priorID);
	}

	public byte getPriorID() {
		return getPriority();
	}

	/**
	 * The bytes are stored as AppRecord's raw data.
	 */
	public void setApkPackge(byte[] apkPackage) {
		setRawData(apkPackage);
	}

	public int disassemble(byte[] data, short offset) {
		return parseFci(data, offset);
	}

	public String getAid() {
		return getAidHex();
	}
}
