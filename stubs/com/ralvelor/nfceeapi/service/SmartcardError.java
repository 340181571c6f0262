package com.ralvelor.nfceeapi.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the vendor SE service's SmartcardError (outside code that no registry serves): the
 * out parameter of ISmartcardService's calls, the class name and message of the service's error,
 * carried through the parcel in that order.
 */
public class SmartcardError implements Parcelable {

    private String mClazz;

    private String mMessage;

    public SmartcardError() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mClazz);
        out.writeString(mMessage);
    }

    public void readFromParcel(Parcel in) {
        mClazz = in.readString();
        mMessage = in.readString();
    }
}
