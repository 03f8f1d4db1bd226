/*
 * The reply to the hide-photo call, holding only its success flag.
 */
package hub.mnetalking.com.network;

import java.io.Serializable;

public class PublishResponse implements Serializable {
    public boolean success;
}
