/*
 * Holds one attachment in the app's own form. The MediaJSON constructor fills the server fields
 * and leaves id at 0 and localPath null, and the setters later add the stored row id and the local
 * file path. toString prints every field, the access address included.
 */
package com.norrilia.android.models;

import com.norrilia.android.api.parsers.models.MediaJSON;

import java.io.Serializable;

/**
 * An attachment. id is the local row id (0 until stored), extId the server's media id.
 * Serializable, so it can travel in an Intent.
 */
public class Media implements Serializable {

    /**
     * Keeps serialized copies readable while the fields stay compatible; changing it makes older
     * serialized forms fail to load.
     */
    private static final long serialVersionUID = 1L;

    private long id = 0;
    private String extId;
    private String filename;
    private int size;
    private String caption;
    /**
     * Path of the file on this device; the MediaJSON constructor never sets it.
     */
    private String localPath;
    private String accessURL;

    public Media() {
    }

    public Media(MediaJSON jMedia) {
        this.extId = jMedia.getId();
        this.filename = jMedia.getFilename();
        // size is a primitive on both sides, so a size missing from the JSON arrives here as 0.
        this.size = jMedia.getSize();
        this.caption = jMedia.getCaption();
        this.accessURL = jMedia.getAccessURL();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * Where the server lets the file be downloaded; only set on media read from the server.
     */
    public String getAccessURL() {
        return accessURL;
    }

    @Override
    public String toString() {
        return "Media{" +
                "id=" + id +
                ", extId='" + extId + '\'' +
                ", filename='" + filename + '\'' +
                ", size=" + size +
                ", caption='" + caption + '\'' +
                ", localPath='" + localPath + '\'' +
                ", accessURL='" + accessURL + '\'' +
                '}';
    }
}
