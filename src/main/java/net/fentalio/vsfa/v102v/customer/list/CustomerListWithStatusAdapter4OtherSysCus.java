/*
 * Extends the WorkCustomerEntity adapter with a row layout that, for customers from another
 * system, shows a bar of action buttons in place of the key-info bar. Each button carries the
 * row's entity in a keyed tag and its action name in its plain tag, and onClick dispatches on that
 * plain tag to confirm a report, pick a reason, pick a matching customer, or open the add-customer
 * screen. The reporting actions call WebApi4OtherSysCus with a callback that reloads the host
 * screen, so the adapter's context must be a CustomerListPlanRouteActivity.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v031v.worktemplate.type01.CustomerListPlanRouteActivity;
import net.fentalio.vsfa.v102v.customer.WebApi4OtherSysCus;
import net.fentalio.vsfa.v102v.customer.jml.CustomerDynamicAddActivity;

public class CustomerListWithStatusAdapter4OtherSysCus extends CustomerListWithStatusAdapter2 implements View.OnClickListener {

    /**
     * Fixes the row layout to customer_item_with_other_sys_cus, which must contain layoutAction
     * and layoutOtherKeyInfoBar.
     */
    public CustomerListWithStatusAdapter4OtherSysCus(Context context, List<WorkCustomerEntity> originalObjects) {
        super(context, R.layout.customer_item_with_other_sys_cus, originalObjects);
    }

    @Override
    public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull WorkCustomerEntity entity) {
        // Base binding runs first; the action bar is then toggled on top of it.
        super.convertView(holder, entity);
        ViewGroup layoutAction = (ViewGroup) holder.getView(R.id.layoutAction);
        if(WebApi4OtherSysCus.isOtherSysCusEntity(entity)) {
            layoutAction.setVisibility(View.VISIBLE);
            // Every child of layoutAction becomes a button wrapped in OnNoRepeatClickListener;
            // listeners and entity tags are reset on each bind so a recycled row points at the
            // current customer.
            for (int i = 0; i < layoutAction.getChildCount(); i++) {
                View childAt = layoutAction.getChildAt(i);
                childAt.setOnClickListener(new OnNoRepeatClickListener(this));
                childAt.setTag(R.id.customer_name, entity);
            }
            holder.getView(R.id.layoutOtherKeyInfoBar).setVisibility(View.GONE);
        }else{
            layoutAction.setVisibility(View.GONE);
            holder.getView(R.id.layoutOtherKeyInfoBar).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // The entity stored under the customer_name key at bind time; the plain tag read below
        // holds the action name, and a value matching no case does nothing.
        WorkCustomerEntity value = (WorkCustomerEntity) view.getTag(R.id.customer_name);
        switch (TextUtils.valueOfNoNull(view.getTag())) {
            case "不存在":
                // Asks for confirmation with the customer's name; only the positive button sends
                // the report.
                MessageUtils.showQuestionMessageBox(mContext, TextUtils.getString(R.string.h1120), value.getCustomerName(), "否", null,"是", new OnNoRepeatDialogClickListener(){
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        // The reload callback casts mContext, so this adapter must be built with
                        // that activity as its context.
                        WebApi4OtherSysCus.reportError(mContext, value, "不存在", () -> ((CustomerListPlanRouteActivity) mContext).reload());
                    }
                });
                break;
            case "不可合作":
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1564));
                // The reason picked from the fixed list is sent as the error text; a blank
                // selection sends nothing.
                MessageUtils.showSelectDialog(mContext,
                        TextUtils.getString(R.string.info_reason_of_close_cus,value.getCustomerName()),
                        Arrays.asList("老板拒绝商谈","经营范围不符", "竞品专卖店", "专供渠道供货", "闭店停业", "其它原因"),
                        (reason) -> {
                            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(reason)) {
                                WebApi4OtherSysCus.reportError(mContext, value, reason, () -> ((CustomerListPlanRouteActivity) mContext).reload());
                            }
                        });
                break;
            case "已合作":
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1588));
                // Candidates are the unfiltered items minus other-system customers, so this entry
                // can only be linked to a regular customer.
                List<WorkCustomerEntity> dateList = new ArrayList<>();
                for (WorkCustomerEntity entity : getOriginaItems()) {
                    if (WebApi4OtherSysCus.isOtherSysCusEntity(entity)) {
                        continue;
                    }
                    dateList.add(entity);
                }
                MessageUtils.showSingleChoiceListDialog(mContext, null, dateList,
                        null,
                        WorkCustomerEntity::getCustomerName,
                        (entity, t1) -> entity.getCustomerID().equals(t1.getCustomerID()), item -> {
                            if (item == null) {
                                return;
                            }
                            WebApi4OtherSysCus.reportRepeat(mContext, value, item, () -> ((CustomerListPlanRouteActivity) mContext).reload());
                        });
                break;
            case "可合作":
                Intent intent = new Intent(mContext, CustomerDynamicAddActivity.class);
                // Requires mContext to be an Activity; its intent extras are copied, then the
                // other-system id and the entity as JSON are added.
                intent.putExtras(((Activity) mContext).getIntent());
                intent.putExtra("OtherSysCustomerId", value.getCustomerID());
                intent.putExtra("CustomerEntity", WebApi4OtherSysCus.getOtherSysCusJson(value));
                mContext.startActivity(intent);
                break;
        }
    }
}
