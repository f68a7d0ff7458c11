/*
 * Customer picker for daily work that gives each page fragment a Bundle marking the customers
 * already done in the current category. setAdapter builds that Bundle from the daily-work records
 * of the category named in the intent extras. It then installs a page adapter whose getItem
 * instantiates each fragment class with that same Bundle as its arguments.
 */
package net.fentalio.vsfa.v105v.dailywork;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v105v.dailywork.entity.MS60_DailyWorkCollectEntity;

/**
 * 描述：日常工作里用到的选择客户功能的界面活动
 */

public class DailyWorkCustomerSelectActivity extends CustomerSelectActivity {

    public static final String EXTRA_BUNEL_OF_DAILYWORKCATEGARYID = "日常工作入口类型categary的id key";
    public static final int EXTRA_KEY_OF_DAILY_WORK_TYPE_SELECTED_LOGO = 10;

    /**
     * Keys are customer IDs and every value is the same completion marker, so several records for
     * one customer collapse into a single key.
     */
    private Bundle getExtraBundlWithDailyWorkHistorySelectedCustomerIdList()
    {
        Bundle bundle = new Bundle();
        String categoryId = TextUtils.valueOfNoNull(getIntent().getExtras().getString(EXTRA_BUNEL_OF_DAILYWORKCATEGARYID));
        List mDailyWorks = new MS60_DailyWorkCollectEntity.DAO(this).getList(categoryId);
        for (Object obj : mDailyWorks) {
            MS60_DailyWorkCollectEntity entity=(MS60_DailyWorkCollectEntity)obj;
            bundle.putString(entity.getCustomerID(), "已完成");//以客户ID为键标记该客户已完成
        }
        return bundle;
    }

    public void setAdapter()
    {
        customerPageAdapter = new DailyWorkCustomerAdapter(this, getStepFragmentClasses(), getExtraBundlWithDailyWorkHistorySelectedCustomerIdList());
        viewPager1.setAdapter(customerPageAdapter);
    }

    public final class DailyWorkCustomerAdapter extends CustomerPageAdapter
    {
        private final Bundle mArgs;
        public DailyWorkCustomerAdapter(FragmentActivity context, List<Class<?>> fragments,  Bundle dailyWorkSelectedCustomerIdList)
        {
            super(context, fragments);
            mArgs = dailyWorkSelectedCustomerIdList;
        }

        @Override
        public Fragment getItem(int position) {
            // Every page gets the same Bundle instance as its arguments, created once in
            // setAdapter.
            return Fragment.instantiate(mContext, mFragments.get(position).getName(), mArgs);
        }
    }
}
