/*
 * Loads vehicle stock into product entities and prepares them for an unloading screen that
 * subclasses build. parseStockJson turns a JSON array of stock rows into mProductEntityList and a
 * lookup map keyed by TID plus stock status. conventProductUnit must run after it: it pairs each
 * product with its big or small pack from the local relation table and writes the display list
 * mAllConventProduct. Typing in the search box reaches onBarCodeScanned, which rebuilds the search
 * adapter from mCurrentUnloadList and filters it. The back key first clears the search, and only
 * asks to leave once the box is empty and the result panel is hidden.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.framework.widget.ImageButtonEx;
import net.fentalio.framework.widget.ListViewEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.RS06_ProductConvertEntity;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v003v.component.TreePopupWindow;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v110v.vehicle.LoadingUnloadingVehicleManager;
import net.fentalio.vsfa.v110v.vehicle.adapter.SearchResultAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the views, the stock fetches, the two sort orders and confimInfo. They must
 * assign edSearch, rlSearchResult and mSellSearchResultAdapter before any back press or search
 * input, because those paths use the fields without null checks.
 */
public abstract class AbsUnLoadingActivity extends VSfaBaseActivity {
    /**
     * The key's value is literal text, so sender and receiver must both use this constant rather
     * than a copy of the string.
     */
    public static final String INTENT_EXTRA_OTHERS_BUNDLS_KEY = "接受外界传入的需要参数key";
    public static final String EXTRA_BUNDLE_OF_BILLS_DETAIL_KEY = "接受外界传递的还货单明细 列表的key";
    protected TextViewEx txvTitle;
    protected ImageButtonEx btnLeft;
    protected ButtonEx btnRight;
    protected ImageButton txvUnit;
    protected TextViewEx txvWarehouseName;
    protected TextViewEx edtPickWareHouse;
    protected LinearLayout llPickWareHouse;
    protected ButtonEx btnAddProduct;
    protected LinearLayout llVehicleSearchEmpty;
    protected EditText edSearch;
    protected ImageView btnScanCode;
    protected View rlSearchResult;
    protected ListViewEx lvSearchResult;
    protected ListView lvUnloadList;
    protected ButtonEx btnOneProduct;
    protected SearchResultAdapter mSellSearchResultAdapter;
    /**
     * Created with the activity and cleared in onDestroy.
     */
    protected LoadingUnloadingVehicleManager mLoadingUnloadingVehicleManager = new LoadingUnloadingVehicleManager();
    public static final String VEHICLE_STOCK_PRODUCT = "VehicleCall.VSFAData.GetVehicleStock";//车上商品库存

    public static class AsyncResponseVehicleStock extends AsyncBaseEntity<AbsUnLoadingActivity.ResponseVehicleStock> {
    }

    public static class ResponseVehicleStock{
        public String VehicleStocks;//车上商品库存
    }

    /**
     * Holds the rows in parse order. Every parsed row is appended, including rows whose map key
     * repeats.
     */
    protected List<ProductEntity> mProductEntityList = new ArrayList<ProductEntity>();
    /**
     * Keyed by TID concatenated with stock status, so TID "A" with status "S" gives "AS". A later
     * row with the same key replaces the earlier one. conventProductUnit also adds the small-pack
     * products it creates.
     */
    protected Map<String,ProductEntity> mProductIdAndEntityMap = new LinkedHashMap<>();
    /**
     * Filled only by conventProductUnit, by appending. A big pack that has a small-pack
     * counterpart appears through that small product, not on its own.
     */
    protected List<ProductEntity> mAllConventProduct = new ArrayList<ProductEntity>();

    protected VehicleGiveBackEntity mExtraBundleBill;
    /**
     * onBarCodeScanned passes this through toSelectProduct on every search, so changes here show
     * up on the next keystroke.
     */
    protected List<VehicleProductDetailEntity> mCurrentUnloadList = new ArrayList<>();

