/*
 * A clock-in screen that also requires a vehicle plate. The plate is kept in VSfaConfig's
 * user-input vehicle number rather than in a field. A popup plate keyboard on an InputView clears
 * that value on every edit and sets it only when the plate is complete. A tricycle checkbox
 * instead stores the fixed marker "三轮车" and hides the plate input. Saving is refused while the
 * value is blank, and the saved remark is prefixed with the plate.
 */
package net.fentalio.vsfa.v108v.proof;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;

import com.parkingwang.keyboard.KeyboardInputController;
import com.parkingwang.keyboard.OnInputChangedListener;
import com.parkingwang.keyboard.PopupKeyboard;
import com.parkingwang.keyboard.engine.NumberType;
import com.parkingwang.keyboard.view.InputView;

import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v108v.proof.entity.MS135_ClockOutRecordEntity;

/**
 * 需输入车牌号的考勤打卡界面
 */
public class WorkProofIn4VehicleActivity extends WorkProofInActivity {
    private PopupKeyboard mPopupKeyboard;

    @Override
    protected boolean checkIsCanSave() {
        // 车牌号必须已输入
        if(TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getUserInputVehicleNumber())){
            ToastEx.show(TextUtils.getString(R.string.p1523));
            return false;
        }
        // The plate is checked before the base class's own checks.
        return super.checkIsCanSave();
    }

    private void initPopupKeyboard() {
        findViewById(R.id.layout_vehicle_code).setVisibility(View.VISIBLE);
        final CheckBox ckbIsNew = findViewById(R.id.chkIsNew);
        final InputView mInputView = (InputView) getView(R.id.vehicle_code_input_view);
        final CheckBox ckbIsSanLunChe = findViewById(R.id.chkIsSanLunChe);
        ckbIsSanLunChe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Cleared first, so unchecking the tricycle box without a completed plate leaves
                // no value.
                VSfaConfig.setUserInputVehicleNumber(null);
                if(isChecked){
                    // New energy cannot apply to a tricycle, so that box is forced off and
                    // disabled.
                    mPopupKeyboard.dismiss(mActivity);
                    ckbIsNew.setChecked(false);
                    ckbIsNew.setEnabled(false);
                    mInputView.setVisibility(View.GONE);
                    VSfaConfig.setUserInputVehicleNumber("三轮车");
                }else{
                    ckbIsNew.setEnabled(true);
                    mInputView.setVisibility(View.VISIBLE);
                    // Restores the typed plate only if the input holds a complete number.
                    if(mInputView.isCompleted()){
                        VSfaConfig.setUserInputVehicleNumber(mInputView.getNumber());
                    }
                }
            }
        });
        // The keyboard is attached to the input before its controller is configured below.
        mPopupKeyboard.attach(mInputView, WorkProofIn4VehicleActivity.this);
        mPopupKeyboard.getController()
                .setDebugEnabled(true)
                .addOnInputChangedListener(new OnInputChangedListener() {
                    @Override
                    public void onChanged(String number, boolean isCompleted) {
                        // Any edit invalidates the stored plate until onCompleted sets it again.
                        VSfaConfig.setUserInputVehicleNumber(null);
                    }

                    @Override
                    public void onCompleted(String number, boolean isAutoCompleted) {
                        VSfaConfig.setUserInputVehicleNumber(number);
                        mPopupKeyboard.dismiss(mActivity);
                    }
                })
                .setSwitchVerify(true)
                .bindLockTypeProxy(new KeyboardInputController.ButtonProxyImpl(ckbIsNew) {
                    @Override
                    public void onNumberTypeChanged(boolean isNewEnergyType) {
                        ckbIsNew.setChecked(isNewEnergyType);
                    }
                });
        // Restores an earlier value. The marker re-checks the tricycle box, whose listener then
        // hides the input. A plate is put back into the input after the new-energy box has been
        // checked if the plate is detected as new energy.
        if(isSanLunChe()){
            ckbIsSanLunChe.setChecked(true);
        }else if(!TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getUserInputVehicleNumber())){
            if(NumberType.detect(VSfaConfig.getUserInputVehicleNumber()) == NumberType.NEW_ENERGY){
                ckbIsNew.setChecked(true);
            }
            mInputView.updateNumber(VSfaConfig.getUserInputVehicleNumber());
        }
    }

    private boolean isSanLunChe() {
        // A tricycle is recognised only by the marker string stored as the vehicle number.
        return "三轮车".equals(VSfaConfig.getUserInputVehicleNumber());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, so any onReceivedValidLocation call during base setup
        // finds it and sets the province instead of skipping it.
        mPopupKeyboard = new PopupKeyboard(WorkProofIn4VehicleActivity.this);
        super.onCreate(savedInstanceState);

        initPopupKeyboard();

        // The work type row is hidden here, which is why checkIsCanSave_CheckTheWorkType always
        // passes in this screen.
        if(CM01_LesseeCM.isEnableSelectWorkTypeInProof()&& getWorkProofMenuEntity().getIsShowWorkType())
        {
            getView(R.id.layoutType).setVisibility(View.GONE);
        }

    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        if(location != null && mPopupKeyboard != null){
            // Passes the located province name to the keyboard engine.
            mPopupKeyboard.getKeyboardEngine().setLocalProvinceName(location.getProvince());
        }
        super.onReceivedValidLocation(sender, location);
    }
    @NonNull
    @Override
    protected MS135_ClockOutRecordEntity saveData_getProofEntity() {
        MS135_ClockOutRecordEntity entity = super.saveData_getProofEntity();
        // The remark becomes "车牌号:" plus the plate, a CRLF, then the original remark. For a
        // tricycle the prefix is dropped, giving "三轮车", CRLF, remark.
        String mark = String.format("%s%s\r\n%s",isSanLunChe()?"":"车牌号:",VSfaConfig.getUserInputVehicleNumber(),entity.getRemark());
        entity.setRemark(mark);
        return entity;
    }

    /**
     * Always passes, matching the hidden work type row.
     */
    @Override
    protected boolean checkIsCanSave_CheckTheWorkType(){
        return true;
    }
}
