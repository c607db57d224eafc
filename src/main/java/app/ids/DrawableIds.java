/*
 * Holds named int constants for images, grouped by name prefix: connect-step images, scanner
 * images and device-type images per device, plus an error image, a launcher icon and a horizontal
 * progress bar. Every value is a compile-time constant, so code that reads one inlines the number
 * and must be rebuilt when it changes. All values in the class are distinct.
 */
package app.ids;

public final class DrawableIds {

    /**
     * Per-device images for the connect step, with generic icon and img_default entries beside
     * them; values in this group run consecutively.
     */
    public static final int ble_connect_beurer_as80 = 2131165195;
    public static final int ble_connect_beurer_bm77 = 2131165196;
    public static final int ble_connect_boso_medicus = 2131165197;
    public static final int ble_connect_contour_one = 2131165198;
    public static final int ble_connect_icon = 2131165199;
    public static final int ble_connect_img_default = 2131165200;
    public static final int ble_connect_roche_guide = 2131165201;
    public static final int ble_connect_ua_651ble = 2131165202;

    /**
     * A single entry outside the connect and scanner groups, sitting between them in value order.
     */
    public static final int ble_scale = 2131165203;

    /**
     * Scanner images per device, again with generic icon and img_default entries; this group
     * covers more devices than the connect group.
     */
    public static final int ble_scanner_beurer_as80 = 2131165204;
    public static final int ble_scanner_beurer_bm77 = 2131165205;
    public static final int ble_scanner_beurer_gl50evo = 2131165206;
    public static final int ble_scanner_boso_medicus = 2131165207;
    public static final int ble_scanner_contour_one = 2131165208;
    public static final int ble_scanner_icon = 2131165209;
    public static final int ble_scanner_img_default = 2131165210;
    public static final int ble_scanner_roche_guide = 2131165211;
    public static final int ble_scanner_roche_performa_connect = 2131165212;
    public static final int ble_scanner_ua_651ble = 2131165213;
    public static final int ble_scanner_uc352ble = 2131165214;
    public static final int ble_scanner_wahooscale = 2131165215;

    /**
     * Device-type images; unlike the two groups above, the values here skip numbers between
     * entries.
     */
    public static final int device_type_beurer_as80 = 2131165238;
    public static final int device_type_beurer_bm77 = 2131165239;
    public static final int device_type_beurer_gl50evo = 2131165240;
    public static final int device_type_boso_medicus = 2131165241;
    public static final int device_type_icon = 2131165244;
    public static final int device_type_marsdenscale = 2131165247;
    public static final int device_type_roche_guide = 2131165252;
    public static final int device_type_roche_performa_connect = 2131165253;
    public static final int device_type_ua_651ble = 2131165254;
    public static final int device_type_uc_352ble = 2131165255;
    public static final int device_type_wahooscale = 2131165256;

    /**
     * Shared images that are not tied to one device.
     */
    public static final int error_74x74 = 2131165265;
    public static final int ic_launcher = 2131165273;
    public static final int progress_bar_horizontal = 2131165361;
}
