/*
 * Drives one screen that builds a new fee agreement for a customer from a fee tag, a dealer, a
 * date range, chosen fee items, a DuiXian product and a season ratio, then saves it locally and
 * queues it for upload. onCreate loads flags, builds every panel, then runs the entry checks that
 * may block the screen. User edits flow into observable id-to-value maps, and refreshDuiXianPlan
 * turns those maps into per-month DuiXian counts. Next step validates, renders a preview through
 * FeeContractActivity, adds the returned image as the single photo and continues into save. onSave
 * builds the entity graph and writes the detail rows before the MS174 header. InnerState writes
 * the same graph on onSaveInstanceState so restoreView can rebuild the UI.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseFragment;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask4IoWithDialog;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.printer.PrintUtils;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.HashMapObservable;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.DownloadedNearbyDealerInfoState;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.TS122_FeeItemAmountEntity;
import net.fentalio.vsfa.v113v.fee.TS266_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS69_FeePaymentDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeeContractActivity;
import net.fentalio.vsfa.v113v.fee.jmlmp.RS124_Block_AccountEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.RS140_FeeBlockEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.TS290_FeeTagAttrEntity;
import net.fentalio.vsfa.v120v.asset.MS184_AssetEntity;

/**
 * Holds both the UI and all in-progress agreement data. The observable maps keyed by fee item TID
 * or by "yyyy-MM" plan month are the source of truth; the list adapters only render them.
 */
public class FeeAddActivity extends VSfaBaseActivity {
    /**
     * Decimal digits meant for DuiXian product counts. The shown code formats month counts with a
     * literal 2 instead.
     */
    protected final int mDuiXianProductCountDigits = 2;
    private static final String TAG = "FeeAddActivity";
    //region Public field|常量
    public static final String INTENT_EXTRA_KEY_STR_WORK_TYPE_KEY = "WorkTypeKey";
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_ID = "CustomerId";
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_NAME = "CustomerName";
    public static final String INTENT_EXTRA_KEY_STR_CUSTOMER_PHONE = "CustomerPhone";
    //endregion

    //region Protected field|成员变量
    protected InnerState mInnerState;
    /**
     * Asset numbers typed in the asset panel, stored upper-cased and without duplicates. The list
     * order sets the numbering shown in each row.
     */
    protected final List<String> mAssetCodeList = new ArrayList<>();
    protected BaseAdapterEx3<String> mAssetCodeListAdapter;
    protected View mLayoutAsset;

    /**
     * Lazy cache of DuiXian products for the selected fee tag, wrapped as tree nodes.
     * getDuiXianProductItemList fills it.
     */
    protected List<NLevelRecyclerTreeView.NLevelTreeNode> mMS177_FeeProductEntityList;
    @Nullable
    protected List<NLevelRecyclerTreeView.NLevelTreeNode> mFeeItemEntityList;
    @NonNull
    protected final List<NLevelRecyclerTreeView.NLevelTreeNode> mSelectedFeeItemList = new ArrayList<>();
    @NonNull
    protected final List<NLevelRecyclerTreeView.NLevelTreeNode> mSelectedDuiXianProductList = new ArrayList<>();
    @NonNull
    protected final List<KeyValueEntity> mSelectedPinXiangList = new ArrayList<>();

    @NonNull
    protected final HashMapObservable<String, String> mSelectedDuiXianMonthAndCountValueMap = new HashMapObservable<>();

    @NonNull
    protected final HashMapObservable<String, String> mSelectedPinXiangKeyAndCountMap = new HashMapObservable<>();
    @NonNull
    protected final HashMapObservable<String, String> mSelectedDuiXianMonthAndStandardCountValueMap = new HashMapObservable<>();
    @NonNull
    protected final List<DuiXianEntity> mDuiXianPlanList = new ArrayList<>();
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndCountValueMap = new HashMapObservable<>();
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndDuiXianCountValueMap = new HashMapObservable<>();
    @Nullable
    protected NLevelRecyclerTreeView.NLevelTreeNodeAdapter mAdapterFeiYongXingShi;
    protected BaseAdapterEx3<KeyValueEntity> mAdapterPinXiang;
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndPMCountValueMap = new HashMapObservable<>();
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndCengCountValueMap = new HashMapObservable<>();
    @NonNull
    protected final HashMapObservable<String, KeyValueEntity> mFeeItemIdAndPositionInfoValueMap = new HashMapObservable<>();
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndRemarkValueMap = new HashMapObservable<>();
    @Nullable
    protected BaseAdapterEx3<DuiXianEntity> mAdapterDuiXianPlan;
    @Nullable
    protected BaseAdapterEx3<NLevelRecyclerTreeView.NLevelTreeNode> mAdapterDuiXianProduct;
    @Nullable
    protected DealerInfo mSelectedDealerInfo;
    /**
     * Cached fee tag key. getSelectedFeeFlagKey derives it from the customer's channel.
     */
    @Nullable
    protected String mSelectedFeeFlagKey;
    @Nullable
    protected PhotoPanelAdapter mAdapterPicList;
    @NonNull
    protected final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();
    protected String mHandwritingImagePath;
    /**
     * Number of plan months between the start and end date, counting both ends.
     * computeDuiXianCount sets it to 0 first, so any failure leaves an empty plan.
     */
    protected int mMaxExchangeCount;
    /**
     * True when the customer belongs to the current user. It chooses between the local-mode and
     * online entry checks and locks the dealer picker.
     */
    protected boolean isLocalCustomer;
    /**
     * True when the work type extra is "04". For local new customers it skips the entry checks,
     * and during restore it changes how the dealer is rebuilt.
     */
    protected boolean isFromWorkTypeKey_04_检核;
    private View mLayoutPinXiangList;
    /**
     * Upper limit on attached photos. The photo panel is asked for this limit minus the photos
     * already taken.
     */
    private final int mImageMaxTakeCount = 1;
    private boolean mIsPaperFeeCustomer;
    private CounterView edtXiShu;
    /**
     * Lazy cache used by getContactorPhoneOrTel. An empty string is cached too, so the lookup runs
     * at most once.
     */
    protected String mContactorPhoneOrTel = null;
    protected KeyValueEntity mChannelKeyAndName;
    private String mSelectedFeeFlagName;
    private String mAssetPayType;
    private KeyValueEntity mCustomerChannel;
    /**
     * Lazy cache filled by requestDealerIdAndNameMapAsync. Once it is set, later calls skip the
     * background load.
     */
    private Map<String, DealerInfo> mDealerIdAndInfoMap;
    private Map<String, MS175_FeeItemEntity> mFeeItemIdAndEntityMap;
    //endregion

