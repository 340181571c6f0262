package android.nfc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the vendor framework's android.nfc.MultiSERoutingInfo (not in AOSP; outside code
 * that no registry serves): an entry of the multi-SE routing table that IMultiSERouting passes
 * through a parcel. The app reads none of its fields, so it carries none.
 */
public class MultiSERoutingInfo implements Parcelable {

    public static final Creator<MultiSERoutingInfo> CREATOR = new Creator<MultiSERoutingInfo>() {
        @Override
        public MultiSERoutingInfo createFromParcel(Parcel in) {
            return new MultiSERoutingInfo();
        }

        @Override
        public MultiSERoutingInfo[] newArray(int size) {
            return new MultiSERoutingInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
