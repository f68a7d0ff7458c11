/*
 * Lets the user pick products to add to an order for one customer and returns the IDs of the
 * picked products to the caller. onCreate builds the views, loads the products the caller allows,
 * drops those the caller says are already chosen, and runs a first search. The product adapter is
 * then filtered again on each brand click, tab change or keyword edit. The brand rows are rebuilt
 * from the first-level brands, and that choice is saved through InnerState so it is still there
 * next time. Save returns the selected product IDs, and Back asks for confirmation before closing
 * without a result.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v003v.component.ITreeNode;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class OrderSelectProductActivity_JMLXLSB extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Intent extra holding the customer ID. It is used for the product query and decides the
     * adapter's third constructor argument.
     */
    public static final String INTENT_CUSTOMER_ID_INFO = "CustomerID";
    /**
     * Intent extra key used both ways: on input it lists product IDs already chosen, which are
     * hidden; on output it carries the IDs picked here.
     */
    public static final String INTENT_PRODUCT_DATA_INFO = "ProductData";
    /**
     * Intent extra key for the product IDs that may be offered. When it is missing or empty, no
     * products are loaded.
     */
    public static final String INTENT_PRODUCT_COULD_SALE_ID_LIST = "客户可以售卖的产品ID列表";
    /**
     * Request code passed to QrScanHelper when starting a scan.
     */
    public static final int INTENT_BAR_CODE_NUM = 1;
    /**
     * Result code set on the result intent when Save is pressed.
     */
    public static final int INTENT_KEY_WORD_NUM = 2;
    private RadioButton btnFavorite;
    private RadioButton btnResult;
    private EditText edtKeyWord;
    private RadioGroup radioGroup1;
    private VehicleSelectBrandOrSeriseAdapter mBrandOrSeriseAdapter;
    private VehicleSelectOrderProductAdapter mOrderProductAdapter;
    /**
     * Rows of the brand/series list. The field is never reassigned, only cleared and refilled, and
     * row 0 is always the synthetic all-brands node.
     */
    private List<ConfigTreeNodeEntity> mProductBrandList = new ArrayList<>();
    /**
     * All first-level brand nodes, offered as choices in the brand dialog.
     */
    private List<ConfigTreeNodeEntity> mProductBrandFirstList = new ArrayList<>();
    /**
     * First-level brands the user has picked. They are restored from InnerState in initData and
     * replaced by the dialog.
     */
    private List<ConfigTreeNodeEntity> mSelectedFirstBrandList = new ArrayList<>();
    private ListView lvBrandsOrSeries;
    private ListView lvProducts;
    private Button btnSelectBrand;
    /**
     * Products on offer, given to the product adapter. Each entry is also held in
     * mProductIdAndOrderProductEntityMap.
     */
    private List<OrderProductEntity> mOrderProductEntityLists = new ArrayList<>();
    /**
     * Any edit to the keyword field switches to the result tab. That tab clears the brand and
     * belong filters, so a keyword searches every product.
     */
    private final TextWatcher mTextWatchCode = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checking btnResult runs onCheckedChanged when it was not already checked. That
            // searches once, and the call below searches again with the new text.
            btnResult.setChecked(true);
            searchProduct();
        }
    };
    /**
     * Persists the keys of the chosen first-level brands across launches.
     */
    private InnerState mState = new InnerState();
    /**
     * Product ID to order entity. It is used to skip duplicate IDs while loading and to find
     * entries to hide in fecthSelectedProduct.
     */
    private Map<String, OrderProductEntity> mProductIdAndOrderProductEntityMap = new HashMap<>();

    /**
     * Builds a new order line from a stock product by copying its small-unit and big-unit IDs,
     * names, barcodes, prices, counts and units. It also copies the spec, stock status, scale
     * factor, SKU, type/belong/category keys and promotion fields. It reads nothing else.
     */
    private OrderProductEntity createNewOrderProductEntity(StockProductEntity mCurrentProduct) {
        OrderProductEntity mOrderProductEntity;
        mOrderProductEntity = new OrderProductEntity();
        mOrderProductEntity.setProductID(mCurrentProduct.getProductID());
        mOrderProductEntity.setProductName(mCurrentProduct.getProductName());
        mOrderProductEntity.setBarCode(mCurrentProduct.getBarCode());
        mOrderProductEntity.setMaxPrice(mCurrentProduct.getMaxPrice());
        mOrderProductEntity.setMinPrice(mCurrentProduct.getMinPrice());
        mOrderProductEntity.setProductCount(mCurrentProduct.getProductCount());
        mOrderProductEntity.setProductUnit(mCurrentProduct.getProductUnit());
        mOrderProductEntity.setStandardPrice(mCurrentProduct.getStandardPrice());
        mOrderProductEntity.setLastSalesPrice(mCurrentProduct.getLastSalesPrice());
        mOrderProductEntity.setCostPrice(mCurrentProduct.getCostPrice());
        mOrderProductEntity.setProductNumber(mCurrentProduct.getProductNumber());
        mOrderProductEntity.setBigProductID(mCurrentProduct.getBigProductID());
        mOrderProductEntity.setBigProductName(mCurrentProduct.getBigProductName());
        mOrderProductEntity.setBigBarCode(mCurrentProduct.getBigBarCode());
        mOrderProductEntity.setBigMaxPrice(mCurrentProduct.getBigMaxPrice());
        mOrderProductEntity.setBigMinPrice(mCurrentProduct.getBigMinPrice());
        mOrderProductEntity.setBigProductCount(mCurrentProduct.getBigProductCount());
        mOrderProductEntity.setBigProductUnit(mCurrentProduct.getBigProductUnit());
        mOrderProductEntity.setBigStandardPrice(mCurrentProduct.getBigStandardPrice());
        mOrderProductEntity.setBigLastSalesPrice(mCurrentProduct.getBigLastSalesPrice());
        mOrderProductEntity.setBigCostPrice(mCurrentProduct.getBigCostPrice());
        mOrderProductEntity.setBigProductCount(mCurrentProduct.getBigProductCount());
        mOrderProductEntity.setBigProductNumber(mCurrentProduct.getBigProductNumber());
        mOrderProductEntity.setSpec(mCurrentProduct.getSpec());
        mOrderProductEntity.setStockSatus(mCurrentProduct.getStockSatus());
        mOrderProductEntity.setScaleFactor(mCurrentProduct.getScaleFactor());
        mOrderProductEntity.setSKU(mCurrentProduct.getSKU());
        mOrderProductEntity.setProductTypeKey(mCurrentProduct.getProductTypeKey());
        mOrderProductEntity.setProductBelongKey(mCurrentProduct.getProductBelongKey());
        mOrderProductEntity.setProductCategoryKey(mCurrentProduct.getProductCategoryKey());
        mOrderProductEntity.setPromotionContent(mCurrentProduct.getPromotion_Content());
        mOrderProductEntity.setPromotionEndDateTime(mCurrentProduct.getPromotion_EndDateTime());
        mOrderProductEntity.setPromotionStartDateTime(mCurrentProduct.getPromotion_StartDateTime());
        mOrderProductEntity.setPromotionIsEnabled(mCurrentProduct.getPromotion_IsEnabled());
        return mOrderProductEntity;
    }

    /**
     * initView must run first, because initData and fecthSelectedProduct use the adapters and list
     * views it creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.add_select_product_activity);
        initView();
        initData();
        fecthSelectedProduct();
        searchProduct();
    }

    /**
     * Loads the customer's saleable products from the database and keeps only those whose ID is in
     * the allowed-ID extra. Each ID is kept at most once, in the order the DAO returns them. It
     * then restores the saved brand selection by matching node keys against all first-level brands
     * and builds the brand rows.
     */
    private void initData() {
        mOrderProductEntityLists.clear();
        List<String> stringArrayList = getIntent().getStringArrayListExtra(INTENT_PRODUCT_COULD_SALE_ID_LIST);
        if (stringArrayList != null && !stringArrayList.isEmpty()) {
            StockProductEntity.Dao dao = new StockProductEntity.Dao(this);
            List<StockProductEntity> list = dao.getAllSaleProductListForCustomer(getCustomerID());
            for (StockProductEntity value : list) {
                if (stringArrayList.contains(value.getProductID()) && !mProductIdAndOrderProductEntityMap.containsKey(value.getProductID())) {
                    OrderProductEntity newOrderProductEntity = createNewOrderProductEntity(value);
                    mProductIdAndOrderProductEntityMap.put(value.getProductID(), newOrderProductEntity);
                    mOrderProductEntityLists.add(newOrderProductEntity);
                }
            }
        }

        mProductBrandFirstList = new ConfigTreeNodeEntity.Dao(this).getAllBrandNodeList();
        List<String> selectedList = mState.getSelectUsingFirstProductBrandList();
        // No saved selection leaves mSelectedFirstBrandList empty, so the brand list shows only
        // the all-brands row.
        if (selectedList != null) {
            for (ConfigTreeNodeEntity entity : mProductBrandFirstList) {
                if (selectedList.contains(entity.getNodeKey())) {
                    mSelectedFirstBrandList.add(entity);
                }
            }
        }
        initShowProductBrand();
    }

    /**
     * Rebuilds the brand rows as a synthetic "全部" node followed by the children of each selected
     * first-level brand. A brand with no children is listed itself. For example, brand A with
     * series A1 and A2 plus childless brand B gives the rows [全部, A1, A2, B]. All selected brands
     * become children of 全部, so selecting row 0 filters by all of them.
     */
    private void initShowProductBrand() {
        mProductBrandList.clear();
        ConfigTreeNodeEntity item = new ConfigTreeNodeEntity();
        item.setNodeName("全部");
        List<ConfigTreeNodeEntity> childs = item.getChilds();
        // A freshly created node may return null from getChilds, so a new list is used and
        // attached with setChilds below.
        if (childs == null) {
            childs = new ArrayList<>();
        }

        for (ConfigTreeNodeEntity nodeEntity : mSelectedFirstBrandList) {
            childs.add(nodeEntity);
            List<ConfigTreeNodeEntity> entityList = nodeEntity.getChilds();
            if (entityList != null && !entityList.isEmpty()) {
                mProductBrandList.addAll(entityList);
            } else {
                mProductBrandList.add(nodeEntity);
            }
        }
        item.setChilds(childs);
        mProductBrandList.add(0, item);
        // Simulates a click on row 0, which goes through onItemClick. That sets the brand filter
        // tag to the keys under 全部, refreshes both adapters and searches.
        lvBrandsOrSeries.performItemClick(mBrandOrSeriseAdapter.getView(0, null, null), 0, mBrandOrSeriseAdapter.getItemId(0));
    }

    private void initView() {

        ((TextView) findViewById(R.id.txvTitle)).setText("添加产品");
        findViewById(R.id.btn_scan_code).setOnClickListener(this);
        btnSelectBrand = findViewById(R.id.btnSelectBrand);
        btnSelectBrand.setOnClickListener(this);
        btnFavorite = findViewById(R.id.btnFavorite);
        btnFavorite.setOnClickListener(this);
        btnFavorite.setVisibility(View.VISIBLE);
        btnFavorite.setVisibility(View.GONE);
        final RadioButton btnProduct = findViewById(R.id.btnProduct);
        btnProduct.setOnClickListener(this);
        btnProduct.setChecked(true);
        RadioButton btnGift = findViewById(R.id.btnGift);
        btnGift.setOnClickListener(this);
        btnResult = findViewById(R.id.btnResult);
        btnResult.setOnClickListener(this);
        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setText(R.string.label_add);
        btnSave.setOnClickListener(this);
        findViewById(R.id.btnLeft).setOnClickListener(this);
        mBrandOrSeriseAdapter = new VehicleSelectBrandOrSeriseAdapter(this, mProductBrandList);
        lvBrandsOrSeries = findViewById(R.id.lv_condition);
        lvBrandsOrSeries.setAdapter(mBrandOrSeriseAdapter);
        lvBrandsOrSeries.setOnItemClickListener(this);
        // The third argument is true only when the customer ID extra is not blank.
        mOrderProductAdapter = new VehicleSelectOrderProductAdapter(this, mOrderProductEntityLists, !TextUtils.isEmptyOrOnlyWhiteSpace(getCustomerID()));
        lvProducts = findViewById(R.id.lv_product);
        lvProducts.setAdapter(mOrderProductAdapter);
        lvProducts.setOnItemClickListener(this);
        edtKeyWord = findViewById(R.id.edt_keywork);
        edtKeyWord.addTextChangedListener(mTextWatchCode);
        radioGroup1 = findViewById(R.id.radioGroup1);
        radioGroup1.setOnCheckedChangeListener(this);
        // Refreshes the product list whenever the customer-image sync broadcasts. The receiver is
        // unregistered in onDestroy.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mOrderProductAdapter != null) {
                    mOrderProductAdapter.refresh();
                }
            }
        });
    }

    /**
     * Whatever QrScanHelper.onResult returns becomes the keyword. The text watcher then switches
     * to the result tab and searches for it. The cursor is moved to the end of the new text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        edtKeyWord.setText(QrScanHelper.onResult(requestCode,resultCode,data));
        edtKeyWord.setSelection(edtKeyWord.getText().toString().length());
    }

    /**
     * Removes from the list the products whose IDs the caller passed as already chosen. They stay
     * in the ID map but are no longer shown. The trimmed list is then handed to the adapter as its
     * unfiltered items.
     */
    private void fecthSelectedProduct() {
        if (getIntent() != null) {
            List<String> selectedKeyList = getIntent().getStringArrayListExtra(INTENT_PRODUCT_DATA_INFO);
            if (selectedKeyList != null && !selectedKeyList.isEmpty()) {
                for (String key : selectedKeyList) {
                    OrderProductEntity entity = mProductIdAndOrderProductEntityMap.get(key);
                    if (entity != null) {
                        mOrderProductEntityLists.remove(entity);
                    }
                }
            }
            mOrderProductAdapter.setOriginalItems(mOrderProductEntityLists);
            mOrderProductAdapter.refresh();
        }
    }

    /**
     * Returns the customer ID extra, converted with TextUtils.valueOfNoNull.
     */
    private String getCustomerID() {
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_CUSTOMER_ID_INFO));
    }

    @Override
    public void onClick(View view) {
        hideSoftKeyboard();
        switch (view.getId()) {
            case R.id.btn_scan_code:
                QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);
                break;
            case R.id.btnSelectBrand:
                MessageUtils.showMultiChoiceListDialog(this, getString(R.string.text_label_choosePinpai),
                        mProductBrandFirstList, mSelectedFirstBrandList,
                        new MessageUtils.OnItemEqualsListener<ConfigTreeNodeEntity>() {

                            @Override
                            public boolean equals(@NonNull ConfigTreeNodeEntity item, @NonNull ConfigTreeNodeEntity selectedItem) {
                                // Brands are treated as the same when their node keys are equal,
                                // so the dialog can pre-check the current selection.
                                return item.getNodeKey().equals(selectedItem.getNodeKey());
                            }
                        }, new MessageUtils.OnMultiItemsSelectedListener<ConfigTreeNodeEntity>() {
                            @Override
                            public void OnMultiItemsSelected(@Nullable List<ConfigTreeNodeEntity> selectedItems) {
                                // The previous selection is discarded. A null result from the
                                // dialog leaves no brand selected, and an empty key list is saved.
                                mSelectedFirstBrandList.clear();
                                List<String> selectedList = new ArrayList<String>();
                                if (selectedItems != null) {
                                    mSelectedFirstBrandList.addAll(selectedItems);
                                }

                                for (ConfigTreeNodeEntity item : mSelectedFirstBrandList) {
                                    selectedList.add(item.getNodeKey());
                                }
                                mState.setSelectUsingFirstProductBrandList(selectedList);
                                // Rebuilding the rows also clicks row 0 again, so the product
                                // filter follows the new brand choice at once.
                                initShowProductBrand();
                            }
                        });

                break;
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnSave:
                // Collects the IDs of the adapter's selected entries, once each even when several
                // map entries share a product ID. The capacity is only a sizing hint.
                ArrayList<String> arr = new ArrayList<>(mOrderProductAdapter.getCount());
                for (Map.Entry<String, OrderProductEntity> item : mOrderProductAdapter.getSelectOrderProductEntityMap().entrySet()) {
                    if (!arr.contains(item.getValue().getProductID())) {
                        arr.add(item.getValue().getProductID());
                    }
                }
                Intent intent = new Intent();
                intent.putStringArrayListExtra(INTENT_PRODUCT_DATA_INFO, arr);
                setResult(INTENT_KEY_WORD_NUM, intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Asks before leaving. Only "yes" finishes, and no result is set, so the caller gets no
     * product IDs.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle("提示信息")
                .setMessage("返回将丢失当前选择商品信息,请确认是否退出?")
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * A brand row click makes that node the brand filter. A product row click toggles that
     * product's selected flag, which Save later reads through the adapter's selection map.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        hideSoftKeyboard();
        if (adapterView == lvBrandsOrSeries) {
            mBrandOrSeriseAdapter.setSelected(i);
            ConfigTreeNodeEntity entity = mBrandOrSeriseAdapter.getItem(i);
            // The tag holds the keys returned by ITreeNode.NodeUtil.getAllNodeKey for the clicked
            // node. searchProduct reads it as the brand filter.
            lvBrandsOrSeries.setTag(ITreeNode.NodeUtil.getAllNodeKey(entity));
            mBrandOrSeriseAdapter.refresh();
            mOrderProductAdapter.refresh();
            searchProduct();
        } else if (adapterView == lvProducts) {
            if (mOrderProductAdapter.getItem(i).isSelected()) {
                mOrderProductAdapter.getItem(i).setSelected(false);
            } else {
                mOrderProductAdapter.getItem(i).setSelected(true);
            }
            mOrderProductAdapter.refresh();
        }
    }

    /**
     * Each tab sets the view tags that searchProduct turns into filters. The brand tag comes from
     * the clicked brand row, and the radio-group tag is null, "02" or "03".
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkId) {
        switch (checkId) {
            case R.id.btnProduct:
                lvBrandsOrSeries.setVisibility(View.VISIBLE);
                // Rebuilding the rows re-clicks row 0, which restores the all-brands tag that the
                // other tabs clear.
                initShowProductBrand();
                radioGroup1.setTag(null);
                // The watcher is detached while clearing the keyword, so the clear does not switch
                // to the result tab.
                edtKeyWord.removeTextChangedListener(mTextWatchCode);
                edtKeyWord.setText(null);
                edtKeyWord.addTextChangedListener(mTextWatchCode);
                btnSelectBrand.setVisibility(View.VISIBLE);
                searchProduct();
                break;
            case R.id.btnGift:
                lvBrandsOrSeries.setVisibility(View.GONE);
                lvBrandsOrSeries.setTag(null);
                radioGroup1.setTag("02");
                edtKeyWord.removeTextChangedListener(mTextWatchCode);
                edtKeyWord.setText(null);
                edtKeyWord.addTextChangedListener(mTextWatchCode);
                btnSelectBrand.setVisibility(View.GONE);
                searchProduct();
                break;
            // Unlike the product and gift tabs, the keyword is kept here.
            case R.id.btnFavorite:
                lvBrandsOrSeries.setVisibility(View.GONE);
                lvBrandsOrSeries.setTag(null);
                radioGroup1.setTag("03");
                btnSelectBrand.setVisibility(View.GONE);
                searchProduct();
                break;
            case R.id.btnResult:
                lvBrandsOrSeries.setVisibility(View.GONE);
                lvBrandsOrSeries.setTag(null);
                radioGroup1.setTag(null);
                btnSelectBrand.setVisibility(View.GONE);
                searchProduct();
                break;
            default:
                break;
        }
    }

    /**
     * Gathers the brand tag, the keyword and the radio-group tag, each converted with
     * TextUtils.valueOfNoNull, and passes them to the adapter filter. For example, the gift tab
     * filters with belong key "02" and collect key "".
     */
    private void searchProduct() {
        String selectBrand = TextUtils.valueOfNoNull(lvBrandsOrSeries.getTag());
        String keyWord = TextUtils.valueOfNoNull(edtKeyWord.getText());
        String productBelongKey = TextUtils.valueOfNoNull(radioGroup1.getTag());
        String productBelongKey_temp = productBelongKey;
        String productCollectKey = "";
        // The favorite tag is passed as the collect key instead of the belong key
        if ("03".equals(productBelongKey_temp)) {
            productCollectKey = productBelongKey_temp;
            productBelongKey_temp = "";
        }

        // The favorite tab therefore filters with belong key "" and collect key "03".
        mOrderProductAdapter.filter(selectBrand, keyWord, productBelongKey_temp, productCollectKey);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in initView.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }


    /**
     * Stores the chosen first-level brand keys through BaseState. The same name is used for both
     * the storage and the entry key.
     */
    private class InnerState extends BaseState {

        InnerState() {
            super(VSfaApplication.getInstance(), "SelectUsingFirstProductBrandList");
        }

        @Nullable
        List<String> getSelectUsingFirstProductBrandList() {
            return getStringList("SelectUsingFirstProductBrandList");
        }

        void setSelectUsingFirstProductBrandList(@Nullable List<String> list) {
            // The write is committed right away, so the selection is saved even if the activity
            // finishes straight after.
            putStringList("SelectUsingFirstProductBrandList", list).commit();
        }

    }
}
