package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import net.fentalio.framework.utils.ScreenUtils;

/**
 * 宫格中的一项:上面图标,下面标题
 */
public class SingleView extends LinearLayout {
    private final ImageView mImageView;
    private final TextView mTitleView;

    public SingleView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = ScreenUtils.dip2px(8f);
        setPadding(padding, padding, padding, padding);
        mImageView = new ImageView(context);
        int size = ScreenUtils.dip2px(48f);
        addView(mImageView, new LayoutParams(size, size));
        mTitleView = new TextView(context);
        mTitleView.setGravity(Gravity.CENTER);
        addView(mTitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    public void setPic(@DrawableRes int resId) {
        mImageView.setImageResource(resId);
    }
}
