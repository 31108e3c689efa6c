/*
 * Drives the app end to end through Robolectric against the local test server that AppDriver
 * starts. Each test logs in, opens the out box from the drawer, waits for its rows, opens a row in
 * FileViewerActivity and then works the viewer by clicks, back presses and touches. The static
 * helpers (startFilesInBox, openFilesInBox, waitForRows, openRow, pickClient) are package-visible
 * so other tests can reuse them to reach a file. Replies arrive on other threads, so every step
 * waits with idleUntil or idle on the main looper before anything is asserted.
 */
package sk.melverio.tldnarkmobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The client's out box and the file viewer, against the stand-in server. */
public class FilesAndViewerTest extends AppDriver {

    @Before
    public void setUp() {
        // Without this the login would stop at the action dialog instead of loading the list, and
        // the drawer steps below would not follow.
        loadListAtLogin();
    }

    /** Logs in and opens Files in box from the drawer; the controller can recreate it as a turn of the device does. */
    static ActivityController<FilesInBoxActivity> startFilesInBox(String user, String password) throws Exception {
        // Logs in through LoginAndListTest. The idle lets the main looper finish what the login
        // queued before the drawer is used.
        MainActivity main = LoginAndListTest.logIn(user, password);
        AppDriver.idle(300);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the drawer's handler directly instead of tapping the menu. The activity it starts
        // is then built from the recorded intent, and the controller is returned so a test can
        // recreate it as a turn of the device would.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_filesinbox));
        ActivityController<FilesInBoxActivity> box = Robolectric.buildActivity(FilesInBoxActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AppDriver.idle(100);
        return box;
    }

    static FilesInBoxActivity openFilesInBox(String user, String password) throws Exception {
        return startFilesInBox(user, password).get();
    }

    private static RecyclerView files(Activity box) {
        return box.findViewById(R.id.rvFilesInBoxRecyclerView1);
    }

    /**
     * Waits for exactly this many rows, then measures and lays out the window at 480 by 800. A
     * RecyclerView creates row views only on layout, so without it texts would find nothing and
     * findViewHolderForAdapterPosition would return null.
     */
    static String waitForRows(Activity box, int rows) throws InterruptedException {
        AppDriver.idleUntil(() -> files(box).getAdapter().getItemCount() == rows);
        AppDriver.idle(100);
        View root = box.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return AppDriver.texts(files(box));
    }

    /** Opens the file in row i of the box in the viewer and waits for its text. */
    static FileViewerActivity openRow(Activity box, int i) throws Exception {
        // Needs the row laid out, so waitForRows must run first.
        files(box).findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.ivFileItemIcon1).performClick();
        FileViewerActivity viewer = (FileViewerActivity) AppDriver.next(box);
        TextView text = viewer.findViewById(R.id.tvFileViewerText1);
        // The text appears once the file is fetched. The extra 600 ms lets further main-thread
        // work the viewer queued settle before the caller asserts.
        AppDriver.idleUntil(() -> text.getText().length() > 0);
        AppDriver.idle(600);
        return viewer;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void clientsFilesListNewestFirstAndOpenInTheViewer() throws Exception {
        FilesInBoxActivity box = openFilesInBox("novak", "heslo123");
        String rows = waitForRows(box, 3);
        // Rows come newest first, so the three files appear in the order orders, invoic, vda, and
        // row 1 below is the invoic file.
        assertTrue(rows, rows.startsWith("orders_out_1000.inh"));
        assertTrue(rows.indexOf("invoic_1003.edi") < rows.indexOf("vda_1005.vda"));
        assertTrue(String.valueOf(box.getSupportActionBar().getSubtitle()).endsWith("3"));
        FileViewerActivity viewer = openRow(box, 1);
        assertEquals(box.getString(R.string.activity_fileviewer_title_fileinbox), String.valueOf(viewer.getSupportActionBar().getTitle()));
        assertTrue(text(viewer, R.id.tvFileViewerText1).startsWith("UNA:+.? 'UNB+UNOC:3+4306517008994"));
    }

    /** Picks the named client in the client dialog that opens first for an admin's "All". */
    static void pickClient(String name) {
        // The client picker is the latest dialog. Each position whose item equals the name is
        // clicked, so a name listed twice would be picked twice.
        ListView clients = ShadowDialog.getLatestDialog().findViewById(R.id.lvDialogSelectCustomerList);
        for (int i = 0; i < clients.getCount(); i++) {
            if (clients.getItemAtPosition(i).equals(name)) shadowOf(clients).performItemClick(i);
        }
    }

    @Test
    public void adminPicksAClientFirst() throws Exception {
        // For the admin account the box opens with the client dialog rather than a list.
        ActivityController<FilesInBoxActivity> box = startFilesInBox("admin", "admin123");
        pickClient("Alfa Retail s.r.o.");
        assertTrue(waitForRows(box.get(), 1).contains("orders_out_2000.inh"));
        assertEquals("Alfa Retail s.r.o.", text(box.get(), R.id.tvClientTextText1));
        Dialog picker = ShadowDialog.getLatestDialog();
        // Recreating the activity must keep the picked client. The latest dialog staying the same
        // object proves no new picker opened.
        box.recreate();
        assertTrue("a turn of the device keeps the client", waitForRows(box.get(), 1).contains("orders_out_2000.inh"));
        assertEquals("Alfa Retail s.r.o.", text(box.get(), R.id.tvClientTextText1));
        assertTrue("and asks for none", ShadowDialog.getLatestDialog() == picker);
    }

    @Test
    public void emptyBoxShowsTheServersAnswer() throws Exception {
        FilesInBoxActivity box = openFilesInBox("admin", "admin123");
        Dialog clients = ShadowDialog.getLatestDialog();
        // This client has no files, so the server answers 204. The wait is for a new, showing
        // dialog, not the client picker, which carries the server's message.
        pickClient("Gama Logistics");
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != clients && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(box.getString(R.string.activity_filesinbox_httperror204),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogHelperDialogMessage)).getText().toString());
    }

    @Test
    public void expiredSessionClosesTheBoxCancelled() throws Exception {
        FilesInBoxActivity box = openFilesInBox("novak", "heslo123");
        waitForRows(box, 3);
        // expireSession replaces the server with one that never issued the app's token. The reload
        // then gets 403, and the box finishes with RESULT_CANCELED.
        expireSession();
        box.findViewById(R.id.ibFilesInBoxReload1).performClick();
        AppDriver.idleUntil(box::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(box).getResultCode());
    }

    @Test
    public void viewerSplitsSearchesAndBacksOutStepByStep() throws Exception {
        FilesInBoxActivity box = openFilesInBox("novak", "heslo123");
        waitForRows(box, 3);
        FileViewerActivity viewer = openRow(box, 1);
        // The invoic file arrives on one line. The first split breaks it after the UNA segment's
        // apostrophe, and the second press joins it again.
        assertFalse(text(viewer, R.id.tvFileViewerText1).contains("\n"));
        View split = viewer.findViewById(R.id.ibFileViewerSplit1);
        assertEquals(View.VISIBLE, split.getVisibility());
        split.performClick();
        AppDriver.idle(100);
        assertTrue(text(viewer, R.id.tvFileViewerText1).startsWith("UNA:+.? '\nUNB+"));
        split.performClick();
        AppDriver.idle(100);
        assertFalse("a second press restores the raw text", text(viewer, R.id.tvFileViewerText1).contains("\n"));

        viewer.findViewById(R.id.ibFileViewerSearch1).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.llFileViewerSearchBar1).getVisibility());
        EditText search = viewer.findViewById(R.id.edFileViewerSearch1);
        // The search ignores case, so "lin" finds the single LIN segment.
        search.setText("lin");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.idle(100);
        assertEquals("1/1", text(viewer, R.id.tvFileViewerSearchScroll1));
        // "+1" occurs five times. Down moves the label to 2/5, and Up brings it back to 1/5.
        search.setText("+1");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.idle(100);
        assertEquals("1/5", text(viewer, R.id.tvFileViewerSearchScroll1));
        viewer.findViewById(R.id.ibFileViewerDown1).performClick();
        AppDriver.idle(100);
        assertEquals("2/5", text(viewer, R.id.tvFileViewerSearchScroll1));
        viewer.findViewById(R.id.ibFileViewerUp1).performClick();
        AppDriver.idle(100);
        assertEquals("1/5", text(viewer, R.id.tvFileViewerSearchScroll1));

        // Back undoes one step at a time: it clears the search text, then closes the search bar,
        // and only the third press finishes the viewer with RESULT_OK.
        viewer.onBackPressed();
        assertEquals("Back first clears the search text", "", text(viewer, R.id.edFileViewerSearch1));
        viewer.onBackPressed();
        assertEquals("then closes the search bar", View.GONE, viewer.findViewById(R.id.llFileViewerSearchBar1).getVisibility());
        assertFalse(viewer.isFinishing());
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }

    @Test
    public void viewerFontSizeShareAndSelectionCard() throws Exception {
        FilesInBoxActivity box = openFilesInBox("novak", "heslo123");
        waitForRows(box, 3);
        FileViewerActivity viewer = openRow(box, 1);
        SelectableTextView text = viewer.findViewById(R.id.tvFileViewerText1);

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.optmenu_font_size));
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks item 4 of the size list. The choice is stored as the string "18", and the text
        // size is 18 scaled pixels, that is 18 times scaledDensity.
        sizes.getListView().performItemClick(null, 4, 4);
        AppDriver.idle(100);
        assertEquals("18", PreferenceManager.getDefaultSharedPreferences(viewer).getString("fileviewer_fontsize", ""));
        assertEquals(18f * viewer.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01f);

        // Sharing starts a chooser that wraps an ACTION_SEND intent. Its stream is a content URI
        // for the file's copy in the cache, named after the file.
        viewer.findViewById(R.id.ibFileViewerCopy1).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse("content://sk.melverio.tldnarkmobile.ipnfileprovider/cache/invoic_1003.edi"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        AppDriver.idle(400);
        // Selects offsets 4 to 9 on the first line. The card shows row 1 and columns 5-10, each
        // offset one higher.
        android.text.Selection.setSelection((android.text.Spannable) text.getText(), 4, 9);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.cvFileViewerCursor1).getVisibility());
        assertEquals(viewer.getString(R.string.activity_fileviewer_cursor_row) + "1", text(viewer, R.id.tvFileViewerCursorRow1));
        assertEquals(viewer.getString(R.string.activity_fileviewer_cursor_col) + "5-10", text(viewer, R.id.tvFileViewerCursorCol1));
    }

    @Test
    public void fieldCardShowsTheDefinitionAtATappedPosition() throws Exception {
        FilesInBoxActivity box = openFilesInBox("novak", "heslo123");
        waitForRows(box, 3);
        FileViewerActivity viewer = openRow(box, 0);
        SelectableTextView text = viewer.findViewById(R.id.tvFileViewerText1);
        // Row 0 is the in-house ORDERS file. Putting the caret at "48.000" opens the field card
        // for the LIN field that covers that column, spanning 27-41.
        android.text.Selection.setSelection((android.text.Spannable) text.getText(), text.getText().toString().indexOf("48.000"));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.cvInhouseItemDef1).getVisibility());
        assertEquals("LIN03", text(viewer, R.id.tvInhouseItemSegment1));
        assertEquals("Ordered quantity", text(viewer, R.id.tvInhouseItemName1));
        assertEquals("27-41", text(viewer, R.id.tvInhouseItemPosition1));

        // Back closes the field card first, without finishing the viewer.
        viewer.onBackPressed();
        assertEquals("Back first closes the card", View.GONE, viewer.findViewById(R.id.cvInhouseItemDef1).getVisibility());
        assertFalse(viewer.isFinishing());

        viewer.findViewById(R.id.ibFileViewerSearch1).performClick();
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        // When a definition is loaded, Search first asks for a mode. Mode 1 lists the definition's
        // fields in a dialog that reuses the client list's view id, and picking "Order date [HDR]"
        // shows that field on the card.
        assertEquals("with definitions the search asks what to search", 2, modes.getListView().getCount());
        shadowOf(modes.getListView()).performItemClick(1);
        AppDriver.idle(100);
        ListView fields = ShadowDialog.getLatestDialog().findViewById(R.id.lvDialogSelectCustomerList);
        for (int i = 0; i < fields.getCount(); i++) {
            if (fields.getItemAtPosition(i).equals("Order date [HDR]")) shadowOf(fields).performItemClick(i);
        }
        AppDriver.idle(600);
        assertEquals("Order date", text(viewer, R.id.tvInhouseItemName1));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.cvInhouseItemDef1).getVisibility());
    }

    @Test
    public void draggingTheThumbScrollsTheText() throws Exception {
        FilesInBoxActivity box = openFilesInBox("novak", "heslo123");
        waitForRows(box, 3);
        FileViewerActivity viewer = openRow(box, 2);
        View scroll = viewer.findViewById(R.id.scrollFileViewer1);
        View root = scroll.getRootView();
        // Lays out the window at 480 by 800 so the scroll view and its text have real sizes to
        // drag over.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Touches five pixels from the right edge, where the thumb is drawn, and drags from y = 10
        // to the bottom of the view.
        float x = scroll.getWidth() - 5;
        long t = android.os.SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 10, 0));
        scroll.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x, scroll.getHeight(), 0));
        scroll.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, scroll.getHeight(), 0));
        TextView text = viewer.findViewById(R.id.tvFileViewerText1);
        // Dragging to the bottom gives the largest scroll a ScrollView allows: the text's height
        // less the space inside the view's padding.
        assertEquals("the thumb dragged to the bottom shows the end", text.getHeight() - scroll.getHeight() + scroll.getPaddingTop() + scroll.getPaddingBottom(), scroll.getScrollY());
    }
}
