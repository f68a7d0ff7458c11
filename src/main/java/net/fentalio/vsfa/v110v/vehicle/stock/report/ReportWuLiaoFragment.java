/*
 * Builds the page for reporting display materials during a visit. The user picks products by
 * search, barcode scan or a selection screen, and the picked SKU-status keys are kept in a
 * ReportWuLiaoNeedSaveData object; the state manager supplies that object in initData and gets it
 * back in onSave. A horizontal string picker switches one list view between the manual "others"
 * group, AI-recognised photo groups and the fixed non-shelf and total names, each shown with its
 * own adapter. When the page is selected with AI filling on, a background task reads the visit's
 * latest recognition result, rebuilds the group maps and picker data, then redraws on the UI
 * thread.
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
import androidx.recyclerview.widget.RecyclerView;

import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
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
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity_MPU_CPR;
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
 * 产品陈列物料上报
 */
public class ReportWuLiaoFragment extends WorkBaseScanFragment<ReportWuLiaoManager> {
    /**
     * Picker label for the manually selected products. initData and clearAiFilled fall back to a
     * picker that holds only this group, and add2SelectedProduct moves the picker to it after
     * adding.
     */
    public static final String ROOT_GROUP_NAME_OTHERS = "其它";
    /**
     * When this name is the selected picker entry, refreshSelectedListView routes to
     * showNotShelfList.
     */
    public static final String ROOT_GROUP_NAME_NOT_SHELF = "非货架";
    /**
     * When this name is the selected picker entry, refreshSelectedListView routes to
     * showTotalList.
     */
    public static final String ROOT_GROUP_NAME_TOTAL = "汇总后";

    /**
     * Filters the SKUs loaded in initData as the user types in the search box. Before each filter
     * it is handed the current selected key list again.
     */
    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    /**
     * Adapter for the others group. It is built once in initData and refilled through replaceData
     * whenever the selection or its order changes.
     */
    private ReportWuLiaoAdapter mAdapterOfOther;
    /**
     * Holds all persisted page state. initData replaces it with the state manager's copy, when one
     * exists, before any adapter is built, so every adapter built there receives the restored
     * instance.
     */
    private ReportWuLiaoNeedSaveData mNeedSaveData = new ReportWuLiaoNeedSaveData();
    /**
     * Group selector. Its data is mNeedSaveData.LastRootGroupNameList, and its selected position
     * decides which adapter refreshSelectedListView installs.
     */
    private StringScrollPicker mScrollPicker;
    /**
     * Lookup from SKU to SKU entity for the current customer. All the adapters and sortSync use
     * it, and sortSync orders keys that are missing from it last.
     */
    private Map<String, ProductSKUEntity> mSkuAndProductEntityMap;
    /**
     * Single list view shared by all groups; each group swaps in its own adapter.
     */
    private RecyclerListView rvReportProductList;

    private ProductUnitEntity.Dao mUnitDAO;
    /**
     * Creates the unit DAO on first use and reuses it for every product-number lookup made while
     * parsing AI results.
     */
    public ProductUnitEntity.Dao getUnitDAO(){
        if (mUnitDAO == null){
            mUnitDAO = new ProductUnitEntity.Dao();
        }
        return mUnitDAO;
    }

    /**
     * 添加到已选产品列表中
     *
     * @param skuStatusList
     */
    public void add2SelectedProduct(List<String> skuStatusList) {
        // A null or empty result, for example from a cancelled selection screen, returns at once
        // and leaves the search box and the list untouched.
        if (skuStatusList == null || skuStatusList.isEmpty()) {
            return;
        }

        // Keys that are already selected are skipped, so their original timestamp, which the
        // "Time" sort reads, is not refreshed by a second add.
        for (String skuAndStockStatus : skuStatusList) {
            if (!mNeedSaveData.SelectedSkuAndStatusList.contains(skuAndStockStatus)) {
                mNeedSaveData.SelectedSkuAndStatusList.add(skuAndStockStatus);
                mNeedSaveData.SelectedSkuStatusAndTimestampList.put(skuAndStockStatus, VSfaInnerClock.getCurrentCalendar().getTimeInMillis());
            }
        }

        // Closes and clears the search panel after adding. The text watcher also sees the empty
        // text and keeps the result panel hidden.
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        getEditText(R.id.edSearch).setText(null);
        getEditText(R.id.edSearch).clearFocus();

        // Resorts the selection in the background; the callback runs on the UI thread after the
        // others adapter has been refilled. If the picker is not on the others group, it is moved
        // there and the method returns without calling showOtherList; otherwise the others list is
        // installed directly.
        sortAsync(() -> {
            if (mNeedSaveData.LastRootGroupNameList != null) {
                int index = mNeedSaveData.LastRootGroupNameList.indexOf(ROOT_GROUP_NAME_OTHERS);
                if (index != mScrollPicker.getSelectedPosition()) {
                    mScrollPicker.setSelectedPosition(index);
                    return;
                }
            }
            showOtherList();
        });
    }

    /**
     * Must run before initView. It restores saved state, makes sure the picker list holds at least
     * the others group, loads the SKU map, and builds the search and others adapters that initView
     * binds.
     */
    private void initData() {
        ReportWuLiaoNeedSaveData lastNeedSaveData = getStateManager().getNeedSaveData();
        if (lastNeedSaveData != null) {
            mNeedSaveData = lastNeedSaveData;
        }
        // The customer fields are overwritten on every call, so restored state always carries the
        // current visit's customer.
        mNeedSaveData.CustomerId = getCustomerID();
        mNeedSaveData.CustomerName = getCustomerName();
        // A fresh state, or a saved one without groups, starts with only the others group. The
        // picker therefore stays hidden, because refreshSelectedListView shows it only when there
        // are more than one group.
        if (mNeedSaveData.LastRootGroupNameList == null) {
            mNeedSaveData.LastRootGroupNameList = Collections.singletonList(ROOT_GROUP_NAME_OTHERS);
        }
        // Loads every SKU for the customer and its downloaded product customer group. The search
        // adapter receives a new list built from the map's values.
        mSkuAndProductEntityMap = new ProductSKUEntity.Dao(getContext())
                .getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());

