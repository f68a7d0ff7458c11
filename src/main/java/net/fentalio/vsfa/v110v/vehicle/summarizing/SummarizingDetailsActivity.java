/*
 * Loads one day's vehicle-sales summary from the server and shows it as stacked sections: returns,
 * orders, sales, two kinds of exchange products, deliveries, receivables, two kinds of fees,
 * payments, three kinds of award cards, and a closing balance. The same data can also be printed.
 * onCreate wires the buttons and calls refreshOnline, which requests the detail for the "DateTime"
 * intent extra. On success, initData parses each JSON string field of the detail into its own list
 * field, and initView then fills, shows or hides each section from those lists. The list fields
 * are shared state: startPrint hands the same list objects to SummarizingPrintTemplate, so a print
 * made before the load finishes gets empty lists. The nested adapters turn each entity type into
 * rows, and the H and K award cards are regrouped by card name into expandable lists.
 */
package net.fentalio.vsfa.v110v.vehicle.summarizing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseExpandableListAdapterEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v007v.print.Print2ImageHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * 车销-销售汇总详情页
 * */
public class SummarizingDetailsActivity extends VSfaBaseActivity{
    /**
     * Each list below holds one parsed JSON array from the loaded detail. initData appends to
     * them; initView and startPrint only read them. The lists named as totals are only ever read
     * at index 0, so if the server sends several total rows, only the first reaches the screen.
     */
    private final List<SummarizingEntity.ReturnGoods> returnGoodsLists = new ArrayList<>();
    private final List<SummarizingEntity.ReturnTotalSum> returnTotalSumLists = new ArrayList<>();
    private final List<SummarizingEntity.ReturnTotalWeight> returnTotalWeightLists = new ArrayList<>();
    private final List<SummarizingEntity.CashAwardMoney> cashAwardMoneySumLists = new ArrayList<>();
    private final List<SummarizingEntity.DetailsQuerySales> salesGoodsLists = new ArrayList<>();
    private final List<SummarizingEntity.ExchangeProduct> mExchangeRecycleProducts = new ArrayList<>();
    private final List<SummarizingEntity.ExchangeProduct> mExchangeReturnProducts = new ArrayList<>();
    private final List<SummarizingEntity.DetailsQueryOrderGoods> ordersLists = new ArrayList<>();
    private final List<SummarizingEntity.DetailsQueryReceivable> receivableLists = new ArrayList<>();
    private final List<SummarizingEntity.DetailsQueryTradeNote> tradeNoteLists = new ArrayList<>();
    private final List<SummarizingEntity.DetailsQueryCashAwardCardJ> jCashAwardCardLists = new ArrayList<>();
    private final List<SummarizingEntity.DetailsQueryCashAwardCardH> hCashAwardCardLists = new ArrayList<>();
    private final List<SummarizingEntity.DetailsQueryCashAwardCardK> kCashAwardCardLists = new ArrayList<>();
    private final List<SummarizingEntity.OrderTotalSum> ordersTotalSumLists = new ArrayList<>();
    private final List<SummarizingEntity.OrderTotalWeight> orderTotalWeightLists = new ArrayList<>();
    private final List<SummarizingEntity.SalesTotalSum> salesTotalSumLists = new ArrayList<>();
    private final List<SummarizingEntity.SalesTotalWeight> salesTotalWeightLists = new ArrayList<>();
    private final List<SummarizingEntity.DetailsQueryBill> detailsQueryBillLists = new ArrayList<>();
    private final List<SummarizingEntity.DeliveryTotalSum> deliveryTotalSumLists = new ArrayList<>();
    private final List<SummarizingEntity.DetailsQuerySales> deliveryGoodsLists = new ArrayList<>();

    /**
     * Fee items are split by whether they are charged against the bill. Both lists use the same
     * row adapter in initView and differ only in the header label and in which total of the first
     * detailsQueryBillLists row is shown.
     */
    private final List<SummarizingEntity.FeeItem> m冲抵费用List = new ArrayList<>();
    private final List<SummarizingEntity.FeeItem> m非冲抵费用List = new ArrayList<>();

    /**
     * Stays "" when the VehicleNumber array is absent, empty or unparsed, and is then passed to
     * the print template as an empty string.
     */
    private String vehicleNumber = "";

