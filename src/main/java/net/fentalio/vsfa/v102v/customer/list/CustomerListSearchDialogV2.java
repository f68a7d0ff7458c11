/*
 * Shows a customer-list filter dialog whose choices are collected into a
 * CustomerListSearchOptionsV2 and handed to the caller's InterfaceForDialog when the confirm
 * button is pressed. The caller invokes show(list), which rebuilds the dealer and owner candidates
 * from the given customers and then calls super.show(); onCreate runs initData and then initView,
 * which builds the fixed sections, the sections gated by lessee settings and the sections driven
 * by the customer basic-data config. Every grid section uses InnerAdapter and the one onItemClick
 * handler. Grid and picker selections live in mChoicedMap, keyed by a filter type string, and the
 * adapters read that map back to draw check marks. Radio groups, BU tags and the add-date pickers
 * keep their own fields, which the confirm handler reads alongside the map.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatItemClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v003v.component.TreeDialog4Channel;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v134v.bu.BUManager;
import net.fentalio.vsfa.v134v.bu.BuTagListView;

/**
 * Acts as the item-click listener for every grid, so each grid must carry an InnerAdapter whose
 * type tells onItemClick which selection rule applies.
 */
public class CustomerListSearchDialogV2 extends BaseDialog implements AdapterView.OnItemClickListener {
    protected final Context mContext;

    /**
     * Loaded lazily by getCustomerBasicDataConfigList; each entry's CtlTypeKey or FieldName
     * decides which dynamic filter section initView_DynamicFilterOptions enables.
     */
    protected List<CM11_BasiceDataConfigEntity> mCustomerBasicDataConfigList;
    /**
     * Working dealer list for the current show(); show() sets it to null and it is then rebuilt
     * from mDealerListInLocal plus the dealers of the passed customers.
     */
    private List<KeyValueEntity> mDealerList;

    /**
     * Longest dealer display name seen so far; together with the dealer count it decides whether
     * dealers are picked in a grid or through a multi-choice dialog. More than 9 dealers, or a
     * name longer than 6 characters, selects the dialog.
     */
    private int mDealerNameMaxLength;
    /**
     * Dealers read from the local database once per dialog instance and reused as the seed of
     * every rebuilt mDealerList.
     */
    private List<KeyValueEntity> mDealerListInLocal;

    /**
     * Source-only annotation used as a holder of filter type constants; the constants serve as
     * keys of mChoicedMap and as the type tags of InnerAdapter.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SearchType {
        String NO_VISIT_COUNT = "NoVisitCount";
        String MARK = "F12";
        String OWNER = "Owner";
        String FEE_ONLY = "FeeOnly";
        String BuTag = "BuTag";
    }

    /**
     * Selected BU tags, each stored as the BU key immediately followed by the tag id; toggled by
     * the BuTagListView callbacks and passed as-is to the search options.
     */
    private final List<String> mSelectedBuKeyAndTagIdList = new ArrayList<>();
    private BuTagListView mBuTagListView;

    /**
     * Selections per filter type key (SearchType constants or config keys such as CusQD, CusLX,
     * DealerLX and CusJXS); a missing key or an empty list means nothing is chosen for that
     * filter.
     */
    private final Map<String, List<KeyValueEntity>>
            mChoicedMap = new HashMap<>();

    /**
     * Distinct person-in-charge names collected by show() from the passed customers, used to build
     * the owner grid.
     */
    private final List<String> mOwerList = new ArrayList<>();
    /**
     * True while the no-visit radio button is checked; controls the day label suffix and is passed
     * to the options as the no-visit-day mode.
     */
    private boolean mIsUnVisitMode = true;

    /**
     * Fee-check filter set by its radio group: -1 all, 1 with fee checks, 0 without.
     */
    private int mFeeCheckCount = -1;
    /**
     * Valid-customer filter set by its radio group: -1 all, 1 valid, 0 invalid.
     */
    private int mValidState = -1;

    @Nullable
    private InnerAdapter mInnerAdapter_visit;

    @Nullable
    private InnerAdapter mInnerAdapter_type;

    @Nullable
    private InnerAdapter mInnerAdapter_Fee;

    @Nullable
    private InnerAdapter mInnerAdapter_Owner;

    @Nullable
    private InnerAdapter mInnerAdapter_mark;

    @Nullable
    private InnerAdapter mInnerAdapter_channel;
    @Nullable
    private InnerAdapter mInnerAdapter_dealer;
    /**
     * Text row that opens the multi-choice dealer dialog; hidden when the dealer section uses the
     * grid instead.
     */
    private TextView txvDealerSelected;
    /**
     * Channel tree picker text; stays null unless the channel list has nested nodes.
     */
    private TextView tvCustomerChannel;

    /**
     * Grid adapter whose check state is derived from mChoicedMap under its type key, so changing
     * the map and calling refresh is enough to redraw the selection.
     */
    private class InnerAdapter extends BaseAdapterEx3<KeyValueEntity> {
        private final String mType;

        public InnerAdapter(Context context, List<KeyValueEntity> items, String type) {
            super(context, R.layout.search_customer_dialog_item, items);
            mType = type;
        }

        public String getType() {
            return mType;
        }

