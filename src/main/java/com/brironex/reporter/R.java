package com.brironex.reporter;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f04003f;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_dot_blue           = 0x7f06007c;
        public static int ic_dot_red            = 0x7f06007d;
        public static int ic_launcher_foreground = 0x7f06007e;
        public static int ic_notify             = 0x7f060083;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0f0000;
    }
}
