/*
 * Lists the combined SKU-and-status entries, one row per string in skuStatusList. Each row has a
 * count field for each of up to three units and an optional delete action. convertView splits the
 * string into SKU id and stock status, looks up the product name and units, and binds each unit
 * through convert_InitUnitView. Counts share mNeedSaveData.KEY_photoIndexShelfPidStatusAndCountMap
 * with ReportWuLiaoAiFilledAdapter, but their keys start with a fixed string instead of a
 * shelf-photo key. Any removal of data is left to the OnDeleteClickListener.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CounterView;

class ReportWuLiaoAllListAdapter extends BaseAdapterEx3<String> {
    private final ReportWuLiaoFragment mFragment;
    private final ProductUnitEntity.Dao UnitDao = new ProductUnitEntity.Dao();
    private final ReportWuLiaoNeedSaveData mNeedSaveData;
    private final Map<String, ProductSKUEntity> mSkuAndProductEntityMap;
    @Nullable
    private final OnDeleteClickListener mOnDeleteClickListener;

    public ReportWuLiaoAllListAdapter(ReportWuLiaoFragment fragment, ReportWuLiaoNeedSaveData needSaveData
            , Map<String, ProductSKUEntity> skuAndProductEntityMap, List<String> skuStatusList
            , @Nullable OnDeleteClickListener onDeleteClickListener) {
        // skuStatusList becomes the row data; each entry must be a SKU id followed by a
        // two-character stock status.
        super(fragment.requireContext(), R.layout.report_wu_liao_item, skuStatusList);
        mFragment = fragment;
        mNeedSaveData = needSaveData;
        mSkuAndProductEntityMap = skuAndProductEntityMap;
        mOnDeleteClickListener = onDeleteClickListener;
    }

    @Override
    public void convertView(@NonNull ViewHolder itemHolder, @NonNull String skuStatus) {
        // skuStatus = SKU ID followed by a 2-character stock status key
        String skuId = skuStatus.substring(0, skuStatus.length() - 2);
        // This is the same as taking the last two characters: "P10001" gives skuId "P100" and
        // status "01". Entries shorter than two characters throw.
        String stockStatusKey = skuStatus.substring(skuId.length());
        ProductSKUEntity skuEntity = mSkuAndProductEntityMap.get(skuId);
        List<ProductUnitEntity> unitEntityList = UnitDao.getUnitList(skuId);

        // These rows are not grouped by layer, so the title, divider and AI status icon are
        // hidden, and numbering is position plus one.
        itemHolder.getView(R.id.group_title).setVisibility(View.GONE);
        itemHolder.getView(R.id.group_divider).setVisibility(View.GONE);
        itemHolder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(itemHolder.position + 1));

        itemHolder.getView(R.id.tvProductStatus).setVisibility(View.GONE);
        itemHolder.getTextView(R.id.tvProductName).setText(skuEntity != null? skuEntity.getSKUName() : skuId);
        itemHolder.getView(R.id.imgStatus).setVisibility(View.GONE);

        // Delete is shown only when either delete option is on; otherwise the icon is hidden.
        if(CM01_LesseeCM.isEnableReportProductPriceDeleteOnlyOne() || CM01_LesseeCM.isEnableReportProductPriceDeleteAllItem()) {
            itemHolder.getView(R.id.ivDelete).setOnClickListener(v -> {
                if(mOnDeleteClickListener != null) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.label_warning_infomation)
                            .setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    // The adapter removes nothing itself; the listener has to
                                    // change the data, and refresh() then redraws the list.
                                    mOnDeleteClickListener.onDeleteClick(skuStatus);
                                    refresh();
                                }
                            })
                            .show();
                }
            });
        } else {
            itemHolder.getView(R.id.ivDelete).setVisibility(View.GONE);
        }

        View[] unitViewList = new View[3];
        unitViewList[0] = itemHolder.getView(R.id.layoutProductUnit0);
        unitViewList[1] = itemHolder.getView(R.id.layoutProductUnit1);
        unitViewList[2] = itemHolder.getView(R.id.layoutProductUnit2);
        // Three fixed unit slots: units beyond the third are not shown and missing ones hide their
        // slot. The middle slot is centred for three or more units and right-aligned for exactly
        // two.
        for (int i = 0; i < unitViewList.length; i++) {
            View view = unitViewList[i];
            if (unitEntityList.size() > i) {
                view.setVisibility(View.VISIBLE);
                if(unitEntityList.size() >= 3 && i ==1 && view instanceof LinearLayout) {
                    ((LinearLayout)view).setGravity(Gravity.CENTER);
                }
                if(unitEntityList.size() == 2 && i ==1 && view instanceof LinearLayout) {
                    ((LinearLayout)view).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }
                if (view.getTag() == null) view.setTag(new ViewHolder(view, null));
                convert_InitUnitView(stockStatusKey, (ViewHolder) view.getTag(), unitEntityList.get(i));
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    private void convert_InitUnitView(String stockStatusKey, ViewHolder itemHolder, ProductUnitEntity unitEntity) {
        // For example, "P100" plus "01" gives "P10001". Reads and writes both add the same fixed
        // prefix, so they use the same map key.
        String skuStatusAndUnitKey = unitEntity.getProductID() + stockStatusKey;
        itemHolder.getTextView(R.id.tvUnit).setText(unitEntity.getUnit());

        CounterView counterView = (CounterView) itemHolder.getView(R.id.edtCount);
        counterView.setEnabled(true);
        // The count is loaded without notifying before the listener is swapped, since a recycled
        // slot still holds its previous row's listener.
        counterView.setCountNoNotify(Utils.obj2int(mNeedSaveData.KEY_photoIndexShelfPidStatusAndCountMap
                .get("汇总后" + skuStatusAndUnitKey)));
        // Each change is stored at once as a string, so rebinding shows the last value entered.
        counterView.setOnCountChangeListener((oldCount, newCount) ->
                mNeedSaveData.KEY_photoIndexShelfPidStatusAndCountMap.put(
                        "汇总后" + skuStatusAndUnitKey, String.valueOf(newCount)));
    }

    public interface OnDeleteClickListener {
        void onDeleteClick(@NonNull String skuStatus);
    }
}
