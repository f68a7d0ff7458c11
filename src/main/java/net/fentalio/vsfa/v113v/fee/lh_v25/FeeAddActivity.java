/*
 * Screen that builds one fee agreement for a single customer, passed in through Intent extras,
 * from a chosen pay type, fee items, exchange products, a date range and photos, then saves it
 * with its detail rows and queues them for upload. Input lives in maps keyed by fee item TID or by
 * plan month, and list rows read from and write back to these maps, so the maps, not the views,
 * hold the data that validation and saving use. A change to dates, counts, amounts or pay type
 * flows through computeDuiXianCount, refreshTotalAmount and computeDuiXianList, which recompute
 * the exchange count, the totals and the monthly plan. onCreate runs initData, then initView, then
 * refreshFeePayType, refreshTotalAmount and preCheck. Saving runs checkIsOk, then a confirmation
 * dialog, then onSave.
 */
package net.fentalio.vsfa.v113v.fee.lh_v25;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.HashMapObservable;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C089;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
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
 * Rows in the fee item list and the plan list are rebound from the instance maps below, so any
 * value typed into a row must be written back to its map or it is lost when the row is rebound to
 * another item.
 */
public class FeeAddActivity extends VSfaBaseActivity {
    private static final String TAG = "FeeAddActivity";
    /**
     * Number of decimal places for exchange product counts; with 0, counts are shown and saved as
     * whole numbers by truncation in NumberFormatUtils_getRoundPoint.
     */
    public static final int DUI_XIAN_PRODUCT_COUNT_DIGITS = 0;
    private final int mDuiXianProductCountDigits = DUI_XIAN_PRODUCT_COUNT_DIGITS;
    /**
     * Number of calendar months the chosen period touches, counted inclusively by
     * computeDuiXianCount; it is set to 0 when the dates are missing, reversed or rejected. It is
     * the top entry of the pay count dialog and the month factor in amount limits.
     */
    protected int mMaxExchangeCount;
    /**
     * Inclusive number of days in the chosen period, set by computeDuiXianCount and used only by
     * the day-based calculations (mMonthAmountAvgType other than "0").
     */
    protected int mTotalDayCount;
    @NonNull
    protected final List<NLevelRecyclerTreeView.NLevelTreeNode> mSelectedFeeItemList = new ArrayList<>();
    @NonNull
    protected final List<DuiXianEntity> mDuiXianPlanList = new ArrayList<>();
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndAmountValueMap = new HashMapObservable<>();
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndCountValueMap = new HashMapObservable<>();
    /**
     * Detail spec units per fee item TID; convertView_RefreshDetailSpecsUnitList_initTrueList
     * resizes each list to match the current count.
     */
    protected final Map<String, List<FeeItemUnit>> mFeeItemIdAndUnitListMap = new HashMap<>();
    @NonNull
    protected final HashMapObservable<String, KeyValueEntity> mFeeItemIdAndPositionInfoValueMap = new HashMapObservable<>();
    @NonNull
    protected final HashMapObservable<String, List<KeyValueEntity>> mFeeItemIdAndTagListMap = new HashMapObservable<>();
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndRemarkValueMap = new HashMapObservable<>();
    @Nullable
    protected KeyValueEntity mSelectedDealer;
    /**
     * Chosen pay type; initData sets it to the first entry of getFeePayTypeList, and the dialog
     * re-opens itself rather than let it become null.
     */
    @Nullable
    protected KeyValueEntity mSelectedFeePayType;
    /**
     * Chosen number of exchanges, keyed by the count as a string; computeDuiXianCount overwrites
     * it with mMaxExchangeCount whenever the dates are valid.
     */
    @Nullable
    protected KeyValueEntity mSelectedFeePayCount;
    /**
     * Dealer list, loaded lazily from the customer entity or replaced by the result of the remote
     * dealer lookup.
     */
    protected List<KeyValueEntity> mDealerList;
    @Nullable
    protected List<net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode> mFeeItemEntityList;
    @Nullable
    protected NLevelRecyclerTreeView.NLevelTreeNodeAdapter mAdapterFeiYongXingShi;
    @Nullable
    protected BaseAdapterEx3<NLevelRecyclerTreeView.NLevelTreeNode> mAdapterDuiXianProduct;
    @NonNull
    protected final List<net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode> mSelectedDuiXianProductList = new ArrayList<>();
    @Nullable
    protected BaseAdapterEx3<DuiXianEntity> mAdapterDuiXianPlan;
    @NonNull
    protected final Map<String, Map<String, String>> mSelectedDuiXianMonthAndCountValueMap = new HashMap<>();
    @NonNull
    protected final Map<String,BigDecimal> mSelectedDuiXianProductAndTotalCountMap = new HashMap<>();
    /**
     * Product TID to tree node, filled while getDuiXianProductItemList builds its cache.
     */
    protected final Map<String, net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode> mMS177_FeeProductIdAndNodeMap = new HashMap<>();

    protected List<net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode> mMS177_FeeProductEntityList;
    protected CustomerEntity mCustomerEntity;
    /**
     * Holds -1 when any input to the ratio is not positive; it is saved rounded to 4 places when
     * the ratio switch is on.
     */
    protected BigDecimal mCostBenefitRatio;//最终的投入产出比

    /**
     * Joins the two TIDs with "|", so fee item "A" and product "B" give "A|B".
     */
    public static String getFeeItemIdWithPidKey(MS175_FeeItemEntity feeItemEntity, MS177_FeeProductEntity feeProductEntity) {
        return feeItemEntity.getTID() + "|" + feeProductEntity.getTID();
    }

