/*
 * Creates the starter checklists for a new account and fetches or customizes remote templates.
 * addWelcomeTemplates builds checklists from the configured subtask tree through
 * createWelcomeTemplateTasks, then imports server templates for the user's language at the
 * position that call returns. A WelcomeTask set through setProgress gets its maximum from both
 * counts and is advanced by increaseProgress; the controller itself is also handed to the import
 * parser as its progress receiver. The search, get and customize methods each run one server
 * command and turn its JSON into a Task, yielding null on failure; getTemplateByUrl keeps the raw
 * JSON so customizeTemplateByUrl can reuse it without an account.
 */
package com.norrilia.android.controllers;

import android.content.Context;

import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.activities.WelcomeTask;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.template.Customize;
import com.norrilia.android.api.commands.template.CustomizeByUrl;
import com.norrilia.android.api.commands.template.Get;
import com.norrilia.android.api.commands.template.GetByUrl;
import com.norrilia.android.api.commands.template.GetMultiple;
import com.norrilia.android.api.commands.template.List;
import com.norrilia.android.api.parsers.ChecklistsParserJson;
import com.norrilia.android.api.parsers.TemplateParserJson;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.config.ChecklistTemplateConfiguration;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Original;
import com.norrilia.android.models.Task;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class TemplateController {

	/**
	 * Resource key for the tutorial checklist: it is resolved to a display name and also matched
	 * against configuration names, to place the tutorial first and to find it in addTutorial.
	 */
	public static final String TEMPLATES_TUTORIAL_CHECKLIST_NAME = "templates.tutorial.checklist.name";

	private Context context;

	/**
	 * Optional; when null, steps are still counted but not shown.
	 */
	private WelcomeTask progress;

	private int totalItems;
	/**
	 * Steps done so far; never reset, so one instance keeps counting across calls.
	 */
	private int count;

	private TaskController taskController;

	public TemplateController(Context context) {
		this.context = context;
		taskController = new TaskController(context);
	}

	/**
	 * The local WELCOME_CREATED flag is written before any work. A missing user, an already-set
	 * user setting or missing configuration therefore returns false, and so do later calls. An
	 * exception clears the flag so a later call tries again, and the method then returns true, as
	 * it does after a full run.
	 */
	public boolean addWelcomeTemplates() {

		boolean result = false;

		boolean welcomeCreated = Globals.getBoolean("WELCOME_CREATED", false, context);
		if (!welcomeCreated) {
			try {

				Globals.saveBoolean("WELCOME_CREATED", true, context);

				User user = User.getInstance(context);

				if (user == null) {
					return result;
				}

				// Written at the end of a full run, this setting stops a repeat import even when
				// the local flag is unset.
				String flag = user.getSetting("welcome_templates_added");
				if ("true".equals(flag)) {
					return result;
				}

				AppConfig appConfig = AppConfigManager.getAppConfig(context);

				ChecklistTemplateConfiguration templates = appConfig.getChecklistTemplates();
				if (templates == null) {
					return result;
				}

				Task parent = null;

				String lang = User.getUserLanguage(context);
				
				//calc count of all parsed items including welcome templates.
				//it will be needed for progressbar display
				
				int subTaskCount = 0;
				if (templates!=null && templates.getSubTasks()!=null) {
					subTaskCount = templates.getSubTasks().size(); 
				}
				
				// Counted with the user's language mapped to "nl" or "en", as the import below uses
				// it; both counts together form the progress bar maximum.
				int comCount = calcComCount(templates, "nl".equals(lang) ? lang : "en");
				totalItems = comCount + subTaskCount;
				
				// Set before any task is created, so every later increment is measured against it.
				if (progress!=null) {
					progress.setMax(totalItems);
				}
				

				// The returned checklist count is where the imported templates start.
				int position = createWelcomeTemplateTasks(parent, templates);

				if (!"nl".equals(lang)) {
					lang = "en";
				}
				importChecklistComTemplates(position, templates.getTemplates(), lang);
				UserController userController = new UserController(context);
				// Stored on the user and queued without sending at once; this is the setting
				// checked above.
				userController.setSettings("welcome_templates_added", "true", false);

			} catch (Exception e) {
				Globals.saveBoolean("WELCOME_CREATED", false, context);
			}

			result = true;
		}

		return result;
	}
	
	/**
	 * Counts the comma-separated template ids for the language, e.g. "12,40,7" gives 3; no
	 * templates or no entry for the language gives 0.
	 */
	private int calcComCount(ChecklistTemplateConfiguration templates, String lang) {
		
		int result = 0;
		
		if (templates!=null && templates.getTemplates()!=null) {
	
			String ids = templates.getTemplates().get(lang);
			
			if (ids!=null) {
	
				String[] split = ids.split(",");
				
				if (split!=null) {
					result = split.length;
				}
			}
		}
		
		return result;
	}

	/**
	 * Creates one task per subtask configuration, recursing with each new task as parent, and
	 * returns the running checklist count. Only the top level skips names that already exist and
	 * advances progress. Example: with 3 existing checklists and two new top-level entries, they
	 * go to positions 3 and 4 and 5 is returned; a tutorial entry would go to 0 but still add to
	 * the count. Each entry has its own try, so a failing one is skipped and the rest still run.
	 */
	private int createWelcomeTemplateTasks(Task parent, ChecklistTemplateConfiguration config) {

		TaskDAO taskDao = new TaskDAO(context);
		int checklists = taskDao.getChecklistsCount();

		for (ChecklistTemplateConfiguration template : config.getSubTasks()) {

			try {
				// The configured name is a resource key; its localized text is both the task name
				// and the duplicate check.
				String name = StringUtils.getResource(template.getName(), context);

				if (parent == null) {
					if (taskController.isChecklistExists(name)) {
						continue;
					}
				}

				int pos = checklists;
				if ((template.getName().equals(TEMPLATES_TUTORIAL_CHECKLIST_NAME))) {
					// put it at the top
					pos = 0;
				}

				// Sync is on unless the configuration says "never".
				Task task = taskController.add(parent, name, pos, !"never".equals(template.getSync()));

				if (task != null) {
					// Counted only when add returns a task, so skipped entries don't shift later
					// positions.
					checklists++;
				}

				if (template.getNotes() != null) {
					String notes = StringUtils.getResource(template.getNotes(), context);
					taskController.updateNotes(task, notes);
				}

				if ("10".equals(template.getImportant())) {
					taskController.updateImportance(task, Task.Importance_HIGH);
				}

				/* UPDATING ITEM STATUS */
				if ("1".equals(template.getStatus())) {
					taskController.updateStatus(parent, pos, Task.STATUS_COMPLETED);
				}

				// Due date is today plus the configured days at the current clock time: "2" at
				// 14:30 gives the day after tomorrow at 14:30. A non-numeric value throws inside
				// the inner try, so the task is kept without a due date.
				String sDueDateDays = template.getDueDateDays();
				if (sDueDateDays != null && !"".equals(sDueDateDays)) {
					int daysAhead;
					try {
						daysAhead = Integer.parseInt(sDueDateDays);
						Calendar cal = Calendar.getInstance();
						cal.add(Calendar.DAY_OF_MONTH, daysAhead);

						SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
						SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.US);

						String date = dateFormatter.format(cal.getTime());
						String time = timeFormatter.format(cal.getTime());

						// Only when the due date is saved, an alarm is set for that same instant,
						// with the task id in both id arguments.
						if (taskController.updateDueDate(task, date, time)) {
							RemindersController.createAlarm(context, RemindersController.INVALID_INT, (int) task.getId(), (int) task.getId(),
									cal.getTimeInMillis());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				createWelcomeTemplateTasks(task, template);

				// Only top-level checklists are steps, matching subTaskCount in the total.
				if (parent == null) {
					increaseProgress();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return checklists;
	}

	/**
	 * Fetches every id for the language with one GetMultiple call and parses the result into
	 * checklists from position on. A network error or a false result imports nothing; parse errors
	 * are printed and swallowed.
	 */
	private void importChecklistComTemplates(int position, Map<String, String> templates, String lang) {
		if (templates != null) {
			String lTemplates = templates.get(lang);
			if (lTemplates != null) {

				GetMultiple command = new GetMultiple(lTemplates);
				try {
					boolean executed = command.execute(context);
					if (executed) {
						ChecklistsParserJson parser = new ChecklistsParserJson(command.getResult(), new TaskDAO(context), context);
						parser.setPosition(position);
						parser.setProgress(this);
						try {
							parser.parseChecklistTemplates(false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
					return;
				}
			}
		}
	}

	/**
	 * Null on network error, a failed command or a parse error.
	 */
	public Task searchTemplates(String language, String keywords, int start, int max) {

		Task result = null;

		List command = new List(language, keywords, start, max);
		try {
			boolean executed = command.execute(context);
			if (executed) {
				TemplateParserJson parser = new TemplateParserJson(command.getResult());
				try {
					result = parser.parseTemplates();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			return result;
		}

		return result;
	}

	public Task getTemplate(String templateId) {

		Task result = null;

		Get command = new Get(templateId);
		try {
			boolean executed = command.execute(context);
			if (executed) {
				TemplateParserJson parser = new TemplateParserJson(command.getResult());
				try {
					result = parser.parseTemplate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			return result;
		}

		return result;
	}

	/**
	 * Parses the Customize result with parseChecklistTemplate(true); parse errors are logged with
	 * the id, network or credential errors give null.
	 */
	public Task customizeTemplate(String templateId) {

		Task result = null;

		Customize command = new Customize(templateId);
		try {
			boolean executed = command.execute(context);
			if (executed) {
				ChecklistsParserJson parser = new ChecklistsParserJson(command.getResult(), new TaskDAO(context), context);
				try {
					result = parser.parseChecklistTemplate(true);
				} catch (Exception e) {
					ChecklistLogger.exception("TemplateController.customizeTemplate.parse:" + templateId, e);
				}
			}
		} catch (IOException | BadCredentials e) {
			return result;
		}

		return result;
	}

	/**
	 * The raw JSON is kept on the returned task for customizeTemplateByUrl to use without an
	 * account; a parse error, or a null parse result failing at setOriginalJson, yields null.
	 */
	public Task getTemplateByUrl(String url) {

		Task result = null;

		GetByUrl command = new GetByUrl(url);
		boolean executed = command.execute(context);
		if (executed) {
			TemplateParserJson parser = new TemplateParserJson(command.getResult());
			try {
				result = parser.parseTemplate();
				result.setOriginalJson(command.getResult());
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
		}

		return result;
	}

	/**
	 * Needs a template with an Original, as getTemplateByUrl returns. With an account the server
	 * customizes the url and the parser gets true; without one the cached JSON is parsed with
	 * false. Any failure yields null.
	 */
	public Task customizeTemplateByUrl(Task template) {

		Task result = null;

		if (template != null) {
			Original original = template.getOriginal();
			if (original != null) {

				String url = original.getTemplateUrl();

				String json = null;

				boolean hasAccount = User.isHasAccount(context);

				if (hasAccount) {

					// in online case do normal customize by url call

					CustomizeByUrl command = new CustomizeByUrl(url);
					try {
						boolean executed = command.execute(context);
						if (executed) {
							json = command.getResult();
						} else {
							return result;
						}
					} catch (IOException | BadCredentials e) {
						return result;
					}
				}
				else {

					// in offline case reuse cached JSON

					json = template.getOriginalJson();
				}

				ChecklistsParserJson parser = new ChecklistsParserJson(json, new TaskDAO(context), context);
				try {
					result = parser.parseChecklistTemplate(hasAccount);
				} catch (Exception e) {
					ChecklistLogger.exception("TemplateController.customizeTemplateByUrl.parse:" + url, e);
				}
			}
		}

		return result;
	}

	/**
	 * Unless the user setting marks the tutorial deleted, wraps its configuration in a new
	 * one-entry configuration so createWelcomeTemplateTasks builds only it, skipping it if a
	 * checklist of that name exists.
	 */
	public void addTutorial() {

		User user = User.getInstance(context);

		if (user != null) {
			String flag = user.getSetting("mobile_tutorial_deleted");
			if (!"true".equals(flag)) {

				AppConfig appConfig = AppConfigManager.getAppConfig(context);

				ChecklistTemplateConfiguration templates = appConfig.getChecklistTemplates();

				if (templates != null) {
					ChecklistTemplateConfiguration tutorial = templates.getSub(TEMPLATES_TUTORIAL_CHECKLIST_NAME);
					if (tutorial != null) {

						Task parent = null;

						ChecklistTemplateConfiguration config = new ChecklistTemplateConfiguration();
						config.getSubTasks().add(tutorial);

						createWelcomeTemplateTasks(parent, config);
					}
				}
			}
		}
	}

	/*
	 * progress callbacks
	 */

	public void setProgress(WelcomeTask welcomeTask) {
		progress = welcomeTask;
	}

	/**
	 * The count passed on is absolute, so the bar shows steps done out of totalItems.
	 */
	public void increaseProgress() {
		
		count++;

		if (progress != null) {
			progress.updateProgress(count);
		}
	}
}
