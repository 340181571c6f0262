/*
 * Shows a card's balance (mode 0) or its card number and transaction records (mode 1) for SE
 * cards, NFC cards or other card types. The card type and mode must be set before the fragment is
 * created, because onCreate picks the card adapter from them and onCreateView picks the layout.
 * Every refresh goes through updateView and runs only after show() sets the visible flag. SE cards
 * refresh on show and onResume, and NFC cards refresh on each detected tag. Each refresh reads the
 * card in an AsyncTask and, back on the main thread, fills the views or shows the error panel,
 * cancelling the shared progress dialog and toast either way.
 */
package com.syrifen.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrifen.AppContext;
import com.syrifen.a.OrderRecordAdapter;
import com.syrifen.activity.ActivityHelper;
import com.syrifen.card.CardAdapter;
import com.syrifen.card.CardAdapterImpl;
import com.syrifen.card.CardConfig;
import com.syrifen.card.CardConstants;
import com.syrifen.card.CardHelper;
import com.syrifen.cloud.OrderBean;
import com.syrifen.jilintong.R;
import com.syrifen.nfc.NfcHelper;
import com.syrifen.tsm.TsmHelper;
import com.application.AppLog;
import com.application.client.ApiClient;
import com.application.util.AmountFormatter;
import com.application.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 卡余额和交易记录
 */
public class CardDetailFragment extends Fragment {
    private static final String TAG = "CardDetailFragment";
    /**
     * Card adapter picked in onCreate from cardType. Each background read sets its channel again
     * before loading, so the channel set in onCreate is only the starting state.
     */
    private CardAdapter cardReader = null;
    private String cardType;//卡类型
    private TextView balanceView;
    /**
     * Session client whose seid is passed to the adapter for SE record reads. This field and
     * tsmService are fetched when the fragment is constructed, so AppContext must already be set
     * up by then.
     */
    private ApiClient apiClient = AppContext.getInstance().getSession();
    /**
     * Checked before every SE read. When it is not active, the SE views show the unsupported-phone
     * error instead of reading.
     */
    private TsmHelper tsmService = AppContext.getInstance().getTsmService();
    /**
     * Holds the layout inflated for the current mode. It is hidden while the error panel or, for
     * NFC cards, the tap prompt is shown, and made visible again after a successful read.
     */
    private ViewGroup childContainer = null;
    /**
     * Created only for nfc_card, so each null check on it skips NFC work for every other card
     * type.
     */
    private NfcHelper nfcReader;
    private View nfcLayout = null;
    private View errorLayout = null;
    private TextView errorMessageView;
    private TextView errorMessageSecondView;
    /**
     * Created in onCreate, which runs on the main thread, so the NFC tag callback posts through it
     * to update views on that thread.
     */
    private Handler handler = null;
    /**
     * Set by show() and cleared by hide(). Unlike Fragment.isVisible(), this flag gates every
     * refresh in updateView and in the tag callback.
     */
    private boolean visible = false;
    /**
     * Assigned only in setupRecordView (mode 1 with an SE or NFC card), so it stays null in every
     * other combination.
     */
    private AutoCompleteTextView cardNumView;
    private int screenWidth;
    private int screenHeight;
    /**
     * Shared by show, onResume, both read tasks, showError and onDestroy. Whichever of them closes
     * it also sets it to null, so later checks skip it.
     */
    private ProgressDialog progressDialog;

    /**
     * Tap notice shown by the NFC tag callback. It is cancelled when a read result or an error
     * arrives, or when the fragment is destroyed.
     */
    private Toast toast;
    private float topRatio = 0.5f;
    /**
     * Created only in setupRecordView and filled by updateJyView, so the records path relies on
     * mode 1 with an SE or NFC card.
     */
    private OrderRecordAdapter recordAdapter;

    private int mode;//显示模式

    public CardDetailFragment() {

    }

    public static CardDetailFragment newInstance() {
        return new CardDetailFragment();
    }

    /**
     * Must be called before onCreate, because onCreate, onCreateView and every refresh branch on
     * se_card, nfc_card and number_card. Any other value gets the channel-1 adapter and is never
     * refreshed.
     */
    public void setCardType(String type) {
        cardType = type;
    }

    public String getCardType() {
        return cardType;
    }

