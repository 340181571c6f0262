/*
 * Lombok bean for the purse files returned by RHGTransitEPurse.retrivelPurseInfo; most values are
 * kept as strings, the two application dates as java.util.Date, and one-byte codes as byte.
 */
package com.solrilio.android.sdk.transit;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * The e-purse's issuer, application and card holder files.
 */
@Getter
@Setter
public class PurseInfo {
	private byte appType;
	private byte appVersion;
	private String issueID;
	private String purseID;
	/**
	 * The names appBeginData and appEfectData stand as written, so Lombok generates
	 * getAppBeginData and getAppEfectData.
	 */
	private Date appBeginData;
	private Date appEfectData;
	private String appFCI;
	private String deposit;
	private String appSequenceNumber;
	private String sellCardTime;
	private String cardMainType;
	private String cardSubType;
	private String cardMarking;
	private String inspectionDate;
	private String appStartMarking;
	private String appBitmap;
	private String lastLoadDate;
	private String loadNum;
	private String bitmapData;
	private String cityID;
	private String industryID;
	private String interconnectionMarking;
	private byte cardType;
	private byte issueEmploye;
	private String cardHolderName;
	private String cardHolderID;
	private byte cardHolderIDType;
}
