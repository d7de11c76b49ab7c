/*
 * Stand-in for CropImageActivity from the Android Image Cropper library
 * (com.theartofdev.edmodo:android-image-cropper): the library is not served here. It shows the
 * image with a "Crop" and a "Cancel" button and writes the cropped image as a JPEG file.
 */
package com.theartofdev.edmodo.cropper;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen. Finishes with RESULT_OK and the cropped file's Uri, with
 * CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the exception, or with RESULT_CANCELED.
 */
public class CropImageActivity extends AppCompatActivity {

    /** Longest side of the bitmap shown on screen; cropping always uses the full image. */
    private static final int MAX_SHOWN_SIZE = 2048;

    private Uri source;
    private CropImageView cropImageView;
    private Button cropButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Crop");

        cropImageView = new CropImageView(this);
        cropImageView.setGuidelines(readGuidelines(getIntent()));

        Button cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(v -> cancel());

        cropButton = new Button(this);
        cropButton.setText("Crop");
        cropButton.setOnClickListener(v -> crop());

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(cropButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropImageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        String sourceText = getIntent().getStringExtra(CropImage.EXTRA_SOURCE);
        try {
            if (sourceText == null) {
                throw new IllegalArgumentException("no image to crop was given");
            }
            source = Uri.parse(sourceText);
            showImage();
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    public CropImageView getCropImageView() {
        return cropImageView;
    }

    public Button getCropButton() {
        return cropButton;
    }

    private void showImage() throws IOException {
        ContentResolver resolver = getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(resolver, source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("cannot decode image " + source);
        }
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_SHOWN_SIZE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap shown = decode(resolver, source, options);
        cropImageView.setImage(shown, bounds.outWidth, bounds.outHeight);
    }

    /**
     * In the library's own activity the user drags and resizes the crop window by touch; here the
     * window is only what was last given through getCropImageView().setCropRect, and a null window
     * crops the whole image.
     */
    private void crop() {
        try {
            Bitmap image = decode(getContentResolver(), source, new BitmapFactory.Options());
            Rect window = cropImageView.getCropRect();
            Rect area = window == null ? new Rect(0, 0, image.getWidth(), image.getHeight()) : new Rect(window);
            if (!area.intersect(0, 0, image.getWidth(), image.getHeight()) || area.isEmpty()) {
                throw new IllegalArgumentException("the crop window " + window + " lies outside the image");
            }
            Bitmap cropped = Bitmap.createBitmap(image, area.left, area.top, area.width(), area.height());

            File out = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream stream = new FileOutputStream(out)) {
                if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                    throw new IOException("cannot write the cropped image as JPEG");
                }
            }

            Intent result = new Intent();
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(out).toString());
            setResult(RESULT_OK, result);
            finish();
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishWithError(Exception error) {
        Intent result = new Intent();
        result.putExtra(CropImage.EXTRA_ERROR, error);
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        finish();
    }

    private static CropImageView.Guidelines readGuidelines(Intent intent) {
        String name = intent.getStringExtra(CropImage.EXTRA_GUIDELINES);
        if (name != null) {
            for (CropImageView.Guidelines g : CropImageView.Guidelines.values()) {
                if (g.name().equals(name)) {
                    return g;
                }
            }
        }
        return CropImageView.Guidelines.ON_TOUCH;
    }

    private static InputStream open(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("cannot open " + uri);
        }
        return in;
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options) throws IOException {
        Bitmap bitmap;
        try (InputStream in = open(resolver, uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode image " + uri);
        }
        return bitmap;
    }
}
