/*
 * Starts a suggested-order fill for a sale visit at most once per visit, optionally after a yes/no
 * prompt, then fetches the suggestion online and passes the converted SuggestedInfo to the
 * caller's callback. tryAutoFill is the public entry point: it checks the lessee flags, stamps the
 * visit's last-auto-fill time through the fragment's IStateManager, and calls requestListOnline.
 * requestListOnline shows a toast and picks the V2 or V1 endpoint. The V2 path also builds a store
 * inventory array from the stock report state held by ReportProductStockManager_AI and sends it
 * with the request.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.AutoOrderBaseManager;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductStockManager_AI;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductStockNeedSaveData_AI;

/**
 * All entry points are static; per-visit state lives in the fragment's state manager, not in this
 * class.
 */
public class AutoOrderManager4Sell extends AutoOrderBaseManager {
    public static final String TAG = "AutoOrderManager4Sell";

    /**
     * State the host fragment must provide; the last-auto-fill time is the only per-visit marker
     * tryAutoFill reads and writes.
     */
    public interface IStateManager extends net.fentalio.vsfa.v001v.common.IStateManager {


        String getLastAutoFillTime();

        void setLastAutoFillTime(String lsatAutoFillTime);

    }

    ///////////////// 在线获取建议订单 /////////////////
    private static void requestListOnline(WorkBaseFragment<? extends IStateManager> baseFragment,
                                          String customerId,@NonNull Runnable1<SuggestedInfo> onSuccessR1){
        // The same localized text is used for the toast and as the progress dialog message of
        // whichever request is sent.
        String dlgMessage = VSfaI18N.getResText("AutoOrderManager4SellToast",
                TextUtils.getString(R.string.h1288));
        // The toast appears before the flag checks, so it shows even when neither version is
        // enabled and no request follows; tryAutoFill returns early in that case, so this path is
        // not reached from it.
        ToastEx.makeTextAndShowShort(dlgMessage);

        //v2优先，启用v2时不再执行v1
        if(CM01_LesseeCM.isEnableAutoOrder4SellV2()){
            LogEx.i(TAG, "EnableAutoOrder4SellV2", baseFragment.getClass().getSimpleName(), dlgMessage);
            requestListOnlineV2(baseFragment, customerId, onSuccessR1, dlgMessage);
            return;
        }
        // Only reached when V2 is off; if V1 is also off, nothing is requested and onSuccessR1 is
        // never called.
        if(CM01_LesseeCM.isEnableAutoOrder4Sell()) {
            LogEx.i(TAG, "EnableAutoOrder4Sell", baseFragment.getClass().getSimpleName(), dlgMessage);
            requestListOnlineV1(baseFragment.requireContext(), customerId, onSuccessR1, dlgMessage);

        }
    }

    private static void requestListOnlineV1(Context context, String customerId,@NonNull Runnable1<SuggestedInfo> onSuccessR1, String dlgMessage) {
        // V1 sends only CustomerID. On success the response is converted and passed on; on failure
        // the exception message is shown in an OK box and the callback is not called.
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseV1>()
                .setActionName("VehicleCall.LoadVehiclePropose.GetCustomerOrder")
                .addRequestParams("CustomerID", customerId)
                .setOnError(e-> MessageUtils.showOkMessageBox(context, "", e.getMessage()))
                .setOnSuccess(result->onSuccessR1.run(requestListOnline_convert_v1(result)))
                .requestAsyncWithDialog(context, ApiResponseV1.class, dlgMessage);
    }

