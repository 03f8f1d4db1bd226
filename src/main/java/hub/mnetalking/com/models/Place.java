package hub.mnetalking.com.models;

/**
 * A landmark read from the poi table. The distance from the user starts at 0 and is filled in
 * later through setDistance.
 */
public class Place {
    private String id;
    private String name;
    private String description;
    private double latitude;
    private double longitude;
    private double altitude;
    private String image_id;
    private float distance;

    public Place(String id, String name, String description, float latitude, float longitude,
                 double altitude, String image_id) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.image_id = image_id;
        this.distance = 0;
    }

    /**
     * For rows without an image column; image_id is then "".
     */
    public Place(String id, String name, String description, float latitude, float longitude,
                 double altitude) {
        this(id, name, description, latitude, longitude, altitude, "");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    /**
     * The resource id from the query's seventh column: an image for place lists, the audio
     * resource for getPlace.
     */
    public String getImage_id() {
        return image_id;
    }

    /**
     * In meters.
     */
    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
