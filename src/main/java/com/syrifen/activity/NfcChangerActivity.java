/*
 * Reads a transit card over NFC, looks up the card's pending recharge orders on the server, and
 * then either opens the payment screen or finishes an order that is already paid. A tag arrives
 * through foreground dispatch (onNewIntent) or reader mode (TagReaderCallback), goes to readTag,
 * and starts CardReadTask; CardReadTask picks one eligible order and starts QueryStatusTask, whose
 * numeric status decides between paying, card management (CardManageTask) and submitting the card
 * change (SubmitOrderTask). A payment result comes back through onActivityResult and also leads to
 * SubmitOrderTask. The tasks share the order fields (orderId, amount, payOrderNo, orderNum and
 * others) and a per-order retry counter in SharedPreferences that is capped by MAX_TIME. Each task
 * field is non-null only while that task runs, and this keeps a second copy from starting.
 */
package com.syrifen.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrifen.AppContext;
import com.syrifen.a.TradeRecordAdapter.TradeRecord;
import com.syrifen.card.CardAdapter;
import com.syrifen.card.CardAdapterImpl;
import com.syrifen.card.CardConfig;
import com.syrifen.card.CardConstants;
import com.syrifen.card.CardHelper;
import com.syrifen.card.task.CardQueryTask;
import com.syrifen.card.v3.json.Card;
import com.syrifen.fragment.CardInfoFragment;
import com.syrifen.fragment.Marker;
import com.syrifen.jilintong.R;
import com.syrifen.nfc.NfcHelper;
import com.syrifen.tsm.TsmHelper;
import com.syrifen.util.NetworkUtil;
import com.syrifen.util.TextUtil;
import com.application.AppLog;
import com.application.client.ApiClient;
import com.application.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the Marker fragment callback with an empty onFragmentInteraction, so fragment events
 * are ignored here.
 */
public class NfcChangerActivity extends AppCompatActivity implements Marker {
    /**
     * Used as the fallback for ord_id and order_num when they are null, as the seid of status
     * queries, and as the default error message on the fail screen.
     */
    public static final String ID = "";

    /**
     * Retry cap per order: an order is skipped, and status 1 or 2 becomes -1 or -2, once its
     * stored counter is greater than this value. With the value 3, an order stops being retried
     * when its counter reaches 4.
     */
    public static final int MAX_TIME = 3;

    //UI
    private TextView statusText;
    /**
     * Passed back into showProgressDialog so the helper can reuse it, and set to null by
     * dismissProgress after it is cancelled.
     */
    private ProgressDialog progressDialog;
    /**
     * Filled by layoutCardImages from the display metrics; the width sets the size and left offset
     * of both images.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Non-null while a card read runs, so readTag ignores further taps until CardReadTask ends or
     * is cancelled.
     */
    CardReadTask readTask;
    private PendingIntent pendingIntent;
    private NfcAdapter nfcAdapter;
    /**
     * Static, so all instances share these arrays; init rebuilds them in every onCreate before
     * onResume passes them to enableForegroundDispatch.
     */
    private static IntentFilter techFilters[] = null;
    private static String techLists[][] = null;
    /**
     * Card adapter for the channel chosen in onCreate; it supplies the card number, balance and
     * city code, and makes the server calls queryOrderStatus, submitCardChange and cardManage.
     */
    private CardAdapter cardSession;

    //Data
    private String cardNo;
    private int balance;
    /**
     * Amounts are in hundredths: success screens format amount / 100 with two decimals, so 1050 is
     * shown as "10.50".
     */
    private int amount;
    /**
     * The order fields below come either from the payment result in onActivityResult or from the
     * order records read off the card in CardReadTask.
     */
    private String orderNum;
    private String sysSerial;
    private String orderId;
    private String payOrderNo;
    private ApiClient orderList;
    /**
     * Taken from the application context and stopped at once in onCreate, before this screen
     * starts reading cards.
     */
    private TsmHelper tsmSession;
    private QueryStatusTask queryTask;
    private SubmitOrderTask orderTask;
    private Handler handler;
    /**
     * Holds retry counters keyed by order id in the private "NFC_CHANGER" file;
     * rechargeClickListener and CardManageTask increment them.
     */
    private SharedPreferences prefs;
    private CardInfoFragment cardInfoFragment;
    private String payType;

