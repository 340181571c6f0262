/*
 * Lets the user confirm their name and ID card number and verify their phone with an SMS code
 * before a card download. onCreate masks the phone number and fills in the name and card id from
 * the account preferences. getAuthCode asks ActivityHelper to run an action, then starts a
 * SendCodeTask and a 60-second countdown on the button. onClickDownload checks the inputs, saves
 * the card id and starts a VerifyTask; on success it opens the card download and finishes. Each
 * task field is cleared when its task finishes or is cancelled, which is what lets the next one
 * start, and onDestroy cancels both tasks and the countdown.
 */
package com.syrifen.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.syrifen.AppContext;
import com.syrifen.account.AccountAdapter;
import com.syrifen.account.AccountPreferences;
import com.syrifen.cloud.Account;
import com.syrifen.cloud.Constants;
import com.syrifen.cloud.SMS;
import com.syrifen.jilintong.R;
import com.syrifen.util.CodeValidator;
import com.application.client.ApiClient;
import com.velraria.http.HexUtil;

import java.util.HashMap;
import java.util.Map;

public class VerifyPhoneActivity extends AppCompatActivity {


    private ApiClient userClient;

    @Bind(R.id.phone_num)
    TextView mPhoneText;

    @Bind(R.id.det_name)
    EditText mNameEditText;
    @Bind(R.id.det_account)
    EditText mIdCardEditText;

    @Bind(R.id.get_auth_code)
    TextView mGetAuthTextView;

    @Bind(R.id.det_auth_code)
    EditText mAuthTextView;

    private AccountAdapter accountManager = AppContext.getInstance().getAccountProvider();

    private View backButton;
    private TextView titleText;
    private Handler handler;

    private SendCodeTask sendCodeTask;
    private VerifyTask verifyTask;
    private String mobile;
    private String username;
    /**
     * Set only after a successful send; its starting value of 0 makes the first time span far
     * larger than 60 s.
     */
    private long lastSendTime;

    /**
     * Seconds left before another code may be requested; while it is above 0, getAuthCode refuses
     * to send.
     */
    private int countdown = 0;

    /**
     * Decrements, then reposts itself one second later while time remains; starting from 60 it
     * shows 59 down to 1, then restores the button label at 0.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown > 0) {
                mGetAuthTextView.setText(String.format("%d秒", countdown));
                handler.postDelayed(this, 1000);
            } else {
                mGetAuthTextView.setText(R.string.get_auth_code);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);
        userClient = AppContext.getInstance().getSession();

        // Must follow setContentView, because the lookups search the inflated layout.
        ButterKnife.bind(this);

        initViews();

        mobile = userClient.getMobile();
        Log.i("VerifyPhoneActTag", "mPhone = " + mobile);
        // For "13812345678", substring(3, 7) is "1234", so the text becomes the prefix plus
        // "138****5678"; shorter numbers leave the layout text unchanged.
        if(mobile.length() >= 11) {
            // Mask the middle four digits of the phone number
            String dif = mobile.substring(3, 7);
            String display = getString(R.string.send_to_phone) + mobile.replace(dif, "****");
            mPhoneText.setText(display);
        }
        AccountPreferences pf = accountManager.getPreferences(userClient.getUsername());

        mNameEditText.setText(pf.getRealName());

        mIdCardEditText.setText(pf.getCardId());

        // Created on the main thread, so countdown posts run there and can update the button.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Drops any pending tick so the countdown never touches a view after unbind.
        handler.removeCallbacks(countdownRunnable);
        if (sendCodeTask != null) {
            sendCodeTask.cancel(true);
        }
        if (verifyTask != null) {
            verifyTask.cancel(true);
        }
        ButterKnife.unbind(this);
        super.onDestroy();
    }

    private void initViews() {
        backButton = findViewById(R.id.tv_back);
        titleText = findViewById(R.id.title_text);

        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleText.setText(R.string.download_citycard);

    }

    public void getAuthCode(View view) {
        mAuthTextView.setError(null);

        long timespan = System.currentTimeMillis() - lastSendTime;
        // Blocks a send within 60 s of the last successful one (for example, a retry 30 000 ms
        // later) or while the countdown runs; a negative span lets the request through.
        if ((timespan > 0 && timespan < 60000) || countdown > 0) {
            Toast.makeText(this, R.string.retry_later, Toast.LENGTH_SHORT).show();
            return;
        }

        // The listener may receive a view whose tag, if it is a Map, supplies the timestamp and
        // image code sent with the request.
        ActivityHelper.getInstance().runBackAction(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allows only one send in flight; the field clears in showSendResult or
                // onCancelled.
                if (null == sendCodeTask) {
                    mobile = VerifyPhoneActivity.this.userClient.getMobile();
                    username = VerifyPhoneActivity.this.userClient.getUsername();
                    Map<String, String> params = null;
                    if (null != v && null != v.getTag() && v.getTag() instanceof Map<?, ?>) {
                        params = (Map<String, String>) v.getTag();
                    }
                    // With no tag map, both values are empty strings.
                    String timestamp = params != null ? params.get("timestamp") : "";
                    String imageCode = (null != params) ? params.get("image_code") : "";
                    sendCodeTask = new SendCodeTask(username, mobile, timestamp, imageCode);
                    sendCodeTask.execute();
                    // The countdown starts at once, not when the send succeeds, so a failed send
                    // also locks the button for 60 s.
                    countdown = 60;
                    mGetAuthTextView.setText(String.format("%d秒", countdown));
                    handler.postDelayed(countdownRunnable, 1000);
                }
            }
        });
    }

    public void onClickDownload(View view) {
        mAuthTextView.setError(null);
        mIdCardEditText.setError(null);
        mNameEditText.setError(null);

        String cardId = mIdCardEditText.getText().toString();
        String name = mNameEditText.getText().toString();

        // Checks run in order: name, then card id. The SMS code is not checked here and is sent as
        // typed.
        if(TextUtils.isEmpty(name)) {
            mNameEditText.setError(getString(R.string.name_error));
            return;
        }

        if (!CodeValidator.isValidCodeSafely(cardId)) {
            mIdCardEditText.setError(getString(R.string.idcard_error));
            return;
        }

        AccountPreferences pf = accountManager.getPreferences(userClient.getUsername());

        // VerifyTask reads the card id back from these preferences in the background, so it must
        // be saved before execute.
        pf.setCardId(cardId);

        if (verifyTask == null) {
            String verify = mAuthTextView.getText().toString();
            // Uses the mobile and username fields set when a code was requested.
            verifyTask = new VerifyTask(username, mobile, verify);
            verifyTask.execute();
        }
    }

    /**
     * Only authCode comes from the constructor into the request; the posted card id, username,
     * mobile and password are read from the preferences and session in doInBackground.
     */
    class VerifyTask extends AsyncTask<String, String, Boolean> {
        String authCode;
        private final SMS.UserVerifyPostJson verifyJson;

