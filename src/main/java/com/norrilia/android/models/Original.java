/*
 * Holds where a template came from, filled through setters; of its five values, only the template
 * address can be read back.
 */
package com.norrilia.android.models;

import java.io.Serializable;

/**
 * Where a template came from: its channel and the template's own name and address.
 * Serializable, as it travels inside a Task.
 */
public class Original implements Serializable {

    /**
     * Kept fixed so that serialized Tasks holding an Original keep loading while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * All fields start null and stay null until their setters are called.
     */
    private String channelName;
    private String channelUrl;
    private String image;
    private String templateName;
    private String templateUrl;

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setChannelUrl(String channelUrl) {
        this.channelUrl = channelUrl;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public void setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
    }
}
