/*
 * Binds rows for SKUs found in layers. Each row is one key of a sorted layer-to-SKU-status map, so
 * one SKU can appear under several layers. A row key holds a layer label and a count, split on a
 * newline, and its value holds the SKU ID followed by a two-character stock status. Rows edit the
 * same shared save-data maps as the plain price tag list. Promotion and date values are keyed by
 * the SKU-status string, so every layer row of one SKU shows the same values, while prices are
 * keyed by product ID plus status. Deleting either drops one layer row locally or passes the SKU
 * status to the caller, depending on a server flag.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * 同一个SKU可能显示多次，这里在同一个SKU横生标题，标识当前的分层相关信息
 */
class ReportProductPriceTagAiFilledAdapter extends BaseAdapterEx3<String> {

    /**
     * Receives the adapter so the listener can change its data and the SKU-status key, not the
     * layer key, so the delete applies to every layer row of that SKU.
     */
    public interface OnDeleteClickListener {
        void onDeleteClick(ReportProductPriceTagAiFilledAdapter adapter, @NonNull String KEY_skuStauts);
    }
    private final ReportProductPriceTagFragment mFragment;
    private final ReportProductPriceTagNeedSaveData mNeedSaveData;
    private final Map<String,ProductSKUEntity> mSkuAndProductEntityMap;
    /**
     * A TreeMap, so rows follow the sorted order of layer keys; the row list is a copy of its keys
     * made in the constructor.
     */
    private final TreeMap<String, String> mLayerSnAndSkuStatusMap;
    @Nullable
    private final OnDeleteClickListener mOnDeleteClickListener;
    /**
     * Units are looked up by SKU ID on every bind instead of being cached.
     */
    private final ProductUnitEntity.Dao UnitDao = new ProductUnitEntity.Dao();

