/*
 * Runs a material-report screen where the user builds a list of SKU-status keys for products of
 * type key "05", using keyword search, barcode scan, a product picker activity or AI OCR results,
 * and then edits counts and photos per entry. All choices live in mNeedSaveData, which initData
 * loads from the state manager and onSave writes back. Additions go through refreshListView: it
 * clears the search, sorts the key list on a background task under mSkuStatusListLock, then swaps
 * the adapter data on the UI thread. When the page is selected and AI OCR is enabled, the visit's
 * latest OCR result replaces the entries from an earlier AI fill. onCreateViewEx must call
 * initData before initView, because the views use the adapters that initData builds.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity_MPU_CPR;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.waiqin.WaiQinOcrRequestResult;
import net.fentalio.vsfa.v121v.ai.waiqin.WaiQinOcrRequestResultParameters;

/**
 * 物料上报页面：搜索栏（关键字搜索、扫码、手动选择产品）和上报列表。
 * 数据保存于{@link #mNeedSaveData}，存取于{@link #getStateManager()}。
 */
public class ReportWuLiaoFragment2 extends WorkBaseScanFragment<ReportWuLiaoManager2> {
    /**
     * Holds every value that survives page switches. initData replaces it with the saved copy
     * before it builds mAdapter, and mAdapter receives this object at creation, so reassigning it
     * later would leave the adapter holding the old object.
     */
    private ReportWuLiaoNeedSaveData2 mNeedSaveData = new ReportWuLiaoNeedSaveData2();
    /**
     * Maps SKU to entity and holds only type "05" products. Search, list building and sorting all
     * look products up here.
     */
    private Map<String, ProductSKUEntity> mSkuAndProductEntityMap;
    /**
     * Filters the search list. Each time before it filters, it is handed the current selected key
     * list.
     */
    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    /**
     * Set in initView_ListView; refreshListView does nothing while it is still null.
     */
    private RecyclerListView rvReportProductList;
    private ReportWuLiaoAdapter2 mAdapter;
    private ProductUnitEntity.Dao mUnitDAO;
    /**
     * Held by the background sort, the AI merge and the AI clear while they read or rewrite
     * AllSkuStatusList.
     */
    private final Object mSkuStatusListLock = new Object();

    /**
     * 加入AllSkuStatusList并刷新列表
     * @param itemAdd2 要加入的SKU+状态列表
     */
    public void add2SelectedProduct(List<String> itemAdd2) {
        // A null or empty batch returns early and skips the refresh.
        if (itemAdd2 == null || itemAdd2.isEmpty()) {
            return;
        } else {
            for (String skuStatus : itemAdd2) {
                // Keys already present are skipped, so a key keeps its first add timestamp, which
                // the "Time" sort relies on.
                if (!mNeedSaveData.AllSkuStatusList.contains(skuStatus)) {
                    mNeedSaveData.AllSkuStatusList.add(skuStatus);
                    mNeedSaveData.SkuStatusAndAddTimestampList
                            .put(skuStatus, VSfaInnerClock.getCurrentCalendar().getTimeInMillis());
                }
            }
            // Refreshes once after the whole batch rather than once per key.
            refreshListView();
        }
    }

    /**
     * 获取单位DAO（延迟创建）
     * @return unitDao
     */
    public ProductUnitEntity.Dao getUnitDAO() {
        // Created lazily. The AI parsing loop calls this from a worker thread, so the first
        // creation may happen there.
        if (mUnitDAO == null) {
            mUnitDAO = new ProductUnitEntity.Dao();
        }
        return mUnitDAO;
    }

