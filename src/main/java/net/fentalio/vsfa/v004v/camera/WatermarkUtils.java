/*
 * Stamps configured text labels onto captured photo bitmaps, and lays a tiled diagonal
 * name-and-phone overlay over an activity's content. addWatermarkWhenNeed is the photo entry
 * point. It builds a right-bottom list from the settings and login data and draws it as a stack
 * rising from the bottom-right corner. It then builds the left-top list (distance and address) and
 * draws it as a stack going down from the top-left corner. Each label is a padded background tile
 * shaped by drawRoundedCorner, with bold text drawn over it. A static flag, set on the first
 * corner-drawing failure, switches every later tile to a plain fill.
 */
package net.fentalio.vsfa.v004v.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v003v.component.ColorUtils;

public class WatermarkUtils {
    private static final String TAG_GLOBAL = "全局水印";
    /**
     * Shared by all calls. Once drawRoundedCorner catches an exception it sets this to true, and
     * nothing in this class clears it, so every later background is a plain rectangle.
     */
    private static boolean isDrawRoundedCornerHadException = false;

    /**
     * Key codes compared against the entries of CM01_LesseeCM.getWatermarkValue(); the order of
     * those entries decides the order of the labels. The same codes are used to look up values in
     * PhotoPanelArgs.
     */
    public static final String WATERMARK_KEY_PERSON_NAME = "01";
    public static final String WATERMARK_KEY_TIME = "02";
    public static final String WATERMARK_KEY_CUSTOMER_NAME = "03";
    public static final String WATERMARK_KEY_CUSTOMER_CODE = "04";
    public static final String WATERMARK_KEY_ADDRESS = "05";
    public static final String WATERMARK_KEY_ORG = "06";
    /**
     * Lookup key only; it is never matched as a configured key, and its value is emitted just
     * before the address when key 05 is configured.
     */
    public static final String WATERMARK_KEY_DISTANCE = "DISTANCE";

    /**
     * Margins and paddings are added directly to bitmap coordinates, so they are in bitmap pixels
     * with no density scaling.
     */
    protected static final int DEFAULT_MARGIN_LEFT_RIGHT = 4;
    protected static final int DEFAULT_MARGIN_TOP_BOTTOM = 4;
    protected static final int DEFAULT_PADDING_LEFT_RIGHT = 16;
    protected static final int DEFAULT_PADDING_TOP_BOTTOM = 16;
    private static final int DEFAULT_BG_CORNER_RADIUS = 8;

    /**
     * Padding is applied on both sides of the text, read from PhotoWatermark.PaddingLeftRight with
     * 16 as the default.
     */
    public static int getPaddingLeftRight() {
        return CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("PhotoWatermark.PaddingLeftRight", DEFAULT_PADDING_LEFT_RIGHT);
    }

    public static int getPaddingTopBottom() {
        return CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("PhotoWatermark.PaddingTopBottom", DEFAULT_PADDING_TOP_BOTTOM);
    }

    /**
     * Gap between a tile and the photo's side edge; it is also the x position of the left-top
     * stack.
     */
    public static int getMarginLeftRight() {
        return CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("PhotoWatermark.MarginLeftRight", DEFAULT_MARGIN_LEFT_RIGHT);
    }

    /**
     * Vertical gap between the photo edge and the first tile, and between stacked tiles.
     */
    public static int getMarginTopBottom() {
        return CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("PhotoWatermark.MarginTopBottom", DEFAULT_MARGIN_TOP_BOTTOM);
    }

    public static int getBgCornerRadius() {
        return CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("PhotoWatermark.BgCornerRadius", DEFAULT_BG_CORNER_RADIUS);
    }

    private static int getRoundDrawMode() {
        //圆角的实现方式：1表示使用PorterDuff.Mode.SRC_IN，2表示使用ClipPath，其他值不绘制背景
        return CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("PhotoWatermark.RoundDrawMode", 1);
    }

    /**
     * Text colour from setting C321, with black passed as the default.
     */
    @ColorInt
    public static int getTextColor() {
        return ColorUtils.getTextColor(CM01_LesseeCM.getValueOnlyFromMainServer("C321"), Color.BLACK);
    }

    /**
     * Tile fill colour from setting C322, with transparent passed as the default.
     */
    @ColorInt
    public static int getBackgroundColor() {
        return ColorUtils.getTextColor(CM01_LesseeCM.getValueOnlyFromMainServer("C322"), Color.TRANSPARENT);
    }

