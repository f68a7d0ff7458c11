/*
 * Runs an Android screen where a user records one fee agreement for a customer: a fee item with
 * count, position and remark, start and end dates, a fee flag, a dealer, products with a monthly
 * exchange plan, a phone number, a signature and photos. Changing either date rebuilds the plan
 * months. Counts live in maps keyed by month and product TID, and refreshDuiXianTotalCount derives
 * the totals from them. Saving runs checkIsOk, an online check and a confirmation, then writes
 * MS174 and its detail rows through their DAOs and queues uploads. Drafts are kept as JSON in
 * InnerState and replayed by restoreView.
 */
package net.fentalio.vsfa.v113v.fee.jxpj;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseFragment;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.CheckUtils;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.JsonUtils;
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
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNodeAdapter;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS69_FeePaymentDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;
import net.fentalio.vsfa.v113v.fee.jmlyp.HandwritingActivity;

public class FeeAddActivity extends VSfaBaseActivity {
    private static final String TAG = "FeeAddActivity";
    /**
     * Scale used for every exchange-plan count that is shown or saved; with RoundingMode.DOWN in
     * NumberFormatUtils_getRoundPoint a stored 3.9 becomes "3".
     */
    public static final int DUI_XIAN_PRODUCT_COUNT_DIGITS = 0;

