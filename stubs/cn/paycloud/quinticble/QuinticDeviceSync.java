package cn.paycloud.quinticble;

import device.TransitCard;

/**
 * Stand-in for the PayCloud Quintic BLE SDK (outside code that no registry serves): the reader's
 * blocking calls, passing APDUs to its simulated card once the card is powered.
 */
public class QuinticDeviceSync {

	private final TransitCard card;
	private volatile boolean powered;

	QuinticDeviceSync(TransitCard card) {
		this.card = card;
	}

	public void smartCardPowerOn() {
		powered = true;
	}

	public void smartCardPowerOff() throws QuinticException {
		powered = false;
	}

	public byte[] smartCardTransmission(byte[] apdu) throws QuinticException {
		if (!powered) {
			throw new QuinticException("card not powered");
		}
		return card.transmit(apdu);
	}
}
