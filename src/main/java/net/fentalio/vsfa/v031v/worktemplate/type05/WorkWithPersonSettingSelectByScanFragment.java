/*
 * Lets the user fill the work-with setting by scanning a QR code. The scan button opens
 * CaptureActivity, and its result is decoded by QrScanHelper and parsed into QRCode.QRData. A code
 * without a customer ID is treated as a person code: the JSON, person ID, name and only-plan
 * checkbox are stored in the InterfaceDownCustomer4WorkType05 singleton. A code with a customer ID
 * stores the JSON and that customer ID instead. In both cases the activity then finishes with
 * RESULT_OK.
 */
package net.fentalio.vsfa.v031v.worktemplate.type05;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zbar.lib.CaptureActivity;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v003v.component.QRCode;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;

public class WorkWithPersonSettingSelectByScanFragment  extends VSfaBaseFragment  {

    private static final String TAG = "WorkWithPersonSettingSelectByScanFragment";

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.work_with_person_select_by_scan, container, false);
        getView(R.id.btnScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScanClick();
            }
        });

        return mRootView;
    }

    private void onScanClick() {
        // The result arrives through the callback passed to startActivityForResult rather than
        // through an onActivityResult override.
        Intent intent = new Intent(getContext(), CaptureActivity.class);
        startActivityForResult(intent, new AvoidOnActivityResultListener() {

            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // A cancelled scan or missing data leaves the page open and the singleton
                // unchanged.
                if (Activity.RESULT_OK == resultCode && null != data) {
                    //处理扫描结果
                    String resultString = QrScanHelper.onResult(0, resultCode, data);

                    QRCode.QRData qrData = QRCode.getQRDataFromJSON(resultString);
                    // Text that does not parse as QR data is dropped without any message, and the
                    // page stays open.
                    if (qrData == null)
                        return;
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(qrData.CustomerID)) {
                        // 记录下 人员及扫描的二维码
                        InterfaceDownCustomer4WorkType05.getInstance().setScannedQRCodeJson(resultString);
                        InterfaceDownCustomer4WorkType05.getInstance().setSelectPersonId(qrData.PersonID);
                        InterfaceDownCustomer4WorkType05.getInstance().setSelectPersonName(qrData.PersonName);
                        // The only-plan flag is written only for person codes; the customer branch
                        // leaves the stored flag as it was.
                        InterfaceDownCustomer4WorkType05.getInstance().setIsOnlyPlan(getCheckBox(R.id.chkSaveVisit).isChecked());
                    } else {
                        // 记录下 客户及扫描的二维码
                        InterfaceDownCustomer4WorkType05.getInstance().setSelectCustomerIdScannedQRCodeJson(resultString);
                        InterfaceDownCustomer4WorkType05.getInstance().setSelectCustomerID(qrData.CustomerID);
                    }
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        });
    }

}
