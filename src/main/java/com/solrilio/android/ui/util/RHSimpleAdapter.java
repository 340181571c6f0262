/*
 * Changes only how SimpleAdapter binds images: values starting with "http" go through this
 * adapter's own loader, and every other value keeps SimpleAdapter's handling.
 */
package com.solrilio.android.ui.util;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter whose image values may be URLs: those rows get their image through the
 * AsyncImageLoader.
 */
public class RHSimpleAdapter extends SimpleAdapter {
	private final AsyncImageLoader imageLoader = Factory.createAsyncImageLoader();

	public RHSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		// The prefix test also matches https. Null and other values go to SimpleAdapter, which
		// tries them as a resource id and then as a URI.
		if (value != null && value.startsWith("http")) {
			imageLoader.loadDrawable(value, new AdapterImageCallback(this, v));
		} else {
			super.setViewImage(v, value);
		}
	}
}
