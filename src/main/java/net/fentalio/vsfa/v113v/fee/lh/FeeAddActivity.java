/*
 * Builds and saves a new fee agreement for one customer. The user picks fee items, a date range, a
 * payment type and count, optional exchange products, photos and a signature, and the screen
 * writes MS174 with its TS68, TS70, TS71 and TS155 rows (plus a TS69 row when a dealer is chosen)
 * and queues them for upload. Fee item inputs live in per-item maps keyed by the item TID; the
 * tree adapter's text watchers write these maps, and the validators and the save step read them
 * back. Date changes flow through computeDuiXianCount into computeDuiXianList, which rebuilds the
 * payment plan list that both plan adapters render. refreshTotalAmount recomputes the totals, the
 * plan and the cost-benefit ratio. Saving runs checkIsOk, asks for confirmation, then onSave
 * stores everything and opens FeeViewActivity.
 */
package net.fentalio.vsfa.v113v.fee.lh;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.dewinjm.monthyearpicker.MonthYearPickerDialog;
import com.github.dewinjm.monthyearpicker.MonthYearPickerDialogFragment;
import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseFragment;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.HashMapObservable;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C089;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.ColorUtils;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.WebDialogActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.WebApi4GetDealersByCusId;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemConfigEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.TS122_FeeItemAmountEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS69_FeePaymentDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;
import net.fentalio.vsfa.v113v.fee.jmlyp.HandwritingActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加费用。
 */
public class FeeAddActivity extends VSfaBaseActivity
{
    /**
     * Log tag for the LogEx calls in this class.
     */
    private static final String TAG = "FeeAddActivity";
    /**
     * Decimal places for exchange product counts. With 0, count totals and saved TS70 counts are
     * truncated to whole numbers, so 12.9 shows as 12.
     */
    public static final int DUI_XIAN_PRODUCT_COUNT_DIGITS = 0;
    /**
     * Format of the month pickers' text, for example 2023-03. getFeeDateStart and getFeeDateEnd
     * parse it, and plan entry dates use it.
     */
    protected static final String PATTERN_MONTH_PICKER = "yyyy-MM";

    /**
     * Fee items chosen in the selection dialog. The fee item tree adapter is built on this very
     * list, so after changing it the adapter must be refreshed. The validators and the save step
     * walk it in order.
     */
    @NonNull
    protected final List<NLevelRecyclerTreeView.NLevelTreeNode> mSelectedFeeItemList = new ArrayList<>();
    @NonNull
    protected final List<FeeAddActivity.DuiXianEntity> mDuiXianPlanList = new ArrayList<>();
    /**
     * Cash amount per fee item TID, as typed in the cash input. initData registers an observer
     * that reruns refreshTotalAmount when this map reports a change.
     */
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndAmountValueMap = new HashMapObservable<>();
    /**
     * Count per fee item TID, as typed text. The count field's watcher writes here; the checks,
     * the amount cap, auto fill and the detail unit list all read it back.
     */
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndCountValueMap = new HashMapObservable<>();
    /**
     * Detail spec rows per fee item TID. The unit list binder rebuilds them to match the current
     * count, and they are validated and serialized only when detail spec units are enabled.
     */
    protected final Map<String, List<FeeAddActivity.FeeItemUnit>> mFeeItemIdAndUnitListMap = new HashMap<>();
    /**
     * Chosen position per fee item TID, used when detail spec units are off. Its key is saved as
     * PlaceInfo and its value is shown in the row.
     */
    @NonNull
    protected final HashMapObservable<String, KeyValueEntity> mFeeItemIdAndPositionInfoValueMap = new HashMapObservable<>();
    /**
     * Classification tags per fee item TID. An empty selection removes the entry, and the save
     * step turns each tag into a TS155 row.
     */
    @NonNull
    protected final HashMapObservable<String, List<KeyValueEntity>> mFeeItemIdAndTagListMap = new HashMapObservable<>();
    /**
     * Remark text per fee item TID, saved into the TS68 Remark field.
     */
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndRemarkValueMap = new HashMapObservable<>();
    /**
     * Exchange products chosen for the product mode. The product adapter is built on this list,
     * and each plan row renders one counter per entry, in list order.
     */
    @NonNull
    protected final List<NLevelRecyclerTreeView.NLevelTreeNode> mSelectedDuiXianProductList = new ArrayList<>();
    //key=兑现月份(yyyy-MM),value=物品ID和数量
    @NonNull
    protected final Map<String, Map<String, String>> mSelectedDuiXianMonthAndCountValueMap = new HashMap<>();
    //key=产品ID,value=总数量
    @NonNull
    protected final Map<String, BigDecimal> mSelectedDuiXianProductAndTotalCountMap = new HashMap<>();
    //key=兑现物品ID,value=树节点
    protected final Map<String, NLevelRecyclerTreeView.NLevelTreeNode> mMS177_FeeProductIdAndNodeMap = new HashMap<>();
    private final int mDuiXianProductCountDigits = 0;

    /**
     * Dealer chosen for payment; null until picked. checkIsOk requires it when dealer selection is
     * enabled, and onSave_TS69 writes a row only when it is set.
     */
    @Nullable
    protected KeyValueEntity mSelectedDealer;
    /**
     * Loaded lazily from the customer by getDealerList, or replaced by the list the dealer web
     * call returns before the choice dialog opens.
     */
    protected List<KeyValueEntity> mDealerList;//所经销的经销商列表
    @Nullable
    protected NLevelRecyclerTreeView.NLevelTreeNodeAdapter mAdapterFeiYongXingShi;
    @Nullable
    protected BaseAdapterEx3<DuiXianEntity> mAdapterDuiXianPlan;
    @Nullable
    protected BaseAdapterEx3<NLevelRecyclerTreeView.NLevelTreeNode> mAdapterDuiXianProduct;
    /**
     * Cache for getFeeItemList, loaded on first use and kept for the life of the screen.
     */
    @Nullable
    protected List<NLevelRecyclerTreeView.NLevelTreeNode> mFeeItemEntityList;
    /**
     * Ratio of total amount to expected sales, set by refreshCostBenefitRatio. It is -1 when any
     * input is zero or missing, and it is saved rounded to 4 places.
     */
    protected BigDecimal mCostBenefitRatio;
    /**
     * Number of calendar months from start to end, inclusive. computeDuiXianCount sets it, and
     * leaves it 0 when dates are missing or invalid. It bounds the payment count choices and
     * multiplies the monthly cap.
     */
    protected int mMaxExchangeCount;
    /**
     * Days from start to end, inclusive. The day-based amount split, the cap and the cost-benefit
     * ratio use it.
     */
    protected int mTotalDayCount;
    /**
     * 当前费用单的兑现次数
     */
    @Nullable
    protected KeyValueEntity mSelectedFeePayCount;
    /**
     * Chosen payment type. initData sets it to the first entry of getFeePayTypeList, and
     * onFeePayTypeClick never lets it become null.
     */
    @Nullable
    protected KeyValueEntity mSelectedFeePayType = null;
    /**
     * {@link FeeAddActivity#mSelectedFeePayType}
     */
    @Nullable
    @Deprecated
    protected KeyValueEntity mSelectedFeePayPeriod = new KeyValueEntity("02"
            , MS174_FeeAgreementEntity.getFeePayPeriodDisplayName("02"));
    /**
     * "0" means amounts are handled per month with month pickers; any other value means per day
     * with date pickers. initData sets it from config, and the month radio button changes it.
     */
    protected String mMonthAmountAvgType = "0";
    /**
     * Absolute path of the signature image returned by HandwritingActivity. It is required when
     * the signature row is shown, and it is stored relative to the image folder.
     */
    protected String mHandwritingImagePath;
    protected List<NLevelRecyclerTreeView.NLevelTreeNode> mMS177_FeeProductEntityList;
    protected CustomerEntity mCustomerEntity;
    /**
     * Cache for getContactorPhoneOrTel. Null means not looked up yet; empty text means nothing was
     * found.
     */
    protected String mContactorPhoneOrTel = null;
    /**
     * Layout width of txvAmount before it was first replaced. refreshTotalAmount uses it to
     * restore the width when more than one product is selected.
     */
    protected Integer mOriginaWidth4txvAmount;

    /**
     * Joins the fee item TID and the product TID with a pipe: item A and product B give "A|B".
     */
    public static String getFeeItemIdWithPidKey(MS175_FeeItemEntity ms175_feeItemEntity, MS177_FeeProductEntity ms177_feeProductEntity) {
        return ms175_feeItemEntity.getTID()+ "|" + ms177_feeProductEntity.getTID();
    }

    /**
     * @param valueSTR 原始数值
     * @param digits 位数
     * @return valueSTR在指定digits下的数值
     */
    protected String NumberFormatUtils_getRoundPoint(String valueSTR, int digits)
    {
        // Parses the text with 0.0 as the fallback argument, then truncates it the same way as the
        // BigDecimal overload.
        return NumberFormatUtils_getRoundPoint(Utils.obj2BigDecimal(valueSTR, 0.0), digits);
    }

    /**
     * @param value 原始数值
     * @param digits 位数
     * @return value在指定digits下的数值
     */
    protected String NumberFormatUtils_getRoundPoint(BigDecimal value, int digits)
    {
        // ROUND_DOWN truncates toward zero. 12.789 gives "12.78" with 2 digits and "12" with 0
        // digits, and -1.5 with 0 digits gives "-1". toPlainString keeps the result out of
        // exponent form.
        return Utils.obj2BigDecimal(value, 0.0).setScale(digits, BigDecimal.ROUND_DOWN).toPlainString();
    }

