/*
 * Shows the stock that a customer holds in one warehouse, with local filters on series, brand,
 * product type and stock status. onCreateViewEx calls initData first. initData builds the four
 * filter lists, each with an "all" node at index 0, and then requests the stock list by warehouse
 * ID. The completion handler parses the JSON and indexes the rows by product ID plus stock status.
 * It then folds each big-pack row into its small-pack row and hands the result to
 * InnerCustumerAdapter. Every change to the search text or to a tree-dialog choice calls
 * startSearch, which passes the text and the four view tags to the adapter's filter.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v002v.entity.RS06_ProductConvertEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.entity.RS53_CustomerWarehouseEntity;

@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions"})
public class VehicleCustomerInventoryFrament extends VSfaBaseFragment implements View.OnClickListener, AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<VehicleCustomerInventoryFrament.AsyncResponseChild> {

    // Receives a new adapter on every response, so it and the filter TextViews must already be
    // assigned by onCreateViewEx before the completion handler runs.
    private ListView lv;
    private InnerCustumerAdapter mAdapter;
    private AlertDialog netErrorDialog;
    // The merged list from the last response that had data. It stays null until then, and
    // getProductEntities returns it as is.
    private List<CustomerStocks> productEntities;

    private EditText edtSearch;
    // Its tag holds TreeNode.getAllId of the chosen series node, or null when the chosen node has
    // no tag. startSearch reads the tag as the series filter.
    private TextView txvPinLei;
    private TextView tvStockStatus;

    private TextView tvType;

    // Filled in initData; index 0 is an "all" node that is given only a name, and onCreateViewEx
    // uses it as the initial label.
    private List<TreeNode> pinleiList;
    private List<TreeNode> fenleiList;
    // Index 0 is an "all" node with no ID set. Choosing it stores that ID as the view tag, and
    // startSearch turns a null tag into an empty string, which means no type filter.
    private List<TreeNode> mTypeList = new ArrayList<>();
    private List<TreeNode> mStockStatusList = new ArrayList<>();
    private TextView txvPinPaiXiLieFenLei;
    // Each tree dialog is created on its first click and reused afterwards, so later clicks keep
    // its list and listener.
    private TreeDialog mPinLeiTree;
    private TreeDialog mFenLeiTree;

    private TreeDialog mTypeTree;
    private TreeDialog mStockStatusTree;
    // Key is product ID concatenated with stock status, e.g. product "P1" with status "01" gives
    // "P101". The merge step uses it to find the matching small-pack or big-pack row with the same
    // status.
    private Map<String, CustomerStocks> mCustomerStocksMap = new HashMap<>();

    // Builds the remote call for the stock-detail interface with warehouseID as the only
    // parameter. The result arrives at the listener, which treats a null result as a network
    // failure.
    public static void executeGetCustomerStock(Context context, String warehouseID, AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<VehicleCustomerInventoryFrament.AsyncResponseChild> listener) {
        AsyncGetInterface<VehicleCustomerInventoryFrament.AsyncResponseChild> asTask = new AsyncGetInterface<>(
                context,
                "VehicleCall.VSFAData.GetCustomerStockDetail",
                listener,
                AsyncResponseChild.class);
        asTask.addRequestParams("warehouseID", warehouseID)
                .execute();
    }

    // Binds the generic response envelope to GetCustomerStockResponse, so that Data.CustomerStocks
    // is typed.
    public static class AsyncResponseChild extends AsyncBaseEntity<GetCustomerStockResponse> {
    }

    public static class GetCustomerStockResponse {
        /**
         * JSON text of a list of stock rows, parsed later with a Gson TypeToken into
         * CustomerStocks objects.
         */
        public String CustomerStocks;
    }

    // Reads the customer ID from the host activity's intent and returns an empty string when it is
    // absent.
    private String getCustomerID() {
        return TextUtils.valueOfNoNull(getActivity().getIntent().getStringExtra("CustomerID"));
    }

    @Nullable
    public List<CustomerStocks> getProductEntities() {
        return productEntities;
    }

    // Prefers the intent's WarehouseID and falls back to the customer's warehouse from the local
    // table. The result is made non-null before it is sent as a request parameter.
    private String getWarehouseID() {
        String warehouseID = getActivity().getIntent().getStringExtra("WarehouseID");
        // Intent中没有WarehouseID时，按客户ID查询
        if (TextUtils.isEmptyOrOnlyWhiteSpace(warehouseID)) {
            warehouseID=RS53_CustomerWarehouseEntity.DAO.getWarehouseID(getCustomerID());
        }
        return TextUtils.valueOfNoNull(warehouseID);
    }

    // Merges big-pack rows into small-pack rows so that one list line shows both counts. For
    // example, small A (status 01, count 3) and its big pack B (status 01, count 2) give a single
    // row A with bigCustomerStocks B, and B is not added. If only B arrives, a synthetic A row
    // with count 0 carries B instead. The map must already hold every row of customerStocksList,
    // because lookups go both ways.
    private List<CustomerStocks> initBigOrSmallPackProductData(Map<String, CustomerStocks> mCustomerStocksMap, List<CustomerStocks> customerStocksList) {
        Map<String, RS06_ProductConvertEntity> productConvertMap = new RS06_ProductConvertEntity.DAO(getActivity()).getAllProductConvertsWithSmallPid();
        Map<String, RS06_ProductConvertEntity> productConvertMapWithBigPid = new RS06_ProductConvertEntity.DAO(getActivity()).getAllProductConvertsWithBigPid();
        ArrayList<CustomerStocks> newData = new ArrayList<>();
        ProductEntity.ProductEntityDao dao = new ProductEntity.ProductEntityDao(getActivity());
        for (CustomerStocks customerStocks : customerStocksList) {
            ProductEntity productDetailEntity = dao.getProductDetail(customerStocks.getProductID());
            RS06_ProductConvertEntity productConvertEntity = productConvertMap.get(customerStocks.getProductID());
            // Reaches here only when the product is not a small pack in any conversion and its
            // local product record exists.
            if (null == productConvertEntity && null != productDetailEntity) {    // productConvertEntity为null,则说明customerStocks关联的产品为大包装产品或者不存在于小包装中
                // This test runs before the big-pack lookup, so a product whose ID equals its SKU
                // is shown alone, even if it is a big pack.
                if (customerStocks.getProductID().equals(productDetailEntity.getSKU())) {    // 产品ID与SKU相同则直接显示
                    newData.add(customerStocks);
                } else {
                    // Looks the product up as the big pack of some conversion, using the map keyed
                    // by big-pack ID.
                    RS06_ProductConvertEntity bigPackProductConvertEntity = productConvertMapWithBigPid.get(customerStocks.getProductID());// 是否关联的大包装产品
                    if (null == bigPackProductConvertEntity) {   // 不存在大小包装关联则直接显示
                        newData.add(customerStocks);
                    } else {                                  // 该产品为被关联的大包装产品,则继续判断列表中是否存在其小包装产品
                        // When the small-pack row with the same status exists, this big-pack row
                        // is not added; it is attached to that small row when the loop reaches it.
                        if (null == mCustomerStocksMap.get(bigPackProductConvertEntity.getSamllPackProductID() + customerStocks.getStockSatus())) {             // 没有找到其小包装产品，需要虚构出小包装产品数据,以显示其关联的大包装产品
                            // Takes the small-pack product from the local sellable-product lookup
                            // so that a row can be built for it. When none is found, the big-pack
                            // row is shown on its own.
                            ProductEntity fakeProductDetailEntity = dao.getFakeCouldSellProductById(bigPackProductConvertEntity.getSamllPackProductID());
                            if (fakeProductDetailEntity == null) {
                                LogEx.w("尝试获取虚假的小产品数据失败则直接只显示大包装产品（一般是因为小产品没有分配给此客户）", "小产品ID为：", bigPackProductConvertEntity.getSamllPackProductID());
                                newData.add(customerStocks);
                                continue;
                            }
                            // The synthetic row uses the small product's SKU as its ID. It takes
                            // the warehouse, status and product type from the big-pack row, so the
                            // type and status filters treat both alike.
                            CustomerStocks newCustomerStocks = new CustomerStocks();
                            newCustomerStocks.setWarehouseID(customerStocks.getWarehouseID());
                            newCustomerStocks.setProductID(fakeProductDetailEntity.getSKU());  // 模拟所获的小包装产品的ID
                            newCustomerStocks.setBigCustomerStocks(customerStocks);           // 将本条数据（实为其关联的大包装产品）设置为小包装产品的子数据
                            // Zero small units, so getView renders e.g. "2box 0piece" with the big
                            // count first.
                            newCustomerStocks.setCount(0);  // 小包装产品数量为0

                            newCustomerStocks.setProductName(fakeProductDetailEntity.getProductName());
                            newCustomerStocks.setStockSatus(customerStocks.getStockSatus());
                            newCustomerStocks.setProductUnit_Text(fakeProductDetailEntity.getProductUnit());
                            newCustomerStocks.setProductUnitID(fakeProductDetailEntity.getProductUnitID());

                            newCustomerStocks.setProductTypeKey(customerStocks.getProductTypeKey());
                            newCustomerStocks.setProductType_Text(customerStocks.getProductType_Text());
                            newData.add(newCustomerStocks);
                        }
                    }
                }
            } else {                                  // productConvertEntity不为null则说明customerStocks关联的产品为小包装产品，或本地没有该产品信息
                // Small-pack rows, and rows whose product has no local record, are always kept.
                newData.add(customerStocks);            // 增加item
                if (null != productConvertEntity) {                            //该产品为被关联的小包装产品,则继续判断是否存在该大包装产品
                    // Looks up the big pack by the same status only. A big-pack row with a
                    // different status stays a separate row.
                    CustomerStocks bigCustomerStocks = mCustomerStocksMap.get(productConvertEntity.getBigPackProductID() + customerStocks.getStockSatus());//根据大包装产品ID,去Map中获取数据
                    if (null != bigCustomerStocks) {//成功找到该大包装产品
                        customerStocks.setBigCustomerStocks(bigCustomerStocks);//将大包装产品信息设置为customerStocks的子数据
                    }
                }
            }
        }
        return newData;
    }

    // Builds the series and brand lists from the local category data, and the type and status
    // lists from the tenant tree nodes. Each list gets an "all" node at index 0. The stock request
    // is sent last, so the handler finds the filter lists ready.
    private void initData() {
        ProductPinLeiOrFenLeiEntity.Dao dao = new ProductPinLeiOrFenLeiEntity.Dao(getActivity());
        pinleiList = dao.getPinleiList(null);
        TreeNode allPinLeiTreeNode = new TreeNode();
        allPinLeiTreeNode.setName(getString(R.string.label_AllSeries));
        pinleiList.add(0, allPinLeiTreeNode);

        fenleiList = dao.getProductBelongList(null);
        TreeNode allFenLeiTreeNode = new TreeNode();
        allFenLeiTreeNode.setName(getString(R.string.label_AllBrand));
        fenleiList.add(0, allFenLeiTreeNode);

        SCM05_LesseeTreeEntity.Dao scmDao = new SCM05_LesseeTreeEntity.Dao(getActivity());
        //加载产品类型
        List<SCM05_LesseeTreeEntity> productTypeNodeList = scmDao.getProductTypeNodeList();
        if (!productTypeNodeList.isEmpty()) {
            for (SCM05_LesseeTreeEntity productTypeNodeEntity : productTypeNodeList) {
                TreeNode treeNode = new TreeNode();
                // The node key becomes the TreeNode ID, which is what the type dialog stores as
                // the filter tag.
                treeNode.setID(productTypeNodeEntity.getNodeKey());
                treeNode.setName(String.valueOf(productTypeNodeEntity.getNodeName()));
                mTypeList.add(treeNode);
            }
        }
        TreeNode allProductTypeNode = new TreeNode();
        allProductTypeNode.setName(getString(R.string.label_allProductType));
        mTypeList.add(0, allProductTypeNode);


        //加载产品状态
        List<SCM05_LesseeTreeEntity> productStockStatusNodeList = scmDao.getProductStockStatusNodeList();
        if (!productStockStatusNodeList.isEmpty()) {
            for (SCM05_LesseeTreeEntity productStockStatusNodeEntity : productStockStatusNodeList) {
                TreeNode treeNode = new TreeNode();
                treeNode.setID(productStockStatusNodeEntity.getNodeKey());
                treeNode.setName(String.valueOf(productStockStatusNodeEntity.getNodeName()));
                mStockStatusList.add(treeNode);
            }
        }
        TreeNode allStockNode = new TreeNode();
        allStockNode.setName(getString(R.string.label_allProductStatus));
        mStockStatusList.add(0, allStockNode);

        // Sent before onCreateViewEx inflates the layout. The completion handler relies on the
        // views being assigned by the time it runs.
        executeGetCustomerStock(getActivity(), getWarehouseID(), this);
    }

    // A null result opens the retry dialog, and a result with an error shows its message. Blank
    // stock text gives an empty adapter and a retry hint. Otherwise the rows are parsed, indexed,
    // merged and shown, and the current filters are applied again.
    @Override
    public void onAsyncGetInterfaceCompleted(VehicleCustomerInventoryFrament.AsyncResponseChild result) throws Exception {
        if (result == null) {
            showNetErrorDialog();
            return;
        }
        if (!result.isResultHadError()) {
            final String CustomerStocksText = result.Data.CustomerStocks;
            if (TextUtils.isEmptyOrOnlyWhiteSpace(CustomerStocksText)) {
                ToastEx.makeTextAndShowLong(R.string.info_PleaseTryAgainLater);
                // Replaces any earlier adapter with one holding no data, so stale rows are not
                // shown.
                lv.setAdapter(mAdapter = new InnerCustumerAdapter(getActivity(), R.layout.vehicle_stock_item, null));
                return;
            }
            List<CustomerStocks> customerStocksList = (List<CustomerStocks>) JsonUtils.fromJson(CustomerStocksText, new TypeToken<ArrayList<CustomerStocks>>() {
            }.getType());
            // A parse that yields null is treated as an empty list, so the merge and the adapter
            // still run.
            if (customerStocksList == null) {
                customerStocksList = new ArrayList<>();
            }
            if (customerStocksList != null && !customerStocksList.isEmpty()) {
                for (CustomerStocks customerStocks : customerStocksList) {
                    // A later row with the same product ID and status overwrites the earlier one
                    // in the map, but both stay in the list passed to the merge.
                    mCustomerStocksMap.put(customerStocks.getProductID() + customerStocks.getStockSatus(), customerStocks);
                }
            }

            productEntities = initBigOrSmallPackProductData(mCustomerStocksMap, customerStocksList);

            lv.setAdapter(mAdapter = new InnerCustumerAdapter(getActivity(), R.layout.vehicle_stock_item, productEntities));
            // Reapplies the keyword and the tree choices already on screen to the new adapter.
            startSearch();
        } else {
            ToastEx.makeTextAndShowLong(result.Message);
        }
    }

    // Dispatches by view ID to one of four tree dialogs. Every selection updates the view's label
    // and tag and then reruns startSearch.
    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.txvPinLei) {
            if (mPinLeiTree == null) {
                mPinLeiTree = new TreeDialog(getActivity(), getString(R.string.text_info_chooseXilie), pinleiList, new TreeDialog.OnTreeNodeClickListener() {
                    @Override
                    public void onTreeNodeClick(TreeNode treeNode) {
                        TextView txvPinLei = VehicleCustomerInventoryFrament.this.txvPinLei;
                        txvPinLei.setText(treeNode.getName());
                        if (null == treeNode.getTag()) {
                            txvPinLei.setTag(null);
                        } else {
                            // getAllId yields a string; the filter tests it with contains against
                            // a product's category key, so picking a parent node can match the
                            // keys under it.
                            txvPinLei.setTag(TreeNode.getAllId(treeNode));
                        }
                        startSearch();
                    }
                }
                );
            }
            mPinLeiTree.show();
        } else if (viewId == R.id.txvPinPaiXiLieFenLei) {
            if (mFenLeiTree == null) {
                mFenLeiTree = new TreeDialog(getActivity(), getString(R.string.text_info_choosePinpai), fenleiList, new TreeDialog.OnTreeNodeClickListener() {
                    @Override
                    public void onTreeNodeClick(TreeNode treeNode) {
                        TextView txvPinPaiXiLieFenLei = VehicleCustomerInventoryFrament.this.txvPinPaiXiLieFenLei;
                        txvPinPaiXiLieFenLei.setText(treeNode.getName());
                        if (null == treeNode.getTag()) {
                            txvPinPaiXiLieFenLei.setTag(null);
                        } else {
                            txvPinPaiXiLieFenLei.setTag(TreeNode.getAllId(treeNode));
                        }
                        startSearch();
                    }
                }
                );
            }
            mFenLeiTree.show();
        } else if (viewId == R.id.txvType) {   // 产品类型
            if (mTypeTree == null) {
                mTypeTree = new TreeDialog(getActivity(), getString(R.string.text_info_chooseType), mTypeList, new TreeDialog.OnTreeNodeClickListener() {
                    @Override
                    public void onTreeNodeClick(TreeNode treeNode) {
                        // The type and status handlers ignore a null node. The series and brand
                        // handlers have no such check.
                        if (treeNode == null)
                            return;
                        TextView tvType = VehicleCustomerInventoryFrament.this.tvType;
                        tvType.setText(treeNode.getName());
                        // The "all" node has no ID, so its tag ends up empty and startSearch drops
                        // the type filter.
                        tvType.setTag(treeNode.getID());
                        startSearch();
                    }
                });
            }
            mTypeTree.show();
        } else if (viewId == R.id.txvStockSatus) {//产品状态
            if (mStockStatusTree == null) {
                mStockStatusTree = new TreeDialog(getActivity(), getString(R.string.text_info_chooseStatu), mStockStatusList, new TreeDialog.OnTreeNodeClickListener() {
                    @Override
                    public void onTreeNodeClick(TreeNode treeNode) {
                        if (treeNode == null)
                            return;
                        TextView tvStockStatus = VehicleCustomerInventoryFrament.this.tvStockStatus;
                        tvStockStatus.setText(treeNode.getName());
                        tvStockStatus.setTag(treeNode.getID());
                        startSearch();
                    }
                });
            }
            mStockStatusTree.show();
        }
    }

    // initData must run first, because the labels below read index 0 of the four lists it fills.
    // The map and filter buttons are hidden, and every filter view routes its clicks through
    // OnNoRepeatClickListener to onClick.
    @Nullable
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        initData();
        android.view.View view = inflater.inflate(R.layout.stock_customer_inventory, container, false);
        view.findViewById(R.id.imgBtnMap).setVisibility(View.GONE);
        view.findViewById(R.id.imgBtnFiltrate).setVisibility(View.GONE);
        edtSearch = (EditText) view.findViewById(R.id.edtSearch);
        edtSearch.setHint(R.string.info_scanorinputecodebar);
        // Only afterTextChangedEx reruns the search; the other two callbacks are left empty.
        edtSearch.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChangedEx(Editable s) {
                startSearch();
            }
        });
        txvPinLei = (TextView) view.findViewById(R.id.txvPinLei);
        txvPinLei.setText(pinleiList.get(0).getName());
        txvPinLei.setOnClickListener(new OnNoRepeatClickListener(this));

        txvPinPaiXiLieFenLei = (TextView) view.findViewById(R.id.txvPinPaiXiLieFenLei);
        txvPinPaiXiLieFenLei.setText(fenleiList.get(0).getName());
        txvPinPaiXiLieFenLei.setOnClickListener(new OnNoRepeatClickListener(this));

        tvType = (TextView) view.findViewById(R.id.txvType);
        tvType.setText(mTypeList.get(0).getName());
        tvType.setOnClickListener(new OnNoRepeatClickListener(this));

        tvStockStatus = (TextView) view.findViewById(R.id.txvStockSatus);
        tvStockStatus.setText(mStockStatusList.get(0).getName());
        tvStockStatus.setOnClickListener(new OnNoRepeatClickListener(this));

        lv = (ListView) view.findViewById(R.id.listView);


        return view;
    }

    // The dialog is built once and reused, and it cannot be dismissed by back or an outside tap.
    // Retry resends the same request with this fragment as listener; cancel finishes the host
    // activity.
    private void showNetErrorDialog() {
        if (this.netErrorDialog == null) {
            this.netErrorDialog = new android.app.AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setMessage(R.string.label_Net_error_info_message)
                    .setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {

                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            executeGetCustomerStock(getActivity(), getWarehouseID(), VehicleCustomerInventoryFrament.this);
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, new OnNoRepeatDialogClickListener() {

                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    }).create();
        }
        this.netErrorDialog.show();
    }

    // Collects the trimmed keyword and the four tags; a null tag becomes an empty string, meaning
    // no filter on that dimension. Does nothing until an adapter exists, i.e. before the first
    // response.
    private void startSearch() {
        String keyword = edtSearch.getText().toString().trim();
        String pinleiTxv = TextUtils.valueOfNoNull(txvPinLei.getTag());
        String logo = TextUtils.valueOfNoNull(txvPinPaiXiLieFenLei.getTag());
        String mProductType = TextUtils.valueOfNoNull(tvType.getTag());
        String mStockStatus = TextUtils.valueOfNoNull(tvStockStatus.getTag());
        if (mAdapter != null)
            mAdapter.filter(keyword, pinleiTxv, logo, mProductType, mStockStatus);
    }

    // One stock row. Field names match the JSON keys Gson fills. bigCustomerStocks is set only by
    // the merge, never by the response.
    public class CustomerStocks {
        public String ProductID;
        public String ProductName;
        public String ProductNumber;
        public String ProductTypeKey;
        public String ProductType_Text;
        public String ProductUnit_Text;
        public String StockSatus;
        public String WarehouseID;

        public String ProductUnitID;//计量单位ID

        /**
         * The linked big-pack row, whose count and unit getView prints before this row's own
         * count.
         */
        public CustomerStocks bigCustomerStocks;
        public int Count;//客户库存

        public CustomerStocks getBigCustomerStocks() {
            return bigCustomerStocks;
        }

        public void setBigCustomerStocks(CustomerStocks bigCustomerStocks) {
            this.bigCustomerStocks = bigCustomerStocks;
        }


        public int getCount() {
            return Count;
        }

        public void setCount(int count) {
            Count = count;
        }

        public String getProductID() {
            return this.ProductID;
        }

        public void setProductID(String value) {
            this.ProductID = value;
        }

        public String getProductName() {
            return this.ProductName;
        }

        public void setProductName(String value) {
            this.ProductName = value;
        }

        public String getProductNumber() {
            return this.ProductNumber;
        }

        public void setProductNumber(String value) {
            this.ProductNumber = value;
        }

        public String getProductTypeKey() {
            return this.ProductTypeKey;
        }

        public void setProductTypeKey(String value) {
            this.ProductTypeKey = value;
        }

        public String getProductType_Text() {
            return this.ProductType_Text;
        }

        public void setProductType_Text(String value) {
            this.ProductType_Text = value;
        }

        public String getProductUnit_Text() {
            return this.ProductUnit_Text;
        }

        public void setProductUnit_Text(String value) {
            this.ProductUnit_Text = value;
        }

        public String getStockSatus() {
            return this.StockSatus;
        }

        public void setStockSatus(String value) {
            this.StockSatus = value;
        }

        public String getWarehouseID() {
            return this.WarehouseID;
        }

        public void setWarehouseID(String value) {
            this.WarehouseID = value;
        }

        public void setProductUnitID(String productUnitID) {
            this.ProductUnitID = productUnitID;
        }
    }

    // Renders merged rows and filters them against local product data, with parameters passed in
    // startSearch's order: keyword, series, brand, type, status.
    private static class InnerCustumerAdapter extends BaseAdapterEx<CustomerStocks> {

        public InnerCustumerAdapter(Context context, int textViewResourceId, List<CustomerStocks> listData) {
            super(context, textViewResourceId, listData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, CustomerStocks item) {
            TextView txvSN = (TextView) convertView.findViewById(R.id.txvSN);
            txvSN.setText(TextUtils.valueOfNoNull(position + 1));

            TextView tv_review_name = (TextView) convertView.findViewById(R.id.tv_review_name);
            TextView tv_stock_count = (TextView) convertView.findViewById(R.id.tv_stock_count);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            if ("02".equals(TextUtils.valueOfNoNull(item.getProductTypeKey()))) {  // 赠品红色显示
                SpannableString ss1 = new SpannableString("(" + mContext.getString(R.string.label_Gift) + ")");
                // The colour covers the whole bracketed label and none of the product name
                // appended after it.
                ss1.setSpan(new ForegroundColorSpan(Color.RED), 0, ss1.toString().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.append(ss1);
            }
            spannableStringBuilder.append(new SpannableString(TextUtils.valueOfNoNull(item.getProductName())));
            tv_review_name.setText(spannableStringBuilder);

            CustomerStocks bigCustomerStocks = item.getBigCustomerStocks();
            tv_stock_count.setText(String.format("%s%s%s",
                    bigCustomerStocks != null ? (NumberUtils.getInt(bigCustomerStocks.getCount()) + TextUtils.valueOfNoNull(bigCustomerStocks.getProductUnit_Text()) + " ") : "",
                    NumberUtils.getInt(item.getCount()),
                    TextUtils.valueOfNoNull(item.getProductUnit_Text())));

            final TextView txvStockStatus = (TextView) convertView.findViewById(R.id.txvStockStatus);
            StockStatusEnum.initTextView(txvStockStatus, item.getStockSatus());
            return convertView;
        }

        /**
         * Returns null instead of a list when the constraint is blank. Otherwise a row passes only
         * when every non-empty filter accepts it.
         */
        @Override
        protected List<CustomerStocks> performFiltering(List<CustomerStocks> listData, CharSequence constraint, Object... params) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(constraint))
                return null;
            String keyword = (String) params[0];
            String pinleiTxv = (String) params[1];
            String logo = (String) params[2];
            String mProductType = (String) params[3];//产品类型
            String mStockStatus = (String) params[4];//状态
            boolean isKeywordEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(keyword);
            boolean ispinleiTxvEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(pinleiTxv);
            boolean islogoEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(logo);
            boolean isProductTypeEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(mProductType);
            boolean isStockStatusEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(mStockStatus);
            List<CustomerStocks> filterList = new ArrayList<>();
            for (CustomerStocks customerStocksEntity : listData) {
                ProductEntity.ProductEntityDao dao = new ProductEntity.ProductEntityDao(mContext);
                // Rows whose product ID has no local product record are dropped from every result.
                // Synthetic rows pass this check only because they use the small product's SKU as
                // their ID.
                ProductEntity itemProductEntity = dao.getProductDetail(customerStocksEntity.getProductID());
                if (itemProductEntity == null) {
                    continue;
                }
                // The keyword may match the name plus unit, the barcode, the product number, or
                // the pinyin of the name, each tested by substring.
                if (!isKeywordEmpty) {
                    String name = TextUtils.valueOfNoNull(itemProductEntity.getProductName()) + " " + TextUtils.valueOfNoNull(itemProductEntity.getProductUnit());
                    String barCode = TextUtils.valueOfNoNull(itemProductEntity.getBarCode());
                    String productNumber = TextUtils.valueOfNoNull(itemProductEntity.getProductNumber());
                    if (!name.contains(keyword) && !barCode.contains(keyword)
                            && !productNumber.contains(keyword)
                            && !HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(itemProductEntity.getProductName()),
                            (String) params[0], 7)
                    ) continue;
                }
                // Series and brand are read from the local product record. Type and status are
                // read from the stock row itself, since the merge copies them onto synthetic rows.
                if (!ispinleiTxvEmpty && (TextUtils.isEmptyOrOnlyWhiteSpace(itemProductEntity.getProductCategoryKey()) || !pinleiTxv.contains(itemProductEntity.getProductCategoryKey()))) {
                    continue;  // 系列为空或不等于本条则过滤
                }
                if (!islogoEmpty && (TextUtils.isEmptyOrOnlyWhiteSpace(itemProductEntity.getProductBelongKey()) || !logo.contains(itemProductEntity.getProductBelongKey()))) {
                    continue;      // 品牌为空或不等于则本条则过滤
                }
                if (!isProductTypeEmpty && (TextUtils.isEmptyOrOnlyWhiteSpace(customerStocksEntity.getProductTypeKey()) || !mProductType.contains(customerStocksEntity.getProductTypeKey()))) {
                    continue;      // 产品类型为空或不等于则本条则过滤
                }
                if (!isStockStatusEmpty && (TextUtils.isEmptyOrOnlyWhiteSpace(customerStocksEntity.getStockSatus()) || !mStockStatus.contains(customerStocksEntity.getStockSatus()))) {
                    continue;      // 库存状态为空或不等于则本条则过滤
                }
                filterList.add(customerStocksEntity);
            }
            // Shows a toast built from two string resources around the number of matching rows,
            // each time a filter runs.
            ToastEx.show(TextUtils.getString(R.string.p1652) + filterList.size() + TextUtils.getString(R.string.p1000));
            return filterList;
        }
    }
}
