/*
 * Holds the outgoing-file list screen: it decodes the JSON reply to a "get_out_list" request and
 * reports the outcome through the LiveData inherited from BaseViewModel. The body must contain
 * "action" and "status", and the action must match. The status then decides between handing the
 * whole body to FileInbox, signalling token expiry, or reporting an error.
 */
package sk.melverio.tldnarkmobile;

import android.app.Application;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import sk.melverio.utils.log.FileLogger;

public class OutListViewModel extends BaseViewModel {

    private int clientId;

    public OutListViewModel(Application application) {
        super(application);

        // All queued HttpHelper requests are cancelled when the model is created, so no earlier
        // screen's reply reaches this listener.
        HttpHelper.getInstance(application).cancelAll();

    }


    /**
     * Receives only bodies of HTTP 200 replies; the "status" field checked below is the server's
     * own code, separate from that transport status.
     */
    @Override
    public void parseResponse(String s) {
        JSONObject root;
        String action;
        Integer status;

        //zaujima nas list objednavok
        try {
            root = new JSONObject(s);

            if (!root.has("action")) {
                // Each failure is both written to the file log and published through onError, so
                // the user and the log get the same text.
                FileLogger.logMessage(application, application.getString(R.string.logmsg_error_parsing_filesinbox_missingparam) + "action" );
                onError(application.getString(R.string.logmsg_error_parsing_filesinbox_missingparam) + "action" );
                return;
            }
            action = root.getString("action");

            if (!root.has("status")) {
                FileLogger.logMessage(application, application.getString(R.string.logmsg_error_parsing_filesinbox_missingparam) + "status" );
                onError(application.getString(R.string.logmsg_error_parsing_filesinbox_missingparam) + "status" );
                return;
            }
            status = root.getInt("status");

        } catch (JSONException e) {
            FileLogger.logResourceWithSuffix(application, R.string.logmsg_error_parsing_filesinbox_exception, e.toString());
            onError(application.getString(R.string.logmsg_error_parsing_filesinbox_exception) + " " + e.toString());
            return;
        }

        if (!(action.equals("get_out_list"))) {
            FileLogger.logMessage(application, application.getString(R.string.incorrect_action_in_response) + " " + action );
            onError(application.getString(R.string.incorrect_action_in_response) + " " + action );
            return;
        }

        // status is an Integer and is unboxed for these comparisons; its value comes from getInt,
        // so it is never null here.
        if (status == HttpURLConnection.HTTP_OK) {
            // The whole JSON string is passed on, and an empty result means success; any other
            // text is shown as the error.
            String result = FileInbox.getInstance(application).parseFileInbox(s);
            if (!result.equals("")) {
                onError(result);
                return;
            }
            setStatus("");
            // finished exists only once getFinished has been called, so the observer must
            // subscribe before a response arrives; the same holds for tokenExpired.
            finished.setValue(true);
        } else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
            // 403 is treated as an expired security token and only raises tokenExpired, without an
            // error message.
            FileLogger.logResource(application, R.string.logmsg_error_security_token_expired );
            tokenExpired.setValue(true);
        } else if (status == HttpURLConnection.HTTP_NO_CONTENT) {
            FileLogger.logResource(application, R.string.activity_filesinbox_httperror204 );
            onError(application.getString(R.string.activity_filesinbox_httperror204));
        } else {
            FileLogger.logMessage(application, application.getString(R.string.activity_main_incorrect_response) + " (code " + status + ")" );
            onError(application.getString(R.string.activity_main_incorrect_response) + " (code " + status + ")");
        }
    }


    public int getClientId() {
        return clientId;
    }

    /**
     * Only stored here for callers to read back; no request in this class uses it.
     */
    public void setClientId(int value) {
        clientId = value;
    }

}
