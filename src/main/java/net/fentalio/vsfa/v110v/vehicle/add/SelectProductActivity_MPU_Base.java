/*
 * Lets a user pick products from a list and hands the picks back to the caller through the result
 * intent. initData builds the filter options, gets the product adapter and entity list from the
 * subclass, restores earlier picks from the launching intent, and prepares either the brand tree
 * or the bukupinpai key map for the side list. initView has to run after it, because it wires the
 * views to that adapter and those lists. Tab changes, side-list clicks, typing and stock-status
 * check boxes all write into the shared mFilterOptions and ask the adapter to filter, and each
 * filter callback ends in sortAsync, which reorders the adapter's items on a worker task. Save
 * puts the selected SKU-and-status strings into the result, plus per-item edit data when that
 * option is on.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity;
import net.fentalio.vsfa.v003v.component.ITreeNode2;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockCountEditorDialog;

/**
 * Subclasses decide whether stock info exists, which adapter is used, which products are loaded
 * and whether earlier picks are dropped. The activity itself is the click, side-list item and tab
 * listener for its views.
 */
public abstract class SelectProductActivity_MPU_Base extends VSfaBaseActivity2 implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Optional string list of SKUs. When present and non-null, only products whose SKU is in it
     * are offered, and an empty list offers nothing.
     */
    public static final String EXTRA_KEY_STRLST_COULD_SELECT_SKU_LIST = "COULD_SELECT_SKU_LIST";

    /**
     * Stock status keys whose filter check boxes start checked. They are applied once the filter
     * layout has a size.
     */
    public static final String EXTRA_KEY_STRLST_DEFAULT_FILTER_STATUS_LIST = "DEFAULT_FILTER_STATUS_LIST";

    /**
     * Defaults to true, so the show-no-stock check box is visible unless the caller passes false.
     */
    public static final String EXTRA_KEY_BOL_IS_SHOW_FILTER_SHOW_NO_STOCK_BUTTON = "isShowFilterShowNoStockButton";
    public static final String EXTRA_KEY_BOL_IS_DEFAULT_FILTER_SHOW_NO_STOCK = "isDefaultFilterShowNoStock";

    public static final String EXTRA_KEY_BOL_IS_ONLY_SHOW_ZENG_PIN_MODE = "isOnlyShowZengPinMode";

    /**
     * Flat list for the side list: the synthetic all node at index 0, followed by the children of
     * each selected first-level brand. It is rebuilt by initShowProductBrand.
     */
    @NonNull
    protected final List<SCM05_LesseeTreeEntity> mProductBrandList = new ArrayList<>();

    /**
     * @see VSfaConfig#getSelectUsingFirstProductBrandList(List)
     */
    @NonNull
    protected final List<SCM05_LesseeTreeEntity> mPinPaiXiLieFenLeiList = new ArrayList<>();

    /**
     * {@link #mPinPaiXiLieFenLeiList}中Key在{@link VSfaConfig#getSelectUsingFirstProductBrandList(List)}的数据
     */
    @NonNull
    protected final List<SCM05_LesseeTreeEntity> mSelectedFirstBrandList = new ArrayList<>();

    /**
     * Side-list adapter used unless bukupinpai filtering is on. In that mode
     * mSelectBuKuPinPaiAdapter is used instead and this one stays null.
     */
    protected SelectBrandOrSeriseAdapter mBrandOrSeriseAdapter;
    protected SelectProductAdapter_MPU_Base mAdapter;
    @NonNull
    protected final List<ProductSKUStockEntity> mProductEntities = new ArrayList<>();
    /**
     * One map instance is handed to the product adapter and to whichever side-list adapter is
     * built, so both read and write the same counts.
     */
    protected final Map<String, Integer> mProductBelongKeyAndCountMap = new HashMap<>();
    /**
     * Holds the current favorite, type, belong-key, search-text and stock filters. It is mutated
     * in place by every search path and then passed back to the adapter.
     */
    protected SelectProductAdapter_MPU_Base.FilterOptions mFilterOptions;
    /**
     * Coalesces bursts of check-box changes. Only the last change within 500 ms runs one filter
     * pass, and that pass is followed by a re-sort.
     */
    protected final DebounceHelper mDebounceHelper4AdapterFilter = new DebounceHelper(500, new Runnable() {
        @Override
        public void run() {
            if(mAdapter != null) {
                mAdapter.filter(mFilterOptions, result -> sortAsync());
            }
        }
    });

    protected Button btnSelectBrand;

    protected ListView lvBrandsOrSeries;
    /**
     * Never returns null; a missing extra yields an empty list, so callers can iterate without
     * checking.
     */
    @NonNull
    protected List<String> getDefaultFilterStatusList() {
        ArrayList<String> list = getIntent().getStringArrayListExtra(EXTRA_KEY_STRLST_DEFAULT_FILTER_STATUS_LIST);
        if(list == null) {
            return new ArrayList<>();
        }
        return list;
    }

    /**
     * Boxed so that null can mean not read yet. The intent extra is read once, defaulting to
     * false, and then cached.
     */
    protected Boolean mIsOnlyShowZengPinMode;

    protected boolean isOnlyShowZengPinMode() {
        if(mIsOnlyShowZengPinMode == null) {
            mIsOnlyShowZengPinMode = getIntent().getBooleanExtra(EXTRA_KEY_BOL_IS_ONLY_SHOW_ZENG_PIN_MODE, false);
        }
        return mIsOnlyShowZengPinMode;
    }

    protected abstract boolean initData_isHadStockInfo();

    /**
     * The order matters: the adapter must exist before earlier picks are restored into its
     * selected list, and the product list must be loaded before already-picked entries can be
     * removed from it.
     */
    @Override
    protected void initData() {
        // With stock info the richer StockFilterOptions type is used. The check-box listeners only
        // act when mFilterOptions is that type.
        mFilterOptions = initData_isHadStockInfo()?new SelectProductAdapter_MPU_Base.StockFilterOptions():new SelectProductAdapter_MPU_Base.FilterOptions();
        mFilterOptions.OnlyShowZengPinMode = isOnlyShowZengPinMode();
        mAdapter = initData_getAdapter();
        mAdapter.setProductBelongKeyAndCountMap(mProductBelongKeyAndCountMap);
        mProductEntities.addAll(initData_getProductEntityList_tryLimitByCaller());
        // The selected list is cleared before the earlier picks from the intent are copied in, so
        // no stale entries from the adapter survive.
        mAdapter.getSelectedProductSkuAndStatusList().clear();
        List<String> oldSelectItemList = getIntent().getStringArrayListExtra(EXTRA_KEY_STRLST_SELECTED_PRODUCT_SKU_AND_STATUS_LIST);
        if(oldSelectItemList != null && oldSelectItemList.size() > 0) {
            mAdapter.getSelectedProductSkuAndStatusList().addAll(oldSelectItemList);
        }
        // Entries are matched by SKU concatenated with stock status. For example, SKU "P1" with
        // status "01" matches the stored string "P101". Matched products are removed from the
        // choices, and the selected list is then emptied so the result holds only new picks.
        if(initData_isNeedRemoveOldSelectedItemsAndOnlyReturnNewSelectedItems()) {
            for (Iterator<ProductSKUStockEntity> it = mProductEntities.iterator(); it.hasNext(); ) {
                ProductSKUStockEntity entity = it.next();
                if(mAdapter.getSelectedProductSkuAndStatusList().contains(entity.getSKU() + entity.getStockStatus())) {
                    it.remove();
                }
            }
            mAdapter.getSelectedProductSkuAndStatusList().clear();
        }
        // In bukupinpai mode the side list shows the key map, led by an entry with an empty key
        // that matches everything. Otherwise the brand tree is loaded and the first-level brands
        // to show are chosen.
        if(!isOnlyShowZengPinMode() && CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai()){
            mAdapter.setSkuAndF12Map(CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai_getSkuAndF12Map());
            mBuKuPinPaiKeyAndNameMap = new LinkedHashMap<>();
            mBuKuPinPaiKeyAndNameMap.put("", "全部");
            mBuKuPinPaiKeyAndNameMap.putAll(SCM04_LesseeKey.getKeyValues("bukupinpai"));
        }else{
            initData_PinPaiXiLieFenLeiList();
            List<String> selectUsingFirstProductBrandKeyList;
            // In the zengpin mode only the single zengpin brand key is used; otherwise the saved
            // choice from VSfaConfig applies.
            if(isOnlyShowZengPinMode()){
                selectUsingFirstProductBrandKeyList = Collections.singletonList(CM01_LesseeCM.getZengPinProductBrandKeyOfJMLMP());
            }else{
                selectUsingFirstProductBrandKeyList = VSfaConfig.getSelectUsingFirstProductBrandList(mPinPaiXiLieFenLeiList);
            }
            // Only tree nodes whose key is in the chosen key list become selected first-level
            // brands, in the order of mPinPaiXiLieFenLeiList.
            for(SCM05_LesseeTreeEntity i : mPinPaiXiLieFenLeiList) {
                if (selectUsingFirstProductBrandKeyList.contains(i.getNodeKey())) {
                    mSelectedFirstBrandList.add(i);
                }
            }
            initShowProductBrand();
        }
    }

    /**
     * Appends to the list without clearing it first, so it is meant to run once. A null or empty
     * DAO result leaves the list empty.
     */
    protected void initData_PinPaiXiLieFenLeiList() {
        List<SCM05_LesseeTreeEntity> list;
        list = new SCM05_LesseeTreeEntity.Dao(this).getPinPaiXiLieFenLeiList();
        if(list != null && list.size() > 0){
            mPinPaiXiLieFenLeiList.addAll(list);
        }
    }

    protected abstract SelectProductAdapter_MPU_Base initData_getAdapter();

    protected abstract boolean initData_isNeedRemoveOldSelectedItemsAndOnlyReturnNewSelectedItems();

    /**
     * Narrows the subclass's product list to the SKUs the caller allows. For example, base SKUs A,
     * B, C with allowed SKUs B, C, D yield B and C. If the base list is null or empty it is
     * returned unchanged, so the result can be null.
     */
    protected Collection<? extends ProductSKUStockEntity> initData_getProductEntityList_tryLimitByCaller() {
        if(!getIntent().hasExtra(EXTRA_KEY_STRLST_COULD_SELECT_SKU_LIST)){
            return initData_getProductEntityList();
        }
        ArrayList<String> couldSelectSkuIdList = getIntent().getStringArrayListExtra(EXTRA_KEY_STRLST_COULD_SELECT_SKU_LIST);
        if(couldSelectSkuIdList == null){
            return initData_getProductEntityList();
        }
        if(couldSelectSkuIdList.isEmpty()){
            LogEx.d(getClass().getSimpleName(), "可选择的产品列表为空!");
            return new ArrayList<>();
        }
        Collection<ProductSKUStockEntity> oldList = initData_getProductEntityList();
        if(oldList == null || oldList.isEmpty()){
            LogEx.d(getClass().getSimpleName(), "默认集合为空"
                    ,"可选择ID集合="
                    ,couldSelectSkuIdList.size());
            return oldList;
        }
        List<ProductSKUStockEntity> newList = new ArrayList<>();
        for(ProductSKUStockEntity i: oldList){
            if(couldSelectSkuIdList.contains(i.getSKU())){
                newList.add(i);
            }
        }
        LogEx.d(getClass().getSimpleName(), "从默认集合里筛选出调用者需要的可选择的产品列表"
                ,"oldList.size=",oldList.size()
                ,"newList.size=",newList.size()
                ,"可选择SKU集合="
                ,couldSelectSkuIdList.size());
        return newList;
    }

    protected abstract Collection<ProductSKUStockEntity> initData_getProductEntityList();

    /**
     * Builds an all node whose children are the selected first-level brands, then fills the flat
     * list with the children of those brands. For example, brands X (children x1, x2) and Y (child
     * y1) give the list [all, x1, x2, y1], where all has children X and Y.
     */
    protected void initShowProductBrand() {
        mProductBrandList.clear();

        SCM05_LesseeTreeEntity allBrand = new SCM05_LesseeTreeEntity();
        allBrand.setNodeName(getString(R.string.label_All));
        // In the zengpin mode the all node carries the zengpin brand key, so a search on it stays
        // limited to that brand.
        if(isOnlyShowZengPinMode()){
            allBrand.setNodeKey(CM01_LesseeCM.getZengPinProductBrandKeyOfJMLMP());
        }//默认全部
        List<SCM05_LesseeTreeEntity> allBrandChildList = allBrand.getChilds();
        if(allBrandChildList == null) {
            allBrandChildList = new ArrayList<>();
        }
        for (SCM05_LesseeTreeEntity item : mSelectedFirstBrandList) {
            allBrandChildList.add(item);
            List<SCM05_LesseeTreeEntity> childs = item.getChilds();
            if (childs != null) {
                mProductBrandList.addAll(childs);
            }
        }
        allBrand.setChilds(allBrandChildList);
        // Inserted last at index 0, so position 0 of the side list is always the all node.
        mProductBrandList.add(0, allBrand);
    }

    @Override
    protected void onDestroy() {
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    protected void initView() {
        setContentView(R.layout.add_select_product_activity);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        initView_Title();
        if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
            findViewById(R.id.btnGift).setVisibility(View.GONE);
        }
        ((RadioGroup) findViewById(R.id.radioGroup1)).setOnCheckedChangeListener(this);
        findViewById(R.id.btnTicketProduct).setVisibility(initView_isNeedShowType03TicketProductTabView()?View.VISIBLE:View.GONE);
        btnSearch = findViewById(R.id.btnSearch);
        findViewById(R.id.btnScanCode).setOnClickListener(new OnNoRepeatClickListener(this));
        edtKeyWord = findViewById(R.id.edt_keywork);
        edtKeyWord.addTextChangedListener(mSearchTextWatch);
        btnSelectBrand = findViewById(R.id.btnSelectBrand);
        // The brand picker button is only offered when brand tree filtering is active, meaning
        // neither the zengpin mode nor bukupinpai filtering is on.
        btnSelectBrand.setVisibility((!isOnlyShowZengPinMode() && !CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai())?View.VISIBLE:View.GONE);
        btnSelectBrand.setOnClickListener(new OnNoRepeatClickListener(this));

        findViewById(R.id.btnFavorite).setVisibility(View.VISIBLE);
        ((RadioButton) findViewById(R.id.btnProduct)).setChecked(true);
        findViewById(R.id.btnSave).setOnClickListener(new OnNoRepeatClickListener(this));
        lvBrandsOrSeries = findViewById(R.id.lv_condition);
        lvBrandsOrSeries.setOnItemClickListener(this);

        getListView(R.id.lv_product).setAdapter(mAdapter);

        initView_Filter();
        // Picks the side-list adapter by the same condition used in initData, so the matching data
        // structure is already filled.
        if(!isOnlyShowZengPinMode() && CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai()){
            mSelectBuKuPinPaiAdapter = new SelectBuKuPinPaiAdapter(mContext, mBuKuPinPaiKeyAndNameMap.entrySet());
            mSelectBuKuPinPaiAdapter.setProductBelongKeyAndCountMap(mProductBelongKeyAndCountMap);
            lvBrandsOrSeries.setAdapter(mSelectBuKuPinPaiAdapter);
        }else{
            mBrandOrSeriseAdapter = new SelectBrandOrSeriseAdapter(mContext, mProductBrandList);
            mBrandOrSeriseAdapter.setProductBelongKeyAndCountMap(mProductBelongKeyAndCountMap);
            lvBrandsOrSeries.setAdapter(mBrandOrSeriseAdapter);
        }
        // Simulates a click on position 0, which selects the all node or the empty-key entry. This
        // sets the side-list tag and runs the first brand search.
        onItemClick(null, null, 0, 0);
        // When the image sync broadcast arrives, the product list is refreshed so rows can show
        // newly available images.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mAdapter != null) {
                    mAdapter.refresh();
                }
            }
        });
    }

    protected Map<String, String> mBuKuPinPaiKeyAndNameMap;
    protected SelectBuKuPinPaiAdapter mSelectBuKuPinPaiAdapter;
    /**
     * Only runs when the subclass has stock info. Each check box gets its label from the stock
     * status key it filters on.
     */
    protected void initView_Filter() {
        if(!initData_isHadStockInfo()){
            return;
        }
        getView(R.id.layoutFilter).setVisibility(View.VISIBLE);

        getCheckBox(R.id.cbNormal).setText(StockStatusEnum.getStockStatusDisplayName("01"));
        getCheckBox(R.id.cbExpiring).setText(StockStatusEnum.getStockStatusDisplayName("03"));
        getCheckBox(R.id.cbOverdue).setText(StockStatusEnum.getStockStatusDisplayName("04"));
        getCheckBox(R.id.cbBroken).setText(StockStatusEnum.getStockStatusDisplayName("02"));

        getCheckBox(R.id.cbNormal).setOnCheckedChangeListener(initView_Filter_getOnStatusCheckedChangeListener("01"));
        getCheckBox(R.id.cbExpiring).setOnCheckedChangeListener(initView_Filter_getOnStatusCheckedChangeListener("03"));
        getCheckBox(R.id.cbOverdue).setOnCheckedChangeListener(initView_Filter_getOnStatusCheckedChangeListener("04"));
        getCheckBox(R.id.cbBroken).setOnCheckedChangeListener(initView_Filter_getOnStatusCheckedChangeListener("02"));
        getCheckBox(R.id.ckbShowNoStock).setOnCheckedChangeListener(initView_Filter_getOnShowNoStockCheckedChangeListener());
        getCheckBox(R.id.ckbShowNoStock).setVisibility(getIntent().getBooleanExtra(EXTRA_KEY_BOL_IS_SHOW_FILTER_SHOW_NO_STOCK_BUTTON, true)?View.VISIBLE:View.GONE);
        getView(R.id.btnSort).setOnClickListener(v -> onSortClick());
        // Default checks are applied once the filter layout has a size. Checking a box fires its
        // listener, so the defaults reach mFilterOptions and trigger a debounced filter just as a
        // user tap would.
        ViewUtils.runOnSizeReady(getView(R.id.layoutFilter), () -> {
            for (String status : getDefaultFilterStatusList()) {
                switch (TextUtils.valueOfNoNull(status)) {
                    case "01":
                        getCheckBox(R.id.cbNormal).setChecked(true);
                        break;
                    case "03":
                        getCheckBox(R.id.cbExpiring).setChecked(true);
                        break;
                    case "04":
                        getCheckBox(R.id.cbOverdue).setChecked(true);
                        break;
                    case "02":
                        getCheckBox(R.id.cbBroken).setChecked(true);
                        break;
                    default:
                        LogEx.w("getDefaultFilterStatusList4Loading居然不是有效值", "status=", status);
                        break;
                }
            }
            getCheckBox(R.id.ckbShowNoStock).setChecked(getIntent().getBooleanExtra(EXTRA_KEY_BOL_IS_DEFAULT_FILTER_SHOW_NO_STOCK, false));
            return true;
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mAdapter != null) {
            mAdapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void initView_Title() {
        if(isOnlyShowZengPinMode()){
            ((TextView) findViewById(R.id.txvTitle)).setText(TextUtils.getString(R.string.z2157));
        }else {
            ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_text_AddProduct);
        }
    }

    @Override
    public void onBackPressed() {
        // Confirms before leaving. No just closes the dialog, and yes finishes without setting a
        // result.
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_warning_infomation)
                .setMessage(R.string.label_info_ExitWarningMsg)
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        SelectProductActivity_MPU_Base.this.finish();
                    }
                })
                .show();
    }

    /**
     * Putting the code into the search box fires the text watcher, which switches to the search
     * tab and filters by that text. The cursor is then moved to the end.
     */
    protected void onBarCodeScanned(String barCode) { //扫描结果回调
        edtKeyWord.setText(barCode); //将条码显示到编辑框中
        edtKeyWord.setSelection(edtKeyWord.getText().toString().length());
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden first for every click handled here.
        hideSoftKeyboard();
        int id = v.getId();
        if (id == R.id.btnScanCode) {
            QrScanHelper.startForResult(this, (requestCode, data) -> {
                String barCode = QrScanHelper.onResult(0, requestCode, data);
                if (barCode != null) onBarCodeScanned(barCode);
            });
        } else if (id == R.id.btnSave) {
            // Save returns RESULT_OK with the built intent and closes the screen.
            setResult(RESULT_OK, onSave_getIntent());
            finish();
        } else if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnSelectBrand) {
            // The dialog starts with the current first-level brands checked, matched by node key,
            // because the lists may hold different instances.
            MessageUtils.showMultiChoiceListDialog(this, getString(R.string.text_info_choosePinpai)
                    , mPinPaiXiLieFenLeiList, mSelectedFirstBrandList
                    , new MessageUtils.ItemsIsTheSameComparator<SCM05_LesseeTreeEntity>() {
                        @Override
                        public boolean isTheSame(SCM05_LesseeTreeEntity item1, SCM05_LesseeTreeEntity item2) {
                            return item1.getNodeKey().equals(item2.getNodeKey());
                        }
                    }
                    , new MessageUtils.OnMultiChoiceDialogListener<SCM05_LesseeTreeEntity>() {
                        @Override
                        public void onMultiChoiceComplete(List<SCM05_LesseeTreeEntity> choiceItems) {
                            mSelectedFirstBrandList.clear();
                            List<String> selectedItemKeyList = new ArrayList<>();
                            if (choiceItems != null) {
                                mSelectedFirstBrandList.addAll(choiceItems);
                            }
                            for (SCM05_LesseeTreeEntity i : mSelectedFirstBrandList) {
                                selectedItemKeyList.add(i.getNodeKey());
                            }
                            // The chosen keys are saved in VSfaConfig so the next launch starts
                            // with the same brands. Then the flat list is rebuilt and a click on
                            // the all node at position 0 refreshes the tag and the search.
                            VSfaConfig.setSelectUsingFirstProductBrandList(selectedItemKeyList);
                            initShowProductBrand();
                            lvBrandsOrSeries.performItemClick(mBrandOrSeriseAdapter.getView(0, null, null), 0, mBrandOrSeriseAdapter.getItemId(0));
                        }
                    });
        }
    }

    /**
     * The selected list is cast to ArrayList, so the adapter's list has to be an ArrayList or the
     * cast throws.
     */
    protected Intent onSave_getIntent() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra(EXTRA_KEY_STRLST_SELECTED_PRODUCT_SKU_AND_STATUS_LIST, (ArrayList<String>) mAdapter.getSelectedProductSkuAndStatusList()); //直接传过去
        //如果是，直接生成数据
        if(CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
            SelectProductAdapter_MPU_PriceCountEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(intent, mAdapter.getSelectedSkuAndStockStatusModelListMap());
            TakeStockCountEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(intent, mAdapter.getSelectedSkuAndStockStatusModelListMap());
        }
        return intent;
    }

    /**
     * The currently saved sort key is preselected by key only, which is why the probe entity has
     * an empty value. Picking one updates the button label, saves the key and re-sorts; cancelling
     * with no selection changes nothing.
     */
    protected void onSortClick() {
        MessageUtils.showSingleChoiceListDialog(mActivity, TextUtils.getString(R.string.info_select_sort_type)
                , Arrays.asList(new KeyValueEntity[]{SortTypeHelper.SORT_BY_DEFAULT, SortTypeHelper.SORT_BY_STOCK_STATUS, SortTypeHelper.SORT_BY_NAME})
                , new KeyValueEntity(VSfaConfig.getSortTypeKey4SelectProduct(), "")
                , (item1, item2) -> item1.getKey().equals(item2.getKey())
                , selectedItem -> {
                    if (selectedItem == null) {
                        return;
                    }
                    getTextView(R.id.btnSort).setText(SortTypeHelper.getShortSortTypeName(selectedItem.getValue()));
                    VSfaConfig.setSortTypeKey4SelectProduct(selectedItem.getKey());
                    sortAsync();
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        hideSoftKeyboard();
        // In bukupinpai mode the tag is the entry's key, so the leading empty-key entry filters
        // nothing.
        if(!isOnlyShowZengPinMode() && CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai()){
            Map.Entry<String, String> item = mSelectBuKuPinPaiAdapter.getItem(position);
            if(item != null){
                mSelectBuKuPinPaiAdapter.setSelectedKey(item.getKey());
                mSelectBuKuPinPaiAdapter.refresh();
                lvBrandsOrSeries.setTag(item.getKey());
            }
        }else{
            mBrandOrSeriseAdapter.setSelected(position);
            mBrandOrSeriseAdapter.refresh();
            SCM05_LesseeTreeEntity item = mBrandOrSeriseAdapter.getItem(position);
            // In the brand mode the tag is built from all node keys under the clicked item, so for
            // the all node it covers every selected brand.
            lvBrandsOrSeries.setTag(ITreeNode2.NodeUtil.getAllNodeKey(item));
        }
        searchBrandProduct();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        mSearchTextWatch.clearLastInvokedString();
        if (checkedId == R.id.btnProduct) {
            hideSoftKeyboard();
            // The watcher is detached while the text is cleared, so clearing does not trigger
            // afterTextChangedEx and a search-all before the tab's own search runs.
            edtKeyWord.removeTextChangedListener(mSearchTextWatch);
            edtKeyWord.setText(null);
            edtKeyWord.addTextChangedListener(mSearchTextWatch);
            btnSelectBrand.setVisibility((!isOnlyShowZengPinMode() && !CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai())?View.VISIBLE:View.GONE);
            lvBrandsOrSeries.setVisibility(View.VISIBLE);
            // Returning to the product tab rebuilds the flat brand list and searches with the
            // current side-list tag.
            initShowProductBrand();
            searchBrandProduct();
        } else if (checkedId == R.id.btnFavorite) {
            hideSoftKeyboard();
            lvBrandsOrSeries.setVisibility(View.GONE);
            btnSelectBrand.setVisibility(View.GONE);
            searchFavoriteProduct();
        } else if (checkedId == R.id.btnGift) { //赠品
            hideSoftKeyboard();
            edtKeyWord.removeTextChangedListener(mSearchTextWatch);
            edtKeyWord.setText(null);
            edtKeyWord.addTextChangedListener(mSearchTextWatch);
            lvBrandsOrSeries.setVisibility(View.GONE);
            btnSelectBrand.setVisibility(View.GONE);
            searchGiftProduct();
        } else if (checkedId == R.id.btnTicketProduct) {
            hideSoftKeyboard();
            edtKeyWord.removeTextChangedListener(mSearchTextWatch);
            edtKeyWord.setText(null);
            edtKeyWord.addTextChangedListener(mSearchTextWatch);
            lvBrandsOrSeries.setVisibility(View.GONE);
            btnSelectBrand.setVisibility(View.GONE);
            searchTicketProduct();
        } else if (checkedId == R.id.btnSearch) {
            lvBrandsOrSeries.setVisibility(View.GONE);
            btnSelectBrand.setVisibility(View.GONE);
            searchAllProduct();
        }
    }

    /**
     * Empty or null tags become a non-null string through valueOfNoNull before they reach the
     * filter.
     */
    protected void searchBrandProduct() {
        search(false, "01", TextUtils.valueOfNoNull(lvBrandsOrSeries.getTag()));
    }

    protected void searchFavoriteProduct() {
        search(true, null, null);
    }

    protected void searchGiftProduct() {
        search(false, "02", null);
    }

    protected void searchTicketProduct() {
        search(false, "03", null);
    }

    /**
     * Clears the favorite and type filters and uses the search box text. A waiting dialog stays up
     * until the filter callback hides it and starts the sort.
     */
    protected void searchAllProduct() { //查询全部
        showWaitingDialog(R.string.info_searching);
        mFilterOptions.OnlyShowFavorite = false;
        // In the zengpin mode the belong key stays limited to the keys under the all node, which
        // carries the zengpin brand key.
        if(isOnlyShowZengPinMode()){
            SCM05_LesseeTreeEntity item = mBrandOrSeriseAdapter.getItem(0);
            mFilterOptions.ProductBelongKey = ITreeNode2.NodeUtil.getAllNodeKey(item);
        }else {
            mFilterOptions.ProductBelongKey = null;
        }
        mFilterOptions.ProductTypeKey = null;
        mAdapter.filter(mFilterOptions.setSearchText(edtKeyWord.getText()), result -> {
            hideWaitingDialog();
            sortAsync();
        });
    }

    /**
     * Subclasses override this to show the ticket product tab, which is hidden by default.
     */
    protected boolean initView_isNeedShowType03TicketProductTabView() {
        return false;
    }

    /**
     * Sets the three filter fields together and clears the search text, so typed text never
     * combines with a tab or brand filter.
     */
    protected void search(boolean isShowFavorite, String productTypeKey, String productBelongKey) {
        mFilterOptions.OnlyShowFavorite = isShowFavorite;
        mFilterOptions.ProductTypeKey = productTypeKey;
        mFilterOptions.ProductBelongKey = productBelongKey;
        mAdapter.filter(mFilterOptions.setSearchText(null), result -> sortAsync());
    }

    /**
     * With no items it only refreshes both lists, so an empty result still clears the views, and
     * no background task is started.
     */
    protected void sortAsync() {
        List<ProductSKUStockEntity> items = mAdapter.getItems();
        if(items == null || items.isEmpty()) {
            ((BaseAdapterEx)lvBrandsOrSeries.getAdapter()).refresh();
            mAdapter.refresh();
            return;
        }
        // The key is read once on the calling thread, so the comparator uses one key for the whole
        // sort even if the setting changes.
        String sortTypeKey = VSfaConfig.getSortTypeKey4SelectProduct();
        new ParallelAsyncTask4CpuWithDialog(SelectProductActivity_MPU_Base.this, SortTypeHelper.getSortTypeName(sortTypeKey)) {
            // 库存状态Key的顺序,首次按库存状态排序时才加载
            ArrayList<String> stockStatusKeyList = null;

            @Override
            protected Boolean doInBackground_ProcessIt() {
                // Items are read again on the worker and copied, so the sort never reorders the
                // list the adapter is showing.
                List<ProductSKUStockEntity> items = mAdapter.getItems();
                if(items == null || items.isEmpty()) {
                    return false;
                }
                ArrayList<ProductSKUStockEntity> newItems = new ArrayList<>(items);
                List<ProductSKUStockEntity> originaItems = mAdapter.getOriginaItems();
                // Default order follows the position in a copy of the adapter's original items.
                // For example, originals [A, B, C] and items [C, A] give indices 2 and 0, so the
                // result is [A, C]. Items missing from the originals get index -1 and sort first.
                final List<ProductSKUStockEntity> finalOriginaItems = originaItems == null || originaItems.isEmpty() ? null : new ArrayList<>(mAdapter.getOriginaItems());

                Collections.sort(newItems, (o1, o2) -> {
                    switch (sortTypeKey) {
                        case "Default": {
                            if(finalOriginaItems == null) {
                                return 0;
                            }
                            return Integer.compare(finalOriginaItems.indexOf(o1), finalOriginaItems.indexOf(o2));
                        }
                        case "Name":
                            return String.CASE_INSENSITIVE_ORDER.compare(o1.getSKUName(), o2.getSKUName());
                        case "StockStatus": {
                            // The stock status key order comes from a database query on first use
                            // and is kept in the task for the rest of the sort. Unknown keys get
                            // -1 and sort first.
                            if(stockStatusKeyList == null) {
                                stockStatusKeyList = new ArrayList<>(DBHelper.getStringMap(DBHelper
                                        .getCursor(R.string.sql_get_stock_statu_keys)).keySet());
                            }
                            int result = Integer.compare(stockStatusKeyList.indexOf(o1.getStockStatusKey())
                                    , stockStatusKeyList.indexOf(o2.getStockStatusKey()));
                            if(result != 0) {
                                return result;
                            }
                            // Items with equal status fall back to a case-insensitive name order.
                            return String.CASE_INSENSITIVE_ORDER.compare(o1.getSKUName(), o2.getSKUName());
                        }
                        // An unrecognized sort key compares everything as equal, which keeps the
                        // current order because Collections.sort is stable.
                        default: return 0;
                    }
                });
                // The new items and list refreshes are posted through publishProgress so the views
                // are only touched off the worker thread.
                publishProgress(() -> {
                    mAdapter.setItems(newItems);
                    ((BaseAdapterEx)lvBrandsOrSeries.getAdapter()).refresh();
                    mAdapter.refresh();
                });
                return null;
            }
        }.execute();
    }

    /**
     * Used both as input, holding the earlier picks to restore, and as output, holding the picks
     * returned on save.
     */
    public static final String EXTRA_KEY_STRLST_SELECTED_PRODUCT_SKU_AND_STATUS_LIST = "INTENT_KEY_SELCTED_PRODUCTS";

    protected EditText edtKeyWord;
    protected RadioButton btnSearch;

    @NonNull
    protected final DebounceHelper.TextWatcherEx mSearchTextWatch = new DebounceHelper.TextWatcherEx() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChangedEx(Editable s) {
            btnSearch.setChecked(true);
            searchAllProduct();
        }
    };

    /**
     * Each status check box adds or removes its key in SelectedStockStatusList. The change is
     * applied through the debounced filter, and the listener does nothing when stock info is
     * absent.
     */
    protected CompoundButton.OnCheckedChangeListener initView_Filter_getOnStatusCheckedChangeListener(final String statusKey) {
        return (buttonView, isChecked) -> {
            if(mFilterOptions instanceof SelectProductAdapter_MPU_Base.StockFilterOptions) {
                if (isChecked) {
                    ((SelectProductAdapter_MPU_Base.StockFilterOptions) mFilterOptions).SelectedStockStatusList.add(statusKey);
                } else {
                    ((SelectProductAdapter_MPU_Base.StockFilterOptions) mFilterOptions).SelectedStockStatusList.remove(statusKey);
                }
                mDebounceHelper4AdapterFilter.invoke();
            }
        };
    }
    /**
     * Stores the show-no-stock choice in the stock filter options and applies it through the same
     * debounce, so it merges with any status changes made within 500 ms.
     */
    protected CompoundButton.OnCheckedChangeListener initView_Filter_getOnShowNoStockCheckedChangeListener() {
        return (buttonView, isChecked) -> {
            if(mFilterOptions instanceof SelectProductAdapter_MPU_Base.StockFilterOptions) {
                ((SelectProductAdapter_MPU_Base.StockFilterOptions) mFilterOptions).ShowNoStock = isChecked;
                mDebounceHelper4AdapterFilter.invoke();
            }
        };
    }

}
