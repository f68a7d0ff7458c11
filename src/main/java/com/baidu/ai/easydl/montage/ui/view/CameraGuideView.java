/*
 * Fills a translucent polygon over the camera preview, green when matched and red otherwise.
 * update stores the points and posts this view as a Runnable to a private HandlerThread. That
 * thread builds a Path, swaps it in and calls postInvalidate, and onDraw fills the latest path.
 * The thread starts in init, is quit on detach and is recreated on a later attach.
 */
package com.baidu.ai.easydl.montage.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import net.fentalio.ai.Logger;

/**
 * 相机镜头里标示新扫描区域的布局
 */
public class CameraGuideView extends View implements Runnable {
    private static final int COLOR_GREEN = Color.parseColor("#5039BF45");
    private static final int COLOR_RED = Color.parseColor("#50EA2E2E");
    private Paint mFillPaint;
    private volatile List<PointF> mMarks;
    private volatile Path mPath;
    private final Logger logger = Logger.getLogger("CameraGuideView");
    private Handler mDrawHandler;
    private HandlerThread mDrawThread;

    public CameraGuideView(Context context) {
        super(context);
        init();
    }

    public CameraGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mPath = new Path();

        mDrawThread = new HandlerThread("CameraGuideView");
        mDrawThread.start();
        mDrawHandler = new Handler(mDrawThread.getLooper());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init has already started a thread, so a new one is made only after a detach has cleared
        // it.
        if (mDrawThread == null) {
            mDrawThread = new HandlerThread("CameraGuideView");
            mDrawThread.start();
            mDrawHandler = new Handler(mDrawThread.getLooper());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!mDrawThread.quitSafely()) {
            logger.severe("mDrawThread did not quit safely");
        }
        mDrawThread = null;
        // Drops any build posts still queued so they do not run after detach.
        mDrawHandler.removeCallbacksAndMessages(null);
        mDrawHandler = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is empty before the first update and whenever the marks list is empty or null.
        if (mPath.isEmpty()) {
            return;
        }
        canvas.drawPath(mPath, mFillPaint);
    }

    @Override
    public void run() {
        // The path is built in a fresh object and assigned to the volatile field in one step, so
        // onDraw never sees a half-built path.
        Path path = new Path();
        if (mMarks != null && mMarks.size() > 0) {
            path.moveTo(mMarks.get(0).x, mMarks.get(0).y);
            for (int i = 1; i < mMarks.size(); i++) {
                path.lineTo(mMarks.get(i).x, mMarks.get(i).y);
            }
            // close joins the last point back to the first.
            path.close();
        }
        mPath = path;
        postInvalidate();
    }

    public void update(boolean matched, List<PointF> marks) {
        // Updates are dropped while the view is not visible.
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        // The colour changes at once on the caller's thread, while the path changes later on the
        // draw thread.
        mFillPaint.setColor(matched ? COLOR_GREEN : COLOR_RED);
        mMarks = marks;
        // The handler is null while detached, so updates in that window are lost.
        if (null != mDrawHandler) {
            mDrawHandler.post(CameraGuideView.this);
        }
    }
}
