/*
 * A flow layout of photo thumbnails whose children are handled through two shared callbacks. The
 * remove callback drops a thumbnail from the layout and flags its photo through
 * PlaygroundRepository; the gallery callback opens a full-screen gallery built from the filenames
 * of the current thumbnails. Placeholders are plain ImageViews sized from the same 64 pixel base.
 * addPhotoView inserts new thumbnails ahead of the last two children, so whatever was added last
 * stays at the end.
 */
package com.prilelia.playgroundsmap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import app.photo.PhotoThumbnailView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A flow layout that shows photo thumbnails and opens them in a full screen gallery.
 */
public class PhotosListLayout extends FlowLayout {

    /**
     * Used only to flag a photo when its thumbnail is removed.
     */
    private PlaygroundRepository photoStore = new PlaygroundRepository();
    /**
     * The view is removed before flagging, so the thumbnail disappears whether or not flagging
     * succeeds.
     */
    private Function1<PhotoThumbnailView, Unit> removeListener = new Function1<PhotoThumbnailView, Unit>() {
        @Override
        public Unit invoke(PhotoThumbnailView thumbnail) {
            removeView(thumbnail);
            photoStore.flagPhoto(thumbnail.getPhotoPk(), getContext());
            return Unit.INSTANCE;
        }
    };

    /**
     * Opens the full-screen gallery. KEY_IMAGES lists only thumbnails whose filename is not empty,
     * and KEY_POSITION is the tapped thumbnail's place in that list.
     */
    private Function1<PhotoThumbnailView, Unit> galleryListener = new Function1<PhotoThumbnailView, Unit>() {
        @Override
        public Unit invoke(PhotoThumbnailView thumbnail) {
            Intent intent = new Intent(getContext(), FullScreenImageGalleryActivity.class);
            Bundle b = new Bundle();

            b.putStringArrayList("KEY_IMAGES", getImageFilenames());
            b.putString("KEY_TITLE", galleryTitle);
            // If the tapped thumbnail has an empty filename it is missing from the list, and
            // indexOf gives -1.
            b.putInt("KEY_POSITION", getImageFilenames().indexOf(thumbnail.getFilename()));

            intent.putExtras(b);
            getContext().startActivity(intent);

            return Unit.INSTANCE;
        }
    };
    /**
     * Null until setGalleryTitle is called; the value is read when a thumbnail is tapped.
     */
    private String galleryTitle;


    public PhotosListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Collects filenames in child order, skipping placeholders and thumbnails with an empty
     * filename.
     */
    private ArrayList<String> getImageFilenames() {
        ArrayList<String> images = new ArrayList<>();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child instanceof PhotoThumbnailView) {
                PhotoThumbnailView v = (PhotoThumbnailView) child;
                if (!StringUtils.isEmpty(v.getFilename())) {
                    images.add(v.getFilename());
                }
            }
        }

        return images;
    }

    public void addPhoto(String url, boolean displayCheckedIcon, int photoPk, String filename) {
        // The filename is set right after adding, so the gallery can find it as soon as the view
        // is in the layout.
        PhotoThumbnailView photoThumbnailView = new PhotoThumbnailView(getContext(), 64, displayCheckedIcon, photoPk, removeListener, galleryListener);
        addView(photoThumbnailView);
        photoThumbnailView.setFilename(filename);
        photoThumbnailView.loadImage(url);
    }

    public void addPlaceholder(float scale, int icon, View.OnClickListener listener) {
        ImageView v = new ImageView(getContext());
        v.setBackgroundResource(R.drawable.bghint);
        v.setImageResource(icon);
        v.setScaleType(ImageView.ScaleType.CENTER);

        // Example: scale 1.5 gives 96 pixels, a square placeholder.
        int size = (int) (scale * 64);

        v.setLayoutParams(new FlowLayoutParams(size, size));
        addView(v);
        v.setOnClickListener(listener);
    }

    public PhotoThumbnailView addPhotoView(Context context, boolean hasButton) {
        PhotoThumbnailView v = new PhotoThumbnailView(context, 64, hasButton, 0, removeListener, galleryListener);
        // Inserts at two before the end so the last two children stay last; with 5 children the
        // new view goes to index 3.
        addView(v, getChildCount() - 2);
        return v;
    }

    public void setGalleryTitle(String title) {
        this.galleryTitle = title;
    }
}
