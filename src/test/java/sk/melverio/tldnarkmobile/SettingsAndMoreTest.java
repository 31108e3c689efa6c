/*
 * Checks the settings screen, the colour dialog, the about screen, the mail to the developer, the
 * log viewer, the drawer links and exit, mostly after a login through LoginAndListTest.logIn.
 * setUp clears the static flags MainActivity.restartPending, MainActivity.reloadPending and
 * PreferencesActivity.needsRecreate, which the tests later assert to be true, so a value left by
 * an earlier test cannot satisfy an assertion. The helpers open a drawer item and take the screen
 * it starts, pull the body out of a mailto intent, confirm the latest alert dialog, and post raw
 * JSON to the server to read the reply's status.
 */
package sk.melverio.tldnarkmobile;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import sk.melverio.utils.log.FileLogger;
import sk.melverio.utils.log.LogViewerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, colour, about, mail to the developer, the log viewer, exit and links. */
public class SettingsAndMoreTest extends AppDriver {

    @Before
    public void setUp() {
        // List loading at login stays on for every test, as in the other screen tests.
        loadListAtLogin();
        MainActivity.restartPending = false;
        MainActivity.reloadPending = false;
        PreferencesActivity.needsRecreate = false;
    }

    /** Opens a drawer item of a logged-in main screen and returns the screen it starts. */
    private static Activity drawer(MainActivity main, int item) throws Exception {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        return AppDriver.next(main);
    }

    /** The body of a mailto: intent. */
    private static String mailBody(Intent mail) {
        String part = mail.getData().getEncodedSchemeSpecificPart();
        return android.net.Uri.parse("mail://to?" + part.substring(part.indexOf('?') + 1)).getQueryParameter("body");
    }

