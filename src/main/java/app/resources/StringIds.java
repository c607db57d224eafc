/*
 * Holds integer identifiers for text entries as public static final int constants, with no
 * methods, state or required call order. Every value shares the high half 0x7f0f. The low half
 * follows the constants' names in ASCII order, so the uppercase MDC_ names take the lowest values
 * and the lowercase names follow. Because the fields are compile-time constants, Java copies their
 * values into every class that reads them, so a changed value reaches those classes only after
 * they are recompiled.
 */
package app.resources;

/**
 * The "ALL" token silences every warning category that the compiler or tool recognises for this
 * class.
 */
@SuppressWarnings("ALL")
public final class StringIds
{
    /**
     * Declaration order does not follow value order: each value is written out explicitly, so
     * moving or regrouping lines changes no id.
     */
    public final static int app_name = 0x7f0f00d2;
    public final static int about_libs = 0x7f0f00b3;
    public final static int about_libs_paired = 0x7f0f00b4;
    public final static int about_version = 0x7f0f00b6;
    /**
     * This stem's summary (0x03c7) and title (0x03c8) are declared further down. Together with
     * these two they form the run default, key, summary, title at 0x03c5 to 0x03c8, which is
     * simply the alphabetical order of the suffixes.
     */
    public final static int third_party_sync_period_days_default = 0x7f0f03c5;
    public final static int third_party_sync_period_days_key = 0x7f0f03c6;
    public final static int protection_title = 0x7f0f0353;

    /**
     * The order "public static final" versus "final static" has no effect in Java. The value
     * 0x00dd sits directly after autoclose_dlg_message at 0x00dc because "message" sorts before
     * "title".
     */
    public static final int autoclose_dlg_title = 0x7f0f00dd;
    public static final int touch_protect_key = 0x7f0f03cc;
    public static final int ui_timeout_key = 0x7f0f03d8;

    /**
     * A name that extends another name sorts right after it. mbrace_uri_default is 0x025e, this
     * one is 0x025f, and mbrace_uri_key is 0x0260.
     */
    public static final int mbrace_uri_default_debug = 0x7f0f025f;

    /**
     * The MDC_ constants span 0x0020 to 0x0075 and sit below all the lowercase names, because
     * uppercase letters sort before lowercase ones in ASCII.
     */
    public final static int MDC_HF_ACT_BAND = 0x7f0f005b;
    public final static int MDC_HF_ACT_SWIM = 0x7f0f006f;
    public final static int MDC_DIM_KILO_PASCAL = 0x7f0f0034;
    public final static int MDC_DIM_KILO_M_PER_HOUR = 0x7f0f0032;
    public final static int MDC_DIM_VND_AIT_IU = 0x7f0f0047;
    /**
     * The MDC_HF_ACTIVITY_TIME_ units run DAYS 0x0052, HOURS 0x0053, MINUTES 0x0054, MONTHS
     * 0x0055, SECONDS 0x0056, WEEKS 0x0057, YEARS 0x0058. That is alphabetical order, not
     * duration, so comparing these ids cannot rank the units. They also sort below
     * MDC_HF_ACT_AEROBICS (0x0059), because 'I' comes before '_'.
     */
    public final static int MDC_HF_ACTIVITY_TIME_WEEKS = 0x7f0f0057;
    public final static int MDC_HF_ACTIVITY_TIME_HOURS = 0x7f0f0053;
    public final static int MDC_HF_ACT_LYING = 0x7f0f0062;
    public final static int MDC_HF_ACT_REST = 0x7f0f0067;
    public final static int MDC_DIM_MILLI_G_PER_DL = 0x7f0f0039;
    public final static int MDC_HF_ACT_GOLF = 0x7f0f005f;
    public final static int MDC_DIM_X_STEP = 0x7f0f004e;
    public final static int MDC_DIM_INTL_UNIT = 0x7f0f002e;
    public final static int MDC_DIM_PERCENT = 0x7f0f003f;

    public final static int MDC_DIM_MILLI_L = 0x7f0f003a;
    public final static int MDC_DIM_BEAT_PER_MIN = 0x7f0f0025;

    public final static int MDC_HF_ACTIVITY_TIME_MONTHS = 0x7f0f0055;

    public final static int MDC_HF_ACT_SLEEP = 0x7f0f006b;

    public final static int MDC_DIM_MMHG = 0x7f0f003e;

