/*
 * Holds named int constants for drawable entries, each a compile-time constant that the Java
 * compiler copies into any class that reads it, so a changed value only reaches callers once they
 * are recompiled. The class has no methods or state and is read only through its static fields.
 * Values rise strictly in the same order as the names sort, from 2131230874 up to 2131231088, so
 * no two fields share a value. The whole range lies below the one used by LayoutResources, so a
 * drawable number never equals a layout number even though both are plain int.
 */
package support.resources;

public final class DrawableResources {

    /**
     * Lowest value in the class; the following fields count up by one each, so
     * abc_ab_share_pack_mtrl_alpha (2131230874) is three below abc_btn_check_material
     * (2131230877).
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230874;

    public static final int abc_action_bar_item_background_material = 2131230875;

    public static final int abc_btn_borderless_material = 2131230876;

    public static final int abc_btn_check_material = 2131230877;

    /**
     * Sits one above abc_btn_check_material and keeps the step of one: 2131230877 plus 1 gives
     * 2131230878.
     */
    public static final int abc_btn_check_material_anim = 2131230878;

    public static final int abc_btn_check_to_on_mtrl_000 = 2131230879;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131230880;

    public static final int abc_btn_colored_material = 2131230881;

    public static final int abc_btn_default_mtrl_shape = 2131230882;

    public static final int abc_btn_radio_material = 2131230883;

    public static final int abc_btn_radio_material_anim = 2131230884;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230885;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230886;

    /**
     * The numeric suffixes in these two names play no part in the values: 00001 and 00012 still
     * map to the consecutive numbers 2131230887 and 2131230888.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230887;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230888;

    public static final int abc_cab_background_internal_bg = 2131230889;

    public static final int abc_cab_background_top_material = 2131230890;

    public static final int abc_cab_background_top_mtrl_alpha = 2131230891;

    public static final int abc_control_background_material = 2131230892;

    public static final int abc_dialog_material_background = 2131230893;

    public static final int abc_edit_text_material = 2131230894;

    public static final int abc_ic_ab_back_material = 2131230895;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230896;

    public static final int abc_ic_clear_material = 2131230897;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230898;

    public static final int abc_ic_go_search_api_material = 2131230899;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230900;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230901;

    public static final int abc_ic_menu_overflow_material = 2131230902;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230903;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230904;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131230905;

    public static final int abc_ic_search_api_material = 2131230906;

    public static final int abc_ic_star_black_16dp = 2131230907;

    public static final int abc_ic_star_black_36dp = 2131230908;

    public static final int abc_ic_star_black_48dp = 2131230909;

    public static final int abc_ic_star_half_black_16dp = 2131230910;

    public static final int abc_ic_star_half_black_36dp = 2131230911;

    public static final int abc_ic_star_half_black_48dp = 2131230912;

    /**
     * Last value of the first unbroken run; the next field is 2131230915, so 2131230914 is not
     * used anywhere in this class.
     */
    public static final int abc_ic_voice_search_api_material = 2131230913;

    /**
     * A field sorted between abc_ic_voice_search_api_material and this one could only take
     * 2131230914 without breaking the ascending order.
     */
    public static final int abc_item_background_holo_dark = 2131230915;

    public static final int abc_item_background_holo_light = 2131230916;

    public static final int abc_list_divider_material = 2131230917;

    public static final int abc_list_divider_mtrl_alpha = 2131230918;

    public static final int abc_list_focused_holo = 2131230919;

    public static final int abc_list_longpressed_holo = 2131230920;

    public static final int abc_list_pressed_holo_dark = 2131230921;

    public static final int abc_list_pressed_holo_light = 2131230922;

    public static final int abc_list_selector_background_transition_holo_dark = 2131230923;

    public static final int abc_list_selector_background_transition_holo_light = 2131230924;

    public static final int abc_list_selector_disabled_holo_dark = 2131230925;

    public static final int abc_list_selector_disabled_holo_light = 2131230926;

    public static final int abc_list_selector_holo_dark = 2131230927;

    public static final int abc_list_selector_holo_light = 2131230928;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230929;

    public static final int abc_popup_background_mtrl_mult = 2131230930;

    public static final int abc_ratingbar_indicator_material = 2131230931;

    public static final int abc_ratingbar_material = 2131230932;

    public static final int abc_ratingbar_small_material = 2131230933;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230934;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230935;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230936;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131230937;

    public static final int abc_scrubber_track_mtrl_alpha = 2131230938;

    public static final int abc_seekbar_thumb_material = 2131230939;

    public static final int abc_seekbar_tick_mark_material = 2131230940;

    public static final int abc_seekbar_track_material = 2131230941;

    public static final int abc_spinner_mtrl_am_alpha = 2131230942;

    public static final int abc_spinner_textfield_background_material = 2131230943;

    public static final int abc_switch_thumb_material = 2131230944;

    public static final int abc_switch_track_mtrl_alpha = 2131230945;

    public static final int abc_tab_indicator_material = 2131230946;

    public static final int abc_tab_indicator_mtrl_alpha = 2131230947;

    public static final int abc_text_cursor_material = 2131230948;

    public static final int abc_text_select_handle_left_mtrl_dark = 2131230949;

    public static final int abc_text_select_handle_left_mtrl_light = 2131230950;

    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230951;

    public static final int abc_text_select_handle_middle_mtrl_light = 2131230952;

    public static final int abc_text_select_handle_right_mtrl_dark = 2131230953;

    public static final int abc_text_select_handle_right_mtrl_light = 2131230954;

    public static final int abc_textfield_activated_mtrl_alpha = 2131230955;

    public static final int abc_textfield_default_mtrl_alpha = 2131230956;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230957;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131230958;

    public static final int abc_textfield_search_material = 2131230959;

    /**
     * Ends the run of names starting with abc; the next value jumps from 2131230960 to 2131230971,
     * leaving ten numbers unassigned here.
     */
    public static final int abc_vector_test = 2131230960;

    /**
     * Values continue by one through btn_radio_on_to_off_mtrl_animation, eight fields from
     * 2131230971 to 2131230978.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230971;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230972;

    public static final int btn_checkbox_unchecked_mtrl = 2131230973;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230974;

    public static final int btn_radio_off_mtrl = 2131230975;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131230976;

    public static final int btn_radio_on_mtrl = 2131230977;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131230978;

    /**
     * Jumps 73 above the last btn entry (2131230978 to 2131231051); eleven notification entries
     * then follow consecutively up to 2131231061.
     */
    public static final int notification_action_background = 2131231051;

    public static final int notification_bg = 2131231052;

    public static final int notification_bg_low = 2131231053;

    public static final int notification_bg_low_normal = 2131231054;

    public static final int notification_bg_low_pressed = 2131231055;

    public static final int notification_bg_normal = 2131231056;

    public static final int notification_bg_normal_pressed = 2131231057;

    public static final int notification_icon_background = 2131231058;

    public static final int notification_template_icon_bg = 2131231059;

    public static final int notification_template_icon_low_bg = 2131231060;

    public static final int notification_tile_bg = 2131231061;

    /**
     * Skips 2131231062, landing two above notification_tile_bg at 2131231061.
     */
    public static final int notify_panel_notification_icon_bg = 2131231063;

    /**
     * Jumps from 2131231063 to 2131231087, a step of 24; the two tooltip fields then take adjacent
     * values.
     */
    public static final int tooltip_frame_dark = 2131231087;

    /**
     * Highest value in the class; 2131231088 minus 2131230874 is 214, so the span holds 215
     * numbers for 108 fields.
     */
    public static final int tooltip_frame_light = 2131231088;
}
