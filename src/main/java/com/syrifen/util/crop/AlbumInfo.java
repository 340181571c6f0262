/*
 * Album entry built by AlbumLoader, which sets the id, name and cover image id once and then calls
 * addImage once for each image found. The count starts at 0.
 */
package com.syrifen.util.crop;

/**
 * 一个相册：名称、图片数、封面图片在媒体库中的 id
 */
public class AlbumInfo {

    private String bucketId;
    private String name;
    private int imageId;
    private int count;

    public AlbumInfo(String bucketId, String name, int imageId) {
        this.bucketId = bucketId;
        this.name = name;
        this.imageId = imageId;
    }

    public String getBucketId() {
        return bucketId;
    }

    public String getName() {
        return name;
    }

    public int getImageId() {
        return imageId;
    }

    /** 显示用的文字，不是资源 id */
    public CharSequence getImageCount() {
        return String.valueOf(count);
    }

    /**
     * Package-private, so only classes in this package can raise the count.
     */
    void addImage() {
        count++;
    }
}
