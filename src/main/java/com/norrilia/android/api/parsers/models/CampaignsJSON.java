/*
 * Jackson bean for a list of campaigns plus two totals. Unknown JSON properties are ignored, and
 * the totals are held as Strings rather than numbers.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CampaignsJSON {
    List<CampaignJSON> campaigns;

    String checklistCount;
    String taskCount;

    public List<CampaignJSON> getCampaigns() {
        return campaigns;
    }

    public void setCampaigns(List<CampaignJSON> campaigns) {
        this.campaigns = campaigns;
    }

    public String getChecklistCount() {
        return checklistCount;
    }

    public void setChecklistCount(String checklistCount) {
        this.checklistCount = checklistCount;
    }

    public String getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(String taskCount) {
        this.taskCount = taskCount;
    }

}
