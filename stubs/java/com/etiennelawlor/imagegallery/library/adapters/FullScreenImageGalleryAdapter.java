/*
 * Stand-in for the full-screen adapter of the ImageGallery library (etiennelawlor/ImageGallery):
 * the library is not served here. It only holds the loader interface the app implements to load
 * images into the full-screen gallery.
 */
package com.etiennelawlor.imagegallery.library.adapters;

import android.widget.ImageView;
import android.widget.LinearLayout;

/** Holder of the full-screen gallery's image loader type. */
public final class FullScreenImageGalleryAdapter {

    private FullScreenImageGalleryAdapter() {
    }

    /** Loads one image into a gallery page. */
    public interface FullScreenImageLoader {
        /**
         * @param imageView      where the image goes
         * @param imageUrl       the image to load
         * @param width          the width in pixels to size the image to (greater than 0)
         * @param bgLinearLayout the page layout holding imageView, e.g. to colour its background
         */
        void loadFullScreenImage(ImageView imageView, String imageUrl, int width, LinearLayout bgLinearLayout);
    }
}
