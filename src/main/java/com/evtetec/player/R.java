package com.evtetec.player;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f020000;
        private color() {}
    }

    public static final class drawable {
        public static int banner = 0x7f040000;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int resetting = 0x7f090001;
        public static int waiting_for_network = 0x7f090003;
        public static int webview_too_old = 0x7f090004;
        private string() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int device_admin = 0x7f0c0002;
        private xml() {}
    }
}
