/*
 * Checks JournalParser on journal replies built as JSON text. The cases are a two-line reply whose
 * first line sets every field and whose second has a null time and a non-numeric rule, then
 * replies without the id, without journal_lines or with no text, and one that is not JSON.
 * parseJournal returns an empty string on success and a message otherwise, and the parsed lines
 * are read back through getLineCount and getLine.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The journal reply rules: each line's fields in place, and the error paths. */
@RunWith(RobolectricTestRunner.class)
public class JournalParserTest {

    /**
     * Robolectric's application supplies the string resources that the expected error messages are
     * compared with.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void linesCarryEachFieldInPlace() {
        JournalParser parser = new JournalParser(context);
        // The second line object holds only a null time and the text rule "x", so every other
        // field of it is absent, which the null checks below rely on.
        assertEquals("", parser.parseJournal("{\"id\":7,\"journal_lines\":[{\"time\":1000,\"e_type\":\"E\",\"l_state\":\"A\",\"state\":\"B\","
                + "\"n_state\":\"C\",\"rule\":3,\"r_code\":4,\"f_size\":512,\"cmnt\":\"note\",\"desc\":\"text\"},{\"time\":null,\"rule\":\"x\"}]}"));
        assertEquals(2, parser.getLineCount());
        JournalLine line = parser.getLine(0);
        assertEquals(Long.valueOf(1000), line.getTime());
        assertEquals("E", line.getType());
        assertEquals("A", line.getLState());
        assertEquals("B", line.getState());
        assertEquals("C", line.getNState());
        assertEquals(Integer.valueOf(3), line.getRule());
        assertEquals(Integer.valueOf(4), line.getCode());
        assertEquals(Integer.valueOf(512), line.getSize());
        assertEquals("note", line.getComment());
        assertEquals("text", line.getDescription());
        assertNull("absent fields stay null", parser.getLine(1).getComment());
        assertNull("and so do null or non-numeric ones", parser.getLine(1).getTime());
        assertNull(parser.getLine(1).getRule());
        // With two parsed lines index 2 is past the end, and getLine answers null there instead of
        // throwing.
        assertNull(parser.getLine(2));
    }

    @Test
    public void missingIdLinesOrTextAreReported() {
        // Only the suffix is checked, because the message for a missing id ends with the key name.
        assertTrue(new JournalParser(context).parseJournal("{\"journal_lines\":[]}").endsWith("id"));
        assertEquals(context.getString(R.string.logmsg_error_parsing_journal_jsondoesnotcontainlines),
                new JournalParser(context).parseJournal("{\"id\":7}"));
        assertEquals(context.getString(R.string.logmsg_error_parsing_journal_jsonisnull), new JournalParser(context).parseJournal(null));
        // The check accepts any text after the parsing-exception resource string.
        assertTrue(new JournalParser(context).parseJournal("{not json").startsWith(context.getString(R.string.logmsg_error_parsing_stickers_exception)));
    }
}
