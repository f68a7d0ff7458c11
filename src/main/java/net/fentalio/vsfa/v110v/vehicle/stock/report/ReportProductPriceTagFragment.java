/*
 * Builds the price-tag reporting page of a visit step, where products are picked by search,
 * barcode scan or a product selection screen and their prices are then entered per product. All
 * entered state lives in one ReportProductPriceTagNeedSaveData object, restored from the state
 * manager in initData and handed back in onSave. When AI recognition is enabled, onPageSelected
 * reads the last recognition result on a background task, groups the recognized products by photo
 * and shelf, and pre-fills prices. A horizontal picker then switches the list between the manually
 * picked products, each photo group, a merged total and, in one path, a not-on-shelf list.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.StringScrollPicker;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.MS432_AIOCRItemMapEntity;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduApiErrors;
import net.fentalio.vsfa.v121v.ai.waiqin.WaiQinOcrRequestResult;
import net.fentalio.vsfa.v121v.ai.waiqin.WaiQinOcrRequestResultParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that keeps the SKU-plus-status keys chosen for price reporting and renders them through
 * several adapters, one per root group chosen in the horizontal picker.
 */
public class ReportProductPriceTagFragment extends WorkBaseScanFragment<ReportProductPriceTagManager> {
    /**
     * Fixed root group names shown in the picker; refreshSelectedListView compares the selected
     * picker text against them to decide which list to show, so any other text is treated as a
     * photo group key.
     */
    private static final String ROOT_GROUP_NAME_OTHERS = "其它";
    private static final String ROOT_GROUP_NAME_TOTAL = "汇总后";
    private static final String ROOT_GROUP_NAME_NOT_SHELF = "非货架";
    /**
     * Shared state for every list on this page; adapters receive this same object, so edits they
     * make are seen here and saved by onSave.
     */
    private ReportProductPriceTagNeedSaveData mNeedSaveData = new ReportProductPriceTagNeedSaveData();
    private RecyclerListView rvReportProductList;
    private StringScrollPicker mScrollPicker;
    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    private ReportProductPriceTagAdapter mReportProductsAdapter;
    /**
     * Products of the current customer keyed by SKU; sortSync and the adapters resolve
     * SKU-plus-status keys through it, and a key whose SKU is missing has no entity.
     */
    private Map<String, ProductSKUEntity> mSkuAndProductEntityMap;
    private ProductUnitEntity.Dao mUnitDAO;

    /**
     * Creates the unit DAO on first use and reuses it afterwards, including from the background
     * recognition task.
     */
    public ProductUnitEntity.Dao getUnitDAO() {
        if(mUnitDAO == null){
            mUnitDAO = new ProductUnitEntity.Dao();
        }
        return mUnitDAO;
    }

    /**
     * Must run before the views are built, because the search adapter, the picker data and the
     * report adapter all read mNeedSaveData and the product map set up here.
     */
    private void initData() {
        ReportProductPriceTagNeedSaveData cachedData = getStateManager().getNeedSaveData();
        if (cachedData != null) {
            mNeedSaveData = cachedData;
        }
        // Customer fields are always overwritten with the current visit's values, even when cached
        // data was restored.
        mNeedSaveData.CustomerId = getCustomerID();
        mNeedSaveData.CustomerName = getCustomerName();
        // A fresh state has only the OTHERS group, so the picker stays hidden and the manually
        // picked list is shown; the singleton list is fixed in size, and later code replaces it
        // rather than adding to it.
        if(mNeedSaveData.LastRootGroupNameList == null){
            mNeedSaveData.LastRootGroupNameList = Collections.singletonList(ROOT_GROUP_NAME_OTHERS);
        }

        mSkuAndProductEntityMap = new ProductSKUEntity.Dao(getContext()).getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());

        // The search adapter gets every product of the map as a new list, and is told which keys
        // are already selected so it can mark them.
        mSearchResultAdapter = new SearchResultAdapter_MPU<>(requireContext(), new ArrayList<>(mSkuAndProductEntityMap.values()));
        mSearchResultAdapter.setSelectedProductSkuAndStatusList(mNeedSaveData.SelectedSkuAndStatusList);

