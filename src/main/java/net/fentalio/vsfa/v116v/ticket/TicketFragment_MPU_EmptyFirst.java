/*
 * Runs a ticket screen where the user adds award cards by searching, by a multi-choice dialog or
 * by scanning a barcode, counts the products redeemed per card, and stores the result as
 * cash-award detail rows in the step's state manager. initData loads every card and its product
 * rows into the lookup maps declared below. restoreState then copies counts from earlier saved
 * details onto those rows, so it must run after initData. onCreateViewEx wires the search bar and
 * an expandable list adapter that shares the same maps. Scans resolve a product, check stock, pick
 * a card and raise counts through StockOperationPresentation_MPU, and onSave turns each row with a
 * non-zero count into a detail entity.
 */
package net.fentalio.vsfa.v116v.ticket;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * Extends WorkBaseScanFragment typed on TicketManager_MPU, so getStateManager() returns the
 * manager that restoreState reads from and onSave writes to.
 */
public class TicketFragment_MPU_EmptyFirst extends WorkBaseScanFragment<TicketManager_MPU> {
    private EditText edSearch;
    private TicketCardAdapter_MPU mAdapter;
    private ExpandableListView mListView;
    /**
     * Running amount kept as a decimal string, reset to "0.00" whenever no saved amount exists or
     * a recompute starts.
     */
    private String mTotalAmount;
    private TextView txvTotalAmount;
    private View rlSearchResult;
    private BaseAdapterEx3<KeyValueEntity> mSearchResultAdapter;

    /**
     * Type key mapped to the cards the user has added; onNewAwardCardListSelected fills it, the
     * adapter receives it, and the number of keys is the number of groups expanded.
     */
    private final Map<String, List<MS125_AwardCardEntity>> mAwardCardTypeAndEntityListMap = new HashMap<>();
    /**
     * Each card entity mapped to its detail rows, in the insertion order of
     * mAwardCardIdAndEntityMap; lookups elsewhere must pass the same entity instances held in
     * mAwardCardIdAndEntityMap.
     */
    private final Map<MS125_AwardCardEntity, List<AwardCardTypeEntity>> mAwardCardEntityAndDetailListMap = new LinkedHashMap<>();
    /**
     * Card ID mapped to the product rows built in initData, used only to fill the type "02" and
     * "03" entries of mAwardCardEntityAndDetailListMap.
     */
    private final Map<String, List<AwardCardTypeEntity>> mAwardCardIDAndProductListMap = new HashMap<>();
    private final Map<String, MS125_AwardCardEntity> mAwardCardIdAndEntityMap = new LinkedHashMap<>();
    /**
     * Product ID mapped to the IDs of the cards that accept it, without duplicates; scans use it
     * to decide which cards a product can be counted on.
     */
    private final Map<String, List<String>> mProductIdAndAwardCardIdListMap = new HashMap<>();

    /**
     * Card ID mapped to the product IDs that have been counted on it; restored from the state
     * manager, handed to the adapter, and used by onSave to filter type "02" and "03" rows.
     */
    private final Map<String, List<String>> mAwardCardIdAndSelectedProductIdListMap = new HashMap<>();

    /**
     * IDs of cards already added to the list; getAwardCardIdAndNameListOfUnSelected excludes them,
     * so a card can't be offered twice.
     */
    private final List<String> mSelectedAwardCardIdList = new ArrayList<>();



    /**
     * Builds one KeyValueEntity per card not yet added, with the card ID as key and an HTML label
     * as value: a bold dark name, a line break, then the type name in small grey text. Passing
     * true adds a second line break, which is the dialog form used by onAddClick. The result
     * follows the iteration order of mAwardCardIdAndEntityMap, and it's an empty list once every
     * card has been added.
     */
    @NonNull
    private List<KeyValueEntity> getAwardCardIdAndNameListOfUnSelected(boolean isForInputProvider) {
        StringBuilder sb = new StringBuilder();
        List<KeyValueEntity> awardCardIdAndNameList = new ArrayList<>();
        for (MS125_AwardCardEntity entity : mAwardCardIdAndEntityMap.values()) {
            if (mSelectedAwardCardIdList.contains(entity.getTID())) {
                continue;
            }
            // A single StringBuilder is reused across the loop, so it has to be cleared here, or
            // each label would carry the text of every earlier card.
            sb.delete(0, sb.length());
            sb.append("<font color='#323232'><b>");
            sb.append(entity.getAwardCardName());
            sb.append("</b></font>");
            sb.append("<br/>");
            if (isForInputProvider) {
                sb.append("<br/>");
            }
            sb.append("<font color='#787878'><small>");
            sb.append(entity.getAwardTypeName());
            sb.append("</small></font>");

            awardCardIdAndNameList.add(new KeyValueEntity(entity.getTID(), sb.toString()));
        }
        return awardCardIdAndNameList;
    }

