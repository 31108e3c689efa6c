/*
 * STAND-IN for Google Play services (Smart Lock for Passwords), which no machine here has. The API
 * that a GoogleApiClient is built with; the stand-in serves only Auth.CREDENTIALS_API.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions.HasOptions> {

    public interface ApiOptions {
        interface HasOptions extends ApiOptions {
        }
    }
}
