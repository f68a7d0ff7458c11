/*
 * Lets a visit report on-hand stock for one customer, keeping every choice in one
 * ReportProductStockNeedSaveData_AI that is restored from the state manager in initData and
 * written back in onSave. Products go into the manually chosen ROOT_GROUP_NAME_OTHERS list by
 * search, barcode, the product picker or a status dialog, and updateSelectedProduct merges, sorts
 * and shows that list. When AI OCR autofill is enabled, onPageSelected turns the visit's
 * recognised shelf photos into one group per shelf, each a sorted map from layer and sequence to
 * SKU plus status. A horizontal picker chooses the group, and refreshSelectedListView binds the
 * manual adapter, a per-shelf AiFilledAdapter or a read-only TotalListAdapter whose totals add
 * manual and AI counts.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.RecyclerViewAdapterDataOnAnythingChangedObserver;
import net.fentalio.vsfa.v003v.component.StringScrollPicker;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog_MPU;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.MS432_AIOCRItemMapEntity;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduApiErrors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers must run onCreateViewEx before the page logic: initData builds the two adapters and the
 * SKU map that every later handler reads. The group names in mNeedSaveData.LastRootGroupNameList
 * drive both the picker and which adapter the single RecyclerListView shows.
 */
public class ReportProductStockFragment_AI extends WorkBaseScanFragment<ReportProductStockManager_AI>{
    private ReportProductStockAdapter_AI mReportProductsAdapter;
    /**
     * Holds all editable state: the selected SKU+status keys, manual counts, AI group names and AI
     * counts. It is replaced by the state manager's saved copy when one exists.
     */
    private ReportProductStockNeedSaveData_AI mNeedSaveData = new ReportProductStockNeedSaveData_AI();
    private final ProductUnitEntity.Dao UnitDao = new ProductUnitEntity.Dao();
    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    /**
     * SKU to product entity for every product the customer may choose. It is used to name rows, to
     * drive the sort comparators and to resolve SKU+status keys into list entities.
     */
    private Map<String, ProductSKUEntity> mSkuAndProductEntityMap;
    /**
     * Both maps are loaded once in initData and handed to every adapter, so the last-report and
     * last-sales columns of all three list modes read the same data.
     */
    private Map<String, String> mLastReportPidStatusAndCountMap;
    private Map<String, String> mLastSalesPidStatusAndCountMap;
    private RecyclerListView rvReportProductList;
    private StringScrollPicker mScrollPicker;
    /**
     * The fixed manual-list group and the fixed summary group. Every group list this file builds
     * contains OTHERS, and the AI path appends OTHERS then TOTAL after the shelf tags.
     */
    private static final String ROOT_GROUP_NAME_OTHERS="其它";
    private static final String ROOT_GROUP_NAME_TOTAL="汇总后";

