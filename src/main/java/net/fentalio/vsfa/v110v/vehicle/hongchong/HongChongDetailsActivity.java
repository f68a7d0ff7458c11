/*
 * Loads one visit's sales bill from the server, using the visit ID passed in the intent, and fills
 * a detail screen section by section: returns, orders, sales, exchange items, deliveries,
 * receivables, two fee lists, payments and three kinds of award cards. A section is shown only
 * when its detail list is non-empty. Each header total is read from element 0 of a summary list
 * and falls back to "0" when that list is empty. The nested static adapters each bind one entity
 * type to a row layout, and the two expandable ones show award cards grouped by card name. The
 * loaded bill is kept in mData, which gates printing: startPrint copies the same data into a print
 * template and then opens a print-or-share dialog. The right-hand button starts a HongChong call
 * through WebApi4HongChong, and the back, cancel and completion paths each finish with their own
 * result code.
 */
package net.fentalio.vsfa.v110v.vehicle.hongchong;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseExpandableListAdapterEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v007v.print.Print2ImageHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class HongChongDetailsActivity extends VSfaBaseActivity {

    /**
     * The bill last passed to initView. It stays null until the first load succeeds, which is why
     * onPrintClick checks it before startPrint reads it field by field.
     */
    private WebApi4SalesDetails_Old.WebApi4SalesDetails mData;


    /**
     * Reads the extra from the launching intent on every call rather than caching it.
     * Intent.getStringExtra returns null when the extra is absent, and that value goes straight to
     * the load request and to the HongChong call.
     */
    private String getVisitID()
    {
        return getIntent().getStringExtra("visitID");
    }

    /**
     * Binds a freshly loaded bill into every section and stores it in mData for printing. Each
     * section follows one pattern: hide its container when the detail list is empty; otherwise
     * attach an adapter and fill its header from index 0 of a matching summary list. The "0"
     * fallback keeps a missing summary from throwing. A retry that succeeds calls this again, and
     * every section is rebound from scratch, so no section keeps stale rows.
     */
    private void initView(WebApi4SalesDetails_Old.WebApi4SalesDetails orderEntity) {
        mData = orderEntity;
        //退货商品
        LinearLayout layoutSalesReturn = findViewById(R.id.layoutSalesReturn);
        // Only the detail list decides visibility. When returnTotalSumLists is empty, the section
        // still shows, and its header total is formatted from "0".
        if (!mData.returnGoodsLists.isEmpty()) {
            layoutSalesReturn.setVisibility(View.VISIBLE);
            ListView lsvSalesReturn = findViewById(R.id.lsvSalesReturn);
            lsvSalesReturn.setAdapter(new SummarizingSalesReturnAdapter(HongChongDetailsActivity.this, mData.returnGoodsLists));
            TextView txvSalesReturn = findViewById(R.id.txvSalesReturn);
            txvSalesReturn.setText(getString(R.string.label_SalesReturn,
            NumberUtils.getPrice(mData.returnTotalSumLists.size()>0?mData.returnTotalSumLists.get(0).ReturnTotalSum:"0")
            + getString(R.string.label_Money_unit)));
            // The weight suffix is appended only when a weight summary exists and its TotalWeight
            // parses above zero, with 0 as the fallback, so a weight of "0" or an unparsable one
            // shows money only. Example: TotalWeight "12.5" appends a full-width double space, the
            // TotalWeight label holding the formatted weight, and then "kg". The order and sales
            // headers below use the same rule.
            if(mData.returnTotalWeightLists.size()>0&&(Utils.obj2double(mData.returnTotalWeightLists.get(0).TotalWeight,0d)>0))
            {
                txvSalesReturn.append("　　");
                txvSalesReturn.append(getString(R.string.label_TotalWeight, NumberUtils.getPrice(mData.returnTotalWeightLists.get(0).TotalWeight)));
                txvSalesReturn.append("kg");
            }

        } else {
            layoutSalesReturn.setVisibility(View.GONE);
        }

        //订货商品（预订单）
        LinearLayout layoutOrdergoods = findViewById(R.id.layoutOrdergoods);
        // Orders, like sales below, get a header total, an optional weight suffix and a separate
        // privilege row; the return section above has no privilege row.
        if (!mData.ordersLists.isEmpty()) {
            layoutOrdergoods.setVisibility(View.VISIBLE);
            ListView lsvOrdergoods = findViewById(R.id.lsvOrdergoods);

            lsvOrdergoods.setAdapter(new SummarizingProductEntityAdapter(HongChongDetailsActivity.this, mData.ordersLists));
            TextView txvOrdergoods = findViewById(R.id.txvOrdergoods);
            txvOrdergoods.setText(getString(R.string.label_OrderGoods,
                    NumberUtils.getPrice(mData.ordersTotalSumLists.size()>0?mData.ordersTotalSumLists.get(0).OrderTotalSum:"0")
                    + getString(R.string.label_Money_unit)));
            if(mData.orderTotalWeightLists.size()>0&&(Utils.obj2double(mData.orderTotalWeightLists.get(0).TotalWeight,0d)>0))
            {
                txvOrdergoods.append("　　");
                txvOrdergoods.append(getString(R.string.label_TotalWeight, NumberUtils.getPrice(mData.orderTotalWeightLists.get(0).TotalWeight)));
                txvOrdergoods.append("kg");
            }

            // The privilege text is always set, but the row is made visible only when the first
            // order summary has a Privilege above zero. With no summary the text holds a formatted
            // "0" and stays hidden.
            TextView txvOrdergoodsPrivilege = findViewById(R.id.txvOrdergoodsPrivilege);
            txvOrdergoodsPrivilege.setText(getString(R.string.label_Privilege,
                    NumberUtils.getPrice(mData.ordersTotalSumLists.size()>0?mData.ordersTotalSumLists.get(0).Privilege: "0") +
                            getString(R.string.label_Money_unit)));
            if (mData.ordersTotalSumLists.size()>0 && mData.ordersTotalSumLists.get(0).Privilege > 0) {
                txvOrdergoodsPrivilege.setVisibility(View.VISIBLE);
            } else {
                txvOrdergoodsPrivilege.setVisibility(View.GONE);
            }
        } else {
            layoutOrdergoods.setVisibility(View.GONE);
        }

        //销售商品
        LinearLayout layoutSales = findViewById(R.id.layoutSales);
        if (!mData.salesGoodsLists.isEmpty()) {
            layoutSales.setVisibility(View.VISIBLE);
            ListView lvSales = findViewById(R.id.lvSales);
            // Sales rows use the same adapter as the delivery section, since both lists hold
            // DetailsQuerySales entries.
            lvSales.setAdapter(new SummarizingSalesEntityAdapter(HongChongDetailsActivity.this, mData.salesGoodsLists));
            TextView txvSales = findViewById(R.id.txvSales);
            txvSales.setText(getString(R.string.label_Sales,
                    NumberUtils.getPrice(mData.salesTotalSumLists.size()>0?mData.salesTotalSumLists.get(0).salesTotalSum:"0")
                    + getString(R.string.label_Money_unit)));
            if(mData.salesTotalWeightLists.size()>0&&(Utils.obj2double(mData.salesTotalWeightLists.get(0).TotalWeight,0d)>0))
            {
                txvSales.append("　　");
                txvSales.append(getString(R.string.label_TotalWeight, NumberUtils.getPrice(mData.salesTotalWeightLists.get(0).TotalWeight)));
                txvSales.append("kg");
            }
            TextView txvSalesPrivilege = findViewById(R.id.txvSalesPrivilege);
            txvSalesPrivilege.setText(getString(R.string.label_Privilege,
                    NumberUtils.getPrice(mData.salesTotalSumLists.size()>0?mData.salesTotalSumLists.get(0).Privilege: "0")
                    + getString(R.string.label_Money_unit)));
            // Unlike the order and delivery privilege rows, which switch to GONE, a zero sales
            // privilege switches to INVISIBLE, so the row keeps its height in the layout.
            if (mData.salesTotalSumLists.size()>0 && mData.salesTotalSumLists.get(0).Privilege > 0) {
                txvSalesPrivilege.setVisibility(TextView.VISIBLE);
            } else {
                txvSalesPrivilege.setVisibility(TextView.INVISIBLE);
            }
        } else {
            layoutSales.setVisibility(View.GONE);
        }
        //折旧品
        LinearLayout layoutExchangeRecycleProduct = findViewById(R.id.layoutExchangeRecycleProduct);
        // Both exchange sections reuse the one ExchangeProductAdapter and have no header total, so
        // only the list contents and the container's visibility change here.
        if(!mData.mExchangeRecycleProducts.isEmpty()){
            layoutExchangeRecycleProduct.setVisibility(View.VISIBLE);
            ListView lsvSalesReturn = findViewById(R.id.lvExchangeRecycleProduct);
            lsvSalesReturn.setAdapter(new ExchangeProductAdapter(HongChongDetailsActivity.this, mData.mExchangeRecycleProducts));
        }else {
            layoutExchangeRecycleProduct.setVisibility(View.GONE);
        }
        //置换商品
        LinearLayout layoutExchangeReturnProduct = findViewById(R.id.layoutExchangeReturnProduct);
        if(!mData.mExchangeReturnProducts.isEmpty()){
            layoutExchangeReturnProduct.setVisibility(View.VISIBLE);
            ListView lsvSalesReturn = findViewById(R.id.lvExchangeReturnProduct);
            lsvSalesReturn.setAdapter(new ExchangeProductAdapter(HongChongDetailsActivity.this, mData.mExchangeReturnProducts));
        }else {
            layoutExchangeReturnProduct.setVisibility(View.GONE);
        }
        //配送商品
        LinearLayout layoutDelivery = findViewById(R.id.layoutDelivery);
        // The delivery header carries money and privilege but, unlike orders and sales, no weight
        // suffix, because no delivery weight summary is read.
        if (!mData.deliveryGoodsLists.isEmpty()) {
            layoutDelivery.setVisibility(View.VISIBLE);
            ListView lvDelivery = findViewById(R.id.lvDelivery);
            lvDelivery.setAdapter(new SummarizingSalesEntityAdapter(HongChongDetailsActivity.this, mData.deliveryGoodsLists));
            TextView txvDelivery = findViewById(R.id.txvDelivery);
            txvDelivery.setText(getString(R.string.label_Delivery,
                    NumberUtils.getPrice(mData.deliveryTotalSumLists.size()>0?mData.deliveryTotalSumLists.get(0).deliveryTotalSum: "0")
                    + getString(R.string.label_Money_unit)));
            TextView txvDeliveryPrivilege = findViewById(R.id.txvDeliveryPrivilege);
            txvDeliveryPrivilege.setText(getString(R.string.label_Privilege,
                    NumberUtils.getPrice(mData.deliveryTotalSumLists.size()>0?mData.deliveryTotalSumLists.get(0).Privilege: "0") +
                            getString(R.string.label_Money_unit)));
            if (mData.deliveryTotalSumLists.size()>0 && mData.deliveryTotalSumLists.get(0).Privilege > 0) {
                txvDeliveryPrivilege.setVisibility(View.VISIBLE);
            } else {
                txvDeliveryPrivilege.setVisibility(View.GONE);
            }
        } else {
            layoutDelivery.setVisibility(View.GONE);
        }

        //应收
        LinearLayout layoutYingShou = findViewById(R.id.layoutYingShou);
        // The receivable header total comes from the first bill summary (detailsQueryBillLists),
        // not from summing the rows listed below it. With no bill summary it shows a formatted "0"
        // even while rows are listed.
        if (!mData.receivableLists.isEmpty()) {
            layoutYingShou.setVisibility(View.VISIBLE);
            ListView lvYingShou = findViewById(R.id.lvYingShou);
            lvYingShou.setAdapter(new SummarizingReceivableAdapter(HongChongDetailsActivity.this, mData.receivableLists));
            TextView txvYingShou = findViewById(R.id.txvYingShou);
            txvYingShou.setText(getString(R.string.label_yingshou,
                    NumberUtils.getPrice(mData.detailsQueryBillLists.size()>0?mData.detailsQueryBillLists.get(0).ReceivableMoney: "0")
                            + getString(R.string.label_Money_unit)));
        } else {
            layoutYingShou.setVisibility(View.GONE);
        }

        //冲抵费用
        if (!mData.m冲抵费用List.isEmpty()) {
            getView(R.id.layoutFeiYongChongDi).setVisibility(View.VISIBLE);
            getListView(R.id.lvFeiYongChongDi).setAdapter(new SummarizingFeiYongChongDiOrFeiChongDiAdapter(HongChongDetailsActivity.this, mData.m冲抵费用List));
            getTextView(R.id.txvFeiYongChongDi).setText(getString(CM01_LesseeCM.isEnableV5() ? R.string.label_FeiYongChongDi2 : R.string.label_FeiYongChongDi,
                    NumberUtils.getPrice(mData.detailsQueryBillLists.size()>0?mData.detailsQueryBillLists.get(0).ChargeAgainstSum: "0") + TextUtils.getString(R.string.label_Money_unit)));
        } else {
            getView(R.id.layoutFeiYongChongDi).setVisibility(View.GONE);
        }
        //非冲抵费用
        if (!mData.m非冲抵费用List.isEmpty()) {
            getView(R.id.layoutFeiYongFeiChongDi).setVisibility(View.VISIBLE);
            getListView(R.id.lvFeiYongFeiChongDi).setAdapter(new SummarizingFeiYongChongDiOrFeiChongDiAdapter(HongChongDetailsActivity.this, mData.m非冲抵费用List));
            getTextView(R.id.txvFeiYongFeiChongDi).setText(getString(CM01_LesseeCM.isEnableV5() ? R.string.label_FeiYongFeiChongDi2 : R.string.label_FeiYongFeiChongDi,
                    NumberUtils.getPrice(mData.detailsQueryBillLists.size() > 0 ? mData.detailsQueryBillLists.get(0).NoChargeAgainstSum : "0") + TextUtils.getString(R.string.label_Money_unit)));
        } else {
            getView(R.id.layoutFeiYongFeiChongDi).setVisibility(View.GONE);
        }

        //实收
        LinearLayout layoutShiShou = findViewById(R.id.layoutShiShou);
        // The paid section picks its header string by the same V5 switch, and its total is
        // PaidMoney from the first bill summary.
        if (!mData.tradeNoteLists.isEmpty()) {
            layoutShiShou.setVisibility(View.VISIBLE);
            ListView lvShiShou = findViewById(R.id.lvShiShou);
            lvShiShou.setAdapter(new SummarizingTradeNoteAdapter(HongChongDetailsActivity.this, mData.tradeNoteLists));
            TextView txvShiShou = findViewById(R.id.txvShiShou);
            txvShiShou.setText(getString(CM01_LesseeCM.isEnableV5() ?R.string.label_shishou_v5:R.string.label_shishou,
                    NumberUtils.getPrice(mData.detailsQueryBillLists.size()>0?mData.detailsQueryBillLists.get(0).PaidMoney:"0")
                            + getString(R.string.label_Money_unit)));
        } else {
            layoutShiShou.setVisibility(View.GONE);
        }

        //奖卡(J)
        LinearLayout layoutJiangKaJ = findViewById(R.id.layoutJiangKaJ);
        // The J section is a flat list, one row per card entry, with its header total taken from
        // cashAwardMoneySumLists rather than from the rows.
        if (!mData.jCashAwardCardLists.isEmpty()) {
            layoutJiangKaJ.setVisibility(View.VISIBLE);
            ListView lsvJiangKaJ = findViewById(R.id.lsvJiangKaJ);
            lsvJiangKaJ.setAdapter(new SummarizingJiangKaJAdapter(HongChongDetailsActivity.this, mData.jCashAwardCardLists));

            TextView txvJiangKaJ = findViewById(R.id.txvJiangKaJ);
            txvJiangKaJ.setText(getString(R.string.label_jiangka,
                    NumberUtils.getPrice(mData.cashAwardMoneySumLists.size()>0?mData.cashAwardMoneySumLists.get(0).CashAwardMoney:"0")
                            + getString(R.string.label_Money_unit)));
        } else {
            layoutJiangKaJ.setVisibility(View.GONE);
        }


        //奖卡(H)
        LinearLayout layoutJiangKaH = findViewById(R.id.layoutJiangKaH);
        if (!mData.hCashAwardCardLists.isEmpty()) {
            // Groups H cards by AwardCardName in two passes. The first pass maps each name to the
            // last card carrying it, because a later put overwrites an earlier one. The second
            // pass looks up that representative and appends every card with the same name to its
            // list, so each group key is one shared card instance. Example: cards A1 (name X), B1
            // (name Y), A2 (name X) give map1 {X→A2, Y→B1} and mapH {A2:[A1, A2], B1:[B1]}.
            // LinkedHashMap keeps the groups in order of first appearance, here X then Y.
            Map<HongChongEntity.DetailsQueryCashAwardCardH, List<HongChongEntity.DetailsQueryCashAwardCardH>> mapH = new LinkedHashMap<>();
            Map<String, HongChongEntity.DetailsQueryCashAwardCardH> map1 = new LinkedHashMap<>();
            for (HongChongEntity.DetailsQueryCashAwardCardH cardH : mData.hCashAwardCardLists) {
                map1.put(cardH.AwardCardName, cardH);
            }
            for (HongChongEntity.DetailsQueryCashAwardCardH cardH : mData.hCashAwardCardLists) {
                List<HongChongEntity.DetailsQueryCashAwardCardH> cardHList = mapH.get(map1.get(cardH.AwardCardName));
                if (cardHList == null) {
                    cardHList = new ArrayList<>();
                }
                cardHList.add(cardH);
                mapH.put(map1.get(cardH.AwardCardName), cardHList);
            }

            layoutJiangKaH.setVisibility(View.VISIBLE);
            ExpandableListView lsvJiangKaH = findViewById(R.id.lsvJiangKaH);
            // A null group indicator removes the expand/collapse arrow, since every group is kept
            // expanded below.
            lsvJiangKaH.setGroupIndicator(null);
            SummarizingJiangKaAdapter adapter = new SummarizingJiangKaAdapter(HongChongDetailsActivity.this, mapH);
            lsvJiangKaH.setAdapter(adapter);
            // Returning true consumes the group click, so the list's default collapse toggle never
            // runs and groups stay open. The child listener below likewise swallows taps, so rows
            // do nothing when touched.
            lsvJiangKaH.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });
            lsvJiangKaH.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    return true;
                }
            });
            // map1.size() is the number of distinct card names, which equals the group count in
            // mapH, so every group index from 0 to n-1 is expanded. The calls come after
            // setAdapter because group positions are only defined once the adapter is set.
            for (int i = 0; i < map1.size(); i++) {
                lsvJiangKaH.expandGroup(i);
            }
        } else {
            layoutJiangKaH.setVisibility(View.GONE);
        }

        //奖卡(K)
        LinearLayout layoutJiangKaK = findViewById(R.id.layoutJiangKaK);
        if (!mData.kCashAwardCardLists.isEmpty()) {
            // Same two-pass grouping and always-expanded list as the H section, here for K cards
            // and their own adapter; the local map keeps the name mapH although it holds K groups.
            Map<HongChongEntity.DetailsQueryCashAwardCardK, List<HongChongEntity.DetailsQueryCashAwardCardK>> mapH = new LinkedHashMap<>();
            Map<String, HongChongEntity.DetailsQueryCashAwardCardK> map1 = new LinkedHashMap<>();
            for (HongChongEntity.DetailsQueryCashAwardCardK cardK : mData.kCashAwardCardLists) {
                map1.put(cardK.AwardCardName, cardK);
            }
            for (HongChongEntity.DetailsQueryCashAwardCardK cardK : mData.kCashAwardCardLists) {
                List<HongChongEntity.DetailsQueryCashAwardCardK> cardKList = mapH.get(map1.get(cardK.AwardCardName));
                if (cardKList == null) {
                    cardKList = new ArrayList<>();
                }
                cardKList.add(cardK);
                mapH.put(map1.get(cardK.AwardCardName), cardKList);
            }

            layoutJiangKaK.setVisibility(View.VISIBLE);
            ExpandableListView lsvJiangKaK = findViewById(R.id.lsvJiangKaK);
            lsvJiangKaK.setGroupIndicator(null);
            SummarizingJiangKaKAdapter adapter = new SummarizingJiangKaKAdapter(HongChongDetailsActivity.this, mapH);
            lsvJiangKaK.setAdapter(adapter);
            lsvJiangKaK.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });
            lsvJiangKaK.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    return true;
                }
            });
            for (int i = 0; i < map1.size(); i++) {
                lsvJiangKaK.expandGroup(i);
            }
        } else {
            layoutJiangKaK.setVisibility(View.GONE);
        }

        // The settlement amount (CurrentArrears) is shown whether or not any section is visible,
        // and it reads a formatted "0" when there is no bill summary.
        TextView txvJieSuan = findViewById(R.id.txvJieSuan);
        txvJieSuan.setText(NumberUtils.getPrice(mData.detailsQueryBillLists.size()>0?mData.detailsQueryBillLists.get(0).CurrentArrears: "0") + getString(R.string.label_Money_unit));

        // 结算优惠 字段名：Privilege
        final String vPrivilege = NumberUtils.getPrice(mData.detailsQueryBillLists.size()>0?mData.detailsQueryBillLists.get(0).Privilege: "0");
        getTextView(R.id.tvPrivilege).setText(vPrivilege+ getString(R.string.label_Money_unit));
        if(Utils.obj2double(vPrivilege, 0.0) > 0.0) {
            getView(R.id.llPrivilege).setVisibility(View.VISIBLE);
            // Under V5 the label is replaced on the sibling one position before tvPrivilege
            // (offset -1), so the layout must keep that label directly in front of the value view.
            if(CM01_LesseeCM.isEnableV5()) {
                ((TextView) ViewUtils.getSiblingView(getTextView(R.id.tvPrivilege), -1)).setText(TextUtils.getString(R.string.s1359));
            }
        }
        else {
            getView(R.id.llPrivilege).setVisibility(View.GONE);
        }
    }

    /**
     * Binds one ordered product per row into the shared product item layout. Price, count and
     * money are built as three parallel strings: first a big-pack line when BigPackNum parses
     * above zero, then a small-pack line. The two are joined by a newline only when the big line
     * exists, which keeps the three columns aligned line by line. Example: 2 big packs of unit
     * "box" and 3 small of "bottle" give the count "2box\n3bottle". With both counts at zero all
     * three cells are empty. The stock-status badge is always hidden for orders.
     */
    public static class SummarizingProductEntityAdapter extends BaseAdapterEx3<HongChongEntity.DetailsQueryOrderGoods> {
        public SummarizingProductEntityAdapter(Context context,
                                               List<HongChongEntity.DetailsQueryOrderGoods> list) {
            super(context, R.layout.vehicle_summarizing_product_item, list);
        }

        @Override
        public void convertView(@NonNull ViewHolder viewHolder, @NonNull HongChongEntity.DetailsQueryOrderGoods entity) {
            TextView txvProductName = viewHolder.getTextView(R.id.txvProductName);
            View tvxPrice = viewHolder.getTextView(R.id.tvx_sell_Price);
            TextView txvPrice = viewHolder.getTextView(R.id.txvProductPrice);

            tvxPrice.setVisibility(View.VISIBLE);
            txvPrice.setVisibility(View.VISIBLE);

            String price = "";
            String count = "";
            String money = "";
            if (Utils.obj2int(entity.BigPackNum,0) > 0) {
                price = NumberUtils.getPrice(entity.BigPrice) + TextUtils.getString(R.string.label_Money_unit);
                count = Utils.obj2int(entity.BigPackNum,0) + TextUtils.valueOfNoNull(entity.BigPack);
                money = NumberUtils.getPrice(entity.BigMoney) + TextUtils.getString(R.string.label_Money_unit);
            }
            if (Utils.obj2int(entity.SmallPackNum,0) > 0) {
                // price serves as the marker for an existing big-pack line; once that line is
                // built it holds a formatted price plus the money unit.
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(price)) {
                    price = price + "\n";
                    count = count + "\n";
                    money = money + "\n";
                }
                price = price + NumberUtils.getPrice(entity.SmallPrice) + TextUtils.getString(R.string.label_Money_unit);
                count = count + Utils.obj2int(entity.SmallPackNum,0) + TextUtils.valueOfNoNull(entity.SmallPack);
                money = money + NumberUtils.getPrice(entity.SmallMoney) + TextUtils.getString(R.string.label_Money_unit);
            }

            txvPrice.setText(TextUtils.valueOfNoNull(price));
            viewHolder.getTextView(R.id.txvStockSatus).setVisibility(View.GONE);

            // A non-blank use type goes in parentheses before the product name, for example
            // UseTypeDesc "T" with ProductName "Water" shows "(T)Water".
            if (TextUtils.isEmptyOrOnlyWhiteSpace(entity.UseTypeDesc)) {
                    txvProductName.setText(TextUtils.valueOfNoNull(entity.ProductName));
                } else {
                    txvProductName.setText("(" + TextUtils.valueOfNoNull(entity.UseTypeDesc) + ")" + TextUtils.valueOfNoNull(entity.ProductName));
                }

            viewHolder.getTextView(R.id.txvProductCount).setText(count);
            viewHolder.getTextView(R.id.txvTotalAmount).setText(money);

            // The weight line lists per-pack weights, big first, with a space between them only
            // when both are present. Example: big weight w1 per "box" and small weight w2 per
            // "bottle" give "w1KG/box w2KG/bottle". Each branch below sets layoutWeight's
            // visibility explicitly, so no visibility set by an earlier bind of the same view is
            // left in place.
            StringBuilder sb = new StringBuilder();
            if ((Utils.obj2double(entity.BigWeight,0d)) > 0) {
                sb.append(NumberUtils.getPrice(entity.BigWeight));
                sb.append("KG/");
                sb.append(TextUtils.valueOfNoNull(entity.BigPack));
            }

            if (Utils.obj2double(entity.SmallWeight,0d) > 0) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(NumberUtils.getPrice(entity.SmallWeight));
                sb.append("KG/");
                sb.append(TextUtils.valueOfNoNull(entity.SmallPack));
            }

            if(!TextUtils.isEmptyOrOnlyWhiteSpace(sb)) {
                viewHolder.getView(R.id.layoutWeight).setVisibility(View.VISIBLE);
                viewHolder.getTextView(R.id.txvWeight).setText(TextUtils.valueOfNoNull(sb));
            }
            else {
                viewHolder.getView(R.id.layoutWeight).setVisibility(View.GONE);
            }
        }
    }

    /**
     * 退货-商品
     */
    public static class SummarizingSalesReturnAdapter extends BaseAdapterEx3<HongChongEntity.ReturnGoods> {
        /**
         * Uses the same product item layout and the same big/small price, count and money columns
         * as the order adapter. It also tags the name by return type and shows a stock-status
         * badge.
         */
        public SummarizingSalesReturnAdapter(Context context,
                                             List<HongChongEntity.ReturnGoods> list) {
            super(context, R.layout.vehicle_summarizing_product_item, list);
        }

        @Override
        public void convertView(@NonNull ViewHolder viewHolder, @NonNull HongChongEntity.ReturnGoods entity) {
            TextView txvProductName = viewHolder.getTextView(R.id.txvProductName);
            View tvxPrice = viewHolder.getTextView(R.id.tvx_sell_Price);
            TextView txvPrice = viewHolder.getTextView(R.id.txvProductPrice);
            tvxPrice.setVisibility(View.VISIBLE);
            txvPrice.setVisibility(View.VISIBLE);

            String price = "";
            String count = "";
            String money = "";
            if (Utils.obj2int(entity.BigPackNum,0) > 0) {
                price = NumberUtils.getPrice(entity.BigPrice) + TextUtils.getString(R.string.label_Money_unit);
                count = Utils.obj2int(entity.BigPackNum,0) + TextUtils.valueOfNoNull(entity.BigPack);
                money = NumberUtils.getPrice(entity.BigMoney) + TextUtils.getString(R.string.label_Money_unit);
            }
            if (Utils.obj2int(entity.SmallPackNum,0) > 0) {
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(price)) {
                    price = price + "\n";
                    count = count + "\n";
                    money = money + "\n";
                }
                price = price + NumberUtils.getPrice(entity.SmallPrice) + TextUtils.getString(R.string.label_Money_unit);
                count = count + Utils.obj2int(entity.SmallPackNum,0) + TextUtils.valueOfNoNull(entity.SmallPack);
                money = money + NumberUtils.getPrice(entity.SmallMoney) + TextUtils.getString(R.string.label_Money_unit);
            }

            txvPrice.setText(TextUtils.valueOfNoNull(price));

            //退货类型
            String ReturnTypeDesc = TextUtils.valueOfNoNull(entity.ReturnTypeDesc);
            // The return-type description selects a name prefix. Each of the two descriptions
            // matched here adds its own parenthesized label string before the product name, and
            // any other value, including blank, shows the bare name.
            switch (ReturnTypeDesc){
                case "转为余货":{
                    txvProductName.setText("("+TextUtils.getString(R.string.label_Discounting_product)+")"+TextUtils.valueOfNoNull(entity.ProductName));
                }
                break;
                case "转为余额":{
                    txvProductName.setText("("+TextUtils.getString(R.string.label_Discounting_moeny)+")"+TextUtils.valueOfNoNull(entity.ProductName));
                }
                break;
                default:{
                    txvProductName.setText(TextUtils.valueOfNoNull(entity.ProductName));
                }
            }

            TextView txvStateProductName = viewHolder.getTextView(R.id.txvStockSatus);

            // The badge is hidden for a blank status name. Otherwise the level of its background
            // drawable selects its look, 1 to 4 for the four names matched here. A name matching
            // no case leaves the level unchanged but still shows its text. Only the Chinese
            // spellings are matched here, while the sales adapter also accepts English ones.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(TextUtils.valueOfNoNull(entity.StockSatusName))) {
                txvStateProductName.setVisibility(View.GONE);
            } else {
                switch (TextUtils.valueOfNoNull(entity.StockSatusName)) {
                    case "正常":
                        txvStateProductName.getBackground().setLevel(1);
                        break;
                    case "残损":
                        txvStateProductName.getBackground().setLevel(2);
                        break;
                    case "临期":
                        txvStateProductName.getBackground().setLevel(3);
                        break;
                    case "过期":
                        txvStateProductName.getBackground().setLevel(4);
                        break;
                }
                txvStateProductName.setText(entity.StockSatusName);
                txvStateProductName.setVisibility(View.VISIBLE);
            }


            viewHolder.getTextView(R.id.txvProductCount).setText(count);
            viewHolder.getTextView(R.id.txvTotalAmount).setText(money);

            StringBuilder sb = new StringBuilder();
            if ((Utils.obj2double(entity.BigWeight,0d)) > 0) {
                sb.append(NumberUtils.getPrice(entity.BigWeight));
                sb.append("KG/");
                sb.append(TextUtils.valueOfNoNull(entity.BigPack));
            }

            if (Utils.obj2double(entity.SmallWeight,0d) > 0) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(NumberUtils.getPrice(entity.SmallWeight));
                sb.append("KG/");
                sb.append(TextUtils.valueOfNoNull(entity.SmallPack));
            }

            if(!TextUtils.isEmptyOrOnlyWhiteSpace(sb)) {
                viewHolder.getView(R.id.layoutWeight).setVisibility(View.VISIBLE);
                viewHolder.getTextView(R.id.txvWeight).setText(TextUtils.valueOfNoNull(sb));
            }
            else {
                viewHolder.getView(R.id.layoutWeight).setVisibility(View.GONE);
            }
        }
    }


    public static class SummarizingSalesEntityAdapter extends BaseAdapterEx3<HongChongEntity.DetailsQuerySales> {
        /**
         * Serves both the sales and the delivery lists, with the same column building as the order
         * adapter plus a stock-status badge and a use-type prefix.
         */
        public SummarizingSalesEntityAdapter(Context context, List<HongChongEntity.DetailsQuerySales> list) {
            super(context, R.layout.vehicle_summarizing_product_item, list);
        }

        @Override
        public void convertView(@NonNull ViewHolder viewHolder, @NonNull HongChongEntity.DetailsQuerySales entity) {
            TextView txvProductName = viewHolder.getTextView(R.id.txvProductName);
            View tvxPrice = viewHolder.getTextView(R.id.tvx_sell_Price);
            TextView txvPrice = viewHolder.getTextView(R.id.txvProductPrice);
            tvxPrice.setVisibility(View.VISIBLE);
            txvPrice.setVisibility(View.VISIBLE);

            String price = "";
            String count = "";
            String money = "";
            if (Utils.obj2int(entity.BigPackNum,0) > 0) {
                price = NumberUtils.getPrice(entity.BigPrice) + TextUtils.getString(R.string.label_Money_unit);
                count = Utils.obj2int(entity.BigPackNum,0) + TextUtils.valueOfNoNull(entity.BigPack);
                money = NumberUtils.getPrice(entity.BigMoney) + TextUtils.getString(R.string.label_Money_unit);
            }
            if (Utils.obj2int(entity.SmallPackNum,0) > 0) {
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(price)) {
                    price = price + "\n";
                    count = count + "\n";
                    money = money + "\n";
                }
                price = price + NumberUtils.getPrice(entity.SmallPrice) + TextUtils.getString(R.string.label_Money_unit);
                count = count + Utils.obj2int(entity.SmallPackNum,0) + TextUtils.valueOfNoNull(entity.SmallPack);
                money = money + NumberUtils.getPrice(entity.SmallMoney) + TextUtils.getString(R.string.label_Money_unit);
            }

            txvPrice.setText(TextUtils.valueOfNoNull(price));

            // The badge is hidden first and the same view fetched again; the branch below then
            // decides its final visibility.
            viewHolder.getTextView(R.id.txvStockSatus).setVisibility(View.GONE);
            TextView txvStateProductName = viewHolder.getTextView(R.id.txvStockSatus);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(TextUtils.valueOfNoNull(entity.StockSatusName))) {
                txvStateProductName.setVisibility(View.GONE);
            } else {
                // Each status has an English and a Chinese spelling falling through to the same
                // drawable level, so either spelling from the server gives the same badge.
                switch (TextUtils.valueOfNoNull(entity.StockSatusName)) {
                    case "Normal":
                    case "正常":
                        txvStateProductName.getBackground().setLevel(1);
                        break;
                    case "Damaged":
                    case "残损":
                        txvStateProductName.getBackground().setLevel(2);
                        break;
                    case "Period":
                    case "临期":
                        txvStateProductName.getBackground().setLevel(3);
                        break;
                    case "Dated":
                    case "过期":
                        txvStateProductName.getBackground().setLevel(4);
                        break;
                }
                txvStateProductName.setText(entity.StockSatusName);
                txvStateProductName.setVisibility(View.VISIBLE);
            }


            if (TextUtils.isEmptyOrOnlyWhiteSpace(entity.UseTypeDesc)) {
                txvProductName.setText(TextUtils.valueOfNoNull(entity.ProductName));
            } else {
                txvProductName.setText("(" + TextUtils.valueOfNoNull(entity.UseTypeDesc) + ")" + TextUtils.valueOfNoNull(entity.ProductName));
            }

            viewHolder.getTextView(R.id.txvProductCount).setText(count);
            viewHolder.getTextView(R.id.txvTotalAmount).setText(money);

            StringBuilder sb = new StringBuilder();
            if ((Utils.obj2double(entity.BigWeight,0d)) > 0) {
                sb.append(NumberUtils.getPrice(entity.BigWeight));
                sb.append("KG/");
                sb.append(TextUtils.valueOfNoNull(entity.BigPack));
            }

            if (Utils.obj2double(entity.SmallWeight,0d) > 0) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(NumberUtils.getPrice(entity.SmallWeight));
                sb.append("KG/");
                sb.append(TextUtils.valueOfNoNull(entity.SmallPack));
            }

            if(!TextUtils.isEmptyOrOnlyWhiteSpace(sb)) {
                viewHolder.getView(R.id.layoutWeight).setVisibility(View.VISIBLE);
                viewHolder.getTextView(R.id.txvWeight).setText(TextUtils.valueOfNoNull(sb));
            }
            else {
                viewHolder.getView(R.id.layoutWeight).setVisibility(View.GONE);
            }
        }
    }

    /**
     * 折旧品/置换商品
     */
    public static class ExchangeProductAdapter extends BaseAdapterEx3<HongChongEntity.ExchangeProduct> {

        /**
         * Uses its own row layout. The numeric StockSatus drives StockStatusEnum.initTextView's
         * styling of the badge, and the quantity text comes from the entity's own getCountText.
         */
        public ExchangeProductAdapter(Context context, List<HongChongEntity.ExchangeProduct> list) {
            super(context, R.layout.review_exchange_product_item, list);
        }

        @Override
        public void convertView(@NonNull ViewHolder viewHolder, @NonNull HongChongEntity.ExchangeProduct entity) {
            StockStatusEnum.initTextView(viewHolder.getTextView(R.id.tvStockStatus), entity.StockSatus);
            // Runs after initTextView, so the server's status name replaces any text that call may
            // have set, while its styling stays.
            viewHolder.getTextView(R.id.tvStockStatus).setText(entity.StockSatusName);
            viewHolder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(entity.ProductName));
            viewHolder.getTextView(R.id.txvCount).setText(TextUtils.valueOfNoNull(entity.getCountText()));
        }
    }

    /**
     * 应收
     */
    public static class SummarizingReceivableAdapter extends BaseAdapterEx3<HongChongEntity.DetailsQueryReceivable> {
        /**
         * Money rows show a name followed by a full-width colon and a value formatted with the
         * money unit. The fee and payment adapters below follow the same two-field pattern with
         * other fields.
         */
        public SummarizingReceivableAdapter(Context context, List<HongChongEntity.DetailsQueryReceivable> list) {
            super(context, R.layout.vehicle_summarizing_money_item, list);
        }


        @Override
        public void convertView(@NonNull ViewHolder viewHolder, @NonNull HongChongEntity.DetailsQueryReceivable entity) {
            TextView strState = viewHolder.getTextView(R.id.name);
            strState.setText(TextUtils.valueOfNoNull(entity.CashCategoryDesc) + "：");
            TextView tvTb = viewHolder.getTextView(R.id.value);
            // TradeSum passes through valueOfNoNull before getPrice formats it, so the formatter
            // always receives a string.
            tvTb.setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(entity.TradeSum)) + TextUtils.getString(R.string.label_Money_unit));
        }
    }

    /**
     * 冲抵费用或非冲抵费用
     */
    public static class SummarizingFeiYongChongDiOrFeiChongDiAdapter extends BaseAdapterEx3<HongChongEntity.FeeItem> {
        /**
         * Shared by the offsetting and non-offsetting fee sections; each row shows FeeTypeName and
         * Paymoney.
         */
        public SummarizingFeiYongChongDiOrFeiChongDiAdapter(Context context, List<HongChongEntity.FeeItem> list) {
            super(context, R.layout.vehicle_summarizing_money_item, list);
        }


        @Override
        public void convertView(@NonNull ViewHolder viewHolder, @NonNull HongChongEntity.FeeItem entity) {
            TextView strState = viewHolder.getTextView(R.id.name);
            strState.setText(TextUtils.valueOfNoNull(entity.FeeTypeName) + "：");
            TextView tvTb = viewHolder.getTextView(R.id.value);
            tvTb.setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(entity.Paymoney)) + TextUtils.getString(R.string.label_Money_unit));
        }
    }

    /**
     * 实收
     */
    public static class SummarizingTradeNoteAdapter extends BaseAdapterEx3<HongChongEntity.DetailsQueryTradeNote> {
        public SummarizingTradeNoteAdapter(Context context, List<HongChongEntity.DetailsQueryTradeNote> list) {
            super(context, R.layout.vehicle_summarizing_money_item, list);
        }


        @Override
        public void convertView(@NonNull ViewHolder viewHolder, @NonNull HongChongEntity.DetailsQueryTradeNote entity) {
            TextView strState = viewHolder.getTextView(R.id.name);
            strState.setText(TextUtils.valueOfNoNull(entity.CashTypeDesc)+"：");
            TextView tvTb = viewHolder.getTextView(R.id.value);
            // Reads the unit string through mContext, while the sibling adapters use
            // TextUtils.getString; both fetch R.string.label_Money_unit.
            tvTb.setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(entity.TradeSum)) + mContext.getString(R.string.label_Money_unit));
        }
    }

    /**
     * 奖卡（J）
     */
    public static class SummarizingJiangKaJAdapter extends BaseAdapterEx3<HongChongEntity.DetailsQueryCashAwardCardJ> {
        /**
         * Reuses the product item layout for award cards, relabelling two column headers on each
         * bind so that the total and count columns read as cash amount and card number.
         */
        public SummarizingJiangKaJAdapter(Context context, List<HongChongEntity.DetailsQueryCashAwardCardJ> list) {
            super(context, R.layout.vehicle_summarizing_product_item, list);
        }


        @Override
        public void convertView(@NonNull ViewHolder viewHolder, @NonNull HongChongEntity.DetailsQueryCashAwardCardJ entity) {
            TextView txvProductName = viewHolder.getTextView(R.id.txvProductName);
            // The card name gets the exchange-cash label in parentheses, in the same position
            // where product rows show a use type.
            txvProductName.setText("(" + TextUtils.getString(R.string.label_Exchange_crash) + ")" + TextUtils.valueOfNoNull(entity.AwardCardName));
            viewHolder.getTextView(R.id.tvx_sell_TotalAmount).setText(R.string.label_Cash_amount);
            viewHolder.getTextView(R.id.tvx_sell_Number).setText(R.string.label_Prize_card_number);
            viewHolder.getTextView(R.id.txvStockSatus).setVisibility(View.GONE);
            TextView txvProductUseType = viewHolder.getTextView(R.id.txvProductusetype);
            // The use-type view is repurposed to show the card type, and it is hidden when that
            // text is blank.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(TextUtils.valueOfNoNull(entity.AwardCardTypeDesc))){
                txvProductUseType.setVisibility(View.GONE);
            } else {
                txvProductUseType.setVisibility(View.VISIBLE);
                txvProductUseType.setText(TextUtils.valueOfNoNull(entity.AwardCardTypeDesc));
            }
            TextView tvBigCount = viewHolder.getTextView(R.id.txvProductCount);
            // The count column shows AwardCardNum through NumberUtils.getInt, and the total column
            // shows TotalSum with the money unit.
            tvBigCount.setText(NumberUtils.getInt(TextUtils.valueOfNoNull(entity.AwardCardNum)));
            viewHolder.getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(entity.TotalSum))+ TextUtils.getString(R.string.label_Money_unit));

        }
    }

    /**
     * 奖卡（H）
     */
    public static class SummarizingJiangKaAdapter extends BaseExpandableListAdapterEx<HongChongEntity.DetailsQueryCashAwardCardH, HongChongEntity.DetailsQueryCashAwardCardH> {
        /**
         * Receives the name-grouped map built in initView, where each group key is a
         * representative card of that group and each child list holds every card with that name,
         * in server order.
         */
        public SummarizingJiangKaAdapter(Context context, Map<HongChongEntity.DetailsQueryCashAwardCardH, List<HongChongEntity.DetailsQueryCashAwardCardH>> list) {
            super(context, R.layout.vehicle_hongchong_expand_list_group_item, R.layout.vehicle_hongchong_expand_list_child_item, list);
        }

        @Override
        public void getChildView(int groupPosition, final int childPosition, boolean isLastChild, View childView, ViewGroup parent, HongChongEntity.DetailsQueryCashAwardCardH entity) {
            ((TextView) childView.findViewById(R.id.txvTicketProductName)).setText(TextUtils.valueOfNoNull(entity.ProductName));
            // AwardCardNum is parsed to int with 0 as the fallback and turned back to text before
            // getInt formats it, so a non-numeric value shows as the formatting of 0.
            int totalNumText2 = Utils.obj2int(entity.AwardCardNum, 0);
            ((TextView) childView.findViewById(R.id.txvTicketCount)).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(totalNumText2)));
            ((TextView) childView.findViewById(R.id.txvProductCount)).setText(TextUtils.valueOfNoNull(entity.Count));
            // Child rows here hide the pay-sum value and its label; the K adapter fills the same
            // view instead.
            childView.findViewById(R.id.txvPaySumTotal).setVisibility(View.GONE);
            childView.findViewById(R.id.strTotalSum).setVisibility(View.GONE);

        }

        @Override
        public void getGroupView(int groupPosition, boolean isExpanded, View groupView, ViewGroup parent, HongChongEntity.DetailsQueryCashAwardCardH entity) {
            // Hides the cutting line and the detail block of the shared group layout. The type tag
            // gets the exchange-product label, and its background is set to level 2, the same
            // level the K adapter uses.
            groupView.findViewById(R.id.cuttingline).setVisibility(View.GONE);
            ((TextView) groupView.findViewById(R.id.txvTicketTypeName)).setText(TextUtils.valueOfNoNull(entity.AwardCardName));
            LinearLayout layoutDetail = groupView.findViewById(R.id.layoutDetail);
            TextView txvTicketType = groupView.findViewById(R.id.txvTicketType);
            txvTicketType.setText(R.string.label_Exchange_product);
            txvTicketType.getBackground().setLevel(2);
            layoutDetail.setVisibility(View.GONE);
        }
    }

    /**
     * 奖卡（K）
     */
    public static class SummarizingJiangKaKAdapter extends BaseExpandableListAdapterEx<HongChongEntity.DetailsQueryCashAwardCardK, HongChongEntity.DetailsQueryCashAwardCardK> {
        /**
         * Same two layouts as the H adapter. The child row also shows TotalSum with the money unit
         * in the pay-sum view, and the group tag reads the add-money-for-product label.
         */
        public SummarizingJiangKaKAdapter(Context context, Map<HongChongEntity.DetailsQueryCashAwardCardK, List<HongChongEntity.DetailsQueryCashAwardCardK>> list) {
            super(context, R.layout.vehicle_hongchong_expand_list_group_item, R.layout.vehicle_hongchong_expand_list_child_item, list);
        }

        @Override
        public void getChildView(int groupPosition, final int childPosition, boolean isLastChild, View childView, ViewGroup parent, HongChongEntity.DetailsQueryCashAwardCardK entity) {
            ((TextView) childView.findViewById(R.id.txvTicketProductName)).setText(TextUtils.valueOfNoNull(entity.ProductName));
            int totalNumText2 = Utils.obj2int(entity.AwardCardNum, 0);
            ((TextView) childView.findViewById(R.id.txvTicketCount)).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(totalNumText2)));
            ((TextView) childView.findViewById(R.id.txvProductCount)).setText(TextUtils.valueOfNoNull(entity.Count));
            ((TextView) childView.findViewById(R.id.txvPaySumTotal)).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(entity.TotalSum))+ TextUtils.getString(R.string.label_Money_unit));

        }

        @Override
        public void getGroupView(int groupPosition, boolean isExpanded, View groupView, ViewGroup parent, HongChongEntity.DetailsQueryCashAwardCardK entity) {
            groupView.findViewById(R.id.cuttingline).setVisibility(View.GONE);
            ((TextView) groupView.findViewById(R.id.txvTicketTypeName)).setText(TextUtils.valueOfNoNull(entity.AwardCardName));
            LinearLayout layoutDetail = groupView.findViewById(R.id.layoutDetail);
            TextView txvTicketType = groupView.findViewById(R.id.txvTicketType);
            txvTicketType.setText(R.string.label_Add_money_for_product);
            txvTicketType.getBackground().setLevel(2);
            layoutDetail.setVisibility(View.GONE);
        }
    }

    /**
     * Back reports RESULT_CANCELED, so the caller can tell a plain exit from a completed HongChong
     * call (RESULT_FIRST_USER) or a cancelled load retry (result code 2).
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the detail layout, wires the top bar, the action and print buttons, and starts
        // the first load. Every section keeps its layout-declared state until initView runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_hongchong_detail);

        // 顶部导航条
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.txvTitle)).setText(getString(R.string.label_VehicleHongChong_detail, getIntent().getStringExtra("visitName")));


        // The action button needs only the visit ID, not the loaded bill, so it works even before
        // initView has run. OnNoRepeatClickListener delivers the tap through onClickEx.
        Button btnRight = findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_All_red_dashed);
        btnRight.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                // The completion callback passed to startHongChong reports RESULT_FIRST_USER and
                // closes the screen; nothing happens here until that callback runs.
                WebApi4HongChong.startHongChong(mActivity, getVisitID(), () -> {
                    setResult(RESULT_FIRST_USER);
                    finish();
                });
            }
        });
        TextView btnPrint = (TextView) findViewById(R.id.btnPrint);
        // The print button's label is set by Print2ImageHelper, and taps route through
        // onPrintClick, which waits for loaded data.
        Print2ImageHelper.autoSetPrintButtonText(btnPrint);
        btnPrint.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                onPrintClick();
            }
        });

        // savedInstanceState is not consulted, so each creation of this activity requests the bill
        // again.
        refreshOnline();
    }

    private void onPrintClick() {
        // Taps that arrive before the first successful load are ignored, because startPrint reads
        // mData without a null check of its own.
        if (mData == null) {
            return;
        }
        startPrint();
    }

    protected void refreshOnline() {
        // Requests the bill for this visit, passing showNetErrorDialog as the failure callback and
        // initView as the success callback that receives the parsed bill.
        WebApi4SalesDetails_Old.WebApi4SalesDetails.execute(this , getVisitID() , this::showNetErrorDialog , this::initView);
    }

    private void showNetErrorDialog() {
        // The dialog cannot be dismissed by back or outside touch, so the user must choose. Retry
        // calls refreshOnline again, which can bring up this dialog once more on another failure.
        // Cancel finishes with result code 2.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.label_Net_error_info_message)
                .setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        refreshOnline();
                    }
                })
                .setNegativeButton(R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        setResult(2);
                        finish();
                    }
                }).create().show();

    }


    /**
     * Copies the loaded bill into a SaleHongChongPrintTemplate section by section, following the
     * screen's order loosely, then opens the print-or-share dialog. The customer name and bill
     * time come from the visitName and StartDateTime intent extras, the maker and operator from
     * the last logged-in person, and the operation time from VSfaInnerClock. It requires mData to
     * be non-null, which onPrintClick checks.
     */
    private void startPrint() {

        SaleHongChongPrintTemplate saleHongChongPrintTemplate = new SaleHongChongPrintTemplate(this);
        saleHongChongPrintTemplate.setCustomerName(TextUtils.valueOfNoNull(getIntent().getStringExtra("visitName")));
        // Phone and invoice number are set to empty strings for this template.
        saleHongChongPrintTemplate.setCustomerTel("");
        saleHongChongPrintTemplate.setInvoiceNumber("");
        saleHongChongPrintTemplate.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        saleHongChongPrintTemplate.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        saleHongChongPrintTemplate.setOptDateTime(VSfaInnerClock.getCurrentDate());
        saleHongChongPrintTemplate.setBillDateTime(TextUtils.valueOfNoNull(getIntent().getStringExtra("StartDateTime")));
        saleHongChongPrintTemplate.setOptPersonPhone(VSfaConfig.getLastLoginEntity().getPersonPhone());

        if(!mData.returnGoodsLists.isEmpty()) {
            List<SaleHongChongPrintTemplate.Product> returnProductList = new ArrayList<>();
            //退货商品
            for(HongChongEntity.ReturnGoods returnGoods:mData.returnGoodsLists){
                // Each return line becomes at most one printed Product. The small-pack entry is
                // primary, and a big-pack entry is attached as its bigProduct, or becomes the
                // primary itself when there is no small entry. Example: 0 small and 2 big yield
                // one Product for the big pack; 3 small and 2 big yield the small Product with the
                // big one nested; 0 and 0 add nothing.
                SaleHongChongPrintTemplate.Product obj =new SaleHongChongPrintTemplate.Product();
                obj.Name = TextUtils.valueOfNoNull(returnGoods.ProductName);
                obj.Satus = TextUtils.valueOfNoNull(returnGoods.StockSatusName);
                obj.Unit = TextUtils.valueOfNoNull(returnGoods.SmallPack);
                obj.Count = NumberUtils.getInt(returnGoods.SmallPackNum);
                obj.Price = NumberUtils.getPrice(returnGoods.SmallPrice);
                obj.Amount = NumberUtils.getPrice(returnGoods.SmallMoney);
                // The zero test reads the formatted count back through obj2int, so a count that
                // does not parse is treated as zero and drops the small entry.
                if(Utils.obj2int(obj.Count,0)==0){
                    obj =null;
                }
                if(Utils.obj2int(returnGoods.BigPackNum,0)>0){
                    SaleHongChongPrintTemplate.Product bigObj =new SaleHongChongPrintTemplate.Product();
                    bigObj.Count = NumberUtils.getInt(returnGoods.BigPackNum);
                    bigObj.Name = TextUtils.valueOfNoNull(returnGoods.ProductName);
                    bigObj.Satus = TextUtils.valueOfNoNull(returnGoods.StockSatusName);
                    bigObj.Unit = TextUtils.valueOfNoNull(returnGoods.BigPack);
                    bigObj.Price = NumberUtils.getPrice(returnGoods.BigPrice);
                    bigObj.Amount = NumberUtils.getPrice(returnGoods.BigMoney);
                    if(Utils.obj2int(bigObj.Count,0)==0){
                        bigObj =null;
                    }
                    if(obj==null){
                        obj = bigObj;
                    }else {
                        obj.bigProduct=bigObj;
                    }
                }
                if(obj!=null){
                    returnProductList.add(obj);
                }

            }
            saleHongChongPrintTemplate.setReturnSalesProductList(returnProductList);

            // The inner size check repeats the outer condition, so the empty-string fallback is
            // not reached from here.
            if(mData.returnTotalWeightLists.size()>0&&(Utils.obj2double(mData.returnTotalWeightLists.get(0).TotalWeight,0d)>0))
            {
                saleHongChongPrintTemplate.setM退货重量总计(NumberUtils.getPrice(mData.returnTotalWeightLists.size()>0?mData.returnTotalWeightLists.get(0).TotalWeight:"")+"KG");
            }
            // The return total is formatted, parsed back to a double, negated and formatted again,
            // so the template gets it with its sign flipped: a ReturnTotalSum of 25 reaches it as
            // the formatting of -25.
            saleHongChongPrintTemplate.setM退货金额总计(NumberUtils.getPrice(Utils.obj2double(
                    NumberUtils.getPrice(NumberUtils.getPrice(mData.returnTotalSumLists.size()>0?mData.returnTotalSumLists.get(0).ReturnTotalSum:"0"))
                    , -1d)*-1d));
        }
        //折旧品
        if(!mData.mExchangeRecycleProducts.isEmpty()){
            // Exchange items print a name, a status and one combined count: the big count and its
            // unit directly followed by the small count and its unit. Example: 2 "box" and 3
            // "bottle" give "2box3bottle". A zero side is omitted, and an item with both counts at
            // zero is still listed, with an empty count.
            List<SaleHongChongPrintTemplate.Product> obj_excList = new ArrayList<>();
            for(HongChongEntity.ExchangeProduct item:mData.mExchangeRecycleProducts){
                SaleHongChongPrintTemplate.Product obj =new SaleHongChongPrintTemplate.Product();
                obj.Name = TextUtils.valueOfNoNull(item.ProductName);
                obj.Satus = TextUtils.valueOfNoNull(item.StockSatusName);
                int countBig = Utils.obj2int(item.BigPackNum,0);
                int countSmall = Utils.obj2int(item.SmallPackNum,0);
                obj.Count = (countBig>0?countBig+TextUtils.valueOfNoNull(item.BigPack):"")+(countSmall>0?countSmall+TextUtils.valueOfNoNull(item.SmallPack):"");
                obj_excList.add(obj);
            }
            saleHongChongPrintTemplate.setExchangeRecycleProducts(obj_excList);
        }
        //置换商品
        if(!mData.mExchangeReturnProducts.isEmpty()){
            List<SaleHongChongPrintTemplate.Product> obj_exrList = new ArrayList<>();
            for(HongChongEntity.ExchangeProduct item:mData.mExchangeReturnProducts){
                SaleHongChongPrintTemplate.Product obj =new SaleHongChongPrintTemplate.Product();
                obj.Name = TextUtils.valueOfNoNull(item.ProductName);
                obj.Satus = TextUtils.valueOfNoNull(item.StockSatusName);
                int countBig = Utils.obj2int(item.BigPackNum,0);
                int countSmall = Utils.obj2int(item.SmallPackNum,0);
                obj.Count = (countBig>0?countBig+TextUtils.valueOfNoNull(item.BigPack):"")+(countSmall>0?countSmall+TextUtils.valueOfNoNull(item.SmallPack):"");
                obj_exrList.add(obj);
            }
            saleHongChongPrintTemplate.setExchangeReturnProducts(obj_exrList);
        }
        //配送商品
        if (!mData.deliveryGoodsLists.isEmpty()) {
            // Delivery entries follow the nesting scheme of the returns, with a small-pack entry
            // as primary and a big-pack entry nested or promoted. They carry no unit price and an
            // empty PlanCount.
            List<SaleHongChongPrintTemplate.Product> mList = new ArrayList<>();
            for(HongChongEntity.DetailsQuerySales sales:mData.deliveryGoodsLists){
                String name_local = TextUtils.valueOfNoNull(sales.ProductName);
                String typestr = TextUtils.valueOfNoNull(sales.UseTypeDesc);
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(typestr)){
                    name_local = "("+typestr+")"+TextUtils.valueOfNoNull(sales.ProductName);
                }
                SaleHongChongPrintTemplate.Product objed =null;
                // The test is nonzero rather than positive, so a negative pack count also produces
                // an entry here, unlike the return and order sections.
                if (Utils.obj2int(sales.SmallPackNum,0)!=0) {
                    objed =new SaleHongChongPrintTemplate.Product();
                    objed.Name = name_local;
                    objed.Unit = TextUtils.valueOfNoNull(sales.SmallPack);
                    objed.PlanCount = "";
                    objed.Count = NumberUtils.getInt(sales.SmallPackNum);
                    objed.Amount = NumberUtils.getPrice(sales.SmallMoney);
                }

                if (Utils.obj2int(sales.BigPackNum,0)!=0) {
                    SaleHongChongPrintTemplate.Product objedBig =new SaleHongChongPrintTemplate.Product();
                    objedBig.Name = name_local;
                    objedBig.Unit = TextUtils.valueOfNoNull(sales.BigPack);
                    objedBig.PlanCount = "";
                    objedBig.Count = NumberUtils.getInt(sales.BigPackNum);
                    objedBig.Amount = NumberUtils.getPrice(sales.BigMoney);
                    if (objed != null) {
                        objed.bigProduct = objedBig;
                    } else {
                        objed=objedBig;
                    }
                }
                if(objed!=null){
                    mList.add(objed);
                }

            }
            saleHongChongPrintTemplate.setDeliveryProductList(mList);

            // The privilege reaches the template only when it is positive; otherwise its setter is
            // not called at all.
            double Privilege= 0d;
            if(mData.deliveryTotalSumLists.size()>0){
                Privilege=mData.deliveryTotalSumLists.get(0).Privilege;
            }
            if (Privilege> 0) {
                saleHongChongPrintTemplate.setDeliveryPrivilege(NumberUtils.getPrice(Privilege));
            }
            saleHongChongPrintTemplate.setM配送商品小计(NumberUtils.getPrice(mData.deliveryTotalSumLists.size()>0?mData.deliveryTotalSumLists.get(0).deliveryTotalSum:"0"));
        }
        //订货商品（预订单）
        if (!mData.ordersLists.isEmpty()) {
            // Orders follow the return-goods scheme: a small-pack Product first, dropped when its
            // formatted count reads as zero, plus a positive big-pack Product that is either
            // nested in it or promoted in its place.
            List<SaleHongChongPrintTemplate.Product> orderGoodsList = new ArrayList<>();
            for(HongChongEntity.DetailsQueryOrderGoods goods:mData.ordersLists){
                SaleHongChongPrintTemplate.Product objbg =new SaleHongChongPrintTemplate.Product();
                String typestr = TextUtils.valueOfNoNull(goods.UseTypeDesc);
                String name_local;
                if (TextUtils.isEmptyOrOnlyWhiteSpace(typestr)) {
                    name_local = TextUtils.valueOfNoNull(goods.ProductName);
                } else {
                    name_local = "(" + typestr + ")" + TextUtils.valueOfNoNull(goods.ProductName);
                }
                objbg.Name = name_local;
                objbg.Unit = TextUtils.valueOfNoNull(goods.SmallPack);
                objbg.Price = NumberUtils.getPrice(goods.SmallPrice);
                objbg.Amount = NumberUtils.getPrice(goods.SmallMoney);
                objbg.Count =NumberUtils.getInt(goods.SmallPackNum);
                if(Utils.obj2int(objbg.Count,0)==0){
                    objbg =null;
                }
                if(Utils.obj2int(goods.BigPackNum,0)>0){
                    SaleHongChongPrintTemplate.Product objbgBig =new SaleHongChongPrintTemplate.Product();
                    objbgBig.Count = NumberUtils.getInt(goods.BigPackNum);
                    objbgBig.Name = name_local;
                    objbgBig.Unit = TextUtils.valueOfNoNull(goods.BigPack);
                    objbgBig.Price = NumberUtils.getPrice(goods.BigPrice);
                    objbgBig.Amount = NumberUtils.getPrice(goods.BigMoney);
                    if(Utils.obj2int(objbgBig.Count,0)==0){
                        objbgBig =null;
                    }
                    if(objbg==null){
                        objbg = objbgBig;
                    }else {
                        objbg.bigProduct=objbgBig;
                    }
                }
                if(objbg!=null){
                    orderGoodsList.add(objbg);
                }

            }
            saleHongChongPrintTemplate.setReserveProductList(orderGoodsList);

            double Privilege= 0d;
            if(mData.ordersTotalSumLists.size()>0){
                Privilege=mData.ordersTotalSumLists.get(0).Privilege;
            }
            if (Privilege > 0) {
                saleHongChongPrintTemplate.setOrderGoodPrivilege(NumberUtils.getPrice(Privilege));
            }
            // The order weight total is handed over only when it parses above zero, formatted and
            // suffixed with "KG".
            if(mData.orderTotalWeightLists.size()>0&&(Utils.obj2double(mData.orderTotalWeightLists.get(0).TotalWeight,0d)>0))
            {
                saleHongChongPrintTemplate.setM订货重量总计(NumberUtils.getPrice(mData.orderTotalWeightLists.size()>0?mData.orderTotalWeightLists.get(0).TotalWeight:"")+"KG");
            }

            saleHongChongPrintTemplate.setM订货金额总计(NumberUtils.getPrice(mData.ordersTotalSumLists.size()>0?mData.ordersTotalSumLists.get(0).OrderTotalSum:"0"));
        }
        //销售商品

        if (!mData.salesGoodsLists.isEmpty()) {
            List<SaleHongChongPrintTemplate.Product> sellProductList = new ArrayList<>();
            // Sales use the delivery scheme of nonzero counts, but both pack entries also carry
            // the stock status and the unit price.
            for(HongChongEntity.DetailsQuerySales sales:mData.salesGoodsLists){
                String name_local = TextUtils.valueOfNoNull(sales.ProductName);
                String typestr = TextUtils.valueOfNoNull(sales.UseTypeDesc);
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(typestr)){
                    name_local = "("+typestr+")"+TextUtils.valueOfNoNull(sales.ProductName);
                }
                SaleHongChongPrintTemplate.Product objed =null;
                if (Utils.obj2int(sales.SmallPackNum,0)!=0) {
                    objed =new SaleHongChongPrintTemplate.Product();
                    objed.Name = name_local;
                    objed.Satus = TextUtils.valueOfNoNull(sales.StockSatusName);
                    objed.Unit = TextUtils.valueOfNoNull(sales.SmallPack);
                    objed.Count = NumberUtils.getInt(sales.SmallPackNum);
                    objed.Price = NumberUtils.getPrice(sales.SmallPrice);
                    objed.Amount = NumberUtils.getPrice(sales.SmallMoney);
                }

                if (Utils.obj2int(sales.BigPackNum,0)!=0) {
                    SaleHongChongPrintTemplate.Product objedBig =new SaleHongChongPrintTemplate.Product();
                    objedBig.Satus = TextUtils.valueOfNoNull(sales.StockSatusName);
                    objedBig.Name = name_local;
                    objedBig.Unit = TextUtils.valueOfNoNull(sales.BigPack);
                    objedBig.Count = NumberUtils.getInt(sales.BigPackNum);
                    objedBig.Price = NumberUtils.getPrice(sales.BigPrice);
                    objedBig.Amount = NumberUtils.getPrice(sales.BigMoney);
                    if (objed != null) {
                        objed.bigProduct = objedBig;
                    } else {
                        objed=objedBig;
                    }
                }
                if(objed!=null){
                    sellProductList.add(objed);
                }

            }
            saleHongChongPrintTemplate.setSellProductList(sellProductList);

            double Privilege= 0d;
            if(mData.salesTotalSumLists.size()>0){
                Privilege=mData.salesTotalSumLists.get(0).Privilege;
            }
            if (Privilege> 0) {
                saleHongChongPrintTemplate.setSalePrivilege(NumberUtils.getPrice(Privilege));
            }
            if(mData.salesTotalWeightLists.size()>0&&(Utils.obj2double(mData.salesTotalWeightLists.get(0).TotalWeight,0d)>0))
            {
                saleHongChongPrintTemplate.setM销售重量合计(NumberUtils.getPrice(mData.salesTotalWeightLists.size()>0?mData.salesTotalWeightLists.get(0).TotalWeight:"")+"KG");
            }
            saleHongChongPrintTemplate.setM销售商品小计(NumberUtils.getPrice(mData.salesTotalSumLists.size()>0?mData.salesTotalSumLists.get(0).salesTotalSum:"0"));
           
            // The sales discount total is set to an empty string.
            saleHongChongPrintTemplate.setM销售折扣合计("");
        }

        //奖卡(J)
        if (!mData.jCashAwardCardLists.isEmpty()) {
            // Only J cards whose AwardCardNum parses above zero are printed, and only those get a
            // TotalSum. The section total comes from the cash-award summary, not from these rows.
            List<SaleHongChongPrintTemplate.AwardCard> cardJList = new ArrayList<>();
            for(HongChongEntity.DetailsQueryCashAwardCardJ cardJ:mData.jCashAwardCardLists){
                SaleHongChongPrintTemplate.AwardCard objed =new SaleHongChongPrintTemplate.AwardCard();

                objed.AwardCardName = TextUtils.valueOfNoNull(cardJ.AwardCardName);
                objed.AwardCardNum = NumberUtils.getInt(cardJ.AwardCardNum);
                if(Utils.obj2int(cardJ.AwardCardNum,0)>0){
                    objed.TotalSum = NumberUtils.getPrice(cardJ.TotalSum);
                    cardJList.add(objed);
                }


            }
            saleHongChongPrintTemplate.setCashAwardCardList(cardJList);

            saleHongChongPrintTemplate.setM兑奖金额合计(NumberUtils.getPrice(mData.cashAwardMoneySumLists.size()>0?mData.cashAwardMoneySumLists.get(0).CashAwardMoney:"0"));
        }

        //奖卡(H)
        if (!mData.hCashAwardCardLists.isEmpty()) {
            // Unlike the screen's grouping, printing keys H groups by the card-name string in a
            // HashMap, so their order is not tied to the server's order. Cards with a count of
            // zero or less are skipped, so a name whose cards are all zero gets no group.
            Map<String, List<SaleHongChongPrintTemplate.AwardCard>> mapH =new HashMap<>();
            for (HongChongEntity.DetailsQueryCashAwardCardH cardH : mData.hCashAwardCardLists) {
                SaleHongChongPrintTemplate.AwardCard objed =new SaleHongChongPrintTemplate.AwardCard();
                String keyName = TextUtils.valueOfNoNull(cardH.AwardCardName);
                objed.AwardCardName = keyName;
                objed.AwardCardNum = NumberUtils.getInt(cardH.AwardCardNum);
                if(Utils.obj2int(cardH.AwardCardNum,0)>0){
                    objed.ProductName=TextUtils.valueOfNoNull(cardH.ProductName);
                    objed.ProductNum=TextUtils.valueOfNoNull(cardH.Count);
                    objed.ProductUnit="";
                    List<SaleHongChongPrintTemplate.AwardCard> cardHList = mapH.get(keyName);
                    if (cardHList == null) {
                        cardHList = new ArrayList<>();
                    }
                    cardHList.add(objed);
                    mapH.put(keyName, cardHList);
                }
            }
            saleHongChongPrintTemplate.setProductAwardCardMap(mapH);
        }

        //奖卡(K)
        if (!mData.kCashAwardCardLists.isEmpty()) {
            Map<String, List<SaleHongChongPrintTemplate.AwardCard>> mapK =new HashMap<>();
            // totalMon sums TotalSum over the printed K cards only. Example: two kept cards with
            // 10.5 and 4.5 give 15.0 before formatting. Unlike the J section, this total is
            // computed here rather than read from a summary.
            double totalMon=0d;

            for (HongChongEntity.DetailsQueryCashAwardCardK cardK : mData.kCashAwardCardLists) {
                SaleHongChongPrintTemplate.AwardCard objed =new SaleHongChongPrintTemplate.AwardCard();
                String keyName = TextUtils.valueOfNoNull(cardK.AwardCardName);
                objed.AwardCardName = keyName;
                objed.AwardCardNum = NumberUtils.getInt(cardK.AwardCardNum);
                if(Utils.obj2int(cardK.AwardCardNum,0)>0){
                    objed.ProductName=TextUtils.valueOfNoNull(cardK.ProductName);
                    objed.ProductNum=TextUtils.valueOfNoNull(cardK.Count);
                    objed.TotalPaySum=cardK.TotalSum;
                    objed.ProductUnit="";
                    List<SaleHongChongPrintTemplate.AwardCard> cardKList = mapK.get(keyName);
                    if (cardKList == null) {
                        cardKList = new ArrayList<>();
                    }
                    totalMon=totalMon+cardK.TotalSum;
                    cardKList.add(objed);
                    mapK.put(keyName, cardKList);
                }
            }
            saleHongChongPrintTemplate.setPaySumAwardCardMap(mapK);
            saleHongChongPrintTemplate.setM加币兑奖金额合计(NumberUtils.getPrice(totalMon));
        }

        //应收
        if (!mData.receivableLists.isEmpty()) {
            List<SaleHongChongPrintTemplate.YingShou> ysList = new ArrayList<>();
            for(HongChongEntity.DetailsQueryReceivable receivable:mData.receivableLists){
                SaleHongChongPrintTemplate.YingShou obj =new SaleHongChongPrintTemplate.YingShou();
                // Each receivable amount is parsed with 0 as the fallback and then formatted, and
                // its type text is CashCategoryDesc.
                obj.Amount = NumberUtils.getPrice(Utils.obj2double(receivable.TradeSum,0));
                obj.Type = TextUtils.valueOfNoNull(receivable.CashCategoryDesc);
                ysList.add(obj);
            }
            saleHongChongPrintTemplate.setYingShouList(ysList);
        }

        //冲抵费用
        saleHongChongPrintTemplate.set冲抵费用List(mData.m冲抵费用List);
        // Both fee lists are handed over as the raw entity lists, even when empty. Their totals
        // are the raw summary values turned into text by string concatenation rather than by
        // getPrice, and both are "0" when there is no bill summary.
        saleHongChongPrintTemplate.set冲抵费用总计(mData.detailsQueryBillLists.size()>0?mData.detailsQueryBillLists.get(0).ChargeAgainstSum+"": "0");
        //非冲抵费用
        saleHongChongPrintTemplate.set非冲抵费用List(mData.m非冲抵费用List);
        saleHongChongPrintTemplate.set非冲抵费用合计(mData.detailsQueryBillLists.size()>0?mData.detailsQueryBillLists.get(0).NoChargeAgainstSum+"": "0");

        //实收
        if (!mData.tradeNoteLists.isEmpty()) {
            List<SaleHongChongPrintTemplate.ShiShou> ssList = new ArrayList<>();
            for(HongChongEntity.DetailsQueryTradeNote note:mData.tradeNoteLists){
                SaleHongChongPrintTemplate.ShiShou obj =new SaleHongChongPrintTemplate.ShiShou();
                // Paid amounts are parsed with 0 as the fallback and formatted, as the receivable
                // amounts are, with CashTypeDesc as the type.
                obj.Amount = NumberUtils.getPrice(Utils.obj2double(note.TradeSum,0));
                obj.Type = TextUtils.valueOfNoNull(note.CashTypeDesc);
                ssList.add(obj);
            }
            saleHongChongPrintTemplate.setShiShouList(ssList);
        }

        // The receivable and paid totals are likewise raw values concatenated into text, while the
        // balance goes through getPrice as the screen's settlement field does.
        saleHongChongPrintTemplate.setM应收总计(mData.detailsQueryBillLists.size()>0?mData.detailsQueryBillLists.get(0).ReceivableMoney+"": "0");
        saleHongChongPrintTemplate.setM实收现金(mData.detailsQueryBillLists.size()>0?mData.detailsQueryBillLists.get(0).PaidMoney+"": "0");
        saleHongChongPrintTemplate.setM本次结余(NumberUtils.getPrice(mData.detailsQueryBillLists.size()>0?mData.detailsQueryBillLists.get(0).CurrentArrears:"0"));


        saleHongChongPrintTemplate.setCompanyName(VSfaConfig.getCompanyName());
        // The company name is the last field set, so the template is fully filled before the
        // print-or-share dialog opens.
        saleHongChongPrintTemplate.printNowAfterShowSelectPrintOrShareDialog(this);
    }
}
