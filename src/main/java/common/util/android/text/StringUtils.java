package common.util.android.text;

import java.text.Normalizer;

public class StringUtils {

    /**
     * The text without accents (decomposed, combining marks dropped), for accent-blind matching.
     */
    public static String normalize(String text) {
        if (text == null) return "";
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
