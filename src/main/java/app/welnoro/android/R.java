package app.welnoro.android;

public final class R {
    private R() {}

    public static final class attr {
        public static int lpPrimaryLight = 0x7f0302dd;
        public static int lpSurfaceVariant = 0x7f0302de;
        public static int lpTextSecondary = 0x7f0302df;

        private attr() {}
    }

    public static final class color {
        public static int background = 0x7f05001d;
        public static int error = 0x7f05005a;
        public static int hint = 0x7f050061;
        public static int on_background = 0x7f0502ef;
        public static int on_primary = 0x7f0502f0;
        public static int on_secondary = 0x7f0502f1;
        public static int on_surface = 0x7f0502f2;
        public static int on_surface_secondary = 0x7f0502f3;
        public static int primary = 0x7f0502f4;
        public static int primary_light = 0x7f0502f7;
        public static int primary_variant = 0x7f0502fe;
        public static int progress_track = 0x7f0502ff;
        public static int secondary = 0x7f050302;
        public static int secondary_variant = 0x7f050307;
        public static int surface = 0x7f050308;
        public static int surface_variant = 0x7f050309;

        private color() {}
    }

    public static final class drawable {
        public static int ic_add = 0x7f070087;
        public static int ic_arrow_back = 0x7f070088;
        public static int ic_delete = 0x7f070092;
        public static int ic_download = 0x7f070093;
        public static int ic_export = 0x7f070094;
        public static int ic_launcher_background = 0x7f070096;
        public static int ic_launcher_foreground = 0x7f070097;
        public static int ic_launcher_monochrome = 0x7f070098;
        public static int ic_mic = 0x7f07009c;
        public static int ic_overflow = 0x7f0700a1;
        public static int ic_settings = 0x7f0700a3;
        public static int ic_share = 0x7f0700a4;
        public static int palette_dot = 0x7f0700ed;

        private drawable() {}
    }

    public static final class font {
        public static int poppins = 0x7f080000;
        public static int poppins_bold = 0x7f080001;
        public static int poppins_medium = 0x7f080002;
        public static int poppins_regular = 0x7f080003;
        public static int poppins_semibold = 0x7f080004;

        private font() {}
    }

    public static final class id {
        public static int action_add_suggestion = 0x7f090033;
        public static int action_clear_suggestions = 0x7f09003b;
        public static int action_clear_ticked = 0x7f09003c;
        public static int action_export = 0x7f090040;
        public static int action_lists_to_items = 0x7f090042;
        public static int action_lists_to_receive = 0x7f090043;
        public static int action_lists_to_settings = 0x7f090044;
        public static int action_receive = 0x7f09004a;
        public static int action_settings = 0x7f09004b;
        public static int action_settings_to_devices = 0x7f09004c;
        public static int action_settings_to_palette = 0x7f09004d;
        public static int action_settings_to_suggestions = 0x7f09004e;
        public static int action_share = 0x7f09004f;
        public static int action_untick_all = 0x7f090051;
        public static int btn_add = 0x7f090071;
        public static int check = 0x7f09007f;
        public static int code = 0x7f090089;
        public static int cost = 0x7f090095;
        public static int detail = 0x7f0900a8;
        public static int devicesFragment = 0x7f0900a9;
        public static int devices_subtitle = 0x7f0900aa;
        public static int dot_primary = 0x7f0900b3;
        public static int dot_secondary = 0x7f0900b4;
        public static int dot_variant = 0x7f0900b5;
        public static int edit_cost = 0x7f0900c4;
        public static int edit_name = 0x7f0900c5;
        public static int edit_qty = 0x7f0900c6;
        public static int empty = 0x7f0900cb;
        public static int fab_new = 0x7f0900d3;
        public static int filter = 0x7f0900d9;
        public static int input_cost = 0x7f0900ff;
        public static int input_name = 0x7f090100;
        public static int input_qty = 0x7f090101;
        public static int instruction = 0x7f090102;
        public static int itemsFragment = 0x7f090108;
        public static int listsFragment = 0x7f090115;
        public static int mirror_toggle = 0x7f090135;
        public static int name = 0x7f090155;
        public static int nav_graph = 0x7f090157;
        public static int nav_host_fragment = 0x7f090158;
        public static int paired_hint = 0x7f090181;
        public static int paletteFragment = 0x7f090182;
        public static int palette_subtitle = 0x7f090183;
        public static int progress_text = 0x7f090195;
        public static int qr = 0x7f090196;
        public static int qty_minus = 0x7f090197;
        public static int qty_plus = 0x7f090198;
        public static int receiveFragment = 0x7f09019b;
        public static int recycler = 0x7f09019d;
        public static int result = 0x7f09019f;
        public static int result_card = 0x7f0901a0;
        public static int row_devices = 0x7f0901a7;
        public static int row_palette = 0x7f0901a9;
        public static int row_suggestions = 0x7f0901aa;
        public static int selected = 0x7f0901c1;
        public static int settingsFragment = 0x7f0901c3;
        public static int status = 0x7f0901e7;
        public static int stepper = 0x7f0901e8;
        public static int subtitle = 0x7f0901ed;
        public static int suggestionsFragment = 0x7f0901ee;
        public static int suggestions_subtitle = 0x7f0901ef;
        public static int toolbar = 0x7f090214;
        public static int waiting = 0x7f09022e;

