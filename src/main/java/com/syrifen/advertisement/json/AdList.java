/*
 * Mirrors the banner list JSON as a list of entries, each with a name, image URL and link URL. The
 * class exposes only getters.
 */
package com.syrifen.advertisement.json;

import java.util.List;

/**
 * The banner list (ad.json).
 */
public class AdList {
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public static class ListBean {
        private String name;
        private String imageUrl;
        private String linkUrl;

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getLinkUrl() {
            return linkUrl;
        }
    }
}
