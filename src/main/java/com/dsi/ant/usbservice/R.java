package com.dsi.ant.usbservice;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static final int ic_launcher = 0x7f010000;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 0x7f020000;
        public static final int devname_devboard = 0x7f020001;
        public static final int devname_unknown = 0x7f020002;
        public static final int devname_usb2 = 0x7f020003;
        public static final int devname_usb_3rd_party = 0x7f020004;
        public static final int devname_usb_m = 0x7f020005;
        public static final int permdesc_ant = 0x7f020006;
        public static final int permdesc_antAdmin = 0x7f020007;
        public static final int permdesc_antradio = 0x7f020008;
        public static final int permlab_ant = 0x7f020009;
        public static final int permlab_antAdmin = 0x7f02000a;
        public static final int permlab_antradio = 0x7f02000b;
    }

    public static final class xml {
        private xml() {}
        public static final int device_filter = 0x7f030000;
    }
}
