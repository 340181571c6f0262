package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK (not served): request settings. The stand-in always makes
 * one attempt with the address, so it reads none of them.
 */
public class LocationClientOption {

    public enum LocationMode {
        /**
         * Baidu's enum also has Hight_Accuracy and Device_Sensors; only Battery_Saving exists
         * here.
         */
        Battery_Saving
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
    }

    public void setScanSpan(int scanSpan) {
    }

    public void setIsNeedAddress(boolean needAddress) {
    }

    public void setOpenGps(boolean openGps) {
    }

    public void setLocationNotify(boolean notify) {
    }

    public void setIsNeedLocationDescribe(boolean needDescribe) {
    }

    public void setIsNeedLocationPoiList(boolean needPoiList) {
    }

    public void setIgnoreKillProcess(boolean ignore) {
    }

    public void SetIgnoreCacheException(boolean ignore) {
    }

    public void setEnableSimulateGps(boolean enable) {
    }
}
