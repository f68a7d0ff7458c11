/*
 * Draws a progress indicator in one of three styles chosen by orientation: a horizontal rounded
 * bar with a "value/max" label, a ring with a centred percentage or value label and a description
 * line, or a filled pie wedge. The constructor reads styled attributes into the fields and creates
 * the one Paint that every draw routine reuses. onDraw recomputes the centre and radius from the
 * current size on every pass and hands the shared Paint to the routine for the style. setProgress
 * is the only setter that requests a redraw, and it also picks the bar colour from the
 * progress-to-max ratio.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * 多彩进度条
 */
public class ColorfulProgressBar extends View {
    /**
     * Recomputed at the start of every onDraw from the view size, so values set before the first
     * draw have no effect.
     */
    private int centerX;
    private int centerY;
    /**
     * Used only by the round style: when it is not blank, the ring label is progress as a
     * percentage of max followed by this unit; when it is blank, the label is the integer
     * progress.
     */
    private String circleUnit = "%"; // 圆形进度条文字单位

    // 文字
    private String percenttext = "m³";
    /**
     * The constructor overwrites this with the styled attribute, which can be null;
     * drawRoundProgressBar treats null as an empty string.
     */
    private String describeText = "";
    // 进度条宽度
    private int strokeWidth = 20;
    // 字体大小
    private int percenttextsize = 18;

    // 字体颜色
    private int percenttextcolor = 0xff009acd;
    // 进度条背景颜色
    private int progressBarBgColor = 0xff64aedf;
    // 是否反转进度颜色
    private boolean isBackProgressColor = false;
    // 进度条颜色
    private int progressColor = 0xff00c5cd;
    // 扇形进度条颜色
    private int sectorColor = 0xaaffffff;
    /**
     * Fill colour of the part of the disc the wedge has not yet covered, in the sector style only.
     */
    private int unSweepColor = 0xaa5e5e5e;
    // 圆角矩形的圆角度
    private int rectRound = 5;
    private static final int STYLE_HORIZONTAL = 0;
    private static final int STYLE_ROUND = 1;
    private static final int STYLE_SECTOR = 2;
    /**
     * Selects the draw routine in onDraw; any value other than 0 or 1 falls through to the sector
     * style.
     */
    private int orientation = STYLE_HORIZONTAL;
    /**
     * Overwritten in every onDraw as half the width minus half the stroke width.
     */
    private int radius = 30; // 半径
    /**
     * A zero max is replaced with 1 the first time the round style draws; the sector style skips
     * its arc instead.
     */
    private double max = 100;
    private float progress;
    private boolean isHorizonStroke; // 是否只显示进度边框
    private boolean showPercentSign;


    /**
     * Single Paint shared by all draw routines; each one sets colour, style and stroke before
     * drawing, because earlier calls leave their settings behind.
     */
    private Paint mPaint;

    public ColorfulProgressBar(Context context) {
        this(context, null);
    }

