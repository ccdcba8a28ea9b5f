/*
 * Synchronises local data with the server in two modes. runSyncLatest first replays the local
 * command queue, then pulls pages of changes after the stored LAST_CHANGE epoch and applies each
 * one through MessageProcessor, falling back to runSyncFull when a change fails. runSyncFull also
 * replays the queue, then replaces the user, settings, contacts, checklists and media with a
 * server snapshot and stores its epoch. The static killThyself flag lets SyncServiceStarter stop a
 * running latest sync between steps, and add stores commands for the next queue replay.
 */
package com.norrilia.android.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.DAO.MediaDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.user.Full;
import com.norrilia.android.api.commands.user.Latest;
import com.norrilia.android.api.gcm.ChecklistGCMService;
import com.norrilia.android.api.gcm.MessageProcessor;
import com.norrilia.android.api.parsers.ChecklistsParserJson;
import com.norrilia.android.api.parsers.ContactsParserJson;
import com.norrilia.android.api.parsers.UserAPIParserJson;
import com.norrilia.android.api.parsers.models.ChangeJSON;
import com.norrilia.android.api.parsers.models.ChangesJSON;
import com.norrilia.android.api.parsers.models.ContactCache;
import com.norrilia.android.api.parsers.models.MediaJSON;
import com.norrilia.android.api.parsers.models.ResponseJSON;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.app.widget.WidgetUpdater;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.controllers.TemplateController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Media;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SyncManager {

    /**
     * Shared abort flag. startFullSync sets it and clears it when its full sync ends.
     * runSyncLatest checks it after each step and before each change, and the wait loop in
     * SyncIntentService checks it each second. runSyncFull itself never reads it.
     */
    static volatile boolean killThyself = false;
    Context context;
    SyncQueue queue;
    API api;

    /**
     * Each instance owns its own SyncQueue and API for the given context, and also registers that
     * context as the application context.
     */
    public SyncManager(Context aContext) {
        context = aContext;
        queue = new SyncQueue(context);
        api = new API(context);

        ChecklistApp.setAppContext(context);
    }

    /**
     * True only when an active network exists and is connected or connecting. SyncServiceStarter
     * calls it before starting either kind of sync.
     */
    public static boolean isConnectivity(Context myContext) {
        ConnectivityManager cm = (ConnectivityManager)myContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Fetches changes newer than LAST_CHANGE, page by page, while the server reports more. Returns
     * false on abort, missing token, queue failure, command failure, parse failure or a failed
     * fallback full sync. LAST_CHANGE
     * keeps the last applied epoch, so the next run resumes from there.
     */
    public boolean runSyncLatest() {

        // Check anytime
        if (killThyself) {
            return false;
        }

        // Need an Access Token
        if (!api.hasAccessToken()) {
            return false;
        }

        // Before getting anything new, we must make sure that we empty the queue
        boolean success = queue.play();

        // play returns false only after a queued command threw BadCredentials or IOException. That
        // command is not marked processed, and no changes are fetched.
        if (!success) {
            if (AppConfig.isDebug()) {
                Log.d("SyncManager.syncLatest", "Got bad credentials when trying to play Queue");
            }
            return false;
        }

        // Check again after tackling the queue
        if (killThyself) {
            return false;
        }

        // Starts true so the first page is always requested. foundAnyChanges records whether any
        // page carried changes, which decides the widget refresh at the end.
        boolean stillSomethingToDo = true;
        boolean foundAnyChanges = false;

        while (stillSomethingToDo) {

            // Read again for each page, since the previous page saved newer epochs. -1 is the
            // default when no epoch has been stored yet.
            Long lastEID = Globals.getLong("LAST_CHANGE", -1L, context);

            Latest latestCommand = new Latest(lastEID);
            try {
                // A failed request ends the sync with false, but epochs saved for earlier pages
                // stay, so the next run resumes after them.
                if (!latestCommand.execute(context)) {
                    return false;
                }
            } catch (BadCredentials | IOException e) {
                return false;
            }

            // Check again after executing the command
            if (killThyself) {
                return false;
            }

            ChangesJSON responseJSON = null;

            try {
                ObjectMapper om = new ObjectMapper();
                // A null result leaves responseJSON null, which is treated as a failure below.
                if (latestCommand.getResult() != null) {
                    responseJSON = om.readValue(latestCommand.getResult(), ChangesJSON.class);
                }
            } catch (Exception e) {
                ChecklistLogger.exception(e);
                return false;
            }

            if (responseJSON == null) {
                return false;
            }

            // Check again after parsing the command
            if (killThyself) {
                return false;
            }

            // If has more, need to repeat all this and overwrite result on this function variable
            stillSomethingToDo = responseJSON.hasMore();

            MessageProcessor processor = new MessageProcessor(context);

            // An empty page still moves LAST_CHANGE to the server's epoch, so the next request
            // starts from it.
            if (responseJSON.getChanges().size() == 0) {

                // Update the Epoch
                Globals.saveLong("LAST_CHANGE", responseJSON.getEpoch(), context);

            } else {

                foundAnyChanges = true;

                for (ChangeJSON change : responseJSON.getChanges()) {

                    // Check again inside for
                    if (killThyself) {
                        return false;
                    }

                    // lastEID is the stored epoch read before this page, so only newer changes are
                    // applied. Example: with lastEID 100, a change at epoch 100 is logged as too
                    // late and skipped, while one at 101 is applied and, if processed, saved.
                    if (change.getEpoch() > lastEID) {

                        // A change that cannot be applied triggers a full sync, which rewrites
                        // LAST_CHANGE. If that fails too, the sync stops and reports false.
                        // Otherwise the break leaves only this page, and the loop continues if
                        // hasMore was true.
                        if (!processor.process(change)) {

                            ChecklistLogger.exception("SyncManager:Could not process:" + change);
                            if (!runSyncFull()) {
                                return false;
                            }
                            break;
                        }

                        // Update the Epoch if successful
                        Globals.saveLong("LAST_CHANGE", change.getEpoch(), context);

                    } else {
                        ChecklistLogger.exception("SyncManager:Process is too late:" + lastEID + ":" + change);
                    }

                }
            }
        }

        // Only if there were changes!
        if (foundAnyChanges) {
            // foundAnyChanges is true for any non-empty page, even if all its changes were skipped
            // as too late.
            WidgetUpdater.updateWidget(context, true);
            WidgetUpdater.updateWidgets(context);
        }

        // Also true when a failed change was covered by a successful full sync.
        return true;
    }

    /**
     * Replaces local data with a full server snapshot in this order: queue replay, the Full
     * request carrying the GCM token, user and settings, contacts, checklists, media and the
     * tutorial. Returns false when there is no token, the queue or request fails, the result is
     * empty, or the response, user or contacts cannot be parsed. Otherwise it returns whether the
     * checklists were parsed.
     */
    public boolean runSyncFull() {

        if (!api.hasAccessToken()) {
            return false;
        }

        boolean success = queue.play();

        if (!success) {
            if (AppConfig.isDebug()) {
                Log.d("SyncManager.sync", "Got bad credentials/IOException when trying to play Queue");
            }
            return false;
        }

        ChecklistGCMService gcmService = new ChecklistGCMService(context);
        String token = gcmService.getToken();

        Date start = new Date();

        if (AppConfig.isDebug()) {
            Log.d("SyncManager.sync", "Start:" + start);
        }

        // Get the result of the call once we are sure the Queue worked
        Full syncCommand = new Full(token);

        boolean executed = false;

        try {
            executed = syncCommand.execute(context);
        } catch (BadCredentials badCredentials) {
            if (AppConfig.isDebug()) {
                Log.d("SyncManager.sync", "Got bad credentials when trying to get FULL");
            }
            return false;
        } catch (IOException e) {
            Log.d("SyncManager.sync", "IOException when trying to get FULL");
            return false;
        }

        if (executed) {

            if (StringUtils.isEmpty(syncCommand.getResult())) {
                return false;
            }

            ResponseJSON responseJSON = null;

            if (AppConfig.isDebug()) {
                Log.d("SyncManager.sync", "Finished API call:" + new Date());
            }

            try {
                ObjectMapper om = new ObjectMapper();
                responseJSON = om.readValue(syncCommand.getResult(), ResponseJSON.class);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            if (AppConfig.isDebug()) {
                Log.d("SyncManager.sync", "Finished parsing response:" + new Date());
            }

            //User
            User user = User.getInstance(context);
            try {
                // Each section is nulled in responseJSON once parsed. The user JSON is parsed
                // against the current User instance, and the result is stored before settings are
                // read from it.
                UserAPIParserJson uapj = new UserAPIParserJson(responseJSON.getUser(),user);
                user = uapj.parse(false);
                responseJSON.setUser(null);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            User.setUser(context,user);

            if (AppConfig.isDebug()) {
                Log.d("SyncManager.sync", "Finished updating user:" + new Date());
            }

            UserController userController = new UserController(context);

            // Save all settings
            Map<String,String> mapSettings = user.getSettings();
            // Each setting from the parsed user is written through
            // UserController.updateSpecialField, one key at a time.
            for (String key : mapSettings.keySet()) {
                String value = mapSettings.get(key);
                userController.updateSpecialField(key,value);
            }

            //Globals
            Globals.saveString("SUBSCRIBER_ID", responseJSON.getSubscriberId(), context);
            // The account's e-mail, which the assign lists show for the user.
            Globals.saveString(Globals.USERNAME, user.getToken().getUsername(), context);

            // Next contacts
            List<Contact> contacts = null;
            ContactCache contactCache = null;
            try {
                // Contacts are parsed before anything is deleted, so a parse failure returns with
                // the old contacts still stored. The ContactCache built here is passed to the
                // checklist parser below.
                ContactsParserJson cpj = new ContactsParserJson(responseJSON.getContacts());
                contacts = cpj.parse();
                contactCache = cpj.getContactCache();
                responseJSON.setContacts(null);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            ContactDAO contactDAO = new ContactDAO(context);

            contactDAO.deleteAll();

            int pendingContacts = 0;
            int contactsCounter = 0;

            // Example: three contacts, two of them inviters and one of those pending, store
            // PENDING_CONTACTS 1 and CONTACTS_COUNTER 3.
            for (Contact contact : contacts) {

                contactDAO.insert(contact);

                if (contact.isInviter()) {
                    if (contact.isPending()) {
                        pendingContacts++;
                    }
                }
                contactsCounter++;
            }
            contacts.clear();

            Globals.saveInteger("PENDING_CONTACTS", pendingContacts, context);
            Globals.saveInteger("CONTACTS_COUNTER", contactsCounter, context);

            if (AppConfig.isDebug()) {
                Log.d("SyncManager.sync", "Finished updating contacts:" + new Date());
            }

            // Then all checklists/tasks
            boolean isOk = false;

            TaskDAO taskDAO = new TaskDAO(context);

            // First delete all the checklists/tasks
            taskDAO.deleteAll();

            if (AppConfig.isDebug()) {
                Log.d("SyncManager.sync", "Finished deleting all tasks:" + new Date());
            }

            // Tasks were already deleted above, so a parse failure here does not restore them.
            // isOk stays false, LAST_CHANGE keeps its old value and the raw result is logged. The
            // later steps still run.
            try {
                ChecklistsParserJson parser = new ChecklistsParserJson(responseJSON.getTasks(), taskDAO, contactCache, context);
                isOk = parser.parseChecklists();
                responseJSON.setTasks(null);

                if (AppConfig.isDebug()) {
                    Log.d("SyncManager.sync", "Finished updating checklists:" + new Date());
                }

            } catch (Exception e) {
                ChecklistLogger.exception("Could not parse Task:" + (syncCommand == null ? "" : syncCommand.getResult()), e);
                isOk = false;
            }

            // Storing the snapshot epoch makes the next latest sync ask only for changes after it,
            // so it is stored only once the contacts and tasks of the snapshot are in.
            if (isOk) {
                Globals.saveLong("LAST_CHANGE", responseJSON.getEpoch(), context);
            }

            // Then medias
            MediaDAO mediaDAO = new MediaDAO(context);

            // Media are replaced whatever isOk is. If the response has no media list, the table is
            // left empty.
            mediaDAO.deleteAll();

            if (responseJSON.getMedias() != null && responseJSON.getMedias().getMedias() != null) {
                for (MediaJSON jMedia : responseJSON.getMedias().getMedias()) {

                    Media media = new Media(jMedia);

                    mediaDAO.insert(media);
                }
            }

            // Then add tutorial
            TemplateController templateController = new TemplateController(context);
            templateController.addTutorial();

            if (AppConfig.isDebug()) {
                Log.d("SyncManager.sync", "Finished adding tutorial:" + new Date());
            }

            Globals.saveBoolean("UPDATE_WIDGET", true, context);
            WidgetUpdater.updateWidgets(context);

            Date end = new Date();

            if (AppConfig.isDebug()) {
                Log.d("SyncManager.sync", "Time to sync:" + (end.getTime() - start.getTime()));
            }

            // Once the request has succeeded, only the checklist parse decides the result. The
            // media, tutorial and widget steps have already run either way.
            return isOk;
        }

        // Reached when execute returned false without throwing.
        return false;
    }

    /**
     * Sends immediately by default
     */
    public void add(Command aCommand) {
        add(aCommand, true);
    }

    public void add(Command aCommand, boolean emptyImmediately) {

        // The command is stored first. With emptyImmediately, startLatestSync may start a latest
        // sync, whose queue replay sends it. If a wait is already counting down, it only restarts
        // the counter, and without connectivity nothing starts, so the command waits for a later
        // replay.
        queue.add(aCommand);
        if (emptyImmediately) {
            SyncServiceStarter.startLatestSync(context);
        }
    }

}
