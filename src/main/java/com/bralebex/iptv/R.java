package com.bralebex.iptv;

public final class R {
    private R() {}

    public static final class anim {
        public static int fade_in = 0x7f030018, fade_in_1 = 0x7f030019;
        public static int slide_down_in = 0x7f03001c,
                slide_down_out = 0x7f03001d,
                slide_left_in = 0x7f03001e;
        public static int slide_right_out = 0x7f03001f,
                slide_up_in = 0x7f030020,
                slide_up_out = 0x7f030021;
        private anim() {}
    }

    public static final class attr {
        public static int metaButtonBarButtonStyle = 0x7f040206,
                metaButtonBarStyle = 0x7f040207;
        private attr() {}
    }

    public static final class color {
        public static int black = 0x7f060021,
                black_overlay = 0x7f060022,
                black_tranceparent = 0x7f060023,
                black_tranceparent_light = 0x7f060024,
                black_transparent = 0x7f060025,
                colorAccent = 0x7f060030,
                colorPrimary = 0x7f060031,
                colorPrimaryDark = 0x7f060032,
                dark_red = 0x7f060033,
                green = 0x7f060044,
                ivory = 0x7f060049,
                lb_grey = 0x7f06005f,
                lightwhite = 0x7f06007e,
                orange = 0x7f06008e,
                selected_background = 0x7f06009d,
                text_secondary = 0x7f0600a4,
                track_faint = 0x7f0600a7,
                transparent = 0x7f0600a8,
                white = 0x7f0600a9;
        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 0x7f070346,
                activity_vertical_margin = 0x7f070347,
                channel_grid_view_height = 0x7f070348,
                channel_grid_view_name_text_padding = 0x7f070349,
                channel_grid_view_name_text_size = 0x7f07034a,
                channel_grid_view_width = 0x7f07034b,
                channel_info_bar_container_height = 0x7f07034c,
                channel_info_bar_horizontal_margin = 0x7f07034d,
                channel_info_bar_index_text_size = 0x7f07034e,
                channel_info_bar_index_text_start_margin = 0x7f07034f,
                channel_info_bar_name_start_margin = 0x7f070350,
                channel_info_bar_name_text_size = 0x7f070351,
                channel_info_bar_thumb_start_margin = 0x7f070352,
                channel_info_bar_time_end_margin = 0x7f070353,
                channel_info_bar_time_text_size = 0x7f070354,
                fav_channel_grid_view_height = 0x7f070384,
                fav_channel_grid_view_width = 0x7f070385,
                item_channel_grid_focus_padding = 0x7f07038d,
                item_channel_grid_hover_height = 0x7f07038e,
                item_channel_grid_hover_width = 0x7f07038f,
                item_channel_grid_view_height = 0x7f070390,
                item_channel_grid_view_height_1 = 0x7f070391,
                item_channel_grid_view_padding = 0x7f070392,
                item_channel_grid_view_width = 0x7f070393,
                item_channel_grid_view_width_1 = 0x7f070394,
                popup_window_height = 0x7f07049a,
                popup_window_padding = 0x7f07049b,
                popup_window_padding_1 = 0x7f07049c,
                popup_window_width = 0x7f07049d,
                renew_coupon_width = 0x7f07049e,
                renew_dialog_width = 0x7f07049f,
                seekbar_container_height = 0x7f0704a0,
                text_size_normal = 0x7f0704a1,
                text_size_small = 0x7f0704a2,
                view_channel_info_bar_height = 0x7f0704ab,
                view_channel_info_bar_thumb_height = 0x7f0704ac,
                view_channel_info_bar_thumb_width = 0x7f0704ad,
                view_channel_info_bar_width = 0x7f0704ae,
                view_channel_selector_inner_margin = 0x7f0704af,
                view_channel_selector_margin = 0x7f0704b0,
                view_channel_selector_padding = 0x7f0704b1,
                view_channel_selector_text_size = 0x7f0704b2,
                view_channel_selector_text_size_normal = 0x7f0704b3,
                view_channel_selector_thumb_height = 0x7f0704b4,
                view_channel_selector_thumb_width = 0x7f0704b5;
        private dimen() {}
    }

