/*
 * Plain holder of three strings with no parsing or validation; each value stays null until its
 * setter runs.
 */
package com.solrilio.cash;

/**
 * Card number, expiry date and issue date of the e-cash card.
 */
public class EcashCardInfo {
	private String cardNO;
	private String indate;
	private String createDate;

	public String getCardNO() {
		return cardNO;
	}

	public void setCardNO(String cardNO) {
		this.cardNO = cardNO;
	}

	public String getIndate() {
		return indate;
	}

	public void setIndate(String indate) {
		this.indate = indate;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
}
