/*
 * Handles the JSON reply to a journal request. It reads the action and status fields, and when
 * action is "get_journal" and status is 200 it hands the whole reply to a new JournalParser, then
 * clears the status and sets finished. A 403 sets tokenExpired instead of reporting an error. Any
 * other status, a missing field or malformed JSON is logged and passed to onError.
 */
package sk.melverio.tldnarkmobile;

import android.app.Application;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import sk.melverio.utils.log.FileLogger;

public class JournalResponseHandler extends BaseViewModel {
    /**
     * Replaced on every 200 reply, even when that parse fails; null until the first such reply.
     */
    private JournalParser journalParser=null;

    public JournalResponseHandler(Application application) {
        super(application);
    }

    @Override
    public void parseResponse(String json) {
        String action;
        Integer status;
        try {
            JSONObject rootOfJson = new JSONObject(json);
            if (rootOfJson.has("action")) {
                action = rootOfJson.getString("action");
            } else {
                FileLogger.logMessage(application, application.getString(R.string.logmsg_error_parsing_journal_missingparam) + "action");
                this.onError(application.getString(R.string.logmsg_error_parsing_journal_missingparam) + "action");
                return;
            }
            if (rootOfJson.has("status")) {
                status = rootOfJson.getInt("status");
            } else {
                FileLogger.logMessage(application, application.getString(R.string.logmsg_error_parsing_journal_missingparam) + "status");
                this.onError(application.getString(R.string.logmsg_error_parsing_journal_missingparam) + "status");
                return;
            }
        } catch (JSONException e) {
            FileLogger.logResourceWithSuffix(application,R.string.logmsg_error_parsing_journal_exception ,e.toString());
            this.onError(application.getString(R.string.logmsg_error_parsing_journal_exception) + " " + e.toString());
            return;
        }
        // Checked only after both fields parse, so a reply missing status is reported as missing
        // status even when its action is wrong.
        if(!action.equals("get_journal")){
            FileLogger.logMessage(application,application.getString(R.string.incorrect_action_in_response)+" "+action);
            this.onError(application.getString(R.string.incorrect_action_in_response)+" "+action);
            return;
        }
        if(status==HttpURLConnection.HTTP_OK){
            String errorMsg="";
            journalParser=new JournalParser(application);
            errorMsg=journalParser.parseJournal(json);
            // Any non-empty text from parseJournal is forwarded as the error, and finished is then
            // left unset.
            if(!errorMsg.equals("")){
                this.onError(errorMsg);
                return;
            }
            this.setStatus("");
            finished.setValue(true);
        }else if(status==HttpURLConnection.HTTP_FORBIDDEN){//403 security token expired
            FileLogger.logResource(application,R.string.logmsg_error_security_token_expired);
            tokenExpired.setValue(true);
        }else{
            FileLogger.logMessage(application,application.getString(R.string.sticker_detail_incorrect_response)+" (code "+status+")");
            this.onError(application.getString(R.string.sticker_detail_incorrect_response)+" (code "+status+")");
            return;
        }
    }
    public JournalParser getJournalParser(){
        return journalParser;
    }
}
