package com.ixbelix.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 0x7f08004f;
        public static int ic_download = 0x7f080101;
        public static int player_control_background = 0x7f0801df;
        public static int player_settings = 0x7f0801e0;
    }

    public static final class layout {
        private layout() {}
        public static int cinema_player = 0x7f0d0022;
        public static int cinema_player_controls = 0x7f0d0023;
    }

    public static final class string {
        private string() {}
        public static int download_channel = 0x7f0f0068;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f100005;
    }
}
