// Stand-in for Google Cast's CastSession (not served by any registry here): only what the app calls.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    private final RemoteMediaClient client;
    boolean connected = true;

    CastSession(CastReceiver receiver) { client = new RemoteMediaClient(receiver); }

    public boolean isConnected() { return connected; }

    public RemoteMediaClient getRemoteMediaClient() { return client; }
}
