/*
 * STAND-IN for Google Play services (Smart Lock for Passwords), which no machine here has. Why a
 * connection failed; the stand-in's client always connects, so it never makes one.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
}
