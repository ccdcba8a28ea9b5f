/*
 * Pairs a string key with a string value. Jackson fills it through the empty constructor when
 * reading, and code that builds entries uses the two-argument constructor; either value may be
 * null.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of a user data list, such as a setting.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class KeyValue {

    @JsonProperty("key")
    String key;
    @JsonProperty("value")
    String value;

    public KeyValue() {
        super();
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
