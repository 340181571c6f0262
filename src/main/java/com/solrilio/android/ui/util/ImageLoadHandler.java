/*
 * Delivers the drawable carried in a message's obj to an ImageCallback, together with the URL the
 * handler was bound to when it was created.
 */
package com.solrilio.android.ui.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

class ImageLoadHandler extends Handler {
	final CachingAsyncImageLoader loader;
	final ImageCallback callback;
	final String url;

    ImageLoadHandler(CachingAsyncImageLoader loader, ImageCallback callback, String url) {
    	this.loader = loader;
    	this.callback = callback;
    	this.url = url;
    }

    public void handleMessage(Message message) {
        // A null obj reaches the callback as null, and AdapterImageCallback then ignores it.
        Drawable d = (Drawable)message.obj;
		callback.imageLoaded(d, url);
    }
}
