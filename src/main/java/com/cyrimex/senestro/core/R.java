package com.cyrimex.senestro.core;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 0x7f060022;
        public static int blue = 0x7f060023;
        public static int green = 0x7f06006e;
        public static int red = 0x7f0602ed;
        public static int transparent = 0x7f0602fe;
        public static int white = 0x7f0602ff;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_close_white = 0x7f0800da;
        public static int ic_files_picker_extension_black = 0x7f0800e2;
        public static int ic_files_picker_file_black = 0x7f0800e3;
        public static int ic_files_picker_folder_black = 0x7f0800e4;
        public static int ic_files_picker_image_black = 0x7f0800e5;
        public static int ic_files_picker_movie_black = 0x7f0800e6;
        public static int ic_fullscreen_white = 0x7f0800e8;
        public static int ic_keyboard_arrow_left_white = 0x7f0800ea;
        public static int ic_keyboard_arrow_right_white = 0x7f0800eb;
        public static int ic_pause_white = 0x7f0800f8;
        public static int ic_play_arrow_white = 0x7f0800fa;
        public static int ic_transparent = 0x7f0800ff;
    }

    public static final class font {
        private font() {
        }

        public static int outfit_light = 0x7f090000;
    }

    public static final class id {
        private id() {
        }

        public static int alert_dialog_layout = 0x7f0a004d;
        public static int alert_dialog_layout_buttons_linear_layout = 0x7f0a004e;
        public static int alert_dialog_layout_linear_layout = 0x7f0a004f;
        public static int alert_dialog_layout_negative_button_linear_layout = 0x7f0a0050;
        public static int alert_dialog_layout_positive_button_linear_layout = 0x7f0a0051;
        public static int alert_dialog_message = 0x7f0a0052;
        public static int alert_dialog_negative_button = 0x7f0a0053;
        public static int alert_dialog_positive_button = 0x7f0a0054;
        public static int alert_dialog_title = 0x7f0a0055;
        public static int custom_toast_container = 0x7f0a00a1;
        public static int custom_toast_container_text_view = 0x7f0a00a2;
        public static int files_picker_bottom_navigation = 0x7f0a0103;
        public static int files_picker_cancel_button = 0x7f0a0104;
        public static int files_picker_confirm_button = 0x7f0a0105;
        public static int files_picker_header = 0x7f0a0106;
        public static int files_picker_header_bottom = 0x7f0a0107;
        public static int files_picker_header_top = 0x7f0a0108;
        public static int files_picker_list_view_back_button = 0x7f0a0109;
        public static int files_picker_list_view_details = 0x7f0a010a;
        public static int files_picker_list_view_layout = 0x7f0a010b;
        public static int files_picker_list_view_layout_container = 0x7f0a010c;
        public static int files_picker_list_view_name = 0x7f0a010d;
        public static int files_picker_list_view_selection_log = 0x7f0a010e;
        public static int files_picker_list_view_size = 0x7f0a010f;
        public static int files_picker_list_view_thumbnail = 0x7f0a0110;
        public static int files_picker_main_layout = 0x7f0a0111;
        public static int files_picker_nav_current_path = 0x7f0a0112;
        public static int files_picker_view = 0x7f0a0113;
        public static int files_picker_view_layout = 0x7f0a0114;
        public static int floating_ic_close = 0x7f0a0124;
        public static int floating_ic_logo = 0x7f0a0125;
        public static int floating_ic_next = 0x7f0a0126;
        public static int floating_ic_open = 0x7f0a0127;
        public static int floating_ic_play = 0x7f0a0128;
        public static int floating_ic_prev = 0x7f0a0129;
        public static int floating_linear1 = 0x7f0a012a;
        public static int floating_linear3 = 0x7f0a012b;
        public static int floating_linear4 = 0x7f0a012c;
        public static int floating_linear5 = 0x7f0a012d;
        public static int floating_video_background = 0x7f0a012e;
        public static int floating_video_view = 0x7f0a012f;
    }

    public static final class layout {
        private layout() {
        }

        public static int alert_dialog_layout = 0x7f0d001d;
        public static int file_picker_layout = 0x7f0d003c;
        public static int file_picker_list_view_layout = 0x7f0d003d;
        public static int floating_video = 0x7f0d003e;
        public static int toast_layout = 0x7f0d008d;
    }

    public static final class string {
        private string() {
        }

        public static int files_picker_cancel_button_value = 0x7f11006a;
        public static int files_picker_confirm_button_value = 0x7f11006b;
        public static int files_picker_list_view_back_button_value = 0x7f11006c;
        public static int files_picker_list_view_name_size = 0x7f11006d;
        public static int files_picker_list_view_name_value = 0x7f11006e;
        public static int files_picker_nav_current_path_value = 0x7f11006f;
        public static int floating_close_description = 0x7f110070;
        public static int floating_open_description = 0x7f110071;
    }
}
