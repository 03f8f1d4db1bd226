package hub.mnetalking.com.models;

/**
 * One trivia text of a place, from the poi_info table.
 */
public class Trivia {
    private String id;
    private String poiId;
    private String text;

    public Trivia(String id, String poiId, String text) {
        this.id = id;
        this.poiId = poiId;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getPoiId() {
        return poiId;
    }

    public String getText() {
        return text;
    }
}
