/*
 * Shows the AI-filled rows for one shelf photo, one row per key of a sorted map from layer key to
 * SKU-and-status string. Each row has a count field for each of up to three units and a delete
 * action. convertView splits the map value into SKU id and stock status, loads the units from
 * ProductUnitEntity.Dao and binds each one through convert_InitUnitView. Counts go into
 * mNeedSaveData.KEY_photoIndexShelfPidStatusAndCountMap under keys prefixed with
 * KEY_photoIndexShelf, so the same SKU on different shelf photos keeps separate counts. Depending
 * on a server flag, a delete either drops one layer row locally or passes the row's SKU-and-status
 * string to the listener, and both paths end in refresh().
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CounterView;

class ReportWuLiaoAiFilledAdapter extends BaseAdapterEx3<String> {
    private final ReportWuLiaoFragment mFragment;
    private final String KEY_photoIndexShelf;
    private final ProductUnitEntity.Dao UnitDao = new ProductUnitEntity.Dao();
    private final ReportWuLiaoNeedSaveData mNeedSaveData;
    private final Map<String, ProductSKUEntity> mSkuAndProductEntityMap;
    /**
     * Keys are kept sorted by the TreeMap. The adapter's rows are a copy of these keys made in the
     * constructor, so a removal must update both the map and the row list.
     */
    private final TreeMap<String, String> mLayerSnAndSkuStatusMap;
    @Nullable
    private final OnDeleteClickListener mOnDeleteClickListener;

    public ReportWuLiaoAiFilledAdapter(ReportWuLiaoFragment fragment, String keyPhotoIndexShelf
            , ReportWuLiaoNeedSaveData needSaveData
            , Map<String, ProductSKUEntity> skuAndProductEntityMap
            , @NonNull TreeMap<String, String> layerSnAndSkuStatusMap
            , @Nullable OnDeleteClickListener onDeleteClickListener) {
        super(fragment.requireContext(), R.layout.report_wu_liao_item, new ArrayList<>(layerSnAndSkuStatusMap.keySet()));
        mFragment = fragment;
        KEY_photoIndexShelf = keyPhotoIndexShelf;
        mNeedSaveData = needSaveData;
        mSkuAndProductEntityMap = skuAndProductEntityMap;
        mLayerSnAndSkuStatusMap = layerSnAndSkuStatusMap;
        mOnDeleteClickListener = onDeleteClickListener;
    }

    @Override
    public void convertView(@NonNull ViewHolder itemHolder, @NonNull String KEY_layerSn) {
        // skuStatus = SKU ID followed by a 2-character stock status key
        String skuStatus = TextUtils.valueOfNoNull(mLayerSnAndSkuStatusMap.get(KEY_layerSn));
        // Example: "P10001" gives skuId "P100" and stockStatusKey "01"; a value shorter than two
        // characters makes substring throw.
        String skuId = skuStatus.substring(0, skuStatus.length() - 2);
        String stockStatusKey = skuStatus.substring(skuStatus.length() - 2);
        ProductSKUEntity skuEntity = mSkuAndProductEntityMap.get(skuId);
        List<ProductUnitEntity> unitEntityList = UnitDao.getUnitList(skuId);
        // The row key must have the form layer, newline, count, or tmpArray[1] throws. For
        // example, "2\n3" gives layerSn "2" and layerCount 3.
        String[] tmpArray = KEY_layerSn.split("\n");
        String layerSn = tmpArray[0];
        int layerCount = Utils.obj2int(tmpArray[1]);
        itemHolder.getTextView(R.id.group_title).setText(String.format(TextUtils.getString(R.string.z1138), layerSn));
        // The layer title and divider show only when layerCount is 1 or less; for "2\n3" both are
        // hidden.
        itemHolder.getView(R.id.group_title).setVisibility(layerCount > 1 ? View.GONE : View.VISIBLE);
        itemHolder.getView(R.id.group_divider).setVisibility(layerCount > 1 ? View.GONE : View.VISIBLE);
        // The sequence cell shows the whole key, newline included, instead of a position number.
        itemHolder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(KEY_layerSn));

        itemHolder.getView(R.id.tvProductStatus).setVisibility(View.GONE);
        // When the SKU is missing from the map, the raw skuId is shown as the name.
        itemHolder.getTextView(R.id.tvProductName).setText(skuEntity != null? skuEntity.getSKUName() : skuId);
        // Every row here is AI-filled, so the status icon always shows, with a right margin of
        // base_unit_size.
        itemHolder.getView(R.id.imgStatus).setVisibility(View.VISIBLE);
        ViewUtils.setMarginRight(itemHolder.getView(R.id.imgStatus), (int) ResourceUtils.getDimension(R.dimen.base_unit_size));
        // Delete is offered only when one of the two delete options is on; otherwise the icon is
        // hidden. The dialog opens only when a listener was supplied.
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
                                    // With the per-layer flag on, only this layer key is removed,
                                    // from both the map and the list from getOriginaItems, and the
                                    // listener is not called. Otherwise the listener gets
                                    // skuStatus and decides what to remove.
                                    if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableReportProductPriceDeleteOnlyOneLayer")) {
                                        mLayerSnAndSkuStatusMap.remove(KEY_layerSn);
                                        if (getOriginaItems() != null) {
                                            getOriginaItems().remove(KEY_layerSn);
                                        }
                                    } else {
                                        mOnDeleteClickListener.onDeleteClick(ReportWuLiaoAiFilledAdapter.this, skuStatus);
                                    }
                                    // Runs on both paths so the list redraws after the change.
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
        // The same three-slot layout as the other adapters: at most three units are shown and
        // unused slots are hidden. The middle slot is centred for three or more units and
        // right-aligned for exactly two.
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
        // For example, product "P100" with status "01" gives "P10001". With the shelf prefix "S1"
        // the stored key becomes "S1P10001".
        String skuStatusAndUnitKey = unitEntity.getProductID() + stockStatusKey;
        itemHolder.getTextView(R.id.tvUnit).setText(unitEntity.getUnit());

        CounterView counterView = (CounterView) itemHolder.getView(R.id.edtCount);
        counterView.setEnabled(true);
        // The count is loaded without notifying before the listener is replaced, because a
        // recycled slot still holds its previous row's listener at that point.
        counterView.setCountNoNotify(Utils.obj2int(mNeedSaveData.KEY_photoIndexShelfPidStatusAndCountMap
                .get(KEY_photoIndexShelf + skuStatusAndUnitKey)));
        // Each change is written back at once as a string under the same prefixed key, so
        // rebinding the row shows the last value entered.
        counterView.setOnCountChangeListener((oldCount, newCount) ->
                mNeedSaveData.KEY_photoIndexShelfPidStatusAndCountMap.put(
                        KEY_photoIndexShelf + skuStatusAndUnitKey, String.valueOf(newCount)));
    }

    public interface OnDeleteClickListener {
        void onDeleteClick(ReportWuLiaoAiFilledAdapter adapter, @NonNull String skuStatus);
    }
}
