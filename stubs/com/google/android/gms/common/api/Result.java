/*
 * STAND-IN for Google Play services (Smart Lock for Passwords), which no machine here has. What a
 * PendingResult delivers.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