        private id() {}
    }

    public static final class layout {
        public static int action_receive_button = 0x7f0c001c;
        public static int activity_main = 0x7f0c001d;
        public static int dialog_edit_item = 0x7f0c002e;
        public static int dialog_progress = 0x7f0c002f;
        public static int fragment_devices = 0x7f0c0030;
        public static int fragment_items = 0x7f0c0031;
        public static int fragment_lists = 0x7f0c0032;
        public static int fragment_palette = 0x7f0c0033;
        public static int fragment_receive = 0x7f0c0034;
        public static int fragment_settings = 0x7f0c0035;
        public static int fragment_suggestions = 0x7f0c0036;
        public static int row_device = 0x7f0c0072;
        public static int row_item = 0x7f0c0073;
        public static int row_list = 0x7f0c0074;
        public static int row_palette = 0x7f0c0075;
        public static int row_suggestion = 0x7f0c0076;

        private layout() {}
    }

    public static final class menu {
        public static int items_menu = 0x7f0e0000;
        public static int lists_menu = 0x7f0e0001;
        public static int suggestions_menu = 0x7f0e0002;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;

        private mipmap() {}
    }

    public static final class navigation {
        public static int nav_graph = 0x7f100000;

        private navigation() {}
    }

    public static final class plurals {
        public static int device_count = 0x7f110000;
        public static int item_count = 0x7f110001;
        public static int suggestion_count = 0x7f110003;

        private plurals() {}
    }

