/*
 * Binds the rows of an award-card list, where each row's entry has a count the user edits with
 * plus and minus buttons or by typing. The award type key picks one of three layouts: "01" shows a
 * money sum, while "02" and "03" show product stock and keep the stock singleton's used count in
 * step with the row. The text watcher on the count field is where the entity and the stock are
 * actually updated. The buttons only check stock and then set the text, which fires the watcher. A
 * caller-supplied map from SKU to stock TextViews lets a change in one row refresh the stock text
 * of every other visible row with the same SKU.
 */
package net.fentalio.vsfa.v116v.ticket;

import android.app.AlertDialog;
import android.content.Context;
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

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.NestFullListViewAdapter;
import net.fentalio.vsfa.v003v.component.NestFullViewHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class TicketCardInnerListAdapter_MPU extends NestFullListViewAdapter<AwardCardTypeEntity>{
    /**
     * Only used to build the delete confirmation dialog, so it must be a context that can show
     * dialogs.
     */
    private final Context mContext;
    /**
     * Read only while a row is bound, so a new value shows on rows bound after the call.
     */
    private boolean mEnableDeleteItem;
    /**
     * Receives the row's entity once the user confirms the delete; if null, confirming does
     * nothing.
     */
    private Runnable1<AwardCardTypeEntity> mOnProductDeleteListener;
    /**
     * Run after a "01" row's sum changes on any edit, and after a "03" row's pay total changes
     * once stock accepts the new count.
     */
    private final Runnable mOnTicketMoneyUpdatedListener;
    /**
     * Owned by the caller and changed here: bound stock views are added to it, and views no longer
     * attached are pruned from it during refresh.
     */
    private final Map<String, List<TextView>> mSkuAndStockInfoViewMap;

    /**
     * The map must not be null, because binding a "02" or "03" row reads and writes it.
     */
    public TicketCardInnerListAdapter_MPU(Context context, List<AwardCardTypeEntity> data, Map<String, List<TextView>> skuAndStockInfoViewMap, Runnable onTicketMoneyUpdatedListener) {
        super(R.layout.work_ticket_expand_list_item, data);
        mContext = context;
        mOnTicketMoneyUpdatedListener = onTicketMoneyUpdatedListener;
        mSkuAndStockInfoViewMap = skuAndStockInfoViewMap;
    }


    @Override
    public void onBind(int positionInList, final AwardCardTypeEntity item, NestFullViewHolder viewHolder) {
        // The separator line is hidden only above the first row.
        viewHolder.getView(R.id.splitline).setVisibility(0 == positionInList ? View.GONE : View.VISIBLE);
        final LinearLayout layoutStockInfo = (LinearLayout) viewHolder.getView(R.id.layoutAction);
        LinearLayout layoutCash2Type = (LinearLayout) viewHolder.getView(R.id.layoutCash2Type);
        final TextView txvProductCount = (TextView) viewHolder.getView(R.id.txvProductCount);
        final TextView txvPaySum = (TextView) viewHolder.getView(R.id.txvPaySum);
        final TextView txvTicketCount = (TextView) viewHolder.getView(R.id.txvTicketCount);
        final TextView txvTicketResult = (TextView) viewHolder.getView(R.id.txvTicketResult);
        final EditTextEx2 edtCount = (EditTextEx2) viewHolder.getView(R.id.edtCount);
        // Without this, the setText calls below would fire a watcher still holding the entity of
        // the row this view showed before, changing that entity and its stock.
        edtCount.clearAllTextChangedListener();//列表项视图会被复用，所以先清除掉之前绑定的文本监听

        TextView txvProductName = (TextView) viewHolder.getView(R.id.txvTicketProductName);
        txvProductName.setText(TextUtils.valueOfNoNull(item.getProductName()));

        // INVISIBLE keeps the icon's space, so row layout does not shift when deleting is turned
        // off.
        viewHolder.getView(R.id.ivDelete).setVisibility(mEnableDeleteItem? View.VISIBLE:View.INVISIBLE);
        viewHolder.getView(R.id.ivDelete).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                new AlertDialog.Builder(mContext).setTitle(R.string.label_warning_infomation).setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null).setPositiveButton(R.string.label_ok, (dialogInterface, i) -> {
                            if(mOnProductDeleteListener != null){
                                mOnProductDeleteListener.run(item);
                            }
                        }).show();
            }
        });
        // These texts are set before the watcher is attached further down, so filling the row does
        // not itself trigger a stock change.
        switch (TextUtils.valueOfNoNull(item.getAwardTypeKey())){
            case "01":
                layoutCash2Type.setVisibility(View.GONE);
                txvPaySum.setText(R.string.text_exchange);
                txvTicketResult.setText(R.string.label_Money_unit);
                edtCount.setText(NumberUtils.getInt(item.getAwardCount()));
                txvTicketCount.setText(NumberUtils.getPrice(item.getAwardSum()));
                break;
            case "02":
                // The stock text is filled first, then the view and layout are tagged and
                // registered under the SKU for cross-row refresh.
                updateStockInfo(item, txvProductCount, layoutStockInfo);
                otherStockInfoView_BindIt(item, txvProductCount, layoutStockInfo);
                layoutCash2Type.setVisibility(View.VISIBLE);
                txvPaySum.setText(R.string.text_exchange);
                txvTicketResult.setText(TextUtils.valueOfNoNull(item.getProductUnit()));
                edtCount.setText(NumberUtils.getInt(item.getAwardCount()));
                txvTicketCount.setText(NumberUtils.getInt(item.getAwardSum()));
                break;
            case "03":
                updateStockInfo(item, txvProductCount, layoutStockInfo);
                otherStockInfoView_BindIt(item, txvProductCount, layoutStockInfo);
                layoutCash2Type.setVisibility(View.VISIBLE);
                txvPaySum.setText(R.string.text_add_money);
                // Reads as the exchange label, then the award sum as an integer, then the product
                // unit.
                txvTicketResult.setText(String.format("%s%s%s", VSfaApplication.getInstance().getString(R.string.text_yuan_exchange),
                        NumberUtils.getInt(item.getAwardSum()), TextUtils.valueOfNoNull(item.getProductUnit())));
                edtCount.setText(NumberUtils.getInt(item.getAwardCount()));
                txvTicketCount.setText(NumberUtils.getPrice(item.getPaySumTotal()));
                break;
        }

        // For "02" and "03" rows the proposed sum is coefficient × count, cut to an int. For
        // example, coefficient 2.5 and count 3 give 7.5, which becomes 7. That sum is checked
        // against stock before the text changes, and only the text change reaches the watcher that
        // commits it.
        viewHolder.getView(R.id.btn_big_count_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtCount.requestFocus();
                // An empty or non-numeric field counts as 0.
                int count = Utils.obj2int(edtCount.getText(), 0);
                count++;
                switch (TextUtils.valueOfNoNull(item.getAwardTypeKey())){
                    case "01":
                        edtCount.setText(NumberUtils.getInt(count));
                        break;
                    case "02"://兑货
                    case "03":
                        int nowAwardSum = Utils.obj2int(item.getAwardSum(),0);
                        int newAwardSum = item.getCoefficientAsBigDecimal().multiply(new BigDecimal(count)).intValue();
                        if (StockOperationPresentation_MPU.getInstance().isHadEnoughCount(item.getSKU(),
                                "01",
                                item.getProductID(), nowAwardSum, newAwardSum)) {
                            edtCount.setText(NumberUtils.getInt(count));
                        } else {
                            ToastEx.show(TextUtils.getString(R.string.p1227));
                        }
                        break;
                }
                // Puts the cursor at the end, since setText would otherwise leave it at the start.
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });
        viewHolder.getView(R.id.btn_count_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtCount.requestFocus();
                int count = Utils.obj2int(edtCount.getText(), 0);
                // At 0 nothing changes, so this button never produces a negative count.
                if(count > 0){
                    count--;
                    switch (TextUtils.valueOfNoNull(item.getAwardTypeKey())){
                        case "01":
                            edtCount.setText(NumberUtils.getInt(count));
                            break;
                        case "02"://兑货
                        case "03":
                            // A decrease is still passed through the stock check, which is given
                            // both the current and the proposed sum.
                            int nowAwardSum = Utils.obj2int(item.getAwardSum(),0);
                            int newAwardSum = item.getCoefficientAsBigDecimal().multiply(new BigDecimal(count)).intValue();
                            if (StockOperationPresentation_MPU.getInstance().isHadEnoughCount(item.getSKU(),
                                    "01",
                                    item.getProductID(), nowAwardSum, newAwardSum)) {
                                edtCount.setText(NumberUtils.getInt(count));
                            } else {
                                ToastEx.show(TextUtils.getString(R.string.p1227));
                            }
                            break;
                    }

                }
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });

        edtCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The typed text is parsed with 0.0 as the fallback, so clearing the field is
                // treated as a count of zero.
                BigDecimal newCountBigDecimal = Utils.obj2BigDecimal(editable.toString(), 0.0);
                switch (TextUtils.valueOfNoNull(item.getAwardTypeKey())){
                    case "01":
                        // For example, coefficient 5 and count 3 give a sum of 15, stored and
                        // shown through getPrice. No stock is involved for this type.
                        BigDecimal newPaySum = item.getCoefficientAsBigDecimal().multiply(newCountBigDecimal);
                        item.setAwardCount(NumberUtils.getInt(newCountBigDecimal));
                        item.setAwardSum(NumberUtils.getPrice(newPaySum));
                        txvTicketCount.setText(NumberUtils.getPrice(newPaySum));
                        txvTicketResult.setText(R.string.label_Money_unit);
                        if(mOnTicketMoneyUpdatedListener != null) {
                            mOnTicketMoneyUpdatedListener.run();
                        }
                        break;
                    case "02"://兑货
                    case "03":
                    // Any key other than "01", including unknown keys, goes through the stock
                    // path.
                    default:
                        // The current count is kept so the field can be restored if stock refuses
                        // the change.
                        int nowAwardCount = Utils.obj2int(item.getAwardCount(),0);
                        int nowAwardSum = Utils.obj2int(item.getAwardSum(),0);
                        int newAwardSum = item.getCoefficientAsBigDecimal().multiply(newCountBigDecimal).intValue();
                        // Swaps the old award sum for the new one in the stock usage. The entity
                        // is only updated when this returns true, so the entity and the stock stay
                        // in step.
                        if(StockOperationPresentation_MPU.getInstance().changeUseCount(item.getSKU(),
                                "01",
                                item.getProductID(),
                                nowAwardSum, newAwardSum)){
                            item.setAwardCount(NumberUtils.getInt(newCountBigDecimal));
                            item.setAwardSum(NumberUtils.getInt(newAwardSum));
                            updateStockInfo(item, txvProductCount, layoutStockInfo);

                            // Other rows showing the same SKU read the same stock counts, so their
                            // texts are refreshed too.
                            otherStockInfoView_RefreshIt(item, txvProductCount, layoutStockInfo);

                        } else {
                            ToastEx.show(TextUtils.getString(R.string.p1227));
                            // The old text is restored with all watchers removed, so the restore
                            // does not re-enter this method. The watcher is then attached again.
                            edtCount.clearAllTextChangedListener();
                            edtCount.setText(NumberUtils.getInt(nowAwardCount));
                            edtCount.addTextChangedListener(this);//绑定之前的监听
                            edtCount.setSelection(edtCount.getText().toString().length());
                            // Returns early so the labels and the money listener are left as they
                            // were before the refused edit.
                            return;
                        }
                        // After a successful change, only keys "02" and "03" update the labels.
                        // Other keys get the stock refresh alone.
                        if (TextUtils.equals(TextUtils.valueOfNoNull(item.getAwardTypeKey()),"02")) {
                            txvTicketCount.setText(NumberUtils.getInt(newAwardSum));
                            txvTicketResult.setText(TextUtils.valueOfNoNull(item.getProductUnit()));
                        } else if (TextUtils.equals(TextUtils.valueOfNoNull(item.getAwardTypeKey()),"03")){
                            // The pay total is count × unit pay sum. For example, 4 × 1.5 gives 6
                            // before getPrice formats it.
                            String paySumTotal = NumberUtils.getPrice(newCountBigDecimal.multiply(Utils.obj2BigDecimal(item.getPaySum(), 0.0)));
                            item.setPaySumTotal(paySumTotal);
                            txvTicketCount.setText(paySumTotal);
                            txvTicketResult.setText(String.format("%s%s%s", VSfaApplication.getInstance().getString(R.string.text_yuan_exchange),
                                    NumberUtils.getInt(newAwardSum), TextUtils.valueOfNoNull(item.getProductUnit())));
                            if(mOnTicketMoneyUpdatedListener != null) {
                                mOnTicketMoneyUpdatedListener.run();
                            }
                        }
                        break;
                }

            }
        });


    }

    /**
     * Chains tags from the stock TextView to its layout, and from the layout to the entity. This
     * is how the refresh finds which entity another row's view belongs to. The contains check
     * stops a rebound view from being added twice under one SKU.
     */
    private void otherStockInfoView_BindIt(AwardCardTypeEntity item, final TextView txvProductCount, final LinearLayout layoutStockInfo)
    {
        txvProductCount.setTag(layoutStockInfo);
        layoutStockInfo.setTag(item);
        List<TextView> stockInfoViewList = mSkuAndStockInfoViewMap.get(item.getSKU());
        if (stockInfoViewList == null)
        {
            stockInfoViewList = new ArrayList<TextView>();
            mSkuAndStockInfoViewMap.put(item.getSKU(), stockInfoViewList);
        }
        if(!stockInfoViewList.contains(txvProductCount)) {
            stockInfoViewList.add(txvProductCount);
        }
    }

    /**
     * Walks the views registered under the entity's SKU with an iterator, so entries can be
     * removed mid-loop. Views not attached to a window, or with no handler, are dropped. The
     * editing row's own view is skipped, since its caller has just updated it.
     */
    private void otherStockInfoView_RefreshIt(AwardCardTypeEntity item, final TextView txvProductCount, final LinearLayout layoutStockInfo)
    {
        List<TextView> stockInfoViewList = mSkuAndStockInfoViewMap.get(item.getSKU());
        if ((stockInfoViewList != null) && (!stockInfoViewList.isEmpty()))
        {
            for (Iterator<TextView> iterator = stockInfoViewList.iterator(); iterator.hasNext();)
            {
                TextView stockInfoView = iterator.next();
                if(((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && !stockInfoView.isAttachedToWindow()) || (stockInfoView.getHandler() == null) ) {
                    iterator.remove();
                    continue;
                }
                if(stockInfoView == txvProductCount) continue;

                // A reused view may still sit in a list under an SKU it no longer shows. The tag
                // chain and the SKU comparison below skip such stale entries.
                LinearLayout layoutStockInfo1 = (LinearLayout) stockInfoView.getTag();
                if(layoutStockInfo1 == null || layoutStockInfo1==layoutStockInfo)continue;

                AwardCardTypeEntity item1 = (AwardCardTypeEntity) layoutStockInfo1.getTag();
                if(item1 == null || item1.getSKU() == null || !item1.getSKU().equals(item.getSKU())) continue;
                updateStockInfo(item1, stockInfoView, layoutStockInfo1);
            }
        }
    }

    public void setEnableDeleteItem(boolean enableDeleteItem) {
        mEnableDeleteItem = enableDeleteItem;
    }

    public void setOnProductDeleteListener(Runnable1<AwardCardTypeEntity> onProductDeleteListener) {
        mOnProductDeleteListener = onProductDeleteListener;
    }

    /**
     * Builds one "countunit" part for each unit of the SKU, separated by spaces, taking each count
     * from the stock singleton. For example, counts 2 and 0 for units box and piece give "2box
     * 0piece".
     */
    private void updateStockInfo(AwardCardTypeEntity entity, TextView txvProductCount, LinearLayout layoutStockInfo){
        final String newSKU = entity.getSKU();
        StringBuilder stockInfo = new StringBuilder();
        boolean hasStock = false;
        List<ProductUnitEntity> unitList = new ProductUnitEntity.Dao().getUnitList(newSKU);
        for (ProductUnitEntity unit : unitList)
        {
            int count = StockOperationPresentation_MPU.getInstance().getCount(newSKU, "01", unit.getProductID());
            if(count>0) hasStock=true;
            stockInfo.append(count).append(TextUtils.valueOfNoNull(unit.getUnit())).append(" ");
        }
        if (stockInfo.length() > 0)
        {
            // Removes the trailing space left by the loop. This is skipped when the SKU has no
            // units, which leaves the text empty.
            stockInfo.deleteCharAt(stockInfo.length() - 1);
        }
        txvProductCount.setText(stockInfo);
        // The layout stays visible when any unit has stock, or when the row already claims some
        // count, so a claimed row is not hidden once stock runs out.
        layoutStockInfo.setVisibility((hasStock || (Utils.obj2int(entity.getAwardCount()) > 0)) ? View.VISIBLE : View.GONE);
    }
}
