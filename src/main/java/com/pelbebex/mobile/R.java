package com.pelbebex.mobile;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 0x7f050021;

        public static final int teal_200 = 0x7f050308;
        public static final int teal_700 = 0x7f050309;
        public static final int purple_200 = 0x7f0502f9;
        public static final int purple_500 = 0x7f0502fa;
        public static final int purple_700 = 0x7f0502fb;
        public static final int ic_launcher_background = 0x7f050060;
        public static final int white = 0x7f05030c;

        private color() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0d0000;

        public static final int ic_launcher_foreground = 0x7f0d0001;

        public static final int ic_launcher_round = 0x7f0d0005;

        public static final int ic_launcher_max = 0x7f0d0002;

        public static final int ic_launcher_max_foreground = 0x7f0d0003;

        public static final int ic_launcher_max_round = 0x7f0d0004;

        private mipmap() {
        }
    }


    public static final class layout {
        public static final int activity_main = 0x7f0b001c;

        public static final int widget_pelbebex_card = 0x7f0b006c;

        public static final int widget_pelbebex_strip = 0x7f0b006e;

        public static final int widget_pelbebex_quick = 0x7f0b006d;

        private layout() {
        }
    }

    public static final class xml {
        public static final int automotive_app_desc = 0x7f120000;

        public static final int file_paths = 0x7f120001;

        public static final int widget_pelbebex_card_info = 0x7f120002;

        public static final int widget_pelbebex_strip_info = 0x7f120004;

        public static final int widget_pelbebex_quick_info = 0x7f120003;

        private xml() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_foreground = 0x7f070092;

        public static final int ic_launcher_background = 0x7f070091;

        public static final int widget_pelbebex_bg = 0x7f0700e7;

        public static final int widget_pelbebex_btn = 0x7f0700e8;

        public static final int widget_pelbebex_play = 0x7f0700e9;

        private drawable() {
        }
    }

    public static final class id {
        public static final int w_keep = 0x7f0801c5;

        public static final int w_shuffle = 0x7f0801cc;

        public static final int w_shuffleall = 0x7f0801cd;

        public static final int w_cover = 0x7f0801c3;

        public static final int w_prev = 0x7f0801c8;

        public static final int w_play = 0x7f0801c7;

        public static final int w_next = 0x7f0801c6;

        public static final int w_artist = 0x7f0801c2;

        public static final int w_album = 0x7f0801c1;

        public static final int w_title = 0x7f0801d0;

        public static final int w_sub = 0x7f0801ce;

        public static final int w_progress = 0x7f0801c9;

        public static final int w_elapsed = 0x7f0801c4;

        public static final int w_total = 0x7f0801d1;

        public static final int w_text = 0x7f0801cf;

        public static final int w_resume = 0x7f0801ca;

        public static final int w_resume_txt = 0x7f0801cb;

        private id() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0f001c;

        public static final int main_activity_title = 0x7f0f0047;

        public static final int widget_card_desc = 0x7f0f00a8;

        public static final int widget_strip_desc = 0x7f0f00aa;

        public static final int widget_quick_desc = 0x7f0f00a9;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_pelbebex_mobile = 0x7f100274;

        private style() {
        }
    }
}
