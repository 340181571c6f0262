/*
 * Sugar ORM row for one ad, keyed by a localId that is unique and derived from the ad's fields.
 */
package com.syrifen.advertisement.table;

import com.orm.dsl.Table;
import com.orm.dsl.Unique;

@Table
public class AdTable {
    @Unique
    private String localId;
    private String name;
    private String imageUrl;
    private String linkUrl;

    public void setName(String name) {
        this.name = name;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    /**
     * Call after all setters. Each hash becomes hex and a null becomes 0, so a name "a" (hash 97)
     * with null URLs gives "0_61_0"; rows with equal fields share one key.
     */
    public void genId() {
        localId = String.format("%x_%x_%x", imageUrl == null ? 0 : imageUrl.hashCode(),
                name == null ? 0 : name.hashCode(), linkUrl == null ? 0 : linkUrl.hashCode());
    }
}