    /**
     * Parses json as the given Type and appends the result to dstList; a null result or an empty
     * array leaves dstList unchanged. Because the parsed list is raw and addAll is unchecked,
     * nothing verifies that type matches the element type of dstList. A mismatched TypeToken would
     * only fail later, with a ClassCastException wherever an element is read as the list's
     * declared type. JsonSyntaxException is unchecked, so the throws clause does not force callers
     * to catch it.
     */
    @SuppressWarnings("SameParameterValue")
    public static void addAllSafety(List<?> dstList, String json, Type type) throws JsonSyntaxException {
        List list = JsonUtils.fromJson(json,type);
        if(null!=list&&!list.isEmpty()){
            //noinspection unchecked
            dstList.addAll(list);
        }
    }
    /**
     * Fills every list field from the string fields of detail. The lists are appended to and never
     * cleared, so each holds exactly one load only while this runs once per activity.
     * refreshOnline calls it only after a non-error result, and its retry path runs only after a
     * null result, when this has not yet run.
     */
    private void initData(SummarizingInfoDetail detail) {
        String json= detail.VehicleNumber;
        // Only the first entry of the vehicle array is used. For a two-element array, the second
        // VehicleNumber is ignored; a null value in the first becomes "" through valueOfNoNull.
        List<SummarizingEntity.VehicleNumber> vls = JsonUtils.fromJson(json,new TypeToken<ArrayList<SummarizingEntity.VehicleNumber>>(){}.getType());
        if(null!= vls&&!vls.isEmpty()){
            vehicleNumber = TextUtils.valueOfNoNull(vls.get(0).VehicleNumber);
        }

        // Each call pairs a target list with one detail field and a TypeToken whose element type
        // matches that list. Keeping these three in step is what makes the unchecked add in
        // addAllSafety hold.
        addAllSafety(cashAwardMoneySumLists,detail.CashAwardMoney,new TypeToken<ArrayList<SummarizingEntity.CashAwardMoney>>(){}.getType());
        addAllSafety(jCashAwardCardLists,detail.DetailsQueryCashAwardCardJ,new TypeToken<ArrayList<SummarizingEntity.DetailsQueryCashAwardCardJ>>(){}.getType());
        addAllSafety(hCashAwardCardLists,detail.DetailsQueryCashAwardCardH,new TypeToken<ArrayList<SummarizingEntity.DetailsQueryCashAwardCardH>>(){}.getType());
        addAllSafety(kCashAwardCardLists,detail.DetailsQueryCashAwardCardK,new TypeToken<ArrayList<SummarizingEntity.DetailsQueryCashAwardCardK>>(){}.getType());
        addAllSafety(tradeNoteLists,detail.DetailsQueryTradeNote,new TypeToken<ArrayList<SummarizingEntity.DetailsQueryTradeNote>>(){}.getType());
        addAllSafety(receivableLists,detail.DetailsQueryReceivable,new TypeToken<ArrayList<SummarizingEntity.DetailsQueryReceivable>>(){}.getType());
        addAllSafety(detailsQueryBillLists,detail.DetailsQueryBill,new TypeToken<ArrayList<SummarizingEntity.DetailsQueryBill>>(){}.getType());
        addAllSafety(returnGoodsLists,detail.DetailsQueryReturn,new TypeToken<ArrayList<SummarizingEntity.ReturnGoods>>(){}.getType());
        addAllSafety(mExchangeRecycleProducts,detail.DetailsQueryReplaceInDetail,new TypeToken<ArrayList<SummarizingEntity.ExchangeProduct>>(){}.getType());
        addAllSafety(mExchangeReturnProducts,detail.DetailsQueryReplaceOutDetail,new TypeToken<ArrayList<SummarizingEntity.ExchangeProduct>>(){}.getType());
        addAllSafety(returnTotalSumLists,detail.ReturnTotalSum,new TypeToken<ArrayList<SummarizingEntity.ReturnTotalSum>>(){}.getType());
        addAllSafety(returnTotalWeightLists,detail.ReturnTotalWeight,new TypeToken<ArrayList<SummarizingEntity.ReturnTotalWeight>>(){}.getType());
        addAllSafety(ordersLists,detail.DetailsQueryOrderGoods,new TypeToken<ArrayList<SummarizingEntity.DetailsQueryOrderGoods>>(){}.getType());
        addAllSafety(ordersTotalSumLists,detail.OrderTotalSum,new TypeToken<ArrayList<SummarizingEntity.OrderTotalSum>>(){}.getType());
        addAllSafety(orderTotalWeightLists,detail.OrderTotalWeight,new TypeToken<ArrayList<SummarizingEntity.OrderTotalWeight>>(){}.getType());
        // Sales goods and, further down, delivery goods both parse as DetailsQuerySales. That is
        // why initView can show both with SummarizingSalesEntityAdapter.
        addAllSafety(salesGoodsLists,detail.DetailsQuerySales,new TypeToken<ArrayList<SummarizingEntity.DetailsQuerySales>>(){}.getType());
        addAllSafety(salesTotalSumLists,detail.salesTotalSum,new TypeToken<ArrayList<SummarizingEntity.SalesTotalSum>>(){}.getType());
        addAllSafety(salesTotalWeightLists,detail.salesTotalWeight,new TypeToken<ArrayList<SummarizingEntity.SalesTotalWeight>>(){}.getType());
        addAllSafety(deliveryTotalSumLists,detail.DeliveryTotalSum,new TypeToken<ArrayList<SummarizingEntity.DeliveryTotalSum>>(){}.getType());
        addAllSafety(deliveryGoodsLists,detail.DetailsQueryDelivery,new TypeToken<ArrayList<SummarizingEntity.DetailsQuerySales>>(){}.getType());
        addAllSafety(m冲抵费用List,detail.DetailsQueryChargeAgainstFinanceFee,new TypeToken<ArrayList<SummarizingEntity.FeeItem>>(){}.getType());
        addAllSafety(m非冲抵费用List,detail.DetailsQueryNoChargeAgainstFinanceFee,new TypeToken<ArrayList<SummarizingEntity.FeeItem>>(){}.getType());
    }
    /**
     * Must run after initData, since it only reads the list fields. Every section follows the same
     * rule: its layout becomes VISIBLE, with an adapter and a header, only when its detail list is
     * non-empty; otherwise it is set GONE. An empty detail list therefore hides a section even
     * when its total row carries a non-zero amount.
     */
    private void initView() {
        //退货
        LinearLayout layoutSalesReturn = (LinearLayout)findViewById(R.id.layoutSalesReturn);
        if(!returnGoodsLists.isEmpty()){
            layoutSalesReturn.setVisibility(View.VISIBLE);
            ((ListView) findViewById(R.id.lsvSalesReturn)).setAdapter(new SummarizingSalesReturnAdapter(this,returnGoodsLists));
            TextView salesReturnSum = (TextView) findViewById(R.id.txvSalesReturn);
            // The header amount is the first total row's ReturnTotalSum, or the string "0" when
            // there is no total row. It is formatted by NumberUtils.getPrice, joined with the
            // money unit text, and passed as the format argument of the section label.
            salesReturnSum.setText(getString(R.string.label_SalesReturn, NumberUtils.getPrice(returnTotalSumLists.size()>0? returnTotalSumLists.get(0).ReturnTotalSum:"0")+getString(R.string.label_Money_unit)));
            // The weight suffix is appended only when Utils.obj2double reads TotalWeight above 0,
            // with 0.0 as the fallback. A weight of "12.5" adds two full-width spaces, the weight
            // label and "kg"; "0", "" or unreadable text leaves the header showing just the
            // amount.
            if(returnTotalWeightLists.size()>0&& Utils.obj2double(returnTotalWeightLists.get(0).TotalWeight,0.0)>0.0){
                salesReturnSum.append("　　");
                salesReturnSum.append(getString(R.string.label_TotalWeight, NumberUtils.getPrice(returnTotalWeightLists.get(0).TotalWeight)));salesReturnSum.append("kg");
            }
        }else{
            layoutSalesReturn.setVisibility(View.GONE);
        }

        //订货
        LinearLayout layoutOrdergoods = (LinearLayout)findViewById(R.id.layoutOrdergoods);
        if(!ordersLists.isEmpty()){
            layoutOrdergoods.setVisibility(View.VISIBLE);
            ((ListView)findViewById(R.id.lsvOrdergoods)).setAdapter(new SummarizingProductEntityAdapter(this, ordersLists));
            TextView ordersSum = (TextView) findViewById(R.id.txvOrdergoods);
            // Same header pattern as returns: first OrderTotalSum row or "0", then the money unit,
            // then an optional weight suffix.
            ordersSum.setText(getString(R.string.label_OrderGoods, NumberUtils.getPrice(ordersTotalSumLists.size() > 0 ? ordersTotalSumLists.get(0).OrderTotalSum:"0") + getString(R.string.label_Money_unit)));
            if(orderTotalWeightLists.size()>0&& Utils.obj2double(orderTotalWeightLists.get(0).TotalWeight,0.0)>0.0){
                ordersSum.append("　　");
                ordersSum.append(getString(R.string.label_TotalWeight, NumberUtils.getPrice(orderTotalWeightLists.get(0).TotalWeight)));ordersSum.append("kg");
            }
            TextView txvOrdersGoods = (TextView) findViewById(R.id.txvOrdergoodsPrivilege);
            // Privilege falls back to 0 when there is no total row, which both formats "0" and
            // hides the line. With Privilege 3.5, the line shows getPrice(3.5) plus the unit and
            // becomes VISIBLE. Visibility is set in both branches, so the line's state depends
            // only on this load.
            double privilege = ordersTotalSumLists.size() > 0 ? ordersTotalSumLists.get(0).Privilege : 0;
            txvOrdersGoods.setText(getString(R.string.label_Privilege, NumberUtils.getPrice(ordersTotalSumLists.size() > 0 ? privilege : "0") + getString(R.string.label_Money_unit)));
            if(privilege>0) {
                txvOrdersGoods.setVisibility(View.VISIBLE);
            }else{
                txvOrdersGoods.setVisibility(View.GONE);
            }
        }else{
            layoutOrdergoods.setVisibility(View.GONE);
        }

        //销售
        LinearLayout layoutSales = (LinearLayout)findViewById(R.id.layoutSales);
        if(!salesGoodsLists.isEmpty()){
            layoutSales.setVisibility(View.VISIBLE);
            ((ListView) findViewById(R.id.lvSales)).setAdapter(new SummarizingSalesEntityAdapter(this, salesGoodsLists));
            TextView txvSales = (TextView) findViewById(R.id.txvSales);
            // Sales header, built the same way from the first SalesTotalSum row and the first
            // SalesTotalWeight row.
            txvSales.setText(getString(R.string.label_Sales, NumberUtils.getPrice(salesTotalSumLists.size() > 0 ? salesTotalSumLists.get(0).salesTotalSum : "0") + getString(R.string.label_Money_unit)));
            if(salesTotalWeightLists.size()>0&& Utils.obj2double(salesTotalWeightLists.get(0).TotalWeight,0.0)>0.0){
                txvSales.append("　　");
                txvSales.append(getString(R.string.label_TotalWeight, NumberUtils.getPrice(salesTotalWeightLists.get(0).TotalWeight)));txvSales.append("kg");
            }
            TextView txvSalesPrivilege = (TextView)findViewById(R.id.txvSalesPrivilege);
            // Same privilege rule as orders, read from the first sales total row.
            double privilege = salesTotalSumLists.size()>0?salesTotalSumLists.get(0).Privilege:0;
            txvSalesPrivilege.setText(getString(R.string.label_Privilege, NumberUtils.getPrice(salesTotalSumLists.size() > 0 ? privilege : "0") + getString(R.string.label_Money_unit)));
            if(privilege>0) {
                txvSalesPrivilege.setVisibility(View.VISIBLE);
            }else{
                txvSalesPrivilege.setVisibility(View.GONE);
            }
        }else{
            layoutSales.setVisibility(View.GONE);
        }

        //回收兑换品（对换产品）
        LinearLayout layoutExchangeRecycleProduct = (LinearLayout)findViewById(R.id.layoutExchangeRecycleProduct);
        // The two exchange-product sections have no header total; they only show or hide the list.
        if(!mExchangeRecycleProducts.isEmpty()){
            layoutExchangeRecycleProduct.setVisibility(View.VISIBLE);
            ((ListView) findViewById(R.id.lvExchangeRecycleProduct)).setAdapter(new ExchangeProductAdapter(this,mExchangeRecycleProducts));
        }else{
            layoutExchangeRecycleProduct.setVisibility(View.GONE);
        }

        //销售退库兑换品（退货兑换品）
        LinearLayout layoutExchangeReturnProduct = (LinearLayout)findViewById(R.id.layoutExchangeReturnProduct);
        if(!mExchangeReturnProducts.isEmpty()){
            layoutExchangeReturnProduct.setVisibility(View.VISIBLE);
            ((ListView) findViewById(R.id.lvExchangeReturnProduct)).setAdapter(new ExchangeProductAdapter(this,mExchangeReturnProducts));
        }else{
            layoutExchangeReturnProduct.setVisibility(View.GONE);
        }


        //送货
        LinearLayout layoutDelivery = (LinearLayout)findViewById(R.id.layoutDelivery);
        // The delivery header gets no weight suffix, unlike returns, orders and sales. Its
        // privilege line follows the same greater-than-zero rule.
        if(!deliveryGoodsLists.isEmpty()){
            layoutDelivery.setVisibility(View.VISIBLE);
            ((ListView) findViewById(R.id.lvDelivery)).setAdapter(new SummarizingSalesEntityAdapter(this, deliveryGoodsLists));
            TextView lvDelivery = (TextView) findViewById(R.id.txvDelivery);
            lvDelivery.setText(getString(R.string.label_Delivery, NumberUtils.getPrice(deliveryTotalSumLists.size() > 0 ? deliveryTotalSumLists.get(0).deliveryTotalSum : "0") + getString(R.string.label_Money_unit)));
            TextView txvDeliveryPrivilege = (TextView)findViewById(R.id.txvDeliveryPrivilege);
            double privilege = deliveryTotalSumLists.size()>0?deliveryTotalSumLists.get(0).Privilege:0;
            txvDeliveryPrivilege.setText(getString(R.string.label_Privilege, NumberUtils.getPrice(deliveryTotalSumLists.size() > 0 ? privilege : "0") + getString(R.string.label_Money_unit)));
            if(privilege>0) {
                txvDeliveryPrivilege.setVisibility(View.VISIBLE);
            }else{
                txvDeliveryPrivilege.setVisibility(View.GONE);
            }
        }else{
            layoutDelivery.setVisibility(View.GONE);
        }

        //应收单
        LinearLayout layoutYingShou = (LinearLayout)findViewById(R.id.layoutYingShou);
        // Receivable rows come from receivableLists, but the header amount is the first bill row's
        // ReceivableMoney, not a sum of those rows.
        if(!receivableLists.isEmpty()){
            layoutYingShou.setVisibility(View.VISIBLE);
            ((ListView) findViewById(R.id.lvYingShou)).setAdapter(new SummarizingReceivableAdapter(SummarizingDetailsActivity.this,receivableLists));
            TextView txvYingShou = (TextView) findViewById(R.id.txvYingShou);
            txvYingShou.setText(getString(R.string.label_yingshou, NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? detailsQueryBillLists.get(0).ReceivableMoney : "0") + getString(R.string.label_Money_unit)));
        }else{
            layoutYingShou.setVisibility(View.GONE);
        }

