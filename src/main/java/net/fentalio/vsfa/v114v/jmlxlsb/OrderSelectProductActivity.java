/*
 * Shows the products a customer may be sold, lets the user tick some, and returns their IDs to the
 * caller. onCreate builds the views, then initData loads sellable products and the brand tree,
 * fecthSelectedProduct drops products the caller already holds, and searchProduct applies the
 * current filters. The filter state lives in three places that searchProduct reads: the brand
 * list's tag (node keys), radioGroup1's tag (null, "02" or "03") and the keyword field. The radio
 * buttons, list clicks, scan result and keyword watcher each change that state and then call
 * searchProduct again.
 */
package net.fentalio.vsfa.v114v.jmlxlsb;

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

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity;
import net.fentalio.vsfa.v003v.component.ITreeNode2;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v110v.vehicle.add.SelectBrandOrSeriseAdapter;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

/**
 * 选择商品界面
 */
public class OrderSelectProductActivity extends VSfaBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * 已选择的商品ID列表
     */
    public static final String INTENT_PRODUCT_DATA_INFO = "ProductData";
    /**
     * Request code for the scanner; INTENT_KEY_WORD_NUM is reused below as the result code sent
     * back on save.
     */
    public static final int INTENT_BAR_CODE_NUM = 1;
    public static final int INTENT_KEY_WORD_NUM = 2;
    public static final String INTENT_CUSTOMER_ID_INFO = "CustomerID";
    public static final String INTENT_PRODUCT_COULD_SALE_ID_LIST = "客户可以售卖的产品ID列表";
    /**
     * Rows of the left brand/series list, cleared and refilled in place by initShowProductBrand;
     * row 0 is always the synthetic "全部" node.
     */
    private List<SCM05_LesseeTreeEntity> mProductBrandList = new ArrayList<>();
    /**
     * Whole brand-series-category tree loaded from the DAO; it also serves as the choice list in
     * the brand dialog.
     */
    private List<SCM05_LesseeTreeEntity> mPinPaiXiLieFenLeiList = new ArrayList<>();
    /**
     * First-level brands the user chose, restored from VSfaConfig in initData and saved again
     * after the brand dialog.
     */
    private List<SCM05_LesseeTreeEntity> mSelectedFirstBrandList = new ArrayList<>();
    private Button btnSelectBrand;
    private ListView lvBrandsOrSeries;
    private SelectBrandOrSeriseAdapter mBrandOrSeriseAdapter;
    private ListView lvProducts;
    private OrderSelectProductAdapter mOrderProductAdapter;
    private List<OrderProductEntity> mOrderProductEntityLists = new ArrayList<>();
    private EditText edtKeyWord;
    private RadioButton btnFavorite;
    private RadioButton btnSearch;
    private RadioGroup radioGroup1;

    /**
     * Any keyword edit switches to search mode and re-filters; onCheckedChanged detaches this
     * watcher while clearing the text so that clearing does not do the same.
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
            // Checking the search button first lets onCheckedChanged clear the brand and category
            // tags, so the keyword is matched against all products.
            btnSearch.setChecked(true);
            searchProduct();
        }
    };

    /**
     * Must run after initData, because it looks IDs up in the map built there; IDs the caller
     * passed that are not sellable have no entry and are ignored. Example: caller holds [A, X],
     * list has A and B, map lacks X → only B remains.
     */
    private void fecthSelectedProduct() {
        if(getIntent() != null) {
            List<String> selectList = getIntent().getStringArrayListExtra(INTENT_PRODUCT_DATA_INFO);
            //限定了客户可销售的商品列表范围中去除已经选择的商品
            if (selectList != null && !selectList.isEmpty()) {
                for (String productId : selectList) {
                    OrderProductEntity orderProductEntity = mProductIdAndOrderProductEntityMap.get(productId);
                    if (orderProductEntity != null) {
                        mOrderProductEntityLists.remove(orderProductEntity);
                    }
                }
            }
            mOrderProductAdapter.setOriginalItems(mOrderProductEntityLists);
            mOrderProductAdapter.refresh();
        }
    }

    /**
     * An empty or blank customer ID puts the product adapter in non-order mode (see initView).
     */
    private String getCustomerID() {
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_CUSTOMER_ID_INFO));
    }

    /**
     * One entity per product ID; it stops duplicate rows in initData and resolves the caller's IDs
     * in fecthSelectedProduct.
     */
    private Map<String, OrderProductEntity> mProductIdAndOrderProductEntityMap = new HashMap<>();


    /**
     * Products are loaded only when the caller passed a non-empty list of sellable IDs; otherwise
     * the product list stays empty. Example: IDs [A, B], DAO returns A, A, C → one row for A,
     * since C is not listed and the second A is already mapped.
     */
    private void initData() {
        mOrderProductEntityLists.clear();
        Iterable<String> productList = getIntent().getStringArrayListExtra(INTENT_PRODUCT_COULD_SALE_ID_LIST);
        if (productList != null && !((List<String>) productList).isEmpty()) {
            //获取所有可用商品列表
            List<StockProductEntity> list = new StockProductEntity.Dao(this).getAllSaleProductListForCustomer(getCustomerID(), null);
            for (StockProductEntity item : list) {
                if (((List<String>) productList).contains(item.getProductID()) && !mProductIdAndOrderProductEntityMap.containsKey(item.getProductID())) {
                    OrderProductEntity orderProductEntity = OrderProductEntity.newEntity(item);
                    mProductIdAndOrderProductEntityMap.put(item.getProductID(), orderProductEntity);
                    mOrderProductEntityLists.add(orderProductEntity);

                }
            }
        }
        // Reloaded in full each time, so the tree matches the database rather than an earlier
        // selection.
        mPinPaiXiLieFenLeiList = new SCM05_LesseeTreeEntity.Dao(this).getPinPaiXiLieFenLeiList();//每次取都从全部的去

        // Maps the saved first-level node keys back to entities of the freshly loaded tree.
        List<String> selectNodeIds = VSfaConfig.getSelectUsingFirstProductBrandList(mPinPaiXiLieFenLeiList);
        for(SCM05_LesseeTreeEntity item : mPinPaiXiLieFenLeiList){
            if(selectNodeIds.contains(item.getNodeKey())){
                mSelectedFirstBrandList.add(item);
            }
        }



        initShowProductBrand();
    }

    /**
     * Builds a "全部" node whose children are the chosen brands, then lists each chosen brand's
     * children, or the brand itself when it has none. Example: X (children X1, X2) and Y (none) →
     * rows 全部, X1, X2, Y.
     */
    private void initShowProductBrand() {


        mProductBrandList.clear();
        SCM05_LesseeTreeEntity all = new SCM05_LesseeTreeEntity();
        all.setNodeName("全部");
        List<SCM05_LesseeTreeEntity> alllist = all.getChilds();
        alllist = alllist == null ? new ArrayList<SCM05_LesseeTreeEntity>() : alllist;

        for(SCM05_LesseeTreeEntity item : mSelectedFirstBrandList){
            alllist.add(item);
            List<SCM05_LesseeTreeEntity> childs = item.getChilds();
            if(childs != null && ! childs.isEmpty()){
                mProductBrandList.addAll(childs);
            }else{
                mProductBrandList.add(item);
            }
        }
        all.setChilds(alllist);
        mProductBrandList.add(0, all);

        // Simulating a click on row 0 runs onItemClick, which sets the brand tag to every node key
        // under "全部" and filters; each rebuild therefore resets the view to all chosen brands.
        lvBrandsOrSeries.performItemClick(mBrandOrSeriseAdapter.getView(0,null,null),0,mBrandOrSeriseAdapter.getItemId(0));
    }

    private void initView() {
        TextView lblTitle = findViewById(R.id.txvTitle);
        lblTitle.setText(TextUtils.getString(R.string.label_text_AddProduct));
        findViewById(R.id.btnScanCode).setOnClickListener(new OnNoRepeatClickListener(this));
        btnSelectBrand = findViewById(R.id.btnSelectBrand);
        btnSelectBrand.setOnClickListener(new OnNoRepeatClickListener(this));
        btnFavorite = findViewById(R.id.btnFavorite);
        btnFavorite.setOnClickListener(new OnNoRepeatClickListener(this));
        btnFavorite.setVisibility(View.VISIBLE);
        btnFavorite.setVisibility(View.GONE);
        ((RadioButton) findViewById(R.id.btnProduct)).setOnClickListener(new OnNoRepeatClickListener(this));
        ((RadioButton) findViewById(R.id.btnProduct)).setChecked(true);
        ((RadioButton) findViewById(R.id.btnGift)).setOnClickListener(new OnNoRepeatClickListener(this));
        btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new OnNoRepeatClickListener(this));
        Button button = findViewById(R.id.btnSave);
        button.setText(R.string.label_add);
        button.setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));

        mBrandOrSeriseAdapter = new SelectBrandOrSeriseAdapter(mContext, mProductBrandList);
        lvBrandsOrSeries = findViewById(R.id.lv_condition);
        lvBrandsOrSeries.setAdapter(mBrandOrSeriseAdapter);
        lvBrandsOrSeries.setOnItemClickListener(this);


        // Order mode is on only when a non-blank customer ID was passed.
        boolean isOrderMode = !TextUtils.isEmptyOrOnlyWhiteSpace(getCustomerID());
        mOrderProductAdapter = new OrderSelectProductAdapter(this, mOrderProductEntityLists,isOrderMode);
        lvProducts = findViewById(R.id.lv_product);
        lvProducts.setAdapter(mOrderProductAdapter);
        lvProducts.setOnItemClickListener(this);

        edtKeyWord = findViewById(R.id.edt_keywork);
        edtKeyWord.addTextChangedListener(mTextWatchCode);

        radioGroup1 = findViewById(R.id.radioGroup1);
        radioGroup1.setOnCheckedChangeListener(this);

        // Refreshes the product rows when the customer-image sync broadcasts; onDestroy
        // unregisters this receiver.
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
     * The scanned code goes into the keyword field, so the text watcher switches to search mode
     * and filters; the cursor is then moved to the end of the text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null) {
            edtKeyWord.setText(QrScanHelper.onResult(requestCode, resultCode, data));
            edtKeyWord.setSelection(edtKeyWord.getText().toString().length());
        }
    }


    /**
     * Leaving asks for confirmation; "yes" finishes without setting a result, so no selection is
     * returned.
     */
    @Override
    public void onBackPressed() {

        new AlertDialog.Builder(this)
                .setTitle(TextUtils.getString(R.string.label_warning_infomation))
                .setMessage(TextUtils.getString(R.string.label_info_ExitWarningMsg))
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
     * Each branch sets the tags searchProduct reads: the product tab uses the brand tree and no
     * category tag, the gift tab tag "02", the search tab only the keyword, and the favorite tab
     * tag "03".
     */
    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        if (checkedId == R.id.btnProduct) {
            lvBrandsOrSeries.setVisibility(View.VISIBLE);
            // The rebuild filters once with the old category tag through the row-0 click; the
            // searchProduct call at the end of this branch filters again after the tag and keyword
            // are cleared.
            initShowProductBrand();
            radioGroup1.setTag(null);
            // Detached so that clearing the text does not check the search button and undo this
            // tab switch.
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
        } else if (checkedId == R.id.btnFavorite) {
            lvBrandsOrSeries.setVisibility(View.GONE);
            lvBrandsOrSeries.setTag(null);
            radioGroup1.setTag("03");
            btnSelectBrand.setVisibility(View.GONE);
            searchProduct();
        }
    }

    /**
     * Closes the soft keyboard first, then handles scan, save, back or the brand dialog.
     */
    @Override
    public void onClick(View v) {
        hideSoftKeyboard();
        int id = v.getId();
        if (id == R.id.btnScanCode) {
            QrScanHelper.startForResult(OrderSelectProductActivity.this, INTENT_BAR_CODE_NUM);
        } else if (id == R.id.btnSave) {
            // Collects each selected product ID once and returns the list with result code
            // INTENT_KEY_WORD_NUM (2), not RESULT_OK; the count passed in is only the list's
            // starting size.
            ArrayList<String> arrayList = new ArrayList<>(mOrderProductAdapter.getCount());
            Map<String, OrderProductEntity> selectProductEntity = mOrderProductAdapter.getSelectOrderProductEntityMap();
            for (Map.Entry<String, OrderProductEntity> entry : selectProductEntity.entrySet()) {
                if (!arrayList.contains(entry.getValue().getProductID())) {
                    arrayList.add(entry.getValue().getProductID());
                }
            }
            Intent intent = new Intent();
            intent.putStringArrayListExtra(INTENT_PRODUCT_DATA_INFO, arrayList);
            setResult(INTENT_KEY_WORD_NUM, intent);
            finish();
        } else if (id == R.id.btnLeft) {
            onBackPressed();

        } else if (id == R.id.btnSelectBrand) {
            // Multi-choice dialog over the whole tree with the current brands ticked, matched by
            // node key; on confirm the selection is replaced (a null result leaves it empty), its
            // keys are saved and the rows are rebuilt.
            MessageUtils.showMultiChoiceListDialog(OrderSelectProductActivity.this, getString(R.string.text_info_choosePinpai), mPinPaiXiLieFenLeiList, mSelectedFirstBrandList, new MessageUtils.OnItemEqualsListener<SCM05_LesseeTreeEntity>() {
                @Override
                public boolean equals(@NonNull SCM05_LesseeTreeEntity o1, @NonNull SCM05_LesseeTreeEntity o2) {
                    return o1.getNodeKey().equals(o2.getNodeKey());
                }
            }, new MessageUtils.OnMultiItemsSelectedListener<SCM05_LesseeTreeEntity>() {
                @Override
                public void OnMultiItemsSelected(@Nullable List<SCM05_LesseeTreeEntity> selectedObjects) {
                    mSelectedFirstBrandList.clear();
                    List<String> selectNodeIds= new ArrayList<>();
                    if(selectedObjects != null){
                        mSelectedFirstBrandList.addAll(selectedObjects);
                    }
                    for(SCM05_LesseeTreeEntity item : mSelectedFirstBrandList){
                        selectNodeIds.add(item.getNodeKey());
                    }
                    VSfaConfig.setSelectUsingFirstProductBrandList(selectNodeIds);//保存一下

                    initShowProductBrand();
                }
            });
        }

    }


    /**
     * Order matters: initView creates the adapters that initData's row-0 click uses,
     * fecthSelectedProduct then resets the adapter's items, and the final searchProduct reapplies
     * the filters to those items.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_select_product_activity);
        initView();
        initData();//包括搜索全部
        fecthSelectedProduct();
        searchProduct();
    }

    @Override
    protected void onDestroy() {
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    /**
     * A brand row sets the brand tag to the node keys that ITreeNode2.NodeUtil.getAllNodeKey
     * returns for that row, then filters; a product row toggles its selected flag, which save
     * reads through the adapter's selection map.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        if (parent == lvBrandsOrSeries) {
            mBrandOrSeriseAdapter.setSelected(position);
            SCM05_LesseeTreeEntity item = mBrandOrSeriseAdapter.getItem(position);

            lvBrandsOrSeries.setTag(ITreeNode2.NodeUtil.getAllNodeKey(item));
            mBrandOrSeriseAdapter.refresh();
            mOrderProductAdapter.refresh();
            searchProduct();
        } else if (parent == lvProducts) {
            OrderProductEntity temp = mOrderProductAdapter.getItem(position);
            if(temp.isSelected()) {
                temp.setSelected(false);
            }else{
                temp.setSelected(true);
            }
            mOrderProductAdapter.refresh();
        }
    }

    /**
     * Reads the three filter sources and moves the favorite code from the third argument to the
     * fourth. Example: gift tab → (brand tag, text, "02", ""); favorite tab → (brand tag, text,
     * "", "03"). The brand tag is empty whenever the tree is hidden, because those tabs clear it.
     */
    private void searchProduct() {
        String brandOrSeriseTag = TextUtils.valueOfNoNull(lvBrandsOrSeries.getTag());//可为空
        String productName = TextUtils.valueOfNoNull(edtKeyWord.getText());
        String filterTag = TextUtils.valueOfNoNull(radioGroup1.getTag());//"" 、"02" 或 "03"
        final boolean IS_FAVORITE = "03".equals(filterTag);
        if (IS_FAVORITE) {
            filterTag = "";
        }
        mOrderProductAdapter.filter(brandOrSeriseTag, productName, filterTag, IS_FAVORITE ? "03" : "");
    }
}
