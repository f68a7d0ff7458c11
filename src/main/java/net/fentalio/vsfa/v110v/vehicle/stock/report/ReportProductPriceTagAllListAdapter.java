/*
 * Renders each row of the product price-tag report from a combined SKU-and-status key, and binds
 * the row's widgets directly to the maps of a ReportProductPriceTagNeedSaveData, the same maps
 * ReportProductPriceTagManager validates and saves. For each key, convertView splits off the
 * status suffix and lays out up to three unit price boxes, each keyed by product ID plus that
 * suffix. It also wires the promotion toggle, the date fields and the optional delete action. Date
 * clicks go back to the fragment's date picker along with the map to fill, and confirmed deletions
 * go to the caller's listener.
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
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

class ReportProductPriceTagAllListAdapter extends BaseAdapterEx3<String> {
    /**
     * Looks up the units of each row's SKU on every bind; the size of that list decides how many
     * price slots are shown.
     */
    private final ProductUnitEntity.Dao UnitDao = new ProductUnitEntity.Dao();
    @NonNull
    private final ReportProductPriceTagFragment mFragment;
    /**
     * May lack a SKU, in which case the raw SKU text is shown as the product name and as the
     * delete dialog title.
     */
    private final Map<String, ProductSKUEntity> mSkuAndProductEntityMap;
    @NonNull
    private final ReportProductPriceTagNeedSaveData mNeedSaveData;

    @Nullable
    private final OnDeleteClickListener mOnDeleteClickListener;

    public ReportProductPriceTagAllListAdapter(@NonNull ReportProductPriceTagFragment fragment,
                                               @NonNull ReportProductPriceTagNeedSaveData data, Map<String, ProductSKUEntity> skuAndProductEntityMap,
                                               List<String> selectStatusList, @Nullable OnDeleteClickListener onDeleteClickListener) {
        super(fragment.requireContext(), R.layout.report_product_price_tag_item, selectStatusList);
        mFragment = fragment;
        mNeedSaveData = data;
        mSkuAndProductEntityMap = skuAndProductEntityMap;
        mOnDeleteClickListener = onDeleteClickListener;
    }

    public interface OnDeleteClickListener {
        void onDeleteClick(@NonNull String skuStatus);
    }

    @Override
    public void convertView(@NonNull ViewHolder viewHolder, @NonNull String skuStatus) {
        // Keys end in a two-character status suffix, so "ABC12" gives sku "ABC" and statusKey
        // "12"; a key shorter than two characters makes substring throw.
        String sku = skuStatus.substring(0, skuStatus.length() - 2);
        String statusKey = skuStatus.substring(sku.length());
        ProductSKUEntity productSKUEntity = mSkuAndProductEntityMap.get(sku);
        List<ProductUnitEntity> unitList = UnitDao.getUnitList(sku);

        viewHolder.getView(R.id.group_title).setVisibility(View.GONE);
        viewHolder.getView(R.id.group_divider).setVisibility(View.GONE);

        // The serial number shown is the 1-based row position.
        viewHolder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(viewHolder.position + 1));
        viewHolder.getView(R.id.tvProductStatus).setVisibility(View.GONE);
        viewHolder.getTextView(R.id.tvProductName).setText(productSKUEntity == null ? sku : productSKUEntity.getSKUName());
        viewHolder.getView(R.id.imgStatus).setVisibility(View.GONE);

        // Delete is wired only when either delete mode is enabled; otherwise the icon is hidden.
        if (CM01_LesseeCM.isEnableReportProductPriceDeleteOnlyOne() || CM01_LesseeCM.isEnableReportProductPriceDeleteAllItem()) {
            viewHolder.getView(R.id.ivDelete).setOnClickListener(v_delete -> {
                // Without a listener the icon does nothing when clicked.
                if (mOnDeleteClickListener != null) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(productSKUEntity != null ? productSKUEntity.getSKUName() : sku)
                            .setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    // The caller's callback runs first, and refresh() is called
                                    // only after it has handled the key.
                                    mOnDeleteClickListener.onDeleteClick(skuStatus);
                                    refresh();
                                }
                            }).show();
                }
            });
        } else {
            viewHolder.getView(R.id.ivDelete).setVisibility(View.GONE);
        }

        // Only three unit slots exist, so a SKU's fourth and later units get no price box.
        View[] layoutProductUnitViews = new View[]{
                viewHolder.getView(R.id.layoutProductUnit0),
                viewHolder.getView(R.id.layoutProductUnit1),
                viewHolder.getView(R.id.layoutProductUnit2)};
        for (int i = 0; i < layoutProductUnitViews.length; i++) {
            View layoutView = layoutProductUnitViews[i];
            if (unitList.size() > i) {
                layoutView.setVisibility(View.VISIBLE);
                // With three or more units the middle slot is centred; with exactly two units it
                // is right-aligned and vertically centred.
                if (unitList.size() >= 3 && i == 1 && layoutView instanceof LinearLayout) {
                    ((LinearLayout) layoutView).setGravity(Gravity.CENTER);
                }
                if (unitList.size() == 2 && i == 1 && layoutView instanceof LinearLayout) {
                    ((LinearLayout) layoutView).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }
                // The nested ViewHolder is cached in the slot's tag, so a recycled row reuses it
                // instead of building a new one.
                if (layoutView.getTag() == null) {
                    layoutView.setTag(new ViewHolder(layoutView, null));
                }
                convert_InitUnitView(statusKey, (ViewHolder) layoutView.getTag(), unitList.get(i));
            } else {
                layoutView.setVisibility(View.GONE);
            }
        }

        viewHolder.getView(R.id.layoutPromotion).setVisibility(CM01_LesseeCM.isEnableReportProductPricePromotionDate() ? View.VISIBLE : View.GONE);
        CheckedTextView tvProductPromotion = (CheckedTextView) viewHolder.getView(R.id.tvProductPromotion);
        // Promotion is on only when the stored value is the string "1"; a missing key or any other
        // value shows it unchecked.
        tvProductPromotion.setChecked("1".equals(mNeedSaveData.SkuStatusAndIsPromotionMap.get(skuStatus)));
        tvProductPromotion.setOnClickListener(v -> {
            tvProductPromotion.setChecked(!tvProductPromotion.isChecked());
            // Toggling writes "1" or "0" back and shows or hides both date fields immediately,
            // without rebinding the row.
            mNeedSaveData.SkuStatusAndIsPromotionMap.put(skuStatus, tvProductPromotion.isChecked() ? "1" : "0");
            viewHolder.getView(R.id.txvStartDate).setVisibility(tvProductPromotion.isChecked() ? View.VISIBLE : View.GONE);
            viewHolder.getView(R.id.txvEndDate).setVisibility(tvProductPromotion.isChecked() ? View.VISIBLE : View.GONE);
        });
        ((TextView) viewHolder.getView(R.id.txvStartDate)).setVisibility(tvProductPromotion.isChecked() ? View.VISIBLE : View.GONE);
        ((TextView) viewHolder.getView(R.id.txvStartDate)).setText(mNeedSaveData.SkuStatusAndStartDateMap.get(skuStatus));
        ((TextView) viewHolder.getView(R.id.txvStartDate)).setOnClickListener(v -> mFragment.showDatePicker(v, ((TextView) v).getText().toString(), skuStatus, mNeedSaveData.SkuStatusAndStartDateMap));
        ((TextView) viewHolder.getView(R.id.txvEndDate)).setVisibility(tvProductPromotion.isChecked() ? View.VISIBLE : View.GONE);
        ((TextView) viewHolder.getView(R.id.txvEndDate)).setText(mNeedSaveData.SkuStatusAndEndDateMap.get(skuStatus));
        ((TextView) viewHolder.getView(R.id.txvEndDate)).setOnClickListener(v -> mFragment.showDatePicker(v, ((TextView) v).getText().toString(), skuStatus, mNeedSaveData.SkuStatusAndEndDateMap));

        // The production date reuses SkuStatusAndStartDateMap, so it and the promotion start date
        // share one stored value per key; save() reads that value as the build date when the
        // build-date feature is on.
        viewHolder.getView(R.id.viewProductionDate).setVisibility(CM01_LesseeCM.isEnableReportProductPriceBuildDate() ? View.VISIBLE : View.GONE);
        ((TextView) viewHolder.getView(R.id.txvDate)).setVisibility(View.VISIBLE);
        ((TextView) viewHolder.getView(R.id.txvDate)).setText(mNeedSaveData.SkuStatusAndStartDateMap.get(skuStatus));
        ((TextView) viewHolder.getView(R.id.txvDate)).setOnClickListener(v -> mFragment.showDatePicker(v, ((TextView) v).getText().toString(), skuStatus, mNeedSaveData.SkuStatusAndStartDateMap));
    }

    private void convert_InitUnitView(String statusKey, ViewHolder viewHolder, final ProductUnitEntity unitEntity) {
        // The price key is the product ID plus the status suffix; for example, product "P01" with
        // suffix "12" gives "P0112", which is the same form the manager builds.
        final String PidAndStatus = unitEntity.getProductID() + statusKey;
        viewHolder.getTextView(R.id.tvUnit).setText(unitEntity.getUnit());
        PriceEditView priceEditView = (PriceEditView) viewHolder.getView(R.id.edtPrice);
        priceEditView.setProductName(unitEntity.getProductName());
        priceEditView.setEnablePriceLimit(false);
        priceEditView.setEnabled(true);
        // The stored price is put into the box before the change listener is attached.
        priceEditView.setPriceTextNoNotify(NumberUtils.getPrice(mNeedSaveData.PidStatusAndPriceMap.get(PidAndStatus)));
        priceEditView.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
            @Override
            public double getLastPrice() {
                return Utils.obj2double(mNeedSaveData.PidStatusAndPriceMap.get(PidAndStatus));
            }

            @Override
            public void onPriceChanged(double price) {
                // Each change is stored as a string, for example 12.5 becomes "12.5"; check() and
                // save() parse it back with Utils.obj2double.
                mNeedSaveData.PidStatusAndPriceMap.put(PidAndStatus, String.valueOf(price));
            }
        });
    }

}
