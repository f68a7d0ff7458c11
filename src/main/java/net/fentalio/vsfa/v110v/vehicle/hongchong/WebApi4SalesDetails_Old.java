/*
 * Fetches the sales details of one visit from the server and unpacks the response into typed
 * lists. The static execute method sends the request with the visit ID behind a dialog. On success
 * it passes the response's Data object to the WebApi4SalesDetails constructor and hands the result
 * to the caller's callback. The constructor reads the JSON string fields of that object one after
 * another. It parses each through addAllSafety into the matching public final list, so every list
 * exists from construction and stays empty when its field yields no rows.
 */
package net.fentalio.vsfa.v110v.vehicle.hongchong;

import android.content.Context;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

/**
 * Outer holder with no members of its own; the working type is the nested WebApi4SalesDetails.
 */
public class WebApi4SalesDetails_Old {
    /**
     * Parsed result of one sales-details response: one list per kind of row, plus the first
     * vehicle number found. execute's success handler builds it from a HongChongInfoDetail.
     */
    public static class WebApi4SalesDetails {
        /**
         * Parses jsonSrc as a list of the element type given by typeOfT and appends its items to
         * listDest. Malformed JSON surfaces as JsonSyntaxException, which is unchecked and not
         * caught by the constructor, so it propagates to whoever builds the object.
         */
        private static void addAllSafety(final List listDest, final String jsonSrc, final Type typeOfT) throws JsonSyntaxException {
            List listSrc = JsonUtils.fromJson(jsonSrc, typeOfT);
            // A null or empty parse result leaves listDest untouched, which also avoids passing
            // null to addAll.
            if (listSrc != null && !listSrc.isEmpty()) {
                listDest.addAll(listSrc);
            }
        }
        //回仓商品
        public final List<HongChongEntity.ReturnGoods> returnGoodsLists = new ArrayList<>();
        //回仓合计金额
        public final List<HongChongEntity.ReturnTotalSum> returnTotalSumLists = new ArrayList<>();
        //回仓单总重量
        public final List<HongChongEntity.ReturnTotalWeight> returnTotalWeightLists = new ArrayList<>();
        //现金拆分汇总
        public final List<HongChongEntity.CashAwardMoney> cashAwardMoneySumLists = new ArrayList<>();
        //销售订单商品明细
        public final List<HongChongEntity.DetailsQuerySales> salesGoodsLists = new ArrayList<>();
        //红充换货商品明细
        public final List<HongChongEntity.ExchangeProduct> mExchangeRecycleProducts = new ArrayList<>();
        /**
         * Same element type as mExchangeRecycleProducts, but this list is filled from
         * DetailsQueryReplaceOutDetail while the other takes DetailsQueryReplaceInDetail; the two
         * are never merged.
         */
        public final List<HongChongEntity.ExchangeProduct> mExchangeReturnProducts = new ArrayList<>();
        //订单商品明细
        public final List<HongChongEntity.DetailsQueryOrderGoods> ordersLists = new ArrayList<>();
        //回款记录
        public final List<HongChongEntity.DetailsQueryReceivable> receivableLists = new ArrayList<>();
        //订单合计金额
        public final List<HongChongEntity.OrderTotalSum> ordersTotalSumLists = new ArrayList<>();
        //订单合计重量
        public final List<HongChongEntity.OrderTotalWeight> orderTotalWeightLists = new ArrayList<>();
        //销售单合计金额
        public final List<HongChongEntity.SalesTotalSum> salesTotalSumLists = new ArrayList<>();
        //销售单合计重量
        public final List<HongChongEntity.SalesTotalWeight> salesTotalWeightLists = new ArrayList<>();
        //单据
        public final List<HongChongEntity.DetailsQueryTradeNote> tradeNoteLists = new ArrayList<>();
        //单据
        public final List<HongChongEntity.DetailsQueryBill> detailsQueryBillLists = new ArrayList<>();
        //J礼品卡
        public final List<HongChongEntity.DetailsQueryCashAwardCardJ> jCashAwardCardLists = new ArrayList<>();
        //H礼品卡
        public final List<HongChongEntity.DetailsQueryCashAwardCardH> hCashAwardCardLists = new ArrayList<>();
        //K礼品卡
        public final List<HongChongEntity.DetailsQueryCashAwardCardK> kCashAwardCardLists = new ArrayList<>();
        //配送单商品明细
        public final List<HongChongEntity.DetailsQuerySales> deliveryGoodsLists = new ArrayList<>();
        //配送单合计金额
        public final List<HongChongEntity.DeliveryTotalSum> deliveryTotalSumLists = new ArrayList<>();
        //冲抵费用
        public final List<HongChongEntity.FeeItem> m冲抵费用List = new ArrayList<>();
        //非冲抵费用
        public final List<HongChongEntity.FeeItem> m非冲抵费用List = new ArrayList<>();

