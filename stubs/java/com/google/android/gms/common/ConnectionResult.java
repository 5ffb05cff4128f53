/*
 * Stand-in for Google Play Services' ConnectionResult (Play Services is not served by any
 * registry): the status code of a connection attempt.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int _statusCode;

    public ConnectionResult(int statusCode) {
        _statusCode = statusCode;
    }

    public int getErrorCode() {
        return _statusCode;
    }

    @Override
    public String toString() {
        String name;
        switch (_statusCode) {
            case SUCCESS:
                name = "SUCCESS";
                break;
            case SERVICE_MISSING:
                name = "SERVICE_MISSING";
                break;
            default:
                name = "UNKNOWN(" + _statusCode + ")";
                break;
        }
        return "ConnectionResult{statusCode=" + name + "}";
    }
}
