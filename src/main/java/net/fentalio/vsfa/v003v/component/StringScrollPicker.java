package net.fentalio.vsfa.v003v.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动选择器:一行(或一列)文字,选中项居中、字大、颜色深,两侧的项渐小.
 * 拖动后停在最近的项;点击两侧的项则选中它.选中项变化时回调 OnSelectedListener.
 */
public class StringScrollPicker extends View {
    public interface OnSelectedListener {
        void onSelected(StringScrollPicker scrollPickerView, int position);
    }

    private List<String> mData = new ArrayList<>();
    private int mSelectedPosition = 0;
    private int mMinTextSize = 24;
    private int mMaxTextSize = 32;
    private int mStartColor = Color.BLACK;
    private int mEndColor = Color.GRAY;
    private boolean mIsHorizontal = false;
    private boolean mDisallowInterceptTouch = false;
    private OnSelectedListener mOnSelectedListener;
    /** 拖动中的偏移(像素) */
    private float mOffset = 0;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestureDetector;

    public StringScrollPicker(Context context) {
        this(context, null);
    }

    public StringScrollPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mOffset -= mIsHorizontal ? distanceX : distanceY;
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                float delta = (mIsHorizontal ? e.getX() - getWidth() / 2f : e.getY() - getHeight() / 2f);
                select(mSelectedPosition + Math.round(delta / getItemSize()));
                return true;
            }
        });
    }

    public void setData(List<String> data) {
        mData = data == null ? new ArrayList<String>() : data;
        mSelectedPosition = Math.max(0, Math.min(mSelectedPosition, mData.size() - 1));
        invalidate();
    }

    public List<String> getData() {
        return mData;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /** 选中指定项并回调监听;超出范围的位置按两端处理 */
    public void setSelectedPosition(int position) {
        select(position);
    }

    private void select(int position) {
        mOffset = 0;
        if (mData.isEmpty()) {
            invalidate();
            return;
        }
        mSelectedPosition = Math.max(0, Math.min(position, mData.size() - 1));
        invalidate();
        if (mOnSelectedListener != null) {
            mOnSelectedListener.onSelected(this, mSelectedPosition);
        }
    }

    public void setTextSize(int minTextSize, int maxTextSize) {
        mMinTextSize = minTextSize;
        mMaxTextSize = maxTextSize;
        invalidate();
    }

    /** @param startColor 选中项的颜色  @param endColor 其它项的颜色 */
    public void setColor(int startColor, int endColor) {
        mStartColor = startColor;
        mEndColor = endColor;
        invalidate();
    }

    public void setHorizontal(boolean horizontal) {
        mIsHorizontal = horizontal;
        invalidate();
    }

    /** 触摸时不让外层(如列表、翻页)抢走滑动 */
    public void setDisallowInterceptTouch(boolean disallowInterceptTouch) {
        mDisallowInterceptTouch = disallowInterceptTouch;
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        mOnSelectedListener = onSelectedListener;
    }

    /** 每项占的宽度(横向)或高度(竖向):可见5项 */
    private float getItemSize() {
        return Math.max(1, (mIsHorizontal ? getWidth() : getHeight()) / 5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemSize = getItemSize();
        for (int i = 0; i < mData.size(); i++) {
            float distance = (i - mSelectedPosition) * itemSize + mOffset;//到中心的距离
            float ratio = Math.min(1f, Math.abs(distance) / itemSize);
            mPaint.setTextSize(mMaxTextSize - (mMaxTextSize - mMinTextSize) * ratio);
            mPaint.setColor(ratio < 0.5f ? mStartColor : mEndColor);
            float x = mIsHorizontal ? getWidth() / 2f + distance : getWidth() / 2f;
            float y = (mIsHorizontal ? getHeight() / 2f : getHeight() / 2f + distance)
                    - (mPaint.descent() + mPaint.ascent()) / 2;
            canvas.drawText(String.valueOf(mData.get(i)), x, y, mPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDisallowInterceptTouch && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        boolean handled = mGestureDetector.onTouchEvent(event);
        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mOffset != 0) {
            select(mSelectedPosition - Math.round(mOffset / getItemSize()));//停在最近的项
        }
        return handled || super.onTouchEvent(event);
    }
}