    public ColorfulProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorfulProgressBar(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The TypedArray must be recycled once all values are read, which happens just before the
        // Paint is created.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.cbprogressbar);
        percenttextcolor = array.getColor(R.styleable.cbprogressbar_percent_text_color, percenttextcolor);

        progressBarBgColor = array.getColor(R.styleable.cbprogressbar_progressBarBgColor, progressBarBgColor);
        // When this attribute is absent the progress colour falls back to the background colour,
        // not to its own field default.
        progressColor = array.getColor(R.styleable.cbprogressbar_progressColor, progressBarBgColor);
        sectorColor = array.getColor(R.styleable.cbprogressbar_sectorColor, sectorColor);
        unSweepColor = array.getColor(R.styleable.cbprogressbar_unSweepColor, unSweepColor);

        percenttextsize = (int) array.getDimension(R.styleable.cbprogressbar_percent_text_size, percenttextsize);

        strokeWidth = (int) array.getDimension(R.styleable.cbprogressbar_stroke_width, strokeWidth);

        rectRound = (int) array.getDimension(R.styleable.cbprogressbar_rect_round, rectRound);

        // Read as an integer and matched against the STYLE_ constants in onDraw.
        orientation = array.getInteger(R.styleable.cbprogressbar_orientation, STYLE_HORIZONTAL);

        isHorizonStroke = array.getBoolean(R.styleable.cbprogressbar_isHorizonStroke, false);

        showPercentSign = array.getBoolean(R.styleable.cbprogressbar_showPercentSign, true);

        // Replaces the field default only when the attribute is present; TypedArray.getString returns
        // null when the attribute is absent.
        if (array.hasValue(R.styleable.cbprogressbar_percent_text)) {
            percenttext = array.getString(R.styleable.cbprogressbar_percent_text);
        }

        // Read without a hasValue check, so an absent attribute leaves this null.
        describeText = array.getString(R.styleable.cbprogressbar_desc_text);

        array.recycle();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    // 横向进度条
    private void drawHoriRectProgressBar(Canvas canvas, Paint mPaint) {
        // 画进度
        mPaint.setAntiAlias(true);
        // The background covers the whole view: filled normally, or only a 1-pixel outline when
        // isHorizonStroke is set.
        mPaint.setColor(progressBarBgColor);
        // 画外边框
        if (isHorizonStroke) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(1);
        } else {
            mPaint.setStyle(Paint.Style.FILL);
        }
        // With integer division and centerX equal to half the width, left and top come to 0 and
        // right and bottom to the full size (for even sizes).
        float left = centerX - getWidth() / 2;
        float top = centerY - getHeight() / 2;
        float right = centerX + getWidth() / 2;
        float bottom = centerY + getHeight() / 2;
        RectF oval = new RectF(left, top, right, bottom);
        // 绘制圆角矩形
        canvas.drawRoundRect(oval, rectRound, rectRound, mPaint);

        // 画进度
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(progressColor);
        if (isHorizonStroke) {
            // In outline mode progress is capped at max so the fill cannot run past the outline;
            // the filled mode below has no cap.
            double rectProgress = (progress > max ? max : progress);
            left = centerX - getWidth() / 2;
            top = centerY - getHeight() / 2;
            // Right edge is the progress fraction of the full width. For example, progress 30, max
            // 100, width 200: 30*100/100 = 30, then 30*200/100 = 60 pixels.
            right = (float) (rectProgress * 100 / max) * getWidth() / 100;
            bottom = centerY + getHeight() / 2;
            oval = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(oval, rectRound, rectRound, mPaint);
        } else {
            left = centerX - getWidth() / 2;
            top = centerY - getHeight() / 2;
            right = (float) (progress * 100f / max) * getWidth() / 100;
            bottom = centerY + getHeight() / 2;
            oval = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(oval, rectRound, rectRound, mPaint);
        }

        // 画进度文字
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(percenttextcolor);
        mPaint.setTextSize(percenttextsize);

        // Label reads progress/max with the unit after each number, formatted by
        // NumberUtils.getPrice.
        String progressText = NumberUtils.getPrice(progress) + percenttext+"/"+NumberUtils.getPrice(max) + percenttext;

        Rect progressTextRect =new Rect();
        mPaint.getTextBounds(progressText,0,progressText.length(),progressTextRect);
        float txtWidth = progressTextRect.width();
        float txtHeight = progressTextRect.height();
        // Capping the measured width at the view width keeps the left edge of the label from
        // moving past 0 when the text is wider than the view.
        if(txtWidth >= getWidth()){
            txtWidth = getWidth();
        }
        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
        float x =centerX - txtWidth/2f;
        // Puts the baseline so that the span from font top to font bottom is centred vertically.
        // For example, height 40, top -20, bottom 5: (40 - 5 - 20)/2 + 20 = 27.5, so the text runs
        // from 7.5 to 32.5.
        float y = ((getMeasuredHeight() - fontMetrics.bottom) + fontMetrics.top)/2 - fontMetrics.top;
        canvas.drawText(progressText,x,y,mPaint);
    }

