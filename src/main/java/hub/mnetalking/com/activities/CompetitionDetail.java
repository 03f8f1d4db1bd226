package hub.mnetalking.com.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import hub.mnetalking.com.R;
import hub.mnetalking.com.models.CompetitionItem;

/**
 * One contest post from the "item" extra: its photo, message and like count.
 */
public class CompetitionDetail extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CompetitionItem item = getIntent().getParcelableExtra("item");

        setContentView(R.layout.activity_competition_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView photo = (ImageView) findViewById(R.id.competition_photo);
        TextView message = (TextView) findViewById(R.id.competition_message);
        TextView likes = (TextView) findViewById(R.id.competition_likes);

        if (item.attachment != null && item.attachment.media != null && item.attachment.media.size() > 0
                && item.attachment.media.get(0).src != null) {
            Picasso.with(this).load(item.attachment.media.get(0).src).into(photo);
        }
        message.setText(item.message);
        int count = item.like_info != null ? item.like_info.like_count : 0;
        likes.setText(getResources().getQuantityString(R.plurals.likes, count, count));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
