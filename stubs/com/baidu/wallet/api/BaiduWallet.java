package com.baidu.wallet.api;

import android.content.Context;

/**
 * Stand-in for the Baidu wallet SDK (a billing service; not served). It reaches no wallet service,
 * so there is nothing to set up.
 */
public class BaiduWallet {

    private static final BaiduWallet instance = new BaiduWallet();

    public static BaiduWallet getInstance() {
        return instance;
    }

    public void initWallet(Context context) {
    }
}
