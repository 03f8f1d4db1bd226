/*
 * Backs a list of routes, where each row shows the route's id and its name set in the Brandon bold
 * font loaded from assets. Rows are recycled through a ViewHolder tag, and setList swaps in a new
 * route list and redraws.
 */
package hub.mnetalking.com.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hub.mnetalking.com.R;
import hub.mnetalking.com.models.RouteList;

public class RoutesAdapter extends BaseAdapter {
    private RouteList list;
    private LayoutInflater mInflater;

    /**
     * Loaded once in the constructor and applied to each title when its row is inflated.
     */
    private Typeface BrandonBold;

    public RoutesAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        list = new RouteList();

        BrandonBold = Typeface.createFromAsset(context.getAssets(), "fonts/Brandon_bld.otf");
    }

    public void setList(RouteList list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.getItemCount();
    }

    @Override
    public Object getItem(int position) {
        return list.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return list.getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        //OptimizeShit
        if (convertView == null) {
            holder = new ViewHolder();

            vi = mInflater.inflate(R.layout.route_list_item, null);

            holder.place_id = (TextView) vi.findViewById(R.id.place_id);
            holder.place_title = (TextView) vi.findViewById(R.id.place_title);
            holder.place_title.setTypeface(BrandonBold);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        //fill view data
        holder.place_id.setText(list.getItem(position).getId());
        holder.place_title.setText(list.getItem(position).getName());

        return vi;
    }

    private class ViewHolder {
        public TextView place_id, place_title;
    }
}
