package app.common.utils.text;

public class TextUtils {

    /**
     * Cuts the text to at most maxLength characters, ending a shortened text with "…"; null gives "".
     */
    public static String truncate(String text, int maxLength) {
        if (text == null) return "";
        if (text.length() <= maxLength) return text;
        return text.substring(0, Math.max(0, maxLength - 1)) + "\u2026";
    }
}
