package hub.mnetalking.com.models;

/**
 * A row of the routes table: id, name and description.
 */
public class Route {
    private String id;
    private String name;
    private String description;

    public Route(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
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
}
