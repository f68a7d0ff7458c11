/*
 * Abstract product picker: the launching code fills the two static lists, and the screen shows the
 * not-yet-selected products filtered by brand or series, keyword and product type, then returns
 * the ticked products as the activity result. onCreate builds the views before preparing data, and
 * that order matters because building the brand column needs the adapter and list view made in
 * initView. Tabs, the brand column, the keyword box and the brand dialog all end in searchProduct,
 * which passes three tag or text values to the subclass adapter's filter.
 */
package net.fentalio.vsfa.v110v.vehicle;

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

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity;
import net.fentalio.vsfa.v003v.component.ITreeNode2;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v110v.vehicle.add.SelectBrandOrSeriseAdapter;

public abstract class BaseSelectProductActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, TextWatcher {

    /**
     * Static inputs set by the launching code; onCreate finishes at once when the first is null.
     */
    protected static ArrayList<ProductEntity> sSkuProductEntityListOnline;//全部可选的商品
    protected static ArrayList<ProductEntity> sSelectedProductEntityList;//已选中的商品

    /**
     * Working copy of the candidates, passed to the product adapter in initView before initData
     * fills it.
     */
    private final ArrayList<ProductEntity> mSkuProductEntityListOnline = new ArrayList<>();
    private SelectBrandOrSeriseAdapter mBrandOrSeriseAdapter;
    /**
     * Rows of the brand column: an All pseudo-node at index 0 followed by the children of each
     * chosen brand.
     */
    private List<SCM05_LesseeTreeEntity> mProductBrandList = new ArrayList<>();
    private List<SCM05_LesseeTreeEntity> mPinPaiXiLieFenLeiList = new ArrayList<>();
    /**
     * First-level brand nodes chosen for display; seeded from the key list saved in VSfaConfig and
     * replaced by the brand dialog.
     */
    private List<SCM05_LesseeTreeEntity> mSelectedFirstPinPaiList = new ArrayList<>();
    private ListView lvBrandsOrSeries;
    private BaseSelectProductAdapter mAdapter;
    private EditText edtKeyWord;
    private RadioGroup radioGroup1;
    private RadioButton btnSearch;
    private Button btnSelectBrand;
    /**
     * Result extra key under which btnSave puts the ticked products as a parcelable list.
     */
    public static final String EXTRA_KEY_LST_SELECTED_PRODUCT_ENTITY = "SelectedProductEntity";

    private void initData() {
        if (sSkuProductEntityListOnline != null && sSkuProductEntityListOnline.size() > 0) {
            mSkuProductEntityListOnline.addAll(sSkuProductEntityListOnline);
        }

        // Already chosen products are dropped from the candidates by matching the key TID plus
        // stock status, e.g. TID P1 with status 01 gives P101. The map keeps one entry per key, so
        // when two candidates share a key only the last one put is removed; a chosen product with
        // no match looks up null, and remove(null) only removes a null element.
        if (sSelectedProductEntityList != null && sSelectedProductEntityList.size() > 0) {
            Map<String, ProductEntity> selectedProductMap = new HashMap<>();
            for (ProductEntity productEntity : mSkuProductEntityListOnline) {
                selectedProductMap.put(productEntity.getTID() + productEntity.getStockSatus(), productEntity);
            }
            for (ProductEntity productEntity : sSelectedProductEntityList) {
                mSkuProductEntityListOnline.remove(selectedProductMap.get(productEntity.getTID() + productEntity.getStockSatus()));
            }
        }


        // Loads the brand/series tree, then keeps, in tree order, only the nodes whose keys are in
        // the saved selection.
        mPinPaiXiLieFenLeiList = new SCM05_LesseeTreeEntity.Dao(this).getPinPaiXiLieFenLeiList();

        List<String> selectedPPXLFL = VSfaConfig.getSelectUsingFirstProductBrandList(mPinPaiXiLieFenLeiList);
        for (SCM05_LesseeTreeEntity ppxlfl : mPinPaiXiLieFenLeiList) {
            if (selectedPPXLFL.contains(ppxlfl.getNodeKey())) {
                mSelectedFirstPinPaiList.add(ppxlfl);
            }
        }


        initShowProductBrand();
    }

