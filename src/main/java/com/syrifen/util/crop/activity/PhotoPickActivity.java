/*
 * Shows a grid of the images in one MediaStore bucket and sends the tapped image to CropActivity4,
 * then returns the crop result to its caller. onCreate reads the bucket id, album name, output
 * file name and parent tag from the Intent and sets up the grid. onResume starts a PictureScanner
 * thread that queries that bucket newest first and fills pictureList. The scanner posts message 1
 * to the main-thread handler at fixed counts and again when done; the handler copies pictureList
 * into the static pictures list that PictureAdapter reads. A tap, or a request 2 result, starts a
 * crop with request 1, and that crop's result is passed back through setResult.
 */
package com.syrifen.util.crop.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrifen.jilintong.R;
import com.syrifen.util.crop.AsyncBitmapLoader;
import com.syrifen.util.crop.CropActivity4;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoPickActivity extends Activity{

	public static final String SHOW_BACK_KEY="show_back_key";
	public static final String TAG="PhotoPickActivity";
	private Context context;//部分对象需要ApplicationContext作为上下文
	private TextView headerText;
	private ImageButton backButton;
	/**
	 * Static, and replaced by each new PictureAdapter; its contents change only on the main thread
	 * (handler, onResume), so the adapter never reads a list the scanner thread is writing.
	 */
	private static ArrayList<PictureItem> pictures;//图片数据结构
	private PictureAdapter adapter;//图片适配器
	private static GridView gridView;//图片列表的显示视图
	private Uri tempUri;
	/**
	 * With 100, the grid gets interim refreshes at 100, 500, 1000, 2000 and 3000 loaded items.
	 */
	private int pageSize=100;//设置每页的图片数量
	private Thread loadThread;//加载图片进程
	/**
	 * Written by the scanner thread and copied into pictures by the handler; it is reused across
	 * scans rather than recreated.
	 */
	private ArrayList<PictureItem> pictureList;//图片缓存列表
	private String parentTag;
	private AsyncBitmapLoader imageLoader;//负责加载并显示缩略图
	/**
	 * Set true by the PictureScanner constructor on the main thread, so an onResume before run()
	 * starts sees a scan in progress; reset in the scanner's finally block.
	 */
	private boolean refreshing=false;//指示图像数据信息是否正在进行更新刷新
	private Cursor cursor;//数据库访问游标
	private String bucketId;
	private String fileName;
	private String albumName;//相册名称
	/**
	 * The scan loop looks these columns up by name; it uses _id to build each item's Uri and only
	 * logs _data.
	 */
	private String[] projection = {"_data","_id","title","_display_name"};//数据访问的列信息
	
	//GridView里的每个图片子项的数据结构
	private class PictureItem {
		Uri uri;//绑定当前子项的图片Uri
		int pictureId;//图片在媒体库中的ID
	}
	
	//GridView图片子项视图，使用picture_info.xml作为每个图片视图的模板
	private class ViewHolder {
		ImageView thumbView;//绑定图片缩略图和列表
	}
	/**
	 * 处理加载线程发来的消息，通知Adapter刷新GridView
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "handleMessage " + msg.what);
			
			switch (msg.what) {
			// Replaces the grid contents with everything loaded so far, e.g. 100 items at the
			// first interim message and 500 at the second.
			case 1:
				if (pictureList != null) {
					pictures.clear();
					pictures.addAll(pictureList);
					//pictureList包括以前的数据
					if (!refreshing) 
						pictureList.clear();
					adapter.notifyDataSetChanged();
				}
				break;
			case 2:
				// Clears the grid only when no pictureList has ever been created; an existing
				// empty list leaves pictures as it is.
				if (pictureList == null) {
					pictures.clear();
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	
/** 后台任务，在Resume的时候加载指定相册中的图片列表 */
    class PictureScanner implements Runnable {
    	private String bucketId;

        /**
         * Sets the outer refreshing flag on the calling thread, before the scan thread starts.
         */
        public PictureScanner(boolean updating,String bucketId) {
        	refreshing = updating;
        	this.bucketId=bucketId;
        }

        public void run() {
        	String whereClause=null;
        	
        	boolean isLoadAllowEmptyList = false;

        	// Restricts the query to one bucket; with no bucket id, run posts message 2 and stops
        	// without querying.
        	if (bucketId != null)
        		whereClause="bucket_id="+bucketId;

        	if(whereClause==null){
        		Message message = handler.obtainMessage();
				message.what = 2;
				handler.sendMessage(message);
				return;
        	}
        	try {
        		//建立访问数据库的查询操作对象cursor
				cursor = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, whereClause, null, "datetaken desc");

				if (cursor == null) {
					Message message = handler.obtainMessage();
					message.what = 2;
					// 通知主程序图片列表为空
					handler.sendMessage(message);
					Log.i(TAG, "LoadPictureThread ...mCursor===null");
					return;
				}

				Log.i(TAG, "LoadPictureThread" + " -> Picture number =  "
						+ cursor.getCount());
				if (pictureList == null) {
					pictureList = new ArrayList<PictureItem>();
				} else {
					pictureList.clear();
				}
				// flag ends the loop when the cursor is empty or exhausted; the loop also stops if
				// refreshing turns false.
				boolean flag = true;
				if (!cursor.moveToFirst())
					flag = false;
				else
					refreshing = true;

				while (flag && refreshing) {
					Log.i(TAG, "LoadPictureThread" + " is Running ..." );
					PictureItem pictureItem = new PictureItem();
					int idColumnIndex = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					int idColumnIndex3 = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
					int idColumnIndex4 = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
					int idColumnIndex5 = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
					
					int getImageID = cursor.getInt(idColumnIndex5);
					Log.i(TAG, "LoadPhotoThread" + " -> This is pictAsyncBitmapLoaderurePath  = "
							+ cursor.getString(idColumnIndex));

					pictureItem.uri = Uri
							.withAppendedPath(
									Uri.parse("content://media/external/images/media"),
									getImageID+"");
					Log.i(TAG, "LoadPhotoThread" + " -> Picture Uri  = "
							+ pictureItem.uri);
					pictureItem.pictureId = getImageID;
					pictureList.add(pictureItem);
					// 加载到指定数量时通知界面刷新
					if (pictureList.size() == pageSize
							|| pictureList.size() == pageSize * 5
							|| pictureList.size() == pageSize * 10
							|| pictureList.size() == pageSize * 20
							|| pictureList.size() == pageSize * 30) {
						Message message = handler.obtainMessage();
						message.what = 1;
						// 清楚当前未完成的消息，以内容最新的消息代替
						handler.removeMessages(1);
						handler.sendMessageDelayed(message, 0);
					}
				
					if (!cursor.moveToNext())
						flag = false;
				}
	        } catch (IndexOutOfBoundsException ex) {
	            Log.w("Exception", ex.getLocalizedMessage(), ex);
	        } finally {
	        	// Runs on success and on exception: the flag is cleared, the cursor closed, then
	        	// message 1 is posted if any items were loaded, otherwise message 2.
	        	refreshing = false;
				if (cursor != null)
					cursor.close();
	            if (pictureList != null && pictureList.size() > 0) {
	                Message message = handler.obtainMessage();
	                message.what = 1;
	                // 清楚当前未完成的消息，以内容最新的消息代替
	                handler.removeMessages(1);
	                handler.sendMessage(message);
	                isLoadAllowEmptyList = false;
	            } else {
	                isLoadAllowEmptyList = true;
	            }
	            if(isLoadAllowEmptyList){
	            	Message message = handler.obtainMessage();
					message.what = 2;
					handler.sendMessage(message);
	            }
	        }
        }
    }
	
	//图片列表的循环配适器，定义了getView()方法以实现重复使用已有视图来提高效率
	
	private class PictureAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		/**
		 * Replaces the static pictures list with a new empty one, so each adapter starts from an
		 * empty grid.
		 */
		public PictureAdapter(Context context) {
			this.context = context;
			PhotoPickActivity.pictures = new ArrayList<PictureItem>();
			inflater = LayoutInflater.from(this.context);
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		//获取显示图片的个数，若无列表则返回为空
		@Override
		public int getCount() {
			return pictures != null ? pictures.size() : 0;
		}
		//获取指定位置的图像对象，列表为空或者调用参数错误的时候返回空指针
		@Override
		public Object getItem(int position) {
			 // Returns the item's Uri, which PickItemListener receives through getItemAtPosition;
			 // out-of-range positions give null.
			 if (position >= 0 && position < getCount()) {
				return pictures.get(position).uri;
			}
			return null;
		}
		
		//获取列表子项的Id，这里是其位置索引
		@Override
		public long getItemId(int position) {
			return position;
		}

		//图像列表刷新时显示调用
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		/**
		 * 使用ViewHolder重复利用已有的子项视图
		 */	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			// Inflates picture_info and stores a ViewHolder only for new views; recycled views
			// reuse their holder to skip findViewById.
			if(convertView==null)
			{
				holder=new ViewHolder();
				convertView=inflater.inflate(R.layout.picture_info, null);
				holder.thumbView=convertView.findViewById(R.id.pic_img);//跟配置文件中的图片对应
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}

			ImageView thumbView = holder.thumbView;
			
			try{
				if (pictures != null && pictures.size() > 0) {
					// 从数据库读取一张图片，更新界面显示的缩略图
					imageLoader.loadBitmap(thumbView,pictures.get(position).uri, pictures.get(position).pictureId,
							2);
				} 

			}catch(IndexOutOfBoundsException indexOutOfBoundsException){
				
				// An out-of-range position is logged, and the view is returned without a new
				// thumbnail.
				Log.w("Exception", indexOutOfBoundsException.getLocalizedMessage(),
						indexOutOfBoundsException);
				
			}
			
			return convertView;
		}

	}

	//图片GridView的监听器，当点击GView任一子项时触发
	private class PickItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			Uri mPhotoUri = null;
			mPhotoUri = (Uri) adapter.getItemAtPosition(position);
			// The "PersonalAvatar" parent gets the avatar crop that writes to fileName; any other
			// parent gets the 240x240 crop returned as data.
			if ((parentTag!=null)&&parentTag.equals("PersonalAvatar"))
				startAvatarCrop(mPhotoUri,fileName);
			else
				startPhotoCrop(mPhotoUri);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The application context is passed to the loader and adapter in place of the activity.
		context = getApplicationContext();//利用其上层保持对AppContext的一致化引用
		parentTag= getIntent().getStringExtra("parent_tag");
		bucketId=getIntent().getStringExtra("EXTRA_CLICK_ALBUM_BUCKID");
		albumName=getIntent().getStringExtra("EXTRA_CLICK_ALBUM_NAME");
		fileName=getIntent().getStringExtra("EXTRA_FILE_NAME");
		
		// finish() only schedules closing; the rest of onCreate still runs, and the scanner later
		// sees a null bucket and posts message 2.
		if(bucketId==null)
			finish();
		
		setContentView(R.layout.activity_photo_pick_layout);
		
		backButton=findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		headerText=findViewById(R.id.header_photo_pick);
		if(albumName!=null)
			headerText.setText(albumName);
		// The back button shows unless the caller passes false; a missing extra counts as true.
		if (getIntent().getBooleanExtra(SHOW_BACK_KEY, true))
			backButton.setVisibility(View.VISIBLE);
        else 
        	backButton.setVisibility(View.INVISIBLE);
		
		imageLoader = new AsyncBitmapLoader(context);
		gridView = findViewById(R.id.pictureView);
		gridView.setOnItemClickListener(new PickItemListener());

		adapter = new PictureAdapter(context);
		gridView.setAdapter(adapter);
		// Fixed file in the external cache; onActivityResult crops from this Uri when request 2
		// returns.
		tempUri = Uri.fromFile(new File(getExternalCacheDir().getPath()
				+ "/.temp.jpg"));
		Log.i(TAG, "onCreate tempAvatorFile = " + tempUri);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
    @Override
    public void onResume() {
        // Starts a new scan on each resume unless one is running, clearing the shown list first so
        // the grid is rebuilt.
        if (!refreshing) {
	        if (pictures != null) {
				pictures.clear();
			}
            loadThread = new Thread(new PictureScanner(true,bucketId));
            loadThread.start();
            Log.i(TAG, "onCreateView() LoadPictureThread start ...");
        }
        super.onResume();
        
    }
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (imageLoader != null) {
			// Lets the loader free its cached thumbnails when the activity goes away.
			imageLoader.clearCache();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 2 means an image was written to tempUri and now goes to cropping. Request 1 is a
		// finished crop, and its result code and data are passed on to the caller.
		if (2 == requestCode) {
			if ((parentTag!=null)&&parentTag.equals("PersonalAvatar")){
				startAvatarCrop(this.tempUri,fileName);
			}else{
				startPhotoCrop(this.tempUri);
			}
		}
		else if (1 == requestCode) {
			setResult(resultCode, data);
			finish();
		}
					
	}

	/**
	 * Starts CropActivity4 for a square 456x456 crop that is written to the file at fileName
	 * (return-data false), tagging this activity as the parent; a null Uri starts nothing.
	 */
	private void startAvatarCrop(Uri uri,String fileName) {
		Log.i(TAG, "startCallSystemCropAvatar:" + uri + " " + fileName);
		if (uri != null) {
			Intent intent = new Intent(this,CropActivity4.class);
			intent.setDataAndType(uri, "image/*");
				// 设置可裁剪
			intent.putExtra("crop", "true");
				// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
				// outputX outputY 是裁剪图片宽高
			intent.putExtra("outputX", 456);
			intent.putExtra("outputY", 456);
			
			intent.putExtra("scale", true);
			intent.putExtra("noFaceDetection", true); //不用面部识别
			
			intent.putExtra("return-data",false);
			// The output Uri comes from the path in fileName, so fileName must not be null here.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileName)));
			intent.putExtra("parent_tag", "PhotoPickActivity");
			
			startActivityForResult(intent, 1);
		}
	
	}
	
	/**
	 * Starts CropActivity4 for a square 240x240 crop with return-data true; onActivityResult
	 * forwards that result to this activity's caller.
	 */
	private void startPhotoCrop(Uri uri) {
		if (uri != null) {
			
			Intent intent = new Intent(this,CropActivity4.class);
			
			intent.setDataAndType(uri, "image/*");
			
			intent.putExtra("crop", "true");
			// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			
			// outputX outputY 是裁剪图片宽高
			intent.putExtra("outputX", 240);
			intent.putExtra("outputY", 240);
			
			intent.putExtra("noFaceDetection", true); // no face detection
			
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 1);
		} else {
			// nothing to crop: this screen closes; else it closes with the crop's result
			finish();
		}
	}
	
	//UI直接处理获取单选图片数据可能会发生异常,数据为空或者打开IO失败
	public void saveBitmapToTempImage(String fileName, Bitmap bm) throws IOException{
		// Writes to the external cache as fileName plus ".jpg", e.g. "avatar" becomes
		// <cache>/avatar.jpg; an existing file is kept and overwritten.
		File myCaptureFile = new File(getExternalCacheDir().getPath() + "/" + fileName + ".jpg");
		myCaptureFile.createNewFile();
		FileOutputStream fos = null;
		
		try {
			fos = new FileOutputStream(myCaptureFile);
		} catch (FileNotFoundException e) {
			Log.w("Exception", e.getLocalizedMessage(), e);
		}
		
		// Quality 100 is the highest JPEG quality setting, so the file is as large as the encoder
		// makes it.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		try {
			fos.flush();
		} catch (IOException e) {
			Log.w("Exception", e.getLocalizedMessage(), e);
		}
		try {
			fos.close();
		} catch (IOException e) {
			Log.w("Exception", e.getLocalizedMessage(), e);
		}
	}
	
}
