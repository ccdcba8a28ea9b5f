/*
 * Shows the top-level checklists, loaded in the background by LoadTasksList from getTasksList(0L),
 * with smart-list header rows above them that updateSmartListsCounters rebuilds from task counts
 * and hint flags. onCreate first honors a stored goto-page request, then counts dashboard views,
 * counts down the feedback counter and sets which of the feedback, pending-contacts and invite
 * hints show. Toolbar items, the add button, options items and header rows all go through
 * switchMainCommand by view id. The search-suggestion cursor is owned here: replaced on each query
 * change, closed in onPause, queried again in onResume. Bus events are received only between
 * onResume and onPause and reload the list.
 */
package com.norrilia.android.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.adapters.ChecklistAdapter;
import com.norrilia.android.adapters.SearchResultsAdapter;
import com.norrilia.android.api.API;
import com.norrilia.android.api.SyncServiceStarter;
import com.norrilia.android.base.R;
import com.norrilia.android.bus.BusProvider;
import com.norrilia.android.bus.TaskChangedEvent;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.views.SmartlistItem;
import com.norrilia.android.views.dnd.ChecklistItemTouchHelperCallback;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * generates Dashboard: login, logout, dashboard-logged-in
 */
public class Dashboard extends TasksList implements View.OnClickListener {

	FloatingActionButton addButton;		// Add Checklist FAB Button

	/**
	 * Stays null when the user chose never to give feedback; code that needs it falls back to
	 * getMaxFeedbackCounter.
	 */
	Integer feedbackCounter;

	int importantTasksCount;

	int todayTasksCount;

	int thisWeekTasksCount;

	TaskDAO taskDAO;

	/**
	 * Sentinel default for reading FEEDBACK_COUNTER, so an unset counter can be told apart from a
	 * stored one.
	 */
	public static final int MISSING_FEEDBACK_COUNTER = 9999;

	SearchView searchView;

	SearchResultsAdapter searchAutocompleteAdapter;

	/**
	 * The cursor behind the current search suggestions; closed before it is replaced or when the
	 * page pauses.
	 */
	Cursor searchCursor;

	// counts how often dashboard page is viewed.
	// used for showing the invite contacts hint
	int dashboardViews = 0;

	private boolean feedbackShown = false;

	private boolean inviteContactsShown = false;

	private boolean contactsShown = false;

	public static ArrayList<String> topTaskNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		taskDAO = new TaskDAO(context);

		{
			// process goto-page request
			// ignore if page 0 (= dashboard) is given
			long gotoPage = Globals.getLong("GOTO_PAGE", -1, context);
			// The request is cleared before it is acted on, so it is honored only once; a value
			// above 0 opens that page and returns before any layout is set.
			Globals.saveLong("GOTO_PAGE", 0, context);
			if (gotoPage > 0) {
				navigateToTask(gotoPage, true);
				return;
			}

			Globals.saveLong("LAST_PAGE", 0, context);

		}

		// count how often dashboard page is viewed
		dashboardViews = Globals.getInteger("DASHBOARD_COUNTER", 0, context);
		dashboardViews += 1;
		Globals.saveInteger("DASHBOARD_COUNTER", dashboardViews, context);
		
		setContentView(R.layout.activity_dashboard);

		dashboard = this;
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Drawable logo=getTintedDrawable(getResources(), R.drawable.icon, R.attr.colorIcons);
		toolbar.setNavigationIcon(logo);

		getSupportActionBar().setTitle(null);

		// replace ActionBar-menu with toolbar-menu
		toolbar.inflateMenu(R.menu.dashboard_menu);
		tintMenu(toolbar.getMenu(), R.attr.colorIcons, R.attr.colorAccent);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Any earlier list position is dropped before a command runs.
				cursor = TasksList.INVALID_POSITION;

				int viewId = item.getItemId();

