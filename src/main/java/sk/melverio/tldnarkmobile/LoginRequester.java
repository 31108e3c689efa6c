/*
 * Handles the login reply inside the shared BaseViewModel flow: a 200 reply is stored unparsed and
 * signals finished, and any other reply signals tokenExpired.
 */
package sk.melverio.tldnarkmobile;

import android.app.Application;

import java.net.HttpURLConnection;

/**
 * Keeps the raw login reply body, without parsing it; LoginActivity parses it.
 */
public class LoginRequester extends BaseViewModel {
    private String loginResponse ;


    public LoginRequester(Application application) {
        super(application);
    }

    @Override
    public void onResponse(int responseCode, String responseMessage, String responseBody) {
        // Any code other than 200 sets tokenExpired; a negative code skips the error text.
        // Otherwise, a 401 "Unauthorized" reply produces the resource text, a space,
        // "Unauthorized" and then "(code 401)".
        if (responseCode==HttpURLConnection.HTTP_OK) {
            parseResponse(responseBody);
        } else {
            if (responseCode>-1) {
                onError((new StringBuilder(application.getString(R.string.httphelper_error_while_connecting_server)))
                        .append(" ")
                        .append(responseMessage)
                        .append(" (code ")
                        .append(Integer.toString(responseCode))
                        .append(")").toString());
            }
            tokenExpired.setValue(true);
        }
    }

    @Override
    public void parseResponse(String response) {
        // Status is cleared before finished is set, so an observer reacting to finished already
        // sees the empty status.
        loginResponse = response;

        setStatus("");
        finished.setValue(true);
    }

    public String getLoginResponse() {
        return loginResponse;
    }
}
