/*
 * Holds one attachment exactly as Jackson reads it; Media's constructor copies these fields across
 * and takes this id as its external id.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An attachment as the server sends it. The id is the server's media id and accessURL the address
 * it can be downloaded from. Unknown properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MediaJSON {

    @JsonProperty("id")
    String id;
    @JsonProperty("filename")
    String filename;
    /**
     * An absent size reads as 0, as the field is a primitive int, so a size of 0 cannot be told
     * apart from a missing one.
     */
    @JsonProperty("size")
    int size;
    @JsonProperty("caption")
    String caption;
    @JsonProperty("accessURL")
    String accessURL;

    public String getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public int getSize() {
        return size;
    }

    public String getCaption() {
        return caption;
    }

    public String getAccessURL() {
        return accessURL;
    }
}
