/*
 * Shows one daily work record as a row of tabs above a swipeable pager. DailyWorkID and the title
 * come from the launching intent. getTabFragmentList turns each tab group from the database into a
 * WorkStep that targets DailyWorkDetailFragment with DailyWorkID and RS32_TID arguments. Each step
 * gets a RadioButton and a pager page in the same order. Button tags and WorkStep.TabButton link
 * the two views, so checking a tab switches the page and swiping a page checks the tab.
 */
package net.fentalio.vsfa.v105v.dailywork.review;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v105v.dailywork.WorkStep;

/**
 * @function: 日常工作详细界面
 */

public class DailyWorkDetailActivity extends VSfaBaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {
    private ViewPager mViewPager;
    private RadioGroup mTabGroup;
    private HorizontalScrollView mHorizontalScrollView;
    private List<WorkStep> mTabFragmentList;
    private TextView txvTitle;
    private String mDailyWorkID;//日常工作ID

    /**
     * Built lazily once and cached in mTabFragmentList. The first call must come after
     * mDailyWorkID is read in onCreate, because it queries with that id. With no tab rows it
     * caches an empty list, and the activity then shows no tabs.
     */
    private final List<WorkStep> getTabFragmentList() {
        if (mTabFragmentList==null){
            List<DailyWorkEntity> list = new DailyWorkEntity.DailyWorkEntityDao(this).getTabList(mDailyWorkID);

            if (list==null||list.size()==0){
                mTabFragmentList=new ArrayList<>();
                return mTabFragmentList;
            }else {
                mTabFragmentList=new ArrayList<>(list.size());
            }
            for (DailyWorkEntity entity:list){
                WorkStep workStep = new WorkStep(this);
                workStep.Title = entity.getGroupName();
                workStep.ClassType = DailyWorkDetailFragment.class;
                Bundle bundle = new Bundle();
                bundle.putString("DailyWorkID", mDailyWorkID);
                bundle.putString("RS32_TID", entity.getRS32_TID());
                workStep.Args = bundle;
                mTabFragmentList.add(workStep);
            }
        }
        return mTabFragmentList;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        View tabView = group.findViewById(checkedId);
        // Each tab button's tag is its WorkStep, set in onCreate. Because buttons, list entries
        // and pager pages share one order, indexOf gives the page position.
        WorkStep workStep = (WorkStep) tabView.getTag();
        int index = getTabFragmentList().indexOf(workStep);
        // This fires onPageSelected, which checks the same button again. That button is already
        // checked, so the group does not report a new change and no loop starts.
        mViewPager.setCurrentItem(index, true);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLeft:
                this.onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_dailywork_detail);
        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        txvTitle = (TextView) findViewById(R.id.txvTitle);
        String title=getIntent().getStringExtra("txvTitle");
        txvTitle.setText(title);
        mDailyWorkID=getIntent().getStringExtra("DailyWorkID");
        this.findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));

        mTabGroup = (RadioGroup) this.findViewById(R.id.radioGroup1);
        LayoutInflater inflater = LayoutInflater.from(this);
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        for (WorkStep workStep : getTabFragmentList()) {
            RadioButton rbView = (RadioButton) inflater.inflate(R.layout.dailywork_manager_step_tab_item, null);
            rbView.setText(workStep.Title);
            rbView.setTag(workStep);

            workStep.TabButton = rbView;
            mTabGroup.addView(rbView, layoutParams);
        }

        // The first tab is checked before the listener is attached, so onCheckedChanged does not
        // run here. That matters because mViewPager is still null until it is assigned below.
        if (!getTabFragmentList().isEmpty()) {
            getTabFragmentList().get(0).TabButton.setChecked(true);
        }
        mTabGroup.setOnCheckedChangeListener(this);

        mViewPager = (ViewPager) this.findViewById(R.id.viewPager1);
        // Keeps every tab page alive, so swiping never rebuilds a fragment. ViewPager raises a
        // limit below 1, as with zero tabs, to its default of 1.
        mViewPager.setOffscreenPageLimit(mTabFragmentList.size());
        mViewPager.setAdapter(new DailyWorkDetailPageAdapter(this, mTabFragmentList));
        mViewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int position) {
        WorkStep workStep = getTabFragmentList().get(position);
        RadioButton tabView = workStep.TabButton;
        tabView.setChecked(true);
        // 将选中的标签滚动到可视区域中间
        final int scrollX = tabView.getLeft() - mHorizontalScrollView.getWidth() / 2 + tabView.getWidth() / 2;
        mHorizontalScrollView.smoothScrollTo(scrollX,0);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Supplies one page per WorkStep, in list order, from the list shared with the activity.
     */
    class DailyWorkDetailPageAdapter extends FragmentPagerAdapter {
        private final FragmentActivity mContext;
        private final List<WorkStep> mSteps;

        public DailyWorkDetailPageAdapter(FragmentActivity activity, List<WorkStep> steps) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mSteps = steps;
        }

        @Override
        public int getCount() {
            return mSteps.size();
        }

        @Override
        public Fragment getItem(int i) {
            final WorkStep workStep = mSteps.get(i);
            // Creates the step's fragment class by name with the step's Bundle. Each
            // DailyWorkDetailFragment therefore receives its DailyWorkID and RS32_TID.
            return Fragment.instantiate(mContext, workStep.ClassType.getName(), workStep.Args);
        }
    }
}
