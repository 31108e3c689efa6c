package common.core.util.validation;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Checks of the in-house values: GLN, dates and times as EDI files write them, and numbers.
 */
public class Validator {

    /** 13 digits whose last one is the GS1 check digit of the other twelve. */
    public static boolean isValidGln(String value) {
        String v = value.trim();
        if (!v.matches("\\d{13}")) return false;
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            int digit = v.charAt(i) - '0';
            sum += (i % 2 == 0) ? digit : digit * 3;
        }
        return (10 - sum % 10) % 10 == v.charAt(12) - '0';
    }

    /** yyyyMMdd or yyMMdd, a real calendar day. */
    public static boolean isValidDate(String value) {
        return matchesAny(value.trim(), "yyyyMMdd", "yyMMdd");
    }

    /** yyyyMMddHHmmss, yyyyMMddHHmm or yyMMddHHmm. */
    public static boolean isValidDateTime(String value) {
        return matchesAny(value.trim(), "yyyyMMddHHmmss", "yyyyMMddHHmm", "yyMMddHHmm");
    }

    /** HHmm or HHmmss. */
    public static boolean isValidTime(String value) {
        return matchesAny(value.trim(), "HHmmss", "HHmm");
    }

    /** Digits with an optional sign and an optional decimal part after "." or ",". */
    public static boolean isValidNumber(String value) {
        return value.trim().matches("[+-]?\\d+([.,]\\d+)?");
    }

    private static boolean matchesAny(String value, String... patterns) {
        if (!value.matches("\\d+")) return false;
        for (String pattern : patterns) {
            if (pattern.length() != value.length()) continue;
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                format.parse(value);
                return true;
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return false;
    }
}
