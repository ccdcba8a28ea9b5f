/*
 * Shows a template tree reached through a link. The entry screen fetches the template for the
 * link's URL in a background task. Nested screens get the root template and the subtask to show as
 * extras. The root stays in the public template field for DeepLinkAdapter and the nested screens
 * to share. customize copies that root in a second background task and opens the new checklist. A
 * RESULT_OK from a nested screen closes this one too, so the whole chain of screens collapses back
 * to whatever opened the first.
 */
package com.norrilia.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrilia.android.adapters.DeepLinkAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TemplateController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.ChecklistAsyncTask;

/**
 * Opens a template from a link. The first screen loads the template named by the link's URL;
 * nested screens get the subtask to show ("task") and the same "template". Customizing copies
 * the template into the user's checklists and opens the new checklist.
 */
public class DeepLink extends BaseActivity {

	/**
	 * Kept so the inner tasks can reach this activity when they show their dialogs.
	 */
	DeepLink context;
	/**
	 * Root of the whole tree, kept even while a subtask is displayed; customize always copies
	 * this, never the shown subtask.
	 */
	public Task template;
	/**
	 * The node currently displayed; showTask closes the screen when it is null.
	 */
	Task task;
	DeepLinkAdapter adapter;
	ListView list;
	TextView notes;
	Toolbar toolbar;
	TemplateController templateController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template);
		context = this;
		templateController = new TemplateController(context);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setNavigationIcon(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		notes = (TextView) findViewById(R.id.notes);
		list = (ListView) findViewById(R.id.list);
		adapter = new DeepLinkAdapter(context);
		list.setAdapter(adapter);

		Bundle bundle = getIntent().getExtras();
		// A "template" extra marks a nested screen. Its "task" extra may be missing, and then
		// showTask closes the screen.
		if (bundle != null && bundle.getSerializable("template") != null) {
			template = (Task) bundle.getSerializable("template");
			showTask((Task) bundle.getSerializable("task"));
		} else {
			// Without a template extra the screen was opened from a link; with no link data there
			// is nothing to load, so the dashboard opens instead.
			Uri uri = getIntent().getData();
			if (uri == null) {
				navigateToDashboard();
			} else {
				(new LoadTemplateTask(uri.toString())).startTask();
			}
		}
	}

	/**
	 * Leaves the notes view at its layout default when the task has no notes; it only ever makes
	 * the view visible.
	 */
	private void showTask(Task toShow) {
		task = toShow;
		if (task == null) {
			goBack();
		} else {
			getSupportActionBar().setTitle(task.getName());
			if (task.hasNotes()) {
				notes.setText(task.getNotes());
				notes.setVisibility(View.VISIBLE);
			}
			adapter.setTask(task);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// a nested screen customized the template and opened it: this one is done too
		if (requestCode == Globals.SHOW_SUBTASKS_REQUEST && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	private void goBack() {
		finish();
		transitionBack();
	}

	public void customize() {
		(new CustomizeTemplateTask()).startTask();
	}

	/**
	 * Looks up the template off the UI thread. A progress dialog is shown in onPreExecute and
	 * dismissed in onPostExecute before the result is used.
	 */
	class LoadTemplateTask extends ChecklistAsyncTask<Void, Void, Task> {

		String url;
		public LoadTemplateTask(String url) {
			super();
			this.url = url;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = context.showProgressDialog(R.string.common_loading);
		}

		@Override
		protected Task doInBackground(Void... params) {
			return templateController.getTemplateByUrl(url);
		}

		@Override
		protected void onPostExecute(Task result) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}
			// A null result, whether nothing was found or the request failed, is logged with the
			// URL, reported by a toast and sends the user to the dashboard.
			if (result == null) {
				ChecklistLogger.log(Log.ERROR, "DeepLink.LoadTemplateTask", "cannot load:" + url);
				showToast(R.string.page_template_cannotLoad);
				navigateToDashboard();
			} else {
				// Stored before showTask so that a later customize copies the loaded root.
				template = result;
				showTask(template);
			}
		}
	}

	/**
	 * Copies the root template into the user's checklists in the background. A nested screen's
	 * customize runs this too, since template is shared through the extras.
	 */
	class CustomizeTemplateTask extends ChecklistAsyncTask<Void, Void, Task> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = context.showProgressDialog(R.string.common_loading);
		}

		@Override
		protected Task doInBackground(Void... params) {
			return templateController.customizeTemplateByUrl(template);
		}

		@Override
		protected void onPostExecute(Task result) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}
			// the screens this one was opened from close as well
			setResult(RESULT_OK);
			// RESULT_OK was already set, so the screens below close on either branch. Success
			// opens the new checklist by its id; failure is logged and leads to the dashboard.
			if (result != null) {
				navigateToTask(result.getId(), true);
			} else {
				ChecklistLogger.log(Log.ERROR, "DeepLink.CustomizeTemplateTask", "Could not customize");
				navigateToDashboard();
			}
		}
	}
}
