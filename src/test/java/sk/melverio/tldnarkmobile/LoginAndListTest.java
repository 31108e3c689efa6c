/*
 * Drives the app end to end under Robolectric through AppDriver helpers and the HTTP server the
 * base class holds in server. logIn launches MainActivity, which with no token opens
 * LoginActivity; it types the credentials, clicks login, waits until that screen finishes and
 * passes its result back to the main screen, and the other test classes reuse it. failedLogin
 * follows the same path but waits for a shown dialog and returns its message. The tests cover a
 * login that loads the list, a wrong password, an empty field, an HTTP error, a reply without a
 * token and a 403 reply that logs out.
 */
package sk.melverio.tldnarkmobile;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, logging in against the stand-in server and the sticker list. */
public class LoginAndListTest extends AppDriver {

    /** Logs in through the login screen and hands its result back to the main screen. */
    static MainActivity logIn(String user, String password) throws Exception {
        MainActivity main = AppDriver.launch();
        LoginActivity login = (LoginActivity) AppDriver.next(main);
        assertNotNull("no token: the login screen opens", login);
        AppDriver.typeLogin(login, user, password);
        login.findViewById(R.id.btLoginLogin1).performClick();
        // The reply arrives after the click, so the test polls until the login screen is finishing
        // before reading its result.
        AppDriver.idleUntil(login::isFinishing);
        // receiveResult delivers the login screen's result code and intent to MainActivity the way
        // a finished child activity would.
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return main;
    }

    @Test
    public void startWithoutTokenOpensLoginAndLoginLoadsTheList() throws Exception {
        // Turning on list loading at login before launching makes the login itself fill the list.
        loadListAtLogin();
        MainActivity main = logIn("novak", "heslo123");
        RecyclerView list = main.findViewById(R.id.rvMainActivityRecyclerView1);
        // Rows are polled for, then a short idle lets pending work settle before the subtitle is
        // read.
        AppDriver.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        AppDriver.idle(500);
        CharSequence subtitle = ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar_main)).getSubtitle();
        // The subtitle reports the server's total, 10 records here.
        assertTrue(String.valueOf(subtitle), String.valueOf(subtitle).contains("of 10"));
        String texts = AppDriver.texts(list);
        assertTrue(texts, texts.contains("ORDERS"));
    }

    /** Tries a login with these fields and returns the message of the warning it ends in. */
    private static String failedLogin(String user, String password) throws Exception {
        MainActivity main = AppDriver.launch();
        LoginActivity login = (LoginActivity) AppDriver.next(main);
        AppDriver.typeLogin(login, user, password);
        login.findViewById(R.id.btLoginLogin1).performClick();
        // A failed login keeps LoginActivity open, so the wait is for a shown dialog instead of
        // for the screen to finish.
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse("the form stays open", login.isFinishing());
        assertTrue("and takes another try", login.findViewById(R.id.btLoginLogin1).isEnabled());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.dialogHelperDialogMessage)).getText().toString();
    }

    @Test
    public void wrongPasswordShowsIncorrectLoginWithCode() throws Exception {
        // The message carries the HTTP code 401 that the server answers to a wrong password.
        assertEquals("incorrect login (code 401)", failedLogin("novak", "wrong"));
    }

    @Test
    public void emptyFieldIsRefusedWithoutARequest() throws Exception {
        // An empty password is refused by the app with its own resource message.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.activity_login_nameorpasswordnotenetered), failedLogin("novak", ""));
    }

    @Test
    public void httpErrorStatusIsShownWithItsCode() throws Exception {
        // Replacing /mobile with /missing in the saved server_address makes the server answer 404.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_address", server.getAddress().replace("/mobile", "/missing")).commit();
        String message = failedLogin("novak", "heslo123");
        assertTrue(message, message.endsWith("(code 404)"));
    }

    @Test
    public void loginReplyWithoutATokenShowsTheFormAgain() throws Exception {
        // Port 0 picks a free port; this server answers every request with status 200 and
        // admin_access but no security_token.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/mobile", exchange -> {
            byte[] body = "{\"action\":\"login\",\"status\":200,\"admin_access\":false}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("server_address", "http://127.0.0.1:" + other.getAddress().getPort() + "/mobile").commit();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.logmsg_error_parsing_login_secutirytokenismissing),
                    failedLogin("novak", "heslo123"));
        } finally {
            // Stopping in finally frees the port even when the assertion fails; a delay of 0 stops
            // at once.
            other.stop(0);
        }
    }

    @Test
    public void replyWithStatus403LogsOutToTheLoginScreen() throws Exception {
        loadListAtLogin();
        MainActivity main = logIn("novak", "heslo123");
        RecyclerView list = main.findViewById(R.id.rvMainActivityRecyclerView1);
        AppDriver.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        // After the session expires, the reload click's request gets status 403.
        expireSession();
        main.findViewById(R.id.ibMainActivityReload).performClick();
        // The dropped token is the sign that the 403 reply was handled.
        AppDriver.idleUntil(() -> !LoginManager.getInstance(main).hasSecurityToken());
        AppDriver.idle(200);
        // Handling the 403 makes MainActivity start LoginActivity again.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue("the drawer offers the login again", ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_login).isVisible());
        assertFalse("and no longer the partners", ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_partners).isVisible());
    }
}
