package com.sec.kidsplat.installer;

public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static final int button_cancel = 0x7f020000;
        public static final int button_install = 0x7f020001;
        public static final int icon_test = 0x7f020002;
        public static final int icon_tray_kids_full = 0x7f020003;
        public static final int info_image_00 = 0x7f020004;
        public static final int info_image_01 = 0x7f020005;
        public static final int kids_mode = 0x7f020006;
        public static final int kids_mode_old = 0x7f020007;
        public static final int kids_mode_stub = 0x7f020008;
        public static final int progress_bar_light = 0x7f020009;
        public static final int progress_interminate = 0x7f02000a;
        public static final int stub_cancel_btn_disabled = 0x7f02000b;
        public static final int stub_cancel_btn_normal = 0x7f02000c;
        public static final int stub_icon_56px = 0x7f02000d;
        public static final int stub_install_button_focused = 0x7f02000e;
        public static final int stub_install_button_normal = 0x7f02000f;
        public static final int stub_install_button_pressed = 0x7f020010;
        public static final int stub_list_divider = 0x7f020011;
        public static final int stub_thumbnail_frame = 0x7f020012;
        public static final int tw_progress_primary_holo_light = 0x7f020013;
        public static final int tw_progress_secondary_holo_light = 0x7f020014;
        public static final int tw_progressbar_indeterminate1_holo_light = 0x7f020015;
        public static final int tw_progressbar_indeterminate2_holo_light = 0x7f020016;
        public static final int tw_progressbar_indeterminate3_holo_light = 0x7f020017;
        public static final int tw_progressbar_indeterminate4_holo_light = 0x7f020018;
    }

    public static final class id {
        public static final int button_cancel = 0x7f0e0011;
        public static final int button_install = 0x7f0e000a;
        public static final int check_box_charges_warning_do_not_show_again = 0x7f0e0001;
        public static final int footer_information = 0x7f0e0013;
        public static final int image_noti = 0x7f0e0015;
        public static final int layout_install = 0x7f0e0008;
        public static final int layout_progressing = 0x7f0e000b;
        public static final int main_activity = 0x7f0e0006;
        public static final int noti_text = 0x7f0e0004;
        public static final int permission_icon = 0x7f0e0002;
        public static final int permission_list = 0x7f0e0005;
        public static final int permission_text = 0x7f0e0003;
        public static final int progressbar_downloding = 0x7f0e0010;
        public static final int slide_text_view = 0x7f0e0016;
        public static final int stub_image_layout = 0x7f0e0012;
        public static final int text_view_charges_warning_message = 0x7f0e0000;
        public static final int textview_downloading = 0x7f0e000c;
        public static final int textview_downloading_size = 0x7f0e000d;
        public static final int textview_downloading_size_current = 0x7f0e000f;
        public static final int textview_forward_slash = 0x7f0e000e;
        public static final int textview_translator_information = 0x7f0e0009;
        public static final int top_information = 0x7f0e0007;
        public static final int widget_layout = 0x7f0e0014;
    }

    public static final class integer {
        public static final int kidsplatform_app_count = 0x7f0b0000;
    }

    public static final class layout {
        public static final int dialog_charges_warning = 0x7f040000;
        public static final int dialog_main = 0x7f040001;
        public static final int dialog_permissions_list = 0x7f040002;
        public static final int info_dialog = 0x7f040003;
        public static final int main_activity = 0x7f040004;
        public static final int widget_1x1 = 0x7f040005;
    }

    public static final class mipmap {
        public static final int base_app_icon = 0x7f030000;
        public static final int stub_icon_stub_icon_56px = 0x7f030001;
    }

    public static final class string {
        public static final int additional_charges_msg = 0x7f0c0017;
        public static final int alert = 0x7f0c001b;
        public static final int base_app_name = 0x7f0c0000;
        public static final int base_footer_information = 0x7f0c0003;
        public static final int base_top_information = 0x7f0c0001;
        public static final int base_top_information_nocall = 0x7f0c0002;
        public static final int calculating = 0x7f0c0010;
        public static final int cancel = 0x7f0c0009;
        public static final int cancel_button_kids_mode = 0x7f0c002a;
        public static final int checking_for_updates = 0x7f0c0012;
        public static final int china_data_connection_body = 0x7f0c001f;
        public static final int china_data_connection_title = 0x7f0c001e;
        public static final int china_wifi_connection_body = 0x7f0c0021;
        public static final int china_wifi_connection_title = 0x7f0c0020;
        public static final int compliance_body = 0x7f0c002d;
        public static final int compliance_title = 0x7f0c002c;
        public static final int connect = 0x7f0c0014;
        public static final int connect_via_mobile_networks = 0x7f0c0015;
        public static final int connect_via_roaming_network = 0x7f0c0016;
        public static final int connecting_to_server = 0x7f0c0011;
        public static final int do_not_show_again = 0x7f0c0019;
        public static final int downloading = 0x7f0c000e;
        public static final int install = 0x7f0c000a;
        public static final int installation = 0x7f0c000b;
        public static final int installing = 0x7f0c000f;
        public static final int later = 0x7f0c0006;
        public static final int launch = 0x7f0c0008;
        public static final int mb = 0x7f0c000d;
        public static final int message_mobile_data_is_disabled = 0x7f0c0013;
        public static final int message_roaming_extra_charges = 0x7f0c0018;
        public static final int message_update_kids_mode = 0x7f0c0029;
        public static final int paging1_text = 0x7f0c0022;
        public static final int paging2_text = 0x7f0c0023;
        public static final int paging3_text = 0x7f0c0024;
        public static final int paging4_text = 0x7f0c0025;
        public static final int runtime_permission_popup_message_for_required_multiple_permissions = 0x7f0c002e;
        public static final int runtime_permission_settings_button = 0x7f0c002f;
        public static final int setup = 0x7f0c0026;
        public static final int setup_button_text = 0x7f0c0027;
        public static final int size = 0x7f0c000c;
        public static final int stms_appgroup = 0x7f0c0030;
        public static final int unavailable_update = 0x7f0c001a;
        public static final int update = 0x7f0c0007;
        public static final int update_available_text = 0x7f0c0004;
        public static final int update_button_kids_mode = 0x7f0c002b;
        public static final int update_kids_mode = 0x7f0c0028;
        public static final int update_unavailable_text = 0x7f0c0005;
        public static final int userinformation_pop_up_msg = 0x7f0c001c;
        public static final int userinformation_pop_up_msg_kor = 0x7f0c001d;
    }

    public static final class style {
        public static final int ActionBarNoIcon = 0x7f0d0001;
        public static final int AppTheme = 0x7f0d0000;
        public static final int TextAppearanceLight = 0x7f0d0002;
    }

    public static final class anim {
        public static final int push_left_in = 0x7f050000;
        public static final int push_left_out = 0x7f050001;
    }

    public static final class bool {
        public static final int isTablet = 0x7f080002;
        public static final int support_installer_activity = 0x7f080001;
        public static final int support_installer_widget = 0x7f080000;
    }

    public static final class color {
        public static final int dialog_text_color = 0x7f090001;
        public static final int title_color = 0x7f090000;
    }

    public static final class dimen {
        public static final int imageview_right_margin = 0x7f0a0001;
        public static final int paging_img_margin_top = 0x7f0a0005;
        public static final int paging_img_size = 0x7f0a0006;
        public static final int paging_img_space = 0x7f0a0007;
        public static final int paging_text_margin_top = 0x7f0a0008;
        public static final int paging_text_margin_top_num7 = 0x7f0a0009;
        public static final int paging_text_margin_top_num9 = 0x7f0a000a;
        public static final int paging_text_padding_left = 0x7f0a000e;
        public static final int paging_text_size = 0x7f0a000b;
        public static final int popup_dialog_text_size = 0x7f0a0000;
        public static final int splash_bg_height = 0x7f0a0003;
        public static final int splash_bg_height_land = 0x7f0a0004;
        public static final int text_size_in_progress = 0x7f0a000c;
        public static final int text_top_margin_in_progress = 0x7f0a000d;
        public static final int title_size = 0x7f0a0002;
    }

    public static final class xml {
        public static final int config = 0x7f060000;
        public static final int widget_info = 0x7f060001;
    }

    public static final class array {
        public static final int kidsplatform_app_name_list = 0x7f070001;
        public static final int kidsplatform_app_name_list_delete_unused_package_los = 0x7f070018;
        public static final int kidsplatform_app_name_list_kidstime = 0x7f07000d;
        public static final int kidsplatform_app_name_list_kidsworld = 0x7f070009;
        public static final int kidsplatform_app_name_list_lego = 0x7f070011;
        public static final int kidsplatform_app_name_list_nocall = 0x7f070003;
        public static final int kidsplatform_app_name_list_nocall_kidstime = 0x7f07000f;
        public static final int kidsplatform_app_name_list_nocall_kidsworld = 0x7f07000b;
        public static final int kidsplatform_app_name_list_nocall_lego = 0x7f070013;
        public static final int kidsplatform_app_name_list_nocall_nokidsapps = 0x7f070007;
        public static final int kidsplatform_app_name_list_nocall_pbs = 0x7f070017;
        public static final int kidsplatform_app_name_list_nokidsapps = 0x7f070005;
        public static final int kidsplatform_app_name_list_pbs = 0x7f070015;
        public static final int kidsplatform_package_name_list = 0x7f070000;
        public static final int kidsplatform_package_name_list_delete_unused_package_3_5 = 0x7f070019;
        public static final int kidsplatform_package_name_list_kidstime = 0x7f07000c;
        public static final int kidsplatform_package_name_list_kidsworld = 0x7f070008;
        public static final int kidsplatform_package_name_list_lego = 0x7f070010;
        public static final int kidsplatform_package_name_list_nocall = 0x7f070002;
        public static final int kidsplatform_package_name_list_nocall_kidstime = 0x7f07000e;
        public static final int kidsplatform_package_name_list_nocall_kidsworld = 0x7f07000a;
        public static final int kidsplatform_package_name_list_nocall_lego = 0x7f070012;
        public static final int kidsplatform_package_name_list_nocall_nokidsapps = 0x7f070006;
        public static final int kidsplatform_package_name_list_nocall_pbs = 0x7f070016;
        public static final int kidsplatform_package_name_list_nokidsapps = 0x7f070004;
        public static final int kidsplatform_package_name_list_pbs = 0x7f070014;
    }
}
