/*
 * Drives Home's two social sign-in buttons with Robolectric and checks where each one leads. The
 * Google test grants the accounts permission and answers the account picker twice: first it backs
 * out, then it picks. It then follows the result to Dashboard and the server account, and logs out
 * through Settings. answerPicker builds the picker from the intent Home started for a result, then
 * hands the picker's result code and intent back through receiveResult. The Facebook test does the
 * same with answerFacebook, which builds the SDK's login result by reflection. Posted dialogs,
 * callbacks and finishes only take effect once the main looper is idled.
 */
package com.norrilia.android.account;

import static com.norrilia.android.account.HomeTest.shown;
import static com.norrilia.android.account.HomeTest.startHome;
import static com.norrilia.android.account.HomeTest.waitForDialog;
import static com.norrilia.android.account.LoginTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.api.SignInPicker;
import com.norrilia.android.AppTestCase;
import com.norrilia.android.activities.Dashboard;
import com.norrilia.android.activities.Home;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.api.API;
import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

/** Google sign-in (Play services stand-ins) and Facebook login (the real SDK) from Home. */
public class SocialLoginTest extends AppTestCase {

    /**
     * Runs every task queued on the paused main looper, so posted dialogs, permission callbacks
     * and activity finishes happen before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sign-in picker the Google button opens; the user picks the account or backs out. */
    private static void answerPicker(Home home, boolean pick) {
        // getNextStartedActivityForResult consumes the queued request, so each call here must
        // follow exactly one button press that started the picker.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SignInPicker.class.getName(), request.intent.getComponent().getClassName());
        // setup drives the picker through create, start and resume, which is when it shows the
        // dialog the next lines answer.
        Activity picker = Robolectric.buildActivity(SignInPicker.class, request.intent).setup().get();
        if (pick) {
            // Clicks the first listed account; the Google test adds only one account, so this is
            // that account.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        } else {
            // Cancelling the dialog, rather than clicking an item, plays the user backing out.
            ShadowAlertDialog.getLatestAlertDialog().cancel();
        }
        idle();
        // The picker must have finished, so its result code and intent are final before they are
        // handed back.
        assertTrue(picker.isFinishing());
        // Home gets the picker's own result under the original request intent and handles it as it
        // would on a device, because Robolectric does not deliver results by itself.
        shadowOf(home).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void googleSignInWithPickedAccountOpensDashboardAndLogoutForgetsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String email = newEmail();
        // Registers one Google-type account with the shadow AccountManager, so the picker lists
        // exactly this e-mail.
        shadowOf(AccountManager.get(context)).addAccount(new Account(email, "com.google"));
        Home home = startHome();
        idle();
        // Home must not open another screen by itself when no login is saved.
        assertNull(shadowOf(home).getNextStartedActivity());

        // the button asks for the accounts permission, then opens the picker
        home.findViewById(R.id.gLogin).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, asked.requestedPermissions[0]);
        // The grant goes into the shadow application before the callback, so Home finds the
        // permission held if it checks again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Replays the system's answer with the same request code Home used, so Home's permission
        // handler matches its own request.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // backing out of the picker ends in the failure dialog
        answerPicker(home, false);
        // The second attempt is only made after this failure dialog is dismissed.
        waitForDialog(home.getString(R.string.common_google_failed_message)).dismiss();
        assertFalse(home.isFinishing());

        // No permission request is answered this time, because the permission is already granted.
        home.findViewById(R.id.gLogin).performClick();
        idle();
        answerPicker(home, true);
        // Home finishes only after the sign-in round trip completes, so the test waits instead of
        // checking at once.
        waitUntil(() -> home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        // A fresh API object reads the stored token, which shows the login was persisted and not
        // just held by Home.
        assertTrue(new API(context).hasAccessToken());
        // the server keyed the account by the picked account's e-mail
        assertEquals("true", HomeTest.exists(email));

        // log out from Settings: the next Home does not sign in again by itself
        Settings settings = openSettings(Robolectric.buildActivity(Dashboard.class, next).setup().get());
        idle();
        settings.findViewById(R.id.logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> settings.isFinishing());
        Intent back = shadowOf(settings).getNextStartedActivity();
        // With the tour marked as seen, the new Home shows its sign-in page.
        Globals.saveBoolean("tour_seen", true, context);
        Home again = Robolectric.buildActivity(Home.class, back).setup().get();
        idle();
        // The visible e-mail field, together with the absence of a logging-in dialog, shows that
        // the remembered Google account was not used again.
        assertTrue(shown(again, R.id.emailField));
        assertFalse(again.getString(R.string.page_login_loggingIn).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(again.isFinishing());
    }

    /** Hands Home what the SDK's login screen answers to the request that the Facebook button started. */
    private static void answerFacebook(Home home, String factory, Object... args) throws Exception {
        // Each call presses the button again, so the error and token answers each go to their own
        // request.
        home.findViewById(R.id.fbLogin).performClick();
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // Takes the SDK's parcelled login request from the bundle extra it starts its login screen
        // with; the result must carry that same request.
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // Parameter types are the runtime classes of the arguments, request first. For
        // "createErrorResult" with two strings this gives [request class, String, String]. A null
        // argument would throw at getClass.
        Class<?>[] types = new Class<?>[args.length + 1];
        Object[] values = new Object[args.length + 1];
        types[0] = request.getClass();
        values[0] = request;
        for (int i = 0; i < args.length; i++) {
            types[i + 1] = args[i].getClass();
            values[i + 1] = args[i];
        }
        // The result class is nested, and the factory is looked up by name with setAccessible
        // because it is not reachable as public API.
        Method create = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod(factory, types);
        create.setAccessible(true);
        // invoke with a null target works only because the factory is static; the result goes
        // under the extra key the SDK reads.
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, values));
        // RESULT_OK is sent even for an error result, since the outcome travels inside the result
        // object.
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void facebookLoginResultConnectsAndOpensDashboard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Home home = startHome();
        // An error result must leave Home open with the Facebook failure dialog.
        answerFacebook(home, "createErrorResult", "Login failed", "");
        waitForDialog(home.getString(R.string.common_facebook_failed_message)).dismiss();
        assertFalse(home.isFinishing());

        // nanoTime gives a new Facebook id on each run, so the server meets a connection it has
        // not seen.
        String facebookId = "fb" + System.nanoTime();
        // Expiry and data-access expiry are set 3600000 ms, or one hour, ahead, so the token is
        // still current when Home uses it.
        AccessToken token = new AccessToken("fb-token-" + facebookId, FacebookSdk.getApplicationId(), facebookId,
                Arrays.asList("public_profile", "email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600000L), new Date(), new Date(System.currentTimeMillis() + 3600000L));
        answerFacebook(home, "createTokenResult", token);
        waitUntil(() -> home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        assertTrue(new API(context).hasAccessToken());
        // The stored connection id equals the token's user id, which shows Home passed the token's
        // user through to the server.
        assertEquals(facebookId, User.getInstance(context).getFacebookConnection().getId());
    }
}
