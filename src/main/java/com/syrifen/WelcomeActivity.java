/*
 * Splash screen that shows a cached logo, opens MainActivity after 3 seconds and meanwhile
 * refreshes the cached logo in the background for the next launch. The TSM service is reset on
 * create and released on destroy unless navigation happened. onPause finishes the activity and
 * onDestroy removes the pending navigation runnable, so a splash left before 3 seconds never opens
 * MainActivity.
 */
package com.syrifen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.syrifen.activity.ActivityHelper;
import com.syrifen.activity.MainActivity;
import com.syrifen.jilintong.R;
import com.syrifen.util.BitmapUtil;
import com.application.client.ApiClient;
import com.application.util.JsonUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public class WelcomeActivity extends AppCompatActivity {
    public static final String HOST_URL = "http://images.example/official/";
    /**
     * Set only by the navigation runnable; onDestroy releases the TSM service while it is still
     * false.
     */
    private boolean navigated = false;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏title全屏显示
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcome);
        // Reset on every splash start; the matching release is in onDestroy.
        AppContext.getInstance().getTsmService().reset();

        //读取并显示logo
        File filePath = new File(getFilesDir(), "logo.png");
        // Logo written by saveBitmap on an earlier launch; a missing or undecodable file leaves
        // the layout's default image.
        if (filePath.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath.getPath());
            Log.i("WelcomeActivity", "set logo from " + filePath.getPath() + " " + bitmap);

            if (bitmap != null) {
                Bitmap scaledBitmap;
                DisplayMetrics displayMetrics = ActivityHelper.getDisplayMetrics(WelcomeActivity.this);
                // Fits within 70% of the screen, e.g. a 1080 x 1920 display gives bounds of 756 x
                // 1344.
                scaledBitmap = BitmapUtil.scaleBitmap(bitmap, displayMetrics.widthPixels * 0.7f, displayMetrics.heightPixels * 0.7f);
                ImageView imageView = findViewById(R.id.logo);
                imageView.setImageBitmap(scaledBitmap);
            }
        }

        handler = new Handler();
        // navigated is set before finish, so onDestroy keeps the TSM service on a normal hand-off.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                WelcomeActivity.this.startActivity(intent);
                navigated = true;
                WelcomeActivity.this.finish();
            }
        }, 3000);

        // Runs alongside the 3000 ms timer and does not delay navigation.
        fetchLogo();
    }

    public void delBitmapFile() {
        File file = new File(getFilesDir(), "logo.png");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Replaces files/logo.png with the bitmap as PNG; the quality 90 has no effect on lossless
     * PNG, and write errors are only logged.
     */
    public void saveBitmap(Bitmap pBitmap) {
        File file = new File(getFilesDir(), "logo.png");
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            pBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            Log.i("WelcomeActivity", "saveBitmap logo to " + file.getPath());
        } catch (FileNotFoundException e) {
            Log.w("Exception", e.getLocalizedMessage(), e);

        } catch (IOException e) {
            Log.w("Exception", e.getLocalizedMessage(), e);
        }
    }

    /**
     * 下载logo
     */
    private void fetchLogo() {
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                // The cast holds because execute passes a Void[] array, which arrives here
                // unchanged.
                return loadLogo((Void[]) params);
            }

            // Returns false when no URL is found and null otherwise; the download completes later
            // through the listener, and the task's result is never read.
            protected Boolean loadLogo(Void... params) {
                ApiClient client = AppContext.getInstance().getSession();
                String logoJsonUrl = "http://images.example/official/logo.json";
                String logoJson = client.httpGet(logoJsonUrl);
                Map<String, String> logoMap = JsonUtil.parseStringMap(logoJson);
                // A failed parse or missing logo_url key gives null, which deletes the cached logo
                // so the default shows next launch.
                String logoUrl = logoMap == null ? null : logoMap.get("logo_url");
                if (logoUrl == null) {
                    //清空缓存文件
                    delBitmapFile();
                    return false;
                } else {
                    // A relative value is joined to HOST_URL, e.g. "a.png" becomes HOST_URL +
                    // "a.png"; anything starting with http, https included, is used as is.
                    if (!logoUrl.startsWith("http"))
                        logoUrl = HOST_URL + logoUrl;
                    com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
                    ImageLoader.getInstance().loadImage(logoUrl, options, new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String pImageUri, View pView, Bitmap pLoadedImage) {
                            super.onLoadingComplete(pImageUri, pView, pLoadedImage);
                            // Only a successful download replaces the cached file; a failure keeps
                            // the old logo.
                            saveBitmap(pLoadedImage);
                        }

                        @Override
                        public void onLoadingFailed(String pImageUri, View pView, com.nostra13.universalimageloader.core.assist.FailReason pFailReason) {
                        }
                    });
                }
                return null;
            }

        }.execute(new Void[0]);
    }

    @Override
    protected void onPause() {
        // Finishing on pause means the splash never comes back from the background.
        finish();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i("WelcomeActivity", "onDestroy");
        // A null token removes every pending callback, including the navigation runnable.
        handler.removeCallbacksAndMessages(null);
        if (!navigated)
            AppContext.getInstance().getTsmService().release();
        super.onDestroy();
    }
}
