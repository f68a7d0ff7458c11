/*
 * Binds fee agreement rows for one customer: picture, number, date range, dealer, status with a
 * status-specific colour, month progress, change count and score, plus buttons that open view,
 * document, pay and pay-detail screens. initLocalInfo loads lookup maps keyed by agreement TID or
 * status key from local DB queries, then hands the agreement list to the base adapter. convertView
 * only reads those maps for each row. Reloading must go through updateAfterRefresh, which clears
 * the maps before initLocalInfo refills them. Whether pay buttons can appear is computed once by
 * isNeedShowFeePay and cached.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v113v.fee.FeeDocViewActivity;
import net.fentalio.vsfa.v113v.fee.FeeStatusJML;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeePayActivity;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeePayDetailActivity;
import net.fentalio.vsfa.v113v.fee.jmlmp.OneKeyNewFeeManager;

/**
 * Subclasses replace getCustomerID and initLocalInfo to change which records fill the protected
 * maps; convertView only reads them.
 */
public class FeeFragmentListAdapter extends BaseAdapterEx3<FeeAndAssetViewModelEntity>
{
    /**
     * Maps a status key to display text copied from FeeStatusJML; a key missing here gives the
     * status TextView null text.
     */
    protected final Map<String,String> mFeeStatusMap = new HashMap<>();
    /**
     * Maps an agreement TID to a count string from sql_get_fee_count_map; convertView parses it as
     * an int.
     */
    protected final Map<String, String> mFeeFXCountMap = new HashMap<>();
    /**
     * Only the keys are used. A TID present here means the change query for the current yyyyMM
     * month returned it, which shows the changed marker for status 05 or 07.
     */
    protected final Map<String, String> mFeeFXChangeMap = new HashMap<>();
    /**
     * Holds one picture per agreement ID; when several rows share an ID, the last one loaded wins
     * because put overwrites.
     */
    protected final Map<String, TS71_FeeAgreementPicEntity> mMS174IdAndTS71EntityMap = new HashMap<>();
    /**
     * Groups detail rows by agreement ID, keeping query order within each list.
     */
    protected final Map<String, List<TS68_FeeAgreementDtlEntity>> mMS174IdAndTS68EntityListMap = new HashMap<>();

    /**
     * Null until isNeedShowFeePay first runs, then holds the cached answer for this adapter's
     * lifetime.
     */
    private Boolean mNeedShowFeePay;

    /**
     * Launches the pay and pay-detail screens through startActivityForResult.
     */
    private final AvoidOnActivityResultStarter mStarter;
    protected final String mCustomerID;
    private final String mWorkRecordId;
    /**
     * Only "02" and "04" can enable the add-pay button; it is also passed on to FeeViewActivity.
     */
    private final String mWorkTypeKey;

    /**
     * Starts with null items; rows appear only after initLocalInfo calls setOriginalItems.
     */
    public FeeFragmentListAdapter(AvoidOnActivityResultStarter starter, String workRecodID,String workTypeKey, String customerID) {
        super(starter.getContext(), R.layout.work_fee_argeement_list_item2_jmlyp, null);
        mStarter = starter;
        mWorkRecordId = workRecodID;
        mWorkTypeKey = workTypeKey;
        mCustomerID = customerID;
    }

