package hub.mnetalking.com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.support.v4.content.ContextCompat;

import hub.mnetalking.com.R;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Map overlay showing the user's location: a dot, optionally the accuracy circle around it and
 * an arrow pointing along the location's bearing.
 */
public class MyMapLocation extends Overlay {

    private static final float DOT_RADIUS_DP = 7;
    private static final float DOT_STROKE_DP = 2;
    private static final float ARROW_LENGTH_DP = 24;
    private static final float ARROW_HALF_WIDTH_DP = 7;

    private final Paint dotPaint;
    private final Paint dotStrokePaint;
    private final Paint accuracyFillPaint;
    private final Paint accuracyStrokePaint;
    private final Paint headingPaint;
    private final Point screenPoint = new Point();
    private final Path arrow = new Path();

    private Location location;
    private boolean drawAngle = false;
    private boolean drawAccuracy = false;
    private MapView lastMapView;

    public MyMapLocation(Context context) {
        super(context);
        dotPaint = newPaint(context, R.color.ui_location_dot, Paint.Style.FILL);
        dotStrokePaint = newPaint(context, R.color.ui_location_dot_stroke, Paint.Style.STROKE);
        dotStrokePaint.setStrokeWidth(DOT_STROKE_DP * mScale);
        accuracyFillPaint = newPaint(context, R.color.ui_location_accuracy_fill, Paint.Style.FILL);
        accuracyStrokePaint = newPaint(context, R.color.ui_location_accuracy_stroke, Paint.Style.STROKE);
        accuracyStrokePaint.setStrokeWidth(mScale);
        headingPaint = newPaint(context, R.color.ui_location_heading, Paint.Style.FILL);
    }

    private static Paint newPaint(Context context, int colorRes, Paint.Style style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, colorRes));
        paint.setStyle(style);
        return paint;
    }

    /**
     * Sets the location to show; the map it was last drawn on is redrawn.
     */
    public void setLocation(Location location) {
        this.location = location;
        if (lastMapView != null) {
            lastMapView.postInvalidate();
        }
    }

    /**
     * @param drawAngle whether to draw the heading arrow (only when the location has a bearing)
     */
    public void setDrawAngle(boolean drawAngle) {
        this.drawAngle = drawAngle;
    }

    public void setDrawAccuracy(boolean drawAccuracy) {
        this.drawAccuracy = drawAccuracy;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        lastMapView = mapView;
        if (shadow || location == null) {
            return;
        }
        mapView.getProjection().toPixels(new GeoPoint(location), screenPoint);
        float x = screenPoint.x;
        float y = screenPoint.y;

        if (drawAccuracy && location.hasAccuracy()) {
            // Metres per pixel at this latitude and zoom turn the accuracy into a screen radius.
            float radius = (float) (location.getAccuracy()
                    / TileSystem.GroundResolution(location.getLatitude(), mapView.getZoomLevel()));
            canvas.drawCircle(x, y, radius, accuracyFillPaint);
            canvas.drawCircle(x, y, radius, accuracyStrokePaint);
        }

        if (drawAngle && location.hasBearing()) {
            // An arrow from the dot's centre outward, turned clockwise from north by the bearing.
            arrow.reset();
            arrow.moveTo(x, y - ARROW_LENGTH_DP * mScale);
            arrow.lineTo(x + ARROW_HALF_WIDTH_DP * mScale, y);
            arrow.lineTo(x - ARROW_HALF_WIDTH_DP * mScale, y);
            arrow.close();
            canvas.save();
            canvas.rotate(location.getBearing(), x, y);
            canvas.drawPath(arrow, headingPaint);
            canvas.restore();
        }

        canvas.drawCircle(x, y, DOT_RADIUS_DP * mScale, dotPaint);
        canvas.drawCircle(x, y, DOT_RADIUS_DP * mScale, dotStrokePaint);
    }
}