    /**
     * 初始化显示产品品牌
     */
    private void initShowProductBrand() {
        mProductBrandList.clear();
        SCM05_LesseeTreeEntity initItem = new SCM05_LesseeTreeEntity();
        initItem.setNodeName(getString(R.string.label_All));


        // The new node's child list may be null, so a fresh list is made before the chosen brands
        // are added to it.
        List<SCM05_LesseeTreeEntity> lstFirstProductCategoryChilds = initItem.getChilds();
        if (lstFirstProductCategoryChilds == null) {
            lstFirstProductCategoryChilds = new ArrayList<>();
        }
        // Each chosen brand becomes a child of All, while its own children, not the brand itself,
        // become rows of the column.
        for (SCM05_LesseeTreeEntity ppxlfl : mSelectedFirstPinPaiList) {
            lstFirstProductCategoryChilds.add(ppxlfl);
            List<SCM05_LesseeTreeEntity> tmpChilds = ppxlfl.getChilds();
            if (tmpChilds != null)
                mProductBrandList.addAll(tmpChilds);
        }

        initItem.setChilds(lstFirstProductCategoryChilds);
        // Inserted last at index 0 so All is the first row, which the simulated click below relies
        // on.
        mProductBrandList.add(0, initItem);

        // Refresh before the simulated click so row 0 exists; the click runs onItemClick, which
        // sets the brand tag from the All node and triggers a search.
        mBrandOrSeriseAdapter.refresh();
        //默认选中第一个
        lvBrandsOrSeries.performItemClick(mBrandOrSeriseAdapter.getView(0, null, null), 0, mBrandOrSeriseAdapter.getItemId(0));
    }

    /**
     * Routes every button through OnNoRepeatClickListener to this activity's onClick and creates
     * both adapters; must run before initData.
     */
    private void initView() {
        setContentView(R.layout.add_select_product_activity);

        //返回
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        //添加产品
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_text_AddProduct);
        //扫一扫
        findViewById(R.id.btnScanCode).setOnClickListener(new OnNoRepeatClickListener(this));
        //品牌选择
        btnSelectBrand = (Button) findViewById(R.id.btnSelectBrand);
        btnSelectBrand.setOnClickListener(new OnNoRepeatClickListener(this));

        //标准品
        RadioButton btnProduct = (RadioButton) findViewById(R.id.btnProduct);
        btnProduct.setOnClickListener(new OnNoRepeatClickListener(this));
        // Checked during setup while the group listener is not yet attached, so this does not
        // reach onCheckedChanged.
        btnProduct.setChecked(true);

