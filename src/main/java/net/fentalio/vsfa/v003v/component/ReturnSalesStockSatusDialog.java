/*
 * Shows a modal dialog where the user ticks one or more stock statuses, coded "01" to "04", for a
 * single order product. On Save it reports one detail entity and one order product entity per
 * ticked status to a listener. The constructor copies any previously saved status map, builds the
 * view and shows the dialog at once. Each check box change writes true or false into an
 * insertion-ordered map keyed by status code. Save walks that map and builds results only for keys
 * holding true; Close clears the map and dismisses without any callback, and Save with no listener
 * set only dismisses.
 */
package net.fentalio.vsfa.v003v.component;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesType;

public class ReturnSalesStockSatusDialog implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
    private Activity context;
    private Dialog mDialog;

    private OrderProductEntity entity;
    private OnProductStatusSelectedListener listener;

    /**
     * Filled only when Save is pressed, and these same list instances are handed to the listener.
     */
    private ArrayList<OrderDetailProductEntity> resultProductList = new ArrayList<OrderDetailProductEntity>();
    private ArrayList<OrderProductEntity> resultOrderProductEntityList = new ArrayList<OrderProductEntity>();

    /**
     * Status code to ticked flag. LinkedHashMap keeps first-insertion order, so Save emits results
     * in that order: restoring {"03"} and then ticking "01" yields results for 03, then 01.
     */
    private Map<String,Boolean> mOrderProductStock=new LinkedHashMap<String,Boolean>();


    public ReturnSalesStockSatusDialog(Activity context, OrderProductEntity entity,Map<String,Boolean> savedOrderProductStock) {
        this.context = context;
        this.entity = entity;
        // With a null map nothing is restored and all four boxes start unticked; a non-null map is
        // copied, so later changes here never reach the caller's map.
        if(savedOrderProductStock!=null) {
            this.mOrderProductStock.putAll(savedOrderProductStock);
        }
        // The dialog is already showing when the constructor returns; the listener is read only on
        // Save, so it can still be set afterwards.
        initPopuptWindow();
    }

    public void dismiss() {
        // Only a dialog that is currently showing is dismissed, so a repeated call does nothing.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

    }

    public void initPopuptWindow() {

        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.return_sales_stocksatus_dialog, null, false);

        TextView txvProductName = (TextView) view.findViewById(R.id.tvProductName);
        txvProductName.setText(TextUtils.valueOfNoNull(entity.getProductName()));

        // Close and Save both reach onClick through this wrapper and are told apart there by view
        // id.
        view.findViewById(R.id.tvClose).setOnClickListener(new OnNoRepeatClickListener(this));


        CheckBox normalCheckBox = (CheckBox) view.findViewById(R.id.cb_sales_stocksatus_normal);
        // The same codes "01" to "04" label the boxes here and key the map in onCheckedChanged and
        // onClick.
        normalCheckBox.setText(StockStatusEnum.getStockStatusDisplayName("01"));
        CheckBox damagedCheckBox = (CheckBox) view.findViewById(R.id.cb_sales_stocksatus_damaged);
        damagedCheckBox.setText(StockStatusEnum.getStockStatusDisplayName("02"));
        CheckBox adventCheckBox = (CheckBox) view.findViewById(R.id.cb_sales_stocksatus_advent);
        adventCheckBox.setText(StockStatusEnum.getStockStatusDisplayName("03"));
        CheckBox overdueCheckBox = (CheckBox) view.findViewById(R.id.cb_sales_stocksatus_overdue);
        overdueCheckBox.setText(StockStatusEnum.getStockStatusDisplayName("04"));

        // Listeners are attached before the restore loop, so setChecked(true) on an unticked box
        // fires onCheckedChanged and writes true for that code.
        normalCheckBox.setOnCheckedChangeListener(this);
        damagedCheckBox.setOnCheckedChangeListener(this);
        adventCheckBox.setOnCheckedChangeListener(this);
        overdueCheckBox.setOnCheckedChangeListener(this);

        // Any key present in the restored map ticks its box whatever its stored value, and keys
        // other than "01" to "04" tick nothing.
        for (String key:mOrderProductStock.keySet()) {
            //1正常，2坏损，3临期，4过期
            if("01".equals(key)){
                normalCheckBox.setChecked(true);
            }else if("02".equals(key)){
                damagedCheckBox.setChecked(true);
            }else if("03".equals(key)){
                adventCheckBox.setChecked(true);
            }else if("04".equals(key)){
                overdueCheckBox.setChecked(true);
            }
        }



        view.findViewById(R.id.btnSave).setOnClickListener(new OnNoRepeatClickListener(this));

        mDialog = new Dialog(context, R.style.return_sales_stocksatus_dialog_Style);
        mDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();

    }




    /**
     * Builds the detail entity for one status, holding a single sub item created with use type
     * "01" and its ReturnSalesType name and tagged with the same status.
     */
    private OrderDetailProductEntity newOrderDetailProductEntity(String stockStatus) {
        OrderUseTypeDetailProduct subProductEntity = OrderUseTypeDetailProduct.newInstance("01", ReturnSalesType.getName("01"),entity);
        subProductEntity.setStockSatus(stockStatus);
        List<OrderUseTypeDetailProduct> subitems = new ArrayList<OrderUseTypeDetailProduct>();
        subitems.add(subProductEntity);

        OrderDetailProductEntity orderDetailProductEntity = OrderDetailProductEntity.newEntity(entity,stockStatus);
        orderDetailProductEntity.setSubItems(subitems);

        return orderDetailProductEntity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //01.正常产品 02.坏损产品 03.临期产品 04.过期产品

        int i = buttonView.getId();
        // Unticking stores false instead of removing the key, so a code stays in the map once
        // touched, and Save has to test the value.
        if (i == R.id.cb_sales_stocksatus_normal) {
            if (isChecked) {
                mOrderProductStock.put("01", true);
            } else {
                mOrderProductStock.put("01", false);
            }
        } else if (i == R.id.cb_sales_stocksatus_damaged) {
            if (isChecked) {
                mOrderProductStock.put("02", true);
            } else {
                mOrderProductStock.put("02", false);
            }
        } else if (i == R.id.cb_sales_stocksatus_advent) {
            if (isChecked) {
                mOrderProductStock.put("03", true);
            } else {
                mOrderProductStock.put("03", false);
            }
        } else if (i == R.id.cb_sales_stocksatus_overdue) {
            if (isChecked) {
                mOrderProductStock.put("04", true);
            } else {
                mOrderProductStock.put("04", false);
            }
        }


    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.tvClose) {
            // Clearing discards every tick, including restored ones, before closing; the caller's
            // saved map is unaffected because it was copied.
            mOrderProductStock.clear();
            dismiss();
        } else if (i == R.id.btnSave) {
            if (listener != null) {
                for (String stockSatus : mOrderProductStock.keySet()) {
                    // Only true entries produce results. Example: tick 01, tick 02, untick 01,
                    // then Save gives one pair of entities, for 02.
                    if (mOrderProductStock.get(stockSatus)) {
                        resultProductList.add(newOrderDetailProductEntity(stockSatus));
                        resultOrderProductEntityList.add(OrderProductEntity.newEntity(entity,stockSatus));
                    }
                }
                // Called once per Save with the product and both lists, which are empty if no box
                // is ticked.
                listener.onProductStatusSelected(entity, resultProductList, resultOrderProductEntityList);
            }
            dismiss();

        }
    }

    public void setUseTypeChangeListener(OnProductStatusSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnProductStatusSelectedListener {

        public void onProductStatusSelected(OrderProductEntity orderProductEntity,ArrayList<OrderDetailProductEntity> productList, ArrayList<OrderProductEntity> orderProductEntityList);
    }

    /**
     * 以useTypeChange接收选择结果的监听器
     */
    public interface UseTypeChangeListener extends OnProductStatusSelectedListener {

        void useTypeChange(OrderProductEntity orderProductEntity, ArrayList<OrderDetailProductEntity> productList, ArrayList<OrderProductEntity> orderProductEntityList);

        /**
         * This default forwards to useTypeChange, so an implementer supplies only useTypeChange
         * and the object can still be passed where OnProductStatusSelectedListener is expected.
         */
        @Override
        default void onProductStatusSelected(OrderProductEntity orderProductEntity, ArrayList<OrderDetailProductEntity> productList, ArrayList<OrderProductEntity> orderProductEntityList) {
            useTypeChange(orderProductEntity, productList, orderProductEntityList);
        }
    }
}
