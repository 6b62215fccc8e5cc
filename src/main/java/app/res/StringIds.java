/*
 * Names fixed int identifiers for strings, all sharing the upper bits 0x7F0E with distinct low 16
 * bits. The class has only static final int constants, so it carries no state and no methods.
 */
package app.res;

public final class StringIds {
    /**
     * The first 27 fields run contiguously from 0x7F0E0000 to 0x7F0E001A, one per line in
     * declaration order. Within this block, the next field's ID is always one higher.
     */
    public static final int abc_action_bar_home_description = 0x7F0E0000;
    public static final int abc_action_bar_up_description = 0x7F0E0001;
    public static final int abc_action_menu_overflow_description = 0x7F0E0002;
    public static final int abc_action_mode_done = 0x7F0E0003;
    public static final int abc_activity_chooser_view_see_all = 0x7F0E0004;
    public static final int abc_activitychooserview_choose_application = 0x7F0E0005;
    public static final int abc_capital_off = 0x7F0E0006;
    public static final int abc_capital_on = 0x7F0E0007;
    public static final int abc_menu_alt_shortcut_label = 0x7F0E0008;
    public static final int abc_menu_ctrl_shortcut_label = 0x7F0E0009;
    public static final int abc_menu_delete_shortcut_label = 0x7F0E000A;
    public static final int abc_menu_enter_shortcut_label = 0x7F0E000B;
    public static final int abc_menu_function_shortcut_label = 0x7F0E000C;
    public static final int abc_menu_meta_shortcut_label = 0x7F0E000D;
    public static final int abc_menu_shift_shortcut_label = 0x7F0E000E;
    public static final int abc_menu_space_shortcut_label = 0x7F0E000F;
    public static final int abc_menu_sym_shortcut_label = 0x7F0E0010;
    public static final int abc_prepend_shortcut_label = 0x7F0E0011;
    public static final int abc_search_hint = 0x7F0E0012;
    public static final int abc_searchview_description_clear = 0x7F0E0013;
    public static final int abc_searchview_description_query = 0x7F0E0014;
    public static final int abc_searchview_description_search = 0x7F0E0015;
    public static final int abc_searchview_description_submit = 0x7F0E0016;
    public static final int abc_searchview_description_voice = 0x7F0E0017;
    public static final int abc_shareactionprovider_share_with = 0x7F0E0018;
    public static final int abc_shareactionprovider_share_with_application = 0x7F0E0019;
    public static final int abc_toolbar_collapse_description = 0x7F0E001A;
    /**
     * The values jump from 0x001A to 0x7F0E008F, and no field here holds anything in between.
     * Arithmetic on neighbouring IDs is therefore not valid past the block above.
     */
    public static final int search_menu_title = 0x7F0E008F;
    /**
     * At 0x7F0E0097 this is the largest value in the class, eight above search_menu_title.
     */
    public static final int status_bar_notification_info_overflow = 0x7F0E0097;
}
