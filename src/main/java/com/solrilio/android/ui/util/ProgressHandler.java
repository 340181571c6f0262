/*
 * Applies messages from AndroidProgressBar to the dialog in a fixed order: progress first, then
 * title, then finish handling.
 */
package com.solrilio.android.ui.util;

import android.os.Handler;
import android.os.Message;

class ProgressHandler extends Handler {
	final AndroidProgressBar progressBar;

	ProgressHandler(AndroidProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void handleMessage(Message msg) {
		// A missing key reads as 0, so only positive values are applied, and title-only messages
		// leave the progress unchanged.
		int total=msg.getData().getInt(Factory.KEY_PROGRESS);
		if(total>0)
			progressBar.setProgress(total);
		String title=msg.getData().getString(Factory.KEY_MSG_TITLE);
		if(title!=null)
			progressBar.setTitle(title);
		// With a null listener, finish flags are ignored and the dialog stays open.
		if(progressBar.taskFinishedListener!=null) {
			String alertMessage=msg.getData().getString(Factory.KEY_MSG_ALERT);
			// The listener gets the stored activity and the alert text, which is null when none
			// was put in the Bundle.
			if(msg.getData().getBoolean(Factory.KEY_MSG_EXCEPTION)) {
				progressBar.taskFinishedListener.handleFinished(progressBar.activity, false,alertMessage);
				progressBar.activity.dismissDialog(Factory.PROGRESS_DIALOG_ID);
			}
			if(msg.getData().getBoolean(Factory.KEY_MSG_COMPLETE)) {
				progressBar.taskFinishedListener.handleFinished(progressBar.activity, true,alertMessage);
				progressBar.activity.dismissDialog(Factory.PROGRESS_DIALOG_ID);
			}
		}
	}
}
