package com.norrilia.android.api.commands.campaign;

import android.content.Context;

import com.norrilia.android.api.commands.Command;

import java.util.Date;
import java.util.Map;

public class Get extends Command {
	public final static String CommandClass = "Campaign.get";
	private final static String ID = "id";
	private String result;
	
	public Get(String id) {
		super(CommandClass);
		
		// The id travels in ext as a string rather than in objectId.
		ext.put(ID, id);
	}
	
	public Get(long id, long objectId, Date created, Date applyDate, Map<String, String> ext) {
		super(CommandClass, id, objectId, created, applyDate, ext);
	}
	
	@Override
	public boolean execute(Context appContext) {
		return true;
	}
	
	public String getResult() {
		return this.result;
	}
}
