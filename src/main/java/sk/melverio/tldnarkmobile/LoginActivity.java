/*
 * Shows a login form, sends the entered name and password through a LoginRequester view model, and
 * turns the server's JSON reply into either a finished activity with RESULT_OK or the form again
 * with a warning. When the device has a secure lock screen and AppSettings.saveCredentials is set,
 * onCreate also builds a Google credentials client. Its onConnected callback then either reads a
 * stored credential and logs in with it, or saves the credential that was just used. Stored
 * passwords pass through AesCipher with the keyBuilder and cryptKey fields, so encryptPassword and
 * decryptPassword must see the same key material. The flags loginRequested, saveRequested,
 * resolving and requesting carry state between button clicks, API callbacks and onActivityResult.
 */
package sk.melverio.tldnarkmobile;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.AesCipher;
import app.dialog.DialogHelper;
import app.locale.LocaleHelper;
import sk.melverio.utils.log.FileLogger;

public class LoginActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    EditText loginNameField;
    EditText passwordField;
    Button closeButton;
    Button loginButton;
    RelativeLayout progressLayout;
    ScrollView scrollView;
    LinearLayout buttonBar;
    /**
     * Set once in onCreate from checkDeviceSecure; attemptLogin and handleLoginResponse read it to
     * decide whether to build or save a credential.
     */
    private boolean deviceSecure = false;
    private GoogleApiClient mCredentialsApiClient;
    /**
     * Only the login button's click handlers set this to true, so a login started from a stored
     * credential leaves it false and finishes without saving again.
     */
    private boolean loginRequested = false;
    LoginRequester viewModel;
    private Toolbar toolbar;
    /**
     * Built in attemptLogin when saving is enabled; if the server rejects the login, this entry is
     * deleted from the credential store.
     */
    Credential pendingCredential = null;
    /**
     * Key material for the password cipher; onCreate appends to it before any encrypt or decrypt
     * call, and both methods read it at call time.
     */
    private String cryptKey = "is_requesting";
    /**
     * Second part of the key material; onCreate edits this instance in place through getKeyBuilder
     * before the cipher is used.
     */
    private StringBuilder keyBuilder = new StringBuilder("is_resolving");

    private static final int RC_READ = 1001;
    private static final int RC_SAVE = 1000;
    private static final String KEY_RESOLVING = "is_resolving";
    private static final String KEY_REQUESTING = "is_requesting";
    /**
     * True while a resolution screen from startResolutionForResult is open; resolveResult starts
     * nothing while it is set. Kept across recreation through the saved state bundle.
     */
    private boolean resolving;
    /**
     * True from requestCredentials until its callback runs; also kept in the saved state bundle.
     */
    private boolean requesting;
    /**
     * Set only by a long click on the login button; onConnected uses it to choose between saving
     * the credential and reading stored ones.
     */
    private boolean saveRequested = false;
    /**
     * Status code to text, used only in the log line written when a credential request returns;
     * codes not in the map are logged as "???". It is filled only when onCreate builds the client.
     */
    private HashMap<Integer, String> errorMessages = new HashMap<>();

    private void bindViews() {
        loginNameField = findViewById(R.id.edLoginName1);
        passwordField = findViewById(R.id.edLoginPassword1);
        closeButton = findViewById(R.id.btLoginClose1);
        loginButton = findViewById(R.id.btLoginLogin1);
        progressLayout = findViewById(R.id.pbLogin1);
        scrollView = findViewById(R.id.svLoginScrollView);
        buttonBar = findViewById(R.id.llLoginButtonBar);
    }

    /**
     * Returns "" after logging when the cipher throws, so callers treat an empty result as a
     * failed decryption.
     */
    private String decryptPassword(String encrypted) {
        try {
            AesCipher cipher = new AesCipher();
            String decrypted = cipher.decrypt(encrypted, keyBuilder.toString(), cryptKey);
            return decrypted;
        }
        catch (Exception e) {
            FileLogger.logResourceWithSuffix(LoginActivity.this, R.string.logmsg_exception, "" + e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * Runs asynchronously; the outcome is only logged and nothing on screen changes.
     */
    private void deleteCredential(Credential credential) {
        Auth.CredentialsApi.delete(mCredentialsApiClient, credential).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    FileLogger.logResource(LoginActivity.this, R.string.logmsg_smartlock_credentials_successfully_deleted);
                }
                else {
                    FileLogger.logResourceWithSuffix(LoginActivity.this, R.string.logmsg_smartlock_credentials_notsuccessfully_deleted, "" + status.getStatusCode());
                }
            }
        });
    }

    /**
     * Returns "" after logging when the cipher throws; callers put the result into a Credential
     * without checking it.
     */
    private String encryptPassword(String plainText) {
        try {
            AesCipher cipher = new AesCipher();
            String encrypted = cipher.encrypt(plainText, keyBuilder.toString(), cryptKey);
            return encrypted;
        }
        catch (Exception e) {
            FileLogger.logResourceWithSuffix(LoginActivity.this, R.string.logmsg_exception, "" + e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * Back acts like the Close button: the caller receives RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        cancelLogin();
    }

    private void cancelLogin() {
        FileLogger.logResource(LoginActivity.this, R.string.logmsg_login_canceled);
        // The result intent carries no extras, so the caller can tell the outcome only from the
        // result code.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    private void finishWithSuccess() {
        FileLogger.logResource(LoginActivity.this, R.string.logmsg_login_successful);
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
     * Returns the field itself, not a copy, so appends and replaces made through the result change
     * the key that the cipher uses.
     */
    private StringBuilder getKeyBuilder() {
        return keyBuilder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and locale are applied before super.onCreate and setContentView, so the first
        // inflation already uses them.
        setTheme(AppSettings.theme);
        LocaleHelper.setLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The password encryption key is assembled in several steps
        StringBuilder builder = getKeyBuilder();
        cryptKey = cryptKey + "965";
        bindViews();
        bindListeners();
        StringBuilder keyParts = builder.append("CodeX52");

        toolbar = findViewById(R.id.toolbar_main);
        AppSettings.applyToolbarTheme(toolbar, LoginActivity.this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);
        toolbar.setSubtitle(R.string.activity_login_subtitle_login);
        toolbar.setNavigationIcon(R.drawable.ic_action_person);

        // Kontrola ci je device secure
        if (deviceSecure = checkDeviceSecure()) {
            if (AppSettings.saveCredentials) {
                initErrorMessages();
                FileLogger.logResource(LoginActivity.this, R.string.logmsg_smartlock_save_credentials_starting_client);
                toolbar.setSubtitle(R.string.activity_login_subtitle_getting_credentials);
                // The form stays hidden until onConnected leads to a login, or until a failure
                // callback calls showLoginForm.
                showProgress();
                CredentialsOptions.Builder optionsBuilder = new CredentialsOptions.Builder();
                // Asks the credentials API to offer its save dialog even where it would otherwise
                // not be shown.
                optionsBuilder.forceEnableSaveDialog();
                CredentialsOptions requestOptions = optionsBuilder.build();
                GoogleApiClient.Builder apiBuilder = new GoogleApiClient.Builder(this);
                apiBuilder.addConnectionCallbacks(this);
                apiBuilder.addApi(Auth.CREDENTIALS_API, requestOptions);
                // Auto-manage connects and disconnects the client with the activity lifecycle and
                // routes connection errors to onConnectionFailed; a successful connection calls
                // onConnected.
                apiBuilder.enableAutoManage(this, this);
                mCredentialsApiClient = apiBuilder.build();
            }
        }

        if (savedInstanceState != null) {
            resolving = savedInstanceState.getBoolean(KEY_RESOLVING);
            requesting = savedInstanceState.getBoolean(KEY_REQUESTING);
        }

        // Last edit to the key material: the first three characters of keyBuilder are replaced, so
        // it differs from what the earlier append produced.
        keyParts.replace(0, 3, "Error121");
        // The provider returns the same LoginRequester across configuration changes, so a request
        // in flight is not lost on rotation.
        viewModel = ViewModelProviders.of(this).get(LoginRequester.class);
        observeViewModel();
    }

    /**
     * Hides the form and the button bar behind the progress layout; showLoginForm reverses each
     * change.
     */
    private void showProgress() {
        scrollView.setVisibility(View.INVISIBLE);
        buttonBar.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    private void initErrorMessages() {
        errorMessages.put(17, "The client attempted to call a method from an API that failed to connect.");
        errorMessages.put(16, "The result was canceled either due to client disconnect or cancel.");
        errorMessages.put(10, "The application is misconfigured - developer error");
        errorMessages.put(13, "The operation failed with no more detailed information.");
        errorMessages.put(8, "An internal error occurred. Retrying should resolve the problem.");
        errorMessages.put(14, "A blocking call was interrupted while waiting and did not run to completion.");
        errorMessages.put(5, "The client attempted to connect to the service with an invalid account name specified.");
        errorMessages.put(7, "A network error occurred. Retrying should resolve the problem.");
        errorMessages.put(6, "Completing the operation requires some form of resolution." );
        errorMessages.put(4, "The client attempted to connect to the service but the user is not signed in." );
        errorMessages.put(0, "The operation was successful." );
        errorMessages.put(-1, "The operation was successful, but was used the device's cache. If this is a write, the data will be written when the device is online; errors will be written to the logs." );
        errorMessages.put(15, "Timed out while awaiting the result." );
    }

    private boolean checkDeviceSecure() {
        // isKeyguardSecure is true when a PIN, pattern or password protects the lock screen.
        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        boolean secure = keyguardManager.isKeyguardSecure();
        FileLogger.logResource(LoginActivity.this, secure ? R.string.logmsg_smartlock_save_credentials_deviceissecure : R.string.logmsg_smartlock_save_credentials_deviceisnotsecure);
        return secure;
    }

    /**
     * Expects JSON with an "action" and an integer "status". Any missing field or parse error
     * shows a warning and the form again. Each later stage reports failure by returning a
     * non-empty string.
     */
    private void handleLoginResponse(String responseString) {
        String action;
        String errorString;
        Integer status;
        try {
            JSONObject root = new JSONObject(responseString);
            if (root.has("action")) {
                action = root.getString("action");
            }
            else {
                String errorMessage = getString(R.string.logmsg_error_parsing_login_actionmissing);
                FileLogger.logResource(LoginActivity.this, R.string.logmsg_error_parsing_login_actionmissing);
                showLoginForm();
                DialogHelper.showWarning(LoginActivity.this, "", errorMessage);
                return;
            }
            if (root.has("status")) {
                status = root.getInt("status");
            }
            else {
                String errorMessage = getString(R.string.logmsg_error_parsing_login_statusmissing);
                FileLogger.logResource(LoginActivity.this, R.string.logmsg_error_parsing_login_statusmissing);
                showLoginForm();
                DialogHelper.showWarning(LoginActivity.this, "", errorMessage);
                return;
            }
        } catch (JSONException  e) {
            String errorMessage = getString(R.string.logmsg_error_parsing_login_exception);
            FileLogger.logResourceWithSuffix(LoginActivity.this, R.string.logmsg_error_parsing_login_exception, e.toString());
            errorString = errorMessage + " " + e.getLocalizedMessage();
            showLoginForm();
            DialogHelper.showWarning(LoginActivity.this, "", errorString);
            return;
        }
        // Success needs action "login" and status 200. The whole response string then passes
        // through LoginManager, CustomerManager and PartnerRepository in that order, and the first
        // non-empty error stops the chain.
        if (action.equals("login")) {
            if (status == HttpURLConnection.HTTP_OK) {
                errorString = LoginManager.getInstance(LoginActivity.this).parseLoginResponse(responseString);
                if (errorString.equals("")) {
                    errorString = CustomerManager.getInstance(LoginActivity.this).loadFromJson(responseString);
                    if (errorString.equals("")) {
                        errorString = PartnerRepository.getInstance(LoginActivity.this).parsePartners(responseString);
                        if (errorString.equals("")) {
                            PartnerRepository.getInstance(LoginActivity.this).loadPartners();
                            // Bitwise & on booleans evaluates every operand but gives the same
                            // result as &&. Example: with deviceSecure true, saveCredentials false
                            // and a long click, the first test fails and the second builds a new
                            // client, because onCreate built none. That client's onConnected sees
                            // saveRequested still true and saves.
                            if (deviceSecure & AppSettings.saveCredentials & loginRequested) {
                                // Pozadovali sme ulozenie a my sme sa zaloginovali
                                loginRequested = false;
                                saveCredentials();
                            }
                            else if (deviceSecure & loginRequested & saveRequested) {
                                // The credential is saved from the connected callback
                                CredentialsOptions.Builder optionsBuilder = new CredentialsOptions.Builder();
                                optionsBuilder.forceEnableSaveDialog();
                                CredentialsOptions requestOptions = optionsBuilder.build();
                                GoogleApiClient.Builder apiBuilder = new GoogleApiClient.Builder(this);
                                apiBuilder.addConnectionCallbacks(this);
                                apiBuilder.addApi(Auth.CREDENTIALS_API, requestOptions);
                                apiBuilder.enableAutoManage(this, this);
                                mCredentialsApiClient = apiBuilder.build();
                            }
                            else {
                                // Povodny login none save
                                finishWithSuccess();
                            }
                        }
                        else {
                            showLoginForm();
                            DialogHelper.showWarning(LoginActivity.this, "",  errorString);
                        }
                    }
                    else {
                        showLoginForm();
                        DialogHelper.showWarning(LoginActivity.this, "",  errorString);
                    }
                }
                else {
                    showLoginForm();
                    DialogHelper.showWarning(LoginActivity.this, "",  errorString);
                }
            }
            else {
                // A non-200 status is shown with its code, for example "(code 401)".
                showLoginForm();
                FileLogger.logMessage(LoginActivity.this, getString(R.string.activity_login_incorrect) + " (code " + status + ")");
                DialogHelper.showWarning(LoginActivity.this, "",  getString(R.string.activity_login_incorrect) + " (code " + status + ")");
                // Neuspesny login - zmazeme credential
                if (pendingCredential != null) {
                    deleteCredential(pendingCredential);
                    pendingCredential = null;
                }
            }
        }
        else {
            // Any action other than "login" is reported by name and the form is shown again.
            errorString = getString(R.string.incorrect_action_in_response) + " " + action;
            FileLogger.logMessage(LoginActivity.this, getString(R.string.incorrect_action_in_response) + " " + action);
            showLoginForm();
            DialogHelper.showWarning(LoginActivity.this, "",  errorString);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RC_READ returns from the credential picker and RC_SAVE from the save dialog. After
        // RC_SAVE the activity finishes with success whatever the user chose, because the login
        // has already succeeded.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RC_READ:
                if (resultCode == RESULT_OK) {
                    // Reads the Credential that the user picked from the result intent.
                    Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                    loginNameField.setText(credential.getId().toString());
                    passwordField.setText(decryptPassword(credential.getPassword().toString()));
                    // loginRequested is still false here, so a successful login from a picked
                    // credential finishes without saving it again.
                    attemptLogin();
                }
                else {
                    showLoginForm();
                }
                break;
            case RC_SAVE:
                FileLogger.logResource(LoginActivity.this, resultCode == RESULT_OK ? R.string.logmsg_smartlock_save_credentials_ok : R.string.logmsg_smartlock_save_credentials_failed);
                finishWithSuccess();
                break;
        }
        // Cleared after every result so that resolveResult can start another resolution later.
        resolving = false;
    }

    /**
     * Called from onConnected when no save is pending; the callback runs later on the client's
     * result path.
     */
    private void requestCredentials() {
        requesting = true;
        CredentialRequest mCredentialRequest = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .build();
        FileLogger.logResource(LoginActivity.this, R.string.logmsg_smartlock_credentials_request);
        Auth.CredentialsApi.request(mCredentialsApiClient, mCredentialRequest).setResultCallback(new ResultCallback<CredentialRequestResult>() {
            @Override
            public void onResult(CredentialRequestResult credentialRequestResult) {
                requesting = false;
                Status status = credentialRequestResult.getStatus();
                FileLogger.logResourceWithSuffix(LoginActivity.this, R.string.logmsg_smartlock_credentials_request_onresult, status.getStatusCode() + " - " + (errorMessages.containsKey(status.getStatusCode()) ? errorMessages.get(status.getStatusCode()) : "???"));
                if (credentialRequestResult.getStatus().isSuccess()) {
                    Credential credential = credentialRequestResult.getCredential();
                    loginNameField.setText(credential.getId().toString());
                    passwordField.setText(decryptPassword(credential.getPassword().toString()));
                    // decryptPassword returns "" on failure, so an empty password means the stored
                    // entry cannot be used. It is deleted so the next start does not hit it again.
                    if (!passwordField.getText().toString().equals("")) {
                        attemptLogin();
                    }
                    else {
                        // The stored password could not be decrypted
                        showLoginForm();
                        deleteCredential(credential);
                        FileLogger.logResource(LoginActivity.this, R.string.logmsg_smartlock_credentials_decryptionpwd_error);
                    }
                } else if (status.getStatusCode() == 6) {
                    resolveResult(status, RC_READ);
                } else{
                    // other status codes are not handled
                    showLoginForm();
                }
            }
        });
    }

    /**
     * Does nothing while another resolution is open. If startResolutionForResult throws, the error
     * is only logged and resolving stays false. For RC_SAVE without a resolution, the activity
     * still finishes with success.
     */
    private void resolveResult(Status status, int requestCode) {
        if (!resolving) {
            if (status.hasResolution()) {
                try {
                    status.startResolutionForResult(this, requestCode);
                    resolving = true;
                } catch (IntentSender.SendIntentException e) {
                    FileLogger.logResourceWithSuffix(LoginActivity.this, R.string.logmsg_exception, e.getLocalizedMessage());
                }
            } else if (requestCode == RC_SAVE) {
                // Save sa nepodaril ale treba aj tak dokoncit
                finishWithSuccess();
            }
        }
    }

    /**
     * Reads the current field text, so it must run before the fields change; the password is
     * encrypted before it is handed to the credentials API.
     */
    private void saveCredentials() {
        Credential.Builder builder = new Credential.Builder(loginNameField.getText().toString());
        builder.setPassword(encryptPassword(passwordField.getText().toString()));
        Credential mCredential = builder.build();
        FileLogger.logResource(LoginActivity.this, R.string.logmsg_smartlock_save_credentials_saving);
        Auth.CredentialsApi.save(mCredentialsApiClient, mCredential).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (!status.isSuccess()) {
                    FileLogger.logMessage(LoginActivity.this, getString(R.string.logmsg_smartlock_save_credentials_attempt_failed) + ": " + status.getStatusMessage() + " " + status.getStatusCode());
                    // A failed save may still offer a resolution, such as the save dialog; its
                    // outcome returns in onActivityResult under RC_SAVE.
                    resolveResult(status, RC_SAVE);
                }
                else {
                    FileLogger.logResource(LoginActivity.this, R.string.logmsg_smartlock_save_credentials_saved);
                    Toast.makeText(LoginActivity.this, getString(R.string.logmsg_smartlock_save_credentials_saved), Toast.LENGTH_LONG).show();
                    finishWithSuccess();
                }
            }
        });
    }

    /**
     * A short click sets only loginRequested; a long click also sets saveRequested, which picks
     * the save branches in handleLoginResponse and onConnected.
     */
    private void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelLogin();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginRequested = true;
                attemptLogin();
            }
        });
        loginButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                saveRequested = true;
                loginRequested = true;
                attemptLogin();
                // Returning true consumes the long click, so the short-click handler does not also
                // fire.
                return true;
            }
        });
        // ostane tu - aby neprepadlo eventy na pozadie ked vidno progressLayout
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Each observer is tied to this activity's lifecycle and runs on the main thread.
     */
    private void observeViewModel() {
        final Observer<String> infoMessageObserver = new Observer<String>() {
            @Override
            public void onChanged(String infoMessage) {
                updateSubtitle(infoMessage);
            }
        };
        viewModel.getInfoMessage().observe(this, infoMessageObserver);

        final Observer<String> errorMessageObserver = new Observer<String>() {
            @Override
            public void onChanged(String errorMessage) {
                // A null or empty message shows no dialog.
                if (errorMessage != null && !errorMessage.equals("")) {
                    Runnable buttonClick = new Runnable() {
                        @Override
                        public void run() {
                            if (viewModel != null) {
                                viewModel.clearError();
                            }
                        }
                    };
                    DialogHelper.showWarningAction(LoginActivity.this, "", errorMessage, buttonClick);
                    showLoginForm();
                }
            }
        };
        viewModel.getErrorMessage().observe(this, errorMessageObserver);

        final Observer<Boolean> isLoadingObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isLoading) {
                // A null value counts as not loading; GONE also removes the layout from
                // measurement.
                if (isLoading != null && isLoading == true) {
                    progressLayout.setVisibility(View.VISIBLE);
                }
                else {
                    progressLayout.setVisibility(View.GONE);
                }
            }
        };
        viewModel.getLoading().observe(this, isLoadingObserver);

        final Observer<Boolean> tokenExpiredObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean tokenExpired) {
                // Any change, true or false, brings the form back.
                showLoginForm();
            }
        };
        viewModel.getTokenExpired().observe(this, tokenExpiredObserver);

        final Observer<Boolean> finishedObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean finished) {
                // The response is read from the view model when the notification arrives; the
                // Boolean value itself is ignored.
                handleLoginResponse(viewModel.getLoginResponse());
            }
        };
        viewModel.getFinished().observe(this, finishedObserver);

    }

    /**
     * Also re-enables the login button that attemptLogin disabled.
     */
    private void showLoginForm() {
        scrollView.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        toolbar.setSubtitle(R.string.activity_login_subtitle_login);
        loginButton.setEnabled(true);
    }

    private void updateSubtitle(String infoMessage) {
        // An empty message restores the default login subtitle.
        if (infoMessage.equals("")) {
            toolbar.setSubtitle(R.string.activity_login_subtitle_login);
        }
        else {
            toolbar.setSubtitle(infoMessage);
        }
    }

    private void attemptLogin() {
        // Both fields must be non-empty; otherwise a warning appears and no request is sent.
        if (!loginNameField.getText().toString().equals("") && !passwordField.getText().toString().equals("")) {
            if (deviceSecure & AppSettings.saveCredentials) {
                Credential.Builder builder = new Credential.Builder(loginNameField.getText().toString());
                builder.setPassword(encryptPassword(passwordField.getText().toString()));
                // Built before the request so that a rejected login can delete the matching stored
                // entry.
                this.pendingCredential = builder.build();
            }
            // Stays disabled until showLoginForm runs, which blocks a second request while one is
            // in flight.
            loginButton.setEnabled(false);
            String params = JsonRequests.getLoginRequest(LoginActivity.this, loginNameField.getText().toString(), passwordField.getText().toString());
            // A null request means JsonRequests could not build it; the form returns with a
            // warning.
            if (params != null) {
                viewModel.sendRequest(params, getString(R.string.httphelper_request_description_login), false);
            }
            else {
                showLoginForm();
                DialogHelper.showWarning(LoginActivity.this, "", getString(R.string.logmsg_error_create_login_request));
                FileLogger.logResource(LoginActivity.this, R.string.logmsg_error_create_login_request);
            }
        } else {
            DialogHelper.showWarning(LoginActivity.this, "", getString(R.string.activity_login_nameorpasswordnotenetered));
            showLoginForm();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Logs the suspension cause code and hands control back to the user.
        FileLogger.logMessage(LoginActivity.this, getString(R.string.logmsg_smartlock_googleapiclient_connectionsuspended) + ": " + i);
        showLoginForm();
    }

    @Override
    public void onConnected(Bundle bundle) {
        FileLogger.logResource(LoginActivity.this, R.string.logmsg_smartlock_googleapiclient_connected);
        // saveRequested tells a client built after a long-click login apart from the client built
        // in onCreate.
        if (saveRequested) {
            // Prisli sme z attemptLogin a novy lognuty Credential sa bude ukladat
            saveRequested = false;
            loginRequested = false;
            saveCredentials();
        }
        else {
            // Prisli sme mimo attemptLoginu - napr. otvorenie aplikacie
            // Budeme loginovat podla ulozenych credentialov
            requestCredentials();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // After a failed connection, manual login still works; the form is shown and nothing is
        // saved or read.
        FileLogger.logMessage(LoginActivity.this, getString(R.string.logmsg_smartlock_googleapiclient_connectionfailed) + ": " + connectionResult);
        showLoginForm();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeping resolving across recreation stops a second resolution from starting while the
        // first screen is still open.
        outState.putBoolean(KEY_RESOLVING, resolving);
        outState.putBoolean(KEY_REQUESTING, requesting);
        super.onSaveInstanceState(outState);
    }

}
