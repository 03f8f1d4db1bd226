package hub.mnetalking.com.models;

/**
 * One info page about a city: title, description and image name.
 */
public class CityInfo {
    private String title;
    private String description;
    private String image;

    public CityInfo(String title, String description, String image) {
        this.title = title;
        this.description = description;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }
}
