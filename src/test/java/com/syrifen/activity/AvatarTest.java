/*
 * A Media provider registered under MediaStore's authority stands in for the phone's media store.
 * It answers every query with two rows of one album and serves the static picture for any open.
 * The first test goes from the Mine tab to the album grid, the picture grid and the cropper with
 * AppStart.follow, returns with results, and waits on the serial AsyncTask executor for the
 * upload. The second test rebuilds PersonalAvatarChangeActivity from saved state with its static
 * camera file cleared, to check that the camera result is still handed to the cropper.
 */
package com.syrifen.activity;

import static com.syrifen.activity.FromStart.await;
import static com.syrifen.activity.FromStart.backWithResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import com.syrifen.AppStart;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syrifen.jilintong.R;
import com.syrifen.util.crop.AlbumInfo;
import com.syrifen.util.crop.CropActivity4;
import com.syrifen.util.crop.activity.PersonalAvatarChangeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Avatar: tapped on the Mine tab, picked from an album, cropped to 456x456, uploaded; its URL shows on the tab. */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

    /**
     * Static so the provider, built by Robolectric and not by the test, can open it. Only the
     * first test writes it.
     */
    static File picture;

    /** The phone's media store: two pictures in one album, the newest first. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Values are filled in the caller's projection order: _id gets the row id, bucket_id
            // is "42", bucket_display_name is "Camera", and every other column gets a file path.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int id : new int[]{8, 7}) {
                List<Object> row = new ArrayList<>();
                for (String column : projection) {
                    row.add(column.equals("_id") ? (Object) id : column.equals("bucket_id") ? "42"
                            : column.equals("bucket_display_name") ? "Camera" : "/sdcard/DCIM/" + id + ".png");
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private FromStart start;

    @Before
    public void setUp() throws Exception {
        start = new FromStart();
    }

    @After
    public void tearDown() {
        start.server.stop();
    }

    @Test
    public void croppedAvatarIsUploadedAndShownOnTheMineTab() throws Exception {
        picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // 600x400 is larger than the 456x456 the cropper must produce in both directions.
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Activity main = start.signIn(FromStart.PASSWORD);
        main.findViewById(R.id.iv_user).performClick();
        Activity avatar = AppStart.follow(main);
        final GridView albums = avatar.findViewById(R.id.custom_wallpaper_layout);
        // The two album entries are built on another thread, so the adapter may still be null at
        // first.
        await(() -> albums.getAdapter() != null && albums.getAdapter().getCount() == 2);
        // Position 1 is the album built from the two provider rows, and its count comes out as
        // "2".
        AlbumInfo album = (AlbumInfo) albums.getAdapter().getItem(1);
        assertEquals("Camera", album.getName());
        assertEquals("2", album.getImageCount());
        shadowOf(albums).performItemClick(1);
        Activity picker = AppStart.follow(avatar);
        final GridView pictures = picker.findViewById(R.id.pictureView);
        await(() -> pictures.getAdapter().getCount() == 2);
        shadowOf(pictures).performItemClick(0);
        Activity cropper = AppStart.follow(picker);
        cropper.findViewById(R.id.btn_crop_ok).performClick();
        // The cropper writes to the file named by EXTRA_FILE_NAME in the picker's intent, and its
        // size is the cropped square.
        Bitmap cropped = BitmapFactory.decodeFile(picker.getIntent().getStringExtra(PersonalAvatarChangeActivity.EXTRA_FILE_NAME));
        assertEquals(456, cropped.getWidth());
        assertEquals(456, cropped.getHeight());
        // Each screen must finish after passing its result back, so the stack returns to the Mine
        // tab.
        assertTrue(backWithResult(cropper).isFinishing());
        assertTrue(backWithResult(picker).isFinishing());

        // the upload runs on the serial AsyncTask executor: done once a later task has run there
        CountDownLatch uploaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(uploaded::countDown);
        assertTrue(uploaded.await(10, TimeUnit.SECONDS));
        // The upload stores the picture URL that the cloud replacement returned as the user image.
        assertTrue(start.preferences().getUserImage().startsWith("http://"));
        // held until the tab has asked for its image: the image loader names it by its URL and size
        ImageLoader.getInstance().pause();
        main = AppStart.back();
        // While the loader is paused, the view's pending URI is still readable. After resume it
        // could load and be cleared.
        String shown = ImageLoader.getInstance().getLoadingUriForView((ImageView) main.findViewById(R.id.iv_user));
        ImageLoader.getInstance().resume();
        assertTrue(shown.startsWith(start.preferences().getUserImage() + "_"));
    }

    @Test
    public void cameraShotIsCroppedWhenTheAppWasEndedMeanwhile() throws Exception {
        // a new app process: no camera file kept from an earlier run, no FileProvider roots of an earlier test's dirs
        Field cameraFile = PersonalAvatarChangeActivity.class.getDeclaredField("tempAvatarFile");
        cameraFile.setAccessible(true);
        cameraFile.set(null, null);
        AppStart.forgetFileProviderRoots();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ActivityController<PersonalAvatarChangeActivity> avatar = Robolectric.buildActivity(PersonalAvatarChangeActivity.class).setup();
        final GridView albums = avatar.get().findViewById(R.id.custom_wallpaper_layout);
        await(() -> albums.getAdapter() != null);
        // Tapping the first entry starts the camera and sets tempAvatarFile, which is read back
        // below.
        shadowOf(albums).performItemClick(0);
        Bundle state = new Bundle();
        // State is saved before destroy, as the system does before ending a stopped app. The new
        // activity gets only this bundle.
        avatar.pause().stop().saveInstanceState(state).destroy();
        // the system ends the app while the camera is in front; it starts again with no static state
        File shot = (File) cameraFile.get(null);
        // Clearing the static field mimics the new process. shot keeps the file so it can be
        // compared with the crop intent's data.
        cameraFile.set(null, null);

        PersonalAvatarChangeActivity again = Robolectric.buildActivity(PersonalAvatarChangeActivity.class).setup(state).get();
        // Request code 2 with null data is the camera's reply; the picture is expected in the file
        // chosen before.
        shadowOf(again).callOnActivityResult(2, Activity.RESULT_OK, null);
        Intent crop = shadowOf(again).getNextStartedActivity();
        assertEquals(CropActivity4.class.getName(), crop.getComponent().getClassName());
        // The crop intent points at the file from before the restart, so it can only have come
        // from the saved state.
        assertEquals(Uri.fromFile(shot), crop.getData());
    }
}
