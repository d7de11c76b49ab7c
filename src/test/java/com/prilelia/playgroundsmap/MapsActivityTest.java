/*
 * Drives MapsActivity under Robolectric the way a user would: it starts the activity with chosen
 * permissions, pans the GoogleMap, taps markers, presses back and picks menu items, then checks
 * views, toasts, preferences and started intents. Markers are found as ImageView children of the
 * map fragment's view whose content description is the playground name. Their state is read from
 * the drawable resource the image was created from. loaded() and map() are the usual entry points:
 * the first sets the last GPS fix and waits for the first markers, the second waits for the map
 * callback. Tests that change OverpassEndpoints.interpreterEndpoints or upload a photo undo this
 * in finally, so later tests start from the same endpoints and photos.
 */
package com.prilelia.playgroundsmap;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.INTERNET;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.prilelia.playgroundsmap.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.http.HttpHelper;
import app.photo.OverpassEndpoints;
import app.photo.UserIdentity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    /**
     * Given to the location shadow as the last GPS fix in loaded() and used as the camera target
     * of every pan. The grant test expects the camera to end here at zoom 13.
     */
    private static final LatLng HOME = new LatLng(52.5215, 13.4035);

    @Test
    public void startShowsMapScreenWithTitleAndMenu() {
        MapsActivity activity = AppTestSupport.startMaps();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        assertNotNull(toolbar.getMenu().findItem(R.id.reload));
    }

    @Test
    public void startMarksPlaygroundsWithPhotos() throws Exception {
        // Uploads a photo for this playground as user "maps" before the map starts. The returned
        // key pk is what the cleanup in finally needs.
        int pk = AppTestSupport.uploadPhoto("node_6038471129", "maps");
        try {
            MapsActivity a = loaded();
            // R.drawable.img is the icon expected on the marker of a playground that has photos.
            waitFor(() -> icon(marker(a, "Wasserspielplatz Am Kanal")) == R.drawable.img);
        } finally {
            // Removes the upload by its key and the same user id, so it no longer shows on markers
            // in later tests.
            HttpHelper.delete("https://playgroundsmap.example/PlaygroundsServer/rest/playgrounds/photo?pk=" + pk + "&userId=maps");
        }
    }

    @Test
    public void grantedLocationCentresOnLastFix() {
        // loaded() granted fine location and set HOME as the last fix, so the my-location layer
        // must be on and the camera centred there at zoom 13.
        GoogleMap m = map(loaded());
        assertTrue(m.isMyLocationEnabled());
        assertEquals(HOME, m.getCameraPosition().target);
        assertEquals(13f, m.getCameraPosition().zoom, 0f);
    }

    @Test
    public void deniedLocationShowsToastAndMapStillLoads() {
        // Only INTERNET is granted, so the activity has to ask for fine location, and that must be
        // the first permission it requests.
        MapsActivity a = AppTestSupport.startMaps(INTERNET);
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Answers by hand with code 1, the REQUEST_CODE of PermissionsManager. A denied entry
        // there runs the waiting action's onDenied and drops the action.
        a.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> "Cannot center on your location".equals(ShadowToast.getTextOfLatestToast()));
        GoogleMap m = map(a);
        assertFalse(m.isMyLocationEnabled());
        // With no location granted, nothing centres the map, so the test pans to HOME itself to
        // start a load.
        m.moveCamera(CameraUpdateFactory.newLatLngZoom(HOME, 13f));
        waitFor(() -> marker(a, "Spielplatz Lindenhof") != null);
    }

    @Test
    public void smallAreasLoadFromNextServerLargeOnesShowHint() {
        // The entries are overwritten in place below, so the restore needs a copy of the array and
        // not just the reference.
        String[] servers = OverpassEndpoints.interpreterEndpoints.clone();
        // Both the first and the second endpoint point at a path that answers with an error, so
        // the load must fall through both before one answers.
        OverpassEndpoints.interpreterEndpoints[0] = OverpassEndpoints.interpreterEndpoints[1] = "https://z.overpass-api.de/none?";
        try {
            MapsActivity a = AppTestSupport.startMaps(INTERNET, ACCESS_FINE_LOCATION);
            View bar = a.findViewById(R.id.progressbar), hint = a.findViewById(R.id.zoomInHint);
            GoogleMap m = map(a);
            m.moveCamera(CameraUpdateFactory.newLatLngZoom(HOME, 13f));
            // At zoom 13 a load starts at once: the progress bar shows and the zoom-in hint stays
            // hidden.
            assertEquals(VISIBLE, bar.getVisibility());
            assertEquals(GONE, hint.getVisibility());
            waitFor(() -> bar.getVisibility() == GONE);
            assertTrue(ShadowToast.showedToast("Server 1 failed, trying next server."));
            assertEquals(8, canvas(a).getChildCount()); // 6 markers, 2 way polylines
            assertNotNull(marker(a, "Abenteuerspielplatz Kiefernweg"));

            // At zoom 8 the area is too large to load, so the hint replaces the progress bar.
            m.moveCamera(CameraUpdateFactory.newLatLngZoom(HOME, 8f));
            assertEquals(VISIBLE, hint.getVisibility());
            assertEquals(GONE, bar.getVisibility());
        } finally {
            OverpassEndpoints.interpreterEndpoints = servers;
        }
    }

    @Test
    public void failedOrMalformedLoadEndsAndIsTriedAgainOnTheNextPan() {
        // This test replaces the whole array and never changes it in place, so keeping the
        // reference is enough to restore it.
        String[] servers = OverpassEndpoints.interpreterEndpoints;
        try {
            MapsActivity a = AppTestSupport.startMaps(INTERNET, ACCESS_FINE_LOCATION);
            View bar = a.findViewById(R.id.progressbar);
            GoogleMap m = map(a);
            // Each pan uses a new zoom (13, 14, then 15 for the last one), so no move repeats the
            // previous camera position.
            float zoom = 13f;
            // The first endpoint answers with an error and the second with JSON where XML is
            // expected. In both cases the progress bar must return to GONE.
            for (String answer : new String[]{"https://z.overpass-api.de/none?", // 404: every server fails
                    "https://server.example/PlaygroundsServer/rest/playgrounds/playgroundsWithPhotos?"}) { // JSON, not XML
                OverpassEndpoints.interpreterEndpoints = new String[]{answer};
                m.moveCamera(CameraUpdateFactory.newLatLngZoom(HOME, zoom++));
                assertEquals(VISIBLE, bar.getVisibility());
                waitFor(() -> bar.getVisibility() == GONE);
            }
            OverpassEndpoints.interpreterEndpoints = servers;
            m.moveCamera(CameraUpdateFactory.newLatLngZoom(HOME, zoom));
            // With the real endpoints back, the next pan loads markers again, which shows the
            // failed loads left nothing stuck.
            waitFor(() -> marker(a, "Spielplatz Lindenhof") != null);
        } finally {
            OverpassEndpoints.interpreterEndpoints = servers;
        }
    }

    @Test
    public void visitedBroadcastRedrawsMarkerChecked() {
        MapsActivity a = loaded();
        // Marking the playground visited must redraw its marker on the open map with the checked
        // icon, without a reload.
        UserIdentity.markVisited(a, "node_1805274403");
        // The condition holds at once, so the call only gives waitFor's single pass before the
        // icon is read. The same idiom follows clicks and key events below.
        waitFor(() -> true);
        assertEquals(R.drawable.checked, icon(marker(a, "Spielplatz Rosengarten")));
    }

    @Test
    public void markerTapOpensDetailAndBackClosesItBeforeLeaving() {
        MapsActivity a = loaded();
        // Tapping a marker selects it: its icon turns into the red house and the detail fragment
        // is shown.
        marker(a, "Spielplatz Lindenhof").performClick();
        waitFor(() -> true);
        assertEquals(R.drawable.ic_house_red_48dp, icon(marker(a, "Spielplatz Lindenhof")));
        Fragment detail = a.getSupportFragmentManager().findFragmentById(R.id.detailview);
        assertFalse(detail.isHidden());

        // The first back press only hides the detail panel and the activity keeps running.
        back(a);
        assertTrue(detail.isHidden());
        assertFalse(a.isFinishing());
        // With the panel already hidden, a second back press finishes the activity.
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void menuSwitchesMapTypeAndReloads() {
        MapsActivity a = loaded();
        GoogleMap m = map(a);
        // The map starts as hybrid, and each switch toggles between hybrid and normal.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, m.getMapType());
        shadowOf(a).clickMenuItem(R.id.action_switchmap);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, m.getMapType());
        // The choice is kept in the app preferences under mapType, as the ordinal of
        // MapsActivity.MapType.
        assertEquals(MapsActivity.MapType.NORMAL.ordinal(), UserIdentity.getAppPrefs(a).getInt("mapType", -1));
        shadowOf(a).clickMenuItem(R.id.action_switchmap);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, m.getMapType());

        // A reload redraws the markers as new views, so a different object under the same title
        // shows that the reload ran.
        ImageView before = marker(a, "Spielplatz Lindenhof");
        shadowOf(a).clickMenuItem(R.id.reload);
        waitFor(() -> marker(a, "Spielplatz Lindenhof") != before);
    }

    @Test
    public void menuOpensDialogAndScreens() {
        MapsActivity a = AppTestSupport.startMaps(INTERNET, ACCESS_FINE_LOCATION);
        ShadowActivity s = shadowOf(a);
        // The create/delete entry shows a hint dialog, and its neutral button opens a store page
        // through a market URI.
        s.clickMenuItem(R.id.action_createdeleteplayground);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.createdeleteplaygroundhint), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> true);
        assertEquals("market://details?id=de.blau.android", s.getNextStartedActivity().getDataString());

        s.clickMenuItem(R.id.action_about);
        TextView about = Robolectric.buildActivity(AboutActivity.class, s.getNextStartedActivity()).setup().get().findViewById(R.id.aboutText);
        assertTrue(about.getText().toString().matches("(?s)Playgrounds Map shows.*OkHttp.*Grant.*"));

        s.clickMenuItem(R.id.action_privacypolicy);
        assertEquals(Intent.ACTION_VIEW, s.getNextStartedActivity().getAction());

        // With no app that handles mailto, report problem starts nothing. Once a resolver is
        // registered for that intent, it starts one with the same mailto data.
        s.clickMenuItem(R.id.reportproblem);
        assertNull(s.getNextStartedActivity());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "mail.Send";
        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@website.example"));
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(mailto, mail);
        s.clickMenuItem(R.id.reportproblem);
        assertEquals(mailto.getData(), s.getNextStartedActivity().getData());

        s.clickMenuItem(R.id.share);
        // Share starts an activity for a result, using the app-invite action and request code 1.
        // The two are joined with a slash so one comparison checks both.
        ShadowActivity.IntentForResult share = s.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE/1", share.intent.getAction() + "/" + share.requestCode);
    }

    /** The map screen with both permissions granted, centred on the last fix and loaded. */
    private static MapsActivity loaded() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(HOME.latitude);
        fix.setLongitude(HOME.longitude);
        LocationManager lm = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Sets HOME as the last GPS fix on the shadow location manager before the activity starts.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MapsActivity a = AppTestSupport.startMaps(INTERNET, ACCESS_FINE_LOCATION);
        // The Lindenhof marker appearing marks the first load as done, and the tests that call
        // this rely on that.
        waitFor(() -> marker(a, "Spielplatz Lindenhof") != null);
        return a;
    }

    private static GoogleMap map(MapsActivity a) {
        // A one-slot array lets the lambda hand the map out. getMapAsync may call back later,
        // which is why the next line waits.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static ViewGroup canvas(MapsActivity a) {
        // Markers and way polylines are child views of the map fragment's view, so marker lookups
        // and child counts go through it.
        return (ViewGroup) a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    private static ImageView marker(MapsActivity a, String title) {
        ViewGroup canvas = canvas(a);
        for (int i = 0; i < canvas.getChildCount(); i++) {
            // String.valueOf turns a missing content description into "null", so children without
            // one never match a real title.
            if (title.equals(String.valueOf(canvas.getChildAt(i).getContentDescription()))) {
                return (ImageView) canvas.getChildAt(i);
            }
        }
        // Returns null while no marker has the title, which is what the waitFor conditions test
        // for.
        return null;
    }

    private static int icon(ImageView marker) {
        // Uses Robolectric's drawable shadow to read which resource the marker's current image was
        // created from.
        return shadowOf(marker.getDrawable()).getCreatedFromResId();
    }

    private static void back(MapsActivity a) {
        // A full press needs both the down and the up event before back handling runs.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> true);
    }
}
