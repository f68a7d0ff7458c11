/*
 * Shows a read-only detail screen for one account-add record that AccountAddDetailModel loads.
 * Once the model is ready, onModelReady copies each field of the record into the layout and locks
 * the edit fields. It also shows or hides optional rows based on tenant settings and the record's
 * duty name. Each of the three photos is looked up first as a local file, then through
 * VSfaConfig.getImageSDFile, and otherwise downloaded, with a receiver keyed by the ImageView's
 * hash code that retries the lookup when the download broadcast arrives. onDestroy unregisters
 * those receivers with the same hash-code keys.
 */
package net.fentalio.vsfa.v122v.account.add;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemStatus;
import net.fentalio.vsfa.v122v.account.AccountAddRecordStatusName;

public class AccountAddDetailActivity extends VSfaBaseActivity3<AccountAddDetailModel>
{
    /**
     * Bundle key for the record TID given by the caller; AccountAddDetailModel reads it in
     * initModelAsync.
     */
    public static final String EXTRA_KEY_STR_TABLE_TID="TID";

    /**
     * A blank path leaves the view unchanged. Otherwise the normalized path is tried as a file,
     * then as the SD image file, and only if both are missing does a download start. The receiver
     * then tags the view and calls this method again, so the tag limits retries to one round.
     */
    private void ImageUtils_setImageView(@NonNull final ImageView imageView, @Nullable final String picPath){
        if (TextUtils.isEmptyOrOnlyWhiteSpace(picPath)){
            return;
        }
        // Backslashes become forward slashes so a Windows-style path can be used as a file path.
        String fixPath = picPath.replace("\\","/");
        File imgFile = new File(TextUtils.valueOfNoNull(fixPath));

        if (imgFile.exists() && !imgFile.isDirectory()) {
            ImageUtils.setImageViewBitmap(imageView,imgFile.getAbsolutePath());
        } else {
            File imageSDFile = VSfaConfig.getImageSDFile(fixPath);
            if (imageSDFile.exists() && !imageSDFile.isDirectory()) {
                ImageUtils.setImageViewBitmap(imageView,imageSDFile.getAbsolutePath());
            } else {
                // Only the download receiver sets the tag. A non-null tag therefore means the
                // download has finished but neither file exists, and returning here stops an
                // endless download loop.
                if (imageView.getTag() != null){ //如果已经下载过了，就不在下载了
                    LogEx.e(mContext.getClass().getSimpleName(),"ImageUtils_setImageView","居然出现已经接到图片下载成功的通知后,再去找对应的图片,居然还是找不到的情况.","picPath=",picPath);
                    return;
                }
                SyncServiceDwonCustomerImage.startDownloadImage(mContext,picPath);

                // The key imageView.hashCode() is what onDestroy uses to unregister. The retry
                // passes the raw picPath again, so it is normalized the same way.
                SyncServiceDwonCustomerImage.registerReceiver(imageView.hashCode(), new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent downloadImageintent) {
                        imageView.setTag("HadDownloaded");
                        ImageUtils_setImageView(imageView,picPath);
                    }
                });
            }
        }
    }

    @Override
    public int getLayoutResId(){
        return R.layout.activity_account_detail;
    }

    @Override
    public void initDefaultView(){
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_account_add_detail);
        // The right-hand button is hidden because this screen only views the record.
        getTextView(R.id.btnRight).setVisibility(View.GONE);
    }

    private void makeEditTextReadOnly(int edtResId){
        ViewUtils.makeEditTextReadOnly(getView(edtResId));
    }

    @Override
    protected void onDestroy() {
        // Every photo view is unregistered by the hash code used when its receiver was registered,
        // whether or not a download was started for it.
        SyncServiceDwonCustomerImage.unregisterReceiver(getImageView(R.id.imgPhoto01).hashCode());
        SyncServiceDwonCustomerImage.unregisterReceiver(getImageView(R.id.imgPhoto02).hashCode());
        SyncServiceDwonCustomerImage.unregisterReceiver(getImageView(R.id.imgPhoto03).hashCode());
        super.onDestroy();
    }

    @Override
    public void onModelReady(){
        // Both guards leave the screen unfilled when there is no model or no record, for example
        // when the GetByID reply had no Account.
        if(getDataModel() == null){return;}
        final AccountAddDetailModel.AccountAddDetailData item = getDataModel().getAccountAddDetailData();
        if(item == null){return;}
        ImageUtils_setImageView(getImageView(R.id.imgPhoto03), item.SCPhotoUrl);
        // Each click handler captures item, so the large viewer opens the same path that filled
        // the thumbnail.
        findViewById(R.id.btnTakePhoto3).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                ShowBigPicActivity.showImage(mContext, item.SCPhotoUrl);
            }
        }));
        ImageUtils_setImageView(getImageView(R.id.imgPhoto01), item.IDCardPhotoUrl);
        findViewById(R.id.btnTakePhoto1).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                ShowBigPicActivity.showImage(mContext, item.IDCardPhotoUrl);
            }
        }));
        getTextView(R.id.edtName).setText(item.NickName);
        makeEditTextReadOnly(R.id.edtName);
        getTextView(R.id.edtPersonName).setText(item.PersonName);
        makeEditTextReadOnly(R.id.edtPersonName);
        getTextView(R.id.edtIdCardNumber).setText(item.IDCard);
        makeEditTextReadOnly(R.id.edtIdCardNumber);
        getTextView(R.id.edtPhone).setText(item.Phone);
        makeEditTextReadOnly(R.id.edtPhone);
        getTextView(R.id.txvSelectOrg).setText(item.DealerName);
        // Clearing the hint and compound drawables makes the selector-style TextViews read as
        // plain labels; the same three calls repeat for each selection field below.
        getTextView(R.id.txvSelectOrg).setHint(null);
        getTextView(R.id.txvSelectOrg).setCompoundDrawables(null,null,null, null);
        getTextView(R.id.txvModelName).setText(item.RoleName);
        getTextView(R.id.txvModelName).setHint(null);
        getTextView(R.id.txvModelName).setCompoundDrawables(null,null,null, null);
        // The role row and the sibling after it (offset 1) follow the tenant setting for role
        // selection; both are given the same visibility.
        ViewUtils.getSiblingView((View) getView(R.id.txvModelName).getParent(), 1).setVisibility(CM01_LesseeCM.isAccountAddNeedSelectRole()?View.VISIBLE:View.GONE);
        ((View) getView(R.id.txvModelName).getParent()).setVisibility(CM01_LesseeCM.isAccountAddNeedSelectRole()?View.VISIBLE:View.GONE);
        getTextView(R.id.txvName).setText(item.DutyName);
        getTextView(R.id.txvName).setHint(null);
        getTextView(R.id.txvName).setCompoundDrawables(null,null,null, null);
        // The belong-person row and the sibling before it are only ever made visible here. When
        // the setting is off they keep the visibility the layout gives them.
        if(CM01_LesseeCM.isAccountAddNeedSelectPersonBelong()) {
            ViewUtils.getSiblingView((View) getView(R.id.txvBelongPerson).getParent(), -1).setVisibility(View.VISIBLE);
            ((View) getView(R.id.txvBelongPerson).getParent()).setVisibility(View.VISIBLE);
            getTextView(R.id.txvBelongPerson).setText(item.BelongName);
            getTextView(R.id.txvBelongPerson).setHint(null);
            getTextView(R.id.txvBelongPerson).setCompoundDrawables(null, null, null, null);
        }
        getTextView(R.id.txvType).setText(item.RecruitTypeName);
        getTextView(R.id.txvType).setHint(null);
        getTextView(R.id.txvType).setCompoundDrawables(null,null,null, null);
        // Bank name, opening bank and entry address rows appear only for duties matched by
        // isDutyHSYDsByName. In the else branch the sibling two before the bank name is set
        // INVISIBLE, so it keeps its space, while the address rows are collapsed with GONE.
        if(CM01_LesseeCM.isDutyHSYDsByName(item.DutyName)) {
            ViewUtils.getSiblingView(getView(R.id.edtBankCardName), -2).setVisibility(View.VISIBLE);
            getTextView(R.id.edtBankCardName).setText(TextUtils.valueOfNoNull(item.BankName));
            makeEditTextReadOnly(R.id.edtBankCardName);
            ((View) getView(R.id.edtAddress).getParent()).setVisibility(View.VISIBLE);
            getTextView(R.id.edtAddress).setText(TextUtils.valueOfNoNull(item.OpeningBankName));
            makeEditTextReadOnly(R.id.edtAddress);
            ViewUtils.getSiblingView(getView(R.id.layoutAddress), -1).setVisibility(View.VISIBLE);
            getView(R.id.layoutAddress).setVisibility(View.VISIBLE);
            // Shows the full tree path of EntryAddressKey under tree key "C407", as built by
            // SCM05_LesseeTreeKey.
            getTextView(R.id.txvAddress).setText(SCM05_LesseeTreeKey.getFullTreeNodePathDisplayString("C407", item.EntryAddressKey));
            getTextView(R.id.txvAddress).setHint(null);
            getTextView(R.id.txvAddress).setCompoundDrawables(null,null,null, null);
        }else {
            ViewUtils.getSiblingView(getView(R.id.edtBankCardName), -2).setVisibility(View.INVISIBLE);
            ((View) getView(R.id.edtAddress).getParent()).setVisibility(View.GONE);
            ViewUtils.getSiblingView(getView(R.id.layoutAddress), -1).setVisibility(View.GONE);
            getView(R.id.layoutAddress).setVisibility(View.GONE);
        }
        ImageUtils_setImageView(getImageView(R.id.imgPhoto02), item.BankCardPhotoUrl);
        findViewById(R.id.btnTakePhoto2).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                ShowBigPicActivity.showImage(mContext, item.BankCardPhotoUrl);
            }
        }));
        getTextView(R.id.edtBankCardNumber).setText(item.BankCardNO);
        makeEditTextReadOnly(R.id.edtBankCardNumber);
        getTextView(R.id.edtRemark).setText(TextUtils.valueOfNoNull(item.ApplyRemark));
        makeEditTextReadOnly(R.id.edtRemark);
        getView(R.id.line1).setVisibility(View.VISIBLE);
        getView(R.id.layoutInfo1).setVisibility(View.VISIBLE);
        getTextView(R.id.txvMakerPersonName).setText(TextUtils.valueOfNoNull(item.MakerPersonName));
        getTextView(R.id.txvMakerDateTime).setText(TextUtils.valueOfNoNull(item.MakerDateTime));
        {
            getView(R.id.line2).setVisibility(View.VISIBLE);
            getView(R.id.layoutApprovalInfo).setVisibility(View.VISIBLE);
            getTextView(R.id.txvApprovalPersonName).setText(TextUtils.valueOfNoNull(item.ApprovalPersonName));
            getTextView(R.id.txvApprovalDateTime).setText(TextUtils.valueOfNoNull(item.ApprovalDateTime));
        }
        final TextView txvStatus = getTextView(R.id.txvStatus);
        // valueOfNoNull keeps a null StatusKey out of the string switch, which would otherwise
        // throw. For example, "01" gives the "visiting" style and no approval block, and "02" and
        // "03" both give "needDelivered". Any other value gives "hadVisit" and shows the approval
        // remark when it is not blank.
        switch (TextUtils.valueOfNoNull(item.StatusKey))
        {
            case "01":
                new CustomerListItemStatus().initView_Status(txvStatus, "visiting");
                getView(R.id.line2).setVisibility(View.GONE);
                getView(R.id.layoutApprovalInfo).setVisibility(View.GONE);
                break;
            case "03":
                new CustomerListItemStatus().initView_Status(txvStatus, "needDelivered");
                break;
            case "02":
                new CustomerListItemStatus().initView_Status(txvStatus, "needDelivered");
                break;
            default:
                new CustomerListItemStatus().initView_Status(txvStatus, "hadVisit");
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.Remark)){
                    getView(R.id.layoutRemark).setVisibility(View.VISIBLE);
                    getTextView(R.id.txvApprovalRemark).setText(TextUtils.valueOfNoNull(item.Remark));
                }
                break;
        }
        // After initView_Status styles the view, its background is removed and its text is
        // replaced with the operation name and the status name looked up from StatusKey, joined by
        // " - ".
        txvStatus.setBackgroundDrawable(null);
        txvStatus.setText(String.format("%s - %s", item.OperationName,AccountAddRecordStatusName.getByKey(item.StatusKey)));
    }
}
