package com.syrifen.util.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.GridView;

import com.syrifen.jilintong.R;
import com.syrifen.util.crop.activity.PersonalAvatarChangeActivity;
import com.syrifen.util.crop.activity.PhotoPickActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Avatar: an album picture picked, cropped to 456x456 into the avatar file and announced. */
@RunWith(RobolectricTestRunner.class)
public class AvatarPickTest {

    static File picture;

    /** The phone's media store: two pictures in one album, the newest first. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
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

    public static class Listener {
        final List<UserIconEvent> events = new ArrayList<>();

        @Subscribe
        public void onEvent(UserIconEvent event) {
            events.add(event);
        }
    }

    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void pickedPictureIsCroppedIntoTheAvatarFile() throws Exception {
        picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(600, 400, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);

        ActivityController<PersonalAvatarChangeActivity> avatar =
                Robolectric.buildActivity(PersonalAvatarChangeActivity.class).setup();
        final GridView albums = avatar.get().findViewById(R.id.custom_wallpaper_layout);
        await(() -> albums.getAdapter() != null && albums.getAdapter().getCount() == 2);
        AlbumInfo album = (AlbumInfo) albums.getAdapter().getItem(1);
        assertEquals("Camera", album.getName());
        assertEquals("2", album.getImageCount());
        assertEquals(8, album.getImageId());
        shadowOf(albums).performItemClick(1);
        Intent pick = shadowOf(avatar.get()).getNextStartedActivityForResult().intent;

        ActivityController<PhotoPickActivity> picker = Robolectric.buildActivity(PhotoPickActivity.class, pick).setup();
        final GridView pictures = picker.get().findViewById(R.id.pictureView);
        await(() -> pictures.getAdapter().getCount() == 2);
        shadowOf(pictures).performItemClick(0);
        Intent crop = shadowOf(picker.get()).getNextStartedActivityForResult().intent;

        ActivityController<CropActivity4> cropper = Robolectric.buildActivity(CropActivity4.class, crop).setup();
        cropper.get().findViewById(R.id.btn_crop_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper.get()).getResultCode());
        File avatarFile = new File(pick.getStringExtra(PersonalAvatarChangeActivity.EXTRA_FILE_NAME));
        assertTrue(avatarFile.length() > 0);
        assertEquals(Uri.fromFile(avatarFile), listener.events.get(0).getUri());
        android.graphics.Bitmap saved = android.graphics.BitmapFactory.decodeFile(avatarFile.getPath());
        assertEquals(456, saved.getWidth());
        assertEquals(456, saved.getHeight());
        EventBus.getDefault().unregister(listener);

        shadowOf(picker.get()).receiveResult(crop, Activity.RESULT_OK, null);
        assertTrue(picker.get().isFinishing());
        shadowOf(avatar.get()).receiveResult(pick, Activity.RESULT_OK, null);
        assertTrue(avatar.get().isFinishing());
    }
}