    public static final class string {
        public static int add = 0x7f13001b;
        public static int app_name = 0x7f13001d;
        public static int bad_cost = 0x7f130020;
        public static int camera_denied_message = 0x7f13002e;
        public static int camera_needed_message = 0x7f13002f;
        public static int camera_needed_title = 0x7f130030;
        public static int cancel = 0x7f130031;
        public static int clause_added = 0x7f130035;
        public static int clause_removed = 0x7f130036;
        public static int clause_ticked = 0x7f130037;
        public static int clear_ticked = 0x7f130039;
        public static int cleared_ticked = 0x7f13003a;
        public static int continue_label = 0x7f13003b;
        public static int create = 0x7f13003c;
        public static int delete = 0x7f13003e;
        public static int delete_list_message = 0x7f13003f;
        public static int delete_list_title = 0x7f130040;
        public static int device_detail = 0x7f130042;
        public static int device_detail_named = 0x7f130043;
        public static int device_forgotten = 0x7f130044;
        public static int devices_empty = 0x7f130045;
        public static int devices_hint = 0x7f130046;
        public static int devices_summary = 0x7f130047;
        public static int devices_title = 0x7f130048;
        public static int duplicate = 0x7f130049;
        public static int edit_cost_hint = 0x7f13004a;
        public static int edit_item_title = 0x7f13004b;
        public static int edit_qty_hint = 0x7f13004c;
        public static int export_chooser_title = 0x7f13004f;
        public static int export_failed = 0x7f130050;
        public static int forget = 0x7f130054;
        public static int forget_device_message = 0x7f130055;
        public static int forget_device_title = 0x7f130056;
        public static int import_bad_file = 0x7f130059;
        public static int import_button = 0x7f13005a;
        public static int import_done_title = 0x7f13005b;
        public static int import_message = 0x7f13005c;
        public static int import_title = 0x7f13005d;
        public static int item_cost_hint = 0x7f13005e;
        public static int item_name_hint = 0x7f13005f;
        public static int item_qty_hint = 0x7f130060;
        public static int item_removed = 0x7f130061;
        public static int items_empty = 0x7f130063;
        public static int items_total = 0x7f130064;
        public static int list_deleted = 0x7f13006e;
        public static int list_name_hint = 0x7f13006f;
        public static int list_subtitle = 0x7f130070;
        public static int lists_empty = 0x7f130071;
        public static int lists_title = 0x7f130072;
        public static int mirror_toggle = 0x7f130099;
        public static int new_list = 0x7f1300da;
        public static int nothing_ticked = 0x7f1300db;
        public static int open_settings = 0x7f1300dc;
        public static int palette_blue = 0x7f1300dd;
        public static int palette_green = 0x7f1300de;
        public static int palette_orange = 0x7f1300df;
        public static int palette_purple = 0x7f1300e0;
        public static int palette_rose = 0x7f1300e1;
        public static int palette_slate = 0x7f1300e2;
        public static int palette_summary = 0x7f1300e3;
        public static int palette_title = 0x7f1300e4;
        public static int qty_decrease = 0x7f1300ea;
        public static int qty_increase = 0x7f1300eb;
        public static int receive_instruction = 0x7f1300ec;
        public static int receive_no_wifi = 0x7f1300ed;
        public static int receive_paired_hint = 0x7f1300ee;
        public static int receive_result = 0x7f1300ef;
        public static int receive_result_nochange = 0x7f1300f0;
        public static int receive_starting = 0x7f1300f1;
        public static int receive_title = 0x7f1300f2;
        public static int receive_waiting = 0x7f1300f3;
        public static int receive_waiting_more = 0x7f1300f4;
        public static int rename = 0x7f1300f5;
        public static int rename_device_hint = 0x7f1300f6;
        public static int rename_device_pick_title = 0x7f1300f7;
        public static int rename_device_title = 0x7f1300f8;
        public static int rename_devices = 0x7f1300f9;
        public static int save = 0x7f1300fa;
        public static int scan_bad_code = 0x7f1300fb;
        public static int scan_new_device = 0x7f1300fc;
        public static int scan_prompt = 0x7f1300fd;
        public static int send_done = 0x7f130102;
        public static int send_done_nochange = 0x7f130103;
        public static int send_failed_title = 0x7f130104;
        public static int send_sending = 0x7f130105;
        public static int send_to_device = 0x7f130106;
        public static int settings_title = 0x7f130107;
        public static int share_as_file = 0x7f130108;
        public static int share_chooser_title = 0x7f130109;
        public static int share_empty = 0x7f13010a;
        public static int share_list = 0x7f13010b;
        public static int share_over_wifi = 0x7f13010c;
        public static int suggestion_add_title = 0x7f130110;
        public static int suggestion_detail = 0x7f130111;
        public static int suggestion_detail_noprice = 0x7f130112;
        public static int suggestion_edit_title = 0x7f130113;
        public static int suggestion_removed = 0x7f130114;
        public static int suggestions_clear_all = 0x7f130115;
        public static int suggestions_clear_message = 0x7f130116;
        public static int suggestions_clear_title = 0x7f130117;
        public static int suggestions_cleared = 0x7f130118;
        public static int suggestions_empty = 0x7f130119;
        public static int suggestions_filter_hint = 0x7f13011a;
        public static int suggestions_summary = 0x7f13011b;
        public static int suggestions_title = 0x7f13011c;
        public static int tagline = 0x7f13011d;
        public static int undo = 0x7f13011e;
        public static int untick_all = 0x7f13011f;
        public static int update_available = 0x7f130120;
        public static int update_dismiss = 0x7f130121;
        public static int update_download = 0x7f130122;

        private string() {}
    }

    public static final class style {
        public static int ThemeOverlay_Welnoro_Blue = 0x7f14027c;
        public static int ThemeOverlay_Welnoro_Green = 0x7f14027d;
        public static int ThemeOverlay_Welnoro_Orange = 0x7f14027e;
        public static int ThemeOverlay_Welnoro_Purple = 0x7f14027f;
        public static int ThemeOverlay_Welnoro_Rose = 0x7f140280;
        public static int ThemeOverlay_Welnoro_Slate = 0x7f140281;
        public static int Theme_Welnoro = 0x7f140227;
        public static int Widget_Welnoro_Button_Primary = 0x7f140340;
        public static int Widget_Welnoro_Button_Secondary = 0x7f140341;
        public static int Widget_Welnoro_TextInputLayout = 0x7f140342;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f160000;

        private xml() {}
    }
}
