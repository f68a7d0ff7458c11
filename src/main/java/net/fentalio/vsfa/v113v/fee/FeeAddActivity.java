/*
 * Collects a new fee agreement for one customer and saves it. The form holds header dates, a
 * payout type, a payout count and a tree of chosen fee items; each fee item has its own count,
 * remark, location, and either a cash amount or a list of payout products. Text watchers copy each
 * edit into observable maps keyed by fee item TID, or by "feeItemTID|productTID" for product
 * counts. The amount map's observer recomputes the total, and the total drives the payout plan
 * list. Date pickers call computeDuiXianCount, which limits the selectable payout count, and that
 * in turn calls computeDuiXianList. Saving runs checkIsOk, asks for confirmation, writes the
 * MS174, TS68 and TS70 rows, queues them for upload and opens the view screen.
 */
package net.fentalio.vsfa.v113v.fee;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNodeAdapter;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.OnTreeNodeClickListener;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;

public class FeeAddActivity extends VSfaBaseActivity {
    private static final String TAG = "FeeAddActivity";

    /**
     * Read back by getCustomerId and getCustomerName; the id is stored on the agreement and used
     * in the duplicate-item check, and the name appears in the title bar.
     */
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_ID = "CustomerId";
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_NAME = "CustomerName";

    /**
     * Stays null until initView_ListView_DuiXianPlan runs. initView_DateInput already calls
     * computeDuiXianCount before then, which is why computeDuiXianList checks this field before
     * refreshing.
     */
    @Nullable
    protected BaseAdapterEx3<DuiXianEntity> mAdapterDuiXianPlan;
    /**
     * Assigned in initView_ListView_FeiYongXingShi. Dialog callbacks and delete handlers call
     * refresh on it without a null check, so they rely on the view having been built first.
     */
    @Nullable
    protected NLevelTreeNodeAdapter mAdapterFeiYongXingShi;
    /**
     * Level-0 nodes the user picked, tagged with MS175_FeeItemEntity. This list is also the tree
     * adapter's data. Each node's children are payout product nodes tagged with
     * MS177_FeeProductEntity, or a single untagged placeholder node.
     */
    @NonNull
    protected final List<NLevelTreeNode> mSelectedFeeItemList = new ArrayList<>();
    /**
     * Rows shown in the payout plan. When the list is not empty, index 0 is a header row whose
     * Amount stays null, and rows 1..n are the scheduled payouts.
     */
    @NonNull
    protected final List<DuiXianEntity> mDuiXianPlanList = new ArrayList<>();
    /**
     * key(TableName MS175_FeeItem FieldName TID) => value(Field Amount)
     */
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndAmountValueMap = new HashMapObservable<>();
    /**
     * key(TableName MS175_FeeItem FieldName TID) => value(Field Count)
     */
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndCountValueMap = new HashMapObservable<>();
    /**
     * key(TableName MS175_FeeItem FieldName TID) => value(Field PlaceInfo)
     */
    @NonNull
    protected final HashMapObservable<String, KeyValueEntity> mFeeItemIdAndPositionInfoValueMap = new HashMapObservable<>();
    /**
     * key(TableName MS175_FeeItem FieldName TID) => value(Field Remark)
     */
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndRemarkValueMap = new HashMapObservable<>();
    /**
     * key(TableName MS175_FeeItem FieldName TID + "|" + TableName MS177_FeeProduct FieldName TID) => value(Field Count)
     */
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdWithPidAndCountValueMap = new HashMapObservable<>();

    /**
     * The key is the payout count as a decimal string ("1".."n") and the value is the display text
     * "n次". While it is null the plan stays empty and checkIsOk rejects the form.
     */
    @Nullable
    protected KeyValueEntity mSelectedFeePayCount;
    /**
     * Defaults to key "02" in the constructor. checkIsOk requires it to be non-null, and onSave
     * writes its key as the PayPeriod.
     */
    @Deprecated
    @Nullable
    protected KeyValueEntity mSelectedFeePayPeriod;
    /**
     * Key "01" means payout in products and "02" means payout in cash. The key decides which
     * editor each fee item row shows, what validation requires and what amount is saved.
     */
    @Nullable
    protected KeyValueEntity mSelectedFeePayType;

    /**
     * Always 0, so product counts are rounded to whole numbers both when they are shown and when
     * the plus or minus buttons change them.
     */
    private final int mDuiXianProductCountDigits = 0;
    /**
     * Upper bound of the options offered by onFeePayCountClick. computeDuiXianCount derives it
     * from the start and end dates, and sets it to 0 when either date is empty or the end date
     * comes before the start date.
     */
    protected int mMaxExchangeCount;
    /**
     * Filled on first use by getDuiXianProductItemList and reused for the activity's lifetime. Fee
     * items receive clones of these nodes, never the nodes themselves.
     */
    protected List<NLevelTreeNode> mMS177_FeeProductEntityList;
    /**
     * Filled on first use by getFeeItemList from the DAO, then reused. It is an empty list when
     * the DAO returns nothing.
     */
    protected @Nullable List<NLevelTreeNode> mFeeItemEntityList;

    public FeeAddActivity() {
        {
            // Instance defaults: the pay period is "02" and the pay type is "01" (products). The
            // display names come from MS174_FeeAgreementEntity, so the type field already has text
            // when initView runs.
            mSelectedFeePayPeriod = new KeyValueEntity("02", MS174_FeeAgreementEntity.getFeePayPeriodDisplayName("02"));
            mSelectedFeePayType = new KeyValueEntity("01", MS174_FeeAgreementEntity.getFeePayTypeDisplayName("01"));
        }
    }

    /**
     * Builds the composite key for one product's count under one fee item, e.g. fee item TID "A"
     * and product TID "B" give "A|B". The watcher, the validation and the save code all build the
     * key through this method, so they always look up the same entry.
     */
    public static String getFeeItemIdWithPidKey(@NonNull MS175_FeeItemEntity _1EntityFeeItem, @NonNull MS177_FeeProductEntity _2EntityFeeProduct) {
        return _1EntityFeeItem.getTID() + "|" + _2EntityFeeProduct.getTID();
    }

