/*
 * Keeps the most recent file inbox for the app as a single shared instance and serves its entries
 * by index. parseFileInbox clears the previous entries and reads the client id and file count. It
 * may refresh the count badge, then collects the file entries into a sorted set. It publishes them
 * as fileList only after the client id and the entry count both match what was expected.
 * setExpectedClientId has to be called before parsing, because expectedClientId is unboxed while
 * the response is checked. getFileCount and getFile read only the published list, so after any
 * failed parse they see an empty inbox.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.locale.LocaleHelper;
import sk.melverio.utils.log.FileLogger;

public class FileInbox {
    private Context context=null;
    /**
     * Sorted working set filled during parsing. A TreeSet keeps one element among those that
     * compare equal, so duplicate entries shrink its size, and the later count check then rejects
     * the parse.
     */
    private TreeSet<NameIdKey> files;
    /**
     * Snapshot read by position. It is cleared at the start of every parse and refilled only at
     * the end of a fully validated one.
     */
    private ArrayList<NameIdKey> fileList;
    private Integer responseClientId;
    private Integer expectedClientId;
    private Integer fileCount;

    /**
     * volatile lets the unsynchronized first null check in getInstance see a fully constructed
     * instance.
     */
    private static volatile FileInbox instance;

    private FileInbox(Context context){
        // Only the application context is kept, so the long-lived singleton does not hold an
        // activity.
        this.context=context.getApplicationContext();
        LocaleHelper.setLocale(this.context);
        this.files = new TreeSet<>();
        this.fileList = new ArrayList<>();
    }

    private FileInbox(){}


    /**
     * A null entry is logged and skipped, and the set is left unchanged.
     */
    private void addFile(NameIdKey file){
        if (file == null){
            // This should not happen.
            FileLogger.logResource(context,R.string.logmsg_error_parsing_fileinbox_isnull);
        } else {
            files.add(file);
        }
    }

    /**
     * Double-checked locking creates the instance once. The context passed on the first call is
     * the one kept, and contexts passed later are ignored.
     */
    public static FileInbox getInstance(Context context){
        if (instance==null){
            synchronized (FileInbox.class){
                if (instance==null){
                    instance=new FileInbox(context);
                }

            }
        }
        return instance;
    }

    /**
     * Returns an empty string on success, otherwise the localized error message that was also
     * logged.
     */
    public String parseFileInbox(String jsonString){
        String errorMessage="";
        clearFiles();
        // A null or empty body fails before any JSON parsing, with the file lists already cleared.
        if (jsonString==null || jsonString.equals("")){
            FileLogger.logResource(context,R.string.logmsg_error_parsing_fileinbox_jsonisnull);
            return context.getString(R.string.logmsg_error_parsing_fileinbox_jsonisnull);
        }
        Long date;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            responseClientId = JsonRequests.getIntOrNull(jsonObject,"c_id");
            if (responseClientId==null){
                FileLogger.logMessage(context, context
                    .getString(R.string.logmsg_error_parsing_fileinbox_missingparam) + "c_id");
                return context
                    .getString(R.string.logmsg_error_parsing_fileinbox_missingparam) + "c_id";
            }
            fileCount = JsonRequests.getIntOrNull(jsonObject,"count");
            if (fileCount==null){
                FileLogger.logMessage(context, context
                    .getString(R.string.logmsg_error_parsing_fileinbox_missingparam) + "count");
                return context
                    .getString(R.string.logmsg_error_parsing_fileinbox_missingparam) + "count";
            }
            // The badge is updated only while a customer is selected, and with its own count.
            if (CustomerManager.getInstance(context).getSelectedId()>0 && responseClientId.intValue() == expectedClientId.intValue()){
                CountBadge.getInstance(context).setCount(fileCount);
            }
            JSONArray jsonFiles = null;
            if (jsonObject.has("files")) {
                jsonFiles=jsonObject.getJSONArray("files");
            }
            if (jsonFiles != null && jsonFiles.length() > 0) {
                for (int i = 0; i < jsonFiles.length(); i++) {
                    JSONObject item = jsonFiles.getJSONObject(i);
                    date = JsonRequests.getLongOrNull(item, "f_date");
                    // Converts seconds to milliseconds and adds the array index, so files from the
                    // same second get different values. For example, f_date 1700000000 at index 2
                    // gives 1700000000002.
                    date = date != null ? date*1000+i : null;
                        this.addFile(new NameIdKey(
                        JsonRequests.getStringOrNull(item,"f_name"),
                        date,
                        JsonRequests.getLongOrNull(item,"f_size")));
                }
            }
        } catch (JSONException e) {
            // The parse error becomes the return value, and the checks below are skipped, so the
            // published list stays empty.
            FileLogger.logResourceWithSuffix(context,R.string.logmsg_error_parsing_fileinbox_exception,e.toString());
            errorMessage=context.getString(R.string.logmsg_error_parsing_fileinbox_exception)+e.toString();
        }
        if (errorMessage.equals("")){
            // A response meant for a different client is rejected and nothing is published.
            if (this.responseClientId.intValue() != this.expectedClientId.intValue()){
                FileLogger.logResource(context,R.string.activity_filesinbox_error_different_clientid);
                return context.getString(R.string.activity_filesinbox_error_different_clientid);
            }

            // Compares the entries actually kept, after nulls and duplicates were dropped, with
            // the count the server declared.
            if (this.files.size() != this.fileCount){
                FileLogger.logResource(context,R.string.activity_filesinbox_error_different_filecount);
                return context.getString(R.string.activity_filesinbox_error_different_filecount);
            }

            // The copy keeps the TreeSet's sorted order, so positions follow that ordering.
            fileList = new ArrayList<>(this.files);
        }
        return errorMessage;
    }

    public void clearFiles(){
        files.clear();
        fileList.clear();
    }

    public int getFileCount(){
        return fileList.size();
    }

    /**
     * Any index outside the published list gives null instead of throwing.
     */
    public NameIdKey getFile(int index){
        if (fileList.size()!=0 && index >=0 && index < fileList.size()){
            return fileList.get(index);
        } else {
            return null;
        }
    }

    public void setExpectedClientId(int id){
        this.expectedClientId = id;
    }

}
