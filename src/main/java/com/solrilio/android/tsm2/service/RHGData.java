/*
 * Carries two strings across Binder as a Parcelable. writeToParcel and the Parcel constructor must
 * keep the same field order, and CREATOR is what the Stub classes use to rebuild it on the service
 * side.
 */
package com.solrilio.android.tsm2.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the TSM service needs to run one TSM request: the function caller id and service id that
 * the OTA server gave for it.
 */
public class RHGData implements Parcelable {
	private String functionCallerID;
	private String serviceID;

	public RHGData() {
	}

	/**
	 * Reads functionCallerID before serviceID, the order writeToParcel writes them; null values
	 * survive the round trip.
	 */
	protected RHGData(Parcel in) {
		functionCallerID = in.readString();
		serviceID = in.readString();
	}

	public String getFunctionCallerID() {
		return functionCallerID;
	}

	public void setFunctionCallerID(String functionCallerID) {
		this.functionCallerID = functionCallerID;
	}

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(functionCallerID);
		dest.writeString(serviceID);
	}

	/**
	 * Required by Parcelable; createFromParcel delegates to the protected constructor.
	 */
	public static final Creator<RHGData> CREATOR = new Creator<RHGData>() {
		public RHGData createFromParcel(Parcel in) {
			return new RHGData(in);
		}

		public RHGData[] newArray(int size) {
			return new RHGData[size];
		}
	};
}
