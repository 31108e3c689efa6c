/*
 * Keeps the session token and admin flag from the last login response as a single shared instance.
 * parseLoginResponse clears both, then fills them from the JSON and returns an empty string or the
 * localized error that was logged. hasSecurityToken reports a session whenever the stored token is
 * not empty.
 */
package sk.melverio.tldnarkmobile;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.locale.LocaleHelper;
import sk.melverio.utils.log.FileLogger;

// holder for session token

public class LoginManager {
    private Context context=null;
    /**
     * An empty string means no session, as tested by hasSecurityToken.
     */
    private String securityToken="";
    private boolean adminAccess=false;

    /**
     * volatile lets the unsynchronized first check in getInstance see a fully built instance.
     */
    private static volatile LoginManager instance;

    private LoginManager(Context context){
        this.context=context.getApplicationContext();
        LocaleHelper.setLocale(this.context);
    }

    /**
     * The first caller's application context is kept, and later contexts are ignored.
     */
    public static LoginManager getInstance(Context context){
        if (instance==null){
            synchronized (LoginManager.class){
                if (instance==null){
                    instance=new LoginManager(context);
                }

            }
        }
        return instance;
    }

    public void reset(){
        this.securityToken="";
        this.adminAccess=false;
    }

    public String getSecurityToken(){
        return securityToken;
    }

    public boolean isAdminAccess(){
        return this.adminAccess;
    }



    public boolean hasSecurityToken(){
        // A token sent by the server as an empty string also counts as no session.
        return !securityToken.equals("");
    }

    public void clearCache(){
        // Only re-applies the locale to the stored context; the token and admin flag are not
        // touched.
        LocaleHelper.setLocale(context);
    }

    public String parseLoginResponse(String jsonString){
        String errorMessage="";
        // Clearing first means a failed or partial parse never keeps a token from an earlier
        // login.
        reset();
        if (jsonString==null || jsonString.equals("")){
            FileLogger.logResource(context,R.string.logmsg_error_parsing_login_jsonisnull);
            return context.getString(R.string.logmsg_error_parsing_login_jsonisnull);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // A missing field is logged and reported but does not stop the next field from being
            // read. If both fields are missing, the token message is returned because it is
            // assigned last.
            if (jsonObject.has("admin_access")){
                adminAccess=jsonObject.getBoolean("admin_access");
            } else {
                FileLogger.logResource(context,R.string.logmsg_error_parsing_login_adminaccesismissing);
                errorMessage=context.getString(R.string.logmsg_error_parsing_login_adminaccesismissing);
            }
            if (jsonObject.has("security_token")){
                securityToken=jsonObject.getString("security_token");
            } else {
                FileLogger.logResource(context,R.string.logmsg_error_parsing_login_secutirytokenismissing);
                errorMessage=context.getString(R.string.logmsg_error_parsing_login_secutirytokenismissing);
            }
        } catch (JSONException e){
            FileLogger.logResourceWithSuffix(context,R.string.logmsg_error_parsing_login_exception,e.toString());
            errorMessage=context.getString(R.string.logmsg_error_parsing_login_exception)+e.toString();
        }
        return errorMessage;
    }

}
