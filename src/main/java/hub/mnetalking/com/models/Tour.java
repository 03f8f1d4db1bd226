/*
 * Carries one tour id between screens: writeToParcel writes the id string and the private Parcel
 * constructor, reached through CREATOR, reads it back. The class is also Serializable, so the same
 * object can travel either way.
 */
package hub.mnetalking.com.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The nearest street-view tour as the tour server returns it; Gson fills id from its JSON.
 */
public class Tour implements Parcelable, Serializable {
    public String id;

    public Tour() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
    }

    private Tour(Parcel in) {
        // Reads in the order writeToParcel wrote; with a single string that is just id.
        this.id = in.readString();
    }

    public static final Creator<Tour> CREATOR = new Creator<Tour>() {
        @Override
        public Tour createFromParcel(Parcel source) {
            return new Tour(source);
        }

        @Override
        public Tour[] newArray(int size) {
            return new Tour[size];
        }
    };
}
