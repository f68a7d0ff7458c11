/*
 * Shows the logged-in user's profile and links to editing it, changing the password, the QR page
 * and identity verification. onCreate loads the account by the last login's account ID and then
 * its person record, and finishes with a toast if either is missing. onResumeNow reads the person
 * again, fills the text fields and head image, and loads the verified ID list asynchronously. The
 * head image is redrawn when SyncServiceDwonCustomerImage broadcasts, and onDestroy unregisters
 * that receiver. A successful photo panel result shows its first photo in the head view.
 */
package net.fentalio.vsfa.v030v.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.QRCode;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v109v.jmlb.setting.IdentityVerificationListActivity;
import net.fentalio.vsfa.v109v.jmlb.setting.TS115_IdentityVerificationEntity;

public class MyDetailInfoActivity extends VSfaBaseActivity implements View.OnClickListener {
    /**
     * Loaded once in onCreate, where the activity finishes if it is null.
     */
    private MS01_AccountEntity accountEntity;
    /**
     * Read again in each onResumeNow, so changes saved elsewhere, such as on the update screen,
     * show on return.
     */
    private MS02_PersonEntity personEntity;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave the head view unchanged.
        if (resultCode != Activity.RESULT_OK){
            return;
        }
        // Only the first photo's original path is used; the rest of the list is ignored.
        PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
        List<PhotoPanelEntity> photoList = photoPanelArgs.PhotoList;
        if (photoList != null && !photoList.isEmpty()) {
            ImageUtils.setImageViewBitmap(findViewById(R.id.im_mydetal_head),
                    photoPanelArgs.PhotoList.get(0).getOriginalPath());

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLeft) {
            this.onBackPressed();
        } else if (id == R.id.btnRight) {
            startActivity(new Intent(this, UpdateMyDetailInfoActivity.class));
        } else if (id == R.id.btnUpdatePassword) {
            // The password screen is keyed by the last login user name, not by accountEntity.
            ChangePasswordActivity.start(VSfaConfig.getLastUserName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both lookups run before setContentView, so missing data ends the activity without
        // inflating the layout.
        accountEntity = new MS01_AccountEntity.Dao(this).getAccount(VSfaConfig.getLastLoginEntity().getAccountID());
        if (accountEntity == null) {
            LogEx.w("账户数据不存在", VSfaConfig.getLastLoginEntity().getAccountID());
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1599));
            finish();
            return;
        }

        personEntity = new MS02_PersonEntity.Dao(this).getPersonEntity(accountEntity.getPersonID());
        if (personEntity == null) {
            LogEx.w("员工档案数据不存在", accountEntity.getPersonID());
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1144));
            finish();
            return;
        }

        setContentView(R.layout.mydetailinfo);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_selfinfo);
        ((TextView) (findViewById(R.id.btnRight))).setText(R.string.label_update);
        findViewById(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnUpdatePassword).setOnClickListener(new OnNoRepeatClickListener(this));
        // The QR row opens WebActivity with the URL for this user's info, an empty title and all
        // three boolean display extras set to false.
        findViewById(R.id.layoutQr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", QRCode.getURL4MyInfo());
                intent.putExtra("title", "");
                intent.putExtra("是否启用全屏", false);
                intent.putExtra("是否隐藏标题栏", false);
                intent.putExtra("是否使用横屏显示", false);

                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters the image broadcast receiver registered in onResumeNow before the activity
        // is torn down.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    protected void onResumeNow() {
        // On a missing person record, the activity finishes and returns before any view is filled.
        if (accountEntity != null) {
            personEntity = new MS02_PersonEntity.Dao(this).getPersonEntity(accountEntity.getPersonID());
            if (personEntity == null) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1144));
                finish();
                return;
            }
        }

        ((TextView) findViewById(R.id.tv_accountName)).setText(accountEntity.getAccountName());
        ((TextView)findViewById(R.id.tv_detail_phone)).setText(personEntity.getPhone());
        ((TextView) findViewById(R.id.txvOrgName)).setText(CM01_LesseeCM.isEnableShowFullOrgNames()
                ? VSfaConfig.getLastLoginEntity().getOrgName4Display()
                : VSfaConfig.getLastLoginEntity().getOrgName());
        ((TextView) findViewById(R.id.txvNiceName)).setText(personEntity.getNiceName());
        ((TextView) findViewById(R.id.txvDuty)).setText(VSfaConfig.getCurrentDutyName());
        ((TextView) findViewById(R.id.tv_personName)).setText(personEntity.getPersonName());
        ((TextView) findViewById(R.id.txvEmail)).setText(personEntity.getEmail());

        ImageView headView = (ImageView) findViewById(R.id.im_mydetal_head);
        // Reads personEntity when tapped, so it shows the head image of the latest record loaded.
        headView.setOnClickListener(v-> ShowBigPicActivity.showImage(mContext, personEntity.getHeadImage()));
        // When the download service broadcasts, setImage is applied again, so an image fetched
        // after the first attempt still appears.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SyncServiceDwonCustomerImage.setImage(mContext, headView, personEntity.getHeadImage());
            }
        });
        // The first attempt to show the head image is made right away, without waiting for a
        // broadcast.
        SyncServiceDwonCustomerImage.setImage(mContext, headView, personEntity.getHeadImage());

        // The callback receives a possibly null list and fills the verification row when the load
        // completes.
        TS115_IdentityVerificationEntity.DAO.getValidIdCardListAsync(mContext, new Runnable1<List<KeyValueEntity>>() {
            @Override
            public void run(@Nullable List<KeyValueEntity> identityVerificationList) {
                // Shows the first entry's value, or an empty string when the list is null or
                // empty.
                getTextView(R.id.txvApprovalPersonName)
                        .setText(
                        identityVerificationList == null || identityVerificationList.isEmpty() ? ""
                                : identityVerificationList.get(0).getValue()
                );

                // The left icon shows whether any valid ID exists, and the right icon is a fixed
                // arrow indicator.
                getTextView(R.id.txvApprovalPersonName)
                        .setCompoundDrawablesWithIntrinsicBounds(
                                identityVerificationList == null || identityVerificationList.isEmpty() ? R.drawable.ic_idcard_no: R.drawable.ic_idcard_had,
                                0,
                                R.drawable.ic_right_indicator,
                                0
                        );

                ((View)getTextView(R.id.txvApprovalPersonName).getParent()).setOnClickListener(
                        new OnNoRepeatClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The whole parent row, not just the text, opens the identity
                                // verification list.
                                startActivity(new Intent(mContext, IdentityVerificationListActivity.class));
                            }
                        })
                );
            }
        });
    }

}
