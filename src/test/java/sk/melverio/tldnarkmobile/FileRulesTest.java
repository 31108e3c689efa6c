/*
 * Tests the model and helper classes behind the out box and the file viewer directly, with no
 * server and no activity. These cover reading the out-list reply, turning reply statuses into
 * view-model values, the on-device file cache, and the viewer's split and search. FileInbox is a
 * singleton from the application, so the expected client id set at the start governs every parse
 * after it. Each parse returns an empty string on success or the error message to show.
 */
package sk.melverio.tldnarkmobile;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.files.FileCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules under the out box and the viewer: the out-list checks, the file cache, split and search. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void outListMustMatchTheClientAndItsCount() {
        FileInbox box = FileInbox.getInstance(app);
        // Must come before the parse, since every reply is checked against this id.
        box.setExpectedClientId(2);
        // The two files carry dates 100 and 200. Sorting newest first puts "b" (200) in row 0.
        String two = "{\"c_id\":2,\"count\":2,\"files\":[{\"f_name\":\"a\",\"f_date\":100,\"f_size\":1},{\"f_name\":\"b\",\"f_date\":200,\"f_size\":2}]}";
        assertEquals("", box.parseFileInbox(two));
        assertEquals("newest first", "b", box.getFile(0).getName());
        assertEquals(app.getString(R.string.activity_filesinbox_error_different_clientid), box.parseFileInbox(two.replace("\"c_id\":2", "\"c_id\":3")));
        // The reply claims 3 files but lists 2, so it is rejected.
        assertEquals(app.getString(R.string.activity_filesinbox_error_different_filecount), box.parseFileInbox(two.replace("\"count\":2", "\"count\":3")));
        // A rejected reply leaves the box empty rather than keeping the files of the last good
        // one.
        assertEquals(0, box.getFileCount());
        assertEquals("a file without a date is still listed", "", box.parseFileInbox(two.replace("\"f_date\":100", "\"f_date\":null")));
        // A missing parameter is reported by the message with the parameter's name appended, here
        // "count".
        assertEquals(app.getString(R.string.logmsg_error_parsing_fileinbox_missingparam) + "count", box.parseFileInbox("{\"c_id\":2}"));
    }

    @Test
    public void outListStatusesReachTheScreen() {
        OutListViewModel model = new OutListViewModel(app);
        // Both getters are read once before any reply, as a screen would do when it starts
        // observing them.
        model.getErrorMessage();
        model.getTokenExpired();
        model.parseResponse("{\"action\":\"get_out_list\",\"status\":204}");
        assertEquals(app.getString(R.string.activity_filesinbox_httperror204), model.getErrorMessage().getValue());
        model.parseResponse("{\"action\":\"get_out_list\",\"status\":403}");
        assertEquals(Boolean.TRUE, model.getTokenExpired().getValue());
        // A reply for any action other than get_out_list is refused, and the message names that
        // action after a space.
        model.parseResponse("{\"action\":\"get_file\",\"status\":200}");
        assertEquals(app.getString(R.string.incorrect_action_in_response) + " get_file", model.getErrorMessage().getValue());
    }

    /**
     * A cache entry is keyed by both the numeric id and the file name, so the same name under id 8
     * is a different entry; clearCache removes every entry.
     */
    @Test
    public void cacheKeepsEachFileUnderItsIdAndName() {
        assertNull(FileCache.readCache(app, 7, "a.edi"));
        FileCache.writeCache(app, 7, "a.edi", "UNB+1'\nUNH+2'");
        assertEquals("UNB+1'\nUNH+2'", FileCache.readCache(app, 7, "a.edi"));
        assertNull("another id is another file", FileCache.readCache(app, 8, "a.edi"));
        FileCache.clearCache(app);
        assertNull(FileCache.readCache(app, 7, "a.edi"));
    }

    @Test
    public void splitBreaksEdifactAfterUnescapedQuotesAndRecordsEvery128() {
        FileViewerModel model = new FileViewerModel(app);
        // The UNA segment makes "?" the release character. So "?'" inside BGM is part of the data,
        // and only the three unescaped apostrophes end segments.
        model.setText("UNA:+.? 'BGM+1?'x'DTM+2'");
        model.format();
        assertEquals("UNA:+.? '\nBGM+1?'x'\nDTM+2'\n", model.getFormattedText());
        // Split is a toggle: a second format call on the split text gives back the original.
        model.format();
        assertEquals("a second split restores the text", "UNA:+.? 'BGM+1?'x'DTM+2'", model.getFormattedText());
        StringBuilder vda = new StringBuilder();
        // 300 digits with no apostrophe are cut as VDA records every 128 characters: 128, 128 and
        // 300 - 256 = 44.
        for (int i = 0; i < 300; i++) vda.append(i % 10);
        model.setText(vda.toString());
        model.format();
        String[] lines = model.getFormattedText().split("\n");
        assertEquals(3, lines.length);
        assertEquals(128, lines[0].length());
        assertEquals(44, lines[2].length());
        model.setText("UNB'\nUNH'");
        model.format();
        assertEquals("text already on several lines stays", "UNB'\nUNH'", model.getFormattedText());
    }

    @Test
    public void searchFindsOverlappingMatchesCaseBlindAndStopsAtTheEnds() {
        FileViewerModel model = new FileViewerModel(app);
        model.setText("aAa-AA");
        TextView view = new TextView(app);
        // The text is put into a spannable buffer so that highlightMatches can mark each match on
        // it.
        view.setText(model.getFormattedText(), TextView.BufferType.SPANNABLE);
        model.setSearchText("aa");
        // The search ignores case and allows overlaps: "aa" matches at offsets 0 ("aA"), 1 ("Aa")
        // and 4 ("AA"), three in all.
        assertEquals(3, model.highlightMatches(view));
        assertEquals("1/3", model.getPositionLabel());
        // previousMatch at the first match stays there, and three nextMatch calls from 1 stop at
        // the last, 3/3, which starts at offset 4.
        model.previousMatch();
        assertEquals("1/3", model.getPositionLabel());
        model.nextMatch();
        model.nextMatch();
        model.nextMatch();
        assertEquals("3/3", model.getPositionLabel());
        assertEquals(4, model.getCurrentMatchOffset());
        model.setSearchText("b");
        assertEquals(0, model.highlightMatches(view));
        // With no matches, moving either way must not throw.
        model.nextMatch();
        model.previousMatch();
    }
}
