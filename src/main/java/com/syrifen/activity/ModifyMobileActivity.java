/*
 * Lets a signed-in user request an SMS verification code for the account's mobile number and then
 * submit that code for verification. Clicking the send view starts SendSmsTask and a 60-second
 * countdown driven by a Handler. The text watcher enables the next button once a code is typed,
 * and the next button starts VerifySmsTask. The fields sendSmsTask and verifySmsTask act as busy
 * flags: each is set when its task starts and cleared in onPostExecute or onCancelled, and a
 * non-null value blocks a second request. A successful verification finishes this screen and opens
 * BuildRelationActivity with the returned code.
 */
package com.syrifen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrifen.AppContext;
import com.syrifen.account.AccountAdapter;
import com.syrifen.cloud.Account;
import com.syrifen.cloud.SMS;
import com.syrifen.jilintong.R;
import com.application.client.ApiClient;
import com.application.util.JsonUtil;
import com.velraria.http.HexUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

public class ModifyMobileActivity extends AppCompatActivity implements TextWatcher {

    private TextView titleView;
    private TextView backView;
    private TextView sendCodeView;
    private EditText codeEditText;
    private Button nextButton;
    private TextView mobileView;

    private ApiClient userSession;
    private Handler handler;
    /**
     * Seconds left before the send view becomes clickable again; set to 60 when a send starts and
     * decremented by countdownRunnable.
     */
    private int countdown = 0;

    /**
     * Account mobile copied from the session by showMaskedMobile; it stays null when the session
     * has no user id, and then a send click only re-enables the view.
     */
    private String mobile;

    /**
     * Time in milliseconds when the last send finished, set in onSmsSent; it is zero until then,
     * so the first click passes the 60-second check.
     */
    private long lastSendTime;

    /**
     * Non-null only while a send request is in flight, which is what gates new send clicks.
     */
    private SendSmsTask sendSmsTask;
    private VerifySmsTask verifySmsTask;

    /**
     * Ticks once a second. While the countdown stays above zero it shows the remaining seconds and
     * reposts itself. At zero it restores the send label and makes the send view clickable again.
     * Starting from 60, the first tick shows "59秒" and the label comes back after 60 ticks.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            countdown -= 1;
            if (countdown > 0) {
                sendCodeView.setText(String.format("%d秒", countdown));
                handler.postDelayed(this, 1000);
            } else {
                sendCodeView.setClickable(true);
                sendCodeView.setText("获取验证码");
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_mobile);
        initTitleBar();

        userSession = AppContext.getInstance().getSession();

        handler = new Handler();

        mobileView = findViewById(R.id.tv_login_mobile);
        showMaskedMobile();

        sendCodeView = findViewById(R.id.tv_send_code);
        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicks are disabled from this point. The toast-only branches and the branch with
                // no mobile enable them again; otherwise the countdown runnable re-enables them.
                sendCodeView.setClickable(false);

                if (sendSmsTask != null) {
                    Toast.makeText(ModifyMobileActivity.this, "验证码发送中", Toast.LENGTH_SHORT).show();
                    sendCodeView.setClickable(true);
                } else {
                    // at most one SMS request per 60 seconds
                    long waitTime = System.currentTimeMillis() - lastSendTime;
                    // The difference is measured from when the previous request completed, not
                    // when it started. Example: a send finishing at t=10000 ms blocks clicks until
                    // t=70000 ms; while lastSendTime is still 0 the difference is the whole
                    // current time, so the check passes.
                    if (waitTime > 0 && waitTime < 60000) {
                        Toast.makeText(ModifyMobileActivity.this, "请稍后重试", Toast.LENGTH_SHORT).show();
                        sendCodeView.setClickable(true);
                    } else {

                        if (!TextUtils.isEmpty(mobile)) {

                            // ActivityHelper.runBackAction calls this listener back; when the
                            // view's tag is a Map, it supplies the timestamp and image_code values
                            // sent with the SMS request.
                            ActivityHelper.getInstance().runBackAction(ModifyMobileActivity.this, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Map<String, String> data = null;
                                    if (v != null && v.getTag() instanceof Map) {
                                        data = (Map<String, String>) v.getTag();
                                    }

                                    // Without a map both values are empty strings; a map that
                                    // lacks a key yields null for that value.
                                    String label = data != null ? data.get("timestamp") : "";
                                    String imageCode = data != null ? data.get("image_code") : "";

                                    sendSmsTask = new SendSmsTask(mobile, label, imageCode);
                                    sendSmsTask.execute((Void) null);

                                    // The countdown starts as soon as the task is launched,
                                    // whatever the request's outcome, and the runnable's first
                                    // tick comes one second later.
                                    countdown = 60;
                                    sendCodeView.setText(String.format("%d秒", countdown));
                                    handler.postDelayed(countdownRunnable, 1000);
                                }
                            });
                        } else {
                            sendCodeView.setClickable(true);
                        }
                    }
                }
            }
        });

        codeEditText = findViewById(R.id.et_code);
        codeEditText.addTextChangedListener(this);

        nextButton = findViewById(R.id.btn_modify_mobile_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String code = codeEditText.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(ModifyMobileActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                } else {

                    // While a verification is in flight, further clicks do nothing; the code is
                    // sent with the session's current mobile rather than the mobile field.
                    if (verifySmsTask == null) {
                        String accountMobile = userSession.getMobile();
                        verifySmsTask = new VerifySmsTask(accountMobile, code);
                        verifySmsTask.execute((Void) null);
                    }
                }
            }
        });

        // The next button starts disabled and grey until afterTextChanged sees a non-empty code.
        setNextEnabled(false);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Removing the pending tick keeps countdownRunnable from touching the views after
        // destruction; the handler is then dropped.
        handler.removeCallbacks(countdownRunnable);
        handler = null;
    }

    public static void showMySelf(Activity activity) {

        Intent intent = new Intent(activity, ModifyMobileActivity.class);
        activity.startActivity(intent);
    }

    private void initTitleBar() {

        backView = findViewById(R.id.tv_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView = findViewById(R.id.title_text);
        titleView.setText(getString(R.string.check_mobile));
    }

    private void showMaskedMobile() {
        // Only a session with a user id supplies the mobile; otherwise the field and the text view
        // stay unset. The regex masks exactly an 11-digit string, e.g. 12345678901 becomes
        // 123****8901; any other form is shown unchanged.
        if (!TextUtils.isEmpty(userSession.getUserId())) {
            mobile = userSession.getMobile();
            // hide the middle four digits of an 11-digit number
            String maskedMobile = mobile.replaceAll("^(\\d{3})\\d{4}(\\d{4})$", "$1****$2");
            mobileView.setText(maskedMobile);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, so clearing the field disables the next button again.
        String code = codeEditText.getText().toString();
        setNextEnabled(!TextUtils.isEmpty(code));
    }

    /**
     * Sets both the enabled state and the background color, so the button looks inactive while it
     * is disabled.
     */
    private void setNextEnabled(boolean flag) {
        if (flag) {
            nextButton.setEnabled(true);
            nextButton.setBackgroundColor(getResources().getColor(R.color.app_button_bg));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackgroundColor(getResources().getColor(R.color.gray));
        }
    }

