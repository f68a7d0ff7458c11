/*
 * Lets the user pick a companion person by scanning a QR code. The scan button opens the scanner
 * activity. On a successful scan, the decoded JSON becomes QR data. Its person ID, name and
 * customer ID, together with the "only plan" checkbox state, are written into the shared
 * InterfaceDownCustomer4WorkType05 singleton. The host activity then finishes with RESULT_OK, and
 * its caller reads the selection from that singleton.
 */
package net.fentalio.vsfa.v031v.worktemplate.wbysp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.zbar.lib.CaptureActivity;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v003v.component.QRCode;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;

public class WorkWithPersonSettingSelectByScanFragment extends VSfaBaseFragment
{
    private static final String TAG = "WorkWithPersonSettingSelectByScanFragment";
    @Override
    public View onCreateViewEx(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.work_with_person_select_by_scan,container,false);
        getView(R.id.btnScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScanClick();
            }
        });

        return view;
    }

    /**
     * Opens the scanner through the framework's listener-based startActivityForResult, so the scan
     * result arrives in the callback below rather than in the fragment's own onActivityResult.
     */
    private void onScanClick()
    {
        /** 打开扫描界 面扫描新条码 */     startActivityForResult(new Intent(getContext(),CaptureActivity.class),new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // ** 处理扫描结果
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                String strResult = QrScanHelper.onResult(0, resultCode, data);
                QRCode.QRData qrData = QRCode.getQRDataFromJSON(strResult);
                // When no QR data can be read from the scanned text, nothing is saved and the
                // screen stays open, so the user can scan again.
                if(qrData == null)
                {
                    return;
                }

                InterfaceDownCustomer4WorkType05.getInstance().setSelectPersonId(qrData.PersonID);
                InterfaceDownCustomer4WorkType05.getInstance().setSelectPersonName(qrData.PersonName);
                InterfaceDownCustomer4WorkType05.getInstance().setIsOnlyPlan(getCheckBox(R.id.chkSaveVisit).isChecked());
                InterfaceDownCustomer4WorkType05.getInstance().setSelectCustomerID(qrData.CustomerID);

                // The result is set only after all four values are stored, so the caller sees a
                // complete selection.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
    }

}
