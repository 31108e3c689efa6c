/*
 * STAND-IN for Google Play services (Smart Lock for Passwords), which no machine here has.
 */
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;

public interface CredentialRequestResult extends Result {
    Credential getCredential();
}
