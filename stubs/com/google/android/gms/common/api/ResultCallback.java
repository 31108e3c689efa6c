/*
 * STAND-IN for Google Play services (Smart Lock for Passwords), which no machine here has.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
