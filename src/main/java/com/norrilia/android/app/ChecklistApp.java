/*
 * Performs app-wide startup when the process is created, and keeps the application context and the
 * single welcome-template task in static fields for other code to reach. onCreate runs in a fixed
 * order: the logger, the static context, a database open and close, configuration sync, user
 * language and reminder setup, image loader setup, the welcome task, and then a sync start for
 * users with an account. The welcome task is created once and reused until clearWelcomeTask
 * empties its slot.
 */
package com.norrilia.android.app;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.norrilia.android.DAO.BaseDAO;
import com.norrilia.android.activities.Home;
import com.norrilia.android.activities.WelcomeTask;
import com.norrilia.android.api.SyncServiceStarter;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.controllers.TemplateController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.ChecklistAsyncTask;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class ChecklistApp extends Application {

    /**
     * Set in onCreate and null until then, unless setAppContext ran first.
     */
    static Context context;
    public static WelcomeTask welcomeTask = null;

    @Override
    public void onCreate() {
        super.onCreate();

        ChecklistLogger.onAppCreate(this);

        // Must be set before initializeDB and syncConfigurations, because both read this static
        // field.
        ChecklistApp.context = this;
        initializeDB(this);

        // A failed config sync is only logged, and startup carries on.
        if (!AppConfigManager.syncConfigurations(context)) {
            ChecklistLogger.exception("", new Exception("ChecklistApp.onCreate:could not load a valid config file"));
        }

        initializeUser(this);
        ChecklistApp.initImageLoader(getApplicationContext());
        // Passing null starts the welcome task with no Home to hand off to; a later
        // addWelcomeTemplates call can attach one.
        addWelcomeTemplates(this, null);

        if (User.isHasAccount(context)) {
            SyncServiceStarter.startLatestSync(context);
        }
    }

    public static void addWelcomeTemplates(final Context context, final Home next) {
        // Only one welcome task exists at a time; a second call rebinds the existing task to the
        // new Home and resets its progress to 0 instead of starting another.
        if (welcomeTask == null) {
            welcomeTask = new WelcomeTask(context, next);
            welcomeTask.startTask();
        } else {
            welcomeTask.setNext(next);
            welcomeTask.updateProgress(0);
        }
    }

    public static void clearWelcomeTask() {
        // Empties the slot so that the next addWelcomeTemplates call builds and starts a new task.
        welcomeTask = null;
    }

    private void initializeDB(ChecklistApp application) {
        // Opens and at once closes a BaseDAO; no data is read or written here.
        BaseDAO bDAO = new BaseDAO(application.context);
        bDAO.open();
        bDAO.close();
    }

    public static void initializeUser(Context context) {
        String lang = User.getUserLanguage(context);
        User.setLang(context, lang);
        final UserController userController = new UserController(context);
        // The reminder follows the "daily_reminder" value from Globals, which is false when it was
        // never stored.
        userController.setDailyReminder(Globals.getBoolean("daily_reminder", false, context));

    }


    public static void initImageLoader(Context context) {
        try {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();


            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .defaultDisplayImageOptions(options)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)

                    .build();
            ImageLoader.getInstance().init(config);
        } catch (Exception e) {
            Log.e("ChecklistApp", "initImageLoader" + e.getMessage());
        }
    }

    public static Context getAppContext() {
        return context;
    }

    public static void setAppContext(Context context) {
        // Only fills an empty slot; once onCreate or an earlier call has set a context, it is
        // kept.
        if (ChecklistApp.context == null) {
            ChecklistApp.context = context;
        }
    }


    /**
     * Runs TemplateController.addWelcomeTemplates off the main thread, returns no Task and does
     * nothing on completion.
     */
    class LoadTasksAsync extends ChecklistAsyncTask<Void, String, Task> {
        TemplateController templateController;

        public LoadTasksAsync() {
            // Uses the static application context, so it must be constructed after that context is
            // set.
            templateController = new TemplateController(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Task doInBackground(Void... params) {
            templateController.addWelcomeTemplates();
            return null;
        }

        @Override
        protected void onPostExecute(Task result) {
        }


    }
}
