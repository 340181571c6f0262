/*
 * Shows a short toast after cancelling the one passed in; callers keep the returned toast and pass
 * it back so toasts don't pile up.
 */
package com.syrifen.util;

import android.content.Context;
import android.widget.Toast;

/**
 * toast utility
 */
public class ToastUtil {
    public static Toast showToast(final Context context, Toast toast, final String content) {
        if (context == null) {
            return null;
        }
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
        toast.show();

        return toast;
    }

}