    private static void requestListOnlineV2(WorkBaseFragment<? extends IStateManager> baseFragment, String customerId,@NonNull Runnable1<SuggestedInfo> onSuccessR1, String dlgMessage) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseV2>()
                .setActionName("Order.SuggestOrder.Suggest")
                .addRequestParams("CustomerID", customerId)
                .setOnBeforeRequestOnlineListener((api, rawRequestParams) -> {
                    // The hook receives the params untyped; casting to RequestParams gives access
                    // to Parameters, where the inventory array is attached under StoreInventory.
                    AsyncGetInterface4.AsyncGetInterface4Api.RequestParams requestParams = (AsyncGetInterface4.AsyncGetInterface4Api.RequestParams) rawRequestParams;
                    JsonArray StoreInventory = requestListOnlineV2_getTotalPidStatusAndCountMap(baseFragment);
                    requestParams.Parameters.add("StoreInventory", StoreInventory);
                })
                .setOnSuccessBeforePostExecute(result->{
                    // Conversion runs in the before-post-execute hook and its result is kept on
                    // the response, so the success lambda only forwards it.
                    result.SuggestedInfo = requestListOnline_convert_v2(result);
                })
                .setOnSuccess(result->onSuccessR1.run(result.SuggestedInfo))
                .setOnError(e-> MessageUtils.showOkMessageBox(baseFragment.requireActivity(), "", e.getMessage()))
                .requestAsyncWithDialog(baseFragment.requireActivity(), ApiResponseV2.class, dlgMessage);
    }

    /**
     * Marked for worker-thread use; it makes one getUnitList DAO lookup per SKU entry.
     */
    @WorkerThread
    private static JsonArray requestListOnlineV2_getTotalPidStatusAndCountMap(@NonNull WorkBaseFragment<? extends IStateManager> baseFragment){
        // Reads the stock report data kept by the fragment's ReportProductStockManager_AI state;
        // without that data the method returns null instead of an array.
        ReportProductStockNeedSaveData_AI data = baseFragment.getStateManager(ReportProductStockManager_AI.class).getNeedSaveData();
        if(data == null) {
            return null;
        }
        // Keys are a product ID followed by a stock status key; values are counts gathered from
        // both sources below.
        Map<String,Integer> totalPidStatusAndCountMap = new HashMap<>();
        ProductUnitEntity.Dao productUnitDao = new ProductUnitEntity.Dao();
        //非AI上报的统计
        if(data.SelectedSkuAndStatusList.size() > 0) {
            // Each manually selected SKU/status pair is expanded to every unit product of that
            // SKU, and the count is looked up under productID+statusKey; only positive counts are
            // stored, with put.
            for (String sku_status : data.SelectedSkuAndStatusList) {
                String sku = ProductSKUStockEntity.getSkuFromSkuStatus(sku_status);
                String statusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(sku_status);
                List<ProductUnitEntity> unitEntityList = productUnitDao.getUnitList(sku);
                for (ProductUnitEntity unitEntity : unitEntityList) {
                    String pid_status = unitEntity.getProductID() + statusKey;
                    Integer count = Utils.obj2int(data.PidStatusAndCountMapOfOtherList.get(pid_status));
                    if (count > 0) {
                        totalPidStatusAndCountMap.put(pid_status, count);
                    }
                }
            }
        }
        //AI上报的统计
        TreeMap<String, TreeMap<String, String>> shelfAndDetailMap = data.LastFilledAiOcrPhotoIndexShelfAndDetailMap;
        // AI entries are nested photo index → shelf layer → SKU/status; their count lookup key is
        // photoIndex+shelfLayerSn+productID, with no status part.
        if(shelfAndDetailMap != null && shelfAndDetailMap.size() > 0){
            for (Map.Entry<String, TreeMap<String, String>> shelfAndDetailEntry : data.LastFilledAiOcrPhotoIndexShelfAndDetailMap.entrySet()) {
                String photoIndex = shelfAndDetailEntry.getKey();
                TreeMap<String, String> detailMap = shelfAndDetailEntry.getValue();
                if(detailMap == null || detailMap.isEmpty()){
                    continue;
                }
                for (Map.Entry<String, String> shelfEntry : detailMap.entrySet()) {
                    String shelfLayerSn = shelfEntry.getKey();
                    String sku_status = shelfEntry.getValue();
                    String sku = ProductSKUStockEntity.getSkuFromSkuStatus(sku_status);
                    String statusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(sku_status);
                    List<ProductUnitEntity> unitEntityList = productUnitDao.getUnitList(sku);
                    for (ProductUnitEntity unitEntity : unitEntityList) {
                        String key_pid = photoIndex + shelfLayerSn + unitEntity.getProductID();
                        Integer count = Utils.obj2int(data.AiOcrPhotoIndexShelfLayerSnPidAndCountMap.get(key_pid));
                        if(count > 0) {
                            String pid_status = unitEntity.getProductID() + statusKey;
                            // AI counts are added to what is already stored. Example: the manual
                            // pass stores P1+S = 3, photo 1 layer 2 gives P1 = 4 for status S, so
                            // P1+S becomes 7; another layer with 2 more makes 9.
                            count += Utils.obj2int(totalPidStatusAndCountMap.get(pid_status));
                            totalPidStatusAndCountMap.put(pid_status, count);
                        }
                    }
                }

            }
        }


        // Each total becomes {ProductID, StockStatusKey, Count}, splitting the combined key with
        // the same helpers used on the SKU/status strings; element order follows the HashMap.
        JsonArray StoreInventory = new JsonArray();
        for (Map.Entry<String, Integer> entry : totalPidStatusAndCountMap.entrySet()) {
            String pid_status = entry.getKey();
            JsonObject product = new JsonObject();
            product.addProperty("ProductID", ProductSKUStockEntity.getSkuFromSkuStatus(pid_status));
            product.addProperty("StockStatusKey", ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(pid_status));
            product.addProperty("Count", entry.getValue());
            StoreInventory.add(product);
        }

        return StoreInventory;
    }

    ///////////////// 弹出提示 /////////////////
    public static void tryAutoFill(WorkBaseFragment<? extends IStateManager> baseFragment, String customerId,
                                   @NonNull  Runnable1<SuggestedInfo> onSuccessR1) {
        // Either version's flag enables the fill; when both are off the method logs and returns
        // without touching the visit state.
        boolean cm01 = CM01_LesseeCM.isEnableAutoOrder4Sell();
        boolean cm01v2= CM01_LesseeCM.isEnableAutoOrder4SellV2();
        if (!cm01
               && !cm01v2) {
            LogEx.d(TAG, "tryAutoFill", baseFragment.getClass().getSimpleName(), "CM01.未启用");
            return;
        }
        // 每次拜访仅执行一次本操作
        // 若本次在拒绝操作或者尚未执行（如本次提示用户但是尚未点击确定按钮就离开当前页面），则下次不再重复此操作
        String lastAutoFillTime = baseFragment.getStateManager().getLastAutoFillTime();
        // Any non-blank stamp, whatever its value, blocks a second run in the same visit.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lastAutoFillTime)) {
            LogEx.d(TAG, "tryAutoFill", baseFragment.getClass().getSimpleName(), "本次拜访已执行过,不再执行","cm01=",cm01,"cm01.v2=",cm01v2,"lastAutoFillTime=", lastAutoFillTime);
            return;
        }
        // Written before the network call as well, so a failed request also counts as the visit's
        // single run and is not retried.
        baseFragment.getStateManager().setLastAutoFillTime(VSfaInnerClock.getCurrentDateTime4DB());

        // With the ask-box flag, the request starts only from the confirm button; the negative
        // button has no listener, so declining just closes the dialog.
        if (CM01_LesseeCM.isEnableAutoOrder4SellAskBox()) {
            LogEx.i(TAG, "tryAutoFill", baseFragment.getClass().getSimpleName(), "AskBox","cm01=",cm01,"cm01.v2=",cm01v2);
            MessageUtils.showQuestionMessageBox(baseFragment.requireContext(),
                    VSfaI18N.getResText("AutoOrderManager4SellQTip",
                            TextUtils.getString(R.string.h1287)),
                    "否", null,
                    "立即填充", new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            requestListOnline(baseFragment, customerId, onSuccessR1);
                        }
                    });
        } else {
            requestListOnline(baseFragment, customerId, onSuccessR1);
        }
    }
}
