/*
 * Uses the same Parcel pattern as the other models. The count is written first, then the flag, and
 * the private constructor reads them back in that order.
 */
package hub.mnetalking.com.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Like count of a competition post and whether the current user likes it.
 */
public class LikeInfo implements Serializable, Parcelable {
    public int like_count;
    public boolean user_likes;

    public LikeInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.like_count);
        // The boolean goes into the Parcel as one byte, 1 for true and 0 for false. The
        // constructor reads any nonzero byte as true.
        dest.writeByte(user_likes ? (byte) 1 : (byte) 0);
    }

    private LikeInfo(Parcel in) {
        this.like_count = in.readInt();
        this.user_likes = in.readByte() != 0;
    }

    public static final Creator<LikeInfo> CREATOR = new Creator<LikeInfo>() {
        @Override
        public LikeInfo createFromParcel(Parcel source) {
            return new LikeInfo(source);
        }

        @Override
        public LikeInfo[] newArray(int size) {
            return new LikeInfo[size];
        }
    };
}
