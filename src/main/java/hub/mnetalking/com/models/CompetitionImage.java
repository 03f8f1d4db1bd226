/*
 * Can be passed either by Java serialization or through a Parcel. For the Parcel, writeToParcel
 * and the private constructor handle source, width and height in that same order; changing one
 * without the other mixes up the dimensions.
 */
package hub.mnetalking.com.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One size of a competition photo: its url and pixel dimensions.
 */
public class CompetitionImage implements Serializable, Parcelable {
    public String source;
    public int width;
    public int height;

    public CompetitionImage() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.source);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    private CompetitionImage(Parcel in) {
        this.source = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
    }

    /**
     * The framework finds CREATOR by name when it rebuilds instances from a Parcel.
     */
    public static final Creator<CompetitionImage> CREATOR = new Creator<CompetitionImage>() {
        @Override
        public CompetitionImage createFromParcel(Parcel source) {
            return new CompetitionImage(source);
        }

        @Override
        public CompetitionImage[] newArray(int size) {
            return new CompetitionImage[size];
        }
    };
}
