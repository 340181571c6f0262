/*
 * Cancel listener installed by AndroidProgressBar; when the dialog is cancelled, including by a
 * touch outside it, the listener calls cancel on that dialog.
 */
package com.solrilio.android.ui.util;

import android.content.DialogInterface;

class ProgressCancelListener implements DialogInterface.OnCancelListener {
	final AndroidProgressBar progressBar;

	ProgressCancelListener(AndroidProgressBar pb) {
		this.progressBar = pb;
	}

	public void onCancel(DialogInterface dialog) {
		dialog.cancel();
	}
}
