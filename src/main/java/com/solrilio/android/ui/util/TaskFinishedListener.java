/*
 * One-method contract; the activity arrives as an argument rather than being held by the listener.
 */
package com.solrilio.android.ui.util;

import android.app.Activity;

/**
 * Told when the task behind a progress dialog has finished, with its alert text.
 */
public interface TaskFinishedListener {

	public void handleFinished(Activity activity, boolean success, String alertMessage);
}
