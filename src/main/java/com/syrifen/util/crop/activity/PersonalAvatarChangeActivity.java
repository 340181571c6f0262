/*
 * Lets the user pick a new avatar from a grid whose first cell starts the camera and whose other
 * cells are photo albums. Albums are loaded on a background thread each time the activity resumes
 * or a media mount, eject or scan broadcast arrives, and a Handler message then rebuilds the
 * grid's list on the main thread. A camera shot (request 2) is written to a timestamped cache file
 * kept in a static field, then sent to CropActivity4 for a 456x456 square crop (request 1), while
 * an album pick opens PhotoPickActivity (request 3). A successful crop or photo pick finishes this
 * activity.
 */
package com.syrifen.util.crop.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.syrifen.jilintong.R;
import com.syrifen.util.crop.AlbumAdapter;
import com.syrifen.util.crop.AlbumInfo;
import com.syrifen.util.crop.AlbumLoader;
import com.syrifen.util.crop.CropActivity4;
import com.application.permissions.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PersonalAvatarChangeActivity extends BaseActivity {

    public static final String TAG = "PersonalAvatar";

    public static final String EXTRA_CLICK_ALBUM_BUCKID = "EXTRA_CLICK_ALBUM_BUCKID";

    public static final String EXTRA_CLICK_ALBUM_NAME = "EXTRA_CLICK_ALBUM_NAME";

    public static final String EXTRA_FILE_NAME = "EXTRA_FILE_NAME";

    public static final String TEMP_ICON_FILE_NAME = "_avator_temp.png";

    public static final String TEMP_CROP_ICON_FILE_NAME = "crop_temp.png";

    /**
     * Static so the camera output path survives activity recreation; onSaveInstanceState and
     * onCreate also carry it in the bundle under "temp_avatar_file", since a static value is lost
     * when the process itself is restarted.
     */
    private static File tempAvatarFile = null;

    private ImageButton backButton;

    private GridView gridView;

    private List<AlbumInfo> albums = null;

    /**
     * Backing list for the grid: index 0 is always null and stands for the camera cell, followed
     * by the loaded albums, so grid positions map directly onto this list.
     */
    private List<AlbumInfo> albumItems = new ArrayList<AlbumInfo>();

    private AlbumAdapter adapter = null;

    /**
     * The what-code the loader thread sends; it must match the case label in handler.
     */
    private final int albumMessageCode = 3;

    /**
     * A Handler built without a Looper binds to the thread that constructs it, which is the main
     * thread here, so the grid is only touched on the UI thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case albumMessageCode:
                    if (albumItems != null)
                        albumItems.clear();
                    // Puts the camera placeholder back at position 0 after the clear, on every
                    // reload.
                    albumItems.add(0, null);
                    if (albums != null)
                        albumItems.addAll(albums);
                    // The adapter is created once over albumItems; later reloads change that same
                    // list, and setting the adapter again makes the grid redraw.
                    if (adapter == null) {
                        adapter = new AlbumAdapter(PersonalAvatarChangeActivity.this, albumItems);
                    }
                    gridView.setAdapter(adapter);
                    break;
            }
        };
    };

    /**
     * Keeps album loading off the UI thread. The worker writes albums and then posts
     * albumMessageCode, and handler reads albums only after that message arrives.
     */
    public void getAlbumList() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                AlbumLoader albumLoader = new AlbumLoader(PersonalAvatarChangeActivity.this);

                albums = albumLoader.loadAlbums();

                handler.sendEmptyMessage(albumMessageCode);
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores from the bundle only when the static field is empty, which means the process
        // was recreated; within one process the static value wins.
        if (savedInstanceState != null && tempAvatarFile == null) {
            String tempPath = savedInstanceState.getString("temp_avatar_file");
            if (tempPath != null) {
                tempAvatarFile = new File(tempPath);
            }
        }

        checkPermissions(new String[] {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"});
        setContentView(R.layout.activity_avatar_change);

        backButton = this.findViewById(R.id.img_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                PersonalAvatarChangeActivity.this.finish();
            }
        });

        gridView = this.findViewById(R.id.custom_wallpaper_layout);
        gridView.setOnItemClickListener(new AlbumClickListener());

        // Reloads the albums when storage is mounted or ejected or a media scan finishes. These
        // broadcasts carry file: data URIs, so the filter must declare that scheme or they would
        // not match.
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("android.intent.action.MEDIA_EJECT");
        localIntentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        localIntentFilter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");

        localIntentFilter.addDataScheme("file");
        registerReceiver(mediaReceiver, localIntentFilter);

    }

    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
        {
            getAlbumList();
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate.
        this.unregisterReceiver(this.mediaReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tempAvatarFile != null) {
            outState.putString("temp_avatar_file", tempAvatarFile.getPath());
        }
    }

    private class AlbumClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 holds the null camera placeholder, so it must be handled before
            // albumItems.get, which would return null there.
            if (position == 0) {
                Intent localIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // the camera is another app: since Android 7 it takes a FileProvider Uri, not a file:// one
                localIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(PersonalAvatarChangeActivity.this,
                        getPackageName() + ".fileprovider", prepareTempFile(TEMP_ICON_FILE_NAME)));
                // Request code 2 is matched in onActivityResult to start cropping.
                PersonalAvatarChangeActivity.this.startActivityForResult(localIntent, 2);
                return;
            }
            AlbumInfo albumInfo = albumItems.get(position);
            Intent intent = new Intent(PersonalAvatarChangeActivity.this, PhotoPickActivity.class);
            intent.putExtra(EXTRA_CLICK_ALBUM_BUCKID, albumInfo.getBucketId());
            intent.putExtra(EXTRA_CLICK_ALBUM_NAME, albumInfo.getName());
            intent.putExtra("parent_tag", TAG);
            // Deletes any stale crop_temp.png first and passes the path of that emptied file as
            // EXTRA_FILE_NAME.
            intent.putExtra(EXTRA_FILE_NAME, getEmptyCropAvatarPicFile().getPath());
            startActivityForResult(intent, 3);

        }

    }

    /**
     * For the camera name, it reuses the static file or lazily creates one named
     * <millis>_avator_temp.png in the external cache, so the camera and the later crop step refer
     * to the same path. Any other name gives a fixed-name cache file, with an existing copy
     * deleted first so no earlier output remains.
     */
    private File prepareTempFile(String fileName) {
        File temp = null;
        if (TEMP_ICON_FILE_NAME.equals(fileName)) {
            if (tempAvatarFile == null) {
                tempAvatarFile = new File(getExternalCacheDir() + File.separator
                        + System.currentTimeMillis() + fileName);
            }
            temp = tempAvatarFile;
        } else {
            temp = new File(getExternalCacheDir() + File.separator + fileName);
            if (temp != null && temp.exists()) {
                temp.delete();
                temp = new File(getExternalCacheDir() + File.separator + fileName);
            }
        }
        return temp;
    }

    /**
     * Returns the static camera file instead of building a path, because that name has a timestamp
     * prefix; the result is null if no camera file was prepared.
     */
    public File getAvatorPicFile(String fileName) {
        return TEMP_ICON_FILE_NAME.equals(fileName) ? tempAvatarFile : new File(getExternalCacheDir() + File.separator
                + fileName);
    }

    public File getEmptyCropAvatarPicFile() {
        File temp = new File(getExternalCacheDir() + File.separator + TEMP_CROP_ICON_FILE_NAME);
        if (temp != null && temp.exists()) {
            temp.delete();
            temp = new File(getExternalCacheDir() + File.separator + TEMP_CROP_ICON_FILE_NAME);
        }
        return temp;
    }

    /**
     * Reloading on every resume picks up photos added while another screen was in front.
     */
    @Override
    protected void onResume() {
        this.getAlbumList();
         super.onResume();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, which leaves the user on the grid.
        if (RESULT_OK == resultCode) {
            if (2 == requestCode) {
                Log.d(TAG, "RESULT_CODE_FORM_CAMERA");
                // Crops the photo that the camera wrote to the shared temp file.
                startCrop(Uri.fromFile(getAvatorPicFile(TEMP_ICON_FILE_NAME)));

            } else if (1 == requestCode || 3 == requestCode) {
                // Request 1 is the crop and request 3 is the photo pick; both end the flow here.
                Log.d(TAG, "RESULT_CODE_FORM_PICTURE");
                finish();
            }
        }
    }

    private void startCrop(Uri uri) {
        if (uri != null) {
            // The crop output goes to a freshly emptied crop_temp.png in the external cache.
            File temp = prepareTempFile(TEMP_CROP_ICON_FILE_NAME);
            Intent intent = new Intent(PersonalAvatarChangeActivity.this, CropActivity4.class);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            // A 1:1 aspect with 456x456 output gives a square avatar; return-data false asks for
            // the image in the EXTRA_OUTPUT file rather than in the result intent.
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 456);
            intent.putExtra("outputY", 456);
            intent.putExtra("scale", true);
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp));
            intent.putExtra("parent_tag", TAG);
            PersonalAvatarChangeActivity.this.startActivityForResult(intent, 1);
        }
    }
}
