/*
 * Holds a flat table of named int constants, one per field, with no methods and no mutable state;
 * callers read each field statically and use it as an opaque id. Values rise strictly in
 * declaration order across the whole class, so no two fields share a value and a reverse lookup by
 * value finds at most one name. Every field is a compile-time constant, so the Java compiler
 * copies its value into each class that reads it. Changing a number here therefore has no effect
 * on already compiled users until they are rebuilt.
 */
package app.ids;

/**
 * Final, with only static constant fields, so the class carries no instance state. Reading one of
 * these compile-time constants does not even trigger initialization of this class.
 */
public final class StringIds {
    /**
     * The upper-case group ascends with gaps, for example 2131689514 is followed by 2131689516.
     * One id can't be derived from a neighbour by adding one, so each must be referenced by name.
     */
    public static final int MDC_DIM_BEAT_PER_MIN = 2131689509;

    public static final int MDC_DIM_CENTI_M = 2131689510;

    public static final int MDC_DIM_DAY = 2131689511;

    public static final int MDC_DIM_DEGC = 2131689512;

    public static final int MDC_DIM_DIMLESS = 2131689513;

    public static final int MDC_DIM_FAHR = 2131689514;

    /**
     * The value 2131689515 is skipped just before this field, which is why arithmetic between
     * neighbouring ids is unreliable.
     */
    public static final int MDC_DIM_HR = 2131689516;

    public static final int MDC_DIM_INCH = 2131689517;

    public static final int MDC_DIM_INTL_UNIT = 2131689518;

    public static final int MDC_DIM_KCAL = 2131689519;

    public static final int MDC_DIM_KG_PER_M_SQ = 2131689520;

    public static final int MDC_DIM_KILO_G = 2131689521;

    /**
     * Two values, 2131689522 and 2131689523, are unused between the previous field and this one.
     */
    public static final int MDC_DIM_KILO_PASCAL = 2131689524;

    public static final int MDC_DIM_L = 2131689525;

    public static final int MDC_DIM_LB = 2131689526;

    public static final int MDC_DIM_L_PER_MIN = 2131689527;

    public static final int MDC_DIM_MILLI_G = 2131689528;

    public static final int MDC_DIM_MILLI_G_PER_DL = 2131689529;

    public static final int MDC_DIM_MILLI_L = 2131689530;

    public static final int MDC_DIM_MILLI_MOLE_PER_L = 2131689531;

    /**
     * One value, 2131689532, is skipped before this field.
     */
    public static final int MDC_DIM_MIN = 2131689533;

    public static final int MDC_DIM_MMHG = 2131689534;

    public static final int MDC_DIM_PERCENT = 2131689535;

    public static final int MDC_DIM_RESP_PER_MIN = 2131689536;

    public static final int MDC_DIM_S = 2131689538;

    /**
     * The jump from 2131689538 to 2131689550 leaves eleven values unused, the widest gap inside
     * the upper-case group.
     */
    public static final int MDC_DIM_X_STEP = 2131689550;

    /**
     * Lower-case names start here but keep the same ascending order, so the whole table, not only
     * each group, is sorted by value.
     */
    public static final int app_name = 2131689682;

    /**
     * These seven ids share one prefix and take consecutive values, 2131689698 through 2131689704.
     */
    public static final int ble_1808_dlg_read_all_count = 2131689698;

    public static final int ble_1808_dlg_read_all_values = 2131689699;

    public static final int ble_1808_dlg_read_default = 2131689700;

    public static final int ble_1808_dlg_read_new_count = 2131689701;

    public static final int ble_1808_dlg_read_new_count_timestamp = 2131689702;

    public static final int ble_1808_dlg_read_new_values = 2131689703;

    public static final int ble_1808_dlg_read_new_values_timestamp = 2131689704;

    public static final int ble_cancel_msg = 2131689707;

    public static final int ble_cancel_title = 2131689708;

    public static final int ble_connect_hint_roche_guide = 2131689709;

    public static final int ble_connect_hint_roche_performa_connect = 2131689710;

    /**
     * A base message id followed by suffixed variants. The _dbg variants below use exactly the
     * same suffix set, so a caller switching between the two families can pair ids by suffix.
     */
    public static final int ble_connect_msg = 2131689711;

    public static final int ble_connect_msg_beurer_as80 = 2131689712;

    public static final int ble_connect_msg_beurer_bm77 = 2131689713;

    public static final int ble_connect_msg_beurer_gl50evo = 2131689714;

    public static final int ble_connect_msg_boso_medicus = 2131689715;

    public static final int ble_connect_msg_contour_one = 2131689716;