				return switchMainCommand(viewId);
			}
		});

		addButton = (FloatingActionButton) findViewById(R.id.menu_add);
		addButton.setOnClickListener(this);

		listView = (RecyclerView) findViewById(R.id.listView);

		mLayoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(mLayoutManager);
		listView.addItemDecoration(new VerticalSpaceItemDecoration(1));
		listView.addItemDecoration(new DividerItemDecoration(context, R.drawable.divider));
		checklistAdapter = new ChecklistAdapter(this, taskController, listView,
				true);
		listView.setAdapter(checklistAdapter);

		ItemTouchHelper.Callback callback = new ChecklistItemTouchHelperCallback(
				checklistAdapter);
		mItemTouchHelper = new ItemTouchHelper(callback);
		mItemTouchHelper.attachToRecyclerView(listView);

		// restore feedback counter
		Boolean never = Globals.getBoolean("FEEDBACK_NEVER", false, context);
		if (!never) {
			feedbackCounter = Globals.getInteger("FEEDBACK_COUNTER",
					MISSING_FEEDBACK_COUNTER, context);
			// Example: no stored counter yields 9999, which is swapped for the configured value
			// (40 if unreadable), then stored as 39.
			if (feedbackCounter == MISSING_FEEDBACK_COUNTER) {
				// use configured value, if not set
				feedbackCounter = getMaxFeedbackCounter();
			}
			// decrement counter by one and store it.
			feedbackCounter -= 1;
			Globals.saveInteger("FEEDBACK_COUNTER", feedbackCounter, context);

			// The feedback row appears once the counter reaches 0 or less, on the same launch that
			// stores that value.
			if (feedbackCounter <= 0)
				feedbackShown = true;
		}

		// check whether we have any pending contacts
		Integer pendingContactsCounter = Globals.getInteger("PENDING_CONTACTS",
				0, context);
		// Pending contacts take priority: when any exist, neither the feedback nor the invite
		// check below sets its flag.
		if (pendingContactsCounter > 0) {
			contactsShown = true;
		} else {

			// do not show any hints, if we show a feedback request
			// and check whether we have to show the invite contacts hint
			if (!feedbackShown) {
				boolean shareHintNever = Globals.getBoolean("SHARE_HINT_NEVER",
						false, context);
				if (!shareHintNever) {
					Integer contactsCounter = Globals.getInteger(
							"CONTACTS_COUNTER", 0, context);
					if (contactsCounter == 0) {
						// The counter is null here when FEEDBACK_NEVER is set, since the countdown
						// above was skipped.
						if (feedbackCounter == null) {
							feedbackCounter = getMaxFeedbackCounter();
						}
						// Example: counter 39 and 20 views gives 40 >= 39, so the invite hint
						// shows; with 19 views it does not.
						if (dashboardViews * 2 >= feedbackCounter) {
							inviteContactsShown = true;
						}
					}
				}
			}
		}

		if (API.isBadCredentialsFlag(context)) {
			showLoggedOutDialog();
			// The flag is cleared once the dialog has been shown, so later launches do not show it
			// again.
			API.markBadCredentialsFlag(context, false, "cleared");
		}

		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

		new LoadTasksList().startTask();

	}

	/**
	 * Reads the "feedback-counter" app setting; any parse failure, including a missing setting,
	 * falls back to 40.
	 */
	private Integer getMaxFeedbackCounter() {
		Integer ret = null;
		String sCounter = AppConfigManager.getAppConfig(context)
				.getSettings().get("feedback-counter");
		try {
			ret = Integer.parseInt(sCounter);
		} catch (Exception ex) {
			ret = 40;
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
		// The suggestions get a fresh cursor for the query still typed, as onPause closed theirs.
		if (searchAutocompleteAdapter != null) {
			searchCursor = taskDAO.searchTasksCursor(searchView.getQuery().toString());
			searchAutocompleteAdapter.changeCursor(searchCursor);
		}
	}

	protected void onPause() {
		super.onPause();
		// The search cursor is closed when the page leaves the foreground and set to null so it is
		// not closed twice; onResume queries it again.
		if (searchCursor != null) {
			searchCursor.close();
			searchCursor = null;
		}
		BusProvider.getInstance().unregister(this);
	}

	@Subscribe
	public void onTaskChangeEvent(TaskChangedEvent event) {
		// A change from a sync reloads the checklists and the counters, once the first load is done.
		if (currentTask != null) {
			new LoadTasksList().startTask();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dashboard_menu, menu);
		tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView) menu.findItem(R.id.menu_search)
				.getActionView();
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));
		searchView.setOnSearchClickListener(this);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				ChecklistLogger.event(context, "dashboard", "search", "submit",
						null);
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Each change builds a new adapter on a new cursor; the previous cursor is closed
				// only after the new adapter is installed.
				Cursor newSearchCursor = taskDAO.searchTasksCursor(newText);

				searchAutocompleteAdapter = new SearchResultsAdapter(
						Dashboard.this, R.layout.row_search_results,
						newSearchCursor);

				searchView
						.setSuggestionsAdapter(searchAutocompleteAdapter);

				ChecklistLogger.event(context, "dashboard", "search", newText,
						new Long(searchAutocompleteAdapter.getCount()));

				if (searchCursor != null) {
					searchCursor.close();
				}
				searchCursor = newSearchCursor;

				return true;
			}
		});

		// The non-short-circuit "|" still calls the superclass, while the result is always true.
		return super.onPrepareOptionsMenu(menu) | true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		cursor = TasksList.INVALID_POSITION;

		int viewId = item.getItemId();

		// Commands not known here fall through to the superclass.
		if (switchMainCommand(viewId))
			return true;

		return super.onOptionsItemSelected(item);
	}

	public boolean switchMainCommand(int viewId) {
		boolean ret = true;
		if (viewId == R.id.menu_settings) {
			clickedSettings();
		} else if (viewId == R.id.menu_add) {
			clickedAddChecklist();
		} else if (viewId == R.id.menu_refresh) {
			clickedRefresh();
		} else if (viewId == R.id.important) {
			clickedSmartList(Globals.IMPORTANT, getResources().getString(R.string.page_dashboard_smartlists_important));
		} else if (viewId == R.id.todayAndOverdue) {
			clickedSmartList(Globals.TODAY, getResources().getString(R.string.page_dashboard_smartlists_today));
		} else if (viewId == R.id.thisWeek) {
			clickedSmartList(Globals.THIS_WEEK, getResources().getString(R.string.page_dashboard_smartlists_week));
		} else if (viewId == R.id.pendingContacts) {
			clickedSmartList(Globals.PENDING_CONTACTS, getResources().getString(R.string.page_dashboard_smartlists_pendingContacts));
		} else if (viewId == R.id.recently) {
			clickedSmartList(Globals.RECENT, getResources().getString(R.string.page_dashboard_smartlists_recently));
		} else if (viewId == R.id.feedback) {
			gotoFeedback();
		} else if (viewId == R.id.feedbackClear) {
			feedbackClear();
		} else if (viewId == R.id.hintInviteContact) {
			inviteContactClicked();

		} else if (viewId == R.id.menu_search) {
			ChecklistLogger.event(context, "dashboard", "search", null, null);
			onSearchRequested();
		} else {
			// Unknown ids report false so callers can pass the item on.
			ret = false;
		}
		
		return ret;		
	}

	public void onClick(View v) {
		int viewId = v.getId();
		switchMainCommand(viewId);
	}

	public void onBackPressed() {
		// When not logged in, back goes home rather than to the previous screen.
		if (loginController.isAlreadyLoggedIn()) {
			super.onBackPressed();
		} else {
			// do not close app
			goToHome();
		}
	}

	public void clickedSmartList(int category, String title) {
		ChecklistLogger.event(context, "dashboard", "smartlist", title, null);
		// category 5: pending contacts
		if (category == Globals.PENDING_CONTACTS) {
			// The invite page opens without finishing the dashboard, so back returns here; the
			// other smart lists replace it.
			Intent i = new Intent(context, InviteContacts.class);
			startActivity(i);
			transitionInto();
		} else {
			Intent i = new Intent(context, Smartlist.class);
			i.putExtra("category", category);
			i.putExtra("title", title);
			startActivity(i);
			transitionInto();
			finish();
		}

	}

	/**
	 * Refresh if logged in, otherwise tell the user why it is not possible.
	 */
	public void clickedRefresh() {
		// Refresh runs only when logged in; otherwise the dialog depends on whether bad
		// credentials caused the logout.
		if (loginController.isAlreadyLoggedIn()) {
			refresh();
		} else {
			if (API.isBadCredentialsFlag(context)) {
				showLoggedOutDialog();
			} else {
				showUnsupportedOperationDialog();
			}
		}
	}

	/**
	 * Refresh the Checklists.
	 */
	private void refresh() {
		ChecklistLogger.event(context, "dashboard", "refresh", null, null);
		if (AppConfig.isDebug())
			Log.d("Dashboard.refresh", "starting sync");
		new RefreshTask().startTask();
	}

	/**
	 * Go to settings page.
	 */
	public void clickedSettings() {
		ChecklistLogger.event(context, "dashboard", "settings", null, null);
		Intent i = new Intent(context, Settings.class);
		startActivity(i);
		finish();
		transitionInto();
	}

	/**
	 * Open the page for adding a Checklist.
	 */
	public void clickedAddChecklist() {
		ChecklistLogger.event(context, "dashboard", "add-checklist", null, null);
		int position = 0;
		if (position < 0)
			position = 0;
		Intent i = new Intent(context, AddChecklist.class);
		// The new checklist is always placed at position 0.
		i.putExtra("position", position);
		startActivity(i);
		transitionInto();
		finish();
	}

	public void updateSmartListsCounters() {

		// Headers are cleared first because this runs again after every load and hint change;
		// without it rows would repeat.
		checklistAdapter.resetHeaders();

		importantTasksCount = taskController
				.getTasksCount(Globals.IMPORTANT);

		// A smart-list row is added only when its count is above zero.
		if (importantTasksCount > 0) {
			checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_SMARTLIST, R.id.important, R.drawable.ic_error_outline_black_24dp,
					getResources().getString(R.string.page_dashboard_smartlists_important), importantTasksCount);
		}

		todayTasksCount = taskController.getTasksCount(Globals.TODAY);

		if (todayTasksCount > 0) {
			checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_SMARTLIST, R.id.todayAndOverdue, R.drawable.ic_gps_not_fixed_black_24dp,
					getResources().getString(R.string.page_dashboard_smartlists_today), todayTasksCount);
		}

		thisWeekTasksCount = taskController
				.getTasksCount(Globals.THIS_WEEK);

		if (thisWeekTasksCount > 0) {
			checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_SMARTLIST, R.id.thisWeek, R.drawable.ic_today_black_24dp,
					getResources().getString(R.string.page_dashboard_smartlists_week), thisWeekTasksCount);
		}

		String recent = Globals.getString("recent_tasks", null, context);
		// The recent row depends on a non-empty stored list, not on a count.
		if ((recent != null) && (recent.length() > 0)) {
			checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_SMARTLIST, R.id.recently, R.drawable.ic_restore_black_24dp,
					getResources().getString(R.string.page_dashboard_smartlists_recently),-1);
		}

		if (feedbackShown) {
			// The feedback row carries feedbackClear as its second id, which switchMainCommand
			// routes to feedbackClear.
			checklistAdapter.addHeaderSmart(
					SmartlistItem.TYPE_SMARTLIST, R.id.feedback, R.drawable.ic_feedback_black_24dp,
					getResources().getString(R.string.page_dashboard_smartlists_feedback),
					-2, R.id.feedbackClear);
		}

		if (contactsShown) {
			checklistAdapter.addHeaderSmart(SmartlistItem.TYPE_SMARTLIST, R.id.pendingContacts, R.drawable.ic_contacts_black_24dp,
					getResources().getString(R.string.page_dashboard_smartlists_pendingContacts), -1);
		}

		if (inviteContactsShown) {
			checklistAdapter.addHeaderSmart(
					SmartlistItem.TYPE_SMARTLIST, R.id.hintInviteContact, R.drawable.ic_face_black_24dp,
					getResources().getString(R.string.page_dashboard_smartlists_hintInviteContact),
					-1, R.id.hintInviteContact);
		}

	}

	public void gotoFeedback() {
		ChecklistLogger.event(context, "feedback", "feedbackRequest-OK", null,
				(long) dashboardViews);
		Intent i = new Intent(context, Feedback.class);
		startActivity(i);
		transitionInto();
	}

	public void feedbackClear() {
		ChecklistLogger.event(context, "feedback", "feedbackRequest-later",
				null, (long) dashboardViews);

		feedbackShown = false;

		// Postpones the request by three times the configured interval, e.g. 40 becomes 120
		// dashboard views.
		feedbackCounter = getMaxFeedbackCounter();
		feedbackCounter *= 3;

		Globals.saveInteger("FEEDBACK_COUNTER", feedbackCounter, context);
		updateSmartListsCounters();
		checklistAdapter.notifyDataSetChanged();

	}

	public void inviteContactClicked() {
		ChecklistLogger.event(context, "contact", "hint", null,
				(long) dashboardViews);
		inviteContactsShown = false;

		showDialog(R.string.page_inviteContact_title, R.string.page_dashboard_smartlists_hintInviteContact_popup_body, R.string.common_ok);


		// Once saved, onCreate never sets the invite hint again.
		Globals.saveBoolean("SHARE_HINT_NEVER", true, context);
		updateSmartListsCounters();
		checklistAdapter.notifyDataSetChanged();
	}

	/**
	 * Read Checklists from internal database.
	 */
	class LoadTasksList extends ChecklistAsyncTask<Void, String, Task> {

		@Override
		protected Task doInBackground(Void... param) {

			return taskController.getTasksList(0L);
		}

		@Override
		protected void onPostExecute(Task res) {
			// Setting currentTask also lets onTaskChangeEvent start reloading.
			currentTask = res;

			updateSmartListsCounters();

			checklistAdapter.notifyDataSetChanged();

		}

	}

	/**
	 * Start a full sync and report the result.
	 */
	private class RefreshTask extends
			ChecklistAsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A failure to show the progress dialog is ignored and the sync still runs.
			try {
				pd = showProgressDialog(R.string.ptr_refreshing);
			} catch (Exception ex) {
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				// Any exception counts as a failed sync and is logged rather than thrown.
				result = SyncServiceStarter.startFullSync(context);
			} catch (Exception ex) {
				ChecklistLogger.exception("Refresh false", ex);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The dialog is cleared before the result is handled, and may be null if showing it
			// failed.
			if ((pd != null) && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}
			if (success) {
				// Only a successful sync reloads the list; a failure keeps the current data and
				// reports why.
				new LoadTasksList().startTask();
				showToast(R.string.common_sync_success);
			} else {
				if (API.isBadCredentialsFlag(context)) {
					showLoggedOutDialog();
					ChecklistLogger.log(Log.ERROR, "Dashboard.SyncTask",
							"could not refresh-logged-out");
				} else {
					showToast(R.string.common_sync_fail);
					ChecklistLogger.log(Log.ERROR, "Dashboard.SyncTask",
							"could not refresh-other");
				}
			}
		}
	}

}
