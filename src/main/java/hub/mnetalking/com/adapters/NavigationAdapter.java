/*
 * Holds three drawer entries built in the constructor, each with a title string and an icon drawn
 * left of the text. Rows are bound through a single-field view holder. The list is never changed
 * after construction, so the count and the meaning of each position stay fixed.
 */
package hub.mnetalking.com.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hub.mnetalking.com.R;
import hub.mnetalking.com.models.NavigationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer menu with three fixed entries: position 0 is home, position 1 is settings and position 2
 * is routes.
 */
public class NavigationAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Filled only in the constructor; the order of the adds below sets each entry's position.
     */
    private List<NavigationItem> navigationItemList;

    public NavigationAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        navigationItemList = new ArrayList<NavigationItem>();
        // Every entry uses TYPE_NORMAL, and getView ignores the type, so all rows share one
        // layout.
        navigationItemList.add(new NavigationItem(NavigationItem.TYPE_NORMAL, mContext.getString(R.string.title_home), R.drawable.section_landmarks_drawable));
        navigationItemList.add(new NavigationItem(NavigationItem.TYPE_NORMAL, mContext.getString(R.string.action_settings), R.drawable.section_settings_drawable));
        navigationItemList.add(new NavigationItem(NavigationItem.TYPE_NORMAL, mContext.getString(R.string.routes), R.drawable.section_routes_drawable));
    }

    @Override
    public int getCount() {
        return navigationItemList.size();
    }

    @Override
    public Object getItem(int i) {
        return navigationItemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so callers must tell entries apart by position.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.navigation_item, parent, false);

            holder.section_title = (TextView) convertView.findViewById(R.id.section_title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.section_title.setText(navigationItemList.get(i).text);
        // Places the entry's drawable left of the title; the zeros leave the top, right and bottom
        // sides without a drawable.
        holder.section_title.setCompoundDrawablesWithIntrinsicBounds(navigationItemList.get(i).drawable, 0, 0, 0);

        return convertView;
    }

    private static class ViewHolder {
        public TextView section_title;
    }
}
