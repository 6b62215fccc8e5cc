/*
 * Names fixed int identifiers for layouts, all sharing the upper bits 0x7F0B with distinct low 16
 * bits. Like the other tables it holds only static final int constants, so readers get the values
 * copied in when they are built and have no state or call order to respect.
 */
package app.res;

public final class LayoutIds {
    /**
     * Declaration order here does not follow value order. This field is 0x7F0B0000 and the next is
     * 0x0002, while 0x0001 appears further down at abc_action_bar_up_container. Likewise 0x0004 is
     * declared after 0x0005.
     */
    public static final int abc_action_bar_title_item = 0x7F0B0000;
    public static final int abc_action_menu_item_layout = 0x7F0B0002;
    public static final int abc_action_menu_layout = 0x7F0B0003;
    public static final int abc_action_mode_close_item_material = 0x7F0B0005;
    public static final int abc_action_mode_bar = 0x7F0B0004;
    public static final int abc_action_bar_up_container = 0x7F0B0001;
    /**
     * From here to abc_select_dialog_material, values run one per line from 0x7F0B0006 to
     * 0x7F0B001A. Together with the six fields above, that covers 0x0000 through 0x001A with no
     * hole.
     */
    public static final int abc_activity_chooser_view = 0x7F0B0006;
    public static final int abc_activity_chooser_view_list_item = 0x7F0B0007;
    public static final int abc_alert_dialog_button_bar_material = 0x7F0B0008;
    public static final int abc_alert_dialog_material = 0x7F0B0009;
    public static final int abc_alert_dialog_title_material = 0x7F0B000A;
    public static final int abc_cascading_menu_item_layout = 0x7F0B000B;
    public static final int abc_dialog_title_material = 0x7F0B000C;
    public static final int abc_expanded_menu_layout = 0x7F0B000D;
    public static final int abc_list_menu_item_checkbox = 0x7F0B000E;
    public static final int abc_list_menu_item_icon = 0x7F0B000F;
    public static final int abc_list_menu_item_layout = 0x7F0B0010;
    public static final int abc_list_menu_item_radio = 0x7F0B0011;
    public static final int abc_popup_menu_header_item_layout = 0x7F0B0012;
    public static final int abc_popup_menu_item_layout = 0x7F0B0013;
    public static final int abc_screen_content_include = 0x7F0B0014;
    public static final int abc_screen_simple = 0x7F0B0015;
    public static final int abc_screen_simple_overlay_action_mode = 0x7F0B0016;
    public static final int abc_screen_toolbar = 0x7F0B0017;
    public static final int abc_search_dropdown_item_icons_2line = 0x7F0B0018;
    public static final int abc_search_view = 0x7F0B0019;
    public static final int abc_select_dialog_material = 0x7F0B001A;
    /**
     * Six consecutive values, 0x7F0B003D through 0x7F0B0042. Of the values skipped after 0x001A,
     * only 0x001B and 0x0024 appear in this class, and both are declared below.
     */
    public static final int notification_action = 0x7F0B003D;
    public static final int notification_action_tombstone = 0x7F0B003E;
    public static final int notification_template_custom_big = 0x7F0B003F;
    public static final int notification_template_icon_group = 0x7F0B0040;
    public static final int notification_template_part_chronometer = 0x7F0B0041;
    public static final int notification_template_part_time = 0x7F0B0042;
    public static final int select_dialog_item_material = 0x7F0B0054;
    public static final int select_dialog_multichoice_material = 0x7F0B0055;
    public static final int select_dialog_singlechoice_material = 0x7F0B0056;
    /**
     * At 0x7F0B0024 this falls between the 0x001A and 0x003D runs, even though it is declared
     * after the higher 0x0054 to 0x0056 group.
     */
    public static final int custom_dialog = 0x7F0B0024;
    public static final int abc_tooltip = 0x7F0B001B;
    /**
     * 0x7F0B0058 is the largest layout value. No field holds 0x0057, which lies between it and
     * 0x0056.
     */
    public static final int support_simple_spinner_dropdown_item = 0x7F0B0058;
}
