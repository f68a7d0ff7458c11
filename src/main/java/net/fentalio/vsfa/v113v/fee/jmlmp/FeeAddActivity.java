/*
 * Lets the user enter a new fee agreement for one customer, identified by the CustomerId,
 * CustomerName and WorkTypeKey intent extras. onCreate restores the paper-customer flag, registers
 * the product-count observer and builds the form. It then resolves a block and dealer before any
 * remote option lookup runs. The user picks a block, a display flag, dates, fee items with counts
 * and exchange products with counts; counts are kept as strings in two maps keyed by entity TID,
 * and any change to the product map recomputes the total amount. Next-step validates the form,
 * renders a contract image in FeeContractActivity and adds it as a photo; saving then writes the
 * agreement header with its detail, block, payment and picture rows, and queues each one for
 * upload under the agreement TID.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.CheckUtils;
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
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.HashMapObservable;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS142_WorkRecordScoreEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v113v.fee.FeeInitFactory;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS69_FeePaymentDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;
import net.fentalio.vsfa.v113v.fee.jmlyp.RS289_FeeTag_CusChannelEntity;

/**
 * 费用申请
 */
public class FeeAddActivity extends VSfaBaseActivity {
    private static final String TAG = "FeeAddActivity";
    /**
     * Digit count passed to NumberUtils.getRoundPoint for every exchange-product count: when a row
     * is bound, when a count is typed or stepped, and when counts are summed per category for the
     * contract text.
     */
    public static final int DUI_XIAN_PRODUCT_COUNT_DIGITS = 1;

    /**
     * Channel of the current customer, loaded lazily by getChannelKeyAndName and used to filter
     * the display flags. getCustomerChannel caches the same DAO lookup separately in
     * mCustomerChannel.
     */
    protected KeyValueEntity mChannelKeyAndName;

    /**
     * Lazy cache for getCustomerChannel. Its value names the channel in the contract text, and a
     * null lookup stops the flag dialog from opening.
     */
    private KeyValueEntity mCustomerChannel;
    /**
     * Every fee item of the selected flag as a tree node. getFeeItemList builds it once, and it is
     * reset to null whenever a flag is picked, so the next picker dialog reloads it for the new
     * flag.
     */
    @Nullable
    protected List<NLevelRecyclerTreeView.NLevelTreeNode> mFeeItemEntityList;
    /**
     * Every exchange product of the selected flag as a tree node. getDuiXianProductItemList builds
     * it once, and picking a valid flag resets it to null so the list is rebuilt for that flag.
     */
    @Nullable
    protected List<NLevelRecyclerTreeView.NLevelTreeNode> mMS177_FeeProductEntityList;

    /**
     * Backing list of mAdapterFeiYongXingShi, passed to its constructor. After any change to this
     * list, call the adapter's refresh() so the rows stay in step.
     */
    @NonNull
    protected final List<NLevelRecyclerTreeView.NLevelTreeNode> mSelectedFeeItemList = new ArrayList<>();
    /**
     * Block and dealer the agreement is filed under. For local customers it is built from the
     * account's own block; for other customers it comes from the block dialog. It must be set
     * before a flag can be chosen, and checkIsHadError also requires a non-blank dealer ID.
     */
    @Nullable
    protected FeeManager.CustomerBlockInfo mSelectedCustomerBlockInfo;
    /**
     * Chosen display flag. Its key selects which fee items and exchange products are offered, goes
     * to the remote can-add check, and is stored as FeeFlagKey.
     */
    @Nullable
    protected KeyValueEntity mSelectedFeeFlag;
    /**
     * Count text for each fee item TID, stored exactly as typed. Entries stay in the map after an
     * item is deselected, but only items still in mSelectedFeeItemList are read by validation,
     * scoring, preview and saving.
     */
    @NonNull
    protected final HashMapObservable<String, String> mFeeItemIdAndCountValueMap = new HashMapObservable<>();

    /**
     * Count for each exchange product TID, rounded on entry. The observer registered in initData
     * recomputes the total amount on every change.
     */
    @NonNull
    protected final HashMapObservable<String, String> mSelectedDuiXianProductTidAndCountValueMap = new HashMapObservable<>();

    /**
     * Fee-item tree adapter. It is assigned in initView_ListView_FeiYongXingShi, before any click
     * handler that refreshes it can run.
     */
    @Nullable
    protected NLevelRecyclerTreeView.NLevelTreeNodeAdapter mAdapterFeiYongXingShi;

    /**
     * Exchange-product row adapter. It is assigned in initView_ListView_DuiXianProduct and shows
     * mSelectedDuiXianProductList.
     */
    @Nullable
    protected BaseAdapterEx3<NLevelRecyclerTreeView.NLevelTreeNode> mAdapterDuiXianProduct;
    /**
     * Exchange products shown as rows. The multi-choice dialog replaces the whole list, and
     * picking a valid flag prefills it with every product of that flag.
     */
    @NonNull
    protected final List<NLevelRecyclerTreeView.NLevelTreeNode> mSelectedDuiXianProductList= new ArrayList<>();

    /**
     * Photo grid adapter over mTakedPhotoList. Its data-set observer decides whether the add cell
     * is shown for paper customers.
     */
    @Nullable
    protected PhotoPanelAdapter mAdapterPicList;
    /**
     * Photos to attach. The contract image returned by FeeContractActivity is appended here, and
     * onSaveClick refuses to continue while this list is empty.
     */
    @NonNull
    protected final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();

    /**
     * Upper bound on photos. The camera is asked for this value minus the photos already held, so
     * with one photo present it is asked for zero.
     */
    private final int mImageMaxTakeCount = 1;
    /**
     * Set from the remote paper check. When true, the save button shows directly instead of
     * next-step, the add cell stays while no photo exists, and FeeStatus gets the first of its two
     * codes. It survives activity recreation through onSaveInstanceState.
     */
    private boolean mIsPaperFeeCustomer;

    /**
     * Whether the customer is below the current user. It decides how the block is obtained in
     * onCreate_checkIsCanAdd and locks the block picker.
     */
    protected boolean isLocalCustomer;

