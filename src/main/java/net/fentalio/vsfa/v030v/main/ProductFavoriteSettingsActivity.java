/*
 * Lets the user pick products and append them to the favorites list, then saves the whole list and
 * queues it for upload. Candidate products are loaded once, wrapped as OrderProductEntity, and
 * shown in a filterable list beside a brand/series list. Every filter pass goes through
 * searchProduct, which reads three inputs: the brand list's tag, the search box text and the radio
 * group's tag ("02" in gift mode). Radio changes, brand clicks, the brand-picker dialog, the
 * debounced text watcher and scan results each adjust some of these inputs and then call
 * searchProduct. initView relies on mProductBrandList already holding the "All" entry at index 0,
 * which initShowProductBrand puts there.
 */
package net.fentalio.vsfa.v030v.main;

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

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity;
import net.fentalio.vsfa.v003v.component.ITreeNode2;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v010v.login.LoginEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v110v.vehicle.adapter.VehicleSelectOrderProductAdapter;
import net.fentalio.vsfa.v110v.vehicle.add.SelectBrandOrSeriseAdapter;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

public class ProductFavoriteSettingsActivity extends VSfaBaseActivity2 implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    private RadioButton btnSearch;
    private Button btnSelectBrand;
    private EditText mSearchCriteria;
    private ListView lvBrandsOrSeries;
    private ListView lvProducts;
    private SelectBrandOrSeriseAdapter mBrandOrSeriseAdapter;
    private VehicleSelectOrderProductAdapter mOrderProductAdapter;
    private RadioGroup radioGroup1;
    private List<SCM05_LesseeTreeEntity> mProductBrandList = new ArrayList<>();
    private List<SCM05_LesseeTreeEntity> mSelectedFirstBrandList = new ArrayList<>();
    private List<OrderProductEntity> mOrderProductEntityLists = new ArrayList<>();
    /**
     * Request code handed to the scanner; onActivityResult does not check it itself but passes it
     * on to QrScanHelper.onResult.
     */
    public static final int INTENT_BAR_CODE_NUM = 0x1;
    /**
     * Only the debounced afterTextChangedEx acts: typing checks the Search radio button, whose
     * change callback hides the brand list and clears the brand and type tags, and then filters by
     * the new text.
     */
    private final TextWatcher mTextWatchCode = new DebounceHelper.TextWatcherEx() {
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

    /**
     * Back asks for confirmation and only Yes finishes; No has a null listener, which just closes
     * the dialog and keeps the unsaved selections.
     */
    @Override
    public void onBackPressed() {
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
     * Appends new favorites after the existing ones and renumbers every row, so existing rows are
     * saved again too. For example, with stored favorites [A, B] and one selected product X, the
     * list becomes [A, B, X] with Order 0, 1, 2, and three rows are saved and queued. The product
     * ID of each selection is stored as the SKU, and AccountID comes from the last login.
     */
    public void addProducttoFavorite() {
        ProductFavoriteEntity_MS221.Dao dao = new ProductFavoriteEntity_MS221.Dao(this);
        Map<String, OrderProductEntity> selectProduct = mOrderProductAdapter.getSelectOrderProductEntityMap();
        List<ProductFavoriteEntity_MS221> allFavoriteList = dao.getAllProductFavoriteList();
        for (OrderProductEntity item : selectProduct.values()) {
            LoginEntity loginEntity = VSfaConfig.getLastLoginEntity();
            ProductFavoriteEntity_MS221 productFavoriteEntity = new ProductFavoriteEntity_MS221(item.getProductID());
            productFavoriteEntity.setAccountID(loginEntity.getAccountID());
            allFavoriteList.add(productFavoriteEntity);
        }
        // One id ties every upload record queued by this save together and is then handed to the
        // upload service.
        String operationId = RandomUtils.getRrandomUUID();
        for (int i = 0; i < allFavoriteList.size(); i++) {
            ProductFavoriteEntity_MS221 item = allFavoriteList.get(i);
            item.setOrder(String.valueOf(i));
            dao.save(item);
            SyncTaskManager.createUploadData(this, operationId, ProductFavoriteEntity_MS221.TABLE_NAME, item.getTID());
        }
        SyncService.startUploadDataService(this, "ProductFavorite", operationId);
    }

    /**
     * Top-level entries offered in the brand-picker dialog; mSelectedFirstBrandList holds the
     * subset the user picked.
     */
    private List<SCM05_LesseeTreeEntity> mPinPaiXiLieFenLeiList = new ArrayList<>();

    @Override
    protected void initData() {
        // Cleared first so a repeated call does not duplicate rows; the candidates come from
        // StockProductEntity's getAllNotFavoriteProductList, each wrapped for the selection
        // adapter.
        mOrderProductEntityLists.clear();
        StockProductEntity.Dao dao = new StockProductEntity.Dao(this);
        List<StockProductEntity> list = dao.getAllNotFavoriteProductList();
        for (StockProductEntity item : list) {
            OrderProductEntity entity = OrderProductEntity.newEntity(item);
            mOrderProductEntityLists.add(entity);
        }
        SCM05_LesseeTreeEntity.Dao dao2 = new SCM05_LesseeTreeEntity.Dao(this);
        mPinPaiXiLieFenLeiList = dao2.getPinPaiXiLieFenLeiList();
        // Brand keys saved by the picker dialog's callback; when null, nothing is added, and the
        // brand list shows only an "All" entry with no children.
        List<String> usingProductBrandList = VSfaConfig.getSelectUsingFirstProductBrandList(mPinPaiXiLieFenLeiList);
        if (usingProductBrandList != null) {
            for (SCM05_LesseeTreeEntity item : mPinPaiXiLieFenLeiList) {
                if (usingProductBrandList.contains(item.getNodeKey())) {
                    mSelectedFirstBrandList.add(item);
                }
            }
        }
        initShowProductBrand();
    }

    /**
     * Rebuilds the brand list: index 0 is a made-up "All" node whose children are the picked
     * top-level brands, followed by the flattened children of each picked brand. For example,
     * picked brands P (series p1, p2) and Q (no children) give [All{P, Q}, p1, p2].
     */
    private void initShowProductBrand() {
        mProductBrandList.clear();
        SCM05_LesseeTreeEntity allChoose = new SCM05_LesseeTreeEntity();
        allChoose.setNodeName(getString(R.string.label_All));
        List<SCM05_LesseeTreeEntity> childs = allChoose.getChilds();
        // A fresh entity may return null from getChilds; a new list is used then, and setChilds
        // below attaches it.
        if (childs == null) childs = new ArrayList<>();
        for (SCM05_LesseeTreeEntity item : mSelectedFirstBrandList) {
            childs.add(item);
            List<SCM05_LesseeTreeEntity> childBrandList = item.getChilds();
            if (childBrandList != null) {
                mProductBrandList.addAll(childBrandList);
            }
        }
        allChoose.setChilds(childs);
        // Inserted at 0 after the loop, so "All" is always first; the callers that select index 0
        // and read get(0) depend on this.
        mProductBrandList.add(0, allChoose);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.add_select_product_activity);
        TextView mTitle = (TextView) findViewById(R.id.txvTitle);
        mTitle.setText(R.string.label_text_AddProduct);

        findViewById(R.id.btnScanCode).setOnClickListener(new OnNoRepeatClickListener(this));
        btnSelectBrand = (Button) findViewById(R.id.btnSelectBrand);
        btnSelectBrand.setOnClickListener(new OnNoRepeatClickListener(this));
        RadioButton btnProduct = (RadioButton) findViewById(R.id.btnProduct);
        btnProduct.setOnClickListener(new OnNoRepeatClickListener(this));
        // This is checked before the radio group listener is attached further down, so no change
        // callback fires at startup; product mode starts with a null type tag.
        btnProduct.setChecked(true);
        RadioButton btnGift = (RadioButton) findViewById(R.id.btnGift);
        btnGift.setOnClickListener(new OnNoRepeatClickListener(this));
        btnSearch = (RadioButton) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new OnNoRepeatClickListener(this));
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setText(R.string.label_add);
        btnSave.setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        mBrandOrSeriseAdapter = new SelectBrandOrSeriseAdapter(this, mProductBrandList);
        lvBrandsOrSeries = (ListView) findViewById(R.id.lv_condition);
        lvBrandsOrSeries.setAdapter(mBrandOrSeriseAdapter);
        lvBrandsOrSeries.setOnItemClickListener(this);

        mOrderProductAdapter = new VehicleSelectOrderProductAdapter(this, mOrderProductEntityLists);
        mOrderProductAdapter.setFilterListener(new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                hideWaitingDialog();
            }
        });
        lvProducts = (ListView) findViewById(R.id.lv_product);
        lvProducts.setAdapter(mOrderProductAdapter);
        lvProducts.setOnItemClickListener(this);
        mSearchCriteria = (EditText) findViewById(R.id.edt_keywork);
        mSearchCriteria.addTextChangedListener(mTextWatchCode);
        radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
        radioGroup1.setOnCheckedChangeListener(this);
        // Simulates a click on the "All" row so onItemClick sets the brand tag from that node and
        // filters; searchProduct is then called again with the same inputs.
        lvBrandsOrSeries.performItemClick(mBrandOrSeriseAdapter.getView(0, null, null), 0, mBrandOrSeriseAdapter.getItemId(0));
        searchProduct();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with data fills the search box; setting the text fires the
        // watcher, which switches to Search mode and filters, and the cursor is then moved to the
        // end.
        if (resultCode == RESULT_OK && data != null) {
            this.mSearchCriteria.setText(QrScanHelper.onResult(requestCode, resultCode, data));
            this.mSearchCriteria.setSelection(this.mSearchCriteria.getText().toString().length());
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        if (checkedId == R.id.btnProduct) {
            lvBrandsOrSeries.setVisibility(View.VISIBLE);
            initShowProductBrand();
            mBrandOrSeriseAdapter.setSelected(0);
            // Resets the brand filter to whatever getAllNodeKey returns for the "All" node;
            // searchProduct turns this tag into the brand key.
            lvBrandsOrSeries.setTag(ITreeNode2.NodeUtil.getAllNodeKey(mProductBrandList.get(0)));
            mBrandOrSeriseAdapter.refresh();
            radioGroup1.setTag(null);
            // The watcher is detached while the text is cleared, because its callback would check
            // Search and undo the mode chosen here.
            mSearchCriteria.removeTextChangedListener(mTextWatchCode);
            mSearchCriteria.setText(null);
            mSearchCriteria.addTextChangedListener(mTextWatchCode);
            btnSelectBrand.setVisibility(View.VISIBLE);
            searchProduct();
        } else if (checkedId == R.id.btnGift) {
            lvBrandsOrSeries.setVisibility(View.GONE);
            lvBrandsOrSeries.setTag(null);
            // Gift mode passes "02" as the product type to the filter; product and search modes
            // leave the type tag null.
            radioGroup1.setTag("02");
            mSearchCriteria.removeTextChangedListener(mTextWatchCode);
            mSearchCriteria.setText(null);
            mSearchCriteria.addTextChangedListener(mTextWatchCode);
            btnSelectBrand.setVisibility(View.GONE);
            searchProduct();
        } else if (checkedId == R.id.btnSearch) {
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
        int id = v.getId();
        if (id == R.id.btnScanCode) {
            QrScanHelper.startForResult(this, INTENT_BAR_CODE_NUM);
        } else if (id == R.id.btnSave) {
            // Saves before finishing, with no confirmation; Add always closes the screen.
            addProducttoFavorite();
            finish();
        } else if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnSelectBrand) {
            // Opens a multi-choice dialog over the full brand list with the current picks preset;
            // items are matched by node key rather than by identity.
            MessageUtils.showMultiChoiceListDialog(this,
                    getString(R.string.text_info_choosePinpai),
                    mPinPaiXiLieFenLeiList,
                    mSelectedFirstBrandList,
                    new MessageUtils.OnItemEqualsListener<SCM05_LesseeTreeEntity>() {
                        @Override
                        public boolean equals(@NonNull SCM05_LesseeTreeEntity entity1, @NonNull SCM05_LesseeTreeEntity entity2) {
                            return entity1.getNodeKey().equals(entity2.getNodeKey());
                        }
                    },
                    new MessageUtils.OnMultiItemsSelectedListener<SCM05_LesseeTreeEntity>() {
                        @Override
                        public void OnMultiItemsSelected(@Nullable List<SCM05_LesseeTreeEntity> selectedItems) {
                            // A null result is treated as an empty selection; the keys are saved
                            // to config for initData to read next time, and the list is rebuilt
                            // and reset to "All".
                            mSelectedFirstBrandList.clear();
                            List<String> usingProductBrandList = new ArrayList<String>();
                            if (selectedItems != null) {
                                mSelectedFirstBrandList.addAll(selectedItems);
                            }
                            for (SCM05_LesseeTreeEntity item : mSelectedFirstBrandList) {
                                usingProductBrandList.add(item.getNodeKey());
                            }
                            VSfaConfig.setSelectUsingFirstProductBrandList(usingProductBrandList);
                            initShowProductBrand();
                            mBrandOrSeriseAdapter.setSelected(0);
                            lvBrandsOrSeries.setTag(ITreeNode2.NodeUtil.getAllNodeKey(mProductBrandList.get(0)));
                            mBrandOrSeriseAdapter.refilter();
                            searchProduct();
                        }
                    });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        // A brand row click filters by the keys of the clicked node; for example, a series row
        // narrows the products to that series alone.
        if (parent == lvBrandsOrSeries) {
            mBrandOrSeriseAdapter.setSelected(position);
            final SCM05_LesseeTreeEntity item = mBrandOrSeriseAdapter.getItem(position);
            lvBrandsOrSeries.setTag(ITreeNode2.NodeUtil.getAllNodeKey(item));
            mBrandOrSeriseAdapter.refresh();
            mOrderProductAdapter.refresh();
            searchProduct();
        } else if (parent == lvProducts) {
            // Toggles the row's selected flag and redraws it; nothing is stored until Add is
            // pressed.
            if (mOrderProductAdapter.getItem(position).isSelected()) {
                mOrderProductAdapter.getItem(position).setSelected(false);
            } else {
                mOrderProductAdapter.getItem(position).setSelected(true);
            }
            mOrderProductAdapter.refresh();
        }
    }

    /**
     * The waiting dialog shown here is hidden by the filter listener set in initView once
     * filtering completes.
     */
    private void searchProduct() {
        showWaitingDialog(R.string.info_searching);
        String brandKey = TextUtils.valueOfNoNull(lvBrandsOrSeries.getTag());
        String searchKey = TextUtils.valueOfNoNull(mSearchCriteria.getText());
        String productType = TextUtils.valueOfNoNull(radioGroup1.getTag());
        this.mOrderProductAdapter.filter(brandKey, searchKey, productType, null);
    }
}