        // Called when a row is removed from the manually picked list: the key is dropped from both
        // the timestamp map and the selection list, and the adapter is rebuilt from the selection
        // so both stay in step.
        mReportProductsAdapter = new ReportProductPriceTagAdapter(this, mNeedSaveData, mSkuAndProductEntityMap, liftedItem -> {
            if (liftedItem != null) {
                final String skuAndStockStatus = liftedItem.getSKUAndStockStatusKey();
                mNeedSaveData.SelectedSkuStatusAndTimestampList.remove(skuAndStockStatus);
                mNeedSaveData.SelectedSkuAndStatusList.remove(skuAndStockStatus);
                mReportProductsAdapter.replaceData(mNeedSaveData.getSelectedProductSKUEntityList(mSkuAndProductEntityMap));
            }
        });
    }

    /**
     * Inflates the layout, then wires the search bar, the group picker and the sort button, and
     * finally shows the list of the group currently selected in the picker.
     */
    private View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View rootView = inflater.inflate(R.layout.report_product_price_tag_fragment, container, false);

        initView_SearchBar();
        initView_StringScrollPicker(rootView);
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4ReportPriceTag()));
        // The button shows the current sort type's name; tapping it lets the user choose between
        // time and name order.
        getTextView(R.id.btnSort).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                // Options are compared by key only, so the entry matching the stored sort key is
                // preselected regardless of its display value.
                MessageUtils.showSingleChoiceListDialog(requireActivity(), "", Arrays.asList(SortTypeHelper.SORT_BY_TIME, SortTypeHelper.SORT_BY_NAME),
                        new KeyValueEntity(VSfaConfig.getSortTypeKey4ReportPriceTag(), null),
                        (left, right) -> left.getKey().equals(right.getKey()),
                        liftedItem -> {
                            if (liftedItem == null) {
                                return;
                            }
                            // The choice is stored in the config first, because sortAsync reads
                            // the sort type from the config rather than from this dialog.
                            VSfaConfig.setSortTypeKey4ReportPriceTag(liftedItem.getKey());
                            getTextView(R.id.btnSort).setText(liftedItem.getValue());
                            sortAsync(null);
                        });
            }
        });

        initView_ListView();
        refreshSelectedListView();
        return rootView;
    }

    private void initView_ListView() {
        rvReportProductList = (RecyclerListView) getView(R.id.rvReportProductList);
    }

    /**
     * Wires scanning, text filtering, result picking and the add-product button of the search bar.
     */
    private void initView_SearchBar() {
        getView(R.id.btnScanCode).setOnClickListener(v -> onScanClick());
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChangedEx(Editable s) {
                // Blank or whitespace-only text hides the result panel; otherwise the selected
                // marks are refreshed before filtering on the trimmed text, so products picked
                // since the last search show as chosen.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                } else {
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(mNeedSaveData.SelectedSkuAndStatusList);
                    mSearchResultAdapter.filter(s.toString().trim());
                }
            }
        });
        ListView lv = (ListView) getView(R.id.lvSearchResult);
        lv.setAdapter(mSearchResultAdapter);
        lv.setEmptyView(getView(R.id.ll_vehicle_search_empty));
        lv.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductSKUEntity product) {
                hideSoftKeyboard();
                // Works on a copy of the selection so that updateSelectedProduct can compare old
                // and new lists; a product already present is not added twice.
                List<String> skuAndStockStatusList = new ArrayList<>(mNeedSaveData.SelectedSkuAndStatusList);
                // Search results always add the SKU with the fixed status suffix "01", the same
                // key form used by the AI readers.
                final String newSkuAndStockStatus = product.getSKU() + "01";
                if (!skuAndStockStatusList.contains(newSkuAndStockStatus)) {
                    skuAndStockStatusList.add(newSkuAndStockStatus);
                }
                updateSelectedProduct(skuAndStockStatusList);
            }
        });
        getView(R.id.btnAddProduct).setOnClickListener(v -> onAddProductClick());
    }

    /**
     * Sets up the horizontal group picker with two text sizes and two colors, fills it with the
     * saved root group names, and selects the first one.
     */
    private void initView_StringScrollPicker(View rootView) {
        mScrollPicker = rootView.findViewById(R.id.scrollPicker);
        mScrollPicker.setTextSize((int) ResourceUtils.getDimensionFromAttribute(requireContext(), R.attr.text_size_small),
                (int) ResourceUtils.getDimensionFromAttribute(requireContext(), R.attr.text_size_normal));
        mScrollPicker.setColor(ResourceUtils.getColor(R.color.primary_text), ResourceUtils.getColor(R.color.secondary_text));
        mScrollPicker.setHorizontal(true);
        mScrollPicker.setDisallowInterceptTouch(true);
        mScrollPicker.setData(mNeedSaveData.LastRootGroupNameList);
        mScrollPicker.setSelectedPosition(0);
        // Every change of the picker's selection rebuilds the visible list for the newly selected
        // group.
        mScrollPicker.setOnSelectedListener((picker, position) -> refreshSelectedListView());
    }

    /**
     * Opens the product selection screen with the current selection so it can show what is already
     * chosen; the promotion display is switched off through an extra.
     */
    public void onAddProductClick() {
        Intent intent = SelectProductActivity.getStartIntent(getContext(), getCustomerID(), null, mNeedSaveData.SelectedSkuAndStatusList, 1,
                getProductCustomerGroupIdDownloaded());
        intent.putExtra("INTENT_KEY_SHOW_PROMOTION", false);
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, @Nullable Intent data) {
                // A cancelled result leaves the selection untouched.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // A missing extra yields null here, which updateSelectedProduct turns into an
                    // empty list and so clears the whole selection.
                    final ArrayList<String> skuAndStockStatusList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                    updateSelectedProduct(skuAndStockStatusList);
                }
            }
        });
    }

    /**
     * Puts the scanned value into the search box, which fires the text watcher and filters the
     * result list; the cursor is placed after the last character.
     */
    @Override
    public void onBarCodeScanned(@NonNull String barcodeValue) {
        getEditText(R.id.edSearch).setText(barcodeValue);
        getEditText(R.id.edSearch).setSelection(getEditText(R.id.edSearch).getText().toString().length());
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initData has to come first, as initView reads the adapters and saved data it creates.
        initData();
        return initView(inflater, container);
    }

    /**
     * Each time this page is shown, the latest AI recognition result of the visit is turned into
     * root groups, shelf detail maps and prices, unless that result was already applied.
     */
    @Override
    protected void onPageSelected() {
        super.onPageSelected();
        final boolean isEnableAiOcrFillPriceFrom2Order = AI_OCR_Manager.isEnableAiOcr4AutoReportPriceTagFrom2Order();
        final boolean isEnableAiOcrFillPrice = AI_OCR_Manager.isEnableAiOcr4AutoReportPriceTag();
        // Nothing runs when both AI switches are off, so groups and prices from an earlier fill
        // stay as they are.
        if (isEnableAiOcrFillPrice || isEnableAiOcrFillPriceFrom2Order) {
            mNeedSaveData.isAiPhotoHadChanged = false;
            new ParallelAsyncTask4CpuWithDialog(requireContext(), TextUtils.getString(R.string.h1324)) {
                @Override
                protected Boolean doInBackground_ProcessIt() throws Exception {
                    // Loads the visit's recognition state; the second argument is picked by which
                    // switch is on.
                    final AI_OCR_StateManager.VisitState visitState = AI_OCR_StateManager.newVisitStateInstance(requireContext(), getVisitRecordID(), isEnableAiOcrFillPriceFrom2Order ? 2 : 17);
                    final AI_OCR_Result lastTotalAiOcrResult = visitState.getLastTotalAiOcrResult();
                    // Without recognition results or without recognition photos, earlier AI data
                    // is cleared so the page falls back to the OTHERS group only.
                    if (lastTotalAiOcrResult == null || lastTotalAiOcrResult.size() <= 0) {
                        clearAiFilled();
                        LogEx.d(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcrFillPriceFrom2Order, "没有AI的识别结果数据");
                        return null;
                    }

                    final List<PhotoPanelEntity> lastOcrPhotos = visitState.getLastOcrPhotos();
                    if (lastOcrPhotos == null || lastOcrPhotos.size() == 0) {
                        clearAiFilled();
                        LogEx.d(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcrFillPriceFrom2Order, "没有AI的拍照数据!");
                        return null;
                    }
                    // The same image batch is never applied twice; skipping here keeps prices and
                    // deletions the user made after the first fill.
                    if (mNeedSaveData.LastFilledAiOcrImageUUID != null && mNeedSaveData.LastFilledAiOcrImageUUID.equals(lastTotalAiOcrResult.getImageUUID())) {
                        LogEx.d(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcrFillPriceFrom2Order, "已经填充过这批照片的AI识别数据,本次将忽略执行");
                        return null;
                    }
                    // Old AI data is cleared before reading, and the batch id is stored at once,
                    // so a failing reader still counts this batch as applied.
                    clearAiFilled();
                    mNeedSaveData.LastFilledAiOcrImageUUID = lastTotalAiOcrResult.getImageUUID();

                    // Only provider values 1 and 6 have a reader; any other value leaves the root
                    // groups as OTHERS alone, set by clearAiFilled.
                    if (1 == AI_OCR_Manager.getAiOcrProvider()) {
                        readFromAiOcrResult_Baidu(visitState, lastOcrPhotos);
                    } else if (6 == AI_OCR_Manager.getAiOcrProvider()) {
                        readFromAiOcrResult_WaiQin(visitState, lastTotalAiOcrResult, lastOcrPhotos);
                    }

                    // Outside the order-based mode, each product number in the total result gets
                    // its price written to both the entered and the AI price maps under product id
                    // plus "01", replacing any price already entered; numbers with no matching
                    // product are skipped.
                    if (!isEnableAiOcrFillPriceFrom2Order) {
                        for (final String productNumber : lastTotalAiOcrResult.keySet()) {
                            final ProductUnitEntity productEntity = getUnitDAO().getProductEntityByProductNumber(productNumber);
                            if (productEntity == null) {
                                continue;
                            }
                            final String price = lastTotalAiOcrResult.getString(productNumber);
                            final String productPS0 = productEntity.getProductID() + "01";
                            mNeedSaveData.PidStatusAndPriceMap.put(productPS0, price);
                            mNeedSaveData.PidStatusAndAiPriceMap.put(productPS0, price);
                        }
                    }

                    // View updates run through publishProgress, since this method runs off the
                    // main thread; the picker gets the new group list and its default position
                    // before the list is rebuilt.
                    publishProgress(() -> {
                        if (mScrollPicker != null) {
                            mScrollPicker.setData(mNeedSaveData.LastRootGroupNameList);
                            scrollPickerSetDefaultSelectedPosition();
                        }
                        refreshSelectedListView();
                    });
                    return null;
                }

                // Resets every AI-derived field to an empty state, leaving entered prices in
                // PidStatusAndPriceMap and the manual selection untouched, and refreshes the
                // picker and list to match.
                private void clearAiFilled() {
                    mNeedSaveData.LastRootGroupNameList = Collections.singletonList(ROOT_GROUP_NAME_OTHERS);
                    mNeedSaveData.LastFilledAiOcrImageUUID = null;
                    mNeedSaveData.LastFilledAiOcrPhotoIndexShelfAndDetailMap = null;
                    mNeedSaveData.PidStatusAndAiPriceMap.clear();
                    mNeedSaveData.AiOcrPidStatusSet.clear();
                    mNeedSaveData.AiOcrSkuStatusSet.clear();

                    publishProgress(() -> {
                        if (mScrollPicker != null) {
                            mScrollPicker.setData(mNeedSaveData.LastRootGroupNameList);
                            scrollPickerSetDefaultSelectedPosition();
                        }
                        refreshSelectedListView();
                    });
                }

                // Builds the photo groups from the stored JSON result and publishes them as the
                // root group list, followed by OTHERS and TOTAL.
                private void readFromAiOcrResult_WaiQin(AI_OCR_StateManager.VisitState visitState, AI_OCR_Result aiOcrResult, List<PhotoPanelEntity> lastOcrPhotos) {
                    try {
                        final TreeMap<String, TreeMap<String, String>> photoIndexShelfAndDetailMap = readFromAiOcrResult_WaiQin_getPhotoIndexShelfAndDetailMap(visitState, aiOcrResult, lastOcrPhotos);
                        List<String> allGroupNameList = new ArrayList<>();
                        readFromAiOcrResult_addGroupsFromPhotoIndexShelfAndDetailMap(allGroupNameList, photoIndexShelfAndDetailMap);
                        allGroupNameList.add(ROOT_GROUP_NAME_OTHERS);
                        allGroupNameList.add(ROOT_GROUP_NAME_TOTAL);
                        mNeedSaveData.LastRootGroupNameList = allGroupNameList;
                        mNeedSaveData.LastFilledAiOcrPhotoIndexShelfAndDetailMap = photoIndexShelfAndDetailMap;
                    } catch (Exception ex) {
                        LogEx.e(getWorkStepTitle(), "readFromAiOcrResult_WaiQin", "ImageUUID=", aiOcrResult.getImageUUID(), ex);
                    }
                }

                // Parses the stored JSON of the batch into a map from photo group name to a map
                // from layer and serial text to SKU-plus-status key; an empty or unparsable result
                // gives an empty map.
                @NonNull
                private TreeMap<String, TreeMap<String, String>> readFromAiOcrResult_WaiQin_getPhotoIndexShelfAndDetailMap(AI_OCR_StateManager.VisitState visitState, AI_OCR_Result aiOcrResult, List<PhotoPanelEntity> lastOcrPhotos) {
                    final TreeMap<String, TreeMap<String, String>> photoIndexShelfAndDetailMap = new TreeMap<>();
                    String resultJson = visitState.getResultJson(aiOcrResult.getImageUUID());
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(resultJson)) {
                        LogEx.d(getWorkStepTitle(), "readFromAiOcrResult_WaiQin", "resultJsonIsEmpty");
                        return photoIndexShelfAndDetailMap;
                    }
                    final WaiQinOcrRequestResult aiResource = JsonUtils.fromJson(resultJson, WaiQinOcrRequestResult.class);
                    if (aiResource == null) {
                        LogEx.d(getWorkStepTitle(), "readFromAiOcrResult_WaiQin", "序列化失败=Null");
                        return photoIndexShelfAndDetailMap;
                    }

                    // Counters only feed the summary log line below; they do not affect the
                    // result.
                    int totalCount = 0;
                    int notType01ProductNumberCount = 0;
                    int invalidProductNumberCount = 0;
                    int invalidPriceCount = 0;
                    int validCount = 0;

                    final ArrayList<String> skuAndStockStatusList = new ArrayList<>(mNeedSaveData.SelectedSkuAndStatusList);
                    // Each result item is one photo; its group name is formatted from the photo's
                    // 1-based index and a label for its image type.
                    for (WaiQinOcrRequestResultParameters.AiResult aiCategoryResult : aiResource.getResponseData().getAiResults()) {
                        String imageGroupName = String.format(TextUtils.getString(R.string.z1131),
                                readFromAiOcrResult_WaiQin_addGroupByPhotoIndex_getIndexByImageUrl(lastOcrPhotos, aiCategoryResult.imageUrl),
                                readFromAiOcrResult_WaiQin_addGroupByPhotoIndex_getImageTypeName(aiCategoryResult.imageType));
                        TreeMap<String, String> photoDetailMap = new TreeMap<>();
                        for (WaiQinOcrRequestResultParameters.AiResultUnit unit : aiCategoryResult.getUnits()) {
                            // Units missing either the SKU id or the product code are skipped
                            // before counting, so totalCount only counts units that have both.
                            if (TextUtils.isEmptyOrOnlyWhiteSpace(unit.skuId) || TextUtils.isEmptyOrOnlyWhiteSpace(unit.waiqin365_prd_code)) {
                                continue;
                            }
                            ++totalCount;
                            final ProductUnitEntity productEntity = getUnitDAO().getProductEntityByProductNumber(unit.waiqin365_prd_code);
                            if (productEntity == null) {
                                ++invalidProductNumberCount;
                                continue;
                            }
                            // Products whose type key is not "01" are skipped after lookup, so
                            // they get no group entry, no AI set entry and no price.
                            if(!"01".equals(productEntity.getProductTypeKey())){
                                ++notType01ProductNumberCount;
                                continue;
                            }
                            final String productId = productEntity.getProductID();
                            final String sku = productEntity.getSKU();
                            // Both key forms use the suffix "01": the SKU form feeds the group
                            // detail map and AiOcrSkuStatusSet, the product id form feeds the
                            // price maps.
                            final String ps0 = sku + "01";
                            final String p0 = productId + "01";
                            mNeedSaveData.AiOcrSkuStatusSet.add(ps0);
                            mNeedSaveData.AiOcrPidStatusSet.add(p0);
                            if (!skuAndStockStatusList.contains(ps0)) {
                                skuAndStockStatusList.add(ps0);
                            }
                            // Detail keys are layer and serial number split by a newline; the
                            // later merge step reads the part before the newline as the layer.
                            String objectDetailName = String.format("%s\n%s", unit.layer, unit.waiqin365_serial_num);
                            photoDetailMap.put(objectDetailName, ps0);

                            LogEx.d(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcrFillPriceFrom2Order, imageGroupName, objectDetailName, unit.waiqin365_prd_code, productEntity.getProductName());
                            final String priceAi;
                            // The discount price wins when it parses above zero, else the original
                            // price is used; for example discount "0" and original "5.5" give
                            // "5.5".
                            if (Utils.obj2double(unit.discountPrice) > 0) {
                                priceAi = unit.discountPrice;
                            } else {
                                priceAi = unit.originalPrice;
                            }
                            // A positive AI price is always recorded as the AI price, but only
                            // fills the entered price when that is not above zero, so an entered
                            // "6" stays while the AI price becomes "5.5".
                            if (Utils.obj2double(priceAi) > 0) {
                                mNeedSaveData.PidStatusAndAiPriceMap.put(p0, priceAi);
                                if (Utils.obj2double(mNeedSaveData.PidStatusAndPriceMap.get(p0)) <= 0) {
                                    mNeedSaveData.PidStatusAndPriceMap.put(p0, priceAi);
                                }
                                ++validCount;
                            } else {
                                ++invalidPriceCount;
                            }
                        }
                        // Photos with no accepted unit get no group, so they never appear in the
                        // picker.
                        if (photoDetailMap.size() > 0) {
                            photoIndexShelfAndDetailMap.put(imageGroupName, photoDetailMap);
                        }
                    }
                    LogEx.i(getWorkStepTitle(), "解析识别结果", "统计信息", "totalCount=", totalCount, "notType01ProductNumberCount=", notType01ProductNumberCount, "invalidProductNumberCount="
                            , invalidProductNumberCount, "invalidPriceCount=", invalidPriceCount, "validCount=", validCount
                            , "PidStatusAndAiPriceMap=", mNeedSaveData.PidStatusAndAiPriceMap.size(), "AiOcrPidStatusSet=", mNeedSaveData.AiOcrPidStatusSet.size(), "AiOcrSkuStatusSet=", mNeedSaveData.AiOcrSkuStatusSet.size());
                    LogEx.d(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcrFillPriceFrom2Order, "合并前=", photoIndexShelfAndDetailMap);
                    return photoIndexShelfAndDetailMap;
                }

                // Returns the 1-based position of the first photo whose save path occurs inside
                // the image URL, or 0 when none does; three photos with a match on the second give
                // 2.
                private int readFromAiOcrResult_WaiQin_addGroupByPhotoIndex_getIndexByImageUrl(List<PhotoPanelEntity> lastOcrPhotos, String imageUrl) {
                    for (int index = 0; index < lastOcrPhotos.size(); index++) {
                        final PhotoPanelEntity photoEntity = lastOcrPhotos.get(index);
                        if (imageUrl.contains(photoEntity.getOriginalPath4save())) {
                            return index + 1;
                        }
                    }
                    return 0;
                }

                // Maps an image type key to a display label used in the group name.
                private String readFromAiOcrResult_WaiQin_addGroupByPhotoIndex_getImageTypeName(String imageTypeKey) {
                    final List<String> onlySupportAiOcrImageTypeList = CM01_LesseeCM.getListOnlyFromMainServer("EnableWaiQinImageTypeList");
                    // When the configured list of allowed types is not empty and lacks this key,
                    // the same label as type 0 is returned without consulting the switch.
                    if (onlySupportAiOcrImageTypeList.size() > 0 && !onlySupportAiOcrImageTypeList.contains(imageTypeKey)) {
                        return "未识别";
                    }
                    // The key is parsed as an int with -1 as default, so unparsable keys fall into
                    // the default branch, which appends the raw key to a fixed prefix.
                    switch (Utils.obj2int(imageTypeKey, -1)) {
                        case 0:
                            return "未识别";
                        case 1:
                            return "低温拍照";
                        case 2:
                            return "货架";
                        case 3:
                            return "堆头";
                        case 4:
                            return "端架";
                        case 5:
                            return "收银台";
                        case 6:
                            return "形象化陈列";
                        case 7:
                            return "冷风柜";
                        case 8:
                            return "单开门冰箱";
                        case 9:
                            return "双开门冰箱";
                        case 10:
                            return "卧柜";
                        case 21:
                            return "暖柜";
                        case 23:
                            return "地堆";
                        case 24:
                            return "割箱";
                        case 25:
                            return "挂架";
                        case 26:
                            return "侧柜";
                        case 27:
                            return "挂网";
                        case 31:
                            return "货架式包柱";
                        default:
                            return "类型" + imageTypeKey;
                    }
                }

                // Builds photo and shelf groups from per-photo JSON results, then publishes them
                // followed by OTHERS, TOTAL and, when enabled and filled, NOT_SHELF; prices are
                // not read here but in the loop after this call.
                private void readFromAiOcrResult_Baidu(AI_OCR_StateManager.VisitState visitState, List<PhotoPanelEntity> lastOcrPhotos) throws JSONException {
                    final TreeMap<String, TreeMap<String, String>> photoIndexShelfAndDetailMap = readFromAiOcrResult_BaiDu_getPhotoIndexShelfAndDetailMap(visitState, lastOcrPhotos);

                    List<String> allGroupNameList = new ArrayList<>();
                    readFromAiOcrResult_addGroupsFromPhotoIndexShelfAndDetailMap(allGroupNameList, photoIndexShelfAndDetailMap);
                    allGroupNameList.add(ROOT_GROUP_NAME_OTHERS);
                    allGroupNameList.add(ROOT_GROUP_NAME_TOTAL);
                    // The NOT_SHELF group is added only when its config switch is on and at least
                    // one product was found off the shelves.
                    if (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrNoShelfSenceAutoFilledPriceTag")) {
                        if (mNeedSaveData.getNotShelfSkuStatusList().size() > 0) {
                            allGroupNameList.add(ROOT_GROUP_NAME_NOT_SHELF);
                        }
                    }
                    mNeedSaveData.LastRootGroupNameList = allGroupNameList;
                    mNeedSaveData.LastFilledAiOcrPhotoIndexShelfAndDetailMap = photoIndexShelfAndDetailMap;
                }

                // Walks the photos in order and reads each one's stored response; photos with no
                // response, a common error or no results are skipped.
                @NonNull
                private TreeMap<String, TreeMap<String, String>> readFromAiOcrResult_BaiDu_getPhotoIndexShelfAndDetailMap(AI_OCR_StateManager.VisitState visitState, List<PhotoPanelEntity> lastOcrPhotos) throws JSONException {
                    //<照片序号+货架>,<层级+位置编号,SKU+状态>
                    final TreeMap<String, TreeMap<String, String>> imageIndexShelfAndDetailMap = new TreeMap<>();
                    for (int index = 0; index < lastOcrPhotos.size(); index++) {
                        PhotoPanelEntity photoPanelEntity = lastOcrPhotos.get(index);
                        String imageUUID = AI_OCR_StateManager.getImageUUID(photoPanelEntity);
                        // Responses are looked up by the image UUID of each photo, so a photo
                        // without a stored response adds nothing.
                        String imageRecognizedResult = visitState.getPreResponseResultByImageUUID(imageUUID);
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(imageRecognizedResult)) {
                            continue;
                        }
                        JSONObject recognizedJson = new JSONObject(imageRecognizedResult);
                        if (BaiduApiErrors.isHadCommonError(recognizedJson)) {
                            continue;
                        }
                        JSONArray results = recognizedJson.optJSONArray("results");
                        final int resultCount = results == null ? 0 : results.length();
                        if (resultCount == 0) {
                            continue;
                        }
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject unit = results.optJSONObject(i);
                            if (unit == null) {
                                continue;
                            }

                            String objectName = unit.optString("name");
                            String skuCode = unit.optString("sku_code");
                            // The product number comes from the name mapping table, falling back
                            // to sku_code when the mapping is empty or whitespace; when both are
                            // blank the unit is logged and skipped.
                            String waiqin365_prd_code = TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(MS432_AIOCRItemMapEntity.DAO.getProductNumber(objectName), skuCode);
                            if (TextUtils.isEmptyOrOnlyWhiteSpace(waiqin365_prd_code)) {
                                LogEx.w(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcrFillPriceFrom2Order, "找不到百度识别项名称对应的产品编码映射=", objectName, "sku_code=", skuCode);
                                continue;
                            }
                            final ProductUnitEntity productEntity = getUnitDAO().getProductEntityByProductNumber(waiqin365_prd_code);
                            if (productEntity == null) {
                                LogEx.w(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcrFillPriceFrom2Order, "找不到此编码无对应的产品信息=", waiqin365_prd_code, "sku_code=", skuCode, ProductEntity.ProductEntityDao.getProductStatusByProductNumber(waiqin365_prd_code));
                                continue;
                            }
                            final String productId = productEntity.getProductID();
                            final String sku = productEntity.getSKU();
                            final String ps08 = sku + "01";
                            final String p08 = productId + "01";
                            // The product id key is added before the shelf and layer checks, so
                            // units skipped below still count as recognized in AiOcrPidStatusSet.
                            mNeedSaveData.AiOcrPidStatusSet.add(p08);
                            int shelf = unit.optInt("shelf");
                            // A shelf value of zero or below, including a missing one, puts the
                            // SKU key once into the not-shelf list instead of any photo group.
                            if (shelf <= 0) {//没有上货架的表示产品
                                if (!mNeedSaveData.getNotShelfSkuStatusList().contains(ps08)) {
                                    mNeedSaveData.getNotShelfSkuStatusList().add(ps08);
                                }
                                continue;
                            }

                            // Units with no positive layer are dropped from the groups but keep
                            // the product id entry added above.
                            int layer = unit.optInt("layer");
                            if (layer <= 0) {
                                continue;
                            }

                            // Group names combine the 1-based photo index and the shelf number, so
                            // each shelf of each photo forms its own group.
                            String imageGroupName = String.format(TextUtils.getString(R.string.z1132), index + 1, shelf);
                            String goodsSNList = TextUtils.valueOfNoNull(unit.optString("sku_sn"));
                            //<货道><物件><序号>
                            String[] goodsSNListItemList = goodsSNList.split("-");

                            // Up to three dash-separated parts of sku_sn are parsed as ints; a
                            // part that is not positive gives empty text, values below 10 get a
                            // leading zero, and the second and third parts are prefixed by a dash.
                            String objectGroupNameRoad = Utils.obj2int(goodsSNListItemList.length > 0 ? goodsSNListItemList[0] : 0) <= 0 ? ""
                                    : (Utils.obj2int(goodsSNListItemList.length > 0 ? goodsSNListItemList[0] : 0) < 10 ? ("0" + Utils.obj2int(goodsSNListItemList.length > 0 ? goodsSNListItemList[0] : 0)) : (Utils.obj2int(goodsSNListItemList.length > 0 ? goodsSNListItemList[0] : 0) + ""));

                            String objectGroupNameGoods = Utils.obj2int(goodsSNListItemList.length > 1 ? goodsSNListItemList[1] : 0) <= 0 ? ""
                                    : (Utils.obj2int(goodsSNListItemList.length > 1 ? goodsSNListItemList[1] : 0) < 10 ? ("-0" + Utils.obj2int(goodsSNListItemList.length > 1 ? goodsSNListItemList[1] : 0)) : ("-" + Utils.obj2int(goodsSNListItemList.length > 1 ? goodsSNListItemList[1] : 0)));

                            String objectGroupNameGoodsSn = Utils.obj2int(goodsSNListItemList.length > 2 ? goodsSNListItemList[2] : 0) <= 0 ? ""
                                    : (Utils.obj2int(goodsSNListItemList.length > 2 ? goodsSNListItemList[2] : 0) < 10 ? ("-0" + Utils.obj2int(goodsSNListItemList.length > 2 ? goodsSNListItemList[2] : 0)) : ("-" + Utils.obj2int(goodsSNListItemList.length > 2 ? goodsSNListItemList[2] : 0)));

                            // For layer 2 and sku_sn "3-12-5" the key is "2", a newline, then
                            // "03-12-05"; a later unit with the same key in the same group
                            // replaces the earlier one.
                            String objectDetailName = String.format("%d\n%s%s%s", layer, objectGroupNameRoad, objectGroupNameGoods, objectGroupNameGoodsSn);

                            // The inner map for a group is created on the first unit that lands in
                            // it.
                            TreeMap<String, String> objectNameAndPS08Map = imageIndexShelfAndDetailMap.get(imageGroupName);
                            if (objectNameAndPS08Map == null) {
                                objectNameAndPS08Map = new TreeMap<>();
                                imageIndexShelfAndDetailMap.put(imageGroupName, objectNameAndPS08Map);
                            }
                            objectNameAndPS08Map.put(objectDetailName, ps08);
                            mNeedSaveData.AiOcrSkuStatusSet.add(ps08);
                            LogEx.d(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcrFillPriceFrom2Order, imageGroupName, objectDetailName, "sku_sn=", goodsSNList, waiqin365_prd_code, skuCode, objectName, productEntity.getProductName());
                        }
                    }
                    LogEx.d(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcrFillPriceFrom2Order, "合并前=", imageIndexShelfAndDetailMap);
                    return imageIndexShelfAndDetailMap;
                }

                // Adds each non-empty group name to the list in the outer map's string order and
                // rewrites its detail map in place, so the map stored in the saved data holds the
                // renumbered keys.
                private void readFromAiOcrResult_addGroupsFromPhotoIndexShelfAndDetailMap(List<String> groupNameList, TreeMap<String, TreeMap<String, String>> photoIndexShelfAndDetailMap) {
                    for (Map.Entry<String, TreeMap<String, String>> photoIndexShelfAndDetailEntry : photoIndexShelfAndDetailMap.entrySet()) {
                        String imageGroupName = photoIndexShelfAndDetailEntry.getKey();
                        TreeMap<String, String> photoDetailMap = photoIndexShelfAndDetailEntry.getValue();
                        // Empty detail maps add no group name, so the picker never offers a group
                        // with nothing to show.
                        if (photoDetailMap.isEmpty()) {
                            continue;
                        }
                        groupNameList.add(imageGroupName);

                        //同一层级上连续重复的产品只保留一个,并按层级重新编号
                        String lastShelf = null;
                        // Tracks the previous entry's layer and key while walking the detail map
                        // in its string key order.
                        String lastObjectPS08 = null;
                        int layerIndexNew = 1;
                        TreeMap<String, String> photoDetailMapNew = new TreeMap<>();
                        // For entries "1\n01"→A, "1\n02"→A, "1\n03"→B, "2\n01"→A the result is
                        // "1\n01"→A, "1\n02"→B, "2\n01"→A.
                        for (Map.Entry<String, String> photoDetailEntry : photoDetailMap.entrySet()) {
                            String objectPS08 = photoDetailEntry.getValue();
                            String shelf = photoDetailEntry.getKey().split("\n")[0];
                            // A new layer resets the counter and keeps the entry even if its
                            // product equals the last one of the previous layer.
                            if (!shelf.equals(lastShelf)) {
                                lastShelf = shelf;
                                layerIndexNew = 0;
                            } else {
                                // Within one layer, an entry whose product matches the previous
                                // kept entry is dropped.
                                if (TextUtils.valueOfNoNull(objectPS08).equals(lastObjectPS08)) {
                                    continue;
                                }
                            }
                            ++layerIndexNew;
                            // Positions below 10 get a leading zero so string order keeps matching
                            // numeric order up to 99.
                            String objectDetailNewKey = String.format("%s\n%s", shelf, (layerIndexNew > 9 ? layerIndexNew : "0" + layerIndexNew));
                            lastObjectPS08 = objectPS08;
                            photoDetailMapNew.put(objectDetailNewKey, objectPS08);
                        }
                        // The old map object is reused rather than replaced, because the outer map
                        // still references it.
                        photoDetailMap.clear();
                        photoDetailMap.putAll(photoDetailMapNew);
                    }
                    LogEx.d(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcrFillPriceFrom2Order, "合并后=", photoIndexShelfAndDetailMap);
                }
            }.execute();
        }
    }

    /**
     * Hands the shared state back to the state manager, from which initData restores it when the
     * page is built again.
     */
    @Override
    public void onSave() {
        getStateManager().setNeedSaveData(mNeedSaveData);
    }

    /**
     * Opens the barcode capture screen and forwards a successful result to onBarCodeScanned; a
     * null decoded value becomes empty text.
     */
    public void onScanClick() {
        startActivityForResult(new Intent(getContext(), CaptureActivity.class), new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, @Nullable Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, data)));
                }
            }
        });
    }

    /**
     * Shows the empty view instead of the list when the current adapter has no rows; when the
     * layout has no empty view the list stays visible.
     */
    public void refreshEmptyView() {
        boolean isEmptyList = rvReportProductList.getAdapter() == null || rvReportProductList.getAdapter().getItemCount() == 0;
        View emptyView = getView(android.R.id.empty);

        if (isEmptyList) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                if (rvReportProductList != null) {
                    rvReportProductList.setVisibility(View.GONE);
                }
            } else {
                if (rvReportProductList != null) {
                    rvReportProductList.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (rvReportProductList != null) {
                rvReportProductList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the search, then shows the title or the picker depending on whether more than one
     * root group exists, and installs the list for the selected group.
     */
    private void refreshSelectedListView() {
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        getEditText(R.id.edSearch).setText(null);
        getEditText(R.id.edSearch).clearFocus();

        // With one group only the fixed title is shown; with more, the picker replaces it.
        getView(R.id.llTitle).setVisibility(mNeedSaveData.LastRootGroupNameList.size() > 1 ? View.GONE : View.VISIBLE);
        mScrollPicker.setVisibility(mNeedSaveData.LastRootGroupNameList.size() > 1 ? View.VISIBLE : View.GONE);
        if (rvReportProductList == null || mScrollPicker.getData() == null || mScrollPicker.getData().isEmpty()) {
            return;
        }
        // The selected group name is compared with the three fixed names first; any other name is
        // a photo group key.
        final String selectedRootGroupName = TextUtils.valueOfNoNull(mScrollPicker.getData().get(mScrollPicker.getSelectedPosition()));
        if (TextUtils.isEmptyOrOnlyWhiteSpace(selectedRootGroupName)) {
            return;
        }
        if (ROOT_GROUP_NAME_OTHERS.equals(selectedRootGroupName)) {
            showOtherList();
            return;
        }
        if (ROOT_GROUP_NAME_TOTAL.equals(selectedRootGroupName)) {
            showTotalList();
            return;
        }
        if (ROOT_GROUP_NAME_NOT_SHELF.equals(selectedRootGroupName)) {
            showNotShelfList();
            return;
        }
        // A photo group name with no stored detail map, for example after the AI data was cleared,
        // leaves the current adapter in place.
        if (mNeedSaveData.LastFilledAiOcrPhotoIndexShelfAndDetailMap == null) {
            return;
        }
        final TreeMap<String, String> selectedShelfGroupDetailList = mNeedSaveData.LastFilledAiOcrPhotoIndexShelfAndDetailMap.get(selectedRootGroupName);
        if (selectedShelfGroupDetailList == null) {
            return;
        }
        // 展示产品列表
        rvReportProductList.setAdapter(new ReportProductPriceTagAiFilledAdapter(this, mNeedSaveData, mSkuAndProductEntityMap, selectedShelfGroupDetailList, (aiFilledPH, objectName) -> {
            mNeedSaveData.deleteFilledAiOcrSkuStatus(selectedRootGroupName, objectName);
            aiFilledPH.setOriginalItems(new ArrayList<>(selectedShelfGroupDetailList.keySet()));
            refreshEmptyView();
        }));

        refreshEmptyView();
    }

    /**
     * Selects the TOTAL group when its config switch is on and the group exists, otherwise the
     * first group.
     */
    private void scrollPickerSetDefaultSelectedPosition() {
        if (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableReportProductPriceTagDefaultSelectTotal")) {
            final int rootGroupNameList_TotalIndex = mNeedSaveData.LastRootGroupNameList.indexOf(ROOT_GROUP_NAME_TOTAL);
            if (rootGroupNameList_TotalIndex >= 0) {
                mScrollPicker.setSelectedPosition(rootGroupNameList_TotalIndex);
                return;
            }
        }
        mScrollPicker.setSelectedPosition(0);
    }

    //初始 日期，时间控件
    public void showDatePicker(final View textView, final String defaultValue, final String key, final Map<String, String> map) {
        // Picks a date, writes the formatted text into the given TextView and into the map under
        // the given key.
        DateTimePicker2 timePicker = new DateTimePicker2(this.requireContext(), (calendar, calendarString) -> {
            ((TextView) textView).setText(calendarString);
            map.put(key, calendarString);
        });
        timePicker.setCalendarStringPattern("yy年M月d日")
                .setCalendarStringValue(defaultValue)
                .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                .show();
    }

    //显示非货架的商品的ListView
    private void showNotShelfList() {
        // Sorts the live not-shelf list itself by name, so the saved order changes too; removing a
        // row removes it from that same list.
        final List<String> notShelfSkuAndStockStatusList = mNeedSaveData.getNotShelfSkuStatusList();
        sortSync(notShelfSkuAndStockStatusList, "Name");
        ReportProductPriceTagAllListAdapter adapter = new ReportProductPriceTagAllListAdapter(this, mNeedSaveData, mSkuAndProductEntityMap, notShelfSkuAndStockStatusList, liftedItem -> {
            mNeedSaveData.getNotShelfSkuStatusList().remove(liftedItem);
        });
        rvReportProductList.setAdapter(adapter);
        refreshEmptyView();
    }

    //显示其他的商品的ListView
    private void showOtherList() {
        // The manually picked list reuses one adapter created in initData, which sortAsync and
        // updateSelectedProduct keep up to date.
        rvReportProductList.setAdapter(mReportProductsAdapter);
        refreshEmptyView();
    }

    //显示汇总后的商品的ListView
    private void showTotalList() {
        // Builds the merged list on a background task with a progress dialog and installs the
        // adapter on the main thread.
        new ParallelAsyncTask4CpuWithDialog(requireActivity(), TextUtils.getString(R.string.label_VehicleSummarizingList)) {
            @Override
            protected Boolean doInBackground_ProcessIt() {
                // getTotalSkuAndStatusList returns the keys sorted here by name; the adapter works
                // on this list.
                final List<String> totalSkuAndStockStatusList = mNeedSaveData.getTotalSkuAndStatusList();
                sortSync(totalSkuAndStockStatusList, "Name");
                // Removing a row from the merged list removes the key everywhere it can appear:
                // this list, the manual selection with its timestamp, the AI groups and the
                // not-shelf list.
                ReportProductPriceTagAllListAdapter adapter = new ReportProductPriceTagAllListAdapter(ReportProductPriceTagFragment.this, mNeedSaveData, mSkuAndProductEntityMap, totalSkuAndStockStatusList, liftedItem -> {
                    totalSkuAndStockStatusList.remove(liftedItem);
                    mNeedSaveData.SelectedSkuStatusAndTimestampList.remove(liftedItem);
                    mNeedSaveData.SelectedSkuAndStatusList.remove(liftedItem);
                    mReportProductsAdapter.replaceData(mNeedSaveData.getSelectedProductSKUEntityList(mSkuAndProductEntityMap));
                    mNeedSaveData.deleteFilledAiOcrSkuStatus(null, liftedItem);
                    mNeedSaveData.getNotShelfSkuStatusList().remove(liftedItem);
                });
                publishProgress(() -> {
                    rvReportProductList.setAdapter(adapter);
                    refreshEmptyView();
                });
                return null;
            }
        }.execute();
    }

    /**
     * Sorts the selection in the background, then replaces the manual list's data on the main
     * thread and only then runs the optional callback.
     */
    protected void sortAsync(final Runnable onSuccessfullyFinished) {
        // The sort type is read once before the task starts, so a later change does not affect
        // this run.
        final String sortType = VSfaConfig.getSortTypeKey4ReportPriceTag();
        new ParallelAsyncTask4CpuWithDialog(this.requireActivity(), SortTypeHelper.getSortTypeName(sortType)) {
            @Override
            protected Boolean doInBackground_ProcessIt() {
                // The selection list is sorted in place, so the new order is saved with the data.
                sortSync(mNeedSaveData.SelectedSkuAndStatusList, sortType);
                List<ProductSKUStockEntity> productList = mNeedSaveData.getSelectedProductSKUEntityList(mSkuAndProductEntityMap);
                publishProgress(() -> {
                    mReportProductsAdapter.replaceData(productList);
                    if (onSuccessfullyFinished != null) {
                        onSuccessfullyFinished.run();
                    }
                });
                return null;
            }
        }.execute();
    }

    /**
     * Sorts SKU-plus-status keys in place by product name without regard to case, or by selection
     * time with the newest first; any other sort type keeps the order, since the list sort is
     * stable.
     */
    private void sortSync(List<String> skuAndStockStatusList, final String sortType) {
        Collections.sort(skuAndStockStatusList, (left, right) -> {
            final ProductSKUEntity leftEntity = mSkuAndProductEntityMap.get(ProductSKUStockEntity.getSkuFromSkuStatus(left));
            final ProductSKUEntity rightEntity = mSkuAndProductEntityMap.get(ProductSKUStockEntity.getSkuFromSkuStatus(right));
            // Items whose SKU is not in the product map sort after all other items.
            if (leftEntity == null || rightEntity == null) {
                // When both entities are missing the pair is equal; otherwise the missing one
                // sorts after.
                return leftEntity == rightEntity ? 0 : (leftEntity == null ? 1 : -1);
            }
            switch (sortType) {
                case "Name":
                    return String.CASE_INSENSITIVE_ORDER.compare(leftEntity.getSKUName(), rightEntity.getSKUName());
                case "Time":
                    // The timestamps are read crosswise on purpose of the order: a larger
                    // timestamp on the left gives -1, so later-selected keys come first.
                    long leftTime = Utils.obj2long(mNeedSaveData.SelectedSkuStatusAndTimestampList.get(right));
                    long rightTime = Utils.obj2long(mNeedSaveData.SelectedSkuStatusAndTimestampList.get(left));
                    return leftTime < rightTime ? -1 : leftTime == rightTime ? 0 : 1;
                default:
                    return 0;
            }
        });
    }

    /**
     * Makes the selection equal to the given list while keeping existing keys in their order with
     * their original timestamps; null is treated as empty and clears the selection.
     */
    public void updateSelectedProduct(List<String> skuAndStockStatusList) {
        if (skuAndStockStatusList == null) {
            skuAndStockStatusList = new ArrayList<>();
        }
        // Keys no longer in the new list are removed from the selection list only; their
        // timestamps stay in the map.
        Iterator<String> iterator = mNeedSaveData.SelectedSkuAndStatusList.iterator();
        while (iterator.hasNext()) {
            if (!skuAndStockStatusList.contains(iterator.next())) {
                iterator.remove();
            }
        }

        // Each key not yet selected is appended and stamped with the current app clock time, so
        // time sort puts it first; duplicates in the input are added once.
        for (String newSkuAndStockStatus : skuAndStockStatusList) {
            if (!mNeedSaveData.SelectedSkuAndStatusList.contains(newSkuAndStockStatus)) {
                mNeedSaveData.SelectedSkuAndStatusList.add(newSkuAndStockStatus);
                mNeedSaveData.SelectedSkuStatusAndTimestampList.put(newSkuAndStockStatus, VSfaInnerClock.getCurrentCalendar().getTimeInMillis());
            }
        }

        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        getEditText(R.id.edSearch).setText(null);
        getEditText(R.id.edSearch).clearFocus();
        // 展示产品列表
        sortAsync(() -> {
            if (mNeedSaveData.LastRootGroupNameList != null) {
                final int rootGroupNameList_OtherIndex = mNeedSaveData.LastRootGroupNameList.indexOf(ROOT_GROUP_NAME_OTHERS);
                // When the picker is on another group it is moved to OTHERS and the method
                // returns; only when it already shows OTHERS is that list installed here directly.
                if (rootGroupNameList_OtherIndex != mScrollPicker.getSelectedPosition()) {
                    mScrollPicker.setSelectedPosition(rootGroupNameList_OtherIndex);
                    return;
                }
            }
            showOtherList();
        });
    }
}