    /**
     * Mirrors the message ids above one for one; each suffix there has a _dbg counterpart here.
     */
    public static final int ble_connect_msg_dbg = 2131689717;

    public static final int ble_connect_msg_dbg_beurer_as80 = 2131689718;

    public static final int ble_connect_msg_dbg_beurer_bm77 = 2131689719;

    public static final int ble_connect_msg_dbg_beurer_gl50evo = 2131689720;

    public static final int ble_connect_msg_dbg_boso_medicus = 2131689721;

    public static final int ble_connect_msg_dbg_contour_one = 2131689722;

    public static final int ble_connect_msg_dbg_icon = 2131689723;

    public static final int ble_connect_msg_dbg_roche_guide = 2131689724;

    public static final int ble_connect_msg_dbg_roche_performa_connect = 2131689725;

    public static final int ble_connect_msg_dbg_ua_651ble = 2131689726;

    public static final int ble_connect_msg_dbg_uc_352ble = 2131689727;

    public static final int ble_connect_msg_icon = 2131689728;

    public static final int ble_connect_msg_roche_guide = 2131689729;

    public static final int ble_connect_msg_roche_performa_connect = 2131689730;

    public static final int ble_connect_msg_ua_651ble = 2131689731;

    public static final int ble_connect_msg_uc_352ble = 2131689732;

    /**
     * Titles cover fewer suffixes than the messages above, so a suffix with a message id does not
     * always have a title id. Code choosing by suffix must handle the missing case, for instance
     * by using the base title.
     */
    public static final int ble_connect_title = 2131689733;

    public static final int ble_connect_title_beurer_bm77 = 2131689734;

    public static final int ble_connect_title_beurer_gl50evo = 2131689735;

    public static final int ble_connect_title_boso_medicus = 2131689736;

    public static final int ble_connect_title_contour_one = 2131689737;

    public static final int ble_connect_title_ua_651ble = 2131689738;

    public static final int ble_connect_title_uc_352ble = 2131689739;

    /**
     * Error ids come in sets of msg, msg_icon and title for codes 1, 2, 3, default and racp. Only
     * code 1 adds a fourth, suffixed message.
     */
    public static final int ble_error_1_msg = 2131689742;

    public static final int ble_error_1_msg_beurer_gl50evo = 2131689743;

    public static final int ble_error_1_msg_icon = 2131689744;

    public static final int ble_error_1_title = 2131689745;

    public static final int ble_error_2_msg = 2131689746;

    public static final int ble_error_2_msg_icon = 2131689747;

    public static final int ble_error_2_title = 2131689748;

    public static final int ble_error_3_msg = 2131689749;

    public static final int ble_error_3_msg_icon = 2131689750;

    public static final int ble_error_3_title = 2131689751;

    public static final int ble_error_default_msg = 2131689752;

    public static final int ble_error_default_msg_icon = 2131689753;

    public static final int ble_error_default_title = 2131689754;

    public static final int ble_error_racp_msg = 2131689755;

    public static final int ble_error_racp_msg_icon = 2131689756;

    public static final int ble_error_racp_title = 2131689757;

    /**
     * Two related ids; the second differs only by the _not_supported ending.
     */
    public static final int ble_no_result_request_full_read = 2131689758;

    public static final int ble_no_result_request_full_read_not_supported = 2131689759;

    public static final int ble_no_results_msg = 2131689760;

    public static final int ble_no_results_title = 2131689761;

    public static final int ble_not_supported = 2131689762;

    /**
     * Scanner messages have one suffixed id per device name plus a default, while the not-found
     * ids below exist only in default and icon_ble forms.
     */
    public static final int ble_scanner_found_device = 2131689763;

    public static final int ble_scanner_icon_ble_bt = 2131689764;

    public static final int ble_scanner_msg_beurer_as80 = 2131689765;

    public static final int ble_scanner_msg_beurer_bm77 = 2131689766;

    public static final int ble_scanner_msg_beurer_gl50evo = 2131689767;

    public static final int ble_scanner_msg_boso_medicus = 2131689768;

    public static final int ble_scanner_msg_contour_one = 2131689769;

    public static final int ble_scanner_msg_default = 2131689770;

    public static final int ble_scanner_msg_icon_ble = 2131689771;

    public static final int ble_scanner_msg_roche_guide = 2131689772;

    public static final int ble_scanner_msg_roche_performa_connect = 2131689773;

    public static final int ble_scanner_msg_ua_651ble = 2131689774;

    public static final int ble_scanner_msg_uc_352ble = 2131689775;

    public static final int ble_scanner_msg_wahooscale = 2131689776;

