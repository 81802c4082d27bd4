package com.zenrorio.applizer;

public final class R {
    private R() {}
    
    public static final class drawable {
        public static int rn_edit_text_material = 0x7f070071;
        private drawable() {}
    }
    
    public static final class integer {
        public static int react_native_dev_server_port = 0x7f090004;
        private integer() {}
    }
    
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }
    
    public static final class string {
        public static int accessibility_service_label = 0x7f0d001b;
        public static int app_name = 0x7f0d001e;
        public static int notification_listener_label = 0x7f0d0053;
        public static int react_native_dev_server_ip = 0x7f0d0056;
        private string() {}
    }
    
    public static final class style {
        public static int AppTheme = 0x7f0e0007;
        private style() {}
    }
    
    public static final class xml {
        public static int accessibility_service_config = 0x7f100000;
        public static int file_paths = 0x7f100001;
        private xml() {}
    }

}
