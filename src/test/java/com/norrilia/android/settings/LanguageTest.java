/*
 * Picks a language on the SelectLanguage screen reached from Settings. It checks that the choice
 * becomes the app's locale, appears in Settings, and is stored in the user's contact block on the
 * server. Picking the language already in use again must queue no command. The helpers open the
 * language list and find a radio button by its displayed name, throwing an AssertionError when no
 * button carries that text.
 */
package com.norrilia.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norrilia.android.AppTestCase;
import com.norrilia.android.DAO.CommandDAO;
import com.norrilia.android.activities.SelectLanguage;
import com.norrilia.android.activities.Settings;
import com.norrilia.android.base.R;
import com.norrilia.android.models.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

public class LanguageTest extends AppTestCase {

    private static SelectLanguage openLanguages(Settings settings) throws Exception {
        settings.findViewById(R.id.languageLayout).performClick();
        return follow(settings, SelectLanguage.class);
    }

    /**
     * Matching is on the button's shown text, so callers pass each language's own display name,
     * such as "Nederlands".
     */
    private static RadioButton button(SelectLanguage select, String display) {
        RadioGroup group = select.findViewById(R.id.radioGroup);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (display.equals(((RadioButton) group.getChildAt(i)).getText().toString())) return (RadioButton) group.getChildAt(i);
        }
        throw new AssertionError("no " + display);
    }

    @Test
    public void pickedLanguageIsTheAppsAndReachesTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        signUpAndLogIn(context, newEmail(), "secret12");
        Settings settings = SettingsTest.openSettings(context).get();
        assertEquals("English", ((TextView) settings.findViewById(R.id.language)).getText().toString());

        SelectLanguage select = openLanguages(settings);
        // There must be one radio button for each language that User.getLanguages returns.
        assertEquals(User.getLanguages().size(), ((RadioGroup) select.findViewById(R.id.radioGroup)).getChildCount());
        assertTrue(button(select, "English").isChecked());
        button(select, "Nederlands").performClick();
        // Clicking a language leads back to a Settings screen, so the variable now holds that new
        // screen.
        settings = follow(select, Settings.class);
        assertEquals("Nederlands", ((TextView) settings.findViewById(R.id.language)).getText().toString());
        // Both the JVM's default locale and the configuration of the app's resources must change
        // to the picked language.
        assertEquals("nl", Locale.getDefault().getLanguage());
        assertEquals("nl", settings.getResources().getConfiguration().locale.getLanguage());
        // serverUser first sends the queued commands, so this check also proves that the change
        // was queued.
        assertEquals("nl", SettingsTest.serverUser(context, "contact").getString("language"));

        // the language in use again: nothing to tell the server
        select = openLanguages(settings);
        assertTrue(button(select, "Nederlands").isChecked());
        button(select, "Nederlands").performClick();
        // The sync in serverUser above emptied the queue, so a null next command shows that
        // picking the current language queued nothing.
        assertNull(new CommandDAO(context).getNextCommand());
    }
}
