package com.syvotia.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7F020004;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F080000;
        public static int ic_launcher_foreground = 0x7F080001;
        public static int ic_launcher_round = 0x7F080002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7F090001;

        private string() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7F0C0000;
        public static int network_security_config = 0x7F0C0001;

        private xml() {
        }
    }
}
