package com.dorderix.wormwars;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 0x7f050021;
        public static final int purple_200 = 0x7f050270;
        public static final int purple_500 = 0x7f050271;
        public static final int purple_700 = 0x7f050272;
        public static final int teal_200 = 0x7f05027f;
        public static final int teal_700 = 0x7f050280;
        public static final int white = 0x7f050283;

        private color() {}
    }

    public static final class drawable {
        public static final int dorderix = 0x7f070077;
        public static final int logo = 0x7f070093;

        private drawable() {}
    }

    public static final class id {
        public static final int about_cpu = 0x7f08000e;
        public static final int about_root = 0x7f08000f;
        public static final int about_runningon = 0x7f080010;
        public static final int bottomgad = 0x7f080061;
        public static final int bottomlayout = 0x7f080062;
        public static final int button_about = 0x7f080068;
        public static final int button_engraved = 0x7f080069;
        public static final int button_gsound = 0x7f08006a;
        public static final int button_load = 0x7f08006b;
        public static final int button_msound = 0x7f08006c;
        public static final int button_pause = 0x7f08006d;
        public static final int button_quit = 0x7f08006e;
        public static final int button_shuffle = 0x7f08006f;
        public static final int button_start = 0x7f080070;
        public static final int button_tdworms = 0x7f080071;
        public static final int game_root = 0x7f0800d4;
        public static final int image_logo = 0x7f0800e9;
        public static final int label_difficulty = 0x7f0800f4;
        public static final int label_say = 0x7f0800f5;
        public static final int label_worms = 0x7f0800f6;
        public static final int leftgad = 0x7f0800fb;
        public static final int link_button = 0x7f080100;
        public static final int rightgad = 0x7f080170;
        public static final int seekbar_difficulty = 0x7f080195;
        public static final int seekbar_worms = 0x7f080196;
        public static final int titlescreen_root = 0x7f0801e2;
        public static final int topgad = 0x7f0801e6;

        private id() {}
    }

    public static final class layout {
        public static final int activity_about = 0x7f0b001c;
        public static final int activity_game = 0x7f0b001d;
        public static final int activity_main = 0x7f0b001e;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0d0000;
        public static final int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class style {
        public static final int Theme_WormWars = 0x7f100262;

        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 0x7f120000;
        public static final int data_extraction_rules = 0x7f120001;

        private xml() {}
    }
}
