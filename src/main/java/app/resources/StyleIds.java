/*
 * Holds integer identifiers for styles as compile-time constants, which Java copies into the
 * classes that read them. All of them share the high half 0x7f10, and the low half follows the
 * names' ASCII order.
 */
package app.resources;

@SuppressWarnings("ALL")
public final class StyleIds
{
    public static final int AutoClickButton = 0x7f100000;
    /**
     * This entry has the highest value, 0x7f100025, because its lowercase name sorts after every
     * uppercase one. AutoClickButton takes 0x7f100000.
     */
    public static final int transparent = 0x7f100025;

    public final static int TextAppearance_Compat_Notification = 0x7f100007;
    public final static int TextAppearance_Compat_Notification_Info = 0x7f100008;
    public final static int TextAppearance_Compat_Notification_Info_Media = 0x7f100009;
    public final static int TextAppearance_Compat_Notification_Line2 = 0x7f10000a;
    public final static int TextAppearance_Compat_Notification_Line2_Media = 0x7f10000b;
    public final static int TextAppearance_Compat_Notification_Media = 0x7f10000c;
    public final static int TextAppearance_Compat_Notification_Time = 0x7f10000d;
    public final static int TextAppearance_Compat_Notification_Time_Media = 0x7f10000e;
    public final static int TextAppearance_Compat_Notification_Title = 0x7f10000f;
    public final static int TextAppearance_Compat_Notification_Title_Media = 0x7f100010;
    public final static int Widget_Compat_NotificationActionContainer = 0x7f100012;
    public final static int Widget_Compat_NotificationActionText = 0x7f100013;

    public final static int Widget_Support_CoordinatorLayout = 0x7f100014;

}
