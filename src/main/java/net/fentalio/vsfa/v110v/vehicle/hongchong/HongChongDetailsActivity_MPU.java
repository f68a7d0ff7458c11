/*
 * Loads one visit's HongChong sales details and shows them as read-only sections, and can turn the
 * same data into a printable bill. onCreate wires the buttons and calls refreshOnline, which
 * fetches by the "visitID" intent extra; a failure opens a retry dialog, and success passes the
 * data to initView. initView stores it in mData, then shows or hides each section (returns,
 * orders, sales, exchange recycle and return, delivery, receivables, fees, paid amounts, award
 * cards J, H and K) depending on whether its list is empty. onPrintClick reads mData and feeds it
 * through the static getPrintTemplace to build a SaleHongChongPrintTemplate_MPU. The nested
 * adapters draw the rows of each section.
 */
package net.fentalio.vsfa.v110v.vehicle.hongchong;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseExpandableListAdapterEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v007v.print.Print2ImageHelper;
import net.fentalio.vsfa.v007v.print.SelectPrintModeDialog;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * Result codes this screen can return: RESULT_CANCELED on back, RESULT_FIRST_USER after a
 * HongChong or modify flow reports completion, and 2 when the user cancels the network-error
 * dialog.
 */
public class HongChongDetailsActivity_MPU extends VSfaBaseActivity
{
    /**
     * Builds the print model from fetched details without touching any view, which is why it is
     * static and also public. Each product or card section is filled only when its source list is
     * non-empty. Section totals come from element 0 of the matching summary list, with "0" (or 0)
     * when that list is empty. The fee and bill fields further down are set in every case,
     * whatever the lists hold. Customer ID, phone and invoice number are always printed blank.
     */
    public static SaleHongChongPrintTemplate_MPU getPrintTemplace(BaseActivity context, String customerName, String startDateTime, WebApi4SalesDetails_MPU.WebApi4SalesDetails data){
        SaleHongChongPrintTemplate_MPU printData = new SaleHongChongPrintTemplate_MPU(context);
        printData.setCustomerID("");
        printData.setCustomerName(TextUtils.valueOfNoNull(customerName));
        printData.setCustomerTel("");
        printData.setInvoiceNumber("");
        // Maker and operator both come from the last login entity, so the printout names the
        // current user twice rather than whoever created the bill.
        printData.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        printData.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        // The operation time is the app's inner clock at print time, while the bill time is the
        // StartDateTime string the caller passes in, printed as given.
        printData.setOptDateTime(VSfaInnerClock.getCurrentDate());
        printData.setBillDateTime(TextUtils.valueOfNoNull(startDateTime));
        printData.setOptPersonPhone(VSfaConfig.getLastLoginEntity().getPersonPhone());

        // Return rows: one row per unit of each returned product, and the name and stock status
        // repeat on every unit row of that product.
        if(!data.returnGoodsLists.isEmpty()){ //退货商品
            List<SaleHongChongPrintTemplate_MPU.Product> productList = new ArrayList<>();
            for (HongChongEntity_MPU.ReturnGoods returnGood : data.returnGoodsLists) {
                List<HongChongEntity_MPU.ProductUnits> units = returnGood.Units;
                // A product whose Units is null or empty adds no row at all instead of failing.
                if(units!=null && units.size()>0) {
                    for (HongChongEntity_MPU.ProductUnits mProductUnit : returnGood.Units) {
                        SaleHongChongPrintTemplate_MPU.Product product = new SaleHongChongPrintTemplate_MPU.Product();
                        product.Name = TextUtils.valueOfNoNull(returnGood.ProductName);
                        product.Status = TextUtils.valueOfNoNull(returnGood.StockStatusName);
                        product.BarCode = TextUtils.valueOfNoNull(mProductUnit.BarCode);
                        product.Unit = TextUtils.valueOfNoNull(mProductUnit.ProductUnit);
                        product.Count = NumberUtils.getInt(mProductUnit.Count);
                        product.Price = NumberUtils.getPrice(mProductUnit.Price);
                        product.Amount = NumberUtils.getPrice(mProductUnit.Amount);
                        // A unit whose formatted count reads back as 0 is discarded. For example
                        // Count "0" makes product null, so the check below skips it. A return then
                        // prints only the units that were actually returned.
                        if (Utils.obj2int(product.Count, 0) == 0) {
                            product = null;
                        }

                        if (product != null) {
                            productList.add(product);
                        }
                    }
                }
            }
            // The list is set even if every unit was filtered out, so the template may receive an
            // empty list for a section whose source was non-empty.
            printData.setReturnSalesProductList(productList);
            //退货重量汇总
            if(data.returnTotalWeightLists.size()>0 && Utils.obj2double(data.returnTotalWeightLists.get(0).TotalWeight, 0) > 0){
                // Reached only when the first weight entry is above 0. A TotalWeight of "3.2"
                // prints as getPrice("3.2") followed by "KG", and a zero weight leaves the field
                // unset.
                String value = data.returnTotalWeightLists.size() > 0 ? data.returnTotalWeightLists.get(0).TotalWeight : "";
                printData.setM退货重量总计(NumberUtils.getPrice(value) + "KG");
            }
            //退货金额合计
            double value = Utils.obj2double(NumberUtils.getPrice(NumberUtils.getPrice(data.returnTotalSumLists.size() > 0 ? data.returnTotalSumLists.get(0).ReturnTotalSum : "0")), -1);
            // The return total is printed with its sign flipped: the first ReturnTotalSum is
            // formatted, parsed back to a double and multiplied by -1. A stored 12.5 is printed as
            // the price of -12.5, and a stored -12.5 as the price of 12.5.
            printData.setM退货金额总计(NumberUtils.getPrice(value * -1));
        }

        // Recycled exchange products keep every unit row with no zero filter, and no price or
        // amount is set for them.
        if(!data.mExchangeRecycleProducts.isEmpty()) { //回收商品
            List<SaleHongChongPrintTemplate_MPU.Product> products = new ArrayList<>();
            for(HongChongEntity_MPU.ExchangeProduct exchangeProduct : data.mExchangeRecycleProducts) {
                List<HongChongEntity_MPU.ProductUnits> units = exchangeProduct.Units;
                if(units!=null && units.size()>0) {
                    for (HongChongEntity_MPU.ProductUnits unit : exchangeProduct.Units) {
                        SaleHongChongPrintTemplate_MPU.Product product = new SaleHongChongPrintTemplate_MPU.Product();
                        product.Name = TextUtils.valueOfNoNull(exchangeProduct.ProductName);
                        product.Status = TextUtils.valueOfNoNull(exchangeProduct.StockStatusName);
                        product.BarCode = TextUtils.valueOfNoNull(unit.BarCode);
                        int count = Utils.obj2int(unit.Count, 0);
                        // Count and unit are merged into one string, so Count 3 with unit "box"
                        // gives "3box". A count of 0 (or one that does not parse) gives an empty
                        // string, but the row is still added.
                        product.Count = count > 0 ? count + TextUtils.valueOfNoNull(unit.ProductUnit) : "";
                        products.add(product);
                    }
                }
            }
            printData.setExchangeRecycleProducts(products);
        }

        // Returned exchange products are built the same way as recycled ones, with count and unit
        // merged, no zero filter, and their own template list.
        if(!data.mExchangeReturnProducts.isEmpty()) { //归还商品
            List<SaleHongChongPrintTemplate_MPU.Product> products = new ArrayList<>();
            for(HongChongEntity_MPU.ExchangeProduct exchangeProduct : data.mExchangeReturnProducts) {
                List<HongChongEntity_MPU.ProductUnits> units = exchangeProduct.Units;
                if(units!=null && units.size()>0) {
                    for (HongChongEntity_MPU.ProductUnits unit : exchangeProduct.Units) {
                        SaleHongChongPrintTemplate_MPU.Product product = new SaleHongChongPrintTemplate_MPU.Product();
                        product.Name = TextUtils.valueOfNoNull(exchangeProduct.ProductName);
                        product.Status = TextUtils.valueOfNoNull(exchangeProduct.StockStatusName);
                        product.BarCode = TextUtils.valueOfNoNull(unit.BarCode);
                        int count = Utils.obj2int(unit.Count, 0);
                        product.Count = count > 0 ? count + TextUtils.valueOfNoNull(unit.ProductUnit) : "";
                        products.add(product);
                    }
                }
            }
            printData.setExchangeReturnProducts(products);
        }

        // Delivery rows: at most one row per product, and the name carries a "(UseTypeDesc)"
        // prefix when that description is not blank.
        if(!data.deliveryGoodsLists.isEmpty()) { //配送商品
            List<SaleHongChongPrintTemplate_MPU.Product> productList = new ArrayList<>();
            for (HongChongEntity_MPU.DetailsQuerySales deliveryGood : data.deliveryGoodsLists) {
                String name = TextUtils.valueOfNoNull(deliveryGood.ProductName);
                String UseTypeDesc = TextUtils.valueOfNoNull(deliveryGood.UseTypeDesc);
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(UseTypeDesc)) {
                    name = "(" + UseTypeDesc + ")" + TextUtils.valueOfNoNull(deliveryGood.ProductName);
                }
                // Starts as null so that a product with no non-zero unit adds nothing. Each later
                // non-zero unit replaces the previous row: unit counts 2, 0, 5 give a single row
                // with count 5.
                SaleHongChongPrintTemplate_MPU.Product product = null;
                List<HongChongEntity_MPU.ProductUnits> units = deliveryGood.Units;
                if(units!=null && units.size()>0) {
                    //只保留最后一个数量不为0的单位
                    for (HongChongEntity_MPU.ProductUnits mProductUnit : deliveryGood.Units) {
                        int count = Utils.obj2int(mProductUnit.Count, 0);
                        if (count == 0) {
                            continue;
                        }
                        product = new SaleHongChongPrintTemplate_MPU.Product();
                        product.Name = TextUtils.valueOfNoNull(name);
                        product.BarCode = TextUtils.valueOfNoNull(mProductUnit.BarCode);
                        product.Unit = TextUtils.valueOfNoNull(mProductUnit.ProductUnit);
                        // Delivery rows have no plan count, so the field is blanked explicitly.
                        // Stock status is also never set for delivery.
                        product.PlanCount = "";
                        product.Count = NumberUtils.getInt(mProductUnit.Count);
                        product.Amount = NumberUtils.getPrice(mProductUnit.Amount);
                    }
                }
                if (product != null) {
                    productList.add(product);
                }
            }
            printData.setDeliveryProductList(productList);
            //配送优惠特价款
            double privilege = data.deliveryTotalSumLists.size() > 0 ? data.deliveryTotalSumLists.get(0).Privilege : 0;
            // Only a positive delivery privilege is printed. Zero, or a missing summary entry
            // (which falls back to 0), leaves the template's default.
            if (privilege > 0) {
                printData.setDeliveryPrivilege(NumberUtils.getPrice(privilege));
            }
            //配送小计
            printData.setM配送商品小计(NumberUtils.getPrice(data.deliveryTotalSumLists.size() > 0 ? data.deliveryTotalSumLists.get(0).deliveryTotalSum : "0"));
        }

