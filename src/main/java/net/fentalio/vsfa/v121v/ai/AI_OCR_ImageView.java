/*
 * Draws recognition results over a zoomable image. For each named entry in the box map, it strokes
 * every rectangle in a colour for that name and puts the name on a filled label next to the box.
 * Rectangles that also appear in the same-item list get a cross drawn through them. Box
 * coordinates are in image space and are mapped to the screen with the translation and scale of
 * the current image matrix, so the overlay follows pinch and pan. Coordinates are converted from
 * dip to pixels unless the image came from setImageBitmap, in which case they are used as raw
 * pixels.
 */
package net.fentalio.vsfa.v121v.ai;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v003v.component.ColorUtils;
import net.fentalio.vsfa.v003v.component.PinchImageView;

public class AI_OCR_ImageView extends PinchImageView {
    private static final String TAG = "AI_OCR_ImageView";

    public AI_OCR_ImageView(Context context) {
        this(context, null);
    }

    public AI_OCR_ImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AI_OCR_ImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AI_OCR_ImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Set by setImageBitmap, and nothing in this class resets it afterwards.
     */
    private boolean mIsSetFromImageBitmap;

    /**
     * 由Bitmap设置的图片按原始像素绘制，不做dip换算
     */
    private float ScreenUtils_dip2px(int value) {
        // For example, an input of 10 returns 10 after setImageBitmap, and otherwise returns
        // ScreenUtils.dip2px(10), which depends on screen density.
        return mIsSetFromImageBitmap ? value : ScreenUtils.dip2px(value);
    }

    /**
     * Maps each label to its boxes in image coordinates, and a null or empty map turns the overlay
     * off.
     */
    private Map<String, List<Rect>> mBoxNameAndRectMap;

    @Nullable
    public Map<String, List<Rect>> getBoxNameAndRectMap() {
        return mBoxNameAndRectMap;
    }

    public void setBoxNameAndRectMap(@Nullable Map<String, List<Rect>> boxNameAndRectMap) {
        mBoxNameAndRectMap = boxNameAndRectMap;
    }

    /**
     * Rectangles are matched against the map's rectangles with contains, which uses equals, and
     * each match gets a cross drawn through it.
     */
    private List<Rect> mTheSameItemLocationRectList;
    @Nullable
    public List<Rect> getTheSameItemLocationRectList() {
        return mTheSameItemLocationRectList;
    }

    public void setTheSameItemLocationRectList(@Nullable List<Rect> theSameItemLocationRectList) {
        mTheSameItemLocationRectList = theSameItemLocationRectList;
    }

    private Paint mTextPaint;
    private Paint mBoxPaint;
    private Paint mTextBgPaint;
    private final Rect mLastTextBounds = new Rect();
    private final float[] imageMatrix9Values = new float[9];
    private void init() {
        // Paint setup is skipped in layout preview, and onDraw also returns early there, so the
        // unset paints are never touched.
        if(isInEditMode())return;
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        // init runs from the constructor, so the text size and stroke width use the flag's value
        // at construction time, not any later change.
        mTextPaint.setTextSize(ScreenUtils_dip2px(AI_OCR_Manager.getAiOcrResultPreviewImageConfig().getFontSize()));
        mTextBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBoxPaint = new Paint();
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(ScreenUtils_dip2px(AI_OCR_Manager.getAiOcrResultPreviewImageConfig().getStrokeWidth()));
        mTextBgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextBgPaint.setStrokeWidth(mBoxPaint.getStrokeWidth());
    }

