/*
 * Shows one order read from the launching intent's extras order_id, card_id, time and pay_state.
 * It makes no network or database call.
 */
package com.syrifen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.syrifen.jilintong.R;

/**
 * 订单详情：显示 ActivityHelper.openOrderPage 带来的订单
 */
public class OrderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        ActivityHelper.setupTitleBar(this, "订单详情", null, "返回", null);
        // A missing extra prints as "null" after its label, since string concatenation turns null
        // into that text; pay_state is set without a label.
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tv_order_no)).setText("订单号：" + intent.getStringExtra("order_id"));
        ((TextView) findViewById(R.id.tv_card_no)).setText("卡号：" + intent.getStringExtra("card_id"));
        ((TextView) findViewById(R.id.tv_order_time)).setText("时间：" + intent.getStringExtra("time"));
        ((TextView) findViewById(R.id.tv_pay_status)).setText(intent.getStringExtra("pay_state"));
    }
}
