/*
 * Holds a photo's owner and its list of images, and can be Java-serialized or written to an
 * Android Parcel. In the Parcel the owner string comes first and the image list second, and the
 * private constructor reads them in that order.
 */
package hub.mnetalking.com.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CompetitionPhoto implements Serializable, Parcelable {
    public String owner;
    public List<CompetitionImage> images;

    public CompetitionPhoto() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.owner);
        // written with writeList so that readList in the constructor can read it back
        dest.writeList(images);
    }

    private CompetitionPhoto(Parcel in) {
        this.owner = in.readString();
        this.images = new ArrayList<>();
        // The list is rebuilt with CompetitionImage's class loader so that its items can be
        // recreated, and because it starts as a new list, images is never null afterwards.
        in.readList(this.images, CompetitionImage.class.getClassLoader());
    }

    public static final Creator<CompetitionPhoto> CREATOR = new Creator<CompetitionPhoto>() {
        @Override
        public CompetitionPhoto createFromParcel(Parcel source) {
            return new CompetitionPhoto(source);
        }

        @Override
        public CompetitionPhoto[] newArray(int size) {
            return new CompetitionPhoto[size];
        }
    };
}
