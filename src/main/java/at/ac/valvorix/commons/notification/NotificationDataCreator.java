/*
 * Rebuilds NotificationData from a parcel by reading its four strings in the order writeToParcel
 * wrote them.
 */
package at.ac.valvorix.commons.notification;

import android.os.Parcel;
import android.os.Parcelable;

final class NotificationDataCreator implements Parcelable.Creator<NotificationData> {
    @Override
    public NotificationData createFromParcel(Parcel in) {
        // Java evaluates arguments left to right, so the reads fill nUUID, profile, expire and
        // collapse in turn.
        return new NotificationData(in.readString(), in.readString(), in.readString(),
                in
                        .readString());
    }

    @Override
    public NotificationData[] newArray(int size) {
        return new NotificationData[size];
    }
}
