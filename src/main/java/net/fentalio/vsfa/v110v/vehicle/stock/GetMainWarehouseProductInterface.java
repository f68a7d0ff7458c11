/*
 * Fetches stock counts for a list of product IDs from the default warehouse through a background
 * web request shown without a progress dialog. The warehouse ID comes from a local database query;
 * the response's Stocks string is parsed as a JSON array into a map keyed by product ID plus stock
 * status, and the callback receives that map. Nothing is reported back on a null response, a
 * non-zero code or an empty Stocks value.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMainWarehouseProductInterface {
    private static final String ACTION_URL = "VehicleCall.VSFAData.GetWarehouseStock";
    private final Context mContext;
    /**
     * Key is ProductID followed directly by StockSatus, value the Count text; for example
     * ProductID P1 with status 01 and Count 5 becomes key "P101" with value "5". A later entry
     * with the same key overwrites the earlier one.
     */
    private Map<String,String> ProductStockCountMap = new HashMap<>();
    private List<String> needLoadProductIds = new ArrayList<>();
    private LoadCallback mLoadCallback;

    public GetMainWarehouseProductInterface(Context mContext, LoadCallback callback) {
        this.mContext = mContext;
        this.mLoadCallback = callback;
    }

    public void execute(List<String> needCountProductIds){
        // IDs accumulate in this field across calls on one instance, and the whole accumulated
        // list is sent.
        needLoadProductIds.addAll(needCountProductIds);

        AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse>
                onAsyncGetInterfaceCompletedListener = new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(InterfaceResponse responseObj) throws Exception {
                if (responseObj == null) {
                    return;
                }else if (responseObj.ResultCode != 0) {
                    // A failed result code only shows a toast; the callback is not invoked.
                    ToastEx.makeTextAndShowShort("主仓库存获取失败");
                } else {
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(responseObj.Data.Stocks)) return;
                    JSONArray stockArray = new JSONArray(responseObj.Data.Stocks);
                    for (int i = 0; i < stockArray.length(); i++) {
                        JSONObject stockJson = stockArray.optJSONObject(i);

                        ProductStockCountMap.put(stockJson.optString("ProductID") + stockJson.optString("StockSatus"),
                                stockJson.optString("Count"));
                    }

                    mLoadCallback.loaded(ProductStockCountMap);
                }
            }
        };

        new AsyncGetInterface<InterfaceResponse>(mContext, ACTION_URL, onAsyncGetInterfaceCompletedListener, InterfaceResponse.class)
                .addRequestParams("listProductID", new Gson().toJson(needLoadProductIds))
                .addRequestParams("WarehouseID", TextUtils.valueOfNoNull(DBHelper.getString("SELECT TID FROM MS10_Warehouse " +
                        "WHERE IsDelete = 0 AND IsEnabled = 1 AND IsDefault = 1")))
                .setIsShowDialog(false)
                .execute();
    }

    /**
     * Returns the live map, which stays empty until a successful response has been parsed.
     */
    public Map<String, String> getProductStockCountMap() {
        return ProductStockCountMap;
    }

    public interface LoadCallback{
        void loaded(Map<String,String> productStockMap);
    }

    private static class InterfaceResponse extends AsyncBaseEntity<InterfaceResponse.ResponseParams> {

        static class ResponseParams {
            String Stocks;
        }

    }
}
