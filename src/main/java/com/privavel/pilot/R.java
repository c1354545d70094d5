package com.privavel.pilot;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2131034193;
        public static int tv_banner = 2131034206;

        private drawable() {}
    }

    public static final class layout {
        public static int native_player = 2131296267;

        private layout() {}
    }

    public static final class style {
        public static int AppTheme = 2131492864;

        private style() {}
    }
}
