package hub.mnetalking.com.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;

import hub.mnetalking.com.R;

/**
 * Builds map marker drawables: a pin with a short text (e.g. the place number) in it, whose tip
 * is at the bottom centre.
 */
public class MarkerHelper {

    private static final float TEXT_SIZE_DP = 13;
    private static final float BODY_HEIGHT_DP = 26;
    private static final float MIN_BODY_WIDTH_DP = 26;
    private static final float TEXT_PADDING_DP = 6;
    private static final float TIP_HEIGHT_DP = 8;
    private static final float STROKE_DP = 1.5f;

    /**
     * @param density screen density, the pixel size of one dp
     * @param text    text drawn centred in the pin
     */
    public static BitmapDrawable getTextMarker(Context context, float density, String text) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ContextCompat.getColor(context, R.color.ui_marker_text));
        textPaint.setTextSize(TEXT_SIZE_DP * density);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        float stroke = STROKE_DP * density;
        float bodyHeight = BODY_HEIGHT_DP * density;
        float bodyWidth = Math.max(MIN_BODY_WIDTH_DP * density, textPaint.measureText(text) + 2 * TEXT_PADDING_DP * density);
        float tipHeight = TIP_HEIGHT_DP * density;

        int width = (int) Math.ceil(bodyWidth + 2 * stroke);
        int height = (int) Math.ceil(bodyHeight + tipHeight + 2 * stroke);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Rounded body with a triangular tip below it, pointing at the bottom centre.
        float centerX = width / 2f;
        RectF body = new RectF(stroke, stroke, stroke + bodyWidth, stroke + bodyHeight);
        float radius = bodyHeight / 2f;
        Path pin = new Path();
        pin.addRoundRect(body, radius, radius, Path.Direction.CW);
        Path tip = new Path();
        tip.moveTo(centerX - tipHeight, body.bottom - stroke);
        tip.lineTo(centerX, height - stroke);
        tip.lineTo(centerX + tipHeight, body.bottom - stroke);
        tip.close();

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(ContextCompat.getColor(context, R.color.ui_marker_fill));
        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(stroke);
        outline.setColor(ContextCompat.getColor(context, R.color.ui_marker_stroke));

        canvas.drawPath(pin, fill);
        canvas.drawPath(pin, outline);
        // The tip covers the body's outline where they join; only its two sides are outlined.
        canvas.drawPath(tip, fill);
        canvas.drawLine(centerX - tipHeight, body.bottom, centerX, height - stroke, outline);
        canvas.drawLine(centerX + tipHeight, body.bottom, centerX, height - stroke, outline);

        // Baseline that centres the text vertically in the body.
        float baseline = body.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, centerX, baseline, textPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
