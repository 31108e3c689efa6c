/*
 * Checks, without a running server, how a definition file is chosen for a piece of text, how its
 * items are found, and the value validators. sys builds a fixed-width in-house header and pad
 * left-aligns text to a width, so each case is a string the loader reads exactly as it would read
 * a real file. titleFor gives the loaded definition's title, or null when nothing matched. The
 * loader is a singleton taken from the application context, so each test loads its own content
 * before asking it anything.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.core.util.validation.Validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The in-house rules: which definition a file gets, how it is read, and the value checks. */
@RunWith(RobolectricTestRunner.class)
public class DefinitionRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Lays out a header as "SYS", the sender left-aligned in 14 columns, "E", the version
     * right-aligned in 6 and the type. For example, sys("8589000038753", "D01B", "INVOIC") is 3 +
     * 14 + 1 + 6 + 6 = 30 characters, with one space after the sender and two before "D01B".
     */
    private static String sys(String sender, String version, String type) {
        return "SYS" + String.format("%-14s", sender) + "E" + String.format("%6s", version) + type;
    }

    /**
     * Format never cuts, so a string longer than n comes back whole. pad("HDR", 50) is "HDR"
     * followed by 47 spaces, and pad("", 123) is 123 spaces.
     */
    private static String pad(String s, int n) {
        return String.format("%-" + n + "s", s);
    }

    /**
     * Returns null when the content matched no definition, not the title of an earlier load; the
     * null assertions depend on this.
     */
    private String titleFor(String content) {
        DefinitionFileLoader loader = DefinitionFileLoader.getInstance(context);
        loader.loadContent(content);
        return loader.isLoaded() ? loader.getTitle() : null;
    }

    /**
     * The header alone is not always enough: the two DESADV files share sender, version and type,
     * and the lines after the header decide between them.
     */
    @Test
    public void theHeaderPicksTheDefinition() {
        assertEquals("INVOIC D01B 3VAT PDP", titleFor(sys("8589000038753", "D01B", "INVOIC") + "\n"));
        assertEquals("DESADV D01B SSCC TLD", titleFor(sys("8589000038753", "D01B", "DESADV") + "\nPAR1\nNAD2\n"));
        assertEquals("DESADV D01B COOP", titleFor(sys("8589000038753", "D01B", "DESADV") + "\nHDR\n"));
        assertEquals("ORDERS D96A HORNBACH", titleFor(sys("4306517008994", "D96A", "ORDERS") + "\n" + pad("HDR", 50) + "\n"));
        // "51101" and 123 spaces make one 128-character VDA record.
        assertEquals("VDA 4905", titleFor("51101" + pad("", 123)));
        // The records are 128 + 128 + 128 = 384 characters. In the third, "30" sits right after
        // the 42-character "71301" part, at 1-based columns 43-44, and 84 spaces fill the record.
        String vda4913 = pad("71101", 128) + pad("71201", 128) + pad("71301", 42) + "30" + pad("", 84);
        assertEquals("a 713 record on a record boundary picks the variant", "VDA 4913 30", titleFor(vda4913));
        assertEquals("and so does one on its own line", "VDA 4913 30", titleFor(pad("71101", 128) + "\r\n" + pad("71201", 128) + "\r\n" + pad("71301", 42) + "30"));
        // A header whose version and type pair matches no definition loads nothing.
        assertEquals(null, titleFor(sys("8589000038753", "D96A", "PRICAT") + "\n"));
        assertEquals("text that is neither EDI in-house nor VDA", null, titleFor("UNB+UNOC:3'"));
    }

    /**
     * findItem takes a line code and a position. Position 30 falls inside "Ordered quantity",
     * which spans 27-41. That is 41 - 27 + 1 = 15 columns, matching the 15 in its length "15,3".
     */
    @Test
    public void definitionsAreReadAndFoundByPositionAndName() {
        DefinitionFileLoader loader = DefinitionFileLoader.getInstance(context);
        loader.loadContent(sys("8589000038753", "D96A", "ORDERS") + "\n" + pad("HDR", 60) + "\n");
        assertEquals(10, loader.getCount());
        DefinitionItem quantity = loader.findItem("LIN", 30, 0);
        assertEquals("Ordered quantity", quantity.getName());
        assertEquals("15,3", quantity.getLength());
        assertEquals(27, quantity.getStartPosition());
        assertEquals(41, quantity.getEndPosition());
        assertEquals(4, loader.findItemsByCode("HDR").size());
        // The search ignores case and the accent on "ó", and each hit prints as its name with its
        // line code in brackets.
        assertEquals("[Ordered quantity [LIN]]", loader.searchItems("órdered QUANT").toString());
        assertEquals(quantity.getName(), loader.selectItem(quantity.getId()).getName());
    }

    /**
     * Dates pass in eight- or six-digit form, and leap years count: February 29 passes for 2024
     * but not 2023. Hour 24 fails in both a time and a date-time. Numbers may have leading spaces,
     * a minus sign and a point or a comma, but only one decimal separator.
     */
    @Test
    public void valueChecks() {
        assertTrue(Validator.isValidGln("8589000038753"));
        assertFalse("wrong check digit", Validator.isValidGln("8589000038754"));
        assertFalse(Validator.isValidGln("858900003875"));
        assertTrue(Validator.isValidDate("20240229"));
        assertTrue(Validator.isValidDate("180418"));
        assertFalse(Validator.isValidDate("20230229"));
        assertFalse(Validator.isValidDate("20241340"));
        assertTrue(Validator.isValidDateTime("202401011230"));
        assertFalse(Validator.isValidDateTime("202401012460"));
        assertTrue(Validator.isValidTime("0930"));
        assertFalse(Validator.isValidTime("2400"));
        assertTrue(Validator.isValidNumber("  48.000"));
        assertTrue(Validator.isValidNumber("-1,5"));
        assertFalse(Validator.isValidNumber("1.2.3"));
    }
}
