/*
 * Shrinks bitmaps by redrawing them onto a new ARGB_8888 canvas with bitmap filtering, saves a
 * shrunk copy as JPEG, and reads an image format from leading signature bytes. saveBitmap goes
 * through createThumbnail, so the file holds the thumbnail, not the bitmap passed in.
 */
package com.syrifen.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * bitmap utility
 */
public class BitmapUtil {
    public static void saveBitmap(String path, Bitmap logo) {
        File file = new File(path);

        // An existing file is removed first so the new JPEG replaces it; open and write failures
        // are only logged, so callers get no signal that the save failed.
        if (file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(file);
            Bitmap logo1 = createThumbnail(logo);

            // JPEG has no alpha channel, so transparent areas of the ARGB thumbnail are not kept
            // as transparency.
            logo1.compress(Bitmap.CompressFormat.JPEG, 80, out);

            out.flush();
            out.close();
            Log.i("save", "saveBitmap  to " + file.getPath());

        } catch (FileNotFoundException e) {
            Log.w("Exception", e.getLocalizedMessage(), e);
        } catch (IOException e) {
            Log.w("Exception", e.getLocalizedMessage(), e);
        }
    }

    public static Bitmap scaleBitmap(Bitmap src, float width, float height) {
        //create the bitmap

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        Log.e("Bitmap", srcWidth + ":" + srcHeight);

        // keep the aspect ratio of the source; the given height is not used
        int scaledWidth = (int) width;
        // Integer math, multiplying first: a 1000x500 source at width 400 gets 500*400/1000 = 200.
        int scaledHeight = srcHeight * scaledWidth / srcWidth;

        Bitmap scaledBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(scaledBitmap);
        Paint paint = new Paint();

        canvas.setBitmap(scaledBitmap);

        paint.setDither(false);
        paint.setFilterBitmap(true);

        Rect destination = new Rect();

        Rect source = new Rect();

        destination.set(0, 0, scaledWidth + 0,
                scaledHeight + 0);

        source.set(0, 0, srcWidth, srcHeight);

        canvas.drawBitmap(src, source, destination, paint);

        return scaledBitmap;
    }

    public static Bitmap createThumbnail(Bitmap src) {
        //create the bitmap
        int srcWidth = src.getWidth();

        int srcHeight = src.getHeight();

        Log.e("Bitmap", srcWidth + ":" + srcHeight);

        // Both sides come from the source width, so the thumbnail is square and the source is
        // stretched to fill it: a 1200x800 source gives 300x300.
        int width = srcWidth / 4, height = srcWidth / 4;

        Bitmap thumbBitmap = Bitmap.createBitmap(width, height, Bitmap
                .Config.ARGB_8888);

        Canvas canvas = new Canvas(thumbBitmap);

        Paint paint = new Paint();

        canvas.setBitmap(thumbBitmap);
        paint.setDither(false);
        paint.setFilterBitmap(true);

        Rect destination = new Rect();
        Rect source = new Rect();

        destination.set(0, 0, width + 0, height + 0);

        source.set(0, 0, srcWidth, srcHeight);

        canvas.drawBitmap(src, source, destination, paint);

        return thumbBitmap;
    }

    /**
     * Tests PNG, then GIF, then a JFIF marker at bytes 6 to 9; no match, including JPEGs without a
     * JFIF marker, returns null. Data shorter than four bytes throws
     * ArrayIndexOutOfBoundsException, as does non-PNG, non-GIF data shorter than ten bytes.
     */
    public static String detectImageType(byte[] data) {
        String type = null;

        // detect image type
        if ((data[1] == 'P') && (data[2] == 'N')
                && (data[3] == 'G')) {
            type = "PNG";
        } else if ((data[0] == 'G') && (data[1] == 'I')
                && (data[2] == 'F')) {
            type = "GIF";
        } else if ((data[6] == 'J') && (data[7] == 'F')
                && (data[8] == 'I') && (data[9] == 'F')) {
            type = "JPG";
        }

        return type;
    }
}
