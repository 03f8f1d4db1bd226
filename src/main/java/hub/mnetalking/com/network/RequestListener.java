/*
 * Callback pair for Api requests, receiving either the parsed result or the Volley error.
 */
package hub.mnetalking.com.network;

import com.android.volley.VolleyError;

public interface RequestListener <RESULT> {
    public void onRequestSuccess(RESULT result);
    public void onRequestFailure(VolleyError error);
}
