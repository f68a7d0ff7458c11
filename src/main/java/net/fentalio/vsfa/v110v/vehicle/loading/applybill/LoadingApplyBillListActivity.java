/*
 * List of apply bills on LoadingBaseListActivity. The title button starts a new bill through the
 * warehouse picker, tapping a row opens that bill's detail, and requestOnline_getArgs builds the
 * online query filters. Both launch paths check CM01_LesseeCM.isEnableMultiProductUnitsMode() to
 * choose the _MPU screens or the plain ones, and apart from the target class they send the same
 * extras.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v110v.vehicle.loading.LoadingBaseListActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;

public class LoadingApplyBillListActivity extends LoadingBaseListActivity {
    @Override
    protected void initView_TitleBar() {
        super.initView_TitleBar();
        TextView btnRight = getTextView(R.id.btnRight);
        // The base title bar is set up first, then the right button is shown and turned into the
        // add-bill action.
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(R.string.label_add_bill);
        btnRight.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                // While the vehicle is out, a dialog is shown instead of starting a new bill.
                if(MS09_VehicleEntity.DAO.isOutVehicle()) {
                    MenuPermissionConfig.showVehicleNotInDialog(mContext, R.string.label_Notreturnmsg);
                }else{
                    Intent intent = new Intent(mContext, SelectWareHouseActivity2.class);
                    // Copies all of this screen's launch extras first; the picker then also gets
                    // the next screen's class name as a string, plus the flag that marks a new
                    // bill, instead of that screen being launched directly.
                    intent.putExtras(getIntent());//继承该extra
                    if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
                        intent.putExtra("跳转到下一个类的key", LoadingApplyBillAddOrEditActivity_MPU.class.getName());
                        intent.putExtra("是否无单操作key", true);
                    }else{
                        intent.putExtra("跳转到下一个类的key", LoadingApplyBillAddOrEditActivity.class.getName());
                        intent.putExtra("是否无单操作key", true);
                    }
                    // Request code 1 keeps this launch apart from the detail launch, which uses 0.
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        VehicleLoadingBillEntity selBill = mInnerListAdapter.getItem(pos);

        Intent intent;
        if (CM01_LesseeCM.isEnableMultiProductUnitsMode()) {
            intent = new Intent(this, LoadingApplyBillDetailActivity_MPU.class);
            // The status is passed with valueOfNoNull, and the detail is view-only for every
            // status except "01".
            intent.putExtra("提货单状态key", TextUtils.valueOfNoNull(mSelectedBillStatus));
            intent.putExtra("接受外界传递的提货单json对象", VehicleLoadingBillEntity.jsonVehicle2Json(selBill));
            intent.putExtra("提货单是否只能查看", !"01".equals(mSelectedBillStatus));
        }else{
            intent = new Intent(this, LoadingApplyBillDetailActivity.class);
            intent.putExtra("提货单状态key", TextUtils.valueOfNoNull(mSelectedBillStatus));
            intent.putExtra("接受外界传递的提货单json对象", VehicleLoadingBillEntity.jsonVehicle2Json(selBill));
            intent.putExtra("提货单是否只能查看", !"01".equals(mSelectedBillStatus));
        }
        startActivityForResult(intent, 0);
    }

    @Override
    protected JsonObject requestOnline_getArgs() {
        JsonObject jsonObject = new JsonObject();
        // The filters are the currently selected status and the account ID of the last logged-in
        // user.
        jsonObject.addProperty("Status", String.valueOf(mSelectedBillStatus));
        jsonObject.addProperty("BelongAccountID", VSfaConfig.getLastLoginEntity().getAccountID());
        return jsonObject;
    }

}
