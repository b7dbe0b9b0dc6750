/*
 * Supplies fixed int identifiers for other code to read by name, such as R2.Id.title, and pass on.
 * They are grouped by kind into the nested classes Id, Layout and Drawable. Nothing here looks a
 * value up, validates it or changes it after class initialization, and there are no methods and no
 * shared mutable state. Most fields take a literal and so are compile-time constants. Five are
 * blank finals filled in by a static block at the end of their class, which changes how and when
 * callers see them.
 */
package com.mikepenz.resources;

/**
 * Has no members of its own beyond the three nested classes. Each nested class is static, so a
 * field is reached as R2.Layout.name without any R2 instance, and final keeps all four classes
 * from being subclassed.
 */
public final class R2 {
    /**
     * Values ascend strictly in declared order, including the two assigned in the static block
     * below, so no two Id fields share a value. Every Id value lies above every Drawable value and
     * below every Layout value, so a number from one nested class never equals one from another.
     * Neighbours are not contiguous: 2131296299 for action_mode_close_button is followed by
     * 2131296316 for action_text. No value can therefore be derived from another by adding an
     * offset.
     */
    public static final class Id {
        /**
         * Each field initialized straight from a literal is a constant variable. javac copies its
         * value into every class that uses it, so those callers keep the old number until they are
         * recompiled, and reading it does not load or initialize Id. It may also serve as a switch
         * case label or an annotation element value.
         */
        public static final int action0 = 2131296279;
        public static final int action_bar = 2131296282;
        public static final int action_bar_activity_content = 2131296283;
        public static final int action_bar_container = 2131296284;
        public static final int action_bar_root = 2131296285;
        public static final int action_bar_spinner = 2131296286;
        public static final int action_bar_subtitle = 2131296287;
        public static final int action_bar_title = 2131296288;
        public static final int action_container = 2131296290;
        public static final int action_context_bar = 2131296291;
        public static final int action_divider = 2131296292;
        public static final int action_image = 2131296294;
        public static final int action_menu_divider = 2131296295;
        public static final int action_menu_presenter = 2131296296;
        public static final int action_mode_bar = 2131296297;
        public static final int action_mode_bar_stub = 2131296298;
        public static final int action_mode_close_button = 2131296299;
        public static final int action_text = 2131296316;
        public static final int actions = 2131296317;
        public static final int activity_chooser_view_content = 2131296319;
        public static final int add = 2131296321;
        public static final int alertTitle = 2131296326;
        public static final int always = 2131296329;
        public static final int beginning = 2131296348;
        public static final int bottom = 2131296359;
        public static final int buttonPanel = 2131296367;
        public static final int cancel_action = 2131296369;
        public static final int checkbox = 2131296387;
        public static final int chronometer = 2131296391;
        public static final int collapseActionView = 2131296395;
        public static final int contentPanel = 2131296438;
        public static final int custom = 2131296445;
        public static final int customPanel = 2131296446;
        public static final int decor_content_parent = 2131296448;
        public static final int default_activity_button = 2131296449;
        public static final int disableHome = 2131296458;
        public static final int edit_query = 2131296472;
        public static final int end = 2131296487;
        public static final int end_padder = 2131296488;
        public static final int expand_activities_button = 2131296495;
        public static final int expanded_menu = 2131296496;
        public static final int home = 2131296528;
        public static final int homeAsUp = 2131296529;
        public static final int icon = 2131296531;
        public static final int icon_group = 2131296532;
        public static final int iconics_tag_id = 2131296534;
        public static final int ifRoom = 2131296535;
        public static final int image = 2131296536;
        public static final int info = 2131296543;
        public static final int line1 = 2131296630;
        public static final int line3 = 2131296631;
        public static final int listMode = 2131296642;
        public static final int list_item = 2131296646;
        public static final int media_actions = 2131296659;
        /**
         * Declared blank final with no initializer, so Java's definite-assignment rules require
         * the static block at the end of Id to assign it exactly once. It is not a constant
         * expression, so callers read the stored field at run time, and R2.Id.menu_badge cannot be
         * used as a switch case label.
         */
        public static final int menu_badge;
        /**
         * Follows the same blank-final arrangement as menu_badge, and the static block gives it
         * the value one above menu_badge.
         */
        public static final int menu_badge_icon;
        public static final int middle = 2131296667;
        public static final int multiply = 2131296669;
        public static final int never = 2131296674;
        public static final int none = 2131296679;
        public static final int normal = 2131296680;
        public static final int notification_background = 2131296681;
        public static final int notification_main_column = 2131296682;
        public static final int notification_main_column_container = 2131296683;
        public static final int parentPanel = 2131296696;
        public static final int progress_circular = 2131296751;
        public static final int progress_horizontal = 2131296752;
        public static final int radio = 2131296756;
        public static final int right_icon = 2131296784;
        public static final int right_side = 2131296787;
        public static final int screen = 2131296794;
        public static final int scrollIndicatorDown = 2131296796;
        public static final int scrollIndicatorUp = 2131296797;
        public static final int scrollView = 2131296798;
        public static final int search_badge = 2131296805;
        public static final int search_bar = 2131296806;
        public static final int search_button = 2131296807;
        public static final int search_close_btn = 2131296808;
        public static final int search_edit_frame = 2131296809;
        public static final int search_go_btn = 2131296810;
        public static final int search_mag_icon = 2131296811;
        public static final int search_plate = 2131296812;
        public static final int search_src_text = 2131296813;
        public static final int search_voice_btn = 2131296814;
        public static final int select_dialog_listview = 2131296817;
        public static final int shortcut = 2131296825;
        public static final int showCustom = 2131296826;
        public static final int showHome = 2131296827;
        public static final int showTitle = 2131296828;
        public static final int spacer = 2131296841;
        public static final int split_action_bar = 2131296843;
        public static final int src_atop = 2131296846;
        public static final int src_in = 2131296847;
        public static final int src_over = 2131296848;
        public static final int status_bar_latest_event_content = 2131296853;
        public static final int submenuarrow = 2131296856;
        public static final int submit_area = 2131296857;
        public static final int tabMode = 2131296860;
        public static final int text = 2131296862;
        public static final int text2 = 2131296863;
        public static final int textSpacerNoButtons = 2131296864;
        public static final int textSpacerNoTitle = 2131296865;
        public static final int time = 2131296881;
        public static final int title = 2131296883;
        public static final int titleDividerNoCustom = 2131296884;
        public static final int title_template = 2131296885;
        public static final int top = 2131296887;
        public static final int topPanel = 2131296888;
        public static final int up = 2131296921;
        public static final int useLogo = 2131296922;
        public static final int withText = 2131296933;
        /**
         * Last field and largest Id value at 2131296934. With action0 at 2131296279 as the
         * smallest, every Id value falls inside that span, including the two assigned in the
         * static block.
         */
        public static final int wrap_content = 2131296934;