    /**
     * 获取左上角的水印内容
     */
    public static List<String> getWatermarkValueListLeftTop(@NonNull PhotoPanelArgs photoPanelArgs) {
        // Only key 05 contributes here. It yields up to two labels, distance first and then
        // address, and each is skipped when blank; a repeated 05 repeats both.
        List<String> watermarkList = new ArrayList<>();
        for (String key : CM01_LesseeCM.getWatermarkValue()) {
            switch (key) {
                case WATERMARK_KEY_ADDRESS: {
                    String distance = photoPanelArgs.getWaterMark(WATERMARK_KEY_DISTANCE);
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(distance)) {
                        watermarkList.add(distance);
                    }
                    String address = photoPanelArgs.getWaterMark(WATERMARK_KEY_ADDRESS);
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(address)) {
                        watermarkList.add(address);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return watermarkList;
    }

    /**
     * 获取右下角的水印内容
     */
    public static List<String> getWatermarkValueListRightBottom(@NonNull PhotoPanelArgs photoPanelArgs, Calendar calendar) {
        // Adds at most one label per configured key, in configured order; keys not handled below,
        // including DISTANCE, add nothing.
        List<String> watermarkList = new ArrayList<>();
        for (String key : CM01_LesseeCM.getWatermarkValue()) {
            switch (key) {
                case WATERMARK_KEY_PERSON_NAME:
                    // Without a logged-in user, no name label is added.
                    if (VSfaConfig.getLastLoginEntity() != null) {
                        // With the person-number setting on, the label reads name(number) and the
                        // break skips the plain-name add below.
                        if (CM01_LesseeCM.getBoolOnlyFromMainServer("C311.EnablePersonNumber")) {
                            watermarkList.add(String.format("%s(%s)",
                                    VSfaConfig.getLastLoginEntity().getPersonName(),
                                    VSfaConfig.getLastLoginEntity().getPersonNumber()));
                            break;
                        }
                        watermarkList.add(VSfaConfig.getLastLoginEntity().getPersonName());
                    }
                    break;
                case WATERMARK_KEY_TIME:
                    // The pattern comes from WatermarkOfTimePatternAndroid, falling back to
                    // WatermarkOfTimePattern and then to yy-MM-dd HH:mm:ss, applied to the
                    // caller's calendar.
                    watermarkList.add(DateTimeUtils.getFormatedDateTime(
                            CM01_LesseeCM.getValueOnlyFromMainServer("WatermarkOfTimePatternAndroid",
                                    CM01_LesseeCM.getValueOnlyFromMainServer("WatermarkOfTimePattern", "yy-MM-dd HH:mm:ss")),
                            calendar));
                    break;
                case WATERMARK_KEY_CUSTOMER_NAME: {
                    String customerName = photoPanelArgs.getWaterMark(WATERMARK_KEY_CUSTOMER_NAME);
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(customerName)) {
                        watermarkList.add(customerName);
                    }
                    break;
                }
                case WATERMARK_KEY_CUSTOMER_CODE: {
                    String customerCode = photoPanelArgs.getWaterMark(WATERMARK_KEY_CUSTOMER_CODE);
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(customerCode)) {
                        watermarkList.add(customerCode);
                    }
                    break;
                }
                // The organisation name is looked up by the logged-in user's organisation ID and
                // added without a blank check.
                case WATERMARK_KEY_ORG:
                    if (VSfaConfig.getLastLoginEntity() != null) {
                        watermarkList.add(MS03_OrganizationEntity.DAO.getSelectedOrgName(
                                VSfaConfig.getLastLoginEntity().getOrgID()));
                    }
                    break;
                default:
                    break;
            }
        }
        return watermarkList;
    }

    public static Bitmap addWatermarkRightBottom(Bitmap bitmap, PhotoPanelArgs photoPanelArgs, Calendar calendar) {
        // A fresh list is built on every call, so the in-place reversal below never touches caller
        // data.
        return addWatermarkRightBottom(bitmap, getWatermarkValueListRightBottom(photoPanelArgs, calendar));
    }

