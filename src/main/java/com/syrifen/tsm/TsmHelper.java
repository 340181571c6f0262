/*
 * Declares the abstract contract for a secure-element download helper: lifecycle calls, a download
 * start that reports through ProgressListener, status and SE info queries, listener registration,
 * and the TsmInfo value holder.
 */
package com.syrifen.tsm;

public abstract class TsmHelper {

    public static class TsmInfo {
        public String cardNo;
        public String seid;
        public String cardInfo;
        public String cardType;

        {
            // Every field starts as the string "0", so a new TsmInfo holds no null until a caller
            // assigns one.
            this.cardInfo = "0";
            this.cardNo = "0";
            this.seid = "0";
            this.cardType = "0";
        }
    }

    public interface ProgressListener {
        void onProgress(float value);

        void onStateChange(int state, int percent);
    }

    public abstract void release();
    public abstract void reset();
    public abstract void stop();
    public abstract int startDownload(ProgressListener listener);
    public abstract boolean isActive();
    public abstract void activate();

    public abstract int getStatus();
    public abstract TsmInfo getSeInfo();
    public abstract float getProgress();
    public abstract void addListener(ProgressListener l);
    public abstract void removeListener(ProgressListener l);

}
