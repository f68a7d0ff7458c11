/*
 * Gives the same add-order button setup as VehicleOrderFragment, built on
 * VehicleOrderBaseFragment_MPU with VehicleOrderManager_MPU; the button appears only when the host
 * implements IAddNewOrderStep and reports adding as enabled.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.vsfa.R;

public class VehicleOrderFragment_MPU extends VehicleOrderBaseFragment_MPU<VehicleOrderManager_MPU> {
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container)
    {
        View layoutView = super.initView(inflater, container);
        if (getActivity() instanceof IAddNewOrderStep)
        {
            //新建订单
            View btnAddOrder = layoutView.findViewById(R.id.btn_add_order);
            btnAddOrder.setVisibility(((IAddNewOrderStep) getActivity()).addNewOrder_isEnabled() ? View.VISIBLE : View.GONE);
            btnAddOrder.setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checking the host again skips the work when the fragment is detached;
                    // pending edits are saved before the add step, and the button's visibility is
                    // read again afterwards so it reflects the enabled state after the add.
                    if (getActivity() instanceof IAddNewOrderStep)
                    {
                        onSave();
                        ((IAddNewOrderStep) getActivity()).addNewOrder();
                        if(getActivity() != null)
                            btnAddOrder.setVisibility(((IAddNewOrderStep)getActivity()).addNewOrder_isEnabled() ? View.VISIBLE : View.GONE);
                    }
                }
            }));
        }
        return layoutView;
    }
}
