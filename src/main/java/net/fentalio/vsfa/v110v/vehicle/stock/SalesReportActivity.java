/*
 * Builds a sales-volume report for one customer and sends it to the server. The screen opens the
 * customer picker at once. The user then adds products by typing in a search box, scanning a code
 * or opening a product picker; each pick is a key made of the product SKU followed by a
 * two-character stock status key. The activity keeps one flat list of report rows, one per SKU,
 * status and use type, and the inner adapter shows that same list as a two-level tree: a root per
 * SKU plus status and a child per use type. Edits in the rows write straight into the row objects,
 * and the submit button sends the whole list as JSON.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.add.ProductEntity;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog;

public class SalesReportActivity extends VSfaBaseActivity2 {
    /**
     * Request code for the customer picker; its result fills mCustomerId and mCustomerName.
     */
    private static final int INTENT_SELECT_CUSTOMER = 30000;
    /**
     * Request code passed to the scan helper; the scanned text ends up in the search box.
     */
    private static final int INTENT_BAR_CODE_NUM = 20000;

    /**
     * Server action name that the submit request is sent to.
     */
    private static final String ACTION_REPORT_CUSTOMER_STOCK_PRODUCT ="Sales.ReportSalesVolume.CreateSalesVolume";
    /**
     * Set only from the customer picker result; submission is refused while this or the name is
     * empty or blank.
     */
    private String mCustomerId;
    private String mCustomerName;

    /**
     * Flat list of report rows, one per SKU, stock status and use type. The adapter holds this
     * same list object, so rows added or removed here show up after its refresh.
     */
    private final ArrayList<ReportStockProduct> mReportStockProducts = new ArrayList<>();
    /**
     * SKU to product entity lookup, loaded from the local product table; addProduct resolves a
     * picked SKU through it, and the search list is built from its values.
     */
    private final Map<String, ProductEntity> mProductSkuAndProductEntityMap = new HashMap<>();
    private SearchResultAdapter mSearchResultAdapter;

    @Override
    protected void initData() {
        mProductSkuAndProductEntityMap.putAll(new ProductEntity.Dao(this).getAllSkuAndProductEntityMap());
    }

    @Override
    protected void initView() {
        setContentView(R.layout.report_product_activity);

        initView_TitleBar();
        initView_SearchBar();

        getTextView(R.id.tvCustomerName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(mContext,SelectReportCustomerListActivity.class),INTENT_SELECT_CUSTOMER);
            }
        });
        // Opens the customer picker straight away, since nothing can be submitted without a
        // customer.
        getTextView(R.id.tvCustomerName).performClick();
        NLevelRecyclerTreeView treeView = (NLevelRecyclerTreeView) findViewById(R.id.rvReportProductList);
        treeView.setEmptyView(getView(android.R.id.empty));
        // The adapter gets the activity's own row list, not a copy, and the field keeps the
        // adapter so updateSelectedProduct can refresh it.
        treeView.setAdapter(mAdapter = new InnerAdapter(this,mReportStockProducts));
        treeView.setOnTreeNodeClickListener(new NLevelRecyclerTreeView.OnTreeNodeClickListener() {
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView treeView, NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
                // Every node click is reported as handled, so tapping a row does nothing further.
                return true;
            }
        });
    }
    private InnerAdapter mAdapter;

    private void initView_SearchBar() {
        findViewById(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan result comes back in onActivityResult under INTENT_BAR_CODE_NUM.
                QrScanHelper.startForResult(mActivity, INTENT_BAR_CODE_NUM);

            }
        });
        // The search list is a snapshot of the map's values at this point, so initData must
        // already have filled the map or the search finds nothing.
        mSearchResultAdapter = new SearchResultAdapter(this, new ArrayList<>(mProductSkuAndProductEntityMap.values()));
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                // Blank or whitespace-only text hides the result panel instead of filtering.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(s.toString())) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                } else {
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    // The selection keys are read again before each filter because rows may have
                    // been added or removed since the last search.
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(getSelectedProductSkuAndStatusList());
                    mSearchResultAdapter.filter(s.toString().trim());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ListView listResult = (ListView) findViewById(R.id.lvSearchResult);
        listResult.setEmptyView(findViewById(R.id.ll_vehicle_search_empty));
        listResult.setAdapter(mSearchResultAdapter);
        listResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideSoftKeyboard();
                // The dialog gets the tapped product and the current selection keys, and hands
                // back the whole new selection list, which updateSelectedProduct reconciles
                // against the rows.
                new SelectStockSatusDialog(mActivity, (ProductEntity) mSearchResultAdapter.getItem
                        (position),getSelectedProductSkuAndStatusList(), new SelectStockSatusDialog.UseTypeChangeListener() {
                    @Override
                    public void changeSelectedProduct(ArrayList<String> selectedProductSkuAndStatusList) {
                        updateSelectedProduct(selectedProductSkuAndStatusList);
                    }
                });
            }
        });
        findViewById(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is seeded with the customer and the current selection keys; its
                // result returns under INTENT_ADD_PRODUCT.
                Intent intent = SelectProductActivity.getStartIntent(mContext, mCustomerId, getSelectedProductSkuAndStatusList(), 4, "");
                startActivityForResult(intent, SelectProductActivity.INTENT_ADD_PRODUCT);
            }
        });
    }

    private void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((TextView)findViewById(R.id.txvTitle)).setText(R.string.label_SalesReport);
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText("提交");
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportProduct();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker closed without returning data leaves everything unchanged.
        if (null == data) {
            return;
        }
        switch (requestCode) {
            // 选择产品后
            case SelectProductActivity.INTENT_ADD_PRODUCT:
                // The returned list is the full selection, not just additions, so rows whose key
                // is missing from it are removed.
                updateSelectedProduct(data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS"));
                break;
            // 选择完客户后
            case INTENT_SELECT_CUSTOMER:
                mCustomerId = data.getStringExtra("INTENT_EXTRA_KEY_NAME_CUSTOMER_ID");
                mCustomerName = data.getStringExtra("INTENT_EXTRA_KEY_NAME_CUSTOMER_NAME");
                getTextView(R.id.tvCustomerName).setText(mCustomerName);
                break;
            case INTENT_BAR_CODE_NUM:
                // Setting the text fires the search watcher, so a scanned code is filtered like
                // typed input; the cursor is then put after the last character.
                getEditText(R.id.edSearch).setText(QrScanHelper.onResult(requestCode, resultCode, data));
                getEditText(R.id.edSearch).setSelection(getEditText(R.id.edSearch).getText().toString().length());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With no rows there is nothing to lose, so back leaves at once; otherwise the user must
        // confirm, and yes closes the screen without sending anything.
        if (mReportStockProducts.isEmpty()) {
            super.onBackPressed();
            return;
        }
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_exit,
                R.string.answer_no, (dialog, which) -> {
                    dialog.dismiss();
                }, R.string.answer_yes, (dialog, which) -> {
                    finish();
                }
        );
    }

    private void reportProduct() {
        // Both customer fields come only from the picker, so an empty one means no customer was
        // chosen.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mCustomerId) || TextUtils.isEmptyOrOnlyWhiteSpace(mCustomerName)) {
            ToastEx.makeTextAndShowShort("提报客户不能为空!");
            return;
        }
        if(mReportStockProducts.isEmpty()){
            ToastEx.show(R.string.label_order_empty_warning);
            return;
        }
        AsyncGetInterface<ResultResponse> request = new AsyncGetInterface<>(this, ACTION_REPORT_CUSTOMER_STOCK_PRODUCT, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResultResponse>(){
            @Override
            public void onAsyncGetInterfaceCompleted(ResultResponse result) {
                // A null result leaves the screen open with the rows intact.
                if(result == null){
                    return;
                }
                // The server message is shown either way; only a zero result code counts as
                // success, returns RESULT_OK and closes the screen, while any other code keeps the
                // rows so the user can try again.
                if(result.ResultCode != 0) {
                    ToastEx.makeTextAndShowLong(result.Message);
                }else{
                    ToastEx.makeTextAndShowLong(result.Message);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        },ResultResponse.class);
        request.addRequestParams("CustomerId", mCustomerId);
        request.addRequestParams("CustomerName", mCustomerName);
        request.addRequestParams("PersonName", VSfaApplication.getInstance().getLoginEntity().getPersonName());
        // Gson serializes every row as it stands at tap time, so prices and counts edited in the
        // list rows are part of the product payload.
        request.addRequestParams("ProductDetails", new Gson().toJson(mReportStockProducts));
        request.setDialogMessage("请稍后...");
        request.execute();
    }

    /**
     * Reconciles the rows with a full list of selected SKU-plus-status keys, and a null list
     * counts as empty, so it removes every row. Example: rows A01 with use type 01, A01 with 02
     * and B02 with 01, and a selection of A01 and C03, keep both A01 rows, drop the B02 row and
     * add one C03 row with use type 01.
     */
    private void updateSelectedProduct(ArrayList<String> selectedProductList){
        if (selectedProductList == null) {
            selectedProductList = new ArrayList<>();
        }
        // 1.已经被取消选择的sku
        List<ReportStockProduct> unselectedProductList = new ArrayList<>();
        // Rows to drop are gathered first and removed afterwards, because removing from
        // mReportStockProducts while iterating it would throw ConcurrentModificationException.
        // Every use-type row of a dropped key goes.
        for (ReportStockProduct stockProduct : mReportStockProducts) {
            if (!selectedProductList.contains(stockProduct.getProductIDSmall() + stockProduct.getProductStatusKey())) {
                unselectedProductList.add(stockProduct);
            }
        }
        for (ReportStockProduct unselectedProduct : unselectedProductList) {
            deleteProduct(unselectedProduct);
        }
        // 2.新增的sku
        ArrayList<String> alreadySelectedList = getSelectedProductSkuAndStatusList();
        // The existing keys are read after the removals, so only keys with no row left get a new
        // row, and each new key starts with the single use type 01.
        for (String selectedSkuAndStatus : selectedProductList) {
            if (!alreadySelectedList.contains(selectedSkuAndStatus)) {
                addProduct(selectedSkuAndStatus, "01");
            }
        }
        // Rebuilds the tree from the rows, then clears and hides the search so the next search
        // starts fresh.
        mAdapter.refresh();
        getEditText(R.id.edSearch).clearFocus();
        getEditText(R.id.edSearch).setText(null);
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
    }

    /**
     * Splits the key at its last two characters: the tail is the status key and the rest is the
     * SKU, so "P1234501" becomes SKU "P12345" and status "01". A key shorter than two characters
     * makes substring throw. The row is appended to the shared list but no tree node is made here;
     * callers add one or rebuild the tree.
     */
    private ReportStockProduct addProduct(String skuAndStatus, String useTypeKey) {
        String productId = skuAndStatus.substring(0, skuAndStatus.length() - 2);
        String stockStatusKey = skuAndStatus.substring(skuAndStatus.length() - 2);
        ReportStockProduct product = ReportStockProduct.newInstance(mProductSkuAndProductEntityMap.get(productId), stockStatusKey);
        product.setUseTypeKey(useTypeKey);
        mReportStockProducts.add(product);
        return product;
    }
    private void deleteProduct(ReportStockProduct product) {
        // Removes the first entry equal to the given row; the tree is not touched here.
        mReportStockProducts.remove(product);
    }

    /**
     * The reply has no payload of its own; only the base entity's ResultCode and Message are read.
     */
    private static class ResultResponseParams {
    }
    private static class ResultResponse extends AsyncBaseEntity<ResultResponseParams> {
    }

    /**
     * Builds distinct SKU-plus-status keys in row order; several use-type rows of one product and
     * status collapse into one key. This is the key form that the picker, the dialog and the
     * search adapter exchange with this activity.
     */
    private ArrayList<String> getSelectedProductSkuAndStatusList() {
        ArrayList<String> selectedProductSkuAndStatusList = new ArrayList<>();
        for (ReportStockProduct product : mReportStockProducts) {
            String skuAndStatusKey = product.getProductIDSmall() + product.getProductStatusKey();
            if (!selectedProductSkuAndStatusList.contains(skuAndStatusKey)) {
                selectedProductSkuAndStatusList.add(skuAndStatusKey);
            }
        }
        return selectedProductSkuAndStatusList;
    }

    /**
     * Shows the rows as a two-level tree. Level 0 nodes stand for one SKU plus status and carry
     * the status key under tag 0; level 1 nodes stand for one row and carry that
     * ReportStockProduct under tag 1. refresh() rebuilds all nodes from the rows, while in-place
     * edits change both nodes and rows and then call only the base refresh.
     */
    class InnerAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter {
        private static final int TREE_NODE_TAG_KEY_STOCK_STATUS_KEY = 0;
        private static final int TREE_NODE_TAG_KEY_ReportStockProduct = 1;
        /**
         * Handed to the base adapter in the constructor and later cleared and refilled in place,
         * so the base always sees the current roots.
         */
        private final List<NLevelRecyclerTreeView.NLevelTreeNode> mRootTreeNodeList = new ArrayList<>();
        private final List<ReportStockProduct> mReportStockProducts;

        public InnerAdapter(Context context, List<ReportStockProduct> reportStockProductList) {
            super(context);
            // 构造树
            setOriginalItems(mRootTreeNodeList);
            // The row list must be assigned before the tree is built from it on the next line.
            mReportStockProducts = reportStockProductList;
            convertReportStockProduct2TreeNode();
        }

        /**
         * Groups rows by SKU plus status. Roots follow the order in which their first row appears,
         * and children follow row order, so rows A01/01, B02/01, A01/02 give root A01 with two
         * children and then root B02 with one. The map gives each key a single root, which keeps
         * root IDs unique.
         */
        private void convertReportStockProduct2TreeNode() {
            mRootTreeNodeList.clear();
            Map<String, NLevelRecyclerTreeView.NLevelTreeNode> mapSkuAndRootNode = new HashMap<>();
            for (ReportStockProduct reportSockProduct : mReportStockProducts) {
                String productId = reportSockProduct.getProductIDSmall();
                String productStatusKey = reportSockProduct.getProductStatusKey();
                String productIdAndStatusKey = productId + productStatusKey;
                // rootNode
                NLevelRecyclerTreeView.NLevelTreeNode rootNode = mapSkuAndRootNode.get(productIdAndStatusKey);
                if (null == rootNode) {
                    rootNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                    rootNode.setLevel(0);
                    rootNode.setIsExpanded(true);
                    //root的ID要唯一
                    rootNode.setID(productIdAndStatusKey);
                    rootNode.setName(reportSockProduct.getProductNameSmall());
                    rootNode.putTag(TREE_NODE_TAG_KEY_STOCK_STATUS_KEY, productStatusKey);
                    mRootTreeNodeList.add(rootNode);
                    mapSkuAndRootNode.put(productIdAndStatusKey, rootNode);
                }
                rootNode.addChild(getChildTreeNode(productIdAndStatusKey, reportSockProduct));
            }
        }

        @Override
        protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
            switch (treeNode.getLevel()) {
                case 0:
                    return R.layout.report_product_info_item;
                case 1:
                    // The child row layout depends on whether sales report prices are enabled for
                    // the lessee. Layout IDs double as view types, as the base adapter uses
                    // them for both.
                    return CM01_LesseeCM.isEnableSalesReportPrice() ? R.layout.report_product_usetype_item_had_price : R.layout.report_product_usetype_item;
                default:
                    return 0;
            }
        }

        @Override
        public void refresh() {
            // Rebuilding first makes the tree follow the rows after changes made outside the
            // adapter, such as those from updateSelectedProduct.
            convertReportStockProduct2TreeNode();
            super.refresh();
        }

        @Override
        public void convertView(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode treeNode, int itemViewType) {
            // The view type is the layout ID from getItemViewLayoutResourceId, so both child
            // layouts use the same binder.
            switch (itemViewType) {
                case R.layout.report_product_info_item:
                    convertViewProductInfo(holder, treeNode);
                    break;
                case R.layout.report_product_usetype_item:
                case R.layout.report_product_usetype_item_had_price:
                    convertViewUseType(holder, treeNode);
                    break;
            }
        }


        public void convertViewProductInfo(@NonNull final BaseAdapterEx3.ViewHolder holder, @NonNull final NLevelRecyclerTreeView.NLevelTreeNode rootNode) {
            final TextView tvStockStatus = (TextView) holder.getView(R.id.tvProductStatus);
            tvStockStatus.setVisibility(View.VISIBLE);
            // Status keys 01 to 04 each set the background drawable to the level of the same
            // number and show that status's display name; any other or missing key hides the
            // badge.
            switch (TextUtils.valueOfNoNull(rootNode.getTag(TREE_NODE_TAG_KEY_STOCK_STATUS_KEY))) {
                case "01":
                    tvStockStatus.getBackground().setLevel(1);
                    tvStockStatus.setText(StockStatusEnum.getStockStatusDisplayName("01"));
                    break;
                case "02":
                    tvStockStatus.getBackground().setLevel(2);
                    tvStockStatus.setText(StockStatusEnum.getStockStatusDisplayName("02"));
                    break;
                case "03":
                    tvStockStatus.getBackground().setLevel(3);
                    tvStockStatus.setText(StockStatusEnum.getStockStatusDisplayName("03"));
                    break;
                case "04":
                    tvStockStatus.getBackground().setLevel(4);
                    tvStockStatus.setText(StockStatusEnum.getStockStatusDisplayName("04"));
                    break;
                default:
                    tvStockStatus.setVisibility(View.GONE);
                    break;
            }
            holder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(rootNode.getName()));
            convertViewProductInfo_UseType(holder, rootNode);
            holder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(mContext).setTitle(R.string.label_warning_infomation)
                            .setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The root leaves the tree and each child's row leaves the row
                                    // list, so both stay in step and only the base refresh is
                                    // needed, with no rebuild.
                                    mRootTreeNodeList.remove(rootNode);
                                    // 遍历删除rootNode下的所有子节点
                                    for (NLevelRecyclerTreeView.NLevelTreeNode childNode : rootNode.getChilds()) {
                                        deleteProduct((ReportStockProduct) childNode.getTag(TREE_NODE_TAG_KEY_ReportStockProduct));
                                    }
                                    InnerAdapter.super.refresh();
                                }
                            }).show();
                }
            });
        }

        /**
         * Binds the edit icon, which opens a popup of the two use types with those already under
         * this root checked. Checking one adds a row and a child for it; unchecking one deletes
         * the matching row.
         */
        private void convertViewProductInfo_UseType(@NonNull final BaseAdapterEx3.ViewHolder holder, @NonNull final NLevelRecyclerTreeView.NLevelTreeNode rootNode) {
            ((ImageView)holder.getView(R.id.ivModify)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VehicleOrderUseTypePopupWindow popupWindow = new VehicleOrderUseTypePopupWindow(v, (Activity) mContext,
                            getUseTypeList(rootNode));
                    popupWindow.setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                        @Override
                        public void useTypeChange(CompoundButton buttonView, boolean isChecked) {
                            // The popup closes on the first toggle, so each opening makes exactly
                            // one change.
                            popupWindow.close();
                            String useTypeKey = (String) buttonView.getTag();
                            if (isChecked) {
                                addUseType(rootNode, useTypeKey);
                            } else {
                                deleteUseType(rootNode, useTypeKey);
                            }
                        }
                    });
                }

                private List<UseTypeEntity> getUseTypeList(NLevelRecyclerTreeView.NLevelTreeNode rootNode) {
                    // 获取rootNode下所有已经被勾选的使用类型
                    List<NLevelRecyclerTreeView.NLevelTreeNode> InUseUseTypeList = rootNode.getChilds();
                    // Each child's row gives one use type key that is already in use under this
                    // root.
                    List<String> useTypeKeys = new ArrayList<>(InUseUseTypeList.size());
                    for(NLevelRecyclerTreeView.NLevelTreeNode inUseUseTypeChildNode : InUseUseTypeList){
                        useTypeKeys.add(((ReportStockProduct)inUseUseTypeChildNode.getTag(TREE_NODE_TAG_KEY_ReportStockProduct)).getUseTypeKey());
                    }

                    // 添加使用类型列表, 把已经被勾选的项设置为true
                    List<UseTypeEntity> useTypeList = new ArrayList<>();
                    UseTypeEntity useType;
                    // The options come from a HashMap, so their order in the popup is not fixed.
                    for(Map.Entry<String,String> useTypeKeyAndNameMap : getUseTypeKeyAndNameMap().entrySet()) {
                        useType = new UseTypeEntity();
                        useType.setChecked(useTypeKeys.contains(useTypeKeyAndNameMap.getKey()));
                        useType.setUseType(useTypeKeyAndNameMap.getValue());
                        useType.setUseTypeKey(useTypeKeyAndNameMap.getKey());
                        useTypeList.add(useType);
                    }
                    return useTypeList;
                }

                private void addUseType(NLevelRecyclerTreeView.NLevelTreeNode rootNode, String useTypeKey) {
                    // The root ID is the SKU-plus-status key, which addProduct splits again into
                    // SKU and status.
                    String productIdAndStatusKey = (String) rootNode.getID();
                    ReportStockProduct reportStockProduct = addProduct(productIdAndStatusKey, useTypeKey);
                    rootNode.addChild(getChildTreeNode(productIdAndStatusKey, reportStockProduct));
                    // Both the node and the row were added, so the base refresh is enough and no
                    // rebuild is needed.
                    InnerAdapter.super.refresh();
                }

                private Map<String,String> getUseTypeKeyAndNameMap() {
                    Map<String,String> useTypeKeyAndNameMap = new HashMap<>();
                    useTypeKeyAndNameMap.put("01",C042.getUseTypeLongName("01"));
                    useTypeKeyAndNameMap.put("02",C042.getUseTypeLongName("02"));
                    return useTypeKeyAndNameMap;
                }
            });
        }

        private void convertViewUseType(@NonNull final BaseAdapterEx3.ViewHolder holder, @NonNull final NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
            // Each child node carries its row, and the edits below write straight into that row,
            // which is what submission sends.
            final ReportStockProduct item = (ReportStockProduct) treeNode.getTag(TREE_NODE_TAG_KEY_ReportStockProduct);
            List<NLevelRecyclerTreeView.NLevelTreeNode> dataSource = treeNode.getParentNode().getChilds();
            holder.getView(R.id.topLine).setVisibility((dataSource.indexOf(treeNode) <= dataSource.size() - 1) ? View.VISIBLE : View.GONE);
            // Only the last child under its root shows the bottom line.
            holder.getView(R.id.bottomLine).setVisibility(dataSource.indexOf(treeNode) == dataSource.size() - 1 ? View.VISIBLE : View.GONE);
            C042.setTextViewStyleByUseTypeKey(mContext, (TextView) holder.getView(R.id.tvUseType), item.getUseTypeKey());
            holder.getView(R.id.tvUseType).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new AlertDialog.Builder(mContext).setTitle(R.string.label_warning_infomation).setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null).setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming deletes the first row under the same root whose
                                    // use type equals the key held in the clicked view's tag.
                                    String useTypeKey = String.valueOf(v.getTag());
                                    deleteUseType(treeNode.getParentNode(), useTypeKey);
                                }
                            }).show();
                }
            });

            holder.getTextView(R.id.tvSmallUnit).setText(item.getProductUnitNameSmall());
            // Price fields can be edited only when the use type has a valid price. Min and max
            // come from the product entity, with 0.00 as the fallback value, and the text is set
            // without notifying, so showing a row does not write the shown value back into it.
            // Otherwise the field is disabled and shows 0, while the row's stored price is left as
            // it is.
            if(C042.isHadValidPrice(item.getUseTypeKey())) {
                ((PriceEditView) holder.getView(R.id.edtSmallPrice)).setEnabled(true);
                ((PriceEditView) holder.getView(R.id.edtSmallPrice)).setEnablePriceLimit(true);
                ((PriceEditView) holder.getView(R.id.edtSmallPrice)).setProductName(item.getProductNameSmall());
                ((PriceEditView) holder.getView(R.id.edtSmallPrice)).setMinPrice(Utils.obj2double(item.ProductEntity.getMinPrice(), 0.00));
                ((PriceEditView) holder.getView(R.id.edtSmallPrice)).setMaxPrice(Utils.obj2double(item.ProductEntity.getMaxPrice(), 0.00));
                ((PriceEditView) holder.getView(R.id.edtSmallPrice)).setPriceTextNoNotify(NumberUtils.getPrice(item.getProductPriceSmall()));
                ((PriceEditView) holder.getView(R.id.edtSmallPrice)).setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
                    @Override
                    public void onPriceChanged(double newPrice) {
                        item.setProductPriceSmall(NumberUtils.getPrice(newPrice));
                    }
                });
            } else {
                ((PriceEditView) holder.getView(R.id.edtSmallPrice)).setEnabled(false);
                ((PriceEditView) holder.getView(R.id.edtSmallPrice)).setPriceTextNoNotify("0");
            }

            CounterView cvCountSmall = (CounterView) holder.getView(R.id.cvSmallCount);
            // The old listener is dropped before the count is set, because a reused holder's
            // listener still points at its previous row and would receive this row's count; 0 is
            // the fallback for a count string that cannot be converted.
            cvCountSmall.setOnCountChangeListener(null);
            cvCountSmall.setCount(Utils.obj2int(item.getProductCountSmall(), 0));
            cvCountSmall.setOnCountChangeListener(new CounterView.onCountChangeListener() {
                @Override
                public void onCountChanged(int oldCount, int newCount) {
                    item.setProductCountSmall(String.valueOf(newCount));
                }
            });

            View countBigLayout = (View) holder.getView(R.id.layoutBigCount);
            // Rows with no big-unit SKU hide the big-unit part: GONE in the price layout,
            // INVISIBLE in the other so the space stays taken.
            countBigLayout.setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductIDBig()) ? (CM01_LesseeCM.isEnableSalesReportPrice() ?  View.GONE:View.INVISIBLE) : View.VISIBLE);

            holder.getTextView(R.id.tvBigUnit).setText(item.getProductUnitNameBig());
            // Same rules as the small unit, using the big-unit price limits from the product
            // entity.
            if (C042.isHadValidPrice(item.getUseTypeKey())) {
                ((PriceEditView) holder.getView(R.id.edtBigPrice)).setEnabled(true);
                ((PriceEditView) holder.getView(R.id.edtBigPrice)).setEnablePriceLimit(true);
                ((PriceEditView) holder.getView(R.id.edtBigPrice)).setProductName(item.getProductNameBig());
                ((PriceEditView) holder.getView(R.id.edtBigPrice)).setMinPrice(Utils.obj2double(item.ProductEntity.getBigMinPrice(), 0.00));
                ((PriceEditView) holder.getView(R.id.edtBigPrice)).setMaxPrice(Utils.obj2double(item.ProductEntity.getBigMaxPrice(), 0.00));
                ((PriceEditView) holder.getView(R.id.edtBigPrice)).setPriceTextNoNotify(NumberUtils.getPrice(item.getProductPriceBig()));
                ((PriceEditView) holder.getView(R.id.edtBigPrice)).setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
                    @Override
                    public void onPriceChanged(double newPrice) {
                        item.setProductPriceBig(NumberUtils.getPrice(newPrice));
                    }
                });
            } else {
                ((PriceEditView) holder.getView(R.id.edtBigPrice)).setEnabled(false);
                ((PriceEditView) holder.getView(R.id.edtBigPrice)).setPriceTextNoNotify("0");
            }

            CounterView cvCountBig = (CounterView) holder.getView(R.id.cvBigCount);
            // Cleared for the same reason as the small counter, so a reused holder does not update
            // its previous row.
            cvCountBig.setOnCountChangeListener(null);
            cvCountBig.setCount(Utils.obj2int(item.getProductCountBig(), 0));
            cvCountBig.setOnCountChangeListener(new CounterView.onCountChangeListener() {
                @Override
                public void onCountChanged(int oldCount, int newCount) {
                    item.setProductCountBig(String.valueOf(newCount));
                }
            });
        }

        /**
         * Removes only the first child whose row has the given use type, from both the row list
         * and the node. The loop must stop after that removal, since changing the child list
         * during the for-each would throw ConcurrentModificationException on the next step. If no
         * child matches, nothing changes.
         */
        private void deleteUseType(NLevelRecyclerTreeView.NLevelTreeNode rootNode, String useTypeKey) {
            for (NLevelRecyclerTreeView.NLevelTreeNode childNode : rootNode.getChilds()) {
                ReportStockProduct reportStockProduct = (ReportStockProduct) childNode.getTag(TREE_NODE_TAG_KEY_ReportStockProduct);
                if (useTypeKey.equals(reportStockProduct.getUseTypeKey())) {
                    deleteProduct(reportStockProduct);
                    rootNode.getChilds().remove(childNode);
                    super.refresh();
                    break;
                }
            }
        }

        /**
         * Child IDs append the use type to the root ID, so SKU P12345, status 01 and use type 02
         * give P123450102, which stays unique under one root as long as each use type appears once
         * there.
         */
        private NLevelRecyclerTreeView.NLevelTreeNode getChildTreeNode(String productIdAndStatusKey, ReportStockProduct reportStockProduct) {
            NLevelRecyclerTreeView.NLevelTreeNode childNode = new NLevelRecyclerTreeView.NLevelTreeNode();
            childNode.setLevel(1);
            childNode.setIsExpanded(true);
            childNode.setID(productIdAndStatusKey + reportStockProduct.getUseTypeKey());
            childNode.putTag(TREE_NODE_TAG_KEY_ReportStockProduct, reportStockProduct);
            return childNode;
        }
    }
}
