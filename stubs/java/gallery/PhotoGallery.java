/*
 * Stand-in for the image loader type of the ImageGallery library (etiennelawlor/ImageGallery):
 * the library is not served here. It only holds the interface the app implements to load images
 * into the full-screen gallery.
 */
package gallery;

import android.widget.ImageView;
import android.widget.LinearLayout;

/** Holder of the gallery's image loader type. */
public final class PhotoGallery {

    private PhotoGallery() {
    }

    /** Loads one image into a gallery page. */
    public interface ImageLoader {
        /**
         * @param imageView      where the image goes
         * @param imageUrl       the image to load
         * @param width          the width in pixels to size the image to (greater than 0)
         * @param bgLinearLayout the page layout holding imageView, e.g. to colour its background
         */
        void loadImage(ImageView imageView, String imageUrl, int width, LinearLayout bgLinearLayout);
    }
}
