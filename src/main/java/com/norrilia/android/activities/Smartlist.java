/*
 * Shows one smart list of tasks, chosen by a category number from the launching intent and titled
 * from the intent's "title" extra. The list view, adapter and toolbar are inherited from TasksList
 * and set up in onCreate, where a background task loads the list into currentTask and refreshes
 * the adapter. While the activity is resumed it is registered on the event bus, and every task
 * change reloads the same category.
 */
package com.norrilia.android.activities;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.norrilia.android.adapters.ChecklistAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.bus.BusProvider;
import com.norrilia.android.bus.TaskChangedEvent;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.squareup.otto.Subscribe;

public class Smartlist extends TasksList {
	
	/**
	 * Taken from the "category" extra. It stays 0 when the extras are missing or have no such key.
	 */
	int category;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smartlist);
        
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setNavigationIcon(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			category = extras.getInt("category");
			String titleText = extras.getString("title");
			getSupportActionBar().setTitle(titleText);
		}
		listView = (RecyclerView) findViewById(R.id.listView);
        mLayoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(mLayoutManager);
		listView.addItemDecoration(new VerticalSpaceItemDecoration(1));
		listView.addItemDecoration(new TasksList.DividerItemDecoration(context, R.drawable.divider));
        // The adapter is attached before any data exists; LoadTasksList fills currentTask
        // afterwards and notifies the adapter.
        checklistAdapter = new ChecklistAdapter(this, taskController, listView, false);
        listView.setAdapter(checklistAdapter);
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
		new LoadTasksList().startTask();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == android.R.id.home) {
			navigateToDashboard();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	// === Lifecycle ===
	
	@Override
	protected void onResume() {
		super.onResume();
    	// Registering here and unregistering in onPause means change events arrive only while the
    	// screen is in the foreground.
    	BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
    	BusProvider.getInstance().unregister(this);
	}
	
	
	// === Events ===
			
	@Override
	public void onBackPressed() {
		goBack();
	}
	
	public void goBack() {
		navigateToDashboard();
	}
	
	@Subscribe
	public void onTaskChangeEvent(TaskChangedEvent event) {
		// Events that arrive before the first load has set currentTask are ignored.
		if (currentTask != null) {
			reloadAndRefresh();
		}
	}
	
	private void reloadAndRefresh() {
		// This reload runs on the thread that delivered the event, unlike the first load, which
		// runs in the background.
		currentTask = taskController.getSmartList(category);
        checklistAdapter.notifyDataSetChanged();
	}
	
	
	// === Tasks ===
	
	class LoadTasksList extends ChecklistAsyncTask<Void, String, Task> {
		protected void onPreExecute() {
			super.onPreExecute();
		}
	    protected Task doInBackground(Void... paramas) {
	    	// The list is fetched off the UI thread; onPostExecute then stores it and refreshes
	    	// the view on the UI thread.
	    	return taskController.getSmartList(category);
	    }
		protected void onPostExecute(Task task) {
			currentTask = task;
	        checklistAdapter.notifyDataSetChanged();
		}
	}
	
}
