/*
 * Base activity that sets up each screen from stored user settings and gives subclasses shared
 * helpers. onCreate logs the view, records the device's country once, switches the locale to the
 * user's chosen language and applies the theme picked in settings. Because of that, subclasses
 * should call super.onCreate before inflating their own layouts so the locale and theme are in
 * place. The lifecycle overrides report start and stop to the logger, refresh widgets on pause and
 * close a showing progress dialog. The remaining methods navigate with matching slide animations
 * and build dialogs, toasts and tinted icons from colours resolved out of the current theme.
 */
package com.norrilia.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrilia.android.app.widget.WidgetUpdater;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.LoginController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.User;
import com.norrilia.android.views.TaskDestination;

import java.lang.reflect.Method;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    public LoginController loginController;
    public User user;
    /**
     * Evaluated per instance, so it holds the simple name of the concrete subclass; it is used as
     * the screen name in the view event and in onStart tracking.
     */
    protected String activityName = getClass().getSimpleName();
    /**
     * Static, so the first activity created in the process sets it; later activities keep that
     * value even after the app changes the default locale.
     */
    public static String originalCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginController = new LoginController(this, null);
        user = User.getInstance(this);

        // log
        ChecklistLogger.startActivity(user, this);
        ChecklistLogger.event(this, "view", activityName, null, null);

        // get the original country of the phone
        try {
            // Read before the locale override below; once the user's language is applied, the
            // configuration would no longer show the device's own country.
            if (originalCountry == null) {
                originalCountry = getResources().getConfiguration().locale.getCountry();
            }
        } catch(Exception ex) {
        }

        // set the app language
        String language = User.getUserLanguage(this);
        // Only a language is given, so the locale has no country; the device country survives only
        // in originalCountry.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        final Configuration config = new Configuration();
        config.locale = locale;
        // Updates the base context's resources, so later string lookups through this activity use
        // the chosen language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // update the theme if needed
        setTheme(getThemeBasedOnSettings(this));
        // Sets the status bar color for Lollipop devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme rTheme = getTheme();

            // With resolveRefs true, data holds the final colour value of the theme's
            // colorPrimaryDark, which is read from the theme just set above.
            rTheme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            int color = typedValue.data;

            // The window must draw the system bar backgrounds for setStatusBarColor to take
            // effect.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ChecklistLogger.onStart(activityName);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // track
        ChecklistLogger.onStop(this);

        // dismiss
        if (pd != null && pd.isShowing()) {
            try {
                pd.dismiss();
            } catch (Exception ex) {
                // ignore
            }
            pd = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // update the widgets
        WidgetUpdater.updateWidgets(this);

        // dismiss
        if (pd != null && pd.isShowing()) {
            try {
                pd.dismiss();
            } catch (Exception ex) {
                // ignore
            }
            pd = null;
        }
    }

    public void showUnsupportedOperationDialog() {
        final BaseActivity activity = this;

        // Events are logged under category "home" with action "account-required" and labels show,
        // cancel or connect, so the outcomes of each prompt can be counted.
        ChecklistLogger.event(this, "home", "account-required", "show", null);
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.common_unSupportedOperation_title))
                .setMessage(getResources().getString(R.string.common_unSupportedOperation_message))
                .setNegativeButton(getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChecklistLogger.event(activity, "home", "account-required", "cancel", null);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.common_connect), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChecklistLogger.event(activity, "home", "account-required", "connect", null);
                        dialog.dismiss();
                        // Connecting leaves this screen: goToHome finishes this activity and opens
                        // Home.
                        goToHome();
                    }
                })
                .create()
                .show();
    }

    public void showLoggedOutDialog() {
        ChecklistLogger.event(this, "account", "logged-out", "show", null);
        // Any exception while building or showing the dialog is swallowed, so the prompt is
        // silently skipped; the "show" event is still logged before the attempt.
        try {
            final BaseActivity activity = this;

            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.common_loggedOut_title))
                    .setMessage(getResources().getString(R.string.common_loggedOut_message))
                    .setNegativeButton(getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ChecklistLogger.event(activity, "account", "logged-out", "cancel", null);
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.common_connect), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ChecklistLogger.event(activity, "account", "logged-out", "connect", null);
                            dialog.dismiss();
                            goToHome();
                        }
                    })
                    .create()
                    .show();
        } catch (Exception ex) {
        }
    }

    public void goToHome() {
        // Resets the stored SKIPPED flag and the last and target page values (-1) before opening
        // Home, so Home starts from a clean state.
        Globals.saveBoolean("SKIPPED", false, BaseActivity.this);
        Globals.saveLong("LAST_PAGE", -1, BaseActivity.this);
        Globals.saveLong("GOTO_PAGE", -1, BaseActivity.this);
        Intent i = new Intent(this, Home.class);
        startActivity(i);
        BaseActivity.this.finish();
        // overridePendingTransition applies to the transition just started, so the animation call
        // comes after startActivity and finish.
        transitionInto();
    }

    public void transitionInto() {
        // Forward animation pair (left); transitionBack uses the right-hand pair for going back.
        overridePendingTransition(R.anim.anim_in_left, R.anim.anim_out_left);
    }

    public void transitionBack() {
        overridePendingTransition(R.anim.anim_in_right, R.anim.anim_out_right);
    }

    public void navigateToDashboard() {
        Intent i = new Intent(this, Dashboard.class);
        startActivity(i);
        transitionBack();
        finish();
    }

    public void navigateToTask(long taskId, boolean transitionIn) {
        // A task id of 0 goes to the dashboard instead of a checklist; for example
        // navigateToTask(0, true) animates back, not forward.
        if (taskId == 0) {
            navigateToDashboard();
        } else {
            // navigate to the task
            TaskDestination destination = new TaskDestination();
            destination.setTaskId(taskId);
            Intent i = new Intent(this, Checklist.class);
            // Checklist receives the task id wrapped in a TaskDestination under the "destination"
            // extra.
            i.putExtra("destination", destination);
            startActivity(i);
            // transitionIn picks the forward (left) or backward (right) animation; this activity
            // is finished either way.
            if (transitionIn) {
                transitionInto();
            } else {
                transitionBack();
            }
            finish();
        }
    }

    public void sendTo(String body, String subject) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // The body is parsed as HTML into styled text, so tags in it are rendered rather than sent
        // literally.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
        startActivity(Intent.createChooser(emailIntent, "Share via"));
        transitionInto();
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        if (menu != null) {
            String simpleName = menu.getClass().getSimpleName();

            // Only menus whose runtime class is named MenuBuilder are changed;
            // setOptionalIconsVisible(true) is called by reflection so overflow items also show
            // their icons.
            if (simpleName.equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (final Exception e) {
                    // On a reflection failure the menu keeps its default look, and the super call
                    // below still runs.
                    ChecklistLogger.exception("Checklist2.onMenuOpened", e);
                }
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    /**
     * The argument is a theme attribute id, not a colour; the return value is the resolved data, a
     * colour int for colour attributes such as R.attr.colorPrimary.
     */
    public int getColorFilter(int colorFilterId) {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(colorFilterId, typedValue, true);
        return typedValue.data;
    }

    public Drawable getTintedDrawable(Resources resources, @DrawableRes int id, int colorFilterId) {
        // mutate gives this drawable its own state, so the colour filter does not alter other
        // drawables loaded from the same resource.
        Drawable drawable = resources.getDrawable(id).mutate();
        int colorFilter = getColorFilter(colorFilterId);
        // SRC_IN keeps the drawable's alpha shape and replaces its colours with the theme colour.
        drawable.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public void tint(ImageView image, int colorFilterId) {
        int colorFilter = getColorFilter(colorFilterId);
        image.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Both id arguments are theme attributes. Items without an icon are skipped; the item with id
     * menu_wizard uses wizardColorFilterId and every other item uses colorFilterId.
     */
    public void tintMenu(Menu menu, int colorFilterId, int wizardColorFilterId) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            Drawable drawable = menuItem.getIcon();
            if (drawable != null) {
                int colorFilter = colorFilterId;
                if (menuItem.getItemId() == R.id.menu_wizard) colorFilter = wizardColorFilterId;
                drawable.setColorFilter(getColorFilter(colorFilter), PorterDuff.Mode.SRC_IN);
                menuItem.setIcon(drawable);
            }
        }
    }

    protected void showToast(int s) {
        // The toast is centred and shown for the long duration; its message view and frame share
        // the theme's colorPrimary as background, and the text uses colorIcons.
        final Toast toast = Toast.makeText(BaseActivity.this, getResources().getString(s), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        int bck = getColorFilter(R.attr.colorPrimary);
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        v.setTextColor(getColorFilter(R.attr.colorIcons));
        v.setBackgroundColor(bck);
        toast.getView().setBackgroundColor(bck);
        toast.show();
    }

    protected void showToast(String s) {
        // Same styling as the resource-id overload, for text that is already a string.
        final Toast toast = Toast.makeText(BaseActivity.this, s, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        int bck = getColorFilter(R.attr.colorPrimary);
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        v.setTextColor(getColorFilter(R.attr.colorIcons));
        v.setBackgroundColor(bck);
        toast.getView().setBackgroundColor(bck);
        toast.show();
    }

    /**
     * Dismissed and cleared by onPause and onStop when it is showing.
     */
    ProgressDialog pd;
    public ProgressDialog showProgressDialog(int message) {
        // Indeterminate and cancelable (the last two arguments), with an empty title; the dialog
        // is returned so the caller can dismiss it.
        ProgressDialog pd = ProgressDialog.show(this, "", getResources().getString(message), true, true);
        pd.setProgressStyle(R.style.ChecklistDialogStyle);
        return pd;
    }

    /**
     * Returns null if creating or showing the dialog throws; the neutral button only closes it.
     */
    protected AlertDialog showDialog(String title, String message, String okMessage) {
        AlertDialog dialog = null;
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setNeutralButton(okMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception ex) {
        }
        return dialog;
    }
    protected AlertDialog showDialog(int title, int message, int okMessage) {
        AlertDialog dialog = null;
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setNeutralButton(okMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // Title is a resource id; passing 0 leaves the dialog without a title, while message
            // and button ids are always used.
            if (title > 0) dialogBuilder.setTitle(title);
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception ex) {
        }
        return dialog;
    }

    /**
     * Static so code without a BaseActivity instance can apply the same theme. Stored numbers 2 to
     * 6 select AppBaseTheme2 to AppBaseTheme6; any other number, such as 1 or 7, falls to
     * AppBaseTheme.
     */
    public static int getThemeBasedOnSettings(Context context) {
        int theme;
        Integer n = Globals.getThemeNumber(context);
        switch (n) {
            case 2:
                theme = R.style.AppBaseTheme2;
                break;
            case 3:
                theme = R.style.AppBaseTheme3;
                break;
            case 4:
                theme = R.style.AppBaseTheme4;
                break;
            case 5:
                theme = R.style.AppBaseTheme5;
                break;
            case 6:
                theme = R.style.AppBaseTheme6;
                break;
            default:
                theme = R.style.AppBaseTheme;
                break;
        }
        return theme;
    }

    /**
     * Sets the navigation icon on a toolbar based on theme colour
     *
     * @param toolbar
     */
    protected void setNavigationIcon(Toolbar toolbar) {
        Drawable backArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        int colorFilter = getColorFilter(R.attr.colorIcons);
        // The arrow is coloured with the theme's colorIcons attribute, the same colour used for
        // toast text.
        backArrow.setColorFilter(colorFilter, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(backArrow);
    }
}
