/*
 * Holds one immutable bookmark read from a JSON object and passes it between Android components as
 * a Parcelable. BookmarkCreator rebuilds it from a Parcel, so writeToParcel and createFromParcel
 * must keep the same field order: target, title, description, then the flag as text.
 */
package at.ac.valvorix.commons.droid.bradatec.bookmark;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.bradatec.config.BuildInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bookmark with target, title and description, created from JSON.
 */

public class Bookmark implements Parcelable {

    /**
     * Throws JSONException when "url" is missing. A missing title becomes "", and a missing or
     * JSON-null description becomes null, which toString then skips.
     */
    public static Bookmark create(JSONObject json) throws JSONException {
        return new Bookmark(json);
    }

    public static final Parcelable.Creator<Bookmark> CREATOR
        = new BookmarkCreator();

    public final String target;

    public final String title;

    public final String description;

    public final boolean isExternal;

    Bookmark(String target, String title, String description, boolean isExternal) {
        this.target = target;
        this.title = title;
        this.description = description;
        this.isExternal = isExternal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(target);
        dest.writeString(title);
        dest.writeString(description);
        // The flag is written as the text "true" or "false", and BookmarkCreator turns it back
        // with Boolean.parseBoolean.
        dest.writeString(Boolean.toString(isExternal));
    }

    @Override
    public String toString() {
        // Example: title "Home" and description "Start" give "Home\nStart"; a debuggable build
        // adds a third line with the target in parentheses.
        StringBuilder sb = new StringBuilder(title);
        if (!TextUtils.isEmpty(description)) {
            sb.append("\n").append(description);
        }
        if(BuildInfo.debuggable) {
            sb.append("\n").append("(").append(target).append(")");
        }
        return sb.toString();
    }

    private Bookmark(JSONObject json) throws JSONException {
        this(
            json.getString("url"),
            json.optString("title", ""),
            json.isNull("description") ? null : json.optString("description", ""),
            json.optBoolean("is_external", false)
        );
    }
}
