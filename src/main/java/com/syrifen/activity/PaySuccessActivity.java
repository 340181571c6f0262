/*
 * Fills the success page from intent extras, each behind a fixed label, and shares titleOf with
 * the failure page so both name a recharge the same way. Missing string extras print as "null",
 * except payway.
 */
package com.syrifen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.syrifen.jilintong.R;

/**
 * 充值成功：显示 ActivityHelper.openPaySuccess 带来的订单信息
 */
public class PaySuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_success);
        Intent intent = getIntent();
        ActivityHelper.setupTitleBar(this, titleOf(this, intent.getIntExtra("type", 0)), null, "返回", null);
        ((TextView) findViewById(R.id.tv_city_name)).setText("城市卡：" + intent.getStringExtra("cityName"));
        ((TextView) findViewById(R.id.tv_card_no)).setText("卡号：" + intent.getStringExtra("card_code"));
        ((TextView) findViewById(R.id.tv_order_no)).setText("订单号：" + intent.getStringExtra("order_num"));
        ((TextView) findViewById(R.id.tv_order_amt)).setText("充值金额：" + intent.getStringExtra("txm_amt"));
        ((TextView) findViewById(R.id.tv_pay_type)).setText("支付方式：" + intent.getExtras().getString("payway", ""));
        ((TextView) findViewById(R.id.tv_balance)).setText("卡内余额：" + intent.getStringExtra("balance"));
    }

    /**
     * type：0 卡号充值，1 电子卡充值，2 NFC 充值（与各充值页的标题相同）
     */
    static String titleOf(Activity activity, int type) {
        // Any type other than 1 or 2, including the default 0, falls through to the card number
        // title; for example type 5 gives 卡号充值.
        if (type == 1) {
            return "电子卡充值";
        } else if (type == 2) {
            return activity.getString(R.string.nfc_changer);
        }
        return "卡号充值";
    }
}
