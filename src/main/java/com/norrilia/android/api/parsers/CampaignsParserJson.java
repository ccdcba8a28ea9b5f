/*
 * Maps campaign JSON, read with Jackson into CampaignJSON models, onto Campaign domain objects.
 * The list parser also copies the response's checklist and task counts into static fields on
 * Checklist, where other code can read them later. Single-campaign parsing and list parsing both
 * go through the static copier.
 */
package com.norrilia.android.api.parsers;

import com.norrilia.android.activities.Checklist;
import com.norrilia.android.api.parsers.models.CampaignJSON;
import com.norrilia.android.api.parsers.models.CampaignsJSON;
import com.norrilia.android.models.Campaign;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public class CampaignsParserJson extends JsonParser {

	/**
	 * Returns null, not an empty list, when the JSON can't be read or any campaign fails to copy,
	 * so callers must check for null.
	 */
	public List<Campaign> parseCampaigns(String json) throws Exception {
		List<Campaign> campaigns = new ArrayList<Campaign>();
		CampaignsJSON jCampaigns;
		try {
			ObjectMapper mapper = new ObjectMapper();    
			jCampaigns = mapper.readValue(json, CampaignsJSON.class);  
			for (CampaignJSON jCampaign : jCampaigns.getCampaigns()) {
				Campaign campaign= new Campaign();
				campaign = parseCampaign(jCampaign, campaign);
				campaigns.add(campaign);
			}
		} catch (Exception e) {
			// Returning here also skips the count updates below, so the static Checklist values
			// keep whatever they held before.
			return null;
		}
		try{
			// Integer.parseInt throws on a null or non-numeric count, and the empty catch then
			// leaves the old Checklist.campaignsMaxChecklist value in place.
			int checklistCount = Integer.parseInt(jCampaigns.getChecklistCount());
			Checklist.campaignsMaxChecklist = checklistCount;
		} catch (Exception e) {
		}
		try{
			int taskCount = Integer.parseInt(jCampaigns.getTaskCount());
			Checklist.campaignsMaxTask = taskCount;
		} catch (Exception e) {
		}
		return campaigns;
	}

	public Campaign parseCampaign(String json) throws Exception {
		try {
	       ObjectMapper mapper = new ObjectMapper();    
			CampaignJSON jCampaign = mapper.readValue(json, CampaignJSON.class);  
			Campaign campaign = new Campaign();
			return parseCampaign(jCampaign, campaign);
		} catch (Exception e) {
			throw new Exception("Could not parse Campaigns:" + e.getMessage());
		}
	}

	/**
	 * Copies six fields onto the given campaign and returns that same instance. A failure, such as
	 * a null jCampaign, is rethrown with its message.
	 */
	public static Campaign parseCampaign(CampaignJSON jCampaign, Campaign campaign) throws Exception {
		try {
			campaign.setActivityId(jCampaign.getActivityId());
			campaign.setIconUrl(jCampaign.getIconUrl());
			campaign.setLang(jCampaign.getLang());
			campaign.setTargetUrl(jCampaign.getTargetUrl());
			campaign.setTitle(jCampaign.getTitle());
			campaign.setPartner(jCampaign.getPartner());
		} catch (Exception e) {
			throw new Exception("Could not parse Campaign:" + e.getMessage());
		}
		return campaign;
	}

}