    /**
     * 转换商品的大小包装关系,并整理出所有商品的列表
     */
    public final void conventProductUnit() {
        // Relations are read twice, indexed by small-pack ID and by big-pack ID. Those lookups use
        // the bare TID, while cache lookups below use TID plus stock status.
        RS06_ProductConvertEntity.DAO rs06DAO = new RS06_ProductConvertEntity.DAO(AbsUnLoadingActivity.this);
        List<ProductEntity> conventProductList = new ArrayList<ProductEntity>();
        Map<String, RS06_ProductConvertEntity> rs06SmallIdIndexProductMap = rs06DAO.getAllProductConvertsWithSmallPid();
        Map<String, RS06_ProductConvertEntity> rs06BigIdIndexProductMap = rs06DAO.getAllProductConvertsWithBigPid();
        // Each product falls into one of five cases: small pack of another product, plain SKU,
        // unrelated, big pack whose small pack is cached, or big pack needing a created small
        // pack.
        for (ProductEntity product : mProductEntityList) {
            RS06_ProductConvertEntity probuctConvetEntity;
            ProductEntity bigPackProductEntity;
            probuctConvetEntity = rs06SmallIdIndexProductMap.get(product.getTID());
            //不是别人的小包装商品
            if(probuctConvetEntity == null){
                // With no relation where this is the small pack, a product whose TID equals its
                // SKU is kept as it is.
                if(product.getTID().equals(product.getSKU())){//是SKU
                    mAllConventProduct.add(product);
                    continue;
                }
                else{//不是SKU!
                    // Any remaining product counts as a big pack only if it appears under the
                    // big-pack index.
                    probuctConvetEntity = rs06BigIdIndexProductMap.get(product.getTID());
                    if(probuctConvetEntity == null) {//也不是大包装商品,说明没有大小包装关系
                        mAllConventProduct.add(product);
                        continue;
                    }

                    //本地缓存中没有对应的小产品时,尝试从本地产品表获取一个虚假的小产品
                    ProductEntity smallPackProduct = mProductIdAndEntityMap.get(probuctConvetEntity.getSamllPackProductID()+product.getStockSatus());
                    // The big pack is dropped here when the small pack with the same status is
                    // already cached. That small product is added and linked to this big pack on
                    // its own turn, in either list order, because parseStockJson filled the map
                    // beforehand.
                    if(smallPackProduct == null){
                        //注意判空因为小产品数据可能不存在于本地因为没有分配给自己！
                        ProductEntity.ProductEntityDao smallPackPdtDao = new ProductEntity.ProductEntityDao(AbsUnLoadingActivity.this);
                        // If the small product is also missing from the local product table, the
                        // big pack is shown alone.
                        ProductEntity pdt = smallPackPdtDao.getProductDetail(probuctConvetEntity.getSamllPackProductID());
                        if(pdt == null) {//此情况下只有大包装以及大小包装关系（无小产品实体）
                            LogEx.w("卸车申请单详细尝试获取对应虚假的小产品数据失败则直接只显示大包装产品对应的申请单（一般是因为小产品没有分配给此客户）", "小产品ID为：", probuctConvetEntity.getSamllPackProductID());
                            mAllConventProduct.add(product);
                            continue;
                        }
                        // The created small product points back to this big pack and copies its
                        // status. It replaces the big pack in mAllConventProduct.
                        pdt.setBigPackProductEntity(product);
                        pdt.setProductConvertEntity(probuctConvetEntity);
                        pdt.setStockSatus(product.getStockSatus());//由于是虚假小产品,直接用大产品的即可
                        conventProductList.add(pdt);
                        mAllConventProduct.add(pdt);
                        continue;
                    }
                    else{
                        continue;
                    }
                }
            }
            //是别人的小包装商品
            else{
                // A mismatch between TID and SKU is only logged; the product is still added and
                // linked.
                if(!product.getTID().equals(product.getSKU())){
                    LogEx.e(getClass().getSimpleName(), "大小包装关系异常! 自己不是SKU,但是却又是别人的小产品!", product, probuctConvetEntity);
                }
                mAllConventProduct.add(product);
                //寻找本地对应的大产品实体,只有存在才可以进行下面的赋值
                bigPackProductEntity = mProductIdAndEntityMap.get(probuctConvetEntity.getBigPackProductID()+product.getStockSatus());
                if(bigPackProductEntity == null){//无法找到大产品实体（可能是本地数据不全——分包数据没有分给用户）
                    continue;
                }
                product.setProductConvertEntity(probuctConvetEntity);
                product.setBigPackProductEntity(bigPackProductEntity);
            }
        }

        //将新生成的虚假小产品存回本地缓存
        for(ProductEntity product : conventProductList){
            // These are stored only after the loop. A product created during the pass is therefore
            // not found by the small-pack lookup for later items in the same pass.
            mProductIdAndEntityMap.put(product.getTID()+product.getStockSatus(),product);
        }
    }

    public abstract void executeVehicleStockProduct();//获取车上商品

    public abstract void executeVehicleStock();//获取车上库存

    public abstract void initView();

