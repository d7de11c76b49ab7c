/*
 * Stand-in for GoogleMap from the Google Maps Android API (play-services-maps): the real map is
 * rendered by the Google Play services app, which no machine here has. This one keeps the camera,
 * markers and polylines itself and shows them as child views of the fragment's map view.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a SupportMapFragment. All calls must be made on the main thread.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        /** Returns true when the click is handled, false to also centre the camera on the marker. */
        boolean onMarkerClick(Marker marker);
    }

    private final MapCanvas canvas;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();

    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;

    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM);

    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(MapCanvas canvas) {
        this.canvas = canvas;
        canvas.setMap(this);
        canvas.showMapType(mapType);
    }

    public void setMapType(int type) {
        checkMainThread();
        mapType = type;
        canvas.showMapType(type);
    }

    public int getMapType() {
        checkMainThread();
        return mapType;
    }

    /** This stand-in draws no indoor maps, so the setting changes nothing on screen. */
    public void setIndoorEnabled(boolean enabled) {
        checkMainThread();
    }

    /** This stand-in draws no 3D buildings, so the setting changes nothing on screen. */
    public void setBuildingsEnabled(boolean enabled) {
        checkMainThread();
    }

    /** Needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION to enable, else SecurityException. */
    public void setMyLocationEnabled(boolean enabled) {
        checkMainThread();
        if (enabled) {
            Context context = canvas.getContext();
            boolean allowed = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            if (!allowed) {
                throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
        }
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        checkMainThread();
        return myLocationEnabled;
    }

    /** The camera and the map view's current size. */
    public Projection getProjection() {
        checkMainThread();
        return new Projection(camera, canvas.getWidth(), canvas.getHeight(),
                canvas.getResources().getDisplayMetrics().density);
    }

    public CameraPosition getCameraPosition() {
        checkMainThread();
        return camera;
    }

    /** Sets the camera, then tells the move listener and then the idle listener. */
    public void moveCamera(CameraUpdate update) {
        checkMainThread();
        CameraPosition next = update.applyTo(camera);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        setCamera(new CameraPosition(next.target, zoom));
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        checkMainThread();
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        checkMainThread();
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        checkMainThread();
        markerClickListener = listener;
    }

    /** Removes all markers and polylines. */
    public void clear() {
        checkMainThread();
        markers.clear();
        canvas.removeMapViews();
    }

    public Marker addMarker(MarkerOptions options) {
        checkMainThread();
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        ImageView view = new ImageView(canvas.getContext());
        final Marker marker = new Marker(options, view);
        view.setOnClickListener(v -> onMarkerClicked(marker));
        markers.add(marker);
        canvas.addMarkerView(view, marker.getPosition());
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        checkMainThread();
        canvas.addPolylineView(new PolylineView(canvas.getContext(), this,
                new ArrayList<>(options.getPoints()), options.getColor()));
    }

    /** The map view got a new size, so the visible region changed: report it like a camera change. */
    void onViewResized() {
        mainHandler.post(this::notifyCameraChanged);
    }

    private void onMarkerClicked(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        boolean handled = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!handled) {
            setCamera(new CameraPosition(marker.getPosition(), camera.zoom));
        }
    }

    private void setCamera(CameraPosition position) {
        camera = position;
        canvas.positionMapViews();
        canvas.invalidateMapViews();
        notifyCameraChanged();
    }

    private void notifyCameraChanged() {
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }
}