    public final static int MDC_HF_ACTIVITY_TIME_DAYS = 0x7f0f0052;
    public final static int MDC_HF_ACT_MULTIPLE = 0x7f0f0065;
    public final static int MDC_HF_ACT_DUMBBELL = 0x7f0f005d;
    public final static int MDC_DIM_X_WATT = 0x7f0f0051;
    public final static int MDC_HF_ACT_SKI = 0x7f0f006a;
    public final static int MDC_DIM_CENTI_M = 0x7f0f0026;
    public final static int MDC_DIM_FAHR = 0x7f0f002a;
    public final static int MDC_DIM_MILLI_MOLE_PER_L = 0x7f0f003b;
    public final static int MDC_DIM_X_ROTATIONS_PER_MIN = 0x7f0f004d;
    public final static int MDC_HF_ACT_RUN = 0x7f0f0069;
    public final static int MDC_DIM_X_STEPS_PER_MIN = 0x7f0f004f;
    public final static int MDC_DIM_DIMLESS = 0x7f0f0029;
    public final static int MDC_HF_ACT_MOTOR = 0x7f0f0064;
    public final static int MDC_DIM_X_M = 0x7f0f004c;
    public final static int MDC_HF_ACT_EXERCISE_BIKE = 0x7f0f005e;
    public final static int MDC_DIM_MILLI_G = 0x7f0f0038;
    public final static int MDC_DIM_RPM = 0x7f0f0041;
    public final static int MDC_DIM_KILO_G = 0x7f0f0031;
    public final static int MDC_DIM_RESP_PER_MIN = 0x7f0f0040;
    public final static int MDC_HF_ACTIVITY_TIME_YEARS = 0x7f0f0058;
    public final static int MDC_DIM_L = 0x7f0f0035;
    public final static int MDC_DIM_KILO_M_PER_SEC = 0x7f0f0033;
    public final static int MDC_DIM_WATT = 0x7f0f0049;
    public final static int MDC_DIM_MIN = 0x7f0f003d;
    public final static int MDC_HF_ACT_UNKNOWN = 0x7f0f0070;
    public final static int MDC_DIM_MILLI_SEC = 0x7f0f003c;
    public final static int MDC_HF_ACT_YOGA = 0x7f0f0075;
    public final static int MDC_HF_ACT_STAIR = 0x7f0f006c;
    public final static int MDC_DIM_KG_PER_M_SQ = 0x7f0f0030;
    public final static int MDC_DIM_DEGC = 0x7f0f0028;
    public final static int MDC_DIM_INCH = 0x7f0f002d;
    public final static int MDC_HF_ACT_BIKE = 0x7f0f005c;
    public final static int MDC_HF_ACT_AEROBICS = 0x7f0f0059;
    /**
     * The MDC_DIM_VND_AIT_ run is BU 0x0043, CBOR_TS_FIX 0x0044, CBOR_TS_FLEX 0x0045, CMP 0x0046,
     * IU 0x0047 and RFC3339 0x0048. FIX precedes FLEX because 'I' sorts before 'L'.
     */
    public final static int MDC_DIM_VND_AIT_BU = 0x7f0f0043;
    public static final int MDC_DIM_VND_AIT_CMP = 0x7f0f0046;
    public final static int MDC_HF_ACT_STRETCH = 0x7f0f006d;
    public final static int MDC_HF_ACT_MONITOR = 0x7f0f0063;
    public final static int MDC_HF_ACT_PHYS = 0x7f0f0066;
    public final static int MDC_HF_ACTIVITY_TIME_SECONDS = 0x7f0f0056;
    public final static int MDC_DIM_VND_AIT_CBOR_TS_FLEX = 0x7f0f0045;
    public final static int MDC_DIM_VND_AIT_CBOR_TS_FIX = 0x7f0f0044;
    public final static int MDC_DIM_LB = 0x7f0f0036;
    public final static int MDC_DIM_HR = 0x7f0f002c;
    public final static int MDC_DIM_DAY = 0x7f0f0027;
    public final static int MDC_HF_ACT_WALK = 0x7f0f0071;
    public final static int MDC_DIM_VND_AIT_RFC3339 = 0x7f0f0048;
    public final static int MDC_DIM_X_VOLT = 0x7f0f0050;
    public final static int MDC_HF_ACT_ROW = 0x7f0f0068;
    public final static int MDC_HF_ACT_WATER_WALK = 0x7f0f0072;
    public final static int MDC_DIM_X_CAL = 0x7f0f004a;
    public final static int MDC_HF_ACT_HIKE = 0x7f0f0060;
    public final static int MDC_HF_ACT_SUS_PHYS = 0x7f0f006e;
    public final static int MDC_DIM_S = 0x7f0f0042;
    public final static int MDC_HF_ACT_AMB = 0x7f0f005a;
    public final static int MDC_HF_ACT_HOME = 0x7f0f0061;
    public final static int MDC_HF_ACT_WEIGHT = 0x7f0f0073;
    public final static int MDC_HF_ACT_WORK = 0x7f0f0074;
    public final static int MDC_DIM_KCAL = 0x7f0f002f;
    /**
     * This is the lowest value in the class, 0x0020, because "DEV" sorts before "DIM".
     */
    public final static int MDC_DEV_SPEC_PROFILE_HF_CARDIO = 0x7f0f0020;
    public final static int MDC_DIM_HECTO_PASCAL = 0x7f0f002b;
    public final static int MDC_DIM_L_PER_MIN = 0x7f0f0037;
    public final static int MDC_HF_ACTIVITY_TIME_MINUTES = 0x7f0f0054;

