/*
 * Turns checklist JSON into Task rows stored through TaskDAO, recursing into subtasks so that each
 * child gets its parent's id and is added to the parent's in-memory subtask list. saveTask stores
 * server checklists: it resolves status, importance, due date, owner, assignee and sharing to
 * local values, then schedules reminders. The template methods create open tasks from templates
 * and, when not customized, queue Add and Notes commands on the SyncManager. Contact lookups go
 * through the ContactCache when one was given, and otherwise through ContactDAO. The position
 * counter is shared across template calls, so setPosition should come before a batch.
 */
package com.norrilia.android.api.parsers;

import android.content.Context;
import android.util.Log;

import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.SyncManager;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.task.Add;
import com.norrilia.android.api.commands.task.Notes;
import com.norrilia.android.api.parsers.models.ContactCache;
import com.norrilia.android.api.parsers.models.TaskJSON;
import com.norrilia.android.api.parsers.models.TasksJSON;
import com.norrilia.android.controllers.RemindersController;
import com.norrilia.android.controllers.TemplateController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Task;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChecklistsParserJson extends JsonParser {

    Context context;

    TaskDAO taskDAO;

    ContactDAO contactDAO;

    /**
     * Set only by the TasksJSON constructor; parseChecklists returns false without it.
     */
    TasksJSON tasks;

    /**
     * When null, the three lookup methods at the end fall back to contactDAO.
     */
    ContactCache contactCache;

    /**
     * Created only by the second and third constructors; the template methods need it to queue
     * commands.
     */
    SyncManager syncManager;

    /**
     * The user's own account id, loaded in parseChecklists. An owner or assignee equal to it maps
     * to 0, and a shared account equal to it is dropped.
     */
    private String accountId;

    /**
     * Next position for non-customized templates: each such checklist takes the current value and
     * then increments it.
     */
    private int position = 0;

    /**
     * Must be set through setProgress before parseChecklistTemplates, which calls increaseProgress
     * after each checklist.
     */
    private TemplateController progress;

    /**
     * Raw text read by the template methods; set only by the String constructor.
     */
    String json;

    /**
     * Builds its own TaskDAO and ContactDAO but no SyncManager, and leaves tasks and json unset.
     */
    public ChecklistsParserJson(Context context) {
        this.context = context;
        this.taskDAO = new TaskDAO(context);
        this.contactDAO = new ContactDAO(context);
    }

    /**
     * Used for server checklists. The given cache resolves contacts, and this constructor creates
     * no ContactDAO.
     */
    public ChecklistsParserJson(TasksJSON tasks, TaskDAO taskDAO, ContactCache contactCache, Context context) {
        this.tasks = tasks;
        this.taskDAO = taskDAO;
        this.contactCache = contactCache;
        this.context = context;
        syncManager = new SyncManager(context);
    }

    /**
     * Used for template parsing from raw JSON. No contact cache or ContactDAO is set here.
     */
    public ChecklistsParserJson(String json, TaskDAO taskDAO, Context context) {
        this.json = json;
        this.taskDAO = taskDAO;
        this.context = context;
        syncManager = new SyncManager(context);
    }

    /**
     * Saves each top-level checklist under a blank placeholder Task, whose id each checklist
     * copies as its parentId. saveTask catches its own errors, so the loop continues past a failed
     * checklist and still returns true.
     */
    public boolean parseChecklists() throws Exception {
        boolean ret = false;
        Task parent = new Task();
        try {
            // Loaded first because saveTask compares owner, assignee and shared account ids
            // against it.
            this.accountId = User.getAccountId(context);

            if (tasks == null) {
                return ret;
            }
            for (TaskJSON checklist : this.tasks.getTasks()) {
                saveTask(checklist, parent);
            }
            ret = true;
        } catch (Exception e) {
            throw new Exception("Could not parse Checklists:" + e.getMessage());
        }
        return ret;
    }

    /**
     * Reads the stored json as a TasksJSON list and creates each template checklist. A failure in
     * one checklist is printed and the loop moves on, while a failure reading the JSON is only
     * logged.
     */
    public void parseChecklistTemplates(boolean customized) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            TasksJSON tasks = mapper.readValue(json, TasksJSON.class);
            if (tasks != null) {
                for (TaskJSON jTask : tasks.getTasks()) {
                    try {
                        parseChecklistTemplate(jTask, customized);
                        progress.increaseProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(ChecklistsParserJson.class.toString(), "Parsing did not work:" + e.getMessage());
        }
    }

    /**
     * Returns null when a non-customized template's name already exists as a checklist
     * (getChecklistId above -1), so existing checklists are not duplicated. Customized templates
     * keep their server id and position; others take the next value of the shared position
     * counter. On any exception it logs and returns the task as built so far.
     */
    private Task parseChecklistTemplate(TaskJSON jTask, boolean customized) {
        Task task = new Task();
        try {
            String name = jTask.getName();
            if (!customized && taskDAO.getChecklistId(name) > -1) {
                task = null;
            } else {

                if (customized) {
                    task.setExtId(jTask.getId());
                    task.setPosition(jTask.getPosition());
                } else {
                    task.setPosition(position++);
                }
                task.setName(name);
                task.setStatus(Task.STATUS_OPEN);
                task.setNotes(jTask.getNotes());
                task.setSubtasksCount(jTask.getSubTasksCount());
                task.setOwnerId(0L);
                task.setAssignedTo(0L);
                task.setParentId(0L);

                // The DAO result replaces the local task, so the Add command carries the id
                // assigned on save.
                task = taskDAO.addTask(task, customized);
                // Customized templates are not queued for sync. Only locally created ones send
                // Add, plus Notes when the notes are not empty.
                if (!customized) {
                    Command command = new Add(task.getId(), task.getParentId(), task.getName(), task.getPosition());
                    syncManager.add(command, false);
                    if (!StringUtils.isEmpty(task.getNotes())) {
                        Command command1 = new Notes(task.getId(), task.getNotes());
                        syncManager.add(command1, false);
                    }
                }

                TaskJSON.Subtasks subtasks = jTask.getSubTasks();
                // getSubTasks is used without a null check, so a template with no subtasks object
                // ends in the catch after the checklist has already been stored.
                List<TaskJSON> tasks = subtasks.getTasks();
                if (tasks != null) {
                    for (TaskJSON t : tasks) {
                        parseTaskTemplate(t, task, customized);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(ChecklistsParserJson.class.toString(), "Parsing did not work:" + e.getMessage());
        }
        return task;
    }

    /**
     * Stores one template subtask under parent and recurses into its children. An error is logged
     * and stops only this branch; siblings and ancestors that were already saved stay saved.
     */
    private void parseTaskTemplate(TaskJSON jTask, Task parent, boolean customized) {
        Task task = new Task();
        try {
            if (customized) {
                task.setExtId(jTask.getId());
            }
            task.setName(jTask.getName());
            task.setPosition(jTask.getPosition());
            task.setNotes(jTask.getNotes());
            task.setOwnerId(0L);
            task.setAssignedTo(0L);
            task.setSubtasksCount(jTask.getSubTasksCount());

            task.setParentId(parent.getId());
            // The pre-save object goes into the parent's list. task is then reassigned to what
            // addTask returns, and that object becomes the parent in the recursion.
            parent.getSubTasks().add(task);

            task = taskDAO.addTask(task, customized);
            if (!customized) {
                Command command = new Add(task.getId(), task.getParentId(), task.getName(), task.getPosition());
                syncManager.add(command, false);
                if (!StringUtils.isEmpty(task.getNotes())) {
                    Command command1 = new Notes(task.getId(), task.getNotes());
                    syncManager.add(command1, false);
                }
            }

            TaskJSON.Subtasks subtasks = jTask.getSubTasks();
            List<TaskJSON> tasks = subtasks.getTasks();
            if (tasks != null) {
                for (TaskJSON t : tasks) {
                    parseTaskTemplate(t, task, customized);
                }
            }
        } catch (Exception e) {
            Log.e(ChecklistsParserJson.class.toString(), "Parsing did not work:" + e.getMessage());
        }
    }

    /**
     * Same flow as the TaskJSON variant, but reads the stored json with org.json as a single
     * checklist object. When customized, getInt makes position and subTasksCount required. Unlike
     * the other variant, it always saves with customized set to false.
     */
    public Task parseChecklistTemplate(boolean customized) {
        Task task = new Task();
        try {

            JSONObject jTask = new JSONObject(json);
            String name = jTask.optString("name");
            if (!customized && taskDAO.getChecklistId(name) > -1) {
                task = null;
            } else {
                if (customized) {
                    task.setExtId(getJsonOptString(jTask, "id"));
                    task.setPosition(jTask.getInt("position"));
                    task.setSubtasksCount(jTask.getInt("subTasksCount"));
                } else {
                    task.setPosition(position++);
                }

                task.setName(name);
                task.setStatus(Task.STATUS_OPEN);
                task.setNotes(getJsonOptString(jTask, "notes"));

                String mediaIds = getJsonOptString(jTask, "medias");
                if ((mediaIds != null) && !StringUtils.equals("[]", mediaIds)) {
                    task.setMediaIds(mediaIds);
                }

                task.setOwnerId(0L);
                task.setAssignedTo(0L);
                task.setParentId(0L);

                task = taskDAO.addTask(task, false);
                if (!customized) {
                    Command command = new Add(task.getId(), task.getParentId(), task.getName(), task.getPosition());
                    syncManager.add(command, false);
                    if (!StringUtils.isEmpty(task.getNotes())) {
                        Command command1 = new Notes(task.getId(), task.getNotes());
                        syncManager.add(command1, false);
                    }
                }

                // getJSONObject requires a tasks object: a missing one throws and is logged after
                // the checklist was stored. A missing inner tasks array just means there are no
                // subtasks.
                JSONObject tasks = jTask.getJSONObject("tasks");
                JSONArray subtasks = tasks.optJSONArray("tasks");

                if (subtasks != null) {
                    for (int i = 0; i < subtasks.length(); i++) {
                        parseTaskTemplate(subtasks.getJSONObject(i), task, customized);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(ChecklistsParserJson.class.toString(), "Parsing did not work:" + e.getMessage());
        }
        return task;
    }

    /**
     * org.json counterpart of the subtask parser: name and notes go through getJsonOptString, so a
     * JSON null becomes null. position and subTasksCount must be present, otherwise the catch
     * skips the subtask before it is saved.
     */
    private void parseTaskTemplate(JSONObject jTask, Task parent, boolean customized) {
        Task task = new Task();
        try {
            if (customized) {
                task.setExtId(getJsonOptString(jTask, "id"));
            }
            task.setName(getJsonOptString(jTask, "name"));
            task.setPosition(jTask.getInt("position"));
            task.setNotes(getJsonOptString(jTask, "notes"));
            task.setSubtasksCount(jTask.getInt("subTasksCount"));

            String mediaIds = getJsonOptString(jTask, "medias");
            // medias is kept as raw text: for example, [12,15] is stored as that text, while []
            // leaves the media ids unset.
            if ((mediaIds != null) && !StringUtils.equals("[]", mediaIds)) {
                task.setMediaIds(mediaIds);
            }

            task.setOwnerId(0L);
            task.setAssignedTo(0L);

            task.setParentId(parent.getId());

            parent.getSubTasks().add(task);

            task = taskDAO.addTask(task, customized);
            if (!customized) {
                Command command = new Add(task.getId(), task.getParentId(), task.getName(), task.getPosition());
                syncManager.add(command, false);
                if (!StringUtils.isEmpty(task.getNotes())) {
                    Command command1 = new Notes(task.getId(), task.getNotes());
                    syncManager.add(command1, false);
                }
            }

            JSONObject tasks = jTask.getJSONObject("tasks");
            JSONArray subtasks = tasks.optJSONArray("tasks");

            if (subtasks != null) {
                for (int i = 0; i < subtasks.length(); i++) {
                    parseTaskTemplate(subtasks.getJSONObject(i), task, customized);
                }
            }
        } catch (Exception e) {
            Log.e(ChecklistsParserJson.class.toString(), "Parsing did not work:" + e.getMessage());
        }
    }

    /**
     * Copies one server task, resolves local ids and saves it with customized set to true. It then
     * schedules due-date and repeat alarms from the saved task and recurses into subtasks. Any
     * exception is logged through ChecklistLogger, and the method returns whatever task it holds,
     * which may be unsaved or null.
     */
    public Task saveTask(TaskJSON jTask, Task parent) {
        Task task = new Task();
        try {

            task.setExtId(jTask.getId());
            task.setName(jTask.getName());
            // only 1 and -1 are kept, any other status becomes 0
            int status = jTask.getStatus();
            if (status != Task.STATUS_COMPLETED && status != Task.STATUS_DELETED) {
                status = Task.STATUS_OPEN;
            }
            task.setStatus(status);
            // only 10 is kept, any other importance becomes 0
            int importance = jTask.getImportance();
            if (importance != Task.Importance_HIGH) {
                importance = Task.Importance_LOW;
            }
            task.setImportance(importance);
            // The due date is parsed and reformatted with the same formatter to normalise it. A
            // date that can't be parsed is left unset, while dueDateTime is still copied.
            String dueDate = jTask.getDueDate();
            if (!StringUtils.isEmpty(dueDate)) {
                try {
                    Date d = RemindersController.taskDateFormatter.parse(dueDate);
                    dueDate = RemindersController.taskDateFormatter.format(d);
                    task.setDueDate(dueDate);
                } catch (Exception e) {
                }
            }
            task.setDueDateTime(jTask.getDueDateTime());
            task.setReminderType(jTask.getReminderType());
            task.setReminderWhen(jTask.getReminderWhen());
            task.setPosition(jTask.getPosition());
            task.setNotes(jTask.getNotes());
            task.setSubtasksCount(jTask.getSubTasksCount());
            task.setMediaIds(jTask.getMedias());

            String ownerId = jTask.getOwnerId();
            String sharedContacts = jTask.getSharedContacts();
            updateSharedContacts(task, sharedContacts);
            String sharedAccounts = jTask.getSharedAccounts();
            updateSharedAccounts(task, sharedAccounts);
            // An owner equal to the current account, or one with no local contact, is stored as 0;
            // otherwise the local contact id is used. For example, an owner found as contact 7
            // gives ownerId 7.
            if (StringUtils.equals(accountId, ownerId)) {
                task.setOwnerId(0L);
            } else {
                Long contactId = getIdByAccountId(ownerId);
                if (contactId == null) {
                    task.setOwnerId(0L);
                } else {
                    task.setOwnerId(contactId);
                }
            }
            setAssignTo(jTask, task);

            // parent.getId() is read when this line runs, so a parent that has not been saved
            // yields its unsaved id here.
            task.setParentId(parent.getId());
            parent.getSubTasks().add(task);

            // The returned object replaces task, so the alarms and the child tasks use the saved
            // copy and its id.
            task = taskDAO.addTask(task, true);
            if (task == null) {
                throw new Exception("ChecklistsParserJson.saveTask:Saving did not work:Got empty task:" + jTask);
            }

            if (task.hasDueDateReminder()) {
                RemindersController.createDueDateAlarm(context, task);
            }

            if (task.hasRepeatReminder()) {
                RemindersController.createRepeatAlarm(context, task);
            }

            TaskJSON.Subtasks subTasks = jTask.getSubTasks();
            if (subTasks != null && subTasks.getTasks() != null) {
                for (TaskJSON sub : subTasks.getTasks()) {
                    saveTask(sub, task);
                }
                // Empties the model's subtask list once its children are stored, so later readers
                // of this TaskJSON see no subtasks.
                subTasks.getTasks().clear();
            }
        } catch (Exception e) {
            ChecklistLogger.exception("ChecklistsParserJson.saveTask:Saving did not work:" + (task == null ? "empty task" : task.toString()) + ":" + e.toString(), e);
        }
        return task;
    }

    /**
     * The assignee is 0 when it is missing or is the current account. Otherwise the matching
     * contact supplies both the id and the avatar, and an unknown account falls back to 0 with an
     * error log.
     */
    protected void setAssignTo(TaskJSON jTask, Task task) {
        String sAssignedTo = jTask.getAssignedTo();
        if (sAssignedTo == null || StringUtils.equals(sAssignedTo, accountId)) {
            task.setAssignedTo(0L);
        } else {
            Contact contact = loadByAccountId(sAssignedTo);
            if (contact == null) {
                task.setAssignedTo(0L);
                Log.e("ChecklistsParserJson.parseTask", "Cannot find assignedTo:" + sAssignedTo + ":task:" + task);
            } else {
                task.setAssignedTo(contact.getId());
                task.setAssignedToAvatar(contact.getSmartAvatar());
            }
        }
    }

    /**
     * Splits a comma list and trims spaces around the commas: "a1 , b2" gives a1 and b2. The
     * current account is skipped, and unknown ids are logged and dropped. An empty input yields an
     * empty list, which is still set on the task.
     */
    private void updateSharedAccounts(Task task, String extIds) {
        List<Long> sharedAccountIds = new ArrayList<Long>();
        if (!StringUtils.isEmpty(extIds)) {
            List<String> lExtIds = Arrays.asList(extIds.split("\\s*,\\s*"));
            for (String extId : lExtIds) {
                if (!StringUtils.equals(extId, accountId)) {
                    Long id = getIdByAccountId(extId);
                    if (id == null) {
                        Log.e("ChecklistsParserJson", "updateSharedAccounts.Could not find internal id:" + extId + ":Task:" + task);
                    } else {
                        sharedAccountIds.add(id);
                    }
                }
            }
        }
        task.setShareAccountIds(sharedAccountIds);
    }

    /**
     * Same comma splitting as the accounts version, but it resolves contact ids and does not
     * filter out the current account.
     */
    private void updateSharedContacts(Task task, String extIds) {
        List<Long> sharedContactIds = new ArrayList<Long>();
        if (!StringUtils.isEmpty(extIds)) {
            List<String> lExtIds = Arrays.asList(extIds.split("\\s*,\\s*"));
            for (String extId : lExtIds) {
                Long id = getIdByContactId(extId);
                if (id == null) {
                    Log.e("ChecklistsParserJson", "updateSharedContacts.Could not find internal id:" + extId + ":Task:" + task);
                } else {
                    sharedContactIds.add(id);
                }
            }
        }
        task.setShareContactIds(sharedContactIds);
    }

    /**
     * Sets the next position that the non-customized template parsers hand out.
     */
    public void setPosition(int position) {
        this.position = position;
    }


    public void setProgress(TemplateController progress) {
        this.progress = progress;
    }

    /**
     * The three lookups prefer the contact cache when one is present and otherwise query
     * ContactDAO. Callers treat a null result as not found.
     */
    public Long getIdByContactId(String contactId) {
        return contactCache == null ? contactDAO.getIdByContactId(contactId) : contactCache.getIdByContactId(contactId);
    }

    public Long getIdByAccountId(String accountId) {
        return contactCache == null ? contactDAO.getIdByAccountId(accountId) : contactCache.getIdByAccountId(accountId);
    }

    public Contact loadByAccountId(String accountId) {
        return contactCache == null ? contactDAO.loadByAccountId(accountId) : contactCache.loadByAccountId(accountId);
    }
}
