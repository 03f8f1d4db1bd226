/*
 * Backs a text-only list of places, where each row shows the place's id, its name in Roboto Bold
 * and its formatted distance in Roboto Light, with no thumbnail. Row views are recycled through a
 * ViewHolder tag. The data is replaced with setList, emptied with clearList or given new distances
 * with updateDistance, and each of these notifies observers.
 */
package hub.mnetalking.com.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hub.mnetalking.com.R;
import hub.mnetalking.com.helpers.GeoHelper;
import hub.mnetalking.com.models.Place;
import hub.mnetalking.com.models.PlaceList;

public class PlacesSimpleAdapter extends BaseAdapter {
    private PlaceList list;
    private LayoutInflater mInflater;

    private Typeface RobotoLight, RobotoBold;

    public PlacesSimpleAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        this.list = new PlaceList();

        // Both typefaces are loaded from assets once, here, and shared by every row instead of
        // being created per row in getView.
        RobotoLight = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        RobotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
    }

    public void setList(PlaceList list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

    /**
     * Empties the list returned by getList on the current PlaceList rather than replacing the
     * PlaceList, then notifies so the view shows no rows.
     */
    public void clearList() {
        this.list.getList().clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.getItemCount();
    }

    /**
     * The return type is narrowed to Place, so callers get a typed item without casting.
     */
    @Override
    public Place getItem(int position) {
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

            vi = mInflater.inflate(R.layout.place_list_item_simple, null);

            holder.place_id = (TextView) vi.findViewById(R.id.place_id);
            holder.place_title = (TextView) vi.findViewById(R.id.place_title);
            // Typefaces are applied only when a row is first inflated; recycled rows keep them, so
            // the fill step below does not set them again.
            holder.place_title.setTypeface(RobotoBold);
            holder.place_distance = (TextView) vi.findViewById(R.id.place_distance);
            holder.place_distance.setTypeface(RobotoLight);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        //fill view data
        holder.place_id.setText(list.getItem(position).getId());
        holder.place_title.setText(list.getItem(position).getName());
        holder.place_distance.setText(GeoHelper.getDistanceFormated(list.getItem(position).getDistance()));

        return vi;
    }

    public void updateDistance(Location location) {
        this.list.updateDistances(location);
        this.notifyDataSetChanged();
    }

    private class ViewHolder {
        public TextView place_id, place_title, place_distance;
    }
}
