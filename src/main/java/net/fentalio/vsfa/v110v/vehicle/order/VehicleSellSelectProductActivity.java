/*
 * Lets the user pick products from the vehicle stock held for one customer and returns the picked
 * entries to the caller. onCreate runs initView, which binds both adapters to the shared lists,
 * then initData, which fills those lists from the database and saved brand preferences, then
 * fecthSelectedProduct, which drops products the caller already holds. The current filter lives in
 * view tags: lvBrandsOrSeries carries the brand keys and radioGroup1 carries the product type. Tab
 * changes, brand clicks, typing and scans all update those tags or the keyword and then call
 * searchProduct, which passes them to the product adapter's filter. Save collects the adapter's
 * selected entries into the result intent.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.AlertDialog;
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

import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v003v.component.ConfigTreeNodeEntity;
import net.fentalio.vsfa.v003v.component.ITreeNode;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v110v.vehicle.adapter.VehicleSelectBrandOrSeriseAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.VehicleSelectSellProductAdapter;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

/**
 * The activity is its own listener for button clicks, for item clicks on both list views, and for
 * tab changes in radioGroup1.
 */
public class VehicleSellSelectProductActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    private RadioButton btnFavorite;
    private RadioButton btnResult;
    private Button btnSelectBrand;
    private EditText edtKeyWord;
    /**
     * Backing list of the brand adapter, changed only in place because the adapter keeps this
     * reference. Row 0 is always the synthetic "All" node, and the rows after it are the
     * second-level children of the chosen first-level brands.
     */
    private List<ConfigTreeNodeEntity> mProductBrandList = new ArrayList<>();
    /**
     * Every first-level brand node, offered as the choices in the brand dialog.
     */
    private List<ConfigTreeNodeEntity> mProductBrandFirstList = new ArrayList<>();
    /**
     * The chosen first-level brands, restored in initData and saved as node keys whenever the
     * dialog confirms.
     */
    private List<ConfigTreeNodeEntity> mSelectedFirstBrandList = new ArrayList<>();
    private VehicleSelectBrandOrSeriseAdapter mBrandOrSeriseAdapter;
    private VehicleSelectSellProductAdapter mSellProductAdapter;
    /**
     * Stock entries for the customer; only the values are used, each becoming one
     * OrderProductEntity.
     */
    private Map<String, StockProductEntity> productEntityMaps;
    /**
     * Backing list of the product adapter, so it is cleared, filled and trimmed in place and never
     * reassigned.
     */
    private List<OrderProductEntity> mSellProductEntityLists = new ArrayList<>();
    private ListView lvBrandsOrSeries;
    private ListView lvProducts;
    /**
     * INTENT_BAR_CODE_NUM is the request code for the scanner, and INTENT_KEY_WORD_NUM is used as
     * the result code when saving.
     */
    public static final String INTENT_KEY_IS_SCAN_PARAM = "isScan";
    public static final int INTENT_BAR_CODE_NUM = 1;
    public static final int INTENT_KEY_WORD_NUM = 2;
    public static final String INTENT_CUSTOMER_ID_INFO = "CustomerID";
    public static final String INTENT_PRODUCT_DATA_INFO = "ProductData";
    private RadioGroup radioGroup1;
    /**
     * Keyword watcher: any text change forces the Result tab, which clears the brand and type
     * filters, then searches by keyword. Tab handlers detach it while they clear the text so that
     * clearing does not jump back to Result.
     */
    private final TextWatcher mTextWatchCode = new DebounceHelper.TextWatcherEx() {
        @Override
        public void afterTextChangedEx(Editable s) {
            // setChecked only fires onCheckedChanged when the tab actually changes, so
            // searchProduct is also called explicitly below.
            btnResult.setChecked(true);
            searchProduct();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_select_product_activity);
        initView();
        initData();
        // Must run after initData, because it removes entries from the list initData just filled.
        fecthSelectedProduct();
    }

    /**
     * 遍历出用户已选择的订单产品 并从选择列表中删除
     */
    private void fecthSelectedProduct() {
        if (getIntent() != null) {
            // A missing or empty list means nothing was chosen before, so every stock product
            // stays offered.
            ArrayList<OrderProductEntity> mList = getIntent().getParcelableArrayListExtra(INTENT_PRODUCT_DATA_INFO);
            if (mList == null || mList.isEmpty())
                return;
            Map<String, OrderProductEntity> mNewList = new HashMap<>();
            for (OrderProductEntity entityNew : mList) {
                for (OrderProductEntity entityOld : mSellProductEntityLists) {
                    // Products match on both product ID and stock status, so the same product in
                    // another stock status stays selectable.
                    if (entityNew.getProductID().equals(entityOld.getProductID()) &&
                            entityNew.getStockSatus().equals(entityOld.getStockSatus())) {
                        // The key is ID plus status, for example "P1" and "A" give "P1A", so an
                        // entry matched more than once is removed only once.
                        mNewList.put(entityOld.getProductID() + entityOld.getStockSatus(), entityOld);
                    }
                }
            }
            for (String key : mNewList.keySet()) {
                // Removes the exact instance found in the list, because entityOld came from
                // mSellProductEntityLists itself.
                mSellProductEntityLists.remove(mNewList.get(key));
            }
            mSellProductAdapter.refresh();
        }
    }

    /**
     * 从intent中获取客户的编码
     */
    private String getCustomerID() {
        // valueOfNoNull guards against the extra being absent, so the DAO lookup never receives
        // null.
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_CUSTOMER_ID_INFO));
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Clearing first keeps a repeat call from duplicating entries.
        mSellProductEntityLists.clear();
        productEntityMaps = new StockProductEntity.Dao(this).getVehicleStockProductMapForCustomer(getCustomerID());
        for (StockProductEntity e : productEntityMaps.values()) {
            OrderProductEntity productEntity = OrderProductEntity.newEntity(e);
            mSellProductEntityLists.add(productEntity);
        }
        mProductBrandFirstList = new ConfigTreeNodeEntity.Dao(this).getAllBrandNodeList();
        // If no saved keys are found, no brand is preselected and the brand list shows only the
        // "All" row.
        List<String> selectUsingFirstProductBrandListNodeKeys = VSfaConfig.getSelectUsingFirstProductBrandList(null);
        if (selectUsingFirstProductBrandListNodeKeys != null) {
            for (ConfigTreeNodeEntity e : mProductBrandFirstList) {
                if (selectUsingFirstProductBrandListNodeKeys.contains(e.getNodeKey())) {
                    mSelectedFirstBrandList.add(e);
                }
            }
        }
        initShowProductBrand();
    }

    /**
     * Rebuilds the brand rows from mSelectedFirstBrandList. For example, with brands A (children
     * A1, A2) and B (child B1) chosen, the rows become All(A, B), A1, A2, B1.
     */
    private void initShowProductBrand() {
        mProductBrandList.clear();
        ConfigTreeNodeEntity configTreeNodeEntity = new ConfigTreeNodeEntity();
        configTreeNodeEntity.setNodeName(getString(R.string.label_All));
        // A freshly created node may have no child list, so one is created before adding.
        List<ConfigTreeNodeEntity> childs = configTreeNodeEntity.getChilds();
        if (childs == null) childs = new ArrayList<>();

        for (ConfigTreeNodeEntity e : mSelectedFirstBrandList) {
            // The first-level brands become children of "All", so selecting "All" filters by every
            // chosen brand's keys.
            childs.add(e);
            List<ConfigTreeNodeEntity> childs222 = e.getChilds();
            if (childs222 != null) mProductBrandList.addAll(childs222);
        }

        configTreeNodeEntity.setChilds(childs);
        mProductBrandList.add(0, configTreeNodeEntity);
        // Simulates a tap on row 0 so onItemClick sets the brand tag to "All" and runs a search.
        // This relies on initView having already set up edtKeyWord and radioGroup1.
        lvBrandsOrSeries.performItemClick(mBrandOrSeriseAdapter.getView(0, null, null), 0, mBrandOrSeriseAdapter.getItemId(0));
    }

    private void initView() {
        TextView txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText(R.string.label_text_AddProduct);
        findViewById(R.id.btn_scan_code).setOnClickListener(this);
        btnSelectBrand = (Button) findViewById(R.id.btnSelectBrand);
        btnSelectBrand.setOnClickListener(this);
        btnFavorite = (RadioButton) findViewById(R.id.btnFavorite);
        btnFavorite.setOnClickListener(this);
        btnFavorite.setVisibility(View.VISIBLE);
        RadioButton btnProduct = (RadioButton) findViewById(R.id.btnProduct);
        btnProduct.setOnClickListener(this);
        // Checked before radioGroup1 gets its listener, so this does not fire onCheckedChanged;
        // the first search comes from initShowProductBrand.
        btnProduct.setChecked(true);
        RadioButton btnGift = (RadioButton) findViewById(R.id.btnGift);
        btnGift.setOnClickListener(this);
        btnResult = (RadioButton) findViewById(R.id.btnResult);
        btnResult.setOnClickListener(this);

        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setText(R.string.label_add);
        btnSave.setOnClickListener(this);
        findViewById(R.id.btnLeft).setOnClickListener(this);
        mBrandOrSeriseAdapter = new VehicleSelectBrandOrSeriseAdapter(VehicleSellSelectProductActivity.this, mProductBrandList);
        lvBrandsOrSeries = (ListView) findViewById(R.id.lv_condition);
        lvBrandsOrSeries.setAdapter(mBrandOrSeriseAdapter);
        lvBrandsOrSeries.setOnItemClickListener(VehicleSellSelectProductActivity.this);
        mSellProductAdapter = new VehicleSelectSellProductAdapter(VehicleSellSelectProductActivity.this, mSellProductEntityLists);
        lvProducts = (ListView) findViewById(R.id.lv_product);
        lvProducts.setAdapter(mSellProductAdapter);
        lvProducts.setOnItemClickListener(VehicleSellSelectProductActivity.this);
        edtKeyWord = (EditText) findViewById(R.id.edt_keywork);
        edtKeyWord.addTextChangedListener(mTextWatchCode);
        radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
        radioGroup1.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only scanner results are handled, and an empty or cancelled scan changes nothing.
        if (requestCode != INTENT_BAR_CODE_NUM) return;
        String code = TextUtils.valueOfNoNull(QrScanHelper.onResult(requestCode, resultCode, data));
        if (code.isEmpty()) return;
        // Setting the text triggers mTextWatchCode, which switches to the Result tab and searches
        // by the scanned code; the cursor is then moved to the end.
        edtKeyWord.setText(code);
        edtKeyWord.setSelection(edtKeyWord.getText().toString().length());
    }

    @Override
    public void onBackPressed() {
        // Leaving needs confirmation and finishes without setting a result, so any picks are
        // discarded.
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_warning_infomation)
                .setMessage(R.string.label_info_ExitWarningMsg)
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Each tab sets the two filter tags and the brand controls, then searches. Product uses no
        // type tag, Gift uses "02", Favorite uses "03", and Result uses neither type nor brand.
        switch (checkedId) {
            case R.id.btnProduct:
                lvBrandsOrSeries.setVisibility(View.VISIBLE);
                // This inner search runs with the old type tag and keyword. The final
                // searchProduct below repeats it with the tab's real state.
                initShowProductBrand();
                radioGroup1.setTag(null);
                // The watcher is removed while clearing, or clearing the text would switch to the
                // Result tab.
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
            case R.id.btnFavorite:
                lvBrandsOrSeries.setVisibility(View.GONE);
                lvBrandsOrSeries.setTag(null);
                // Favorite keeps the current keyword, unlike Product and Gift.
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
        }
    }

    @Override
    public void onClick(View v) {
        hideSoftKeyboard();
        switch (v.getId()) {
            case R.id.btnSelectBrand:
                // Multi-choice dialog over all first-level brands, with the current choices
                // preselected.
                MessageUtils.showMultiChoiceListDialog(VehicleSellSelectProductActivity.this,
                        getString(R.string.text_label_choosePinpai),
                        mProductBrandFirstList, mSelectedFirstBrandList,
                        new MessageUtils.OnItemEqualsListener<ConfigTreeNodeEntity>() {
                            @Override
                            public boolean equals(@NonNull ConfigTreeNodeEntity item1, @NonNull ConfigTreeNodeEntity item2) {
                                // Items are matched by node key rather than by instance, so
                                // preselection works across lists built by separate loads.
                                return item1.getNodeKey().equals(item2.getNodeKey());
                            }
                        }, new MessageUtils.OnMultiItemsSelectedListener<ConfigTreeNodeEntity>() {
                            @Override
                            public void OnMultiItemsSelected(@Nullable List<ConfigTreeNodeEntity> selectedItems) {
                                // Filled in place because initShowProductBrand reads this same
                                // list. Null from the dialog leaves no brand chosen.
                                VehicleSellSelectProductActivity.this.mSelectedFirstBrandList.clear();
                                List<String> list = new ArrayList<>();
                                if (selectedItems != null) {
                                    VehicleSellSelectProductActivity.this.mSelectedFirstBrandList.addAll(selectedItems);
                                }
                                for (ConfigTreeNodeEntity e : VehicleSellSelectProductActivity.this.mSelectedFirstBrandList) {
                                    list.add(e.getNodeKey());
                                }
                                // The saved keys are what initData reads on the next launch.
                                VSfaConfig.setSelectUsingFirstProductBrandList(list);
                                initShowProductBrand();
                            }
                        });
                break;
            case R.id.btnSave:
                ArrayList<OrderProductEntity> mList = new ArrayList<>();
                // Only entries the adapter reports as selected are returned, in the map's key
                // iteration order.
                Map<String, OrderProductEntity> isSelectedMap = mSellProductAdapter.getSelectOrderProductEntityMap();
                for (String key : isSelectedMap.keySet()) {
                    mList.add(isSelectedMap.get(key));
                }
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra(INTENT_PRODUCT_DATA_INFO, mList);
                // The caller receives INTENT_KEY_WORD_NUM as the result code rather than
                // RESULT_OK.
                setResult(INTENT_KEY_WORD_NUM, intent);
                finish();
                break;
            case R.id.btn_scan_code:
                // The scan result comes back through onActivityResult under request code
                // INTENT_BAR_CODE_NUM.
                QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);
                break;
            case R.id.btnLeft:
                // The title-bar back button goes through the same exit confirmation.
                onBackPressed();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        if (parent == lvBrandsOrSeries) {
            // A brand row sets the brand filter to every node key under that row, via
            // ITreeNode.NodeUtil, and searches again.
            mBrandOrSeriseAdapter.setSelected(position);
            ConfigTreeNodeEntity item = mBrandOrSeriseAdapter.getItem(position);
            lvBrandsOrSeries.setTag(ITreeNode.NodeUtil.getAllNodeKey(item));
            mBrandOrSeriseAdapter.refresh();
            mSellProductAdapter.refresh();
            searchProduct();
        } else if (parent == lvProducts) {
            // A product row toggles its selected flag; save later reads these flags through the
            // adapter's map.
            if (mSellProductAdapter.getItem(position).isSelected()) {
                mSellProductAdapter.getItem(position).setSelected(false);
            } else {
                mSellProductAdapter.getItem(position).setSelected(true);
            }
            mSellProductAdapter.refresh();
        }
    }

    private void searchProduct() {
        String selectedBrand = TextUtils.valueOfNoNull(lvBrandsOrSeries.getTag());
        String keyWord = TextUtils.valueOfNoNull(edtKeyWord.getText());
        String productType = TextUtils.valueOfNoNull(radioGroup1.getTag());
        // Favorite is not a real product type. "03" moves into the special filter and the type is
        // cleared. For example, the Favorite tab gives type "" and special "03", while the Gift
        // tab gives type "02" and special "".
        boolean isFavorite = "03".equals(productType);
        String isSpecialFilter = "";
        if (isFavorite) {
            isSpecialFilter = productType;
            productType = "";
        }
        mSellProductAdapter.filter(selectedBrand, keyWord, productType, isSpecialFilter);
    }
}
