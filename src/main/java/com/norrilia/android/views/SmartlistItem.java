/*
 * Holds one row of the smart list, which can be a smart list entry, a dashboard hint, a task or an
 * attachment. The type field tells them apart, and the three constructors fill different subsets
 * of the public fields.
 */
package com.norrilia.android.views;

/**
 * An item of the smart list: a smart list entry, a dashboard hint, a task or an attachment.
 */
public class SmartlistItem {
	public static final int TYPE_SMARTLIST = 1;
	public static final int TYPE_DASHBOARD_HINT = 2;
	public static final int TYPE_TASK = 3;
	public static final int TYPE_ATTACHMENT = 4;

	public int type;
	public int icon;
	public String title;
	public int counter;
	public int id;
	public long itemId;
	/**
	 * Set only by the six-argument constructor; the other constructors leave it at 0.
	 */
	public int closeId;
	  
	public SmartlistItem(int type, int id, int icon, String title, int counter) {
		this.type = type;
		this.id = id;
		this.icon = icon;
		this.title = title;
		this.counter = counter;
	}
	  
	public SmartlistItem(int type, int id, int icon, String title, int counter, int closeId) {
		this.type = type;
		this.id = id;
		this.icon = icon;
		this.title = title;
		this.counter = counter;
		this.closeId = closeId;
	}
		
	/**
	 * This constructor sets only type, title and itemId, so id, icon, counter and closeId remain
	 * 0.
	 */
	public SmartlistItem(int type, String title, long itemId) {
		this.type = type;
		this.title = title;
		this.itemId = itemId;
	}
	  
}
