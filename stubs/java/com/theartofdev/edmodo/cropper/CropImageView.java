/*
 * Stand-in for CropImageView from the Android Image Cropper library
 * (com.theartofdev.edmodo:android-image-cropper): the library is not served here. This view
 * shows an image with its crop window drawn over it.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.ImageView;

/**
 * An image with a crop window. The window is in pixels of the original image; null means the
 * whole image.
 */
public class CropImageView extends ImageView {

    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }

    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Rect cropRect;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private int originalWidth;
    private int originalHeight;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        float density = getResources().getDisplayMetrics().density;
        dimPaint.setColor(0x99000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStrokeWidth(2f * density);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(0xAAFFFFFF);
        guidePaint.setStrokeWidth(Math.max(1f, density));
    }

    /** The crop window in original image pixels, or null for the whole image. */
    public void setCropRect(Rect rect) {
        cropRect = rect == null ? null : new Rect(rect);
        invalidate();
    }

    public Rect getCropRect() {
        return cropRect == null ? null : new Rect(cropRect);
    }

    void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines == null ? Guidelines.ON_TOUCH : guidelines;
        invalidate();
    }

    /** Shows a (possibly downsampled) bitmap of an image of the given original size. */
    void setImage(Bitmap bitmap, int originalWidth, int originalHeight) {
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
        setImageBitmap(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null || originalWidth <= 0 || originalHeight <= 0) {
            return;
        }

        // Original pixels -> drawable pixels -> view pixels.
        float scaleX = getDrawable().getIntrinsicWidth() / (float) originalWidth;
        float scaleY = getDrawable().getIntrinsicHeight() / (float) originalHeight;
        RectF image = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        RectF window = cropRect == null ? new RectF(image)
                : new RectF(cropRect.left * scaleX, cropRect.top * scaleY, cropRect.right * scaleX, cropRect.bottom * scaleY);
        getImageMatrix().mapRect(image);
        getImageMatrix().mapRect(window);
        image.offset(getPaddingLeft(), getPaddingTop());
        window.offset(getPaddingLeft(), getPaddingTop());
        if (!window.intersect(image)) {
            return;
        }

        canvas.drawRect(image.left, image.top, image.right, window.top, dimPaint);
        canvas.drawRect(image.left, window.bottom, image.right, image.bottom, dimPaint);
        canvas.drawRect(image.left, window.top, window.left, window.bottom, dimPaint);
        canvas.drawRect(window.right, window.top, image.right, window.bottom, dimPaint);
        canvas.drawRect(window, borderPaint);

        // The window is not dragged by touch here, so ON_TOUCH draws no guidelines.
        if (guidelines == Guidelines.ON) {
            float thirdW = window.width() / 3f;
            float thirdH = window.height() / 3f;
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(window.left + i * thirdW, window.top, window.left + i * thirdW, window.bottom, guidePaint);
                canvas.drawLine(window.left, window.top + i * thirdH, window.right, window.top + i * thirdH, guidePaint);
            }
        }
    }

    /** The outcome of a crop: the cropped image's Uri, or the error that stopped it. */
    public static class CropResult {

        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
