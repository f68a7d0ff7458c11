/*
 * Lets the user pick products to add to an order for one visited customer and returns the picked
 * entities to the caller. initData loads the customer's saleable products, minus those passed in
 * as already chosen, and the first-level brands in use. initView wires the brand list, the tab
 * radio buttons, the keyword box and the product list. Each tab change, keyword edit, scan or
 * brand row click stores its condition in a view tag or the keyword text. searchProduct reads
 * these and asks the adapter to filter, and a waiting dialog stays up until the filter listener
 * reports completion.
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

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity;
import net.fentalio.vsfa.v003v.component.ITreeNode2;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v110v.vehicle.adapter.VehicleSelectOrderProductAdapter;
import net.fentalio.vsfa.v110v.vehicle.add.SelectBrandOrSeriseAdapter;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

public class VehicleOrderSelectProductActivity extends VSfaBaseActivity2 implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    public static final String INTENT_KEY_STR_CUSTOMER_ID = "拜访的客户ID";
    public static final String INTENT_KEY_STR_CUSTOMER_GROUP_ID_02_PRODUCT_DOWNLOADED = "产品客户组id";
    /**
     * Used both for the incoming list of already chosen products and for the result list sent back
     * on Add.
     */
    public static final String INTENT_KEY_OBJLST_SELECTED_PRODUCT_ENTITY_LIST = "ProductData";//已经选择的产品列表(如果已存在，则下次不再显示)
    private ListView lvProducts;// 产品列表
    private EditText edtKeyWord;// 产品搜索关键字
    private RadioButton btnSearch;// 搜索
    private Button btnSelectBrand;// 选择品牌
    private VehicleSelectOrderProductAdapter mAdapter;
    @NonNull
    private final List<SCM05_LesseeTreeEntity> mProductBrandList = new ArrayList<>();//[品牌]
    @NonNull
    private final List<SCM05_LesseeTreeEntity> mPinPaiXiLieFenLeiList = new ArrayList<>();
    @NonNull
    private final List<SCM05_LesseeTreeEntity> mSelectedFirstBrandList = new ArrayList<>();
    @NonNull
    private final List<OrderProductEntity> mProductEntities = new ArrayList<>();
    private SelectBrandOrSeriseAdapter mBrandOrSeriseAdapter;
    private ListView lvBrandsOrSeries;
    private RadioGroup radioGroup1;

    @NonNull
    private String getCustomerId() {
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_KEY_STR_CUSTOMER_ID));
    }

    @NonNull
    public final String getProductCustomerGroupIdDownloaded() {
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_KEY_STR_CUSTOMER_GROUP_ID_02_PRODUCT_DOWNLOADED));
    }

    @Override
    protected void initData() {
        List<StockProductEntity> stockProductEntityList = new StockProductEntity.Dao(this).
                getAllSaleProductListForCustomer(getCustomerId(),getProductCustomerGroupIdDownloaded());
        // Products already chosen are matched by product ID joined with stock status, e.g. "P1"
        // and "01" give "P101", so the same product under another stock status still shows.
        List<String> selectedIds = new ArrayList<>();
        ArrayList<OrderProductEntity> selectedProductEntityArrayList = getIntent().getParcelableArrayListExtra(INTENT_KEY_OBJLST_SELECTED_PRODUCT_ENTITY_LIST);
        if (selectedProductEntityArrayList != null && selectedProductEntityArrayList.size() > 0) {
            for (OrderProductEntity entity : selectedProductEntityArrayList) {
                selectedIds.add(entity.getProductID() + entity.getStockSatus());
            }
        }
        mProductEntities.clear();
        for (StockProductEntity stockProductEntity : stockProductEntityList) {
            if (selectedIds.contains(stockProductEntity.getProductID() + stockProductEntity.getStockSatus())) continue;
            mProductEntities.add(OrderProductEntity.newEntity(stockProductEntity));
        }
        List<SCM05_LesseeTreeEntity> list = new SCM05_LesseeTreeEntity.Dao(this).getPinPaiXiLieFenLeiList();
        if(list != null && list.size() > 0){
            mPinPaiXiLieFenLeiList.addAll(list);
        }
        // The saved first-brand keys decide which first-level brands start selected; the order
        // follows mPinPaiXiLieFenLeiList, not the saved key list.
        List<String> defaultFirstBrandSelectList = VSfaConfig.getSelectUsingFirstProductBrandList(list);
        for (SCM05_LesseeTreeEntity entity : mPinPaiXiLieFenLeiList) {
            if (defaultFirstBrandSelectList.contains(entity.getNodeKey())) {
                mSelectedFirstBrandList.add(entity);
            }
        }

        initShowProductBrand();
    }

    /**
     * Rebuilds the brand rows, e.g. selected A (children A1, A2) and B (no children) give
     * [All(children A, B), A1, A2].
     */
    private void initShowProductBrand() {
        mProductBrandList.clear();
        SCM05_LesseeTreeEntity allNode = new SCM05_LesseeTreeEntity();
        allNode.setNodeName(getString(R.string.label_All));
        List<SCM05_LesseeTreeEntity> childs = allNode.getChilds();
        if (childs == null) {
            childs = new ArrayList<>();
        }
        for (SCM05_LesseeTreeEntity entity : mSelectedFirstBrandList) {
            childs.add(entity);
            List<SCM05_LesseeTreeEntity> childs1 = entity.getChilds();
            if (childs1 == null) continue;
            mProductBrandList.addAll(childs1);
        }
        allNode.setChilds(childs);
        mProductBrandList.add(0, allNode);
        // The adapter exists only after initView creates it, so calls before that skip the
        // refresh.
        if (mBrandOrSeriseAdapter != null) mBrandOrSeriseAdapter.refresh();
    }

    @Override
    protected void initView() {
        setContentView(R.layout.add_select_product_activity);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView)findViewById(R.id.txvTitle)).setText(R.string.label_text_AddProduct);
        radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
        radioGroup1.setOnCheckedChangeListener(this);
        btnSearch = (RadioButton)findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnScanCode).setOnClickListener(new OnNoRepeatClickListener(this));
        edtKeyWord = (EditText) findViewById(R.id.edt_keywork);
        edtKeyWord.addTextChangedListener(mSearchTextWatch);
        btnSelectBrand = (Button) findViewById(R.id.btnSelectBrand);
        btnSelectBrand.setOnClickListener(new OnNoRepeatClickListener(this));
        RadioButton btnFavorite = (RadioButton) findViewById(R.id.btnFavorite);
        btnFavorite.setOnClickListener(new OnNoRepeatClickListener(this));
        btnFavorite.setVisibility(View.VISIBLE);
        ((RadioButton)findViewById(R.id.btnGift)).setOnClickListener(new OnNoRepeatClickListener(this));
        RadioButton btnProduct = (RadioButton)findViewById(R.id.btnProduct);
        btnProduct.setOnClickListener(new OnNoRepeatClickListener(this));
        btnProduct.setChecked(true);
        Button btnSave = (Button)findViewById(R.id.btnSave);
        btnSave.setText(R.string.label_add);
        btnSave.setOnClickListener(new OnNoRepeatClickListener(this));
        lvBrandsOrSeries = (ListView) findViewById(R.id.lv_condition);
        lvBrandsOrSeries.setOnItemClickListener(this);
        mBrandOrSeriseAdapter = new SelectBrandOrSeriseAdapter(mContext, mProductBrandList);
        lvBrandsOrSeries.setAdapter(mBrandOrSeriseAdapter);
        mAdapter = new VehicleSelectOrderProductAdapter(this, mProductEntities);
        // Pairs with showWaitingDialog in searchProduct: the dialog closes each time a filter pass
        // finishes.
        mAdapter.setFilterListener(new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int i) {
                hideWaitingDialog();
            }
        });
        lvProducts = (ListView) findViewById(R.id.lv_product);
        lvProducts.setAdapter(mAdapter);
        lvProducts.setOnItemClickListener(this);
        // Simulates a click on the "All" row so that onItemClick marks it and sets the brand tag
        // before the first search.
        lvBrandsOrSeries.performItemClick(mBrandOrSeriseAdapter.getView(0, null, null),
                0,mBrandOrSeriseAdapter.getItemId(0));
        searchProduct();
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation before leaving; No only dismisses, while Yes finishes without
        // setting a result.
        new AlertDialog.Builder(this).setTitle(R.string.label_warning_infomation)
                .setMessage(R.string.label_info_ExitWarningMsg)
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        VehicleOrderSelectProductActivity.this.finish();
                    }
                }).show();
    }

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
            btnSearch.setChecked(true);
            searchProduct();
        }
    };

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Each tab resets the conditions searchProduct reads: radioGroup1's tag holds the activity
        // code (null, "02" for gift, "03" for favorite) and lvBrandsOrSeries's tag holds brand
        // keys.
        if (checkedId == R.id.btnProduct) {
            hideSoftKeyboard();
            radioGroup1.setTag(null);//取消推广活动和岗位活动的搜索
            edtKeyWord.removeTextChangedListener(mSearchTextWatch);// 取消上次的搜索
            edtKeyWord.setText(null);// 取消上次的搜索
            edtKeyWord.addTextChangedListener(mSearchTextWatch);// 取消上次的搜索
            btnSelectBrand.setVisibility(View.VISIBLE);//显示选择品牌
            lvBrandsOrSeries.setVisibility(View.VISIBLE);//显示品牌选择
            // The brand tag is not restored here, so after another tab has nulled it the product
            // search has no brand condition until a brand row is clicked.
            initShowProductBrand();
            searchProduct();
        } else if (checkedId == R.id.btnFavorite) {
            hideSoftKeyboard();
            lvBrandsOrSeries.setVisibility(View.GONE); // 隐藏品牌选择
            lvBrandsOrSeries.setTag(null);// 选择品牌时候，上次树形结构
            // Unlike the gift tab, the keyword is kept, so favorites are also filtered by the
            // current text.
            radioGroup1.setTag("03");
            btnSelectBrand.setVisibility(View.GONE);//隐藏选择品牌
            searchProduct();
        } else if (checkedId == R.id.btnGift) {
            hideSoftKeyboard();
            lvBrandsOrSeries.setTag(null);// 选择品牌时候，上次树形结构
            radioGroup1.setTag("02");
            edtKeyWord.removeTextChangedListener(mSearchTextWatch);// 取消上次的搜索
            edtKeyWord.setText(null);// 取消上次的搜索
            edtKeyWord.addTextChangedListener(mSearchTextWatch);// 取消上次的搜索
            lvBrandsOrSeries.setVisibility(View.GONE);// 搜索活动时候隐藏品牌选择
            btnSelectBrand.setVisibility(View.GONE);//隐藏选择品牌
            searchProduct();
        } else if (checkedId == R.id.btnSearch) {
            lvBrandsOrSeries.setVisibility(View.GONE);// 搜索关键字的时候隐藏品牌选择
            lvBrandsOrSeries.setTag(null);// 搜索时候不选择品牌
            radioGroup1.setTag(null);//取消推广活动和岗位活动的搜索
            btnSelectBrand.setVisibility(View.GONE);//隐藏选择品牌
            searchProduct();
        }
    }

    @Override
    public void onClick(View v) {
        hideSoftKeyboard();
        int id = v.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnSave) {
                    // The selection lives in the adapter's map; its values are returned under the
                    // same key the caller used for the input list.
                    ArrayList<OrderProductEntity> list = new ArrayList<>(mAdapter.getSelectOrderProductEntityMap().values());
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra(INTENT_KEY_OBJLST_SELECTED_PRODUCT_ENTITY_LIST, list);
                    setResult(RESULT_OK, intent);
                    finish();
        } else if (id == R.id.btnScanCode) {
            QrScanHelper.startForResult(this, new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    if (resultCode == RESULT_OK && data != null) {
                        // setText fires the watcher, which switches to the search tab and searches
                        // by the scanned text; the cursor then moves to the end.
                        edtKeyWord.setText(QrScanHelper.onResult(resultCode, data));
                        edtKeyWord.setSelection(edtKeyWord.getText().toString().length());
                    }
                }
            });
        } else if (id == R.id.btnSelectBrand) {
            // The dialog pre-checks the current selection, matching entries by node key rather
            // than by identity.
            MessageUtils.showMultiChoiceListDialog(this, getString(R.string.text_info_choosePinpai),
                    mPinPaiXiLieFenLeiList, mSelectedFirstBrandList, new MessageUtils.OnItemEqualsListener<SCM05_LesseeTreeEntity>() {
                        @Override
                        public boolean equals(@NonNull SCM05_LesseeTreeEntity a, @NonNull SCM05_LesseeTreeEntity b) {
                            return a.getNodeKey().equals(b.getNodeKey());
                        }
                    }, new MessageUtils.OnMultiItemsSelectedListener<SCM05_LesseeTreeEntity>() {
                        @Override
                        public void OnMultiItemsSelected(@Nullable List<SCM05_LesseeTreeEntity> selectedItems) {
                            // A null result clears the selection, which leaves All with no
                            // children and no second-level rows.
                            mSelectedFirstBrandList.clear();
                            List<String> keys = new ArrayList<>();
                            if (selectedItems != null) {
                                mSelectedFirstBrandList.addAll(selectedItems);
                            }
                            for (SCM05_LesseeTreeEntity entity : mSelectedFirstBrandList) {
                                keys.add(entity.getNodeKey());
                            }
                            // Saving the keys makes the next initData start with this same
                            // selection.
                            VSfaConfig.setSelectUsingFirstProductBrandList(keys);
                            initShowProductBrand();
                        }
                    });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        if(parent == lvBrandsOrSeries) {
            // A brand row click marks the row, stores the keys of its whole subtree as the brand
            // condition and refilters; for All this covers every selected first-level brand.
            mBrandOrSeriseAdapter.setSelected(position);
            SCM05_LesseeTreeEntity item = mBrandOrSeriseAdapter.getItem(position);
            String ids = ITreeNode2.NodeUtil.getAllNodeKey(item);// 取出所有子节点的key
            lvBrandsOrSeries.setTag(ids);//此tag为搜索的品牌ID条件
            mBrandOrSeriseAdapter.refresh();
            mAdapter.refresh();
            searchProduct();
        }else if(parent == lvProducts){
            OrderProductEntity item = mAdapter.getItem(position);
            // Null items are ignored; otherwise the click flips the selected flag and redraws the
            // list.
            if(item == null) return;
            if(item.isSelected()){
                item.setSelected(false);
            }else{
                item.setSelected(true);
            }
            mAdapter.refresh();
        }
    }

    private void searchProduct(){
        // Null tags and null text come back as strings through valueOfNoNull before filtering.
        String brand = TextUtils.valueOfNoNull(lvBrandsOrSeries.getTag());
        String keyword = TextUtils.valueOfNoNull(edtKeyWord.getText());
        String activityType = TextUtils.valueOfNoNull(radioGroup1.getTag());
        String postType = "";
        // Favorite ("03") is passed as postType with an empty activityType, gift ("02") as
        // activityType with an empty postType, and with no tag both stay empty.
        if("03".equals(activityType)){
            postType = activityType;
            activityType = "";
        }
        showWaitingDialog(R.string.info_searching);
        mAdapter.filter(brand, keyword, activityType, postType);
    }
}