        /**
         * Starts as an empty string so it is non-null even when the response carries no vehicle
         * rows.
         */
        private String vehicleNumber = "";

        /**
         * Each call below parses one field of responseData into its own list. The fields are
         * independent, so order matters only in that an exception from one field stops every later
         * field from being parsed. responseData itself must be non-null, since its fields are read
         * directly.
         */
        public WebApi4SalesDetails(HongChongInfoDetail responseData) {
            //车牌
            List<HongChongEntity.VehicleNumber> vehicleNumberLists = JsonUtils.fromJson(responseData.VehicleNumber, new TypeToken<ArrayList<HongChongEntity.VehicleNumber>>() {
            }.getType());
            // Only the first row's VehicleNumber is kept; any further rows are ignored.
            if (vehicleNumberLists != null && !vehicleNumberLists.isEmpty()) {
                vehicleNumber = TextUtils.valueOfNoNull(vehicleNumberLists.get(0).VehicleNumber);
            }

            //现金拆分汇总
            addAllSafety(cashAwardMoneySumLists, responseData.CashAwardMoney, new TypeToken<ArrayList<HongChongEntity.CashAwardMoney>>() {
            }.getType());
            //J礼品卡
            addAllSafety(jCashAwardCardLists, responseData.DetailsQueryCashAwardCardJ, new TypeToken<ArrayList<HongChongEntity.DetailsQueryCashAwardCardJ>>() {
            }.getType());
            //H礼品卡
            addAllSafety(hCashAwardCardLists, responseData.DetailsQueryCashAwardCardH, new TypeToken<ArrayList<HongChongEntity.DetailsQueryCashAwardCardH>>() {
            }.getType());
            //K礼品卡
            addAllSafety(kCashAwardCardLists, responseData.DetailsQueryCashAwardCardK, new TypeToken<ArrayList<HongChongEntity.DetailsQueryCashAwardCardK>>() {
            }.getType());
            //单据
            addAllSafety(tradeNoteLists, responseData.DetailsQueryTradeNote, new TypeToken<ArrayList<HongChongEntity.DetailsQueryTradeNote>>() {
            }.getType());
            //回款记录
            addAllSafety(receivableLists, responseData.DetailsQueryReceivable, new TypeToken<ArrayList<HongChongEntity.DetailsQueryReceivable>>() {
            }.getType());
            //预收单
            addAllSafety(detailsQueryBillLists, responseData.DetailsQueryBill, new TypeToken<ArrayList<HongChongEntity.DetailsQueryBill>>() {
            }.getType());
            //回仓商品
            addAllSafety(returnGoodsLists, responseData.DetailsQueryReturn, new TypeToken<ArrayList<HongChongEntity.ReturnGoods>>() {
            }.getType());
            //红充换货商品明细
            addAllSafety(mExchangeRecycleProducts, responseData.DetailsQueryReplaceInDetail, new TypeToken<ArrayList<HongChongEntity.ExchangeProduct>>() {
            }.getType());
            //红充换货商品明细
            addAllSafety(mExchangeReturnProducts, responseData.DetailsQueryReplaceOutDetail, new TypeToken<ArrayList<HongChongEntity.ExchangeProduct>>() {
            }.getType());
            //回仓合计金额
            addAllSafety(returnTotalSumLists, responseData.ReturnTotalSum, new TypeToken<ArrayList<HongChongEntity.ReturnTotalSum>>() {
            }.getType());
            //回仓单总重量
            addAllSafety(returnTotalWeightLists, responseData.ReturnTotalWeight, new TypeToken<ArrayList<HongChongEntity.ReturnTotalWeight>>() {
            }.getType());
            //订单商品明细
            addAllSafety(ordersLists, responseData.DetailsQueryOrderGoods, new TypeToken<ArrayList<HongChongEntity.DetailsQueryOrderGoods>>() {
            }.getType());
            //订单合计金额
            addAllSafety(ordersTotalSumLists, responseData.OrderTotalSum, new TypeToken<ArrayList<HongChongEntity.OrderTotalSum>>() {
            }.getType());
            //订单合计重量
            addAllSafety(orderTotalWeightLists, responseData.OrderTotalWeight, new TypeToken<ArrayList<HongChongEntity.OrderTotalWeight>>() {
            }.getType());
            //销售订单商品明细
            addAllSafety(salesGoodsLists, responseData.DetailsQuerySales, new TypeToken<ArrayList<HongChongEntity.DetailsQuerySales>>() {
            }.getType());
            //销售单合计金额
            addAllSafety(salesTotalSumLists, responseData.salesTotalSum, new TypeToken<ArrayList<HongChongEntity.SalesTotalSum>>() {
            }.getType());
            //销售单合计重量
            addAllSafety(salesTotalWeightLists, responseData.salesTotalWeight, new TypeToken<ArrayList<HongChongEntity.SalesTotalWeight>>() {
            }.getType());
            //配送单商品明细
            addAllSafety(deliveryGoodsLists, responseData.DetailsQueryDelivery, new TypeToken<ArrayList<HongChongEntity.DetailsQuerySales>>() {
            }.getType());
            //配送单合计金额
            addAllSafety(deliveryTotalSumLists, responseData.DeliveryTotalSum, new TypeToken<ArrayList<HongChongEntity.DeliveryTotalSum>>() {
            }.getType());

            //查询冲抵费用和非冲抵费用
            addAllSafety(m冲抵费用List, responseData.DetailsQueryChargeAgainstFinanceFee, new TypeToken<ArrayList<HongChongEntity.FeeItem>>() {
            }.getType());
            // Fee rows are split by source field: DetailsQueryChargeAgainstFinanceFee fills
            // m冲抵费用List and DetailsQueryNoChargeAgainstFinanceFee fills m非冲抵费用List, both with
            // FeeItem elements.
            addAllSafety(m非冲抵费用List, responseData.DetailsQueryNoChargeAgainstFinanceFee, new TypeToken<ArrayList<HongChongEntity.FeeItem>>() {
            }.getType());
        }

