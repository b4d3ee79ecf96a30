/*
 * Robolectric tests of the settings, help and about screens reached from the start screen's side
 * menu. The shadow only records a started intent, so open turns the intent of a side menu entry
 * into a running activity with buildActivity(...).setup(). choose then taps a settings row and an
 * option in the dialog that row opens. Help and about texts are compared with asset files read
 * from the relative path src/main/assets, so the tests must run from the module directory.
 */
package com.lanberix.udiag.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lanberix.udiag.AppTestBase;
import com.lanberix.udiag.R;
import com.lanberix.udiag.general.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsHelpAboutTest extends AppTestBase {

    static String text(Activity a, int id) {
        // The text is trimmed so that it compares equal with asset(), which trims too.
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    static <T extends Activity> ActivityController<T> open(ActivityMain main, int entry, Class<T> screen) {
        return Robolectric.buildActivity(screen, MainScreenTest.sideMenu(main, entry)).setup();
    }

    static void choose(ActivityController<?> settings, int row, int option) {
        click(settings.get().findViewById(row));
        click(find(latestDialog(), option));
    }

    @Test
    public void languageAndCommunicationModeAreChosenAndKept() throws Exception {
        storeProfiles(profile("DIRECT", "MP9011", SERIAL_1, SERIAL_2, SERIAL_3));
        ActivityMain main = startApp();
        ActivityController<ActivitySettings> settings = open(main, R.id.rlSideMenuSettings, ActivitySettings.class);
        // With nothing chosen, both rows show their defaults in Persian: Persian as the language
        // and Wi-Fi as the mode.
        assertEquals("زبان (فارسی)", text(settings.get(), R.id.txtLanguage));
        assertEquals("روش ارتباط (وای‌فای)", text(settings.get(), R.id.txtCommunication));
        choose(settings, R.id.rlLanguage, R.id.txtEn);
        assertEquals("Language (English)", text(settings.get(), R.id.txtLanguage));
        choose(settings, R.id.rlCommunication, R.id.txtBluetooth);
        assertEquals("Communication mode (Bluetooth)", text(settings.get(), R.id.txtCommunication));

        // A new settings screen still shows the choices, so they were stored and not only held by
        // the first instance.
        settings = open(main, R.id.rlSideMenuSettings, ActivitySettings.class);
        assertEquals("Language (English)", text(settings.get(), R.id.txtLanguage));
        assertEquals("Communication mode (Bluetooth)", text(settings.get(), R.id.txtCommunication));

        // The start screen, when resumed, is built again in English, and so is the session's INIT.
        main = startApp();
        // After the language change the started screen finishes and starts again, and next follows
        // to the new instance.
        assertTrue(main.isFinishing());
        main = next(main);
        assertEquals("Add profile", text(main, R.id.txtAddNewProfile));
        LogsAndImagesTest.session(main);
        // The first request the device receives carries the chosen language.
        assertTrue(device.received().get(0).contains("\"Lang\":\"English\""));
    }

    @Test
    public void helpAndAboutShowTheChosenLanguage() throws Exception {
        int[] sections = {R.id.txtHelp01, R.id.txtHelp02, R.id.txtHelp03, R.id.txtHelp04, R.id.txtHelp05, R.id.txtHelp06};
        Activity about = null;
        for (String lang : new String[]{"fa", "en"}) {
            // The language is set before startApp, so every screen in that pass is built in it;
            // about keeps the screen from the English pass for the link check after the loop.
            Utility.setLanguage(lang);
            ActivityMain main = startApp();
            Activity help = open(main, R.id.rlSideMenuHelp, ActivityHelp.class).get();
            for (int i = 0; i < 6; i++) {
                // Section i maps to the asset help_0(i + 1)_lang, so the six ids must stay in file
                // order.
                assertEquals(asset("help/help_0" + (i + 1) + "_" + lang), text(help, sections[i]));
            }
            about = open(main, R.id.rlSideMenuAboutUs, ActivityAboutUs.class).get();
            assertEquals(asset("about/about_" + lang), text(about, R.id.txtAbout));
        }
        click(about.findViewById(R.id.txtWebsite));
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Only the scheme is checked, not the address.
        assertEquals("http", web.getData().getScheme());
    }

    static String asset(String name) throws Exception {
        // Read as UTF-8 and trimmed, so whitespace or line breaks at either end of a file do not
        // count.
        return new String(Files.readAllBytes(Paths.get("src/main/assets/" + name + ".txt")), "UTF-8").trim();
    }
}
