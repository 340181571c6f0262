/*
 * Decodes the picture named by the intent's data URI on creation, shows it, and on OK crops it and
 * returns the result to the caller. The crop reads aspectX, aspectY, outputX, outputY, return-data
 * and EXTRA_OUTPUT from the same starting intent, so the caller must set them all before
 * launching.
 */
package com.syrifen.util.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.syrifen.jilintong.R;

import org.greenrobot.eventbus.EventBus;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 裁剪图片：按 aspectX:aspectY 取图片中间的一块，缩放到 outputX x outputY。
 * 有 EXTRA_OUTPUT 时写入该文件并发出 UserIconEvent（头像），return-data 为 true 时以 "data" 返回
 */
public class CropActivity4 extends Activity {

    private static final String TAG = "CropActivity4";

    private Bitmap source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        // Any failure to open or decode leaves source null, and the check below turns that into
        // RESULT_CANCELED.
        try {
            InputStream in = getContentResolver().openInputStream(getIntent().getData());
            source = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.w(TAG, "cannot read " + getIntent().getData(), e);
        }
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(source);
        findViewById(R.id.btn_crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.btn_crop_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
    }

    private void crop() {
        Intent extras = getIntent();
        int aspectX = extras.getIntExtra("aspectX", 1);
        int aspectY = extras.getIntExtra("aspectY", 1);
        int width = source.getWidth();
        // The crop starts from the full width and derives the height; if that is too tall, it fits
        // the height instead. Example: a 1200x800 image at 1:1 gives 1200x1200, which is too tall,
        // so the crop is 800x800 starting 200 pixels from the left. aspectX and aspectY must not
        // be 0, and the integer division truncates.
        int height = width * aspectY / aspectX;
        if (height > source.getHeight()) {
            height = source.getHeight();
            width = height * aspectX / aspectY;
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, width, height);
        int outputX = extras.getIntExtra("outputX", 0);
        int outputY = extras.getIntExtra("outputY", 0);
        // Scaling happens only when both output sizes are positive; otherwise the crop keeps its
        // source pixel size.
        if (outputX > 0 && outputY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }

        Intent result = new Intent();
        Uri output = extras.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // return-data takes precedence over EXTRA_OUTPUT. When neither is given, the result is
        // RESULT_OK with an empty intent.
        if (extras.getBooleanExtra("return-data", false)) {
            result.putExtra("data", cropped);
        } else if (output != null) {
            try {
                OutputStream out = getContentResolver().openOutputStream(output);
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e) {
                Log.w(TAG, "cannot write " + output, e);
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            result.setData(output);
            // The event goes out only after the file has been written, so a subscriber can load
            // the new image from the uri.
            EventBus.getDefault().post(new UserIconEvent(output));
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
