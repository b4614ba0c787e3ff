package se.calbevan.buoy;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0502f8;
        public static int purple_500 = 0x7f0502f9;
        public static int purple_700 = 0x7f0502fa;
        public static int teal_200 = 0x7f050307;
        public static int teal_700 = 0x7f050308;
        public static int white = 0x7f05030b;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070090;
        public static int ic_launcher_foreground = 0x7f070091;
    }

    public static final class id {
        private id() {}
        public static int btnBatteryOptimization = 0x7f080062;
        public static int btnCheckUpdate = 0x7f080063;
        public static int btnMpptLive = 0x7f080064;
        public static int btnSave = 0x7f080065;
        public static int btnScanMppt = 0x7f080066;
        public static int btnStartStop = 0x7f080067;
        public static int etApiKey = 0x7f0800ba;
        public static int etDeviceId = 0x7f0800bb;
        public static int etMpptKey = 0x7f0800bc;
        public static int etMpptName = 0x7f0800bd;
        public static int etServerUrl = 0x7f0800be;
        public static int rbNetworkAuto = 0x7f080171;
        public static int rbNetworkLte = 0x7f080172;
        public static int rbNetworkWifi = 0x7f080173;
        public static int rgNetworkMode = 0x7f080177;
        public static int switchMppt = 0x7f0801bb;
        public static int tilMpptKey = 0x7f0801da;
        public static int tilMpptName = 0x7f0801db;
        public static int tvMpptLiveData = 0x7f0801ef;
        public static int tvMpptStatus = 0x7f0801f0;
        public static int tvNetworkHint = 0x7f0801f1;
        public static int tvServiceStatus = 0x7f0801f2;
        public static int tvUpdateStatus = 0x7f0801f3;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_Calbevan = 0x7f100274;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f120000;
        public static int network_security_config = 0x7f120001;
    }
}