    public final static int common_open_on_phone = 0x7f0f0186;

    public final static int alert_validate_nfc_id_title = 0x7f0f00c9;

    /**
     * The dbg_ entries run consecutively: dump_db key, summary and title at 0x0197 to 0x0199, then
     * purge_profiles key, summary, title and toast at 0x019a to 0x019d.
     */
    public static final int dbg_dump_db_key = 0x7f0f0197;
    public static final int dbg_dump_db_summary = 0x7f0f0198;
    public static final int dbg_dump_db_title = 0x7f0f0199;
    public static final int dbg_purge_profiles_key = 0x7f0f019a;
    public static final int dbg_purge_profiles_summary = 0x7f0f019b;
    public static final int dbg_purge_profiles_title = 0x7f0f019c;
    public static final int dbg_purge_profiles_toast = 0x7f0f019d;
    public static final int pin_protect_fail = 0x7f0f0331;
    public static final int request_nfc_tag_id_msg = 0x7f0f036e;
    public static final int pref_category_app_title = 0x7f0f0341;
    /**
     * The sync_retry_count_ quartet is declared out of order, but its values run default 0x03b4,
     * key 0x03b5, summary 0x03b6, title 0x03b7.
     */
    public static final int sync_retry_count_summary = 0x7f0f03b6;
    public static final int sync_retry_count_default = 0x7f0f03b4;
    public static final int sync_retry_count_title = 0x7f0f03b7;
    public static final int sync_retry_count_key = 0x7f0f03b5;
    /**
     * The sync_days_ quartet (0x03ae to 0x03b1) sits below sync_retry_count_ because 'd' sorts
     * before 'r'.
     */
    public static final int sync_days_key = 0x7f0f03af;
    public static final int sync_days_default = 0x7f0f03ae;
    public static final int sync_days_title = 0x7f0f03b1;
    public static final int sync_days_summary = 0x7f0f03b0;

    public final static int nfc_not_allowed = 0x7f0f02b6;
    public final static int bradatec_url_title = 0x7f0f01fc;
    /**
     * The bradatec_url entries go default 0x01f8, key 0x01f9, summary 0x01fa, summary_stub_no_account
     * 0x01fb and title 0x01fc.
     */
    public final static int bradatec_url_default = 0x7f0f01f8;
    public final static int alert_validate_user_pin_cancel = 0x7f0f00ca;
    public final static int permission_request_sntp_time_description = 0x7f0f032c;
    public static final int alert_validate_nfc_id_cancel = 0x7f0f00c5;
    public final static int about_menu = 0x7f0f00b5;
    public final static int menu_pending_update = 0x7f0f028f;
    public final static int healthcare_lib_version = 0x7f0f01f0;
    public final static int permission_request_sntp_time_label = 0x7f0f032d;
    public final static int sntp_warning_title = 0x7f0f03a3;
    public final static int logging_level_default = 0x7f0f0212;
    public final static int non_project_service_enabled_title = 0x7f0f02c0;
    public final static int non_project_service_enabled_summary = 0x7f0f02bf;
    public final static int non_project_service_enabled_key = 0x7f0f02be;
    /**
     * Each _short name directly follows its base name. For example, msmt_wf_frequ_high_desc is
     * 0x029f and msmt_wf_frequ_high_desc_short is 0x02a0. The whole msmt_wf_ run covers 0x029f to
     * 0x02a4.
     */
    public final static int msmt_wf_undefined_desc_short = 0x7f0f02a4;
    public final static int msmt_wf_frequ_high_desc_short = 0x7f0f02a0;
    public final static int msmt_wf_frequ_high_desc = 0x7f0f029f;
    public final static int msmt_wf_frequ_low_desc_short = 0x7f0f02a2;
    public final static int msmt_wf_frequ_low_desc = 0x7f0f02a1;
    public final static int msmt_wf_undefined_desc = 0x7f0f02a3;
    /**
     * The sntp_min_offset_ms_warning_level_ quartet runs default 0x039e, key 0x039f, summary
     * 0x03a0, title 0x03a1.
     */
    public final static int sntp_min_offset_ms_warning_level_default = 0x7f0f039e;
    public final static int sntp_min_offset_ms_warning_level_key = 0x7f0f039f;
    public final static int sntp_min_offset_ms_warning_level_title = 0x7f0f03a1;
    public final static int sntp_min_offset_ms_warning_level_summary = 0x7f0f03a0;