    /**
     * 辅助方法，当EditText为空内容，或者只有一行时，请设置Gravity为RIGHT
     */
    public static void initEditTextGravityRightOnEmptyOrLineCount1GravityLeft4Else(final TextView textView) {
        // The view tag stored under R.id.edtFeeItemRemark marks a view that already has the
        // gravity watcher. Without it, a recycled row view would collect one more watcher every
        // time it is bound. This keyed tag is separate from the plain tag that holds the value
        // watcher.
        if (textView.getTag(R.id.edtFeeItemRemark) == null) {
        textView.setTag(R.id.edtFeeItemRemark, Boolean.TRUE);
        textView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or whitespace-only text, or text that fits on one line, is right-aligned;
                // text that wraps to two or more lines switches to left alignment.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(textView.getText())
                        || textView.getLineCount() == 1)
                    textView.setGravity(Gravity.RIGHT);
                else
                    textView.setGravity(Gravity.LEFT);
            }
        });
        }
        // getLineCount is only meaningful after layout, so the initial gravity is applied on the
        // next global layout. The listener removes itself on its first call; it is added on every
        // bind because the text may have been replaced by then.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (TextUtils.isEmptyOrOnlyWhiteSpace(textView.getText())
                        || textView.getLineCount() == 1)
                    textView.setGravity(Gravity.RIGHT);
                else
                    textView.setGravity(Gravity.LEFT);
            }
        });
    }

    /**
     * Checks the fee items in selection order and stops at the first problem, showing a toast that
     * names the item. Each item must not duplicate an existing item inside the start and end
     * dates, and its count must be above 0. In cash mode its amount must be above 0; otherwise at
     * least one real product is needed, and every real product needs a count above 0. The
     * ParseException comes from getDBDate when a date text cannot be parsed, and checkIsOk catches
     * it.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean CheckFeeItemIsValid() throws ParseException {
        // Cash mode is pay type key "02". A null pay type counts as non-cash here, although
        // checkIsOk has already rejected a null type before this method runs.
        boolean isCash = mSelectedFeePayType != null && android.text.TextUtils.equals(mSelectedFeePayType.getKey(), "02");
        boolean isFeeItemOk = false;
        for (NLevelTreeNode _1NodeFeeItem : mSelectedFeeItemList) {
            MS175_FeeItemEntity _2EntityFeeItem = (MS175_FeeItemEntity) _1NodeFeeItem.getTag();
            // Asks the DAO whether this customer already has the same fee item within the entered
            // start and end dates, both converted to the DB datetime format; the last argument is
            // passed as null.
            if (MS175_FeeItemEntity.DAO.isHadTheSameItemInValidDate(getCustomerId(), _2EntityFeeItem, getDBDate(R.id.txvFeeStartDate), getDBDate(R.id.txvFeeEndDate), null)) {
                ToastEx.showLong(String.format("%s 在有效期内已经存在！", _2EntityFeeItem.getFeeItemName()));
                return false;
            }

            String feeItemId = _2EntityFeeItem.getTID();
            // A count that was never typed has no map entry and is read through the 0 default, so
            // an untouched item fails here the same way as an explicit 0.
            if (Utils.obj2double(mFeeItemIdAndCountValueMap.get(feeItemId), 0) <= 0) {
                ToastEx.showLong(String.format("%s 数量不能为空！", _2EntityFeeItem.getFeeItemName()));
                return false;
            }

            if (isCash) {
                if (Utils.obj2double(mFeeItemIdAndAmountValueMap.get(feeItemId), 0) <= 0) {
                    ToastEx.showLong(String.format("%s 兑现现金不能为空！", _2EntityFeeItem.getFeeItemName()));
                    return false;
                }
            } else {
                // An item with no children at all fails here. This happens when the last product
                // row was deleted, because deleting a product adds no placeholder back.
                if (_1NodeFeeItem.getChilds().isEmpty()) {
                    ToastEx.showLong(String.format("%s 兑现物品不能为空！", _2EntityFeeItem.getFeeItemName()));
                    return false;
                } else {
                    boolean isDuixianProductItemOk = false;
                    for (NLevelTreeNode _3NodeDuiXianProduct : _1NodeFeeItem.getChilds()) {
                        // Untagged children are the "nothing selected" placeholder rows; they are
                        // skipped rather than treated as products.
                        if (_3NodeDuiXianProduct.getTag() == null) {
                            continue;
                        }
                        MS177_FeeProductEntity _4EntityFeeProduct = (MS177_FeeProductEntity) _3NodeDuiXianProduct.getTag();
                        String key = mFeeItemIdWithPidAndCountValueMap.get(getFeeItemIdWithPidKey(_2EntityFeeItem, _4EntityFeeProduct));
                        if (Utils.obj2double(key, 0) <= 0) {
                            ToastEx.showLong(String.format("%s 兑现的“%s”数量不能为空！", _2EntityFeeItem.getFeeItemName(), _4EntityFeeProduct.getProductName()));
                            return false;
                        }
                        isDuixianProductItemOk = true;
                    }
                    // Reached when every child was a placeholder. For example, a single
                    // placeholder child gives "兑现物品不能为空".
                    if (!isDuixianProductItemOk) {
                        ToastEx.showLong(String.format("%s 兑现物品不能为空！", _2EntityFeeItem.getFeeItemName()));
                        return false;
                    }
                }
            }
            isFeeItemOk = true;
        }
        // Stays false only when mSelectedFeeItemList is empty, because every item that gets past
        // the checks sets it to true.
        if (!isFeeItemOk) {
            ToastEx.showLong("费用形式不能为空！");
            return false;
        }
        return true;
    }

    /**
     * Runs the header checks in a fixed order: number, sign date, start date, end date, first
     * payout date, pay type, pay period, count. Then the item checks run. The first failure shows
     * a toast and returns false. Any exception, such as an unparsable date, is logged and shown in
     * an error box, and the method returns false, so the save button never proceeds after an
     * error.
     */
    private boolean checkIsOk() {
        try {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtFeeNumber).getText())) {
                ToastEx.showLong("协议编号不能为空！");
                return false;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeSignDate).getText())) {
                ToastEx.showLong("签约时间不能为空！");
                return false;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeStartDate).getText())) {
                ToastEx.showLong("开始时间不能为空！");
                return false;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeEndDate).getText())) {
                ToastEx.showLong("结束时间不能为空！");
                return false;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeFirstPayDate).getText())) {
                ToastEx.showLong("首次兑现日期不能为空！");
                return false;
            }
            if (mSelectedFeePayType == null) {
                ToastEx.showLong("兑现方式不能为空！");
                return false;
            }
            if (mSelectedFeePayPeriod == null) {
                ToastEx.showLong("兑现期次不能为空！");
                return false;
            }
            if (mSelectedFeePayCount == null) {
                ToastEx.showLong("兑现次数不能为空！");
                return false;
            }
            if (!CheckFeeItemIsValid()) {
                return false;
            }
        } catch (Exception ex) {
            LogEx.e(TAG, "checkIsOk", ex);
            MessageUtils.showErrorMessageBox(this, "检测填写的数据有效性时出现未知异常", "可到手机异常诊断界面上传诊断日志，方便技术人员排查具体问题\n"
                    + ex.getMessage(), false);
            return false;
        }
        return true;
    }

    /**
     * Derives how many monthly payouts fit between the start and end dates. If the selected count
     * now exceeds that number, the selection is dropped, and then the plan is rebuilt. The early
     * return for empty dates comes before the outer try, so in that case the finally block does
     * not run: the selected count is kept and the plan is not rebuilt.
     */
    protected void computeDuiXianCount() {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeStartDate))
                || TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeEndDate))) {
            mMaxExchangeCount = 0;
            return;
        }
        try {
            try {
                Calendar start = VSfaInnerClock.getCurrentCalendar();
                start.setTime(VSfaInnerClock.parseDBDateTimeAsDate(getDBDate(R.id.txvFeeStartDate)));

                Calendar end = VSfaInnerClock.getCurrentCalendar();
                end.setTime(VSfaInnerClock.parseDBDateTimeAsDate(getDBDate(R.id.txvFeeEndDate)));

                // An end date before the start date is rejected by clearing the end field. The
                // return passes through the finally block, so a selected count above 0 is cleared
                // and the plan is rebuilt.
                if (end.before(start)) {
                    ToastEx.makeTextAndShowLong("结束日期不能小于开始日期!");
                    getTextView(R.id.txvFeeEndDate).setText(null);
                    mMaxExchangeCount = 0;
                    return;
                }

                // Whole-month difference that ignores the day of month. For example, a start in
                // month 1 and an end in month 3 of the same year give diff 2; a start in the last
                // month of one year and an end in month 2 of the next give 12 + 1 - 11 = 2.
                int diff = ((end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH)) - start.get(Calendar.MONTH);

                int count = 0;
                // Start on the first day of a month. Then the count is diff + 1 if the end is the
                // last day of its month, otherwise diff. For example, a start on the 1st and an
                // end on the last day two months later give 3; an end one day earlier gives 2.
                if (start.get(Calendar.DAY_OF_MONTH) == end.getActualMinimum(Calendar.DAY_OF_MONTH)) {
                    if (end.get(Calendar.DAY_OF_MONTH) == end.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                        count = diff + 1;
                    } else {
                        count = diff;
                    }
                } else {
                    // Start on a later day. The period boundary is the day before the start day in
                    // the end month, capped at that month's last day. For example, start day 15
                    // and end day 14 two months later: the boundary is day 14 and end >= boundary,
                    // so the count is diff = 2; an end on day 13 gives 1.
                    int start2endMaxDay = end.getActualMaximum(Calendar.DAY_OF_MONTH);
                    int startDay = start.get(Calendar.DAY_OF_MONTH);
                    Calendar endMaxDay = VSfaInnerClock.getCurrentCalendar();
                    if (start2endMaxDay >= startDay) {
                        endMaxDay.setTimeInMillis(end.getTimeInMillis());
                        endMaxDay.set(Calendar.DAY_OF_MONTH, startDay - 1);
                    } else {
                        // The start day falls past the end month's length, e.g. a start on day 31
                        // and an end month of 28 days. Then the boundary is that month's last day,
                        // and an end on day 28 one month later gives count 1.
                        endMaxDay.setTimeInMillis(end.getTimeInMillis());
                        endMaxDay.set(Calendar.DAY_OF_MONTH, start2endMaxDay);
                    }
                    // endMaxDay was copied from end's millis, so the two differ only in day of
                    // month. The comparison therefore turns on the day alone.
                    count = end.compareTo(endMaxDay) >= 0 ? diff : diff - 1;
                }
                mMaxExchangeCount = count;
            } catch (Exception ex) {
                // A parse or calendar failure is logged and not rethrown, and mMaxExchangeCount
                // keeps its previous value. The finally block still runs afterwards.
                LogEx.e(TAG, ex);//不抛出异常
            }
        } finally {
            // Clears the selected count when it no longer fits. For example, a count "6" after the
            // range shrinks to 3 months becomes null. Then the plan is rebuilt, which leaves it
            // empty while no count is selected.
            if (mSelectedFeePayCount != null && Utils.obj2int(mSelectedFeePayCount.getKey(), 0) > mMaxExchangeCount) {
                mSelectedFeePayCount = null;
                // The count was just set to null, so this always writes an empty string to the
                // count field.
                getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount == null ? "" : mSelectedFeePayCount.getValue());
            }
            computeDuiXianList();
        }
    }

    /**
     * Rebuilds mDuiXianPlanList from scratch: a header row, then one row per payout, each with its
     * date and share of the total. The list is left empty when no count is selected, when the
     * first payout date is empty, or when the count parses to 0. The finally block refreshes the
     * adapter in every case, including the early returns, once the adapter exists.
     */
    protected void computeDuiXianList(){
        try {
            if (mSelectedFeePayCount == null
                    || TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeFirstPayDate).getText())) {
                mDuiXianPlanList.clear();
                return;
            }
            BigDecimal exChangeCount = Utils.obj2BigDecimal(mSelectedFeePayCount.getKey(), 0);
            // A count of 0 would make the divide below fail, so it is handled here as "no plan".
            if (exChangeCount.intValue() == 0) {
                mDuiXianPlanList.clear();
                return;
            }
            mDuiXianPlanList.clear();
            mDuiXianPlanList.add(new DuiXianEntity());
            // The total is read back from the displayed text that refreshTotalAmount writes, not
            // from the amount map.
            BigDecimal exChangeTotal = Utils.obj2BigDecimal(getTextView(R.id.txvTotalAmount).getText(), 0);
            // Even share rounded down to a whole number with no decimal places. For example, a
            // total of 100 over 3 payouts gives 33.
            final BigDecimal amountAvg = exChangeTotal.divide(exChangeCount, 0, RoundingMode.DOWN);
            for (int i = 1; i <= exChangeCount.intValue(); i++) {
                DuiXianEntity item = new DuiXianEntity();
                item.Index = i;
                item.Date = computeDuiXianList_getDuiXianDateByIndex(i);
                // Only the last row receives the remainder. Continuing the example, rows 1 and 2
                // show 33 and row 3 shows 33 + (100 - 99) = 34.
                item.Amount = computeDuiXianList_getAmountByIndex(exChangeTotal, amountAvg, exChangeCount, i == exChangeCount.intValue());
                mDuiXianPlanList.add(item);
            }
        } finally {
            if(mAdapterDuiXianPlan!=null) {
                mAdapterDuiXianPlan.refresh();
            }
        }

    }

    @NonNull
    private String computeDuiXianList_getAmountByIndex(BigDecimal sTotal, BigDecimal sAvgTotal, BigDecimal sExChangeCount, boolean isLastIndex) {
        if (!isLastIndex) {
            return NumberUtils.getInt(sAvgTotal);
        }
        BigDecimal sLast = sTotal.subtract(sAvgTotal.multiply(sExChangeCount));
        // With no remainder the last row equals the others; e.g. a total of 90 over 3 payouts
        // gives 30, 30, 30.
        if (sLast.doubleValue() == 0) {
            return NumberUtils.getInt(sAvgTotal);
        }
        return NumberUtils.getInt(sAvgTotal.add(sLast));
    }

    @NonNull
    private String computeDuiXianList_getDuiXianDateByIndex(int index) {
        //1
        if (index == 1) {
            return getTextView(R.id.txvFeeFirstPayDate).getText().toString();
        }
        //2~n
        try {
            Calendar calendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", getDBDate(R.id.txvFeeFirstPayDate));
            calendar.add(Calendar.MONTH, index - 1);
            return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar);
        } catch (Exception ex) {
            // On a parse failure the row gets an empty date rather than aborting the whole plan.
            LogEx.e(TAG, ex);
            return "";
        }
    }

    protected String getCustomerId() {
        return getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_ID);
    }

    protected String getCustomerName() {
        return getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_NAME);
    }

    /**
     * Converts a field's "yyyy-MM-dd" text into the "yyyy-MM-dd HH:mm:ss SSS" form used for DB
     * values and DAO queries. It declares ParseException, which the callers either catch or pass
     * on.
     */
    private String getDBDate(@IdRes int resIdTextView) throws ParseException {
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", DateTimeUtils.parse("yyyy-MM-dd", getTextView(resIdTextView).getText()));
    }

    /**
     * Returns a new Calendar one month after the given one and leaves the argument unchanged. It
     * serves both as the default first payout date and as the earliest first payout date allowed.
     */
    private Calendar getDefaultFirstPayDate(Calendar startDateOfCalendar) {
        Calendar result = VSfaInnerClock.getCurrentCalendar();
        result.setTimeInMillis(startDateOfCalendar.getTimeInMillis());
        result.add(Calendar.MONTH, 1);
        return result;
    }

    /**
     * Loads the enabled payout products on first call and wraps each one with newTreeNode. A null
     * or empty result is cached as an empty list, so the DAO is queried only once per activity
     * instance.
     */
    protected List<NLevelTreeNode> getDuiXianProductItemList() {
        if (mMS177_FeeProductEntityList == null) {
            List<MS177_FeeProductEntity> list = new MS177_FeeProductEntity.DAO(getApplicationContext()).getEnabledList();
            if (list == null || list.isEmpty()) {
                mMS177_FeeProductEntityList = new ArrayList<NLevelTreeNode>();
            } else {
                mMS177_FeeProductEntityList = new ArrayList<NLevelTreeNode>(list.size());
                for (MS177_FeeProductEntity item : list) {
                    mMS177_FeeProductEntityList.add(item.newTreeNode());
                }
            }
        }
        return mMS177_FeeProductEntityList;
    }

    /**
     * Loads all fee items on first call and caches their tree nodes from getTreeNode. These nodes
     * are what the selection dialog offers, and what ends up in mSelectedFeeItemList.
     */
    protected List<NLevelTreeNode> getFeeItemList() {
        if (mFeeItemEntityList != null) {
            return mFeeItemEntityList;
        }
        List<MS175_FeeItemEntity> list = new MS175_FeeItemEntity.DAO(this).getList();
        if (list == null || list.size() <= 0) {
            mFeeItemEntityList = new ArrayList<NLevelTreeNode>();
        } else {
            mFeeItemEntityList = new ArrayList<NLevelTreeNode>(list.size());
            for (MS175_FeeItemEntity item : list) {
                mFeeItemEntityList.add(item.getTreeNode());
            }
        }
        return mFeeItemEntityList;
    }

    /**
     * Pre-fills the agreement number from the configured serial number; the user can still edit
     * it.
     */
    private CharSequence getFeeNumber() {
        return VSfaConfig.getSerialNumber();
    }

    private void initData() {
        // Any change to the cash amounts recomputes the total, and through it the payout plan.
        // onInvalidated forwards to onChanged, so both notifications are handled the same way.
        mFeeItemIdAndAmountValueMap.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                refreshTotalAmount();
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
    }

    /**
     * Builds the views in order. The date section runs computeDuiXianCount before the plan adapter
     * exists, which is safe only because computeDuiXianList checks for null. The count field
     * starts empty because no count is selected yet.
     */
    private void initView() {
        setContentView(R.layout.work_fee_add);
        initView_TitleBar();

        // 基本信息
        getTextView(R.id.edtFeeNumber).setText(getFeeNumber());
        getTextView(R.id.txvFeePayType).setText(mSelectedFeePayType == null ? "" : mSelectedFeePayType.getValue());
        getTextView(R.id.txvFeePayType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeePayTypeClick();
            }
        });
        getTextView(R.id.txvFeePayCount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeePayCountClick();
            }
        });
        initView_DateInput();

        // 费用形式
        initView_ListView_FeiYongXingShi();

        // 兑现计划
        initView_ListView_DuiXianPlan();
    }

    /**
     * Sign and end dates share a picker that only writes the date and recomputes. The start date's
     * picker also resets the first payout date to one month after the new start. The first payout
     * date has its own handler, which enforces that minimum.
     */
    private void initView_DateInput() {
        //签约日期
        View.OnClickListener showPickerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker(v);
            }
        };
        getTextView(R.id.txvFeeSignDate).setText(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"));
        getTextView(R.id.txvFeeSignDate).setOnClickListener(showPickerListener);
        //开始日期
        getTextView(R.id.txvFeeStartDate).setText(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"));
        getTextView(R.id.txvFeeStartDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new DateTimePicker2(mActivity, new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(Calendar date, String dateString) {
                        ((TextView) v).setText(dateString);
                        // Choosing a start date always overwrites the first payout date with start
                        // plus one month, even if the user had picked a later date before.
                        getTextView(R.id.txvFeeFirstPayDate).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",getDefaultFirstPayDate(date)));
                        computeDuiXianCount();
                    }
                }).setCalendarStringPattern("yyyy-MM-dd").setCalendarStringValue(((TextView) v).getText()).setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
            }
        });
        //结束日期
        Calendar default_end_date = VSfaInnerClock.getCurrentCalendar();
        // Default end date is one month from now minus one day. For example, a start on the 10th
        // gives an end on the 9th of the next month, which computeDuiXianCount turns into a
        // maximum of 1 payout.
        default_end_date.add(Calendar.MONTH, 1);
        default_end_date.add(Calendar.DAY_OF_MONTH, -1);
        getTextView(R.id.txvFeeEndDate).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",default_end_date));
        getTextView(R.id.txvFeeEndDate).setOnClickListener(showPickerListener);
        // At this point the first payout date is still empty, so the plan stays empty. No count is
        // selected yet either, so the count does not change.
        computeDuiXianCount();

        //首次兑现日期
        getTextView(R.id.txvFeeFirstPayDate).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", getDefaultFirstPayDate(VSfaInnerClock.getCurrentCalendar())));
        getTextView(R.id.txvFeeFirstPayDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeeFirstPayDateClick();
            }
        });
    }

    /**
     * The list shows the empty view while mDuiXianPlanList has no rows.
     */
    private void initView_ListView_DuiXianPlan() {
        getListView(R.id.lsvDuiXianPlanList).setVisibility(View.VISIBLE);
        getListView(R.id.lsvDuiXianPlanList).setEmptyView(findViewById(R.id.empty));
        getListView(R.id.lsvDuiXianPlanList).setAdapter(mAdapterDuiXianPlan = new BaseAdapterEx3<DuiXianEntity>(mContext, R.layout.work_fee_add_duixian_listitem, mDuiXianPlanList) {
                    @Override
                    public void convertView(ViewHolder viewHolder, DuiXianEntity item) {
                            // The header row is the only row built without an Amount, so a null
                            // Amount marks it. It gets fixed column titles instead of data.
                            if(item.Amount == null){
                                //header row
                                viewHolder.getTextView(R.id.txvIndex).setText("兑现期数");
                                viewHolder.getTextView(R.id.txvDate).setText("预计兑现日期");
                                viewHolder.getTextView(R.id.txvAmount).setText("分摊金额");
                                return;
                            }
                            viewHolder.getTextView(R.id.txvIndex).setText(TextUtils.valueOfNoNull(item.Index));
                            viewHolder.getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(item.Date));
                            viewHolder.getTextView(R.id.txvAmount).setText(TextUtils.valueOfNoNull(item.Amount));
                    }
                }
        );
    }

    /**
     * The header's select field opens the fee item dialog. Tree node clicks return true and do
     * nothing else with the node.
     */
    private void initView_ListView_FeiYongXingShi() {
        getTextView(R.id.txvFeeSelectItem).setOnClickListener(new View.OnClickListener() {
                                                                  @Override
                                                                  public void onClick(View v) {
                                                                      onFeeSelectItemClick();
                                                                  }
                                                              }
        );
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setVisibility(View.VISIBLE);
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setEmptyView(findViewById(android.R.id.empty));
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setAdapter(mAdapterFeiYongXingShi = initView_ListView_FeiYongXingShi_getAdapter());
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setOnTreeNodeClickListener(new OnTreeNodeClickListener() {
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView nRecyclerView, final NLevelTreeNode node) {
                return true;
            }
        });
    }

    /**
     * View types are layout resource ids. getItemViewLayoutResourceId picks the id and convertView
     * switches on it, so both must change together when a row type is added.
     */
    private NLevelTreeNodeAdapter initView_ListView_FeiYongXingShi_getAdapter() {
        return new NLevelTreeNodeAdapter(this, mSelectedFeeItemList) {

            @Override
            public void convertView(final BaseAdapterEx3.ViewHolder viewHolder, final NLevelTreeNode node, int viewType) {
                switch (viewType) {
                    case R.layout.work_fee_add_listitem:
                        {
                            convertView_MS175_FeeItemEntity(viewHolder, node);
                        }
                        break;
                    case R.layout.work_fee_add_duixian_product_listitem:
                        {
                            convertView_DuiXianProduct(viewHolder, node);
                        }
                        break;
                    // The placeholder row under a product-mode fee item binds nothing.
                    case R.layout.work_fee_add_duixian_product_empty:
                        break;
                    default:
                        // Only the three layouts above can occur, so any other view type throws.
                        throw new RuntimeException();
                }
            }

            // Rows are told apart by layout id. Level 0 is a fee item. Level 1 is a payout product, or the
            // placeholder layout when the node has no tag. Any deeper level throws.
            @Override
            protected int getItemViewLayoutResourceId(@NonNull NLevelTreeNode node) {
                // A null node yields -1, which has no case in convertView and so leads to the
                // exception there.
                if(node == null){
                    return -1;
                }
                switch (node.getLevel()) {
                    case 0:
                        return R.layout.work_fee_add_listitem;
                    case 1:
                        if(node.getTag()==null){
                            return R.layout.work_fee_add_duixian_product_empty;
                        }else {
                            return R.layout.work_fee_add_duixian_product_listitem;
                        }
                }
                throw new RuntimeException();
            }

            //region convertView
            public void convertView_MS175_FeeItemEntity(final BaseAdapterEx3.ViewHolder viewHolder, final NLevelTreeNode node) {
                final MS175_FeeItemEntity item = (MS175_FeeItemEntity) node.getTag();
                viewHolder.getTextView(R.id.txvName).setText(item.getFeeItemName());
                viewHolder.getView(R.id.imgDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(FeeAddActivity.this.mActivity).setTitle(item.getFeeItemName()).setCancelable(true)
                                .setMessage("确认删除？")
                                .setNegativeButton(R.string.answer_no, null)
                                .setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the node is removed; the item's map entries are
                                        // kept. refreshTotalAmount sums selected items only, so
                                        // the total drops at once, and selecting the item again
                                        // brings its old values back.
                                        mSelectedFeeItemList.remove(node);
                                        mAdapterFeiYongXingShi.refresh();
                                        refreshTotalAmount();
                                    }
                                }).create().show();
                    }
                });
                // The separator between number and remark is two ideographic (full-width) spaces.
                viewHolder.getTextView(R.id.txvRemark).setText(String.format("%s　　%s", item.getFeeItemNumber(), item.getRemark()));

                viewHolder.getTextView(R.id.txvFeeItemLocationDesc).setText(mFeeItemIdAndPositionInfoValueMap.get(item.getTID()) == null ? null : mFeeItemIdAndPositionInfoValueMap.get(item.getTID()).getValue());
                viewHolder.getView(R.id.layout_fee_item_location_desc).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        convertView_MS175_FeeItemEntity_OnLocationDescClick(viewHolder, item);
                    }
                });

                viewHolder.getTextView(R.id.txvUnit).setText(String.format("(%s)", item.getUnit()));
                // The item's decimal places set the editor's rounding, its hint and its keyboard:
                // 0 gives integer input, anything else allows a decimal point.
                final int itemDigits = item.getDigitsAsNumber();
                ((EditTextEx2)viewHolder.getView(R.id.edtCount)).setDecimalPlaces(itemDigits);
                if(itemDigits==0) {
                    ((EditTextEx2)viewHolder.getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_number);
                    ((EditTextEx2)viewHolder.getView(R.id.edtCount)).setInputType(InputType.TYPE_CLASS_NUMBER);
                }else{
                    ((EditTextEx2)viewHolder.getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_decimal);
                    ((EditTextEx2)viewHolder.getView(R.id.edtCount)).setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                // Re-rounds a stored count to the item's decimal places on each bind, so values
                // typed earlier match the editor's setting. An empty or blank entry is left alone.
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(mFeeItemIdAndCountValueMap.get(item.getTID()))){
                    mFeeItemIdAndCountValueMap.put(item.getTID(), NumberUtils.getRoundPoint(mFeeItemIdAndCountValueMap.get(item.getTID()), itemDigits));
                }
                initEditTextChangedListener_KeyWithMS175_FeeItemId(item, mFeeItemIdAndCountValueMap, (EditText) viewHolder.getView(R.id.edtCount));
                viewHolder.getView(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 edtCount = ((EditTextEx2) viewHolder.getView(R.id.edtCount));
                        // Reads the current text through the 0 default and subtracts 1. The new
                        // value is written only if it is not negative; e.g. 0.5 becomes -0.5,
                        // which is ignored, so the button never drives a count below 0.
                        BigDecimal value = Utils.obj2BigDecimal(edtCount, 0).subtract(BigDecimal.ONE);
                        if (value.doubleValue()>=0)
                            edtCount.setText(NumberUtils.getRoundPoint(value, itemDigits));
                    }
                });
                viewHolder.getView(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 edtCount = ((EditTextEx2) viewHolder.getView(R.id.edtCount));
                        // Adding 1 has no upper limit. The result is rounded to the item's decimal
                        // places before being written, and the watcher then copies it into the
                        // count map.
                        edtCount.setText(NumberUtils.getRoundPoint(Utils.obj2BigDecimal(edtCount, 0).add(BigDecimal.ONE), itemDigits));
                    }
                });


                // The remark editor gets the gravity helper and a watcher that writes into the
                // remark map under the same TID.
                initEditTextGravityRightOnEmptyOrLineCount1GravityLeft4Else(viewHolder.getEditText(R.id.edtFeeItemRemark));
                initEditTextChangedListener_KeyWithMS175_FeeItemId(item, mFeeItemIdAndRemarkValueMap, viewHolder.getEditText(R.id.edtFeeItemRemark));
                // Both payout sections are hidden first, because a recycled view may still show
                // the section from an earlier pay type. Only the one matching the current pay type
                // is shown again.
                viewHolder.getView(R.id.layout_duixian_cash).setVisibility(View.GONE);
                viewHolder.getView(R.id.layout_duixian_product).setVisibility(View.GONE);
                if (mSelectedFeePayType != null) {
                    if ("02".equals(mSelectedFeePayType.getKey())) {
                        viewHolder.getView(R.id.layout_duixian_cash).setVisibility(View.VISIBLE);
                        // The cash editor writes into the amount map, whose observer from initData
                        // recomputes the total and the plan on each edit.
                        initEditTextChangedListener_KeyWithMS175_FeeItemId(item, mFeeItemIdAndAmountValueMap, (EditText) viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.edtCount));
                        viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EditTextEx2 edtCount = ((EditTextEx2) viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.edtCount));
                                BigDecimal value = Utils.obj2BigDecimal(edtCount, 0).subtract(BigDecimal.ONE);
                                // Cash amounts step by 1 and are rounded to whole numbers. The
                                // decrement is skipped when it would go below 0.
                                if (value.doubleValue()>=0)
                                    edtCount.setText(NumberUtils.getRoundPoint(value, 0));
                            }
                        });
                        viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EditTextEx2 edtCount = ((EditTextEx2) viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.edtCount));
                                edtCount.setText(NumberUtils.getRoundPoint(Utils.obj2BigDecimal(edtCount, 0).add(BigDecimal.ONE), 0));
                            }
                        });
                    } else if ("01".equals(mSelectedFeePayType.getKey())) {
                        viewHolder.getView(R.id.layout_duixian_product).setVisibility(View.VISIBLE);
                        viewHolder.getView(R.id.layout_duixian_product).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // In product mode, tapping the product section opens the product
                                // picker for this fee item's node.
                                convertView_MS175_FeeItemEntity_onAddDuiXianProduct(node);
                            }
                        });
                    }
                }
            }

            // Shows the location options for one fee item. The options come from the SCM04 "C254"
            // key-value configuration, limited to the keys listed in the item's place config.
            // Blank keys and keys missing from the configuration are dropped. An empty
            // configuration shows a toast instead of a dialog.
            private void convertView_MS175_FeeItemEntity_OnLocationDescClick(final BaseAdapterEx3.ViewHolder viewHolder, final MS175_FeeItemEntity item) {
                Map<String, String> keyValues = SCM04_LesseeKey.getKeyValues("C254");

                if(keyValues.size() == 0) {
                    ToastEx.makeTextAndShowLong("SCM04.C254配置为空");
                    return;
                }

                List<KeyValueEntity> itemList = new ArrayList<>();

                for (String key : item.getPlaceInfoConfig()) {
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(key) && keyValues.containsKey(key)) {
                        itemList.add(new KeyValueEntity(key, keyValues.get(key)));
                    }
                }

                // The current choice is preselected in the dialog. The equality callback compares
                // keys, so a fresh KeyValueEntity with the same key still matches.
                KeyValueEntity selectedItem =  mFeeItemIdAndPositionInfoValueMap.get(item.getTID());

                MessageUtils.showSingleChoiceListDialog(mContext, "选择位置描述", itemList, selectedItem, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity leftItem, @NonNull KeyValueEntity itemRight) {
                        return leftItem.getKey().equals(itemRight.getKey());
                    }
                }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                        if(selectedItem == null){
                            // Clearing the choice removes the entry. onSave then writes an empty
                            // PlaceInfo for this item.
                            mFeeItemIdAndPositionInfoValueMap.remove(item.getTID());
                            viewHolder.getTextView(R.id.txvFeeItemLocationDesc).setText(null);
                            return;
                        }

                        mFeeItemIdAndPositionInfoValueMap.put(item.getTID(), selectedItem);
                        viewHolder.getTextView(R.id.txvFeeItemLocationDesc).setText(selectedItem.getValue());
                    }
                });
            }

            //region listitem type1
            private void convertView_MS175_FeeItemEntity_onAddDuiXianProduct(final NLevelTreeNode node) {
                List<NLevelTreeNode> old = node.getChilds();
                // A single child with a null ID is the placeholder row. Passing null instead of it
                // leaves the dialog with nothing preselected.
                if(old.size()==1&&old.get(0).getID()==null){//只有占位的空节点时视为未选择
                    old = null;
                }
                MessageUtils.showMultiChoiceListDialog(mContext, "添加兑现物品", getDuiXianProductItemList(), old, new MessageUtils.OnItemDisplayListener<NLevelTreeNode>() {
                    @Override
                    public CharSequence onItemDisplay(@NonNull NLevelTreeNode item) {
                        return item.getName();
                    }
                }, new MessageUtils.OnItemEqualsListener<NLevelTreeNode>() {
                    @Override
                    public boolean equals(@NonNull NLevelTreeNode leftItem, @NonNull NLevelTreeNode itemRight) {
                        return android.text.TextUtils.equals(leftItem.getID(), itemRight.getID());
                    }
                }, new MessageUtils.OnMultiItemsSelectedListener<NLevelTreeNode>() {
                    @Override
                    public void OnMultiItemsSelected(@Nullable List<NLevelTreeNode> selectedItems) {
                        // Children are cleared before the new ones are added, so a product picked
                        // again gets a new clone. Its count survives because counts are keyed by
                        // fee item TID and product TID, not by node.
                        node.getChilds().clear();
                        if (selectedItems != null && selectedItems.size()>0) {
                            for (NLevelTreeNode item : selectedItems) {
                                node.addChild(item.clone());
                            }
                        }else{
                            node.addChild(new NLevelTreeNode());
                        }
                        mAdapterFeiYongXingShi.refresh();
                    }
                });
            }

            //region listitem type2
            private void convertView_DuiXianProduct(final BaseAdapterEx3.ViewHolder viewHolder, final NLevelTreeNode node) {
                final MS177_FeeProductEntity item = (MS177_FeeProductEntity) node.getTag();
                viewHolder.getTextView(R.id.name).setText(item.getProductName());

                viewHolder.getTextView(R.id.name).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(FeeAddActivity.this.mActivity).setTitle(item.getProductName()).setCancelable(true)
                                .setMessage("确认删除？")
                                .setNegativeButton(R.string.answer_no, null)
                                .setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removes only this child and adds no placeholder.
                                        // Deleting the last product therefore leaves no children,
                                        // which CheckFeeItemIsValid reports as "兑现物品不能为空".
                                        node.getParentNode().getChilds().remove(node);
                                        mAdapterFeiYongXingShi.refresh();
                                    }
                                }).create().show();
                    }
                });
                // The parent node is a level-0 fee item node, so its tag is the MS175 entity used
                // as the first half of the key.
                MS175_FeeItemEntity feeItemEntity = (MS175_FeeItemEntity) node.getParentNode().getTag();

                initEditTextChangedListener_KeyWithMS177_Id(feeItemEntity, item, mFeeItemIdWithPidAndCountValueMap, viewHolder.getEditText(R.id.edtCount));
                viewHolder.getView(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 edtCount = ((EditTextEx2) viewHolder.getView(R.id.edtCount));
                        BigDecimal value = Utils.obj2BigDecimal(edtCount, 0).subtract(BigDecimal.ONE);
                        if (value.doubleValue()>=0)
                            edtCount.setText(NumberUtils.getRoundPoint(value, mDuiXianProductCountDigits));
                    }
                });
                viewHolder.getView(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 edtCount = ((EditTextEx2) viewHolder.getView(R.id.edtCount));
                        edtCount.setText(NumberUtils.getRoundPoint(Utils.obj2BigDecimal(edtCount, 0).add(BigDecimal.ONE), mDuiXianProductCountDigits));
                    }
                });

            }
            // One watcher per EditText is kept in the view's tag and re-pointed at a new item and
            // map on each bind. After every change it stores the full text under the item's TID,
            // so the map always holds exactly what the editor shows.
            class InnerTextWatcher_KeyWithMS175_FeeItemId implements TextWatcher{
                private MS175_FeeItemEntity mMS175_FeeItemEntity;
                private Map<String, String> mIdAndValueMap;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The value is stored as raw text; parsing and the 0 default are left to the
                    // code that reads it.
                    mIdAndValueMap.put(mMS175_FeeItemEntity.getTID(), s.toString());
                }

                public void setIdAndValueMap(Map<String, String> idAndValueMap) {
                    mIdAndValueMap = idAndValueMap;
                }

                public void setMS175_FeeItemEntity(MS175_FeeItemEntity feeItemEntity) {
                    mMS175_FeeItemEntity = feeItemEntity;
                }
            }

            // Reuses the watcher stored in the EditText's tag or creates one, then points it at
            // this item and map. The watcher is removed before setText so that loading the stored
            // value is not written straight back into the map, and it is added again afterwards. A
            // missing entry shows as empty text.
            private void initEditTextChangedListener_KeyWithMS175_FeeItemId(MS175_FeeItemEntity feeItemEntity, Map<String, String> idAndValueMap, EditText editText) {
                InnerTextWatcher_KeyWithMS175_FeeItemId watcher = (InnerTextWatcher_KeyWithMS175_FeeItemId)editText.getTag();
                if(watcher == null){
                    watcher = new InnerTextWatcher_KeyWithMS175_FeeItemId();
                    editText.setTag(watcher);
                }else{
                    editText.removeTextChangedListener(watcher);
                }
                watcher.setMS175_FeeItemEntity(feeItemEntity);
                watcher.setIdAndValueMap(idAndValueMap);
                editText.setText(idAndValueMap.get(feeItemEntity.getTID()));
                editText.addTextChangedListener(watcher);
            }

            // Same pattern as the fee item watcher, but the key pairs the fee item TID with the
            // product TID through getFeeItemIdWithPidKey.
            class InnerTextWatcher_KeyWithMS177_Id implements TextWatcher{
                private MS175_FeeItemEntity mMS175_FeeItemEntity;
                private MS177_FeeProductEntity mMS177_FeeProductEntity;
                private Map<String, String> mIdAndValueMap;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mIdAndValueMap.put(getFeeItemIdWithPidKey(mMS175_FeeItemEntity, mMS177_FeeProductEntity), s.toString());
                }

                public void setIdAndValueMap(Map<String, String> idAndValueMap) {
                    mIdAndValueMap = idAndValueMap;
                }

                public void setMS175_FeeItemEntity(MS175_FeeItemEntity feeItemEntity) {
                    mMS175_FeeItemEntity = feeItemEntity;
                }

                public void setMS177_FeeProductEntity(MS177_FeeProductEntity feeProductEntity) {
                    mMS177_FeeProductEntity = feeProductEntity;
                }
            }

            // Same detach, retarget, load and reattach order as the fee item version. The entity
            // fields are set before the key is built, so the value loaded matches the row being
            // bound.
            private void initEditTextChangedListener_KeyWithMS177_Id(MS175_FeeItemEntity feeItemEntity, MS177_FeeProductEntity productEntity, Map<String, String> idAndValueMap, EditText editText) {
                InnerTextWatcher_KeyWithMS177_Id watcher = (InnerTextWatcher_KeyWithMS177_Id)editText.getTag();
                if(watcher == null){
                    watcher = new InnerTextWatcher_KeyWithMS177_Id();
                    editText.setTag(watcher);
                }else{
                    editText.removeTextChangedListener(watcher);
                }
                watcher.setMS177_FeeProductEntity(productEntity);
                watcher.setMS175_FeeItemEntity(feeItemEntity);
                watcher.setIdAndValueMap(idAndValueMap);
                // The stored count is rounded to whole numbers before display, because
                // mDuiXianProductCountDigits is 0.
                editText.setText(NumberUtils.getRoundPoint(idAndValueMap.get(getFeeItemIdWithPidKey(watcher.mMS175_FeeItemEntity, watcher.mMS177_FeeProductEntity)), mDuiXianProductCountDigits));
                editText.addTextChangedListener(watcher);
            }

            //endregion
        };
    }

    /**
     * A marquee only scrolls on a single-line TextView that has focus, hence setSingleLine and the
     * two focusable calls. A repeat limit of -1 keeps it scrolling indefinitely.
     */
    private void initView_TitleBar() {
        getTextView(R.id.txvTitle).setText(String.format("新增费用(%s)", getCustomerName()));
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48.0F),0,ScreenUtils.dip2px(52.0F),0);
        getTextView(R.id.txvTitle).setSingleLine(true);
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getButton(R.id.BtnRRight1).setText(R.string.label_save);
        getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs before the confirmation dialog, so the dialog never appears for
                // an invalid form. onSave runs only after the user confirms.
                if (!checkIsOk()) return;
                new AlertDialog.Builder(mActivity).setTitle(R.string.label_save).setCancelable(true)
                        .setMessage("确认保存？")
                        .setNegativeButton(R.string.answer_no, null)
                        .setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onSave();
                            }
                        }).create().show();
            }
        });
        getButton(R.id.BtnRRight2).setVisibility(View.GONE);
    }

    /**
     * True only for pay type key "02"; a null pay type is treated as non-cash.
     */
    protected boolean isDuiXianCash() {
        return mSelectedFeePayType!=null
                && android.text.TextUtils.equals(mSelectedFeePayType.getKey(), "02");
    }

    @Override
    public void onBackPressed() {
        // Leaving always asks first. "No" only dismisses the dialog, "yes" calls finish, and
        // super.onBackPressed is not called.
        MessageUtils.showQuestionMessageBox(this, R.string.label_sure_back, R.string.answer_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, R.string.answer_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initData registers the amount observer, initView builds the views, and
        // refreshTotalAmount then writes the initial total of 0. The total must come after
        // initView because it writes to txvTotalAmount.
        super.onCreate(savedInstanceState);
        initData();
        initView();
        refreshTotalAmount();
    }

    /**
     * Lets the user pick the first payout date, but never earlier than one month after the start
     * date. An earlier pick is replaced by that minimum, with a toast. Either way the count limit
     * and the plan are recomputed, and any exception is printed and ignored.
     */
    private void onFeeFirstPayDateClick() {
        new DateTimePicker2(this, new DateTimePicker2.OnDateTimePickedListener() {
            @Override
            public void onDateTimePicked(Calendar date, String dateString) {
                try {
                    Calendar defaultFirstPayDate = getDefaultFirstPayDate(VSfaInnerClock.parseDBDateTimeAsCalendar(getDBDate(R.id.txvFeeStartDate)));
                    // Compares against start plus one month. For example, with a start on the
                    // 10th, a pick on the 5th of the next month is replaced by the 10th of that
                    // month.
                    if(defaultFirstPayDate.after(date)){
                        String defaultFirstPayDateString = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", defaultFirstPayDate);
                        ToastEx.makeTextAndShowLong("不能早于默认的首次兑现日期:"+defaultFirstPayDateString);
                        getTextView(R.id.txvFeeFirstPayDate).setText(defaultFirstPayDateString);
                    }else {
                        getTextView(R.id.txvFeeFirstPayDate).setText(dateString);
                    }
                    computeDuiXianCount();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).setCalendarStringPattern("yyyy-MM-dd").setCalendarStringValue(getTextView(R.id.txvFeeFirstPayDate).getText()).setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
    }

    /**
     * Offers counts 1..mMaxExchangeCount; when the maximum is 0 the dialog has no options. Picking
     * a count rebuilds the plan before the field text is updated.
     */
    private void onFeePayCountClick() {
        List<KeyValueEntity> itemList = new ArrayList<>();
        for (int i=1;i<=mMaxExchangeCount;i++) {
            itemList.add(new KeyValueEntity(""+i, i+"次"));
        }
        MessageUtils.showSingleChoiceListDialog(mContext, "兑现次数", itemList, mSelectedFeePayCount, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
            @Override
            public boolean equals(@NonNull KeyValueEntity leftItem, @NonNull KeyValueEntity itemRight) {
                return leftItem.getKey().equals(itemRight.getKey());
            }
        }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
            @Override
            public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                mSelectedFeePayCount = selectedItem;
                computeDuiXianList();
                getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount==null?"":mSelectedFeePayCount.getValue());
            }
        });
    }

    /**
     * Choosing period "01" fixes the count at 1 and disables the count field. Choosing "02" clears
     * the count, so the user must pick it again, and enables the field with its arrow icon. The
     * plan is rebuilt in both cases.
     */
    @Deprecated
    private void onFeePayPeriodClick() {
        List<KeyValueEntity> itemList = new ArrayList<>();
        itemList.add(new KeyValueEntity("01", MS174_FeeAgreementEntity.getFeePayPeriodDisplayName("01")));
        itemList.add(new KeyValueEntity("02", MS174_FeeAgreementEntity.getFeePayPeriodDisplayName("02")));

        MessageUtils.showSingleChoiceListDialog(mContext, "兑现期次", itemList, mSelectedFeePayPeriod, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
            @Override
            public boolean equals(@NonNull KeyValueEntity leftItem, @NonNull KeyValueEntity itemRight) {
                return leftItem.getKey().equals(itemRight.getKey());
            }
        }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
            @Override
            public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                mSelectedFeePayPeriod = selectedItem;
                getTextView(R.id.txvFeePayPeriod).setText(mSelectedFeePayPeriod==null?"":mSelectedFeePayPeriod.getValue());
                if (mSelectedFeePayPeriod != null) {
                    switch (mSelectedFeePayPeriod.getKey()) {
                        case "01":
                            mSelectedFeePayCount = new KeyValueEntity("1", "1次");
                            computeDuiXianList();
                            getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount==null?"":mSelectedFeePayCount.getValue());
                            getTextView(R.id.txvFeePayCount).setEnabled(false);
                            getTextView(R.id.txvFeePayCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            break;
                        case "02":
                            mSelectedFeePayCount = null;
                            computeDuiXianList();
                            getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount==null?"":mSelectedFeePayCount.getValue());
                            getTextView(R.id.txvFeePayCount).setEnabled(true);
                            getTextView(R.id.txvFeePayCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Switching the pay type shows the statistics area only for cash, key "02". For a non-cash
     * type, every fee item with no children is expanded and given one placeholder child. For cash
     * or no type, every fee item is collapsed and loses all its children, which drops the products
     * picked so far while keeping their counts in the map.
     */
    private void onFeePayTypeClick() {
        List<KeyValueEntity> itemList = new ArrayList<>();
        itemList.add(new KeyValueEntity("01", MS174_FeeAgreementEntity.getFeePayTypeDisplayName("01")));
        itemList.add(new KeyValueEntity("02", MS174_FeeAgreementEntity.getFeePayTypeDisplayName("02")));

        MessageUtils.showSingleChoiceListDialog(mContext, "兑现方式", itemList, mSelectedFeePayType, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
            @Override
            public boolean equals(@NonNull KeyValueEntity leftItem, @NonNull KeyValueEntity itemRight) {
                return leftItem.getKey().equals(itemRight.getKey());
            }
        }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
            @Override
            public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                mSelectedFeePayType = selectedItem;
                getTextView(R.id.txvFeePayType).setText(mSelectedFeePayType==null?"":mSelectedFeePayType.getValue());
                getView(R.id.line_tongji).setVisibility(View.GONE);
                getView(R.id.layout_tongji).setVisibility(View.GONE);
                if (mSelectedFeePayType != null) {
                    switch (mSelectedFeePayType.getKey()) {
                        case "02":
                            getView(R.id.line_tongji).setVisibility(View.VISIBLE);
                            getView(R.id.layout_tongji).setVisibility(View.VISIBLE);
                            break;
                    }
                }
                if (mSelectedFeePayType != null && !"02".equals(mSelectedFeePayType.getKey())) {
                    for (NLevelTreeNode feeNode : mSelectedFeeItemList) {
                        if(feeNode.getChilds().size()==0){
                            feeNode.setIsExpanded(true);
                            feeNode.addChild(new NLevelTreeNode());
                        }
                    }
                }else{
                    for (NLevelTreeNode feeNode : mSelectedFeeItemList) {
                        feeNode.setIsExpanded(false);
                        feeNode.getChilds().clear();
                    }
                }
                mAdapterFeiYongXingShi.refresh();
            }
        });
    }

    private void onFeeSelectItemClick() {
        // The dialog offers the cached fee item nodes and preselects the current list. Entries
        // match by node ID.
        MessageUtils.showMultiChoiceListDialog(mContext, "选择费用形式", getFeeItemList(), mSelectedFeeItemList, new MessageUtils.OnItemDisplayListener<NLevelTreeNode>() {
            @Override
            public CharSequence onItemDisplay(@NonNull NLevelTreeNode item) {
                MS175_FeeItemEntity feeItemEntity = (MS175_FeeItemEntity) item.getTag();
                // Each entry shows the item name, then the item number and the remark on separate
                // lines; blank parts are left out.
                StringBuilder builder = new StringBuilder(feeItemEntity.getFeeItemName());
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(feeItemEntity.getFeeItemNumber())) {
                    builder.append("\n");
                    builder.append(feeItemEntity.getFeeItemNumber());
                }
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(feeItemEntity.getRemark())) {
                    builder.append("\n");
                    builder.append(feeItemEntity.getRemark());
                }
                return builder.toString();
            }
        }, new MessageUtils.OnItemEqualsListener<NLevelTreeNode>() {
            @Override
            public boolean equals(@NonNull NLevelTreeNode leftItem, @NonNull NLevelTreeNode itemRight) {
                return android.text.TextUtils.equals(leftItem.getID(), itemRight.getID());
            }
        }, new MessageUtils.OnMultiItemsSelectedListener<NLevelTreeNode>() {
            @Override
            public void OnMultiItemsSelected(@Nullable List<NLevelTreeNode> selectedItems) {
                // The selection replaces the whole list. In product mode ("01") each picked node
                // is expanded and given a placeholder when it has no children, so the product
                // picker row appears under it.
                mSelectedFeeItemList.clear();
                if (selectedItems != null && selectedItems.size()>0) {
                    mSelectedFeeItemList.addAll(selectedItems);

                    if (mSelectedFeePayType != null
                            && "01".equals(mSelectedFeePayType.getKey())) {
                        for (NLevelTreeNode feeNode : selectedItems) {
                            feeNode.setIsExpanded(true);
                            if(feeNode.getChilds().size()==0){
                                feeNode.addChild(new NLevelTreeNode());
                            }
                        }
                    }
                }
                mAdapterFeiYongXingShi.refresh();
                refreshTotalAmount();
            }
        });
    }

    /**
     * Builds the agreement header and its detail rows, saves each table through its DAO, and
     * queues each for upload under the agreement's TID. It then starts the upload service, reports
     * success, finishes with RESULT_OK and opens FeeViewActivity for the new agreement. Any
     * exception is logged and shown in an error box, and the screen stays open.
     */
    protected void onSave() {
        try {
            MS174_FeeAgreementEntity _1EntityFeeAgreement = onSave_getMS174_FeeAgreementEntity();

            List<TS68_FeeAgreementDtlEntity> _2EntityListTs68 = new ArrayList<>();
            List<TS70_FeeExChangeDtlEntity> _3EntityListTs70 = new ArrayList<>();

            onSave_getTs68_Ts70_List(_1EntityFeeAgreement, _2EntityListTs68, _3EntityListTs70);

            new MS174_FeeAgreementEntity.DAO(this).save(_1EntityFeeAgreement);
            SyncTaskManager.createUploadData(this, _1EntityFeeAgreement.getTID(), "MS174_FeeAgreement", _1EntityFeeAgreement.getTID());

            new TS68_FeeAgreementDtlEntity.DAO(this).save(_2EntityListTs68);
            SyncTaskManager.createUploadData(this, _1EntityFeeAgreement.getTID(), "TS68_FeeAgreementDtl", "TID", _2EntityListTs68);

            new TS70_FeeExChangeDtlEntity.DAO(this).save(_3EntityListTs70);
            SyncTaskManager.createUploadData(this, _1EntityFeeAgreement.getTID(), "TS70_FeeExChangeDtl", "TID", _3EntityListTs70);

            SyncService.startUploadDataService(mContext, "Fee", _1EntityFeeAgreement.getTID());

            ToastEx.showLong("保存完毕！");
            setResult(RESULT_OK);
            finish();
            Intent intent = new Intent(getApplicationContext(), FeeViewActivity.class);
            intent.putExtra("MS_FEE_ID", _1EntityFeeAgreement.getTID());
            // The view activity is started from the application context, not the activity. Android
            // requires FLAG_ACTIVITY_NEW_TASK for that.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        } catch (Exception ex) {
            LogEx.e(TAG, "onSave", ex);
            MessageUtils.showErrorMessageBox(this, "保存时出现未知异常", "可到手机异常诊断界面上传诊断日志，方便技术人员排查具体问题\n"
                    + ex.getMessage(), false);
        }
    }

    /**
     * Creates the MS174 header with a new random TID, the logged-in account and person as both
     * owner and maker, the current time as the make time, and status "01". The dates are converted
     * to DB format. The getKey calls on pay type, period and count assume checkIsOk has already
     * ensured they are non-null.
     */
    private MS174_FeeAgreementEntity onSave_getMS174_FeeAgreementEntity() throws ParseException {
        //MS174_FeeAgreement
        MS174_FeeAgreementEntity _1EntityFeeAgreement = new MS174_FeeAgreementEntity();
        _1EntityFeeAgreement.setTID(RandomUtils.getRrandomUUID());
        _1EntityFeeAgreement.setIsDelete("0");
        _1EntityFeeAgreement.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        _1EntityFeeAgreement.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        _1EntityFeeAgreement.setMakerAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        _1EntityFeeAgreement.setMakerPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        _1EntityFeeAgreement.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        _1EntityFeeAgreement.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        _1EntityFeeAgreement.setCustomerID(getCustomerId());
        _1EntityFeeAgreement.setFeeStatus("01");
        _1EntityFeeAgreement.setFeeNumber(TextUtils.valueOfNoNull(getTextView(R.id.edtFeeNumber).getText()));
        _1EntityFeeAgreement.setSingDate(getDBDate(R.id.txvFeeSignDate));
        _1EntityFeeAgreement.setStartDate(getDBDate(R.id.txvFeeStartDate));
        _1EntityFeeAgreement.setEndDate(getDBDate(R.id.txvFeeEndDate));

        _1EntityFeeAgreement.setFirstExChangeDate(getDBDate(R.id.txvFeeFirstPayDate));
        _1EntityFeeAgreement.setPayType(mSelectedFeePayType.getKey());
        _1EntityFeeAgreement.setPayPeriod(mSelectedFeePayPeriod.getKey());
        _1EntityFeeAgreement.setFeeExChangeCount(mSelectedFeePayCount.getKey());

        // The amount saved is the displayed total, i.e. the sum of the cash amounts of the
        // selected fee items.
        _1EntityFeeAgreement.setAmount(TextUtils.valueOfNoNull(getTextView(R.id.txvTotalAmount).getText()));//各费用明细兑现金额之和
        _1EntityFeeAgreement.setSingleAmount(null);
        _1EntityFeeAgreement.setActivityName(TextUtils.valueOfNoNull(getTextView(R.id.edtFeeName).getText()));
        _1EntityFeeAgreement.setRemark(TextUtils.valueOfNoNull(getTextView(R.id.edtRemark).getText()));
        _1EntityFeeAgreement.setTargetSocre(null);
        _1EntityFeeAgreement.setFeeLevelID(null);
        _1EntityFeeAgreement.setFeePaymentConfigID(null);
        _1EntityFeeAgreement.setFactEndDate(null);
        _1EntityFeeAgreement.setFactTargetSocre(null);
        return _1EntityFeeAgreement;
    }

    /**
     * @param _1EntityFeeAgreement             MS174
     * @param _2EntityListTs68 (Out)TS68
     * @param _3EntityListTs70 (Out)TS70兑现方式为非现金(即物品)时填写
     */
    private void onSave_getTs68_Ts70_List(MS174_FeeAgreementEntity _1EntityFeeAgreement, List<TS68_FeeAgreementDtlEntity> _2EntityListTs68, List<TS70_FeeExChangeDtlEntity> _3EntityListTs70) {
        boolean isDuiXianCash = isDuiXianCash();
        for (NLevelTreeNode _1NodeFeeItem : mSelectedFeeItemList) {
            MS175_FeeItemEntity _2EntityFeeItem = (MS175_FeeItemEntity) _1NodeFeeItem.getTag();

            String feeItemId = _2EntityFeeItem.getTID();

            if(Utils.obj2double(mFeeItemIdAndCountValueMap.get(feeItemId), 0) <= 0){
                continue;
            }
            if(isDuiXianCash){
                if(Utils.obj2double(mFeeItemIdAndAmountValueMap.get(feeItemId), 0) <= 0){
                    //"%s 兑现现金不能为空!"
                    continue;
                }
            }else{
                if (_1NodeFeeItem.getChilds().isEmpty()) {
                    //"%s 兑现物品不能为空!"
                    continue;
                } else {
                    boolean isDuiXianProductItemSelectedFlag = false;
                    for (NLevelTreeNode _3NodeDuiXianProduct : _1NodeFeeItem.getChilds()) {
                        // Placeholder children have no tag and produce no TS70 row.
                        if(_3NodeDuiXianProduct.getTag() == null){
                            continue;
                        }
                        MS177_FeeProductEntity _4EntityFeeProduct = (MS177_FeeProductEntity) _3NodeDuiXianProduct.getTag();
                        String feeProductItemId = getFeeItemIdWithPidKey(_2EntityFeeItem, _4EntityFeeProduct);
                        String feeProductCount = mFeeItemIdWithPidAndCountValueMap.get(feeProductItemId);
                        if(Utils.obj2double(feeProductCount, 0) <= 0){//过滤0和空值,空值在onSave()前已经check过
                            //"%s 兑现的“%s”数量不能为空!"
                            continue;
                        }

                        TS70_FeeExChangeDtlEntity _5EntityTs70 = new TS70_FeeExChangeDtlEntity();
                        _5EntityTs70.setTID(RandomUtils.getRrandomUUID());
                        _5EntityTs70.setIsDelete("0");
                        _5EntityTs70.setFeeAgreementID(_1EntityFeeAgreement.getTID());
                        _5EntityTs70.setFeeItemID(_2EntityFeeItem.getTID());
                        _5EntityTs70.setFeeProductID(_4EntityFeeProduct.getTID());
                        _5EntityTs70.setProductName(_4EntityFeeProduct.getProductName());
                        // A blank product price is stored as null rather than as empty text.
                        _5EntityTs70.setPrice(TextUtils.isEmptyOrOnlyWhiteSpace(_4EntityFeeProduct.getPrice())?null: _4EntityFeeProduct.getPrice());
                        _5EntityTs70.setCount(feeProductCount);
                        _5EntityTs70.setMonthID(null);
                        _5EntityTs70.setAmount(null);
                        _3EntityListTs70.add(_5EntityTs70);
                        isDuiXianProductItemSelectedFlag = true;
                    }
                    // Reached when every child was a placeholder or had no positive count. The
                    // item then gets no TS68 row.
                    if(!isDuiXianProductItemSelectedFlag){
                        //"%s 兑现物品不能为空!"
                        continue;
                    }
                }
            }

            TS68_FeeAgreementDtlEntity _6EntityTs68 = new TS68_FeeAgreementDtlEntity();
            _6EntityTs68.setTID(RandomUtils.getRrandomUUID());
            _6EntityTs68.setIsDelete("0");
            _6EntityTs68.setFeeAgreementID(_1EntityFeeAgreement.getTID());
            _6EntityTs68.setFeeItemID(feeItemId);
            _6EntityTs68.setCount(mFeeItemIdAndCountValueMap.get(feeItemId));
            // Stores the key of the chosen location, not its display text, or an empty string when
            // none was chosen.
            _6EntityTs68.setPlaceInfo((mFeeItemIdAndPositionInfoValueMap.get(feeItemId) == null ? "" : mFeeItemIdAndPositionInfoValueMap.get(feeItemId).getKey()));
            _6EntityTs68.setRemark(mFeeItemIdAndRemarkValueMap.get(feeItemId));
            // Non-cash items always save an amount of "0", even if the amount map still holds a
            // value from an earlier cash selection.
            _6EntityTs68.setAmount(isDuiXianCash?mFeeItemIdAndAmountValueMap.get(feeItemId):"0");
            _6EntityTs68.setUnitScore(null);
            _6EntityTs68.setTargetSocre(null);
            _6EntityTs68.setIsUnqualified(null);
            _6EntityTs68.setSingleAmount(null);

            _2EntityListTs68.add(_6EntityTs68);
        }
    }

    /**
     * Sums the amount-map values of the currently selected fee items only; a missing entry counts
     * as 0. The result is written as an integer string through NumberUtils.getInt, and then the
     * plan is rebuilt, because its shares depend on this total.
     */
    private void refreshTotalAmount() {
        BigDecimal total = BigDecimal.ZERO;
        for (NLevelTreeNode _1NodeFeeItem : mSelectedFeeItemList) {
            MS175_FeeItemEntity _2EntityFeeItem = (MS175_FeeItemEntity) _1NodeFeeItem.getTag();
            BigDecimal current = Utils.obj2BigDecimal(mFeeItemIdAndAmountValueMap.get(_2EntityFeeItem.getTID()), 0);
            total = total.add(current);
        }
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getInt(total));
        computeDuiXianList();
    }

    /**
     * Shared by the sign and end date fields. It writes the picked date as "yyyy-MM-dd" and
     * recomputes the count limit, which only the end date actually affects.
     */
    private void showDateTimePicker(final View v) {
        new DateTimePicker2(this, new DateTimePicker2.OnDateTimePickedListener() {
            @Override
            public void onDateTimePicked(Calendar date, String dateString) {
                ((TextView) v).setText(dateString);
                computeDuiXianCount();
            }
        }).setCalendarStringPattern("yyyy-MM-dd").setCalendarStringValue(((TextView) v).getText()).setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
    }

    /**
     * One row of the payout plan. Index is 1-based, Date is display text and Amount is a
     * whole-number string. Only the header row at position 0 leaves Amount null.
     */
    class DuiXianEntity{
        int Index;
        String Date;
        String Amount;
    }
}
