/*
 * Lets the user pick products for a vehicle order. It loads every SKU for the customer and
 * customer group, leaves out any already chosen by the caller, and shows the rest in a filterable
 * list. The filter criteria live in view tags. The brand list's tag holds node keys of the chosen
 * brand or series, and the radio group's tag holds a phase code. searchProduct reads both tags
 * plus the keyword and hands them to the adapter's filter. Tapping a product toggles its
 * SKU-and-status key in a selection list that the adapter holds too, and the add button returns
 * that list to the caller.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseFragmentAvoidOnResult;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity;
import net.fentalio.vsfa.v003v.component.ITreeNode2;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v110v.vehicle.adapter.VehicleSelectOrderProductAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectBrandOrSeriseAdapter;

public class VehicleOrderSelectProductActivity_MPU extends VSfaBaseActivity2 implements View.OnClickListener
        ,AdapterView.OnItemClickListener,RadioGroup.OnCheckedChangeListener {

    /**
     * Packs the customer ID, customer group ID and the caller's existing SKU-and-status keys into
     * the intent and starts the screen through the fragment, so the listener receives the result;
     * on add, the result carries the keys picked here under the same list extra key.
     */
    public static  void start(BaseFragmentAvoidOnResult context, String customerID,String customerGroupID,ArrayList<String> selectedProductSKUList,AvoidOnActivityResultListener listener){
        Intent intent = new Intent(context.getContext(), VehicleOrderSelectProductActivity_MPU.class);
        intent.putExtra(INTENT_KEY_STR_CUSTOMER_ID,customerID);
        intent.putExtra(INTENT_KEY_STR_CUSTOMER_GROUP_ID_02_PRODUCT_DOWNLOADED,customerGroupID);
        intent.putStringArrayListExtra(INTENT_KEY_STRLST_SELECTED_PRODUCT_SKU_AND_STATUS_LIST, selectedProductSKUList);
        context.startActivityForResult(intent,listener);
    }
    public static final String INTENT_KEY_STR_CUSTOMER_ID = "拜访的客户ID";
    public static final String INTENT_KEY_STR_CUSTOMER_GROUP_ID_02_PRODUCT_DOWNLOADED = "产品客户组id";
    /**
     * Used both for the keys passed in and for the keys returned in the result intent.
     */
    public static final String INTENT_KEY_STRLST_SELECTED_PRODUCT_SKU_AND_STATUS_LIST = "INTENT_KEY_SELCTED_PRODUCTS";
    private ListView lvProducts;
    private VehicleSelectOrderProductAdapter_MPU mAdapter;
    @NonNull
    private final List<OrderDetailProductEntity_MPU> mProductEntities = new ArrayList<>();
    @NonNull
    private final ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    private SelectBrandOrSeriseAdapter mBrandOrSeriseAdapter;
    @NonNull
    private final List<SCM05_LesseeTreeEntity> mProductBrandList = new ArrayList<>();
    @NonNull
    private final List<SCM05_LesseeTreeEntity> mPinPaiXiLieFenLeiList = new ArrayList<>();
    @NonNull
    private final List<SCM05_LesseeTreeEntity> mSelectedFirstBrandList = new ArrayList<>();
    private RadioGroup radioGroup1;
    private RadioButton btnSearch;
    private Button btnSelectBrand;
    private EditText edtKeyWord;

    @NonNull
    private String getCustomerId(){
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_KEY_STR_CUSTOMER_ID));
    }

    @NonNull
    public final String getProductCustomerGroupIdDownloaded() {
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_KEY_STR_CUSTOMER_GROUP_ID_02_PRODUCT_DOWNLOADED));
    }

    /*下面这个是输入框文本改变的监听实例*/
    @NonNull
    private final TextWatcher mSearchTextWatch = new DebounceHelper.TextWatcherEx() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChangedEx(Editable s) {
            // Checking the search button switches to keyword mode through onCheckedChanged, which
            // clears the brand and phase tags. If the button was already checked, RadioGroup fires
            // no change event, so the search is also run explicitly here.
            btnSearch.setChecked(true);
            searchProduct();
        }
    };

    @Override
    protected void initData() {
        // Map of every SKU for this customer and product customer group, used as the source of
        // candidate products.
        Map<String, ProductSKUEntity> everySkuEntity = new ProductSKUEntity.Dao().getAllSkuAndEntityMap(getCustomerId(),getProductCustomerGroupIdDownloaded());

        mSelectedProductSkuAndStatusList.clear();
        ArrayList<String> lstProductSkuAndStatus = getIntent().getStringArrayListExtra(INTENT_KEY_STRLST_SELECTED_PRODUCT_SKU_AND_STATUS_LIST);
        if(lstProductSkuAndStatus != null && lstProductSkuAndStatus.size() > 0){
            mSelectedProductSkuAndStatusList.addAll(lstProductSkuAndStatus);
        }
        mProductEntities.clear();
        /*创建产品list*/
        for (ProductSKUEntity productEntity : everySkuEntity.values()) {
            // Keys are the SKU followed by a status code, so SKU "A100" gives "A10001"; if the
            // caller already holds that key, the product is skipped so it cannot be added twice.
            String productKey = productEntity.getSKU() + "01";
            if (!mSelectedProductSkuAndStatusList.contains(productKey)) {//不能重复添加进入
                mProductEntities.add(OrderDetailProductEntity_MPU.newInstance(productEntity, "01", getCustomerId(), null));
            }
        }

        // The incoming keys were needed only for the exclusion above; clearing them means the list
        // returned on add holds only picks made on this screen.
        mSelectedProductSkuAndStatusList.clear();

        List<SCM05_LesseeTreeEntity> lstPinPaiXiLieFenLei = new SCM05_LesseeTreeEntity.Dao(this).getPinPaiXiLieFenLeiList();
        if(lstPinPaiXiLieFenLei != null && lstPinPaiXiLieFenLei.size() > 0){
            mPinPaiXiLieFenLeiList.addAll(lstPinPaiXiLieFenLei);
        }
        List<String> selectedProductBrandIdList = VSfaConfig.getSelectUsingFirstProductBrandList(lstPinPaiXiLieFenLei);
        // Keeps, in DAO order, only the brand nodes whose key is among the saved brand IDs.
        for (SCM05_LesseeTreeEntity pinPaiXiLieFenLei:this.mPinPaiXiLieFenLeiList) {
            if(selectedProductBrandIdList.contains(pinPaiXiLieFenLei.getNodeKey())){
                mSelectedFirstBrandList.add(pinPaiXiLieFenLei);
            }
        }
        this.initShowProductBrand();
    }

    /**
     * Rebuilds the brand rows from mSelectedFirstBrandList. For example, brand B1 with series S1
     * and S2 plus brand B2 with no children gives the rows [All(children B1, B2), S1, S2].
     */
    private void initShowProductBrand() {
        mProductBrandList.clear();
        SCM05_LesseeTreeEntity allBrand = new SCM05_LesseeTreeEntity();
        allBrand.setNodeName(getString(R.string.label_All));
        List<SCM05_LesseeTreeEntity> seriesList = allBrand.getChilds();
        // A fresh entity may report no child list, so one is created before the brands are added
        // to it.
        if(seriesList == null){
            seriesList = new ArrayList<>();
        }
        for (SCM05_LesseeTreeEntity firstBrandItem:mSelectedFirstBrandList) {
            seriesList.add(firstBrandItem);
            List<SCM05_LesseeTreeEntity> childs = firstBrandItem.getChilds();
            if(childs != null){
                mProductBrandList.addAll(childs);
            }
        }
        allBrand.setChilds(seriesList);
        // Inserted at index 0 so "All" is always the first row, which initView selects by default.
        mProductBrandList.add(0,allBrand);
        // The adapter may not exist yet when this runs from initData; the check lets the method
        // serve both before and after initView builds it.
        if(this.mBrandOrSeriseAdapter != null){
            this.mBrandOrSeriseAdapter.refresh();
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.add_select_product_activity);

        // The back arrow goes through onClick to onBackPressed, so it asks for the same
        // confirmation as the system back key.
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));

        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_text_AddProduct);
        radioGroup1 = findViewById(R.id.radioGroup1);
        radioGroup1.setOnCheckedChangeListener(this);
        btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnScanCode).setOnClickListener(new OnNoRepeatClickListener(this));

        edtKeyWord = findViewById(R.id.edt_keywork);
        edtKeyWord.addTextChangedListener(mSearchTextWatch);
        btnSelectBrand = findViewById(R.id.btnSelectBrand);
        btnSelectBrand.setOnClickListener(new OnNoRepeatClickListener(this));
        RadioButton btnFavorite = findViewById(R.id.btnFavorite);
        btnFavorite.setOnClickListener(new OnNoRepeatClickListener(this));
        btnFavorite.setVisibility(View.VISIBLE);
        RadioButton btnGift = findViewById(R.id.btnGift);
        btnGift.setOnClickListener(new OnNoRepeatClickListener(this));

        RadioButton btnProduct = findViewById(R.id.btnProduct);
        btnProduct.setOnClickListener(new OnNoRepeatClickListener(this));
        btnProduct.setChecked(true);

        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setText(R.string.label_add);
        btnSave.setOnClickListener(new OnNoRepeatClickListener(this));

        lvBrandsOrSeries = findViewById(R.id.lv_condition);
        lvBrandsOrSeries.setOnItemClickListener(this);
        // 品牌或品牌系列分类数据赋值
        mBrandOrSeriseAdapter = new SelectBrandOrSeriseAdapter(mContext, mProductBrandList);
        lvBrandsOrSeries.setAdapter(mBrandOrSeriseAdapter);

        /**
         * 订单选择产品界面
         */
        mAdapter = new VehicleSelectOrderProductAdapter_MPU(this,mProductEntities,mSelectedProductSkuAndStatusList);
        // Closes the waiting dialog that searchProduct opens, once the adapter finishes filtering.
        mAdapter.setFilterListener(new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                hideWaitingDialog();
            }
        });
        lvProducts = findViewById(R.id.lv_product);
        lvProducts.setAdapter(mAdapter);
        lvProducts.setOnItemClickListener(this);

        // Builds a view for row 0 and simulates a click on it, so "All" starts selected.
        // onItemClick then sets the brand tag and runs the first search.
        View firstFilter = mBrandOrSeriseAdapter.getView(0, null, null);
        lvBrandsOrSeries.performItemClick(firstFilter, 0, mBrandOrSeriseAdapter.getItemId(0));

        searchProduct();
    }

    /**
     * Finishes without calling setResult, so leaving this way hands no selection back; only the
     * add button returns the picked keys.
     */
    @Override
    public void onBackPressed() {
            new AlertDialog.Builder(VehicleOrderSelectProductActivity_MPU.this)
                    .setTitle(R.string.label_warning_infomation)
                    .setMessage(R.string.label_info_ExitWarningMsg)
                    .setNegativeButton(R.string.answer_no, null)
                    .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialogInterface, int i) {
                            VehicleOrderSelectProductActivity_MPU.this.finish();
                        }
                    }).show();
    }

    /**
     * Each mode sets the tags that searchProduct reads and then searches. Favorites and gifts null
     * the brand tag. The product mode clears the phase tag and the keyword. Keyword mode drops
     * both tags but keeps the text.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        if(checkedId == R.id.btnProduct){
            hideSoftKeyboard();
            radioGroup1.setTag(null);
            edtKeyWord.removeTextChangedListener(mSearchTextWatch);
            // The watcher is detached while the box is cleared; otherwise clearing it would check
            // the search button and leave the chosen mode.
            edtKeyWord.setText(null);edtKeyWord.addTextChangedListener(mSearchTextWatch);
            btnSelectBrand.setVisibility(View.VISIBLE);
            lvBrandsOrSeries.setVisibility(View.VISIBLE);
            initShowProductBrand();
            searchProduct();
        }else if(checkedId == R.id.btnFavorite){
            hideSoftKeyboard();
            lvBrandsOrSeries.setVisibility(View.GONE);
            lvBrandsOrSeries.setTag(null);
            // searchProduct sends "03" as the second phase argument.
            radioGroup1.setTag("03");
            btnSelectBrand.setVisibility(View.GONE);
            searchProduct();
        }else if(checkedId == R.id.btnGift){
            hideSoftKeyboard();
            lvBrandsOrSeries.setTag(null);
            // searchProduct sends "02" as the first phase argument.
            radioGroup1.setTag("02");
            edtKeyWord.removeTextChangedListener(mSearchTextWatch);
            edtKeyWord.setText(null);edtKeyWord.addTextChangedListener(mSearchTextWatch);
            lvBrandsOrSeries.setVisibility(View.GONE);
            btnSelectBrand.setVisibility(View.GONE);
            searchProduct();
        }else if(checkedId == R.id.btnSearch){
            lvBrandsOrSeries.setVisibility(View.GONE);
            lvBrandsOrSeries.setTag(null);
            radioGroup1.setTag(null);
            btnSelectBrand.setVisibility(View.GONE);
            searchProduct();
        }
    }

    @Override
    public void onClick(View v) {
        hideSoftKeyboard();
        int viewID = v.getId();
        if (viewID == R.id.btnScanCode) {
            QrScanHelper.startForResult(this, new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int requestCode, Intent data) {
                    if(requestCode == RESULT_OK){ if(data != null){
                        // Setting the scanned text fires the text watcher, which switches to
                        // keyword mode and filters by the scanned code.
                        edtKeyWord.setText(QrScanHelper.onResult(requestCode,data));
                        edtKeyWord.setSelection(edtKeyWord.getText().toString().length());
                    }}
                }
            });
        } else if (viewID == R.id.btnSave) {
            Intent intent = new Intent();
            // Contains only keys toggled on during this visit, because initData emptied the list
            // after using the incoming keys.
            intent.putStringArrayListExtra(INTENT_KEY_STRLST_SELECTED_PRODUCT_SKU_AND_STATUS_LIST,mSelectedProductSkuAndStatusList);
            this.setResult(RESULT_OK,intent);
            this.finish();
        } else if (viewID == R.id.btnLeft) {
                onBackPressed();
        } else if (viewID == R.id.btnSelectBrand) {
            // Brands are matched by node key rather than by object identity, so the saved choices
            // show as checked even when they are different entity instances.
            MessageUtils.showMultiChoiceListDialog(this, getString(R.string.text_info_choosePinpai), mPinPaiXiLieFenLeiList, mSelectedFirstBrandList, new MessageUtils.OnItemEqualsListener<SCM05_LesseeTreeEntity>() {

                @Override
                public boolean equals(@NonNull SCM05_LesseeTreeEntity left, @NonNull SCM05_LesseeTreeEntity right) {
                    return left.getNodeKey().equals(right.getNodeKey());
                }
            }, new MessageUtils.OnMultiItemsSelectedListener<SCM05_LesseeTreeEntity>() {
                @Override
                public void OnMultiItemsSelected(@Nullable List<SCM05_LesseeTreeEntity> selectedItems) {
                    // The choice replaces the old one entirely; a null result leaves no brand
                    // chosen, so only "All" with no children remains.
                    mSelectedFirstBrandList.clear();
                    List<String> selectedProductBrandIdList = new ArrayList<>();

                    if(selectedItems != null){
                        mSelectedFirstBrandList.addAll(selectedItems);
                    }
                    for (SCM05_LesseeTreeEntity pinPaiXiLieFenLei:mSelectedFirstBrandList) {
                        selectedProductBrandIdList.add(pinPaiXiLieFenLei.getNodeKey());
                    }
                    //保存选中的品牌id
                    VSfaConfig.setSelectUsingFirstProductBrandList(selectedProductBrandIdList);
                    // Only the brand rows are rebuilt here; the product list is searched again
                    // when a row is clicked.
                    initShowProductBrand();

                }
            });
        }
    }

    private ListView lvBrandsOrSeries;
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        if (parent == lvBrandsOrSeries) {
            mBrandOrSeriseAdapter.setSelected(position);
            SCM05_LesseeTreeEntity entity = mBrandOrSeriseAdapter.getItem(position);
            // Stores the result of ITreeNode2.NodeUtil.getAllNodeKey for the clicked node;
            // searchProduct passes it to the filter as the level argument.
            lvBrandsOrSeries.setTag(ITreeNode2.NodeUtil.getAllNodeKey(entity));
            mBrandOrSeriseAdapter.refresh();
            mAdapter.refresh();
            searchProduct();
        } else if (parent == lvProducts){
            OrderDetailProductEntity_MPU id_productEntity = mAdapter.getItem(position);
            // The adapter may return no item for the position, and the tap is then ignored.
            if(id_productEntity == null){
                return;
            }
            String skuAndStatusAsKey  = id_productEntity.getSKUAndStatusAsKey();
                // Toggles the key: the first tap adds it and a second tap removes it. The refresh
                // below redraws the list from the shared selection list.
                if(mSelectedProductSkuAndStatusList.contains(skuAndStatusAsKey)){
                    mSelectedProductSkuAndStatusList.remove(skuAndStatusAsKey);
            }else{
                    mSelectedProductSkuAndStatusList.add(skuAndStatusAsKey);
            }
            mAdapter.refresh();
        }
    }


    /**
     * 查询产品产品
     */
    private void searchProduct() {
        // Missing tags become empty strings, which carry no brand or phase criterion. For example,
        // the favorites tab gives phases ("", "03"), the gift tab gives ("02", ""), and the
        // product and keyword tabs give ("", "").
        String skuLevelLeaf = TextUtils.valueOfNoNull(lvBrandsOrSeries.getTag());
        String skuNameOrNo = TextUtils.valueOfNoNull(edtKeyWord.getText());
        String searchTag = TextUtils.valueOfNoNull(radioGroup1.getTag());
        String searchPhase1 = "";
        String searchPhase2 = "";
        if("03".equals(searchTag)){
            searchPhase2 = searchTag;
        }else{
            searchPhase1 = searchTag;
        }
        // The filter listener set in initView closes this dialog when filtering completes.
        showWaitingDialog(R.string.info_searching);
        mAdapter.filter(skuLevelLeaf, skuNameOrNo,searchPhase1,searchPhase2);
    }

}
