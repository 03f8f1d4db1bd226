/*
 * Keeps Info items in insertion order. getList returns the live list, so changes made through it
 * show up in getItemCount and getItem.
 */
package hub.mnetalking.com.models;

import java.util.ArrayList;
import java.util.List;

public class InfoList {

    private ArrayList<Info> list = new ArrayList<Info>();

    public List<Info> getList() {
        return list;
    }

    public int getItemCount() {
        return list.size();
    }

    public void addItem(Info item) {
        list.add(item);
    }

    public Info getItem(int position) {
        return list.get(position);
    }
}
