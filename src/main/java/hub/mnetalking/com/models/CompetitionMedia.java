/*
 * Describes one media entry of an attachment: a src and an href string plus an optional photo. It
 * is both Serializable and Parcelable, and its Parcel form is the two strings followed by the
 * nested photo.
 */
package hub.mnetalking.com.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CompetitionMedia implements Serializable, Parcelable {
    public String src;
    public String href;
    public CompetitionPhoto photo;

    public CompetitionMedia() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.src);
        dest.writeString(this.href);
        // writeParcelable accepts a null photo, and readParcelable in the constructor then returns
        // null, so photo can be absent after the round trip.
        dest.writeParcelable(this.photo, 0);
    }

    private CompetitionMedia(Parcel in) {
        this.src = in.readString();
        this.href = in.readString();
        this.photo = in.readParcelable(CompetitionPhoto.class.getClassLoader());
    }

    public static final Creator<CompetitionMedia> CREATOR = new Creator<CompetitionMedia>() {
        @Override
        public CompetitionMedia createFromParcel(Parcel source) {
            return new CompetitionMedia(source);
        }

        @Override
        public CompetitionMedia[] newArray(int size) {
            return new CompetitionMedia[size];
        }
    };
}
