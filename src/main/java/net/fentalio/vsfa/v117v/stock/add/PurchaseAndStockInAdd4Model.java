/*
 * Page-level model that forwards the selected-SKU list operations to a PurchaseAndStockInAddModel
 * and holds its own sort choice, sort options, save data and a lazily loaded SKU-to-entity map.
 * Its IBaseModel lifecycle methods are empty, so none of this state is saved to or restored from
 * the instance state.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderBaseNeedSaveData_MPU;

/**
 * @see PurchaseAndStockInAddModel 本类为DataModel的Proxy（当然并不只是Proxy类）
 */
public class PurchaseAndStockInAdd4Model implements IBaseModel {
    /**
     * Left empty until getSortTypeList first runs, which fills it once.
     */
    private final List<TreeNodeEntity> mSortTypeList = new ArrayList<>();
    private VehicleOrderBaseNeedSaveData_MPU mNeedSaveData = new VehicleOrderBaseNeedSaveData_MPU();
    /**
     * Starts at 0; setSortType stores any int without checking it.
     */
    private int mSortType = 0;
    /**
     * Null until the first getter call, which loads it through the DAO with null arguments and
     * then keeps it for the life of this model.
     */
    private Map<String, ProductSKUEntity> mProductSkuAndProductEntityMap;
    /**
     * 真实的数据源
     */
    private final PurchaseAndStockInAddModel mDataModel;

    /**
     * Every selected-list call is passed on to this model, so both views of the selection share
     * one list.
     */
    public PurchaseAndStockInAdd4Model(PurchaseAndStockInAddModel dataModel) {
        mDataModel = dataModel;
    }

    public void addProductSkuAndStatusToSelectedList(String productSkuAndStatus) {
        mDataModel.addProductSkuAndStatusToSelectedList(productSkuAndStatus);
    }

    public VehicleOrderBaseNeedSaveData_MPU getNeedSaveData() {
        return mNeedSaveData;
    }

    public void setNeedSaveData(VehicleOrderBaseNeedSaveData_MPU needSaveData) {
        mNeedSaveData = needSaveData;
    }

    public Map<String, ProductSKUEntity> getProductSkuAndProductEntityMap() {
        if (mProductSkuAndProductEntityMap == null) {
            mProductSkuAndProductEntityMap = new ProductSKUEntity.Dao(VSfaApplication.getInstance()).getAllSkuAndEntityMap(null, null);
        }
        return mProductSkuAndProductEntityMap;
    }

    public ArrayList<String> getSelectedProductSkuAndStatusReadOnlyList() {
        return mDataModel.getSelectedProductSkuAndStatusReadOnlyList();
    }

    public int getSortType() {
        return mSortType;
    }

    public void setSortType(int sortType) {
        mSortType = sortType;
    }

    public List<TreeNodeEntity> getSortTypeList() {
        // Builds the options only once. "02" is added first and "01" is then inserted at index 0,
        // so the order is "01" (添加顺序排序) then "02" (名称排序); later calls return the same list.
        if(mSortTypeList.isEmpty()){
            TreeNodeEntity entity = new TreeNodeEntity();
            entity.setNodeKey("02");
            entity.setNodeName("名称排序");
            mSortTypeList.add(entity);
            entity = new TreeNodeEntity();
            entity.setNodeKey("01");
            entity.setNodeName("添加顺序排序");
            mSortTypeList.add(0,entity);
        }
        return mSortTypeList;
    }

    @Override
    public void initModelAsync(Bundle savedInstanceState) throws Exception {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onRestoreInstanceStateAsync(Bundle savedInstanceState) {

    }

    public void removeSelectedProductSkuAndStatusFromList(String productSkuAndStatus) {
        mDataModel.removeSelectedProductSkuAndStatusFromList(productSkuAndStatus);
    }

    public boolean theSelectedProductSkuAndStatusListContains(String productSkuAndStatus) {
        return mDataModel.theSelectedProductSkuAndStatusListContains(productSkuAndStatus);
    }
}
