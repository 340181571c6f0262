package com.zallerix.rfcepayment.globalplatform;

/**
 * A GlobalPlatform security domain with an open secure channel, handed in by the caller of
 * CrsTransitCardIO; it wraps the STORE DATA commands sent to the card.
 */
public interface GPSecurityDomain {

	/**
	 * Returns the command APDU apdu[offset..offset+length) wrapped for the secure channel.
	 */
	public byte[] cryptAPDU(byte[] apdu, int offset, int length);
}