    /**
     * The ui_timeout_ quartet is 0x03d7 to 0x03da. The ui_haptic_ entries, key 0x03d0, summary
     * 0x03d1 and title 0x03d2, come lower because 'h' sorts before 't'.
     */
    public static final int ui_timeout_title = 0x7f0f03da;
    public static final int ui_timeout_summary = 0x7f0f03d9;
    public static final int ui_timeout_default = 0x7f0f03d7;
    public static final int ui_haptic_summary = 0x7f0f03d1;
    public static final int ui_haptic_title = 0x7f0f03d2;
    public static final int update_avail_dlg_text = 0x7f0f03db;
    public static final int alert_validate_nfc_id_msg = 0x7f0f00c6;
    public static final int purge_temp_opt_out_key = 0x7f0f0355;
    public static final int gcm_id_summary_none = 0x7f0f01e5;


    /**
     * The alert_validate_user_pin_ entries run cancel 0x00ca, msg 0x00cb, msg_blocked 0x00cc,
     * title 0x00cd.
     */
    public final static int alert_validate_user_pin_title = 0x7f0f00cd;
    public final static int alert_validate_user_pin_msg_blocked = 0x7f0f00cc;
    public final static int alert_validate_user_pin_msg = 0x7f0f00cb;

    /**
     * The protection_ entries are consecutive: auth_failed 0x034f, auth_ok 0x0350, description
     * 0x0351, label_pw 0x0352, title 0x0353.
     */
    public final static int protection_auth_failed = 0x7f0f034f;
    public final static int protection_auth_ok = 0x7f0f0350;
    public final static int set_nfc_tad_id_msg = 0x7f0f0390;
    public final static int set_nfc_tad_id_title = 0x7f0f0391;
    /**
     * The p_batt_level_critical_ quartet (0x0308 to 0x030b) comes before p_batt_level_low_ (0x030c
     * to 0x030f), each ordered default, key, summary, title.
     */
    public final static int p_batt_level_low_summary = 0x7f0f030e;
    public final static int p_batt_level_low_key = 0x7f0f030d;
    /**
     * The logging_level_ quartet runs default 0x0212, key 0x0213, summary 0x0214, title 0x0215.
     */
    public final static int logging_level_title = 0x7f0f0215;
    public final static int logging_level_summary = 0x7f0f0214;
    public final static int p_batt_level_low_default = 0x7f0f030c;
    public final static int p_batt_level_critical_default = 0x7f0f0308;
    public final static int p_batt_level_critical_title = 0x7f0f030b;
    public final static int logging_level_key = 0x7f0f0213;
    public final static int p_batt_level_critical_key = 0x7f0f0309;
    public final static int third_party_sync_period_days_title = 0x7f0f03c8;
    public final static int third_party_sync_period_days_summary = 0x7f0f03c7;
    public final static int pref_category_communication_title = 0x7f0f0342;
    public final static int bradatec_url_summary_stub_no_account = 0x7f0f01fb;
    /**
     * The check_id_startup_ trio has no default entry here: key 0x0170, summary 0x0171, title
     * 0x0172.
     */
    public final static int check_id_startup_key = 0x7f0f0170;
    public final static int check_id_startup_title = 0x7f0f0172;
    public final static int check_id_startup_summary = 0x7f0f0171;
    public final static int mbrace_preselection = 0x7f0f025d;

