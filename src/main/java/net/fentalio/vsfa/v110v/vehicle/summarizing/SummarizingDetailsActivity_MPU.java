/*
 * Shows one date's vehicle summary as native lists and prints it. onCreate sets up the title bar
 * and the print button. When a server flag is on, it also adds a tab that swaps the native details
 * for an embedded web page. It then calls refreshOnline, which requests the summary for the date
 * in the "DateTime" intent extra. On success, initData parses each JSON-string section of the
 * result into this activity's lists, and initView shows only the sections whose lists have rows.
 * startPrint hands the same lists to the print template, optionally with extra print data fetched
 * by onPrintClick_requestPrintData.
 */
package net.fentalio.vsfa.v110v.vehicle.summarizing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseExpandableListAdapterEx;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v007v.print.Print2ImageHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * The final lists below are the single store shared by initView (screen) and startPrint
 * (printing). Only initData writes to them, so both readers see the same parsed rows.
 */
public class SummarizingDetailsActivity_MPU extends VSfaBaseActivity {
    private WebLayout mWebLayout;
    /**
     * Each list is filled once per successful fetch by initData. The *TotalSum and *TotalWeight
     * lists hold summary rows, and code in this class reads only element 0 of them, falling back
     * to "0" or 0.0 when a list is empty.
     */
    private final List<SummarizingEntity_MPU.ReturnGoods> returnGoodsLists = new ArrayList<>();
    private final List<SummarizingEntity_MPU.ReturnTotalSum> returnTotalSumLists = new ArrayList<>();
    private final List<SummarizingEntity_MPU.ReturnTotalWeight> returnTotalWeightLists = new ArrayList<>();
    private final List<SummarizingEntity_MPU.CashAwardMoney> cashAwardMoneySumLists = new ArrayList<>();
    private final List<SummarizingEntity_MPU.DetailsQuerySales> salesGoodsLists = new ArrayList<>();
    private final List<SummarizingEntity_MPU.ExchangeProduct> mExchangeRecycleProducts = new ArrayList<>();
    private final List<SummarizingEntity_MPU.ExchangeProduct> mExchangeReturnProducts = new ArrayList<>();
    private final List<SummarizingEntity_MPU.DetailsQueryOrderGoods> ordersLists = new ArrayList<>();
    private final List<SummarizingEntity_MPU.DetailsQueryReceivable> receivableLists = new ArrayList<>();
    private final List<SummarizingEntity_MPU.DetailsQueryTradeNote> tradeNoteLists = new ArrayList<>();
    private final List<SummarizingEntity_MPU.DetailsQueryCashAwardCardJ> jCashAwardCardLists = new ArrayList<>();
    private final List<SummarizingEntity_MPU.DetailsQueryCashAwardCardH> hCashAwardCardLists = new ArrayList<>();
    private final List<SummarizingEntity_MPU.DetailsQueryCashAwardCardK> kCashAwardCardLists = new ArrayList<>();
    private final List<SummarizingEntity_MPU.OrderTotalSum> ordersTotalSumLists = new ArrayList<>();
    private final List<SummarizingEntity_MPU.OrderTotalWeight> orderTotalWeightLists = new ArrayList<>();
    private final List<SummarizingEntity_MPU.SalesTotalSum> salesTotalSumLists = new ArrayList<>();
    private final List<SummarizingEntity_MPU.SalesTotalWeight> salesTotalWeightLists = new ArrayList<>();
    private final List<SummarizingEntity_MPU.DetailsQueryBill> detailsQueryBillLists = new ArrayList<>();
    private final List<SummarizingEntity_MPU.DeliveryTotalSum>deliveryTotalSumLists = new ArrayList<>();
    private final List<SummarizingEntity_MPU.DetailsQuerySales>deliveryGoodsLists = new ArrayList<>();
    /**
     * m冲抵费用List and m非冲抵费用List share the FeeItem type and one adapter class. They are filled from
     * DetailsQueryChargeAgainstFinanceFee and DetailsQueryNoChargeAgainstFinanceFee respectively.
     */
    private final List<SummarizingEntity_MPU.FeeItem> m冲抵费用List = new ArrayList<>();
    private final List<SummarizingEntity_MPU.FeeItem> m非冲抵费用List = new ArrayList<>();
    //车牌号
    private String vehicleNumber="";
    
    /**
     * Parses a JSON array string into a list of the given element type and appends it to dist. The
     * Type is needed because generic element types are erased at runtime, so each caller builds it
     * with an anonymous TypeToken subclass.
     */
    public static <T> void addAllSafety(final List<T> dist, String json,
                                        @NonNull final Type type) throws JsonSyntaxException {
        // JsonSyntaxException is unchecked and is not caught anywhere in this class, so it would
        // leave initData and the request callback that called it.
        final List<T> src = JsonUtils.fromJson(json, type);
        // A null result or an empty list leaves dist as it was. Because this only appends and
        // nothing clears the lists, each call to initData adds to whatever earlier calls left.
        if (src != null && !src.isEmpty())
            dist.addAll(src);
    }
    
    /**
     * Turns one SummarizingInfoDetail into the activity's lists. Each section of the detail is
     * itself a JSON array string, parsed into its own typed list. Must run before initView, which
     * only reads these lists.
     */
    private void initData(SummarizingInfoDetail summarizingInfoDetail) {
        List<SummarizingEntity_MPU.VehicleNumber> vehicleNumberList = JsonUtils.fromJson(summarizingInfoDetail.VehicleNumber, new TypeToken<ArrayList<SummarizingEntity_MPU.VehicleNumber>>() {
        }.getType());
        // Only the first VehicleNumber row is used. An absent or empty array keeps the initial
        // empty string, and valueOfNoNull guards against a null field on that row.
        if (vehicleNumberList != null && !vehicleNumberList.isEmpty()) {
            vehicleNumber = TextUtils.valueOfNoNull(vehicleNumberList.get(0).VehicleNumber);
        }

        // Each call below maps one response section to one list. A section that is absent or
        // parses to nothing simply leaves its list empty, which later hides that section's layout
        // in initView.
        addAllSafety(cashAwardMoneySumLists, summarizingInfoDetail.CashAwardMoney, new TypeToken<ArrayList<SummarizingEntity_MPU.CashAwardMoney>>() {
        }.getType());
        addAllSafety(jCashAwardCardLists, summarizingInfoDetail.DetailsQueryCashAwardCardJ, new TypeToken<ArrayList<SummarizingEntity_MPU.DetailsQueryCashAwardCardJ>>() {
        }.getType());
        addAllSafety(hCashAwardCardLists, summarizingInfoDetail.DetailsQueryCashAwardCardH, new TypeToken<ArrayList<SummarizingEntity_MPU.DetailsQueryCashAwardCardH>>() {
        }.getType());
        addAllSafety(kCashAwardCardLists, summarizingInfoDetail.DetailsQueryCashAwardCardK, new TypeToken<ArrayList<SummarizingEntity_MPU.DetailsQueryCashAwardCardK>>() {
        }.getType());
        addAllSafety(tradeNoteLists, summarizingInfoDetail.DetailsQueryTradeNote, new TypeToken<ArrayList<SummarizingEntity_MPU.DetailsQueryTradeNote>>() {
        }.getType());
        addAllSafety(receivableLists, summarizingInfoDetail.DetailsQueryReceivable, new TypeToken<ArrayList<SummarizingEntity_MPU.DetailsQueryReceivable>>() {
        }.getType());
        addAllSafety(detailsQueryBillLists, summarizingInfoDetail.DetailsQueryBill, new TypeToken<ArrayList<SummarizingEntity_MPU.DetailsQueryBill>>() {
        }.getType());
        addAllSafety(returnGoodsLists, summarizingInfoDetail.DetailsQueryReturn, new TypeToken<ArrayList<SummarizingEntity_MPU.ReturnGoods>>() {
        }.getType());
        addAllSafety(mExchangeRecycleProducts, summarizingInfoDetail.DetailsQueryReplaceInDetail, new TypeToken<ArrayList<SummarizingEntity_MPU.ExchangeProduct>>() {
        }.getType());
        addAllSafety(mExchangeReturnProducts, summarizingInfoDetail.DetailsQueryReplaceOutDetail, new TypeToken<ArrayList<SummarizingEntity_MPU.ExchangeProduct>>() {
        }.getType());
        addAllSafety(returnTotalSumLists, summarizingInfoDetail.ReturnTotalSum, new TypeToken<ArrayList<SummarizingEntity_MPU.ReturnTotalSum>>() {
        }.getType());
        addAllSafety(returnTotalWeightLists, summarizingInfoDetail.ReturnTotalWeight, new TypeToken<ArrayList<SummarizingEntity_MPU.ReturnTotalWeight>>() {
        }.getType());
        addAllSafety(ordersLists, summarizingInfoDetail.DetailsQueryOrderGoods, new TypeToken<ArrayList<SummarizingEntity_MPU.DetailsQueryOrderGoods>>() {
        }.getType());
        addAllSafety(ordersTotalSumLists, summarizingInfoDetail.OrderTotalSum, new TypeToken<ArrayList<SummarizingEntity_MPU.OrderTotalSum>>() {
        }.getType());
        addAllSafety(orderTotalWeightLists, summarizingInfoDetail.OrderTotalWeight, new TypeToken<ArrayList<SummarizingEntity_MPU.OrderTotalWeight>>() {
        }.getType());
        // Sales rows and, further down, delivery rows are both parsed as DetailsQuerySales. This
        // is why both sections reuse SummarizingSalesEntityAdapter.
        addAllSafety(salesGoodsLists, summarizingInfoDetail.DetailsQuerySales, new TypeToken<ArrayList<SummarizingEntity_MPU.DetailsQuerySales>>() {
        }.getType());
        addAllSafety(salesTotalSumLists, summarizingInfoDetail.salesTotalSum, new TypeToken<ArrayList<SummarizingEntity_MPU.SalesTotalSum>>() {
        }.getType());
        addAllSafety(salesTotalWeightLists, summarizingInfoDetail.salesTotalWeight, new TypeToken<ArrayList<SummarizingEntity_MPU.SalesTotalWeight>>() {
        }.getType()); 
        addAllSafety(deliveryTotalSumLists, summarizingInfoDetail.DeliveryTotalSum, new TypeToken<ArrayList<SummarizingEntity_MPU.DeliveryTotalSum>>() {
        }.getType());
        // DetailsQueryDelivery goes into deliveryGoodsLists with the sales element type. The field
        // name and the element type differ on purpose here, so keep them in step with the adapter
        // used in initView.
        addAllSafety(deliveryGoodsLists, summarizingInfoDetail.DetailsQueryDelivery, new TypeToken<ArrayList<SummarizingEntity_MPU.DetailsQuerySales>>() {
        }.getType());
        addAllSafety(this.m冲抵费用List, summarizingInfoDetail.DetailsQueryChargeAgainstFinanceFee, new TypeToken<ArrayList<SummarizingEntity_MPU.FeeItem>>() {}.getType());
        addAllSafety(this.m非冲抵费用List, summarizingInfoDetail.DetailsQueryNoChargeAgainstFinanceFee, new TypeToken<ArrayList<SummarizingEntity_MPU.FeeItem>>() {}.getType());
    }
    
