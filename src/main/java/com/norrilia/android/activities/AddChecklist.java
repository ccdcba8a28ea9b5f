/*
 * Screen where the user types a new checklist title, gets delayed template suggestions, picks a
 * tag, and creates a checklist from the text or from a customized template. Each text change
 * restarts a Timer. When the text has at least minLength characters, the Timer fires after
 * autoCompleteWait ms and AutoCompleteTask moves to the UI thread to start SearchTemplatesTask,
 * whose result fills templates and refreshes the drop-down adapter. Picking a suggestion loads
 * that template and opens the Template screen for a result. A returned templateId then drives
 * CustomizeTemplatesTask, which opens the new checklist; templateId, templates and lastquery are
 * the shared fields these steps hand along.
 */
package com.norrilia.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilia.android.adapters.CategoriesAdapter;
import com.norrilia.android.adapters.ChecklistAutoCompleteAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.controllers.TemplateController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.utils.TaskClone;
import com.norrilia.android.views.TaskDestination;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AddChecklist extends BaseActivity implements View.OnClickListener {
	
	AddChecklist context;
	public String[] categories;
	public List<Task> templates;
	Toolbar toolbar;
	
	AutoCompleteTextView inputField;
	Button doneBlue, doneOrange;
	Button tag; 
	CategoriesAdapter categoriesAdapter;
	ChecklistAutoCompleteAdapter templatesAdapter;
	ListView categoriesList;
	/**
	 * Paging window sent with every template search: offset 0, at most 10 results.
	 */
	int start = 0;
	final int limit=10;
	TemplateController templateController;
	int position=0;
	LoadTemplate mLoadTemplate;
	/**
	 * Defaults used when the settings are missing or not numeric: search after 3 characters and
	 * 200 ms without typing.
	 */
	int minLength=3;
	long autoCompleteWait = 200;
	Timer autoCompleteTimer;
	/**
	 * Query of the last search that returned a result; onResume puts it back into the field.
	 */
	String lastquery = null;
	SearchTemplatesTask searchTask;
	/**
	 * Ext id of the chosen or returned template. It is set before LoadTemplate or
	 * CustomizeTemplatesTask starts, and their background step reads it.
	 */
	String templateId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_checklist);
		
		context = this;
		AppConfig aconfig = AppConfigManager.getAppConfig(this);
		if (aconfig != null) {
			try {
				// Both settings are parsed in one try block. If the second fails, the first keeps
				// its new value and the wait keeps its default. A missing key also ends here,
				// because parsing null throws NumberFormatException.
				minLength = Integer.parseInt(aconfig.getSettings().get("tasks-autocomplete-chars"));
				autoCompleteWait = Long.parseLong(aconfig.getSettings().get("tasks-autocomplete-wait"));
			} catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// position is passed to TaskController.add when the checklist is created; it stays 0
			// if the caller sent none.
			position = bundle.getInt("position", position);
		}
		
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
        
        getSupportActionBar().setTitle(R.string.page_newChecklist_title);
		
		RelativeLayout ok = (RelativeLayout)findViewById(R.id.ok);
		ok.setOnClickListener(context);
		
		doneBlue = (Button) findViewById(R.id.done);
		doneBlue.setOnClickListener(context);
		
		doneOrange = (Button) findViewById(R.id.doneOrange);
		doneOrange.setOnClickListener(context);
		
		tag = (Button) findViewById(R.id.tag);
		tag.setOnClickListener(context);
		
		inputField = (AutoCompleteTextView) findViewById(R.id.inputField);
		inputField.requestFocus();
				
		templatesAdapter = new ChecklistAutoCompleteAdapter(context);
		inputField.setAdapter(templatesAdapter);
				
		categories = getResources().getString(R.string.tags_list).split(",");
		categoriesAdapter = new CategoriesAdapter(context);
		categoriesList = (ListView)findViewById(R.id.list);
		categoriesList.setAdapter(categoriesAdapter);
		// The tag list stays hidden until the tag button opens it.
		categoriesList.setVisibility(View.GONE);
				
		inputField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String query = s.toString();
				// The orange done button shows only while the trimmed text is non-empty.
				setDoneButton(query.trim().length()>0);
				// Once any search has returned, the current results are filtered against the new
				// text and the drop-down reopens at once, before the next search.
				if (templates != null) {
					inputField.performValidation();
					inputField.showDropDown();
				}
				// restart the delayed template search on every change
				if (autoCompleteTimer != null) {					
					autoCompleteTimer.cancel();					
					autoCompleteTimer.purge();
					autoCompleteTimer = null;
					if (AppConfig.isDebug())
						Log.d("AddChecklist", "inputField.addTextChangedListener.cancelled");
				}
				// Text shorter than minLength starts no search. For example, with minLength 3,
				// typing "ab" only cancels the pending timer.
				if (query.length() >= minLength && autoCompleteTimer == null) {
					autoCompleteTimer = new Timer();					
					autoCompleteTimer.schedule(new AutoCompleteTask(), autoCompleteWait);
					if (AppConfig.isDebug())
						Log.d("AddChecklist", "inputField.addTextChangedListener.started for : "+query);
				}					
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
        	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        		boolean handled = false;
				// Done on the soft keyboard, or a hardware Enter key-down, creates the checklist.
				// The Enter key-up is not handled here.
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						(keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN))) {
        		    createChecklist();
        		    handled = true;
        		}
 	 	        return handled;
        	}
        });
		
		inputField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showTemplate(position);
			}
		});
		
	}	
		
	@Override
	public void onResume() {
		super.onResume();		
				
		// Setting the text fires the text watcher again, so a fresh search is scheduled for the
		// restored query.
		if (lastquery != null) {
			inputField.setText(lastquery);
			inputField.performValidation();
			inputField.showDropDown();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// cancel(true) also asks the running search thread to stop.
		if (searchTask != null)
			searchTask.cancel(true);		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ends the timer's thread, which would otherwise outlive the screen
		if (autoCompleteTimer != null)
			autoCompleteTimer.cancel();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);		
						
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// LoadTemplate opens the Template screen with this request code.
			case Globals.SHOW_SUBTASKS_REQUEST: {
				// The Template screen returns the chosen template's id, and only a non-null id
				// starts customization.
				Bundle extras = data.getExtras();
				if (extras != null) {
					templateId = extras.getString("templateId");
					if (templateId != null)
						(new CustomizeTemplatesTask()).startTask();
				}
				break;
			}
			}
		}
	}	
	
	@Override
	public void onBackPressed() {
		goBack();
	}

	private void goBack() {
		navigateToDashboard();
	}
	  
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tag) {
			// Tags are offered only to logged-in users. The button toggles the list, with an
			// orange icon while it is open and a blue one while it is closed, and hides the
			// keyboard either way.
			if (loginController.isAlreadyLoggedIn()) {
				if (categoriesList.getVisibility() == View.GONE) {					
					tag.setBackgroundResource(R.drawable.tag_orange);
					categoriesList.setVisibility(View.VISIBLE);
				} else {
					tag.setBackgroundResource(R.drawable.tag_blue);
					categoriesList.setVisibility(View.GONE);
				}
				InputMethodManager inputMgr = (InputMethodManager)
						getSystemService(INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
			} else {
				showUnsupportedOperationDialog();
			}
		} else if (id == R.id.ok || id == R.id.doneOrange) {
			// Blank or whitespace-only text is ignored.
			if (inputField.getText().toString().trim().length()>0)
				createChecklist();
		}
	}
	
	public void setDoneButton(boolean enabledDoneBtn) {
		if (enabledDoneBtn) {
			doneBlue.setVisibility(View.GONE);
			doneOrange.setVisibility(View.VISIBLE);
		} else {
			doneBlue.setVisibility(View.VISIBLE);
			doneOrange.setVisibility(View.GONE);
		}
	}
		
	/**
	 * position indexes the current templates list. When there are no results or the index is out
	 * of range, an error is logged instead of loading anything.
	 */
	public void showTemplate(int position) {
		if (templates != null && templates.size() > position && position >= 0) {
			templateId = templates.get(position).getExtId();
			mLoadTemplate = new LoadTemplate();
			mLoadTemplate.startTask();
		} else {
			ChecklistLogger.log(Log.ERROR, "AddChecklist.showTemplate", "not enough templates:"+position+":"+templates);
		}
	}

	private void createChecklist() {
		String list = inputField.getText().toString().trim();
		if (list.length()>0) {
			TaskController taskController = new TaskController(context);
			// The untrimmed text is passed as the title; only the trimmed copy was checked for
			// emptiness.
			Task parent = taskController.add(null, inputField.getText().toString(), position, true);
			gotoChecklist(parent);
		}
	}

	/**
	 * A null task returns to the dashboard. Otherwise Checklist opens for the task's id and this
	 * screen finishes, so going back does not land here.
	 */
	protected void gotoChecklist(Task task) {		
		if (task == null) {
			navigateToDashboard();
		} else {
			TaskDestination tDestination = new TaskDestination();
			tDestination.setTaskId(task.getId());
			Intent i;
			i = new Intent(context, Checklist.class);
	        i.putExtra("destination", tDestination);
	        startActivity(i);
	        transitionBack();
	        finish();
		}
	}
	
	public void categorySelected(String category) {
		// setText also triggers the text watcher, so the chosen tag is searched like typed text.
		inputField.setText(category);
		tag.setBackgroundResource(R.drawable.tag_blue);
		categoriesList.setVisibility(View.GONE);
		inputField.performValidation();
		inputField.showDropDown();
	}
	
	/**
	 * Fetches the template for templateId off the UI thread behind a progress dialog. It then
	 * opens Template and waits for a result, or shows a toast if nothing came back.
	 */
	class LoadTemplate extends ChecklistAsyncTask<Void, String, Task> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = context.showProgressDialog(R.string.common_loading);
		}

		@Override
		protected Task doInBackground(Void... params) {
			return templateController.getTemplate(templateId);
		}

		@Override
		protected void onPostExecute(Task template) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}
			if (template == null) {
				showToast(R.string.page_template_cannotLoad);
			} else {
				Intent i = new Intent(context, Template.class);
				i.putExtra("templateId", templateId);
				i.putExtra("task", template);
				startActivityForResult(i, Globals.SHOW_SUBTASKS_REQUEST);
				transitionInto();
			}
		}
	}
	
	/**
	 * Asks the controller to turn templateId into the user's own task. Success opens that
	 * checklist, and failure logs an error and returns to the dashboard.
	 */
	class CustomizeTemplatesTask extends ChecklistAsyncTask<Void, Void, Task> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = context.showProgressDialog(R.string.common_loading);
		}

		@Override
		protected Task doInBackground(Void... params) {
			return templateController.customizeTemplate(templateId);
		}

		@Override
		protected void onPostExecute(Task task) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}

			if (task != null) {
				gotoChecklist(task);
			} else {
				ChecklistLogger.log(Log.ERROR, "AddChecklist.CustomizeTemplatesTask", "Could not customize");
				navigateToDashboard();
			}
		}
	};
	
	/**
	 * run() executes on the Timer thread, so it posts its work to the UI thread, where views and
	 * searchTask can be touched. Any earlier search is cancelled there, so only the newest text is
	 * searched.
	 */
	public class AutoCompleteTask extends TimerTask
	{
		@Override			
		public void run()
		{
			try {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (searchTask != null)
							searchTask.cancel(true);
						
						// Reads the field when the timer fires, not the text that scheduled it.
						searchTask = new SearchTemplatesTask(inputField.getText().toString());
						searchTask.startTask();
					}
				});					
			} catch (Exception e) {
				ChecklistLogger.exception("AddChecklist.AutoCompleteTask.run", e);
			}
		}
	}
	
	class SearchTemplatesTask extends ChecklistAsyncTask<Void, Void, Task> {
		
		String query;
		public SearchTemplatesTask(String query) {
			super();
			this.query = query;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Task doInBackground(Void... params) {				
			// Searches in the user's language within the fixed window start 0, limit 10.
			return templateController.searchTemplates(User.getUserLanguage(context), query, start, limit);
		}
		
		@Override
		protected void onPostExecute(Task result) {
			// A result replaces templates with a clone of its subtasks and records the query. No
			// result empties the list, creating it if needed, so old suggestions disappear once
			// the adapter is notified.
			if (result != null) {
				templates = TaskClone.clone(result.getSubTasks());
				lastquery = query;
			} else {
				if (templates != null)
					templates.clear();
				else
					templates = new ArrayList<Task>();
			}
			templatesAdapter.notifyDataSetChanged();
		}
	}
	
}
