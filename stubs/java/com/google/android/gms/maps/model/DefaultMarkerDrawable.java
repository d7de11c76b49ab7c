/*
 * Part of the stand-in for the Google Maps Android API (play-services-maps): the real library is
 * not served here and its map is drawn by the Google Play services app, which no machine here
 * has. This draws the plain pin used when a marker has no icon.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** A red map pin whose tip is the bottom centre of its bounds. */
final class DefaultMarkerDrawable extends Drawable {

    private static final int WIDTH_DP = 24;
    private static final int HEIGHT_DP = 36;

    private final int width;
    private final int height;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    DefaultMarkerDrawable(float density) {
        width = Math.max(1, Math.round(WIDTH_DP * density));
        height = Math.max(1, Math.round(HEIGHT_DP * density));
        fill.setColor(0xFFEA4335);
        fill.setStyle(Paint.Style.FILL);
        outline.setColor(0xFFA52714);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(Math.max(1f, density));
        dot.setColor(0xFF7B1A0E);
        dot.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float w = b.width();
        float h = b.height();
        float radius = w / 2f;
        float cx = b.left + radius;
        float cy = b.top + radius;

        path.reset();
        path.addArc(new RectF(b.left, b.top, b.left + w, b.top + w), 150, 240);
        path.lineTo(cx, b.top + h);
        path.close();

        canvas.drawPath(path, fill);
        canvas.drawPath(path, outline);
        canvas.drawCircle(cx, cy, radius / 3f, dot);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        outline.setAlpha(alpha);
        dot.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fill.setColorFilter(colorFilter);
        outline.setColorFilter(colorFilter);
        dot.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
