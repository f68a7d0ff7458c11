/*
 * Draws two kinds of rows in one layout, fee agreements and assets, and convertView chooses
 * between them by the item's class. Rows are recycled, so each branch sets or hides the shared
 * views it relies on, such as btnAdd, whose text and listener differ by row type. Fee rows color
 * their status by code and show a responsible-person block built by
 * convertView_JMLMP_getBlockInfo. They also offer pay, pay-detail and one-key buttons, gated by
 * configuration, permission, status and work type. Asset rows show an extra action button that
 * opens a web page when isEnablePanDian is true. The fee-pay switch is read once and cached per
 * adapter.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.Intent;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.ColorUtils;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v103v.todayvisit.VisitStateColorConfig;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v120v.asset.MS184_AssetEntity;

public class FeeFragmentListAdapter extends BaseAdapterEx3<Object> {
    /**
     * Launches the pay and pay-detail screens; its context also backs the adapter.
     */
    private final AvoidOnActivityResultStarter mStarter;
    private final String mWorkRecordId;
    private final String mCustomerID;
    private final String mWorkTypeKey;

    /**
     * When true, fee numbers are prefixed by the customer name, e.g. name 'A' and number 'B' give
     * 'A(B)'; FeeFragment passes false.
     */
    private final boolean mIsNeedShowCustomerName;
    private final VisitStateColorConfig mVisitStateColorConfig = new VisitStateColorConfig();
    public FeeFragmentListAdapter(AvoidOnActivityResultStarter callingActivity, boolean isNeedShowCustomerName, String workRecordId, String workTypeKey, String customerID) {
        // Starts with no items; the list is supplied later through setOriginalItems.
        super(callingActivity.getContext(), R.layout.work_fee_listitem,null);
        mStarter = callingActivity;
        mIsNeedShowCustomerName = isNeedShowCustomerName;
        mWorkRecordId = workRecordId;
        mWorkTypeKey = workTypeKey;
        mCustomerID = customerID;
    }

    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull Object s) {
        // Items of any other class leave the recycled row as it was last drawn.
        if(s instanceof MS174_FeeAgreementEntity) {
            convertView_Fee(holder, (MS174_FeeAgreementEntity) s);
        }else if(s instanceof MS184_AssetEntity){
            convertView_Asset(holder, (MS184_AssetEntity) s);
        }
    }

    private void convertView_Asset(@NonNull ViewHolder holder, @NonNull MS184_AssetEntity item) {
        // Hides the fee-only parts so that a row last used for a fee agreement shows nothing
        // stale.
        holder.getView(R.id.layoutInfo3).setVisibility(View.GONE);
        holder.getView(R.id.layoutInfo1).setVisibility(View.GONE);
        holder.getTextView(R.id.btnAdd).setVisibility(View.GONE);
        // Restores the default label before the isEnablePanDian branch may replace it.
        holder.getTextView(R.id.btnAdd).setText(TextUtils.getString(R.string.z2046));
        holder.getView(R.id.btnDetails).setVisibility(View.GONE);
        holder.getView(R.id.btnOneKey).setVisibility(View.GONE);
        ((View)holder.getTextView(R.id.txvFeeDuiXianType).getParent()).setVisibility(View.GONE);
        holder.getTextView(R.id.txvNumber).setText(String.format(TextUtils.getString(R.string.z1162),item.getAssetNumber()));
        holder.getTextView(R.id.txvStatus).setText(item.getStatusFinalDisplayText());
        // Assets always use the 'visiting' text and border colors, whatever their status text
        // says.
        holder.getTextView(R.id.txvStatus).setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("visiting"));
        holder.getTextView(R.id.txvStatus).setBackgroundDrawable(ColorUtils.generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("visiting")));
        holder.getTextView(R.id.txvDate).setText(String.format("%s~%s", VSfaInnerClock.getNewPatternFromDBDateTime(item.getLaunchDate(), "yyyy年MM月dd日"), VSfaInnerClock.getNewPatternFromDBDateTime(item.getEndDate(), "yyyy年MM月dd日")));
        // When enabled, the status badge gives way to the action button. The page URL is built by
        // getWebServiceUrl with the customer ID, then the work record ID and the asset TID are
        // added as extra query parameters.
        if(item.isEnablePanDian()) {
            holder.getTextView(R.id.txvStatus).setVisibility(View.GONE);
            holder.getTextView(R.id.btnAdd).setText(TextUtils.getString(R.string.z2219));
            holder.getView(R.id.btnAdd).setVisibility(View.VISIBLE);
            holder.getView(R.id.btnAdd).setOnClickListener(view -> {
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/Asset/Asset.dist/#/pages/add/add", mCustomerID) + "&WorkRecordID=" + mWorkRecordId + "&TID=" + item.getTID());
                mContext.startActivity(intent);
            });
        }else {
            holder.getTextView(R.id.txvStatus).setVisibility(View.VISIBLE);
            holder.getView(R.id.btnAdd).setVisibility(View.GONE);
            // Clearing the listener keeps a recycled button from firing an earlier row's action.
            holder.getView(R.id.btnAdd).setOnClickListener(null);
        }
    }

    private void convertView_Fee(@NonNull ViewHolder holder, @NonNull MS174_FeeAgreementEntity item) {
        holder.getTextView(R.id.txvNumber).setText(mIsNeedShowCustomerName ? String.format("%s(%s)", item.getCustomerName(), item.getFeeNumber()) : item.getFeeNumber());
        holder.getTextView(R.id.txvStatus).setText(item.getFeeStatusDisplayName());
        holder.getTextView(R.id.txvDate).setText(String.format("%s~%s", VSfaInnerClock.getNewPatternFromDBDateTime(item.getStartDate(), "yyyy年MM月dd日"), VSfaInnerClock.getNewPatternFromDBDateTime(item.getEndDate(), "yyyy年MM月dd日")));

        // Made visible again because an asset row with isEnablePanDian hides it.
        holder.getTextView(R.id.txvStatus).setVisibility(View.VISIBLE);
        // Codes 01 and 02 take the 'visiting' colors, 04 and 05 take 'needDelivered', and 03 and
        // 06 through 08 take 'hadDelivered'; any other code leaves the colors as the recycled row
        // had them.
        switch (item.getFeeStatus()){
            case "01":
            case "02":
                holder.getTextView(R.id.txvStatus).setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("visiting"));
                holder.getTextView(R.id.txvStatus).setBackgroundDrawable(ColorUtils.generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("visiting")));
                break;
            case "04":
            case "05":
                holder.getTextView(R.id.txvStatus).setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("needDelivered"));
                holder.getTextView(R.id.txvStatus).setBackgroundDrawable(ColorUtils.generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("needDelivered")));
                break;
                
            case "03":
            case "06":
            case "07":
            case "08":
                holder.getTextView(R.id.txvStatus).setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("hadDelivered"));
                holder.getTextView(R.id.txvStatus).setBackgroundDrawable(ColorUtils.generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("hadDelivered")));
                break;
            default:
                break;
        }

        CharSequence jmlmpBlockInfo = convertView_JMLMP_getBlockInfo(item);
        // Null or blank block info, as when no block is bound to the agreement, hides the whole
        // third info line.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(jmlmpBlockInfo)){
            holder.getView(R.id.layoutInfo3).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.txvLabel3).setText(TextUtils.getString(R.string.text_Person_charge));
            holder.getTextView(R.id.txvInfo3).setText(jmlmpBlockInfo);
        }else {
            holder.getView(R.id.layoutInfo3).setVisibility(View.GONE);
        }

        if(isNeedShowFeePay()) {
            boolean isCanPayFromStatus = item.isStatusCanPay();
            // True when nobody is recorded as this month's pay applicant, that is, the person ID
            // is blank.
            boolean isMySelfFeeRequest = TextUtils.isEmptyOrOnlyWhiteSpace(item.getCurrentMonthPayApplyPersonID());
            // Defaults to true when the key is missing on both servers, which lets work type 02
            // skip the same-dealer check.
            boolean theSameDealer = CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoCheckTheSameDealer", true);

            // Shown only if the status allows paying, the month has no applicant or its pay status
            // is 04, and the work type is 04, or 02 with the dealer check passed. E.g. a payable
            // status, a blank applicant, work type 02 and the default config: shown; work type 03:
            // hidden.
            boolean show = isCanPayFromStatus
                    && (isMySelfFeeRequest || "04".equals(item.getCurrentMonthPayStatusKey()))
                    && (("02".equals(mWorkTypeKey)
                    && (theSameDealer || item.isTheSameDealer())) || "04".equals(mWorkTypeKey));
            holder.getView(R.id.btnAdd).setVisibility(show ? View.VISIBLE : View.GONE);
            holder.getTextView(R.id.btnAdd).setText(TextUtils.getString(R.string.z2046)); // an asset row drawn here before may have left its own word
            holder.getView(R.id.btnAdd).setOnClickListener(!show ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, FeePayActivity.class);
                    intent.putExtra("MS174_ID", item.getTID());
                    intent.putExtra("WorkRecodID", mWorkRecordId);
                    mStarter.startActivityForResult(intent,null);
                }
            });

            // The details button appears only when paying is not offered and this month's
            // applicant is the logged-in person, so the two buttons are never visible together.
            boolean isMyPayApply = !show && item.getCurrentMonthPayApplyPersonID().equals(VSfaConfig.getLastLoginEntity().getPersonID());
            holder.getView(R.id.btnDetails).setVisibility(isMyPayApply ? View.VISIBLE : View.GONE);

            holder.getView(R.id.btnDetails).setOnClickListener(!isMyPayApply ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, FeePayDetailActivity.class);
                    intent.putExtra("MS174_ID", item.getTID());
                    mStarter.startActivityForResult(intent,null);
                }
            });

            // Pay-status details appear when the agreement is payable and someone has already
            // applied this month.
            boolean isShowDuiXianInfo = isCanPayFromStatus && !isMySelfFeeRequest;
            ((View)holder.getTextView(R.id.txvFeeDuiXianType).getParent()).setVisibility(isShowDuiXianInfo?View.VISIBLE:View.GONE);
            if(isShowDuiXianInfo) {
                holder.getTextView(R.id.txvLabel2).setText(TextUtils.getString( R.string.z2045));
                holder.getTextView(R.id.txvFeeDuiXianType).setText(String.format(TextUtils.getString( R.string.z1084), item.getCurrentMonthPayStatusName()));
                // getTextSize returns pixels, so the size is set in px units to match
                // txvFeeDuiXianType exactly instead of being scaled again.
                holder.getTextView(R.id.txvTotalAmount).setTextSize(TypedValue.COMPLEX_UNIT_PX,holder.getTextView(R.id.txvFeeDuiXianType).getTextSize());
                holder.getTextView(R.id.txvTotalAmount).setTextColor(ResourceUtils.getColor(R.color.secondary_text));
                holder.getTextView(R.id.txvTotalAmount).setText(String.format(TextUtils.getString( R.string.z1074), item.getCurrentMonthPayTime()));
            }
        }else {
            // Without the fee-pay feature, both the pay button and the pay-status line are hidden.
            holder.getView(R.id.btnAdd).setVisibility(View.GONE);
            ((View)holder.getTextView(R.id.txvFeeDuiXianType).getParent()).setVisibility(View.GONE);
        }
        // Shown only when the one-key feature is on and isCanRenew accepts this agreement's TID.
        holder.getView(R.id.btnOneKey).setVisibility(!OneKeyNewFeeManager.isEnable() || !OneKeyNewFeeManager.isCanRenew(item.getTID()) ? View.GONE : View.VISIBLE);
    }

    @Nullable
    private CharSequence convertView_JMLMP_getBlockInfo(MS174_FeeAgreementEntity item) {
        //该费用协议，这家客户曾经绑定的片区是哪个
        final KeyValueEntity blockIDAndName = RS140_FeeBlockEntity.DAO.getBlockIdAndNameByFeeId(item.getTID());
        if(blockIDAndName == null) {
            //没有绑定片区时，不显示区域信息
            return null;
        }

        FeeManager.CustomerBlockInfo customerBlockInfo;

        // For customers below the current user, the block comes from the fee binding and the
        // person is settled against the current account's block; for others, the whole info is
        // looked up by the bound block ID.
        if(CustomerEntity.CustomerDao.isBelowCurrentUser(item.getCustomerID())) {
            customerBlockInfo = new FeeManager.CustomerBlockInfo();
            customerBlockInfo.setBlockID(blockIDAndName.getKey());
            customerBlockInfo.setBlockName(blockIDAndName.getValue());

            KeyValueEntity currentBlockID = RS124_Block_AccountEntity.DAO.getCurrentAccountBlockIdAndName();
            // With no current account block, the block name becomes a fixed placeholder and the
            // logged-in person is shown.
            if(currentBlockID == null){
                customerBlockInfo.setBlockName("无");
                customerBlockInfo.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            }else {
                // A matching block shows the logged-in person; a different block replaces both
                // name fields with fixed placeholders.
                if (customerBlockInfo.getBlockID().equals(currentBlockID.getKey())) {
                    customerBlockInfo.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
                } else {
                    customerBlockInfo.setBlockName("其它");
                    customerBlockInfo.setPersonName("其他");
                }
            }
        }else {
            FeeManager.CustomerBlockInfoTempState customerBlockInfoTempState = new FeeManager.CustomerBlockInfoTempState();
            String oldBlockID =  blockIDAndName.getKey();
            customerBlockInfo = customerBlockInfoTempState.getCustomerBlockInfoByBlockId(oldBlockID);
            if(customerBlockInfo == null) {
                //这个客户的这个费用协议,曾经绑定的片区ID，
                //不是现在这个客户的所属片区了
                //理论上不存在
                LogEx.w(getClass().getSimpleName(), "这个客户的这个费用协议,曾经绑定的片区ID，不是现在这个客户的所属片区了,理论上不存在", "ms174.TID=", item.getTID(), "oldBlockId=", oldBlockID);
                return null;
            }
        }
        // Builds two lines in two font colors: the person name, a blank line, then the PinXiang
        // name and the block name joined by ' - ' in parentheses.
        return Html.fromHtml(String.format("<font color=\"#323232\">%1$s</font><br/><br/><font color=\"#787878\">(%2$s - %3$s)</font>",
                customerBlockInfo.getPersonName(),
                customerBlockInfo.getPinXiangName(),
                customerBlockInfo.getBlockName()));
    }

    /**
     * Boxed so that null marks 'not yet computed'; the first call fixes the value for the
     * adapter's life, so a later config or role change needs a new adapter.
     */
    private Boolean mNeedShowFeePay;
    public boolean isNeedShowFeePay() {
        if(mNeedShowFeePay == null){
            // True when the server config value for FeePay is '1' or the current role has the
            // FeePay menu.
            mNeedShowFeePay = "1".equals(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("FeePay"))
                    || MenuPermissionConfig.isCurrentRoleHaveMenu("FeePay");
        }
        return mNeedShowFeePay;
    }
}
