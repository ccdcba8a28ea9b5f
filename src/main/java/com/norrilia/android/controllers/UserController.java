/*
 * Handles the account side: registration, Facebook and Google sign-in, password reset, logout and
 * the user's settings. Sign-in trades the external token for an API token stored on the persisted
 * User, then starts a full sync, schedules the next sync alarm and, if the sync started, adds
 * welcome templates. Settings live in two places, the User's settings map and Globals; changes
 * made through the setters and toggles are mirrored to the server as UpdateField commands through
 * the SyncManager queue, while setFieldExt only updates local state. Logout sends an unsubscribe,
 * then clears queued commands, local data, the user and Globals.
 */
package com.norrilia.android.controllers;

import android.content.Context;
import android.util.Log;

import com.norrilia.android.DAO.CommandDAO;
import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.API;
import com.norrilia.android.api.SyncManager;
import com.norrilia.android.api.SyncServiceStarter;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.user.Add;
import com.norrilia.android.api.commands.user.FacebookConnect;
import com.norrilia.android.api.commands.user.GoogleConnect;
import com.norrilia.android.api.commands.user.ResetPassword;
import com.norrilia.android.api.commands.user.Unsubscribe;
import com.norrilia.android.api.commands.user.UpdateField;
import com.norrilia.android.api.parsers.TokenParserJson;
import com.norrilia.android.api.parsers.UserAPIParserJson;
import com.norrilia.android.api.parsers.models.UserJSON;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.app.widget.WidgetUpdater;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.FacebookConnection;
import com.norrilia.android.models.Token;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UserController {

    private Context context;

    final String TAG = UserController.class.getName();

    /**
     * Queue for server commands that carry setting changes.
     */
    protected SyncManager syncManager;

    public UserController(Context context) {
        this.context = context;
        this.syncManager = new SyncManager(context);
    }

    /**
     * Registers with the device time zone and app language. The name is split at spaces: "Ann Lee
     * Smith" gives first name "Ann" and last name "Lee", dropping the rest, and "Ann" gives an
     * empty last name. Returns null if the server refuses, including for an existing account, or
     * on network error; if the returned user JSON can't be parsed, the current User is returned
     * unsaved.
     */
    public User register(String email, String password, String name, String country) {

        String firstname = "";
        String lastname = "";

        name = name.trim();
        if (name.contains(" ")) {
            firstname = name.split(" ")[0];
            lastname = name.split(" ")[1];
        } else {
            firstname = name;
        }
        String timezone = TimeZone.getDefault().getID();
        String language = User.getUserLanguage(context);

        Add command = new Add(email, password, firstname, lastname, country, timezone, language);
        try {
            boolean executed = command.execute(context);
            if (!executed) {
                if (command.isAccountExists()) {
                    // user already exists in DB
                }
                return null;
            } else {
                User user = User.getInstance(context);
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    UserJSON jUser = mapper.readValue(command.getUser(), UserJSON.class);
                    UserAPIParserJson parser = new UserAPIParserJson(jUser, user);
                    user = parser.parse(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    return user;
                }

                // Persisted so later User.getInstance calls see the new account.
                User.setUser(context, user);
                return user;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A failed connect returns null before any sync or alarm is touched. The alarm is scheduled
     * even if the full sync did not start, but welcome templates are added only when it did.
     */
    public User facebookConnect(FacebookConnection fbConnection) {

        //sync import from cloud
        User user = callFBConnect(fbConnection);
        if (user == null) {
            return null;
        }

        boolean success = SyncServiceStarter.startFullSync(context);

        AppConfig appConfig = AppConfigManager.getAppConfig(context);
        // Minutes from the config settings; a missing or non-numeric value throws here, after the
        // user is already saved. Example: "30" at 10:00 schedules the next sync for 10:30.
        int refreshInterval = Integer.parseInt(appConfig.getSettings().get("sync-refresh-interval"));

        if (AppConfig.isDebug()) {
            Log.d(TAG, "scheduling next alarm in " + (refreshInterval) + " minutes");
        }

        // requesting an alarm to pounce in X minutes time

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, refreshInterval);

        SyncController.createNextAlarm(context, cal.getTimeInMillis());

        if (success) {

            TemplateController templateController = new TemplateController(context);
            templateController.addWelcomeTemplates();
        }

        return user;
    }

    /**
     * Exchanges the Facebook token and id, with the configured API client id, for an API token.
     * The bad-credentials flag is cleared as soon as parsing succeeds, even for a null token; a
     * null token is logged and gives null. On success the token and connection are saved on the
     * User and the stored user is returned.
     */
    public User callFBConnect(FacebookConnection fbConnection) {

        AppConfig appConfig = AppConfigManager.getAppConfig(context);

        String clientId = appConfig.getSettings().get("api-client-id");

        FacebookConnect command = new FacebookConnect(fbConnection.getToken(), fbConnection.getId(), clientId);
        try {
            boolean executed = command.execute(context);
            if (executed) {

                TokenParserJson parser = new TokenParserJson(command.getResult());
                Token token;
                try {
                    token = parser.parse();
                } catch (Exception e) {
                    return null;
                }

                API.markBadCredentialsFlag(context, false, "UserController.callFBConnect");

                if (token != null) {
                    // saving fbConnection credentials and token into db and into live object
                    User user = User.getInstance(context);
                    user.setToken(token);
                    user.setFacebookConnection(fbConnection);
                    return User.setUser(context, user);
                } else {
                    ChecklistLogger.exception(null, new Exception("UserController.callFBConnect-2.we got a null token from parsing:" + command.getResult()));
                }

            }
        } catch (IOException e) {
            // handle IOException resulting from e.g. network connection
            // having dropped.
        }

        return null;
    }


    /**
     * Same flow as facebookConnect, with a Google access token.
     */
    public User googleConnect(String accessToken) {
        //sync import from cloud
        User user = callGoogleConnect(accessToken);
        if (user == null) {
            return null;
        }

        boolean success = SyncServiceStarter.startFullSync(context);

        AppConfig appConfig = AppConfigManager.getAppConfig(context);
        int refreshInterval = Integer.parseInt(appConfig.getSettings().get("sync-refresh-interval"));

        if (AppConfig.isDebug()) {
            Log.d(TAG, "scheduling next alarm in " + (refreshInterval) + " minutes");
        }

        // requesting an alarm to pounce in X minutes time

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, refreshInterval);

        SyncController.createNextAlarm(context, cal.getTimeInMillis());

        if (success) {
            TemplateController templateController = new TemplateController(context);
            templateController.addWelcomeTemplates();
        }

        return user;
    }

    /**
     * Like callFBConnect, but only the token is stored, with no connection object.
     */
    private User callGoogleConnect(String token) {

        AppConfig appConfig = AppConfigManager.getAppConfig(context);

        String clientId = appConfig.getSettings().get("api-client-id");

        GoogleConnect command = new GoogleConnect(token, clientId);
        try {
            boolean executed = command.execute(context);
            if (executed) {

                TokenParserJson parser = new TokenParserJson(command.getResult());
                Token newToken;
                try {
                    newToken = parser.parse();
                } catch (Exception e) {
                    return null;
                }

                API.markBadCredentialsFlag(context, false, "UserController.callGoogleConnect");

                if (newToken != null) {
                    // saving token into db and into live object
                    User user = User.getInstance(context);
                    user.setToken(newToken);
                    return User.setUser(context, user);
                } else {
                    ChecklistLogger.exception(null, new Exception("UserController.callFBConnect-2.we got a null token from parsing:" + command.getResult()));
                }

            }
        } catch (IOException e) {
            // handle IOException resulting from e.g. network connection
            // having dropped.
        }

        return null;
    }


    /**
     * The subscriber id is read before it is cleared so Unsubscribe can still be sent; failures
     * there are ignored. Pending sync commands are deleted along with tasks and contacts, so no
     * queued change from this account is sent afterwards. Globals are wiped after the user and
     * notifications, then a fresh user is initialized, the sync alarm cancelled and widgets
     * redrawn. Always returns true.
     */
    public boolean logout() {


        String token = Globals.getString("SUBSCRIBER_ID", null, context);
        Globals.saveString("SUBSCRIBER_ID", null, context);
        Globals.saveString("GCM_TOKEN", null, context);
        Globals.saveString("LAST_CHANGE", null, context);

        if (token != null) {
            Command command = new Unsubscribe(token);
            try {
                command.execute(context);
            } catch (BadCredentials | IOException e) {

            }
        }


        // delete all the pending commands for syncing which were not yet executed

        CommandDAO dao = new CommandDAO(context);
        dao.deleteAll();

        TaskDAO taskDao = new TaskDAO(context);
        taskDao.deleteAll();

        ContactDAO contactDao = new ContactDAO(context);
        contactDao.deleteAll();

        User.clearUser(context);

        // destroy fbConnection session if it exists
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        LoginManager.getInstance().logOut();

        RemindersController.removeAllNotifications(context);

        Globals.clearAll(context);

        ChecklistApp.initializeUser(context);
        SyncController.cancelAlarm(context);
        WidgetUpdater.updateWidget(context);
        WidgetUpdater.updateWidgets(context);

        return true;
    }

    /**
     * A missing user is logged and replaced by an empty one, so the setting is still stored. The
     * server field gets the "settings." prefix, e.g. key "daily_reminder" is sent as
     * "settings.daily_reminder"; sendInstantly is passed on to the queue.
     */
    public void setSettings(String key, String value, boolean sendInstantly) {

        User user = User.getInstance(context);
        if (user == null) {
            ChecklistLogger.exception(null, new Exception("UserController.setSettings: got an empty user"));
            user = new User();
        }

        user.setSetting(key, value);
        User.setUser(context, user);

        Command internalCommand = new UpdateField("settings." + key, value);

        syncManager.add(internalCommand, sendInstantly);
    }

    /**
     * Always returns true. A field without the prefix is stored as a setting under its full name.
     */
    public boolean setFieldExt(String fieldName, String value) {
        User user = User.getInstance(context);
        if (user == null) {
            ChecklistLogger.exception(null, new Exception("UserController.setFieldExt: got an empty user"));
            user = new User();
        }

        // A setting is stored under its bare key, as the full sync stores it and the readers look
        // it up, and no server command is queued here.
        if (StringUtils.startsWith(fieldName, "settings.")) {
            fieldName = fieldName.substring("settings.".length());
            updateSpecialField(fieldName, value);
        }
        user.setSetting(fieldName, value);
        User.setUser(context, user);

        return true;
    }

    /**
     * Mirrors four settings into Globals; booleans are true only for the exact string "true", so
     * null or "TRUE" store false. Other names are ignored.
     */
    public void updateSpecialField(String fieldName, String value) {
        if ("daily_reminder".equals(fieldName)) {
            Globals.saveBoolean("daily_reminder", "true".equals(value), context);
        }
        if ("move_completed".equals(fieldName)) {
            Globals.saveBoolean("move_completed", "true".equals(value), context);
        }
        if ("disable_email_reminder".equals(fieldName)) {
            Globals.saveBoolean("disable_email_reminder", "true".equals(value), context);
        }
        if ("dailyremindertime".equals(fieldName)) {
            Globals.saveString("dailyremindertime", value, context);
        }
    }

    /**
     * A network error gives false; only success is logged as an event.
     */
    public boolean resetPassword(String email) {
        ResetPassword command = new ResetPassword(email);
        boolean resetted = false;
        try {
            resetted = command.execute(context);
        } catch (IOException e) {
            return resetted;
        }

        if (resetted) {
            ChecklistLogger.event(context, "user", "password-resetted", null, null);
        }

        return resetted;
    }

    public boolean toggleMoveCompleted() {
        // An unset flag reads as true, so the first toggle stores and sends false.
        boolean oldMoveCompleted = Globals.getBoolean("move_completed", true, context);
        boolean newMoveCompleted;

        if (oldMoveCompleted == false) {
            newMoveCompleted = true;
        } else {
            newMoveCompleted = false;
        }

        setMoveCompleted(newMoveCompleted);

        // Sent as "true" or "false", the form updateSpecialField parses back.
        Command internalCommand = new UpdateField("settings.move_completed", Boolean.toString(newMoveCompleted));

        syncManager.add(internalCommand);

        return newMoveCompleted;
    }

    public void setMoveCompleted(boolean newMoveCompleted) {

        Globals.saveBoolean("move_completed", newMoveCompleted, context);
    }

    public boolean toggleDailyReminder() {
        // An unset flag reads as false, so the first toggle turns it on; setDailyReminder also
        // passes the new state to the reminder alarm.
        boolean dailyReminderChecked = Globals.getBoolean("daily_reminder", false, context);
        boolean newDailyReminder;

        if (dailyReminderChecked == false) {
            newDailyReminder = true;
        } else {
            newDailyReminder = false;
        }

        setDailyReminder(newDailyReminder);

        Command internalCommand = new UpdateField("settings.daily_reminder", Boolean.toString(newDailyReminder));

        syncManager.add(internalCommand);

        return newDailyReminder;
    }

    public void setDailyReminder(boolean newDailyReminder) {
        Globals.saveBoolean("daily_reminder", newDailyReminder, context);
        RemindersController.setDailyReminderAlarm(context, newDailyReminder);
    }

    /**
     * Unlike the other toggles, this reads and writes the User's settings, not Globals. Any stored
     * value but "true", null included, becomes true. Without a user nothing is saved or queued and
     * false is returned.
     */
    public boolean toggleDisableEmailReminder() {
        boolean newDisableEmailReminder = false;

        User user = User.getInstance(context);
        if (user != null) {
            String oldValue = user.getSetting("disable_email_reminder");
            if (!StringUtils.equals("true", oldValue)) {
                newDisableEmailReminder = true;
            } else {
                newDisableEmailReminder = false;
            }
            user.setSetting("disable_email_reminder", newDisableEmailReminder ? "true" : "false");

            User.setUser(context, user);

            Command internalCommand = new UpdateField("settings.disable_email_reminder", Boolean.toString(newDisableEmailReminder));

            syncManager.add(internalCommand);
        }
        return newDisableEmailReminder;
    }

    /**
     * The alarm is re-armed with the current on/off state so a new time takes effect at once; the
     * time is queued for the server either way.
     */
    public void setDefaultNotificationTime(String time) {
        Globals.saveString("dailyremindertime", time, context);
        boolean dailyReminder = Globals.getBoolean("daily_reminder", false, context);
        RemindersController.setDailyReminderAlarm(context, dailyReminder);

        Command internalCommand = new UpdateField("settings.dailyremindertime", time);

        syncManager.add(internalCommand);
    }

    /**
     * Falls back from Globals to the config's "default-notification-time", then to "09:00". The
     * fallback is saved through setDefaultNotificationTime, so the first read also re-arms the
     * alarm and queues a server update, and later reads find the stored value.
     */
    public String getDefaultNotificationTime() {
        String time = Globals.getString("dailyremindertime", null, context);
        if (time == null) {

            AppConfig appConfig = AppConfigManager.getAppConfig(context);
            if (appConfig != null) {
                time = appConfig.getSettings().get("default-notification-time");
            }

            if (StringUtils.isEmpty(time)) {
                time = "09:00";
            }

            setDefaultNotificationTime(time);
        }

        return time;
    }

    /**
     * Sets the given calendar to the default notification time of day, keeping its date, zeroing
     * seconds and leaving milliseconds as they were; an unparsable stored time falls back to
     * 09:00. Example: a calendar at 14:05:42 with a stored time that parses to 07:30 becomes
     * 07:30:00 the same day. The argument itself is changed and returned.
     */
    public Calendar updateWithDefaultNotificationTime(Calendar calendar) {

        String time = getDefaultNotificationTime();
        Date date = null;
        try {
            date = RemindersController.taskTimeFormatter.parse(time);
        } catch (ParseException e) {
            try {
                date = RemindersController.taskTimeFormatter.parse("09:00");
            } catch (ParseException e1) {
                return calendar;
            }
        }

        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        int hour = cal.get(GregorianCalendar.HOUR_OF_DAY);
        int minute = cal.get(GregorianCalendar.MINUTE);

        calendar.set(GregorianCalendar.HOUR_OF_DAY, hour);
        calendar.set(GregorianCalendar.MINUTE, minute);
        calendar.set(GregorianCalendar.SECOND, 0);

        return calendar;
    }
}
