/*
 * Dialog for choosing stock statuses for one product. It keeps its own working list of
 * SKU-plus-status keys, and its four status checkboxes add or remove keys through
 * onCheckedChanged. Save passes the working list to the listener and dismisses. Close clears the
 * list and dismisses without calling the listener. The first constructor shows the dialog at once;
 * the second requires a later call to show(product, list).
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.app.Activity;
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

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.ProductV1Entity;

/**
 * 货品状态选择
 */
public class SelectStockSatusDialog extends Dialog
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public interface UseTypeChangeListener {
        void changeSelectedProduct(ArrayList<String> list);
    }

    private UseTypeChangeListener mUseTypeChangeListener;
    /**
     * Filled by addAll from the caller's list, so later changes here do not touch that list.
     */
    private ArrayList<String> mSelectedProducts = new ArrayList<>();
    /**
     * This placeholder is replaced through the first constructor or through show(product, list).
     */
    private ProductV1Entity mProductEntity = new ProductV1Entity();


    public SelectStockSatusDialog(Context context, ProductV1Entity product, @NonNull ArrayList<String> selectedProducts,
                                  UseTypeChangeListener listener) {
        super(context, R.style.return_sales_stocksatus_dialog_Style);
        this.mProductEntity = product;
        mSelectedProducts.addAll(selectedProducts);
        mUseTypeChangeListener = listener;
        // Showing the dialog runs onCreate, which sets the layout, and then initDialog.
        show();
    }

    public SelectStockSatusDialog(Activity activity, UseTypeChangeListener listener) {
        super(activity,R.style.return_sales_stocksatus_dialog_Style);
        mUseTypeChangeListener=listener;
    }

    private void initDialog() {
        ((TextView) findViewById(R.id.tvProductName)).setText(mProductEntity.getProductName());
        findViewById(R.id.tvClose).setOnClickListener(new OnNoRepeatClickListener(this));
        CheckBox cbNormal = ((CheckBox) findViewById(R.id.cbNormal));
        cbNormal.setText(StockStatusEnum.getStockStatusDisplayName(String.valueOf(cbNormal.getTag())));
        // The listener is attached before the setChecked calls below, so those programmatic checks
        // also go through onCheckedChanged.
        cbNormal.setOnCheckedChangeListener(this);

        CheckBox cbBroken = ((CheckBox) findViewById(R.id.cbBroken));
        cbBroken.setText(StockStatusEnum.getStockStatusDisplayName(String.valueOf(cbBroken.getTag())));
        cbBroken.setOnCheckedChangeListener(this);

        CheckBox cbExpiring = ((CheckBox) findViewById(R.id.cbExpiring));
        cbExpiring.setText(StockStatusEnum.getStockStatusDisplayName(String.valueOf(cbExpiring.getTag())));
        cbExpiring.setOnCheckedChangeListener(this);

        CheckBox cbOverdue = ((CheckBox) findViewById(R.id.cbOverdue));
        cbOverdue.setText(StockStatusEnum.getStockStatusDisplayName(String.valueOf(cbOverdue.getTag())));
        cbOverdue.setOnCheckedChangeListener(this);


        final String sku = mProductEntity.getSKU();
        cbNormal.setChecked(mSelectedProducts.contains(sku + cbNormal.getTag()));
        cbBroken.setChecked(mSelectedProducts.contains(sku + cbBroken.getTag()));
        cbExpiring.setChecked(mSelectedProducts.contains(sku + cbExpiring.getTag()));
        cbOverdue.setChecked(mSelectedProducts.contains(sku + cbOverdue.getTag()));
        // When none of the four is checked, Normal is checked. Through the listener, this adds the
        // SKU plus Normal's tag to the working list.
        if(!cbNormal.isChecked()&&!cbBroken.isChecked()&&!cbExpiring.isChecked()&&!cbOverdue.isChecked()) {
            cbNormal.setChecked(true);
        }
        findViewById(R.id.btnSave).setOnClickListener(new OnNoRepeatClickListener(this));
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // The key is the SKU joined to the checkbox tag, matching the keys read in initDialog. On
        // a check the key is added only if absent, so the list holds no duplicates.
        final String skuAndStatus = mProductEntity.getSKU() + compoundButton.getTag();
        if(!b){
            mSelectedProducts.remove(skuAndStatus);
        }else{
            if(!mSelectedProducts.contains(skuAndStatus)) {
                mSelectedProducts.add(skuAndStatus);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tvClose) {
            // Clearing before dismiss means a closed dialog keeps none of this session's choices.
            mSelectedProducts.clear();
            dismiss();
        } else if (id == R.id.btnSave) {
            if (mUseTypeChangeListener != null) {
                // Hands over the dialog's own list object. A later show(product, list) clears and
                // refills that same object.
                mUseTypeChangeListener.changeSelectedProduct(mSelectedProducts);
            }
            dismiss();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_product_stock_satus_dialog);
    }

    @Override
    public void show() {
        super.show();
        initDialog();
    }

    /**
     * Replaces the product and the working selection before showing, so one dialog instance can be
     * reused for several products.
     */
    public void show(@NonNull ProductV1Entity product, @NonNull List<String> selectedProductSkuAndStatusList) {
        mProductEntity = product;
        mSelectedProducts.clear();
        mSelectedProducts.addAll(selectedProductSkuAndStatusList);
        show();
    }
}
