/*
 * Shows the local product list with a search box and opens a product's detail screen when a row is
 * tapped. Every change to the search text, the category tree choice or the brand tree choice goes
 * through startSearch. It hands all four criteria at once to the adapter's filtering, which works
 * from the adapter's original items. When the online selectable-product feature is enabled, the
 * product ids returned by the server are kept in mProductIDs and narrow every later search, while
 * an empty reply clears the list. A broadcast from the image sync service refreshes the rows, and
 * its receiver is removed in onDestroy.
 */
package net.fentalio.vsfa.v040v.review;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v110v.vehicle.add.WebApi4CouldSelectProduct;

/**
 * The activity is its own click listener for the back button and both tree labels, its own
 * row-click listener, and its own TextWatcher for the search box.
 */
public final class ProductListActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

    private InnerAdapter mAdapter;
    private EditText edtSearch;
    private TextView txvPinLei;
    private TextView txvPinPaiXiLieFenLei;

    /**
     * Tree data for the two pickers. Index 0 is a placeholder node that initData inserts, and its
     * name is the label shown before any choice is made.
     */
    private List<TreeNode> pinleiList;
    private List<TreeNode> fenleiList;
    /**
     * Each dialog is built on the first tap of its label and reused afterwards, so its list and
     * callback are fixed from then on.
     */
    private TreeDialog mPinLeiTree;
    private TreeDialog mFenLeiTree;

    /**
     * Ids allowed by the online lookup. A null or empty list means no restriction in
     * performFiltering.
     */
    private List<String> mProductIDs;

    /**
     * Runs in onCreate before the labels are filled, because onCreate reads pinleiList.get(0) and
     * fenleiList.get(0).
     */
    private void initData() {
        ProductPinLeiOrFenLeiEntity.Dao dao = new ProductPinLeiOrFenLeiEntity.Dao(this);
        pinleiList = dao.getPinleiList(null);
        TreeNode category1=new TreeNode();
        category1.setName(getString(R.string.label_pinlei));
        // Adds a node that only has a name at the head of the loaded list, so the tree always has
        // an entry whose name matches the initial label text.
        pinleiList.add(0, category1);

        fenleiList = dao.getProductBelongList(null);
        TreeNode category=new TreeNode();
        category.setName(getString(R.string.label_brand));
        fenleiList.add(0,category);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.txvPinLei) {
            // The dialog is created once, so tapping the label again shows the same dialog instead
            // of building a new one.
            if (mPinLeiTree == null) {
                mPinLeiTree = new TreeDialog(ProductListActivity.this, getString(R.string.label_pinlei), pinleiList, new TreeDialog.OnTreeNodeClickListener() {
                    @Override
                    public void onTreeNodeClick(TreeNode node) {
                        txvPinLei.setText(node.getName());
                        // A chosen node with a null tag clears the label's tag, so no category ids
                        // reach the filter. Any other node stores TreeNode.getAllId(node) on the
                        // label for startSearch to read.
                        if (node.getTag() == null) {
                            txvPinLei.setTag(null);
                        } else {
                            txvPinLei.setTag(TreeNode.getAllId(node));
                        }
                        // Filtering runs again at once with the new category and the current
                        // keyword and brand.
                        startSearch();
                    }
                });
            }
            mPinLeiTree.show();
        } else if (id == R.id.txvPinPaiXiLieFenLei) {
            if (mFenLeiTree == null) {
                // Works like the category dialog above, but the chosen ids are stored on the brand
                // label.
                mFenLeiTree = new TreeDialog(ProductListActivity.this, getString(R.string.label_brand), fenleiList, new TreeDialog.OnTreeNodeClickListener() {
                    @Override
                    public void onTreeNodeClick(TreeNode node) {
                        txvPinPaiXiLieFenLei.setText(node.getName());
                        if (node.getTag() == null) {
                            txvPinPaiXiLieFenLei.setTag(null);
                        } else {
                            txvPinPaiXiLieFenLei.setTag(TreeNode.getAllId(node));
                        }
                        startSearch();
                    }
                });
            }
            mFenLeiTree.show();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();//  初始化品类树形菜单 品牌数形菜单
        // Registered before the adapter exists, so the callback checks mAdapter for null before
        // redrawing rows after images are downloaded.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mAdapter!=null){
                    mAdapter.refresh();
                }
            }
        });
        setContentView(R.layout.review_product);

        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_productlist);

        // The full product list becomes the adapter's original items. Each filter pass selects
        // from these items.
        mAdapter = new InnerAdapter(this,R.layout.review_product_item, new ProductEntity.ProductEntityDao(this).getProductList());
        // Runs after each filter pass with the number of rows kept. It returns early once the
        // original items were set to null by an empty online reply.
        mAdapter.setFilterListener((newItemCount)->{
            if(mAdapter.getOriginaItems()==null){
                return;
            }
            // One toast is used when nothing was filtered out and another when the list was
            // narrowed. For example, 120 kept out of 120 uses p1204, and 15 kept out of 120 uses
            // p1208.
            if(newItemCount == mAdapter.getOriginaItems().size() ){
                ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1204), newItemCount));
            }else{
                ToastEx.show(String.format(TextUtils.getString(R.string.p1208), newItemCount));
            }
        });
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        edtSearch = ((EditText) findViewById(R.id.edtSearch));
        edtSearch.setHint(R.string.hint_quick_search_product);
        edtSearch.addTextChangedListener(this);

        findViewById(R.id.imgBtnMap).setVisibility(View.GONE);
        findViewById(R.id.imgBtnFiltrate).setVisibility(View.GONE);
        txvPinLei = findViewById(R.id.txvPinLei);
        // Relies on initData having inserted the placeholder at index 0, so the label starts with
        // the placeholder's name and has no tag.
        txvPinLei.setText(pinleiList.get(0).getName());
        txvPinLei.setOnClickListener(new OnNoRepeatClickListener(this));
        txvPinPaiXiLieFenLei = findViewById(R.id.txvPinPaiXiLieFenLei);
        txvPinPaiXiLieFenLei.setText(fenleiList.get(0).getName());
        txvPinPaiXiLieFenLei.setOnClickListener(new OnNoRepeatClickListener(this));

        // Runs last, after the adapter and labels exist, because its callback calls startSearch
        // and touches mAdapter.
        onCreate_initCouldSelectProduct();
    }

    private void onCreate_initCouldSelectProduct() {
        // When the feature is off, mProductIDs stays null and every product can be shown.
        if(!WebApi4CouldSelectProduct.isEnable()){return;}
        WebApi4CouldSelectProduct.refreshOnlineWithDialog(this,(productIDs)->{
            // A null or empty reply does not mean "no restriction". The original items are set to
            // null and the list is redrawn, so nothing is shown until the screen is opened again.
            if(productIDs==null||productIDs.isEmpty()){
                LogEx.w(mContext.getClass().getSimpleName(),"因为没有在线获取到可选择的产品范围,所以强制置为空");
                MessageUtils.showErrorMessageBox(mContext, "",TextUtils.getString(R.string.h1113),false);
                if(mAdapter!=null){
                    mAdapter.setOriginalItems(null);
                    mAdapter.refresh();
                }
                return;
            }
            LogEx.i(mContext.getClass().getSimpleName(),"从接口获取到的可供选择的产品ID数量=",productIDs.size());
            // The ids are stored before startSearch so that they also apply to every later keyword
            // or category change.
            mProductIDs = productIDs;
            startSearch();
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver added in onCreate, before the base class tears down.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter, so the position refers to the filtered list that is
        // shown, not to the original list.
        ProductEntity item = (ProductEntity) parent.getAdapter().getItem(position);
        Intent intent = new Intent(this, NewProductDetailActivity.class);
        // The detail screen is given the product's TID under this extra key.
        intent.putExtra("详情主键",item.getTID());
        startActivity(intent);
    }

    private void startSearch() {
        String keyword = edtSearch.getText().toString().trim();
        // A label's tag is null until a tree node with a tag is chosen, and valueOfNoNull turns
        // the tag into text for the filter.
        String pinlei = TextUtils.valueOfNoNull(txvPinLei.getTag());
        String fenlei = TextUtils.valueOfNoNull(txvPinPaiXiLieFenLei.getTag());
        // The argument order here (keyword, category ids, brand ids, product ids) must match the
        // indexes read in performFiltering.
        mAdapter.filter(keyword, pinlei,fenlei,mProductIDs);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Filters again after every edit, including deletions, so clearing the box brings back all
        // rows that pass the other filters.
        startSearch();
    }


    private final class InnerAdapter extends BaseAdapterEx<ProductEntity> {

        public InnerAdapter(Context context, int layoutResourceId, List<ProductEntity> items) {
            super(context, layoutResourceId, items);
        }

        @Override
        protected List<ProductEntity> performFiltering(List<ProductEntity> originalItems, CharSequence constraint, Object... args) {
            String keyword = (String) args[0];
            String pinlei = (String) args[1];
            String fenlei = (String) args[2];
            List<String> productIds = (List<String>) args[3];
            boolean keywordEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(keyword);
            boolean pinleiEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(pinlei);
            boolean fenleiEmpty = TextUtils.isEmptyOrOnlyWhiteSpace(fenlei);
            List<ProductEntity> filterList = new ArrayList<>();
            for (ProductEntity entity : originalItems) {
                // The id test applies only when the list has entries, so a null or empty list lets
                // every product through.
                if(productIds!=null&&productIds.size()>0){
                    if(!productIds.contains(entity.getTID())){
                        continue;
                    }
                }
                if(!keywordEmpty) {
                    // Joins number, name, a space, barcode and spec into one string. For example,
                    // number A12, name Tea, barcode 690 and spec 500ml give "A12Tea 690500ml", so
                    // the keyword "Tea 69" would match it.
                    String searchFrom = TextUtils.valueOfNoNull(entity.getProductNumber())
                            + TextUtils.valueOfNoNull(entity.getProductName()) + " "
                            + TextUtils.valueOfNoNull(entity.getBarCode())
                            + TextUtils.valueOfNoNull(entity.getSpec());
                    // A product stays if the keyword is a plain substring, or if
                    // HanziToPinyinUtils reports a pinyin match for it.
                    if (!searchFrom.contains(keyword)
                            && !HanziToPinyinUtils.matchKeyWord2PinYin(
                            TextUtils.valueOfNoNull(searchFrom),
                            keyword, 7)) {
                        continue;
                    }
                }
                if (!pinleiEmpty) {
                    // When a category is chosen, a product with a blank category key is dropped.
                    // Otherwise its key must appear somewhere in the stored category id text.
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(entity.getProductCategoryKey()) ||
                            !pinlei.contains(entity.getProductCategoryKey())){
                        continue;
                    }
                }
                if (!fenleiEmpty) {
                    // The brand test follows the same rule, using the product's belong key and the
                    // brand label's id text.
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(entity.getProductBelongKey()) ||
                            !fenlei.contains(entity.getProductBelongKey())){
                        continue;
                    }
                }
                filterList.add(entity);
            }
            return filterList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, ProductEntity item) {
            // The row's image view is looked up twice under the same id: once for
            // ProductImageHelper and once for the sync service's setImage below.
            ImageView imgProductImage = ((ImageView)convertView.findViewById(R.id.imgProductImage));
            ProductImageHelper.showProductImage(item.getTID(),imgProductImage);
            TextView productNameTextView = (TextView) convertView.findViewById(R.id.tv_review_name);
            TextView productUnitTextView = (TextView) convertView.findViewById(R.id.tv_review_unit);
            TextView productPriceTextView = (TextView) convertView.findViewById(R.id.tv_review_price);
            ImageView productLogView = (ImageView) convertView.findViewById(R.id.imgProductImage);

            // Null fields are written as empty text, so a missing spec still leaves the name
            // followed by a space.
            productNameTextView.setText(TextUtils.valueOfNoNull(item.getProductName()) + " " + TextUtils.valueOfNoNull(item.getSpec()));
            productUnitTextView.setText(getString(R.string.label_Unit) + ":" + TextUtils.valueOfNoNull(item.getProductUnit()));
            productPriceTextView.setText(getString(R.string.label_sell_Price) + TextUtils.valueOfNoNull(item.getNewPrice()));

            SyncServiceDwonCustomerImage.setImage(mContext,productLogView,ProductImageHelper.getImageUrlByProductId(item.getTID()));//UI设置图片

            return convertView;
        }
    }

}
