/*
 * Handles the server reply to a sticker request inside a view model. parseResponse checks that the
 * JSON carries action and status and requires the action "get_stickers". It then branches on the
 * status: 200 hands the whole reply to StickerList.parseJson, 403 raises tokenExpired, and any
 * other code is an error. Errors are logged through FileLogger and passed to onError; success
 * clears the status and sets finished to true.
 */
package sk.melverio.tldnarkmobile;

import android.app.Application;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import sk.melverio.utils.log.FileLogger;

public class StickersResponseHandler extends BaseViewModel {

    /**
     * Logs the app-start message and cancels all requests pending in HttpHelper when the model is
     * created.
     */
    public StickersResponseHandler(Application application) {
        super(application);
        FileLogger.logMessage(application, application.getString(R.string.logmsg_app_start));
        HttpHelper.getInstance(application).cancelAll();
    }

    @Override
    public void parseResponse(String response) {
        JSONObject jsonObject;
        String action;
        int responseStatus;
        try {
            jsonObject = new JSONObject(response);
            if(!jsonObject.has("action")) {
                FileLogger.logMessage(application, application.getString(R.string.logmsg_error_parsing_stickers_missingparam) + "action");
                onError(application.getString(R.string.logmsg_error_parsing_stickers_missingparam) + "action");
                return;
            }
            action = jsonObject.getString("action");
            if(!jsonObject.has("status")) {
                FileLogger.logMessage(application, application.getString(R.string.logmsg_error_parsing_stickers_missingparam) + "status");
                onError(application.getString(R.string.logmsg_error_parsing_stickers_missingparam) + "status");
                return;
            }
            // getInt throws JSONException for a status it cannot read as a number, and the catch
            // below reports that like any parse failure.
            responseStatus = jsonObject.getInt("status");
        } catch (JSONException e) {
            FileLogger.logResourceWithSuffix(application, R.string.logmsg_error_parsing_stickers_exception, e.toString());
            onError(application.getString(R.string.logmsg_error_parsing_stickers_exception) + " " + e.toString());
            return;
        }

        if(!action.equals("get_stickers")) {
            FileLogger.logMessage(application, application.getString(R.string.incorrect_action_in_response) + " " + action);
            onError(application.getString(R.string.incorrect_action_in_response) + " " + action);
            return;
        }

        if(responseStatus == HttpURLConnection.HTTP_OK) {
            StickerList stickerStore = StickerList.getInstance(application);
            // parseJson receives the raw reply; an empty result means success, and any other
            // string is the message passed to onError.
            String parseStickerListResult = stickerStore.parseJson(response);
            if(!parseStickerListResult.equals("")) {
                onError(parseStickerListResult);
            } else {
                setStatus("");
                finished.setValue(Boolean.TRUE);
            }
        } else if (responseStatus == HttpURLConnection.HTTP_FORBIDDEN) {
            FileLogger.logResource(application, R.string.logmsg_error_security_token_expired);
            tokenExpired.setValue(Boolean.TRUE);
        } else {
            // For example, status 500 yields the message followed by " (code 500)".
            FileLogger.logMessage(application, application.getString(R.string.activity_main_incorrect_response) + " (code " + responseStatus + ")");
            onError(application.getString(R.string.activity_main_incorrect_response) + " (code " + responseStatus + ")");
        }
    }
}
