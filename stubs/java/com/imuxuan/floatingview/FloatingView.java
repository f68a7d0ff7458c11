// Stand-in for FloatingView (com.imuxuan.floatingview): one floating EnFloatingView for the whole app, shown
// at the bottom end of whichever activity is attached.
package com.imuxuan.floatingview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class FloatingView {
    private static volatile FloatingView sInstance;
    private EnFloatingView mEnFloatingView;
    private WeakReference<FrameLayout> mContainer;
    private MagnetViewListener mListener;

    public static FloatingView get() {
        if (sInstance == null) {
            synchronized (FloatingView.class) {
                if (sInstance == null) {
                    sInstance = new FloatingView();
                }
            }
        }
        return sInstance;
    }

    /** Creates the floating view if there is none and shows it in the attached activity. */
    public FloatingView add() {
        synchronized (this) {
            if (mEnFloatingView != null) {
                return this;
            }
            mEnFloatingView = new EnFloatingView(appContext());
            mEnFloatingView.setMagnetViewListener(mListener);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.END;
            int margin = (int) (16 * mEnFloatingView.getResources().getDisplayMetrics().density);
            params.setMargins(margin, margin, margin, margin * 5);
            mEnFloatingView.setLayoutParams(params);
        }
        FrameLayout container = getContainer();
        if (container != null) {
            addViewToContainer(container);
        }
        return this;
    }

    /** Takes the floating view away. */
    public FloatingView remove() {
        Runnable removing = new Runnable() {
            @Override
            public void run() {
                EnFloatingView view = mEnFloatingView;
                if (view == null) {
                    return;
                }
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                mEnFloatingView = null;
                view.onRemove();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removing.run();
        } else {
            new Handler(Looper.getMainLooper()).post(removing);
        }
        return this;
    }

    public FloatingMagnetView getView() {
        return mEnFloatingView;
    }

    public FloatingView attach(Activity activity) {
        FrameLayout container = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (container == null) {
            return this;
        }
        if (mEnFloatingView != null && mEnFloatingView.getParent() == container) {
            return this;
        }
        mContainer = new WeakReference<>(container);
        if (mEnFloatingView != null) {
            addViewToContainer(container);
        }
        return this;
    }

    public FloatingView detach(Activity activity) {
        FrameLayout container = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (mEnFloatingView != null && container != null && mEnFloatingView.getParent() == container) {
            container.removeView(mEnFloatingView);
        }
        if (getContainer() == container) {
            mContainer = null;
        }
        return this;
    }

    public FloatingView listener(MagnetViewListener magnetViewListener) {
        mListener = magnetViewListener;
        if (mEnFloatingView != null) {
            mEnFloatingView.setMagnetViewListener(magnetViewListener);
        }
        return this;
    }

    private void addViewToContainer(FrameLayout container) {
        if (mEnFloatingView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mEnFloatingView.getParent()).removeView(mEnFloatingView);
        }
        container.addView(mEnFloatingView);
    }

    private FrameLayout getContainer() {
        return mContainer == null ? null : mContainer.get();
    }

    private Context appContext() {
        FrameLayout container = getContainer();
        if (container != null) {
            return container.getContext().getApplicationContext();
        }
        try {
            // The view belongs to no activity, so the application serves as its context.
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application to create the floating view", e);
        }
    }
}
