/*
 * Holds int constants that all begin with 0x7f07. They are distinct from one another but not
 * listed in value order, so code that needs them sorted must sort them itself. The third byte,
 * 0x07, differs from the one used by each of the sibling constant holders, so no value here also
 * appears in one of those classes.
 */
package app.resources;

public final class DrawableRes
{
    /**
     * Worked value: 0x7f070020 is 2131165184 plus 32, or 2131165216.
     */
    public static final int bluetooth = 0x7f070020;
    /**
     * From here through common_google_signin_btn_text_light_normal_background, the values step by
     * exactly 1 from 0x7f070022 to 0x7f070034, giving nineteen consecutive ints.
     */
    public static final int common_full_open_on_phone = 0x7f070022;
    public static final int common_google_signin_btn_icon_dark = 0x7f070023;
    public static final int common_google_signin_btn_icon_dark_focused = 0x7f070024;
    public static final int common_google_signin_btn_icon_dark_normal = 0x7f070025;
    public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f070026;
    public static final int common_google_signin_btn_icon_disabled = 0x7f070027;
    public static final int common_google_signin_btn_icon_light = 0x7f070028;
    public static final int common_google_signin_btn_icon_light_focused = 0x7f070029;
    public static final int common_google_signin_btn_icon_light_normal = 0x7f07002a;
    public static final int common_google_signin_btn_icon_light_normal_background = 0x7f07002b;
    public static final int common_google_signin_btn_text_dark = 0x7f07002c;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f07002d;
    public static final int common_google_signin_btn_text_dark_normal = 0x7f07002e;
    public static final int common_google_signin_btn_text_dark_normal_background = 0x7f07002f;
    public static final int common_google_signin_btn_text_disabled = 0x7f070030;
    public static final int common_google_signin_btn_text_light = 0x7f070031;
    public static final int common_google_signin_btn_text_light_focused = 0x7f070032;
    public static final int common_google_signin_btn_text_light_normal = 0x7f070033;
    public static final int common_google_signin_btn_text_light_normal_background = 0x7f070034;
    /**
     * The order breaks here: error_74x74 ends in 0x51 and lock_52x52 in 0x5b, then the next two
     * drop back to 0x55 and 0x56, so a constant's position in the list says nothing about its
     * value.
     */
    public static final int error_74x74 = 0x7f070051;
    public static final int lock_52x52 = 0x7f07005b;
    public static final int googleg_disabled_color_18 = 0x7f070055;
    public static final int googleg_standard_color_18 = 0x7f070056;
    public static final int msmt_wf_frequ_high = 0x7f070098;
    public static final int msmt_wf_frequ_low = 0x7f070099;
    public static final int msmt_wf_undefined = 0x7f07009a;
    public static final int notification_action_background = 0x7f07009f;
    public static final int notification_bg = 0x7f0700a0;
    public static final int notification_bg_low = 0x7f0700a1;
    public static final int notification_bg_low_normal = 0x7f0700a2;
    public static final int notification_bg_low_pressed = 0x7f0700a3;
    public static final int notification_bg_normal = 0x7f0700a4;
    public static final int notification_bg_normal_pressed = 0x7f0700a5;
    public static final int notification_icon_background = 0x7f0700a6;
    public static final int notification_template_icon_bg = 0x7f0700a7;
    public static final int notification_template_icon_low_bg = 0x7f0700a8;
    public static final int notification_tile_bg = 0x7f0700a9;
    public static final int notify_panel_notification_icon_bg = 0x7f0700aa;
    public static final int sync_accepted = 0x7f0700bc;
    public static final int sync_discard = 0x7f0700bd;
    public static final int sync_fail = 0x7f0700be;
    public static final int sync_fail_cnt_exceed = 0x7f0700bf;
    public static final int sync_new = 0x7f0700c0;
    public static final int sync_ok = 0x7f0700c1;
    public static final int sync_uploading = 0x7f0700c3;
    public static final int timer_74x74 = 0x7f0700c5;
    public static final int toast_frame = 0x7f0700c6;
    /**
     * These last two entries end in 0x03 and 0x08, which makes them the smallest values in the
     * class even though they are listed at the end.
     */
    public static final int action_job_info = 0x7f070003;
    public static final int ait_logo_fading = 0x7f070008;
}
