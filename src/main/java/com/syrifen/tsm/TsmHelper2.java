/*
 * Declares a secure-element card helper: setup through init, applet installation and
 * personalization reported through StatusListener, order activation, accessors for SEID, AID,
 * channel and card data, and getState, reset and release.
 */
package com.syrifen.tsm;

/**
 * TSM 辅助类
 *
 */
public abstract class TsmHelper2 {

    /**
     * Both callbacks receive a stage code; TsmHelperImpl passes its state field at the moment the
     * step finishes.
     */
    public interface StatusListener {
        void onSuccess(int state);
        void onFailure(int state);
    }

    public abstract boolean isSupported();

    public abstract boolean activateCard(String orderNum);

    public abstract String getAppletVersion();

    public abstract String getSeid();

    public abstract void setSeid(String seid);
    
    public abstract String getCardData();

    public abstract void setChannel(String channel);
    
    public abstract void init(boolean dir, String aid, StatusListener listener);

    public abstract void loadApplet(StatusListener listener);

    public abstract void loadPersonalize(StatusListener listener);
    
    public abstract void setAid(String aid);
    
    public abstract String getCplc();
    
    public abstract void reset();
    
    public abstract int getState();

    public abstract void release();
}
