/*
 * Adapts RecyclerView's ItemTouchHelper to ChecklistAdapter. getMovementFlags decides which rows
 * may move, onMove forwards each step to onItemMove, onSwiped forwards to onItemDismiss, and
 * clearView reports one onItemDrop per drag. dragFrom and dragTo carry the drag's span between
 * onMove calls and are reset in clearView, so one instance follows one drag at a time.
 */
package com.norrilia.android.views.dnd;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.norrilia.android.adapters.ChecklistAdapter;

/**
 * Long press drags a task row up or down, a swipe to either side removes it. Header rows
 * (smart lists, attachments) neither move nor take a dropped row, and nothing moves while rows
 * are being selected.
 */
public class ChecklistItemTouchHelperCallback extends ItemTouchHelper.Callback {

	private final ChecklistAdapter mAdapter;
	// adapter positions where the current drag started and where it is now, -1 when no row moved
	private int dragFrom = -1;
	private int dragTo = -1;

	public ChecklistItemTouchHelperCallback(ChecklistAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return true;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return true;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// Returning 0 gives the row no drag or swipe directions. This covers header rows and the
		// whole time the multi-selector is in selection mode.
		if (!(viewHolder instanceof ChecklistAdapter.TaskItemViewHolder) || mAdapter.mMultiSelector.isSelectable()) {
			return 0;
		}
		return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
	}

	@Override
	public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
		return target instanceof ChecklistAdapter.TaskItemViewHolder;
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		final int from = source.getAdapterPosition();
		final int to = target.getAdapterPosition();
		// Only the first step records dragFrom. A row dragged from 3 to 5 gives onMove(3,4) and
		// then onMove(4,5), so dragFrom stays 3, dragTo ends at 5 and the drop is reported as
		// (3,5).
		if (dragFrom == -1) {
			dragFrom = from;
		}
		dragTo = to;
		mAdapter.onItemMove(from, to);
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		mAdapter.onItemDismiss(viewHolder.getAdapterPosition(), direction);
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		// Only a row picked up for dragging is told; a swipe gets no onItemSelected.
		if ((actionState == ItemTouchHelper.ACTION_STATE_DRAG) && (viewHolder instanceof ItemTouchHelperViewHolder)) {
			((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
		}
		super.onSelectedChanged(viewHolder, actionState);
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);
		if (viewHolder instanceof ItemTouchHelperViewHolder) {
			((ItemTouchHelperViewHolder) viewHolder).onItemClear();
		}
		// A drag that moved the row, even back to where it started, ends with one drop, which
		// also lets the adapter forget the dragged task.
		if (dragFrom != -1) {
			mAdapter.onItemDrop(dragFrom, dragTo);
		}
		// Reset after every gesture, swipes included, so the next drag records its own starting
		// position.
		dragFrom = -1;
		dragTo = -1;
	}
}
