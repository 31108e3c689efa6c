/*
 * Reaches InhouseViewerActivity the way a user does: through the out box and the file viewer,
 * using the FilesAndViewerTest helpers, then the viewer's in-house button. It checks the list of
 * message, line and field rows: folding and unfolding, a field's definition, error marks and the
 * value-check switch, and the search by field. rows counts the adapter's items, including those
 * not on screen. row and shown lay out the window 3000 pixels tall so that rows deep in the list
 * get views.
 */
package sk.melverio.tldnarkmobile;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The in-house viewer, opened from the file viewer on a file of the out box. */
public class InhouseViewerTest extends AppDriver {

    @Before
    public void setUp() {
        // Lets the login load the list directly, which the helpers reused below expect.
        loadListAtLogin();
    }

    /** Opens the newest out-box file of the client in the file viewer, then in the in-house viewer. */
    private static InhouseViewerActivity open(String user, String password, String client) throws Exception {
        FilesInBoxActivity box = FilesAndViewerTest.openFilesInBox(user, password);
        // A null client is for an account whose box opens straight to its list; the admin account
        // must pick a client first.
        if (client != null) FilesAndViewerTest.pickClient(client);
        // The row count is not known beforehand. The test waits for any row, then lets waitForRows
        // lay out that many so row 0, the newest file, can be clicked.
        AppDriver.idleUntil(() -> ((RecyclerView) box.findViewById(R.id.rvFilesInBoxRecyclerView1)).getAdapter().getItemCount() > 0);
        FilesAndViewerTest.waitForRows(box, ((RecyclerView) box.findViewById(R.id.rvFilesInBoxRecyclerView1)).getAdapter().getItemCount());
        FileViewerActivity viewer = FilesAndViewerTest.openRow(box, 0);
        View button = viewer.findViewById(R.id.ibFileViewerShowInhouse1);
        // The button becomes visible only after the file's definitions load.
        assertEquals("the in-house button shows once definitions load", View.VISIBLE, button.getVisibility());
        button.performClick();
        InhouseViewerActivity inhouse = (InhouseViewerActivity) AppDriver.next(viewer);
        AppDriver.idleUntil(() -> rows(inhouse) > 0);
        return inhouse;
    }

    private static int rows(InhouseViewerActivity a) {
        return ((RecyclerView) a.findViewById(R.id.rvInhouseViewerRecyclerView1)).getAdapter().getItemCount();
    }

    private static View row(InhouseViewerActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.rvInhouseViewerRecyclerView1);
        View root = list.getRootView();
        // A height of 3000 lets every row in these tests be laid out. A row outside the laid-out
        // area has no view holder and would fail here.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of every row, laid out on a tall screen. */
    private static String shown(InhouseViewerActivity a) {
        // Called only for its layout, so that texts sees every row.
        row(a, 0);
        return AppDriver.texts(a.findViewById(R.id.rvInhouseViewerRecyclerView1));
    }

    @Test
    public void fileShowsAsMessageLinesAndFieldsThatFoldAndUnfold() throws Exception {
        InhouseViewerActivity inhouse = open("novak", "heslo123", null);
        assertEquals(inhouse.getString(R.string.activity_inhouseviewer_title), String.valueOf(inhouse.getSupportActionBar().getTitle()));
        // Unfolded, the list has one message row and four line rows. The message number is read
        // from the message's MNUM field.
        assertEquals("the ORDERS message and its four lines", 5, rows(inhouse));
        View message = row(inhouse, 0);
        assertEquals("ORDERS", ((TextView) message.findViewById(R.id.tvInhouseRecordMessageName1)).getText().toString());
        assertEquals("its number, from the MNUM field", "PO-4711", ((TextView) message.findViewById(R.id.tvInhouseRecordMessageNumber1)).getText().toString());

        // Position 2 is the HDR line. Opening it inserts its four fields after it, giving 5 + 4 =
        // 9 rows, with fields at positions 3 to 6.
        row(inhouse, 2).findViewById(R.id.cvInhouseRecordLine1).performClick();
        AppDriver.idle(100);
        assertEquals("the HDR line opens its four fields", 9, rows(inhouse));
        View field = row(inhouse, 4);
        // Position 4 is the second HDR field. Its definition spans 19-26, which is 8 columns, the
        // width of the date 20240101.
        assertEquals("20240101", ((TextView) field.findViewById(R.id.tvInhouseRecordLineItemValue1)).getText().toString());
        View definition = field.findViewById(R.id.llInhouseRecordLineItemDefinition1);
        field.findViewById(R.id.llInhouseRecordLineName1).performClick();
        AppDriver.idle(100);
        assertEquals("a field's name strip shows its definition", View.VISIBLE, row(inhouse, 4).findViewById(R.id.llInhouseRecordLineItemDefinition1).getVisibility());
        assertEquals("19-26", ((TextView) row(inhouse, 4).findViewById(R.id.tvInhouseRecordLineItemPosition1)).getText().toString());

        // Fold collapses every line and leaves only the message row. Tapping the message opens its
        // four lines again.
        inhouse.findViewById(R.id.ibInhouseViewerFold1).performClick();
        AppDriver.idle(100);
        assertEquals("fold leaves the message alone", 1, rows(inhouse));
        row(inhouse, 0).findViewById(R.id.cvInhouseRecordMessage1).performClick();
        AppDriver.idle(100);
        assertEquals(5, rows(inhouse));
    }

