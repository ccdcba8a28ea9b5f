/*
 * Lets the user pick a destination for tasks selected on an earlier screen and moves them there,
 * or to the dashboard from the toolbar menu. The origin task and the selected tasks arrive as
 * serializable intent extras. If either is missing, the user is sent away before the toolbar or
 * list is built. MoveAdapter shows the destinations and takes over back navigation, while
 * canMoveTaskTo holds the rule for which destinations are allowed.
 */
package com.norrilia.android.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrilia.android.adapters.MoveAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;

import java.util.ArrayList;
import java.util.List;

public class Move extends BaseActivity {
	
	ListView listDestinations;
	Move context;
	public Task origin;
	MoveAdapter adapter;	
	/**
	 * Replaced in onCreate by the "tasks" extra, which may be null or empty.
	 */
	public List<Task> origins = new ArrayList<Task>();
	TaskController controller;
	TextView dashboard;
	Toolbar toolbar;
		
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_move);
		context = this;

		origin = (Task) this.getIntent().getSerializableExtra("origin");

		if (origin == null) {
			// Leave since there is no origin
			this.navigateToDashboard();
		}
		else {
			origins = (ArrayList<Task>) this.getIntent().getSerializableExtra("tasks");
		
			if ( origins == null || origins.size() == 0) {
				// Leave since there are not selected tasks to move
				navigateToTask(origin.getId(), false);
			}
			else
			{
						
				toolbar = (Toolbar) findViewById(R.id.toolbar);
				setSupportActionBar(toolbar);
				setNavigationIcon(toolbar);
				getSupportActionBar().setTitle(R.string.page_move_title);
				toolbar.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goBack();
					}
				});
				toolbar.inflateMenu(R.menu.move_menu);
				// Any item of the move menu moves the selected tasks straight to the dashboard.
				toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) { 
						moveToDashboard();						
						return true;
					}
				});
				
				listDestinations = (ListView) findViewById(R.id.list);
				controller = new TaskController(context);
				adapter = new MoveAdapter(context, controller, listDestinations);
				listDestinations.setAdapter(adapter);			
							
			}
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		this.getMenuInflater().inflate(R.menu.move_menu, menu);
		return true;
	}
	
	/**
	 * As with the toolbar listener, any item chosen moves the tasks to the dashboard.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		moveToDashboard();
		return true;
	}
	
	@Override
	public void onBackPressed() {
		goBack();
	}
	
	/**
	 * Back navigation is left entirely to the adapter.
	 */
	public void goBack() {
		adapter.goBack();
	}
	
	/**
	 * Refuses a destination that is one of the tasks being moved or that is not synced. For
	 * example, moving tasks 4 and 7 refuses 4, 7 and any unsynced task. With an empty origins
	 * list, every destination is allowed, because the loop never runs.
	 */
	public boolean canMoveTaskTo(Task dest) {
		for (Task t : origins) {			
			if (t.getId() == dest.getId() || !dest.isSync()){
				return false;
			}
		}
		return true;
	}
	
	protected void moveToDashboard() {
		// Logger event
		ChecklistLogger.event(context, "task", "moved", "dashboard", null);
		// A null destination is what moveTasks gets for the dashboard. Afterwards the user returns
		// to the origin task's screen.
		controller.moveTasks(origins, null);
		context.navigateToTask(origin.getId(), false);
	}
}