    private final Path mTheSameItemPath = new Path();
    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so the boxes and labels appear on top of it.
        super.onDraw(canvas);
        if (isInEditMode() || getBoxNameAndRectMap() == null || getBoxNameAndRectMap().isEmpty()) return;
        try {
            // Only the translation and scale entries are read, so any rotation or skew in the
            // matrix has no effect on the boxes.
            getImageMatrix().getValues(imageMatrix9Values);
            float x = imageMatrix9Values[Matrix.MTRANS_X];
            float y = imageMatrix9Values[Matrix.MTRANS_Y];
            int k = 0;
            int size = getBoxNameAndRectMap().size();
            for (Map.Entry<String, List<Rect>> boxEntry : getBoxNameAndRectMap().entrySet()) {
                List<Rect> rectList = boxEntry.getValue();
                if (rectList == null || rectList.isEmpty()) continue;
                String itemName = TextUtils.valueOfNoNull(boxEntry.getKey());
                // Each name gets its own colour, chosen by index k out of size entries. k only
                // advances for entries that pass the empty check above.
                int color = ColorUtils.randomColor(size, k++);
                for (Rect rect : rectList) {
                    if (rect == null) continue;
                    boolean isTheSame = getTheSameItemLocationRectList() != null && getTheSameItemLocationRectList().contains(rect);
                    // Worked example with translation (20, 40), scale 2 and raw pixels: rect
                    // (10,5)-(60,35) maps to left 20+2*10=40, top 40+2*5=50, right 40+2*50=140 and
                    // bottom 50+2*30=110.
                    float left = x + imageMatrix9Values[Matrix.MSCALE_X] * ScreenUtils_dip2px(rect.left);
                    float top = y + imageMatrix9Values[Matrix.MSCALE_Y] * ScreenUtils_dip2px(rect.top);
                    float right = left + imageMatrix9Values[Matrix.MSCALE_X] * ScreenUtils_dip2px(rect.right - rect.left);
                    float bottom = top + imageMatrix9Values[Matrix.MSCALE_Y] * ScreenUtils_dip2px(rect.bottom - rect.top);
                    mBoxPaint.setColor(color);
                    canvas.drawRect(left, top, right, bottom, mBoxPaint);
                    if(isTheSame) {
                        // 相同商品的框内画叉
                        mTheSameItemPath.reset();
                        mTheSameItemPath.moveTo(left, top);
                        mTheSameItemPath.lineTo(right, bottom);
                        mTheSameItemPath.moveTo(left, bottom);
                        mTheSameItemPath.lineTo(right, top);
                        canvas.drawPath(mTheSameItemPath, mBoxPaint);
                    }

                    final float textWidth = mTextPaint.measureText(itemName);
                    mTextPaint.getTextBounds(itemName, 0, itemName.length(), mLastTextBounds);
                    // Spacing is the line spacing minus the glyph height, and it serves as padding
                    // around the label.
                    float spacing = mTextPaint.getFontSpacing() - mLastTextBounds.height();
                    float textTop = top - mLastTextBounds.height() - spacing;
                    // If the label would rise above the view and the image's top edge is also
                    // above the view, the label moves left of the box when it fits there, or
                    // otherwise stays at the box's top-left inside it. In all other cases it sits
                    // above the box.
                    if (textTop < 0 && y - mLastTextBounds.height() < 0) {
                        float textLeft = left - textWidth;
                        if (textLeft >= 0) {
                            left = textLeft - spacing;
                        }
                    } else {
                        top = textTop;
                    }
                    mTextBgPaint.setColor(color);
                    // The background covers the text width plus spacing and the text height plus
                    // spacing, which leaves spacing/2 of padding on each side of the text.
                    canvas.drawRect(left, top, left + textWidth + spacing, top + mLastTextBounds.height() + spacing, mTextBgPaint);
                    // Picks a text colour that contrasts with the box colour, so the label stays
                    // readable on its background.
                    mTextPaint.setColor(ColorUtils.getReverseForegroundColor(color));
                    canvas.drawText(itemName, left + spacing / 2, top + mLastTextBounds.height() + spacing / 2, mTextPaint);
                }
            }
        } catch (Exception ex) {
            // Any exception is logged and the rest of the overlay is skipped, so boxes drawn
            // before the failure stay while the view itself keeps rendering.
            LogEx.e(TAG, ex);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The flag is set before calling super, so any redraw that super triggers already treats
        // coordinates as raw pixels.
        mIsSetFromImageBitmap = true;
        super.setImageBitmap(bm);
    }
}
