/*
 * Lets the user pick products to return from a vehicle's sale stock and hands the picks back to
 * the caller as a parcelable list. onCreate wires the views, then loads the sale products and the
 * brand tree, then restores earlier picks from the intent. That order matters, because each step
 * writes into views or adapters made by the one before. Four radio modes, the brand/series list
 * and the keyword box each store a filter in a view tag or in their text, and searchProduct
 * gathers these and passes them to the product adapter. Save rebuilds entities from the adapter's
 * selection map and finishes with RESULT_OK.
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

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity;
import net.fentalio.vsfa.v003v.component.ITreeNode2;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v110v.vehicle.adapter.VehicleSelectReturnProductAdapter;
import net.fentalio.vsfa.v110v.vehicle.add.SelectBrandOrSeriseAdapter;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

@Deprecated
public class VehicleReturnSelectProductActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    public static final String INTENT_KEY_SELL_PRODUCT = "sellProduct";
    /**
     * Rows of the left-hand list. Element 0 is a synthetic "All" node, followed by the series
     * (children) of each chosen first-level brand. The brand adapter is built over this same list
     * instance, so the list is cleared and refilled rather than replaced.
     */
    private List<SCM05_LesseeTreeEntity> mProductBrandList = new ArrayList<>();
    /**
     * The whole brand/series tree from the local database. It is also the choice set for the brand
     * picker dialog.
     */
    private List<SCM05_LesseeTreeEntity> mPinPaiXiLieFenLeiList = new ArrayList<>();
    private SelectBrandOrSeriseAdapter mBrandOrSeriseAdapter;
    /**
     * First-level brands currently shown. It is seeded from the node keys saved in VSfaConfig and
     * replaced whenever the brand picker returns.
     */
    private List<SCM05_LesseeTreeEntity> mSelectedFirstBrandList = new ArrayList<>();
    private VehicleSelectReturnProductAdapter mOrderProductAdapter;
    private ListView lvBrandsOrSeries;
    private ListView lvProducts;
    private EditText edtKeyWord;
    private RadioGroup radioGroup1;
    private RadioButton btnSearch;
    private RadioButton btnFavorite;
    private Button btnSelectBrand;
    /**
     * Request code passed to the QR scanner. onActivityResult does not check it and accepts any
     * RESULT_OK.
     */
    public static final int INTENT_BAR_CODE_NUM = 1;
    public static final int INTENT_KEY_WORD_NUM = 2;
    public static final String INTENT_CUSTOMER_ID_INFO = "CustomerID";
    /**
     * Extra name for both the incoming list of already-picked products and the outgoing result
     * list.
     */
    public static final String INTENT_PRODUCT_DATA_INFO = "ProductData";

    private List<OrderProductEntity> mOrderProductEntityLists = new ArrayList<>();//库存商品集合


    /**
     * Restores earlier picks. Each incoming entity is keyed by product ID concatenated with stock
     * status, e.g. "P100" and "01" give "P10001"; Save later splits this same key format. It must
     * run after initView and initData, since it writes into the product adapter. A missing or
     * empty list leaves the adapter's selection untouched.
     */
    private void fecthSelectedProduct() {
        if (getIntent() == null) {
            return;
        }
        ArrayList<OrderProductEntity> productList = getIntent().getParcelableArrayListExtra(INTENT_PRODUCT_DATA_INFO);
        if (productList == null || productList.isEmpty()) {
            return;
        }
        HashMap<String, OrderProductEntity> stringOrderProductEntityHashMap = new HashMap<>();
        for (OrderProductEntity orderProductEntity : productList) {
            stringOrderProductEntityHashMap.put(orderProductEntity.getProductID() + orderProductEntity.getStockSatus(), orderProductEntity);
        }
        mOrderProductAdapter.setSelectOrderProductEntityMap(stringOrderProductEntityHashMap);
        mOrderProductAdapter.refresh();
    }

    private String getCustomerID() {
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_CUSTOMER_ID_INFO));
    }

    @Nullable
    public final String getProductCustomerGroupdIDownloaded() {
        return TextUtils.valueOfNoNull(getIntent().getStringExtra("产品客户组id"));
    }

    /**
     * Refills the product source list in place, since the adapter holds this same list object. A
     * blank customer ID loads every sale product; otherwise the DAO gets the customer ID and the
     * product customer group ID from the intent. Brands whose node key is in the saved selection
     * go into mSelectedFirstBrandList, and then the left list is drawn.
     */
    private void initData() {
        mOrderProductEntityLists.clear();
        StockProductEntity.Dao saleProductDao = new StockProductEntity.Dao(this);
        List<StockProductEntity> saleProductList = TextUtils.isEmptyOrOnlyWhiteSpace(getCustomerID()) ?
                saleProductDao.getAllSaleProductList()
                : saleProductDao.getAllSaleProductList(getCustomerID(), getProductCustomerGroupdIDownloaded());
        for (StockProductEntity saleProduct: saleProductList) {
            mOrderProductEntityLists.add(OrderProductEntity.newEntity(saleProduct));
        }

        SCM05_LesseeTreeEntity.Dao pinPaiXiLieFenLeiDao = new SCM05_LesseeTreeEntity.Dao(this);
        mPinPaiXiLieFenLeiList = pinPaiXiLieFenLeiDao.getPinPaiXiLieFenLeiList();
        List<String> selectedBrandNodeKeys = VSfaConfig.getSelectUsingFirstProductBrandList(mPinPaiXiLieFenLeiList);
        // When no saved selection comes back, no brand is preselected and only the All row
        // appears.
        if (selectedBrandNodeKeys != null) {
            for (SCM05_LesseeTreeEntity pinPaiOrXiLieFenLei : mPinPaiXiLieFenLeiList) {
                if (selectedBrandNodeKeys.contains(pinPaiOrXiLieFenLei.getNodeKey())) {
                    mSelectedFirstBrandList.add(pinPaiOrXiLieFenLei);
                }
            }
        }
        initShowProductBrand();
    }

    /**
     * Rebuilds the left list. The All root gets every selected first-level brand as a child, while
     * the visible rows are the root followed by those brands' series. The final performItemClick
     * fires onItemClick for row 0, which sets the node-key tag and runs a search. It needs
     * lvBrandsOrSeries and the adapter from initView.
     */
    private void initShowProductBrand() {
        mProductBrandList.clear();
        SCM05_LesseeTreeEntity root = new SCM05_LesseeTreeEntity();
        root.setNodeName(getString(R.string.label_All));
        List<SCM05_LesseeTreeEntity> childNodeList = root.getChilds();
        // A freshly built entity may hand back null children, hence the fallback list.
        if (childNodeList == null) {
            childNodeList = new ArrayList<>();
        }
        for (SCM05_LesseeTreeEntity selectedFirstBrand : mSelectedFirstBrandList) {
            childNodeList.add(selectedFirstBrand);
            List<SCM05_LesseeTreeEntity> seriseList = selectedFirstBrand.getChilds();
            if (seriseList != null) {
                mProductBrandList.addAll(seriseList);
            }
        }
        root.setChilds(childNodeList);
        // The root is inserted at index 0 after the series are added, so row 0 is always All.
        mProductBrandList.add(0, root);
        lvBrandsOrSeries.performItemClick(mBrandOrSeriseAdapter.getView(0, null, null), 0, mBrandOrSeriseAdapter.getItemId(0));
    }

    private void initView() {
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_text_AddProduct);
        findViewById(R.id.btnScanCode).setOnClickListener(new OnNoRepeatClickListener(this));
        btnSelectBrand = (Button) findViewById(R.id.btnSelectBrand);
        btnSelectBrand.setOnClickListener(new OnNoRepeatClickListener(this));
        RadioButton btnProduct = (RadioButton) findViewById(R.id.btnProduct);
        btnProduct.setOnClickListener(new OnNoRepeatClickListener(this));
        // Checked before radioGroup1's listener is attached at the end of initView, so this does
        // not trigger onCheckedChanged; initData draws the brand list instead.
        btnProduct.setChecked(true);
        ((RadioButton) findViewById(R.id.btnGift)).setOnClickListener(new OnNoRepeatClickListener(this));
        btnSearch = (RadioButton) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new OnNoRepeatClickListener(this));
        btnFavorite = (RadioButton) findViewById(R.id.btnFavorite);
        btnFavorite.setOnClickListener(new OnNoRepeatClickListener(this));
        btnFavorite.setVisibility(View.VISIBLE);

        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setText(R.string.label_add);
        btnSave.setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));

        mBrandOrSeriseAdapter = new SelectBrandOrSeriseAdapter(this, mProductBrandList);
        lvBrandsOrSeries = (ListView) findViewById(R.id.lv_condition);
        lvBrandsOrSeries.setAdapter(mBrandOrSeriseAdapter);
        lvBrandsOrSeries.setOnItemClickListener(this);

        // Built over mOrderProductEntityLists, which initData fills afterwards.
        mOrderProductAdapter = new VehicleSelectReturnProductAdapter(this, mOrderProductEntityLists);
        lvProducts = (ListView) findViewById(R.id.lv_product);
        lvProducts.setAdapter(mOrderProductAdapter);
        lvProducts.setOnItemClickListener(this);

        edtKeyWord = (EditText) findViewById(R.id.edt_keywork);
        edtKeyWord.addTextChangedListener(mTextWatchCode);
        radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
        radioGroup1.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanned text goes into the keyword box, which fires the text watcher and so switches
        // to search mode. The cursor is then moved to the end of the text.
        if (resultCode == RESULT_OK && data != null) {
            edtKeyWord.setText(QrScanHelper.onResult(requestCode, resultCode, data));
            edtKeyWord.setSelection(edtKeyWord.getText().toString().length());
        }
    }


    @Override
    public void onBackPressed() {

        // Back asks for confirmation. Yes finishes without calling setResult, so the caller gets
        // RESULT_CANCELED and the picks are dropped.
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_warning_infomation)
                .setMessage(R.string.label_info_ExitWarningMsg)
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * An edit to the keyword checks btnSearch, which through onCheckedChanged hides the brand list
     * and clears the node-key and radio tags. It then filters by the new text.
     */
    private final TextWatcher mTextWatchCode = new DebounceHelper.TextWatcherEx() {
        @Override
        public void afterTextChangedEx(Editable s) {
            btnSearch.setChecked(true);
            searchProduct();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Each mode sets the tags searchProduct reads. Product shows and redraws the brand list (its
     * row-0 click sets the node-key tag). Gift stores "02" as the radio tag, Search clears both
     * tags, and Favorite stores "03". Product and Gift also clear the keyword, while Search and
     * Favorite keep it.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        if (checkedId == R.id.btnProduct) {
            lvBrandsOrSeries.setVisibility(View.VISIBLE);
            initShowProductBrand();
            radioGroup1.setTag(null);
            // The watcher is detached while the keyword is cleared. Otherwise the change would
            // check btnSearch and switch away from the mode just chosen.
            edtKeyWord.removeTextChangedListener(mTextWatchCode);
            edtKeyWord.setText(null);
            edtKeyWord.addTextChangedListener(mTextWatchCode);
            btnSelectBrand.setVisibility(View.VISIBLE);
            searchProduct();
        } else if (checkedId == R.id.btnGift) {
            lvBrandsOrSeries.setVisibility(View.GONE);
            lvBrandsOrSeries.setTag(null);
            radioGroup1.setTag("02");
            edtKeyWord.removeTextChangedListener(mTextWatchCode);
            edtKeyWord.setText(null);
            edtKeyWord.addTextChangedListener(mTextWatchCode);
            btnSelectBrand.setVisibility(View.GONE);
            searchProduct();
        } else if (checkedId == R.id.btnSearch) {
            lvBrandsOrSeries.setVisibility(View.GONE);
            lvBrandsOrSeries.setTag(null);
            radioGroup1.setTag(null);
            btnSelectBrand.setVisibility(View.GONE);
            searchProduct();
        } else if (checkedId == R.id.btnFavorite){
            lvBrandsOrSeries.setVisibility(View.GONE);
            lvBrandsOrSeries.setTag(null);
            radioGroup1.setTag("03");
            btnSelectBrand.setVisibility(View.GONE);
            searchProduct();
        }
    }


    @Override
    public void onClick(View v) {
        hideSoftKeyboard();
        int id = v.getId();
        if (id == R.id.btnScanCode) {
            QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);
        } else if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnSave) {
            // Each map key ends with the two-character stock status, so its last two characters
            // are cut off and passed with the entity to newEntity; e.g. key "P10001" yields "01".
            ArrayList<OrderProductEntity> orderProductEntityList = new ArrayList<>();
            Map<String, OrderProductEntity> selectedOrderProductMap = mOrderProductAdapter.getSelectOrderProductEntityMap();
            for (Map.Entry<String, OrderProductEntity> entry : selectedOrderProductMap.entrySet()) {
                String key = entry.getKey();
                int nameLength = key.length();
                String newStockStatus = key.substring(nameLength - 2, nameLength);
                orderProductEntityList.add(OrderProductEntity.newEntity(entry.getValue(), newStockStatus));
            }
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra(INTENT_PRODUCT_DATA_INFO, orderProductEntityList);
            setResult(RESULT_OK, intent);
            finish();
        } else if (id == R.id.btnSelectBrand) {
            // Brand picker, which matches items to the current selection by node key. On confirm
            // the result replaces mSelectedFirstBrandList, and a null result empties it. The keys
            // are saved to VSfaConfig so that later loads start with them, and the left list is
            // rebuilt.
            MessageUtils.showMultiChoiceListDialog(
                    this,
                    getString(R.string.text_info_choosePinpai),
                    mPinPaiXiLieFenLeiList,
                    mSelectedFirstBrandList,
                    new MessageUtils.OnItemEqualsListener<SCM05_LesseeTreeEntity>() {
                        @Override
                        public boolean equals(@NonNull SCM05_LesseeTreeEntity item1, @NonNull SCM05_LesseeTreeEntity item2) {
                            return item1.getNodeKey().equals(item2.getNodeKey());
                        }
                    },
                    new MessageUtils.OnMultiItemsSelectedListener<SCM05_LesseeTreeEntity>() {
                        @Override
                        public void OnMultiItemsSelected(@Nullable List<SCM05_LesseeTreeEntity> selectedPinPaiList) {
                            mSelectedFirstBrandList.clear();

                            List<String> nodeKeys = new ArrayList<>();
                            if (selectedPinPaiList != null) {
                                mSelectedFirstBrandList.addAll(selectedPinPaiList);
                            }
                            for (SCM05_LesseeTreeEntity selectedBrand : mSelectedFirstBrandList) {
                                nodeKeys.add(selectedBrand.getNodeKey());
                            }
                            VSfaConfig.setSelectUsingFirstProductBrandList(nodeKeys);
                            initShowProductBrand();
                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must come first: it creates the lists and adapters that initData and
        // fecthSelectedProduct write to.
        setContentView(R.layout.add_select_product_activity);
        initView();
        initData();
        fecthSelectedProduct();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        // Brand/series row: highlights it and stores the keys ITreeNode2.NodeUtil.getAllNodeKey
        // returns for the chosen node as the filter tag, then searches. For the All row, that node
        // is the root holding every selected brand.
        if (parent == lvBrandsOrSeries) {
            mBrandOrSeriseAdapter.setSelected(position);
            SCM05_LesseeTreeEntity selectedBrandOrSerise = mBrandOrSeriseAdapter.getItem(position);
            lvBrandsOrSeries.setTag(ITreeNode2.NodeUtil.getAllNodeKey(selectedBrandOrSerise));
            mBrandOrSeriseAdapter.refresh();
            mOrderProductAdapter.refresh();
            searchProduct();
        } else if (parent == lvProducts) {
            // Product row: flips the entity's selected flag and redraws the list.
            if (mOrderProductAdapter.getItem(position).isSelected()) {
                mOrderProductAdapter.getItem(position).setSelected(false);
            } else {
                mOrderProductAdapter.getItem(position).setSelected(true);
            }
            mOrderProductAdapter.refresh();
        }
    }

    /**
     * Gathers the filters from the view tags and the keyword, and moves "03" out of the hierarchy
     * slot into the favorite slot. Trace: Favorite gives hierarchy "" and favorite "03", and Gift
     * gives hierarchy "02" and favorite "". In Product and Search the radio tag is null.
     */
    private void searchProduct() {
        String selectedNodeKey = TextUtils.valueOfNoNull(lvBrandsOrSeries.getTag());
        String selectedKeyword = TextUtils.valueOfNoNull(edtKeyWord.getText());
        String selectedProductHierarchyID = TextUtils.valueOfNoNull(radioGroup1.getTag());
        selectedProductHierarchyID = "03".equals(selectedProductHierarchyID)?"":selectedProductHierarchyID;
        String selectedMyFavoriteTag =
                (!"".equals(selectedProductHierarchyID))
                ? "":TextUtils.valueOfNoNull(radioGroup1.getTag());
        mOrderProductAdapter.filter(selectedNodeKey, selectedKeyword, selectedProductHierarchyID,selectedMyFavoriteTag);
    }
}
