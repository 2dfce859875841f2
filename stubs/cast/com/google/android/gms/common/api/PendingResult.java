// Stand-in for Google Play services' PendingResult (Google Cast is not served by any registry here).
package com.google.android.gms.common.api;

public interface PendingResult<R extends Result> {
    void setResultCallback(ResultCallback<? super R> callback);
}
