/*
 * Main screen: a Google map of playground markers loaded by PlaygroundsLoader, with a detail
 * fragment for the tapped playground. onCreate builds the loader, hides the detail fragment and
 * fetches the ids of playgrounds that have photos; onMapReady asks for location permission and
 * then calls setupMapListeners, whose camera-idle handler triggers loads for small visible areas.
 * Loader results, the photo-id list and the "visited changed" broadcast all end in refreshMarkers,
 * which rebuilds every marker and polyline from scratch. selectedPlayground is static, so a
 * selection outlives a recreated activity and reopens the detail view in onCreate.
 */
package com.prilelia.playgroundsmap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import common.GeoPoint;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiConsumer;
import io.reactivex.schedulers.Schedulers;
import app.photo.Playground;
import app.photo.UserIdentity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, DetailFragment.OnDetailFragmentInteractionListener {

    /**
     * Null until onMapReady runs; refreshMarkers returns early while it is null.
     */
    private GoogleMap map;
    /**
     * Kept current by the camera listeners and passed to the loader for loading and reloading.
     */
    private LatLngBounds visibleBounds;
    private PlaygroundsLoader playgroundsLoader;

    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Rebuilt on every refreshMarkers, since map.clear() invalidates all old markers.
     */
    private Map<Marker, Playground> markerToPlayground = new HashMap<>();

    /**
     * Static so that it survives activity recreation; onCreate reopens the detail view when it is
     * set.
     */
    private static Playground selectedPlayground;
    private Marker selectedMarker;

    /**
     * Stored in preferences by ordinal, so reordering these constants changes what saved values
     * mean.
     */
    public enum MapType {
        NORMAL,
        HYBRID
    }

    private FirebaseAnalytics analytics;

    /**
     * Empty until the server answers, so photo icons only appear after the refresh triggered by
     * that answer.
     */
    private List<String> playgroundIdsWithPhotos = new ArrayList<>();
    /**
     * Registered in onStart and unregistered in onStop, so a new instance is made on each start.
     */
    private BroadcastReceiver visitedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.analytics = FirebaseAnalytics.getInstance(this);

        // The loader's callbacks drive the progress bar and the marker refresh.
        this.playgroundsLoader = new PlaygroundsLoader(getApplicationContext(), new PlaygroundsLoader.PlaygroundsLoaderListener() {
            @Override
            public void onProgress(int progress) {
                ProgressBar p = (ProgressBar) findViewById(R.id.progressbar);
                if (p != null) {
                    // Any positive progress shows the bar; zero or less hides it.
                    p.setVisibility(progress > 0 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onLoaded() {
                refreshMarkers();
            }
        }, analytics);

        // findViewById calls below need the content view, so it is set before them.
        setContentView(R.layout.activity_maps);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        // The detail view starts hidden and is only shown once a playground is selected.
        tr.hide(getSupportFragmentManager().findFragmentById(R.id.detailview));
        tr.commit();
        ProgressBar p = (ProgressBar) findViewById(R.id.progressbar);
        p.setIndeterminate(true);

        setTitle(R.string.app_name);

        // A selection kept from a previous instance reopens its detail view.
        if (MapsActivity.selectedPlayground != null) {
            showDetailFragment();
        }

        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{Manifest.permission.INTERNET}, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                // The HTTP call runs on the io scheduler and its result is delivered on the main
                // thread, so accept may update fields and markers directly.
                Single.fromCallable(new Callable<List<String>>() {
                    @Override
                    public List<String> call() throws IOException {
                        OkHttpClient client = new OkHttpClient();
                        Request get = new Request.Builder().url("https://server.example/PlaygroundsServer/rest/playgrounds/playgroundsWithPhotos").build();
                        Response response = client.newCall(get).execute();
                        try {
                            // A non-success status yields an empty list instead of an error.
                            if (response.isSuccessful()) {
                                List<String> playgroundIds = new ArrayList<>();

                                ObjectMapper objectMapper = new ObjectMapper();
                                JsonNode tree = objectMapper.readTree(response.body().string());

                                // Expects an object with a "playgroundIds" array; without that key
                                // get returns null and the call fails, which reaches accept as a
                                // throwable.
                                JsonNode s = tree.get("playgroundIds");
                                for (int i = 0; i < s.size(); i++) {
                                    playgroundIds.add(s.get(i).asText());
                                }

                                return playgroundIds;
                            } else {
                                return new ArrayList<>();
                            }
                        } finally {
                            // The response is closed in finally, on success, on a non-success
                            // status and on a parse error alike.
                            response.close();
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BiConsumer<List<String>, Throwable>() {
                    @Override
                    public void accept(List<String> strings, Throwable throwable) {
                        // On failure the previous list is kept, but markers are still refreshed.
                        if (throwable == null) {
                            playgroundIdsWithPhotos = strings;
                        }

                        refreshMarkers();
                    }
                });
            }

            @Override
            public void onDenied(String permission) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    /**
     * Triggered when the back key is pressed. Used to close the detail view first on the first key press.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // While a playground is selected, the first back press only closes the detail view and
        // consumes the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (selectedPlayground != null)) {
            closeDetailFragment();
            return true;
        }

        return super.onKeyDown(keyCode, e);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Report, reload and share break out and still fall through to the superclass; the other
        // handled items return true at once.
        switch (item.getItemId()) {
            case R.id.reportproblem:
                sendReportEmail();
                break;

            case R.id.action_switchmap:
                analytics.logEvent("menu_switchmap", null);
                toggleMapType();
                applyMapType();
                return true;

            case R.id.action_createdeleteplayground:
                analytics.logEvent("menu_createdeleteplayground", null);

                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setMessage(R.string.createdeleteplaygroundhint);
                // The neutral button opens a store page for an external map editing app.
                adb.setNeutralButton("Vespucci", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.blau.android"));
                        startActivity(launchBrowser);
                    }
                });
                adb.setNegativeButton(R.string.cancel, null);
                adb.show();

                return true;

            case R.id.action_about:
                analytics.logEvent("menu_about", null);
                startActivity(new Intent(this, AboutActivity.class));
                return true;

            case R.id.action_privacypolicy:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.website.example/playgrounds/terms.html")));
                return true;

            case R.id.reload:
                // Reloads the area last recorded by the camera listeners.
                this.playgroundsLoader.reload(this.visibleBounds);
                break;

            case R.id.share:
                analytics.logEvent("menu_share", null);
                Intent shareIntent = new AppInviteInvitation.IntentBuilder(getString(R.string.share_app))
                        .setMessage(getString(R.string.invitation_message))
                        .setDeepLink(Uri.parse("/"))
                        .setEmailSubject(getString(R.string.app_name))
                        .setEmailHtmlContent(getString(R.string.invite_email_body_html))
                        .build();

                // Request code 1 identifies the invitation result.
                startActivityForResult(shareIntent, 1);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        this.map.setIndoorEnabled(true);
        this.map.setBuildingsEnabled(true);
        // Only a starting value: setupMapListeners later applies the type saved in preferences.
        this.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);


        // Both outcomes end in setupMapListeners; only a grant also enables the my-location layer
        // and centres on the user.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new PermissionsResultAction() {
            @SuppressLint("MissingPermission")
            @Override
            public void onGranted() {
                // Callbacks from the permission library are posted to the main thread before
                // touching the map.
                uiHandler.post(() ->
                {
                    MapsActivity.this.map.setMyLocationEnabled(true);
                    requestLocation();
                    setupMapListeners();
                });
            }

            @Override
            public void onDenied(String permission) {
                uiHandler.post(() ->
                {
                    Toast.makeText(MapsActivity.this, "Cannot center on your location", Toast.LENGTH_SHORT).show();
                    setupMapListeners();
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The permission library only calls its onGranted or onDenied callbacks after it is told
        // the result here.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The red house icon marks the selected playground, both on click and after a rebuild in
     * refreshMarkers.
     */
    protected BitmapDescriptor getSelectedMarkerIcon() {
        return BitmapDescriptorFactory.fromResource(R.drawable.ic_house_red_48dp);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Visited flags may have changed while the activity was stopped, so the markers are
        // redrawn on each start.
        refreshMarkers();

        visitedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshMarkers();
            }
        };

        // The action is built from the package name; any broadcast carrying it triggers a marker
        // refresh.
        String action = getPackageName() + ".VISITED_PLAYGROUNDS_CHANGED";

        // From API 33 a receiver for a non-system broadcast must declare whether it is exported;
        // this one is registered as not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(visitedReceiver, new IntentFilter(action), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(visitedReceiver, new IntentFilter(action));
        }
    }

    @Override
    protected void onStop() {
        // Paired with the registration in onStart, so the receiver is only active while the
        // activity is started.
        unregisterReceiver(visitedReceiver);

        super.onStop();
    }

    protected void setupMapListeners() {
        // Records the bounds at once so that reload and the zoom hint have an area before the
        // first camera move.
        this.visibleBounds = this.map.getProjection().getVisibleRegion().latLngBounds;

        this.map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                MapsActivity.this.visibleBounds = MapsActivity.this.map.getProjection().getVisibleRegion().latLngBounds;
            }
        });

        this.map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Idle is the point where the visible area is checked and new playgrounds may be
                // loaded.
                updateZoomHint();
            }
        });

        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // An unknown marker yields null here, since markers exist only through
                // refreshMarkers.
                selectedPlayground = MapsActivity.this.markerToPlayground.get(marker);

                if (MapsActivity.this.selectedMarker != null) {
                    // Restore the normal icon of the previously selected playground.
                    MapsActivity.this.selectedMarker.setIcon(getMarkerIcon(MapsActivity.this.markerToPlayground.get(MapsActivity.this.selectedMarker)));
                }

                MapsActivity.this.selectedMarker = marker;
                marker.setIcon(getSelectedMarkerIcon());

                showDetailFragment();

                // Returning false keeps the map's default click behaviour on top of the selection
                // handling.
                return false;
            }
        });

        // Replaces the hybrid type set in onMapReady with the one saved in preferences.
        applyMapType();

        // Playgrounds may have loaded before the map was ready, so they are drawn now.
        if (this.playgroundsLoader.getPlaygrounds() != null) {
            refreshMarkers();
        }
    }

    /**
     * Visited takes precedence over having photos; returning null leaves the map's default marker
     * icon.
     */
    private BitmapDescriptor getMarkerIcon(Playground p) {
        if (UserIdentity.isVisited(this, p.id)) {
            return BitmapDescriptorFactory.fromResource(R.drawable.checked);
        } else if (playgroundIdsWithPhotos.contains(p.id)) {
            return BitmapDescriptorFactory.fromResource(R.drawable.img);
        }

        return null;
    }

    /**
     * The zoom-in hint shows whenever the loader finds the area too large. Loading happens only
     * when the visible area is small and not fully inside the last loaded bounds; for example, if
     * the last bounds contain both visible corners, no request is made.
     */
    private void updateZoomHint() {
        visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;

        View zoomInHint = findViewById(R.id.zoomInHint);
        zoomInHint.setVisibility(playgroundsLoader.isSmallArea(visibleBounds) ? View.GONE : View.VISIBLE);

        LatLngBounds bounds = playgroundsLoader.getLastBounds();
        if (bounds == null || !bounds.contains(visibleBounds.northeast) || !bounds.contains(visibleBounds.southwest)) {
            if (playgroundsLoader.isSmallArea(visibleBounds)) {
                playgroundsLoader.loadPlaygrounds(visibleBounds);
            }
        }
    }

    /**
     * Does nothing when no app can handle a mailto intent, so no error is raised.
     */
    private void sendReportEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:feedback@website.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Playgrounds");

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    protected void applyMapType() {
        // Defaults to HYBRID when nothing is saved yet.
        MapType type = MapType.values()[UserIdentity.getAppPrefs(this).getInt("mapType", MapType.HYBRID.ordinal())];

        switch (type) {
            case HYBRID:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;

            case NORMAL:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }
    }

    protected void toggleMapType() {
        MapType t = MapType.values()[UserIdentity.getAppPrefs(this).getInt("mapType", MapType.HYBRID.ordinal())];
        // Anything other than NORMAL becomes NORMAL, and NORMAL becomes HYBRID, so repeated
        // presses alternate between the two.
        MapType newType = t != MapType.NORMAL ? MapType.NORMAL : MapType.HYBRID;
        UserIdentity.getAppPrefs(this).edit().putInt("mapType", newType.ordinal()).apply();
        // Tells the backup service that backed-up preferences changed.
        new BackupManager(this).dataChanged();
    }

    /**
     * Redraws everything: map.clear() also removes polylines, the marker map is emptied and the
     * selection is found again only by matching selectedPlayground.
     */
    private void refreshMarkers() {
        if ((this.map == null) || (this.playgroundsLoader.getPlaygrounds() == null)) {
            return;
        }

        this.map.clear();
        markerToPlayground.clear();
        this.selectedMarker = null;

        for (Playground p : this.playgroundsLoader.getPlaygrounds()) {
            MarkerOptions options = new MarkerOptions().position(new LatLng(p.latitude, p.longitude)).title(p.name);
            options.icon(getMarkerIcon(p));
            Marker marker = this.map.addMarker(options);
            markerToPlayground.put(marker, p);

            // Compared by identity, so the highlight is kept only when the loader hands back the
            // same Playground instance.
            if (p == selectedPlayground) {
                this.selectedMarker = marker;
                marker.setIcon(getSelectedMarkerIcon());
            }

            // A playground with a recorded path also gets a red polyline through its points, in
            // order.
            if (p.path != null) {
                PolylineOptions record = new PolylineOptions();
                for (GeoPoint point : p.path) {
                    record.add(new LatLng(point.latitude, point.longitude));
                }
                record.color(Color.RED);
                this.map.addPolyline(record);
            }
        }
    }

    /**
     * Either fine or coarse permission is enough to ask for the last known location.
     */
    private void requestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            FusedLocationProviderClient locationProviderClient =
                    LocationServices.getFusedLocationProviderClient(this);
            locationProviderClient.getLastLocation().addOnCompleteListener(task -> moveToLocation(task));
        }
    }

    private void moveToLocation(Task<Location> task) {
        // A failed request gives no location, and neither does a device with no recent fix; the
        // camera then stays where it is.
        Location location = task.isSuccessful() ? task.getResult() : null;
        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Zoom level 13 is used whatever the previous zoom was.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13.0F));
        }
    }

    /**
     * The detail fragment is declared in the layout, so it is found by id rather than created.
     */
    private void showDetailFragment() {
        DetailFragment d = (DetailFragment) getSupportFragmentManager().findFragmentById(R.id.detailview);

        d.setAnalytics(this.analytics);
        d.loadPlayground(selectedPlayground);
        getSupportFragmentManager().beginTransaction().show(d).commit();

        analytics.logEvent("open_playground", null);
    }

    @Override
    public String getAuthToken() throws IOException {
        return UserIdentity.getOrCreateUserId(this);
    }

    @Override
    public void closeDetailFragment() {
        DetailFragment d = (DetailFragment) getSupportFragmentManager().findFragmentById(R.id.detailview);
        getSupportFragmentManager().beginTransaction().hide(d).commit();
        // Clearing the static selection also stops the back key and onCreate from reopening the
        // detail view.
        MapsActivity.selectedPlayground = null;
    }
}
