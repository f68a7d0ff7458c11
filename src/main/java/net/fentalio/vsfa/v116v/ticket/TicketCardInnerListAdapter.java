/*
 * Binds each award entry of a ticket card into a list row and lets the user change its count,
 * keeping the entity fields, the row labels and the stock bookings in step. Award type "01" turns
 * count times coefficient into a money sum; types "02" and "03" book count times coefficient as a
 * product quantity through StockOperationPresentation and roll the field back when the booking is
 * refused. The plus and minus buttons only rewrite the count field, and the text watcher added in
 * onBind does the actual update. A map shared with the caller collects stock TextViews by SKU, so
 * that a change in one row can refresh the other rows showing the same SKU.
 */
package net.fentalio.vsfa.v116v.ticket;

import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.NestFullListViewAdapter;
import net.fentalio.vsfa.v003v.component.NestFullViewHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductManager;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

public class TicketCardInnerListAdapter extends NestFullListViewAdapter<AwardCardTypeEntity>
{
    /**
     * Used only by updateStockInfo, to look up the big and small units of a SKU.
     */
    private final ExchangeProductManager.SimpleProductInfo.DAO SimpleProductInfoDAO = new ExchangeProductManager.SimpleProductInfo.DAO(VSfaApplication.getInstance());
    /**
     * The caller's map is stored as the same reference, so entries added in
     * otherStockInfoView_BindIt and views pruned in otherStockInfoView_RefreshIt are visible to
     * the caller and to any other adapter sharing it.
     */
    private final Map<String, List<TextView>> mSkuAndStockInfoViewMap;
    public TicketCardInnerListAdapter(List<AwardCardTypeEntity> dataList, Map<String, List<TextView>> SKU_AND_TXV_PRODUCT_COUNT_MAP) {
        super(R.layout.work_ticket_expand_list_item, dataList);
        mSkuAndStockInfoViewMap = SKU_AND_TXV_PRODUCT_COUNT_MAP;
    }

    /**
     * Asks the stock presenter whether the booked quantity can move from the stored awardSum to
     * count times coefficient, for the fixed code "01". When the SKU equals the product ID both
     * amounts go in the second slot of each pair, otherwise in the first. For example, awardSum 4,
     * coefficient 2 and count 3 pass old 4 and new 6.
     */
    private boolean checkStockCount(AwardCardTypeEntity data, int count){
        int awardSum = Utils.obj2int(data.getAwardSum(), 0);
        // intValue truncates, so coefficient 1.5 with count 3 gives 4.5 and books 4.
        int productCountInt = data.getCoefficientAsBigDecimal().multiply(new BigDecimal(count)).intValue();
        return StockOperationPresentation.getInstance().checkStockCount(true, data.getSKU(), "01",
                data.getSKU().equals(data.getProductID())?0:awardSum, data.getSKU().equals(data.getProductID())?awardSum:0,
                data.getSKU().equals(data.getProductID())?0:productCountInt,data.getSKU().equals(data.getProductID())?productCountInt:0);
    }

