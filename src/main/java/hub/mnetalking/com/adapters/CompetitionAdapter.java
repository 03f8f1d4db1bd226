/*
 * Adapter for a staggered grid of competition entries. Each cell shows the entry's first media
 * image at a height ratio that is random per position but remembered. A flag marks entries whose
 * timeline visibility is Const.STARRED. A button shows the like count and liked state, and its
 * clicks go to an optional listener. addList appends and prependList inserts at the front;
 * getFirstDate and getLastDate return created_time of the first and last entries, or 0 when the
 * list is empty.
 */
package hub.mnetalking.com.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.etsy.android.grid.util.DynamicHeightImageView;
import com.squareup.picasso.Picasso;

import hub.mnetalking.com.Const;
import hub.mnetalking.com.R;
import hub.mnetalking.com.models.CompetitionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CompetitionAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<CompetitionItem> list;

    /**
     * May stay null, in which case like button clicks do nothing.
     */
    private CompetitionListener competitionListener;

    public CompetitionAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        list = new ArrayList<CompetitionItem>();
        // mRandom is declared final further down, so it must be assigned here.
        mRandom = new Random();
    }

    public void addList(List<CompetitionItem> newList) {
        this.list.addAll(newList);
        this.notifyDataSetChanged();
    }

    /**
     * Each item goes to index 0 in turn, which reverses the batch: prepending [a, b, c] gives c,
     * b, a followed by the old items.
     */
    public void prependList(List<CompetitionItem> newList) {
        for(CompetitionItem ci : newList) {
            list.add(0, ci);
        }
        this.notifyDataSetChanged();
    }

    public synchronized long getFirstDate() {
        // Returns 0 for an empty list; getLastDate below does the same.
        return list.size()>0?list.get(0).created_time:0;
    }

    public synchronized long getLastDate() {
        return list.size()>0?list.get(list.size()-1).created_time:0;
    }

    public void clearList() {
        this.list.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CompetitionItem getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.competition_item, parent, false);

            holder.competition_image = (DynamicHeightImageView)convertView.findViewById(R.id.competition_image);
            holder.winner_flag = (ImageView)convertView.findViewById(R.id.winner_flag);
            holder.like_btn = (Button)convertView.findViewById(R.id.like_btn);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final CompetitionItem competitionItem = list.get(i);
        // The ratio depends only on the position, so a cell has the same height on every bind,
        // whatever image loads into it.
        holder.competition_image.setHeightRatio(getPositionRatio(i));

        // Every link of the chain is checked, so any missing attachment, media list or source
        // falls through to the cleared image.
        if(competitionItem.attachment != null && competitionItem.attachment.media != null && competitionItem.attachment.media.size()>0 && competitionItem.attachment.media.get(0).src != null) {
            Picasso.with(mContext).load(competitionItem.attachment.media.get(0).src).into(holder.competition_image);
        } else {
            // A recycled cell drops the previous item's picture and its pending load.
            Picasso.with(mContext).cancelRequest(holder.competition_image);
            holder.competition_image.setImageDrawable(null);
        }

        // Calling equalsIgnoreCase on the constant means a null timeline_visibility simply hides
        // the flag.
        if(Const.STARRED.equalsIgnoreCase(competitionItem.timeline_visibility)) {
            holder.winner_flag.setVisibility(View.VISIBLE);
        } else {
            holder.winner_flag.setVisibility(View.GONE);
        }

        if(competitionItem.like_info != null) {

            // getQuantityString chooses the plural form by the count and also formats that count
            // into the text.
            holder.like_btn.setText(mContext.getResources().getQuantityString(R.plurals.likes, competitionItem.like_info.like_count, competitionItem.like_info.like_count));

            if(competitionItem.like_info.user_likes) {
                holder.like_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_on, 0, 0, 0);
            } else {
                holder.like_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart, 0, 0, 0);
            }

        } else {
            // An entry without like info shows the zero form and the empty heart.
            holder.like_btn.setText(mContext.getResources().getQuantityString(R.plurals.likes, 0, 0));
            holder.like_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart, 0, 0, 0);
        }

        // A new listener is set on every bind and captures this position's item, so a recycled
        // button reports the item it currently shows.
        holder.like_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(competitionListener != null) {
                    competitionListener.toggleLike(competitionItem);
                }
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        public DynamicHeightImageView competition_image;
        public ImageView winner_flag;
        public Button like_btn;
    }

    public void setCompetitionListener(CompetitionListener competitionListener) {
        this.competitionListener = competitionListener;
    }

    public interface CompetitionListener {
        void toggleLike(CompetitionItem competitionItem);
    }

    /**
     * Static and keyed only by position, so ratios are shared by all instances of this adapter and
     * outlive the list. After a prepend, a position keeps its old height but shows a different
     * item.
     */
    private static final SparseArray<Double> sPositionHeightRatios =
            new SparseArray<Double>();
    private final Random mRandom;

    private double getPositionRatio(final int position) {
        // 0.0 means no ratio is stored yet; stored ratios are at least 1.0, so they never look
        // missing.
        double ratio = sPositionHeightRatios.get(position, 0.0);
        // if not yet done generate and stash the height ratio for this position
        if (ratio == 0) {
            ratio = getRandomHeightRatio();
            sPositionHeightRatios.append(position, ratio);
        }
        return ratio;
    }

    private double getRandomHeightRatio() {
        // nextDouble is in [0, 1), so the ratio is in [1.0, 1.5); for example, 0.4 gives 1.2.
        return (mRandom.nextDouble() / 2d) + 1.0; // height will be 1.0 - 1.5 the width
    }
}
