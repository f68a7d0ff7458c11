/*
 * Lists unloading plans for the logged-in account, filtered by a status code kept in txvStatus's
 * tag. A tap on a plan opens its detail screen, and the right button starts a new application
 * through the warehouse-selection step. Each status change clears isHadSearch and reloads through
 * invokeInterface. The multi-unit mode flag picks which detail or apply class is launched.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading.applybill;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v003v.component.DropDownListPopupWindow;
import net.fentalio.vsfa.v003v.component.VehicleLoadingBillSearchDialog;
import net.fentalio.vsfa.v110v.vehicle.LoadingUnloadingVehicleManager;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;
import net.fentalio.vsfa.v110v.vehicle.unloading.AbsBaseUnLoadingListActivity;

public class ApplyUnloadingBillListActivity extends AbsBaseUnLoadingListActivity {
    private static final String VehicleReturnBackUrlAction = "VehicleCall.VSFAData.GetUnloadVehiclePlan";


    private VehicleLoadingBillSearchDialog mSearchDialog;

    @Override
    public void invokeInterface() {
        // Sends the account ID and the current status tag. String.valueOf turns a missing tag into
        // the text "null" instead of throwing.
        new AsyncGetInterface<>(this, VehicleReturnBackUrlAction, this, AsyncVehicleReturnResponseChild.class)
                .addRequestParams("BelongAccountID", VSfaApplication.getInstance().getLoginEntity().getAccountID())
                .addRequestParams("Status", String.valueOf(txvStatus.getTag()))
                .execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
                finish();
                break;
            case R.id.btnSearch:
            case R.id.ToolsBarLinearLayout:
                // The search dialog is built once around the list adapter and then reused; later
                // opens call refreshData first.
                if (mSearchDialog == null) {
                    mSearchDialog = new VehicleLoadingBillSearchDialog(mContext, mInnerListAdapter);
                } else {
                    mSearchDialog.refreshData();
                }
                mSearchDialog.show();
                break;
            case R.id.rbtn_Ready:
                // Each status button clears isHadSearch, stores its code in the tag that
                // invokeInterface sends, then reloads. For example, the cancellation button sends
                // Status 03.
                isHadSearch = false;
                txvStatus.setTag("01");
                invokeInterface();
                break;
            case R.id.rbtn_Already:
                isHadSearch = false;
                txvStatus.setTag("02");
                invokeInterface();
                break;
            case R.id.rbtn_Cancellation:
                isHadSearch = false;
                txvStatus.setTag("03");
                invokeInterface();
                break;
            case R.id.txvStatus:
                // The chosen label goes into txvStatus's text and its key into the tag, so the
                // request sends the key, not the shown text.
                DropDownListPopupWindow.show(txvStatus, mStatus, new DropDownListPopupWindow.DropDownListPopupWindowListener() {
                    @Override
                    public void onDropDownItemSelected(View dropDownView, KeyValueEntity selectedItem) {
                        isHadSearch = false;
                        TextView textView = (TextView) dropDownView;
                        textView.setText(selectedItem.getValue());
                        textView.setTag(selectedItem.getKey());
                        invokeInterface();
                    }
                });
                break;
            case R.id.btnRight:  //未回车则不能申请
                // A new application is refused unless isOutVehicle passes.
                if (!LoadingUnloadingVehicleManager.isOutVehicle(this)) {
                    MessageUtils.showErrorMessageBox(this, null, getString(R.string.label_info_NoReturnToApply), false);
                    return;
                }
                Intent intent = new Intent(this, SelectWareHouseActivity2.class);
                //获取上一个界面所有的数据
                intent.putExtras(getIntent());
                intent.putExtra("跳转到下一个类的key", (CM01_LesseeCM.isEnableMultiProductUnitsMode()) ?
                        ApplyUnloadingBillActivity_MPU.class.getName() : ApplyUnloadingBillActivity.class.getName());
                //下一个界面据此区分是否为申请还货操作
                intent.putExtra("是否申请还货操作key", true);
                startActivityForResult(intent, 0);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VehicleGiveBackEntity vehicleGiveBackEntity = mInnerListAdapter.getItem(position);
        // Opens the multi-unit detail screen when that mode is on. The status tag and the plan
        // JSON go under the extra keys the detail screen reads, and request code 1 sets this
        // launch apart from the new-application launch (0).
        Intent intent = new Intent(this, CM01_LesseeCM.isEnableMultiProductUnitsMode() ?
                ApplyUnloadingBillDetailActivity_MPU.class : ApplyUnloadingBillDetailActivity.class);
        intent.putExtra("还货单状态key", TextUtils.valueOfNoNull(txvStatus.getTag()));
        intent.putExtra("接受外界传递的卸货json对象", VehicleGiveBackEntity.jsonVehicle2Json(vehicleGiveBackEntity));
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reloads the list, but only when a network is available; otherwise it just
        // shows a toast.
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }
        invokeInterface();
    }

}
