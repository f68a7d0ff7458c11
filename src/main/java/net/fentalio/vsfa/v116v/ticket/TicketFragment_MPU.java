/*
 * A fragment that lets the user count products against award cards and turns the counts into cash
 * award card records. initData builds every lookup map from the award card table and the
 * card-product rows. The search box, the scan button, the add-product dialog and the search result
 * list all lead to onBarCodeScannedAndChooseOnlyOne. That method finds the cards for a product,
 * falling back to a smaller package unit, and lets the user pick one when there are several. The
 * chosen card row's sum is then raised through StockOperationPresentation_MPU.changeUseCount.
 * onSave writes the rows to the state manager and restoreState reads them back, so restoreState
 * must run after initData.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

public class TicketFragment_MPU extends WorkBaseScanFragment<TicketManager_MPU> {
    private View searchResultView;

    /**
     * Award type key to the cards of that type, holding only keys that have at least one card;
     * onCreateViewEx expands one list group per entry.
     */
    private final Map<String, List<MS125_AwardCardEntity>> mAwardCardTypeAndEntityListMap = new HashMap<>();
    /**
     * Card entity to its detail rows, in the order initData met the cards; onSave,
     * refreshTotalAmount and restoreState all walk this map. For "02" and "03" cards the rows are
     * the same objects held in mAwardCardIDAndProductListMap, so a count set through one map shows
     * in the other.
     */
    private final Map<MS125_AwardCardEntity, List<AwardCardTypeEntity>> mAwardCardEntityAndDetailListMap = new LinkedHashMap<>();
    /**
     * Card ID to one row per card-product record, filled from the card-product rows before the
     * detail map is built.
     */
    private final Map<String, List<AwardCardTypeEntity>> mAwardCardIDAndProductListMap = new HashMap<>();
    private final Map<String, MS125_AwardCardEntity> mAwardCardIdAndEntityMap = new HashMap<>();
    /**
     * Product ID to the distinct card IDs it can be counted against. A product's first appearance
     * here is also what adds it to the search list.
     */
    private final Map<String, List<String>> mProductIdAndAwardCardIdListMap = new HashMap<>();
    /**
     * Card ID to the product IDs the user has actually counted; onSave uses it to drop uncounted
     * product rows, and it round-trips through the state manager.
     */
    private final Map<String, List<String>> mAwardCardIdAndSelectedProductIdListMap = new HashMap<>();
    /**
     * One search entry per product ID, made from the first card-product row seen for that product.
     */
    private final List<TicketFragmentSearchResultEntity> mTicketFragmentSearchResultEntityList = new ArrayList<>();
    private ExpandableListView mListView;
    private TextView txvTotalAmount;
    private String mTotalAmount;
    private TicketCardAdapter_MPU mAdapter;
    private DebounceHelper.TextWatcherEx mSearchTextWatcher;
    private TicketFragmentSearchResultAdapter_MPU mSearchResultAdapter;
    private EditText edSearch;

    /**
     * Runs in two passes. The first pass turns each card-product row into a detail row and indexes
     * it by product and by card. The second pass groups the cards by type and gives each card its
     * detail list.
     */
    private void initData() {
        MS125_AwardCardEntity entity;
        mAwardCardIdAndEntityMap.putAll(new MS125_AwardCardEntity.DAO(getActivity()).getAwardCardIdAndEntityMap());
        for (RS59_AwardCardProduct rs59_awardCardProduct : new RS59_AwardCardProduct.Dao().getRS59_AwardProductTypeList()) {
            entity = mAwardCardIdAndEntityMap.get(rs59_awardCardProduct.getAwardCardID());
            // Card-product rows whose card is not in the card table are dropped, so they never
            // reach the search list or any count.
            if (entity == null) {
                continue;
            }
            List<String> productIDList = mProductIdAndAwardCardIdListMap.get(rs59_awardCardProduct.getProductID());
            if (productIDList == null) {
                mProductIdAndAwardCardIdListMap.put(rs59_awardCardProduct.getProductID(), productIDList = new ArrayList<>());
                mTicketFragmentSearchResultEntityList.add(new TicketFragmentSearchResultEntity(rs59_awardCardProduct, entity));
            }
            if (!productIDList.contains(rs59_awardCardProduct.getAwardCardID())) {
                productIDList.add(rs59_awardCardProduct.getAwardCardID());
            }

            AwardCardTypeEntity awardCardTypeEntity = new AwardCardTypeEntity();
            awardCardTypeEntity.setSKU(rs59_awardCardProduct.getSKU());
            awardCardTypeEntity.setProductID(rs59_awardCardProduct.getProductID());
            awardCardTypeEntity.setProductName(rs59_awardCardProduct.getProductName());
            awardCardTypeEntity.setProductUnit(rs59_awardCardProduct.getProductUnit());
            awardCardTypeEntity.setAwardCardID(rs59_awardCardProduct.getAwardCardID());

            // Only "03" rows get a pay sum and coefficient, and only "02" rows get a coefficient;
            // rows of any other card type carry neither.
            if ("03".equals(entity.getAwardTypeKey())) {
                awardCardTypeEntity.setAwardTypeKey("03");
                awardCardTypeEntity.setPaySum(entity.getPaySum());
                awardCardTypeEntity.setCoefficient(entity.getCoefficient());
            } else if ("02".equals(entity.getAwardTypeKey())) {
                awardCardTypeEntity.setAwardTypeKey("02");
                awardCardTypeEntity.setCoefficient(entity.getCoefficient());
            }

            List<AwardCardTypeEntity> list = mAwardCardIDAndProductListMap.get(rs59_awardCardProduct.getAwardCardID());
            if (list == null) {
                mAwardCardIDAndProductListMap.put(rs59_awardCardProduct.getAwardCardID(), list = new ArrayList<>());
            }
            list.add(awardCardTypeEntity);
        }
        List<MS125_AwardCardEntity> type01List = new ArrayList<>();
        List<MS125_AwardCardEntity> type02List = new ArrayList<>();
        List<MS125_AwardCardEntity> type03List = new ArrayList<>();
        for (MS125_AwardCardEntity mS125AwardCardEntity : mAwardCardIdAndEntityMap.values()) {
            // valueOfNoNull keeps a null type key from throwing in the string switch; a card with
            // an unknown key falls through and is left out of every type list.
            switch (TextUtils.valueOfNoNull(mS125AwardCardEntity.getAwardTypeKey())) {
                case "01": {
                    type01List.add(mS125AwardCardEntity);
                    break;
                }
                case "02": {
                    type02List.add(mS125AwardCardEntity);
                    break;
                }
                case "03": {
                    type03List.add(mS125AwardCardEntity);
                    break;
                }
            }
            List<AwardCardTypeEntity> list = mAwardCardEntityAndDetailListMap.get(mS125AwardCardEntity);
            if (list == null) {
                mAwardCardEntityAndDetailListMap.put(mS125AwardCardEntity, list = new ArrayList<>());
            }
            // "02" and "03" cards take the product rows built above, which may be none. Every
            // other card, including one with an unknown key, gets a single row with no product ID
            // that carries its type and coefficient.
            if ("02".equals(mS125AwardCardEntity.getAwardTypeKey()) || "03".equals(mS125AwardCardEntity.getAwardTypeKey())) {
                List<AwardCardTypeEntity> list2 = mAwardCardIDAndProductListMap.get(mS125AwardCardEntity.getTID());
                if (list2 != null && list2.size() > 0) {
                    list.addAll(list2);
                }
            } else {
                AwardCardTypeEntity entity2 = new AwardCardTypeEntity();
                entity2.setAwardTypeKey(mS125AwardCardEntity.getAwardTypeKey());
                entity2.setCoefficient(mS125AwardCardEntity.getCoefficient());
                entity2.setAwardCardID(mS125AwardCardEntity.getTID());
                list.add(entity2);
            }
        }
        if (!type01List.isEmpty()) {
            mAwardCardTypeAndEntityListMap.put("01", type01List);
        }
        if (!type02List.isEmpty()) {
            mAwardCardTypeAndEntityListMap.put("02", type02List);
        }
        if (!type03List.isEmpty()) {
            mAwardCardTypeAndEntityListMap.put("03", type03List);
        }
    }

    /**
     * Wires the four ways into a count: the scan button, the debounced search box, the add-product
     * dialog and a tap on the search results.
     */
    public void initView_SearchBar(View rootView) {
        rootView.findViewById(R.id.topLine).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.titleView).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.itemTopLine).setVisibility(View.VISIBLE);
        ScanHelper.initScanButton(getContext(), (ImageView) rootView.findViewById(R.id.btnScanCode), this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus and hiding the keyboard first keeps the search box from holding
                // the keyboard over the scanner; a null scan result reaches onBarCodeScanned as an
                // empty string.
                if (edSearch != null && edSearch.hasFocus()) {
                    edSearch.clearFocus();
                }
                hideSoftKeyboard();
                QrScanHelper.startForResult(mFragment, (requestCode, data) -> {
                    String barCode = TextUtils.valueOfNoNull(QrScanHelper.onResult(0, requestCode, data));
                    onBarCodeScanned(barCode);
                });
            }
        });

        edSearch = rootView.findViewById(R.id.edSearch);
        edSearch.addTextChangedListener(mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                String content = s.toString();
                // Blank or whitespace-only input hides the result panel. Any other input shows it
                // and filters on the trimmed text.
                if (net.fentalio.framework.utils.TextUtils.isEmptyOrOnlyWhiteSpace(content)) {
                    searchResultView.setVisibility(View.GONE);
                } else {
                    searchResultView.setVisibility(View.VISIBLE);
                    mSearchResultAdapter.filter(content.trim(), null);
                }
            }
        });
        edSearch.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && null != mSearchResultAdapter) {
                mSearchResultAdapter.refresh();
            }
        });
        rootView.findViewById(R.id.btnAddProduct).setOnClickListener(v -> {
            if (edSearch != null && edSearch.hasFocus()) {
                edSearch.clearFocus();
            }
            hideSoftKeyboard();
            // Lists every searchable product in a single-choice dialog. Each entry is shown as
            // HTML: the product name, then one line per unit with its barcode, the count from
            // StockOperationPresentation_MPU for type "01", and the unit name.
            MessageUtils.showSingleChoiceListDialog(requireContext(), "", mTicketFragmentSearchResultEntityList, null, mTicketFragmentSearchResultEntity -> {
                StringBuilder info = new StringBuilder();
                info.append("<font color='#323232'><b>").append(mTicketFragmentSearchResultEntity.getProductName()).append("</b></font>");
                for (ProductUnitEntity productUnit : new ProductUnitEntity.Dao().getUnitList(mTicketFragmentSearchResultEntity.getSKU())) {
                    int minSaleQuantity = StockOperationPresentation_MPU.getInstance().getCount(mTicketFragmentSearchResultEntity.getSKU(), "01", productUnit.getProductID());

                    info.append("<br/>");
                    info.append("<font color='#787878'><small>").append(productUnit.getBarCode()).append("</small></font>");
                    info.append("　　");
                    info.append("<font color='#323232'>").append(String.valueOf(minSaleQuantity)).append("</font>");
                    info.append("<font color='#787878'><small>").append(productUnit.getUnit()).append("</small></font>");
                }
                return Html.fromHtml(info.toString());
            }, (first, second) -> first.getProductID().equals(second.getProductID()), selectObj -> {
                if (null != selectObj) {
                    TicketFragmentSearchResultEntity ticketFragmentSearchResultEntity = selectObj;
                    // The SKU is passed as the value, so onBarCodeScannedAndChooseOnlyOne treats
                    // the SKU as the scanned barcode.
                    onBarCodeScannedAndChooseOnlyOne(new KeyValueEntity(ticketFragmentSearchResultEntity.getProductID(), ticketFragmentSearchResultEntity.getSKU()), ticketFragmentSearchResultEntity.getProductID());
                }
            });
        });

        searchResultView = rootView.findViewById(R.id.rlSearchResult);
        ListView listView = rootView.findViewById(R.id.lvSearchResult);
        listView.setEmptyView(rootView.findViewById(R.id.ll_vehicle_search_empty));
        mSearchResultAdapter = new TicketFragmentSearchResultAdapter_MPU(requireContext(), mTicketFragmentSearchResultEntityList);
        listView.setAdapter(mSearchResultAdapter);
        listView.setOnItemClickListener(new OnItemClickListenerEx<TicketFragmentSearchResultEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, TicketFragmentSearchResultEntity data) {
                hideSoftKeyboard();
                // Emptying the text makes the watcher hide the panel as well; the panel is also
                // hidden here at once, without waiting for the debounce.
                edSearch.setText("");
                searchResultView.setVisibility(View.GONE);
                onBarCodeScannedAndChooseOnlyOne(new KeyValueEntity(data.getProductID(), data.getSKU()), data.getProductID());
            }
        });
    }

    @Override
    public boolean onBack() {
        // A back press first clears an open search and returns false; true comes back only when
        // the box is already empty and the panel is hidden.
        if (edSearch.getText().toString().equals("") && searchResultView.getVisibility() == View.GONE) {
            return true;
        }
        edSearch.setText("");
        searchResultView.setVisibility(View.GONE);
        return false;
    }

    /**
     * 扫到的条码写入搜索框(不触发搜索), 再查找该条码可兑换奖卡的商品.
     */
    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        // The watcher is detached while the barcode is written, so the debounced filter does not
        // run on it. Its last seen text is cleared, so a later search for the same text still
        // runs.
        mSearchTextWatcher.clearLastInvokedString();
        edSearch.removeTextChangedListener(mSearchTextWatcher);
        edSearch.setText(barCode);
        edSearch.setSelection(edSearch.getText().toString().length());
        edSearch.addTextChangedListener(mSearchTextWatcher);

        // ScanHelper takes three callbacks: a filter that keeps only the candidate product IDs
        // that can be counted, a name lookup for showing them, and the handler for the one that is
        // chosen.
        ScanHelper.onBarCodeScannedAndChooseOnlyOne(getContext(), barCode, "该条码没有可兑换的奖卡",
                false, (barCode1, productID) -> {

                    List<String> awardCardIdList = mProductIdAndAwardCardIdListMap.get(productID);
                    if (awardCardIdList != null && !awardCardIdList.isEmpty()) {
                        return productID;
                    }
                    // A product with no cards of its own still qualifies if a smaller package unit
                    // under the same barcode has cards. Only units listed after the matched unit
                    // are tested. For example, with units at levels 3 (matched), 2 and 1, only
                    // levels 2 and 1 are checked.
                    if (!barCode1.equals(productID)) {
                        int lastPackageLevel = -1;
                        for (ProductUnitEntity productUnit : new ProductUnitEntity.Dao().getUnitList(barCode1)) {
                            if (productUnit.getProductID().equals(productID)) {
                                lastPackageLevel = productUnit.getPackageLevelAsInt();
                                continue;
                            }
                            if (productUnit.getPackageLevelAsInt() >= lastPackageLevel) {
                                continue;
                            }
                            awardCardIdList = mProductIdAndAwardCardIdListMap.get(productUnit.getProductID());
                            if (awardCardIdList != null && awardCardIdList.size() > 0) {
                                return productID;
                            }
                        }
                    }
                    return null;
                },
                productId -> {
                    ProductUnitEntity productUnit = new ProductUnitEntity.Dao().getProductEntityByProductId(productId);
                    return productUnit != null ? productUnit.getProductName() : productId;
                },
                this::onBarCodeScannedAndChooseOnlyOne);
    }

    /**
     * Resolves a product (key) and barcode or SKU (value) to its award cards. With no direct card
     * it looks for a smaller package unit that has one, using the same rule as the scan filter,
     * and counts in that unit's terms. Otherwise it counts the product itself.
     */
    protected void onBarCodeScannedAndChooseOnlyOne(KeyValueEntity productInfoKeyValue, String chooseProductId) {
        String chooseBarCode = productInfoKeyValue.getValue();
        String chooseProductID = productInfoKeyValue.getKey();
        List<String> awardCardIDList = mProductIdAndAwardCardIdListMap.get(chooseProductID);
        if (awardCardIDList == null || awardCardIDList.isEmpty()) {
            if (!chooseBarCode.equals(chooseProductID)) {
                // If the chosen product is never found in the unit list, lastPackageLevel stays
                // -1, every unit is skipped, and the lookup falls through to the not-found tip.
                int lastPackageLevel = -1;
                for (ProductUnitEntity productUnit : new ProductUnitEntity.Dao().getUnitList(chooseBarCode)) {
                    if (productUnit.getProductID().equals(chooseProductID)) {
                        lastPackageLevel = productUnit.getPackageLevelAsInt();
                        continue;
                    }

                    if (productUnit.getPackageLevelAsInt() >= lastPackageLevel) {
                        continue;
                    }
                    awardCardIDList = mProductIdAndAwardCardIdListMap.get(productUnit.getProductID());
                    if (awardCardIDList != null && awardCardIDList.size() > 0) {
                        onBarCodeScannedAndChooseOnlyOne_GetSmallOne(chooseBarCode, chooseProductID, productUnit, awardCardIDList);
                        return;
                    }
                }
            }
            // The loop can leave the list null or empty after checking a smaller unit, so the
            // check is repeated before the tip is shown.
            if (awardCardIDList == null || awardCardIDList.isEmpty()) {
                ScanHelper.showAndVibrateAndSpeakTip(requireContext(), "没有找到该条码对应的奖卡信息");
                return;
            }
        }
        onBarCodeScannedAndChooseOnlyOne_GetOne(chooseBarCode, chooseProductID, awardCardIDList);
    }

    /**
     * Looks up the unit record of the chosen product under the barcode. Then it counts against the
     * only card, or asks the user to choose among the cards by name, falling back to the card ID
     * when the name is unknown.
     */
    private void onBarCodeScannedAndChooseOnlyOne_GetOne(String chooseBarCode, String chooseProductID, List<String> awardCardIDList) {
        ProductUnitEntity barCodeScanned = new ProductUnitEntity.Dao().getUnitIdAndUnitMap(chooseBarCode).get(chooseProductID);
        if (barCodeScanned == null) {
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), TextUtils.getString(R.string.info_not_found_product));
            return;
        }
        if (awardCardIDList.size() == 1) {
            onBarCodeScanned_CountIt(chooseProductID, barCodeScanned, awardCardIDList.get(0));
        } else {
            MessageUtils.showSelectDialog(requireContext(), TextUtils.getString(R.string.h1147), awardCardIDList, id -> {
                MS125_AwardCardEntity entity = mAwardCardIdAndEntityMap.get(id);
                return entity != null ? entity.getAwardCardName() : id;
            }, selectedAwardCardID -> {
                // A cancelled choice arrives as null and counts nothing.
                if (selectedAwardCardID == null) {
                    return;
                }
                onBarCodeScanned_CountIt(chooseProductID, barCodeScanned, selectedAwardCardID);
            });
        }
    }

    /**
     * Works the same way as the direct path, except that the count is booked on the smaller unit's
     * product row.
     */
    private void onBarCodeScannedAndChooseOnlyOne_GetSmallOne(String chooseBarCode, String chooseProductID, ProductUnitEntity smallUnitProduct, List<String> awardCardIDList) {
        ProductUnitEntity barCodeScanned = new ProductUnitEntity.Dao().getUnitIdAndUnitMap(chooseBarCode).get(chooseProductID);
        if (barCodeScanned == null) {
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), TextUtils.getString(R.string.info_not_found_product));
            return;
        }
        if (awardCardIDList.size() == 1) {
            onBarCodeScanned_CountItBySmallUnit(barCodeScanned, smallUnitProduct, awardCardIDList.get(0));
        } else {
            MessageUtils.showSelectDialog(requireContext(), TextUtils.getString(R.string.h1147), awardCardIDList, id -> {
                MS125_AwardCardEntity entity = mAwardCardIdAndEntityMap.get(id);
                return entity != null ? entity.getAwardCardName() : id;
            }, selectedAwardCardID -> {
                if (selectedAwardCardID == null) {
                    return;
                }
                onBarCodeScanned_CountItBySmallUnit(barCodeScanned, smallUnitProduct, selectedAwardCardID);
            });
        }
    }

    /**
     * Adds one unit to the first detail row of the card whose product ID matches. If no row
     * matches, which is the case for cards whose single row has no product ID, it returns without
     * any message.
     */
    private void onBarCodeScanned_CountIt(String chooseProductID, ProductUnitEntity barCodeScanned, String selectedAwardCardID) {
        MS125_AwardCardEntity mS125AwardCardEntity = mAwardCardIdAndEntityMap.get(selectedAwardCardID);
        if (mS125AwardCardEntity == null) {
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), "没有找到该条码对应的奖卡信息");
            return;
        }
        List<AwardCardTypeEntity> awardCardTypeEntities = mAwardCardEntityAndDetailListMap.get(mS125AwardCardEntity);
        if (awardCardTypeEntities == null) {
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), "没有找到该条码对应的奖卡明细信息");
            return;
        }
        for (AwardCardTypeEntity awardCardTypeEntity : awardCardTypeEntities) {
            if (!chooseProductID.equals(awardCardTypeEntity.getProductID())) {
                continue;
            }
            final int oldAwardSum = Utils.obj2int(awardCardTypeEntity.getAwardSum(), 0);
            final int newAwardSum = oldAwardSum + 1;
            // The new sum is applied only if changeUseCount accepts the change from the old value.
            // A refusal shows a tip and leaves the row untouched.
            if (StockOperationPresentation_MPU.getInstance().changeUseCount(awardCardTypeEntity.getSKU(), "01", awardCardTypeEntity.getProductID(), oldAwardSum, newAwardSum)) {
                // The card count is the sum divided by the coefficient, then truncated by
                // intValue. For example, a sum of 13 with coefficient 6 gives 2.1666666667, which
                // becomes 2.
                awardCardTypeEntity.setAwardCount(String.valueOf(BigDecimal.valueOf(newAwardSum).divide(awardCardTypeEntity.getCoefficientAsBigDecimal(), 10, BigDecimal.ROUND_HALF_EVEN).intValue()));
                awardCardTypeEntity.setAwardSum(String.valueOf(newAwardSum));

                List<String> productIdList = mAwardCardIdAndSelectedProductIdListMap.get(awardCardTypeEntity.getAwardCardID());
                if (productIdList == null) {
                    mAwardCardIdAndSelectedProductIdListMap.put(awardCardTypeEntity.getAwardCardID(), productIdList = new ArrayList<>());
                }
                if (!productIdList.contains(awardCardTypeEntity.getProductID())) {
                    productIdList.add(awardCardTypeEntity.getProductID());
                }

                mAdapter.refresh();
                // Scrolls the list to the card that was just counted so the user can see the
                // change.
                mAdapter.smoothScrollToPositionFromTop(mListView, mS125AwardCardEntity.getAwardTypeKey(), mS125AwardCardEntity);

                ToastEx.show(String.format(TextUtils.getString(R.string.p1020), mS125AwardCardEntity.getAwardCardName(), barCodeScanned.getUnit(), newAwardSum));
            } else {
                ScanHelper.showAndVibrateAndSpeakTip(requireContext(), TextUtils.getString(R.string.h1044));
            }
            // Only the first matching row is updated, even if the card lists the same product
            // twice.
            break;
        }
    }

    /**
     * Counts a larger package against the smaller unit's row by adding the scanned unit's convert
     * ratio.
     */
    private void onBarCodeScanned_CountItBySmallUnit(ProductUnitEntity barCodeScanned, ProductUnitEntity smallUnitProduct, String selectedAwardCardID) {
        MS125_AwardCardEntity mS125AwardCardEntity = mAwardCardIdAndEntityMap.get(selectedAwardCardID);
        if (mS125AwardCardEntity == null) {
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), "没有找到该条码对应的奖卡信息");
            return;
        }
        List<AwardCardTypeEntity> awardCardTypeEntities = mAwardCardEntityAndDetailListMap.get(mS125AwardCardEntity);
        if (awardCardTypeEntities == null) {
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), "没有找到该条码对应的奖卡明细信息");
            return;
        }
        for (AwardCardTypeEntity awardCardTypeEntity : awardCardTypeEntities) {
            if (!smallUnitProduct.getProductID().equals(awardCardTypeEntity.getProductID())) {
                continue;
            }

            final int oldAwardSum = Utils.obj2int(awardCardTypeEntity.getAwardSum(), 0);
            // For example, a carton with ratio 12 on a row already at 5 gives a sum of 17; with
            // coefficient 6 the card count becomes 2.
            final int newAwardSum = barCodeScanned.getConvertRatioAsInt() + oldAwardSum;
            if (StockOperationPresentation_MPU.getInstance().changeUseCount(awardCardTypeEntity.getSKU(), "01", awardCardTypeEntity.getProductID(), oldAwardSum, newAwardSum)) {
                awardCardTypeEntity.setAwardCount(String.valueOf(BigDecimal.valueOf(newAwardSum).divide(awardCardTypeEntity.getCoefficientAsBigDecimal(), 10, BigDecimal.ROUND_HALF_EVEN).intValue()));
                awardCardTypeEntity.setAwardSum(String.valueOf(newAwardSum));

                List<String> productIdList = mAwardCardIdAndSelectedProductIdListMap.get(awardCardTypeEntity.getAwardCardID());
                if (productIdList == null) {
                    mAwardCardIdAndSelectedProductIdListMap.put(awardCardTypeEntity.getAwardCardID(), productIdList = new ArrayList<>());
                }
                if (!productIdList.contains(awardCardTypeEntity.getProductID())) {
                    productIdList.add(awardCardTypeEntity.getProductID());
                }

                // Unlike the direct path, the list is only refreshed here and not scrolled to the
                // card.
                mAdapter.refresh();
                ToastEx.show(String.format(TextUtils.getString(R.string.p1021), mS125AwardCardEntity.getAwardCardName(),
                        barCodeScanned.getUnit(), newAwardSum, smallUnitProduct.getUnit()));
            } else {
                ScanHelper.showAndVibrateAndSpeakTip(requireContext(), TextUtils.getString(R.string.h1044));
            }
            break;
        }
    }

    /**
     * The order matters. initData fills the maps before the search adapter and restoreState use
     * them. restoreState writes counts into the rows before the card adapter reads them.
     */
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.work_ticked, container, false);
        initData();
        initView_SearchBar(rootView);
        restoreState();
        // The adapter calls refreshTotalAmount when its values change. That call does nothing
        // until txvTotalAmount is bound below, so the restored total is what shows first.
        mAdapter = new TicketCardAdapter_MPU(getContext(), mAwardCardTypeAndEntityListMap, mAwardCardEntityAndDetailListMap, this::refreshTotalAmount, mAwardCardIdAndSelectedProductIdListMap);
        mListView = rootView.findViewById(R.id.expandableListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnGroupCollapseListener(groupPosition -> {
            //fix Fatal Exception: java.lang.IllegalArgumentException Parameter must be descendant of this view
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
        //展开所有组
        for (int i = 0; i < mAwardCardTypeAndEntityListMap.size(); i++) {
            mListView.expandGroup(i);
        }
        txvTotalAmount = rootView.findViewById(R.id.txvTotalAmount);
        txvTotalAmount.setText(mTotalAmount);
        return rootView;
    }

    @Override
    protected void onPageSelected() {
        super.onPageSelected();
        // The adapter is null when the page is selected before its view has been created.
        if(null != mAdapter) {
            mAdapter.refresh();
        }
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        // Tells the collections step that data it relies on may have changed while this page was
        // open.
        getStateManager(MakeCollectionsManager.class).whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
    }

    /**
     * Builds one detail per counted row. All details share a single new cash award card ID, which
     * is also given to the header record.
     */
    @Override
    public void onSave() {
        List<TS47_CashAwardCardDetailEntity> detailList = new ArrayList<>();
        String cashAwardCardID = RandomUtils.getRrandomUUID();
        for (Map.Entry<MS125_AwardCardEntity, List<AwardCardTypeEntity>> entry : mAwardCardEntityAndDetailListMap.entrySet()) {
            MS125_AwardCardEntity awardCard = entry.getKey();
            List<String> productIDList = mAwardCardIdAndSelectedProductIdListMap.get(awardCard.getTID());
            for (AwardCardTypeEntity awardCardTypeEntity : entry.getValue()) {
                // Rows with a zero or unparseable count are skipped; negative counts pass this
                // check.
                if (Utils.obj2int(awardCardTypeEntity.getAwardCount(), 0) == 0) {
                    continue;
                }

                // For "02" and "03" cards, a product the user never counted is skipped, but only
                // when the card has a selected-product list at all. With no list, every row with a
                // non-zero count is kept.
                if (("02".equals(awardCard.getAwardTypeKey()) || "03".equals(awardCard.getAwardTypeKey())) && productIDList != null && !productIDList.contains(awardCardTypeEntity.getProductID())) {
                    continue;
                }

                TS47_CashAwardCardDetailEntity detailEntity = new TS47_CashAwardCardDetailEntity();
                detailEntity.setTID(RandomUtils.getRrandomUUID());
                detailEntity.setAwardCardNum(awardCardTypeEntity.getAwardCount());
                detailEntity.setAwardCardID(awardCard.getTID());
                detailEntity.setAwardCardName(awardCard.getAwardCardName());
                detailEntity.setCashAwardCardID(cashAwardCardID);
                detailEntity.setIsDelete("0");

                // The detail is added before the switch fills in its type-specific fields. The
                // "02" and "03" branches may remove it again, and a card with an unknown type is
                // saved without those fields.
                detailList.add(detailEntity);

                switch (TextUtils.valueOfNoNull(awardCard.getAwardTypeKey())) {
                    case "01": {//金额
                        detailEntity.setTotalSum(NumberUtils.getPrice(awardCardTypeEntity.getAwardSum()));
                        break;
                    }
                    case "02": {//商品
                        detailEntity.setProductID(awardCardTypeEntity.getProductID());
                        detailEntity.setProductNum(NumberUtils.getInt(awardCardTypeEntity.getAwardSum()));
                        detailEntity.setProductName(awardCardTypeEntity.getProductName());
                        detailEntity.setProductUnit(awardCardTypeEntity.getProductUnit());
                        // Removes the detail again when its count is not positive, which catches
                        // the negative counts that passed the zero check above.
                        if (Utils.obj2int(detailEntity.getAwardCardNum(), 0) <= 0) {
                            detailList.remove(detailEntity);
                        }
                        break;
                    }
                    case "03": {
                        detailEntity.setProductID(awardCardTypeEntity.getProductID());
                        detailEntity.setProductNum(NumberUtils.getInt(awardCardTypeEntity.getAwardSum()));
                        detailEntity.setProductName(awardCardTypeEntity.getProductName());
                        detailEntity.setProductUnit(awardCardTypeEntity.getProductUnit());
                        if (Utils.obj2int(detailEntity.getAwardCardNum(), 0) <= 0) {
                            detailList.remove(detailEntity);
                        }

                        // Unlike "02", an "03" detail also carries the row's total pay sum.
                        detailEntity.setPaySum(NumberUtils.getPrice(awardCardTypeEntity.getPaySumTotal()));
                        break;
                    }
                }
            }
        }

        // The header takes mTotalAmount as it stands, so the total must already be current when
        // onSave runs.
        getStateManager().setCashAwardAndDetails(MS126_CashAwardCardEntity.getMS126CashAwardCardEntity(getCustomerID(), getVisitRecordID(), mTotalAmount, cashAwardCardID), detailList);
        getStateManager().setAwardCardIdAndSelectedProductIdListMap(mAwardCardIdAndSelectedProductIdListMap);
        getStateManager().setTotalAmount(NumberUtils.getPrice(mTotalAmount));
    }

    /**
     * Rebuilds the total from scratch. It starts at 0.00, subtracts each "01" row's sum and adds
     * each "03" row's pay total, and treats a blank value as 0.00; "02" rows are ignored. For
     * example, an "01" sum of 20.00 and an "03" pay total of 5 give -15.00.
     */
    private void refreshTotalAmount() {
        if (txvTotalAmount == null) {
            return;
        }
        mTotalAmount = "0.00";
        for (Map.Entry<MS125_AwardCardEntity, List<AwardCardTypeEntity>> entry : mAwardCardEntityAndDetailListMap.entrySet()) {
            for (AwardCardTypeEntity awardCardTypeEntity : entry.getValue()) {
                if ("01".equals(awardCardTypeEntity.getAwardTypeKey())) {
                    mTotalAmount = MathUtils.subtract(mTotalAmount, TextUtils.isEmptyOrOnlyWhiteSpace(awardCardTypeEntity.getAwardSum()) ? "0.00" : awardCardTypeEntity.getAwardSum());
                } else if ("03".equals(awardCardTypeEntity.getAwardTypeKey())) {
                    mTotalAmount = MathUtils.add(mTotalAmount, TextUtils.isEmptyOrOnlyWhiteSpace(awardCardTypeEntity.getPaySumTotal()) ? "0.00" : awardCardTypeEntity.getPaySumTotal());
                }
            }
        }
        txvTotalAmount.setText(NumberUtils.getPrice(mTotalAmount));
    }

    /**
     * Reads back what onSave stored. It matches each saved detail to its row by the card ID joined
     * with the product ID, restores the count, and rebuilds the sum from the count and the card
     * coefficient.
     */
    private void restoreState() {
        mAwardCardIdAndSelectedProductIdListMap.putAll(getStateManager().getAwardCardIdAndSelectedProductIdListMap());
        mTotalAmount = TextUtils.isEmptyOrOnlyWhiteSpace(getStateManager().getTotalAmount()) ? "0.00" : getStateManager().getTotalAmount();
        List<TS47_CashAwardCardDetailEntity> detailList = getStateManager().getDetailList();
        // With nothing saved, only the selected-product map and the total are restored.
        if (detailList == null || detailList.isEmpty()) {
            return;
        }
        Map<String, TS47_CashAwardCardDetailEntity> cardDetailEntityMap = new HashMap<>();
        for (TS47_CashAwardCardDetailEntity detailEntity : detailList) {
            cardDetailEntityMap.put(detailEntity.getAwardCardID() + detailEntity.getProductID(), detailEntity);
        }
        for (Map.Entry<MS125_AwardCardEntity, List<AwardCardTypeEntity>> entry : mAwardCardEntityAndDetailListMap.entrySet()) {
            List<AwardCardTypeEntity> awardCardTypeEntities = entry.getValue();
            if (awardCardTypeEntities == null || awardCardTypeEntities.isEmpty()) {
                continue;
            }
            MS125_AwardCardEntity awardCard = entry.getKey();
            for (AwardCardTypeEntity awardCardTypeEntity : awardCardTypeEntities) {
                TS47_CashAwardCardDetailEntity detailEntity = cardDetailEntityMap.get(awardCard.getTID() + awardCardTypeEntity.getProductID());
                if (detailEntity == null) {
                    continue;
                }
                awardCardTypeEntity.setAwardCount(detailEntity.getAwardCardNum());
                // A row whose card has a blank ID keeps its restored count but gets no rebuilt
                // sum.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(awardCard.getTID())) {
                    continue;
                }
                if ("01".equals(awardCard.getAwardTypeKey())) {
                    // An "01" sum is the count times the coefficient as a price. For example, a
                    // count of 3 with coefficient 2.5 gives 7.50.
                    awardCardTypeEntity.setAwardSum(NumberUtils.getPrice(Utils.obj2BigDecimal(detailEntity.getAwardCardNum(), 0.0).multiply(Utils.obj2BigDecimal(awardCard.getCoefficient(), 0.0))));
                } else if ("02".equals(awardCard.getAwardTypeKey())) {
                    // An "02" or "03" sum is the whole-number product of count and coefficient. A
                    // sum of 17 with coefficient 6 was saved as count 2, so it comes back as 12.
                    awardCardTypeEntity.setAwardSum(NumberUtils.getInt(Utils.obj2int(detailEntity.getAwardCardNum(), 0) * Utils.obj2int(awardCard.getCoefficient(), 0)));
                } else if ("03".equals(awardCard.getAwardTypeKey())) {
                    awardCardTypeEntity.setAwardSum(NumberUtils.getInt(Utils.obj2int(detailEntity.getAwardCardNum(), 0) * Utils.obj2int(awardCard.getCoefficient(), 0)));
                    // The "03" pay total is taken from the saved detail, not recomputed from the
                    // count.
                    awardCardTypeEntity.setPaySumTotal(NumberUtils.getPrice(Utils.obj2BigDecimal(detailEntity.getPaySum(), 0.0)));
                }
            }
        }
    }
}
