/*
 * Sends the app's network calls through one shared Volley queue. getInstance hands out the single
 * Api. init must run before any request, because it is the only place that creates requestQueue.
 * Each request method wraps the caller's RequestListener in Volley success and error listeners, so
 * a request ends in one of its two callbacks. cancelAll and addRequest act on the same queue.
 */
package hub.mnetalking.com.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.Volley;

import hub.mnetalking.com.models.Tour;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Api {
    private RequestQueue requestQueue;
    private static Api instance;

    public static Api getInstance(){
        if(instance == null){
            instance = new Api();
        }
        return instance;
    }

    public void init(Context context) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // The default proxy is set to the "no host" marker, so the HTTP client connects directly
        // and does not use a configured default proxy.
        httpClient.getParams().setParameter(ConnRouteParams.DEFAULT_PROXY, ConnRouteParams.NO_HOST);
        requestQueue = Volley.newRequestQueue(context , new HttpClientStack(httpClient));
    }

    public void hidePhoto(String post_id, final RequestListener<PublishResponse> listener){
        String url = "https://api.example/v2/hide.php";
        Map<String , String> params = new HashMap<String, String>();
        // The post id is sent as the "post" parameter with a form-encoded content type header, and
        // the reply is parsed into a PublishResponse.
        params.put("post", post_id);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        GsonRequest<PublishResponse> request = new GsonRequest<PublishResponse>(Request.Method.POST, url, params, PublishResponse.class, headers, new Response.Listener<PublishResponse>() {
            @Override
            public void onResponse(PublishResponse response) {
                listener.onRequestSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                listener.onRequestFailure(volleyError);
            }
        });
        requestQueue.add(request);
    }

    public void getTour(double x, double y, final RequestListener<Tour> listener){
        // The host is read from getTourServer on each call, so a changed system property affects
        // later requests.
        String url = "http://" + getTourServer() + "/vtour/index/getnearesttour";
        List <NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("x", Double.toString(x)));
        params.add(new BasicNameValuePair("y", Double.toString(y)));
        if (params.size() > 0) {
            // The coordinates go in the query string: x=30.5 and y=59.9 give
            // "...getnearesttour?x=30.5&y=59.9".
            url += "?" + URLEncodedUtils.format(params, "UTF-8");
        }
        GsonRequest<Tour> request = new GsonRequest<Tour>(Request.Method.GET, url, null, Tour.class, null, new Response.Listener<Tour>() {
            @Override
            public void onResponse(Tour tour) {
                listener.onRequestSuccess(tour);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                listener.onRequestFailure(volleyError);
            }
        });
        requestQueue.add(request);
    }

    /**
     * The tour server's address: the system property "mnetalking.tour.server" when set, else its
     * fixed address.
     */
    public static String getTourServer() {
        return System.getProperty("mnetalking.tour.server", "203.0.113.10");
    }

    /**
     * The street view page of one tour, on the tour server.
     */
    public String getTourPageUrl(String tourId) {
        // Uri.encode escapes the id, so an id of "a b" becomes "id=a%20b" and cannot break the
        // query.
        return "http://" + getTourServer() + "/vtour/index/tour?id=" + Uri.encode(tourId);
    }

    public void cancelAll() {
        // The filter accepts every request, so every request held by this queue is cancelled.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Lets callers put requests they build themselves on the same queue, so cancelAll also reaches
     * them.
     */
    public <T> void addRequest(Request <T> request){
        requestQueue.add(request);
    }
}