        /**
         * 执行接口请求，默认有界面交互，如有需要自行修改
         *
         * @param visitId           拜访单id
         * @param onError           执行错误回调方法
         * @param onExecuteFinished 执行成功且有返回数据时的回调方法
         */
        public static void execute(final Context context, String visitId, final Runnable onError, final Runnable1<WebApi4SalesDetails> onExecuteFinished) {
            // Targets the VehicleCall.VSFAData.SalesDetails action with the visit ID sent as
            // visitID and the response typed as HongChongInfoDetail. requestAsyncWithDialog sends
            // it asynchronously while a dialog shows on context.
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<HongChongInfoDetail>()
                    .setActionName("VehicleCall.VSFAData.SalesDetails")
                    .addRequestParams("visitID", visitId)
                    .setOnError(error -> {
                        // Every error is shown to the user in a message box before the optional
                        // onError callback runs.
                        MessageUtils.showOkMessageBox(context, "", error.getMessage());
                        if (onError != null) onError.run();
                    }).setOnSuccess(response -> {
                // A successful response with no Data ends here: neither onExecuteFinished nor
                // onError is called.
                if (response.Data == null) return;
                // The response is parsed only when a callback is supplied, because the
                // WebApi4SalesDetails is built inside this call.
                if (onExecuteFinished != null)
                    onExecuteFinished.run(new WebApi4SalesDetails(response.Data));
            }).requestAsyncWithDialog(context, HongChongInfoDetail.class);
        }
    }
}
