/*
 * Lists loading applications filtered by the status kept in txvStatus's tag, and opens either the
 * new-application flow or a detail screen. getAsyncRequest builds the query from the logged-in
 * user's domain, account and person IDs plus a JSON parameter object. The right button leads to
 * warehouse selection and passes along the class of the application screen to open next. Tapping a
 * row opens a detail screen. In both paths, CM01_LesseeCM.isEnableMultiProductUnitsMode chooses
 * between the plain and the _MPU screens.
 */
package net.fentalio.vsfa.v110v.vehicle.loading.applybill;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonObject;

import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.RequestLoadBill;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v110v.vehicle.LoadingUnloadingVehicleManager;
import net.fentalio.vsfa.v110v.vehicle.loading.AbsBaseLoadingListActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;

/**
 * 装车单申请的界面
 */
public class ApplyLoadingBillListActivity extends AbsBaseLoadingListActivity {

    @Override
    protected RequestLoadBill getAsyncRequest() {
        //查询
        RequestLoadBill request = new RequestLoadBill();
        // Each request carries the login's domain, account and person IDs; the same account ID is
        // repeated as BelongAccountID inside Parameters.
        request.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        request.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        request.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();

        String keys[] = {"BelongAccountID", "Status"};
        JsonObject parameters = new JsonObject();
        parameters.addProperty(keys[0], VSfaApplication.getInstance().getLoginEntity().getAccountID());//LoginEntity
        // The status filter is String.valueOf of txvStatus's tag, so a null tag is sent as the
        // text "null".
        parameters.addProperty(keys[1], String.valueOf(txvStatus.getTag()));
        request.Parameters = parameters;
        return request;
    }

    @Override
    protected String getToastInfo() {
        return getString(R.string.label_text_noladingbill);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnRight:
                // Starting a new application is refused with an error dialog when isOutVehicle
                // returns false.
                if (!LoadingUnloadingVehicleManager.isOutVehicle(this)) {
                    MessageUtils.showErrorMessageBox(this, null, getString(R.string.label_Notreturnmsg), false);
                    return;
                }
                //选择仓库
                Intent intent = new Intent(this, SelectWareHouseActivity2.class);
                // All incoming extras are copied first; then the name of the screen to open after
                // a warehouse is chosen and the no-bill flag are added.
                intent.putExtras(getIntent());

                //选择完仓库后要跳转的类
                intent.putExtra("跳转到下一个类的key", CM01_LesseeCM.isEnableMultiProductUnitsMode() ? ApplyLoadingBillActivity_MPU.class.getName() : ApplyLoadingBillActivity.class.getName());
                intent.putExtra("是否无单操作key", true); //无单装

                // Request code 1 marks this launch apart from the row-detail launch, which uses 0.
                startActivityForResult(intent, 1);
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        VehicleLoadingBillEntity loadingBill = mInnerListAdapter.getItem(position);
        Intent intent;
        // Both branches send the same three extras and differ only in target class. A row is
        // read-only unless the status tag equals "01"; for example, tag "02" puts true under
        // 提货单是否只能查看.
        if (CM01_LesseeCM.isEnableMultiProductUnitsMode()) {
            intent = new Intent(this, ApplyLoadingBillDetailActivity_MPU.class);
            intent.putExtra("提货单状态key", TextUtils.valueOfNoNull(txvStatus.getTag()));
            intent.putExtra("接受外界传递的提货单json对象", VehicleLoadingBillEntity.jsonVehicle2Json(loadingBill));
            intent.putExtra("提货单是否只能查看", !"01".equals(txvStatus.getTag()));
        } else {
            intent = new Intent(this, ApplyLoadingBillDetailActivity.class);
            intent.putExtra("提货单状态key", TextUtils.valueOfNoNull(txvStatus.getTag()));
            intent.putExtra("接受外界传递的提货单json对象", VehicleLoadingBillEntity.jsonVehicle2Json(loadingBill));
            intent.putExtra("提货单是否只能查看", !"01".equals(txvStatus.getTag()));
        }
        startActivityForResult(intent, 0);
    }

    @Override
    protected void setTitle() {
        txvTitle.setText(R.string.label_text_Request_note);
        btnRight.setText(R.string.label_Truckloadingapply);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //不加菜单按钮
        return false;
    }
}
