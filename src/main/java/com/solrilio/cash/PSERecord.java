/*
 * Plain holder; the defaults are false and 0, so an unset record reads as absent at record 0.
 */
package com.solrilio.cash;

/**
 * Whether an application is in the PSE, and the record number where it is, or where the search
 * ended.
 */
public class PSERecord {
	private boolean exist;
	private int recordNO;

	public boolean isExist() {
		return exist;
	}

	public void setExist(boolean exist) {
		this.exist = exist;
	}

	public int getRecordNO() {
		return recordNO;
	}

	public void setRecordNO(int recordNO) {
		this.recordNO = recordNO;
	}
}
