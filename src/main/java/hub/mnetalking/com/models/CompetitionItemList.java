/*
 * Wraps a list of competition items in its single field, data.
 */
package hub.mnetalking.com.models;

import java.io.Serializable;
import java.util.List;

public class CompetitionItemList implements Serializable {
    public List<CompetitionItem> data;
}