    // 圆形进度条
    private void drawRoundProgressBar(Canvas canvas, Paint mPaint) {
        // 画进度背景
        mPaint.setColor(progressBarBgColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
        // Full background ring. radius already allows for half the stroke, so the stroke stays
        // inside the view width.
        canvas.drawCircle(centerX, centerY, radius, mPaint);
        //画进度
        mPaint.setColor(progressColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
        RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // Guards the division below and permanently changes the stored max to 1.
        if (max == 0) {
            max = 1;
        }
        //正常从-90度开始画
        canvas.drawArc(oval, -90, 360 * progress / (float) max, false, mPaint);
        //画进度文字
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(percenttextcolor);
        mPaint.setTextSize(percenttextsize);
        // For example, progress 40, max 80, unit "%" gives getPrice(50) + "%".
        String progressText = (!TextUtils.isEmptyOrOnlyWhiteSpace(circleUnit) ? NumberUtils.getPrice(progress * 100f / max) + circleUnit : NumberUtils.getInt(progress));

        // bounds
        Rect progressTextRect = new Rect();
        mPaint.getTextBounds(progressText, 0, progressText.length(), progressTextRect);
        float txtWidth = progressTextRect.width();
        float txtHeight = progressTextRect.height();
        // The label is capped at the ring diameter for centring, so an over-wide label starts at
        // the ring's left edge.
        if (txtWidth >= radius * 2) {
            txtWidth = radius * 2;
        }

        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();

        float x = centerX - txtWidth / 2f;
        // Unlike the horizontal style, only a third of the font top is subtracted, so the baseline
        // sits higher than full centring would place it, leaving room for the description line
        // below.
        float y = ((getMeasuredHeight() - fontMetrics.bottom) + fontMetrics.top) / 2 - fontMetrics.top / 3;
        canvas.drawText(progressText, x, y, mPaint);

        String unitText = getDescribeText() == null ? "" : getDescribeText();
        Rect unitTextRect = new Rect();
        mPaint.getTextBounds(unitText, 0, unitText.length(), unitTextRect);
        float unitTextWidth = unitTextRect.width();
        if (unitTextWidth >= radius * 2) {
            unitTextWidth = radius * 2;
        }
        // Description is drawn two label heights below the main label's baseline, centred the same
        // way and capped at the diameter.
        canvas.drawText(unitText, centerX - unitTextWidth / 2f, y + txtHeight * 2, mPaint);
    }

    // 扇形进度条
    private void drawSectorProgressBar(Canvas canvas, Paint mPaint) {
        // 画已经走了的扇形进度条
        mPaint.setColor(sectorColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        // 2-pixel outer outline in the sector colour; the inner disc and wedge are inset by 2 so
        // they sit just inside it.
        canvas.drawCircle(centerX, centerY, radius, mPaint);

        // 画未完成的扇形背景
        mPaint.setColor(unSweepColor);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, radius - 2, mPaint);

        // 画已经走了的扇形进度条
        mPaint.setColor(sectorColor);
        RectF oval = new RectF(centerX - radius + 2, centerY - radius + 2, centerX + radius - 2, centerY + radius - 2);
        if (max != 0) {
            // useCenter is true, so the arc is filled as a pie wedge from 12 o'clock. Nothing is
            // drawn when max is 0.
            canvas.drawArc(oval, -90, 360 * progress / (float) max, true, mPaint);
        }
    }

    public String getCircleUnit() {
        return circleUnit;
    }

    public void setCircleUnit(String circleUnit) {
        this.circleUnit = circleUnit;
    }

    public String getDescribeText() {
        return describeText;
    }

    public void setDescribeText(String describeText) {
        this.describeText = describeText;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        // Does not redraw; the new max shows up on the next setProgress or invalidation.
        this.max = max;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public String getPercenttext() {
        return percenttext;
    }

    public void setPercenttext(String percenttext) {
        this.percenttext = percenttext;
    }

    public int getPercenttextcolor() {
        return percenttextcolor;
    }

    public void setPercenttextcolor(int percenttextcolor) {
        this.percenttextcolor = percenttextcolor;
    }

    public int getPercenttextsize() {
        return percenttextsize;
    }

    public void setPercenttextsize(int percenttextsize) {
        this.percenttextsize = percenttextsize;
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Stores the value, picks a colour unless reversed colouring is on or max is not positive,
     * then calls postInvalidate, which can be called off the UI thread.
     */
    public void setProgress(float progress) {
        this.progress = progress;

        if (max > 0 && !isBackProgressColor) {
            // Three bands by ratio: below 0.8, from 0.8 up to but not including 1, and 1 or more.
            // For example, 85 of 100 gives 0.85, which selects the second colour.
            if ((double) progress / max < 0.8) {
                setProgressColor(0xff45c01a);
            } else if ((double) progress / max >= 0.8 && (double) progress / max < 1) {
                setProgressColor(0xfff09c42);
            } else if ((double) progress / max >= 1) {
                setProgressColor(0xffff5e5e);
            }
        }
        postInvalidate();
    }

    public int getProgressBarBgColor() {
        return progressBarBgColor;
    }

    /**
     * Also resets the progress colour to the background colour, so a custom progress colour must
     * be set after this.
     */
    public void setProgressBarBgColor(int progressBarBgColor) {
        this.progressBarBgColor = progressBarBgColor;
        progressColor = progressBarBgColor;
    }

    public int getProgressColor() {
        return progressColor;
    }

    /**
     * When reversed colouring is on, any requested colour is replaced by the background colour.
     */
    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        if (isBackProgressColor) {
            this.progressColor = this.progressBarBgColor;
        }
    }

    public int getRectRound() {
        return rectRound;
    }

    public void setRectRound(int rectRound) {
        this.rectRound = rectRound;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public boolean isBackProgressColor() {
        return isBackProgressColor;
    }

    public void setBackProgressColor(boolean isBackProgressColor) {
        this.isBackProgressColor = isBackProgressColor;
    }

    public boolean isHorizonStroke() {
        return isHorizonStroke;
    }

    public void setHorizonStroke(boolean isHorizonStroke) {
        this.isHorizonStroke = isHorizonStroke;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        centerX = getWidth() / 2;
        centerY = getHeight() / 2; //获取圆心的y坐标
        // For example, width 200 and stroke 20 give radius 90, so the stroke spans 80 to 100 from
        // the centre and stays within the view.
        radius = centerX - strokeWidth / 2; //圆环的半径

        // 绘制进度条
        if (orientation == STYLE_HORIZONTAL) {
            drawHoriRectProgressBar(canvas, mPaint);
        } else if (orientation == STYLE_ROUND) {
            drawRoundProgressBar(canvas, mPaint);
        } else {
            drawSectorProgressBar(canvas, mPaint);
        }
    }
}
