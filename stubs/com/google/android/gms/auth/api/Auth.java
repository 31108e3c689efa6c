/*
 * STAND-IN for Google Play services (Smart Lock for Passwords), which no machine here has. The
 * credentials API keeps one credential on the device, in the stand-in's own preferences file: save
 * keeps it, request hands it back, delete forgets it.
 */
package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final Api<CredentialsOptions> CREDENTIALS_API = new Api<>();

    public static final CredentialsApi CredentialsApi = new CredentialsApi() {

        private SharedPreferences store(GoogleApiClient client) {
            return client.getContext().getSharedPreferences("smartlock_standin", Context.MODE_PRIVATE);
        }

        @Override
        public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
            SharedPreferences store = store(client);
            final Credential kept = request.isPasswordLoginSupported() && store.contains("id")
                    ? new Credential.Builder(store.getString("id", "")).setPassword(store.getString("password", "")).build()
                    : null;
            // 4: no credential is kept for this app, so the user signs in by hand.
            final Status status = kept != null ? new Status(0, "credential found") : new Status(4, "no credential kept");
            return new PendingResult<CredentialRequestResult>(new CredentialRequestResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public Credential getCredential() {
                    return kept;
                }
            });
        }

        @Override
        public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
            // In this stub, save keeps the credential at once and reports success without asking
            // the user. The public credentials API can answer a new credential with a resolution
            // the user must confirm before it is kept.
            store(client).edit().putString("id", credential.getId()).putString("password", credential.getPassword()).commit();
            return new PendingResult<>(new Status(0, "credential saved"));
        }

        @Override
        public PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
            SharedPreferences store = store(client);
            if (credential.getId().equals(store.getString("id", null))) {
                store.edit().clear().commit();
            }
            return new PendingResult<>(new Status(0, "credential deleted"));
        }
    };
}
