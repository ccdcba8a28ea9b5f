/*
 * Covers the account flows after registration: password login with a refused and then an accepted
 * attempt, the forgotten-password screen, logout with and without queued changes, and a session
 * the server has revoked. Helpers create a server account that the device is not logged in to, a
 * Dashboard of a freshly logged-in user, and the Settings screen opened from its menu. HomeTest's
 * helpers drive the Home form and its dialogs. Work that depends on server answers runs in the
 * background, so results are awaited with waitUntil or waitForDialog.
 */
package com.norrilia.android.account;

import static com.norrilia.android.account.HomeTest.dialogMessage;
import static com.norrilia.android.account.HomeTest.shown;
import static com.norrilia.android.account.HomeTest.startHome;
import static com.norrilia.android.account.HomeTest.type;
import static com.norrilia.android.account.HomeTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.norrilia.android.AppTestCase;
import com.norrilia.android.DAO.CommandDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.ForgotPassword;
import com.norrilia.android.activities.Home;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.api.API;
import com.norrilia.android.api.SyncServiceStarter;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.Task;
import com.norrilia.android.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Logging in with e-mail and password, resetting it, logging out and an expired session. */
public class LoginTest extends AppTestCase {

    /** An account on the server that this device is not logged in to. */
    static String account(String password) {
        // The user object and the saved USER preference are cleared after registering, so Home
        // treats the device as logged out while the account stays on the server.
        Context context = RuntimeEnvironment.getApplication();
        String email = newEmail();
        assertNotNull(new UserController(context).register(email, password, "Ann Smith", "GB"));
        User.user = null;
        Globals.saveString("USER", null, context);
        return email;
    }

    @Test
    public void loginRefusesWrongPasswordThenSyncsAndOpensDashboard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String email = account("secret1");
        Home home = startHome();
        type(home, R.id.emailField, email);
        // Login appears only once the server knows the address, so the password is typed after
        // that.
        waitUntil(() -> shown(home, R.id.login));

        type(home, R.id.passwordField, "wrong12");
        home.findViewById(R.id.login).performClick();
        // The server's refusal is shown in a dialog; no token is stored and Home starts nothing.
        waitForDialog("Bad credentials");
        assertFalse(new API(context).hasAccessToken());
        assertNull(shadowOf(home).getNextStartedActivity());

        type(home, R.id.passwordField, "secret1");
        home.findViewById(R.id.login).performClick();
        // Home finishes itself on success; the wait covers the token request and the full sync
        // that run in the background.
        waitUntil(() -> home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        assertTrue(new API(context).hasAccessToken());
        // the full sync registered this device and replaced the local copy with the server's,
        // which now holds the welcome templates
        assertNotNull(Globals.getString("SUBSCRIBER_ID", null, context));
        assertTrue(Globals.getLong("LAST_CHANGE", -1, context) > 0);
        List<String> names = new TaskDAO(context).getChecklistNames();
        // Names are checked by content, not by count, and the list goes into the failure message.
        assertTrue(names.toString(), names.contains("Packing list") && names.contains("Baby's first weeks"));
        Robolectric.buildActivity(Dashboard.class, next).setup();
    }

