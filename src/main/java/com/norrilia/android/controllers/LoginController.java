/*
 * Validates login input, shows error dialogs and runs the actual login on a LoginTask. login
 * checks the email first, then the password. The first failure shows a dialog and reports false to
 * the listener. When both checks pass, the task logs in on the server, clears the bad-credentials
 * flag, starts a full sync, adds welcome templates and schedules the next sync alarm.
 * onPostExecute then reports the result to the listener and shows any error details stored in
 * Globals. login stores username and password in fields before starting the task, which reads them
 * from there.
 */
package com.norrilia.android.controllers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.norrilia.android.api.API;
import com.norrilia.android.api.SyncServiceStarter;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.norrilia.android.utils.StringUtils;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginController {

    public final String TAG = LoginController.class.getName();

    /**
     * Sentinel that each validator returns when the input passes; any other return value is a
     * user-facing error message. The validators return the same literal "valid", which equals this
     * constant.
     */
    private static final String VALID = "valid";
    protected API api;
    Context context;
    LoginResultListener loginListener;
    /**
     * Written by login and read by LoginTask.doInBackground, so they must be set before the task
     * starts.
     */
    private String username;
    private String password;

    public LoginController(Context context, LoginResultListener loginListener) {
        this.context = context;
        this.loginListener = loginListener;
        this.api = new API(context);
    }

    public boolean isAlreadyLoggedIn() {
        return api.hasAccessToken();
    }

    public void login(String username, String password) {
        this.username = username;
        this.password = password;
        // The password is validated only after the email passes, so at most one dialog is shown
        // per attempt.
        String ret = validateEmail(username);
        if (VALID.equals(ret) == false) {
            showDialog(context.getResources().getString(R.string.page_login_failed), ret,
                    context.getResources().getString(R.string.common_ok));
            if (loginListener != null) {
                loginListener.onLoginResponseReceived(false);
            }
        } else {
            ret = validatePassword(password);
            if (VALID.equals(ret) == false) {
                showDialog(context.getResources().getString(R.string.page_login_failed), ret,
                        context.getResources().getString(R.string.common_ok));
                if (loginListener != null) {
                    loginListener.onLoginResponseReceived(false);
                }
            } else {
                new LoginTask().startTask();
            }
        }
    }

    private String validateEmail(String email) {
        String message = "valid";
        // Null, empty and whitespace-only input all count as missing.
        if (email == null || email.trim().length() == 0) {
            message = context.getString(R.string.errors_required_email);
        } else {
            if (!StringUtils.isValidEmail(email)) {
                message = context.getString(R.string.errors_invalidEmail);
            }
        }
        return message;
    }

    public String validatePassword(String password) {
        String message = "valid";
        // The allowed length is 6 to 20 characters measured after trim. The character check below
        // runs on the untrimmed string, so " abc123 " passes the length check (6) but fails on its
        // spaces.
        if (password == null || password.trim().length() < 6) {
            message = context.getString(R.string.errors_invalidPasswordLengthMin);
            if (AppConfig.isDebug()) {
                Log.d(TAG, "Invalid password. It must be menu than 6 characters long.");
            }
        } else if (password.trim().length() > 20) {
            message = context.getString(R.string.errors_invalidPasswordLengthMax);
            if (AppConfig.isDebug()) {
                Log.d(TAG, "Invalid password. It must be less than 20 characters long.");
            }
        } else {
            //validate password has only letters or numbers
            final Pattern PASSWORD_PATTERN = Pattern.compile("[^a-zA-Z0-9]");
            // find() succeeds on any one character outside ASCII letters and digits, so "abc_12"
            // is rejected because of the '_'.
            Matcher passwordMatcher = PASSWORD_PATTERN.matcher(password);
            if (passwordMatcher.find()) {
                message = context.getString(R.string.errors_invalidPassword);
                if (AppConfig.isDebug()) {
                    Log.d(TAG, "Invalid password. It must have letters of numbers");
                }
            }
        }
        return message;
    }

    private void showDialog(String title, String message, String buttonLabel) {
        // Any exception while building or showing the dialog is swallowed, and login continues
        // without showing it.
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title).setMessage(message)
                    .setNeutralButton(buttonLabel,
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

            Dialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
        }

    }

    public interface LoginResultListener {
        public void onLoginResponseReceived(boolean success);
    }

    class LoginTask extends ChecklistAsyncTask<Void, String, Boolean> {

        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cancelable: the last two arguments are both true.
            mProgressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.page_login_loggingIn), true, true);
            mProgressDialog.setProgressStyle(R.style.ChecklistDialogStyle);
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            User user = api.loginWithUsernamePassword(username, password);
            // A null user means the server login failed. onPostExecute then looks in Globals for
            // "error_details" to explain why.
            if (user == null) {
                return false;
            }

            // The bad-credentials flag is cleared only after the server has accepted the
            // credentials.
            API.markBadCredentialsFlag(context, false, "login-ok");

            boolean res = SyncServiceStarter.startFullSync(context);
            // If the full sync cannot be started, the whole login reports false even though the
            // server accepted the credentials.
            if (!res) {
                return false;
            }
            TemplateController templateController = new TemplateController(context);
            templateController.addWelcomeTemplates();

            // The setting is read as minutes. A missing or non-numeric value makes parseInt throw
            // NumberFormatException. A value of "15" schedules the alarm 15 minutes from now.
            int syncRefreshInterval = Integer.parseInt(AppConfigManager.getAppConfig(context).getSettings().get("sync-refresh-interval"));
            if (AppConfig.isDebug()) {
                Log.d(TAG, "scheduling next alarm in " + syncRefreshInterval + " minutes");
            }
            Calendar calNow = Calendar.getInstance();
            calNow.add(Calendar.MINUTE, syncRefreshInterval);
            SyncController.createNextAlarm(context, calNow.getTimeInMillis());
            // res is always true at this point, because the false case returned above.
            return res;
        }

        @Override
        protected void onPostExecute(Boolean isLoggedIn) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Success with no listener does nothing further.
            if (isLoggedIn && loginListener != null) {
                loginListener.onLoginResponseReceived(true);
            } else if (!isLoggedIn) {
                String strParsedError = null;
                // A dialog appears only when error details were stored. Both error keys are then
                // cleared, so a later failure does not show the same message again.
                String obj = Globals.getString("error_details", null, context);
                if (obj != null) {
                    strParsedError = obj;
                    // Only this exact server text is replaced with the localized account-locked
                    // message; any other text is shown as received.
                    if ("User account is locked".equals(strParsedError)) {
                        strParsedError = context.getResources().getString(R.string.page_login_accountLocked);
                    }
                    showDialog(context.getResources().getString(R.string.page_login_failed), strParsedError, context.getResources().getString(R.string.common_ok));
                    Globals.saveString("error", null, context);
                    Globals.saveString("error_details", null, context);
                }
                if (loginListener != null) {
                    loginListener.onLoginResponseReceived(false);
                }
            }
        }
    }
}
