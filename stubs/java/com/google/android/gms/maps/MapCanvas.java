/*
 * Part of the stand-in for the Google Maps Android API (play-services-maps): the real map is
 * rendered by the Google Play services app, which no machine here has. This is the map's view:
 * markers and polylines are its children, placed by the map's projection.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

/** The view a SupportMapFragment shows. Polylines are kept below markers. */
final class MapCanvas extends FrameLayout {

    private GoogleMap map;
    private int polylineCount;

    MapCanvas(Context context) {
        super(context);
    }

    void setMap(GoogleMap map) {
        this.map = map;
    }

    void showMapType(int type) {
        if (type == GoogleMap.MAP_TYPE_NORMAL) {
            setBackgroundColor(0xFFF2EFE9);
        } else if (type == GoogleMap.MAP_TYPE_HYBRID) {
            setBackgroundColor(0xFF36453A);
        } else {
            setBackgroundColor(0xFFDDDDDD);
        }
    }

    void addMarkerView(View view, LatLng position) {
        addView(view, new MapLayoutParams(position));
        positionChild(view, map.getProjection());
    }

    void addPolylineView(PolylineView view) {
        addView(view, polylineCount, new MapLayoutParams(null));
        polylineCount++;
        positionChild(view, map.getProjection());
    }

    void removeMapViews() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i).getLayoutParams() instanceof MapLayoutParams) {
                removeViewAt(i);
            }
        }
        polylineCount = 0;
    }

    /** Puts every marker at its projected point and stretches polylines over the whole view. */
    void positionMapViews() {
        if (map == null) {
            return;
        }
        Projection projection = map.getProjection();
        for (int i = 0; i < getChildCount(); i++) {
            positionChild(getChildAt(i), projection);
        }
    }

    void invalidateMapViews() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).invalidate();
        }
        invalidate();
    }

    private void positionChild(View child, Projection projection) {
        if (!(child.getLayoutParams() instanceof MapLayoutParams)) {
            return;
        }
        LatLng anchor = ((MapLayoutParams) child.getLayoutParams()).anchor;
        if (anchor == null) {
            child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            child.layout(0, 0, getWidth(), getHeight());
        } else {
            // The anchor is the bottom centre of the marker image, like a pin's tip.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            Point point = projection.toScreenLocation(anchor);
            int left = point.x - w / 2;
            int top = point.y - h;
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        positionMapViews();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (map != null) {
            map.onViewResized();
        }
    }

    /** Layout params of a map child: the marker's position, or null for a polyline. */
    static final class MapLayoutParams extends FrameLayout.LayoutParams {

        final LatLng anchor;

        MapLayoutParams(LatLng anchor) {
            super(anchor == null ? MATCH_PARENT : WRAP_CONTENT, anchor == null ? MATCH_PARENT : WRAP_CONTENT);
            this.anchor = anchor;
        }
    }
}
