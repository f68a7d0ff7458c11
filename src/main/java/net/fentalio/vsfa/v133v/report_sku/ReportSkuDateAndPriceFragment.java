/*
 * Runs a screen that collects date (lot) and price entries for selected SKUs. SKUs enter the
 * selection from the search box, a QR or barcode scan, a product-picker activity, or saved state,
 * and each one is kept in mSelectedSkuAndSkuNodeMap as a tree node whose children are stock-status
 * nodes holding PriceNode and LotNode children. Paths that add SKUs pass status keys and models to
 * the adapter's addSkuStatusList2SkuNodeList and then refresh the list, mostly through
 * sortAndRefresh, which sorts a snapshot off the UI thread and reorders the map afterwards. The
 * two getters that flatten the tree into status keys and models read the map, so callers take them
 * before clearing it. The bottom tally bar is recomputed from lot counts when the adapter reports
 * changes, and onSave copies the flattened selection into the state manager's save data.
 */
package net.fentalio.vsfa.v133v.report_sku;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;

public class ReportSkuDateAndPriceFragment extends WorkBaseScanFragment<ReportSkuDateAndPriceManager>
{
    /**
     * Built on first use by the adapter's change callback, so a burst of edits recomputes the
     * totals through a 250 ms debounce instead of once per edit.
     */
    private DebounceHelper mDebounceHelper_refreshTotalInfo;
    private ReportSkuDateAndPriceAdapter mAdapter;
    /**
     * Null until requireNeedSaveData first runs; every read in this class goes through that
     * method.
     */
    private ReportSkuDateAndPriceNeedSaveData mNeedSaveData;
    /**
     * Search list adapter over every SKU entity loaded in initData.
     */
    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    /**
     * All SKU entities for the current customer and product customer group, keyed by SKU; barcode
     * lookups also resolve through this map, so an SKU outside it cannot be found by search or by
     * scan.
     */
    private Map<String, ProductSKUEntity> mSkuAndProductSKUEntityMap;
    /**
     * Selected SKUs in display order, SKU key to tree node. It is the one source for the adapter's
     * items, the totals and the saved data, and sortAndRefresh rewrites its order.
     */
    protected final LinkedHashMap<String, NLevelRecyclerTreeView.NLevelTreeNode> mSelectedSkuAndSkuNodeMap = new LinkedHashMap<>();
    /**
     * Holds per-product-group, per-unit counts for the bottom bar; refreshTotalInfo clears and
     * refills it.
     */
    private final ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();
    /**
     * initData must run before initView, because initView attaches the list and search adapters
     * that initData creates. A non-empty saved selection is then rebuilt into the node map under
     * the saved collect mode and sorted.
     */
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.report_sku_date_and_price, container, false);
        initData();
        initView();
        if(requireNeedSaveData().SelectedSKUStatusList != null && requireNeedSaveData().SelectedSKUStatusList.size() > 0) {
            // Cleared first so the rebuild replaces, rather than merges with, nodes left from an
            // earlier view of this fragment.
            mSelectedSkuAndSkuNodeMap.clear();
            mAdapter.addSkuStatusList2SkuNodeList(mSelectedSkuAndSkuNodeMap, requireNeedSaveData().SelectedSKUStatusList, requireNeedSaveData().SelectedSkuAndStockStatusModelListMap, requireNeedSaveData().getCollectMode());
            sortAndRefresh();
        }
        return rootView;
    }

    private void initData()
    {
        mSkuAndProductSKUEntityMap = new ProductSKUEntity.Dao(VSfaApplication.getInstance()).getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());
        mSearchResultAdapter = new SearchResultAdapter_MPU<>(requireContext(), new ArrayList<>(mSkuAndProductSKUEntityMap.values()));
        // The third argument is the change callback that recomputes totals through the debouncer;
        // the fourth is a removal callback taking the SKU key, which drops that node and hands the
        // remaining nodes to the adapter without re-sorting.
        mAdapter = new ReportSkuDateAndPriceAdapter(this, null,()->{
            if (mDebounceHelper_refreshTotalInfo == null) {//懒加载
                mDebounceHelper_refreshTotalInfo = new DebounceHelper(250, this::refreshTotalInfo);
            }
            mDebounceHelper_refreshTotalInfo.invoke();
        }, (skuKey) -> {
            mSelectedSkuAndSkuNodeMap.remove(skuKey);
            mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuAndSkuNodeMap.values()));
            mAdapter.refresh();
        });
        // Whenever the adapter reports a data change, the totals are recomputed at once, bypassing
        // the debounce.
        mAdapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                refreshTotalInfo();
            }

            @Override
            public void onInvalidated()
            {
                super.onInvalidated();
            }
        });
    }

    public void initView()
    {
        initView_SearchBar();
        // Collect mode 1 checks the date button, 2 the price button, and any other value the all
        // button. The listener is attached after this check, so restoring the saved state does not
        // trigger a rebuild.
        getRadioGroup(R.id.radioGroup).check(requireNeedSaveData().getCollectMode()==1?R.id.btnDate:(requireNeedSaveData().getCollectMode()==2?R.id.btnPrice:R.id.btnAll));
        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener((group,checkedId)->{
            if (checkedId == R.id.btnDate) {
                requireNeedSaveData().setCollectMode(1);
            }else if (checkedId == R.id.btnPrice) {
                requireNeedSaveData().setCollectMode(2);
            }else{
                requireNeedSaveData().setCollectMode(0);
            }
            // Both snapshots are taken before the map is cleared, because each getter walks
            // mSelectedSkuAndSkuNodeMap; the nodes are then rebuilt from them so the tree matches
            // the newly chosen mode.
            final ArrayList<String> lastKey = getSelectedSKUStatusList();
            final HashMap<String, ArrayList<ReportSkuDateAndPriceModel>> map = getSelectedSkuAndStockStatusModelListMap();
            mSelectedSkuAndSkuNodeMap.clear();
            mAdapter.addSkuStatusList2SkuNodeList(mSelectedSkuAndSkuNodeMap, lastKey, map, requireNeedSaveData().getCollectMode());
            sortAndRefresh();
        });
        // The label shows the name of the sort key stored in VSfaConfig, so the chosen order
        // carries over between visits.
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4ReportSkuDate()));
        getTextView(R.id.btnSort).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            public void onClickEx(View v)
            {
                onSortClick();
            }
        });
        NLevelRecyclerTreeView nLevelRecyclerTreeView = getView(android.R.id.list);
        nLevelRecyclerTreeView.setEmptyView(getView(android.R.id.empty));
        nLevelRecyclerTreeView.setAdapter(mAdapter);
        // The tree click listener only returns true and performs no action of its own.
        nLevelRecyclerTreeView.setOnTreeNodeClickListener((parent, node) -> true);
        initView_TotalInfo();
    }

    protected void initView_SearchBar()
    {
        // The scan button opens the QR scanner; its result, with null turned into an empty string,
        // is fed to onBarCodeScanned, which ignores blank codes.
        ScanHelper.initScanButton(requireContext(), getView(R.id.btnScanCode), this, (v) -> {
            QrScanHelper.startForResult(this, (rc, data) -> {
                this.onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, rc, data)));
            });
        });
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx()
        {
            @Override
            public void afterTextChangedEx(Editable s)
            {
                // Blank input hides the result panel; otherwise the search adapter first learns
                // which SKU-status keys are already selected and then filters on the trimmed text.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(s))
                {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                } else
                {
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(getSelectedSKUStatusList());
                    mSearchResultAdapter.filter(s.toString().trim());
                }
            }
        });
        ListView listView = (ListView) getView(R.id.lvSearchResult);
        listView.setEmptyView(getView(R.id.ll_vehicle_search_empty));
        listView.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductSKUEntity item)
            {
                // The input area is reset before the null check, so a tap closes the search panel
                // even when no item is behind it.
                resetInputArea();
                if (item == null)
                {
                    return;
                }
                onSearched(item);
            }
        });
        listView.setAdapter(mSearchResultAdapter);

        // Opens the product picker with the current selection keys. When the lessee
        // select-and-edit flag is on, it also passes the collect mode, the editor dialog name and
        // the current models.
        getView(R.id.btnAddProduct).setOnClickListener(v -> {
            resetInputArea();
            Intent intent = new Intent(getContext(), ReportSkuDateAndPriceSelectProductActivity.class);
            intent.putExtra("CustomerID", getCustomerID());
            intent.putExtra("产品客户组id", getProductCustomerGroupIdDownloaded());
            intent.putStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS", getSelectedSKUStatusList());
            if (CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
                intent.putExtra("CollectMode", requireNeedSaveData().getCollectMode());
                intent.putExtra("只显示未选中的项", false);
                intent.putExtra("EDITOR_CLASS_NAME", ReportSkuDateAndPriceEditorDialog.class.getSimpleName());
                ReportSkuDateAndPriceEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(intent , getSelectedSkuAndStockStatusModelListMap());
            }
            startActivityForResult(intent, new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, @Nullable Intent intent) {
                    if (resultCode == Activity.RESULT_OK && intent != null) {
                        final ArrayList<String> skuKeyListOfSelectedProduct =
                                intent.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                        // A cancelled result, or one with no selected keys, leaves the current
                        // selection untouched.
                        if (skuKeyListOfSelectedProduct != null && !skuKeyListOfSelectedProduct.isEmpty()) {
                            final HashMap<String, ArrayList<ReportSkuDateAndPriceModel>> map;
                            // With select-and-edit on, the returned keys and models replace the
                            // selection, so the map is cleared first. Otherwise the returned keys
                            // are added onto the existing nodes, using the models already on
                            // screen.
                            if (CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
                                map = ReportSkuDateAndPriceEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(intent);
                                mSelectedSkuAndSkuNodeMap.clear();
                            }else {
                                map = getSelectedSkuAndStockStatusModelListMap();
                            }
                            mAdapter.addSkuStatusList2SkuNodeList(mSelectedSkuAndSkuNodeMap,skuKeyListOfSelectedProduct,map, requireNeedSaveData().getCollectMode());
                            sortAndRefresh();
                        }
                    }
                }
            });
        });
    }

    //region   ----------------    初始化(针对底部合计栏)  -----------------
    protected void initView_TongJiBar_toggleTotalCountDetail()
    {
        // The text view's tag marks whether the detail view is showing. When opening, this method
        // itself is handed to the helper as a callback, so a call back from the helper runs the
        // close branch and resets the tag and arrow icon.
        if (!"显示中".equals(getTextView(R.id.txvTotalCount).getTag())) {
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_down, 0);
            mTotalInfo.showTotalCountDetailView(requireActivity(), getView(R.id.bottomLine), getView(R.id.items_separator_line), this::initView_TongJiBar_toggleTotalCountDetail);
        } else {
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_up, 0);
            mTotalInfo.hideTotalCountDetailView();
        }
    }
    private void initView_TotalInfo()
    {
        // Only the count tally is used here: the first label and the amount are hidden, and
        // tapping the tally bar toggles the count detail view.
        getTextView(R.id.txvLabel1).setVisibility(View.GONE);
        getTextView(R.id.txvTotalAmount).setVisibility(View.GONE);
        getView(R.id.linearLayoutTongJi).setVisibility(View.VISIBLE);
        getView(R.id.linearLayoutTongJi).setOnClickListener(v->initView_TongJiBar_toggleTotalCountDetail());
    }
    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the adapter so that photo requests started from its rows reach it;
        // the adapter is null until initData has run.
        super.onActivityResult(requestCode, resultCode, data);
        if (mAdapter != null) {
            mAdapter.onTakePhotoClick_onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSave() {
        // Flattens the live tree into status keys and models before handing the save data to the
        // state manager; onCreateViewEx reads these same fields back.
        requireNeedSaveData().SelectedSKUStatusList = getSelectedSKUStatusList();
        requireNeedSaveData().SelectedSkuAndStockStatusModelListMap = getSelectedSkuAndStockStatusModelListMap();
        getStateManager().setNeedSaveData(requireNeedSaveData());
    }


    private void onSearched(@NonNull ProductSKUEntity entity)
    {
        // A search hit enters with the status suffix "01" appended to its SKU. If that key is
        // already selected, nothing changes.
        final String SKU = entity.getSKU();
        final String statusKey = SKU + "01";
        final ArrayList<String> lastKey = getSelectedSKUStatusList();
        if (!lastKey.contains(statusKey)) {
            lastKey.add(statusKey);
            onSearched_OnSelectStockStatus(lastKey);
        }
    }
    private void onSearched_OnSelectStockStatus(List<String> skuStatusKeyList){
        // Models are read before the clear because the getter walks the map. The rebuild covers
        // every key in the list with their existing models, and the adapter is refreshed without
        // sorting.
        final HashMap<String, ArrayList<ReportSkuDateAndPriceModel>> map = getSelectedSkuAndStockStatusModelListMap();

        mSelectedSkuAndSkuNodeMap.clear();
        mAdapter.addSkuStatusList2SkuNodeList(mSelectedSkuAndSkuNodeMap, skuStatusKeyList,map, requireNeedSaveData().getCollectMode());
        mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuAndSkuNodeMap.values()));
        mAdapter.refresh();
    }

    private void onSortClick()
    {
        resetInputArea();
        // Offers three sort keys with the stored one preselected; entries are matched by key only.
        // A null selection leaves the order and label unchanged.
        MessageUtils.showSingleChoiceListDialog(requireContext(), "",
                Arrays.asList(SortTypeHelper.SORT_BY_TIME, SortTypeHelper.SORT_BY_NAME, SortTypeHelper.SORT_BY_PRODUCT_BELONG),
                new KeyValueEntity(VSfaConfig.getSortTypeKey4ReportSkuDate(), null),
                (kve1, kve2) -> kve1.getKey().equals(kve2.getKey()),
                selectedOneOf -> {
                    if (selectedOneOf == null) return;
                    getTextView(R.id.btnSort).setText(selectedOneOf.getValue());
                    VSfaConfig.setSortTypeKey4ReportSkuDate(selectedOneOf.getKey());
                    sortAndRefresh();
                });
    }


    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        // The input area is cleared first so the search panel does not stay over the list after a
        // scan.
        resetInputArea();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(barCode)) return;

        // The helper resolves the barcode to SKU and unit, looking SKUs up only in the preloaded
        // entity map, and passes the chosen match on as a key/value pair.
        ScanHelper.onBarCodeScannedAndChooseOnlyOne(requireContext(), barCode, TextUtils.getString(R.string.info_not_found_product),
                (skuKey, unitId) -> mSkuAndProductSKUEntityMap.get(skuKey),
                ProductSKUEntity::getSKUName,
                this::onBarCodeScannedAndSelectStockStatus
        );
    }

    protected void onBarCodeScannedAndSelectStockStatus(@Nullable KeyValueEntity scanResult, ProductSKUEntity productSKU)
    {
        if (scanResult == null) return;

        // In the pair, the value holds the SKU key and the key holds the unit ID. If no unit is
        // found for that SKU, the not-found tip is shown and nothing is counted.
        final String skuKey = scanResult.getValue();
        final String unitID = scanResult.getKey();
        final ProductUnitEntity productUnitEntity = getProductUnitEntityDao().getUnitIdAndUnitMap(skuKey).get(unitID);
        if (productUnitEntity == null)
        {
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), TextUtils.getString(R.string.info_not_found_product));
            return;
        }
        final String skuStatusKey = "01";
        onBarCodeScanned_CountIt(skuKey, productSKU, productUnitEntity, skuStatusKey);
    }
    protected void onBarCodeScanned_CountIt(String skuKey, ProductSKUEntity productSKUEntity, ProductUnitEntity productUnitEntity, String skuStatusKey)
    {
        // The first scan of an SKU creates its node for the given status and sets the count to 1.
        // Later scans add 1 to the count stored for that status and product ID, so a stored "3"
        // becomes 4. The count is written before sortAndRefresh so the refreshed list shows it.
        int count;
        NLevelRecyclerTreeView.NLevelTreeNode oldSkuNode = mSelectedSkuAndSkuNodeMap.get(skuKey);
        if(oldSkuNode == null) {
            mAdapter.addSkuStatusList2SkuNodeList(mSelectedSkuAndSkuNodeMap,Collections.singletonList(skuKey+skuStatusKey),null, requireNeedSaveData().getCollectMode());
            count = 1;
        }else{
            count = getCount(skuKey, skuStatusKey, productUnitEntity.getProductID()) + 1;
        }
        setCount(skuKey, skuStatusKey, productUnitEntity.getProductID(), count);
        sortAndRefresh();// 交给sort函数刷新
        if (count > 0)
        {
            ToastEx.show(String.format(TextUtils.getString(R.string.p1020),productSKUEntity.getSKUName(), productUnitEntity.getUnit(), count));
        }
    }
    protected boolean resetInputArea()
    {
        // Acts only when the search box has text or the result panel is showing; the return value
        // tells the caller whether anything was reset.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getEditText(R.id.edSearch)) || getView(R.id.rlSearchResult).getVisibility() != View.GONE)
        {
            hideSoftKeyboard();
            getEditText(R.id.edSearch).setText("");
            getEditText(R.id.edSearch).clearFocus();
            getView(R.id.rlSearchResult).setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    //region----------数据操作相关----------

    private @NonNull ArrayList<String> getSelectedSKUStatusList() {
        // Each key is the SKU node ID followed by the status node ID, so SKU "A1" with status "01"
        // gives "A101". The LinkedHashSet drops duplicates while keeping map order, and an SKU
        // with no status children contributes no key.
        Set<String> skuStatusKeySet = new LinkedHashSet<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode skuNode : mSelectedSkuAndSkuNodeMap.values()) {
            for (NLevelRecyclerTreeView.NLevelTreeNode statusNode : skuNode.getChilds())
            skuStatusKeySet.add(skuNode.getID() + statusNode.getID());
        }
        return new ArrayList<>(skuStatusKeySet);
    }
    private HashMap<String, ArrayList<ReportSkuDateAndPriceModel>> getSelectedSkuAndStockStatusModelListMap() {
        // A status node's tag model is reused: its price is reset and its lot list emptied, then
        // both are refilled from the current children. A status node without a tag gets a new
        // model, so calling this changes the tag models in place.
        HashMap<String, ArrayList<ReportSkuDateAndPriceModel>> selectedSkuAndStockStatusModelListMap = new HashMap<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode skuNode : mSelectedSkuAndSkuNodeMap.values()) {
            String skuKey = String.valueOf(skuNode.getID());

            ArrayList<ReportSkuDateAndPriceModel> stockStatusModelList = new ArrayList<>();

            for (NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode : skuNode.getChilds()) {
                ReportSkuDateAndPriceModel statusModel = (ReportSkuDateAndPriceModel)skuStatusNode.getTag();
                if (statusModel == null) {
                    statusModel = new ReportSkuDateAndPriceModel();
                }else{
                    statusModel.setPriceInfoModel(null);
                    statusModel.getLotList().clear();
                }

                // The stock-status key comes from the status node's ID, so the restored tree is
                // keyed the same way.
                statusModel.setStockStatusKey(String.valueOf(skuStatusNode.getID()));
                for (NLevelRecyclerTreeView.NLevelTreeNode skuLotNode : skuStatusNode.getChilds()) {
                    // Children without a tag are skipped, so an empty lot or price node adds
                    // nothing to the model.
                    if(skuLotNode.getTag() == null)continue;

                    if (skuLotNode instanceof ReportSkuDateAndPriceAdapter.PriceNode) {
                        statusModel.setPriceInfoModel((ReportSkuDateAndPriceModel.PriceInfoModel) skuLotNode.getTag());
                    }
                    if (skuLotNode instanceof ReportSkuDateAndPriceAdapter.LotNode) {
                        statusModel.getLotList().add((ReportSkuDateAndPriceModel.LotModel) skuLotNode.getTag());
                    }
                }
                stockStatusModelList.add(statusModel);
            }
            selectedSkuAndStockStatusModelListMap.put(skuKey, stockStatusModelList);
        }
        return selectedSkuAndStockStatusModelListMap;
    }
    //endregion

    private ProductUnitEntity.Dao mProductUnitEntityDao;
    /**
     * Created on first use; the background sort's comparator also calls it.
     */
    private ProductUnitEntity.Dao getProductUnitEntityDao()
    {
        if(mProductUnitEntityDao == null)
        {
            mProductUnitEntityDao = new ProductUnitEntity.Dao();
        }
        return mProductUnitEntityDao;
    }

    //根据当前修改条件刷新合计信息
    private void refreshTotalInfo(){
        // Totals are rebuilt from scratch each time. For each tagged LotNode, every unit of its
        // SKU adds its count under that unit's product-group key and unit name, so a lot holding 2
        // for one unit and 5 for another adds 2 and 5 under those two unit names.
        mTotalInfo.clear();

        for (NLevelRecyclerTreeView.NLevelTreeNode skuNode : mSelectedSkuAndSkuNodeMap.values()) {
            String skuKey = String.valueOf(skuNode.getID());

            for (NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode : skuNode.getChilds()) {

                for (NLevelRecyclerTreeView.NLevelTreeNode skuLotNode : skuStatusNode.getChilds()) {
                    // Price nodes and any other non-lot children carry no quantities and are
                    // skipped.
                    if (!(skuLotNode instanceof ReportSkuDateAndPriceAdapter.LotNode)) continue;
                    ReportSkuDateAndPriceModel.LotModel lotNode = (ReportSkuDateAndPriceModel.LotModel) skuLotNode.getTag();
                    if(lotNode == null)continue;
                    // Units are looked up by SKU key, and each unit's count is read from the lot
                    // model by the unit's product ID.
                    List<ProductUnitEntity> unitList = getProductUnitEntityDao().getUnitList(skuKey);
                    for (ProductUnitEntity unit : unitList) {
                        int count = Utils.obj2int(lotNode.getCount(unit.getProductID()));
                        mTotalInfo.addCountByProductBelongKeyAndUnitName(unit.getProductBelongKey(), unit.getUnit(),count,null);
                    }
                }
            }
        }
        getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
    }


    private ReportSkuDateAndPriceNeedSaveData requireNeedSaveData() {
        // Prefers the data stored in the state manager. If none exists, a fresh instance is
        // created and cached, so the method never returns null.
        if (mNeedSaveData == null) {
            mNeedSaveData = getStateManager().getNeedSaveData();
        }
        if (mNeedSaveData == null) {
            mNeedSaveData = new ReportSkuDateAndPriceNeedSaveData();
        }
        return mNeedSaveData;
    }

    private int getCount(@NonNull String skuKey, @NonNull String skuStatusKey,@NonNull String unitKey) {
        // Returns 0 when the SKU node, the status node or every lot child is missing, or when the
        // first LotNode has no model. Otherwise it returns the count from the first LotNode only,
        // converted to int.
        NLevelRecyclerTreeView.NLevelTreeNode skuNode = mSelectedSkuAndSkuNodeMap.get(skuKey);
        if(skuNode == null){
            return 0;
        }
        NLevelRecyclerTreeView.NLevelTreeNode skuStateNode = skuNode.getChild(skuStatusKey);
        if(skuStateNode == null){
            return 0;
        }
        if (skuStateNode.getChilds().isEmpty()) {
            return 0;
        }
        for (NLevelRecyclerTreeView.NLevelTreeNode skuLotNode : skuStateNode.getChilds()) {
            if (skuLotNode instanceof ReportSkuDateAndPriceAdapter.LotNode) {
                ReportSkuDateAndPriceModel.LotModel lotNode = (ReportSkuDateAndPriceModel.LotModel) skuLotNode.getTag();
                if(lotNode == null){
                    return 0;
                }
                return Utils.obj2int(lotNode.getCount(unitKey));
            }
        }
        return 0;
    }
    private void setCount(@NonNull String skuKey, @NonNull String skuStatusKey,@NonNull String unitKey,int count) {
        // Unlike getCount, a missing SKU node, status node or child list throws. The count is
        // written as a string to every LotNode under the status, and a LotNode without a model is
        // given a new one first.
        NLevelRecyclerTreeView.NLevelTreeNode skuNode = mSelectedSkuAndSkuNodeMap.get(skuKey);
        if(skuNode == null)
            throw new NullPointerException("居然获取不到 skuNode!应该先调用addSkuStatusList2SkuNodeList创建才能调用setCount");
        NLevelRecyclerTreeView.NLevelTreeNode skuStateNode = skuNode.getChild(skuStatusKey);
        if(skuStateNode == null)
            throw new NullPointerException("居然获取不到 stockStatusNode!应该先调用addSkuStatusList2SkuNodeList创建才能调用setCount");
        if (skuStateNode.getChilds().isEmpty())
            throw new NullPointerException("居然获取不到 lotNode!应该先调用addSkuStatusList2SkuNodeList创建才能调用setCount");
        for (NLevelRecyclerTreeView.NLevelTreeNode skuLotNode : skuStateNode.getChilds()) {
            if (skuLotNode instanceof ReportSkuDateAndPriceAdapter.LotNode) {
                ReportSkuDateAndPriceModel.LotModel lotModel = (ReportSkuDateAndPriceModel.LotModel) skuLotNode.getTag();
                if(lotModel == null){
                    lotModel = new ReportSkuDateAndPriceModel.LotModel();
                    skuLotNode.setTag(lotModel);
                }
                lotModel.setCount(unitKey, String.valueOf(count));
            }
        }
    }

    //排序(根据当前选中的条件排序),并将结果同步到原始list,在刷新mAdapter
    private void sortAndRefresh(){
        // The sort runs off the UI thread behind a progress dialog on a snapshot of the entries.
        // The map is reordered and the adapter refreshed in onPostExecute.
        new ParallelAsyncTask4CpuWithDialog(requireContext(), TextUtils.getString(R.string.h1310))
        {
            // The entry list is copied when the task object is built on the calling thread, so the
            // background sort works on a snapshot rather than the live map.
            private final List<Map.Entry<String,NLevelRecyclerTreeView.NLevelTreeNode>> childNodeList = new ArrayList<>(mSelectedSkuAndSkuNodeMap.entrySet());

            @Override
            protected Boolean doInBackground_ProcessIt()
            {
                // The sort key is read on each comparison. Product names and product-group names
                // come from each SKU's unit info and are compared ignoring case; group ties fall
                // back to product name.
                Collections.sort(childNodeList, (vm1, vm2) -> {
                    String vm1Key = vm1.getKey();
                    ProductUnitEntity unitEntity1 = getProductUnitEntityDao().getSKUInfo(vm1Key);
                    String vm2Key = vm2.getKey();
                    ProductUnitEntity unitEntity2 = getProductUnitEntityDao().getSKUInfo(vm2Key);

                    try {
                        switch (VSfaConfig.getSortTypeKey4ReportSkuDate()) {
                            case "Name":
                                return String.CASE_INSENSITIVE_ORDER.compare(unitEntity1.getProductName(), unitEntity2.getProductName());
                            case "ProductBelongKey":
                                int result = String.CASE_INSENSITIVE_ORDER.compare(unitEntity1.getProductBelongName(), unitEntity2.getProductBelongName());
                                if(result != 0){
                                    return result;
                                }
                                return String.CASE_INSENSITIVE_ORDER.compare(unitEntity1.getProductName(), unitEntity2.getProductName());
                            case "Time":
                            default:
                                // Time order uses the timestamp on the model of each SKU's first
                                // status node, newest first: with time1=200 and time2=100 the
                                // comparator returns -1, placing vm1 ahead.
                                long time1 = ((ReportSkuDateAndPriceModel)vm1.getValue().getChilds().get(0).getTag()).getTimestamp();
                                long time2 = ((ReportSkuDateAndPriceModel)vm2.getValue().getChilds().get(0).getTag()).getTimestamp();
                                // 新的在前
                                return time2 < time1 ? -1 : (time1 == time2 ? 0 : 1);
                        }
                    }catch (Exception e){
                        // Any exception in a comparison, such as missing unit info, a node with no
                        // status children or a status node without a model, is logged, and the
                        // pair is treated as equal.
                        LogEx.e("sortAndRefresh","vm1=", vm1, "vm2=", vm2,e);
                    }
                    return 0;
                });

                return null;
            }

            @Override
            protected void onPostExecute(Boolean isSuccessful)
            {
                super.onPostExecute(isSuccessful);
                // The map is rebuilt from a copy of its current contents. Sorted keys that are
                // still present go first, in sorted order and with their current nodes; SKUs added
                // while the sort ran are appended after them. Keys removed meanwhile are not
                // brought back.
                final LinkedHashMap<String, NLevelRecyclerTreeView.NLevelTreeNode> current = new LinkedHashMap<>(mSelectedSkuAndSkuNodeMap);
                mSelectedSkuAndSkuNodeMap.clear();
                for (Map.Entry<String,NLevelRecyclerTreeView.NLevelTreeNode> e:childNodeList)
                {
                    if (current.containsKey(e.getKey()))
                        mSelectedSkuAndSkuNodeMap.put(e.getKey(), current.remove(e.getKey()));
                }
                mSelectedSkuAndSkuNodeMap.putAll(current);
                // The adapter receives the reordered nodes only after the map is rebuilt, so the
                // list and the map share one order.
                mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuAndSkuNodeMap.values()));
                mAdapter.refresh();
            }
        }.execute();
    }
}
