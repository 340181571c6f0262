/*
 * Immutable carrier of the cropped avatar's Uri, posted on EventBus by CropActivity4 after it
 * writes the file.
 */
package com.syrifen.util.crop;

import android.net.Uri;

/**
 * 头像裁剪完成的事件，uri 指向裁剪后的图片文件
 */
public class UserIconEvent {

    private final Uri uri;

    public UserIconEvent(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