    private final String logTag = "NfcChangerTAG";
    private String lastCardNo;
    private String cityCode = "";
    private String cityName = ""; //城市名

    private boolean payDone = false;
    /**
     * Set true after a successful submit, or when a card-management attempt ends without success;
     * set false when a submit fails.
     */
    private boolean orderFinished = false;

    /**
     * Reader mode exists only on API 19 (KitKat) and later, so enableReaderMode and
     * disableReaderMode do nothing below it.
     */
    private final boolean readerModeSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    /**
     * Reader mode stays on from the first onResume until onDestroy; this flag keeps later resumes
     * from enabling it again.
     */
    private boolean readerModeEnabled = false;
    private boolean foregroundEnabled = false;
    private final String emptyText = "";
    private String defaultValue = "0";
    private CardManageTask cardManageTask;
    /**
     * The same list instance is handed to the fragment by initCardFragment and showCardFragment.
     */
    private List<TradeRecord> cardList = new ArrayList<TradeRecord>();

    /**
     * The orderId most recently passed to submitCardChange; QueryStatusTask compares against it to
     * continue an order automatically.
     */
    private String submittedOrderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nfc_changer);
        Log.v(logTag, "onCreate");

        Intent intent = getIntent();
        // A non-empty "id" extra limits CardReadTask to that one order; without it, the first
        // eligible order on the card is used.
        intentOrderId = null;
        prefs = getSharedPreferences("NFC_CHANGER", MODE_PRIVATE);
        if (intent != null) {
            String OrderId = intent.getStringExtra("id");
            if (!TextUtils.isEmpty(OrderId)) {
                intentOrderId = OrderId;
            }
        }
        cardSession = CardAdapterImpl.getInstanceFor(CardConstants.PAY_CHINA + "1");
        cardSession.setChannel(1, CardConstants.PAY_CHINA, "");

        initCardFragment();

        tsmSession = AppContext.getInstance().getTsmService();
        tsmSession.stop();

        handler = new Handler();
        //BEGIN FIND VIEWS
        statusText = findViewById(R.id.tv_des);

        orderList = AppContext.getInstance().getSession();

        ActivityHelper.setupTitleBar(this, getString(R.string.nfc_changer), null, "", null);
        statusText.setText(R.string.touch_nfc);

        View v = findViewById(R.id.ll_nfc);
        // Places the card image over the phone image at the device-specific fraction given by
        // NfcHelper.
        layoutCardImages((ViewGroup) v, NfcHelper.getReaderScaleForDevice());

        init();
        // Handles the launching intent as well, so a tag that started this activity is read
        // immediately.
        onNewIntent(getIntent());
    }

    /**
     * Sizes the phone and card images to half the screen width, keeping each bitmap's aspect
     * ratio, then sets the card's top and left margins.
     */
    private void layoutCardImages(View parent, float scale) {
        DisplayMetrics metrics = ActivityHelper.getDisplayMetrics(getActivity());
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        ImageView img_iphone = parent.findViewById(R.id.shouji);
        ImageView img_NFC = parent.findViewById(R.id.ka);
        Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.shouji);
        float ratio = (float) bmp1.getHeight() / bmp1.getWidth();
        float width = screenWidth * 0.5f;
        float height = ratio * width;
        ActivityHelper.setViewSize(img_iphone, (int) width, (int) height);
        // Phone image height, truncated to whole pixels, used as the reference for the vertical
        // clamp.
        float iphoneHeight = ((int) height);
        Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.ka);
        ratio = (float) bmp2.getHeight() / bmp2.getWidth();

        width = screenWidth * 0.5f;
        height = width * ratio;
        ActivityHelper.setViewSize(img_NFC, (int) width, (int) height);

        // keep the card image vertically inside the phone image, positioned by the device-specific scale
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) img_NFC.getLayoutParams();
        float percent = scale;
        // Bounds for the card centre, as a fraction of the phone height, that keep the whole card
        // inside the phone with a 0.1 margin at each end.
        float max = (iphoneHeight - height / 2) / iphoneHeight - 0.1f;
        float min = (height / 2) / iphoneHeight + 0.1f;
        // Example: phone height 600 and card height 200 give max = 500/600 - 0.1 ≈ 0.733 and min =
        // 100/600 + 0.1 ≈ 0.267. A scale of 0.9 clamps to 0.733, so the top margin is 600 * 0.733
        // - 100 ≈ 340.
        float fix = Math.min(max, Math.max(min, percent));
        mp.topMargin = (int) (iphoneHeight * fix - height / 2);
        // Integer arithmetic: a screen 1080 pixels wide adds 1080 * 5 / 16 = 337 pixels to the
        // card's current left position.
        mp.leftMargin = img_NFC.getLeft() + screenWidth * 5 / 16;
        img_NFC.setLayoutParams(mp);
    }

    public void init() {
        // Each inner array is one alternative technology set, so foreground dispatch matches a tag
        // that offers any one of IsoDep, NfcA, NfcV or NfcF.
        techLists = new String[][]{
                new String[]{IsoDep.class.getName()},
                new String[]{NfcA.class.getName()},
                new String[]{NfcV.class.getName()},
                new String[]{NfcF.class.getName()}
        };

        try {
            // The MIME type constructor throws a checked exception; if it were thrown, techFilters
            // would stay null and only be logged.
            techFilters = new IntentFilter[]{
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*")
            };
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.w("Exception", e.getLocalizedMessage(), e);
        }
        // Null on devices without NFC; onResume, enableReaderMode and disableReaderMode all check
        // for that.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP brings the tag intent back to this instance through onNewIntent. From Android
        // 12, the intent must be mutable so the system can add the tag extra.
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    }

    @Override
    protected void onResume() {
        Log.i(logTag, "onResume " + this);
        super.onResume();

        // Both mechanisms are enabled; while reader mode is on, the platform delivers tags to
        // TagReaderCallback instead of through intents.
        if (nfcAdapter != null) {
            if (!foregroundEnabled) {
                nfcAdapter.enableForegroundDispatch(
                        this, pendingIntent, techFilters, techLists);
                foregroundEnabled = true;
            }
            if (!readerModeEnabled) {
                enableReaderMode();
            }
        }
    }

    @Override
    protected void onPause() {
        Log.i(logTag, "onPause " + this);

        // Foreground dispatch must be turned off before the activity leaves the foreground; reader
        // mode is left on until onDestroy.
        if (foregroundEnabled && nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
            foregroundEnabled = false;
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Set first, so click listeners and showProgress ignore callbacks that arrive during and
        // after teardown.
        mDestroyed = true;
        dismissProgress();
        // Drops any readTag runnable still queued on the handler.
        handler.removeCallbacksAndMessages(null);
        if (queryTask != null) {
            // queryTask is the only background task cancelled here.
            queryTask.cancel(true);
        }

        if (readerModeEnabled) {
            disableReaderMode();
        }
        closeCardSession();
        Log.v(logTag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void finish() {
        Log.i(logTag, "finish");
        super.finish();
    }

    private void dismissProgress() {
        // The reference is cleared only when the dialog was showing, so a hidden dialog is kept
        // for reuse by showProgress.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableReaderMode() {
        if (readerModeSupported) {
            Log.v(logTag, "enableReaderMode");
            if (nfcAdapter != null) {
                // Skipping the NDEF check hands the raw tag straight to the callback for types A,
                // B, F and V, without the platform probing it first.
                nfcAdapter.enableReaderMode(this, new TagReaderCallback(),
                        NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
                                | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                        null);
                readerModeEnabled = true;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void disableReaderMode() {
        if (readerModeSupported) {
            Log.v(logTag, "disableReaderMode");
            if (nfcAdapter != null) {
                nfcAdapter.disableReaderMode(this);
                readerModeEnabled = false;
            }
        }
    }

    private void showProgress(String text) {
        // Does not attach a dialog to an activity that is destroyed or finishing; isDestroyed
        // exists only from API 17, so older devices rely on mDestroyed and isFinishing.
        if (!mDestroyed && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()) && !isFinishing()) {
            progressDialog = ActivityHelper.getInstance().showProgressDialog(progressDialog, this, text);
        }
    }

    private void closeCardSession() {
        // Resets the shared card configuration; any exception is only printed, so error paths and
        // onDestroy carry on.
        try {
            CardConfig.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the status of the current orderId and maps the reply to a code: 0 when
     * there is no status, the server's value otherwise, and -1 or -2 for statuses 1 or 2 once the
     * retry cap is passed.
     */
    private class QueryStatusTask extends AsyncTask<String, Integer, Integer> {

        private Map<String, String> statusMap = null;
        /**
         * Protected so the anonymous subclass in CardManageTask can read it; false only when the
         * query threw an exception.
         */
        protected boolean success = false;
        private Card.QueryStatusRespondJson respondJson;

        @Override
        protected Integer doInBackground(String... param) {
            return queryStatus(param);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onQueryStatusResult(result);
        }

        protected Integer queryStatus(String... param) {
            Integer result = 0;
            try {
                Card.QueryStatusPostJson postJson = new Card.QueryStatusPostJson();
                postJson.setOrd_id(orderId);
                postJson.setSeid(ID);

                statusMap = cardSession.queryOrderStatus(JsonUtil.toStringMap(postJson));
                // Set before the null check, so a null reply counts as success with result 0, and
                // the handler then opens the payment screen.
                success = true;
                if (statusMap != null) {
                    String status = statusMap.get("status");
                    // Example: status "2" with a stored counter of 5 becomes -2. A non-numeric
                    // status throws NumberFormatException, which the catch turns into success =
                    // false.
                    result = TextUtils.isEmpty(status) ? 0 : Integer.parseInt(status);
                    int count = prefs.getInt(orderId, 0);
                    if (result == 1 && count > MAX_TIME) {
                        result = -1;
                    } else if (result == 2 && count > MAX_TIME) {
                        result = -2;
                    }
                    success = true;
                }
            } catch (Exception exception) {
                Log.w("Exception", exception.getLocalizedMessage(), exception);
                success = false;
            }
            return result;
        }

        /**
         * Base handler for a status code. It runs on the UI thread, clears the task guard, and
         * chooses the screen and button from the code.
         */
        protected void onQueryStatusResult(Integer result) {
            queryTask = null;
            dismissProgress();

            if (success) {
                HashMap<String, String> order = new HashMap<>();
                order.put("card_no", cardSession.getCardNo());
                order.put("txm_amt", String.valueOf(amount));
                order.put("pay_order_no", payOrderNo);
                order.put("date_time", updateTime);
                order.put("ord_id", orderId);
                // No order or retry cap reached: sets the pay button and opens the payment screen
                // at once through a click with a null view.
                if (result == 0 || result < 0) {
                    cardInfoFragment.setPayButton("", payClickListener);
                    payClickListener.onClick(null);
                    cardInfoFragment.showRecharge();
                } else if (result == 1) {
                    if (respondJson != null) {
                        payOrderNo = ID;
                    } else {
                        Log.i(logTag, "queryStatusRespondJson is null");
                    }

                    // The order was just paid or submitted in this activity, so card management
                    // continues without waiting for a tap.
                    if (orderId != null && (orderId.equals(paidOrderId) || orderId.equals(submittedOrderId))) {
                        queryClickListener.onClick(null);
                    } else {
                        showCardFragment();
                        cardInfoFragment.showOrder(order);
                        cardInfoFragment.setPayButton(getString(R.string.card_manage_tip), queryClickListener);
                    }
                } else if (result == 2) {
                    showCardFragment();
                    cardInfoFragment.showOrder(order);
                    // With a null view, the click below submits without raising the retry counter;
                    // only a real button tap counts.
                    cardInfoFragment.setPayButton(getString(R.string.card_rechanger_tips), rechargeClickListener);
                    if (orderId != null && (orderId.equals(paidOrderId) || orderId.equals(submittedOrderId))) {
                        rechargeClickListener.onClick(null);
                    }
                    Log.i(logTag, "" + orderId + " " + paidOrderId + " " + submittedOrderId);
                } else if (result == 3) {
                    statusText.setText("");
                    showCardFragment();
                    cardInfoFragment.showOrder(order);
                    // Status 3 shows the order with a grey button that has no listener, so nothing
                    // further can be started from it.
                    cardInfoFragment.setPayButtonColor("", Color.argb(0xFF, 0xB4, 0xB4, 0xB4), null);
                }
            } else {
                // On a failed query the pay button is armed, but the fragment is not shown and no
                // screen is opened.
                cardInfoFragment.setPayButton("", payClickListener);
            }
        }

        @Override
        protected void onCancelled() {
            queryTask = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public class TagReaderCallback implements NfcAdapter.ReaderCallback {

        @Override
        public void onTagDiscovered(final Tag tag) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.v(logTag, "NfcAdapter.ReaderCallback");
                    readTag(tag);
                }
            });
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * The fragment starts hidden and is filled with whatever card data the session holds at this
     * point.
     */
    private void initCardFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        cardInfoFragment = (CardInfoFragment) fragmentManager.findFragmentById(R.id.fragment);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.hide(cardInfoFragment);
        ft.commit();
        cardInfoFragment.setCardNo(cardSession.getCardNo());
        cardInfoFragment.setBalance(cardSession.getBalance());
        cardInfoFragment.setRecords(cardList);
    }

    /**
     * Refreshes card number, balance and records on every show, because the session's values
     * change after each read.
     */
    private void showCardFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.show(cardInfoFragment);
        ft.commit();
        cardInfoFragment.setCardNo(cardSession.getCardNo());
        cardInfoFragment.setBalance(cardSession.getBalance());
        cardInfoFragment.setRecords(cardList);
    }

    private void hideCardFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.hide(cardInfoFragment);
        ft.commit();
    }

    /**
     * Tags that CardConfig does not support are ignored without any message.
     */
    private void readTag(final Tag tag) {
        if (CardConfig.isSupportedTag(tag)) {
            // A zero delay still queues the work behind the current main-thread message, and
            // onDestroy can remove it with removeCallbacksAndMessages.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    readCancelled = false;
                    statusText.setText("");
                    try {
                        // May throw IOException while talking to the card; a null helper means the
                        // card could not be handled, and a toast is shown instead.
                        CardHelper adapter = cardSession.loadCardHelper(false);
                        balance = cardSession.getBalance();

                        if (adapter != null) {
                            // A tap that arrives while a read is running is dropped, not queued.
                            if (readTask == null) {
                                readTask = new CardReadTask();
                                readTask.execute(new String[0]);

                            }
                        } else {
                            if (!readCancelled) {
                                Toast.makeText(NfcChangerActivity.this, "", Toast.LENGTH_SHORT).show();
                            }
                            statusText.setText("");
                        }
                    } catch (IOException exception) {
                        Log.w("Exception", exception.getLocalizedMessage(), exception);
                        // After a failed card read the card configuration is reset, so the next
                        // tap starts fresh.
                        closeCardSession();
                        if (!readCancelled) {
                            Toast.makeText(NfcChangerActivity.this, "", Toast.LENGTH_SHORT).show();
                        }
                        statusText.setText("");
                    }
                }
            }, 0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(logTag, "onNewIntent");
        String action = intent.getAction();
        // Intents without the tech-discovered action, such as the launch intent carrying only
        // "id", are ignored here.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                readTag(tag);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hides the fragment for every result, including cancellations.
        hideCardFragment();
        if (resultCode == 1) {
            payDone = true;
            cardNo = cardSession.getCardNo();
            lastCardNo = cardNo;
            Log.i(logTag, "Pay Success  = " + data);
            if (data != null) {
                payType = data.getStringExtra("payType");
                orderId = data.getStringExtra("ord_id");
                sysSerial = data.getStringExtra("sys_serial");
                orderNum = data.getStringExtra("order_num");
                amount = data.getIntExtra("txm_amt", 0);
                payOrderNo = data.getStringExtra("pay_order_no");
                cityCode = data.getStringExtra("city_code");
                cityName = data.getStringExtra("city_name");
                orderTask = new SubmitOrderTask();
                statusText.setText("");
                orderTask.execute();
            } else {
                statusText.setText("");
            }
        } else {
            // Any other result code resets the prompt and the card configuration, and waits for a
            // new tap.
            statusText.setText(R.string.touch_nfc);
            closeCardSession();
        }
    }

    /**
     * read and query card and records at first;
     */
    private class CardReadTask extends CardQueryTask {

        /**
         * Card type "03" is passed to the base query task, along with this activity's card
         * session.
         */
        CardReadTask() {
            super(cardSession);
            setCardType("03");
        }

        @Override
        protected void onCancelled() {
            readTask = null;
        }

        @Override
        protected void onPostExecute(Boolean o) {
            onQueryResult(o);
        }

        /**
         * Walks the order records read from the card (results, one JSON string each) and starts a
         * status query for the first usable one. The order fields are overwritten by every parsed
         * record, even skipped ones.
         */
        @Override
        protected void onQueryResult(Boolean success) {
            readTask = null;
            super.onQueryResult(success);

            if (success) {
                // The queryTask check keeps a status query that is already running from being
                // doubled.
                if (queryTask == null && results != null && results.size() > 0) {
                    AppLog.debug(logTag, "" + results);
                    for (String order : results) {
                        Map<String, String> orderMap = JsonUtil.parseStringMap(order);
                        if (orderMap != null) {
                            payOrderNo = orderMap.get("pay_order_no");
                            updateTime = orderMap.get("update_time");
                            amount = TextUtil.parseIntOrZero(orderMap.get("txm_amt"));
                            orderId = orderMap.get("ord_id");
                            if (TextUtil.isEmpty(orderId)) {
                                continue;
                            }

                            // Example: records A with counter 5 and B with counter 0, and no
                            // intentOrderId: A passes the cap of 3 and is skipped, so B is
                            // queried.
                            int count = prefs.getInt(orderId, 0);
                            if (count > MAX_TIME) {
                                Log.i(logTag, "continue " + orderId + " count = " + count);
                                continue;
                            } else if (intentOrderId != null && !intentOrderId.equals(orderId)) {
                                continue;
                            } else {
                                queryTask = new QueryStatusTask();
                                queryTask.execute();
                                break;
                            }
                        }
                    }
                }
                // No eligible order was found, so the payment screen opens directly.
                if (queryTask == null) {
                    dismissProgress();
                    payClickListener.onClick(null);
                }
            } else {
                dismissProgress();
                cardInfoFragment.setPayButton("", payClickListener);
                payClickListener.onClick(null);
            }
        }
    }

    /**
     * Sends the card-change request for the current order fields; only a return code of 256 counts
     * as success.
     */
    private class SubmitOrderTask extends AsyncTask<String, Void, Boolean> {
        private Card.OrderPostJson orderJson = new Card.OrderPostJson();

        @Override
        protected Boolean doInBackground(String... params) {
            return submitOrder(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onOrderResult(result);
        }

        @Override
        protected void onCancelled() {
            orderTask = null;
        }

        protected Boolean submitOrder(String... params) {
            Map<String, String> order = new HashMap<>();
            order.put("ord_id", orderId != null ? orderId : ID);
            order.put("txm_amt", String.valueOf(amount));
            order.put("order_num", orderNum != null ? orderNum : ID);
            order.put("pay_order_no", payOrderNo);
            order.put("sys_serial", sysSerial);
            // Recorded before the call, so a later status query recognises this order even if the
            // call fails.
            submittedOrderId = orderId;
            return 256 == cardSession.submitCardChange(order);
        }

        /**
         * On success, shows the success screen using payOrderNo, else orderNum, else orderId, then
         * clears the order fields and finishes. Example: amount 1000 and balance 2550 are shown as
         * "10.00" and "35.50".
         */
        protected void onOrderResult(Boolean success) {
            orderTask = null;
            dismissProgress();

            if (success) {
                hideCardFragment();
                balance = cardSession.getBalance();
                ActivityHelper.openPaySuccess(NfcChangerActivity.this,
                        payOrderNo != null ? payOrderNo : orderNum != null ? orderNum : orderId,
                        String.format("%.2f", NfcChangerActivity.this.amount * 1.0f / 100),
                        cardSession.getCardNo(), cityName, payType,
                        String.format("%.2f", (NfcChangerActivity.this.amount + NfcChangerActivity.this.balance) * 1.0f / 100),
                        2);
                orderId = null;
                orderNum = null;
                payOrderNo = null;

                Log.i(logTag, "finish()");
                // finish() does not stop this method, so the flag below is still set.
                finish();

                orderFinished = true;
            } else {
                closeCardSession();
                statusText.setText("");
                orderFinished = false;
            }
        }
    }

    /**
     * Reads number, balance and city code fresh from the session before opening the payment
     * screen; when offline it shows a toast instead. It does nothing once destroyed.
     */
    View.OnClickListener payClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mDestroyed) {
                cardNo = cardSession.getCardNo();
                balance = cardSession.getBalance();
                cityCode = cardSession.getCardCode();
                if (NetworkUtil.getInstance(NfcChangerActivity.this).isNetworkConnected()) {
                    ActivityHelper.openVirtualCardChangerWithCard(NfcChangerActivity.this, cardNo, balance, cityCode);
                } else {
                    statusText.setText("");
                    Toast.makeText(NfcChangerActivity.this, "", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    View.OnClickListener queryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only one card-management task at a time, and none after destroy.
            if (!mDestroyed && cardManageTask == null) {
                showProgress("");
                hideCardFragment();
                cardManageTask = new CardManageTask();
                cardManageTask.execute();
                statusText.setText("");
            }
        }
    };

    private boolean readCancelled = false;

    View.OnClickListener rechargeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A second submit is ignored while one is running.
            if (orderTask == null) {
                showProgress("");
                if (v != null) {
                    // Only a real tap, with a non-null view, raises the retry counter; automatic
                    // calls from the status handlers pass null.
                    int count = prefs.getInt(orderId, 0);
                    prefs.edit().putInt(orderId, count + 1).apply();
                }
                hideCardFragment();
                orderTask = new SubmitOrderTask();
                orderTask.execute();
                statusText.setText("");
            }
        }
    };

    private boolean manageFlag = false;
    private String paidOrderId = null;

    /**
     * Sends a card-management request for the current order, then re-queries the status to decide
     * whether to finish, submit the card change, or show the fail screen.
     */
    private class CardManageTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return doCardManage(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onCardManageResult(result);
        }

        @Override
        protected void onCancelled() {
            cardManageTask = null;
        }

        protected Boolean doCardManage(String... params) {
            Map<String, String> order = new HashMap<>();
            order.put("status", "1");
            order.put("trans_type", "11");
            order.put("ord_id", orderId == null ? ID : orderId);
            order.put("txm_amt", String.valueOf(amount));
            order.put("order_num", orderNum == null ? ID : orderNum);
            // Every attempt raises the order's retry counter, so repeated failures eventually hit
            // MAX_TIME.
            int count = prefs.getInt(NfcChangerActivity.this.orderId, 0);
            prefs.edit().putInt(orderId, count + 1).apply();
            return 256 == cardSession.cardManage(order);
        }

        protected void onCardManageResult(Boolean result) {
            cardManageTask = null;
            dismissProgress();

            if (result) {
                // Marks this order as paid, so the base status handler continues it automatically
                // on a later read.
                paidOrderId = orderId;
                // This subclass is never stored in queryTask, so its handler does not clear that
                // field; the progress dialog has already been dismissed above.
                QueryStatusTask queryStatusTask = new QueryStatusTask() {
                    @Override
                    protected void onPostExecute(Integer o) {
                        onQueryStatusResult(o);
                    }

                    @Override
                    protected void onQueryStatusResult(Integer result) {
                        if (success) {
                            // Unlike the base handler, status 0 here means the order is complete,
                            // so the success screen opens with the session balance.
                            if (result == 0) {
                                hideCardFragment();
                                balance = cardSession.getBalance();
                                ActivityHelper.openPaySuccess(NfcChangerActivity.this,
                                        payOrderNo != null ? payOrderNo : orderNum != null ? orderNum : orderId,
                                        String.format("%.2f", amount * 1.0f / 100),
                                        cardSession.getCardNo(), cityName, payType,
                                        String.format("%.2f", balance * 1.0f / 100),
                                        2);
                                orderId = null;
                                orderNum = null;
                                payOrderNo = null;

                                Log.i(logTag, "finish()");
                                finish();

                                orderFinished = true;
                            } else if (result == 2) {
                                rechargeClickListener.onClick(null);
                            } else {
                                statusText.setText("");
                                String error = ID;
                                if (result == -2) {
                                    error = "";
                                } else if (result == -1) {
                                    error = "";
                                } else if (result == -10
                                        && !NetworkUtil.getInstance(NfcChangerActivity.this).isNetworkConnected()) {
                                    error = "";
                                }
                                ActivityHelper.openPayFailWithMessage(NfcChangerActivity.this, 2, error);
                            }
                        } else {
                            statusText.setText(R.string.net_error);
                            String error = ID;
                            // When offline, the fixed message replaces ID.
                            if (!NetworkUtil.getInstance(NfcChangerActivity.this).isNetworkConnected())
                                error = "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u518d\u8bd5\u4e00\u6b21";
                            ActivityHelper.openPayFailWithMessage(NfcChangerActivity.this, 2, error);
                        }
                    }
                };
                queryStatusTask.execute();
            } else {
                // After the retry cap is passed, the fail screen opens; otherwise the card
                // configuration is reset and the user can tap again.
                if (prefs.getInt(orderId, 0) > MAX_TIME) {
                    String error = ID;
                    if (!NetworkUtil.getInstance(NfcChangerActivity.this).isNetworkConnected())
                        error = "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u518d\u8bd5\u4e00\u6b21";
                    ActivityHelper.openPayFailWithMessage(NfcChangerActivity.this, 2, error);
                    statusText.setText("");
                } else {
                    closeCardSession();
                    statusText.setText("");
                    orderFinished = true;
                }
                closeCardSession();
                orderFinished = true;
            }
        }
    }

    /**
     * Taken from the chosen card record and shown as date_time in the order view.
     */
    private String updateTime = "";
    /**
     * Order id from the launching intent; when set, CardReadTask queries only the record with that
     * id.
     */
    private String intentOrderId = null;
    /**
     * Set in onDestroy and checked by listeners and showProgress, including on API levels below
     * 17, where isDestroyed is not available.
     */
    private boolean mDestroyed = false;

    /**
     * Returns this activity for code that needs an Activity reference, such as the display metrics
     * lookup in layoutCardImages.
     */
    public Activity getActivity() {
        return this;
    }
}
