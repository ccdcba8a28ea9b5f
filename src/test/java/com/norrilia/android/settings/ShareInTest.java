/*
 * Sends text the way another app shares it. It resolves ACTION_SEND to the app's own share target
 * and starts ReceiveData with that intent. It then checks where the text lands: the first share
 * creates an Inbox checklist that did not exist before, later shares reuse that Inbox, and an
 * empty text is refused without adding anything.
 */
package com.norrilia.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.norrilia.android.AppTestCase;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.activities.Checklist;
import com.norrilia.android.activities.ReceiveData;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.models.Task;
import com.norrilia.android.views.TaskDestination;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class ShareInTest extends AppTestCase {

    /** What another app sends, to the app's own share target. */
    private static ReceiveData share(Context context, String subject, String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        if (subject != null) send.putExtra(Intent.EXTRA_SUBJECT, subject);
        // queryIntentActivities resolves the intent against the installed manifest, so the test
        // also checks that exactly one activity accepts shared plain text.
        List<ResolveInfo> targets = context.getPackageManager().queryIntentActivities(send, 0);
        assertEquals(1, targets.size());
        // The intent is made explicit with the resolved class, in the same way the system would
        // deliver it.
        send.setClassName(context, targets.get(0).activityInfo.name);
        return Robolectric.buildActivity(ReceiveData.class, send).setup().get();
    }

    @Test
    public void sharedTextLandsInTheInbox() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TaskController tasks = new TaskController(context);
        // A result of -1 from getChecklistId means no Inbox exists yet.
        assertEquals(-1, new TaskDAO(context).getChecklistId("Inbox"));

        // When a subject is present, the subject becomes the task name and the text becomes its
        // notes.
        ReceiveData receive = share(context, "Call the plumber", "Tap in the kitchen drips");
        Checklist inbox = follow(receive, Checklist.class);
        waitUntil(() -> inbox.currentTask != null);
        assertEquals("Inbox", inbox.currentTask.getName());
        Task task = inbox.currentTask.getSubTaskAtPosition(0);
        assertEquals("Call the plumber", task.getName());
        // The notes are read from the task as reloaded by id, not from the list that is shown.
        assertEquals("Tap in the kitchen drips", tasks.getTask(task.getId()).getNotes());

        // the next share goes to the same Inbox, its text as the title
        Intent next = started(share(context, null, "Buy stamps"), Checklist.class);
        // The Checklist intent carries a TaskDestination. Its task id must equal the first Inbox's
        // id, which shows that no second Inbox was made.
        long inboxId = ((TaskDestination) next.getSerializableExtra("destination")).getTaskId();
        assertEquals(inbox.currentTask.getId(), inboxId);
        assertEquals(2, tasks.getTasksList(inboxId).getSubTasksSize());
        // The newer task sits at position 0, so shared tasks are listed newest first.
        assertEquals("Buy stamps", tasks.getTasksList(inboxId).getSubTaskAtPosition(0).getName());

        // nothing to add: refused, no task, no screen
        receive = share(context, null, "");
        // A share with empty text must finish ReceiveData, open no screen and leave the Inbox at
        // two tasks.
        assertTrue(receive.isFinishing());
        assertNull(shadowOf(receive).getNextStartedActivity());
        assertEquals(2, tasks.getTasksList(inboxId).getSubTasksSize());
    }
}
