/*
 * Holds int constants that all begin with 0x7f08 and are distinct. The list mixes two runs: the
 * first climbs in the low bytes from 0x08 to 0xff, then a second ascending run starts again at
 * 0x11 and reaches 0x15a, followed by one lower value. Comparisons against these constants use
 * only their values, so the listing order has no effect. Only a duplicate value would make two
 * names indistinguishable.
 */
package app.resources;

public final class IdRes
{
    /**
     * Worked value: 0x7f080008 is 2131230720 plus 8, or 2131230728.
     */
    public static final int about_ait = 0x7f080008;
    public static final int about_project = 0x7f08000a;
    public static final int about_text = 0x7f08000b;
    public static final int about_version = 0x7f08000c;
    public static final int chk_analytics = 0x7f080044;
    public static final int dbg_job = 0x7f080051;
    public static final int description = 0x7f080054;
    public static final int interval = 0x7f08008c;
    public static final int job_id = 0x7f080090;
    public static final int lastRun = 0x7f080091;
    public static final int list = 0x7f080097;
    public static final int maxDelay = 0x7f0800be;
    public static final int pin = 0x7f0800f5;
    public static final int protection_desc = 0x7f0800fd;
    public static final int protection_pw = 0x7f0800fe;
    public static final int protection_pw_label = 0x7f0800ff;
    /**
     * The second run starts here at low byte 0x11, below most of the run above it. Even so, no
     * value repeats one from that run; the closest pairs, such as chk_analytics at 0x44 and
     * chronometer at 0x45, differ by one.
     */
    public static final int action0 = 0x7f080011;
    public static final int action_container = 0x7f080012;
    public static final int action_divider = 0x7f080013;
    public static final int action_image = 0x7f080014;
    public static final int action_text = 0x7f080015;
    public static final int actions = 0x7f080016;
    public static final int adjust_height = 0x7f080017;
    public static final int adjust_width = 0x7f080018;
    public static final int async = 0x7f08001c;
    public static final int auto = 0x7f08001d;
    public static final int blocking = 0x7f080029;
    public static final int bottom = 0x7f08002c;
    public static final int cancel_action = 0x7f08003c;
    public static final int chronometer = 0x7f080045;
    public static final int dark = 0x7f080050;
    public static final int end = 0x7f080063;
    public static final int end_padder = 0x7f080064;
    public static final int forever = 0x7f080078;
    public static final int icon = 0x7f080088;
    public static final int icon_group = 0x7f080089;
    public static final int icon_only = 0x7f08008a;
    public static final int info = 0x7f08008b;
    public static final int italic = 0x7f08008e;
    public static final int item_touch_helper_previous_elevation = 0x7f08008f;
    public static final int left = 0x7f080093;
    public static final int light = 0x7f080094;
    public static final int line1 = 0x7f080095;
    public static final int line3 = 0x7f080096;
    public static final int media_actions = 0x7f0800c7;
    public static final int nfcInteractionToastImage = 0x7f0800d4;
    public static final int nfcInteractionToastLayout = 0x7f0800d5;
    public static final int nfcInteractionToastText = 0x7f0800d6;
    public static final int none = 0x7f0800d8;
    public static final int normal = 0x7f0800d9;
    public static final int notification_background = 0x7f0800db;
    public static final int notification_main_column = 0x7f0800dc;
    public static final int notification_main_column_container = 0x7f0800dd;
    public static final int right = 0x7f080111;
    public static final int right_icon = 0x7f080112;
    public static final int right_side = 0x7f080113;
    public static final int standard = 0x7f080122;
    public static final int start = 0x7f080123;
    public static final int status_bar_latest_event_content = 0x7f080125;
    /**
     * The three tag_ entries take the consecutive values 0x13b, 0x13c and 0x13d, and text, text2,
     * time and title continue without a gap up to 0x141.
     */
    public static final int tag_transition_group = 0x7f08013b;
    public static final int tag_unhandled_key_event_manager = 0x7f08013c;
    public static final int tag_unhandled_key_listeners = 0x7f08013d;
    public static final int text = 0x7f08013e;
    public static final int text2 = 0x7f08013f;
    public static final int time = 0x7f080140;
    public static final int title = 0x7f080141;
    public static final int top = 0x7f080144;
    /**
     * At 0x15a this is the largest value in the class, and the next entry, 0x147, falls back below
     * it, so the run ends out of order.
     */
    public static final int wide = 0x7f08015a;
    public static final int tv_containing_autocommit = 0x7f080147;
}
