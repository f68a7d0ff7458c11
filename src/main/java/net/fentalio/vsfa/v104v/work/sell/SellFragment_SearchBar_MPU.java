/*
 * Runs the search bar of the sell screen, which adds products to a sell list (`m销售清单GroupEntity`)
 * from four sources: typed keyword search, barcode scans, the product selection screen and
 * AI-picked SKUs. Each path ends in `add` or `onBarCodeScanned_CountIt`. Both record the SKU plus
 * stock status key in the shared `mSelectedProductSkuAndStatusList`, create an order detail
 * product with at least one use-type child, and then tell the fragment through
 * `onAddSellProductCompleted`. Quantity changes go through `addProductUnitCount`, which must first
 * get `StockOperationPresentation_MPU` to accept the new use count. `onFirstAiOcrClick` gates the
 * scan, add and focus actions and can send the user to the AI camera. `initView_SearchBar` must
 * run before any other view-touching method, because it binds `edSearch`, `rlSearchResult`,
 * `btnAiBig` and the result adapter.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS320_BlockEntity;
import net.fentalio.vsfa.v104v.work.cpr.MianFenGuaMianAiOcrManager;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.voice.AiVoiceH5Dialog;
import net.fentalio.vsfa.v129v.jmlmp.SellCountWithAiCountLimitRatioManager;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouManager;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5Manager;

public class SellFragment_SearchBar_MPU {
    /**
     * Log tag passed as the first argument of every `LogEx` call in this class except the ones in
     * `onFirstAiOcrClick`.
     */
    private static final String TAG = "SellFragment_SearchBar_MPU";
    private final SellFragment_MPU mSellFragment;
    /**
     * Sell list that this bar fills. Its sub items are the order detail products whose use-type
     * children hold the unit counts.
     */
    private final SellGroupEntity_MPU m销售清单GroupEntity;
    /**
     * Keys of the form SKU followed by a two-character stock status, such as "ABC12301". The list
     * is supplied by the caller and mutated here. The same instance is handed to the selection
     * activity and to the search adapter, so all three see the same state.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList;
    /**
     * Created lazily by `getSearchResultAdapter`. `onSearch` uses it without a null check, so that
     * getter (called from `initView_SearchBar`) must have run first.
     */
    private SearchResultAdapter_MPU<ProductSKUStockEntity> mSearchResultAdapter;
    private View rlSearchResult;
    protected EditText edSearch;
    private View btnAiBig;

    /**
     * Remembers one pair, with the last scanned SKU as key and the stock status chosen for it as
     * value. It lets repeated scans of a SKU that has stock in both statuses skip the status
     * dialog.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity();
    /**
     * Debounced watcher. Edits reach `onSearch` only through `afterTextChangedEx`; the two plain
     * callbacks do nothing.
     */
    private final DebounceHelper.TextWatcherEx mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
        @Override
        public void afterTextChangedEx(Editable s) {
            onSearch(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Stores the collaborators only. No view is touched until `initView_SearchBar` is called.
     */
    public SellFragment_SearchBar_MPU(@NonNull SellFragment_MPU sellFragment,
                                      @NonNull SellGroupEntity_MPU m销售清单GroupEntity,
                                      @NonNull ArrayList<String> selectedProductSkuAndStatusList) {
        this.mSellFragment = sellFragment;
        this.m销售清单GroupEntity = m销售清单GroupEntity;
        this.mSelectedProductSkuAndStatusList = selectedProductSkuAndStatusList;
    }

    /**
     * Adds with default use types, since no editor models are passed.
     */
    public void add(List<ProductSKUStockEntity> skuStatusEntityList) {
        add(skuStatusEntityList, null);
    }

    /**
     * Each SKU kept by the `MianFenGuaMianAiOcrManager` filter becomes one new order detail
     * product. With the insert-at-front setting, a batch [A, B] ends up as B, A at the top of the
     * list. `addedEntity` is the last item added, or null when the filter kept nothing. The
     * fragment is notified in both cases. The success toast appears only when exactly one SKU came
     * in and it survived the filter.
     */
    public void add(List<ProductSKUStockEntity> skuStatusEntityList, HashMap<String, ArrayList<SellEditorSkuStatusModel>> mSkuStockModelListMap) {
        if (skuStatusEntityList == null || skuStatusEntityList.size() == 0) {
            return;
        }
        // Returns the subset of the input that may be added under the work template. `newCount`
        // below is its size and can be smaller than `oldCount`.
        final List<ProductSKUStockEntity> matchedList = MianFenGuaMianAiOcrManager.isEnableLimitGuaMianAndMianFenAndHadNoMatch(
                mSellFragment.getWorkTemplateID(), skuStatusEntityList);
        final int oldCount = skuStatusEntityList.size();
        final int newCount = matchedList.size();

        // Hides the keyboard, clears the search text without triggering a search, and hides the
        // results before the list changes.
        resetInputArea();
        final List<OrderDetailProductEntity_MPU> oldList = m销售清单GroupEntity.getSubItems();
        // Log-only value, where -1 means the group had no sub-item list yet.
        final int oldAddBeforeCount = oldList == null ? -1 : m销售清单GroupEntity.getSubItems().size();
        OrderDetailProductEntity_MPU addedEntity = null;
        for (ProductSKUStockEntity cur : matchedList) {
            // Registers the key before the entity is created, so later scans of the same SKU and
            // status add to this entry instead of creating another one.
            mSelectedProductSkuAndStatusList.add(cur.getSKU() + cur.getStockStatus());
            if (CM01_LesseeCM.isNeedAdd2LastOne4Sell()) {
                m销售清单GroupEntity.addSubItem(addedEntity = getNeedAddOrderDetailProductEntity(cur, mSkuStockModelListMap));
            } else {
                m销售清单GroupEntity.addSubItem(0, addedEntity = getNeedAddOrderDetailProductEntity(cur, mSkuStockModelListMap));
            }
        }
        LogEx.i(TAG, "add",
                "m销售清单GroupEntity.oldCount=", oldAddBeforeCount, "m销售清单GroupEntity.newCount=", m销售清单GroupEntity.getSubItems() != null ? m销售清单GroupEntity.getSubItems().size() : -1,
                "oldCount=", oldCount, "newCount=", newCount);

        mSellFragment.onAddSellProductCompleted(addedEntity);
        if (skuStatusEntityList.size() == 1 && newCount == 1)
            ToastEx.showLong(TextUtils.getString(R.string.info_add_success, skuStatusEntityList.get(0).getSKUName()));
    }

    /**
     * Each entry is split into SKU and status by treating its last two characters as the status:
     * "ABC12301" becomes SKU "ABC123" and status "01". Entries must therefore be at least two
     * characters long. SKUs missing from the fragment's product map are logged and skipped, and
     * the rest go through `add`.
     */
    public void addBySkuAndStatusList(List<String> selectedProductSkuAndStatusList, HashMap<String, ArrayList<SellEditorSkuStatusModel>> mSkuStockModelListMap) {
        if (selectedProductSkuAndStatusList != null && !selectedProductSkuAndStatusList.isEmpty()) {
            List<ProductSKUStockEntity> skuStatusEntityList = new ArrayList<>(selectedProductSkuAndStatusList.size());
            for (String skuAndStatus : selectedProductSkuAndStatusList) {
                String SKU = skuAndStatus.substring(0, skuAndStatus.length() - 2);
                String stockStatus = skuAndStatus.substring(skuAndStatus.length() - 2);
                ProductSKUEntity productSKUEntity = mSellFragment.getProductSkuAndProductEntityMap().get(SKU);
                if (productSKUEntity == null) {
                    LogEx.w(TAG, "selectedProductSkuAndStatusList", "无法通过SKU找到对应产品信息", "skuAndStatus=", skuAndStatus);
                } else {
                    skuStatusEntityList.add(new ProductSKUStockEntity(productSKUEntity, stockStatus));
                }
            }
            add(skuStatusEntityList, mSkuStockModelListMap);
        }
    }

    /**
     * Walks the sell list down to one unit. It first finds the order detail whose SKU+status key
     * matches, then its use type with `useTypeKey`, then the unit with `productId`. For example,
     * an old count of 3 with `addCount` 1 asks stock to move from 3 to 4. It returns the parent
     * order detail product on success and null on any miss or rejection. On rejection the count
     * and price stay unchanged.
     */
    public MultiItemEntity addProductUnitCount(String skuAndStatusKey, String useTypeKey, String productId, @Nullable String productPrice, int addCount, boolean isShowToast) {
        final List<OrderDetailProductEntity_MPU> orderDetailProductList = m销售清单GroupEntity.getSubItems();
        if (orderDetailProductList == null || orderDetailProductList.isEmpty()) return null;
        for (OrderDetailProductEntity_MPU orderDetailProduct : orderDetailProductList) {
            // Null entries and other SKU+status keys are skipped.
            if (orderDetailProduct == null || !orderDetailProduct.getSKUAndStatusAsKey().equals(skuAndStatusKey)) {
                continue;
            }
            final List<OrderUseTypeDetailProduct_MPU> orderUseTypeDetailProductList = orderDetailProduct.getSubItems();
            if (orderUseTypeDetailProductList == null || orderUseTypeDetailProductList.isEmpty()) continue;
            for (OrderUseTypeDetailProduct_MPU orderUseTypeDetailProduct : orderUseTypeDetailProductList) {
                if (!android.text.TextUtils.equals(orderUseTypeDetailProduct.getUseTypeKey(), useTypeKey)) continue;
                // A use type with the right key but no units is skipped, and the search continues
                // with the next use type.
                if (orderUseTypeDetailProduct.getUnits().isEmpty()) continue;
                for (ProductUnit productUnit : orderUseTypeDetailProduct.getUnits()) {
                    // Only units whose product ID equals `productId` are updated.
                    if (!android.text.TextUtils.equals(productUnit.getProductID(), productId)) continue;

                    final int oldCount, newCount;
                    // `oldCount` is the current count and `newCount` is the target. Both go to the
                    // limit check and to the stock ledger.
                    newCount = (oldCount = productUnit.getProductCountAsInt()) + addCount;
                    if (BuildConfig.IS_DEV_FOR_JMLMP) {
                        // In this build flavour, a ratio check against AI counts can stop the
                        // change before stock is touched.
                        if (SellCountWithAiCountLimitRatioManager.checkIsCanNotContinue(TAG, mSellFragment,
                                productUnit, oldCount, newCount, isShowToast))
                            return null;
                    }
                    // Stock is adjusted first. The unit count is written only after this returns
                    // true, so the ledger and the list stay in step.
                    if (!StockOperationPresentation_MPU.getInstance().changeUseCount(
                            orderDetailProduct.getSKU(), orderDetailProduct.getStockStatus(),
                            productId, oldCount, newCount)) {
                        if (isShowToast) {
                            ToastEx.showLong(String.format(TextUtils.getString(R.string.p1022), productUnit.getProductName()));
                        }
                        return null;
                    }
                    // A blank or null price keeps the unit's existing price. Barcode counting
                    // always passes null here.
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productPrice)){
                        productUnit.setProductPrice(productPrice);
                    }
                    productUnit.setProductCount(newCount);

                    if (isShowToast) {
                        ToastEx.showLong(String.format(TextUtils.getString(R.string.p1020),
                                productUnit.getProductName(), productUnit.getProductUnit(), newCount));
                    }
                    return orderDetailProduct;
                }
                // Reached when a use type matched and had units but none had `productId`. The
                // search ends here, without trying later use types or order details.
                return null;
            }
        }
        return null;
    }


    /**
     * Builds one order detail product for the SKU and status. If the editor models map holds a
     * model for this SKU and status key, each edited use type becomes a child. Otherwise a single
     * default use type is added. The result always has at least one child only when the editor
     * model, if present, has at least one use type.
     */
    @NonNull
    private OrderDetailProductEntity_MPU getNeedAddOrderDetailProductEntity(ProductSKUStockEntity cur, HashMap<String, ArrayList<SellEditorSkuStatusModel>> mSkuStockModelListMap) {
        final OrderDetailProductEntity_MPU curAdded = OrderDetailProductEntity_MPU.newInstance(
                cur, cur.getStockStatus(), mSellFragment.getCustomerID(), mSellFragment.getProductPriceCustomerGroupdIdFinal());
        boolean needAddDefault = true;
        // A null or empty map means no editor data, so the default use type is used.
        if(mSkuStockModelListMap != null && mSkuStockModelListMap.size()>0){
            SellEditorSkuStatusModel editorSkuStatusModel = SellEditorDialog.getModel(mSkuStockModelListMap, cur.getSKU(), cur.getStockStatusKey());
            if(editorSkuStatusModel != null){
                for (SellEditorUseTypeModel editorUseTypeModel : editorSkuStatusModel.getUseTypeList()) {
                    curAdded.addSubItem(
                            OrderUseTypeDetailProduct_MPU.newInstance4SellInputDataUseTypeModel(editorUseTypeModel,
                                    curAdded, mSellFragment.getProductPriceCustomerGroupdIdFinal()));
                }
                needAddDefault = false;
            }
        }
        if (needAddDefault) {
            curAdded.addSubItem(getNeedAddOrderUseTypeDetailProduct(curAdded));
        }
        return curAdded;
    }

    /**
     * The default use type is "02" (gift) for gift-type products and "01" (normal) otherwise,
     * matching the UseType comment further down.
     */
    @NonNull
    private OrderUseTypeDetailProduct_MPU getNeedAddOrderUseTypeDetailProduct(OrderDetailProductEntity_MPU curAdded) {
        return OrderUseTypeDetailProduct_MPU.newInstance(curAdded.isGiftProductType() ? "02" : "01",
                curAdded, mSellFragment.getProductPriceCustomerGroupdIdFinal());
    }

    public SearchResultAdapter_MPU<ProductSKUStockEntity> getSearchResultAdapter() {
        // Reuses the single adapter, so the ListView and `onSearch` always work on the same
        // instance.
        if (mSearchResultAdapter != null) return mSearchResultAdapter;
        mSearchResultAdapter = new SearchResultAdapter_MPU<>(mSellFragment.requireContext(), new ArrayList<ProductSKUStockEntity>());
        // The filter callback returns `Boolean.FALSE` on every path; the dealer lookup inside does
        // not affect the result.
        mSearchResultAdapter.setIsNeedFilterJMLMP(() -> {
            if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
                MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP();
            }
            return Boolean.FALSE;
        });
        return mSearchResultAdapter;
    }

    /**
     * Binds every view and listener the other methods rely on, so it must be called once with the
     * fragment's root view before searching, scanning or `onBack`.
     */
    public void initView_SearchBar(View view) {
        ScanHelper.initScanButton(mSellFragment.getContext(), view.findViewById(R.id.btnScanCode), mSellFragment
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {//点击条码扫描图标
                        // Clears the text and focus before the AI-first gate, so a blocked scan
                        // leaves no half-typed search behind.
                        edSearch.setText(null);
                        edSearch.clearFocus();
                        if(onFirstAiOcrClick()){
                            return;
                        }
                        SoftKeyboardUtils.hide(mSellFragment, mSellFragment.getView());//如果当前输入法是打开的，点击扫码，需要先关闭输入法
                        // The request code here must equal the scan case in `onActivityResult`.
                        QrScanHelper.startForResult(mSellFragment, 77977);
                    }
                });
        //------------查找------------
        (edSearch = view.findViewById(R.id.edSearch)).addTextChangedListener(mSearchTextWatcher);
        // Gaining focus runs the AI-first gate, and focus is dropped again if it blocks. Otherwise
        // the result list refreshes, but only once the adapter exists.
        edSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && onFirstAiOcrClick()) {
                    edSearch.clearFocus();
                } else if (hasFocus && mSearchResultAdapter != null) {
                    mSearchResultAdapter.refresh();
                }
            }
        });
        //------------添加产品------------
        view.findViewById(R.id.btnAddProduct).setOnClickListener(view1 -> onAddClick());
        //------------AI------------
        View btnAi = view.findViewById(R.id.btnAI);
        // The small AI button is shown only when AI OCR for auto order is enabled.
        btnAi.setVisibility(AI_OCR_Manager.isEnableAiOcr4AutoOrder()?View.VISIBLE:View.GONE);
        // Focus is cleared first so the search box does not keep focus after the AI flow starts.
        btnAi.setOnClickListener(new OnNoRepeatClickListener(v -> {
            if(edSearch!=null && edSearch.hasFocus()) {
                edSearch.clearFocus();
            }
            mSellFragment.onAiOcrClick();
        }));

        //------------放大显示的AI按钮------------
        btnAiBig = view.findViewById(R.id.button2);
        // The enlarged AI button copies the small one's visibility. That initial visibility is
        // stored in its tag and read later by `setAiButtonBigVisibility`.
        btnAiBig.setVisibility(btnAi.getVisibility());
        btnAiBig.setTag(btnAiBig.getVisibility());
        // Delegates to the small button, so both share one click path and its repeat-click guard.
        btnAiBig.setOnClickListener(new OnNoRepeatClickListener(v -> btnAi.performClick()));
        //------------查找结果------------
        rlSearchResult = view.findViewById(R.id.rlSearchResult);
        final ListView lvSearchResult = (ListView) view.findViewById(R.id.lvSearchResult);
        // The empty view is shown whenever the adapter has no rows.
        lvSearchResult.setEmptyView(view.findViewById(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUStockEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductSKUStockEntity item) {
                // Tapping a result adds just that SKU and status through the same path as the
                // selection screen.
                add(Collections.singletonList(item));
            }
        });
        lvSearchResult.setAdapter(getSearchResultAdapter());

        //仅扫码模式: 屏蔽输入框，按配置改写或隐藏添加商品按钮，并显示跑马灯提示
        if(
                (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)
                        && MS320_BlockEntity.DAO.is准DC仓OfCurrentDealer4JMLMPAndEnableOnlyScanerModeOfSell()) {
            // In scan-only mode the keyword box is hidden, so products arrive only by scan or by
            // the add button. The add button keeps a different label in one mode and is hidden
            // otherwise.
            edSearch.setVisibility(View.GONE);
            if (CM01_LesseeCM.isEnableSelectZengPinOnlyMode()) {
                ((TextView)view.findViewById(R.id.btnAddProduct)).setText(TextUtils.getString(R.string.z2157));
            }else {
                view.findViewById(R.id.btnAddProduct).setVisibility(View.GONE);
            }
            TextView txtTips = ((TextView)view.findViewById(R.id.txvTips));
            txtTips.setVisibility(View.VISIBLE);
            txtTips.setSingleLine(true);
            txtTips.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);//水平跑马灯效果
            txtTips.setMarqueeRepeatLimit(-1);//一直重复
            txtTips.setFocusable(true);
            txtTips.setFocusableInTouchMode(true);
            // A marquee TextView scrolls only while it has focus, which is why focusability is
            // enabled and focus is requested here.
            txtTips.requestFocus();
        }
    }

    /**
     * Handles the two request codes this class starts. Any other code is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 77977: {//扫码
                // The scan result is turned into a non-null string before lookup, and the
                // fragment's scanned-SKU holder records the match.
                onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(requestCode, resultCode, data)), mSellFragment.getScannedSkuHolder());
            }
            break;
            case 10000: {
                // Only an OK result with data is used. A cancelled selection leaves the list
                // unchanged.
                if (data != null && resultCode == android.app.Activity.RESULT_OK) {
                    List<String> skuAndStatusList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                    if (skuAndStatusList != null && !skuAndStatusList.isEmpty()) {
                        // Editor models are read from the intent only when select-and-edit is
                        // enabled. Otherwise the default use types are built.
                        if (CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
                            addBySkuAndStatusList(skuAndStatusList, SellEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(data));
                        } else {
                            addBySkuAndStatusList(skuAndStatusList, null);
                        }
                    }
                }
            }
            break;
        }
    }

    //点击添加商品图标
    public void onAddClick() {
        // Same pre-steps as the scan button: clear the search, drop focus, then run the AI-first
        // gate.
        edSearch.setText(null);
        edSearch.clearFocus();
        if(onFirstAiOcrClick()){
            return;
        }
        SoftKeyboardUtils.hide(mSellFragment, mSellFragment.getView());//如果当前输入法是打开的，点击添加产品，需要先关闭输入法

        // In these build flavours, when scan-only mode and gift-only selection are both on, the
        // selection screen opens with no selectable-SKU list and mode value 6, then returns. Every
        // other case falls through to the normal intent.
        if((BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)){
            if(!MS320_BlockEntity.DAO.is准DC仓OfCurrentDealer4JMLMPAndEnableOnlyScanerModeOfSell()
                || !CM01_LesseeCM.isEnableSelectZengPinOnlyMode()) {
                if(MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP()){
                }
            }else{
                mSellFragment.startActivityForResult(SelectProductActivity.getStartIntent(mSellFragment.getContext(),
                        mSellFragment.getCustomerID(),
                        null,
                        mSelectedProductSkuAndStatusList,
                        6,
                        mSellFragment.getProductCustomerGroupIdDownloaded()),
                        10000);
                return;
            }
        }
        // Normal path, which limits selection to the SKU list allowed by `WoShouManager` and uses
        // mode value 2.
        final Intent startActivityIntent = SelectProductActivity.getStartIntent(mSellFragment.requireContext(),
                mSellFragment.getCustomerID()
                , WoShouManager.getCouldSelectSkuList4SellOfNormal(mSellFragment)
                , mSelectedProductSkuAndStatusList
                , 2
                , mSellFragment.getProductCustomerGroupIdDownloaded());
        // Passes the final price customer-group ID so the selection screen can price items.
        startActivityIntent.putExtra("产品价格客户组id",
                mSellFragment.getProductPriceCustomerGroupdIdFinal());
        if (CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
            // Names the editor dialog class only when select-and-edit is on. `onActivityResult`
            // reads the editor models under the same setting.
            startActivityIntent.putExtra("EDITOR_CLASS_NAME", SellEditorDialog.class.getSimpleName());
        }
        if (PromotionH5Manager.isEnable()) {
            PromotionH5Manager.initStartSelectProductActivityIntent(mSellFragment, startActivityIntent, "Sell", mSellFragment.initView_PromotionH5_getOrderDate());
        }

        // Each manager adds its own extras to the same intent before it is started with the
        // request code that `onActivityResult` handles.
        WoShouManager.initStartSelectProductActivityIntent(mSellFragment, startActivityIntent);
        net.fentalio.vsfa.v132v.promotion.PromotionManager.initStartSelectProductActivityIntent(mSellFragment, startActivityIntent);
        mSellFragment.startActivityForResult(startActivityIntent, 10000);
    }

    //把AI选出的产品逐个按扫码的流程录入
    protected void onAiSelectedProducts(List<AiVoiceH5Dialog.SkuInfo> skus) {
        // The loop sits inside one try, so an exception on one SKU is logged and the remaining
        // SKUs are not processed.
        try {
            for (AiVoiceH5Dialog.SkuInfo sku : skus) {
                String SKU = sku.SKU;
                // The unit map is indexed with the SKU itself as the key, unlike the scan path,
                // which indexes by product ID.
                ProductUnitEntity productUnitEntity = new ProductUnitEntity.Dao().getUnitIdAndUnitMap(SKU).get(SKU);
                if (productUnitEntity == null) {
                    LogEx.w(TAG,"onAiSelectedProducts","找不到产品信息", SKU);
                    continue;
                }
                // Status is picked with "01" preferred over "03". There is no dialog here, unlike
                // a manual scan.
                ProductSKUStockEntity productSKUStockEntity = onBarCodeScannedAndIsTheSkuHadStock(SKU);
                if (productSKUStockEntity == null){
                    LogEx.w(TAG,"onAiSelectedProducts","产品库存不足", sku.Name, SKU);
                    continue;
                }
                if(onBarCodeScannedAndSelectStockStatus_isNeedBlock(productSKUStockEntity)){
                    LogEx.w(TAG,"onAiSelectedProducts","产品被拦截", SKU);
                    continue;
                }
                if(BuildConfig.IS_DEV_FOR_JMLMP && onBarCodeScannedAndSelectStockStatus_JMLMP(productUnitEntity)){
                    continue;
                }
                // Uses the AI-reported count as `addCount` instead of the usual single unit.
                onBarCodeScanned_CountIt(SKU, productSKUStockEntity, productUnitEntity, productSKUStockEntity.getStockStatusKey(), sku.Count);
            }
        }catch (Exception ex){
            LogEx.e(TAG,"onAiSelectedProducts",ex);
        }
    }

    /**
     * Returns true only when the search box is empty and the results are hidden, meaning the
     * caller may handle back itself. Otherwise it clears the bar, consumes this back press and
     * returns false.
     */
    public boolean onBack() {
        if (edSearch.getText().toString().equals("") && rlSearchResult.getVisibility() == View.GONE) {
            return true;
        } else {
            edSearch.setText("");
            rlSearchResult.setVisibility(View.GONE);
            return false;
        }
    }

    public void onBarCodeScanned(@NonNull String keyCode, @Nullable ScannedSkuHolder skuHolder) {
        // Runs before any lookup, so input cannot skip the required AI OCR step.
        if(onFirstAiOcrClick()) return;//首次AI校验-防止跳过AIOCR进行录入
        resetInputArea();
        // `ScanHelper` resolves the code to one product. It uses the stock check to accept SKUs,
        // `getSKUName` for display, and then the stock-status step with the chosen product.
        ScanHelper.onBarCodeScannedAndChooseOnlyOne(mSellFragment.getContext(), keyCode,
                TextUtils.getString(R.string.info_lack_vehicle_stock),
                (sku, ignored) -> onBarCodeScannedAndIsTheSkuHadStock(sku),
                ProductSKUEntity::getSKUName,
                (p, pskus) -> onBarCodeScannedAndSelectStockStatus(p, pskus, skuHolder));
    }

    /**
     * Returns the SKU with the first status that has stock, checking "01" before "03". It returns
     * null when the SKU is unknown (with a toast) or has no stock in either status.
     */
    protected ProductSKUStockEntity onBarCodeScannedAndIsTheSkuHadStock(String SKU) {
        final ProductSKUEntity curSKU = mSellFragment.getProductSkuAndProductEntityMap().get(SKU);
        if (curSKU == null) {
            LogEx.w(TAG, "onBarCodeScannedAndIsTheSkuHadStock", "无法通过SKU找到对应产品信息", "sku=", SKU);
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_can_not_find_sku, SKU));
            return null;
        } else if (StockOperationPresentation_MPU.getInstance().isHadStock(SKU, "01")) {
            return new ProductSKUStockEntity(curSKU, "01");
        } else if (StockOperationPresentation_MPU.getInstance().isHadStock(SKU, "03")) {
            return new ProductSKUStockEntity(curSKU, "03");
        } else {
            return null;
        }
    }

    /**
     * `skuAndProductId` carries the product ID as key and the SKU as value. Block checks run
     * before the unit lookup, and the scanned-SKU holder is updated only after the product is
     * found and not rejected.
     */
    protected void onBarCodeScannedAndSelectStockStatus(KeyValueEntity skuAndProductId, ProductSKUStockEntity curSKUEntity, @Nullable ScannedSkuHolder skuHolder) {
        if (skuAndProductId == null) return;
        if(onBarCodeScannedAndSelectStockStatus_isNeedBlock(curSKUEntity))return;
        final String SKU = skuAndProductId.getValue()
                , productId = skuAndProductId.getKey();
        final ProductUnitEntity curProductUnitEntity = new ProductUnitEntity.Dao().getUnitIdAndUnitMap(SKU).get(productId);
        if (curProductUnitEntity == null) {
            ScanHelper.showAndVibrateAndSpeakTip(mSellFragment.requireContext(), TextUtils.getString(R.string.info_not_found_product));
            return;
        }
        if(BuildConfig.IS_DEV_FOR_JMLMP && onBarCodeScannedAndSelectStockStatus_JMLMP(curProductUnitEntity)){
            return;
        }
        if (skuHolder != null) {
            skuHolder.add(SKU);
            LogEx.i(TAG, "已扫描的SKU=", SKU, "pId=", curProductUnitEntity.getProductID(), curProductUnitEntity.getProductName());
        }
        // Stock in both statuses triggers the remembered choice or a dialog. Stock in exactly one
        // status counts into that status. Stock in neither adds nothing.
        final boolean isHadZEnStock = StockOperationPresentation_MPU.getInstance().isHadStock(SKU, "01")
                , isHadGiftStock = StockOperationPresentation_MPU.getInstance().isHadStock(SKU, "03");
        if (isHadZEnStock && isHadGiftStock) {//尽量满足人员扫多次商品时选到同一个库存状态,而不用每次扫码都选择一次库存状态
            // Only the most recent SKU is remembered. Scanning another SKU that also has both
            // statuses shows the dialog again and replaces the memory.
            if (mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(SKU)) {
                onBarCodeScanned_CountIt(SKU, curSKUEntity, curProductUnitEntity, mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue());
                return;
            }
            List<KeyValueEntity> list = Arrays.asList(
                    new KeyValueEntity("01", StockStatusEnum.getStockStatusDisplayName("01"))
                    , new KeyValueEntity("03", StockStatusEnum.getStockStatusDisplayName("03")));
            MessageUtils.showSelectDialog(mSellFragment.requireContext(), TextUtils.getString(R.string.info_select_sku_state), list,
                    result -> {
                        // A dismissed dialog returns null and leaves both the memory and the list
                        // unchanged.
                        if (result == null) return;
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(SKU);
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(result.getKey());
                        onBarCodeScanned_CountIt(SKU, curSKUEntity, curProductUnitEntity, result.getKey());
                    });
        } else if (isHadZEnStock) {
            onBarCodeScanned_CountIt(SKU, curSKUEntity, curProductUnitEntity, "01");
        } else if (isHadGiftStock) {
            onBarCodeScanned_CountIt(SKU, curSKUEntity, curProductUnitEntity, "03");
        }
    }
    /**
     * Returns true, after showing a message, when the dealer has the new four-in-one setting and
     * the AI result has no box-level product. That stops both the scan and the AI add paths.
     */
    private boolean onBarCodeScannedAndSelectStockStatus_JMLMP(ProductUnitEntity curProductUnitEntity) {
        if (MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP()) {
            if(mSellFragment.isAiResultHadBigProduct()){
                return false;
            }else {
                LogEx.i(TAG, "AI未识别到箱数", "sku=", curProductUnitEntity.getSKU(), "pid=", curProductUnitEntity.getProductID(), curProductUnitEntity.getProductName());
                MessageUtils.showOkMessageBox(mSellFragment.requireActivity(), "只可添加新品", "【销售箱数举证】未体现箱数");
                return true;
            }
        }
        return false;
    }
    /**
     * Applies only in these build flavours for that dealer type. When the lessee option is on and
     * there is no AI result, only SKUs on a non-empty new-product list pass. If that list is
     * empty, this check is skipped.
     */
    private boolean onBarCodeScannedAndSelectStockStatus_isNeedBlock(ProductSKUStockEntity curSKUEntity) {
        if((BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) && MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP()){
            if (CM01_LesseeCM.isEnableSellNewOnlyWhenNoAiResult()  && !mSellFragment.getStateManager().isHadAiResult()
                    && ProductUnitEntity.Dao.getNewProductSkuListOfJMLMP().size() > 0
                    && !ProductUnitEntity.Dao.getNewProductSkuListOfJMLMP().contains(curSKUEntity.getSKU())) {
                //当没有AI识别结果时，只能销售新品——但新品SKU列表不为空才判断
                LogEx.w(TAG, "onBarCodeScannedAndIsTheSkuHadStock", "不是新品不允许录入", "sku=",
                        curSKUEntity.getSKU(), curSKUEntity.getSKUName(), "mNewSkuList=",ProductUnitEntity.Dao.getNewProductSkuListOfJMLMP().size());
                MessageUtils.showOkMessageBox(mSellFragment.requireActivity(), "只可添加新品", "【销售箱数举证】未体现箱数");
                return true;
            }
            // The handshake-document check runs only after the new-product check has let the SKU
            // through.
            if(onBarCodeScannedAndSelectStockStatus_isNeedBlock_WoShou(curSKUEntity)){
                return true;
            }
        }
        return false;
    }

    /**
     * A null allowed-SKU list means no restriction. Any SKU outside a non-null list is blocked.
     * The user is told which category needs a handshake document only when the SKU's belong key is
     * in the allowed category list; otherwise the block is just logged.
     */
    private boolean onBarCodeScannedAndSelectStockStatus_isNeedBlock_WoShou(ProductSKUStockEntity curSKUEntity) {
        final List<String> couldSelectSkuList4Sell = WoShouManager.getCouldSelectSkuList4SellOfNormal(mSellFragment);
        if(couldSelectSkuList4Sell != null
                && !couldSelectSkuList4Sell.contains(curSKUEntity.getSKU())){
            final String productBelongKey = curSKUEntity.getProductBelongKey();
            ArrayList<String> couldSelectProductBelongKeyList = WoShouManager.getCouldSelectProductBelongKeyList(mSellFragment);
            if(couldSelectProductBelongKeyList!=null && couldSelectProductBelongKeyList.contains(productBelongKey)) {
                String message = String.format("需要在【握手单据】里才能录入“%s”", new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance()).getBelongNameByBelongKey(productBelongKey));
                LogEx.w(TAG, "sku", curSKUEntity.getSKU(), curSKUEntity.getSKUName(), message);
                MessageUtils.showOkMessageBox(mSellFragment.requireActivity(), "", message, new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialogInterface, int i) {
                        // Closing the message sends the handshake event tagged with the fragment's
                        // class.
                        WoShouManager.ShowTipOnClick_SendEvent(mSellFragment.getClass());
                    }
                });
            }else {
                LogEx.w(TAG, "居然不在couldSelectProductBelongKeyList里,可能没有维护产品的属性?", "sku=", curSKUEntity.getSKU(), curSKUEntity.getSKUName(), "belongKey=",productBelongKey
                ,"list=", couldSelectProductBelongKeyList==null?-1: couldSelectProductBelongKeyList.size());
            }
            return true;
        }
        return false;
    }

    /**
     * A single scan counts one unit.
     */
    protected void onBarCodeScanned_CountIt(String SKU, ProductSKUStockEntity curSKUEntity, ProductUnitEntity curProductUnitEntity, String stockStatus){
        onBarCodeScanned_CountIt(SKU, curSKUEntity, curProductUnitEntity, stockStatus, 1);
    }

    /**
     * Ensures a list entry exists for the SKU and status, then adds `addCount` to the unit
     * matching the scanned product ID. For example, a first scan creates the entry and then counts
     * 1, and a second scan of the same code only counts.
     */
    protected void onBarCodeScanned_CountIt(String SKU, ProductSKUStockEntity curSKUEntity, ProductUnitEntity curProductUnitEntity, String stockStatus, int addCount) {
        // Uses the category-based form of the filter that `add` applies. When it matches, the scan
        // adds nothing.
        if (MianFenGuaMianAiOcrManager.isEnableLimitGuaMianAndMianFenAndHadNoMatch(mSellFragment.getWorkTemplateID(), curSKUEntity.getProductCategoryKey())) {
            return;
        }
        // Use type follows the product's gift flag, the same way
        // `getNeedAddOrderUseTypeDetailProduct` does.
        final String productId = curProductUnitEntity.getProductID(), skuAndStatusKey = SKU + stockStatus, useTypeKey = curSKUEntity.isGiftProductType() ? "02": "01";
        //清单中还没有此SKU和库存状态时先添加一条
        if (!mSelectedProductSkuAndStatusList.contains(skuAndStatusKey)) {

            // Stock is checked for `addCount` starting from zero before an entry is created, so a
            // SKU without enough stock never gets an empty row.
            if (!StockOperationPresentation_MPU.getInstance().isHadEnoughCount(SKU, stockStatus, curProductUnitEntity.getProductID(), 0, addCount)) {
                ScanHelper.showAndVibrateAndSpeakTip(mSellFragment.requireContext(), TextUtils.getString(R.string.h1044));
                return;
            }

            mSelectedProductSkuAndStatusList.add(curSKUEntity.getSKU() + stockStatus);
            final OrderDetailProductEntity_MPU curAdded = OrderDetailProductEntity_MPU.newInstance(curSKUEntity, stockStatus, mSellFragment.getCustomerID(), mSellFragment.getProductPriceCustomerGroupdIdFinal());
            // New entries get exactly one use type, even when the lessee uses editor models
            // elsewhere.
            curAdded.addSubItem(OrderUseTypeDetailProduct_MPU.newInstance(useTypeKey, curAdded, mSellFragment.getProductPriceCustomerGroupdIdFinal()));
            if (CM01_LesseeCM.isNeedAdd2LastOne4Sell()) {
                m销售清单GroupEntity.addSubItem(curAdded);
            } else {
                m销售清单GroupEntity.addSubItem(0, curAdded);
            }

            LogEx.i(TAG, "m销售清单GroupEntity.+1=", m销售清单GroupEntity.getSubItems() == null ? -1 : m销售清单GroupEntity.getSubItems().size(), curAdded.getSKUName());
        }

        //UseType 01【正常】  UseType 02【赠品】
        MultiItemEntity addedProductUnit = addProductUnitCount(skuAndStatusKey, useTypeKey, productId, null, addCount, true);

        // The fragment is notified even when counting failed and `addedProductUnit` is null.
        mSellFragment.onAddSellProductCompleted(addedProductUnit);
    }

    /**
     * 返回：是否要拦截当前操作
     *
     * @return 是否要拦截当前操作
     */
    public boolean onFirstAiOcrClick(){
        // Gate order, checked in turn: the feature is off, then no network, then no OCR record for
        // this visit (type 2), then the visit already has an AI result, then the last photos. Only
        // the third case and the final case block and open the AI camera.
        if(!AI_OCR_Manager.isEnableAiOcr4AutoOrder_AiFirstMode()){
            LogEx.d("onFirstAiOcrClick", "不强制打开AI相机", "因为CM01控制了");
            return false;
        }
        // The setting is read from the second server first, then the main server, and defaults to
        // showing tips.
        final boolean showTip = CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableAiAutoOrderFirstClickOpenTip", true);
        if(!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance())) {
            LogEx.d("onFirstAiOcrClick", "不强制打开AI相机", "判断当前系统为无网络状态,按JMLMP要求允许人员自己输入");
            if (showTip) {
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1463));
            }
            return false;
        }

        // No OCR record yet means the camera must be opened first, so the action is blocked.
        if(!AI_OCR_StateManager.isTheVisitHadOcrRecord(mSellFragment.getVisitRecordID() , 2)){
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1494));
            mSellFragment.onAiOcrClick();
            return true;
        }else if(mSellFragment.getStateManager().isHadAiResult()){
            LogEx.i("onFirstAiOcrClick", "不强制打开AI相机", "因为已经识别到至少一项结果.");
            return false;
        }else {
            final AI_OCR_StateManager.VisitState state = AI_OCR_StateManager.newVisitStateInstance(VSfaApplication.getInstance(), mSellFragment.getVisitRecordID(), 2);
            List<PhotoPanelEntity> photos = state.getLastOcrPhotos();
            // Input is allowed only when there is at least one photo and every photo's previous
            // response exception is non-blank and contains the checked text. A single photo
            // without it blocks, and an empty photo list also falls through to block.
            if(photos!=null && photos.size()>0){
                boolean isTimeout = true;
                for(PhotoPanelEntity photo : photos){
                    String responseException = state.getPreResponseExceptionByImageUUID(AI_OCR_StateManager.getImageUUID(photo));
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(responseException) ||
                            ! responseException.contains("超时")){
                        isTimeout = false;
                        break;
                    }
                }

                if(isTimeout){
                    LogEx.w("onFirstAiOcrClick", "不强制打开AI相机", "因为所有照片都识别超时了,按JMLMP要求允许人员自己输入.");
                    if (showTip) {
                        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1488));
                    }
                    return false;
                }
            }
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1527));
            mSellFragment.onAiOcrClick();
            return true;
        }
    }

    /**
     * A blank keyword resets the bar. Otherwise the result list is rebuilt from all in-stock SKUs,
     * limited to the allowed SKU list, marked with already-selected keys and filtered by the
     * trimmed keyword.
     */
    public void onSearch(String keyWord) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(keyWord)) {
            resetInputArea();
        } else {
            rlSearchResult.setVisibility(View.VISIBLE);
            // The watcher is cleared and detached while the text is rewritten, so `setText` does
            // not call `onSearch` again. The cursor is then moved to the end.
            mSearchTextWatcher.clearLastInvokedString();
            edSearch.removeTextChangedListener(mSearchTextWatcher);
            edSearch.setText(keyWord);
            edSearch.setSelection(edSearch.getText().toString().length());
            edSearch.addTextChangedListener(mSearchTextWatcher);

            // Originals are reloaded on every search, so stock changes since the last search are
            // reflected.
            mSearchResultAdapter.setOriginalItems(
                    StockOperationPresentation_MPU.getInstance().getAllHadStockProductSKUStockEntityList(
                            mSellFragment.getProductSkuAndProductEntityMap(),
                            WoShouManager.getCouldSelectSkuList4SellOfNormal(mSellFragment)));
            mSearchResultAdapter.setSelectedProductSkuAndStatusList(mSelectedProductSkuAndStatusList);
            mSearchResultAdapter.filter(keyWord.trim());
        }
    }

    /**
     * Detaches the watcher around `setText(null)` so clearing the box does not start a search. It
     * needs the views bound by `initView_SearchBar`.
     */
    protected final void resetInputArea() {
        SoftKeyboardUtils.hide(mSellFragment, mSellFragment.getView());
        mSearchTextWatcher.clearLastInvokedString();
        edSearch.removeTextChangedListener(mSearchTextWatcher);
        edSearch.setText(null);
        edSearch.clearFocus();
        edSearch.addTextChangedListener(mSearchTextWatcher);
        rlSearchResult.setVisibility(View.GONE);
    }

    //放大版AI按钮仅在原始状态为可见时才跟随设置
    public void setAiButtonBigVisibility(int visibility) {
        // Does nothing before `initView_SearchBar` has bound the button.
        if(btnAiBig == null) return;
        if(btnAiBig.getTag() == null) {
            btnAiBig.setTag(btnAiBig.getVisibility());//记录原始可视状态
        }
        // The button follows the requested visibility only when its recorded original state was
        // VISIBLE. A button hidden at setup stays hidden, and a tag that cannot be read as an int
        // counts as GONE.
        if(Utils.obj2int(btnAiBig.getTag(), View.GONE) == View.VISIBLE)
            btnAiBig.setVisibility(visibility);
    }

}
