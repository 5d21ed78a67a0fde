package com.evrezo.halwarsingnetchat;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int halchatlogotip = 2131165285;
        public static final int ic_baseline_attach_file_24 = 2131165286;
        public static final int ic_baseline_close_24 = 2131165287;
        public static final int ic_baseline_lock_24 = 2131165288;
        public static final int ic_launcher_background = 2131165291;
        public static final int ic_launcher_foreground = 2131165292;

        private drawable() {
        }
    }

    public static final class id {
        public static final int webView = 2131231196;

        private id() {
        }
    }

    public static final class raw {
        public static final int receive_message = 2131623936;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;

        private string() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;

        private xml() {
        }
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int halchat_200 = 2131034205;
        public static final int halchat_500 = 2131034206;
        public static final int halchat_700 = 2131034207;
        public static final int ic_launcher_background = 2131034210;
        public static final int teal_200 = 2131034707;
        public static final int teal_700 = 2131034708;
        public static final int white = 2131034714;

        private color() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492864;
        public static final int ic_launcher_foreground = 2131492865;
        public static final int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class style {
        public static final int Theme_EvrezoNetChat = 2131755540;

        private style() {
        }
    }
}
