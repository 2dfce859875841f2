// Stand-in for Google Cast's SessionManager (not served by any registry here): only what the app calls.
package com.google.android.gms.cast.framework;

public class SessionManager {
    CastSession current;

    public CastSession getCurrentCastSession() { return current; }
}
