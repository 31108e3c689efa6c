/*
 * Static helpers that read calendar fields from epoch milliseconds, compute day boundaries
 * relative to now, and format times and dates. Each call builds a new Calendar in the device's
 * default time zone, so results follow that zone and its daylight saving rules. The date
 * formatters ask LocaleHelper for the locale and language code. formatDateTime switches to a fixed
 * numeric pattern when the code contains SK or CZ.
 */
package app.time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import app.locale.LocaleHelper;

public class TimeUtils {

    public static long nowMillis() {
        // Returns the current system time in milliseconds; the calendar only wraps it.
        return GregorianCalendar.getInstance().getTimeInMillis();
    }

    public static int dayOfMonth(long millis) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public static long endOfDay() {
        Date date = new Date();
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(TimeUtils.nowMillis());
        // Keeps today's date and sets the last millisecond of the day, so a range ending here
        // covers everything up to midnight.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE,59);
        cal.set(Calendar.SECOND,59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis();
    }

    public static String formatTime(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        Date d = calendar.getTime();
        String pattern = "HH:mm:ss";
        // HH is the 24-hour clock, so a time of 14:05:09 prints as "14:05:09". formatTimeShort
        // drops the seconds in the same way.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        return dateFormat.format(d);

    }

    public static String formatTimeShort(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        Date d = calendar.getTime();
        String pattern = "HH:mm";
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        return dateFormat.format(d);

    }

    public static int hourOfDay(long millis) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public static String formatDateTime(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        Date d = calendar.getTime();
        Locale locale = LocaleHelper.systemLocale();
        String languageCode = LocaleHelper.languageCode();

        // posebny formát pre slovenčinu a češtinu
        if (languageCode.contains("SK") || languageCode.contains("CZ")) {
            // d and M print without leading zeros, and three spaces separate date and time. For
            // example, day 5 of month 3 at 14:07:09 prints as "5.3.<year>   14:07:09".
            SimpleDateFormat sDateFormat = new SimpleDateFormat("d.M.yyyy   HH:mm:ss");
            return sDateFormat.format(d);
        }

        // Other languages get the locale's medium date and time styles, joined by the same three
        // spaces.
        DateFormat dateformat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        DateFormat timeformat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
        return dateformat.format(d) + "   " + timeformat.format(d);

    }

    public static String formatDate(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        Date d = calendar.getTime();
        Locale locale = LocaleHelper.systemLocale();
        DateFormat dateformat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        return dateformat.format(d);
    }


    public static int millisOfSecond(long millis) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal.get(Calendar.MILLISECOND);
    }

    public static int minuteOfHour(long millis) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal.get(Calendar.MINUTE);
    }

    public static int month(long millis) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(millis);
        // Calendar.MONTH is zero-based, so January returns 0 and December returns 11.
        return cal.get(Calendar.MONTH);
    }

    public static int secondOfMinute(long millis) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal.get(Calendar.SECOND);
    }

    public static long startOfDaysAgo(int days) {
        Date date = new Date();
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(TimeUtils.nowMillis());
        // The time is zeroed before subtracting, so the result is local midnight. days 0 gives the
        // start of today, days 2 the start of the day before yesterday, and a negative count moves
        // forward.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND, 0);
        // Subtracting calendar days rather than multiples of 24 hours keeps the result at midnight
        // across a daylight saving change.
        cal.add(Calendar.DATE, -1 * days);
        return cal.getTimeInMillis();
    }

    public static long startOfDayThreeDaysAgo() {
        Date date = new Date();
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(TimeUtils.nowMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND, 0);
        // Gives the same result as startOfDaysAgo(3).
        cal.add(Calendar.DATE, -3);
        return cal.getTimeInMillis();
    }

    public static int year(long millis) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal.get(Calendar.YEAR);
    }

}
