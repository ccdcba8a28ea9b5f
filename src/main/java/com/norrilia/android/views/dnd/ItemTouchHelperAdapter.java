package com.norrilia.android.views.dnd;

/**
 * Receives the drag and swipe events of ChecklistItemTouchHelperCallback. Positions are adapter
 * positions.
 */
public interface ItemTouchHelperAdapter {

	/**
	 * Called for every step of a drag, when a row passes over its neighbour.
	 */
	void onItemMove(int fromPosition, int toPosition);

	/**
	 * Called once when a drag that moved a row ends, with the first and the last position.
	 */
	void onItemDrop(int fromPosition, int toPosition);

	/**
	 * Called when a row is swiped away in the given ItemTouchHelper direction.
	 */
	void onItemDismiss(int position, int direction);
}
