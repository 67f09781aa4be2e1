package com.obtatec.supergou;

public final class R {
	public static final class attr {
	}

	public static final class color {
		public static final int background_color = 0x7f050002;
		public static final int edit_text_color = 0x7f050001;
		public static final int item_text_color = 0x7f050005;
		public static final int search_color = 0x7f050004;
		public static final int text_color = 0x7f050000;
		public static final int title_background = 0x7f050003;
	}

	public static final class dimen {
		public static final int cancel_width = 0x7f060001;
		public static final int download_width = 0x7f060000;
		public static final int item_space = 0x7f060003;
		public static final int item_width = 0x7f060002;
	}

	public static final class drawable {
		public static final int add = 0x7f020000;
		public static final int back = 0x7f020001;
		public static final int back_pressed = 0x7f020002;
		public static final int back_selector = 0x7f020003;
		public static final int back_src = 0x7f020004;
		public static final int background = 0x7f020005;
		public static final int backgroung = 0x7f020006;
		public static final int button = 0x7f020007;
		public static final int button_gray = 0x7f020008;
		public static final int button_pressed = 0x7f020009;
		public static final int button_selector = 0x7f02000a;
		public static final int default_icon = 0x7f02000b;
		public static final int describe_bg = 0x7f02000c;
		public static final int downloading = 0x7f02000d;
		public static final int forward_src = 0x7f02000e;
		public static final int gn_01 = 0x7f02000f;
		public static final int gn_02 = 0x7f020010;
		public static final int gn_03 = 0x7f020011;
		public static final int gn_04 = 0x7f020012;
		public static final int gn_05 = 0x7f020013;
		public static final int gn_back = 0x7f020014;
		public static final int gn_back_gray = 0x7f020015;
		public static final int gn_finish = 0x7f020016;
		public static final int gn_forward = 0x7f020017;
		public static final int gn_forward_gray = 0x7f020018;
		public static final int gn_gridview_pressed = 0x7f020019;
		public static final int gn_no_networks = 0x7f02001a;
		public static final int gn_refresh = 0x7f02001b;
		public static final int gn_refresh_gray = 0x7f02001c;
		public static final int gn_sea = 0x7f02001d;
		public static final int gn_sea_gray = 0x7f02001e;
		public static final int ic_launcher = 0x7f02001f;
		public static final int icon_pressed = 0x7f020020;
		public static final int installed = 0x7f020021;
		public static final int installing = 0x7f020022;
		public static final int item_selector = 0x7f020023;
		public static final int list_backgroung = 0x7f020024;
		public static final int loadding = 0x7f020025;
		public static final int progressbar_installing_style = 0x7f020026;
		public static final int progressbar_loadding_style = 0x7f020027;
		public static final int progressbar_spendding_style = 0x7f020028;
		public static final int refresh_src = 0x7f020029;
		public static final int search_src = 0x7f02002a;
		public static final int triangle = 0x7f02002b;
		public static final int waitting = 0x7f02002c;
	}

	public static final class id {
		public static final int add = 0x7f09001d;
		public static final int added = 0x7f09001e;
		public static final int app_icon = 0x7f090000;
		public static final int app_list = 0x7f090005;
		public static final int app_name = 0x7f090001;
		public static final int applist = 0x7f090007;
		public static final int bottomlayer = 0x7f090006;
		public static final int cancel = 0x7f090021;
		public static final int describe = 0x7f090019;
		public static final int download_state = 0x7f09001f;
		public static final int downloading = 0x7f090020;
		public static final int finish = 0x7f090013;
		public static final int foot = 0x7f09000e;
		public static final int install = 0x7f090022;
		public static final int isinstall = 0x7f090003;
		public static final int item_name = 0x7f09001a;
		public static final int item_part = 0x7f090017;
		public static final int item_resume = 0x7f09001b;
		public static final int item_size = 0x7f09001c;
		public static final int loading_bar = 0x7f09000b;
		public static final int loading_bar2 = 0x7f090010;
		public static final int loading_page = 0x7f09000f;
		public static final int next_page = 0x7f090012;
		public static final int no_net = 0x7f090008;
		public static final int no_networks = 0x7f090009;
		public static final int previous_page = 0x7f090011;
		public static final int progress = 0x7f090004;
		public static final int progress_list = 0x7f09000a;
		public static final int refresh = 0x7f090015;
		public static final int sea_conf = 0x7f090025;
		public static final int sea_edit = 0x7f090024;
		public static final int sea_finish = 0x7f090023;
		public static final int symble = 0x7f090016;
		public static final int title = 0x7f090014;
		public static final int toplayer = 0x7f09000c;
		public static final int toplayer_progress = 0x7f090002;
		public static final int triangle = 0x7f090018;
		public static final int web = 0x7f09000d;
	}

	public static final class layout {
		public static final int app_item = 0x7f030000;
		public static final int app_list = 0x7f030001;
		public static final int browser = 0x7f030002;
		public static final int custom_action_bar = 0x7f030003;
		public static final int custom_applist_action_bar = 0x7f030004;
		public static final int item_toplayer = 0x7f030005;
		public static final int searchview = 0x7f030006;
	}

	public static final class string {
		public static final int add = 0x7f070009;
		public static final int app_name = 0x7f070000;
		public static final int cancel = 0x7f07000b;
		public static final int cancel_task = 0x7f070014;
		public static final int download = 0x7f07000a;
		public static final int download_fail = 0x7f070015;
		public static final int edit_default = 0x7f070001;
		public static final int empty_message = 0x7f070005;
		public static final int gionee_gou = 0x7f070006;
		public static final int gionee_gou_cod = 0x7f070008;
		public static final int gionee_gou_goods = 0x7f070007;
		public static final int install = 0x7f07000c;
		public static final int install_fail = 0x7f070012;
		public static final int install_success = 0x7f070011;
		public static final int installed = 0x7f07000d;
		public static final int load_fail = 0x7f070017;
		public static final int loading = 0x7f070004;
		public static final int no_input = 0x7f070003;
		public static final int no_net = 0x7f070010;
		public static final int no_room_hint = 0x7f07000f;
		public static final int no_space_room = 0x7f070016;
		public static final int package_name_error = 0x7f070019;
		public static final int search = 0x7f070002;
		public static final int shut_usb = 0x7f070018;
		public static final int size = 0x7f070013;
		public static final int update_latest = 0x7f07001a;
		public static final int wait = 0x7f07000e;
	}

	public static final class style {
		public static final int GnEmptyTheme = 0x7f080000;
		public static final int GnOpenClose = 0x7f080001;
		public static final int ProgressStyle = 0x7f080002;
	}

	public static final class anim {
		public static final int gn_progress_style = 0x7f040000;
	}
}
