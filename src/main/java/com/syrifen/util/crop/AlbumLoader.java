/*
 * Runs one query over external images, newest first by datetaken, and folds the rows into one
 * AlbumInfo per bucket_id.
 */
package com.syrifen.util.crop;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 从媒体库读出相册列表：按 bucket_id 分组，封面取最新的一张
 */
public class AlbumLoader {

    private Context context;

    public AlbumLoader(Context context) {
        this.context = context;
    }

    public List<AlbumInfo> loadAlbums() {
        // LinkedHashMap keeps first-seen order, and because rows come newest first, the albums end
        // up ordered by their newest image.
        Map<String, AlbumInfo> albums = new LinkedHashMap<String, AlbumInfo>();
        String[] projection = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media._ID};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, "datetaken desc");
        // A null cursor gives an empty list.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String bucketId = cursor.getString(0);
                    AlbumInfo album = albums.get(bucketId);
                    // Only the first row of a bucket creates the album, so its cover is that
                    // bucket's newest image; later rows only add to the count.
                    if (album == null) {
                        album = new AlbumInfo(bucketId, cursor.getString(1), cursor.getInt(2));
                        albums.put(bucketId, album);
                    }
                    album.addImage();
                }
            } finally {
                cursor.close();
            }
        }
        return new ArrayList<AlbumInfo>(albums.values());
    }
}