    /**
     * The label starts on insertion order. Each tap opens a two-entry popup whose choice calls the
     * matching abstract sort and renames the button.
     */
    protected void initView_SortBar() {
        getTextView(R.id.btnSort).setText("添加顺序排序");
        getView(R.id.btnSort).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The "in" arrow marks the popup as open. Both dismissal and selection swap back
                // to the "out" arrow.
                Drawable drawable = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_in);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable, null);
                List list = new ArrayList();
                TreeNodeEntity nameNode = new TreeNodeEntity();
                nameNode.setNodeKey("02");
                nameNode.setNodeName("名称排序");
                list.add(nameNode);
                TreeNodeEntity timestampNode = new TreeNodeEntity();
                timestampNode.setNodeKey("01");
                timestampNode.setNodeName("添加顺序排序");
                // Inserted at index 0, so insertion-order sorting is listed above name sorting.
                list.add(0, timestampNode);
                TreePopupWindow popupWindow = new TreePopupWindow(AbsUnLoadingActivity.this.mActivity, list);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    public void onDismiss() {
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_out);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable, null);
                    }
                });
                popupWindow.setOnTreeNodeClickListener(new TreePopupWindow.OnTreeNodeClickListener<TreeNodeEntity>() {
                    public void onTreeNodeClick(TreeNodeEntity node) {
                        // Keys other than "01" and "02" change neither the order nor the label;
                        // only the icon is reset.
                        switch (TextUtils.valueOfNoNull(node.getNodeKey())) {
                            case "01":
                                AbsUnLoadingActivity.this.sortByTimestamp();
                                getTextView(R.id.btnSort).setText("添加顺序排序");
                                break;
                            case "02":
                                AbsUnLoadingActivity.this.sortByName();
                                getTextView(R.id.btnSort).setText("名称排序");
                                break;
                            default:
                                break;
                        }
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_vehicle_order_usertype_out);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        getTextView(R.id.btnSort).setCompoundDrawables(null, null, drawable, null);
                    }
                });
                popupWindow.showAsDropDown(getTextView(R.id.btnSort));
            }
        });
    }

    protected abstract void sortByTimestamp();

    protected abstract void sortByName();

    public abstract void confimInfo();

    @Override
    public void onBackPressed() {
        // Only when there is no search text and no result panel does back ask for confirmation.
        // The activity finishes only from the yes button.
        if (edSearch.getText().toString().equals("")
                && rlSearchResult.getVisibility() == View.GONE) {
            MessageUtils.showQuestionMessageBox(this, R.string.info_IsSure2Cancel, R.string.answer_no,
                    null, R.string.answer_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            finish();
                        }
                    });
            return;
        }
        // Otherwise this back press just closes the search.
        edSearch.setText("");
        rlSearchResult.setVisibility(View.GONE);
        edSearch.clearFocus();
    }

    /**扫描结束获取有效字符串后调用**/
    protected TextWatcher mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {

        @Override
        public void afterTextChangedEx(Editable s) {
            // Forwards the debounced text, so scanner input and typing take the same path.
            AbsUnLoadingActivity.this.onBarCodeScanned(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };

    /**
     * Blank or whitespace-only input hides the panel. Other input is written back into edSearch
     * with the cursor at the end, and the trimmed text is used as the filter.
     */
    public void onBarCodeScanned(String result) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(result)) {
            rlSearchResult.setVisibility(View.GONE);
        } else {
            rlSearchResult.setVisibility(View.VISIBLE);
            getEditText(R.id.edSearch).setText(result);
            getEditText(R.id.edSearch).setSelection(result.length());
            // The adapter's list is rebuilt before filtering, so the filter sees the current
            // unload list.
            mSellSearchResultAdapter.setWareHouseProductEntityList(mLoadingUnloadingVehicleManager.toSelectProduct(mCurrentUnloadList));
            mSellSearchResultAdapter.filter(result.trim());
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the manager and stops the scanner when the activity is destroyed.
        super.onDestroy();
        mLoadingUnloadingVehicleManager.clear(this);
        ScanHelper.disableScan(this);
        ScanHelper.stopScanService(this);
    }

    /**
     * Each element becomes one ProductEntity. Every value is stored as a string, and the same
     * entity goes into both the list and the map.
     */
    public final void parseStockJson(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            ProductEntity productEntity = new ProductEntity();
            ContentValues values = new ContentValues();
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = TextUtils.valueOfNoNull(iterator.next());
                // Empty keys are skipped so that they never become columns.
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                String strValue = TextUtils.valueOfNoNull(jsonObject.get(key));
                // ProductID is stored under TID, which the map key and the relation lookups read.
                if ("ProductID".equals(key)) {
                    values.put("TID", strValue);
                    continue;
                }
                values.put(key, strValue);
            }
            productEntity.setValues(values, true);
            mProductEntityList.add(productEntity);
            // The key is the same TID plus stock status that conventProductUnit uses to find big
            // and small packs.
            mProductIdAndEntityMap.put(productEntity.getTID()+ productEntity.getStockSatus(),productEntity);
        }
    }

}