    /**
     * Returns "elapsed/total" months of the agreement, counting both the start and end months;
     * Calendar.MONTH is zero-based, hence the +1 terms. Example: start at month index 10 of year Y
     * and end at index 1 of Y+1 give a total of (11-10+1)+(1+1)+0 = 4. A current date at index 0
     * of Y+1 gives progress 2+1 = 3, so the result is "3/4". Before the start, progress is 0; from
     * the end on, it equals the total.
     */
    private String compareProgess(FeeAndAssetViewModelEntity feeRelatedDocument)
    {
        // yyyy-MM-dd HH:mm:ss SSS
        int curYear = 0, curMonth = 0,
                strarYear = 0, strarMonth = 0,
                endYear = 0, endMonth = 0;
        int curProgress = 0;
        int count = 0;
        try {
            Calendar calendarDT = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", VSfaInnerClock.getCurrentDateTime4DB());
            Calendar calendarST = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", feeRelatedDocument.getStartDate());
            Calendar calendarDE = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", feeRelatedDocument.getEndDate());
            curYear = calendarDT.get(Calendar.YEAR);
            curMonth = calendarDT.get(Calendar.MONTH);

            strarYear = calendarST.get(Calendar.YEAR);
            strarMonth = calendarST.get(Calendar.MONTH);

            endYear = calendarDE.get(Calendar.YEAR);
            endMonth = calendarDE.get(Calendar.MONTH);

            // For a cross-year span, adds the months left in the start year, the months into the
            // end year, and 12 for each full year between.
            if (endYear > strarYear) {
                count = (11 - strarMonth + 1) + (endMonth + 1) + (endYear - strarYear - 1 ) * 12;
            } else {
                // Used whenever endYear is not greater, including an end year before the start
                // year, so the result can be zero or negative.
                count = endMonth- strarMonth + 1;
            }

            // Dates compare to the millisecond, so a current time equal to the start falls into
            // the else branch.
            if (calendarDT.before(calendarST)) {
                curProgress = 0;
            } else {
                if (calendarDT.before(calendarDE)) {
                    if (curYear == strarYear) {
                        curProgress = curMonth - strarMonth + 1;
                    } else {
                        curProgress = 11 - strarMonth + 1 + (curMonth + 1) + (curYear - strarYear - 1) *12;
                    }
                } else {
                    // From the end date on, progress is capped at the full span, matching count.
                    if (endYear == strarYear) {
                        curProgress = endMonth - strarMonth + 1;
                    } else {
                        curProgress = 11 - strarMonth + 1 + (endMonth + 1) + (endYear - strarYear - 1) *12;
                    }
                }
            }
        } catch (Exception e) {
            // 日期无法解析时总月数按0处理
        }

        return curProgress +"/"+ count;

    }
    /**
     * Binds one row; visibility and listeners are set on each call because row views are reused.
     */
    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull final FeeAndAssetViewModelEntity item)
    {
        holder.getView(R.id.txvFeeFlag).setVisibility(item.isSpecialFee() ? View.VISIBLE : View.GONE);

        final ImageView imgFeePic = holder.getImageView(R.id.imgFeePic);
        // Null when the agreement has no picture; setImage then gets a null URL and the click does
        // nothing.
        final TS71_FeeAgreementPicEntity ts71_feeAgreementPicEntity = mMS174IdAndTS71EntityMap.get(item.getTID());
        SyncServiceDwonCustomerImage.setImage(mContext, imgFeePic, ts71_feeAgreementPicEntity == null ? null:ts71_feeAgreementPicEntity.getPhotoURL());
        imgFeePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ts71_feeAgreementPicEntity != null){
                    ShowBigPicActivity.showImage(mContext,ts71_feeAgreementPicEntity.getPhotoURL());
                }
            }
        });

        holder.getTextView(R.id.txvFeeNumber).setText(item.getFeeNumber());
        TextView txvHadChangeed = holder.getTextView(R.id.txvHadChangeed);
        //状态为05或07且本月有修改记录时显示已修改标识
        if ("05".equals(item.getFeeStatus())) {
            if (mFeeFXChangeMap.containsKey(item.getTID())) {
                txvHadChangeed.setVisibility(View.VISIBLE);
            } else {
                txvHadChangeed.setVisibility(View.GONE);
            }
        } else if ("07".equals(item.getFeeStatus())) {
            if (mFeeFXChangeMap.containsKey(item.getTID())) {
                txvHadChangeed.setVisibility(View.VISIBLE);
            } else {
                txvHadChangeed.setVisibility(View.GONE);
            }
        } else {
            txvHadChangeed.setVisibility(View.GONE);
        }

        // Shown as yyyy/MM/dd-yyyy/MM/dd; if either date fails to parse, the whole range is
        // blanked.
        try
        {
            // yyyy-MM-dd HH:mm:ss SSS
            Calendar cldFormat = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getStartDate());
            Calendar cldToFormat = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getEndDate());
            String sStartDate = DateTimeUtils.getFormatedDateTime("yyyy/MM/dd",cldFormat);
            String sEndDate = DateTimeUtils.getFormatedDateTime("yyyy/MM/dd",cldToFormat);
            holder.getTextView(R.id.txvFeeDate).setText(String.format("%s-%s",sStartDate,sEndDate));

        }
        catch (Exception ex)
        {
            holder.getTextView(R.id.txvFeeDate).setText("");
        }


        holder.getTextView(R.id.txvDealerName).setText(item.convertView_JMLMP_getDealerInfo());

        holder.getTextView(R.id.txvFeeObject).setText(item.getFeeObjecs());

        holder.getTextView(R.id.txvStatus).setText(mFeeStatusMap.get(item.getFeeStatus()));
        // valueOfNoNull keeps a null status from throwing in the String switch. 01 and 02 share a
        // colour, and unlisted codes use the other colour.
        switch (TextUtils.valueOfNoNull(item.getFeeStatus())) {
            case "01":
            case "02":
                holder.getTextView(R.id.txvStatus).setTextColor(ContextCompat.getColor(mContext, R.color.fee_status_color_02));
                break;
            case "03":
                holder.getTextView(R.id.txvStatus).setTextColor(ContextCompat.getColor(mContext, R.color.fee_status_color_03));
                break;
            case "04":
                holder.getTextView(R.id.txvStatus).setTextColor(ContextCompat.getColor(mContext, R.color.fee_status_color_04));
                break;
            case "05":
                holder.getTextView(R.id.txvStatus).setTextColor(ContextCompat.getColor(mContext, R.color.fee_status_color_05));
                break;
            default:
                holder.getTextView(R.id.txvStatus).setTextColor(ContextCompat.getColor(mContext, R.color.fee_status_color_other));
                break;
        }


        holder.getTextView(R.id.txvFeeProgress).setText(compareProgess(item));
        // The 0 argument is the fallback count, used when the map has no usable value for this
        // TID.
        holder.getTextView(R.id.txvFeeCount).setText(String.valueOf(Utils.obj2int(mFeeFXCountMap.get(item.getTID()),0)));
        holder.getTextView(R.id.txv_FeeScore).setText(NumberFormatUtils.getRoundPoint(item.getTargetSocre(),1));

        // The no-repeat listener guards against double taps. The detail screen opens only when the
        // fee flag key is non-blank and listed among the C267 key values; otherwise a toast is
        // shown.
        holder.getView(R.id.layout_Detail).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override public void onClickEx(View view) {
                //跳转前校验
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(item.getFeeFlagKey())
                        && SCM04_LesseeKey.getKeyValues("C267").containsKey(item.getFeeFlagKey())) {
                    FeeViewActivity.startActivity(mContext, mWorkTypeKey, item.getTID());
                } else {
                    ToastEx.showLong(TextUtils.getString(R.string.p1334));
                }
            }
        });

        //查看协议单据
        holder.getView(R.id.layoutDoc).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override public void onClickEx(View view) {
                FeeDocViewActivity.startActivity(mContext, item.getTID());
            }
        });

        // Pay buttons can appear only for non-special agreements where is高势能协议店 is true, and even
        // then only if isNeedShowFeePay allows.
        if(item.isSpecialFee()){
            //专项费用是没有专项支付及申请明细的
            convertView_PayView_hide(holder);
        }else if(item.is高势能协议店()){
            convertView_PayView(holder,item);
        }else{
            convertView_PayView_hide(holder);
        }

        // Runs after the pay-view helpers, so this line decides btnOneKey's final visibility for
        // every row.
        holder.getView(R.id.btnOneKey).setVisibility(OneKeyNewFeeManager.isEnable() && OneKeyNewFeeManager.isCanRenew(item.getTID()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows btnAdd when a payment can be requested and btnDetails when the current user already
     * applied this month. Add needs three things: a payable status; either no applicant this month
     * or a current pay status of 04; and work type 04, or work type 02 with the same-dealer check
     * passed or switched off. Details needs add to be hidden and the applicant to equal the
     * logged-in person.
     */
    private void convertView_PayView(ViewHolder holder, final FeeAndAssetViewModelEntity item)
    {
        if(!isNeedShowFeePay()){
            return; //不是特殊要求的，都不用显示
        }
        final boolean isStatusCanPay = item.isStatusCanPay();
        boolean currentMonthPayApplyPersonIsNUll = TextUtils.isEmptyOrOnlyWhiteSpace(item.getCurrentMonthPayApplyPersonID());
        boolean isNoCheckTheSameDealer = CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoCheckTheSameDealer", true);
        final boolean equalsAdd = isStatusCanPay &&
                (currentMonthPayApplyPersonIsNUll || "04".equals((item.getCurrentMonthPayStatusKey()))) &&
                (("02".equals(mWorkTypeKey) && (isNoCheckTheSameDealer || item.isTheSameDealer())) || "04".equals(mWorkTypeKey));
        final boolean showDetails = !equalsAdd && !currentMonthPayApplyPersonIsNUll
                && item.getCurrentMonthPayApplyPersonID().equals(VSfaConfig.getLastLoginEntity().getPersonID());
        holder.getView(R.id.btnAdd).setVisibility(equalsAdd?View.VISIBLE:View.GONE);
        // Hidden buttons get a null listener so a reused row does not keep a stale click target.
        holder.getView(R.id.btnAdd).setOnClickListener(!equalsAdd?null: new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, FeePayActivity.class);
                // The agreement TID and work record ID travel as the MS174_ID and WorkRecodID
                // extras.
                intent.putExtra("MS174_ID",item.getTID());
                intent.putExtra("WorkRecodID",mWorkRecordId);
                mStarter.startActivityForResult(intent, null);
            }
        });
        holder.getView(R.id.btnDetails).setVisibility(!showDetails ? View.GONE:View.VISIBLE);
        holder.getView(R.id.btnDetails).setOnClickListener(!showDetails? null:new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(mContext, FeePayDetailActivity.class);
                intent.putExtra("MS174_ID", item.getTID());
                mStarter.startActivityForResult(intent, null);
            }
        });
        holder.getView(R.id.btnOneKey).setVisibility(View.GONE);
    }

    /**
     * Hides all three action buttons; used for special fees and for rows that get no pay view.
     */
    private void convertView_PayView_hide(ViewHolder holder)
    {
        holder.getView(R.id.btnAdd).setVisibility(View.GONE);
        holder.getView(R.id.btnDetails).setVisibility(View.GONE);
        holder.getView(R.id.btnOneKey).setVisibility(View.GONE);
    }

    @Nullable
    protected String getCustomerID(){
        return mCustomerID;
    }

    /**
     * Loads every lookup map for getCustomerID() and then sets the row list. The maps are filled
     * first so rows bound after setOriginalItems already find their data. It only adds, so the
     * maps must be cleared first, as updateAfterRefresh does.
     */
    protected void initLocalInfo()
    {
        mFeeStatusMap.putAll(FeeStatusJML.getMap());

        List<TS68_FeeAgreementDtlEntity> ts68_feeAgreementDtlEntities = new TS68_FeeAgreementDtlEntity.DAO(mContext).getTS68DetailListByCustomerId(getCustomerID());
        for (TS68_FeeAgreementDtlEntity ts68_feeAgreementDtlEntity:ts68_feeAgreementDtlEntities){
            // Reuses the existing list for this agreement ID and appends in place; a new list is
            // stored only the first time the ID is seen.
            List<TS68_FeeAgreementDtlEntity> tmpList = mMS174IdAndTS68EntityListMap.get(ts68_feeAgreementDtlEntity.getFeeAgreementID());
            if (tmpList == null){
                tmpList = new ArrayList<>();
            }
            tmpList.add(ts68_feeAgreementDtlEntity);

            if (!mMS174IdAndTS68EntityListMap.containsKey(ts68_feeAgreementDtlEntity.getFeeAgreementID())){
                mMS174IdAndTS68EntityListMap.put(ts68_feeAgreementDtlEntity.getFeeAgreementID(),tmpList);
            }
        }

        List<TS71_FeeAgreementPicEntity> ts71_feeAgreementPicEntities = new TS71_FeeAgreementPicEntity.Dao(mContext).getList(getCustomerID());
        for (TS71_FeeAgreementPicEntity ts71_feeAgreementPicEntity : ts71_feeAgreementPicEntities) {
            mMS174IdAndTS71EntityMap.put(ts71_feeAgreementPicEntity.getFeeAgreementID(), ts71_feeAgreementPicEntity);
        }

        Cursor cursor = DBHelper.getCursorByArgs(R.string.sql_get_fee_count_map, new String[]{getCustomerID()});
        mFeeFXCountMap.putAll(DBHelper.getStringMap(cursor));

        //查询协议修改的数量，默认当月
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        // The first six characters of yyyyMMddHHmmss are the year and month, so the change query
        // covers only the current month.
        String currentMonth = DateTimeUtils.getFormatedDateTime("yyyyMMddHHmmss", calendar).substring(0, 6);
        cursor = DBHelper.getCursorByArgs(R.string.sql_select_fee_change_map, new String[]{getCustomerID(),currentMonth});
        mFeeFXChangeMap.putAll(DBHelper.getStringMap(cursor));

        List<FeeAndAssetViewModelEntity> feeAndAssetViewModelEntities = new FeeAndAssetViewModelEntity.DAO().getList4jmlyp(getCustomerID());
        setOriginalItems(feeAndAssetViewModelEntities);

    }

    /**
     * True when the FeePay setting equals "1" or the current role has the FeePay menu. The result
     * is cached, so later setting or role changes are not seen by this adapter.
     */
    public boolean isNeedShowFeePay(){
        if(mNeedShowFeePay == null){ //首次调用时计算并缓存
            mNeedShowFeePay = "1".equals(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("FeePay")) ||
                    MenuPermissionConfig.isCurrentRoleHaveMenu("FeePay");
        }
        return mNeedShowFeePay;
    }
    /**
     * Clears all maps before reloading because initLocalInfo only adds. Without this, detail lists
     * would collect duplicates and stale TIDs would stay in the change and count maps. refresh
     * then rebinds the rows.
     */
    public void updateAfterRefresh()
    {
        mMS174IdAndTS71EntityMap.clear();
        mMS174IdAndTS68EntityListMap.clear();
        mFeeStatusMap.clear();
        mFeeFXCountMap.clear();
        mFeeFXChangeMap.clear();

        initLocalInfo();
        this.refresh();
    }
}