    //region 底部搜索栏
    private void hideSoftKeyboardAndHideSearchResult() {
        // Clears the search text as well as hiding the panel, so the next keystroke starts a fresh
        // filter; the search text watcher still fires on this empty text and only hides the panel
        // again.
        hideSoftKeyboard();
        edSearch.setText("");
        rlSearchResult.setVisibility(View.GONE);
    }

    private void initData() {
        // Card IDs come first so that product rows whose card ID is unknown can be dropped just
        // below.
        mAwardCardIdAndEntityMap.putAll(new MS125_AwardCardEntity.DAO(getActivity()).getAwardCardIdAndEntityMap());

        List<RS59_AwardCardProduct> products = new RS59_AwardCardProduct.Dao().getRS59_AwardProductTypeList();
        for(RS59_AwardCardProduct info : products){
            // Product rows that point at a card not present in mAwardCardIdAndEntityMap are
            // skipped entirely, so they appear in none of the maps.
            MS125_AwardCardEntity awardCard = mAwardCardIdAndEntityMap.get(info.getAwardCardID());
            if(awardCard == null) continue;
            List<String> awardCardIDList = mProductIdAndAwardCardIdListMap.get(info.getProductID());
            if(awardCardIDList == null){
                mProductIdAndAwardCardIdListMap.put(info.getProductID(), awardCardIDList = new ArrayList<>());
            }
            if(!awardCardIDList.contains(info.getAwardCardID())) {
                awardCardIDList.add(info.getAwardCardID());
            }
            // Each product row becomes a detail entity. Type "03" copies both pay sum and
            // coefficient, type "02" copies only the coefficient, and rows of any other type keep
            // neither.
            AwardCardTypeEntity data = new AwardCardTypeEntity();
            data.setSKU(info.getSKU());
            data.setProductID(info.getProductID());
            data.setProductName(info.getProductName());
            data.setProductUnit(info.getProductUnit());
            data.setAwardCardID(info.getAwardCardID());

            if("03".equals(awardCard.getAwardTypeKey())) {
                data.setAwardTypeKey("03");
                data.setPaySum(awardCard.getPaySum());
                data.setCoefficient(awardCard.getCoefficient());
            } else if("02".equals(awardCard.getAwardTypeKey())) {
                data.setAwardTypeKey("02");
                data.setCoefficient(awardCard.getCoefficient());
            }

            List<AwardCardTypeEntity> awardCardTypeList = mAwardCardIDAndProductListMap.get(info.getAwardCardID());
            if(awardCardTypeList == null){
                mAwardCardIDAndProductListMap.put(info.getAwardCardID(), awardCardTypeList = new ArrayList<>());
            }
            // Rows are not deduplicated here, so the same product appearing twice for one card
            // gives two detail rows.
            awardCardTypeList.add(data);
        }

       // Second pass, in card order: every card gets a detail list, even an empty one. Type "02"
       // and "03" cards take their product rows, and every other type gets a single synthetic row
       // with no product ID.
       for (MS125_AwardCardEntity AwardCard : mAwardCardIdAndEntityMap.values()) {
           List<AwardCardTypeEntity> detailList = mAwardCardEntityAndDetailListMap.get(AwardCard);
           if(detailList == null){
               mAwardCardEntityAndDetailListMap.put(AwardCard, detailList = new ArrayList<>());
           }
           if("02".equals(AwardCard.getAwardTypeKey()) ||
                   "03".equals(AwardCard.getAwardTypeKey())) {
               List<AwardCardTypeEntity> productList = mAwardCardIDAndProductListMap.get(AwardCard.getTID());
               if(productList != null && productList.size() > 0) {
                   detailList.addAll(productList);
               }
           } else {
               AwardCardTypeEntity data = new AwardCardTypeEntity();
               data.setAwardTypeKey(AwardCard.getAwardTypeKey());
               data.setCoefficient(AwardCard.getCoefficient());
               data.setAwardCardID(AwardCard.getTID());
               detailList.add(data);
           }
       }
    }


