package net.fentalio.vsfa;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int anim_push_bottom_in = 0x7f010001;
        public static int anim_push_bottom_out = 0x7f010002;
        public static int delivery_select_employees_pop_in = 0x7f010003;
        public static int delivery_select_employees_pop_out = 0x7f010004;
        public static int push_left_in = 0x7f010006;
        public static int push_left_out = 0x7f010007;
        public static int push_right_in = 0x7f010008;
        public static int push_right_out = 0x7f010009;
        public static int stamped = 0x7f01000a;
        public static int vehicle_order_usetype_pop_in = 0x7f01000b;
        public static int vehicle_order_usetype_pop_out = 0x7f01000c;

        private anim() {}
    }

    public static final class array {
        public static int dual_server_then_second_server_no_need_upload_table_names = 0x7f030001;
        public static int main_server_sync_sql_template_download = 0x7f030007;
        public static int sync_module_name = 0x7f030013;

        private array() {}
    }

    public static final class attr {
        public static int btnWidth = 0x7f04000b;
        public static int checked = 0x7f04000e;
        public static int civ_border_color = 0x7f040010;
        public static int civ_border_overlay = 0x7f040011;
        public static int civ_border_width = 0x7f040012;
        public static int civ_fill_color = 0x7f040013;
        public static int columnNumbers = 0x7f040015;
        public static int count_width = 0x7f04001e;
        public static int cpb_background_progressbar_color = 0x7f04001f;
        public static int cpb_background_progressbar_width = 0x7f040020;
        public static int cpb_progress = 0x7f040021;
        public static int cpb_progressbar_color = 0x7f040022;
        public static int cpb_progressbar_width = 0x7f040023;
        public static int cutLine = 0x7f04002f;
        public static int cutLineColor = 0x7f040030;
        public static int cutLineWidth = 0x7f040031;
        public static int desc_text = 0x7f040037;
        public static int enableMaxValue = 0x7f04003d;
        public static int horizontalSpace = 0x7f040062;
        public static int isHorizonStroke = 0x7f040063;
        public static int lineCenter = 0x7f04009c;
        public static int maxLines = 0x7f04009f;
        public static int maxValue = 0x7f0400a0;
        public static int minValue = 0x7f0400a4;
        public static int multiChecked = 0x7f0400b5;
        public static int orientation = 0x7f0400bd;
        public static int percent_text = 0x7f0400c5;
        public static int percent_text_color = 0x7f0400c6;
        public static int percent_text_size = 0x7f0400c7;
        public static int progressBarBgColor = 0x7f0400cb;
        public static int progressColor = 0x7f0400cc;
        public static int radius = 0x7f0400d3;
        public static int rect_round = 0x7f0400d4;
        public static int rowNumbers = 0x7f0400dd;
        public static int sectorColor = 0x7f0400df;
        public static int showPercentSign = 0x7f0400e1;
        public static int singleLine = 0x7f0400e3;
        public static int stroke_width = 0x7f0400e8;
        public static int textSize = 0x7f0400ef;
        public static int text_size_big = 0x7f0400f0;
        public static int text_size_bigger = 0x7f0400f1;
        public static int text_size_normal = 0x7f0400f2;
        public static int text_size_small = 0x7f0400f3;
        public static int text_size_smaller = 0x7f0400f4;
        public static int tvTextSize = 0x7f040100;
        public static int tvWidth = 0x7f040101;
        public static int unSweepColor = 0x7f040102;
        public static int verticalSpace = 0x7f040103;

        private attr() {}
    }

    public static final class color {
        public static int bg_color_light_green = 0x7f050002;
        public static int button_select_green_selector = 0x7f050003;
        public static int button_select_product_text_color_selector = 0x7f050004;
        public static int checkable_text_color_selector = 0x7f050005;
        public static int clickable_text_view_text_color = 0x7f050006;
        public static int count_price_keyboard_text_selector = 0x7f050007;
        public static int cpr_item_bg_color = 0x7f050008;
        public static int cpr_item_circle_border_color = 0x7f050009;
        public static int cpr_item_circle_button_text_color_selector = 0x7f05000a;
        public static int cpr_item_circle_button_text_color_selector_red = 0x7f05000b;
        public static int cpr_item_circle_multi_choice_text_color_selector = 0x7f05000c;
        public static int cpr_item_circle_single_choice_text_color_selector = 0x7f05000d;
        public static int cpr_item_input_text_color = 0x7f05000e;
        public static int cpr_item_title_text_color = 0x7f05000f;
        public static int duihuan_button_text_color_selector = 0x7f050010;
        public static int fee_status_color_02 = 0x7f050011;
        public static int fee_status_color_03 = 0x7f050012;
        public static int fee_status_color_04 = 0x7f050013;
        public static int fee_status_color_05 = 0x7f050014;
        public static int fee_status_color_other = 0x7f050015;
        public static int groups_bg_color = 0x7f050016;
        public static int groups_separator_line_color = 0x7f050017;
        public static int items_bg_color = 0x7f05001a;
        public static int items_separator_line_color = 0x7f05001b;
        public static int label_had_deliverd = 0x7f05001c;
        public static int label_had_visited = 0x7f05001d;
        public static int label_need_delivery = 0x7f05001e;
        public static int label_unfinish_visited = 0x7f05001f;
        public static int main_activity_tab_button_bg_color = 0x7f050022;
        public static int main_activity_tab_button_text_color = 0x7f050023;
        public static int main_activity_tab_button_text_color_checked = 0x7f050024;
        public static int main_activity_tab_button_text_color_selector = 0x7f050025;
        public static int other_button_bg_color = 0x7f050028;
        public static int other_button_bg_color_disabled = 0x7f050029;
        public static int other_button_bg_color_pressed = 0x7f05002a;
        public static int other_button_text_color = 0x7f05002b;
        public static int other_button_text_color_disabled = 0x7f05002c;
        public static int other_button_text_color_secondary = 0x7f05002d;
        public static int other_button_text_color_secondary_disabled = 0x7f05002e;
        public static int other_button_text_color_selector_primary = 0x7f05002f;
        public static int other_button_text_color_selector_secondary = 0x7f050030;
        public static int primary_button_bg_color = 0x7f050031;
        public static int primary_button_bg_color_disabled = 0x7f050032;
        public static int primary_button_bg_color_pressed = 0x7f050033;
        public static int primary_button_text_color = 0x7f050034;
        public static int primary_button_text_color_disabled = 0x7f050035;
        public static int primary_button_text_color_secondary = 0x7f050036;
        public static int primary_button_text_color_secondary_disabled = 0x7f050037;
        public static int primary_button_text_color_selector = 0x7f050038;
        public static int primary_button_text_color_selector_secondary = 0x7f050039;
        public static int primary_text = 0x7f05003a;
        public static int search_customer_dialog_item_text_color_selector = 0x7f05004a;
        public static int secondary_text = 0x7f05004b;
        public static int status_color_light_advent = 0x7f05004c;
        public static int status_color_light_advent_selector = 0x7f05004d;
        public static int status_color_light_blue = 0x7f05004e;
        public static int status_color_light_cyan = 0x7f05004f;
        public static int status_color_light_damaged = 0x7f050050;
        public static int status_color_light_damaged_selector = 0x7f050051;
        public static int status_color_light_green = 0x7f050052;
        public static int status_color_light_normal = 0x7f050053;
        public static int status_color_light_normal_selector = 0x7f050054;
        public static int status_color_light_orange = 0x7f050055;
        public static int status_color_light_overdue = 0x7f050056;
        public static int status_color_light_overdue_selector = 0x7f050057;
        public static int status_color_light_pink = 0x7f050058;
        public static int status_color_light_yellow = 0x7f050059;
        public static int tab_button_text_color_selector = 0x7f05005a;
        public static int tab_item_white_text_color_selector = 0x7f05005b;
        public static int text_color_black = 0x7f05005c;
        public static int text_color_dark_black = 0x7f05005d;
        public static int text_color_dark_red = 0x7f05005e;
        public static int text_color_drak_more_gray = 0x7f05005f;
        public static int text_color_input_hint = 0x7f050060;
        public static int text_color_light_black = 0x7f050061;
        public static int text_color_light_gray = 0x7f050062;
        public static int text_color_light_red = 0x7f050063;
        public static int text_color_red = 0x7f050064;
        public static int text_color_white = 0x7f050065;
        public static int title_bar_bg_color = 0x7f050066;
        public static int title_bar_button_diliver_bg_color = 0x7f050067;
        public static int title_bar_text_color = 0x7f050068;
        public static int translucent = 0x7f050069;
        public static int tree_dialog_list_item_text_color_selector = 0x7f05006a;
        public static int tree_dialog_nav_btn_text_color_selector = 0x7f05006b;
        public static int warning_button_bg_color = 0x7f05006c;
        public static int warning_button_bg_color_disabled = 0x7f05006d;
        public static int warning_button_bg_color_pressed = 0x7f05006e;
        public static int warning_button_text_color_primary = 0x7f05006f;
        public static int warning_button_text_color_primary_disabled = 0x7f050070;
        public static int warning_button_text_color_secondary = 0x7f050071;
        public static int warning_button_text_color_secondary_disabled = 0x7f050072;
        public static int warning_button_text_color_selector_primary = 0x7f050073;
        public static int warning_button_text_color_selector_secondary = 0x7f050074;
        public static int windows_bg_color = 0x7f050075;
        public static int work_manager_step_tab_item_text_color = 0x7f050076;

        private color() {}
    }

    public static final class dimen {
        public static int base_unit_size = 0x7f060001;
        public static int base_unit_size_and_half = 0x7f060002;
        public static int base_unit_size_half = 0x7f060003;
        public static int base_unit_size_minus = 0x7f060004;
        public static int base_unit_size_quarter = 0x7f060005;
        public static int base_unit_size_three_quarters = 0x7f060006;
        public static int base_unit_size_twice = 0x7f060007;
        public static int body_space_height = 0x7f060008;
        public static int body_space_width_half = 0x7f060009;
        public static int button_corners_radius = 0x7f06000a;
        public static int button_height = 0x7f06000b;
        public static int button_height_higher = 0x7f06000c;
        public static int button_width_long = 0x7f06000e;
        public static int button_width_short = 0x7f06000f;
        public static int cpr_group_item_height = 0x7f060017;
        public static int cpr_item_circle_button_side_length = 0x7f060018;
        public static int cpr_item_input_line_margin_left = 0x7f060019;
        public static int cpr_item_margin_padding_space = 0x7f06001a;
        public static int cpr_item_photo_list_h_and_v_spacing = 0x7f06001b;
        public static int customer_door_photo_corners_radius = 0x7f06001c;
        public static int default_background_stroke_width = 0x7f06001e;
        public static int default_stroke_width = 0x7f06001f;
        public static int groups_separator_line_height = 0x7f060026;
        public static int historyscore_tb = 0x7f060027;
        public static int img_size_base = 0x7f060028;
        public static int img_size_lg = 0x7f060029;
        public static int img_size_sm = 0x7f06002a;
        public static int items_height = 0x7f06002e;
        public static int items_separator_line_height = 0x7f06002f;
        public static int items_separator_line_height_minus = 0x7f060030;
        public static int main_activity_tab_button_height = 0x7f060031;
        public static int main_activity_tab_button_width = 0x7f060032;
        public static int main_activity_tab_height = 0x7f060033;
        public static int title_bar_button_diliver_height = 0x7f06005b;
        public static int title_bar_height = 0x7f06005c;
        public static int title_bar_left_button_height = 0x7f06005d;
        public static int title_bar_left_button_width = 0x7f06005e;
        public static int title_bar_right_button_width = 0x7f06005f;
        public static int title_bar_text_size = 0x7f060060;

        private dimen() {}
    }
}