    /**
     * True when the WorkTypeKey extra equals "04". For a non-local customer this makes flags come
     * from the selected block instead of the database query.
     */
    protected boolean isFromWorkTypeKey_04_检核;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is restored before any other setup, although requestOtherOptionsOnline may
        // overwrite it later if the remote check is enabled.
        if (savedInstanceState != null) {
            mIsPaperFeeCustomer = savedInstanceState.getBoolean("mIsPaperFeeCustomer");
        }
        initData();
        initView();
        // Shows the total for the still-empty product list. onCreate_checkIsCanAdd runs last
        // because it writes into txvBlock, which initView has just wired up.
        refreshTotalAmount();
        onCreate_checkIsCanAdd();
    }

    private void initData() {
        // Every put into the product-count map, including those made by the row text watchers,
        // notifies this observer, which keeps txvTotalAmount current without explicit calls from
        // the watchers.
        mSelectedDuiXianProductTidAndCountValueMap.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshTotalAmount();
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
        isFromWorkTypeKey_04_检核 = "04".equals(getWorkTypeKey());
        // Checked once here; the later branches for block, flag list and block-picker locking all
        // read this cached value.
        isLocalCustomer = CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerId());
    }

    private void initView() {
        // The layout must be set before any getTextView or getView call in the init methods below.
        setContentView(R.layout.work_fee_add_jmlmp);

        initView_TitleBar();
        initView_PicList();

        // ============================ 编号 ============================
        getTextView(R.id.edtFeeNumber).setText(VSfaConfig.getSerialNumber());
        // The serial number is generated rather than typed, so the field is disabled.
        // checkIsHadError still rejects it if it comes back blank.
        getTextView(R.id.edtFeeNumber).setEnabled(false);

        // ============================ 片区 ============================
        initView_Block();

        // ============================ 陈列标签 ============================
        getTextView(R.id.txvFeeFlag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initView_onFeeFlagClick();
            }
        });

        // ============================ 签约时间 / 起始日期 / 结束日期 ============================
        initView_DateInput();

        // ============================ 费用形式 ============================
        initView_ListView_FeiYongXingShi();

        // ============================ 兑现物品 ============================
        initView_ListView_DuiXianProduct();

        // ============================ 电子签名 ============================
        initView_Signature();
    }

    private void initView_Signature(){

    }

    /**
     * Sign and end dates use the plain picker in showDateTimePicker. The start date uses its own
     * picker, which enforces a lower bound and rewrites the end date. Sign and start dates default
     * to today, and the end date defaults to one month after today minus a day.
     */
    private void initView_DateInput() {
        final View.OnClickListener dateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker(v);
            }
        };
        getTextView(R.id.txvFeeSignDate).setText(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"));
        getTextView(R.id.txvFeeSignDate).setOnClickListener(dateClickListener);
        getTextView(R.id.txvFeeStartDate).setText(VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"));
        getTextView(R.id.txvFeeStartDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The current text is passed in so the picker opens on the date already shown.
                showDatePicker(v, TextUtils.valueOfNoNull(((TextView) v).getText()));
            }

            private void showDatePicker(final View v, final String oldValue) {
                new DateTimePicker2(mActivity, new DateTimePicker2.OnDateTimePickedListener() {
                    @Override
                    public void onDateTimePicked(Calendar cal, String dateTimeStr) {
                        // The lower bound comes from the FeeStartDateDaysRange setting, which
                        // defaults to -7. The boundary is that many days plus one before the
                        // current moment, so with -7 it lies eight days back, and the toast shows
                        // the absolute value 7.
                        int feeStartDateDaysRange = Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("FeeStartDateDaysRange"), -7);
                        Calendar rangeCalendar = VSfaInnerClock.getCurrentCalendar();
                        rangeCalendar.add(Calendar.DATE, feeStartDateDaysRange - 1);
                        if (cal.before(rangeCalendar)) {
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1651) + Math.abs(feeStartDateDaysRange) + TextUtils.getString(R.string.p1167));
                            // When the pick is too early, the picker reopens preset to the
                            // rejected value so the user can adjust it rather than start over.
                            showDatePicker(v, dateTimeStr);
                        } else {
                            ((TextView) v).setText(dateTimeStr);
                            // Accepting a start date always overwrites the end date with start
                            // plus one month minus one day, which discards any end date chosen by
                            // hand.
                            getTextView(R.id.txvFeeEndDate).setText(getDefaultEndDateText(cal));
                        }
                    }
                }).setCalendarStringPattern("yyyy-MM-dd")//设置时间的显示格式
                        .setCalendarStringValue(oldValue).setPickerType(DateTimePicker2.DateTimePickerType.Date)
                        .show();
            }
        });

        getTextView(R.id.txvFeeEndDate).setText(getDefaultEndDateText(VSfaInnerClock.getCurrentCalendar()));
        getTextView(R.id.txvFeeEndDate).setOnClickListener(dateClickListener);
    }

    /**
     * Wires the exchange-product picker and its rows. Picking requires a flag. The dialog offers
     * that flag's products, marks earlier choices by matching node IDs, and replaces the selection
     * when confirmed.
     */
    private void initView_ListView_DuiXianProduct() {
        getView(R.id.txvSelectDuiXianProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedFeeFlag == null) {
                    ToastEx.show(TextUtils.getString(R.string.p1504));
                    return;
                }
                // The flag's product list is served from the cache when one exists, so the dialog
                // shows the products loaded for the flag when the cache was filled.
                MessageUtils.showMultiChoiceListDialog(mContext, "添加兑现物品",
                        getDuiXianProductItemList(mSelectedFeeFlag), mSelectedDuiXianProductList,
                        new MessageUtils.OnItemDisplayListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull NLevelRecyclerTreeView.NLevelTreeNode item) {
                                return item.getName();
                            }
                        }, new MessageUtils.OnItemEqualsListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                            @Override
                            public boolean equals(@NonNull NLevelRecyclerTreeView.NLevelTreeNode item1, @NonNull NLevelRecyclerTreeView.NLevelTreeNode item2) {
                                return android.text.TextUtils.equals(item1.getID(), item2.getID());
                            }
                        }, new MessageUtils.OnMultiItemsSelectedListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                            @Override
                            public void OnMultiItemsSelected(@Nullable List<NLevelRecyclerTreeView.NLevelTreeNode> selectedItems) {
                                // The selection is cleared first, so a null or empty result leaves
                                // no products. Counts already typed stay in the map and reappear
                                // if a product is chosen again.
                                mSelectedDuiXianProductList.clear();
                                if (selectedItems != null && selectedItems.size() > 0) {
                                    mSelectedDuiXianProductList.addAll(selectedItems);
                                }
                                // The adapter is assigned further down in this method, before any
                                // click can reach this point.
                                mAdapterDuiXianProduct.refresh();
                                refreshTotalAmount();
                            }
                        });
            }
        });


        RecyclerListView lsvDuiXian = (RecyclerListView) getView(R.id.lsvDuiXian);
        lsvDuiXian.setEmptyView(getView(R.id.ll_empty));
        // Each row binds one MS177 product. The price label and value are filled and then hidden,
        // and the count box is tied to mSelectedDuiXianProductTidAndCountValueMap through a
        // reusable watcher.
        lsvDuiXian.setAdapter(mAdapterDuiXianProduct = new BaseAdapterEx3<NLevelRecyclerTreeView.NLevelTreeNode>(mContext, R.layout.work_fee_add_duixian_product_listitem_jmlmp, mSelectedDuiXianProductList) {
            @Override
            public void convertView(@NonNull ViewHolder viewHolder, @NonNull NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
                // Nodes in this list always come from MS177_FeeProductEntity.newTreeNode, so the
                // tag holds that entity.
                final MS177_FeeProductEntity item = (MS177_FeeProductEntity) treeNode.getTag();

                viewHolder.getTextView(R.id.txvName).setText(item.getProductName());
                viewHolder.getView(R.id.imgDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(item.getProductName())
                                .setCancelable(true)
                                .setMessage(TextUtils.getString(R.string.f1041))/*删除吗?*/
                                .setNegativeButton(R.string.label_cancel, null)
                                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        // Removing a row drops it from the selection only. Its
                                        // count stays in the map but is no longer summed, saved or
                                        // shown.
                                        mSelectedDuiXianProductList.remove(treeNode);
                                        refresh();
                                        refreshTotalAmount();
                                    }
                                }).create().show();
                    }
                });
                viewHolder.getTextView(R.id.txvPrice).setText(NumberFormatUtils.getPrice(item.getPrice()));
                viewHolder.getTextView(R.id.txvLabel).setVisibility(View.INVISIBLE);
                viewHolder.getTextView(R.id.txvPrice).setVisibility(View.INVISIBLE);
                initEditTextChangedListener_KeyWithMS177_Id(item, mSelectedDuiXianProductTidAndCountValueMap, viewHolder.getEditText(R.id.edtCount));
                // Decimal input is allowed, but stored counts are rounded to
                // DUI_XIAN_PRODUCT_COUNT_DIGITS digits.
                viewHolder.getEditText(R.id.edtCount).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                viewHolder.getView(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 edtCount = (EditTextEx2) viewHolder.getView(R.id.edtCount);
                        BigDecimal countValue = Utils.obj2BigDecimal(edtCount, 0.0);
                        countValue = countValue.subtract(BigDecimal.ONE);
                        // A decrement is skipped when it would go below zero. For example, 0.5
                        // minus 1 gives -0.5, so the box keeps 0.5.
                        if (countValue.doubleValue() >= 0) {
                            edtCount.setText(NumberUtils.getRoundPoint(countValue, DUI_XIAN_PRODUCT_COUNT_DIGITS));
                        }
                    }
                });
                viewHolder.getView(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 edtCount = (EditTextEx2) viewHolder.getView(R.id.edtCount);
                        BigDecimal countValue = Utils.obj2BigDecimal(edtCount, 0.0);
                        countValue = countValue.add(BigDecimal.ONE);
                        // There is no upper bound on increments. setText fires the row watcher,
                        // which writes the new count into the map and so refreshes the total.
                        edtCount.setText(NumberUtils.getRoundPoint(countValue, DUI_XIAN_PRODUCT_COUNT_DIGITS));
                    }
                });
            }

            // Rows are recycled, so each EditText keeps one watcher in its tag and detaches it
            // before setText. Without this, every bind would add another watcher, and the
            // displayed value would be written back into the map, triggering an extra total
            // refresh.
            private void initEditTextChangedListener_KeyWithMS177_Id(MS177_FeeProductEntity item, HashMapObservable<String, String> idAndValueMap, EditText editText) {
                InnerTextWatcher_KeyWithMS177_Id listener = (InnerTextWatcher_KeyWithMS177_Id) editText.getTag();
                if (listener == null) {
                    listener = new InnerTextWatcher_KeyWithMS177_Id();
                    editText.setTag(listener);
                } else {
                    editText.removeTextChangedListener(listener);
                }
                listener.setMS177_FeeProductEntity(item);
                listener.setIdAndValueMap(idAndValueMap);

                // The box shows the stored count rounded to the product digit count. The watcher
                // is attached only after this, so the bind itself writes nothing.
                editText.setText(NumberUtils.getRoundPoint(idAndValueMap.get(item.getTID()), DUI_XIAN_PRODUCT_COUNT_DIGITS));
                editText.addTextChangedListener(listener);
            }

            // Watcher whose target entity and map are replaced on every bind. Only
            // afterTextChanged does any work.
            class InnerTextWatcher_KeyWithMS177_Id implements TextWatcher {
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
                    // Stores the text rounded to one digit, so the map can differ from what the
                    // box shows while typing. The put notifies the total observer.
                    mIdAndValueMap.put(mMS177_FeeProductEntity.getTID(), NumberUtils.getRoundPoint(s, DUI_XIAN_PRODUCT_COUNT_DIGITS));
                }

                public void setIdAndValueMap(Map<String, String> idAndValueMap) {
                    mIdAndValueMap = idAndValueMap;
                }

                public void setMS177_FeeProductEntity(MS177_FeeProductEntity FeeItemEntity) {
                    mMS177_FeeProductEntity = FeeItemEntity;
                }
            }
        });

    }

    /**
     * Returns the date one month later minus one day; for example, a start on the 15th gives an
     * end on the 14th of the next month. The passed Calendar itself is shifted, so a caller must
     * not rely on its old value afterwards.
     */
    @NonNull
    private CharSequence getDefaultEndDateText(Calendar cal) {
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DATE, -1);
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", cal);
    }

    /**
     * Caches the product nodes for the first flag it is called with. Later calls return that cache
     * whatever the argument is, until initView_onFeeFlagClick resets it to null.
     */
    protected List<NLevelRecyclerTreeView.NLevelTreeNode> getDuiXianProductItemList(@NonNull KeyValueEntity feeFlagKeyAndValue) {
        if (mMS177_FeeProductEntityList == null) {
            List<MS177_FeeProductEntity> list = new MS177_FeeProductEntity.DAO(getApplicationContext()).getListByFeeTagKey(feeFlagKeyAndValue.getKey());
            // A null or empty DAO result is cached as an empty list, so the dialog offers nothing
            // and a new flag preselects nothing.
            if (list == null || list.isEmpty()) {
                mMS177_FeeProductEntityList = new ArrayList<>();
            } else {
                mMS177_FeeProductEntityList = new ArrayList<>(list.size());
                for (MS177_FeeProductEntity item : list) {
                    mMS177_FeeProductEntityList.add(item.newTreeNode());
                }
            }
        }
        return mMS177_FeeProductEntityList;
    }

    /**
     * Sets up the link that opens the fee-item picker and the non-scrolling tree list bound to
     * mSelectedFeeItemList, with the empty view shown when nothing is selected.
     */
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
            // Reports every node tap as handled and does nothing else.
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView tree, NLevelRecyclerTreeView.NLevelTreeNode node) {
                return true;
            }
        });
    }

    /**
     * Adapter for the fee-item rows. Only level 0 nodes are expected; any other level, or any
     * other layout ID, throws RuntimeException.
     */
    private NLevelRecyclerTreeView.NLevelTreeNodeAdapter initView_ListView_FeiYongXingShi_getAdapter() {
        return new NLevelRecyclerTreeView.NLevelTreeNodeAdapter(FeeAddActivity.this, mSelectedFeeItemList) {
            @Override
            public void convertView(ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode treeNode, int viewLayoutResourceId) {
                switch (viewLayoutResourceId) {
                    case R.layout.work_fee_add_listitem_jmlmp:
                        convertView_MS175_FeeItemEntity(viewHolder, treeNode);
                        break;
                    default:
                        throw new RuntimeException();
                }
            }

            @Override
            @LayoutRes
            protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode item) {
                switch (item.getLevel()) {
                    case 0:
                        return R.layout.work_fee_add_listitem_jmlmp;
                    default:
                        throw new RuntimeException();
                }
            }

            // Binds one MS175 fee item: name, number with remark, unit, a count box whose decimal
            // places and keyboard follow the item's digits, a delete button with confirmation, and
            // step buttons.
            public void convertView_MS175_FeeItemEntity(ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
                final MS175_FeeItemEntity item = (MS175_FeeItemEntity) treeNode.getTag();
                viewHolder.getTextView(R.id.txvName).setText(item.getFeeItemName());
                viewHolder.getView(R.id.imgDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(item.getFeeItemName())
                                .setCancelable(true)
                                .setMessage(TextUtils.getString(R.string.f1041))/*删除吗?*/
                                .setNegativeButton(R.string.label_cancel, null)
                                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        // Removal leaves the item's count in
                                        // mFeeItemIdAndCountValueMap. Because getDefaultMinScore
                                        // iterates the list, the default minimum shrinks, but
                                        // edtSmallCount is only rewritten on the next count edit.
                                        mSelectedFeeItemList.remove(treeNode);
                                        mAdapterFeiYongXingShi.refresh();
                                        refreshTotalAmount();
                                    }
                                }).create().show();
                    }
                });
                // Number and remark are separated by two ideographic spaces.
                viewHolder.getTextView(R.id.txvRemark).setText(String.format("%s　　%s", item.getFeeItemNumber(), item.getRemark()));
                viewHolder.getTextView(R.id.txvUnit).setText(String.format("(%s)", item.getUnit()));
                int digits = item.getDigitsAsNumber();
                ((EditTextEx2) viewHolder.getView(R.id.edtCount)).setDecimalPlaces(digits);
                // Zero digits means whole numbers only, so a plain number keyboard is used. Any
                // other value gives a decimal keyboard and the decimal hint.
                if (digits == 0) {
                    ((EditTextEx2) viewHolder.getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_number);
                    ((EditTextEx2) viewHolder.getView(R.id.edtCount)).setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {
                    ((EditTextEx2) viewHolder.getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_decimal);
                    ((EditTextEx2) viewHolder.getView(R.id.edtCount)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }

                // A stored count is rewritten to this item's digits through getRoundPoint before
                // binding, so the map and the box agree. Blank entries are left untouched.
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(mFeeItemIdAndCountValueMap.get(item.getTID()))) {
                    mFeeItemIdAndCountValueMap.put(item.getTID(), NumberUtils.getRoundPoint(mFeeItemIdAndCountValueMap.get(item.getTID()), digits));
                }
                initEditTextChangedListener_KeyWithMS175_FeeItemId(item, mFeeItemIdAndCountValueMap, (EditText) viewHolder.getView(R.id.edtCount));

                viewHolder.getView(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 edtCount = (EditTextEx2) viewHolder.getView(R.id.edtCount);
                        BigDecimal countValue = Utils.obj2BigDecimal(edtCount, 0.0);
                        countValue = countValue.subtract(BigDecimal.ONE);
                        // The same non-negative rule as the product rows applies, but the result
                        // is rounded to the item's own digits. For example, 0.0 minus 1 is
                        // ignored.
                        if (countValue.doubleValue() >= 0) {
                            edtCount.setText(NumberUtils.getRoundPoint(countValue, digits));
                        }
                    }
                });
                viewHolder.getView(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditTextEx2 edtCount = (EditTextEx2) viewHolder.getView(R.id.edtCount);
                        BigDecimal countValue = Utils.obj2BigDecimal(edtCount, 0.0);
                        countValue = countValue.add(BigDecimal.ONE);
                        edtCount.setText(NumberUtils.getRoundPoint(countValue, digits));
                    }
                });
                // The fee-item row layout also contains exchange cash and product areas; both are
                // hidden for these rows.
                viewHolder.getView(R.id.layout_duixian_cash).setVisibility(View.GONE);
                viewHolder.getView(R.id.layout_duixian_product).setVisibility(View.GONE);
            }

            // Uses the same tag-based watcher reuse as the product rows. Here the stored text is
            // shown unrounded, and detaching first also keeps the bind from rewriting
            // edtSmallCount.
            private void initEditTextChangedListener_KeyWithMS175_FeeItemId(MS175_FeeItemEntity item, Map<String, String> idAndValueMap, EditText editText) {
                InnerTextWatcher_KeyWithMS175_FeeItemId listener = (InnerTextWatcher_KeyWithMS175_FeeItemId) editText.getTag();
                if (listener == null) {
                    listener = new InnerTextWatcher_KeyWithMS175_FeeItemId();
                    editText.setTag(listener);
                } else {
                    editText.removeTextChangedListener(listener);
                }
                listener.setMS175_FeeItemEntity(item);
                listener.setIdAndValueMap(idAndValueMap);

                editText.setText(idAndValueMap.get(item.getTID()));
                editText.addTextChangedListener(listener);
            }

            class InnerTextWatcher_KeyWithMS175_FeeItemId implements TextWatcher {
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
                    // Stores the raw text, then overwrites the minimum-score box with the freshly
                    // computed default. Any count edit therefore replaces a hand-entered minimum
                    // score.
                    mIdAndValueMap.put(mMS175_FeeItemEntity.getTID(), s.toString());
                    getTextView(R.id.edtSmallCount).setText(NumberUtils.getPrice(getDefaultMinScore()));
                }

                public void setIdAndValueMap(Map<String, String> idAndValueMap) {
                    mIdAndValueMap = idAndValueMap;
                }

                public void setMS175_FeeItemEntity(MS175_FeeItemEntity item) {
                    mMS175_FeeItemEntity = item;
                }
            }
        };
    }


    /**
     * 在onCreate中如果要加载网络数据,可以允许在这个方法中获取
     */
    protected void requestOtherOptionsOnline() {
        // Runs only when the paper-customer check is enabled. A failure shows an error box, with
        // an empty message when no error object is given.
        if (WebApi4FeePaperCustomerCheck.isEnable()) {
            WebApi4FeePaperCustomerCheck.execute(mContext, getCustomerId(),
                    error -> MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1125),
                            error == null ? "" : error.getMessage(), false),
                    isPaperCustomer -> {
                        // A null answer counts as not paper. For a paper customer, save replaces
                        // next-step and the view just before it, and the photo grid appears with
                        // its add cell, so the generated contract step is bypassed.
                        mIsPaperFeeCustomer = isPaperCustomer != null && isPaperCustomer;
                        if (mIsPaperFeeCustomer) {
                            getButton(R.id.BtnRRight1).setVisibility(View.VISIBLE);
                            getView(R.id.btnNextStep).setVisibility(View.GONE);
                            View siblingView;
                            if ((siblingView = ViewUtils.getSiblingView(getView(R.id.btnNextStep), -1)) != null) {
                                siblingView.setVisibility(View.GONE);
                            }
                            getView(R.id.gridView1).setVisibility(View.VISIBLE);
                            if (mAdapterPicList != null) {
                                mAdapterPicList.setIsNeedShowAddButton(true);
                            }
                        }
                    });
        }
    }


    /**
     * Opens the camera panel for the remaining photo slots with watermarking. Photos are stored
     * under the parent directory of the image path returned for the Fee folder.
     */
    private void initView_PicList_onTakePhotoClick() {
        PhotoPanelArgs args = new PhotoPanelArgs();
        args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        args.PhotoQuantity = VSfaConfig.getImageQuantity();
        args.MaxPhotoTakeCount = (mImageMaxTakeCount - mTakedPhotoList.size());
        args.StartMode = 1;
        args.PhotoList = null;
        args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("Fee"))
                .getParentFile().getAbsolutePath();
        args.mIsNeedAddWaterMark = true;
        PhotoPanelActivity.openPhotoPanel(mActivity, args, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Returned photos are appended only on RESULT_OK with data and an existing
                // adapter; a cancelled or empty result leaves the list unchanged.
                if ((resultCode == RESULT_OK) && (data != null) && (mAdapterPicList != null)) {
                    PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(data);
                    if ((args.PhotoList != null) && (!args.PhotoList.isEmpty())) {
                        mTakedPhotoList.addAll(args.PhotoList);
                        mAdapterPicList.refresh();
                    }
                }
            }
        });
    }

    /**
     * Binds the photo grid to mTakedPhotoList. A cell with no original path is the add cell and
     * opens the camera; any other cell offers a choice between viewing it large and deleting it.
     */
    private void initView_PicList() {

        ((GridView) getView(R.id.gridView1)).setAdapter(mAdapterPicList = new PhotoPanelAdapter(mContext, mTakedPhotoList, false));
        ((GridView) getView(R.id.gridView1)).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id, final PhotoPanelEntity item) {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())) {
                    initView_PicList_onTakePhotoClick();
                } else {
                    // The choice dialog lists two entries, so "which" is 0 for viewing and 1 for
                    // deleting.
                    new AlertDialog.Builder(mContext).setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, Arrays.asList("查看大图", "删除")), new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // Opens the large-image viewer over all photos, starting at
                                    // the tapped position.
                                    ShowBigPicActivity.showImage(mContext, mTakedPhotoList, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                        @Override
                                        public String getImagePath(PhotoPanelEntity item) {
                                            return item.getOriginalPath();
                                        }
                                    });
                                    break;
                                case 1:
                                    mTakedPhotoList.remove(item);
                                    mAdapterPicList.refresh();
                                    // Deleting a photo for a non-paper customer hides save and
                                    // brings back next-step together with its preceding view, so a
                                    // new contract image has to be generated before saving again.
                                    if (!mIsPaperFeeCustomer) {
                                        getButton(R.id.BtnRRight1).setVisibility(View.GONE);
                                        getView(R.id.btnNextStep).setVisibility(View.VISIBLE);
                                        View siblingView;
                                        if ((siblingView = ViewUtils.getSiblingView(getView(R.id.btnNextStep), -1)) != null) {
                                            siblingView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    break;
                                case 2:
                                    mTakedPhotoList.remove(item);
                                    mAdapterPicList.refresh();
                                    initView_PicList_onTakePhotoClick();
                                    break;
                            }
                        }
                    }).show();
                }
            }
        });
        // Each refresh re-evaluates the add cell. For paper customers it shows only while the list
        // is empty: size 0 shows it, and size 1 hides it, matching the one-photo limit.
        mAdapterPicList.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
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

    /**
     * 对当前Activity范围内的title区域做初始化
     */
    private void initView_TitleBar() {
        // The title is the customer name inserted into a format string resource, padded by 48 and
        // 52 dp converted to pixels.
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1111), getCustomerName()));
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48), 0, ScreenUtils.dip2px(52), 0);
        // Marquee scrolling needs a single line and focus. A repeat limit of -1 keeps it scrolling
        // without end.
        getTextView(R.id.txvTitle).setSingleLine(true);
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);

        // The back button goes through onBackPressed, so it asks for confirmation too.
        this.getView(R.id.btnLeft).setOnClickListener(v -> onBackPressed());

        // Save starts hidden. It appears once a contract image returns or the customer proves to
        // be a paper customer.
        getButton(R.id.BtnRRight1).setVisibility(View.GONE);
        getButton(R.id.BtnRRight1).setText(R.string.label_save);
        getButton(R.id.BtnRRight1).setOnClickListener(v -> onSaveClick());

        getButton(R.id.BtnRRight2).setVisibility(View.GONE);

        View siblingView;
        // The view just before next-step is shown and hidden together with it everywhere in this
        // screen.
        if ((siblingView = ViewUtils.getSiblingView(getView(R.id.btnNextStep), -1)) != null) {
            siblingView.setVisibility(View.VISIBLE);
        }
        getView(R.id.btnNextStep).setVisibility(View.VISIBLE);
        getView(R.id.btnNextStep).setOnClickListener(v -> onBuildPreviewImageClick());
    }

    /**
     * Customer ID from the CustomerId extra. The DAO lookups, the remote checks and the saved
     * agreement all use it.
     */
    protected String getCustomerId() {
        return getIntent().getStringExtra("CustomerId");
    }

    protected String getCustomerName() {
        return getIntent().getStringExtra("CustomerName");
    }

    /**
     * Resolves the block before remote options are requested. Local customers take their account's
     * block and dealer, and if either is missing an error box is shown and the method stops. Other
     * customers need at least one block from initView_Block_getBlockListFromApi, or an error box
     * appears. requestOtherOptionsOnline runs only when these checks pass.
     */
    protected void onCreate_checkIsCanAdd() {
        if (isLocalCustomer) {
            KeyValueEntity currentAccountBlockIdAndName = RS124_Block_AccountEntity.DAO.getCurrentAccountBlockIdAndName();
            if (currentAccountBlockIdAndName == null) {
                MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1086), TextUtils.getString(R.string.h1200), true);
                return;
            }
            KeyValueEntity currentAccountBlockDealerIDAndName = RS124_Block_AccountEntity.DAO.getCurrentAccountBlockDealerIDAndName();
            if (currentAccountBlockDealerIDAndName == null) {
                MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1086), TextUtils.getString(R.string.h1201), true);
                return;
            }
            mSelectedCustomerBlockInfo = new FeeManager.CustomerBlockInfo(currentAccountBlockIdAndName, currentAccountBlockDealerIDAndName);
            getTextView(R.id.txvBlock).setText(mSelectedCustomerBlockInfo == null ? null : mSelectedCustomerBlockInfo.getBlockName());
            requestOtherOptionsOnline();
        } else {
            // The block list is only checked for being non-empty here; the user still picks the
            // block later through txvBlock.
            if (initView_Block_getBlockListFromApi().isEmpty()) {
                MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1087), TextUtils.getString(R.string.h1189), true);
            } else {
                requestOtherOptionsOnline();
            }
        }
    }

    /**
     * Back never closes the screen at once. A question box asks first; "no" only dismisses it, and
     * "yes" finishes the activity without saving.
     */
    @Override
    public void onBackPressed() {
        MessageUtils.showQuestionMessageBox(this,
                R.string.label_sure_back,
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

    /**
     * 判断是否已经选择了有效的物品
     *
     * @return 是否无效
     */
    private boolean checkFeeItemIsError() throws ParseException {
        // Every selected fee item needs a count above zero and, when its minimum is positive, at
        // least that minimum; the first failure shows a toast and returns true. For example,
        // minimum 3 with count 2 fails. An empty selection never sets hasWeChaoFeeItem, so it
        // fails as well.
        double countValue, minCountValue;
        MS175_FeeItemEntity item;
        String itemId;
        boolean hasWeChaoFeeItem = false;
        for (NLevelRecyclerTreeView.NLevelTreeNode itemNode : mSelectedFeeItemList) {
            item = (MS175_FeeItemEntity) itemNode.getTag();
            itemId = item.getTID();
            // Counts are read from the map by item TID, not from the row views, so rows scrolled
            // out of view are still checked.
            countValue = Utils.obj2double(mFeeItemIdAndCountValueMap.get(itemId), 0.0);
            if (countValue <= 0) {
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1006), item.getFeeItemName()));
                return true;
            }
            minCountValue = Utils.obj2double(item.getMinCount(), 0.0);
            if ((minCountValue > 0) && (countValue < minCountValue)) {
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1008), item.getFeeItemName(), item.getMinCount()));
                return true;
            }
            hasWeChaoFeeItem = true;
        }
        if (!hasWeChaoFeeItem) {
            ToastEx.showLong(TextUtils.getString(R.string.p1600));
            return true;
        }
        return false;
    }

    /**
     * 判断最小的得分是否合法
     *
     * @return 是否无效
     */
    private boolean checkFeeItemMinScoreIsError() {
        // The typed minimum must lie between the computed default and 500. For example, a default
        // of 35 accepts 35 through 500 and rejects 34 or 501.
        double minScore = Utils.obj2double(getTextView(R.id.edtSmallCount));
        double defaultMinScore = getDefaultMinScore();

        if (minScore < defaultMinScore) {
            ToastEx.showLong(TextUtils.getString(R.string.p1341) + NumberUtils.getPrice(defaultMinScore));
            return true;
        }
        if (minScore > 500) {
            ToastEx.showLong(TextUtils.getString(R.string.p1341) + "500");
            return true;
        }

        return false;
    }


    /**
     * Sums count times unit score over the selected items; for example, counts 2 and 3 with unit
     * scores 10 and 5 give 35. The sum goes through NumberUtils.getPrice formatting before it is
     * turned back into a double.
     */
    protected double getDefaultMinScore() {
        BigDecimal totalScore = BigDecimal.ZERO;
        MS175_FeeItemEntity item;
        String itemId;
        BigDecimal countValue;
        for (NLevelRecyclerTreeView.NLevelTreeNode itemNode : mSelectedFeeItemList) {
            item = (MS175_FeeItemEntity) itemNode.getTag();
            itemId = item.getTID();
            countValue = Utils.obj2BigDecimal(mFeeItemIdAndCountValueMap.get(itemId));

            BigDecimal unitScore = Utils.obj2BigDecimal(item.getUnitScore());
            BigDecimal score = (countValue.multiply(unitScore));
            totalScore = totalScore.add(score);
        }
        return Utils.obj2double(NumberUtils.getPrice(totalScore));
    }

    /**
     * 判断是否已经选择了有效的兑现物品
     *
     * @return 是否无效
     */
    private boolean checkDuiXianProductIsError() {
        // At least one exchange product is required. The size of each product's count is not
        // checked here.
        if (mSelectedDuiXianProductList.isEmpty()) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1568));
            return true;
        }
        return false;
    }

    /**
     * Checks run in this order and stop at the first failure, each showing its own message:
     * number, phone presence and format, the three dates, block and dealer, flag, flag validity,
     * fee items, minimum score, products. Any exception, such as a date parse failure, is logged,
     * shown, and counted as an error.
     */
    protected boolean checkIsHadError() {
        try {
            // ============================ 编号 ============================
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtFeeNumber).getText())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1122));
                return true;
            }

            // ============================ 联系电话 ============================
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtPhone))) {
                ToastEx.showLong(TextUtils.getString(R.string.p1264));
                return true;
            }

            // The raw text is checked as a mobile number after the blank check, so any surrounding
            // spaces reach CheckUtils unchanged.
            if (!CheckUtils.isMobilePhoneNumber(getTextView(R.id.edtPhone).getText().toString())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1266));
                return true;
            }

            // ============================ 签约时间 / 起始日期 / 结束日期 ============================
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeSignDate).getText())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1447));
                return true;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeStartDate).getText())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1230));
                return true;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeEndDate).getText())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1455));
                return true;
            }

            // ============================ 费用标签 ============================
            // ==== 1.判断片区是否已经选择
            if (mSelectedCustomerBlockInfo == null) {
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1428));
                return true;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedCustomerBlockInfo.getDealerID())) {
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1617));
                return true;
            }
            // ==== 2.判断费用标签是否已经选择
            if (mSelectedFeeFlag == null) {
                ToastEx.showLong(TextUtils.getString(R.string.p1633));
                return true;
            }
            // ==== 3.判断选择的费用标签是否存在项目Item的有效期冲突
            if (!checkFeeFlagIsValid()) {
                return true;
            }

            // ============================ 费用形式 ============================
            // ==== 1.判断是否已经选择费用项目
            if (checkFeeItemIsError()) {
                return true;
            }

            // === 2.判断最小得分设置是否合法
            if (checkFeeItemMinScoreIsError()) {
                return true;
            }

            // ============================ 兑现物品 ============================
            // ==== 1.判断是否已经选择兑现物品
            if (checkDuiXianProductIsError()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LogEx.e(TAG, "checkIsOk", e);
            MessageUtils.showErrorMessageBox(this,
                    TextUtils.getString(R.string.h1108),
                    TextUtils.getString(R.string.h1178) + (e.getMessage()), false);
            return true;
        }
    }

    /**
     * 生成协议图片点击,先对录入的数据进行检查
     */
    private void onBuildPreviewImageClick() {
        // Validation and the optional remote can-add check must both pass before the contract
        // image is built.
        checkBeforeSave(this::onBuildPreviewImageClick_EnsureSave);
    }

    /**
     * Builds the contract text from the form and opens FeeContractActivity. On OK, the returned
     * image path becomes a photo, save replaces next-step, and onSaveClick starts at once.
     */
    private void onBuildPreviewImageClick_EnsureSave() {
        try {
            Intent intent = new Intent(mContext, FeeContractActivity.class);
            // The app name comes from main-server configuration, with a built-in fallback when it
            // is not set.
            intent.putExtra("MinAppName", CM01_LesseeCM.getValueOnlyFromMainServer("FeeOfMinAppName", "今兑助手"));
            intent.putExtra("FeeNumber", TextUtils.valueOfNoNull(getTextView(R.id.edtFeeNumber).getText()));
            // Dates are read back through getDBDate as full DB timestamps; substring(0, 10) keeps
            // the leading yyyy-MM-dd part. The block info and flag are non-null here because
            // validation has passed.
            intent.putExtra("FeeTextBody", "费用标签：" + TextUtils.valueOfNoNull(mSelectedFeeFlag.getValue())
                    + "\n渠道类型：" + getCustomerChannel().getValue()
                    + "\n\n(甲方)渠道商：" + mSelectedCustomerBlockInfo.getDealerName()
                    + "\n(乙方)店\u3000方：" + getCustomerName()
                    + "\n\n一、协议期限：" + getDBDate(R.id.txvFeeStartDate).substring(0, 10)
                    + " 至 " + getDBDate(R.id.txvFeeEndDate).substring(0, 10)
                    + "\n二、费用支持：每月支持" + onBuildPreviewImageClick_getDuiXianProductPinXiangText()
                    + "\n三、陈列内容：" + onBuildPreviewImageClick_getFeeItemList());
            // The left block holds the dealer with the logged-in person's phone and name and the
            // sign date. The right block carries only labels and the sign date.
            intent.putExtra("FeeTextBottomLeft", "甲方（盖章）：" + mSelectedCustomerBlockInfo.getDealerName()
                    + "\n联系电话：" + TextUtils.valueOfNoNull(VSfaConfig.getLastLoginEntity().getPersonPhone())
                    + "\n经办人：" + VSfaConfig.getLastLoginEntity().getPersonName()
                    + "\n" + TextUtils.valueOfNoNull(getTextView(R.id.txvFeeSignDate).getText()));
            intent.putExtra("FeeTextBottomRight", "乙方（盖章）：\n联系电话：\n经办人：\n"
                    + TextUtils.valueOfNoNull(getTextView(R.id.txvFeeSignDate).getText()));
            startActivityForResult(intent, new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    if (resultCode == RESULT_OK && data != null) {
                        if (mAdapterPicList != null) {
                            getView(R.id.gridView1).setVisibility(View.VISIBLE);
                            // The image path comes from the FeeContractImageFilePath result extra
                            // and is added like a camera photo, so it is later saved and uploaded
                            // as a picture row.
                            mTakedPhotoList.add(new PhotoPanelEntity(data.getStringExtra("FeeContractImageFilePath")));
                            mAdapterPicList.refresh();
                        }
                        getButton(R.id.BtnRRight1).setVisibility(View.VISIBLE);
                        getView(R.id.btnNextStep).setVisibility(View.GONE);
                        View siblingView;
                        if ((siblingView = ViewUtils.getSiblingView(getView(R.id.btnNextStep), -1)) != null) {
                            siblingView.setVisibility(View.GONE);
                        }
                        // Saving starts immediately, which runs the photo check, full validation,
                        // the remote check and the confirmation dialog again.
                        onSaveClick();
                    }
                }
            });
        } catch (Exception e) {
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1118), e.getMessage(), false);
            LogEx.e(TAG, "生成协议图片出现未知异常", e);
        }
    }

    /**
     * 按品项汇总兑现物品的数量
     */
    private String onBuildPreviewImageClick_getDuiXianProductPinXiangText() {
        // Sums exchange counts per product category name. For example, two products of one
        // category with counts 2 and 3.5 give a single entry of 5.5. Products with no unit entity
        // are logged and skipped, and because a HashMap is used, categories appear in no fixed
        // order.
        ProductUnitEntity.Dao productUnitDao = new ProductUnitEntity.Dao();
        Map<String, Double> categoryCountMap = new HashMap<>();
        MS177_FeeProductEntity item;
        for (NLevelRecyclerTreeView.NLevelTreeNode itemNode : mSelectedDuiXianProductList) {
            item = (MS177_FeeProductEntity) itemNode.getTag();
            ProductUnitEntity productEntity = productUnitDao.getProductEntityByProductId(item.getProductID());
            if (productEntity == null) {
                LogEx.w(TAG, "通过兑现产品ID获取对应品项时出错,无法通过产品ID找到对应的产品信息", item.getProductID());
                continue;
            }
            String categoryName = productEntity.getProductCategoryName();
            double countValue = Utils.obj2double(mSelectedDuiXianProductTidAndCountValueMap.get(item.getTID()));
            // The running sum for a category is read back from the map and the new count added.
            // The first product of a category starts from whatever Utils.obj2double returns for
            // the missing entry.
            categoryCountMap.put(categoryName, Utils.obj2double(categoryCountMap.get(categoryName)) + countValue);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Double> entry : categoryCountMap.entrySet()) {
            sb.append('“');
            sb.append(entry.getKey());
            sb.append("”数量“");
            sb.append(NumberUtils.getRoundPoint(entry.getValue(), DUI_XIAN_PRODUCT_COUNT_DIGITS));
            sb.append("”件\t");
        }
        return sb.toString();
    }

    /**
     * Writes one indented line per selected fee item with its name, its count rounded to the
     * item's digits, and its unit, then a last line with the minimum score formatted by
     * MS142_WorkRecordScoreEntity.DAO.getDisplayScore.
     */
    private String onBuildPreviewImageClick_getFeeItemList() {
        StringBuilder sb = new StringBuilder();
        MS175_FeeItemEntity item;
        for (NLevelRecyclerTreeView.NLevelTreeNode itemNode : mSelectedFeeItemList) {
            item = (MS175_FeeItemEntity) itemNode.getTag();
            double countValue = Utils.obj2double(mFeeItemIdAndCountValueMap.get(item.getTID()), 0.0);
            sb.append("\n\u3000\u3000");
            sb.append(item.getFeeItemName());
            sb.append("：\u3000");
            sb.append(NumberUtils.getRoundPoint(countValue, item.getDigitsAsNumber()));
            sb.append("\u3000");
            sb.append(item.getUnit());
        }
        return sb.append("\n\u3000\u3000得分不低于：\u3000")
                .append(MS142_WorkRecordScoreEntity.DAO.getDisplayScore(Utils.obj2BigDecimal(getTextView(R.id.edtSmallCount))))
                .append("\u3000分").toString();
    }

    /**
     * 保存点击,包含对录入的数据进行检查和提示
     */
    private void onSaveClick() {
        // A photo, normally the generated contract image, must exist before validation runs.
        if (mTakedPhotoList.isEmpty()) {
            ToastEx.showLong(TextUtils.getString(R.string.p1426));
            return;
        }
        checkBeforeSave(this::onSaveClick_EnsureSave);
    }

    /**
     * Runs local validation, then the optional remote can-add check using the customer, flag key
     * and both date texts. onNext runs only if both pass, and runs directly when the remote check
     * is disabled.
     */
    private void checkBeforeSave(Runnable onNext) {
        if (checkIsHadError()) {
            return;
        }
        if (WebApi4FeeCanAddNew.isEnable()) {
            WebApi4FeeCanAddNew.execute(mContext,
                    getCustomerId(), mSelectedFeeFlag.getKey(),
                    TextUtils.valueOfNoNull(getTextView(R.id.txvFeeStartDate).getText()),
                    TextUtils.valueOfNoNull(getTextView(R.id.txvFeeEndDate).getText()),
                    error -> MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1072),
                            error.getMessage(), false),
                    new Runnable() {
                        @Override
                        public void run() {
                            onNext.run();
                        }
                    });
        } else {
            onNext.run();
        }
    }

    private void onSaveClick_EnsureSave() {
        // Final yes/no confirmation. Only yes reaches onSave, which itself returns early if the
        // activity is already finishing.
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_save)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1039))/*确定要保存吗?*/
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        onSave();
                    }
                }).create().show();
    }

    protected void onSave() {
        // A second save after finish() finds isFinishing true and returns. isDestroyed exists only
        // from API 17, hence the version check.
        if (isFinishing() || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && isDestroyed())) {
            LogEx.w(TAG, "检测到Activity正在销毁或已经销毁,所以放弃保存,按经验大概率是触发了重复保存!", "finishing=", isFinishing(), "destroyed=", ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && isDestroyed()));
            return;
        }
        try {
            // The header is built first so its TID can serve as the parent key and upload group of
            // every detail row written below.
            MS174_FeeAgreementEntity ms174FeeAgreementEntity = onSave_getMS174_FeeAgreementEntity();
            if (CM01_LesseeCM.isNeedShowHandwritingAtFee()) {
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(ms174FeeAgreementEntity.getCusBossSignature())) {
                    SyncTaskManager.createUploadImage(ms174FeeAgreementEntity.getTID(), ms174FeeAgreementEntity.getCusBossSignature());
                }
            }
            // Child rows are saved and queued before the header itself, and each upload task is
            // grouped under the agreement TID.
            onSave_TS69(ms174FeeAgreementEntity);
            onSave_RS140_List(ms174FeeAgreementEntity);


            onSave_getTs68_List(ms174FeeAgreementEntity);
            onSave_getTs70_List(ms174FeeAgreementEntity);
            onSave_getTs71_List(ms174FeeAgreementEntity);

            // The header is saved and queued last, then the data upload service starts. The image
            // service starts only when photos or a signature exist.
            new MS174_FeeAgreementEntity.DAO(FeeAddActivity.this).save(ms174FeeAgreementEntity);
            SyncTaskManager.createUploadData(ms174FeeAgreementEntity.getTID(),
                    "MS174_FeeAgreement", ms174FeeAgreementEntity.getTID());
            SyncService.startUploadDataService(mContext, "FeeAgreement", ms174FeeAgreementEntity.getTID());
            if ((mTakedPhotoList.size() > 0) || TextUtils.isNotEmptyAndNotOnlyWhiteSpace(ms174FeeAgreementEntity.getCusBossSignature())) {
                SyncService.startUploadImageService(mContext, "FeeAgreementPhoto", ms174FeeAgreementEntity.getTID());
            }
            ToastEx.showLong(TextUtils.getString(R.string.info_work_save_finished));
            // The result is set to OK and this screen finishes before the view screen for the new
            // agreement is opened for the same work type.
            setResult(RESULT_OK);
            finish();
            FeeInitFactory.startViewActivity(mContext, getWorkTypeKey(), ms174FeeAgreementEntity.getTID());
        } catch (Exception e) {
            LogEx.e(TAG, "onSave", e);
            MessageUtils.showErrorMessageBox(this,
                    TextUtils.getString(R.string.h1017),
                    TextUtils.getString(R.string.h1178) + (e.getMessage()), false);
        }
    }

    /**
     * Links the agreement to the selected block and its PinXiangID, reusing the agreement TID as
     * the row's own TID. The row is skipped with a warning when no block ID is known.
     */
    private void onSave_RS140_List(MS174_FeeAgreementEntity ms174FeeAgreementEntity) {
        if (mSelectedCustomerBlockInfo == null || TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedCustomerBlockInfo.getBlockID())) {
            LogEx.w(TAG, "onSave_RS140_List", "未保存此表数据因为selectedBlockId为空");
            return;
        }
        RS140_FeeBlockEntity rs140FeeBlockEntity = new RS140_FeeBlockEntity();
        rs140FeeBlockEntity.setTID(ms174FeeAgreementEntity.getTID());
        rs140FeeBlockEntity.setIsDelete("0");
        rs140FeeBlockEntity.setFeeAgreementID(ms174FeeAgreementEntity.getTID());
        rs140FeeBlockEntity.setBlockID(mSelectedCustomerBlockInfo.getBlockID());
        rs140FeeBlockEntity.setPinXiangID(mSelectedCustomerBlockInfo.getPinXiangID());
        new RS140_FeeBlockEntity.DAO(FeeAddActivity.this).save(rs140FeeBlockEntity);
        SyncTaskManager.createUploadData(ms174FeeAgreementEntity.getTID(), "RS140_FeeBlock", rs140FeeBlockEntity.getTID());
    }

    /**
     * Writes one payment row that names the dealer; the amounts and payment config stay null. It
     * is skipped with a warning when no dealer is known, which validation already rules out on the
     * normal path.
     */
    private void onSave_TS69(MS174_FeeAgreementEntity ms174FeeAgreementEntity) throws Exception {
        if (mSelectedCustomerBlockInfo == null || TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedCustomerBlockInfo.getDealerID())) {
            LogEx.w(TAG, "onSave_TS69", "未保存此表数据因为mSelectedCustomerBlockInfo 为空", JsonUtils.toJson(mSelectedCustomerBlockInfo));
            return;
        }
        TS69_FeePaymentDtlEntity feePaymentDtlEntity = new TS69_FeePaymentDtlEntity();
        // Detail rows get fresh random UUIDs; only the block row reuses the agreement TID.
        feePaymentDtlEntity.setTID(RandomUtils.getRrandomUUID());
        feePaymentDtlEntity.setIsDelete("0");
        feePaymentDtlEntity.setFeeAgreementID(ms174FeeAgreementEntity.getTID());
        feePaymentDtlEntity.setDealerID(mSelectedCustomerBlockInfo == null ? null : mSelectedCustomerBlockInfo.getDealerID());
        feePaymentDtlEntity.setDealerAmount(null);
        feePaymentDtlEntity.setSelfAmount(null);
        feePaymentDtlEntity.setSelfAmountAfter(null);
        feePaymentDtlEntity.setFeePaymentConfigID(null);
        new TS69_FeePaymentDtlEntity.DAO(FeeAddActivity.this).save(feePaymentDtlEntity);
        SyncTaskManager.createUploadData(ms174FeeAgreementEntity.getTID(), "TS69_FeePaymentDtl", feePaymentDtlEntity.getTID());
    }

    /**
     * Fills the header from the login, the customer and the form. FeeStatus is the first code for
     * paper customers and the second otherwise, and the amount, signature and scoring fields are
     * left null. Date parse failures propagate as ParseException to onSave's catch.
     */
    private MS174_FeeAgreementEntity onSave_getMS174_FeeAgreementEntity() throws ParseException {
        MS174_FeeAgreementEntity ms174FeeAgreementEntity = new MS174_FeeAgreementEntity();
        ms174FeeAgreementEntity.setTID(RandomUtils.getRrandomUUID());
        ms174FeeAgreementEntity.setIsDelete("0");
        ms174FeeAgreementEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms174FeeAgreementEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms174FeeAgreementEntity.setMakerAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms174FeeAgreementEntity.setMakerPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms174FeeAgreementEntity.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        ms174FeeAgreementEntity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        ms174FeeAgreementEntity.setCustomerID(getCustomerId());
        ms174FeeAgreementEntity.setCusBossPhone(TextUtils.valueOfNoNull(getTextView(R.id.edtPhone).getText()));
        ms174FeeAgreementEntity.setFeeStatus(mIsPaperFeeCustomer ? "01" : "02");
        ms174FeeAgreementEntity.setFeeNumber(TextUtils.valueOfNoNull(getTextView(R.id.edtFeeNumber).getText()));
        ms174FeeAgreementEntity.setSingDate(getDBDate(R.id.txvFeeSignDate));
        ms174FeeAgreementEntity.setStartDate(getDBDate(R.id.txvFeeStartDate));
        ms174FeeAgreementEntity.setEndDate(getDBDate(R.id.txvFeeEndDate));
        ms174FeeAgreementEntity.setFeeFlagKey(mSelectedFeeFlag.getKey());
        ms174FeeAgreementEntity.setPayType(null);
        ms174FeeAgreementEntity.setCusBossSignature(null);
        ms174FeeAgreementEntity.setAmount(null);
        ms174FeeAgreementEntity.setSingleAmount(null);
        ms174FeeAgreementEntity.setActivityName(TextUtils.valueOfNoNull(getTextView(R.id.edtFeeName).getText()));
        ms174FeeAgreementEntity.setRemark(TextUtils.valueOfNoNull(getTextView(R.id.edtRemark).getText()));
        // The minimum score is stored as the text in the box, which may be the computed default or
        // a value typed by hand within the validated range.
        ms174FeeAgreementEntity.setFeeMinScore(TextUtils.valueOfNoNull(getTextView(R.id.edtSmallCount).getText()));
        ms174FeeAgreementEntity.setFeeRemark(TextUtils.valueOfNoNull(getTextView(R.id.tv_remark).getText()));
        ms174FeeAgreementEntity.setTargetSocre(null);
        ms174FeeAgreementEntity.setFeeLevelID(null);
        ms174FeeAgreementEntity.setFeePaymentConfigID(null);
        ms174FeeAgreementEntity.setFactEndDate(null);
        ms174FeeAgreementEntity.setFactTargetSocre(null);
        return ms174FeeAgreementEntity;
    }

    /**
     * Turns a yyyy-MM-dd view text into the DB form yyyy-MM-dd HH:mm:ss SSS. Blank or malformed
     * text throws ParseException, which every caller here catches.
     */
    protected String getDBDate(int resId) throws ParseException {
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",
                DateTimeUtils.parse("yyyy-MM-dd", getTextView(resId).getText()));
    }

    /**
     * Writes one detail row per selected fee item with a positive count, storing the count text
     * exactly as typed. Items with zero or blank counts are skipped.
     */
    private void onSave_getTs68_List(MS174_FeeAgreementEntity ms174FeeAgreementEntity) throws Exception {
        String feeItemId;
        TS68_FeeAgreementDtlEntity TS68_FeeAgreementDtlEntity;
        TS68_FeeAgreementDtlEntity.DAO ts68Dao = new TS68_FeeAgreementDtlEntity.DAO(FeeAddActivity.this);

        MS175_FeeItemEntity ms175FeeItemEntity;

        for (NLevelRecyclerTreeView.NLevelTreeNode feeItemTreeNode : mSelectedFeeItemList) {
            ms175FeeItemEntity = (MS175_FeeItemEntity) feeItemTreeNode.getTag();
            feeItemId = ms175FeeItemEntity.getTID();
            if (Utils.obj2double(mFeeItemIdAndCountValueMap.get(feeItemId), 0.0) <= 0.0) {
                continue;
            }

            TS68_FeeAgreementDtlEntity = new TS68_FeeAgreementDtlEntity();
            TS68_FeeAgreementDtlEntity.setTID(RandomUtils.getRrandomUUID());
            TS68_FeeAgreementDtlEntity.setIsDelete("0");
            TS68_FeeAgreementDtlEntity.setFeeAgreementID(ms174FeeAgreementEntity.getTID());
            TS68_FeeAgreementDtlEntity.setFeeItemID(feeItemId);
            TS68_FeeAgreementDtlEntity.setCount(mFeeItemIdAndCountValueMap.get(feeItemId));
            TS68_FeeAgreementDtlEntity.setUnitScore(null);
            TS68_FeeAgreementDtlEntity.setTargetSocre(null);
            TS68_FeeAgreementDtlEntity.setIsUnqualified(null);
            TS68_FeeAgreementDtlEntity.setSingleAmount(null);

            ts68Dao.save(TS68_FeeAgreementDtlEntity);
            SyncTaskManager.createUploadData(ms174FeeAgreementEntity.getTID(), "TS68_FeeAgreementDtl", TS68_FeeAgreementDtlEntity.getTID());
        }
    }

    /**
     * Writes one exchange row per selected product. The amount is price times count, with missing
     * values taken as 0.0; for example, price 4 and count 2.5 give 10. The price is formatted
     * before it is multiplied, so the amount uses the formatted value.
     */
    private void onSave_getTs70_List(MS174_FeeAgreementEntity ms174FeeAgreementEntity) throws Exception {
        MS177_FeeProductEntity item;
        TS70_FeeExChangeDtlEntity TS70_FeeExChangeDtlEntity;
        TS70_FeeExChangeDtlEntity.DAO ts70Dao = new TS70_FeeExChangeDtlEntity.DAO(mContext);
        String countValue;
        for (NLevelRecyclerTreeView.NLevelTreeNode itemNode : mSelectedDuiXianProductList) {
            item = (MS177_FeeProductEntity) itemNode.getTag();
            countValue = mSelectedDuiXianProductTidAndCountValueMap.get(item.getTID());

            TS70_FeeExChangeDtlEntity = new TS70_FeeExChangeDtlEntity();
            TS70_FeeExChangeDtlEntity.setTID(RandomUtils.getRrandomUUID());
            TS70_FeeExChangeDtlEntity.setIsDelete("0");
            TS70_FeeExChangeDtlEntity.setFeeAgreementID(ms174FeeAgreementEntity.getTID());
            TS70_FeeExChangeDtlEntity.setFeeItemID(null);
            TS70_FeeExChangeDtlEntity.setFeeProductID(item.getTID());
            TS70_FeeExChangeDtlEntity.setProductName(item.getProductName());
            TS70_FeeExChangeDtlEntity.setPrice(NumberFormatUtils.getPrice(item.getPrice()));
            TS70_FeeExChangeDtlEntity.setCount(countValue);
            TS70_FeeExChangeDtlEntity.setAmount(NumberFormatUtils.getPrice(Utils.obj2BigDecimal(TS70_FeeExChangeDtlEntity.getPrice(), 0.0).multiply(Utils.obj2BigDecimal(TS70_FeeExChangeDtlEntity.getCount(), 0.0))));
            TS70_FeeExChangeDtlEntity.setMonthID(null);

            ts70Dao.save(TS70_FeeExChangeDtlEntity);
            SyncTaskManager.createUploadData(ms174FeeAgreementEntity.getTID(), "TS70_FeeExChangeDtl", TS70_FeeExChangeDtlEntity.getTID());
        }
    }

    /**
     * Writes one picture row per photo, with the sequence starting at 1 in list order. Each row is
     * also queued as an image upload by its stored path.
     */
    private void onSave_getTs71_List(MS174_FeeAgreementEntity ms174FeeAgreementEntity) throws Exception {
        TS71_FeeAgreementPicEntity TS71_FeeAgreementPicEntity;
        TS71_FeeAgreementPicEntity.Dao ts71Dao = new TS71_FeeAgreementPicEntity.Dao(this);

        int sequence = 1;
        for (PhotoPanelEntity item : mTakedPhotoList) {
            TS71_FeeAgreementPicEntity = new TS71_FeeAgreementPicEntity();
            TS71_FeeAgreementPicEntity.setTID(RandomUtils.getRrandomUUID());
            TS71_FeeAgreementPicEntity.setFeeAgreementID(ms174FeeAgreementEntity.getTID());
            TS71_FeeAgreementPicEntity.setIsDelete("0");
            TS71_FeeAgreementPicEntity.setPhotoURL(item.getOriginalPath4save());
            TS71_FeeAgreementPicEntity.setSequence("" + (sequence));

            ts71Dao.save(TS71_FeeAgreementPicEntity);
            SyncTaskManager.createUploadImage(ms174FeeAgreementEntity.getTID(), TS71_FeeAgreementPicEntity.getPhotoURL());
            SyncTaskManager.createUploadData(ms174FeeAgreementEntity.getTID(), "TS71_FeeAgreementPic", TS71_FeeAgreementPicEntity.getTID());
            ++sequence;
        }
    }

    /**
     * Recomputes the total as the sum of count times price over selected products, with missing
     * values taken as 0. For example, counts 2 and 1.5 at prices 3 and 4 give 12.
     */
    private void refreshTotalAmount() {
        BigDecimal totalAmount = BigDecimal.ZERO;
        MS177_FeeProductEntity item;
        String countValue;
        for (NLevelRecyclerTreeView.NLevelTreeNode itemNode : mSelectedDuiXianProductList) {
            item = (MS177_FeeProductEntity) itemNode.getTag();
            countValue = mSelectedDuiXianProductTidAndCountValueMap.get(item.getTID());
            BigDecimal singleAmount = Utils.obj2BigDecimal(countValue, 0.0).multiply(Utils.obj2BigDecimal(item.getPrice(), 0.0));
            totalAmount = totalAmount.add(singleAmount);
        }
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(totalAmount));
    }

    /**
     * Opens the fee-item picker only when the dates and flag pass checkFeeFlagIsValid. The dialog
     * shows the name, then the number and remark on their own lines when present, and matches
     * earlier choices by node ID.
     */
    private void onFeeSelectItemClick() {
        if (!checkFeeFlagIsValid()) {
            return;
        }
        if (mSelectedFeeFlag == null) {
            return;
        }
        MessageUtils.showMultiChoiceListDialog(mContext, "请选择陈列项目", getFeeItemList(mSelectedFeeFlag), mSelectedFeeItemList,
                new MessageUtils.OnItemDisplayListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                    @Override
                    public CharSequence onItemDisplay(@NonNull NLevelRecyclerTreeView.NLevelTreeNode item) {
                        MS175_FeeItemEntity ms175FeeItemEntity = (MS175_FeeItemEntity) item.getTag();
                        StringBuilder sb = new StringBuilder(ms175FeeItemEntity.getFeeItemName());
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(ms175FeeItemEntity.getFeeItemNumber())) {
                            sb.append("\n").append(ms175FeeItemEntity.getFeeItemNumber());
                        }
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(ms175FeeItemEntity.getRemark())) {
                            sb.append("\n").append(ms175FeeItemEntity.getRemark());
                        }
                        return sb.toString();
                    }
                }, new MessageUtils.OnItemEqualsListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                    @Override
                    public boolean equals(@NonNull NLevelRecyclerTreeView.NLevelTreeNode item1, @NonNull NLevelRecyclerTreeView.NLevelTreeNode item2) {
                        return android.text.TextUtils.equals(item1.getID(), item2.getID());
                    }
                }, new MessageUtils.OnMultiItemsSelectedListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                    @Override
                    public void OnMultiItemsSelected(@Nullable List<NLevelRecyclerTreeView.NLevelTreeNode> selectedItems) {
                        // The new choice replaces the old one. refreshTotalAmount reads only
                        // exchange products, so fee-item changes do not alter the total.
                        mSelectedFeeItemList.clear();
                        if (selectedItems != null && selectedItems.size() > 0) {
                            mSelectedFeeItemList.addAll(selectedItems);
                        }

                        mAdapterFeiYongXingShi.refresh();
                        refreshTotalAmount();
                    }
                });
    }

    /**
     * Caches the fee-item nodes for the first flag it is called with and returns that cache for
     * any later argument, until initView_onFeeFlagClick sets it back to null. A null or empty DAO
     * result is cached as an empty list.
     */
    protected List<NLevelRecyclerTreeView.NLevelTreeNode> getFeeItemList(@NonNull KeyValueEntity feeFlagKeyAndValue) {
        if (mFeeItemEntityList != null) {
            return mFeeItemEntityList;
        }
        List<MS175_FeeItemEntity> list = new MS175_FeeItemEntity.DAO(FeeAddActivity.this)
                .getListByFeeTagKey(feeFlagKeyAndValue.getKey());
        if (list == null || list.size() <= 0) {
            mFeeItemEntityList = new ArrayList<>();
        } else {
            mFeeItemEntityList = new ArrayList<>(list.size());
            for (MS175_FeeItemEntity item : list) {
                mFeeItemEntityList.add(item.getTreeNode());
            }
        }
        LogEx.i(TAG, "getFeeItemList=", mFeeItemEntityList.size(), "FeeFlag=", mSelectedFeeFlag);
        return mFeeItemEntityList;
    }

    /**
     * 选择费用标签
     */
    private void initView_onFeeFlagClick() {
        // A block and a customer channel must both exist before flags are offered.
        if (mSelectedCustomerBlockInfo == null) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1512));
            return;
        }
        if (getCustomerChannel() == null) {
            ToastEx.makeTextAndShowLong("获取不到门店渠道信息");
            return;
        }
        MessageUtils.showSingleChoiceListDialog(mContext, "陈列标签", initView_onFeeFlagClick_getFeeFlagList(), mSelectedFeeFlag,
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                        return item1.getKey().equals(item2.getKey());
                    }
                }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                        // A null choice clears the flag and its label; checkFeeFlagIsValid then
                        // fails, leaving the product rows as they are.
                        mSelectedFeeFlag = selectedItem;
                        getTextView(R.id.txvFeeFlag).setText(mSelectedFeeFlag == null ? "" : mSelectedFeeFlag.getValue());
                        // When the new flag is valid, the product cache is dropped and every
                        // product of this flag is preselected. When it is invalid, the product
                        // rows keep their previous content.
                        if (checkFeeFlagIsValid()) {
                            mMS177_FeeProductEntityList = null;
                            mSelectedDuiXianProductList.clear();
                            if ((getDuiXianProductItemList(mSelectedFeeFlag) != null) && (getDuiXianProductItemList(mSelectedFeeFlag).size() > 0)) {
                                mSelectedDuiXianProductList.addAll(getDuiXianProductItemList(mSelectedFeeFlag));
                            }
                            if (mAdapterDuiXianProduct != null) {
                                mAdapterDuiXianProduct.refresh();
                            }
                        }
                        // Fee items are always cleared, so any flag change discards the previous
                        // item choice, while their typed counts stay in the map.
                        mFeeItemEntityList = null;
                        mSelectedFeeItemList.clear();
                        mAdapterFeiYongXingShi.refresh();
                        refreshTotalAmount();
                    }
                });
    }

    @NonNull
    private List<KeyValueEntity> initView_onFeeFlagClick_getFeeFlagList() {
        List<KeyValueEntity> result;
        // For work type "04" with a non-local customer, flags come from the selected block instead
        // of the database, still limited by channel. Without a block, the list is empty.
        if (isFromWorkTypeKey_04_检核 && !isLocalCustomer) {
            if (mSelectedCustomerBlockInfo == null) {
                LogEx.w(TAG, "mSelectedCustomerBlockInfo=null");
                return new ArrayList<>();
            } else {
                LogEx.w(TAG, "mSelectedCustomerBlockInfo.FeeTagKeys=", mSelectedCustomerBlockInfo.getFeeTagKeys());
                return initView_onFeeFlagClick_getFeeFlagList_LimitByChannel(mSelectedCustomerBlockInfo.getFeeTagKeyValueEntityList());
            }
        }
        // 只取当前账号所在片区的品项所关联的陈列标签
        result = DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs("SELECT LK.[Key],\n       LK.Value\nFROM SCM04_LesseeKey AS LK\n         inner join MS01_Account m\n                    on m.IsDelete = 0\n                        and m.IsEnabled = 1\n         inner join rs124_block_account a\n                    ON a.IsDelete = 0\n                        and a.AccountID = m.TID\n         inner join ms320_block b\n                    on b.IsDelete = 0\n                        and b.TID = a.BlockID\n         inner join rs139_pinxiang_feetag c\n                    on c.IsDelete = 0\n                        and c.PinXiangID = b.PinXiangID\n                        AND c.FeeTagKey = LK.[Key]\nWHERE LK.CodeCategory = ?2\n  AND LK.IsEnabled = 1\n  AND (LK.ShowType IS NULL OR LK.ShowType = 1)\n  AND LK.IsDelete = 0\n  AND LK.LanguageKey = ?1\nORDER BY CAST(LK.[Order] AS INTEGER) ASC;",
                new String[]{VSfaConfig.getLanguageCode(), "C267"}));

        // The query keeps enabled, non-deleted category C267 keys in the current language, with
        // ShowType null or 1, that are linked through rs139 to the PinXiangID of a block assigned
        // to an enabled account, ordered numerically by Order. If that yields nothing and
        // EnabledRs139PinXiangFeeTag converts to 0, every C267 key is used instead.
        if (result.isEmpty() && Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("EnabledRs139PinXiangFeeTag")) == 0) {
            LogEx.w(TAG, "居然没有配置片区的关系.默认显示全部.");
            result = SCM04_LesseeKey.getKeyValueEntityList("C267");
        }
        return initView_onFeeFlagClick_getFeeFlagList_LimitByChannel(result);
    }

    /**
     * Keeps only flags whose key RS289 lists for the customer's channel, preserving the input
     * order. A channel with no listed keys yields an empty list whatever the input is.
     */
    private List<KeyValueEntity> initView_onFeeFlagClick_getFeeFlagList_LimitByChannel(final List<KeyValueEntity> list) {
        String channelKey = getChannelKeyAndName().getKey();
        List<String> feeTagKeyList = RS289_FeeTag_CusChannelEntity.DAO.getFeeTagKeyListByChannelKey(channelKey);
        if (feeTagKeyList.isEmpty()) {
            return new ArrayList<>();
        }
        List<KeyValueEntity> newList = new ArrayList<>();
        for (KeyValueEntity item : list) {
            if (feeTagKeyList.contains(item.getKey())) {
                newList.add(item);
            }
        }
        LogEx.d(TAG, "old=", list.size(), "new=", newList.size(), "feeTagKeyList=", feeTagKeyList.size());
        return newList;
    }

    /**
     * Returns true only when both dates are set, a flag is chosen, the dates fit the flag, and the
     * DAO finds no conflicting fee IDs for this customer, date range and flag key. Each failure
     * shows its own message and returns false, and so does any exception.
     */
    private boolean checkFeeFlagIsValid() {
        try {
            // ==== 1.判断起始日期和结束日期是否已经选择
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeStartDate).getText())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1510));
                return false;
            }
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeEndDate).getText())) {
                ToastEx.showLong(TextUtils.getString(R.string.p1517));
                return false;
            }
            // ==== 2.判断费用标签是否为空
            if (mSelectedFeeFlag == null) {
                ToastEx.show(TextUtils.getString(R.string.p1504));
                return false;
            }
            // ==== 3.判断费用标签是否在有效期内
            if (checkDateIsHadError(mSelectedFeeFlag)) {
                return false;
            }
            // ==== 4.判断费用标签是否存在项目Item的有效期冲突
            final List<String> theSameFeeFlagItemFeeIdList = getTheSameFeeFlagItemFeeIdListInValidDate();
            if (theSameFeeFlagItemFeeIdList.size() > 0) {
                // Conflicting IDs are turned into flag names and listed in an HTML message that
                // asks for new dates.
                Map<String, String> map = MS175_FeeItemEntity.DAO.getSameFeeFlagKeyAndNameMapByFeeIdList(theSameFeeFlagItemFeeIdList);
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    sb.append("<font color=\"#787878\">重复的陈列标签:</font>");
                    sb.append("<font color=\"#323232\">");
                    sb.append(entry.getValue());
                    sb.append("</font><br/>");
                }
                sb.append("<br/><font color=\"#323232\">请重新选择日期</font>");
                MessageUtils.showOkMessageBox(mActivity, TextUtils.getString(R.string.h1095), Html.fromHtml(sb.toString()));

                return false;

            }
            return true;
        } catch (Exception e) {
            LogEx.e(TAG, "checkFeeFlagIsValid", e);
            MessageUtils.showErrorMessageBox(this,
                    TextUtils.getString(R.string.h1106),
                    TextUtils.getString(R.string.h1178) + (e.getMessage()), false);
            return false;
        }
    }

    @NonNull
    protected List<String> getTheSameFeeFlagItemFeeIdListInValidDate() throws ParseException {
        return MS175_FeeItemEntity.DAO.getTheSameFeeFlagItemFeeIdListInValidDateForJMLMP(getCustomerId(),
                getDBDate(R.id.txvFeeStartDate), getDBDate(R.id.txvFeeEndDate), mSelectedFeeFlag.getKey());
    }

    @Nullable
    protected String getWorkTypeKey() {
        return getIntent().getStringExtra("WorkTypeKey");
    }

    /**
     * An end date before the start date is an error. So is an end after the flag's maximum
     * effective date from TS290, when one exists, and that limit is shown as a date. A parse
     * failure also counts as an error.
     */
    private boolean checkDateIsHadError(KeyValueEntity FeeFlagKeyAndValue) {
        try {
            Calendar calStart = VSfaInnerClock.getCurrentCalendar();
            // getDBDate's string is parsed back into a Date so that both ends compare as calendars
            // with the same time part.
            calStart.setTime(VSfaInnerClock.parseDBDateTimeAsDate(getDBDate(R.id.txvFeeStartDate)));

            Calendar calEnd = VSfaInnerClock.getCurrentCalendar();
            calEnd.setTime(VSfaInnerClock.parseDBDateTimeAsDate(getDBDate(R.id.txvFeeEndDate)));

            if (calEnd.before(calStart)) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1452));
                return true;
            }

            Calendar maxEffectDateByFlag = TS290_FeeTagAttrEntity.DAO.getMaxEffectDateByFlag(FeeFlagKeyAndValue.getKey());
            if (maxEffectDateByFlag != null && calEnd.after(maxEffectDateByFlag)) {
                MessageUtils.showOkMessageBox(mContext, "", TextUtils.getString(R.string.h1126) + DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", maxEffectDateByFlag));
                return true;
            }

            return false;
        } catch (ParseException e) {
            LogEx.w(this.getClass().getSimpleName(), "checkDateIsHadError日期检查出现未知异常", e);
            ToastEx.makeTextAndShowLong("日期检查出现未知异常:" + e.getMessage());
            return true;
        }
    }

    protected KeyValueEntity getCustomerChannel() {
        if (mCustomerChannel == null) {
            // Cached only when the lookup returns a value; a null result is looked up again on the
            // next call.
            mCustomerChannel = CustomerEntity.CustomerDao.getChannelKeyAndNameByCustomerId(getCustomerId());
        }
        return mCustomerChannel;
    }

    @Nullable
    public KeyValueEntity getChannelKeyAndName() {
        if (mChannelKeyAndName == null) {
            // Cached only when non-null, so a missing channel is looked up again on the next call
            // and logged each time.
            mChannelKeyAndName = CustomerEntity.CustomerDao.getChannelKeyAndNameByCustomerId(getCustomerId());
            LogEx.i(TAG, "ChannelKeyAndName=", JsonUtils.toJson(mChannelKeyAndName));
        }
        return mChannelKeyAndName;
    }

    /**
     * Blocks available to non-local customers, read from a fresh
     * FeeManager.CustomerBlockInfoTempState on each call.
     */
    @NonNull
    protected List<FeeManager.CustomerBlockInfo> initView_Block_getBlockListFromApi() {
        return new FeeManager.CustomerBlockInfoTempState().getCustomerBlockInfoList();
    }

    /**
     * Shows the current block and lets only non-local customers choose another. The list shows
     * PinXiangName, block, person and dealer, and matches choices by BlockID. A null choice is
     * ignored, and a block with no dealer is rejected with an error box.
     */
    private void initView_Block() {
        getTextView(R.id.txvBlock).setText(mSelectedCustomerBlockInfo == null ? null : mSelectedCustomerBlockInfo.getBlockName());
        getTextView(R.id.txvBlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLocalCustomer) {
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1468));
                    return;
                }
                MessageUtils.showSingleChoiceListDialog(mActivity,
                        TextUtils.getString(R.string.info_choose), initView_Block_getBlockListFromApi(), mSelectedCustomerBlockInfo,
                        new MessageUtils.OnItemDisplayListener<FeeManager.CustomerBlockInfo>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull FeeManager.CustomerBlockInfo item) {
                                return Html.fromHtml(
                                        String.format("<font color=\"#323232\">[%4$s]%1$s</font><br/><br/><font color=\"#787878\">负责人: %2$s</font><br/><br/><font color=\"#787878\">经销商: %3$s</font>", item.getBlockName(), item.getPersonName(), item.getDealerName(), item.getPinXiangName()));
                            }
                        }, new MessageUtils.OnItemEqualsListener<FeeManager.CustomerBlockInfo>() {
                            @Override
                            public boolean equals(@NonNull FeeManager.CustomerBlockInfo item1, @NonNull FeeManager.CustomerBlockInfo item2) {
                                return item1.getBlockID().equals(item2.getBlockID());
                            }
                        }, new MessageUtils.OnSingleItemsSelectedListener<FeeManager.CustomerBlockInfo>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable FeeManager.CustomerBlockInfo selectedItem) {
                                if (selectedItem == null) {
                                    return;
                                }
                                if (TextUtils.isEmptyOrOnlyWhiteSpace(selectedItem.getDealerID())) {
                                    MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1086), TextUtils.getString(R.string.p1617), true);
                                    return;
                                }
                                mSelectedCustomerBlockInfo = selectedItem;
                                getTextView(R.id.txvBlock).setText(selectedItem.getBlockName());
                            }
                        });
            }
        });
    }

    /**
     * Plain date picker for the sign and end dates. It writes the picked yyyy-MM-dd text with no
     * range check and leaves the other fields untouched.
     */
    private void showDateTimePicker(View v) {
        new DateTimePicker2(this, new DateTimePicker2.OnDateTimePickedListener() {
            @Override
            public void onDateTimePicked(Calendar cal, String dateTimeStr) {
                ((TextView) v).setText(dateTimeStr);
            }
        }).setCalendarStringPattern("yyyy-MM-dd")//设置时间的显示格式
                .setCalendarStringValue(((TextView) v).getText()).setPickerType(DateTimePicker2.DateTimePickerType.Date)
                .show();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the paper-customer flag survives recreation; selections, counts and photos start
        // empty again in the new instance.
        outState.putBoolean("mIsPaperFeeCustomer", mIsPaperFeeCustomer);
    }
}
