/*
 * Serves drawables keyed by URL from a static soft-reference cache and starts a background
 * ImageLoadThread on a miss. Either way, the result reaches the callback through an
 * ImageLoadHandler on the caller's looper.
 */
package com.solrilio.android.ui.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class CachingAsyncImageLoader implements AsyncImageLoader{
	/**
	 * Static, so every loader instance and every ImageLoadThread share the same entries.
	 */
	public static Map cache = new HashMap();

	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		final Handler handler = new ImageLoadHandler(this,imageCallback, imageUrl);
		if (cache.containsKey(imageUrl)){
			SoftReference softReference = (SoftReference) cache.get(imageUrl);
			// An entry whose referent has been collected counts as a miss and is loaded again.
			if (softReference.get()!=null){
				Drawable drawable = (Drawable) softReference.get();
				Message message = handler.obtainMessage(0,drawable);
				// On a hit the callback is still posted rather than called directly, and the
				// drawable is also returned.
				handler.sendMessage(message);
				return drawable;
			}
		}
		ImageLoadThread thread = new ImageLoadThread(this, imageUrl, handler);
		thread.start();
		// Null means the image will arrive later through the callback.
		return null;
    }

	@Override
	public Drawable loadImageFromUrl(String url) {
		return null;
	}
}
