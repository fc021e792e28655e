package ir.lanbefen.manager;

/** Static resource ids. */
public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f030006;
        public static int bg = 0x7f030003;
        public static int surface = 0x7f030009;
        public static int accent = 0x7f030000;
        public static int text = 0x7f03000a;
        public static int text_secondary = 0x7f03000b;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f050006;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0005;
        public static int login_title = 0x7f0a001b;
        public static int login_subtitle = 0x7f0a001a;
        public static int username = 0x7f0a0067;
        public static int password = 0x7f0a0059;
        public static int login_button = 0x7f0a0019;
        public static int logout = 0x7f0a001c;
        public static int channel_messages = 0x7f0a000e;
        public static int channel_alerts = 0x7f0a000d;
        public static int channel_tasks = 0x7f0a000f;
        public static int channel_updates = 0x7f0a0010;
        public static int channel_updates_desc = 0x7f0a0011;
        public static int update_notify_title = 0x7f0a0066;
        public static int update_notify_body = 0x7f0a0065;
        public static int update_notify_action = 0x7f0a0064;
        public static int action_open = 0x7f0a0001;
        public static int action_reply = 0x7f0a0002;
        public static int action_done = 0x7f0a0000;
        public static int action_skip = 0x7f0a0003;
        public static int sync_worker = 0x7f0a005f;

        private string() {}
    }

    public static final class style {
        public static int Theme_ManagerSchedule = 0x7f0b0008;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0d0001;
        public static int file_paths = 0x7f0d0000;

        private xml() {}
    }
}
