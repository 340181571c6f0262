/*
 * Lets the user type or pick a card number, choose a top-up amount of 10, 20, 50 or 100, and
 * submit a recharge request on a background task. A successful request saves the card number in
 * preferences and opens a web payment page; onActivityResult then turns the payment outcome into a
 * success or failure screen. The fields orderNum, payOrderNo, amountText, cardCode and channelName
 * are written by RechargeTask and read later by onActivityResult, so a success result only makes
 * sense after a successful recharge. Card suggestions come first from saved preferences and are
 * then replaced by the result of LoadCardsTask. While rechargeTask is non-null, further
 * submissions are ignored.
 */
package com.syrifen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syrifen.AppContext;
import com.syrifen.activity.common.WebViewActivity;
import com.syrifen.card.CardAdapter;
import com.syrifen.card.CardAdapterImpl;
import com.syrifen.card.v3.json.Card;
import com.syrifen.cloud.Constants;
import com.syrifen.jilintong.R;
import com.syrifen.util.CodeValidator;
import com.syrifen.view.PopupTip;
import com.application.AppLog;
import com.application.client.ApiClient;
import com.application.util.DeviceInfo2;
import com.application.util.JsonUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


public class CardNumChangerActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * These four buttons are kept mutually exclusive by onCheckedChanged rather than by a radio
     * group, and the chosen amount is mirrored as whole-unit text in valueText, which payClick
     * reads when submitting.
     */
    private RadioButton radioAmount10;
    private RadioButton radioAmount20;
    private RadioButton radioAmount50;
    private RadioButton radioAmount100;
    private TextView valueText;
    private ProgressDialog progressDialog;
    private ApiClient apiClient;
    /**
     * Sent unchanged as the city id in every recharge request built by RechargeTask.
     */
    private String cityId = "220200";
    /**
     * Filled in by RechargeTask only when the server answers code 0; onActivityResult reads these
     * to build the payment success screen.
     */
    private String orderNum;
    private String payOrderNo;
    private String amountText;
    private String cardCode;
    private String channelName;
    private CardAdapter cardService = CardAdapterImpl.getInstance();

    private LoadCardsTask cardLoadTask;
    private AutoCompleteTextView cardNoInput;
    /**
     * Card number without spaces as entered, including the full 20-digit form, stored so it can be
     * saved once the recharge succeeds.
     */
    private String pendingCardNo;
    private ArrayAdapter<String> cardAdapter;

    public static final String HELP_URL = "file:///android_asset/html/image/budengliucheng.jpg";
    /**
     * Created while the activity is constructed on the main thread, so runnables posted through
     * runDelayed run on the UI thread.
     */
    private final Handler handler = new Handler();

    private SharedPreferences prefs;
    /**
     * The "cards" string set from preferences; it is null when nothing has been saved yet, and
     * saveCard creates it lazily.
     */
    private Set<String> savedCards;

    private View backView;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_num_changer);

        // Preferences are private and named after this class, so the saved card list belongs to
        // this screen alone.
        prefs = getSharedPreferences(getClass().getName(), MODE_PRIVATE);
        loadSavedCards();
        initTitleBar();

        radioAmount10 = findViewById(R.id.button_10);
        radioAmount20 = findViewById(R.id.button_20);
        radioAmount50 = findViewById(R.id.button_50);
        radioAmount100 = findViewById(R.id.button_100);
        valueText = findViewById(R.id.value_text_view);

        cardNoInput = findViewById(R.id.card_no_id);
        cardNoInput.setThreshold(1);

        // The default amount is set before the listeners are attached, so these calls do not
        // trigger onCheckedChanged.
        radioAmount10.setChecked(true);
        radioAmount20.setChecked(false);
        radioAmount50.setChecked(false);
        radioAmount100.setChecked(false);
        valueText.setText("10");

        radioAmount10.setOnCheckedChangeListener(this);
        radioAmount20.setOnCheckedChangeListener(this);
        radioAmount50.setOnCheckedChangeListener(this);
        radioAmount100.setOnCheckedChangeListener(this);

        apiClient = AppContext.getInstance().getSession();

        initInputListeners();

        // Saved cards are offered as suggestions at once, each grouped with spaces; LoadCardsTask
        // may later replace this adapter with server data.
        if (savedCards != null && !savedCards.isEmpty()) {
            List<String> cardList = new ArrayList<String>();
            for (String string : savedCards) {
                string = addSpace(string);
                cardList.add(string);
            }
            cardAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cardList);
            cardNoInput.setAdapter(cardAdapter);
        }

        TextView paytips = findViewById(R.id.tv_24);
        if (paytips != null) {
            final SpannableStringBuilder style = new SpannableStringBuilder();
            // The first string is coloured grey up to start, and the second becomes a clickable
            // link whose onClick opens the help image in WebViewActivity instead of following the
            // URL directly.
            style.append(this.getString(R.string._24_a_href_a));
            int start = style.length();
            style.append(this.getString(R.string.view_a_budeng_a));
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_text)), 0, start, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            style.setSpan(new URLSpan(HELP_URL) {
                              @Override
                              public void onClick(View widget) {
                                  Intent intent = new Intent(CardNumChangerActivity.this, WebViewActivity.class);
                                  intent.putExtra("url", HELP_URL);
                                  intent.putExtra("title", getString(R.string.view_a_budeng_a));
                                  startActivity(intent);
                              }
                          }
                    , start, style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_blue)), start, style.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            paytips.setText(style);
            // Without LinkMovementMethod the URLSpan would be drawn but taps would not reach its
            // onClick.
            paytips.setMovementMethod(LinkMovementMethod.getInstance());
        }

        cardLoadTask = new LoadCardsTask();
        // Starts the background query of earlier orders; applyCards later installs the resulting
        // suggestions on the UI thread.
        cardLoadTask.execute(new String[0]);
    }

    @Override
    protected void onDestroy() {
        // Listeners are detached first so no late check change updates views while the activity is
        // going away.
        radioAmount10.setOnCheckedChangeListener(null);
        radioAmount20.setOnCheckedChangeListener(null);
        radioAmount50.setOnCheckedChangeListener(null);
        radioAmount100.setOnCheckedChangeListener(null);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
        super.onDestroy();
    }

    private void initTitleBar() {
        backView = findViewById(R.id.tv_back);
        titleView = findViewById(R.id.title_text);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleView.setText("卡号充值");
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
        // Each branch only runs for the button that became checked. The setChecked(false) calls
        // re-enter this method, but there isChecked() is false and no branch matches. For example,
        // tapping 50 unchecks 10, the nested call does nothing, and valueText becomes "50".
        if (buttonView.equals(radioAmount10) && buttonView.isChecked()) {
            radioAmount10.setChecked(true);
            radioAmount20.setChecked(false);
            radioAmount50.setChecked(false);
            radioAmount100.setChecked(false);
            valueText.setText("10");
        } else if (buttonView.equals(radioAmount20) && buttonView.isChecked()) {
            radioAmount10.setChecked(false);
            radioAmount20.setChecked(true);
            radioAmount50.setChecked(false);
            radioAmount100.setChecked(false);
            valueText.setText("20");
        } else if (buttonView.equals(radioAmount50) && buttonView.isChecked()) {
            radioAmount10.setChecked(false);
            radioAmount20.setChecked(false);
            radioAmount50.setChecked(true);
            radioAmount100.setChecked(false);
            valueText.setText("50");
        } else if (buttonView.equals(radioAmount100) && buttonView.isChecked()) {
            radioAmount10.setChecked(false);
            radioAmount20.setChecked(false);
            radioAmount50.setChecked(false);
            radioAmount100.setChecked(true);
            valueText.setText("100");
        }
    }

    /**
     * Dims the whole window behind a popup: payClick passes 0.5 when the tip appears, and the
     * dismiss listener restores 1.
     */
    public void backgroundAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Performs one recharge request off the UI thread; the fields keep the server result code and
     * pay URL so onRechargeResult can choose what to show.
     */
    private class RechargeTask extends AsyncTask {
        Card.QueryStatusRespondJson userInfo;
        Card.ChargeCardPostJson chargeRequest = new Card.ChargeCardPostJson();
        boolean retryOnFail = false;
        int resultCode = 0;
        String payUrl = null;
        boolean useQueryStatus = false;

        @Override
        protected Object doInBackground(Object[] params) {
            return recharge((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onRechargeResult((Boolean) o);
        }

        /**
         * The do-while(false) block allows an early break when fewer than two parameters arrive.
         * The amount is converted from whole units to hundredths, so "20" becomes 2000. Only a
         * response code of 0 records the order data and returns true. Any other code, or an
         * exception, leaves result false, and resultCode keeps whatever value it last had for
         * dispatch.
         */
        protected Boolean recharge(String... params) {
            boolean result = false;
            useQueryStatus = false;
            do {
                if (params == null || params.length < 2)
                    break;

                String card_id = params[0];
                int txm_amt = Integer.valueOf(params[1]) * 100;

                chargeRequest.setUsername(apiClient.getUsername());
                chargeRequest.setMobile(apiClient.getMobile());
                chargeRequest.setCard_code(card_id);
                chargeRequest.setCity_id(cityId);
                chargeRequest.setTxm_amt(txm_amt);
                chargeRequest.setImei(DeviceInfo2.getImei(getApplication()));
                chargeRequest.setMobile_type(DeviceInfo2.getMobileModel());
                chargeRequest.setSystem_ver(DeviceInfo2.getSystemVersion());
                Gson gson = new Gson();

                try {
                    Card.ChargeCardRespondJson chargeRespond = apiClient.postJson("/app/card/recharge", chargeRequest, Card.ChargeCardRespondJson.class);
                    resultCode = Integer.valueOf(chargeRespond.getRes_code());
                    if (resultCode == 0) {
                        payUrl = chargeRespond.getPay_url();
                        orderNum = chargeRespond.getOrder_num();
                        payOrderNo = chargeRespond.getPay_order_no();
                        // Stored in hundredths, for example "2000"; onActivityResult turns it back
                        // into "20.00".
                        amountText = Integer.toString(chargeRequest.getTxm_amt());
                        cardCode = chargeRequest.getCard_code();
                        channelName = "示例卡";
                        result = true;
                    }
                } catch (Exception e) {
                    Log.e("CardNumChangerTag", "PayTask Exception", e);
                }
            } while (false);
            return result;
        }

        /**
         * Runs on the UI thread. rechargeTask is cleared first so that payClick, including the
         * retry call below, can start a new task. On success the card is saved and the payment
         * page opens. Otherwise the result code picks a login prompt, a help dialog or a network
         * error. The progress dialog is closed in every case.
         */
        protected void onRechargeResult(Boolean success) {
            rechargeTask = null;
            if (success) {
                saveCard(pendingCardNo);
                if (useQueryStatus && userInfo != null) {
                    ActivityHelper.openOrderPage(CardNumChangerActivity.this, JsonUtil.toStringMap(userInfo), "121104", false);
                } else {
                    ActivityHelper.openWebPayPage(CardNumChangerActivity.this, payUrl);
                }
            } else if (Constants.NO_LOGIN_ERROR == resultCode) {
                if (retryOnFail) {
                    payClick(null);
                } else {
                    ActivityHelper.openLogin(CardNumChangerActivity.this);
                }
            } else if (Constants.NUM_CH_NOT_COMPLETE_CODE == resultCode) {
                // The confirm button opens the same help image as the link built in onCreate.
                ActivityHelper.getInstance().showConfirmDialog(CardNumChangerActivity.this, "注意", getString(R.string.wwc_budeng), "查看补登方法", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(CardNumChangerActivity.this, WebViewActivity.class);
                        intent.putExtra("url", HELP_URL);
                        intent.putExtra("title", getString(R.string.view_a_budeng_a));
                        startActivity(intent);
                    }
                });
            } else if (Constants.LOGIN_DATA_ERROR == resultCode) {
                Toast.makeText(CardNumChangerActivity.this, R.string.retry_login, Toast.LENGTH_SHORT).show();
                ActivityHelper.openLogin(CardNumChangerActivity.this);
            } else {
                ActivityHelper.showNetworkError(CardNumChangerActivity.this);
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog = null;
            }
        }

        @Override
        protected void onCancelled() {
            rechargeTask = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog = null;
            }
        }
    }

    private RechargeTask rechargeTask;

    /**
     * Called from the pay button and, with a null view, from the keyboard Done action and the
     * login retry path. Spaces are removed before validation. A 10-digit number shows an
     * explanatory popup instead of submitting. Any other valid number is sent to RechargeTask
     * together with the amount currently shown in valueText.
     */
    public void payClick(View view) {
        String card_id;
        // A running recharge blocks new submissions, so repeated taps cannot create duplicate
        // orders.
        if (rechargeTask != null)
            return;
        card_id = cardNoInput.getText().toString().replaceAll(" ", "");
        Log.i("CardNumChangerTag", "card = " + card_id);
        if (!CodeValidator.isValidCode(card_id)) {
            cardNoInput.setError("请输入正确的卡号");
            return;
        }

        HideKeyboard();
        if (card_id.length() == 10) {
            // The popup is posted 500 ms later, after HideKeyboard has been called, and is
            // anchored to the back button view.
            runDelayed(new Runnable() {
                @Override
                public void run() {
                    PopupTip popupTip = new PopupTip(getActivity(), "你的卡片不支持充值，请更换CPU卡\n",
                            "换卡地址:\n" +
                                    "-示例市示例路1号服务中心\n" +
                                    "-示例市示例路2号服务台\n" +
                                    "-示例市示例路3号服务台\n" +
                                    "-示例市示例路4号服务中心\n" +
                                    "-示例市示例路5号服务台\n" +
                                    "-示例市示例路6号服务台\n" +
                                    "-示例县示例路7号服务中心\n" +
                                    "-示例县示例路8号服务台\n" +
                                    "-示例县示例路9号服务中心");
                    popupTip.setOnDismissListener(new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            backgroundAlpha(1f);
                        }
                    });
                    popupTip.showAt(findViewById(R.id.tv_back), 0, 0);
                    backgroundAlpha(0.5f);
                }
            }, 500);
        } else {
            // The full number is kept for saving, but a 20-digit entry is cut to its first 16
            // digits for the request; for example, 12345678901234567890 is sent as
            // 1234567890123456.
            pendingCardNo = card_id;
            if (card_id.length() == 20)
                card_id = card_id.substring(0, 16);
            rechargeTask = new RechargeTask();
            // The dialog is shown before execute and is closed by onRechargeResult or onCancelled.
            progressDialog = ActivityHelper.getInstance().showProgressDialog(progressDialog, this, "请稍等...");
            rechargeTask.execute(new String[]{card_id, valueText.getText().toString()});
        }
    }

    private void runDelayed(Runnable runnable, int delayTime) {
        handler.postDelayed(runnable, delayTime);
    }

    /**
     * Hides the soft keyboard only when the input method reports itself active, using the card
     * field's window token.
     */
    public void HideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        boolean isOpen = imm.isActive();
        if (isOpen) {
            AppLog.debug("CardNumChangerTag", "hideSoftInput");
            imm.hideSoftInputFromWindow(cardNoInput.getApplicationWindowToken(), 0);
        }
    }

    public void onClearClick(View view) {
        cardNoInput.setText("");
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * The set from getStringSet must not be modified in place, so a copy is made before adding. A
     * duplicate or null card writes nothing. apply() stores the set asynchronously.
     */
    private void saveCard(String card) {
        if (card != null) {
            if (savedCards == null) {
                savedCards = new HashSet<String>();
            }

            if (!savedCards.contains(card)) {
                savedCards = new HashSet<String>(savedCards);
                savedCards.add(card);
                prefs.edit().putStringSet("cards", savedCards).apply();
            }
        }
    }

    private void loadSavedCards() {
        savedCards = prefs.getStringSet("cards", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            String payType = data.getStringExtra("payType");
            Log.i("CardNumChangerTag", "Pay Success payType = " + payType);

            int fen = Integer.valueOf(amountText);
            float yuan = (float) fen / 100.0f;
            String amount = String.format("%.2f", yuan);

            String orderNo;
            if (payOrderNo != null)
                orderNo = payOrderNo;
            else
                orderNo = orderNum;
            ActivityHelper.openPaySuccess(CardNumChangerActivity.this, orderNo, amount, cardCode, channelName, payType, "", 0);
            finish();
        } else if (resultCode == 2) {
            Log.i("CardNumChangerTag", "Pay cancel");
        } else {
            Log.i("CardNumChangerTag", "Pay faile");
            String message = "";
            if (resultCode == 2) {
                message = "用户取消支付";
            }
            ActivityHelper.openPayFailWithMessage(this, 0, message);
        }
    }

    /**
     * Fetches the user's earlier orders off the UI thread and turns them into spaced card-number
     * suggestions for the input field.
     */
    private class LoadCardsTask extends AsyncTask {
        private List<String> cardList;
        private ApiClient apiClient = AppContext.getInstance().getSession();


        @Override
        protected Object doInBackground(Object[] params) {
            return queryCards((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyCards((Boolean) o);
        }

        /**
         * Queries orders of type "04" through the card adapter and reads each card number from the
         * "item1" key of the parsed JSON. Numbers are spaced before the duplicate check, so
         * repeats collapse. The method returns true only when at least one order came back;
         * exceptions are logged and give false.
         */
        protected Boolean queryCards(String... params) {
            boolean result = false;
            try {
                Card.QueryOrderPostJson queryOrder = new Card.QueryOrderPostJson();
                queryOrder.setType("04");
                List<String> jsonMaps = cardService.queryFilteredOrders(JsonUtil.toStringMap(queryOrder));
                if (jsonMaps != null && jsonMaps.size() > 0) {
                    cardList = new ArrayList<String>();
                    for (String card : jsonMaps) {
                        Map orderMap = JsonUtil.parseStringMap(card);
                        String cardno = (String) orderMap.get("item1");
                        cardno = addSpace(cardno);
                        if (!cardList.contains(cardno))
                            cardList.add(cardno);
                    }
                    result = true;
                }
            } catch (Exception e) {
                Log.w("Exception", e.getLocalizedMessage(), e);
            }
            return result;
        }

        /**
         * Server suggestions win when present. Otherwise the saved cards are used as a fallback,
         * leaving out entries exactly 16 characters long. If neither source has data, the adapter
         * from onCreate stays in place.
         */
        protected void applyCards(Boolean success) {
            cardLoadTask = null;
            if (success && cardList != null && !cardList.isEmpty()) {
                cardAdapter = new ArrayAdapter<String>(CardNumChangerActivity.this,
                        android.R.layout.simple_list_item_1, cardList);
                cardNoInput.setAdapter(cardAdapter);
            } else if (savedCards != null && savedCards.size() > 0) {
                cardList = new ArrayList<String>();
                for (String card : savedCards) {
                    if (card.length() == 16)
                        continue;
                    card = addSpace(card);
                    cardList.add(card);
                }
                cardAdapter = new ArrayAdapter<String>(CardNumChangerActivity.this,
                        android.R.layout.simple_list_item_1, cardList);
                cardNoInput.setAdapter(cardAdapter);
            }
        }

        @Override
        protected void onCancelled() {
            cardLoadTask = null;
        }
    }

    private void initInputListeners() {
        // Pressing Done on the keyboard hides it and submits exactly like the pay button.
        cardNoInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                if (i == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    payClick(null);
                    handled = true;
                }
                return handled;
            }
        });

        // Groups the card number in blocks of four digits while typing
        cardNoInput.addTextChangedListener(new TextWatcher() {
            // Shared between the three callbacks of one edit: beforeTextChanged records the old
            // length and space count, onTextChanged copies the new text into buffer, and
            // afterTextChanged rebuilds it.
            int beforeTextLength = 0;
            int onTextLength = 0;
            boolean isChanged = false;

            int location = 0;
            private char[] tempChar;
            private StringBuffer buffer = new StringBuffer();
            int konggeNumberBefore = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                onTextLength = s.length();
                buffer.append(s.toString());
                // Reformatting is requested when the length changed and exceeds 3. The setText in
                // afterTextChanged re-enters this watcher while isChanged is still true, so that
                // nested pass flips it to false and does not reformat again.
                if (onTextLength != beforeTextLength && onTextLength > 3 && !isChanged) {
                    isChanged = true;
                } else {
                    isChanged = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // The buffer is cleared here so that onTextChanged leaves exactly the new text in
                // it. The spaces in the old text are counted so the cursor can be shifted by the
                // number of added spaces.
                beforeTextLength = s.length();
                if (buffer.length() > 0) {
                    buffer.delete(0, buffer.length());
                }
                konggeNumberBefore = 0;
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == ' ')
                        konggeNumberBefore++;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strips every space, then inserts one at each index where (index - 4) % 5 is 0,
                // giving groups of four. Typing a fifth digit turns "12345" into "1234 5", and the
                // cursor moves from 5 to 6 because one new space appeared. Deleting the "5" from
                // "1234 5" leaves "1234", and the cursor is clamped from 5 to 4.
                if (isChanged) {
                    location = cardNoInput.getSelectionEnd();
                    int index = 0;
                    // The index only advances when no character was removed, so adjacent spaces
                    // are all deleted.
                    while (index < buffer.length()) {
                        if (buffer.charAt(index) == ' ') {
                            buffer.deleteCharAt(index);
                        } else {
                            index++;
                        }
                    }

                    index = 0;
                    int konggeNumberC = 0;
                    while (index < buffer.length()) {
                        if ((index - 4) % 5 == 0) {
                            buffer.insert(index, ' ');
                            konggeNumberC++;
                        }
                        index++;
                    }

                    if (konggeNumberC > konggeNumberBefore) {
                        location += konggeNumberC - konggeNumberBefore;
                    }

                    tempChar = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), tempChar, 0);
                    String str = buffer.toString();
                    if (location > str.length()) {
                        location = str.length();
                    } else if (location < 0) {
                        location = 0;
                    }

                    // Replacing the text re-triggers the watcher; see the isChanged rule in
                    // onTextChanged.
                    cardNoInput.setText(str);
                    Editable etable = cardNoInput.getText();
                    Selection.setSelection(etable, location);
                    isChanged = false;
                }
            }
        });
    }

    /**
     * Removes every space. The index stays put after a deletion, so runs of spaces are fully
     * removed.
     */
    public static String deleteSpace(String reString) {
        int index = 0;
        StringBuilder builder = new StringBuilder(reString);
        while (index < builder.length()) {
            if (builder.charAt(index) == ' ') {
                builder.deleteCharAt(index);
            } else {
                index++;
            }
        }
        return builder.toString();
    }

    /**
     * Uses the same grouping rule as the watcher. After an insert the loop moves past the new
     * space, so "1234567890" becomes "1234 5678 90" and a 16-digit number becomes four groups of
     * four. Strings of four characters or fewer are returned unchanged.
     */
    public static String addSpace(String reString) {
        StringBuilder builder = new StringBuilder(reString);

        for (int i = 0; i < builder.length(); i++) {
            if ((i - 4) % 5 == 0) {
                builder.insert(i, ' ');
            }
        }
        return builder.toString();
    }

}