    /**
     * A null or empty list returns the input unchanged. Otherwise the method returns the bitmap
     * that was drawn on, which may be a new copy, so callers must use the return value.
     */
    public static Bitmap addWatermarkRightBottom(Bitmap bitmap, final List<String> watermarkList) {
        if (watermarkList == null || watermarkList.isEmpty()) {
            return bitmap;
        }
        // Reverses the caller's list in place. The last label is then drawn first at the bottom,
        // and the first label ends on top, so the stack reads top to bottom in list order.
        Collections.reverse(watermarkList);
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // A Canvas needs a mutable bitmap. An immutable input is copied with the same config and
        // the original is recycled, so the original must not be used afterwards.
        if (!bitmap.isMutable()) {
            Bitmap mutableBitmap = bitmap.copy(bitmap.getConfig(), true);
            ImageUtils.recycleQuietly(bitmap);
            bitmap = mutableBitmap;
        }

        Canvas canvas = new Canvas(bitmap);
        int textColor = getTextColor();
        int bgColor = getBackgroundColor();
        // -1 marks that no row has been placed yet. Blank labels are skipped and do not move the
        // stack.
        float textTop = -1;//从右下角向上
        for (int i = 0; i < watermarkList.size(); i++) {
            String watermark = watermarkList.get(i);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(watermark)) {
                continue;
            }
            Rect rect = new Rect();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
            paint.setTextSize(CM01_LesseeCM.getWatermarkTextFontSize());
            paint.setTypeface(Typeface.DEFAULT_BOLD);//文字加粗
            paint.getTextBounds(watermark, 0, watermark.length(), rect);

            // Tile size is the text bounds plus padding on each side; text measuring 200 by 28
            // with padding 16 gives a 232 by 60 tile.
            int bgWidth = rect.width() + getPaddingLeftRight() * 2;
            int bgHeight = rect.height() + getPaddingTopBottom() * 2;

            // Tiles are right-aligned: on a photo 1000 pixels wide with margin 4, a 232-wide tile
            // starts at x 764.
            float bgLeft = bitmapWidth - bgWidth - getMarginLeftRight();
            // The first tile sits one margin above the bottom edge, and each later tile moves up
            // by its own height plus the margin. With height 1000, tile height 60 and margin 4,
            // the tops are 936, 872 and 808.
            textTop = (textTop == -1) ? (bitmapHeight - bgHeight - getMarginTopBottom()) : (textTop - bgHeight - getMarginTopBottom());

            // Each tile is rendered into its own transparent bitmap, so drawRoundedCorner's
            // clipping or SRC_IN blending affects only the tile and not the photo.
            Bitmap waterBmp = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
            drawRoundedCorner(new Canvas(waterBmp), getRoundDrawMode(), bgWidth, bgHeight, getBgCornerRadius(), bgColor);
            paint.setColor(textColor);
            canvas.drawBitmap(waterBmp, bgLeft, textTop, paint);
            // The baseline is one padding plus the text height below the tile top, raised by 2
            // pixels; with top 936, text height 28 and padding 16, it is at 978.
            canvas.drawText(watermark, bgLeft + getPaddingLeftRight(), textTop + rect.height() + getPaddingTopBottom() - 2, paint);
        }
        canvas.save();
        canvas.restore();
        return bitmap;
    }

    /**
     * 添加左上角的水印
     */
    public static Bitmap addWatermarkLeftTop(Bitmap bitmap, @NonNull PhotoPanelArgs photoPanelArgs) {
        return addWatermarkLeftTop(bitmap, getWatermarkValueListLeftTop(photoPanelArgs));
    }
    /**
     * Same rules as the right-bottom version: null or empty input returns the bitmap untouched,
     * the list is reversed in place, and an immutable input is replaced by a mutable copy.
     */
    public static Bitmap addWatermarkLeftTop(Bitmap bitmap, final List<String> watermarkList) {
        if (watermarkList == null || watermarkList.isEmpty()) {
            return bitmap;
        }
        // Because this stack grows downward, reversal puts the last label in the top row; with the
        // distance-then-address list, the address is drawn above the distance.
        Collections.reverse(watermarkList);
        if (!bitmap.isMutable()) {
            Bitmap mutableBitmap = bitmap.copy(bitmap.getConfig(), true);
            ImageUtils.recycleQuietly(bitmap);
            bitmap = mutableBitmap;
        }

        Canvas canvas = new Canvas(bitmap);
        int textColor = getTextColor();
        int bgColor = getBackgroundColor();
        float textTop = -1;//从左上角向下
        // A row's position needs the height of the row above it, which is only known once that row
        // is measured, so the height is carried to the next iteration.
        int prevBgHeight = 0;
        for (int i = 0; i < watermarkList.size(); i++) {
            String watermark = watermarkList.get(i);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(watermark)) {
                continue;
            }
            Rect rect = new Rect();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
            paint.setTextSize(CM01_LesseeCM.getWatermarkTextFontSize());
            paint.setTypeface(Typeface.DEFAULT_BOLD);//文字加粗
            paint.getTextBounds(watermark, 0, watermark.length(), rect);

            int bgWidth = rect.width() + getPaddingLeftRight() * 2;
            int bgHeight = rect.height() + getPaddingTopBottom() * 2;

            float bgLeft = getMarginLeftRight();
            // With margin 4 and bgHeight 60, row tops are 4, 68, 132. Each step uses the previous
            // row's height.
            textTop = (textTop == -1) ? getMarginTopBottom(): (textTop + prevBgHeight + getMarginTopBottom());
            prevBgHeight = bgHeight;

            Bitmap waterBmp = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
            drawRoundedCorner(new Canvas(waterBmp), getRoundDrawMode(), bgWidth, bgHeight, getBgCornerRadius(), bgColor);
            paint.setColor(textColor);
            canvas.drawBitmap(waterBmp, bgLeft, textTop, paint);
            canvas.drawText(watermark, bgLeft + getPaddingLeftRight(), textTop + rect.height() + getPaddingTopBottom() - 2, paint);
        }
        canvas.save();
        canvas.restore();
        return bitmap;
    }

    /**
     * Right-bottom is drawn first, then left-top. Each step may return a different bitmap, so the
     * result is reassigned before the next step.
     */
    public static Bitmap addWatermarkWhenNeed(Bitmap bitmap, PhotoPanelArgs photoPanelArgs, Calendar calendar) {
        if (photoPanelArgs.mIsNeedAddWaterMark) {
            bitmap = addWatermarkRightBottom(bitmap, photoPanelArgs, calendar);
            bitmap = addWatermarkLeftTop(bitmap, photoPanelArgs);
        }
        return bitmap;
    }

    /**
     * Background drawable that fills its bounds with a grid of translucent grey text laid along
     * 45-degree diagonals.
     */
    private static class WatermarkDrawable extends Drawable {
        private final String mText;
        private final Paint mPaint;
        private final float mTextWidth;
        private final Path mPath = new Path();
        private final float mMargin;
        private final float mOffset;

        private WatermarkDrawable(String text) {
            mText = text;
            // Text size comes from GlobalWatermarkTextSize (14 by default), passed through
            // ScreenUtils.dip2px. Half of it becomes the text offset.
            float textSize = ScreenUtils.dip2px((float) CM01_LesseeCM.getIntOnlyFromMainServer("GlobalWatermarkTextSize", 14));//屏幕水印字体大小
            mOffset = textSize / 2;
            mPaint = new Paint();
            mPaint.setAntiAlias(true); // 设置画笔为抗锯齿
            mPaint.setTextSize(textSize); // 设置字体大小
            mPaint.setColor(Color.GRAY);
            // Alpha comes from GlobalWatermarkTextAlpha (42 by default, on the 0 to 255 scale). It
            // is set after setColor because setColor replaces the alpha with that of the opaque
            // grey.
            mPaint.setAlpha(CM01_LesseeCM.getIntOnlyFromMainServer("GlobalWatermarkTextAlpha", 42));
            mTextWidth = mPaint.measureText(text);
            // Short texts get extra spacing. If the converted margin is 204 pixels, text 300 wide
            // gets none and a grid step of 300, while text 150 wide gets a step of 354.
            float margin = ScreenUtils.dip2px((float) CM01_LesseeCM.getIntOnlyFromMainServer("GlobalWatermarkMarginOfShortText", 68));//文字较短时使用的间距
            if (mTextWidth > margin) {
                mMargin = 0;
            } else {
                mMargin = margin;
            }
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            int width = getBounds().width();
            int height = getBounds().height();
            // Rows and columns use the same step and start at the top-left corner of the bounds.
            for (float x = 0; x < width; x += mTextWidth + mMargin) {
                for (float y = 0; y < height; y += mTextWidth + mMargin) {
                    mPath.reset();
                    mPath.moveTo(x, y);
                    // The path runs down-right at 45 degrees across a square whose side is the
                    // text width, so it is about 1.41 times the text width and the text fits along
                    // it.
                    mPath.lineTo(x + mTextWidth, y + mTextWidth);
                    canvas.drawPath(mPath, mPaint); // 绘制对角线
                    // The text starts half a text size along the diagonal and sits half a text
                    // size to one side of it.
                    canvas.drawTextOnPath(mText, mPath, mOffset, mOffset, mPaint);
                }
            }
        }

        @Override
        public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {

        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {

        }

        /**
         * Reports translucency so the framework treats the views behind the overlay as still
         * visible.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * TODO：这里没有做任何的防重复添加的处理，需要避免同一个activity重复绘制
     */
    public static void addGlobalWatermark(Activity activity) {
        // The overlay is skipped when nobody is logged in, or when EnableGlobalWatermark is off,
        // which is its default.
        if (VSfaConfig.getLastLoginEntity() == null) {
            return;
        }
        if (!CM01_LesseeCM.getBoolOnlyFromMainServer("EnableGlobalWatermark", false)) {
            return;
        }

        final String text = String.format("%s %s",
                VSfaConfig.getLastLoginEntity().getPersonName(),
                VSfaConfig.getLastLoginEntity().getPersonPhone());
        // The formatted text is blank only when both name and phone are empty or whitespace, since
        // a null part prints as the word null.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(text)) {
            LogEx.w(TAG_GLOBAL, "有登录信息,但是人员信息居然为空!这不正常!已放弃绘制");
            return;
        }

        // The overlay is built in the callback passed to runOnSizeReady. Any exception is logged,
        // and the activity is left without the overlay.
        ViewUtils.runOnSizeReady(activity.getWindow().getDecorView(), () -> {
            try {
                // A full-size FrameLayout added last to the content view is drawn above the
                // existing content, with the watermark drawable as its background.
                FrameLayout waterMaskView = new FrameLayout(activity);
                waterMaskView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                waterMaskView.setBackground(new WatermarkDrawable(text));
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(waterMaskView);
            } catch (Exception ex) {
                LogEx.e(TAG_GLOBAL, "", ex);
            }
            return null;
        });
    }

    //region 绘制圆角

    //region 使用PorterDuff.Mode.SRC_IN
    private static Bitmap makeRoundRectFrame(Path path, int bitmapWidth, int bitmapHeight) {
        // Returns a transparent bitmap with the rounded rectangle painted opaque. Only its alpha
        // matters, because the later SRC_IN fill replaces the green.
        Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        frontPaint.setColor(Color.GREEN);
        Bitmap frontBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888); // 初始状态下，让整图透明
        Canvas canvas = new Canvas(frontBitmap);
        canvas.drawPath(path, frontPaint); // 画圆角矩形
        return frontBitmap; // 保存的是圆角矩形的轮廓
    }
    //endregion

    /**
     *  绘制圆角，出现过异常后只绘制纯色背景
     */
    public static void drawRoundedCorner(Canvas canvas, int mode, int bitmapWidth, int bitmapHeight, int cornerRadius, @ColorInt int bgColor){
        // After an earlier failure in any call, the tile is filled with a plain colour and no
        // shape is attempted.
        try {
            if (isDrawRoundedCornerHadException) {
                canvas.drawColor(bgColor);
                return;
            }
            Path path = new Path();
            // Both corner radii use the same value, and the path covers the whole tile.
            path.addRoundRect(new RectF(0, 0, bitmapWidth, bitmapHeight), cornerRadius, cornerRadius, Path.Direction.CCW);
            // Mode 2 clips the canvas to the rounded path and fills it, leaving the corners
            // transparent. A mode other than 1 or 2 draws nothing, so the tile stays transparent.
            if (mode == 2) {//使用ClipPath
                canvas.clipPath(path);
                canvas.drawColor(bgColor);
                return;
            } else if (mode == 1) {
                // Mode 1 stamps the rounded mask, then fills with SRC_IN, which keeps the colour
                // only where the mask is opaque.
                canvas.drawBitmap(makeRoundRectFrame(path, bitmapWidth, bitmapHeight), 0,0,new Paint(Paint.ANTI_ALIAS_FLAG));
                canvas.drawColor(bgColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        } catch (Exception e) {
            // A failure sets the shared flag so that every later call uses the plain fill.
            isDrawRoundedCornerHadException = true;
            LogEx.e(WatermarkUtils.class.getSimpleName(), e);
        }
    }

    //endregion
}
