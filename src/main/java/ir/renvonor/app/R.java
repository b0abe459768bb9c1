package ir.renvonor.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }
        public static int ic_launcher_background = 2131034179;
    }

    public static final class drawable {
        private drawable() {
        }
        public static int chatgpt_image_aug_22__2026__01_49_40_am = 2131165272;
        public static int ic_launcher_background = 2131165302;
        public static int ic_launcher_foreground = 2131165303;
        public static int k4qfg40wpx2wmdtomnxqhvncihw_aopm8acaslodkpnf5nksug = 2131165305;
        public static int splash = 2131165319;
    }

    public static final class layout {
        private layout() {
        }
        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {
        }
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {
        }
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int gcm_defaultSenderId = 2131623992;
        public static int google_api_key = 2131623993;
        public static int google_app_id = 2131623994;
        public static int google_crash_reporting_api_key = 2131623995;
        public static int google_storage_bucket = 2131623996;
        public static int location_tracking_channel_description = 2131623997;
        public static int location_tracking_channel_name = 2131623998;
        public static int location_tracking_notification_text = 2131623999;
        public static int location_tracking_notification_title = 2131624000;
        public static int package_name = 2131624002;
        public static int project_id = 2131624003;
        public static int title_activity_main = 2131624006;
    }

    public static final class style {
        private style() {
        }
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {
        }
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
    }
}
