/*
 * Turns template JSON into a tree of Task objects. Both public entry points parse the stored
 * string and hand each task object to the recursive parseTask, which builds a Task, attaches it to
 * the given parent's sub-task list and then recurses into its children. A throwaway parent Task
 * collects the top level: parseTemplates returns that holder itself, while parseTemplate unwraps
 * its single child. Errors inside parseTask are logged and swallowed per task, so only malformed
 * top-level JSON or a missing top-level array makes the public methods throw.
 */
package com.norrilia.android.api.parsers;

import android.util.Log;

import com.norrilia.android.models.Original;
import com.norrilia.android.models.Task;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateParserJson extends JsonParser {

    /**
     * Raw JSON text. Each public method parses it anew, so calling both methods, or one of them
     * twice, yields independent trees.
     */
    private String json;

    public TemplateParserJson(String json) {
        this.json = json;
    }

    /**
     * Parses a array of Checklists
     *
     * @return a Task with a child Task list that contains all top Tasks
     */
    public Task parseTemplates() throws Exception {

        // The holder stays unnamed. Its sub-task list is the result, and its id becomes the
        // parentId of each top-level task.
        Task parent = new Task();
        try {
            JSONObject jParser = new JSONObject(json);

            // The array under "tasks" is required: if it is absent, getJSONArray throws and the
            // catch below rewraps the message. An empty array returns the holder with no
            // sub-tasks.
            JSONArray jChecklists = jParser.getJSONArray("tasks");

            for (int i = 0; i < jChecklists.length(); i++) {
                JSONObject jChecklist = jChecklists.getJSONObject(i);
                parseTask(jChecklist, parent);
            }

            return parent;
        } catch (Exception e) {
            // Only the message of the caught exception is carried into the new one; its type and
            // stack trace are dropped.
            throw new Exception("Could not parse Templates:" + e.getMessage());
        }

    }

    /**
     * Parse one Single Template
     *
     * @return a Task, or null if the template did not yield exactly one task
     */
    public Task parseTemplate() throws Exception {

        Task parent = new Task();
        try {
            JSONObject jParser = new JSONObject(json);

            // The root object itself is the one template, so the holder gets at most one child. A
            // template whose required fields fail to parse is logged inside parseTask and leaves
            // zero children, which yields null.
            parseTask(jParser, parent);
            if (parent.getSubTasks().size() == 1) {
                return parent.getSubTasks().get(0);
            }

            return null;
        } catch (Exception e) {
            throw new Exception("Could not parse Template:" + e.getMessage());
        }
    }


    /**
     * Parse JSON recursively
     */
    private void parseTask(JSONObject jTask, Task parent) {
        final String TAG_STATUS = "status";
        final String TAG_TASK_ID = "id";
        final String TAG_TASK_NAME = "name";
        final String TAG_DUE_DATE = "dueDate";
        final String TAG_DUE_TIME = "dueTime";
        final String TAG_REMINDER_WHEN = "reminderWhen";
        final String TAG_REMINDER_TYPE = "reminderType";
        final String TAG_IMPORTANCE = "importance";
        final String TAG_POSITION = "position";
        final String TAG_NOTES = "notes";
        final String TAG_PICTURE = "picture";
        final String TAG_EXCERPT = "excerpt";
        final String TAG_TIPS = "tips";
        final String TAG_URL = "url";
        final String TAG_ORIGINAL = "original";
        final String TAG_PUBLIC_TASKS_COUNT = "publicTasksCounter";
        final String TAG_PUBLIC_USERS_COUNT= "publicUsersCounter";
        final String TAG_MOBILE_FRIENDLY= "mobileFriendlyer";
        final String TAG_LANGUAGE = "language";
        final String TAG_SUBTASKS = "tasks";


        Task task = new Task();
        try {
            task.setExtId(jTask.optString(TAG_TASK_ID));
            task.setName(jTask.optString(TAG_TASK_NAME));
            // status, importance and position use getInt and are required. If any is missing or
            // not numeric, the exception fires before the task is added to its parent, so the task
            // and its whole subtree are dropped.
            int status = jTask.getInt(TAG_STATUS);
            // only 1 and -1 are kept, everything else becomes 0
            if (status != Task.STATUS_COMPLETED && status != Task.STATUS_DELETED) {
                status = Task.STATUS_OPEN;
            }
            task.setStatus(status);
            int importance = jTask.getInt(TAG_IMPORTANCE);
            // Importance has two levels: any value other than the high constant, for example a
            // medium or unknown code, is stored as the low constant.
            if (importance != Task.Importance_HIGH) {
                importance = Task.Importance_LOW;
            }
            task.setImportance(importance);
            task.setDueDate(getJsonOptString(jTask, TAG_DUE_DATE));
            task.setDueDateTime(getJsonOptString(jTask, TAG_DUE_TIME));
            task.setReminderType(getJsonOptString(jTask, TAG_REMINDER_TYPE));
            task.setReminderWhen(getJsonOptString(jTask, TAG_REMINDER_WHEN));
            task.setPosition(jTask.getInt(TAG_POSITION));
            task.setNotes(getJsonOptString(jTask, TAG_NOTES));
            task.setPicture(getJsonOptString(jTask, TAG_PICTURE));
            task.setLang(getJsonOptString(jTask, TAG_LANGUAGE));
            task.setExcerpt(getJsonOptString(jTask, TAG_EXCERPT));
            task.setTips(getJsonOptString(jTask, TAG_TIPS));
            task.setUrl(getJsonOptString(jTask, TAG_URL));
            // The counters and the flag are optional: optInt yields 0 and optBoolean false when
            // the key is absent.
            task.setPublicTasksCount(jTask.optInt(TAG_PUBLIC_TASKS_COUNT));
            task.setPublicUsersCount(jTask.optInt(TAG_PUBLIC_USERS_COUNT));
            task.setMobileFriendly(jTask.optBoolean(TAG_MOBILE_FRIENDLY));



            // The original block is optional. Without it, setOriginal is not called for this task.
            JSONObject jOriginal = jTask.optJSONObject(TAG_ORIGINAL);
            if (jOriginal!=null){
                final String TAG_CHANNEL_NAME = "channelName";
                final String TAG_CHANNEL_URL = "channelUrl";
                final String TAG_CHANNEL_IMAGE = "image";
                final String TAG_TEMPLATE_NAME = "templateName";
                final String TAG_TEMPLATE_URL = "templateUrl";
                Original original = new Original();
                original.setChannelName(getJsonOptString(jOriginal,TAG_CHANNEL_NAME));
                original.setChannelUrl(getJsonOptString(jOriginal,TAG_CHANNEL_URL));
                original.setImage(getJsonOptString(jOriginal,TAG_CHANNEL_IMAGE));
                original.setTemplateName(getJsonOptString(jOriginal,TAG_TEMPLATE_NAME));
                original.setTemplateUrl(getJsonOptString(jOriginal,TAG_TEMPLATE_URL));
                task.setOriginal(original);
            }

            // The task is attached before its children are read. A failure further down therefore
            // still leaves it in the tree, together with whatever children were parsed so far.
            task.setParentId(parent.getId());
            parent.getSubTasks().add(task);

            final String FAKE_KEY_ALL_TASKS = "tasks";
            // Children sit in an array named "tasks" inside an object also named "tasks".
            // getJSONObject requires that object: a task without it throws here, which is logged,
            // but the task was already attached above. A missing inner array just means no
            // children.
            JSONArray jSubtasks = jTask.getJSONObject(FAKE_KEY_ALL_TASKS).optJSONArray(TAG_SUBTASKS);
            if (jSubtasks != null) {
                // Each child recurses with this task as its parent. A failing child is logged and
                // skipped, while its siblings continue.
                for (int i = 0; i < jSubtasks.length(); i++) {
                    JSONObject jsonSeedTask = jSubtasks.getJSONObject(i);
                    parseTask(jsonSeedTask, task);
                }
            }

        } catch (Exception e) {
            // Swallowing the exception here keeps one bad task from aborting the whole tree; this
            // log line is the only trace of the failure.
            Log.e(TemplateParserJson.class.toString(), "Parsing did not work:" +e.getMessage());
        }
    }

}
