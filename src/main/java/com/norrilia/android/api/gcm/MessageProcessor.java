/*
 * Applies one incoming change record to local data. process picks a handler by object type, and
 * each handler picks an action by the change's method name, reads the needed fields from the
 * change and calls the matching controller. The four controllers are created once per processor
 * and shared by all calls. Each handler returns the controller's boolean, or true for actions
 * accepted with no local work. Unknown methods and any exception are logged with the change and
 * give false rather than being thrown.
 */
package com.norrilia.android.api.gcm;

import android.content.Context;

import com.norrilia.android.api.parsers.models.ChangeJSON;
import com.norrilia.android.api.parsers.models.ContactJSON;
import com.norrilia.android.api.parsers.models.TaskJSON;
import com.norrilia.android.controllers.ContactController;
import com.norrilia.android.controllers.MediaController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.log.ChecklistLogger;

import java.util.List;
import java.util.Map;

public class MessageProcessor {
    Context context;
    TaskController taskController;
    MediaController mediaController;
    ContactController contactController;
    UserController userController;
    public MessageProcessor(Context context) {
        this.context = context;
        this.taskController = new TaskController(context);
        this.mediaController = new MediaController(context);
        this.contactController = new ContactController(context);
        this.userController = new UserController(context);

    }

    /**
     * Returns false, with nothing logged, for an object type other than task, contact, media and
     * user. The object type must not be null: a switch on a null String throws
     * NullPointerException, which is not caught here.
     */
    public boolean process(ChangeJSON change) {
        boolean result = false;
        String objtype = change.getObjType();
        switch (objtype) {
            case "task":
                result = this.processTask(change);
                break;
            case "contact":
                result = this.processContact(change);
                break;
            case "media":
                result = this.processMedia(change);
                break;
            case "user":
                result = this.processUser(change);
                break;
        }
        return result;
    }

    /**
     * Uses the change's object id as the task's external id for every method. A null method makes
     * the switch throw NullPointerException, which the catch below logs and turns into false.
     */
    private boolean processTask(ChangeJSON change) {
        boolean result = false;

        try {
            String extId = change.getObjId();
            switch (change.getMethod()) {
                // full hands the complete task JSON to processFull.
                case "full":
                    TaskJSON jTask = change.getFull();
                    result = this.taskController.processFull(extId, jTask);
                    break;
                // add creates a task from a name, parent id and position; e.g. a change with name
                // Milk, parent p1 and position 3 calls addExt(extId, p1, Milk, 3).
                case "add":
                    String name = change.getName();
                    int position = change.getPosition();
                    String parent = change.getParentId();
                    result = this.taskController.addExt(extId, parent, name, position);
                    break;
                case "status":
                    // status takes its new value from the change's to field.
                    int status = change.getTo();
                    result = this.taskController.updateStatusExt(extId, status);
                    break;
                case "importance":
                    int importance = change.getImportance();
                    result = this.taskController.updateImportanceExt(extId, importance);
                    break;
                case "name":
                    name = change.getName();
                    result = this.taskController.updateNameExt(extId, name);
                    break;
                case "notes":
                    String notes = change.getNotes();
                    result = this.taskController.updateNotesExt(extId, notes);
                    break;
                // move passes the destination parent and position, not the current ones.
                case "move":
                    String toParent = change.getToParentId();
                    int toPosition = change.getToPosition();
                    result = this.taskController.moveTaskExt(extId, toParent, toPosition);
                    break;
                // due forwards the date, time, reminder value and reminder term as strings, with
                // no parsing here.
                case "due":
                    String dueDate = change.getDate();
                    String dueTime = change.getTime();
                    String reminderValue = change.getReminderValue();
                    String reminderTerm = change.getReminderTerm();
                    result = this.taskController.updateDueExt(extId, dueDate, dueTime, reminderValue, reminderTerm);
                    break;
                case "repeat":
                    // repeat passes the change's type as the repeat interval and its when as the
                    // end date.
                    String repeatEvery = change.getType();
                    String repeatEndDate = change.getWhen();
                    result = this.taskController.updateRepeatExt(extId, repeatEvery, repeatEndDate);
                    break;
                // These methods count as handled and return true without touching local data.
                case "link":
                    result = true;
                    break;
                case "unlink":
                    result = true;
                    break;
                // share and unshare pass the contact id together with the task id.
                case "share":
                    String contactIdShare = change.getContactId();
                    result = this.taskController.shareTaskExt(extId, contactIdShare);
                    break;
                case "unshare":
                    String contactIdUnShare = change.getContactId();
                    result = this.taskController.unShareTaskExt(extId, contactIdUnShare);
                    break;
                case "publish":
                    result = true;
                    break;
                case "unpublish":
                    result = true;
                    break;
                case "picture":
                    result = true;
                    break;
                case "removePicture":
                    result = true;
                    break;
                // media passes the ordered list of media ids for the task.
                case "media":
                    List<String> mediaOrder = change.getIds();
                    result = this.taskController.updateMediaExt(extId, mediaOrder);
                    break;
                // assign passes the account id that the task is assigned to.
                case "assign":
                    String extAccountId = change.getAccountId();
                    result = this.taskController.assignTaskExt(extId, extAccountId);
                    break;
                // property and language are also accepted with no local change.
                case "property":
                    result = true;
                    break;
                case "language":
                    result = true;
                    break;
                // An unknown method is logged as an exception and returns false.
                default:
                    ChecklistLogger.exception(new Exception("MessageProcessor.processTask:no such method:" + change.getMethod() + ":" + change));
                    break;
            }
        } catch (Exception e) {
            // Any exception from a getter or controller ends here and yields false; the message
            // includes the change's string form.
            ChecklistLogger.exception("MessageProcessor.processTask:"+change+":"+e.getMessage()+":"+e.getStackTrace());

        }
        return result;
    }

