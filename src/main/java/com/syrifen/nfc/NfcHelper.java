/*
 * Wraps NfcAdapter for one activity. Tags arrive through foreground dispatch intents or, from API
 * 19, through reader mode. Both routes pass the tag to dispatchTag on the UI thread, which runs
 * the callback only for tags that CardConfig supports. Call initForActivity first, then
 * setTagCallback before resume so reader mode can turn on, and pair resume and pause with the
 * activity's lifecycle.
 */
package com.syrifen.nfc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.util.Log;

import com.syrifen.card.CardConfig;
import com.application.AppLog;

public class NfcHelper {
    private final boolean isReaderModeSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    private NfcAdapter nfcAdapter;
    private Runnable tagCallback;
    private PendingIntent pendingIntent;
    private Activity activity;
    private IntentFilter[] intentFilters;
    private String[][] techLists;
    private boolean foregroundEnabled = false;
    private boolean connectEnabled = false;
    private boolean readerModeEnabled = false;

    public void initForActivity(Activity activity) {
        Log.i("NFC", "nfc init " + activity);
        this.activity = activity;
        // Each inner array holds one technology, so a tag that offers any one of the four matches.
        techLists = new String[][]{
                new String[]{IsoDep.class.getName()},
                new String[]{NfcA.class.getName()},
                new String[]{NfcV.class.getName()},
                new String[]{NfcF.class.getName()}
        };
        // Giving a MIME type can throw; if it does, the exception is only logged and intentFilters
        // stays null.
        try {
            intentFilters = new IntentFilter[]{
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*")
            };
        } catch (IntentFilter.MalformedMimeTypeException e1) {
            Log.w(Exception.class.getSimpleName(), e1.getLocalizedMessage(), e1);
        }
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // SINGLE_TOP makes the dispatched intent reach onNewIntent of the running activity instead
        // of starting a new instance. From Android 12 the intent must say it is mutable, so the
        // system can add the tag to it.
        pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    }

    /**
     * connect gates both dispatchTag and reader mode, which resume only enables if this flag is
     * already set.
     */
    public void setTagCallback(boolean connect, Runnable callback) {
        this.connectEnabled = connect;
        this.tagCallback = callback;
    }


    public void release() {
        releaseCard();
        this.connectEnabled = false;
        this.tagCallback = null;
    }

    public void resume() {
        if (nfcAdapter != null) {
            // The flag stops a second enable between pauses; the platform requires foreground
            // dispatch to be enabled while the activity is resumed.
            if (!foregroundEnabled) {
                nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techLists);
                foregroundEnabled = true;
            }
        }
        if (connectEnabled && !readerModeEnabled) {
            enableReaderMode();
        }
    }

    public void pause() {
        if (foregroundEnabled && nfcAdapter != null) {
            // Must run before the activity finishes pausing, as foreground dispatch requires.
            nfcAdapter.disableForegroundDispatch(activity);
            foregroundEnabled = false;
        }

    }

    public void releaseCard() {
        CardConfig.reset();
    }

    private void dispatchTag(Tag tag) {
        if (!connectEnabled) return;
        Log.i("NFC", "nfcConnect  = " + tag);
        if (tagCallback != null) {
            // The Runnable receives no tag; it only learns that a supported tag arrived.
            if (CardConfig.isSupportedTag(tag)) {
                tagCallback.run();
            }
        }
    }

    @TargetApi(19)
    private void enableReaderMode() {
        if (!isReaderModeSupported) return;
        Log.v("NFC", "enableReaderMode");
        if (nfcAdapter != null) {
            // The flags poll NFC-A, B, F and V and skip the NDEF check; no extras bundle is
            // passed.
            nfcAdapter.enableReaderMode(activity, new NfcReaderCallback(), NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
            readerModeEnabled = true;
        }
    }

    @TargetApi(19)
    public class NfcReaderCallback implements NfcAdapter.ReaderCallback {
        @Override
        public void onTagDiscovered(final Tag tag) {
            // onTagDiscovered runs off the UI thread, so the tag is moved onto the UI thread to
            // match the onNewIntent route.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v("NFC", "NfcAdapter.ReaderCallback");
                    dispatchTag(tag);
                }
            });
        }
    }

    public void onNewIntent(Intent intent) {
        Log.i("NFC", "onNewIntent");
        String action = intent.getAction();
        // Only tech-discovered intents carry a tag that gets dispatched; other actions are
        // ignored.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                dispatchTag(tag);
            }
        }
    }

    public static boolean isNfcAvailable(Context context) {
        boolean isAvailable = false;
        if (context != null) {
            NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
            NfcAdapter adapter = nfcManager.getDefaultAdapter();
            Log.i("NFC", "NfcAdapter:" + adapter);
            isAvailable = adapter != null;
        }
        return isAvailable;
    }

    public static boolean isNfcEnabled(Context context) {
        boolean isEnabled = false;
        if (context != null) {
            NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
            NfcAdapter adapter = nfcManager.getDefaultAdapter();
            Log.i("NFC", "NfcAdapter:" + adapter);
            // Available only requires an adapter; enabled also requires that NFC is switched on,
            // and a null context gives false.
            isEnabled = adapter != null && adapter.isEnabled();
        }
        return isEnabled;
    }

    public static float getReaderScaleForDevice() {
        AppLog.info("NFC",Build.MODEL + " " + Build.BRAND);
        float value = 0.5f;
        // The default is 0.5. Two brand checks lower it to 0.1: the first brand is compared
        // ignoring case and needs one model substring present and another absent, while the second
        // is compared case-sensitively.
        if (Build.MODEL != null && Build.BRAND != null) {
            if ("Huawei".equalsIgnoreCase(Build.BRAND)) {
                if (!Build.MODEL.contains("PE-") && Build.MODEL.contains("NXT-"))
                    value = 0.1f;
            } else if ("Xiaomi".equals(Build.BRAND) && Build.MODEL.contains("MI 5")) {
                value = 0.1f;
            }
        }
        return value;
    }
}
