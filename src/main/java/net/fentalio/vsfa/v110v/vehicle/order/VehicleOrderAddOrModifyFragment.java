/*
 * Specialises the vehicle order fragment for the add-or-modify screen, driven by two flags read
 * lazily from its arguments: edit mode and AnDe order mode. When both are set, the product adapter
 * switches to its AnDe edit mode and the divider, title and sort button are hidden. The remark is
 * also disabled, and scanning is turned off whenever the page is selected. Shipping-address setup
 * runs only for new orders started from the AnDe order manager.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v006v.scan.ScanHelper;

public class VehicleOrderAddOrModifyFragment extends VehicleOrderFragment2_MPU {


        public static String EXTRA_KEY_BOL_EDIT_MODE = "EditMode";

        /**
         * Cached on first read from the arguments; null means not read yet, and a missing key
         * reads as false.
         */
        private Boolean mIsInEditMode;
        private Boolean mIsAnDeOrderMode;

        @Override
        protected void initData()
        {
            super.initData();
            mSaleOrderProductListAdapter.setAnDeOrderEditMode(isAnDeOrderMode() && isInEditMode());
        }

        @Override
        protected View initView(LayoutInflater inflater, ViewGroup container)
        {
            View rootView = super.initView(inflater, container);
            if(isInEditMode() && isAnDeOrderMode())
            {
                getView(R.id.vLine).setVisibility(View.GONE);
                getView(R.id.titleView).setVisibility(View.GONE);
                getTextView(R.id.btnSort).setVisibility(View.GONE);
                getOrderRemarkView().setEnabled(false);
                getOrderRemarkView().setHint(null);
            }
            return rootView;
        }

        @Override
        protected void initView_SelectShippingAddress(View rootView)
        {
            // Skipped in edit mode and outside the AnDe manager flow, so the address section and
            // its online refresh are not set up there. The activity's required-address check
            // applies only when that view is visible.
            if(isFromAnDeOrderManager() && !isInEditMode())
            {
                super.initView_SelectShippingAddress(rootView);
            }
        }

        @Override
        protected void initView_SelectShippingAddress_refreshOnline()
        {
            if(isFromAnDeOrderManager() && !isInEditMode())
            {
                super.initView_SelectShippingAddress_refreshOnline();
            }
        }

        public boolean isAnDeOrderMode(){
            if(mIsAnDeOrderMode == null)
            {
                mIsAnDeOrderMode = BundleHelper.getArgs(this).getBoolean("AnDeOrderMode");
            }
            return mIsAnDeOrderMode;
        }

        @Override
        protected boolean isEnableShowSelectedProductMainWarehouseInfo() {
            if(isFromAnDeOrderManager())//从订单管理新增订单时不显示所选产品的总仓信息
            {
                return false;
            }
            else if(VSfaConfig.isTheFangXiaoMode())
            {
                return false;
            }
            return super.isEnableShowSelectedProductMainWarehouseInfo();
        }

        private boolean isFromAnDeOrderManager() {
            return isAnDeOrderMode() && AnDeOrderManager.isEnableAddNewOrderFromOrderManager();
        }

        public Boolean isInEditMode()
        {
            if(mIsInEditMode == null)
            {
                mIsInEditMode = BundleHelper.getArgs(this).getBoolean(EXTRA_KEY_BOL_EDIT_MODE);
            }
            return mIsInEditMode;
        }

        @Override
        protected void onPageSelected() {
            super.onPageSelected();
            if(isInEditMode() && isAnDeOrderMode()){ //编辑状态下禁用扫码
                ScanHelper.disableScan(requireContext());
            }
        }

        @Override
        public String getWorkTemplateID() {
            return null;
        }
}
