/*
 * A RecyclerView base that turns off change animations and installs a LinearLayoutManager when it
 * is constructed. That manager swallows IndexOutOfBoundsException during layout. The exception is
 * logged at debug level and that layout pass is abandoned instead of crashing.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import net.fentalio.framework.exception.LogEx;

public class RecyclerViewEx extends RecyclerView {
    public RecyclerViewEx(Context context) {
        this(context, null);
    }

    public RecyclerViewEx(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewEx(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // With change animations off, a notified item change rebinds in place instead of
        // cross-fading between two holders.
        if(getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // super is used so that subclass overrides of setLayoutManager, such as the
        // LinearLayoutManager check in RecyclerListView, are bypassed.
        super.setLayoutManager(new LinearLayoutManager(context){
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    LogEx.d(getClass().getSimpleName(), "当RecyclerView遇到Inconsistency detected崩溃时 - 已经使用方法1进入TryCatch处理.", e);
                }
            }
        });
    }
}
