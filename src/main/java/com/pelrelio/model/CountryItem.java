/*
 * Immutable pair of a country key and its display name, both fixed at construction.
 */
package com.pelrelio.model;

public class CountryItem {
    private String key;
    private String name;

    public CountryItem(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
