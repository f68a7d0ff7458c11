/*
 * Shows one saved clock-out record for review: getDetailEntity loads it by the TID passed in the
 * intent, and onCreate prefixes the intent's TITLE with label_MyReview. For type "02" records,
 * showLastInfo adds read-only vehicle details on top of the base display.
 */
package net.fentalio.vsfa.v108v.proof;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.parkingwang.keyboard.view.InputView;

import java.util.Arrays;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v108v.proof.entity.MS135_ClockOutRecordEntity;

public class WorkProofReViewActivity extends BaseWorkReViewActivity {

    /**
     * Intent key carrying the record TID that getDetailEntity looks up.
     */
    public static final String INTENT_EXTRA_KEY_REVIEW_TID="ProofTID";

    @Override
    protected MS135_ClockOutRecordEntity getDetailEntity() {
        String tid= getIntent().getStringExtra(INTENT_EXTRA_KEY_REVIEW_TID);
        return new MS135_ClockOutRecordEntity.DAO(this).getClockOutByTid(tid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title=this.getIntent().getStringExtra("TITLE");
        txvTitle.setText(TextUtils.getString(R.string.label_MyReview) + title);
    }

    @Override
    protected void showLastInfo(MS135_ClockOutRecordEntity dto){
        super.showLastInfo(dto);

        //车辆举证：从备注中回显车牌号和备注
        if("02".equals(dto.getRuleTypeKey())){
            String remarkStr = dto.getRemark();
            String vehicleCode = "";
            String remark = "";
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(remarkStr)){

                // The stored remark must be exactly two CRLF-separated lines, the first holding
                // the 车牌号: prefix and the code; anything else leaves the code empty and the
                // vehicle section untouched. Example: "车牌号:A1\r\nnote" gives code A1 and remark
                // note.
                String[] remarks = remarkStr.split("\r\n");
                if(remarks.length==2)
                {
                    vehicleCode = remarks[0].replace("车牌号:","");
                    remark = android.text.TextUtils.join("",Arrays.copyOfRange(remarks,1,remarks.length));
                }
            }

            if(!TextUtils.isEmptyOrOnlyWhiteSpace(vehicleCode)){
                findViewById(R.id.layout_vehicle_code).setVisibility(View.VISIBLE);
                InputView vehicleInputView = (InputView) getView(R.id.vehicle_code_input_view);
                CheckBox chkIsNew = (CheckBox) findViewById(R.id.chkIsNew);
                chkIsNew.setVisibility(View.INVISIBLE);
                final CheckBox chkIsSanLunChe = (CheckBox) findViewById(R.id.chkIsSanLunChe);
                // The 三轮车 value shows the checked, disabled checkbox instead of the plate input;
                // any other code fills the plate input and disables it.
                if("三轮车".equals(vehicleCode)){
                    chkIsSanLunChe.setVisibility(View.VISIBLE);
                    chkIsSanLunChe.setChecked(true);
                    chkIsSanLunChe.setEnabled(false);
                    vehicleInputView.setVisibility(View.GONE);
                }else{
                    chkIsSanLunChe.setVisibility(View.GONE);
                    vehicleInputView.setVisibility(View.VISIBLE);
                    vehicleInputView.updateNumber(vehicleCode);
                    vehicleInputView.setEnabled(false);
                }
               // Replaces the mark text with only the remark line, dropping the plate line.
               edtMark.setText(remark);
            }
        }
    }
}
