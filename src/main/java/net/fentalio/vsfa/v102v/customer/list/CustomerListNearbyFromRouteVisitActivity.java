/*
 * Starts a route visit from a tapped nearby customer. A click can do one of four things: resume
 * the unfinished visit for the same customer, warn about another customer's unfinished visit, send
 * a not-own or activatable customer through the detail screen first, or start the visit straight
 * away. The chosen entity is kept in mSelectcustomerEntity, which startVisit and startVisitNow
 * read later, sometimes from dialog or result callbacks. Starting a visit may first run
 * DownDeliveryDialog.checkIs车存变更. It then records the customer, opens WorkStepManagerActivity and
 * finishes this screen.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepState;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitedDownLoadCustomerState;
import net.fentalio.vsfa.v102v.customer.CustomerDetailOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;

public class CustomerListNearbyFromRouteVisitActivity extends CustomerListNearbyAbsActivity {
    /**
     * Set in onItemClick before any path that can reach startVisit, because the callbacks that
     * continue the visit read it instead of taking a parameter.
     */
    private CustomerEntity mSelectcustomerEntity;
    /**
     * Returns true when it has handled the click itself by opening the detail screen or showing a
     * toast, and false so the caller starts the visit directly. onNext runs only when the detail
     * screen comes back with RESULT_OK and the action ACTION_VISIT_NOW.
     */
    public static boolean whenIsNotMyCustomer(AvoidOnActivityResultStarter starter, CustomerEntity customerEntity, final Runnable onNext){
        if (customerEntity.isAllowActivate()){
            LogEx.i("点击要查看的门店状态为可激活", customerEntity.getCustomerName());
            CustomerDetailOpenHelper.startForVisit(starter, customerEntity.getTID()
                    , new AvoidOnActivityResultListener(){
                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            if (resultCode == Activity.RESULT_OK && data != null &&
                                    "ACTION_VISIT_NOW".equals(data.getAction())) {
                                onNext.run();
                            }
                        }
                    });
            return true;
        } else // 门店类型若不是自己的:
        if (Utils.obj2int(customerEntity.getIsMyCustomer(), 1) == 0) {
            //标识是否可接受/共享
            if (!"1".equals(customerEntity.getIsAbleToTakeOver())) {
                // Take-over or sharing is not allowed here, so the lessee-wide type only picks
                // which toast explains why. Types 1 and 4 share a message, and an unknown type is
                // shown and logged. No visit starts on this path, yet the method still returns
                // true.
                int takeOverOrShareCustomerType = net.fentalio.vsfa.v002v.entity.CM01_LesseeCM.getTakeOverOrShareCustomerType();
                switch (takeOverOrShareCustomerType) {
                    case 2:
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1043));
                        break;
                    case 1:
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1042));
                        break;
                    case 3:
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1643));
                        break;
                    case 4:
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1042));
                        break;
                    default:
                        ToastEx.makeTextAndShowLong("未知的C423类型" + net.fentalio.vsfa.v002v.entity.CM01_LesseeCM.getTakeOverOrShareCustomerType());
                        LogEx.w("未知的C423类型=", net.fentalio.vsfa.v002v.entity.CM01_LesseeCM.getTakeOverOrShareCustomerType());
                        break;
                }
            } else {
                // When take-over is allowed, the detail screen decides, as in the activatable
                // case, and onNext runs only on a visit-now result.
                CustomerDetailOpenHelper.startForVisit(starter, customerEntity.getTID()
                        , new AvoidOnActivityResultListener() {
                            @Override
                            public void onActivityResult(int resultCode, Intent data) {
                                if (resultCode == Activity.RESULT_OK &&
                                        data != null && "ACTION_VISIT_NOW".equals(data.getAction())) {
                                    if (onNext != null) {
                                        onNext.run();
                                    }
                                }
                            }
                        });
            }
            return true;
        } else {
            // Reached when the customer is not activatable and the own-customer flag is not 0. A
            // missing or unparseable flag defaults to 1 in obj2int, so it lands here too.
            return false;
        }
    }

    @Override
    @NonNull
    public BaseAdapterEx3<?> getAdapter() {
        if (mInnerAdapter == null){
            mInnerAdapter = new CustomerListNearbyAdapter(this, mAdapterList);
        }
        return mInnerAdapter;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stored in the field rather than a local because startVisit may run later from a
        // detail-screen or dialog callback.
        mSelectcustomerEntity = (CustomerEntity) parent.getAdapter().getItem(position);
        String customerSelectedJson = JsonUtils.toJson(mSelectcustomerEntity);
        LogEx.d(getClass().getSimpleName(), "onCustomerSelected", "json=", customerSelectedJson);

        {
            // A recorded unfinished visit overrides every other check. If it is the same TID, the
            // visit resumes; if not, a warning names the unfinished customer. Either way the
            // not-my-customer checks are skipped.
            WorkStepState workStepState = getLastWorkStepState();
            if (workStepState != null && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(workStepState.getLastVisitCustomerID())) {
                if (mSelectcustomerEntity.getTID().equals(workStepState.getLastVisitCustomerID())) {
                    startVisit();
                } else {
                    AlertDialogActivity.showOkMessageBox(this, R.string.title_warning
                            , getString(R.string.info_ExistUnFinishedWorkMsg, workStepState.getLastVisitCustomerName()));
                }
                return;
            }
        }

        // 门店类型若不是自己的:
        if (whenIsNotMyCustomer(mContext, mSelectcustomerEntity,this::startVisit)) return;

        startVisit();
    }

    private void startVisit() {
        // With no work template there is nothing to check, so the visit starts at once. Otherwise
        // the template and customer TID go to DownDeliveryDialog.checkIs车存变更, with startVisitNow
        // as its continuation.
        if(getMS137_WorkTemplateEntity() == null) {
            startVisitNow();
        } else {
            DownDeliveryDialog.checkIs车存变更(this, getMS137_WorkTemplateEntity()
                    , mSelectcustomerEntity.getTID(), this::startVisitNow);
        }
    }

    private void startVisitNow(){
        // Records the customer's TID and JSON before the work-step screen is opened. That screen
        // receives this screen's extras, the template TID and the selected entity.
        new WorkStepVisitedDownLoadCustomerState().setHadVisitedDownCustomer(mSelectcustomerEntity.getTID(), JsonUtils.toJson(mSelectcustomerEntity));
        WorkStepManagerActivity.start(this, getIntent().getExtras(), mMS137_WorkTemplateEntity_TID, mSelectcustomerEntity);
        // Finishing removes this list from the back stack once the visit flow has started.
        finish();
    }

    @Override
    public String getTitleName() {
        return "附近门店";
    }
}
