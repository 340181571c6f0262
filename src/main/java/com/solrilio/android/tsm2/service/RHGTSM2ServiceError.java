/*
 * A single message string serves as the whole error state: null means no error. The Binder proxies
 * use readFromParcel to update the caller's instance in place, and CREATOR builds a new one on the
 * service side.
 */
package com.solrilio.android.tsm2.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The error a TSM service call reports back (the call's inout parameter). throwException throws
 * it when one was set.
 */
public class RHGTSM2ServiceError implements Parcelable {
	private String message;

	public RHGTSM2ServiceError() {
	}

	public void setError(String message) {
		this.message = message;
	}

	/**
	 * Does nothing when no message was set, so callers can call it after every service call.
	 */
	public void throwException() throws Exception {
		if (message != null) {
			throw new Exception(message);
		}
	}

	/**
	 * Overwrites any earlier message, null included, so a reply with no error clears a previous
	 * one.
	 */
	public void readFromParcel(Parcel in) {
		message = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(message);
	}

	public static final Creator<RHGTSM2ServiceError> CREATOR = new Creator<RHGTSM2ServiceError>() {
		public RHGTSM2ServiceError createFromParcel(Parcel in) {
			RHGTSM2ServiceError error = new RHGTSM2ServiceError();
			error.readFromParcel(in);
			return error;
		}

		public RHGTSM2ServiceError[] newArray(int size) {
			return new RHGTSM2ServiceError[size];
		}
	};
}