    public static final class drawable {
        public static int add_favourite_icon = 0x7f080056,
                add_favourite_orange_focus = 0x7f080057,
                allchannel_icon = 0x7f080058;
        public static int arabictv_icon = 0x7f080059;
        public static int bg_splash_gradient = 0x7f08005a;
        public static int channel_grid_navigate = 0x7f080063,
                channel_info_bar_first = 0x7f080064;
        public static int channel_info_bar_second = 0x7f080065;
        public static int channel_logo_skeleton = 0x7f080066;
        public static int custom_progress_circle = 0x7f080067;
        public static int custom_progressbar_horizontal = 0x7f080068;
        public static int def_channel_thumb = 0x7f080069;
        public static int edittext_border = 0x7f08006a;
        public static int expiry_dialog_bg = 0x7f0800ba;
        public static int fav_selector = 0x7f0800bb;
        public static int green_correct = 0x7f0800bc;
        public static int item_channel_grid_view_bg = 0x7f0800c5;
        public static int light_bg_transparent = 0x7f0800f8;
        public static int live_dot = 0x7f0800f9;
        public static int no_image_found = 0x7f0800fa;
        public static int no_padding_background = 0x7f0800fb;
        public static int orange_button_focus = 0x7f080109;
        public static int package_not_selected = 0x7f08010a;
        public static int package_selected = 0x7f08010b;
        public static int package_unselected_bg = 0x7f08010c;
        public static int paused = 0x7f08010d;
        public static int rounded = 0x7f08010e;
        public static int shape_black_alpha = 0x7f08010f;
        public static int shape_black_rounded_rect = 0x7f080110;
        public static int shape_grey_stroke = 0x7f080111;
        public static int shape_orange_stroke = 0x7f080112;
        public static int signal_broken_bg = 0x7f080113;
        public static int test_dialog_bg = 0x7f080114;
        public static int timeshift_line_clock = 0x7f080115;
        public static int timeshift_rectangle_box = 0x7f080116;
        public static int tsdivider_bg = 0x7f080119;
        public static int tv_banner = 0x7f08011a;
        public static int two_color_gradient = 0x7f08011b;
        public static int update_progress_bar = 0x7f08011c;
        public static int yellow_rounded_corner_button = 0x7f08011d;
        private drawable() {}
    }

    public static final class id {
        public static int bottombar = 0x7f0b006f,
                btn_down = 0x7f0b007d,
                btn_up = 0x7f0b007e,
                buffering_spinner = 0x7f0b007f;
        public static int button1 = 0x7f0b0081, button2 = 0x7f0b0082, button_row = 0x7f0b0084;
        public static int category_name = 0x7f0b008a, channel_grid_view = 0x7f0b0090;
        public static int channel_index = 0x7f0b0091, channel_info_bar = 0x7f0b0092;
        public static int channel_name = 0x7f0b0093, channel_name_b = 0x7f0b0094;
        public static int channel_selector = 0x7f0b0095, channel_thumb = 0x7f0b0096;
        public static int content_text = 0x7f0b00a7, coupons_editor1 = 0x7f0b00af;
        public static int coupons_editor2 = 0x7f0b00b0, coupons_editor3 = 0x7f0b00b1;
        public static int coupons_editor4 = 0x7f0b00b2, custom_toast_container = 0x7f0b00b7;
        public static int exo_video_view = 0x7f0b0115, fav_icon = 0x7f0b011c;
        public static int grid_view = 0x7f0b012d, grid_view_all = 0x7f0b012e;
        public static int grid_view_rl = 0x7f0b012f, gridview_cl = 0x7f0b0130;
        public static int hover_view = 0x7f0b0153, imageView = 0x7f0b015b, indicator = 0x7f0b015e;
        public static int info_seekbar = 0x7f0b0166, listView = 0x7f0b0197;
        public static int live_stat = 0x7f0b0199, livetime_textview = 0x7f0b019a;
        public static int noChannelsTxt = 0x7f0b01b9, page_indicator = 0x7f0b01ca, pausedImg = 0x7f0b01d1;
        public static int pb_update_progress = 0x7f0b01d2;
        public static int pkg_name = 0x7f0b01d5, pp = 0x7f0b01de, relativeLayout = 0x7f0b01e5;
        public static int renew_go = 0x7f0b01e6, renew_result = 0x7f0b01e7, rl = 0x7f0b01ed;
        public static int root = 0x7f0b01ee, root_layout = 0x7f0b01ef, sblivetime = 0x7f0b01f6;
        public static int sbtstime = 0x7f0b01f7, seekbar_ts = 0x7f0b0209;
        public static int setup_overlay = 0x7f0b020f, setup_overlay_card = 0x7f0b0210;
        public static int setup_overlay_message = 0x7f0b0211, setup_overlay_progress = 0x7f0b0212;
        public static int setup_overlay_title = 0x7f0b0213, signal_broken_bg = 0x7f0b021a;
        public static int splash_icon = 0x7f0b0220, splash_progress = 0x7f0b0221;
        public static int splash_version = 0x7f0b0222, sys_time = 0x7f0b0238;
        public static int tag_channel_icon_loaded = 0x7f0b023e, tag_channel_icon_url = 0x7f0b023f;
        public static int text = 0x7f0b0249, textView = 0x7f0b024d, thumb = 0x7f0b024f;
        public static int time_shift_status2 = 0x7f0b0252;
        public static int timeshift_clocktext_jb = 0x7f0b0253;
        public static int timeshift_clockview_jb = 0x7f0b0254;
        public static int timeshift_insum = 0x7f0b0255;
        public static int timeshift_line_container_jb = 0x7f0b0256;
        public static int title_text = 0x7f0b025c, tv_count_down = 0x7f0b0266;
        public static int update_hint = 0x7f0b026a, update_percent = 0x7f0b026b;
        public static int update_status = 0x7f0b026c, update_title = 0x7f0b026d;
        public static int video_view = 0x7f0b0274;
        private id() {}
    }

