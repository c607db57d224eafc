/*
 * Rebuilds a Bookmark by reading four strings in the order Bookmark.writeToParcel writes them. The
 * last string becomes the flag, which is false unless it reads "true" in any case.
 */
package at.ac.valvorix.commons.droid.bradatec.bookmark;

import android.os.Parcel;
import android.os.Parcelable;

final class BookmarkCreator implements Parcelable.Creator<Bookmark> {

    @Override
    public Bookmark createFromParcel(Parcel source) {
        return new Bookmark(
            source.readString(),
            source.readString(),
            source.readString(),
            Boolean.parseBoolean(source.readString())
        );
    }

    @Override
    public Bookmark[] newArray(int size) {
        return new Bookmark[size];
    }
}