    /**
     * Must be called before onCreateView. A value of 0 inflates the balance layout, 1 inflates the
     * records layout, and any other value shows only the error panel; updateView refreshes only
     * for 0 and 1.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns early when the records view, which owns the only text field, was never built.
     */
    private void hideKeyboard() {
        if (null == cardNumView) {
            return;
        }
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(cardNumView.getApplicationWindowToken(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // se_card uses the shared default adapter. Every other type gets the adapter keyed by
        // CHANNEL_TYPE plus "1" and is put on channel 1 with an empty seid.
        if ("se_card".equals(cardType)) {
            cardReader = CardAdapterImpl.getInstance();// SE卡
        } else {
            cardReader = CardAdapterImpl.getInstanceFor(CardConstants.CHANNEL_TYPE + "1");
            cardReader.setChannel(1, CardConstants.CHANNEL_TYPE, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_detail, container, false);
        childContainer = view.findViewById(R.id.ll_child);
        errorLayout = view.findViewById(R.id.ll_err_msg);
        errorMessageView = view.findViewById(R.id.tv_error_msg1);
        errorMessageSecondView = view.findViewById(R.id.tv_error_msg2);
        final Button button;
        // With attachToRoot set to true, inflate returns childContainer itself, so the later
        // findViewById calls search the whole child container.
        switch (mode) {
            case 0:
                final View yeView;
                if ("se_card".equals(cardType)) {
                    yeView = inflater.inflate(R.layout.ye_se_layout, childContainer, true);
                } else {
                    yeView = inflater.inflate(R.layout.ye_layout, childContainer, true);
                }
                // Other card types keep the plain balance layout without the switch button,
                // balance view or debug tap. balanceView stays null for them, and updateView never
                // calls updateYeView for these types.
                if (!"se_card".equals(cardType) && !"nfc_card".equals(cardType)) {
                    break;
                }

                // SE/NFC 显示进入卡切换
                yeView.findViewById(R.id.bt_next).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 跳转切换卡列表页面
                        if ("se_card".equals(cardType)) {
                            ActivityHelper.openVirtualCardChanger(getActivity());
                        } else if ("nfc_card".equals(cardType)) {
                            ActivityHelper.openNfcChanger(getActivity());
                        }
                    }
                });
                balanceView = yeView.findViewById(R.id.tv_ye_value);
                // 连续点击切换调试模式
                yeView.findViewById(R.id.iv_ye).setOnClickListener(new View.OnClickListener() {

                    // Counts taps for the life of this view. The post-increment compares the old
                    // value, so taps 1 to 11 see 0 to 10 and do nothing. The 12th tap sees 11,
                    // toggles CardConfig test mode and resets the count, so every 12th tap toggles
                    // the mode.
                    private int clickCount = 0;
                    @Override
                    public void onClick(View view) {
                        if (clickCount++ > 10) {
                            clickCount = 0;
                            CardConfig.setDebugTest(!CardConfig.isTestMode());
                            AppLog.info(TAG, "setDebugTest " + CardConfig.isTestMode());
                        }
                    }
                });

                break;
            case 1:
                final View jyView = inflater.inflate(R.layout.jy_detail_layout, childContainer, true);
                button = jyView.findViewById(R.id.bt_next);
                // SE and NFC cards get the card number field and the records list, with the button
                // hidden; the records are filled later by updateJyView.
                if ("se_card".equals(cardType) || "nfc_card".equals(cardType)) {
                    setupRecordView(jyView);
                    button.setVisibility(View.GONE);
                } else if ("number_card".equals(cardType)) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                }
                break;
            default:
                // Unknown mode: only the error panel is shown, with no message text set and no
                // child layout.
                errorLayout.setVisibility(View.VISIBLE);
                break;
        }
        nfcLayout = view.findViewById(R.id.ll_nfc);


