/*
 * Collects a phone number and password, validates them on the UI thread, then signs in on a
 * background AsyncTask through the shared account adapter and closes the screen on success. The
 * loginTask field doubles as a guard: attemptLogin returns early while one is set, and
 * onPostExecute clears it. The fields can arrive prefilled from intent extras. The title bar's
 * button opens registration, and the forget link hands the typed number to the password reset
 * screen.
 */
package com.syrifen.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.syrifen.AppContext;
import com.syrifen.account.AccountAdapter;
import com.syrifen.jilintong.R;
import com.syrifen.util.TextUtil;
import com.application.client.ApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录：手机号 + 密码；由此进入注册和忘记密码
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The running login task, or null; prevents submitting twice.
     */
    private LoginTask loginTask = null;

    private EditText usernameInput;
    private EditText passwordInput;

    /**
     * Set in onCreate from the app context's session; the LoginTask constructor uses it to encrypt
     * the password, so no task may be built before onCreate has run.
     */
    private ApiClient credentialStore;

    /**
     * Taken when the activity object is constructed, before onCreate, so the app context must
     * already be set up by then.
     */
    private AccountAdapter accountService = AppContext.getInstance().getAccountProvider();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        credentialStore = AppContext.getInstance().getSession();

        ActivityHelper.setupTitleBar(this, getString(R.string.login), getString(R.string.register), "返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.openRegister(LoginActivity.this);
            }
        });

        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        // Register and the password reset hand the account on in these extras.
        Intent intent = getIntent();
        // Each extra is copied only when present, so a plain launch leaves both fields as the
        // layout defines them.
        if (intent.getStringExtra("userName") != null) {
            usernameInput.setText(intent.getStringExtra("userName"));
        }
        if (intent.getStringExtra("password") != null) {
            passwordInput.setText(intent.getStringExtra("password"));
        }

        findViewById(R.id.user_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        findViewById(R.id.tv_forget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes whatever is typed, even an empty or invalid number, without checking it.
                ActivityHelper.openForgetPassword(LoginActivity.this, usernameInput.getText().toString());
            }
        });
    }

    /**
     * Checks the phone first and the password second, and flags only the first failing field; for
     * example an invalid number with an empty password marks just the number field.
     */
    private void attemptLogin() {
        // A login already running swallows the tap, so a double tap sends one request.
        if (loginTask != null) {
            return;
        }
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        if (!TextUtil.isValidPhone(username)) {
            usernameInput.setError(getString(R.string.error_invalid_user));
            usernameInput.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            passwordInput.setError(getString(R.string.error_field_required));
            passwordInput.requestFocus();
        } else {
            loginTask = new LoginTask(username, password);
            loginTask.execute((Void) null);
        }
    }

    /**
     * Signs in through the account provider, which keeps the session on success.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private Map<String, String> params;

        LoginTask(String phone, String password) {
            params = new HashMap<>();
            // The phone number goes under both the username and the mobile key.
            params.put("username", phone);
            params.put("mobile", phone);
            // The server keeps the password as register sent it, encrypted.
            params.put("password", credentialStore.encryptPassword(password));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs off the UI thread; only a return of 0 from login counts as success, and any
            // other code fails the attempt.
            return accountService.login(params) == 0;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared before the outcome is shown, so a failed attempt can be retried at once.
            loginTask = null;
            if (success) {
                Toast.makeText(LoginActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(LoginActivity.this, R.string.login_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
