/*
 * Loads thumbnails for camera, picture, video and audio items into ImageViews off the UI thread.
 * loadBitmap first serves a bitmap cached per Uri through a soft reference; otherwise it cancels
 * any task running for a different Uri on the same view and shows a per-type default bitmap. That
 * default is wrapped in an AsyncDrawable that weakly points to the new task, and the task runs on
 * a shared static pool. The task reads a media store thumbnail, or for audio decodes album art
 * from the Uri plus "/albumart", caches it, and sets it only if the view's drawable still refers
 * to that task. clearCache empties the Uri cache and recycles the default bitmaps.
 */
package com.syrifen.util.crop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.syrifen.jilintong.R;
import com.application.AppLog;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncBitmapLoader {
	/**
	 * Synchronized because background tasks insert while the UI thread reads; soft references let
	 * the collector reclaim bitmaps under memory pressure.
	 */
	private Map<Uri, SoftReference<Bitmap>> uriCache = Collections.synchronizedMap(new HashMap<Uri, SoftReference<Bitmap>>());
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger threadCount = new AtomicInteger(1);
		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + this.threadCount.getAndIncrement());
		}
	};
	private static final BlockingQueue<Runnable> poolQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Five core threads, at most 128, idle extras dropped after one second; with the unbounded
	 * queue, work beyond the core threads waits in the queue instead of starting new threads.
	 */
	private static final Executor executor = new ThreadPoolExecutor(5, 128, 1L, TimeUnit.SECONDS, poolQueue, threadFactory);
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Bitmap> defaultBitmaps = new HashMap<Integer, Bitmap>();
	private Context context;
	private BitmapFactory.Options decodeOptions;
	public AsyncBitmapLoader(Context context) {
		this.context = context;
		
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inScreenDensity = displayMetrics.densityDpi;
		decodeOptions.inDither = false;
		// These options are shared by the placeholder decodes and the media store thumbnail calls.
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}
	
	// type: 1 camera, 2 picture, 3 video, 4 audio
	public void loadBitmap(ImageView imageView, Uri uri, int mediaId, int type) {
		// A hit counts only while the soft reference still holds a bitmap; a cleared reference
		// falls through to a fresh load.
		if(this.uriCache.containsKey(uri)) {
			SoftReference<Bitmap> cachedBitmapRef = this.uriCache.get(uri);
			if(cachedBitmapRef != null) {
				Bitmap cachedBitmap = cachedBitmapRef.get();
				if(cachedBitmap != null) {
					imageView.setImageBitmap(cachedBitmap);
					return;
				}
			}
		}
		
		// Returns false when this view already has a task for the same Uri, so no duplicate load
		// starts.
		if(cancelPotentialWork(uri, imageView)) {
			LoadBitmapTask loadBitmapTask = new LoadBitmapTask(imageView, uri, mediaId, type);
			if(!defaultBitmaps.containsKey(type)) {
				Bitmap defaultBitmap = null;
				InputStream is = null;
				if(type == 1) {
					is = context.getResources().openRawResource(R.drawable.default_camera);
				} else if(type == 2) {
					is = context.getResources().openRawResource(R.drawable.default_picture);
				} else if(type == 3) {
					is = context.getResources().openRawResource(R.drawable.default_video);
				} else if(type == 4) {
					is = context.getResources().openRawResource(R.drawable.default_audio);
				}
				defaultBitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
				defaultBitmaps.put(type, defaultBitmap);
			}
			// The AsyncDrawable is what ties the view to its task, letting later calls cancel it
			// and deliverBitmap verify ownership.
			AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), defaultBitmaps.get(type), loadBitmapTask);
			imageView.setImageDrawable(asyncDrawable);
			
			// The Uri is passed as params[0] and becomes the cache key in loadAlbumArt.
			loadBitmapTask.executeOnExecutor(executor, uri);
		}
	}

	public static boolean cancelPotentialWork(Uri uri, ImageView imageView) {
		LoadBitmapTask loadBitmapTask = getBitmapWorkerTask(imageView);
		
		if(loadBitmapTask != null) {
			Uri bitmapUri = loadBitmapTask.uri;
			if(bitmapUri != uri) {
				loadBitmapTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns null when the view is null, when its drawable is no longer an AsyncDrawable (for
	 * example after the final bitmap was set) or when the task was collected.
	 */
	private static LoadBitmapTask getBitmapWorkerTask(ImageView imageView) {
		if(imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if(drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getTask();
			}
		}
		return null;
	}
	
	/**
	 * Samples the image down toward a 108-pixel landscape or 150-pixel portrait target, then crops
	 * to 96x96. For a 1000x800 image in portrait, sizeh = ceil(800/150) = 6 and sizew =
	 * ceil(1000/150) = 7, so inSampleSize is 7.
	 */
	private Bitmap decodeSampledBitmap(FileDescriptor fd) {
		Bitmap thumbnail = null;
		float imagew;
		float imageh;
		int params = 1;

		if(fd == null) {
			return null;
		}
		
		int orientation = this.context.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE){// 横屏
			imagew = 108.0F;
			imageh = 108.0F;
			AppLog.log("AsyncBitmapLoader","ORIENTATION_LANDSCAPE:imagew=="+imagew, new Object[0]);
		}else{// 竖屏
			imagew = 150.0F;
			imageh = 150.0F;
			AppLog.log("AsyncBitmapLoader","imagew=="+imagew, new Object[0]);
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This bounds-only pass fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFileDescriptor(fd, null, options);
		
		int sizeh = (int) Math.ceil(options.outHeight / imageh);
		int sizew = (int) Math.ceil(options.outWidth / imagew);
		
		if(sizeh > 1 || sizew > 1) {
			params = sizeh > sizew ? sizeh : sizew;
		}
		
		options.inSampleSize = params;
		options.inJustDecodeBounds = false;
		Bitmap tempThumbnail = BitmapFactory.decodeFileDescriptor(fd, null, options);
		
		if(tempThumbnail != null) {
			// extractThumbnail scales and center-crops to 96x96, after which the intermediate
			// decode is recycled.
			thumbnail = ThumbnailUtils.extractThumbnail(tempThumbnail, 96, 96);
			
			if(tempThumbnail != null && !tempThumbnail.isRecycled()) {
				tempThumbnail.recycle();
				System.gc();
			}
		}
		
		return thumbnail;
	}
	
	class LoadBitmapTask extends AsyncTask<Uri, Integer, Bitmap> {
		private final WeakReference<ImageView> imageViewRef;
		private Uri uri;
		private int type;
		/**
		 * -1 marks an unknown media id, which loadAlbumArt then looks up from the Uri.
		 */
		private int mediaId = -1;
		
		public LoadBitmapTask(ImageView imageView, Uri uri, int mediaId, int type) {
			imageViewRef = new WeakReference<ImageView>(imageView);
			this.uri = uri;
			this.type = type;
			this.mediaId = mediaId;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Bitmap doInBackground(Uri... params) {
			return loadAlbumArt(params);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onProgress(values);		
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			deliverBitmap(result);
		}
		
		protected Bitmap loadAlbumArt(Uri... params) {
			Bitmap thumbnail = null;
			if(type == 4) {
				try {
					if(uri != null) {
						// Audio album art is read from a child path of the item's Uri rather than
						// from the thumbnail tables.
						Uri newUri = Uri.parse(uri + "/albumart");
						ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(newUri, "r");
						if(pfd != null) {
							FileDescriptor fd = pfd.getFileDescriptor();
							thumbnail = decodeSampledBitmap(fd);
							pfd.close();
						}
					}
				} catch (IllegalStateException e) {
					
				} catch (FileNotFoundException e) {
					AppLog.error("AsyncBitmapLoader", "FileNotFoundException!");
				} catch (IOException e) {
					AppLog.error("AsyncBitmapLoader", "IOException!");
				}
				if(thumbnail != null) {
					uriCache.put(params[0], new SoftReference<Bitmap>(thumbnail));
				}
			} else {
				Cursor cursor = null;
				// Takes the _ID of the first row the Uri resolves to; if there is no row, mediaId
				// stays -1 and no thumbnail is fetched.
				if(mediaId == -1) {
					String[] proj = {MediaStore.Images.Media._ID};
					cursor = context.getContentResolver().query(params[0], proj, null, null, null);
					if(cursor != null) {
						if(cursor.moveToFirst()) {
							int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
							mediaId = cursor.getInt(idIndex);
						}
						cursor.close();
					}
				}
				
				if(mediaId != -1) {
					try {
						// Type 1 uses micro image thumbnails, type 2 mini image thumbnails and
						// type 3 micro video thumbnails; other types yield null.
						if(type == 1) {
							thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, MediaStore.Images.Thumbnails.MICRO_KIND, decodeOptions);//96
						} else if(type == 2) {
							thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, MediaStore.Images.Thumbnails.MINI_KIND, decodeOptions);//512
						}  else if(type == 3) {
							thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, MediaStore.Video.Thumbnails.MICRO_KIND, decodeOptions);//96
						}
					} catch(Exception e) {
						AppLog.error("AsyncBitmapLoader", "getThumbnail Exception!");
					}
					if(thumbnail != null) {
						uriCache.put(params[0], new SoftReference<Bitmap>(thumbnail));
					}
				}
			}
			return thumbnail;
		}
		
		protected void onProgress(Integer... values) {
			super.onProgressUpdate(values);
		}
		
		protected void deliverBitmap(Bitmap bitmap) {
			// A cancelled task delivers nothing even if decoding finished.
			if(isCancelled()) {
				bitmap = null;
			}
			if(imageViewRef != null && bitmap != null) {
				final ImageView imageView = imageViewRef.get();
				final LoadBitmapTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				// The bitmap is applied only if the view's drawable still points to this task;
				// setting it replaces the AsyncDrawable, so the view no longer reports a pending
				// task.
				if(this == bitmapWorkerTask && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
		
		
	}
	
	static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak so the drawable does not keep a finished or cancelled task alive.
		 */
		private final WeakReference<LoadBitmapTask> taskRef;
		
		public AsyncDrawable(Resources resources, Bitmap bitmap, LoadBitmapTask task) {
			super(resources, bitmap);
			taskRef = new WeakReference<AsyncBitmapLoader.LoadBitmapTask>(task);
		}
		
		public LoadBitmapTask getTask() {
			return taskRef.get() != null ? taskRef.get() : null;
		}
	}
	
	public void clearCache() {
		this.uriCache.clear();
		// Recycled placeholders are removed from the map, so the next loadBitmap for a type
		// decodes a new one.
		for(Integer i : defaultBitmaps.keySet()) {
			Bitmap temp = defaultBitmaps.get(i);
			if(temp != null && !temp.isRecycled()) {
				temp.recycle();
			}
		}
		defaultBitmaps.clear();
		System.gc();
	}
	
}
