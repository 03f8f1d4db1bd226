package hub.mnetalking.com.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hub.mnetalking.com.R;
import hub.mnetalking.com.models.Tour;
import hub.mnetalking.com.network.Api;

/**
 * Shows the street view tour passed in the "tour" extra: the tour server's page for it, in a
 * WebView that keeps followed links inside.
 */
public class TourActivity extends BaseActivity {

    private WebView tourWeb;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tour tour = getIntent().getParcelableExtra("tour");

        setContentView(R.layout.activity_tour);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tourWeb = (WebView) findViewById(R.id.tour_web);
        tourWeb.getSettings().setJavaScriptEnabled(true);
        tourWeb.setWebViewClient(new WebViewClient());
        tourWeb.loadUrl(Api.getInstance().getTourPageUrl(tour.id));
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