    @Override
    public void onBind(int position, AwardCardTypeEntity data, final NestFullViewHolder holder) {
        final AwardCardTypeEntity itemData = data;
        // The separator line is hidden only above the first row.
        holder.getView(R.id.splitline).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        final LinearLayout layoutCash2Type = (LinearLayout) holder.getView(R.id.layoutCash2Type);
        final TextView txvProductCount = (TextView) holder.getView(R.id.txvProductCount);
        final TextView txvPaySum = (TextView) holder.getView(R.id.txvPaySum);
        final TextView txvTicketCount = (TextView) holder.getView(R.id.txvTicketCount);
        final TextView txvTicketResult = (TextView) holder.getView(R.id.txvTicketResult);
        final EditTextEx2 edtCount = (EditTextEx2) holder.getView(R.id.edtCount);
            // If this field was bound before, its earlier watcher would fire on the setText calls
            // below and update that earlier item's data and stock booking; clearing first prevents
            // that.
            edtCount.clearAllTextChangedListener();
        TextView txvTicketProductName = (TextView) holder.getView(R.id.txvTicketProductName);
        txvTicketProductName.setText(TextUtils.valueOfNoNull(data.getProductName()));

        // A key that matches no case leaves the labels and the count field with whatever they
        // showed before.
        switch (TextUtils.valueOfNoNull(data.getAwardTypeKey())) {
            case "01":
                layoutCash2Type.setVisibility(View.GONE);
                txvPaySum.setText(R.string.text_exchange);
                txvTicketResult.setText(R.string.label_Money_unit);
                edtCount.setText(NumberUtils.getInt(data.getAwardCount()));
                txvTicketCount.setText(NumberUtils.getPrice(data.getAwardSum()));
                break;
            case "02":
                // Types "02" and "03" show current stock and register the stock view under its
                // SKU, so edits in other rows with the same SKU refresh it.
                updateStockInfo(data,txvProductCount);
                otherStockInfoView_BindIt(data,txvProductCount);

                layoutCash2Type.setVisibility(View.VISIBLE);
                txvPaySum.setText(R.string.text_exchange);
                txvTicketResult.setText(TextUtils.valueOfNoNull(data.getProductUnit()));
                edtCount.setText(NumberUtils.getInt(data.getAwardCount()));
                txvTicketCount.setText(NumberUtils.getInt(data.getAwardSum()));
                break;
            case "03":
                updateStockInfo(data, txvProductCount);
                otherStockInfoView_BindIt(data,txvProductCount);

                layoutCash2Type.setVisibility(View.VISIBLE);
                txvPaySum.setText(R.string.text_add_money);
                txvTicketResult.setText(String.format("%s%s%s", VSfaApplication.getInstance().getString(R.string.text_yuan_exchange), NumberUtils.getInt(data.getAwardSum()), TextUtils.valueOfNoNull(data.getProductUnit())));
                edtCount.setText(NumberUtils.getInt(data.getAwardCount()));
                txvTicketCount.setText(NumberUtils.getPrice(data.getPaySumTotal()));
                break;
        }


        // Text that does not parse counts as 0, so the first press gives 1. For types "02" and
        // "03" the new count is written only if stock allows it; writing it triggers the watcher,
        // which does the booking.
        holder.getView(R.id.btn_big_count_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtCount.requestFocus();
                Editable strAwardCount = edtCount.getText();
                int count = Utils.obj2int(strAwardCount, 0) + 1;

                // get awardType
                String awardType = TextUtils.valueOfNoNull(data.getAwardTypeKey());
                switch (awardType) {
                    case "01":
                        edtCount.setText( NumberUtils.getInt(count));
                        break;
                    case "02":
                    case "03":
                        if(checkStockCount(itemData, count)) {
                            edtCount.setText( NumberUtils.getInt(count));
                        }
                        break;
                }
                // Keeps the cursor at the end of the field whether or not the text changed.
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });
        // Same flow as plus, but the count never goes below zero; at zero nothing is written.
        holder.getView(R.id.btn_count_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtCount.requestFocus();
                Editable strAwardCount = edtCount.getText();
                int count = Utils.obj2int(strAwardCount, 0);

                // 已经为0时不再减
                if (count > 0) {
                    // 减 1
                    count = count - 1;

                    // get awardType
                    String awardType = TextUtils.valueOfNoNull(data.getAwardTypeKey());
                    switch (awardType) {
                        case "01":
                            edtCount.setText( NumberUtils.getInt(count));
                            break;
                        case "02":
                        case "03":
                            if(checkStockCount(itemData, count)) {
                                edtCount.setText( NumberUtils.getInt(count));
                            }
                            break;
                    }
                }
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });
        // Fires for typed input and for the button writes above, so all data and stock updates
        // pass through here.
        edtCount.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {
                // Empty or non-numeric text is read as 0.
                BigDecimal modifyToCount = Utils.obj2BigDecimal(s.toString(), 0.0);       //本次更改后的件数
                String awardType = TextUtils.valueOfNoNull(data.getAwardTypeKey());
                if(awardType.equals("01"))
                {
                    //如果是在更改打折券，只更新打折券的两个值
                    BigDecimal modifyToAwardSum = modifyToCount.multiply(data.getCoefficientAsBigDecimal());//计算后的换取数量

                    // For type "01" the sum is money. For example, count 3 and coefficient 5 store
                    // an awardSum of 15 as a price.
                    data.setAwardCount(NumberUtils.getInt(modifyToCount));
                    data.setAwardSum(NumberUtils.getPrice(modifyToAwardSum));
                    txvTicketCount.setText(NumberUtils.getPrice(modifyToAwardSum));

                    //更改打折券UI
                    txvTicketResult.setText(R.string.label_Money_unit);
                    //通知打折券计算
                    if(mOnUpdateTicketMoneyListener!=null)mOnUpdateTicketMoneyListener.updateTicketMoney(data);
                }else{

                    // 如果是在更改商品件数
                    final int oldProductCount = Utils.obj2int(data.getAwardCount(), 0);
                    // The old values are read before the entity is overwritten, because the
                    // booking call needs the previous quantity.
                    final int oldAwardSum = Utils.obj2int(data.getAwardSum(), 0);
                    final int modifyToProductCount =  data.getCoefficientAsBigDecimal().multiply(modifyToCount).intValue(); //计算后的件数
                    // A false result means the booking was refused. The old count is restored with
                    // the listeners removed so this watcher does not run again on its own
                    // rollback, and then only this watcher is added back.
                    if (false == StockOperationPresentation.getInstance().changeUseStockProductCount(true, data.getSKU(), "01",
                            data.getSKU().equals(data.getProductID())?0:oldAwardSum, data.getSKU().equals(data.getProductID())?oldAwardSum:0,
                            data.getSKU().equals(data.getProductID())?0:modifyToProductCount,data.getSKU().equals(data.getProductID())?modifyToProductCount:0)) {
                        edtCount.clearAllTextChangedListener();
                        edtCount.setText( NumberUtils.getInt(oldProductCount));
                        edtCount.addTextChangedListener(this);
                        edtCount.setSelection(edtCount.getText().toString().length());
                        return;
                    }
                    data.setAwardCount(NumberUtils.getInt(modifyToCount));
                    // For types "02" and "03", awardSum holds the product quantity, not money.
                    // checkStockCount and the next change read it as the quantity already booked.
                    data.setAwardSum(NumberUtils.getInt(modifyToProductCount));

                    //SKU更改后，那么就需要刷新对应的UI
                    updateStockInfo(data,txvProductCount);
                    //需要更新兑换区域其它同SKU商品的库存显示
                    otherStockInfoView_RefreshIt(data, txvProductCount);

                    // Type "02" shows the booked quantity with the product unit.
                    if(awardType.equals("02"))
                    {
                        txvTicketCount.setText(NumberUtils.getInt(modifyToProductCount));
                        txvTicketResult.setText(TextUtils.valueOfNoNull(data.getProductUnit()));
                    }
                    else if(awardType.equals("03"))
                    {
                        //刷新加钱兑换的金额
                        BigDecimal paySum = modifyToCount.multiply(Utils.obj2BigDecimal(data.getPaySum(),0.0));
                        // The total is count times the unit pay sum; for example, 3 times 2.50
                        // stores 7.50. The listener is told so the ticket money can be recomputed.
                        data.setPaySumTotal(NumberUtils.getPrice(paySum));
                        txvTicketCount.setText(NumberUtils.getPrice(paySum));
                        txvTicketResult.setText(String.format("%s%s%s", VSfaApplication.getInstance().getString(R.string.text_yuan_exchange), NumberUtils.getInt(modifyToProductCount), TextUtils.valueOfNoNull(data.getProductUnit())));
                        if(mOnUpdateTicketMoneyListener!=null)mOnUpdateTicketMoneyListener.updateTicketMoney(data);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * The tag carries the entity so otherStockInfoView_RefreshIt can read the SKU the view
     * currently shows. The contains check stops the same view from being listed twice when it is
     * bound again.
     */
    private void otherStockInfoView_BindIt(AwardCardTypeEntity dataObj,TextView txvProductCount) {
        txvProductCount.setTag(dataObj);
        List<TextView> list = mSkuAndStockInfoViewMap.get(dataObj.getSKU());
        if (list == null) {
            list = new ArrayList<>();
            mSkuAndStockInfoViewMap.put(dataObj.getSKU(), list);
        }
        if (!list.contains(txvProductCount))
            list.add(txvProductCount);
    }

    /**
     * Walks the views listed for this SKU. It drops views that are detached from the window or
     * have no handler, skips the row that made the change, and skips views whose tagged entity now
     * has a different SKU, which can happen when the view was bound to another item.
     */
    private void otherStockInfoView_RefreshIt(AwardCardTypeEntity dataObj,TextView txvProductCount) {
        List<TextView> list = mSkuAndStockInfoViewMap.get(dataObj.getSKU());
        if (list != null && !list.isEmpty()) {
            Iterator<TextView> it = list.iterator();
            while (it.hasNext()) {
                TextView view = it.next();
                // The isAttachedToWindow check runs only on API 19 and up; below that only a
                // missing handler removes a view. Removing through the iterator avoids a
                // ConcurrentModificationException.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !view.isAttachedToWindow()) || view.getHandler() == null) {
                    it.remove();
                    continue;
                }
                if (view == txvProductCount) continue;
                AwardCardTypeEntity sku = (AwardCardTypeEntity) view.getTag();
                if (sku == null || sku.getSKU() == null || !sku.getSKU().equals(dataObj.getSKU()))
                    continue;
                updateStockInfo(sku, view);
            }
        }
    }

    /**
     * Optional; every call site checks for null, so without a listener the ticket money is simply
     * not recomputed.
     */
    private UpdateTicketMoneyListener mOnUpdateTicketMoneyListener;
    public void setOnUpdateTicketMoneyListener(UpdateTicketMoneyListener onUpdateTicketMoneyListener) {
        mOnUpdateTicketMoneyListener = onUpdateTicketMoneyListener;
    }
    public interface UpdateTicketMoneyListener{
        void updateTicketMoney(AwardCardTypeEntity data);
    }
    /**
     * With a stock record for the SKU under code "01", the view shows the big count and big unit,
     * then the small count and small unit, for example "2box 5bottle". Missing product info for a
     * stocked SKU throws a RuntimeException. With no stock record, the view shows "0" and the
     * product unit.
     */
    private void updateStockInfo(AwardCardTypeEntity aItemData, TextView txvProductCount) {
        StockProductEntity stockProductEntity = StockOperationPresentation.getInstance().getStockProduct(aItemData.getSKU(), "01");
        if (stockProductEntity != null) {
            ExchangeProductManager.SimpleProductInfo spInfo = SimpleProductInfoDAO.get(aItemData.getSKU());
            if(spInfo == null){
                LogEx.w(getClass().getSimpleName(), "获取不到理论上必须能获取到的产品信息SKU=", aItemData.getSKU());
                throw new RuntimeException("获取不到理论上必须能获取到的产品信息SKU=" + aItemData.getSKU());
            }
            // The big-unit part, with its trailing space, appears only when the product has a
            // non-blank big ID; otherwise only the small count is shown.
            String stockInfo = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(spInfo.getBigId())
                    ? (NumberUtils.getInt(stockProductEntity.getBigProductCount()) + TextUtils.valueOfNoNull(spInfo.getBigUnit()) + " ") : "";
            stockInfo += NumberUtils.getInt(stockProductEntity.getProductCount()) + TextUtils.valueOfNoNull(spInfo.getSmallUnit());
            txvProductCount.setText(stockInfo);
        } else {
            txvProductCount.setText(String.format("%s%s", "0", TextUtils.valueOfNoNull(aItemData.getProductUnit())));
        }
    }
}
