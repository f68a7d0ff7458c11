/*
 * Shows the selected material items of a stock report as list rows, each with up to three unit
 * counters. The rows come from the save data's selected entries, resolved against productMap when
 * the adapter is built. Each bound counter reads and writes the save data's count map, so edits go
 * straight into the state that gets saved. Deleting a row asks for confirmation and then hands the
 * item to the supplied listener.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;

public class ReportWuLiaoAdapter extends BaseQuickAdapter<ProductSKUStockEntity, BaseViewHolder> {
    private final OnDeleteClickListener mOnDeleteClickListener;
    private final ReportWuLiaoNeedSaveData mNeedSaveData;
    private final ReportWuLiaoFragment mFragment;
    public ReportWuLiaoAdapter(ReportWuLiaoFragment fragment, ReportWuLiaoNeedSaveData needSaveData, Map<String, ProductSKUEntity> productMap, OnDeleteClickListener onDeleteClickListener) {
        super(R.layout.report_wu_liao_item, needSaveData.getSelectedProductSKUEntityList(productMap));
        mFragment = fragment;
        mNeedSaveData = needSaveData;
        mOnDeleteClickListener = onDeleteClickListener;
    }

    @Override
    protected void convert(BaseViewHolder helper, ProductSKUStockEntity item) {
        String skuAndStockStatusKey = item.getSKUAndStockStatusKey();
        // The serial number is the layout position plus one, so the first row shows 1.
        helper.setText(R.id.txvSN, TextUtils.valueOfNoNull(helper.getLayoutPosition() + 1));
        helper.getView(R.id.tvProductStatus).setVisibility(View.GONE);
        helper.setText(R.id.tvProductName, TextUtils.valueOfNoNull(item.getSKUName()));
        // The marker shows only when the AI provider code is 6 and this SKU-and-status key is in
        // AiOcrSkuStatusSet.
        helper.setVisible(R.id.imgStatus, AI_OCR_Manager.getAiOcrProvider() == 6 && mNeedSaveData.AiOcrSkuStatusSet.contains(skuAndStockStatusKey));
        helper.getView(R.id.ivDelete).setOnClickListener(v -> {
            // With no listener the icon does nothing. The dialog calls back only on confirm,
            // passing the item captured at this bind.
            if (mOnDeleteClickListener != null) {
                new AlertDialog.Builder(mContext).setTitle(item.getSKUName()).setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                mOnDeleteClickListener.onDeleteClick(item);
                            }
                        }).show();
            }
        });

        // There are three fixed unit slots: units past the third are not shown, and unused slots
        // are hidden.
        View[] viewUnitList = new View[3];
        viewUnitList[0] = helper.getView(R.id.layoutProductUnit0);
        viewUnitList[1] = helper.getView(R.id.layoutProductUnit1);
        viewUnitList[2] = helper.getView(R.id.layoutProductUnit2);

        List<ProductUnitEntity> unitList = item.getUnits();
        for (int index = 0; index < viewUnitList.length; index++) {
            View viewCur = viewUnitList[index];
            if (unitList.size() > index) {
                viewCur.setVisibility(View.VISIBLE);
                // The middle slot is centred with three or more units and right-aligned with
                // exactly two; with one unit it stays hidden.
                if (unitList.size() >= 3 && (index == 1) && viewCur instanceof LinearLayout) {
                    ((LinearLayout) viewCur).setGravity(Gravity.CENTER);
                }
                if (unitList.size() == 2 && (index == 1) && viewCur instanceof LinearLayout) {
                    ((LinearLayout) viewCur).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }
                // The slot's ViewHolder is created once per view and reused on later binds.
                if (viewCur.getTag() == null) {
                    viewCur.setTag(new BaseAdapterEx3.ViewHolder(viewCur, null));
                }
                convert_InitUnitView(item.getStockStatusKey(), (BaseAdapterEx3.ViewHolder) viewCur.getTag(), unitList.get(index));
            } else {
                viewCur.setVisibility(View.GONE);
            }
        }
    }

    private void convert_InitUnitView(String stockStatusKey, BaseAdapterEx3.ViewHolder holder, ProductUnitEntity unit) {
        // Counts are stored as strings under the literal "其它" followed by product ID and stock
        // status key.
        String pid_statusKey = unit.getProductID() + stockStatusKey;
        holder.getTextView(R.id.tvUnit).setText(unit.getUnit());

        CounterView counterView = (CounterView) holder.getView(R.id.edtCount);

        counterView.setEnabled(true);
        // setCountNoNotify loads the saved count without firing the change listener, so binding
        // does not write back into the map.
        counterView.setCountNoNotify(Utils.obj2int(mNeedSaveData.KEY_photoIndexShelfPidStatusAndCountMap.get("其它" + pid_statusKey)));
        // The listener is replaced on every bind, so a recycled counter writes to the key of the
        // item it now shows.
        counterView.setOnCountChangeListener((oldCount, newCount) -> mNeedSaveData.KEY_photoIndexShelfPidStatusAndCountMap.put("其它" + pid_statusKey, String.valueOf(newCount)));
    }

    /**
     * Implemented by the caller, which owns removing the item once the user confirms.
     */
    public interface OnDeleteClickListener {
        void onDeleteClick(ProductSKUStockEntity item);
    }
}
