/*
 * Single-method contract; the URL comes back with the drawable it produced.
 */
package com.solrilio.android.ui.util;

import android.graphics.drawable.Drawable;

/**
 * Told of an image that AsyncImageLoader loaded (null when it could not).
 */
public interface ImageCallback {

	public void imageLoaded(Drawable imageDrawable, String imageUrl);
}