    public ReportProductPriceTagAiFilledAdapter(ReportProductPriceTagFragment fragment, ReportProductPriceTagNeedSaveData needSaveData,
                                                Map<String,ProductSKUEntity> skuAndProductMap,
                                                @NonNull TreeMap<String, String> layerSnAndSkuStatusMap,
                                                @Nullable OnDeleteClickListener listener) {
        // Later changes to layerSnAndSkuStatusMap do not reach the row list, except in the
        // single-layer delete, which edits both.
        super(fragment.requireContext(),R.layout.report_product_price_tag_item,new ArrayList<>(layerSnAndSkuStatusMap.keySet()));
        mFragment = fragment;
        mNeedSaveData = needSaveData;
        mSkuAndProductEntityMap = skuAndProductMap;
        mLayerSnAndSkuStatusMap = layerSnAndSkuStatusMap;
        mOnDeleteClickListener = listener;
    }

    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull String KEY_layerSn) {
        // For example, the value "Z000755_52" (length 10) splits into skuId "Z000755_" (the first
        // 8 characters) and stockStatus "52".
        String skuStatus = TextUtils.valueOfNoNull(mLayerSnAndSkuStatusMap.get(KEY_layerSn));//Z000755_52
        String skuId = skuStatus.substring(0,skuStatus.length()-2);
        String stockStatus = skuStatus.substring(skuStatus.length()-2);
        // May be null when the SKU is not in the map, and then the row shows the raw skuId as its
        // name.
        ProductSKUEntity productSKUEntity = mSkuAndProductEntityMap.get(skuId);
        List<ProductUnitEntity> unitList = UnitDao.getUnitList(skuId);
        // The key must contain a newline followed by a count; "N_1\n1" gives layer "N_1" and count
        // 1.
        String[] split = KEY_layerSn.split("\n");//N_1 \n1
        String layerSn = split[0];//N_1
        int currSkuCount = Utils.obj2int(split[1]);
        //标题相关设置
        holder.getTextView(R.id.group_title).setText(String.format(TextUtils.getString(R.string.z1138), layerSn));
        // The layer title and divider show only when the count is 1 or less, so with count 2 or
        // more the row sits under an earlier title without repeating it.
        holder.getView(R.id.group_title).setVisibility(currSkuCount>1 ? View.GONE:View.VISIBLE);
        holder.getView(R.id.group_divider).setVisibility(currSkuCount>1 ? View.GONE:View.VISIBLE);

        // Shows the whole layer key, newline included.
        holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(KEY_layerSn));
        holder.getView(R.id.tvProductStatus).setVisibility(View.GONE);
        holder.getTextView(R.id.tvProductName).setText(productSKUEntity != null ? productSKUEntity.getSKUName() : skuId);
        holder.getView(R.id.imgStatus).setVisibility(View.VISIBLE);
        ViewUtils.setMarginRight(holder.getView(R.id.imgStatus), (int) ResourceUtils.getDimension(R.dimen.base_unit_size));
        // Either delete flag enables the button; with neither flag set the icon is hidden.
        if (CM01_LesseeCM.isEnableReportProductPriceDeleteOnlyOne() || CM01_LesseeCM.isEnableReportProductPriceDeleteAllItem()) {
            //删除
            holder.getView(R.id.ivDelete).setOnClickListener(view -> {
                if (mOnDeleteClickListener != null) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.label_warning_infomation)
                            .setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener(){
                                @Override
                                public void onClickEx(DialogInterface dialogInterface, int i) {
                                    // When this server flag is on, only this layer's row is
                                    // removed, from both the map and the adapter's item list.
                                    // Other layer rows of the same SKU stay. Otherwise the whole
                                    // SKU status goes to the listener.
                                    if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableReportProductPriceDeleteOnlyOneLayer")){
                                        mLayerSnAndSkuStatusMap.remove(KEY_layerSn);
                                        if(getOriginaItems() != null){
                                            getOriginaItems().remove(KEY_layerSn);
                                        }
                                    }else{
                                        mOnDeleteClickListener.onDeleteClick(ReportProductPriceTagAiFilledAdapter.this,skuStatus);
                                    }
                                    // Runs after both branches, so the list is redrawn whichever
                                    // path ran.
                                    refresh();
                                }
                            }).show();
                }
            });
        }else{
            holder.getView(R.id.ivDelete).setVisibility(View.GONE);
        }

        //价格相关设置
        View[] layoutProductUnit = new View[3];
        layoutProductUnit[0] = holder.getView(R.id.layoutProductUnit0);
        layoutProductUnit[1] = holder.getView(R.id.layoutProductUnit1);
        layoutProductUnit[2] = holder.getView(R.id.layoutProductUnit2);
        for (int i = 0, len = layoutProductUnit.length; i < len; i++) {
            View unitView = layoutProductUnit[i];
            if (unitList.size() > i) {
                unitView.setVisibility(View.VISIBLE);
                if(unitList.size() >= 3) {
                    if( i == 1 && unitView instanceof LinearLayout) {
                        ((LinearLayout) unitView).setGravity(Gravity.CENTER);
                    }
                }
                if(unitList.size() == 2) {
                    if( i == 1 && unitView instanceof LinearLayout) {
                        ((LinearLayout) unitView).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }
                }
                if(unitView.getTag() == null){
                    unitView.setTag(new ViewHolder(unitView, null));
                }
                // Only the two-character status goes in, so prices are shared by every layer row
                // of the same product and status.
                convert_InitUnitView(stockStatus, (ViewHolder) unitView.getTag(), unitList.get(i));
            } else {
                unitView.setVisibility(View.GONE);
            }
        }

        //促销相关设置
        holder.getView(R.id.layoutPromotion).setVisibility(CM01_LesseeCM.isEnableReportProductPricePromotionDate() ? View.VISIBLE : View.GONE);
        CheckedTextView checkedTv = (CheckedTextView) holder.getView(R.id.tvProductPromotion);
        // Keyed by SKU status, not by layer, so toggling promotion in one layer row changes it for
        // every row of that SKU.
        checkedTv.setChecked("1".equals(mNeedSaveData.SkuStatusAndIsPromotionMap.get(skuStatus)));
        // Writes "1" or "0" and shows or hides the date fields at once, without a rebind.
        checkedTv.setOnClickListener(view -> {
            checkedTv.setChecked(!checkedTv.isChecked());
            mNeedSaveData.SkuStatusAndIsPromotionMap.put(skuStatus, checkedTv.isChecked() ? "1" : "0");
            holder.getView(R.id.txvStartDate).setVisibility(checkedTv.isChecked() ? View.VISIBLE : View.GONE);
            holder.getView(R.id.txvEndDate).setVisibility(checkedTv.isChecked() ? View.VISIBLE : View.GONE);
        });
        ((TextView)holder.getView(R.id.txvStartDate)).setVisibility(checkedTv.isChecked() ? View.VISIBLE : View.GONE);
        ((TextView)holder.getView(R.id.txvStartDate)).setText(mNeedSaveData.SkuStatusAndStartDateMap.get(skuStatus));
        ((TextView)holder.getView(R.id.txvStartDate)).setOnClickListener(view ->
                mFragment.showDatePicker(view, ((TextView)view).getText().toString(), skuStatus, mNeedSaveData.SkuStatusAndStartDateMap));
        ((TextView)holder.getView(R.id.txvEndDate)).setVisibility(checkedTv.isChecked() ? View.VISIBLE : View.GONE);
        ((TextView)holder.getView(R.id.txvEndDate)).setText(mNeedSaveData.SkuStatusAndEndDateMap.get(skuStatus));
        ((TextView)holder.getView(R.id.txvEndDate)).setOnClickListener(view ->
                mFragment.showDatePicker(view, ((TextView)view).getText().toString(), skuStatus, mNeedSaveData.SkuStatusAndEndDateMap));
        //生产日期
        holder.getView(R.id.viewProductionDate).setVisibility(CM01_LesseeCM.isEnableReportProductPriceBuildDate()?View.VISIBLE:View.GONE);
        ((TextView)holder.getView(R.id.txvDate)).setVisibility(View.VISIBLE);
        ((TextView)holder.getView(R.id.txvDate)).setText(mNeedSaveData.SkuStatusAndStartDateMap.get(skuStatus));
        ((TextView)holder.getView(R.id.txvDate)).setOnClickListener(view ->
                mFragment.showDatePicker(view, ((TextView)view).getText().toString(), skuStatus, mNeedSaveData.SkuStatusAndStartDateMap));
    }

    /**
     * 初始化价格相关数据
     */
    private void convert_InitUnitView(String stockStatusKey, ViewHolder holder, ProductUnitEntity unitEntity) {
        // For example, product ID "P7" with status "52" gives "P752"; the layer is not part of the
        // key.
        final String PidAndStatus = unitEntity.getProductID() + stockStatusKey;
        holder.getTextView(R.id.tvUnit).setText(unitEntity.getUnit());
        PriceEditView edtPrice = (PriceEditView) holder.getView(R.id.edtPrice);
        edtPrice.setProductName(unitEntity.getProductName());
        edtPrice.setEnablePriceLimit(false);
        edtPrice.setEnabled(true);
        // The saved price is shown before the listener is attached, so loading it cannot reach
        // onPriceChanged.
        edtPrice.setPriceTextNoNotify(NumberUtils.getPrice(mNeedSaveData.PidStatusAndPriceMap.get(PidAndStatus)));
        // Replaced on every bind, so a recycled editor writes only under the key of the row it now
        // shows.
        edtPrice.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
            @Override
            public double getLastPrice() {
                return Utils.obj2double(mNeedSaveData.PidStatusAndPriceMap.get(PidAndStatus));
            }

            @Override
            public void onPriceChanged(double newPrice) {
                // Stored as the string form of the double, so 3 becomes "3.0".
                mNeedSaveData.PidStatusAndPriceMap.put(PidAndStatus, String.valueOf(newPrice));
            }
        });
    }
}
