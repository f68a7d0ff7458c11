/*
 * Binds one list row per selected SKU-and-stock-status entry for a product price report. Each row
 * gets its name, up to three unit price editors, a promotion toggle with start and end dates, and
 * a production date field. Every edit goes straight into the shared
 * ReportProductPriceTagNeedSaveData maps, keyed by the entry's SKU-and-status key, or by product
 * ID plus status for prices. The row list is taken once from those saved selections at
 * construction, and deleting an item is handed to the caller's listener after the user confirms.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;

public class ReportProductPriceTagAdapter extends BaseQuickAdapter<ProductSKUStockEntity, BaseViewHolder>{

    /**
     * Called only after the user confirms in the dialog; the adapter never removes the item
     * itself, so the listener must update the data and the list.
     */
    public interface OnDeleteClickListener {
        void onDeleteClick(ProductSKUStockEntity item);
    }

    private final ReportProductPriceTagFragment mFragment;
    /**
     * Shared with the fragment; every map written here is read and written under the same keys on
     * each bind, so rebinding a row restores what was typed.
     */
    private final ReportProductPriceTagNeedSaveData mNeedSaveData;
    private final OnDeleteClickListener mOnDeleteClickListener;

    public ReportProductPriceTagAdapter(ReportProductPriceTagFragment fragment, ReportProductPriceTagNeedSaveData needSaveData, Map<String,ProductSKUEntity> skuAndProductMap, OnDeleteClickListener listener) {
        // The row list comes from the saved selections filtered through skuAndProductMap when the
        // adapter is created; later changes to the selections show only if the caller changes the
        // adapter's data.
        super(R.layout.report_product_price_tag_item, needSaveData.getSelectedProductSKUEntityList(skuAndProductMap));
        mFragment = fragment;
        mNeedSaveData = needSaveData;
        mOnDeleteClickListener = listener;
    }

    @Override
    protected void convert(BaseViewHolder holder, ProductSKUStockEntity productSKUStockEntity) {
        String skuAndStockStatusKey = productSKUStockEntity.getSKUAndStockStatusKey();
        // Layout position is zero-based, so the first row shows 1.
        holder.setText(R.id.txvSN, TextUtils.valueOfNoNull(holder.getLayoutPosition() + 1));
        holder.getView(R.id.tvProductStatus).setVisibility(View.GONE);
        holder.setText(R.id.tvProductName, TextUtils.valueOfNoNull(productSKUStockEntity.getSKUName()));
        // The status icon shows only when both hold: the OCR provider check returns 6, and this
        // row's key is in AiOcrSkuStatusSet.
        holder.setVisible(R.id.imgStatus, (AI_OCR_Manager.getAiOcrProvider() == 6 && mNeedSaveData.AiOcrSkuStatusSet.contains(skuAndStockStatusKey)));
        // With no listener the click does nothing, not even the dialog.
        holder.getView(R.id.ivDelete).setOnClickListener(view -> {
            if (mOnDeleteClickListener != null) {
                new AlertDialog.Builder(mContext)
                        .setTitle(productSKUStockEntity.getSKUName())
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener(){
                            @Override
                            public void onClickEx(DialogInterface dialogInterface, int i) {
                                mOnDeleteClickListener.onDeleteClick(productSKUStockEntity);
                            }
                        }).show();
            }
        });
        // There are exactly three unit slots, so a SKU with more than three units shows only its
        // first three; slots with no unit are hidden.
        View[] layoutProductUnit = new View[3];
        layoutProductUnit[0] = holder.getView(R.id.layoutProductUnit0);
        layoutProductUnit[1] = holder.getView(R.id.layoutProductUnit1);
        layoutProductUnit[2] = holder.getView(R.id.layoutProductUnit2);
        List<ProductUnitEntity> unitList = productSKUStockEntity.getUnits();
        for (int i = 0, len = layoutProductUnit.length; i < len; i++) {
            View unitView = layoutProductUnit[i];
            if (unitList.size() > i) {
                unitView.setVisibility(View.VISIBLE);
                // With three or more units the middle slot is centered. With exactly two it is
                // pushed right. With one unit the gravity is not set here.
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
                // The slot's holder is cached in its tag, so a recycled row reuses it instead of
                // building a new one on each bind.
                if(unitView.getTag() == null){
                    unitView.setTag(new BaseAdapterEx3.ViewHolder(unitView, null));
                }
                // Prices are keyed by stock status, not by the full row key; see the key built in
                // convert_InitUnitView.
                convert_InitUnitView(productSKUStockEntity.getStockStatusKey(), (BaseAdapterEx3.ViewHolder) unitView.getTag(), unitList.get(i));
            } else {
                unitView.setVisibility(View.GONE);
            }
        }

        if(CM01_LesseeCM.isEnableReportProductPricePromotionDate()){
            holder.getView(R.id.layoutPromotion).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.layoutPromotion).setVisibility(View.GONE);
        }
        CheckedTextView checkedTv = holder.getView(R.id.tvProductPromotion);
        // A missing entry or any value other than "1" shows as unchecked.
        checkedTv.setChecked("1".equals(mNeedSaveData.SkuStatusAndIsPromotionMap.get(skuAndStockStatusKey)));
        // The toggle writes "1" or "0" and shows or hides both date fields at once, so the row
        // needs no rebind.
        checkedTv.setOnClickListener(view -> {
            checkedTv.setChecked(!checkedTv.isChecked());
            mNeedSaveData.SkuStatusAndIsPromotionMap.put(skuAndStockStatusKey, checkedTv.isChecked() ? "1" : "0");
            holder.getView(R.id.txvStartDate).setVisibility(checkedTv.isChecked() ? View.VISIBLE : View.GONE);
            holder.getView(R.id.txvEndDate).setVisibility(checkedTv.isChecked() ? View.VISIBLE : View.GONE);
        });

        ((TextView)holder.getView(R.id.txvStartDate)).setVisibility(checkedTv.isChecked() ? View.VISIBLE : View.GONE);
        ((TextView)holder.getView(R.id.txvStartDate)).setText(mNeedSaveData.SkuStatusAndStartDateMap.get(skuAndStockStatusKey));
        ((TextView)holder.getView(R.id.txvStartDate)).setOnClickListener(view ->
                mFragment.showDatePicker(view, ((TextView)view).getText().toString(), skuAndStockStatusKey, mNeedSaveData.SkuStatusAndStartDateMap));
        ((TextView)holder.getView(R.id.txvEndDate)).setVisibility(checkedTv.isChecked() ? View.VISIBLE : View.GONE);
        ((TextView)holder.getView(R.id.txvEndDate)).setText(mNeedSaveData.SkuStatusAndEndDateMap.get(skuAndStockStatusKey));
        ((TextView)holder.getView(R.id.txvEndDate)).setOnClickListener(view ->
                mFragment.showDatePicker(view, ((TextView)view).getText().toString(), skuAndStockStatusKey, mNeedSaveData.SkuStatusAndEndDateMap));

        //生产日期
        holder.getView(R.id.viewProductionDate).setVisibility(CM01_LesseeCM.isEnableReportProductPriceBuildDate()?View.VISIBLE:View.GONE);
        ((TextView)holder.getView(R.id.txvDate)).setVisibility(View.VISIBLE);
        ((TextView)holder.getView(R.id.txvDate)).setText(mNeedSaveData.SkuStatusAndStartDateMap.get(skuAndStockStatusKey));
        ((TextView)holder.getView(R.id.txvDate)).setOnClickListener(view ->
                mFragment.showDatePicker(view, ((TextView)view).getText().toString(), skuAndStockStatusKey, mNeedSaveData.SkuStatusAndStartDateMap));
    }

    /**
     * 初始化价格相关数据
     */
    private void convert_InitUnitView(String stockStatusKey, BaseAdapterEx3.ViewHolder holder, ProductUnitEntity unitEntity) {
        // Plain concatenation; for example, product ID "P7" with status "52" gives "P752".
        final String PidAndStatus = unitEntity.getProductID() + stockStatusKey;
        holder.getTextView(R.id.tvUnit).setText(unitEntity.getUnit());
        PriceEditView edtPrice = (PriceEditView) holder.getView(R.id.edtPrice);
        edtPrice.setProductName(unitEntity.getProductName());
        edtPrice.setEnablePriceLimit(false);
        edtPrice.setEnabled(true);
        // The saved price is shown before the listener is attached, so loading it cannot reach
        // onPriceChanged.
        edtPrice.setPriceTextNoNotify(NumberUtils.getPrice(mNeedSaveData.PidStatusAndPriceMap.get(PidAndStatus)));
        // The listener is replaced on every bind, so a recycled editor writes only to the row it
        // now shows.
        edtPrice.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
            @Override
            public double getLastPrice() {
                // Gives the editor the last stored value, parsed back from its string form.
                return Utils.obj2double(mNeedSaveData.PidStatusAndPriceMap.get(PidAndStatus));
            }

            @Override
            public void onPriceChanged(double newPrice) {
                // Prices are kept as strings of the double; 12.5 is stored as "12.5", and 3 as
                // "3.0".
                mNeedSaveData.PidStatusAndPriceMap.put(PidAndStatus, String.valueOf(newPrice));
            }
        });
    }
}
