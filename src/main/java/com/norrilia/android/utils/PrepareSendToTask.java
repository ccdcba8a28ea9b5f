/*
 * Builds a SendToTask holding a subject line and an HTML body for sharing a task, both filled from
 * the "share" template of the app configuration. The template's subject and body values are names
 * of string resources looked up in the app package, and the resulting texts have their {task} and
 * {subtasks} placeholders replaced. The body lists the whole subtask tree, reloaded level by level
 * through TaskController, with HTML entities for indentation and completion marks.
 */
package com.norrilia.android.utils;

import android.content.Context;

import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.config.TemplateConfiguration;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.SendToTask;
import com.norrilia.android.models.Task;

/**
 * This class prepares a task for sharing.
 * Set up subject header and the body of the task you are sharing.
 *
 */
public class PrepareSendToTask {

    /**
     * Line break used inside the HTML body, both after each subtask entry and in place of every
     * newline of the resolved template.
     */
    final static private String NEW_LINE = "<br/>";

    private Context context;

    public PrepareSendToTask(Context context) {
        super();
        this.context = context;
    }

    /**
     * The subject is built before the body; when the app configuration is missing, both stay empty
     * strings.
     */
    public SendToTask prepare(Task task) {
        SendToTask sendToTask = new SendToTask();
        //load subtasks
        loadSubtasks(task);
        String subject = prepareShareSubject(task);
        sendToTask.setSubject(subject);
        String body = prepareShareBody(task);
        sendToTask.setBody(body);
        return sendToTask;
    }

    /**
     * Walks the task tree depth-first through TaskController, asking for each subtask of a loaded
     * list in turn; a null list ends that branch.
     */
    private void loadSubtasks(Task task) {
        TaskController taskController = new TaskController(context);
        Task tasksList = taskController.getTasksList(task.getId());
        if (tasksList != null) {
            for (int i = 0; i < tasksList.getSubTasksSize(); i++) {
                loadSubtasks(tasksList.getSubTaskAtPosition(i));
            }
        }
    }

    /**
     * Appends one HTML line per reachable task, starting with the task itself, then recurses into
     * its subtasks with level + 1, so children follow their parent in pre-order.
     */
    private void loadSubtasks(Task task, StringBuilder subtasksNames, int level) {
        TaskController taskController = new TaskController(context);
        Task tasksList = taskController.getTasksList(task.getId());
        if (tasksList != null) {
            // Indentation is three non-breaking spaces per level: level 0 gets none, level 2 gets
            // six.
            for (int i=0; i<level*3; i++) {
                subtasksNames.append("&nbsp;");
            }
            // Completed tasks get a check-mark entity, others an empty-box entity, followed by a
            // space before the name.
            if (tasksList.isCompleted()) {
                subtasksNames.append("&#x2713; ");
            } else {
                subtasksNames.append("&#x25fb; ");
            }
            subtasksNames.append(tasksList.getName());
            // Notes are added after " - " only when StringUtils reports them as non-empty.
            if (!StringUtils.isEmpty(tasksList.getNotes())) {
                subtasksNames.append(" - " + tasksList.getNotes());
            }
            subtasksNames.append(PrepareSendToTask.NEW_LINE);
            for (int i = 0; i < tasksList.getSubTasksSize(); i++) {
                loadSubtasks(tasksList.getSubTaskAtPosition(i), subtasksNames, level+1);
            }
        }
    }

    /**
     * Returns null for a null task and an empty string when no app configuration is found.
     */
    private String prepareShareSubject(Task task) {
        String subject = null;
            if (task == null) {
                subject = null;
            } else {
                subject = "";

                AppConfig appConfig = AppConfigManager.getAppConfig(context);
                if (appConfig != null) {
                    TemplateConfiguration template = appConfig.getTemplates().get("share");
                    subject = template.getSubject();
                    // The template value is a resource name, not text, so it is turned into a
                    // string resource id in the app package before the text is read.
                    int resId = context.getResources().getIdentifier(subject, "string", context.getPackageName());					
                    subject = context.getResources().getString(resId);
                    if (subject == null) {
                        ChecklistLogger.exception(null,new Exception("PrepareSendToTask.prepareShareSubject-got an empty subject:"
                            +"subject" + template.getSubject() + ":" + context.getPackageName()));
                        subject = "{task}";
                    }

                    String taskName = task.getName();
                    if (taskName == null) {
                        taskName = "";
                    }

                    // String.replace swaps every {task} occurrence, and a null task name becomes
                    // an empty string first.
                    subject = subject.replace("{task}", taskName);
                }
            }
        return subject;
    }

    private String prepareShareBody(Task task) {
        String body = null;
            if (task == null) {
                body = "";
            } else {
                body = "";
                AppConfig appConfig = AppConfigManager.getAppConfig(context);
                if (appConfig!=null){
                    TemplateConfiguration template = appConfig.getTemplates().get("share");
                    body = template.getBody();
                    int resId = context.getResources().getIdentifier(body, "string", context.getPackageName());					
                    body = context.getResources().getString(resId);

                    StringBuilder subtasksNames = new StringBuilder("");
                    // The tree starts at level 0 with the shared task itself, so the first line of
                    // {subtasks} is the task rather than a child.
                    loadSubtasks(task, subtasksNames, 0);

                    String taskName = task.getName();
                    if (taskName == null) {
                        taskName = "";
                    }

                    body = body.replace("{task}", taskName);
                    body = body.replace("{subtasks}", subtasksNames.toString());

                    // Runs after both substitutions, so newlines inside task names or notes become
                    // HTML breaks as well.
                    body = body.replace("\n", NEW_LINE);
                }

            }
        return body;
    }

}