    /**
     * Binds every section of the detail layout from the lists filled by initData. Each block
     * follows the same rule: a non-empty list makes its layout visible, attaches an adapter and
     * fills the header text; an empty list sets the layout to GONE. It finishes with the
     * settlement line and the overall privilege line.
     */
    private void initView() {
        final LinearLayout layoutSalesReturn = findViewById(R.id.layoutSalesReturn);
        // The return section is driven by returnGoodsLists alone. Its header total comes from
        // returnTotalSumLists, so rows can show with a "0" total when the sum section is missing.
        if (!returnGoodsLists.isEmpty()) {
            layoutSalesReturn.setVisibility(View.VISIBLE);
            ListView lsvSalesReturn = findViewById(R.id.lsvSalesReturn);
            lsvSalesReturn.setAdapter(new SummarizingSalesReturnAdapter(this, returnGoodsLists));
            TextView txvSalesReturn = findViewById(R.id.txvSalesReturn);
            // The (Object) cast gives both ternary branches the type Object, so one
            // getPrice(Object) call formats either the numeric total or the "0" fallback. The
            // money unit string is appended after formatting.
            txvSalesReturn.setText(getString(R.string.label_SalesReturn, NumberUtils.getPrice(returnTotalSumLists.size() > 0 ? (Object)(returnTotalSumLists.get(0).ReturnTotalSum) : "0")+getString(R.string.label_Money_unit)));
            // Weight is appended only when a weight row exists and its value converts to more than
            // 0.0, with 0.0 as the conversion fallback. For example, TotalWeight 12.5 adds two
            // full-width spaces, the formatted weight label and "kg"; a weight of 0 adds nothing.
            if(returnTotalWeightLists.size() > 0) {
                if(Utils.obj2double(returnTotalWeightLists.get(0).TotalWeight, 0.0)>0.0) {
                    txvSalesReturn.append("　　");
                    txvSalesReturn.append(getString(R.string.label_TotalWeight, NumberUtils.getPrice(returnTotalWeightLists.get(0).TotalWeight)));
                    txvSalesReturn.append("kg");
                }
            }
        }else{
            layoutSalesReturn.setVisibility(View.GONE);
        }

        final LinearLayout layoutOrdergoods = findViewById(R.id.layoutOrdergoods);
        if (!ordersLists.isEmpty()) {
            layoutOrdergoods.setVisibility(View.VISIBLE);
            ListView lsvOrdergoods = findViewById(R.id.lsvOrdergoods);
            lsvOrdergoods.setAdapter(new SummarizingProductEntityAdapter(this, ordersLists));
            TextView txvOrdergoods = findViewById(R.id.txvOrdergoods);
            // Same header pattern as returns: the order total comes from element 0 of
            // ordersTotalSumLists, else "0", plus the money unit.
            txvOrdergoods.setText(getString(R.string.label_OrderGoods, NumberUtils.getPrice(ordersTotalSumLists.size() > 0 ? (Object)(ordersTotalSumLists.get(0).OrderTotalSum) : "0")+getString(R.string.label_Money_unit)));
            if(orderTotalWeightLists.size() > 0) {
                if(Utils.obj2double(orderTotalWeightLists.get(0).TotalWeight, 0.0)>0.0) {
                    txvOrdergoods.append("　　");
                    txvOrdergoods.append(getString(R.string.label_TotalWeight, NumberUtils.getPrice(orderTotalWeightLists.get(0).TotalWeight)));
                    txvOrdergoods.append("kg");
                }
            }
            
            // The privilege text is always set, but the view is shown only when element 0 exists
            // and its Privilege is above zero. A zero or negative privilege hides it.
            TextView txvOrdergoodsPrivilege = findViewById(R.id.txvOrdergoodsPrivilege);
            txvOrdergoodsPrivilege.setText(getString(R.string.label_Privilege, NumberUtils.getPrice(ordersTotalSumLists.size() > 0 ? (Object)(ordersTotalSumLists.get(0).Privilege) : "0")+getString(R.string.label_Money_unit)));
            if(ordersTotalSumLists.size() > 0 && ordersTotalSumLists.get(0).Privilege > 0) {
                txvOrdergoodsPrivilege.setVisibility(View.VISIBLE);
            }else{
                txvOrdergoodsPrivilege.setVisibility(View.GONE);
            }
        }else{
            layoutOrdergoods.setVisibility(View.GONE);
        }

        final LinearLayout layoutSales = findViewById(R.id.layoutSales);
        if (!salesGoodsLists.isEmpty()) {
            layoutSales.setVisibility(View.VISIBLE);
            // Sales rows bind through SummarizingSalesEntityAdapter. Header, weight and privilege
            // follow the same rules as the order section, using the sales total and weight rows.
            SummarizingSalesEntityAdapter salesadapter = new SummarizingSalesEntityAdapter(this, salesGoodsLists);
            ListView lvSales = findViewById(R.id.lvSales);
            lvSales.setAdapter(salesadapter);
            TextView txvSales = findViewById(R.id.txvSales);
            txvSales.setText(getString(R.string.label_Sales, NumberUtils.getPrice(salesTotalSumLists.size() > 0 ? (Object)(salesTotalSumLists.get(0).salesTotalSum) : "0")+getString(R.string.label_Money_unit)));
            if(salesTotalWeightLists.size() > 0) {
                if(Utils.obj2double(salesTotalWeightLists.get(0).TotalWeight, 0.0)>0.0){
                    txvSales.append("　　");
                    txvSales.append(getString(R.string.label_TotalWeight, NumberUtils.getPrice(salesTotalWeightLists.get(0).TotalWeight)));
                    txvSales.append("kg");
                }
            }

            TextView txvSalesPrivilege = findViewById(R.id.txvSalesPrivilege);
            txvSalesPrivilege.setText(getString(R.string.label_Privilege, NumberUtils.getPrice(salesTotalSumLists.size() > 0 ? (Object) (salesTotalSumLists.get(0).Privilege) : "0") + getString(R.string.label_Money_unit)));
            if(salesTotalSumLists.size() > 0 && salesTotalSumLists.get(0).Privilege > 0) {
                txvSalesPrivilege.setVisibility(View.VISIBLE);
            }else{
                txvSalesPrivilege.setVisibility(View.GONE);
            }
        }else{
            layoutSales.setVisibility(View.GONE);
        }
        
        // The two exchange sections have no header total. They only toggle visibility and bind
        // ExchangeProductAdapter over the recycle or return product list.
        final LinearLayout layoutExchangeRecycleProduct = findViewById(R.id.layoutExchangeRecycleProduct);
        if (!mExchangeRecycleProducts.isEmpty()) {
            layoutExchangeRecycleProduct.setVisibility(View.VISIBLE);
            ListView lvExchangeProduct = findViewById(R.id.lvExchangeRecycleProduct);
            lvExchangeProduct.setAdapter(new ExchangeProductAdapter(this, mExchangeRecycleProducts));
        } else {
            layoutExchangeRecycleProduct.setVisibility(View.GONE);
        }

        final LinearLayout layoutExchangeReturnProduct = findViewById(R.id.layoutExchangeReturnProduct);
        if (!mExchangeReturnProducts.isEmpty()) {
            layoutExchangeReturnProduct.setVisibility(View.VISIBLE);
            ListView lvExchangeProduct = findViewById(R.id.lvExchangeReturnProduct);
            lvExchangeProduct.setAdapter(new ExchangeProductAdapter(this, mExchangeReturnProducts));
        } else {
            layoutExchangeReturnProduct.setVisibility(View.GONE);
        }

        // The delivery section shows a total and a privilege line but no weight, even though it
        // uses the same adapter as sales.
        final LinearLayout layoutDelivery = findViewById(R.id.layoutDelivery);
        if (!deliveryGoodsLists.isEmpty()) {
            layoutDelivery.setVisibility(View.VISIBLE);
            SummarizingSalesEntityAdapter deliveryGoodsLists_adapter = new SummarizingSalesEntityAdapter(this, deliveryGoodsLists);
            ListView lvDelivery = findViewById(R.id.lvDelivery);
            lvDelivery.setAdapter(deliveryGoodsLists_adapter);
            TextView txvDelivery = findViewById(R.id.txvDelivery);
            txvDelivery.setText(getString(R.string.label_Delivery, NumberUtils.getPrice(deliveryTotalSumLists.size() > 0 ? (Object) (deliveryTotalSumLists.get(0).deliveryTotalSum) : "0") + getString(R.string.label_Money_unit)));
            TextView txvDeliveryPrivilege = findViewById(R.id.txvDeliveryPrivilege);
            txvDeliveryPrivilege.setText(getString(R.string.label_Privilege, NumberUtils.getPrice(deliveryTotalSumLists.size() > 0 ? (Object) (deliveryTotalSumLists.get(0).Privilege) : "0") + getString(R.string.label_Money_unit)));
            if (deliveryTotalSumLists.size() > 0 && deliveryTotalSumLists.get(0).Privilege > 0) {
                txvDeliveryPrivilege.setVisibility(View.VISIBLE);
            } else {
                txvDeliveryPrivilege.setVisibility(View.GONE);
            }
        } else {
            layoutDelivery.setVisibility(View.GONE);
        }
        
        // The receivable section's rows come from receivableLists, but its header figure is
        // ReceivableMoney from element 0 of detailsQueryBillLists, not a sum of the shown rows.
        final LinearLayout layoutYingShou = findViewById(R.id.layoutYingShou);
        if(!receivableLists.isEmpty()){
            layoutYingShou.setVisibility(View.VISIBLE);
            ListView lvYingShou = findViewById(R.id.lvYingShou);
            lvYingShou.setAdapter(new SummarizingReceivableAdapter(this, receivableLists));
            TextView txvYingShou = findViewById(R.id.txvYingShou);
            txvYingShou.setText(getString(R.string.label_yingshou, (NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? (Object)(detailsQueryBillLists.get(0).ReceivableMoney) : "0") + getString(R.string.label_Money_unit))));
        }else{
            layoutYingShou.setVisibility(View.GONE);
        }

