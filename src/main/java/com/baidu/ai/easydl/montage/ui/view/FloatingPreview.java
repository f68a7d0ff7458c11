/*
 * Shows a downscaled image file with a border, at a fixed height of 250 px. updateImage records
 * the path and does no work until the view has been measured. onSizeChanged reloads the image,
 * because the sample size depends on the view's size. Loading takes two decode passes: the first
 * reads bounds only, and the second decodes with a power-of-two sample size sized to the image
 * view. The result is then copied onto a larger bitmap filled with the border colour.
 */
package com.baidu.ai.easydl.montage.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import net.fentalio.ai.Logger;

public class FloatingPreview extends FrameLayout {
    private static final int VIEW_HEIGHT = 250;
    private static final int COLOR_BORDER = Color.parseColor("#1A73E8");
    private static final int IMAGE_BORDER = 4;
    private final Logger logger = Logger.getLogger("FloatingPreview");
    private ImageView mImage;
    private String mFilepath;
    private boolean mMeasured;

    public FloatingPreview(@NonNull Context context) {
        super(context);
        init();
    }

    public FloatingPreview(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatingPreview(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Doubling stops once both half-dimensions divided by the sample size fall below the limits.
     * For 4000×3000 into 1000×250 the halves are 2000×1500. 1500/4 = 375 is still ≥ 250, so the
     * size goes to 8, where 187 and 250 are both below the limits. The decode then comes out at
     * 500×375.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        final int originalHeight = options.outHeight;
        final int originalWidth = options.outWidth;
        int inSampleSize = 1;

        // Images already within both limits keep a sample size of 1.
        if (originalHeight > maxHeight || originalWidth > maxWidth) {

            final int halfHeight = originalHeight / 2;
            final int halfWidth = originalWidth / 2;

            // Find the smallest power-of-2 inSampleSize for which both halved
            // dimensions fall below the requested height and width.
            while ((halfHeight / inSampleSize) >= maxHeight
                    || (halfWidth / inSampleSize) >= maxWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private Bitmap getBorderedBitmap(Bitmap bitmap) {
        // Each side grows by twice IMAGE_BORDER, so 500×375 becomes 508×383. The whole area is
        // filled with the border colour, then the image is drawn 4 px in, leaving a 4 px frame.
        Bitmap outputBitmap = Bitmap.createBitmap(
                bitmap.getWidth() + IMAGE_BORDER * 2,
                bitmap.getHeight() + IMAGE_BORDER * 2,
                bitmap.getConfig());
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawColor(COLOR_BORDER);
        canvas.drawBitmap(bitmap, IMAGE_BORDER, IMAGE_BORDER, null);
        return outputBitmap;
    }

    private void init() {
        mImage = new ImageView(getContext());
        mImage.setScaleType(ImageView.ScaleType.FIT_START);

        addView(mImage);
        mMeasured = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from the parent's spec whatever its mode. The height is always
        // VIEW_HEIGHT, and children are forced to exactly that size.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        for (int index = 0; index < getChildCount(); ++index) {
            measureChild(getChildAt(index),
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, VIEW_HEIGHT);
        // Measuring first sets this flag, which lets updateImage actually load.
        mMeasured = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reloads the image so the sample size matches the new size.
        if (!TextUtils.isEmpty(mFilepath)) {
            updateImage(mFilepath);
        }
    }

    public void updateImage(String filepath) {
        mFilepath = filepath;
        // The path is kept, so onSizeChanged can load it once the view has a size.
        if (!mMeasured) {
            return;
        }

        File file = new File(filepath);
        if (file.exists()) {
            // Load the image with scaling.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A bounds-only decode returns no bitmap and only fills outWidth and outHeight.
            BitmapFactory.decodeFile(filepath, options);
            options.inSampleSize = calculateInSampleSize(
                    options, mImage.getMeasuredWidth(), mImage.getMeasuredHeight());
            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // A failed decode returns null, which clears the image instead of adding a border.
            mImage.setImageBitmap(bitmap == null ? null : getBorderedBitmap(bitmap));
            logger.info("Updated image with the specified file path: " + filepath);
        } else {
            // A missing file clears any image shown earlier.
            mImage.setImageBitmap(null);
            logger.info("Cleared image as the file doesn't exist: " + file.getAbsolutePath());
        }
    }
}
