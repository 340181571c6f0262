/*
 * Plain holder for one application's AID and its default-selection byte.
 */
package com.solrilio.transit.crs;

/**
 * A transit application of the CRS list: its AID and whether it is the default one.
 */
public class TransitApp {
	private byte[] aid;
	/**
	 * Kept as a raw byte, not a boolean, so the stored flag value is kept unchanged.
	 */
	private byte isDefaultSelect;

	public byte[] getAid() {
		return aid;
	}

	public void setAid(byte[] aid) {
		this.aid = aid;
	}

	public byte getIsDefaultSelect() {
		return isDefaultSelect;
	}

	public void setIsDefaultSelect(byte isDefaultSelect) {
		this.isDefaultSelect = isDefaultSelect;
	}
}
