/*
 * Holds the Bundle keys shared by AndroidProgressBar and ProgressHandler, the managed dialog id,
 * and creators for the default image loader and finish listener.
 */
package com.solrilio.android.ui.util;

public class Factory {
	/**
	 * Passed to Activity.dismissDialog when a task finishes, so the dialog must have been shown
	 * under this id.
	 */
	public static final int PROGRESS_DIALOG_ID = 0;
	public static final String KEY_PROGRESS = "progess";
	public static final String KEY_MSG_TITLE = "msgtitle";
	public static final String KEY_MSG_ALERT = "alertmsg";
	public static final String KEY_MSG_EXCEPTION = "exception";
	public static final String KEY_MSG_COMPLETE = "success";
		
	public static AsyncImageLoader createAsyncImageLoader() {
		return new CachingAsyncImageLoader();
	}
	public static TaskFinishedListener createAlertTaskFinishedListener() {
		return new ToastTaskFinishedListener();
	}
}
