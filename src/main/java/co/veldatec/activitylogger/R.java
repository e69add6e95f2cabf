package co.veldatec.activitylogger;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_qlog = 0x7f07001b;

        private drawable() {}
    }
    public static final class string {
        public static int admin_description = 0x7f0b0000;
        public static int admin_label = 0x7f0b0001;
        public static int app_name = 0x7f0b0003;

        private string() {}
    }
    public static final class xml {
        public static int device_admin = 0x7f0e0000;

        private xml() {}
    }
}
