/*
 * Gives fragments a base that finds child views by id, checks whether the fragment can still be
 * used, and reports page start and end to analytics. onCreateView wraps the system LayoutInflater
 * in a WrapLayoutInflater that remembers the last view it inflated. It then passes that wrapper to
 * onCreateViewEx, the method subclasses override to build their layout. getView and the typed
 * getters search under the remembered view and keep found views in the shared views cache. They
 * work only once onCreateView has run and a layout has been inflated through the inflater it
 * passed in.
 */
package net.fentalio.framework;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.exception.DebugInfoBuilder;

import org.xmlpull.v1.XmlPullParser;

/**
 * Subclasses should inflate their layout in onCreateViewEx with the inflater given there. A layout
 * inflated by any other inflater is not seen by getView or getRootView.
 */
public abstract class BaseFragment extends BaseFragmentAvoidOnResult {
    /**
     * Keyed by view id. It is cleared on each onCreateView call, so entries found once stay only
     * for the current layout.
     */
    protected final SparseArray<View> views = new SparseArray<>();
    protected BaseFragment mFragment = this;
    /**
     * Each typed getter below only casts what getView returns. An id whose view has another class
     * throws ClassCastException, and an id not found in the layout yields null.
     */
    final protected Button getButton(int viewId) {
        return (Button)getView(viewId);
    }

    final protected CalendarView getCalendarView(int viewId) {
        return (CalendarView)getView(viewId);
    }

    final protected CheckBox getCheckBox(int viewId) {
        return (CheckBox)getView(viewId);
    }

    final protected CheckedTextView getCheckedTextView(int viewId) {
        return (CheckedTextView)getView(viewId);
    }

    final protected EditText getEditText(int viewId) {
        return (EditText)getView(viewId);
    }

    final protected FrameLayout getFrameLayout(int viewId) {
        return (FrameLayout)getView(viewId);
    }

    final protected GridLayout getGridLayout(int viewId) {
        return (GridLayout)getView(viewId);
    }

    final protected GridView getGridView(int viewId) {
        return (GridView)getView(viewId);
    }

    final protected HorizontalScrollView getHorizontalScrollView(int viewId) {
        return (HorizontalScrollView)getView(viewId);
    }

    final protected ImageButton getImageButton(int viewId) {
        return (ImageButton)getView(viewId);
    }

    final protected ImageView getImageView(int viewId) {
        return (ImageView)getView(viewId);
    }

    final protected LinearLayout getLinearLayout(int viewId) {
        return (LinearLayout)getView(viewId);
    }

    final protected ListView getListView(int viewId) {
        return (ListView)getView(viewId);
    }

    final protected ProgressBar getProgressBar(int viewId) {
        return (ProgressBar)getView(viewId);
    }

    final protected RadioButton getRadioButton(int viewId) {
        return (RadioButton)getView(viewId);
    }

    final protected RadioGroup getRadioGroup(int viewId) {
        return (RadioGroup)getView(viewId);
    }

    final protected RatingBar getRatingBar(int viewId) {
        return (RatingBar)getView(viewId);
    }

    final protected RelativeLayout getRelativeLayout(int viewId) {
        return (RelativeLayout)getView(viewId);
    }

    /**
     * Returns the view recorded by the most recent inflate call on the wrapper, which for a plain
     * inflate is the new layout's root.
     */
    final protected View getRootView() {
        // The wrapper only exists once onCreateView has run, so calls made before that, for
        // example from onCreate, throw.
        if (mWrapLayoutInflater == null) {
            throw new RuntimeException("只有将默认的 onCreateView 函数替换为自定义的bonCreateViewEx函数 方可正常使用 getRootView 函数");
        }
        return mWrapLayoutInflater.getView();
    }

    final protected ScrollView getScrollView(int viewId) {
        return (ScrollView)getView(viewId);
    }

    final protected SeekBar getSeekBar(int viewId) {
        return (SeekBar)getView(viewId);
    }

    final protected Space getSpace(int viewId) {
        return (Space)getView(viewId);
    }

    final protected Switch getSwitch(int viewId) {
        return (Switch)getView(viewId);
    }

    final protected TextView getTextView(int viewId) {
        return (TextView)getView(viewId);
    }

    final protected ToggleButton getToggleButton(int viewId) {
        return (ToggleButton)getView(viewId);
    }

    /**
     * Looks the id up in the views cache first, and otherwise searches under the inflated view
     * with findViewById. The cast to T is unchecked, so a wrong T shows up as a ClassCastException
     * where the result is used, not here.
     */
    final protected <T extends View> T  getView(final int viewId) {
        if (mWrapLayoutInflater == null) {
            throw new RuntimeException("只有将默认的 onCreateView 函数替换为自定义的bonCreateViewEx函数 方可正常使用 getView(final int viewId) 函数");
        }
        // A null stored for an id that was not found also reads back as null, so a missing id is
        // searched again on every call.
        View view = this.views.get(viewId);
        if (view == null) {
            // If nothing has been inflated through the wrapper yet, its getView() is null and this
            // call throws NullPointerException.
            view = mWrapLayoutInflater.getView().findViewById(viewId);
            this.views.put(viewId, view);
        }
        return (T)view;
    }

