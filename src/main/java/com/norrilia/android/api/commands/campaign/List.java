package com.norrilia.android.api.commands.campaign;

import android.content.Context;

import com.norrilia.android.api.commands.Command;

import java.util.Date;
import java.util.Map;

public class List extends Command {
	public final static String CommandClass = "Campaign.list";
	private static final String METHOD = "list";
	private final static String LANGUAGE = "language";
	private final static String KEYWORDS = "keywords";
	private final static String ACCURATE = "accurate";
	private final static String START = "start";
	private final static String MAX = "max";
	private String result;
	
	/**
	 * Each argument is kept in ext under its own key.
	 */
	public List(String language, String keywords, boolean accurate, int start, int max) {
		super(CommandClass);
		
		ext.put(LANGUAGE, language);
		ext.put(KEYWORDS, keywords);
		// Every value in ext is a string. Numbers use their decimal form, so a start of 20 becomes
		// "20", and accurate becomes "true" or "false".
		ext.put(START, Integer.toString(start));
		ext.put(MAX, Integer.toString(max));
		ext.put (ACCURATE, accurate ? "true" : "false");
	}

	public List(long id, long objectId, Date createDate, Date applyDate, Map<String, String> ext) {
		super(CommandClass, id, objectId, createDate, applyDate, ext);
	}
	
	@Override
	public boolean execute(Context appContext) {
		return true;
	}
	
	public String getResult() {
		return this.result;
	}
}
