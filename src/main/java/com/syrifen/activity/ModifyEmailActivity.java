/*
 * Lets the signed-in user edit their email address on a screen that reuses the nickname-edit
 * layout. onCreate pre-fills the field from the account's stored preferences. The save action
 * checks the text against a regular expression before starting an EmailUpdateTask. The updateTask
 * field is null when idle and is cleared when the task finishes or is cancelled, so at most one
 * save runs at a time. On success the address is written to preferences and returned to the caller
 * under the Intent extra "email" before the screen closes.
 */
package com.syrifen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syrifen.AppContext;
import com.syrifen.account.AccountAdapter;
import com.syrifen.account.AccountPreferences;
import com.syrifen.cloud.EditUserTask;
import com.syrifen.jilintong.R;
import com.application.client.ApiClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModifyEmailActivity extends AppCompatActivity{
    private TextView saveButton;
    private TextView titleText;
    private TextView backButton;
    private EditText emailEdit;
    private ImageButton clearButton;
    /**
     * Non-null while a save request is running; the save handler checks it to ignore repeated
     * taps.
     */
    private EmailUpdateTask updateTask;
    private ApiClient user;
    AccountAdapter accountManager=AccountAdapter.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_nickname);
        initViews();
        user=AppContext.getInstance().getSession();
        // Preferences are looked up by the session's username, and the same lookup is repeated in
        // the task.
        AccountPreferences accountPreferences=accountManager.getPreferences(user.getUsername());
        emailEdit=findViewById(R.id.et_nick_name);
        emailEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEdit.setHint("请输入邮箱");
        emailEdit.setText(accountPreferences.getEmail());
        // Puts the cursor after the pre-filled address; calling length() requires the stored email
        // to be non-null.
        emailEdit.setSelection(accountPreferences.getEmail().length());
        clearButton=findViewById(R.id.imgBtn_clear_nickname);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailEdit.setText("");
            }
        });
        // saveButton is only assigned in initViews, so initViews must run before this listener is
        // attached.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newEmail=emailEdit.getText().toString();
                if(!isValidEmail(newEmail)){
                    Toast.makeText(ModifyEmailActivity.this,"邮箱地址不正确",Toast.LENGTH_SHORT).show();
                }else {
                    // A second tap while a request is pending does nothing.
                    if(updateTask==null){
                        String username=user.getUsername();
                        String token=user.getToken();
                        String password=user.getPassword();
                        updateTask=new EmailUpdateTask(username,token,password,newEmail);
                        updateTask.execute((Void)null);
                    }
                }
            }
        });
    }
    /**
     * The caller receives request code 4 in its onActivityResult, with the "email" extra set on
     * success.
     */
    public static void showMySelfWithResult(Activity activity) {
        Intent intent = new Intent(activity, ModifyEmailActivity.class);
        activity.startActivityForResult(intent, 4);
    }
    private void initViews(){
        backButton=findViewById(R.id.tv_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleText=findViewById(R.id.title_text);
        titleText.setText(getString(R.string.email));
        // The save action is the title bar's right-hand text view, made visible and relabelled
        // here.
        saveButton=findViewById(R.id.tv_right);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText("保存");
    }
    class EmailUpdateTask extends EditUserTask{
        private String newEmail;
        /**
         * Keeps the address for onUpdateResult and also writes it into the account preferences
         * when the task is constructed.
         */
        public EmailUpdateTask(String username,String token,String password,String email){
            AccountPreferences accountPreferences=accountManager.getPreferences(user.getUsername());
            accountPreferences.setEmail(email);
            this.newEmail=email;
        }


        @Override
        protected void onPostExecute(Boolean outcome) {
            onUpdateResult(outcome);
        }

        /**
         * updateTask is cleared first, so after a failure the user can tap save again.
         */
        protected void onUpdateResult(Boolean outcome){
            updateTask=null;
            if(outcome){
                AccountPreferences accountPreferences=accountManager.getPreferences(user.getUsername());
                Toast.makeText(ModifyEmailActivity.this,"修改成功",Toast.LENGTH_SHORT).show();
                accountPreferences.setEmail(newEmail);
                Intent intent=new Intent();
                intent.putExtra("email",newEmail);
                setResult(RESULT_OK,intent);
                finish();
            }else {
                Toast.makeText(ModifyEmailActivity.this,"修改失败",Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            updateTask=null;
        }
    }
    private boolean isValidEmail(String email){
        String RULE_EMAIL="^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern pattern=Pattern.compile(RULE_EMAIL);
        Matcher matcher=pattern.matcher(email);
        return matcher.matches();
    }
}
