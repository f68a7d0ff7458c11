/*
 * Downloads a vehicle's stock through the "VehicleCall.VSFAData.GetVehicleStock" action and
 * indexes it in one shared instance. The four-argument requestOnlineOnlyGetJson first empties
 * every map and checks the vehicle ID. It then runs the request, turns network, server and
 * empty-data failures into a dialog or toasts, and passes the raw stock JSON and its parsed array
 * to a listener. requestOnline builds the indexes from that array: stock entities keyed by SKU
 * plus stock status, and counts and prices keyed by SKU plus status plus product ID. The getters
 * read those maps, so they only hold data after a request has succeeded.
 */
package net.fentalio.vsfa.v110v.vehicle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterfaceGetVehicleStock {
    private static final String TAG = "InterfaceGetVehicleStock";//用于记录log使用
    /**
     * Created lazily by getInstance; the maps below belong to this one instance, so every caller
     * shares the result of the latest request.
     */
    private static InterfaceGetVehicleStock sSingleInstance;//单一实例

    /**
     * Keys are sku+stockStatus+productID joined with no separator; values are the "Count" strings
     * as NumberUtils.getInt returns them.
     */
    private final Map<String,String> mSKUStatusUPidAndVehicleCountMap;
    /**
     * Same key shape as the count map; only non-blank StandardPrice values are stored.
     */
    private final Map<String, String> mSKUStatusUPidAndStandardPriceMap;

    private InterfaceGetVehicleStock(){
        mSKUStatusUPidAndVehicleCountMap = new HashMap<>();
        mSKUStatusUPidAndStandardPriceMap = new HashMap<>();
        // Linked maps keep insertion order, which requestOnline sets to the local product table
        // order.
        mSKUStatusAndSKUStockEntityMap = new LinkedHashMap<>();
        mSKUStatusAndHadStockSKUEntityMap = new LinkedHashMap<>();
    }
    public static InterfaceGetVehicleStock getInstance(){
        if(sSingleInstance==null)
            sSingleInstance = new InterfaceGetVehicleStock();
        return sSingleInstance;
    }

    @NonNull
    private final Map<String, ProductSKUStockEntity> mSKUStatusAndSKUStockEntityMap;
    @NonNull
    public List<ProductSKUStockEntity> getHadStockSKUEntityList() {
        return new ArrayList<>(mSKUStatusAndHadStockSKUEntityMap.values());
    }

    @NonNull
    public List<ProductSKUStockEntity> getProductSKUStockEntityList() {
        // A new list each call, in local product table order and, within one SKU, in the order its
        // statuses first appear in the response.
        return new ArrayList<>(mSKUStatusAndSKUStockEntityMap.values());
    }

    @NonNull
    private final Map<String, ProductSKUStockEntity> mSKUStatusAndHadStockSKUEntityMap;
    @NonNull
    public Map<String, String> getSKUStatusUPidAndVehicleCountMap() {
        return mSKUStatusUPidAndVehicleCountMap;
    }

    public String getStandardPrice(String skuID,String stockStatus) {
        // Looks up the price map with the concatenation of the two arguments and returns null when
        // no entry has that key.
        return mSKUStatusUPidAndStandardPriceMap.get(skuID+stockStatus);
    }

    public int getVehicleCount(String skuID, String stockStatus, String productID) {
        // Uses the same sku+stockStatus+productID key that requestOnline writes, passing 0 as the
        // default to Utils.obj2int.
        return Utils.obj2int(mSKUStatusUPidAndVehicleCountMap.get(skuID+stockStatus+productID),0);
    }

    /**
     * onSuccess1 runs only after a non-empty array has been fully indexed; blank IDs, failed or
     * empty responses and JSON errors skip it.
     */
    public void requestOnline(Activity activity, String vehicleID, final Runnable onSuccess1){

        requestOnlineOnlyGetJson(activity, vehicleID, new InterfaceGetVehicleStock.OnGetValidDataListener(){
            @Override
            public void onGetValidData(@NonNull String responseData, @NonNull JSONArray products) throws JSONException {
                // Its iteration order decides the order of the final entity map in step two.
                Map<String, ProductSKUEntity> allSkuAndEntityMap = new ProductSKUEntity.Dao().getAllSkuAndEntityMapWithNoCusGroupLimitAndNoTypeLimit();
                // vehicleProductMap removes duplicate SKU plus status rows; skuEntityMap groups
                // the surviving entities by SKU for step two.
                Map<String, ProductSKUStockEntity> vehicleProductMap = new HashMap<>();
                Map<String, List<ProductSKUStockEntity>> skuEntityMap = new HashMap<>();
                for(int i=0;i<products.length();i++) {
                    JSONObject jsonObject = products.getJSONObject(i);
                    String sku = jsonObject.getString("SKU");
                    String productID = jsonObject.getString("ProductID");
                    String stockStatus = jsonObject.getString("StockSatus");
                    // For example, SKU "A1" with status "01" gives the key "A101".
                    String skuStatus = sku+stockStatus;
                    // Only the first row for a SKU plus status creates an entity; later rows for
                    // other product IDs reuse it but still record their own count and price.
                    if (!vehicleProductMap.containsKey(skuStatus)) {
                        ProductSKUEntity productSKUEntity = allSkuAndEntityMap.get(sku);
                        if (productSKUEntity == null) {
                            LogEx.w(TAG,"说明仓库或者车存里的SKU在本地产品表居然找不到,理论上不存在才对.", "SKU=", sku, "productID=", productID, "StockStatus=", stockStatus, jsonObject);
                            // A SKU missing from the local table skips the whole row, so its count
                            // and price are not recorded either.
                            continue;
                        }
                        ProductSKUStockEntity productSKUStockEntity = new ProductSKUStockEntity(productSKUEntity, stockStatus);
                        vehicleProductMap.put(skuStatus, productSKUStockEntity);
                        List<ProductSKUStockEntity> productSKUStockEntityList = skuEntityMap.get(sku);
                        if (productSKUStockEntityList == null) {
                            productSKUStockEntityList = new ArrayList<>();
                            skuEntityMap.put(sku, productSKUStockEntityList);
                        }
                        productSKUStockEntityList.add(productSKUStockEntity);
                    }
                    String count = NumberUtils.getInt(jsonObject.get("Count"));
                    // A Count of "3" marks the entity as in stock; "0" does not. A later positive
                    // row for the same key replaces the value but keeps the first position.
                    if(Utils.obj2double(count)> 0){
                        mSKUStatusAndHadStockSKUEntityMap.put(skuStatus,vehicleProductMap.get(skuStatus));
                    }
                    String productIDKey = sku+stockStatus+productID;
                    // On a repeated key the first count is kept and the repeat is only logged.
                    if(mSKUStatusUPidAndVehicleCountMap.containsKey(productIDKey)) {
                        LogEx.e("在线获取库存","出现数据重复!","mSKUStatusUPidAndVehicleCountMap",productIDKey,count);
                    }else{
                        mSKUStatusUPidAndVehicleCountMap.put(productIDKey,count);
                    }
                    // optString gives an empty string for a missing field, which the blank check
                    // below then ignores.
                    String price = jsonObject.optString("StandardPrice");
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(price)){
                        if(mSKUStatusUPidAndStandardPriceMap.containsKey(productIDKey)) {
                            LogEx.w("在线获取库存","出现数据重复!","mSKUStatusUPidAndStandardPriceMap",productIDKey,"OldPrice=",mSKUStatusUPidAndStandardPriceMap.get(productIDKey),"NewPrice=",price);
                        }else{
                            mSKUStatusUPidAndStandardPriceMap.put(productIDKey,price);
                        }
                    }
                }

                //第二步:拆分vehicleProductMap,并按本地产品表的顺序保存
                for (Map.Entry<String, ProductSKUEntity> item : allSkuAndEntityMap.entrySet()) {
                    // Only SKUs that exist in the local table can have entries here, because
                    // unknown SKUs were skipped above.
                    List<ProductSKUStockEntity> productSKUStockEntityList = skuEntityMap.get(item.getKey());
                    if (productSKUStockEntityList != null && !productSKUStockEntityList.isEmpty()) {
                        for (ProductSKUStockEntity productSKUStockEntity : productSKUStockEntityList) {
                            mSKUStatusAndSKUStockEntityMap.put(productSKUStockEntity.getSKU() + productSKUStockEntity.getStockStatus(), productSKUStockEntity);
                        }
                    }
                }

                //第三步：将结果回调给需要的界面
                onSuccess1.run();
            }
        });
    }

    /**
     * Adapts the two-argument listener: it never asks for totals, drops volume and weight, and
     * accepts a null listener.
     */
    public void requestOnlineOnlyGetJson(final Activity mContext, final String vehicleID, final OnGetValidDataListener onSuccess){
        requestOnlineOnlyGetJson(mContext, vehicleID, false, new OnGetValidDataListener2() {
            @Override
            public void onGetValidData(@NonNull String responseData, @NonNull JSONArray products, @Nullable String VehicleTotalVolume, @Nullable String VehicleTotalWeight) throws JSONException {
                if(onSuccess!=null) {
                    onSuccess.onGetValidData(responseData, products);
                }
            }
        });
    }

    /**
     * The maps are cleared before any check, so even a rejected or failed request leaves the
     * getters empty.
     */
    public void requestOnlineOnlyGetJson(final Activity mContext, final String vehicleID, final boolean NeedTotalVolumeAndWeight, final OnGetValidDataListener2 onSuccess){
        mSKUStatusAndSKUStockEntityMap.clear();
        mSKUStatusAndHadStockSKUEntityMap.clear();
        mSKUStatusUPidAndVehicleCountMap.clear();
        mSKUStatusUPidAndStandardPriceMap.clear();
        //思路：先校验当前车辆的ID是否存在，如果不存在就直接Toast提示
        if(TextUtils.isEmptyOrOnlyWhiteSpace(vehicleID)){
            LogEx.w(TAG,"请求GetVehicleStock接口时缺少关键参数vehicleID",mContext.getClass().getName());
            ToastEx.show("请求GetVehicleStock接口时缺少关键参数vehicleID");
            return;
        }

        //如果存在就走请求结果获取网络数据
        new AsyncGetInterface<>(mContext,
                "VehicleCall.VSFAData.GetVehicleStock",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseVehicleStock>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseVehicleStock response) {

                        //对接口请求结果进行有效性校验
                        if(response==null){
                            //发生网络异常时, 提示用户可重试; 取消则返回结果给启动的Activity并结束掉自身
                            new AlertDialog.Builder(mContext).setCancelable(false).
                                    setMessage(R.string.label_Net_error_info_message).
                                    setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
                                        @Override
                                        public void onClickEx(DialogInterface dialog, int which) {
                                            requestOnlineOnlyGetJson(mContext, vehicleID, NeedTotalVolumeAndWeight, onSuccess);
                                        }
                                    }).
                                    setNegativeButton(R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                                        @Override
                                        public void onClickEx(DialogInterface dialog, int which) {
                                            mContext.setResult(2);
                                            mContext.finish();
                                        }
                                    }).create().show();
                            return;
                        }
                        // A server-side error shows the server's message and does not call the
                        // listener.
                        if(response.isResultHadError()){
                            LogEx.w(TAG,"获取车辆库存接口有异常",mContext.getClass().getName(),response.Message);
                            ToastEx.makeTextAndShowLong(response.Message);
                            return;
                        }
                        try {

                        if(response.Data == null || TextUtils.isEmptyOrOnlyWhiteSpace(response.Data.VehicleStocks)) {
                            LogEx.w(TAG,"获取车辆库存为空",mContext.getClass().getName(),"Data.VehicleStocks is empty");
                            ToastEx.makeTextAndShowLong(R.string.label_NotGetProductData);
                            return;
                        }
                        // VehicleStocks is itself JSON text; if it is malformed, the JSONException
                        // is caught below and shown as a toast.
                        JSONArray products = new JSONArray(response.Data.VehicleStocks);
                        if (products.length() == 0) {
                            LogEx.w(TAG,"获取车辆库存为空",mContext.getClass().getName(),"products.length() == 0");
                            ToastEx.makeTextAndShowShort(R.string.label_NotGetProductData);
                            return;
                        }
                            // onSuccess is not null-checked here; the three-argument overload
                            // always passes its own wrapper.
                            onSuccess.onGetValidData(response.Data.VehicleStocks, products, response.Data.Volume, response.Data.Weight);
                        } catch (JSONException ex){
                            LogEx.e("获取车辆库存.数据解析出错", ex);
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.inf_error_json));
                        }
                    }
                }, AsyncResponseVehicleStock.class).
                addRequestParams("VehicleID", vehicleID).
                addRequestParams("NeedTotalVolumeAndWeight", NeedTotalVolumeAndWeight).
                execute();
    }

    /**
     * Receives the raw stock text and its parsed, non-empty array; it may throw JSONException,
     * which the request handler catches.
     */
    public interface OnGetValidDataListener {
        void onGetValidData(@NonNull String responseData, @NonNull JSONArray products) throws JSONException;
    }

    /**
     * Also receives the Volume and Weight strings from the response data, either of which may be
     * null.
     */
    public interface OnGetValidDataListener2 {
        void onGetValidData(@NonNull String vehicleStocks, @NonNull JSONArray products, @Nullable String VehicleTotalVolume, @Nullable String VehicleTotalWeight) throws JSONException;
    }

    /**
     * Binds the response body to ResponseVehicleStock; Message, Data and isResultHadError come
     * from AsyncBaseEntity.
     */
    private static class AsyncResponseVehicleStock extends AsyncBaseEntity<ResponseVehicleStock>{}
    /**
     * VehicleStocks holds JSON array text; Volume and Weight are passed on as VehicleTotalVolume
     * and VehicleTotalWeight.
     */
    static class ResponseVehicleStock {
        String VehicleStocks;
        String Volume;
        String Weight;
    }
}