    public static final class layout {
        public static int activity_login = 0x7f0e001c, activity_player = 0x7f0e001d;
        public static int activity_renew = 0x7f0e001e, add_fav_dialog = 0x7f0e001f;
        public static int app_dialog = 0x7f0e0020, dialog_download_layout = 0x7f0e0022;
        public static int dialog_update_download = 0x7f0e0023;
        public static int expiry_dialog = 0x7f0e002f, item_channels_grid_view = 0x7f0e0033;
        public static int item_fav_channel_grid_view = 0x7f0e0034;
        public static int layout_channel_grid_view = 0x7f0e0035;
        public static int layout_channel_info_bar = 0x7f0e0036;
        public static int layout_channel_selector = 0x7f0e0037, package_list_data = 0x7f0e0083;
        public static int seekbar_ts_layout = 0x7f0e0085, toast_txt = 0x7f0e008c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        private mipmap() {}
    }

    public static final class raw {
        public static int dummy_video = 0x7f110000;
        private raw() {}
    }

    public static final class string {
        public static int _24_hours_timeshift_txt = 0x7f120000;
        public static int alert_msg = 0x7f12001c, already_added = 0x7f12001d;
        public static int app_name = 0x7f12001f, app_version = 0x7f120020;
        public static int boot_launch_channel_name = 0x7f120021;
        public static int boot_launch_notification_text = 0x7f120022;
        public static int boot_launch_notification_text_tv = 0x7f120023;
        public static int boot_launch_notification_title = 0x7f120024;
        public static int cacheclear_confirm_msg = 0x7f120025;
        public static int connection_reject_message = 0x7f12002d;
        public static int connection_reject_title = 0x7f12002e;
        public static int continue_to_channels_txt = 0x7f12002f;
        public static int coupon_success = 0x7f120030, delete_channel_msg = 0x7f120032;
        public static int device_info = 0x7f120033, dialog_devinfo_msg = 0x7f120034;
        public static int dialog_devrenew_msg = 0x7f120035;
        public static int dialog_exit_button = 0x7f120036;
        public static int dialog_expired_msg_csc = 0x7f120037;
        public static int dialog_expired_title = 0x7f120038;
        public static int dialog_expirydays_msg_csc = 0x7f120039;
        public static int dialog_expirydays_title = 0x7f12003a;
        public static int dialog_noconnection_msg = 0x7f12003b;
        public static int dialog_noconnection_title = 0x7f12003c;
        public static int dialog_nointernet_msg = 0x7f12003d;
        public static int dialog_nointernet_title = 0x7f12003e;
        public static int dialog_positive_button_text = 0x7f12003f;
        public static int dialog_update_apk_msg = 0x7f120040;
        public static int dialog_update_apk_msg_desc = 0x7f120041;
        public static int dialog_warning_title = 0x7f120042;
        public static int enter_coupon_txt = 0x7f120043, enter_renewal_coupon_txt = 0x7f120044;
        public static int error = 0x7f120045, exit = 0x7f120046, exit_prompt_message = 0x7f120047;
        public static int exit_txt = 0x7f120048, failed = 0x7f12007f, fav_added = 0x7f120080;
        public static int fav_removed = 0x7f120081, hint_login = 0x7f120082;
        public static int hint_password = 0x7f120083, hint_user_name = 0x7f120084;
        public static int illegal_args_message = 0x7f120085;
        public static int image_content_desc = 0x7f120086;
        public static int img_contentdescription = 0x7f120087;
        public static int inactive_user_message = 0x7f120088, inactive_user_title = 0x7f120089;
        public static int invalid_coupon = 0x7f12008a;
        public static int invalid_credentials = 0x7f12008b, io_error_message = 0x7f12008c;
        public static int io_error_title = 0x7f12008d, live_label = 0x7f1200bd;
        public static int load_channel_failed_message = 0x7f1200be;
        public static int load_channel_failed_title = 0x7f1200bf;
        public static int loading_channel_message = 0x7f1200c0;
        public static int loading_icons_txt = 0x7f1200c1;
        public static int login_failed = 0x7f1200c2, login_failed_message = 0x7f1200c3;
        public static int logining = 0x7f1200c4;
        public static int look_silent_update_message = 0x7f1200c5;
        public static int message_service_provider_txt = 0x7f1200c6;
        public static int new_app_download_title = 0x7f1200c7;
        public static int no_buckets_assigned = 0x7f1200c8, no_channel_found = 0x7f1200c9;
        public static int no_interaction_exit_format = 0x7f1200ca;
        public static int no_timeShift = 0x7f1200cb, no_txt = 0x7f1200cc;
        public static int ok_txt = 0x7f1200cd, please_wait = 0x7f1200cf;
        public static int renew_button = 0x7f1200d0;
        public static int renew_coupon = 0x7f1200d1, renew_steps = 0x7f1200d2;
        public static int renew_sub_txt = 0x7f1200d3, restaring_app = 0x7f1200d4;
        public static int retry = 0x7f1200d5, retry_txt = 0x7f1200d6, retype = 0x7f1200d7;
        public static int service_time_out_message = 0x7f1200d9;
        public static int setup_overlay_message = 0x7f1200da;
        public static int setup_overlay_title = 0x7f1200db, skip_txt = 0x7f1200dc;
        public static int tv_autostart_enabled = 0x7f1200de, tv_autostart_message = 0x7f1200df;
        public static int tv_autostart_no = 0x7f1200e0;
        public static int tv_autostart_picker_hint = 0x7f1200e1;
        public static int tv_autostart_skipped = 0x7f1200e2, tv_autostart_title = 0x7f1200e3;
        public static int tv_autostart_yes = 0x7f1200e4, unauthorized_user_title = 0x7f1200e5;
        public static int update_allow_install_hint = 0x7f1200e6;
        public static int update_download_failed = 0x7f1200e7;
        public static int update_download_hint = 0x7f1200e8;
        public static int update_download_installing = 0x7f1200e9;
        public static int update_download_status = 0x7f1200ea;
        public static int update_download_title = 0x7f1200eb;
        public static int update_install_failed = 0x7f1200ec;
        public static int update_installed_rebooting = 0x7f1200ed;
        public static int update_signature_mismatch = 0x7f1200ee;
        public static int vpn_failed_message = 0x7f1200ef, vpn_failed_title = 0x7f1200f0;
        public static int vpn_setup_message = 0x7f1200f1, yes_txt = 0x7f1200f2;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f130005;
        public static int CustomDialog = 0x7f1300a2, CustomProgressBar = 0x7f1300a3;
        public static int FullscreenActionBarStyle = 0x7f1300c4;
        public static int FullscreenTheme = 0x7f1300c5, PopupAnimationStyle = 0x7f1300d1;
        public static int Theme_RenewActivity = 0x7f130164;
        private style() {}
    }

    public static final class styleable {
        public static int[] ButtonBarContainerTheme = {0x7f040206, 0x7f040207};
        public static int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
        public static int ButtonBarContainerTheme_metaButtonBarStyle = 1;
        private styleable() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f160000, data_extraction_rules = 0x7f160001;
        public static int file_paths = 0x7f160002, network_security_config = 0x7f160003;
        private xml() {}
    }
}
