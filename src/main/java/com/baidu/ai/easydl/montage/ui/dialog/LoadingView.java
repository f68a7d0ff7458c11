/*
 * A non-cancelable AlertDialog that shows an indeterminate progress bar and a message, inflated
 * from its own layout. A message set before onCreate is held in mMessage and applied once the text
 * view exists. Titles are not supported, and both setTitle overloads throw. mHasStarted follows
 * onStart and onStop.
 */
package com.baidu.ai.easydl.montage.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.fentalio.framework.R;

/**
 * 等待框
 */
public class LoadingView extends AlertDialog {
    private ProgressBar mProgress;
    private CharSequence mMessage;
    private TextView mMessageView;
    private boolean mHasStarted;

    public LoadingView(Context context) {
        this(context, R.style.AppTheme_Dialog);
    }

    protected LoadingView(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(net.fentalio.ai.baidu.R.layout.dialog_loading, null);
        mProgress = view.findViewById(net.fentalio.ai.baidu.R.id.progress);
        mMessageView = view.findViewById(net.fentalio.ai.baidu.R.id.message);
        // setView is called before super.onCreate because AlertDialog builds its content there.
        setView(view);
        super.onCreate(savedInstanceState);

        mProgress.setIndeterminate(true);
        setCancelable(false);
        // Replays a message set before the views existed.
        if (null != mMessage) {
            setMessage(mMessage);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHasStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHasStarted = false;
    }

    @Override
    public void setMessage(CharSequence message) {
        // mMessageView stays null until onCreate runs, so an earlier message is only buffered.
        if (null != mMessageView) {
            mMessageView.setText(message);
        } else
            mMessage = message;
    }

    @Override
    public void setTitle(CharSequence title) {
        throw new UnsupportedOperationException("Don't invoke this method in " + this.getClass().getSimpleName());
    }

    @Override
    public void setTitle(int titleRes) {
        throw new UnsupportedOperationException("Don't invoke this method in " + this.getClass().getSimpleName());
    }
}
