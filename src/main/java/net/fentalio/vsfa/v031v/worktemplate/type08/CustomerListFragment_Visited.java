/*
 * Lists the customers visited under the current work template, parsing the template once from the
 * fragment arguments. A long press only shows a toast, and the header shows just the visited
 * count, read from the database for the current time and the template TID.
 */
package net.fentalio.vsfa.v031v.worktemplate.type08;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v103v.todayvisit.CustomerListFragment_Planned;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitItemEntity;

/**
 * 已拜访 Tab：显示当前工作模板下已拜访的客户。
 */
public class CustomerListFragment_Visited extends CustomerListFragment_Planned {
    private MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;

    @Override
    protected List<TodayVisitItemEntity> getEntitys() {
        TodayVisitItemEntity.Dao todayVisitItemEntityDao = new TodayVisitItemEntity.Dao(getActivity());
        return todayVisitItemEntityDao.getVisitedEntitys(getMS137_WorkTemplateEntity().getTID());
    }

    /**
     * Cached after the first non-null parse; a null result is parsed again on the next call.
     */
    protected MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        if (mMS137_WorkTemplateEntity == null) {
            mMS137_WorkTemplateEntity = JsonUtils.fromJson(BundleHelper.getArgs(this).getString("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
        }
        return mMS137_WorkTemplateEntity;
    }

    /**
     * 此 tab 并末实现长按显示上下文菜单。
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Shows a toast in place of a menu; nothing is added to the menu.
        ToastEx.show(R.string.info_had_visited);
    }

    /**
     * 只显示当前工作模板下的已拜访数量
     */
    @Override
    protected void reportCustomerCount() {
        // The other three count labels are hidden so the header shows a single figure, the visited
        // count.
        txv_计划数量.setVisibility(View.GONE);
        txv_未配送数量.setVisibility(View.GONE);
        txv_总数量.setVisibility(View.GONE);
        txv_拜访数量.setVisibility(View.VISIBLE);
        // The query is bound with the current database time, then the template TID; the count
        // comes back as a string and is inserted into the label format as is.
        String countOfVisited = DBHelper.getStringByArgs(R.string.get_visited_customer_count_by_worktemplate,
                VSfaInnerClock.getCurrentDateTime4DB(), getMS137_WorkTemplateEntity().getTID());
        txv_拜访数量.setText(getString(R.string.label_visited_customer_count, countOfVisited));
    }
}
