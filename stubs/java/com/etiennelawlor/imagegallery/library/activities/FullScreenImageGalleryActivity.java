/*
 * Stand-in for FullScreenImageGalleryActivity from the ImageGallery library
 * (etiennelawlor/ImageGallery): the library is not served here. It shows the chosen image full
 * width, loaded by the app's own loader.
 */
package com.etiennelawlor.imagegallery.library.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import com.etiennelawlor.imagegallery.library.adapters.FullScreenImageGalleryAdapter;

/**
 * Shows one image of a list. Extras: "KEY_IMAGES" (ArrayList of String), "KEY_POSITION" (int)
 * and "KEY_TITLE" (String). The image is loaded by the loader given to
 * setFullScreenImageLoader.
 */
public class FullScreenImageGalleryActivity extends AppCompatActivity {

    public static final String KEY_IMAGES = "KEY_IMAGES";
    public static final String KEY_POSITION = "KEY_POSITION";
    public static final String KEY_TITLE = "KEY_TITLE";

    private static FullScreenImageGalleryAdapter.FullScreenImageLoader imageLoader;

    public static void setFullScreenImageLoader(FullScreenImageGalleryAdapter.FullScreenImageLoader loader) {
        imageLoader = loader;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        ArrayList<String> images = intent.getStringArrayListExtra(KEY_IMAGES);
        int position = intent.getIntExtra(KEY_POSITION, 0);
        String title = intent.getStringExtra(KEY_TITLE);
        if (title != null) {
            setTitle(title);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        ImageView imageView = new ImageView(this);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(imageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (images != null && !images.isEmpty() && imageLoader != null) {
            // Like a pager, an out-of-range position shows the nearest image.
            int shown = Math.max(0, Math.min(images.size() - 1, position));
            int width = Math.max(1, getResources().getDisplayMetrics().widthPixels);
            imageLoader.loadFullScreenImage(imageView, images.get(shown), width, layout);
        }
    }
}
