/*
 * Image-load callback bound to a single ImageView, which shows a delivered drawable in that view
 * when the drawable is usable.
 */
package com.solrilio.android.ui.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

class AdapterImageCallback implements ImageCallback {
	final RHSimpleAdapter adapter;
	final ImageView imageView;

	AdapterImageCallback(RHSimpleAdapter adapter, ImageView imageView) {
		this.adapter=adapter;
		this.imageView=imageView;
	}

	public void imageLoaded(Drawable imageDrawable, String imageUrl) {
		// Null drawables and drawables with no positive intrinsic width are ignored, so the view
		// keeps its current image.
		if (imageDrawable!=null && imageDrawable.getIntrinsicWidth()>0)
				imageView.setImageDrawable(imageDrawable);
	}
}