    /**
     * Confirms the latest dialog, then idles 100 ms so the click's work runs.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
    }

    @Test
    public void settingsSaveAndLoadAndStyleRestartsTheScreens() throws Exception {
        PreferencesActivity settings = (PreferencesActivity) drawer(LoginAndListTest.logIn("novak", "heslo123"), R.id.nav_settings);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.preferences_frame);
        // Each key must exist on the preference screen; a renamed key fails with the key as the
        // message.
        for (String key : new String[]{"app_language", "app_style", "app_colour_picker", "fileviewer_fontsize", "stickers_limit",
                "filter_time_from_limit", "action_selection_dialog", "count_filesinbox", "fold_sticker_items_picker",
                "check_inhouse_values", "server_address", "server_connect_timeout", "server_read_timeout",
                "server_read_file_timeout", "save_credentials"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        ((EditTextPreference) fragment.findPreference("stickers_limit")).setText("30");
        // Setting the stickers_limit text updates AppSettings.stickersLimit at once, as the number
        // 30.
        assertEquals(30, AppSettings.stickersLimit);
        ((ListPreference) fragment.findPreference("app_style")).setValue("dark");
        // The dark style selects AppThemeCyanDark and marks the main screen for a restart, while
        // the settings screen recreates itself, so its fragment instance changes.
        assertEquals(R.style.AppThemeCyanDark, AppSettings.theme);
        assertTrue(MainActivity.restartPending);
        AppDriver.idle(100);
        assertTrue("the settings screen restarts at once", settings.getFragmentManager().findFragmentById(R.id.preferences_frame) != fragment);
    }

    @Test
    public void foldedItemsArePickedAsAMask() throws Exception {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.preferences_frame);
        // Calling the click listener directly opens the picker dialog without a click on the
        // preference row.
        fragment.findPreference("fold_sticker_items_picker").getOnPreferenceClickListener().onPreferenceClick(fragment.findPreference("fold_sticker_items_picker"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View window = dialog.getWindow().getDecorView();
        // The dialog window is measured at 480 pixels wide and laid out so that its list has rows
        // for the click.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        window.layout(0, 0, 480, window.getMeasuredHeight());
        shadowOf(dialog.getListView()).performItemClick(2);
        clickPositive();
        // The mask starts at 1 | 4 (file and description), and item 2 adds 8 for the state: 1 + 4
        // + 8 = 13, the value also stored under fold_sticker_items.
        assertEquals("file and description by default, the state added", 1 | 4 | 8, AppSettings.foldStickerItems);
        assertEquals(13, PreferenceManager.getDefaultSharedPreferences(settings).getInt("fold_sticker_items", 0));
        // Changing the folded items marks the main list for a reload.
        assertTrue(MainActivity.reloadPending);
    }

    @Test
    public void colourDialogSavesTheColourAndTheThemeChanges() throws Exception {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.preferences_frame);
        fragment.findPreference("app_colour_picker").getOnPreferenceClickListener().onPreferenceClick(fragment.findPreference("app_colour_picker"));
        Activity colours = AppDriver.next(settings);
        assertTrue(colours instanceof ColorDialogActivity);
        // Opening the colour dialog already marks the settings screen for recreation.
        assertTrue(PreferencesActivity.needsRecreate);
        // The red button stores "RED", switches to AppThemeRedLight and closes the dialog.
        colours.findViewById(R.id.fabColorDialogRed1).performClick();
        assertTrue(colours.isFinishing());
        assertEquals("RED", PreferenceManager.getDefaultSharedPreferences(settings).getString("app_colour", ""));
        assertEquals(R.style.AppThemeRedLight, AppSettings.theme);
        // With needsRecreate set, resuming finishes the settings screen so it restarts with the
        // new theme.
        settings.onResume();
        assertTrue("back in settings the screen restarts with the new theme", settings.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionNewsAndDeveloperMode() throws Exception {
        AboutActivity about = (AboutActivity) drawer(LoginAndListTest.logIn("novak", "heslo123"), R.id.nav_about);
        TextView version = about.findViewById(R.id.tvAboutAppVersion);
        // The version text ends with a space.
        assertEquals("Version 1.00 ", version.getText().toString());
        about.onOptionsItemSelected(new RoboMenuItem(R.id.optmenu_news_history));
        assertEquals(about.getString(R.string.news_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogHelperDialogTitle)).getText().toString());
        // Seven clicks on the version open a confirmation; confirming stores dm as true and shows
        // the developer block, and a click on the block with a second confirmation turns it off
        // again.
        for (int i = 0; i < 7; i++) version.performClick();
        clickPositive();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(about).getBoolean("dm", false));
        View developer = about.findViewById(R.id.llAboutDeveloperMode);
        assertEquals(View.VISIBLE, developer.getVisibility());
        developer.performClick();
        clickPositive();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(about).getBoolean("dm", true));
        assertEquals(View.GONE, developer.getVisibility());
    }

    @Test
    public void mailToTheDeveloperCarriesTheReport() throws Exception {
        SendMailToDeveloperActivity mail = (SendMailToDeveloperActivity) drawer(LoginAndListTest.logIn("novak", "heslo123"), R.id.nav_mail);
        // The report shown on screen is captured to compare with the end of the mail body.
        String report = ((TextView) mail.findViewById(R.id.tvPoslatPripomienkuParametre1)).getText().toString();
        ((CheckBox) mail.findViewById(R.id.cbPoslatPripomienkuPrilozitInfo1)).setChecked(false);
        // With no text typed, sending is refused with a toast and no activity starts.
        mail.findViewById(R.id.btPoslatPripomienkuPoslat1).performClick();
        assertEquals(mail.getString(R.string.activity_poslatpripomienku_nezadanytext), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(mail).getNextStartedActivity());

        ((EditText) mail.findViewById(R.id.edPoslatPripomienkuText1)).setText("The list is slow");
        ((CheckBox) mail.findViewById(R.id.cbPoslatPripomienkuPrilozitInfo1)).setChecked(true);
        mail.findViewById(R.id.btPoslatPripomienkuPoslat1).performClick();
        // The started intent carries the SENDTO mail intent in EXTRA_INTENT.
        Intent send = shadowOf(mail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        String body = mailBody(send);
        assertTrue(body.startsWith("The list is slow"));
        // With the info box checked, the body is the typed text followed by the report.
        assertTrue(body.endsWith(report));
    }

    @Test
    public void logViewerSwitchesLoggingDeletesAndShares() throws Exception {
        MainActivity main = LoginAndListTest.logIn("novak", "heslo123");
        LogViewerActivity log = (LogViewerActivity) drawer(main, R.id.nav_logview);
        SwitchCompat logging = ((androidx.appcompat.widget.Toolbar) log.findViewById(R.id.toolbar_main)).getMenu()
                .findItem(R.id.switch_log_on_off).getActionView().findViewById(R.id.switchForToolbar);
        // The toolbar switch turns FileLogger on, and a logged line shows once onResume reads the
        // log again.
        logging.setChecked(true);
        assertTrue(FileLogger.isEnabled(log));
        FileLogger.logMessage(log, "a line to read");
        log.onResume();
        assertTrue(((TextView) log.findViewById(R.id.tvLogViewerText1)).getText().toString().contains("a line to read"));

        log.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // Sharing sends the log text as the body of a mail intent.
        Intent share = shadowOf(log).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mailBody(share).contains("a line to read"));

        log.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // Deleting asks for confirmation, after which the line is gone from the shown text.
        clickPositive();
        assertFalse(((TextView) log.findViewById(R.id.tvLogViewerText1)).getText().toString().contains("a line to read"));
        logging.setChecked(false);
        assertFalse(FileLogger.isEnabled(log));
    }

    /** Posts one request to the stand-in server the way the app does, and returns the reply's status. */
    private int status(String request) throws Exception {
        // Writing to the output stream makes HttpURLConnection send a POST with the JSON as a
        // UTF-8 body.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getAddress()).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(request.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter matches only at the start of input, so next returns the whole
            // reply as one token, whose status field is read.
            return new JSONObject(in.useDelimiter("\\A").next()).getInt("status");
        }
    }

    @Test
    public void exitLogsOutOnTheServerAndLinksOpen() throws Exception {
        MainActivity main = LoginAndListTest.logIn("novak", "heslo123");
        AppDriver.idle(300);
        String token = LoginManager.getInstance(main).getSecurityToken();
        // get_out_list with the current token and c_id 2 serves as a probe of the session: 200
        // while it holds, 403 once it ends.
        String ask = "{\"action\":\"get_out_list\",\"security_token\":\"" + token + "\",\"c_id\":2}";
        assertEquals(200, status(ask));

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_rate));
        // nav_rate opens the store page for the app's package id.
        assertEquals("market://details?id=sk.melverio.tldnarkmobile", shadowOf(main).getNextStartedActivity().getDataString());
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_web));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_manual));
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("manual.html"));

        // Back asks whether to exit, and confirming finishes the main screen.
        main.onBackPressed();
        assertEquals(main.getString(R.string.activity_main_exitapp),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        clickPositive();
        assertTrue(main.isFinishing());
        // The server refuses the old token with 403 after the exit; connection errors count as not
        // yet and the poll tries again.
        AppDriver.idleUntil(() -> {
            try {
                return status(ask) == 403;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
