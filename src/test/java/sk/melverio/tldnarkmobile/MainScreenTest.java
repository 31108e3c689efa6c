/*
 * Drives MainActivity after a real login through AppDriver and the test server. It covers the
 * no-network warning, an admin choosing a customer, a plain user's partners, paging with the
 * load-more button, folding rows and showing children, the filter round trip, the out-box badge
 * and the news dialog. The helpers wait on visible state: loggedInWithList turns on list loading
 * at login, logs in through LoginAndListTest.logIn and polls until the adapter has rows, and
 * waitLoaded polls until the toolbar subtitle ends with the expected "loaded x of y" text.
 * scrollTo forces a measure and layout pass so that view holders exist at the target position.
 */
package sk.melverio.tldnarkmobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, against the stand-in server. */
public class MainScreenTest extends AppDriver {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * commit writes synchronously, so the value is stored before the next screen reads it.
     */
    private void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    /** Logs in a plain user with the list loaded at once, and waits for the list. */
    private MainActivity loggedInWithList(String user, String password) throws Exception {
        loadListAtLogin();
        MainActivity main = LoginAndListTest.logIn(user, password);
        RecyclerView list = list(main);
        AppDriver.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        AppDriver.idle(300);
        return main;
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.rvMainActivityRecyclerView1);
    }

    /**
     * scrollToPosition only requests a scroll; measuring and laying out the root at its own size
     * with EXACTLY specs makes the RecyclerView bind the rows, so findViewHolderForAdapterPosition
     * can return them.
     */
    private static void scrollTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        AppDriver.idle(300);
    }

    private static String subtitle(MainActivity main) {
        return String.valueOf(((Toolbar) main.findViewById(R.id.toolbar_main)).getSubtitle());
    }

    private static boolean drawerItemVisible(MainActivity main, int id) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id).isVisible();
    }

    /**
     * After the subtitle shows the expected count, a 300 ms idle lets work started by the load
     * finish.
     */
    private static void waitLoaded(MainActivity main, String expected) throws InterruptedException {
        AppDriver.idleUntil(() -> subtitle(main).endsWith(expected));
        AppDriver.idle(300);
    }

    @Test
    public void noNetworkWarnsThenCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, launching shows the no-connection warning.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = AppDriver.launch();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.activity_login_nointernetconnection),
                ((TextView) warning.findViewById(R.id.dialogHelperDialogMessage)).getText().toString());
        ((AlertDialog) warning).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        // Confirming the warning finishes the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void adminPicksACustomerFromTheActionDialogAndTheListReloadsForIt() throws Exception {
        // Admin credentials show nav_clients instead of nav_partners, and the login ends with a
        // three-entry action dialog whose entry 0 opens the customer list.
        MainActivity main = LoginAndListTest.logIn("admin", "admin123");
        AppDriver.idle(400);
        assertTrue(drawerItemVisible(main, R.id.nav_clients));
        assertFalse(drawerItemVisible(main, R.id.nav_partners));
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, actions.getListView().getCount());
        shadowOf(actions.getListView()).performItemClick(0);
        AppDriver.idle(100);
        ListView customers = ShadowDialog.getLatestDialog().findViewById(R.id.lvDialogSelectCustomerList);
        // The customer's position is found by its name instead of being assumed.
        int gama = -1;
        for (int i = 0; i < customers.getCount(); i++) if (customers.getItemAtPosition(i).equals("Gama Logistics")) gama = i;
        shadowOf(customers).performItemClick(gama);
        // Loading for the chosen customer yields one record, and the customer's name becomes the
        // action bar title.
        waitLoaded(main, "loaded 1 of 1");
        assertEquals("Gama Logistics", String.valueOf(main.getSupportActionBar().getTitle()));
        assertTrue(AppDriver.texts(list(main)).contains("DESADV"));
    }

    @Test
    public void plainUserSeesThePartnersFromLogin() throws Exception {
        MainActivity main = loggedInWithList("novak", "heslo123");
        assertTrue(drawerItemVisible(main, R.id.nav_partners));
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_partners));
        ListView partners = ShadowDialog.getLatestDialog().findViewById(R.id.lvDialogPartnersList);
        // The partners dialog lists three entries with a known name first.
        assertEquals(3, partners.getCount());
        assertEquals("Beta Foods a.s.", partners.getItemAtPosition(0));
    }

    @Test
    public void loadMoreFetchesTheNextPage() throws Exception {
        // A limit of 4 makes the first load show 4 of 10, and one more page makes 8 of 10.
        setting("stickers_limit", "4");
        MainActivity main = loggedInWithList("novak", "heslo123");
        waitLoaded(main, "loaded 4 of 10");
        // The button shows when the user has scrolled near the end of the list.
        scrollTo(list(main), list(main).getAdapter().getItemCount() - 1);
        View loadMore = main.findViewById(R.id.btMainActivityLoadMore1);
        AppDriver.idleUntil(() -> loadMore.getVisibility() == View.VISIBLE);
        loadMore.performClick();
        waitLoaded(main, "loaded 8 of 10");
    }

    @Test
    public void rowsFoldUnfoldAndChildrenShowAndHide() throws Exception {
        MainActivity main = loggedInWithList("novak", "heslo123");
        RecyclerView list = list(main);
        // The baseline count of shown rows is taken with the default parent and folding settings.
        int rows = StickerList.getInstance(main).countShown();
        // The parents button turns stickers_parents off, which shows children too; each click is
        // followed by an 1100 ms idle before counting.
        main.findViewById(R.id.ibMainActivityParents).performClick();
        AppDriver.idle(1100);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("stickers_parents", true));
        // Sticker 1000 has two children, so the count grows by 2, and a second click brings it
        // back to the baseline.
        assertEquals("the two children of sticker 1000 show", rows + 2, StickerList.getInstance(main).countShown());
        main.findViewById(R.id.ibMainActivityParents).performClick();
        AppDriver.idle(1100);
        assertEquals(rows, StickerList.getInstance(main).countShown());

        // Finds the adapter position of sticker 1000 among the shown rows.
        int parent = 0;
        while (StickerList.getInstance(main).getSticker(parent).getId() != 1000) parent++;
        scrollTo(list, parent);
        list.findViewHolderForAdapterPosition(parent).itemView.findViewById(R.id.rlStickerShowChildButton1).performClick();
        AppDriver.idle(1100);
        assertEquals("a parent's child button shows its children", rows + 2, StickerList.getInstance(main).countShown());

        // The unfold button stores stickers_unfold as true, and unfolded rows carry the sender
        // detail views.
        main.findViewById(R.id.ibMainActivityUnfold).performClick();
        AppDriver.idle(1100);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("stickers_unfold", false));
        scrollTo(list, 0);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertNotNull("unfolded rows show the sender's details", first.findViewById(R.id.tvStickerItemSenderDetailSid1));
        // A long press folds the row, so after a new layout the folded file view is present
        // instead.
        first.findViewById(R.id.cvStickerItem1).performLongClick();
        scrollTo(list, 0);
        assertNotNull("a long press folds the row", list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvStickerItemFile1));
    }

    @Test
    public void filterReloadsTheListAndItsBarClearsIt() throws Exception {
        MainActivity main = loggedInWithList("novak", "heslo123");
        // The filter button starts DBFilterActivity, and the filled form's Set button finishes it
        // with a result that is handed back to the main screen.
        main.findViewById(R.id.ibMainActivityFilter).performClick();
        Activity filter = AppDriver.next(main);
        assertTrue(filter instanceof DBFilterActivity);
        AppDriver.idle(300);
        ((CheckBox) filter.findViewById(R.id.cbDBFilterMessage1)).setChecked(true);
        ((EditText) filter.findViewById(R.id.edDBFilterMessage1)).setText("INVOIC");
        filter.findViewById(R.id.btDBFilterSet1).performClick();
        assertTrue(filter.isFinishing());
        shadowOf(main).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // Only one record matches INVOIC, and the filter bar shows with that text.
        waitLoaded(main, "loaded 1 of 1");
        assertEquals(View.VISIBLE, main.findViewById(R.id.llDBFilter).getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.tvDBFilterText1)).getText().toString().contains("INVOIC"));

        // Clearing the filter reloads all 10 records and hides the bar.
        main.findViewById(R.id.ibDBFilterClear).performClick();
        waitLoaded(main, "loaded 10 of 10");
        assertEquals(View.GONE, main.findViewById(R.id.llDBFilter).getVisibility());
    }

    @Test
    public void badgeCountsTheOutBoxAndOpensFilesInBox() throws Exception {
        MainActivity main = loggedInWithList("novak", "heslo123");
        View badge = CountBadge.getInstance(main).getView();
        // The badge becomes visible once its count arrives, which is 3 here, and clicking it
        // starts FilesInBoxActivity.
        AppDriver.idleUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("3", ((TextView) badge.findViewById(R.id.tvCountBadgeCount1)).getText().toString());
        badge.performClick();
        assertEquals(FilesInBoxActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newsShowOnceAfterLoginOnANewVersion() throws Exception {
        MainActivity main = AppDriver.launch();
        // An older news_version in the activity's private preferences makes the running version
        // count as new, so the news dialog shows after the login.
        main.getPreferences(Context.MODE_PRIVATE).edit().putString("news_version", "0.99").commit();
        // Finishing this first screen lets loggedInWithList launch a fresh one that reads the
        // stored version.
        main.finish();
        main = loggedInWithList("novak", "heslo123");
        AppDriver.idle(1100);
        Dialog news = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.news_title), ((TextView) news.findViewById(R.id.dialogHelperDialogTitle)).getText().toString());
    }
}
