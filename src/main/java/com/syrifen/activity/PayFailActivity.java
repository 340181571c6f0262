/*
 * Shows the failure message from the intent under a title from PaySuccessActivity.titleOf. A
 * missing type extra defaults to 0.
 */
package com.syrifen.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.syrifen.jilintong.R;

/**
 * 充值失败：显示失败原因（message）
 */
public class PayFailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_fail);
        ActivityHelper.setupTitleBar(this, PaySuccessActivity.titleOf(this, getIntent().getIntExtra("type", 0)), null, "返回", null);
        ((TextView) findViewById(R.id.tv_message)).setText(getIntent().getStringExtra("message"));
    }
}
