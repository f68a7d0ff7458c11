/*
 * Lets the user pick a loading warehouse, a delivery person and a vehicle, then opens the loading
 * editor in no-bill mode with those picks. The screen model loads the three lists; onModelReady
 * fills three grid adapters. Each choice can be made by tapping a grid cell or through a
 * single-choice dialog opened from the row around the matching text field. Both routes write the
 * same selection field and text field, and the warehouse choice is also pushed to the model.
 * Choosing a person hides the warehouse and person grids and shows the vehicle row, and saving
 * requires all three picks.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.LoadDeliveryEntity;
import net.fentalio.vsfa.v002v.entity.LoadVehicleEntity;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;

/**
 * Every handler below null-checks getDataModel() and does nothing when it is null.
 */
public class LoadingWithNoBillActivity extends VSfaBaseActivity3<LoadingWithNoBillModel>{

    /**
     * Current picks, null until chosen. Grid cells compare against these by reference, while the
     * dialogs match by ID, so a grid highlight only shows when the picked object is an element of
     * the list the adapter holds.
     */
    protected WareHouseEntity mSelectedWareHouse;
    protected LoadDeliveryEntity mSelectedPerson;
    protected LoadVehicleEntity mSelectedVehicle;
    /**
     * Created empty in initDefaultView and only given items in onModelReady, so the grids show no
     * rows until the model is ready.
     */
    protected InnerAdapter<WareHouseEntity> mWareHouseAdapter;
    protected InnerAdapter<LoadDeliveryEntity> mPersonAdapter;
    protected InnerAdapter<LoadVehicleEntity> mVehicleAdapter;

    @Override
    public int getLayoutResId() {
        return R.layout.vehicle_loading_with_no_bill;
    }

    @Override
    public void initDefaultView() {
        initDefaultView_TitleBar();
        // 选择装货仓库
        getGridView(R.id.llPickWareHouse).setAdapter(mWareHouseAdapter = new InnerAdapter<WareHouseEntity>(this) {
            @Override
            protected CharSequence getDisplayText(@NonNull WareHouseEntity oItem) {
                return oItem.getWarehouseName();
            }

            @Override
            protected boolean isHadChecked(@NonNull WareHouseEntity oItem) {
                return mSelectedWareHouse == oItem;
            }

            @Override
            protected void onChecked(@NonNull WareHouseEntity oItem) {
                // The model stores the warehouse TID, which lets getSelectedWareHouse bring this
                // pick back later.
                mSelectedWareHouse = oItem;
                getTextView(R.id.edtPickWareHouse).setText(mSelectedWareHouse == null ? null : mSelectedWareHouse.getWarehouseName());
                if(getDataModel() != null){
                    getDataModel().setSelectedWareHouse(mSelectedWareHouse);
                }
            }
        });
        ((View)getView(R.id.edtPickWareHouse).getParent()).setOnClickListener(new OnNoRepeatClickListener.OnClickListener(){
            @Override
            public void onClickEx(View view) {
                if(getDataModel() == null){
                    return;
                }
                MessageUtils.showSingleChoiceListDialog(mContext,
                        null,
                        getDataModel().getWareHouseList(),
                        mSelectedWareHouse,
                        WareHouseEntity::getWarehouseName,
                        (a, b) -> TextUtils.equals(a.getTID(),b.getTID()),
                        oItem -> {
                            // A null result from the dialog leaves the current pick unchanged.
                            if(oItem == null){
                                return;
                            }
                            mSelectedWareHouse = oItem;
                            getTextView(R.id.edtPickWareHouse).setText(mSelectedWareHouse == null ? null : mSelectedWareHouse.getWarehouseName());
                            if (getDataModel() != null) {
                                getDataModel().setSelectedWareHouse(mSelectedWareHouse);
                            }
                            // Dialog picks bypass InnerAdapter.onClick, so the grid is refreshed
                            // here to move its highlight.
                            mWareHouseAdapter.refresh();
                        });
            }
        });

        // 选择发货人
        getGridView(R.id.llPerson).setAdapter(mPersonAdapter = new InnerAdapter<LoadDeliveryEntity>(this) {
            @Override
            protected CharSequence getDisplayText(@NonNull LoadDeliveryEntity oItem) {
                return oItem.getPersonName();
            }

            @Override
            protected boolean isHadChecked(@NonNull LoadDeliveryEntity oItem) {
                return mSelectedPerson == oItem;
            }

            @Override
            protected void onChecked(@NonNull LoadDeliveryEntity oItem) {
                mSelectedPerson = oItem;
                getTextView(R.id.edtSendPerson).setText(mSelectedPerson == null ? null : mSelectedPerson.getPersonName());
                // Picking a person, from the grid or the dialog, switches the screen to the
                // vehicle step.
                refreshVehicleVisibility();
            }
        });
        ((View)getView(R.id.edtSendPerson).getParent()).setOnClickListener(new OnNoRepeatClickListener.OnClickListener(){
            @Override
            public void onClickEx(View view) {
                if(getDataModel() == null){
                    return;
                }
                MessageUtils.showSingleChoiceListDialog(mContext,
                        null,
                        getDataModel().getPersonList(),
                        mSelectedPerson,
                        LoadDeliveryEntity::getPersonName,
                        (a, b) -> TextUtils.equals(a.getAccountD(),b.getAccountD()),
                        oItem -> {
                            if(oItem == null){
                                return;
                            }
                            mSelectedPerson = oItem;
                            getTextView(R.id.edtSendPerson).setText(mSelectedPerson == null ? null : mSelectedPerson.getPersonName());
                            mPersonAdapter.refresh();

                            refreshVehicleVisibility();

                        });
            }
        });

        // 选择车辆
        getGridView(R.id.llPickVehicle).setAdapter(mVehicleAdapter = new InnerAdapter<LoadVehicleEntity>(this) {
            @Override
            protected CharSequence getDisplayText(@NonNull LoadVehicleEntity oItem) {
                return oItem.getVehicleNumber();
            }

            @Override
            protected boolean isHadChecked(@NonNull LoadVehicleEntity oItem) {
                return mSelectedVehicle == oItem;
            }

            @Override
            protected void onChecked(@NonNull LoadVehicleEntity oItem) {
                mSelectedVehicle = oItem;
                getTextView(R.id.edtVehicleNumber).setText(mSelectedVehicle == null ? null : mSelectedVehicle.getVehicleNumber());
            }
        });
        ((View)getView(R.id.edtVehicleNumber).getParent()).setOnClickListener(new OnNoRepeatClickListener.OnClickListener(){
            @Override
            public void onClickEx(View view) {
                if(getDataModel() == null){
                    return;
                }
                MessageUtils.showSingleChoiceListDialog(mContext,
                        null,
                        getDataModel().getVehicleList(),
                        mSelectedVehicle,
                        LoadVehicleEntity::getVehicleNumber,
                        (a, b) -> TextUtils.equals(a.getVehicleID(),b.getVehicleID()),
                        oItem -> {
                            if(oItem == null){
                                return;
                            }
                            mSelectedVehicle = oItem;
                            getTextView(R.id.edtVehicleNumber).setText(mSelectedVehicle == null ? null : mSelectedVehicle.getVehicleNumber());

                            mVehicleAdapter.refresh();
                        });
            }
        });

    }

