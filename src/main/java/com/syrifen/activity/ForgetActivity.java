/*
 * Drives a password-reset screen: the user enters a phone number, requests an SMS auth code, types
 * the code and a new password, then submits. Every edit in the three inputs reaches
 * afterTextChanged, which enables the next button only when all three are non-empty. getAuthCode
 * throttles requests using lastSendTime and the pending smsTask, then launches SendSmsTask and a
 * one-second countdown on the Handler that relabels the code view. btNext starts
 * ResetPasswordTask, whose success opens login with the new credentials and closes the screen;
 * both tasks clear their field on completion or cancel so a new request can start.
 */
package com.syrifen.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrifen.AppContext;
import com.syrifen.account.AccountAdapter;
import com.syrifen.cloud.Account;
import com.syrifen.cloud.SMS;
import com.syrifen.jilintong.R;
import com.syrifen.util.TextUtil;
import com.syrifen.util.ToastUtil;
import com.application.client.ApiClient;
import com.application.util.JsonUtil;
import com.velraria.http.HexUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen that resets the password via phone number and SMS auth code.
 */
public class ForgetActivity extends AppCompatActivity implements TextWatcher{

    /**
     * Pending reset request; non-null while a post is in flight, so btNext ignores taps until
     * onPostExecute or onCancelled clears it.
     */
    ResetPasswordTask resetTask;

    private AccountAdapter accountManager = AppContext.getInstance().getAccountProvider();
    // UI references.
    private AutoCompleteTextView phoneInput;
    private EditText authCodeInput, passwordInput;
    private TextView authCodeView;
    private Button nextButton;
    private Handler handler;
    /**
     * Seconds left on the resend label; set to 60 when an SMS is requested and decremented by
     * countdownRunnable.
     */
    private int countdown;
    /**
     * Wall-clock millis of the last successful SMS send; it stays 0 until then, so the first
     * request gives a huge diff and is never throttled by time.
     */
    private long lastSendTime;
    /**
     * Toast handle passed into ToastUtil.showToast and replaced by its return value on each
     * password hint.
     */
    private Toast toast;
    private ApiClient apiClient;

