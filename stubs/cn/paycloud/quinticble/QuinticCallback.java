package cn.paycloud.quinticble;

/**
 * Stand-in for the PayCloud Quintic BLE SDK (outside code that no registry serves): the result
 * callback of an asynchronous call; subclasses take what they need.
 */
public class QuinticCallback<T> {

	public void onComplete(T result) {
	}

	public void onError(QuinticException e) {
	}
}
