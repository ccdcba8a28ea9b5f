/*
 * Fetches campaigns from the server through command objects and turns their JSON results into
 * Campaign models. Each method builds a command, runs it with the stored Context, and parses the
 * result only when execute reports success.
 */
package com.norrilia.android.controllers;

import android.content.Context;

import com.norrilia.android.api.commands.campaign.Get;
import com.norrilia.android.api.parsers.CampaignsParserJson;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Campaign;

import java.util.ArrayList;
import java.util.List;

public class CampaignController {

	private Context context;

	public CampaignController(Context context) {
		this.context = context;
	}

	/**
	 * Returns null when the command fails. If parsing throws, the error is logged and an empty
	 * list is returned instead.
	 */
	public List<Campaign> getCampaigns(String screen, String filter, int offset,
			int count) {
		List<Campaign> pushes = new ArrayList<Campaign>();
		com.norrilia.android.api.commands.campaign.List command = new com.norrilia.android.api.commands.campaign.List(
				screen, filter, false, offset, count);
		boolean result = command.execute(context);
		if (result) {
			CampaignsParserJson pushParser = new CampaignsParserJson();
			try {
				pushes = pushParser.parseCampaigns(command.getResult());
			} catch (Exception e) {
				ChecklistLogger.exception("CampaignController.getCampaigns", e);
				return pushes;
			}
		} else {
			return null;
		}
		return pushes;
	}

	/**
	 * Unlike getCampaigns, a failed command and a parse error both yield null here.
	 */
	public Campaign getActivity(String uuid) {
		Campaign campaign = null;
		Get command = new Get(uuid);
		boolean result = command.execute(context);
		if (result) {
			CampaignsParserJson campaignParser = new CampaignsParserJson();
			try {
				campaign = campaignParser.parseCampaign(command.getResult());
			} catch (Exception e) {
				ChecklistLogger.exception("CampaignController.getCampaign", e);
				return null;
			}
		} else {
			return null;
		}
		return campaign;
	}
}