        public VerifyTask(String username, String mobile, String authCode) {
            this.authCode = authCode;
            verifyJson = new SMS.UserVerifyPostJson();
            verifyJson.setMobile(mobile);
            verifyJson.setImei(HexUtil.getDeviceId(getApplication()));
            verifyJson.setUsername(username);
            verifyJson.setMessage(authCode);
            verifyJson.setType("4");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                AccountPreferences pf = accountManager.getPreferences(userClient.getUsername());
                Account.CardPostJson postJson = new Account.CardPostJson();
                postJson.setCard_id(pf.getCardId());
                postJson.setUserName(userClient.getUsername());
                postJson.setMobile(userClient.getMobile());
                postJson.setMessage(authCode);
                postJson.setPassword(userClient.getPassword());
                Account.CardRespondJson respond = userClient.post("https://mapp.cardservice.example:443/app/user/card_id", postJson, Account.CardRespondJson.class);
                // Only a result code of "0" counts as success; any exception, including one thrown
                // by the post, is logged and gives false.
                if ("0".equals(respond.getRes_code())) {
                    return true;
                }
            } catch (Exception exp) {
                Log.e("VerifyPhoneActTag", "Verify sms error: " + exp.getMessage(), exp);
            }

            return false;
        }

        @Override
        protected void onCancelled() {
            // Clearing the field lets a new verification start after a cancel.
            verifyTask = null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showVerifyResult(result);
        }

        protected void showVerifyResult(Boolean success) {
            // Cleared first so the user can correct the code and retry after a failure.
            verifyTask = null;

            if (success) {
                ActivityHelper.startCardDownload(VerifyPhoneActivity.this);
                VerifyPhoneActivity.this.finish();
            } else {
                mAuthTextView.setError(getString(R.string.error_incorrect_auth_code));
                mAuthTextView.requestFocus();
            }
        }
    }

    /**
     * The constructor builds the request map on the main thread, doInBackground sends it, and
     * errorCode carries the return code to showSendResult.
     */
    private class SendCodeTask extends AsyncTask<String, String, Boolean> {
        String mobile;
        private final Map<String, String> params;

        public SendCodeTask(String username, String mobile, String timestamp, String imageCode) {

            this.mobile = mobile;
            // Also stores the number in the activity field that onClickDownload later passes to
            // VerifyTask.
            VerifyPhoneActivity.this.mobile = mobile;
            VerifyPhoneActivity.this.mobile = mobile;

            params = new HashMap<String, String>();
            params.put("username", VerifyPhoneActivity.this.mobile);
            params.put("mobile", VerifyPhoneActivity.this.mobile);
            params.put("type", "4");
            params.put("mode", "0");
            // The image code and timestamp go under the keys "text" and "lable".
            params.put("text", imageCode);
            params.put("lable", timestamp);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                int rc = accountManager.sendSms(this.params);
                // Kept so showSendResult can tell a login error from other failures; if sendSms
                // throws, it stays 0 and the generic failure message is shown.
                errorCode = rc;
                return rc == 0;
            } catch (Exception exp) {
                return false;
            }
        }

        private int errorCode;

        @Override
        protected void onCancelled() {
            sendCodeTask = null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showSendResult(result);
        }

        protected void showSendResult(Boolean success) {
            sendCodeTask = null;
            if (success) {
                Toast.makeText(VerifyPhoneActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();
                // Starts the 60 s span checked by getAuthCode; after a failed send, only the
                // countdown blocks a retry.
                lastSendTime = System.currentTimeMillis();
            } else {
                // A login data error sends the user to the login screen instead of showing the
                // generic failure.
                if (Constants.LOGIN_DATA_ERROR == errorCode) {
                    Toast.makeText(VerifyPhoneActivity.this, R.string.retry_login, Toast.LENGTH_SHORT).show();
                    ActivityHelper.startLogin(VerifyPhoneActivity.this);
                } else
                    Toast.makeText(VerifyPhoneActivity.this, getString(R.string.send_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
