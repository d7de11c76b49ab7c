/*
 * Each test opens the map screen, clicks a playground's marker and drives the detail panel,
 * checking both the panel's views and what the server stores. open starts MapsActivity once per
 * test instance, because JUnit makes a new instance per test. Screens the panel launches for a
 * result are built by hand from the recorded intent in started, and save hands their result back
 * to the map activity. The maps and request fields carry this state between the helpers. Offline
 * cases switch the network off with AppTestSupport.network(false) and always switch it back on in
 * a finally block, so later tests keep their network.
 */
package com.prilelia.playgroundsmap;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.INTERNET;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.http.HttpHelper;
import app.photo.PhotoThumbnailView;
import app.photo.PlaygroundInfo;
import app.photo.UserIdentity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.MissingNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The detail panel's jobs, each opened from a marker on the map as a user does. */
@RunWith(RobolectricTestRunner.class)
public class DetailFragmentTest {
    /**
     * Base path for the rating PUTs that set up server data before the panel opens.
     */
    private static final String REST = "https://server.example/PlaygroundsServer/rest/playgrounds/";
    /**
     * Server ids of the two playgrounds the tests open by marker title.
     */
    private static final String KIEFERNWEG = "way_233871045", LINDENHOF = "node_3326145577";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Null at the start of each test. The first open sets it.
     */
    private MapsActivity maps;

