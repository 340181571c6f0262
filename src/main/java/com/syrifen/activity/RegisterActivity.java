/*
 * Drives phone-number registration: the user requests an SMS auth code, types it with a password,
 * ticks the contract box and submits. Every watched field ends in afterTextChanged, which enables
 * or disables submit through areFieldsFilled and setSubmitEnabled, while focus listeners and
 * attemptRegister show field errors. getAuthCode applies a 60-second gate, then passes a callback
 * to ActivityHelper.runBackAction that starts AuthCodeTask and a one-second Handler countdown.
 * attemptRegister validates in a fixed order and starts RegisterTask, whose result either opens
 * login with the new credentials or shows a failure toast; the two task fields also act as
 * in-flight guards.
 */
package com.syrifen.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrifen.AppContext;
import com.syrifen.account.AccountAdapter;
import com.syrifen.activity.common.WebViewActivity2;
import com.syrifen.cloud.Constants;
import com.syrifen.jilintong.R;
import com.syrifen.util.TextUtil;
import com.syrifen.util.ToastUtil;
import com.application.AppLog;
import com.application.client.ApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A register screen that offers register via phone/password.
 */
public class RegisterActivity extends AppCompatActivity implements TextWatcher {

    /**
     * The running register task, or null; prevents submitting twice.
     */
    private RegisterTask registerTask = null;
    /**
     * The running SMS code request, or null; the callback in getAuthCode returns early while it is
     * set, and onPostExecute or onCancelled clear it.
     */
    private AuthCodeTask authCodeTask;

    // UI references.
    private AutoCompleteTextView usernameInput;
    private EditText passwordInput;
    private View loginProgress;
    private View loginForm;
    private CheckBox contractCheckBox;
    private TextView authCodeButton;
    private EditText authCodeInput;
    private EditText imageCodeInput;
    private ImageView codeImageView;
    private View backButton;
    private TextView titleText;

    /**
     * Register button
     */
    private Button signInButton;

    /**
     * Seconds left on the auth code button: set to 60 when a request starts, decremented once per
     * second by countdownRunnable, and set to 0 when a send fails.
     */
    private int countdownSeconds = 0;

    /**
     * Time of the last successful auth code request, to prevent auth code button spamming.
     */
    private long lastAuthCodeTime;

    // Drives the one-second auth code countdown.
    private Handler handler;

    /**
     * Session object from AppContext, assigned in onCreate; used to save the typed phone, encrypt
     * the password and supply the user id for the city lookup.
     */
    private ApiClient credentialStore;

    /**
     * a message indicates error actions.
     */
    private Toast toast;

    /**
     * Time of the last image-code load; its decimal string is the key passed to loadAuthImage.
     */
    private long imageCodeTime;


    /**
     * Dummy credentials, not used.
     */
    private static final String[] testAccounts = new String[]{
            "foo@example.com:hello",
            "bar@example.com:world"
    };

    /**
     * Account provider, read from AppContext when the activity instance is built; register,
     * sendSms, loadAuthImage and getPreferences all go through it.
     */
    private AccountAdapter accountService = AppContext.getInstance().getAccountProvider();

