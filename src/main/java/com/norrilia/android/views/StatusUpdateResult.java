package com.norrilia.android.views;

/**
 * Result of a status update: whether it succeeded, whether the item was moved,
 * and the <i>from</i> and <i>to</i> positions.
 * 
 *
 */
public class StatusUpdateResult {
	/**
	 * Both flags default to false and both positions to 0 until the caller sets them.
	 */
	public boolean success = false;
	public boolean moved = false;
	public int from;
	public int to;
}
