/*
 * List adapter for address search results, backed by its own list that addList replaces entirely.
 * Rows reuse a view holder across recycled views. Each text field is filled or hidden for every
 * item, so a recycled row never shows another item's text. Distance text comes from GeoHelper
 * formatting, and the first photo name becomes a thumbnail URL that Picasso loads at a size read
 * once from resources.
 */
package hub.mnetalking.com.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import hub.mnetalking.com.R;
import hub.mnetalking.com.helpers.GeoHelper;
import hub.mnetalking.com.models.Address;

import java.util.ArrayList;
import java.util.List;

public class AddressesAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<Address> list;
    /**
     * Thumbnail size in pixels, read from dimension resources once in the constructor and used for
     * every image load.
     */
    private int thumbW, thumbH;

    public AddressesAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        list = new ArrayList<Address>();
        thumbW = mContext.getResources().getDimensionPixelSize(R.dimen.address_thumb_width);
        thumbH = mContext.getResources().getDimensionPixelSize(R.dimen.address_thumb_height);
    }

    /**
     * Copies the items into the adapter's own list, so later adds or removes on newList do not
     * change what the list shows.
     */
    public void addList(List<Address> newList) {
        this.list.clear();
        this.list.addAll(newList);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Address getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.address_list_item, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView)convertView.findViewById(R.id.address_name);
            holder.address = (TextView)convertView.findViewById(R.id.address_address);
            holder.city = (TextView)convertView.findViewById(R.id.address_city);
            holder.distance = (TextView)convertView.findViewById(R.id.address_distance);
            holder.address_img = (ImageView)convertView.findViewById(R.id.address_img);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Address tmp = list.get(i);

        // Each field sets both text and visibility, because a recycled row may have been hidden
        // for an earlier item.
        if(!TextUtils.isEmpty(tmp.name)) {
            holder.name.setText(tmp.name);
            holder.name.setVisibility(View.VISIBLE);
        } else {
            holder.name.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(tmp.address)) {
            holder.address.setText(tmp.address);
            holder.address.setVisibility(View.VISIBLE);
        } else {
            holder.address.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(tmp.city)) {
            holder.city.setText(tmp.city);
            holder.city.setVisibility(View.VISIBLE);
        } else {
            holder.city.setVisibility(View.GONE);
        }

        // An empty formatted distance hides the view; the value is formatted twice, once to test
        // and once to show.
        if(!TextUtils.isEmpty(GeoHelper.getDistanceFormated(tmp.distance))) {
            holder.distance.setText(GeoHelper.getDistanceFormated(tmp.distance));
            holder.distance.setVisibility(View.VISIBLE);
        } else {
            holder.distance.setVisibility(View.GONE);
        }

        // A null or empty photos array hides the thumbnail; otherwise only the first entry is
        // used.
        if(tmp.photos==null || tmp.photos.length<=0) {
            holder.address_img.setVisibility(View.GONE);
        } else {
            try {
                // The URL is a fixed prefix followed by the first photo name.
                String photo_url = "http://media.example/thumbs/"+tmp.photos[0];
                holder.address_img.setVisibility(View.VISIBLE);
                Picasso.with(mContext).load(photo_url).resize(thumbW, thumbH).centerCrop().into(holder.address_img);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return convertView;
    }

    private static class ViewHolder {
        public TextView name;
        public TextView address;
        public TextView city;
        public TextView distance;
        public ImageView address_img;
    }
}
