/*
 * Holds named int constants for the parts of four dialogs, grouped by name prefix (BLE init, BLE
 * scanner, blood pressure and one more), each with image or icon, message or text, and progress
 * entries. As compile-time constants, their values are inlined into any code that reads them.
 */
package app.ids;

public final class DialogIds {

    public static final int ble_init_hint = 2131230752;
    public static final int ble_init_img = 2131230753;
    public static final int ble_init_msg = 2131230754;
    public static final int ble_init_progress = 2131230755;
    public static final int ble_scanner_icon = 2131230757;
    public static final int ble_scanner_img = 2131230758;
    public static final int ble_scanner_msg = 2131230759;
    public static final int ble_scanner_progress = 2131230760;
    public static final int bloodpressure_dlg_progress = 2131230762;
    public static final int bloodpressure_dlg_txt = 2131230763;
    public static final int wahoo_dlg_img = 2131231053;
    public static final int wahoo_dlg_msmt = 2131231054;
    public static final int wahoo_dlg_progress = 2131231055;
    public static final int wahoo_dlg_txt = 2131231056;
}
