package hub.mnetalking.com.models;

import java.util.List;

/**
 * A downloadable city from assets/data.txt: its database url, the url of its version text, the
 * download size in MB as text, and the info pages shown while it downloads.
 */
public class City {
    private String name;
    private String shortName;
    private String url;
    private String versionUrl;
    private String size;
    private List<CityInfo> info;

    public City(String name, String shortName, String url, String versionUrl, String size) {
        this.name = name;
        this.shortName = shortName;
        this.url = url;
        this.versionUrl = versionUrl;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getUrl() {
        return url;
    }

    public String getVersionUrl() {
        return versionUrl;
    }

    public String getSize() {
        return size;
    }

    public List<CityInfo> getInfo() {
        return info;
    }

    public void setInfo(List<CityInfo> info) {
        this.info = info;
    }
}
