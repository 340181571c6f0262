/*
 * Singleton holding the Application that MainApplication registers in onCreate; the setter accepts
 * only MainApplication.
 */
package com.syrifen;

import android.app.Application;

public class AppHolder {

    public static AppHolder getInstance() {
        return INSTANCE;
    }

    private static final AppHolder INSTANCE = new AppHolder();

    private Application application;

    public void setApplication(MainApplication application) {
        this.application = application;
    }
}
