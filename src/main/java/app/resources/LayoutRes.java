/*
 * Holds int constants that begin with 0x7f0a, distinct and in ascending order. As compile-time
 * constants they are copied into any class that reads them, so a changed value only takes effect
 * once those readers are rebuilt.
 */
package app.resources;

public final class LayoutRes
{
    public static final int about = 0x7f0a0000;
    public static final int about_paired = 0x7f0a0001;
    public static final int activity_job_statistic = 0x7f0a0006;
    public static final int jobitem = 0x7f0a0023;
    public static final int nfc_interaction_toast = 0x7f0a0037;
    /**
     * From notification_action through notification_template_part_time, the values run
     * consecutively from 0x3a to 0x48, fifteen entries with no gap.
     */
    public static final int notification_action = 0x7f0a003a;
    public static final int notification_action_tombstone = 0x7f0a003b;
    public static final int notification_media_action = 0x7f0a003c;
    public static final int notification_media_cancel_action = 0x7f0a003d;
    public static final int notification_template_big_media = 0x7f0a003e;
    public static final int notification_template_big_media_custom = 0x7f0a003f;
    public static final int notification_template_big_media_narrow = 0x7f0a0040;
    public static final int notification_template_big_media_narrow_custom = 0x7f0a0041;
    public static final int notification_template_custom_big = 0x7f0a0042;
    public static final int notification_template_icon_group = 0x7f0a0043;
    public static final int notification_template_lines_media = 0x7f0a0044;
    public static final int notification_template_media = 0x7f0a0045;
    public static final int notification_template_media_custom = 0x7f0a0046;
    public static final int notification_template_part_chronometer = 0x7f0a0047;
    public static final int notification_template_part_time = 0x7f0a0048;
    public static final int pin_protect_dlg = 0x7f0a005a;
    /**
     * Worked value: 0x7f0a005b is 2131361792 plus 91, or 2131361883.
     */
    public static final int protection = 0x7f0a005b;
}
