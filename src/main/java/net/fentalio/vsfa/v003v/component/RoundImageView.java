/*
 * An ImageView that draws its content with rounded corners, using a radius taken from the radius
 * attribute or set in code. onDraw builds a rounded-rectangle path lazily and then either clips
 * the canvas to it or renders the image offscreen and composites it with SRC_IN over a mask bitmap
 * filled with that path. Cached path and bitmaps are dropped on size or radius changes so the next
 * draw rebuilds them. Any exception while drawing switches the instance for good to plain
 * ImageView drawing.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.R;

/**
 * 圆角ImageView
 */
public class RoundImageView extends ImageView {
    //<editor-fold desc="全局设置圆角绘制模式" defaultstate="collapsed">
    @IntDef({RoundDrawMode.QUALITY, RoundDrawMode.COMPATIBILITY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RoundDrawMode {
        /**品质绘制模式:使用离屏Bitmap合成圆角*/
        int QUALITY=1;
        /**兼容模式:使用Clip分割Canvas绘制圆角*/
        int COMPATIBILITY=2;
    }

    /**
     * Copied into each instance by the field initializer at construction, so changing it affects
     * only views created afterwards.
     */
    private static int sGlobalDefaultRoundDrawMode = RoundDrawMode.QUALITY;

    public static int getGlobalDefaultRoundDrawMode() {
        return sGlobalDefaultRoundDrawMode;
    }

    public static void setGlobalDefaultRoundDrawMode(int globalDefaultRoundDrawMode) {
        sGlobalDefaultRoundDrawMode = globalDefaultRoundDrawMode;
    }
    //</editor-fold>

    //<editor-fold desc="Private Fields" defaultstate="collapsed">
    private float mCornerRadius;
    private int mRoundDrawMode = sGlobalDefaultRoundDrawMode;

    private final Paint mBitmapPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PorterDuffXfermode mPorterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    private Path mCornerRadiusPath;
    private Bitmap mBitmapFrame,mBitmapOriginal;
    private Drawable mLastDrawable;
    private boolean isHadException = false;
    //</editor-fold>

    //<editor-fold desc="Public Properties" defaultstate="collapsed">
    public float getCornerRadius() {
        return mCornerRadius;
    }

    /**
     * Drops the path and mask so both are rebuilt with the new radius; the offscreen image is kept
     * because the radius does not change it.
     */
    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
        mCornerRadiusPath =null;
        mBitmapFrame = null;
    }

    public int getRoundDrawMode() {
        return mRoundDrawMode;
    }

    public void setRoundDrawMode(int roundDrawMode) {
        // Takes effect on the next draw; the QUALITY caches are rebuilt whenever they are null.
        mRoundDrawMode = roundDrawMode;
    }

    //</editor-fold>

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoundImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.RoundImageView, defStyleAttr, 0);
            // Radius is in whole pixels and defaults to 0, which means no rounding; if reading
            // fails the error is logged and the radius stays 0.
            mCornerRadius = a.getDimensionPixelSize(R.styleable.RoundImageView_radius, 0);
            a.recycle();
        } catch (Exception e) {
            LogEx.e(RoundImageView.class.getSimpleName(), e);
        }
    }

    /**
     * Only the mask's alpha matters: pixels inside the path are opaque and the rest stay
     * transparent, which is what SRC_IN keys on.
     */
    private Bitmap makeRoundRectFrame(int width,int height){
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GREEN);
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawPath(mCornerRadiusPath, paint);
        return bm;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path, mask and offscreen image are all sized to the view, so every one of them is
        // invalid after a size change.
        mCornerRadiusPath = null;
        mBitmapFrame = null;
        mBitmapOriginal = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (isHadException) {
                super.onDraw(canvas);
                return;
            }

            // The path is built only when the radius is positive and both sides exceed it; a
            // radius of 20 on a 100 by 15 view gives no path and a plain draw.
            if(mCornerRadiusPath==null&&mCornerRadius>0&&getWidth()>mCornerRadius&&
                    getHeight()>mCornerRadius) {
                mCornerRadiusPath =new Path();
                mCornerRadiusPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), mCornerRadius, mCornerRadius, Path.Direction.CCW);
            }

            if(mCornerRadiusPath ==null){//未设置圆角或尺寸不足时按普通方式绘制
                super.onDraw(canvas);
                return;
            }

            if(mRoundDrawMode==RoundDrawMode.COMPATIBILITY){
                canvas.clipPath(mCornerRadiusPath);
                super.onDraw(canvas);
            }else if(mRoundDrawMode==RoundDrawMode.QUALITY){
                // The image is re-rendered offscreen when the drawable instance or the view size changes.
                if(mBitmapOriginal ==null||mLastDrawable != getDrawable()) {
                    mLastDrawable = getDrawable();//Drawable变化时重新创建绘制图
                    mBitmapOriginal = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    // ImageView's own drawing is sent into the ARGB_8888 bitmap instead of the
                    // screen.
                    super.onDraw(new Canvas(mBitmapOriginal));
                }
                if(mBitmapFrame==null){
                    mBitmapFrame=makeRoundRectFrame(getWidth(), getHeight());
                }

                // Set on every draw: a software layer below API 18, else a hardware layer with
                // mBitmapPaint, giving the SRC_IN blend its own buffer to composite against.
                setLayerType(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_HARDWARE, Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? null : mBitmapPaint);
                // The mask is drawn first as the destination; SRC_IN then keeps image pixels only
                // where the mask is opaque, and the mode is reset so the shared paint draws the
                // mask normally next time.
                canvas.drawBitmap(mBitmapFrame, 0, 0, mBitmapPaint);
                mBitmapPaint.setXfermode(mPorterDuffXfermode);
                canvas.drawBitmap(mBitmapOriginal, 0, 0, mBitmapPaint);
                mBitmapPaint.setXfermode(null);
            }
        } catch (Exception e) {
            // Never reset, so every later draw of this instance skips rounding.
            isHadException = true;
            LogEx.e(RoundImageView.class.getSimpleName(), e);
        }
    }
}
