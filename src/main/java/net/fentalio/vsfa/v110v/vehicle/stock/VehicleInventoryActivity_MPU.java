/*
 * Lists the stock loaded on the vehicle and lets the user narrow it by search text and four
 * tree-picked filters (category, brand series, product type, stock status), re-sort it, view
 * per-unit totals and print it. onCreate loads the filter trees and wires the views. It then
 * either refreshes at once or first runs a delivery download, whose success and failure callbacks
 * both refresh. refresh loads the original rows into InnerAdapter and calls startSearch, which
 * reads the search text and the tag of each filter label and passes them to the adapter's filter.
 * The activity and the adapter share one ProductTotalInfoHelper: the adapter fills it while
 * filtering, and the activity clears it on refresh and shows its totals.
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
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity;
import net.fentalio.vsfa.v003v.component.BasePopupWindow4Tree;
import net.fentalio.vsfa.v003v.component.ITreeNode2;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v003v.component.TreePopupWindow2;
import net.fentalio.vsfa.v007v.print.VehicleInventoryPrintTemplate;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v040v.review.ProductDetailActivity;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;

public class VehicleInventoryActivity_MPU extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher, DownDeliveryDialog.OnDownloadListener {

    /**
     * Each tree popup is built the first time its label is clicked in onClick and is reused after
     * that.
     */
    private TreePopupWindow2<SCM05_LesseeTreeEntity> mPinPaiXiLieFenLeiTree;
    /**
     * Filter labels. Each tag holds the key string of the picked node, or null for the leading
     * "all" entry, and startSearch reads these tags as the filter keys.
     */
    private TextView tvStockStatus, tvPinLei, txvPinPaiXiLieFenLei, tvType;
    private TreePopupWindow2<SCM05_LesseeTreeEntity> mStockStatusTree;
    private TreePopupWindow2<SCM05_LesseeTreeEntity> mPinLeiTree;
    private TreePopupWindow2<SCM05_LesseeTreeEntity> mTypeTree;
    /**
     * Node lists for the four popups. initData puts an "all" entry with no node key at index 0 of
     * each list, and onCreate uses that entry as the label's starting text.
     */
    private List<SCM05_LesseeTreeEntity> mPinPaiXiLieFenLeiList;
    private List<SCM05_LesseeTreeEntity> mStockStatusList;
    private List<SCM05_LesseeTreeEntity> mPinLeiList;
    private List<SCM05_LesseeTreeEntity> mTypeList;
    private InnerAdapter mAdapter;
    private EditText edtSearch;
    private ListView productEntityListView;

    /**
     * The same instance is handed to InnerAdapter. The adapter adds counts to it in
     * performFiltering, and this activity clears it in refresh and shows its totals in the bar.
     */
    protected final ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();

    /**
     * After a toast, returns false when a customer visit is still open or data is still waiting
     * for upload, and the caller then refreshes from local data at once. Otherwise it opens the
     * delivery download dialog, whose callbacks on this activity do the refresh, so the list loads
     * on both paths.
     */
    private boolean checkIsOk() {
        if(VSfaConfig.isHadVisitingCustomer()){
            ToastEx.makeTextAndShowLong(getString(R.string.label_info_Had_unfinish_task));
            return false;
        }
        if(VSfaConfig.hasUnUploadedDataTask()){
            ToastEx.makeTextAndShowLong(getString(R.string.label_info_Had_unsync_data));
            return false;
        }
        new DownDeliveryDialog(this, this).show();
        ToastEx.show(getString(R.string.label_Refresh_delivery_data));
        return true;
    }

    @Override
    public void onDownloadSuccess() {
        // Success and failure both reload the list, so the screen always shows the local data left
        // after the attempt.
        refresh();
    }

    @Override
    public void onDownloadFaild() {
        refresh();
    }

    /**
     * Must run before the label setup in onCreate, which reads index 0 of every list built here.
     */
    private void initData() {
        SCM05_LesseeTreeEntity.Dao dao = new SCM05_LesseeTreeEntity.Dao(this);
        //加载所有品牌系列分类
        mPinPaiXiLieFenLeiList = dao.getPinPaiXiLieFenLeiList();
        // This "all" entry gets only a name and no node key, so picking it sets the label tag to
        // null and removes the brand restriction from the search.
        SCM05_LesseeTreeEntity entity_all_pinpaixiliefenlei = new SCM05_LesseeTreeEntity();
        entity_all_pinpaixiliefenlei.setNodeName(getString(R.string.label_AllBrand));
        mPinPaiXiLieFenLeiList.add(0, entity_all_pinpaixiliefenlei);
        //加载所有品类
        mPinLeiList = dao.getAllCategoryNodeList();
        SCM05_LesseeTreeEntity entity_all_pinlei = new SCM05_LesseeTreeEntity();
        entity_all_pinlei.setNodeName(getString(R.string.label_allProductCategory));
        mPinLeiList.add(0, entity_all_pinlei);
        //加载所有产品类型
        mTypeList = dao.getProductTypeNodeList();
        //添加一个 "全部产品类型" 默认选项
        SCM05_LesseeTreeEntity entity_all_type = new SCM05_LesseeTreeEntity();
        entity_all_type.setNodeName(getString(R.string.label_allProductType));
        mTypeList.add(0, entity_all_type);
        //加载所有库存状态
        mStockStatusList = dao.getProductStockStatusNodeList();
        //添加一个 "全部产品状态" 默认选项
        SCM05_LesseeTreeEntity entity_all_stock_status = new SCM05_LesseeTreeEntity();
        entity_all_stock_status.setNodeName(getString(R.string.label_allProductStatus));
        mStockStatusList.add(0, entity_all_stock_status);
    }

    //region initView_TongJiBar
    protected void initView_TongJiBar() {
        // Makes the totals bar visible; tapping it flips the detail panel open or closed.
        getView(R.id.bottomLine).setVisibility(View.VISIBLE);
        getView(R.id.linearLayoutTongJi).setVisibility(View.VISIBLE);
        getView(R.id.linearLayoutTongJi).setOnClickListener(v -> initView_TongJiBar_toggleTotalCountDetail());
    }

    /**
     * Whether the panel is open is kept as a marker tag on txvTotalCount. A missing tag means
     * closed, so this opens the panel and flips the arrow icon; otherwise it clears the tag and
     * closes the panel.
     */
    protected void initView_TongJiBar_toggleTotalCountDetail() {
        if(!"显示中".equals(getTextView(R.id.txvTotalCount).getTag())){
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_down, 0);
            // The helper gets this same toggle as its close callback, so closing from inside the
            // panel also resets the tag and the icon.
            mTotalInfo.showTotalCountDetailView(mActivity, getView(R.id.bottomLine), getView(R.id.items_separator_line),
                    VehicleInventoryActivity_MPU.this::initView_TongJiBar_toggleTotalCountDetail);
        }else{
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_up, 0);
            mTotalInfo.hideTotalCountDetailView();
        }
    }
    //endregion

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.btnLeft) {
            onBackPressed();
        } else if (vId == R.id.btnRight) {//打印清单
            // Printing needs at least one visible row after filtering; with none, only a toast is
            // shown.
            if (0 < mAdapter.getCount()) {
                startPrint();
            } else {
                ToastEx.show(R.string.label_no_product);
            }
        } else if (vId == R.id.txvPinLei) {//品类
            // The four branches below follow one pattern: build the popup once, then on a node
            // click put the node name on the label, put the node's key string in the label tag
            // (null when the node has no key), and filter again.
            if (mPinLeiTree == null) {
                mPinLeiTree = new TreePopupWindow2<SCM05_LesseeTreeEntity>(this, mPinLeiList);
                mPinLeiTree.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                mPinLeiTree.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<SCM05_LesseeTreeEntity>() {
                    @Override
                    public void onTreeNodeClick(SCM05_LesseeTreeEntity data) {
                        TextView txvResult = tvPinLei;
                        txvResult.setText(data.getNodeName());
                        String ntNodeKey;
                        // The "all" entries from initData have no node key, so they give a null
                        // tag, which startSearch treats as no filter.
                        ntNodeKey = data.getNodeKey() == null ? null : ITreeNode2.NodeUtil.getAllNodeKey(data);
                        txvResult.setTag(ntNodeKey);
                        VehicleInventoryActivity_MPU.this.startSearch();
                    }
                });
            }
            mPinLeiTree.showAsDropDown(tvPinLei);
        } else if (vId == R.id.txvPinPaiXiLieFenLei) {//品牌系列分类
            if (mPinPaiXiLieFenLeiTree == null) {
                mPinPaiXiLieFenLeiTree = new TreePopupWindow2<SCM05_LesseeTreeEntity>(this, mPinPaiXiLieFenLeiList);
                mPinPaiXiLieFenLeiTree.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                mPinPaiXiLieFenLeiTree.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<SCM05_LesseeTreeEntity>() {
                    @Override
                    public void onTreeNodeClick(SCM05_LesseeTreeEntity data) {
                        TextView txvResult = txvPinPaiXiLieFenLei;
                        txvResult.setText(data.getNodeName());
                        String ntNodeKey;
                        ntNodeKey = data.getNodeKey() == null ? null : ITreeNode2.NodeUtil.getAllNodeKey(data);
                        txvResult.setTag(ntNodeKey);
                        VehicleInventoryActivity_MPU.this.startSearch();
                    }
                });
            }
            mPinPaiXiLieFenLeiTree.showAsDropDown(txvPinPaiXiLieFenLei);
        } else if (vId == R.id.txvType) {//类型
            if (mTypeTree == null) {
                mTypeTree = new TreePopupWindow2<SCM05_LesseeTreeEntity>(this, mTypeList);
                mTypeTree.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                mTypeTree.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<SCM05_LesseeTreeEntity>() {
                    @Override
                    public void onTreeNodeClick(SCM05_LesseeTreeEntity data) {
                        TextView txvResult = tvType;
                        txvResult.setText(data.getNodeName());
                        String ntNodeKey;
                        ntNodeKey = data.getNodeKey() == null ? null : ITreeNode2.NodeUtil.getAllNodeKey(data);
                        txvResult.setTag(ntNodeKey);
                        VehicleInventoryActivity_MPU.this.startSearch();
                    }
                });
            }
            mTypeTree.showAsDropDown(tvType);
        } else if (vId == R.id.txvStockSatus) {//状态
            if (mStockStatusTree == null) {
                mStockStatusTree = new TreePopupWindow2<SCM05_LesseeTreeEntity>(this, mStockStatusList);
                mStockStatusTree.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                mStockStatusTree.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<SCM05_LesseeTreeEntity>() {
                    @Override
                    public void onTreeNodeClick(SCM05_LesseeTreeEntity data) {
                        TextView txvResult = tvStockStatus;
                        txvResult.setText(data.getNodeName());
                        String ntNodeKey;
                        ntNodeKey = data.getNodeKey() == null ? null : ITreeNode2.NodeUtil.getAllNodeKey(data);
                        txvResult.setTag(ntNodeKey);
                        VehicleInventoryActivity_MPU.this.startSearch();
                    }
                });
            }
            mStockStatusTree.showAsDropDown(tvStockStatus);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initData runs before setContentView because the label setup further down reads the lists
        // it builds.
        super.onCreate(savedInstanceState);
        //初始化数据
        initData();

        setContentView(R.layout.stock_vehicle_inventory);
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_vehicleinventory);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_Print_inventory);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        edtSearch = (EditText) findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(this);
        edtSearch.setHint(R.string.info_scanorinputecodebar);

        getImageButton(R.id.imgBtnFiltrate).setVisibility(View.GONE);
        getImageButton(R.id.imgBtnMap).setVisibility(View.VISIBLE);
        getImageButton(R.id.imgBtnMap).setImageResource(R.drawable.ic_sort);
        // The sort button offers three orders. The current choice comes from the button tag, or on
        // the first open from the saved sort key. Choices are compared only by key.
        getImageButton(R.id.imgBtnMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showSingleChoiceListDialog(mActivity, TextUtils.getString(R.string.info_select_sort_type),
                        Arrays.asList(
                                SortTypeHelper.SORT_BY_DEFAULT,
                                SortTypeHelper.SORT_BY_NAME,
                                SortTypeHelper.SORT_BY_STOCK_STATUS),
                        v.getTag() == null
                                ? new KeyValueEntity(VSfaConfig.getSortTypeKey4VehicleInventory(), "")
                                : (KeyValueEntity)v.getTag(),
                        (left, right) -> left.getKey().equals(right.getKey()),
                        (sortType) -> {
                            // A cancelled dialog gives null and changes nothing. A real choice is
                            // kept on the button, saved in config and applied by refresh, which
                            // reloads the rows in that order.
                            if(sortType == null) {return;}
                            v.setTag(sortType);
                            VSfaConfig.setSortTypeKey4VehicleInventory(sortType.getKey());
                            refresh();
                        });
            }
        });
        //初始化品类赛选按钮
        tvPinLei = (TextView) findViewById(R.id.txvPinLei);
        // Each label starts on its "all" entry and has no tag, so the first search applies no
        // category, brand, type or status filter.
        tvPinLei.setText(mPinLeiList.get(0).getNodeName());
        tvPinLei.setOnClickListener(new OnNoRepeatClickListener(this));
        //初始化品牌系列赛选按钮
        txvPinPaiXiLieFenLei = (TextView) findViewById(R.id.txvPinPaiXiLieFenLei);
        txvPinPaiXiLieFenLei.setText(mPinPaiXiLieFenLeiList.get(0).getNodeName());
        txvPinPaiXiLieFenLei.setOnClickListener(new OnNoRepeatClickListener(this));
        //初始化类型赛选按钮
        tvType = (TextView) findViewById(R.id.txvType);
        tvType.setText(mTypeList.get(0).getNodeName());
        tvType.setOnClickListener(new OnNoRepeatClickListener(this));
        //初始化库存状态赛选按钮
        tvStockStatus = (TextView) findViewById(R.id.txvStockSatus);
        tvStockStatus.setText(mStockStatusList.get(0).getNodeName());
        tvStockStatus.setOnClickListener(new OnNoRepeatClickListener(this));

        productEntityListView = (ListView) findViewById(R.id.listView);
        productEntityListView.setOnItemClickListener(this);
        initView_TongJiBar();

        // refresh runs here only when checkIsOk returned false; on the other path the download
        // callbacks call it.
        if(!checkIsOk()){
            refresh();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the detail screen for the tapped row, passing its SKU as the key.
        ProductSKUStockEntity entity = (ProductSKUStockEntity) parent.getAdapter().getItem(position);
        Intent itemIntent = new Intent(this, ProductDetailActivity.class);
        itemIntent.putExtra("详情主键", entity.getSKU());
        startActivity(itemIntent);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every text change filters again; startSearch does nothing until the adapter exists,
        // which covers edits made before the first refresh.
        startSearch();
    }


    /**
     * Loads the original rows for the saved sort order and applies the current search and filters
     * to them.
     */
    private void refresh() {
        if (mAdapter == null) {
            // The adapter and its count map are created only on the first call; later refreshes
            // reuse that same map and only reload the rows.
            mAdapter = new InnerAdapter(this, mTotalInfo, ProductSKUStockEntity.Dao.getSkuStatusUPidAndCountMapInVehicle());
            // After each filter pass, the total label shows the per-unit totals that
            // performFiltering has just built.
            mAdapter.setFilterListener((filtedCount)->{
                getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
            });
            productEntityListView.setAdapter(mAdapter);
        }
        // Totals are reset before the reload so counts from the previous row set are not added
        // again.
        mTotalInfo.clear();
        mAdapter.setOriginalItems(
                new ArrayList<>(ProductSKUStockEntity.Dao.getSkuStatusAndEtityMapInVehicleWithAllType(VSfaConfig.getSortTypeKey4VehicleInventory()).values()));
        startSearch();
    }

    private void startPrint() {
        mAdapter.startPrint();
    }

    private void startSearch() {
        // Can be reached from the text watcher or a tree click before refresh has created the
        // adapter, so it leaves early then.
        if (edtSearch == null || mAdapter == null) {
            return;
        }
        String searchKey = edtSearch.getText().toString().trim();
        //品类
        String pinLeiKey = TextUtils.valueOfNoNull(tvPinLei.getTag());
        //品类-品牌
        String pinPaiKey = TextUtils.valueOfNoNull(txvPinPaiXiLieFenLei.getTag());
        //品类-类型
        String typeKey = TextUtils.valueOfNoNull(tvType.getTag());
        //品类-状态
        String statusKey = TextUtils.valueOfNoNull(tvStockStatus.getTag());
        // Five values in a fixed order: search text, category, brand, type, status.
        // performFiltering reads its params by these positions.
        mAdapter.filter(searchKey, pinLeiKey, pinPaiKey, typeKey, statusKey);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Binds stock rows to vehicle_stock_item, filters them, adds up per-unit totals and builds the
     * print list. Each row is one SKU in one stock status, and its counts come from a map of SKU,
     * status and product ID.
     */
    private static class InnerAdapter extends BaseAdapterEx<ProductSKUStockEntity> {
        /**
         * Unit lists cached per SKU for the adapter's lifetime, so getView, filtering and printing
         * query the database at most once per SKU when the query returns a list.
         */
        private final Map<String, List<ProductUnitEntity>> mSKUAndUnitListMap = new HashMap<>();
        /**
         * Keys are SKU + stock status + product ID joined with no separator; for example SKU "A1",
         * status "01" and product "P9" give "A101P9".
         */
        private final Map<String, Integer> mSKUStatusUPidAndCountMapInVehicle;
        /**
         * Stock status key to display name, loaded once in the constructor and used only for the
         * printed status column.
         */
        private final Map<String, String> mStatusKeyAndNameMap;
        private final ProductTotalInfoHelper mTotalInfo;

        public InnerAdapter(Context context, ProductTotalInfoHelper totalInfo, Map<String, Integer> skuStatusUPidAndCountMapInVehicle) {
            super(context, R.layout.vehicle_stock_item);
            mTotalInfo = totalInfo;
            mSKUStatusUPidAndCountMapInVehicle = skuStatusUPidAndCountMapInVehicle;
            mStatusKeyAndNameMap = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys));

        }

        /**
         * Returns the cached unit list, or loads it from the unit DAO and stores it under the SKU.
         */
        private List<ProductUnitEntity> getUnitList(String sku){
            List<ProductUnitEntity> productUnitList = mSKUAndUnitListMap.get(sku);
            if(productUnitList != null) return  productUnitList;

            productUnitList = new ProductUnitEntity.Dao().getUnitList(sku);
            mSKUAndUnitListMap.put(sku, productUnitList);
            return productUnitList;
        }

        @Override
        public View getView(int position, @NonNull View convertView, ViewGroup parent, @NonNull ProductSKUStockEntity data) {
            //序号
            TextView txSKUSN = (TextView) convertView.findViewById(R.id.txvSN);
            // Serial number starts at 1, so position 0 shows "1".
            txSKUSN.setText(TextUtils.valueOfNoNull(position + 1));
            //名称
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_review_name);
            SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder();
            // Rows whose product type key is "02" get the label_text_Give text in red in front of
            // the SKU name.
            if("02".equals(data.getProductTypeKey())) {
                SpannableString giveStringSpan = new SpannableString(mContext.getString(R.string.label_text_Give));
                giveStringSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, giveStringSpan.toString().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.append(giveStringSpan);
            }
            spannableStringBuilder.append(new SpannableString(data.getSKUName()));
            tvName.setText(spannableStringBuilder);
            //数量
            int count;
            StringBuilder stockCountStr = new StringBuilder();
            List<ProductUnitEntity> unitList = getUnitList( data.getSKU());
            for(ProductUnitEntity productUnit : unitList){
                // A missing map entry counts as 0, so every unit of the SKU is shown even when
                // nothing is stocked in it.
                count = Utils.obj2int(mSKUStatusUPidAndCountMapInVehicle.get(productUnit.getSKU() + data.getStockStatus()+productUnit.getProductID()), 0);

                // Each unit adds two spaces, the count and the unit name; counts 3 and 0 for units
                // "box" and "bottle" give "  3 box  0 bottle".
                stockCountStr.append(String.format("  %s %s", count, productUnit.getUnit()));
            }
            TextView txvStockCount = (TextView) convertView.findViewById(R.id.tv_stock_count);
            txvStockCount.setText(stockCountStr);
            //状态
            TextView txvStatus = (TextView) convertView.findViewById(R.id.txvStockStatus);
            // The status text comes from getStockStatusKey, while the counts above are looked up
            // with getStockStatus.
            StockStatusEnum.initTextView(txvStatus, data.getStockStatusKey());
            return convertView;
        }



        @Override
        protected List<ProductSKUStockEntity> performFiltering(
                @NonNull List<ProductSKUStockEntity> origin,
                CharSequence constraint, Object... params) {

            // With an empty or blank constraint it returns null at once, builds no list and leaves
            // the totals untouched.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(constraint)) {
                return null;
            }

            // Read in the same order as the arguments startSearch gives to filter.
            String nameKey = (String) params[0];
            String categoryKey = (String) params[1];
            String brandKey = (String) params[2];
            String typeKey = (String) params[3];
            String statusKey = (String) params[4];

            boolean nameSearchEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(nameKey),
                    categorySearchEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(categoryKey),
                    brandSearchEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(brandKey),
                    typeSearchEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(typeKey),
                    statusSearchEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(statusKey);
            // SKUs matched by the name search through the SKU DAO; a row whose SKU is in this list
            // skips every other filter.
            List<String> searchSkuList = nameSearchEmpty ? new ArrayList<>() : ProductSKUEntity.Dao.getMatchedSKUList(nameKey);

            // Totals are rebuilt on every pass, and the filter listener set in refresh shows them
            // afterwards.
            mTotalInfo.clear();
            ArrayList<ProductSKUStockEntity> res = new ArrayList<>();
            // Counts are added before any filter check, so the totals cover every original row
            // with a positive count, not only the rows that end up in the result.
            for (ProductSKUStockEntity item : origin) {
                List<ProductUnitEntity> unitList = getUnitList(item.getSKU());
                Integer count;
                for(ProductUnitEntity productUnitEntity : unitList){
                    count = mSKUStatusUPidAndCountMapInVehicle.get(productUnitEntity.getSKU()+item.getStockStatus()+productUnitEntity.getProductID());
                    if(count != null && count > 0){
                        mTotalInfo.addCountByProductBelongKeyAndUnitName(
                                productUnitEntity.getProductBelongKey(),
                                productUnitEntity.getUnit(), count, null);
                    }
                }

                // A row outside the SKU match list stays only if its name contains the text or
                // matches it by pinyin. It then still has to pass the four key filters below.
                if (!nameSearchEmpty) {
                    if (!searchSkuList.contains(item.getSKU())) {
                        if (!TextUtils.valueOfNoNull(item.getSKUName()).contains(nameKey) &&
                                !HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(item.getSKUName()), nameKey, 7)) {
                            continue;
                        }
                    }else{
                        res.add(item);
                        continue;
                    }
                }
                // Each set key filter needs a non-blank item key that occurs as a substring of the
                // label tag string; blank filters let every row through.
                if (
                        (categorySearchEmpty ||
                                !TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductCategoryKey()) && categoryKey.contains(item.getProductCategoryKey())) &&
                        (brandSearchEmpty ||
                                !TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductBelongKey()) && brandKey.contains(item.getProductBelongKey())) &&
                        (typeSearchEmpty ||
                                !TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductTypeKey()) && typeKey.contains(item.getProductTypeKey())) &&
                                (
                                        statusSearchEmpty
                                                ||
                                         (!TextUtils.isEmptyOrOnlyWhiteSpace(item.getStockStatus())
                                                 && statusKey.contains(item.getStockStatus())))
                ) {
                    res.add(item);
                }
            }
            // Shows how many rows the pass kept.
            ToastEx.show(String.format(mContext.getString(R.string.label_Info_loaded_data), NumberUtils.getInt(res.size())));
            return res;
        }

        /**
         * Prints the inventory with the logged-in person as maker and operator, the inner clock's
         * date and the vehicle number. With a totals helper it prints those totals; otherwise it
         * prints one line per row and unit.
         */
        public final void startPrint(@Nullable ProductTotalInfoHelper totalInfo) {
            VehicleInventoryPrintTemplate template = new VehicleInventoryPrintTemplate(mContext);
            template.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            template.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            template.setOptDateTime(VSfaInnerClock.getCurrentDate());
            template.setVehicleNumber(MS09_VehicleEntity.DAO.getVehicleNumber());

            if(totalInfo != null) {
                template.setTotalInfo(totalInfo);
            } else {
                List<VehicleInventoryPrintTemplate.Product> printProductList = new ArrayList<>();
                for (ProductSKUStockEntity entity : getItems()) {
                    List<ProductUnitEntity> unitList = getUnitList(entity.getSKU());
                    VehicleInventoryPrintTemplate.Product printProduct;
                    for (ProductUnitEntity unit : unitList) {
                        printProduct = new VehicleInventoryPrintTemplate.Product();
                        printProduct.setName(unit.getProductName());
                        // Status names come from the map loaded in the constructor; a status key
                        // missing from it gives a null name.
                        printProduct.StockSatus = mStatusKeyAndNameMap.get(entity.getStockStatus());
                        printProduct.Unit = unit.getUnit();
                        printProduct.Count = NumberUtils.getInt(mSKUStatusUPidAndCountMapInVehicle.get(unit.getSKU()+entity.getStockStatus()+unit.getProductID()));
                        // Lines whose count resolves to 0 are dropped, so the printout lists only
                        // stocked units.
                        if(Utils.obj2int(printProduct.Count, 0) == 0){
                            printProduct = null;
                        }
                        if (printProduct != null) {
                            printProductList.add(printProduct);
                        }
                    }
                }
                template.setProductList(printProductList);
            }
            template.printNowAfterShowSelectPrintOrShareDialog(mContext);
        }

        /**
         * Refuses with a toast when there are no rows; otherwise the helper's print menu calls the
         * other startPrint with the totals helper it hands back.
         */
        public void  startPrint(){
            if(getItems() == null || getItems().isEmpty()) {
                ToastEx.showLong(TextUtils.getString(R.string.p1417));
                return;
            }
            mTotalInfo.showPrintMenu(mContext, (ProductTotalInfoHelper totalInfo) -> {
                startPrint(totalInfo);
            });
        }
    }
}
