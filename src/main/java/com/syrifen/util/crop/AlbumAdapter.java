/*
 * Feeds a list view with album rows, where position 0 is a fixed take-photo entry and every later
 * position shows an album's name, item count and thumbnail. Thumbnails are served from an
 * in-memory LRU cache keyed by the album's image id. On a miss, getView shows a placeholder and
 * starts a ThumbnailLoadTask, which fetches a media store thumbnail in the background, stores it
 * through putBitmap and sets it on the row only if the image view's tag still holds that same
 * task. getView clears the tag before binding, so a task started for a recycled row can no longer
 * update it.
 */
package com.syrifen.util.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrifen.jilintong.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class AlbumAdapter extends BaseAdapter {

	private Context context;
	private List<AlbumInfo> items;
	/**
	 * Keyed by image id; its budget is counted in bitmap bytes through sizeOf, not in entries.
	 */
	private LruCache<Integer, Bitmap> bitmapCache;
	
	public AlbumAdapter(Context context, List<AlbumInfo> albumList) {
		this.context = context;
		this.items = albumList;
		initCache();
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflate and look up child views only when no recycled view is given; the holder rides in
		// the view's tag so reuse skips findViewById.
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.album_list_item, null);
			
			holder = new ViewHolder();
			holder.thumb = convertView.findViewById(R.id.album_dir_thumb);
			holder.name = convertView.findViewById(R.id.album_dir_name);
			holder.itemCount = convertView.findViewById(R.id.album_dir_item_num);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Clearing the tag detaches any task started earlier for this recycled view, because
		// setThumbnail only applies its result when the tag is that task.
		holder.thumb.setTag(null);
		// Position 0 is always the take-photo row, so the item at index 0 is never read by
		// getView.
		if(position == 0) {
			Drawable drawable = context.getResources().getDrawable(R.drawable.default_camera);
			holder.thumb.setBackgroundColor(context.getResources().getColor(R.color.take_photo_background));
			holder.thumb.setImageDrawable(drawable);
			holder.name.setText(context.getResources().getString(R.string.take_photo));
			holder.itemCount.setVisibility(View.GONE);
			// Scale type, count visibility and image are set in both branches because a recycled
			// view keeps whatever the other branch left on it.
			holder.thumb.setScaleType(ImageView.ScaleType.CENTER);
		} else {
			AlbumInfo albumItem = (AlbumInfo) getItem(position);
			
			holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			Bitmap thumbnail = getBitmap(albumItem.getImageId());
			if(thumbnail != null) {
				holder.thumb.setImageBitmap(thumbnail);
			} else {
				Drawable drawable = context.getResources().getDrawable(R.drawable.empty_photo);
				holder.thumb.setImageDrawable(drawable);
				// The tag is set before execute so the finished task can confirm this view still
				// belongs to it.
				ThumbnailLoadTask thumbnailLoadTask = new ThumbnailLoadTask(context, albumItem, holder.thumb);
				holder.thumb.setTag(thumbnailLoadTask);
				thumbnailLoadTask.execute();
			}
			holder.name.setText(albumItem.getName());
			holder.itemCount.setVisibility(View.VISIBLE);
			holder.itemCount.setText(albumItem.getImageCount());
		}
		
		return convertView;
	}
	
	private void initCache() {
		// maxMemory is in bytes, so a 256 MB heap gives a cache budget of 256 / 8 = 32 MB.
		final int memClass = (int) Runtime.getRuntime().maxMemory();
		final int cacheSize = memClass / 8;
		
		bitmapCache = new LruCache<Integer, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(Integer key, Bitmap value) {
				return sizeOfBitmap(key, value);
			}
			
			protected int sizeOfBitmap(Integer key, Bitmap value) {
				// Bytes per row times rows: a 512x384 ARGB_8888 bitmap has 2048-byte rows and
				// counts 2048 * 384 = 786432 bytes.
				return value.getRowBytes() * value.getHeight();
			};
		};
	}
	
	/**
	 * Only the first bitmap stored for an id is kept; a later one for the same id is dropped.
	 */
	public void putBitmap(Integer id, Bitmap bitmap) {
		if(getBitmap(id) == null) {
			bitmapCache.put(id, bitmap);
		}
	}
	
	public Bitmap getBitmap(Integer id) {
		return bitmapCache.get(id);
	}
	
	private class ViewHolder {
		ImageView thumb;
		TextView name;
		TextView itemCount;
	}
	
	private class ThumbnailLoadTask extends AsyncTask<Object, Void, Bitmap> {

		private Context context;
		private AlbumInfo album;
		/**
		 * Held weakly so a pending task does not keep a discarded row's view in memory.
		 */
		private WeakReference<ImageView> imageViewRef;
		
		public ThumbnailLoadTask(Context context, final AlbumInfo album, ImageView thumb) {
			this.context = context;
			this.album = album;
			imageViewRef = new WeakReference<ImageView>(thumb);
		}
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			return loadThumbnail(params);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			setThumbnail(result);
		}

		protected Bitmap loadThumbnail(Object... params) {
			Bitmap thumbnail = null;
			try {
				// Any failure leaves the result null, and setThumbnail then neither caches nor
				// shows anything.
				thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), album.getImageId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
			} catch (Exception e) {
				
			}
			return thumbnail;
		}
		
		protected void setThumbnail(Bitmap thumbnail) {
			if(thumbnail != null) {
				putBitmap(album.getImageId(), thumbnail);
				
				if(imageViewRef != null) {
					ImageView imageView = imageViewRef.get();
					// The tag identity check stops a late result from landing on a view that was
					// rebound to another album.
					if(imageView != null && imageView.getTag() == this) {
						imageView.setImageBitmap(thumbnail);
					}
				}
			}
		}
		
	}
}