        mSearchResultAdapter = new SearchResultAdapter_MPU<>(requireContext(), new ArrayList<>(mSkuAndProductEntityMap.values()));
        mSearchResultAdapter.setSelectedProductSkuAndStatusList(mNeedSaveData.SelectedSkuAndStatusList);

        // The delete callback removes the key from both the ordered list and the timestamp map,
        // then refills the adapter from the remaining keys. A null item is ignored.
        mAdapterOfOther = new ReportWuLiaoAdapter(this, mNeedSaveData, mSkuAndProductEntityMap, skuAndStatus -> {
            if (skuAndStatus == null) {
                return;
            }
            String skuStatusKey = skuAndStatus.getSKUAndStockStatusKey();
            mNeedSaveData.SelectedSkuStatusAndTimestampList.remove(skuStatusKey);
            mNeedSaveData.SelectedSkuAndStatusList.remove(skuStatusKey);
            mAdapterOfOther.replaceData(mNeedSaveData.getSelectedProductSKUEntityList(mSkuAndProductEntityMap));
        });
    }

    /**
     * Inflates the layout and wires the search bar, picker, sort button and list.
     * refreshSelectedListView runs last, so the first group is drawn only after every view is
     * bound.
     */
    private View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View view = inflater.inflate(R.layout.report_wu_liao_fragment, container, false);
        initView_SearchBar();
        initView_StringScrollPicker(view);

        // The sort button shows the name of the saved sort type. Choosing time or name in the
        // dialog stores the choice, updates the label and resorts the selection.
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4ReportPriceTag()));
        getTextView(R.id.btnSort).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                MessageUtils.showSingleChoiceListDialog(requireActivity(), "", Arrays.asList(SortTypeHelper.SORT_BY_TIME, SortTypeHelper.SORT_BY_NAME),
                        new KeyValueEntity(VSfaConfig.getSortTypeKey4ReportPriceTag(), null),
                        (o, o2) -> o.getKey().equals(o2.getKey()), entity -> {
                            if (entity == null) {
                                return;
                            }
                            VSfaConfig.setSortTypeKey4ReportPriceTag(entity.getKey());
                            getTextView(R.id.btnSort).setText(entity.getValue());
                            // Passing no callback means only the others adapter is refilled; the
                            // picker position and the installed adapter stay as they are.
                            sortAsync(null);
                        });
            }
        });

        initView_ListView();
        refreshSelectedListView();
        return view;
    }

    private void initView_ListView() {
        rvReportProductList = (RecyclerListView) getView(R.id.rvReportProductList);
    }

    private void initView_SearchBar() {

        getView(R.id.btnScanCode).setOnClickListener(v -> onScanClick());
        // After the text changes, blank text hides the result panel. Otherwise the panel is shown,
        // the adapter gets the current selection list and then filters by the trimmed text.
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChangedEx(Editable s) {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                } else {
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(mNeedSaveData.SelectedSkuAndStatusList);
                    mSearchResultAdapter.filter(s.toString().trim());
                }
            }
        });
        ListView lvSearchResult = (ListView) getView(R.id.lvSearchResult);
        lvSearchResult.setAdapter(mSearchResultAdapter);
        // The empty view appears when the filter matches nothing.
        lvSearchResult.setEmptyView(getView(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductSKUEntity entity) {
                hideSoftKeyboard();
                // A tapped result is added as its SKU with "01" appended. This is the same key
                // form that the AI parsing builds and that sortSync splits back into a SKU.
                add2SelectedProduct(Collections.singletonList(entity.getSKU() + "01"));
            }
        });

        getView(R.id.btnAddProduct).setOnClickListener(v -> onAddProductClick());
    }

    /**
     * Sets up a horizontal picker whose data is the saved group names. Position 0 is the others
     * group unless restored AI groups come first.
     */
    private void initView_StringScrollPicker(View view) {
        mScrollPicker = (StringScrollPicker) view.findViewById(R.id.scrollPicker);
        mScrollPicker.setTextSize((int) ResourceUtils.getDimensionFromAttribute(requireContext(), R.attr.text_size_small),
                (int) ResourceUtils.getDimensionFromAttribute(requireContext(), R.attr.text_size_normal));
        mScrollPicker.setColor(ResourceUtils.getColor(R.color.primary_text),
                ResourceUtils.getColor(R.color.secondary_text));
        mScrollPicker.setHorizontal(true);
        mScrollPicker.setDisallowInterceptTouch(true);
        mScrollPicker.setData(mNeedSaveData.LastRootGroupNameList);
        mScrollPicker.setSelectedPosition(0);
        // Every selection change redraws the list for the newly chosen group.
        mScrollPicker.setOnSelectedListener((scrollPickerView, position) -> refreshSelectedListView());
    }

    /**
     * Opens the product selection screen with the customer, the product customer group, type key
     * "05" and the current selection list. The screen returns its list under the same extra key.
     * On an OK result the returned keys go through add2SelectedProduct, which skips keys already
     * selected.
     */
    public void onAddProductClick() {
        Intent intent = new Intent(requireContext(), SelectProductActivity_MPU_CPR.class);
        intent.putExtra("CustomerID", getCustomerID());
        intent.putExtra("产品客户组id", getProductCustomerGroupIdDownloaded());
        intent.putExtra("只显示未选中的项", true);
        intent.putExtra("ProductTypeKey", "05");
        intent.putStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS", mNeedSaveData.SelectedSkuAndStatusList);
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> selectedSkuAndStatusList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                    add2SelectedProduct(selectedSkuAndStatusList);
                }
            }
        });
    }

    /**
     * Places the scanned code in the search box with the cursor at the end. The text watcher then
     * runs the search, so a scan filters the results rather than adding a product directly.
     */
    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        getEditText(R.id.edSearch).setText(barCode);
        getEditText(R.id.edSearch).setSelection(getEditText(R.id.edSearch).getText().toString().length());
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initData must come before initView, because the adapters and picker data it prepares are
        // bound during initView.
        initData();
        return initView(inflater, container);
    }

    @Override
    protected void onPageSelected() {
        super.onPageSelected();
        // Either flag turns on AI filling. The order-based flag also chooses the argument 2
        // instead of 17 when the visit state is created.
        boolean isEnableAiOcr4AutoReportPriceTagFrom2Order = AI_OCR_Manager.isEnableAiOcr4AutoReportPriceTagFrom2Order();
        boolean isEnableAiOcr4AutoReportPriceTag = AI_OCR_Manager.isEnableAiOcr4AutoReportPriceTag();
        if (isEnableAiOcr4AutoReportPriceTag || isEnableAiOcr4AutoReportPriceTagFrom2Order) {
            mNeedSaveData.isAiPhotoHadChanged = false;
            // The anonymous task runs doInBackground_ProcessIt off the UI thread while a progress
            // dialog is shown, and it posts all view work through publishProgress.
            new ParallelAsyncTask4CpuWithDialog(requireContext(), TextUtils.getString(R.string.h1324)) {


                // Drops all AI-derived state: the group list goes back to only the others group,
                // and the last filled image id, the group detail map, the per-group counts, the
                // image URLs, and the recognised product and SKU sets are cleared. It then resets
                // the picker to position 0 and redraws. The manually selected keys and the
                // non-shelf list are not touched.
                private void clearAiFilled() {
                    mNeedSaveData.LastRootGroupNameList = Collections.singletonList(ROOT_GROUP_NAME_OTHERS);
                    mNeedSaveData.LastFilledAiOcrImageUUID = null;
                    mNeedSaveData.LastFilledAiOcrPhotoIndexShelfAndDetailMap = null;
                    mNeedSaveData.KEY_photoIndexShelfPidStatusAndAiCountMap.clear();
                    mNeedSaveData.KEY_photoIndexShelfAndImageUrlMap.clear();

                    mNeedSaveData.AiOcrPidStatusSet.clear();
                    mNeedSaveData.AiOcrSkuStatusSet.clear();
                    publishProgress(() -> {
                        if (mScrollPicker != null) {
                            mScrollPicker.setData(mNeedSaveData.LastRootGroupNameList);
                            mScrollPicker.setSelectedPosition(0);
                        }
                        refreshSelectedListView();
                    });
                }

                @Override
                protected Boolean doInBackground_ProcessIt() throws Exception {
                    // The visit state for this visit record provides the latest combined
                    // recognition result and the photos taken for it.
                    final AI_OCR_StateManager.VisitState visitState =
                            AI_OCR_StateManager.newVisitStateInstance(requireContext(), getVisitRecordID(), isEnableAiOcr4AutoReportPriceTagFrom2Order ? 2 : 17);
                    AI_OCR_Result lastTotalAiResult = visitState.getLastTotalAiOcrResult();
                    // With no result, or with no photos below, earlier AI groups are removed so
                    // the page shows only manual data.
                    if (lastTotalAiResult == null || lastTotalAiResult.size() <= 0) {
                        clearAiFilled();
                        LogEx.d(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcr4AutoReportPriceTagFrom2Order, "没有AI的识别结果数据");
                        return null;
                    }

                    final List<PhotoPanelEntity> photoList = visitState.getLastOcrPhotos();
                    if (photoList == null || photoList.size() == 0) {
                        clearAiFilled();
                        LogEx.d(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcr4AutoReportPriceTagFrom2Order, "没有AI的拍照数据!");
                        return null;
                    }

                    // When the image id matches the last fill, this batch has already been
                    // applied. The current groups, including any items the user deleted from them,
                    // are kept unchanged.
                    if (mNeedSaveData.LastFilledAiOcrImageUUID != null && mNeedSaveData.LastFilledAiOcrImageUUID.equals(lastTotalAiResult.getImageUUID())) {
                        LogEx.d(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcr4AutoReportPriceTagFrom2Order, "已经填充过这批照片的AI识别数据,本次将忽略执行");
                        return null;
                    }

                    // A new batch is handled here: old AI state is cleared and the new id recorded
                    // before parsing. If parsing throws, readFromAiOcrResult_WaiQin clears again,
                    // including this id, so the batch is processed again on the next page
                    // selection.
                    clearAiFilled();
                    mNeedSaveData.LastFilledAiOcrImageUUID = lastTotalAiResult.getImageUUID();

                    // Results are parsed only for provider code 6. For any other code the cleared
                    // state stays in place and only the redraw below runs.
                    if (6 == AI_OCR_Manager.getAiOcrProvider()) {
                        readFromAiOcrResult_WaiQin(visitState, lastTotalAiResult, photoList);
                    }

                    // The picker data is replaced and its selection reset on the UI thread, since
                    // the group list object changed in the background.
                    publishProgress(() -> {
                        if (mScrollPicker != null) {
                            mScrollPicker.setData(mNeedSaveData.LastRootGroupNameList);
                            mScrollPicker.setSelectedPosition(0);
                        }
                        refreshSelectedListView();
                    });
                    return null;
                }

                // Builds a map from group name to a map of position key to SKU key, using the
                // stored response for each photo's image id. Photos with a blank response, a
                // common error found by BaiduApiErrors, or no "results" array are skipped.
                private TreeMap<String, TreeMap<String, String>> readFromAiOcrResult_BaiDu_getPhotoIndexShelfAndDetailMap(final AI_OCR_StateManager.VisitState visitState, final List<PhotoPanelEntity> photoPanelEntityList) throws JSONException {
                    final TreeMap<String, TreeMap<String, String>> photoIndexShelfAndDetailMap = new TreeMap<>();
                    for (int photoIndex = 0; photoIndex < photoPanelEntityList.size(); photoIndex++) {
                        // Responses are looked up photo by photo, so photoIndex + 1 becomes the
                        // one-based photo number in the group name.
                        final String responseResult = visitState.getPreResponseResultByImageUUID(AI_OCR_StateManager.getImageUUID(photoPanelEntityList.get(photoIndex)));
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(responseResult)) {
                            continue;
                        }
                        final JSONObject responseJson = new JSONObject(responseResult);
                        if (BaiduApiErrors.isHadCommonError(responseJson)) {
                            continue;
                        }
                        final JSONArray results = responseJson.optJSONArray("results");
                        if (results == null || results.length() == 0) {
                            continue;
                        }
                        for (int i = 0; i < results.length(); i++) {
                            final JSONObject resultItem = results.optJSONObject(i);
                            if (resultItem == null) {
                                continue;
                            }
                            final String name = resultItem.optString("name");
                            final String skuCode = resultItem.optString("sku_code");
                            // The item name is first mapped through the recognition item table. If
                            // that gives nothing, the raw sku_code is used, and if both are blank
                            // the item is logged and skipped.
                            final String productNumber = TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(MS432_AIOCRItemMapEntity.DAO.getProductNumber(name), skuCode);
                            if (TextUtils.isEmptyOrOnlyWhiteSpace(productNumber)) {
                                LogEx.w(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcr4AutoReportPriceTagFrom2Order, "找不到百度识别项名称对应的产品编码映射=", name, "sku_code=", skuCode);
                                continue;
                            }

                            final ProductUnitEntity productEntity = getUnitDAO().getProductEntityByProductNumber(productNumber);
                            if (productEntity == null) {
                                LogEx.w(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcr4AutoReportPriceTagFrom2Order, "找不到此编码无对应的产品信息=", productNumber, "sku_code=", skuCode, ProductEntity.ProductEntityDao.getProductStatusByProductNumber(productNumber));
                                continue;
                            }

                            // Every resolved product is added to the recognised product set, even
                            // if the shelf or layer checks below then skip it.
                            final String productStatus = productEntity.getProductID() + "01";
                            mNeedSaveData.AiOcrPidStatusSet.add(productStatus);
                            final String skuStatus = productEntity.getSKU() + "01";
                            final int shelf = resultItem.optInt("shelf");
                            // Items without a positive shelf go to the non-shelf list, each key
                            // once, and get no position in any group.
                            if (shelf <= 0) {
                                if (!mNeedSaveData.getNotShelfSkuStatusList().contains(skuStatus)) {
                                    mNeedSaveData.getNotShelfSkuStatusList().add(skuStatus);
                                }
                                continue;
                            }

                            final int layer = resultItem.optInt("layer");
                            // An item with a shelf but no positive layer stays in the recognised
                            // product set but is placed in no group.
                            if (layer <= 0) {
                                continue;
                            }

                            // The group name is formatted from the one-based photo number and the
                            // shelf number, so each shelf of each photo becomes its own picker
                            // group.
                            final String groupName = String.format(TextUtils.getString(R.string.z1132), photoIndex + 1, shelf);
                            final String skuSn = TextUtils.valueOfNoNull(resultItem.optString("sku_sn"));
                            //sku_sn 形如 1-2-3,各段补零后拼接为序号
                            final String[] skuSnParts = skuSn.split("-");
                            // Worked example: layer 3 with sku_sn "1-12" gives "01", "-12" and "",
                            // so the key is "3\n01-12". Segments that convert to zero or less are
                            // left out.
                            final int snPart1 = Utils.obj2int(skuSnParts.length > 0 ? skuSnParts[0] : 0);
                            final String snText1 = snPart1 <= 0 ? "" : (snPart1 < 10 ? "0" + snPart1 : String.valueOf(snPart1));
                            final int snPart2 = Utils.obj2int(skuSnParts.length > 1 ? skuSnParts[1] : 0);
                            final String snText2 = snPart2 <= 0 ? "" : (snPart2 < 10 ? "-0" + snPart2 : "-" + snPart2);
                            final int snPart3 = Utils.obj2int(skuSnParts.length > 2 ? skuSnParts[2] : 0);
                            final String snText3 = snPart3 <= 0 ? "" : (snPart3 < 10 ? "-0" + snPart3 : "-" + snPart3);
                            // The TreeMap orders keys as strings, first by layer text and then by
                            // serial text, so layer "10" sorts before layer "2".
                            final String key = String.format("%d\n%s%s%s", layer, snText1, snText2, snText3);

                            TreeMap<String, String> detailMap = photoIndexShelfAndDetailMap.get(groupName);
                            if (detailMap == null) {
                                detailMap = new TreeMap<>();
                                photoIndexShelfAndDetailMap.put(groupName, detailMap);
                            }
                            // A later item with the same key in the same group replaces the
                            // earlier SKU key.
                            detailMap.put(key, skuStatus);
                            mNeedSaveData.AiOcrSkuStatusSet.add(skuStatus);
                            LogEx.d(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcr4AutoReportPriceTagFrom2Order, groupName, key, "sku_sn=", skuSn, productNumber, skuCode, name, productEntity.getProductName());
                        }
                    }
                    LogEx.d(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcr4AutoReportPriceTagFrom2Order, "合并前=", photoIndexShelfAndDetailMap);
                    return photoIndexShelfAndDetailMap;
                }

                // Parses the stored result into groups, merges and renumbers each group, then
                // publishes the group list with the others group last and stores the detail map.
                // Any exception is logged and all AI state is cleared, so a partial parse never
                // leaves half-filled groups or sets behind.
                private void readFromAiOcrResult_WaiQin(final AI_OCR_StateManager.VisitState visitState, final AI_OCR_Result lastTotalAiOcrResult, final List<PhotoPanelEntity> photoPanelEntityList) {
                    try {
                        final TreeMap<String, TreeMap<String, String>> photoIndexShelfAndDetailMap = readFromAiOcrResult_WaiQin_getPhotoIndexShelfAndDetailMap(visitState, lastTotalAiOcrResult, photoPanelEntityList);
                        final List<String> groupList = new ArrayList<>();
                        readFromAiOcrResult_addGroupsFromPhotoIndexShelfAndDetailMap(groupList, photoIndexShelfAndDetailMap);
                        groupList.add(ROOT_GROUP_NAME_OTHERS);
                        mNeedSaveData.LastRootGroupNameList = groupList;
                        mNeedSaveData.LastFilledAiOcrPhotoIndexShelfAndDetailMap = photoIndexShelfAndDetailMap;
                    } catch (Exception ex) {
                        LogEx.e(getWorkStepTitle(), "readFromAiOcrResult_WaiQin", "ImageUUID=", lastTotalAiOcrResult.getImageUUID(), ex);
                        clearAiFilled();
                    }
                }

                // Maps an image type code to a display label. When the server list of enabled
                // types is non-empty and does not contain this code, the unrecognised label is
                // returned. Codes outside the switch, including those obj2int turns into -1, get
                // the "类型" prefix followed by the raw code.
                private String readFromAiOcrResult_WaiQin_addGroupByPhotoIndex_getImageTypeName(final String imageType) {
                    List<String> enableImageTypeList = CM01_LesseeCM.getListOnlyFromMainServer("EnableWaiQinImageTypeList");
                    if (enableImageTypeList.size() > 0 && !enableImageTypeList.contains(imageType)) {
                        return "未识别";
                    }
                    switch (Utils.obj2int(imageType, -1)) {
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
                            return "类型" + imageType;
                    }
                }

                // Returns the one-based position of the first photo whose saved original path
                // occurs inside the result's image URL, or 0 when no photo matches. For example, a
                // URL that contains the second photo's path gives 2.
                private int readFromAiOcrResult_WaiQin_addGroupByPhotoIndex_getIndexByImageUrl(final List<PhotoPanelEntity> photoList, final String imageUrl) {
                    for (int i = 0; i < photoList.size(); i++) {
                        //用Contain方式匹配照片路径
                        if (imageUrl.contains(photoList.get(i).getOriginalPath4save())) {
                            return i + 1;
                        }
                    }
                    return 0;
                }

                // Reads the combined result JSON for the batch. For each result image it builds a
                // group name from the photo number and type label, records the image URL for that
                // group, and fills a map from position key to SKU key with the image's units.
                // Blank JSON or a failed deserialisation returns an empty map.
                private TreeMap<String, TreeMap<String, String>> readFromAiOcrResult_WaiQin_getPhotoIndexShelfAndDetailMap(final AI_OCR_StateManager.VisitState visitState, final AI_OCR_Result lastTotalAiOcrResult, final List<PhotoPanelEntity> photoPanelEntityList) {
                    final TreeMap<String, TreeMap<String, String>> photoIndexShelfAndDetailMap = new TreeMap<>();
                    final String resultJson = visitState.getResultJson(lastTotalAiOcrResult.getImageUUID());
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(resultJson)) {
                        LogEx.d(getWorkStepTitle(), "readFromAiOcrResult_WaiQin", "resultJsonIsEmpty");
                        return photoIndexShelfAndDetailMap;
                    }
                    final WaiQinOcrRequestResult waiQinOcrRequestResult = JsonUtils.fromJson(resultJson, WaiQinOcrRequestResult.class);
                    if (waiQinOcrRequestResult == null) {
                        LogEx.d(getWorkStepTitle(), "readFromAiOcrResult_WaiQin", "序列化失败=Null");
                        return photoIndexShelfAndDetailMap;
                    }

                    // Recognised SKUs are added to this copy, so the saved selection in
                    // mNeedSaveData is not changed by this method.
                    final ArrayList<String> selectedSkuAndStatusList = new ArrayList<>(mNeedSaveData.SelectedSkuAndStatusList);

                    // These counters only feed the statistics log line after the loop.
                    int totalCount = 0;
                    int invalidPriceCount = 0;
                    int notType05ProductNumberCount = 0;
                    int invalidProductNumberCount = 0;
                    int validCount = 0;

                    for (final WaiQinOcrRequestResultParameters.AiResult aiResult : waiQinOcrRequestResult.getResponseData().getAiResults()) {
                        // Two results that resolve to the same photo number and type share one
                        // group name. The later result replaces the earlier URL and, if it has
                        // units, the earlier detail map as well.
                        final String groupName = String.format(TextUtils.getString(R.string.z1131), readFromAiOcrResult_WaiQin_addGroupByPhotoIndex_getIndexByImageUrl(photoPanelEntityList, aiResult.imageUrl), readFromAiOcrResult_WaiQin_addGroupByPhotoIndex_getImageTypeName(aiResult.imageType));
                        mNeedSaveData.KEY_photoIndexShelfAndImageUrlMap.put(groupName, aiResult.imageUrl);
                        final TreeMap<String, String> detailMap = new TreeMap<>();
                        for (final WaiQinOcrRequestResultParameters.AiResultUnit aiResultUnit : aiResult.getUnits()) {
                            // Units missing either the SKU id or the product code are ignored and
                            // not counted in totalCount.
                            if (TextUtils.isEmptyOrOnlyWhiteSpace(aiResultUnit.skuId) || TextUtils.isEmptyOrOnlyWhiteSpace(aiResultUnit.waiqin365_prd_code)) {
                                continue;
                            }

                            totalCount++;
                            // Unknown product codes, and products whose type key is not "05", are
                            // counted separately and skipped.
                            final ProductUnitEntity productEntity = getUnitDAO().getProductEntityByProductNumber(aiResultUnit.waiqin365_prd_code);
                            if (productEntity == null) {
                                invalidProductNumberCount++;
                                continue;
                            }

                            if (!"05".equals(productEntity.getProductTypeKey())) {
                                notType05ProductNumberCount++;
                                continue;
                            }

                            final String skuStatus = productEntity.getSKU() + "01";
                            final String productStatus = productEntity.getProductID() + "01";
                            mNeedSaveData.AiOcrSkuStatusSet.add(skuStatus);
                            mNeedSaveData.AiOcrPidStatusSet.add(productStatus);
                            if (!selectedSkuAndStatusList.contains(skuStatus)) {
                                selectedSkuAndStatusList.add(skuStatus);
                            }

                            // The position key is the unit's layer and serial number joined by a
                            // newline. For example, layer 2 with serial 5 gives "2\n5"; a repeated
                            // key within one image keeps the last SKU key.
                            final String key = String.format("%s\n%s", aiResultUnit.layer, aiResultUnit.waiqin365_serial_num);
                            detailMap.put(key, skuStatus);

                            // 增加该属性的记录容器
                            final String key1 = groupName + productStatus;
                            // Counts units per group and product key, starting from 0 when there
                            // is no entry: the third unit of one product in one group stores "3".
                            // The same count is written to
                            // KEY_photoIndexShelfPidStatusAndCountMap, overwriting any value
                            // already there.
                            final String aiCount = String.valueOf(Utils.obj2int(mNeedSaveData.KEY_photoIndexShelfPidStatusAndAiCountMap.get(key1)) + 1);
                            mNeedSaveData.KEY_photoIndexShelfPidStatusAndAiCountMap.put(key1, aiCount);
                            mNeedSaveData.KEY_photoIndexShelfPidStatusAndCountMap.put(key1, aiCount);
                            LogEx.d(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcr4AutoReportPriceTagFrom2Order, groupName, key, aiResultUnit.skuId, aiResultUnit.waiqin365_prd_code, productEntity.getProductName(), "总数量=", aiCount);
                        }

                        // An image with no usable units yields no picker group, although its URL
                        // stays recorded under the group name.
                        if (detailMap.size() > 0) {
                            photoIndexShelfAndDetailMap.put(groupName, detailMap);
                        }
                    }

                    LogEx.i(getWorkStepTitle(), "解析识别结果", "统计信息", "totalCount=", totalCount,
                            "notType05ProductNumberCount=", notType05ProductNumberCount, "invalidProductNumberCount=", invalidProductNumberCount,
                            "invalidPriceCount=", invalidPriceCount, "validCount=", validCount,
                            "PidStatusAndAiPriceMap=", mNeedSaveData.KEY_photoIndexShelfPidStatusAndAiCountMap.size(),
                            "AiOcrPidStatusSet=", mNeedSaveData.AiOcrPidStatusSet.size(),
                            "AiOcrSkuStatusSet=", mNeedSaveData.AiOcrSkuStatusSet.size());

                    LogEx.d(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcr4AutoReportPriceTagFrom2Order, "合并前=", photoIndexShelfAndDetailMap);
                    return photoIndexShelfAndDetailMap;
                }

                // Adds each group with a non-empty detail map to groupList in TreeMap key order
                // and rewrites that detail map in place. Entries are walked in key order and only
                // the layer part of each key is kept. Within a layer, an entry whose SKU equals
                // the previous kept entry is dropped, and the remaining entries are numbered from
                // 01. For example, layer 1 holding A, A, B, A becomes "1\n01" A, "1\n02" B,
                // "1\n03" A.
                private void readFromAiOcrResult_addGroupsFromPhotoIndexShelfAndDetailMap(List<String> groupList, TreeMap<String, TreeMap<String, String>> photoIndexShelfAndDetailMap) {

                    for (Map.Entry<String, TreeMap<String, String>> itemRoot : photoIndexShelfAndDetailMap.entrySet()) {
                        String groupName = itemRoot.getKey();
                        TreeMap<String, String> detailMap = itemRoot.getValue();
                        if (!detailMap.isEmpty()) {
                            groupList.add(groupName);
                            TreeMap<String, String> newDetailMap = new TreeMap<>();
                            String pKey = null;
                            String pSkuStatus = null;
                            int pIndex = 0;
                            for (Map.Entry<String, String> itemDetail : detailMap.entrySet()) {
                                String skuStatus = itemDetail.getValue();
                                String key = itemDetail.getKey().split("\n")[0];
                                if (key.equals(pKey)) {
                                    //同一层中相邻的相同项合并
                                    if (TextUtils.valueOfNoNull(skuStatus).equals(pSkuStatus)) {
                                        continue;
                                    }
                                } else {
                                    // A new layer restarts the numbering, so each layer's
                                    // positions begin at 01.
                                    pIndex = 0;
                                }
                                pIndex++;
                                // Numbers below ten are zero-padded, for example "01"; from ten on
                                // they are written as is, for example "10".
                                newDetailMap.put(String.format("%s\n%s", key, pIndex > 9 ? pIndex : "0" + pIndex), skuStatus);
                                pKey = key;
                                pSkuStatus = skuStatus;
                            }
                            // The map inside photoIndexShelfAndDetailMap is updated in place, so
                            // the stored detail map holds the merged version.
                            detailMap.clear();
                            detailMap.putAll(newDetailMap);
                        }
                    }

                    LogEx.d(getWorkStepTitle(), mActionName, "From2Order=", isEnableAiOcr4AutoReportPriceTagFrom2Order, "合并后=", photoIndexShelfAndDetailMap);
                }
            }.execute();
        }
    }

    @Override
    public void onSave() {
        // Hands the current state object to the state manager; initData takes it back when the
        // view is recreated.
        getStateManager().setNeedSaveData(mNeedSaveData);
    }

    public void onScanClick() {

        // Opens the barcode capture screen. An OK result is converted to text and passed to
        // onBarCodeScanned, so a scan always goes through the search box.
        Intent intent = new Intent(getContext(), CaptureActivity.class);
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, data)));
                }
            }
        });

    }

    /**
     * Shows either the list or the android.R.id.empty view, based on the installed adapter's item
     * count. With items, the empty view is hidden and the list shown. With none, the empty view is
     * shown and the list hidden, or the list stays visible when the layout has no empty view.
     */
    public void refreshEmptyView() {
        RecyclerView.Adapter adapter = rvReportProductList.getAdapter();
        boolean isEmpty = adapter == null || adapter.getItemCount() == 0;
        android.view.View emptyView = getView(android.R.id.empty);
        if (isEmpty) {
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
     * 根据所选商品选择，更新列表
     */
    private void refreshSelectedListView() {
        // Each redraw closes the search panel and hides the group photo; the photo is shown again
        // only for an AI photo group below.
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        getEditText(R.id.edSearch).setText(null);
        getEditText(R.id.edSearch).clearFocus();
        getImageView(R.id.imageView).setVisibility(View.GONE);

        // The picker replaces the plain title only when there are at least two groups, meaning AI
        // groups exist besides the others group.
        boolean isUsePickerView = mNeedSaveData.LastRootGroupNameList.size() > 1;
        getView(R.id.llTitle).setVisibility(isUsePickerView ? View.GONE : View.VISIBLE);
        mScrollPicker.setVisibility(isUsePickerView ? View.VISIBLE : View.GONE);

        if (rvReportProductList == null || mScrollPicker.getData() == null || mScrollPicker.getData().isEmpty()) {
            return;
        }

        // The selected position indexes the picker's own data list. The three fixed names go to
        // their own list builders, and any other name is treated as an AI photo group.
        String groupName = TextUtils.valueOfNoNull(mScrollPicker.getData().get(mScrollPicker.getSelectedPosition()));
        if (TextUtils.isEmptyOrOnlyWhiteSpace(groupName)) {
            return;
        }
        if (ROOT_GROUP_NAME_OTHERS.equals(groupName)) {
            showOtherList();
            return;
        }
        if (ROOT_GROUP_NAME_TOTAL.equals(groupName)) {
            showTotalList();
            return;
        }

        if (ROOT_GROUP_NAME_NOT_SHELF.equals(groupName)) {
            showNotShelfList();
            return;
        }

        final TreeMap<String, TreeMap<String, String>> photoIndexShelfAndDetailMap = mNeedSaveData.LastFilledAiOcrPhotoIndexShelfAndDetailMap;
        // An AI group name with no detail map leaves whichever adapter was installed before.
        if (photoIndexShelfAndDetailMap == null) {
            return;
        }
        TreeMap<String, String> aiFilledAiOcrDetailMap = photoIndexShelfAndDetailMap.get(groupName);
        if (aiFilledAiOcrDetailMap == null) {
            return;
        }
        // The group photo follows the picker's visibility. Its image and its tap action, which
        // opens the full image, both use the URL recorded for this group.
        getImageView(R.id.imageView).setVisibility(mScrollPicker.getVisibility());
        SyncServiceDwonCustomerImage.setImage(requireContext(), getImageView(R.id.imageView), mNeedSaveData.KEY_photoIndexShelfAndImageUrlMap.get(groupName));
        getImageView(R.id.imageView).setOnClickListener(v -> {
            ShowBigPicActivity.showImage(requireContext(), mNeedSaveData.KEY_photoIndexShelfAndImageUrlMap.get(groupName));
        });
        // Deleting an item calls deleteFilledAiOcrSkuStatus for this group, then reloads the
        // adapter from the current keys of this group's detail map and updates the empty view.
        rvReportProductList.setAdapter(new ReportWuLiaoAiFilledAdapter(this, groupName, mNeedSaveData, mSkuAndProductEntityMap, aiFilledAiOcrDetailMap, (adapter, skuStatus) -> {
            mNeedSaveData.deleteFilledAiOcrSkuStatus(groupName, skuStatus);
            adapter.setOriginalItems(new ArrayList<>(aiFilledAiOcrDetailMap.keySet()));
            refreshEmptyView();
        }));
        refreshEmptyView();
    }

    /**
     * Opens a date-only picker preset to oldValue in the "yy年M月d日" pattern. The chosen text is
     * written to the view, which must be a TextView, and stored under key in the caller's map.
     */
    public void showDatePicker(final View view, final String oldValue, final String key, final Map<String, String> map) {
        new DateTimePicker2(requireContext(), (calendar, formatString) -> {
            ((TextView) view).setText(formatString);
            map.put(key, formatString);
        }).setCalendarStringPattern("yy年M月d日").setCalendarStringValue(oldValue).setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
    }

    private void showNotShelfList() {
        // Sorts the non-shelf list by name in place on the UI thread and shows it. Deleting an
        // item removes it from the list that getNotShelfSkuStatusList returns.
        List<String> notShelfList = mNeedSaveData.getNotShelfSkuStatusList();
        sortSync(notShelfList, "Name");
        final ReportWuLiaoAllListAdapter adapter = new ReportWuLiaoAllListAdapter(this, mNeedSaveData, mSkuAndProductEntityMap, notShelfList, skuAndStatus -> {
            mNeedSaveData.getNotShelfSkuStatusList().remove(skuAndStatus);
        });
        rvReportProductList.setAdapter(adapter);
        refreshEmptyView();
    }

    private void showOtherList() {
        // Reuses the single others adapter, which replaceData keeps current, so switching back to
        // this group needs no rebuild.
        rvReportProductList.setAdapter(mAdapterOfOther);
        refreshEmptyView();
    }

    private void showTotalList() {
        // Builds the total list in the background: getTotalSkuAndStatusList is sorted by name and
        // wrapped in an adapter, which is installed on the UI thread.
        new ParallelAsyncTask4CpuWithDialog(requireActivity(), TextUtils.getString(R.string.label_VehicleSummarizingList)) {
            @Override
            protected Boolean doInBackground_ProcessIt() {
                List<String> totalList = mNeedSaveData.getTotalSkuAndStatusList();
                sortSync(totalList, "Name");
                final ReportWuLiaoAllListAdapter adapter = new ReportWuLiaoAllListAdapter(ReportWuLiaoFragment.this, mNeedSaveData, mSkuAndProductEntityMap, totalList,
                        skuStatus -> {
                            totalList.remove(skuStatus);
                            mNeedSaveData.SelectedSkuStatusAndTimestampList.remove(skuStatus);
                            mNeedSaveData.SelectedSkuAndStatusList.remove(skuStatus);
                            mAdapterOfOther.replaceData(mNeedSaveData.getSelectedProductSKUEntityList(mSkuAndProductEntityMap));
                            mNeedSaveData.deleteFilledAiOcrSkuStatus(null, skuStatus);
                            mNeedSaveData.getNotShelfSkuStatusList().remove(skuStatus);
                        });
                publishProgress(() -> {
                    rvReportProductList.setAdapter(adapter);
                    refreshEmptyView();
                });
                return null;
            }
        }.execute();
    }

    protected void sortAsync(final Runnable onOk) {
        // The sort type is read once before the task starts, so a change made during the sort
        // applies only to the next call.
        final String sortType = VSfaConfig.getSortTypeKey4ReportPriceTag();
        new ParallelAsyncTask4CpuWithDialog(requireActivity(), SortTypeHelper.getSortTypeName(sortType)) {
            @Override
            protected Boolean doInBackground_ProcessIt() {
                // Sorts the selected keys in place in the background and builds the SKU entity
                // list from them. On the UI thread it then refills the others adapter and runs
                // onOk if one was given.
                sortSync(mNeedSaveData.SelectedSkuAndStatusList, sortType);
                List<ProductSKUStockEntity> productSKUEntityList = mNeedSaveData.getSelectedProductSKUEntityList(mSkuAndProductEntityMap);
                publishProgress(() -> {
                    mAdapterOfOther.replaceData(productSKUEntityList);
                    if (onOk != null) {
                        onOk.run();
                    }
                });
                return null;
            }
        }.execute();

    }

    private void sortSync(List<String> list, final String sortType) {
        // Sorts in place by looking up each key's SKU in mSkuAndProductEntityMap. "Name" compares
        // SKU names ignoring case. "Time" puts the newest selection first: keys stamped 2000 and
        // 1000 end up ordered 2000, 1000. Any other type compares as equal, and since
        // Collections.sort is stable the existing order is kept.
        Collections.sort(list, (o1, o2) -> {
            ProductSKUEntity sku1 = mSkuAndProductEntityMap.get(ProductSKUStockEntity.getSkuFromSkuStatus(o1));
            ProductSKUEntity sku2 = mSkuAndProductEntityMap.get(ProductSKUStockEntity.getSkuFromSkuStatus(o2));
            // Keys with no SKU entry in the map sort after all other keys.
            if (sku1 == null || sku2 == null) {
                return sku1 == sku2 ? 0 : (sku1 == null ? 1 : -1);
            }
            switch (sortType) {
                case "Name":
                    return String.CASE_INSENSITIVE_ORDER.compare(sku1.getSKUName(), sku2.getSKUName());
                case "Time": {
                    long timestamp1 = Utils.obj2long(mNeedSaveData.SelectedSkuStatusAndTimestampList.get(o1));
                    long timestamp2 = Utils.obj2long(mNeedSaveData.SelectedSkuStatusAndTimestampList.get(o2));
                    return timestamp2 < timestamp1 ? -1 : (timestamp2 == timestamp1 ? 0 : 1);
                }
                default:
                    return 0;
            }
        });
    }
}