    /**
     * Sends the SMS request off the main thread and reports the outcome on it. All request fields
     * are filled in the constructor, so the send time and timestamp reflect when the click
     * callback ran, not when the background work starts.
     */
    class SendSmsTask extends AsyncTask<Void, Void, Boolean> {

        private final SMS.UserSendSmsPostJson sendPostJson = new SMS.UserSendSmsPostJson();
        private AccountAdapter accountManager = AppContext.getInstance().getAccountProvider();

        protected SendSmsTask(String mobile, String label, String imageCode) {

            sendPostJson.setMobile(mobile);
            sendPostJson.setUsername(mobile);
            sendPostJson.setType("3");
            sendPostJson.setSend_time(HexUtil.currentTimestamp());
            sendPostJson.setImei(userSession.getImei());
            sendPostJson.setMode("");
            sendPostJson.setText(imageCode);
            sendPostJson.setLable(label);
            sendPostJson.setMessage("");
            sendPostJson.setTimestamp(String.valueOf(System.currentTimeMillis()));
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean result;

            try {
                // Only a return code of 0 counts as success; any other code or any exception
                // yields false.
                int code = accountManager.sendSms(JsonUtil.toStringMap(sendPostJson));
                result = (code == 0);
            } catch (Exception e) {
                Log.e("ModifyMobileActivity", "短信发送出错: " + e.getMessage(), e);
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSmsSent(result);
        }

        /**
         * Clearing the field on cancel keeps a cancelled task from blocking later send clicks.
         */
        @Override
        protected void onCancelled() {
            sendSmsTask = null;
        }

        /**
         * Runs on the main thread after the request. It clears the task and stamps lastSendTime on
         * both success and failure, so a failed send still starts the 60-second wait.
         */
        protected void onSmsSent(Boolean success) {
            sendSmsTask = null;
            lastSendTime = System.currentTimeMillis();

            if (success) {
                Toast.makeText(ModifyMobileActivity.this, "短信发送成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ModifyMobileActivity.this, "短信发送失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the typed code to the verify endpoint as JSON and returns the active code from the
     * response, or an empty string on any failure.
     */
    class VerifySmsTask extends AsyncTask<Void, Void, String> {

        final Account.VerifySmsPostJson verifyPostJson = new Account.VerifySmsPostJson();

        protected VerifySmsTask(String mobile, String code) {
            verifyPostJson.setType("3");
            verifyPostJson.setMobile(mobile);
            verifyPostJson.setMessage(code);
            verifyPostJson.setImei(userSession.getImei());
            verifyPostJson.setUsername(userSession.getUsername());
        }

        @Override
        protected String doInBackground(Void... params) {

            String code = "";
            try {
                Gson gson = new Gson();
                String responseData = userSession.post(
                        "https://api.example:443/app/user/verify",
                        gson.toJson(verifyPostJson));

                SMS.UserVerifyRespondJson verifyJson =
                        gson.fromJson(responseData, SMS.UserVerifyRespondJson.class);

                // Only a response code of "0" yields the active code; any other code, an
                // unparsable body or a network error leaves the empty string.
                if ("0".equals(verifyJson.getRes_code())) {
                    code = verifyJson.getActive_code();
                }
            } catch (Exception e) {
                Log.e("ModifyMobileActivity", "短信验证出错: " + e.getMessage(), e);
            }
            return code;
        }

        @Override
        protected void onPostExecute(String code) {
            onVerifyResult(code);
        }

        @Override
        protected void onCancelled() {
            verifySmsTask = null;
        }

        /**
         * An empty code means verification failed, and the screen stays open for another try;
         * otherwise this screen finishes and the code is handed to BuildRelationActivity.
         */
        protected void onVerifyResult(String code) {
            verifySmsTask = null;

            if (!TextUtils.isEmpty(code)) {
                ModifyMobileActivity.this.finish();
                BuildRelationActivity.showMySelfWithData(ModifyMobileActivity.this, code);
            } else {
                Toast.makeText(ModifyMobileActivity.this, "短信验证出错", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