        @Override
        public void convertView(@NonNull ViewHolder vh, @NonNull KeyValueEntity item) {
            // Check state is recomputed from the shared map on every bind rather than kept in the
            // view, so recycled cells do not carry a stale check.
            List<KeyValueEntity> choiceItems = mChoicedMap.get(mType);
            CheckedTextView convertView = ((CheckedTextView) vh.convertView);
            convertView.setText(item.getValue());
            convertView.setChecked((choiceItems != null && choiceItems.contains(item)));
        }
    }

    /**
     * Receives the built search options when the confirm button is pressed; the dialog dismisses
     * itself right after the call.
     */
    public interface InterfaceForDialog {
         void onSure(CustomerListSearchOptionsV2 customerListSearchOptionsV2);
    }

    private final InterfaceForDialog mInterfaceForDialog;

    public CustomerListSearchDialogV2(Context context, InterfaceForDialog interfaceForDialog) {
        super(context);
        this.mContext = context;
        this.mInterfaceForDialog = interfaceForDialog;
    }

    /**
     * Wraps each string as a KeyValueEntity whose key and value are both that string, e.g. owner
     * name A becomes (A, A); null or empty input yields an empty list.
     */
    private List<KeyValueEntity> convertStringList2KeyValueList(List<String> strings) {
        List<KeyValueEntity> result = new ArrayList<>();
        if (strings != null && strings.size() > 0) {
            for (String str : strings) {
                result.add(new KeyValueEntity(str, str));
            }
        }
        return result;
    }

    /**
     * Reads the customer basic-data config on first use and caches it for the lifetime of the
     * dialog.
     */
    public List<CM11_BasiceDataConfigEntity> getCustomerBasicDataConfigList() {
        if (mCustomerBasicDataConfigList == null) {
            mCustomerBasicDataConfigList = new CM11_BasiceDataConfigEntity.DAO(mContext).getBaseDataConfig4Customer();
        }
        return mCustomerBasicDataConfigList;
    }

    /**
     * Returns the current dealer list, creating it as a fresh copy of the locally stored dealers
     * after show() has cleared it; the copy lets show() append customer dealers without altering
     * mDealerListInLocal. The local list is read once, and the longest name is measured at that
     * time.
     */
    public List<KeyValueEntity> getDealerList() {
        if (mDealerList == null) {
            if (mDealerListInLocal == null) {
                mDealerListInLocal = CustomerEntity.CustomerDao.getAllDealerKeyValueEntityList();
                for (KeyValueEntity dealer : mDealerListInLocal) {
                    mDealerNameMaxLength = Math.max(TextUtils.valueOfNoNull(dealer.getValue()).length(), mDealerNameMaxLength);
                }
            }
            mDealerList = new ArrayList<>();
            mDealerList.addAll(mDealerListInLocal);
        }
        return mDealerList;
    }

    /**
     * Joins the choice values with line breaks for a single text view; each value is prefixed with
     * a newline and the first character is then removed, so [A, B] becomes A, newline, B. Null or
     * empty input gives an empty string.
     */
    @NonNull
    public String getMultiChoiceKeyValueEntity4DisplayString(List<KeyValueEntity> choiceList) {
        if (choiceList == null || choiceList.size() == 0) return "";
        StringBuilder strBuilder = new StringBuilder();
        for (KeyValueEntity choice : choiceList) {
            strBuilder.append("\n");
            strBuilder.append(choice.getValue());
        }
        if (strBuilder.length() > 0) strBuilder.deleteCharAt(0);
        return strBuilder.toString();
    }

