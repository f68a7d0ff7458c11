/*
 * Shows a row of radio-button tabs above a ViewPager, with one tab and one fragment page for each
 * WorkStep the subclass supplies, and keeps the two in step. initDefaultView finds the views;
 * onModelReady then inflates a tab per step and attaches InnerPageAdapter. A swipe, a tab tap or a
 * pick from the "more" dialog all end in onPageSelected. That method tells the previous fragment
 * it lost selection and tells the new one it gained it, polling briefly while the new one is not
 * yet visible. It then records the step ID, checks and centres the matching tab, and shows the
 * right title button only on the last tab. Fragments are found in the fragment manager by a step
 * ID stored in their arguments.
 */
package net.fentalio.vsfa;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.v001v.common.WorkStep;

public abstract class VSfaBaseTabActivity<ModelType extends IBaseModel> extends VSfaBaseActivity3<ModelType> implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener
{
    protected final String TAG = getClass().getSimpleName();

    /**
     * ID of the step whose page was last handled by onPageSelected. The next call uses it to find
     * the fragment to unselect, and the delayed visibility check uses it to see whether the
     * selection has moved on.
     */
    protected String mLastPageSelectedWorkStepId;

    protected String getLastPageSelectedWorkStepId()
    {
        return mLastPageSelectedWorkStepId;
    }

    protected void setLastPageSelectedWorkStepId(String lastPageSelectedWorkStepId)
    {
        mLastPageSelectedWorkStepId = lastPageSelectedWorkStepId;
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.base_tab_activity;
    }

    protected List<WorkStep> mWorkStepConfigList;

    protected abstract List<WorkStep> initWorkStepConfigList();

    /**
     * Built lazily and cached. A null result from initWorkStepConfigList is stored as an empty
     * list, so the subclass method runs only once and callers never see null.
     */
    @NonNull
    protected List<WorkStep> getWorkStepConfigList()
    {
        if(mWorkStepConfigList==null)
        {
            List<WorkStep> list = initWorkStepConfigList();
            mWorkStepConfigList = list==null?new ArrayList<>():list;
        }
        return mWorkStepConfigList;
    }

    protected RadioGroup mTabGroup;
    protected ViewPager mViewPager;
    protected InnerPageAdapter mViewPageAdapter;
    protected View btnMore;

    /**
     * These views must be found here, before onModelReady builds the tabs and adapter on mTabGroup
     * and mViewPager.
     */
    @Override
    public void initDefaultView()
    {
        initDefaultView_TitleBar();
        initDefaultView_TabGroup();
        initDefaultView_ViewPager();
    }

