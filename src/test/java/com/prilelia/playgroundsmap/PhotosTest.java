/*
 * Runs the photo features of the playground detail panel from end to end under Robolectric with
 * native graphics, so bitmaps are really encoded, cropped and decoded. Each test opens the map and
 * taps a marker through open(). It then presses photo buttons through click(), which also answers
 * the photo terms dialog and returns the intent started for a result. Results are fed back with
 * receiveResult. Success is checked in three places: the thumbnails in the photos list, the
 * playground JSON fetched by server(), and the image downloaded from the photo host. maps and
 * photos are set by open() and read by every helper after it.
 */
package com.prilelia.playgroundsmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.http.HttpHelper;
import app.photo.PhotoThumbnailView;
import app.photo.Playground;
import app.photo.PlaygroundInfo;
import app.photo.UserIdentity;

/** The photo jobs of the detail panel, run as a user does against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(). It receives every activity result and records the intents it starts.
     */
    private MapsActivity maps;
    /**
     * The detail panel's photo list. A new thumbnail is inserted third from the end, and the
     * count-2 and count-3 index arithmetic below relies on that.
     */
    private PhotosListLayout photos;

    @Before
    public void device() {
        // Reports a camera and registers a picker that answers ACTION_OPEN_DOCUMENT for openable
        // images, so both photo buttons find something to start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "documents";
        picker.activityInfo.name = "Picker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), picker);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear(); // a new process: no cache dir of an earlier test
    }

    /** Starts the map on the stand-in's playgrounds and taps the named marker; waits for the panel. */
    private void open(String name) {
        // Both permissions are granted, and the camera is then moved to zoom 15 over the test area
        // so markers load.
        maps = AppTestSupport.startMaps(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION);
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(
                map -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.5215, 13.4035), 15)));
        ArrayList<View> marker = new ArrayList<>();
        // findViewsWithText appends matches on each poll. The list is read only once it is
        // non-empty, and index 0 is the marker tapped.
        AppTestSupport.waitFor(() -> {
            maps.findViewById(R.id.map).findViewsWithText(marker, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !marker.isEmpty();
        });
        marker.get(0).performClick();
        photos = maps.findViewById(R.id.photosList);
        // At least two children means the photo buttons are in place. isShown also requires the
        // scroll view and all its parents to be visible.
        AppTestSupport.waitFor(() -> photos.getChildCount() >= 2 && maps.findViewById(R.id.detailscrollview).isShown());
    }

    /** Clicks the button showing the icon, answers the photo terms (0: they must not show); returns the started intent. */
    private IntentForResult click(int icon, int answer) {
        for (int i = 0; i < photos.getChildCount(); i++) {
            View v = photos.getChildAt(i);
            // Buttons are told apart only by the drawable resource their image was created from.
            if (v instanceof ImageView && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == icon) {
                v.performClick();
            }
        }
        // The latest dialog may be an earlier one that was already dismissed, so isShowing tells
        // whether the terms were asked this time.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(answer != 0, dialog != null && dialog.isShowing());
        if (answer != 0) {
            dialog.getButton(answer).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // placcept records that the terms were accepted. It must be true after any answer except
        // the negative one, so answer 0 works only after an earlier acceptance.
        assertEquals(answer != AlertDialog.BUTTON_NEGATIVE, UserIdentity.getAppPrefs(app).getBoolean("placcept", false));
        // Returns null when the click started nothing, as after refused terms.
        return shadowOf(maps).getNextStartedActivityForResult();
    }

    private static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The picture is all red, so decoded and displayed copies can be checked by colour.
        b.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static File write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private static String server(String playgroundId) {
        return HttpHelper.get("https://playgroundsmap.example/pg/" + playgroundId + ".json");
    }

    /** Waits for the thumbnail to spin and then show its upload; returns the image as the photo host serves it. */
    private Bitmap uploaded(PhotoThumbnailView thumbnail, String playgroundId) throws Exception {
        boolean[] spun = {false};
        // spun sticks once a ProgressBar has been seen as child 0. The wait therefore ends only
        // after the spinner showed and was replaced by a drawn image with a file name. & binds
        // tighter than &&, so this reads (spinner seen & name set) && image drawn.
        AppTestSupport.waitFor(() -> (spun[0] |= thumbnail.getChildAt(0) instanceof ProgressBar) & thumbnail.getFilename() != null
                && ((ImageView) thumbnail.getChildAt(0)).getDrawable() != null);
        // The server's playground record must name the uploaded file before the image itself is
        // fetched.
        assertTrue(server(playgroundId).contains(thumbnail.getFilename()));
        try (InputStream in = new URL("https://images.example/imgPg/" + thumbnail.getFilename()).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void cameraAsksTermsTakesPhotoCropsAndUploadsIt() throws Exception {
        open("Spielplatz Rosengarten");
        IntentForResult camera = click(R.drawable.ic_photo_camera, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Only the lower 16 bits are compared, since a request code started through a fragment
        // carries extra bits above them.
        assertEquals(1, camera.requestCode & 0xffff);
        // The camera is told to write to shared/camera.jpg in the cache dir through the app's
        // FileProvider.
        assertEquals("content://com.prilelia.playgroundsmap.provider/shared/camera.jpg",
                camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        File shot = new File(app.getCacheDir(), "shared/camera.jpg");
        // Acts as the camera app by writing an 80x60 photo to the file the content URI maps to
        // before reporting success.
        write(shot, jpeg(80, 60));
        shadowOf(maps).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The taken photo must be announced to the media scanner by its file URI.
        assertEquals(Uri.fromFile(shot), shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get().getData());

        IntentForResult cropping = shadowOf(maps).getNextStartedActivityForResult();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping.intent).setup().get();
        // A 40x20 crop gives a 2:1 picture, and the checks after the upload expect 2400x1200 from
        // it.
        crop.getCropImageView().setCropRect(new Rect(0, 0, 40, 20));
        crop.getCropButton().performClick();
        // The count is taken before the crop result, so once one thumbnail is added the new one
        // sits at count-2, third from the end.
        int count = photos.getChildCount();
        shadowOf(maps).receiveResult(cropping.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        PhotoThumbnailView thumbnail = (PhotoThumbnailView) photos.getChildAt(count - 2);
        assertEquals(count + 1, photos.getChildCount());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Polls up to 500 times at 10 ms, about five seconds, for the first notification to be
        // posted.
        for (int i = 0; i < 500 && shadowOf(notifications).size() == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals("Converting image...", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        Bitmap image = uploaded(thumbnail, "node_1805274403");
        // The 40x20 crop scaled to a height of 1200 gives 2400x1200, so the width is twice the
        // height.
        assertEquals(2 * image.getHeight(), image.getWidth());
        assertEquals(1200, image.getHeight());
        AppTestSupport.waitFor(() -> shadowOf(notifications).size() == 0);
        // Uploading a photo also marks its playground as visited.
        assertTrue(UserIdentity.isVisited(app, "node_1805274403"));
    }

    @Test
    public void galleryPickTakesPermissionAndUploadsIt() throws Exception {
        open("Spielplatz Lindenhof");
        int count = photos.getChildCount();
        // Refusing the terms starts nothing and leaves placcept false. The same button then asks
        // again, and accepting starts the picker.
        assertNull(click(R.drawable.ic_photo_library, AlertDialog.BUTTON_NEGATIVE));
        IntentForResult pick = click(R.drawable.ic_photo_library, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Gallery picks use request code 2, where the camera used 1.
        assertEquals(2, pick.requestCode & 0xffff);
        // A cancelled pick and an OK result without data must both leave the thumbnail count
        // unchanged.
        shadowOf(maps).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        shadowOf(maps).receiveResult(click(R.drawable.ic_photo_library, 0).intent, Activity.RESULT_OK, new Intent());
        assertEquals(count, photos.getChildCount());

        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        byte[] image = jpeg(90, 90);
        // The picked URI's content comes from this supplier: a 90x90 JPEG.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(image));
        // The read and persistable flags allow the app to keep access, and the next line checks
        // that it took a persisted permission on the URI.
        shadowOf(maps).receiveResult(click(R.drawable.ic_photo_library, 0).intent, Activity.RESULT_OK, new Intent().setData(picked)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertEquals(picked, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // The 90x90 square ends up 1200 wide on the photo host, so small picks are scaled up.
        assertEquals(1200, uploaded((PhotoThumbnailView) photos.getChildAt(count - 2), "node_3326145577").getWidth());
    }

    @Test
    public void refusedUploadEmptiesThumbnailAndShowsReason() throws Exception {
        // placcept is preset so no terms dialog appears and click can be passed 0.
        UserIdentity.getAppPrefs(app).edit().putString("userId", "").putBoolean("placcept", true).commit();
        open("Wasserspielplatz Am Kanal");
        Uri picked = Uri.fromFile(write(new File(app.getCacheDir(), "picked.jpg"), jpeg(50, 50)));
        shadowOf(maps).receiveResult(click(R.drawable.ic_photo_library, 0).intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The new thumbnail is third from the end, as in the camera test.
        PhotoThumbnailView thumbnail = (PhotoThumbnailView) photos.getChildAt(photos.getChildCount() - 3);
        // The server's reason phrase must show as a toast, and the thumbnail must be emptied and
        // left with no file name.
        AppTestSupport.waitFor(() -> "Bad Request".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, thumbnail.getChildCount());
        assertNull(thumbnail.getFilename());

        // Counting toasts first lets the offline case wait for any new toast, whatever its text.
        int toasts = ShadowToast.shownToastCount();
        // With the network switched off, the upload must fail and empty its thumbnail as well.
        // finally switches the network back on for later tests.
        AppTestSupport.network(false);
        try {
            shadowOf(maps).receiveResult(click(R.drawable.ic_photo_library, 0).intent, Activity.RESULT_OK, new Intent().setData(picked));
            PhotoThumbnailView cut = (PhotoThumbnailView) photos.getChildAt(photos.getChildCount() - 3);
            AppTestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(0, cut.getChildCount());
        } finally {
            AppTestSupport.network(true);
        }
    }

    /** Stores an own photo of the playground through the app's repository; returns its file name. */
    private String ownPhoto(String playgroundId) throws Exception {
        PlaygroundInfo info = new PlaygroundInfo();
        // Posts straight through PlaygroundRepository under the app's user id, without going
        // through the UI.
        new PlaygroundRepository().postImage(new Playground(0, 0, null, playgroundId, null), info,
                UserIdentity.getOrCreateUserId(app), jpeg(60, 40), null);
        String json = server(playgroundId);
        // Takes the last filename in the JSON: lastIndexOf finds the final "filename":" key, 12
        // skips exactly those 12 characters, and split stops at the closing quote. This relies on
        // the newest photo being listed last.
        return json.substring(json.lastIndexOf("\"filename\":\"") + 12).split("\"")[0];
    }

    private PhotoThumbnailView thumbnail(String filename) {
        for (int i = 0; i < photos.getChildCount(); i++) {
            View v = photos.getChildAt(i);
            // Matching on getFilename skips buttons and empty thumbnails, whose file name is null.
            if (v instanceof PhotoThumbnailView && filename.equals(((PhotoThumbnailView) v).getFilename())) {
                return (PhotoThumbnailView) v;
            }
        }
        return null;
    }

    @Test
    public void thumbnailTapShowsPhotoInGallery() throws Exception {
        String filename = ownPhoto("way_233871045");
        open("Abenteuerspielplatz Kiefernweg");
        thumbnail(filename).performClick();
        Intent intent = shadowOf(maps).getNextStartedActivity();
        // KEY_POSITION indexes KEY_IMAGES, and the tapped file must sit at that index.
        int position = intent.getIntExtra("KEY_POSITION", -1);
        assertEquals(filename, intent.getStringArrayListExtra("KEY_IMAGES").get(position));
        assertEquals("Abenteuerspielplatz Kiefernweg", intent.getStringExtra("KEY_TITLE"));
        photos.addPhotoView(maps, true); // a failed upload leaves its empty thumbnail
        PhotoThumbnailView later = photos.addPhotoView(maps, true);
        // Gives the second view a finished upload with key 1. The empty view before it must not
        // shift the position the gallery receives.
        later.onUploadSucceeded(1, "later.jpg", "later.jpg");
        later.performClick();
        Intent next = shadowOf(maps).getNextStartedActivity();
        assertEquals("later.jpg", next.getStringArrayListExtra("KEY_IMAGES").get(next.getIntExtra("KEY_POSITION", -1)));

        // Opens the gallery with the intent from the first tap.
        FullScreenImageGalleryActivity gallery = Robolectric.buildActivity(FullScreenImageGalleryActivity.class, intent).setup().get();
        LinearLayout page = (LinearLayout) ((android.view.ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        // The page background becomes a ColorDrawable later, and its red and green channels must
        // match the all-red photo.
        AppTestSupport.waitFor(() -> page.getBackground() instanceof ColorDrawable);
        int colour = ((ColorDrawable) page.getBackground()).getColor();
        assertTrue(Color.red(colour) > 200 && Color.green(colour) < 60);
        Bitmap shown = ((BitmapDrawable) ((ImageView) page.getChildAt(0)).getDrawable()).getBitmap();
        // The photo is shown scaled to the full display width.
        assertEquals(gallery.getResources().getDisplayMetrics().widthPixels, shown.getWidth());
    }

    @Test
    public void deleteMarkRemovesOwnPhotoAfterConfirm() throws Exception {
        String filename = ownPhoto("node_3326145577");
        open("Spielplatz Lindenhof");
        PhotoThumbnailView own = thumbnail(filename);
        // Child 1 of the thumbnail is the delete mark, which asks for confirmation before
        // deleting.
        own.getChildAt(1).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the confirm click, after which the
        // thumbnail must be gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(thumbnail(filename));
        // The server record may lag behind the list, so it is polled until the file name no longer
        // appears.
        AppTestSupport.waitFor(() -> !server("node_3326145577").contains(filename));
    }
}