    /**
     * Builds the fixed sections (visit days, fee) first, then the sections gated by lessee
     * settings, the config-driven dynamic filters and finally the buttons.
     */
    private void initView() {
        setContentView(R.layout.search_customer_dialog);

        //未拜访
        getView(R.id.button1).setVisibility(CM01_LesseeCM.isEnableCusListSearchByHadVisitMode() ? View.VISIBLE : View.GONE);
        //已拜访
        getView(R.id.button2).setVisibility(CM01_LesseeCM.isEnableCusListSearchByHadVisitMode() ? View.VISIBLE : View.GONE);
        ((RadioGroup)getView(R.id.radioGroup)).setOnCheckedChangeListener((group, checkedId) -> {
            // When the mode changes, the existing day items are relabelled from their key plus the
            // new suffix, e.g. key 7 becomes 7 followed by the no-visit or had-visit text;
            // selections are kept.
            mIsUnVisitMode = checkedId == R.id.button1;
            //日期范围字段
            if(mInnerAdapter_visit != null && mInnerAdapter_visit.getItems() != null){
                String nDayText = TextUtils.getString(mIsUnVisitMode ? R.string.info_n_day_no_visit : R.string.info_n_day_had_visit);
                for (KeyValueEntity item : mInnerAdapter_visit.getItems()) {
                    item.setValue(item.getKey() + nDayText);
                }
                mInnerAdapter_visit.refresh();
            }
        });

        GridView gridView_visit = (GridView) findViewById(R.id.gridview_visit);
        gridView_visit.setVisibility(View.VISIBLE);
        gridView_visit.setOnItemClickListener(new OnNoRepeatItemClickListener(0, this));

        // mIsUnVisitMode still holds its initial true value here, so the first day list is
        // requested for the no-visit mode.
        mInnerAdapter_visit = new InnerAdapter(mContext, CM01_LesseeCM.getUnVisitDateRangeList(mIsUnVisitMode), SearchType.NO_VISIT_COUNT);
        gridView_visit.setAdapter(mInnerAdapter_visit);
        //添加自定义天数
        findViewById(R.id.btnAdd).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                // Offers day counts 1 to 365 as strings, minus those already present as item keys,
                // so the same day cannot be added twice.
                List<String> dayList = new ArrayList<>();
                for (int i = 1; i <= 365; i++) {
                    dayList.add(i + "");
                }
                if (mInnerAdapter_visit.getItems() != null) {
                    for (KeyValueEntity keyValueEntity : mInnerAdapter_visit.getItems()) {
                        dayList.remove(keyValueEntity.getKey());
                    }
                }
                MessageUtils.showSingleChoiceListDialog(mContext, dayList, (value) -> {
                    if (value != null) {
                        // The picked day becomes a new grid item and also the only selected day,
                        // replacing any previous choice, which matches the single-choice rule
                        // onItemClick applies to this type.
                        KeyValueEntity aNewItem = new KeyValueEntity(value, value + TextUtils.getString(mIsUnVisitMode ? R.string.info_n_day_no_visit : R.string.info_n_day_had_visit));
                        if (mInnerAdapter_visit.getItems() != null) {
                            mInnerAdapter_visit.getItems().add(aNewItem);
                        }
                        mChoicedMap.put(SearchType.NO_VISIT_COUNT, new ArrayList<>(Collections.singleton(aNewItem)));
                        mInnerAdapter_visit.refresh();
                    }
                });
            }
        });
        //费用筛选
        final List<KeyValueEntity> feeCheckList = new ArrayList<>();
        // Single-choice fee filter; the confirm handler passes the chosen key all, yes or no to
        // setFeeOption.
        feeCheckList.add(new KeyValueEntity("all", TextUtils.getString(R.string.label_All)));
        feeCheckList.add(new KeyValueEntity("yes", TextUtils.getString(R.string.answer_yes)));
        feeCheckList.add(new KeyValueEntity("no", TextUtils.getString(R.string.answer_no)));

        GridView gridView_fee = (GridView) findViewById(R.id.gridview_fee);
        gridView_fee.setVisibility(View.VISIBLE);
        gridView_fee.setOnItemClickListener(new OnNoRepeatItemClickListener(0, this));

        mInnerAdapter_Fee = new InnerAdapter(mContext, feeCheckList, SearchType.FEE_ONLY);
        gridView_fee.setAdapter(mInnerAdapter_Fee);
        if (CM01_LesseeCM.isEnableShowCustomerListItemValidCustomerMarker()) {
            initView_ValidCustomer();
        }
        if (CM01_LesseeCM.isShowFeeCheckCount()) {
            initView_FeeCheck();
        }
        initView_DynamicFilterOptions();
        // The add-date filter stays hidden unless the main-server setting is true.
        if (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableCusListFilterAddDate", false)) {
            initView_CusAddDate();
        }
        initView_Button();
    }

    /**
     * Wires the cancel, reset and confirm buttons; confirm translates the current selections into
     * a new CustomerListSearchOptionsV2.
     */
    private void initView_Button() {
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetData();
            }
        });
        findViewById(R.id.btnSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> customerTypes = new ArrayList<>();
                List<String> types = new ArrayList<>();
                List<String> marks = new ArrayList<>();
                CustomerListSearchOptionsV2 mCustomerSearch = new CustomerListSearchOptionsV2();
                // Stays empty when no day is chosen, and is passed to setNoVisitDay in either
                // case.
                String noVisitCount = "";

                // Each map key is routed to its target: the single day key, type keys from both
                // CusLX and DealerLX merged into one list, channel keys, dealer ids, the single
                // fee key, owner names and marks; keys not listed here are ignored.
                for (String type : mChoicedMap.keySet()) {
                    List<KeyValueEntity> mChoiceValueList = mChoicedMap.get(type);
                    switch (type) {
                        case SearchType.NO_VISIT_COUNT:
                            if (mChoiceValueList != null && !mChoiceValueList.isEmpty()) {
                                noVisitCount = mChoiceValueList.get(0).getKey();
                            }
                            break;
                        case "CusLX":
                        case "DealerLX":
                            if (mChoiceValueList != null && !mChoiceValueList.isEmpty()) {
                                for (KeyValueEntity keyValueEntity : mChoiceValueList) {
                                    types.add(keyValueEntity.getKey());
                                }
                            }
                            break;
                        case "CusQD":
                            if (mChoiceValueList != null && !mChoiceValueList.isEmpty()) {
                                for (KeyValueEntity keyValueEntity : mChoiceValueList) {
                                    customerTypes.add(keyValueEntity.getKey());
                                }
                            }
                            break;
                        case "CusJXS":
                            if (mChoiceValueList != null && !mChoiceValueList.isEmpty()) {
                                for (KeyValueEntity keyValueEntity : mChoiceValueList) {
                                    mCustomerSearch.addDealerId(keyValueEntity.getKey());
                                }
                            }
                            break;
                        case SearchType.FEE_ONLY:
                            if (mChoiceValueList != null && !mChoiceValueList.isEmpty()) {
                                mCustomerSearch.setFeeOption(mChoiceValueList.get(0).getKey());
                            }
                            break;
                        case SearchType.OWNER:
                            if (mChoiceValueList != null && !mChoiceValueList.isEmpty()) {
                                for (KeyValueEntity keyValueEntity : mChoiceValueList) {
                                    mCustomerSearch.addSelectedOwner2List(keyValueEntity.getKey());
                                }
                            }
                            break;
                        case SearchType.MARK:
                            if (mChoiceValueList != null && !mChoiceValueList.isEmpty()) {
                                for (KeyValueEntity keyValueEntity : mChoiceValueList) {
                                    // The all mark only drives the grid's select-all behaviour and
                                    // is not sent; the non mark is sent as an empty string.
                                    if (keyValueEntity.getKey().equals("all")) continue;
                                    if (keyValueEntity.getKey().equals("non")) {
                                        marks.add("");
                                        continue;
                                    }
                                    marks.add(keyValueEntity.getKey());
                                }
                            }
                            break;

                    }
                }
                mCustomerSearch.setNoVisitDay(noVisitCount);
                mCustomerSearch.setNoVisitDayMode(mIsUnVisitMode);
                mCustomerSearch.setTypes(types);
                mCustomerSearch.setMarks(marks);
                mCustomerSearch.setBuKeyAndTagIdList(mSelectedBuKeyAndTagIdList);
                mCustomerSearch.setChannels(customerTypes);
                mCustomerSearch.setFeeCheckCount(mFeeCheckCount);
                mCustomerSearch.setValidState(mValidState);
                // The date views exist only when the add-date section was enabled; their tags hold
                // the picked Calendar, or null when nothing was picked or after a reset.
                if (btnStartDateOfCusAddDate != null)
                    mCustomerSearch.setCusAddStartDate((Calendar) btnStartDateOfCusAddDate.getTag());
                if (btnEndDateOfCusAddDate != null)
                    mCustomerSearch.setCusAddEndDate((Calendar) btnEndDateOfCusAddDate.getTag());
                mInterfaceForDialog.onSure(mCustomerSearch);
                dismiss();
            }
        });
    }

    private TextView btnStartDateOfCusAddDate;
    private TextView btnEndDateOfCusAddDate;

    /**
     * Each date view opens a date-only picker seeded with its current text in yyyy-MM-dd form. The
     * result is kept twice: the Calendar as the view tag for the search options and the formatted
     * value as the text.
     */
    private void initView_CusAddDate() {
        btnStartDateOfCusAddDate = (TextView) findViewById(R.id.txvStartDate);
        btnStartDateOfCusAddDate.setVisibility(View.VISIBLE);
        btnStartDateOfCusAddDate.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                new DateTimePicker2(getContext(), (calendar, value) -> {
                    btnStartDateOfCusAddDate.setTag(calendar);
                    btnStartDateOfCusAddDate.setText(value);
                }).setCalendarStringPattern("yyyy-MM-dd")
                        .setCalendarStringValue(btnStartDateOfCusAddDate.getText())
                        .setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
            }
        });
        btnEndDateOfCusAddDate = (TextView) findViewById(R.id.txvEndDate);
        btnEndDateOfCusAddDate.setVisibility(View.VISIBLE);
        btnEndDateOfCusAddDate.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                new DateTimePicker2(getContext(), (calendar, value) -> {
                    btnEndDateOfCusAddDate.setTag(calendar);
                    btnEndDateOfCusAddDate.setText(value);
                }).setCalendarStringPattern("yyyy-MM-dd")
                        .setCalendarStringValue(btnEndDateOfCusAddDate.getText())
                        .setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
            }
        });
        // The view just before the start date view is treated as the section label and shown with
        // it.
        View label = ViewUtils.getSiblingView(btnStartDateOfCusAddDate, -1);
        if (label != null) label.setVisibility(View.VISIBLE);
    }

    /**
     * Enables one section per config entry by its control type key. Entries with another control
     * type fall back to their field name, where F12 enables the mark grid only while BU tag search
     * is off. When BU tag search is on, the BU tag section is added after the loop in place of the
     * marks.
     */
    private void initView_DynamicFilterOptions() {
        for (CM11_BasiceDataConfigEntity itemConfig4Customer : getCustomerBasicDataConfigList()) {
            String CtlTypeKey = TextUtils.valueOfNoNull(itemConfig4Customer.getCtlTypeKey());
            switch (CtlTypeKey) {
                case "CusQD":
                    initView_DynamicFilterOptions_08_渠道(itemConfig4Customer);
                    break;
                case "DealerLX":
                    initView_DynamicFilterOptions_10_类型(itemConfig4Customer);
                    break;
                case "CusLX":
                    initView_DynamicFilterOptions_10_类型(itemConfig4Customer);
                    break;
                case "CusJXS":
                    initView_DynamicFilterOptions_11_经销商(itemConfig4Customer);
                    break;
                case "MultiCusJXS":
                    initView_DynamicFilterOptions_11_经销商(itemConfig4Customer);
                    break;
                default:
                    // 其余控件类型按字段名处理
                    switch (TextUtils.valueOfNoNull(itemConfig4Customer.getFieldName())) {
                        case "F12":
                            if (!BUManager.isEnableSearchAndShowBuTag()) {
                                initView_DynamicFilterOptions_Tags_F12(itemConfig4Customer);
                            }
                            break;
                    }
                    break;
            }
        }
        if (BUManager.isEnableSearchAndShowBuTag()) {
            initView_DynamicFilterOptions_Tags_BU();
        }
    }

    /**
     * Shows the channel filter either as a tree picker or as a grid. If any top-level channel has
     * children, the tree picker is used and the grid is never set up; the loop stops at that node,
     * so channels is only complete in the flat case.
     */
    private void initView_DynamicFilterOptions_08_渠道(CM11_BasiceDataConfigEntity itemConfig4Customer) {
        ArrayList<KeyValueEntity> channels = new ArrayList<>();
        TextView lable = (TextView) findViewById(R.id.txvCustomerChannel);
        lable.setVisibility(View.VISIBLE);
        lable.setText(itemConfig4Customer.getLableText());
        ProductPinLeiOrFenLeiEntity.Dao dao = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
        boolean hasChild = false;
        for (TreeNode node : dao.getChannelList(null)) {
            if (node.getChilds().size() > 0) {
                hasChild = true;
                break;
            }
            channels.add(new KeyValueEntity(node.getID(), node.getName()));
        }
        if (hasChild) {
            tvCustomerChannel = (TextView) findViewById(R.id.tvCustomerChannel);
            tvCustomerChannel.setVisibility(View.VISIBLE);
            tvCustomerChannel.setText(getMultiChoiceKeyValueEntity4DisplayString(mChoicedMap.get("CusQD")));
            tvCustomerChannel.setOnClickListener(new View.OnClickListener() {
                private TreeDialog4Channel mTreeDialog4Channel;
                @Override
                public void onClick(View v) {
                    if (mTreeDialog4Channel == null) {
                        mTreeDialog4Channel = new TreeDialog4Channel();
                    }
                    // The tree opens with the last picked node id from the view tag. A pick
                    // replaces the whole CusQD selection with that single node and stores its id
                    // back in the tag.
                    mTreeDialog4Channel.show(mContext, String.valueOf(tvCustomerChannel.getTag()), new TreeDialog.OnTreeNodeClickListener() {
                        @Override
                        public void onTreeNodeClick(TreeNode node) {
                            List<KeyValueEntity> choicedChannels = mChoicedMap.get("CusQD");
                            if (choicedChannels == null) {
                                choicedChannels = new ArrayList<>();
                                mChoicedMap.put("CusQD", choicedChannels);
                            }
                            choicedChannels.clear();
                            choicedChannels.add(new KeyValueEntity(node.getID(),node.getName()));
                            tvCustomerChannel.setTag(node.getID());
                            tvCustomerChannel.setText(getMultiChoiceKeyValueEntity4DisplayString(choicedChannels));
                        }
                    });
                }
            });
        } else {
            GridView channel = (GridView) findViewById(R.id.gridview_channel);
            channel.setVisibility(View.VISIBLE);
            channel.setOnItemClickListener(new OnNoRepeatItemClickListener(0, this));

            mInnerAdapter_channel = new InnerAdapter(mContext, channels, "CusQD");
            channel.setAdapter(mInnerAdapter_channel);
        }
    }

    /**
     * isJXS picks dealer types over customer types. The adapter's type is the entry's own
     * CtlTypeKey, so selections are stored under CusLX or DealerLX and follow the configurable
     * deselect rule in onItemClick.
     */
    private void initView_DynamicFilterOptions_10_类型(CM11_BasiceDataConfigEntity itemConfig4Customer) {
        Map<String, String> dealerType = null;
        if (itemConfig4Customer.isJXS()) {//经销商类型
            dealerType = CustomerEntity.CustomerDao.getDealerType();
        } else {
            dealerType = CustomerEntity.CustomerDao.getCustomerType();//客户类型
        }
        final List<KeyValueEntity> typeList = new ArrayList<>();
        for (Map.Entry<String, String> item : dealerType.entrySet()) {
            typeList.add(new KeyValueEntity(item.getKey(), item.getValue()));
        }
        TextView lable = (TextView) findViewById(R.id.txvType);
        lable.setVisibility(View.VISIBLE);
        lable.setText(itemConfig4Customer.getLableText());
        GridView type = (GridView) findViewById(R.id.gridview_type);
        type.setVisibility(View.VISIBLE);
        type.setOnItemClickListener(new OnNoRepeatItemClickListener(0, this));

        mInnerAdapter_type = new InnerAdapter(mContext, typeList, TextUtils.valueOfNoNull(itemConfig4Customer.getCtlTypeKey()));
        type.setAdapter(mInnerAdapter_type);
    }

    /**
     * Chooses between a grid and a text row that opens a multi-choice dialog, based on the dealer
     * count and the longest name; both store selections under CusJXS.
     */
    private void initView_DynamicFilterOptions_11_经销商(CM11_BasiceDataConfigEntity itemConfig4Customer) {
        TextView lable = (TextView) findViewById(R.id.txvDealerName);
        lable.setVisibility(View.VISIBLE);
        lable.setText(itemConfig4Customer.getLableText());
        txvDealerSelected = (TextView) findViewById(R.id.txvSelected);
        if (getDealerList().size() > 9 || mDealerNameMaxLength > 6) {
            //因为默认情况下这一行在布局界面中是隐藏的，故这里显示
            txvDealerSelected.setVisibility(View.VISIBLE);
            txvDealerSelected.setText(getMultiChoiceKeyValueEntity4DisplayString(mChoicedMap.get("CusJXS")));
            txvDealerSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog matches preselected dealers by key alone. The returned list
                    // replaces the CusJXS entry wholesale, possibly with null, which the confirm
                    // handler, the adapter and the display helper all check for.
                    MessageUtils.showMultiChoiceListDialog(mContext, "", getDealerList(), mChoicedMap.get("CusJXS"), new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                        @Override
                        public boolean equals(@NonNull KeyValueEntity itemLeft, @NonNull KeyValueEntity itemRight) {
                            return itemLeft.getKey().equals(itemRight.getKey());
                        }
                    }, new MessageUtils.OnMultiItemsSelectedListener<KeyValueEntity>() {
                        @Override
                        public void OnMultiItemsSelected(@Nullable List<KeyValueEntity> selectedItems) {
                            mChoicedMap.put("CusJXS", selectedItems);
                            txvDealerSelected.setText(getMultiChoiceKeyValueEntity4DisplayString(selectedItems));
                        }
                    });
                }
            });
        } else {
            txvDealerSelected.setVisibility(View.GONE);

            GridView dealer = (GridView) findViewById(R.id.gridview_dealer);
            dealer.setVisibility(View.VISIBLE);
            dealer.setOnItemClickListener(new OnNoRepeatItemClickListener(0, this));

            // The grid adapter is built on the list returned by getDealerList(); show() compares
            // against that instance to decide whether to copy a rebuilt list into it.
            mInnerAdapter_dealer = new InnerAdapter(mContext, getDealerList(), "CusJXS");
            dealer.setAdapter(mInnerAdapter_dealer);
        }
    }

    /**
     * Shows the BU tag selector, whose checked state is read from and written to
     * mSelectedBuKeyAndTagIdList, then loads the tag tree in the background.
     */
    private void initView_DynamicFilterOptions_Tags_BU() {
        mBuTagListView = (BuTagListView) findViewById(R.id.layoutBuTags);
        mBuTagListView.setReadOnlyMode(false);
        mBuTagListView.setVisibility(View.VISIBLE);
        mBuTagListView.setOnTagCheckedChangeListener(new BuTagListView.OnTagCheckedChangeListener() {
            @Override
            public boolean isTagChecked(BUManager.BuTagOfCustomer_BU bu, BUManager.BuTagOfCustomer_Tag tag) {
                String buKeyAndTagId = bu.BuKey + tag.getTagID();
                return mSelectedBuKeyAndTagIdList.contains(buKeyAndTagId);
            }

            @Override
            public void onTagCheckedChanged(BUManager.BuTagOfCustomer_BU bu, BUManager.BuTagOfCustomer_Tag tag) {
                // Toggles the concatenated key: present means checked, so a tap removes it,
                // otherwise it is added.
                String buKeyAndTagId = bu.BuKey + tag.getTagID();
                if (mSelectedBuKeyAndTagIdList.contains(buKeyAndTagId)) {
                    mSelectedBuKeyAndTagIdList.remove(buKeyAndTagId);
                } else {
                    mSelectedBuKeyAndTagIdList.add(buKeyAndTagId);
                }
            }
        });
        // While loading, a single placeholder BU shows a requesting-data label; afterwards the
        // view shows either the loaded list or a placeholder whose name carries the returned
        // message.
        new ParallelAsyncTask<Void, BUManager.BuTagOfCustomer_BU, String>() {
            private List<BUManager.BuTagOfCustomer_BU> mBuTagList;

            @Override
            protected String doInBackground(Void[] objects) {
                try {
                    mBuTagList = BUManager.requestBuTag4SearchSync();
                    // A null or empty result becomes the no-options message, so onPostExecute
                    // shows the placeholder instead of an empty list; null is returned only on
                    // success.
                    return mBuTagList == null || mBuTagList.isEmpty() ? TextUtils.getString(R.string.label_no_search_options) : null;
                } catch (Exception ex) {
                    LogEx.e("BUManager", "initView_DynamicFilterOptions_Tags_BU", ex);
                    // The exception message is returned as the text for the placeholder.
                    return ex.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String s) {
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(s)) {
                    BUManager.BuTagOfCustomer_BU bu = new BUManager.BuTagOfCustomer_BU();
                    bu.BuName = String.format("%s(%s)", TextUtils.getString(R.string.label_bu_tag_search), s);
                    mBuTagListView.setBuList(Collections.singletonList(bu));
                } else {
                    mBuTagListView.setBuList(mBuTagList);
                }
            }

            @Override
            protected void onPreExecute() {
                BUManager.BuTagOfCustomer_BU bu = new BUManager.BuTagOfCustomer_BU();
                bu.BuName = String.format("%s(%s)", TextUtils.getString(R.string.label_bu_tag_search),
                        TextUtils.getString(R.string.info_requesting_data_online));
                mBuTagListView.setBuList(Collections.singletonList(bu));
            }
        }.execute();
    }

    /**
     * Mark options come from a SQL resource queried with the args 01 and F12, then get an all
     * entry at the start and a non entry at the end; both special keys have dedicated handling in
     * onItemClick and the confirm handler.
     */
    private void initView_DynamicFilterOptions_Tags_F12(CM11_BasiceDataConfigEntity itemConfig4Customer) {
        final List<KeyValueEntity> marks = new ArrayList<>(DBHelper.getKeyValueEntityList(
                DBHelper.getCursorByArgs(R.string.sql_get_key_values_by_args,
                        new String[]{"01", "F12"})));
        marks.add(0, new KeyValueEntity("all", TextUtils.getString(R.string.label_All)));
        marks.add(marks.size(), new KeyValueEntity("non", TextUtils.getString(R.string.h1430)));
        TextView lable = (TextView) findViewById(R.id.txvMark);
        lable.setVisibility(View.VISIBLE);
        lable.setText(itemConfig4Customer.getLableText());
        GridView mark = (GridView) findViewById(R.id.gridview_mark);
        mark.setVisibility(View.VISIBLE);
        mark.setOnItemClickListener(new OnNoRepeatItemClickListener(0, this));

        mInnerAdapter_mark = new InnerAdapter(mContext, marks, SearchType.MARK);
        mark.setAdapter(mInnerAdapter_mark);
    }

    /**
     * Maps the checked button to mFeeCheckCount as soon as it changes, so confirm reads whatever
     * was last checked.
     */
    private void initView_FeeCheck() {
        findViewById(R.id.txvFeeCheckStatus).setVisibility(View.VISIBLE);
        RadioGroup layoutFeeCheckStatus = (RadioGroup) findViewById(R.id.layout_FeeCheckStatus);
        layoutFeeCheckStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.btn2) { //True
                    mFeeCheckCount = 1;//只显示有费用检查的
                } else if (checkedId == R.id.btn3) {//False
                    mFeeCheckCount = 0;//只显示无费用检查的
                } else {//All ,-1
                    mFeeCheckCount = -1;//所有
                }
            }
        });
        layoutFeeCheckStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the valid-customer radio group and its preceding label, and maps each checked button
     * to mValidState.
     */
    private void initView_ValidCustomer() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup2);
        View label = ViewUtils.getSiblingView(radioGroup, -1);
        if (label != null) label.setVisibility(View.VISIBLE);
        radioGroup.setVisibility(View.VISIBLE);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.btn2) {//有效
                mValidState = 1;
            } else if (checkedId == R.id.btn3) {//无效
                mValidState = 0;
            } else {//All
                mValidState = -1;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData runs before initView so an override can prepare data that the section builders
        // read.
        super.onCreate(savedInstanceState);
        initData();
        initView();
    }

    /**
     * Empty hook for subclasses.
     */
    protected void initData() {
    }

    /**
     * Applies the selection rule of the tapped grid's type to its entry in mChoicedMap, creating
     * the entry on the first tap, then refreshes that grid so its check marks follow the map.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        InnerAdapter adapter = (InnerAdapter) parent.getAdapter();
        List<KeyValueEntity> items = adapter.getItems();
        // An empty grid has nothing to toggle, so the tap is ignored.
        if (items == null || items.isEmpty()) return;

        String filterName = adapter.getType();
        KeyValueEntity item = items.get(position);
        List<KeyValueEntity> choicedItems = mChoicedMap.get(filterName);
        if (choicedItems == null) {
            choicedItems = new ArrayList<>();
            mChoicedMap.put(filterName, choicedItems);
        }
        switch (filterName) {
            case SearchType.FEE_ONLY:
            // Single choice: tapping the selected item clears the choice, tapping another replaces
            // it.
            case SearchType.NO_VISIT_COUNT:
                if (choicedItems.contains(item)) {
                    choicedItems.clear();
                } else {
                    choicedItems.clear();
                    choicedItems.add(item);
                }
                break;
            case SearchType.MARK:
                // Tapping all selects every item, all included, or clears everything if all was
                // already selected.
                if (item.getKey().equals("all")) {
                    if (choicedItems.contains(item)) {
                        choicedItems.clear();
                    } else {
                        choicedItems.clear();
                        choicedItems.addAll(items);
                    }
                } else {
                    // Deselecting any other mark also drops all, since the set is no longer
                    // complete. The loop breaks right after removing it because continuing a
                    // for-each over a list changed inside it could throw.
                    if (choicedItems.contains(item)) {
                        choicedItems.remove(item);
                        for (KeyValueEntity keyValueEntity : choicedItems) {
                            if (keyValueEntity.getKey().equals("all")) {
                                choicedItems.remove(keyValueEntity);
                                break;
                            }
                        }
                    } else {
                        choicedItems.add(item);
                    }
                }
                break;
            case "DealerLX":
            case "CusLX":
                if(choicedItems.contains(item)){
                    // Deselecting removes only the tapped type when the
                    // EnableMultiFilterCusDealerLX setting is true, which is its default;
                    // otherwise it clears all chosen types. Selecting adds the item either way.
                    if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableMultiFilterCusDealerLX",true))
                        choicedItems.remove(item);
                    else
                        choicedItems.clear();
                }
                else{
                    choicedItems.add(item);
                }
                break;
            case "CusQD":
            case SearchType.OWNER:
            case "CusJXS":
                // Plain multi-select toggle.
                if (choicedItems.contains(item)) {
                    choicedItems.remove(item);
                } else {
                    choicedItems.add(item);
                }
                break;
            default:
                break;
        }
        adapter.refresh();
    }

    /**
     * Clears every selection and BU tag, redraws each grid that was created, and empties the
     * picker texts and date tags, so confirm then sends no dates.
     */
    public void resetData() {
        mSelectedBuKeyAndTagIdList.clear();
        if (mBuTagListView != null) {
            mBuTagListView.refresh();
        }
        mChoicedMap.clear();
        if (mInnerAdapter_visit != null) mInnerAdapter_visit.refresh();
        if (mInnerAdapter_type != null) mInnerAdapter_type.refresh();
        if (mInnerAdapter_Fee != null) mInnerAdapter_Fee.refresh();
        if (mInnerAdapter_Owner != null) mInnerAdapter_Owner.refresh();
        if (mInnerAdapter_mark != null) mInnerAdapter_mark.refresh();
        if (mInnerAdapter_channel != null) mInnerAdapter_channel.refresh();
        if (tvCustomerChannel != null) tvCustomerChannel.setText(null);
        if (mInnerAdapter_dealer != null) mInnerAdapter_dealer.refresh();
        if (txvDealerSelected != null) txvDealerSelected.setText(null);
        if(btnStartDateOfCusAddDate != null) btnStartDateOfCusAddDate.setTag(null);
        if(btnStartDateOfCusAddDate != null) btnStartDateOfCusAddDate.setText(null);
        if(btnEndDateOfCusAddDate != null) btnEndDateOfCusAddDate.setTag(null);
        if(btnEndDateOfCusAddDate != null) btnEndDateOfCusAddDate.setText(null);
    }

    /**
     * Rebuilds dealer and owner candidates from the given customers, then shows the dialog.
     * Dealers already in the list are skipped, so each one appears once; customers with no person
     * in charge add a single placeholder owner entry.
     */
    public void show(@Nullable List<CustomerEntity> customerEntityList) {
        mOwerList.clear();
        // Clearing the list makes the next getDealerList() call start again from the local
        // dealers, dropping dealers added by a previous show().
        mDealerList = null;
        if (customerEntityList != null && customerEntityList.size() > 0) {
            for (CustomerEntity customer : customerEntityList) {
                for (KeyValueEntity dealerItem : customer.getDealerIdAndNameList()) {
                    if (!getDealerList().contains(dealerItem)) {
                        // The name length is tracked here too, so a long name from a customer can
                        // switch the dealer section to the dialog picker.
                        mDealerNameMaxLength = Math.max(dealerItem.getValue().length(), mDealerNameMaxLength);
                        getDealerList().add(dealerItem);
                    }
                }
                String[] persons = customer.PersonInCharge;
                if (persons != null && persons.length > 0) {
                    for (String personName : persons) {
                        if (!mOwerList.contains(personName)) {
                            mOwerList.add(personName);
                        }
                    }
                } else {
                    if (!mOwerList.contains("无")) mOwerList.add("无");
                }
            }
        }
        // Owner views are refreshed only after super.show(), as the note on
        // show_refreshOwerListView requires.
        super.show();
        show_refreshOwerListView();
        List<KeyValueEntity> dealerItems = mInnerAdapter_dealer != null ? mInnerAdapter_dealer.getItems() : null;
        // If the dealer grid already exists on an older list instance, its items are replaced by
        // the rebuilt list; when it was built on the same instance, nothing needs copying.
        if (dealerItems != null && dealerItems != getDealerList()) {
            dealerItems.clear();
            dealerItems.addAll(getDealerList());
            mInnerAdapter_dealer.refresh();
        }
    }

    /**
     * here must be call after super.show();
     */
    private void show_refreshOwerListView() {
        // A list holding only the logged-in person is emptied, so the owner filter is hidden when
        // it would offer no other choice.
        if (mOwerList.size() == 1 && mOwerList.contains(VSfaConfig.getLastLoginEntity().getPersonName())) {//如果只有自己
            mOwerList.clear();
        }
        final boolean hasOwner = mOwerList.size() > 0;
        getView(R.id.txvOwner).setVisibility(hasOwner ? View.VISIBLE : View.GONE);

        final GridView owner = (GridView) getView(R.id.gridview_owner);
        owner.setVisibility(hasOwner ? View.VISIBLE : View.GONE);
        // With no owners, the grid gets no listener and a null adapter, so it shows nothing;
        // otherwise a fresh adapter is built on each show.
        owner.setOnItemClickListener(hasOwner ? new OnNoRepeatItemClickListener(0, this) : null);

        InnerAdapter ownerAdapter = null;
        if (hasOwner) {
            ownerAdapter = new InnerAdapter(mContext, convertStringList2KeyValueList(mOwerList), SearchType.OWNER);
            mInnerAdapter_Owner = ownerAdapter;
        }
        owner.setAdapter(ownerAdapter);
    }
}
