/*
 * A two-state switch drawn from bitmaps: the background bitmap's size fixes the view's size, the
 * ball bitmap is drawn at ballX, and the label sits centred in the free area beside the ball.
 * setChecked is the one place that sets the state, snaps the ball and label positions and picks
 * the label and background. onTouchEvent moves the ball with the finger while it is dragged, and
 * on release either snaps to the nearer side or toggles. onDraw keeps the finger position during a
 * drag and otherwise recomputes positions from the state.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import net.fentalio.vsfa.R;

/**
 * 互交的Switch按钮,切换后显示不同的文字和背景
 * 一种是Text和背景对应
 * 另一种是TextColor和背景对应,暂时未实现
 */
public class ExchangeSwitchButton extends CompoundButton{
    private Bitmap bitmapBall;
    private int viewWidth,viewHeight,ballWidth;
    private float ballX = 0,textX = 0;
    private boolean isChecked,isSliding;
    private String mText;//原文字
    private Paint mTextPaint;

    public ExchangeSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The custom checked attribute is read before init so that init's setChecked call applies
        // it.
        TypedArray type = context.obtainStyledAttributes(attrs, R.styleable.ExchangeSwitchButton);
        isChecked = type.getBoolean(R.styleable.ExchangeSwitchButton_checked,false);
        type.recycle();
        init(context);
    }

    public ExchangeSwitchButton(Context context) {
        this(context,null);
    }

    private void init(Context context) {
        Bitmap bitmapBG = BitmapFactory.decodeResource(getResources(), R.drawable.switch_bg);
        bitmapBall = BitmapFactory.decodeResource(getResources(), R.drawable.switch_ball);

        // The background bitmap's size becomes the view size that onMeasure reports, and the ball
        // width limits how far the ball can slide.
        ballWidth = bitmapBall.getWidth();
        viewWidth = bitmapBG.getWidth();
        viewHeight = bitmapBG.getHeight();

        //指定字体颜色
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setStyle(Paint.Style.FILL);
        //设置文字水平居中
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        //指定字体大小
        mTextPaint.setTextSize(getPaint().getTextSize());

        // This must come after the bitmaps are decoded, because the ball and label positions are
        // computed from their widths.
        setChecked(isChecked);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // During a drag ballX follows the finger, so it is only reset when no drag is in progress.
        if(!isSliding){
            if(isChecked){//选中
                ballX = viewWidth - ballWidth;
                // With integer division, for a width of 120 and a ball of 40: when checked the
                // ball is at 80 and the label is centred at 40; when unchecked the ball is at 0
                // and the label is at 60 + 20 = 80, the middle of the free area from 40 to 120.
                textX = (viewWidth - ballWidth)/2;
            }else {
                ballX = 0;
                textX = viewWidth/2+ballWidth/2;
            }
        }

        syncTextState();
        //文字显示和背景切换相对应
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        // The baseline is half the view height, plus half the text height, minus the font's
        // bottom, which places the text roughly in the vertical middle.
        float fontY = getHeight()/ 2 + (fontMetrics.descent  - fontMetrics.ascent) / 2-fontMetrics.bottom;
        canvas.drawText(mText, textX, fontY, mTextPaint);

        // The ball is drawn after the text, so it covers any text it overlaps.
        canvas.drawBitmap(bitmapBall, ballX, 0,null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure specs are ignored, so the view is always exactly the size of the background
        // bitmap.
        setMeasuredDimension(viewWidth,viewHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The ball's left edge follows the finger's x and is clamped to the range from 0 to
        // viewWidth - ballWidth.
        ballX = event.getX();
        if(ballX < 0)
            ballX = 0;
        if(ballX > viewWidth - ballWidth)
            ballX = viewWidth - ballWidth;
        switch (event.getAction()){
            case MotionEvent.ACTION_UP:
                if(isSliding){
                    // After a drag the state depends on whether the ball's left edge reached the
                    // middle: for a width of 120, ballX = 60 gives checked and 59 gives unchecked.
                    setChecked(ballX >= viewWidth/2.0f);
                }else {
                    // A tap with no MOVE event in between toggles the state, which goes through
                    // the overridden setChecked.
                    toggle();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Any MOVE event marks the gesture as a drag, so even a slightly moving tap is
                // decided by the ball position.
                isSliding = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                isSliding = false;
                break;
        }
        invalidate();
        return true;
    }


    @Override
    public void setChecked(boolean checked) {
        isChecked = checked;
        // Clearing the drag flag makes onDraw snap the ball back to the side that matches the
        // state.
        isSliding = false;
        if(isChecked){
            ballX = viewWidth - ballWidth;
            textX = (viewWidth - ballWidth)/2;
        }else {
            ballX = 0;
            textX = viewWidth/2+ballWidth/2;
        }
        syncTextState();
        super.setChecked(isChecked);
    }

    /**
     * This runs on every draw as well as in setChecked, and resets the label and background to
     * match isChecked each time.
     */
    private void syncTextState() {
        if(isChecked){
            mText = "本品";
            this.setBackgroundResource(R.drawable.ic_swich_exchange_this);
        }else {
            mText = "同组";
            this.setBackgroundResource(R.drawable.ic_swich_exchange_other);
        }
    }
}