    public final static int protection_label_pw = 0x7f0f0352;
    public final static int missing_account_no_hint_key = 0x7f0f0297;
    public final static int missing_account_no_hint_summary = 0x7f0f0298;
    public final static int menu_help = 0x7f0f028e;
    public final static int missing_account_no_hint_title = 0x7f0f0299;
    public final static int config_menu = 0x7f0f018b;
    /**
     * The autocommit_delay_ quartet runs default 0x00de, key 0x00df, summary 0x00e0, title 0x00e1.
     * It follows the autoclose_dlg_ pair because 'l' sorts before 'm'.
     */
    public final static int autocommit_delay_key = 0x7f0f00df;
    public final static int autocommit_delay_summary = 0x7f0f00e0;
    public final static int autocommit_delay_title = 0x7f0f00e1;
    public final static int autoclose_dlg_message = 0x7f0f00dc;
    public final static int autocommit_delay_default = 0x7f0f00de;

    public final static int ble_bt_enable_hint_dlg_msg = 0x7f0f00e9;
    public final static int ble_bt_enable_hint_dlg_title = 0x7f0f00ea;
    public final static int care_pause_key = 0x7f0f014c;
    public final static int chk_analytics = 0x7f0f0173;
    /**
     * The common_google_play_services_ entries fill 0x0177 to 0x0185. After them come
     * common_open_on_phone at 0x0186 and the common_signin_ pair at 0x0187 and 0x0188.
     */
    public final static int common_google_play_services_enable_button = 0x7f0f0177;
    public final static int common_google_play_services_enable_text = 0x7f0f0178;
    public final static int common_google_play_services_enable_title = 0x7f0f0179;
    public final static int common_google_play_services_install_button = 0x7f0f017a;
    public final static int common_google_play_services_install_text = 0x7f0f017b;
    public final static int common_google_play_services_install_title = 0x7f0f017c;
    public final static int common_google_play_services_notification_channel_name = 0x7f0f017d;
    public final static int common_google_play_services_notification_ticker = 0x7f0f017e;
    public final static int common_google_play_services_unknown_issue = 0x7f0f017f;
    public final static int common_google_play_services_unsupported_text = 0x7f0f0180;
    public final static int common_google_play_services_update_button = 0x7f0f0181;
    public final static int common_google_play_services_update_text = 0x7f0f0182;
    public final static int common_google_play_services_update_title = 0x7f0f0183;
    public final static int common_google_play_services_updating_text = 0x7f0f0184;
    public final static int common_google_play_services_wear_update_text = 0x7f0f0185;
    public final static int common_signin_button_text = 0x7f0f0187;
    public final static int common_signin_button_text_long = 0x7f0f0188;
    public final static int dump_db_warning_body = 0x7f0f01c2;
    public final static int dump_db_warning_title = 0x7f0f01c3;
    public final static int fcm_fallback_notification_channel_label = 0x7f0f01cc;
    public final static int gcm_id_title = 0x7f0f01e6;
    public final static int hide_discarded_msmt_key = 0x7f0f01f1;
    /**
     * The http_request_logging_ quartet runs default 0x01f2, key 0x01f3, summary 0x01f4, title
     * 0x01f5.
     */
    public final static int http_request_logging_default = 0x7f0f01f2;
    public final static int http_request_logging_key = 0x7f0f01f3;
    public final static int http_request_logging_summary = 0x7f0f01f4;
    public final static int http_request_logging_title = 0x7f0f01f5;
    public final static int bradatec_url_key = 0x7f0f01f9;
    public final static int bradatec_url_summary = 0x7f0f01fa;
    public final static int mbrace_uri_default = 0x7f0f025e;
    public final static int mbrace_uri_key = 0x7f0f0260;
    public final static int mbrace_url_summary = 0x7f0f0261;
    public final static int mbrace_url_title = 0x7f0f0262;
    public final static int nfc_interaction_toast_error_img = 0x7f0f02b2;
    public final static int nfc_multi_msmt_key = 0x7f0f02b3;
    public final static int nfc_multi_msmt_summary = 0x7f0f02b4;
    public final static int nfc_multi_msmt_title = 0x7f0f02b5;
    /**
     * The no_app_security_confirm_ entries take 0x02b7 to 0x02ba, and
     * no_app_security_method_available_ takes 0x02bb to 0x02bd.
     */
    public final static int no_app_security_confirm_cancel = 0x7f0f02b7;
    public final static int no_app_security_confirm_confirm = 0x7f0f02b8;
    public final static int no_app_security_confirm_msg = 0x7f0f02b9;
    public final static int no_app_security_confirm_title = 0x7f0f02ba;
    public final static int no_app_security_method_available_cancel = 0x7f0f02bb;
    public final static int no_app_security_method_available_msg = 0x7f0f02bc;
    public final static int no_app_security_method_available_title = 0x7f0f02bd;
    /**
     * The obs_log_filter_ run covers 0x02d1 to 0x02da. The ui_ref_q_medication_intake entry
     * (0x02d7) falls between stepcounter and validity_discard because 'u' sorts between 's' and
     * 'v'.
     */
    public final static int obs_log_filter_blood_pressure_key = 0x7f0f02d1;
    public final static int obs_log_filter_blood_sugar_key = 0x7f0f02d2;
    public final static int obs_log_filter_comment_key = 0x7f0f02d3;
    public final static int obs_log_filter_hf_cardio_key = 0x7f0f02d4;
    public final static int obs_log_filter_note_key = 0x7f0f02d5;
    public final static int obs_log_filter_stepcounter_key = 0x7f0f02d6;
    public final static int obs_log_filter_ui_ref_q_medication_intake = 0x7f0f02d7;
    public final static int obs_log_filter_validity_discard_key = 0x7f0f02d8;
    public final static int obs_log_filter_weight_key = 0x7f0f02d9;
    public final static int obs_log_filter_wellbeing_key = 0x7f0f02da;
    public final static int p_batt_level_critical_summary = 0x7f0f030a;
    public final static int p_batt_level_low_title = 0x7f0f030f;
    public final static int permission_analytics_broadcast_description = 0x7f0f032a;
    public final static int permission_analytics_broadcast_label = 0x7f0f032b;
    public final static int piwik_trackerUrl = 0x7f0f0332;
    /**
     * The pref_category_ titles run app 0x0341, communication 0x0342, export 0x0343, nfc 0x0344,
     * power 0x0345.
     */
    public final static int pref_category_export_title = 0x7f0f0343;
    public final static int pref_category_nfc_title = 0x7f0f0344;
    public final static int pref_category_power_title = 0x7f0f0345;
    public final static int protection_description = 0x7f0f0351;
    public final static int purge_temp_opt_out_default = 0x7f0f0354;
    /**
     * The set_pin_ run covers 0x0392 to 0x039b. The set_nfc_tad_id_ pair precedes it at 0x0390 and
     * 0x0391 because 'n' sorts before 'p'.
     */
    public final static int set_pin_criteria_mismatch = 0x7f0f0392;
    public final static int set_pin_device_admin_option = 0x7f0f0393;
    public final static int set_pin_hint = 0x7f0f0394;
    public final static int set_pin_intro = 0x7f0f0395;
    public final static int set_pin_nfc_id_option = 0x7f0f0396;
    public final static int set_pin_pin = 0x7f0f0397;
    public final static int set_pin_repeat = 0x7f0f0398;
    public final static int set_pin_repeat_hint = 0x7f0f0399;
    public final static int set_pin_repeat_mismatch = 0x7f0f039a;
    public final static int set_pin_title = 0x7f0f039b;
    public final static int sntp_warning_msg = 0x7f0f03a2;
    /**
     * The socket_timeout_ quartet runs default 0x03a4, key 0x03a5, summary 0x03a6, title 0x03a7.
     */
    public final static int socket_timeout_default = 0x7f0f03a4;
    public final static int socket_timeout_key = 0x7f0f03a5;
    public final static int socket_timeout_summary = 0x7f0f03a6;
    public final static int socket_timeout_title = 0x7f0f03a7;
    public final static int status_bar_notification_info_overflow = 0x7f0f03a8;
    /**
     * The touch_protect_ quartet runs default 0x03cb, key 0x03cc, summary 0x03cd, title 0x03ce.
     */
    public final static int touch_protect_default = 0x7f0f03cb;
    public final static int touch_protect_summary = 0x7f0f03cd;
    public final static int touch_protect_title = 0x7f0f03ce;
    public final static int ui_haptic_key = 0x7f0f03d0;
    public final static int update_avail_dlg_title = 0x7f0f03dc;
    /**
     * The wipe_down_sync_ trio holds the highest values in the class, 0x03f1 to 0x03f3, since "w"
     * sorts last among these names.
     */
    public final static int wipe_down_sync_key = 0x7f0f03f1;
    public final static int wipe_down_sync_summary = 0x7f0f03f2;
    public final static int wipe_down_sync_title = 0x7f0f03f3;
}
