/*
 * Stand-in for the Piwik Android SDK's download tracker (the SDK is not served), under the
 * obfuscated name PiwikAnalytics calls: only the kinds of download identifier.
 */
package org.piwik.sdk;

public class d_2 {

    /** How a download hit identifies the installed app. */
    public enum a_2 {
        APK_CHECKSUM
    }
}
