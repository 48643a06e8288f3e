package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result (see api.GoogleApiClient). The stand-in
 * client never fails, so no result is ever made; the code only names the type.
 */
public class ConnectionResult {
}
