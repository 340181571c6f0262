/*
 * Lets the user enter a real name and national ID number once and save them to the account. On
 * open, loadIdInfo reads stored values from the account preferences, locks any field already
 * filled, masks the ID digits and hides the save button when both exist. Two text watchers keep
 * realnameFilled and idNumFilled in step and enable save only when both are set. Saving requires a
 * non-empty name, an ID passing CodeValidator and a confirmation dialog, then runs SaveIdInfoTask,
 * which writes the new values to preferences before the request and restores the previous ones if
 * it fails or is cancelled; on success the name returns to the caller as the activity result.
 */
package com.syrifen.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syrifen.AppContext;
import com.syrifen.account.AccountAdapter;
import com.syrifen.account.AccountPreferences;
import com.syrifen.cloud.EditUserTask;
import com.syrifen.jilintong.R;
import com.syrifen.util.CodeValidator;
import com.application.client.ApiClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdInfoActivity extends AppCompatActivity {
    /**
     * Request code used by showMySelfWithData, letting the caller's onActivityResult recognise
     * this screen's result.
     */
    public static final int ID_NO = 6;
    private TextView titleBackView, titleView;
    private EditText realnameInput;
    private EditText idNumInput;
    private ImageButton clearIdButton;
    private ImageButton clearRealnameButton;
    private Button saveButton;

    /**
     * Track whether each input is non-empty; set in afterTextChanged and combined to decide the
     * save button state.
     */
    private boolean realnameFilled;
    private boolean idNumFilled;
    /**
     * Non-null while a save is running, so confirming the dialog again does not start a second
     * task.
     */
    private SaveIdInfoTask saveTask;
    private ApiClient session;
    private AccountAdapter accountManager = AccountAdapter.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_info);
        this.session = AppContext.getInstance().getSession();


        initTitleBar();

        clearIdButton = findViewById(R.id.imgBtn_clear_idnum);
        clearRealnameButton = findViewById(R.id.imgBtn_clear_realname);
        // These listeners use realnameInput and idNumInput, which are looked up a few lines later;
        // this works because clicks only arrive after onCreate has assigned them.
        clearIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idNumInput.setText("");
            }
        });
        clearRealnameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                realnameInput.setText("");
            }
        });
        realnameInput = findViewById(R.id.edtTxt_realname);
        idNumInput = findViewById(R.id.edtTxt_id_num);
        realnameInput.addTextChangedListener(new TextWatcher() {
            CharSequence lastText;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Here the flags still hold values from before this edit, so the state can lag by
                // one change; afterTextChanged recomputes with updated flags and sets the final
                // state.
                lastText = s;
                if(realnameFilled && idNumFilled){
                    saveButton.setEnabled(true);
                    saveButton.setBackgroundColor(getResources().getColor(R.color.app_button_bg));
                }else{
                    saveButton.setEnabled(false);
                    saveButton.setBackgroundColor(getResources().getColor(R.color.gray));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // E.g. clearing the name while an ID is present sets realnameFilled false, which
                // disables and greys the save button.
                if(s.length() > 0) {
                    realnameFilled = true;
                }else{
                    realnameFilled = false;
                }

                if(realnameFilled && idNumFilled){
                    saveButton.setEnabled(true);
                    saveButton.setBackgroundColor(getResources().getColor(R.color.app_button_bg));
                }else{
                    saveButton.setEnabled(false);
                    saveButton.setBackgroundColor(getResources().getColor(R.color.gray));
                }

            }
        });
        // Same logic as the name watcher, tracking idNumFilled instead.
        idNumInput.addTextChangedListener(new TextWatcher() {
            CharSequence lastText;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastText = s;
                if(realnameFilled && idNumFilled){
                    saveButton.setEnabled(true);
                    saveButton.setBackgroundColor(getResources().getColor(R.color.app_button_bg));
                }else{
                    saveButton.setEnabled(false);
                    saveButton.setBackgroundColor(getResources().getColor(R.color.gray));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0) {
                    idNumFilled = true;
                }else{
                    idNumFilled = false;
                }
                if(realnameFilled && idNumFilled){
                    saveButton.setEnabled(true);
                    saveButton.setBackgroundColor(getResources().getColor(R.color.app_button_bg));
                }else{
                    saveButton.setEnabled(false);
                    saveButton.setBackgroundColor(getResources().getColor(R.color.gray));
                }

            }
        });

        // Assigned after the watchers are registered; they only touch it when text changes, which
        // happens later, including the setText calls in loadIdInfo.
        saveButton = findViewById(R.id.btn_save_idinfo);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String realname = realnameInput.getText().toString();
                if(TextUtils.isEmpty(realname)){
                    Toast.makeText(IdInfoActivity.this, "请输入姓名", Toast.LENGTH_SHORT).show();
                }else {
                    final String idNum = idNumInput.getText().toString();
                    // Full ID validity is checked only on save; the watchers test length alone.
                    if(!isIdNumValid(idNum)){
                        Toast.makeText(IdInfoActivity.this, "身份证号错误", Toast.LENGTH_SHORT).show();
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(IdInfoActivity.this);
                        builder.setTitle("确认");
                        // Not cancellable, so the user must explicitly confirm or cancel, since
                        // the saved values cannot be changed afterwards.
                        builder.setCancelable(false);
                        builder.setMessage("请再次检查输入的身份信息，一旦确认不能修改");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (saveTask == null) {
                                    String accountId = session.getAccountId();
                                    String passwd = session.getToken();
                                    String userKey = session.getUserKey();
                                    saveTask = new SaveIdInfoTask(accountId, passwd, userKey, realname, idNum);
                                    saveTask.execute((Void) null);
                                }
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                }
            }
        });
        // Runs last so the watchers and saveButton exist when stored values are written into the
        // inputs.
        loadIdInfo();
    }

    private void initTitleBar() {

        titleBackView = findViewById(R.id.tv_back);
        titleBackView.setVisibility(View.VISIBLE);
        titleBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleView = findViewById(R.id.title_text);
        titleView.setText(getString(R.string.id_info));
    }

    /**
     * Each field with a stored value is disabled and loses its clear button, so identity data
     * becomes read-only once saved.
     */
    private void loadIdInfo() {
        AccountPreferences preferences = accountManager.getPreferences(session.getAccountId());
        String idNum = preferences.getCardId();
        String realname = preferences.getRealName();
        if(!TextUtils.isEmpty(realname)){
            this.clearRealnameButton.setVisibility(View.GONE);
            this.realnameInput.setEnabled(false);
            realnameInput.setText(realname);
        }
        if(!TextUtils.isEmpty(idNum)){
            // Removes all whitespace, including tabs and line breaks; the \s* branch also matches
            // empty spans, which replaceAll replaces with nothing.
            String pattern = "\\s*|\t|\r|\n";

            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(idNum);
            // The mask keeps characters 0 to 5 and everything from index 14 on; an 18-character
            // number shows 6 characters, eight stars, then the last 4.
            String after = m.replaceAll("");

            // Mask the middle digits of the ID number
            String identity = after.substring(0, 6) + "********" + after.substring(14);
            this.clearIdButton.setVisibility(View.GONE);
            this.idNumInput.setEnabled(false);
            idNumInput.setText(identity);
        }

        // Save is hidden only when both values exist; if one is missing the other field can still
        // be filled in.
        if(!TextUtils.isEmpty(realname) && !TextUtils.isEmpty(idNum)){
            this.saveButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts this screen for a result, using ID_NO as the request code.
     */
    public static void showMySelfWithData(Activity activity){
        Intent intent = new Intent(activity, IdInfoActivity.class);
        activity.startActivityForResult(intent, IdInfoActivity.ID_NO);

    }

    private boolean isIdNumValid(String idNum){
        return CodeValidator.isValidCodeSafely(idNum);
    }

    /**
     * Saves identity data through EditUserTask, writing account preferences ahead of the result
     * and rolling them back on failure or cancel.
     */
    class SaveIdInfoTask extends EditUserTask{
        private String idNum;
        private String realname;
        private String oldCardId;
        private String oldRealName;

        /**
         * Remembers the stored card id and real name, then writes the new values into preferences
         * at once, before the task runs; restoreIdInfo puts the remembered values back.
         */
        public SaveIdInfoTask(String accountId, String passwd, String userKey, String realname, String idNum) {
            AccountPreferences preferences = accountManager.getPreferences(session.getAccountId());
            oldCardId = preferences.getCardId();
            oldRealName = preferences.getRealName();
            preferences.setCardId(idNum);
            preferences.setRealName(realname);
            this.idNum = idNum;
            this.realname = realname;
        }

        /**
         * On success the values are written again, the name is returned under the realname extra
         * and the screen closes; on failure the previous values are restored and a failure toast
         * is shown.
         */
        protected void onSaveResult(Boolean success) {
            saveTask = null;
            if(success){
                AccountPreferences preferences = accountManager.getPreferences(session.getAccountId());
                Toast.makeText(IdInfoActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                preferences.setCardId(idNum);
                preferences.setRealName(realname);
                Intent intent = new Intent();
                intent.putExtra("realname", realname);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }else{
                restoreIdInfo();
                Toast.makeText(IdInfoActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPostExecute(Boolean o) {
            // The completed result goes through onSaveResult, which clears saveTask and applies or
            // rolls back the change.
            onSaveResult(o);

        }

        @Override
        protected void onCancelled() {
            // Cancellation also rolls back the preference values written in the constructor.
            saveTask = null;
            restoreIdInfo();
        }

        private void restoreIdInfo() {
            AccountPreferences preferences = accountManager.getPreferences(session.getAccountId());
            preferences.setCardId(oldCardId);
            preferences.setRealName(oldRealName);
        }
    }
}