    /**
     * 初始化顶部标题栏
     */
    protected void initDefaultView_TitleBar()
    {
        getView(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v)
            {
                onBackPressed();
            }
        });
        // The right title-bar button is the save action.
        getTextView(R.id.txvTitle).setText(net.fentalio.framework.utils.TextUtils.getString(R.string.z2175));
        getTextView(R.id.btnRight).setText(net.fentalio.framework.utils.TextUtils.getString(R.string.z2185));
        getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v)
            {
                onSaveClick();
            }
        });

    }

    @Override
    public void onModelReady() {
        // Runs once the model has loaded. A recorded load exception shows an error box and returns
        // before any adapter is filled, so all three grids stay empty.
        if(getDataModel() == null){
            return;
        }
        if(getDataModel().getLastException() != null){
            MessageUtils.showErrorMessageBox(this,
                    net.fentalio.framework.utils.TextUtils.getString(R.string.h1133),
                    getDataModel().getLastException().getMessage(),
                    true);
            return;
        }
        // Empty lists only warn with one short toast each and the adapters are still filled. For
        // example, missing persons and vehicles give two toasts and leave only the warehouse grid
        // with rows.
        if(getDataModel().getWareHouseList().isEmpty()){
            ToastEx.makeTextAndShowShort(net.fentalio.framework.utils.TextUtils.getString(R.string.p1065));
        }
        if(getDataModel().getPersonList().isEmpty()){
            ToastEx.makeTextAndShowShort(net.fentalio.framework.utils.TextUtils.getString(R.string.p1029));
        }
        if(getDataModel().getVehicleList().isEmpty()){
            ToastEx.makeTextAndShowShort(net.fentalio.framework.utils.TextUtils.getString(R.string.p1030));
        }
        // The warehouse can come back from the TID the model saved, so an earlier choice
        // reappears. Person and vehicle are not restored here.
        mSelectedWareHouse = getDataModel().getSelectedWareHouse();
        getTextView(R.id.edtPickWareHouse).setText(mSelectedWareHouse == null ? null : mSelectedWareHouse.getWarehouseName());
        mWareHouseAdapter.setOriginalItems(getDataModel().getWareHouseList());
        mWareHouseAdapter.refresh();
        mPersonAdapter.setOriginalItems(getDataModel().getPersonList());
        mPersonAdapter.refresh();
        mVehicleAdapter.setOriginalItems(getDataModel().getVehicleList());
        mVehicleAdapter.refresh();

    }

    /**
     * Builds a VehicleLoadingBillEntity from the three picks and passes it as JSON, with the
     * no-bill flag set, to the loading editor. This screen closes with RESULT_OK only when the
     * editor returns RESULT_OK. Any other result leaves it open for another try.
     */
    protected void onSaveClick() {
        if(isFinishing()){
            return;
        }
        // Validation must come first because the setters below dereference all three picks.
        if(onSaveClick_checkIsInValid()) return;
        VehicleLoadingBillEntity vehicleLoadEntity = new VehicleLoadingBillEntity();
        vehicleLoadEntity.setWarehouseID(mSelectedWareHouse.getTID());
        vehicleLoadEntity.setWarehouseName(mSelectedWareHouse.getWarehouseName());
        vehicleLoadEntity.setAccountID(mSelectedPerson.getAccountD());
        vehicleLoadEntity.setPersonID(mSelectedPerson.getPersonID());
        vehicleLoadEntity.setPersonName(mSelectedPerson.getPersonName());
        vehicleLoadEntity.setVehicleID(mSelectedVehicle.getVehicleID());
        vehicleLoadEntity.setVehicleNumber(mSelectedVehicle.getVehicleNumber());
        Intent intent = new Intent();
        intent.putExtra("接受外界传递的装车单key", JsonUtils.toJson(vehicleLoadEntity));
        CM01_LesseeCM.isEnableMultiProductUnitsMode();
        intent.putExtra("是否无单操作key", true);
        // The editor class depends on the multi-product-units mode: LoadingAddOrEditActivity_MPU
        // when it is on, LoadingAddOrEditActivity otherwise.
        intent.setClass(this, (CM01_LesseeCM.isEnableMultiProductUnitsMode()) ? LoadingAddOrEditActivity_MPU.class : LoadingAddOrEditActivity.class);
        startActivityForResult(intent, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Returns true, meaning invalid, at the first missing pick. It checks warehouse, then person,
     * then vehicle, and shows the toast for that pick only.
     */
    private boolean onSaveClick_checkIsInValid() {
        if(mSelectedWareHouse == null){
            ToastEx.makeTextAndShowShort(net.fentalio.framework.utils.TextUtils.getString(R.string.label_select_warehouse));
            return true;
        }
        if(mSelectedPerson == null){
            ToastEx.makeTextAndShowShort(net.fentalio.framework.utils.TextUtils.getString(R.string.s1633));
            return true;
        }
        if(mSelectedVehicle == null){
            ToastEx.makeTextAndShowShort(net.fentalio.framework.utils.TextUtils.getString(R.string.label_select_vehicle));
            return true;
        }
        return false;
    }

    /**
     * Grid adapter shared by the three pickers. Each row is a CheckedTextView whose text and
     * checked state come from the subclass, and a row tap hands its item to onChecked. Rows use
     * the search_customer_dialog_item layout, whose root must be a CheckedTextView for the cast in
     * convertView to succeed.
     */
    private static abstract class InnerAdapter<T> extends BaseAdapterEx3<T> implements View.OnClickListener{

        public InnerAdapter(Context context) {
            super(context, R.layout.search_customer_dialog_item, null);
        }

        @Override
        public void convertView(@NonNull ViewHolder vh, @NonNull T oItem) {
            // Stores the item on the holder so that onClick can recover it from the clicked view.
            vh.setTag(oItem);
            CheckedTextView checkedTextView = (CheckedTextView) vh.convertView;
            checkedTextView.setText(getDisplayText(oItem));
            checkedTextView.setChecked(isHadChecked(oItem));
            checkedTextView.setOnClickListener(new OnNoRepeatClickListener(this));
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View view) {
            // Expects the clicked view's tag to be its ViewHolder, whose own tag is the item
            // stored in convertView.
            T oItem = (T) ((ViewHolder)view.getTag()).getTag();
            onChecked(oItem);
            // Refreshing after onChecked makes every row recompute isHadChecked against the new
            // pick, so only one cell stays checked.
            refresh();
        }

        protected abstract CharSequence getDisplayText(@NonNull T oItem);
        protected abstract boolean isHadChecked(@NonNull T oItem);
        protected abstract void onChecked(@NonNull T oItem);
    }

    /**
     * Does nothing while no person is picked. Otherwise it hides the warehouse and person grids
     * and shows the vehicle row and grid. Nothing in this class makes those two grids visible
     * again.
     */
    private void refreshVehicleVisibility() {
        if (mSelectedPerson == null) {
            return;
        }
        getGridView(R.id.llPickWareHouse).setVisibility(View.GONE);
        getGridView(R.id.llPerson).setVisibility(View.GONE);
        ((View)getView(R.id.edtVehicleNumber).getParent()).setVisibility(View.VISIBLE);
        getGridView(R.id.llPickVehicle).setVisibility(View.VISIBLE);
    }
}