    public static void initEditTextGravityRightOnEmptyOrLineCount1GravityLeft4Else(final TextView textView) {
        // Keeps a text view right-aligned while it is blank or fits on one line, and left-aligned
        // once it wraps. The same rule runs after each edit and once after the first layout, when
        // getLineCount becomes meaningful.
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(textView.getText()) && textView.getLineCount() != 1) {
                    textView.setGravity(Gravity.LEFT);
                } else {
                    textView.setGravity(Gravity.RIGHT);
                }
            }
        });
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first, so the gravity rule runs only once, for the initial
                // layout. Edits after that go through the text watcher.
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(textView.getText()) && textView.getLineCount() != 1) {
                    textView.setGravity(Gravity.LEFT);
                } else {
                    textView.setGravity(Gravity.RIGHT);
                }
            }
        });
    }

    private static boolean isEnableFeeLimitDuiXianProductMaxCount() {
        // Main-server switch. When it is off, checkDuiXianProductCountIsValid accepts every month.
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableFeeLimitDuiXianProductMaxCount");
    }

    public static boolean is费用协议冰柜陈列(MS175_FeeItemEntity ms175FeeItemEntity) {
        // An item counts as 冰柜陈列 when its FeeItemGroupKey is in a main-server list; the second
        // argument is that list's default value. Matching is by group key, not by item TID.
        return CM01_LesseeCM.getListOnlyFromMainServer("\u8d39\u7528\u534f\u8bae\u51b0\u67dc\u9648\u5217\u989d\u5916\u91c7\u96c6\u9879FeeItemGroupKeyList", "4d6722a9-7ec1-434f-a89a-3a71ae6c949f")
                .contains(ms175FeeItemEntity.getFeeItemGroupKey());
    }

    private static boolean is费用协议冰柜陈列_NeedInput陈列签约层数(MS175_FeeItemEntity ms175FeeItemEntity) {
        // Ceng input is needed unless the item's own TID is in an exclusion list; the second
        // argument is that list's default value.
        return !CM01_LesseeCM.getListOnlyFromMainServer("\u8d39\u7528\u534f\u8bae\u51b0\u67dc\u9648\u5217_NoNeedInput\u9648\u5217\u7b7e\u7ea6\u5c42\u6570", "3430fd0e-b361-4667-8efc-a65a745145d6")
                .contains(ms175FeeItemEntity.getTID());
    }

    /**
     * Starts this screen from a fragment with request code 0. onSave sets RESULT_OK before
     * finishing, so the caller can detect a saved agreement.
     */
    public static void startActivityForResult(BaseFragment fragment, String workTypeKey, String customerId, String customerName, String customerPhone) {
        Intent intent = new Intent(fragment.getContext(), FeeAddActivity.class);
        intent.putExtra(INTENT_EXTRA_KEY_STR_WORK_TYPE_KEY, workTypeKey);
        intent.putExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_ID, customerId);
        intent.putExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_NAME, customerName);
        intent.putExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_PHONE, customerPhone);
        fragment.startActivityForResult(intent, 0);
    }

    @NonNull
    private String getContactorPhoneOrTel() {
        // Lookup order: cached value, the intent phone extra, then the customer's stored contact.
        // Each miss falls through, and a final miss caches "".
        if (mContactorPhoneOrTel != null) return mContactorPhoneOrTel;
        mContactorPhoneOrTel = getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_PHONE);
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(mContactorPhoneOrTel)) {
            return mContactorPhoneOrTel;
        }
        CustomerEntity customerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(getCustomerId());
        if (customerEntity == null) {
            return mContactorPhoneOrTel = "";
        }
        mContactorPhoneOrTel = customerEntity.getContactorPhoneOrTel();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(mContactorPhoneOrTel)) {
            return mContactorPhoneOrTel;
        }
        return mContactorPhoneOrTel = "";
    }

    @NonNull
    public List<KeyValueEntity> getPinXiangList(String pinXiangId) {
        // Joins PinXiang product rows to enabled, undeleted C402 tree keys. The result pairs each
        // ProductBelongKey with its display value. An unknown PinXiang ID gives an empty list.
        return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs("select rs204.ProductBelongKey, scm05.[Value]\n" +
                "from rs204_pinxiang_product rs204\n" +
                "         inner join scm05_lesseetreekey scm05\n" +
                "                    on scm05.[Key] = rs204.ProductBelongKey\n" +
                "                        and scm05.IsDelete = 0\n" +
                "                        and scm05.IsEnabled = 1\n" +
                "                        and scm05.CodeCategory = 'C402'\n" +
                "where rs204.IsDelete = 0\n" +
                "  and rs204.PinXiangID = ?1"
                , new String[] { pinXiangId }));
    }

    protected KeyValueEntity getCustomerChannel() {
        if (mCustomerChannel == null) {
            // Cached after the first lookup. A null result is not cached, so the DAO is asked
            // again on the next call.
            mCustomerChannel = CustomerEntity.CustomerDao.getChannelKeyAndNameByCustomerId(getCustomerId());
        }
        return mCustomerChannel;
    }

    protected String getCustomerId() {
        return getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_ID);
    }

    protected String getCustomerName() {
        return getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_CUSTOMER_NAME);
    }

    @Nullable
    protected String getWorkTypeKey() {
        return getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_WORK_TYPE_KEY);
    }

    /**
     * Turns a "yyyy-MM-dd" label into the DB timestamp pattern at midnight, so a label
     * "yyyy-MM-dd" becomes "yyyy-MM-dd 00:00:00 000". A blank or malformed label throws
     * ParseException, which callers must handle.
     */
    protected String getDBDate(int textViewId) throws ParseException {
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",
                DateTimeUtils.parse("yyyy-MM-dd", getTextView(textViewId).getText()));
    }

    private CharSequence getFeeNumber() {
        return VSfaConfig.getSerialNumber();
    }

    /**
     * 按向下取整保留指定的小数位数
     */
    protected String NumberFormatUtils_getRoundPoint(Object value, int digits) {
        // ROUND_DOWN truncates toward zero. With 2 digits, 2.789 becomes "2.78" and -1.555 becomes
        // "-1.55". toPlainString avoids exponent notation, and null or unparsable input becomes 0
        // at the requested scale.
        return Utils.obj2BigDecimal(value, 0d).setScale(digits, BigDecimal.ROUND_DOWN).toPlainString();
    }

    private String getDanJiXiShu淡季系数() {
        // The counter holds a percentage, so a counter value of 50 gives the ratio string "0.50",
        // which is stored as OffSeasonRatio.
        double count = getEdtXiShu().getCount();
        return NumberFormatUtils.getRoundPoint(count / 100.0, 2);
    }

    protected JML164_FeeAgreementDtlExtEntity getJML164_FeeAgreementDtlExtEntity() {
        // These getters return null until mInnerState exists. It is created only in
        // onSaveInstanceState or onRestoreInstanceState, so on a fresh screen they return null.
        if (mInnerState == null) return null;
        return mInnerState.getJML164_FeeAgreementDtlExtEntity();
    }

    protected MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        if (mInnerState == null) return null;
        return mInnerState.getMS174_FeeAgreementEntity();
    }

    protected List<MS184_AssetEntity> getMS184_AssetEntityList() {
        if (mInnerState == null) return null;
        return mInnerState.getMS184_AssetEntityList();
    }

    @Nullable
    protected List<TS266_FeeAgreementDtlEntity> getTS266_FeeAgreementDtlEntityList() {
        if (mInnerState == null) return null;
        return mInnerState.getTS266_FeeAgreementDtlEntityList();
    }

    protected List<TS68_FeeAgreementDtlEntity> getTS68_FeeAgreementDtlEntityList() {
        if (mInnerState == null) return null;
        return mInnerState.getTS68_FeeAgreementDtlEntityList();
    }

    protected List<TS70_FeeExChangeDtlEntity> getTS70_FeeExChangeDtlEntityList() {
        if (mInnerState == null) return null;
        return mInnerState.getTS70_FeeExChangeDtlEntityList();
    }

    @NonNull
    protected List<String> getTheSameFeeFlagItemFeeIdListInValidDate() throws ParseException {
        // Asks for fee items already signed under the same fee tag whose dates overlap the chosen
        // range. Any match blocks item selection and save. Throws if either date label cannot be
        // parsed.
        return MS175_FeeItemEntity.DAO.getTheSameFeeFlagItemFeeIdListInValidDateForJMLMP(getCustomerId(),
                getDBDate(R.id.txvFeeStartDate), getDBDate(R.id.txvFeeEndDate), getSelectedFeeFlagKey());
    }

    protected boolean isHadTheSameItemInValidDate(String customerId, String feeItemId, String startDate, String endDate, String feeFlagKey) {
        return MS175_FeeItemEntity.DAO.isHadTheSameItemInValidDateForJMLYP(customerId, feeItemId, startDate, endDate, feeFlagKey);
    }

    private boolean isEnable陈列费兑换方式(MS175_FeeItemEntity ms175FeeItemEntity) {
        // All three must hold: the main-server switch, the 冰柜陈列 group membership, and the asset
        // flag.
        return CM01_LesseeCM.getBoolOnlyFromMainServer("Enable\u9648\u5217\u8d39\u5151\u6362\u65b9\u5f0f")
                && is费用协议冰柜陈列(ms175FeeItemEntity)
                && ms175FeeItemEntity.isAsset();
    }

    private View getAssetLayout() {
        // The asset panel sits behind a ViewStub and is inflated on first use only. Callers check
        // mLayoutAsset for null when they only want to hide the panel, so that hiding never
        // inflates it.
        if (mLayoutAsset == null) {
            mLayoutAsset = ((ViewStub) getView(R.id.layoutAsset)).inflate();
        }
        return mLayoutAsset;
    }

    private void checkBeforeSave(Runnable onOk) {
        // Shared gate for next step and save. It does nothing once the activity is finishing, and
        // onOk runs only after every check passes.
        if (isFinishing()) return;
        if (!checkIsOk()) return;
        onOk.run();
    }

    /**
     * Checks run in order and stop at the first failure, each showing its own message: fee number,
     * dealer chosen, dealer ID, both dates, fee tag and date rules, each fee item's values, then
     * the season ratio range. Any exception is shown in an error box and counts as a failure.
     */
    protected boolean checkIsOk() {
        try {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtFeeNumber).getText())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1122));
                return false;
            }
            if (mSelectedDealerInfo == null) {
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1428));
                return false;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedDealerInfo.getDealerID())) {
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1617));
                return false;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeStartDate).getText())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1230));
                return false;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeEndDate).getText())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1455));
                return false;
            }
            if (!checkFeeFlagIsValid()) return false;
            if (!CheckFeeItemIsValid()) return false;
            return !initView_淡旺季系数_checkIsInvalid();
        } catch (Exception ex) {
            LogEx.e(TAG, "checkIsOk", ex);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1108), TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
            return false;
        }
    }

    /**
     * Returns true when there is an error, the reverse of the check* methods. It flags an end
     * before the start, or an end after the latest effect date configured for the fee tag.
     */
    private boolean checkDateIsHadError() {
        try {
            Calendar startDateCalendar = VSfaInnerClock.getCurrentCalendar();
            startDateCalendar.setTime(VSfaInnerClock.parseDBDateTimeAsDate(getDBDate(R.id.txvFeeStartDate)));
            Calendar endDateCalendar = VSfaInnerClock.getCurrentCalendar();
            endDateCalendar.setTime(VSfaInnerClock.parseDBDateTimeAsDate(getDBDate(R.id.txvFeeEndDate)));
            // Both calendars come from the DB strings at midnight, so an end date equal to the
            // start date is accepted.
            if (endDateCalendar.before(startDateCalendar)) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1452));
                return true;
            }
            Calendar maxEffectDate = TS290_FeeTagAttrEntity.DAO.getMaxEffectDateByFlag(getSelectedFeeFlagKey());
            if (maxEffectDate != null) {
                if (endDateCalendar.after(maxEffectDate)) {
                    MessageUtils.showOkMessageBox(mContext, "", TextUtils.getString(R.string.h1126) + DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", maxEffectDate));
                    return true;
                }
            }
            return false;
        } catch (ParseException ex) {
            LogEx.w(getClass().getSimpleName(), "checkDateIsHadError日期检查出现未知异常", ex);
            ToastEx.makeTextAndShowLong("日期检查出现未知异常:" + ex.getMessage());
            return true;
        }
    }
    /**
     * Compares each month's count with DuiXianEntity.getMaxCount and stops at the first month
     * above it, showing that month and the limit. Unlike the other checks, refreshDuiXianPlan
     * calls it and ignores the result.
     */
    private boolean checkDuiXianProductCountIsValid() {
        if (!isEnableFeeLimitDuiXianProductMaxCount()) {
            return true;
        }
        for (DuiXianEntity duiXianEntity : mDuiXianPlanList) {
            double maxCount = duiXianEntity.getMaxCount().doubleValue();
            double duiXianCount = Utils.obj2double(mSelectedDuiXianMonthAndCountValueMap.get(duiXianEntity.Date), 0d);
            if (duiXianCount > maxCount) {
                ToastEx.show(duiXianEntity.Date + getString(R.string.info_large_duixian_count) + NumberFormatUtils_getRoundPoint(maxCount, 2));
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the date checks before the duplicate-tag check, because the duplicate query needs both
     * dates parsed. onFeeSelectItemClick calls it on its own, so it repeats the blank-date checks
     * that checkIsOk also makes, with different messages.
     */
    private boolean checkFeeFlagIsValid() {
        try {

            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeStartDate).getText())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1510));
                return false;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeEndDate).getText())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1517));
                return false;
            }
            if (checkDateIsHadError()) return false;

            List<String> sameFeeFlagItemFeeIdList = getTheSameFeeFlagItemFeeIdListInValidDate();
            // One HTML line per duplicate tag name, followed by a closing prompt, all shown in one
            // dialog; then the check fails.
            if (sameFeeFlagItemFeeIdList.size() > 0) {
                Map<String, String> sameFeeFlagKeyAndNameMap = MS175_FeeItemEntity.DAO.getSameFeeFlagKeyAndNameMapByFeeIdList(sameFeeFlagItemFeeIdList);
                StringBuilder errorMsg = new StringBuilder();
                for (Map.Entry<String, String> item : sameFeeFlagKeyAndNameMap.entrySet()) {
                    errorMsg.append("<font color=\"#787878\">重复的陈列标签:</font>");
                    errorMsg.append("<font color=\"#323232\">");
                    errorMsg.append(item.getValue());
                    errorMsg.append("</font><br/>");
                }
                errorMsg.append("<br/><font color=\"#323232\">请重新选择日期</font>");
                MessageUtils.showOkMessageBox(mActivity, TextUtils.getString(R.string.h1095), Html.fromHtml(errorMsg.toString()));
                return false;
            }
            return true;
        } catch (Exception ex) {
            LogEx.e(TAG, "checkFeeFlagIsValid", ex);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1106), TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
            return false;
        }
    }

    /**
     * Counts plan months inclusively by year and month only. A start in month 11 and an end in
     * month 2 of the next year gives 1*12 + (2-11) + 1 = 4. The finally block rebuilds the plan
     * even on blank dates, a reversed range or an exception; those paths leave the count at 0 and
     * so empty the plan.
     */
    protected void computeDuiXianCount() {
        mMaxExchangeCount = 0;
        Calendar startDateCalendar = VSfaInnerClock.getCurrentCalendar();
        try {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeStartDate))
                    || TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeEndDate))) {
                return;
            }
            startDateCalendar.setTime(VSfaInnerClock.parseDBDateTimeAsDate(getDBDate(R.id.txvFeeStartDate)));
            Calendar endDateCalendar = VSfaInnerClock.getCurrentCalendar();
            endDateCalendar.setTime(VSfaInnerClock.parseDBDateTimeAsDate(getDBDate(R.id.txvFeeEndDate)));
            if (endDateCalendar.before(startDateCalendar)) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1452));
                // Clears the end date so a reversed range cannot stay on screen. The user must
                // pick the end date again.
                getTextView(R.id.txvFeeEndDate).setText(null);
                return;
            }
            mMaxExchangeCount = (endDateCalendar.get(Calendar.YEAR) - startDateCalendar.get(Calendar.YEAR)) * 12
                    + (endDateCalendar.get(Calendar.MONTH) - startDateCalendar.get(Calendar.MONTH)) + 1;
        } catch (Exception ex) {
            LogEx.e(TAG, ex);
        } finally {
            computeDuiXianList(startDateCalendar);
        }
    }

    /**
     * Builds entries with Index 1..mMaxExchangeCount, each with its month label, then recomputes
     * the monthly counts.
     */
    protected void computeDuiXianList(Calendar startDateCalendar) {
        mDuiXianPlanList.clear();
        for (int i = 1; i <= mMaxExchangeCount; i++) {
            DuiXianEntity item = new DuiXianEntity();
            item.Index = i;
            item.Date = computeDuiXianList_getDuiXianDateByIndex(i, startDateCalendar);
            mDuiXianPlanList.add(item);
        }
        refreshDuiXianPlan();
    }

    /**
     * Starts that fall on day 25 or later push every plan month forward by one. Index 1 maps to
     * the start month when the start day is 10, and to the month after when the start day is 26.
     * Cloning keeps the shared start calendar unchanged.
     */
    private String computeDuiXianList_getDuiXianDateByIndex(int index, Calendar startDateCalendar) {
        try {
            Calendar calendar = (Calendar) startDateCalendar.clone();
            //25号及以后开始的协议从下个月开始兑现
            if (startDateCalendar.get(Calendar.DAY_OF_MONTH) >= 25) {
                calendar.add(Calendar.MONTH, index);
            } else {
                calendar.add(Calendar.MONTH, index - 1);
            }
            return DateTimeUtils.getFormatedDateTime("yyyy-MM", calendar);
        } catch (Exception ex) {
            LogEx.e(TAG, ex);
            return "";
        }
    }

    //region vInitialize|初始化

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must come first: initView and the entry checks read isLocalCustomer and the
        // work type flag it sets.
        initData();
        initView();
        onCreate_checkIsCanAdd();
    }

    /**
     * Entry gate, run after the UI is built. A customer with no channel is refused. A local new
     * customer (MS07 StatusKey '01') is allowed only for work type "04" (no further check) or "02"
     * (dealer taken from the current account). Every other case goes through the online fee check,
     * which calls onCreate_checkIsCanAdd_offline on success.
     */
    protected void onCreate_checkIsCanAdd() {
        if (getChannelKeyAndName() == null) {
            LogEx.w(TAG, "\u65e0\u6cd5\u7ee7\u7eed", "\u65e0\u6cd5\u83b7\u53d6\u95e8\u5e97\u6240\u5c5e\u6e20\u9053", "cusId=", getCustomerId());
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1086), "\u65e0\u6cd5\u83b7\u53d6\u95e8\u5e97\u6240\u5c5e\u6e20\u9053", true);
            return;
        }
        if (isLocalCustomer && onCreate_checkIsCanAdd_offline_isNewCustomer()) {
            String workTypeKey = getWorkTypeKey();
            if ("04".equals(workTypeKey)) {
                return;
            }
            if ("02".equals(workTypeKey)) {
                onCreate_checkIsCanAdd_offline_LocalMode();
                return;
            }
            LogEx.w(TAG, "\u65e0\u6cd5\u7ee7\u7eed", "\u4ec5\u7ebf\u8def\u62dc\u8bbf\u548c\u94fa\u8d27\u5141\u8bb8\u65b0\u589e\u7f51\u70b9\u7b7e\u7ea6\u534f\u8bae");
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1086), TextUtils.getString(R.string.h1169), true);
            return;
        }
        onCreate_checkIsCanAdd_online(this::onCreate_checkIsCanAdd_offline);
    }

    /**
     * For local customers the dealer comes from the current account. Otherwise it loads the
     * selectable dealers and shows an error only when none are found. A non-empty result simply
     * returns here, and the user picks a dealer later from the block label.
     */
    protected void onCreate_checkIsCanAdd_offline() {
        if (isLocalCustomer) {
            onCreate_checkIsCanAdd_offline_LocalMode();
            return;
        }
        requestDealerIdAndNameMapAsync(dealerIdAndInfoMap -> {
            if (dealerIdAndInfoMap != null && !dealerIdAndInfoMap.isEmpty()) return;
            LogEx.w(TAG, "\u65e0\u6cd5\u7ee7\u7eed", "\u8be5\u7f51\u70b9\u672a\u5206\u914d\u7247\u533a\u6216\u8d1f\u8d23\u4eba\uff0c\u8bf7\u5206\u914d\u4e0a\u7247\u533a\u53ca\u8d1f\u8d23\u4eba", "getBlockListFromApi Empty");
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1086), TextUtils.getString(R.string.h1226), true);
        });
    }

    private void onCreate_checkIsCanAdd_offline_LocalMode() {
        // The block and then its dealer are looked up for the current account, and a missing one
        // stops with its own error. When both exist, the combination becomes the preselected
        // dealer, shown in the block label.
        KeyValueEntity blockIdAndName = RS124_Block_AccountEntity.DAO.getCurrentAccountBlockIdAndName();
        if (blockIdAndName == null) {
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1086), TextUtils.getString(R.string.h1200), true);
            return;
        }
        KeyValueEntity dealerIdAndName = RS124_Block_AccountEntity.DAO.getCurrentAccountBlockDealerIDAndName();
        if (dealerIdAndName == null) {
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1086), TextUtils.getString(R.string.h1201), true);
            return;
        }
        mSelectedDealerInfo = new DealerInfo(new FeeManager.CustomerBlockInfo(blockIdAndName, dealerIdAndName));
        getTextView(R.id.txvBlock).setText(mSelectedDealerInfo.getDisplayName());
    }

    private boolean onCreate_checkIsCanAdd_offline_isNewCustomer() {
        // A customer counts as new when an undeleted MS07 row with StatusKey '01' exists for its
        // TID.
        return DBHelper.getIntByArgs("select count(0)\n" +
                "from MS07_Customer\n" +
                "where IsDelete = 0\n" +
                "  and StatusKey = '01'\n" +
                "  and tid = ?1", new String[] { getCustomerId() }) > 0;
    }

    protected void onCreate_checkIsCanAdd_online(Runnable onOk) {
        LogEx.d(TAG, "WebApi4FeeCheck", "isLocalCustomer=", isLocalCustomer, "isFromWorkTypeKey_04_检核=", isFromWorkTypeKey_04_检核);
        // WebApi4FeeCheck runs the check for this customer. Failures show an error box with the
        // exception message, or "ex=null" when there is none. onOk runs when the check passes.
        WebApi4FeeCheck.execute(this, getCustomerId(), null, TAG,
                ex -> MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1086), ex == null ? "ex=null" : ex.getMessage(), true),
                onOk);
    }

    /**
     * 初始化数据
     */
    protected void initData() {
        isFromWorkTypeKey_04_检核 = "04".equals(getWorkTypeKey());
        isLocalCustomer = CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerId());
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // Order matters: the title bar and photo grid are needed by the button and photo handlers.
        // initView_DateInput builds the plan before the fee item list and the ratio counter call
        // refreshDuiXianPlan.
        setContentView(R.layout.work_fee_add_jml2);
        initView_TitleBar();
        initView_PicList();
        getTextView(R.id.edtFeeNumber).setText(getFeeNumber());
        getTextView(R.id.txvFeeFlag).setText(getSelectedFeeFlagName());
        initView_Block();
        initView_DateInput();//日期选择,日期,计算兑现计划数量
        initView_ListView_FeiYongXingShi();
        initView_ListView_DuiXianProduct();//兑现产品:全局多选1
        initView_淡旺季系数();
    }
    private void initView_Block() {
        // Shows the dealer chosen during the entry checks, if any.
        getTextView(R.id.txvBlock).setText(mSelectedDealerInfo==null?null:mSelectedDealerInfo.getDisplayName());
        getTextView(R.id.txvBlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local customers outside work type "04" keep the dealer set by the entry checks
                // and cannot change it.
                if (isLocalCustomer && !isFromWorkTypeKey_04_检核) {
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1469));
                    return;
                }
                requestDealerIdAndNameMapAsync(dealerIdAndInfoMap -> {
                    if (dealerIdAndInfoMap == null || dealerIdAndInfoMap.isEmpty()) return;
                    // Lists the merged dealers with the current one preselected; entries match by
                    // dealer ID. A pick with a blank dealer ID is rejected, so mSelectedDealerInfo
                    // never holds one from this path.
                    MessageUtils.showSingleChoiceListDialog(mActivity, TextUtils.getString(R.string.info_choose), new ArrayList<>(dealerIdAndInfoMap.values())
                            , mSelectedDealerInfo
                            , DealerInfo::getDisplayName
                            , (DealerInfo o1, DealerInfo o2) -> o1.getDealerID().equals(o2.getDealerID())
                            , selectedDealerInfo -> {
                                if (selectedDealerInfo == null) return;
                                if (TextUtils.isEmptyOrOnlyWhiteSpace(selectedDealerInfo.getDealerID())) {
                                    MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1086), TextUtils.getString(R.string.p1617), true);
                                    return;
                                }
                                mSelectedDealerInfo = selectedDealerInfo;
                                getTextView(R.id.txvBlock).setText(selectedDealerInfo.getDisplayName());
                            });
                });
            }
        });
    }
    private void initView_DateInput() {
        View.OnClickListener showDateTimePicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker(v);
            }
        };
        // Defaults the range to today through one month later minus one day. A start on day 10
        // gives an end on day 9 of the next month. The plan is computed right away from these
        // defaults.
        getTextView(R.id.txvFeeStartDate).setText(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"));
        getTextView(R.id.txvFeeStartDate).setOnClickListener(showDateTimePicker);
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DATE,-1);
        getTextView(R.id.txvFeeEndDate).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar));
        getTextView(R.id.txvFeeEndDate).setOnClickListener(showDateTimePicker);
        computeDuiXianCount();
    }
    private void showDateTimePicker(View view) {
        new DateTimePicker2(this, new DateTimePicker2.OnDateTimePickedListener() {
            @Override
            public void onDateTimePicked(Calendar calendar, String calendarString) {
                // The same rules apply to whichever label was tapped, start or end. The date may
                // not be earlier than today minus the configured number of days (default 7), nor
                // later than the first selected fee item's MaxEndDate. A rejected pick reopens the
                // picker.
                int beforeDayCount = CM01_LesseeCM.getIntOnlyFromMainServer("协议开始日期最多为当前日期向前推的天数", 7);
                Calendar beforeDayMinCalendar = InnerClock.getCurrentCalendarAndOnlyDate();
                beforeDayMinCalendar.add(Calendar.DAY_OF_YEAR, -beforeDayCount);
                if (calendar.before(beforeDayMinCalendar)) {
                    ToastEx.makeTextAndShowShort("开始日期最多为" + beforeDayCount + "天前");
                    showDateTimePicker(view);
                    return;
                }
                MS175_FeeItemEntity mSelectedFeeItem = getSelectedFeeItem();
                if (mSelectedFeeItem != null) {
                    Calendar endDate = mSelectedFeeItem.getConfigObject().getMaxEndDate();
                    if (endDate != null && calendar.after(endDate)) {
                        ToastEx.show(String.format(TextUtils.getString(R.string.p1453), DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", endDate)));
                        showDateTimePicker(view);
                        return;
                    }
                }
                ((TextView) view).setText(calendarString);
                // An accepted date rebuilds the month count and the plan.
                computeDuiXianCount();
            }
        }).setCalendarStringPattern("yyyy-MM-dd")
                .setCalendarStringValue(((TextView) view).getText())
                .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                .show();
    }
    private void initView_ListView_FeiYongXingShi() {
        getTextView(R.id.txvFeeSelectItem).setOnClickListener(new View.OnClickListener() {//选择任务配置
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
            public boolean onTreeNodeClick(NLevelRecyclerTreeView parent, NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
                return true;//禁用收缩
            }
        });
        // Each change to the count map updates the total-items label. A change to the DuiXian
        // count map updates its total and rebuilds the plan.
        mFeeItemIdAndCountValueMap.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                initView_ListView_FeiYongXingShi_refreshTotalCount();
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
        mFeeItemIdAndDuiXianCountValueMap.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                initView_ListView_FeiYongXingShi_refreshTotalDuiXianCount();
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
    }
    /**
     * Sums every value in the count map, including entries for items no longer selected.
     * obj2BigDecimal turns blank text into zero before the sum.
     */
    private void initView_ListView_FeiYongXingShi_refreshTotalCount() {
        BigDecimal totalCount = BigDecimal.ZERO;
        for (String item : mFeeItemIdAndCountValueMap.values()) {
            totalCount = totalCount.add(Utils.obj2BigDecimal(item));
        }
        getTextView(R.id.txvOrderTotal).setText(NumberUtils.getInt(totalCount)+"(项)");
    }
    private void initView_ListView_FeiYongXingShi_refreshTotalDuiXianCount() {
        // Unlike the items total, this total covers only currently selected items, through
        // getTotalDuiXianCount.
        getTextView(R.id.txvPaySumTotal).setText(NumberUtils.getInt(getTotalDuiXianCount())+"(件)");
        refreshDuiXianPlan();
    }
    /**
     * For each selected item: the count must be above 0, at least MinCount when that is set, a
     * whole multiple of Factor when that is set, and the end date must not pass the item's
     * MaxEndDate. With Factor 4, a count of 8 passes and 6 fails with remainder 2. An empty
     * selection skips the loop and fails afterwards.
     */
    private boolean CheckFeeItemIsValid() throws ParseException {
        for (NLevelRecyclerTreeView.NLevelTreeNode item : mSelectedFeeItemList) {
            MS175_FeeItemEntity feeItem = (MS175_FeeItemEntity) item.getTag();
            String feeItemId = feeItem.getTID();
            double count = Utils.obj2double(mFeeItemIdAndCountValueMap.get(feeItemId), 0d);
            if (count <= 0) {
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1006), feeItem.getFeeItemName()));
                return false;
            }
            double minCount = Utils.obj2double(feeItem.getMinCount(), 0d);
            if (minCount > 0) {
                if (count < minCount) {
                    ToastEx.showLong(String.format(TextUtils.getString(R.string.p1008), feeItem.getFeeItemName(), feeItem.getMinCount()));
                    return false;
                }
            }
            BigDecimal factor = Utils.obj2BigDecimal(feeItem.getFactor(), 0d);
            if (factor.doubleValue() > 0) {
                if (BigDecimal.valueOf(count).remainder(factor).compareTo(BigDecimal.ZERO) != 0) {
                    ToastEx.showLong(String.format(TextUtils.getString(R.string.p1010), feeItem.getFeeItemName(), feeItem.getFactor()));
                    return false;
                }
            }
            //region 判断日期范围
            Calendar endDateCalendar = feeItem.getConfigObject().getMaxEndDate();
            if (endDateCalendar != null) {
                Calendar currentSelectedEndCalendar = VSfaInnerClock.parseDBDateTimeAsCalendar(getDBDate(R.id.txvFeeEndDate));
                if (currentSelectedEndCalendar.after(endDateCalendar)) {
                    ToastEx.show(String.format(TextUtils.getString(R.string.p1453), DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", endDateCalendar)));
                    return false;
                }
            }
            //endregion
        }
        if (mSelectedFeeItemList.isEmpty()) {
            ToastEx.showLong(TextUtils.getString(R.string.p1600));
            return false;
        }
        return true;
    }
    private NLevelRecyclerTreeView.NLevelTreeNodeAdapter initView_ListView_FeiYongXingShi_getAdapter() {
        // The adapter renders mSelectedFeeItemList directly, so callers change the list and then
        // call refresh.
        return new NLevelRecyclerTreeView.NLevelTreeNodeAdapter(this, mSelectedFeeItemList) {

            @Override
            public void convertView(BaseAdapterEx3.ViewHolder viewHolder, final NLevelRecyclerTreeView.NLevelTreeNode data, final int position) {
                final MS175_FeeItemEntity ms175FeeItemEntity = (MS175_FeeItemEntity) data.getTag();
                viewHolder.getTextView(R.id.txvName).setText(ms175FeeItemEntity.getFeeItemName());
                // Each row binds its count and its DuiXian count. The delete, position and 冰柜陈列
                // helpers below take the same holder and entity.
                convertView_MS175_FeeItemEntity_Count(viewHolder, ms175FeeItemEntity);
                convertView_MS175_FeeItemEntity_DuiXianCount(viewHolder, ms175FeeItemEntity);//配置件数
            }

            private void convertView_MS175_FeeItemEntity_Count(BaseAdapterEx3.ViewHolder viewHolder, final MS175_FeeItemEntity ms175FeeItemEntity) {
                viewHolder.getTextView(R.id.txvUnit).setText(String.format("(%s)", ms175FeeItemEntity.getUnit()));
                final int fraction = ms175FeeItemEntity.getDigitsAsNumber();
                ((EditTextEx) viewHolder.getView(R.id.edtCount)).setDecimalPlaces(fraction);

                // Integer items get a number-only keyboard; items with decimals also allow a
                // decimal point. setDecimalPlaces limits the digits typed.
                if (fraction == 0) {
                    ((EditTextEx) viewHolder.getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_number);
                    ((EditTextEx) viewHolder.getView(R.id.edtCount)).setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {
                    ((EditTextEx) viewHolder.getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_decimal);
                    ((EditTextEx) viewHolder.getView(R.id.edtCount)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                // A stored value is truncated to the item's digits before binding, so with 0
                // digits "2.7" becomes "2". Blank values are left as they are.
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(mFeeItemIdAndCountValueMap.get(ms175FeeItemEntity.getTID()))) {
                    mFeeItemIdAndCountValueMap.put(ms175FeeItemEntity.getTID(), NumberFormatUtils_getRoundPoint(mFeeItemIdAndCountValueMap.get(ms175FeeItemEntity.getTID()), fraction));
                }
                initEditTextChangedListener_KeyWithMS175_FeeItemId(ms175FeeItemEntity, mFeeItemIdAndCountValueMap, (EditText) viewHolder.getView(R.id.edtCount));
                viewHolder.getView(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The minus button stops at zero: from 0 the result would be -1, so the
                        // field keeps its value. Plus has no upper limit.
                        BigDecimal count = Utils.obj2BigDecimal(viewHolder.getView(R.id.edtCount), 0d).subtract(BigDecimal.ONE);
                        if (count.doubleValue() >= 0) {
                            ((EditTextEx) viewHolder.getView(R.id.edtCount)).setText(NumberFormatUtils_getRoundPoint(count, fraction));
                        }
                    }
                });
                viewHolder.getView(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BigDecimal count = Utils.obj2BigDecimal(viewHolder.getView(R.id.edtCount), 0d).add(BigDecimal.ONE);
                        ((EditTextEx) viewHolder.getView(R.id.edtCount)).setText(NumberFormatUtils_getRoundPoint(count, fraction));
                    }
                });
            }

            // Deleting clears the whole selection and every per-item map, not just this item. It
            // also empties the month maps and hides the asset panel only when it was already
            // inflated.
            private void convertView_MS175_FeeItemEntity_Delete(BaseAdapterEx3.ViewHolder viewHolder, final MS175_FeeItemEntity ms175FeeItemEntity) {
                viewHolder.getView(R.id.imgDelete).setOnClickListener(new View.OnClickListener() {//执行删除业务
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(ms175FeeItemEntity.getFeeItemName())
                                .setCancelable(true)
                                .setMessage(TextUtils.getString(R.string.f1041))
                                .setNegativeButton(R.string.label_cancel, null)
                                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        mSelectedFeeItemList.clear();
                                        mFeeItemIdAndCountValueMap.clear();
                                        mFeeItemIdAndRemarkValueMap.clear();
                                        mFeeItemIdAndPositionInfoValueMap.clear();
                                        mAdapterFeiYongXingShi.refresh();
                                        mSelectedDuiXianMonthAndCountValueMap.clear();
                                        mSelectedDuiXianMonthAndStandardCountValueMap.clear();
                                        refreshDuiXianPlan();
                                        if (mLayoutAsset != null) {
                                            getAssetLayout().setVisibility(View.GONE);
                                        }
                                    }
                                })
                                .create()
                                .show();
                    }
                });
            }

            // DuiXian counts are whole pieces. The put stores "0" for an item with no entry yet,
            // so each bound item has a value when totals are summed.
            private void convertView_MS175_FeeItemEntity_DuiXianCount(BaseAdapterEx3.ViewHolder viewHolder, final MS175_FeeItemEntity ms175FeeItemEntity) {
                viewHolder.getTextView(R.id.tvUnit).setText(String.format("(%s)", "件"));

                ((EditTextEx) viewHolder.getView(R.id.etCount)).setHint(R.string.info_kpi_input_type_hint_number);
                ((EditTextEx) viewHolder.getView(R.id.etCount)).setInputType(InputType.TYPE_CLASS_NUMBER);
                mFeeItemIdAndDuiXianCountValueMap.put(ms175FeeItemEntity.getTID(), NumberFormatUtils_getRoundPoint(mFeeItemIdAndDuiXianCountValueMap.get(ms175FeeItemEntity.getTID()), 0));
                initEditTextChangedListener_KeyWithMS175_FeeItemId(ms175FeeItemEntity, mFeeItemIdAndDuiXianCountValueMap, (EditText) viewHolder.getView(R.id.etCount));
                viewHolder.getView(R.id.btn1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BigDecimal count = Utils.obj2BigDecimal(viewHolder.getView(R.id.etCount), 0d).subtract(BigDecimal.ONE);
                        if (count.doubleValue() >= 0) {
                            ((EditTextEx) viewHolder.getView(R.id.etCount)).setText(NumberFormatUtils_getRoundPoint(count, 0));
                        }
                    }
                });
                viewHolder.getView(R.id.btn2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BigDecimal count = Utils.obj2BigDecimal(viewHolder.getView(R.id.etCount), 0d).add(BigDecimal.ONE);
                        ((EditTextEx) viewHolder.getView(R.id.etCount)).setText(NumberFormatUtils_getRoundPoint(count, 0));
                    }
                });
            }

            // Offers only keys that are both listed on the fee item and present in the C254 key
            // table. Each missing list ends with its own error box. Choosing nothing removes the
            // stored position for the item and clears the label.
            private void convertView_MS175_FeeItemEntity_OnLocationDescClick(final BaseAdapterEx3.ViewHolder viewHolder, final MS175_FeeItemEntity ms175FeeItemEntity) {
                Map<String, String> positionDescKeyValues = SCM04_LesseeKey.getKeyValues("C254");
                if (positionDescKeyValues.size() == 0) {
                    MessageUtils.showErrorMessageBox(mContext, "SCM04.C254配置为空", "没有获取到有效的“位置描述列表”", false);
                    return;
                }
                List<String> positionDescKeyList = ms175FeeItemEntity.getPlaceInfoConfig();

                if (positionDescKeyList.isEmpty()) {
                    MessageUtils.showErrorMessageBox(
                            mContext
                            , ms175FeeItemEntity.getFeeItemName()
                            , TextUtils.getString(R.string.h1116)
                            , false);
                    return;
                }

                List<KeyValueEntity> positionDescKeyValueEntityList = new ArrayList<>();
                for (String key : positionDescKeyList) {
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(key) && positionDescKeyValues.containsKey(key))
                        positionDescKeyValueEntityList.add(new KeyValueEntity(key, positionDescKeyValues.get(key)));
                }
                if (positionDescKeyValueEntityList.isEmpty()) {
                    MessageUtils.showErrorMessageBox(mContext, ms175FeeItemEntity.getFeeItemName(),
                            TextUtils.getString(R.string.h1043), false);
                    return;
                }

                KeyValueEntity singleChoiceKeyValueEntity = mFeeItemIdAndPositionInfoValueMap.get(ms175FeeItemEntity.getTID());
                MessageUtils.showSingleChoiceListDialog(mContext
                        , "选择位置描述"
                        , positionDescKeyValueEntityList
                        , singleChoiceKeyValueEntity
                        , new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity o1, @NonNull KeyValueEntity o2) {
                                return o1.getKey().equals(o2.getKey());
                            }
                        }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                                if (selectedItem == null) {
                                    mFeeItemIdAndPositionInfoValueMap.remove(ms175FeeItemEntity.getTID());
                                    viewHolder.getTextView(R.id.txvFeeItemLocationDesc).setText(null);
                                } else {
                                    mFeeItemIdAndPositionInfoValueMap.put(ms175FeeItemEntity.getTID(), selectedItem);
                                    viewHolder.getTextView(R.id.txvFeeItemLocationDesc).setText(selectedItem.getValue());
                                }
                            }
                        });
            }

            // PaiMian input is shown for 冰柜陈列 items, and Ceng input only when
            // is费用协议冰柜陈列_NeedInput陈列签约层数 allows it. Both are hidden for other items, so recycled
            // rows do not keep stale inputs.
            private void convertView_MS175_FeeItemEntity_冰柜陈列(BaseAdapterEx3.ViewHolder viewHolder, final MS175_FeeItemEntity ms175FeeItemEntity) {
                if (is费用协议冰柜陈列(ms175FeeItemEntity)) {
                    viewHolder.getView(R.id.layout_PaiMian).setVisibility(View.VISIBLE);
                    convertView_MS175_FeeItemEntity_冰柜陈列_initView(ms175FeeItemEntity, viewHolder.getView(R.id.layout_PaiMian), mFeeItemIdAndPMCountValueMap);
                    if (is费用协议冰柜陈列_NeedInput陈列签约层数(ms175FeeItemEntity)) {
                        viewHolder.getView(R.id.layout_Ceng).setVisibility(View.VISIBLE);
                        convertView_MS175_FeeItemEntity_冰柜陈列_initView(ms175FeeItemEntity, viewHolder.getView(R.id.layout_Ceng), mFeeItemIdAndCengCountValueMap);
                    } else {
                        viewHolder.getView(R.id.layout_Ceng).setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.getView(R.id.layout_PaiMian).setVisibility(View.GONE);
                    viewHolder.getView(R.id.layout_Ceng).setVisibility(View.GONE);
                }
            }

            // Same counter pattern as the count field, but whole numbers only, and writing into
            // the map the caller passes in.
            private void convertView_MS175_FeeItemEntity_冰柜陈列_initView(final MS175_FeeItemEntity ms175FeeItemEntity, final View layout, final HashMapObservable<String, String> fromedItemIdAndCountValueMap) {
                final EditTextEx edtCount = (EditTextEx) layout.findViewById(R.id.edtCount);
                final int fraction = 0;
                edtCount.setDecimalPlaces(0);
                edtCount.setHint(R.string.info_kpi_input_type_hint_number);
                edtCount.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(fromedItemIdAndCountValueMap.get(ms175FeeItemEntity.getTID()))) {
                    fromedItemIdAndCountValueMap.put(ms175FeeItemEntity.getTID(), NumberFormatUtils_getRoundPoint(fromedItemIdAndCountValueMap.get(ms175FeeItemEntity.getTID()), 0));
                }
                initEditTextChangedListener_KeyWithMS175_FeeItemId(ms175FeeItemEntity, fromedItemIdAndCountValueMap, edtCount);
                layout.findViewById(R.id.btnMinus).setOnClickListener((v) -> {
                    final BigDecimal minus = BigDecimal.ONE;
                    BigDecimal count = Utils.obj2BigDecimal(edtCount, 0d).subtract(minus);
                    if (count.doubleValue() >= 0) {
                        edtCount.setText(NumberFormatUtils_getRoundPoint(count, 0));
                    }
                });
                layout.findViewById(R.id.btnPlus).setOnClickListener((v) -> {
                    BigDecimal count = Utils.obj2BigDecimal(edtCount, 0d).add(BigDecimal.ONE);
                    edtCount.setText(NumberFormatUtils_getRoundPoint(count, fraction));
                });
            }

            @Override
            @LayoutRes
            protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
                // Only top-level nodes have a row layout. A deeper node throws, so the list must
                // stay flat.
                if (treeNode.getLevel() == 0) {
                    return R.layout.work_fee_add_jml2_listitem_251204;
                }
                throw new RuntimeException();
            }

            // Rows are recycled, so one watcher is kept in the EditText tag and pointed at the new
            // item. It is detached before setText so that filling in the stored value does not
            // write back or refresh the plan, then reattached.
            private void initEditTextChangedListener_KeyWithMS175_FeeItemId(MS175_FeeItemEntity ms175FeeItemEntity, Map<String, String> idAndValueMap, EditText editText) {
                InnerTextWatcher_KeyWithMS175_FeeItemId textWatcher = (InnerTextWatcher_KeyWithMS175_FeeItemId) editText.getTag();
                if (textWatcher == null) {
                    textWatcher = new InnerTextWatcher_KeyWithMS175_FeeItemId();
                    editText.setTag(textWatcher);
                } else {
                    editText.removeTextChangedListener(textWatcher);
                }
                textWatcher.setMS175_FeeItemEntity(ms175FeeItemEntity);
                textWatcher.setIdAndValueMap(idAndValueMap);
                editText.setText(idAndValueMap.get(ms175FeeItemEntity.getTID()));
                editText.addTextChangedListener(textWatcher);
            }

            class InnerTextWatcher_KeyWithMS175_FeeItemId implements TextWatcher {

                private MS175_FeeItemEntity ms175FeeItemEntity;
                private Map<String, String> idAndValueMap;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Stores the raw text, including blanks, under the item's TID and rebuilds the
                    // plan on every keystroke.
                    idAndValueMap.put(ms175FeeItemEntity.getTID(), s.toString());
                    refreshDuiXianPlan();
                }

                public void setIdAndValueMap(Map<String, String> idAndValueMap) {
                    this.idAndValueMap = idAndValueMap;
                }

                public void setMS175_FeeItemEntity(MS175_FeeItemEntity ms175FeeItemEntity) {
                    this.ms175FeeItemEntity = ms175FeeItemEntity;
                }
            }
        };
    }
    private void initView_ListView_DuiXianProduct() {
        // When the fee tag offers exactly one product and none is chosen, that product is selected
        // without asking.
        if (mSelectedDuiXianProductList.isEmpty()&&getDuiXianProductItemList()!=null&&getDuiXianProductItemList().size()==1) {
            mSelectedDuiXianProductList.add(getDuiXianProductItemList().get(0));
        }
        getView(R.id.txvSelectDuiXianProduct).setVisibility(View.VISIBLE);
        getView(R.id.txvSelectDuiXianProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing replaces the selection, and choosing nothing empties it. Products match
                // by node ID.
                MessageUtils.showSingleChoiceListDialog(mContext, "添加兑现物品"
                        , getDuiXianProductItemList()
                        , mSelectedDuiXianProductList.isEmpty() ? null : mSelectedDuiXianProductList.get(0)
                        , new MessageUtils.OnItemDisplayListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull NLevelRecyclerTreeView.NLevelTreeNode selectedItem) {
                                return selectedItem.getName();
                            }
                        }, new MessageUtils.OnItemEqualsListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                            @Override
                            public boolean equals(@NonNull NLevelRecyclerTreeView.NLevelTreeNode o1, @NonNull NLevelRecyclerTreeView.NLevelTreeNode o2) {
                                return android.text.TextUtils.equals(o1.getID(), o2.getID());
                            }
                        }, new MessageUtils.OnSingleItemsSelectedListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable NLevelRecyclerTreeView.NLevelTreeNode selectedItem) {
                                mSelectedDuiXianProductList.clear();
                                if (selectedItem != null) {
                                    mSelectedDuiXianProductList.add(selectedItem);
                                }
                                mAdapterDuiXianProduct.refresh();
                            }
                        });
            }
        });
        RecyclerListView listView = (RecyclerListView) getView(R.id.lsvDuiXian);
        listView.setEmptyView(getView(R.id.ll_empty));
        listView.setAdapter(mAdapterDuiXianProduct = new BaseAdapterEx3<NLevelRecyclerTreeView.NLevelTreeNode>(
                mContext
                , R.layout.work_fee_add_jml2_duixian_product_listitem
                , mSelectedDuiXianProductList) {
            @Override
            public void convertView(@NonNull ViewHolder viewHolder, @NonNull NLevelRecyclerTreeView.NLevelTreeNode data) {
                final MS177_FeeProductEntity item = (MS177_FeeProductEntity) data.getTag();
                viewHolder.getTextView(R.id.txvName).setText(item.getProductName());
                // Both visibility and the click handler depend on the same switch, so without it a
                // product cannot be removed.
                viewHolder.getView(R.id.imgDelete).setVisibility(CM01_LesseeCM.isEnableJMLYPFeeChangeDuiXianProduct() ? View.VISIBLE : View.GONE);
                viewHolder.getView(R.id.imgDelete).setOnClickListener(!CM01_LesseeCM.isEnableJMLYPFeeChangeDuiXianProduct() ? null : new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(item.getProductName())
                                .setCancelable(true)
                                .setMessage(TextUtils.getString(R.string.f1041))
                                .setNegativeButton(R.string.label_cancel, null)
                                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        // Removing the product leaves the month counts alone.
                                        // onSave_getTS70_FeeExChangeDtlEntityList then returns an
                                        // empty list.
                                        mSelectedDuiXianProductList.remove(data);
                                        refresh();
                                    }
                                })
                                .create()
                                .show();
                    }
                });
                viewHolder.getTextView(R.id.txvPrice).setText(NumberFormatUtils.getPrice(item.getPrice()));
            }
        });
    }
    protected List<NLevelRecyclerTreeView.NLevelTreeNode> getDuiXianProductItemList() {
        if (mMS177_FeeProductEntityList == null) {
            // Loaded once per screen for the current fee tag. A null or empty result is cached as
            // an empty list, so the query is not repeated.
            List<MS177_FeeProductEntity> ms177FeeProductEntities = new MS177_FeeProductEntity.DAO(getApplicationContext()).getListByFeeTagKey(getSelectedFeeFlagKey());
            if (ms177FeeProductEntities == null || ms177FeeProductEntities.isEmpty()) {
                mMS177_FeeProductEntityList = new ArrayList<>();
            } else {
                mMS177_FeeProductEntityList = new ArrayList<>(ms177FeeProductEntities.size());
                for (MS177_FeeProductEntity item : ms177FeeProductEntities) {
                    mMS177_FeeProductEntityList.add(item.newTreeNode());
                }
            }
        }
        return mMS177_FeeProductEntityList;
    }

    protected List<MS177_FeeProductEntity> getDuiXianProductItemListFromDB() {
        return new MS177_FeeProductEntity.DAO(getApplicationContext()).getEnabledList();
    }
    protected String getSelectedFeeFlagKey() {
        if (mSelectedFeeFlagKey == null) {
            KeyValueEntity channelKeyAndName = getChannelKeyAndName();
            // Without a channel there is no fee tag. onCreate_checkIsCanAdd reports that case.
            if (channelKeyAndName == null) return null;
            List<String> feeTagKeyList = RS289_FeeTag_CusChannelEntity.DAO.getFeeTagKeyListByChannelKey(channelKeyAndName.getKey());
            // Takes the first tag configured for the channel. When there is none, the key stays
            // null and is looked up again on every call.
            mSelectedFeeFlagKey = feeTagKeyList.size() > 0 ? feeTagKeyList.get(0) : null;
            LogEx.i(TAG, "FeeFlagKey=", mSelectedFeeFlagKey, "list=", feeTagKeyList.size());
        }
        return mSelectedFeeFlagKey;
    }

    private String getSelectedFeeFlagName() {
        if (mSelectedFeeFlagName == null) {
            // Shows the C267 display name for the tag, or the raw key when no name exists.
            mSelectedFeeFlagName = TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(SCM04_LesseeKey.getKeyValues("C267").get(getSelectedFeeFlagKey()), getSelectedFeeFlagKey());
        }
        return mSelectedFeeFlagName;
    }

    @Nullable
    public KeyValueEntity getChannelKeyAndName() {
        if (mChannelKeyAndName == null) {
            mChannelKeyAndName = CustomerEntity.CustomerDao.getChannelKeyAndNameByCustomerId(getCustomerId());
            // A null result is not cached, so a missing channel triggers a fresh lookup on every
            // call.
            LogEx.i(TAG, "ChannelKeyAndName=", JsonUtils.toJson(mChannelKeyAndName));
        }
        return mChannelKeyAndName;
    }
    protected void initView_淡旺季系数() {
        // Bounds and default come from configuration (defaults 10, 100 and 50), with the second
        // server checked first. The default is set without notify, which avoids an early plan
        // rebuild.
        getEdtXiShu().setEnableMaxValueLimit(true);
        getEdtXiShu().setMinValue(CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("淡季费用系数最小值", 10));
        getEdtXiShu().setMaxValue(CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("淡季费用系数最大值", 100));
        getEdtXiShu().setCountNoNotify(CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("淡季费用系数默认值", 50));
        getEdtXiShu().setOnCountChangeListener((oldCount, newCount) -> {
            // Snaps to a multiple of 10 in the direction of the change. Going from 50 up to 55
            // gives 60 (but no more than the max); going down to 45 gives 40 (but no less than the
            // min). Values already on a multiple of 10 stay as they are.
            if (newCount % 10 != 0) {
                if (newCount > oldCount) {
                    getEdtXiShu().setCountNoNotify(Math.min(((newCount / 10) + 1) * 10, getEdtXiShu().getMaxValue()));
                } else {
                    getEdtXiShu().setCountNoNotify(Math.max(newCount / 10 * 10, getEdtXiShu().getMinValue()));
                }
            }
            refreshDuiXianPlan();
        });
    }

    /**
     * Returns true when there is a problem: a missing counter or a value outside min..max.
     */
    private boolean initView_淡旺季系数_checkIsInvalid() {
        if (getEdtXiShu() == null) {
            return true;
        }
        if (getEdtXiShu().getCount() < getEdtXiShu().getMinValue()) {
            ToastEx.makeTextAndShowShort("\u8d39\u7528\u7cfb\u6570\u4e0d\u80fd\u5c0f\u4e8e" + getEdtXiShu().getMinValue());
            return true;
        }
        if (getEdtXiShu().getCount() > getEdtXiShu().getMaxValue()) {
            ToastEx.makeTextAndShowShort("\u8d39\u7528\u7cfb\u6570\u4e0d\u80fd\u5927\u4e8e" + getEdtXiShu().getMaxValue());
            return true;
        }
        return false;
    }

    public CounterView getEdtXiShu() {
        // Looked up once by R.id.edtPosition and then cached.
        if (edtXiShu == null)
            edtXiShu = (CounterView) getView(R.id.edtPosition);
        return edtXiShu;
    }
    //endregion

    //region vEvents|事件

    /**
     * 返回按钮点击事件，显示对话框让用户确认是否退出当前界面。
     */
    @Override
    public void onBackPressed() {
        // Leaving needs an explicit "yes"; "no" only closes the dialog. A plain back press never
        // discards the entry silently.
        MessageUtils.showQuestionMessageBox(this
                , R.string.label_sure_back, R.string.answer_no
                , new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
                , R.string.answer_yes
                , new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    private void onFeeSelectItemClick() {
        // Blocks item choice while the dates are invalid or clash with an existing agreement under
        // the same tag.
        if (!checkFeeFlagIsValid()) return;

        MessageUtils.showMultiChoiceListDialog(mContext, "请选择陈列项目"
                , getFeeItemList()
                , mSelectedFeeItemList
                , new MessageUtils.OnItemDisplayListener<NLevelRecyclerTreeView.NLevelTreeNode>() {//自定义option样式
                    @Override
                    public CharSequence onItemDisplay(@NonNull NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
                        MS175_FeeItemEntity feeItem = (MS175_FeeItemEntity) treeNode.getTag();
                        SpannableStringBuilder educationKeyValue = new SpannableStringBuilder();
                        educationKeyValue.append(Html.fromHtml(String.format("<font color=\"#323232\"><b>%s</b></font>", feeItem.getFeeItemName())));
                        if(!TextUtils.isEmptyOrOnlyWhiteSpace(feeItem.getRemark())){
                            educationKeyValue.append(Html.fromHtml(String.format("<br/><font color=\"#787878\"><small>%s</small></font>", feeItem.getRemark())));
                        }
                        return educationKeyValue;
                    }
                }, new MessageUtils.OnItemEqualsListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                    @Override
                    public boolean equals(@NonNull NLevelRecyclerTreeView.NLevelTreeNode o1, @NonNull NLevelRecyclerTreeView.NLevelTreeNode o2) {
                        return android.text.TextUtils.equals(o1.getID(), o2.getID());
                    }
                }, new MessageUtils.OnMultiItemsSelectedListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                    @Override
                    public void OnMultiItemsSelected(@Nullable List<NLevelRecyclerTreeView.NLevelTreeNode> selectedItems) {
                        // The dialog result replaces the whole selection. Per-item maps keep
                        // entries for items that were deselected, but totals of DuiXian counts
                        // only see selected items.
                        mSelectedFeeItemList.clear();
                        if (selectedItems != null && selectedItems.size() > 0) {
                            mSelectedFeeItemList.addAll(selectedItems);
                        }
                        mAdapterFeiYongXingShi.refresh();
                        initView_ListView_FeiYongXingShi_refreshTotalDuiXianCount();
                    }
                });
    }

    /**
     * Attaches the TS122 standard to the entity, even when it is null, and rejects the item when
     * the standard is missing or its count is negative. A negative max count is only logged. An
     * accepted item is appended with count "1", and the asset panel is set up for it.
     */
    protected void onFeeItemSelected_checkIsHadTs122(@NonNull MS175_FeeItemEntity ms175FeeItemEntity) {
        TS122_FeeItemAmountEntity ts122FeeItemAmountEntity = new TS122_FeeItemAmountEntity.DAO(mContext).get4jmlypOnly(ms175FeeItemEntity.getTID(), getCustomerId());
        ms175FeeItemEntity.setTS122(ts122FeeItemAmountEntity);
        if (ts122FeeItemAmountEntity == null) {
            ToastEx.showLong(TextUtils.getString(R.string.p1314));
            LogEx.w(TAG, "\u65e0\u5bf9\u5e94\u534f\u8bae\u6807\u51c6\uff0c\u65e0\u6cd5\u9009\u62e9", ms175FeeItemEntity.getTID(), ms175FeeItemEntity.getFeeItemName());
            return;
        }
        if (ts122FeeItemAmountEntity.getStandardCount() < 0) {
            ToastEx.showLong(TextUtils.getString(R.string.p1321) + ts122FeeItemAmountEntity.getAmount());
            LogEx.w(TAG, "\u65e0\u6548\u7684\u6bcf\u6708\u6807\u51c6\u5151\u73b0\u6570\u91cf", ts122FeeItemAmountEntity.getAmount(), ms175FeeItemEntity.getTID(), ms175FeeItemEntity.getFeeItemName());
            return;
        }
        if (ts122FeeItemAmountEntity.getStandardMaxCount() < 0) {
            LogEx.w(TAG, "\u65e0\u6548\u7684\u6bcf\u6708\u6700\u9ad8\u53ef\u5151\u6362\u6570\u91cf", ts122FeeItemAmountEntity.getMaxAmount(), ms175FeeItemEntity.getTID(), ms175FeeItemEntity.getFeeItemName());
        }
        mSelectedFeeItemList.add(ms175FeeItemEntity.getTreeNode());
        mFeeItemIdAndCountValueMap.put(ms175FeeItemEntity.getTID(), "1");
        onFeeItemSelected_initAssetView(ms175FeeItemEntity);
    }

    protected void onFeeItemSelected_initAssetView(final MS175_FeeItemEntity ms175FeeItemEntity) {
        // Non-asset items hide the panel, but only when it was inflated before.
        if (!ms175FeeItemEntity.isAsset()) {
            if (mLayoutAsset != null) {
                getAssetLayout().setVisibility(View.GONE);
            }
            return;
        }
        getAssetLayout().setVisibility(View.VISIBLE);
        final EditTextEx edtCode = (EditTextEx) getAssetLayout().findViewById(R.id.edtCode);
        // Asset numbers are limited to the item's configured length as typed.
        edtCode.setMaxLength(ms175FeeItemEntity.getAssetNumberLength());
        final TextView btnAdd = (TextView) getAssetLayout().findViewById(R.id.btnAdd);
        final TextView btnSure = (TextView) getAssetLayout().findViewById(R.id.btnSure);
        final View layoutInput = getAssetLayout().findViewById(R.id.layoutInput);
        ((ListView) getAssetLayout().findViewById(R.id.listView)).setAdapter(mAssetCodeListAdapter = new BaseAdapterEx3<String>(mContext, R.layout.work_fee_add_jml2_asset_item, mAssetCodeList) {
            @Override
            public void convertView(@NonNull ViewHolder viewHolder, @NonNull final String item) {
                // Numbers rows by position in the list. A code appears once, so indexOf finds its
                // own row.
                viewHolder.getTextView(R.id.txvLabel).setText(String.format("%s. %s", mAssetCodeList.indexOf(item) + 1, item));
                viewHolder.getView(R.id.btnEditor).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The code being edited is kept in the field's tag; a null tag means "add
                        // new".
                        edtCode.setTag(item);
                        edtCode.setText(item);
                        edtCode.setSelection(item.length());
                        btnSure.setText(R.string.label_edit);
                        layoutInput.setVisibility(View.VISIBLE);
                    }
                });
                viewHolder.getView(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(R.string.label_delete)
                                .setMessage(item)
                                .setNegativeButton(net.fentalio.framework.R.string.label_No, null)
                                .setPositiveButton(net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        ToastEx.show(item + TextUtils.getString(R.string.info_had_deleted));
                                        mAssetCodeList.remove(item);
                                        mAssetCodeListAdapter.refresh();
                                    }
                                })
                                .show();
                    }
                });
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInput.setVisibility(View.VISIBLE);
            }
        });
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes are upper-cased before the blank, length and duplicate checks. Lengths 4
                // and 5 always pass the length check, and other lengths pass when they are no
                // longer than the item's asset number length.
                String code = edtCode.getText().toString().toUpperCase();
                if (TextUtils.isEmptyOrOnlyWhiteSpace(code)) {
                    ToastEx.show(TextUtils.getString(R.string.p1603));
                    return;
                }
                if (code.length() != 4 && code.length() != 5 && code.length() > ms175FeeItemEntity.getAssetNumberLength()) {
                    ToastEx.showLong(String.format(TextUtils.getString(R.string.p1605), ms175FeeItemEntity.getAssetNumberLength()));
                    return;
                }
                String oldCode = (String) edtCode.getTag();
                if (oldCode == null) {
                    if (mAssetCodeList.contains(code)) {
                        ToastEx.show(TextUtils.getString(R.string.p1604));
                        return;
                    }
                    mAssetCodeList.add(code);
                } else {
                    // Saving an unchanged code only closes the editor. Changing to a code that is
                    // already listed is refused.
                    if (mAssetCodeList.contains(code)) {
                        if (code.equals(oldCode)) {
                            resetCodeEditView();
                            return;
                        }
                        ToastEx.show(TextUtils.getString(R.string.p1604));
                        return;
                    }
                    // An edited code takes its old position. If the old code was deleted
                    // meanwhile, the new one is appended.
                    int index = mAssetCodeList.indexOf(oldCode);
                    if (index == -1) {
                        mAssetCodeList.add(code);
                    } else {
                        mAssetCodeList.remove(index);
                        mAssetCodeList.add(index, code);
                    }
                }
                mAssetCodeListAdapter.refresh();
                resetCodeEditView();
            }

            private void resetCodeEditView() {
                layoutInput.setVisibility(View.GONE);
                btnSure.setText(R.string.label_add_new);
                edtCode.setText(null);
                edtCode.setTag(null);
            }
        });
    }

    /**
     * Loaded once for the current fee tag. An empty or null result is cached as an empty list.
     */
    protected List<NLevelRecyclerTreeView.NLevelTreeNode> getFeeItemList() {
        if (mFeeItemEntityList != null) return mFeeItemEntityList;
        List<MS175_FeeItemEntity> ms175FeeItemEntities = new MS175_FeeItemEntity.DAO(this).getListByFeeTagKey(getSelectedFeeFlagKey());
        LogEx.i(TAG, "FeeItemList=", ms175FeeItemEntities == null ? -1 : ms175FeeItemEntities.size());
        if (ms175FeeItemEntities == null || ms175FeeItemEntities.size() <= 0) {
            return mFeeItemEntityList = new ArrayList<>();
        } else {
            mFeeItemEntityList = new ArrayList<>(ms175FeeItemEntities.size());
            for (MS175_FeeItemEntity item : ms175FeeItemEntities) {
                mFeeItemEntityList.add(item.getTreeNode());
            }
        }
        return mFeeItemEntityList;
    }

    /**
     * Index by TID over the cached fee items, used on restore to match saved TS68 rows back to
     * live entities.
     */
    protected Map<String, MS175_FeeItemEntity> getFeeItemIdAndEntityMap() {
        if (mFeeItemIdAndEntityMap != null) return mFeeItemIdAndEntityMap;
        mFeeItemIdAndEntityMap = new HashMap<>();
        if (getFeeItemList().isEmpty()) return mFeeItemIdAndEntityMap;
        for (NLevelRecyclerTreeView.NLevelTreeNode item : getFeeItemList()) {
            MS175_FeeItemEntity ms175FeeItemEntity = (MS175_FeeItemEntity) item.getTag();
            mFeeItemIdAndEntityMap.put(ms175FeeItemEntity.getTID(), ms175FeeItemEntity);
        }
        return mFeeItemIdAndEntityMap;
    }
    /**
     * Rows keep PinXiang counts in mSelectedPinXiangKeyAndCountMap. Every change rewrites the
     * selected fee item's count as the PinXiang total and rebuilds the plan. The section starts
     * hidden.
     */
    protected void initView_ListView_PinXiang() {
        final ListView listView = (ListView) getView(R.id.lsvPinXiang);
        listView.setAdapter(mAdapterPinXiang = new BaseAdapterEx3<KeyValueEntity>(mContext, R.layout.work_fee_add_jml2_pinxiang_listitem, mSelectedPinXiangList) {
            @Override
            public void convertView(@NonNull ViewHolder viewHolder, @NonNull final KeyValueEntity item) {
                viewHolder.getTextView(R.id.txvName).setText(item.getValue());
                viewHolder.getView(R.id.imgDelete).setOnClickListener(v -> {
                    mSelectedPinXiangList.remove(item);
                    mSelectedPinXiangKeyAndCountMap.remove(item.getKey());
                    // Removing a PinXiang clears the selected fee item's count; the total refresh
                    // right after writes it back as the remaining sum.
                    mFeeItemIdAndCountValueMap.remove(getSelectedFeeItem().getTID());
                    this.refresh();
                    initView_ListView_PinXiang_refreshFeeItemTotalCount();
                    refreshDuiXianPlan();
                });
                ((CounterView) viewHolder.getView(R.id.cvCount)).setOnCountChangeListener(null);
                ((CounterView) viewHolder.getView(R.id.cvCount)).setCountNoNotify(Utils.obj2int(mSelectedPinXiangKeyAndCountMap.get(TextUtils.valueOfNoNull(item.getKey()))));

                ((CounterView) viewHolder.getView(R.id.cvCount)).setOnCountChangeListener((oldCount, newCount) -> {
                    mSelectedPinXiangKeyAndCountMap.put(TextUtils.valueOfNoNull(item.getKey()), newCount+"");
                    initView_ListView_PinXiang_refreshFeeItemTotalCount();
                    refreshDuiXianPlan();
                });
            }
        });
        getView(R.id.btnAdd).setOnClickListener(v -> {
            // PinXiang choices depend on the dealer's PinXiang ID, so a dealer must be chosen
            // first.
            if (mSelectedDealerInfo == null) {
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1428));
                return;
            }
            if(getPinXiangList(mSelectedDealerInfo.getPinXiangID()).isEmpty()) {
                LogEx.w(TAG, "没有可供选择的品项","PinXiangId=", mSelectedDealerInfo.getPinXiangID());
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1491));
                return;
            }
            MessageUtils.showMultiChoiceListDialog(mContext, TextUtils.getString(R.string.info_choose)
                    , getPinXiangList(mSelectedDealerInfo.getPinXiangID())
                    , mSelectedPinXiangList
                    , (o1, o2) -> o1.getKey().equals(o2.getKey())
                    , new MessageUtils.OnMultiItemsSelectedListener<KeyValueEntity>() {
                        @Override
                        public void OnMultiItemsSelected(@Nullable List<KeyValueEntity> selectedItems) {
                            // The dialog result replaces the selection; counts of removed entries
                            // stay in the count map but are no longer summed.
                            mSelectedPinXiangList.clear();
                            if (selectedItems != null) mSelectedPinXiangList.addAll(selectedItems);
                            mAdapterPinXiang.refresh();
                            initView_ListView_PinXiang_refreshFeeItemTotalCount();
                            refreshDuiXianPlan();
                        }
                    });
        });
        mLayoutPinXiangList = (View) listView.getParent();
        mLayoutPinXiangList.setVisibility(View.GONE);
    }
    /**
     * Writes the PinXiang total as the first selected fee item's count. Counts 3 and 2 give "5".
     * Without a selected item nothing is written.
     */
    private void initView_ListView_PinXiang_refreshFeeItemTotalCount() {
        if (getSelectedFeeItem() == null) return;
        mFeeItemIdAndCountValueMap.put(getSelectedFeeItem().getTID(), String.valueOf(getSelectedPinXiangTotalCount()));
        if (mAdapterFeiYongXingShi != null) {
            mAdapterFeiYongXingShi.refresh();
        }
    }
    /**
     * Sums only the PinXiang entries still selected; missing or non-numeric counts add 0.
     */
    protected int getSelectedPinXiangTotalCount() {
        int totalCount = 0;
        for (KeyValueEntity item : mSelectedPinXiangList) {
            totalCount += Utils.obj2int(mSelectedPinXiangKeyAndCountMap.get(item.getKey()));
        }
        return totalCount;
    }

    @Nullable
    protected MS175_FeeItemEntity getSelectedFeeItem() {
        if (mSelectedFeeItemList.isEmpty()) return null;
        return (MS175_FeeItemEntity) mSelectedFeeItemList.get(0).getTag();
    }
    private void initView_PicList() {
        ((GridView) getView(R.id.gridView1)).setAdapter(mAdapterPicList = new PhotoPanelAdapter(mContext, mTakedPhotoList, false));
        ((GridView) getView(R.id.gridView1)).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, PhotoPanelEntity item) {
                // An entry with a blank original path is the add placeholder, so tapping it opens
                // the camera instead of the menu.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())) {
                    initView_PicList_onTakePhotoClick();
                    return;
                }
                new AlertDialog.Builder(mContext)
                        .setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, Arrays.asList("查看大图", "删除")), new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // The menu offers viewing (0) and deleting (1).
                                switch (which) {
                                    case 0: {
                                        ShowBigPicActivity.showImage(mContext, mTakedPhotoList, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                            @Override
                                            public String getImagePath(PhotoPanelEntity entity) {
                                                return entity.getOriginalPath();
                                            }
                                        });
                                        break;
                                    }
                                    case 1: {
                                        mTakedPhotoList.remove(item);
                                        mAdapterPicList.refresh();
                                        // For customers without paper fees, deleting the photo
                                        // switches the title bar back to next-step mode. The user
                                        // must render the preview again before save reappears.
                                        if (!mIsPaperFeeCustomer) {
                                            getButton(R.id.BtnRRight1).setVisibility(View.GONE);
                                            getView(R.id.btnNextStep).setVisibility(View.VISIBLE);
                                            View siblingView = ViewUtils.getSiblingView(getView(R.id.btnNextStep), -1);
                                            if (siblingView != null)
                                                siblingView.setVisibility(View.VISIBLE);
                                        }

                                        break;
                                    }
                                    case 2: {
                                        mTakedPhotoList.remove(item);
                                        mAdapterPicList.refresh();
                                        initView_PicList_onTakePhotoClick();
                                        break;
                                    }
                                }
                            }
                        }).show();
            }
        });
        mAdapterPicList.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // For paper-fee customers the add tile shows only while no photo is attached.
                if (mIsPaperFeeCustomer) {
                    mAdapterPicList.setIsNeedShowAddButton(mTakedPhotoList.size() < 1);
                }
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
    }
    private void initView_PicList_onTakePhotoClick() {
        final PhotoPanelArgs args = new PhotoPanelArgs();
        args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        args.PhotoQuantity = VSfaConfig.getImageQuantity();
        // Asks for the remaining slots. With a limit of 1 and no photo yet, one picture may be
        // taken.
        args.MaxPhotoTakeCount = mImageMaxTakeCount - mTakedPhotoList.size();
        args.StartMode = 0x1;
        args.PhotoList = null;
        args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("Fee")).getParentFile().getAbsolutePath();
        args.mIsNeedAddWaterMark = true;
        PhotoPanelActivity.openPhotoPanel(mActivity, args, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, @Nullable Intent data) {
                if (resultCode == Activity.RESULT_OK &&
                        data != null &&
                        mAdapterPicList != null) {
                    PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(data);
                    // Returns early on a cancelled panel or an empty result, so the grid is
                    // refreshed only when photos were added.
                    if (args.PhotoList == null || args.PhotoList.isEmpty())
                        return;
                    mTakedPhotoList.addAll(args.PhotoList);
                    mAdapterPicList.refresh();
                }
            }
        });
    }
    protected void initView_TitleBar() {
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1111), getCustomerName()));
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48), 0, ScreenUtils.dip2px(52), 0);
        getTextView(R.id.txvTitle).setSingleLine(true);
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);

        // Save starts hidden and next step visible. The contract preview result reverses this
        // before saving.
        getView(R.id.btnLeft).setOnClickListener(v -> onBackPressed());
        getButton(R.id.BtnRRight1).setVisibility(View.GONE);
        getButton(R.id.BtnRRight1).setText(R.string.label_save);
        getButton(R.id.BtnRRight1).setOnClickListener(v -> onSaveClick());
        getButton(R.id.BtnRRight2).setVisibility(View.GONE);
        View siblingView = ViewUtils.getSiblingView(getView(R.id.btnNextStep), -1);
        if (siblingView != null)
            siblingView.setVisibility(View.VISIBLE);
        getView(R.id.btnNextStep).setVisibility(View.VISIBLE);
        getView(R.id.btnNextStep).setOnClickListener(v -> onBuildPreviewImageClick());
    }
    /**
     * Rebuilds every month's count from the sum of DuiXian counts over the selected items. Months
     * whose last two characters appear in the special-month list (default 01-03 and 10-12) are
     * multiplied by the season ratio. With a total of 10 and ratio 0.50, a month ending "01" gets
     * "5.00" and one ending "05" gets "10.00". Both month maps receive the same value.
     */
    private void refreshDuiXianPlan() {

        mSelectedDuiXianMonthAndCountValueMap.clear();
        mSelectedDuiXianMonthAndStandardCountValueMap.clear();
        //计算配置件数合计
        BigDecimal countBig = getTotalDuiXianCount();
        //获取系给出淡季费用系数配置
        BigDecimal ratio = Utils.obj2BigDecimal(getDanJiXiShu淡季系数());
        final List<String> DanJiMoneyCalMonthList = CM01_LesseeCM.getListOnlyFromMainServer("FeeSpecialMonthList", "01,02,03,10,11,12");
        String duiXianItemDisplayCount;
        String duiXianItemCount;
        for (DuiXianEntity item : mDuiXianPlanList) {
            if (DanJiMoneyCalMonthList.contains(item.Date.substring(item.Date.length() - 2))) {
                duiXianItemDisplayCount = NumberFormatUtils_getRoundPoint(countBig.multiply(ratio), 2);
                duiXianItemCount = duiXianItemDisplayCount;
            } else {
                duiXianItemDisplayCount = NumberFormatUtils_getRoundPoint(countBig, 2);
                duiXianItemCount = duiXianItemDisplayCount;
            }
            mSelectedDuiXianMonthAndCountValueMap.put(item.Date, duiXianItemDisplayCount);
            mSelectedDuiXianMonthAndStandardCountValueMap.put(item.Date, duiXianItemCount);
        }
        checkDuiXianProductCountIsValid();
        refreshDuiXianTotalCount();
    }
    /**
     * Older rule: the count is the first count-map value times the TS122 standard count, capped at
     * StandardMaxCount when that is positive. The ratio from the item's config applies only to
     * TS122 special months. It is kept for reference and not called in the shown code.
     */
    @Deprecated
    private void refreshDuiXianPlanOld() {
        mSelectedDuiXianMonthAndCountValueMap.clear();
        mSelectedDuiXianMonthAndStandardCountValueMap.clear();

        MS175_FeeItemEntity feeItem = getSelectedFeeItem();
        TS122_FeeItemAmountEntity ts122FeeItemAmountEntity = feeItem == null ? null : feeItem.getTS122();
        if (!mFeeItemIdAndCountValueMap.isEmpty() && feeItem != null && ts122FeeItemAmountEntity != null && ts122FeeItemAmountEntity.getStandardCount() >= 0) {
            BigDecimal ratio = Utils.obj2BigDecimal(feeItem.getConfigObject().getRatio(), 0d);
            boolean isNeedSpecialCalc = ts122FeeItemAmountEntity.getSpecialMonthList().size() > 0 && ratio.doubleValue() > 0;
            BigDecimal countBig = Utils.obj2BigDecimal(mFeeItemIdAndCountValueMap.values().iterator().next(), 0d).multiply(BigDecimal.valueOf(ts122FeeItemAmountEntity.getStandardCount()));
            if (ts122FeeItemAmountEntity.getStandardMaxCount() > 0 && countBig.doubleValue() > ts122FeeItemAmountEntity.getStandardMaxCount()) {
                countBig = BigDecimal.valueOf(ts122FeeItemAmountEntity.getStandardMaxCount());
            }
            String displayCount;
            for (DuiXianEntity item : mDuiXianPlanList) {
                if (isNeedSpecialCalc) {
                    if (ts122FeeItemAmountEntity.getSpecialMonthList().contains(Utils.obj2int(item.Date.substring(item.Date.length() - 2), -1))) {
                        displayCount = NumberFormatUtils_getRoundPoint(countBig.multiply(ratio), 2);
                    } else {
                        displayCount = NumberFormatUtils_getRoundPoint(countBig, 2);
                    }
                } else {
                    displayCount = NumberFormatUtils_getRoundPoint(countBig, 2);
                }
                mSelectedDuiXianMonthAndCountValueMap.put(item.Date, displayCount);
                mSelectedDuiXianMonthAndStandardCountValueMap.put(item.Date, displayCount);
            }
            checkDuiXianProductCountIsValid();
        }
        refreshDuiXianTotalCount();
        if (mAdapterDuiXianPlan != null) {
            mAdapterDuiXianPlan.refresh();
        }
    }
    /**
     * Counts only selected items, so DuiXian counts left behind by deselected items do not affect
     * the plan.
     */
    private BigDecimal getTotalDuiXianCount() {
        BigDecimal countBig = BigDecimal.ZERO;
        for (NLevelRecyclerTreeView.NLevelTreeNode item : mSelectedFeeItemList) {
            countBig = countBig.add(Utils.obj2BigDecimal(mFeeItemIdAndDuiXianCountValueMap.get(((MS175_FeeItemEntity) item.getTag()).getTID()), 0d));
        }
        return countBig;
    }

    protected void refreshDuiXianTotalCount() {
        BigDecimal countBigTotal = BigDecimal.ZERO;
        // Sums the ratio-adjusted monthly counts, truncated to 2 places for the total label.
        for (Map.Entry<String, String> item : mSelectedDuiXianMonthAndCountValueMap.entrySet()) {
            countBigTotal = countBigTotal.add(Utils.obj2BigDecimal(item.getValue(), 0d));
        }
        getTextView(R.id.txvProductCount).setText(NumberFormatUtils_getRoundPoint(countBigTotal, 2));
    }

    /**
     * Returns the cached map right away when it exists. Otherwise it loads three sources under a
     * progress dialog and caches the merged result. onGet runs on the UI side only after a
     * successful merge.
     */
    private void requestDealerIdAndNameMapAsync(@NonNull final Runnable1<Map<String, DealerInfo>> onGet) {
        if (mDealerIdAndInfoMap != null) {
            onGet.run(mDealerIdAndInfoMap);
            return;
        }
        new ParallelAsyncTask4IoWithDialog<String>(this, TextUtils.getString(R.string.h1320)) {
            private List<FeeManager.CustomerBlockInfo> mCustomerBlockInfoList;
            private List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> mDownloadedNearbyDealerInfoList;
            private Map<String, String> mLocalDealerIdAndNameMap;

            @Override
            protected String doInBackground_1_requestData() throws Exception {
                mCustomerBlockInfoList = new FeeManager.CustomerBlockInfoTempState().getCustomerBlockInfoList();
                mDownloadedNearbyDealerInfoList = new DownloadedNearbyDealerInfoState().getDownloadedNearbyDealerInfoList();
                mLocalDealerIdAndNameMap = CustomerEntity.CustomerDao.getAllDealerAsMap();
                return null;
            }

            @Override
            protected Boolean doInBackground_2_processResponseData(String result) throws Exception {
                // Merge order sets priority: block dealers first, then nearby, then local
                // structure. A dealer ID already present is skipped, and the LinkedHashMap keeps
                // this order in the picker.
                mDealerIdAndInfoMap = new LinkedHashMap<>();
                requestDealerIdAndNameMapAsync_Convert2VM1(mDealerIdAndInfoMap, mCustomerBlockInfoList);
                requestDealerIdAndNameMapAsync_Convert2VM2(mDealerIdAndInfoMap, mDownloadedNearbyDealerInfoList);
                requestDealerIdAndNameMapAsync_Convert2VM3(mDealerIdAndInfoMap, mLocalDealerIdAndNameMap);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result != null && result) {
                    ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1475), mDealerIdAndInfoMap.size()));
                    LogEx.i(FeeAddActivity.TAG, "\u83b7\u53d6\u5230\u603b\u7684\u53ef\u9009\u62e9\u7684\u7ecf\u9500\u5546\u6570\u91cf", mDealerIdAndInfoMap.size());
                    onGet.run(mDealerIdAndInfoMap);
                }
            }

            private void requestDealerIdAndNameMapAsync_Convert2VM1(Map<String, DealerInfo> dealerIdAndInfoMap, List<FeeManager.CustomerBlockInfo> customerBlockInfoList) {
                if (customerBlockInfoList == null || customerBlockInfoList.isEmpty()) return;
                LogEx.i(FeeAddActivity.TAG, "\u83b7\u53d6\u5230\u7684\u7ecf\u9500\u5546\u6570\u91cf", "\u6240\u5c5e=", customerBlockInfoList.size());
                for (FeeManager.CustomerBlockInfo item : customerBlockInfoList) {
                    if (dealerIdAndInfoMap.containsKey(item.getDealerID())) continue;
                    dealerIdAndInfoMap.put(item.getDealerID(), new DealerInfo(item));
                }
            }

            private void requestDealerIdAndNameMapAsync_Convert2VM2(Map<String, DealerInfo> dealerIdAndInfoMap, List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> nearbyDealerInfoList) {
                if (nearbyDealerInfoList == null || nearbyDealerInfoList.isEmpty()) return;
                LogEx.i(FeeAddActivity.TAG, "\u83b7\u53d6\u5230\u7684\u7ecf\u9500\u5546\u6570\u91cf", "\u9644\u8fd1=", nearbyDealerInfoList.size());
                for (DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo item : nearbyDealerInfoList) {
                    if (dealerIdAndInfoMap.containsKey(item.getDealerID())) continue;
                    dealerIdAndInfoMap.put(item.getDealerID(), new DealerInfo(item));
                }
            }

            private void requestDealerIdAndNameMapAsync_Convert2VM3(Map<String, DealerInfo> dealerIdAndInfoMap, Map<String, String> localDealerIdAndNameMap) {
                if (localDealerIdAndNameMap == null || localDealerIdAndNameMap.isEmpty()) return;
                LogEx.i(FeeAddActivity.TAG, "\u83b7\u53d6\u5230\u7684\u7ecf\u9500\u5546\u6570\u91cf", "\u67b6\u6784=", localDealerIdAndNameMap.size());
                for (Map.Entry<String, String> item : localDealerIdAndNameMap.entrySet()) {
                    if (dealerIdAndInfoMap.containsKey(item.getKey())) continue;
                    dealerIdAndInfoMap.put(item.getKey(), new DealerInfo(item.getKey(), item.getValue()));
                }
            }
        }.execute();
    }

    private void initView_Signature(){

    }
    protected void showSignatureImage(){

    }
    /**
     * 保存按钮点击事件，存储工作数据。
     */
    private void onSaveClick() {
        if (mTakedPhotoList.isEmpty()) {
            ToastEx.showLong(TextUtils.getString(R.string.p1426));
            return;
        }

        checkBeforeSave(this::onSaveClick_EnsureSave);
    }

    private void onSaveClick_EnsureSave() {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_save)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1039))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        onSave();
                    }
                })
                .create()
                .show();
    }

    /**
     * A second confirm that lands after finish() finds the activity finishing or destroyed and
     * returns without saving again.
     */
    protected void onSave() {
        boolean isFinishing = isFinishing();
        boolean isDestroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();
        if (isFinishing || isDestroyed) {
            LogEx.w(TAG, "\u68c0\u6d4b\u5230Activity\u6b63\u5728\u9500\u6bc1\u6216\u5df2\u7ecf\u9500\u6bc1,\u6240\u4ee5\u653e\u5f03\u4fdd\u5b58,\u6309\u7ecf\u9a8c\u5927\u6982\u7387\u662f\u89e6\u53d1\u4e86\u91cd\u590d\u4fdd\u5b58!",
                    "finishing=", isFinishing, "destroyed=", isDestroyed);
            return;
        }
        try {
            // Order of writes: TS69 and RS140 are saved first, the TS68 and TS70 lists are built,
            // TS71 photo rows are saved, then TS70 and TS68, and the MS174 header last. Each save
            // also queues its upload keyed by the agreement TID, and both upload services are
            // started at the end.
            MS174_FeeAgreementEntity ms174FeeAgreementEntity = onSave_getMS174_FeeAgreementEntity();
            onSave_TS69(ms174FeeAgreementEntity);
            onSave_RS140_List(ms174FeeAgreementEntity);
            List<TS68_FeeAgreementDtlEntity> ts68List = onSave_getTS68_FeeAgreementDtlEntityList(ms174FeeAgreementEntity);
            List<TS70_FeeExChangeDtlEntity> ts70List = onSave_getTS70_FeeExChangeDtlEntityList(ms174FeeAgreementEntity);
            onSave_getTs71_List(ms174FeeAgreementEntity);
            if (ts70List != null) {
                new TS70_FeeExChangeDtlEntity.DAO(mContext).save(ts70List);
                SyncTaskManager.createUploadData(ms174FeeAgreementEntity.getTID(), "TS70_FeeExChangeDtl", "TID", ts70List);
            }
            if (ts68List != null && ts68List.size() > 0) {
                new TS68_FeeAgreementDtlEntity.DAO(this).save(ts68List);
                SyncTaskManager.createUploadData(ms174FeeAgreementEntity.getTID(), "TS68_FeeAgreementDtl", "TID", ts68List);
            }
            new MS174_FeeAgreementEntity.DAO(this).save(ms174FeeAgreementEntity);
            SyncTaskManager.createUploadData(ms174FeeAgreementEntity.getTID(), "MS174_FeeAgreement", ms174FeeAgreementEntity.getTID());
            SyncTaskManager.createUploadImage(ms174FeeAgreementEntity.getTID(), ms174FeeAgreementEntity.getCusBossSignature());
            SyncService.startUploadDataService(mContext, "FeeAgreement", ms174FeeAgreementEntity.getTID());
            SyncService.startUploadImageService(mContext, "FeeAgreementPhoto", ms174FeeAgreementEntity.getTID());
            ToastEx.showLong(TextUtils.getString(R.string.info_work_save_finished));
            setResult(RESULT_OK);
            // After finishing, the saved agreement opens in FeeViewActivity under the same work
            // type.
            finish();
            FeeViewActivity.startActivity(getApplicationContext(), getWorkTypeKey(), ms174FeeAgreementEntity.getTID());
        } catch (Exception ex) {
            LogEx.e(TAG, "onSave", ex);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1017), TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Snapshots the current form into InnerState as freshly built entities. They get new
        // random TIDs each time, so the snapshot never reuses saved row IDs.
        super.onSaveInstanceState(outState);
        try {
            if (mInnerState == null) {
                mInnerState = new InnerState(mContext);
            }
            MS174_FeeAgreementEntity ms174FeeAgreementEntity = onSave_getMS174_FeeAgreementEntity();
            mInnerState.setMS174_FeeAgreementEntity(ms174FeeAgreementEntity);
            mInnerState.setTS68_FeeAgreementDtlEntityList(onSave_getTS68_FeeAgreementDtlEntityList(ms174FeeAgreementEntity));
            mInnerState.setTS70_FeeExChangeDtlEntityList(onSave_getTS70_FeeExChangeDtlEntityList(ms174FeeAgreementEntity));
            mInnerState.setMS184_AssetEntityList(onSave_getMS184_AssetEntityList(ms174FeeAgreementEntity));
            mInnerState.setTS266_FeeAgreementDtlEntityList(onSave_getTS266_FeeAgreementDtlEntityList(ms174FeeAgreementEntity));
            mInnerState.commit();
        } catch (Exception ex) {
            LogEx.e(TAG, "onSaveInstanceState", ex);
            ToastEx.makeTextAndShowLong("\u4e34\u65f6\u4fdd\u5b58\u65f6\u51fa\u73b0\u672a\u77e5\u5f02\u5e38" + ex.getMessage());
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A new InnerState reads back the last snapshot for this activity class. The UI is rebuilt
        // only when an agreement header was stored.
        mInnerState = new InnerState(mContext);
        if (getMS174_FeeAgreementEntity() != null) {
            restoreView();
        }
    }

    private void onSave_RS140_List(MS174_FeeAgreementEntity ms174FeeAgreementEntity) {
        if (mSelectedDealerInfo == null || TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedDealerInfo.getBlockID())) {
            LogEx.w(TAG, "onSave_RS140_List", "\u672a\u4fdd\u5b58\u6b64\u8868\u6570\u636e\u56e0\u4e3amSelectedCustomerBlockInfo \u4e3a\u7a7a");
            return;
        }
        RS140_FeeBlockEntity rs140FeeBlockEntity = new RS140_FeeBlockEntity();
        // The RS140 row reuses the agreement TID as its own TID; each agreement gets one block
        // row.
        rs140FeeBlockEntity.setTID(ms174FeeAgreementEntity.getTID());
        rs140FeeBlockEntity.setIsDelete("0");
        rs140FeeBlockEntity.setFeeAgreementID(ms174FeeAgreementEntity.getTID());
        rs140FeeBlockEntity.setBlockID(mSelectedDealerInfo.getBlockID());
        rs140FeeBlockEntity.setPinXiangID(mSelectedDealerInfo.getPinXiangID());
        new RS140_FeeBlockEntity.DAO(this).save(rs140FeeBlockEntity);
        SyncTaskManager.createUploadData(ms174FeeAgreementEntity.getTID(), "RS140_FeeBlock", rs140FeeBlockEntity.getTID());
    }

    private void onSave_TS69(MS174_FeeAgreementEntity ms174FeeAgreementEntity) throws Exception {
        if (mSelectedDealerInfo == null || TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedDealerInfo.getDealerID())) {
            LogEx.w(TAG, "onSave_TS69", "\u672a\u4fdd\u5b58\u6b64\u8868\u6570\u636e\u56e0\u4e3amSelectedCustomerBlockInfo \u4e3a\u7a7a", JsonUtils.toJson(mSelectedDealerInfo));
            return;
        }
        TS69_FeePaymentDtlEntity ts69FeePaymentDtlEntity = new TS69_FeePaymentDtlEntity();
        // One payment row per agreement holds only the dealer. The amount and config fields are
        // written as null.
        ts69FeePaymentDtlEntity.setTID(RandomUtils.getRrandomUUID());
        ts69FeePaymentDtlEntity.setIsDelete("0");
        ts69FeePaymentDtlEntity.setFeeAgreementID(ms174FeeAgreementEntity.getTID());
        ts69FeePaymentDtlEntity.setDealerID(mSelectedDealerInfo == null ? null : mSelectedDealerInfo.getDealerID());
        ts69FeePaymentDtlEntity.setDealerAmount(null);
        ts69FeePaymentDtlEntity.setSelfAmount(null);
        ts69FeePaymentDtlEntity.setSelfAmountAfter(null);
        ts69FeePaymentDtlEntity.setFeePaymentConfigID(null);
        new TS69_FeePaymentDtlEntity.DAO(this).save(ts69FeePaymentDtlEntity);
        SyncTaskManager.createUploadData(ms174FeeAgreementEntity.getTID(), "TS69_FeePaymentDtl", ts69FeePaymentDtlEntity.getTID());
    }

    private JML164_FeeAgreementDtlExtEntity onSave_getJML164_FeeAgreementDtlExtEntity(MS174_FeeAgreementEntity ms174FeeAgreementEntity, TS68_FeeAgreementDtlEntity ts68FeeAgreementDtlEntity) {
        JML164_FeeAgreementDtlExtEntity jml164FeeAgreementDtlExtEntity = new JML164_FeeAgreementDtlExtEntity();
        jml164FeeAgreementDtlExtEntity.setTID(RandomUtils.getRrandomUUID());
        jml164FeeAgreementDtlExtEntity.setIsDelete("0");
        jml164FeeAgreementDtlExtEntity.setFeeAgreementID(ms174FeeAgreementEntity.getTID());
        jml164FeeAgreementDtlExtEntity.setFeeItemID(ts68FeeAgreementDtlEntity.getFeeItemID());
        // PaiMian and Ceng counts are taken from the same fee item as the TS68 row.
        jml164FeeAgreementDtlExtEntity.setJMLBX_PM(mFeeItemIdAndPMCountValueMap.get(ts68FeeAgreementDtlEntity.getFeeItemID()));
        jml164FeeAgreementDtlExtEntity.setJMLBX_Total(mFeeItemIdAndCengCountValueMap.get(ts68FeeAgreementDtlEntity.getFeeItemID()));
        return jml164FeeAgreementDtlExtEntity;
    }

    private MS174_FeeAgreementEntity onSave_getMS174_FeeAgreementEntity() throws ParseException {
        MS174_FeeAgreementEntity ms174FeeAgreementEntity = new MS174_FeeAgreementEntity();
        // Each call makes a new TID, so the save path and the state snapshot produce different
        // agreement IDs.
        ms174FeeAgreementEntity.setTID(RandomUtils.getRrandomUUID());
        ms174FeeAgreementEntity.setIsDelete("0");
        ms174FeeAgreementEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms174FeeAgreementEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms174FeeAgreementEntity.setMakerAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms174FeeAgreementEntity.setMakerPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms174FeeAgreementEntity.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        ms174FeeAgreementEntity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        ms174FeeAgreementEntity.setCustomerID(getCustomerId());
        ms174FeeAgreementEntity.setFeeType("01");
        ms174FeeAgreementEntity.setFeeStatus(CM01_LesseeCM.isEnableFeeAddNeedAudit02_getDefaultFeeStatus());
        ms174FeeAgreementEntity.setFeeFlagKey(getSelectedFeeFlagKey());
        ms174FeeAgreementEntity.setOffSeasonRatio(getDanJiXiShu淡季系数());
        ms174FeeAgreementEntity.setFeeNumber(TextUtils.valueOfNoNull(getTextView(R.id.edtFeeNumber).getText()));
        ms174FeeAgreementEntity.setSingDate(VSfaInnerClock.getCurrentDateTime4DB());
        ms174FeeAgreementEntity.setStartDate(getDBDate(R.id.txvFeeStartDate));
        // A blank end date is stored as null, so no ParseException is thrown for it.
        ms174FeeAgreementEntity.setEndDate(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeEndDate).getText()) ? null : getDBDate(R.id.txvFeeEndDate));
        ms174FeeAgreementEntity.setFirstExChangeDate(null);
        // The signature path is stored relative to the image folder by removing that folder
        // prefix.
        ms174FeeAgreementEntity.setCusBossSignature(mHandwritingImagePath == null ? null : mHandwritingImagePath.replace(VSfaConfig.getImageSDFolderPath(), ""));
        ms174FeeAgreementEntity.setAmount(null);
        ms174FeeAgreementEntity.setSingleAmount(null);
        ms174FeeAgreementEntity.setActivityName(null);
        ms174FeeAgreementEntity.setRemark(TextUtils.valueOfNoNull(getTextView(R.id.edtRemark).getText()));
        ms174FeeAgreementEntity.setPayType(null);
        ms174FeeAgreementEntity.setPayPeriod(null);
        ms174FeeAgreementEntity.setFeeExChangeCount(null);
        ms174FeeAgreementEntity.setTargetSocre(null);
        ms174FeeAgreementEntity.setFeeLevelID(null);
        ms174FeeAgreementEntity.setFeePaymentConfigID(null);
        ms174FeeAgreementEntity.setFactEndDate(null);
        ms174FeeAgreementEntity.setFactTargetSocre(null);
        return ms174FeeAgreementEntity;
    }

    @Nullable
    private List<MS184_AssetEntity> onSave_getMS184_AssetEntityList(MS174_FeeAgreementEntity ms174FeeAgreementEntity) {
        MS175_FeeItemEntity feeItem = getSelectedFeeItem();
        if (feeItem == null || !feeItem.isAsset()) {
            return null;
        }
        List<MS184_AssetEntity> list = new ArrayList<>();
        for (String assetNumber : mAssetCodeList) {
            MS184_AssetEntity ms184AssetEntity = new MS184_AssetEntity();
            ms184AssetEntity.setTID(RandomUtils.getRrandomUUID());
            ms184AssetEntity.setIsDelete("0");
            ms184AssetEntity.setIsEnabled("1");
            ms184AssetEntity.setAssetNumber(assetNumber);
            ms184AssetEntity.setAssetTypeID(feeItem.getTID());
            ms184AssetEntity.setAssetName(feeItem.getFeeItemName());
            ms184AssetEntity.setStatusKey("02");
            ms184AssetEntity.setBrandTypeKey(null);
            ms184AssetEntity.setDealerID(null);
            ms184AssetEntity.setCustomerID(ms174FeeAgreementEntity.getCustomerID());
            ms184AssetEntity.setFirstLaunchDate(null);
            ms184AssetEntity.setLaunchDate(null);
            ms184AssetEntity.setLaunchPersonID(null);
            ms184AssetEntity.setFeeAgreementID(ms174FeeAgreementEntity.getTID());
            ms174FeeAgreementEntity.setVerificationType(mAssetPayType);
            list.add(ms184AssetEntity);
        }
        return list;
    }

    @Nullable
    protected List<TS266_FeeAgreementDtlEntity> onSave_getTS266_FeeAgreementDtlEntityList(MS174_FeeAgreementEntity ms174FeeAgreementEntity) {
        if (getSelectedFeeItem() == null) return null;
        List<TS266_FeeAgreementDtlEntity> list = new ArrayList<>();
        for (KeyValueEntity item : mSelectedPinXiangList) {
            int count = Utils.obj2int(mSelectedPinXiangKeyAndCountMap.get(item.getKey()));
            if (count <= 0) continue;
            TS266_FeeAgreementDtlEntity ts266FeeAgreementDtlEntity = new TS266_FeeAgreementDtlEntity();
            ts266FeeAgreementDtlEntity.setTID(RandomUtils.getRrandomUUID());
            ts266FeeAgreementDtlEntity.setIsDelete("0");
            ts266FeeAgreementDtlEntity.setFeeAgreementID(ms174FeeAgreementEntity.getTID());
            ts266FeeAgreementDtlEntity.setFeeItemID(getSelectedFeeItem().getTID());
            ts266FeeAgreementDtlEntity.setProductBelongKey(item.getKey());
            ts266FeeAgreementDtlEntity.setCount(String.valueOf(count));
            list.add(ts266FeeAgreementDtlEntity);
        }
        return list;
    }

    /**
     * One row per selected item with a count above 0. Count and StandardCount come from the two
     * per-item maps, and PlaceInfo is the chosen key, or "" when none was chosen.
     */
    private List<TS68_FeeAgreementDtlEntity> onSave_getTS68_FeeAgreementDtlEntityList(MS174_FeeAgreementEntity ms174FeeAgreementEntity) throws Exception {
        List<TS68_FeeAgreementDtlEntity> list = new ArrayList<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode item : mSelectedFeeItemList) {
            MS175_FeeItemEntity feeItem = (MS175_FeeItemEntity) item.getTag();
            if (feeItem == null) continue;
            String feeItemId = feeItem.getTID();
            if (Utils.obj2double(mFeeItemIdAndCountValueMap.get(feeItemId), 0d) <= 0) continue;
            TS68_FeeAgreementDtlEntity ts68FeeAgreementDtlEntity = new TS68_FeeAgreementDtlEntity();
            ts68FeeAgreementDtlEntity.setTID(RandomUtils.getRrandomUUID());
            ts68FeeAgreementDtlEntity.setIsDelete("0");
            ts68FeeAgreementDtlEntity.setFeeAgreementID(ms174FeeAgreementEntity.getTID());
            ts68FeeAgreementDtlEntity.setFeeItemID(feeItemId);
            ts68FeeAgreementDtlEntity.setCount(mFeeItemIdAndCountValueMap.get(feeItemId));
            ts68FeeAgreementDtlEntity.setStandardCount(mFeeItemIdAndDuiXianCountValueMap.get(feeItemId));
            ts68FeeAgreementDtlEntity.setPlaceInfo(mFeeItemIdAndPositionInfoValueMap.get(feeItemId) != null ? mFeeItemIdAndPositionInfoValueMap.get(feeItemId).getKey() : "");
            ts68FeeAgreementDtlEntity.setRemark(mFeeItemIdAndRemarkValueMap.get(feeItemId));
            ts68FeeAgreementDtlEntity.setAmount("0");
            ts68FeeAgreementDtlEntity.setUnitScore(null);
            ts68FeeAgreementDtlEntity.setTargetSocre(null);
            ts68FeeAgreementDtlEntity.setIsUnqualified(null);
            ts68FeeAgreementDtlEntity.setSingleAmount(null);
            list.add(ts68FeeAgreementDtlEntity);
        }
        return list;
    }

    @NonNull
    private List<TS70_FeeExChangeDtlEntity> onSave_getTS70_FeeExChangeDtlEntityList(MS174_FeeAgreementEntity ms174FeeAgreementEntity) throws Exception {
        // Without a product no TS70 rows are made. Otherwise one row per plan month uses the first
        // selected product. Amount is price times count, a price of 3.50 with a count of 5.00
        // giving 17.50 before getPrice formatting, and MonthID drops the dash from "yyyy-MM".
        if (mSelectedDuiXianProductList.isEmpty()) return new ArrayList<>();
        NLevelRecyclerTreeView.NLevelTreeNode product = mSelectedDuiXianProductList.get(0);
        if (product == null) return new ArrayList<>();
        MS177_FeeProductEntity ms177FeeProductEntity = (MS177_FeeProductEntity) product.getTag();
        List<TS70_FeeExChangeDtlEntity> list = new ArrayList<>();
        for (DuiXianEntity item : mDuiXianPlanList) {
            TS70_FeeExChangeDtlEntity ts70FeeExChangeDtlEntity = new TS70_FeeExChangeDtlEntity();
            ts70FeeExChangeDtlEntity.setTID(RandomUtils.getRrandomUUID());
            ts70FeeExChangeDtlEntity.setIsDelete("0");
            ts70FeeExChangeDtlEntity.setFeeItemID(getSelectedFeeItem() == null ? null : getSelectedFeeItem().getTID());
            ts70FeeExChangeDtlEntity.setFeeAgreementID(ms174FeeAgreementEntity.getTID());
            ts70FeeExChangeDtlEntity.setFeeProductID(ms177FeeProductEntity.getTID());
            ts70FeeExChangeDtlEntity.setProductName(ms177FeeProductEntity.getProductName());
            ts70FeeExChangeDtlEntity.setPrice(NumberFormatUtils.getPrice(ms177FeeProductEntity.getPrice()));
            ts70FeeExChangeDtlEntity.setCount(NumberFormatUtils_getRoundPoint(mSelectedDuiXianMonthAndCountValueMap.get(item.Date), 2));
            ts70FeeExChangeDtlEntity.setAmount(NumberFormatUtils.getPrice(Utils.obj2BigDecimal(ts70FeeExChangeDtlEntity.getPrice(), 0d)
                    .multiply(Utils.obj2BigDecimal(ts70FeeExChangeDtlEntity.getCount(), 0d))));
            ts70FeeExChangeDtlEntity.setMonthID(item.Date.replace("-", ""));
            list.add(ts70FeeExChangeDtlEntity);
        }
        return list;
    }

    private void onSave_getTs71_List(MS174_FeeAgreementEntity ms174FeeAgreementEntity) throws Exception {
        TS71_FeeAgreementPicEntity.Dao dao = new TS71_FeeAgreementPicEntity.Dao(this);
        // Photo sequence numbers start at 1 and follow the list order. Each row queues both the
        // image file and the data row for upload.
        int sequence = 1;
        for (PhotoPanelEntity photo : mTakedPhotoList) {
            TS71_FeeAgreementPicEntity ts71FeeAgreementPicEntity = new TS71_FeeAgreementPicEntity();
            ts71FeeAgreementPicEntity.setTID(RandomUtils.getRrandomUUID());
            ts71FeeAgreementPicEntity.setFeeAgreementID(ms174FeeAgreementEntity.getTID());
            ts71FeeAgreementPicEntity.setIsDelete("0");
            ts71FeeAgreementPicEntity.setPhotoURL(photo.getOriginalPath4save());
            ts71FeeAgreementPicEntity.setSequence("" + sequence);
            dao.save(ts71FeeAgreementPicEntity);
            SyncTaskManager.createUploadImage(ms174FeeAgreementEntity.getTID(), ts71FeeAgreementPicEntity.getPhotoURL());
            SyncTaskManager.createUploadData(ms174FeeAgreementEntity.getTID(), "TS71_FeeAgreementPic", ts71FeeAgreementPicEntity.getTID());
            sequence++;
        }
    }

    /**
     * 生成预览图按钮点击事件，跳转到预览图界面。
     */
    private void onBuildPreviewImageClick() {
        // Runs the same checks as save before rendering the contract preview.
        checkBeforeSave(this::onBuildPreviewImageClick_EnsureSave);
    }

    private void onBuildPreviewImageClick_EnsureSave() {
        try {
            Intent intent = new Intent(mContext, FeeContractActivity.class);
            intent.putExtra("MinAppName", CM01_LesseeCM.getValueOnlyFromMainServer("FeeOfMinAppName", "潮饮-饮品"));
            intent.putExtra("FeeNumber", TextUtils.valueOfNoNull(getTextView(R.id.edtFeeNumber).getText()));
            // substring(0, 10) keeps the "yyyy-MM-dd" part of each DB date. checkIsOk has already
            // ensured the dealer and both dates are set.
            intent.putExtra("FeeTextBody",
                    "费用标签：" + getSelectedFeeFlagName() + "\n" +
                            "渠道类型：" + getCustomerChannel().getValue() + "\n" +
                            "\n" +
                            "(甲方)渠道商：" + mSelectedDealerInfo.getDealerName() + "\n" +
                            "(乙方)店　方：" + getCustomerName() + "\n" +
                            "\n" +
                            "一、协议期限：" + getDBDate(R.id.txvFeeStartDate).substring(0, 10) + " 至 " + getDBDate(R.id.txvFeeEndDate).substring(0, 10) + "\n" +
                            "\n" +
                            "二、陈列内容：" + onBuildPreviewImageClick_getFeeItemList() + "\n" +
                            "\n" +
                            "三、费用支持：每月核销相应代金券"
            );
            intent.putExtra("FeeTableItems", onBuildPreviewImageClick_getFeiYongList());
            intent.putExtra("FeeTextBottomLeft",
                    "甲方：" + mSelectedDealerInfo.getDealerName() + "\n" +
                            "联系电话：" + TextUtils.valueOfNoNull(VSfaConfig.getLastLoginEntity().getPersonPhone()) + "\n" +
                            "经办人：" + VSfaConfig.getLastLoginEntity().getPersonName() + "\n" +
                            VSfaInnerClock.getCurrentYMD3());
            intent.putExtra("FeeTextBottomRight",
                    "乙方：\n联系电话：\n经办人：\n" +
                            VSfaInnerClock.getCurrentYMD3());
            startActivityForResult(intent, new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, @Nullable Intent data) {
                    // On success the rendered contract image becomes a photo, the title bar
                    // switches to save mode, and saving starts straight away through onSaveClick.
                    if (resultCode == Activity.RESULT_OK
                            && data != null) {
                        if (mAdapterPicList != null) {
                            getView(R.id.gridView1).setVisibility(View.VISIBLE);
                            mTakedPhotoList.add(new PhotoPanelEntity(data.getStringExtra("FeeContractImageFilePath")));
                            mAdapterPicList.refresh();
                        }
                        getButton(R.id.BtnRRight1).setVisibility(View.VISIBLE);
                        getView(R.id.btnNextStep).setVisibility(View.GONE);
                        View siblingView = ViewUtils.getSiblingView(getView(R.id.btnNextStep), -1);
                        if (siblingView != null)
                            siblingView.setVisibility(View.GONE);
                        onSaveClick();
                    }
                }
            });
        } catch (Exception ex) {
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1118), ex.getMessage(), false);
            LogEx.e(TAG, "生成协议图片出现未知异常", ex);
        }
    }

    /**
     * One line per selected item: name, count rounded to the item's digits, and unit. Lines after
     * the first are indented to line up under the first.
     */
    private String onBuildPreviewImageClick_getFeeItemList() {
        StringBuilder sb = new StringBuilder();
        MS175_FeeItemEntity ms175FeeItemEntity;
        for (NLevelRecyclerTreeView.NLevelTreeNode item : mSelectedFeeItemList) {
            ms175FeeItemEntity = (MS175_FeeItemEntity) item.getTag();
            String feeItemId = ms175FeeItemEntity.getTID();
            double count = Utils.obj2double(mFeeItemIdAndCountValueMap.get(feeItemId), 0d);
            if (sb.length() > 0) {
                sb.append("\n\u3000\u3000\u3000\u3000\u3000\u3000\u3000");
            }
            sb.append(ms175FeeItemEntity.getFeeItemName()).append("\u3000")
                    .append(NumberUtils.getRoundPoint(count, ms175FeeItemEntity.getDigitsAsNumber()))
                    .append("\u3000")
                    .append(ms175FeeItemEntity.getUnit());
        }
        return sb.toString();

    }

    /**
     * Seeds the twelve months of the start year in order, then fills or appends each plan month's
     * amount as count times product price. Plan months beyond that year are added after the
     * twelve. The result alternates month label and amount text; a month without an amount gets
     * "".
     */
    private ArrayList<String> onBuildPreviewImageClick_getFeiYongList() throws ParseException {
        Map<String, String> monthIdAndAmount = new LinkedHashMap<>();
        // The day is set to 1 before months are stepped, so adding a month never rolls over from a
        // day like 31.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, Utils.obj2int(getDBDate(R.id.txvFeeStartDate).substring(0, 4)));
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DATE, 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        for (int i = 0; i < 12; i++) {
            monthIdAndAmount.put(sdf.format(calendar.getTime()), null);
            calendar.add(Calendar.MONTH, 1);
        }
        BigDecimal price = BigDecimal.ZERO;
        // Without a selected product the price stays zero.
        NLevelRecyclerTreeView.NLevelTreeNode product = mSelectedDuiXianProductList.isEmpty() ? null : mSelectedDuiXianProductList.get(0);
        if (product != null) {
            price = Utils.obj2BigDecimal(NumberFormatUtils.getPrice(((MS177_FeeProductEntity) product.getTag()).getPrice()));
        }
        BigDecimal amount;
        for (DuiXianEntity item : mDuiXianPlanList) {
            amount = Utils.obj2BigDecimal(NumberFormatUtils_getRoundPoint(mSelectedDuiXianMonthAndCountValueMap.get(item.Date), 2)).multiply(price);
            String displayAmount = NumberFormatUtils.getPrice(amount);
            monthIdAndAmount.put(item.Date, displayAmount);
        }
        ArrayList<String> monthIdAndAmountTextList = new ArrayList<>();
        for (Map.Entry<String, String> item : monthIdAndAmount.entrySet()) {
            monthIdAndAmountTextList.add(item.getKey());
            monthIdAndAmountTextList.add(TextUtils.isEmptyOrOnlyWhiteSpace(item.getValue()) ? "" : item.getValue() + " 元");
        }
        return monthIdAndAmountTextList;
    }

    /**
     * Lays the twelve months out as a two-column text grid, with amounts left-padded to the widest
     * amount so the columns line up. Needs a selected product, or get(0) throws.
     */
    private String onBuildPreviewImageClick_getFeiYongListAsStr() throws ParseException {
        NLevelRecyclerTreeView.NLevelTreeNode product = mSelectedDuiXianProductList.get(0);
        if (product == null) return "";
        Map<String, String> monthIdAndAmount = new LinkedHashMap<>();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, Utils.obj2int(getDBDate(R.id.txvFeeStartDate).substring(0, 4)));
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DATE, 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        for (int i = 0; i < 12; i++) {
            monthIdAndAmount.put(sdf.format(calendar.getTime()), null);
            calendar.add(Calendar.MONTH, 1);
        }
        BigDecimal price = Utils.obj2BigDecimal(NumberFormatUtils.getPrice(((MS177_FeeProductEntity) product.getTag()).getPrice()));
        int sbContentLength = 0;
        BigDecimal amount;
        for (DuiXianEntity item : mDuiXianPlanList) {
            amount = Utils.obj2BigDecimal(NumberFormatUtils_getRoundPoint(mSelectedDuiXianMonthAndCountValueMap.get(item.Date), 2)).multiply(price);
            String displayAmount = NumberFormatUtils.getPrice(amount);
            sbContentLength = Math.max(sbContentLength, displayAmount.length());
            monthIdAndAmount.put(item.Date, displayAmount);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\n\u3000\u3000\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510");
        List<String> monthKeyList = new ArrayList<>(monthIdAndAmount.keySet());
        String date1, amount1, date2, amount2;
        for (int i = 0; i < 12; i += 2) {
            date1 = monthKeyList.get(i);
            amount1 = monthIdAndAmount.get(date1);
            if (amount1 == null) amount1 = "x";
            amount1 = PrintUtils.padLeft(amount1, sbContentLength).replace('x', '\u2008').replace(' ', '\u2007');
            date2 = monthKeyList.get(i + 1);
            amount2 = monthIdAndAmount.get(date2);
            if (amount2 == null) amount2 = "x";
            amount2 = PrintUtils.padLeft(amount2, sbContentLength).replace('x', '\u2008').replace(' ', '\u2007');
            sb.append(String.format("\n\u3000\u3000\u2502 %s \u2502 %5s \u2502 %s \u2502 %5s \u2502", date1, amount1, date2, amount2));
        }
        sb.append("\n\u3000\u3000\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518");
        return sb.toString();
    }
    //endregion

    //region vRestore|恢复

    private String restoreData_DuiXianProduct_getDateByMonthID(String monthId) {
        // Expects "yyyyMM" and inserts a dash after the year to match plan month keys.
        return monthId.substring(0, 4) + "-" + monthId.substring(4, 6);
    }

    /**
     * Restore order matters. The dates rebuild the plan first, fee items and PinXiang then
     * recompute it, and the DuiXian product step writes the saved month counts last. The ratio is
     * then set without notify so those counts stay as saved.
     */
    protected void restoreView() {
        getTextView(R.id.edtFeeNumber).setText(getMS174_FeeAgreementEntity().getFeeNumber());
        getTextView(R.id.edtRemark).setText(getMS174_FeeAgreementEntity().getRemark());
        restoreView_Block(() -> {
            restoreView_DateInput();
            restoreView_FeeItem();
            restoreView_PinXiang();
            restoreView_Asset();
            restoreView_DuiXianProduct();
            restoreView_淡旺季系数();
            showSignatureImage();
        });
    }

    /**
     * Asset numbers are restored only when the main fee item is an asset. Codes are appended, so
     * the restored list adds to whatever mAssetCodeList already holds.
     */
    protected void restoreView_Asset() {
        MS175_FeeItemEntity feeItem = getSelectedFeeItem();
        if (feeItem == null) return;
        if (!feeItem.isAsset()) return;
        List<MS184_AssetEntity> ms184AssetEntityList = getMS184_AssetEntityList();
        if (ms184AssetEntityList == null || ms184AssetEntityList.isEmpty()) return;
        for (MS184_AssetEntity item : ms184AssetEntityList) {
            mAssetPayType = getMS174_FeeAgreementEntity().getVerificationType();
            mAssetCodeList.add(item.getAssetNumber());
        }
        if (mAssetCodeListAdapter != null) {
            mAssetCodeListAdapter.refresh();
        }
    }

    /**
     * Rebuilds the dealer from the saved block. For work type "04" with a remote or new customer,
     * cached block info is tried first and the TS69 dealer second. Otherwise the block is paired
     * with the TS69 dealer directly. onRestored runs in every case.
     */
    protected void restoreView_Block(Runnable onRestored) {
        KeyValueEntity blockIdAndName = RS140_FeeBlockEntity.DAO.getBlockIdAndNameByFeeId(getMS174_FeeAgreementEntity().getTID());
        if (blockIdAndName != null) {
            if (isFromWorkTypeKey_04_检核 && (!isLocalCustomer || onCreate_checkIsCanAdd_offline_isNewCustomer())) {
                FeeManager.CustomerBlockInfo customerBlockInfo = new FeeManager.CustomerBlockInfoTempState().getCustomerBlockInfoByBlockId(blockIdAndName.getKey());
                if (customerBlockInfo != null) {
                    mSelectedDealerInfo = new DealerInfo(customerBlockInfo);
                } else {
                    KeyValueEntity dealerIdAndName = TS69_FeePaymentDtlEntity.DAO.getDealerIdAndName(getMS174_FeeAgreementEntity().getTID());
                    if (dealerIdAndName != null) {
                        mSelectedDealerInfo = new DealerInfo(new FeeManager.CustomerBlockInfo(blockIdAndName, dealerIdAndName));
                    }
                }
            } else {
                mSelectedDealerInfo = new DealerInfo(new FeeManager.CustomerBlockInfo(blockIdAndName,
                        TS69_FeePaymentDtlEntity.DAO.getDealerIdAndName(getMS174_FeeAgreementEntity().getTID())));
            }
        }
        if (mSelectedDealerInfo != null) {
            getTextView(R.id.txvBlock).setText(mSelectedDealerInfo.getDisplayName());
        }
        onRestored.run();
    }

    private void restoreView_DateInput() {
        getTextView(R.id.txvFeeStartDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getStartDate(), "yyyy-MM-dd"));
        getTextView(R.id.txvFeeEndDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getEndDate(), "yyyy-MM-dd"));
        // Reapplying the dates rebuilds the plan months before the saved counts are loaded.
        computeDuiXianCount();
    }

    protected void restoreView_DuiXianProduct() {
        mSelectedDuiXianProductList.clear();
        mSelectedDuiXianMonthAndCountValueMap.clear();
        mSelectedDuiXianMonthAndStandardCountValueMap.clear();
        List<TS70_FeeExChangeDtlEntity> ts70FeeExChangeDtlEntityList = getTS70_FeeExChangeDtlEntityList();
        // Products match by TID against the current fee tag's list; saved rows whose product is
        // gone are skipped.
        if (ts70FeeExChangeDtlEntityList.isEmpty()) return;
        Map<String, NLevelRecyclerTreeView.NLevelTreeNode> productIdAndNodeMap = new HashMap<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode item : getDuiXianProductItemList()) {
            productIdAndNodeMap.put(((MS177_FeeProductEntity) item.getTag()).getTID(), item);
        }
        for (TS70_FeeExChangeDtlEntity item : ts70FeeExChangeDtlEntityList) {
            NLevelRecyclerTreeView.NLevelTreeNode product = productIdAndNodeMap.get(item.getFeeProductID());
            if (product == null) continue;
            if (!mSelectedDuiXianProductList.contains(product)) {
                mSelectedDuiXianProductList.add(product);
            }
            MS177_FeeProductEntity ms177FeeProductEntity = (MS177_FeeProductEntity) product.getTag();
            mSelectedDuiXianMonthAndCountValueMap.put(restoreData_DuiXianProduct_getDateByMonthID(item.getMonthID()), item.getCount());
            mSelectedDuiXianMonthAndStandardCountValueMap.put(restoreData_DuiXianProduct_getDateByMonthID(item.getMonthID()), item.getStandardCount());
        }
    }

    /**
     * Saved items are matched to live fee items by TID, and unknown ones are dropped. Count,
     * DuiXian count, position and remark maps are refilled from each TS68 row. Only one JML164
     * record is restored.
     */
    protected void restoreView_FeeItem() {
        mSelectedFeeItemList.clear();
        mFeeItemIdAndCountValueMap.clear();
        mFeeItemIdAndRemarkValueMap.clear();
        mFeeItemIdAndPositionInfoValueMap.clear();
        mSelectedDuiXianMonthAndCountValueMap.clear();
        mSelectedDuiXianMonthAndStandardCountValueMap.clear();
        for (TS68_FeeAgreementDtlEntity item : getTS68_FeeAgreementDtlEntityList()) {
            if (item == null) continue;
            MS175_FeeItemEntity ms175FeeItemEntity = restoreView_FeeItem_getFeeItemEntity(item.getFeeItemID(), item.getFeeItemName());
            if (ms175FeeItemEntity == null) continue;
            mSelectedFeeItemList.add(ms175FeeItemEntity.getTreeNode());
            mFeeItemIdAndCountValueMap.put(item.getFeeItemID(), item.getCount());
            mFeeItemIdAndDuiXianCountValueMap.put(item.getFeeItemID(), item.getStandardCount());
            mFeeItemIdAndPositionInfoValueMap.put(item.getFeeItemID(), new KeyValueEntity(item.getPlaceInfo(), MS175_FeeItemEntity.getPositionDescDisplayNameByKey(item.getPlaceInfo())));
            mFeeItemIdAndRemarkValueMap.put(item.getFeeItemID(), item.getRemark());
        }
        JML164_FeeAgreementDtlExtEntity jml164FeeAgreementDtlExtEntity = getJML164_FeeAgreementDtlExtEntity();
        if (jml164FeeAgreementDtlExtEntity != null) {
            mFeeItemIdAndPMCountValueMap.put(jml164FeeAgreementDtlExtEntity.getFeeItemID(), jml164FeeAgreementDtlExtEntity.getJMLBX_PM());
            mFeeItemIdAndCengCountValueMap.put(jml164FeeAgreementDtlExtEntity.getFeeItemID(), jml164FeeAgreementDtlExtEntity.getJMLBX_Total());
        }
        if (mAdapterFeiYongXingShi != null) {
            mAdapterFeiYongXingShi.refresh();
        }
        refreshDuiXianPlan();
    }

    @Nullable
    protected MS175_FeeItemEntity restoreView_FeeItem_getFeeItemEntity(String feeItemId, String feeItemName) {
        MS175_FeeItemEntity ms175FeeItemEntity = getFeeItemIdAndEntityMap().get(feeItemId);
        if (ms175FeeItemEntity != null) return ms175FeeItemEntity;
        return null;
    }

    /**
     * Names come from the C402 tree keys. After refilling, the fee item count is recomputed from
     * the PinXiang total.
     */
    private void restoreView_PinXiang() {
        List<TS266_FeeAgreementDtlEntity> ts266FeeAgreementDtlEntityList = getTS266_FeeAgreementDtlEntityList();
        if (ts266FeeAgreementDtlEntityList == null || ts266FeeAgreementDtlEntityList.isEmpty()) return;
        Map<String, String> productBelongKeyAndNameMap = SCM05_LesseeTreeKey.getKeyValuesCacheFirst("C402");
        for (TS266_FeeAgreementDtlEntity item : ts266FeeAgreementDtlEntityList) {
            if (item == null) continue;
            mSelectedPinXiangKeyAndCountMap.put(item.getProductBelongKey(), item.getCount());
            mSelectedPinXiangList.add(new KeyValueEntity(item.getProductBelongKey(), productBelongKeyAndNameMap.get(item.getProductBelongKey())));
        }
        if (mAdapterPinXiang != null) {
            mAdapterPinXiang.refresh();
        }
        initView_ListView_PinXiang_refreshFeeItemTotalCount();
        refreshDuiXianPlan();
    }

    protected void restoreView_淡旺季系数() {
        // Stored ratio "0.50" becomes counter value 50. The cast truncates, and no notify keeps
        // the restored month counts.
        getEdtXiShu().setCountNoNotify((int) (Utils.obj2double(getMS174_FeeAgreementEntity().getOffSeasonRatio()) * 100.0));
    }
    //endregion

    static class InnerState extends BaseState {
        protected MS174_FeeAgreementEntity mMS174_FeeAgreementEntity;
        private List<TS70_FeeExChangeDtlEntity> mTS70_FeeExChangeDtlEntityList;
        private List<TS68_FeeAgreementDtlEntity> mTS68_FeeAgreementDtlEntityList;
        private List<MS184_AssetEntity> mMS184_AssetEntityList;
        private List<TS266_FeeAgreementDtlEntity> mTS266_FeeAgreementDtlEntityList;
        private JML164_FeeAgreementDtlExtEntity mJML164_FeeAgreementDtlExtEntity;
        public InnerState(Context context) {
            super(context, context.getClass().getName());
        }

        public JML164_FeeAgreementDtlExtEntity getJML164_FeeAgreementDtlExtEntity() {
            if (mJML164_FeeAgreementDtlExtEntity == null) {
                mJML164_FeeAgreementDtlExtEntity = super.getObjectFromJson("JML164_FeeAgreementDtlExtEntity", JML164_FeeAgreementDtlExtEntity.class);
            }
            return mJML164_FeeAgreementDtlExtEntity;
        }

        public void setJML164_FeeAgreementDtlExtEntity(JML164_FeeAgreementDtlExtEntity JML164_FeeAgreementDtlExtEntity) {
            mJML164_FeeAgreementDtlExtEntity = JML164_FeeAgreementDtlExtEntity;
            super.putObjectAsJson("JML164_FeeAgreementDtlExtEntity", mJML164_FeeAgreementDtlExtEntity);
        }

        public MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
            if (mMS174_FeeAgreementEntity == null) {
                mMS174_FeeAgreementEntity = JsonUtils.fromJson(getString("mMS174_FeeAgreementEntity", null), new MS174_FeeAgreementEntity());
            }
            return mMS174_FeeAgreementEntity;
        }

        public void setMS174_FeeAgreementEntity(MS174_FeeAgreementEntity MS174_FeeAgreementEntity) {
            mMS174_FeeAgreementEntity = MS174_FeeAgreementEntity;
            putString("mMS174_FeeAgreementEntity", JsonUtils.toJson(mMS174_FeeAgreementEntity));
        }

        public List<MS184_AssetEntity> getMS184_AssetEntityList() {
            if (mMS184_AssetEntityList == null) {
                mMS184_AssetEntityList = JsonUtils.fromJson(getString("mMS184_AssetEntityList", null), new TypeToken<ArrayList<MS184_AssetEntity>>() {
                }.getType(), new ArrayList<>());
            }
            return mMS184_AssetEntityList;
        }

        public void setMS184_AssetEntityList(List<MS184_AssetEntity> MS184_AssetEntityList) {
            mMS184_AssetEntityList = MS184_AssetEntityList;
            putString("mMS184_AssetEntityList", JsonUtils.toJson(mMS184_AssetEntityList));
        }

        public List<TS266_FeeAgreementDtlEntity> getTS266_FeeAgreementDtlEntityList() {
            if (mTS266_FeeAgreementDtlEntityList == null) {
                mTS266_FeeAgreementDtlEntityList = JsonUtils.fromJson(getString("TS266_FeeAgreementDtlEntityList", null), new TypeToken<ArrayList<TS266_FeeAgreementDtlEntity>>() {
                }.getType(), new ArrayList<>());
            }
            return mTS266_FeeAgreementDtlEntityList;
        }

        public void setTS266_FeeAgreementDtlEntityList(List<TS266_FeeAgreementDtlEntity> TS266_FeeAgreementDtlEntityList) {
            mTS266_FeeAgreementDtlEntityList = TS266_FeeAgreementDtlEntityList;
            putString("TS266_FeeAgreementDtlEntityList", JsonUtils.toJson(mTS266_FeeAgreementDtlEntityList));
        }

        public List<TS68_FeeAgreementDtlEntity> getTS68_FeeAgreementDtlEntityList() {
            if (mTS68_FeeAgreementDtlEntityList == null) {
                mTS68_FeeAgreementDtlEntityList = JsonUtils.fromJson(getString("mTS68_FeeAgreementDtlEntityList", null), new TypeToken<ArrayList<TS68_FeeAgreementDtlEntity>>() {
                }.getType(), new ArrayList<>());
            }
            return mTS68_FeeAgreementDtlEntityList;
        }

        public void setTS68_FeeAgreementDtlEntityList(List<TS68_FeeAgreementDtlEntity> TS68_FeeAgreementDtlEntityList) {
            mTS68_FeeAgreementDtlEntityList = TS68_FeeAgreementDtlEntityList;
            putString("mTS68_FeeAgreementDtlEntityList", JsonUtils.toJson(mTS68_FeeAgreementDtlEntityList));
        }

        public List<TS70_FeeExChangeDtlEntity> getTS70_FeeExChangeDtlEntityList() {
            if (mTS70_FeeExChangeDtlEntityList == null) {
                mTS70_FeeExChangeDtlEntityList = JsonUtils.fromJson(getString("mTS70_FeeExChangeDtlEntityList", null), new TypeToken<ArrayList<TS70_FeeExChangeDtlEntity>>() {
                }.getType(), new ArrayList<>());
            }
            return mTS70_FeeExChangeDtlEntityList;
        }

        public void setTS70_FeeExChangeDtlEntityList(List<TS70_FeeExChangeDtlEntity> mTS70_FeeExChangeDtlEntityList) {
            this.mTS70_FeeExChangeDtlEntityList = mTS70_FeeExChangeDtlEntityList;
            putString("mTS70_FeeExChangeDtlEntityList", JsonUtils.toJson(this.mTS70_FeeExChangeDtlEntityList));
        }
    }

    /**
     * A selectable dealer, tagged by where it came from: block info, nearby download, or local
     * structure. Block and PinXiang fields stay empty until block info supplies them through
     * requestPinXiangInfoAsync, or the constructor receives a CustomerBlockInfo.
     */
    public static class DealerInfo {

        private String mBlockName;
        private String mPinXiangName;
        private String mPinXiangID;
        private String mBlockID;
        private List<MS175_FeeItemEntity> mFeeItemList;
        private final String mDealerID;
        private String mDealerName;
        private final Object mData;
        @Nullable
        public String getBlockID() {
            return mBlockID;
        }

        public String getPinXiangID() {
            return mPinXiangID;
        }

        @Nullable
        public Object getData() {
            return mData;
        }

        public DealerInfo(FeeManager.CustomerBlockInfo customerBlockInfo) {
            mData = customerBlockInfo;
            mDealerID = customerBlockInfo.getDealerID();
            mDealerName = customerBlockInfo.getDealerName();
        }

        public DealerInfo(DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo downloadedNearbyDealerInfo) {
            mData = downloadedNearbyDealerInfo;
            mDealerID = downloadedNearbyDealerInfo.getDealerID();
            mDealerName = downloadedNearbyDealerInfo.getDealerName();
        }

        public DealerInfo(String dealerId, String DealerName) {
            mData = null;
            mDealerID = dealerId;
            mDealerName = DealerName;
        }

        public String getDealerID() {
            return mDealerID;
        }

        public CharSequence getDealerName() {
            return mDealerName;
        }

        /**
         * Builds HTML with a grey source tag chosen by the type of mData, the PinXiang name in
         * brackets when one is known, then the dealer name in darker text.
         */
        public CharSequence getDisplayName() {
            final String titleStartFontPrefix = "<font color=\"#787878\">";
            final String titleEndFontSuffix = "</font>";
            final String pinXiang_startFontPrefix = "<font color=\"#787878\">";
            final String pinXiang_endFontSuffix = "</font>";
            final String dealerName_StartFontPrefix = "<font color=\"#323232\"> ";
            final String dealerName_EndFontSuffix = "</font>";

            StringBuilder sb = new StringBuilder();
            sb.append(titleStartFontPrefix);
            if (mData instanceof FeeManager.CustomerBlockInfo) {
                sb.append("[所属]");
            } else if (mData instanceof DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo) {
                sb.append("[附近]");
            } else {
                sb.append("[架构]");
            }
            sb.append(titleEndFontSuffix);
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mPinXiangName)) {
                sb.append(pinXiang_startFontPrefix).append("(").append(mPinXiangName).append(")").append(pinXiang_endFontSuffix);
            }
            sb.append(dealerName_StartFontPrefix);
            sb.append(mDealerName);
            sb.append(dealerName_EndFontSuffix);
            return Html.fromHtml(sb.toString());
        }

        @NonNull
        public List<MS175_FeeItemEntity> getFeeItemList() {
            if (mFeeItemList == null) {
                mFeeItemList = new ArrayList<>();
            }
            return mFeeItemList;
        }

        /**
         * Dealers from block info use their own data without a request. Other dealers are looked
         * up online by dealer ID. No blocks stops with a message, exactly one is bound at once,
         * and several are offered in a dialog on the UI thread. Binding copies block fields onto
         * this object and posts onSelected through publishProgress.
         */
        public void requestPinXiangInfoAsync(Context context, final String from, final @UiThread Runnable onSelected) {
            new ParallelAsyncTask4IoWithDialog<DealerInfo4Api>(context, TextUtils.getString(R.string.h1321)) {

                @Override
                protected DealerInfo4Api doInBackground_1_requestData() throws Exception {

                    if (DealerInfo.this.mData instanceof FeeManager.CustomerBlockInfo) {
                        LogEx.i(FeeAddActivity.TAG, from, getDisplayName(), "优先展示门店所属片区的经销商");
                        return null;
                    } else {
                        LogEx.i(FeeAddActivity.TAG, from, getDisplayName(), "在线请求接口拿更多数据", mDealerID);
                        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<DealerInfo4Api>()
                                .setActionName("Block.CusBlock.QueryByDealerID")
                                .addRequestParams("TID", mDealerID)
                                .request(DealerInfo4Api.class);
                    }
                }

                @Override
                protected Boolean doInBackground_2_processResponseData(DealerInfo4Api resultEntity) throws Exception {

                    if (DealerInfo.this.mData instanceof FeeManager.CustomerBlockInfo) {
                        onSelected((FeeManager.CustomerBlockInfo) DealerInfo.this.mData);
                    } else if (resultEntity == null || resultEntity.Data == null || resultEntity.Data.CusBlocks == null || resultEntity.Data.CusBlocks.isEmpty()) {
                        LogEx.w(FeeAddActivity.TAG, from, "该经销商没有可供选择的片区品项,该经销商未分配产品组，请分配到产品组后签约");
                        showOkMessageBox(null, "该经销商未分配产品组，请分配到产品组后签约");
                        return false;
                    } else if (resultEntity.Data.CusBlocks.size() == 1) {
                        LogEx.d(FeeAddActivity.TAG, from, "该经销商当只有1个时直接绑定即可");
                        onSelected(resultEntity.Data.CusBlocks.get(0));
                    } else {
                        LogEx.d(FeeAddActivity.TAG, from, "该经销商当有多个时需要选择", resultEntity.Data.CusBlocks.size());
                        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1585));
                        publishProgress(() -> {
                            MessageUtils.showSingleChoiceListDialog(mContext
                                    , TextUtils.getString(R.string.p1585)
                                    , resultEntity.Data.CusBlocks
                                    , null
                                    , new MessageUtils.OnItemDisplayListener<FeeManager.CustomerBlockInfo>() {
                                        @Override
                                        public CharSequence onItemDisplay(@NonNull FeeManager.CustomerBlockInfo item) {
                                            return Html.fromHtml(String.format("<font color=\"#323232\">[%3$s] %1$s</font><br/><br/><font color=\"#787878\">负责人: %2$s</font>"
                                                    , item.getBlockName()
                                                    , item.getPersonName()
                                                    , item.getPinXiangName()));
                                        }
                                    }
                                    , new MessageUtils.OnItemEqualsListener<FeeManager.CustomerBlockInfo>() {
                                        @Override
                                        public boolean equals(@NonNull FeeManager.CustomerBlockInfo o1, @NonNull FeeManager.CustomerBlockInfo o2) {
                                            return o1.getDealerID().equals(o2.getDealerID());
                                        }
                                    }
                                    , new MessageUtils.OnSingleItemsSelectedListener<FeeManager.CustomerBlockInfo>() {
                                        @Override
                                        public void OnSingleItemsSelected(@Nullable FeeManager.CustomerBlockInfo blockInfo) {
                                            onSelected(blockInfo);
                                        }
                                    });
                        });
                        return true;
                    }
                    return true;
                }

                private void onSelected(FeeManager.CustomerBlockInfo blockInfo) {
                    if (blockInfo == null) {
                        LogEx.w(FeeAddActivity.TAG, from, "blockInfo == null!");
                        return;
                    }
                    mDealerName = blockInfo.getDealerName();
                    mPinXiangID = blockInfo.getPinXiangID();
                    mPinXiangName = blockInfo.getPinXiangName();
                    mBlockID = blockInfo.getBlockID();
                    mBlockName = blockInfo.getBlockName();
                    mFeeItemList = blockInfo.getFeeItemList();
                    LogEx.i(FeeAddActivity.TAG, mActionName, "可签订的费用项数量=", mFeeItemList.size());
                    this.publishProgress(onSelected);
                }
            }.execute();
        }
    }

    private static class DealerInfo4Api extends AsyncBaseEntity<DealerInfo4ApiData> {
    }

    private static class DealerInfo4ApiData {
        public List<FeeManager.CustomerBlockInfo> CusBlocks;
    }
    /**
     * One plan month: Date is the "yyyy-MM" key into the month maps, and Index counts from 1.
     */
    class DuiXianEntity {

        String Date;
        int Index;

        /**
         * Takes the month's standard count and caps it at the main item's TS122 StandardMaxCount
         * when that is positive. A standard count of 12 with max 10 gives 10; with no TS122 it
         * stays 12.
         */
        public BigDecimal getMaxCount() {
            BigDecimal count = Utils.obj2BigDecimal(mSelectedDuiXianMonthAndStandardCountValueMap.get(Date), 0d);
            MS175_FeeItemEntity feeItem = getSelectedFeeItem();
            TS122_FeeItemAmountEntity ts122FeeItemAmountEntity = feeItem == null ? null : feeItem.getTS122();
            if (ts122FeeItemAmountEntity != null) {
                if (ts122FeeItemAmountEntity.getStandardMaxCount() > 0 && count.doubleValue() > ts122FeeItemAmountEntity.getStandardMaxCount()) {
                    count = BigDecimal.valueOf(ts122FeeItemAmountEntity.getStandardMaxCount());
                }
            }
            return count;
        }
    }
}
