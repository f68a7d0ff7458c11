/*
 * Fills the personal info card from local login data only: name, organization name, an optional
 * duty line, the head image and an ID card status icon. loadData makes no request of its own; it
 * just calls refreshViewData, which reads VSfaConfig's last login entity and the local person
 * record. initChildView wires three click targets. The status icon opens the identity verification
 * list through a no-repeat listener, the QR code icon opens a web page, and the card content opens
 * the detail info screen.
 */
package net.fentalio.vsfa.v105v.report.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.CircleImageView;
import net.fentalio.vsfa.v003v.component.QRCode;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v030v.main.MS02_PersonEntity;
import net.fentalio.vsfa.v030v.main.MyDetailInfoActivity;
import net.fentalio.vsfa.v105v.report.BaseReportCardViewHolder;
import net.fentalio.vsfa.v109v.jmlb.setting.IdentityVerificationListActivity;
import net.fentalio.vsfa.v109v.jmlb.setting.TS115_IdentityVerificationEntity;

public class PersonalMyInfoCardViewHolder extends BaseReportCardViewHolder {
    private CircleImageView imgHead;
    private TextView txvInfo1;
    private ImageView imgStatus;
    private TextView txvInfo2;
    private TextView txvInfo3;

    public PersonalMyInfoCardViewHolder(Context context, ViewGroup parentContainer) {
        super(context, parentContainer);
    }

    @Override
    public int getContentViewLayoutResId() {
        return R.layout.card_personal_my_info;
    }

    @Override
    public void initChildView() {
        imgHead = (CircleImageView) findViewById(R.id.imgHead);
        txvInfo1 = (TextView) findViewById(R.id.txvInfo1);
        txvInfo2 = (TextView) findViewById(R.id.txvInfo2);
        txvInfo3 = (TextView) findViewById(R.id.txvInfo3);
        imgStatus = (ImageView) findViewById(R.id.imgStatus);
        imgStatus.setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(mContext, IdentityVerificationListActivity.class));
            }
        }));
        // The whole content view is the click target for toJumpDetails; imgStatus and imgQrCode
        // have their own listeners.
        getContentView().setOnClickListener(v -> toJumpDetails());
        findViewById(R.id.imgQrCode).setOnClickListener(v -> {
            Intent intent =new Intent(mContext, WebActivity.class);
            // The URL comes from QRCode.getURL4MyInfo. The title is empty and the three display
            // flags are all passed as false.
            intent.putExtra("url", QRCode.getURL4MyInfo());
            intent.putExtra("title","");
            intent.putExtra("是否启用全屏", false);
            intent.putExtra("是否隐藏标题栏", false);
            intent.putExtra("是否使用横屏显示", false);
            mContext.startActivity(intent);
        });
    }

    @Override
    public void loadData() {
        refreshViewData();
    }

    @Override
    public void refreshViewData() {
        txvInfo1.setText(VSfaConfig.getLastLoginEntity().getPersonName());
        txvInfo2.setVisibility(View.VISIBLE);
        // The lessee setting isEnableShowFullOrgNames decides whether the display form of the
        // organization name or the plain one is shown.
        txvInfo2.setText(CM01_LesseeCM.isEnableShowFullOrgNames() ?
                                                 VSfaConfig.getLastLoginEntity().getOrgName4Display():
                                                 VSfaConfig.getLastLoginEntity().getOrgName());
        // When no person record matches the login's PersonID, the duty line, the head image and
        // the image receiver are all skipped.
        MS02_PersonEntity mPersonEntity = new MS02_PersonEntity.Dao(mContext).getPersonEntity(VSfaConfig.getLastLoginEntity().getPersonID());
        if (mPersonEntity != null) {
            // The duty name line is shown only when this main-server setting is true. The second
            // argument is true in builds with either JMLMP dev flag set. Otherwise txvInfo3 keeps
            // the visibility it already has.
            if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableShowDutyNameAtMyInfoCardView",BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS)) {
                txvInfo3.setVisibility(View.VISIBLE);
                txvInfo3.setText(TextUtils.getString(R.string.label_duty_name) + VSfaConfig.getCurrentDutyName());
            }
            // reload the head image once the download service has fetched it
            SyncServiceDwonCustomerImage.registerReceiver(imgHead.hashCode(), new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Uses the person entity captured when refreshViewData ran, not a fresh
                    // lookup.
                    SyncServiceDwonCustomerImage.setImage(mContext, imgHead, mPersonEntity.getHeadImage());
                }
            });
            // Also applied at once, so the view does not wait for a broadcast. The receiver is
            // keyed by imgHead.hashCode(), so repeated refreshes register under the same key.
            SyncServiceDwonCustomerImage.setImage(mContext, imgHead, mPersonEntity.getHeadImage());

        }
        TS115_IdentityVerificationEntity.DAO.getValidIdCardListAsync(mContext, new Runnable1<List<KeyValueEntity>>() {
            @Override
            public void run(List<KeyValueEntity> list) {
                // Null and empty lists both show the no-ID-card icon; any non-empty list shows the
                // had-ID-card icon.
                imgStatus.setImageResource(list != null && !list.isEmpty() ? R.drawable.ic_idcard_had : R.drawable.ic_idcard_no);
            }
        });
    }

    @Override
    public void toJumpDetails() {
        mContext.startActivity(new Intent(mContext, MyDetailInfoActivity.class));
    }
}