        //费用
        if(!m冲抵费用List.isEmpty()){
            getView(R.id.layoutFeiYongChongDi).setVisibility(View.VISIBLE);
            getListView(R.id.lvFeiYongChongDi).setAdapter(new SummarizingFeiYongChongDiOrFeiChongDiAdapter(this,m冲抵费用List));
            getTextView(R.id.txvFeiYongChongDi).setText(
                    getString(
                            CM01_LesseeCM.isEnableV5()?R.string.label_FeiYongChongDi2:R.string.label_FeiYongChongDi,
                            NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? detailsQueryBillLists.get(0).ChargeAgainstSum : "0") + TextUtils.getString(R.string.label_Money_unit)));
        }else{
            getView(R.id.layoutFeiYongChongDi).setVisibility(View.GONE);
        }
        if(!m非冲抵费用List.isEmpty()){
            getView(R.id.layoutFeiYongFeiChongDi).setVisibility(View.VISIBLE);
            getListView(R.id.lvFeiYongFeiChongDi).setAdapter(new SummarizingFeiYongChongDiOrFeiChongDiAdapter(this,m非冲抵费用List));
            getTextView(R.id.txvFeiYongFeiChongDi).setText(
                    getString(
                            CM01_LesseeCM.isEnableV5()?R.string.label_FeiYongFeiChongDi2:R.string.label_FeiYongFeiChongDi,
                            NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? detailsQueryBillLists.get(0).NoChargeAgainstSum : "0") + TextUtils.getString(R.string.label_Money_unit)));
        }else{
            getView(R.id.layoutFeiYongFeiChongDi).setVisibility(View.GONE);
        }

        //实收单
        LinearLayout layoutsishou = (LinearLayout)findViewById(R.id.layoutShiShou);
        // Payment rows come from tradeNoteLists. The header shows the first bill row's PaidMoney,
        // under a label chosen by isEnableV5().
        if(!tradeNoteLists.isEmpty()){
            layoutsishou.setVisibility(View.VISIBLE);
            ((ListView) findViewById(R.id.lvShiShou)).setAdapter(new SummarizingTradeNoteAdapter(this,tradeNoteLists));
            TextView tvShiShou = (TextView) findViewById(R.id.txvShiShou);
            tvShiShou.setText(
                    getString(
                    CM01_LesseeCM.isEnableV5()?R.string.label_shishou_v5:R.string.label_shishou,
                    NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? detailsQueryBillLists.get(0).PaidMoney : "0") + getString(R.string.label_Money_unit)));
        }else{
            layoutsishou.setVisibility(View.GONE);
        }

        //客户奖卡J
        LinearLayout jCashAwardCardsLayout = (LinearLayout)findViewById(R.id.layoutJiangKaJ);
        // J cards are a flat list. The header amount comes from the separate
        // cashAwardMoneySumLists array rather than from the card rows.
        if(!jCashAwardCardLists.isEmpty()){
            jCashAwardCardsLayout.setVisibility(View.VISIBLE);
            ((ListView) findViewById(R.id.lsvJiangKaJ)).setAdapter(new SummarizingJiangKaJAdapter(this,jCashAwardCardLists));
            TextView jCashAwardCardSum = (TextView) findViewById(R.id.txvJiangKaJ);
            jCashAwardCardSum.setText(getString(R.string.label_jiangka, NumberUtils.getPrice(cashAwardMoneySumLists.size() > 0 ? cashAwardMoneySumLists.get(0).CashAwardMoney : "0") + getString(R.string.label_Money_unit)));
        }else{
            jCashAwardCardsLayout.setVisibility(View.GONE);
        }

        //客户奖卡H
        LinearLayout hCashAwardCardsLayout = (LinearLayout)findViewById(R.id.layoutJiangKaH);
        if(!hCashAwardCardLists.isEmpty()) {
            // Groups the H cards by AwardCardName in two passes. The first pass maps each name to
            // the last item with that name: a later put replaces the value but keeps the key's
            // first position. The second pass files every item under that representative. For
            // items A1, B1, A2 (named A, B, A), the name map is {A→A2, B→B1}, and the groups are
            // A2→[A1, A2] then B1→[B1], in order of each name's first appearance. The group header
            // therefore shows the fields of one member of its own group.
            Map<SummarizingEntity.DetailsQueryCashAwardCardH,List<SummarizingEntity.DetailsQueryCashAwardCardH>> hCashAwardCardListMap = new LinkedHashMap<>();//注意，由于要用此排序，可以用LinkedMap
            Map<String,SummarizingEntity.DetailsQueryCashAwardCardH> hCashwardNameMap = new LinkedHashMap<>();
            for (SummarizingEntity.DetailsQueryCashAwardCardH item: hCashAwardCardLists) {
                hCashwardNameMap.put(item.AwardCardName,item);
            }
            for (SummarizingEntity.DetailsQueryCashAwardCardH item: hCashAwardCardLists) {
                String key = item.AwardCardName;
                // The lookup always uses the same representative object for a given name, so all
                // items sharing a name land in one list. A null AwardCardName forms its own group,
                // since LinkedHashMap accepts a null key.
                List<SummarizingEntity.DetailsQueryCashAwardCardH> items = hCashAwardCardListMap.get(hCashwardNameMap.get(key));
                if(items==null){
                    items = new ArrayList<>();
                }
                items.add(item);
                hCashAwardCardListMap.put(hCashwardNameMap.get(key), items);
            }
            hCashAwardCardsLayout.setVisibility(View.VISIBLE);
            ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.lsvJiangKaH);
            // Removes the default expand/collapse arrow on the group rows.
            expandableListView.setGroupIndicator(null);//不删，直接在xml中设置也可以
            expandableListView.setAdapter(new SummarizingJiangKaAdapter(this,hCashAwardCardListMap));
            // Returning true consumes the click, so the list never toggles a group; together with
            // the expand loop below, every group stays open.
            expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {//禁止自动折叠
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });
            // Children are display-only; the click is consumed with no action.
            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                    return true;//点击children不应该有响应
                }
            });
            // The name map has one entry per group, so indices 0 to size-1 cover every group
            // exactly once. This must follow setAdapter, because expandGroup acts on the groups
            // the adapter reports.
            for (int i = 0; i < hCashwardNameMap.size(); i++) {//把展开操作放在显示Adapter之后进行
                expandableListView.expandGroup(i);
            }
        }else{
            hCashAwardCardsLayout.setVisibility(View.GONE);
        }

        //客户奖卡K
        LinearLayout kCashAwardCardsLayout = (LinearLayout)findViewById(R.id.layoutJiangKaK);
        if(!kCashAwardCardLists.isEmpty()) {
            // Same two-pass grouping by AwardCardName as the H cards, applied to K cards and shown
            // with the K adapter.
            Map<SummarizingEntity.DetailsQueryCashAwardCardK,List<SummarizingEntity.DetailsQueryCashAwardCardK>> kCashAwardCardListMap = new LinkedHashMap<>();//注意，由于要用此排序，可以用LinkedMap
            Map<String,SummarizingEntity.DetailsQueryCashAwardCardK> kCashwardNameMap = new LinkedHashMap<>();
            for (SummarizingEntity.DetailsQueryCashAwardCardK item: kCashAwardCardLists) {
                kCashwardNameMap.put(item.AwardCardName,item);
            }
            for (SummarizingEntity.DetailsQueryCashAwardCardK item: kCashAwardCardLists) {
                String key = item.AwardCardName;
                List<SummarizingEntity.DetailsQueryCashAwardCardK> items = kCashAwardCardListMap.get(kCashwardNameMap.get(key));
                if(items==null){
                    items = new ArrayList<>();
                }
                items.add(item);
                kCashAwardCardListMap.put(kCashwardNameMap.get(key), items);
            }
            kCashAwardCardsLayout.setVisibility(View.VISIBLE);
            ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.lsvJiangKaK);
            expandableListView.setGroupIndicator(null);//不删，直接在xml中设置也可以
            expandableListView.setAdapter(new SummarizingJiangKaKAdapter(this,kCashAwardCardListMap));
            expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {//禁止自动折叠
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });
            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                    return true;//点击children不应该有响应
                }
            });
            // Expands every K group, after the adapter is set, for the same reason as the H loop.
            for (int i = 0; i < kCashwardNameMap.size(); i++) {//把展开操作放在显示Adapter之后进行
                expandableListView.expandGroup(i);
            }
        }else{
            kCashAwardCardsLayout.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.txvJieSuan)).setText(NumberUtils.getPrice(detailsQueryBillLists.size()>0?detailsQueryBillLists.get(0).CurrentArrears:"0") + getString(R.string.label_Money_unit));
        // The privilege amount is formatted first and then read back with obj2double to decide
        // visibility. A formatted zero hides llPrivilege, and any positive amount shows it; text
        // obj2double cannot read falls back to 0.0 and also hides it.
        String CurrentPrivilege = NumberUtils.getPrice(detailsQueryBillLists.size()>0?detailsQueryBillLists.get(0).Privilege:"0");
        getTextView(R.id.tvPrivilege).setText(CurrentPrivilege + getString(R.string.label_Money_unit));
        if(Utils.obj2double(CurrentPrivilege,0.0)>0.0) {
            getView(R.id.llPrivilege).setVisibility(View.VISIBLE);
            // Under V5, changes the text of the view that ViewUtils.getSiblingView returns at
            // offset -1 from tvPrivilege; the amount view itself keeps the value set above.
            if(CM01_LesseeCM.isEnableV5()){
                ((TextView)ViewUtils.getSiblingView(getTextView(R.id.tvPrivilege),-1)).setText(TextUtils.getString(R.string.s1359));
            }
        }else{
            getView(R.id.llPrivilege).setVisibility(View.GONE);
        }
    }

    /**
     * setContentView has to come before any findViewById. refreshOnline runs last, after the back,
     * title and print controls are set up; the print button is therefore active before any data
     * arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_summarizing_details);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btnRight).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.txvTitle)).setText(R.string.label_VehicleDetails);
        TextView btnPrint = (TextView) findViewById(R.id.btnPrint);
        // Print2ImageHelper sets the print button's caption before its listener is attached.
        Print2ImageHelper.autoSetPrintButtonText(btnPrint);
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrintClick();
            }
        });
        refreshOnline();
    }

    /**
     * The print button's only route into startPrint.
     */
    private void onPrintClick() {
        startPrint();
    }

    /**
     * Requests "VehicleCall.VSFAData.DataDetails" with a "datetime" parameter taken from the
     * "DateTime" intent extra, the same extra startPrint uses as the bill date. The reply is
     * parsed into SummarizingInfoDetail, and there are three outcomes. A null reply opens the
     * retry dialog. A reply flagged by isResultHadError shows its Message in an error box and
     * fills nothing. Any other reply runs initData on detail.Data and then initView; that order
     * matters because initView only reads the lists initData fills.
     */
    protected void refreshOnline() {
        new AsyncGetInterface<SummarizingInfoDetail>(this, "VehicleCall.VSFAData.DataDetails", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<SummarizingInfoDetail>() {
            @Override
            public void onAsyncGetInterfaceCompleted(SummarizingInfoDetail detail) {
                if (detail == null) {
                    showNetErrorDialog();
                    return;
                }

                if (!detail.isResultHadError()) {
                    initData(detail.Data);
                    initView();
                } else {
                    MessageUtils.showErrorMessageBox(mActivity, "", detail.Message, false);
                }
            }
        }, SummarizingInfoDetail.class).addRequestParams("datetime", getIntent().getStringExtra("DateTime")).setIsNeedSelfDismiss(true).execute();
    }
    /**
     * The dialog cannot be cancelled, so the user must choose. Retry sends a fresh request through
     * refreshOnline, and cancel finishes the activity. Because initData has not run on this path,
     * a retry does not add duplicate rows.
     */
    private void showNetErrorDialog() {
        new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.label_Net_error_info_message)
                .setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        refreshOnline();
                    }
                }).setNegativeButton(R.string.label_cancel, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                finish();
            }
        }).create().show();
    }
    /**
     * Passes each list field to the template, along with the vehicle number, the last-login
     * person's name as both maker and operator, the current time from VSfaInnerClock, and the
     * "DateTime" intent extra as the bill date.
     */
    private void startPrint() {
        SummarizingPrintTemplate template = new SummarizingPrintTemplate(this);
        template.setReturnGoodsLists(returnGoodsLists);
        template.setReturnTotalSumLists(returnTotalSumLists);
        template.setReturnTotalWeightLists(returnTotalWeightLists);
        template.setExchangeRecycleProducts(mExchangeRecycleProducts);
        template.setExchangeReturnProducts(mExchangeReturnProducts);
        template.setSalesGoodsLists(salesGoodsLists);
        template.setSalesTotalSumLists(salesTotalSumLists);
        template.setSalesTotalWeightLists(salesTotalWeightLists);
        template.setOrdersLists(ordersLists);
        template.setOrdersTotalSumLists(ordersTotalSumLists);
        template.setOrderTotalWeightLists(orderTotalWeightLists);
        template.setDeliveryGoodsLists(deliveryGoodsLists);
        template.setDeliveryTotalSumLists(deliveryTotalSumLists);
        template.setjCashAwardCardLists(jCashAwardCardLists);
        template.sethCashAwardCardLists(hCashAwardCardLists);
        template.setkCashAwardCardLists(kCashAwardCardLists);
        template.setReceivableLists(receivableLists);
        template.set冲抵费用List(m冲抵费用List);
        template.set非冲抵费用List(m非冲抵费用List);
        template.setTradeNoteLists(tradeNoteLists);
        template.setDetailsQueryBillLists(detailsQueryBillLists);
        template.setCashAwardMoneySumLists(cashAwardMoneySumLists);
        template.setVehicleNumber(vehicleNumber);
        template.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        template.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        template.setOptDateTime(VSfaInnerClock.getCurrentDate());
        template.setBillDateTime(getIntent().getStringExtra("DateTime"));
        // Privileges are passed only when positive, formatted with getPrice as on screen. A zero
        // or absent privilege leaves that setter uncalled; for example, delivery Privilege 0 means
        // setDeliveryPrivilege is never reached.
        double deliveryPrivilege = deliveryTotalSumLists.size()>0?deliveryTotalSumLists.get(0).Privilege:0;
        if(deliveryPrivilege>0){
            template.setDeliveryPrivilege(NumberUtils.getPrice(deliveryPrivilege));
        }
        double orderPrivilege = ordersTotalSumLists.size()>0?ordersTotalSumLists.get(0).Privilege:0;
        if(orderPrivilege>0){
            template.setOrderGoodPrivilege(NumberUtils.getPrice(orderPrivilege));
        }
        double salesPrivilege = salesTotalSumLists.size()>0?salesTotalSumLists.get(0).Privilege:0;
        if(salesPrivilege>0){
            template.setSalePrivilege(NumberUtils.getPrice(salesPrivilege));
        }
        // Hands over to the template with this activity, once every field above has been set.
        template.printNowAfterShowSelectPrintOrShareDialog(this);
    }

    /**
     * Rows for returned goods. It is an inner class so it can call the activity's getString. The
     * product-item layout it uses is shared with the order, sales, delivery and J-card adapters.
     */
    public class SummarizingSalesReturnAdapter extends BaseAdapterEx3<SummarizingEntity.ReturnGoods> {

        public SummarizingSalesReturnAdapter(Context context, List<SummarizingEntity.ReturnGoods> list) {
            super(context, R.layout.vehicle_summarizing_product_item, list);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull SummarizingEntity.ReturnGoods model) {
            //商品
            TextView txvProductName = holder.getTextView(R.id.txvProductName);
            // valueOfNoNull runs before the switch because switching on a null String throws
            // NullPointerException. Two ReturnTypeDesc literals add a bracketed label before the
            // product name; any other value shows the bare name.
            switch (TextUtils.valueOfNoNull(model.ReturnTypeDesc)){
                case "转为余货":
                    txvProductName.setText("("+ getString(R.string.label_Discounting_product)+")" + TextUtils.valueOfNoNull(model.ProductName));
                    break;
                case "转为余额":
                    txvProductName.setText("("+getString(R.string.label_Discounting_moeny)+")"+TextUtils.valueOfNoNull(model.ProductName));
                    break;
                default:
                    txvProductName.setText(TextUtils.valueOfNoNull(model.ProductName));
                    break;
            }
            TextView txvStockSatus = holder.getTextView(R.id.txvStockSatus);
            String stockSatus = TextUtils.valueOfNoNull(model.StockSatusName);
            // A blank status hides the badge. Four known status names set the badge background to
            // levels 1 to 4. Any other non-blank name still shows as text but leaves the
            // background level as it was.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(stockSatus)){
                txvStockSatus.setVisibility(View.GONE);
            }else {
                switch (stockSatus) {
                    case "正常":
                        txvStockSatus.getBackground().setLevel(1);
                        break;
                    case "残损":
                        txvStockSatus.getBackground().setLevel(2);
                        break;
                    case "临期":
                        txvStockSatus.getBackground().setLevel(3);
                        break;
                    case "过期":
                        txvStockSatus.getBackground().setLevel(4);
                        break;
                }
                txvStockSatus.setText(stockSatus);
                txvStockSatus.setVisibility(View.VISIBLE);
            }
            //数量
            TextView txvCount = holder.getTextView(R.id.txvProductCount);
            // CountText is shown as the server sent it; only null becomes "".
            txvCount.setText(TextUtils.valueOfNoNull(model.CountText));

            //金额
            holder.getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(model.ReturnMoney)+TextUtils.getString(R.string.label_Money_unit));

            //重量
            if(Utils.obj2double(model.Weight,0.0)>0.0) {
                // The weight row appears only when Weight reads above zero. For example, "2.5"
                // shows getPrice("2.5") followed by "KG"; zero or unreadable text hides the row.
                holder.getView(R.id.layoutWeight).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.txvWeight).setText(NumberUtils.getPrice(model.Weight) + "KG");
            }else{
                holder.getView(R.id.layoutWeight).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rows for ordered goods. A non-blank UseTypeDesc "X" with ProductName "Y" shows "(X)Y"; a
     * blank one shows just "Y".
     */
    public class SummarizingProductEntityAdapter extends BaseAdapterEx3<SummarizingEntity.DetailsQueryOrderGoods> {

        public SummarizingProductEntityAdapter(Context context,List<SummarizingEntity.DetailsQueryOrderGoods> outGoods) {
            super(context,R.layout.vehicle_summarizing_product_item,outGoods);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull SummarizingEntity.DetailsQueryOrderGoods model) {

            // Orders carry no stock status, so the badge is hidden on every row.
            holder.getTextView(R.id.txvStockSatus).setVisibility(View.GONE);
            //商品
            TextView txvProductName = holder.getTextView(R.id.txvProductName);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(model.UseTypeDesc)) {
                txvProductName.setText(TextUtils.valueOfNoNull(model.ProductName));
            } else {
                txvProductName.setText("(" + TextUtils.valueOfNoNull(model.UseTypeDesc) + ")" + TextUtils.valueOfNoNull(model.ProductName));
            }

            //数量
            holder.getTextView(R.id.txvProductCount).setText(TextUtils.valueOfNoNull(model.CountText));

            //金额
            holder.getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(model.SalesMoney)+TextUtils.getString(R.string.label_Money_unit));


            //重量
            if(Utils.obj2double(model.Weight,0.0)>0.0) {
                holder.getView(R.id.layoutWeight).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.txvWeight).setText(NumberUtils.getPrice(model.Weight) + "KG");
            }else{
                holder.getView(R.id.layoutWeight).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rows for both sales and delivery goods. They follow the returns row, except that the name
     * prefix comes from UseTypeDesc and the status switch accepts English names as well.
     */
    public class SummarizingSalesEntityAdapter extends BaseAdapterEx3<SummarizingEntity.DetailsQuerySales> {
        public SummarizingSalesEntityAdapter(Context context,List<SummarizingEntity.DetailsQuerySales> outGoods) {
            super(context,R.layout.vehicle_summarizing_product_item,outGoods);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull SummarizingEntity.DetailsQuerySales model) {

            // The badge is hidden here, then its final visibility is decided by the blank check
            // just below.
            holder.getTextView(R.id.txvStockSatus).setVisibility(View.GONE);
            //盘点状态
            TextView txvStockSatus = holder.getTextView(R.id.txvStockSatus);
            String stockSatus = TextUtils.valueOfNoNull(model.StockSatusName);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(stockSatus)){
                txvStockSatus.setVisibility(View.GONE);
            }else {
                // Each English status name shares a level with its Chinese counterpart; for
                // example, "Damaged" and its Chinese equivalent both select level 2.
                switch (stockSatus) {
                    case "Normal":
                    case "正常":
                        txvStockSatus.getBackground().setLevel(1);
                        break;
                    case "Damaged":
                    case "残损":
                        txvStockSatus.getBackground().setLevel(2);
                        break;
                    case "Period":
                    case "临期":
                        txvStockSatus.getBackground().setLevel(3);
                        break;
                    case "Dated":
                    case "过期":
                        txvStockSatus.getBackground().setLevel(4);
                        break;
                }
                txvStockSatus.setText(stockSatus);
                txvStockSatus.setVisibility(View.VISIBLE);
            }

            //商品
            TextView txvProductName = holder.getTextView(R.id.txvProductName);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(model.UseTypeDesc)) {
                txvProductName.setText(TextUtils.valueOfNoNull(model.ProductName));
            } else {
                txvProductName.setText("(" + TextUtils.valueOfNoNull(model.UseTypeDesc) + ")" + TextUtils.valueOfNoNull(model.ProductName));
            }

            //数量
            holder.getTextView(R.id.txvProductCount).setText(TextUtils.valueOfNoNull(model.CountText));

            //金额
            holder.getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(model.SalesMoney)+TextUtils.getString(R.string.label_Money_unit));


            //重量
            if(Utils.obj2double(model.Weight,0.0)>0.0) {
                holder.getView(R.id.layoutWeight).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.txvWeight).setText(NumberUtils.getPrice(model.Weight) + "KG");
            }else{
                holder.getView(R.id.layoutWeight).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static nested class, so it keeps no reference to the activity. It serves both exchange
     * lists. StockStatusEnum.initTextView styles the badge from the StockSatus code, and the badge
     * text is then replaced with StockSatusName.
     */
    public static class ExchangeProductAdapter extends BaseAdapterEx3<SummarizingEntity.ExchangeProduct> {

        public ExchangeProductAdapter(Context context, List<SummarizingEntity.ExchangeProduct> list) {
            super(context, R.layout.review_exchange_product_item, list);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull SummarizingEntity.ExchangeProduct item) {
            StockStatusEnum.initTextView(holder.getTextView(R.id.tvStockStatus), item.StockSatus);
            holder.getTextView(R.id.tvStockStatus).setText(item.StockSatusName);
            holder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(item.ProductName));
            holder.getTextView(R.id.txvCount).setText(TextUtils.valueOfNoNull(item.CountText));
        }
    }

    /**
     * Receivable rows in the two-column money layout: CashCategoryDesc followed by a full-width
     * colon, and TradeSum formatted with the money unit.
     */
    public static class SummarizingReceivableAdapter extends BaseAdapterEx3<SummarizingEntity.DetailsQueryReceivable> {
        public SummarizingReceivableAdapter(Context context, List<SummarizingEntity.DetailsQueryReceivable> list) {
            super(context, R.layout.vehicle_summarizing_money_item, list);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull SummarizingEntity.DetailsQueryReceivable item) {
            holder.getTextView(R.id.name).setText(TextUtils.valueOfNoNull(item.CashCategoryDesc)+"：");
            holder.getTextView(R.id.value).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(item.TradeSum))+TextUtils.getString(R.string.label_Money_unit));
        }
    }

    /**
     * Serves both fee lists with the same money layout, showing FeeTypeName and Paymoney.
     */
    public static class SummarizingFeiYongChongDiOrFeiChongDiAdapter extends BaseAdapterEx3<SummarizingEntity.FeeItem> {
        public SummarizingFeiYongChongDiOrFeiChongDiAdapter(Context context, List<SummarizingEntity.FeeItem> list) {
            super(context, R.layout.vehicle_summarizing_money_item, list);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull SummarizingEntity.FeeItem item) {
            holder.getTextView(R.id.name).setText(TextUtils.valueOfNoNull(item.FeeTypeName)+"：");
            holder.getTextView(R.id.value).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(item.Paymoney))+TextUtils.getString(R.string.label_Money_unit));
        }
    }

    /**
     * Payment rows showing CashTypeDesc and TradeSum. The unit text is read through the adapter's
     * mContext rather than the activity.
     */
    public static class SummarizingTradeNoteAdapter extends BaseAdapterEx3<SummarizingEntity.DetailsQueryTradeNote> {
        public SummarizingTradeNoteAdapter(Context context, List<SummarizingEntity.DetailsQueryTradeNote> list) {
            super(context, R.layout.vehicle_summarizing_money_item, list);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull SummarizingEntity.DetailsQueryTradeNote item) {
            holder.getTextView(R.id.name).setText(TextUtils.valueOfNoNull(item.CashTypeDesc)+"：");
            holder.getTextView(R.id.value).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(item.TradeSum))+mContext.getString(R.string.label_Money_unit));
        }
    }

    //兑换J
    public class SummarizingJiangKaJAdapter extends BaseAdapterEx3<SummarizingEntity.DetailsQueryCashAwardCardJ> {

        /**
         * J-card rows reuse the product-item layout and relabel its column captions to cash amount
         * and card number. Being an inner class lets it call the activity's getString.
         */
        public SummarizingJiangKaJAdapter(Context context, List<SummarizingEntity.DetailsQueryCashAwardCardJ> list) {
            super(context, R.layout.vehicle_summarizing_product_item, list);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull SummarizingEntity.DetailsQueryCashAwardCardJ detailsQueryCashAwardCardJ) {
            holder.getTextView(R.id.txvProductName).setText("("+getString(R.string.label_Exchange_crash)+")"+TextUtils.valueOfNoNull(detailsQueryCashAwardCardJ.AwardCardName));
            holder.getTextView(R.id.tvx_sell_TotalAmount).setText(R.string.label_Cash_amount);//回显为“金额”
            holder.getTextView(R.id.tvx_sell_Number).setText(R.string.label_Prize_card_number);//回显为"数量"
            // J cards have no stock status, so the badge is hidden on every row.
            holder.getTextView(R.id.txvStockSatus).setVisibility(View.GONE);//不回显为“空”
            //券种类型描述
            TextView Productusetype = holder.getTextView(R.id.txvProductusetype);
            // The card-type line is made visible or gone on every bind, so a recycled row never
            // keeps the previous card's state.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(TextUtils.valueOfNoNull(detailsQueryCashAwardCardJ.AwardCardTypeDesc))){
                Productusetype.setVisibility(View.GONE);
            }else{
                Productusetype.setVisibility(View.VISIBLE);
                Productusetype.setText(TextUtils.valueOfNoNull(detailsQueryCashAwardCardJ.AwardCardTypeDesc));
            }
            // The card count goes through NumberUtils.getInt, and the amount is TotalSum with the
            // money unit.
            holder.getTextView(R.id.txvProductCount).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(detailsQueryCashAwardCardJ.AwardCardNum)));
            holder.getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(detailsQueryCashAwardCardJ.TotalSum))+getString(R.string.label_Money_unit));

        }
    }
    //H (兑换 子)
    public class SummarizingJiangKaAdapter extends BaseExpandableListAdapterEx<SummarizingEntity.DetailsQueryCashAwardCardH, SummarizingEntity.DetailsQueryCashAwardCardH> {

        /**
         * Expandable adapter for H cards: each group key is the representative item chosen in
         * initView, and its children are all items with that name, in input order. It shares its
         * group and child layouts with the K adapter.
         */
        public SummarizingJiangKaAdapter(Context context, Map<SummarizingEntity.DetailsQueryCashAwardCardH,List<SummarizingEntity.DetailsQueryCashAwardCardH>> data) {
            super(context, R.layout.vehicle_hongchong_expand_list_group_item, R.layout.vehicle_hongchong_expand_list_child_item, data);
        }

        @Override
        public void getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent, SummarizingEntity.DetailsQueryCashAwardCardH child) {
            TextView txvTicketProductName = (TextView) convertView.findViewById(R.id.txvTicketProductName);
            TextView txvTicketCount = (TextView) convertView.findViewById(R.id.txvTicketCount);
            TextView txvTicketProductCount = (TextView)convertView.findViewById(R.id.txvProductCount);
            convertView.findViewById(R.id.txvPaySumTotal).setVisibility(View.GONE);//不显“实缴合计字样”
            convertView.findViewById(R.id.strTotalSum).setVisibility(View.GONE);//不显“实缴合计字样”
            //子项的商品
            txvTicketProductName.setText(TextUtils.valueOfNoNull(child.ProductName));
            //子项的商品数量
            txvTicketCount.setText(NumberUtils.getInt(TextUtils.valueOfNoNull(child.AwardCardNum)));
            txvTicketProductCount.setText(TextUtils.valueOfNoNull(child.Count));
        }

        @Override
        public void getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent, SummarizingEntity.DetailsQueryCashAwardCardH group) {
            convertView.findViewById(R.id.cuttingline).setVisibility(View.GONE);//隐藏多出的横线
            TextView txvTicketTypeName = (TextView) convertView.findViewById(R.id.txvTicketTypeName);
            txvTicketTypeName.setText(TextUtils.valueOfNoNull(group.AwardCardName));
            LinearLayout layoutDetail = (LinearLayout)convertView.findViewById(R.id.layoutDetail);
            TextView txvTicketType = (TextView)convertView.findViewById(R.id.txvTicketType);
            txvTicketType.setText(R.string.label_Exchange_product);
            txvTicketType.getBackground().setLevel(2);
            layoutDetail.setVisibility(View.GONE);
        }
    }

    //K
    public class SummarizingJiangKaKAdapter extends BaseExpandableListAdapterEx<SummarizingEntity.DetailsQueryCashAwardCardK, SummarizingEntity.DetailsQueryCashAwardCardK> {

        /**
         * Same layouts and grouping as the H adapter, but K children also show a paid total.
         */
        public SummarizingJiangKaKAdapter(Context context, Map<SummarizingEntity.DetailsQueryCashAwardCardK, List<SummarizingEntity.DetailsQueryCashAwardCardK>> data) {
            super(context, R.layout.vehicle_hongchong_expand_list_group_item, R.layout.vehicle_hongchong_expand_list_child_item, data);
        }

        @Override
        public void getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent, SummarizingEntity.DetailsQueryCashAwardCardK child) {
            TextView txvTicketProductName = (TextView) convertView.findViewById(R.id.txvTicketProductName);
            TextView txvTicketCount = (TextView) convertView.findViewById(R.id.txvTicketCount);
            TextView txvTicketProductCount = (TextView)convertView.findViewById(R.id.txvProductCount);
            TextView txvTicketPaySum = (TextView)convertView.findViewById(R.id.txvPaySumTotal);
            //子项的商品
            txvTicketProductName.setText(TextUtils.valueOfNoNull(child.ProductName));
            //子项的商品数量
            txvTicketCount.setText(NumberUtils.getInt(TextUtils.valueOfNoNull(child.AwardCardNum)));
            txvTicketProductCount.setText(TextUtils.valueOfNoNull(child.Count));
            //实缴合计
            txvTicketPaySum.setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(child.TotalSum))+getString(R.string.label_Money_unit));
        }

        @Override
        public void getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent, SummarizingEntity.DetailsQueryCashAwardCardK group) {
            convertView.findViewById(R.id.cuttingline).setVisibility(View.GONE);//隐藏多出的横线
            TextView txvTicketTypeName = (TextView) convertView.findViewById(R.id.txvTicketTypeName);
            txvTicketTypeName.setText(TextUtils.valueOfNoNull(group.AwardCardName));
            LinearLayout layoutDetail = (LinearLayout)convertView.findViewById(R.id.layoutDetail);
            TextView txvTicketType = (TextView)convertView.findViewById(R.id.txvTicketType);
            txvTicketType.setText(R.string.label_Add_money_for_product);
            txvTicketType.getBackground().setLevel(2);
            layoutDetail.setVisibility(View.GONE);
        }
    }
}
