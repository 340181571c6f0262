/*
 * A SugarRecord entity describing one card: its seid, aid, card number, city, image id, channel
 * type, balance and cos version, plus an updateTime in epoch milliseconds. The setters for channel
 * type, aid, card number, city number, cos version and balance restamp updateTime with the current
 * time; the remaining setters do not.
 */
package com.syrifen.card.table;

import com.orm.SugarRecord;

public class CardInfo extends SugarRecord{
	
	private String seid;
	private String aid;
	private String cardNo;
	private String cityNo;
	private String cityName;
	private int cardImageId;
	private int channelType; 
	private int balance;
	private int accBalance;
	private int cosver;
	private long updateTime;
	private boolean active;
	private boolean exsit;
	
	/**
	 * Uses the device clock, so updateTime reflects the latest change to a stamping field, not the
	 * moment the record was saved.
	 */
	private void updateTime(){
		this.updateTime = System.currentTimeMillis();
	}

	public int getChannelType() {
		return channelType;
	}
	
	public long getUpdateTime() {
		return updateTime;
	}

	public String getAid() {
		return aid;
	}

	public String getCardNo() {
		return cardNo;
	}

	public String getCityNo() {
		return cityNo;
	}

	public int getCosver() {
		return cosver;
	}

	public int getBalance(){
		return balance;
	}

	public void setChannelType(int channelType) {
		this.channelType = channelType;
		this.updateTime();
	}
	

	/**
	 * Stores the given value as is; a later call to any stamping setter replaces it.
	 */
	public void setUpdateTime(long timestamp) {
		this.updateTime = timestamp;
	}

	public void setAid(String aid) {
		this.aid = aid;
		this.updateTime();
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
		this.updateTime();
	}

	public void setCityNo(String cityNo) {
		this.cityNo = cityNo;
		this.updateTime();
	}

	public void setCosver(int cosver) {
		this.cosver = cosver;
		this.updateTime();
	}

	public void setBalance(int balance) {
		this.balance = balance;
		this.updateTime();
	}
	
	public String getCityName() {
		return cityName;
	}

	public int getCardImageId() {
		return cardImageId;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public void setCardImageId(int cardImageId) {
		this.cardImageId = cardImageId;
	}

	public void setExsit(boolean exsit) {
		this.exsit = exsit;
	}
	
	public String getSeid() {
		return seid;
	}

	public void setSeid(String seid) {
		this.seid = seid;
	}
	
	public boolean isExsit() {
		return exsit;
	}

}
