/*
 * Shows one playground's details (rating, name, description, feature icons, photos and user
 * comments) and lets the user rate it, comment on it, edit it, report it or add a photo from the
 * camera or gallery. loadPlayground hides the content behind a progress view, asks
 * PlaygroundRepository for the data and hands it to showPlaygroundDetails, which rebuilds each
 * list from the returned JSON nodes. Photo, comment and edit actions first pass through a terms
 * dialog, then start an activity whose result comes back to onActivityResult by request code;
 * camera shots go through a crop step before uploadPhoto. Network calls run on plain threads and
 * report failures through showError, which posts to the main looper. setAnalytics must be called
 * before any of this, because the terms dialogs, uploads, activity results and showError log
 * events through it.
 */
package com.prilelia.playgroundsmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.etiennelawlor.imagegallery.library.adapters.FullScreenImageGalleryAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.codehaus.jackson.JsonNode;

import app.photo.PaletteBackground;
import app.photo.PersistableUriHelper;
import app.photo.PhotoThumbnailView;
import app.photo.Playground;
import app.photo.PlaygroundInfo;
import app.photo.UserIdentity;

import androidx.palette.graphics.Palette;

import com.squareup.picasso.Callback;

import org.apache.commons.lang3.StringUtils;

public class DetailFragment extends Fragment implements FullScreenImageGalleryAdapter.FullScreenImageLoader {

    /**
     * Main-looper handler that lets worker threads and the gallery loader hand UI work back to the
     * main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Playground currently shown; it is null while loadPlayground waits for data, and
     * setPlayground uses that to show the progress view.
     */
    private Playground playground;

    /**
     * Details of the shown playground; replaced by showPlaygroundDetails and by the edit result,
     * and passed to the edit and comment activities.
     */
    private PlaygroundInfo playgroundInfo;

    /**
     * Host activity, set in onAttach and cleared in onDetach; it supplies the auth token for each
     * server call.
     */
    private OnDetailFragmentInteractionListener listener;

    /**
     * Snapshot taken by backupUploadTarget when a photo flow starts, so a photo returning from
     * camera, crop or gallery is uploaded to the playground shown at that moment even if another
     * one was loaded meanwhile.
     */
    private Playground uploadPlayground;
    private PlaygroundInfo uploadPlaygroundInfo;

    private PlaygroundRepository playgroundApi;

    /**
     * The current user's own rating and comment here, taken from their entry or from the comment
     * activity's result and sent back to that activity as prefill; setPlayground resets them to 0
     * and null.
     */
    private float rating;
    private String description;
    /**
     * Views of the user's own rating entry, kept so a returning comment can update it in place; a
     * null userCommentView means no own entry is shown yet.
     */
    private RatingBar userRatingBar;
    private TextView userCommentView, userDateView;

    private FirebaseAnalytics analytics;

    /**
     * JSON nodes from the last load, kept so an edit result can redraw the details without loading
     * again.
     */
    private JsonNode photoNodes, commentNodes;

    /**
     * Photo strip from the last showPlaygroundDetails; uploadPhoto adds its pending thumbnail here
     * and skips that while it is still null.
     */
    private PhotosListLayout photosList;

    /**
     * Turns the options menu on and creates the repository once for the fragment's lifetime.
     */
    public DetailFragment() {
        setHasOptionsMenu(true);
        playgroundApi = new PlaygroundRepository();
    }

