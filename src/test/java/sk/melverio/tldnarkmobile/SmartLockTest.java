/*
 * Runs the login flow through the Google credentials API on a device whose keyguard is secure. It
 * checks that a login keeps the typed credential in the "smartlock_standin" preferences file. It
 * checks that the next logged-out start then finishes the login screen on its own with that
 * credential. It also checks that a credential the server refuses is deleted from the file. Each
 * start resets LoginManager, launches the app through AppDriver and waits for the credential
 * request to answer before the test reads the screen.
 */
package sk.melverio.tldnarkmobile;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Smart Lock credentials on a secure device, run on the Smart Lock stand-in in stubs/. */
public class SmartLockTest extends AppDriver {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void secureDevice() {
        // Runs before each test. The load test in SettingsRulesTest ties saved credentials to a
        // secure lock screen, and this sets one up.
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
    }

    /** Starts the app logged out and returns its login screen once Smart Lock has answered. */
    private static LoginActivity startLoggedOut() throws Exception {
        // Resetting the login state makes the launch land on the login screen, which
        // AppDriver.next returns. The 200 ms idle lets the credential request answer before the
        // caller looks at the form.
        LoginManager.getInstance(RuntimeEnvironment.getApplication()).reset();
        LoginActivity login = (LoginActivity) AppDriver.next(AppDriver.launch());
        AppDriver.idle(200);
        return login;
    }

    @Test
    public void loginSavesTheCredentialAndTheNextStartLogsInWithIt() throws Exception {
        LoginActivity login = startLoggedOut();
        assertEquals("nothing kept yet: the form shows", View.VISIBLE, login.findViewById(R.id.svLoginScrollView).getVisibility());
        typeLogin(login, "novak", "heslo123");
        login.findViewById(R.id.btLoginLogin1).performClick();
        // Waiting for the screen to finish makes sure the credential has been saved before the
        // second start asks for it.
        AppDriver.idleUntil(login::isFinishing);

        LoginActivity next = startLoggedOut();
        AppDriver.idleUntil(next::isFinishing);
        // The second screen finishes with RESULT_OK, fills the name field from the kept credential
        // and holds a security token. Together these show it logged in with what the first login
        // saved.
        assertEquals(Activity.RESULT_OK, shadowOf(next).getResultCode());
        assertEquals("novak", ((EditText) next.findViewById(R.id.edLoginName1)).getText().toString());
        assertTrue(LoginManager.getInstance(next).hasSecurityToken());
    }

    @Test
    public void longPressSavesAndARefusedCredentialIsDeleted() throws Exception {
        // With save_credentials off, a plain tap would not keep the credential, so only the long
        // press can have saved it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("save_credentials", false).commit();
        LoginActivity login = startLoggedOut();
        typeLogin(login, "novak", "heslo123");
        login.findViewById(R.id.btLoginLogin1).performLongClick();
        AppDriver.idleUntil(login::isFinishing);
        SharedPreferences kept = context.getSharedPreferences("smartlock_standin", Context.MODE_PRIVATE);
        assertEquals("a long press saves with the setting off", "novak", kept.getString("id", ""));

        // The kept password now belongs to a user whose password differs: the server refuses it.
        kept.edit().putString("id", "admin").commit();
        // With the setting on again, the next start tries the kept admin credential. The server
        // answers 401, the dialog shows, and the login screen stays open with its form.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("save_credentials", true).commit();
        LoginActivity refused = startLoggedOut();
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("incorrect login (code 401)", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogHelperDialogMessage)).getText().toString());
        assertFalse(refused.isFinishing());
        assertEquals(View.VISIBLE, refused.findViewById(R.id.svLoginScrollView).getVisibility());
        // The delete runs after the dialog appears, so the test idles again before checking the
        // file. The store clears itself only when the deleted id matches the kept one.
        AppDriver.idle(200);
        assertFalse("the refused credential is deleted", kept.contains("id"));
    }
}
