/*
 * A drawing surface that records finger strokes as smoothed paths, shows them, and can write them
 * to an image file. onTouchEvent builds the stroke in progress in mPath and, when the finger
 * lifts, stores a copy of it in mPathList. onDraw paints the stored strokes first and the live
 * stroke on top. save redraws only the stored strokes onto a new bitmap, using the caller's
 * colours, and can crop it to the strokes' combined bounds before passing it to ImageUtils. clear
 * empties both the live stroke and the stored strokes.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;

public class HandwritingView extends View {
    private static final String TAG = "HandwritingView";
    public HandwritingView(Context context) {
        this(context,null);
    }

    public HandwritingView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public HandwritingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public HandwritingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Holds only the stroke under the finger; it is reset on every down and every up.
     */
    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PaintFlagsDrawFilter mPaintFlagsDrawFilter = new PaintFlagsDrawFilter(0,
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Finished strokes, each one its own copy, so resetting mPath later leaves them unchanged.
     */
    private final List<Path> mPathList = new ArrayList<>();

    public void clear() {
        mPathList.clear();
        mPath.reset();
        invalidate();
    }

    /**
     * STROKE style outlines the paths instead of filling them, and round caps and joins keep the
     * 10-pixel line smooth at sharp turns.
     */
    private void init() {
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(10);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Counts finished strokes only, not one still being drawn. A path that holds only a moveTo is
     * empty, so a tap, or a move under 3 pixels, never counts as handwriting.
     */
    public boolean isHadHandwriting(){
        if(mPathList.size()>0){
            for (Path path:mPathList) {
                if(!path.isEmpty())
                    return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(mPaintFlagsDrawFilter);
        for (Path path:mPathList) {
            if(!path.isEmpty())
                canvas.drawPath(path, mPaint);
        }

        // Drawn last so the live stroke appears above the finished ones.
        if(!mPath.isEmpty())
            canvas.drawPath(mPath, mPaint);
    }

    /**
     * Last accepted touch point; it becomes the control point of the next curve.
     */
    private float mLastTouchPointX;
    private float mLastTouchPointY;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchPointX = x;
                mLastTouchPointY = y;
                mPath.reset();
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - mLastTouchPointX);
                float dy = Math.abs(y - mLastTouchPointY);
                // Skips jitter: from (100,100), a move to (102,101) is ignored, while a move to
                // (104,101) gives dx=4 and is accepted.
                if (dx >= 3 || dy >= 3) {
                    // Curves toward the midpoint of the last and new points. From (100,100) to
                    // (104,101) the curve ends at (102,100.5), so the path never reaches the exact
                    // lift point.
                    mPath.quadTo(mLastTouchPointX, mLastTouchPointY, (x + mLastTouchPointX) / 2, (y + mLastTouchPointY) / 2);
                    mLastTouchPointX = x;
                    mLastTouchPointY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if(!mPath.isEmpty())
                    mPathList.add(new Path(mPath));
                mPath.reset();
                break;
            default:
                break;
        }
        invalidate();
        // Returning true keeps the move and up events of the gesture coming to this view.
        return true;
    }

    public boolean save(String savePath){
        // White background, black pen, no cropping.
        return save(savePath,Color.WHITE,Color.BLACK,false,0);
    }

    public boolean save(String savePath,@ColorInt int bgColor,@ColorInt int penColor,boolean forCrop,int paddingAfterCrop){
        // Fails with a toast when no finished stroke has content.
        if(!isHadHandwriting()){
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1400));
            return false;
        }
        try {
            // Sized to the view's current size; a zero width or height makes createBitmap throw,
            // and the catch below turns that into false.
            Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            // A copy of the paint, so changing the pen colour leaves the on-screen paint
            // unchanged.
            Paint p = new Paint(mPaint);
            p.setColor(penColor);
            Canvas c = new Canvas(b);
            c.drawColor(bgColor);
            c.setDrawFilter(mPaintFlagsDrawFilter);
            for (Path path:mPathList) {
                if(!path.isEmpty())
                    c.drawPath(path, p);
            }

            String fileFullPath;
            if(!forCrop) {
                fileFullPath = ImageUtils.saveBitmapToSd(b, 0, savePath);
            }else{
                RectF rectFCrop = new RectF();
                // Starts as an inverted box, so the first stroke's bounds replace every side.
                rectFCrop.left = Integer.MAX_VALUE;
                rectFCrop.top = Integer.MAX_VALUE;
                rectFCrop.right = Integer.MIN_VALUE;
                rectFCrop.bottom = Integer.MIN_VALUE;
                for (Path path:mPathList) {
                    if(!path.isEmpty()) {
                        RectF rectFTmp = new RectF();
                        // exact=false can use control points, so the box may be larger than the
                        // curve. The bounds leave out the stroke width, and a positive
                        // paddingAfterCrop is what leaves room for the stroke edges.
                        path.computeBounds(rectFTmp, false);
                        if (rectFTmp.left < rectFCrop.left) {
                            rectFCrop.left = rectFTmp.left;
                        }
                        if (rectFTmp.top < rectFCrop.top) {
                            rectFCrop.top = rectFTmp.top;
                        }
                        if (rectFTmp.right > rectFCrop.right) {
                            rectFCrop.right = rectFTmp.right;
                        }
                        if (rectFTmp.bottom > rectFCrop.bottom) {
                            rectFCrop.bottom = rectFTmp.bottom;
                        }
                    }
                }
                if(paddingAfterCrop > 0){
                    rectFCrop.left -= paddingAfterCrop;
                    rectFCrop.top -= paddingAfterCrop;
                    rectFCrop.right += paddingAfterCrop;
                    rectFCrop.bottom += paddingAfterCrop;
                }
                // Rounds outward to whole pixels: with padding 5, a left of 12.4 becomes 7.4 and
                // then 7, and a right of 80.2 becomes 85.2 and then 86.
                rectFCrop.left = (int)Math.floor(rectFCrop.left);
                rectFCrop.top = (int)Math.floor(rectFCrop.top);
                rectFCrop.right = (int)Math.ceil(rectFCrop.right);
                rectFCrop.bottom = (int)Math.ceil(rectFCrop.bottom);
                // Clamps the box to the view so createBitmap's crop stays inside the source
                // bitmap.
                if(rectFCrop.left < 0) rectFCrop.left = 0;
                if(rectFCrop.top < 0) rectFCrop.top = 0;
                if(rectFCrop.right > getWidth()) rectFCrop.right = getWidth();
                if(rectFCrop.bottom > getHeight()) rectFCrop.bottom = getHeight();
                Bitmap bCrop = Bitmap.createBitmap(b,(int)rectFCrop.left,(int)rectFCrop.top,
                        (int)rectFCrop.width(),
                        (int)rectFCrop.height());
                fileFullPath = ImageUtils.saveBitmapToSd(bCrop, 0, savePath);
            }
            // Succeeds only if a non-blank path came back and that file exists.
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(fileFullPath) &&
                    FileUtils.exists(fileFullPath)) {
                return true;
            } else {
                return false;
            }
        }catch (Throwable ex){
            // Any Throwable, such as one thrown when the bitmap is created or saved, is logged and
            // reported as false.
            LogEx.e(TAG,"保存时出现未知异常",ex);
            return false;
        }
    }
}
