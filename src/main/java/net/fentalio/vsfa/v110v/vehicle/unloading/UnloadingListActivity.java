/*
 * Lists return bills for the selected status and opens one in the multi-unit or single-unit detail
 * screen, depending on the lessee setting. When no-bill unloading is enabled, the title bar's
 * right button starts the detail screen in no-bill mode instead. The status chosen here sets the
 * online request filter and decides whether an opened bill can be edited.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonObject;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;

public class UnloadingListActivity extends UnloadingBaseListActivity {

    @Override
    protected void initView_TitleBar() {
        super.initView_TitleBar();
        // The right button is shown and wired only when the lessee allows loading or unloading
        // without an apply bill.
        if(CM01_LesseeCM.isEnableNoApplyBillLoadingOrUnloading()) {
            getTextView(R.id.btnRight).setVisibility(View.VISIBLE);
            getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.z2174));
            getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    Intent intent;
                    // Both branches set the same boolean extra to true and differ only in the
                    // target class. Request code 1 keeps this launch apart from bill rows, which
                    // use 0.
                    if(CM01_LesseeCM.isEnableMultiProductUnitsMode()) {
                        intent = new Intent(mContext, UnloadingDetailActivity_MPU.class);
                        intent.putExtra("\u662f\u5426\u7533\u8bf7\u8fd8\u8d27\u64cd\u4f5ckey", true);
                    } else {
                        intent = new Intent(mContext, UnloadingDetailActivity.class);
                        intent.putExtra("\u662f\u5426\u7533\u8bf7\u8fd8\u8d27\u64cd\u4f5ckey", true);
                    }
                    startActivityForResult(intent, 1);
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent mIntent;
        // The clicked bill is sent on as JSON together with the current status, in either mode.
        VehicleGiveBackEntity tempEntity = mInnerListAdapter.getItem(position);
        if(CM01_LesseeCM.isEnableMultiProductUnitsMode()) {
            mIntent = new Intent(this, UnloadingDetailActivity_MPU.class);
            mIntent.putExtra("\u8fd8\u8d27\u5355\u72b6\u6001key", TextUtils.valueOfNoNull(mSelectedBillStatus));
            mIntent.putExtra("\u63a5\u53d7\u5916\u754c\u4f20\u9012\u7684\u5378\u8d27json\u5bf9\u8c61", VehicleGiveBackEntity.jsonVehicle2Json(tempEntity));
            // The read-only flag is true for every status except "01", including an empty status;
            // for example, status "02" opens the bill read-only.
            mIntent.putExtra("\u8fd8\u8d27\u5355\u662f\u5426\u53ea\u80fd\u67e5\u770b", !("01".equals(mSelectedBillStatus))); //只有01状态可编辑，其他状态都是只读
        }else{
            mIntent = new Intent(this, UnloadingDetailActivity.class);
            mIntent.putExtra("\u8fd8\u8d27\u5355\u72b6\u6001key", TextUtils.valueOfNoNull(mSelectedBillStatus));
            mIntent.putExtra("\u63a5\u53d7\u5916\u754c\u4f20\u9012\u7684\u5378\u8d27json\u5bf9\u8c61", VehicleGiveBackEntity.jsonVehicle2Json(tempEntity));
            mIntent.putExtra("\u8fd8\u8d27\u5355\u662f\u5426\u53ea\u80fd\u67e5\u770b", !("01".equals(mSelectedBillStatus))); //只有01状态可编辑，其他状态都是只读

        }


        startActivityForResult(mIntent, 0);
    }

    @Override
    protected JsonObject requestOnline_getArgs() {
        JsonObject args = new JsonObject();
        // The online query is filtered only by the currently selected bill status.
        args.addProperty("Status",String.valueOf(mSelectedBillStatus));
        return args;
    }
}
