/*
 * Holds one competition post: its text, visibility, attachment, like info, creation time and post
 * id. It is both Serializable and Parcelable. The private constructor reads the fields in exactly
 * the order writeToParcel writes them, so a new field must be added to both.
 */
package hub.mnetalking.com.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CompetitionItem implements Serializable, Parcelable {
    public String message;
    public String timeline_visibility;
    public CompetitionAttachement attachment;
    public LikeInfo like_info;
    public long created_time;
    public String post_id;

    public CompetitionItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.message);
        dest.writeString(this.timeline_visibility);
        // Nested objects go through writeParcelable, which stores their class name, and the
        // constructor reads them back with the matching class loader.
        dest.writeParcelable(this.attachment, 0);
        dest.writeParcelable(this.like_info, 0);
        // created_time sits between the nested objects and post_id, so moving any write would
        // shift every later read.
        dest.writeLong(this.created_time);
        dest.writeString(this.post_id);
    }

    private CompetitionItem(Parcel in) {
        this.message = in.readString();
        this.timeline_visibility = in.readString();
        this.attachment = in.readParcelable(CompetitionAttachement.class.getClassLoader());
        this.like_info = in.readParcelable(LikeInfo.class.getClassLoader());
        this.created_time = in.readLong();
        this.post_id = in.readString();
    }

    public static final Creator<CompetitionItem> CREATOR = new Creator<CompetitionItem>() {
        @Override
        public CompetitionItem createFromParcel(Parcel source) {
            return new CompetitionItem(source);
        }

        @Override
        public CompetitionItem[] newArray(int size) {
            return new CompetitionItem[size];
        }
    };
}
