/*
 * Lets the user pick products from a pool whose source depends on an item type passed in the start
 * intent, and returns the picks to the caller as keys made of SKU plus stock status. initData
 * loads the pool, the preselected keys and the brand tree, and initView then wires the tabs,
 * keyword box, scan button and brand list before simulating a click on the first brand row so that
 * the product list gets filled. The brand, favourite and gift tabs each rebuild the product
 * adapter's visible items from its original items, putting already selected entries first. The
 * keyword tab filters through the adapter instead. Save hands back the adapter's selection under
 * the same extra key that carried the preselection in.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.BaseFragment;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v003v.component.ConfigTreeNodeEntity;
import net.fentalio.vsfa.v003v.component.ITreeNode;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;

public class SelectProductActivity_MPU extends VSfaBaseActivity2 implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Extra key used both for the incoming preselected keys and for the result list that Save
     * returns, so callers read the result with the key they wrote.
     */
    public static final String EXTRA_KEY_STRLST_SELECTED_PRODUCT_SKU_AND_STATUS_LIST = "INTENT_KEY_SELCTED_PRODUCTS";
    @NonNull
    private final List<ConfigTreeNodeEntity> mProductBrandList = new ArrayList<>();
    @NonNull
    private final List<ConfigTreeNodeEntity> mProductBrandFirstList = new ArrayList<>();
    @NonNull
    private final List<ConfigTreeNodeEntity> mSelectedFirstBrandList = new ArrayList<>();
    @NonNull
    private final List<ProductSKUStockEntity> mProductEntities = new ArrayList<>();
    @NonNull
    private final ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    private AddSelectProductAdapter_MPU mSellProductAdapter;
    private Button btnSelectBrand;
    private ListView lvBrandsOrSeries;
    private EditText edtKeyWord;
    private SelectBrandOrSeriseAdapter mBrandOrSeriseAdapter;
    private RadioButton rbtnResult;
    @NonNull
    private final TextWatcher mSearchTextWatch = new DebounceHelper.TextWatcherEx() {
        @Override
        public void afterTextChangedEx(Editable s) {
            rbtnResult.setChecked(true);
            searchAllProduct();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };
    /**
     * 扫码的请求码
     */
    public static final int INTENT_BAR_CODE_NUM = 1;
    /**
     * Request code used by the plain Fragment start overload, which has no result listener.
     */
    public static final int INTENT_ADD_PRODUCT = 10000;

    public static final String INTENT_KEY_ITEM_TYPE = "INTENT_KEY_ITEM_TYPE";
    public static final String INTENT_KEY_CUSTOMER_ID = "INTENT_KEY_CUSTOMER_ID";
    public static final String INTENT_KEY_IS_SCAN_PARAM = "isScan";
    /**
     * 是否显示促销活动
     */
    public static final String INTENT_KEY_SHOW_PROMOTION = "INTENT_KEY_SHOW_PROMOTION";
    /***商品分类GroupID*/
    public static final String INTENT_KEY_CUSTOMER_GROUP_ID_PRODUCT_DOWNLOADED = "INTENT_KEY_CUSTOMER_GROUP_ID_PRODUCT_DOWNLOADED";

    /**
     * 从客户中进入，选择商品
     */
    public static void start(BaseFragment targetFragment, String customerId, List<String> selectedProductSkuAndStatusList, boolean showPromotion, @Nullable String customerGroupIdProductDownloaded, AvoidOnActivityResultListener listener) {
        // A true showPromotion maps to item type 4 and a false one to item type 3.
        targetFragment.startActivityForResult(getStartIntent(targetFragment.getContext(), customerId, selectedProductSkuAndStatusList, showPromotion ? 4 : 3, customerGroupIdProductDownloaded), listener);
    }

    /**
     * 从客户中进入，选择商品
     */
    public static void start(BaseFragment targetFragment, String customerId, List<String> selectedProductSkuAndStatusList, int itemType, @Nullable String customerGroupIdProductDownloaded, AvoidOnActivityResultListener listener) {
        targetFragment.startActivityForResult(getStartIntent(targetFragment.getContext(), customerId, selectedProductSkuAndStatusList, itemType, customerGroupIdProductDownloaded), listener);
    }

    /**
     * 从客户中进入，选择商品
     */
    public static void start(Fragment targetFragment, String customerId, List<String> selectedProductSkuAndStatusList, boolean showPromotion, @Nullable String customerGroupIdProductDownloaded) {
        // Same 4/3 mapping as above, but the result comes back through the fragment's own
        // onActivityResult with request code INTENT_ADD_PRODUCT.
        start(targetFragment, customerId, selectedProductSkuAndStatusList, showPromotion ? 4 : 3, customerGroupIdProductDownloaded);
    }

    /***
     * 进入取货单界面，添加商品
     * @param selectedProductSkuAndStatusList 已经选择的商品
     */
    public static void start(BaseActivity targetActivity, List<String> selectedProductSkuAndStatusList, AvoidOnActivityResultListener listener) {
        // Pickup entry point: item type 5, with an empty customer ID and an empty group ID, so the
        // pool comes from InterfaceGetWarehouseStock rather than from a customer query.
        targetActivity.startActivityForResult(getStartIntent(targetActivity, "", selectedProductSkuAndStatusList, 5, ""), listener);
    }

    /**
     * 从客户中进入，选择商品
     */
    public static void start(Fragment targetFragment, String customerId, List<String> selectedProductSkuAndStatusList
            , int itemType, @Nullable String customerGroupIdProductDownloaded) {
        targetFragment.startActivityForResult(getStartIntent(targetFragment.getContext(), customerId, selectedProductSkuAndStatusList, itemType, customerGroupIdProductDownloaded), INTENT_ADD_PRODUCT);
    }

    /**
     * Builds the launch intent for every start overload. The promotion extra is written as true
     * for every caller, so the showPromotion boolean given to start only chooses between item
     * types 4 and 3.
     */
    public static Intent getStartIntent(Context context, String customerId, List<String> selectedProductSkuAndStatusList, int itemType, @Nullable String customerGroupIdProductDownloaded) {
        Intent startIntent = new Intent(context, SelectProductActivity_MPU.class);
        startIntent.putExtra(INTENT_KEY_CUSTOMER_ID, customerId);
        //noinspection ConstantConditions
        startIntent.putExtra(INTENT_KEY_SHOW_PROMOTION, true);
        startIntent.putExtra(INTENT_KEY_ITEM_TYPE, itemType);
        startIntent.putExtra(INTENT_KEY_CUSTOMER_GROUP_ID_PRODUCT_DOWNLOADED, customerGroupIdProductDownloaded);
        //noinspection unchecked
        startIntent.putStringArrayListExtra(EXTRA_KEY_STRLST_SELECTED_PRODUCT_SKU_AND_STATUS_LIST, (ArrayList) selectedProductSkuAndStatusList);
        return startIntent;
    }

    private String getCustomerId() {
        return getIntent().getStringExtra(INTENT_KEY_CUSTOMER_ID);
    }

    public int getItemType() {
        // Falls back to item type 1 when the extra is absent.
        return getIntent().getIntExtra(INTENT_KEY_ITEM_TYPE, 1);
    }

    /***得到商品可以购买的商品分类的FGroupId*/
    private String getProductCustomerGroupIdDownloaded() {
        return getIntent().getStringExtra(INTENT_KEY_CUSTOMER_GROUP_ID_PRODUCT_DOWNLOADED);
    }

    @Override
    protected void initData() {
        // The order matters: the pool must be loaded before the preselected keys are used to prune
        // it below.
        mProductEntities.addAll(initData_getProductEntityList());
        mSelectedProductSkuAndStatusList.clear();
        @SuppressWarnings("deprecation") ArrayList<String> selectedProductSkuAndStatusList = getIntent().getStringArrayListExtra(SelectProductActivity_MPU.EXTRA_KEY_STRLST_SELECTED_PRODUCT_SKU_AND_STATUS_LIST);
        // A null or empty extra leaves the selection empty.
        if (selectedProductSkuAndStatusList != null && selectedProductSkuAndStatusList.size() > 0)
            mSelectedProductSkuAndStatusList.addAll(selectedProductSkuAndStatusList);

        final int itemType = getItemType();

        // For item types 2, 3 and 5, products whose SKU+status key is already selected are removed
        // from the pool and the selection is cleared. Types 1 and 4 keep those products and show
        // them as preselected.
        if (itemType == 2
                || itemType == 3
                || itemType == 5
        ) {
            // Removing through the iterator prunes the list in place without a
            // ConcurrentModificationException.
            Iterator<ProductSKUStockEntity> i = mProductEntities.iterator();//不是加订的，需要过滤掉，已订的商品
            while (i.hasNext()) {
                ProductSKUStockEntity entity = i.next();
                if (mSelectedProductSkuAndStatusList.contains(entity.getSKU() + entity.getStockStatus())) {
                    i.remove();
                }
            }
            mSelectedProductSkuAndStatusList.clear();//既然不是加订的，那么已选的为空
        }
        List<ConfigTreeNodeEntity> list = new ConfigTreeNodeEntity.Dao(this).getAllBrandNodeList();
        if (list != null && list.size() > 0) mProductBrandFirstList.addAll(list);
        List<String> selectUsingFirstProductBrandList = VSfaConfig.getSelectUsingFirstProductBrandList(null);
        // Restores the brands saved by the last dialog confirmation by matching node keys; keys
        // that no longer exist in the tree are silently skipped.
        for (ConfigTreeNodeEntity node : mProductBrandFirstList) {
            if (selectUsingFirstProductBrandList.contains(node.getNodeKey())) {
                mSelectedFirstBrandList.add(node);
            }
        }
        initShowProductBrand();
    }

    /**
     * Chooses the product source by item type. Types 1, 3 and 4 share the same customer query,
     * type 2 uses the stock query and type 5 uses the warehouse-stock singleton. Any other value
     * throws.
     */
    private Collection<ProductSKUStockEntity> initData_getProductEntityList() {
        final int itemType = getItemType();
        switch (itemType) {
            case 1:
                return new ProductSKUStockEntity.Dao(this).getAllSkuAndProductEntityList_MPU(getCustomerId(), getProductCustomerGroupIdDownloaded());
            case 2:
                return new ProductSKUStockEntity.Dao(this).getStockProductInfoList_MPU(getCustomerId(), getProductCustomerGroupIdDownloaded());
            case 3:
            case 4:
                return new ProductSKUStockEntity.Dao(this).getAllSkuAndProductEntityList_MPU(getCustomerId(), getProductCustomerGroupIdDownloaded());
            case 5:
                return InterfaceGetWarehouseStock.getInstance().getProductSKUStockEntityList();
        }
        throw new RuntimeException("未知的" + getItemType());
    }

    /**
     * 初始化商品品牌列表
     */
    private void initShowProductBrand() {
        // Rebuilds in place rather than replacing the list, so the reference already handed to
        // mBrandOrSeriseAdapter stays the one being shown.
        mProductBrandList.clear();
        ConfigTreeNodeEntity allNode = new ConfigTreeNodeEntity();
        allNode.setNodeName(getString(R.string.label_All));
        List<ConfigTreeNodeEntity> childNodes = allNode.getChilds();
        if (childNodes == null) {
            childNodes = new ArrayList<>();
        }
        // The selected brands themselves become children of the "All" node, and only their
        // children (the series) are listed as rows. For example, brands A(a1, a2) and B(no
        // children) give rows [All, a1, a2].
        for (ConfigTreeNodeEntity node : mSelectedFirstBrandList) {
            childNodes.add(node);
            List<ConfigTreeNodeEntity> subNodes = node.getChilds();
            if (subNodes != null)
                mProductBrandList.addAll(subNodes);
        }
        allNode.setChilds(childNodes);
        mProductBrandList.add(0, allNode);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.add_select_product_activity);

        findViewById(R.id.btnLeft).setOnClickListener(this);
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_text_AddProduct);
        // The favourite tab is shown for every item type.
        findViewById(R.id.btnFavorite).setVisibility(View.VISIBLE);
        RadioGroup rbtnGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        rbtnGroup.setOnCheckedChangeListener(this);
        rbtnResult = ((RadioButton) findViewById(R.id.btnResult));
        findViewById(R.id.btn_scan_code).setOnClickListener(this);
        edtKeyWord = (EditText) findViewById(R.id.edt_keywork);
        edtKeyWord.addTextChangedListener(mSearchTextWatch);

        btnSelectBrand = (Button) findViewById(R.id.btnSelectBrand);
        btnSelectBrand.setOnClickListener(this);

        lvBrandsOrSeries = (ListView) findViewById(R.id.lv_condition);
        lvBrandsOrSeries.setOnItemClickListener(this);
        // The adapter receives mProductBrandList itself, which initShowProductBrand has already
        // filled during initData.
        mBrandOrSeriseAdapter = new SelectBrandOrSeriseAdapter(mContext, mProductBrandList);
        lvBrandsOrSeries.setAdapter(mBrandOrSeriseAdapter);

        findViewById(R.id.btnSave).setOnClickListener(this);

        ((RadioButton) findViewById(R.id.btnProduct)).setChecked(true);

        // The product adapter shares mSelectedProductSkuAndStatusList, so ticks made in the list
        // and the contains checks in the search methods refer to the same selection.
        mSellProductAdapter = new AddSelectProductAdapter_MPU(mContext, mProductEntities, getItemType(), isShowPromotion());
        mSellProductAdapter.setSelectedProductSkuAndStatusList(mSelectedProductSkuAndStatusList);
        getListView(R.id.lv_product).setAdapter(mSellProductAdapter);

        //默认选中第一项（全部）
        lvBrandsOrSeries.performItemClick(
                mBrandOrSeriseAdapter.getView(0, null, null),
                0,
                mBrandOrSeriseAdapter.getItemId(0));

    }

    public boolean isShowPromotion() {
        //noinspection ConstantConditions
        return getIntent().getBooleanExtra(INTENT_KEY_SHOW_PROMOTION, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        String result = QrScanHelper.onResult(requestCode, resultCode, intent);
        if (result == null) {
            return;
        }
        edtKeyWord.setText(result);
        edtKeyWord.setSelection(edtKeyWord.getText().toString().length());
    }

    /**
     * 返回前确认是否退出
     */
    @Override
    public void onBackPressed() {
        // Both the hardware back key and the title-bar back button (onClick calls this) ask for
        // confirmation; "no" has a null listener, so it only dismisses the dialog and stays on the
        // screen.
        new AlertDialog.Builder(this).setTitle(R.string.label_warning_infomation)
                .setMessage(R.string.label_info_ExitWarningMsg)
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        switch (checkedId) {
            case R.id.btnProduct:
                hideSoftKeyboard();
                // The watcher is detached while the keyword is cleared; otherwise clearing would
                // count as typing, check the result tab and override this tab switch.
                edtKeyWord.removeTextChangedListener(mSearchTextWatch);
                edtKeyWord.setText(null);
                edtKeyWord.addTextChangedListener(mSearchTextWatch);

                btnSelectBrand.setVisibility(View.VISIBLE);
                lvBrandsOrSeries.setVisibility(View.VISIBLE);
                // The brand list is rebuilt, but the highlighted row and the tag from the last
                // brand click are kept, so searchBrandProduct reuses the previous brand filter.
                initShowProductBrand();
                searchBrandProduct();
                break;
            case R.id.btnFavorite:
                hideSoftKeyboard();
                lvBrandsOrSeries.setVisibility(View.GONE);
                btnSelectBrand.setVisibility(View.GONE);
                searchFavoriteProduct();
                break;
            // The keyword is not cleared here, so switching to this tab re-filters with whatever
            // text is already typed.
            case R.id.btnResult:
                lvBrandsOrSeries.setVisibility(View.GONE);
                btnSelectBrand.setVisibility(View.GONE);
                searchAllProduct();
                break;
            case R.id.btnGift:
                hideSoftKeyboard();
                // Detached for the same reason as in the brand tab, so the cleared keyword does
                // not bounce the user to the result tab.
                edtKeyWord.removeTextChangedListener(mSearchTextWatch);
                edtKeyWord.setText(null);
                edtKeyWord.addTextChangedListener(mSearchTextWatch);
                lvBrandsOrSeries.setVisibility(View.GONE);
                btnSelectBrand.setVisibility(View.GONE);
                searchGiftProduct();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        hideSoftKeyboard();
        switch (v.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btn_scan_code:
                QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);
                break;
            case R.id.btnSelectBrand:
                // Equality by node key lets the dialog tick the saved brands even when they are
                // different object instances.
                MessageUtils.showMultiChoiceListDialog(
                        SelectProductActivity_MPU.this,
                        getString(R.string.text_label_choosePinpai),
                        mProductBrandFirstList,
                        mSelectedFirstBrandList,
                        new MessageUtils.OnItemEqualsListener<ConfigTreeNodeEntity>() {
                            @Override
                            public boolean equals(@NonNull ConfigTreeNodeEntity x1, @NonNull ConfigTreeNodeEntity x2) {
                                return x1.getNodeKey().equals(x2.getNodeKey());
                            }
                        },
                        new MessageUtils.OnMultiItemsSelectedListener<ConfigTreeNodeEntity>() {
                            @Override
                            public void OnMultiItemsSelected(@Nullable List<ConfigTreeNodeEntity> selectedItems) {
                                // A null result is treated as no brands selected. The chosen keys
                                // are persisted so that initData restores them next time, and then
                                // row 0 ("All") is clicked again so the product list matches the
                                // new brand set.
                                mSelectedFirstBrandList.clear();
                                List<String> selectedStrings = new ArrayList<>();
                                if (selectedItems != null)
                                    mSelectedFirstBrandList.addAll(selectedItems);
                                for (ConfigTreeNodeEntity treeNode : mSelectedFirstBrandList) {
                                    selectedStrings.add(treeNode.getNodeKey());
                                }
                                VSfaConfig.setSelectUsingFirstProductBrandList(selectedStrings);
                                initShowProductBrand();
                                lvBrandsOrSeries.performItemClick(
                                        mBrandOrSeriseAdapter.getView(0, null, null),
                                        0,
                                        mBrandOrSeriseAdapter.getItemId(0));
                            }
                        });
                break;
            case R.id.btnSave:
                Intent intent = new Intent();
                // Returns the adapter's selection, which already includes any preselected keys
                // still ticked, in the same SKU+status form it was given.
                intent.putStringArrayListExtra(EXTRA_KEY_STRLST_SELECTED_PRODUCT_SKU_AND_STATUS_LIST, mSellProductAdapter.getSelectedProductSkuAndStatusList());
                this.setResult(RESULT_OK, intent);
                this.finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v,
                            int position, long id) {
        hideSoftKeyboard();
        mBrandOrSeriseAdapter.setSelected(position);
        ConfigTreeNodeEntity entity = mBrandOrSeriseAdapter.getItem(position);
        // The tag carries the clicked node's key string from ITreeNode.NodeUtil.getAllNodeKey to
        // searchBrandProduct, which reads it back as text.
        lvBrandsOrSeries.setTag(ITreeNode.NodeUtil.getAllNodeKey(entity));
        // setSelected only stores the index, so this refresh is what repaints the highlight.
        mBrandOrSeriseAdapter.refresh();
        searchBrandProduct();
    }

    /**
     * 查询全部商品
     */
    private void searchAllProduct() {
        showWaitingDialog(R.string.info_searching);
        // Filters through the adapter with the current keyword; a null Editable becomes a non-null
        // string first. The waiting dialog closes only when the filter reports completion.
        mSellProductAdapter.filter(TextUtils.valueOfNoNull(edtKeyWord.getText()), new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                hideWaitingDialog();
            }
        });
    }

    /**
     * 点击商品系列查询品牌
     */
    private void searchBrandProduct() {
        // A tag holding the localized "All" label text lets every product through. Otherwise a
        // product passes when its non-blank belong key appears anywhere in the tag string, which
        // is a substring test, so key "12" also matches tag "A123".
        String p = TextUtils.valueOfNoNull(lvBrandsOrSeries.getTag());
        List<ProductSKUStockEntity> selectedBrandProductEntityList = new LinkedList<>();
        if (mSellProductAdapter.getOriginaItems() != null) {
            for (ProductSKUStockEntity entity : (mSellProductAdapter.getOriginaItems())) {
                String productBelongKey = TextUtils.valueOfNoNull(entity.getProductBelongKey());
                if (p.contains(getString(R.string.label_All)) || (p.contains(productBelongKey) && !TextUtils.isEmptyOrOnlyWhiteSpace(productBelongKey))) {
                    // contains is used on the fixed string, so a type key passes if it is any
                    // substring of "01". The "02" entries that the gift tab picks never pass.
                    if ("01".contains(entity.getProductTypeKey()))//根据品牌没必要查询赠品，所以同时还过滤掉非商品，如赠品or券
                        if (mSellProductAdapter.getSelectedProductSkuAndStatusList().contains(entity.getSKU() + entity.getStockStatus()))
                            selectedBrandProductEntityList.add(0, entity);//添加到集合中
                        else
                            selectedBrandProductEntityList.add(entity);//添加到集合中
                }
            }
        }
        // Inserting selected entries at index 0 puts them on top, in reverse of their pool order;
        // the LinkedList keeps those head inserts cheap. setItems replaces only the visible items,
        // and the original pool stays available for the next search.
        mSellProductAdapter.setItems(selectedBrandProductEntityList);
        mSellProductAdapter.refresh();
    }

    // 查询收藏夹商品
    private void searchFavoriteProduct() {
        // Favourites are looked up by the last logged-in account ID and matched on SKU alone, so
        // every stock-status variant of a favourite SKU is listed.
        List<String> myFacoriteProductSkuList = DBHelper.getStringList(DBHelper.getCursor(R.string.get_favorite_product_sku, new Object[]{VSfaConfig.getLastLoginEntity().getAccountID()}));
        List<ProductSKUStockEntity> myFacoriteProductEntityList = new LinkedList<ProductSKUStockEntity>();
        if (mSellProductAdapter.getOriginaItems() != null) {
            for (ProductSKUStockEntity entity : (mSellProductAdapter.getOriginaItems())) {
                if (myFacoriteProductSkuList.contains(entity.getSKU())) {
                    if (mSellProductAdapter.getSelectedProductSkuAndStatusList().contains(entity.getSKU() + entity.getStockStatus()))
                        myFacoriteProductEntityList.add(0, entity);//添加到集合中
                    else
                        myFacoriteProductEntityList.add(entity);//添加到集合中
                }
            }
        }
        mSellProductAdapter.setItems(myFacoriteProductEntityList);
        mSellProductAdapter.refresh();
    }

    // 查询赠品
    private void searchGiftProduct() {
        List<ProductSKUStockEntity> giftProductEntityList = new LinkedList<>();
        if (mSellProductAdapter.getOriginaItems() != null) {
            for (ProductSKUStockEntity entity : (mSellProductAdapter.getOriginaItems())) {
                // Exact match here, unlike the contains test in the brand search.
                if ("02".equals(entity.getProductTypeKey())) {
                    if (mSellProductAdapter.getSelectedProductSkuAndStatusList().contains(entity.getSKU() + entity.getStockStatus()))
                        giftProductEntityList.add(0, entity);//添加到集合中
                    else
                        giftProductEntityList.add(entity);//添加到集合中
                }
            }
        }
        mSellProductAdapter.setItems(giftProductEntityList);
        mSellProductAdapter.refresh();
    }

    /**
     * Renders the brand/series rows and highlights either the clicked row or any node that reports
     * itself as selected.
     */
    private class SelectBrandOrSeriseAdapter extends BaseAdapterEx2<ConfigTreeNodeEntity> {

        /**
         * -1 means no row is highlighted by index until the first click; the performItemClick in
         * initView sets it to 0.
         */
        private int mSelectedIndex = -1;
        private Context mContext;

        SelectBrandOrSeriseAdapter(Context context, List<ConfigTreeNodeEntity> items) {
            super(context, R.layout.order_choose_brand_or_serise_item, items);
            mContext = context;
        }

        @Override
        public View getView(int position, @NonNull View contentView,
                            ViewGroup parent, @NonNull ConfigTreeNodeEntity item) {
            TextView txvName = (TextView) contentView.findViewById(R.id.txvName);
            txvName.setText(item.getNodeName());
            // A row is highlighted if either condition holds, so a node flagged isSelect stays
            // highlighted even after another row is clicked.
            if (mSelectedIndex == position || item.isSelect()) {
                contentView.setBackgroundColor(mContext.getResources().getColor(R.color.text_color_white));
                txvName.setTextColor(mContext.getResources().getColor(R.color.status_color_light_green));
            } else {
                contentView.setBackgroundColor(mContext.getResources().getColor(R.color.bg_color_light_more_gray));
                txvName.setTextColor(mContext.getResources().getColor(R.color.text_color_drak_more_gray));
            }
            return contentView;
        }

        @Override
        protected List<ConfigTreeNodeEntity> performFiltering(List<ConfigTreeNodeEntity> originalItems,
                                                              CharSequence keyword, Object... args) {
            return super.performFiltering(originalItems, keyword, args);
        }

        /**
         * Only records the index; callers must call refresh for the change to show.
         */
        public void setSelected(int position) {
            mSelectedIndex = position;
        }

    }

}
