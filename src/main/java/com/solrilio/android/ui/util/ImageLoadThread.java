/*
 * Background worker that loads one URL, caches the result as a soft reference, and posts it to the
 * handler so that the callback runs on the handler's looper.
 */
package com.solrilio.android.ui.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;

class ImageLoadThread extends Thread {
	final CachingAsyncImageLoader loader;
    final String url;
    final Handler handler;

	ImageLoadThread(CachingAsyncImageLoader loader,String url, Handler handler) {
		this.loader=loader;
		this.url=url;
		this.handler=handler;
	}

	public void run() {
		Drawable d = loader.loadImageFromUrl(url);
		// The entry is cached before the post, so a later loadDrawable for the same URL can hit
		// even before this callback runs.
		CachingAsyncImageLoader.cache.put(url, new SoftReference(d));
		Message message = handler.obtainMessage(0, d);
		handler.sendMessage(message);
	}
}
