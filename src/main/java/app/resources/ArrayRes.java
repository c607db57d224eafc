/*
 * Holds int constants whose values all begin with 0x7f04, so only the low 16 bits tell them apart,
 * and no two of them share a value.
 */
package app.resources;

public final class ArrayRes
{
    public static final int check_id_startup_default = 0x7f040000;
    public static final int filter_cb_validity_discard_default = 0x7f040001;
    public static final int missing_account_no_hint_default = 0x7f040003;
    public static final int nfc_multi_msmt_default = 0x7f040004;
    public static final int piwik_sendOnDebugBuild = 0x7f040008;
    public static final int ui_haptic_default = 0x7f040009;
    public static final int wipe_down_sync_default = 0x7f04000a;
}
