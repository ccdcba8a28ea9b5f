/*
 * Holds one campaign as Jackson reads it from the server's JSON. Each field is filled from the
 * property named in its annotation, and the getters only hand the values on, so any property the
 * JSON omits reads as null.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One campaign. All fields stay strings as received. Unknown properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class CampaignJSON {

    /**
     * Fields are package-private and have no setters; Jackson fills them by reflection through
     * these annotations.
     */
    @JsonProperty("activityId")
    String activityId;
    @JsonProperty("iconUrl")
    String iconUrl;
    @JsonProperty("lang")
    String lang;
    @JsonProperty("targetUrl")
    String targetUrl;
    @JsonProperty("title")
    String title;
    @JsonProperty("partner")
    String partner;

    public String getActivityId() {
        return activityId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getLang() {
        return lang;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getPartner() {
        return partner;
    }
}