    /**
     * 内容为空或只有一行时右对齐,否则左对齐
     */
    public static void initEditTextGravityRightOnEmptyOrLineCount1GravityLeft4Else(final TextView textView) {
        // The tag stored under R.id.edtFeeItemRemark marks that the gravity watcher is already
        // attached, so binding the same view again does not stack another watcher on it.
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
                // Text that is non-empty and not exactly one line is left-aligned; empty, blank or
                // single-line text is right-aligned.
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(textView.getText()) && textView.getLineCount() != 1) {
                    textView.setGravity(Gravity.LEFT);
                } else {
                    textView.setGravity(Gravity.RIGHT);
                }
            }
        });
        }
        // getLineCount is only known after layout, so a one-shot layout listener applies the same
        // rule once the current text has been laid out; it removes itself so it runs once per
        // call.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(textView.getText()) && textView.getLineCount() != 1) {
                    textView.setGravity(Gravity.LEFT);
                } else {
                    textView.setGravity(Gravity.RIGHT);
                }
            }
        });
    }

    public static void startActivityForResult(
            BaseFragment baseFragment,
            String customerId, String customerName, String customerNumber, String customerPhone, String address, String distanceWithUnit)
     {
        // Stops before opening the screen when the main server flag requires a valid customer and
        // the customer is not valid; the user only gets a short toast.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("OnlyValidCustomerCanAddFee")
                && ! CustomerEntity.CustomerDao.isValidCustomer(customerId)){
            LogEx.w(TAG,"未审核的门店不能提交费用","CID=",customerId,customerName,customerNumber);
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1358));
            return;
        }
        // Each extra put here is read back by getCustomerId, getCustomerName, getCustomerNumber,
        // getContactorPhoneOrTel, getAddress and getDistance.
        Intent intent = new Intent(baseFragment.getContext(), FeeAddActivity.class);
        intent.putExtra("CustomerId", customerId);
        intent.putExtra("CustomerName", customerName);
        intent.putExtra("CustomerNumber", customerNumber);
        intent.putExtra("CustomerPhone", customerPhone);
        intent.putExtra("Address", address);
        intent.putExtra("Distance", distanceWithUnit);
        // Started through the fragment so the fragment receives the result; onSave sets RESULT_OK
        // after a save.
        baseFragment.startActivityForResult(intent, 0);
    }
    protected String getAddress() {
        return getIntent().getStringExtra("Address");
    }

    protected String getDistance() {
        return getIntent().getStringExtra("Distance");
    }

    @NonNull
    protected String getContactorPhoneOrTel() {
        // Caches the result; the lookup tries the "CustomerPhone" extra, then the customer
        // entity's phone, and otherwise settles on "" so later calls skip the lookup.
        if(mContactorPhoneOrTel != null){
            return mContactorPhoneOrTel;
        }
        mContactorPhoneOrTel = getIntent().getStringExtra("CustomerPhone");
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(mContactorPhoneOrTel)) {
            return mContactorPhoneOrTel;
        }
        CustomerEntity customerEntity = getCustomerEntity();
        if (customerEntity == null) {
            // A missing customer is cached as "" so the lookup is not repeated.
            mContactorPhoneOrTel = "";
            return "";
        }
        mContactorPhoneOrTel = customerEntity.getContactorPhoneOrTel();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(mContactorPhoneOrTel)) {
            return mContactorPhoneOrTel;
        }
        mContactorPhoneOrTel = "";
        return "";
    }

    protected String mContactorPhoneOrTel;

    protected CustomerEntity getCustomerEntity() {
        if (mCustomerEntity == null) {
            // Looked up lazily once; it stays null when neither the local nor the remote lookup
            // finds the customer, and later calls then try again.
            mCustomerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(getCustomerId());
        }
        return mCustomerEntity;
    }

    protected String getCustomerId() {
        return getIntent().getStringExtra("CustomerId");
    }

    protected String getCustomerName() {
        return getIntent().getStringExtra("CustomerName");
    }

    protected String getCustomerNumber() {
        return getIntent().getStringExtra("CustomerNumber");
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        // The photo fragment gets its watermark values from the Intent extras as soon as it is
        // attached, before any photo is taken.
        if (fragment instanceof PhotoTakerGridViewFragment) {
            PhotoPanelArgs waterMarkArgs = new PhotoPanelArgs();
            waterMarkArgs.addWaterMark("03", getCustomerName());
            waterMarkArgs.addWaterMark("04", getCustomerNumber());
            waterMarkArgs.addWaterMark("05", getAddress());
            waterMarkArgs.addWaterMark("DISTANCE", getDistance());
            ((PhotoTakerGridViewFragment) fragment).setWaterMarkArgs(waterMarkArgs);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must come before initView, because initView reads mSelectedFeePayType and
        // mMonthAmountAvgType to set up the fields and radio buttons.
        initData();
        initView();
        // Runs after initView because it refreshes mAdapterFeiYongXingShi, which initView creates,
        // and swaps the plan adapter to match the pay type.
        refreshFeePayType();
        refreshTotalAmount();
        // Runs last so its error dialogs appear over a fully built screen.
        preCheck();
    }

    protected void preCheck() {
        BuildConfig.IS_DEV_FOR_LH.booleanValue();

        CustomerEntity customerEntity = getCustomerEntity();
        // Without a customer entity the other checks cannot run, so the error box names the
        // missing customer id and the method stops.
        if (customerEntity == null) {
            MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1072), TextUtils.getString(R.string.h1221) + getCustomerId(), true);
            return;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerEntity.getCustomerNatureType())) {
            // The field label comes from the customer field config and falls back to the fixed
            // label when it is blank.
            MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1072), TextUtils.getString(R.string.info_is_empty_need_edit, TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(CM11_BasiceDataConfigEntity.DAO.getCustomerFieldLabelNameByFieldName("CustomerNatureType"), "经营归属")), true);
            return;
        }
        // Customers whose nature type is "01" are refused when this flag is on; the flag defaults
        // to true when it is not set.
        if (CM01_LesseeCM.getBoolOnlyFromMainServer("DisableAddNewFeeForZhiYing", true)
                && "01".equals((getCustomerEntity().getCustomerNatureType()))) {
            MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1072), "当前为直营门店，不允许新增陈列协议", true);
        }
    }

    protected void initView_CostBenefitRatio() {
        // With the switch on, the monthly sales field starts with the value stored on the customer
        // and recomputes the ratio after debounced edits; with it off, both the field's parent and
        // the ratio row are hidden.
        if(CM01_LesseeCM.isEnableFeeSalesVolumeMonthlyAndCostBenefitRatio()){
            getEditText(R.id.edtSalesVolumeMonthly).setText(NumberFormatUtils.getPrice(initView_CostBenefitRatio_getDefaultSalesVolumeMonthly()));
            // The debounced watcher keeps the ratio from being recomputed on every keystroke.
            getEditText(R.id.edtSalesVolumeMonthly).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
                @Override
                public void afterTextChangedEx(Editable s) {
                    refreshCostBenefitRatio();
                }
            });
            getView(R.id.layoutCostBenefitRatio).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    WebDialogActivity.start(FeeAddActivity.this.mContext, ServerConfig.getWebServiceUrl("/H5/Module/Fee/LH/CostBenefitRatioHelp.html",null));
                }
            });
        }
        else {
            ((View)getView(R.id.edtSalesVolumeMonthly).getParent()).setVisibility(View.GONE);
            // Both views are hidden so no ratio inputs appear when the switch is off; saving then
            // skips the sales and ratio fields.
            getView(R.id.layoutCostBenefitRatio).setVisibility(View.GONE);
        }
    }

    /**
     * Overridable source of the default monthly sales value; by default it is read from the
     * customer table.
     */
    protected String initView_CostBenefitRatio_getDefaultSalesVolumeMonthly(){
        return getSalesVolumeMonthlyFromMs07();
    }

    protected String getSalesVolumeMonthlyFromMs07() {
        // Reads SalesVolumeMonthly for this customer TID; onSave_MS07 compares against this value
        // to decide whether to write back.
        return DBHelper.getStringByArgs("select SalesVolumeMonthly from MS07_Customer where TID=?1", new String[]{getCustomerId()});
    }

    private void initView() {
        // The content view must be set before any getTextView or getView call below.
        setContentView(R.layout.work_fee_add_lh);
        initView_TitleBar();

        getTextView(R.id.txvTips).setText(VSfaI18N.getResText("AppStr_AddFeeTakePhotoTips", getTextView(R.id.txvTips)));
        initView_Dealer();
        // The agreement number is a generated serial and cannot be edited; checkIsOk still rejects
        // it when it is blank.
        getTextView(R.id.edtFeeNumber).setText(getFeeNumber());
        getTextView(R.id.edtFeeNumber).setEnabled(false);
        getTextView(R.id.txvFeePayType).setText(mSelectedFeePayType == null ? "" : mSelectedFeePayType.getValue());
        getTextView(R.id.txvFeePayType).setOnClickListener(v -> onFeePayTypeClick());

        getTextView(R.id.txvFeePayCount).setOnClickListener(v -> onFeePayCountClick());
        // initView_DateInput already calls computeDuiXianCount, which reaches refreshTotalAmount
        // and computeDuiXianList before the lists below exist; both null-check their adapters, so
        // this order works.
        initView_DateInput();

        initView_ListView_FeiYongXingShi();

        initView_ListView_DuiXianProduct();

        initView_ListView_DuiXianPlan();

        // The ratio setup comes after the lists so its first ratio computation sees the initial
        // totals.
        initView_Signature();
        initView_CostBenefitRatio();
    }

    private void initView_DateInput() {
        // Checking month mode sets mMonthAmountAvgType to "0" and shows the month pickers;
        // otherwise it becomes "1" and the day pickers are shown, and the counts are recomputed
        // for the new mode.
        getRadioButton(R.id.rdbMonth).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mMonthAmountAvgType = isChecked ? "0" : "1";
                getTextView(R.id.txvStartDateTime).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                getTextView(R.id.txvEndDateTime).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                getTextView(R.id.txvFeeStartDate).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                getTextView(R.id.txvFeeEndDate).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                computeDuiXianCount();
            }
        });
        // Sets the radio state from the configured mode; the day option is hidden unless the
        // config enables day-based averaging.
        getRadioButton(R.id.rdbDay).setChecked(!"0".equals(mMonthAmountAvgType));
        getRadioButton(R.id.rdbDay).setVisibility(CM01_LesseeCM.isEnableFeeMonthAmountAvgType1ByDays() ? View.VISIBLE:View.GONE);

        getView(R.id.btnOpen).setOnClickListener(new OnNoRepeatClickListener(v ->
                        WebDialogActivity.start(FeeAddActivity.this.mContext,
                                ServerConfig.getWebServiceUrl("/H5/Module/Fee/LH/MonthAmountAvgTypeHelp.html",null))
        ));

        // Month-precision fields use the year-month picker and day-precision fields use the date
        // picker; both pickers recompute the counts when a value is picked.
        View.OnClickListener feeStartDateClickListener = v -> initView_DateInput_showDatePicker(v);
        View.OnClickListener feeEndDateClickListener = v -> initView_DateInput_showDateTimePicker(v);

        //采集时间=当前时间,精确到天
        getTextView(R.id.txvFeeSignDate).setText(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"));
        // The sign date uses the date picker without the start-month check; it must only be
        // non-empty at save.
        getTextView(R.id.txvFeeSignDate).setOnClickListener(feeEndDateClickListener);

        //费用开始日期
        getTextView(R.id.txvStartDateTime).setText(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"));
        // The start date field re-opens its picker when the picked date is in a month before the
        // current one and the limit flag is on.
        getTextView(R.id.txvStartDateTime).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                final DateTimePicker2 dateTimePicker = new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(Calendar calendar, String monthStr) {
                        if (checkInputDateIsInValid_TheStartDateIsInvalid(calendar)) {
                            // Calls this same handler again with the same view, showing a new
                            // picker over the old value.
                            onClickEx(v);//开始日期无效时重新选择
                            return;
                        }
                        ((TextView) v).setText(monthStr);
                        computeDuiXianCount();
                    }
                });
                dateTimePicker
                        .setCalendarStringPattern("yyyy-MM-dd")
                        .setCalendarStringValue(((TextView) v).getText())
                        .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                        .show();
            }
        });

        //费用开始月
        getTextView(R.id.txvFeeStartDate).setText(VSfaInnerClock.getCurrentDateTime("yyyy-MM"));
        getTextView(R.id.txvFeeStartDate).setOnClickListener(feeStartDateClickListener);

        // Default end date is one month from today minus one day; starting on the 15th gives the
        // 14th of next month.
        Calendar endCalendar = VSfaInnerClock.getCurrentCalendar();
        endCalendar.add(Calendar.MONTH, 1);
        endCalendar.add(Calendar.DATE, -1);
        getTextView(R.id.txvEndDateTime).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", endCalendar));
        getTextView(R.id.txvEndDateTime).setOnClickListener(feeEndDateClickListener);

        //费用结束月
        Calendar endCalendar2 = VSfaInnerClock.getCurrentCalendar();
        // Setting the day to 1 before adding a month makes the default end month the month after
        // the current one, whatever today's day is.
        endCalendar2.set(Calendar.DATE, 1);
        endCalendar2.add(Calendar.MONTH, 1);
        getTextView(R.id.txvFeeEndDate).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM", endCalendar2));
        getTextView(R.id.txvFeeEndDate).setOnClickListener(feeStartDateClickListener);

        // Sets mMaxExchangeCount, mTotalDayCount, the pay count and the plan from the default
        // dates.
        computeDuiXianCount();

        // First pay date defaults to one month after today; onFeeFirstPayDateClick later refuses
        // dates earlier than one month after the start.
        getTextView(R.id.txvFeeFirstPayDate).setText(
                DateTimeUtils.getFormatedDateTime("yyyy-MM-dd",getDefaultFirstPayDate(VSfaInnerClock.getCurrentCalendar()))
        );
        getTextView(R.id.txvFeeFirstPayDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeeFirstPayDateClick();
            }
        });
    }

    private void initView_DateInput_showDateTimePicker(View view) {
        // No checks happen here; computeDuiXianCount rejects an end date before the start and
        // clears both end fields.
        final DateTimePicker2 dateTimePicker = new DateTimePicker2(this, new DateTimePicker2.OnDateTimePickedListener() {
            @Override
            public void onDateTimePicked(Calendar calendar, String monthStr) {
                ((TextView) view).setText(monthStr);
                computeDuiXianCount();
            }
        });
        dateTimePicker
                .setCalendarStringPattern("yyyy-MM-dd")
                .setCalendarStringValue(((TextView) view).getText())
                .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                .show();
    }

    protected boolean checkInputDateIsInValid_TheStartDateIsInvalid(Calendar startCalendar) {
        // Compares months as year*12+month. For a start in month 11 of year Y and today in month 0
        // of Y+1, Y*12+11 is less than (Y+1)*12, so the start is rejected with a toast when the
        // flag is on (it defaults to true).
        if (CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("FeeAddLimitStartDate",true)
                && (startCalendar.get(Calendar.YEAR) * 12 + startCalendar.get(Calendar.MONTH)
                < VSfaInnerClock.getCurrentCalendar().get(Calendar.YEAR) * 12 + VSfaInnerClock.getCurrentCalendar().get(Calendar.MONTH))) {
            ToastEx.showLong(TextUtils.getString(R.string.p1231));
            return true;
        }
        return false;
    }

    private void onFeeFirstPayDateClick() {
        final DateTimePicker2 dateTimePicker = new DateTimePicker2(this, new DateTimePicker2.OnDateTimePickedListener() {
            @Override
            public void onDateTimePicked(Calendar calendarStartDate, String monthStr) {
                try {
                    // The earliest allowed first pay date is one month after the fee start date; a
                    // picked date before it is replaced by that date and the user is told.
                    Calendar defaultFirstPayCalendar = getDefaultFirstPayDate(VSfaInnerClock.parseDBDateTimeAsCalendar(getFeeDateStart()));
                    if (defaultFirstPayCalendar.after(calendarStartDate)) {
                        String defaultFirstPayDateStr = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", defaultFirstPayCalendar);
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1049) + defaultFirstPayDateStr);
                        getTextView(R.id.txvFeeFirstPayDate).setText(defaultFirstPayDateStr);
                    } else {
                        getTextView(R.id.txvFeeFirstPayDate).setText(monthStr);
                    }
                    computeDuiXianCount();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        );
        dateTimePicker
                .setCalendarStringPattern("yyyy-MM-dd")
                .setCalendarStringValue(getTextView(R.id.txvFeeFirstPayDate).getText())
                .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                .show();
    }

    private Calendar getDefaultFirstPayDate(Calendar calendar) {
        // Copies the calendar through its milliseconds so the caller's calendar is not moved by
        // the month added below.
        Calendar firstPayCalendar = VSfaInnerClock.getCurrentCalendar();
        firstPayCalendar.setTimeInMillis(calendar.getTimeInMillis());
        firstPayCalendar.add(Calendar.MONTH, 1);
        return firstPayCalendar;
    }

    protected static final String PATTERN_MONTH_PICKER = "yyyy-MM";

    private void initView_DateInput_showDatePicker(View view) {
        // The picker starts at the field's current month, or at today when the field is blank or
        // does not parse.
        Calendar compareTo = VSfaInnerClock.getCurrentCalendar();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(((TextView) view))) {
            try {
                compareTo = DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER, ((TextView) view).getText());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        MonthYearPickerDialogFragment dialogFragment =
                MonthYearPickerDialogFragment.getInstance(compareTo.get(Calendar.MONTH),
                        compareTo.get(Calendar.YEAR));
        dialogFragment.setOnDateSetListener(new MonthYearPickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(int year, int monthOfYear) {
                ((TextView) view).setText(String.format("%s-%02d", year, monthOfYear + 1));
                computeDuiXianCount();
            }
        });
        dialogFragment.show(getSupportFragmentManager(), null);
    }

    protected int getDuiXianProductCount(DuiXianEntity duiXianEntity, MS177_FeeProductEntity ms177_FeeProductEntity) {
        // Looks the count up by plan month, then by product TID; a missing month, a missing
        // product or blank text all give 0.
        Map<String, String> monthAndCountMap = mSelectedDuiXianMonthAndCountValueMap.get(duiXianEntity.Date);
        if (monthAndCountMap == null || monthAndCountMap.isEmpty()) {
            return 0;
        }
        String countStr = monthAndCountMap.get(ms177_FeeProductEntity.getTID());
        if (TextUtils.isEmptyOrOnlyWhiteSpace(countStr)) {
            return 0;
        }
        return Utils.obj2int(countStr,0);
    }

    protected void setDuiXianProductCount(DuiXianEntity duiXianEntity, MS177_FeeProductEntity ms177_FeeProductEntity, int count) {
        // Creates the inner map for the month on first write; the count is stored as text to match
        // what the other readers parse.
        Map<String, String> monthAndCountMap = mSelectedDuiXianMonthAndCountValueMap.get(duiXianEntity.Date);
        if (monthAndCountMap == null) {
            mSelectedDuiXianMonthAndCountValueMap.put(duiXianEntity.Date, monthAndCountMap = new HashMap<>());
        }
        monthAndCountMap.put(ms177_FeeProductEntity.getTID(), String.valueOf(count));
    }

    private void onFeePayTypeClick() {
        // Shows the configured pay types with the current one checked; items are matched by key.
        MessageUtils.showSingleChoiceListDialog(mContext,
                "兑现方式",
                getFeePayTypeList(),
                mSelectedFeePayType,
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                        return item1.getKey().equals(item2.getKey());
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                        // A dismissed dialog with no choice opens it again, so a pay type stays
                        // selected.
                        if(selectedItem == null) {
                            onFeePayTypeClick();
                            return;
                        }
                        mSelectedFeePayType = selectedItem;
                        refreshFeePayType();
                    }
                });
    }

    protected void refreshFeePayType() {
        getTextView(R.id.txvFeePayType).setText(mSelectedFeePayType == null ? "" : mSelectedFeePayType.getValue());
        // Cash mode hides the product section and plan section header views and uses the cash plan
        // adapter; the other mode shows them and uses the per-product counter adapter.
        if (isDuiXianCash()) {
            getTextView(R.id.txvLabel).setVisibility(View.GONE);
            getTextView(R.id.txvTotalCount).setVisibility(View.GONE);
            getView(R.id.layoutProduct).setVisibility(View.GONE);
            getView(R.id.layoutDuiXianPlan).setVisibility(View.GONE);

            initView_ListView_DuiXianPlan_CashMode();
        } else {
            getTextView(R.id.txvLabel).setVisibility(View.VISIBLE);
            getTextView(R.id.txvTotalCount).setVisibility(View.VISIBLE);
            getView(R.id.layoutProduct).setVisibility(View.VISIBLE);
            getView(R.id.layoutDuiXianPlan).setVisibility(View.VISIBLE);

            initView_ListView_DuiXianPlan_ProductMode();
        }
        // Fee item rows show or hide their cash amount field by pay type, so they are rebound
        // here.
        mAdapterFeiYongXingShi.refresh();
        // The plan layout differs by mode (cash mode adds a header row), so the dates and plan are
        // recomputed after the switch.
        computeDuiXianCount();
    }

    protected boolean isDuiXianCash() {
        // Delegates the cash-or-not decision for the current pay type to C089.
        return C089.isDuiXianCashType(mSelectedFeePayType);
    }

    private PhotoTakerGridViewFragment getPhotoTakerGridViewFragment() {
        // Reads the photo fragment declared in the layout under R.id.photo_taker; checkIsOk and
        // onSave_getTs71_List read its photos.
        return ((PhotoTakerGridViewFragment) getSupportFragmentManager().findFragmentById(R.id.photo_taker));
    }

    private void initView_Signature() {
        // The signature row appears only when the config requires a handwritten signature;
        // checkIsOk then requires mHandwritingImagePath.
        getView(R.id.layoutSignature).setVisibility(CM01_LesseeCM.isNeedShowHandwritingAtFee() ? View.VISIBLE : View.GONE);
        getView(R.id.layoutSignature).setOnClickListener(v -> {
            startActivityForResult(new Intent(mContext, HandwritingActivity.class), new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int requestCode, Intent data) {
                    // On an OK result with data, the returned image path is kept for saving and
                    // shown in the signature image.
                    if (requestCode == Activity.RESULT_OK && data != null) {
                        String handwritingImageAbsolutePath = data.getStringExtra("HandwritingImageAbsolutePath");
                        mHandwritingImagePath = handwritingImageAbsolutePath;
                        ImageUtils.setImageViewBitmap(getImageView(R.id.imgSignature), handwritingImageAbsolutePath);
                    }
                }
            });
        });
    }

    /**
     * Absolute path of the signature image; the save strips the image folder prefix from it before
     * storing.
     */
    protected String mHandwritingImagePath;

    private void initView_ListView_DuiXianProduct() {
        // With exactly one product available it is selected up front and the picker is hidden, so
        // the user only enters counts.
        if (getDuiXianProductItemList().size() == 1) {
            getView(R.id.txvSelectDuiXianProduct).setVisibility(View.INVISIBLE);
            //如果只有一种产品，直接选定
            mSelectedDuiXianProductList.add(getDuiXianProductItemList().get(0));
        }
        getView(R.id.txvSelectDuiXianProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageUtils.showMultiChoiceListDialog(
                        mContext,
                        "添加兑现物品",
                        getDuiXianProductItemList(),
                        mSelectedDuiXianProductList,
                        new MessageUtils.OnItemDisplayListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull final NLevelRecyclerTreeView.NLevelTreeNode item) {
                                return item.getName();
                            }
                        },
                        new MessageUtils.OnItemEqualsListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                            @Override
                            public boolean equals(@NonNull NLevelRecyclerTreeView.NLevelTreeNode item1, @NonNull NLevelRecyclerTreeView.NLevelTreeNode item2) {
                                return android.text.TextUtils.equals(item1.getID(), item2.getID());
                            }
                        },
                        new MessageUtils.OnMultiItemsSelectedListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                            @Override
                            public void OnMultiItemsSelected(@Nullable List<NLevelRecyclerTreeView.NLevelTreeNode> selectedItemList) {
                                // The dialog's full selection replaces the old one; a null result
                                // leaves no products selected.
                                mSelectedDuiXianProductList.clear();
                                if (selectedItemList != null) {
                                    mSelectedDuiXianProductList.addAll(selectedItemList);
                                }
                                mAdapterDuiXianProduct.refresh();
                                // Plan rows carry one counter per selected product, so the totals
                                // and the plan list are rebuilt.
                                refreshDuiXianPlan();
                            }
                        }
                );
            }
        });
        RecyclerListView lsvDuiXian = (RecyclerListView) getView(R.id.lsvDuiXian);
        lsvDuiXian.setEmptyView(getView(R.id.ll_empty));
        // The adapter is built over mSelectedDuiXianProductList itself, so adding or removing
        // products only needs refresh().
        lsvDuiXian.setAdapter(mAdapterDuiXianProduct = new BaseAdapterEx3<NLevelRecyclerTreeView.NLevelTreeNode>(mContext, R.layout.work_fee_add_lh_duixian_product_listitem, mSelectedDuiXianProductList) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull final NLevelRecyclerTreeView.NLevelTreeNode item) {
                MS177_FeeProductEntity tag = (MS177_FeeProductEntity)item.getTag();
                holder.getTextView(R.id.txvName).setText(tag.getProductName());
                // Shows the product's total over all plan months from the map rebuilt by
                // refreshTotalAmount, with mDuiXianProductCountDigits decimals.
                holder.getTextView(R.id.txvCount).setText(getPayTotalCount(tag));
                holder.getView(R.id.imgDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(tag.getProductName())
                                .setCancelable(true)
                                .setMessage(TextUtils.getString(R.string.f1041))
                                .setNegativeButton(R.string.label_cancel, null)
                                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        // Removing a product keeps its monthly counts in
                                        // mSelectedDuiXianMonthAndCountValueMap, but totals and
                                        // saving only read products still in the selection.
                                        mSelectedDuiXianProductList.remove(item);
                                        refresh();
                                        refreshDuiXianPlan();
                                    }
                                }).create().show();
                    }
                });
                holder.getTextView(R.id.txvPrice).setText(NumberFormatUtils.getPrice(tag.getPrice()));
            }
        });
    }

    private CharSequence getPayTotalCount(MS177_FeeProductEntity ms177_feeProductEntity) {
        // A product with no counts yet shows 0.
        BigDecimal totalCount = mSelectedDuiXianProductAndTotalCountMap.get(ms177_feeProductEntity.getTID());
        return NumberFormatUtils_getRoundPoint(totalCount == null ? BigDecimal.ZERO : totalCount, mDuiXianProductCountDigits);
    }

    private void initView_ListView_DuiXianPlan() {
        // The plan list starts with the cash adapter; refreshFeePayType later installs the adapter
        // for the chosen pay type.
        getListView(R.id.lsvDuiXianPlanList).setVisibility(View.VISIBLE);
        getListView(R.id.lsvDuiXianPlanList).setEmptyView(findViewById(R.id.empty));

        initView_ListView_DuiXianPlan_CashMode();
    }

    private void initView_ListView_DuiXianPlan_CashMode() {
        // Cash mode plan adapter: the entry with a null Amount is drawn as the column header with
        // no click action, and each other row opens an amount edit dialog.
        getListView(R.id.lsvDuiXianPlanList).setAdapter(mAdapterDuiXianPlan = new BaseAdapterEx3<DuiXianEntity>(mContext, R.layout.work_fee_add_duixian_listitem, mDuiXianPlanList) {
            @Override
            public void convertView(@NonNull final ViewHolder viewHolder, @NonNull final DuiXianEntity item) {
                if (item.Amount == null) {//表头
                    viewHolder.getTextView(R.id.txvIndex).setText(TextUtils.getString(R.string.z2026));
                    viewHolder.getTextView(R.id.txvDate).setText(TextUtils.getString(R.string.z2237));
                    viewHolder.getTextView(R.id.txvAmount).setText(TextUtils.getString(R.string.z2035));
                    viewHolder.getTextView(R.id.txvAmount)
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    viewHolder.convertView.setOnClickListener(null);
                } else {
                    viewHolder.getTextView(R.id.txvIndex).setText(TextUtils.valueOfNoNull(item.Index));
                    viewHolder.getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(item.Date));
                    viewHolder.getTextView(R.id.txvAmount).setText(TextUtils.valueOfNoNull(item.Amount));
                    viewHolder.getTextView(R.id.txvAmount)
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
                    viewHolder.convertView.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                        @Override
                        protected void onClickEx(View v) {
                            // The edited amount only changes this plan row; the total is not
                            // recomputed, and checkDuiXianPlantIsValid compares the row sum with
                            // the displayed total when the pay type key is "02".
                            DuiXianAmountChangeDialog duiXianAmountChangeDialog = new DuiXianAmountChangeDialog(
                                    getContext(),
                                    newAmount -> {
                                        // A blank result is ignored, so a row's amount cannot be
                                        // cleared.
                                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(newAmount)) {
                                            item.Amount = newAmount;
                                            viewHolder.getTextView(R.id.txvAmount).setText(TextUtils.valueOfNoNull(item.Amount));
                                        }
                                    });
                            MessageUtils.showDialogSafely(duiXianAmountChangeDialog);
                        }
                    });
                }
            }
        });
    }

    protected void initView_ListView_DuiXianPlan_ProductMode() {
        // Product mode plan adapter: each month row holds one counter per selected product, and
        // child views are reused across binds.
        getListView(R.id.lsvDuiXianPlanList).setAdapter(mAdapterDuiXianPlan = new BaseAdapterEx3<DuiXianEntity>(mContext, R.layout.work_fee_add_lh_duixian_listitem, mDuiXianPlanList) {
            @Override
            public void convertView(@NonNull final ViewHolder holder, @NonNull final DuiXianEntity item) {
                holder.getTextView(R.id.txvIndex).setText(TextUtils.valueOfNoNull(item.Index));
                holder.getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(item.Date));
                ViewGroup layoutProduct = (ViewGroup) holder.getView(R.id.layoutProduct);
                // Hides every child first, so children left over from a larger earlier selection
                // stay hidden.
                for (int i = 0; i < layoutProduct.getChildCount(); i++) {
                    layoutProduct.getChildAt(i).setVisibility(View.GONE);
                }
                for (int i = 0; i < mSelectedDuiXianProductList.size(); i++) {
                    final MS177_FeeProductEntity tag = (MS177_FeeProductEntity) mSelectedDuiXianProductList.get(i).getTag();
                    View productView = layoutProduct.getChildAt(i);
                    // Inflates a child only when the row has fewer children than there are
                    // selected products.
                    if (productView == null) {
                        productView = mInflater.inflate(R.layout.work_fee_add_lh_duixian_listitem_child, layoutProduct, false);
                        layoutProduct.addView(productView);
                    }
                    productView.setVisibility(View.VISIBLE);
                    TextView txvProductName = (TextView) productView.findViewById(R.id.txvProductName);
                    txvProductName.setText(tag.getProductName());
                    // With a single product its name is hidden because the section above already
                    // names it.
                    txvProductName.setVisibility(
                            mSelectedDuiXianProductList.size() == 1 ? View.GONE : View.VISIBLE);
                    CounterView edtCount = (CounterView) productView.findViewById(R.id.edtCount);
                    // The old listener is removed and the count is set without notifying, so
                    // binding a reused row does not write its old count under the new month or
                    // product.
                    edtCount.setOnCountChangeListener(null);
                    edtCount.setEnableZero2Empty(true);
                    edtCount.setCountNoNotify(getDuiXianProductCount(item, tag));
                    edtCount.setOnCountChangeListener(new CounterView.onCountChangeListener() {
                        @Override
                        public void onCountChanged(int previousCount, int nowCount) {
                            // Stores the new count under this row's month and product, then
                            // recomputes totals.
                            setDuiXianProductCount(item, tag, nowCount);
                            refreshTotalAmount();
                        }
                    });
                }
            }
        });
    }

    private void initView_ListView_FeiYongXingShi() {
        getTextView(R.id.txvFeeSelectItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeeSelectItemClick();
            }
        });
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setVisibility(View.VISIBLE);
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setNoScrollable(true);
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setEmptyView(findViewById(android.R.id.empty));

        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setAdapter(mAdapterFeiYongXingShi = initView_ListView_FeiYongXingShi_getAdapter());
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setOnTreeNodeClickListener(new NLevelRecyclerTreeView.OnTreeNodeClickListener() {
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView parent, NLevelRecyclerTreeView.NLevelTreeNode node) {
                return true;
            }
        });

    }

    private NLevelRecyclerTreeView.NLevelTreeNodeAdapter initView_ListView_FeiYongXingShi_getAdapter() {
        // Builds the fee item adapter over mSelectedFeeItemList; only level-0 nodes are expected,
        // and any other level throws.
        return new net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNodeAdapter(this, mSelectedFeeItemList) {
            @Override
            @LayoutRes
            protected int getItemViewLayoutResourceId(@NonNull net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode item) {
                if (item.getLevel() == 0) {
                    return R.layout.work_fee_add_listitem_lh;
                }
                throw new RuntimeException();
            }

            @Override
            public void convertView(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode item, int resId) {
                if (resId != R.layout.work_fee_add_listitem_lh) {
                    throw new RuntimeException();
                }
                convertView_MS175_FeeItemEntity(holder, item);
            }

            private static final int DuiXianAmountDigits = 0;

            public void convertView_MS175_FeeItemEntity(final BaseAdapterEx3.ViewHolder viewHolder, final net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode parent) {
                // Binds one fee item row: name badge, delete, tags, position and remark, count,
                // and the cash amount field, each bound from the maps keyed by the item's TID.
                final MS175_FeeItemEntity item = (MS175_FeeItemEntity) parent.getTag();
                viewHolder.getTextView(R.id.txvFeeObjectName).setText(item.getFeeItemShortName());
                // Colors the badge only when ShowColor is blank or starts with "#", falling back
                // to a fixed light color; the text color is the reverse of the background.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(item.getShowColor()) || item.getShowColor().startsWith("#")) {
                    int bgColor = ColorUtils.getTextColor(item.getShowColor(), Color.parseColor("#c7ede5"));
                    viewHolder.getTextView(R.id.txvFeeObjectName).setBackgroundDrawable(ColorUtils.generateRoundDrawable(bgColor));
                    viewHolder.getTextView(R.id.txvFeeObjectName).setTextColor(ColorUtils.getReverseForegroundColor(bgColor));
                }
                viewHolder.getTextView(R.id.txvName).setText(item.getFeeItemName());
                convertView_Delete(viewHolder, parent, item);
                viewHolder.getTextView(R.id.txvRemark).setText(item.getDisplayInfo4Selected());

                convertView_Tag(viewHolder, item);

                //位置描述
                convertView_LocationDesc(viewHolder, item);

                convertView_Count(viewHolder, item);

                convertView_DuiHuan(viewHolder, item);
            }

            private void convertView_LocationDesc(BaseAdapterEx3.ViewHolder viewHolder, MS175_FeeItemEntity item) {
                boolean isEnableFeeItemDetailSpecsUnit = CM01_LesseeCM.isEnableFeeItemDetailSpecsUnit();
                // With detail spec units on, each unit carries its own position, so the item-level
                // position and remark rows are hidden and their maps stay unused.
                if(isEnableFeeItemDetailSpecsUnit){
                    //明细里有选择位置描述
                    viewHolder.getView(R.id.layout_fee_item_location_desc).setVisibility(View.GONE);
                    viewHolder.getView(R.id.layout_fee_item_location_desc2).setVisibility(View.GONE);
                } else {
                    viewHolder.getView(R.id.layout_fee_item_location_desc).setVisibility(View.VISIBLE);
                    viewHolder.getView(R.id.layout_fee_item_location_desc2).setVisibility(View.VISIBLE);
                    viewHolder.getTextView(R.id.txvFeeItemLocationDesc)
                            .setText(mFeeItemIdAndPositionInfoValueMap.get(item.getTID()) == null ? null : mFeeItemIdAndPositionInfoValueMap.get(item.getTID()).getValue());
                    viewHolder.getView(R.id.layout_fee_item_location_desc).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            convertView_MS175_FeeItemEntity_OnLocationDescClick(viewHolder, item, mFeeItemIdAndPositionInfoValueMap);
                        }
                    });
                    // Remark alignment and storage are wired each time the row is bound, so a
                    // reused row shows this item's remark.
                    initEditTextGravityRightOnEmptyOrLineCount1GravityLeft4Else(viewHolder.getEditText(R.id.edtFeeItemRemark));
                    initEditTextChangedListener_KeyWithMS175_FeeItemId(item, mFeeItemIdAndRemarkValueMap, viewHolder.getEditText(R.id.edtFeeItemRemark));
                }
            }

            private void convertView_Tag(BaseAdapterEx3.ViewHolder viewHolder, MS175_FeeItemEntity item) {
                viewHolder.getTextView(R.id.txvTag).setText(getFeeItemSelectedTagListDisplayText(item.getTID()));
                viewHolder.getView(R.id.layout_fee_item_tag).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        convertView_MS175_FeeItemEntity_OnTagClick(viewHolder, item);
                    }
                });
            }

            private void convertView_Count(final BaseAdapterEx3.ViewHolder viewHolder, final MS175_FeeItemEntity item) {
                // The unit label is wrapped in parentheses.
                viewHolder.getTextView(R.id.txvUnit).setText(String.format("(%s)", item.getUnit()));
                // The item's digits set the field's decimal places and input type: 0 digits gives
                // a whole-number keyboard, otherwise a decimal keyboard.
                final int digits = item.getDigitsAsNumber();
                ((EditTextEx2)viewHolder.getView(R.id.edtCount)).setDecimalPlaces(digits);
                if(digits == 0){
                    ((EditTextEx2)viewHolder.getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_number);
                    ((EditTextEx2)viewHolder.getView(R.id.edtCount)).setInputType(InputType.TYPE_CLASS_NUMBER);
                }else {
                    ((EditTextEx2)viewHolder.getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_decimal);
                    ((EditTextEx2)viewHolder.getView(R.id.edtCount)).setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }

                // A stored count is re-rounded to the item's digits before the field is filled,
                // and the spec unit list is rebuilt to match it.
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(mFeeItemIdAndCountValueMap.get(item.getTID()))) {
                    mFeeItemIdAndCountValueMap.put(item.getTID(), NumberUtils.getRoundPoint(mFeeItemIdAndCountValueMap.get(item.getTID()), digits));
                    convertView_RefreshDetailSpecsUnitList(viewHolder, item);
                }
                // Typing a count stores it, then auto-fills the cash amount and resizes the spec
                // unit list.
                initEditTextChangedListener_KeyWithMS175_FeeItemId(item, mFeeItemIdAndCountValueMap, (EditText) viewHolder.getView(R.id.edtCount), new Runnable() {
                    @Override
                    public void run() {
                        AutoFillDuiXianAmount(viewHolder, item);
                        convertView_RefreshDetailSpecsUnitList(viewHolder, item);
                    }
                });

                viewHolder.getView(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 view = (EditTextEx2) viewHolder.getView(R.id.edtCount);
                        // Subtracts one from the parsed field value (blank counts as 0) and writes
                        // it back only when the result is not negative, so 0.5 stays 0.5.
                        BigDecimal newValue = Utils.obj2BigDecimal(view, 0.0).subtract(BigDecimal.ONE);
                        if (newValue.doubleValue() >= 0) {
                            view.setText(NumberUtils.getRoundPoint(newValue,digits));
                        }
                    }
                });
                viewHolder.getView(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 view = (EditTextEx2) viewHolder.getView(R.id.edtCount);
                        // Adds one and rounds to the item's digits; the field's watcher then
                        // stores the value and runs the auto-fill.
                        BigDecimal newValue = Utils.obj2BigDecimal(view, 0.0).add(BigDecimal.ONE);
                        view.setText(NumberUtils.getRoundPoint(newValue,digits));
                    }
                });

            }

            private void convertView_RefreshDetailSpecsUnitList(final BaseAdapterEx3.ViewHolder viewHolder, final MS175_FeeItemEntity item) {
                // Does nothing unless detail spec units are enabled.
                if (CM01_LesseeCM.isEnableFeeItemDetailSpecsUnit() == false)
                    return;

                // The list sits in a ViewStub until first use; making the stub visible inflates
                // it, and the inflate listener swaps the holder's cached view for the inflated
                // list before filling it.
                if (viewHolder.getView(R.id.rv_detail_list) instanceof ViewStub) {
                    ((ViewStub) (viewHolder.getView(R.id.rv_detail_list))).setOnInflateListener(new ViewStub.OnInflateListener() {
                        @Override
                        public void onInflate(ViewStub stub, View inflated) {
                            viewHolder.putView(R.id.rv_detail_list, inflated);
                            convertView_RefreshDetailSpecsUnitList_initTrueList(viewHolder, item);
                        }
                    });
                    viewHolder.getView(R.id.rv_detail_list).setVisibility(View.VISIBLE);
                    // The inflate listener fills the list, so nothing more happens here on the
                    // first call.
                    return;
                }
                convertView_RefreshDetailSpecsUnitList_initTrueList(viewHolder, item);
            }

            private void convertView_RefreshDetailSpecsUnitList_initTrueList(final BaseAdapterEx3.ViewHolder viewHolder, final MS175_FeeItemEntity feeItemEntity) {
                List<FeeItemUnit> originUnitList = mFeeItemIdAndUnitListMap.get(feeItemEntity.getTID());
                // The list length is the count as an int, capped by the configured maximum; a
                // count of 3 with a maximum of 10 gives 3 units.
                int maxCount = Math.min(Utils.obj2int(mFeeItemIdAndCountValueMap.get(feeItemEntity.getTID())),
                        CM01_LesseeCM.getFeeItemDetailSpecsUnitListMaxCount());

                List<FeeItemUnit> feeItemUnitList = new ArrayList<>();
                for (int i = 0; i < maxCount; i++) {
                    // Existing units are kept by index and new ones are appended, so shrinking
                    // from 5 to 3 keeps the first 3 units' input and growing from 2 to 4 adds 2
                    // empty units.
                    feeItemUnitList.add(originUnitList != null && i < originUnitList.size() ? originUnitList.get(i) : new FeeItemUnit());
                }
                // The resized list replaces the stored one, so units cut off by a smaller count
                // are dropped.
                mFeeItemIdAndUnitListMap.put(feeItemEntity.getTID(), feeItemUnitList);
                viewHolder.getListView(R.id.rv_detail_list).setAdapter(new BaseAdapterEx3<FeeItemUnit>(getContext(), R.layout.work_fee_add_listitem_lh_unit_list_item, feeItemUnitList) {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder1, @NonNull FeeItemUnit item) {

                        // The divider above a unit is hidden for the first unit.
                        holder1.getView(R.id.itemTopLine).setVisibility(holder1.position == 0 ? View.GONE : View.VISIBLE);
                        holder1.getTextView(R.id.txvSN).setText(convertNumberToLetterOrNumber(holder1.position + 1));//整型数字转成A-Z的形式
                        // Seq is the shown label without its colon, so position 1 is stored as
                        // "A".
                        item.Seq = holder1.getTextView(R.id.txvSN).getText().toString().replace(":", "");
                        final TextView[] txvUnitInfoList = new TextView[]{holder1.getTextView(R.id.txvInfo1), holder1.getTextView(R.id.txvInfo2), holder1.getTextView(R.id.txvInfo3)};

                        final EditTextEx[] edtUnitInputList = new EditTextEx[]{
                                (EditTextEx) holder1.getView(R.id.layoutProductUnit0),
                                (EditTextEx) holder1.getView(R.id.layoutProductUnit1),
                                (EditTextEx) holder1.getView(R.id.layoutProductUnit2),
                        };

                        // RuleLevel tells validation and saving how many of the three unit slots
                        // must hold data.
                        item.RuleLevel = feeItemEntity.getConfigObject().RuleLevel;
                        List<MS175_FeeItemConfigEntity.RuleUnit> ruleUnits = feeItemEntity.getConfigObject().getUnitRule();

                        for (int i = 0; i < 3; i++) {
                            // Up to three rule units are shown; slots with no rule unit are
                            // hidden.
                            MS175_FeeItemConfigEntity.RuleUnit ruleUnit = i < ruleUnits.size() ? ruleUnits.get(i) : null;
                            if (ruleUnit == null) {
                                txvUnitInfoList[i].setVisibility(View.GONE);
                                edtUnitInputList[i].setVisibility(View.GONE);
                            } else {
                                txvUnitInfoList[i].setVisibility(View.VISIBLE);
                                txvUnitInfoList[i].setText(ruleUnit.Unit);
                                edtUnitInputList[i].setVisibility(View.VISIBLE);
                                // All watchers are removed before the stored value is written
                                // back, so restoring the field does not run validation or
                                // overwrite another unit's value.
                                edtUnitInputList[i].clearAllTextChangedListener();
                                edtUnitInputList[i].setText(item.InputedValue[i]);
                                final int finalI = i;
                                edtUnitInputList[finalI].addTextChangedListener(new DebounceHelper.TextWatcherEx() {
                                    @Override
                                    public void afterTextChangedEx(Editable s) {
                                        double newValue = Utils.obj2double(s);
                                        double minCount =  Utils.obj2double(ruleUnit.MinCount);
                                        // A value below a positive MinCount is refused with a
                                        // toast, and the field is reset to the last accepted value
                                        // with its watchers detached during the reset so the reset
                                        // is not checked again.
                                        if(minCount > 0 && newValue < minCount){
                                            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1008),ruleUnit.Unit,ruleUnit.MinCount));
                                            edtUnitInputList[finalI].clearAllTextChangedListener();
                                            edtUnitInputList[finalI].setText(item.InputedValue[finalI]);
                                            edtUnitInputList[finalI].addTextChangedListener(this);
                                            return;
                                        }

                                        BigDecimal factor = Utils.obj2BigDecimal(ruleUnit.Factor);
                                        // A positive Factor requires a multiple of it; with Factor
                                        // 6, entering 10 leaves remainder 4, so the field is reset
                                        // to the last accepted value.
                                        if(factor.doubleValue() > 0
                                                && BigDecimal.valueOf(newValue).remainder(factor).compareTo(BigDecimal.ZERO) != 0){
                                            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1010),ruleUnit.Unit,ruleUnit.Factor));

                                            edtUnitInputList[finalI].clearAllTextChangedListener();
                                            edtUnitInputList[finalI].setText(item.InputedValue[finalI]);
                                            edtUnitInputList[finalI].addTextChangedListener(this);
                                            return;
                                        }

                                        // Only accepted input reaches the unit, stored with the
                                        // rule's unit name and rounded to the rule's Digits.
                                        item.Units[finalI] = ruleUnit.Unit;
                                        item.InputedValue[finalI] = NumberUtils.getRoundPoint(s, ruleUnit.Digits);
                                    }
                                });
                            }
                        }
                        // Each unit keeps its own position map keyed by the fee item TID, separate
                        // from the item-level map.
                        KeyValueEntity keyValueEntity = item.FeeItemIdAndPositionInfoValueMap.get(feeItemEntity.getTID());
                        holder1.getTextView(R.id.txvFeeItemLocationDesc).setText(keyValueEntity == null ? null : keyValueEntity.getValue());
                        holder1.getView(R.id.layout_fee_item_location_desc).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                convertView_MS175_FeeItemEntity_OnLocationDescClick(holder1, feeItemEntity, item.FeeItemIdAndPositionInfoValueMap);
                            }
                        });
                    }
                });
            }

            @NonNull
            public String convertNumberToLetterOrNumber(int position) {
                // Positions 1 to 26 map to letters by adding 64 to reach the character codes of A
                // to Z, so 1 gives "A:" and 26 gives "Z:"; 27 and above stay numeric, as in "27:".
                if (position >= 1 && position <= 26) {
                    return (char) (position + 64) + ":";
                }
                return position + ":";
            }

            private void AutoFillDuiXianAmount(BaseAdapterEx3.ViewHolder viewHolder, MS175_FeeItemEntity item) {
                // Auto-fill runs only in cash mode, when the config enables it and the item has a
                // positive pre-amount for this customer.
                if( ! isDuiXianCash())
                    return;
                if( ! CM01_LesseeCM.isEnableAutoFillAmount4Fee())
                    return;

                double feeItemPreAmount = item.getFeeItemPreAmount(getCustomerId());
                if(feeItemPreAmount <= 0)
                    return;

                BigDecimal count = Utils.obj2BigDecimal(mFeeItemIdAndCountValueMap.get(item.getTID()));
                BigDecimal totalAmount = null;
                // Month mode: count times pre-amount times months, so 2 at 100 over 3 months gives
                // 600. Day mode divides the pre-amount by 30 first: 2 times 100/30 times 45 days
                // gives 300.
                if("0".equals(mMonthAmountAvgType)){
                    totalAmount = count.multiply(Utils.obj2BigDecimal(feeItemPreAmount))
                            .multiply(BigDecimal.valueOf(mMaxExchangeCount));
                } else {
                    totalAmount = count.multiply(Utils.obj2BigDecimal(feeItemPreAmount).divide(BigDecimal.valueOf(30),10, BigDecimal.ROUND_HALF_EVEN))
                            .multiply(BigDecimal.valueOf(mTotalDayCount));
                }
                // A positive maximum total for this customer caps the result.
                if(item.getFeeItemMaxTotalAmount(getCustomerId()) > 0){
                    totalAmount = totalAmount.min(Utils.obj2BigDecimal(item.getFeeItemMaxTotalAmount(getCustomerId())));
                }

                EditText edtCount = (EditText) viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.edtCount);
                // Writing the amount field fires the watcher that convertView_DuiHuan installed,
                // which stores the amount in mFeeItemIdAndAmountValueMap and so triggers the total
                // refresh.
                edtCount.setText(NumberUtils.getRoundPoint(totalAmount, DuiXianAmountDigits));
            }

            private void convertView_MS175_FeeItemEntity_OnLocationDescClick(final BaseAdapterEx3.ViewHolder viewHolder, final MS175_FeeItemEntity item, final Map<String, KeyValueEntity> feeItemIdAndPositionInfoValueMap) {
                // Allowed positions are the item's configured keys that also exist in the lessee
                // key list for "C254"; an empty lessee list, an empty item config or an empty
                // intersection each show their own error.
                Map<String, String> keyAndValueList = SCM04_LesseeKey.getKeyValues("C254");

                if (keyAndValueList.size() == 0) {
                    MessageUtils.showErrorMessageBox(mContext, "SCM04.C254配置为空", "没有获取到有效的“位置描述列表”", false);
                    return;
                }
                List<String> keys = item.getPlaceInfoConfig();

                if (keys.isEmpty()) {
                    MessageUtils.showErrorMessageBox(mContext, item.getFeeItemName(), TextUtils.getString(R.string.h1116), false);
                    return;
                }
                List<KeyValueEntity> availableKeyAndValueList = new ArrayList<>();

                for (String key : keys) {
                    // Blank keys and keys missing from the lessee list are skipped.
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(key) && keyAndValueList.containsKey(key)) {
                        availableKeyAndValueList.add(new KeyValueEntity(key, keyAndValueList.get(key)));
                    }
                }
                if (availableKeyAndValueList.isEmpty()) {
                    MessageUtils.showErrorMessageBox(mContext, item.getFeeItemName(), TextUtils.getString(R.string.h1043), false);
                    return;
                }
                // The map is passed in, so the same dialog serves the item-level position and each
                // detail unit's own position map.
                KeyValueEntity selectItem = feeItemIdAndPositionInfoValueMap.get(item.getTID());
                MessageUtils.showSingleChoiceListDialog(
                        mContext,
                        "选择位置描述",
                        availableKeyAndValueList,
                        selectItem,
                        new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                return item1.getKey().equals(item2.getKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                                // Clearing the choice removes the entry, which the item-level
                                // validation then reports.
                                if (selectedItem == null) {
                                    feeItemIdAndPositionInfoValueMap.remove(item.getTID());
                                    viewHolder.getTextView(R.id.txvFeeItemLocationDesc).setText(null);
                                } else {
                                    feeItemIdAndPositionInfoValueMap.put(item.getTID(), selectedItem);
                                    viewHolder.getTextView(R.id.txvFeeItemLocationDesc).setText(selectedItem.getValue());
                                }
                            }
                        }
                );
            }

            private void convertView_MS175_FeeItemEntity_OnTagClick(final BaseAdapterEx3.ViewHolder viewHolder, final MS175_FeeItemEntity item) {
                // All tags come from the tag detail DAO; with none configured the user only gets a
                // toast.
                List<KeyValueEntity> allTagList = TS155_FeeAgreementTagDetailEntity.DAO.getTagKeyAndNameList();
                if (allTagList.isEmpty()) {
                    ToastEx.makeTextAndShowLong("SCM04.C267配置为空");
                    return;
                }
                MessageUtils.showMultiChoiceListDialog(
                        mContext,
                        "选择分类标签",
                        allTagList,
                        mFeeItemIdAndTagListMap.get(item.getTID()),
                        (KeyValueEntity item1, KeyValueEntity item2) -> item1.getKey().equals(item2.getKey()),
                        selectedItemList -> {
                            // An empty selection removes the entry instead of storing an empty
                            // list, so checks see the same state for "never chosen" and "cleared".
                            if (selectedItemList == null || selectedItemList.isEmpty()) {
                                mFeeItemIdAndTagListMap.remove(item.getTID());
                                viewHolder.getTextView(R.id.txvTag).setText(null);
                            } else {
                                mFeeItemIdAndTagListMap.put(item.getTID(), selectedItemList);
                                viewHolder.getTextView(R.id.txvTag).setText(getFeeItemSelectedTagListDisplayText(item.getTID()));
                            }
                        }
                );
            }

            private void convertView_DuiHuan(BaseAdapterEx3.ViewHolder viewHolder, MS175_FeeItemEntity item) {
                // Both exchange sections are hidden first, and only the cash amount section is
                // shown again, and only in cash mode with a pay type chosen.
                viewHolder.getView(R.id.layout_duixian_cash).setVisibility(View.GONE);
                viewHolder.getView(R.id.layout_duixian_product).setVisibility(View.GONE);
                if (mSelectedFeePayType == null)
                    return;
                if (isDuiXianCash() == false)
                    return;
                viewHolder.getView(R.id.layout_duixian_cash).setVisibility(View.VISIBLE);

                // The amount field is bound to the amount map with no change callback; the map's
                // observer refreshes totals.
                initEditTextChangedListener_KeyWithMS175_FeeItemId(item, mFeeItemIdAndAmountValueMap, (EditText) viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.edtCount));

                viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 view = (EditTextEx2) viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.edtCount);
                        // Amounts step by whole units and stop at 0; a result below 0 is not
                        // written.
                        BigDecimal newValue = Utils.obj2BigDecimal(view, 0.0).subtract(BigDecimal.ONE);
                        if (newValue.doubleValue() >= 0) {
                            view.setText(NumberUtils.getRoundPoint(newValue, 0));
                        }
                    }
                });
                viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 view = (EditTextEx2) viewHolder.getView(R.id.layout_duixian_cash).findViewById(R.id.edtCount);
                        BigDecimal newValue = Utils.obj2BigDecimal(view, 0.0).add(BigDecimal.ONE);
                        view.setText(NumberUtils.getRoundPoint(newValue, 0));
                    }
                });
            }

            private void convertView_Delete(BaseAdapterEx3.ViewHolder viewHolder, final NLevelRecyclerTreeView.NLevelTreeNode parent, final MS175_FeeItemEntity item) {
                // Deleting asks for confirmation, then removes the node and recomputes totals; the
                // item's map entries remain but are no longer read.
                viewHolder.getView(R.id.imgDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(item.getFeeItemName())
                                .setCancelable(true)
                                .setMessage(TextUtils.getString(R.string.f1041))
                                .setNegativeButton(R.string.label_cancel, null)
                                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        mSelectedFeeItemList.remove(parent);
                                        mAdapterFeiYongXingShi.refresh();
                                        refreshTotalAmount();
                                    }
                                }).create().show();
                    }
                });
            }

            public void initEditTextChangedListener_KeyWithMS175_FeeItemId(MS175_FeeItemEntity item, Map<String, String> idAndValueMap, EditText editText) {
                initEditTextChangedListener_KeyWithMS175_FeeItemId(item, idAndValueMap, editText, null);
            }

            public void initEditTextChangedListener_KeyWithMS175_FeeItemId(MS175_FeeItemEntity item, Map<String, String> idAndValueMap, EditText editText, Runnable onChanged) {
                // One watcher per EditText is kept in the view's tag and retargeted on each bind,
                // so a reused view never has two watchers writing to different items.
                InnerTextWatcher_KeyWithMS175_FeeItemId listener = (InnerTextWatcher_KeyWithMS175_FeeItemId) editText.getTag();
                if (listener == null) {
                    editText.setTag(listener = new InnerTextWatcher_KeyWithMS175_FeeItemId());
                } else {
                    // The watcher is detached while the stored text is written, so filling the
                    // field does not write it back or run onChanged.
                    editText.removeTextChangedListener(listener);
                }
                listener.setMS175_FeeItemEntity(item);
                listener.setIdAndValueMap(idAndValueMap);
                listener.setOnChanged(onChanged);

                // A missing entry sets null text, which empties the field.
                editText.setText(idAndValueMap.get(item.getTID()));
                editText.addTextChangedListener(listener);
            }

            // Writes the full text into the bound map under the bound item's TID after every
            // change, then runs the optional callback.
            class InnerTextWatcher_KeyWithMS175_FeeItemId implements TextWatcher {
                private MS175_FeeItemEntity mMS175_FeeItemEntity;
                private Map<String, String> mIdAndValueMap;
                private Runnable mOnChanged;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mIdAndValueMap.put(mMS175_FeeItemEntity.getTID(), s.toString());
                    if (mOnChanged != null) {
                        mOnChanged.run();
                    }
                }

                public void setMS175_FeeItemEntity(MS175_FeeItemEntity mS175_FeeItemEntity) {
                    mMS175_FeeItemEntity = mS175_FeeItemEntity;
                }

                public void setIdAndValueMap(Map<String, String> idAndValueMap) {
                    mIdAndValueMap = idAndValueMap;
                }

                public void setOnChanged(Runnable onChanged) {
                    mOnChanged = onChanged;
                }
            }
        };
    }

    private void onFeeSelectItemClick() {
        // Fee item picker with the current selection checked; items are matched by node ID and
        // shown by fee item name.
        MessageUtils.showMultiChoiceListDialog(
                mContext,
                "选择费用形式",
                getFeeItemList(),
                mSelectedFeeItemList,
                new MessageUtils.OnItemDisplayListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                    @Override
                    public CharSequence onItemDisplay(@NonNull final NLevelRecyclerTreeView.NLevelTreeNode item) {
                        return ((MS175_FeeItemEntity) item.getTag()).getFeeItemName();
                    }
                },
                new MessageUtils.OnItemEqualsListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                    @Override
                    public boolean equals(@NonNull NLevelRecyclerTreeView.NLevelTreeNode item1, @NonNull NLevelRecyclerTreeView.NLevelTreeNode item2) {
                        return android.text.TextUtils.equals(item1.getID(), item2.getID());
                    }
                },
                new MessageUtils.OnMultiItemsSelectedListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                    @Override
                    public void OnMultiItemsSelected(@Nullable List<NLevelRecyclerTreeView.NLevelTreeNode> selectedItemList) {
                        mSelectedFeeItemList.clear();
                        // Only items valid today that have TS122 data for this customer are kept;
                        // invalid picks are dropped without a message.
                        mSelectedFeeItemList.addAll(getValidItemList(selectedItemList));
                        mAdapterFeiYongXingShi.refresh();
                        refreshTotalAmount();
                    }

                    @NonNull
                    private List<NLevelRecyclerTreeView.NLevelTreeNode> getValidItemList(List<NLevelRecyclerTreeView.NLevelTreeNode> selectedItemList) {
                        if(selectedItemList == null){
                            return new ArrayList<>();
                        }
                        if(selectedItemList.isEmpty()){
                            // An empty result is returned as it is, which clears the selection.
                            return selectedItemList;
                        }
                        List<NLevelRecyclerTreeView.NLevelTreeNode> validItemList = new ArrayList<>();
                        for (NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode : selectedItemList) {
                            MS175_FeeItemEntity feeItemEntity = (MS175_FeeItemEntity) nLevelTreeNode.getTag();
                            if(feeItemEntity.isValidToday(mContext)
                                    && feeItemEntity.isHadTs122(mContext,getCustomerId()))
                                validItemList.add(nLevelTreeNode);
                        }
                        return validItemList;
                    }
                }
        );
    }

    protected List<net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode> getFeeItemList() {
        // Loaded once per screen; an empty or null DAO result is cached as an empty list.
        if (mFeeItemEntityList != null) {
            return mFeeItemEntityList;
        }
        List<MS175_FeeItemEntity> feeItemEntityList = new MS175_FeeItemEntity.DAO(this).getListByCustomerId(getCustomerId());
        if (feeItemEntityList == null || feeItemEntityList.size() <= 0) {
            return (mFeeItemEntityList = new ArrayList<>());
        }
        mFeeItemEntityList = new ArrayList<>(feeItemEntityList.size());
        for (MS175_FeeItemEntity feeItemEntity : feeItemEntityList) {
            mFeeItemEntityList.add(feeItemEntity.getTreeNode());
        }
        return mFeeItemEntityList;
    }

    @NonNull
    private CharSequence getFeeItemSelectedTagListDisplayText(String feeItemId) {
        List<KeyValueEntity> selectedList = mFeeItemIdAndTagListMap.get(feeItemId);
        if (selectedList == null || selectedList.isEmpty()) {
            return "";
        }
        // Joins the tags with "," using each entry's toString.
        return android.text.TextUtils.join(",", selectedList);
    }

    private void initView_TitleBar() {
        // The title holds the customer name; single line with marquee ellipsis and focus settings
        // lets a long name scroll.
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1111), getCustomerName()));
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48), 0, ScreenUtils.dip2px(52), 0);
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
                onSaveClick();
            }
        });
        // The second right button is not used on this screen.
        getButton(R.id.BtnRRight2).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; "no" only dismisses and "yes" finishes without saving.
        MessageUtils.showQuestionMessageBox(this, R.string.label_sure_back,
                R.string.answer_no, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    private CharSequence getFeeNumber() {
        return VSfaConfig.getSerialNumber();
    }

    private List<KeyValueEntity> getFeePayTypeList() {
        if (mFeePayTypeList == null) {
            mFeePayTypeList = new ArrayList<>();
            // Keeps configured codes "01" and "02" in config order and skips others; when none
            // match, both are added, so the list is not empty and initData can take its first
            // entry.
            List<String> realFeePayTypeList = CM01_LesseeCM.getFeePayTypeList();
            for (String code : realFeePayTypeList) {
                switch (TextUtils.valueOfNoNull(code)) {
                    case "01":
                        mFeePayTypeList.add(new KeyValueEntity("01", C089.getName("01")));
                        break;
                    case "02":
                        mFeePayTypeList.add(new KeyValueEntity("02", C089.getName("02")));
                        break;
                }
            }
            if (mFeePayTypeList.isEmpty()) {
                mFeePayTypeList.add(new KeyValueEntity("01", C089.getName("01")));
                mFeePayTypeList.add(new KeyValueEntity("02", C089.getName("02")));
            }
        }
        return mFeePayTypeList;
    }

    private List<KeyValueEntity> mFeePayTypeList;

    @Deprecated
    @Nullable
    protected KeyValueEntity mSelectedFeePayPeriod = new KeyValueEntity("02", MS174_FeeAgreementEntity.getFeePayPeriodDisplayName("02"));

    @Deprecated
    private void onFeePayPeriodClick() {
        List<KeyValueEntity> feePayPeriodList = new ArrayList<>();
        feePayPeriodList.add(new KeyValueEntity("01", MS174_FeeAgreementEntity.getFeePayPeriodDisplayName("01")));
        feePayPeriodList.add(new KeyValueEntity("02", MS174_FeeAgreementEntity.getFeePayPeriodDisplayName("02")));
        MessageUtils.showSingleChoiceListDialog(mContext,
                "兑现期次",
                feePayPeriodList,
                mSelectedFeePayPeriod,
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                        return item1.getKey().equals(item2.getKey());
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                        mSelectedFeePayPeriod = selectedItem;
                        getTextView(R.id.txvFeePayPeriod).setText(mSelectedFeePayPeriod == null ? "" : mSelectedFeePayPeriod.getValue());
                        if (mSelectedFeePayPeriod != null) {
                            switch (mSelectedFeePayPeriod.getKey()) {
                                case "01":
                                    mSelectedFeePayCount = new KeyValueEntity("1", "1" + TextUtils.getString(R.string.label_ci));

                                    computeDuiXianList();
                                    getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount == null ? "" : mSelectedFeePayCount.getValue());
                                    getTextView(R.id.txvFeePayCount).setEnabled(false);
                                    getTextView(R.id.txvFeePayCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    break;
                                case "02":
                                    mSelectedFeePayCount = null;
                                    computeDuiXianList();
                                    getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount == null ? "" : mSelectedFeePayCount.getValue());
                                    getTextView(R.id.txvFeePayCount).setEnabled(true);
                                    getTextView(R.id.txvFeePayCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
                                    break;
                            }
                        }
                    }
                });
    }

    private void onFeePayCountClick() {
        // Offers 1 up to mMaxExchangeCount; when the dates are invalid the count is 0 and the list
        // is empty.
        List<KeyValueEntity> feePayCountList = new ArrayList<>();
        for (int i = 1; i <= mMaxExchangeCount; i++) {
            feePayCountList.add(new KeyValueEntity(String.valueOf(i), i + TextUtils.getString(R.string.label_ci)));
        }
        MessageUtils.showSingleChoiceListDialog(mContext,
                "兑现次数",
                feePayCountList,
                mSelectedFeePayCount,
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                        return item1.getKey().equals(item2.getKey());
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                        mSelectedFeePayCount = selectedItem;
                        // A new pay count changes the number of plan rows, so the plan is rebuilt.
                        computeDuiXianList();
                        getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount == null ? "" : mSelectedFeePayCount.getValue());
                    }
                });
    }

    @NonNull
    protected List<KeyValueEntity> getDealerList() {
        // Requires getCustomerEntity() to return a customer; the list is cached after the first
        // call.
        if (mDealerList == null) {
            mDealerList = getCustomerEntity().getDealerIdAndNameList();
        }
        return mDealerList;
    }

    private void initView_Dealer_showSelectDialog() {
        // With no dealers the user gets a toast and no dialog.
        if (getDealerList().isEmpty()) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1385));
            return;
        }
        MessageUtils.showSingleChoiceListDialog(
                getContext(),
                TextUtils.getString(R.string.info_choose_dealer),
                getDealerList(),
                mSelectedDealer,
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                        return item1.getKey().equals(item2.getKey());
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                        // A dismissed choice clears the dealer, which checkIsOk reports when a
                        // dealer is required.
                        mSelectedDealer = selectedItem;
                        getTextView(R.id.txvDealerName).setText(selectedItem == null ? null : selectedItem.getValue());
                    }
                });
    }

    private void initView_Dealer() {
        // The dealer row appears only when the config requires it, the customer exists and its
        // nature type is not "01"; checkIsOk applies the same condition.
        if (CM01_LesseeCM.isNeedSelectDealer4Fee() && getCustomerEntity() != null && ! "01".equals((getCustomerEntity().getCustomerNatureType()))) {
            getView(R.id.layoutSelectDealer).setVisibility(View.VISIBLE);

            // With the remote lookup enabled, dealers are fetched on each click; otherwise a
            // single local dealer is selected at once and no click handler is set.
            if (WebApi4GetDealersByCusId.isEnable()) {
                getTextView(R.id.txvDealerName).setHint(TextUtils.getString(R.string.a1007));
            } else if (getDealerList().size() == 1) {
                mSelectedDealer = mDealerList.get(0);
                getTextView(R.id.txvDealerName).setText(mSelectedDealer.getValue());
                return;
            }

            getView(R.id.layoutSelectDealer).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (WebApi4GetDealersByCusId.isEnable()) {
                        // The remote result replaces the cached dealer list before the dialog
                        // opens.
                        WebApi4GetDealersByCusId.startAsync(getCustomerId(), mDealerList -> {
                            FeeAddActivity.this.mDealerList = mDealerList;
                            initView_Dealer_showSelectDialog();
                        });
                    } else {
                        initView_Dealer_showSelectDialog();
                    }
                }
            }));
        } else {
            getView(R.id.layoutSelectDealer).setVisibility(View.GONE);
        }
    }


    private void initData() {
        // Any reported change to the amount map reruns refreshTotalAmount; an invalidation is
        // handled the same way.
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
        // Takes the first pay type, which getFeePayTypeList guarantees exists.
        mSelectedFeePayType = getFeePayTypeList().get(0);
        mMonthAmountAvgType = CM01_LesseeCM.getFeeMonthAmountAvgType();
    }

    /**
     * "0" means month-based averaging and any other value means day-based; initData replaces the
     * default with the configured mode.
     */
    protected String mMonthAmountAvgType = "0";

    protected void refreshCostBenefitRatio() {
        if(CM01_LesseeCM.isEnableFeeSalesVolumeMonthlyAndCostBenefitRatio()){
            // The pay count key is the number of exchanges; a missing count is treated as 0, which
            // makes the ratio "-".
            BigDecimal exChangeDays = mSelectedFeePayCount == null ? BigDecimal.ZERO : Utils.obj2BigDecimal(mSelectedFeePayCount.getKey(), 0.0);//兑现次数
            BigDecimal totalAmount = Utils.obj2BigDecimal(getTextView(R.id.txvTotalAmount)); // 协议总费用
            BigDecimal salesVolumeMonthly = Utils.obj2BigDecimal(getTextView(R.id.edtSalesVolumeMonthly)); // 月均销量
            if(exChangeDays.doubleValue() <= 0 || totalAmount.doubleValue() <= 0 || salesVolumeMonthly.doubleValue() <= 0){
                mCostBenefitRatio = BigDecimal.valueOf(-1L);
                getTextView(R.id.txvCostBenefitRatio).setText("-");
                return;
            }
            // Month mode: 600 total / (100 monthly sales × 3 exchanges) = 2, shown as "200.00%".
            // Day mode: 600 / (90/30 × 60 days) = 600 / 180 ≈ 3.3333, shown as "333.33%".
            if("0".equals(mMonthAmountAvgType)) {
                //投入产出比 = 协议总费用 / (月均销量 * 兑现次数)
                mCostBenefitRatio = totalAmount.divide(salesVolumeMonthly.multiply(exChangeDays), 10, BigDecimal.ROUND_HALF_UP);
            } else {
                //投入产出比 = 协议总费用 / (月均销量 / 30 * 总天数)
                BigDecimal relation_with_sales = salesVolumeMonthly
                        .divide(BigDecimal.valueOf(30), 10, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(mTotalDayCount));
                mCostBenefitRatio = totalAmount.divide(relation_with_sales, 10, BigDecimal.ROUND_HALF_UP);
            }
            getTextView(R.id.txvCostBenefitRatio).setText(String.format("%s%%", NumberUtils.getRoundPoint(mCostBenefitRatio.multiply(BigDecimal.valueOf(100)), 2)));
        }
    }

    protected void refreshTotalAmount() {
        // With a single selected product, its name column is hidden and the amount view stretches
        // to full width.
        getView(R.id.txvProductName).setVisibility(
                mSelectedDuiXianProductList.size() == 1 ? View.GONE : View.VISIBLE);
        // The amount view's original width is read once, so the narrow layout can be restored
        // after a full-width phase.
        if(mOriginaWidth4txvAmount == null){
            mOriginaWidth4txvAmount = getView(R.id.txvAmount).getLayoutParams().width;
        }
        getView(R.id.txvAmount).setLayoutParams(
                mSelectedDuiXianProductList.size() == 1
                        ? new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                        : new LinearLayout.LayoutParams(
                        mOriginaWidth4txvAmount,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        // Product totals are rebuilt from scratch so removed products and months drop out.
        mSelectedDuiXianProductAndTotalCountMap.clear();

        BigDecimal totalCount = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        // Pay type "01": sums count and price × count over each current plan month and each
        // selected product, skipping blank counts; other pay types sum the typed amounts of the
        // selected fee items.
        if (mSelectedFeePayType != null && "01".equals(mSelectedFeePayType.getKey())){ //produceMode
            for (DuiXianEntity duiXianEntity : mDuiXianPlanList) {
                Map<String, String> monthAndCountMap = mSelectedDuiXianMonthAndCountValueMap.get(duiXianEntity.Date);
                // Months with no counts are skipped, and counts stored under months no longer in
                // the plan are never read.
                if (monthAndCountMap == null || monthAndCountMap.isEmpty()) {
                    continue;
                }
                for (int i = 0; i < mSelectedDuiXianProductList.size(); i++) {
                    MS177_FeeProductEntity ms177_feeProductEntity = (MS177_FeeProductEntity) mSelectedDuiXianProductList.get(i).getTag();
                    final String productId = ms177_feeProductEntity.getTID();
                    String countStr = monthAndCountMap.get(ms177_feeProductEntity.getTID());

                    if (TextUtils.isEmptyOrOnlyWhiteSpace(countStr)) {
                        continue;
                    }

                    BigDecimal count = Utils.obj2BigDecimal(countStr, 0.0);

                    totalCount = totalCount.add(count);
                    BigDecimal productTotalCount = mSelectedDuiXianProductAndTotalCountMap.get(productId);
                    if(productTotalCount == null){
                        productTotalCount =  BigDecimal.ZERO;
                    }
                    mSelectedDuiXianProductAndTotalCountMap.put(productId,productTotalCount.add(count));

                    BigDecimal price = Utils.obj2BigDecimal(ms177_feeProductEntity.getPrice(), 0.0);
                    totalAmount = totalAmount.add(price.multiply(count));
                }
            }
        }else {
            for (NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode : mSelectedFeeItemList) {
                MS175_FeeItemEntity ms175_feeItemEntity = (MS175_FeeItemEntity) nLevelTreeNode.getTag();
                totalAmount = totalAmount.add(Utils.obj2BigDecimal(mFeeItemIdAndAmountValueMap.get(ms175_feeItemEntity.getTID()), 0.0));
            }
        }

        // The total shown here is the value computeDuiXianList, the ratio and the save read back,
        // so it must be written before those run.
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getInt(totalAmount));
        getTextView(R.id.txvTotalCount).setText(NumberFormatUtils_getRoundPoint(totalCount, mDuiXianProductCountDigits));
        if (mAdapterDuiXianProduct != null) {
            mAdapterDuiXianProduct.refresh();
        }
        // The plan is rebuilt after the total is written because the per-month amounts are split
        // from the displayed total.
        computeDuiXianList();
        refreshCostBenefitRatio();
    }

    protected String NumberFormatUtils_getRoundPoint(String countStr, int digits) {
       // Parses the text with 0 as the fallback and formats it like the BigDecimal overload.
       return NumberFormatUtils_getRoundPoint(Utils.obj2BigDecimal(countStr,0.0), digits);
    }

    protected String NumberFormatUtils_getRoundPoint(BigDecimal value, int digits) {
        BigDecimal newValue = Utils.obj2BigDecimal(value, 0.0);
        // Truncates toward zero and prints without exponent notation: 2.9 with 0 digits gives "2",
        // and 1E+3 gives "1000".
        return newValue.setScale(digits, BigDecimal.ROUND_DOWN).toPlainString();
    }

    private void refreshDuiXianPlan() {
        // Totals are recomputed first so the plan rows are rebuilt from the new product selection
        // before the list redraws.
        refreshTotalAmount();
        if (mAdapterDuiXianPlan != null) {
            mAdapterDuiXianPlan.refresh();
        }
    }

    protected List<net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode> getDuiXianProductItemList() {
        // Builds the product nodes once, recording each node under its TID; an empty or null DB
        // result is cached as an empty list.
        if (mMS177_FeeProductEntityList == null) {
            List<MS177_FeeProductEntity> ms177_feeProductEntityList = getDuiXianProductItemListFromDB();
            if (ms177_feeProductEntityList != null && ! ms177_feeProductEntityList.isEmpty()) {
                mMS177_FeeProductEntityList = new ArrayList<>(ms177_feeProductEntityList.size());
                for (MS177_FeeProductEntity ms177_feeProductEntity : ms177_feeProductEntityList) {
                    net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode node = ms177_feeProductEntity.newTreeNode();
                    mMS177_FeeProductIdAndNodeMap.put(ms177_feeProductEntity.getTID(), node);
                    mMS177_FeeProductEntityList.add(node);
                }
            } else {
                mMS177_FeeProductEntityList = new ArrayList<>();
            }
        }
        return mMS177_FeeProductEntityList;
    }

    protected List<MS177_FeeProductEntity> getDuiXianProductItemListFromDB() {
        // Overridable source of exchange products: the enabled MS177 rows.
        return new MS177_FeeProductEntity.DAO(getApplicationContext()).getEnabledList();
    }

    protected Integer mOriginaWidth4txvAmount;

    protected void computeDuiXianCount(){
        // Derives the day and month spans from the current date fields and resets the pay count to
        // the full month span, then rebuilds totals and plan; missing, reversed or rejected dates
        // set mMaxExchangeCount to 0.
        try {
            String startDate = getFeeDateStart();
            String endDate = getFeeDateEnd();
            if(startDate == null || endDate == null){
                mMaxExchangeCount = 0;
                return;
            }
            Calendar start = VSfaInnerClock.parseDBDateTimeAsCalendar(startDate);
            Calendar end = VSfaInnerClock.parseDBDateTimeAsCalendar(endDate);
            if(end.before(start)){
                // An end before the start clears both end fields, so the user must pick the end
                // again.
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1452));
                getTextView(R.id.txvFeeEndDate).setText(null);
                getTextView(R.id.txvEndDateTime).setText(null);
                mMaxExchangeCount = 0;
                return;
            }
            if(checkInputDateIsInValid_TheStartDateIsInvalid(start)){
                mMaxExchangeCount = 0;
                return;
            }

            // Inclusive day span: day-of-year difference plus 365 per year of difference plus 1,
            // so days 10 to 40 of one year give 31.
            mTotalDayCount = end.get(Calendar.DAY_OF_YEAR) - start.get(Calendar.DAY_OF_YEAR) + (end.get(Calendar.YEAR) - start.get(Calendar.YEAR))*365  + 1;

            // Inclusive month span: 0-based month difference plus 12 per year plus 1, so month
            // index 10 to month index 1 of the next year gives 1 − 10 + 12 + 1 = 4.
            mMaxExchangeCount = end.get(Calendar.MONTH) - start.get(Calendar.MONTH) +  (end.get(Calendar.YEAR) - start.get(Calendar.YEAR))*12   + 1;
            // Each valid date change resets the pay count to the full span, replacing the user's
            // earlier choice.
            mSelectedFeePayCount = new KeyValueEntity(String.valueOf(mMaxExchangeCount), mMaxExchangeCount + TextUtils.getString(R.string.label_ci));

            computeDuiXianList();

            refreshTotalAmount();
        } catch (Exception e) {
            LogEx.e(TAG, e);
        } finally {
            // Runs even after an early return: a pay count above the new maximum is cleared along
            // with its label, and the plan is rebuilt for the final state.
            if(mSelectedFeePayCount != null){
                int old = Utils.obj2int(mSelectedFeePayCount.getKey(),0);
                if(old > mMaxExchangeCount)
                {
                    mSelectedFeePayCount = null;
                    getTextView(R.id.txvFeePayCount).setText(mSelectedFeePayCount == null?"":mSelectedFeePayCount.getValue());
                }
            }

            computeDuiXianList();
        }
    }

    public String getFeeDateStart() throws ParseException {
        // Month mode returns the first day of the picked month and day mode returns the picked
        // date, both in the DB format; a blank field gives null.
        if("0".equals(mMonthAmountAvgType)){
            if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeStartDate))) {
                return null;
            }
            Calendar start = DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER, getTextView(R.id.txvFeeStartDate).getText());
            start.set(Calendar.DATE, 1);
            return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",start);
        }
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvStartDateTime))) {
            return null;
        }
        return getDBDate(R.id.txvStartDateTime);
    }

    @Nullable
    public String getFeeDateEnd() {
        try {
            if("0".equals(mMonthAmountAvgType)){
                if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeEndDate)))
                    return null;
                Calendar end = DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER, getTextView(R.id.txvFeeEndDate).getText());
                // Month mode ends on the last day of the picked month, so a non-leap February ends
                // on the 28th.
                end.set(Calendar.DATE, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",end);
            }
            if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvEndDateTime)))
                return null;
            return getDBDate(R.id.txvEndDateTime);
        } catch (Exception e) {
            LogEx.w(TAG, e);
        }
        return null;
    }

    private String getDBDate(int resId) throws ParseException {
        // Converts a "yyyy-MM-dd" field into the DB timestamp format.
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",
                DateTimeUtils.parse("yyyy-MM-dd", getTextView(resId).getText()));
    }

    protected void computeDuiXianList() {
        try {
            // No pay count, or a blank start month field, leaves the plan empty.
            if (mSelectedFeePayCount == null || TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeStartDate).getText())) {
                mDuiXianPlanList.clear();
                return;
            }
            BigDecimal exChangeCount = Utils.obj2BigDecimal(mSelectedFeePayCount.getKey(),0.0);//兑现次数
            // A count that truncates to 0 also leaves the plan empty.
            if(exChangeCount.intValue() == 0){
                mDuiXianPlanList.clear();
                return;
            }
            mDuiXianPlanList.clear();

            if(isDuiXianCash()){
                // Cash mode puts a header entry with a null Amount first;
                // onSave_Ts70_ListWhenDuiXianCash starts at index 1 to skip it.
                DuiXianEntity firstDuiXian = new DuiXianEntity();
                firstDuiXian.Amount = null;//第一行设置为表头
                mDuiXianPlanList.add(firstDuiXian);
            }

            // Splits the displayed total, so refreshTotalAmount must have written it first.
            BigDecimal feeTotal = Utils.obj2BigDecimal(getTextView(R.id.txvTotalAmount).getText(), 0.0);//兑现总金额


            // Day mode splits the total by days in each month of the period; month mode splits it
            // evenly.
            if(!"0".equals(mMonthAmountAvgType)){
                Calendar calendarStart = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", getFeeDateStart());
                Calendar calendarEnd = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", getFeeDateEnd());

                BigDecimal lastDuiXianAmount = BigDecimal.ZERO;
                for (int i = 1; i <= exChangeCount.intValue(); i++) {
                    boolean isFirstMonth = i == 1;
                    boolean isLastMonth = i == exChangeCount.intValue();
                    // A period with one exchange gets the whole total in a single row.
                    if(isFirstMonth && isLastMonth){
                        DuiXianEntity duiXianEntity = new DuiXianEntity();
                        duiXianEntity.Index = i;
                        duiXianEntity.Date = computeDuiXianList_getDuiXianDateByIndex(i);
                        duiXianEntity.Amount = NumberUtils.getInt(feeTotal);
                        mDuiXianPlanList.add(duiXianEntity);
                        break;
                    }
                    int currentMonthDayCount = computeDuiXianList_getCurrentMonthDayCount(calendarStart, calendarEnd, isFirstMonth, isLastMonth, i);
                    // The running sum of earlier rows is passed in so the last row can take what
                    // remains.
                    BigDecimal duiXianAmount = computeDuiXianList_getAmountByIndexAndDay(feeTotal, lastDuiXianAmount, currentMonthDayCount, isLastMonth);
                    lastDuiXianAmount = lastDuiXianAmount.add(duiXianAmount);

                    DuiXianEntity duiXianEntity = new DuiXianEntity();
                    duiXianEntity.Index = i;
                    duiXianEntity.Date = computeDuiXianList_getDuiXianDateByIndex(i);
                    duiXianEntity.Amount = NumberUtils.getInt(duiXianAmount);
                    mDuiXianPlanList.add(duiXianEntity);
                }
                return;
            }

            // Month mode: each row gets the total divided by the count rounded down, and the last
            // row adds the remainder.
            BigDecimal duiXianAmount = feeTotal.divide(exChangeCount, 0, BigDecimal.ROUND_DOWN);//兑现金额=兑现总金额/兑现次数[向下取整]
            for (int i = 1; i <= exChangeCount.intValue(); i++) {
                DuiXianEntity duiXianEntity = new DuiXianEntity();
                duiXianEntity.Index = i;
                duiXianEntity.Date = computeDuiXianList_getDuiXianDateByIndex(i);
                duiXianEntity.Amount = computeDuiXianList_getAmountByIndex(feeTotal, duiXianAmount, exChangeCount, i == exChangeCount.intValue());//最后一期作为尾数加到兑现金额里
                mDuiXianPlanList.add(duiXianEntity);
            }
        } catch (Exception e) {
            LogEx.e(TAG, e);
        } finally {
            if(mAdapterDuiXianPlan != null){
                // Refreshes the plan list on every path, including early returns and errors.
                mAdapterDuiXianPlan.refresh();
            }
        }
    }

    @NonNull
    private String computeDuiXianList_getAmountByIndex(BigDecimal feeTotal, BigDecimal duiXianAmount, BigDecimal exChangeCount, boolean isLast) {
        // Every row but the last gets the even share; the last adds the remainder, so 1000 over 3
        // gives 333, 333, 334.
        if( ! isLast){
            return NumberUtils.getInt(duiXianAmount);
        }
        BigDecimal remains = feeTotal.subtract(duiXianAmount.multiply(exChangeCount));
        if(remains.doubleValue() == 0){
            //兑现金额,如果兑现到了最后一月刚好整除,则不额外设置
            return NumberUtils.getInt(duiXianAmount);
        }
        return NumberUtils.getInt(duiXianAmount.add(remains));
    }

    @NonNull
    private String computeDuiXianList_getDuiXianDateByIndex(int i) {
        try {
            Calendar calendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", getFeeDateStart());
            calendar.add(Calendar.MONTH, i-1);
            return DateTimeUtils.getFormatedDateTime(PATTERN_MONTH_PICKER, calendar);
        } catch (Exception e) {
            LogEx.e(TAG, e);
            return "";
        }
    }

    @NonNull
    private BigDecimal computeDuiXianList_getAmountByIndexAndDay(BigDecimal feeTotal, BigDecimal duiXianAmount, int dayCount, boolean isLast) {
        // The last row gets the total minus all earlier rows, so the rows add up to the total
        // exactly.
        if (isLast) {
            return feeTotal.subtract(duiXianAmount);//将之前累计的兑现金额总和反推扣掉,剩下的就是单个的兑现金额
        }
        // Other rows get days × total ÷ total days rounded down; 20 days of a 900 total over 90
        // days gives 200.
        BigDecimal daysPerDay = BigDecimal.valueOf(dayCount).multiply(feeTotal);
        BigDecimal amountPerMonth = daysPerDay.divide(BigDecimal.valueOf(mTotalDayCount), 0, BigDecimal.ROUND_DOWN);

        return amountPerMonth;
    }

    private int computeDuiXianList_getCurrentMonthDayCount(Calendar calendarStart, Calendar calendarEnd,  boolean isFirstMonth, boolean isLastMonth, int i) {
        // First month counts from the start day to month end (day 10 of a 30-day month gives 21);
        // last month counts from the 1st to the end day; middle months count their full length.
        if (isFirstMonth) {
            return calendarStart.getActualMaximum(Calendar.DAY_OF_MONTH) - calendarStart.get(Calendar.DAY_OF_MONTH) + 1;//首月按开始日到月末的天数计算
        } else if (isLastMonth) {
            return calendarEnd.get(Calendar.DAY_OF_MONTH);//末月按月初到结束日的天数计算
        } else {
            Calendar calendarCurrentMonth = VSfaInnerClock.getCurrentCalendar();
            // The day is set to 1 before changing year and month so a day like the 31st cannot
            // push the month forward; a month index past 11 rolls into the next year, so index 11
            // with i = 2 gives January.
            calendarCurrentMonth.set(Calendar.DATE, 1);
            calendarCurrentMonth.set(Calendar.YEAR, calendarStart.get(Calendar.YEAR));
            calendarCurrentMonth.set(Calendar.MONTH, calendarStart.get(Calendar.MONTH) + i-1);
            return calendarCurrentMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
    }

    private void onSaveClick() {
        // Ignores taps while the screen is closing.
        if(isFinishing()){
            return;
        }
        // Validation comes first; the save only runs after the user confirms.
        if(checkIsOk()){
            MessageUtils.showDialogSafely(
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.info_ensure_save)
                            .setCancelable(true)
                            .setNegativeButton(R.string.answer_no, null)
                            .setPositiveButton(R.string.answer_yes, (dialog, which) -> onSave()).create());
        }
    }

    protected void onSave() {
        boolean finishing = isFinishing();
        boolean destroyed = false;
        // isDestroyed exists only from API 17, so older devices check isFinishing alone; either
        // flag stops a repeated save.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            if(isDestroyed()){
                destroyed = true;
            }
        }
        if(finishing || destroyed){
            LogEx.w(TAG,"检测到Activity正在销毁或已经销毁,所以放弃保存,按经验大概率是触发了重复保存!","finishing=",finishing,"destroyed=",destroyed);
            return;
        }
        try {
            // The new agreement's TID groups every row and upload task below.
            MS174_FeeAgreementEntity ms174_feeAgreementEntity = onSave_getMS174_FeeAgreementEntity();
            SyncTaskManager.createUploadImage(ms174_feeAgreementEntity.getTID(), ms174_feeAgreementEntity.getCusBossSignature());

            // The dealer payment row is written before the detail lists are built.
            onSave_TS69(ms174_feeAgreementEntity);

            List<TS68_FeeAgreementDtlEntity> ts68_FeeAgreementDtlEntityList = new ArrayList<>();
            List<TS70_FeeExChangeDtlEntity> ts70_FeeExChangeDtlEntityList = new ArrayList<>();
            List<TS155_FeeAgreementTagDetailEntity> ts155_feeAgreementTagDetailEntityList = new ArrayList<>();
            // Fills the three lists and also sets the agreement's Amount from the displayed total,
            // so it must run before the agreement is saved.
            onSave_getTs68_Ts70_List(ms174_feeAgreementEntity, ts68_FeeAgreementDtlEntityList, ts70_FeeExChangeDtlEntityList, ts155_feeAgreementTagDetailEntityList);

            new MS174_FeeAgreementEntity.DAO(this).save(ms174_feeAgreementEntity);
            SyncTaskManager.createUploadData(this, ms174_feeAgreementEntity.getTID(), "MS174_FeeAgreement", ms174_feeAgreementEntity.getTID());

            new TS68_FeeAgreementDtlEntity.DAO(this).save(ts68_FeeAgreementDtlEntityList);
            SyncTaskManager.createUploadData(this, ms174_feeAgreementEntity.getTID(), "TS68_FeeAgreementDtl", "TID", ts68_FeeAgreementDtlEntityList);

            new TS70_FeeExChangeDtlEntity.DAO(this).save(ts70_FeeExChangeDtlEntityList);
            SyncTaskManager.createUploadData(this, ms174_feeAgreementEntity.getTID(), "TS70_FeeExChangeDtl", "TID", ts70_FeeExChangeDtlEntityList);

            List<TS71_FeeAgreementPicEntity> ts71_FeeAgreementPicEntityList = onSave_getTs71_List(ms174_feeAgreementEntity);
            // Photo rows and their image upload tasks are created only when photos exist.
            if (ts71_FeeAgreementPicEntityList.size() > 0) {
                new TS71_FeeAgreementPicEntity.Dao(this).save(ts71_FeeAgreementPicEntityList);
                SyncTaskManager.createUploadData(ms174_feeAgreementEntity.getTID(), "TS71_FeeAgreementPic", "TID", ts71_FeeAgreementPicEntityList);
                SyncTaskManager.createUploadImage(ms174_feeAgreementEntity.getTID(), "PhotoURL", ts71_FeeAgreementPicEntityList);
            }

            new TS155_FeeAgreementTagDetailEntity.DAO(this).save(ts155_feeAgreementTagDetailEntityList);
            SyncTaskManager.createUploadData(this, ms174_feeAgreementEntity.getTID(), "TS155_FeeAgreementTagDetail", "TID", ts155_feeAgreementTagDetailEntityList);

            onSave_MS07(ms174_feeAgreementEntity);

            SyncService.startUploadDataService(mContext, "FeeAgreement", ms174_feeAgreementEntity.getTID());

            // The image upload service starts only when there is a signature or at least one
            // photo.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(ms174_feeAgreementEntity.getCusBossSignature()) || ts71_FeeAgreementPicEntityList.size() > 0) {
                SyncService.startUploadImageService(mContext, "FeeAgreementPhoto", ms174_feeAgreementEntity.getTID());
            }

            ToastEx.showLong(TextUtils.getString(R.string.info_work_save_finished));
            // The result is set before finishing so the caller receives RESULT_OK, then the saved
            // agreement is opened in its view screen.
            setResult(Activity.RESULT_OK);
            finish();

            FeeViewActivity.startActivity(mContext, getCustomerId(), getCustomerName(), getCustomerNumber(), getContactorPhoneOrTel(),
                    getAddress(), getDistance(),
                    ms174_feeAgreementEntity.getTID());
        } catch (Exception e) {
            // Any failure is logged and shown with its message; rows already written before the
            // failure stay saved.
            LogEx.e(TAG, "onSave", e);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1017), TextUtils.getString(R.string.h1178) + e.getMessage(), false);
        }
    }

    protected boolean checkIsOk() {
        try {
            // Checks run in order and the first failure shows its message and returns false; an
            // exception in any check is shown and also returns false.
            if (getPhotoTakerGridViewFragment().getTakedPhotoList().isEmpty()) {
                ToastEx.showLong(TextUtils.getString(R.string.p1121));
                return false;
            }
            // The dealer is required under the same condition that shows the dealer row in
            // initView_Dealer.
            if (CM01_LesseeCM.isNeedSelectDealer4Fee() && mSelectedDealer == null && ! "01".equals(getCustomerEntity().getCustomerNatureType())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1450));
                return false;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtFeeNumber).getText())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1122));
                return false;
            }
            if(CM01_LesseeCM.isEnableFeeSalesVolumeMonthlyAndCostBenefitRatio())
            {
                // With the ratio switch on, monthly sales must be positive.
                if(Utils.obj2double(getTextView(R.id.edtSalesVolumeMonthly)) <= 0){
                    ToastEx.showLong(TextUtils.getString(R.string.p1346));
                    return false;
                }
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeSignDate).getText())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1447));
                return false;
            } if (getFeeDateStart() == null)  {
                ToastEx.showLong(TextUtils.getString(R.string.p1230));
                return false;
            } if (getFeeDateEnd() == null) {
                ToastEx.showLong(TextUtils.getString(R.string.p1455));
                return false;
            } if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeFirstPayDate).getText())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1646));
                return false;
            } if (mSelectedFeePayPeriod == null) {
                ToastEx.showLong(TextUtils.getString(R.string.p1101));
                return false;
            } if (!checkFeeItemIsValid()) {
                return false;
            } if (checkInputDateIsInValid()) {
                return false;
            } if (mSelectedFeePayCount == null) {
                ToastEx.showLong(TextUtils.getString(R.string.p1102));
                return false;
            } if (!checkDuiXianPlantIsValid()) {
                return false;
            }
            // A handwritten signature is required when the signature row is shown.
            if (CM01_LesseeCM.isNeedShowHandwritingAtFee() && TextUtils.isEmptyOrOnlyWhiteSpace(mHandwritingImagePath)) {
                //签字校验
                ToastEx.showLong(TextUtils.getString(R.string.p1524));
                return false;
            }
        } catch (Exception e) {
            LogEx.e(TAG, "checkIsOk", e);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1108), TextUtils.getString(R.string.h1178) + e.getMessage(), false);
            return false;
        }
        return true;
    }

    private boolean checkInputDateIsInValid() {
        Calendar calendarStart = null;
        try {
            // Both dates are parsed from the DB format; a parse failure is reported and counts as
            // invalid.
            calendarStart = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", getFeeDateStart());
        } catch (ParseException e) {
            LogEx.w(TAG, "开始时间格式有误,请重新选择", e);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1232));
            return true;
        }
        Calendar calendarEnd = null;
        try {
            calendarEnd = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", getFeeDateEnd());
        } catch (ParseException e) {
            LogEx.w(TAG, "结束时间格式有误,请重新选择", e);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1457));
            return true;
        }
        if (checkInputDateIsInValid_TheStartDateIsInvalid(calendarStart)) {
            return true;
        }
        // Each selected item limits the period: the start may not be before the item's execution
        // start, the end may not be after its execution end, and the span may not exceed its
        // maximum interval in months.
        for (NLevelRecyclerTreeView.NLevelTreeNode node : mSelectedFeeItemList) {
            MS175_FeeItemEntity item = (MS175_FeeItemEntity) node.getTag();

            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.getFeeExeStartDay())) {
                Calendar calendar = null;
                try {
                    calendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getFeeExeStartDay());
                } catch (ParseException e) {
                    LogEx.w(TAG, "“费用开始执行日期”格式有误", e);
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1024));
                    return true;
                }
                if (calendarStart.compareTo(calendar) < 0) {
                    MessageUtils.showOkMessageBox(mContext,
                            TextUtils.getString(R.string.h1060),
                            String.format(TextUtils.getString(R.string.z1095), item.getFeeItemName(), DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar)));
                    return true;
                }
            }
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.getFeeExeEndDay())) {
                Calendar calendar = null;
                try {
                    calendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", item.getFeeExeEndDay());
                } catch (ParseException e) {
                    LogEx.w(TAG, "“费用结束执行日期”格式有误", e);
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1601));
                    return true;
                }
                if (calendarEnd.compareTo(calendar) > 0) {
                    MessageUtils.showOkMessageBox(mContext,
                            TextUtils.getString(R.string.h1062),
                            String.format(TextUtils.getString(R.string.z1140), item.getFeeItemName(), DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar)));
                    return true;
                }
            }
            if (Utils.obj2int(item.getMaxIntervalMonth(),0) > 0) {
                Calendar maxEndDate = (Calendar) calendarStart.clone();
                // The latest allowed end is start plus the interval minus one day; a 3-month
                // interval from the 1st of month M allows up to the last day of month M+2.
                maxEndDate.add(Calendar.MONTH, Utils.obj2int(item.getMaxIntervalMonth(),0));
                maxEndDate.add(Calendar.DATE, -1);//最大间隔月数内的最后一天
                if (calendarEnd.compareTo(maxEndDate) > 0) {
                    MessageUtils.showOkMessageBox(mContext,
                            TextUtils.getString(R.string.h1062),
                            String.format(TextUtils.getString(R.string.z1008),
                                    item.getFeeItemName(),
                                    item.getMaxIntervalMonth(),
                                    DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", maxEndDate)));
                    return true;
                }
            }
        }
        return false;
    }

    private void onSave_TS69(MS174_FeeAgreementEntity ms174_feeAgreementEntity) throws Exception {
        // Writes nothing without a dealer; otherwise one payment row holds the dealer id with the
        // amount fields left null.
        if(mSelectedDealer == null){
            return;
        }
        TS69_FeePaymentDtlEntity ts69_feePaymentDtlEntity = new TS69_FeePaymentDtlEntity();
        ts69_feePaymentDtlEntity.setTID(RandomUtils.getRrandomUUID());
        ts69_feePaymentDtlEntity.setIsDelete("0");
        ts69_feePaymentDtlEntity.setFeeAgreementID(ms174_feeAgreementEntity.getTID());
        ts69_feePaymentDtlEntity.setDealerID(mSelectedDealer == null ? null : mSelectedDealer.getKey());
        ts69_feePaymentDtlEntity.setDealerAmount(null);
        ts69_feePaymentDtlEntity.setSelfAmount(null);
        ts69_feePaymentDtlEntity.setSelfAmountAfter(null);
        ts69_feePaymentDtlEntity.setFeePaymentConfigID(null);
        new TS69_FeePaymentDtlEntity.DAO(this).save(ts69_feePaymentDtlEntity);
        SyncTaskManager.createUploadData(ms174_feeAgreementEntity.getTID(), "TS69_FeePaymentDtl", ts69_feePaymentDtlEntity.getTID());
    }

    private boolean checkDuiXianPlantIsValid() {
        if (mSelectedFeePayType == null) {
            ToastEx.showLong(TextUtils.getString(R.string.p1099));
            return false;
        }
        // Key "02": the plan must not be empty and its row amounts must add up to the displayed
        // total; compareTo ignores scale, so 100 equals 100.00.
        if ("02".equals(mSelectedFeePayType.getKey())) {//兑现
            if(mDuiXianPlanList.isEmpty()) {
                ToastEx.show(TextUtils.getString(R.string.p1103));
                return false;
            }
            BigDecimal txvTotalAmountDisplayStr = Utils.obj2BigDecimal(getTextView(R.id.txvTotalAmount).getText(),0.0);
            BigDecimal totalAmountInt = BigDecimal.ZERO;
            for (DuiXianEntity duiXianEntity : mDuiXianPlanList) {
                totalAmountInt = totalAmountInt.add(Utils.obj2BigDecimal(duiXianEntity.Amount));
            }
            if(txvTotalAmountDisplayStr.compareTo(totalAmountInt) != 0){
                LogEx.w(TAG,"每月合计兑现金额不相等","合计=",totalAmountInt,"必须=",txvTotalAmountDisplayStr);
                ToastEx.show(String.format("每月合计兑现金额%s不等于%s",NumberUtils.getPrice(totalAmountInt),NumberUtils.getPrice(txvTotalAmountDisplayStr)));
                return false;
            }
            return true;
        } else if ("01".equals(mSelectedFeePayType.getKey())) { //物品
            // Key "01": at least one product and a plan are needed, and at least one plan month
            // must hold a positive count for a selected product.
            if (mSelectedDuiXianProductList.isEmpty()) {
                ToastEx.show(TextUtils.getString(R.string.p1097));
                return false;
            }
            if(mDuiXianPlanList.isEmpty()) {
                ToastEx.show(TextUtils.getString(R.string.p1103));
                return false;
            }
            for (DuiXianEntity duiXianEntity : mDuiXianPlanList) {
                Map<String, String> monthAndCountMap = mSelectedDuiXianMonthAndCountValueMap.get(duiXianEntity.Date);

                if (monthAndCountMap == null || monthAndCountMap.isEmpty()) {
                    continue;
                }
                for (int i = 0; i < mSelectedDuiXianProductList.size(); i++) {
                    MS177_FeeProductEntity ms177_feeProductEntity = (MS177_FeeProductEntity) mSelectedDuiXianProductList.get(i).getTag();
                    String countStr = monthAndCountMap.get(ms177_feeProductEntity.getTID());

                    if (TextUtils.isEmptyOrOnlyWhiteSpace(countStr)) {
                        continue;
                    }
                    BigDecimal count = Utils.obj2BigDecimal(countStr,0.0);
                    if (count.compareTo(BigDecimal.ZERO) > 0) {
                        return true;
                    }
                }
            }
            ToastEx.show(TextUtils.getString(R.string.p1139));
            return false;
        }
        // Other pay type keys pass without checks.
        return true;
    }

    private boolean checkFeeItemIsValid() throws ParseException {
        // Collects the TIDs of items that pass, for the payment ratio check after the loop.
        List<String> feeItemId = new ArrayList<>();
        boolean hasOneItemInput = false;
        boolean isDuiXianCash = isDuiXianCash();
        for (final NLevelRecyclerTreeView.NLevelTreeNode node : mSelectedFeeItemList) {
            final MS175_FeeItemEntity item = (MS175_FeeItemEntity) node.getTag();

            if (!item.isValidToday(mContext)) {
                return false;
            }
            // Without detail spec units each item needs a position; with them, positions are
            // checked per unit in checkFeeItemIsValid_checkTheUnitsIsHadError.
            if(CM01_LesseeCM.isEnableFeeItemDetailSpecsUnit() == false
                    && mFeeItemIdAndPositionInfoValueMap.get(item.getTID()) == null) {
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1001), item.getFeeItemName()));
                return false;
            }
            double countDouble = Utils.obj2double(mFeeItemIdAndCountValueMap.get(item.getTID()),0.0);
            if (countDouble <= 0) {
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1006), item.getFeeItemName()));
                return false;
            }
            double minCount = Utils.obj2double(item.getMinCount(),0.0);
            // A positive minimum count rejects smaller counts.
            if (minCount > 0 && countDouble < minCount) {
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1008), item.getFeeItemName(), item.getMinCount()));
                return false;
            }

            BigDecimal factor = Utils.obj2BigDecimal(item.getFactor(),0.0);
            // A positive factor requires the count to be a multiple: count 5 with factor 2 leaves
            // remainder 1 and fails.
            if(factor.doubleValue() > 0
                    && BigDecimal.valueOf(countDouble).remainder(factor).compareTo(BigDecimal.ZERO) != 0){
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1010),item.getFeeItemName(),item.getFactor()));
                return false;
            }

            if (checkFeeItemIsValid_checkTheUnitsIsHadError(item, countDouble)) {
                return false;
            }

            List<KeyValueEntity> selectedTagList = mFeeItemIdAndTagListMap.get(item.getTID());
            if (selectedTagList == null || selectedTagList.isEmpty()) {
                ToastEx.show(TextUtils.getString(R.string.p1113));
                return false;
            }
            // Each tag is checked for an existing agreement on the same customer, item and tag
            // that overlaps the chosen dates.
            for (KeyValueEntity tag : selectedTagList) {
                if(isHadTheSameItemInValidDate(
                        getCustomerId(),
                        getFeeDateStart(),
                        getFeeDateEnd(),
                        item.getTID(),
                        tag.getKey())){
                    MessageUtils.showOkMessageBox(mContext, item.getFeeItemName() +" - " + tag.getValue(), TextUtils.getString(R.string.h1033));
                    return false;
                }
            }

            // In cash mode each item needs a positive amount within the TS122 limit.
            if (isDuiXianCash) {
                if (Utils.obj2double(mFeeItemIdAndAmountValueMap.get(item.getTID()),0.0) <= 0) {
                    MessageUtils.showOkMessageBox(mContext, item.getFeeItemName(), TextUtils.getString(R.string.h1020));
                    return false;
                }

                if (!checkFeeItemIsValid_checkTheTs122(item))
                    return false;
            }

            feeItemId.add(item.getTID());
            hasOneItemInput = true;
        }
        // An empty selection fails with its own message.
        if (!hasOneItemInput) {
            ToastEx.showLong(TextUtils.getString(R.string.p1600));
            return false;
        }
        // Outside cash mode, items whose payment ratios differ for this customer cannot share one
        // agreement.
        if (isDuiXianCash == false) {//若为非兑现,则检查费用比例占比
            if (TS122_FeeItemAmountEntity.DAO.isHadDiffPaymentRatio(getCustomerId(), feeItemId)) {
                MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1107),TextUtils.getString(R.string.h1172));
                return false;
            }
        }
        return true;
    }

    protected boolean checkFeeItemIsValid_checkTheTs122(@NonNull MS175_FeeItemEntity item) {
        // When the TS122 check is off, any amount passes; when it is on, an item without TS122
        // data fails.
        if(!CM01_LesseeCM.isNeedCheckTs122FeeItemAmount())
            return true;
        if (!item.isHadTs122(mContext, getCustomerId())) {
            return false;
        }
        BigDecimal maxAmount = null;
        // The limit matches the auto-fill amount, but day mode multiplies the pre-amount by the
        // days before dividing by 30: 2 × (100 × 45 / 30) = 300; with no pre-amount the limit
        // starts at Double.MAX_VALUE.
        if(item.getFeeItemPreAmount(getCustomerId()) > 0) {
            BigDecimal count =  Utils.obj2BigDecimal(mFeeItemIdAndCountValueMap.get(item.getTID()));
            BigDecimal preAmount = Utils.obj2BigDecimal(item.getFeeItemPreAmount(getCustomerId()));
            if("0".equals(mMonthAmountAvgType)) {
                maxAmount = count.multiply(Utils.obj2BigDecimal(preAmount))
                        .multiply(BigDecimal.valueOf(mMaxExchangeCount));
            } else {
                maxAmount = count.multiply(Utils.obj2BigDecimal(preAmount)
                        .multiply(BigDecimal.valueOf(mTotalDayCount))
                        .divide(BigDecimal.valueOf(30), 10, BigDecimal.ROUND_HALF_EVEN));
            }
        }else {
            maxAmount = BigDecimal.valueOf(Double.MAX_VALUE);
        }

        // A positive maximum total caps the limit, so an item with only a maximum is still
        // bounded.
        if(item.getFeeItemMaxTotalAmount(getCustomerId()) > 0){
            maxAmount = maxAmount.min(Utils.obj2BigDecimal(item.getFeeItemMaxTotalAmount(getCustomerId())));
        }

        BigDecimal thisAmount = Utils.obj2BigDecimal(mFeeItemIdAndAmountValueMap.get(item.getTID()));
        if (MathUtils.comparePriceTo(thisAmount, maxAmount ) > 0) {
            MessageUtils.showOkMessageBox(mContext, item.getFeeItemName(),
                    String.format("%s是无效的兑现金额,要求必须<=%s", NumberFormatUtils.getPrice(thisAmount), NumberFormatUtils.getPrice(maxAmount)));
            return false;
        }
        return true;
    }

    protected boolean isHadTheSameItemInValidDate(String customerId, String dateStart, String dateEnd, String feeItemId, String tagKey) {
        // Overridable check for an overlapping agreement; it passes null as the last argument.
        return MS175_FeeItemEntity.DAO.isHadTheSameItemInValidDateForLH(customerId,dateStart,dateEnd, feeItemId, tagKey, null);
    }

    private boolean checkFeeItemIsValid_checkTheUnitsIsHadError(MS175_FeeItemEntity item, double count) {
        // With detail spec units off, this check has nothing to report.
        if(CM01_LesseeCM.isEnableFeeItemDetailSpecsUnit() == false){
            return false;
        }
        if(count > CM01_LesseeCM.getFeeItemDetailSpecsUnitListMaxCount()){
            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1007), item.getFeeItemName(), CM01_LesseeCM.getFeeItemDetailSpecsUnitListMaxCount()));
            return true;
        }
        List<FeeItemUnit> unitList = mFeeItemIdAndUnitListMap.get(item.getTID());
        // The unit list must match the count exactly; a fractional count such as 2.5 cannot equal
        // a list size and is rejected.
        if(unitList == null || unitList.size() != count){
            LogEx.w(TAG,"checkFeeItemIsValid_checkTheUnitsIsHadError","费用项目数量和详细规格数量不一致","FeeItemName=", item.getFeeItemName(),"项目数量=", count, "规格数量=", unitList == null? -1 : unitList.size());
            return true;
        }
        for (FeeItemUnit feeItemUnit : unitList) {
            KeyValueEntity locationDesc = feeItemUnit.FeeItemIdAndPositionInfoValueMap.get(item.getTID());
            // Each unit needs a position with a non-blank value.
            if(locationDesc == null || TextUtils.isEmptyOrOnlyWhiteSpace(locationDesc.getValue())){
                LogEx.w(TAG,"checkFeeItemIsValid_checkTheUnitsIsHadError","位置为空","FeeItemName=",item.getFeeItemName(),"序号=",feeItemUnit.Seq);
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1561), item.getFeeItemName(), feeItemUnit.Seq));
                return true;
            }
            // Only the first RuleLevel slots must hold both a unit name and an accepted value.
            for (int j = 0; j < feeItemUnit.RuleLevel; j++) {
                if(TextUtils.isEmptyOrOnlyWhiteSpace(feeItemUnit.Units[j])){
                    LogEx.w(TAG,"checkFeeItemIsValid_checkTheUnitsIsHadError","单位居然为空","FeeItemName=",item.getFeeItemName(),"序号=",feeItemUnit.Seq);
                    ToastEx.showLong(String.format(TextUtils.getString(R.string.p1542), item.getFeeItemName(), feeItemUnit.Seq));
                    return true;
                }
                if(TextUtils.isEmptyOrOnlyWhiteSpace(feeItemUnit.InputedValue[j])){
                    LogEx.w(TAG,"checkFeeItemIsValid_checkTheUnitsIsHadError","输入值为空","FeeItemName=",item.getFeeItemName(),"序号=",feeItemUnit.Seq);
                    ToastEx.showLong(String.format(TextUtils.getString(R.string.p1542), item.getFeeItemName(), feeItemUnit.Seq));
                    return true;
                }
            }
        }

        return false;
    }

    private MS174_FeeAgreementEntity onSave_getMS174_FeeAgreementEntity() throws ParseException {
        MS174_FeeAgreementEntity ms174_feeAgreementEntity = new MS174_FeeAgreementEntity();
        // A fresh TID is drawn for each save, and the login entity supplies both the owner and the
        // maker.
        ms174_feeAgreementEntity.setTID(RandomUtils.getRrandomUUID());
        ms174_feeAgreementEntity.setIsDelete("0");
        ms174_feeAgreementEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms174_feeAgreementEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms174_feeAgreementEntity.setMakerAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms174_feeAgreementEntity.setMakerPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms174_feeAgreementEntity.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        ms174_feeAgreementEntity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        ms174_feeAgreementEntity.setCustomerID(getCustomerId());
        ms174_feeAgreementEntity.setFeeStatus("01");
        ms174_feeAgreementEntity.setFeeNumber(TextUtils.valueOfNoNull(getTextView(R.id.edtFeeNumber).getText()));
        if(CM01_LesseeCM.isEnableFeeSalesVolumeMonthlyAndCostBenefitRatio())
        {
            ms174_feeAgreementEntity.setSalesVolumeMonthly(TextUtils.valueOfNoNull(getTextView(R.id.edtSalesVolumeMonthly).getText()));
            // The ratio is the last value refreshCostBenefitRatio computed, which is -1 when its
            // inputs were not positive.
            ms174_feeAgreementEntity.setCostBenefitRatio(NumberUtils.getRoundPoint(mCostBenefitRatio,4));
        }

        // Sign date and first pay date are converted from their "yyyy-MM-dd" fields; start and end
        // dates follow the current averaging mode.
        ms174_feeAgreementEntity.setSingDate(getDBDate(R.id.txvFeeSignDate));
        ms174_feeAgreementEntity.setStartDate(getFeeDateStart());
        ms174_feeAgreementEntity.setEndDate(getFeeDateEnd());
        ms174_feeAgreementEntity.setFirstExChangeDate(getDBDate(R.id.txvFeeFirstPayDate));
        ms174_feeAgreementEntity.setPayType(mSelectedFeePayType.getKey());
        ms174_feeAgreementEntity.setPayPeriod(mSelectedFeePayPeriod.getKey());
        ms174_feeAgreementEntity.setFeeExChangeCount(mSelectedFeePayCount.getKey());

        // Stores the signature path relative to the image folder by removing the folder prefix.
        ms174_feeAgreementEntity.setCusBossSignature(mHandwritingImagePath == null ? null : mHandwritingImagePath.replace(VSfaConfig.getImageSDFolderPath(), ""));

        ms174_feeAgreementEntity.setSingleAmount(null);
        ms174_feeAgreementEntity.setActivityName(TextUtils.valueOfNoNull(getTextView(R.id.edtFeeName).getText()));
        ms174_feeAgreementEntity.setRemark(TextUtils.valueOfNoNull(getTextView(R.id.edtRemark).getText()));
        ms174_feeAgreementEntity.setMonthAmountAvgType(mMonthAmountAvgType);

        ms174_feeAgreementEntity.setTargetSocre(null);
        ms174_feeAgreementEntity.setFeeLevelID(null);
        ms174_feeAgreementEntity.setFeePaymentConfigID(null);
        ms174_feeAgreementEntity.setFactEndDate(null);
        ms174_feeAgreementEntity.setFactTargetSocre(null);
        return ms174_feeAgreementEntity;
    }

    private List<TS71_FeeAgreementPicEntity> onSave_getTs71_List(MS174_FeeAgreementEntity ms174_feeAgreementEntity) throws Exception {
        List<TS71_FeeAgreementPicEntity> list = new ArrayList<>();
        // Photos get sequence numbers from 1 in the order the fragment lists them.
        int sequence = 1;
        for (PhotoPanelEntity photoPanelEntity : getPhotoTakerGridViewFragment().getTakedPhotoList()) {
            TS71_FeeAgreementPicEntity ts71_FeeAgreementPicEntity = new TS71_FeeAgreementPicEntity();
            ts71_FeeAgreementPicEntity.setTID(RandomUtils.getRrandomUUID());
            ts71_FeeAgreementPicEntity.setFeeAgreementID(ms174_feeAgreementEntity.getTID());
            ts71_FeeAgreementPicEntity.setIsDelete("0");
            ts71_FeeAgreementPicEntity.setPhotoURL(photoPanelEntity.getOriginalPath4save());
            ts71_FeeAgreementPicEntity.setSequence("" + sequence);
            list.add(ts71_FeeAgreementPicEntity);
            sequence++;
        }
        return list;
    }

    private void onSave_getTs68_Ts70_List(MS174_FeeAgreementEntity ms174_feeAgreementEntity,
                                          List<TS68_FeeAgreementDtlEntity> ts68_FeeAgreementDtlEntityList,
                                          List<TS70_FeeExChangeDtlEntity> ts70_FeeExChangeDtlEntityList,
                                          List<TS155_FeeAgreementTagDetailEntity> ts155_feeAgreementTagDetailEntityList) throws Exception {
        boolean isDuiXianCash = isDuiXianCash();
        for (net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode node : mSelectedFeeItemList) {
            final MS175_FeeItemEntity item = (MS175_FeeItemEntity) node.getTag();

            String itemId = item.getTID();
            // Items with a count that is not positive, or in cash mode with an amount that is not
            // positive, are left out of every detail list.
            double countValue = Utils.obj2double(mFeeItemIdAndCountValueMap.get(itemId),0.0);
            if (countValue <= 0) {
                continue;
            }
            if (isDuiXianCash) {
                double amountValue = Utils.obj2double(mFeeItemIdAndAmountValueMap.get(itemId),0.0);
                if (amountValue <= 0) {
                    continue;
                }
            }

            TS68_FeeAgreementDtlEntity ts68_FeeAgreementDtlEntity = new TS68_FeeAgreementDtlEntity();
            ts68_FeeAgreementDtlEntity.setTID(RandomUtils.getRrandomUUID());
            ts68_FeeAgreementDtlEntity.setIsDelete("0");
            ts68_FeeAgreementDtlEntity.setFeeAgreementID(ms174_feeAgreementEntity.getTID());
            ts68_FeeAgreementDtlEntity.setFeeItemID(itemId);
            ts68_FeeAgreementDtlEntity.setCount(mFeeItemIdAndCountValueMap.get(itemId));
            ts68_FeeAgreementDtlEntity.setPlaceInfo(mFeeItemIdAndPositionInfoValueMap.get(itemId)==null ? "" : mFeeItemIdAndPositionInfoValueMap.get(itemId).getKey());
            ts68_FeeAgreementDtlEntity.setRemark(mFeeItemIdAndRemarkValueMap.get(itemId));
            // Outside cash mode the item amount is saved as "0".
            ts68_FeeAgreementDtlEntity.setAmount(isDuiXianCash ? mFeeItemIdAndAmountValueMap.get(itemId) : "0");
            ts68_FeeAgreementDtlEntity.setUnitScore(null);
            ts68_FeeAgreementDtlEntity.setTargetSocre(null);
            ts68_FeeAgreementDtlEntity.setIsUnqualified(null);
            ts68_FeeAgreementDtlEntity.setSingleAmount(null);
            ts68_FeeAgreementDtlEntity.setDetailConfig(onSave_getTs68_Ts70_List_getNeedSaveDetailConfigJson(item.getTID()));//开关关闭的时候此项应为空
            ts68_FeeAgreementDtlEntityList.add(ts68_FeeAgreementDtlEntity);

            List<KeyValueEntity> tagList = mFeeItemIdAndTagListMap.get(itemId);
            if(tagList != null && tagList.size() > 0){
                for (KeyValueEntity tag : tagList) {
                    TS155_FeeAgreementTagDetailEntity ts155_feeAgreementTagDetailEntity = new TS155_FeeAgreementTagDetailEntity();
                    ts155_feeAgreementTagDetailEntity.setTID(RandomUtils.getRrandomUUID());
                    ts155_feeAgreementTagDetailEntity.setIsDelete("0");
                    ts155_feeAgreementTagDetailEntity.setFeeAgreementID(ms174_feeAgreementEntity.getTID());
                    // Each tag row points at its detail row's TID as well as the agreement.
                    ts155_feeAgreementTagDetailEntity.setFeeAgreementDtlID(ts68_FeeAgreementDtlEntity.getTID());
                    ts155_feeAgreementTagDetailEntity.setFeeTagKey(tag.getKey());
                    ts155_feeAgreementTagDetailEntityList.add(ts155_feeAgreementTagDetailEntity);
                }
            }
        }

        if (isDuiXianCash) {
            onSave_Ts70_ListWhenDuiXianCash(ms174_feeAgreementEntity, ts70_FeeExChangeDtlEntityList);
        } else {
            onSave_Ts70_ListWhenDuiXianProduct(ms174_feeAgreementEntity, ts68_FeeAgreementDtlEntityList, ts70_FeeExChangeDtlEntityList);
        }

        // The agreement amount is the displayed total, taken after the exchange rows are built.
        ms174_feeAgreementEntity.setAmount(TextUtils.valueOfNoNull(getTextView(R.id.txvTotalAmount).getText()));
    }

    @Nullable
    private String onSave_getTs68_Ts70_List_getNeedSaveDetailConfigJson(String itemTid) throws JSONException {
        // Null when detail spec units are off or the item has no units; otherwise a JSON array of
        // units, each with Seq, Position when set, and UnitList.
        if(!CM01_LesseeCM.isEnableFeeItemDetailSpecsUnit())
            return null;
        //[
        //  {
        //    "Seq":"A",
        //    "Position":"门店内（排面上）",
        //    "UnitList":[
        //      {
        //        "Unit":"箱",
        //        "Value":"1"
        //      },{
        //        "Unit":"条",
        //        "Value":"2"
        //      },{
        //        "Unit":"盒",
        //        "Value":"3"
        //      }
        //    ]
        //  }
        //]
        JSONArray jsonArray = new JSONArray();
        List<FeeItemUnit> feeItemUnitList = mFeeItemIdAndUnitListMap.get(itemTid);
        if(feeItemUnitList == null || feeItemUnitList.isEmpty())
            return null;
        for (FeeItemUnit feeItemUnit : feeItemUnitList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Seq", feeItemUnit.Seq);
            KeyValueEntity feeItemLocation = feeItemUnit.FeeItemIdAndPositionInfoValueMap.get(itemTid);
            if(feeItemLocation != null) {
                jsonObject.put("Position", feeItemLocation.getValue());
            }
            jsonObject.put("UnitList",onSave_getTs68_Ts70_List_getNeedSaveDetailConfigJson_getUnitList(feeItemUnit));
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }

    private JSONArray onSave_getTs68_Ts70_List_getNeedSaveDetailConfigJson_getUnitList(FeeItemUnit feeItemUnit)
            throws JSONException {
        JSONArray jsonArray = new JSONArray();
        // Writes only the first RuleLevel unit and value pairs.
        for (int i = 0; i < feeItemUnit.RuleLevel; i++) {
            String unit = feeItemUnit.Units[i];
            String value = feeItemUnit.InputedValue[i];

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Unit",unit);
            jsonObject.put("Value",value);

            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    private void onSave_Ts70_ListWhenDuiXianCash(MS174_FeeAgreementEntity ms174_feeAgreementEntity, List<TS70_FeeExChangeDtlEntity> ts70_FeeExChangeDtlEntityList) {
        // Starts at 1 to skip the header entry that cash mode puts first.
        for (int i = 1; i < mDuiXianPlanList.size(); i++) {
            DuiXianEntity duiXianEntity = mDuiXianPlanList.get(i);
            TS70_FeeExChangeDtlEntity ts70_FeeExChangeDtlEntity = new TS70_FeeExChangeDtlEntity();
            ts70_FeeExChangeDtlEntity.setTID(RandomUtils.getRrandomUUID());
            ts70_FeeExChangeDtlEntity.setIsDelete("0");
            ts70_FeeExChangeDtlEntity.setFeeAgreementID(ms174_feeAgreementEntity.getTID());
            ts70_FeeExChangeDtlEntity.setAmount(NumberFormatUtils.getPrice(duiXianEntity.Amount));
            // The month id is the row's "yyyy-MM" date as "yyyyMM".
            ts70_FeeExChangeDtlEntity.setMonthID(onSave_Ts70_ListWhenDuiXianCash_getMonthId(duiXianEntity.Date));
            ts70_FeeExChangeDtlEntityList.add(ts70_FeeExChangeDtlEntity);

        }
    }

    @NonNull
    public String onSave_Ts70_ListWhenDuiXianCash_getMonthId(String date) {
        // Reformats "yyyy-MM" as "yyyyMM"; text that does not parse gives "".
        try{
            Calendar calendar = DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER, date);
            return DateTimeUtils.getFormatedDateTime("yyyyMM", calendar);
        }catch (Exception ex){
            LogEx.e(TAG,ex);
            return "";
        }
    }

    private void onSave_Ts70_ListWhenDuiXianProduct(MS174_FeeAgreementEntity ms174_feeAgreementEntity, List<TS68_FeeAgreementDtlEntity> ts68_FeeAgreementDtlEntityList, List<TS70_FeeExChangeDtlEntity> ts70_FeeExChangeDtlEntityList) throws Exception {
        // One exchange row per plan month and selected product with a positive count; FeeItemID is
        // set only when exactly one fee item detail row was saved.
        if(mSelectedDuiXianProductList.isEmpty()){
            return;
        }
        for (DuiXianEntity duiXianEntity : mDuiXianPlanList) {
            Map<String, String> monthAndCountMap = mSelectedDuiXianMonthAndCountValueMap.get(duiXianEntity.Date);

            if (monthAndCountMap == null || monthAndCountMap.isEmpty()) {
                continue;
            }
            for (int i = 0; i < mSelectedDuiXianProductList.size(); i++) {
                MS177_FeeProductEntity ms177_feeProductEntity = (MS177_FeeProductEntity) mSelectedDuiXianProductList.get(i).getTag();
                String countStr = monthAndCountMap.get(ms177_feeProductEntity.getTID());
                BigDecimal count = Utils.obj2BigDecimal(countStr,0.0);
                if (count.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                TS70_FeeExChangeDtlEntity ts70_FeeExChangeDtlEntity = new TS70_FeeExChangeDtlEntity();
                ts70_FeeExChangeDtlEntity.setTID(RandomUtils.getRrandomUUID());
                ts70_FeeExChangeDtlEntity.setIsDelete("0");
                ts70_FeeExChangeDtlEntity.setFeeItemID(ts68_FeeAgreementDtlEntityList.size() == 1 ? ts68_FeeAgreementDtlEntityList.get(0).getFeeItemID() : null);
                ts70_FeeExChangeDtlEntity.setFeeAgreementID(ms174_feeAgreementEntity.getTID());
                ts70_FeeExChangeDtlEntity.setFeeProductID(ms177_feeProductEntity.getTID());
                ts70_FeeExChangeDtlEntity.setProductName(ms177_feeProductEntity.getProductName());
                ts70_FeeExChangeDtlEntity.setPrice(NumberFormatUtils.getPrice(ms177_feeProductEntity.getPrice()));
                ts70_FeeExChangeDtlEntity.setCount(NumberFormatUtils_getRoundPoint(count, mDuiXianProductCountDigits));
                ts70_FeeExChangeDtlEntity.setStandardCount(null);

                // The amount is recomputed from the formatted price and truncated count strings,
                // so it matches the stored fields.
                ts70_FeeExChangeDtlEntity.setAmount(
                        NumberFormatUtils.getPrice( Utils.obj2BigDecimal(ts70_FeeExChangeDtlEntity.getPrice(),0.0)
                                .multiply(  Utils.obj2BigDecimal(ts70_FeeExChangeDtlEntity.getCount(), 0.0))));

                // Removing "-" turns the "yyyy-MM" date into a "yyyyMM" month id.
                ts70_FeeExChangeDtlEntity.setMonthID(duiXianEntity.Date.replace("-", ""));

                ts70_FeeExChangeDtlEntityList.add(ts70_FeeExChangeDtlEntity);
            }
        }
    }

    private void onSave_MS07(MS174_FeeAgreementEntity ms174_feeAgreementEntity) {
        // Writes the typed monthly sales back to the customer row only when the switch is on, the
        // customer belongs to the current user, and the value differs numerically, so "100" and
        // "100.0" count as unchanged.
        if(CM01_LesseeCM.isEnableFeeSalesVolumeMonthlyAndCostBenefitRatio()) {
            if (CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerId())) {//只能保存给自己客户
                CharSequence newValue = getTextView(R.id.edtSalesVolumeMonthly).getText();
                if (Utils.obj2BigDecimal(getSalesVolumeMonthlyFromMs07()).compareTo(Utils.obj2BigDecimal(newValue)) != 0) {//不一样才能保存
                    // ?1 binds the customer TID and ?2 the new value, matching the argument array
                    // order.
                    DBHelper.execSQLByArgs("UPDATE MS07_Customer SET SalesVolumeMonthly=?2 WHERE TID=?1", new Object[]{getCustomerId(), newValue});
                    SyncTaskManager.createUploadData(this, ms174_feeAgreementEntity.getTID(), "MS07_Customer", getCustomerId());
                } else {
                    LogEx.d(TAG, "不能修改MS07表里的SalesVolumeMonthly值,因为完全一样,无需修改", "newValue=", newValue, getCustomerId(), getCustomerName());
                }
            } else {
                LogEx.w(TAG, "在线下载的客户不能修改MS07,所以不能保存用户录入的月均销量", getCustomerId(), getCustomerName());
                return;
            }
        } else {
            LogEx.d(TAG, "未保存用户录入的月均销量,因为CM01.未开启");
        }
    }

    /**
     * One plan row: Index counts from 1, Date is the "yyyy-MM" month, and Amount is the row amount
     * as text, or null for the cash mode header.
     */
    static class DuiXianEntity {
        String Amount;
        String Date;
        int Index;
    }

    /**
     * One detail spec unit of a fee item; the three array slots match the three unit inputs on
     * screen, and RuleLevel says how many are used.
     */
    public static class FeeItemUnit {
        public int RuleLevel;
        public String Seq;
        public final String[] Units = new String[3];
        public final String[] InputedValue = new String[3];
        public final Map<String, KeyValueEntity> FeeItemIdAndPositionInfoValueMap = new HashMap<>();
    }
}