    /**
     * Wires the bottom search bar: the scan button, the text watcher that filters unselected
     * cards, the add button that opens the picker, and the result list whose click adds one card.
     * It must run before the text watcher can fire, because the watcher uses rlSearchResult and
     * mSearchResultAdapter, which are assigned further down this method.
     */
    public void initView_SearchBar(View fragmentView) {
        fragmentView.findViewById(R.id.topLine).setVisibility(View.VISIBLE);
        fragmentView.findViewById(R.id.titleView).setVisibility(View.VISIBLE);
        fragmentView.findViewById(R.id.itemTopLine).setVisibility(View.VISIBLE);
        ImageView imgBcScan = fragmentView.findViewById(R.id.btnScanCode);
        ScanHelper.initScanButton(getContext(), imgBcScan, this, btnScanCode -> {
            // Focus is cleared before the scanner starts, so the field doesn't keep the keyboard
            // attached while the camera screen is open.
            if (edSearch != null && edSearch.hasFocus()) {
                edSearch.clearFocus();
            }
            // A null scan result becomes a non-null string through valueOfNoNull before it reaches
            // onBarCodeScanned, which is annotated @NonNull.
            QrScanHelper.startForResult(mFragment, (resultCode, resultData) -> onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, resultData))));
        });

        edSearch = fragmentView.findViewById(R.id.edSearch);
        edSearch.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable editable) {
                // Whitespace-only input hides the panel. Any other text refreshes the original
                // items from the current unselected cards before filtering by the trimmed text, so
                // cards added since the last search drop out of the results.
                String contains = TextUtils.valueOfNoNull(edSearch.getText());
                if(TextUtils.isEmptyOrOnlyWhiteSpace(contains)){
                    rlSearchResult.setVisibility(View.GONE);
                }else{
                    rlSearchResult.setVisibility(View.VISIBLE);
                    mSearchResultAdapter.setOriginalItems(getAwardCardIdAndNameListOfUnSelected(false));
                    mSearchResultAdapter.filter(contains.trim(), null);
                }
            }
        });

        final TextView btnAddProduct = fragmentView.findViewById(R.id.btnAddProduct);
        btnAddProduct.setText(TextUtils.getString(R.string.z2152));
        btnAddProduct.setOnClickListener(v -> {
            hideSoftKeyboardAndHideSearchResult();
            onAddClick();
        });

        rlSearchResult = fragmentView.findViewById(R.id.rlSearchResult);
        fragmentView.findViewById(R.id.llOther).setOnClickListener(v -> hideSoftKeyboardAndHideSearchResult());
        final View searchEmptyView = fragmentView.findViewById(R.id.ll_vehicle_search_empty);
        searchEmptyView.setOnClickListener(v -> hideSoftKeyboardAndHideSearchResult());
        ListView lvSearchResult = fragmentView.findViewById(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(searchEmptyView);
        // The adapter is created and stored in mSearchResultAdapter here; the text watcher above
        // depends on this assignment.
        lvSearchResult.setAdapter(mSearchResultAdapter = new TicketFragmentSearchResultAdapter_MPU_EmptyFirst(requireContext()));
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<KeyValueEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, KeyValueEntity item) {
                hideSoftKeyboardAndHideSearchResult();
                if (item != null) {
                    // Only one entry is passed, wrapped as a one-element list, because
                    // onNewAwardCardListSelected takes the same list shape that the multi-choice
                    // dialog returns.
                    onNewAwardCardListSelected(Collections.singletonList(item));
                }
            }
        });
    }

    /**
     * Opens a multi-choice dialog over the unselected cards. Each label is rendered from its HTML
     * value, and the chosen entries go straight to onNewAwardCardListSelected.
     */
    private void onAddClick() {
        //列表形式
        if (edSearch != null && edSearch.hasFocus()) {
            edSearch.clearFocus();
        }
        hideSoftKeyboard();
        MessageUtils.showMultiChoiceListDialog(requireContext(), "", getAwardCardIdAndNameListOfUnSelected(true), null,
                (KeyValueEntity item) -> {
                    return Html.fromHtml(item.getValue());
                },
                null, this::onNewAwardCardListSelected);
    }

    @Override
    public boolean onBack() {
        // Returns true only when there is nothing in the search bar to dismiss; otherwise it
        // clears the text and hides the results, then returns false.
        if (edSearch.getText().toString().equals("") && rlSearchResult.getVisibility() == View.GONE) {
            return true;
        }
        hideSoftKeyboardAndHideSearchResult();
        return false;
    }
    //endregion
    //region 扫码事件
    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        // The first callback decides whether a scanned unit is usable. It keeps the live product
        // when that product has cards directly. Otherwise it keeps it when some unit in the same
        // list has cards and a package level below the level of the entry that matches the live
        // product; returning null rejects the unit. The second callback labels a product by its
        // name, or by its ID when no product entity is found.
        hideSoftKeyboardAndHideSearchResult();
        ScanHelper.onBarCodeScannedAndChooseOnlyOne(getContext(), barCode, "该条码没有可兑换的奖卡", false, (unitID, liveProductIDOfUnit) ->
            {
                List<String> awardCardIDList = mProductIdAndAwardCardIdListMap.get(liveProductIDOfUnit);
                if (awardCardIDList == null || awardCardIDList.isEmpty()) {
                    if (!unitID.equals(liveProductIDOfUnit)) {
                        ProductUnitEntity.Dao unitDao = new ProductUnitEntity.Dao();
                        // Until the entry for the live product is met, productLevel stays -1, so
                        // any unit listed before it with a level of -1 or more is skipped by the
                        // next check.
                        int productLevel = -1;
                        List<ProductUnitEntity> units = unitDao.getUnitList(unitID);
                        for(ProductUnitEntity unit : units){
                            if(unit.getProductID().equals(liveProductIDOfUnit)){
                                productLevel = unit.getPackageLevelAsInt();
                            }else if(unit.getPackageLevelAsInt() >= productLevel){
                                continue;
                            }else{
                                awardCardIDList = mProductIdAndAwardCardIdListMap.get(unit.getProductID());
                                if (awardCardIDList != null && awardCardIDList.size() > 0) {
                                    return liveProductIDOfUnit;
                                }
                            }
                        }
                    }
                    return null;
                }
                return liveProductIDOfUnit;
            },
            liveProductIDOfUnit -> {
                ProductUnitEntity liveProductOfUnit = new ProductUnitEntity.Dao().getProductEntityByProductId(liveProductIDOfUnit);
                return liveProductOfUnit != null ? liveProductOfUnit.getProductName() : liveProductIDOfUnit;
            },
            this::onBarCodeScannedAndChooseOnlyOne);
    }

    /**
     * The entry's value is used as the unit ID and its key as the live product ID, despite the
     * variable name. Stock is checked first under "01"; then the method looks for cards on the
     * product itself. Failing that, it looks on a lower-level unit, as in the filter in
     * onBarCodeScanned. A lower-level hit goes to the small-unit path, a direct hit to the
     * single-unit path, and no hit at all shows the not-found tip.
     */
    protected void onBarCodeScannedAndChooseOnlyOne(KeyValueEntity unitIDAndUnitList, String liveProductIDOfUnit) {
        String unitID = unitIDAndUnitList.getValue();
        String productName = unitIDAndUnitList.getKey();
        boolean hasStock = StockOperationPresentation_MPU.getInstance().isHadStock(unitID, "01");
        if (!hasStock) {
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), TextUtils.getString(R.string.h1044));
            return;
        }
        List<String> awardCardIDList = mProductIdAndAwardCardIdListMap.get(productName);
        if (awardCardIDList == null || awardCardIDList.isEmpty()) {
            if (!unitID.equals(productName)) {
                ProductUnitEntity.Dao unitDao = new ProductUnitEntity.Dao();
                int productLevel = -1;
                List<ProductUnitEntity> units = unitDao.getUnitList(unitID);
                for(ProductUnitEntity unit : units){
                    if(unit.getProductID().equals(productName)){
                        productLevel = unit.getPackageLevelAsInt();
                    }else if(unit.getPackageLevelAsInt() >= productLevel){
                        continue;
                    }else{
                        awardCardIDList = mProductIdAndAwardCardIdListMap.get(unit.getProductID());
                        if (awardCardIDList != null && awardCardIDList.size() > 0) {
                            onBarCodeScannedAndChooseOnlyOne_GetSmallOne(unitID, productName, unit, awardCardIDList);
                            return;
                        }
                    }
                }
            }
            // Reached when the unit search found nothing; the list may be null, or the empty list
            // of the last unit checked, so both cases are tested.
            if (awardCardIDList == null || awardCardIDList.isEmpty()) {
                ScanHelper.showAndVibrateAndSpeakTip(requireContext(), "没有找到该条码对应的奖卡信息");
                return;
            }
        }
        onBarCodeScannedAndChooseOnlyOne_GetOne(unitID, productName, awardCardIDList);
    }

    /**
     * Resolves the unit entity for the scanned product, then counts one unit on the card. With
     * exactly one candidate card it counts at once; with several it asks the user, labelling each
     * card by name and falling back to the raw ID.
     */
    private void onBarCodeScannedAndChooseOnlyOne_GetOne(String unitID, String productName, List<String> awardCardIDList) {
        ProductUnitEntity productUnitInfo = new ProductUnitEntity.Dao().getUnitIdAndUnitMap(unitID).get(productName);
        if (productUnitInfo == null) {
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), TextUtils.getString(R.string.info_not_found_product));
            return;
        }
        if (awardCardIDList.size() == 1) {
            onBarCodeScanned_CountIt(productName, productUnitInfo, awardCardIDList.get(0));
        } else {
            MessageUtils.showSelectDialog(requireContext(), TextUtils.getString(R.string.h1147),
                    awardCardIDList, awardCardID -> {
                        MS125_AwardCardEntity awardCard = mAwardCardIdAndEntityMap.get(awardCardID);
                        return awardCard == null ? awardCardID : awardCard.getAwardCardName();
                    },
                    selectAwardCardID -> {
                        // A null selection leaves every count unchanged.
                        if (selectAwardCardID == null) {
                            return;
                        }
                        onBarCodeScanned_CountIt(productName, productUnitInfo, selectAwardCardID);
                    });
        }
    }

    /**
     * Same as the single-unit path, but the count goes to onBarCodeScanned_CountItBySmallUnit,
     * which adds the scanned unit's convert ratio to the row of the lower-level product.
     */
    private void onBarCodeScannedAndChooseOnlyOne_GetSmallOne(String unitID, String psuedoProductName, ProductUnitEntity smallUnit, List<String> awardCardIDList) {
        ProductUnitEntity productUnitInfo = new ProductUnitEntity.Dao().getUnitIdAndUnitMap(unitID).get(psuedoProductName);
        if (productUnitInfo == null) {
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), TextUtils.getString(R.string.info_not_found_product));
            return;
        }
        if (awardCardIDList.size() == 1) {
            onBarCodeScanned_CountItBySmallUnit(productUnitInfo, smallUnit, awardCardIDList.get(0));
        } else {
            MessageUtils.showSelectDialog(requireContext(), TextUtils.getString(R.string.h1147),
                    awardCardIDList, awardCardID -> {
                        MS125_AwardCardEntity awardCard = mAwardCardIdAndEntityMap.get(awardCardID);
                        return awardCard == null ? awardCardID : awardCard.getAwardCardName();
                    },
                    selectAwardCardID -> {
                        if (selectAwardCardID == null) {
                            return;
                        }
                        onBarCodeScanned_CountItBySmallUnit(productUnitInfo, smallUnit, selectAwardCardID);
                    });
        }
    }
    //endregion

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters. initData fills the maps, initView_SearchBar creates the search
        // adapter, and restoreState reads the detail maps, so it must follow initData. The list
        // adapter is built only after restoreState, so it starts from restored counts.
        final View fragmentView = inflater.inflate(R.layout.work_ticked, container, false);
        initData();
        initView_SearchBar(fragmentView);
        // 如果已经存在数据，就在这里加载出来
        restoreState();
        mAdapter = new TicketCardAdapter_MPU(getContext(), mAwardCardTypeAndEntityListMap, mAwardCardEntityAndDetailListMap,
                this::refreshTotalAmount, mAwardCardIdAndSelectedProductIdListMap);
        mListView = fragmentView.findViewById(R.id.expandableListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnGroupCollapseListener(groupPosition -> {
            // Collapsing a group can leave focus in a view that is no longer attached; this helper
            // runs before the keyboard is hidden.
            Utils.fixIllegalArgumentExceptionParameterMustBeDescendantOfThisView(getActivity());
            hideSoftKeyboard();
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        txvTotalAmount = fragmentView.findViewById(R.id.txvTotalAmount);
        // The restored amount is shown directly, because refreshTotalAmount returns early while
        // txvTotalAmount is still null during restoreState.
        txvTotalAmount.setText(mTotalAmount);

        return fragmentView;
    }



    /**
     * Adds each chosen card ID to mSelectedAwardCardIdList and groups the card under its type key,
     * ignoring IDs already present and IDs with no card entity. Only the key of each entry is
     * read, so callers may pass a null value. It needs mAdapter and mListView, so it works only
     * after onCreateViewEx.
     */
    private void onNewAwardCardListSelected(List<KeyValueEntity> selectAwardCardList) {
        if(selectAwardCardList == null || selectAwardCardList.isEmpty()){
            return;
        }

        // 重新分组
        for(KeyValueEntity info : selectAwardCardList) {
            String awardCardID = info.getKey();
            if (!mSelectedAwardCardIdList.contains(awardCardID)) {
                mSelectedAwardCardIdList.add(awardCardID);
            }
            MS125_AwardCardEntity awardCard = mAwardCardIdAndEntityMap.get(awardCardID);
            if(awardCard == null) continue;
            List<MS125_AwardCardEntity> awardCardList = mAwardCardTypeAndEntityListMap.get(awardCard.getAwardTypeKey());
            if(awardCardList == null) {
                mAwardCardTypeAndEntityListMap.put(awardCard.getAwardTypeKey(), awardCardList = new ArrayList<>());
            }
            if(!awardCardList.contains(awardCard)) {
                awardCardList.add(awardCard);
            }
        }
        mAdapter.refresh();
        // Expands group indexes 0 to size minus 1, one per type key currently held in
        // mAwardCardTypeAndEntityListMap.
        for(int i = 0; i < mAwardCardTypeAndEntityListMap.size(); i++){
            mListView.expandGroup(i);
        }
    }

    @Override
    protected void onPageSelected() {
        super.onPageSelected();
        // This can run before onCreateViewEx has built the adapter, which is why null is checked.
        if (mAdapter != null) {
            mAdapter.refresh();
        }
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        MakeCollectionsManager makeCollectionsManager = getStateManager(MakeCollectionsManager.class);
        // Tells the collections step that this step's data may have changed, keyed by this step's
        // title.
        makeCollectionsManager.whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
    }

    @Override
    public void onSave() {
        // One ticket UUID is generated per save and written into every detail row as its
        // CashAwardCardID, linking the rows to the header saved below; each row also gets its own
        // UUID.
        String ticketUUID = RandomUtils.getRrandomUUID();
        List<TS47_CashAwardCardDetailEntity> detailList = new ArrayList<>();
        for (Map.Entry<MS125_AwardCardEntity, List<AwardCardTypeEntity>> map : mAwardCardEntityAndDetailListMap.entrySet()) {
            MS125_AwardCardEntity ms125Data = map.getKey();
            List<String> selectedProductIDList = mAwardCardIdAndSelectedProductIdListMap.get(ms125Data.getTID());
            for (AwardCardTypeEntity detail : map.getValue()) {
                // Rows whose award count is empty, zero or doesn't parse are dropped. For type
                // "02" and "03" cards, rows whose product is missing from the card's selected list
                // are dropped too; a card with no selected list keeps all its rows.
                if(Utils.obj2int(detail.getAwardCount(), 0) == 0) continue;
                if(("02".equals(ms125Data.getAwardTypeKey()) || "03".equals(ms125Data.getAwardTypeKey()))
                        && selectedProductIDList != null && !selectedProductIDList.contains(detail.getProductID())) continue;
                TS47_CashAwardCardDetailEntity data = new TS47_CashAwardCardDetailEntity();
                data.setTID(RandomUtils.getRrandomUUID());
                data.setAwardCardNum(detail.getAwardCount());
                data.setAwardCardID(ms125Data.getTID());
                data.setAwardCardName(ms125Data.getAwardCardName());
                data.setCashAwardCardID(ticketUUID);
                data.setIsDelete("0");
                // The row is added before the switch fills in the type-specific fields, so the
                // "02" and "03" branches remove it again when its card count is zero or less.
                detailList.add(data);
                switch (TextUtils.valueOfNoNull(ms125Data.getAwardTypeKey())) {
                    case "01":
                        // Type "01" carries only a total sum, taken from the row's award sum; it
                        // has no product fields.
                        data.setTotalSum(NumberUtils.getPrice(detail.getAwardSum()));
                        break;
                    case "02":
                        data.setProductID(detail.getProductID());
                        data.setProductNum(NumberUtils.getInt(detail.getAwardSum()));
                        data.setProductName(detail.getProductName());
                        data.setProductUnit(detail.getProductUnit());
                        if(Utils.obj2int(data.getAwardCardNum(), 0) <= 0) {
                            detailList.remove(data);
                        }
                        break;
                    case "03":
                        data.setProductID(detail.getProductID());
                        data.setProductNum(NumberUtils.getInt(detail.getAwardSum()));
                        data.setProductName(detail.getProductName());
                        data.setProductUnit(detail.getProductUnit());
                        if(Utils.obj2int(data.getAwardCardNum(), 0) <= 0) {
                            detailList.remove(data);
                        }
                        // Type "03" also carries a pay sum, taken from the row's pay total, which
                        // restoreState reads back as PaySum.
                        data.setPaySum(NumberUtils.getPrice(detail.getPaySumTotal()));
                        break;
                }
            }
        }
        // The header is built from the current total amount and the ticket UUID. The selection map
        // and the formatted total are stored too, so restoreState can rebuild the same view.
        getStateManager().setCashAwardAndDetails(MS126_CashAwardCardEntity.getMS126CashAwardCardEntity(getCustomerID(), getVisitRecordID(), mTotalAmount, ticketUUID),
                detailList);
        getStateManager().setAwardCardIdAndSelectedProductIdListMap(mAwardCardIdAndSelectedProductIdListMap);
        getStateManager().setTotalAmount(NumberUtils.getPrice(mTotalAmount));
    }

    /**
     * Adds one to the award sum of the first detail row whose product matches, but only when the
     * stock presentation accepts moving its use count from the old sum to the new one. The award
     * count becomes the new sum divided by the coefficient, rounded half-even to 10 places and
     * then truncated by intValue. For example, a sum of 13 with coefficient 6 gives 2.1666666667,
     * hence 2. If no row matches, nothing changes and no tip is shown.
     */
    private void onBarCodeScanned_CountIt(String liveProduct, ProductUnitEntity productUnitInfo, String awardCardID) {
        MS125_AwardCardEntity curAwardCard = mAwardCardIdAndEntityMap.get(awardCardID);
        if (curAwardCard == null) {
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), "没有找到该条码对应的奖卡信息");
            return;
        }
        List<AwardCardTypeEntity> awardCardDetailList = mAwardCardEntityAndDetailListMap.get(curAwardCard);
        if (awardCardDetailList == null) {
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), "没有找到该条码对应的奖卡明细信息");
            return;
        }
        for (AwardCardTypeEntity awardCardDetailInfo : awardCardDetailList) {
            if (liveProduct.equals(awardCardDetailInfo.getProductID())) {
                int oldCountOfDetail = Utils.obj2int(awardCardDetailInfo.getAwardSum(), 0);
                int newCountOfDetail = oldCountOfDetail + 1;
                boolean changeUseCountSuccess = StockOperationPresentation_MPU.getInstance().changeUseCount(awardCardDetailInfo.getSKU(), "01", awardCardDetailInfo.getProductID(), oldCountOfDetail, newCountOfDetail);
                if (!changeUseCountSuccess) {
                    //如果加1后总数不够，就直接退出
                    ScanHelper.showAndVibrateAndSpeakTip(requireContext(), TextUtils.getString(R.string.h1044));
                    return;
                } else {
                    // A zero coefficient would make BigDecimal.divide throw ArithmeticException.
                    awardCardDetailInfo.setAwardCount(String.valueOf(BigDecimal.valueOf(newCountOfDetail).divide(awardCardDetailInfo.getCoefficientAsBigDecimal(), 10, BigDecimal.ROUND_HALF_EVEN).intValue()));
                    awardCardDetailInfo.setAwardSum(String.valueOf(newCountOfDetail));
                    List<String> selectedProductIDList = mAwardCardIdAndSelectedProductIdListMap.get(awardCardDetailInfo.getAwardCardID());
                    if(selectedProductIDList == null) {
                        mAwardCardIdAndSelectedProductIdListMap.put(awardCardDetailInfo.getAwardCardID(), selectedProductIDList = new ArrayList<>());
                    }
                    if(!selectedProductIDList.contains(awardCardDetailInfo.getProductID())) {
                        selectedProductIDList.add(awardCardDetailInfo.getProductID());
                    }
                    // Adds the card to the list if it isn't there yet, so a scan alone is enough
                    // to make the card appear; its expand step also refreshes the adapter.
                    onNewAwardCardListSelected(Collections.singletonList(new KeyValueEntity(awardCardDetailInfo.getAwardCardID(), null)));
                    mAdapter.smoothScrollToPositionFromTop(mListView, curAwardCard.getAwardTypeKey(), curAwardCard);
                    ToastEx.show(String.format(TextUtils.getString(R.string.p1020), curAwardCard.getAwardCardName(), productUnitInfo.getUnit(), newCountOfDetail));
                    break;
                }
            }
        }
    }

    /**
     * Matches the row by largeUnitInfo's product ID and raises its award sum by productUnitInfo's
     * convert ratio. For example, an old sum of 5 and a ratio of 12 give 17, and with coefficient
     * 6 the count becomes 17 / 6 = 2.8333333333, truncated to 2. Unlike the single-unit path, this
     * method only refreshes the adapter and does not add the card to the selected groups.
     */
    private void onBarCodeScanned_CountItBySmallUnit(ProductUnitEntity productUnitInfo, ProductUnitEntity largeUnitInfo, String awardCardID) {
        MS125_AwardCardEntity curAwardCard = mAwardCardIdAndEntityMap.get(awardCardID);
        if (curAwardCard == null) {
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), "没有找到该条码对应的奖卡信息");
            return;
        }
        List<AwardCardTypeEntity> awardCardDetailList = mAwardCardEntityAndDetailListMap.get(curAwardCard);
        if (awardCardDetailList == null) {
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), "没有找到该条码对应的奖卡明细信息");
            return;
        }
        for (AwardCardTypeEntity awardCardDetailInfo : awardCardDetailList) {
            if (largeUnitInfo.getProductID().equals(awardCardDetailInfo.getProductID())) {
                int oldCountOfDetail = Utils.obj2int(awardCardDetailInfo.getAwardSum(), 0);
                int newCountOfDetail = productUnitInfo.getConvertRatioAsInt() + oldCountOfDetail;
                boolean changeUseCountSuccess = StockOperationPresentation_MPU.getInstance().changeUseCount(awardCardDetailInfo.getSKU(), "01", awardCardDetailInfo.getProductID(), oldCountOfDetail, newCountOfDetail);
                if (!changeUseCountSuccess) {
                    //如果增加后总数不够，就直接退出
                    ScanHelper.showAndVibrateAndSpeakTip(requireContext(), TextUtils.getString(R.string.h1044));
                    return;
                } else {
                    awardCardDetailInfo.setAwardCount(String.valueOf(BigDecimal.valueOf(newCountOfDetail).divide(awardCardDetailInfo.getCoefficientAsBigDecimal(), 10, BigDecimal.ROUND_HALF_EVEN).intValue()));
                    awardCardDetailInfo.setAwardSum(String.valueOf(newCountOfDetail));
                    List<String> selectedProductIDList = mAwardCardIdAndSelectedProductIdListMap.get(awardCardDetailInfo.getAwardCardID());
                    if(selectedProductIDList == null) {
                        mAwardCardIdAndSelectedProductIdListMap.put(awardCardDetailInfo.getAwardCardID(), selectedProductIDList = new ArrayList<>());
                    }
                    if(!selectedProductIDList.contains(awardCardDetailInfo.getProductID())) {
                        selectedProductIDList.add(awardCardDetailInfo.getProductID());
                    }
                    mAdapter.refresh();
                    ToastEx.show(String.format(TextUtils.getString(R.string.p1021), curAwardCard.getAwardCardName(), productUnitInfo.getUnit(), newCountOfDetail, largeUnitInfo.getUnit()));
                    break;
                }
            }
        }
    }

    /**
     * Recomputes the total from scratch on each adapter callback. Each type "01" row's award sum
     * goes through MathUtils.subtract, and each type "03" row's pay total through MathUtils.add;
     * empty values count as "0.00" and other types are ignored. Before the view is created it
     * returns at once, so mTotalAmount keeps its restored value.
     */
    private void refreshTotalAmount() {
        if (txvTotalAmount == null) {
            return;
        }
        mTotalAmount = "0.00";
        for(Map.Entry<MS125_AwardCardEntity, List<AwardCardTypeEntity>> map : mAwardCardEntityAndDetailListMap.entrySet()){
            for(AwardCardTypeEntity detail : map.getValue()){
                if("01".equals(detail.getAwardTypeKey())){
                    mTotalAmount = MathUtils.subtract(mTotalAmount, TextUtils.isEmptyOrOnlyWhiteSpace(detail.getAwardSum()) ? "0.00" : detail.getAwardSum());
                } else if("03".equals(detail.getAwardTypeKey())) {
                    mTotalAmount = MathUtils.add(mTotalAmount, TextUtils.isEmptyOrOnlyWhiteSpace(detail.getPaySumTotal()) ? "0.00" : detail.getPaySumTotal());
                }
            }
        }
        txvTotalAmount.setText(NumberUtils.getPrice(mTotalAmount));
    }

    // 恢复已经保存的数据
    private void restoreState() {
        // Restores the selection map and total even when no details were saved, so these two
        // survive a save that produced no rows.
        mAwardCardIdAndSelectedProductIdListMap.putAll(getStateManager().getAwardCardIdAndSelectedProductIdListMap());
        mTotalAmount = TextUtils.isEmptyOrOnlyWhiteSpace(getStateManager().getTotalAmount())
                ? "0.00"
                : getStateManager().getTotalAmount();

        List<TS47_CashAwardCardDetailEntity> detailList = getStateManager().getDetailList();
        if (detailList == null || detailList.isEmpty()){
            return;
        }
        Map<String, TS47_CashAwardCardDetailEntity> cashAwardCardIDAndDetailMap = new HashMap<>();
        for(TS47_CashAwardCardDetailEntity detail : detailList){
            // Saved rows are keyed by card ID joined with product ID. A card with several products
            // thus finds each row separately, and rows without a product match the synthetic rows
            // built in initData only when both hold the same product ID value.
            cashAwardCardIDAndDetailMap.put(detail.getAwardCardID() + detail.getProductID(), detail);
        }

        for(Map.Entry<MS125_AwardCardEntity, List<AwardCardTypeEntity>> i : mAwardCardEntityAndDetailListMap.entrySet()){
            List<AwardCardTypeEntity> awardCardTypeInfoList = i.getValue();
            // Type "02" and "03" cards with no product rows have empty lists and are skipped.
            if (awardCardTypeInfoList == null || awardCardTypeInfoList.isEmpty()) {
                continue;
            }

            MS125_AwardCardEntity awardCard = i.getKey();

            for (AwardCardTypeEntity awardCardTypeInfo : awardCardTypeInfoList) {
                TS47_CashAwardCardDetailEntity oldData = cashAwardCardIDAndDetailMap.get(awardCard.getTID() + awardCardTypeInfo.getProductID());
                if(oldData == null) continue;
                // The saved card count is copied back first. The award sum is then rebuilt from it
                // and the card's coefficient: for type "01", a count of 3 and a coefficient of 2.5
                // give 7.5 through getPrice, and for "02" or "03", a count of 3 and a coefficient
                // of 4 give 12.
                awardCardTypeInfo.setAwardCount(oldData.getAwardCardNum());
                if(TextUtils.isEmptyOrOnlyWhiteSpace(awardCard.getTID())) continue;
                if("01".equals(awardCard.getAwardTypeKey())) {
                    awardCardTypeInfo.setAwardSum(NumberUtils.getPrice(Utils.obj2BigDecimal(oldData.getAwardCardNum(), 0.0).multiply(Utils.obj2BigDecimal(awardCard.getCoefficient(), 0.0))));
                } else if ("02".equals(awardCard.getAwardTypeKey())) {
                    awardCardTypeInfo.setAwardSum(NumberUtils.getInt(Utils.obj2int(oldData.getAwardCardNum(), 0) * Utils.obj2int(awardCard.getCoefficient(), 0)));
                } else if ("03".equals(awardCard.getAwardTypeKey())) {
                    awardCardTypeInfo.setAwardSum(NumberUtils.getInt(Utils.obj2int(oldData.getAwardCardNum(), 0) * Utils.obj2int(awardCard.getCoefficient(), 0)));
                    // Type "03" also restores its pay total from the saved PaySum, which
                    // refreshTotalAmount adds into the running amount.
                    awardCardTypeInfo.setPaySumTotal(NumberUtils.getPrice(Utils.obj2BigDecimal(oldData.getPaySum(), 0.0)));
                }
            }
        }
    }
}
