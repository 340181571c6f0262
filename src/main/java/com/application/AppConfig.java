/*
 * Keeps process-wide settings in one static string map and one static Context. The three getters
 * read the same map, so a key put once shows through all of them.
 */
package com.application;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用配置：init 之后由 put 填入，各 getter 读同一张表，未设置的键为 null
 */
public class AppConfig {

    private static final Map<String, String> values = new HashMap<>();
    private static Context context;

    public static void init(Context ctx) {
        // Falls back to the passed context only when it has no application context; getContext
        // returns null until this has run.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static void put(String key, String value) {
        values.put(key, value);
    }

    public static String getValue(String key) {
        return values.get(key);
    }

    public static String getString(String key) {
        return values.get(key);
    }

    public static String getConfigValue(String key) {
        return values.get(key);
    }
}