    /**
     * Entry point from a fragment. It passes the customer fields as extras and starts this screen
     * with request code 0, so the result returns to that fragment.
     */
    public static void startActivityForResult(BaseFragment sourceFragment, String customerId , String customerName, String customerNumber, String customerPhone, String address, String distance)
    {
        // When the main-server flag requires it, a customer that fails the validity check is
        // refused with a toast, and the screen is not opened.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("OnlyValidCustomerCanAddFee") &&
                !CustomerEntity.CustomerDao.isValidCustomer(customerId))
        {
            LogEx.w(TAG,"未审核的门店不能提交费用","CID=",customerId,customerName,customerNumber);
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1358));
            return;
        }
        // The get methods of this screen read these extras back for the title, watermarks, phone
        // lookup and the next screen.
        Intent intent = new Intent(sourceFragment.getContext(), FeeAddActivity.class);
        intent.putExtra("CustomerId", customerId);
        intent.putExtra("CustomerName", customerName);
        intent.putExtra("CustomerNumber", customerNumber);
        intent.putExtra("CustomerPhone", customerPhone);
        intent.putExtra("Address", address);
        intent.putExtra("Distance", distance);
        sourceFragment.startActivityForResult(intent, 0);
    }

    //为空或只有一行时右对齐,否则左对齐
    public static void initEditTextGravityRightOnEmptyOrLineCount1GravityLeft4Else(final TextView textView)
    {
        // The tag marks views that already carry the watcher, so a reused view does not collect a
        // second one when it is bound again.
        if (textView.getTag(R.id.edtFeeItemRemark) == null) {
        textView.setTag(R.id.edtFeeItemRemark, Boolean.TRUE);
        textView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                //Do Nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                //Do Nothing
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Line count reflects the last layout: empty or single-line text aligns right, and
                // text on several lines aligns left.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(textView.getText())
                        || textView.getLineCount() ==1)
                {
                    textView.setGravity(Gravity.RIGHT);
                }else
                {
                    textView.setGravity(Gravity.LEFT);
                }

            }
        });
        }
        //因为输入时是在一行,所以必须要第一次刷新,让没有测量过的数值生效
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The layout listener removes itself on the first layout, so it applies the
                // alignment once, after measuring. Unlike the guarded watcher, it is added on
                // every call.
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (TextUtils.isEmptyOrOnlyWhiteSpace(textView.getText())
                        || textView.getLineCount() ==1)
                {
                    textView.setGravity(Gravity.RIGHT);
                }else
                {
                    textView.setGravity(Gravity.LEFT);
                }
            }
        });
    }

    /**
     * Applies only to payment type key "01". It requires at least one selected product, a
     * non-empty plan, and at least one plan month with a positive count for a selected product.
     * Any other type passes.
     */
    private boolean checkDuiXianProductCountIsValid()
    {
        if(mSelectedFeePayType != null &&
                "01".equals(mSelectedFeePayType.getKey()))
        {
            if(mSelectedDuiXianProductList.isEmpty())
            {
                ToastEx.show(TextUtils.getString(R.string.p1097));
                return false;
            }
            if(mDuiXianPlanList.isEmpty())
            {
                ToastEx.show(TextUtils.getString(R.string.p1103));
                return false;
            }
            //检查兑现数量是否填写
            for(FeeAddActivity.DuiXianEntity entity : mDuiXianPlanList)
            {
                // Counts are looked up by the plan row's yyyy-MM date, so counts stored for months
                // no longer in the plan are not considered.
                Map<String, String> monthCountMap = mSelectedDuiXianMonthAndCountValueMap.get(entity.Date);
                if(monthCountMap == null || monthCountMap.isEmpty()) continue;
                for(int j=0;j<mSelectedDuiXianProductList.size();j++)
                {
                    String value = monthCountMap.get(((MS177_FeeProductEntity) mSelectedDuiXianProductList.get(j).getTag()).getTID());
                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(value) && Utils.obj2BigDecimal(value, 0.0).compareTo(BigDecimal.ZERO)>0)
                    {
                        return true;//只要有一个值大于0,那就不提示
                    }
                }
            }
            // Reached when no plan month has a positive count for any selected product.
            ToastEx.show(TextUtils.getString(R.string.p1139));
            return false;
        }
        return true;
    }

    /**
     * Walks each selected fee item and stops at the first failure, after showing a message. Checks
     * run in this order: validity today, position, count, minimum, multiple of factor, detail
     * units, tags, duplicates in the date range, and in cash mode the amount and its cap. At least
     * one item must pass.
     */
    private boolean checkFeeItemIsValid() throws ParseException
    {
        boolean isDuiXianCash = isDuiXianCash();
        boolean isAddAndSaveOK= false;
        List<String> addFeeItemIdList = new ArrayList<>();
        for(NLevelRecyclerTreeView.NLevelTreeNode node : mSelectedFeeItemList)
        {
            MS175_FeeItemEntity entity = (MS175_FeeItemEntity) node.getTag();
            // An item not valid today fails the whole check, with no message raised by this
            // method.
            if(!entity.isValidToday(mContext)) return false;

            // A single position is needed only when detail spec units are off; with them on,
            // positions are checked per unit instead.
            if(!CM01_LesseeCM.isEnableFeeItemDetailSpecsUnit()
                    && mFeeItemIdAndPositionInfoValueMap.get(entity.getTID())==null)
            {
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1001),entity.getFeeItemName()));
                return false;
            }
            // Counts are parsed as double with 0.0 as the fallback argument, so blank or
            // unparsable text fails the count > 0 rule.
            double count = Utils.obj2double(mFeeItemIdAndCountValueMap.get(entity.getTID()),0.0);
            if(count<=0)
            {
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1006),entity.getFeeItemName()));
                return false;
            }
            double minCount = Utils.obj2double(entity.getMinCount(), 0.0);
            // A minimum of 0 or below disables this rule. Otherwise MinCount 3 rejects a count of
            // 2.
            if(minCount > 0 && count < minCount)
            {
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1008),entity.getFeeItemName(),entity.getMinCount()));
                return false;
            }
            BigDecimal factor = Utils.obj2BigDecimal(entity.getFactor(), 0.0);
            // The count must be a multiple of the factor. Count 6 with factor 2 passes; count 5
            // leaves remainder 1 and fails. A factor of 0 or below skips the rule.
            if(factor.doubleValue() > 0 && BigDecimal.valueOf(count).remainder(factor).compareTo(BigDecimal.ZERO)!=0)
            {
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1010),entity.getFeeItemName(),entity.getFactor()));
                return false;
            }
            // The helper returns true on error, the opposite sense of this method.
            if(checkFeeItemIsValid_checkTheUnitsIsHadError(entity, count)) return false;

            List<KeyValueEntity> tagList = mFeeItemIdAndTagListMap.get(entity.getTID());
            if(tagList == null || tagList.isEmpty()) {
                ToastEx.show(TextUtils.getString(R.string.p1113));
                return false;
            }

            for(KeyValueEntity tag : tagList)
            {
                // Each chosen tag is checked for an existing agreement with the same item and tag
                // that overlaps the start and end dates. Any match blocks saving.
                if(isHadTheSameItemInValidDate(getCustomerId(),getFeeDateStart(),getFeeDateEnd(),entity.getTID(),tag.getKey()))
                {
                    MessageUtils.showOkMessageBox(mContext, entity.getFeeItemName()+ " - " + tag.getValue(), TextUtils.getString(R.string.h1033));
                    return false;
                }
            }

            // Cash mode also needs a positive amount for each item, within its cap.
            if(isDuiXianCash)
            {
                if(Utils.obj2double(mFeeItemIdAndAmountValueMap.get(entity.getTID()),0.0)<=0)
                {
                    MessageUtils.showOkMessageBox(mContext, entity.getFeeItemName(), TextUtils.getString(R.string.h1020));
                    return false;
                }
                if(!checkFeeItemIsValid_checkTheTs122(entity))
                {
                    return false;
                }
            }
            addFeeItemIdList.add(entity.getTID());
            isAddAndSaveOK = true;
        }
        // Stays false when the selection is empty, because it is set only after an item passes
        // every check.
        if(!isAddAndSaveOK)
        {
            ToastEx.showLong(TextUtils.getString(R.string.p1600));
            return false;
        }
        // Outside cash mode, items whose TS122 setup differs in payment ratio for this customer
        // cannot be combined.
        if(!isDuiXianCash && TS122_FeeItemAmountEntity.DAO.isHadDiffPaymentRatio(getCustomerId(), addFeeItemIdList))
        {
            MessageUtils.showOkMessageBox(mContext,TextUtils.getString(R.string.h1107),TextUtils.getString(R.string.h1172));
            return false;
        }
        return true;
    }

    /**
     * 判断费用金额是否超标
     * @param ms175_feeItemEntity 费用项
     * @return true表示有效，false表示无效或金额超标了。
     */
    protected boolean checkFeeItemIsValid_checkTheTs122(@NonNull MS175_FeeItemEntity ms175_feeItemEntity)
    {
        // With the config off there is no cap. Otherwise the item must have TS122 data for the
        // customer, and the typed amount may not exceed the cap derived below.
        if(!CM01_LesseeCM.isNeedCheckTs122FeeItemAmount()) return true;

        if (!ms175_feeItemEntity.isHadTs122(mContext, getCustomerId())) return false;

        BigDecimal maxAmount ;
        // A positive preset price gives a cap based on the count. Without one, the cap starts at
        // Double.MAX_VALUE, so only the total limit can apply.
        if (ms175_feeItemEntity.getFeeItemPreAmount(getCustomerId()) > 0)
        {
            BigDecimal count = Utils.obj2BigDecimal(mFeeItemIdAndCountValueMap.get(ms175_feeItemEntity.getTID()));
            BigDecimal pricePerCount = Utils.obj2BigDecimal(Double.valueOf(ms175_feeItemEntity.getFeeItemPreAmount(getCustomerId())));
            if ("0".equals(mMonthAmountAvgType))
            {
                // Per month: count × price × months. Count 2, price 50 and 3 months give 300.
                maxAmount = count.multiply(Utils.obj2BigDecimal(pricePerCount)).multiply(BigDecimal.valueOf(mMaxExchangeCount));
            }
            else
            {
                // Per day: count × (price × days / 30), kept to 10 places. Count 2, price 50 and
                // 67 days give 2 × 111.6666666667 = 223.3333333334.
                maxAmount = count.multiply(Utils.obj2BigDecimal(pricePerCount).multiply(BigDecimal.valueOf(mTotalDayCount)).divide(BigDecimal.valueOf(30), 10, BigDecimal.ROUND_HALF_EVEN));
            }
        }
        else
        {
            maxAmount = BigDecimal.valueOf(Double.MAX_VALUE);
        }
        // A positive total limit lowers the cap: a cap of 300 with a limit of 250 becomes 250.
        if (ms175_feeItemEntity.getFeeItemMaxTotalAmount(getCustomerId()) > 0)
        {
            maxAmount = maxAmount.min(Utils.obj2BigDecimal(Double.valueOf(ms175_feeItemEntity.getFeeItemMaxTotalAmount(getCustomerId()))));
        }

        BigDecimal amount = Utils.obj2BigDecimal(mFeeItemIdAndAmountValueMap.get(ms175_feeItemEntity.getTID()));
        // Only an amount above the cap is rejected; an amount equal to the cap passes.
        if (MathUtils.comparePriceTo(amount, maxAmount) > 0)
        {
            MessageUtils.showOkMessageBox(mContext, ms175_feeItemEntity.getFeeItemName(), String.format("%s是无效的兑现金额,要求必须<=%s", NumberFormatUtils.getPrice(amount), NumberFormatUtils.getPrice(maxAmount)));
            return false;
        }

        return true;
    }

    /**
     * Returns true when detail spec units are enabled and something is wrong. That means a count
     * above the configured maximum, a unit list that does not match the count, a unit with no
     * position, or any of a unit's first RuleLevel slots missing its unit name or value.
     */
    private boolean checkFeeItemIsValid_checkTheUnitsIsHadError(MS175_FeeItemEntity ms175_feeItemEntity, double count)
    {
        if(!CM01_LesseeCM.isEnableFeeItemDetailSpecsUnit())return false;

        if (count > CM01_LesseeCM.getFeeItemDetailSpecsUnitListMaxCount())
        {
            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1007), ms175_feeItemEntity.getFeeItemName(), CM01_LesseeCM.getFeeItemDetailSpecsUnitListMaxCount()));
            return true;
        }

        List<FeeItemUnit> list = mFeeItemIdAndUnitListMap.get(ms175_feeItemEntity.getTID());

        // list.size() is compared with the double count, so count 3 needs exactly three units and
        // a fractional count such as 2.5 never matches. This case only logs, with no toast.
        if (list == null || list.size() != count)
        {
            LogEx.w(TAG,"checkFeeItemIsValid_checkTheUnitsIsHadError", "费用项目数量和详细规格数量不一致", "FeeItemName=", ms175_feeItemEntity.getFeeItemName(), "项目数量=", count, "规格数量=", list == null ? -1 : list.size());
            return true;
        }


        for (FeeItemUnit unit : list)
        {
            // Each unit carries its own position map, which the per-unit location dialog fills
            // under the fee item TID.
            KeyValueEntity keyValueEntity=unit.FeeItemIdAndPositionInfoValueMap.get(ms175_feeItemEntity.getTID());
            if (keyValueEntity == null || TextUtils.isEmptyOrOnlyWhiteSpace(keyValueEntity.getValue()))
            {
                LogEx.w(TAG,"checkFeeItemIsValid_checkTheUnitsIsHadError", "位置为空", "FeeItemName=", ms175_feeItemEntity.getFeeItemName(), "序号=", unit.Seq);
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1561), ms175_feeItemEntity.getFeeItemName(), unit.Seq));
                return true;
            }

            // Only the first RuleLevel slots are checked. RuleLevel is set while the unit row is
            // bound and is 0 before that.
            for(int i=0;i<unit.RuleLevel;i++)
            {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(unit.Units[i]))
                {
                    LogEx.w(TAG,"checkFeeItemIsValid_checkTheUnitsIsHadError", "单位居然为空", "FeeItemName=", ms175_feeItemEntity.getFeeItemName(), "序号=", unit.Seq);
                    ToastEx.showLong(String.format(TextUtils.getString(R.string.p1542), ms175_feeItemEntity.getFeeItemName(), unit.Seq));
                    return true;
                }

                if (TextUtils.isEmptyOrOnlyWhiteSpace(unit.InputedValue[i]))

                {
                    LogEx.w(TAG,"checkFeeItemIsValid_checkTheUnitsIsHadError", "输入值为空", "FeeItemName=", ms175_feeItemEntity.getFeeItemName(), "序号=", unit.Seq);
                    ToastEx.showLong(String.format(TextUtils.getString(R.string.p1542), ms175_feeItemEntity.getFeeItemName(), unit.Seq));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the dates are invalid. That covers a start or end that fails to parse, a
     * start month before the current one, and, for any item, a start before its execution start,
     * an end after its execution end, or a range longer than its maximum number of months.
     */
    private boolean checkInputDateIsInValid()
    {
        Calendar startDateCalendar;
        try { startDateCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", getFeeDateStart());
        } catch (ParseException e)
        {
            LogEx.w(TAG, "开始时间格式有误,请重新选择", e);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1232));
            return true;
        }
        Calendar endDateCalendar;
        try { endDateCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", getFeeDateEnd());
        } catch (ParseException e)
        {
            LogEx.w(TAG, "结束时间格式有误,请重新选择", e);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1457));
            return true;
        }

        // The start-month rule is checked once, before the per-item loop.
        if(checkInputDateIsInValid_TheStartDateIsInvalid(startDateCalendar)) return true;

        for(NLevelRecyclerTreeView.NLevelTreeNode node : mSelectedFeeItemList)
        {
            MS175_FeeItemEntity entity = (MS175_FeeItemEntity) node.getTag();
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(entity.getFeeExeStartDay()))
            {
                Calendar feeExeStartDayCalendar;
                try { feeExeStartDayCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", entity.getFeeExeStartDay());
                } catch (ParseException e)
                {
                    LogEx.w(TAG, "“费用开始执行日期”格式有误", e);
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1024));
                    return true;
                }
                // Full timestamps are compared, so a start of 2023-03-01 fails against an
                // execution start of 2023-03-10.
                if(startDateCalendar.compareTo(feeExeStartDayCalendar)<0)
                {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1060),
                            String.format(TextUtils.getString(R.string.z1095)
                                    , entity.getFeeItemName()
                                    ,DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",feeExeStartDayCalendar)));
                    return true;
                }
            }

            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(entity.getFeeExeEndDay()))
            {
                Calendar feeExeEndDayCalendar;
                try { feeExeEndDayCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", entity.getFeeExeEndDay());
                } catch (ParseException e)
                {
                    LogEx.w(TAG, "“费用结束执行日期”格式有误", e);
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1601));
                    return true;
                }
                // In the same way, the end may not pass the item's execution end.
                if(endDateCalendar.compareTo(feeExeEndDayCalendar)>0)
                {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1062),
                            String.format(TextUtils.getString(R.string.z1140)
                                    , entity.getFeeItemName()
                                    ,DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",feeExeEndDayCalendar)));
                    return true;
                }
            }

            if(Utils.obj2int(entity.getMaxIntervalMonth(),0)>0)
            {
                // The latest allowed end is start plus MaxIntervalMonth months, minus one day.
                // Start 2023-03-01 with 6 months gives 2023-08-31, so an end of 2023-09-30 fails.
                // The clone keeps the start calendar unchanged for later items.
                Calendar maxEndTimeCalendar= (Calendar) startDateCalendar.clone();
                maxEndTimeCalendar.add(Calendar.MONTH,Utils.obj2int(entity.getMaxIntervalMonth(),0));
                maxEndTimeCalendar.add(Calendar.DAY_OF_MONTH,-1);
                if(endDateCalendar.compareTo(maxEndTimeCalendar)>0)
                {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1062),
                            String.format(TextUtils.getString(R.string.z1008)
                                    , entity.getFeeItemName()
                                    ,entity.getMaxIntervalMonth()
                                    ,DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",maxEndTimeCalendar)));
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true, after a toast, when the rule is enabled (default true) and the start's year
     * and month are before the current ones.
     */
    protected boolean checkInputDateIsInValid_TheStartDateIsInvalid(Calendar startDateCalendar)
    {
        if(!CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("FeeAddLimitStartDate",true)) return false;
        // Year × 12 + month gives one month index: 2023-03 is 2023 × 12 + 2 = 24278. Days within
        // the month are therefore ignored.
        int a1 = startDateCalendar.get(Calendar.YEAR) * 12 + startDateCalendar.get(Calendar.MONTH);
        int a2 = VSfaInnerClock.getCurrentCalendar().get(Calendar.YEAR) * 12 + VSfaInnerClock.getCurrentCalendar().get(Calendar.MONTH);
        if(a1<a2)
        {
            ToastEx.showLong(TextUtils.getString(R.string.p1231));//开始时间不能小于当前月份
            return true;
        }
        return false;
    }

    /**
     * Runs the input checks in screen order and returns at the first failure, after its message.
     * The order is photos, dealer, number, monthly sales, sign date, start and end, first pay
     * date, type, period, fee items, date rules, payment count, product counts and signature. Any
     * exception is logged, shown in an error box and treated as a failure.
     */
    protected boolean checkIsOk()
    {
        try
        {

            // At least one photo is required before any other check runs.
            if(getPhotoTakerGridViewFragment().getTakedPhotoList().isEmpty())
            {
                ToastEx.showLong(TextUtils.getString(R.string.p1121));
                return false;
            }
            if(CM01_LesseeCM.isNeedSelectDealer4Fee())
            {
                if(mSelectedDealer==null)
                {
                    ToastEx.showLong(TextUtils.getString(R.string.p1450));
                    return false;
                }
            }
            if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtFeeNumber).getText()))
            {
                ToastEx.showLong(TextUtils.getString(R.string.p1122));
                return false;
            }
            if(CM01_LesseeCM.isEnableFeeSalesVolumeMonthlyAndCostBenefitRatio()&&
                Utils.obj2double(getTextView(R.id.edtSalesVolumeMonthly)) <=0)
            {
                ToastEx.showLong(TextUtils.getString(R.string.p1346));
                return false;
            }
            if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeSignDate).getText()))
            {
                ToastEx.showLong(TextUtils.getString(R.string.p1447));
                return false;
            }
            if(getFeeDateStart()==null)
            {
                ToastEx.showLong(TextUtils.getString(R.string.p1230));
                return false;
            }
            if(getFeeDateEnd()==null)
            {
                ToastEx.showLong(TextUtils.getString(R.string.p1455));
                return false;
            }
            if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeFirstPayDate).getText()))
            {
                ToastEx.showLong(TextUtils.getString(R.string.p1646));
                return false;
            }
            if(mSelectedFeePayType==null)
            {
                ToastEx.showLong(TextUtils.getString(R.string.p1099));
                return false;
            }

            if(mSelectedFeePayPeriod ==null)
            {
                ToastEx.showLong(TextUtils.getString(R.string.p1101));
                return false;
            }

            // checkFeeItemIsValid can throw ParseException from getFeeDateStart; the catch below
            // turns it into an error box.
            if(!checkFeeItemIsValid())
            {
                return false;
            }

            // checkInputDateIsInValid returns true for invalid input, hence there is no negation
            // here.
            if(checkInputDateIsInValid()) return false;

            if(mSelectedFeePayCount ==null)
            {
                ToastEx.showLong(TextUtils.getString(R.string.p1102));
                return false;
            }

            if(!checkDuiXianProductCountIsValid()) return false;

            if (CM01_LesseeCM.isNeedShowHandwritingAtFee() && TextUtils.isEmptyOrOnlyWhiteSpace(mHandwritingImagePath))
            {
                ToastEx.showLong(TextUtils.getString(R.string.p1524));
                return false;
            }
        }catch (Exception ex)
        {
            // An exception blocks saving and does not let the check pass.
            LogEx.e(TAG,"checkIsOk",ex);
            MessageUtils.showErrorMessageBox(this,TextUtils.getString(R.string.h1108),TextUtils.getString(R.string.h1178) +ex.getMessage(),false);
            return false;
        }
        return true;
    }

    /**
     * Recomputes the month and day counts from the current start and end, resets the payment count
     * to the full month count, and rebuilds the plan and totals. Missing, reversed or too-early
     * dates leave mMaxExchangeCount at 0.
     */
    protected void computeDuiXianCount()
    {
        try
        {
            String beginDate =getFeeDateStart();
            String endDate =getFeeDateEnd();
            // getFeeDateEnd returns null both for an empty field and for a parse error.
            if(beginDate ==null || endDate==null)
            {
                mMaxExchangeCount =0;
                return;
            }
            Calendar startCalendar = VSfaInnerClock.parseDBDateTimeAsCalendar(beginDate);
            Calendar endCalendar = VSfaInnerClock.parseDBDateTimeAsCalendar(endDate);
            // An end before the start clears both end fields, so the user has to pick again.
            if(endCalendar.before(startCalendar))
            {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1452));
                getTextView(R.id.txvFeeEndDate).setText(null);
                getTextView(R.id.txvEndDateTime).setText(null);
                mMaxExchangeCount =0;
                return;
            }
            if(checkInputDateIsInValid_TheStartDateIsInvalid(startCalendar))
            {
                mMaxExchangeCount =0;
                return;
            }
            // Days inclusive, adding 365 days per year of difference. 2023-03-15 (day 74) to
            // 2023-05-20 (day 140) gives 140 − 74 + 1 = 67.
            mTotalDayCount =(endCalendar.get(Calendar.DAY_OF_YEAR)-startCalendar.get(Calendar.DAY_OF_YEAR))+(endCalendar.get(Calendar.YEAR)-startCalendar.get(Calendar.YEAR))*365+1;
            // Calendar months inclusive, ignoring days. March (2) to May (4) gives 4 − 2 + 1 = 3;
            // November 2023 to January 2024 gives (0 − 10) + 12 + 1 = 3.
            mMaxExchangeCount =(endCalendar.get(Calendar.MONTH)-startCalendar.get(Calendar.MONTH))+(endCalendar.get(Calendar.YEAR)-startCalendar.get(Calendar.YEAR))*12+1;
            // The payment count is reset to the maximum on every date change. For 3 months the key
            // is "3", shown as 3 followed by the count label.
            mSelectedFeePayCount = new KeyValueEntity(mMaxExchangeCount+"",mMaxExchangeCount + TextUtils.getString(R.string.label_ci));
            getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount.getValue());
            computeDuiXianList();
            refreshTotalAmount();

        }catch (Exception ex)
        {
            LogEx.e(TAG,ex);
        } finally
        {
            // Drops a payment count larger than the current maximum. This matters on the
            // early-return paths that set the maximum to 0.
            if(mSelectedFeePayCount!=null && Utils.obj2int(mSelectedFeePayCount.getKey(), 0)> mMaxExchangeCount)
            {
                mSelectedFeePayCount =null;
                getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount==null?"":mSelectedFeePayCount.getValue());
            }
            // Running the rebuild in finally means the early-return paths also get a fresh plan.
            computeDuiXianList();
        }
    }

    /**
     * Rebuilds mDuiXianPlanList from the payment count and the total shown in txvTotalAmount. It
     * creates one entry per payment with its yyyy-MM date and amount, preceded by a header entry
     * in cash mode. It clears the list when there is no count or start month, and refreshes the
     * plan adapter in the finally block.
     */
    protected void computeDuiXianList()
    {
        try
        {
            // Looks at txvFeeStartDate, the month field, in both modes.
            if(mSelectedFeePayCount == null || TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeStartDate).getText()))
            {
                mDuiXianPlanList.clear();
                return;
            }
            BigDecimal dateCount = Utils.obj2BigDecimal(mSelectedFeePayCount.getKey(), 0.0);
            if(dateCount.intValue() == 0)
            {
                mDuiXianPlanList.clear();
                return;
            }
            mDuiXianPlanList.clear();
            // In cash mode the first entry has a null Amount and is drawn as the column header.
            // onSave_Ts70_ListWhenDuiXianCash skips index 0 for this reason.
            if(isDuiXianCash())
            {
                DuiXianEntity totalEntity = new DuiXianEntity();
                mDuiXianPlanList.add(totalEntity);
            }
            // Reads the total from the screen, so refreshTotalAmount must set txvTotalAmount
            // before calling here.
            BigDecimal totalAmount = Utils.obj2BigDecimal(getTextView(R.id.txvTotalAmount).getText(), 0.0);
            //按天,需要特殊处理
            if(!"0".equals(mMonthAmountAvgType))
            {
                Calendar startTime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", getFeeDateStart());
                Calendar endTime = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", getFeeDateEnd());
                BigDecimal totalAmountPreDate = BigDecimal.ZERO;
                for (int i = 1; i <= dateCount.intValue(); i++)
                {
                    boolean isFirstDate = (i == 1);
                    boolean isLastDate = (i == dateCount.intValue());

                    // A single payment gets the whole total.
                    if (isFirstDate && isLastDate)
                    {
                        FeeAddActivity.DuiXianEntity entity = new FeeAddActivity.DuiXianEntity();
                        entity.Index = i;
                        entity.Date = computeDuiXianList_getDuiXianDateByIndex(i);
                        entity.Amount = NumberUtils.getInt(totalAmount);
                        mDuiXianPlanList.add(entity);
                        break;
                    } else
                    {
                        // Every payment but the last gets total × days in that month / total days,
                        // truncated; the last gets the remainder. Start 2023-03-15, end
                        // 2023-05-20, 67 days, total 670, 3 payments: 670 × 17 / 67 = 170, then
                        // 670 × 30 / 67 = 300, then 670 − 470 = 200.
                        int currentMonthDayCount = computeDuiXianList_getCurrentMonthDayCount(startTime, endTime, isFirstDate, isLastDate, i);
                        BigDecimal avgAmount = computeDuiXianList_getAmountByIndexAndDay(totalAmount, totalAmountPreDate, currentMonthDayCount, isLastDate);
                        totalAmountPreDate = totalAmountPreDate.add(avgAmount);

                        FeeAddActivity.DuiXianEntity entity = new FeeAddActivity.DuiXianEntity();
                        entity.Index = i;
                        entity.Date = computeDuiXianList_getDuiXianDateByIndex(i);
                        entity.Amount = NumberUtils.getInt(avgAmount);
                        mDuiXianPlanList.add(entity);
                    }
                }
            }else
            {
                //按月,
                BigDecimal avgAmount =  totalAmount.divide(dateCount, 0, BigDecimal.ROUND_DOWN);
                // Per month, each payment gets total / count, truncated, and the last one adds the
                // remainder: 1000 over 3 gives 333, 333 and 334.
                for(int i=1;i<=dateCount.intValue();i++)
                {
                    DuiXianEntity entity = new DuiXianEntity();
                    entity.Index = i;
                    entity.Date = computeDuiXianList_getDuiXianDateByIndex(i);
                    entity.Amount = computeDuiXianList_getAmountByIndex(totalAmount, avgAmount, dateCount, (i == dateCount.intValue()));
                    mDuiXianPlanList.add(entity);
                }
            }
        }catch (Exception ex)
        {
            LogEx.e(TAG,ex);
        } finally
        {
            // Both plan adapters were built on mDuiXianPlanList itself, so a refresh is enough to
            // show the rebuilt list.
            if(mAdapterDuiXianPlan!=null)
            {
                mAdapterDuiXianPlan.refresh();
            }
        }
    }

    /**
     * Returns the average for every payment except the last. The last gets the average plus (total
     * − average × count): 1000, 333 and 3 give 333 + 1 = 334.
     */
    @NonNull
    private String computeDuiXianList_getAmountByIndex(BigDecimal totalAmount, BigDecimal avgAmount, BigDecimal dateCount, boolean isCountUp)
    {
        if(!isCountUp)
        {
            return NumberUtils.getInt(avgAmount);
        }else
        {
            // The difference is what truncation dropped across all payments.
            BigDecimal d = totalAmount.subtract(avgAmount.multiply(dateCount));
            if (d.doubleValue() == 0)
            {
                return NumberUtils.getInt(avgAmount);
            }
            else
            {
                return NumberUtils.getInt(avgAmount.add(d));
            }
        }
    }

    /**
     * The last payment gets the total minus what earlier payments got, so the parts add up
     * exactly. The others get total × days / mTotalDayCount with ROUND_DOWN: 670 × 30 / 67 = 300.
     */
    @NonNull
    private BigDecimal computeDuiXianList_getAmountByIndexAndDay(BigDecimal totalAmount, BigDecimal totalAmountPreDate, int currentMonthDayCount, boolean isLastDate) {
        BigDecimal avgAmount;
        if (isLastDate)
        {
            avgAmount = totalAmount.subtract(totalAmountPreDate);
        }
        else
        {
            avgAmount = totalAmount.multiply(BigDecimal.valueOf(currentMonthDayCount)).divide(BigDecimal.valueOf(mTotalDayCount), 0, BigDecimal.ROUND_DOWN);
        }
        return avgAmount;
    }

    /**
     * Days covered by the given payment's month: from the start day to month end for the first, up
     * to the end day for the last, the whole month otherwise. A start on 15 March gives 31 − 15 +
     * 1 = 17; an end on 20 May gives 20.
     */
    private int computeDuiXianList_getCurrentMonthDayCount(Calendar startTime, Calendar endTime, boolean isFirstDate, boolean isLastDate, int i) {
        int currentMonthDayCount;
        if (isFirstDate)
        {
            currentMonthDayCount = startTime.getActualMaximum(Calendar.DAY_OF_MONTH) - startTime.get(Calendar.DAY_OF_MONTH) + 1;
        }
        else if (isLastDate)
        {
            currentMonthDayCount = endTime.get(Calendar.DAY_OF_MONTH);
        }
        else
        {
            Calendar currentCalendar = VSfaInnerClock.getCurrentCalendar();
            // Setting the day to 1 stops a current day such as 31 from rolling the date into the
            // next month. A month index past 11 rolls into the next year, because Calendar is
            // lenient by default, so start November with i = 3 reads January.
            currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
            currentCalendar.set(Calendar.YEAR, startTime.get(Calendar.YEAR));
            currentCalendar.set(Calendar.MONTH, startTime.get(Calendar.MONTH) + i - 1);

            currentMonthDayCount = currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        return currentMonthDayCount;
    }

    /**
     * Plan date for payment i is the start month plus i − 1 months, as yyyy-MM: start 2023-11 and
     * i = 3 give 2024-01. Any error gives empty text.
     */
    @NonNull
    private String computeDuiXianList_getDuiXianDateByIndex(int i)
    {
        try
        {
            // Parses the stored start timestamp, so it follows the current mode's start field.
            Calendar calendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", getFeeDateStart());
            calendar.add(Calendar.MONTH, i-1);
            return DateTimeUtils.getFormatedDateTime("yyyy-MM",calendar);
        }catch (Exception ex)
        {
            LogEx.e(TAG,ex);
            return "";
        }
    }

    protected String getAddress()
    {
        return getIntent().getStringExtra("Address");
    }

    /**
     * Phone for the next screen, tried in this order: the CustomerPhone extra, then the customer
     * record's phone. The first non-blank value is cached, and empty text is cached when neither
     * exists.
     */
    @NonNull
    protected String getContactorPhoneOrTel()
    {
        if(mContactorPhoneOrTel!=null)
        {
            return mContactorPhoneOrTel;
        }

        //优先使用上一级传递过来的参数
        mContactorPhoneOrTel = getIntent().getStringExtra("CustomerPhone");
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(mContactorPhoneOrTel))return mContactorPhoneOrTel;

        //其次使用当前门店的联系电话
        CustomerEntity customerEntity = getCustomerEntity();
        // A missing customer record also caches empty text, so the lookup is not repeated.
        if(customerEntity==null)
        {
            mContactorPhoneOrTel = "";
            return mContactorPhoneOrTel;
        }
        mContactorPhoneOrTel = customerEntity.getContactorPhoneOrTel();
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(mContactorPhoneOrTel))return mContactorPhoneOrTel;

        //都找不到,那就是为空
        mContactorPhoneOrTel = "";
        return mContactorPhoneOrTel;
    }

    /**
     * Loads the customer record on the first call, locally or remotely as the DAO decides, and
     * caches it. A null result is not cached, so a later call tries again.
     */
    protected CustomerEntity getCustomerEntity()
    {
        if(mCustomerEntity ==null)
        {
            mCustomerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(getCustomerId());
        }
        return mCustomerEntity;
    }

    /**
     * The customer extras come from startActivityForResult and are read from the intent on each
     * call.
     */
    protected String getCustomerId()
    {
        return getIntent().getStringExtra("CustomerId");
    }

    protected String getCustomerName()
    {
        return getIntent().getStringExtra("CustomerName");
    }

    protected String getCustomerNumber()
    {
        return getIntent().getStringExtra("CustomerNumber");
    }

    /**
     * Reformats a yyyy-MM-dd field into the yyyy-MM-dd HH:mm:ss SSS pattern used for stored dates.
     * A malformed field throws ParseException.
     */
    private String getDBDate(int resId) throws ParseException
    {
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",DateTimeUtils.parse("yyyy-MM-dd",getTextView(resId).getText()));
    }

    /**
     * Dealers of the customer, loaded once. When there is no customer record it returns a new
     * empty list without caching it.
     */
    @NonNull
    protected List<KeyValueEntity> getDealerList()
    {
        if(mDealerList == null)
        {
            CustomerEntity customerEntity = getCustomerEntity();
            if(customerEntity == null) return new ArrayList<>();
            mDealerList = customerEntity.getDealerIdAndNameList();
        }
        return mDealerList;
    }

    /**
     * Start date plus one month: 2023-03-15 gives 2023-04-15. The first pay date picker treats
     * this as the earliest accepted date.
     */
    private Calendar getDefaultFirstPayDate(Calendar startDateCalendar) {
        Calendar defaultFirstPayDate = VSfaInnerClock.getCurrentCalendar();
        defaultFirstPayDate.setTimeInMillis(startDateCalendar.getTimeInMillis());
        defaultFirstPayDate.add(Calendar.MONTH, 1);
        return defaultFirstPayDate;
    }

    protected String getDistance()
    {
        return getIntent().getStringExtra("Distance");
    }

    /**
     * Count stored for a product in the plan month of the given entry. Returns 0 when there is no
     * month map or the value is missing or blank.
     */
    protected int getDuiXianProductCount( FeeAddActivity.DuiXianEntity duiXianEntity, MS177_FeeProductEntity feeProductEntity)
    {
        Map<String, String> monthCountMap = mSelectedDuiXianMonthAndCountValueMap.get(duiXianEntity.Date);
        if(monthCountMap == null || monthCountMap.isEmpty()) return 0;
        String childCountSTR = monthCountMap.get(feeProductEntity.getTID());
        if(TextUtils.isEmptyOrOnlyWhiteSpace(childCountSTR)) return 0;
        return Utils.obj2int(childCountSTR,0);
    }

    /**
     * Loads the enabled exchange products once and wraps each in a tree node, also recording the
     * node by product TID in mMS177_FeeProductIdAndNodeMap. Later calls return the cached list.
     */
    protected List<NLevelRecyclerTreeView.NLevelTreeNode> getDuiXianProductItemList()
    {
        if(mMS177_FeeProductEntityList!=null) return mMS177_FeeProductEntityList;
        List<MS177_FeeProductEntity> list = getDuiXianProductItemListFromDB();
        if(list!=null && !list.isEmpty())
        {
            mMS177_FeeProductEntityList = new ArrayList<>(list.size());
            for(MS177_FeeProductEntity entity : list)
            {
                NLevelRecyclerTreeView.NLevelTreeNode node = entity.newTreeNode();
                mMS177_FeeProductIdAndNodeMap.put(entity.getTID(), node);
                mMS177_FeeProductEntityList.add(node);
            }
        }else
        {
            mMS177_FeeProductEntityList = new ArrayList<>();
        }
        return mMS177_FeeProductEntityList;
    }

    protected List<MS177_FeeProductEntity> getDuiXianProductItemListFromDB()
    {
        return new MS177_FeeProductEntity.DAO(getApplicationContext()).getEnabledList();
    }

    /**
     * Returns the end as a stored timestamp, or null. Per month it is the last day of the chosen
     * month (2023-02 gives 2023-02-28); per day it is the chosen date. Parse errors are logged and
     * also return null.
     */
    @Nullable
    public String getFeeDateEnd()
    {
        try
        {
            if ("0".equals(mMonthAmountAvgType))
            {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeEndDate)))
                {
                    return null;
                }
                Calendar endDate = DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER, getTextView(R.id.txvFeeEndDate).getText());
                endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", endDate);
            }
            else
            {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvEndDateTime)))
                {
                    return null;
                }
                return getDBDate(R.id.txvEndDateTime);
            }
        }catch (Exception ex)
        {
            LogEx.w(TAG,ex);
            return null;
        }
    }

    /**
     * Returns the start as a stored timestamp, or null when the current mode's field is blank. Per
     * month it is the first day of the chosen month (2023-03 gives 2023-03-01); per day it is the
     * chosen date. Unlike getFeeDateEnd, parse errors are thrown to the caller.
     */
    public String getFeeDateStart() throws ParseException
    {
        if ("0".equals(mMonthAmountAvgType))
        {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeStartDate)))
            {
                return null;
            }
            Calendar startDate = DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER, getTextView(R.id.txvFeeStartDate).getText());
            startDate.set(Calendar.DAY_OF_MONTH, 1);//指定月份的第一天
            return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", startDate);
        }
        else
        {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvStartDateTime)))
            {
                return null;
            }
            return getDBDate(R.id.txvStartDateTime);
        }
    }

    /**
     * Fee items available to this customer, loaded once and wrapped as tree nodes for the choice
     * dialog.
     */
    protected List<NLevelRecyclerTreeView.NLevelTreeNode> getFeeItemList()
    {
        if(mFeeItemEntityList !=null) return mFeeItemEntityList;
        List<MS175_FeeItemEntity> list = new MS175_FeeItemEntity.DAO(this).getListByCustomerId(getCustomerId());
        if(list!=null && list.size()>0)
        {
            mFeeItemEntityList = new ArrayList<>(list.size());
            for (MS175_FeeItemEntity entity : list)
            {
                mFeeItemEntityList.add(entity.getTreeNode());
            }
        }else
        {
            mFeeItemEntityList = new ArrayList<>();
        }
        return mFeeItemEntityList;
    }

    /**
     * Joins the tag entries with commas using their string form; empty text when no tags are
     * chosen.
     */
    @NonNull
    private CharSequence getFeeItemSelectedTagListDisplayText(String feeItemID)
    {
        List<KeyValueEntity> list = mFeeItemIdAndTagListMap.get(feeItemID);
        return list==null || list.isEmpty()?"":android.text.TextUtils.join(",",list);
    }

    /**
     * Next serial number from config, shown read-only and saved as FeeNumber.
     */
    private CharSequence getFeeNumber()
    {
        return VSfaConfig.getSerialNumber();
    }

    private List<KeyValueEntity> mFeePayTypeList;
    /**
     * Payment types allowed by config, in config order. Only "01" and "02" are kept and other
     * values are ignored; when config gives neither, both are offered. The list is built once and
     * cached.
     */
    private List<KeyValueEntity> getFeePayTypeList()
    {
        if(mFeePayTypeList ==null)
        {
            mFeePayTypeList = new ArrayList<>();
            //根据配置，指定可供选择的类型
            List<String> feePayTypeConfigList = CM01_LesseeCM.getFeePayTypeList();
            for (String aFeePayTypeConfig : feePayTypeConfigList) {
                switch (TextUtils.valueOfNoNull(aFeePayTypeConfig)) {
                    case "01":
                        mFeePayTypeList.add(new KeyValueEntity("01", C089.getName("01")));
                        break;
                    case "02":
                        mFeePayTypeList.add(new KeyValueEntity("02", C089.getName("02")));
                        break;
                }
            }
            // The fallback makes sure the list is never empty.
            if(mFeePayTypeList.isEmpty())
            {
                mFeePayTypeList.add(new KeyValueEntity("01", C089.getName("01")));
                mFeePayTypeList.add(new KeyValueEntity("02", C089.getName("02")));
            }
       }
        return mFeePayTypeList;
    }

    /**
     * Total count of this product over the plan months, as summed by refreshTotalAmount, truncated
     * to whole numbers; 0 when nothing is counted.
     */
    private CharSequence getPayTotalCount(MS177_FeeProductEntity entity)
    {
        BigDecimal totalCount = mSelectedDuiXianProductAndTotalCountMap.get(entity.getTID());
        if(totalCount==null)
        {
            totalCount = BigDecimal.ZERO;
        }
        return NumberFormatUtils_getRoundPoint(totalCount,DUI_XIAN_PRODUCT_COUNT_DIGITS);
    }

    /**
     * Photo fragment declared in the layout under R.id.photo_taker. Its photo list feeds both the
     * photo check and the TS71 rows.
     */
    private PhotoTakerGridViewFragment getPhotoTakerGridViewFragment()
    {
        return (PhotoTakerGridViewFragment) getSupportFragmentManager().findFragmentById(R.id.photo_taker);
    }

    /**
     * Monthly sales currently stored for this customer in MS07_Customer, with the customer TID
     * bound as parameter 1.
     */
    protected String getSalesVolumeMonthlyFromMs07()
    {
        return DBHelper.getStringByArgs("select SalesVolumeMonthly from MS07_Customer where TID=?1", new String[]{getCustomerId()});
    }

    /**
     * Connects the amount map to refreshTotalAmount and sets the default payment type and
     * averaging mode. It runs before initView, which reads both.
     */
    private void initData()
    {
        mFeeItemIdAndAmountValueMap.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();
                refreshTotalAmount();
            }

            @Override
            public void onInvalidated()
            {
                // An invalidation is handled like a change.
                onChanged();
            }
        });
        // getFeePayTypeList never returns an empty list, so index 0 always exists.
        mSelectedFeePayType = getFeePayTypeList().get(0);//默认就是第一个
        mMonthAmountAvgType = CM01_LesseeCM.getFeeMonthAmountAvgType();
    }

    /**
     * Builds the screen in a fixed order. initView_DateInput already runs computeDuiXianCount, so
     * the mode and payment type set by initData must be in place. The plan adapter is created
     * later, which computeDuiXianList tolerates by checking it for null.
     */
    private void initView()
    {
        setContentView(R.layout.work_fee_add_lh);
        initView_TitleBar();
        getTextView(R.id.txvTips).setText(VSfaI18N.getResText("AppStr_AddFeeTakePhotoTips", getTextView(R.id.txvTips)));
        initView_Dealer();
        getTextView(R.id.edtFeeNumber).setText(getFeeNumber());
        getTextView(R.id.edtFeeNumber).setEnabled(false);
        getTextView(R.id.txvFeePayType).setText(mSelectedFeePayType==null?"":mSelectedFeePayType.getValue());
        getTextView(R.id.txvFeePayType).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onFeePayTypeClick();
            }
        });
        getTextView(R.id.txvFeePayCount).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onFeePayCountClick();
            }
        });
        initView_DateInput();
        initView_ListView_FeiYongXingShi();
        initView_ListView_DuiXianProduct();
        initView_ListView_DuiXianPlan();
        initView_Signature();
        initView_TotalInfo();
        initView_CostBenefitRatio();
    }

    /**
     * When monthly sales and cost-benefit are disabled, both rows are hidden. Otherwise sales
     * start from MS07, edits recompute the ratio through a DebounceHelper watcher, and tapping the
     * ratio opens a help page.
     */
    protected void initView_CostBenefitRatio()
    {
        if(!CM01_LesseeCM.isEnableFeeSalesVolumeMonthlyAndCostBenefitRatio())
        {
            ((View)getView(R.id.edtSalesVolumeMonthly).getParent()).setVisibility(View.GONE);//整个LinearLayout隐藏
            getView(R.id.layoutCostBenefitRatio).setVisibility(View.GONE);//整个LinearLayout隐藏
        }else
        {
            getEditText(R.id.edtSalesVolumeMonthly).setText(NumberFormatUtils.getPrice(initView_CostBenefitRatio_getDefaultSalesVolumeMonthly()));
            getEditText(R.id.edtSalesVolumeMonthly).addTextChangedListener(new DebounceHelper.TextWatcherEx()
            {
                @Override
                public void afterTextChangedEx(Editable editable)
                {
                    refreshCostBenefitRatio();
                }
            });
            getView(R.id.layoutCostBenefitRatio).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
            {
                @Override
                public void onClickEx(View v)
                {
                    WebDialogActivity.start(mContext, ServerConfig.getWebServiceUrl("/H5/Module/Fee/LH/CostBenefitRatioHelp.html", null));
                }
            });
        }
    }

    /**
     * Supplies the initial monthly sales value; here it reads MS07.
     */
    protected String initView_CostBenefitRatio_getDefaultSalesVolumeMonthly() {
        return getSalesVolumeMonthlyFromMs07();
    }

    /**
     * Sets up both date modes. The month radio toggles which pair of fields is shown and
     * recomputes. Defaults are today's date and month, an end one month later, and a first pay
     * date one month after today. Every picker ends by recomputing the counts.
     */
    private void initView_DateInput()
    {
        getRadioButton(R.id.rdbMonth).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Checked means per month ("0"); unchecked means per day ("1").
                mMonthAmountAvgType = isChecked?"0":"1";
                getTextView(R.id.txvStartDateTime).setVisibility(isChecked?View.GONE: View.VISIBLE);
                getTextView(R.id.txvEndDateTime).setVisibility(isChecked?View.GONE: View.VISIBLE);
                getTextView(R.id.txvFeeStartDate).setVisibility(isChecked?View.VISIBLE: View.GONE);
                getTextView(R.id.txvFeeEndDate).setVisibility(isChecked?View.VISIBLE: View.GONE);
                computeDuiXianCount();
            }
        });
        // Sets the day button from the configured mode. The day option is hidden unless day
        // averaging is enabled.
        getRadioButton(R.id.rdbDay).setChecked("0".equals(mMonthAmountAvgType)==false);
        getRadioButton(R.id.rdbDay).setVisibility(CM01_LesseeCM.isEnableFeeMonthAmountAvgType1ByDays()?View.VISIBLE:View.GONE);
        getView(R.id.btnOpen).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WebDialogActivity.start(mContext, ServerConfig.getWebServiceUrl("/H5/Module/Fee/LH/MonthAmountAvgTypeHelp.html", null));
            }
        }));

        final View.OnClickListener onClickListener4datePicker = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                initView_DateInput_showDatePicker(v);
            }
        };

        final View.OnClickListener onClickListener4dateTimePicker = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                initView_DateInput_showDateTimePicker(v);
            }
        };

        getTextView(R.id.txvFeeSignDate).setText(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"));
        getTextView(R.id.txvFeeSignDate).setOnClickListener(onClickListener4dateTimePicker);
        getTextView(R.id.txvStartDateTime).setText(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"));
        getTextView(R.id.txvStartDateTime).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            public void onClickEx(final View v)
            {
                // A chosen start day is rejected and the picker reopened when the start-month rule
                // fails; otherwise the text is set and the counts are recomputed.
                new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener()
                {
                    @Override
                    public void onDateTimePicked(Calendar calendar, String strCalendar)
                    {
                        if(checkInputDateIsInValid_TheStartDateIsInvalid(calendar))
                        {
                            onClickEx(v);//重新弹框选择
                        }else
                        {
                            ((TextView) v).setText(strCalendar);
                            computeDuiXianCount();
                        }
                    }
                }).setCalendarStringPattern("yyyy-MM-dd")
                        .setCalendarStringValue(((TextView) v).getText())
                        .setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
            }
        });

        getTextView(R.id.txvFeeStartDate).setText(VSfaInnerClock.getCurrentDateTime(PATTERN_MONTH_PICKER));
        getTextView(R.id.txvFeeStartDate).setOnClickListener(onClickListener4datePicker);

        // The default day-mode end is one month after today, minus one day: 2023-03-15 gives
        // 2023-04-14.
        Calendar currentEndCalendar = VSfaInnerClock.getCurrentCalendar();
        currentEndCalendar.add(Calendar.MONTH,1);
        currentEndCalendar.add(Calendar.DAY_OF_MONTH,-1);
        getTextView(R.id.txvEndDateTime).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",currentEndCalendar));
        getTextView(R.id.txvEndDateTime).setOnClickListener(onClickListener4dateTimePicker);

        // The default month-mode end is the next month: on 2023-03-15 it shows 2023-04.
        Calendar currentCalendar2 = VSfaInnerClock.getCurrentCalendar();
        currentCalendar2.set(Calendar.DAY_OF_MONTH,1);
        currentCalendar2.add(Calendar.MONTH,1);
        getTextView(R.id.txvFeeEndDate).setText(DateTimeUtils.getFormatedDateTime(PATTERN_MONTH_PICKER, currentCalendar2));
        getTextView(R.id.txvFeeEndDate).setOnClickListener(onClickListener4datePicker);
        // First count of the screen, run after all four date fields have values.
        computeDuiXianCount();

        // The default first pay date is one month after today.
        getTextView(R.id.txvFeeFirstPayDate).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", getDefaultFirstPayDate(VSfaInnerClock.getCurrentCalendar())));
        getTextView(R.id.txvFeeFirstPayDate).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onFeeFirstPayDateClick();
            }
        });
    }

    /**
     * Opens a month-year dialog preset to the field's month, or to today when the field is blank
     * or fails to parse.
     */
    private void initView_DateInput_showDatePicker(View v)
    {
        TextView tv = (TextView) v;
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(tv))
        {
            try
            {
                calendar = DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER, tv.getText());
            } catch (ParseException e)
            {
                e.printStackTrace();
            }
        }
        MonthYearPickerDialogFragment dialogFragment = MonthYearPickerDialogFragment
                .getInstance(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));

        // The dialog's month is 0-based, so the text is the year and month + 1, zero-padded: 2023
        // and 2 give "2023-03".
        dialogFragment.setOnDateSetListener(new MonthYearPickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(int year, int monthOfYear)
            {
                ((TextView) v).setText(String.format("%s-%02d",year,(monthOfYear+1)));
                computeDuiXianCount();
            }
        });

        dialogFragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Plain date picker for the sign date and the day-mode end date. It writes back the picked
     * yyyy-MM-dd text and recomputes the counts. The parameter is the tapped TextView.
     */
    private void initView_DateInput_showDateTimePicker(View onClickListener4dateTimePicker)
    {
        new DateTimePicker2(this, new DateTimePicker2.OnDateTimePickedListener()
        {
            @Override
            public void onDateTimePicked(Calendar calendar, String strCalendar)
            {
                ((TextView) onClickListener4dateTimePicker).setText(strCalendar);
                computeDuiXianCount();
            }
        }).setCalendarStringPattern("yyyy-MM-dd")
                .setCalendarStringValue(((TextView) onClickListener4dateTimePicker).getText())
                .setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
    }

    /**
     * Hides dealer selection unless config needs it. Without the web lookup, a customer with
     * exactly one dealer gets that dealer filled in, and no click handler is set. Otherwise
     * tapping loads dealers (from the web when enabled) and shows the choice dialog.
     */
    private void initView_Dealer() {
        //不需要选择经销商，则隐藏
        if(!CM01_LesseeCM.isNeedSelectDealer4Fee())
        {
            getView(R.id.layoutSelectDealer).setVisibility(View.GONE);
        }
        else
        {
            getView(R.id.layoutSelectDealer).setVisibility(View.VISIBLE);
            if(WebApi4GetDealersByCusId.isEnable())
            {
                getTextView(R.id.txvDealerName).setHint(TextUtils.getString(R.string.a1007));
            }
            else//不请求接口，且当前终端只有1个经销商，则直接填入
            {
                if(getDealerList().size() == 1) {
                    mSelectedDealer = mDealerList.get(0);
                    getTextView(R.id.txvDealerName).setText(mSelectedDealer.getValue());
                    return;
                }
            }
            //否则需要弹出选择框
            getView(R.id.layoutSelectDealer).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (WebApi4GetDealersByCusId.isEnable()) {
                        // The web result replaces mDealerList before the dialog reads it through
                        // getDealerList.
                        WebApi4GetDealersByCusId.startAsync(getCustomerId(), keyValueEntityList -> {
                            mDealerList = keyValueEntityList;
                            initView_Dealer_showSelectDialog();
                        });
                    } else {
                        initView_Dealer_showSelectDialog();
                    }
                }
            }));
        }
    }

    /**
     * Single choice over the dealer list, matching the current choice by key. A null choice clears
     * the dealer and its text.
     */
    private void initView_Dealer_showSelectDialog() {
        if (getDealerList().isEmpty()) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1385));
            return;
        }
        MessageUtils.showSingleChoiceListDialog(
                getContext(),            //Context context
                TextUtils.getString(R.string.info_choose_dealer),    //CharSequence title
                getDealerList(),     //List<T> items
                mSelectedDealer,         //T selectedItem
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() { //OnItemEqualsHandler<T> compareHandler
                    @Override
                    public boolean equals(@NonNull KeyValueEntity entity, @NonNull KeyValueEntity anotherEntity) {
                        return (entity.getKey().equals(anotherEntity.getKey()));
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {  //OnItemListener<T> eventHandler
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedDealer) {
                        mSelectedDealer = selectedDealer;
                        getTextView(R.id.txvDealerName).setText(selectedDealer == null ? null : selectedDealer.getValue());
                    }
                }
        );
    }

    /**
     * Starts the plan list in the cash layout; refreshFeePayType swaps in the product layout when
     * needed.
     */
    private void initView_ListView_DuiXianPlan()
    {
        getListView(R.id.lsvDuiXianPlanList).setVisibility(View.VISIBLE);
        getListView(R.id.lsvDuiXianPlanList).setEmptyView(findViewById(R.id.empty));
        initView_ListView_DuiXianPlan_CashMode();
    }

    /**
     * Cash plan adapter. A row with a null Amount shows the column titles; other rows show index,
     * month and amount.
     */
    private void initView_ListView_DuiXianPlan_CashMode()
    {
        getListView(R.id.lsvDuiXianPlanList).setAdapter(mAdapterDuiXianPlan = new BaseAdapterEx3<DuiXianEntity>(mContext, R.layout.work_fee_add_duixian_listitem, mDuiXianPlanList)
        {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull FeeAddActivity.DuiXianEntity item)
            {
                // A null Amount is how the header entry is recognized.
                if (item.Amount == null)
                {    //列标题
                    holder.getTextView(R.id.txvIndex).setText(TextUtils.getString(R.string.z2026));
                    holder.getTextView(R.id.txvDate).setText(TextUtils.getString(R.string.z2237));
                    holder.getTextView(R.id.txvAmount).setText(TextUtils.getString(R.string.z2035));
                }
                else
                {       //有效内容
                    holder.getTextView(R.id.txvIndex).setText(TextUtils.valueOfNoNull(item.Index));
                    holder.getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(item.Date));
                    holder.getTextView(R.id.txvAmount).setText(TextUtils.valueOfNoNull(item.Amount));
                }
            }
        });
    }

    /**
     * Product plan adapter. Each plan row shows one counter per selected product for that month.
     * Child views are reused by position, extra ones are hidden, and missing ones are inflated.
     */
    protected void initView_ListView_DuiXianPlan_ProductMode()
    {
        getListView(R.id.lsvDuiXianPlanList).setAdapter(mAdapterDuiXianPlan = new BaseAdapterEx3<DuiXianEntity>(mContext, R.layout.work_fee_add_lh_duixian_listitem, mDuiXianPlanList)
        {
            @Override
            public void convertView(@NonNull ViewHolder holder, final @NonNull FeeAddActivity.DuiXianEntity item)
            {
                holder.getTextView(R.id.txvIndex).setText(TextUtils.valueOfNoNull(item.Index));
                holder.getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(item.Date));

                ViewGroup layoutProduct = (ViewGroup)holder.getView(R.id.layoutProduct);

                // All children are hidden first, so a reused row shows no stale counters after
                // products were removed.
                for(int i=0;i<layoutProduct.getChildCount();i++)
                {
                    layoutProduct.getChildAt(i).setVisibility(View.GONE);
                }
                for(int i = 0; i< mSelectedDuiXianProductList.size(); i++)
                {
                    MS177_FeeProductEntity feeProductEntity = (MS177_FeeProductEntity) mSelectedDuiXianProductList.get(i).getTag();

                    // Children are matched to products by position; one is inflated only when the
                    // row has fewer children than products.
                    View view = layoutProduct.getChildAt(i);
                    if(view ==null)
                    {
                        view = mInflater.inflate(R.layout.work_fee_add_lh_duixian_listitem_child, layoutProduct, false);
                        layoutProduct.addView(view);
                    }
                    view.setVisibility(View.VISIBLE);
                    TextView txvProductName= (TextView)view.findViewById(R.id.txvProductName);
                    txvProductName.setText(feeProductEntity.getProductName());
                    // The product name is hidden when only one product is selected.
                    txvProductName.setVisibility(mSelectedDuiXianProductList.size() == 1 ? View.GONE : View.VISIBLE);
                    final CounterView counterView = (CounterView) view.findViewById(R.id.edtCount);
                    //先清除之前的监听器
                    counterView.setOnCountChangeListener(null);
                    counterView.setEnableZero2Empty(true);//设置0的时候是显示空的
                    final MS177_FeeProductEntity finalFeeProductEntity = feeProductEntity;
                    // The listener is removed before the count is set without notification and
                    // added back after, so binding does not write into the count map. User changes
                    // store the new count and refresh the totals.
                    counterView.setCountNoNotify(getDuiXianProductCount(item, finalFeeProductEntity));
                    //再添加监听器,这样setCountNoNotify不会被触发.
                    counterView.setOnCountChangeListener(new CounterView.onCountChangeListener() {
                        @Override
                        public void onCountChanged(int oldCount, int newCount) {
                            setDuiXianProductCount(item, finalFeeProductEntity, newCount);
                            refreshTotalAmount();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets up the selected exchange products list and its picker. Removing a product or changing
     * the selection refreshes this list, then the totals and the plan.
     */
    private void initView_ListView_DuiXianProduct()
    {
        // With exactly one product it is preselected and the select action hidden. INVISIBLE keeps
        // the action's space in the layout.
        if(getDuiXianProductItemList().size() == 1)
        {
            getView(R.id.txvSelectDuiXianProduct).setVisibility(View.INVISIBLE);
            //不会涉及到动态更新,所以这里不会重复添加
            mSelectedDuiXianProductList.add(getDuiXianProductItemList().get(0));
        }
        getView(R.id.txvSelectDuiXianProduct).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MessageUtils.showMultiChoiceListDialog(
                        mContext,                //Context context
                        "添加兑现物品",              //CharSequence title
                        getDuiXianProductItemList(), //List<T> items
                        mSelectedDuiXianProductList,          //List<T> selectedItems
                        new MessageUtils.OnItemDisplayListener<NLevelRecyclerTreeView.NLevelTreeNode>()//OnItemDisplayHandler<T> displayHandler
                        {
                            @Override
                            public CharSequence onItemDisplay(@NonNull NLevelRecyclerTreeView.NLevelTreeNode item)
                            {
                                return item.getName();
                            }
                        },
                        new MessageUtils.OnItemEqualsListener<NLevelRecyclerTreeView.NLevelTreeNode>()    //OnItemEqualsHandler<T> compareHandler
                        {
                            @Override
                            public boolean equals(@NonNull NLevelRecyclerTreeView.NLevelTreeNode entity, @NonNull NLevelRecyclerTreeView.NLevelTreeNode anotherEntity)
                            {
                                return android.text.TextUtils.equals(entity.getID(), anotherEntity.getID());
                            }
                        },
                        new MessageUtils.OnMultiItemsSelectedListener<NLevelRecyclerTreeView.NLevelTreeNode>() //OnItemListener<T> eventHandler
                        {
                            @Override
                            public void OnMultiItemsSelected(@Nullable List<NLevelRecyclerTreeView.NLevelTreeNode> selectedItemList)
                            {
                                 // The selection replaces the list contents in place, because the
                                 // adapter holds this list.
                                 mSelectedDuiXianProductList.clear();
                                 if(selectedItemList!=null)
                                {
                                    mSelectedDuiXianProductList.addAll(selectedItemList);
                                }
                                // The product list is redrawn before the plan, so both reflect the
                                // new selection.
                                mAdapterDuiXianProduct.refresh();
                                refreshDuiXianPlan();
                            }
                        }
                );
            }
        });
        // Selected products with their summed counts and prices; the empty view shows when nothing
        // is selected.
        RecyclerListView recyclerView = (RecyclerListView) getView(R.id.lsvDuiXian);
        recyclerView.setEmptyView(getView(R.id.ll_empty));
        recyclerView.setAdapter(mAdapterDuiXianProduct = new BaseAdapterEx3<NLevelRecyclerTreeView.NLevelTreeNode>(
                mContext, R.layout.work_fee_add_lh_duixian_product_listitem,mSelectedDuiXianProductList)
        {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull final NLevelRecyclerTreeView.NLevelTreeNode node)
            {
                final MS177_FeeProductEntity item = (MS177_FeeProductEntity) node.getTag();
                holder.getTextView(R.id.txvName).setText(item.getProductName());
                // The count comes from mSelectedDuiXianProductAndTotalCountMap, so it is current
                // only after refreshTotalAmount.
                holder.getTextView(R.id.txvCount).setText(FeeAddActivity.this.getPayTotalCount(item));
                holder.getView(R.id.imgDelete).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
                        build.setTitle(item.getProductName());
                        build.setCancelable(true);
                        build.setMessage(TextUtils.getString(R.string.f1041));
                        build.setNegativeButton(R.string.label_cancel, null);
                        build.setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener()
                        {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // Removes this exact node object from the selected list.
                                mSelectedDuiXianProductList.remove(node);
                                refresh();
                                refreshDuiXianPlan();
                            }
                        });
                        build.create().show();
                    }
                });
                holder.getTextView(R.id.txvPrice).setText(NumberFormatUtils.getPrice(item.getPrice()));
            }
        });
    }

    /**
     * The fee item tree shows only the selected items. Returning true from the node click listener
     * marks clicks as handled without further action.
     */
    private void initView_ListView_FeiYongXingShi()
    {
        getTextView(R.id.txvFeeSelectItem).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onFeeSelectItemClick();
            }
        });
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setVisibility(View.VISIBLE);
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setNoScrollable(true);
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setEmptyView(findViewById(android.R.id.empty));
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setAdapter(mAdapterFeiYongXingShi = initView_ListView_FeiYongXingShi_getAdapter());
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setOnTreeNodeClickListener(new NLevelRecyclerTreeView.OnTreeNodeClickListener()
        {
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView view, NLevelRecyclerTreeView.NLevelTreeNode node)
            {
                return true;
            }
        });
    }

    /**
     * Adapter for the selected fee items. Each row binds name and color, delete, tags, position
     * and remark, count and cash amount. Inputs write into the per-item maps through a text
     * watcher kept in each EditText's tag.
     */
    @SuppressWarnings("deprecation")
    private NLevelRecyclerTreeView.NLevelTreeNodeAdapter initView_ListView_FeiYongXingShi_getAdapter() {
        return new NLevelRecyclerTreeView.NLevelTreeNodeAdapter(this, mSelectedFeeItemList) {
            //计划兑现金额的保留精度位数(小数点后的位数)
            static final int DuiXianAmountDigits = 0;

            /**
             * 自动填写兑现的金额。
             * 规则是根据数量*单价*周期。
             *
             * @param viewHolder     View
             * @param ms175_feeItemEntity 兑现类型
             */
            protected void AutoFillDuiXianAmount(final BaseAdapterEx3.ViewHolder viewHolder, final MS175_FeeItemEntity ms175_feeItemEntity) {
                // Auto fill applies only in cash mode, with the config on and a positive preset
                // price.
                if (!isDuiXianCash()) return;
                if(!CM01_LesseeCM.isEnableAutoFillAmount4Fee()) return;

                double priceOriginal = ms175_feeItemEntity.getFeeItemPreAmount(getCustomerId());
                if(priceOriginal<=0) return;

                BigDecimal count = Utils.obj2BigDecimal(mFeeItemIdAndCountValueMap.get(ms175_feeItemEntity.getTID()));
                BigDecimal totalAmount;
                // Per month: count × price × months, so 2 × 50 × 3 = 300.
                if ("0".equals(mMonthAmountAvgType))
                {
                     totalAmount = count
                            .multiply(Utils.obj2BigDecimal(Double.valueOf(priceOriginal)))
                            .multiply(BigDecimal.valueOf(mMaxExchangeCount));
                }else
                {
                     // Per day the price is divided by 30 first, then multiplied by count and
                     // days: 50 / 30 = 1.6666666667, then × 2 × 67 ≈ 223.33, before the total
                     // limit and rounding to whole units.
                     totalAmount = count
                            .multiply(Utils.obj2BigDecimal(Double.valueOf(priceOriginal))
                                    .divide(BigDecimal.valueOf(30), 10, BigDecimal.ROUND_HALF_EVEN))
                            .multiply(BigDecimal.valueOf(mTotalDayCount));
                }
                if (ms175_feeItemEntity.getFeeItemMaxTotalAmount(getCustomerId())>0)
                {
                    totalAmount = totalAmount.min(Utils.obj2BigDecimal(Double.valueOf(ms175_feeItemEntity.getFeeItemMaxTotalAmount(getCustomerId()))));
                }
                View layoutDuiXianCash = viewHolder.getView(R.id.layout_duixian_cash);
                TextView edtCount = (TextView) layoutDuiXianCash.findViewById(R.id.edtCount);
                // Writing the cash field fires its watcher when one is attached; the watcher
                // stores the amount in mFeeItemIdAndAmountValueMap, whose observer refreshes the
                // totals.
                edtCount.setText(NumberUtils.getRoundPoint(totalAmount,DuiXianAmountDigits));
            }

            // Only one layout is used; any other layout id throws.
            @Override
            public void convertView(final BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode node, int layoutId) {
                switch (layoutId) {
                    case R.layout.work_fee_add_listitem_lh:
                        convertView_MS175_FeeItemEntity(viewHolder, node);
                        break;
                    default:
                        throw new RuntimeException();//..... 暂时没有其它布局样式;
                }
            }

            // Binds the count field: the unit label, decimal places and input type come from the
            // item's digits, the current value from the count map, and the minus and plus buttons
            // step by 1. Each change stores the count, then auto fills the amount and refreshes
            // the detail unit list.
            private void convertView_Count(final BaseAdapterEx3.ViewHolder viewHolder, final MS175_FeeItemEntity ms175_feeItemEntity) {
                viewHolder.getTextView(R.id.txvUnit).setText(String.format("(%s)", ms175_feeItemEntity.getUnit()));
                final int digits = ms175_feeItemEntity.getDigitsAsNumber();
                ((EditTextEx2) viewHolder.getView(R.id.edtCount)).setDecimalPlaces(digits);
                if(digits==0)
                {
                    ((EditTextEx2) viewHolder.getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_number);
                    ((EditTextEx2) viewHolder.getView(R.id.edtCount)).setInputType(InputType.TYPE_CLASS_NUMBER);
                }else
                {
                    ((EditTextEx2) viewHolder.getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_decimal);
                    ((EditTextEx2) viewHolder.getView(R.id.edtCount)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
                }
                // A stored count is rewritten at the item's digits, so the field shows it in that
                // format, and the unit list is rebuilt for it.
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(mFeeItemIdAndCountValueMap.get(ms175_feeItemEntity.getTID())))
                {
                    //格式化一下小数点后的位数
                    mFeeItemIdAndCountValueMap.put(ms175_feeItemEntity.getTID(),NumberUtils.getRoundPoint(mFeeItemIdAndCountValueMap.get(ms175_feeItemEntity.getTID()),digits));
                    convertView_RefreshDetailSpecsUnitList(viewHolder,ms175_feeItemEntity);
                }
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        AutoFillDuiXianAmount(viewHolder, ms175_feeItemEntity);
                        convertView_RefreshDetailSpecsUnitList(viewHolder,ms175_feeItemEntity);
                    }
                };
                // The helper removes the old watcher before setting the text, so only later edits
                // run the runnable.
                initEditTextChangedListener_KeyWithMS175_FeeItemId(ms175_feeItemEntity, mFeeItemIdAndCountValueMap, (EditText) viewHolder.getView(R.id.edtCount),runnable);

                viewHolder.getView(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 edtCount = (EditTextEx2) viewHolder.getView(R.id.edtCount);
                        // Minus stops at zero: 0.5 minus 1 is negative, so the field is left
                        // unchanged.
                        BigDecimal value = Utils.obj2BigDecimal(edtCount, 0.0).subtract(BigDecimal.ONE);
                        if(value.doubleValue() >= 0)
                        {
                            edtCount.setText(NumberUtils.getRoundPoint(value,digits));
                        }
                    }
                });
                viewHolder.getView(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 edtCount = (EditTextEx2) viewHolder.getView(R.id.edtCount);
                        edtCount.setText(NumberUtils.getRoundPoint(Utils.obj2BigDecimal(edtCount, 0.0).add(BigDecimal.ONE),digits));
                    }
                });
            }

            // Delete asks for confirmation, then removes the node, refreshes this adapter and
            // recomputes the totals. Values in the per-item maps are kept.
            private void convertView_Delete(BaseAdapterEx3.ViewHolder viewHolder, final NLevelRecyclerTreeView.NLevelTreeNode node, final MS175_FeeItemEntity ms175_feeItemEntity) {
                viewHolder.getView(R.id.imgDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
                        build.setTitle(ms175_feeItemEntity.getFeeItemName());
                        build.setCancelable(true);
                        build.setMessage(TextUtils.getString(R.string.f1041));
                        build.setNegativeButton(R.string.label_cancel, null);
                        build.setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which)
                            {
                                mSelectedFeeItemList.remove(node);
                                mAdapterFeiYongXingShi.refresh();
                                refreshTotalAmount();
                            }
                        });
                        build.create().show();
                    }
                });
            }

            // Shows the cash amount input for cash mode, with step buttons that keep whole units.
            private void convertView_DuiHuan(BaseAdapterEx3.ViewHolder viewHolder, MS175_FeeItemEntity ms175_feeItemEntity) {
                viewHolder.getView(R.id.layout_duixian_cash).setVisibility(View.GONE);
                viewHolder.getView(R.id.layout_duixian_product).setVisibility(View.GONE);
                // Both exchange layouts are hidden first. The cash layout, with its amount watcher
                // and step buttons, appears only when a type is set and it is cash.
                if (!(mSelectedFeePayType == null || !isDuiXianCash()))
                {
                    viewHolder.getView(R.id.layout_duixian_cash).setVisibility(View.VISIBLE);
                    initEditTextChangedListener_KeyWithMS175_FeeItemId(ms175_feeItemEntity, mFeeItemIdAndAmountValueMap, (EditText) viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.edtCount));
                    viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EditTextEx2 edtCount = (EditTextEx2) viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.edtCount);
                            BigDecimal value = Utils.obj2BigDecimal(edtCount, 0.0).subtract(BigDecimal.ONE);
                            if(value.doubleValue() >= 0)
                            {
                                edtCount.setText(NumberUtils.getRoundPoint(value,DuiXianAmountDigits));
                            }
                        }
                    });
                    viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EditTextEx2 edtCount = (EditTextEx2) viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.edtCount);
                            edtCount.setText(NumberUtils.getRoundPoint(Utils.obj2BigDecimal(edtCount, 0.0).add(BigDecimal.ONE),DuiXianAmountDigits));
                        }
                    });
                }
            }

            // One position and one remark per item, shown only when detail spec units are off.
            // With them on, the position is chosen per unit instead.
            private void convertView_LocationDesc(final BaseAdapterEx3.ViewHolder viewHolder, final MS175_FeeItemEntity ms175_feeItemEntity) {
                if(CM01_LesseeCM.isEnableFeeItemDetailSpecsUnit())
                {
                    viewHolder.getView(R.id.layout_fee_item_location_desc).setVisibility(View.GONE);
                    viewHolder.getView(R.id.layout_fee_item_location_desc2).setVisibility(View.GONE);
                    return;
                }
                viewHolder.getView(R.id.layout_fee_item_location_desc).setVisibility(View.VISIBLE);
                viewHolder.getView(R.id.layout_fee_item_location_desc2).setVisibility(View.VISIBLE);
                viewHolder.getTextView(R.id.txvFeeItemLocationDesc).setText(mFeeItemIdAndPositionInfoValueMap.get(ms175_feeItemEntity.getTID()) == null ? null : mFeeItemIdAndPositionInfoValueMap.get(ms175_feeItemEntity.getTID()).getValue());
                viewHolder.getView(R.id.layout_fee_item_location_desc).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        convertView_MS175_FeeItemEntity_OnLocationDescClick(viewHolder, ms175_feeItemEntity, mFeeItemIdAndPositionInfoValueMap);
                    }
                });
                // Remark alignment follows its line count: right when empty or on one line, left
                // otherwise.
                FeeAddActivity.initEditTextGravityRightOnEmptyOrLineCount1GravityLeft4Else(viewHolder.getEditText(R.id.edtFeeItemRemark));
                initEditTextChangedListener_KeyWithMS175_FeeItemId(ms175_feeItemEntity, mFeeItemIdAndRemarkValueMap, viewHolder.getEditText(R.id.edtFeeItemRemark));

            }

            public void convertView_MS175_FeeItemEntity(final BaseAdapterEx3.ViewHolder viewHolder, final NLevelRecyclerTreeView.NLevelTreeNode node) {
                final MS175_FeeItemEntity ms175_feeItemEntity = (MS175_FeeItemEntity) node.getTag();
                viewHolder.getTextView(R.id.txvFeeObjectName).setText(ms175_feeItemEntity.getFeeItemShortName());
                // A blank color, or one starting with #, is used for the chip; any other value
                // leaves the chip's existing style. The text color is chosen against the
                // background.
                if((TextUtils.isEmptyOrOnlyWhiteSpace(ms175_feeItemEntity.getShowColor()) || ms175_feeItemEntity.getShowColor().startsWith("#")))
                {
                    int backgroundColor = ColorUtils.getTextColor(ms175_feeItemEntity.getShowColor(), Color.parseColor("#c7ede5"));
                    viewHolder.getTextView(R.id.txvFeeObjectName).setBackgroundDrawable(ColorUtils.generateRoundDrawable(backgroundColor));
                    viewHolder.getTextView(R.id.txvFeeObjectName).setTextColor(ColorUtils.getReverseForegroundColor(backgroundColor));
                }
                viewHolder.getTextView(R.id.txvName).setText(ms175_feeItemEntity.getFeeItemName());
                convertView_Delete(viewHolder, node, ms175_feeItemEntity);
                viewHolder.getTextView(R.id.txvRemark).setText(ms175_feeItemEntity.getDisplayInfo4Selected());
                convertView_Tag(viewHolder, ms175_feeItemEntity);
                convertView_LocationDesc(viewHolder, ms175_feeItemEntity);
                convertView_Count(viewHolder, ms175_feeItemEntity);
                convertView_DuiHuan(viewHolder, ms175_feeItemEntity);
            }

            // Lists the positions from the C254 lookup that the item's config names, keeps the
            // current choice selected, and writes the result into the given map. That map is
            // either the item-level map or a unit's own map, so one dialog serves both.
            private void convertView_MS175_FeeItemEntity_OnLocationDescClick(final BaseAdapterEx3.ViewHolder viewHolder, final MS175_FeeItemEntity ms175_feeItemEntity, final Map<String, KeyValueEntity> feeItemIdAndPositionInfoValueMap) {
                // An error is shown if the lookup is empty, the item has no configured positions,
                // or none of its keys appear in the lookup.
                Map<String, String> allPositionInfo = SCM04_LesseeKey.getKeyValues("C254");
                if(allPositionInfo.size()==0)
                {
                    MessageUtils.showErrorMessageBox(mContext, "SCM04.C254配置为空", "没有获取到有效的“位置描述列表”", false);
                    return;
                }
                List<String> positionInfoConfig = ms175_feeItemEntity.getPlaceInfoConfig();
                if(positionInfoConfig.isEmpty())
                {
                    MessageUtils.showErrorMessageBox(mContext, ms175_feeItemEntity.getFeeItemName(), TextUtils.getString(R.string.h1116), false);
                    return;
                }
                List<KeyValueEntity> keyValueEntityList = new ArrayList<>();
                for (String key : positionInfoConfig) {
                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(key)) {
                        if(allPositionInfo.containsKey(key)) {
                            String value = allPositionInfo.get(key);
                            keyValueEntityList.add(new KeyValueEntity(key, value));
                        }
                    }
                }
                if(keyValueEntityList.isEmpty())
                {
                    MessageUtils.showErrorMessageBox(mContext, ms175_feeItemEntity.getFeeItemName(), TextUtils.getString(R.string.h1043), false);
                    return;
                }
                KeyValueEntity selectedItem = feeItemIdAndPositionInfoValueMap.get(ms175_feeItemEntity.getTID());
                MessageUtils.showSingleChoiceListDialog(
                        mContext, //Context context
                        "选择位置描述",    //CharSequence title,
                        keyValueEntityList,         //List<T> items
                        selectedItem,               //T selectedItem
                        new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {   //OnItemEqualsHandler<T> compareHandler
                            @Override
                            public boolean equals(@NonNull KeyValueEntity entity, @NonNull KeyValueEntity anotherEntity) {
                                return entity.getKey().equals(anotherEntity.getKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() { //OnItemListener<T> eventHandler
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity entity) {
                                // Clearing the choice removes the entry instead of storing null.
                                if (entity == null) {
                                    feeItemIdAndPositionInfoValueMap.remove(ms175_feeItemEntity.getTID());
                                    viewHolder.getTextView(R.id.txvFeeItemLocationDesc).setText(null);
                                } else {
                                    feeItemIdAndPositionInfoValueMap.put(ms175_feeItemEntity.getTID(), entity);
                                    viewHolder.getTextView(R.id.txvFeeItemLocationDesc).setText(entity.getValue());
                                }
                            }
                        }
                );
            }

            // Multi choice over all tags, preselecting the item's current tags by key.
            private void convertView_MS175_FeeItemEntity_OnTagClick(final BaseAdapterEx3.ViewHolder viewHolder, final MS175_FeeItemEntity ms175_feeItemEntity) {
                List<KeyValueEntity> tagList = TS155_FeeAgreementTagDetailEntity.DAO.getTagKeyAndNameList();
                if(tagList.isEmpty())
                {
                    ToastEx.makeTextAndShowLong("SCM04.C267配置为空");
                    return;
                }
                MessageUtils.showMultiChoiceListDialog(
                        mContext,                       //Context context
                        "选择分类标签",              //CharSequence title
                        tagList, //List<T> items
                        mFeeItemIdAndTagListMap.get(ms175_feeItemEntity.getTID()),             //List<T> selectedItems
                        new MessageUtils.OnItemEqualsListener<KeyValueEntity>()    //OnItemEqualsHandler<T> compareHandler
                        {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity entity, @NonNull KeyValueEntity anotherEntity) {
                                return entity.getKey().equals(anotherEntity.getKey());
                            }
                        },
                        new MessageUtils.OnMultiItemsSelectedListener<KeyValueEntity>() //OnItemListener<T> eventHandler
                        {
                            @Override
                            public void OnMultiItemsSelected(@Nullable List<KeyValueEntity> selectedItemList) {
                                // An empty or null selection removes the item's entry, which later
                                // fails the tag check in checkFeeItemIsValid.
                                if (selectedItemList == null || selectedItemList.isEmpty()) {
                                    mFeeItemIdAndTagListMap.remove(ms175_feeItemEntity.getTID());
                                    viewHolder.getTextView(R.id.txvTag).setText(null);
                                } else {
                                    mFeeItemIdAndTagListMap.put(ms175_feeItemEntity.getTID(), selectedItemList);
                                    viewHolder.getTextView(R.id.txvTag).setText(getFeeItemSelectedTagListDisplayText(ms175_feeItemEntity.getTID()));
                                }
                            }
                        }
                );
            }

            // With detail spec units on, builds the unit list, inflating the ViewStub on first
            // use. Making a ViewStub visible inflates it, and the listener swaps the inflated view
            // into the holder, so later calls go straight to the list.
            private void convertView_RefreshDetailSpecsUnitList(BaseAdapterEx3.ViewHolder viewHolder, MS175_FeeItemEntity ms175_feeItemEntity)
            {
                if(!CM01_LesseeCM.isEnableFeeItemDetailSpecsUnit()) return;
                if(viewHolder.getView(R.id.rv_detail_list) instanceof ViewStub) {
                    ((ViewStub) viewHolder.getView(R.id.rv_detail_list)).setOnInflateListener(new ViewStub.OnInflateListener() {
                        @Override
                        public void onInflate(ViewStub stub, View inflated) {
                            viewHolder.putView(R.id.rv_detail_list, inflated);
                            convertView_RefreshDetailSpecsUnitList_initTrueList(viewHolder,ms175_feeItemEntity);
                        }
                    });
                    viewHolder.getView(R.id.rv_detail_list).setVisibility(View.VISIBLE);
                }else
                {
                    convertView_RefreshDetailSpecsUnitList_initTrueList(viewHolder,ms175_feeItemEntity);
                }
            }

            private void convertView_RefreshDetailSpecsUnitList_initTrueList(final BaseAdapterEx3.ViewHolder viewHolder,final MS175_FeeItemEntity ms175)
            {
                final List<FeeItemUnit> list = mFeeItemIdAndUnitListMap.get(ms175.getTID());

                // Row count is the count as an int, capped at the configured maximum: count 3
                // gives three rows, and count 40 with a maximum of 20 gives twenty.
                final int listSize = Math.min(Utils.obj2int(mFeeItemIdAndCountValueMap.get(ms175.getTID())),CM01_LesseeCM.getFeeItemDetailSpecsUnitListMaxCount());
                final List<FeeAddActivity.FeeItemUnit> newList = new ArrayList<>();
                for(int i=0;i<listSize;i++)
                {
                    // Existing units are kept by index, so typed values survive a count change.
                    // Going from 3 to 2 keeps the first two; going from 2 to 3 adds one new empty
                    // unit.
                    newList.add(list==null || i>=list.size()? new FeeAddActivity.FeeItemUnit(): list.get(i));
                }
                // The rebuilt list replaces the map entry, so validation and save see the same
                // units the list shows.
                mFeeItemIdAndUnitListMap.put(ms175.getTID(),newList);

                viewHolder.getListView(R.id.rv_detail_list).setAdapter(
                        new net.fentalio.framework.BaseAdapterEx3<FeeAddActivity.FeeItemUnit>(
                                getContext(),
                                R.layout.work_fee_add_listitem_lh_unit_list_item,
                                newList) {

                            // Row labels: 1 to 26 become A: to Z:, and higher numbers stay
                            // numeric, such as 27:.
                            public String convertNumberToLetterOrNumber(int number) {
                                if (number >= 1 && number <= 26) {
                                    char letter = (char) ('A' - 1 + number);
                                    return letter + ":";
                                } else {
                                    return number + ":";
                                }
                            }

                            @SuppressLint("SetTextI18n")
                            @Override
                            public void convertView(@NonNull ViewHolder subHolder, final @NonNull FeeAddActivity.FeeItemUnit item) {
                                // The top separator is hidden on the first row only.
                                subHolder.getView(R.id.itemTopLine).setVisibility(subHolder.position == 0?View.GONE:View.VISIBLE);
                                subHolder.getTextView(R.id.txvSN).setText(
                                        convertNumberToLetterOrNumber(subHolder.position+1)
                                );

                                // Seq is taken from the shown label without the colon, e.g. "A".
                                // Validation messages and the saved JSON use it.
                                item.Seq = subHolder.getTextView(R.id.txvSN).getText().toString().replace(":","");

                                TextView[] txvInfoList = new TextView[]{subHolder.getTextView(R.id.txvInfo1), subHolder.getTextView(R.id.txvInfo2), subHolder.getTextView(R.id.txvInfo3)};
                                EditTextEx[] editTextExList = new EditTextEx[]{(EditTextEx) subHolder.getView(R.id.layoutProductUnit0), (EditTextEx) subHolder.getView(R.id.layoutProductUnit1), (EditTextEx) subHolder.getView(R.id.layoutProductUnit2)};
                                // RuleLevel and up to three unit rules come from the item's
                                // config; slots without a rule are hidden.
                                item.RuleLevel = ms175.getConfigObject().RuleLevel ;
                                final List<MS175_FeeItemConfigEntity.RuleUnit> rules = ms175.getConfigObject().getUnitRule();

                                for(int i=0;i<3;i++)
                                {
                                    final MS175_FeeItemConfigEntity.RuleUnit ruleUnit = i<rules.size()?rules.get(i):null;
                                    if (ruleUnit == null) {
                                        txvInfoList[i].setVisibility(View.GONE);
                                        editTextExList[i].setVisibility(View.GONE);
                                        continue;
                                    }
                                    txvInfoList[i].setVisibility(View.VISIBLE);
                                    txvInfoList[i].setText(ruleUnit.Unit);

                                    editTextExList[i].setVisibility(View.VISIBLE);
                                    // Old watchers are cleared before the saved value is set, so
                                    // binding again neither fires them nor stacks new ones.
                                    editTextExList[i].clearAllTextChangedListener();
                                    editTextExList[i].setText(item.InputedValue[i]);
                                    final int finalI = i;
                                    editTextExList[i].addTextChangedListener(new DebounceHelper.TextWatcherEx() {
                                        @Override
                                        public void afterTextChangedEx(Editable s) {
                                            // Each edit is checked against the rule's minimum and
                                            // factor. A failing value is replaced by the last
                                            // accepted one, with this watcher detached during the
                                            // reset.
                                            double value = Utils.obj2double(s);
                                            double minCount = Utils.obj2double(Integer.valueOf(ruleUnit.MinCount));
                                            if(minCount >0 && value<minCount)
                                            {
                                                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1008),ruleUnit.Unit,ruleUnit.MinCount));
                                                //恢复
                                                editTextExList[finalI].clearAllTextChangedListener();
                                                editTextExList[finalI].setText(item.InputedValue[finalI]);
                                                editTextExList[finalI].addTextChangedListener(this);
                                                return;
                                            }
                                            // Factor rule, as for counts: value 5 with factor 2
                                            // leaves remainder 1 and is rejected.
                                            BigDecimal factor = Utils.obj2BigDecimal(Integer.valueOf(ruleUnit.Factor));
                                            if(factor.doubleValue() > 0 && BigDecimal.valueOf(value).remainder(factor).compareTo(BigDecimal.ZERO)!=0)
                                            {
                                                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1010),ruleUnit.Unit,ruleUnit.Factor));
                                                //恢复
                                                editTextExList[finalI].clearAllTextChangedListener();
                                                editTextExList[finalI].setText(item.InputedValue[finalI]);
                                                editTextExList[finalI].addTextChangedListener(this);
                                                return;
                                            }
                                            // An accepted value records the unit name and the
                                            // value at the rule's digits.
                                            item.Units[finalI] = ruleUnit.Unit;
                                            item.InputedValue[finalI] = NumberUtils.getRoundPoint(s,ruleUnit.Digits);
                                        }
                                    });
                                }

                                // Each unit has its own position, stored in the unit's map under
                                // the fee item TID.
                                KeyValueEntity keyValueEntity=item.FeeItemIdAndPositionInfoValueMap.get(ms175.getTID());
                                subHolder.getTextView(R.id.txvFeeItemLocationDesc).setText(keyValueEntity == null ? null : keyValueEntity.getValue());
                                subHolder.getView(R.id.layout_fee_item_location_desc).setOnClickListener(v -> {
                                    convertView_MS175_FeeItemEntity_OnLocationDescClick(subHolder,ms175, item.FeeItemIdAndPositionInfoValueMap);
                                });
                            }
                        }
                );
            }

            private void convertView_Tag(BaseAdapterEx3.ViewHolder viewHolder, final MS175_FeeItemEntity ms175_feeItemEntity) {
                viewHolder.getTextView(R.id.txvTag).setText(getFeeItemSelectedTagListDisplayText(ms175_feeItemEntity.getTID()));
                viewHolder.getView(R.id.layout_fee_item_tag).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        convertView_MS175_FeeItemEntity_OnTagClick(viewHolder, ms175_feeItemEntity);
                    }
                });
            }

            // Only level 0 nodes are expected; any other level throws.
            @LayoutRes
            @Override
            protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode node) {
                switch (node.getLevel()) {
                    case 0:
                        return R.layout.work_fee_add_listitem_lh;
                }
                throw new RuntimeException();//..... 暂时没有其它布局样式;
            }

            private void initEditTextChangedListener_KeyWithMS175_FeeItemId(MS175_FeeItemEntity ms175_feeItemEntity, Map<String, String> map, EditText edittext)
            {
               initEditTextChangedListener_KeyWithMS175_FeeItemId(ms175_feeItemEntity,map,edittext,null);
            }

            // Binds one EditText to one map entry. The watcher lives in the view's tag and is
            // reused when the view is bound again: it is detached, pointed at the new item, map
            // and callback, the field is filled from the map, and then it is reattached. Filling
            // the field therefore neither writes back nor runs the callback.
            private void initEditTextChangedListener_KeyWithMS175_FeeItemId(MS175_FeeItemEntity ms175_feeItemEntity
                    , Map<String, String> map, EditText edittext, final Runnable onChanged) {
                InnerTextWatcher_KeyWithMS175_FeeItemId textWatcher4AmountKeyWithMS175_FeeItemId = (InnerTextWatcher_KeyWithMS175_FeeItemId) edittext.getTag();
                if (textWatcher4AmountKeyWithMS175_FeeItemId == null) {
                    textWatcher4AmountKeyWithMS175_FeeItemId = new InnerTextWatcher_KeyWithMS175_FeeItemId();
                    edittext.setTag(textWatcher4AmountKeyWithMS175_FeeItemId);
                }else
                {
                    edittext.removeTextChangedListener(textWatcher4AmountKeyWithMS175_FeeItemId);
                }
                textWatcher4AmountKeyWithMS175_FeeItemId.setMS175_FeeItemEntity(ms175_feeItemEntity);
                textWatcher4AmountKeyWithMS175_FeeItemId.setIdAndValueMap(map);
                textWatcher4AmountKeyWithMS175_FeeItemId.setOnChanged(onChanged);
                // A missing map entry leaves the field empty.
                edittext.setText(map.get(ms175_feeItemEntity.getTID()));
                edittext.addTextChangedListener(textWatcher4AmountKeyWithMS175_FeeItemId);
            }

            // Writes each edit into the bound map under the item's TID, then runs the optional
            // callback.
            class InnerTextWatcher_KeyWithMS175_FeeItemId implements TextWatcher {
                private Map<String, String> mIdAndValueMap;
                private MS175_FeeItemEntity mMS175_FeeItemEntity;
                private Runnable mOnChanged;


                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //Do Nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //Do Nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // For the amount map, this write is the path by which edits reach the observer
                    // registered in initData.
                    mIdAndValueMap.put(mMS175_FeeItemEntity.getTID(), s.toString());
                    if(mOnChanged!=null)
                    {
                        mOnChanged.run();
                    }
                }

                public void setIdAndValueMap(Map<String, String> map) {
                    mIdAndValueMap = map;
                }

                public void setMS175_FeeItemEntity(MS175_FeeItemEntity ms175_feeItemEntity) {
                    mMS175_FeeItemEntity = ms175_feeItemEntity;
                }

                public void setOnChanged(Runnable runnable)
                {
                    mOnChanged = runnable;
                }
            }
        };
    }


    /**
     * The signature row is shown only when config requires it. A successful result stores the
     * returned path and shows the image.
     */
    private void initView_Signature() {
        getView(R.id.layoutSignature).setVisibility(CM01_LesseeCM.isNeedShowHandwritingAtFee()?View.VISIBLE:View.GONE);
        getView(R.id.layoutSignature).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(mContext, HandwritingActivity.class);
                startActivityForResult(intent, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // A cancelled or empty result keeps any earlier signature.
                        if(resultCode == RESULT_OK && data!=null){
                            String absolutePath =data.getStringExtra("HandwritingImageAbsolutePath");
                            mHandwritingImagePath = absolutePath;
                            ImageUtils.setImageViewBitmap(getImageView(R.id.imgSignature), absolutePath);
                        }
                    }
                });
            }
        });
    }

    /**
     * The title shows the customer name with marquee scrolling. The right button saves, and the
     * second right button is hidden.
     */
    private void initView_TitleBar()
    {
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1111), getCustomerName()));
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48.0F),0, ScreenUtils.dip2px(52.0F),0);
        getTextView(R.id.txvTitle).setSingleLine(true);
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        getButton(R.id.BtnRRight1).setText(R.string.label_save);
        getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSaveClick();
            }
        });
        getButton(R.id.BtnRRight2).setVisibility(View.GONE);
    }

    /**
     * When the total amount view is disabled, its label and value are hidden, and the count takes
     * the freed width through weight 1.
     */
    private void initView_TotalInfo() {
        if(!CM01_LesseeCM.getBoolOnlyFromMainServer("EnableTotalAmountViewOfFee", true))
        {
            getView(R.id.txvLabelPrice).setVisibility(View.GONE);
            getView(R.id.txvTotalAmount).setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams) getView(R.id.txvTotalCount).getLayoutParams();
            layoutParams.weight = 1;
            layoutParams.width = 0;
            getView(R.id.txvTotalCount).setLayoutParams(layoutParams);
        }
    }

    /**
     * Cash mode is decided from the selected payment type. It drives which inputs, which plan
     * layout and which save path are used.
     */
    protected boolean isDuiXianCash()
    {
        return C089.isDuiXianCashType(mSelectedFeePayType);
    }

    /**
     * Asks the fee item DAO whether this customer already has the item with this tag in an
     * agreement that overlaps the dates.
     */
    protected boolean isHadTheSameItemInValidDate(String customerId, String feeStartDate, String feeEndDate, String itemId, String tagKey) {
        return MS175_FeeItemEntity.DAO.isHadTheSameItemInValidDateForLH(customerId, feeStartDate, feeEndDate, itemId, tagKey, null);
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment)
    {
        super.onAttachFragment(fragment);
        if(fragment instanceof PhotoTakerGridViewFragment)
        {
            // Photos taken in the fragment get watermarks with the customer name, number, address
            // and distance from the intent extras.
            PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
            photoPanelArgs.addWaterMark("03",getCustomerName());
            photoPanelArgs.addWaterMark("04",getCustomerNumber());
            photoPanelArgs.addWaterMark("05",getAddress());
            photoPanelArgs.addWaterMark("DISTANCE",getDistance());
            ((PhotoTakerGridViewFragment)fragment).setWaterMarkArgs(photoPanelArgs);
        }
    }

    /**
     * Back asks for confirmation; only yes finishes the screen, discarding the input.
     */
    @Override
    public void onBackPressed()// 重载返回键
    {
        MessageUtils.showQuestionMessageBox(this
                ,R.string.label_sure_back
                ,R.string.answer_no
                ,new OnNoRepeatDialogClickListener()
                {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }
                ,R.string.answer_yes
                ,new OnNoRepeatDialogClickListener()
                {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which)
                    {
                        FeeAddActivity.this.finish();
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // initData must come before initView. refreshFeePayType, run after initView, picks the
        // plan layout and recomputes; preCheck may then show an error for the customer.
        initData();
        initView();
        refreshFeePayType();
        refreshTotalAmount();
        preCheck();
    }

    private void onFeeFirstPayDateClick() {
        new DateTimePicker2(this
                , new DateTimePicker2.OnDateTimePickedListener() {
            @Override
            public void onDateTimePicked(Calendar calendar, String strCalendar) {
                try {
                    // Compares the pick with start plus one month. An earlier pick is replaced by
                    // that default and explained in a toast. Errors, such as a missing start, are
                    // only printed.
                    Calendar defaultFirstPayDate = getDefaultFirstPayDate(VSfaInnerClock.parseDBDateTimeAsCalendar(getFeeDateStart()));

                    if (defaultFirstPayDate.after(calendar)) {
                        String defaultFirstPayDateStr = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", defaultFirstPayDate);
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1049) + defaultFirstPayDateStr);
                        getTextView(R.id.txvFeeFirstPayDate).setText(defaultFirstPayDateStr);
                    } else {
                        getTextView(R.id.txvFeeFirstPayDate).setText(strCalendar);
                    }

                    computeDuiXianCount();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).setCalendarStringPattern("yyyy-MM-dd")
                .setCalendarStringValue(getTextView(R.id.txvFeeFirstPayDate).getText())
                .setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
    }

    /**
     * Offers 1 to mMaxExchangeCount payments; with a maximum of 0 the list is empty.
     */
    private void onFeePayCountClick()
    {
        List<KeyValueEntity> feePayCountList = new ArrayList<>();
        for(int i=1;i<=mMaxExchangeCount;i++)
        {
          feePayCountList.add(new KeyValueEntity(i+"",i + TextUtils.getString(R.string.label_ci)));
        }
        MessageUtils.showSingleChoiceListDialog(
                mContext,            //Context context
                "兑现次数",    //CharSequence title
                feePayCountList,     //List<T> items
                mSelectedFeePayCount,         //T selectedItem
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() { //OnItemEqualsHandler<T> compareHandler
                    @Override
                    public boolean equals(@NonNull KeyValueEntity entity, @NonNull KeyValueEntity anotherEntity) {
                        return (entity.getKey().equals(anotherEntity.getKey()));
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {  //OnItemListener<T> eventHandler
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedFeeCuntNumber) {
                        // Choosing a count rebuilds the plan with that many entries.
                        mSelectedFeePayCount = selectedFeeCuntNumber;
                        computeDuiXianList();
                        getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount==null?"":mSelectedFeePayCount.getValue());
                    }
                }
        );

    }

    /**
     * Period choice: "01" fixes the count at one payment, rebuilds the plan and disables the count
     * field; "02" clears the count and enables the field again.
     */
    @Deprecated
    private void onFeePayPeriodClick()
    {
        List<KeyValueEntity> feePayPeriodList = new ArrayList<>();
        feePayPeriodList.add(new KeyValueEntity("01"
                ,MS174_FeeAgreementEntity.getFeePayPeriodDisplayName("01")));
        feePayPeriodList.add(new KeyValueEntity("02"
                ,MS174_FeeAgreementEntity.getFeePayPeriodDisplayName("02")));

        MessageUtils.showSingleChoiceListDialog(
                mContext,            //Context context
                "兑现期次",    //CharSequence title
                feePayPeriodList,     //List<T> items
                mSelectedFeePayPeriod,         //T selectedItem
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() { //OnItemEqualsHandler<T> compareHandler
                    @Override
                    public boolean equals(@NonNull KeyValueEntity entity, @NonNull KeyValueEntity anotherEntity) {
                        return (entity.getKey().equals(anotherEntity.getKey()));
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {  //OnItemListener<T> eventHandler
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedFeePayPeriod) {
                        mSelectedFeePayPeriod = selectedFeePayPeriod;
                        getTextView(R.id.txvFeePayPeriod).setText(mSelectedFeePayPeriod==null?"":mSelectedFeePayPeriod.getValue());
                        if(mSelectedFeePayPeriod !=null)
                        {
                            switch (mSelectedFeePayPeriod.getKey()) {
                                case "01":
                                    mSelectedFeePayCount =new KeyValueEntity("1","1"+ TextUtils.getString(R.string.label_ci));
                                    //只能选择1次了
                                    computeDuiXianList();
                                    getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount ==null?"": mSelectedFeePayCount.getValue());
                                    getTextView(R.id.txvFeePayCount).setEnabled(false);
                                    getTextView(R.id.txvFeePayCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    break;
                                case "02":
                                    mSelectedFeePayCount =null;
                                    //计算兑现期次
                                    computeDuiXianList();
                                    getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount ==null?"": mSelectedFeePayCount.getValue());
                                    getTextView(R.id.txvFeePayCount).setEnabled(true);
                                    getTextView(R.id.txvFeePayCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
                                    break;
                            }
                        }
                    }
                }
        );
    }

    /**
     * Single choice over the allowed types. Clearing the choice reopens the dialog, so a type
     * always stays selected. A new type refreshes the layout and the plan.
     */
    private void onFeePayTypeClick()
    {
        MessageUtils.showSingleChoiceListDialog(
                mContext,            //Context context
                "兑现方式",    //CharSequence title
                getFeePayTypeList(),     //List<T> items
                mSelectedFeePayType,         //T selectedItem
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() { //OnItemEqualsHandler<T> compareHandler
                    @Override
                    public boolean equals(@NonNull KeyValueEntity entity, @NonNull KeyValueEntity anotherEntity) {
                        return (entity.getKey().equals(anotherEntity.getKey()));
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {  //OnItemListener<T> eventHandler
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedFeePayType) {
                        if(selectedFeePayType==null)
                        {
                            //不能清空,所以这里重新弹出来选择吧
                            onFeePayTypeClick();
                            return;
                        }
                        mSelectedFeePayType = selectedFeePayType;
                        refreshFeePayType();
                    }
                }
        );
    }

    /**
     * Multi choice of the customer's fee items. Only items valid today that have TS122 data for
     * this customer are kept; then the list and the totals refresh.
     */
    private void onFeeSelectItemClick()
    {
        MessageUtils.showMultiChoiceListDialog(
                mContext,                //Context context
                "选择费用形式",              //CharSequence title
                getFeeItemList(),        //List<T> items
                mSelectedFeeItemList,                //List<T> selectedItems
                new MessageUtils.OnItemDisplayListener<NLevelRecyclerTreeView.NLevelTreeNode>()     //OnItemDisplayHandler<T> displayHandler
                {
                    @Override
                    public CharSequence onItemDisplay(@NonNull  NLevelRecyclerTreeView.NLevelTreeNode item)
                    {
                        return ((MS175_FeeItemEntity)item.getTag()).getFeeItemName();
                    }
                },
                new MessageUtils.OnItemEqualsListener<NLevelRecyclerTreeView.NLevelTreeNode>()    //OnItemEqualsHandler<T> compareHandler
                {
                    @Override
                    public boolean equals(@NonNull  NLevelRecyclerTreeView.NLevelTreeNode entity, @NonNull  NLevelRecyclerTreeView.NLevelTreeNode anotherEntity)
                    {
                        return android.text.TextUtils.equals(entity.getID(),anotherEntity.getID());
                    }
                },
                new MessageUtils.OnMultiItemsSelectedListener<NLevelRecyclerTreeView.NLevelTreeNode>() //OnItemListener<T> eventHandler
                {
                    @Override
                    public void OnMultiItemsSelected(@Nullable List<NLevelRecyclerTreeView.NLevelTreeNode> selectedItemList)
                    {
                        mSelectedFeeItemList.clear();
                        mSelectedFeeItemList.addAll(getValidItemList(selectedItemList));
                        mAdapterFeiYongXingShi.refresh();
                        refreshTotalAmount();
                    }

                    @NonNull
                    private List<NLevelRecyclerTreeView.NLevelTreeNode> getValidItemList(List<NLevelRecyclerTreeView.NLevelTreeNode> selectedItemList) {
                        if(selectedItemList == null)  return new ArrayList<>();
                        // An empty selection is returned as given.
                        if(selectedItemList.isEmpty()) return selectedItemList;
                        List<NLevelRecyclerTreeView.NLevelTreeNode> validItemList = new ArrayList<>();
                        for (NLevelRecyclerTreeView.NLevelTreeNode node : selectedItemList) {
                            MS175_FeeItemEntity entity = (MS175_FeeItemEntity) node.getTag();
                            if (entity.isValidToday(mContext)
                                    && entity.isHadTs122(mContext,getCustomerId()))
                            {
                                validItemList.add(node);
                            }
                        }
                        return validItemList;
                    }
                }
        );
    }

    /**
     * Stores the agreement and its details, queues uploads, starts the upload services and moves
     * to the view screen. A screen that is already finishing or destroyed skips saving; any
     * exception shows an error and keeps the screen open.
     */
    protected void onSave()
    {
        boolean finishing = isFinishing();
        boolean isDestroyed;
        // isDestroyed exists from API 17, so older systems only check finishing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
             isDestroyed = isDestroyed();
        }else
        {
            isDestroyed = false;
        }
        if(finishing || isDestroyed)
         {
             LogEx.w(TAG, "检测到Activity正在销毁或已经销毁,所以放弃保存,按经验大概率是触发了重复保存!", "finishing=", finishing, "destroyed=", isDestroyed);
            return;
        }
        try
        {
            // The header is built first, so its TID can link every detail row.
            MS174_FeeAgreementEntity ms174NeedSave = onSave_getMS174_FeeAgreementEntity();

            //如果有，则上传老板签字
            SyncTaskManager.createUploadImage(ms174NeedSave.getTID(), ms174NeedSave.getCusBossSignature());

            //收款人信息
            onSave_TS69(ms174NeedSave);


            // These lists are filled by onSave_getTs68_Ts70_List and saved only after the header.
            List<TS68_FeeAgreementDtlEntity> ts68NeedSaveList= new ArrayList<>();
            List<TS70_FeeExChangeDtlEntity> ts70NeedSaveList= new ArrayList<>();
            List<TS155_FeeAgreementTagDetailEntity> ts155NeedSaveList= new ArrayList<>();
            onSave_getTs68_Ts70_List(ms174NeedSave,
                    ts68NeedSaveList,
                    ts70NeedSaveList,
                    ts155NeedSaveList
            );

            // Each table is saved locally, then queued for upload under the agreement TID.
            new MS174_FeeAgreementEntity.DAO(this).save(ms174NeedSave);
            SyncTaskManager.createUploadData(this,ms174NeedSave.getTID(), "MS174_FeeAgreement", ms174NeedSave.getTID());
            new TS68_FeeAgreementDtlEntity.DAO(this).save(ts68NeedSaveList);
            SyncTaskManager.createUploadData(this,ms174NeedSave.getTID(), "TS68_FeeAgreementDtl","TID", ts68NeedSaveList);
            new TS70_FeeExChangeDtlEntity.DAO(this).save(ts70NeedSaveList);
            SyncTaskManager.createUploadData(this,ms174NeedSave.getTID(), "TS70_FeeExChangeDtl","TID", ts70NeedSaveList);

            //TS71_FeeAgreementPic添加图片
            List<TS71_FeeAgreementPicEntity> picList= onSave_getTs71_List(ms174NeedSave);
            // Photo rows and their image uploads are queued only when photos exist.
            if(picList.size()>0)
            {
                (new TS71_FeeAgreementPicEntity.Dao(this)).save(picList);
                SyncTaskManager.createUploadData(ms174NeedSave.getTID(), "TS71_FeeAgreementPic", "TID", picList);
                SyncTaskManager.createUploadImage(ms174NeedSave.getTID(), "PhotoURL", picList);
            }

            //TS155_FeeAgreementTagDetail添加分类标签
            new TS155_FeeAgreementTagDetailEntity.DAO(this).save(ts155NeedSaveList);
            SyncTaskManager.createUploadData(this,ms174NeedSave.getTID(), "TS155_FeeAgreementTagDetail","TID", ts155NeedSaveList);

            //根据配置来决定，是否要保存用户录入的月均销量
            onSave_MS07(ms174NeedSave);

            // The data upload starts unconditionally; the image upload starts only when there is a
            // signature or a photo.
            SyncService.startUploadDataService(mContext, "FeeAgreement",  ms174NeedSave.getTID());
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(ms174NeedSave.getCusBossSignature()) || picList.size()>0)
            {
                SyncService.startUploadImageService(mContext, "FeeAgreementPhoto", ms174NeedSave.getTID());
            }

            ToastEx.showLong(TextUtils.getString(R.string.info_work_save_finished));
            // The result is set for the calling fragment before the view screen opens for the new
            // agreement.
            setResult(RESULT_OK);
            finish();
            FeeViewActivity.startActivity(mContext, getCustomerId(), getCustomerName(), getCustomerNumber(), getContactorPhoneOrTel(), getAddress(), getDistance(),ms174NeedSave.getTID());
        }catch (Exception ex)
        {
            LogEx.e(TAG,"onSave",ex);
            MessageUtils.showErrorMessageBox(this,TextUtils.getString(R.string.h1017),TextUtils.getString(R.string.h1178)+ ex.getMessage(),false);
        }
    }

    /**
     * Validation runs before the confirmation dialog, and only yes calls onSave.
     */
    private void onSaveClick()
    {
        if(isFinishing()) return;
        if(!checkIsOk()) return;
        MessageUtils.showDialogSafely(
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.info_ensure_save)
                        .setCancelable(true)
                        .setNegativeButton(R.string.answer_no,  null)
                        .setPositiveButton(R.string.answer_yes, (dialog, which) -> onSave())
                        .create()
        );
    }

    /**
     * Writes the typed monthly sales back to MS07_Customer and queues it for upload, but only when
     * the feature is on, the customer is below the current user, and the value differs
     * numerically; 1000 and 1000.00 count as equal.
     */
    private void onSave_MS07(MS174_FeeAgreementEntity feeAgreementEntity) {
        if(CM01_LesseeCM.isEnableFeeSalesVolumeMonthlyAndCostBenefitRatio())
        {
            if(CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerId()))
            {
                CharSequence newSalesVolumeMonthly = getTextView(R.id.edtSalesVolumeMonthly).getText();

                if(Utils.obj2BigDecimal(getSalesVolumeMonthlyFromMs07()).compareTo(Utils.obj2BigDecimal(newSalesVolumeMonthly))!=0)
                {
                    DBHelper.execSQLByArgs("UPDATE MS07_Customer SET SalesVolumeMonthly=?2 WHERE TID=?1", new Object[]{getCustomerId(), newSalesVolumeMonthly});
                    //成功保存后，将要保存的客户信息上传到主控端。
                    SyncTaskManager.createUploadData(this, feeAgreementEntity.getTID(), "MS07_Customer", getCustomerId());
                }else
                {
                    LogEx.d(TAG,"不能修改MS07表里的SalesVolumeMonthly值,因为完全一样,无需修改","newValue=",newSalesVolumeMonthly,getCustomerId(),getCustomerName());
                }
            }
            else
            {
                LogEx.w(TAG,"在线下载的客户不能修改MS07,所以不能保存用户录入的月均销量",getCustomerId(),getCustomerName());
            }
        }else
        {
            LogEx.d(TAG,"未保存用户录入的月均销量,因为CM01.未开启");
        }
    }

    /**
     * TS69_FeePaymentDtl添加数据:收款人信息
     * 暂时只支持保存一个经销商
     */
    private void onSave_TS69(MS174_FeeAgreementEntity ms174NeedSave) throws Exception
    {
        // Without a dealer, no payment row is written.
        if(mSelectedDealer == null)  return;
        TS69_FeePaymentDtlEntity ts69NeedSave = new TS69_FeePaymentDtlEntity();
        ts69NeedSave.setTID(RandomUtils.getRrandomUUID());
        ts69NeedSave.setIsDelete("0");
        ts69NeedSave.setFeeAgreementID(ms174NeedSave.getTID());
        ts69NeedSave.setDealerID(mSelectedDealer ==null?null:mSelectedDealer.getKey());
        ts69NeedSave.setDealerAmount(null);//经销商兑现金额(元)
        ts69NeedSave.setSelfAmount(null);//自由兑现金额(元)
        ts69NeedSave.setSelfAmountAfter(null);//自由兑现金额(优化后)
        ts69NeedSave.setFeePaymentConfigID(null);//收费标准ID
        new TS69_FeePaymentDtlEntity.DAO(this).save(ts69NeedSave);
        SyncTaskManager.createUploadData(ms174NeedSave.getTID(), "TS69_FeePaymentDtl", ts69NeedSave.getTID());
    }

    /**
     * Creates one TS70 per cash plan entry. The loop starts at 1 to skip the header entry that
     * computeDuiXianList adds.
     */
    private void onSave_Ts70_ListWhenDuiXianCash(MS174_FeeAgreementEntity ms174NeedSave, List<TS70_FeeExChangeDtlEntity> ts70NeedSaveList)
    {
        for (int i=1;i< mDuiXianPlanList.size();i++)
        {
            DuiXianEntity duiXianEntity = mDuiXianPlanList.get(i);
            TS70_FeeExChangeDtlEntity ts70NeedSave = new TS70_FeeExChangeDtlEntity();
            ts70NeedSave.setTID(RandomUtils.getRrandomUUID());
            ts70NeedSave.setIsDelete("0");
            ts70NeedSave.setFeeAgreementID(ms174NeedSave.getTID());
            ts70NeedSave.setAmount(NumberFormatUtils.getPrice(duiXianEntity.Amount));
            ts70NeedSave.setMonthID(onSave_Ts70_ListWhenDuiXianCash_getMonthId(duiXianEntity.Date));
            ts70NeedSaveList.add(ts70NeedSave);
        }
    }

    /**
     * Turns a plan month into a MonthID: "2023-03" gives "202303". Errors give empty text.
     */
    @NonNull
    private String onSave_Ts70_ListWhenDuiXianCash_getMonthId(String duiXianDate) {
        try {
            return DateTimeUtils.getFormatedDateTime("yyyyMM", DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER, duiXianDate));
        } catch (Exception ex) {
            LogEx.e(TAG, ex);
            return "";
        }
    }

    /**
     * Creates one TS70 per plan month and selected product with a positive count, holding product,
     * price, count and price × count; price 12.5 and count 4 give an amount of 50.
     */
    private void onSave_Ts70_ListWhenDuiXianProduct(MS174_FeeAgreementEntity ms174NeedSave, List<TS68_FeeAgreementDtlEntity> ts68NeedSaveList, List<TS70_FeeExChangeDtlEntity> ts70NeedSaveList) throws Exception {
        if(mSelectedDuiXianProductList.isEmpty()) return;
        for(DuiXianEntity duiXianEntity : mDuiXianPlanList)
        {
            Map<String, String> monthCountMap = mSelectedDuiXianMonthAndCountValueMap.get(duiXianEntity.Date);
            if(monthCountMap == null || monthCountMap.isEmpty())continue;
            for(int j=0;j<mSelectedDuiXianProductList.size();j++)
            {
                MS177_FeeProductEntity feeProductEntity = (MS177_FeeProductEntity) mSelectedDuiXianProductList.get(j).getTag();
                String value = monthCountMap.get(feeProductEntity.getTID());
                BigDecimal duiXianProductCount = Utils.obj2BigDecimal(value, 0.0);
                if(duiXianProductCount.compareTo(BigDecimal.ZERO)<=0) continue;//忽略0,同时也忽略负数
                TS70_FeeExChangeDtlEntity ts70NeedSave = new TS70_FeeExChangeDtlEntity();
                ts70NeedSave.setTID(RandomUtils.getRrandomUUID());
                ts70NeedSave.setIsDelete("0");
                // The fee item is recorded only when exactly one TS68 row exists; otherwise it
                // stays null.
                ts70NeedSave.setFeeItemID(ts68NeedSaveList.size() == 1?ts68NeedSaveList.get(0).getFeeItemID():null);//费用项目ID
                ts70NeedSave.setFeeAgreementID(ms174NeedSave.getTID());
                ts70NeedSave.setFeeProductID(feeProductEntity.getTID());//物品ID
                ts70NeedSave.setProductName( feeProductEntity.getProductName());//物品名称
                ts70NeedSave.setPrice(NumberFormatUtils.getPrice(feeProductEntity.getPrice()));//物品单价
                ts70NeedSave.setCount(NumberFormatUtils_getRoundPoint(duiXianProductCount,DUI_XIAN_PRODUCT_COUNT_DIGITS));
                ts70NeedSave.setStandardCount(null);//规格数量
                // The amount is computed from the saved price and truncated count text, so it
                // matches what is stored.
                ts70NeedSave.setAmount(NumberFormatUtils.getPrice(Utils.obj2BigDecimal(ts70NeedSave.getPrice(), 0.00).multiply(Utils.obj2BigDecimal(ts70NeedSave.getCount(), 0.00))));//兑现金额
                // MonthID drops the dash: "2023-03" becomes "202303".
                ts70NeedSave.setMonthID(duiXianEntity.Date.replace("-",""));
                ts70NeedSaveList.add(ts70NeedSave);
            }

        }
    }

    /**
     * Builds the header from the login, the customer and the form. It relies on checkIsOk having
     * passed, because the type, period and count are dereferenced.
     */
    private MS174_FeeAgreementEntity onSave_getMS174_FeeAgreementEntity() throws ParseException {
        MS174_FeeAgreementEntity ms174NeedSave = new MS174_FeeAgreementEntity();
        ms174NeedSave.setTID(RandomUtils.getRrandomUUID());
        ms174NeedSave.setIsDelete("0");
        ms174NeedSave.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms174NeedSave.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms174NeedSave.setMakerAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms174NeedSave.setMakerPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms174NeedSave.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        ms174NeedSave.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        ms174NeedSave.setCustomerID(getCustomerId());
        ms174NeedSave.setFeeStatus("01");
        ms174NeedSave.setFeeNumber(TextUtils.valueOfNoNull(getTextView(R.id.edtFeeNumber).getText()));
        //月均销量/费比
        if(CM01_LesseeCM.isEnableFeeSalesVolumeMonthlyAndCostBenefitRatio())
        {
            ms174NeedSave.setSalesVolumeMonthly(TextUtils.valueOfNoNull(getTextView(R.id.edtSalesVolumeMonthly).getText()));
            ms174NeedSave.setCostBenefitRatio(NumberUtils.getRoundPoint(mCostBenefitRatio,4));
        }
        // Sign date and first pay date go through getDBDate, so a malformed field throws
        // ParseException to onSave.
        ms174NeedSave.setSingDate(getDBDate(R.id.txvFeeSignDate));
        ms174NeedSave.setStartDate(getFeeDateStart());
        ms174NeedSave.setEndDate(getFeeDateEnd());
        ms174NeedSave.setFirstExChangeDate(getDBDate(R.id.txvFeeFirstPayDate));
        ms174NeedSave.setPayType(mSelectedFeePayType.getKey());
        ms174NeedSave.setPayPeriod(mSelectedFeePayPeriod.getKey());
        ms174NeedSave.setFeeExChangeCount(mSelectedFeePayCount.getKey());
        // The signature path is stored relative to the image folder by removing that prefix.
        ms174NeedSave.setCusBossSignature(mHandwritingImagePath==null?null:mHandwritingImagePath.replace(VSfaConfig.getImageSDFolderPath(),""));//老板签名
        ms174NeedSave.setSingleAmount(null);//单笔金额(元) 暂时为空
        ms174NeedSave.setActivityName(TextUtils.valueOfNoNull(getTextView(R.id.edtFeeName).getText()));
        ms174NeedSave.setRemark(TextUtils.valueOfNoNull(getTextView(R.id.edtRemark).getText()));
        ms174NeedSave.setMonthAmountAvgType(mMonthAmountAvgType);
        ms174NeedSave.setTargetSocre(null);//目标达成率	  可为空
        ms174NeedSave.setFeeLevelID(null);//费用考核评分标准ID	  可为空
        ms174NeedSave.setFeePaymentConfigID(null);
        ms174NeedSave.setFactEndDate(null);
        ms174NeedSave.setFactTargetSocre(null);
        return ms174NeedSave;
    }

    /**
     * Creates a TS68 for each selected item with a positive count (and a positive amount in cash
     * mode) and a TS155 for each tag of that item. It then adds the TS70 rows for the current mode
     * and copies the screen total into the header.
     */
    private void onSave_getTs68_Ts70_List(MS174_FeeAgreementEntity ms174NeedSave,
                                          List<TS68_FeeAgreementDtlEntity> ts68NeedSaveList,
                                          List<TS70_FeeExChangeDtlEntity> ts70NeedSaveList,
                                          List<TS155_FeeAgreementTagDetailEntity> ts155NeedSaveList
                                                                       ) throws Exception
    {

       boolean isDuiXianCash = isDuiXianCash();
       for (NLevelRecyclerTreeView.NLevelTreeNode node : mSelectedFeeItemList)
        {
            MS175_FeeItemEntity ms175NeedSave = (MS175_FeeItemEntity) node.getTag();
            String ms175_TID = ms175NeedSave.getTID();
            double count = Utils.obj2double(mFeeItemIdAndCountValueMap.get(ms175_TID), 0.0);
            // Items with no count are skipped here, although checkFeeItemIsValid rejects them
            // earlier.
            if(count<=0) continue;
            if(isDuiXianCash && Utils.obj2double(mFeeItemIdAndAmountValueMap.get(ms175_TID), 0.0)<=0) continue;
            TS68_FeeAgreementDtlEntity ts68NeedSave = new TS68_FeeAgreementDtlEntity();
            ts68NeedSave.setTID(RandomUtils.getRrandomUUID());
            ts68NeedSave.setIsDelete("0");
            ts68NeedSave.setFeeAgreementID(ms174NeedSave.getTID());
            ts68NeedSave.setFeeItemID(ms175_TID);
            ts68NeedSave.setCount(mFeeItemIdAndCountValueMap.get(ms175_TID));
            ts68NeedSave.setPlaceInfo(mFeeItemIdAndPositionInfoValueMap.get(ms175_TID)==null?"":mFeeItemIdAndPositionInfoValueMap.get(ms175_TID).getKey());
            ts68NeedSave.setRemark(mFeeItemIdAndRemarkValueMap.get(ms175_TID));
            // Outside cash mode the item amount is saved as "0".
            ts68NeedSave.setAmount(isDuiXianCash?mFeeItemIdAndAmountValueMap.get(ms175_TID):"0");//动作费用(元)
            ts68NeedSave.setUnitScore(null);
            ts68NeedSave.setTargetSocre(null);
            ts68NeedSave.setIsUnqualified(null);
            ts68NeedSave.setSingleAmount(null);
            // Detail unit JSON, or null when the feature is off or the item has no units.
            ts68NeedSave.setDetailConfig(onSave_getTs68_Ts70_List_getNeedSaveDetailConfigJson(ms175NeedSave.getTID()));
            ts68NeedSaveList.add(ts68NeedSave);
            List<KeyValueEntity> tagList = mFeeItemIdAndTagListMap.get(ms175_TID);
            if(tagList!=null && tagList.size()>0)
            {
                for(KeyValueEntity keyValueEntity : tagList)
                {
                    TS155_FeeAgreementTagDetailEntity ts155NeedSave = new TS155_FeeAgreementTagDetailEntity();
                    ts155NeedSave.setTID(RandomUtils.getRrandomUUID());
                    ts155NeedSave.setIsDelete("0");
                    ts155NeedSave.setFeeAgreementID(ms174NeedSave.getTID());
                    // Tag rows link to both the header and their own TS68 row.
                    ts155NeedSave.setFeeAgreementDtlID(ts68NeedSave.getTID());
                    ts155NeedSave.setFeeTagKey(keyValueEntity.getKey());
                    ts155NeedSaveList.add(ts155NeedSave);
                }
            }
        }
        // The product path also needs the finished TS68 list, to decide the FeeItemID of each
        // TS70.
        if(isDuiXianCash)
        {
            onSave_Ts70_ListWhenDuiXianCash(ms174NeedSave, ts70NeedSaveList);
        }else
        {
            onSave_Ts70_ListWhenDuiXianProduct(ms174NeedSave, ts68NeedSaveList, ts70NeedSaveList);
        }

        // The header amount is the text last written by refreshTotalAmount.
        ms174NeedSave.setAmount(TextUtils.valueOfNoNull(getTextView(R.id.txvTotalAmount).getText()));
    }

    /**
     * Serializes the item's units as a JSON array, such as
     * [{"Seq":"A","Position":"...","UnitList":[{"Unit":"m","Value":"2"}]}]. Position is left out
     * when the unit has none.
     */
    private String onSave_getTs68_Ts70_List_getNeedSaveDetailConfigJson(String ms175TID) throws JSONException
    {
        if(!CM01_LesseeCM.isEnableFeeItemDetailSpecsUnit())
        {
            return null;
        }
        JSONArray result = new JSONArray();
        List<FeeItemUnit> list = mFeeItemIdAndUnitListMap.get(ms175TID);
        if(list==null || list.isEmpty()) return null;
        for (FeeItemUnit item : list)
        {
            JSONObject subJSONObject = new JSONObject();
            subJSONObject.put("Seq",item.Seq);
            KeyValueEntity keyValueEntity = item.FeeItemIdAndPositionInfoValueMap.get(ms175TID);
            if(keyValueEntity!=null)
            {
                subJSONObject.put("Position",keyValueEntity.getValue());
            }
            subJSONObject.put("UnitList",onSave_getTs68_Ts70_List_getNeedSaveDetailConfigJson_getUnitList(item));
            result.put(subJSONObject);
        }
        return result.toString();
    }

    /**
     * Writes the first RuleLevel unit-and-value pairs.
     */
    private JSONArray onSave_getTs68_Ts70_List_getNeedSaveDetailConfigJson_getUnitList(FeeItemUnit item) throws JSONException
    {
        JSONArray unitList = new JSONArray();
        for (int i = 0; i < item.RuleLevel; i++)
        {
            String unit = item.Units[i];
            String value = item.InputedValue[i];
            unitList.put(new JSONObject().put("Unit",unit).put("Value",value));
        }
        return unitList;
    }

    /**
     * TS71_FeeAgreementPic添加图片
     */
    private List<TS71_FeeAgreementPicEntity> onSave_getTs71_List(MS174_FeeAgreementEntity ms174NeedSave) throws Exception {
        List<TS71_FeeAgreementPicEntity> picList = new ArrayList<>();
        int j=1;


        // Creates one row per taken photo with its original path, numbered from 1 in list order.
        for(PhotoPanelEntity takedPhot : getPhotoTakerGridViewFragment().getTakedPhotoList())
        {
            TS71_FeeAgreementPicEntity ts71PicNeedSave = new TS71_FeeAgreementPicEntity();
            ts71PicNeedSave.setTID(RandomUtils.getRrandomUUID());
            ts71PicNeedSave.setFeeAgreementID(ms174NeedSave.getTID());
            ts71PicNeedSave.setIsDelete("0");
            /** 图片地址，只保存原图*/
            ts71PicNeedSave.setPhotoURL(takedPhot.getOriginalPath4save());
            ts71PicNeedSave.setSequence(j + "");
            picList.add(ts71PicNeedSave);
            j++;
        }
        return picList;
    }

    /**
     * 预操作,在OnResume之前
     */
    protected void preCheck()
    {
        // When dealer selection is on, a missing customer record stops with an error box.
        // Otherwise, with the NoAddZhiYinFee flag on (default true), a customer whose F11 value
        // matches a fixed identifier gets an error box. The value is compared directly for
        // customers below the current user, and after the lessee key lookup for others.
        if(CM01_LesseeCM.isNeedSelectDealer4Fee())
        {
            CustomerEntity customerEntity =getCustomerEntity();
            if(customerEntity==null)
            {
                MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1072),
                        TextUtils.getString(R.string.h1221) +getCustomerId()
                        , true);
                return;
            }
            boolean isCanSave = true;
            boolean isNoAddZhiYinFee = CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("NoAddZhiYinFee", true);
            if (CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerId())) {

                if (isNoAddZhiYinFee) {
                    isCanSave = !("54911c97-f2d3-49a7-b26e-d660b2c6c8c8".equals(customerEntity.getValue("F11")));
                }
                if (isCanSave) {
                    "2bf63048-384d-4761-a6f5-0b32d69c006e".equals(customerEntity.getValue("F11"));
                }
            } else {
                if (isNoAddZhiYinFee) {
                    isCanSave = !(SCM04_LesseeKey.getLesseeValueByCodeCategoryAndKey("ShiFouZhiYing", "54911c97-f2d3-49a7-b26e-d660b2c6c8c8").equals(customerEntity.getValue("F11")));
                }
                if (isCanSave) {
                    SCM04_LesseeKey.getLesseeValueByCodeCategoryAndKey("ShiFouZhiYing", "2bf63048-384d-4761-a6f5-0b32d69c006e").equals(customerEntity.getValue("F11"));
                }
            }

            if (isNoAddZhiYinFee && !isCanSave) {
                MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1072),
                        TextUtils.getString(R.string.h1199), true);
                return;
            }
        }
    }

    /**
     * Computes the cost-benefit ratio as total amount / expected sales over the period. Per month:
     * 600 / (1000 × 3) = 0.2, shown as 20.00%. Per day: 600 / (900 / 30 × 67) = 600 / 2010 ≈
     * 0.2985, shown as 29.85%.
     */
    protected void refreshCostBenefitRatio()
    {
        if(!CM01_LesseeCM.isEnableFeeSalesVolumeMonthlyAndCostBenefitRatio()) return;
        //成本收益比(百分比)
        BigDecimal payTime =mSelectedFeePayCount ==null?BigDecimal.ZERO: Utils.obj2BigDecimal(mSelectedFeePayCount.getKey(),0.0);
        BigDecimal singleAmount =Utils.obj2BigDecimal(getTextView(R.id.txvTotalAmount));
        BigDecimal salesVolumeMonthly =Utils.obj2BigDecimal(getTextView(R.id.edtSalesVolumeMonthly));
        // If any input is at or below zero, the ratio shows "-" and is stored as -1.
        if(payTime.doubleValue()<=0 || singleAmount.doubleValue()<=0 || salesVolumeMonthly.doubleValue()<=0) {
            mCostBenefitRatio = BigDecimal.valueOf(-1);
            getTextView(R.id.txvCostBenefitRatio).setText("-");
            return;
        }
        //按月,根据选中的月度计算
        if("0".equals(mMonthAmountAvgType))
        {
           mCostBenefitRatio =  singleAmount.divide(salesVolumeMonthly.multiply(payTime),10,BigDecimal.ROUND_HALF_UP);
        }
        //按天,根据合同的起止日期计算
        else
        {
           mCostBenefitRatio = singleAmount.divide(salesVolumeMonthly.divide(BigDecimal.valueOf(30),10,BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(mTotalDayCount)),10,BigDecimal.ROUND_HALF_UP);
        }
        // The stored ratio stays a fraction; only the display is multiplied by 100.
        BigDecimal costBenefitRatioTemp = mCostBenefitRatio.multiply(BigDecimal.valueOf(100));
        getTextView(R.id.txvCostBenefitRatio).setText(String.format("%s%%",NumberUtils.getRoundPoint(costBenefitRatioTemp, 2)));
    }

    /**
     * After a product change, recomputes the totals, then redraws the plan rows so each shows one
     * counter per current product.
     */
    private void refreshDuiXianPlan()
    {
        refreshTotalAmount();
        if(mAdapterDuiXianPlan!=null)mAdapterDuiXianPlan.refresh();
    }

    /**
     * Applies the payment type. Cash hides the product count, the product list and the product
     * plan section and uses the cash plan adapter; otherwise all three are shown with the product
     * plan adapter. Then the fee item rows are redrawn and the counts recomputed.
     */
    protected void refreshFeePayType()
    {
        getTextView(R.id.txvFeePayType).setText(mSelectedFeePayType==null?"":mSelectedFeePayType.getValue());
        if(isDuiXianCash())
        {
            getTextView(R.id.txvLabel).setVisibility(View.GONE);
            getTextView(R.id.txvTotalCount).setVisibility(View.GONE);
            getView(R.id.layoutProduct).setVisibility(View.GONE);
            getView(R.id.layoutDuiXianPlan).setVisibility(View.GONE);
            initView_ListView_DuiXianPlan_CashMode();
        }else
        {
            getTextView(R.id.txvLabel).setVisibility(View.VISIBLE);
            getTextView(R.id.txvTotalCount).setVisibility(View.VISIBLE);
            getView(R.id.layoutProduct).setVisibility(View.VISIBLE);
            getView(R.id.layoutDuiXianPlan).setVisibility(View.VISIBLE);
            initView_ListView_DuiXianPlan_ProductMode();
        }
        mAdapterFeiYongXingShi.refresh();
        computeDuiXianCount();
    }

    /**
     * Recomputes the totals. For key "01" it sums counts and price × count over plan months and
     * selected products, also per product; otherwise it sums the cash amounts of the selected
     * items. It then writes the totals, refreshes the product list, and rebuilds the plan and the
     * ratio.
     */
    protected void refreshTotalAmount()
    {

        // The product header name and the amount width follow the same single-product rule as the
        // plan rows.
        getView(R.id.txvProductName).setVisibility(mSelectedDuiXianProductList.size() == 1?View.GONE:View.VISIBLE);

        // The original width is captured once, before the first replacement, so it can be restored
        // later.
        if(mOriginaWidth4txvAmount==null)
        {
            mOriginaWidth4txvAmount = getView(R.id.txvAmount).getLayoutParams().width;
        }
        getView(R.id.txvAmount).setLayoutParams(mSelectedDuiXianProductList.size() == 1?new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT):
                new LinearLayout.LayoutParams(mOriginaWidth4txvAmount, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Per-product totals are rebuilt from scratch on each call.
        mSelectedDuiXianProductAndTotalCountMap.clear();
        BigDecimal totalCount = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        if(mSelectedFeePayType != null && "01".equals(mSelectedFeePayType.getKey()))
        {
            for(DuiXianEntity duiXianEntity : mDuiXianPlanList)
            {
                Map<String, String> monthCountMap = mSelectedDuiXianMonthAndCountValueMap.get(duiXianEntity.Date);
                if(monthCountMap == null || monthCountMap.isEmpty())continue;
                for(int i=0;i<mSelectedDuiXianProductList.size();i++)
                {
                    NLevelRecyclerTreeView.NLevelTreeNode node = mSelectedDuiXianProductList.get(i);
                    MS177_FeeProductEntity feeProductEntity = (MS177_FeeProductEntity) node.getTag();
                    String feeProductId = feeProductEntity.getTID();
                    String value = monthCountMap.get(feeProductEntity.getTID());
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(value)) continue;
                    BigDecimal count = Utils.obj2BigDecimal(value, 0.0);
                    totalCount = totalCount.add(count);
                    // A product's total adds up across months: 2 in March and 3 in April give 5.
                    BigDecimal pCount =mSelectedDuiXianProductAndTotalCountMap.get(feeProductId);
                    if(pCount==null) {
                        pCount = BigDecimal.ZERO;
                    }
                    mSelectedDuiXianProductAndTotalCountMap.put(feeProductId, pCount.add(count));
                    totalAmount = totalAmount.add(Utils.obj2BigDecimal(feeProductEntity.getPrice(),0.0).multiply(count));
                }
            }
        }else
        {
            for (NLevelRecyclerTreeView.NLevelTreeNode node : mSelectedFeeItemList)
            {
                MS175_FeeItemEntity ms175_feeItemEntity = (MS175_FeeItemEntity) node.getTag();
                BigDecimal amount = Utils.obj2BigDecimal(mFeeItemIdAndAmountValueMap.get(ms175_feeItemEntity.getTID()), 0.0);
                totalAmount = totalAmount.add(amount);
            }
        }
        // txvTotalAmount must be set before computeDuiXianList, which reads it.
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getInt(totalAmount));
        getTextView(R.id.txvTotalCount).setText(NumberFormatUtils_getRoundPoint(totalCount,DUI_XIAN_PRODUCT_COUNT_DIGITS));
        if(mAdapterDuiXianProduct!=null)mAdapterDuiXianProduct.refresh();
        computeDuiXianList();
        refreshCostBenefitRatio();
    }

    /**
     * Stores a count for a product in the plan month, creating the month map on first use. Months
     * are keyed by yyyy-MM.
     */
    protected void setDuiXianProductCount(DuiXianEntity duiXianEntity, MS177_FeeProductEntity feeProductEntity, int count)
    {
        Map<String, String> monthCountMap = mSelectedDuiXianMonthAndCountValueMap.get(duiXianEntity.Date);
        if(monthCountMap == null){
            monthCountMap = new HashMap<>();
            mSelectedDuiXianMonthAndCountValueMap.put(duiXianEntity.Date, monthCountMap);
        }
        monthCountMap.put(feeProductEntity.getTID(), String.valueOf(count));
    }

    /**
     * One detail spec row of a fee item: its label Seq, up to three unit names and values, how
     * many of them apply, and its own position map keyed by fee item TID.
     */
    public static class FeeItemUnit
    {
        public String Seq;
        public final String[] Units = new String[3];//1~3
        public final String[] InputedValue = new String[3];
        /**
         * Number of slots in use, set from the item's config when the row is bound.
         */
        public int RuleLevel;
        public final Map<String, KeyValueEntity> FeeItemIdAndPositionInfoValueMap = new HashMap<>();
    }

    /**
     * One plan row: a 1-based Index, the month Date as yyyy-MM, and Amount as whole-number text. A
     * null Amount marks the cash header row.
     */
    static class DuiXianEntity
    {
        int Index;
        String Date;    //兑付日期 yyyy-MM
        /**
         * Null only for the header entry; product mode entries also carry an Amount, but their
         * rows do not show it.
         */
        String Amount;
    }
}
