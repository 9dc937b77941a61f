package org.quarimex.android;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f030000;
        public static int gpu_driver_title = 0x7f030001;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f040000;
    }

    public static final class color {
        private color() {
        }

        public static int colorPrimary = 0x7f010001;
        public static int colorPrimaryDark = 0x7f010002;
        public static int colorAccent = 0x7f010000;
    }

    public static final class xml {
        private xml() {
        }

        public static int shortcuts = 0x7f050000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f020000;
    }
}
