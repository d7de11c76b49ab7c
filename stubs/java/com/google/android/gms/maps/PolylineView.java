/*
 * Part of the stand-in for the Google Maps Android API (play-services-maps): the real map is
 * rendered by the Google Play services app, which no machine here has. This view draws one
 * polyline through the map's projection.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/** Draws a path through its points in its colour, 10 px wide. */
final class PolylineView extends View {

    private final GoogleMap map;
    private final List<LatLng> points;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    PolylineView(Context context, GoogleMap map, List<LatLng> points, int color) {
        super(context);
        this.map = map;
        this.points = points;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points.isEmpty()) {
            return;
        }
        Projection projection = map.getProjection();
        path.reset();
        for (int i = 0; i < points.size(); i++) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        canvas.drawPath(path, paint);
    }
}