    @Test
    public void errorsAreMarkedAndValueChecksSwitchOff() throws Exception {
        // This client's newest file has errors, so the message row shows an error mark. Tapping it
        // lists the faulty fields and lines.
        InhouseViewerActivity inhouse = open("admin", "admin123", "Alfa Retail s.r.o.");
        assertEquals(5, rows(inhouse));
        assertEquals(View.VISIBLE, row(inhouse, 0).findViewById(R.id.ibInhouseRecordMessageErrorMark1).getVisibility());
        row(inhouse, 0).findViewById(R.id.ibInhouseRecordMessageErrorMark1).performClick();
        AppDriver.idle(100);
        String shown = shown(inhouse);
        assertTrue(shown, shown.contains(inhouse.getString(R.string.activity_inhouseviewer_error_bad_date)));
        assertTrue(shown.contains(inhouse.getString(R.string.activity_inhouseviewer_error_mandatory_missing)));
        assertTrue(shown.contains(inhouse.getString(R.string.activity_inhouseviewer_error_unknown_line)));
        // Only erroneous fields are shown, so a field holding a valid value does not appear.
        assertFalse("fields without errors stay hidden", shown.contains("4306517008994"));

        android.view.MenuItem checks = ((androidx.appcompat.widget.Toolbar) inhouse.findViewById(R.id.toolbar_main)).getMenu()
                .findItem(R.id.optmenu_check_inhouse_values);
        assertTrue(checks.isChecked());
        // Switching the checks off stores false in check_inhouse_values and rebuilds the list. The
        // test waits for the five rows to return before tapping the mark again.
        inhouse.onOptionsItemSelected(checks);
        AppDriver.idleUntil(() -> rows(inhouse) == 5);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(inhouse).getBoolean("check_inhouse_values", true));
        row(inhouse, 0).findViewById(R.id.ibInhouseRecordMessageErrorMark1).performClick();
        AppDriver.idle(100);
        shown = shown(inhouse);
        assertFalse("without checks the bad date is no error", shown.contains(inhouse.getString(R.string.activity_inhouseviewer_error_bad_date)));
        // Value checks cover field contents only, so an unknown line is still reported without
        // them.
        assertTrue("an unknown line still is", shown.contains(inhouse.getString(R.string.activity_inhouseviewer_error_unknown_line)));
    }

    @Test
    public void searchByFieldShowsWhereItStandsAndCancelFolds() throws Exception {
        InhouseViewerActivity inhouse = open("novak", "heslo123", null);
        inhouse.findViewById(R.id.ibInhouseViewerSearch1).performClick();
        // The search dialog lists the definition's fields, reusing the client list's view id. The
        // loop finds the position of "Ordered quantity [LIN]".
        ListView definitions = ShadowDialog.getLatestDialog().findViewById(R.id.lvDialogSelectCustomerList);
        int quantity = -1;
        for (int i = 0; i < definitions.getCount(); i++) if (definitions.getItemAtPosition(i).equals("Ordered quantity [LIN]")) quantity = i;
        org.robolectric.Shadows.shadowOf(definitions).performItemClick(quantity);
        AppDriver.idle(100);
        assertEquals(View.VISIBLE, inhouse.findViewById(R.id.llInhouseViewerSearchBar1).getVisibility());
        assertEquals("Ordered quantity [LIN]", ((TextView) inhouse.findViewById(R.id.tvInhouseViewerSearchedItem1)).getText().toString());
        String shown = shown(inhouse);
        assertTrue(shown, shown.contains("48.000") && shown.contains("12.000"));
        // The search narrows the list to the message, its two LIN lines and the two quantity
        // fields under them.
        assertEquals("the message, two LIN lines and their quantities", 5, rows(inhouse));

        // Cancel hides the search bar and folds the list back to the message row.
        inhouse.findViewById(R.id.ibInhouseViewerSearchCancel1).performClick();
        AppDriver.idle(100);
        assertEquals(View.GONE, inhouse.findViewById(R.id.llInhouseViewerSearchBar1).getVisibility());
        assertEquals(1, rows(inhouse));
    }
}
