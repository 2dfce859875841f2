// Stand-in for Google Cast's MediaLoadRequestData (not served by any registry here): only what the app calls.
package com.google.android.gms.cast;

public class MediaLoadRequestData {
    private MediaInfo mediaInfo;
    private boolean autoplay;

    public MediaInfo getMediaInfo() { return mediaInfo; }

    public boolean getAutoplay() { return autoplay; }

    public static class Builder {
        private final MediaLoadRequestData data = new MediaLoadRequestData();

        public Builder setMediaInfo(MediaInfo mediaInfo) { data.mediaInfo = mediaInfo; return this; }

        public Builder setAutoplay(Boolean autoplay) { data.autoplay = autoplay; return this; }

        public MediaLoadRequestData build() { return data; }
    }
}
