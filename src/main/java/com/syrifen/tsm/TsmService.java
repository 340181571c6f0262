/*
 * Runs a bound Android service that drives a secure-element card download through TsmHelper2 in
 * steps: SDK init, applet load, personalization and a final activation check. Each step is a
 * message that dispatchMessage handles in order on one HandlerThread. SDK callbacks post the next
 * message, while failures and timeouts post a release and a reset. Shared flags (busy,
 * downloading, restartPending, initFailed, needsInit) connect the public methods, reached through
 * LocalBinder, with the handler. A timed message chain animates progress toward each step's target
 * for the registered listeners. The service also watches NFC adapter state, installs downloaded
 * APKs and posts payment results received from TkballService.
 */
package com.syrifen.tsm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.syrifen.AppContext;
import com.syrifen.account.AccountAdapter;
import com.syrifen.card.CardAdapter;
import com.syrifen.card.CardAdapterImpl;
import com.syrifen.card.CardConstants;
import com.syrifen.card.CardHelper;
import com.syrifen.card.table.CardInfo;
import com.syrifen.fragment.OrderInfo;
import com.syrifen.jilintong.R;
import com.syrifen.jilintong.TkballService;
import com.syrifen.nfc.NfcHelper;
import com.syrifen.util.DateUtil;
import com.syrifen.util.DownloadUtil;
import com.syrifen.util.NotificationHelper;
import com.application.AppLog;
import com.application.client.ApiClient;
import com.application.util.AllInfoUtil;
import com.orm.SugarRecord;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TsmService extends Service {
    /**
     * Both are created in onCreate; every dispatchMessage call runs serially on this looper's
     * HandlerThread, so the order of messages is the order of steps.
     */
    private volatile Looper workerLooper;
    private volatile ServiceHandler messageHandler;

    /**
     * When the adapter is turning off it only releases the SDK; when it comes on it releases and
     * then queues init RETRY_INIT_SE_DELAY (3000 ms) later.
     */
    class NfcStateReceiver extends BroadcastReceiver {

        public void registerReceiver(Context context) {
            IntentFilter intent = new IntentFilter();
            intent.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
            context.registerReceiver(this, intent);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            AppLog.info(TAG, "onReceive: " + action);

            if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(action)) {
                final int state;
                // EXTRA_ADAPTER_STATE exists only from API 18; older devices get 0, which matches
                // no NfcAdapter state constant and selects the branch that checks
                // NfcHelper.isNfcEnabled. On API 18 and later a missing extra gives -1, and
                // nothing is posted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, -1);
                } else {
                    state = 0;
                }

                AppLog.info(TAG, "EXTRA_ADAPTER_STATE: " + state);
                if (NfcAdapter.STATE_TURNING_OFF == state) {
                    messageHandler.sendEmptyMessage(MSG_RELEASE_SDK);
                } else if (0 == state) {
                    if (NfcHelper.isNfcEnabled(context)) {
                        messageHandler.sendEmptyMessage(MSG_RELEASE_SDK);
                        messageHandler.sendEmptyMessageDelayed(MSG_INIT_SDK, RETRY_INIT_SE_DELAY);
                    }
                } else if (NfcAdapter.STATE_ON == state) {
                    messageHandler.sendEmptyMessage(MSG_RELEASE_SDK);
                    messageHandler.sendEmptyMessageDelayed(MSG_INIT_SDK, RETRY_INIT_SE_DELAY);
                }
            }
        }
    }

    /**
     * Codes 0 to 6 drive the download sequence, the 0xf0 group reports results, 0x10 is the
     * progress tick and 0x20 the server refresh; they must stay distinct because dispatchMessage
     * switches on what alone.
     */
    public static final int MSG_RELEASE_SDK = 0;
    public static final int MSG_INIT_SDK = 1;
    public static final int MSG_STOP = 2;
    public static final int MSG_DOWNLOAD_START = 3;
    public static final int MSG_DOWNLOAD_COMPLETE = 4;

    public static final int MSG_DOWNLOAD_FINISHED = 0xf0;
    public static final int MSG_COMPLETE_FAIL = 0xf1;
    public static final int MSG_INIT_TIMEOUT = 0xf2;
    public static final int MSG_SERVER_UPDATE = 0x20;
    public static final int MSG_PROGRESS_UPDATE = 0x10;
    /**
     * This is not a message code but the age in milliseconds (3,000,000) after which onCreate asks
     * for a server refresh.
     */
    public static final int MSG_ISSUE_DELAY = 50 * 60 * 1000; // 50 minutes
    private static final int MSG_CREATE_ORDER = 5;
    private static final int MSG_CHECK_SE_STATE = 6;

    private static final long RETRY_INIT_SE_DELAY = 3000;
    private TsmHelper2 tsmManager;
    private ApiClient deviceConfig;
    private TsmPrefs prefs;
    private String cachedCardNo;
    private float progress;
    private float targetProgress;
    /**
     * True while an SDK call waits for its callback; requestReset refuses to release while it is
     * set.
     */
    private boolean busy = false;
    private List<TsmHelper.ProgressListener> listeners = new ArrayList<>();
    /**
     * True from startDownload until the finish, fail or timeout step; it decides whether a
     * successful init continues the download and whether progress ticks keep running.
     */
    private Boolean downloading = false;
    /**
     * Passed to init; it becomes false after an init that completes while not downloading, and
     * true again after an applet load succeeds.
     */
    private boolean needsInit = true;
    /**
     * Holds the applet version read before personalization, which the finish step passes to
     * activateCard.
     */
    private String lastStatus = "0";
    // Set to true when requestReset is called; only cleared again when the
    // SE initialization callback succeeds.
    private boolean restartPending = false;
    // Set when the SE initialization fails; the follow-up state check then does
    // not start another initialization on its own.
    private volatile boolean initFailed = false;

    /**
     * Maps card and device state to a UI stage code and caches it in stage. A known card number
     * returns 4 at once. Otherwise a running download gives 3, and device status 1 gives 1, 3 or 5
     * give 3, 4 gives 2, 0 returns the last stage, 6 sets stage to 4 and returns the initial 4,
     * and any other status gives 1. Example: status 4 with no download returns 2 and leaves stage
     * at 2.
     */
    public int queryStatus() {
        int state = 4;
        if (!TextUtils.isEmpty(cardManager.getCardNo())) {
            stage = 4;
        } else {
            // Takes the helper from AppContext again, because MSG_RELEASE_SDK also replaces this
            // reference.
            tsmManager = AppContext.getInstance().getTsmDevice();
            int status = tsmManager.getState();
            AppLog.info(TAG, "mTsmHelper getStatus " + status);
            if (downloading) {
                state = stage = 3;
            } else {
                switch (status) {
                    case 0:
                        state = stage;
                        break;
                    case 1:
                        state = stage = 1;
                        break;
                    case 3:
                    case 5:
                        state = stage = 3;
                        break;
                    case 4:
                        state = stage = 2;
                        break;
                    case 6:
                        stage = 4;
                        break;
                    default:
                        state = stage = 1;
                        break;
                }
            }
        }
        return state;
    }

    /**
     * The last stage code, computed by queryStatus or set by the finish, fail and timeout steps;
     * it starts at 1.
     */
    private int stage = 1;
    private NotificationHelper progressDialog;

    public class LocalBinder extends Binder {
        public TsmService getService() {
            return TsmService.this;
        }
    }

    LocalBinder binder = new LocalBinder();

    public float getProgress() {
        return progress;
    }

    /**
     * Each call notifies listeners and, while downloading and below targetProgress, schedules
     * another tick in 100 ms that adds 0.01. Example: from 0.1 toward 0.36 this takes about 26
     * ticks, roughly 2.6 seconds, and then the chain stops until the next step raises the target.
     */
    private void setProgress(float p) {
        this.progress = p;

        if (listeners != null && listeners.size() > 0) {
            synchronized (listeners) {
                for (TsmHelper.ProgressListener listener : listeners) {
                    listener.onProgress(p);
                }
            }
        }

        if (downloading) {
            if (progress < targetProgress)
            {
                messageHandler.sendEmptyMessageDelayed(MSG_PROGRESS_UPDATE, 100);
            }
        }
    }

    /**
     * Tells every listener state 1 with 0 percent; the fail and timeout steps call it.
     */
    private void resetProgress() {
        if (listeners != null && listeners.size() > 0) {
            synchronized (listeners) {
                for (TsmHelper.ProgressListener listener : listeners) {
                    listener.onStateChange(1, 0);
                }
            }
        }
    }

    /**
     * Sends full progress and then state 0 to each listener; the stored progress becomes 1 only
     * when at least one listener is registered.
     */
    private void completeProgress() {
        if (listeners != null && listeners.size() > 0) {
            synchronized (listeners) {
                for (TsmHelper.ProgressListener listener : listeners) {
                    listener.onProgress(1f);
                    listener.onStateChange(0, 0);
                }
            }
            progress = 1f;
        }
    }

    private void notifyProgress(int state, int percent) {
        if (listeners != null && listeners.size() > 0) {
            synchronized (listeners) {
                for (TsmHelper.ProgressListener listener : listeners) {
                    listener.onStateChange(state, percent);
                }
            }
        }
    }

    /**
     * Registers the listener, sets aid and channel from the session device id, and queues card
     * creation when no download is running yet. The device state then picks the first step: 0
     * starts at init (0.1 toward 0.36), 1 at applet load (0.4 toward 0.63) and 4 at
     * personalization (0.7 toward 0.9). Other states only log and leave downloading unchanged. It
     * always returns 0.
     */
    public int startDownload(TsmHelper.ProgressListener listener) {
        addListener(listener);
        int state = tsmManager.getState();

        ApiClient config = AppContext.getInstance().getSession();
        String cardId = config.getDeviceId();
        String cityId = config.getDeviceId();
        tsmManager.setAid(cardId);
        tsmManager.setChannel(cityId);

        AppLog.info(TAG, "startDownload " + cardId + " " + state);
        // This is checked before the switch sets downloading, so a second call during a download
        // queues no second order.
        if (!downloading) {
            messageHandler.sendEmptyMessage(MSG_CREATE_ORDER);
        }
        switch (state) {
            case 0:
                downloading = true;

                messageHandler.sendEmptyMessage(MSG_INIT_SDK);
                targetProgress = 0.35999998f;
                setProgress(0.1f);
                break;

            case 1:
                downloading = true;

                messageHandler.sendEmptyMessage(MSG_DOWNLOAD_START);
                targetProgress = 0.63f;
                setProgress(0.4f);
                break;

            case 4:
                downloading = true;
                messageHandler.sendEmptyMessage(MSG_DOWNLOAD_COMPLETE);

                targetProgress = 0.9f;
                setProgress(0.7f);
                break;

            default:
                AppLog.info(TAG, "startDownload not need run,state = " + state);
                break;
        }

        return 0;
    }

    public void removeListener(TsmHelper.ProgressListener listener) {
        if (listeners != null && listeners.contains(listener)) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Duplicates are ignored, so each listener gets every event once.
     */
    public void addListener(TsmHelper.ProgressListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * While a reset is pending, it reports the card number cached before the reset rather than
     * asking the card manager again; any exception is logged and null is returned.
     */
    public TsmHelper.TsmInfo getSeInfo() {
        try {
            TsmHelper.TsmInfo info = new TsmHelper.TsmInfo();
            if (restartPending) {
                info.cardNo = cachedCardNo;
            } else {
                cachedCardNo = cardManager.getCardNo();
                info.cardNo = cardManager.getCardNo();
            }
            info.seid = getSeid();
            info.cardType = cardManager.getCardCode();
            info.cardInfo = cardManager.getCardNo();
            return info;
        } catch (Exception e) {
            AppLog.error("Exception", e.getLocalizedMessage(),e);
        }
        return null;
    }

    /**
     * Prefers the live value from the helper and falls back to the stored one, which is null if no
     * step has saved it.
     */
    public String getSeid() {
        String seid = tsmManager.getSeid();
        if (TextUtils.isEmpty(seid)) {
            seid = prefs.getSeid();
        }
        return seid;
    }

    /**
     * Runs only on the worker thread; SDK callbacks mostly set flags and post the next message
     * back here.
     */
    private void dispatchMessage(int what) {
        AppLog.info(TAG, "onHandleWhat " + Integer.toHexString(what));

        switch (what) {
            // Resets the helper and takes the reference from AppContext again, so later steps use
            // whatever instance it now returns.
            case MSG_RELEASE_SDK:
                tsmManager.reset();
                tsmManager = AppContext.getInstance().getTsmDevice();
                busy = false;
                break;

            case MSG_INIT_SDK:
                busy = true;
                String serialNumber = AppContext.getInstance().getSession().getDeviceId();

                // If no callback arrives within 10 seconds, MSG_INIT_TIMEOUT aborts the download;
                // both callbacks remove this message.
                messageHandler.sendEmptyMessageDelayed(MSG_INIT_TIMEOUT, 10 * 1000);
                // A stored seid is handed to the helper and the session before init runs.
                String seid = prefs.getSeid();
                if (!TextUtils.isEmpty(seid)) {
                    tsmManager.setSeid(seid);
                    deviceConfig.setSeid(seid);
                    AppLog.info(TAG, "load seid =");
                }
                // On success the code picks the next step by processCode. Below 3 it continues to
                // applet load and 4 to personalization, both after 10 seconds and only while
                // downloading; otherwise the SDK is released. 6 goes straight to the finish step.
                // 3, 5 and higher codes only clear the timeout. Queued step messages are removed
                // first, so a repeated init cannot run a step twice.
                tsmManager.init(needsInit, serialNumber, new TsmHelper2.StatusListener() {
                    @Override
                    public void onSuccess(int processCode) {
                        busy = false;
                        messageHandler.removeMessages(MSG_INIT_TIMEOUT);
                        restartPending = false;
                        initFailed = false;
                        AppLog.info(TAG, "init onSuccess " + processCode);

                        messageHandler.removeMessages(MSG_DOWNLOAD_START);
                        messageHandler.removeMessages(MSG_DOWNLOAD_COMPLETE);
                        messageHandler.removeMessages(MSG_DOWNLOAD_FINISHED);

                        if (processCode < 3) {
                            if (downloading) {
                                messageHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_START, 5000 * 2);
                            } else {
                                messageHandler.sendEmptyMessage(MSG_RELEASE_SDK);
                                needsInit = false;
                            }
                        } else if (processCode == 4) {
                            if (downloading) {
                                messageHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_COMPLETE, 5000 * 2);
                            } else {
                                messageHandler.sendEmptyMessage(MSG_RELEASE_SDK);
                                needsInit = false;
                            }
                        } else if (processCode == 6) {
                            // busy stays true until the finish step runs one second later.
                            busy = true;
                            messageHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_FINISHED, 1000);
                        }
                    }

                    @Override
                    public void onFailure(int processCode) {
                        // Marks the failure so that the state check queued by MSG_COMPLETE_FAIL
                        // does not start another init, which would otherwise repeat about once a
                        // second.
                        initFailed = true;
                        messageHandler.sendEmptyMessage(MSG_COMPLETE_FAIL);
                        messageHandler.removeMessages(MSG_INIT_TIMEOUT);
                        busy = false;
                    }
                });
                break;

            case MSG_STOP:
                tsmManager.release();
                break;

            case MSG_DOWNLOAD_START:
                targetProgress = 0.63f;
                setProgress(0.4f);
                busy = true;
                tsmManager.loadApplet(new TsmHelper2.StatusListener() {
                    @Override
                    public void onSuccess(int processCode) {
                        // Clears the stored card info so the finish step compares against an empty
                        // value and retries activation unless the card data is also empty; the
                        // seid is saved as soon as the applet load succeeds.
                        prefs.setCardInfo("");
                        prefs.setSeid(tsmManager.getSeid());
                        // Personalization follows 5 seconds later, and needsInit makes the next
                        // init call pass true.
                        messageHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_COMPLETE, 5000);
                        needsInit = true;
                        busy = false;
                    }

                    @Override
                    public void onFailure(int processCode) {
                        messageHandler.sendEmptyMessage(MSG_COMPLETE_FAIL);
                        busy = false;
                    }
                });
                break;

            case MSG_DOWNLOAD_COMPLETE:
                targetProgress = 0.90f;
                setProgress(0.7f);
                busy = true;
                // Keeps the version read before personalization for activateCard in the finish
                // step.
                lastStatus = tsmManager.getAppletVersion();
                tsmManager.loadPersonalize(new TsmHelper2.StatusListener() {
                    @Override
                    public void onSuccess(int processCode) {
                        prefs.setCardInfo("");
                        messageHandler.sendEmptyMessage(MSG_DOWNLOAD_FINISHED);
                        busy = false;
                    }

                    @Override
                    public void onFailure(int processCode) {
                        messageHandler.sendEmptyMessage(MSG_COMPLETE_FAIL);
                        busy = false;
                    }
                });
                break;

            case MSG_DOWNLOAD_FINISHED: {
                busy = true;
                // Reuses the seid local declared in the MSG_INIT_SDK case, which Java scopes to
                // the whole switch; it is assigned here before any use.
                seid = tsmManager.getSeid();
                if (!TextUtils.isEmpty(seid)) {
                    prefs.setSeid(seid);
                    deviceConfig.setSeid(seid);
                    // The seid is also written to the se_seid system setting, which onCreate reads
                    // when the preferences hold no seid; a failed write is only logged.
                    writeSetting("se_seid", seid);
                    AppLog.info(TAG, "got seid");
                }
                cachedCardNo = cardManager.getCardNo();
                String cardInfo = tsmManager.getCardData();
                // Activation runs only when the card data differs from the last stored value. When
                // isSupported is false, activateCard is tried only with a session token, and the
                // data is stored only if activation succeeds, so a failure retries on the next
                // finish. When it is supported, the data is stored directly.
                if (!prefs.getCardInfo().equals(cardInfo)) {
                    if (!tsmManager.isSupported()) {
                        if (!TextUtils.isEmpty(deviceConfig.getToken()) && tsmManager.activateCard(lastStatus)) {
                            AppLog.info(TAG, "Active success " + cardInfo);
                            prefs.setCardInfo(cardInfo);
                            Toast.makeText(this, R.string.se_active_success, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        AppLog.info(TAG, "check card is active   ");
                        prefs.setCardInfo(cardInfo);
                    }
                }
                // The download is over: a target of 0 stops the progress ticks, and listeners get
                // state 4 before the final full progress.
                targetProgress = 0.0f;
                stage = 4;
                downloading = false;

                cardManager.setChannel(0, CardConstants.TSM_AID, seid);

                notifyProgress(4, 0);
                AppLog.info(TAG, "All success ");
                completeProgress();
                busy = false;
                tsmManager.release();
                // A second later the card is checked, and init starts again if it cannot be
                // loaded.
                messageHandler.sendEmptyMessageDelayed(MSG_CHECK_SE_STATE, 1000);
                break;
            }

            // One progress tick; setProgress decides whether another follows.
            case MSG_PROGRESS_UPDATE:
                setProgress(progress + 0.01f);
                break;

            // Abort path for failed SDK callbacks: it releases the SDK, resets the listeners and
            // checks the card a second later. The timeout case below does the same without that
            // check.
            case MSG_COMPLETE_FAIL:
                targetProgress = 0.0f;
                stage = 0;
                downloading = false;
                AppLog.info(TAG, "Something fail");
                messageHandler.sendEmptyMessage(MSG_RELEASE_SDK);
                messageHandler.sendEmptyMessageDelayed(MSG_CHECK_SE_STATE, 1000);
                resetProgress();
                notifyProgress(4, 0);
                break;
            case MSG_INIT_TIMEOUT: {
                targetProgress = 0.0f;
                stage = 0;
                downloading = false;
                AppLog.info(TAG, "Something fail");
                messageHandler.sendEmptyMessage(MSG_RELEASE_SDK);
                resetProgress();
                notifyProgress(4, 0);
                break;
            }

            // Logs in again and records the time, which onCreate compares with MSG_ISSUE_DELAY.
            case MSG_SERVER_UPDATE: {
                AccountAdapter.getInstance().autoLogin();
                prefs.setUpdateTimestamp(System.currentTimeMillis());
            }
            break;
            // createCard runs on the AsyncTask thread pool so that it does not block the worker
            // thread; the map carries fixed city and pay flags plus the current seid.
            case MSG_CREATE_ORDER: {
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return runCreateCard(params);
                    }

                    protected Boolean runCreateCard(Void... params) {
                        Map<String, String> res = new HashMap<>();
                        res.put("city_id", "220200");
                        res.put("pay_flag", "0");
                        res.put("seid", getSeid());
                        cardManager.createCard(res);
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            break;
            // A null card helper means the card could not be loaded. Stored card info is then
            // cleared when a seid is also stored, so checkSeState goes straight to init, and init
            // is queued here unless the last init failed.
            case MSG_CHECK_SE_STATE: {
                CardHelper cardHelper = null;
                try {
                    cardHelper = cardManager.loadCardHelper(false);
                } catch (IOException e) {
                    AppLog.error("Exception", e.getLocalizedMessage(), e);
                }
                if (cardHelper == null) {
                    if (!TextUtils.isEmpty(prefs.getSeid()) && !TextUtils.isEmpty(prefs.getCardInfo())) {
                        prefs.setCardInfo("");
                    }
                    if (!initFailed) {
                        messageHandler.sendEmptyMessage(MSG_INIT_SDK);
                    }
                }
            }
            break;
            default:
                AppLog.warn(TAG, "Unknown meaasge " + what);
                break;
        }
    }

    private CardAdapter cardManager = CardAdapterImpl.getInstance();
    private static final String TAG = "TsmServiceTag";

    /**
     * Returns null if the setting does not exist and an empty string if the read throws.
     */
    private String readSetting(String key) {
        String item = "";
        try {
            item = Settings.System.getString(this.getContentResolver(), key);
        } catch (Exception e) {
            AppLog.error("Exception", e.getLocalizedMessage(),e);
        }
        return item;
    }

    /**
     * Writing Settings.System needs the write-settings permission; any exception is logged and
     * ignored.
     */
    private void writeSetting(String key, String value) {
        try {
            Settings.System.putString(this.getContentResolver(), key, value);
        } catch (Exception e) {
            AppLog.error("Exception", e.getLocalizedMessage(),e);
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            TsmService.this.dispatchMessage(msg.what);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The worker thread starts first, but messageHandler exists only after its looper is
        // fetched below, and the NFC receiver is registered after that so its callbacks always
        // find a handler.
        HandlerThread thread = new HandlerThread("TsmService" + "[HandlerThread]");
        thread.start();
        prefs = new TsmPrefs(this);
        tsmManager = AppContext.getInstance().getTsmDevice();
        deviceConfig = AppContext.getInstance().getSession();
        // The session device id comes from AllInfoUtil.getIMEI; startDownload later uses it as
        // both aid and channel.
        deviceConfig.setDeviceId(AllInfoUtil.getIMEI(this));
        // The seid comes from the preferences, or else from the se_seid system setting, and
        // becomes the card manager's channel even when it is still empty.
        String seid = prefs.getSeid();
        if (TextUtils.isEmpty(seid)) {
            seid = readSetting("se_seid");
        }
        cardManager.setChannel(0, CardConstants.TSM_AID, seid);
        if (!TextUtils.isEmpty(seid)) {
            tsmManager.setSeid(seid);
            deviceConfig.setSeid(seid);
            AppLog.info(TAG, "onCreate load seid");
        }

        // Get the HandlerThread's Looper and use it for our Handler
        workerLooper = thread.getLooper();
        messageHandler = new ServiceHandler(workerLooper);
        long timestamp = prefs.getUpdateTimestamp();
        // Refreshes when more than MSG_ISSUE_DELAY has passed since the last refresh and a token
        // exists; the stored default of 0 means the first start with a token always refreshes.
        if (System.currentTimeMillis() - timestamp > MSG_ISSUE_DELAY && !TextUtils.isEmpty(deviceConfig.getToken())) {
            messageHandler.sendEmptyMessage(MSG_SERVER_UPDATE);
        }
        nfcReceiver = new NfcStateReceiver();
        nfcReceiver.registerReceiver(this);
        // saveCardInfo inserts this card's database row only when no row with this aid and channel
        // 0 exists.
        saveCardInfo(CardConstants.TSM_AID, "", 0, "吉林通", R.drawable.jl);
        DownloadUtil.getInstance(getApplicationContext());
        setupTkballCallback();
        EventBus.getDefault().register(this);
    }

    /**
     * Clears initFailed so that this explicit call may init again. Without a stored seid or card
     * info it inits directly; otherwise MSG_CHECK_SE_STATE checks the card first.
     */
    public void checkSeState() {
        String seid = prefs.getSeid();
        String cardInfo = prefs.getCardInfo();
        initFailed = false;
        if (TextUtils.isEmpty(seid) || TextUtils.isEmpty(cardInfo)) {
            messageHandler.sendEmptyMessage(MSG_INIT_SDK);
        } else {
            messageHandler.sendEmptyMessage(MSG_CHECK_SE_STATE);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(nfcReceiver);
        nfcReceiver = null;
        tsmManager.reset();
        // Looper.quit drops pending messages, so queued steps and progress ticks never run after
        // this.
        workerLooper.quit();
    }

    public void requestReset() {
        // If we're not busy waiting for callback from SDK, release the
        // sdk instance. Otherwise, just log that the SDK is in use.
        if (!busy) {
            messageHandler.sendEmptyMessage(MSG_RELEASE_SDK);
            // Makes getSeInfo report the cached card number, and resumeState init again, until an
            // init succeeds.
            restartPending = true;
        } else {
            AppLog.error(TAG, "mUsing");
        }
    }

    /**
     * Queues init when a reset is pending or the device state is below 1, but not when an init is
     * already queued, which avoids a duplicate; otherwise listeners just get state 4.
     */
    public void resumeState() {
        if (restartPending || tsmManager.getState() < 1) {
            if (!messageHandler.hasMessages(MSG_INIT_SDK)) {
                messageHandler.sendEmptyMessage(MSG_INIT_SDK);
            }
        } else {
            notifyProgress(4, 0);
        }
    }

    private NfcStateReceiver nfcReceiver;

    /**
     * Returns true only when it inserted a row; the cityCode argument is stored through setSeid.
     */
    private static boolean saveCardInfo(String cardId, String cityCode, int channel, String cityName, int cardResource) {
        List<CardInfo> cards = SugarRecord.find(
                CardInfo.class,
                "AID=? and CHANNEL_TYPE = ?",
                cardId,
                String.valueOf(channel));

if (cards == null || cards.isEmpty()) {
        CardInfo card = new CardInfo();
        card.setAid(cardId);
        card.setCityName(cityName);
        card.setCardImageId(cardResource);
        card.setChannelType(channel);
        card.setSeid(cityCode);
        SugarRecord.save(card);
        return true;
        }

        return false;
        }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DownloadUtil.DownloadCompletedEvent event) {
        // Closes the progress notification before starting the installer.
        if (progressDialog != null) {
            progressDialog.updateProgress(100);
            progressDialog.cancelAll();
            progressDialog = null;
        }
        String filepath = event.getFilePath();
        AppLog.debug(filepath);
        File file = new File(filepath);
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI; the authority
        // must match a FileProvider declared in the manifest as the package name plus
        // .fileprovider, or getUriForFile throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // 从 Android 7 起不能把 file:// 地址交给安装程序，安装包经 FileProvider 交出
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DownloadUtil.DownloadProgressEvent event) {
        // The notification is created on the first progress event and cleared by the completion
        // event.
        if (progressDialog == null) {
            progressDialog = new NotificationHelper(this, 1);
            progressDialog.show(
                    null,
                    R.drawable.app_logo,
                    "",
                    getString(R.string.app_name),
                    "下载中...",
                    false,
                    false,
                    false);
        }
        // The percent arrives as a fraction and is truncated to an int; for example 0.456 becomes
        // 45.
        int progress = (int) (100 * event.getPercent());
        progressDialog.updateProgress(progress);
    }

    /**
     * Installs a static handler on TkballService; the no-argument Handler binds to the calling
     * thread's looper, which is the main thread when called from onCreate.
     */
    public static void setupTkballCallback() {
        TkballService.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.i(TAG, "TkballService handleMessage");
                Bundle bundle = msg.getData();
                // Messages without a RETURNINFO string are ignored.
                String ret = bundle.getString("RETURNINFO", "");
                if (!TextUtils.isEmpty(ret)) {
                    OrderInfo order = new OrderInfo(ret);
                    Log.i(TAG, "结果码:" + order.getStatus());
                    Log.i(TAG, "结果:" + order.getMessage());
                    // The log shows the amount divided by 100 at scale 10 with half-up rounding,
                    // while order_amt is posted unchanged.
                    Log.i(TAG, "交易金额:" + new BigDecimal(order.getAmount()).divide(new BigDecimal(100), 10, BigDecimal.ROUND_HALF_UP).doubleValue() + "元");
                    Log.i(TAG, "充值卡号:" + order.getCardNum());
                    Log.i(TAG, "订单号:" + order.getOrderNum());
                    Log.i(TAG, "手机号码:" + order.getPhone());
                    Log.i(TAG, order.getOrderNum());
                    Log.i(TAG, order.getPhone());
                    Map<String, String> res = new HashMap<>();
                    res.put("datetime", DateUtil.formatDateTime(System.currentTimeMillis()));
                    res.put("username", order.getPhone());
                    res.put("mobile", order.getPhone());
                    res.put("phone_number", order.getPhone());
                    res.put("status", String.valueOf(order.getStatus()));
                    res.put("order_amt", String.valueOf(order.getAmount()));
                    res.put("card_no", order.getCardNum());
                    res.put("order_no", order.getOrderNum());
                    res.put("msg", order.getMessage());
                    res.put("timestamp", DateUtil.formatDateTime(System.currentTimeMillis()));
                    new AsyncTask<Map<String, String>, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Map<String, String>[] params) {
                            return postRecords(params);
                        }

                        // Posts up to three times and sleeps 10 seconds after each nonzero code,
                        // including the last, so three failures take three calls and 30 seconds.
                        // It always returns true once params are present.
                        protected Boolean postRecords(Map<String, String>[] params) {
                            if (params == null || params.length == 0) {
                                return false;
                            }

                            AccountAdapter accountManager = AccountAdapter.getInstance();
                            int code;
                            int retryCount = 0;
                            do {
                                code = accountManager.postBluetoothCard(params[0]);
                                ++retryCount;
                                if (code != 0) {
                                    SystemClock.sleep(10000);
                                }
                            } while (code != 0 && retryCount < 3);

                            return true;
                        }
                    }.execute(res);
                }
            }
        };
    }
}
