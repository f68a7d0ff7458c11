/*
 * Pre-fills an add-screen fee item view model from a saved agreement so the edit screen opens with
 * existing values. The constructor asks the owning edit model for the MS174 agreement of this fee
 * item; when there is none, it keeps the add defaults and its agreement id stays null. Otherwise
 * it copies the fee number, dates and remark, then the detail row's count, place and remark, the
 * asset codes, and the DuiXian product with its monthly plan rows. The duplicate-item check passes
 * this agreement id to the DAO query as well.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp.special;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.util.List;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;
import net.fentalio.vsfa.v120v.asset.MS184_AssetEntity;

public class FeeSpecialEditFeeItemViewModel extends FeeSpecialAddFeeItemViewModel {
    /**
     * Null when the fee item had no saved agreement; the DAO query in isHadTheSameItemInValidDate
     * receives it either way.
     */
    private final String mMS174Id;
    public FeeSpecialEditFeeItemViewModel(@NonNull FeeSpecialEditModel ownerModel, @NonNull MS175_FeeItemEntity ms175) {
        super(ownerModel,ms175);
        MS174_FeeAgreementEntity ms174 = ownerModel.getMS174ByFeeItemId(ms175.getTID());
        mMS174Id = ms174 == null ? null : ms174.getTID();
        if(ms174 == null){
            return;
        }
        mFeeNumber = ms174.getFeeNumber();
        try {
            // Both dates share one try block: if the start date fails to parse, the end date is
            // not parsed and only a warning is logged.
            mFeeStartDateAsCalendar = VSfaInnerClock.parseDBDateTimeAsCalendar(ms174.getStartDate());
            mFeeEndDateAsCalendar = VSfaInnerClock.parseDBDateTimeAsCalendar(ms174.getEndDate());
        } catch (ParseException e) {
            LogEx.w(getClass().getSimpleName(), "时间转换错误", "MS175.TID=", ms175.getTID(), "StartDate=", ms174.getStartDate(), "EndDate=", ms174.getEndDate(),e);
        }
        mRemark = ms174.getRemark();
        //fill other fee data
        TS68_FeeAgreementDtlEntity ts68 = ownerModel.getTs68ByMS174Id(mMS174Id);
        if(ts68 != null) {
            // All three detail values are keyed by this fee item's TID.
            mFeeItemIdAndCountValueMap.put(ms175.getTID(), ts68.getCount());
            mFeeItemIdAndPositionInfoValueMap.put(ms175.getTID(), new KeyValueEntity(ts68.getPlaceInfo(), SCM04_LesseeKey.getKeyValues("C254").get(ts68.getPlaceInfo())));
            mFeeItemIdAndRemarkValueMap.put(ms175.getTID(), ts68.getRemark());
        }
        //fill asset data
        {
            List<MS184_AssetEntity> list = new MS184_AssetEntity.DAO(VSfaApplication.getInstance()).getItems(mMS174Id, false);
            for (MS184_AssetEntity asset : list) {
                // Each asset overwrites mIsTheNewAsset, so the flag ends up reflecting the last
                // asset in the list.
                mIsTheNewAsset = "1".equals(asset.getF01());
                mAssetCodeList.add(asset.getAssetNumber());
            }
        }
        //fill dx data
        {
            List<TS70_FeeExChangeDtlEntity> list = ownerModel.getTs70ListByMS174Id(mMS174Id);
            if(list != null && list.size() > 0){
                int i = 1;
                for (TS70_FeeExChangeDtlEntity dx:list) {
                    // Once a product is found, later rows skip the search, so the selected product
                    // comes from the first row whose product matches a tree node.
                    if(mSelectedDuiXianProductList.isEmpty()) {
                        for (NLevelRecyclerTreeView.NLevelTreeNode node : ownerModel.getDuiXianProductItemList()) {
                            if (((MS177_FeeProductEntity) node.getTag()).getTID().equals(dx.getFeeProductID())) {
                                mSelectedDuiXianProductList.add(node);
                                break;
                            }
                        }
                    }
                    // The month id needs at least six characters; its first four and next two are
                    // joined with a hyphen to form the map key.
                    String taskDate = dx.getMonthID().substring(0,4) + "-" + dx.getMonthID().substring(4,6);
                    DuiXianEntity duiXianPlan = new DuiXianEntity(this);
                    // Index counts from 1 in the order of the TS70 rows.
                    duiXianPlan.Index = i;
                    duiXianPlan.Date = taskDate;
                    mDuiXianPlanList.add(duiXianPlan);
                    // Rows with the same month overwrite the earlier count and standard count, yet
                    // each row still adds its own plan entry.
                    mSelectedDuiXianMonthAndCountValueMap.put(taskDate, dx.getCount());
                    mSelectedDuiXianMonthAndStandardCountValueMap.put(taskDate, dx.getStandardCount());
                    i++;
                }
            }
        }
    }
    @Override
    protected boolean isHadTheSameItemInValidDate(String customerId, String feeProductId, String feeNumber, String feeStartDate, String feeEndDate) {
        return MS175_FeeItemEntity.DAO.isHadTheSameItemInValidDateForJMLYP(customerId,feeProductId, feeNumber, feeStartDate, feeEndDate,mMS174Id);
    }
}
