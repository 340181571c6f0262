/*
 * Shows the signed-in account's profile fields and sends each row to its own editor screen.
 * onCreate binds the views, wires each row's click to its editor, and then fills the fields once:
 * the mobile number comes from the session, and the other fields come from the per-user
 * preferences that AccountAdapter returns for the session username. Editors that return a value
 * hand back one string, and onActivityResult writes it straight into the matching field. Gender is
 * changed on this screen: a dialog picks a code, ModifySexTask sends it, and on success the field
 * and the stored preference are set to the display name.
 */
package com.syrifen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrifen.AppContext;
import com.syrifen.account.AccountAdapter;
import com.syrifen.account.AccountPreferences;
import com.syrifen.cloud.EditUserTask;
import com.syrifen.jilintong.R;
import com.application.client.ApiClient;

/** 账号详细信息*/
public class AccountDetailActivity extends AppCompatActivity {

    /**
     * Shared singleton; the preferences that getPreferences(username) returns are read by
     * loadAccountInfo and written by ModifySexTask.
     */
    private AccountAdapter accountManager = AccountAdapter.getInstance();
    private final CharSequence[] genderNames = new CharSequence[]{"男","女"};

    private TextView backView;
    private TextView titleView;

    private TextView oldMobileView;
    private LinearLayout modifyMobileLayout;

    private TextView nickNameView;
    private LinearLayout nickNameLayout;
    private TextView emailView;
    private LinearLayout emailLayout;
    private TextView sexView;
    private LinearLayout sexLayout;
    private TextView addressView;
    private LinearLayout addressLayout;
    private TextView accountNameView;
    private LinearLayout idInfoLayout;

