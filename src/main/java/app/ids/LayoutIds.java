/*
 * Holds named int constants for screen and dialog layouts, for code that refers to a layout by
 * number; all values are distinct.
 */
package app.ids;

public final class LayoutIds {

    public static final int ble_connect = 2131361802;
    public static final int ble_scanner = 2131361803;
    public static final int ble_scanner_icon = 2131361804;
    public static final int ble_select_bonded = 2131361806;
    public static final int generic_ble_reader_dlg = 2131361824;
    public static final int wahoo_dlg = 2131361901;
}
