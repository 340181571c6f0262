/*
 * Declares two layers of CRS access. The prepare methods only return command bytes, while the
 * methods that take an RFCSMXIO send commands and report the outcome as a boolean or a list.
 * Activation and deactivation each come in a plain form and a 4S4 form.
 */
package com.solrilio.cash;

import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;

import java.util.List;

/**
 * Commands of the CRS applet: select it, activate or deactivate a payment application, and read
 * the application list.
 */
public interface CRSHelper {

	public byte[] prepareSelectCRSAPDU();

	public byte[] prepareActivationPayAPDU(byte[] aid);

	public byte[] prepareActivationPay4S4APDU(byte[] aid);

	public byte[] prepareDeactivationPayAPDU(byte[] aid);

	public byte[] prepareDeactivationPay4S4APDU(byte[] aid);

	public boolean activatePay(RFCSMXIO io, byte[] aid);

	public boolean activatePay4S4(RFCSMXIO io, byte[] aid);

	public boolean deactivatePay(RFCSMXIO io, byte[] aid);

	public boolean deactivatePay4S4(RFCSMXIO io, byte[] aid);

	public byte[] prepareGetAppListAPDU(byte moreFlag, byte[] kernelID, byte[] aid);

	public boolean selectCRS(RFCSMXIO io);

	public PaymentApp getDefaultPaymentApp(List apps);

	/**
	 * Turns raw response bytes into the untyped List that getDefaultPaymentApp accepts.
	 */
	public List decodeResult(byte[] data);

	public List getAppList(RFCSMXIO io);
}
