/*
 * Reports a finished task by showing the alert message as a short toast on the given activity; the
 * success flag does not change what is shown.
 */
package com.solrilio.android.ui.util;

import android.app.Activity;
import android.widget.Toast;

public class ToastTaskFinishedListener implements TaskFinishedListener {

	@Override
	public void handleFinished(Activity activity ,boolean success, String alertMessage) {
		Toast toast =Toast.makeText(activity, alertMessage, Toast.LENGTH_SHORT);
		toast.show();
	}

}
