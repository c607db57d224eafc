/*
 * Immutable value for one stored notification, holding its nuuid, profile id, RFC 3339 expire time
 * and collapse key, any of which may be null. It travels as a Parcelable in intent extras and is
 * rebuilt by NotificationDataCreator.
 */
package at.ac.valvorix.commons.notification;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationData implements Parcelable {
    public final String nUUID;

    public final String profile;

    public final String expire;

    public final String collapse;

    /**
     * Creates notification data without expiry and collapse key.
     */
    public NotificationData(String nuuid, String profile) {
        this(nuuid, profile, null, null);
    }

    @Override
    public String toString() {
        // hashCode is not overridden, so the hex value is the object's identity hash.
        return new StringBuilder(60)
                .append("Notification ")
                .append(nUUID)
                .append(" @ ")
                .append(Integer.toHexString(hashCode())).toString();

    }

    public static final Creator<NotificationData> CREATOR = new NotificationDataCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the read order in NotificationDataCreator.
        dest.writeString(nUUID);
        dest.writeString(profile);
        dest.writeString(expire);
        dest.writeString(collapse);
    }

    public NotificationData(String nUUID, String profile, String expire, String collapse) {
        super();
        this.nUUID = nUUID;
        this.profile = profile;
        this.expire = expire;
        this.collapse = collapse;
    }
}
