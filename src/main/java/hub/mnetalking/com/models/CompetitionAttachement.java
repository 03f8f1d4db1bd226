/*
 * Holds one attachment of a competition post, with its media list, and can be passed on either by
 * Java serialization or as an Android Parcel. writeToParcel and the private constructor must
 * handle the fields in the same order, and Android uses CREATOR to rebuild the object.
 */
package hub.mnetalking.com.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CompetitionAttachement implements Serializable, Parcelable {
    public String fb_object_id;
    public String name;
    public String caption;
    public String description;
    public List<CompetitionMedia> media;

    public CompetitionAttachement() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fb_object_id);
        dest.writeString(this.name);
        dest.writeString(this.caption);
        dest.writeString(this.description);
        // writeList records each media item together with its type, and readList in the
        // constructor reads them back using CompetitionMedia's class loader.
        dest.writeList(this.media);
    }

    private CompetitionAttachement(Parcel in) {
        this.fb_object_id = in.readString();
        this.name = in.readString();
        this.caption = in.readString();
        this.description = in.readString();
        // Because the constructor starts from a new list, media is never null after unparceling.
        this.media = new ArrayList<>();
        in.readList(this.media, CompetitionMedia.class.getClassLoader());
    }

    public static final Creator<CompetitionAttachement> CREATOR = new Creator<CompetitionAttachement>() {
        @Override
        public CompetitionAttachement createFromParcel(Parcel source) {
            return new CompetitionAttachement(source);
        }

        @Override
        public CompetitionAttachement[] newArray(int size) {
            return new CompetitionAttachement[size];
        }
    };
}
