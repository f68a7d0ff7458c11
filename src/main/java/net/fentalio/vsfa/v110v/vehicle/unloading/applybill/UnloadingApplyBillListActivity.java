/*
 * Lists apply bills for the selected status and opens new applies or existing bills.
 * requestOnline_getArgs builds the query from that status and the logged-in account ID. The
 * title-bar button starts a new apply through warehouse selection, and tapping a row opens its
 * detail screen. Both paths check CM01_LesseeCM.isEnableMultiProductUnitsMode to pick the _MPU
 * screens or the single-unit ones.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading.applybill;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonObject;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.SelectWareHouseActivity2;
import net.fentalio.vsfa.v110v.vehicle.unloading.UnloadingBaseListActivity;

//待处理-申请提货单--列表
public class UnloadingApplyBillListActivity extends UnloadingBaseListActivity
{
    @Override
    protected void initView_TitleBar() {
        super.initView_TitleBar();
        getTextView(R.id.btnRight).setVisibility(View.VISIBLE);
        getTextView(R.id.btnRight).setText(R.string.label_text_Unload);
        getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            public void onClickEx(View view)
            {
                // A new apply is blocked while the vehicle is out, and a dialog explains why.
                if(MS09_VehicleEntity.DAO.isOutVehicle()) {
                    MenuPermissionConfig.showVehicleNotInDialog( mContext, R.string.label_info_NoReturnToApply );
                    return;
                }
                Intent unloadRealActivity= new Intent(mContext, SelectWareHouseActivity2.class);
                // All extras of this screen's intent are copied forward before the next-class name
                // and the apply flag are added.
                unloadRealActivity.putExtras(getIntent());
                if (CM01_LesseeCM.isEnableMultiProductUnitsMode()) {
                    // The warehouse picker gets the name of the add/edit screen to open next. The
                    // apply flag is true in both modes.
                    unloadRealActivity.putExtra("跳转到下一个类的key",UnloadingApplyBillAddOrEditActivity_MPU.class.getName());
                    unloadRealActivity.putExtra("是否申请还货操作key", true);
                }else {
                    unloadRealActivity.putExtra("跳转到下一个类的key",UnloadingApplyBillAddOrEditActivity.class.getName());
                    unloadRealActivity.putExtra("是否申请还货操作key", true);
                }
                startActivityForResult(unloadRealActivity, 0);
            }
        });
    }

    /**
     * 点击列表点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The tapped bill is passed as JSON together with the current status as text, and the
        // detail screen reads both.
        VehicleGiveBackEntity applyBill = mInnerListAdapter.getItem(position);
        Intent detailIntent ;
        if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
            detailIntent =new Intent(this, UnloadingApplyBillDetailActivity_MPU.class);
            //做点标记，知道是从哪里跳转过去的
            detailIntent.putExtra("还货单状态key", TextUtils.valueOfNoNull(mSelectedBillStatus));
            detailIntent.putExtra("接受外界传递的卸货json对象", VehicleGiveBackEntity.jsonVehicle2Json(applyBill));
        }else {
            detailIntent =new Intent(this, UnloadingApplyBillDetailActivity.class);
            //做点标记，知道是从哪里跳转过去的
            detailIntent.putExtra("还货单状态key", TextUtils.valueOfNoNull(mSelectedBillStatus));
            detailIntent.putExtra("接受外界传递的卸货json对象", VehicleGiveBackEntity.jsonVehicle2Json(applyBill));
        }
        // Request code 1 marks a return from a detail screen. Code 0 marks a return from the
        // new-apply path.
        startActivityForResult(detailIntent, 1);
    }

    @Override
    protected JsonObject requestOnline_getArgs()
    {
        JsonObject jsonObject = new JsonObject();
        // The status is sent as a string, and the account ID comes from the last login entity.
        jsonObject.addProperty("Status",
                String.valueOf(mSelectedBillStatus));
        jsonObject.addProperty("BelongAccountID",
                VSfaConfig.getLastLoginEntity().getAccountID());
        return jsonObject;
    }
}