    private void initData() {
        // On the first show nothing is saved yet, so the default instance from the field
        // initializer is kept.
        ReportWuLiaoNeedSaveData2 savedData =  getStateManager().getNeedSaveData();
        if (savedData != null) {
            mNeedSaveData = savedData;
        }
        // Customer id and name are overwritten on every call, including when the data was
        // restored.
        mNeedSaveData.CustomerId = getCustomerID();
        mNeedSaveData.CustomerName = getCustomerName();

        //只保留类型为05的产品
        mSkuAndProductEntityMap = new HashMap<>();
        ProductSKUEntity.Dao skuDao = new ProductSKUEntity.Dao(getContext());
        Map<String, ProductSKUEntity> allSKUEntityMap = skuDao.getAllSkuAndEntityMap(getCustomerID(),getProductCustomerGroupIdDownloaded());
        for (Map.Entry<String, ProductSKUEntity> item : allSKUEntityMap.entrySet()) {
            // Only entries whose product type key equals "05" are kept, so other products never
            // reach search, sorting or the report list.
            if ("05".equals(item.getValue().getProductTypeKey())) {
                mSkuAndProductEntityMap.put(item.getKey(),item.getValue());
            }
        }
        //SearchBar
        mSearchResultAdapter = new SearchResultAdapter_MPU<>(requireContext(), new ArrayList<>(mSkuAndProductEntityMap.values()));
        mSearchResultAdapter.setSelectedProductSkuAndStatusList(mNeedSaveData.AllSkuStatusList);
        //ReportList
        mAdapter = new ReportWuLiaoAdapter2(this, mNeedSaveData, mSkuAndProductEntityMap,entity -> {
            if(entity == null) return;
            String skuAndStatus = entity.getSKUAndStockStatusKey();
            // If the key came from AI, its photo URLs are first moved to
            // SkuStatusAndAiPhotoUrlListMapOfDeleted, so they stay recorded after the entry is
            // dropped.
            if(mNeedSaveData.AiSkuStatusSet.contains(skuAndStatus))
            {
                List<String> photoUrlList = mNeedSaveData.SkuStatusAndAiPhotoUrlListMap.get(skuAndStatus);
                mNeedSaveData.SkuStatusAndAiPhotoUrlListMapOfDeleted.put(skuAndStatus, photoUrlList);
                mNeedSaveData.AiSkuStatusSet.remove(skuAndStatus);
                mNeedSaveData.SkuStatusAndAiPhotoUrlListMap.remove(skuAndStatus);
            }
            mNeedSaveData.AllSkuStatusList.remove(skuAndStatus);
            mNeedSaveData.SkuStatusAndAddTimestampList.remove(skuAndStatus);
            mNeedSaveData.SkuStatusAndUserInputCountMap.remove(skuAndStatus);
            mNeedSaveData.SkuStatusAndUserTakedPhotoListMap.remove(skuAndStatus);

            // Passes the shrunken key list to the search adapter so the next filter works from it.
            mSearchResultAdapter.setSelectedProductSkuAndStatusList(mNeedSaveData.AllSkuStatusList);
            // An index of -1, meaning the row is not in the adapter, is ignored.
            int index = mAdapter.getData().indexOf(entity);
            if(index >= 0) {
                mAdapter.remove(index);
            }
        });
    }