        // Both fee sections use the base-activity helpers getView, getListView and getTextView
        // instead of findViewById. Their header amounts come from the bill row's ChargeAgainstSum
        // and NoChargeAgainstSum fields.
        if(!this.m冲抵费用List.isEmpty()) {
            getView(R.id.layoutFeiYongChongDi).setVisibility(View.VISIBLE);
            SummarizingFeiYongChongDiOrFeiChongDiAdapter adapter = new SummarizingFeiYongChongDiOrFeiChongDiAdapter(this, this.m冲抵费用List);
            getListView(R.id.lvFeiYongChongDi).setAdapter(adapter);
            // CM01_LesseeCM.isEnableV5() only chooses between two header string resources. The
            // formatted amount passed in is the same in both cases.
            getTextView(R.id.txvFeiYongChongDi).setText(getString(CM01_LesseeCM.isEnableV5() ? R.string.label_FeiYongChongDi2 : R.string.label_FeiYongChongDi, 
                    NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? (Object)(detailsQueryBillLists.get(0).ChargeAgainstSum) : "0") + TextUtils.getString(R.string.label_Money_unit)));
        }else{
            getView(R.id.layoutFeiYongChongDi).setVisibility(View.GONE);
        }

        if(!this.m非冲抵费用List.isEmpty()) {
            getView(R.id.layoutFeiYongFeiChongDi).setVisibility(View.VISIBLE);
            SummarizingFeiYongChongDiOrFeiChongDiAdapter adapter = new SummarizingFeiYongChongDiOrFeiChongDiAdapter(this, this.m非冲抵费用List);
            getListView(R.id.lvFeiYongFeiChongDi).setAdapter(adapter);
            getTextView(R.id.txvFeiYongFeiChongDi).setText(getString(CM01_LesseeCM.isEnableV5() ? R.string.label_FeiYongFeiChongDi2 : R.string.label_FeiYongFeiChongDi,
                    NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? (Object) (detailsQueryBillLists.get(0).NoChargeAgainstSum) : "0") + TextUtils.getString(R.string.label_Money_unit)));
        }else{
            getView(R.id.layoutFeiYongFeiChongDi).setVisibility(View.GONE);
        }
        
        final LinearLayout layoutShiShou = findViewById(R.id.layoutShiShou);
        if(!tradeNoteLists.isEmpty()){
            layoutShiShou.setVisibility(View.VISIBLE);
            ListView lvShiShou = findViewById(R.id.lvShiShou);
            lvShiShou.setAdapter(new SummarizingTradeNoteAdapter(this, tradeNoteLists));
            TextView txvShiShou = findViewById(R.id.txvShiShou);
            // The paid-money header again reads the bill row (PaidMoney). As in the fee sections,
            // the header label switches on isEnableV5.
            txvShiShou.setText(getString(CM01_LesseeCM.isEnableV5() ? R.string.label_shishou_v5 : R.string.label_shishou, (NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? (Object)(detailsQueryBillLists.get(0).PaidMoney) : "0") + getString(R.string.label_Money_unit))));
        }else{
            layoutShiShou.setVisibility(View.GONE);
        }

        final LinearLayout layoutJiangKaJ = findViewById(R.id.layoutJiangKaJ);
        if(!jCashAwardCardLists.isEmpty()){
            layoutJiangKaJ.setVisibility(View.VISIBLE);
            ListView lsvJiangKaJ = findViewById(R.id.lsvJiangKaJ);
            lsvJiangKaJ.setAdapter(new SummarizingJiangKaJAdapter(this, jCashAwardCardLists));
            TextView txvJiangKaJ = findViewById(R.id.txvJiangKaJ);
            // The J award card header total is CashAwardMoney from cashAwardMoneySumLists. The row
            // amounts come from each card's own getTotalSum.
            txvJiangKaJ.setText(getString(R.string.label_jiangka, (NumberUtils.getPrice(cashAwardMoneySumLists.size() > 0 ? (Object)(cashAwardMoneySumLists.get(0).CashAwardMoney) : "0") + getString(R.string.label_Money_unit))));
        }else{
            layoutJiangKaJ.setVisibility(View.GONE);
        }

        final LinearLayout layoutJiangKaH = findViewById(R.id.layoutJiangKaH);
        if(!hCashAwardCardLists.isEmpty()){
            // Groups the H award cards by AwardCardName for the expandable list. Each map key is
            // one representative entity per name, and its value is every entity carrying that
            // name, in list order. LinkedHashMap keeps the groups in first-seen name order.
            Map<SummarizingEntity_MPU.DetailsQueryCashAwardCardH, List<SummarizingEntity_MPU.DetailsQueryCashAwardCardH>> kCashAwardCardListMap = new LinkedHashMap<>();
            Map<String, SummarizingEntity_MPU.DetailsQueryCashAwardCardH> kCashAwardCardKeyMap = new LinkedHashMap<>();
            for(SummarizingEntity_MPU.DetailsQueryCashAwardCardH entity: hCashAwardCardLists){
                // For a repeated name, put overwrites the value, so the last entity with that name
                // becomes its representative. The key position stays where the name first
                // appeared.
                kCashAwardCardKeyMap.put(entity.AwardCardName, entity);
            }
            for(SummarizingEntity_MPU.DetailsQueryCashAwardCardH entity: hCashAwardCardLists){
                String awardName = entity.AwardCardName;
                // Looking up through kCashAwardCardKeyMap returns the same representative object
                // for every entity of a name, so all of them collect into one list. For example,
                // A1("x"), B("y"), A2("x") gives key map x→A2, y→B and groups A2→[A1, A2], B→[B],
                // in that order.
                List<SummarizingEntity_MPU.DetailsQueryCashAwardCardH> kCashAwardCardList = kCashAwardCardListMap.get(kCashAwardCardKeyMap.get(awardName));
                if(kCashAwardCardList == null){
                    kCashAwardCardList = new ArrayList<>();
                }
                kCashAwardCardList.add(entity);
                kCashAwardCardListMap.put(kCashAwardCardKeyMap.get(awardName), kCashAwardCardList);
            }
            layoutJiangKaH.setVisibility(View.VISIBLE);
            ExpandableListView expListView_ = findViewById(R.id.lsvJiangKaH);
            // A null group indicator removes the default expand or collapse arrow from each group
            // row.
            expListView_.setGroupIndicator(null);
            SummarizingJiangKaAdapter kAdapter = new SummarizingJiangKaAdapter(this, kCashAwardCardListMap);
            expListView_.setAdapter(kAdapter);
            // Returning true marks the click as handled, so ExpandableListView skips its default
            // collapse or expand. Together with the loop below, this keeps every group permanently
            // open; child clicks are likewise consumed with no action.
            expListView_.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });
            expListView_.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View footerView, int groupPosition, int childPosition, long id) {
                    return true;
                }
            });
            // The number of distinct names equals the number of groups built above, so this
            // expands each group index from 0 to size−1.
            for (int i = 0; i < kCashAwardCardKeyMap.size(); i++) {
                expListView_.expandGroup(i);
            }
        }else{
            layoutJiangKaH.setVisibility(View.GONE);
        }

        final LinearLayout layoutJiangKaK = findViewById(R.id.layoutJiangKaK);
        if(!kCashAwardCardLists.isEmpty()){
            // The K award cards are grouped exactly like the H cards above: the last entity per
            // AwardCardName is the representative key and all same-name entities form its
            // children. They are bound with SummarizingJiangKaKAdapter instead.
            Map<SummarizingEntity_MPU.DetailsQueryCashAwardCardK, List<SummarizingEntity_MPU.DetailsQueryCashAwardCardK>> kCashAwardCardListMap = new LinkedHashMap<>();
            Map<String, SummarizingEntity_MPU.DetailsQueryCashAwardCardK> kCashAwardCardKeyMap = new LinkedHashMap<>();
            for(SummarizingEntity_MPU.DetailsQueryCashAwardCardK entity: kCashAwardCardLists){
                kCashAwardCardKeyMap.put(entity.AwardCardName, entity);
            }
            for(SummarizingEntity_MPU.DetailsQueryCashAwardCardK entity: kCashAwardCardLists){
                String awardName = entity.AwardCardName;
                List<SummarizingEntity_MPU.DetailsQueryCashAwardCardK> kCashAwardCardList = kCashAwardCardListMap.get(kCashAwardCardKeyMap.get(awardName));
                if(kCashAwardCardList == null){
                    kCashAwardCardList = new ArrayList<>();
                }
                kCashAwardCardList.add(entity);
                kCashAwardCardListMap.put(kCashAwardCardKeyMap.get(awardName), kCashAwardCardList);
            }
            layoutJiangKaK.setVisibility(View.VISIBLE);
            ExpandableListView expListView_ = findViewById(R.id.lsvJiangKaK);
            expListView_.setGroupIndicator(null);
            SummarizingJiangKaKAdapter kAdapter = new SummarizingJiangKaKAdapter(this, kCashAwardCardListMap);
            expListView_.setAdapter(kAdapter);
            expListView_.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });
            expListView_.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View footerView, int groupPosition, int childPosition, long id) {
                    return true;
                }
            });
            for (int i = 0; i < kCashAwardCardKeyMap.size(); i++) {
                expListView_.expandGroup(i);
            }
        }else{
            layoutJiangKaK.setVisibility(View.GONE);
        }

        // CurrentArrears from the bill row, or "0" when there is none, is converted to a double
        // with 0.0 as the conversion fallback. Its sign then picks the settlement label.
        double currentArrears = Utils.obj2double(detailsQueryBillLists.size() > 0 ? (Object)(detailsQueryBillLists.get(0).CurrentArrears) : "0", 0.0);
        // A value at or below zero uses the arrearage label and shows the negated amount. For
        // example, −12.5 displays as 12.5. A positive value such as 30 uses the balance label and
        // shows 30 as is.
        if (currentArrears <= 0) {
            ((TextView) findViewById(R.id.tvSettlement)).setText(VSfaI18N.getGlobalReplacedString(R.string.label_the_customer_arrearage));
            ((TextView) findViewById(R.id.txvJieSuan)).setText(NumberUtils.getPrice((Object) (currentArrears * (-1))) + getString(R.string.label_Money_unit));
        } else {
            ((TextView) findViewById(R.id.tvSettlement)).setText(VSfaI18N.getGlobalReplacedString(R.string.label_the_customer_balance));
            ((TextView) findViewById(R.id.txvJieSuan)).setText(NumberUtils.getPrice((Object) currentArrears) + getString(R.string.label_Money_unit));
        }

        // The overall privilege is formatted once and reused. The visibility test below converts
        // that formatted string back to a double, so it checks the displayed value rather than the
        // raw field.
        String pricePrivilege = NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? (Object)(detailsQueryBillLists.get(0).Privilege) : "0");
        getTextView(R.id.tvPrivilege).setText(pricePrivilege + getString(R.string.label_Money_unit));
        if(Utils.obj2double(pricePrivilege, 0.0) != 0.0) {
            getView(R.id.llPrivilege).setVisibility(View.VISIBLE);
            if(CM01_LesseeCM.isEnableV5()){
                // In V5 mode the view just before tvPrivilege among its siblings (offset −1) gets
                // the R.string.s1359 text. This relies on that sibling being a TextView in the
                // layout.
                TextView tvPrivilegeSummary = (TextView) ViewUtils.getSiblingView(getTextView(R.id.tvPrivilege), -1);
                tvPrivilegeSummary.setText(TextUtils.getString(R.string.s1359));
            }
        }else {
            getView(R.id.llPrivilege).setVisibility(View.GONE);
        }
    }
    
    
    /**
     * Sets up the static chrome first, then the optional web tab, then starts the network fetch.
     * Because the section views are filled only in the fetch callback, the detail lists stay
     * unbound until data arrives.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_summarizing_details);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        findViewById(R.id.btnRight).setVisibility(View.GONE);
        TextView txvTitle = findViewById(R.id.txvTitle);
        txvTitle.setText(R.string.label_VehicleDetails);

        final TextView tvPrint = findViewById(R.id.btnPrint);
        // Print2ImageHelper chooses the print button's label. The click handler always goes
        // through onPrintClick, which decides between direct printing and a choice dialog.
        Print2ImageHelper.autoSetPrintButtonText(tvPrint);
        tvPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onPrintClick();
            }
        });

        // The web tab must be wired before refreshOnline, so the radio group listener exists even
        // while the summary request is still running.
        onCreate_InitWebView();
        
        refreshOnline();
    }

    /**
     * Does nothing unless the EnableCustomerSummaryAnalysis boolean is true; the second and main
     * server sources are consulted in the order the helper's name gives, with false as the
     * default. When it is enabled, the top line and radio group appear and switching buttons
     * toggles between the native detail layout and the web view.
     */
    private void onCreate_InitWebView() {
        if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableCustomerSummaryAnalysis", false)) {
            getView(R.id.topLine).setVisibility(View.VISIBLE);
            getRadioGroup(R.id.radioGroup1).setVisibility(View.VISIBLE);
            getRadioGroup(R.id.radioGroup1).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // button1 shows the native details and hides the web layout only if it has
                    // already been inflated. mWebLayout stays null until the first switch to
                    // button2.
                    if (checkedId ==  R.id.button1) {
                        getView(R.id.layout_Detail).setVisibility(View.VISIBLE);
                        if(mWebLayout!=null){
                            mWebLayout.setVisibility(View.GONE);
                        }
                    }else if (checkedId == R.id.button2) {
                        getView(R.id.layout_Detail).setVisibility(View.GONE);
                        // A null mWebLayout doubles as the "not inflated yet" marker. The ViewStub
                        // is inflated at most once; later switches only change visibility.
                        if(mWebLayout==null){
                            final ViewStub viewStub = (ViewStub) findViewById(R.id.layoutWeb);
                            // The second lambda parameter is the inflated view despite its name.
                            // The listener must be registered before setVisibility, because that
                            // call triggers the inflation and fires the listener.
                            viewStub.setOnInflateListener((stubView, inflatedId) -> {
                                mWebLayout = (WebLayout) inflatedId.findViewById(R.id.webLayout);
                                // The launch URL is the service URL for the summary analysis page
                                // with the same "DateTime" extra appended as a "&date=" parameter.
                                // After init, loadDefaultUrlOnce loads the page.
                                new WebLayoutConfig(SummarizingDetailsActivity_MPU.this, mWebLayout)
                                    .setLaunchUrl(ServerConfig.getWebServiceUrl("/H5/Module/CustomerSummaryAnalysis/CustomerSummaryAnalysis.dist/#/", null ) + "&date=" + SummarizingDetailsActivity_MPU.this.getIntent().getStringExtra("DateTime"))
                                    .init();
                                mWebLayout.loadDefaultUrlOnce();
                            });
                            viewStub.setVisibility(View.VISIBLE);
                        }else{
                            mWebLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * 打印按钮的点击事件
     */
    private void onPrintClick() {
        // Unless one of the two JMLMP build flags is set, printing starts immediately with no
        // extra print data. startPrint must therefore accept null.
        if(!BuildConfig.IS_DEV_FOR_JMLMP && !BuildConfig.IS_DEV_FOR_JMLMP_JXS){
            startPrint(null);
            return;
        }
        // JMLMP builds offer two choices by key. "0" prints the normal details without extra data;
        // "1" first fetches grouped print data from the server and then prints with it.
        MessageUtils.showSingleChoiceListDialog(this, Arrays.asList(
                new KeyValueEntity("0", TextUtils.getString(R.string.info_print_detail)),
                new KeyValueEntity("1", TextUtils.getString(R.string.info_print_pingxiang))
        ), entity -> {
            // A null selection prints nothing. Any key other than "0" or "1" also matches no case
            // and does nothing.
            if(entity == null)
                return;
            switch (entity.getKey()){
                case "0":
                    startPrint(null);
                    break;
                case "1":
                    // startPrint is passed as the callback, so printing happens only after the
                    // request succeeds. On failure the error dialog is shown and nothing prints.
                    onPrintClick_requestPrintData(this::startPrint);
                    break;
            }
        });
    }
    /**
     * The response shape of the print-data action. Its Data is handed unchanged to startPrint,
     * which passes it to the template's setPrintDataGroupByBelongKey.
     */
    public static class ApiResponseForPrintData extends AsyncBaseEntity<ApiResponseForPrintData.Data>{
        /**
         * Data holds one list per section. The replace-in and replace-out sections share
         * DetailsQueryReplaceDetail, and K award cards reuse H's fields plus a total.
         */
        public static class Data {
            public List<DetailsQueryReturn> DetailsQueryReturn;
            public List<DetailsQueryReplaceDetail> DetailsQueryReplaceOutDetail;
            public List<DetailsQueryReplaceDetail> DetailsQueryReplaceInDetail;
            public List<DetailsQueryOrderGoods> DetailsQueryOrderGoods;
            public List<DetailsQuerySalesPrintInfo> DetailsQuerySales;
            public List<DetailsQueryCashAwardCardH> DetailsQueryCashAwardCardH;
            public List<DetailsQueryCashAwardCardK> DetailsQueryCashAwardCardK;
        }
        /**
         * A returned item line for printing. All values, including Count, Price and Amount, are
         * kept as strings, as the server sends them.
         */
        public static class DetailsQueryReturn {
            /**
             * 退货类型
             */
            public String ReturnTypeKey;
            /**
             * 退货类型描述
             */
            public String ReturnTypeDesc;
            /**
             * 产品归属
             */
            public String ProductBelongKey;
            /**
             * 数量
             */
            public String Count;
            /**
             * 单价
             */
            public String Price;
            /**
             * 总金额
             */
            public String Amount;
            /**
             * 单位
             */
            public String UnitName;
            
        }
        /**
         * A sales line for printing. Unlike the order lines, its UseTypeKey is an ordinary field,
         * so it can vary per row.
         */
        public static class DetailsQuerySalesPrintInfo {
            public String UseTypeKey;
            public String ProductBelongKey;
            public String Count;
            public String Price;
            public String Amount;
            public String UnitName;
        }
        public static class DetailsQueryReplaceDetail {
            public String ProductBelongKey;
            public String Count;
            public String Price;
            public String Amount;
            public String UnitName;
        }
        public static class DetailsQueryOrderGoods {
            /**
             * UseTypeKey is a final field fixed at "06" on every order line. Unlike the sales
             * lines, each order line carries the same use-type key whatever the payload contains.
             */
            public final String UseTypeKey="06";
            public String ProductBelongKey;
            public String Count;
            public String Price;
            public String Amount;
            public String UnitName;
        }
        public static class DetailsQueryCashAwardCardH {
            public String UnitName;
            public String AwardCardName;
            public String ProductNum;
            public String AwardCardNum;
        }
        /**
         * Same fields as the H award card plus a numeric TotalSum. A K instance can therefore be
         * used wherever the H shape is expected.
         */
        public static class DetailsQueryCashAwardCardK extends DetailsQueryCashAwardCardH{
            public double TotalSum;
        }
    }
    /**
     * Requests the grouped print data for the current "DateTime" extra and passes response.Data to
     * printAction. Errors show a message box with the exception's message and never reach
     * printAction.
     */
    private void onPrintClick_requestPrintData(final Runnable1<ApiResponseForPrintData.Data> printAction) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponseForPrintData>().setActionName("VehicleCall.VSFAData.DataDetails_MPU_JMLMP_Print")
                .addRequestParams("datetime", getIntent().getStringExtra("DateTime"))
                .setOnError(exception -> MessageUtils.showErrorMessageBox(SummarizingDetailsActivity_MPU.this.getContext(), "", exception.getMessage(), false))
                .setOnSuccess(apiResponse -> printAction.run(apiResponse.Data))
                .requestAsyncWithDialog(SummarizingDetailsActivity_MPU.this, ApiResponseForPrintData.class);
    }
    
    /**
     * Fetches the summary for the "DateTime" extra and hands it to initData and then initView, in
     * that order, because initView only reads the lists that initData fills.
     */
    protected void refreshOnline() {
        new AsyncGetInterface<SummarizingInfoDetail>(this,"VehicleCall.VSFAData.DataDetails_MPU",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<SummarizingInfoDetail>() {
            
            @Override
            public void onAsyncGetInterfaceCompleted(SummarizingInfoDetail result) {
                // A null result is treated as a network failure and opens the retry dialog. In
                // that case initData never ran, so a retry does not add rows twice.
                if(result == null){
                    showNetErrorDialog();
                    return;
                }
                // When the result reports an error, the server's Message is shown and the lists
                // and views are left untouched.
                if (!result.isResultHadError()) {
                    initData(result.Data);
                    initView();
                } else {
                    MessageUtils.showErrorMessageBox(mActivity, "", result.Message, false);
                }
            }
        },SummarizingInfoDetail.class).addRequestParams("datetime", getIntent().getStringExtra("DateTime")).setIsNeedSelfDismiss(true).execute();
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one of the two buttons. "Again" calls
     * refreshOnline, which may open this dialog again; "cancel" finishes the activity.
     */
    private void showNetErrorDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.label_Net_error_info_message)
                .setPositiveButton(R.string.label_again,  new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        refreshOnline();
                    }
                })
                .setNegativeButton(R.string.label_cancel,  new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create().show();
    }
    
    /**
     * Binds one returned product per row on the shared product-item layout. It is an inner class
     * so it can use the activity's getString.
     */
    public class SummarizingSalesReturnAdapter extends BaseAdapterEx3<SummarizingEntity_MPU.ReturnGoods> {

        public SummarizingSalesReturnAdapter(final Context context, final List<SummarizingEntity_MPU.ReturnGoods> itemList) {
            super(context, R.layout.vehicle_summarizing_product_item, itemList);
        }

        @Override
        public void convertView(@NonNull final ViewHolder holder,@NonNull final SummarizingEntity_MPU.ReturnGoods itemData) {
            // The row number is the adapter position plus one, so the first row shows 1.
            holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(holder.position + 1));
            final TextView tvProductName = holder.getTextView(R.id.txvProductName);
            // Two specific ReturnTypeDesc values, "转为余货" and "转为余额", add a parenthesised label
            // before the product name. Any other value, including null (read as empty), shows the
            // bare name.
            switch (TextUtils.valueOfNoNull(itemData.ReturnTypeDesc)){
                case "转为余货":
                    tvProductName.setText("("+getString(R.string.label_Discounting_product) +")"+ TextUtils.valueOfNoNull(itemData.ProductName));
                    break;
                case "转为余额":
                    tvProductName.setText("("+getString(R.string.label_Discounting_moeny)+")"+ TextUtils.valueOfNoNull(itemData.ProductName));
                    break;
                default:
                    tvProductName.setText(TextUtils.valueOfNoNull(itemData.ProductName));
                    break;
            }

            final TextView tvStockStatus = holder.getTextView(R.id.txvStockSatus);
            String reason = TextUtils.valueOfNoNull(itemData.StockStatusName);
            // A blank status hides the badge. A non-blank one is always shown with its text, and
            // the four known labels set background levels 1 to 4.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(reason)) {
                tvStockStatus.setVisibility(View.GONE);
            } else {
                // A non-blank label that matches none of the cases leaves the background
                // drawable's level unchanged, while its text is still displayed.
                switch (reason) {
                    case "正常":
                        tvStockStatus.getBackground().setLevel(1);
                        break;
                    case "残损":
                        tvStockStatus.getBackground().setLevel(2);
                        break;
                    case "临期":
                        tvStockStatus.getBackground().setLevel(3);
                        break;
                    case "过期":
                        tvStockStatus.getBackground().setLevel(4);
                        break;
                }

                tvStockStatus.setText(reason);
                tvStockStatus.setVisibility(View.VISIBLE);
            }

            holder.getTextView(R.id.txvProductCount).setText(TextUtils.valueOfNoNull(itemData.CountText));
            // The amount is ReturnMoney formatted with the money unit appended.
            holder.getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice((Object) itemData.ReturnMoney) + TextUtils.getString(R.string.label_Money_unit));
            // The weight row appears only when Weight converts to more than 0.0. It is formatted
            // and suffixed with "KG"; otherwise the row is hidden.
            if(Utils.obj2double(itemData.Weight, 0.0) > 0.0){
                holder.getView(R.id.layoutWeight).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.txvWeight).setText(NumberUtils.getPrice(itemData.Weight)+"KG");
            }else{
                holder.getView(R.id.layoutWeight).setVisibility(View.GONE);
            }
        }
    }
    
    
    /**
     * Binds order lines on the same product-item layout as returns. Order rows never show a
     * stock-status badge.
     */
    public class SummarizingProductEntityAdapter
            extends BaseAdapterEx3<SummarizingEntity_MPU.DetailsQueryOrderGoods> {
        public SummarizingProductEntityAdapter(final Context context, final List<SummarizingEntity_MPU.DetailsQueryOrderGoods> itemList) {
            super(context, R.layout.vehicle_summarizing_product_item, itemList);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull final SummarizingEntity_MPU.DetailsQueryOrderGoods itemData) {
            holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(holder.position + 1));
            holder.getTextView(R.id.txvStockSatus).setVisibility(View.GONE);

            final TextView tvProductName = holder.getTextView(R.id.txvProductName);
            // A non-blank UseTypeDesc prefixes the name in parentheses. For example, UseTypeDesc
            // "X" and product "Y" render "(X)Y"; a blank one shows "Y" alone.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(itemData.UseTypeDesc))
                tvProductName.setText(TextUtils.valueOfNoNull(itemData.ProductName));
            else
                tvProductName.setText("(" + TextUtils.valueOfNoNull(itemData.UseTypeDesc) + ")" + TextUtils.valueOfNoNull(itemData.ProductName));

            holder.getTextView(R.id.txvProductCount).setText(TextUtils.valueOfNoNull(itemData.CountText));
            final TextView tvTotalAmount = holder.getTextView(R.id.txvTotalAmount);
            tvTotalAmount.setText(NumberUtils.getPrice((Object) itemData.SalesMoney) + TextUtils.getString(R.string.label_Money_unit));
            if(Utils.obj2double(itemData.Weight, 0.0) > 0.0){
                holder.getView(R.id.layoutWeight).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.txvWeight).setText(NumberUtils.getPrice(itemData.Weight)+"KG");
            }else{
                holder.getView(R.id.layoutWeight).setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Used for both the sales and the delivery sections, since both lists hold DetailsQuerySales
     * rows.
     */
    public class SummarizingSalesEntityAdapter
            extends BaseAdapterEx3<SummarizingEntity_MPU.DetailsQuerySales> {
        public SummarizingSalesEntityAdapter(final Context context, final List<SummarizingEntity_MPU.DetailsQuerySales> itemList) {
            super(context, R.layout.vehicle_summarizing_product_item, itemList);
        }
        
        @Override
         public void convertView(@NonNull ViewHolder holder, @NonNull final SummarizingEntity_MPU.DetailsQuerySales itemData) {
            holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(holder.position + 1));
            holder.getTextView(R.id.txvStockSatus).setVisibility(View.GONE);
            
            // The badge is hidden just above, then shown again here when StockStatusName is
            // non-blank. The final visibility depends only on this status check.
            final TextView tvStockStatus = holder.getTextView(R.id.txvStockSatus);
            String reason = TextUtils.valueOfNoNull(itemData.StockStatusName);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(reason)) {
                tvStockStatus.setVisibility(View.GONE);
            }else{
                // Each level accepts either an English or a Chinese label: "Normal"/"正常" maps to
                // 1, "Damaged"/"残损" to 2, "Period"/"临期" to 3 and "Dated"/"过期" to 4. Other labels
                // keep the current level.
                switch (reason) {
                    case "Normal":
                    case "正常":
                        tvStockStatus.getBackground().setLevel(1);
                        break;
                    case "Damaged":
                    case "残损":
                        tvStockStatus.getBackground().setLevel(2);
                        break;
                    case "Period":
                    case "临期":
                        tvStockStatus.getBackground().setLevel(3);
                        break;
                    case "Dated":
                    case "过期":
                        tvStockStatus.getBackground().setLevel(4);
                        break;
                }
                tvStockStatus.setText(reason);
                tvStockStatus.setVisibility(View.VISIBLE);
            }

            final TextView tvProductName = holder.getTextView(R.id.txvProductName);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(itemData.UseTypeDesc))
                tvProductName.setText(TextUtils.valueOfNoNull(itemData.ProductName));
            else
                tvProductName.setText("(" + TextUtils.valueOfNoNull(itemData.UseTypeDesc) + ")" + TextUtils.valueOfNoNull(itemData.ProductName));
            
            holder.getTextView(R.id.txvProductCount).setText(TextUtils.valueOfNoNull(itemData.CountText));
            final TextView tvTotalAmount = holder.getTextView(R.id.txvTotalAmount);
            tvTotalAmount.setText(NumberUtils.getPrice((Object) itemData.SalesMoney) + TextUtils.getString(R.string.label_Money_unit));
            if(Utils.obj2double(itemData.Weight, 0.0) > 0.0){
                holder.getView(R.id.layoutWeight).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.txvWeight).setText(NumberUtils.getPrice(itemData.Weight)+"KG");
            }else{
                holder.getView(R.id.layoutWeight).setVisibility(View.GONE);
            }
        }
    }

    /**
     * A static adapter for the exchange recycle and return lists. It uses its own
     * review_exchange_product_item layout, so its view ids differ from the summary item layout.
     */
    public static class ExchangeProductAdapter
            extends BaseAdapterEx3<SummarizingEntity_MPU.ExchangeProduct> {

        public ExchangeProductAdapter(final Context context, final List<SummarizingEntity_MPU.ExchangeProduct> itemList) {
            super(context, R.layout.review_exchange_product_item, itemList);
        }

        @Override
        public void convertView(@NonNull final ViewHolder holder, @NonNull final SummarizingEntity_MPU.ExchangeProduct itemData) {
            // setText runs after initTextView, so the badge always shows StockStatusName from the
            // data, whatever text the status code would otherwise give it.
            StockStatusEnum.initTextView(holder.getTextView(R.id.tvStockStatus), itemData.StockStatus);
            holder.getTextView(R.id.tvStockStatus).setText(itemData.StockStatusName);
            holder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(itemData.ProductName));
            holder.getTextView(R.id.txvCount).setText(TextUtils.valueOfNoNull(itemData.CountText));
        }
    }

    /**
     * Binds one receivable line on the two-column money item layout: category name on the left,
     * amount on the right.
     */
    public static class SummarizingReceivableAdapter extends BaseAdapterEx3<SummarizingEntity_MPU.DetailsQueryReceivable> {

        public SummarizingReceivableAdapter(final Context context, final List<SummarizingEntity_MPU.DetailsQueryReceivable> itemList) {
            super(context, R.layout.vehicle_summarizing_money_item, itemList);
        }

        @Override
        public void convertView(@NonNull final ViewHolder holder, @NonNull final SummarizingEntity_MPU.DetailsQueryReceivable itemData) {
            // The name gets a full-width colon appended. The amount is made null-safe as text
            // first and then formatted by getPrice, with the money unit added.
            holder.getTextView(R.id.name).setText(TextUtils.valueOfNoNull(itemData.CashCategoryDesc)+"：");
            holder.getTextView(R.id.value).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(itemData.TradeSum))+TextUtils.getString(R.string.label_Money_unit));
        }

    }

    /**
     * The shared adapter for both fee lists. Each row shows FeeTypeName and the formatted Paymoney
     * with the money unit.
     */
    public static class SummarizingFeiYongChongDiOrFeiChongDiAdapter extends BaseAdapterEx3<SummarizingEntity_MPU.FeeItem> {

        public SummarizingFeiYongChongDiOrFeiChongDiAdapter(final Context context, final List<SummarizingEntity_MPU.FeeItem> itemList) {
            super(context, R.layout.vehicle_summarizing_money_item, itemList);
        }

        @Override
        public void convertView(@NonNull final ViewHolder holder, @NonNull final SummarizingEntity_MPU.FeeItem itemData) {
            holder.getTextView(R.id.name).setText(TextUtils.valueOfNoNull(itemData.FeeTypeName)+"：");
            holder.getTextView(R.id.value).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(itemData.Paymoney))+TextUtils.getString(R.string.label_Money_unit));
        }

    }

    /**
     * Binds payment trade notes on the money item layout. Being static, it reads the money unit
     * through the inherited mContext instead of the activity.
     */
    public static class SummarizingTradeNoteAdapter extends BaseAdapterEx3<SummarizingEntity_MPU.DetailsQueryTradeNote> {

        public SummarizingTradeNoteAdapter(final Context context, final List<SummarizingEntity_MPU.DetailsQueryTradeNote> itemList) {
            super(context, R.layout.vehicle_summarizing_money_item, itemList);
        }
        
        @Override
        public void convertView(@NonNull final ViewHolder holder, @NonNull final SummarizingEntity_MPU.DetailsQueryTradeNote itemData) {
            holder.getTextView(R.id.name).setText(TextUtils.valueOfNoNull(itemData.CashTypeDesc)+"：");
            holder.getTextView(R.id.value).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(itemData.TradeSum))+mContext.getString(R.string.label_Money_unit));
        }
        
    }
    
    /**
     * Binds J award cards on the product-item layout and relabels that layout's column titles for
     * card data.
     */
    public class SummarizingJiangKaJAdapter extends BaseAdapterEx3<SummarizingEntity_MPU.DetailsQueryCashAwardCardJ> {

        public SummarizingJiangKaJAdapter(final Context context, final List<SummarizingEntity_MPU.DetailsQueryCashAwardCardJ> itemList) {
            super(context, R.layout.vehicle_summarizing_product_item, itemList);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull final SummarizingEntity_MPU.DetailsQueryCashAwardCardJ itemData) {
            holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(holder.position + 1));
            holder.getTextView(R.id.txvProductName).setText("("+getString(R.string.label_Exchange_crash) +")"+ TextUtils.valueOfNoNull(itemData.AwardCardName));
            // The shared product-item layout has sales column titles by default. These two calls
            // swap in the cash-amount and card-number titles for J card rows.
            holder.getTextView(R.id.tvx_sell_TotalAmount).setText(R.string.label_Cash_amount);
            holder.getTextView(R.id.tvx_sell_Number).setText(R.string.label_Prize_card_number);
            holder.getTextView(R.id.txvStockSatus).setVisibility(View.GONE);
            TextView txvProductusetype = holder.getTextView(R.id.txvProductusetype);
            // The card type line appears only when AwardCardTypeDesc is non-blank. Its visibility
            // is set in both branches, so a recycled row never keeps a stale state.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(TextUtils.valueOfNoNull(itemData.AwardCardTypeDesc)))
                txvProductusetype.setVisibility(View.GONE);
            else{
                txvProductusetype.setVisibility(View.VISIBLE);
                txvProductusetype.setText(TextUtils.valueOfNoNull(itemData.AwardCardTypeDesc));}
            // The card count is formatted through NumberUtils.getInt and the amount through
            // getTotalSum with the money unit.
            holder.getTextView(R.id.txvProductCount).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(itemData.AwardCardNum)));
            holder.getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(itemData.getTotalSum())) + getString(R.string.label_Money_unit));
        }
    }

    /**
     * An expandable adapter for H award cards. The groups are the representative entities built in
     * initView and the children are all cards with that name.
     */
    public class SummarizingJiangKaAdapter
            extends BaseExpandableListAdapterEx<SummarizingEntity_MPU.DetailsQueryCashAwardCardH, SummarizingEntity_MPU.DetailsQueryCashAwardCardH> {

        public SummarizingJiangKaAdapter(Context context, Map<SummarizingEntity_MPU.DetailsQueryCashAwardCardH, List<SummarizingEntity_MPU.DetailsQueryCashAwardCardH>> treeMapOfItemDataSetEx) {
            super(context, R.layout.vehicle_hongchong_expand_list_group_item,
                    R.layout.vehicle_hongchong_expand_list_child_item, treeMapOfItemDataSetEx);
        }


        @Override
        public void getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent, SummarizingEntity_MPU.DetailsQueryCashAwardCardH groupData) {
            // Every group header hides its cutting line and detail block. The type tag always
            // shows the exchange-product label at background level 2.
            view.findViewById(R.id.cuttingline).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.txvTicketTypeName)).setText(TextUtils.valueOfNoNull(groupData.AwardCardName));
            LinearLayout layoutDetail = view.findViewById(R.id.layoutDetail);
            TextView txvTicketType = view.findViewById(R.id.txvTicketType);
            txvTicketType.setText(R.string.label_Exchange_product);
            txvTicketType.getBackground().setLevel(2);
            layoutDetail.setVisibility(View.GONE);
        }

        @Override
        public void getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent, SummarizingEntity_MPU.DetailsQueryCashAwardCardH itemData) {
            ((TextView)view.findViewById(R.id.txvTicketProductName)).setText(TextUtils.valueOfNoNull(itemData.ProductName));
            ((TextView)view.findViewById(R.id.txvTicketCount)).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(itemData.AwardCardNum)));
            ((TextView)view.findViewById(R.id.txvProductCount)).setText(TextUtils.valueOfNoNull(itemData.Count));
            // H children have no total amount, so both the total value and its caption are hidden.
            view.findViewById(R.id.txvPaySumTotal).setVisibility(View.GONE);
            view.findViewById(R.id.strTotalSum).setVisibility(View.GONE);
        }
    }

    /**
     * The K counterpart of the H adapter. Groups and children come from the K grouping in
     * initView, the tag shows the add-money label, and each child also shows its TotalSum.
     */
    public class SummarizingJiangKaKAdapter
            extends BaseExpandableListAdapterEx<SummarizingEntity_MPU.DetailsQueryCashAwardCardK, SummarizingEntity_MPU.DetailsQueryCashAwardCardK> {

        public SummarizingJiangKaKAdapter(Context context, Map<SummarizingEntity_MPU.DetailsQueryCashAwardCardK, List<SummarizingEntity_MPU.DetailsQueryCashAwardCardK>> treeMapOfItemDataSetEx) {
            super(context, R.layout.vehicle_hongchong_expand_list_group_item,
                    R.layout.vehicle_hongchong_expand_list_child_item, treeMapOfItemDataSetEx);
        }

        @Override
        public void getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent, SummarizingEntity_MPU.DetailsQueryCashAwardCardK groupData) {
            view.findViewById(R.id.cuttingline).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.txvTicketTypeName)).setText(TextUtils.valueOfNoNull(groupData.AwardCardName));
            LinearLayout layoutDetail = view.findViewById(R.id.layoutDetail);
            TextView txvTicketType = view.findViewById(R.id.txvTicketType);
            txvTicketType.setText(R.string.label_Add_money_for_product);
            txvTicketType.getBackground().setLevel(2);
            layoutDetail.setVisibility(View.GONE);
        }

        /**
         * Unlike the H adapter, the total view is filled here with TotalSum and the money unit.
         * The caption is left as the layout defines it.
         */
        @Override
        public void getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent, SummarizingEntity_MPU.DetailsQueryCashAwardCardK itemData) {
            ((TextView) view.findViewById(R.id.txvTicketProductName)).setText(TextUtils.valueOfNoNull(itemData.ProductName));
            ((TextView) view.findViewById(R.id.txvTicketCount)).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(itemData.AwardCardNum)));
            ((TextView) view.findViewById(R.id.txvProductCount)).setText(TextUtils.valueOfNoNull(itemData.Count));
            ((TextView) view.findViewById(R.id.txvPaySumTotal)).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(itemData.TotalSum)) + getString(R.string.label_Money_unit));
        }
    }

    /**
     * Copies every section list into a new print template and then starts printing. printDataEx is
     * null for direct printing and holds fetched data only after the "1" choice on JMLMP builds.
     * The template receives references to the activity's lists, not copies made here.
     */
    private void startPrint(ApiResponseForPrintData.Data printDataEx) {
        final SummarizingPrintTemplate_MPU printTemplates = new SummarizingPrintTemplate_MPU(this);
        // The extra grouped print data goes in first. A null value is passed through unchanged
        // when no data was fetched.
        printTemplates.setPrintDataGroupByBelongKey(printDataEx);
        printTemplates.setReturnGoodsLists(returnGoodsLists);
        printTemplates.setReturnTotalSumLists(returnTotalSumLists);
        printTemplates.setReturnTotalWeightLists(returnTotalWeightLists);
        printTemplates.setExchangeRecycleProducts(mExchangeRecycleProducts);
        printTemplates.setExchangeReturnProducts(mExchangeReturnProducts);
        printTemplates.setSalesGoodsLists(salesGoodsLists);
        printTemplates.setSalesTotalSumLists(salesTotalSumLists);
        printTemplates.setSalesTotalWeightLists(salesTotalWeightLists);
        printTemplates.setOrdersLists(ordersLists);
        printTemplates.setOrdersTotalSumLists(ordersTotalSumLists);
        printTemplates.setOrderTotalWeightLists(orderTotalWeightLists);
        printTemplates.setDeliveryGoodsLists(deliveryGoodsLists);
        printTemplates.setDeliveryTotalSumLists(deliveryTotalSumLists);
        printTemplates.setjCashAwardCardLists(jCashAwardCardLists);
        printTemplates.sethCashAwardCardLists(hCashAwardCardLists);
        printTemplates.setkCashAwardCardLists(kCashAwardCardLists);
        printTemplates.setReceivableLists(receivableLists);
        printTemplates.set冲抵费用List(this.m冲抵费用List);
        printTemplates.set非冲抵费用List(this.m非冲抵费用List);
        printTemplates.setTradeNoteLists(tradeNoteLists);
        printTemplates.setDetailsQueryBillLists(detailsQueryBillLists);
        printTemplates.setCashAwardMoneySumLists(cashAwardMoneySumLists);

        printTemplates.setVehicleNumber(vehicleNumber);
        // The maker and the operator are both set to the last logged-in person's name. The
        // operation time is the app clock's current date, while the bill time is the "DateTime"
        // extra used for the fetch.
        printTemplates.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        printTemplates.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        printTemplates.setOptDateTime(VSfaInnerClock.getCurrentDate());
        printTemplates.setBillDateTime(getIntent().getStringExtra("DateTime"));
        //设置配送优惠
        double deliveryPrivilege = deliveryTotalSumLists.size() > 0 ? deliveryTotalSumLists.get(0).Privilege : 0.0;
        // Only a positive delivery privilege is formatted and passed. Zero or negative values
        // leave that template field unset; the order and sales privileges below follow the same
        // rule.
        if (deliveryPrivilege > 0) {
            printTemplates.setDeliveryPrivilege(NumberUtils.getPrice(deliveryPrivilege));
        }

        //设置订货优惠
        double orderGoodPrivilege = ordersTotalSumLists.size() > 0 ? ordersTotalSumLists.get(0).Privilege : 0.0;
        if (orderGoodPrivilege > 0) {
            printTemplates.setOrderGoodPrivilege(NumberUtils.getPrice(orderGoodPrivilege));
        }
        //设置销售优惠
        double salesPrivilege = salesTotalSumLists.size() > 0 ? salesTotalSumLists.get(0).Privilege : 0.0;
        if (salesPrivilege > 0) {
            printTemplates.setSalePrivilege(NumberUtils.getPrice(salesPrivilege));
        }
        //设置优惠款
        printTemplates.setM优惠款(NumberUtils.getPrice(detailsQueryBillLists.size() > 0 ? detailsQueryBillLists.get(0).Privilege : 0.0));
        // Unlike the three section privileges, the overall privilege set just above is passed even
        // when zero, using 0.0 when there is no bill row. The template then shows a print-or-share
        // choice before printing.
        printTemplates.printNowAfterShowSelectPrintOrShareDialog(this);
    }

}
