/*
 * Wraps the fragment's inflated layout with Gloading so the fragment can switch between a loading
 * display and its content. onCreateView is final: it hands the base class a delegating inflater
 * whose every inflate call passes the real result to a callback. That callback replaces
 * mGloadingHolder with a holder for the new view and returns the holder's wrapper instead of the
 * raw layout. showWaitingView and hideWaitingView then act on whichever holder was stored last, so
 * they depend on onCreateView having run.
 */
package net.fentalio.vsfa;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.billy.android.loading.Gloading;

import net.fentalio.framework.BaseFragment;
import net.fentalio.framework.Callable1;

import org.xmlpull.v1.XmlPullParser;

@SuppressWarnings({"unused"})
public abstract class VSfaBaseFragmentWithGloading extends BaseFragment
{
    // Null until the first inflate through the wrapping inflater, then replaced on every inflate,
    // so it always belongs to the most recently inflated view.
    protected Gloading.Holder mGloadingHolder;

    public Gloading.Holder getGloadingHolder()
    {
        return mGloadingHolder;
    }

    public void hideWaitingView()
    {
        try
        {
            // Before onCreateView has wrapped anything there is no loading state to clear. Any
            // exception from Gloading is swallowed, so callers such as onDestroy never fail here.
            if(mGloadingHolder == null) {return;}
            getGloadingHolder().showLoadSuccess();
        }
        catch (Exception ex){}
    }


    @SuppressLint("ObsoleteSdkInt")
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The callback gets the view the real inflater produced, wraps it with the default
        // Gloading instance and returns the wrapper. If the base class inflates through
        // wrapInflater, the wrapper rather than the layout root becomes the fragment's view.
        WrapLayoutInflater wrapInflater = new WrapLayoutInflater(inflater, input -> {
            mGloadingHolder = Gloading.getDefault().wrap(input);
            return mGloadingHolder.getWrapper();
        });
        return super.onCreateView(wrapInflater, container, savedInstanceState);
    }

    /**
     * 用于获取 Gloading.Wrapper
     */
    private static class WrapLayoutInflater extends LayoutInflater
    {
        /**
         * Every inflater behaviour is delegated to mTheRealLayoutInflater. Only the four inflate
         * overloads differ: each passes its result through mOnViewCreated and returns what the
         * callback gives back.
         */
        private final LayoutInflater mTheRealLayoutInflater;
        private final Callable1<View,View> mOnViewCreated;

        /**
         * @param theRealLayoutInflater the LayoutInflater
         * @param onViewCreated 对每个加载出来的View进行包装
         */
        public WrapLayoutInflater(LayoutInflater theRealLayoutInflater, Callable1<View,View> onViewCreated) {
            super(theRealLayoutInflater.getContext());
            mTheRealLayoutInflater = theRealLayoutInflater;
            mOnViewCreated = onViewCreated;

        }

        /**
         * The clone comes from the real inflater, so views inflated through a cloned inflater are
         * not wrapped and do not update the holder.
         */
        @Override
        public LayoutInflater cloneInContext(Context newContext) {
            return mTheRealLayoutInflater.cloneInContext(newContext);
        }

        @Override
        public Context getContext() {
            return mTheRealLayoutInflater.getContext();
        }

        @Override
        public Filter getFilter() {
            return mTheRealLayoutInflater.getFilter();
        }

        @Override
        public void setFilter(Filter filter) {
            mTheRealLayoutInflater.setFilter(filter);
        }

        /**
         * Keeps the value returned by mOnViewCreated for the latest inflate call, which is the
         * Gloading wrapper and not the raw layout.
         */
        private View mInflatedView;
        public View getView(){return mInflatedView;}
        @Override
        public View inflate(int resource, @Nullable ViewGroup root) {
            return mInflatedView = mOnViewCreated.call(mTheRealLayoutInflater.inflate(resource, root));
        }

        @Override
        public View inflate(XmlPullParser parser, @Nullable ViewGroup root) {
            return mInflatedView = mOnViewCreated.call(mTheRealLayoutInflater.inflate(parser, root));
        }
        @Override
        public View inflate(int resource, @Nullable ViewGroup root, boolean attachToRoot) {
            return mInflatedView = mOnViewCreated.call(mTheRealLayoutInflater.inflate(resource, root, attachToRoot));
        }
        @Override
        public View inflate(XmlPullParser parser, @Nullable ViewGroup root, boolean attachToRoot) {
            return mInflatedView = mOnViewCreated.call(mTheRealLayoutInflater.inflate(parser, root, attachToRoot));
        }

        @Override
        public void setFactory(Factory factory) {
            mTheRealLayoutInflater.setFactory(factory);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void setFactory2(Factory2 factory) {
            mTheRealLayoutInflater.setFactory2(factory);
        }
    }

    @Override
    public void onDestroy() {
        // The loading state is cleared before the base class tears the fragment down. This is a
        // no-op when no holder was ever created.
        this.hideWaitingView();
        super.onDestroy();
    }

    /**
     * 显示加载中的等待界面
     * @param idMessage 等待界面显示的文字
     */
    public void showWaitingView(int idMessage)
    {
        // Resolves the string resource and forwards it to the CharSequence overload.
        showWaitingView(getString(idMessage));
    }

    /**
     * 显示加载中的等待界面
     * @param message 等待界面显示的文字
     */
    public void showWaitingView(@NonNull CharSequence message)
    {
        // onCreateView must have run first, because the holder is used here without a null check,
        // unlike in hideWaitingView.
        getGloadingHolder().showLoading(message);
    }
}
