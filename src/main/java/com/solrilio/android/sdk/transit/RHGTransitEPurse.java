/*
 * Contract for e-purse operations, most of them keyed by the applet AID. A load takes two calls in
 * order: initForLoad returns the CreditForLoadReq that, once tradeTime and mac2 are filled in,
 * goes into creditForLoad.
 */
package com.solrilio.android.sdk.transit;

/**
 * The transit e-purse on a card or secure element: activation in the CRS, balance, records, the
 * load (initialize / credit) and raw APDUs to the selected purse.
 */
public interface RHGTransitEPurse {

	public boolean activeTransit(byte[] aid);

	public CreditForLoadResp creditForLoad(CreditForLoadReq req);

	public float getBalance(byte[] aid);

	public CreditForLoadReq initForLoad(InitForLoadReq req);

	public boolean isCardConnected();

	public boolean isDefaultTransit(byte[] aid);

	public boolean isInstall(byte[] aid);

	public boolean isPersonalized(byte[] aid);

	public byte[] readRecord(byte[] aid, byte sfi);

	public TransLog[] readTranLogs(byte[] aid);

	public String retrieveAccessToken(byte[] equipmentID);

	public String retrieveAccessToken(byte[] equipmentID, byte[] appOdf);

	/**
	 * The method name is spelled retrivelPurseInfo, and implementers must match it exactly.
	 */
	public PurseInfo retrivelPurseInfo(byte[] aid);

	public void shutdown();

	public byte[] transit(byte[] apdu);

	public boolean verifyPin(byte[] aid, String pin);
}
