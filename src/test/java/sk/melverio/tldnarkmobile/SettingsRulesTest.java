/*
 * Checks four settings rules under Robolectric. AppSettings.load reads the default shared
 * preferences and falls back on values that are bad or empty. applyTheme maps the style and colour
 * fields to theme resources. FileLogger writes only while it is switched on. LocaleHelper turns
 * the language field into a locale that the app's screens then follow. AppSettings keeps its
 * values in static fields that all tests share, so each test sets the fields it reads before it
 * calls the code under test.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import app.locale.LocaleHelper;
import sk.melverio.utils.log.FileLogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules under the settings jobs: loading the settings, the theme they pick, the log and the locale. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /**
     * The Robolectric application context. AppSettings.load and the screens built in screenTexts
     * read what is written to its default shared preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadReadsEverySettingWithItsFallbacks() {
        // commit rather than apply writes the values before load runs. "many" cannot be read as a
        // number and the read timeout is an empty string, so both must take their defaults. The
        // other keys check plain reads of string, int and boolean values.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("stickers_limit", "many")
                .putString("filter_time_from_limit", "3").putString("server_address", "http://127.0.0.1:1/mobile")
                .putInt("fold_sticker_items", 5).putBoolean("check_inhouse_values", false)
                .putString("server_read_timeout", "").commit();
        AppSettings.load(context);
        assertEquals("a number that doesn't parse falls back", 20, AppSettings.stickersLimit);
        assertEquals("an emptied timeout falls back", 120000, AppSettings.readTimeout);
        assertEquals(3, AppSettings.lastDays);
        assertEquals("http://127.0.0.1:1/mobile", AppSettings.serverAddress);
        assertEquals(5, AppSettings.foldStickerItems);
        assertFalse(AppSettings.checkInhouseValues);
        assertFalse("no secure lock screen, no saved credentials", AppSettings.saveCredentials);
    }

    @Test
    public void styleAndColourPickTheTheme() {
        // applyTheme reads the static style and colour fields, so setting them directly tests the
        // mapping without going through preferences. Here "black" with "DEEPORANGE" gives the
        // DeepOrange Black app and dialog themes.
        AppSettings.style = "black";
        AppSettings.colour = "DEEPORANGE";
        AppSettings.applyTheme();
        assertEquals(R.style.AppThemeDeepOrangeBlack, AppSettings.theme);
        assertEquals(R.style.DialogThemeDeepOrangeBlack, AppSettings.dialogTheme);
        AppSettings.style = "white";
        // A colour name with no match takes the blue-grey theme, while the style still picks the
        // White variant.
        AppSettings.colour = "NOSUCH";
        AppSettings.applyTheme();
        assertEquals("an unknown colour is blue-grey", R.style.AppThemeBlueGrayWhite, AppSettings.theme);
    }

    @Test
    public void logWritesOnlyWhileSwitchedOn() {
        // The switch is stored per context. The message written while it is off must be missing
        // from readLog, and the one written after it is switched on must be there. clearLog then
        // removes it again.
        FileLogger.setEnabled(context, false);
        FileLogger.logMessage(context, "not kept");
        assertFalse(FileLogger.readLog(context).contains("not kept"));
        FileLogger.setEnabled(context, true);
        FileLogger.logMessage(context, "kept");
        assertTrue(FileLogger.readLog(context).contains("kept"));
        assertTrue(FileLogger.getLogSize(context) > 0);
        FileLogger.clearLog(context);
        assertFalse(FileLogger.readLog(context).contains("kept"));
    }

    /** With the language setting given, starts the main, login, settings and filter screens and reads a text of each. */
    private String screenTexts(String language) {
        // The language goes into the preferences before any screen is built, so each screen built
        // afterwards sees it. setup() runs each activity through create, start and resume.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_language", language).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        DBFilterActivity filter = Robolectric.buildActivity(DBFilterActivity.class).setup().get();
        // Joins one text per screen with " | ": the settings item of the navigation menu, the
        // login button, the title of the app_language preference in the settings fragment, and the
        // sender checkbox label of the filter screen.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings).getTitle()
                + " | " + ((TextView) login.findViewById(R.id.btLoginLogin1)).getText()
                + " | " + ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.preferences_frame)).findPreference("app_language").getTitle()
                + " | " + ((TextView) filter.findViewById(R.id.cbDBFilterSender)).getText();
    }

    @Test
    public void languageSettingSetsTheLocaleAndTheScreensFollowIt() {
        // Setting the static language field and calling setLocale skips the preferences. SK gives
        // "sk" both in LocaleHelper and in the context's configuration, CZ maps to "cs", and EN
        // gives Locale.ENGLISH, which languageCode reports back as "EN".
        AppSettings.language = "SK";
        LocaleHelper.setLocale(context);
        assertEquals("sk", LocaleHelper.getCurrentLocale().getLanguage());
        assertEquals("sk", context.getResources().getConfiguration().locale.getLanguage());
        AppSettings.language = "CZ";
        LocaleHelper.setLocale(context);
        assertEquals("cs", LocaleHelper.getCurrentLocale().getLanguage());
        AppSettings.language = "EN";
        LocaleHelper.setLocale(context);
        assertEquals(Locale.ENGLISH, LocaleHelper.getCurrentLocale());
        assertEquals("EN", LocaleHelper.languageCode());

        assertEquals("Nastavenia | Prihlásiť | Jazyk | Odosielateľ:", screenTexts("SK"));
        assertEquals("Nastavení | Přihlásit | Jazyk | Odesílatel:", screenTexts("CZ"));
        assertEquals("Settings | Log in | Language | Sender:", screenTexts("EN"));
        // XX matches none of the three languages, so the screens show the same texts as with EN.
        assertEquals("an English device", "Settings | Log in | Language | Sender:", screenTexts("XX"));
    }
}