    /**
     * Session taken from AppContext in onCreate; it supplies the username, password and mobile
     * used for reading fields and for the gender task.
     */
    private ApiClient apiClient;
    /**
     * Holds the gender task that was started last; it is reset to null when that task finishes or
     * is cancelled.
     */
    private ModifySexTask modifySexTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_detail);
        initTitleBar();

        // Must be set before loadAccountInfo runs and before any row can be clicked, since both
        // read the session.
        apiClient = AppContext.getInstance().getSession();
        oldMobileView = findViewById(R.id.tv_old_mobile);
        nickNameView = findViewById(R.id.tv_nick_name);
        emailView = findViewById(R.id.tv_email);
        sexView = findViewById(R.id.tv_sex);
        addressView = findViewById(R.id.tv_account_addr);
        accountNameView = findViewById(R.id.tv_account_name);

        modifyMobileLayout = findViewById(R.id.ll_modify_mobile);
        modifyMobileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModifyMobileActivity.showMySelf(AccountDetailActivity.this);
            }
        });
        nickNameLayout = findViewById(R.id.ll_nick_name);
        nickNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModifyNickNameActivity.showMySelfWithResult(AccountDetailActivity.this);
            }
        });
        emailLayout = findViewById(R.id.ll_modify_email);

        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModifyEmailActivity.showMySelfWithResult(AccountDetailActivity.this);
            }
        });
        idInfoLayout = findViewById(R.id.ll_id_info);
        idInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IdInfoActivity.showMySelfWithData(AccountDetailActivity.this);
            }
        });
        sexLayout = findViewById(R.id.ll_choose_sex);
        sexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SexChooserDialog dialog = new SexChooserDialog(AccountDetailActivity.this);

                dialog.setGenderListener(new SexChooserDialog.OnGenderSelectedListener() {
                    @Override
                    public void onGenderSelected(int viewId) {
                        // These credentials are passed into the task, but its constructor reads
                        // only sex and fetches the username again from the session.
                        String username = apiClient.getUsername();
                        String password = apiClient.getPassword();
                        String mobile = apiClient.getMobile();
                        String sex = null;
                        // Maps the tapped view to the code that is sent: male is "1", female is
                        // "2", and any other id falls back to "1".
                        switch (viewId){
                            case R.id.tv_choose_male:
                                sex = "1";
                                break;
                            case R.id.tv_choose_female:
                                sex = "2";
                                break;
                            default:
                                sex = "1";
                        }
                        // Each selection starts a new task and overwrites modifySexTask; the
                        // dialog closes right after the call, without waiting for the result.
                        modifySexTask = new ModifySexTask(username,password,mobile,sex);
                        modifySexTask.execute((Void)null);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        addressLayout = findViewById(R.id.ll_user_address);
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CitiesListActivity.showMySelfWithData(AccountDetailActivity.this);
            }
        });

        loadAccountInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch acts only on RESULT_OK and reads one string extra from the returned intent;
        // other request codes and cancelled results leave the screen unchanged.
        switch (requestCode){
            // 昵称
            case 2:
                if(resultCode == RESULT_OK){
                    String nickName = data.getStringExtra("nick");
                    // Fields are only made visible once they hold a value, so a value set here for
                    // the first time must also show its view.
                    nickNameView.setVisibility(View.VISIBLE);
                    nickNameView.setText(nickName);
                }
                break;
            // 邮箱
            case 4:
                if(resultCode == RESULT_OK){
                    String email = data.getStringExtra("email");
                    emailView.setVisibility(View.VISIBLE);
                    emailView.setText(email);
                }
                break;
            // 地址
            case CitiesListActivity.ADDRESS:
                if(resultCode == RESULT_OK){
                    String address = data.getStringExtra("address");
                    addressView.setVisibility(View.VISIBLE);
                    addressView.setText(address);
                }
                break;
            // 实名
            case IdInfoActivity.ID_NO:
                if(resultCode == RESULT_OK){
                    String realName = data.getStringExtra("realname");
                    accountNameView.setVisibility(View.VISIBLE);
                    accountNameView.setText(realName);
                }
                break;
        }
    }

    /**
     * Shows the back control, which acts like the system back key, and sets the screen title.
     */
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
        titleView.setText(getString(R.string.account_detail));
    }

    /**
     * Fills each field from current data; a field whose value is null or empty is left as the
     * layout set it, so a user with no email keeps an untouched email row.
     */
    private void loadAccountInfo(){
        String oldMobile = apiClient.getMobile();
        if(!TextUtils.isEmpty(oldMobile)){
            // The middle four digits are masked only when the value is exactly 11 digits; for
            // example, 13812345678 becomes 138****5678. Any other value, such as one with a
            // country prefix, is shown unchanged because the anchored pattern does not match.
            String maskMobile = oldMobile.replaceAll("^(\\d{3})\\d{4}(\\d{4})$", "$1****$2");
            oldMobileView.setVisibility(View.VISIBLE);
            oldMobileView.setText(maskMobile);
        }
        AccountPreferences account = accountManager.getPreferences(apiClient.getUsername());
        String nickName = account.getUserNickName();
        if(!TextUtils.isEmpty(nickName)){
            nickNameView.setVisibility(View.VISIBLE);
            nickNameView.setText(nickName);
        }
        // The stored sex is shown as stored; after a successful change it holds the display name
        // written by onSexSaved.
        String sex = account.getSex();
        if(!TextUtils.isEmpty(sex)){
            sexView.setVisibility(View.VISIBLE);
            sexView.setText(sex);
        }
        String email = account.getEmail();
        if(!TextUtils.isEmpty(email)){
            emailView.setVisibility(View.VISIBLE);
            emailView.setText(email);
        }
        String address = account.getArea();
        if(!TextUtils.isEmpty(address)){
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(address);
        }
        String realName = account.getRealName();
        if(!TextUtils.isEmpty(realName)){
            accountNameView.setVisibility(View.VISIBLE);
            accountNameView.setText(realName);
        }
    }

    /**
     * Plain start with no extras; BuildRelationActivity uses it to return here after a new mobile
     * is bound.
     */
    public static void showMySelf(Activity activity){
        Intent intent = new Intent(activity,AccountDetailActivity.class);
        activity.startActivity(intent);
    }

    /**修改性别异步任务*/
    class ModifySexTask extends EditUserTask {

        private final String sex;

        /**
         * Writes the chosen code to the preferences when the task is built, before the request
         * runs. The store therefore holds "1" or "2" until onSexSaved replaces it with the display
         * name on success. The username, password and imei arguments are not read.
         */
        protected ModifySexTask(String username, String password, String imei, String sex) {
            accountManager.getPreferences(apiClient.getUsername()).setSex(sex);
            this.sex = sex;
        }

        @Override
        protected void onPostExecute(Boolean o) {
            onSexSaved(o);
        }

        /**
         * Runs on the main thread after the request; it clears modifySexTask first so a later
         * selection starts from a clean field.
         */
        protected void onSexSaved(Boolean success) {
            modifySexTask = null;
            if (success){
                // Any code other than "1" is shown as female, so the default branch's "1" appears
                // as male.
                String sexName = "1".equals(sex)?"男":"女";
                sexView.setText(sexName);
                accountManager.getPreferences(apiClient.getUsername()).setSex(sexName);
                Toast.makeText(AccountDetailActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(AccountDetailActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            modifySexTask = null;
        }
    }
}
