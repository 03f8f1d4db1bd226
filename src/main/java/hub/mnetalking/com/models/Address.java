/*
 * A plain data holder whose public fields are filled by callers. A Parcel stores values without
 * names, so writeToParcel and the private Parcel constructor must handle the same fields in the
 * same order and with matching types. A new field has to be added at the same position in both, or
 * every later value is read into the wrong field.
 */
package hub.mnetalking.com.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the addresses table, passed between screens through a Parcel. photos holds the
 * encoded file names split out of photo; distance is in meters.
 */
public class Address implements Parcelable {
    public long id;
    public String name;
    public String category;
    public String address;
    public String city;
    public String description;
    public String stars;
    public String photo;
    public String phone;
    public String mobile;
    public String email;
    public String website;
    public double latitude;
    public double longitude;
    public float distance;
    public String[] photos;

    public Address() {
    }

    @Override
    public int describeContents() {
        // 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.category);
        dest.writeString(this.address);
        dest.writeString(this.city);
        dest.writeString(this.description);
        dest.writeString(this.stars);
        dest.writeString(this.photo);
        dest.writeString(this.phone);
        dest.writeString(this.mobile);
        dest.writeString(this.email);
        dest.writeString(this.website);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        // distance is a float and is read back with readFloat. Reading it as a double would use up
        // the wrong number of bytes and shift photos.
        dest.writeFloat(this.distance);
        // A null array is written as length -1 and reads back as null.
        dest.writeStringArray(this.photos);
    }

    /**
     * Private and used only by CREATOR. It reads the values in the same order writeToParcel wrote
     * them: the id, eleven strings, two doubles, a float, then the array.
     */
    private Address(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.category = in.readString();
        this.address = in.readString();
        this.city = in.readString();
        this.description = in.readString();
        this.stars = in.readString();
        this.photo = in.readString();
        this.phone = in.readString();
        this.mobile = in.readString();
        this.email = in.readString();
        this.website = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.distance = in.readFloat();
        this.photos = in.createStringArray();
    }

    /**
     * The framework looks up this public static CREATOR field by name to rebuild Address objects
     * from a Parcel. newArray serves typed arrays.
     */
    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel source) {
            return new Address(source);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
