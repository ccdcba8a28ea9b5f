/*
 * Opens template links the way a browser would, and checks that DeepLink shows the template, nests
 * into its groups and copies it. The first test signs in, so the copy reaches the server and the
 * link's screens close after the copy. The second runs without an account: there the copy stays on
 * the device, and an unknown template id leads to Dashboard. open starts DeepLink from a view
 * intent and waits for the template's two top-level rows.
 */
package com.norrilia.android.lists;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.norrilia.android.Web;
import com.norrilia.android.activities.*;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TemplateController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class DeepLinkTest extends ListsTestCase {

    private static final String LINK = "http://127.0.0.1:8765/pages/template-1004";

    @Test
    public void aTemplateLinkOpensItAndCustomizesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String email = newEmail();
        signUpAndLogIn(context, email, "secret12");
        // the server's template links have the form the manifest takes
        assertEquals(LINK, new TemplateController(context).getTemplate("1004").getOriginal().getTemplateUrl());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks the manifest routes a browsable view of
        // this link to DeepLink.
        assertEquals(DeepLink.class.getName(), context.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        DeepLink link = open(view);
        assertEquals("Hospital bag", link.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("For mum", "For the baby"), titles(link));

        // a group opens a nested screen; customizing there copies the template and opens the copy
        ((ListView) link.findViewById(R.id.list)).getChildAt(0).performClick();
        IntentForResult nestedStart = startedForResult(link, DeepLink.class);
        DeepLink nested = Robolectric.buildActivity(DeepLink.class, nestedStart.intent).setup().get();
        assertEquals(Arrays.asList("Nightgown", "Slippers", "Phone charger"), titles(nested));
        ((ListView) nested.findViewById(R.id.list)).getChildAt(1).performClick();
        ok();
        // The copy is made from the nested screen, which starts Checklist.
        Checklist checklist = follow(nested, Checklist.class);
        waitUntil(() -> checklist.currentTask != null);
        assertEquals("Hospital bag", checklist.currentTask.getName());
        assertEquals(Arrays.asList("For mum", "For the baby"), checklist.currentTask.getSubTaskNames());
        assertTrue(new Web(email, "secret12").checklists().contains("Hospital bag"));
        // the screen the link opened closes too
        shadowOf(link).receiveResult(nestedStart.intent, shadowOf(nested).getResultCode(), null);
        assertTrue(link.isFinishing());
    }

    @Test
    public void withoutAccountTheCopyIsMadeOnTheDeviceAndAnUnknownLinkGoesToTheDashboard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        waitUntil(() -> ChecklistApp.welcomeTask == null);
        DeepLink link = open(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        ((ListView) link.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.check).performClick();
        ok();
        Checklist checklist = follow(link, Checklist.class);
        waitUntil(() -> checklist.currentTask != null);
        assertEquals(Arrays.asList("For mum", "For the baby"), checklist.currentTask.getSubTaskNames());
        // A null external id shows the copy exists only on the device.
        assertNull(checklist.currentTask.getExtId());

        // Template 9999 cannot be loaded, so DeepLink goes to Dashboard and shows the cannot-load
        // toast.
        DeepLink unknown = Robolectric.buildActivity(DeepLink.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8765/pages/template-9999"))).setup().get();
        follow(unknown, Dashboard.class);
        assertEquals(context.getString(R.string.page_template_cannotLoad), ShadowToast.getTextOfLatestToast());
    }

    private static DeepLink open(Intent view) throws Exception {
        // The template loads asynchronously; both links used here show two top-level rows, and
        // another count would never satisfy the wait.
        DeepLink link = Robolectric.buildActivity(DeepLink.class, view).setup().get();
        waitUntil(() -> ((ListView) link.findViewById(R.id.list)).getChildCount() == 2);
        return link;
    }
}
