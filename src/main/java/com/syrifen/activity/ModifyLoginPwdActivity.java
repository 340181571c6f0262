/*
 * Changes the signed-in user's login password using three masked fields: old, new and
 * confirmation. Three TextWatchers keep one flag per field recording whether it is non-empty, and
 * the modify button is enabled and coloured only while all three flags are true. submitChange
 * checks for empty fields, a letters-and-digits format rule and that both new entries match. It
 * then encodes the old and new passwords through the session client and runs PasswordUpdateTask,
 * which posts them off the main thread and returns the server's result code. A code of "0" stores
 * the encoded new password in the session and closes the screen; any other code shows a failure
 * toast.
 */
package com.syrifen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syrifen.AppContext;
import com.syrifen.cloud.Account;
import com.syrifen.jilintong.R;
import com.application.client.ApiClient;
import com.google.gson.Gson;

import java.util.regex.Pattern;

public class ModifyLoginPwdActivity extends AppCompatActivity {
    private View backButton;
    private TextView titleText;
    private EditText oldPwdEdit;
    private EditText newPwdEdit;
    private EditText confirmPwdEdit;
    private CheckBox showPwdCheckBox;
    private ImageButton clearOldButton;
    private ImageButton clearNewButton;
    private ImageButton clearAgainButton;
    private Button modifyButton;
    /**
     * Each flag is true while its field holds at least one character. Each flag is set only by its
     * own field's afterTextChanged, but all three watchers read all three flags.
     */
    private boolean oldFilled;
    private boolean newFilled;
    private boolean confirmFilled;
    /**
     * Holds the running request; set back to null when the task finishes or is cancelled.
     */
    private PasswordUpdateTask modifyTask=null;
    private ApiClient user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_loginpwd);
        initTitleBar();
        initViews();
        // The session client supplies the username, the password encoding and the HTTP post used
        // below.
        user= AppContext.getInstance().getSession();
        showPwdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setPasswordVisible(b);

            }
        });
        clearNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing through setText fires this field's watcher, so its flag turns false and
                // the button is disabled again.
                clearText(findViewById(R.id.edtTxt_pwd_new));
            }
        });
        clearOldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearText(findViewById(R.id.edtTxt_pwd_old));
            }
        });
        clearAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearText(findViewById(R.id.edtTxt_pwd_again));
            }
        });
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitChange();
            }
        });
        oldPwdEdit.addTextChangedListener(new TextWatcher() {
            CharSequence temp;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // At this point the field's own flag still reflects the previous text. Example:
                // with new and confirm filled, typing the first old-password character disables
                // the button here, then afterTextChanged sets oldFilled and enables it.
                temp=charSequence;
                if (oldFilled && newFilled && confirmFilled){//修改按钮的状态
                    modifyButton.setEnabled(true);
                    modifyButton.setBackgroundColor(getResources().getColor(R.color.app_button_bg));
                }else {
                    modifyButton.setEnabled(false);
                    modifyButton.setBackgroundColor(getResources().getColor(R.color.gray));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // temp is the CharSequence handed to onTextChanged; after clearing, its length is
                // 0 and the flag drops to false.
                if (temp.length()>0){
                    oldFilled=true;
                }else{
                    oldFilled=false;
                }
                if (oldFilled && newFilled && confirmFilled){//修改按钮的状态
                    modifyButton.setEnabled(true);
                    modifyButton.setBackgroundColor(getResources().getColor(R.color.app_button_bg));
                }else {
                    modifyButton.setEnabled(false);
                    modifyButton.setBackgroundColor(getResources().getColor(R.color.gray));
                }
            }
        });
        // Same two-step update as the old-password watcher, but drives newFilled.
        newPwdEdit.addTextChangedListener(new TextWatcher() {
            CharSequence temp;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                temp=charSequence;
                if (oldFilled && newFilled && confirmFilled){//修改按钮的状态
                    modifyButton.setEnabled(true);
                    modifyButton.setBackgroundColor(getResources().getColor(R.color.app_button_bg));
                }else {
                    modifyButton.setEnabled(false);
                    modifyButton.setBackgroundColor(getResources().getColor(R.color.gray));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (temp.length()>0){
                    newFilled=true;
                }else{
                    newFilled=false;
                }
                if (oldFilled && newFilled && confirmFilled){//修改按钮的状态
                    modifyButton.setEnabled(true);
                    modifyButton.setBackgroundColor(getResources().getColor(R.color.app_button_bg));
                }else {
                    modifyButton.setEnabled(false);
                    modifyButton.setBackgroundColor(getResources().getColor(R.color.gray));
                }
            }
        });
        // Same two-step update, driving confirmFilled.
        confirmPwdEdit.addTextChangedListener(new TextWatcher() {
            CharSequence temp;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                temp=charSequence;
                if (oldFilled && newFilled && confirmFilled){
                    modifyButton.setEnabled(true);
                    modifyButton.setBackgroundColor(getResources().getColor(R.color.app_button_bg));
                }else {
                    modifyButton.setEnabled(false);
                    modifyButton.setBackgroundColor(getResources().getColor(R.color.gray));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (temp.length()>0){
                    confirmFilled=true;
                }else{
                    confirmFilled=false;
                }
                if (oldFilled && newFilled && confirmFilled){//修改按钮的状态
                    modifyButton.setEnabled(true);
                    modifyButton.setBackgroundColor(getResources().getColor(R.color.app_button_bg));
                }else {
                    modifyButton.setEnabled(false);
                    modifyButton.setBackgroundColor(getResources().getColor(R.color.gray));
                }
            }
        });
    }
    /**
     * Uses startActivity, so unlike the email screen no result is returned to the caller.
     */
    public static void showMySelf(Activity activity){
        Intent intent =new Intent(activity, ModifyLoginPwdActivity.class);
        activity.startActivity(intent);
    }
    private void initViews(){
        showPwdCheckBox=findViewById(R.id.cb_show_pwd);
        oldPwdEdit=findViewById(R.id.edtTxt_pwd_old);
        newPwdEdit=findViewById(R.id.edtTxt_pwd_new);
        confirmPwdEdit=findViewById(R.id.edtTxt_pwd_again);
        // All three fields start masked; the show-password checkbox switches them together.
        oldPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        clearOldButton=findViewById(R.id.imgBtn_clear_old);
        clearNewButton=findViewById(R.id.imgBtn_clear_new);
        clearAgainButton=findViewById(R.id.imgBtn_clear_again);
        modifyButton=findViewById(R.id.btn_modify_login_pwd);
    }
    private void initTitleBar(){
        backButton=findViewById(R.id.tv_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleText=findViewById(R.id.title_text);
        titleText.setText(getString(R.string.modify_login_pwd));
    }
    private void clearText(View view){
        EditText editText=(EditText)view;
        editText.setText("");
    }
    /**
     * HideReturnsTransformationMethod shows the characters as typed, while
     * PasswordTransformationMethod masks them. All three fields always switch together.
     */
    private void setPasswordVisible(boolean b){
        if (b){
            oldPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            newPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            confirmPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }else {
            oldPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            newPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }
    /**
     * Returns false when a check fails and true once the request is started; the click handler
     * ignores the value.
     */
    private boolean submitChange(){
        boolean b=true;
        String oldPwd=oldPwdEdit.getText().toString();
        String newPwd=newPwdEdit.getText().toString();
        String confirmPwd=confirmPwdEdit.getText().toString();
        // The empty check comes first, so the format rule never sees an empty new password.
        if(TextUtils.isEmpty(oldPwd)||TextUtils.isEmpty(newPwd)||TextUtils.isEmpty(confirmPwd)){
            Toast.makeText(this,"请输入密码",Toast.LENGTH_SHORT).show();
            b=false;
        }else {
            // 6-20 characters, letters and digits only, not all digits and not all letters
            if (!Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$").matcher(newPwd).matches()){
                // Shown for inputs such as "123456" (all digits), "abcdef" (all letters), "abc12"
                // (five characters) or "abc_123" (underscore). "abc123" passes.
                Toast.makeText(this,"请输入6-20位数字和字母的组合",Toast.LENGTH_SHORT).show();
                b=false;
            }else if (!(newPwd.equals(confirmPwd))) {
                Toast.makeText(this, "新密码确认不正确", Toast.LENGTH_SHORT).show();
                b=false;
            }else {
                String username=user.getUsername();
                // Encoding happens only after validation, so the regex and match checks see the
                // raw text while the server receives encoded values for both passwords.
                oldPwd=user.encodePassword(oldPwd);
                newPwd=user.encodePassword(newPwd);
                modifyTask=new PasswordUpdateTask(username,oldPwd,newPwd);
                modifyTask.execute((Void)null);
            }
        }
        return b;
    }
    private class PasswordUpdateTask extends AsyncTask<Void,Void,String> {

        /**
         * Built once in the constructor and read again in onModifyResult to get the encoded new
         * password.
         */
        private final Account.PassWdPostJson postBody=new Account.PassWdPostJson();
        public PasswordUpdateTask(String username,String passWord,String newPwd){
            postBody.setUsername(username);
            postBody.setNew_password(newPwd);
            postBody.setPassword(passWord);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Returned unchanged if the post throws. Because it is neither "0" nor "10014", it
            // leads to the generic failure toast.
            String res_code = "10019";
            try{
                Gson gson=new Gson();
                gson.toJson(postBody);
                Account.PassWdRespondJson passWdJsonRespond=user.post(
                        "https://mapp.metrocard.example:443/app/user/revise",
                        postBody,
                        Account.PassWdRespondJson.class
                );
                // The server's result code decides the branch taken in onModifyResult.
                res_code=passWdJsonRespond.getRes_code();
            }catch (Exception e){
                Log.e("ModifyLoginPwdActivity", "Modify login password occur error: "
                        +e.getMessage(), e);
            }
            return res_code;
        }

        @Override
        protected void onPostExecute(String result) {
            onModifyResult(result);
        }
        /**
         * Runs on the main thread via onPostExecute, so the toasts and finish() are allowed here.
         * modifyTask is cleared first.
         */
        protected void onModifyResult(String result){
            modifyTask=null;
            if ("0".equals(result)){
                // Stores the same encoded value that was sent as the new password.
                user.setPasswordSha1(postBody.getNew_password());
                Toast.makeText(ModifyLoginPwdActivity.this,"修改登录密码成功",Toast.LENGTH_SHORT).show();
                ModifyLoginPwdActivity.this.finish();
            }else if ("10014".equals(result)){
                Toast.makeText(ModifyLoginPwdActivity.this, "旧密码不正确", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(ModifyLoginPwdActivity.this, "修改密码失败，请确认原密码是否正确", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onCancelled() {
            // A cancelled AsyncTask skips onPostExecute, so the reference is cleared here instead.
            modifyTask=null;
        }
    }
}
