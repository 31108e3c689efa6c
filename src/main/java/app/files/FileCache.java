/*
 * Copies, deletes, checks and caches files in the app's internal files directory. Text entries
 * live in a cache subfolder and are keyed by an integer id plus a name. writeCache and readCache
 * share the path filesDir/cache/<id>-<filename>, and clearCache empties that folder. Failures are
 * logged through FileLogger or ignored rather than thrown, so callers see null or no effect
 * instead of an exception.
 */
package app.files;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import sk.melverio.tldnarkmobile.R;
import sk.melverio.utils.log.FileLogger;

/**
 * The Class FileCache.
 */
public class FileCache {


    /**
     * metóda na kopírovanie súahy
     */
    public static void copyFile(Context ctx, String from, String to) {
        // Both names are relative to the internal files directory. A missing source makes the call
        // do nothing, and an existing target is deleted before copying.
        File sourceLocation = new File (ctx.getFilesDir().toString() + "/" + from);
        File targetLocation = new File (ctx.getFilesDir().toString() + "/" + to);
        if (!sourceLocation.exists()) {
            return;
        }
        if (targetLocation.exists()) {
            deleteFile(ctx,to);
        }
        // Copies in 1024-byte chunks until read returns -1. Try-with-resources closes both
        // streams, and any exception is ignored.
        try (InputStream in = new FileInputStream(sourceLocation);
             OutputStream out = new FileOutputStream(targetLocation)) {

            // Copy the bits from instream to outstream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        catch (Exception e) {}
    }


    /**
     * vymazanie súborov v cache adresári vo fileviewer
     */
    public static void clearCache(Context ctx) {
        // The message is logged before deletion starts, so it appears even if listing or deleting
        // fails.
        FileLogger.logMessage(ctx,ctx.getResources().getString(R.string.activity_fileviewer_cache_deleted));
        try {
            File dir = new File (ctx.getFilesDir() + File.separator + "cache");
            // Only regular files directly inside the cache folder are deleted. Subdirectories are
            // left in place, and a missing cache folder makes this do nothing.
            if (dir.isDirectory())
            {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++)
                {
                    File file = new File(dir, children[i]);
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            FileLogger.logMessage(ctx,e.getLocalizedMessage());
        }

    }

    /**
     * vymazanie súboru v internom priestore
     */
    public static void deleteFile(Context ctx, String filename) {
        try {
            // Deletes the file when it exists and does nothing otherwise. Any exception only
            // produces a log line that names the file.
            File file = new File (ctx.getFilesDir().toString() + "/" + filename);
            if (file.exists()) {
                file.delete();
            }
        } catch (NullPointerException npe) {
            FileLogger.logMessage(ctx,"Error while deleting file: " + filename);
        } catch(Exception e) {
            FileLogger.logMessage(ctx,"Error while deleting file: " + filename);
        }

    }

    /**
     * @return Returns true if file exists
     */
    public static boolean fileExists(Context ctx, String filename)
    {
        File file = new File (ctx.getFilesDir().toString() + "/" + filename);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Cache read.
     *
     * @param ctx the ctx
     * @param id the id
     * @param filename the filename
     * @return the string
     */
    public static String readCache(Context ctx, int id, String filename) {
        // Uses the same path scheme as writeCache, so id 7 and name "list" resolve to
        // cache/7-list. A missing file returns null.
        File file = new File(ctx.getFilesDir().toString() + File.separator + "cache" + File.separator + id + "-" + filename);

        String retVal = null;
        if (file.exists()) {
            StringBuffer line = new StringBuffer();

            // FileReader reads text files in the default encoding; both are closed on any path.
            try (FileReader fileReader = new FileReader(file);
                 // Always wrap FileReader in BufferedReader.
                 BufferedReader bufferedReader = new BufferedReader(fileReader)) {

                String s;
                // readLine strips line endings, so each line is rejoined with "\n". For example,
                // "a\r\nb\n" is rebuilt as "a\nb\n", and the trim below turns it into "a\nb".
                while ((s = bufferedReader.readLine()) != null) {
                    line.append(s);
                    line.append("\n");

                }
            } catch (Exception ex) {
                // An unreadable entry is deleted and null is returned, so the next read finds no
                // entry instead of hitting the same error.
                try {
                    file.delete();
                }
                catch (Exception e1) {}
                FileLogger.logMessage(ctx,ex.getLocalizedMessage());
                return  null;
            }

            // remove the trailing newline, if any
            int lastNewline = line.lastIndexOf("\n");
            // Removes the newline added after the last line. An empty file has no lines, so the
            // index is -1 and an empty string is returned.
            if (lastNewline >= 0) {
                line.delete(lastNewline, lastNewline + 1);
            }
            retVal = line.toString();
        }

        return retVal;
    }

    /**
     * Cache write.
     *
     * @param ctx the ctx
     * @param id the id
     * @param filename the filename
     * @param cacheString the cache string
     */
    public static void writeCache(Context ctx, int id, String filename, String cacheString) {
        try {
            //make dir
            String path = ctx.getFilesDir().getAbsolutePath() + File.separator + "cache";
            File dir = new File(path);

            // Creates the cache folder on the first write, along with any missing parent folders.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(ctx.getFilesDir().toString() + File.separator + "cache" + File.separator + id + "-" + filename);

            if (!file.exists()) {
                file.createNewFile();
            }

            // FileOutputStream truncates, so an existing entry is replaced rather than appended
            // to. The text is written as UTF-8, and any error is only logged.
            try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"))) {
                out.write(cacheString);
                out.flush();
            }

        } catch (Exception e) {
            FileLogger.logMessage(ctx,e.getLocalizedMessage());
        }
    }


}
