/*
 * Supports the vehicle loading and unloading screens. A downloaded stock JSON is stored in private
 * SharedPreferences by setCacheData and read back by getCacheData. getCacheData parses the rows
 * with parseStockJson and folds each big-pack row into its small-unit row with conventProductUnit,
 * using the product conversion tables. The static converters turn order or product rows into
 * VehicleProductDetailEntity with an optional big-pack child. Each instance also owns one progress
 * dialog, which is replaced every time it is shown.
 */
package net.fentalio.vsfa.v110v.vehicle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.RS06_ProductConvertEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingUnloadingVehicleManager {
    /** Where the stock JSON of the last download is kept for the search and pick screens. */
    private static final String STOCK_CACHE_PREFERENCES = "LoadingUnloadingVehicleStockCache";
    private static final String STOCK_CACHE_KEY = "Stocks";
    /**
     * At most one dialog per instance; showProgressDialog dismisses any earlier one before
     * creating the next.
     */
    private ProgressDialog mProgressDialog;

    /** True while the vehicle is out (status "02"); the legacy bill screens allow a new or edited request only then. */
    public static boolean isOutVehicle(Context context) {
        return MS09_VehicleEntity.DAO.isOutVehicle();
    }

    /** The older screens' name for convertToVehicleEntity. */
    public static VehicleProductDetailEntity conventToVehicleEntity(OrderProductEntity orderProductEntity) {
        return convertToVehicleEntity(orderProductEntity);
    }

    /** The older screens' name for convertToVehicleEntity2. */
    public static VehicleProductDetailEntity conventToVehicleEntity2(ProductEntity productEntity) {
        return convertToVehicleEntity2(productEntity);
    }

    /**
     * Keeps the stock JSON of a download, so that the search and pick screens opened from a loading
     * or unloading screen read it instead of downloading again.
     */
    public void setCacheData(Context context, String stocksJson) {
        // commit writes synchronously, so a screen opened right afterwards reads the new value.
        context.getSharedPreferences(STOCK_CACHE_PREFERENCES, Context.MODE_PRIVATE).edit().putString(STOCK_CACHE_KEY, stocksJson).commit();
    }

    /** The cached stock rows with their big packs joined (see conventProductUnit); empty when nothing is cached. */
    @NonNull
    public List<OrderProductEntity> getCacheData(Context context) {
        List<OrderProductEntity> list = new ArrayList<>();
        // A missing key gives null, which the blank check turns into an empty list.
        String stocksJson = context.getSharedPreferences(STOCK_CACHE_PREFERENCES, Context.MODE_PRIVATE).getString(STOCK_CACHE_KEY, null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(stocksJson)) {
            return list;
        }
        try {
            // On malformed JSON, rows already added are discarded by the clear below, so the
            // caller gets an empty list rather than a partial one.
            list.addAll(parseStockJson(new JSONArray(stocksJson)));
            conventProductUnit(context, list);
        } catch (JSONException e) {
            LogEx.e("LoadingUnloadingVehicleManager", "缓存的库存数据无法解析", e);
            list.clear();
        }
        return list;
    }

    /** Drops the cached stock. */
    public void clear(Context context) {
        // Removes only the stock key and leaves the rest of the preferences file untouched.
        context.getSharedPreferences(STOCK_CACHE_PREFERENCES, Context.MODE_PRIVATE).edit().remove(STOCK_CACHE_KEY).commit();
    }

    /** One stock row per JSON object; the row's "Count" is the product count. */
    @NonNull
    public List<OrderProductEntity> parseStockJson(JSONArray stockArray) throws JSONException {
        List<OrderProductEntity> list = new ArrayList<>();
        for (int i = 0; i < stockArray.length(); i++) {
            JSONObject stockObject = stockArray.getJSONObject(i);
            // Each object is mapped field by field; "Count" is copied into the product count only
            // when the mapping left it null and the field is present and not JSON null.
            OrderProductEntity entity = JsonUtils.fromJson(stockObject.toString(), OrderProductEntity.class);
            if (entity.getProductCount() == null && !stockObject.isNull("Count")) {
                entity.setProductCount(stockObject.getString("Count"));
            }
            list.add(entity);
        }
        return list;
    }

    /**
     * Joins big packs to their small units in place, the way InterfaceGetWarehouseStock.convertProductUnit
     * does for ProductEntity rows: a small unit takes the Big* values of its big pack in the same stock
     * status, and that big pack's own row is dropped; a big pack whose small unit is not in stock is shown
     * through the small unit from the local product table (count 0), or alone when the table lacks it.
     */
    public void conventProductUnit(Context context, List<OrderProductEntity> stockList) {
        // The two lookups index the same conversions from either side: by small-unit product ID
        // and by big-pack product ID.
        Map<String, RS06_ProductConvertEntity> convertsWithSmallPid = new RS06_ProductConvertEntity.DAO(context).getAllProductConvertsWithSmallPid();
        Map<String, RS06_ProductConvertEntity> convertsWithBigPid = new RS06_ProductConvertEntity.DAO(context).getAllProductConvertsWithBigPid();
        // Keyed by productID+stock status; when two rows share a key, the later one wins.
        Map<String, OrderProductEntity> rowsByPidAndStatus = new HashMap<>();
        for (OrderProductEntity item : stockList) {
            rowsByPidAndStatus.put(item.getProductID() + item.getStockSatus(), item);
        }
        List<OrderProductEntity> result = new ArrayList<>();
        // Kept rows stay in their input order; a synthesized small-unit row takes the place of the
        // big pack it comes from.
        for (OrderProductEntity item : stockList) {
            RS06_ProductConvertEntity smallConvert = convertsWithSmallPid.get(item.getProductID());
            // A small-unit row is always kept and gets Big* values only when its big pack is in
            // stock under the same status.
            if (smallConvert != null) {
                OrderProductEntity bigPack = rowsByPidAndStatus.get(smallConvert.getBigPackProductID() + item.getStockSatus());
                if (bigPack != null) {
                    setBigPack(item, bigPack, smallConvert);
                }
                result.add(item);
                continue;
            }
            // A row whose ProductID equals its SKU is never treated as a big pack.
            RS06_ProductConvertEntity bigConvert = TextUtils.valueOfNoNull(item.getProductID()).equals(item.getSKU()) ? null : convertsWithBigPid.get(item.getProductID());
            if (bigConvert == null) {
                result.add(item);
            } else if (!rowsByPidAndStatus.containsKey(bigConvert.getSamllPackProductID() + item.getStockSatus())) {
                ProductEntity smallProduct = new ProductEntity.ProductEntityDao(context).getProductDetail(bigConvert.getSamllPackProductID());
                if (smallProduct == null) {
                    LogEx.w("LoadingUnloadingVehicleManager", "小产品不在本地产品表中,只显示大包装产品", bigConvert.getSamllPackProductID());
                    result.add(item);
                    continue;
                }
                // Built from the local product, with the big pack's stock status and a count of
                // "0", so the big pack still appears through its small unit.
                OrderProductEntity smallRow = new OrderProductEntity();
                smallRow.setProductID(smallProduct.getTID());
                smallRow.setSKU(smallProduct.getSKU());
                smallRow.setProductName(smallProduct.getProductName());
                smallRow.setSpec(smallProduct.getSpec());
                smallRow.setProductUnit(smallProduct.getProductUnit());
                smallRow.setBarCode(smallProduct.getBarCode());
                smallRow.setProductNumber(smallProduct.getProductNumber());
                smallRow.setStandardPrice(smallProduct.getStandardPrice());
                smallRow.setStockSatus(item.getStockSatus());
                smallRow.setProductCount("0");
                setBigPack(smallRow, item, bigConvert);
                result.add(smallRow);
            }
        }
        // Rewrites the caller's list in place, so every reference to it sees the folded rows.
        stockList.clear();
        stockList.addAll(result);
    }

    /**
     * Copies the big pack's identity, count, unit, spec, batch, barcode, number and price into the
     * Big* fields, and takes the scale factor from the conversion record.
     */
    private static void setBigPack(OrderProductEntity smallRow, OrderProductEntity bigPack, RS06_ProductConvertEntity convert) {
        smallRow.setBigProductID(bigPack.getProductID());
        smallRow.setBigProductName(bigPack.getProductName());
        smallRow.setBigProductCount(bigPack.getProductCount());
        smallRow.setBigProductUnit(bigPack.getProductUnit());
        smallRow.setBigSpec(bigPack.getSpec());
        smallRow.setBigBatch(bigPack.getBatch());
        smallRow.setBigBarCode(bigPack.getBarCode());
        smallRow.setBigProductNumber(bigPack.getProductNumber());
        smallRow.setBigStandardPrice(bigPack.getStandardPrice());
        smallRow.setScaleFactor(convert.getScaleFactor());
    }

    /** The detail rows as order products (big pack in the Big* fields), for the pick screens and the search filter. */
    public ArrayList<OrderProductEntity> toSelectProduct(List<VehicleProductDetailEntity> detailList) {
        // One row per detail, in the same order, each built by OrderProductEntity.newEntity.
        ArrayList<OrderProductEntity> productEntities = new ArrayList<>();
        for (VehicleProductDetailEntity entity : detailList) {
            productEntities.add(OrderProductEntity.newEntity(entity));
        }
        return productEntities;
    }

    public void showProgressDialog(Context context, String message) {
        // Hiding first keeps repeated calls from stacking dialogs.
        hideProgressDialog();
        mProgressDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
        mProgressDialog.setMessage(message);
        // The dialog cannot be dismissed by the user; the caller must call hideProgressDialog.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared even when the dialog was no longer showing, so the next show starts fresh.
        mProgressDialog = null;
    }

    //转换
    public static VehicleProductDetailEntity convertToVehicleEntity(OrderProductEntity orderProductEntity){
        VehicleProductDetailEntity productDetailEntity = new VehicleProductDetailEntity();
        productDetailEntity.setResource(false);
        productDetailEntity.setProductID(orderProductEntity.getProductID());
        productDetailEntity.setProductName(orderProductEntity.getProductName());
        productDetailEntity.setStockSatus(orderProductEntity.getStockSatus());
        productDetailEntity.setProductStockCount(orderProductEntity.getProductCount());
        productDetailEntity.setSKU(orderProductEntity.getProductID());
        productDetailEntity.setSpec(orderProductEntity.getSpec());
        productDetailEntity.setFactLoadCount(Utils.obj2int(orderProductEntity.getProductCount(), 0) > 0 ? orderProductEntity.getProductCount() : "0");
        productDetailEntity.setProductUnit(orderProductEntity.getProductUnit());

        // A big-pack child is added only when the order line names a big product. It reuses the
        // small product's stock status.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(orderProductEntity.getBigProductID())) {
            VehicleProductDetailEntity bigPackEntity = new VehicleProductDetailEntity();
            bigPackEntity.setResource(false);
            bigPackEntity.setProductID(orderProductEntity.getBigProductID());
            bigPackEntity.setProductName(orderProductEntity.getBigProductName());
            bigPackEntity.setStockSatus(orderProductEntity.getStockSatus());
            bigPackEntity.setProductStockCount(orderProductEntity.getBigProductCount());
            // The child's SKU is the small product's ID, which ties it to its parent row.
            bigPackEntity.setSKU(orderProductEntity.getProductID());
            bigPackEntity.setSpec(orderProductEntity.getBigSpec());
            bigPackEntity.setFactLoadCount(Utils.obj2int(orderProductEntity.getBigProductCount(), 0) > 0 ? orderProductEntity.getBigProductCount() : "0");
            bigPackEntity.setProductUnit(orderProductEntity.getBigProductUnit());

            productDetailEntity.setBigPackEntity(bigPackEntity);
        }

        return productDetailEntity;
    }

    //转换
    public static VehicleProductDetailEntity convertToVehicleEntity2(ProductEntity orderProductEntity){
        VehicleProductDetailEntity productDetailEntity = new VehicleProductDetailEntity();
        productDetailEntity.setResource(false);
        productDetailEntity.setProductID(orderProductEntity.getTID());
        productDetailEntity.setProductName(orderProductEntity.getProductName());
        productDetailEntity.setStockSatus(orderProductEntity.getStockSatus());
        productDetailEntity.setProductStockCount(orderProductEntity.getCount());
        productDetailEntity.setSKU(orderProductEntity.getTID());
        productDetailEntity.setSpec(orderProductEntity.getSpec());
        productDetailEntity.setFactLoadCount(Utils.obj2int(orderProductEntity.getCount(), 0) > 0 ? orderProductEntity.getCount() : "0");
        productDetailEntity.setProductUnit(orderProductEntity.getProductUnit());

        ProductEntity bigPackEntity0 = orderProductEntity.getBigPackProductEntity();
        if (bigPackEntity0 != null) {
            VehicleProductDetailEntity bigPackEntity = new VehicleProductDetailEntity();
            bigPackEntity.setResource(false);
            bigPackEntity.setProductID(bigPackEntity0.getTID());
            bigPackEntity.setProductName(bigPackEntity0.getProductName());
            // Taken from the big-pack entity itself, not from the small product.
            bigPackEntity.setStockSatus(bigPackEntity0.getStockSatus());
            bigPackEntity.setProductStockCount(bigPackEntity0.getCount());
            bigPackEntity.setSKU(orderProductEntity.getTID());
            bigPackEntity.setSpec(bigPackEntity0.getSpec());
            bigPackEntity.setFactLoadCount(Utils.obj2int(bigPackEntity0.getCount(), 0) > 0 ? bigPackEntity0.getCount() : "0");
            bigPackEntity.setProductUnit(bigPackEntity0.getProductUnit());

            productDetailEntity.setBigPackEntity(bigPackEntity);
        }

        return productDetailEntity;
    }
}
