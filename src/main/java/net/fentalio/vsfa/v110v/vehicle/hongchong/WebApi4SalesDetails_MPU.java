/*
 * Fetches the sales detail data of one visit and turns it into typed lists. execute sends the
 * VehicleCall.VSFAData.SalesDetails_MPU request with a progress dialog. On success, the private
 * WebApi4SalesDetails constructor parses each JSON string field of the HongChongInfoDetail
 * response into its own list, and the filled object goes to onSuccessRunnable. Errors are shown in
 * an OK box before onErrorRunnable runs.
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
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

public class WebApi4SalesDetails_MPU {

    /**
     * Holds the parsed lists and can only be built by execute. Every list is final and created
     * empty, so a consumer gets an empty list, never null, when the server sent nothing for that
     * part.
     */
    public static class WebApi4SalesDetails {
        /**
         * Field names here differ from the response fields they are filled from; for example,
         * returnGoodsLists comes from DetailsQueryReturn and mExchangeRecycleProducts from
         * DetailsQueryReplaceInDetail. The constructor is the map between them.
         */
        public final List<HongChongEntity_MPU.ReturnGoods> returnGoodsLists = new ArrayList<>();
        public final List<HongChongEntity_MPU.ReturnTotalSum> returnTotalSumLists = new ArrayList<>();
        public final List<HongChongEntity_MPU.ReturnTotalWeight> returnTotalWeightLists = new ArrayList<>();
        public final List<HongChongEntity_MPU.CashAwardMoney> cashAwardMoneySumLists = new ArrayList<>();
        /**
         * salesGoodsLists and deliveryGoodsLists share the DetailsQuerySales element type but are
         * filled from different response fields, DetailsQuerySales and DetailsQueryDelivery.
         */
        public final List<HongChongEntity_MPU.DetailsQuerySales> salesGoodsLists = new ArrayList<>();
        public final List<HongChongEntity_MPU.ExchangeProduct> mExchangeRecycleProducts = new ArrayList<>();
        public final List<HongChongEntity_MPU.ExchangeProduct> mExchangeReturnProducts = new ArrayList<>();
        public final List<HongChongEntity_MPU.DetailsQueryOrderGoods> ordersLists = new ArrayList<>();
        public final List<HongChongEntity_MPU.DetailsQueryReceivable> receivableLists = new ArrayList<>();
        public final List<HongChongEntity_MPU.DetailsQueryTradeNote> tradeNoteLists = new ArrayList<>();
        public final List<HongChongEntity_MPU.DetailsQueryCashAwardCardJ> jCashAwardCardLists = new ArrayList<>();
        public final List<HongChongEntity_MPU.DetailsQueryCashAwardCardH> hCashAwardCardLists = new ArrayList<>();
        public final List<HongChongEntity_MPU.DetailsQueryCashAwardCardK> kCashAwardCardLists = new ArrayList<>();
        public final List<HongChongEntity_MPU.OrderTotalSum> ordersTotalSumLists = new ArrayList<>();
        public final List<HongChongEntity_MPU.OrderTotalWeight> orderTotalWeightLists = new ArrayList<>();
        public final List<HongChongEntity_MPU.SalesTotalSum> salesTotalSumLists = new ArrayList<>();
        public final List<HongChongEntity_MPU.SalesTotalWeight> salesTotalWeightLists = new ArrayList<>();
        public final List<HongChongEntity_MPU.DetailsQueryBill> detailsQueryBillLists = new ArrayList<>();
        public final List<HongChongEntity_MPU.DeliveryTotalSum> deliveryTotalSumLists = new ArrayList<>();
        public final List<HongChongEntity_MPU.DetailsQuerySales> deliveryGoodsLists = new ArrayList<>();


        /**
         * Fees are split into two lists of the same FeeItem type, filled from
         * DetailsQueryChargeAgainstFinanceFee and DetailsQueryNoChargeAgainstFinanceFee
         * respectively.
         */
        public final List<HongChongEntity_MPU.FeeItem> m冲抵费用List = new ArrayList<>();
        public final List<HongChongEntity_MPU.FeeItem> m非冲抵费用List = new ArrayList<>();

        /**
         * Appends the parsed items only when parsing yields a non-empty list, so a null result or
         * an empty array leaves the target unchanged. The raw List parameter lets one helper fill
         * lists of every element type. The TypeToken-derived Type carries the element type, which
         * a plain class literal loses to erasure. A JsonSyntaxException is not caught here.
         */
        private static void addAllSafety(List list, String json, Type type) throws JsonSyntaxException {
            List<?> json_list = JsonUtils.fromJson(json, type);
            if(json_list != null && !json_list.isEmpty()) {
                list.addAll(json_list);
            }
        }

        /**
         * Runs every response field through addAllSafety inside the success handler of execute.
         * Because nothing is caught, one malformed JSON field stops construction, and the success
         * callback is not reached even if the other fields were fine.
         */
        private WebApi4SalesDetails(HongChongInfoDetail entity) {
            // Each TypeToken is an anonymous subclass so its generic argument survives at runtime.
            // Its element type must match the list being filled, because the raw List parameter
            // lets a mismatch through without a compile error.
            addAllSafety(cashAwardMoneySumLists, entity.CashAwardMoney, new TypeToken<ArrayList<HongChongEntity_MPU.CashAwardMoney>>(){}.getType());
            addAllSafety(jCashAwardCardLists, entity.DetailsQueryCashAwardCardJ, new TypeToken<ArrayList<HongChongEntity_MPU.DetailsQueryCashAwardCardJ>>(){}.getType());
            addAllSafety(hCashAwardCardLists, entity.DetailsQueryCashAwardCardH, new TypeToken<ArrayList<HongChongEntity_MPU.DetailsQueryCashAwardCardH>>(){}.getType());
            addAllSafety(kCashAwardCardLists, entity.DetailsQueryCashAwardCardK, new TypeToken<ArrayList<HongChongEntity_MPU.DetailsQueryCashAwardCardK>>(){}.getType());
            addAllSafety(tradeNoteLists, entity.DetailsQueryTradeNote, new TypeToken<ArrayList<HongChongEntity_MPU.DetailsQueryTradeNote>>(){}.getType());
            addAllSafety(receivableLists, entity.DetailsQueryReceivable, new TypeToken<ArrayList<HongChongEntity_MPU.DetailsQueryReceivable>>(){}.getType());
            addAllSafety(detailsQueryBillLists, entity.DetailsQueryBill, new TypeToken<ArrayList<HongChongEntity_MPU.DetailsQueryBill>>(){}.getType());
            addAllSafety(returnGoodsLists, entity.DetailsQueryReturn, new TypeToken<ArrayList<HongChongEntity_MPU.ReturnGoods>>(){}.getType());
            addAllSafety(mExchangeRecycleProducts, entity.DetailsQueryReplaceInDetail, new TypeToken<ArrayList<HongChongEntity_MPU.ExchangeProduct>>(){}.getType());
            addAllSafety(mExchangeReturnProducts, entity.DetailsQueryReplaceOutDetail, new TypeToken<ArrayList<HongChongEntity_MPU.ExchangeProduct>>(){}.getType());
            addAllSafety(returnTotalSumLists, entity.ReturnTotalSum, new TypeToken<ArrayList<HongChongEntity_MPU.ReturnTotalSum>>(){}.getType());
            addAllSafety(returnTotalWeightLists, entity.ReturnTotalWeight, new TypeToken<ArrayList<HongChongEntity_MPU.ReturnTotalWeight>>(){}.getType());
            addAllSafety(ordersLists, entity.DetailsQueryOrderGoods, new TypeToken<ArrayList<HongChongEntity_MPU.DetailsQueryOrderGoods>>(){}.getType());
            addAllSafety(ordersTotalSumLists, entity.OrderTotalSum, new TypeToken<ArrayList<HongChongEntity_MPU.OrderTotalSum>>(){}.getType());
            addAllSafety(orderTotalWeightLists, entity.OrderTotalWeight, new TypeToken<ArrayList<HongChongEntity_MPU.OrderTotalWeight>>(){}.getType());
            addAllSafety(salesGoodsLists, entity.DetailsQuerySales, new TypeToken<ArrayList<HongChongEntity_MPU.DetailsQuerySales>>(){}.getType());
            addAllSafety(salesTotalSumLists, entity.salesTotalSum, new TypeToken<ArrayList<HongChongEntity_MPU.SalesTotalSum>>(){}.getType());
            addAllSafety(salesTotalWeightLists, entity.salesTotalWeight, new TypeToken<ArrayList<HongChongEntity_MPU.SalesTotalWeight>>(){}.getType());
            addAllSafety(deliveryTotalSumLists, entity.DeliveryTotalSum, new TypeToken<ArrayList<HongChongEntity_MPU.DeliveryTotalSum>>(){}.getType());
            addAllSafety(deliveryGoodsLists, entity.DetailsQueryDelivery, new TypeToken<ArrayList<HongChongEntity_MPU.DetailsQuerySales>>(){}.getType());

            addAllSafety(m冲抵费用List, entity.DetailsQueryChargeAgainstFinanceFee, new TypeToken<ArrayList<HongChongEntity_MPU.FeeItem>>(){}.getType());
            addAllSafety(m非冲抵费用List, entity.DetailsQueryNoChargeAgainstFinanceFee, new TypeToken<ArrayList<HongChongEntity_MPU.FeeItem>>(){}.getType());

        }

        public static void execute(final Context context, String visitId, final Runnable onErrorRunnable, final Runnable1<WebApi4SalesDetails> onSuccessRunnable) {
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<HongChongInfoDetail>()
                    .setActionName("VehicleCall.VSFAData.SalesDetails_MPU")
                    .addRequestParams("visitID", visitId)
                    .setOnError(error -> {
                        // The error message is shown first, and onErrorRunnable runs after it when
                        // one was given.
                        MessageUtils.showOkMessageBox(context, "", error.getMessage());
                        if (onErrorRunnable != null) {
                            onErrorRunnable.run();
                        }
                    })
                    .setOnSuccess(entity -> {
                        // When Data is null the request ends silently: neither callback runs and
                        // no message is shown.
                        HongChongInfoDetail data = entity.Data;
                        if (data == null) {
                            return;
                        }
                        if (onSuccessRunnable != null) {
                            // Parsing happens inside the success handler, so an exception from the
                            // constructor leaves from here and does not reach onErrorRunnable.
                            onSuccessRunnable.run(new WebApi4SalesDetails(data));
                        }
                    })
                    .requestAsyncWithDialog(context, HongChongInfoDetail.class);
        }
    }
}
