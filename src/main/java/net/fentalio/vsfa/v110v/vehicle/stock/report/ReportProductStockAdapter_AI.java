/*
 * Binds each ProductSKUStockEntity to a row with up to three unit slots, each holding a
 * CounterView. Entered counts go into a caller-owned map keyed by unit product ID plus status key,
 * not onto the entity. The static getLastReport and getLastSales build the history summaries from
 * the same key scheme, and each slot's counter maximum is the last report count plus, when restock
 * is shown, the last restock count. Deletion asks for confirmation in a dialog before calling the
 * delete listener. Counter edits post a notifyItemChanged for the row.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class ReportProductStockAdapter_AI extends BaseQuickAdapter<ProductSKUStockEntity, BaseViewHolder> {
    private final Map<String, String> mLastReportPidStatusAndCountMap;
    private final Map<String, String> mLastSalesPidStatusAndCountMap;
    /**
     * Written directly on every counter change, so the caller that passed this map sees the
     * entered counts without any callback.
     */
    private final Map<String, String> mPidStatusAndCountMap;
    private OnDeleteClickListener mOnDeleteClickListener;
    private OnStockStatusClickListener mOnStockStatusClickListener;

    public ReportProductStockAdapter_AI(List<ProductSKUStockEntity> data, Map<String, String> lastReportPidStatusAndCountMap, Map<String, String> lastSalesPidStatusAndCountMap, Map<String, String> pidStatusAndCountMap) {
        super(R.layout.report_product_stock_item_ai, data);
        mLastReportPidStatusAndCountMap = lastReportPidStatusAndCountMap;
        mLastSalesPidStatusAndCountMap = lastSalesPidStatusAndCountMap;
        mPidStatusAndCountMap = pidStatusAndCountMap;
    }

    /**
     * Walks every unit and lists those with a positive last-report count under the last-stock
     * heading. Example: units box and piece with counts 2 and 0 give the heading, bold 2 and
     * "box". An empty unit list or all-zero counts give the heading with the "none" marker.
     */
    public static Spanned getLastReport(Map<String, String> lastReportPidStatusAndCountMap, List<ProductUnitEntity> units, String stockStatusKey) {
        StringBuilder sBuilder = new StringBuilder();
        for (ProductUnitEntity unit : units) {
            int lastReportCount = Utils.obj2int(lastReportPidStatusAndCountMap.get(unit.getProductID() + stockStatusKey));
            if (lastReportCount > 0) {
                String countFormatted = NumberUtils.getInt(lastReportCount);
                String unitName = unit.getUnit();

                sBuilder.append("<font color=\"#323232\">").append("<b>").append(countFormatted).append("</b>").append("</font>");
                sBuilder.append(unitName).append(" ");
            }
        }
        if (sBuilder.length() > 0) {
            sBuilder.insert(0, "上次库存:");
        } else {
            sBuilder.append("上次库存:无");
        }
        return Html.fromHtml(String.valueOf(sBuilder));
    }

    /**
     * Returns null when the show-last-order setting is off. Otherwise it lists the positive
     * last-restock counts per unit, or the "none" marker when there are none.
     */
    public static Spanned getLastSales(Map<String, String> lastSalesPidStatusAndCountMap, List<ProductUnitEntity> units, String stockStatusKey) {
        if (!CM01_LesseeCM.isEnableReportProductStockShowLastOrder()) {
            return null;
        }
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("上次补货:");
        boolean hasLast = false;
        for (ProductUnitEntity unit : units) {
            int lastSaleCount = Utils.obj2int(lastSalesPidStatusAndCountMap.get(unit.getProductID() + stockStatusKey));
            if (lastSaleCount > 0) {
                hasLast = true;
                String countFormatted = NumberUtils.getInt(lastSaleCount);
                String unitName = unit.getUnit();

                sBuilder.append("<font color=\"#323232\">").append("<b>").append(countFormatted).append("</b>").append("</font>");
                sBuilder.append(unitName).append(" ");
            }
        }
        if (!hasLast) {
            sBuilder.append("无");
        }
        return Html.fromHtml(String.valueOf(sBuilder));
    }

    @Override
    protected void convert(final BaseViewHolder helper, final ProductSKUStockEntity item) {
        helper.setText(R.id.txvSN, TextUtils.valueOfNoNull(helper.getLayoutPosition() + 1));
        StockStatusEnum.initTextView(helper.getView(R.id.tvProductStatus), item.getStockStatusKey());
        helper.getView(R.id.tvProductStatus).setVisibility(CM01_LesseeCM.isEnableStockReportMutiStatusMode() ? View.VISIBLE : View.GONE);
        helper.getView(R.id.tvProductStatus).setOnClickListener(null);
        if (helper.getView(R.id.tvProductStatus).getVisibility() == View.VISIBLE) {
            helper.getView(R.id.tvProductStatus).setOnClickListener(v -> {
                if (mOnStockStatusClickListener != null) {
                    mOnStockStatusClickListener.onStockStatusClick(item);
                }
            });
        }
        helper.setText(R.id.tvProductName, TextUtils.valueOfNoNull(item.getSKUName()));
        // With no delete listener set, the tap does nothing; with one, deletion happens only after
        // the user confirms the dialog.
        helper.getView(R.id.ivDelete).setOnClickListener(v->{
            if(mOnDeleteClickListener!=null) {
                new AlertDialog.Builder(ReportProductStockAdapter_AI.this.mContext).setTitle(item.getSKUName()).setMessage(R.string.label_info_DeleteEnsure).setNegativeButton(R.string.label_cancel, null).setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        mOnDeleteClickListener.onDeleteClick(item);
                    }
                }).show();
            }
        });
        helper.setText(R.id.txvInfo1, getLastReport(mLastReportPidStatusAndCountMap, item.getUnits(), item.getStockStatusKey()));
        // When restock display is off this passes null, and TextView shows null text as empty.
        helper.setText(R.id.txvInfo2, getLastSales(mLastSalesPidStatusAndCountMap, item.getUnits(), item.getStockStatusKey()));

        // There are exactly three unit slots, so any units beyond the third are not shown or
        // editable.
        final View[] layoutProductUnits = new View[]{
                helper.getView(R.id.layoutProductUnit0),
                helper.getView(R.id.layoutProductUnit1),
                helper.getView(R.id.layoutProductUnit2)
        };
        final List<ProductUnitEntity> units = item.getUnits();
        for (int index = 0; index < layoutProductUnits.length; index++) {
            final View layoutProductUnit = layoutProductUnits[index];
            if(units.size() > index) {//只显示有对应单位的布局
                layoutProductUnit.setVisibility(View.VISIBLE);
                // Alignment depends on unit count: with three or more units the middle slot is
                // centered, and with exactly two the second slot is right-aligned. A single unit
                // keeps the layout's default.
                if (units.size() >= 3 && index == 1 && layoutProductUnit instanceof LinearLayout) {
                    ((LinearLayout) layoutProductUnit).setGravity(Gravity.CENTER);
                }
                if (units.size() == 2 && index == 1 && layoutProductUnit instanceof LinearLayout) {
                    ((LinearLayout) layoutProductUnit).setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                }
                // The holder is cached in the slot's tag, so its subviews are wrapped once and
                // reused when the row is recycled.
                BaseAdapterEx3.ViewHolder layoutProductUnitHolder;
                if (layoutProductUnit.getTag() == null) {
                    layoutProductUnit.setTag(layoutProductUnitHolder = new BaseAdapterEx3.ViewHolder(layoutProductUnit, null));
                } else {
                    layoutProductUnitHolder = (BaseAdapterEx3.ViewHolder) layoutProductUnit.getTag();
                }
                convert_InitUnitView(helper, item, layoutProductUnitHolder, units.get(index));
            }else{
                layoutProductUnit.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires one unit slot to its key in the count map. The listener is set before the stored count
     * is loaded. Under the limit setting, the maximum is last report plus last restock, for
     * example 4 + 6 = 10; a sum of 0 switches the cap off.
     */
    private void convert_InitUnitView(BaseViewHolder helper, ProductSKUStockEntity entity, BaseAdapterEx3.ViewHolder layoutProductUnitHolder, ProductUnitEntity productUnitEntity) {
        final String countKey = productUnitEntity.getProductID() + entity.getStockStatusKey();
        layoutProductUnitHolder.getTextView(R.id.tvUnit).setText(productUnitEntity.getUnit());
        final CounterView cvCount = (CounterView) layoutProductUnitHolder.getView(R.id.cvCount);
        cvCount.setOnCountChangeListener((oldCount, newCount) -> {
            mPidStatusAndCountMap.put(countKey, String.valueOf(newCount));
            // Uses the binding position; -1 is filtered out in specialUpdate.
            specialUpdate(helper.getBindingAdapterPosition());
        });
        cvCount.setCountNoNotify(Utils.obj2int(mPidStatusAndCountMap.get(countKey)));
        if (CM01_LesseeCM.isEnableReportProductStockLimitCurrentCount()) {
            cvCount.setMaxValue(Utils.obj2int(mLastReportPidStatusAndCountMap.get(countKey))
                    + (CM01_LesseeCM.isEnableReportProductStockShowLastOrder()
                    ? Utils.obj2int(mLastSalesPidStatusAndCountMap.get(countKey)) : 0));
            cvCount.setEnableMaxValue(cvCount.getMaxValue() > 0);
        }
    }

    public void setOnDeleteClickListener(OnDeleteClickListener onDeleteClickListener) {
        mOnDeleteClickListener = onDeleteClickListener;
    }

    public void setOnStockStatusClickListener(OnStockStatusClickListener onStockStatusClickListener) {
        mOnStockStatusClickListener = onStockStatusClickListener;
    }

    /**
     * Posting defers the rebind until the counter's callback has returned; -1 means the holder has
     * no position and is skipped.
     */
    private void specialUpdate(final int index) {
        if (index == -1) {
            return;
        }
        new Handler().post(() -> notifyItemChanged(index));
    }

    /**
     * Receives the entity after the user confirms deletion in the dialog.
     */
    public interface OnDeleteClickListener {
        void onDeleteClick(ProductSKUStockEntity item);
    }

    /**
     * Receives the entity whose status label was tapped while multi-status mode shows it.
     */
    public interface OnStockStatusClickListener {
        void onStockStatusClick(ProductSKUStockEntity item);
    }

}
