/*
 * Lets the user bind a new mobile number by requesting an SMS code for it and then submitting the
 * number with that code to replace the session's current mobile. The get-code button blocks
 * overlapping or too-frequent requests, runs a captcha step through ActivityHelper, and starts a
 * 60-second countdown on the main-thread handler. SendSmsTask then sends the request in the
 * background and records the send time. Submit checks both inputs and runs BindMobileTask, which
 * posts the old and new numbers, the code and the active code taken from the launching intent. On
 * success it updates the session mobile and reopens the account detail screen.
 */
package com.syrifen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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

import java.util.Map;

/** 换绑手机页面*/
public class BuildRelationActivity extends AppCompatActivity {

    /**
     * Main-thread handler that drives the countdown; it is set to null in onDestroy after its
     * pending callback is removed.
     */
    private Handler handler;
    private Runnable countdownRunnable;
    /** 绑定码*/
    private String activeCode = "";
    /*** 短信发送时间*/
    private long lastSendTime;
    /**
     * Seconds left before another code may be requested; the runnable lowers it by one each
     * second.
     */
    private int countdown = 0;
    private ApiClient apiClient;

    private EditText mobileEdit;
    private TextView getCodeView;
    private EditText codeEdit;
    private TextView backView;
    private TextView titleView;
    private Button submitButton;
    private SendSmsTask sendSmsTask;
    private BindMobileTask bindMobileTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mobile);
        initTitleBar();
        handler = new Handler();
        // Each run decrements before checking, so starting from 60 the label reads 59秒 after one
        // second. The button becomes clickable again on the run that reaches 0, about 60 seconds
        // after the tap.
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                countdown--;
                if(countdown > 0){
                    getCodeView.setText(String.format("%d秒",countdown));
                    handler.postDelayed(this,1000);
                }else{
                    getCodeView.setClickable(true);
                    getCodeView.setText("获取验证码");
                }
            }
        };
        Bundle data = getIntent().getExtras();
        // Without extras, activeCode stays as initialised; with extras but no active_code key,
        // Bundle.getString yields null, and that null goes into the bind request.
        if(data != null){
            activeCode = data.getString("active_code");
        }
        apiClient = AppContext.getInstance().getSession();
        mobileEdit = findViewById(R.id.et_code);
        getCodeView = findViewById(R.id.tv_new_code);
        codeEdit = findViewById(R.id.et_new_code);
        submitButton = findViewById(R.id.btn_relation);
        getCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileEdit.getText().toString();
                if(TextUtils.isEmpty(mobile)){
                    Toast.makeText(BuildRelationActivity.this,"请输入手机号码",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabled first so a second tap cannot re-enter; each early exit below re-enables
                // it, and the accepted path leaves it disabled until the countdown ends.
                getCodeView.setClickable(false);
                if(sendSmsTask != null){
                    Toast.makeText(BuildRelationActivity.this,"验证码发送中",Toast.LENGTH_SHORT).show();
                    getCodeView.setClickable(true);
                }else{
                    // lastSendTime starts at 0 and is set only when an SMS request completes, so
                    // the first tap always passes. A later tap within 60000 ms of the last
                    // completion, for example 45000 ms, is refused. A negative gap, as from a
                    // clock moved backwards, is not refused.
                    long errorGap = System.currentTimeMillis() - lastSendTime;
                    if(errorGap > 0 && errorGap < 60000){
                        Toast.makeText(BuildRelationActivity.this,"请稍后重试",Toast.LENGTH_SHORT).show();
                        getCodeView.setClickable(true);
                    }else{
                        ActivityHelper.getInstance().runBackAction(BuildRelationActivity.this, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Map<String, String> data = null;
                                // The captcha step passes its values through the view's tag; if
                                // the tag is not a Map, the label and captcha are sent as empty
                                // strings.
                                if (v != null && v.getTag() instanceof Map) {
                                    data = (Map<String, String>) v.getTag();
                                }
                                String lable = data != null ? data.get("timestamp") : "";
                                String captcha = data != null ? data.get("image_code") : "";
                                // 获取到的手机号
                                String mobileText = mobileEdit.getText().toString();
                                // 执行发送验证码任务
                                sendSmsTask = new SendSmsTask(mobileText,lable,captcha);
                                sendSmsTask.execute((Void) null);
                            }
                        });
                        // The countdown starts as soon as the captcha step is launched, not when
                        // the SMS is confirmed sent.
                        countdown = 60;
                        getCodeView.setText(String.format("%d秒",countdown));
                        handler.postDelayed(countdownRunnable, 1000);
                    }
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileEdit.getText().toString();
                if(TextUtils.isEmpty(mobile)){
                    Toast.makeText(BuildRelationActivity.this,"请输入新手机",Toast.LENGTH_SHORT).show();
                    return;
                }
                String codeText = codeEdit.getText().toString();
                if(TextUtils.isEmpty(codeText)){
                    Toast.makeText(BuildRelationActivity.this,"请输入验证码",Toast.LENGTH_SHORT).show();
                    return;
                }
                String oldMobile = apiClient.getMobile();
                // While a bind is in flight, further taps do nothing.
                if(bindMobileTask == null){
                    bindMobileTask = new BindMobileTask(apiClient.getPassword(),apiClient.getUsername(),
                            mobile,codeText,oldMobile);
                    bindMobileTask.execute((Void)null);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending callback stops the runnable from updating views after the screen is
        // destroyed.
        handler.removeCallbacks(countdownRunnable);
        handler = null;
    }

    private void initTitleBar(){
        backView = findViewById(R.id.tv_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView = findViewById(R.id.title_text);
        titleView.setText(getString(R.string.change_relation));
    }

    /**
     * The active code travels in the active_code extra that onCreate reads.
     */
    public static void showMySelfWithData(Activity activity, String activeCode){
        Intent intent = new Intent(activity,BuildRelationActivity.class);
        Bundle data = new Bundle();
        data.putString("active_code",activeCode);
        intent.putExtras(data);
        activity.startActivity(intent);
    }

    /**换绑手机异步任务*/
    class BindMobileTask extends AsyncTask<Void,Void,Boolean>{

        private String mobile;
        /**
         * The request body is filled once in the constructor on the main thread, so activeCode is
         * captured as it was when submit was tapped.
         */
        private final Account.RepMobile repMobile = new Account.RepMobile();

        protected BindMobileTask(String password,String username,String mobile,String code,String oldMobile){
            repMobile.setPassword(password);
            repMobile.setUsername(username);
            repMobile.setImei(apiClient.getImei());
            repMobile.setMessage(code);
            repMobile.setMobile(mobile);
            repMobile.setOld_mobile(oldMobile);
            repMobile.setActive_code(activeCode);
            this.mobile = mobile;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return requestBind(params);
        }

        /**
         * Success means the response's res_code is exactly "0"; any exception, including one from
         * a null response, is logged and reported as false.
         */
        protected Boolean requestBind(Void... params) {
            boolean isSuccess = false;
            try{
                Gson gson = new Gson();
                String path = "https://mapp.service.example:443/app/user/mobile";
                Account.RepMobileResponseJson response = apiClient.post(path,repMobile, Account.RepMobileResponseJson.class);
                String resCode = response.getRes_code();
                isSuccess = "0".equals(resCode);
            }catch (Exception e){
                Log.e("BuildRelationActivity","换绑手机出错: " + e.getMessage(),e);
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onBindResult(success);
        }

        /**
         * Runs on the main thread; clearing bindMobileTask lets submit be used again after a
         * failure.
         */
        protected void onBindResult(Boolean success) {
            bindMobileTask = null;
            if (success){
                Toast.makeText(BuildRelationActivity.this, "成功绑定新手机", Toast.LENGTH_SHORT).show();
                // 设置新的手机号
                apiClient.setMobile(mobile);
                // 返回账号详情页面
                BuildRelationActivity.this.finish();
                // finish only marks this screen to close, so it can still start the detail screen,
                // which reads the updated session mobile when it loads.
                AccountDetailActivity.showMySelf(BuildRelationActivity.this);
            }else{
                Toast.makeText(BuildRelationActivity.this, "绑定新手机失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            bindMobileTask = null;
        }

    }

    /** 验证码获取任务*/
    class SendSmsTask extends AsyncTask<Void, Void, Boolean> {

        private final SMS.UserSendSmsPostJson smsPost = new SMS.UserSendSmsPostJson();
        private AccountAdapter accountManager = AppContext.getInstance().getAccountProvider();

        /**
         * The username is set to the mobile and the type to "3". The timestamp is the wall clock
         * in milliseconds, while send_time comes from HexUtil. The mode and message are sent
         * empty.
         */
        protected SendSmsTask(String mobile,String lable,String captcha){
            smsPost.setMobile(mobile);
            smsPost.setUsername(mobile);
            smsPost.setType("3");
            smsPost.setSend_time(HexUtil.currentTimestamp());
            smsPost.setImei(apiClient.getImei());
            smsPost.setMode("");
            smsPost.setText(captcha);
            smsPost.setLable(lable);
            smsPost.setMessage("");
            smsPost.setTimestamp(String.valueOf(System.currentTimeMillis()));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return requestSms(params);
        }

        /**
         * AccountAdapter.sendSms returning 0 counts as success; any other result or an exception
         * gives false.
         */
        protected Boolean requestSms(Void... params) {
            boolean isSuccess = false;
            try{
                int smsResult = accountManager.sendSms(JsonUtil.toStringMap(smsPost));
                isSuccess = smsResult == 0;
            }catch (Exception e){
                Log.e("BuildRelationActivity","短信发送出错: " + e.getMessage(),e);
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onSmsResult(success);
        }

        /**
         * Records the send time whether or not the request succeeded, so the 60-second wait also
         * applies after a failure.
         */
        protected void onSmsResult(Boolean success) {
            sendSmsTask = null;
            lastSendTime = System.currentTimeMillis();
            if (success){
                Toast.makeText(BuildRelationActivity.this, "短信发送成功", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(BuildRelationActivity.this, "短信发送失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            sendSmsTask = null;
        }
    }
}
