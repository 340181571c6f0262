/*
 * Reads the electronic card's number and SEID from the TSM service synchronously, once per create,
 * and shows them. If the service returns no info, both labels keep the layout's text.
 */
package com.syrifen.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.syrifen.AppContext;
import com.syrifen.jilintong.R;
import com.syrifen.tsm.TsmHelper;

/**
 * 电子卡管理：显示 TSM 服务给出的电子卡信息
 */
public class ManageCardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_card);
        ActivityHelper.setupTitleBar(this, getString(R.string.card_manage), null, "返回", null);
        TsmHelper.TsmInfo info = AppContext.getInstance().getTsmService().getSeInfo();
        if (info != null) {
            ((TextView) findViewById(R.id.tv_card_no)).setText("卡号：" + info.cardNo);
            ((TextView) findViewById(R.id.tv_seid)).setText("SEID：" + info.seid);
        }
    }
}