        static {
            // Runs once, when Id is first initialized. It assigns 2131296660 and 2131296661, which
            // sit between media_actions at 2131296659 and middle at 2131296667, so the ascending
            // order of Id still holds. Deleting either assignment stops the class from compiling,
            // since a blank static final must be definitely assigned.
            menu_badge = 2131296660;
            menu_badge_icon = 2131296661;
        }
    }

    /**
     * Values ascend in declared order from 2131492864 to 2131493048, above every Id and Drawable
     * value. The first block, abc_action_bar_title_item through abc_select_dialog_material, steps
     * by exactly one from 2131492864 to 2131492890. The sequence then jumps to 2131493007 for the
     * two fields assigned in the static block.
     */
    public static final class Layout {
        public static final int abc_action_bar_title_item = 2131492864;
        public static final int abc_action_bar_up_container = 2131492865;
        public static final int abc_action_bar_view_list_nav_layout = 2131492866;
        public static final int abc_action_menu_item_layout = 2131492867;
        public static final int abc_action_menu_layout = 2131492868;
        public static final int abc_action_mode_bar = 2131492869;
        public static final int abc_action_mode_close_item_material = 2131492870;
        public static final int abc_activity_chooser_view = 2131492871;
        public static final int abc_activity_chooser_view_list_item = 2131492872;
        public static final int abc_alert_dialog_button_bar_material = 2131492873;
        public static final int abc_alert_dialog_material = 2131492874;
        public static final int abc_alert_dialog_title_material = 2131492875;
        public static final int abc_dialog_title_material = 2131492876;
        public static final int abc_expanded_menu_layout = 2131492877;
        public static final int abc_list_menu_item_checkbox = 2131492878;
        public static final int abc_list_menu_item_icon = 2131492879;
        public static final int abc_list_menu_item_layout = 2131492880;
        public static final int abc_list_menu_item_radio = 2131492881;
        public static final int abc_popup_menu_header_item_layout = 2131492882;
        public static final int abc_popup_menu_item_layout = 2131492883;
        public static final int abc_screen_content_include = 2131492884;
        public static final int abc_screen_simple = 2131492885;
        public static final int abc_screen_simple_overlay_action_mode = 2131492886;
        public static final int abc_screen_toolbar = 2131492887;
        public static final int abc_search_dropdown_item_icons_2line = 2131492888;
        public static final int abc_search_view = 2131492889;
        public static final int abc_select_dialog_material = 2131492890;
        /**
         * Blank final like the badge fields in Id, so it is fetched at run time and is barred from
         * switch labels and annotation values. Its value comes from the static block at the end of
         * Layout.
         */
        public static final int menu_action_item_badge;
        public static final int menu_action_item_badge_large;
        /**
         * Starts a second run of consecutive values, 2131493016 through 2131493030 at
         * notification_template_part_time. Each of these fifteen entries is one more than the line
         * above it.
         */
        public static final int notification_action = 2131493016;
        public static final int notification_action_tombstone = 2131493017;
        public static final int notification_media_action = 2131493018;
        public static final int notification_media_cancel_action = 2131493019;
        public static final int notification_template_big_media = 2131493020;
        public static final int notification_template_big_media_custom = 2131493021;
        public static final int notification_template_big_media_narrow = 2131493022;
        public static final int notification_template_big_media_narrow_custom = 2131493023;
        public static final int notification_template_custom_big = 2131493024;
        public static final int notification_template_icon_group = 2131493025;
        public static final int notification_template_lines_media = 2131493026;
        public static final int notification_template_media = 2131493027;
        public static final int notification_template_media_custom = 2131493028;
        public static final int notification_template_part_chronometer = 2131493029;
        public static final int notification_template_part_time = 2131493030;
        /**
         * After the jump past 2131493030, these three resume at 2131493036 and again step by one.
         * support_simple_spinner_dropdown_item below is the largest Layout value.
         */
        public static final int select_dialog_item_material = 2131493036;
        public static final int select_dialog_multichoice_material = 2131493037;
        public static final int select_dialog_singlechoice_material = 2131493038;
        public static final int support_simple_spinner_dropdown_item = 2131493048;

