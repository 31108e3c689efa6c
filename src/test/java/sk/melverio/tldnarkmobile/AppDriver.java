package sk.melverio.tldnarkmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import sk.melverio.standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app in Robolectric against the stand-in server, as the launcher and a user would: each
 * test starts the server and points server_address at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0);
        // The app's singletons outlive a test in Robolectric's class loader: start each test logged out.
        android.content.Context context = RuntimeEnvironment.getApplication();
        LoginManager.getInstance(context).reset();
        CustomerManager.getInstance(context).clear();
        StickerList.getInstance(context).reset();
        DbFilterManager.getInstance(context).clearFilter();
        DbFilterManager.getInstance(context).reset();
        HttpHelper.getInstance(context).cancelAll();
        // A device has a launcher, which the mail report and the log name.
        android.content.pm.ResolveInfo home = new android.content.pm.ResolveInfo();
        home.activityInfo = new android.content.pm.ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_address", server.getAddress()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Swaps in a server that never issued the app's token, so the next request gets status 403. */
    protected void expireSession() throws Exception {
        server.stop();
        server = new StandInServer(0);
        AppSettings.serverAddress = server.getAddress();
    }

    /** After a login the list loads at once, without the action dialog. */
    protected static void loadListAtLogin() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("action_selection_dialog", false).commit();
    }

    /** Runs the main looper, clock included, until the condition holds (replies come on other threads). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting");
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts MainActivity as the launcher does. */
    public static MainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle(200);
        return main;
    }

    /** Builds and shows the activity that the given one started last, or null. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        Activity a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        idle(100);
        return a;
    }

    /** Types the user name and the password into the login form. */
    public static void typeLogin(LoginActivity login, String user, String password) {
        ((android.widget.EditText) login.findViewById(R.id.edLoginName1)).setText(user);
        ((android.widget.EditText) login.findViewById(R.id.edLoginPassword1)).setText(password);
    }

    /** The visible texts of a view tree, one a line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getText().length() > 0) sb.append(tv.getText()).append('\n');
            else if (tv.getHint() != null) sb.append('[').append(tv.getHint()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }
}
