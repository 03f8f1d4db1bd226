/*
 * Holds app-wide constants: the version string, the server base URLs and the image, thumbnail and
 * hide endpoints built from them, the log tag, a temporary photo file name and the debug switch.
 */
package hub.mnetalking.com;

public class Const {


    public static final String APP_VERSION = "2.1";
    public static final String STARRED = "starred";
    public static final String BASE_URL = "http://tours.example/";
    public static final String BASE_URLS = "https://tours.example/";
    public static final String BASE_IMG_URL = BASE_URL + "img/";
    public static final String BASE_THUMB_URL = BASE_URL+"thumbs/";
    /**
     * Built on the https base, while the image and thumbnail paths above are built on the plain
     * http base.
     */
    public static final String HIDE_URL = BASE_URLS + "v2/hide.php";
    public static final String TAG = "MNETalking";
    public static final String FB_PAGE_ID = "YOUR_FB_PAGE_ID";
    public static final String TEMP_PHOTO_FILE_NAME = "mteltemp.jpg";
    public static final boolean DEBUG = false;

}