    /**
     * 跳转到费用添加界面(界面包含费用形式和兑现计划)
     */
    public static void startActivityForResult(BaseFragment fragment, String CustomerId, String CustomerName, String CustomerNumber, String CustomerPhone, String Address, String Distance){
        // Packs the customer fields into extras that getCustomerId, getCustomerName and the other
        // getters read back, and starts from the fragment with request code 0; onSave sets
        // RESULT_OK before finishing.
        Intent intent = new Intent(fragment.getContext(), FeeAddActivity.class);
        intent.putExtra("CustomerId", CustomerId);
        intent.putExtra("CustomerName", CustomerName);
        intent.putExtra("CustomerNumber", CustomerNumber);
        intent.putExtra("CustomerPhone", CustomerPhone);
        intent.putExtra("Address", Address);
        intent.putExtra("Distance", Distance);
        fragment.startActivityForResult(intent, 0);
    }
    /**
     * Keeps a TextView right-aligned while it is blank or fits on one line, and switches it to
     * left alignment once it wraps. The rule runs on every text change and once more after the
     * next layout pass. It is called on each row bind, so it guards against stacking watchers on a
     * reused view.
     */
    public static void initEditTextGravityRightOnEmptyOrLineCount1GravityLeft4Else(final TextView textView){
        // The R.id.edtFeeItemRemark tag is only a marker: the first call sets it and adds the
        // watcher, and later calls on the same view skip that, so one watcher exists per view
        // however often rows are rebound. This keyed tag is separate from the plain tag slot that
        // holds InnerTextWatcher_KeyWithMS175_FeeItemId.
        if (textView.getTag(R.id.edtFeeItemRemark) == null) {
        textView.setTag(R.id.edtFeeItemRemark, Boolean.TRUE);
        textView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(textView.getText())&&textView.getLineCount()!=1){
                    textView.setGravity(Gravity.LEFT);
                }else{
                    textView.setGravity(Gravity.RIGHT);
                }
            }
        });
        }
        // getLineCount only reflects new text after layout, so the same rule is applied again when
        // the layout pass finishes; this listener is added on every call.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Detaching first makes the check run only on the next layout pass rather than on
                // every later one.
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(textView.getText())&&textView.getLineCount()!=1){
                    textView.setGravity(Gravity.LEFT);
                }else{
                    textView.setGravity(Gravity.RIGHT);
                }
            }
        });
    }
    /**
     * Filled by the first getCustomerEntity call that finds the customer, then reused.
     */
    private CustomerEntity mCustomerEntity;
    /**
     * Created in onSaveInstanceState or onRestoreInstanceState; the draft accessors further down
     * return null while it is unset.
     */
    @Nullable
    protected InnerState mInnerState;
    /**
     * TID to fee item entity, built in initData from getFeeItemList and read by
     * restoreView_FeeItem_getFeeItemEntity when a draft is restored.
     */
    @Nullable
    protected Map<String, MS175_FeeItemEntity> mMS175_TidAndEntityMap;
    /**
     * Absolute file path returned by HandwritingActivity; after showSignatureImage it holds the
     * relative path stored in MS174 instead. onSave_getMS174_FeeAgreementEntity strips the image
     * folder prefix, and that leaves a relative path unchanged.
     */
    protected String mHandwritingImagePath;

    /**
     * Cache for getFeeItemList; null until first loaded.
     */
    @Nullable
    protected List<NLevelTreeNode> mFeeItemEntityList;
    /**
     * 已选择的费用项目
     */
    @NonNull
    protected final List<NLevelTreeNode> mSelectedFeeItemList = new ArrayList<>();
    /**
     * Adapter over mSelectedFeeItemList; it is refreshed after any change to the selected item or
     * its three maps.
     */
    @Nullable
    protected NLevelTreeNodeAdapter mAdapterFeiYongXingShi;
    /**
     * Products chosen for exchange, and also the backing list of mAdapterDuiXianProduct; its order
     * fixes which child view of each plan row shows which product.
     */
    @NonNull
    protected final List<NLevelTreeNode> mSelectedDuiXianProductList = new ArrayList<>();
    /**
     * Exchange counts keyed first by plan month ("yyyy-MM", the DuiXianEntity.Date) and then by
     * product TID, stored as text. Entries for months that drop out of the plan stay here, but
     * totals and saving ignore them because they walk only mDuiXianPlanList.
     */
    @NonNull
    protected final Map<String, Map<String, String>> mSelectedDuiXianMonthAndCountValueMap = new HashMapObservable<>();
    /**
     * Per-product totals over the current plan months; every refreshDuiXianTotalCount clears and
     * rebuilds it, and getPayTotalCount reads it.
     */
    @NonNull
    protected final Map<String, BigDecimal> mSelectedDuiXianProductAndTotalCountMap = new HashMap<>();
    /**
     * Number of plan months, set by computeDuiXianCount (0 when the dates are blank or invalid) or
     * by restoreView_DuiXianProduct from the stored months.
     */
    protected int mMaxExchangeCount;
    /**
     * Cache for getDuiXianProductItemList; null until first loaded.
     */
    @Nullable
    protected List<NLevelTreeNode> mMS177_FeeProductEntityList;
    @Nullable
    protected BaseAdapterEx3<NLevelTreeNode> mAdapterDuiXianProduct;
    /**
     * Plan rows in order, backing mAdapterDuiXianPlan; computeDuiXianList or
     * restoreView_DuiXianProduct clears and refills it.
     */
    @NonNull
    protected final List<DuiXianEntity> mDuiXianPlanList = new ArrayList<>();
    @Nullable
    protected BaseAdapterEx3<DuiXianEntity> mAdapterDuiXianPlan;
    /**
     * Count text per fee item TID. The count field's watcher writes it, and onFeeItemSelected
     * seeds it with "1".
     */
    @NonNull
    protected final HashMapObservable<String,String> mFeeItemIdAndCountValueMap = new HashMapObservable<>();
    /**
     * Chosen position entry (key and display value) per fee item TID; only the key is saved, as
     * PlaceInfo on TS68.
     */
    @NonNull
    protected final HashMapObservable<String,KeyValueEntity> mFeeItemIdAndPositionInfoValueMap = new HashMapObservable<>();
    /**
     * Remark text per fee item TID, written by the remark field's watcher.
     */
    @NonNull
    protected final HashMapObservable<String,String> mFeeItemIdAndRemarkValueMap = new HashMapObservable<>();
    /**
     * Product TID to the same node instances held in mMS177_FeeProductEntityList. It is filled
     * only while getDuiXianProductItemList builds that list, and restoring depends on these
     * instances so that contains checks match.
     */
    protected final Map<String,NLevelTreeNode> mMS177_FeeProductIdAndNodeMap = new HashMap<>();
    /**
     * Selected fee flag from the C267 list; checkIsOk rejects a null value.
     */
    @Nullable
    protected KeyValueEntity mSelectedFeeFlag;
    /**
     * Selected dealer; checkIsOk rejects null, and onSave writes a TS69 row only when it is set.
     */
    @Nullable
    protected KeyValueEntity mSelectedDealer;
    @Nullable
    protected Integer mOriginaWidth4txvAmount;//兑现计划中的合计列表的宽度(在多兑现品种情况下可能不一致，所以需要获取原始的宽度)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: initData loads the fee items, initView builds every section and computes
        // the first plan, and preCheck then validates the customer record.
        super.onCreate(savedInstanceState);
        initData();
        initView();
        preCheck();
    }

    /**
     * 载入数据
     */
    protected void initData(){
        // Builds the TID lookup used when restoring; getFeeItemList caches its result, so both
        // calls share one list.
        mMS175_TidAndEntityMap = new HashMap<>(getFeeItemList().size());
        for (NLevelTreeNode node : getFeeItemList()){
            MS175_FeeItemEntity entity = (MS175_FeeItemEntity)node.getTag();
            mMS175_TidAndEntityMap.put(entity.getTID(), entity);
        }
    }

    /**
     * 初始化整个界面
     */
    private void initView(){
        // Each initView_ helper wires one section of the layout. The dates section runs before the
        // list adapters exist, which is why the refresh paths check adapters for null.
        setContentView(R.layout.work_fee_add_jxpj);
        initView_TitleBar();
        // The fee number comes from VSfaConfig.getSerialNumber and is read-only; checkIsOk still
        // rejects it when blank.
        getTextView(R.id.edtFeeNumber).setText(getFeeNumber());
        getTextView(R.id.edtFeeNumber).setEnabled(false);
        initView_DateInput();
        getTextView(R.id.txvFeeFlag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initView_onFeeFlagClick();
            }
        });
        initView_Dealer();
        initView_ListView_FeiYongXingShi();
        initView_ListView_DuiXianProduct();
        initView_ListView_DuiXianPlan();
        initView_Signature();
    }

    /**
     * 初始化时间输入
     */
    private void initView_DateInput() {
        // Both date fields share one listener, which opens the picker on whichever view was
        // tapped.
        View.OnClickListener onDateTimeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker(v);
            }
        };
        // Start defaults to the current day from VSfaInnerClock.
        getTextView(R.id.txvFeeStartDate).setText(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"));
        getTextView(R.id.txvFeeStartDate).setOnClickListener(onDateTimeClickListener);

        // End defaults to one month later minus a day: a start on day 10 gives an end on day 9 of
        // the next month, and a start on day 1 gives the last day of the same month.
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        calendar.add(Calendar.MONTH,1);
        calendar.add(Calendar.DAY_OF_MONTH,-1);
        getTextView(R.id.txvFeeEndDate).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", calendar));

        getTextView(R.id.txvFeeEndDate).setOnClickListener(onDateTimeClickListener);
        // Builds the initial plan from the two default dates; a start on day 10 with the default
        // end spans two calendar months, so the plan gets 2 rows.
        computeDuiXianCount();
    }

    /**
     * 初始化经销商
     */
    protected void initView_Dealer(){
        // Opens a single-choice list of all dealers with the current one preselected, matching
        // entries by key; choosing none clears both mSelectedDealer and the field.
        getTextView(R.id.txvDealerName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showSingleChoiceListDialog(mContext, "", CustomerEntity.CustomerDao.getAllDealerKeyValueEntityList(), mSelectedDealer, new MessageUtils.OnItemDisplayListener<KeyValueEntity>() {
                    @Override
                    public CharSequence onItemDisplay(@NonNull KeyValueEntity keyValueEntity) {
                        return keyValueEntity.getValue();
                    }
                }, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                        return android.text.TextUtils.equals(item1.getKey(),item2.getKey());
                    }
                }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedValue) {
                        mSelectedDealer = selectedValue;
                        getTextView(R.id.txvDealerName).setText(mSelectedDealer == null ? null : mSelectedDealer.getValue());
                    }
                });
            }
        });
    }

    /**
     * 初始化兑现计划列表
     */
    protected void initView_ListView_DuiXianPlan(){
        // Each plan row shows its index and month, plus one CounterView per selected product, all
        // built in convertView.
        getListView(R.id.lsvDuiXianPlanList).setVisibility(View.VISIBLE);
        getListView(R.id.lsvDuiXianPlanList).setEmptyView(findViewById(R.id.empty));
        getListView(R.id.lsvDuiXianPlanList).setAdapter(mAdapterDuiXianPlan = new BaseAdapterEx3<DuiXianEntity>(mContext, R.layout.work_fee_add_jxpj_duixian_listitem, mDuiXianPlanList) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull final DuiXianEntity item) {
                holder.getTextView(R.id.txvIndex).setText(TextUtils.valueOfNoNull(item.Index));
                holder.getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(item.Date));

                // Rows are recycled, so every product child is hidden first. Only the first
                // mSelectedDuiXianProductList.size() children are reused or inflated and then
                // shown again; extra children left from a larger earlier selection stay hidden.
                ViewGroup layoutProduct = (ViewGroup)holder.getView(R.id.layoutProduct);
                for (int i=0;i<layoutProduct.getChildCount();i++){
                    layoutProduct.getChildAt(i).setVisibility(View.GONE);
                }
                for (int i=0;i<mSelectedDuiXianProductList.size();i++){
                    final MS177_FeeProductEntity product = (MS177_FeeProductEntity)mSelectedDuiXianProductList.get(i).getTag();
                    View layoutItem = layoutProduct.getChildAt(i);
                    if(layoutItem == null){
                        layoutItem = mInflater.inflate(R.layout.work_fee_add_jxpj_duixian_listitem_child,layoutProduct,false);
                        layoutProduct.addView(layoutItem);
                    }
                    layoutItem.setVisibility(View.VISIBLE);
                    TextView txvProductName = layoutItem.findViewById(R.id.txvProductName);
                    txvProductName.setText(product.getProductName());
                    // With one product the name column is hidden, matching the header change made
                    // in refreshDuiXianTotalCount.
                    txvProductName.setVisibility(mSelectedDuiXianProductList.size() == 1 ? View.GONE : View.VISIBLE);
                    CounterView edtCount = layoutItem.findViewById(R.id.edtCount);
                    // The old listener is cleared and the count is set without notification.
                    // Otherwise binding a recycled row would write the previous row's value into
                    // this month and product.
                    edtCount.setOnCountChangeListener(null);
                    edtCount.setEnableZero2Empty(true);
                    edtCount.setCountNoNotify(getDuiXianProductCount(item,product));
                    // A user change stores the new count under this row's month and this product,
                    // then recomputes totals; the plan adapter is not refreshed, so the row being
                    // edited is not rebound.
                    edtCount.setOnCountChangeListener(new CounterView.onCountChangeListener() {
                        @Override
                        public void onCountChanged(int oldCount, int newCount) {
                            setDuiXianProductCount(item,product,newCount);
                            refreshDuiXianTotalCount();
                        }
                    });
                }
            }
        });
    }

    /**
     * 初始化要对现的物品列表(在兑现计划中显示为行)
     */
    private void initView_ListView_DuiXianProduct(){
        // When exactly one product is available, it is selected up front and the selection link is
        // made invisible, leaving that product as the fixed choice.
        if(getDuiXianProductItemList().size() == 1){
            getView(R.id.txvSelectDuiXianProduct).setVisibility(View.INVISIBLE);
            mSelectedDuiXianProductList.add(getDuiXianProductItemList().get(0));
        }
        getView(R.id.txvSelectDuiXianProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The multi-choice dialog starts from the current selection and matches items by
                // node ID. The result replaces the whole selection, and null is treated as none.
                MessageUtils.showMultiChoiceListDialog(
                        mContext,
                        "添加兑现物品",
                        getDuiXianProductItemList(),
                        mSelectedDuiXianProductList,
                        new MessageUtils.OnItemDisplayListener<NLevelTreeNode>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull NLevelTreeNode item) {
                                return item.getName();
                            }
                        }, new MessageUtils.OnItemEqualsListener<NLevelTreeNode>(){
                            @Override
                            public boolean equals(@NonNull NLevelTreeNode item1, @NonNull NLevelTreeNode item2) {
                                return android.text.TextUtils.equals(item1.getID(), item2.getID());
                            }
                        },
                        new MessageUtils.OnMultiItemsSelectedListener<NLevelTreeNode>() {
                            @Override
                            public void OnMultiItemsSelected(@Nullable List<NLevelTreeNode> selectedItems) {
                                mSelectedDuiXianProductList.clear();
                                if(selectedItems != null){
                                    mSelectedDuiXianProductList.addAll(selectedItems);
                                }
                                // Both lists depend on the selection: the product list shows one
                                // row per product, and the plan needs one counter per product per
                                // month.
                                mAdapterDuiXianProduct.refresh();
                                refreshDuiXianPlan();
                            }
                        }
                );
            }
        });
        // Product rows show the name, the price and the summed count from
        // mSelectedDuiXianProductAndTotalCountMap, in the order of mSelectedDuiXianProductList.
        RecyclerListView mLsvDuiXian = (RecyclerListView)getView(R.id.lsvDuiXian);
        mLsvDuiXian.setEmptyView(getView(R.id.ll_empty));
        mLsvDuiXian.setAdapter(mAdapterDuiXianProduct = new BaseAdapterEx3<NLevelTreeNode>(mContext, R.layout.work_fee_add_jxpj_duixian_product_listitem,mSelectedDuiXianProductList){
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull final NLevelTreeNode node) {
                final MS177_FeeProductEntity item = (MS177_FeeProductEntity)node.getTag();
                holder.getTextView(R.id.txvName).setText(item.getProductName());
                holder.getTextView(R.id.txvCount).setText(getPayTotalCount(item));
                holder.getView(R.id.imgDelete).setOnClickListener(new View.OnClickListener() {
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
                                        // Removing a product leaves its counts in
                                        // mSelectedDuiXianMonthAndCountValueMap; totals and saving
                                        // skip them because they iterate only the selected
                                        // products.
                                        mSelectedDuiXianProductList.remove(node);
                                        refresh();
                                        refreshDuiXianPlan();
                                    }
                                }).create().show();
                    }
                });
                holder.getTextView(R.id.txvPrice).setText(NumberFormatUtils.getPrice(item.getPrice()));
            }
        });
    }

    /**
     * 获取兑现物品的合计数量
     */
    private CharSequence getPayTotalCount(MS177_FeeProductEntity item) {
        // A product with no counted month has no map entry and shows "0".
        BigDecimal totalCount = mSelectedDuiXianProductAndTotalCountMap.get(item.getTID());
        if(totalCount == null){
            totalCount = BigDecimal.ZERO;
        }
        return NumberFormatUtils_getRoundPoint(totalCount, DUI_XIAN_PRODUCT_COUNT_DIGITS);
    }

    /**
     * Parses the text with obj2BigDecimal, passing 0 as the fallback argument, and truncates it to
     * the given decimals: "2.79" with 1 digit gives "2.7", and with 0 digits gives "2".
     */
    protected String NumberFormatUtils_getRoundPoint(String number, int digits){
        return NumberFormatUtils_getRoundPoint(Utils.obj2BigDecimal(number,0),digits);
    }
    protected String NumberFormatUtils_getRoundPoint(BigDecimal number, int digits){
        // RoundingMode.DOWN truncates toward zero: at 0 digits 3.99 becomes "3" and -1.5 becomes
        // "-1"; toPlainString keeps exponent notation out of the text.
        return Utils.obj2BigDecimal(number,0).setScale(digits,RoundingMode.DOWN).toPlainString();
    }

    /**
     * 初始化费用形式列表
     */
    private void initView_ListView_FeiYongXingShi(){
        getTextView(R.id.txvFeeSelectItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFeeSelectItemClick();
            }
        });
        ((NLevelRecyclerTreeView)getView(android.R.id.list)).setVisibility(View.VISIBLE);
        ((NLevelRecyclerTreeView)getView(android.R.id.list)).setNoScrollable(true);
        ((NLevelRecyclerTreeView) getView(android.R.id.list)).setEmptyView(findViewById(android.R.id.empty));
        ((NLevelRecyclerTreeView)getView(android.R.id.list)).setAdapter(mAdapterFeiYongXingShi = initView_ListView_FeiYongXingShi_getAdapter());
        ((NLevelRecyclerTreeView)getView(android.R.id.list)).setOnTreeNodeClickListener(new NLevelRecyclerTreeView.OnTreeNodeClickListener() {
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView nLevelRecyclerTreeView, NLevelTreeNode node) {
                // Returning true for every node consumes the click without any action, so tapping
                // a row does nothing beyond its own controls.
                return true;
            }
        });
    }

    /**
     * 初始化费用形式Adapter
     */
    private NLevelTreeNodeAdapter initView_ListView_FeiYongXingShi_getAdapter(){
        // The adapter draws only level-0 nodes with one layout, and any other level or layout
        // throws, so nodes put into mSelectedFeeItemList must be top-level fee items.
        return new NLevelTreeNodeAdapter(this,mSelectedFeeItemList) {
            @Override
            @LayoutRes
            protected int getItemViewLayoutResourceId(@NonNull NLevelTreeNode node) {
                switch (node.getLevel()){
                    case 0:
                        return R.layout.work_fee_add_jxpj_listitem;
                    default:
                        throw new RuntimeException();
                }
            }

            @Override
            public void convertView(ViewHolder viewHolder, NLevelTreeNode node, @LayoutRes int layoutResourceId) {
                if (layoutResourceId != R.layout.work_fee_add_jxpj_listitem) {
                    throw new RuntimeException();
                }
                convertView_MS175_FeeItemEntity(viewHolder,node);
            }

            // One watcher per EditText, kept in the view's plain tag. It writes each edit into the
            // map it was last given, under the fee item it was last given, and then refreshes the
            // exchange plan.
            class InnerTextWatcher_KeyWithMS175_FeeItemId implements TextWatcher{
                private Map<String, String> mIdAndValueMap;
                private MS175_FeeItemEntity mMS175_FeeItemEntity;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    mIdAndValueMap.put(mMS175_FeeItemEntity.getTID(), s.toString());
                    refreshDuiXianPlan();//当输入框的值发生改变时需要重新刷新兑现计划
                }

                public void setIdAndValueMap(Map<String, String> idAndValueMap) {
                    mIdAndValueMap = idAndValueMap;
                }

                public void setMS175_FeeItemEntity(MS175_FeeItemEntity MS175_FeeItemEntity) {
                    mMS175_FeeItemEntity = MS175_FeeItemEntity;
                }
            }
            // Rebinding order matters: the watcher is detached, repointed at the new item and map,
            // and the stored text is set before it is reattached. As a result the setText does not
            // write back, and a recycled field never updates the previous item's entry.
            private void initEditTextChangedListener_KeyWithMS175_FeeItemId(MS175_FeeItemEntity item, Map<String,String> mapToSave, EditText textView){
                InnerTextWatcher_KeyWithMS175_FeeItemId textWatcher = (InnerTextWatcher_KeyWithMS175_FeeItemId)textView.getTag();
                if(textWatcher == null){
                    textView.setTag(textWatcher = new InnerTextWatcher_KeyWithMS175_FeeItemId());
                }else{
                    textView.removeTextChangedListener(textWatcher);
                }
                textWatcher.setMS175_FeeItemEntity(item);
                textWatcher.setIdAndValueMap(mapToSave);
                textView.setText(mapToSave.get(item.getTID()));
                textView.addTextChangedListener(textWatcher);
            }
            public void convertView_MS175_FeeItemEntity(final ViewHolder viewHolder, final NLevelTreeNode node){

                final MS175_FeeItemEntity item = (MS175_FeeItemEntity)node.getTag();
                viewHolder.getTextView(R.id.txvName).setText(item.getFeeItemName());
                // The delete confirmation clears the whole selection and all three maps;
                // onFeeItemSelected never puts more than one fee item in the list.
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
                                        mSelectedFeeItemList.clear();
                                        mFeeItemIdAndCountValueMap.clear();
                                        mFeeItemIdAndRemarkValueMap.clear();
                                        mFeeItemIdAndPositionInfoValueMap.clear();
                                        mAdapterFeiYongXingShi.refresh();
                                    }
                                }).create().show();
                    }
                });
                viewHolder.getTextView(R.id.txvRemark).setText(item.getDisplayInfo4Selected());
                // Shows the stored position's display value, or nothing when no position was
                // picked.
                viewHolder.getTextView(R.id.txvFeeItemLocationDesc).setText(mFeeItemIdAndPositionInfoValueMap.get(item.getTID()) == null ? null : mFeeItemIdAndPositionInfoValueMap.get(item.getTID()).getValue());
                viewHolder.getView(R.id.layout_fee_item_location_desc).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        convertView_MS175_FeeItemEntity_OnLocationDescClick(viewHolder,item);
                    }
                });
                viewHolder.getTextView(R.id.txvUnit).setText(String.format("(%s)",item.getUnit()));
                // The number of decimal places comes from the fee item: 0 digits limits input to
                // whole numbers and shows the integer hint, while any other value allows decimals.
                final int digits = item.getDigitsAsNumber();
                ((EditTextEx)viewHolder.getView(R.id.edtCount)).setDecimalPlaces(digits);
                if(digits == 0){
                    ((EditTextEx)viewHolder.getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_number);
                    ((EditTextEx)viewHolder.getView(R.id.edtCount)).setInputType(InputType.TYPE_CLASS_NUMBER);
                }else{
                    ((EditTextEx)viewHolder.getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_decimal);
                    ((EditTextEx)viewHolder.getView(R.id.edtCount)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                // A stored count is truncated to the item's digits before the watcher is attached,
                // so "2.75" with 1 digit is stored and shown as "2.7".
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(mFeeItemIdAndCountValueMap.get(item.getTID()))) {
                    mFeeItemIdAndCountValueMap.put(item.getTID(),NumberFormatUtils_getRoundPoint(mFeeItemIdAndCountValueMap.get(item.getTID()),digits));
                }
                initEditTextChangedListener_KeyWithMS175_FeeItemId(item,mFeeItemIdAndCountValueMap,(EditText)viewHolder.getView(R.id.edtCount));
                viewHolder.getView(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx edtCountView = (EditTextEx)viewHolder.getView(R.id.edtCount);
                        // Minus reads the field, subtracts one and writes back only when the
                        // result is not negative: "0.5" stays unchanged, while "1.5" at 0 digits
                        // becomes "0".
                        BigDecimal count = Utils.obj2BigDecimal(edtCountView,0).subtract(BigDecimal.ONE);
                        if(count.doubleValue()>=0D){
                            edtCountView.setText(NumberFormatUtils_getRoundPoint(count,digits));
                        }
                    }
                });
                viewHolder.getView(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx edtCountView = (EditTextEx)viewHolder.getView(R.id.edtCount);
                        // Plus has no upper bound; "1.5" at 0 digits becomes "2" because the sum
                        // 2.5 is truncated.
                        BigDecimal count = Utils.obj2BigDecimal(edtCountView,0).add(BigDecimal.ONE);
                        edtCountView.setText(NumberFormatUtils_getRoundPoint(count,digits));
                    }
                });

                // The remark field gets the alignment rule and its own watcher over
                // mFeeItemIdAndRemarkValueMap; because the watcher class is shared, every remark
                // edit also refreshes the plan.
                initEditTextGravityRightOnEmptyOrLineCount1GravityLeft4Else(viewHolder.getEditText(R.id.edtFeeItemRemark));
                initEditTextChangedListener_KeyWithMS175_FeeItemId(item,mFeeItemIdAndRemarkValueMap,viewHolder.getEditText(R.id.edtFeeItemRemark));
                // The cash and product sections of this row layout are always hidden here.
                viewHolder.getView(R.id.layout_duixian_cash).setVisibility(View.GONE);
                viewHolder.getView(R.id.layout_duixian_product).setVisibility(View.GONE);
            }

            private void convertView_MS175_FeeItemEntity_OnLocationDescClick(final ViewHolder viewHolder, final MS175_FeeItemEntity item) {
                // Picks a position description for one fee item. The options are the item's own
                // config keys that are non-blank and present in the C254 map, kept in the item's
                // order. An empty C254 map, an empty key list or no overlap each shows an error
                // and stops.
                Map<String, String> PlaceInfoConfigMap4Key2Value = SCM04_LesseeKey.getKeyValues("C254");
                if(PlaceInfoConfigMap4Key2Value.size() == 0) {
                    MessageUtils.showErrorMessageBox(mContext, "SCM04.C254配置为空", "没有获取到有效的“位置描述列表”", false);
                    return;
                }

                List<String> showKeys = item.getPlaceInfoConfig();
                if(showKeys.isEmpty()){
                    MessageUtils.showErrorMessageBox(mContext, item.getFeeItemName(), TextUtils.getString(R.string.h1116), false);
                    return;
                }
                List<KeyValueEntity> PlaceInfoConfigList = new ArrayList<>();
                for(String key: showKeys) {
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(key) && PlaceInfoConfigMap4Key2Value.containsKey(key)) {
                        PlaceInfoConfigList.add(new KeyValueEntity(key, PlaceInfoConfigMap4Key2Value.get(key)));
                    }
                }
                if(PlaceInfoConfigList.isEmpty()){
                    MessageUtils.showErrorMessageBox(mContext, item.getFeeItemName(), TextUtils.getString(R.string.h1043), false);
                    return;
                }
                // The current choice is preselected. Picking nothing removes the entry and clears
                // the label; otherwise the entry is stored and displayed.
                KeyValueEntity selectedValue = mFeeItemIdAndPositionInfoValueMap.get(item.getTID());
                MessageUtils.showSingleChoiceListDialog(mContext, "选择位置描述",
                        PlaceInfoConfigList,
                        selectedValue,
                        new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                return item1.getKey().equals(item2.getKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedValue) {
                                if (selectedValue == null) {
                                    mFeeItemIdAndPositionInfoValueMap.remove(item.getTID());
                                    viewHolder.getTextView(R.id.txvFeeItemLocationDesc).setText(null);
                                } else {
                                    mFeeItemIdAndPositionInfoValueMap.put(item.getTID(), selectedValue);
                                    viewHolder.getTextView(R.id.txvFeeItemLocationDesc).setText(selectedValue.getValue());
                                }
                            }
                        });
            }
        };
    }

    private void initView_Signature() {
        // The phone field starts from getContactorPhoneOrTel, and a toast appears on each change
        // that CheckUtils.isPhoneNumber rejects; checkIsOk applies the same check at save time.
        getTextView(R.id.edtCustomerTel).setText(getContactorPhoneOrTel());
        getTextView(R.id.edtCustomerTel).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                if(!CheckUtils.isPhoneNumber(s.toString())){
                    ToastEx.showLong(TextUtils.getString(R.string.p1316));
                }
            }
        });
        getView(R.id.layoutSignature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a RESULT_OK reply carrying data updates the path and the preview, so
                // cancelling keeps any earlier signature.
                FeeAddActivity.this.startActivityForResult(new Intent(FeeAddActivity.this.mContext, HandwritingActivity.class), new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if(resultCode == RESULT_OK && data != null){
                            String handwritingImageAbsolutePath = data.getStringExtra("HandwritingImageAbsolutePath");
                            mHandwritingImagePath = handwritingImageAbsolutePath;
                            ImageUtils.setImageViewBitmap(FeeAddActivity.this.getImageView(R.id.imgSignature), handwritingImageAbsolutePath);
                        }
                    }
                });
            }
        });
    }

    /**
     * 初始化标题
     */
    private void initView_TitleBar(){
        // The title shows the customer name on a single line that scrolls as a marquee with no
        // repeat limit. The view is made focusable because Android marquee text scrolls only while
        // it is focused or selected.
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1111),getCustomerName()));
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48.0F), 0, ScreenUtils.dip2px(52.0F), 0);
        getTextView(R.id.txvTitle).setSingleLine(true);
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);

        // Back goes through onBackPressed, so the same confirmation applies.
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeeAddActivity.this.onBackPressed();
            }
        });
        getButton(R.id.BtnRRight1).setText(R.string.label_save);
        getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });
        getButton(R.id.BtnRRight2).setVisibility(View.GONE);
    }

    private void initView_onFeeFlagClick() {
        // Offers the entries stored under C267, preselecting the current flag and matching by key;
        // choosing none clears the flag and shows an empty string.
        MessageUtils.showSingleChoiceListDialog(mContext,
                TextUtils.getString(R.string.info_choose),
                SCM04_LesseeKey.getKeyValueEntityList("C267"),
                mSelectedFeeFlag,
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                        return item1.getKey().equals(item2.getKey());
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedValue) {
                        mSelectedFeeFlag = selectedValue;
                        getTextView(R.id.txvFeeFlag).setText(mSelectedFeeFlag == null ? "" : mSelectedFeeFlag.getValue());
                    }
                    });
    }

    /**
     * 后退键响应事件,确认是否退出当前界面
     */
    @Override
    public void onBackPressed() {
        // Overrides back without calling super: "no" dismisses the dialog, and "yes" finishes the
        // activity and discards unsaved input.
        MessageUtils.showQuestionMessageBox(this, R.string.label_sure_back, R.string.answer_no, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                FeeAddActivity.this.finish();
            }
        });
    }
    /**
     * 客户信息
     */
    protected String getCustomerId(){
        // The customer getters read the extras put by startActivityForResult each time they are
        // called.
        return getIntent().getStringExtra("CustomerId");
    }
    protected String getCustomerName(){
        return getIntent().getStringExtra("CustomerName");
    }
    protected String getCustomerNumber(){
        return getIntent().getStringExtra("CustomerNumber");
    }

    protected String getAddress(){
        return getIntent().getStringExtra("Address");
    }
    protected String getDistance(){
        return getIntent().getStringExtra("Distance");
    }
    @Nullable
    protected String mContactorPhoneOrTel = null;
    @NonNull
    protected String getContactorPhoneOrTel(){
        if(mContactorPhoneOrTel!=null){
            return mContactorPhoneOrTel;
        }

        mContactorPhoneOrTel = getIntent().getStringExtra("CustomerPhone");
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(mContactorPhoneOrTel)){
            return mContactorPhoneOrTel;
        }

        CustomerEntity customer = getCustomerEntity();
        if(customer == null){
            return mContactorPhoneOrTel = "";
        }

        mContactorPhoneOrTel = customer.getContactorPhoneOrTel();
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(mContactorPhoneOrTel)){
            return mContactorPhoneOrTel;
        }
        return mContactorPhoneOrTel = "";
    }
    protected CustomerEntity getCustomerEntity(){
        // Loads the customer by id on first use through getLocalOrRemoteCustomerEntityByTid; a
        // null result is not kept, so later calls try again.
        if(mCustomerEntity == null){
             mCustomerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(getCustomerId());
        }
        return mCustomerEntity;
    }
    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        // Photos taken in the PhotoTakerGridViewFragment get watermarks of customer name, number,
        // address and distance under the keys "03", "04", "05" and "DISTANCE".
        if (fragment instanceof PhotoTakerGridViewFragment) {
            PhotoPanelArgs panelArgs = new PhotoPanelArgs();
            panelArgs.addWaterMark("03", getCustomerName());
            panelArgs.addWaterMark("04", getCustomerNumber());
            panelArgs.addWaterMark("05", getAddress());
            panelArgs.addWaterMark("DISTANCE", getDistance());
            ((PhotoTakerGridViewFragment) fragment).setWaterMarkArgs(panelArgs);
        }
    }

    /**
     * 是否数据合法
     */
    protected boolean checkIsOk() {
        // Checks run in a fixed order and stop at the first failure with a message: photos, fee
        // number, fee flag, dealer, fee item, dates, exchange products and plan, then phone. The
        // fee item check must come before the date check, because the date check throws when no
        // item is selected; that exception, like any other, lands in the catch and returns false.
        try {
            // 检查图片
            List<PhotoPanelEntity> takedPhotoList = getPhotoTakerGridViewFragment().getTakedPhotoList();
            // At least one photo is required.
            if (takedPhotoList.isEmpty()) {
                ToastEx.showLong(TextUtils.getString(R.string.p1121));
                return false;
            }

            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtFeeNumber).getText())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1122));
                return false;
            }

            if (mSelectedFeeFlag == null) {
                ToastEx.show(TextUtils.getString(R.string.p1295));
                return false;
            }

            if (mSelectedDealer == null) {
                ToastEx.showLong(TextUtils.getString(R.string.p1450));
                return false;
            }

            //检查是否有重复的费用形式
            if (!checkFeeItemIsValid()) return false;

            // checkInputDateIsInValid returns true on failure, unlike the other checks.
            if (checkInputDateIsInValid()) return false;

            if (!checkDuiXianProductCountIsValid()) return false;

            if (!CheckUtils.isPhoneNumber(getTextView(R.id.edtCustomerTel).getText().toString())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1316));
                return false;
            }
            return true;
        } catch (Exception ex) {
            LogEx.e(TAG, "checkIsOk", ex);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1108),
                    TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
            return false;
        }
    }

    /**
     * 保存点击响应事件
     */
    private void onSaveClick() {
        // A save tap on a finishing activity is ignored, and a passing check leads to the online
        // check, not straight to saving.
        if(isFinishing()) return;
        if (checkIsOk()) {
            onSaveClick_CheckOnline();
        }
    }
    protected String getEditMs174Tid(){//编辑当前的MS174时传入其Tid,否则传null
        return null;
    }
    protected void onSaveClick_CheckOnline(){
        // Sends the customer, both dates in DB form, getEditMs174Tid and the selected fee item
        // TIDs to WebApi4FeeCheck.checkOnline, with a callback that asks for confirmation; only
        // "yes" calls onSave. A failure here, such as a date that does not parse, is only logged,
        // and the tap then has no visible effect.
        try {
            List<String> feeItemIdList = new ArrayList<>();
            for (NLevelTreeNode node : mSelectedFeeItemList) {
                MS175_FeeItemEntity item = (MS175_FeeItemEntity) node.getTag();
                feeItemIdList.add(item.getTID());
            }
            WebApi4FeeCheck.checkOnline(
                    FeeAddActivity.this,
                    getCustomerId(),
                    getDBDate(R.id.txvFeeStartDate),
                    getDBDate(R.id.txvFeeEndDate),
                    getEditMs174Tid(),
                    feeItemIdList, ()->MessageUtils.showDialogSafely(
                            new AlertDialog.Builder(mActivity)
                                    .setTitle(R.string.info_ensure_save)
                                    .setCancelable(true)
                                    .setNegativeButton(R.string.answer_no, null)
                                    .setPositiveButton(R.string.answer_yes, (di, which) -> onSave())
                                    .create()));
        } catch (Exception e) {
            LogEx.e(TAG, "onSaveClick_CheckOnline", e);
        }
    }
    protected void onSave() {
        // Stops a second onSave after the first has already called finish; isDestroyed exists only
        // from API 17, so older devices test finishing alone.
        boolean finishing = isFinishing();
        boolean destroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();
        if(finishing || destroyed){
             LogEx.w(TAG, "检测到Activity正在销毁或已经销毁,所以放弃保存,按经验大概率是触发了重复保存!","finishing=",finishing,"destroyed=",destroyed);
             return;
        }
        try {
            // The MS174 row is saved first, and its TID keys every detail row and upload task that
            // follows.
            MS174_FeeAgreementEntity entity = onSave_getMS174_FeeAgreementEntity();
            new MS174_FeeAgreementEntity.DAO(this).save(entity);
            SyncTaskManager.createUploadData(entity.getTID(),"MS174_FeeAgreement",entity.getTID());
            SyncTaskManager.createUploadImage(entity.getTID(), entity.getCusBossSignature());

            // The fee item detail is skipped when no item is selected or its count is not
            // positive.
            TS68_FeeAgreementDtlEntity feeItemDtlEntityList = onSave_getTS68_FeeAgreementDtlEntityList(entity);
            if(feeItemDtlEntityList != null){
                new TS68_FeeAgreementDtlEntity.DAO(this).save(feeItemDtlEntityList);
                SyncTaskManager.createUploadData(entity.getTID(),"TS68_FeeAgreementDtl",feeItemDtlEntityList.getTID());
            }

            // Exchange rows are written only when at least one product is selected.
            List<TS70_FeeExChangeDtlEntity> exchangeList = onSave_getTS70_FeeExChangeDtlEntityList(entity);
            if(exchangeList != null){
                new TS70_FeeExChangeDtlEntity.DAO(mContext).save(exchangeList);
                SyncTaskManager.createUploadData(entity.getTID(), "TS70_FeeExChangeDtl", "TID", exchangeList);
            }

            if(mSelectedDealer != null){
                TS69_FeePaymentDtlEntity paymentDtlEntity = onSave_getTS69_feePaymentDtlEntity(entity);
                new TS69_FeePaymentDtlEntity.DAO(this).save(paymentDtlEntity);
                SyncTaskManager.createUploadData(entity.getTID(),"TS69_FeePaymentDtl",paymentDtlEntity.getTID());
            }

            // Photo rows are saved, and their images queued, only when photos exist.
            List<TS71_FeeAgreementPicEntity> ts71_List = onSave_getTs71_List(entity);
            if(ts71_List.size() > 0){
                new TS71_FeeAgreementPicEntity.Dao(this).save(ts71_List);
                SyncTaskManager.createUploadData(entity.getTID(),"TS71_FeeAgreementPic","TID",ts71_List);
                SyncTaskManager.createUploadImage(entity.getTID(),"PhotoURL",ts71_List);
            }

            // Data upload always starts; image upload starts only when a signature path or a photo
            // exists.
            SyncService.startUploadDataService(mContext, "FeeAgreement", entity.getTID());
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(entity.getCusBossSignature()) || ts71_List.size() > 0){
                SyncService.startUploadImageService(mContext, "FeeAgreementPhoto", entity.getTID());
            }

            ToastEx.showLong(TextUtils.getString(R.string.info_work_save_finished));
            // The result is set and the activity finished before the view screen opens; that
            // screen is started from the application context with the new agreement TID.
            setResult(RESULT_OK);
            finish();

            FeeViewActivity.startActivity(getApplicationContext(),getCustomerId(),getCustomerName(),getCustomerNumber(),getContactorPhoneOrTel(),getAddress(),getDistance(),entity.getTID());
        } catch (Exception ex) {
            LogEx.e(TAG, "onSave", ex);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1017),
                    TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
        }
    }

    ///////////////////////////处理页面数据显示和保存/////////////////////////

    /**
     * 载入费用形式
     */
    protected List<NLevelTreeNode> getFeeItemList(){
        // Loaded once per activity from the customer's fee items; a null or empty DAO result
        // becomes an empty list, so callers can iterate without null checks.
        if(mFeeItemEntityList != null) return mFeeItemEntityList;
        List<MS175_FeeItemEntity> list = new MS175_FeeItemEntity.DAO(this).getListByCustomerId(getCustomerId());
        if(list != null && list.size() > 0){
            mFeeItemEntityList = new ArrayList<>(list.size());
            for (MS175_FeeItemEntity item : list) {
                mFeeItemEntityList.add(item.getTreeNode());
            }
        }else{
            mFeeItemEntityList = new ArrayList<>();
        }
        return mFeeItemEntityList;
    }

    /**
     * 费用单号
     */
    private CharSequence getFeeNumber(){
        return VSfaConfig.getSerialNumber();
    }

    @Nullable
    protected MS175_FeeItemEntity getSelectedFeeItem() {
        // Only the first node matters, because the selection never holds more than one.
        if(mSelectedFeeItemList.isEmpty()) return null;
        return (MS175_FeeItemEntity)mSelectedFeeItemList.get(0).getTag();
    }

    /**
     * 载入要兑现的物品列表
     */
    protected List<NLevelTreeNode> getDuiXianProductItemList(){
        // Loads the enabled products once and records each new node in
        // mMS177_FeeProductIdAndNodeMap, so the same node objects are used for selection and for
        // restore.
        if(mMS177_FeeProductEntityList != null) return mMS177_FeeProductEntityList;
        List<MS177_FeeProductEntity> list = getDuiXianProductItemListFromDB();
        if(list!= null && !list.isEmpty()){
            mMS177_FeeProductEntityList = new ArrayList<>(list.size());
            for (MS177_FeeProductEntity item : list) {
                NLevelTreeNode node = item.newTreeNode();
                mMS177_FeeProductIdAndNodeMap.put(item.getTID(),node);
                mMS177_FeeProductEntityList.add(node);
            }
        }else{
            mMS177_FeeProductEntityList = new ArrayList<>();
        }
        return mMS177_FeeProductEntityList;
    }

    protected List<MS177_FeeProductEntity> getDuiXianProductItemListFromDB(){
        return new MS177_FeeProductEntity.DAO(getApplicationContext()).getEnabledList();
    }

    /**
     * 计算兑现计划的次数
     */
    protected void computeDuiXianCount(){
        // Starts from 0, so any early exit leaves an empty plan; the finally block still rebuilds
        // the list in every case.
        mMaxExchangeCount = 0;
        Calendar selectedStartCalendar = VSfaInnerClock.getCurrentCalendar();
        Calendar selectedEndCalendar = VSfaInnerClock.getCurrentCalendar();
        try {
            //计算兑现比较的开始日期
            if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeStartDate)) || TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeEndDate))) return;
            // Dates are read through getDBDate and parsed back, so only the day part of each field
            // matters.
            selectedStartCalendar.setTime(VSfaInnerClock.parseDBDateTimeAsDate(getDBDate(R.id.txvFeeStartDate)));

            //计算兑现结束日期(即日期控件中选择的结束日期)
            selectedEndCalendar.setTime(VSfaInnerClock.parseDBDateTimeAsDate(getDBDate(R.id.txvFeeEndDate)));
            // An end before the start clears the end field with a toast and leaves the plan empty.
            if(selectedEndCalendar.before(selectedStartCalendar)){
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1452));
                getTextView(R.id.txvFeeEndDate).setText(null);//如果选择了不合法的时间将被清空
                return;
            }

            //计算控件中最大兑现次数
            int monthCount = ((selectedEndCalendar.get(Calendar.YEAR) - selectedStartCalendar.get(Calendar.YEAR))*12 + (selectedEndCalendar.get(Calendar.MONTH) - selectedStartCalendar.get(Calendar.MONTH))) + 1;
            if(selectedStartCalendar.get(Calendar.DAY_OF_MONTH) >= 25){
                monthCount--;
            }
            mMaxExchangeCount = monthCount;
        } catch (Exception ex) {
            LogEx.e(TAG, ex);
        } finally{
            // Runs even after the early returns and exceptions above. In those cases the calendar
            // may still hold the current time, but with a count of 0 no dates are produced.
            computeDuiXianList(selectedStartCalendar);
        }
    }

    protected void computeDuiXianList(Calendar selectedStartCalendar){
        // Rebuilds plan rows 1 through mMaxExchangeCount, each dated by month, then refreshes the
        // totals and the plan list.
        mDuiXianPlanList.clear();
        for (int i = 1; i <= mMaxExchangeCount; i++) {
            DuiXianEntity entity = new DuiXianEntity();
            entity.Index = i;
            entity.Date = computeDuiXianList_getDuiXianDateByIndex(i,selectedStartCalendar);
            mDuiXianPlanList.add(entity);
        }
        refreshDuiXianPlan();
    }

    private String computeDuiXianList_getDuiXianDateByIndex(int index, Calendar selectedStartCalendar) {
        try {
            //开始日期在25号及以后时,兑现日期从下个月开始,否则从开始日期所在月开始
            Calendar tempCalendar = (Calendar) selectedStartCalendar.clone();
            // Works on a clone, so the shared start calendar is not shifted between indexes. Index
            // 1 maps to the start month, or to the month after it when the start day is 25 or
            // later. The result is the "yyyy-MM" key used in
            // mSelectedDuiXianMonthAndCountValueMap.
            if(selectedStartCalendar.get(Calendar.DAY_OF_MONTH) >= 25) {
                tempCalendar.add(Calendar.MONTH, index);
            }else{
                tempCalendar.add(Calendar.MONTH,index - 1);
            }
            return DateTimeUtils.getFormatedDateTime("yyyy-MM", tempCalendar);
        } catch (Exception ex) {
            LogEx.e(TAG, ex);
            // Any failure gives that row an empty month string.
            return "";
        }
    }

    /**
     * Index is the 1-based row number, and Date is the "yyyy-MM" month that links the row to its
     * stored counts.
     */
    class DuiXianEntity{//兑现计划的实体类
        int Index;//次数
        String Date;//日期
    }

    /**
     * 选择费用形式的点击事件
     */
    private void onFeeSelectItemClick(){
        // Lists every fee item for the customer using getDisplayInfo4Select, preselects the
        // current node and matches nodes by ID.
        MessageUtils.showSingleChoiceListDialog(
                mContext,
                "选择费用形式",
                getFeeItemList(),
                mSelectedFeeItemList.isEmpty() ? null : mSelectedFeeItemList.get(0),
                new MessageUtils.OnItemDisplayListener<NLevelTreeNode>() {
                    @Override
                    public CharSequence onItemDisplay(@NonNull NLevelTreeNode node) {
                        MS175_FeeItemEntity item = (MS175_FeeItemEntity)node.getTag();
                        return item.getDisplayInfo4Select();
                    }
                },
                new MessageUtils.OnItemEqualsListener<NLevelTreeNode>() {
                    @Override
                    public boolean equals(@NonNull NLevelTreeNode item1, @NonNull NLevelTreeNode item2) {
                        return android.text.TextUtils.equals(item1.getID(),item2.getID());
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<NLevelTreeNode>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable NLevelTreeNode node) {
                        onFeeItemSelected(node);
                    }
                });
    }

    protected void onFeeItemSelected(@Nullable NLevelTreeNode selectedItem) {
        // Any choice, even the same item again, wipes the count, remark and position maps first.
        mSelectedFeeItemList.clear();
        mFeeItemIdAndCountValueMap.clear();
        mFeeItemIdAndRemarkValueMap.clear();
        mFeeItemIdAndPositionInfoValueMap.clear();
        if(selectedItem != null){
            MS175_FeeItemEntity item = (MS175_FeeItemEntity)selectedItem.getTag();
            // An item that isValidToday rejects is dropped without a message, leaving nothing
            // selected; a valid item starts with count "1".
            if(item.isValidToday(mContext)) {
                mSelectedFeeItemList.add(selectedItem);
                mFeeItemIdAndCountValueMap.put(item.getTID(),"1");
            }
        }
        if(mAdapterFeiYongXingShi != null){
            mAdapterFeiYongXingShi.refresh();
        }
    }

    /**
     * 刷新兑现计划显示的内容
     */
    private void refreshDuiXianPlan(){
        // Totals are recomputed before the plan list rebinds, so the rows and the sums agree.
        refreshDuiXianTotalCount();
        if(mAdapterDuiXianPlan != null){
            mAdapterDuiXianPlan.refresh();
        }
    }

    /**
     * 刷新兑现计划列表的数量
     */
    protected void refreshDuiXianTotalCount() {
        // Header changes mirror the rows: when exactly one product is selected, the product name
        // column is hidden and the amount column takes the full width.
        getView(R.id.txvProductName).setVisibility(mSelectedDuiXianProductList.size()==1 ? View.GONE : View.VISIBLE);

        // Read only on the first call, while the layout-defined params are still in place.
        if(mOriginaWidth4txvAmount == null) {
            mOriginaWidth4txvAmount = getView(R.id.txvAmount).getLayoutParams().width;
        }
        getView(R.id.txvAmount).setLayoutParams(mSelectedDuiXianProductList.size()==1 ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                :new LinearLayout.LayoutParams(mOriginaWidth4txvAmount,ViewGroup.LayoutParams.WRAP_CONTENT));

        // Only months in the current plan and products that are still selected count. For example,
        // months holding A=2 and A=3,B=4 make the map A=5, B=4 and the total 9. Blank entries are
        // skipped.
        mSelectedDuiXianProductAndTotalCountMap.clear();

        BigDecimal totalCount = BigDecimal.ZERO;
        for(DuiXianEntity duiXian:mDuiXianPlanList) {
            Map<String, String> map = mSelectedDuiXianMonthAndCountValueMap.get(duiXian.Date);
            if(map != null && !map.isEmpty()){
                for (int i=0;i<mSelectedDuiXianProductList.size();i++){
                    MS177_FeeProductEntity product = (MS177_FeeProductEntity)mSelectedDuiXianProductList.get(i).getTag();
                    String productTid = product.getTID();
                    String countString = map.get(product.getTID());
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(countString)) continue;
                    BigDecimal count = Utils.obj2BigDecimal(countString,0);
                    totalCount = totalCount.add(count);
                    BigDecimal currentProductCount = mSelectedDuiXianProductAndTotalCountMap.get(productTid);
                    mSelectedDuiXianProductAndTotalCountMap.put(productTid,
                            (currentProductCount == null ? BigDecimal.ZERO : currentProductCount).add(count));
                }
            }
        }
        // The grand total is truncated to whole units, then the product rows rebind to show their
        // new sums.
        getTextView(R.id.txvProductCount).setText(NumberFormatUtils_getRoundPoint(totalCount, DUI_XIAN_PRODUCT_COUNT_DIGITS));
        if(mAdapterDuiXianProduct != null){
            mAdapterDuiXianProduct.refresh();
        }
    }

    /**
     * Reads a month's count for one product as an int. A missing month, a missing product or blank
     * text gives 0, and obj2int is passed 0 as its fallback argument.
     */
    protected int getDuiXianProductCount(DuiXianEntity duiXianMonth, MS177_FeeProductEntity item){
        Map<String, String> map = mSelectedDuiXianMonthAndCountValueMap.get(duiXianMonth.Date);
        if(map == null|| map.isEmpty()) return 0;
        String countString = map.get(item.getTID());
        if(TextUtils.isEmptyOrOnlyWhiteSpace(countString)) return 0;
        return Utils.obj2int(countString,0);
    }

    /**
     * Creates the month's inner map on first write; counts are stored as text, and 0 is kept as
     * "0" rather than removed.
     */
    protected void setDuiXianProductCount(DuiXianEntity duiXianMonth, MS177_FeeProductEntity item,int count){
        Map<String, String> map = mSelectedDuiXianMonthAndCountValueMap.get(duiXianMonth.Date);
        if(map == null){
            mSelectedDuiXianMonthAndCountValueMap.put(duiXianMonth.Date, (map = new HashMap<>()));
        }
        map.put(item.getTID(),String.valueOf(count));
    }

    /**
     * 检查兑现计划中的物品和数量是否合法
     */
    private boolean checkDuiXianProductCountIsValid(){
        // Only the presence of selected products and plan months is tested; building the TS70 rows
        // later skips counts that are not positive.
        if(mSelectedDuiXianProductList.isEmpty()){
            ToastEx.show(TextUtils.getString(R.string.p1097));
            return false;
        }

        if(mDuiXianPlanList.isEmpty()){
            ToastEx.show(TextUtils.getString(R.string.p1103));
            return false;
        }

        return true;
    }

    /**
     * 检查费用形式是否合法(检查是否在有效期内相同的费用项目,是否有效的输入数量)
     */
    private boolean checkFeeItemIsValid() throws ParseException {
        // For the selected fee item, four conditions must hold: no overlapping agreement for this
        // customer in the date range, a positive count, at least MinCount when MinCount is
        // positive, and a multiple of Factor when Factor is positive. selected stays false when
        // the list is empty, and that fails with its own message.
        boolean selected = false;
        for(NLevelTreeNode item:mSelectedFeeItemList){
            MS175_FeeItemEntity feeItemEntity = (MS175_FeeItemEntity)item.getTag();
            //检查是否有重复的费用的单据
            KeyValueEntity result4ErrorMS174 = isHadTheSameItemInValidDate(getCustomerId(),
                    getDBDate(R.id.txvFeeStartDate),
                    getDBDate(R.id.txvFeeEndDate),
                    feeItemEntity.getTID());
            // A non-null result names an existing agreement, and its value goes into the message.
            if(result4ErrorMS174 != null) {
                LogEx.w(TAG,"在有效期内已经存在","MS174.TID=",result4ErrorMS174.getKey(),result4ErrorMS174.getValue());
                //同一个客户一段时间内不能填写相同的费用项目
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1005), result4ErrorMS174.getValue()));
                return false;
            }
            selected = true;

            String feeCountString = mFeeItemIdAndCountValueMap.get(feeItemEntity.getTID());
            // A blank count is passed to obj2double with 0 as the fallback, so it fails the
            // positive check.
            double feeCount = Utils.obj2double(feeCountString,0D);
            if(feeCount<=0){
                //必须输入有效数量
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1006), feeItemEntity.getFeeItemName()));
                return false;
            }
            double minCount = Utils.obj2double(feeItemEntity.getMinCount(),0D);
            if(minCount > 0 && feeCount < minCount) {
                // 必须超过最小数量
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1008), feeItemEntity.getFeeItemName(), feeItemEntity.getMinCount()));
                return false;
            }

            // Factor check example: count 7 with factor 3 leaves remainder 1 and fails, while
            // count 6 leaves 0 and passes. compareTo is used so that 0.0 and 0 count as equal.
            BigDecimal factor = Utils.obj2BigDecimal(feeItemEntity.getFactor(),0D);
            if(factor.doubleValue() > 0) {
                BigDecimal feeCount4BigDecimal = BigDecimal.valueOf(feeCount);
                BigDecimal mod = feeCount4BigDecimal.remainder(factor);
                if (mod.compareTo(BigDecimal.ZERO) != 0) {
                    // 必须是因子的n倍
                    ToastEx.showLong(String.format(TextUtils.getString(R.string.p1010), feeItemEntity.getFeeItemName(), feeItemEntity.getFactor()));
                    return false;
                }
            }
        }

        if(!selected){
            //没有选择费用形式
            ToastEx.showLong(TextUtils.getString(R.string.p1636));
            return false;
        }
        return true;
    }

    /**
     * 检查开始与结束时间是否合法
     */
    private boolean checkInputDateIsInValid() {
        // Returns true when the dates are invalid. It needs a selected fee item and throws
        // otherwise, which is why checkIsOk runs checkFeeItemIsValid first.
        MS175_FeeItemEntity feeItemEntity = getSelectedFeeItem();
        if (feeItemEntity == null) {
            throw new RuntimeException("需要先检查费用形式是否有效再检查开始结束时间是否有效." );
        }

        Calendar startDate;
        Calendar endDate;
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeStartDate).getText())) {
            //请选择开始时间
            ToastEx.showLong(TextUtils.getString(R.string.p1230));
            return true;
        }
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeEndDate).getText())) {
            //请选择结束时间
            ToastEx.showLong(TextUtils.getString(R.string.p1455));
            return true;
        }
        try {
            // Both fields are parsed as "yyyy-MM-dd", and a parse failure shows a message specific
            // to that field.
            startDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", getTextView(R.id.txvFeeStartDate).getText());
        } catch (ParseException ex) {
            LogEx.w(TAG,"开始时间格式有误,请重新选择", ex);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1232));
            return true;
        }

        try {
            endDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", getTextView(R.id.txvFeeEndDate).getText());
        } catch (ParseException ex) {
            LogEx.w(TAG,"结束时间格式有误,请重新选择", ex);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1457));
            return true;
        }

        // When the item has execution start or end days (stored with time and milliseconds), the
        // agreement must start no earlier and end no later; each violation shows a dialog rather
        // than a toast.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(feeItemEntity.getFeeExeStartDay())){
            Calendar feeStartDate;
            try {
                feeStartDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", feeItemEntity.getFeeExeStartDay());
            } catch (ParseException ex) {
                LogEx.w(TAG,"“费用开始执行日期”格式有误", ex);
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1024));
                return true;
            }

            if(startDate.compareTo(feeStartDate) < 0) {
                //可选费用时间范围检查(开始时间)
                MessageUtils.showOkMessageBox(
                        mContext,
                        TextUtils.getString(R.string.h1060),
                        String.format(TextUtils.getString(R.string.z1095),
                        feeItemEntity.getFeeItemName(),
                        DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", feeStartDate)));
                return true;
            }
        }
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(feeItemEntity.getFeeExeEndDay())){
            Calendar feeEndDate;
            try {
                feeEndDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", feeItemEntity.getFeeExeEndDay());
            } catch (ParseException ex) {
                LogEx.w(TAG,"“费用结束执行日期”格式有误", ex);
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1601));
                return true;
            }

            if(endDate.compareTo(feeEndDate) > 0) {
                //可选费用时间范围检查(结束时间)
                MessageUtils.showOkMessageBox(
                        mContext,
                        TextUtils.getString(R.string.h1062),
                        String.format(TextUtils.getString(R.string.z1140),
                        feeItemEntity.getFeeItemName(),
                        DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", feeEndDate)));
                return true;
            }
        }

        // With a positive MaxIntervalMonth, the end may be at most that many months after the
        // start, less one day: a start on day 10 with a limit of 3 allows an end up to day 9 three
        // months later.
        if(Utils.obj2int(feeItemEntity.getMaxIntervalMonth(),0) > 0){
            //兑现时间范围限制检查
            Calendar maxEndCalendar = (Calendar) startDate.clone();
            maxEndCalendar.add(Calendar.MONTH, Utils.obj2int(feeItemEntity.getMaxIntervalMonth(),0));
            maxEndCalendar.add(Calendar.DAY_OF_MONTH, -1);

            if(endDate.compareTo(maxEndCalendar) > 0) {
                MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1062),
                        String.format(TextUtils.getString(R.string.z1008), feeItemEntity.getFeeItemName(), feeItemEntity.getMaxIntervalMonth(), DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", maxEndCalendar)));
                return true;
            }
        }

        return false;
    }

    @Nullable
    protected KeyValueEntity isHadTheSameItemInValidDate(String customerId, String startDate, String endDate, String feeItemId) {
        // Delegates to the DAO's JXPJ check with a null final argument.
        return MS175_FeeItemEntity.DAO.isHadTheSameItemInValidDateForJXPJ(customerId, startDate, endDate, feeItemId, null);
    }

    protected String getDBDate(int textViewId) throws ParseException {
        // Converts a "yyyy-MM-dd" field into the "yyyy-MM-dd HH:mm:ss SSS" form used in stored
        // entities, with the time fields coming from parsing the date alone. A blank or malformed
        // field can throw ParseException.
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",
                DateTimeUtils.parse("yyyy-MM-dd", getTextView(textViewId).getText()));
    }

    protected MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        // These accessors read through mInnerState and return null until it exists.
        if(mInnerState == null) return null;
        return mInnerState.getMS174_FeeAgreementEntity();
    }
    protected TS69_FeePaymentDtlEntity getTS69_FeePaymentDtlEntity() {
        if(mInnerState == null) return null;
        return mInnerState.getTS69_FeePaymentDtlEntity();
    }
    protected List<TS70_FeeExChangeDtlEntity> getTS70_FeeExChangeDtlEntityList() {
        if(mInnerState == null) return null;
        return mInnerState.getTS70_FeeExChangeDtlEntityList();
    }
    protected List<TS68_FeeAgreementDtlEntity> getTS68_FeeAgreementDtlEntityList() {
        if(mInnerState == null) return null;
        return mInnerState.getTS68_FeeAgreementDtlEntityList();
    }

    /**
     * Keeps draft records in a BaseState named after the context class. Each getter deserializes
     * its JSON on first use and caches it; each setter updates both the cache and the stored JSON,
     * and the caller must commit.
     */
    static class InnerState extends BaseState {
        protected MS174_FeeAgreementEntity mMS174_FeeAgreementEntity;
        private TS69_FeePaymentDtlEntity mTS69_FeePaymentDtlEntity;
        public InnerState(@NonNull Context context) {
            super(context, context.getClass().getName());
        }
        public MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
            if(mMS174_FeeAgreementEntity == null){
                mMS174_FeeAgreementEntity = JsonUtils.fromJson(super.getString("mMS174_FeeAgreementEntity", null), new MS174_FeeAgreementEntity());
            }
            return mMS174_FeeAgreementEntity;
        }
        public void setMS174_FeeAgreementEntity(MS174_FeeAgreementEntity mMS174_FeeAgreementEntity) {
            this.mMS174_FeeAgreementEntity = mMS174_FeeAgreementEntity;
            super.putString("mMS174_FeeAgreementEntity",JsonUtils.toJson(mMS174_FeeAgreementEntity));
        }
        private List<TS68_FeeAgreementDtlEntity> mTS68_FeeAgreementDtlEntityList;
        public List<TS68_FeeAgreementDtlEntity> getTS68_FeeAgreementDtlEntityList() {
            if(mTS68_FeeAgreementDtlEntityList == null){
                // The TypeToken carries the list's element type for deserializing, and a fresh
                // empty list is passed as the fallback.
                mTS68_FeeAgreementDtlEntityList = JsonUtils.fromJson(super.getString("mTS68_FeeAgreementDtlEntityList", null),new TypeToken<ArrayList<TS68_FeeAgreementDtlEntity>>(){}.getType(),new ArrayList<TS68_FeeAgreementDtlEntity>());
            }
            return mTS68_FeeAgreementDtlEntityList;
        }
        public void setTS68_FeeAgreementDtlEntityList(List<TS68_FeeAgreementDtlEntity> TS68_FeeAgreementEntityList) {
            mTS68_FeeAgreementDtlEntityList = TS68_FeeAgreementEntityList;
            super.putString("mTS68_FeeAgreementDtlEntityList",JsonUtils.toJson(TS68_FeeAgreementEntityList));
        }
        public TS69_FeePaymentDtlEntity getTS69_FeePaymentDtlEntity() {
            if(mTS69_FeePaymentDtlEntity == null){
                mTS69_FeePaymentDtlEntity = JsonUtils.fromJson(super.getString("mTS69_FeePaymentDtlEntity", null),new TS69_FeePaymentDtlEntity());
            }
            return mTS69_FeePaymentDtlEntity;
        }
        public void setTS69_FeePaymentDtlEntity(TS69_FeePaymentDtlEntity TS69_FeePaymentEntity) {
            mTS69_FeePaymentDtlEntity = TS69_FeePaymentEntity;
            super.putString("mTS69_FeePaymentDtlEntity",JsonUtils.toJson(TS69_FeePaymentEntity));
        }
        private List<TS70_FeeExChangeDtlEntity> mTS70_FeeExChangeDtlEntityList;
        public List<TS70_FeeExChangeDtlEntity> getTS70_FeeExChangeDtlEntityList() {
            if(mTS70_FeeExChangeDtlEntityList == null){
                mTS70_FeeExChangeDtlEntityList = JsonUtils.fromJson(super.getString("mTS70_FeeExChangeDtlEntityList", null),new TypeToken<ArrayList<TS70_FeeExChangeDtlEntity>>(){}.getType(),new ArrayList<TS70_FeeExChangeDtlEntity>());
            }
            return mTS70_FeeExChangeDtlEntityList;
        }
        public void setTS70_FeeExChangeDtlEntityList(List<TS70_FeeExChangeDtlEntity> TS70_FeeAExChangeEntityList) {
            mTS70_FeeExChangeDtlEntityList = TS70_FeeAExChangeEntityList;
            super.putString("mTS70_FeeExChangeDtlEntityList",JsonUtils.toJson(TS70_FeeAExChangeEntityList));
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A new InnerState is opened on restore, and restoreView runs only when an MS174 draft is
        // obtained.
        mInnerState = new InnerState(mContext);
        if(getMS174_FeeAgreementEntity() != null){
            restoreView();
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Builds the same records onSave would, each with a new UUID, and stores them as a draft.
        // Errors only produce a log entry and a toast, so saving the instance state itself goes
        // on.
        try {
            if(mInnerState == null) {
                mInnerState = new InnerState(mContext);
            }
            MS174_FeeAgreementEntity ms174Entity = onSave_getMS174_FeeAgreementEntity();
            mInnerState.setMS174_FeeAgreementEntity(ms174Entity);
            // The single TS68 record, which may be null, is wrapped in a one-element list;
            // restoreView_FeeItem skips null entries.
            mInnerState.setTS68_FeeAgreementDtlEntityList(Collections.singletonList(onSave_getTS68_FeeAgreementDtlEntityList(ms174Entity)));
            mInnerState.setTS70_FeeExChangeDtlEntityList(onSave_getTS70_FeeExChangeDtlEntityList(ms174Entity));
            mInnerState.setTS69_FeePaymentDtlEntity(onSave_getTS69_feePaymentDtlEntity(ms174Entity));
            mInnerState.commit();
        } catch (Exception ex) {
            LogEx.e(TAG, "onSaveInstanceState", ex);
            ToastEx.makeTextAndShowLong("临时保存时出现未知异常" + ex.getMessage());
        }
    }

    /**
     * 点击开始时间或结束时间时显示日期选择器
     */
    private void showDateTimePicker(final View view) {
        // The picked date replaces the tapped field's text, and the plan is recomputed from both
        // fields.
        DateTimePicker2 dateTimePicker = new DateTimePicker2(this, new DateTimePicker2.OnDateTimePickedListener() {
            @Override
            public void onDateTimePicked(Calendar calendar, String dateString) {
                ((TextView) view).setText(dateString);
                computeDuiXianCount();
            }
        });
        // The picker opens at the field's current "yyyy-MM-dd" text and offers a date only.
        dateTimePicker.setCalendarStringPattern("yyyy-MM-dd")
                .setCalendarStringValue(((TextView) view).getText())
                .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                .show();
    }
    /**
     * 保存时把填写的数据赋值到MS174实体
     */
    private MS174_FeeAgreementEntity onSave_getMS174_FeeAgreementEntity() throws ParseException {
        // Builds a new agreement with a fresh UUID on each call, so the draft saved in
        // onSaveInstanceState and the final record have different TIDs.
        MS174_FeeAgreementEntity entity = new MS174_FeeAgreementEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        // Owner and maker fields both come from the last login entity.
        entity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        entity.setMakerAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        entity.setMakerPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        entity.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        entity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setCustomerID(getCustomerId());
        // The status is set to "01" on every call.
        entity.setFeeStatus("01");
        entity.setFeeNumber(TextUtils.valueOfNoNull(getTextView(R.id.edtFeeNumber).getText()));
        entity.setSingDate(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setStartDate(getDBDate(R.id.txvFeeStartDate));
        // A blank end date is stored as null rather than parsed.
        entity.setEndDate(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeEndDate).getText()) ? null : getDBDate(R.id.txvFeeEndDate));
        entity.setFirstExChangeDate(null);
        entity.setFeeFlagKey(mSelectedFeeFlag != null ? mSelectedFeeFlag.getKey() : null);
        entity.setPayType(null);
        entity.setCusBossPhone(TextUtils.valueOfNoNull(getTextView(R.id.edtCustomerTel).getText()));
        // The signature is stored relative to the image folder by removing that folder's path from
        // the absolute path.
        entity.setCusBossSignature(mHandwritingImagePath == null ? null : mHandwritingImagePath.replace(VSfaConfig.getImageSDFolderPath(), ""));
        entity.setFeeExChangeCount(null);
        entity.setPayPeriod(null);
        entity.setAmount(null);
        entity.setSingleAmount(null);
        entity.setActivityName(null);
        entity.setRemark(TextUtils.valueOfNoNull(getTextView(R.id.edtRemark).getText()));
        entity.setTargetSocre(null);
        entity.setFeeLevelID(null);
        entity.setFeePaymentConfigID(null);
        entity.setFactEndDate(null);
        entity.setFactTargetSocre(null);
        return entity;
    }

    @Nullable
    private TS68_FeeAgreementDtlEntity onSave_getTS68_FeeAgreementDtlEntityList(MS174_FeeAgreementEntity agreementEntity) throws Exception {
        // Returns null when nothing is selected or the count is not positive; Amount is fixed at
        // "0".
        MS175_FeeItemEntity selectedFeeItem = getSelectedFeeItem();
        if(selectedFeeItem == null) return null;
        String feeItemId = selectedFeeItem.getTID();
        if(Utils.obj2double(mFeeItemIdAndCountValueMap.get(feeItemId), 0) <= 0) return null;

        TS68_FeeAgreementDtlEntity entity = new TS68_FeeAgreementDtlEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        entity.setFeeAgreementID(agreementEntity.getTID());
        entity.setFeeItemID(feeItemId);
        entity.setCount(mFeeItemIdAndCountValueMap.get(feeItemId));
        // Stores only the position key, and an unset position becomes an empty string.
        entity.setPlaceInfo(mFeeItemIdAndPositionInfoValueMap.get(feeItemId) == null ? "" : mFeeItemIdAndPositionInfoValueMap.get(feeItemId).getKey());
        entity.setRemark(mFeeItemIdAndRemarkValueMap.get(feeItemId));
        entity.setAmount("0");
        entity.setUnitScore(null);
        entity.setTargetSocre(null);
        entity.setIsUnqualified(null);
        entity.setSingleAmount(null);
        return entity;
    }

    private TS69_FeePaymentDtlEntity onSave_getTS69_feePaymentDtlEntity(MS174_FeeAgreementEntity agreementEntity) {
        // Dealer link for the agreement; of the dealer fields, only the dealer id is filled.
        TS69_FeePaymentDtlEntity entity = new TS69_FeePaymentDtlEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        entity.setFeeAgreementID(agreementEntity.getTID());
        entity.setDealerID(mSelectedDealer == null ? null : mSelectedDealer.getKey());
        entity.setDealerAmount(null);
        entity.setSelfAmount(null);
        entity.setSelfAmountAfter(null);
        entity.setFeePaymentConfigID(null);
        return entity;
    }


    @Nullable
    private List<TS70_FeeExChangeDtlEntity> onSave_getTS70_FeeExChangeDtlEntityList(MS174_FeeAgreementEntity agreementEntity) throws Exception {
        // Produces one TS70 row per plan month and selected product with a positive count,
        // skipping months without counts and non-positive counts. MonthID is the "yyyy-MM" key
        // with the dash removed.
        if(mSelectedDuiXianProductList.isEmpty()) return null;
        List<TS70_FeeExChangeDtlEntity> monthList = new ArrayList<>();
        for(DuiXianEntity monthEntity:mDuiXianPlanList) {
            Map<String, String> productCountMap = mSelectedDuiXianMonthAndCountValueMap.get(monthEntity.Date);
            if(productCountMap == null|| productCountMap.isEmpty()) continue;
            for (int i=0;i<mSelectedDuiXianProductList.size();i++){
                MS177_FeeProductEntity feeProductEntity = (MS177_FeeProductEntity)mSelectedDuiXianProductList.get(i).getTag();
                BigDecimal productCount = Utils.obj2BigDecimal(productCountMap.get(feeProductEntity.getTID()),0);
                if(productCount.compareTo(BigDecimal.ZERO) <= 0) continue;

                TS70_FeeExChangeDtlEntity entity = new TS70_FeeExChangeDtlEntity();
                entity.setTID(RandomUtils.getRrandomUUID());
                entity.setIsDelete("0");
                entity.setFeeItemID(getSelectedFeeItem() == null ? null : getSelectedFeeItem().getTID());
                entity.setFeeAgreementID(agreementEntity.getTID());
                entity.setFeeProductID(feeProductEntity.getTID());
                entity.setProductName(feeProductEntity.getProductName());
                entity.setPrice(NumberFormatUtils.getPrice(feeProductEntity.getPrice()));
                // The count is truncated to whole units before Amount uses it; for example, price
                // 2.50 with a stored 4.9 gives count 4 and an Amount computed from 2.50 × 4.
                entity.setCount(NumberFormatUtils_getRoundPoint(productCount, DUI_XIAN_PRODUCT_COUNT_DIGITS));
                entity.setStandardCount(null);
                entity.setAmount(NumberFormatUtils.getPrice(Utils.obj2BigDecimal(entity.getPrice(), 0).multiply(Utils.obj2BigDecimal(entity.getCount(), 0))));
                entity.setMonthID(monthEntity.Date.replace("-", ""));
                monthList.add(entity);
            }
        }
        return monthList;
    }

    private List<TS71_FeeAgreementPicEntity> onSave_getTs71_List(MS174_FeeAgreementEntity entity) throws Exception{
        List<TS71_FeeAgreementPicEntity> ts71_list = new ArrayList<>();
        VSfaConfig.getImageSDFolderPath();
        int number = 1;
        // Photos get Sequence values "1", "2" and so on in the fragment's list order, and each row
        // stores the photo's getOriginalPath4save value.
        for (PhotoPanelEntity mPhotoEntity:getPhotoTakerGridViewFragment().getTakedPhotoList()) {
            TS71_FeeAgreementPicEntity tb = new TS71_FeeAgreementPicEntity();
            tb.setTID(RandomUtils.getRrandomUUID());
            tb.setFeeAgreementID(entity.getTID());
            tb.setIsDelete("0");
            tb.setPhotoURL(mPhotoEntity.getOriginalPath4save());
            tb.setSequence(""+number++);
            ts71_list.add(tb);
        }
        return ts71_list;
    }

    @Nullable
    private PhotoTakerGridViewFragment getPhotoTakerGridViewFragment() {
        // Looks up the photo fragment by its container id; checkIsOk and the TS71 builder call it
        // without a null check.
        return (PhotoTakerGridViewFragment) getSupportFragmentManager().findFragmentById(R.id.photo_taker);
    }

    protected void preCheck() {
        // Checks the customer record in order: it must load, its F19 value must be non-blank, and
        // its contact name must be at least two characters. The first failure shows an error box
        // and stops.
        CustomerEntity customer = getCustomerEntity();
        if(customer == null){
            MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1072), TextUtils.getString(R.string.h1221) + getCustomerId(), true);
            return;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(customer.getValue("F19"))) {
            MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1072), TextUtils.getString(R.string.h1229), true);
            return;
        }
        if(TextUtils.valueOfNoNull(customer.getContactor()).length()<2){
            MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1072), TextUtils.getString(R.string.h1228), true);
            return;
        }
    }

    protected void restoreView() {
        // Replays a draft in roughly the order initView uses: text fields, dates (which rebuild
        // the plan), fee flag, dealer, fee item, products and counts, then phone and signature.
        getTextView(R.id.edtFeeNumber).setText(getMS174_FeeAgreementEntity().getFeeNumber());

        getTextView(R.id.edtRemark).setText(getMS174_FeeAgreementEntity().getRemark());

        restoreView_DateInput();

        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getMS174_FeeAgreementEntity().getFeeFlagKey())){
            // The flag's display value is looked up again in the C267 map using the stored key.
            mSelectedFeeFlag = new KeyValueEntity(getMS174_FeeAgreementEntity().getFeeFlagKey(), SCM04_LesseeKey.getKeyValues("C267").get(getMS174_FeeAgreementEntity().getFeeFlagKey()));
            getTextView(R.id.txvFeeFlag).setText(mSelectedFeeFlag == null ? "" : mSelectedFeeFlag.getValue());
        }

        restoreView_Dealer();

        restoreView_FeeItem();

        restoreView_DuiXianProduct();

        getTextView(R.id.edtCustomerTel).setText(getMS174_FeeAgreementEntity().getCusBossPhone());

        showSignatureImage();
    }

    private void restoreView_DateInput(){
        getTextView(R.id.txvFeeStartDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getStartDate(),"yyyy-MM-dd"));
        getTextView(R.id.txvFeeEndDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getEndDate(),"yyyy-MM-dd"));
        // restoreView_DuiXianProduct later replaces this plan with one built from the stored
        // months.
        computeDuiXianCount();
    }

    protected void restoreView_Dealer(){
        TS69_FeePaymentDtlEntity ts69PaymentDtlEntity = getTS69_FeePaymentDtlEntity();
        // Without a payment draft, no dealer is restored.
        if(ts69PaymentDtlEntity == null) return;
        mSelectedDealer = new KeyValueEntity(ts69PaymentDtlEntity.getDealerID(), CustomerEntity.CustomerDao.getCustomerDealerName(ts69PaymentDtlEntity.getDealerID()));
        getTextView(R.id.txvDealerName).setText(mSelectedDealer.getValue());
    }

    protected void restoreView_FeeItem(){

        // Each stored detail reselects its fee item through onFeeItemSelected, which clears the
        // maps, and then writes back its count, position and remark; an item no longer in the
        // customer's list is skipped.
        for (TS68_FeeAgreementDtlEntity feeItem:getTS68_FeeAgreementDtlEntityList()){
            if(feeItem == null) continue;
            NLevelTreeNode treeNode = restoreView_FeeItem_getFeeItemEntity(feeItem.getFeeItemID(),feeItem.getFeeItemName());
            if(treeNode == null) continue;

            //写入已经填写的数据
            onFeeItemSelected(treeNode);
            mFeeItemIdAndCountValueMap.put(feeItem.getFeeItemID(),feeItem.getCount());
            mFeeItemIdAndPositionInfoValueMap.put(feeItem.getFeeItemID(),new KeyValueEntity(feeItem.getPlaceInfo(), MS175_FeeItemEntity.getPositionDescDisplayNameByKey(feeItem.getPlaceInfo())));
            mFeeItemIdAndRemarkValueMap.put(feeItem.getFeeItemID(),feeItem.getRemark());
        }
        if(mAdapterFeiYongXingShi != null){
            mAdapterFeiYongXingShi.refresh();
        }
    }

    @Nullable
    protected NLevelTreeNode restoreView_FeeItem_getFeeItemEntity(String feeItemId, String feeItemName) {
        // Looks up the fee item by TID in the map built by initData and returns its tree node, or
        // null when the TID is unknown.
        if(mMS175_TidAndEntityMap.containsKey(feeItemId))
            return mMS175_TidAndEntityMap.get(feeItemId).getTreeNode();
        return null;
    }

    protected void restoreView_DuiXianProduct(){
        // Products and counts come only from the stored TS70 rows; a product no longer in the
        // enabled list is skipped.
        mSelectedDuiXianProductList.clear();
        mSelectedDuiXianMonthAndCountValueMap.clear();
        List<TS70_FeeExChangeDtlEntity> duiXianList = getTS70_FeeExChangeDtlEntityList();
        if(duiXianList.isEmpty()) return;
        for (TS70_FeeExChangeDtlEntity duiXian:duiXianList){
            NLevelTreeNode treeNode = mMS177_FeeProductIdAndNodeMap.get(duiXian.getFeeProductID());
            if(treeNode == null) continue;
            if(!mSelectedDuiXianProductList.contains(treeNode)){
                mSelectedDuiXianProductList.add(treeNode);
            }

            String duiXianDate = restoreData_DuiXianProduct_getDateByMonthID(duiXian.getMonthID());
            Map<String, String> productMap = mSelectedDuiXianMonthAndCountValueMap.get(duiXianDate);
            if(productMap == null){
                mSelectedDuiXianMonthAndCountValueMap.put(duiXianDate,(productMap = new HashMap<>()));
            }
            productMap.put(((MS177_FeeProductEntity)treeNode.getTag()).getTID(),duiXian.getCount());
        }

        mDuiXianPlanList.clear();
        // Plan rows are rebuilt from the stored months sorted as "yyyy-MM" text, which is
        // chronological order; months that had no saved counts do not come back.
        List<String> sortList = new ArrayList<>(mSelectedDuiXianMonthAndCountValueMap.keySet());
        Collections.sort(sortList);
        for (int i = 0;i<sortList.size();i++){
            DuiXianEntity entity = new DuiXianEntity();
            entity.Index = i + 1;
            entity.Date = sortList.get(i);
            mDuiXianPlanList.add(entity);
        }
        mMaxExchangeCount = mDuiXianPlanList.size();
        if(mAdapterDuiXianPlan != null){
            mAdapterDuiXianPlan.refresh();
        }
        refreshDuiXianTotalCount();
        // Called without a null check, so this relies on initView having created the product
        // adapter.
        mAdapterDuiXianProduct.refresh();
    }
    @Nullable
    private String restoreData_DuiXianProduct_getDateByMonthID(String monthID) {
        // Turns a "yyyyMM" MonthID back into the "yyyy-MM" key, reversing the save step; blank
        // gives "", and any other value is expected to have at least six characters.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(monthID)) return "";
        return monthID.substring(0,4) + "-" + monthID.substring(4,6);
    }
    /**
     * 显示内部手写板图片
     */
    protected void showSignatureImage() {
        // Takes the relative signature path from the draft, resolves it under the image folder and
        // shows it when non-blank.
        ImageView imgSignature = getImageView(R.id.imgSignature);
        mHandwritingImagePath = getMS174_FeeAgreementEntity().getCusBossSignature();
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(mHandwritingImagePath)){
            ImageUtils.setImageViewBitmap(imgSignature,VSfaConfig.getImageSDFile(mHandwritingImagePath).getAbsolutePath());
        }
    }
}
