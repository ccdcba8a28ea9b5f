package com.norrilia.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

public class LanguageTest extends AppTestCase {

    private static SelectLanguage openLanguages(Settings settings) {
        settings.findViewById(R.id.languageLayout).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SelectLanguage.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SelectLanguage.class, next).setup().get();
    }

    private static RadioButton pick(SelectLanguage select, String display) {
        RadioGroup group = select.findViewById(R.id.radioGroup);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (display.equals(button.getText().toString())) return button;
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
        RadioGroup group = select.findViewById(R.id.radioGroup);
        assertEquals(User.getLanguages().size(), group.getChildCount());
        assertTrue(pick(select, "English").isChecked());
        pick(select, "Nederlands").performClick();

        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(Settings.class.getName(), next.getComponent().getClassName());
        settings = Robolectric.buildActivity(Settings.class, next).setup().get();
        assertEquals("Nederlands", ((TextView) settings.findViewById(R.id.language)).getText().toString());
        assertEquals("nl", Locale.getDefault().getLanguage());
        assertEquals("nl", settings.getResources().getConfiguration().locale.getLanguage());
        assertEquals("nl", SettingsTest.serverUser(context, "contact").getString("language"));

        // the language in use again: nothing to tell the server
        select = openLanguages(settings);
        assertTrue(pick(select, "Nederlands").isChecked());
        pick(select, "Nederlands").performClick();
        assertNull(new CommandDAO(context).getNextCommand());
    }
}
