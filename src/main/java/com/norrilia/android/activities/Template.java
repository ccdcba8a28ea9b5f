/*
 * Displays a template node, with its notes and subtasks, from the "task" extra; TemplateAdapter
 * renders the rows. customize returns RESULT_OK with the "templateId" to the opener and closes. A
 * preview opened for a subtask with SHOW_SUBTASKS_REQUEST hands its child's OK result and data
 * back up unchanged, so the chosen id climbs the stack to the first opener.
 */
package com.norrilia.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrilia.android.adapters.TemplateAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.Task;

/**
 * Read-only preview of a template ("task") or of one of its subtasks. Choosing to customize
 * returns RESULT_OK with the "templateId" to the screen that opened it; nested previews pass
 * that result on to their parent.
 */
public class Template extends BaseActivity {

	Template context;
	/**
	 * Taken from the extras and only carried along; it becomes the "templateId" of customize's
	 * result, null when the extra is missing.
	 */
	public String templateId;
	Task task;
	TemplateAdapter adapter;
	ListView list;
	TextView notes;
	Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template);
		context = this;

		Bundle bundle = getIntent().getExtras();
		// Without extras both fields stay null, and the null task closes the screen after the
		// layout is set up.
		if (bundle != null) {
			templateId = bundle.getString("templateId");
			task = (Task) bundle.getSerializable("task");
		}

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
		adapter = new TemplateAdapter(context);
		list.setAdapter(adapter);

		if (task == null) {
			// A missing task closes the screen at once.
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

		// a nested preview chose to customize: pass it on
		if (requestCode == Globals.SHOW_SUBTASKS_REQUEST && resultCode == RESULT_OK) {
			// data is passed on as it came, so the templateId stays the child's value.
			setResult(RESULT_OK, data);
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
		Intent data = new Intent();
		data.putExtra("templateId", templateId);
		// setResult must come before finish for the opener to receive it.
		setResult(RESULT_OK, data);
		finish();
		transitionBack();
	}
}
