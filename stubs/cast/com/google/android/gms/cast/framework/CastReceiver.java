// Stand-in for a TV running a Cast receiver, which no registry here serves. A run connects the
// device's Cast session to it; it loads the media it is given by fetching it from its URL, reports a
// position that advances with the clock from the moment the media loaded, and can be told that
// playback finished.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.Status;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

public class CastReceiver {
    private MediaInfo media;
    private MediaStatus status;
    private long loadedAt;
    private long frozenPosition;

    /** Connects the device's Cast session to a new stand-in TV. */
    public static CastReceiver connect(Context context) {
        CastReceiver receiver = new CastReceiver();
        CastContext.getSharedInstance(context).getSessionManager().current = new CastSession(receiver);
        return receiver;
    }

    /** Ends the device's Cast session. */
    public static void disconnect(Context context) {
        SessionManager sessions = CastContext.getSharedInstance(context).getSessionManager();
        if (sessions.current != null) sessions.current.connected = false;
        sessions.current = null;
    }

    public synchronized MediaInfo getMedia() { return media; }

    public synchronized MediaStatus getStatus() { return status; }

    /** Milliseconds into the loaded media. */
    public synchronized long getPosition() {
        if (status == null || status.getPlayerState() != MediaStatus.PLAYER_STATE_PLAYING) return frozenPosition;
        return SystemClock.elapsedRealtime() - loadedAt;
    }

    /** Fetches the media as a TV would, then reports the result on the main thread. */
    public void load(MediaLoadRequestData request, Consumer<Status> done) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int code;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.getMediaInfo().getContentId()).openConnection();
                code = connection.getResponseCode();
                if (code == 200) connection.getInputStream().read(new byte[1024]);
                connection.disconnect();
            } catch (Exception error) {
                code = 2100;
            }
            int result = code;
            main.post(() -> {
                synchronized (this) {
                    if (result == 200) {
                        media = request.getMediaInfo();
                        loadedAt = SystemClock.elapsedRealtime();
                        frozenPosition = 0;
                        status = new MediaStatus(request.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_NONE);
                    }
                }
                done.accept(new Status(result == 200 ? 0 : result));
            });
        }).start();
    }

    /** The media played to its end. */
    public synchronized void finish() { idle(MediaStatus.IDLE_REASON_FINISHED); }

    public synchronized void stop() { idle(MediaStatus.IDLE_REASON_CANCELED); }

    private void idle(int reason) {
        frozenPosition = getPosition();
        status = new MediaStatus(MediaStatus.PLAYER_STATE_IDLE, reason);
    }
}