        static {
            // Assigns 2131493007 and 2131493008, which fall after abc_select_dialog_material at
            // 2131492890 and before notification_action at 2131493016, so Layout stays in
            // ascending order once both are set. A read of either field first runs this block,
            // because neither is a compile-time constant.
            menu_action_item_badge = 2131493007;
            menu_action_item_badge_large = 2131493008;
        }
    }

    /**
     * Lowest-valued group, 2131230726 to 2131231870, entirely below Id and Layout. The abc_
     * entries form an unbroken run stepping by one from abc_ab_share_pack_mtrl_alpha at 2131230726
     * to abc_vector_test at 2131230808. The statically assigned action_item_badge continues that
     * run at 2131230809.
     */
    public static final class Drawable {
        public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
        public static final int abc_action_bar_item_background_material = 2131230727;
        public static final int abc_btn_borderless_material = 2131230728;
        public static final int abc_btn_check_material = 2131230729;
        public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;
        public static final int abc_btn_colored_material = 2131230732;
        public static final int abc_btn_default_mtrl_shape = 2131230733;
        public static final int abc_btn_radio_material = 2131230734;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
        public static final int abc_cab_background_internal_bg = 2131230739;
        public static final int abc_cab_background_top_material = 2131230740;
        public static final int abc_cab_background_top_mtrl_alpha = 2131230741;
        public static final int abc_control_background_material = 2131230742;
        public static final int abc_dialog_material_background = 2131230743;
        public static final int abc_edit_text_material = 2131230744;
        public static final int abc_ic_ab_back_material = 2131230745;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;
        public static final int abc_ic_clear_material = 2131230747;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
        public static final int abc_ic_go_search_api_material = 2131230749;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;
        public static final int abc_ic_menu_overflow_material = 2131230752;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;
        public static final int abc_ic_search_api_material = 2131230756;
        public static final int abc_ic_star_black_16dp = 2131230757;
        public static final int abc_ic_star_black_36dp = 2131230758;
        public static final int abc_ic_star_black_48dp = 2131230759;
        public static final int abc_ic_star_half_black_16dp = 2131230760;
        public static final int abc_ic_star_half_black_36dp = 2131230761;
        public static final int abc_ic_star_half_black_48dp = 2131230762;
        public static final int abc_ic_voice_search_api_material = 2131230763;
        public static final int abc_item_background_holo_dark = 2131230764;
        public static final int abc_item_background_holo_light = 2131230765;
        public static final int abc_list_divider_mtrl_alpha = 2131230766;
        public static final int abc_list_focused_holo = 2131230767;
        public static final int abc_list_longpressed_holo = 2131230768;
        public static final int abc_list_pressed_holo_dark = 2131230769;
        public static final int abc_list_pressed_holo_light = 2131230770;
        public static final int abc_list_selector_background_transition_holo_dark = 2131230771;
        public static final int abc_list_selector_background_transition_holo_light = 2131230772;
        public static final int abc_list_selector_disabled_holo_dark = 2131230773;
        public static final int abc_list_selector_disabled_holo_light = 2131230774;
        public static final int abc_list_selector_holo_dark = 2131230775;
        public static final int abc_list_selector_holo_light = 2131230776;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230777;
        public static final int abc_popup_background_mtrl_mult = 2131230778;
        public static final int abc_ratingbar_indicator_material = 2131230779;
        public static final int abc_ratingbar_material = 2131230780;
        public static final int abc_ratingbar_small_material = 2131230781;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131230782;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230783;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230784;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131230785;
        public static final int abc_scrubber_track_mtrl_alpha = 2131230786;
        public static final int abc_seekbar_thumb_material = 2131230787;
        public static final int abc_seekbar_tick_mark_material = 2131230788;
        public static final int abc_seekbar_track_material = 2131230789;
        public static final int abc_spinner_mtrl_am_alpha = 2131230790;
        public static final int abc_spinner_textfield_background_material = 2131230791;
        public static final int abc_switch_thumb_material = 2131230792;
        public static final int abc_switch_track_mtrl_alpha = 2131230793;
        public static final int abc_tab_indicator_material = 2131230794;
        public static final int abc_tab_indicator_mtrl_alpha = 2131230795;
        public static final int abc_text_cursor_material = 2131230796;
        public static final int abc_text_select_handle_left_mtrl_dark = 2131230797;
        public static final int abc_text_select_handle_left_mtrl_light = 2131230798;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131230799;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131230800;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131230801;
        public static final int abc_text_select_handle_right_mtrl_light = 2131230802;
        public static final int abc_textfield_activated_mtrl_alpha = 2131230803;
        public static final int abc_textfield_default_mtrl_alpha = 2131230804;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131230805;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131230806;
        public static final int abc_textfield_search_material = 2131230807;
        public static final int abc_vector_test = 2131230808;
        /**
         * The only blank final in Drawable. Until the static block at the end of the class runs,
         * it is unassigned, and code reading it triggers that initialization first.
         */
        public static final int action_item_badge;
        /**
         * Values jump here from 2131230809 to 2131231858. The notification group then steps by
         * one, except between notification_bg_normal_pressed at 2131231864 and
         * notification_icon_background at 2131231866.
         */
        public static final int notification_action_background = 2131231858;
        public static final int notification_bg = 2131231859;
        public static final int notification_bg_low = 2131231860;
        public static final int notification_bg_low_normal = 2131231861;
        public static final int notification_bg_low_pressed = 2131231862;
        public static final int notification_bg_normal = 2131231863;
        public static final int notification_bg_normal_pressed = 2131231864;
        public static final int notification_icon_background = 2131231866;
        public static final int notification_template_icon_bg = 2131231867;
        public static final int notification_template_icon_low_bg = 2131231868;
        public static final int notification_tile_bg = 2131231869;
        public static final int notify_panel_notification_icon_bg = 2131231870;

        static {
            // Sets action_item_badge to 2131230809, one past abc_vector_test. Code compiled
            // against this field reads the stored value rather than an inlined copy, so a changed
            // number here reaches those callers without recompiling them, unlike the
            // literal-initialized fields above.
            action_item_badge = 2131230809;
        }
    }
}
