package de.eltatec.defyxvpn;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f05004e;

        private color() {}
    }

    public static final class drawable {
        public static int background = 0x7f070059;
        public static int ic_launcher_background = 0x7f070080;
        public static int launch_background = 0x7f070081;
        public static int splash = 0x7f0700c4;
        public static int tv_banner = 0x7f0700c7;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_monochrome = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class string {
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0f0023;
        public static int gcm_defaultSenderId = 0x7f0f003c;
        public static int google_api_key = 0x7f0f003d;
        public static int google_app_id = 0x7f0f003e;
        public static int google_crash_reporting_api_key = 0x7f0f003f;
        public static int google_storage_bucket = 0x7f0f0040;
        public static int project_id = 0x7f0f0078;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f1000a2;
        public static int NormalTheme = 0x7f1000a3;

        private style() {}
    }
}
