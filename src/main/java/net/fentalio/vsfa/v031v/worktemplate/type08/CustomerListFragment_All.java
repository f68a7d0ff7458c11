/*
 * Shows the unplanned customers of the template's customer category and appends the customer being
 * visited when that customer is not already listed, falling back to the visiting state stored
 * under the template TID. The template entity is parsed once from the fragment arguments and
 * cached for both loading and long-press handling. A long press opens no menu: it either warns
 * that another customer's visit is unfinished or, after the DownDeliveryDialog check, starts the
 * work steps for the pressed customer.
 */
package net.fentalio.vsfa.v031v.worktemplate.type08;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepState;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitingCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v103v.todayvisit.CustomerListFragment_UnPlanned;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitItemEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;

/**
 * 全部客户 Tab：显示当前工作模板客户类别下的计划外客户，以及当前正在拜访的客户。
 */
public class CustomerListFragment_All extends CustomerListFragment_UnPlanned {
    /**
     * Lazily filled by getMS137_WorkTemplateEntity; other members read it through that getter.
     */
    private MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;

    @Override
    protected List<TodayVisitItemEntity> getEntitys() {
        TodayVisitItemEntity.Dao todayVisitItemEntityDao = new TodayVisitItemEntity.Dao(getActivity());
        List<TodayVisitItemEntity> itemEntities =
                todayVisitItemEntityDao.getUnPlanedEntitys(getMS137_WorkTemplateEntity().getCustormerCategoryKey());
        // The count is taken before the visiting customer is appended, so a visiting customer
        // missing from the unplanned list is not counted.
        mCustomerCount = itemEntities.size();
        getEntitys_addOnlineVisitingItem(itemEntities);
        return itemEntities;
    }

    /**
     * 将当前拜访且尚未离店的顾客加入到列表
     */
    private void getEntitys_addOnlineVisitingItem(List<TodayVisitItemEntity> mEntitys) {
        // Adds to the caller's list in place. Any exception is logged and swallowed, so loading
        // still returns whatever was collected.
        try {
            String lastVisitCustomerID = mLastVisitState.getLastVisitCustomerID();
            for (TodayVisitItemEntity entity : mEntitys) {
                // The visiting customer is already present, so nothing is added and the list never
                // gets a second row for the same customer.
                if(entity.getCustomerID().equals(lastVisitCustomerID)){
                    return;
                }
            }
            {
                WorkCustomerEntity visitingCustomerEntity = WorkCustomerEntity.DAO().getVisitingCustomer(lastVisitCustomerID);
                if (visitingCustomerEntity != null) {
                    visitingCustomerEntity.setIsOutLine(mLastVisitState.getLastVisitCustomerIsOutLine() ? "1" : "0");
                    mEntitys.add(WorkCustomerEntity.changeWorkCustomerEntity2TodayVisitItemEntity(visitingCustomerEntity));
                } else {
                    // When the DAO finds no visiting row, the visiting state saved for this
                    // template's TID is tried; no out-of-line flag is set on that entity here.
                    WorkCustomerEntity visitingCustomerFromMS137 = WorkStepVisitingCustomerState.getVisitingWorkCustomerEntityByMs137Id(getMS137_WorkTemplateEntity().getTID());
                    if (visitingCustomerFromMS137 != null) {
                        mEntitys.add(WorkCustomerEntity.changeWorkCustomerEntity2TodayVisitItemEntity(visitingCustomerFromMS137));
                    }
                }
            }
        } catch (Exception e) {
            LogEx.e(getClass().getSimpleName(), e);
        }
    }

    protected MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        if (mMS137_WorkTemplateEntity == null) {
            // Parsed from the fragment arguments on first use and cached; if parsing yields null,
            // the next call parses again.
            mMS137_WorkTemplateEntity = JsonUtils.fromJson(BundleHelper.getArgs(this).getString("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
        }
        return mMS137_WorkTemplateEntity;
    }

    /**
     * 长按 item 时直接开始拜访；若有其他客户的拜访尚未完成则给出提示。
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            // The pressed item is taken from the row's view holder tag only when no item was
            // selected beforehand.
            if (mSelectedVisitItem == null) {
                BaseAdapterEx3.ViewHolder holder = ((BaseAdapterEx3.ViewHolder) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getTag());
                mSelectedVisitItem = (TodayVisitItemEntity) holder.getTag();
            }
            WorkStepState workStepState = new WorkStepState(getMS137_WorkTemplateEntity().getTID());
            WorkCustomerEntity customerEntity = WorkCustomerEntity.changeCustomer2WorkCustomerEntity(mSelectedVisitItem);
            String visitingCustomerID = workStepState.getLastVisitCustomerID();
            // A warning is shown only when a visit is recorded for a different customer; pressing
            // the customer already being visited goes on to start the steps again.
            if (!TextUtils.isEmpty(visitingCustomerID) && !customerEntity.getCustomerID().equals(visitingCustomerID)) {
                String visitingCustomerName = workStepState.getLastVisitCustomerName();
                AlertDialogActivity.showOkMessageBox(getActivity(), R.string.title_warning, getString(R.string.info_ExistUnFinishedWorkMsg, visitingCustomerName));
            } else {
                // Work steps start only inside the callback passed to DownDeliveryDialog, with the
                // fragment arguments, the template TID and the converted customer.
                DownDeliveryDialog.checkIs车存变更(requireContext(), getMS137_WorkTemplateEntity(), customerEntity.getCustomerID(), () -> {
                    WorkStepManagerActivity.start(this, BundleHelper.getArgs(this), getMS137_WorkTemplateEntity().getTID(), customerEntity);
                });
            }
        } finally {
            // Reset in finally, so the busy flag is cleared even when the lookup throws; the
            // exception itself still propagates.
            isBusy = false;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // No menu items are added in onCreateContextMenu, so there is never a selection to handle.
        return false;
    }

}
