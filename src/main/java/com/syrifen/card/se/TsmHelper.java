/*
 * Process-wide singleton that serializes secure element access. beginTransmit takes channelLock,
 * lazily creates and connects a TSMSEService for the current AID and seType, and returns a
 * CardSession whose transceive forwards APDUs. endTransmit schedules a disconnect one second later
 * on a private handler thread and releases the lock. A new beginTransmit within that second
 * cancels the pending disconnect and reuses the open service. setAid drops the service when the
 * AID changes, so the next session reopens with the new AID.
 */
package com.syrifen.card.se;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.syrifen.card.CardConfig;
import com.syrifen.card.CardSession;
import com.application.AppLog;
import com.application.util.DeviceInfo2;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.simalliance.openmobileapi.SEService;

public class TsmHelper implements android.os.Handler.Callback {

    private  final boolean supportsMocam;

    private int seType        = 2;
    private boolean  active   = true;
    private String aid = null;
    private byte[] aidBytes = null;
    private String info;
    private BaseSeService seService;
    private static TsmHelper instance;
    /**
     * Monitor the caller waits on until the service callback reports a connection.
     */
    private Object waitLock = new Object();
    private Lock channelLock = new ReentrantLock();

    private HandlerThread handlerThread = new HandlerThread("TsmHelperImpl[HandlerThread]");
    private Handler handler;

    private TsmHelper() {
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        supportsMocam = TSMSEService.isSupportMocam(getContext());
        AppLog.info("TsmHelper", "isSupportMocam  " + supportsMocam + " " + DeviceInfo2.bytesToHex(aidBytes));
    }

    // 1 selects the eSE reader, anything else the SIM/UICC reader
    public void setSeType(int seType) {
        if (seType == 1) {
            this.seType = seType;
        }else {
            this.seType = 2;
        }
    }

    public void setAid(String aid) {
        // A different non-null AID releases the current service, because TSMSEService keeps an
        // open channel regardless of AID.
        if (aid != null && !aid.equals(this.aid)) {
            resetChannel();
        }
        this.aid = aid;
        this.aidBytes = DeviceInfo2.hexToBytes(aid);

    }

    public static synchronized TsmHelper getInstance() {
        if (instance == null) {
            instance = new TsmHelper();
        }
        return instance;
    }

    // creates the SE service on the handler thread and waits until it is connected
    private void openSeChannel(final int seType) {
        try {
            // The monitor is held from posting until wait, and the callback also synchronizes on
            // it, so it cannot notify before the caller waits and the wakeup is never lost.
            synchronized (waitLock) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A leftover service is closed before a new one replaces it, so only
                            // one binding stays alive.
                            if (seService != null) {
                                if (seService.isConnected()) {
                                    seService.closeChannel();
                                }
                                seService = null;
                            }
                            seService = new TSMSEService(getContext()) {
                                @Override
                                public void serviceConnected(SEService service) {
                                    AppLog.warn("TSMSEService serviceConnected " + service);
                                    super.serviceConnected(service);
                                    synchronized (waitLock) {
                                        AppLog.warn("notify...");
                                        waitLock.notify();
                                    }
                                }
                            };
                        }
                    });
                    try {
                        AppLog.warn("wait...");
                        // Waits at most 10 seconds; on timeout it still goes on and tries to open
                        // the channel.
                        waitLock.wait(10000);
                    } catch (InterruptedException e) {
                        AppLog.debug("Exception", e.getLocalizedMessage(), e);
                    }
                }
                // If seService is still null here, the NullPointerException is caught and logged
                // and no channel is open.
                SystemClock.sleep(100);
                AppLog.debug("to openChannel " + seType);
                AppLog.debug("openChannel "+ seService.openChannel(aidBytes,seType));
            }
        } catch (Exception e) {
            AppLog.warn(LOG_TAG, e.getMessage(), e);
        }
    }



    @Override
    public boolean handleMessage(Message msg) {
        try {
            boolean handled = false;
            switch (msg.what) {

                case EVENT_DISC_SE:{
                    // tryLock skips the release while a transmission holds the lock, so a session
                    // started just before this message keeps its service.
                    if (channelLock.tryLock()) {
                        releaseChannel();
                        channelLock.unlock();
                    }
                    handled = true;
                    break;
                }
            }
            return handled;
        } catch (Exception e) {
            AppLog.warn(LOG_TAG, e.getMessage(), e);
        }
        return false;
    }

    public String getAid() {
        return aid;
    }

    public CardSession beginTransmit() {
        // Returns null without locking when called from the thread with id 1; opening below can
        // block for about 10 seconds.
        if (Thread.currentThread().getId() == 1) {
            AppLog.info("beginTransmit cant run at main Thread ");
            return null;
        }
        channelLock.lock();
        if (handler != null) {
            // Cancels a disconnect scheduled by the previous endTransmit, so the open service is
            // reused.
            handler.removeMessages(EVENT_DISC_SE);
        }
        AppLog.debug("beginTransmit");
        if (seService == null) {
            openSeChannel(seType);
        }

        // The caller must call endTransmit on this same thread, because channelLock is a
        // ReentrantLock held until then.
        return new TsmChannel();
    }

    private class  TsmChannel implements CardSession {

        @Override
        public byte[] transceive(byte[] data) {
            return transmit(data);
        }

        @Override
        public String getInfo() {
            return info;
        }

        @Override
        public void endTransmit() {
            // The disconnect is delayed by one second, so back-to-back sessions skip reopening the
            // service.
            if (seService != null) {
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(EVENT_DISC_SE, 1000);
                }else{
                	releaseChannel();
                }
            }
            channelLock.unlock();
            AppLog.debug("endTransmit");
        }

        @Override
        public String toString() {
            return String.format("Channel:A:%s,%s ,%d  @%d", getAid(), getInfo(), seType, hashCode());
        }
    }

    /**
     * If closeChannel throws, seService stays set and the next beginTransmit reuses it.
     */
    private void  releaseChannel() {
        if (seService != null) {
            try {
                seService.closeChannel();
                seService = null;
                AppLog.debug("TSMSEBaseService.closeChannel");
            } catch (Exception e) {
                AppLog.warn(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    public void resetChannel() {
        releaseChannel();
    }

    /**
     * Uses the current aidBytes for every APDU; returns null when no service exists.
     */
    private byte[] transmit(byte[] data){
        if (seService != null) {
            return seService.transmit(aidBytes,data);
        }
        return null;
    }

    private Context getContext() {
        return CardConfig.getContext().getApplicationContext();
    }

    private static final String LOG_TAG = "TsmHelper";
    // message that closes the SE channel after a transmission ended
    private static final int EVENT_DISC_SE = 17;

}
