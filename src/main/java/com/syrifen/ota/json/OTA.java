/*
 * Read-only bean for the published app version: a display name, an int version code, the download
 * URL, and release notes both as one string and as a list of strings. It has no setters, so its
 * values come from deserialising the JSON.
 */
package com.syrifen.ota.json;

import java.util.List;

/**
 * The published app version (apk_version.json).
 */
public class OTA {
    private String versionName;
    private int versionCode;
    private String download_url;
    private String release_note;
    private List<String> release_notes;

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getDownload_url() {
        return download_url;
    }

    public String getRelease_note() {
        return release_note;
    }

    public List<String> getRelease_notes() {
        return release_notes;
    }
}
