/*
 * Shows the stock list for a vehicle and lets the user narrow it by keyword and by four tree
 * filters: category, brand series, product type and stock status. The user can also sort the list,
 * open a product's details or print the list. onCreate builds the filter lists and views. It then
 * either loads the list at once or first shows a delivery download dialog, whose callbacks load
 * it. refresh reads products from the database in the chosen sort order and pairs small-pack items
 * with their big-pack items. It hands the result to InnerAdapter, and startSearch then filters it.
 * The filter selections are shared through the tags of the filter labels: the popup listeners
 * write them and startSearch reads them.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.RS06_ProductConvertEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity;
import net.fentalio.vsfa.v003v.component.BasePopupWindow4Tree;
import net.fentalio.vsfa.v003v.component.ITreeNode2;
import net.fentalio.vsfa.v003v.component.TreePopupWindow2;
import net.fentalio.vsfa.v007v.print.VehicleInventoryPrintTemplate;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v040v.review.ProductDetailActivity;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;

/**
 * Implements TextWatcher so that edits in the search box refilter the list, and
 * DownDeliveryDialog.OnDownloadListener so that the list is reloaded when a delivery download
 * finishes.
 */
public class VehicleInventoryActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher
        , DownDeliveryDialog.OnDownloadListener
{

    private EditText edtSearch;
    /**
     * Each of the four filter labels shows the name of the selected node. Its tag holds the result
     * of getAllNodeKey for that node, or null when the "all" placeholder is chosen. startSearch
     * turns the tag into a string that the adapter matches against product keys.
     */
    private TextView tvPinLei;
    private TextView txvPinPaiXiLieFenLei;
    private TextView tvType;
    private TextView tvStockStatus;
    private InnerAdapter mAdapter;
    /**
     * Index 0 of each of these lists is a placeholder inserted by initData with only a node name
     * set. Its key stays unset, so choosing it clears that filter.
     */
    private List<SCM05_LesseeTreeEntity> mPinLeiList;
    /**
     * Each popup is created on the first tap of its label and then reused, so the tree is built
     * from its list only once.
     */
    private TreePopupWindow2<SCM05_LesseeTreeEntity> mPinLeiTree;
    private List<SCM05_LesseeTreeEntity> mPinPaiXiLieFenLeiList;
    private TreePopupWindow2<SCM05_LesseeTreeEntity> mPinPaiXiLieFenLeiTree;
    private List<SCM05_LesseeTreeEntity> mTypeList;
    private TreePopupWindow2<SCM05_LesseeTreeEntity> mTypeTree;
    private List<SCM05_LesseeTreeEntity> mStockStatusList;
    private TreePopupWindow2<SCM05_LesseeTreeEntity> mStockStatusTree;
    private ListView productEntityListView;
    /**
     * Passed to the warehouse product query, so sorting is done when the list is loaded from the
     * database and not in the adapter.
     */
    private String mCurrentSortType = "Default";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before the get(0) calls below, because those read the placeholder entries that
        // initData inserts at index 0.
        initData();
        setContentView(R.layout.stock_vehicle_inventory);
        TextView tvModuleName = (TextView) findViewById(R.id.txvTitle);
        tvModuleName.setText(R.string.label_vehicleinventory);
        View btnBack = findViewById(R.id.btnLeft);
        btnBack.setOnClickListener(new OnNoRepeatClickListener(this));
        Button btnPrint = (Button) findViewById(R.id.btnRight);
        btnPrint.setText(R.string.label_Print_inventory);
        btnPrint.setOnClickListener(new OnNoRepeatClickListener(this));
        edtSearch = (EditText) findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(this);
        edtSearch.setHint(R.string.info_scanorinputecodebar);
        // The map button is reused as the sort button, and the filter button is hidden.
        getImageButton(R.id.imgBtnFiltrate).setVisibility(View.GONE);
        getImageButton(R.id.imgBtnMap).setVisibility(View.VISIBLE);
        getImageButton(R.id.imgBtnMap).setImageResource(R.drawable.ic_sort);
        getImageButton(R.id.imgBtnMap).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Offers the default and name sort options in a single-choice dialog.
                MessageUtils.showSingleChoiceListDialog(mActivity, TextUtils.getString(R.string.info_select_sort_type),
                        Arrays.asList(
                                SortTypeHelper.SORT_BY_DEFAULT
                                , SortTypeHelper.SORT_BY_NAME
                        )
                        , v.getTag() == null ? new KeyValueEntity(mCurrentSortType, "") : (KeyValueEntity) v.getTag()
                        , new MessageUtils.OnItemEqualsListener<KeyValueEntity>()
                        {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity itemA, @NonNull KeyValueEntity itemB)
                            {
                                // Compares by key only, so the entry built with an empty value
                                // still matches the option that has the same key.
                                return itemA.getKey().equals(itemB.getKey());
                            }
                        }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>()
                        {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity entity)
                            {
                                // A null entity means nothing was selected, so the current sort
                                // and list are kept.
                                if (entity == null)
                                    return;
                                // Stores the whole entry for the next opening of the dialog.
                                // refresh is needed because the new sort key only takes effect
                                // when the list is read from the database again.
                                v.setTag(entity);
                                mCurrentSortType = entity.getKey();
                                refresh();
                            }
                        });
            }
        });
        tvPinLei = (TextView) findViewById(R.id.txvPinLei);
        // Shows the placeholder name, so every filter starts in its "all" state with a null tag.
        tvPinLei.setText(mPinLeiList.get(0).getNodeName());
        tvPinLei.setOnClickListener(new OnNoRepeatClickListener(this));
        txvPinPaiXiLieFenLei = (TextView) findViewById(R.id.txvPinPaiXiLieFenLei);
        txvPinPaiXiLieFenLei.setText(mPinPaiXiLieFenLeiList.get(0).getNodeName());
        txvPinPaiXiLieFenLei.setOnClickListener(new OnNoRepeatClickListener(this));
        tvType = (TextView) findViewById(R.id.txvType);
        tvType.setText(mTypeList.get(0).getNodeName());
        tvType.setOnClickListener(new OnNoRepeatClickListener(this));
        tvStockStatus = (TextView) findViewById(R.id.txvStockSatus);
        tvStockStatus.setText(mStockStatusList.get(0).getNodeName());
        tvStockStatus.setOnClickListener(new OnNoRepeatClickListener(this));
        productEntityListView = (ListView) findViewById(R.id.listView);
        productEntityListView.setOnItemClickListener(this);
        // When checkIsOk returns false, the list is loaded right away. When it returns true, the
        // dialog's onDownloadSuccess or onDownloadFaild callback loads it later; until then
        // mAdapter is null and startSearch does nothing.
        final boolean checkIsOk = checkIsOk();
        if (!checkIsOk)
            refresh();
    }

    /**
     * Returns false without downloading when a customer visit is open or unsynced data is waiting.
     * In those cases it only shows a warning toast. Otherwise it opens the delivery download
     * dialog and returns true.
     */
    private boolean checkIsOk()
    {
        if (VSfaConfig.isHadVisitingCustomer())
        {
            ToastEx.makeTextAndShowLong(getString(R.string.label_info_Had_unfinish_task));
            return false;
        }

        if (VSfaConfig.hasUnUploadedDataTask())
        {
            ToastEx.makeTextAndShowLong(getString(R.string.label_info_Had_unsync_data));
            return false;
        }

        // This activity is the dialog's listener, so its download callbacks both call refresh.
        new DownDeliveryDialog(this, this).show();
        ToastEx.show(getString(R.string.label_Refresh_delivery_data));
        return true;
    }



    /**
     * Loads the four filter lists from the tree DAO and puts an "all" placeholder with a localized
     * name at the front of each one.
     */
    private void initData()
    {
        // The lists returned by the DAO are changed in place by add(0, ...), so each must be a
        // modifiable list.
        SCM05_LesseeTreeEntity.Dao mDao = new SCM05_LesseeTreeEntity.Dao(this);
        mPinPaiXiLieFenLeiList = mDao.getPinPaiXiLieFenLeiList();
        SCM05_LesseeTreeEntity mPinPaiXiLieFenLei0 = new SCM05_LesseeTreeEntity();
        mPinPaiXiLieFenLei0.setNodeName(getString(R.string.label_AllBrand));
        mPinPaiXiLieFenLeiList.add(0, mPinPaiXiLieFenLei0);

        mPinLeiList = mDao.getAllCategoryNodeList();
        SCM05_LesseeTreeEntity mPinLei0 = new SCM05_LesseeTreeEntity();
        mPinLei0.setNodeName(getString(R.string.label_allProductCategory));
        mPinLeiList.add(0, mPinLei0);

        mTypeList = mDao.getProductTypeNodeList();
        SCM05_LesseeTreeEntity mType0 = new SCM05_LesseeTreeEntity();
        mType0.setNodeName(getString(R.string.label_allProductType));
        mTypeList.add(0, mType0);

        mStockStatusList = mDao.getProductStockStatusNodeList();
        SCM05_LesseeTreeEntity mStockStatus0 = new SCM05_LesseeTreeEntity();
        mStockStatus0.setNodeName(getString(R.string.label_allProductStatus));
        mStockStatusList.add(0, mStockStatus0);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Every keystroke refilters against the already loaded list; nothing is read from the
        // database again.
        startSearch();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        //do nothing
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        //do nothing
    }

    /**
     * Handles the back and print buttons and the four filter labels. Each label opens its tree
     * popup and, on selection, updates its text and tag and refilters.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.btnLeft)
        {
            onBackPressed();
        }
        else if (id == R.id.btnRight)
        {
            // Printing is only offered when the adapter currently shows at least one row after
            // filtering.
            if (mAdapter.getCount() > 0)
                startPrint();
            else ToastEx.show(R.string.label_no_product);
        }
        else if (id == R.id.txvPinLei)
        {
            if (mPinLeiTree == null)
            {
                // Built from the list that initData prepared, so the placeholder appears as the
                // first node.
                mPinLeiTree = new TreePopupWindow2<>(this, mPinLeiList);
                mPinLeiTree.setOnDismissListener(new PopupWindow.OnDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {

                    }
                });
                mPinLeiTree.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<SCM05_LesseeTreeEntity>()
                {
                    @Override
                    public void onTreeNodeClick(SCM05_LesseeTreeEntity selectedNode)
                    {
                        tvPinLei.setText(selectedNode.getNodeName());
                        // The placeholder has a null key, so its tag is cleared. startSearch then
                        // passes an empty string, which turns this filter off.
                        if (selectedNode.getNodeKey() == null)
                            tvPinLei.setTag(null);
                        else
                            tvPinLei.setTag(ITreeNode2.NodeUtil.getAllNodeKey(selectedNode));
                        // Refilters at once with the new selection together with the other current
                        // filters.
                        startSearch();
                    }
                });
            }
            mPinLeiTree.showAsDropDown(tvPinLei);
        }
        else if (id == R.id.txvPinPaiXiLieFenLei)
        {
            if (mPinPaiXiLieFenLeiTree == null)
            {
                // Same pattern as the category filter, applied to the brand series list.
                mPinPaiXiLieFenLeiTree = new TreePopupWindow2<>(this, mPinPaiXiLieFenLeiList);
                mPinPaiXiLieFenLeiTree.setOnDismissListener(new PopupWindow.OnDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {

                    }
                });
                mPinPaiXiLieFenLeiTree.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<SCM05_LesseeTreeEntity>()
                {
                    @Override
                    public void onTreeNodeClick(SCM05_LesseeTreeEntity selectedNode)
                    {
                        txvPinPaiXiLieFenLei.setText(selectedNode.getNodeName());
                        if (selectedNode.getNodeKey() == null)
                            txvPinPaiXiLieFenLei.setTag(null);
                        else
                            txvPinPaiXiLieFenLei.setTag(ITreeNode2.NodeUtil.getAllNodeKey(selectedNode));
                        startSearch();
                    }
                });
            }
            mPinPaiXiLieFenLeiTree.showAsDropDown(txvPinPaiXiLieFenLei);
        }
        else if (id == R.id.txvType)
        {
            if (mTypeTree == null)
            {
                // Same pattern, applied to the product type list.
                mTypeTree = new TreePopupWindow2<>(this, mTypeList);
                mTypeTree.setOnDismissListener(new PopupWindow.OnDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {

                    }
                });
                mTypeTree.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<SCM05_LesseeTreeEntity>()
                {
                    @Override
                    public void onTreeNodeClick(SCM05_LesseeTreeEntity selectedNode)
                    {
                        tvType.setText(selectedNode.getNodeName());
                        if (selectedNode.getNodeKey() == null)
                            tvType.setTag(null);
                        else
                            tvType.setTag(ITreeNode2.NodeUtil.getAllNodeKey(selectedNode));
                        startSearch();
                    }
                });
            }
            mTypeTree.showAsDropDown(tvType);
        }
        else if (id == R.id.txvStockSatus)
        {
            if (mStockStatusTree == null)
            {
                // Same pattern, applied to the stock status list.
                mStockStatusTree = new TreePopupWindow2<>(this, mStockStatusList);
                mStockStatusTree.setOnDismissListener(new PopupWindow.OnDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {

                    }
                });
                mStockStatusTree.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<SCM05_LesseeTreeEntity>()
                {
                    @Override
                    public void onTreeNodeClick(SCM05_LesseeTreeEntity selectedNode)
                    {
                        tvStockStatus.setText(selectedNode.getNodeName());
                        if (selectedNode.getNodeKey() == null)
                            tvStockStatus.setTag(null);
                        else
                            tvStockStatus.setTag(ITreeNode2.NodeUtil.getAllNodeKey(selectedNode));
                        startSearch();
                    }
                });
            }
            mStockStatusTree.showAsDropDown(tvStockStatus);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Takes the item from the adapter at the tapped position, so it is the filtered row the
        // user sees. Its TID goes to the detail screen as an extra under a literal key.
        final ProductEntity itemValue = (ProductEntity) parent.getAdapter().getItem(position);
        Intent mIntent = new Intent(this, ProductDetailActivity.class);
        mIntent.putExtra("详情主键", itemValue.getTID());
        startActivity(mIntent);
    }

    /**
     * Binds product rows and does the keyword and key filtering for this screen.
     */
    private static class InnerAdapter extends BaseAdapterEx<ProductEntity>
    {
        public InnerAdapter(Context context, int itemLayoutId, List<ProductEntity> items)
        {
            super(context, itemLayoutId, items);
        }

        @Override
        public View getView(int position, @NonNull View convertView, ViewGroup parent, @NonNull ProductEntity itemValue)
        {
            TextView txvSN = convertView.findViewById(R.id.txvSN);
            // position is 0-based, so the first row is shown as 1.
            txvSN.setText(TextUtils.valueOfNoNull(position + 1));
            TextView tv_review_name = convertView.findViewById(R.id.tv_review_name);
            TextView tv_stock_count = convertView.findViewById(R.id.tv_stock_count);
            SpannableStringBuilder proName = new SpannableStringBuilder();

            //判断是不是赠品新加赠品标识
            if ("02".equals(itemValue.getProductTypeKey()))
            {
                // For products with type key "02", a localized label coloured red across its whole
                // length is put in front of the name.
                SpannableString mColoredSqan = new SpannableString(mContext.getString(R.string.label_text_Give));
                mColoredSqan.setSpan(new ForegroundColorSpan(Color.RED), 0, mColoredSqan.toString().length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                proName.append(mColoredSqan);
            }
            SpannableString titleSqan = new SpannableString(itemValue.getProductName());
            proName.append(titleSqan);
            tv_review_name.setText(proName);

            ProductEntity bigPackProductEntity = itemValue.getBigPackProductEntity();
            // When a big-pack product is attached, its count and unit come first. For example, a
            // big count of 3 "box" and a count of 5 "pcs" give "3 box  5 pcs" (two spaces). With
            // no big pack, the text is " 5 pcs" with a leading space.
            String bigCount = "";
            if (bigPackProductEntity != null)
                bigCount = String.format("%s %s ", NumberUtils.getInt(bigPackProductEntity.getCount()), bigPackProductEntity.getProductUnit());
            tv_stock_count.setText(String.format("%s %s %s", bigCount, NumberUtils.getInt(itemValue.getCount()), itemValue.getProductUnit()));

            // The status label's text and look are set from the product's stock status key.
            StockStatusEnum.initTextView(((TextView) convertView.findViewById(R.id.txvStockStatus)), itemValue.getStockSatus());
            return convertView;
        }

        @Override
        protected List<ProductEntity> performFiltering(@NonNull List<ProductEntity> itemsOriginal, CharSequence constraint, Object... filterParams)
        {
            // For a blank constraint, it returns null instead of a list, so none of the checks
            // below are applied.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(constraint))
            {
                return null;
            }
            // The parameters are read by position and must stay in the order that startSearch
            // passes them: search text, category, brand series, type, then stock status keys.
            String strSearch = (String) filterParams[0];
            String strPinLeiKeys = (String) filterParams[1];
            String strPinPaiXiLieKeys = (String) filterParams[2];
            String strTypeKeys = (String) filterParams[3];
            String strStockStatusKeys = (String) filterParams[4];
            // Blankness is worked out once per filter pass rather than once per product.
            boolean isSearchEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(strSearch);
            boolean isPinLeiKeysEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(strPinLeiKeys);
            boolean isPinPaiXiLieKeysEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(strPinPaiXiLieKeys);
            boolean isTypeKeysEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(strTypeKeys);
            boolean isStockStatusKeysEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(strStockStatusKeys);
            List<ProductEntity> foundItems = new ArrayList<>();
            for (ProductEntity itemValue : itemsOriginal)
            {
                if (!isSearchEmpty)
                {//判定关键字
                    // A product matches the keyword if "name spec" or the barcode contains it as a
                    // case-sensitive substring, or if the pinyin matcher accepts the name.
                    String strTemp = TextUtils.valueOfNoNull(itemValue.getProductName()) + " " + TextUtils.valueOfNoNull(itemValue.getSpec());
                    String strBarcode = TextUtils.valueOfNoNull(itemValue.getBarCode());
                    String strPinYin = TextUtils.valueOfNoNull(itemValue.getProductName());
                    if (!strTemp.contains(strSearch) && !strBarcode.contains(strSearch) && !HanziToPinyinUtils.matchKeyWord2PinYin(strPinYin, strSearch, 7))
                        continue;
                }
                // String.contains is used, so a product key matches any substring of the selected
                // key string. For example, key "1" passes against "10". A product with a blank key
                // fails whenever this filter is active.
                if (!isPinLeiKeysEmpty && (TextUtils.isEmptyOrOnlyWhiteSpace(itemValue.getProductCategoryKey()) || !strPinLeiKeys.contains(itemValue.getProductCategoryKey())))
                {
                    continue;
                }
                if (!isPinPaiXiLieKeysEmpty && (TextUtils.isEmptyOrOnlyWhiteSpace(itemValue.getProductBelongKey()) || !strPinPaiXiLieKeys.contains(itemValue.getProductBelongKey())))
                {
                    continue;
                }
                if (!isTypeKeysEmpty && (TextUtils.isEmptyOrOnlyWhiteSpace(itemValue.getProductTypeKey()) || !strTypeKeys.contains(itemValue.getProductTypeKey())))
                {
                    continue;
                }
                if (!isStockStatusKeysEmpty && (TextUtils.isEmptyOrOnlyWhiteSpace(itemValue.getStockSatus()) || !strStockStatusKeys.contains(itemValue.getStockSatus())))
                {
                    continue;
                }

                foundItems.add(itemValue);
            }
            // Every non-blank filter pass shows a toast with the number of products that matched.
            ToastEx.show(String.format(mContext.getString(R.string.label_Info_loaded_data), NumberUtils.getInt(foundItems.size())));
            return foundItems;
        }
    }

    /**
     * Loads the warehouse products in the current sort order, indexes them, and returns the list
     * with pack pairs resolved.
     */
    private List<ProductEntity> getProductEntities()
    {
        ProductEntity.ProductEntityDao productEntityDao = new ProductEntity.ProductEntityDao(this);
        List<ProductEntity> productEntities = productEntityDao.getWarehouseProductList(mCurrentSortType);
        Map<String, ProductEntity> dbProductEntityMap = new HashMap<String, ProductEntity>();
        for (ProductEntity productEntity : productEntities)
            dbProductEntityMap.put(productEntity.getTID() + productEntity.getStockSatus(), productEntity);

        return initBigOrSmallPackProductData(dbProductEntityMap, productEntities) ;
    }

    /**
     * 按大小包装关系把小产品与对应的大产品关联起来
     */
    private List<ProductEntity> initBigOrSmallPackProductData(Map<String, ProductEntity> dbProductEntityMap, List<ProductEntity> productEntities) {

        //判断大小包装的规则。 如果自己不是SKU而且自己又不是已存在的小产品（以小产品ID为Key保存），那么自己就是孤立的大包装产品。
        Map<String, RS06_ProductConvertEntity> smallProductIdToRS06_ProductConvertDBMap = new RS06_ProductConvertEntity.DAO(this).getAllProductConvertsWithSmallPid();
        // Both conversion maps are looked up by the current product's TID, one through its
        // small-pack rule and one through its big-pack rule. The id map is filled before this
        // loop, so matches are found whatever order the products come in.
        Map<String, RS06_ProductConvertEntity> bigProductIdToRS06_ProductConvertDBMap = new RS06_ProductConvertEntity.DAO(this).getAllProductConvertsWithBigPid();
        // Output keeps input order, except that a big-pack product is left out when its small
        // product is in the same status: it is then shown attached to that small product.
        List<ProductEntity> retornList = new ArrayList<ProductEntity>();
        for (ProductEntity productEntity : productEntities) {
            //是否大小包装规则中的小产品？
            RS06_ProductConvertEntity rs06_productConvertEntity1 = smallProductIdToRS06_ProductConvertDBMap.get(productEntity.getTID());
            // No rule names this product as a small pack. It is kept as it is if its TID equals
            // its SKU or if no rule names it as a big pack.
            if (rs06_productConvertEntity1 == null) {
                //判断自己是SKU还是大产品
                if (productEntity.getTID().equals(productEntity.getSKU())) {
                    //SKU
                    retornList.add(productEntity);

                } else {
                    RS06_ProductConvertEntity rs06_productConvertEntity2 = bigProductIdToRS06_ProductConvertDBMap.get(productEntity.getTID());
                    if (rs06_productConvertEntity2 == null) {
                        //不是大小包装规则中的产品
                        retornList.add(productEntity);

                    } else {
                        // The big pack's small product is missing in this stock status. A sellable
                        // small product is fetched by id so that the big pack can still be shown
                        // under it.
                        if (dbProductEntityMap.get(rs06_productConvertEntity2.getSamllPackProductID()+productEntity.getStockSatus()) == null) {
                            ProductEntity smallProductEntity = new ProductEntity.ProductEntityDao(this).getFakeCouldSellProductById(rs06_productConvertEntity2.getSamllPackProductID());
                            //如果数据库里没有这个小产品(可能是没有分配给当前负责的这个客户),那么直接只显示这个大包装产品
                            if(smallProductEntity==null)
                            {
                                LogEx.w("尝试获取虚假的小产品数据失败则直接只显示大包装产品（一般是因为小产品没有分配给此客户）", "小产品ID为："
                                        , rs06_productConvertEntity2.getSamllPackProductID());
                                // No small product was found, so the big-pack product is listed on
                                // its own.
                                retornList.add(productEntity);
                                continue;
                            }
                            // The stock status is copied from the big pack so the fetched small
                            // row falls into the same status filter and print status.
                            smallProductEntity.setBigPackProductEntity(productEntity);//设置小对应的大产品
                            smallProductEntity.setProductConvertEntity(rs06_productConvertEntity2);
                            smallProductEntity.setStockSatus(productEntity.getStockSatus());
                            retornList.add(smallProductEntity);
                        }
                    }
                }
            } else {
                //是小产品
                if (!productEntity.getTID().equals(productEntity.getSKU())) {
                    // Only logs when a small product's TID differs from its SKU; the product is
                    // still listed below.
                    LogEx.w(getClass().getSimpleName(), "大小包装关系异常! 自己不是SKU,但是却又是别人的小产品!", productEntity, rs06_productConvertEntity1);
                }
                // Added before the big-pack lookup, so it is listed even when no matching big pack
                // exists in the same status.
                retornList.add(productEntity);

                //尝试获取并设置大产品
                ProductEntity bigProductEntity = dbProductEntityMap.get(rs06_productConvertEntity1.getBigPackProductID()+productEntity.getStockSatus());
                // A big pack in a different stock status is not attached, because the lookup key
                // includes this product's status.
                if (bigProductEntity == null)
                    continue;
                //本产品就是这个大产品下面的小产品
                productEntity.setProductConvertEntity(rs06_productConvertEntity1);
                productEntity.setBigPackProductEntity(bigProductEntity);//设置小对应的大产品
            }

        }
        // Products that were already listed had their big-pack product and conversion set on the
        // same object in place.
        return retornList;
    }


    /**
     * 开始打印
     */
    private void startPrint()
    {
        // Guards against an empty adapter list with a toast and returns before anything is
        // queried.
        if (mAdapter.getItems() == null || mAdapter.getItems().isEmpty()) {
            ToastEx.showLong(TextUtils.getString(R.string.p1417));
            return;
        }
        // Maps stock status keys to the text printed for each row.
        final Map<String, String> mStockStatuMap = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys));
        VehicleInventoryPrintTemplate vids = new VehicleInventoryPrintTemplate(this);

        // The maker and the operator are both set to the person from the last login.
        vids.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        vids.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        vids.setOptDateTime(VSfaInnerClock.getCurrentDate());
        vids.setVehicleNumber(MS09_VehicleEntity.DAO.getVehicleNumber());

        VehicleInventoryPrintTemplate.Product product = null;
        List<VehicleInventoryPrintTemplate.Product> products = new ArrayList<VehicleInventoryPrintTemplate.Product>();
        // Only the rows currently shown after filtering are printed, in their displayed order.
        for (ProductEntity productEntity : mAdapter.getItems())
        {
            product = new VehicleInventoryPrintTemplate.Product();
            String productName = productEntity.getProductName();
            product.setName(productName);
            product.StockSatus = mStockStatuMap.get(productEntity.getStockSatus());
            product.Unit = productEntity.getProductUnit();
            product.Count = NumberUtils.getInt(productEntity.getCount());
            // A row whose count comes out as 0 is dropped. Its big-pack part below can still take
            // its place.
            if(Utils.obj2int(product.Count, 0) == 0) product = null;
            VehicleInventoryPrintTemplate.Product bigProduct = null;
            ProductEntity bigPackProductEntity = productEntity.getBigPackProductEntity();
            if (bigPackProductEntity != null) {
                bigProduct = new VehicleInventoryPrintTemplate.Product();
                // The big-pack row uses the small product's name and status but the big pack's
                // unit and count.
                bigProduct.Count = NumberUtils.getInt(bigPackProductEntity.getCount());
                bigProduct.setName(productName);
                bigProduct.StockSatus = mStockStatuMap.get(productEntity.getStockSatus());
                bigProduct.Unit = bigPackProductEntity.getProductUnit();

                if(Utils.obj2int(bigProduct.Count, 0) == 0) bigProduct = null;
                // If the small row was dropped, the big-pack row becomes the printed row. For
                // example, small 0 and big 2 prints "2" in the big unit. Otherwise the big row is
                // attached to the small row.
                if(product == null) product = bigProduct;
                else product.BigProduct = bigProduct;
            }
            // When both counts are 0, the product is left out of the printout.
            if(product != null) products.add(product);
        }
        vids.setProductList(products);
        // Lets the user choose to print or share before the print runs.
        vids.printNowAfterShowSelectPrintOrShareDialog(this);
    }

    /**
     * Reloads the full list from the database and then applies the current filters again.
     */
    private void refresh()
    {
        if (mAdapter == null)
        {
            // Created with no items on first use. Later calls reuse the same adapter and only swap
            // its original items.
            mAdapter = new InnerAdapter(this, R.layout.vehicle_stock_item, null);
            productEntityListView.setAdapter(mAdapter);
        }
        // Replaces the unfiltered source list with fresh database data in the current sort order.
        mAdapter.setOriginalItems(getProductEntities());
        // Without this call the new data would not be filtered by the keyword and filter
        // selections already chosen.
        startSearch();
    }

    private void startSearch()
    {
        // Does nothing before onCreate has found the search box or before the first refresh has
        // created the adapter.
        if (edtSearch == null || mAdapter == null)
        {
            return;
        }
        // Leading and trailing spaces are trimmed, so a search made only of spaces counts as
        // blank.
        String strSearch = edtSearch.getText().toString().trim();
        // A null tag becomes a string through valueOfNoNull. For the placeholder this leads to a
        // blank key string, which turns the filter off.
        String strPinLeiKeys = TextUtils.valueOfNoNull(tvPinLei.getTag());
        String strPinPaiXiLieFenLeiKeys = TextUtils.valueOfNoNull(txvPinPaiXiLieFenLei.getTag());
        String strTypeKeys = TextUtils.valueOfNoNull(tvType.getTag());
        String strStockStatusKeys = TextUtils.valueOfNoNull(tvStockStatus.getTag());
        // The argument order must match the filterParams indexes read in performFiltering.
        mAdapter.filter(strSearch, strPinLeiKeys, strPinPaiXiLieFenLeiKeys, strTypeKeys, strStockStatusKeys);
    }

    @Override
    public void onDownloadFaild() {
        // The list is reloaded from local data even when the download fails.
        refresh();
    }

    @Override
    public void onDownloadSuccess() {
        // Reloads the list so it shows the data just downloaded.
        refresh();
    }
}
