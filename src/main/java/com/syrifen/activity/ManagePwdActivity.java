/*
 * Password management menu with a single entry that opens the login password change page. Other
 * screens reach it through showMySelf.
 */
package com.syrifen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.syrifen.jilintong.R;

/** 密码管理：进入修改登录密码 */
public class ManagePwdActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_pwd);
        ActivityHelper.setupTitleBar(this, getString(R.string.pwd_manage), null, "返回", null);
        findViewById(R.id.ll_modify_login_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModifyLoginPwdActivity.showMySelf(ManagePwdActivity.this);
            }
        });
    }

    /**
     * Starts the page from the given activity with no extras, so nothing from the caller's state
     * is passed on.
     */
    public static void showMySelf(Activity activity) {
        Intent intent = new Intent(activity, ManagePwdActivity.class);
        activity.startActivity(intent);
    }
}
