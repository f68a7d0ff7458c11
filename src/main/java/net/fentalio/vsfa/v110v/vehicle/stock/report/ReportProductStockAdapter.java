/*
 * Binds each ReportStockProduct to a row with a big-unit and a small-unit CounterView, and writes
 * every counter change back into the item as a string count. Below the counters it shows HTML text
 * with the last reported stock and, when the show-last-order setting is on, the last restock. Both
 * histories come from caller-supplied maps keyed by product ID plus status key. When the limit
 * setting is on, each counter's maximum is the last report count plus any last restock count.
 * convert_getLastReport must run before convert_getLastSales because the second adds to the
 * maximum the first set. Status taps, lot taps and the delete button go to separate listeners, and
 * counter edits schedule a rebind of the row through a posted notifyItemChanged.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.os.Handler;
import android.text.Html;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class ReportProductStockAdapter extends BaseQuickAdapter<ReportStockProduct, BaseViewHolder> {

    /**
     * Keys are product ID concatenated with status key, for example "1001" + "A" gives "1001A".
     * Values are parsed with Utils.obj2int, so a missing key reads as whatever obj2int returns for
     * null.
     */
    private final Map<String, String> mLastReportPidStatusAndCountMap;
    /**
     * Same key scheme as the last-report map, holding last restock counts.
     */
    private final Map<String, String> mLastSalesPidStatusAndCountMap;
    /**
     * Optional and set after construction; while it is null, status taps do nothing.
     */
    private OnStockStatusClickListener mOnStockStatusClickListener;
    /**
     * May be null; the lot-button handlers check for null before calling it.
     */
    private final OnLotDetailClickListener mOnLotDetailClickListener;

    public ReportProductStockAdapter(ArrayList<ReportStockProduct> data, Map<String, String> lastReportPidStatusAndCountMap, Map<String, String> lastSalesPidStatusAndCountMap,OnLotDetailClickListener onLotDetailClickListener) {
        super(R.layout.report_product_stock_item, data);
        mLastReportPidStatusAndCountMap = lastReportPidStatusAndCountMap;
        mLastSalesPidStatusAndCountMap = lastSalesPidStatusAndCountMap;
        mOnLotDetailClickListener = onLotDetailClickListener;
    }

    @Override
    protected void convert(final BaseViewHolder helper, final ReportStockProduct item) {
        // The serial number is the 1-based layout position, so the row shows 1, 2, 3 in list
        // order.
        helper.setText(R.id.txvSN, TextUtils.valueOfNoNull(helper.getLayoutPosition() + 1));
        StockStatusEnum.initTextView(helper.getView(R.id.tvProductStatus), item.getProductStatusKey());
        helper.getView(R.id.tvProductStatus).setVisibility(CM01_LesseeCM.isEnableStockReportMutiStatusMode() ? View.VISIBLE : View.GONE);
        // Rows are recycled, so the old handler is cleared first; a row that is now hidden must
        // not keep a previous item's listener.
        helper.getView(R.id.tvProductStatus).setOnClickListener(null);
        if (helper.getView(R.id.tvProductStatus).getVisibility() == View.VISIBLE) {
            helper.getView(R.id.tvProductStatus).setOnClickListener(v -> {
                if (mOnStockStatusClickListener != null) {
                    mOnStockStatusClickListener.onStockStatusClick(item);
                }
            });
        }
        helper.setText(R.id.tvProductName, TextUtils.valueOfNoNull(item.getProductNameSmall()));
        helper.getView(R.id.imgStatus).setVisibility(item.IsFromAi ? View.VISIBLE : View.GONE);
        // The delete button is registered as a child view, so taps reach the adapter's item-child
        // click listener rather than a handler set here.
        helper.addOnClickListener(R.id.ivDelete);

        final CounterView bigCounter = helper.getView(R.id.cvBigCount);
        final CounterView smallCounter = helper.getView(R.id.cvSmallCount);
        // A new builder for each bind keeps the length check in convert_getLastReport limited to
        // that method's own output.
        final StringBuilder txvInfo = new StringBuilder();
        convert_getLastReport(item, txvInfo, bigCounter, smallCounter);
        convert_getLastSales(item, txvInfo, bigCounter, smallCounter);
        helper.setText(R.id.txvInfo, Html.fromHtml(String.valueOf(txvInfo)));

        // A product with no big-unit ID hides the whole big-unit block.
        helper.setVisible(R.id.layoutBigCount, !TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductIDBig()));
        helper.setText(R.id.tvBigUnit, item.getProductUnitNameBig());
        // The listener is attached before the count is loaded and captures this bind's item, so
        // edits on a recycled row update the current item.
        bigCounter.setOnCountChangeListener(new CounterView.onCountChangeListener() {
            @Override
            public void onCountChanged(int oldCount, int newCount) {
                item.setProductCountBig(String.valueOf(newCount));
                ReportProductStockAdapter.this.specialUpdate(helper.getAdapterPosition());
            }
        });
        // A blank or non-numeric stored count loads as 0, the fallback passed to obj2int.
        bigCounter.setCountNoNotify(Utils.obj2int(item.getProductCountBig(), 0));

        // In lot mode both counters act as buttons that open the item's lot detail. Otherwise the
        // handler is cleared so a recycled row drops the previous one.
        if(CM01_LesseeCM.isEnableStockReportLotMode()) {
            bigCounter.setButtonMode(true);
            bigCounter.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mOnLotDetailClickListener!=null) {
                        mOnLotDetailClickListener.onLotDetailClick(item);
                    }
                }
            });
        }else {
            bigCounter.setButtonMode(false);
            bigCounter.setButtonOnClickListener(null);
        }


        helper.setText(R.id.tvSmallUnit, item.getProductUnitNameSmall());
        smallCounter.setOnCountChangeListener(new CounterView.onCountChangeListener() {
            @Override
            public void onCountChanged(int oldCount, int newCount) {
                item.setProductCountSmall(String.valueOf(newCount));
                ReportProductStockAdapter.this.specialUpdate(helper.getAdapterPosition());
            }
        });
        smallCounter.setCountNoNotify(Utils.obj2int((item.getProductCountSmall()), 0));

        if(CM01_LesseeCM.isEnableStockReportLotMode()) {
            smallCounter.setButtonMode(true);
            smallCounter.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mOnLotDetailClickListener!=null) {
                        mOnLotDetailClickListener.onLotDetailClick(item);
                    }
                }
            });
        }else {
            smallCounter.setButtonMode(false);
            smallCounter.setButtonOnClickListener(null);
        }
    }

    /**
     * Appends the last-report part of the info text and, under the limit setting, caps each
     * counter at that count and records it on the item. For example, last report 5 gives a maximum
     * of 5; 0 switches the cap off.
     */
    private void convert_getLastReport(final ReportStockProduct item, StringBuilder txvInfo, CounterView bigCounter, CounterView smallCounter) {
        int countBig = Utils.obj2int(mLastReportPidStatusAndCountMap.get(item.getProductIDBig() + item.getProductStatusKey()));
        if(CM01_LesseeCM.isEnableReportProductStockLimitCurrentCount()){
            bigCounter.setMaxValue(countBig);
            bigCounter.setEnableMaxValue(bigCounter.getMaxValue()>0);
            item.setLastMaxCountBig(countBig);
        }
        // Only positive counts are shown, so a unit with no history adds nothing to the text.
        if (countBig > 0) {
            String bigCountFormatted = NumberUtils.getInt(countBig);
            String bigUnitName = item.getProductUnitNameBig();

            txvInfo.append("<font color=\"#323232\">").append("<b>").append(bigCountFormatted).append("</b>").append("</font>");
            txvInfo.append(bigUnitName).append(" ");
        }

        int countSmall = Utils.obj2int(mLastReportPidStatusAndCountMap.get(item.getProductIDSmall() + item.getProductStatusKey()));
        if(CM01_LesseeCM.isEnableReportProductStockLimitCurrentCount()){
            smallCounter.setMaxValue(countSmall);
            smallCounter.setEnableMaxValue(smallCounter.getMaxValue()>0);
            item.setLastMaxCountSmall(countSmall);
        }
        if (countSmall > 0) {
            String smallCountFormatted = NumberUtils.getInt(countSmall);
            String smallUnitName = item.getProductUnitNameSmall();

            txvInfo.append("<font color=\"#323232\">").append("<b>").append(smallCountFormatted).append("</b>").append("</font>");
            txvInfo.append(smallUnitName).append(" ");
        }

        // If either count was appended, the heading goes in front of them; otherwise the heading
        // is followed by the "none" marker.
        if (txvInfo.length() > 0) {
            txvInfo.insert(0, "<br/>上次库存:");
        } else {
            txvInfo.append("<br/>上次库存:无");
        }
    }

    /**
     * Appends the last-restock line and raises each counter's maximum by the restock count. When
     * the show-last-order setting is off, it returns at once and the maximum stays at the last
     * report count.
     */
    private void convert_getLastSales(final ReportStockProduct item, StringBuilder txvInfo, CounterView bigCounter, CounterView smallCounter) {
        if(!CM01_LesseeCM.isEnableReportProductStockShowLastOrder()){
            return;
        }

        txvInfo.append("<br/><br/>上次补货:");

        int countBig = Utils.obj2int(mLastSalesPidStatusAndCountMap.get(item.getProductIDBig() + item.getProductStatusKey()));
        if(CM01_LesseeCM.isEnableReportProductStockLimitCurrentCount()){
            // This adds to the maximum convert_getLastReport already set: last report 5 plus
            // restock 10 gives 15, and the item's last maximum is updated to 15.
            bigCounter.setMaxValue(bigCounter.getMaxValue() + countBig);
            bigCounter.setEnableMaxValue(bigCounter.getMaxValue()>0);
            item.setLastMaxCountBig(bigCounter.getMaxValue());
        }
        boolean hasLastBig = false;
        if (countBig > 0) {
            hasLastBig = true;
            String bigCountFormatted = NumberUtils.getInt(countBig);
            String bigUnitName = item.getProductUnitNameBig();
            txvInfo.append("<font color=\"#323232\">").append("<b>").append(bigCountFormatted).append("</b>").append("</font>");
            txvInfo.append(bigUnitName).append(" ");
        }

        boolean hasLastSmall = false;
        int countSmall = Utils.obj2int(mLastSalesPidStatusAndCountMap.get(item.getProductIDSmall() + item.getProductStatusKey()));
        if(CM01_LesseeCM.isEnableReportProductStockLimitCurrentCount()){
            smallCounter.setMaxValue(smallCounter.getMaxValue() + countSmall);
            smallCounter.setEnableMaxValue(smallCounter.getMaxValue()>0);
            item.setLastMaxCountSmall(smallCounter.getMaxValue());
        }
        if (countSmall > 0) {
            hasLastSmall = true;
            String smallCountFormatted = NumberUtils.getInt(countSmall);
            String smallUnitName = item.getProductUnitNameSmall();

            txvInfo.append("<font color=\"#323232\">").append("<b>").append(smallCountFormatted).append("</b>").append("</font>");
            txvInfo.append(smallUnitName).append(" ");
        }
        // The "none" marker is added only when neither unit had a positive restock count.
        if (!hasLastBig && !hasLastSmall) {
            txvInfo.append("无");
        }
        txvInfo.append("<br/>");
    }

    public void setOnStockStatusClickListener(OnStockStatusClickListener onStockStatusClickListener) {
        mOnStockStatusClickListener = onStockStatusClickListener;
    }

    /**
     * Skips the rebind when the holder reports -1, meaning it no longer has an adapter position.
     * The change is posted so the row is rebound after the counter's callback returns, not inside
     * it.
     */
    private void specialUpdate(final int index) {
        if (index == -1) {
            return;
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ReportProductStockAdapter.this.notifyItemChanged(index);
            }
        });
    }

    /**
     * Receives the item whose status label was tapped; the adapter only calls it while
     * multi-status mode shows the label.
     */
    public interface OnStockStatusClickListener {
        void onStockStatusClick(ReportStockProduct item);
    }

    /**
     * Receives the item whose counter button was tapped while lot mode is on.
     */
    public interface OnLotDetailClickListener
    {
        void onLotDetailClick(ReportStockProduct item);
    }
}
