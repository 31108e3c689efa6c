/*
 * Drives the sticker detail screen from the main list. openDetail logs in as admin, finds the list
 * position of the wanted sticker id, lays the list out so the row's view exists, and taps it. The
 * tests then check the shown fields and the priority row, and the copy dialog with the mask it
 * saves. They also check the journal that loads on demand or warns when empty, the cancelled
 * ending on an expired session, and the viewer that opens for the sender's file.
 */
package sk.melverio.tldnarkmobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A sticker's detail, its journal and its files, from a row of the main list. */
public class StickerDetailTest extends AppDriver {

    @Before
    public void setUp() {
        loadListAtLogin();
    }

    /** Logs in the admin, finds the sticker's row in the list and taps it. */
    static StickerDetailActivity openDetail(int stickerId) throws Exception {
        MainActivity main = LoginAndListTest.logIn("admin", "admin123");
        RecyclerView list = main.findViewById(R.id.rvMainActivityRecyclerView1);
        // The list fills in the background, so the test waits for rows and then idles a little
        // more for them to settle.
        AppDriver.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        AppDriver.idle(300);
        int position = 0;
        while (StickerList.getInstance(main).getSticker(position).getId() != stickerId) position++;
        list.scrollToPosition(position);
        View root = list.getRootView();
        // The root is measured and laid out at its current size after the scroll. This binds the
        // row at this position, so findViewHolderForAdapterPosition can return it.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cvStickerItem1).performClick();
        // The tap starts the detail screen, and AppDriver.next returns that newly started
        // activity.
        return (StickerDetailActivity) AppDriver.next(main);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void rowTapShowsEveryFieldWithTheAdminRows() throws Exception {
        StickerDetailActivity detail = openDetail(1003);
        assertEquals("INVOIC", text(detail, R.id.tvStickerDetailMessageName1));
        assertEquals("ERROR conversion failed", text(detail, R.id.tvStickerDetailMessageState1));
        assertEquals("Beta Foods a.s.", text(detail, R.id.tvStickerDetailSenderName1));
        assertEquals("Delta Parts GmbH", text(detail, R.id.tvStickerDetailRecipientName1));
        assertEquals("invoic_1003.edi", text(detail, R.id.tvStickerDetailSendersFileName1));
        assertEquals("1", text(detail, R.id.tvStickerDetailMessagePriority1));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.llStickerDetailMessagePriority1).getVisibility());
        // The subtitle pairs the sticker number 1003 with the id 1503, which the file viewer later
        // receives as sticker_id.
        assertEquals("1003 / 1503", String.valueOf(detail.getSupportActionBar().getSubtitle()));
        // Leaving with back sets RESULT_OK for the main screen.
        detail.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void copyPutsTheChosenItemsOnTheClipboard() throws Exception {
        StickerDetailActivity detail = openDetail(1003);
        // The copy item is fed in directly as a RoboMenuItem, and the dialog it opens is taken as
        // the latest one.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.optmenu_copy_to_clipboard));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every item starts ticked (the default mask); untick all but the message and the sticker number.
        View window = dialog.getWindow().getDecorView();
        // The window is laid out 480 wide and up to 4000 high so that every row of the list exists
        // and can be clicked.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        window.layout(0, 0, 480, window.getMeasuredHeight());
        // Clicks rows 1 to 10, leaving the first and the twelfth ticked. The saved mask 1 | 0x800
        // = 2049 is bit 0 for the first row and bit 11 for the twelfth.
        for (int i = 1; i < 11; i++) shadowOf(dialog.getListView()).performItemClick(i);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertEquals(1 | 0x800, PreferenceManager.getDefaultSharedPreferences(detail).getInt("items_to_clipboard", 0));
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the ticked items appear, in row order. Each is a label, a colon and two spaces, the
        // value, and a newline.
        assertEquals("Message:  INVOIC\nSticker:  1003\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(detail.getString(R.string.sticker_detail_toast_copied), ShadowToast.getTextOfLatestToast());

        // A detail screen started with no intent has no sticker. Its copy item opens no dialog, so
        // the latest dialog is still the earlier one.
        StickerDetailActivity empty = Robolectric.buildActivity(StickerDetailActivity.class).setup().get();
        empty.onOptionsItemSelected(new RoboMenuItem(R.id.optmenu_copy_to_clipboard));
        assertTrue("a screen without a sticker offers nothing to copy", ShadowDialog.getLatestDialog() == dialog);
    }

    @Test
    public void loadJournalShowsItsLines() throws Exception {
        StickerDetailActivity detail = openDetail(1003);
        // The journal loads only when the button is tapped. Once its lines arrive, the button is
        // hidden.
        detail.findViewById(R.id.btStickerDetailLoadJournal1).performClick();
        LinearLayout journal = detail.findViewById(R.id.llStickerDetailJournal1);
        AppDriver.idleUntil(() -> journal.getChildCount() > 0);
        assertEquals(View.GONE, detail.findViewById(R.id.btStickerDetailLoadJournal1).getVisibility());
        assertTrue(AppDriver.texts(journal).contains("Converted to in-house"));
    }

    @Test
    public void emptyJournalWarns() throws Exception {
        // The server gives no journal for sticker 1005, so the load ends in the helper dialog with
        // the no-journal string.
        StickerDetailActivity detail = openDetail(1005);
        detail.findViewById(R.id.btStickerDetailLoadJournal1).performClick();
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(detail.getString(R.string.sticker_detail_journaldouesntexists),
                ((TextView) dialog.findViewById(R.id.dialogHelperDialogMessage)).getText().toString());
    }

    @Test
    public void expiredSessionEndsTheScreenCancelled() throws Exception {
        StickerDetailActivity detail = openDetail(1003);
        // After the session expires, the journal request fails and the detail screen finishes with
        // RESULT_CANCELED.
        expireSession();
        detail.findViewById(R.id.btStickerDetailLoadJournal1).performClick();
        AppDriver.idleUntil(detail::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
    }

    @Test
    public void sendersFileOpensInTheViewerWithItsText() throws Exception {
        StickerDetailActivity detail = openDetail(1003);
        detail.findViewById(R.id.ivStickerDetailSendersFileIcon1).performClick();
        // peekNextStartedActivity reads the intent without taking it, so AppDriver.next can still
        // start the viewer. The intent carries the id 1503, not the number 1003, with senders_file
        // set to true.
        Intent intent = shadowOf(detail).peekNextStartedActivity();
        assertEquals(1503, intent.getIntExtra("sticker_id", -1));
        assertTrue(intent.getBooleanExtra("senders_file", false));
        Activity viewer = AppDriver.next(detail);
        TextView text = viewer.findViewById(R.id.tvFileViewerText1);
        // The file text loads after the viewer opens, so the test waits until the view holds any
        // text.
        AppDriver.idleUntil(() -> text.getText().length() > 0);
        assertTrue(text.getText().toString().contains("INVOIC:D:96A"));
    }
}
