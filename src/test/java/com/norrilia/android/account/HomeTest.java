/*
 * Drives Home and the screens it leads to against the in-process server: the first-run tour, the
 * live e-mail check that switches between login and registration, registration with its validation
 * messages, and skipping registration. Static helpers start Home past the tour, type into fields,
 * test visibility and read alert dialogs, and LoginTest reuses them. Server replies arrive on
 * background threads, so each step that depends on one uses waitUntil or waitForDialog before
 * asserting.
 */
package com.norrilia.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.norrilia.android.AppTestCase;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.commands.user.Exists;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.Home;
import com.norrilia.android.activities.Tour;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home, the launcher: first-run tour, the account check, registration and use without an account. */
public class HomeTest extends AppTestCase {

    static Home startHome() {
        // Marks the tour as seen so Home shows its form at once instead of starting Tour.
        Globals.saveBoolean("tour_seen", true, RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    /**
     * setText fires the field's text watchers, so Home reacts as if the user had typed the text.
     */
    static void type(Home home, int field, String text) {
        ((EditText) home.findViewById(field)).setText(text);
    }

    static boolean shown(Activity home, int view) {
        // The view must exist in the layout; a missing id gives a NullPointerException rather than
        // false.
        return home.findViewById(view).getVisibility() == View.VISIBLE;
    }

    /** The message of the newest alert dialog, which is then closed. */
    static String dialogMessage() {
        // Fails when no dialog has been shown. The message goes through String.valueOf, so a
        // dialog without a message gives "null".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.dismiss();
        return message;
    }

    /** Waits for an alert dialog with this message and returns it. */
    static AlertDialog waitForDialog(String message) throws Exception {
        // The message is compared as well, because an older dialog can still be the latest one
        // while the new one is on its way.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void firstRunShowsTourThenHomeWithItsForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a Google account on the device signs nobody in until the user picks it
        shadowOf(AccountManager.get(context)).addAccount(new Account(newEmail(), "com.google"));
        // Without tour_seen, Home starts Tour and builds no form, so emailField is absent.
        Home first = Robolectric.buildActivity(Home.class).setup().get();
        assertNull(first.findViewById(R.id.emailField));
        Intent tourIntent = shadowOf(first).getNextStartedActivity();
        assertEquals(Tour.class.getName(), tourIntent.getComponent().getClassName());
        // Once the welcome task is done there must be no second activity and no dialog.
        waitUntil(() -> ChecklistApp.welcomeTask == null);
        assertNull(shadowOf(first).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Tour tour = Robolectric.buildActivity(Tour.class, tourIntent).setup().get();
        assertTrue(shown(tour, R.id.tourNext));
        // Two Next clicks reach the page that shows Done.
        tour.findViewById(R.id.tourNext).performClick();
        tour.findViewById(R.id.tourNext).performClick();
        assertTrue(shown(tour, R.id.tourDone));
        tour.findViewById(R.id.tourDone).performClick();
        assertTrue(Globals.getBoolean("tour_seen", false, context));
        assertTrue(tour.isFinishing());

        Intent homeIntent = shadowOf(tour).getNextStartedActivity();
        assertEquals(Home.class.getName(), homeIntent.getComponent().getClassName());
        // CLEAR_TOP brings an existing Home in the task to the front and closes the activities
        // above it.
        assertTrue((homeIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Home home = Robolectric.buildActivity(Home.class, homeIntent).setup().get();
        assertTrue(shown(home, R.id.emailField));
        assertTrue(shown(home, R.id.passwordField));
        // This Home starts nothing on its own, because the tour is now marked as seen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void typedEmailAsksServerAndShowsLoginOrRegister() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String known = newEmail();
        assertNotNull(new UserController(context).register(known, "secret1", "Ann Smith", "GB"));
        // The user and its saved copy are cleared so Home starts with nobody logged in, while the
        // account stays on the server.
        User.user = null;
        Globals.saveString("USER", null, context);

        Home home = startHome();
        // Before any e-mail is typed, neither button shows.
        assertFalse(shown(home, R.id.login));
        assertFalse(shown(home, R.id.register));

        type(home, R.id.emailField, known);
        // The server's answer comes back on a background thread, hence the wait. A known address
        // shows login and the forgotten-password link, but no name field.
        waitUntil(() -> shown(home, R.id.login));
        assertTrue(shown(home, R.id.forgotten));
        assertFalse(shown(home, R.id.register));
        assertFalse(shown(home, R.id.nameField));

        // A fresh address is unknown to the server, so the registration fields and the terms
        // appear.
        type(home, R.id.emailField, newEmail());
        waitUntil(() -> shown(home, R.id.register));
        assertTrue(shown(home, R.id.nameField));
        assertTrue(shown(home, R.id.terms));
        assertFalse(shown(home, R.id.login));

        // Both buttons are checked straight away, with no wait, so an invalid address hides them
        // without a server reply.
        type(home, R.id.emailField, "not an address");
        assertFalse(shown(home, R.id.register));
        assertFalse(shown(home, R.id.login));
    }

    @Test
    public void registerValidatesThenCreatesTheAccountOnce() throws Exception {
        Home home = startHome();
        String email = newEmail();
        // Each row holds e-mail, password, name and the expected message, with one field wrong at
        // a time. "abc12" has 5 characters and is refused as too short, and the 21-character
        // password as too long. A blank name is refused as missing, and "A" as invalid.
        String[][] cases = {
            {"", "secret1", "Ann Smith", home.getString(R.string.errors_required_email)},
            {"ann@", "secret1", "Ann Smith", home.getString(R.string.errors_invalidEmail)},
            {email, "", "Ann Smith", home.getString(R.string.errors_required_password)},
            {email, "sec ret1", "Ann Smith", home.getString(R.string.errors_invalidPassword)},
            {email, "abc12", "Ann Smith", home.getString(R.string.errors_invalidPasswordLengthMin)},
            {email, "abcdefghij0123456789x", "Ann Smith", home.getString(R.string.errors_invalidPasswordLengthMax)},
            {email, "secret1", " ", home.getString(R.string.errors_required_name)},
            {email, "secret1", "A", home.getString(R.string.errors_invalidName)},
        };
        for (String[] c : cases) {
            type(home, R.id.emailField, c[0]);
            type(home, R.id.passwordField, c[1]);
            type(home, R.id.nameField, c[2]);
            home.findViewById(R.id.register).performClick();
            // The assertion message names the failing row; dialogMessage closes each dialog before
            // the next row clicks again.
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], dialogMessage());
        }

        type(home, R.id.emailField, email);
        // Waiting for the register button lets the server check of the now valid e-mail finish
        // before the click.
        waitUntil(() -> shown(home, R.id.register));
        type(home, R.id.passwordField, "secret1");
        type(home, R.id.nameField, "Ann Smith");
        home.findViewById(R.id.register).performClick();
        // The neutral button closes the success dialog, and idling then runs what that click
        // posts; after that, Home offers login instead of registration.
        waitForDialog(home.getString(R.string.page_register_success)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(home, R.id.login));
        assertFalse(shown(home, R.id.register));
        // the account is on the server: it asks for the password now
        assertEquals("true", exists(email));

        // Register is hidden now, but performClick still runs its handler, and the server refuses
        // the same address a second time.
        home.findViewById(R.id.register).performClick();
        waitForDialog(home.getString(R.string.page_register_exists));
    }

    static String exists(String email) throws Exception {
        // Runs the Exists command on the test thread and returns its raw string result, "true" for
        // a registered address.
        Exists cmd = new Exists(email);
        assertTrue(cmd.execute(RuntimeEnvironment.getApplication()));
        return cmd.getResult();
    }

    @Test
    public void skipRunsWelcomeTaskThenOpensDashboard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Home home = startHome();
        // Skip first asks for confirmation; only the positive button goes on.
        home.findViewById(R.id.skip).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.page_home_skip_warning_message), String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Dashboard is expected only once the welcome task is done.
        waitUntil(() -> ChecklistApp.welcomeTask == null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        assertTrue(Globals.getBoolean("SKIPPED", false, context));
        // Home is not finished when Dashboard starts.
        assertFalse(home.isFinishing());
        // the welcome templates are on the device for the Dashboard to show
        assertTrue(new TaskDAO(context).getChecklistNames().size() >= 3);
        // Building Dashboard with the intent that was started checks that it sets up without
        // throwing.
        Robolectric.buildActivity(Dashboard.class, next).setup();
    }
}