    /**
     * Only these two not-found messages and one not-found title exist, so a device-specific
     * not-found lookup has nothing to find.
     */
    public static final int ble_scanner_not_found_msg_default = 2131689777;

    public static final int ble_scanner_not_found_msg_icon_ble = 2131689778;

    public static final int ble_scanner_not_found_title_default = 2131689779;

    public static final int ble_scanner_title_default = 2131689780;

    /**
     * Four bonded-selection ids on consecutive values.
     */
    public static final int ble_select_bonded_cancel = 2131689781;

    public static final int ble_select_bonded_hint = 2131689782;

    public static final int ble_select_bonded_msg = 2131689783;

    public static final int ble_select_bonded_title = 2131689784;

    /**
     * The pair sits after a gap of three values from the previous field.
     */
    public static final int bloodpressure_dlg_msg = 2131689788;

    public static final int bloodpressure_dlg_title = 2131689789;

    /**
     * Twelve device type ids, ascending with gaps between several of them, such as 2131689898 to
     * 2131689901.
     */
    public static final int device_type_beurer_as80 = 2131689894;

    public static final int device_type_beurer_bm77 = 2131689895;

    public static final int device_type_beurer_gl50evo = 2131689896;

    public static final int device_type_boso_medicus = 2131689897;

    public static final int device_type_contour_one = 2131689898;

    public static final int device_type_icon = 2131689901;

    public static final int device_type_marsdenscale = 2131689904;

    public static final int device_type_roche_guide = 2131689911;

    public static final int device_type_roche_performa_connect = 2131689912;

    public static final int device_type_ua_651ble = 2131689915;

    public static final int device_type_uc_352ble = 2131689916;

    public static final int device_type_wahooscale = 2131689917;

    /**
     * A single id standing apart from its neighbours by value.
     */
    public static final int error_bluetooth_not_supported = 2131689927;

    /**
     * Preference ids come in per-setting sets. Five settings carry key, summary, title and a
     * _default. The ble_debug, set_time and wipe_after_read settings have no _default, so code
     * reading a default for every key must treat those three separately.
     */
    public static final int p_batt_level_critical_default = 2131690248;

    public static final int p_batt_level_critical_key = 2131690249;

    public static final int p_batt_level_critical_summary = 2131690250;

    public static final int p_batt_level_critical_title = 2131690251;

    public static final int p_batt_level_low_default = 2131690252;

    public static final int p_batt_level_low_key = 2131690253;

    public static final int p_batt_level_low_summary = 2131690254;

    public static final int p_batt_level_low_title = 2131690255;

    /**
     * Three ids, no _default for this setting.
     */
    public static final int p_ble_debug_key = 2131690256;

    public static final int p_ble_debug_summary = 2131690257;

    public static final int p_ble_debug_title = 2131690258;

    public static final int p_new_variant_default = 2131690259;

    public static final int p_new_variant_key = 2131690260;

    public static final int p_new_variant_summary = 2131690261;

    public static final int p_new_variant_title = 2131690262;

    public static final int p_read_mode_default = 2131690263;

    public static final int p_read_mode_key = 2131690264;

    public static final int p_read_mode_summary = 2131690265;

    public static final int p_read_mode_title = 2131690266;

    /**
     * No _default id exists for this setting.
     */
    public static final int p_set_time_key = 2131690267;

    public static final int p_set_time_summary = 2131690268;

    public static final int p_set_time_title = 2131690269;

    /**
     * Three ids, no _default, like set_time above.
     */
    public static final int p_wipe_after_read_key = 2131690270;

    public static final int p_wipe_after_read_summary = 2131690271;

    public static final int p_wipe_after_read_title = 2131690272;

    /**
     * A description and label pair on consecutive values.
     */
    public static final int permission_analytics_broadcast_description = 2131690282;

    public static final int permission_analytics_broadcast_label = 2131690283;

    /**
     * Two category titles whose values, 2131690305 and 2131690309, are not adjacent.
     */
    public static final int pref_category_app_title = 2131690305;

    public static final int pref_category_power_title = 2131690309;

    /**
     * A single id on its own value.
     */
    public static final int reader_in_progress = 2131690343;

    /**
     * The last five ids share one prefix and run consecutively from 2131690463 to 2131690467; they
     * are the largest values in the table.
     */
    public static final int wahoo_dlg_done = 2131690463;

    public static final int wahoo_dlg_in_progress = 2131690464;

    public static final int wahoo_dlg_inactivity_toast = 2131690465;

    public static final int wahoo_dlg_step_on = 2131690466;

    public static final int wahoo_dlg_title = 2131690467;
}