    private SendSmsTask smsTask;
    /**
     * Ticks once per second on the handler: decrements countdown and reposts itself while it stays
     * positive, so starting at 60 the label goes from 59秒 down to 1秒, and the tick that reaches 0
     * restores the get-code label and stops.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown > 0) {
                authCodeView.setText(String.format("%d秒", countdown));
                handler.postDelayed(this, 1000);
            } else {
                authCodeView.setText(R.string.get_auth_code);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);

        // The caller may pass a phone extra that prefills the phone input further down.
        Intent intent = getIntent();
        ActivityHelper.setupTitleBar(this, "忘记密码", null, "返回", null);
        apiClient = AppContext.getInstance().getSession();
        // Created in onCreate on the UI thread, so countdownRunnable runs there and may update
        // views.
        handler = new Handler();

        // Set up the reset form.
        phoneInput = findViewById(R.id.username);
        nextButton = findViewById(R.id.button_next);
        authCodeView = findViewById(R.id.get_auth_code);
        authCodeInput = findViewById(R.id.det_auth_code);
        passwordInput = findViewById(R.id.password);

        // All three inputs share this activity as their watcher, so any edit recomputes the next
        // button state.
        phoneInput.addTextChangedListener(this);
        authCodeInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);

        // Errors are shown when a field loses focus and cleared when it regains focus, so they do
        // not linger while the user is typing.
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    String phone = phoneInput.getText().toString();
                    if(!isPhoneValid(phone)){
                        phoneInput.setError(getString(R.string.error_invalid_user));
                    }

                }else
                {
                    phoneInput.setError(null);
                }
            }
        });
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    String pass = passwordInput.getText().toString();
                    if(!isPasswordValid(pass)){
                        passwordInput.setError(getString(R.string.error_invalid_password));
                        toast = ToastUtil.showToast(ForgetActivity.this, toast, "请输入6-20位数字和字母的组合");
                    }

                }else
                {
                    passwordInput.setError(null);
                }
            }
        });
        authCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    String auth = authCodeInput.getText().toString();
                    if(TextUtils.isEmpty(auth)){
                        authCodeInput.setError(getString(R.string.error_field_required));
                    }

                }else
                {
                    authCodeInput.setError(null);
                }
            }
        });
        CheckBox cb = findViewById(R.id.cb_show_psw);
        if(cb != null)
        {
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        // The visible-password variation shows the characters; unchecking restores
                        // the masked text-password type.
                        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }else {
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            });
        }

        Button mSignInButton = findViewById(R.id.user_sign_in_button);
        if(mSignInButton != null) {
            mSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
        if(intent != null)
        {
            phoneInput.setText(intent.getStringExtra("phone"));
        }
        // Called directly so the button starts in the right state whether or not setting the
        // prefilled phone fired the watcher.
        updateNextButton(isInputValid());
    }

    /**
     * Click handler for the get-code view. A request is rejected while an SMS task is pending or
     * within 60 seconds of the last successful send; e.g. lastSendTime 10000 and now 40000 gives
     * diff 30000 and is blocked, while now 75000 gives 65000 and is allowed.
     */
    public void getAuthCode(View view){
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - this.lastSendTime;
        // Only one SMS per minute, and none while a request is pending
        if(smsTask != null || (diff >0 && diff < 60000)){
            Toast.makeText(this, R.string.retry_later, Toast.LENGTH_SHORT).show();
            return;
        }
        authCodeInput.setError(null);
        String phone = phoneInput.getText().toString();
        if(isPhoneValid(phone)) {
            apiClient.setPhone(phone);
            // The callback reads a Map from the clicked view's tag when present, taking its
            // timestamp and image_code entries; without one both are sent as empty strings.
            ActivityHelper.getInstance().runBackAction(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map imageCodeEntity = null;
                    if(v != null && v.getTag() instanceof Map)
                        imageCodeEntity = (Map) v.getTag();
                    String timestamp = imageCodeEntity!=null?(String) imageCodeEntity.get("timestamp"):"";
                    String imageCode = imageCodeEntity!=null?(String) imageCodeEntity.get("image_code"):"";
                    String phone = phoneInput.getText().toString();
                    smsTask = new SendSmsTask(phone, timestamp, imageCode);
                    smsTask.execute((Void)null);

                    // The countdown starts as soon as the task is launched, before its result;
                    // removing pending callbacks first keeps a single runnable ticking, so the
                    // label never drops two seconds per tick.
                    countdown = 60;
                    authCodeView.setText(String.format("%d秒", countdown));
                    handler.removeCallbacks(countdownRunnable);
                    handler.postDelayed(countdownRunnable, 1000);
                }
            });
        }else{
            Toast.makeText(this, R.string.input_right_phone, Toast.LENGTH_SHORT).show();
        }

    }

    public void onClearClick(View view){
        phoneInput.setError(null);
        phoneInput.setText("");
    }

    /**
     * Checks only that all three fields are non-empty; password format is enforced on focus loss
     * and in btNext.
     */
    private boolean isInputValid(){
        String phone = phoneInput.getText().toString();
        String pass = passwordInput.getText().toString();
        String authCode = authCodeInput.getText().toString();
        boolean cancel = TextUtils.isEmpty(phone) || TextUtils.isEmpty(authCode) || TextUtils.isEmpty(pass);
        return !cancel;
    }

    /**
     * Sets the background colour along with the enabled state so a disabled button also looks
     * grey.
     */
    private void updateNextButton(boolean enable){
        if(enable){

            nextButton.setEnabled(true);
            nextButton.setBackgroundColor(getResources().getColor(R.color.app_button_bg));
        }else{

            nextButton.setEnabled(false);
            nextButton.setBackgroundColor(getResources().getColor(R.color.gray));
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
        updateNextButton(isInputValid());
    }

    private boolean isPhoneValid(String phone) {
        return TextUtil.isValidPhone(phone);
    }

    private boolean isPasswordValid(String password) {
        // 6-20 letters and digits, neither all digits nor all letters
        String regexPass = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$";

        Pattern pattern = Pattern.compile(regexPass);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }
    /**
     * Click handler for next. Does nothing while resetTask is pending; only the password format is
     * checked here, and the phone and code are sent as typed.
     */
    public void btNext(View view){
        if(resetTask==null){
            String phone = phoneInput.getText().toString();
            String password = passwordInput.getText().toString();
            if(!isPasswordValid(password)){
                passwordInput.setError(getString(R.string.error_invalid_password));
            }else {
                String activeCode = authCodeInput.getText().toString();
                resetTask = new ResetPasswordTask(phone, password, activeCode);
                resetTask.execute();
            }
        }

    }

    /**
     * Posts the reset request and reports whether the server result code was 0.
     */
    public class ResetPasswordTask extends AsyncTask<Void, Void, Boolean> {

        private final String username;
        private final String password;
        private final String activeCode;
        private final Account.ResetPasswdPostJson requestJson;

        /**
         * Builds the request body on the calling thread: the phone number serves as both username
         * and mobile, the password is encrypted by the shared client, and the device id is
         * attached.
         */
        ResetPasswordTask(String username, String password, String activeCode) {
            this.username = username;
            this.password = password;
            this.activeCode = activeCode;
            requestJson = new Account.ResetPasswdPostJson();
            requestJson.setUsername(username);
            String deviceId = HexUtil.getDeviceId(getApplicationContext());
            requestJson.setImei(deviceId);
            String encryptedPw = apiClient.encryptPassword(password);
            requestJson.setPassword(encryptedPw);
            requestJson.setMobile(username);
            requestJson.setActive_code(activeCode);

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = false;
            try{
                final String url = "https://api.service.example:443/app/user/reset";

                Account.ResetPasswdResponseJson resetPasswdResponseJson = apiClient.post(url, requestJson, Account.ResetPasswdResponseJson.class);
                // Any exception from the post or from parsing res_code, such as a missing or
                // non-numeric code, is caught below and yields false.
                int code = Integer.valueOf(resetPasswdResponseJson.getRes_code());
                 success = code == 0;
            }catch (Exception e){
                Log.w("ForgetActivity" ,"post response fail " + e.getMessage(), e);
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first so btNext can start another attempt after a failure.
            resetTask = null;

            if (success) {
                Toast.makeText(ForgetActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();
                // The plain password typed here is passed on, not the encrypted form sent in the
                // request.
                ActivityHelper.openLoginWithAccount(ForgetActivity.this, username, password);
                finish();
            } else {
                Toast.makeText(ForgetActivity.this, R.string.pw_reset_fail, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            resetTask = null;
        }
    }


    /**
     * Sends the SMS code request through the account adapter; success means sendSms returned 0.
     */
    public class SendSmsTask extends AsyncTask<Void, Void, Boolean> {

        private final String phone;
        private final SMS.UserSendSmsPostJson smsJson;
        private String errorMessage = null;

        /**
         * codeId and code come from the image-code map in getAuthCode and fill the lable and text
         * fields; the phone doubles as username and mobile.
         */
        SendSmsTask(String phone, String codeId, String code) {
            this.phone = phone;
            smsJson = new SMS.UserSendSmsPostJson();
            smsJson.setMobile(phone);
            smsJson.setUsername(phone);
            smsJson.setType("2");
            String deviceId = HexUtil.getDeviceId(ForgetActivity.this);
            smsJson.setImei(deviceId);
            smsJson.setSend_time(HexUtil.currentTimestamp());
            smsJson.setMode("0");
            smsJson.setLable(codeId);
            smsJson.setText(code);
            smsJson.setMessage("");
            smsJson.setTimestamp(String.valueOf(System.currentTimeMillis()));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = false;
            try{
                // The request object is flattened to a string map before sending; an exception
                // sets errorMessage so the failure toast can append a reason.
                success = accountManager.sendSms(JsonUtil.toStringMap(smsJson)) == 0;
            }catch(Exception e){
                errorMessage = "短信发送异常";
                return false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            smsTask = null;

            if (success) {
                Toast.makeText(ForgetActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();
                // Only a successful send starts the 60-second throttle in getAuthCode; a failure
                // leaves lastSendTime unchanged so the user may retry at once.
                lastSendTime = System.currentTimeMillis();
            } else {
                if(errorMessage != null )
                    Toast.makeText(ForgetActivity.this, getString(R.string.send_fail) + ". "+ errorMessage, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(ForgetActivity.this, getString(R.string.send_fail), Toast.LENGTH_SHORT).show();
                // With countdown at 0, the next tick of countdownRunnable drops it below zero and
                // restores the get-code label instead of continuing the count.
                countdown = 0;
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the field lets getAuthCode accept a new request.
            smsTask = null;

        }
    }
}