    @Override
    protected void onDestroy() {
        // Cancels a toast still on screen so it does not outlive the activity.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        // Drops a queued countdown tick; otherwise countdownRunnable would keep rescheduling
        // itself and updating authCodeButton after destruction.
        handler.removeCallbacks(countdownRunnable);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // credentialStore and handler are set before any listener is attached, because the auth
        // code, password and countdown paths below use them.
        credentialStore = AppContext.getInstance().getSession();
        handler = new Handler();

        //titlebar
        initTitleBar();

        //协议
        findViewById(R.id.tv_contract).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the service contract, a local asset HTML page, in WebViewActivity2 through
                // the "url" extra.
                Intent intent = new Intent(RegisterActivity.this, WebViewActivity2.class);
                intent.putExtra("url", "file:///android_asset/html/jilingtong_service.html");
                startActivity(intent);
            }
        });
        // Set up the login form.

        usernameInput = findViewById(R.id.username);
        // The activity itself is the TextWatcher for each field, so any edit routes into
        // afterTextChanged and re-checks the submit button.
        usernameInput.addTextChangedListener(this);
        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                // Validates only when the field loses focus; regaining focus clears the error so
                // it is not shown while the user is still typing.
                if (!focused) {
                    String username = usernameInput.getText().toString();
                    if (!isValidUsername(username)) {
                        usernameInput.setError(getString(R.string.error_invalid_user));
                    }
                } else {
                    usernameInput.setError(null);
                }
            }
        });
        // The image code field only triggers the enabled check; its text is not part of
        // areFieldsFilled or attemptRegister.
        imageCodeInput = findViewById(R.id.auth_image_code);
        imageCodeInput.addTextChangedListener(this);
        codeImageView = findViewById(R.id.code_image_view);


        authCodeButton = findViewById(R.id.get_auth_code);
        authCodeInput = findViewById(R.id.det_auth_code);
        authCodeInput.addTextChangedListener(this);

        authCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only emptiness is checked for the SMS code, on leaving the field.
                if (!hasFocus) {
                    String message = authCodeInput.getText().toString();
                    if (TextUtils.isEmpty(message)) {
                        authCodeInput.setError(getString(R.string.error_field_required));
                    }
                } else {
                    authCodeInput.setError(null);
                }
            }
        });
        passwordInput = findViewById(R.id.password);
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String password = passwordInput.getText().toString();
                    // Shows both an inline error and a toast stating the 6 to 20
                    // letters-and-digits rule enforced by isValidPassword.
                    if (!isValidPassword(password)) {
                        passwordInput.setError(getString(R.string.error_invalid_password));
                        //密码不合规则提示
                        toast = ToastUtil.showToast(RegisterActivity.this, toast, "请输入6-20位数字和字母的组合");
                    }
                } else {
                    passwordInput.setError(null);
                }
            }
        });
        passwordInput.addTextChangedListener(this);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits on either the R.id.login IME action or IME_NULL, which is what an Enter
                // key press reports; other actions are left to the default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });

        contractCheckBox = findViewById(R.id.cb_contract);
        // Toggling the contract box runs the same phone, code, password chain as attemptRegister,
        // minus the contract check, so the first invalid field is flagged; it never submits.
        contractCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                String username = usernameInput.getText().toString();
                String password = passwordInput.getText().toString();
                String message = authCodeInput.getText().toString();
                if (!isValidUsername(username)) {
                    usernameInput.setError(getString(R.string.error_invalid_user));
                } else if (TextUtils.isEmpty(message)) {
                    authCodeInput.setError(getString(R.string.error_field_required));
                } else if (!isValidPassword(password)) {
                    //密码不合规则提示
                    passwordInput.setError(getString(R.string.error_invalid_password));
                    toast = ToastUtil.showToast(RegisterActivity.this, toast, "请输入6-20位数字和字母的组合");
                }
            }
        });
        CheckBox showPassword = findViewById(R.id.cb_show_psw);
        if (showPassword != null)
            showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // The visible variation is used alone to reveal the text; hiding it again
                    // needs the password variation combined with TYPE_CLASS_TEXT.
                    if (isChecked) {
                        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    }

                }
            });

        signInButton = findViewById(R.id.user_sign_in_button);
        if (signInButton != null) {
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptRegister();
                }
            });
        }

        loginForm = findViewById(R.id.login_form);
        loginProgress = findViewById(R.id.login_progress);

        // Sets the initial button state; with all three fields empty areFieldsFilled is false, so
        // submit starts disabled and gray.
        setSubmitEnabled(areFieldsFilled());

    }

    /**
     * True only when phone, SMS code and password are all non-empty; validity and the contract box
     * are left to attemptRegister. For example, a phone and password with an empty code gives
     * false.
     */
    private boolean areFieldsFilled() {
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String message = authCodeInput.getText().toString();
        boolean filled = !(TextUtils.isEmpty(username)
                || TextUtils.isEmpty(message)
                || TextUtils.isEmpty(password));
        return filled;
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid phone, missing fields, etc.), the
     * errors are presented and no actual login/register attempt is made.
     */
    private void attemptRegister() {
        // While a registration is running, further taps or IME submits are no-ops until
        // onPostExecute or onCancelled clears registerTask.
        if (registerTask != null) {
            return;
        }

        // Dismisses a leftover toast so a new error message replaces it rather than queuing behind
        // it.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        // Reset errors.
        usernameInput.setError(null);
        passwordInput.setError(null);
        authCodeInput.setError(null);

        // Store values at the time of the login attempt.
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String message = authCodeInput.getText().toString();

        // Checks stop at the first failure in the order phone, SMS code, password, contract, so
        // one error is shown per attempt; the contract failure only toasts and leaves focusView
        // null.
        boolean cancel = false;
        View focusView = null;
        // Check for a valid username.
        if (!isValidUsername(username)) {
            usernameInput.setError(getString(R.string.error_invalid_user));
            focusView = usernameInput;
            cancel = true;
        } else if (TextUtils.isEmpty(message)) {
            authCodeInput.setError(getString(R.string.error_field_required));
            focusView = authCodeInput;
            cancel = true;
        } else if (!isValidPassword(password)) {
            //密码不合规则提示
            passwordInput.setError(getString(R.string.error_invalid_password));
            toast = ToastUtil.showToast(RegisterActivity.this, toast, "请输入6-20位数字和字母的组合");
            focusView = passwordInput;
            cancel = true;
        } else if (!contractCheckBox.isChecked()) {
            toast = ToastUtil.showToast(RegisterActivity.this, toast, getString(R.string.contract_fail));
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user register attempt.
            showProgress(true);
            // The task is stored before execute so a second submit during the request hits the
            // guard at the top.
            registerTask = new RegisterTask(username, password, message);
            registerTask.execute((Void) null);
        }
    }

    private boolean isValidUsername(String username) {

        return TextUtil.isValidPhone(username);
    }

    /**
     * @param password 6 - 20 位的字母和数字的组合
     */
    private boolean isValidPassword(String password) {

        // The two lookaheads reject all-digit and all-letter strings; the class then allows only
        // ASCII letters and digits, 6 to 20 long. For example "abc123" matches, "123456" and
        // "abcdef" fail, "abc12" is too short and "abc_123" has a disallowed character.
        String regPass = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$";
        Pattern pattern = Pattern.compile(regPass);
        Matcher matcher = pattern.matcher(password);

        return matcher.matches();
    }

    /**
     * Shows the progress UI and hides the register form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both views fade over the platform short animation time; visibility is set up front
            // and again in onAnimationEnd, so the end state matches show once the fade finishes.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            loginForm.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                    });

            loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            loginProgress.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The enabled flag and the background color are set together, gray when disabled and
     * app_button_bg when enabled.
     */
    private void setSubmitEnabled(boolean enabled) {
        if (enabled) {
            signInButton.setEnabled(true);
            signInButton.setBackgroundColor(getResources().getColor(R.color.app_button_bg));
        } else {
            signInButton.setEnabled(false);
            signInButton.setBackgroundColor(getResources().getColor(R.color.gray));
        }
    }

    public void getAuthCode(View v) {
        long now = System.currentTimeMillis();
        // lastAuthCodeTime is set only after a successful send, so new requests are refused for 60
        // 000 ms after one. Sent at t, a tap at t+30 000 gives 30 000, inside (0, 60 000), and
        // shows retry-later; a tap at t+61 000 passes. Before any send it is 0, so the difference
        // is far above the window.
        if (now - lastAuthCodeTime > 0 && now - lastAuthCodeTime < 60000) {
            Toast.makeText(RegisterActivity.this, R.string.retry_later, Toast.LENGTH_SHORT).show();
            return;
        }
        authCodeInput.setError(null);
        String username = usernameInput.getText().toString();

        if (isValidUsername(username)) {
            // The phone is saved to the session only when it passes isValidUsername; an invalid
            // phone just shows the input_right_phone toast.
            credentialStore.savePhone(username);

            ActivityHelper.getInstance().runBackAction(this,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // If the callback's view carries a Map tag, its "timestamp" and
                            // "image_code" entries are sent; otherwise both are empty strings.
                            Map<String, String> imageCode = view != null && view.getTag() instanceof Map ? (Map<String, String>) view.getTag() : null;
                            String lable = imageCode != null ? imageCode.get("timestamp") : "";
                            String text = imageCode != null ? imageCode.get("image_code") : "";
                            // A request already in flight makes the tap a no-op before the
                            // countdown is touched.
                            if (authCodeTask != null) {
                                return;
                            }
                            authCodeTask = new AuthCodeTask(usernameInput.getText().toString(), lable, text);
                            authCodeTask.execute((Void) null);
                            // The countdown starts when the request is launched, not when it
                            // succeeds; removeCallbacks first keeps a single tick chain, so the
                            // button reads 60 and then counts down once a second.
                            countdownSeconds = 60;
                            authCodeButton.setText(String.format("%d秒", countdownSeconds));
                            handler.removeCallbacks(countdownRunnable);
                            handler.postDelayed(countdownRunnable, 1000);
                        }
                    });
        } else {
            Toast.makeText(RegisterActivity.this, R.string.input_right_phone, Toast.LENGTH_SHORT).show();
        }
    }

    public void onClearClick(View v) {
        usernameInput.setError(null);
        usernameInput.setText("");
    }

    /**
     * Each tick decrements before testing, so from 60 the button shows 59 down to 1 and then the
     * original label on the 60th tick; after a failed send sets 0, the next tick drops to -1 and
     * restores the label at once.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            countdownSeconds--;
            // Re-run it after the update interval
            if (countdownSeconds > 0) {
                authCodeButton.setText(String.format("%d秒", countdownSeconds));
                handler.postDelayed(this, 1000);
            } else {
                authCodeButton.setText(R.string.get_auth_code);
            }
        }
    };

    /**
     * Represents an asynchronous register task used to authenticate
     * the user.
     */
    public class RegisterTask extends AsyncTask<Void, Void, Boolean> {

        private final String phone;
        private final String password;
        private final String message;
        private Map<String, String> params;

        /**
         * The form is built on the UI thread: the phone goes in both username and mobile, only the
         * encrypted password is sent, and cityid comes from the preferences stored for the session
         * user id.
         */
        RegisterTask(String username, String password, String message) {
            this.phone = username;
            this.password = password;
            this.message = message;
            params = new HashMap<>();
            params.put("username", phone);
            params.put("password", credentialStore.encryptPassword(password));
            params.put("mobile", phone);
            params.put("message", message);
            params.put("cityid", accountService.getPreferences(credentialStore.getUserId()).getString("city_id"));
        }


        @Override
        protected Boolean doInBackground(Void... params) {

            // A return code of 0 means success; any other code, or any exception, which is logged,
            // yields false.
            try {
                //注册成功返回状态码=0
                if (accountService.register(this.params) == 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                AppLog.error("RegisterActTag", "post response fail " + e.getMessage(), e);
            }
            return false;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing registerTask first lets attemptRegister run again after a failure.
            registerTask = null;

            showProgress(false);

            if (success) {
                Toast.makeText(RegisterActivity.this, R.string.register_success, Toast.LENGTH_SHORT).show();
                // On success the plain phone and password are handed to the login screen and this
                // activity finishes.
                ActivityHelper.openLoginWithAccount(RegisterActivity.this, phone, password);
                finish();
            } else {
                Toast.makeText(RegisterActivity.this, R.string.register_fail, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation restores the form without any toast.
            registerTask = null;
            showProgress(false);
        }
    }

    /**
     * Represents an asynchronous send auth code task used to authenticate
     * the user.
     */
    public class AuthCodeTask extends AsyncTask<Void, Void, Boolean> {

        private final String phone;
        private String errorMessage = null;
        private Map<String, String> params;

        /**
         * type "1" and mode "0" are fixed; "text" and "lable" carry the image code and its
         * timestamp from the getAuthCode callback.
         */
        AuthCodeTask(String username, String lable, String text) {
            this.phone = username;
            params = new HashMap<String, String>();
            params.put("username", phone);
            params.put("mobile", phone);
            params.put("type", "1");
            params.put("mode", "0");
            params.put("text", text);
            params.put("lable", lable);
        }


        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Any non-zero result fails; only Constants.REGISTER_ERROR sets the user-exists
                // text, and other codes or exceptions give the plain send-failure toast.
                int result = accountService.sendSms(this.params);
                if (result != 0) {
                    if (result == Constants.REGISTER_ERROR) {
                        errorMessage = getString(R.string.user_exist);
                    }
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            authCodeTask = null;

            if (success) {
                Toast.makeText(RegisterActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();
                // The 60-second gate in getAuthCode counts from this moment, so failed sends do
                // not block an immediate retry.
                lastAuthCodeTime = System.currentTimeMillis();
            } else {
                if (errorMessage != null) {
                    Toast.makeText(RegisterActivity.this, getString(R.string.send_fail) + ". " + errorMessage, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RegisterActivity.this, getString(R.string.send_fail), Toast.LENGTH_SHORT).show();
                }
                // Zeroing the count makes the next countdown tick restore the button label early.
                countdownSeconds = 0;
            }
        }

        @Override
        protected void onCancelled() {
            authCodeTask = null;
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
        // All watched fields land here after any edit, so the button state always follows the
        // current text.
        setSubmitEnabled(areFieldsFilled());
    }

    private void initTitleBar() {
        backButton = findViewById(R.id.tv_back);
        titleText = findViewById(R.id.title_text);


        backButton.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleText.setText(R.string.register);


    }

    private void loadImageCode() {
        String phone = usernameInput.getText().toString();
        // With an empty phone nothing is saved or loaded.
        if (!TextUtils.isEmpty(phone)) {
            credentialStore.savePhone(phone);
        } else {
            return;
        }
        // The same timestamp is stored in imageCodeTime and passed as the image key.
        imageCodeTime = System.currentTimeMillis();
        new AsyncTask<String, Integer, Boolean>() {
            Bitmap bitmap;

            /**
             * This method runs on a background thread and should not attempt to
             * modify any UI elements.
             */
            @Override
            protected Boolean doInBackground(String... strings) {
                // Runs on the background thread; the bitmap is kept in a field for onPostExecute
                // to show on the UI thread.
                bitmap = accountService.loadAuthImage(String.valueOf(imageCodeTime));

                return (bitmap != null);
            }


            @Override
            protected void onPostExecute(Boolean success) {
                showBitmap(success);
            }


            /**
             * show a bitmap on image view
             * @param success
             */
            protected void showBitmap(Boolean success) {

                // A failed load leaves the previous image in place, and a missing codeImageView is
                // skipped.
                if (success && codeImageView != null) {

                    codeImageView.setImageBitmap(bitmap);
                }
            }


        }.execute();
    }


    public void getImageCode(View view) {
        loadImageCode();
    }
}
