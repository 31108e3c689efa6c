/*
 * Builds the JSON request bodies sent to the server, one static method per action, each naming the
 * action and, except login, carrying the security token from LoginManager. A builder that throws
 * while filling its object logs the message and returns null instead of a body, so callers must
 * check for null. The three readers at the end turn JSON values into Long, Integer or String,
 * returning null instead of throwing; JournalParser relies on them for every journal field.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.locale.LocaleHelper;
import app.time.TimeUtils;
import sk.melverio.utils.log.FileLogger;

public class JsonRequests {

    public static String getLoginRequest(Context context, String username, String password) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("action", "login");
            jobj.put("username", username);
            jobj.put("password", password);
        } catch (Exception e) {
            FileLogger.logMessage(context,e.getLocalizedMessage());
            return null;
        }
        return jobj.toString();
    }

    public static String getLogoutRequest(Context context) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("action", "logout");
            jobj.put("security_token",LoginManager.getInstance(context).getSecurityToken());
        } catch (Exception e) {
            FileLogger.logMessage(context,e.getLocalizedMessage());
            return null;
        }
        return jobj.toString();
    }

    public static String getStickersRequest(Context context) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("action", "get_stickers");
            jobj.put("security_token",
                    LoginManager.getInstance(context).getSecurityToken());
            int customerId = CustomerManager.getInstance(context).getSelectedId();
            // Customer id 0 means none is selected and is sent as ""; any other id is sent as a
            // decimal string, whereas the out-list and out-file requests send c_id as a number.
            jobj.put("c_id", customerId!=0? Integer.toString(customerId):"");
            jobj.put("locale", LocaleHelper.getCurrentLocale().toString());
            jobj.put("limit", AppSettings.stickersLimit);
            // The offset comes from the shared StickerList and, with the configured limit, selects
            // the page of stickers to fetch.
            int offset = StickerList.getInstance(context).getNextOffset();
            jobj.put("offset", offset);
            JSONObject query = DbFilterManager.getInstance(context).getJson();
            if (query==null) {
                // without a filter, limit the query to the last days (at most 3 without a selected customer)
                int sinceDaysAgo = CustomerManager.getInstance(context).getSelectedId()!=0
                        ? AppSettings.lastDays-1
                        : (AppSettings.lastDays<=3 && AppSettings.lastDays>0
                            ? AppSettings.lastDays-1
                            : 2);
                // With a customer, lastDays 7 gives 6. Without one, lastDays 2 gives 1, while
                // lastDays 7 or 0 gives 2. Only a selected customer with lastDays 0 or less yields
                // a negative value, which leaves the query unfiltered.
                if (sinceDaysAgo>=0) {
                    // The time filter is stored in the DbFilterManager instance, not only in this
                    // request, and the query is then read back from it.
                    DbFilterManager.getInstance(context).setTimeFilter(TimeUtils.startOfDaysAgo(sinceDaysAgo));
                    query = DbFilterManager.getInstance(context).getJson();
                    FileLogger.logMessage(context,context.getString(R.string.logmsg_dbfilter_added_timefrom));
                }
            }
            // If no filter was set, query is still null and putting null removes the key, so the
            // request has no "query" field.
            jobj.put("query", query);
            FileLogger.logMessage(context,String.format(context.getString(R.string.logmsg_error_loading_stickers_request),
                    customerId,
                    AppSettings.stickersLimit,
                    offset));
        } catch (Exception e) {
            FileLogger.logMessage(context,e.getLocalizedMessage());
            return null;
        }
        return jobj.toString();
    }

    public static String getFileRequest(Context context, int id, String name, boolean inputFile) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("action", "get_file");
            jobj.put("security_token",
                    LoginManager.getInstance(context).getSecurityToken());
            jobj.put("id", id);
            jobj.put("f_name", name);
            // The flag picks "input" or "output" as f_type.
            jobj.put("f_type", inputFile?"input":"output");
            FileLogger.logMessage(context,String.format(context.getString(R.string.logmsg_error_loading_file_request),
                    id,
                    name));
        } catch (Exception e) {
            FileLogger.logMessage(context,e.getLocalizedMessage());
            return null;
        }
        return jobj.toString();
    }

    public static String getJournalRequest(Context context, int id) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("action", "get_journal");
            jobj.put("security_token",
                    LoginManager.getInstance(context).getSecurityToken());
            jobj.put("locale", LocaleHelper.getCurrentLocale().toString());
            jobj.put("id", id);
            FileLogger.logMessage(context,String.format(context.getString(R.string.logmsg_error_loading_journal_request),
                    id));
        } catch (Exception e) {
            FileLogger.logMessage(context,e.getLocalizedMessage());
            return null;
        }
        return jobj.toString();
    }

    public static String getOutListRequest(Context context, int customerId) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("action", "get_out_list");
            jobj.put("security_token",
                    LoginManager.getInstance(context).getSecurityToken());
            jobj.put("c_id", customerId);
            FileLogger.logMessage(context,String.format(context.getString(R.string.logmsg_error_fileinbox_request),
                    customerId));
        } catch (Exception e) {
            FileLogger.logMessage(context,e.getLocalizedMessage());
            return null;
        }
        return jobj.toString();
    }

    public static String getOutFileRequest(Context context, int customerId, String fileName) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("action", "get_out_file");
            jobj.put("security_token",
                    LoginManager.getInstance(context).getSecurityToken());
            jobj.put("c_id", customerId);
            jobj.put("f_name", fileName);
            FileLogger.logMessage(context,String.format(context.getString(R.string.logmsg_error_loading_out_file_request),
                    customerId,fileName));
        } catch (Exception e) {
            FileLogger.logMessage(context,e.getLocalizedMessage());
            return null;
        }
        return jobj.toString();
    }

    /**
     * Accepts numbers or numeric strings; "" reads as 0, and a missing key, a JSON null or
     * non-numeric text as null.
     */
    public static Long getLongOrNull(JSONObject jobj, String key) {
        // Example: "" fails getLong, is then read as a string and parsed as "0", giving 0; "12x"
        // fails both reads and gives null.
        if (jobj.has(key)) {
            try {
                return jobj.getLong(key);
            } catch (JSONException e) {
                try {
                    String l = jobj.getString(key);
                    return Long.parseLong(l.equals("")?"0":l);
                } catch (JSONException | NumberFormatException e2) {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Same rules as getLongOrNull for int values.
     */
    public static Integer getIntOrNull(JSONObject jobj, String key) {
        // Example: "" gives 0 through the string fallback, and "abc" gives null.
        if (jobj.has(key)) {
            try {
                return jobj.getInt(key);
            } catch (JSONException e) {
                try {
                    String l = jobj.getString(key);
                    return Integer.parseInt(l.equals("")?"0":l);
                } catch (JSONException | NumberFormatException e2) {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    public static String getStringOrNull(JSONObject jobj, String key) {
        // A missing key and a failed read both return null, so the caller cannot tell the two
        // apart.
        if (jobj.has(key)) {
            try {
                return jobj.getString(key);
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

}
