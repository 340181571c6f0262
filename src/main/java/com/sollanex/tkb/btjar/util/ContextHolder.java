package com.sollanex.tkb.btjar.util;

import android.content.Context;

/**
 * Global Context Utils
 *
 */
public class ContextHolder {

    private static Context context;

    /**
     * Just intended to be called when application was onCreated.
     *
     * @param ctx
     */
    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * @return the app Context for the project
     */
    public static Context getContext() {
        if (context == null) {
            throw new NullPointerException("the context is null,please init AppContextUtil in " +
                    "Application first.");
        }
        return context;
    }

}