    @Test
    public void openShowsDetailsFeaturesPhotosButtonsAndComments() throws Exception {
        PackageManager pm = app.getPackageManager();
        // With a camera feature and a picker that resolves, the panel adds a camera button and a
        // library button at the end of the photo list. The unnamed-playground test has neither and
        // expects an empty list.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = picker.activityInfo.name = "picker";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), picker);
        // Creates this user's id now, so the photo and rating below are stored as this user's.
        String me = UserIdentity.getOrCreateUserId(app);
        for (String user : new String[]{me, "someone-else"}) {
            AppTestSupport.uploadPhoto(KIEFERNWEG, user);
            // me rates 4 and the other user 2, so the panel's average is (4 + 2) / 2 = 3.0. The
            // comment text is the user id, which lets entry find each one. user == me compares
            // references, which works because me is the same object placed in the loop's array.
            HttpHelper.put(REST + "ratings", "{\"userId\":\"" + user + "\",\"playgroundId\":\"" + KIEFERNWEG
                    + "\",\"rating\":" + (user == me ? 4 : 2) + ",\"description\":\"" + user + "\"}");
        }

        open("Abenteuerspielplatz Kiefernweg");

        assertEquals("Abenteuerspielplatz Kiefernweg", text(R.id.locationName));
        assertEquals("Adventure playground with swings, a rope way and a climbing tower.", text(R.id.locationDescription));
        assertEquals(3.0f, ((RatingBar) v(R.id.ratingBarSmall)).getRating(), 0.01);
        assertEquals(3, ((ViewGroup) v(R.id.featuresList)).getChildCount());
        ViewGroup photos = (ViewGroup) v(R.id.photosList);
        int n = photos.getChildCount();
        boolean ownMarked = false, otherPlain = false;
        // The last two children are the camera and library buttons, so only indices 0 to n - 3 are
        // thumbnails.
        for (int i = 0; i < n - 2; i++) {
            PhotoThumbnailView t = (PhotoThumbnailView) photos.getChildAt(i);
            // A thumbnail of this user's photo carries a second child view, while another user's
            // has only one.
            ownMarked |= t.getPhotoByThisUser() && t.getChildCount() == 2;
            otherPlain |= !t.getPhotoByThisUser() && t.getChildCount() == 1;
        }
        assertTrue(ownMarked && otherPlain);
        assertEquals(R.drawable.ic_photo_camera, shadowOf(((ImageView) photos.getChildAt(n - 2)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_photo_library, shadowOf(((ImageView) photos.getChildAt(n - 1)).getDrawable()).getCreatedFromResId());
        View own = entry(me), other = entry("someone-else");
        assertEquals(Typeface.BOLD, ((TextView) own.findViewById(R.id.usercomment)).getTypeface().getStyle());
        assertEquals(View.VISIBLE, own.findViewById(R.id.editCommentButton).getVisibility());
        assertEquals(Typeface.NORMAL, ((TextView) other.findViewById(R.id.usercomment)).getTypeface().getStyle());
        assertEquals(View.GONE, other.findViewById(R.id.editCommentButton).getVisibility());
    }

    @Test
    public void unknownPlaygroundFallsBackToMarkerAndEditAfterTermsSavesIt() {
        // A null name matches the marker whose content description is null, because
        // Objects.equals(null, null) is true.
        open(null); // an unnamed playground the stand-in knows nothing of
        assertEquals("", text(R.id.locationName));
        assertEquals(app.getString(R.string.playgroundnodescription), text(R.id.locationDescription));
        assertEquals(0, ((ViewGroup) v(R.id.featuresList)).getChildCount());
        assertEquals(0, ((ViewGroup) v(R.id.photosList)).getChildCount()); // no camera, no picker

        v(R.id.editPlaygroundButton).performClick();
        // Editing first asks for the terms. accept confirms them and checks that the acceptance
        // was stored.
        accept();
        EditPlaygroundActivity screen = started(EditPlaygroundActivity.class);
        // request was set by started. The id comes from the clicked marker because the server has
        // no record of this playground.
        String id = ((PlaygroundInfo) request.getParcelableExtra("playgroundInfo")).playgroundId; // the marker's
        EditText name = screen.findViewById(R.id.locationNameEdit);
        assertEquals("", name.getText().toString());
        name.setText("Hofspielplatz");
        ((EditText) screen.findViewById(R.id.locationDescriptionEdit)).setText("With a water pump");
        save(screen);
        assertEquals("Hofspielplatz", text(R.id.locationName));
        assertEquals("With a water pump", text(R.id.locationDescription));
        // The server is written in the background, so poll. json gives a MissingNode until the
        // record exists, and its text value is null, so equals stays false until then.
        AppTestSupport.waitFor(() -> "Hofspielplatz".equals(json(id).path("displayName").getTextValue()));
        assertEquals("With a water pump", json(id).path("description").getTextValue());
        // Saving an edit also marks the playground visited for this user.
        AppTestSupport.waitFor(() -> UserIdentity.isVisited(app, id));

        // No accept this time: the stored acceptance lets the edit screen start without the
        // dialog.
        v(R.id.editPlaygroundButton).performClick();
        screen = started(EditPlaygroundActivity.class);
        assertEquals("Hofspielplatz", ((EditText) screen.findViewById(R.id.locationNameEdit)).getText().toString());
        screen.findViewById(R.id.buttonCancel).performClick();
        assertTrue(screen.isFinishing());
        // Cancel finishes the screen with RESULT_CANCELED, and nothing is handed back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void ratingBarPutsRatingWithUserIdMadeOnceThenKept() {
        open("Spielplatz Lindenhof");
        RatingBar bar = (RatingBar) v(R.id.ratingBar);
        // Moving the bar alone stores the rating. mine returns null until the server has this
        // user's entry, so the null check comes before reading its rating.
        bar.setRating(4);
        AppTestSupport.waitFor(() -> mine(LINDENHOF) != null && mine(LINDENHOF).get("rating").getDoubleValue() == 4);
        // The id is read after the first rating. The second rating must reuse it rather than
        // create a new one.
        String userId = UserIdentity.getStoredUserId(app);
        bar.setRating(2);
        AppTestSupport.waitFor(() -> mine(LINDENHOF).get("rating").getDoubleValue() == 2);
        assertEquals(userId, UserIdentity.getStoredUserId(app));
    }

    @Test
    public void commentAfterTermsIsSavedAndShownAddedThenUpdated() {
        open("Spielplatz Lindenhof");
        v(R.id.buttonRateAndAddComment).performClick();
        accept();
        DetailCommentActivity screen = started(DetailCommentActivity.class);
        assertTrue(screen.getTitle().toString().startsWith("Spielplatz Lindenhof"));
        RatingBar rating = screen.findViewById(R.id.ratingBar);
        EditText comment = screen.findViewById(R.id.usercomment);
        rating.setRating(4);
        comment.setText("Nice");
        save(screen);
        View own = entry("Nice");
        assertEquals(Typeface.BOLD, ((TextView) own.findViewById(R.id.usercomment)).getTypeface().getStyle());
        assertTrue(UserIdentity.isVisited(app, LINDENHOF));
        // Count before the edit: updating a comment must replace its entry, not add a new one.
        int entries = ((ViewGroup) v(R.id.ratingsList)).getChildCount();

        own.findViewById(R.id.editCommentButton).performClick();
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // "laccept" was kept
        screen = started(DetailCommentActivity.class);
        rating = screen.findViewById(R.id.ratingBar);
        comment = screen.findViewById(R.id.usercomment);
        assertEquals(4f, rating.getRating(), 0);
        assertEquals("Nice", comment.getText().toString());
        comment.setText("Nicer");
        save(screen);
        assertEquals(entries, ((ViewGroup) v(R.id.ratingsList)).getChildCount());
        assertNotNull(entry("Nicer"));
        // The server keeps the updated text as this user's rating description.
        assertEquals("Nicer", mine(LINDENHOF).get("description").getTextValue());

        // This button also opens the comment screen, and Cancel closes it without saving.
        v(R.id.buttonaddcomment).performClick();
        screen = started(DetailCommentActivity.class);
        screen.findViewById(R.id.buttonCancel).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reportSendsChosenTypeAndClosepopupOrFailedLoadClosePanel() throws Exception {
        open("Spielplatz Lindenhof");
        // Loaded by the system class loader. Reflection then reaches its static running instance
        // and that instance's reports list.
        Class<?> server = ClassLoader.getSystemClassLoader().loadClass("standin.StandInServer");
        Field running = server.getDeclaredField("running"), reports = server.getDeclaredField("reports");
        running.setAccessible(true);
        reports.setAccessible(true);
        // Each report is an array of playground id, report type and user id, as the later check of
        // sent.get(before) shows.
        List<String[]> sent = (List<String[]>) reports.get(running.get(null));
        int before = sent.size();

        v(R.id.flagPlaygroundButton).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[]{"Description", "Images", "Comments", "This is not a playground", "Cancel"}, dialog.getItems());
        // Index 4 is Cancel. It sends nothing, since only one report is added across both menu
        // clicks.
        dialog.clickOnItem(4);
        v(R.id.flagPlaygroundButton).performClick();
        // Index 1 is "Images", and the server receives it as "IMAGES".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppTestSupport.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Report has been sent", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, sent.size());
        assertArrayEquals(new String[]{LINDENHOF, "IMAGES", UserIdentity.getStoredUserId(app)}, sent.get(before));

        AppTestSupport.network(false);
        try {
            v(R.id.flagPlaygroundButton).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            // More than one toast, because the success toast above already counts as one.
            AppTestSupport.waitFor(() -> ShadowToast.shownToastCount() > 1);
            assertNotEquals("Report has been sent", ShadowToast.getTextOfLatestToast());

            // The close button hides the panel.
            v(R.id.closepopup).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(panel().isHidden());
            // Opened again while offline, the detail load fails and the panel stays hidden. open
            // accepts a hidden panel as settled, so this returns, and the panel stays hidden after
            // the network is back.
            open("Spielplatz Lindenhof");
        } finally {
            AppTestSupport.network(true);
        }
        assertTrue(panel().isHidden());
    }

    @Test
    public void formsShowTheNetworkErrorAlsoWhenLeftBeforeIt() throws Exception {
        // The forms are started straight from an intent carrying only the id, without the map
        // screen.
        PlaygroundInfo info = new PlaygroundInfo();
        info.playgroundId = LINDENHOF;
        Intent intent = new Intent().putExtra("playgroundInfo", info);
        AppTestSupport.network(false); // and no user id yet
        try {
            EditPlaygroundActivity edit = Robolectric.buildActivity(EditPlaygroundActivity.class, intent).setup().get();
            edit.findViewById(R.id.buttonSave).performClick();
            // A failed save shows one toast and leaves the screen open for another try.
            AppTestSupport.waitFor(() -> ShadowToast.shownToastCount() == 1);
            assertFalse(edit.isFinishing());

            ActivityController<DetailCommentActivity> comment = Robolectric.buildActivity(DetailCommentActivity.class, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            comment.get().findViewById(R.id.buttonSave).performClick();
            // Sleeps up to 2000 × 10 ms = 20 s while the main looper has nothing queued. It stops
            // as soon as the background failure posts its message.
            for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                Thread.sleep(10); // until the failure is posted
            }
            // The screen is destroyed before the posted failure runs. Idling afterwards shows the
            // toast anyway, which makes two in all.
            comment.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, ShadowToast.shownToastCount());
        } finally {
            AppTestSupport.network(true);
        }
    }

    /** Starts the map over the stand-in's area once, then clicks the marker of that title and waits for the panel. */
    private void open(String name) {
        if (maps == null) {
            maps = AppTestSupport.startMaps(INTERNET, ACCESS_FINE_LOCATION);
            // Moves the camera once, so the area's markers get created.
            map().getMapAsync(m -> m.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.5205, 13.4035), 15)));
        }
        // Markers appear only after their data loads, so wait for the one with this title.
        AppTestSupport.waitFor(() -> marker(name) != null);
        marker(name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Settled once the panel is either hidden, when loading failed, or loaded, with its
        // progress view gone.
        AppTestSupport.waitFor(() -> panel().isHidden() || v(R.id.progressdetail).getVisibility() == View.GONE);
    }

    private SupportMapFragment map() {
        return (SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    private View marker(String name) {
        // Markers are found as ImageView children of the map fragment's view, matched by content
        // description.
        ViewGroup canvas = (ViewGroup) map().getView();
        for (int i = 0; i < canvas.getChildCount(); i++) {
            if (canvas.getChildAt(i) instanceof ImageView && Objects.equals(name, canvas.getChildAt(i).getContentDescription())) {
                return canvas.getChildAt(i);
            }
        }
        return null;
    }

    private DetailFragment panel() {
        return (DetailFragment) maps.getSupportFragmentManager().findFragmentById(R.id.detailview);
    }

    private View v(int id) {
        // Looks ids up only inside the panel's view.
        return panel().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /** The panel's comment entry with the given text. */
    private View entry(String comment) {
        ViewGroup list = (ViewGroup) v(R.id.ratingsList);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Expects every list child to have a usercomment TextView. A child without one would
            // throw here.
            if (comment.equals(((TextView) list.getChildAt(i).findViewById(R.id.usercomment)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Throws instead of returning null, so a missing comment fails the test with its text.
        throw new AssertionError("no comment " + comment);
    }

    private void accept() {
        // Clicks the positive button of the latest dialog, then idles so the click's work runs
        // before the stored flag is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UserIdentity.getAppPrefs(app).getBoolean("laccept", false));
    }

    /**
     * Set by started, then read by save and by tests that inspect the panel's extras.
     */
    private Intent request;

    /** Starts the screen the panel asked for, with the panel's intent. */
    private <T extends Activity> T started(Class<T> type) {
        // Takes the next start that the map activity recorded for a result. If none was recorded,
        // this throws.
        request = shadowOf(maps).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request.getComponent().getClassName());
        // Built with the panel's own intent, so the screen sees the same extras.
        return Robolectric.buildActivity(type, request).setup().get();
    }

    /** Clicks Save, waits until the screen finishes and hands its result back to the map screen. */
    private void save(AppCompatActivity screen) {
        screen.findViewById(R.id.buttonSave).performClick();
        AppTestSupport.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Delivers the result with the original request intent, so the map activity matches it to
        // the start it made.
        shadowOf(maps).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the stand-in holds of the playground; missing while it knows nothing of it. */
    private static JsonNode json(String id) {
        try {
            // Any IOException, such as for an unknown playground, gives a MissingNode. Its path
            // calls also give missing nodes, and iterating one yields nothing, so callers can
            // chain on it.
            return new ObjectMapper().readTree(HttpHelper.get("https://playgroundsmap.example/pg/" + id + ".json"));
        } catch (IOException e) {
            return MissingNode.getInstance();
        }
    }

    /** This user's entry in what the server holds of the playground, or null. */
    private JsonNode mine(String id) {
        // The server keys each rating by the SHA-256 hex of the playground id followed by the user
        // id, so this recomputes that key for the stored user.
        String ah = UserIdentity.sha256Hex(id + UserIdentity.getStoredUserId(app));
        for (JsonNode r : json(id).path("userRatings")) {
            if (ah.equals(r.get("ah").getTextValue())) {
                return r;
            }
        }
        return null;
    }
}
