package com.norrilia.android.views.dnd;

/**
 * A row that shows when it is being dragged.
 */
public interface ItemTouchHelperViewHolder {

	/**
	 * Called when the row is picked up.
	 */
	void onItemSelected();

	/**
	 * Called when the row is let go.
	 */
	void onItemClear();
}
