/*
 * Reads and writes typed values in the private "share_data" SharedPreferences file. putPreference
 * chooses the editor call from the runtime type of the value and saves through ApplyCompat.
 * ApplyCompat prefers apply(), found once by reflection, and falls back to commit(). getPreference
 * chooses the getter from the type of the default value.
 */
package com.sydatro.webcard.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SpUtil {

    // 优先使用 apply()，找不到时退回 commit()
    private static class ApplyCompat {
        /**
         * Looked up once, when ApplyCompat is first loaded. Null means apply() is absent, so every
         * save commits.
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
                return cls.getMethod("apply");
            } catch (NoSuchMethodException unused) {
                return null;
            }
        }

        public static void applyOrCommit(SharedPreferences.Editor editor) {
            try {
                // If the reflective apply() call throws, the catch blocks fall through to
                // commit(), so the edit is still saved.
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e2) {
                e2.printStackTrace();
            }
            // Reached when apply() is missing or failed; commit() writes at once rather than in
            // the background.
            editor.commit();
        }
    }

    public static void putPreference(Context context, String k, Object v) {

        SharedPreferences.Editor editor = context.getSharedPreferences("share_data", Context.MODE_PRIVATE).edit();
        if (v instanceof String) {
            editor.putString(k, (String) v);
        } else if (v instanceof Integer) {
            editor.putInt(k, (Integer) v);
        } else if (v instanceof Boolean) {
            editor.putBoolean(k, (Boolean) v);
        } else if (v instanceof Float) {
            editor.putFloat(k, (Float) v);
        } else if (v instanceof Long) {
            editor.putLong(k, (Long) v);
        } else {
            // Any other type is saved as its toString() text; for example, a Double 1.5 becomes
            // "1.5". A null v throws NullPointerException here.
            editor.putString(k, v.toString());
        }
        ApplyCompat.applyOrCommit(editor);
    }

    public static void saveSpValue(Context context, String key, String value) {
        putPreference(context, key, value);
    }

    /**
     * The default's type decides which getter runs, so it must match how the key was written. For
     * example, reading with "" a key saved by putInt throws ClassCastException.
     */
    public static Object getPreference(Context context, String key, Object value) {
        SharedPreferences preferences = context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
        if (value instanceof String) {
            return preferences.getString(key, (String) value);
        } else if (value instanceof Integer) {
            return preferences.getInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            return preferences.getFloat(key, (Float) value);
        } else if (value instanceof Long) {
            return preferences.getLong(key, (Long) value);
        } else {
            // A null or unsupported default returns null without reading.
            return null;
        }
    }
}
