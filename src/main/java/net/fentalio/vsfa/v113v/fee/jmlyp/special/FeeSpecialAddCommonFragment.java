/*
 * Drives the common-information tab of the fee agreement: it shows the dealer name and contact
 * phone from the shared model, writes valid phone edits back, and captures a handwritten signature
 * whose file path is kept in the model and shown in the image view.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp.special;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.widget.ImageView;

import net.fentalio.framework.utils.CheckUtils;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment3;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v113v.fee.jmlyp.HandwritingActivity;

public class FeeSpecialAddCommonFragment extends VSfaBaseFragment3<FeeSpecialAddModel>
{

    @Override
    public int getLayoutResId()
    {
        return R.layout.work_fee_add_jml2_special_common;
    }

    @Override
    protected void initModelAsync(Bundle bundle)
    {
    }

    @Override
    public void initDefaultView() {
        // A RESULT_OK reply carrying data stores the returned signature path in the model and
        // shows it; any other result leaves the previous signature in place.
        getView(R.id.layoutSignature).setOnClickListener(v -> startActivityForResult(new Intent(requireContext(), HandwritingActivity.class), (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                final String imagePath = data.getStringExtra("HandwritingImageAbsolutePath");
                requireDataModel().mHandwritingImagePath = imagePath;
                ImageUtils.setImageViewBitmap(getImageView(R.id.imgSignature), imagePath);
            }
        }));
    }

    @Override
    public void onDestroy()
    {
        // Unregisters the receiver that showSignatureImage may have registered for this fragment.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onModelReady() {
        getTextView(R.id.txvBlock).setText(requireDataModel().mSelectedDealerName);
        getTextView(R.id.edtCustomerTel).setText(requireDataModel().getContactorPhoneOrTel());
        getTextView(R.id.edtCustomerTel).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(final Editable s) {
                // Only text that passes the phone check is written to the model; invalid text
                // shows a toast and the model keeps its last valid value.
                if(!CheckUtils.isPhoneNumber(s.toString())){
                    ToastEx.showLong(TextUtils.getString(R.string.p1316));
                }else {
                    requireDataModel().setContactorPhoneOrTel(String.valueOf(s));
                }
            }
        });
        showSignatureImage();
    }

    protected void showSignatureImage()
    {
        final ImageView imgSignature = getImageView(R.id.imgSignature);
        final String imagePath = requireDataModel().mHandwritingImagePath;
        // With no signature path nothing is shown or registered; otherwise the receiver reruns
        // this method on each broadcast so the image is set again.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(imagePath)) {
            SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    showSignatureImage();
                }
            });
            SyncServiceDwonCustomerImage.setImage(mFragment.getContext(), imgSignature, imagePath);
        }
    }
}
