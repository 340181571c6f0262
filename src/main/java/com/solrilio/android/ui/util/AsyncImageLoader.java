/*
 * Declares loading images by URL, where a result can be delivered later through the ImageCallback
 * given with the URL.
 */
package com.solrilio.android.ui.util;

import android.graphics.drawable.Drawable;

/**
 * Loads images by URL off the calling thread and hands them to an ImageCallback.
 */
public interface AsyncImageLoader {

	public Drawable loadDrawable(String imageUrl, ImageCallback imageCallback);

	public Drawable loadImageFromUrl(String url);
}