    /**
     * The scanner returns through a callback rather than a request code. A cancelled scan or
     * missing intent leaves the search box untouched, while an unreadable result becomes an empty
     * string.
     */
    public void onScanClick() {
        startActivityForResult(new Intent(getContext(), CaptureActivity.class), new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode != Activity.RESULT_OK || data == null) {
                            return;
                        }
                        // An empty code still reaches onBarCodeScanned, and setting empty text
                        // makes the search watcher hide the result list.
                        String barCode = TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, data));
                        onBarCodeScanned(barCode);
                    }
                }
        );
    }

    /**
     * Scanning only fills the search box: the text watcher then filters the search results, and
     * the user still taps a result to add it.
     */
    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        getEditText(R.id.edSearch).setText(barCode);//在搜索框中显示
        //将光标移动到最后，方便手动修改
        getEditText(R.id.edSearch).setSelection(getEditText(R.id.edSearch).getText().toString().length());
    }

    //region Create界面布局
    @Nullable
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Data must exist before the views, because initView attaches mSearchResultAdapter and
        // registers an observer on mReportProductsAdapter.
        initData();
        return initView(inflater, container, savedInstanceState);
    }

    /**
     * Restores saved state, fills in defaults, loads the lookup maps, then builds both adapters
     * with their click handlers.
     */
    private void initData()
    {
        // A null result means nothing was saved, so the freshly constructed default object is
        // kept.
        final ReportProductStockNeedSaveData_AI needSaveData = getStateManager().getNeedSaveData();
        if(needSaveData != null){
            mNeedSaveData = needSaveData;
        }
        mNeedSaveData.CustomerId = getCustomerID();
        mNeedSaveData.CustomerName = getCustomerName();
        // The default of OTHERS alone makes refreshSelectedListView hide the picker and show the
        // manual list title.
        if(mNeedSaveData.LastRootGroupNameList == null){
            mNeedSaveData.LastRootGroupNameList = Collections.singletonList(ROOT_GROUP_NAME_OTHERS);
        }
        // Loading every selectable SKU up front lets the search adapter filter in memory and lets
        // convertView resolve names without further queries.
        mSkuAndProductEntityMap = new ProductSKUEntity.Dao(getContext())
                .getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());//这里先获取所有供用户选择的产品型号等数据
        //计算出上次上报和上次销售数
        mLastReportPidStatusAndCountMap = MS235_ReportStockEntity.DAO.getLastReportPidStatusAndCountMap("01", getCustomerID());
        mLastSalesPidStatusAndCountMap = MS92_DeliveryOrderEntity.DAO.getLastSalesPidStatusAndCountMap(getCustomerID());

        // The search adapter works on its own list copied from the map values, and it is told
        // which keys are already selected so it can mark them.
        mSearchResultAdapter = new SearchResultAdapter_MPU<>(this.requireContext(),new ArrayList<>(mSkuAndProductEntityMap.values()));
        mSearchResultAdapter.setSelectedProductSkuAndStatusList(mNeedSaveData.SelectedSkuAndStatusList);

        // The manual adapter starts with entities built from the saved selection and shares
        // PidStatusAndCountMapOfOtherList. showTotalList later reads manual counts from that same
        // map.
        mReportProductsAdapter =new ReportProductStockAdapter_AI(
                mNeedSaveData.getSelectedProductSKUEntityList(mSkuAndProductEntityMap),//本次要上报的汇总数，默认为原始汇总数
                mLastReportPidStatusAndCountMap,
                mLastSalesPidStatusAndCountMap,
                mNeedSaveData.PidStatusAndCountMapOfOtherList);
        // Tapping a row's status reopens the multi-status dialog for that SKU. Its result goes
        // through updateSelectedProduct like every other selection path, and a SKU missing from
        // the map is ignored.
        mReportProductsAdapter.setOnStockStatusClickListener(stockStatusEntity -> {
            if(stockStatusEntity==null){return;}
            ProductSKUEntity productSKUEntity = mSkuAndProductEntityMap.get(stockStatusEntity.getSKU());
            if(productSKUEntity==null){return;}
            new SelectStockSatusDialog_MPU(requireContext(),this::updateSelectedProduct,false).show(
                    productSKUEntity,
                    mNeedSaveData.SelectedSkuAndStatusList);
        });
        // A delete removes only that one SKU+status key and rebuilds the adapter list. Counts
        // already typed for it stay in the count map; the total view adds a product's manual count
        // only while its key is selected.
        mReportProductsAdapter.setOnDeleteClickListener(stockStatusEntity -> {
            if(stockStatusEntity == null){return;}
            mNeedSaveData.SelectedSkuAndStatusList.remove(stockStatusEntity.getSKUAndStockStatusKey());
            final List<ProductSKUStockEntity> selectedProductSKUEntityList = mNeedSaveData.getSelectedProductSKUEntityList(mSkuAndProductEntityMap);
            mReportProductsAdapter.replaceData(selectedProductSKUEntityList);
        });
    }

    /**
     * The sort label shows the stored sort key. Choosing a new one stores it and re-sorts the
     * manual selection in the background.
     */
    private View initView(LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.report_product_stock_fragment_ai, container, false);
        initView_SearchBar();
        initView_StringScrollPicker(view);
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4ReportStock()));
        getTextView(R.id.btnSort).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                // The dialog offers exactly two options, by name or by stock status, and
                // preselects the stored key by comparing keys only.
                MessageUtils.showSingleChoiceListDialog(requireActivity(),
                        "",
                        Arrays.asList(SortTypeHelper.SORT_BY_NAME,SortTypeHelper.SORT_BY_STOCK_STATUS),
                        new KeyValueEntity(VSfaConfig.getSortTypeKey4ReportStock(),null),
                        (entity, entity1) -> entity.getKey().equals(entity1.getKey()),
                        entity -> {
                            if(entity == null){
                                return;
                            }
                            VSfaConfig.setSortTypeKey4ReportStock(entity.getKey());
                            getTextView(R.id.btnSort).setText(entity.getValue());
                            sortAsync(null);
                        });
            }
        });
        // refreshSelectedListView runs last, so the picker, the adapters and the total-count
        // observer already exist when the first list is bound.
        initView_ListView();
        initView_TongJiView();
        refreshSelectedListView();
        return view;
    }

    /**
     * Both text sizes and colours are configured before setData. Position 0 is preselected, so on
     * first show the default list shows OTHERS and the AI list shows its first shelf.
     */
    private void initView_StringScrollPicker(View view) {
        mScrollPicker = view.findViewById(R.id.scrollPicker);
        mScrollPicker.setTextSize((int) ResourceUtils.getDimensionFromAttribute(requireContext(),R.attr.text_size_small),
                (int) ResourceUtils.getDimensionFromAttribute(requireContext(),R.attr.text_size_normal));
        mScrollPicker.setColor(ResourceUtils.getColor(R.color.primary_text), ResourceUtils.getColor(R.color.secondary_text));
        mScrollPicker.setHorizontal(true);
        mScrollPicker.setDisallowInterceptTouch(true);
        mScrollPicker.setData(mNeedSaveData.LastRootGroupNameList);
        mScrollPicker.setSelectedPosition(0);
        // Every picker change rebinds the list. updateSelectedProduct relies on this: moving the
        // selection back to OTHERS shows the manual list without a direct call.
        mScrollPicker.setOnSelectedListener((picker, position) -> {
            ToastEx.makeTextAndShowShort((CharSequence) picker.getData().get(position));
            refreshSelectedListView();
        });
    }

    /**
     * Wires scan, live search, result clicks and the product picker. Each add path ends in
     * updateSelectedProduct, which also closes and clears the search.
     */
    private void initView_SearchBar() {
        getView(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScanClick();
            }
        });
        //search bar--> listener
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                // Blank text hides the results panel. Other text refreshes the selected-key marks
                // before filtering, because the selection may have changed since the last search.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                } else {
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(mNeedSaveData.SelectedSkuAndStatusList);
                    mSearchResultAdapter.filter(s.toString().trim());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // The empty view is shown by the ListView itself when a filter matches nothing.
        final ListView lvSearchResult = ((ListView) getView(R.id.lvSearchResult));
        lvSearchResult.setAdapter(mSearchResultAdapter);
        lvSearchResult.setEmptyView(getView(R.id.ll_vehicle_search_empty));

        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductSKUEntity item) {

                hideSoftKeyboard();
                // In multi-status mode the user picks one or more statuses in a dialog. Otherwise
                // the product is added with the fixed status key "01" appended to its SKU, the
                // same suffix the AI path uses.
                if(CM01_LesseeCM.isEnableStockReportMutiStatusMode())
                {
                    new SelectStockSatusDialog_MPU(requireContext(),ReportProductStockFragment_AI.this::updateSelectedProduct,false).show(
                            item,
                            mNeedSaveData.SelectedSkuAndStatusList);
                }else
                {
                    // The new key is added to a copy, and updateSelectedProduct merges it into the
                    // saved list. A SKU already selected with that status is not added twice.
                    final List<String> selectedProductSkuAndStatusList = new ArrayList<>(mNeedSaveData.SelectedSkuAndStatusList);
                    final String skuAndStatus = item.getSKU() + "01";
                    if(!selectedProductSkuAndStatusList.contains(skuAndStatus)){selectedProductSkuAndStatusList.add(skuAndStatus);}
                    updateSelectedProduct(selectedProductSkuAndStatusList);
                }
            }
        });

        getView(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddProductClick();
            }
        });
    }

    /**
     * Opens the full product picker seeded with the current selection. The picker returns the
     * complete new list of SKU+status keys, not just the additions.
     */
    public void onAddProductClick(){
        Intent startIntent = SelectProductActivity.getStartIntent(getContext(),
                getCustomerID(),
                null,
                mNeedSaveData.SelectedSkuAndStatusList,
                CM01_LesseeCM.isEnableStockReportMutiStatusMode()? 4:1,getProductCustomerGroupIdDownloaded());
        // The extra is set to false so the picker does not show promotional gift items.
        startIntent.putExtra("INTENT_KEY_SHOW_PROMOTION",false);//不显示赠品
        startActivityForResult(startIntent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if(resultCode != Activity.RESULT_OK || data == null){
                    return;
                }
                // updateSelectedProduct treats the returned list as the whole selection: keys
                // absent from it are removed, and a null extra clears everything.
                updateSelectedProduct(data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS"));
            }
        });
    }

    private void initView_ListView() {
        rvReportProductList = (RecyclerListView) getView(R.id.rvReportProductList);
    }


    /**
     * Any change in the manual adapter rewrites the total line, so edits, deletes and replaceData
     * all keep the manual total current without explicit calls.
     */
    private void initView_TongJiView() {
        mReportProductsAdapter.registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver() {
            @Override
            public void onAnythingChanged() {
                if(mNeedSaveData!=null){
                    getTextView(R.id.txvTotalCount).setText(mNeedSaveData.getTotalCountDisplayText());
                }
            }
        });
    }
    //endregion

    @Override
    public void onSave() {
        // Hands the whole state object to the state manager. initData reads it back when the view
        // is created again.
        getStateManager().setNeedSaveData(mNeedSaveData);
    }

    /**
     * Each time the page is shown with AI autofill enabled, the visit's latest OCR results are
     * read in the background. An OCR batch already applied, matched by image UUID, is skipped so
     * that counts and groups already entered survive.
     */
    @Override
    protected void onPageSelected() {
        super.onPageSelected();
        //[S]AI自动填充数据
        if(AI_OCR_Manager.isEnableAiOcr4AutoReportStock()){
            // Reset before each run to force a refresh; no other code here reads this field.
            mNeedSaveData.isAiPhotoHadChanged = false;//强制刷新一下
            new ParallelAsyncTask4CpuWithDialog/*TODO 耗时可能较长*/(this.requireContext(),TextUtils.getString(R.string.h1324)){
                // Used when there are no OCR results or no photos. The state falls back to the
                // manual list only, and the picker and list are rebuilt on the UI thread through
                // publishProgress.
                void clearAiFilled(){
                    mNeedSaveData.LastRootGroupNameList = Collections.singletonList(ROOT_GROUP_NAME_OTHERS);
                    mNeedSaveData.LastFilledAiOcrImageUUID = null;
                    mNeedSaveData.LastFilledAiOcrPhotoIndexShelfAndDetailMap = null;
                    publishProgress(() -> {
                        if(mScrollPicker!=null)
                        {
                            mScrollPicker.setData(mNeedSaveData.LastRootGroupNameList);
                            mScrollPicker.setSelectedPosition(0);
                        }
                        refreshSelectedListView();
                    });
                }
                @Override
                protected Boolean doInBackground_ProcessIt() throws Exception {
                    // The visit ID and type 15 select which stored OCR state is read. Only the
                    // combined result's image UUID and size are checked here; the per-photo
                    // responses are read below.
                    AI_OCR_StateManager.VisitState state = AI_OCR_StateManager.newVisitStateInstance(ReportProductStockFragment_AI.this.requireContext(), getVisitRecordID(), 15);
                    AI_OCR_Result totalAiOcrResult = state.getLastTotalAiOcrResult();
                    if(totalAiOcrResult!=null && totalAiOcrResult.size()>0)
                    {
                        List<PhotoPanelEntity> lastOcrPhotos = state.getLastOcrPhotos();
                        if(lastOcrPhotos!=null && lastOcrPhotos.size()>0)
                        {
                            // Re-filling an already applied batch would replace the shelf maps and
                            // renumber entries, breaking the count keys built from shelf, layer
                            // and sequence.
                            if(mNeedSaveData.LastFilledAiOcrImageUUID!=null && mNeedSaveData.LastFilledAiOcrImageUUID.equals(totalAiOcrResult.getImageUUID()))
                            {
                                LogEx.d(getWorkStepTitle(),mActionName,"已经填充过这批照片的AI识别数据,本次将忽略执行");
                                return null;
                            }
                            ProductUnitEntity.Dao unitDao = new ProductUnitEntity.Dao();
                            // Shelf tag to a map from "layer\nSN" to SKU+status. Both levels are
                            // TreeMaps, so shelves and entries come out sorted by string
                            // comparison of their keys, and the merge below depends on entries of
                            // the same layer being adjacent.
                            TreeMap</*shelf*/String,TreeMap<String/*layer\nSKU_SN*/,String/*SKU+status*/>> shelfAndDetailMap = new TreeMap<>();//注意需要内容需要排序

                            // Photos are processed in their stored order, and the 1-based position
                            // of each photo becomes part of its shelf tag. A photo with no
                            // response, a common API error or no "results" is skipped.
                            for (int zIndex = 0; zIndex < lastOcrPhotos.size(); zIndex++) {
                                PhotoPanelEntity photoPanel = lastOcrPhotos.get(zIndex);//排好序的照片
                                String imageUUID = AI_OCR_StateManager.getImageUUID(photoPanel);
                                String preResponseResult = state.getPreResponseResultByImageUUID(imageUUID);
                                if(TextUtils.isEmptyOrOnlyWhiteSpace(preResponseResult)){continue;}
                                JSONObject shelfAiRec_jsonObject = new JSONObject(preResponseResult);
                                if(BaiduApiErrors.isHadCommonError(shelfAiRec_jsonObject)){continue;}
                                JSONArray entryDataList = shelfAiRec_jsonObject.optJSONArray("results");
                                if(entryDataList==null || entryDataList.length()==0){continue;}
                                for (int n = 0; n < entryDataList.length(); n++) {
                                    JSONObject entryData = entryDataList.optJSONObject(n);
                                    if(entryData==null){continue;}
                                    // Entries without a positive shelf or layer number cannot be
                                    // placed, so they are dropped.
                                    int shelf_fromAI = entryData.optInt("shelf");
                                    /*无需验证资格*/if(shelf_fromAI<=0){continue;}
                                    int layer_fromAI = entryData.optInt("layer");
                                    /*无需验证资格*/if(layer_fromAI<=0){continue;}
                                    // The tag comes from a formatted string resource filled with
                                    // the 1-based photo number and the shelf number, so the same
                                    // shelf number in two photos gives two groups.
                                    String shelfTag = String.format(TextUtils.getString(R.string.z1132), zIndex+1/*转成1基*/, shelf_fromAI);
                                    // The SN "a-b-c" is reformatted with parts of zero or less
                                    // dropped and parts below 10 zero-padded. For example, layer 2
                                    // with "1-12-3" gives "2\n01-12-03", and "3" alone gives
                                    // "2\n03".
                                    String skuSn = TextUtils.valueOfNoNull(entryData.optString("sku_sn"));
                                    String[] skuSnParts = skuSn.split("-");
                                    int snPart1 = Utils.obj2int(skuSnParts.length > 0 ? skuSnParts[0] : 0);
                                    int snPart2 = Utils.obj2int(skuSnParts.length > 1 ? skuSnParts[1] : 0);
                                    int snPart3 = Utils.obj2int(skuSnParts.length > 2 ? skuSnParts[2] : 0);
                                    //不大于0的部分不显示，小于10的补0
                                    String layerAndSn = String.format("%d\n%s%s%s"//层\n段-刀-述
                                            , layer_fromAI
                                            , snPart1 <= 0 ? "" : snPart1 < 10 ? "0" + snPart1 : String.valueOf(snPart1)
                                            , snPart2 <= 0 ? "" : (snPart2 < 10 ? "-0" : "-") + snPart2
                                            , snPart3 <= 0 ? "" : (snPart3 < 10 ? "-0" : "-") + snPart3);
                                    // The product number comes from the mapping table keyed by the
                                    // recognised item name, falling back to the returned sku_code.
                                    // Entries with neither, or with no matching product, are
                                    // logged and skipped.
                                    String itemName_fromAI = entryData.optString("name");
                                    String skuCode_fromAI = entryData.optString("sku_code");
                                    String productNumber_fromMS432 = MS432_AIOCRItemMapEntity.DAO.getProductNumber(itemName_fromAI);
                                    String productNumber = TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(productNumber_fromMS432, skuCode_fromAI);
                                    if(TextUtils.isEmptyOrOnlyWhiteSpace(productNumber)){
                                        LogEx.w(getWorkStepTitle(),mActionName,shelfTag,layerAndSn,"找不到百度识别项名称对应的产品编码映射=",itemName_fromAI,"sku_code=",skuCode_fromAI);//DONE 映射表没找到匹配的货架标签(后续筛选是否匹配)
                                        continue;
                                    }
                                    ProductUnitEntity productUnitEntity = unitDao.getProductEntityByProductNumber(productNumber);
                                    if(productUnitEntity==null)
                                    {
                                        LogEx.w(getWorkStepTitle(),mActionName,shelfTag,layerAndSn,"找不到此编码无对应的产品信息=",productNumber,"sku_code=",skuCode_fromAI,ProductEntity.ProductEntityDao.getProductStatusByProductNumber(productNumber));
                                        continue;
                                    }
                                    // The SKU gets the fixed status key "01". If two entries
                                    // produce the same layer and SN key, the later one replaces
                                    // the earlier.
                                    TreeMap<String, String> detailMap = shelfAndDetailMap.get(shelfTag);
                                    if(detailMap==null){shelfAndDetailMap.put(shelfTag, detailMap = new TreeMap<>());}
                                    detailMap.put(layerAndSn, productUnitEntity.getSKU()+"01");
                                    LogEx.d(getWorkStepTitle(),mActionName,shelfTag,layerAndSn,"sku_sn=",skuSn,productNumber, skuCode_fromAI,itemName_fromAI,productUnitEntity.getProductName());
                                }
                            }//end search all photo
                            LogEx.d(getWorkStepTitle(),mActionName,"合并前=",shelfAndDetailMap);
                            //region 合并SN连号的数据，并为层加序号
                            List<String> groupNameList = new ArrayList<>();
                            // Each shelf's entries are rewritten so that consecutive entries on
                            // one layer with the same SKU+status collapse into one. Survivors are
                            // renumbered 01, 02 and so on per layer.
                            for(Map.Entry<String, TreeMap<String, String>> stringTreeMapEntry: shelfAndDetailMap.entrySet())
                            {
                                final String shelf = stringTreeMapEntry.getKey();
                                TreeMap<String, String> detailMap = stringTreeMapEntry.getValue();
                                if(detailMap.isEmpty())continue;
                                groupNameList.add(shelf);
                                //有排序，可以直接处理,然后标注序号
                                final TreeMap<String /*layerAndSn*/,String/*SKU+status*/> newLayerAndSnAndSkuStatusMap = new TreeMap<>();
                                // State from the previous kept entry. Sequence numbering restarts
                                // at 0 whenever the layer changes.
                                String preLayer = null;
                                String preSkuStatus = null;
                                int preSn = 0;
                                for (Map.Entry<String, String> layerAndSnAndSkuStatusEntry : detailMap.entrySet())
                                {
                                    String curSkuStatus = layerAndSnAndSkuStatusEntry.getValue();
                                    String curLayerAndSn = layerAndSnAndSkuStatusEntry.getKey();
                                    String curLayer = curLayerAndSn.split("\n")[0];
                                    // Example, layer 1: "1\n01"->A, "1\n02"->A, "1\n03"->B,
                                    // "1\n04"->A becomes "1\n01"->A, "1\n02"->B, "1\n03"->A. Only
                                    // runs next to each other merge, so A appears twice.
                                    if (curLayer.equals(preLayer)) {//SN从1开始计算
                                        if (TextUtils.valueOfNoNull(curSkuStatus).equals(preSkuStatus)) {
                                            continue;
                                        }
                                    } else {
                                        preSn = 0;
                                    }
                                    preSn++;
                                    preLayer = curLayer;
                                    preSkuStatus = curSkuStatus;
                                    // Sequences above 9 are not padded, and the string "layer\nNN"
                                    // becomes the key for AiFilledAdapter rows and their counts.
                                    newLayerAndSnAndSkuStatusMap.put(String.format("%s\n%s", curLayer, preSn > 9 ? preSn : ("0" + preSn)), curSkuStatus);
                                }
                                // The shelf's inner map is refilled in place, so the outer map
                                // needs no update during iteration.
                                detailMap.clear();//重新替换一下就好了;
                                detailMap.putAll(newLayerAndSnAndSkuStatusMap);
                            }//end for all shelf
                            // Shelf groups come first in tag order, then the manual list, then the
                            // summary. Shelves whose map is empty get no group.
                            groupNameList.add(ROOT_GROUP_NAME_OTHERS);
                            groupNameList.add(ROOT_GROUP_NAME_TOTAL);

                            LogEx.d(getWorkStepTitle(),mActionName,"合并后=",shelfAndDetailMap);

                            // These fields are set from the background thread before the UI update
                            // is posted. The UUID is stored so a later onPageSelected with the
                            // same batch exits early.
                            mNeedSaveData.LastRootGroupNameList = groupNameList;
                            mNeedSaveData.LastFilledAiOcrImageUUID = totalAiOcrResult.getImageUUID();
                            mNeedSaveData.LastFilledAiOcrPhotoIndexShelfAndDetailMap = shelfAndDetailMap;
                            //endregion
                            publishProgress(() -> {
                                // The picker may not exist yet. The list refresh still runs, but
                                // refreshSelectedListView also needs the picker.
                                if(mScrollPicker!=null)
                                {
                                    mScrollPicker.setData(groupNameList);
                                    mScrollPicker.setSelectedPosition(0);
                                }
                                refreshSelectedListView();
                            });
                        }else{
                            // Both fallbacks clear the earlier AI fill, so stale shelf groups
                            // disappear when the OCR data no longer has photos.
                            clearAiFilled();
                            LogEx.d(getWorkStepTitle(),mActionName,"没有AI类型为15库存的拍照数据!");
                        }
                    }else{
                        clearAiFilled();
                        LogEx.d(getWorkStepTitle(),mActionName,"没有AI类型为15库存的数据");
                    }
                    return null;
                }
            }.execute();
        }
        //[E]AI自动填充数据
    }

    /**
     * Shows android.R.id.empty in place of the list when the bound adapter has no rows. Without an
     * empty view, the list stays visible even when empty.
     */
    public void refreshEmptyView(){
        final RecyclerView.Adapter adapter = rvReportProductList.getAdapter();
        final boolean isListEmpty = adapter==null || adapter.getItemCount() == 0;

        View vEmpty = getView(android.R.id.empty);
        if(isListEmpty)
        {
            if (vEmpty != null) {
                vEmpty.setVisibility(View.VISIBLE);
                if(rvReportProductList!=null){
                    rvReportProductList.setVisibility(View.GONE);
                }
            } else {
                if(rvReportProductList!=null){
                    rvReportProductList.setVisibility(View.VISIBLE);
                }
            }
        }else {
            if (vEmpty != null) {
                vEmpty.setVisibility(View.GONE);
            }
            if(rvReportProductList!=null){
                rvReportProductList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Closes the search, then binds the list for the picker's selected group: the manual adapter,
     * the summary, or a new AiFilledAdapter for a shelf.
     */
    private void refreshSelectedListView() {
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        getEditText(R.id.edSearch).setText(null);
        getEditText(R.id.edSearch).clearFocus();

        // With only OTHERS there is nothing to choose, so the picker is hidden and the plain title
        // shown. With several groups the picker replaces the title.
        final boolean showGroupName = mNeedSaveData.LastRootGroupNameList.size() > 1;
        getView(R.id.llTitle).setVisibility(showGroupName?View.GONE:View.VISIBLE);
        mScrollPicker.setVisibility(showGroupName?View.VISIBLE:View.GONE);

        // No picker data means no group can be resolved, and the current adapter is left bound.
        if(rvReportProductList==null
                || mScrollPicker.getData()==null || mScrollPicker.getData().isEmpty()
        ){
            return ;
        }
        final String selectedGroupName = TextUtils.valueOfNoNull(mScrollPicker.getData().get(mScrollPicker.getSelectedPosition()));
        if(TextUtils.isEmptyOrOnlyWhiteSpace(selectedGroupName)){return;}
        // The two fixed names are checked before the shelf map, so they work even when no AI data
        // exists.
        if(ROOT_GROUP_NAME_OTHERS.equals(selectedGroupName)){
            showOtherList();
            return;
        }else if(ROOT_GROUP_NAME_TOTAL.equals(selectedGroupName)){
            showTotalList();
            return;
        }else if(mNeedSaveData.LastFilledAiOcrPhotoIndexShelfAndDetailMap==null){
            return;
        }
        // A shelf name without an entry, for example after the AI data was cleared, leaves the
        // current list as it is.
        final TreeMap<String, String> layerAndSnAndSkuStatusMap = mNeedSaveData.LastFilledAiOcrPhotoIndexShelfAndDetailMap.get(selectedGroupName);
        if(layerAndSnAndSkuStatusMap == null){return;}
        getTextView(R.id.txvTotalCount).setText(mNeedSaveData.getTotalCountDisplayTextOfAiFilled(selectedGroupName));
        // A new adapter is made on each selection. It reads and writes counts through
        // mNeedSaveData, so nothing is lost when switching groups.
        rvReportProductList.setAdapter(new AiFilledAdapter(requireContext(), selectedGroupName, layerAndSnAndSkuStatusMap));
        refreshEmptyView();
    }

    /**
     * Rebinds the shared manual adapter; its counts live in mNeedSaveData, so rebinding keeps
     * earlier entries.
     */
    private void showOtherList(){
        getTextView(R.id.txvTotalCount).setText(mNeedSaveData.getTotalCountDisplayText());
        rvReportProductList.setAdapter(mReportProductsAdapter);
        refreshEmptyView();
    }
    /**
     * Builds the summary in the background: manual counts plus every AI shelf count per product
     * and status, a per-unit grand total and a sorted SKU+status list. The result is bound on the
     * UI thread.
     */
    private void showTotalList() {
        new ParallelAsyncTask4CpuWithDialog/*TODO 耗时可能较长*/(requireActivity(),TextUtils.getString(R.string.label_VehicleSummarizingList)){
            private ArrayList<String> mStatusKeyList;

            @Override
            protected Boolean doInBackground_ProcessIt() {
                // skuAndStatusList holds each key with any positive count once. The unit totals
                // keep units in first-seen order, and the pid+status totals feed the read-only
                // counters.
                final List<String> skuAndStatusList = new ArrayList<>();
                final Map<String/*unit*/,Integer> unitAndTotalCountMap = new LinkedHashMap<>();
                final Map<String/*pid+status*/,String/*count*/ > totalPidStatusAndCountMap = new HashMap<>();
                //region 计算原始汇总数
                final ProductUnitEntity.Dao dao = new ProductUnitEntity.Dao();
                // The manual part reads counts for every unit of each selected SKU, keyed by
                // product ID plus that key's status. Units are added to the unit totals with zero
                // even when they have no count.
                if(mNeedSaveData.SelectedSkuAndStatusList.size()>0)
                {
                    for(String skuStatus:mNeedSaveData.SelectedSkuAndStatusList)
                    {
                        String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);//原SKU列表不带状态
                        final String statusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);//需要保证后续寻找到的产品编码,都带原始状态
                        List<ProductUnitEntity> units = dao.getUnitList(sku);//为每一个SKU获取单位
                        for(ProductUnitEntity unit : units)
                        {
                            if(!unitAndTotalCountMap.containsKey(unit.getUnit())){
                                unitAndTotalCountMap.put(unit.getUnit(), 0);
                            }
                            final String pidAndStatus = unit.getProductID() + statusKey;
                            // Only positive counts count. A selected product whose counts are all
                            // zero does not appear in the summary.
                            int count = Utils.obj2int(mNeedSaveData.PidStatusAndCountMapOfOtherList.get(pidAndStatus));
                            if (count > 0) {
                                unitAndTotalCountMap.put(unit.getUnit(), Utils.obj2int(unitAndTotalCountMap.get(unit.getUnit()))+count);
                                if(!skuAndStatusList.contains(skuStatus)){skuAndStatusList.add(skuStatus);}//只加一次
                                // Each pid+status occurs once in the manual list, so a plain put
                                // is enough here. The AI part below adds to this value.
                                totalPidStatusAndCountMap.put(pidAndStatus,String.valueOf(count));//此时不会跨包埠了,count所以可以直接覆盖
                            }
                        }
                    }
                }

                //endregion

                //region 计算AI汇总数
                if(mNeedSaveData.LastFilledAiOcrPhotoIndexShelfAndDetailMap!=null && mNeedSaveData.LastFilledAiOcrPhotoIndexShelfAndDetailMap.size()>0)
                {
                    // For every shelf entry, the count key is shelf tag plus "layer\nNN" plus
                    // product ID, the same key AiFilledAdapter writes. Example: 3 in the manual
                    // list plus 2 on one shelf and 4 on another gives 9 for that pid+status.
                    for(Map.Entry<String, TreeMap<String, String>> temp:mNeedSaveData.LastFilledAiOcrPhotoIndexShelfAndDetailMap.entrySet())
                    {
                        final String shelfTag = temp.getKey();
                        final TreeMap<String, String> layerAndSnAndSkuStatusMap = temp.getValue();
                        if(layerAndSnAndSkuStatusMap==null||layerAndSnAndSkuStatusMap.isEmpty()){continue;}
                        for(Map.Entry<String, String> layerAndSnAndSkuStatusEntry : layerAndSnAndSkuStatusMap.entrySet())
                        {
                            final String layerAndSn = layerAndSnAndSkuStatusEntry.getKey();
                            final String sku_status = layerAndSnAndSkuStatusEntry.getValue();
                            final String sku = ProductSKUStockEntity.getSkuFromSkuStatus(sku_status);
                            final String statusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(sku_status);
                            List<ProductUnitEntity> units = dao.getUnitList(sku);//为每一个SKU获取单位
                            for(ProductUnitEntity unit : units)
                            {
                                if(!unitAndTotalCountMap.containsKey(unit.getUnit())){
                                    unitAndTotalCountMap.put(unit.getUnit(), 0);
                                }
                                // Shelf tag, layer-and-sequence key and product ID are
                                // concatenated directly, matching convert_InitUnitView's key
                                // exactly.
                                final String shelfAndSnAndPid = shelfTag + layerAndSn + unit.getProductID();
                                int count = Utils.obj2int(mNeedSaveData.AiOcrPhotoIndexShelfLayerSnPidAndCountMap.get(shelfAndSnAndPid));
                                if(count>0)
                                {
                                    unitAndTotalCountMap.put(unit.getUnit(), Utils.obj2int(unitAndTotalCountMap.get(unit.getUnit()))+count);
                                    if(!skuAndStatusList.contains(sku_status)){skuAndStatusList.add(sku_status);}//只加一次
                                    final String pidAndStatus = unit.getProductID() + statusKey;
                                    // The same product and status may appear on many shelves, so
                                    // this adds to any earlier value, including the manual count
                                    // put above.
                                    totalPidStatusAndCountMap.put(pidAndStatus,String.valueOf(Utils.obj2int(totalPidStatusAndCountMap.get(pidAndStatus))+count));//跨包埠了,所以需要累加
                                }
                            }
                        }
                    }
                }
                //endregion
                //region 排序
                final String sortTypeKey4ReportStock = VSfaConfig.getSortTypeKey4ReportStock();
                // Same ordering rules as sortAsync, except that keys whose SKU is unknown go last
                // instead of comparing equal.
                Collections.sort(skuAndStatusList,(skuAndStatus1, skuAndStatus2) -> {
                    ProductSKUEntity entity1 = mSkuAndProductEntityMap.get(ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStatus1));
                    ProductSKUEntity entity2 = mSkuAndProductEntityMap.get(ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStatus2));
                    // Entries whose SKU is not in mSkuAndProductEntityMap sort after all other
                    // entries.
                    if(entity1==null||entity2==null){return entity1==entity2 ? 0 : (entity1==null ? 1 : -1);}
                    // An unrecognised sort key returns 0 everywhere. Collections.sort is stable,
                    // so the first-seen order is kept.
                    switch (sortTypeKey4ReportStock){
                        case "StockStatus":
                            // The ordered stock status keys are loaded lazily from the database
                            // once per task. A status not in that list has index -1 and sorts
                            // first.
                            if(mStatusKeyList==null){
                                mStatusKeyList = new ArrayList<>(DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys)).keySet());
                            }
                            int compare = Integer.compare(mStatusKeyList.indexOf(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuAndStatus1)),
                                    mStatusKeyList.indexOf(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuAndStatus2)));
                            if(compare==0){
                                compare = String.CASE_INSENSITIVE_ORDER.compare(entity1.getSKUName(), entity2.getSKUName());
                            }
                            return compare;
                        case "Name":
                            return String.CASE_INSENSITIVE_ORDER.compare(entity1.getSKUName(),entity2.getSKUName());
                        default:return 0;
                    }
                });
                //endregion
                final SpannableStringBuilder totalUnitAndCountDisplayText = ProductUnit.getTotalUnitAndCountDisplayText(unitAndTotalCountMap);

                // The adapter is built off the UI thread but bound in publishProgress, together
                // with the summed unit text.
                final TotalListAdapter totalAdapter = new TotalListAdapter(requireContext(), skuAndStatusList,totalPidStatusAndCountMap);
                publishProgress(() -> {
                    getTextView(R.id.txvTotalCount).setText(totalUnitAndCountDisplayText);
                    rvReportProductList.setAdapter(totalAdapter);
                    refreshEmptyView();
                });
                return null;
            }
        }.execute();
    }

    /**
     * Sorts the saved selection in place in the background by the stored sort key, rebuilds the
     * manual adapter's data on the UI thread, then runs onOk there.
     */
    protected void sortAsync(final Runnable onOk) {
        final String sortTypeKey4ReportStock = VSfaConfig.getSortTypeKey4ReportStock();
        new ParallelAsyncTask4CpuWithDialog/*TODO 耗时可能较长*/(requireActivity(), SortTypeHelper.getSortTypeName(sortTypeKey4ReportStock)){
            ArrayList<String> mStatusKeyList = null;
            @Override
            protected Boolean doInBackground_ProcessIt() {
                // The order is saved with the state, so the manual list keeps its sort when
                // restored. Keys with unknown SKUs compare equal to everything.
                Collections.sort(mNeedSaveData.SelectedSkuAndStatusList,(skuAndStatus1, skuAndStatus2) -> {
                    ProductSKUEntity entity1 = mSkuAndProductEntityMap.get(ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStatus1));
                    ProductSKUEntity entity2 = mSkuAndProductEntityMap.get(ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStatus2));
                    if(entity1==null||entity2==null){return  0;}
                    switch (sortTypeKey4ReportStock){
                        case "StockStatus":
                            if(mStatusKeyList==null){
                                mStatusKeyList = new ArrayList<>(DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys)).keySet());
                            }
                            int compare = Integer.compare(mStatusKeyList.indexOf(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuAndStatus1)),
                                    mStatusKeyList.indexOf(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuAndStatus2)));
                            if(compare==0){
                                compare = String.CASE_INSENSITIVE_ORDER.compare(entity1.getSKUName(), entity2.getSKUName());
                            }
                            return compare;
                        case "Name":
                            return String.CASE_INSENSITIVE_ORDER.compare(entity1.getSKUName(),entity2.getSKUName());
                        default:return 0;
                    }
                });
                // Entities are built in the background right after sorting, so replaceData
                // receives them already in the new order.
                final List<ProductSKUStockEntity> selectedProductSKUEntityList = mNeedSaveData.getSelectedProductSKUEntityList(mSkuAndProductEntityMap);
                publishProgress(() -> {
                    mReportProductsAdapter.replaceData(selectedProductSKUEntityList);
                    if(onOk!=null){onOk.run();}
                });
                return null;
            }
        }.execute();
    }

    /**
     * Makes the saved selection equal the given list while keeping the order of keys that stay.
     * Then it clears the search, re-sorts and returns the view to the manual list.
     */
    public void updateSelectedProduct(List<String> skuAndStatusList) {
        if (skuAndStatusList == null) {
            skuAndStatusList = new ArrayList<>();
        }
        // The iterator's remove is used so entries can be dropped during the walk. A null argument
        // became an empty list above, so this removes every key.
        for (Iterator<String> iterator = mNeedSaveData.SelectedSkuAndStatusList.iterator(); iterator.hasNext(); ) {
            String skuAndStatus = iterator.next();
            if (!skuAndStatusList.contains(skuAndStatus)) {
                iterator.remove();
            }
        }
        // New keys are appended in the order given, and a key listed twice is added once.
        for (String skuAndStatus:  skuAndStatusList)
        {
            if (!mNeedSaveData.SelectedSkuAndStatusList.contains(skuAndStatus)) {
                mNeedSaveData.SelectedSkuAndStatusList.add(skuAndStatus);
            }
        }
        getView(R.id.rlSearchResult).setVisibility(View.GONE);//添加后关闭搜索结果列表
        getEditText(R.id.edSearch).setText(null);//添加后把之前搜索关键字清空
        getEditText(R.id.edSearch).clearFocus();

        // Runs after sorting. If the picker is not on OTHERS, moving it there triggers the
        // listener, which binds the manual list. If it already is, showOtherList is called
        // directly, because no change event fires.
        final Runnable defaultShowRunnable = ()->{
            if(mNeedSaveData.LastRootGroupNameList != null) {
                final int position = mNeedSaveData.LastRootGroupNameList.indexOf(ROOT_GROUP_NAME_OTHERS);
                if (position != mScrollPicker.getSelectedPosition()) {//如果不处于"其它类别"，则切换到"其它类别"
                    mScrollPicker.setSelectedPosition(position);//将会自动触发刷新,请注意这里不要阻塞
                    return;
                }
            }
            showOtherList();
        };
        // Going through sortAsync means the list is sorted before it is shown.
        sortAsync(defaultShowRunnable);
    }


    /**
     * Lists one shelf's AI entries in key order. Each row shows the layer-and-sequence label, a
     * header on the first entry of each layer, and up to three unit counters writing to
     * AiOcrPhotoIndexShelfLayerSnPidAndCountMap.
     */
    class AiFilledAdapter extends BaseAdapterEx3<String> {
        private final TreeMap<String /*layerAndSn*/,String/*SKU+status*/> mLayerSnAndSkuStatusMap;
        private final String mAiOcrPhotoIndexShelf;

        /**
         * Rows come from a snapshot of the key set, while SKU lookups go through the map passed
         * in, which is the one stored in mNeedSaveData.
         */
        public AiFilledAdapter(Context context, String aiOcrPhotoIndexShelf,@NonNull TreeMap<String /*layerAndSn*/,String/*SKU+status*/> layerAndSnAndSkuStatusMap) {
            super(context, R.layout.report_product_stock_item_ai,new ArrayList<>(layerAndSnAndSkuStatusMap.keySet()));
            mAiOcrPhotoIndexShelf = aiOcrPhotoIndexShelf;
            mLayerSnAndSkuStatusMap = layerAndSnAndSkuStatusMap;
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull String layerAndSn) {
            // The value is SKU plus a two-character status key, split by position. A value shorter
            // than two characters would fail the substring.
            final String SKUAndStatus = TextUtils.valueOfNoNull(mLayerSnAndSkuStatusMap.get(layerAndSn));
            final String SKU = SKUAndStatus.substring(0, SKUAndStatus.length() - 2);//SKU与状态在不同字段存储
            final String stockStatusKey = SKUAndStatus.substring(SKU.length());
            ProductSKUEntity SKUEntity = mSkuAndProductEntityMap.get(SKU);
            List<ProductUnitEntity> unitList = UnitDao.getUnitList(SKU);

            // split[0] is the layer and split[1] is the per-layer sequence from onPageSelected's
            // renumbering.
            final String[] split = layerAndSn.split("\n");
            final String shelfTag = split[0];
            final int snTotal = Utils.obj2int(split[1]);

            holder.getTextView(R.id.group_title).setText(TextUtils.getString(R.string.z2187)+shelfTag+TextUtils.getString(R.string.z6070));
            // Only the entry numbered 01 gets the layer header, so each layer shows one title
            // above its entries.
            holder.getView(R.id.group_title).setVisibility(snTotal>1?View.GONE:View.VISIBLE);//明细才显示
            holder.getView(R.id.group_divider).setVisibility(snTotal>1?View.GONE:View.VISIBLE);//明细才显示

            // Shows the full key, layer and sequence on two lines, as the row label.
            holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(layerAndSn));
            //[S]产品状态
            TextView tvProductStatus = (TextView) holder.getView(R.id.tvProductStatus);
            tvProductStatus.setVisibility(CM01_LesseeCM.isEnableStockReportMutiStatusMode() ? View.VISIBLE :View.GONE);
            tvProductStatus.setText(TextUtils.getString(R.string.s1449));
            //[E]产品状态

            holder.getTextView(R.id.tvProductName).setText(SKUEntity != null ? SKUEntity.getSKUName() : SKU);

            holder.getView(R.id.imgStatus).setVisibility(View.VISIBLE);//有状态，有状态才有这个图标
            ViewUtils.setMarginRight(holder.getView(R.id.imgStatus), (int) ResourceUtils.getDimension(R.dimen.base_unit_size));//非上报产品会从左边拉伸图标，需要调节一下margin
            holder.getView(R.id.ivDelete).setVisibility(View.GONE);//不允许删除

            //[S]上次上报和上次销售
            holder.getTextView(R.id.txvInfo1).setText(ReportProductStockAdapter_AI.getLastReport(mLastReportPidStatusAndCountMap, unitList, stockStatusKey));
            holder.getTextView(R.id.txvInfo2).setText(ReportProductStockAdapter_AI.getLastSales(mLastSalesPidStatusAndCountMap, unitList, stockStatusKey));
            //[E]上次上报和上次销售
            //region 单位和数量
            final View[] unitViewList = new View[]{holder.getView(R.id.layoutProductUnit0), holder.getView(R.id.layoutProductUnit1), holder.getView(R.id.layoutProductUnit2)};
            // There are three unit slots. Units beyond the third are not shown, and unused slots
            // are hidden; the middle slot is centred for three units and right-aligned for two.
            for (int i = 0, unitViewListLength = unitViewList.length; i < unitViewListLength; i++) {
                View view = unitViewList[i];
                if (unitList.size() > i) {
                    view.setVisibility(View.VISIBLE);
                    if(unitList.size() >= 3 && i == 1 && (view instanceof LinearLayout)){
                        ((LinearLayout)view).setGravity(Gravity.CENTER);
                    }
                    if(unitList.size() == 2 && i == 1 && (view instanceof LinearLayout)){
                        ((LinearLayout)view).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }
                    // Each slot's ViewHolder is cached in its tag, so recycled rows reuse it.
                    if(view.getTag() == null){view.setTag(new ViewHolder(view, null));}
                    convert_InitUnitView(layerAndSn, (ViewHolder) view.getTag(), unitList.get(i));
                } else {
                    view.setVisibility(View.GONE);
                }
            }
            //endregion
        }

        /**
         * Binds one unit counter to its count in mNeedSaveData. The key is shelf tag plus
         * layer-and-sequence plus product ID, the same key showTotalList sums.
         */
        private void convert_InitUnitView(String layerAndSn, final ViewHolder holder, ProductUnitEntity unitEntity) {
            final String fieldTooltip = AiFilledAdapter.this.mAiOcrPhotoIndexShelf + layerAndSn +  unitEntity.getProductID();
            holder.getTextView(R.id.tvUnit).setText(unitEntity.getUnit());//单位
            CounterView cvCount = ((CounterView)holder.getView(R.id.cvCount));//数量录入

            // Each change stores the count as text and rewrites this shelf's total line. The
            // listener is replaced on every bind, so a recycled counter writes only to the row it
            // now shows.
            cvCount.setOnCountChangeListener((curView, count) -> {
                mNeedSaveData.AiOcrPhotoIndexShelfLayerSnPidAndCountMap.put(fieldTooltip, String.valueOf(count));
                getTextView(R.id.txvTotalCount).setText(mNeedSaveData.getTotalCountDisplayTextOfAiFilled(AiFilledAdapter.this.mAiOcrPhotoIndexShelf));
            });
            // The stored count is set without notifying, so binding a row never writes back into
            // the map. A missing entry shows as 0.
            cvCount.setCountNoNotify(Utils.obj2int(mNeedSaveData.AiOcrPhotoIndexShelfLayerSnPidAndCountMap.get(fieldTooltip)));
        }
    }

    /**
     * Read-only summary rows built by showTotalList. Each row numbers itself by position and shows
     * each unit's summed count for its SKU and status.
     */
    class TotalListAdapter extends BaseAdapterEx3<String> {
        private final Map<String/*pid+status*/,String/*count*/ > mTotalPidStatusAndCountMap;

        /**
         * The list and the pid+status totals are the ones showTotalList computed; the adapter only
         * displays them.
         */
        public TotalListAdapter(Context context, @Nullable List<String> SkuAndStatusList/*SKU+status*/,Map<String/*pid+status*/,String/*count*/ > totalPidStatusAndCountMap) {
            super(context, R.layout.report_product_stock_item_ai, SkuAndStatusList);
            mTotalPidStatusAndCountMap = totalPidStatusAndCountMap;
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull String SKUAndStatus){
            // As in AiFilledAdapter, the last two characters are the stock status key and the rest
            // is the SKU.
            final String SKU = SKUAndStatus.substring(0, SKUAndStatus.length() - 2);//SKU与状态在不同字段存储
            final String stockStatusKey = SKUAndStatus.substring(SKU.length());
            ProductSKUEntity SKUEntity = mSkuAndProductEntityMap.get(SKU);
            List<ProductUnitEntity> unitList = UnitDao.getUnitList(SKU);

            holder.getView(R.id.group_title).setVisibility(View.GONE);//从不显示
            holder.getView(R.id.group_divider).setVisibility(View.GONE);

            // The serial number is the 1-based row position, not an AI sequence.
            holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(holder.position+1));

            // The real status is shown here, unlike AiFilledAdapter, whose rows always show one
            // fixed label. It is visible only in multi-status mode.
            StockStatusEnum.initTextView((TextView) holder.getView(R.id.tvProductStatus), stockStatusKey);
            holder.getView(R.id.tvProductStatus).setVisibility(CM01_LesseeCM.isEnableStockReportMutiStatusMode() ? View.VISIBLE :View.GONE);
            holder.getTextView(R.id.tvProductName).setText(SKUEntity != null ? SKUEntity.getSKUName() : SKU);

            holder.getView(R.id.imgStatus).setVisibility(View.GONE);
            holder.getView(R.id.ivDelete).setVisibility(View.GONE);//不允许删除

            //[S]上次上报和上次销售
            holder.getTextView(R.id.txvInfo1).setText(ReportProductStockAdapter_AI.getLastReport(mLastReportPidStatusAndCountMap, unitList, stockStatusKey));
            holder.getTextView(R.id.txvInfo2).setText(ReportProductStockAdapter_AI.getLastSales(mLastSalesPidStatusAndCountMap, unitList, stockStatusKey));
            //[E]上次上报和上次销售
            //region 单位和数量
            final View[] unitViewList = new View[]{holder.getView(R.id.layoutProductUnit0), holder.getView(R.id.layoutProductUnit1), holder.getView(R.id.layoutProductUnit2)};
            for (int i = 0, unitViewListLength = unitViewList.length; i < unitViewListLength; i++) {
                View view = unitViewList[i];
                if (unitList.size() > i) {
                    view.setVisibility(View.VISIBLE);
                    if(unitList.size() >= 3 && i == 1 && (view instanceof LinearLayout)){
                        ((LinearLayout)view).setGravity(Gravity.CENTER);
                    }
                    if(unitList.size() == 2 && i == 1 && (view instanceof LinearLayout)){
                        ((LinearLayout)view).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }
                    // The unit slot's holder is created once and kept in the view tag for later
                    // binds.
                    final ViewHolder unitViewHolder;
                    if(view.getTag() == null) {
                        view.setTag(unitViewHolder = new ViewHolder(view, null));
                    }else{
                        unitViewHolder = (ViewHolder) view.getTag();
                    }
                    ProductUnitEntity unitEntity = unitList.get(i);
                    // The lookup key is product ID plus status, matching how showTotalList filled
                    // the total map.
                    final String key = unitEntity.getProductID() + stockStatusKey;

                    unitViewHolder.getTextView(R.id.tvUnit).setText(unitEntity.getUnit());

                    CounterView cvCount = ((CounterView)unitViewHolder.getView(R.id.cvCount));//数量录入
                    cvCount.setCountNoNotify(Utils.obj2int(mTotalPidStatusAndCountMap.get(key)));
                    // Counters are set without notification and locked read-only, so totals can
                    // only change through the manual and shelf views.
                    cvCount.setReadOnlyMode(true);//只读
                } else {
                    view.setVisibility(View.GONE);
                }
            }
            //endregion
        }

    }
}
