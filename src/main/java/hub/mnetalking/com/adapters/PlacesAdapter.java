/*
 * Backs a list view of places, where each row shows an identifier, the place name, a downloaded
 * thumbnail and a formatted distance. The identifier is either the place's id or its 1-based
 * position, depending on rbId. Rows are recycled through a ViewHolder stored as the view tag.
 * Callers swap data with setList, refresh distances with updateDistance, and release the
 * downloader with closeImageDownloader.
 */
package hub.mnetalking.com.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hub.mnetalking.com.R;
import hub.mnetalking.com.helpers.GeoHelper;
import hub.mnetalking.com.helpers.ImageDownloader;
import hub.mnetalking.com.models.PlaceList;

public class PlacesAdapter extends BaseAdapter {
    private PlaceList list;
    private LayoutInflater mInflater;
    private ImageDownloader imageDownloader;

    /**
     * When true, the first column shows the row's 1-based position instead of the place's own id.
     */
    private boolean rbId;

    public PlacesAdapter(Context context, boolean rbId) {
        mInflater = LayoutInflater.from(context);
        this.list = new PlaceList();

        imageDownloader = new ImageDownloader(context);

        this.rbId = rbId;
    }

    /**
     * Behaves like the two-argument constructor with rbId false, so rows show place ids.
     */
    public PlacesAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        this.list = new PlaceList();

        imageDownloader = new ImageDownloader(context);

        rbId = false;
    }

    /**
     * Replaces the backing list as a whole and notifies observers so the attached list redraws
     * with the new rows.
     */
    public void setList(PlaceList list) {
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
        // The row id comes from the item's hashCode, so it follows the item rather than its
        // position.
        return list.getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        //OptimizeShit
        if (convertView == null) {
            holder = new ViewHolder();

            vi = mInflater.inflate(R.layout.place_list_item, null);

            holder.place_id = (TextView) vi.findViewById(R.id.place_id);
            holder.place_title = (TextView) vi.findViewById(R.id.place_title);
            holder.place_thumb = (ImageView) vi.findViewById(R.id.place_thumb);
            holder.place_distance = (TextView) vi.findViewById(R.id.place_distance);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        //fill view data
        if (rbId) {
            // position + 1 is summed before the string concatenation, so position 0 shows "1".
            holder.place_id.setText(position + 1 + "");
        } else {
            holder.place_id.setText(list.getItem(position).getId());
        }
        holder.place_title.setText(list.getItem(position).getName());

        if (!list.getItem(position).getImage_id().equalsIgnoreCase("")) {
            imageDownloader.download(list.getItem(position).getImage_id(), holder.place_thumb, true);
        } else {
            // Clearing the bitmap keeps a recycled row from still showing the previous place's
            // thumbnail.
            holder.place_thumb.setImageBitmap(null);
        }

        holder.place_distance.setText(GeoHelper.getDistanceFormated(list.getItem(position).getDistance()));

        return vi;
    }

    /**
     * Hands the location to the list so it can recompute distances, then redraws so the distance
     * column updates.
     */
    public void updateDistance(Location location) {
        list.updateDistances(location);
        this.notifyDataSetChanged();
    }

    public void closeImageDownloader() {
        if (imageDownloader != null) {
            imageDownloader.close();
        }
    }

    private class ViewHolder {
        public TextView place_id, place_title, place_distance;
        public ImageView place_thumb;
    }
}
