/*
 * Shows card balance or transaction screens as tabs, one CardDetailFragment per card type, chosen
 * by the integer mode passed in the intent. All three fragments are always created and stored in
 * fragments under their card-type key. Mode 0 gets two tabs and mode 1 gets three, and each tab's
 * content container receives its fragment through a replace transaction. Tab ids equal the
 * card-type keys, so the tab listener can show the matching fragment and hide the rest. Every new
 * intent, such as an NFC tag dispatch, is passed to all three fragments.
 */
package com.syrifen.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.syrifen.fragment.CardDetailFragment;
import com.syrifen.jilintong.R;
import com.application.AppLog;

import java.util.HashMap;
import java.util.Map;

public class CardDetailActivity extends AppCompatActivity {


    /**
     * Intent extra key for the mode; TYPE_YE and TYPE_JY are its only handled values.
     */
    public static final String TYPE = "type";
    public static final String SE_CARD = "se_card";
    public static final String NFC_CARD = "nfc_card";
    public static final String NUMBER_CARD = "number_card";
    public static final int TYPE_YE = 0;
    public static final int TYPE_JY = 1;
    // 直接传递进来的值
    private int cardType;
    private TabHost tabHost;
    /**
     * Keyed by card type, matching the tab ids, so onTabChanged can find the fragment for a tab.
     */
    private Map<String, com.syrifen.fragment.CardDetailFragment> fragments = new HashMap<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_card_detail);

        // A missing extra defaults to the two-tab balance mode.
        cardType = getIntent().getIntExtra(TYPE, TYPE_YE);

        tabHost = findViewById(R.id.tabHost);
        tabHost.setup();
        int[] contentRes = new int[]{R.id.fl_content1, R.id.fl_content2, R.id.fl_content3};
        int count;
        com.syrifen.fragment.CardDetailFragment[] createFragments;

        com.syrifen.fragment.CardDetailFragment se = com.syrifen.fragment.CardDetailFragment.newInstance();
        se.setCardType(SE_CARD);
        se.setMode(cardType);
        fragments.put(se.getCardType(), se);

        com.syrifen.fragment.CardDetailFragment nfc = com.syrifen.fragment.CardDetailFragment.newInstance();
        nfc.setMode(cardType);
        nfc.setCardType(NFC_CARD);
        fragments.put(nfc.getCardType(), nfc);

        com.syrifen.fragment.CardDetailFragment number = com.syrifen.fragment.CardDetailFragment.newInstance();
        number.setMode(cardType);
        number.setCardType(NUMBER_CARD);
        fragments.put(number.getCardType(), number);

        if (cardType == TYPE_YE) {

            ActivityHelper.setupTitleBar(this, "余额查询", null, "返回", null);

            count = 2;

            createFragments = new com.syrifen.fragment.CardDetailFragment[]{nfc, se};
        } else if (cardType == TYPE_JY) {

            ActivityHelper.setupTitleBar(this, "明细查询", null, "返回", null);

            count = 3;

            createFragments = new com.syrifen.fragment.CardDetailFragment[]{nfc, se, number};
        } else {
            // Any other mode leaves the screen without a title bar or tabs. The fragments still
            // exist, though, and onNewIntent still reaches them.
            return;
        }

        // 创建Fragment
        for (int i = 0; i < count && i < contentRes.length && i < createFragments.length; i++) {
            TabHost.TabSpec tab = tabHost.newTabSpec(createFragments[i].getCardType());
            tab.setIndicator(tabTitle(createFragments[i].getCardType()));
            tab.setContent(contentRes[i]);
            replaceFragment(contentRes[i], createFragments[i]);

            tabHost.addTab(tab);
        }

        TabWidget tabWidget = tabHost.getTabWidget();
        for (int j = 0; j < tabWidget.getChildCount(); j++) {
            View tabView = tabWidget.getChildTabViewAt(j);
            // Each tab view gets its own background after all tabs have been added.
            tabView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tabhost_bg));
        }

        // 点击响应
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(final String tabId) {
                if (!TextUtils.isEmpty(tabId)) {
                    AppLog.info("onTabChanged " + tabId);
                    for (Map.Entry<String, com.syrifen.fragment.CardDetailFragment> entry : fragments.entrySet()) {
                        if (tabId.equals(entry.getKey())) {
                            entry.getValue().show();
                        } else {
                            entry.getValue().hide();
                        }
                    }
                }
            }
        });

        // 默认选中实体卡
        createFragments[0].show();
    }

    /**
     * Labels depend on the mode: mode 0 uses short names and any other mode uses query names. An
     * unrecognised card type falls back to its raw key.
     */
    private String tabTitle(final String cardType) {
        String str = cardType;
        if (this.cardType == TYPE_YE) {
            if (SE_CARD.equals(cardType)) {
                str = "电子卡";
            } else if (NFC_CARD.equals(cardType)) {
                str = "实体卡";
            } else if (NUMBER_CARD.equals(cardType)) {
                str = "卡号";
            }
        } else {
            if (SE_CARD.equals(cardType)) {
                str = "电子卡查询";
            } else if (NFC_CARD.equals(cardType)) {
                str = "贴卡查询";
            } else if (NUMBER_CARD.equals(cardType)) {
                str = "卡号查询";
            }
        }
        return str;
    }

    /**
     * Each fragment goes into its own container. replace removes anything already in that
     * container, so calling this twice for one container leaves only the last fragment.
     */
    private void replaceFragment(final int layout, final Fragment fragment) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(layout, fragment);
        transaction.commit();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        for (Map.Entry<String, com.syrifen.fragment.CardDetailFragment> entry : fragments.entrySet()) {
            // The intent goes to every fragment, including ones with no tab in the current mode.
            // Each fragment decides whether to act on it.
            entry.getValue().onNfcIntent(intent);
        }
    }
}
