/*
 * Builds this work template's customer list in three blocks: the customer whose visit is in
 * progress, taken from the last visit state, then the BuFang list, then visited customers whose
 * display fields are filled from stored downloaded customer JSON. While building the list,
 * getCustomerEntityList also writes the plan and visited counts into the header text views. Each
 * row is bound by InnerAdapterEx, which keeps the parent binding and adds a remark text fetched
 * from the database for that customer.
 */
package net.fentalio.vsfa.v031v.worktemplate.type07;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitedDownLoadCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v031v.worktemplate.type01.CustomerListPlanRouteActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListWithStatusAdapter2;

/**
 * 工作模版 {@code "WorkType07"} 的客户列表：
 * 依次显示正在拜访的客户、补访客户以及已拜访的客户。
 */
public class WorkType07Activity extends CustomerListPlanRouteActivity {

    public static class InnerAdapterEx extends CustomerListWithStatusAdapter2 {

        public InnerAdapterEx(Context context, List<WorkCustomerEntity> list) {
            super(context, R.layout.work_by_customer_list_item_for_work_type_07, list);

        }

        @Override
        public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull WorkCustomerEntity entity) {
            super.convertView(holder, entity);
            StringBuilder remarkBuilder = new StringBuilder();
            // Runs one query for every row bind, with the current database time and the row's
            // customer ID, and appends each returned line followed by a newline.
            for (String s : DBHelper.getStringList(DBHelper.getCursorByArgs(R.string.sql_get_ms255_remark_list,
                    VSfaInnerClock.getCurrentDateTime4DB(), entity.getCustomerID()))) {
                remarkBuilder.append(s).append("\n");
            }
            // 去掉末尾多余的换行
            if (remarkBuilder.length() > 0) {
                // Example: lines A and B build "A\nB\n"; deleting the last character leaves
                // "A\nB".
                remarkBuilder.delete(remarkBuilder.length() - 1, remarkBuilder.length());
            }
            // An empty builder sets empty text, which clears any remark left on a reused row view.
            holder.getTextView(R.id.txvRemark).setText(remarkBuilder);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first so the views looked up below already exist when the buttons are hidden and
        // the adapter over the shared mEntitys list is installed.
        super.onCreate(savedInstanceState);
        // 隐藏添加、搜索、扫码按钮
        getImageButton(R.id.imgBtnAdd).setVisibility(View.GONE);
        getImageButton(R.id.imgBtnSearch).setVisibility(View.GONE);
        getImageButton(R.id.imgBtnQr).setVisibility(View.GONE);

        ((ListView) findViewById(R.id.listView)).setAdapter(mInnerAdapter = new InnerAdapterEx(this, mEntitys));
    }

    @Override
    public List<WorkCustomerEntity> getCustomerEntityList() {
        List<WorkCustomerEntity> customerEntityList = new ArrayList<>();
        String lastVisitCustomerID = TextUtils.valueOfNoNull(mLastVisitState.getLastVisitCustomerID());
        {
            WorkCustomerEntity visitingCustomerEntity = WorkCustomerEntity.DAO().getVisitingCustomer(lastVisitCustomerID);
            if(visitingCustomerEntity!=null) {
                // The visiting row takes its out-of-line flag ("1" or "0") and its route and
                // plan-route IDs from the last visit state, so it shows with the same route
                // context as the visit in progress.
                visitingCustomerEntity.setIsOutLine(mLastVisitState.getLastVisitCustomerIsOutLine() ? "1" : "0");
                visitingCustomerEntity.setRouteID(mLastVisitState.getLastVisitRouteID());
                visitingCustomerEntity.setRoutePlanID(mLastVisitState.getLastVisitPlanRouteID());
                customerEntityList.add(visitingCustomerEntity);
            }
        }
        List<WorkCustomerEntity> buFangList = new WorkCustomerEntity.DAO(VSfaApplication.getInstance()).getCustomerList4BuFang(getMS137_WorkTemplateEntityTID(),lastVisitCustomerID);
        // Counted before merging, since every BuFang customer adds to the plan count shown in
        // txvInfo1.
        int buFangCount = buFangList.size();
        customerEntityList.addAll(buFangList);

        int planedCustomerCount = 0;
        // 已拜访的客户，若有下载的客户信息则用其补全显示字段
        WorkStepVisitedDownLoadCustomerState mWorkStepVisitedDownLoadCustomerState = new WorkStepVisitedDownLoadCustomerState();
        List<WorkCustomerEntity> visitedCustomerList = WorkCustomerEntity.DAO().getVisitedCustomerList(getMS137_WorkTemplateEntityTID());
        for (WorkCustomerEntity visitedCustomer : visitedCustomerList) {
            // Only visited customers that are not out-of-line count as planned.
            if(!visitedCustomer.isOutLine()){
                planedCustomerCount++;
            }
            String visitedDownCustomerJson = mWorkStepVisitedDownLoadCustomerState.getHadVisitedDownCustomer(visitedCustomer.getCustomerID());
            // Customers with no stored JSON, or JSON that parses to null, keep the values read by
            // the DAO; otherwise exactly five display fields are overwritten.
            if (!TextUtils.isEmpty(visitedDownCustomerJson)) {
                CustomerEntity visitedDownCustomerJsonEntity = JsonUtils.fromJson(visitedDownCustomerJson, CustomerEntity.class);
                if(visitedDownCustomerJsonEntity!=null){
                    visitedCustomer.setAddress(visitedDownCustomerJsonEntity.getAddress());
                    visitedCustomer.setContactor(visitedDownCustomerJsonEntity.getContactor());
                    visitedCustomer.setContactorPhone(visitedDownCustomerJsonEntity.getContactorPhone());
                    visitedCustomer.setCustormerImage(visitedDownCustomerJsonEntity.getCustormerImage());
                    visitedCustomer.setCustomerNumber(visitedDownCustomerJsonEntity.getCustomerNumber());
                }
            }
        }
        customerEntityList.addAll(visitedCustomerList);
        // Example: 2 BuFang customers and 5 visited ones, one of them out-of-line, give a plan
        // count of 2 + 4 = 6 and a visited count of 5.
        getTextView(R.id.txvInfo1).setText(TextUtils.getString(R.string.info_plan_visit_count, buFangCount + planedCustomerCount));
        getTextView(R.id.txvInfo2).setText(TextUtils.getString(R.string.info_plan_visited_count, planedCustomerCount));
        // txvInfo2 is filled with the planned-visited count but hidden right after, so only
        // txvInfo1 and txvInfo3 are seen.
        getTextView(R.id.txvInfo2).setVisibility(View.GONE);
        getTextView(R.id.txvInfo3).setText(TextUtils.getString(R.string.info_visited_count, visitedCustomerList.size()));
        return customerEntityList;
    }
}