        // Order rows: one row per unit, with the same zero-count discard as returns. The
        // UseTypeDesc prefix is recomputed for each unit, so every unit row of a product shows the
        // same prefixed name.
        if(!data.ordersLists.isEmpty()) { //订货商品
            List<SaleHongChongPrintTemplate_MPU.Product> products = new ArrayList<>();
            for(HongChongEntity_MPU.DetailsQueryOrderGoods ordersGood : data.ordersLists) {
                List<HongChongEntity_MPU.ProductUnits> units = ordersGood.Units;
                if(units!=null && units.size()>0) {
                    for (HongChongEntity_MPU.ProductUnits unit : ordersGood.Units) {
                        SaleHongChongPrintTemplate_MPU.Product product = new SaleHongChongPrintTemplate_MPU.Product();
                        String UseTypeDesc = TextUtils.valueOfNoNull(ordersGood.UseTypeDesc);
                        String name = TextUtils.valueOfNoNull(ordersGood.ProductName);
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(UseTypeDesc)) {
                            name = "(" + UseTypeDesc + ")" + TextUtils.valueOfNoNull(ordersGood.ProductName);
                        }
                        product.Name = TextUtils.valueOfNoNull(name);
                        product.BarCode = TextUtils.valueOfNoNull(unit.BarCode);
                        product.Unit = TextUtils.valueOfNoNull(unit.ProductUnit);
                        product.Price = NumberUtils.getPrice(unit.Price);
                        product.Amount = NumberUtils.getPrice(unit.Amount);
                        product.Count = NumberUtils.getInt(unit.Count);
                        if (Utils.obj2int(product.Count, 0) == 0) {
                            product = null;
                        }

                        if (product != null) {
                            products.add(product);
                        }
                    }
                }
            }
            // Orders go to the reserve product list of the template.
            printData.setReserveProductList(products);
            //订货优惠特价款
            double privilege = data.ordersTotalSumLists.size() > 0 ? data.ordersTotalSumLists.get(0).Privilege : 0;
            // As for delivery, a privilege of zero or below is not printed.
            if (privilege > 0) {
                printData.setOrderGoodPrivilege(NumberUtils.getPrice(privilege));
            }
            //订货重量汇总
            if (data.orderTotalWeightLists.size() > 0 && Utils.obj2double(data.orderTotalWeightLists.get(0).TotalWeight, 0) > 0) {
                // Printed only when the first order weight is positive (checked on the line
                // above), formatted and suffixed with "KG".
                printData.setM订货重量总计(NumberUtils.getPrice(data.orderTotalWeightLists.size() > 0 ? data.orderTotalWeightLists.get(0).TotalWeight : "") + "KG");
            }
            //订货金额合计
            printData.setM订货金额总计(NumberUtils.getPrice(data.ordersTotalSumLists.size() > 0 ? data.ordersTotalSumLists.get(0).OrderTotalSum : "0"));
        }

        // Sales rows: zero-count units are skipped before a row is created, and every remaining
        // unit becomes its own row carrying the product's stock status.
        if(!data.salesGoodsLists.isEmpty()) { //销售商品
            List<SaleHongChongPrintTemplate_MPU.Product> products = new ArrayList<>();
            for(HongChongEntity_MPU.DetailsQuerySales salesGood : data.salesGoodsLists) {
                String name = TextUtils.valueOfNoNull(salesGood.ProductName);
                String UseTypeDesc = TextUtils.valueOfNoNull(salesGood.UseTypeDesc);
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(UseTypeDesc)) {
                    name = "(" + UseTypeDesc + ")" + TextUtils.valueOfNoNull(salesGood.ProductName);
                }
                List<HongChongEntity_MPU.ProductUnits> units = salesGood.Units;
                if(units!=null && units.size()>0) {
                    for (HongChongEntity_MPU.ProductUnits unit : salesGood.Units) {
                        if(Utils.obj2int(unit.Count, 0) == 0){
                            continue;
                        }
                        SaleHongChongPrintTemplate_MPU.Product product = new SaleHongChongPrintTemplate_MPU.Product();
                        product.Name = TextUtils.valueOfNoNull(name);
                        product.BarCode = TextUtils.valueOfNoNull(unit.BarCode);
                        product.Status = TextUtils.valueOfNoNull(salesGood.StockStatusName);
                        product.Unit = TextUtils.valueOfNoNull(unit.ProductUnit);
                        product.Count = NumberUtils.getInt(unit.Count);
                        product.Price = NumberUtils.getPrice(unit.Price);
                        product.Amount = NumberUtils.getPrice(unit.Amount);
                        products.add(product);
                    }
                }
            }
            printData.setSellProductList(products);
            //销售优惠特价款
            double privilege = data.salesTotalSumLists.size() > 0 ? data.salesTotalSumLists.get(0).Privilege : 0;
            // A positive sales privilege is printed, and zero or less leaves it unset.
            if(privilege > 0){
                printData.setSalePrivilege(NumberUtils.getPrice(privilege));
            }
            //销售重量汇总
            if(data.salesTotalWeightLists.size()>0 && Utils.obj2double(data.salesTotalWeightLists.get(0).TotalWeight, 0) > 0){
                // The sales weight prints only when the first entry is positive, for example "7"
                // gives getPrice("7") followed by "KG".
                String weight = data.salesTotalWeightLists.size() > 0 ? data.salesTotalWeightLists.get(0).TotalWeight : "";
                printData.setM销售重量合计(NumberUtils.getPrice(weight) + "KG");
            }
            //销售小计
            printData.setM销售商品小计(NumberUtils.getPrice(data.salesTotalSumLists.size() > 0 ? data.salesTotalSumLists.get(0).salesTotalSum : "0"));
            //销售折扣合计
            printData.setM销售折扣合计("");
        }

        // J award cards: only cards with AwardCardNum above 0 are listed, and each row's amount
        // comes from the entity's getTotalSum.
        if(!data.jCashAwardCardLists.isEmpty()) { //兑奖卡券明细J
            List<SaleHongChongPrintTemplate_MPU.AwardCard> jJackPots = new ArrayList<>();
            for (HongChongEntity_MPU.DetailsQueryCashAwardCardJ jj : data.jCashAwardCardLists) {
                SaleHongChongPrintTemplate_MPU.AwardCard jackPot = new SaleHongChongPrintTemplate_MPU.AwardCard();
                jackPot.AwardCardName = TextUtils.valueOfNoNull(jj.AwardCardName);
                jackPot.AwardCardNum = NumberUtils.getInt(jj.AwardCardNum);
                if(Utils.obj2int(jj.AwardCardNum, 0) > 0 ){
                   // Amount is filled only for kept cards. A card with num 0 is built but never
                   // added.
                   jackPot.TotalSum = NumberUtils.getPrice(jj.getTotalSum());
                    jJackPots.add(jackPot);
                }
            }
            // The J cash-award total printed below comes from the first cashAwardMoneySumLists
            // entry, not from summing these rows.
            printData.setCashAwardCardList(jJackPots);
            //兑奖金额合计
            printData.setM兑奖金额合计(NumberUtils.getPrice(data.cashAwardMoneySumLists.size()>0? data.cashAwardMoneySumLists.get(0).CashAwardMoney : "0"));
        }

        // H award cards are grouped by card name into a HashMap, so the order of groups on the
        // printout is whatever the HashMap iterates, not the server order.
        if(!data.hCashAwardCardLists.isEmpty()) { //兑奖卡券明细H
            Map<String, List<SaleHongChongPrintTemplate_MPU.AwardCard>> productAwardCardMap = new HashMap<>();
            for (HongChongEntity_MPU.DetailsQueryCashAwardCardH hh : data.hCashAwardCardLists) {
                SaleHongChongPrintTemplate_MPU.AwardCard awardCard = new SaleHongChongPrintTemplate_MPU.AwardCard();
                String awardCardName = TextUtils.valueOfNoNull(hh.AwardCardName);
                awardCard.AwardCardName = awardCardName;
                awardCard.AwardCardNum = NumberUtils.getInt(hh.AwardCardNum);
                if(Utils.obj2int(hh.AwardCardNum, 0) > 0 ){
                    awardCard.ProductName = TextUtils.valueOfNoNull(hh.ProductName);
                    awardCard.ProductNum = TextUtils.valueOfNoNull(hh.Count);
                    awardCard.ProductUnit = "";
                    // Get-or-create then put back: items A/p1, B/p2, A/p3 end up as {A:[p1,p3],
                    // B:[p2]}. Cards with AwardCardNum 0 never reach this point.
                    List<SaleHongChongPrintTemplate_MPU.AwardCard> awardCardList = productAwardCardMap.get(awardCardName);
                    if(awardCardList == null){
                        awardCardList = new ArrayList<>();
                    }
                    awardCardList.add(awardCard);
                    productAwardCardMap.put(awardCardName, awardCardList);
                }
            }
            printData.setProductAwardCardMap(productAwardCardMap);
        }

        // K award cards are grouped by name as for H, and paySum adds up the TotalSum of each card
        // that is kept.
        if(!data.kCashAwardCardLists.isEmpty()) { //兑奖卡券明细K
            Map<String, List<SaleHongChongPrintTemplate_MPU.AwardCard>> paySumAwardCardMap = new HashMap<>();
            double paySum = 0;
            for (HongChongEntity_MPU.DetailsQueryCashAwardCardK kk : data.kCashAwardCardLists) {
                SaleHongChongPrintTemplate_MPU.AwardCard awardCard = new SaleHongChongPrintTemplate_MPU.AwardCard();
                String awardCardName = TextUtils.valueOfNoNull(kk.AwardCardName);
                awardCard.AwardCardName = awardCardName;
                awardCard.AwardCardNum = NumberUtils.getInt(kk.AwardCardNum);
                if(Utils.obj2int(kk.AwardCardNum, 0) > 0 ){
                    awardCard.ProductName = TextUtils.valueOfNoNull(kk.ProductName);
                    awardCard.ProductNum = TextUtils.valueOfNoNull(kk.Count);
                    awardCard.TotalPaySum = kk.TotalSum;
                    awardCard.ProductUnit = "";
                    List<SaleHongChongPrintTemplate_MPU.AwardCard> awardCardList = paySumAwardCardMap.get(awardCardName);
                    if(awardCardList == null){
                        awardCardList = new ArrayList<>();
                    }
                    // Only cards with a positive AwardCardNum count toward paySum. Kept cards of
                    // 10.0 and 5.5 plus a zero-num card of 3.0 give 15.5, which becomes the
                    // add-money award total.
                    paySum += kk.TotalSum;
                    awardCardList.add(awardCard);
                    paySumAwardCardMap.put(awardCardName, awardCardList);
                }
            }
            printData.setPaySumAwardCardMap(paySumAwardCardMap);
            //加币兑奖金额合计
            printData.setM加币兑奖金额合计(NumberUtils.getPrice(paySum));
        }

        // Every receivable becomes a row, with no filter. A TradeSum that does not parse is
        // handled by obj2double with 0 as its fallback argument.
        if(!data.receivableLists.isEmpty()) { //应收数据
            List<SaleHongChongPrintTemplate_MPU.YingShou> yingShouList = new ArrayList<>();
            for (HongChongEntity_MPU.DetailsQueryReceivable receivable : data.receivableLists) {
                SaleHongChongPrintTemplate_MPU.YingShou yingShou = new SaleHongChongPrintTemplate_MPU.YingShou();
                // The amount is parsed first and then formatted, so the printed value is the price
                // form of the number rather than the raw text.
                double tradeSum = Utils.obj2double(receivable.TradeSum, 0);
                yingShou.Amount = NumberUtils.getPrice(tradeSum);
                yingShou.Type = TextUtils.valueOfNoNull(receivable.CashCategoryDesc);
                yingShouList.add(yingShou);
            }
            printData.setYingShouList(yingShouList);
        }

        // Both fee lists are passed through unchanged, even when empty. Their totals are the raw
        // bill fields turned into strings with "", not values formatted with getPrice.
        printData.set冲抵费用List(data.m冲抵费用List);
        printData.set冲抵费用总计(data.detailsQueryBillLists.size()>0? ""+data.detailsQueryBillLists.get(0).ChargeAgainstSum : "0");
        printData.set非冲抵费用List(data.m非冲抵费用List);
        printData.set非冲抵费用合计(data.detailsQueryBillLists.size()>0? ""+data.detailsQueryBillLists.get(0).NoChargeAgainstSum : "0");

        // Trade notes are split by ModuleKey: "10" notes become paid rows, and each other note's
        // CashTypeDesc is handed to setM费用结算账户 in list order.
        if(!data.tradeNoteLists.isEmpty()) { //实收数据
            List<SaleHongChongPrintTemplate_MPU.ShiShou> shiShouList = new ArrayList<>();
            for (HongChongEntity_MPU.DetailsQueryTradeNote m实时实收数据 : data.tradeNoteLists) {
                if("10".equals(m实时实收数据.ModuleKey)) {
                    SaleHongChongPrintTemplate_MPU.ShiShou shiShou = new SaleHongChongPrintTemplate_MPU.ShiShou();
                    double tradeSum = Utils.obj2double(m实时实收数据.TradeSum, 0);
                    shiShou.Amount = NumberUtils.getPrice(tradeSum);
                    shiShou.Type = TextUtils.valueOfNoNull(m实时实收数据.CashTypeDesc);
                    shiShouList.add(shiShou);
                }else{
                    printData.setM费用结算账户(m实时实收数据.CashTypeDesc);
                }
            }
            printData.setShiShouList(shiShouList);
        }

        // These three bill values are passed as raw strings, while CurrentArrears below goes
        // through getPrice. With no bill entry all four fall back to "0".
        printData.setM优惠款(data.detailsQueryBillLists.size()>0? ""+data.detailsQueryBillLists.get(0).Privilege : "0");
        printData.setM应收总计(data.detailsQueryBillLists.size()>0? ""+data.detailsQueryBillLists.get(0).ReceivableMoney : "0");
        printData.setM实收现金(data.detailsQueryBillLists.size()>0? ""+data.detailsQueryBillLists.get(0).PaidMoney : "0");
        printData.setM本次结余(NumberUtils.getPrice(data.detailsQueryBillLists.size()>0? data.detailsQueryBillLists.get(0).CurrentArrears : "0"));
        // Company name is read from configuration on every call, so a template always reflects the
        // current setting.
        printData.setCompanyName(VSfaConfig.getCompanyName());
        return printData;
    }

    /**
     * Read from the intent on every call and not cached. It is null if the starter did not put a
     * "visitID" extra.
     */
    private String getVisitID(){return getIntent().getStringExtra("visitID");}

    /**
     * Null until the first successful fetch calls initView. onPrintClick relies on this to ignore
     * taps made before data arrives.
     */
    private WebApi4SalesDetails_MPU.WebApi4SalesDetails mData;
    /**
     * Success callback of refreshOnline. It replaces mData and redraws every section, so a later
     * successful retry redraws the whole screen again. Each block shows its layout only when its
     * list is non-empty, sets the adapter, and reads the header total from element 0 of the
     * matching summary list with "0" as the fallback.
     */
    private void initView(WebApi4SalesDetails_MPU.WebApi4SalesDetails data) {
        mData = data;

        LinearLayout layoutSalesReturn = findViewById(R.id.layoutSalesReturn);
        if(!mData.returnGoodsLists.isEmpty()){
            layoutSalesReturn.setVisibility(View.VISIBLE);
            ListView lsvSalesReturn = findViewById(R.id.lsvSalesReturn);
            lsvSalesReturn.setAdapter(new SummarizingSalesReturnAdapter(this,mData.returnGoodsLists));
            TextView txvSalesReturn = findViewById(R.id.txvSalesReturn);
            // Typed as Object so that either the summary field or the "0" string can go to
            // getPrice.
            Object returnTotalSum = (mData.returnTotalSumLists.size() > 0 ? mData.returnTotalSumLists.get(0).ReturnTotalSum : "0");
            txvSalesReturn.setText(getString(R.string.label_SalesReturn,NumberUtils.getPrice(returnTotalSum)+getString(R.string.label_Money_unit)));
            if(mData.returnTotalWeightLists.size()>0 && Utils.obj2double(mData.returnTotalWeightLists.get(0).TotalWeight, 0) > 0){
                // Full-width spaces separate the total amount from the weight appended after it.
                // The weight is added only when the first weight entry is positive.
                txvSalesReturn.append("　　");
                txvSalesReturn.append(getString(R.string.label_TotalWeight, NumberUtils.getPrice(mData.returnTotalWeightLists.get(0).TotalWeight)));
                txvSalesReturn.append("kg");
            }
        }else{
            layoutSalesReturn.setVisibility(View.GONE);
        }

        // Order section: rows come from SummarizingProductEntityAdapter, which prefixes
        // UseTypeDesc and shows no stock-status badge.
        LinearLayout layoutOrdergoods = findViewById(R.id.layoutOrdergoods);
        if(!mData.ordersLists.isEmpty()){
            layoutOrdergoods.setVisibility(View.VISIBLE);
            ListView lsvOrdergoods = findViewById(R.id.lsvOrdergoods);
            lsvOrdergoods.setAdapter(new SummarizingProductEntityAdapter(this,mData.ordersLists));
            TextView txvOrdergoods = findViewById(R.id.txvOrdergoods);
            Object ordersTotalSum = (mData.ordersTotalSumLists.size() > 0 ? mData.ordersTotalSumLists.get(0).OrderTotalSum : "0");

            txvOrdergoods.setText(getString(R.string.label_OrderGoods, NumberUtils.getPrice(ordersTotalSum)+getString(R.string.label_Money_unit)));
            if(mData.orderTotalWeightLists.size()>0 && Utils.obj2double(mData.orderTotalWeightLists.get(0).TotalWeight, 0) > 0){
                txvOrdergoods.append("　　");
                txvOrdergoods.append(getString(R.string.label_TotalWeight, NumberUtils.getPrice(mData.orderTotalWeightLists.get(0).TotalWeight)));
                txvOrdergoods.append("kg");
            }
            // When no summary entry exists, privilege is 0 and "0" is what gets formatted, so the
            // label stays well-formed even though it is then hidden.
            double privilege = (mData.ordersTotalSumLists.size() > 0 ? mData.ordersTotalSumLists.get(0).Privilege : 0);
            TextView txvOrdergoodsPrivilege = findViewById(R.id.txvOrdergoodsPrivilege);
            txvOrdergoodsPrivilege.setText(getString(R.string.label_Privilege, NumberUtils.getPrice(mData.ordersTotalSumLists.size() > 0 ? privilege : "0")+getString(R.string.label_Money_unit)));
            // For orders and delivery a zero privilege removes the label (GONE), while sales below
            // uses INVISIBLE, which keeps its space in the layout.
            if(privilege > 0){
                txvOrdergoodsPrivilege.setVisibility(View.VISIBLE);
            }else{
                txvOrdergoodsPrivilege.setVisibility(View.GONE);
            }
        }else{
            layoutOrdergoods.setVisibility(View.GONE);
        }

        LinearLayout layoutSales = findViewById(R.id.layoutSales);
        if(!mData.salesGoodsLists.isEmpty()){
            layoutSales.setVisibility(View.VISIBLE);
            ListView lvSales = findViewById(R.id.lvSales);
            lvSales.setAdapter(new SummarizingSalesEntityAdapter(this,mData.salesGoodsLists));
            TextView txvSales = findViewById(R.id.txvSales);
            Object salesTotalSum = (mData.salesTotalSumLists.size() > 0 ? mData.salesTotalSumLists.get(0).salesTotalSum : "0");
            txvSales.setText(getString(R.string.label_Sales, NumberUtils.getPrice(salesTotalSum) + getString(R.string.label_Money_unit)));
            if(mData.salesTotalWeightLists.size()>0 && Utils.obj2double(mData.salesTotalWeightLists.get(0).TotalWeight, 0) > 0) {
                txvSales.append("　　");
                txvSales.append(getString(R.string.label_TotalWeight, NumberUtils.getPrice(mData.salesTotalWeightLists.get(0).TotalWeight)));
                txvSales.append("kg");
            }
            double privilege = (mData.salesTotalSumLists.size() > 0 ? mData.salesTotalSumLists.get(0).Privilege : 0);
            TextView txvSalesPrivilege = findViewById(R.id.txvSalesPrivilege);
            txvSalesPrivilege.setText(getString(R.string.label_Privilege, NumberUtils.getPrice(mData.salesTotalSumLists.size() > 0 ? privilege : "0") + getString(R.string.label_Money_unit)));
            if(privilege > 0){
                txvSalesPrivilege.setVisibility(View.VISIBLE);
            }else{
                txvSalesPrivilege.setVisibility(View.INVISIBLE);
            }
            TextView txvStatus = findViewById(R.id.txvStatus);
            // The status label shows the first sales item's status name only, whatever the other
            // items hold.
            txvStatus.setText(mData.salesGoodsLists.get(0).getStatusName());
            // Blank status text collapses the label.
            txvStatus.setVisibility(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(txvStatus) ? View.VISIBLE : View.GONE);
        }else{
            layoutSales.setVisibility(View.GONE);
        }

        // The recycle and return exchange sections share ExchangeProductAdapter and have no total
        // header.
        LinearLayout layoutExchangeRecycleProduct = findViewById(R.id.layoutExchangeRecycleProduct);
        if(!mData.mExchangeRecycleProducts.isEmpty()){
            layoutExchangeRecycleProduct.setVisibility(View.VISIBLE);
            ListView lvExchangeRecycleProduct = findViewById(R.id.lvExchangeRecycleProduct);
            lvExchangeRecycleProduct.setAdapter(new ExchangeProductAdapter(this,mData.mExchangeRecycleProducts));
        }else{
            layoutExchangeRecycleProduct.setVisibility(View.GONE);
        }

        LinearLayout layoutExchangeReturnProduct = findViewById(R.id.layoutExchangeReturnProduct);
        if(!mData.mExchangeReturnProducts.isEmpty()){
            layoutExchangeReturnProduct.setVisibility(View.VISIBLE);
            ListView lvExchangeReturnProduct = findViewById(R.id.lvExchangeReturnProduct);
            lvExchangeReturnProduct.setAdapter(new ExchangeProductAdapter(this,mData.mExchangeReturnProducts));
        }else{
            layoutExchangeReturnProduct.setVisibility(View.GONE);
        }

        // Delivery reuses the sales adapter. On screen every non-zero unit shows, while the
        // printout keeps only the last non-zero unit per product.
        LinearLayout layoutDelivery = findViewById(R.id.layoutDelivery);
        if(!mData.deliveryGoodsLists.isEmpty()){
            layoutDelivery.setVisibility(View.VISIBLE);
            ListView lvDelivery = findViewById(R.id.lvDelivery);
            lvDelivery.setAdapter(new SummarizingSalesEntityAdapter(this,mData.deliveryGoodsLists));
            TextView txvDelivery = findViewById(R.id.txvDelivery);

            Object deliveryTotalSum = (mData.deliveryTotalSumLists.size() > 0 ? mData.deliveryTotalSumLists.get(0).deliveryTotalSum : "0");
            txvDelivery.setText(getString(R.string.label_Delivery, NumberUtils.getPrice(deliveryTotalSum)+getString(R.string.label_Money_unit)));

            double privilege = (mData.deliveryTotalSumLists.size() > 0 ? mData.deliveryTotalSumLists.get(0).Privilege : 0);
            TextView txvDeliveryPrivilege = findViewById(R.id.txvDeliveryPrivilege);
            txvDeliveryPrivilege.setText(getString(R.string.label_Privilege, NumberUtils.getPrice(mData.deliveryTotalSumLists.size() > 0 ? privilege : "0") + getString(R.string.label_Money_unit)));
            if(privilege > 0){
                txvDeliveryPrivilege.setVisibility(View.VISIBLE);
            }else{
                txvDeliveryPrivilege.setVisibility(View.GONE);
            }
        }else{
            layoutDelivery.setVisibility(View.GONE);
        }

        // The receivable header uses the bill's ReceivableMoney, not a sum of the listed rows.
        LinearLayout layoutYingShou = findViewById(R.id.layoutYingShou);
        if(!mData.receivableLists.isEmpty()){
            layoutYingShou.setVisibility(View.VISIBLE);
            ListView lvYingShou = findViewById(R.id.lvYingShou);
            lvYingShou.setAdapter(new SummarizingReceivableAdapter(this,mData.receivableLists));
            TextView txvYingShou = findViewById(R.id.txvYingShou);
            Object ReceivableMoney = (mData.detailsQueryBillLists.size() > 0 ? mData.detailsQueryBillLists.get(0).ReceivableMoney : "0");
            txvYingShou.setText(getString(R.string.label_yingshou, NumberUtils.getPrice(ReceivableMoney)+getString(R.string.label_Money_unit)));
        }else{
            layoutYingShou.setVisibility(View.GONE);
        }

        if(!mData.m冲抵费用List.isEmpty()){
            getView(R.id.layoutFeiYongChongDi).setVisibility(View.VISIBLE);
            getListView(R.id.lvFeiYongChongDi).setAdapter(new SummarizingFeiYongChongDiOrFeiChongDiAdapter(this, mData.m冲抵费用List));
            Object totalPaidMondy = (mData.detailsQueryBillLists.size() > 0 ? mData.detailsQueryBillLists.get(0).ChargeAgainstSum : "0");
            // isEnableV5 chooses between two label strings. The amount is the bill's
            // ChargeAgainstSum.
            getTextView(R.id.txvFeiYongChongDi).setText(getString(CM01_LesseeCM.isEnableV5()
                    ? R.string.label_FeiYongChongDi2 :R.string.label_FeiYongChongDi, NumberUtils.getPrice(totalPaidMondy)+TextUtils.getString(R.string.label_Money_unit)));
        }else{
            getView(R.id.layoutFeiYongChongDi).setVisibility(View.GONE);
        }

        if(!mData.m非冲抵费用List.isEmpty()){
            getView(R.id.layoutFeiYongFeiChongDi).setVisibility(View.VISIBLE);
            // The copy lets a settlement-account row be appended for display without altering
            // mData.m非冲抵费用List, which the printout also reads.
            List<HongChongEntity_MPU.FeeItem> feeItemList = new ArrayList<>(mData.m非冲抵费用List);
            for (HongChongEntity_MPU.DetailsQueryTradeNote m实时实收数据 : mData.tradeNoteLists) {
                // Only the first trade note whose ModuleKey is not "10" is appended. Its
                // CashTypeDesc is stored as the Paymoney text, which the fee adapter prints
                // without money formatting.
                if (!"10".equals(m实时实收数据.ModuleKey)) {
                    feeItemList.add(new HongChongEntity_MPU.FeeItem("费用结算账户",m实时实收数据.CashTypeDesc));
                    break;
                }
            }
            getListView(R.id.lvFeiYongFeiChongDi).setAdapter(new SummarizingFeiYongChongDiOrFeiChongDiAdapter(this, feeItemList));
            Object tradeSum = (mData.detailsQueryBillLists.size() > 0 ? mData.detailsQueryBillLists.get(0).NoChargeAgainstSum : "0");
            getTextView(R.id.txvFeiYongFeiChongDi).setText(getString(CM01_LesseeCM.isEnableV5()
                    ? R.string.label_FeiYongFeiChongDi2 : R.string.label_FeiYongFeiChongDi,NumberUtils.getPrice(tradeSum)+"元"));
        }else{
            getView(R.id.layoutFeiYongFeiChongDi).setVisibility(View.GONE);
        }

        //只显示ModuleKey为10的实收记录
        final LinearLayout layoutShiShou = (LinearLayout) findViewById(R.id.layoutShiShou);
        // The section stays hidden when trade notes exist but none has ModuleKey "10". The
        // filtering is done here, in initView, and not in the adapter.
        if(!mData.tradeNoteLists.isEmpty()){
            ArrayList<HongChongEntity_MPU.DetailsQueryTradeNote> moneyList = new ArrayList<>();
            for (HongChongEntity_MPU.DetailsQueryTradeNote detailsQueryTradeNote : mData.tradeNoteLists) {
                if("10".equals(detailsQueryTradeNote.ModuleKey)){
                    moneyList.add(detailsQueryTradeNote);
                }
            }
            if(moneyList.isEmpty()) {
                layoutShiShou.setVisibility(View.GONE);
            }else{
                layoutShiShou.setVisibility(View.VISIBLE);
                ((ListView)findViewById(R.id.lvShiShou)).setAdapter(new SummarizingTradeNoteAdapter(this, moneyList));

                // The header shows the bill's PaidMoney rather than a sum of the filtered rows.
                Object paidMondy = (mData.detailsQueryBillLists.size() > 0 ? mData.detailsQueryBillLists.get(0).PaidMoney : "0");
                ((TextView)findViewById(R.id.txvShiShou)).setText(getString(CM01_LesseeCM.isEnableV5()? R.string.label_shishou_v5 : R.string.label_shishou, NumberUtils.getPrice(paidMondy)+getString(R.string.label_Money_unit)));
            }
        }else{
            layoutShiShou.setVisibility(View.GONE);
        }

        // J award cards show as a flat list whose header total comes from the first
        // cashAwardMoneySumLists entry.
        LinearLayout layoutJiangKaJ = findViewById(R.id.layoutJiangKaJ);
        if(!mData.jCashAwardCardLists.isEmpty()){
            layoutJiangKaJ.setVisibility(View.VISIBLE);
            ListView lsvJiangKaJ = findViewById(R.id.lsvJiangKaJ);
            lsvJiangKaJ.setAdapter(new SummarizingJiangKaJAdapter(this,mData.jCashAwardCardLists));
            Object cashAwardMoneySums = (mData.cashAwardMoneySumLists.size() > 0 ? mData.cashAwardMoneySumLists.get(0).CashAwardMoney : "0");
            TextView txvJiangKaJ = findViewById(R.id.txvJiangKaJ);
            txvJiangKaJ.setText(getString(R.string.label_jiangka, NumberUtils.getPrice(cashAwardMoneySums)+getString(R.string.label_Money_unit)));
        }else{
            layoutJiangKaJ.setVisibility(View.GONE);
        }

        final LinearLayout layoutJiangKaH = findViewById(R.id.layoutJiangKaH);
        if(!mData.hCashAwardCardLists.isEmpty()){
            // Builds group → children for the expandable list. groupMap keeps one item per card
            // name, in first-seen order, and that item is the last one with that name because put
            // overwrites the value. Items a1(A), b1(B), a2(A) give groupMap {A:a2, B:b1} and then
            // {a2:[a1,a2], b1:[b1]}. That representative item supplies the group header.
            Map<HongChongEntity_MPU.DetailsQueryCashAwardCardH, List<HongChongEntity_MPU.DetailsQueryCashAwardCardH>> hCashAwardCardListMap = new LinkedHashMap<>();
            //去重
            Map<String, HongChongEntity_MPU.DetailsQueryCashAwardCardH> groupMap = new LinkedHashMap<>();
            for(HongChongEntity_MPU.DetailsQueryCashAwardCardH item : mData.hCashAwardCardLists){
                groupMap.put(item.AwardCardName, item);
            }
            //分组
            for(HongChongEntity_MPU.DetailsQueryCashAwardCardH item : mData.hCashAwardCardLists){
                String key = item.AwardCardName;
                List<HongChongEntity_MPU.DetailsQueryCashAwardCardH> list = hCashAwardCardListMap.get(groupMap.get(key));
                if(list == null) {
                    list = new ArrayList<>();
                }
                list.add(item);
                hCashAwardCardListMap.put(groupMap.get(key), list);
            }
            layoutJiangKaH.setVisibility(View.VISIBLE);
            final ExpandableListView expandableListView = (ExpandableListView)findViewById(R.id.lsvJiangKaH);
            // No expand arrow is drawn, since groups are never meant to collapse.
            expandableListView.setGroupIndicator(null);
            expandableListView.setAdapter(new SummarizingJiangKaAdapter(this, hCashAwardCardListMap));
            // Returning true consumes the group click, so the user cannot collapse a group.
            expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                    return true;
                } });
            // Child clicks are consumed as well, so rows do nothing when tapped.
            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                    return true;
                } });
            // One index per distinct card name, because groupMap holds exactly one entry for each
            // group, so every group opens expanded.
            for (int i = 0; i < groupMap.size(); i++) {
                expandableListView.expandGroup(i);
            }
        }else{
            layoutJiangKaH.setVisibility(View.GONE);
        }

        // K award cards are grouped the same way as H, keyed by the last item seen for each card
        // name. They use the K adapter, which also shows each child's paid sum.
        final LinearLayout layoutJiangKaK = findViewById(R.id.layoutJiangKaK);
        if(!mData.kCashAwardCardLists.isEmpty()){
            Map<HongChongEntity_MPU.DetailsQueryCashAwardCardK, List<HongChongEntity_MPU.DetailsQueryCashAwardCardK>> kCashAwardCardListMap = new LinkedHashMap<>();
            //去重
            Map<String, HongChongEntity_MPU.DetailsQueryCashAwardCardK> groupMap = new LinkedHashMap<>();
            for(HongChongEntity_MPU.DetailsQueryCashAwardCardK item : mData.kCashAwardCardLists){
                groupMap.put(item.AwardCardName, item);
            }
            //分组
            for(HongChongEntity_MPU.DetailsQueryCashAwardCardK item : mData.kCashAwardCardLists){
                String key = item.AwardCardName;
                List<HongChongEntity_MPU.DetailsQueryCashAwardCardK> list = kCashAwardCardListMap.get(groupMap.get(key));
                if(list == null) {
                    list = new ArrayList<>();
                }
                list.add(item);
                kCashAwardCardListMap.put(groupMap.get(key), list);
            }
            layoutJiangKaK.setVisibility(View.VISIBLE);
            final ExpandableListView expandableListView = (ExpandableListView)findViewById(R.id.lsvJiangKaK);
            expandableListView.setGroupIndicator(null);
            expandableListView.setAdapter(new SummarizingJiangKaKAdapter(this, kCashAwardCardListMap));
            expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                    return true;
                } });
            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                    return true;
                } });
            for (int i = 0; i < groupMap.size(); i++) {
                expandableListView.expandGroup(i);
            }
        }else{
            layoutJiangKaK.setVisibility(View.GONE);
        }

        // CurrentArrears picks the settlement label. A value of 0 or below shows the arrearage
        // label with the sign flipped (-30 shows 30), and a value above 0 shows the balance label
        // with the value as is (45 shows 45).
        double temp = Utils.obj2double(mData.detailsQueryBillLists.size() > 0 ? mData.detailsQueryBillLists.get(0).CurrentArrears : "0", 0);
        if(temp <= 0.00D){
            ((TextView)findViewById(R.id.tvSettlement)).setText(VSfaI18N.getGlobalReplacedString(R.string.label_the_customer_arrearage));
            ((TextView)findViewById(R.id.txvJieSuan)).setText(NumberUtils.getPrice(-1*temp)+ getString(R.string.label_Money_unit));
        }else{
            ((TextView)findViewById(R.id.tvSettlement)).setText(VSfaI18N.getGlobalReplacedString(R.string.label_the_customer_balance));
            ((TextView)findViewById(R.id.txvJieSuan)).setText(NumberUtils.getPrice(temp)+ getString(R.string.label_Money_unit));
        }

        // The bill privilege is formatted once, and the same text is both displayed and parsed
        // back to decide visibility. Any non-zero value, negative ones included, shows the row.
        String settlement =  NumberUtils.getPrice(mData.detailsQueryBillLists.size() > 0 ? mData.detailsQueryBillLists.get(0).Privilege : "0");
        getTextView (R.id.tvPrivilege).setText(settlement+getString(R.string.label_Money_unit));
        if(Utils.obj2double(settlement, 0)!=0){
            getView (R.id.llPrivilege).setVisibility(View.VISIBLE);
            // In V5 mode the label just before tvPrivilege (sibling offset -1) is retitled with
            // s1359.
            if(CM01_LesseeCM.isEnableV5()){
                ((TextView) ViewUtils.getSiblingView(getTextView(R.id.tvPrivilege), -1)).setText(TextUtils.getString(R.string.s1359));
            }
        }else{
            getView (R.id.llPrivilege).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed(){
        // RESULT_CANCELED is set before finishing, so the caller can tell leaving by back from a
        // completed HongChong (RESULT_FIRST_USER).
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Sets up the layout, the back button, a title built from the "visitName" extra, the right
     * button (modify or full HongChong, chosen by configuration) and the print button, then starts
     * the fetch. Every section stays as the layout defines it until initView runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_hongchong_detail);
        {
            View btnLeft = findViewById(R.id.btnLeft);
            btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        ((TextView)findViewById(R.id.txvTitle)).setText(getString(R.string.label_VehicleHongChong_detail, getIntent().getStringExtra("visitName")));
        {
            Button btnRight = findViewById(R.id.btnRight);
            // The modify mode is read once here, so changing the setting while the screen is open
            // does not switch the button.
            if(CM01_LesseeCM.isEnableHongChongModifyMode()){
                btnRight.setText(R.string.label_HongChongModify);
                btnRight.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    public void onClickEx(View v) {
                        onHongChongModifyClick();
                    }
                });
            }else {
                btnRight.setText(R.string.label_All_red_dashed);
                btnRight.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    public void onClickEx(View view) {
                        // The callback marks the result RESULT_FIRST_USER and closes this screen.
                        WebApi4HongChong.startHongChong(mActivity, getVisitID(), () -> {
                            setResult(RESULT_FIRST_USER);
                            finish();
                        });
                    }
                });
            }

        }
        {
            TextView btnPrint = findViewById(R.id.btnPrint);
            // The helper sets the print button's label.
            Print2ImageHelper.autoSetPrintButtonText(btnPrint);
            btnPrint.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View view) {
                    onPrintClick();
                }
            });
        }
        // Fetched on every creation, including after a configuration change, because no data is
        // kept in the saved state.
        refreshOnline();
    }

    /**
     * Asks the server whether this visit's bill may be modified. Only a Boolean true downloads the
     * data and opens the modify screen. A RESULT_OK from that screen closes this one with
     * RESULT_FIRST_USER, and any other result leaves it open. A false or null answer shows a
     * message box instead.
     */
    private void onHongChongModifyClick(){
        WebApi4HongChongStatusCheck.execute(mContext, getVisitID(), null, isRedDashedBillModify -> {
            // Checking for null first keeps the unboxing of a null Boolean from throwing, and
            // treats null the same as false.
            if (null != isRedDashedBillModify && isRedDashedBillModify) {
                WebApi4HongChongDataDownload.requestDataOnlineAndAutoStartModifyActivity(mContext, getVisitID(), new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        switch (resultCode){
                            case RESULT_OK:
                                setResult(RESULT_FIRST_USER);
                                finish();
                                break;
                        }
                    }
                });
            } else {
                MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1036), TextUtils.getString(R.string.h1209));
            }
        });
    }

    private void onPrintClick() {
        // Taps made before the first successful fetch do nothing, since there is no data to print
        // yet.
        if (mData == null) {
            return;
        }
        // The template is rebuilt from the current mData on every tap, so it always matches what
        // initView last displayed.
        final SaleHongChongPrintTemplate_MPU printData = getPrintTemplace(this, getIntent().getStringExtra("visitName"), getIntent().getStringExtra("StartDateTime"),mData);
        // The dialog gets a callback that prints at once with this activity as context. Which
        // print modes are offered depends on SelectPrintModeDialog.
        SelectPrintModeDialog.showDialog4MakeCollections(this, printData, () -> printData.printNow(HongChongDetailsActivity_MPU.this));
    }

    protected void refreshOnline() {
        // The error callback opens the retry dialog and the success callback hands the data to
        // initView. Both onCreate and the retry button come back here.
        WebApi4SalesDetails_MPU.WebApi4SalesDetails.execute(this, getVisitID(), this::showNetErrorDialog, this::initView);
    }

    private void showNetErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog mDialog;
        // Not cancelable, so the user must choose retry or cancel and cannot dismiss it by back or
        // by tapping outside.
        builder.setCancelable(false);
        builder.setMessage(R.string.label_Net_error_info_message);
        builder.setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                // Retry sends the same request again. A second failure opens a new dialog through
                // the same error callback.
                refreshOnline();
            }
        });
        builder.setNegativeButton(R.string.label_cancel, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                // Cancel returns result code 2 to the caller and closes the screen without showing
                // any data.
                setResult(2);
                finish();
            }
        });
        mDialog = builder.create();
        mDialog.show();
    }

    //region Adapter
    public static class SummarizingSalesReturnAdapter extends BaseAdapterEx3<HongChongEntity_MPU.ReturnGoods>
    {
        /**
         * Return rows use the shared product item layout, which has price, count, amount, status
         * and weight columns.
         */
        public SummarizingSalesReturnAdapter(Context context, List<HongChongEntity_MPU.ReturnGoods> data) {
            super(context, R.layout.vehicle_summarizing_product_item, data);
        }

        //商品明细（退货商品、订货商品、销售商品）
        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull HongChongEntity_MPU.ReturnGoods item) {
            // The serial number shown is one-based, taken from the holder's position.
            holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(holder.position + 1));
            TextView tvxSellPrice = holder.getTextView(R.id.tvx_sell_Price);
            TextView txvProductPrice = holder.getTextView(R.id.txvProductPrice);
            tvxSellPrice.setVisibility(View.VISIBLE);
            txvProductPrice.setVisibility(View.VISIBLE);

            String price = "";
            String count = "";
            String sum = "";
            List<HongChongEntity_MPU.ProductUnits> units = item.Units;
            // Each unit with a positive count adds one line to price, count and sum at once, so
            // the three columns stay aligned. A non-empty price means an earlier line exists and a
            // newline is added first. Units (2 box at 5, amount 10), (0 each), (3 each at 1,
            // amount 3) give two lines in each column, and the zero-count unit is left out.
            if(units!=null && units.size()>0){
                for (HongChongEntity_MPU.ProductUnits productUnit : item.Units) {
                    if (Utils.obj2int(productUnit.Count, 0) > 0) {
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(price)) {
                            price += "\n";
                            count += "\n";
                            sum += "\n";
                        }
                        price += NumberUtils.getPrice(productUnit.Price) + TextUtils.getString(R.string.label_Money_unit);
                        count += Utils.obj2int(productUnit.Count, 0) + TextUtils.valueOfNoNull(productUnit.ProductUnit);
                        sum += NumberUtils.getPrice(productUnit.Amount) + TextUtils.getString(R.string.label_Money_unit);
                    }
                }
            }

            txvProductPrice.setText(TextUtils.valueOfNoNull(price));

            String returnTypeDesc = TextUtils.valueOfNoNull(item.ReturnTypeDesc);
            // A product returned as "转为余货" or "转为余额" gets a bracketed label prefix from resources.
            // Any other ReturnTypeDesc shows the plain name.
            switch (returnTypeDesc) {
                case "转为余货":
                    TextView textView = holder.getTextView(R.id.txvProductName);
                    textView.setText("(" + TextUtils.getString(R.string.label_Discounting_product) + ")" + TextUtils.valueOfNoNull(item.ProductName));
                    break;
                case "转为余额":
                    TextView textView1 = holder.getTextView(R.id.txvProductName);
                    textView1.setText("(" + TextUtils.getString(R.string.label_Discounting_moeny) + ")" + TextUtils.valueOfNoNull(item.ProductName));
                    break;
                default: {
                    TextView textView2 = holder.getTextView(R.id.txvProductName);
                    textView2.setText(TextUtils.valueOfNoNull(item.ProductName));
                }
            }

            TextView txvStockSatus = holder.getTextView(R.id.txvStockSatus);
            // A blank status hides the badge. Otherwise four known status strings pick background
            // levels 1 to 4, and any other text keeps the drawable's current level while still
            // showing the text.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(TextUtils.valueOfNoNull(item.StockStatusName))) {
                txvStockSatus.setVisibility(View.GONE);
            }else{
                String status = TextUtils.valueOfNoNull(item.StockStatusName);
                switch (status) {
                    case "正常":
                        holder.getTextView(R.id.txvStockSatus).getBackground().setLevel(1);
                        break;
                    case "残损":
                        holder.getTextView(R.id.txvStockSatus).getBackground().setLevel(2);
                        break;
                    case "临期":
                        holder.getTextView(R.id.txvStockSatus).getBackground().setLevel(3);
                        break;
                    case "过期":
                        holder.getTextView(R.id.txvStockSatus).getBackground().setLevel(4);
                        break;
                }

                txvStockSatus.setText(item.StockStatusName);
                txvStockSatus.setVisibility(View.VISIBLE);
            }

            holder.getTextView(R.id.txvProductCount).setText(count);
            holder.getTextView(R.id.txvTotalAmount).setText(sum);
            //合计kg
            StringBuilder weight = new StringBuilder();
            // Unlike the price column, weight lists every unit, zero counts included, as one
            // "weight KG/unit" line per unit. Any unit therefore makes the text non-blank and
            // shows the weight row, and only a product with no units hides it.
            if(units!=null  && units.size()>0) {
                for (HongChongEntity_MPU.ProductUnits unit : item.Units) {
                    weight.append(NumberUtils.getPrice(unit.Weight));
                    weight.append("KG/");
                    weight.append(TextUtils.valueOfNoNull(unit.ProductUnit));
                    weight.append("\n");
                }
            }
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(weight)){
                View layoutWeight = holder.getView(R.id.layoutWeight);
                layoutWeight.setVisibility(View.VISIBLE);
                holder.getTextView(R.id.txvWeight).setText(TextUtils.valueOfNoNull(weight));
            }else{
                View layoutWeight = holder.getView(R.id.layoutWeight);
                layoutWeight.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Order rows use the same column build as returns, but show no stock badge and prefix the name
     * with "(UseTypeDesc)" when it is not blank.
     */
    public static class SummarizingProductEntityAdapter extends BaseAdapterEx3<HongChongEntity_MPU.DetailsQueryOrderGoods>
    {
        public SummarizingProductEntityAdapter(Context context, List<HongChongEntity_MPU.DetailsQueryOrderGoods> data) {
            super(context, R.layout.vehicle_summarizing_product_item, data);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull HongChongEntity_MPU.DetailsQueryOrderGoods item) {
            holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(holder.position + 1));
            TextView tvxSellPrice = holder.getTextView(R.id.tvx_sell_Price);
            TextView txvProductPrice = holder.getTextView(R.id.txvProductPrice);
            tvxSellPrice.setVisibility(View.VISIBLE);
            txvProductPrice.setVisibility(View.VISIBLE);

            String price = "";
            String count = "";
            String sum = "";
            List<HongChongEntity_MPU.ProductUnits> units = item.Units;
            if(units!=null && units.size()>0){
                for (HongChongEntity_MPU.ProductUnits productUnit : item.Units) {
                    // Only units with a positive count add lines, with newline separators added
                    // once the price column is non-empty.
                    if (Utils.obj2int(productUnit.Count, 0) > 0) {
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(price)) {
                            price += "\n";
                            count += "\n";
                            sum += "\n";
                        }
                        price += NumberUtils.getPrice(productUnit.Price) + TextUtils.getString(R.string.label_Money_unit);
                        count += Utils.obj2int(productUnit.Count, 0) + TextUtils.valueOfNoNull(productUnit.ProductUnit);
                        sum += NumberUtils.getPrice(productUnit.Amount) + TextUtils.getString(R.string.label_Money_unit);
                    }
                }
            }

            txvProductPrice.setText(TextUtils.valueOfNoNull(price));

            // Orders never show a stock badge, so it is hidden on every bind, including views that
            // were recycled.
            holder.getTextView(R.id.txvStockSatus).setVisibility(View.GONE);
            TextView textView2 = holder.getTextView(R.id.txvProductName);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(item.UseTypeDesc)) {
                textView2.setText(TextUtils.valueOfNoNull(item.ProductName));
            } else {
                textView2.setText("(" + TextUtils.valueOfNoNull(item.UseTypeDesc) + ")" + TextUtils.valueOfNoNull(item.ProductName));
            }

            holder.getTextView(R.id.txvProductCount).setText(count);
            holder.getTextView(R.id.txvTotalAmount).setText(sum);

            //合计kg
            StringBuilder weight = new StringBuilder();
            // Every unit adds a weight line whatever its count, so the weight row shows whenever
            // the product has any unit.
            if(units!=null && units.size()>0) {
                for (HongChongEntity_MPU.ProductUnits unit : item.Units) {
                    weight.append(NumberUtils.getPrice(unit.Weight));
                    weight.append("KG/");
                    weight.append(TextUtils.valueOfNoNull(unit.ProductUnit));
                    weight.append("\n");
                }
            }
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(weight)){
                View layoutWeight = holder.getView(R.id.layoutWeight);
                layoutWeight.setVisibility(View.VISIBLE);
                holder.getTextView(R.id.txvWeight).setText(TextUtils.valueOfNoNull(weight));
            }else{
                View layoutWeight = holder.getView(R.id.layoutWeight);
                layoutWeight.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used for both sales and delivery rows. Status matching accepts the Chinese and the English
     * status names for the same four background levels.
     */
    public static class SummarizingSalesEntityAdapter extends BaseAdapterEx3<HongChongEntity_MPU.DetailsQuerySales>
    {
        public SummarizingSalesEntityAdapter(Context context, List<HongChongEntity_MPU.DetailsQuerySales> data) {
            super(context, R.layout.vehicle_summarizing_product_item, data);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull HongChongEntity_MPU.DetailsQuerySales item) {
            holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(holder.position + 1));
            TextView tvxSellPrice = holder.getTextView(R.id.tvx_sell_Price);
            TextView txvProductPrice = holder.getTextView(R.id.txvProductPrice);
            tvxSellPrice.setVisibility(View.VISIBLE);
            txvProductPrice.setVisibility(View.VISIBLE);

            String price = "";
            String count = "";
            String sum = "";
            List<HongChongEntity_MPU.ProductUnits> units = item.Units;
            if(units!=null && units.size()>0){
                for (HongChongEntity_MPU.ProductUnits productUnit : item.Units) {
                    // Only units with a positive count add lines to the price, count and sum
                    // columns.
                    if (Utils.obj2int(productUnit.Count, 0) > 0) {
                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(price)) {
                            price += "\n";
                            count += "\n";
                            sum += "\n";
                        }
                        price += NumberUtils.getPrice(productUnit.Price) + TextUtils.getString(R.string.label_Money_unit);
                        count += Utils.obj2int(productUnit.Count, 0) + TextUtils.valueOfNoNull(productUnit.ProductUnit);
                        sum += NumberUtils.getPrice(productUnit.Amount) + TextUtils.getString(R.string.label_Money_unit);
                    }
                }
            }

            txvProductPrice.setText(TextUtils.valueOfNoNull(price));

            holder.getTextView(R.id.txvStockSatus).setVisibility(View.GONE);
            TextView txvStockSatus = holder.getTextView(R.id.txvStockSatus);
            // A blank status keeps the badge hidden. An unrecognized status shows its text on the
            // current background level.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(TextUtils.valueOfNoNull(item.StockStatusName))) {
                txvStockSatus.setVisibility(View.GONE);
            }else{
                String status = TextUtils.valueOfNoNull(item.StockStatusName);
                switch (status) {
                    case "正常":
                    case "Normal":
                        holder.getTextView(R.id.txvStockSatus).getBackground().setLevel(1);
                        break;
                    case "Damaged":
                    case "残损":
                        holder.getTextView(R.id.txvStockSatus).getBackground().setLevel(2);
                        break;
                    case "Period":
                    case "临期":
                        holder.getTextView(R.id.txvStockSatus).getBackground().setLevel(3);
                        break;
                    case "Dated":
                    case "过期":
                        holder.getTextView(R.id.txvStockSatus).getBackground().setLevel(4);
                        break;
                }

                txvStockSatus.setText(item.StockStatusName);
                txvStockSatus.setVisibility(View.VISIBLE);
            }

            TextView txvProductName = holder.getTextView(R.id.txvProductName);
            // The UseTypeDesc prefix is shown on screen too, which matches the names on the
            // printed sales and delivery lists.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(item.UseTypeDesc)) {
                txvProductName.setText(TextUtils.valueOfNoNull(item.ProductName));
            } else {
                txvProductName.setText("(" + TextUtils.valueOfNoNull(item.UseTypeDesc) + ")" + TextUtils.valueOfNoNull(item.ProductName));
            }

            holder.getTextView(R.id.txvProductCount).setText(count);
            holder.getTextView(R.id.txvTotalAmount).setText(sum);
            //合计kg
            StringBuilder weight = new StringBuilder();
            // Weight lines cover all units, zero counts included, as in the other product
            // adapters.
            if(units!=null && units.size()>0) {
                for (HongChongEntity_MPU.ProductUnits unit : item.Units) {
                    weight.append(NumberUtils.getPrice(unit.Weight));
                    weight.append("KG/");
                    weight.append(TextUtils.valueOfNoNull(unit.ProductUnit));
                    weight.append("\n");
                }
            }
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(weight)){
                View layoutWeight = holder.getView(R.id.layoutWeight);
                layoutWeight.setVisibility(View.VISIBLE);
                holder.getTextView(R.id.txvWeight).setText(TextUtils.valueOfNoNull(weight));
            }else{
                View layoutWeight = holder.getView(R.id.layoutWeight);
                layoutWeight.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Exchange rows set the badge style from the StockStatus code and then overwrite its text with
     * StockStatusName, so code and name can differ. The count text comes from the entity's
     * getCountText.
     */
    public static class ExchangeProductAdapter extends BaseAdapterEx3<HongChongEntity_MPU.ExchangeProduct>
    {
        public ExchangeProductAdapter(Context context, List<HongChongEntity_MPU.ExchangeProduct> data) {
            super(context, R.layout.review_exchange_product_item, data);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull HongChongEntity_MPU.ExchangeProduct item) {
            StockStatusEnum.initTextView(holder.getTextView(R.id.tvStockStatus), item.StockStatus);
            holder.getTextView(R.id.tvStockStatus).setText(item.StockStatusName);
            holder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(item.ProductName));
            holder.getTextView(R.id.txvCount).setText(TextUtils.valueOfNoNull(item.getCountText()));
        }
    }

    /**
     * Receivable rows pair the category description with the formatted TradeSum plus the money
     * unit.
     */
    public static class SummarizingReceivableAdapter extends BaseAdapterEx3<HongChongEntity_MPU.DetailsQueryReceivable>
    {
        public SummarizingReceivableAdapter(Context context, List<HongChongEntity_MPU.DetailsQueryReceivable> data) {
            super(context, R.layout.vehicle_summarizing_money_item, data);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull HongChongEntity_MPU.DetailsQueryReceivable item) {
            holder.getTextView(R.id.name).setText(TextUtils.valueOfNoNull(item.CashCategoryDesc) + "：");
            holder.getTextView(R.id.value).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(item.TradeSum)) + TextUtils.getString(R.string.label_Money_unit));
        }
    }

    /**
     * Serves both fee lists, including the extra settlement-account row that initView appends.
     */
    public static class SummarizingFeiYongChongDiOrFeiChongDiAdapter extends BaseAdapterEx3<HongChongEntity_MPU.FeeItem>
    {
        public SummarizingFeiYongChongDiOrFeiChongDiAdapter(Context context, List<HongChongEntity_MPU.FeeItem> data) {
            super(context, R.layout.vehicle_summarizing_money_item, data);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull HongChongEntity_MPU.FeeItem item) {
            holder.getTextView(R.id.name).setText(TextUtils.valueOfNoNull(item.FeeTypeName) + "：");
            // The settlement-account row holds a cash type description rather than an amount, so
            // its value is shown as text, without getPrice or a money unit.
            if("费用结算账户".equals(item.FeeTypeName)){
                holder.getTextView(R.id.value).setText(TextUtils.valueOfNoNull(item.Paymoney));
            }else {
                holder.getTextView(R.id.value).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(item.Paymoney)) + TextUtils.getString(R.string.label_Money_unit));
            }
        }
    }

    /**
     * Paid rows receive only the ModuleKey "10" notes, filtered in initView, and show each cash
     * type with its formatted TradeSum.
     */
    public static class SummarizingTradeNoteAdapter extends BaseAdapterEx3<HongChongEntity_MPU.DetailsQueryTradeNote>
    {
        public SummarizingTradeNoteAdapter(Context context, List<HongChongEntity_MPU.DetailsQueryTradeNote> data) {
            super(context, R.layout.vehicle_summarizing_money_item, data);
        }
        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull HongChongEntity_MPU.DetailsQueryTradeNote item) {
            holder.getTextView(R.id.name).setText(TextUtils.valueOfNoNull(item.CashTypeDesc) + "：");
            holder.getTextView(R.id.value).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(item.TradeSum)) + mContext.getString(R.string.label_Money_unit));
        }
    }

    /**
     * Reuses the product item layout and retitles its amount and count headers for cash-award
     * cards. The name carries an exchange-cash prefix, and the type line hides when
     * AwardCardTypeDesc is blank.
     */
    public static class SummarizingJiangKaJAdapter extends BaseAdapterEx3<HongChongEntity_MPU.DetailsQueryCashAwardCardJ>
    {
        public SummarizingJiangKaJAdapter(Context context, List<HongChongEntity_MPU.DetailsQueryCashAwardCardJ> data) {
            super(context, R.layout.vehicle_summarizing_product_item, data);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull HongChongEntity_MPU.DetailsQueryCashAwardCardJ item) {
            holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(holder.position+1));
            holder.getTextView(R.id.txvProductName).setText("("+TextUtils.getString(R.string.label_Exchange_crash)+")"+ TextUtils.valueOfNoNull(item.AwardCardName));
            holder.getTextView(R.id.tvx_sell_TotalAmount).setText(R.string.label_Cash_amount);
            holder.getTextView(R.id.tvx_sell_Number).setText(R.string.label_Prize_card_number);
            holder.getTextView(R.id.txvStockSatus).setVisibility(View.GONE);
            TextView txvProductusetype = holder.getTextView(R.id.txvProductusetype);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(TextUtils.valueOfNoNull(item.AwardCardTypeDesc))) {
                txvProductusetype.setVisibility(View.GONE);
            } else {
                txvProductusetype.setVisibility(View.VISIBLE);
                txvProductusetype.setText(TextUtils.valueOfNoNull(item.AwardCardTypeDesc));
            }
            holder.getTextView(R.id.txvProductCount).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(item.AwardCardNum)));
            holder.getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(item.getTotalSum())) + TextUtils.getString(R.string.label_Money_unit));
        }
    }

    /**
     * The group key is one representative item per card name, and its children are every item with
     * that name. Group rows show the name and an exchange-product tag, and child rows show
     * product, card count and product count.
     */
    public static class SummarizingJiangKaAdapter extends BaseExpandableListAdapterEx<HongChongEntity_MPU.DetailsQueryCashAwardCardH, HongChongEntity_MPU.DetailsQueryCashAwardCardH>
    {
        public SummarizingJiangKaAdapter(Context context, Map<HongChongEntity_MPU.DetailsQueryCashAwardCardH, List<HongChongEntity_MPU.DetailsQueryCashAwardCardH>> data) {
            super(context, R.layout.vehicle_hongchong_expand_list_group_item, R.layout.vehicle_hongchong_expand_list_child_item, data);
        }

        @Override
        public void getChildView(int i, int i1, boolean b, View childView, ViewGroup viewGroup, HongChongEntity_MPU.DetailsQueryCashAwardCardH detailsQueryCashAwardCardH) {
            ((TextView)childView.findViewById(R.id.txvTicketProductName)).setText(TextUtils.valueOfNoNull(detailsQueryCashAwardCardH.ProductName));
            ((TextView)childView.findViewById(R.id.txvTicketCount)).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(detailsQueryCashAwardCardH.AwardCardNum)));
            ((TextView)childView.findViewById(R.id.txvProductCount)).setText(TextUtils.valueOfNoNull(detailsQueryCashAwardCardH.Count));
            // H cards carry no paid sum, so both the paid-sum value and its caption are hidden on
            // every child.
            childView.findViewById(R.id.txvPaySumTotal).setVisibility(View.GONE);
            childView.findViewById(R.id.strTotalSum).setVisibility(View.GONE);
        }

        @Override
        public void getGroupView(int i, boolean b, View groupView, ViewGroup viewGroup, HongChongEntity_MPU.DetailsQueryCashAwardCardH detailsQueryCashAwardCardH) {
            groupView.findViewById(R.id.cuttingline).setVisibility(View.GONE);
            ((TextView)groupView.findViewById(R.id.txvTicketTypeName)).setText(TextUtils.valueOfNoNull(detailsQueryCashAwardCardH.AwardCardName));
            // The group row's detail area is hidden, and the tag uses background level 2 with the
            // exchange-product label.
            LinearLayout layoutDetail = (LinearLayout) groupView.findViewById(R.id.layoutDetail);
            TextView txvTicketType = (TextView) groupView.findViewById(R.id.txvTicketType);
            txvTicketType.setText(R.string.label_Exchange_product);
            txvTicketType.getBackground().setLevel(2);
            layoutDetail.setVisibility(View.GONE);
        }
    }

    /**
     * Same grouping as the H adapter, but each child also shows its formatted TotalSum plus the
     * money unit, and the group tag reads add-money-for-product.
     */
    public static class SummarizingJiangKaKAdapter extends BaseExpandableListAdapterEx<HongChongEntity_MPU.DetailsQueryCashAwardCardK, HongChongEntity_MPU.DetailsQueryCashAwardCardK>
    {
        public SummarizingJiangKaKAdapter(Context context, Map<HongChongEntity_MPU.DetailsQueryCashAwardCardK, List<HongChongEntity_MPU.DetailsQueryCashAwardCardK>> data) {
            super(context, R.layout.vehicle_hongchong_expand_list_group_item, R.layout.vehicle_hongchong_expand_list_child_item, data);
        }

        @Override
        public void getChildView(int i, int i1, boolean b, View childView, ViewGroup viewGroup, HongChongEntity_MPU.DetailsQueryCashAwardCardK detailsQueryCashAwardCardK) {
            ((TextView) childView.findViewById(R.id.txvTicketProductName)).setText(TextUtils.valueOfNoNull(detailsQueryCashAwardCardK.ProductName));
            ((TextView) childView.findViewById(R.id.txvTicketCount)).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(detailsQueryCashAwardCardK.AwardCardNum)));
            ((TextView) childView.findViewById(R.id.txvProductCount)).setText(TextUtils.valueOfNoNull(detailsQueryCashAwardCardK.Count));
            ((TextView) childView.findViewById(R.id.txvPaySumTotal)).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(detailsQueryCashAwardCardK.TotalSum)) + TextUtils.getString(R.string.label_Money_unit));
        }

        @Override
        public void getGroupView(int i, boolean b, View groupView, ViewGroup viewGroup, HongChongEntity_MPU.DetailsQueryCashAwardCardK detailsQueryCashAwardCardK) {
            groupView.findViewById(R.id.cuttingline).setVisibility(View.GONE);
            ((TextView) groupView.findViewById(R.id.txvTicketTypeName)).setText(TextUtils.valueOfNoNull(detailsQueryCashAwardCardK.AwardCardName));
            // The detail area is hidden here as in the H adapter, and the tag also uses background
            // level 2.
            LinearLayout layoutDetail = (LinearLayout) groupView.findViewById(R.id.layoutDetail);
            TextView txvTicketType  = (TextView) groupView.findViewById(R.id.txvTicketType);
            txvTicketType.setText(R.string.label_Add_money_for_product);
            txvTicketType.getBackground().setLevel(2);
            layoutDetail.setVisibility(View.GONE);
        }
    }
    //endregion
}
