/*
 * Keeps one app-wide database filter. buildFilter takes a DbFilter of paired enable flags and
 * values, writes it to the private file dbfilter.ser, and turns the enabled, non-empty values into
 * a JSONObject of query keys plus a multi-line caption for display. getJson, getText, isActive and
 * hasFilter expose that state to callers, while loadFromFile returns the last saved DbFilter so a
 * form can be refilled. setTimeFilter replaces the JSON with a single time_from condition without
 * touching the file or the active flag. reset clears only the in-memory state, and clearFilter
 * removes the file and clears only the active flag.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

import app.files.FileCache;
import app.locale.LocaleHelper;
import app.common.utils.text.TextUtils;
import app.time.TimeUtils;
import sk.melverio.utils.log.FileLogger;

public class DbFilterManager {
    /**
     * Holds the single instance; volatile so the double-checked locking in getInstance publishes a
     * fully built object to other threads.
     */
    private static volatile DbFilterManager instance = null;
    private Context context = null;
    /**
     * Query conditions built by buildFilter or setTimeFilter; null means no filter, which
     * hasFilter and hasTimeFrom test.
     */
    private JSONObject filterJson = null;
    private String filterText = null;
    /**
     * Becomes true only when buildFilter finds at least one usable condition; setTimeFilter leaves
     * it as it was.
     */
    private boolean active = false;

    /**
     * Plain form state written whole with Java object serialization, hence Serializable. Each
     * value counts only when its flag is true and the value is positive (ids, times, state) or not
     * the empty string (messageType, fileName).
     */
    public static class DbFilter implements Serializable {
        boolean senderEnabled;
        int senderId;
        boolean recipientEnabled;
        int recipientId;
        boolean timeFromEnabled;
        long timeFrom;
        boolean timeToEnabled;
        long timeTo;
        boolean messageEnabled;
        String messageType;
        boolean stickerEnabled;
        int stickerId;
        boolean stateEnabled;
        int state;
        boolean fileNameEnabled;
        String fileName;

        public DbFilter(
                boolean senderEnabled,
                int senderId,
                boolean recipientEnabled,
                int recipientId,
                boolean timeFromEnabled,
                long timeFrom,
                boolean timeToEnabled,
                long timeTo,
                boolean messageEnabled,
                String messageType,
                boolean stickerEnabled,
                int stickerId,
                boolean stateEnabled,
                int state,
                boolean fileNameEnabled,
                String fileName
                ) {
            this.senderEnabled = senderEnabled;
            this.senderId = senderId;
            this.recipientEnabled = recipientEnabled;
            this.recipientId = recipientId;
            this.timeFromEnabled = timeFromEnabled;
            this.timeFrom = timeFrom;
            this.timeToEnabled = timeToEnabled;
            this.timeTo = timeTo;
            this.messageEnabled = messageEnabled;
            this.messageType = messageType;
            this.stickerEnabled = stickerEnabled;
            this.stickerId = stickerId;
            this.stateEnabled = stateEnabled;
            this.state = state;
            this.fileNameEnabled = fileNameEnabled;
            this.fileName = fileName;
        }
    }

    /**
     * Keeps the application context so the singleton does not hold on to an Activity; the locale
     * is applied before any string resource is read.
     */
    private DbFilterManager(Context ctx) {
        context = ctx.getApplicationContext();
        LocaleHelper.setLocale(context);
        reset();
    }

    private void deleteFilterFile() {
        if (FileCache.fileExists(context, "dbfilter.ser")) {
            FileCache.deleteFile(context, "dbfilter.ser");
        }
    }

    /**
     * Only the context of the first call is used; later calls return the same object whatever
     * context they pass.
     */
    public static DbFilterManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DbFilterManager.class) {
                if (instance == null) {
                    instance = new DbFilterManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Clears the in-memory filter but leaves dbfilter.ser on disk, so loadFromFile can still
     * return the last saved form.
     */
    public void reset() {
        filterJson = null;
        filterText = null;
        active = false;
    }

    /**
     * Leaves filterJson and filterText in place, so hasFilter and getJson still report the
     * previous conditions until reset or a new build.
     */
    public void clearFilter() {
        deleteFilterFile();
        active = false;
    }

    public String getText() {
        return filterText;
    }

    public JSONObject getJson() {
        return filterJson;
    }

    /**
     * Returns null when the file is missing or cannot be read back; the IOException or
     * ClassNotFoundException is logged, not thrown.
     */
    public DbFilter loadFromFile() {
        DbFilter ret = null;
        try (FileInputStream fis = context.openFileInput("dbfilter.ser");
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            ret = (DbFilter) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            FileLogger.logResource(context, R.string.logmsg_dbfilter_loadfromfile);
        }
        return ret;
    }

    public boolean isActive() {
        return active;
    }

    public boolean hasTimeFrom() {
        return filterJson != null && filterJson.has("time_from");
    }

    public boolean hasFilter() {
        return (filterJson != null);
    }

    /**
     * A null filter writes nothing; otherwise the file is overwritten in MODE_PRIVATE and an
     * IOException is only logged.
     */
    public void saveToFile(DbFilter dbFilter) {
        if (dbFilter == null) {
            return;
        }
        try (FileOutputStream fos = context.openFileOutput("dbfilter.ser", Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(dbFilter);
        } catch (IOException e) {
            FileLogger.logMessage(context, context.getString(R.string.logmsg_dbfilter_loadfromfile) + " - io - " + e.toString());
        }
    }


    /**
     * A null filter resets without saving; otherwise the form is saved before any check, so even a
     * form with no usable value stays on disk while the in-memory state is reset. Example: sender
     * 7 and state 2 enabled give {"sid":7,"state":2} and a two-line caption with the sender's name
     * and the stickerstates entry at index 2.
     */
    public void buildFilter(DbFilter dbFilter) {
        if (dbFilter == null) {
            reset();
            return;
        }
        PartnerRepository repo = PartnerRepository.getInstance(context);
        saveToFile(dbFilter);

        boolean ok = false;
        StringBuilder caption = new StringBuilder("");
        filterJson = new JSONObject();
        // Any exception, such as a null messageType or fileName or a state past the end of
        // stickerstates, stops the checks at that point; conditions added before it stay and still
        // count toward ok.
        try {
            if (dbFilter.senderEnabled) {
                if (dbFilter.senderId > 0) {
                    ok = true;
                    filterJson.put("sid", dbFilter.senderId);
                    // Partner names are cut to 35 characters by TextUtils.truncate before joining
                    // the caption.
                    caption.append(context.getString(R.string.dbfilter_label_sender)).append(" ").append(TextUtils.truncate(repo.getNameById(dbFilter.senderId), 35)).append("\n");
                }
            }
            if (dbFilter.recipientEnabled) {
                if (dbFilter.recipientId > 0) {
                    ok = true;
                    filterJson.put("rid", dbFilter.recipientId);
                    caption.append(context.getString(R.string.dbfilter_label_recipient)).append(" ").append(TextUtils.truncate(repo.getNameById(dbFilter.recipientId), 35)).append("\n");
                }
            }
            if (dbFilter.timeFromEnabled) {
                if (dbFilter.timeFrom > 0) {
                    ok = true;
                    filterJson.put("time_from", dbFilter.timeFrom);
                    caption.append(context.getString(R.string.dbfilter_label_timefrom)).append(" ").append(TimeUtils.formatDateTime(dbFilter.timeFrom)).append("\n");
                }
            }
            if (dbFilter.timeToEnabled) {
                if (dbFilter.timeTo > 0) {
                    ok = true;
                    filterJson.put("time_to", dbFilter.timeTo);
                    caption.append(context.getString(R.string.dbfilter_label_timeto)).append(" ").append(TimeUtils.formatDateTime(dbFilter.timeTo)).append("\n");
                }
            }
            if (dbFilter.messageEnabled) {
                if (!dbFilter.messageType.equals("")) {
                    ok = true;
                    filterJson.put("m_type", dbFilter.messageType);
                    caption.append(context.getString(R.string.dbfilter_label_message)).append(" ").append(dbFilter.messageType).append("\n");
                }
            }
            if (dbFilter.stickerEnabled) {
                if (dbFilter.stickerId > 0) {
                    ok = true;
                    filterJson.put("id", dbFilter.stickerId);
                    caption.append(context.getString(R.string.dbfilter_label_sticker)).append(" ").append(dbFilter.stickerId).append("\n");
                }
            }
            if (dbFilter.stateEnabled) {
                if (dbFilter.state > 0) {
                    ok = true;
                    filterJson.put("state", dbFilter.state);
                    // state is used directly as an index into the stickerstates string array, so
                    // index 0 is never shown and the value must stay below the array length.
                    caption.append(context.getString(R.string.dbfilter_label_state)).append(" ").append(context.getResources().getStringArray(R.array.stickerstates)[dbFilter.state]).append("\n");
                }
            }
            if (dbFilter.fileNameEnabled) {
                if (!dbFilter.fileName.equals("")) {
                    ok = true;
                    filterJson.put("f_name", dbFilter.fileName);
                    caption.append(context.getString(R.string.dbfilter_label_filename)).append(" ").append(dbFilter.fileName).append("\n");
                }
            }
        } catch (Exception e) {
            FileLogger.logMessage(context, e.getLocalizedMessage());
        }
        if (ok) {
            // Drops the final newline, so "label A\nlabel B\n" becomes "label A\nlabel B".
            caption.delete(caption.lastIndexOf("\n"), caption.length());
            filterText = caption.toString();
            active = true;
        } else {
            reset();
        }

    }

    /**
     * The caption gets no trailing newline here, so nothing needs trimming; afterwards hasTimeFrom
     * and hasFilter are true while isActive keeps its previous value.
     */
    public void setTimeFilter(long timestamp) {
        StringBuilder caption = new StringBuilder("");
        filterJson = new JSONObject();
        try {
            filterJson.put("time_from", timestamp);
            filterText = caption.append(context.getString(R.string.dbfilter_label_timefrom)).append(" ").append(TimeUtils.formatDateTime(timestamp)).toString();
        } catch (Exception e) {
            FileLogger.logMessage(context, e.getLocalizedMessage());
        }
    }

    /**
     * Re-applies the locale so later getString calls for captions use the current language.
     */
    public void refreshCache() {
        LocaleHelper.setLocale(context);
    }




}