        // NFC cards start with the mode view hidden and the tap-a-card pictures shown. Both result
        // handlers hide the pictures after each read, and a successful read shows the mode view
        // again.
        if ("nfc_card".equals(cardType)) {
            if (null != childContainer) {
                childContainer.setVisibility(View.GONE);
            }
            // Sizes and places the phone and card pictures, using the vertical ratio supplied by
            // NfcHelper.
            layoutImages(nfcLayout, NfcHelper.getReaderScaleForDevice());
            nfcLayout.setVisibility(View.VISIBLE);
            // The reader is tied to the host activity; onResume, onPause, onDestroy and
            // onNfcIntent forward to it.
            nfcReader = new NfcHelper();
            nfcReader.initForActivity(getActivity());

            // Each detected tag posts work to the main-thread handler. The visible flag is checked
            // when the post runs, so a tag seen while hidden does nothing. The toast also needs
            // Fragment.isVisible(), but updateView runs either way.
            nfcReader.setTagCallback(true, new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (visible) {
                                if (isVisible()) {
                                    toast = Toast.makeText(getActivity(), "发现卡片,正在读取，请不要移开...", Toast.LENGTH_LONG);
                                    toast.show();
                                }
                                updateView();
                            }
                        }
                    });
                }
            });
        } else {
            nfcLayout.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Reads the card number and records on a background thread, refusing SE cards up front when
     * the TSM service is inactive. On success it fills the number field and the list; otherwise
     * the error panel shows a message chosen by card type and by whether the adapter produced a
     * helper.
     */
    private void updateJyView(View view) {
        AppLog.debug(TAG, "updateViewJY " + cardType);
        if ("se_card".equals(cardType) && !tsmService.isActive()) {
            showError("非常抱歉，本手机暂不支持本功能", null);
            return;
        }
        new AsyncTask() {
            CardHelper helper = null;
            // Stays true when loading throws IOException and becomes false only when the adapter
            // returns no helper. This lets showResult tell an unsupported card apart from a failed
            // read.
            boolean readable = true;

            @Override
            protected Object doInBackground(Object[] params) {
                return readCard((String[])params);
            }

            @Override
            protected void onPostExecute(Object o) {
                showResult((Boolean)o);
            }

            protected Boolean readCard(String... params) {
                boolean result = true;
                try {
                    if ("nfc_card".equals(cardType)) {
                        cardReader.setChannel(1, CardConstants.CHANNEL_TYPE, "");
                    } else {
                        // SE records pass the session's seid, while the balance read
                        // passes an empty one.
                        cardReader.setChannel(0, CardConstants.CHANNEL_TYPE, apiClient.getSeid());
                    }
                    // Runs off the main thread. An IOException is logged and leaves helper null,
                    // so the result is false while readable stays true.
                    helper = cardReader.loadCardHelper(true);
                    if (helper == null) {
                        readable = false;
                    }
                } catch (IOException e) {
                    AppLog.error("Exception", e.getLocalizedMessage(), e);
                } finally {
                    // Releases the tag after every attempt, whether or not it succeeded; nfcReader
                    // is null for other card types.
                    if (nfcReader != null) {
                        nfcReader.releaseCard();
                    }
                }
                if (helper == null) {
                    result = false;
                }
                return result;
            }

            // Runs on the main thread after the read. It first cancels the progress dialog and the
            // toast so that neither outlives the result.
            protected void showResult(Boolean result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                    progressDialog = null;
                }
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                if ("nfc_card".equals(cardType)) {
                    nfcLayout.setVisibility(View.GONE);
                }
                if (result && helper != null) {
                    hideError();
                    if (null != childContainer) {
                        childContainer.setVisibility(View.VISIBLE);
                    }
                    // cardNumView is non-null here because updateView reaches this task only for
                    // SE and NFC cards in mode 1.
                    cardNumView.setText(helper.getCardNo());
                    List<String> orderList = helper.getRecords();
                    if (null != orderList && !orderList.isEmpty()) {
                        List<OrderBean> orderBeanList = new ArrayList<OrderBean>();
                        for (String aOrderList : orderList) {
                            AppLog.debug(TAG, aOrderList);
                            // Each record is a JSON string. Only order_amt, type and timeStamp are
                            // copied, and a key absent from the map leaves that OrderBean field
                            // null.
                            Map<String, String> map = JsonUtil.parseStringMap(aOrderList);
                            OrderBean orderBean = new OrderBean();
                            orderBean.setOrder_amt(map.get("order_amt"));
                            orderBean.setType(map.get("type"));
                            orderBean.setTimeStamp(map.get("timeStamp"));
                            orderBeanList.add(orderBean);
                        }
                        recordAdapter.setOrders(orderBeanList);
                        // Checks the adapter's count after setOrders, so the empty message follows
                        // what the adapter reports rather than the size of orderBeanList.
                        if (recordAdapter.getCount() == 0) {
                            showError("目前没有交易记录", null);
                        }
                    } else {

                        // A null or empty record list clears the adapter and shows the no-records
                        // message.
                        recordAdapter.setOrders(null);
                        showError("没有交易记录", null);
                    }
                    recordAdapter.notifyDataSetChanged();
                } else {
                    // NFC with no helper is reported as unsupported, and an NFC IOException asks
                    // for a retry. An SE IOException gets the not-downloaded message, while an SE
                    // card with no helper shows no message.
                    if ("nfc_card".equals(cardType)) {
                        if (!readable) {
                            showError("此卡片不支持", null);
                        } else {
                            showError("NFC读取失败，请重试", null);
                        }
                    } else if ("se_card".equals(cardType)) {
                        if (readable) {
                            showError("未下载电子卡", null);
                        }
                    }

                }
            }
        }.execute(new String[0]);
    }

    /**
     * Builds the mode-1 view. It shows the adapter's current card number right away and attaches
     * an empty records adapter that updateJyView fills later.
     */
    private void setupRecordView(View view) {
        cardNumView = view.findViewById(R.id.ev_card_num);
        // The field only displays the card number, so it cannot take focus.
        cardNumView.setFocusable(false);
        cardNumView.setText(cardReader.getCardNo());
        ListView listView = view.findViewById(R.id.list_view);
        recordAdapter = new OrderRecordAdapter(getActivity(), null);
        listView.setAdapter(recordAdapter);
        recordAdapter.notifyDataSetChanged();
    }

    /**
     * Single entry point for refreshes. It does nothing unless show() has set visible, the child
     * container exists and the card is SE or NFC, then runs the balance or records read according
     * to mode.
     */
    private void updateView() {
        if (!visible) {
            AppLog.debug(TAG, "updateView return mIsShow==false");
            return;
        }
        if (null != childContainer && ("se_card".equals(cardType) || "nfc_card".equals(
                cardType))) {
            if (mode == 0) {
                updateYeView(childContainer);
            } else if (1 == mode) {
                updateJyView(childContainer);
            }
        }
    }

    @Override
    public void onResume() {
        // Resumes the NFC reader so that tags are received in the foreground. SE cards already
        // shown also re-read behind a progress dialog, which covers a show() that came before the
        // fragment was visible.
        super.onResume();
        if (nfcReader != null) {
            nfcReader.resume();
        }
        if (visible && "se_card".equals(cardType)) {
            progressDialog = ActivityHelper.getInstance().showProgressDialog(progressDialog, getActivity(), "查询中...");
            updateView();
        }
    }

    @Override
    public void onPause() {

        // Pauses the reader before the framework's onPause runs.
        if (nfcReader != null) {
            nfcReader.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Frees the NFC reader and drops any toast or dialog still showing, so none of them
        // outlives the fragment.
        if (nfcReader != null) {
            nfcReader.release();
        }
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Balance read. Like updateJyView, it refuses SE cards without an active TSM service and maps
     * failures to the same messages. It differs in loading the helper with false and in putting SE
     * cards on channel 0 with an empty seid.
     */
    private void updateYeView(View view) {
        AppLog.debug(TAG, "updateViewYe " + cardType);
        if ("se_card".equals(cardType) && !tsmService.isActive()) {
            showError("非常抱歉，本手机暂不支持本功能", null);
            return;
        }
        // Shows whatever balance the adapter already holds, formatted, until the background read
        // replaces it.
        balanceView.setText(AmountFormatter.formatAmount(cardReader.getBalance()));
        new AsyncTask() {
            CardHelper helper = null;
            boolean readable = true;

            @Override
            protected Object doInBackground(Object[] params) {
                return readCard((String[])params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showResult((Boolean)result);
            }

            protected Boolean readCard(String... params) {
                boolean result = true;
                try {
                    if ("nfc_card".equals(cardType)) {
                        cardReader.setChannel(1, CardConstants.CHANNEL_TYPE, "");
                    } else {
                        cardReader.setChannel(0, CardConstants.CHANNEL_TYPE, "");
                    }
                    helper = cardReader.loadCardHelper(false);
                    if (helper == null) {
                        readable = false;
                    }
                } catch (IOException e) {
                    AppLog.error("Exception", e.getLocalizedMessage(), e);
                } finally {
                    if (nfcReader != null) {
                        nfcReader.releaseCard();
                    }
                }
                if (helper == null) {
                    result = false;
                }
                return result;
            }

            protected void showResult(Boolean result) {
                super.onPostExecute(result);
                if ("nfc_card".equals(cardType)) {
                    nfcLayout.setVisibility(View.GONE);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                    progressDialog = null;
                }
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                // helper is always non-null when result is true, since readCard returns false
                // otherwise; the balanceView check covers the layout without a balance field.
                if (result) {
                    hideError();

                    if (null != childContainer) {
                        childContainer.setVisibility(View.VISIBLE);
                    }

                    if (null != balanceView && null != helper) {
                        balanceView.setText(AmountFormatter.formatAmount(helper.getBalance()));
                    }

                } else {
                    if ("nfc_card".equals(cardType)) {
                        if (!readable) {
                            showError("此卡片不支持", null);
                        } else {
                            showError("NFC读取失败，请重试", null);
                        }

                    } else if ("se_card".equals(cardType)) {
                        if (readable) {
                            showError("未下载电子卡", null);
                        }
                    }

                }
            }
        }.execute(new String[0]);
    }


    /**
     * Cancels the dialog and toast, puts the first message into the error panel and hides the mode
     * view.
     */
    private void showError(String one, String another) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        errorMessageView.setText(one);

        errorLayout.setVisibility(View.VISIBLE);
        if (null != childContainer) {
            childContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Only hides the panel; callers make childContainer visible again themselves.
     */
    private void hideError() {
        errorLayout.setVisibility(View.GONE);
    }


    /**
     * Sets both pictures to half the screen width and derives each height from its bitmap's
     * height-to-width ratio. It then places the card vertically over the phone at the given
     * fraction of the phone height.
     */
    private void layoutImages(View root, float ratio) {
        DisplayMetrics metrics = ActivityHelper.getDisplayMetrics(getActivity());
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        ImageView phoneImageView = root.findViewById(R.id.shouji);
        ImageView cardImageView = root.findViewById(R.id.ka);

        // Bitmaps are decoded here only to read their proportions.
        Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shouji);
        float r = (float) tempBitmap.getHeight() / tempBitmap.getWidth();

        float w = screenWidth * 0.5f;
        float phoneHeight = r * w;
        ActivityHelper.setViewSize(phoneImageView, (int) w, (int) phoneHeight);
        int h = (int) phoneHeight;

        tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ka);
        r = (float) tempBitmap.getHeight() / tempBitmap.getWidth();
        w = screenWidth * 0.5f;
        float h2 = w * r;
        ActivityHelper.setViewSize(cardImageView, (int) w, (int) h2);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)cardImageView.getLayoutParams();

        // 卡片的纵向位置按比例限制在手机图片范围内
        float borPercent = h2 / 2f / h + 0.1f;
        // Clamps the card centre so the card top stays at least a tenth of h below the phone top
        // and the card bottom at least a tenth of h above the phone bottom. For example, with a
        // 1080 screen, a phone bitmap twice as tall as wide and a card ratio of 0.625: w is 540, h
        // is 1080, h2 is 337.5, and the bounds are 0.25625 and 0.74375. A ratio of 0.5 then stays
        // 0.5, and topMargin is 540 minus 168.75, cast to 371.
        float topPercent = Math.max(borPercent, ratio);
        topPercent = Math.min((h - h2 / 2f) / h - 0.1f, topPercent);

        layoutParams.topMargin = (int) (h * topPercent - h2 / 2f);
        // This is integer arithmetic: on a 1080-pixel screen, 1080 * 5 / 16 adds 337 to the card
        // view's current left position.
        layoutParams.leftMargin = cardImageView.getLeft() + screenWidth * (10 - 5) / 16;

        cardImageView.setLayoutParams(layoutParams);
    }

    /**
     * Marks the fragment as shown. Only SE cards read immediately, and only when the fragment is
     * already visible; NFC cards wait for a tag.
     */
    public void show() {
        AppLog.debug(TAG, "show " + cardType);
        visible = true;
        if (isVisible() && visible && "se_card".equals(cardType)) {
            progressDialog = ActivityHelper.getInstance().showProgressDialog(progressDialog, getActivity(), "查询中...");
            updateView();
        }
    }

    /**
     * Clears the flag so that queued tag callbacks and later refreshes do nothing, then closes the
     * keyboard.
     */
    public void hide() {
        AppLog.debug(TAG, "hide " + cardType);
        visible = false;
        hideKeyboard();
    }

    /**
     * Called by the host activity with new NFC intents; ignored for non-NFC cards.
     */
    public void onNfcIntent(Intent intent) {
        if (nfcReader != null) {
            nfcReader.onNewIntent(intent);
        }
    }
}
