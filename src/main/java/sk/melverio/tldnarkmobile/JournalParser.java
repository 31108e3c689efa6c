/*
 * Turns a journal JSON reply into JournalLine objects held in memory for indexed reading.
 * parseJournal requires a top-level id, which every line inherits, and builds one line per entry
 * of journal_lines using the lenient JsonRequests readers, so absent or unreadable keys become
 * null fields. It returns an empty string on success and a localized message otherwise, logging
 * each problem; getLineCount and getLine then read the collected list.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.locale.LocaleHelper;
import sk.melverio.utils.log.FileLogger;

public class JournalParser {
    private Context context = null;
    private Integer journalId = null;
    /**
     * Appended to by each parseJournal call and not cleared anywhere in this class, so parsing
     * twice with one parser keeps the lines of both journals.
     */
    private ArrayList<JournalLine> lines;

    public JournalParser(Context context) {
        // The application context is stored, and the locale is set before any message string is
        // read from it.
        this.context = context.getApplicationContext();
        LocaleHelper.setLocale(this.context);
        lines = new ArrayList<>();
    }

    private void addLine(JournalLine line) {
        if (line==null) {
            FileLogger.logResource(context,R.string.logmsg_error_parsing_journalline_isnull);
        } else {
            lines.add(line);
        }
    }

    public String parseJournal(String json) {
        String message="";
        // Null is turned into "" so one check below covers both cases.
        if ((json==null) || json.equals("")) json="";

        if (!json.equals("")) {
            try {
                JSONObject j = new JSONObject(json);
                journalId = JsonRequests.getIntOrNull(j,"id");
                // A missing or non-numeric id stops before any line is read; the returned message
                // ends with the key name.
                if (journalId==null) {
                    message = context.getString(R.string.logmsg_error_parsing_journal_missingparam)+ "id";
                    FileLogger.logMessage(context,message);
                    return message;
                }
                if (j.has("journal_lines")) {
                    JSONArray jsonArray = j.getJSONArray("journal_lines");
                    if (jsonArray != null) {
                        int len = jsonArray.length();
                        if (len>0) {
                            for (int i=0; i<len; i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                addLine(new JournalLine(
                                        journalId,
                                        JsonRequests.getLongOrNull(jsonObject,"time"),
                                        JsonRequests.getStringOrNull(jsonObject,"e_type"),
                                        JsonRequests.getStringOrNull(jsonObject,"l_state"),
                                        JsonRequests.getStringOrNull(jsonObject,"state"),
                                        JsonRequests.getStringOrNull(jsonObject,"n_state"),
                                        JsonRequests.getIntOrNull(jsonObject,"rule"),
                                        JsonRequests.getIntOrNull(jsonObject,"r_code"),
                                        JsonRequests.getIntOrNull(jsonObject,"f_size"),
                                        JsonRequests.getStringOrNull(jsonObject,"cmnt"),
                                        JsonRequests.getStringOrNull(jsonObject,"desc")
                                ));
                            }
                        } else {
                            // An empty array is only logged; message stays "", so the caller sees
                            // success with zero lines.
                            FileLogger.logResource(context,R.string.logmsg_error_parsing_stickers_jsonstickerslengthiszero);
                        }
                    } else {
                        FileLogger.logResource(context,R.string.logmsg_error_parsing_stickers_jsonstickerslengthiszero);
                    }
                } else {
                    // Without journal_lines the message is returned, although the id has already
                    // been stored.
                    message = context.getString(R.string.logmsg_error_parsing_journal_jsondoesnotcontainlines);
                    FileLogger.logResource(context,R.string.logmsg_error_parsing_journal_jsondoesnotcontainlines);
                }
            } catch (JSONException e) {
                // Lines added before the failing entry stay in the list; the returned message
                // carries the exception text.
                message = context.getString(R.string.logmsg_error_parsing_stickers_exception)+e.toString();
                FileLogger.logResourceWithSuffix(context,R.string.logmsg_error_parsing_stickers_exception,e.toString());
            }
        } else {
            message = context.getString(R.string.logmsg_error_parsing_journal_jsonisnull);
            FileLogger.logResource(context,R.string.logmsg_error_parsing_journal_jsonisnull);
        }
        return message;
    }

    public int getLineCount() {
        return lines.size();
    }

    /**
     * Returns null for an empty list or an index outside 0..size-1.
     */
    public JournalLine getLine(int index) {
        if (lines.size()!=0) {
            if ((index>=0) && (index<lines.size())) {
                return lines.get(index);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
