// Stand-in for Google Play services' Status (Google Cast is not served by any registry here).
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) { this.statusCode = statusCode; }

    public boolean isSuccess() { return statusCode <= 0; }

    public int getStatusCode() { return statusCode; }
}
