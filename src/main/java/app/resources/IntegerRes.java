/*
 * Holds four distinct int constants beginning with 0x7f09; the first, 0x7f090000, is 2131296256 in
 * decimal.
 */
package app.resources;

public final class IntegerRes
{
    public static final int cancel_button_image_alpha = 0x7f090000;
    public static final int google_play_services_version = 0x7f090002;
    public static final int piwik_siteId = 0x7f090003;
    public static final int status_bar_notification_info_maxnum = 0x7f090004;
}
