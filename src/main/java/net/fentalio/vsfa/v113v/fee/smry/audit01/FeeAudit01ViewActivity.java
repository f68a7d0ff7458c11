/*
 * Shows one fee agreement for audit, reusing the fee edit screen but reading the agreement,
 * promotion, detail and picture data from FeeAudit01ViewModel's static fields. When the agreement
 * status is "01", an approval bar offers reject and pass buttons; after confirmation these send
 * status "02" or "03" through the model's audit web call. For any other status, an info bar shows
 * the status, the maker with the make time, and an optional remark instead. The getters read the
 * model's fields directly, so requestAsync has to have filled them before this activity is
 * created.
 */
package net.fentalio.vsfa.v113v.fee.smry.audit01;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.List;
import java.util.concurrent.Callable;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;
import net.fentalio.vsfa.v113v.fee.smry.FeeEditActivity;
import net.fentalio.vsfa.v113v.fee.smry.FeeViewActivity;
import net.fentalio.vsfa.v113v.fee.smry.TS110_FeeAgreementPromotionEntity;

public class FeeAudit01ViewActivity extends FeeEditActivity {
    @Override
    protected MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        // Returns the entity built by FeeAudit01ViewModel.requestAsync, not one held by this
        // activity.
        return FeeAudit01ViewModel.getMS174_FeeAgreementEntity();
    }

    @Override
    protected String getMS174_FeeAgreementTid() {
        // The TID is the AgreementID that was passed to requestAsync, so audit calls target the
        // same agreement that was loaded.
        return getMS174_FeeAgreementEntity().getTID();
    }

    @Override
    protected TS110_FeeAgreementPromotionEntity getTS110_FeeAgreementPromotionEntity() {
        // Yields only the first promotion record, or null when the model's list is unset or empty.
        return FeeAudit01ViewModel.getTS110_FeeAgreementPromotionEntity();
    }

    @Override
    protected List<TS68_FeeAgreementDtlEntity> getTS68_FeeAgreementDtlEntityList() {
        return FeeAudit01ViewModel.getTS68_FeeAgreementDtlEntityList();
    }

    @Override
    protected List<TS71_FeeAgreementPicEntity> getTS71_FeeAgreementPicEntityList() {
        return FeeAudit01ViewModel.getTS71_FeeAgreementPicEntityList();
    }

    /**
     * Shown only while the agreement awaits audit. Each button first opens a cancelable
     * confirmation dialog whose "no" button just closes it. Only the positive button calls the web
     * API, which on success finishes this activity with RESULT_OK.
     */
    private void initView_AuditBar(){
        getView(R.id.layoutApproval).setVisibility(isNeedAudit()?View.VISIBLE:View.GONE);
        getView(R.id.btnNoPass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new  AlertDialog.Builder(mActivity).setCancelable(true)
                        .setMessage(TextUtils.getString(R.string.f1034))
                        .setNegativeButton(R.string.answer_no, null)
                        .setPositiveButton(TextUtils.getString(R.string.label_text_NoPass), new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // Reject sends getFeeAuditStatusKey(false), which is "02" unless a
                                // subclass overrides it.
                                FeeAudit01ViewModel.invokeAuditWebApi(mContext,getMS174_FeeAgreementTid(),getFeeAuditStatusKey(false));
                            }
                        })
                        .create().show();
            }
        });
        getView(R.id.btnPass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new  AlertDialog.Builder(mActivity).setCancelable(true)
                        .setMessage(TextUtils.getString(R.string.f1054))
                        .setNegativeButton(R.string.answer_no, null)
                        .setPositiveButton(TextUtils.getString(R.string.c1010), new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // Pass sends getFeeAuditStatusKey(true), "03" by default.
                                FeeAudit01ViewModel.invokeAuditWebApi(mContext,getMS174_FeeAgreementTid(), getFeeAuditStatusKey(true));
                            }
                        })
                        .create().show();
            }
        });
    }

    /**
     * Maps the decision to the AgreementStatus code sent to the server; protected so subclasses
     * can supply different codes.
     */
    protected String getFeeAuditStatusKey(boolean pass) {
        return pass ? "03" : "02";
    }

    private void initView_StatusInfo(){
        // Visibility here is the inverse of the approval bar, so exactly one of the two bars is
        // shown.
        getView(R.id.layoutInfoBar).setVisibility(isNeedAudit()?View.GONE:View.VISIBLE);
        getTextView(R.id.txvFeeStatus).setText(getMS174_FeeAgreementEntity().getFeeStatusDisplayName());

        // Joins the maker name and the make time with two spaces, after reformatting the stored
        // date-time into the given year-month-day hour:minute pattern.
        getTextView(R.id.txvMakeInfo).setText(String.format("%s  %s",
                getMS174_FeeAgreementEntity().getMakerPersonName(),
                VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getMakerDateTime(),"yyyy年MM月dd日 HH:mm")));

        // A null, empty or whitespace-only remark hides the whole remark row (the text view's
        // parent) along with its divider line.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getMS174_FeeAgreementEntity().getOptRemark())) {
            ((View)(getTextView(R.id.txvFeeOptRemark).getParent())).setVisibility(View.GONE);
            getView(R.id.line_remark).setVisibility(View.GONE);
        }else{
            getTextView(R.id.txvFeeOptRemark).setText(getMS174_FeeAgreementEntity().getOptRemark());
            getView(R.id.line_remark).setVisibility(View.VISIBLE);
        }
    }

    protected boolean isNeedAudit(){
        // Status "01" marks an agreement still pending audit; any other value shows the read-only
        // info bar.
        return getMS174_FeeAgreementEntity().getFeeStatus().equals("01");
    }



    @Override
    public void onBackPressed() {
        // Finishes without calling super, so any back handling in FeeEditActivity is skipped and
        // no result is set.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2218));

        // Hides both right-hand title buttons that the inherited layout would otherwise show.
        getButton(R.id.BtnRRight2).setVisibility(View.GONE);
        getButton(R.id.BtnRRight1).setVisibility(View.GONE);

        initView_AuditBar();
        initView_StatusInfo();

        // Deferred until the root layout has a size. Then traversalView is applied to the whole
        // view tree, and the photo grid is wired so a tap opens the full-size viewer over
        // mTakedPhotoList at the tapped position.
        ViewUtils.runOnSizeReady(getView(R.id.MainRootLayout), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                FeeViewActivity.traversalView((ViewGroup)(getView(R.id.MainRootLayout)));

                ((GridView)getView(R.id.gridView1)).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id, PhotoPanelEntity entity) {
                        ShowBigPicActivity.showImage(mContext, mTakedPhotoList, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                            @Override
                            public String getImagePath(PhotoPanelEntity obj) {
                                // The viewer is given each photo's original path rather than any
                                // other path stored on the entity.
                                return obj.getOriginalPath();
                            }
                        });
                    }
                });
                return true;
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // Ignores the requested layout id and always inflates the audit layout, so the
        // superclass's own setContentView call gets this layout too.
        super.setContentView(R.layout.work_fee_view_smry_audit);
    }

    @Override
    protected void restoreData_FeeItemList() {
        // Rebuilds the selected fee items from the agreement detail rows. Null rows are skipped,
        // and each tree node is resolved by fee item id and name through the MS175 DAO. Each row's
        // count is recorded under its fee item id.
        for(TS68_FeeAgreementDtlEntity feeAgreementDtlEntity : getTS68_FeeAgreementDtlEntityList()){
            if(feeAgreementDtlEntity == null) continue;
            NLevelRecyclerTreeView.NLevelTreeNode treeNode = MS175_FeeItemEntity.DAO.getFeeItemNodeForRestoreOnly(mMS175_TidAndEntityMap, feeAgreementDtlEntity.getFeeItemID(), feeAgreementDtlEntity.getFeeItemName());
            mSelectedFeeItemList.add(treeNode);
            mFeeItemIdAndCountValueMap.put(feeAgreementDtlEntity.getFeeItemID(), feeAgreementDtlEntity.getCount());
        }
    }

    @Override
    protected void restoreData_PicList() {
        super.restoreData_PicList();
        // Sets the photo limit to the number of restored pictures; for example, three loaded
        // pictures give a limit of three.
        mImageMaxTakeCount = mTakedPhotoList.size();
    }

}
