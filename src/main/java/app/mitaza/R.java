package app.mitaza;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int radar_accent = 0x7f020006;
        public static int radar_background = 0x7f020007;
        public static int radar_dim = 0x7f020008;
        public static int radar_icon_background = 0x7f020009;
        public static int radar_surface = 0x7f02000a;
        public static int radar_text = 0x7f02000b;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_notice = 0x7f040008;
    }

    public static final class id {
        private id() {}
        public static int browser = 0x7f050028;
        public static int grant = 0x7f05002d;
        public static int notes = 0x7f050036;
        public static int start = 0x7f05003c;
        public static int status = 0x7f05003d;
        public static int stop = 0x7f05003e;
        public static int viewer = 0x7f050051;
        public static int web = 0x7f050052;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f070000;
        public static int activity_viewer = 0x7f070001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int channel_alerts = 0x7f090009;
        public static int channel_status = 0x7f09000a;
        public static int grant = 0x7f09000b;
        public static int heading = 0x7f09000c;
        public static int no_browser = 0x7f09000d;
        public static int not_running = 0x7f09000e;
        public static int note_browser = 0x7f09000f;
        public static int note_location_off = 0x7f090010;
        public static int notice_starting = 0x7f090011;
        public static int notice_text = 0x7f090012;
        public static int notice_title = 0x7f090013;
        public static int open_browser = 0x7f090014;
        public static int open_viewer = 0x7f090015;
        public static int perm_heading = 0x7f090016;
        public static int perm_location = 0x7f090017;
        public static int perm_nearby = 0x7f090018;
        public static int perm_notifications = 0x7f090019;
        public static int start = 0x7f09001a;
        public static int status_label = 0x7f09001c;
        public static int status_stopped = 0x7f09001d;
        public static int stop = 0x7f09001e;
        public static int subheading = 0x7f09001f;
        public static int viewer_title = 0x7f090020;
    }

    public static final class style {
        private style() {}
        public static int RadarTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
    }
}
