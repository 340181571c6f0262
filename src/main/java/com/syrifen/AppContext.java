/*
 * Process-wide holder of the Application and a lazily fetched ApiClient session, from which the
 * TSM helpers and the account adapter are obtained. init must run before getTsmDevice or
 * getTsmService, because both dereference the stored Application.
 */
package com.syrifen;

import android.app.Application;

import com.syrifen.account.AccountAdapter;
import com.syrifen.account.v1.AccountAdapterV1;
import com.syrifen.account.v2.AccountAdapterV2;
import com.syrifen.account.v3.AccountAdapterV3;
import com.syrifen.tsm.TsmAdapterImpl;
import com.syrifen.tsm.TsmHelper;
import com.syrifen.tsm.TsmHelper2;
import com.syrifen.tsm.TsmHelperImpl;
import com.application.client.ApiClient;

public class AppContext {
    private static final AppContext INSTANCE = new AppContext();

    private Application application;

    private ApiClient session;

    AppContext() {
    }

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }

    public ApiClient getSession() {
        // Fetched on first use and reused afterwards.
        if (session == null) {
            this.session = ApiClient.getInstance();
        }
        return this.session;
    }

    public TsmHelper2 getTsmDevice() {
        return TsmHelperImpl.getInstance(application.getApplicationContext());
    }

    public TsmHelper getTsmService() {
        return TsmAdapterImpl.getInstance(application.getApplicationContext());
    }

    public AccountAdapter getAccountProvider() {
        // determine version
        int accountVersion = 3;

        // accountVersion is fixed at 3, so the switch always takes the default branch and creates
        // an AccountAdapterV3.
        AccountAdapter accountAdapter;
        switch (accountVersion) {
            case 1:
                accountAdapter = AccountAdapterV1.createInstance();
                break;
            case 2:
                accountAdapter = AccountAdapterV2.createInstance();
                break;
            default:
                accountAdapter = AccountAdapterV3.createInstance();
                break;
        }
        // Each adapter returned gets the shared session from getSession.
        accountAdapter.setClient(getSession());
        return accountAdapter;
    }
}
