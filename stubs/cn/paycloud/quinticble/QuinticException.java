package cn.paycloud.quinticble;

/**
 * Stand-in for the PayCloud Quintic BLE SDK (outside code that no registry serves): its error.
 */
public class QuinticException extends Exception {

	public QuinticException(String message) {
		super(message);
	}
}
