/*
 * Holds routes in insertion order. addAll appends another RouteList's routes, and getList returns
 * the live list, not a copy.
 */
package hub.mnetalking.com.models;

import java.util.ArrayList;
import java.util.List;

public class RouteList {
    private List<Route> list = new ArrayList<Route>();

    public List<Route> getList() {
        return list;
    }

    public int getItemCount() {
        return list.size();
    }

    public void addItem(Route item) {
        list.add(item);
    }

    public Route getItem(int position) {
        return list.get(position);
    }

    public void addAll(RouteList _list) {
        list.addAll(_list.getList());
    }
}
