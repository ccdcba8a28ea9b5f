/*
 * Jackson wrapper around a list of media entries. Unknown JSON properties are ignored, and an
 * absent list stays null.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MediasJSON {
    List<MediaJSON> medias;

    public List<MediaJSON> getMedias() {
        return medias;
    }

    public void setMedias(List<MediaJSON> medias) {
        this.medias = medias;
    }
}
