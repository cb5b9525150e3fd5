package ke.co.anchorfoundation.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int navy = 0x7f020000;
        public static int white = 0x7f020005;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash = 0x7f04000c;
        public static int splash_logo = 0x7f04000d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090000;
        public static int no_app = 0x7f090001;
        public static int sc_meet = 0x7f090004;
        public static int sc_give = 0x7f090003;
        public static int sc_events = 0x7f090002;
        public static int sc_whatsapp = 0x7f090005;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}
        public static int shortcuts = 0x7f0c0000;
    }
}
