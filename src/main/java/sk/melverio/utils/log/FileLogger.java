/*
 * Writes timestamped lines to a log.txt file in the app's internal files directory, but only when
 * a boolean preference allows it. The preference is read once and cached in a static field. The
 * three public log methods check that cached flag and pass the text to appendLine. appendLine
 * creates the file if needed, appends one line, and trims the file once it grows past 100000
 * bytes. setEnabled updates both the cache and the stored preference, while readLog, getLogSize
 * and clearLog let a viewer read, measure and delete the same file.
 */
package sk.melverio.utils.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * for logging (debugging) application to file
 */
public class FileLogger {

    /**
     * Cached copy of the "log_enabled" preference. Null means it has not been read yet, so the
     * first log call loads it and later calls skip the preference lookup; after that only
     * setEnabled changes it.
     */
    private static Boolean enabled = null;
    /**
     * Chooses the timestamp pattern in currentTimestamp; no shown code changes it, so timestamps
     * carry milliseconds.
     */
    private static boolean withMillis = true;

    public static void logResource(Context context, int resourceId) {
        if (enabled == null) enabled = isEnabled(context);
        if (enabled) appendLine(context, context.getString(resourceId));
    }

    public static void logResourceWithSuffix(Context context, int resourceId, String suffix) {
        if (enabled == null) enabled = isEnabled(context);
        if (enabled) appendLine(context, context.getString(resourceId)+suffix);
    }

    public static void logMessage(Context context, String message) {
        if (enabled == null) enabled = isEnabled(context);
        if (enabled) appendLine(context, message);
    }

    /**
     * Synchronized on the class so that the create, append and truncate steps of one call do not
     * interleave with another thread's. Every IOException here is swallowed, so a log call never
     * throws to its caller.
     */
    private static synchronized void appendLine(Context context, String message) {
        final File logFile = new File(context.getFilesDir().toString() + "/log.txt");
        final long maxSize = 100000;

        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            }
            catch (IOException e) {
            }
        }

        try {
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
                // Each entry has the form "timestamp, two spaces, message" followed by the
                // platform line separator.
                buf.append(currentTimestamp()).append("  ").append(message);
                buf.newLine();
            }
        }
        catch (IOException e) {
        }

        // The size check runs after the write, so the file can pass 100000 bytes by one line
        // before truncateLog shrinks it.
        if (logFile.length() > maxSize) { //nacitame ho a vymažeme ho celý a napíšeme to posledných 80% što sme naňho vedeli nahrať
            truncateLog(context);
        }
    }

    /**
     * Deletes the file instead of emptying it; the next appendLine recreates it. Exceptions are
     * printed, not rethrown.
     */
    public static void clearLog(Context context) {
        try {
            final File file = new File(context.getFilesDir().toString() + "/log.txt");
            if (file.exists()) file.delete();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String currentTimestamp() {
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        // A new formatter is built on every call, in the form day.month.year
        // hours:minutes:seconds, plus .milliseconds when withMillis is set.
        SimpleDateFormat dateFormat = (withMillis ? new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS") : new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"));
        return dateFormat.format(date);
    }

    /**
     * Returns 0 when no log has been written yet or the file was cleared.
     */
    public static long getLogSize(Context context) {
        final File file = new File(context.getFilesDir().toString() + "/log.txt");
        if (file.exists()) {
            return file.length();
        }
        return 0;
    }

    /**
     * Reads the same file through openFileInput, drops blank lines and ends each kept line with
     * "\n". Any failure returns whatever was read so far, and a missing file gives an empty
     * string.
     */
    public static String readLog(Context context) {
        StringBuffer log = new StringBuffer();
        final File file = new File(context.getFilesDir().toString() + "/log.txt");
        if (file.exists()) {
            InputStream inputStream;
            try {
                inputStream = context.openFileInput("log.txt");

                if ( inputStream != null ) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString;

                    while ((receiveString = bufferedReader.readLine()) != null ) {
                        if (!receiveString.equals("")) log.append(receiveString + "\n");
                    }
                }
                inputStream.close();
            }
            catch (Throwable e) { }
        }
        return log.toString();
    }

    /**
     * Reads the preference directly and bypasses the cache. It defaults to false, so logging stays
     * off until it is enabled.
     */
    public static boolean isEnabled(Context context) {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultPreferences.getBoolean("log_enabled", false);
    }

    private static void truncateLog(Context context) { //zaokruhleny zoznam logu, načítaný ako string, vymazaný a napísaný bez prvých 20% strings
        ArrayList<String> logStrings = new ArrayList<>();

        final File file = new File(context.getFilesDir().toString() + "/log.txt");
        if (file.exists()) { //sme tu iba ak existuje

            InputStream inputStream;
            try {
                inputStream = context.openFileInput("log.txt");

                if ( inputStream != null ) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString;

                    while ((receiveString = bufferedReader.readLine()) != null ) {
                        if (!receiveString.equals("")) logStrings.add(receiveString);
                    }
                    inputStream.close();
                }
            }
            catch (Throwable e) { logStrings.clear(); }

            // The file is deleted and recreated, so the append-mode writer below starts from an
            // empty file.
            file.delete();
            try {
                file.createNewFile();
            }
            catch (IOException e) { }

            try {
                int start = logStrings.size() * 2 / 10;
                BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));

                for (int i = start; i < logStrings.size(); i++) {
                    buf.append(logStrings.get(i));
                    buf.newLine();

                }
                buf.append(currentTimestamp()).append("  ").append("Log file was truncated");
                buf.newLine();
                buf.close();
            }
            catch (IOException e) { }

        }
    }

    /**
     * Setting the cache at once makes later log calls follow the new value without rereading
     * preferences; commit writes the preference synchronously.
     */
    public static void setEnabled(Context context, boolean enable) {
        enabled = enable;
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultPreferences.edit();
        editor.putBoolean("log_enabled", enable);
        editor.commit();
    }
}
