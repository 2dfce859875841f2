// Stand-in for Google Cast's RemoteMediaClient (not served by any registry here): only what the app
// calls, each answered by the stand-in TV (CastReceiver) that the session is connected to.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastReceiver;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaClient {
    public interface MediaChannelResult extends Result {}

    private final CastReceiver receiver;

    public RemoteMediaClient(CastReceiver receiver) { this.receiver = receiver; }

    public MediaInfo getMediaInfo() { return receiver.getMedia(); }

    public MediaStatus getMediaStatus() { return receiver.getStatus(); }

    public long getApproximateStreamPosition() { return receiver.getPosition(); }

    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        return callback -> receiver.load(request, status -> {
            MediaChannelResult result = () -> status;
            callback.onResult(result);
        });
    }

    public PendingResult<MediaChannelResult> stop() {
        receiver.stop();
        MediaChannelResult result = () -> new Status(0);
        return callback -> callback.onResult(result);
    }
}