    @Override
    public void onStart() {
        super.onStart();

        View view = getView();


        view.findViewById(R.id.closepopup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.closeDetailFragment();
            }
        });

        // Each rating change sends the bar's value on a new thread, because the repository call
        // and getAuthToken block and may throw IOException, which becomes a toast.
        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            private void rate(final RatingBar ratingBar) {
                try {
                    playgroundApi.ratePlayground(playground, ratingBar.getRating(), listener.getAuthToken());
                } catch (IOException e) {
                    e.printStackTrace();
                    showError(e.getLocalizedMessage());
                }
            }

            @Override
            public void onRatingChanged(final RatingBar ratingBar, float rating, boolean fromUser) {
                new Thread(() -> rate(ratingBar)).start();
            }
        });

        view.findViewById(R.id.editPlaygroundButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPlayground();
            }
        });

        view.findViewById(R.id.flagPlaygroundButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReportDialog();
            }
        });

        // Both comment buttons share one listener, which opens the comment activity after the text
        // terms are accepted.
        view.findViewById(R.id.buttonaddcomment).setOnClickListener(addCommentClickListener);

        view.findViewById(R.id.buttonRateAndAddComment).setOnClickListener(addCommentClickListener);
    }

    /**
     * Opens DetailCommentActivity with the playground and the user's current rating and comment;
     * its result arrives as request code 4.
     */
    private View.OnClickListener addCommentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            confirmTextUpload(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getContext(), DetailCommentActivity.class);
                    intent.putExtra("playgroundInfo", playgroundInfo);
                    intent.putExtra("rating", rating);
                    intent.putExtra("description", description);
                    startActivityForResult(intent, 4);
                }
            });
        }
    };

    /**
     * Runs onAccepted at once if the preference key is already true; otherwise shows the HTML
     * terms and stores the key as true only on accept, so each key's dialog appears until accepted
     * once. Cancel stores nothing and runs nothing.
     */
    private void showAgbDialog(String message, final String preferenceKey, final Runnable onAccepted) {
        if (!UserIdentity.getAppPrefs(getContext()).getBoolean(preferenceKey, false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(Html.fromHtml(message));
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UserIdentity.getAppPrefs(getContext()).edit().putBoolean(preferenceKey, true).apply();
                    analytics.logEvent("agb_confirmed", null);
                    onAccepted.run();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();

            // The message view is looked up only after show(); LinkMovementMethod makes the links
            // in the HTML message clickable.
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
            textView.setMovementMethod(LinkMovementMethod.getInstance());

        } else {
            onAccepted.run();
        }
    }

    /**
     * Photo and text terms use separate preference keys, so accepting one does not accept the
     * other.
     */
    private void confirmPhotoUpload(Runnable onAccepted) {
        analytics.logEvent("confirm_photo_agb_displayed", null);
        String agbMessage = MessageFormat.format(getString(R.string.agbphotoupload), "http://www.terms.example/playgrounds/terms.html");
        showAgbDialog(agbMessage, "placcept", onAccepted);
    }

    private void confirmTextUpload(Runnable onAccepted) {
        analytics.logEvent("confirm_text_agb_displayed", null);
        String agbMessage = MessageFormat.format(getString(R.string.agbtextupload), "http://www.terms.example/playgrounds/terms.html");
        showAgbDialog(agbMessage, "laccept", onAccepted);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement the interaction listener; any other context fails at attach time
        // with a RuntimeException.
        if (context instanceof OnDetailFragmentInteractionListener) {
            listener = (OnDetailFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnDetailFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * Implemented by the host activity. This fragment calls getAuthToken on worker threads, and
     * its IOException is shown to the user as a toast.
     */
    public interface OnDetailFragmentInteractionListener {
        void closeDetailFragment();

        String getAuthToken() throws IOException;
    }

    /**
     * The authority must match a FileProvider declared for the app; the content URI lets the
     * camera app reach the file in the private cache.
     */
    private Uri getCameraImageUri(Activity activity) throws IOException {
        return FileProvider.getUriForFile(activity, "com.prilelia.playgroundsmap.provider", getCameraImageFile(activity));
    }

    private Intent createCameraIntent() throws IOException {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraImageUri(getActivity()));
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return takePictureIntent;
    }

    private Intent createGalleryIntent() {
        Intent intent;
        // Before KitKat only ACTION_GET_CONTENT is used; from KitKat on, ACTION_OPEN_DOCUMENT with
        // CATEGORY_OPENABLE returns a document URI whose permission onActivityResult then
        // persists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }

        intent.setType("image/*");
        return intent;
    }

    /**
     * One fixed file, shared/camera.jpg in the cache directory, is reused for each shot, so every
     * capture overwrites the last; an empty file is created when missing so the file exists before
     * its URI is handed out.
     */
    private File getCameraImageFile(Activity activity) throws IOException {
        File path = new File(activity.getCacheDir(), "shared");
        path.mkdirs();
        File imagePath = new File(path, "camera.jpg");
        if (!imagePath.exists()) {
            new FileOutputStream(imagePath).close();
        }
        return imagePath;
    }

    /**
     * Adds a pending thumbnail on the calling thread when the photo strip exists, then uploads on
     * a new thread to the snapshot from backupUploadTarget, passing the thumbnail to the
     * repository. An IOException becomes a toast plus an error_upload_photo event carrying the
     * message.
     */
    protected void uploadPhoto(final Uri uri) {

        final PhotoThumbnailView thumbnail;

        if (photosList != null) {
            thumbnail = photosList.addPhotoView(getContext(), true);
        } else {
            thumbnail = null;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    playgroundApi.uploadImage(uri, getContext(), uploadPlayground, uploadPlaygroundInfo, listener.getAuthToken(), thumbnail);
                    analytics.logEvent("upload_photo", null);

                } catch (IOException e) {
                    e.printStackTrace();
                    showError(e.getLocalizedMessage());
                    Bundle bundle = new Bundle();
                    bundle.putString("value", e.getLocalizedMessage());
                    analytics.logEvent("error_upload_photo", bundle);
                }
            }
        }).start();
    }

    /**
     * Request codes: 1 camera, 2 gallery, the crop library's own code, 3 edit playground, 4
     * comment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                analytics.logEvent("camera_photo_created", null);
                // The camera wrote into the shared cache file; it is announced to the media
                // scanner and opened in the crop screen, whose result returns under the crop
                // request code.
                try {
                    UserIdentity.scanMediaFile(getContext(), getCameraImageFile(getActivity()));
                    CropImage.activity(Uri.fromFile(getCameraImageFile(getActivity())))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .start(getContext(), DetailFragment.this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 2) {
            // Gallery picks skip cropping and are uploaded as picked.
            if (data != null && data.getData() != null && resultCode == Activity.RESULT_OK) {
                Log.d("PlaygroundsMap", "Picked photo: " + data.getDataString());
                analytics.logEvent("gallery_photo_picked", null);
                // Taking a persistable permission keeps read access to the picked document URI
                // after this result returns.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    PersistableUriHelper.takePersistableUri(data, getContext().getContentResolver());
                }
                String imageName = data.getData().getLastPathSegment();
                if (imageName.contains(":")) {
                    imageName = imageName.substring(imageName.indexOf(':') + 1);
                }
                uploadPhoto(Uri.parse(data.getDataString()));
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // On crop success the cropped file's URI is uploaded; on a crop error the library's
            // exception message is shown; any other result code, such as a cancel, does nothing.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                analytics.logEvent("crop_finished", null);
                uploadPhoto(resultUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                analytics.logEvent("crop_failed", null);
                showError(result.getError().getLocalizedMessage());
            }
        } else if (requestCode == 3) {
            // The edit activity returns the changed info, which is redrawn with the photos and
            // comments kept from the last load.
            if (resultCode == Activity.RESULT_OK) {
                analytics.logEvent("finished_edit_playground", null);
                playgroundInfo = data.getParcelableExtra("playgroundInfo");
                showPlaygroundDetails(playgroundInfo, photoNodes, commentNodes);
            }
        } else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            analytics.logEvent("finished_edit_comment", null);
            description = data.getStringExtra("description");
            rating = data.getFloatExtra("rating", 0f);

            View view = getView();
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            if (userCommentView != null) {
                userRatingBar.setRating(rating);
                userCommentView.setText(description);
                userDateView.setText(dateFormat.format(new Date()));
            } else {
                LinearLayout ratingsList = (LinearLayout) view.findViewById(R.id.ratingsList);
                String userId = UserIdentity.getStoredUserId(getContext());
                // Ownership is matched by hashing playground id plus user id, the same key
                // createRatingView compares with each comment's "ah" value.
                String userHash = UserIdentity.sha256Hex(playground.id + userId);
                ratingsList.addView(createRatingView(userId, dateFormat, rating, description, new Date(), userHash));
            }
            // While playgroundInfo.rating is 0, the small header bar shows the user's new rating
            // instead.
            if (playgroundInfo.rating == 0f) {
                ((RatingBar) view.findViewById(R.id.ratingBarSmall)).setRating(rating);
            }
        }
    }

    private void onCameraButtonClick(View v) {
        takePhoto();
    }

    @Override
    public void loadFullScreenImage(final ImageView imageView, final String thumbnailImageFile, final int width, final LinearLayout layout) {
        // A blank 100x100 bitmap holds the slot until the real image arrives; the Picasso load is
        // posted to the main looper.
        imageView.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565));

        mainHandler.post(() -> loadPhoto(thumbnailImageFile, width, imageView, layout));
    }


    /**
     * resize(width, 0) scales to the given width and keeps the aspect ratio. On success a palette
     * is generated asynchronously from the loaded bitmap and used to colour the layout's
     * background; a failure is only printed.
     */
    private void loadPhoto(final String thumbnailImageFile, int width, final ImageView imageView, final LinearLayout layout) {
        Picasso picassoInstance = Picasso.get();
        picassoInstance.load("https://images.example/imgPg/" + thumbnailImageFile)
                .resize(width, 0)
                .into(imageView, new Callback() {
                    @Override
                    public void onError(Exception e) {
                        System.out.println(e.toString());
                    }

                    @Override
                    public void onSuccess() {
                        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                        Bitmap bitmap = drawable.getBitmap();
                        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette palette) {
                                new PaletteBackground().applyBackground(palette, layout);
                            }
                        });
                    }
                });
    }

    /**
     * Callable from worker threads: the toast is posted to the main looper, while the event is
     * logged on the calling thread.
     */
    private void showError(final String message) {
        analytics.logEvent("show_error", null);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * When the entry's hash matches the current user, this view becomes the user's own entry:
     * its rating, text and views are kept in fields for in-place updates and its edit button is
     * shown.
     */
    protected View createRatingView(final String userId, DateFormat dateFormat, final float rating, final String description, Date date, String userHash) {
        // Inflated without a parent; the ratings list supplies layout params when the view is
        // added.
        View ratingView = getActivity().getLayoutInflater().inflate(R.layout.userrating, null);
        RatingBar userRating = (RatingBar) ratingView.findViewById(R.id.userrating);
        userRating.setRating(rating);
        final TextView userCommentView = (TextView) ratingView.findViewById(R.id.usercomment);
        userCommentView.setText(description);
        final TextView userDateView = (TextView) ratingView.findViewById(R.id.userdate);
        userDateView.setText(dateFormat.format(date));

        // With no stored user id, no entry can be matched as the user's own.
        if (userId != null) {
            String currentUserHash = UserIdentity.sha256Hex(playground.id + userId);
            if (StringUtils.equals(currentUserHash, userHash)) {
                // The fields now point at this entry, so the comment activity is prefilled from it
                // and a returning comment updates these views.
                DetailFragment.this.rating = rating;
                DetailFragment.this.description = description;
                DetailFragment.this.userRatingBar = userRating;
                DetailFragment.this.userDateView = userDateView;
                DetailFragment.this.userCommentView = userCommentView;

                userCommentView.setTypeface(Typeface.DEFAULT_BOLD);
                View button = ratingView.findViewById(R.id.editCommentButton);
                button.setVisibility(View.VISIBLE);

                // The edit button reuses the comment listener, reopening the comment activity with
                // this entry's rating and text.
                button.setOnClickListener(addCommentClickListener);
            }
        }

        return ratingView;
    }

    /**
     * The snapshot is taken before the terms dialog and camera run, so the eventual upload targets
     * the playground shown now.
     */
    private void takePhoto() {
        backupUploadTarget();
        confirmPhotoUpload(new Runnable() {
            @Override
            public void run() {
                startCamera();
            }
        });
    }

    private void startCamera() {
        try {
            startActivityForResult(createCameraIntent(), 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same snapshot as takePhoto; the gallery result returns as request code 2 and is uploaded
     * without cropping.
     */
    private void pickPhoto() {
        backupUploadTarget();
        confirmPhotoUpload(new Runnable() {
            @Override
            public void run() {
                startActivityForResult(createGalleryIntent(), 2);
            }
        });
    }

    /**
     * Text terms gate the edit screen, whose result returns as request code 3.
     */
    private void editPlayground() {
        confirmTextUpload(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getContext(), EditPlaygroundActivity.class);
                intent.putExtra("playgroundInfo", playgroundInfo);
                startActivityForResult(intent, 3);
            }
        });
    }

    private void showReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.reportspam);
        // Item order drives the switch below: indices 0 to 3 map to report types, and index 4,
        // cancel, yields null so nothing is sent.
        builder.setItems(new CharSequence[]{
                getString(R.string.description), getString(R.string.images), getString(R.string.comments),
                getString(R.string.locationnotplayground), getString(R.string.cancel)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final PlaygroundRepository.ReportType type;
                switch (which) {
                    case 0:
                        type = PlaygroundRepository.ReportType.DESCRIPTION;
                        break;
                    case 1:
                        type = PlaygroundRepository.ReportType.IMAGES;
                        break;
                    case 2:
                        type = PlaygroundRepository.ReportType.COMMENTS;
                        break;
                    case 3:
                        type = PlaygroundRepository.ReportType.LOCATION_NOT_PLAYGROUND;
                        break;
                    default:
                        type = null;
                }

                if (type != null) {
                    // The report is sent on a new thread; a failure becomes a toast.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                playgroundApi.reportPlayground(playground, type, getContext(), listener.getAuthToken());
                            } catch (IOException e) {
                                e.printStackTrace();
                                showError(e.getLocalizedMessage());
                            }
                        }
                    }).start();
                }
            }
        });
        builder.show();
    }

    /**
     * Clearing the playground first shows the progress view and resets the user's rating and
     * comment; on failure the host closes the panel, and on success the content is shown and
     * filled.
     */
    public void loadPlayground(final Playground playground) {
        setPlayground(null);
        playgroundApi.loadPlayground(playground, getContext(), new PlaygroundRepository.PlaygroundLoadedListener() {
            @Override
            public void onPlaygroundLoadFailed(Playground playground) {
                listener.closeDetailFragment();
            }

            @Override
            public void onPlaygroundLoaded(Playground loadedPlayground, PlaygroundInfo playgroundInfo, JsonNode photoNodes, JsonNode commentNodes) {
                setPlayground(playground);
                showPlaygroundDetails(playgroundInfo, photoNodes, commentNodes);
            }
        });
    }

    private void backupUploadTarget() {
        this.uploadPlayground = playground;
        this.uploadPlaygroundInfo = playgroundInfo;
    }

    /**
     * A null playground hides the scroll view behind the progress indicator and any other value
     * shows the content; before the view exists only the fields change.
     */
    public void setPlayground(final Playground playground) {
        this.playground = playground;

        this.description = null;
        this.rating = 0f;

        View view = getView();

        if (view != null) {
            ((ScrollView) view.findViewById(R.id.detailscrollview)).scrollTo(0, 0);

            if (playground == null) {
                view.findViewById(R.id.detailscrollview).setVisibility(View.GONE);
                view.findViewById(R.id.progressdetail).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.detailscrollview).setVisibility(View.VISIBLE);
                view.findViewById(R.id.progressdetail).setVisibility(View.GONE);
            }
        }
    }

    public void setAnalytics(FirebaseAnalytics analytics) {
        this.analytics = analytics;
    }

    /**
     * Clears and refills the features, photos and ratings lists each call, so it can run again for
     * an edit result without duplicating views.
     */
    public void showPlaygroundDetails(PlaygroundInfo info, JsonNode photoNodes, JsonNode commentNodes) {
        playgroundInfo = info;
        this.photoNodes = photoNodes;
        this.commentNodes = commentNodes;

        View view = getView();
        ((RatingBar) view.findViewById(R.id.ratingBarSmall)).setRating(info.rating);

        DateFormat dateFormat = DateFormat.getDateTimeInstance();

        // An empty name falls back to the display name, which also titles the gallery.
        String locationName = StringUtils.defaultIfEmpty(info.name, info.displayName);

        ((TextView) view.findViewById(R.id.locationName)).setText(locationName);

        String locationDescription = info.description;
        if (StringUtils.isEmpty(locationDescription)) {
            locationDescription = getString(R.string.playgroundnodescription);
        }

        ((TextView) view.findViewById(R.id.locationDescription)).setText((locationDescription));

        PhotosListLayout photosListLayout = (PhotosListLayout) view.findViewById(R.id.photosList);
        photosList = photosListLayout;
        photosListLayout.setGalleryTitle(locationName);

        float density = getResourcesDensity();

        FlowLayout featureList = (FlowLayout) view.findViewById(R.id.featuresList);
        featureList.removeAllViews();

        // features holds enum ordinals separated by '|'; e.g. "0|3" yields SLIDE and SANDBOX and
        // adds two image views. Each token must parse as an int within the enum's range.
        if (info.features != null) {
            StringTokenizer tokenizer = new StringTokenizer(info.features, "|");
            while (tokenizer.hasMoreTokens()) {
                String word = tokenizer.nextToken();
                ImageView image = new ImageView(getContext());
                int position = Integer.parseInt(word);

                PlaygroundFeature feature = PlaygroundFeature.values()[position];
                // no icon is assigned to any feature; the view is added empty
                switch (feature) {
                    case SLIDE:
                        break;
                }
                featureList.addView(image);
            }
        }

        photosListLayout.removeAllViews();
        if (photoNodes != null) {

            // Registers this fragment as the full-screen gallery's image loader, so
            // loadFullScreenImage serves its images.
            FullScreenImageGalleryActivity.setFullScreenImageLoader(this);

            // Each photo node supplies filename, thumbnailFilename, ah and pk; pk is passed on as
            // the photo's position.
            for (int i = 0; i < photoNodes.size(); i++) {
                JsonNode photoNode = photoNodes.get(i);
                final String fullImageUrl = photoNode.get("filename").getTextValue();

                String thumbnailImage = photoNode.get("thumbnailFilename").getTextValue();

                // A photo counts as the user's own when its "ah" matches the hash of playground id
                // plus user id.
                boolean own = photoNode.get("ah").getTextValue().equals(UserIdentity.sha256Hex(info.playgroundId + UserIdentity.getStoredUserId(getContext())));
                int position = photoNode.get("pk").asInt();
                photosListLayout.addPhoto(thumbnailImage, own, position, fullImageUrl);

            }

        }

        // The camera placeholder appears only on devices reporting a camera, the gallery
        // placeholder only if some app can handle the pick intent.
        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // camera button icon
            photosListLayout.addPlaceholder(density, R.drawable.ic_photo_camera, v -> onCameraButtonClick(v));
        }

        if (UserIdentity.canResolveIntent(getContext(), createGalleryIntent())) {
            // gallery button icon
            photosListLayout.addPlaceholder(density, R.drawable.ic_photo_library, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickPhoto();
                }
            });
        }

        LinearLayout ratingsList = (LinearLayout) view.findViewById(R.id.ratingsList);
        ratingsList.removeAllViews();

        // Only entries with a rating are listed; creationDate is read as epoch milliseconds. With
        // no stored user id, no entry is marked as the user's own.
        if (commentNodes != null) {
            String userId = UserIdentity.getStoredUserId(getContext());

            for (JsonNode entry : commentNodes) {
                if (entry.has("rating")) {
                    float rating = (float) entry.get("rating").getDoubleValue();
                    String description = entry.get("description").getTextValue();
                    Date date = new Date(entry.get("creationDate").getLongValue());
                    String hash = entry.get("ah").getTextValue();

                    ratingsList.addView(createRatingView(userId, dateFormat, rating, description, date, hash));
                }
            }
        }

        view.findViewById(R.id.detailscrollview).scrollTo(0, 0);
    }

    private float getResourcesDensity() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Ordinals are read from the features string, so reordering or inserting constants changes
     * which feature a stored number means.
     */
    public enum PlaygroundFeature {
        SLIDE,
        SWING, ROPEWAY,
        SANDBOX, CLIMBINGTOWER, SEESAW, HBAR, WATERPLAY, CAROUSEL
    }
}
