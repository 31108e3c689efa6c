package app.common.util.json;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonUtils {

    /**
     * Returns the JSON text with every value of the given key replaced by the mask character,
     * one per character of the value. Never throws: a text it can't read comes back unchanged.
     */
    public static String maskValue(String json, String key, char mask) {
        if (json == null || key == null) return json;
        try {
            Matcher m = Pattern.compile("(\"" + Pattern.quote(key) + "\"\\s*:\\s*)(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\]\\s]+)").matcher(json);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String value = m.group(2);
                boolean quoted = value.startsWith("\"");
                String inner = quoted ? value.substring(1, value.length() - 1) : value;
                String masked = new String(new char[inner.length()]).replace('\0', mask);
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + (quoted ? "\"" + masked + "\"" : masked)));
            }
            m.appendTail(sb);
            return sb.toString();
        } catch (RuntimeException e) {
            return json;
        }
    }
}
