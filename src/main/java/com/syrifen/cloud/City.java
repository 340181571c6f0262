/*
 * Immutable entry of the city picker that holds the display name, its full pinyin and its section
 * letter exactly as passed in. Nothing here sorts or derives them.
 */
package com.syrifen.cloud;

/**
 * A city of the picker: its name, its full pinyin (the order of the list) and the one letter
 * (or "#") of its section.
 */
public class City {
    private String name;
    private String letters;
    private String sortKey;

    public City(String name, String letters, String sortKey) {
        this.name = name;
        this.letters = letters;
        this.sortKey = sortKey;
    }

    public String getName() {
        return name;
    }

    public String getLetters() {
        return letters;
    }

    public String getSortKey() {
        return sortKey;
    }
}
