/*
 * Checked exception that carries an int error code along with an optional message and cause. The
 * constants give the codes used for Bluetooth failures. Every constructor takes the code, and it
 * can be read or replaced later through getmErrorCode and setmErrorCode.
 */
package com.sollanex.tkb.btjar.exception;

public class BTException extends Exception {

	/**
	 * 当前设备正在连接
	 */
	public static final int BLUETOOTH_ERROR_CODE_1000 = 1000;

	/**
	 * 当前不是兼容版本
	 */
	public static final int BLUETOOTH_ERROR_CODE_1001 = 1001;

	/**
	 * 扫描异常
	 */
	public static final int BLUETOOTH_ERROR_CODE_1002 = 1002;

	/**
	 * 请打开蓝牙再继续
	 */
	public static final int BLUETOOTH_ERROR_CODE_1003 = 1003;

	/**
	 * 蓝牙未打开
	 */
	public static final int BLUETOOTH_ERROR_CODE_1004 = 1004;

	/**
	 * Any int is accepted here, not only the listed constants.
	 */
	private int mErrorCode;

	public BTException(int errorCode) {
		mErrorCode = errorCode;
	}

	public BTException(String message, int errorCode) {
		super(message);
		mErrorCode = errorCode;
	}

	public BTException(String message, Throwable cause, int errorCode) {
		super(message, cause);
		mErrorCode = errorCode;
	}

	public BTException(Throwable cause, int errorCode) {
		super(cause);
		mErrorCode = errorCode;
	}

	public int getmErrorCode() {
		return mErrorCode;
	}

	public void setmErrorCode(int mErrorCode) {
		this.mErrorCode = mErrorCode;
	}

}
