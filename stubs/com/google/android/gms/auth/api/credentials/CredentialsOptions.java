/*
 * STAND-IN for Google Play services (Smart Lock for Passwords), which no machine here has. The
 * options of the credentials API; the stand-in shows no save dialog, forced or not.
 */
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Api;

public final class CredentialsOptions implements Api.ApiOptions.HasOptions {

    public static final class Builder {
        public Builder forceEnableSaveDialog() {
            return this;
        }

        public CredentialsOptions build() {
            return new CredentialsOptions();
        }
    }
}
