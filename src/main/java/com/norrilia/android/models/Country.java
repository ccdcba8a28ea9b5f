/*
 * Holds a country code and name pair, set only through its two setters.
 */
package com.norrilia.android.models;

/**
 * A country: its code as key and its name as value.
 */
public class Country {

    private String key;
    private String value;

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