    final protected ViewGroup getViewGroup(int viewId) {
        return (ViewGroup)getView(viewId);
    }

    final protected ViewStub getViewStub(int viewId) {
        return (ViewStub)getView(viewId);
    }

    /**
     * 判断当前的这个Fragment是否已经处于无效状态,(例如因为用户手动点击App返回键而导致当前Fragment已经关闭, 再使用的话可能会报异常Fragment:NoActivity,Detached,Removing等异常)
     * @return 如果是, 返回true
     */
    public boolean isInvalidState(){
        // Same checks as the overload below, without recording which one failed.
        return isInvalidState(null);
    }

    /**
     * 判断当前的这个Fragment是否已经处于无效状态,(例如因为用户手动点击App返回键而导致当前Fragment已经关闭, 再使用的话可能会报异常Fragment:NoActivity,Detached,Removing等异常)
     * @param debugInfoBuilder  记录无效的具体原因
     * @return 如果是, 返回true
     */
    public boolean isInvalidState(@Nullable DebugInfoBuilder debugInfoBuilder) {
        // The checks run in this order and stop at the first that fails, so the builder receives
        // exactly one reason. For example, a fragment that is both being removed and hidden
        // records only "Removing".
        if(getContext() == null) {
            if(debugInfoBuilder != null)
                debugInfoBuilder.append("getContext==null");
            return true;
        }
        if(getActivity() == null){
            if(debugInfoBuilder != null)
                debugInfoBuilder.append("getActivity==null");
            return true;
        }
        if(isDetached()) {
            if(debugInfoBuilder != null)
                debugInfoBuilder.append("Detached");
            return true;
        }
        if(isRemoving()) {
            if(debugInfoBuilder != null)
                debugInfoBuilder.append("Removing");
            return true;
        }
        // A fragment that is added but hidden, or whose view is not attached to a window and
        // shown, also counts as invalid here.
        if(!isVisible()) {
            if(debugInfoBuilder != null)
                debugInfoBuilder.append("inVisible");
            return true;
        }
        return false;
    }

    /**
     * Replaced on each onCreateView and not cleared when the view is destroyed, so until the next
     * onCreateView it still refers to the previous layout.
     */
    private WrapLayoutInflater mWrapLayoutInflater;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The wrapper is stored before onCreateViewEx runs, so getView works inside it once
        // inflate has been called. Each call creates a new wrapper and clears the views cache.
        views.clear();
        return onCreateViewEx(mWrapLayoutInflater = new WrapLayoutInflater(inflater), container, savedInstanceState);
    }

    /**
     * Delegates context, filter, factory and inflate calls to the wrapped inflater and records the
     * view each inflate returns, so the fragment can search that view later.
     */
    private static class WrapLayoutInflater extends LayoutInflater{
        private final LayoutInflater mTheRealLayoutInflater;
        public WrapLayoutInflater(LayoutInflater theRealLayoutInflater) {
            // The superclass gets the real inflater's context, while getContext below still reads
            // it from the wrapped inflater.
            super(theRealLayoutInflater.getContext());
            mTheRealLayoutInflater = theRealLayoutInflater;
        }
        /**
         * Returns the real inflater's clone, not a new wrapper, so views inflated through a cloned
         * inflater are not recorded.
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
         * Overwritten by each inflate call, so if onCreateViewEx inflates more than one layout,
         * getView and getRootView search the last one.
         */
        private View mInflatedView;
        public View getView(){
            return mInflatedView;
        }
        @Override
        public View inflate(int resource, @Nullable ViewGroup root) {
            return mInflatedView = mTheRealLayoutInflater.inflate(resource, root);
        }

        @Override
        public View inflate(XmlPullParser parser, @Nullable ViewGroup root) {
            return mInflatedView = mTheRealLayoutInflater.inflate(parser, root);
        }

        /**
         * With attachToRoot true and a non-null root, LayoutInflater returns the root, so the
         * recorded view is the container rather than the new layout.
         */
        @Override
        public View inflate(int resource, @Nullable ViewGroup root, boolean attachToRoot) {
            return mInflatedView = mTheRealLayoutInflater.inflate(resource, root, attachToRoot);
        }

        @Override
        public View inflate(XmlPullParser parser, @Nullable ViewGroup root, boolean attachToRoot) {
            return mInflatedView = mTheRealLayoutInflater.inflate(parser, root, attachToRoot);
        }

        /**
         * Factories are set on the wrapped inflater, so they take part in the inflation it
         * performs for this wrapper.
         */
        @Override
        public void setFactory(Factory factory) {
            mTheRealLayoutInflater.setFactory(factory);
        }

        @TargetApi(11)
        @Override
        public void setFactory2(Factory2 factory) {
            mTheRealLayoutInflater.setFactory2(factory);
        }
    }

    /**
     * Subclasses override this instead of onCreateView. The default falls back to Fragment's own
     * onCreateView, and the result is returned from onCreateView unchanged.
     */
    @SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the runtime class name, so each subclass is reported as its own page, paired with
        // the start sent from onResume.
        AppAnalyticsHelper.onPageEnd(getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent after super.onResume, and matched by the end reported in onPause under the same
        // class name.
        AppAnalyticsHelper.onPageStart(getClass().getName());
    }
}
