/*
 * Lets the user edit the nickname stored in the account preferences and save it through an
 * EditUserTask subclass. The field is prefilled from the preferences of the session's username.
 * The save view in the title bar starts SaveNickNameTask, and the saveTask field blocks a second
 * save while one is running. On success the new nickname is written to the preferences and
 * returned to the caller under the extra "nick" with RESULT_OK, and the screen finishes.
 */
package com.syrifen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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

public class ModifyNickNameActivity extends AppCompatActivity {

    private TextView titleView;
    private TextView backView;
    private TextView saveView;
    private EditText nickEditText;
    private ImageButton clearButton;
    private SaveNickNameTask saveTask;
    private ApiClient userSession;
    AccountAdapter accountManager = AccountAdapter.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_nickname);
        initTitleBar();

        userSession = AppContext.getInstance().getSession();
        AccountPreferences preferences = accountManager.getPreferences(userSession.getUsername());

        nickEditText = findViewById(R.id.et_nick_name);
        String nickVal = preferences.getUserNickName();
        if (nickVal.length() > 30) {
            nickVal = nickVal.substring(0, 29);
        }
        nickEditText.setText(nickVal);
        nickEditText.setSelection(nickVal.length());

        clearButton = findViewById(R.id.imgBtn_clear_nickname);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nickEditText.setText("");
            }
        });

        // saveView is assigned in initTitleBar, which onCreate runs first, so it is already set
        // here.
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (saveTask == null) {
                    String username = userSession.getUsername();
                    String token = userSession.getToken();
                    String accountMobile = userSession.getMobile();
                    String nickName = nickEditText.getText().toString();

                    saveTask = new SaveNickNameTask(username, token, accountMobile, nickName);
                    // Clicks are ignored while a save is in flight; the field is cleared in
                    // onSaved or onCancelled.
                    saveTask.execute(new Void[]{null});
                }
            }
        });

    }


    public static void showMySelf(Activity activity) {

        Intent intent = new Intent(activity, ModifyNickNameActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Request code 2 lets the calling activity recognise the result that carries the "nick" extra.
     */
    public static void showMySelfWithResult(Activity activity) {

        Intent intent = new Intent(activity, ModifyNickNameActivity.class);
        activity.startActivityForResult(intent, 2);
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
        titleView.setText(getString(R.string.nick_name));

        saveView = findViewById(R.id.tv_right);
        saveView.setVisibility(View.VISIBLE);
        saveView.setText("保存");
    }


    class SaveNickNameTask extends EditUserTask {

        private String nickName;

        /**
         * The nickname is written to the preferences here on the main thread, before the task
         * runs, and is kept in a field for onSaved.
         */
        public SaveNickNameTask(String username, String token, String mobile, String nickName) {
            super();

            AccountPreferences preferences = accountManager.getPreferences(userSession.getUsername());
            preferences.setUserNickName(nickName);
            this.nickName = nickName;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSaved(result);
        }

        @Override
        protected void onCancelled() {
            saveTask = null;
        }

        /**
         * Clears saveTask first so that a failed save can be retried; only success sets the result
         * and finishes the screen.
         */
        protected void onSaved(Boolean success) {
            saveTask = null;

            if (success) {
                AccountPreferences preferences = accountManager.getPreferences(userSession.getUsername());
                Toast.makeText(ModifyNickNameActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                preferences.setUserNickName(nickName);

                Intent intent = new Intent();
                intent.putExtra("nick", nickName);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(ModifyNickNameActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