    protected void initDefaultView_TabGroup()
    {
        mTabGroup = (RadioGroup)getView(R.id.radioGroup1);
        btnMore = getView(R.id.btnMore);
        btnMore.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v)
            {
                // Lists every step by its display title. The chosen step's position in the list
                // becomes the pager's current page, which in turn triggers onPageSelected.
                MessageUtils.showSelectDialog(mContext, TextUtils.getString(R.string.info_choose),
                        getWorkStepConfigList(), WorkStep::getTitleDisplayString,
                        e -> mViewPager.setCurrentItem(getWorkStepConfigList().indexOf(e)));
            }
        });
    }

    protected void initDefaultView_TitleBar()
    {
        getView(R.id.btnLeft).setOnClickListener(v -> onBackPressed());
    }

    protected void initDefaultView_ViewPager()
    {
        mViewPager = (ViewPager)findViewById(R.id.viewPager1);
        // The activity itself listens, so every page change goes through onPageSelected.
        mViewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i)
    {
        RadioButton b = (RadioButton)radioGroup.findViewById(i);
        // Returns early unless the button that fired the change is actually checked.
        if(!b.isChecked()) {return;}
        LogEx.i("页面生命周期监测", TAG,"onCheckedChanged", "checked.btn.Text=", b.getText());
        // The button's tag is the WorkStep attached in onModelReady_TabGroup, so indexOf gives its
        // page position; changing the page then leads to onPageSelected.
        mViewPager.setCurrentItem(getWorkStepConfigList().indexOf(b.getTag()), true);
    }

    /**
     * The tabs are built before the adapter is set on the pager.
     */
    @Override
    public void onModelReady()
    {
        onModelReady_TabGroup();
        onModelReady_ViewPager();
    }

    protected void onModelReady_TabGroup()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        boolean checkedDefault = true;
        // A single LayoutParams instance is shared by all tab buttons: wrap their text width and
        // fill the group's height.
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        for (WorkStep workStepConfig : getWorkStepConfigList())
        {
            RadioButton btnTab = (RadioButton)inflater.inflate(R.layout.work_manager_step_tab_item, mTabGroup, false);
            btnTab.setText(workStepConfig.getTitleDisplayString());
            // The tag links the button back to its step, and TabButton links the step to the
            // button; onCheckedChanged uses the first and onPageSelected the second.
            btnTab.setTag(workStepConfig);
            workStepConfig.TabButton = btnTab;
            mTabGroup.addView(btnTab, layoutParams);
            // Only the first step's button is checked by default.
            if(checkedDefault)
            {
                checkedDefault = false;
                mTabGroup.check(btnTab.getId());
                // ViewPager does not report its initial page to onPageSelected, so page 0 is
                // selected by hand. The call is queued through runOnSizeReady rather than made
                // here, and it reads mViewPageAdapter, which is assigned only afterwards in
                // onModelReady_ViewPager.
                ViewUtils.runOnSizeReady(mTabGroup, new Callable<Boolean>()
                {
                    @Override
                    public Boolean call()
                    {
                        onPageSelected(0);
                        return true;
                    }
                });
            }
        }
        // Initial listener. It also moves the pager to the checked tab's step, but after the first
        // onPageSelected it is replaced by this activity's onCheckedChanged.
        mTabGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            mViewPager.setCurrentItem(getWorkStepConfigList().indexOf(radioGroup.findViewById(i).getTag()), true);
        });
    }

    protected void onModelReady_ViewPager()
    {
        mViewPager.setAdapter(mViewPageAdapter = new InnerPageAdapter(this, getWorkStepConfigList()));
        // The offscreen limit equals the page count, so the pager keeps every step's fragment
        // alive instead of destroying pages as the user moves away. For example, with 4 steps all
        // 4 fragments stay in the fragment manager.
        mViewPager.setOffscreenPageLimit(mViewPageAdapter.getCount());
    }

    @Override
    public void onPageSelected(int i)
    {
        // An index outside the step list makes steps.get throw, so i must be a valid page
        // position.
        String nowWorkStepConfigId = InnerPageAdapter.getWorkStepConfigIdByIndex(getWorkStepConfigList(), i);
        LogEx.d("页面生命周期监测", TAG, "onPageSelected", "i=",i,"nowWorkStepConfigId=",nowWorkStepConfigId);
        // The previous page is notified only when the new step differs from it and a non-blank
        // previous ID exists. On the first call, from the initial page 0, nothing is unselected.
        if(nowWorkStepConfigId != null && !nowWorkStepConfigId.equals(getLastPageSelectedWorkStepId()) && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getLastPageSelectedWorkStepId()))
        {
            VSfaBaseFragment fragment = mViewPageAdapter.getFragmentInstance(getLastPageSelectedWorkStepId());
            if(fragment != null)
            {
                LogEx.d("页面生命周期监测", TAG, "id=",Integer.toHexString(fragment.hashCode()), "Last=",fragment.getClass().getSimpleName(), "performPageUnSelected");
                fragment.performPageUnSelected();
            }
        }

        // If the fragment is not yet in the fragment manager, a new one is created and cached so
        // the pager later reuses the same instance.
        final VSfaBaseFragment fragmentNow = mViewPageAdapter.getFragmentInstance(nowWorkStepConfigId);
        if (fragmentNow != null)
        {
            // performPageSelected is called at once only if the fragment is visible. Otherwise it
            // is retried below.
            if ((fragmentNow.isVisible()))
            {
                LogEx.d("页面生命周期监测", TAG, "id=",Integer.toHexString(fragmentNow.hashCode()), "Now=",fragmentNow.getClass().getSimpleName(), "performPageSelected", "isVisible=true");
                fragmentNow.performPageSelected();
            }
            else //fragmentNow!=null && !fragmentNow.isVisible()
            {
                LogEx.w("页面生命周期监测", TAG, "id=",Integer.toHexString(fragmentNow.hashCode()), "fragmentNow=",fragmentNow.getClass().getSimpleName(), "performPageSelected", "isVisible=false", "当前界面居然还不可见?!");
                // Polls with growing delays. The first check runs after 100 ms, and each miss
                // increments totalCount and reposts after totalCount × 100 ms (200, 300, 400, 500,
                // 600). The sixth check, about 2100 ms in, gives up when totalCount reaches 6.
                this.getWindow().getDecorView().postDelayed(new Runnable()
                {
                    int totalCount = 1;
                    @Override
                    public void run()
                    {
                        // Stops polling once the user has moved to another step, so a stale page
                        // is never marked selected.
                        if(!nowWorkStepConfigId.equals(getLastPageSelectedWorkStepId())) { return; }
                        if(fragmentNow.isVisible())
                        {
                            LogEx.w("页面生命周期监测", TAG, "id=",Integer.toHexString(fragmentNow.hashCode()), "Now=",fragmentNow.getClass().getSimpleName(), "performPageSelected", "isVisible=true", "经过等待终于等到界面可见了", "totalCount=",totalCount);
                            fragmentNow.performPageSelected();
                        }
                        else
                        {
                            if(totalCount++ <= 5)
                            {
                                LogEx.d("页面生命周期监测", TAG, "id=",Integer.toHexString(fragmentNow.hashCode()), "Now=",fragmentNow.getClass().getSimpleName(), "performPageSelected", "isVisible=false", "界面还是不可见,继续等待","totalCount=",totalCount);
                                getWindow().getDecorView().postDelayed(this, totalCount * 100);
                            }
                            else
                            {
                                LogEx.w("页面生命周期监测", TAG, "id=",Integer.toHexString(fragmentNow.hashCode()), "Now=",fragmentNow.getClass().getSimpleName(), "performPageSelected", "isVisible=false", "等了3次界面还是不可见!!!","totalCount=",totalCount);
                            }
                        }
                    }
                }, 100);
            }
        }
        // Recorded before the tab is updated, so a delayed visibility check that runs later
        // compares against this step.
        setLastPageSelectedWorkStepId(nowWorkStepConfigId);

        // The checked-change listener is detached while the tab is checked here. Otherwise
        // onCheckedChanged would call setCurrentItem again for the page that was just selected.
        // Reattaching `this` also replaces the initial lambda listener.
        mTabGroup.setOnCheckedChangeListener(null);
        // Relies on onModelReady_TabGroup having set TabButton for every step.
        RadioButton rb = getWorkStepConfigList().get(i).TabButton;
        rb.setChecked(true);
        smoothScrollTheButton(rb);
        mTabGroup.setOnCheckedChangeListener(this);

        onPageSelected_AutoShowButtonRightWhenAtLastTab(i);
        hideSoftKeyboard();
    }

    protected void onPageSelected_AutoShowButtonRightWhenAtLastTab(int i)
    {
        // The right title button is visible only on the final page. For example, with 4 steps it
        // shows at i = 3 and is gone for 0 to 2.
        if (i == getWorkStepConfigList().size() - 1)
        {
            getView(R.id.btnRight).setVisibility(View.VISIBLE);
        }
        else
        {
            getView(R.id.btnRight).setVisibility(View.GONE);
        }
    }

    /**
     * Scrolls so the button's centre sits in the middle of the strip: x = left − stripWidth/2 +
     * buttonWidth/2. For example, a button at left 400, 100 wide, in a 600-wide strip gives 400 −
     * 300 + 50 = 150.
     */
    protected void smoothScrollTheButton(RadioButton rb)
    {
        ((HorizontalScrollView)getView(R.id.horizontalScrollView)).smoothScrollTo(
                rb.getLeft() - getView(R.id.horizontalScrollView).getWidth() / 2 + rb.getWidth() / 2, 0);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1)
    {}

    @Override
    public void onPageScrollStateChanged(int i)
    {
    }

    /**
     * Supplies one fragment per step. Fragments are found by the step ID stored in their
     * arguments, and mCache holds ones created on demand by getFragmentInstance until the pager
     * asks for them.
     */
    protected static class InnerPageAdapter extends FragmentStatePagerAdapter
    {
        private final FragmentActivity mContext;
        private final List<WorkStep> mSteps;
        /**
         * A fragment is cached from the moment getFragmentInstance creates it until getItem hands
         * it to the pager, which then takes it out of the cache.
         */
        private final Map<String, Fragment> mCache = new HashMap<>();
        /**
         * Returns null for a null list, a blank ID or no match, logging a warning in the last two
         * cases. The match is a linear scan on ID, so every step's ID must be non-null.
         */
        public static WorkStep getWorkStepConfigById(@Nullable List<WorkStep> steps, String workStepId)
        {
            if (steps == null) { return null; }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(workStepId))
            {
                LogEx.w("WorkStep", "workStepId传进来的参数居然为空?", "workStepId=", workStepId);
                return null;
            }
            for (WorkStep e : steps)
            {
                if (e.ID.equals(workStepId))
                {
                    return e;
                }
            }
            LogEx.w("WorkStep", "理论上必须先有步骤,才会触发ID寻找,结果居然找不到!", "当后台修改拜访步骤数量后,临时保存再回来就可能出现此问题", "getWorkStepConfigById=", workStepId);
            return null;
        }

        public static String getWorkStepConfigIdByIndex(@Nullable List<WorkStep> steps, int index)
        {
            if (steps == null) { return null;}
            // steps.get throws for an out-of-range index; a null element yields a null ID.
            WorkStep step = steps.get(index);
            if(step == null){ return null; }
            return step.ID;
        }

        public InnerPageAdapter(FragmentActivity context, List<WorkStep> steps)
        {
            super(context.getSupportFragmentManager());
            mContext = context;
            mSteps = steps;
        }

        @Override
        public int getCount()
        {
            return mSteps.size();
        }

        /**
         * Returns null when the ID names no configured step. It prefers a fragment already in the
         * fragment manager whose arguments carry this step ID, and only otherwise creates one and
         * caches it.
         */
        private VSfaBaseFragment getFragmentInstance(String workStepId)
        {
            if (getWorkStepConfigById(mSteps, workStepId) == null)
            {
                return null;
            }
            List<Fragment> targetFragments = mContext.getSupportFragmentManager().getFragments();
            for (Fragment e : targetFragments)
            {
                // The key matches the one getItem(String) writes into the step's Args before
                // creating the fragment.
                if (e != null && e instanceof VSfaBaseFragment && e.getArguments() != null && workStepId.equals(e.getArguments().getString("记录当前Fragment所属的WorkStep的ID")))
                {
                    return (VSfaBaseFragment) e;
                }
            }
            // The cast holds only if the step's ClassType is a VSfaBaseFragment subclass.
            return (VSfaBaseFragment) getItemAndCache(workStepId);
        }
        /**
         * Called by the pager for each position; it maps the position to a step ID and goes
         * through the ID-based lookup.
         */
        @NonNull
        @Override
        public Fragment getItem(int i)
        {
            return getItem(getWorkStepConfigIdByIndex(mSteps, i));
        }

        private Fragment getItem(String workStepId)
        {
            Fragment fragment = null;

            // A fragment created earlier by getFragmentInstance is handed to the pager and removed
            // from the cache, so the pager and later lookups share that one instance.
            fragment = mCache.get(workStepId);
            if(fragment != null) {
                mCache.remove(workStepId);
                return fragment;
            }

            // Creating a page for an ID that is no longer in the step list throws instead of
            // returning a fragment.
            WorkStep workStepConfig = getWorkStepConfigById(mSteps, workStepId);
            if(workStepConfig==null) { throw new RuntimeException("理论上都到了绘制TAB页面的步骤了,不应该出现获取不到WorkStep配置的情况"); }
            // The step ID is written into the step's own Args bundle, which is then passed as the
            // fragment's arguments. This is how getFragmentInstance later recognises the fragment.
            workStepConfig.Args.putString("记录当前Fragment所属的WorkStep的ID", workStepConfig.ID);
            return Fragment.instantiate(mContext, workStepConfig.ClassType.getName(), workStepConfig.Args);
        }
        /**
         * Creates the fragment only once per ID until the pager collects it through getItem.
         */
        public Fragment getItemAndCache(String workStepId)
        {
            Fragment fragment = mCache.get(workStepId);
            if(fragment == null)
            {
                mCache.put(workStepId, fragment = getItem(workStepId));
            }
            return fragment;
        }
    }
}
