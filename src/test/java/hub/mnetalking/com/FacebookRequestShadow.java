package hub.mnetalking.com;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * The SDK sets chunked streaming mode on every Graph connection before it knows the method. On the
 * host (the JDK's HttpURLConnection, unlike Android's) a GET or DELETE then fails with "cannot
 * write to a URLConnection if doOutput=false". Here chunked mode is set once the method is known,
 * only for what the SDK sends with a body. Needs @Config(instrumentedPackages = "com.facebook").
 */
@Implements(value = Request.class, isInAndroidSdk = false)
public class FacebookRequestShadow {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", reflector(RequestReflector.class).getUserAgent());
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }

    @Implementation
    protected static void serializeToUrlConnection(RequestBatch batch, HttpURLConnection connection)
            throws IOException, JSONException {
        if (batch.size() != 1 || batch.get(0).getHttpMethod() == HttpMethod.POST) {
            connection.setChunkedStreamingMode(0);
        }
        reflector(RequestReflector.class).serializeToUrlConnection(batch, connection);
    }

    @ForType(Request.class)
    interface RequestReflector {
        @Static
        String getUserAgent();

        @Static
        @Direct
        void serializeToUrlConnection(RequestBatch batch, HttpURLConnection connection)
                throws IOException, JSONException;
    }
}
