/*
 * Lists vehicle loading bills for the selected status, which is sent to the server as the Status
 * argument. When the lessee setting allows it, a title-bar button opens the no-bill loading
 * screen. Tapping a row opens either the multi-unit detail screen or the plain one, depending on
 * another lessee setting.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonObject;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;

public class LoadingListActivity extends LoadingBaseListActivity
{
    @Override
    protected void initView_TitleBar()
    {
        super.initView_TitleBar();
        // The button stays in its default state unless no-bill loading is enabled. When enabled,
        // it opens LoadingWithNoBillActivity with request code 0.
        if (CM01_LesseeCM.isEnableNoApplyBillLoadingOrUnloading())
        {
            this.getTextView(R.id.btnRight).setVisibility(View.VISIBLE);
            this.getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.z2175));
            this.getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
            {
                @Override
                public void onClickEx(View v)
                {
                    startActivityForResult(new Intent(LoadingListActivity.this.mContext, LoadingWithNoBillActivity.class), 0);
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        VehicleLoadingBillEntity vehicleLoadingBillEntity = mInnerListAdapter.getItem(position);
        Intent intent;
        // Both branches put the same three extras; only the target activity differs. A bill is
        // opened read-only for any status other than "01".
        if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
            intent = new Intent(LoadingListActivity.this, LoadingDetailActivity_MPU.class);
            intent.putExtra("提货单状态key", TextUtils.valueOfNoNull(mSelectedBillStatus));
            intent.putExtra("接受外界传递的提货单json对象", VehicleLoadingBillEntity.jsonVehicle2Json(vehicleLoadingBillEntity));
            intent.putExtra("提货单是否只能查看", !"01".equals(mSelectedBillStatus));
        }else {
            intent = new Intent(LoadingListActivity.this, LoadingDetailActivity.class);
            intent.putExtra("提货单状态key", TextUtils.valueOfNoNull(mSelectedBillStatus));
            intent.putExtra("接受外界传递的提货单json对象", VehicleLoadingBillEntity.jsonVehicle2Json(vehicleLoadingBillEntity));
            intent.putExtra("提货单是否只能查看", !"01".equals(mSelectedBillStatus));
        }
        this.startActivityForResult(intent, 0);
    }

    @Override
    protected JsonObject requestOnline_getArgs()
    {
        JsonObject args = new JsonObject();
        // The current status filter is the only request argument.
        args.addProperty("Status", String.valueOf(mSelectedBillStatus));
        return args;
    }
}