        //搜索
        btnSearch = (RadioButton) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new OnNoRepeatClickListener(this));
        //赠品
        RadioButton btnGift = (RadioButton) findViewById(R.id.btnGift);
        btnGift.setOnClickListener(new OnNoRepeatClickListener(this));

        //添加
        ButtonEx btnSave = (ButtonEx) findViewById(R.id.btnSave);
        btnSave.setText(R.string.label_add);
        btnSave.setOnClickListener(new OnNoRepeatClickListener(this));


        lvBrandsOrSeries = (ListView) findViewById(R.id.lv_condition);
        lvBrandsOrSeries.setOnItemClickListener(this);
        // Passes mProductBrandList itself, which initShowProductBrand clears and refills in place
        // before calling refresh.
        lvBrandsOrSeries.setAdapter(mBrandOrSeriseAdapter = new SelectBrandOrSeriseAdapter(mContext, this.mProductBrandList));

        // Subclass hook supplies the product adapter, handed the working list while it is still
        // empty.
        mAdapter = initView_getAdapter(mSkuProductEntityListOnline);
        ListView listView = ((ListView) findViewById(R.id.lv_product));
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        edtKeyWord = (EditText) findViewById(R.id.edt_keywork);
        edtKeyWord.addTextChangedListener(this);

        radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
        radioGroup1.setOnCheckedChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        // Confirms before leaving; No only dismisses, Yes finishes without setting a result.
        new AlertDialog.Builder(this).setTitle(R.string.label_warning_infomation)
                .setMessage(R.string.label_info_ExitWarningMsg)
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int whichButton) {
                        BaseSelectProductActivity.this.finish();
                    }
                }).show();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Each tab sets the three filter inputs and then searches. The standard tab rebuilds the
        // brand column, whose simulated click already searches once with the old type tag, then
        // clears type and keyword and searches again; gift hides brands and sets type 02;
        // keyword-only clears brand and type but keeps the typed text.
        if (checkedId == R.id.btnProduct) {//标准品
            lvBrandsOrSeries.setVisibility(View.VISIBLE);
            this.initShowProductBrand();
            radioGroup1.setTag(null);
            // The watcher is detached around clearing the text because afterTextChanged would
            // check btnSearch and switch away from this tab.
            edtKeyWord.removeTextChangedListener(this);//清空时避免重复搜索
            edtKeyWord.setText(null);
            edtKeyWord.addTextChangedListener(this);
            btnSelectBrand.setVisibility(View.VISIBLE);
            searchProduct();
        } else if (checkedId == R.id.btnGift) {//赠品
            lvBrandsOrSeries.setVisibility(View.GONE);
            lvBrandsOrSeries.setTag(null);
            radioGroup1.setTag("02");
            edtKeyWord.removeTextChangedListener(this);//清空时避免重复搜索
            edtKeyWord.setText(null);
            edtKeyWord.addTextChangedListener(this);
            btnSelectBrand.setVisibility(View.GONE);
            searchProduct();
        } else if (checkedId == R.id.btnSearch) {//只输入关键字搜索产品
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
            // A scanned code goes into the keyword box; that text change runs afterTextChanged,
            // which switches to the keyword tab and searches. A null code leaves everything
            // unchanged.
            QrScanHelper.startForResult(this, new AvoidOnActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent result) {
                    String code = QrScanHelper.onResult(resultCode, result);
                    if (code == null) {
                        return;
                    }
                    edtKeyWord.setText(code);
                    // Puts the cursor after the inserted code.
                    edtKeyWord.setSelection(edtKeyWord.getText().toString().length());
                }
            });

        } else if (id == R.id.btnSave) {//保存并添加选中的产品
            Intent intent = new Intent();
            ArrayList<ProductEntity> selectedProductList = new ArrayList<>();
            // Values come from a HashMap, so the returned order does not follow the on-screen
            // order.
            selectedProductList.addAll(mAdapter.getSelectedPidStatusAndProductEntityMap().values());
            intent.putParcelableArrayListExtra(EXTRA_KEY_LST_SELECTED_PRODUCT_ENTITY, selectedProductList);
            setResult(RESULT_OK, intent);
            finish();

        } else if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnSelectBrand) {//选择品牌
            // The dialog is given a node-key equality for matching the chosen nodes against the
            // full brand list.
            MessageUtils.showMultiChoiceListDialog(this, getString(R.string.text_info_choosePinpai), mPinPaiXiLieFenLeiList, mSelectedFirstPinPaiList, new MessageUtils.OnItemEqualsListener<SCM05_LesseeTreeEntity>() {
                @Override
                public boolean equals(@NonNull SCM05_LesseeTreeEntity item1, @NonNull SCM05_LesseeTreeEntity item2) {
                    return item1.getNodeKey().equals(item2.getNodeKey());
                }
            }, new MessageUtils.OnMultiItemsSelectedListener<SCM05_LesseeTreeEntity>() {
                @Override
                public void OnMultiItemsSelected(@Nullable List<SCM05_LesseeTreeEntity> selectedItems) {
                    // A null result counts as an empty choice; the keys are saved to VSfaConfig,
                    // which initData reads on the next launch, and the column is rebuilt.
                    mSelectedFirstPinPaiList.clear();
                    List<String> selectedPPXLFLNames = new ArrayList<>();
                    if (selectedItems != null) {
                        mSelectedFirstPinPaiList.addAll(selectedItems);
                    }
                    for (SCM05_LesseeTreeEntity selectedItem : mSelectedFirstPinPaiList) {
                        selectedPPXLFLNames.add(selectedItem.getNodeKey());
                    }
                    VSfaConfig.setSelectUsingFirstProductBrandList(selectedPPXLFLNames);

                    initShowProductBrand();
                }
            });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any text change, typed or scanned, selects the keyword tab; if that changes the checked
        // button, onCheckedChanged searches too, so the filter may run twice.
        btnSearch.setChecked(true);
        searchProduct();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null list means the launching code did not set it for this instance; the screen closes
        // instead of showing an empty picker.
        if (sSkuProductEntityListOnline == null) {
            LogEx.e(this.getClass().getName(), "启动此界面时onCreate检测到该传递的参数居然==NULL,理论上在添加产品界面被系统杀掉后重新恢复时才可能出现此情况.", "this=", this);
            finish();
            return;
        }
        // initData ends in initShowProductBrand, which uses the adapter and list view created by
        // initView.
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Cleared on every destroy, including recreation, so a recreated instance hits the null
        // check in onCreate and finishes.
        sSkuProductEntityListOnline = null;
        sSelectedProductEntityList = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        // Only brand-column clicks are handled; product rows toggle their selection inside the
        // adapter.
        if (parent == lvBrandsOrSeries) {
            mBrandOrSeriseAdapter.setSelected(position);
            SCM05_LesseeTreeEntity o = mBrandOrSeriseAdapter.getItem(position);
            // The tag holds the key string getAllNodeKey builds from the clicked node, which
            // searchProduct reads as the brand filter.
            lvBrandsOrSeries.setTag(ITreeNode2.NodeUtil.getAllNodeKey(o));
            mBrandOrSeriseAdapter.refresh();
            mAdapter.refresh();
            searchProduct();
        }
    }

    private void searchProduct() {
        // Filter state lives in view tags plus the keyword text: brand key on the brand list, type
        // on the radio group; all three go to the adapter in the order brand, keyword, type.
        String brandKey = TextUtils.valueOfNoNull(lvBrandsOrSeries.getTag());
        String keyWord = TextUtils.valueOfNoNull(edtKeyWord.getText());
        String cType = TextUtils.valueOfNoNull(radioGroup1.getTag());

        mAdapter.filter(brandKey, keyWord, cType);
    }

    /**
     * Called from initView to build the product adapter over the working list.
     */
    protected abstract BaseSelectProductAdapter initView_getAdapter(List<ProductEntity> skuProductEntityListOnline);
}
