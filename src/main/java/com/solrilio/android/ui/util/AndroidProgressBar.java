/*
 * Horizontal progress dialog that worker code drives through observer calls. Each update is packed
 * into a Bundle under the Factory keys and posted to a ProgressHandler, which applies it on the
 * looper of the thread that built the dialog. A finish message makes the handler call the
 * task-finished listener and dismiss the dialog through the owning activity.
 */
package com.solrilio.android.ui.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zallerix.rfcepayment.progressbar.ProgressBarObserver;

public class AndroidProgressBar extends ProgressDialog implements ProgressBarObserver {
	Activity activity = null;
	/**
	 * Defaults to showing a toast; ProgressHandler skips all finish handling when this is null.
	 */
	TaskFinishedListener taskFinishedListener=new ToastTaskFinishedListener();
	/**
	 * Created during construction, so its messages run on the looper of the constructing thread.
	 */
	public Handler handler=new ProgressHandler(this);

	public AndroidProgressBar(Activity ctx) {
		super(ctx);
		// Kept for ProgressHandler, which passes it to the listener and calls dismissDialog on it,
		// so the dialog must be shown as this activity's managed dialog with
		// Factory.PROGRESS_DIALOG_ID.
		this.activity = ctx;
		this.setTitle("starting....");
		this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.setOnCancelListener(new ProgressCancelListener(this));
		// A touch outside cancels the dialog, which runs ProgressCancelListener.
		this.setCanceledOnTouchOutside(true);
	}
	public void exit() {
		Message msg=handler.obtainMessage();
		Bundle b=new Bundle();
		// Sets progress to 100 but does not close the dialog; only a notifyFinish message leads to
		// dismissal.
		b.putInt(Factory.KEY_PROGRESS, 100);
		msg.setData(b);
		handler.sendMessage(msg);
	}
	public void notifyFinish(boolean success,String alertMessage) {
		Message msg=handler.obtainMessage();
		Bundle b=new Bundle();
		// Only one of the two flags is set, so the handler calls the listener once with the
		// matching success value.
		if (success)
			b.putBoolean(Factory.KEY_MSG_COMPLETE, true);
		else
			b.putBoolean(Factory.KEY_MSG_EXCEPTION, true);
		b.putString(Factory.KEY_MSG_ALERT, alertMessage);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	public void reset() {
		Message msg=handler.obtainMessage();
		Bundle b=new Bundle();
		b.putInt(Factory.KEY_PROGRESS, 0);
		msg.setData(b);
		handler.sendMessage(msg);
	}
	public void setMax() {
		Message msg=handler.obtainMessage();
		Bundle b=new Bundle();
		b.putInt(Factory.KEY_PROGRESS, 100);
		msg.setData(b);
		handler.sendMessage(msg);
	}
	public void setTaskFinishedListener(TaskFinishedListener l) {
		taskFinishedListener=l;
	}

	@Override
	public void updateProgress(int i, Object title) {
		Message msg=handler.obtainMessage();
		Bundle b=new Bundle();
		b.putInt(Factory.KEY_PROGRESS, i);
		msg.setData(b);		
		// The title is cast, so a non-String title throws ClassCastException here.
		b.putString(Factory.KEY_MSG_TITLE, (String)title);
		handler.sendMessage(msg);
	}
	public void updateProgress(Object msgo) {
		Message msg=handler.obtainMessage();
		Bundle b=new Bundle();
		// String concatenation turns any object, null included, into text, so the handler always
		// sees a title; no progress key is sent, so progress stays unchanged.
		b.putString(Factory.KEY_MSG_TITLE, msgo+"");
		msg.setData(b);
		handler.sendMessage(msg);
	}

}
