/*
 * Dialog for choosing stock statuses for one SKU, given by its SKU string and name. It keeps a
 * working list of SKU-plus-status keys that the checkboxes update through onCheckedChanged. When
 * setNeedShowOnlyHadStock(true) is set, it hides each status with no stock in
 * StockOperationPresentation_MPU, together with that status's sibling separator view. Normal is
 * pre-checked only when defaultSelectOk is true and nothing else is checked. The dialog is opened
 * through show(product, list) or show(sku, name, list), which load the state, show the dialog,
 * then bind the views.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * 货品状态选择
 */
public class SelectStockSatusDialog_MPU extends Dialog
        implements CompoundButton.OnCheckedChangeListener {


    private final OnProductStatusSelectedListener mListener;
    /**
     * When true, Normal is checked if the incoming selection has no key for this SKU.
     */
    private final boolean mDefaultSelectOk;

    public interface OnProductStatusSelectedListener {
        void onProductStatusSelected(@NonNull List<String> skuAndStatusList);
    }

    /**
     * The working selection. It is cleared and refilled on every show overload and cleared again
     * by Close.
     */
    private final ArrayList<String> mSelectedSkuAndStatusList = new ArrayList<>();
    private String mSku;
    private String mSKUName;
    /**
     * Read only in initDialog, so it must be set before show(...) is called.
     */
    private boolean isNeedShowOnlyHadStock;

    public SelectStockSatusDialog_MPU(Context context, OnProductStatusSelectedListener listener, boolean defaultSelectOk) {
        super(context, R.style.return_sales_stocksatus_dialog_Style);
        mListener = listener;
        mDefaultSelectOk = defaultSelectOk;
    }

    private void initDialog() {
        ((TextView) findViewById(R.id.tvProductName)).setText(mSKUName);
        // Close discards the working selection and does not call the listener.
        findViewById(R.id.tvClose).setOnClickListener(view -> {
            mSelectedSkuAndStatusList.clear();
            dismiss();
        });
        CheckBox cbNormal = ((CheckBox) findViewById(R.id.cbNormal));
        cbNormal.setText(StockStatusEnum.getStockStatusDisplayName(String.valueOf(cbNormal.getTag())));
        cbNormal.setOnCheckedChangeListener(this);
        // A status is hidden only when the flag is on and the status has no stock; with the flag
        // off, all four are shown.
        cbNormal.setVisibility(isNeedShowOnlyHadStock && !StockOperationPresentation_MPU.getInstance().isHadStock(mSku, String.valueOf(cbNormal.getTag())) ? View.GONE : View.VISIBLE);
        bindItemsSeparatorLineVisibility(cbNormal);

        CheckBox cbBroken = ((CheckBox) findViewById(R.id.cbBroken));
        cbBroken.setText(StockStatusEnum.getStockStatusDisplayName(String.valueOf(cbBroken.getTag())));
        cbBroken.setOnCheckedChangeListener(this);
        cbBroken.setVisibility(isNeedShowOnlyHadStock && !StockOperationPresentation_MPU.getInstance().isHadStock(mSku, String.valueOf(cbBroken.getTag())) ? View.GONE : View.VISIBLE);
        bindItemsSeparatorLineVisibility(cbBroken);

        CheckBox cbExpiring = ((CheckBox) findViewById(R.id.cbExpiring));
        cbExpiring.setText(StockStatusEnum.getStockStatusDisplayName(String.valueOf(cbExpiring.getTag())));
        cbExpiring.setOnCheckedChangeListener(this);
        cbExpiring.setVisibility(isNeedShowOnlyHadStock && !StockOperationPresentation_MPU.getInstance().isHadStock(mSku, String.valueOf(cbExpiring.getTag())) ? View.GONE : View.VISIBLE);
        bindItemsSeparatorLineVisibility(cbExpiring);

        CheckBox cbOverdue = ((CheckBox) findViewById(R.id.cbOverdue));
        cbOverdue.setText(StockStatusEnum.getStockStatusDisplayName(String.valueOf(cbOverdue.getTag())));
        cbOverdue.setOnCheckedChangeListener(this);
        // Written the other way round from the three above, but it keeps the same rule: shown when
        // the flag is off or the status has stock.
        cbOverdue.setVisibility(!isNeedShowOnlyHadStock || StockOperationPresentation_MPU.getInstance().isHadStock(mSku, String.valueOf(cbOverdue.getTag())) ? View.VISIBLE : View.GONE);
        bindItemsSeparatorLineVisibility(cbOverdue);

        // Visibility does not affect checked state, so a hidden status whose key came in with the
        // selection stays checked and stays in the list.
        cbNormal.setChecked(mSelectedSkuAndStatusList.contains(mSku + cbNormal.getTag()));
        cbBroken.setChecked(mSelectedSkuAndStatusList.contains(mSku + cbBroken.getTag()));
        cbExpiring.setChecked(mSelectedSkuAndStatusList.contains(mSku + cbExpiring.getTag()));
        cbOverdue.setChecked(mSelectedSkuAndStatusList.contains(mSku + cbOverdue.getTag()));
        // Checking Normal here adds its key to the working list through onCheckedChanged.
        if (mDefaultSelectOk && !cbNormal.isChecked() && !cbBroken.isChecked() && !cbExpiring.isChecked() && !cbOverdue.isChecked()) {
            cbNormal.setChecked(true);
        }
        findViewById(R.id.btnSave).setOnClickListener(view -> {
            if (mListener != null) {
                // Passes the dialog's own list object. The next show call clears and refills that
                // same object.
                mListener.onProductStatusSelected(mSelectedSkuAndStatusList);
            }
            dismiss();
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void bindItemsSeparatorLineVisibility(CheckBox btnNormal) {
        View separatorLine = ViewUtils.getSiblingView(btnNormal, 1);
        if (separatorLine == null) {
            return;
        }
        if (separatorLine.getVisibility() == btnNormal.getVisibility()) {
            return;
        }
        separatorLine.setVisibility(btnNormal.getVisibility());
    }

    /**
     * Unchecking removes the key, and checking adds it only if absent, so the list holds no
     * duplicates.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        final String skuAndStatus = mSku + compoundButton.getTag();
        if (!b) {
            mSelectedSkuAndStatusList.remove(skuAndStatus);
        } else {
            if (!mSelectedSkuAndStatusList.contains(skuAndStatus)) {
                mSelectedSkuAndStatusList.add(skuAndStatus);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_product_stock_satus_dialog);
    }

    public void setNeedShowOnlyHadStock(boolean isNeedShowOnlyHadStock) {
        // Must be called before either show overload, because visibilities are computed only when
        // the views are bound.
        this.isNeedShowOnlyHadStock = isNeedShowOnlyHadStock;
    }

    @Override
    @Deprecated
    public void show() {
        // Only displays the layout and binds nothing; use one of the show overloads instead.
        super.show();
    }

    /**
     * The order matters: load the SKU and selection, then show so onCreate sets the layout, then
     * initDialog, which needs those views.
     */
    public void show(@NonNull ProductSKUEntity product, @NonNull List<String> selectedProductSkuAndStatusList) {
        mSku = product.getSKU();
        mSKUName = product.getSKUName();
        mSelectedSkuAndStatusList.clear();
        mSelectedSkuAndStatusList.addAll(selectedProductSkuAndStatusList);
        show();
        initDialog();
    }

    /**
     * Same sequence as the overload above, but takes the SKU and its name directly.
     */
    public void show(@NonNull String sku, @NonNull String skuName, @NonNull List<String> selectedProductSkuAndStatusList) {
        mSku = sku;
        mSKUName = skuName;
        mSelectedSkuAndStatusList.clear();
        mSelectedSkuAndStatusList.addAll(selectedProductSkuAndStatusList);
        show();
        initDialog();
    }
}
