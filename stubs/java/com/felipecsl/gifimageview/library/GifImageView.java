// Stand-in for GifImageView (com.felipecsl.gifimageview): an ImageView that shows GIF bytes, animated through
// the platform's ImageDecoder (API 28+), else as a still of the first frame.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.nio.ByteBuffer;

public class GifImageView extends ImageView {
    private Animatable mAnimatable;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        mAnimatable = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
                setImageDrawable(drawable);
                if (drawable instanceof Animatable) {
                    mAnimatable = (Animatable) drawable;
                }
                return;
            } catch (Exception ignored) {
                // fall back to the first frame below
            }
        }
        setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }

    public void startAnimation() {
        if (mAnimatable != null) {
            mAnimatable.start();
        }
    }

    public void stopAnimation() {
        if (mAnimatable != null) {
            mAnimatable.stop();
        }
    }
}