    /**
     * 初始化各种View元素及事件
     */
    @NonNull
    private View initView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        View rootView = inflater.inflate(R.layout.report_wu_liao_fragment2, container, false);
        initView_SearchBar();
        // initView_Sort
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4ReportPriceTag()));
        getTextView(R.id.btnSort).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                // Offers time and name sorting with the stored key preselected. The equality
                // lambda compares items by key only.
                MessageUtils.showSingleChoiceListDialog(requireActivity(),"",
                        Arrays.asList(SortTypeHelper.SORT_BY_TIME,SortTypeHelper.SORT_BY_NAME),
                        new KeyValueEntity(VSfaConfig.getSortTypeKey4ReportPriceTag(), null),
                        (item1, item2) -> item1.getKey().equals(item2.getKey())
                        , selectValue -> {
                            // A null selection returns without changing the setting.
                            if (selectValue == null) return;
                            VSfaConfig.setSortTypeKey4ReportPriceTag(selectValue.getKey());
                            getTextView(R.id.btnSort).setText(selectValue.getValue());
                            // Re-sorts and replaces the adapter data but, unlike refreshListView,
                            // leaves the search box untouched.
                            sortAsync(null);
                        });
            }
        });
        initView_ListView();
        // The first refresh is also what attaches mAdapter to the RecyclerListView once sorting
        // finishes.
        refreshListView(); // 刷新listView
        return rootView;
    }

    private void initView_ListView() {
        rvReportProductList = ((RecyclerListView) getView(R.id.rvReportProductList));
    }

    /***
     * 初始化关键字搜索框及按钮
     *      加入点击及扫码事件
     *      加入对未选中产品的点击检测
     */
    private void initView_SearchBar() {
        getView(R.id.btnScanCode).setOnClickListener(v->{
                onScanClick();
        });
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChangedEx(Editable s) {
                // Blank or whitespace-only text hides the result panel instead of filtering.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                } else {
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    // The selected list is passed again before each filter so that keys added
                    // since the last search are taken into account.
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(mNeedSaveData.AllSkuStatusList);
                    // Filters with the trimmed text, so a code with surrounding spaces still
                    // matches.
                    mSearchResultAdapter.filter(s.toString().trim());
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ListView lvSearchResult = (ListView) getView(R.id.lvSearchResult);
        lvSearchResult.setAdapter(mSearchResultAdapter);
        // Shown when the filter leaves no results.
        lvSearchResult.setEmptyView(getView(R.id.ll_vehicle_search_empty));

        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id, ProductSKUEntity searchResult) {
                hideSoftKeyboard();
                // A search pick always becomes the SKU with "01" appended; for example, SKU "A100"
                // gives the key "A10001".
                add2SelectedProduct(Collections.singletonList(searchResult.getSKU() + "01"));
            }
        });
        getView(R.id.btnAddProduct).setOnClickListener(v->{
            initView_SearchBar_onAddProductClick();
        });
    }
    /**
     * 手动选择产品，返回后加入所选产品
     */
    public void initView_SearchBar_onAddProductClick(){
        // The picker receives the customer, the product customer group, type key "05", the
        // only-unselected flag and the current keys.
        Intent intent = new Intent(requireContext(), SelectProductActivity_MPU_CPR.class);
        intent.putExtra("CustomerID",getCustomerID());
        intent.putExtra("产品客户组id",getProductCustomerGroupIdDownloaded());
        intent.putExtra("只显示未选中的项",true);

        intent.putExtra("ProductTypeKey","05");
        // The current keys go out under INTENT_KEY_SELCTED_PRODUCTS, and the picker's chosen keys
        // come back under the same extra.
        intent.putStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS",mNeedSaveData.AllSkuStatusList);
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // A cancel or missing data adds nothing. add2SelectedProduct also ignores a null
                // or empty returned list.
                if(resultCode == Activity.RESULT_OK && data != null){
                    add2SelectedProduct(data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS"));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 3115 is handled here; every other result is left to super.
        switch (requestCode) {
            case 3115: {
                if(resultCode == Activity.RESULT_OK && data != null)
                {
                    // The args' ID carries the SKU-status key that these photos belong to.
                    PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                    List<PhotoPanelEntity> photoList = photoPanelArgs.PhotoList;
                    if(photoList != null && !photoList.isEmpty())
                    {
                        String skuStatus = photoPanelArgs.ID;
                        List<PhotoPanelEntity> photos = new ArrayList<>(photoPanelArgs.PhotoList);
                        List<PhotoPanelEntity> photosInMap = mNeedSaveData.SkuStatusAndUserTakedPhotoListMap.get(skuStatus);
                        if (photosInMap != null && photosInMap.size() > 0) {
                            // Earlier photos go first and new ones follow: existing [p1, p2] plus
                            // new [p3] becomes [p1, p2, p3].
                            photos.addAll(0, photosInMap);
                        }
                        mNeedSaveData.SkuStatusAndUserTakedPhotoListMap.put(skuStatus, photos); // 保存照片
                        // Skips the redraw when a result arrives before initData has created the
                        // adapter.
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
             }break;
        }
    }

    /**
     * 扫码结果填入搜索框
     * @param barCode 扫码结果
     */
    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        // Setting the text fires the search watcher, so a scanned code filters the result list
        // like typed text.
        getEditText(R.id.edSearch).setText(barCode);
        // Moves the cursor to the end of the inserted code.
        getEditText(R.id.edSearch).setSelection(getEditText(R.id.edSearch).getText().toString().length());
    }

    //region 继承
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must come before initView, which uses mSearchResultAdapter and mAdapter.
        initData();
        return initView(inflater, container);
    }

    @Override
    protected void onPageSelected() {
        super.onPageSelected();
        // Chooses which OCR state is read: newVisitStateInstance gets 2 when this flag is set and
        // 17 otherwise.
        boolean is2Order = AI_OCR_Manager.isEnableAiOcr4AutoReportPriceTagFrom2Order();
        if(AI_OCR_Manager.isEnableAiOcr4AutoReportPriceTag() || is2Order)
        {
            mNeedSaveData.isAiPhotoHadChanged = false;
            new net.fentalio.framework.ParallelAsyncTask4CpuWithDialog(requireContext(), TextUtils.getString(R.string.h1324)) {
                @Override
                protected Boolean doInBackground_ProcessIt() {
                    AI_OCR_StateManager.VisitState aiOcrStateManager = AI_OCR_StateManager.newVisitStateInstance(requireContext(), getVisitRecordID(),is2Order ? 2 : 17);
                    // With no result, or no photos below, any earlier AI fill is cleared so stale
                    // AI entries do not linger.
                    AI_OCR_Result result = aiOcrStateManager.getLastTotalAiOcrResult();
                    if(result == null || result.size() == 0) {
                        clearAiFilled();
                        LogEx.d(getWorkStepTitle(), this.mActionName, "From2Order=", is2Order,"没有AI的识别结果数据");
                        return null;
                    }
                    List<PhotoPanelEntity> photos = aiOcrStateManager.getLastOcrPhotos();
                    if(photos == null || photos.size() == 0) {
                        clearAiFilled();
                        LogEx.d(getWorkStepTitle(), this.mActionName, "From2Order=", is2Order,"没有AI的拍照数据!");
                        return null;
                    }
                    // The same image UUID as the last fill is skipped, so revisiting the page
                    // keeps the user's edits to AI-filled entries.
                    if(mNeedSaveData.LastFilledAiOcrImageUUID != null && mNeedSaveData.LastFilledAiOcrImageUUID.equals(result.getImageUUID()))
                    {
                        LogEx.d(getWorkStepTitle(), this.mActionName, "From2Order=", is2Order,"已经填充过这批照片的AI识别数据,本次将忽略执行");
                        return null;
                    }
                    // Clears before parsing, so entries from an older OCR batch are removed before
                    // the new batch is merged.
                    clearAiFilled();
                    // Recorded before parsing starts.
                    mNeedSaveData.LastFilledAiOcrImageUUID = result.getImageUUID();
                    // Only provider 6 is parsed. For any other provider the earlier AI fill is
                    // still cleared and the list refreshed, but nothing new is added.
                    switch (AI_OCR_Manager.getAiOcrProvider())
                    {
                        case 6: readFromAiOcrResult_WaiQin(aiOcrStateManager, result, photos); break;
                        default: break;
                    }
                    // publishProgress runs the refresh on the UI thread.
                    publishProgress(()-> refreshListView());
                    return null;
                }

                // Removes the AI keys from the list and the timestamps under the lock, then
                // empties every AI map. A key the user added by hand that the AI also found is in
                // AiSkuStatusSet, so it is removed as well. User counts and photos for those keys
                // stay.
                private void clearAiFilled() {
                    synchronized (mSkuStatusListLock) {
                        for (String skuStatus : mNeedSaveData.AiSkuStatusSet) {
                            mNeedSaveData.AllSkuStatusList.remove(skuStatus);
                            mNeedSaveData.SkuStatusAndAddTimestampList.remove(skuStatus);
                        }
                    }
                    mNeedSaveData.LastFilledAiOcrImageUUID = null;
                    mNeedSaveData.AiPhotoUrlSet.clear();
                    mNeedSaveData.AiSkuStatusSet.clear();
                    mNeedSaveData.SkuStatusAndAiPhotoUrlListMap.clear();
                    mNeedSaveData.SkuStatusAndAiPhotoUrlListMapOfDeleted.clear();
                    mNeedSaveData.SkuStatusPhotoUrlAndAiCountMap.clear();
                    publishProgress(()-> refreshListView());
                }

                private void readFromAiOcrResult_WaiQin(AI_OCR_StateManager.VisitState aiOcrStateManager, AI_OCR_Result result, List<PhotoPanelEntity> photos) {
                    // Declared outside the try so the catch can log it.
                    String resultJson = null;
                    try {
                        resultJson = aiOcrStateManager.getResultJson(result.getImageUUID());
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(resultJson)) {
                            LogEx.d(getWorkStepTitle(), "readFromAiOcrResult_WaiQin", "resultJsonIsEmpty");
                            return;
                        }
                        WaiQinOcrRequestResult waiQinOcrResult = JsonUtils.fromJson(resultJson, WaiQinOcrRequestResult.class);
                        if(waiQinOcrResult == null)
                        {
                            LogEx.d(getWorkStepTitle(), "readFromAiOcrResult_WaiQin", "序列化失败=Null", "resultJson=", resultJson);
                            return;
                        }
                        int totalCount = 0;
                        int notType05ProductNumberCount = 0;
                        int invalidProductNumberCount = 0;
                        int validCount = 0;
                        ArrayList<String> srcAllSkuStatusList;
                        synchronized (mSkuStatusListLock) {
                            // Works on a copy taken under the lock, so the lock is not held during
                            // the loop; the copy is written back at the end.
                            srcAllSkuStatusList = new ArrayList<>(mNeedSaveData.AllSkuStatusList);
                        }
                        // One timestamp serves the whole batch, so newly found keys tie on time
                        // and the "Time" sort orders them by name.
                        long currentTimeMillis = VSfaInnerClock.getCurrentCalendar().getTimeInMillis();
                        for (WaiQinOcrRequestResultParameters.AiResult aiResult: waiQinOcrResult.getResponseData().getAiResults()) {
                                // The image server host is stripped so URLs are stored without it,
                                // which also makes the same photo compare equal across units.
                                String imageUrl = aiResult.imageUrl.replace(CM01_LesseeCM.getImageServerHost(),"");
                                mNeedSaveData.AiPhotoUrlSet.add(imageUrl);
                                for (WaiQinOcrRequestResultParameters.AiResultUnit aiResultUnit: aiResult.getUnits()) {
                                    // Units that lack either id are skipped and are not counted in
                                    // totalCount.
                                    if(TextUtils.isEmptyOrOnlyWhiteSpace(aiResultUnit.skuId) || TextUtils.isEmptyOrOnlyWhiteSpace(aiResultUnit.waiqin365_prd_code))
                                    {
                                        continue;
                                    }
                                    totalCount ++;
                                    // Looked up by the OCR product code. Unknown codes count as
                                    // invalid; codes whose type key is not "05" are counted
                                    // separately and skipped.
                                    ProductUnitEntity productUnitEntity = getUnitDAO().getProductEntityByProductNumber(aiResultUnit.waiqin365_prd_code);
                                    if(productUnitEntity == null)
                                    {
                                        invalidProductNumberCount ++;
                                        continue;
                                    }
                                    if(!"05".equals(productUnitEntity.getProductTypeKey()))
                                    {
                                        notType05ProductNumberCount++;
                                        continue;
                                    }
                                    String sku = productUnitEntity.getSKU();
                                    String skuStatus = sku + "01";

                                    // Added to AiSkuStatusSet even when the key was already
                                    // selected by hand.
                                    mNeedSaveData.AiSkuStatusSet.add(skuStatus);
                                    // Only keys new to the list get a timestamp, so an earlier add
                                    // time is kept.
                                    if(!srcAllSkuStatusList.contains(skuStatus)) {
                                        srcAllSkuStatusList.add(skuStatus);
                                        mNeedSaveData.SkuStatusAndAddTimestampList.put(skuStatus, currentTimeMillis);
                                    }
                                    List<String> aiPhotoUrlList = mNeedSaveData.SkuStatusAndAiPhotoUrlListMap.get(skuStatus);
                                    if (aiPhotoUrlList == null) {
                                        mNeedSaveData.SkuStatusAndAiPhotoUrlListMap.put(skuStatus, aiPhotoUrlList = new ArrayList<>());
                                    }
                                    // Each photo URL is listed once per key, however many units of
                                    // that SKU appear on it.
                                    if(!aiPhotoUrlList.contains(imageUrl))
                                    {
                                        aiPhotoUrlList.add(imageUrl);
                                    }
                                    //按 SKU状态+照片 统计AI识别数量
                                    String skuStatusPhotoKey = skuStatus + imageUrl;
                                    // Counts units per key plus photo URL, stored as a string; a
                                    // third unit of the same SKU on the same photo raises "2" to
                                    // "3".
                                    int skuStatusPhotoAiCount = Utils.obj2int(mNeedSaveData.SkuStatusPhotoUrlAndAiCountMap.get(skuStatusPhotoKey));
                                    skuStatusPhotoAiCount += 1;
                                    mNeedSaveData.SkuStatusPhotoUrlAndAiCountMap.put(skuStatusPhotoKey, String.valueOf(skuStatusPhotoAiCount));
                                    LogEx.d(getWorkStepTitle(), this.mActionName, "From2Order=", is2Order,FileUtils.getFileNameWithoutExtension(imageUrl), aiResultUnit.skuId, aiResultUnit.waiqin365_prd_code, productUnitEntity.getProductName(), "总数量=", skuStatusPhotoAiCount);
                                    validCount ++;

                                }
                        }
                        for (String skuAndAstatusKey:mNeedSaveData.AiSkuStatusSet) {
                            // After the loop, each AI key's count is set from getAiTotalCount,
                            // overwriting any value the user had entered.
                            mNeedSaveData.SkuStatusAndUserInputCountMap.put(skuAndAstatusKey,String.valueOf(mNeedSaveData.getAiTotalCount(skuAndAstatusKey)));
                        }
                        synchronized (mSkuStatusListLock) {
                            // Clear and addAll happen under the lock so a concurrent sort never
                            // sees a half-written list.
                            mNeedSaveData.AllSkuStatusList.clear();
                            mNeedSaveData.AllSkuStatusList.addAll(srcAllSkuStatusList);
                        }
                        LogEx.i(getWorkStepTitle(), "解析完毕",
                                "totalCount=", totalCount,
                                "notType05ProductNumberCount=", notType05ProductNumberCount,
                                "invalidProductNumberCount=", invalidProductNumberCount,
                                "validCount=", validCount,
                                "AllSkuStatusList=", mNeedSaveData.AllSkuStatusList.size(),
                                "AiOcrSkuStatusSet=", mNeedSaveData.AiSkuStatusSet.size(),
                                "SkuStatusPhotoUrlAndAiCountMap=", mNeedSaveData.SkuStatusPhotoUrlAndAiCountMap.size(),
                                "SkuStatusAndUserInputCountMap=", mNeedSaveData.SkuStatusAndUserInputCountMap.size(),
                                "SkuStatusAndAiPhotoUrlListMap=", mNeedSaveData.SkuStatusAndAiPhotoUrlListMap.size());
                    } catch (Exception e) {
                        // Errors are only logged. Whatever was added before the exception stays in
                        // mNeedSaveData, and AllSkuStatusList is not written back if the failure
                        // comes before that step.
                        LogEx.w(getWorkStepTitle(), "readFromAiOcrResult_WaiQin", "ImageUUID=", result.getImageUUID(), "resultJson=", resultJson, e);
                    }
                }
            }.execute();
        }

    }

    @Override
    public void onSave() {
        // Passes the live object to the state manager, and initData reads it back through
        // getNeedSaveData.
        getStateManager().setNeedSaveData(mNeedSaveData);
    }
    //endregion

    /**
     * 扫码，结果填入搜索框
     */
    public void onScanClick() {
        // The scan result is extracted by QrScanHelper and turned into a non-null string with
        // valueOfNoNull before it reaches the @NonNull onBarCodeScanned.
        Intent intent = new Intent(getContext(), CaptureActivity.class);
        this.startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, data)));
                }
            }
        });
    }

    /**
     * 根据列表是否为空切换空视图的显示
     */
    public void refreshEmptyView(){
        // The adapter is null until the first sort attaches it, and in that case the empty view is
        // shown.
        RecyclerView.Adapter adapter = rvReportProductList.getAdapter();
        int visibility = ((adapter == null) || (adapter.getItemCount()==0))?  View.VISIBLE :View.GONE;
        View emptyView = getView(android.R.id.empty);
        if(visibility == View.VISIBLE){
            if(emptyView != null){
                emptyView.setVisibility(View.VISIBLE);
                if(rvReportProductList != null ) rvReportProductList.setVisibility(View.GONE);
            }else{
                if(rvReportProductList != null ) rvReportProductList.setVisibility(View.VISIBLE);
            }
        }else{
            if(emptyView != null ) emptyView.setVisibility(View.GONE);
            if(rvReportProductList != null ) rvReportProductList.setVisibility(View.VISIBLE);
        }
        }
    /**
     * 清空搜索并重新排序刷新上报列表
     */
    private void refreshListView() {
        // Before the views exist, additions change only the data, and the first refresh in
        // initView shows them.
        if (rvReportProductList == null) {
            return;
        }
        // Clearing the search hides the result panel so the refreshed list is not covered.
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        getEditText(R.id.edSearch).setText(null);
        getEditText(R.id.edSearch).clearFocus();
        // The adapter is re-attached after each sort, then the empty view is updated from the new
        // item count.
        sortAsync(() -> {
            rvReportProductList.setAdapter(mAdapter);
            refreshEmptyView();
        });
    }

    /**
     * 排序（异步）
     */
    protected void sortAsync(final Runnable onOk) {
        // Read once on the calling thread, so the sort and the dialog label use the same key.
        final String sortTypeKey = VSfaConfig.getSortTypeKey4ReportPriceTag();
        new ParallelAsyncTask4CpuWithDialog(requireActivity(), SortTypeHelper.getSortTypeName(sortTypeKey)) {
            @Override
            protected Boolean doInBackground_ProcessIt() {
                final List<ProductSKUStockEntity> skuList;
                synchronized (mSkuStatusListLock) {
                    // Sorts the saved list in place so the order persists. The entity list is
                    // built inside the same lock, so it matches that order.
                    sortSync(mNeedSaveData.AllSkuStatusList,sortTypeKey);
                    skuList = mNeedSaveData.getSelectedProductSKUEntityList(mSkuAndProductEntityMap);
                }
                // Replaces the adapter data on the UI thread, then runs onOk when it is given.
                publishProgress(()-> {
                    mAdapter.replaceData(skuList);
                    if(onOk != null) onOk.run();
                });
                return null;
            }
        }.execute();
    }

    //排序
    private void sortSync(List<String> list, String sortTypeKey){
        Collections.sort(list,
                (o1, o2) -> {
                    ProductSKUEntity type1 = mSkuAndProductEntityMap.get(ProductSKUStockEntity.getSkuFromSkuStatus(o1));
                    ProductSKUEntity type2 = mSkuAndProductEntityMap.get(ProductSKUStockEntity.getSkuFromSkuStatus(o2));
                    // Entries whose SKU is not in the type-05 map sort after all other
                    // entries.
                    if(type1 == null || type2 == null){
                        // Returns 1 when only the first is unknown, -1 when only the second is,
                        // and 0 when both are unknown.
                        return (type1 == null ? 1 : 0) - (type2 == null ? 1 : 0);
                    }
                    switch (sortTypeKey) {
                        case "Name":
                            // Name sort compares SKU names case-insensitively.
                            return String.CASE_INSENSITIVE_ORDER.compare(type1.getSKUName(), type2.getSKUName());
                        case "Time":
                            //按加入时间倒序，相同时按名称
                            long timestamp1 = Utils.obj2long(mNeedSaveData.SkuStatusAndAddTimestampList.get(o2));
                            long timestamp2 = Utils.obj2long(mNeedSaveData.SkuStatusAndAddTimestampList.get(o1));
                            int result = (timestamp1 < timestamp2) ? -1 : ((timestamp1 == timestamp2) ? 0 : 1);
                            if (result == 0) {
                                result = String.CASE_INSENSITIVE_ORDER.compare(type1.getSKUName(), type2.getSKUName());
                                return result;
                            } else {
                                return result;
                            }
                    }
                    // Any other sort key returns 0, and because Collections.sort is stable the
                    // current order is kept.
                    return 0;
                });
    }
}
