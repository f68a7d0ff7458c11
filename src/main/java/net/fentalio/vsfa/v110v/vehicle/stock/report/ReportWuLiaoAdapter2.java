/*
 * Shows one row per selected SKU-and-stock-status entry. Each row has a count field for each of up
 * to three units, a photo grid and a delete action that asks for confirmation first. convert fills
 * the fixed row views, then hands off to convert_UnitList and convert_PhotoList. Counts and photo
 * lists are written straight into the shared ReportWuLiaoNeedSaveData, keyed by SKU and stock
 * status, so the views themselves hold no report data. AI results in that object (AiSkuStatusSet,
 * AiPhotoUrlSet) mark rows, make their photos read-only and flag AI photos.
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
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v003v.component.PhotoTakerNoScrollGridView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;

public class ReportWuLiaoAdapter2 extends BaseQuickAdapter<ProductSKUStockEntity, BaseViewHolder> {
    private final ReportWuLiaoFragment2 mFragment;
    private final ReportWuLiaoNeedSaveData2 mNeedSaveData;
    private final OnDeleteClickListener mOnDeleteClickListener;
    /**
     * Built on the first bind and reused for every row, so the fragment values read at that moment
     * are not refreshed later.
     */
    private PhotoPanelArgs mWaterMarkArgs;

    public ReportWuLiaoAdapter2(ReportWuLiaoFragment2 fragment
            , ReportWuLiaoNeedSaveData2 needSaveData
            , Map<String, ProductSKUEntity> skuAndProductEntityMap
            , OnDeleteClickListener onDeleteClickListener) {
        // The row list is taken once here from needSaveData's selection, resolved through
        // skuAndProductEntityMap.
        super(R.layout.report_wu_liao_item2, needSaveData.getSelectedProductSKUEntityList(skuAndProductEntityMap));
        mFragment = fragment;
        mNeedSaveData = needSaveData;
        mOnDeleteClickListener = onDeleteClickListener;
    }

    @Override
    protected void convert(BaseViewHolder holder, ProductSKUStockEntity item) {
        // Row key for the AI status set and the photo lists; unit counts use a separate key built
        // in convert_UnitList_initUnitView.
        String skuAndStatusKey = item.getSKUAndStockStatusKey();
        // Numbering is 1-based: layout position 0 shows "1".
        holder.setText(R.id.txvSN, TextUtils.valueOfNoNull(holder.getLayoutPosition() + 1));

        holder.getView(R.id.tvProductStatus).setVisibility(View.GONE);

        holder.setText(R.id.tvProductName, TextUtils.valueOfNoNull(item.getSKUName()));

        // The AI marker shows only when the OCR provider id equals 6 and this row's key is in
        // AiSkuStatusSet; otherwise it is hidden, which also clears it on a recycled view.
        holder.setVisible(R.id.imgStatus,
                AI_OCR_Manager.getAiOcrProvider() == 6
                    && mNeedSaveData.AiSkuStatusSet.contains(skuAndStatusKey)
        );
        // Set again on every bind because it captures this row's item. With no delete listener the
        // tap does nothing, and the adapter never removes the row itself.
        holder.getView(R.id.ivDelete).setOnClickListener(v -> {
            if(mOnDeleteClickListener != null) {
                new AlertDialog.Builder(mContext)
                        .setTitle(item.getSKUName())
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                mOnDeleteClickListener.onDeleteClick(item);
                            }
                        })
                        .show();
            }
        });
        convert_UnitList(holder, item);
        convert_PhotoList(holder, item);
    }

    /**
     * Sets up the row's photo grid: the photo cap, the watermark, the fragment as the result
     * starter, and callbacks that read and write mNeedSaveData under the row key.
     */
    private void convert_PhotoList(BaseViewHolder holder, ProductSKUStockEntity item) {
        PhotoTakerNoScrollGridView photoTaker = holder.getView(R.id.photo_taker);
        photoTaker.setMaxTakeCount(CM01_LesseeCM.getIntOnlyFromMainServer("ImageMaxTakeCountOfWuLiao", VSfaConfig.getImageMaxTakeCount()));
        photoTaker.setWaterMarkArgs(convert_PhotoList_getWaterMarkArgs());
        photoTaker.setAvoidOnActivityResultStarter(mFragment);
        // These two listeners are rebound on every bind because they capture this row's key; a
        // recycled grid would otherwise tag new photos and save deletions under the previous row.
        photoTaker.setOnPhotoTakeListener(photoArgs -> photoArgs.ID = item.getSKUAndStockStatusKey());
        photoTaker.setOnPhotoDeletedListener(takedPhotoList->mNeedSaveData.setAllPhotoList(item.getSKUAndStockStatusKey(), takedPhotoList));
        // Rows already filled from AI results cannot add or remove photos.
        photoTaker.setReadOnlyMode(mNeedSaveData.AiSkuStatusSet.contains(item.getSKUAndStockStatusKey()));
        // Installed only once per grid view: the handler reads only mNeedSaveData and the tapped
        // entity, so it stays correct when the view is reused for another row.
        if(photoTaker.getOnPhotoItemClick() == null) {
            photoTaker.setOnPhotoItemClick((adapter, entity, position) -> {
                // A photo whose saved path came from AI results opens in the full-size viewer, and
                // the tap is reported as handled; for other photos it returns false.
                if(mNeedSaveData.AiPhotoUrlSet.contains(entity.getOriginalPath4save())) {
                    ShowBigPicActivity.showImage(mContext, adapter, position, PhotoPanelEntity::getOriginalPath);
                    return true;
                }
                return false;
            });
        }
        // Also installed once per grid and not tied to a row; the item layout's AI button shows
        // only for photos whose saved path is in AiPhotoUrlSet.
        if(photoTaker.getOnPhotoItemConvertViewListener() == null) {
            photoTaker.setOnPhotoItemConvertViewListener(new PhotoPanelAdapter.OnPhotoItemConvertViewListener() {
                @Override
                public int getItemLayoutResId() {
                    return R.layout.item_view_image_with_ai;
                }

                @Override
                public void convertView(View itemView, PhotoPanelEntity photoEntity) {
                    itemView.findViewById(R.id.btnAI).setVisibility(
                                mNeedSaveData.AiPhotoUrlSet.contains(photoEntity.getOriginalPath4save())
                            ? View.VISIBLE : View.GONE
                    );
                }
            });
        }
        // Loaded last, after read-only mode and the per-photo listeners are in place.
        photoTaker.setTakedPhotoList(mNeedSaveData.getAllPhotoList(item.getSKUAndStockStatusKey()));
    }

    private PhotoPanelArgs convert_PhotoList_getWaterMarkArgs() {
        if (mWaterMarkArgs == null) {
            mWaterMarkArgs = new PhotoPanelArgs();
            mWaterMarkArgs.addWaterMark("03", mFragment.getCustomerName());
            mWaterMarkArgs.addWaterMark("04", mFragment.getCustomerNumber());
            mWaterMarkArgs.addWaterMark("05", mFragment.getAddress());
            mWaterMarkArgs.addWaterMark("DISTANCE", mFragment.getDistance());
        }
        return mWaterMarkArgs;
    }

    /**
     * Fills three fixed unit slots from item.getUnits(). Units beyond the third are not shown and
     * unused slots are hidden. With two units slot 1 is right-aligned and slot 2 is gone; with
     * three or more the middle slot is centred.
     */
    private void convert_UnitList(BaseViewHolder holder, ProductSKUStockEntity item) {
        View[] unitViewList = new View[3];
        unitViewList[0] = holder.getView(R.id.layoutProductUnit0);
        unitViewList[1] = holder.getView(R.id.layoutProductUnit1);
        unitViewList[2] = holder.getView(R.id.layoutProductUnit2);
        List<ProductUnitEntity> unitEntityList = item.getUnits();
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
                // The slot's ViewHolder is created once and cached in the tag, so later binds
                // reuse its view lookups.
                if (view.getTag() == null) view.setTag(new BaseAdapterEx3.ViewHolder(view, null));
                convert_UnitList_initUnitView(item.getStockStatusKey(), (BaseAdapterEx3.ViewHolder) view.getTag(), unitEntityList.get(i));
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    private void convert_UnitList_initUnitView(String stockStatusKey, BaseAdapterEx3.ViewHolder itemHolder, ProductUnitEntity unitEntity) {
        // The count key is the unit's SKU plus the stock status key: ReportWuLiaoManager2 saves one
        // count per SKU and status, so the units of one SKU share it.
        String skuStatusAndUnitKey = unitEntity.getSKU() + stockStatusKey;
        itemHolder.getTextView(R.id.tvUnit).setText(unitEntity.getUnit());

        CounterView counterView = (CounterView) itemHolder.getView(R.id.edtCount);
        counterView.setEnabled(true);
        // The count is loaded without notifying before the listener is replaced, because at this
        // point a recycled view still holds its previous row's listener.
        counterView.setCountNoNotify(Utils.obj2int(mNeedSaveData.SkuStatusAndUserInputCountMap.get(skuStatusAndUnitKey)));
        // Each change is stored at once as a string, so the map always holds the last value
        // entered.
        counterView.setOnCountChangeListener((oldCount, newCount) ->
                mNeedSaveData.SkuStatusAndUserInputCountMap.put(skuStatusAndUnitKey, String.valueOf(newCount)));
    }

    public interface OnDeleteClickListener {
        void onDeleteClick(ProductSKUStockEntity itemData);
    }
}