    @Test
    public void forgotPasswordAsksServerAndConfirms() throws Exception {
        String email = account("secret1");
        Home home = startHome();
        type(home, R.id.emailField, email);
        // The forgotten-password link appears together with login, once the server knows the
        // address.
        waitUntil(() -> shown(home, R.id.forgotten));
        home.findViewById(R.id.forgotten).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ForgotPassword.class.getName(), intent.getComponent().getClassName());

        ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class, intent).setup().get();
        EditText field = (EditText) forgot.findViewById(R.id.emailField);
        // The screen opens with Home's e-mail already filled in.
        assertEquals(email, field.getText().toString());
        field.setText("ann@example");
        forgot.findViewById(R.id.resetPassword).performClick();
        // The dialog is read without waiting, so this address is refused before any request, with
        // the invalid-email message that Home also uses.
        assertEquals(forgot.getString(R.string.errors_invalidEmail), dialogMessage());

        field.setText(email);
        forgot.findViewById(R.id.resetPassword).performClick();
        // Confirming the success dialog and idling the looper finishes the screen.
        waitForDialog(forgot.getString(R.string.page_forgotPassword_success)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(forgot.isFinishing());
    }

    /** Dashboard of a user who logged in on this device. */
    static Dashboard loggedInDashboard() {
        Context context = RuntimeEnvironment.getApplication();
        // tour_seen keeps later Home screens on their form; signUpAndLogIn leaves a token and a
        // fully synced database before Dashboard is built.
        Globals.saveBoolean("tour_seen", true, context);
        signUpAndLogIn(context, newEmail(), "secret1");
        return Robolectric.buildActivity(Dashboard.class).setup().get();
    }

    static Settings openSettings(Dashboard dashboard) {
        // Calls the menu handler directly with a fake item, so no options menu is inflated.
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Settings.class, intent).setup().get();
    }

    @Test
    public void logoutWarnsOfUnsentChangesAndReturnsHome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings settings = openSettings(loggedInDashboard());
        // what opening Settings queued (the reminder time) goes out with the next sync
        assertTrue(SyncServiceStarter.startFullSync(context));
        // After that sync nothing is queued, so logout warns with the plain message only.
        settings.findViewById(R.id.logout).performClick();
        assertEquals(settings.getString(R.string.popup_logOff), dialogMessage());

        // Adding a task queues a command, as the next line checks; the cast picks the Task
        // overload for the null first argument.
        assertNotNull(new TaskController(context).add((Task) null, "Groceries", 0, true));
        assertNotNull(new CommandDAO(context).getNextCommand());
        settings.findViewById(R.id.logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.popup_logOffWithCommands), String.valueOf(shadowOf(dialog).getMessage()));
        // Confirming logs out even though the change was never sent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(() -> settings.isFinishing());
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Home.class.getName(), intent.getComponent().getClassName());
        // Logout drops the token, the queued commands and the local checklists.
        assertFalse(new API(context).hasAccessToken());
        assertNull(new CommandDAO(context).getNextCommand());
        assertTrue(new TaskDAO(context).getChecklistNames().isEmpty());
        // tour_seen is set before building Home so it shows its form rather than starting Tour.
        Globals.saveBoolean("tour_seen", true, context);
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        assertTrue(shown(home, R.id.emailField));
    }

    @Test
    public void sessionThatRefreshCannotMendShowsExpiredDialog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Dashboard dashboard = loggedInDashboard();
        // a refused access token that the refresh token renews goes unnoticed
        User user = User.getInstance(context);
        user.getToken().setAccessToken("revoked");
        User.setUser(context, user);
        // This full sync succeeds: the refused access token is renewed with the refresh token, the
        // bad-credentials flag stays clear and the stored token changes.
        assertTrue(SyncServiceStarter.startFullSync(context));
        assertFalse(API.isBadCredentialsFlag(context));
        assertFalse("revoked".equals(User.getInstance(context).getToken().getAccessToken()));

        // the server no longer knows the session: the access token is refused, the refresh too
        user = User.getInstance(context);
        user.getToken().setAccessToken("revoked");
        user.getToken().setRefreshToken("revoked");
        User.setUser(context, user);

        // Refresh from the menu starts a sync in the background; with both tokens refused, it ends
        // in the logged-out dialog.
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        AlertDialog expired = waitForDialog(dashboard.getString(R.string.common_loggedOut_message));
        // The failure sets the bad-credentials flag and removes the stored token.
        assertTrue(API.isBadCredentialsFlag(context));
        assertFalse(new API(context).hasAccessToken());

        // Accepting the dialog and idling sends the user from Dashboard back to Home and its form.
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Home.class.getName(), intent.getComponent().getClassName());
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        assertTrue(shown(home, R.id.emailField));
    }
}
