/*
 * Fetches main-warehouse stock counts for a set of product IDs from the
 * VehicleCall.VSFAData.GetWarehouseStock action, either asynchronously through execute or blocking
 * through executeSync, and keeps the results in one shared map keyed by product ID plus stock
 * status. getExecutor builds the request for both paths, and its success handler fills the map and
 * clears the in-flight product set. getStockDisplayHtmlInfo and isRequesting then read that state
 * to render a count, a zero, a loading label or a dash.
 */
package net.fentalio.vsfa.v110v.vehicle;

import android.content.Context;
import android.text.Html;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterfaceGetMainWarehouseStockOfVOL {
    private static final String TAG = "InterfaceGetMainWarehouseStockOfVOL";

    private final Context mContext;
    /**
     * Holds Count values keyed by ProductID concatenated with StockSatus; for example, product
     * "P100" with status "1" is stored under "P1001". Later responses add entries or overwrite
     * existing ones, and callers receive this same instance.
     */
    private final Map<String ,String> mProductIdStockStatusAndCountMap = new HashMap<>();
    private final LoadCallback mLoadCallback;
    /**
     * Product IDs of the async request in flight. execute sets it, and the success handler in
     * getExecutor resets it to null; isRequesting reads it.
     */
    private Set<String> mLastRequestingProductIdList;

    /**
     * Gate for both execute methods: while it returns false, execute does nothing and executeSync
     * returns a new empty map without sending a request.
     */
    public static boolean isEnable() {
        return false;
    }

    public InterfaceGetMainWarehouseStockOfVOL(Context context,LoadCallback loadCallback)
    {
        this.mContext = context;
        this.mLoadCallback = loadCallback;
    }
    public void execute(Set<String> productIdList)
    {
        if(!isEnable()) {return;}
        // Null or empty input is logged and dropped, so no request is sent and no callback is
        // made.
        if(productIdList == null || productIdList.isEmpty())
        {
            LogEx.w(TAG,"execute","请求的产品ID列表为空,已忽略请求");
            return;
        }
        //执行异步网络访问
        mLastRequestingProductIdList = productIdList;
        // The set is recorded before sending, so rows for these products show the loading label
        // until a response clears it.
        getExecutor(productIdList)
                .setOnError((ex) -> {
                    ToastEx.makeTextAndShowShort("主仓库存获取异常" + ex.getMessage());
                    LogEx.w(TAG, "主仓库存获取异常", ex);
                })
                .setOnSuccess((response) -> {
                    // The callback gets the shared map itself, not a copy, so it sees whatever the
                    // getExecutor handler has merged in. It is skipped when no callback was given.
                    if(mLoadCallback!=null)
                    {
                        mLoadCallback.loaded(mProductIdStockStatusAndCountMap);
                    }
                })
                .requestAsync(InterfaceResponse.class);
    }

    /**
     * Blocking variant that sends the same request through request() instead of requestAsync and
     * returns the shared map once the handler has filled it. It never sets the in-flight product
     * set, so isRequesting is unaffected, and exceptions from the request propagate to the caller.
     */
    public Map<String ,String>  executeSync(Set<String> productIdList) throws Exception {
        if(!isEnable()) {return new HashMap<>();}
        if(productIdList == null || productIdList.isEmpty())
        {
            LogEx.w(TAG,"executeSync","请求的产品ID列表为空,已忽略请求,直接返回空数据.");
            return new HashMap<>();
        }
        getExecutor(productIdList)
                .request(InterfaceResponse.class);
        return getProductIdStockStatusAndCountMap();
    }

    /**
     * The warehouse ID is the TID that DBHelper.getString returns for the not-deleted, enabled,
     * default warehouse. The product IDs are sent as a JSON array string.
     */
    private AsyncGetInterface4.AsyncGetInterface4Api.Builder<InterfaceResponse> getExecutor(Set<String> productIdList) {
        String BDCode = TextUtils.valueOfNoNull(DBHelper.getString("SELECT TID FROM MS10_Warehouse WHERE IsDelete = 0 AND IsEnabled = 1 AND IsDefault = 1"));
        return new AsyncGetInterface4.AsyncGetInterface4Api.Builder<InterfaceResponse>()
                .setActionName("VehicleCall.VSFAData.GetWarehouseStock")
                .addRequestParams("listProductID", JsonUtils.toJson(productIdList))
                .addRequestParams("WarehouseID", BDCode)
                .setOnSuccessBeforePostExecute((response)-> {
                    // Cleared before any checks, on failed responses as well as good ones, so
                    // products stop showing the loading label.
                    mLastRequestingProductIdList = null;
                    // A result error, a missing Data object or a blank Stocks string counts as
                    // failure: it is logged and toasted, and the map is left as it was.
                    if(response.isResultHadError()
                            || response.Data==null
                            || TextUtils.isEmptyOrOnlyWhiteSpace(response.Data.Stocks)
                    )
                    {
                        LogEx.w(TAG, "主仓库存获取失败"
                                ,"object.isResultHadError()=", response.isResultHadError()
                                ,"Data=", response.Data
                                , "Stocks=" ,response.Data==null?null:response.Data.Stocks);
                        ToastEx.makeTextAndShowShort("主仓库存获取失败");
                    }
                    else
                    {
                        // Stocks arrives as a JSON array encoded in a string, so it is parsed
                        // here; malformed text makes this constructor throw a JSONException inside
                        // the handler.
                        JSONArray jsonArray = new JSONArray(response.Data.Stocks);
                        // An empty array only logs the warehouse and requested IDs for diagnosis,
                        // and nothing is added.
                        if(jsonArray.length()==0)
                        {
                            LogEx.w(TAG, "主仓库存获取到空数据"
                                    ,"object.isResultHadError()=", response.isResultHadError()
                                    ,"Data=", response.Data
                                    , "Stocks=" ,response.Data==null?null:response.Data.Stocks
                                    , "WarehouseID=" ,BDCode
                                    , "productIds=",JsonUtils.toJson(productIdList));
                        }
                        else
                        {
                            LogEx.d(TAG, "主仓库存获取正常"
                                    , "productIds=", productIdList==null?-1:productIdList.size()
                                    , "接口返回数量=", jsonArray.length());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject stock = jsonArray.optJSONObject(i);
                                // Each entry is stored under ProductID+StockSatus with its Count
                                // as text. A missing field contributes an empty string through
                                // optString; for example, an entry with no StockSatus is stored
                                // under "P100".
                                mProductIdStockStatusAndCountMap.put(stock.optString("ProductID")+stock.optString("StockSatus"),stock.optString("Count"));
                            }
                        }
                    }

                });
    }

    public Map<String ,String> getProductIdStockStatusAndCountMap(){
        return mProductIdStockStatusAndCountMap;
    }

    /**
     * Renders one product's stock as HTML font markup. It returns a Spanned from Html.fromHtml
     * when isHtmlResult is true, or the raw markup string otherwise. stockStatus must match the
     * StockSatus value used when the map was filled.
     */
    public CharSequence getStockDisplayHtmlInfo(String ProductId,String unitName,String stockStatus,boolean isHtmlResult){
        // Before any data has arrived, every product shows a dash, even one whose request is in
        // flight.
        if(mProductIdStockStatusAndCountMap.isEmpty())
        {
            return "-";
        }
        CharSequence result;
        // Looks up the same concatenated key and truncates the value to an int, with -1.0 as the
        // fallback. For example, "12.7" becomes 12, while no entry becomes -1 and falls to the
        // zero branch.
        int count = Utils.obj2BigDecimal(mProductIdStockStatusAndCountMap.get(ProductId+stockStatus),-1.0).intValue();
        // An in-flight request for this product takes priority over any count already in the map.
        if(isRequesting(ProductId))
        {
            result = String.format("<font color=\"#787878\">%s</font><font color=\"#787878\">%s</font>", "获取中", TextUtils.valueOfNoNull(unitName));
        }
        else if(count > 0)
        {
            result = String.format("<font color=\"#323232\">%s</font><font color=\"#787878\">%s</font>", NumberUtils.getInt(count), TextUtils.valueOfNoNull(unitName));
        }
        else
        {
            result = String.format("<font color=\"#787878\">%s</font><font color=\"#787878\">%s</font>", '0', TextUtils.valueOfNoNull(unitName));
        }
        return isHtmlResult? Html.fromHtml(result.toString()):result;
    }

    public boolean isRequesting(String productId) {
        // Reads the field once into a local, so the null check and contains use the same set even
        // if a response clears the field in between.
        Set<String> lastRequestingProductIdList = mLastRequestingProductIdList;
        return lastRequestingProductIdList !=null && lastRequestingProductIdList.contains(productId);
    }

    /**
     * Response shape: Data carries Stocks, the JSON array text that getExecutor parses.
     */
    private static class InterfaceResponse extends AsyncBaseEntity<InterfaceResponse.ResponseParams>{
        static class ResponseParams{
            String Stocks;
        }
    }

    /**
     * Receives the shared map after a successful async load; the map is not cleared between loads.
     */
    public interface LoadCallback{
        void loaded(Map<String ,String> productIdStockStatusAndCountMap);
    }
}
