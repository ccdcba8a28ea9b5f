/*
 * Lets the user pick where to copy the tasks passed in the intent: "origin" is the task they were
 * opened from and "tasks" is the list to copy. If either extra is missing, it leaves at once: to
 * the dashboard, or back to the origin task. Otherwise it builds a destination list whose
 * CopyAdapter shares this activity's TaskController and calls canCopyTaskTo to filter targets. The
 * toolbar menu copies straight to the dashboard, and back navigation is handed to the adapter.
 */
package com.norrilia.android.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrilia.android.adapters.CopyAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;

import java.util.ArrayList;
import java.util.List;

public class Copy extends BaseActivity {

	Copy context;

	ListView listDestinations;

	TaskController controller;

	TextView dashboard;

	public Task origin;

	public List<Task> origins = new ArrayList<Task>();

	Toolbar toolbar;

	CopyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_move);
		context = this;

		// A null origin means there is nothing to copy from, so the dashboard opens and no view
		// setup runs.
		origin = (Task) getIntent().getSerializableExtra("origin");
		if (origin == null) {
			// if we do not have an origin
			// go back to dashboard
			navigateToDashboard();

		} else {

			// if origin is set, we are okay
			origins = (ArrayList<Task>) getIntent().getSerializableExtra(
					"tasks");
			if ((origins == null) || (origins.size() == 0)) {
				// With no tasks to copy, the user is sent back to the origin task; the toolbar,
				// list and adapter are not built in this case.
				navigateToTask(origin.getId(), false);
			} else {

				toolbar = (Toolbar) findViewById(R.id.toolbar);
				setSupportActionBar(toolbar);
				setNavigationIcon(toolbar);
				getSupportActionBar().setTitle(R.string.page_copy_title);

				toolbar.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goBack();
					}
				});

				toolbar.inflateMenu(R.menu.move_menu);
				// Every toolbar menu item, whatever its id, copies to the dashboard.
				toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						copyToDashboard();
						return true;
					}
				});

				listDestinations = (ListView) findViewById(R.id.list);

				controller = new TaskController(context);

				adapter = new CopyAdapter(context, controller, listDestinations);

				listDestinations.setAdapter(adapter);

			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.move_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		copyToDashboard();
		return true;
	}

	public void onBackPressed() {
		goBack();
	}

	public void goBack() {
		// The adapter decides where back goes.
		adapter.goBack();
	}

	/**
	 * A destination is refused if its id equals any origin's id or, while there is at least one
	 * origin, if it is not synced; with an empty origin list every destination passes.
	 */
	public boolean canCopyTaskTo(Task dest) {
		for (Task task : origins) {
			if (task.getId() == dest.getId())
				return false;
			if (!dest.isSync())
				return false;
		}
		return true;

	}

	protected void copyToDashboard() {
		ChecklistLogger.event(context, "task", "copied", "dashboard",
				new Long(origins.size()));
		// A null destination makes this the copy-to-dashboard path; afterwards the page shown is
		// the origin's parent.
		controller.copyTasks(origins, null);
		context.navigateToTask(origin.getParentId(), false);
	}

}