    /**
     * Reads the media details from the change's payload map rather than from typed getters.
     */
    private boolean processMedia(ChangeJSON change) {
        boolean result = false;

        try {
            Map<String, Object> media = change.getPayload();
            String extId = change.getObjId();
            switch (change.getMethod()) {
                // size must be stored as an Integer: a missing size fails to unbox with
                // NullPointerException, and another number type throws ClassCastException, both
                // caught below as false.
                case "upload":
                    String filename = (String) media.get("filename");
                    String caption = (String) media.get("caption");
                    int size = (Integer) media.get("size");
                    result = this.mediaController.uploadMediaExt(extId, filename, size, caption);
                    break;
                // reupload reads the same three payload fields as upload.
                case "reupload":
                    filename = (String) media.get("filename");
                    caption = (String) media.get("caption");
                    size = (Integer) media.get("size");
                    result = this.mediaController.reUploadMediaExt(extId, filename, size, caption);
                    break;
                case "delete":
                    // delete needs only the object id; the payload is not read.
                    result = this.mediaController.removeExt(extId);
                    break;
                default:
                    ChecklistLogger.exception(new Exception("MessageProcessor.processMedia:not such method:" + change.getMethod() + ":" + change));
                    break;
            }
        } catch (Exception e) {
            ChecklistLogger.exception("MessageProcessor.processMedia:"+change+":"+e.getMessage()+":"+e.getStackTrace());

        }
        return result;
    }

    /**
     * Contact changes pass either a whole contact object or, for decline, only the object id.
     */
    private boolean processContact(ChangeJSON change) {
        boolean result = false;
        try {
            switch (change.getMethod()) {
                case "invite":
                    ContactJSON contact = change.getContact();
                    result = this.contactController.inviteExt(contact);
                    break;
                case "accept":
                    contact = change.getContact();
                    result = this.contactController.acceptExt(contact);
                    break;
                case "decline":
                    String extId = change.getObjId();
                    result = this.contactController.declineExt(extId);
                    break;

                default:
                    ChecklistLogger.exception(new Exception("MessageProcessor.processContact:not such method:" + change.getMethod() + ":" + change));
                    break;
            }
        } catch (Exception e) {
            ChecklistLogger.exception("MessageProcessor.processContact:"+change+":"+e.getMessage()+":"+e.getStackTrace());

        }
        return result;
    }

    /**
     * User changes read no object id; field sets one named field to a string value.
     */
    private boolean processUser(ChangeJSON change) {
        boolean result = false;
        try {
            switch (change.getMethod()) {
                case "field":
                    String field = change.getField();
                    String value = change.getValue();
                    result = this.userController.setFieldExt(field, value);
                    break;
                // avatar and removeAvatar are accepted with no local change.
                case "avatar":
                    result = true;
                    break;
                case "removeAvatar":
                    result = true;
                    break;
                case "close":
                    // close reports the result of logging out.
                    result = this.userController.logout();
                    break;
                default:
                    ChecklistLogger.exception(new Exception("MessageProcessor.processUser:not such method:" + change.getMethod() + ":" + change));
                    break;
            }
        } catch (Exception e) {
            ChecklistLogger.exception("MessageProcessor.processUser:"+change+":"+e.getMessage()+":"+e.getStackTrace());

        }
        return result;
    }


}
