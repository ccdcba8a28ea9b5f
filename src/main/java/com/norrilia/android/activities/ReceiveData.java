/*
 * Turns text shared from another app into a new task in the "Inbox" checklist. onCreate handles
 * only ACTION_SEND with text/plain; any other action or type is logged and the user is sent to the
 * dashboard. If no task could be made, the activity goes back and closes.
 */
package com.norrilia.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.StringUtils;

public class ReceiveData extends BaseActivity {
		
	Context context;
	TaskController taskController;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        taskController = new TaskController(context);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action)) {
        	if ("text/plain".equals(type)) {
            	// On success, handleSendText has already navigated to the new task, so nothing
            	// more is needed here.
            	if (handleSendText(intent)) {
            		return;
            	}
            	transitionBack();
            	finish();
            	return;
            } else {
            	ChecklistLogger.event(context, "receiveData", "bad-type", type, null);
            	navigateToDashboard();
            	return;
            }
        }

        ChecklistLogger.event(context, "receiveData", "bad-action", action, null);
        navigateToDashboard();
    }

    /**
     * Returns true only when a task was added. With subject "Milk" and text "2 litres", the task
     * is titled Milk with those notes. With no subject, the text alone becomes the title and there
     * are no notes.
     */
    boolean handleSendText(Intent intent) {
       String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
       String notes = intent.getStringExtra(Intent.EXTRA_TEXT);

       // Without a subject, the shared text becomes the task title
       if (StringUtils.isEmpty(subject)) {
    	   subject = notes;
    	   notes = null;
       }

       ChecklistLogger.event(context, "receiveData", subject, null, null);

       if (!StringUtils.isEmpty(subject)) {
    	   // A result of -1 means the Inbox checklist could be neither found nor created. The
    	   // failure is logged and false is returned.
    	   long checklistId = taskController.getOrCreateChecklistId("Inbox");
    	   if (checklistId == -1) {
       		ChecklistLogger.exception("Could not create INBOX", new Exception("Could not create INBOX"));
       	} else {
   			Task task = taskController.add(checklistId, subject, 0, true);           
   			if (!StringUtils.isEmpty(notes)) {
   				taskController.updateNotes(task, notes);
   			}
   			navigateToTask(checklistId, true);
    		   	return true;
       	}
       } else {
    	   ChecklistLogger.event(context, "receiveData", "bad-subject", subject, null);
       }
       return false;
    }
}
