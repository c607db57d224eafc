/*
 * Holds int constants that all begin with 0x7f06, each one distinct and listed in ascending order.
 * Each is a static final int with a constant initializer, so Java copies its value into every
 * class that reads it. A changed number here therefore only takes effect in those classes once
 * they are recompiled.
 */
package app.resources;

public final class DimenRes
{
    /**
     * Worked value: 0x7f06000a is 2131099648 plus 10, or 2131099658 in decimal, which is the form
     * a logged int shows.
     */
    public static final int compat_button_inset_horizontal_material = 0x7f06000a;
    public static final int compat_button_inset_vertical_material = 0x7f06000b;
    public static final int compat_button_padding_horizontal_material = 0x7f06000c;
    public static final int compat_button_padding_vertical_material = 0x7f06000d;
    public static final int compat_control_corner_material = 0x7f06000e;
    public static final int compat_notification_large_icon_max_height = 0x7f06000f;
    public static final int compat_notification_large_icon_max_width = 0x7f060010;
    public static final int dialog_margin = 0x7f060012;
    public static final int dialog_space = 0x7f060013;
    public static final int fastscroll_default_thickness = 0x7f060016;
    public static final int fastscroll_margin = 0x7f060017;
    public static final int fastscroll_minimum_range = 0x7f060018;
    public static final int height_divider = 0x7f060019;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f06001a;
    public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f06001b;
    public static final int item_touch_helper_swipe_escape_velocity = 0x7f06001c;
    /**
     * These constants can serve as switch case labels, which compile only while their values stay
     * distinct, as they are across this class.
     */
    public static final int margin_divider = 0x7f060025;
    public static final int notification_action_icon_size = 0x7f06002b;
    public static final int notification_action_text_size = 0x7f06002c;
    public static final int notification_big_circle_margin = 0x7f06002d;
    public static final int notification_content_margin_start = 0x7f06002e;
    public static final int notification_large_icon_height = 0x7f06002f;
    public static final int notification_large_icon_width = 0x7f060030;
    public static final int notification_main_column_padding_top = 0x7f060031;
    public static final int notification_media_narrow_margin = 0x7f060032;
    public static final int notification_right_icon_size = 0x7f060033;
    public static final int notification_right_side_padding_top = 0x7f060034;
    public static final int notification_small_icon_background_padding = 0x7f060035;
    public static final int notification_small_icon_size_as_large = 0x7f060036;
    public static final int notification_subtext_size = 0x7f060037;
    public static final int notification_top_pad = 0x7f060038;
    public static final int notification_top_pad_large_text = 0x7f060039;
    public static final int set_pin_entry_margin_lr = 0x7f060047;
    /**
     * The top byte 0x7f is below 0x80, so this value and every other one here stays positive as a
     * signed int.
     */
    public static final int text_margin = 0x7f06004c;
}
