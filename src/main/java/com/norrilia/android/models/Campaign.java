/*
 * Holds one campaign's values, filled field by field through its setters; the title, icon address,
 * target address and partner can be read back.
 */
package com.norrilia.android.models;

/**
 * A partner campaign shown in the wizard: a title and icon that lead to a target page.
 */
public class Campaign {

    /**
     * All fields start null and stay null until their setters are called.
     */
    private String activityId;
    private String iconUrl;
    private String lang;
    private String targetUrl;
    private String title;
    private String partner;

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * The page the campaign leads to, kept as a string address that is not parsed or checked here.
     */
    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPartner() {
        return partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }
}
