/*
 * Base class for the app's view models: it receives HttpHelper callbacks as a ResponseListener and
 * republishes them as LiveData for loading state, info text, error text, completion and token
 * expiry. Requests go out through sendRequest, and each HTTP 200 body is handed to the subclass's
 * parseResponse. The LiveData fields are created lazily by their getters, so an observer has to
 * fetch them before any callback writes to them.
 */
package sk.melverio.tldnarkmobile;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.net.HttpURLConnection;

public abstract class BaseViewModel extends AndroidViewModel implements HttpHelper.ResponseListener {
    protected Application application = null;

    protected MutableLiveData<Boolean> tokenExpired;
    protected MutableLiveData<Boolean> loading;
    protected MutableLiveData<Boolean> finished;
    protected MutableLiveData<String> errorMessage;
    protected MutableLiveData<String> infoMessage;

    public BaseViewModel(Application a) {
        super(a);

        application = getApplication();
    }

    /* interface HttpHelper.ResponseListener */
    @Override
    public void onError(String s) {
        // setValue is the LiveData main-thread setter, and errorMessage exists only after
        // getErrorMessage or clearError has run, so one of them must be called before the first
        // error arrives.
        errorMessage.setValue(s);
    }

    @Override
    public void setStatus(String s) {
        infoMessage.setValue(s);
    }

    @Override
    public void onResponse(int status, String responseMessage, String responseBody) {
        // Only HTTP 200 is handed to parseResponse; any other non-negative code becomes a
        // connection error that includes the response message, e.g. "... (code 500)".
        if (status == HttpURLConnection.HTTP_OK) {
            parseResponse(responseBody);
        } else if (status > -1) {
            onError(application.getString(R.string.httphelper_error_while_connecting_server) + " " + responseMessage +
                    " (code " + Integer.toString(status) + ")");
        }
    }



    /**
     * Receives only bodies of HTTP 200 replies; subclasses decode them and report through the
     * LiveData fields.
     */
    public abstract void parseResponse(String s);

    /* interface HttpHelper.ResponseListener */

    @Override
    public void setLoading(boolean b) {
        loading.setValue(b);
    }

    public void sendRequest(String body, String description, boolean streaming){
        // Registers this view model as the listener, so the reply comes back through onResponse,
        // setLoading, setStatus and onError.
        HttpHelper.getInstance(application).enqueue(this, body, description, streaming);
    }

    public void clearError() {
        if (errorMessage == null) errorMessage = new MutableLiveData<>();
        // An empty string, not null, is pushed so that observers receive a value that stands for
        // no error.
        errorMessage.setValue("");
    }

    public MutableLiveData<Boolean> getFinished() {
        if (finished == null) finished = new MutableLiveData<>();
        return finished;
    }

    public MutableLiveData<Boolean> getTokenExpired() {
        if (tokenExpired == null) tokenExpired = new MutableLiveData<>();
        return tokenExpired;
    }

    public MutableLiveData<Boolean> getLoading() {
        if (loading == null) loading = new MutableLiveData<>();
        return loading;
    }

    public MutableLiveData<String> getInfoMessage() {
        if (infoMessage == null) infoMessage = new MutableLiveData<>();
        return infoMessage;
    }

    public MutableLiveData<String> getErrorMessage() {
        if (errorMessage == null) errorMessage = new MutableLiveData<>();
        return errorMessage;
    }
}
