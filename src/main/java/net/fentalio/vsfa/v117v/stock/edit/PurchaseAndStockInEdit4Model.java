/*
 * Holds the state of the product-list page: the order save data, the current sort type, the sort
 * options and a lazily loaded map from SKU to product. Adding, removing and checking selection
 * keys are passed on to the shared PurchaseAndStockInEditModel, so other pages using that model
 * see the same selection. The IBaseModel lifecycle methods have empty bodies, so nothing here goes
 * to or comes from a Bundle.
 */
package net.fentalio.vsfa.v117v.stock.edit;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v003v.component.TreeNodeEntity;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderBaseNeedSaveData_MPU;

public class PurchaseAndStockInEdit4Model implements IBaseModel
{
    private final PurchaseAndStockInEditModel mDataModel;
    private Map<String, ProductSKUEntity> mProductSkuAndProductEntityMap;
    private final List<TreeNodeEntity> mSortTypeList = new ArrayList<>();
    private VehicleOrderBaseNeedSaveData_MPU mNeedSaveData = new VehicleOrderBaseNeedSaveData_MPU();
    /**
     * 0 means timestamp order and 1 means name order. Only onSortClick changes it, and it starts
     * at 0.
     */
    private int mSortType = 0;

    public PurchaseAndStockInEdit4Model(PurchaseAndStockInEditModel dataModel) {
        this.mDataModel = dataModel;
    }
    public void addProductSkuAndStatusToSelectedList(String skuAndStatus){
        mDataModel.addProductSkuAndStatusToSelectedList(skuAndStatus);
    }

    public VehicleOrderBaseNeedSaveData_MPU getNeedSaveData(){
        return mNeedSaveData;
    }
    public void setNeedSaveData(VehicleOrderBaseNeedSaveData_MPU saveData) {
        mNeedSaveData = saveData;
    }

    /**
     * The first call loads every product through the Dao on the calling thread, and later calls
     * reuse that map.
     */
    public Map<String, ProductSKUEntity> getProductSkuAndProductEntityMap() {
        if(mProductSkuAndProductEntityMap == null){
            mProductSkuAndProductEntityMap = new ProductSKUEntity.Dao(VSfaApplication.getInstance()).getAllSkuAndEntityMap(null, null);
        }
        return mProductSkuAndProductEntityMap;
    }

    public ArrayList<String> getSelectedProductSkuAndStatusReadOnlyList(){
       return mDataModel.getSelectedProductSkuAndStatusReadOnlyList();
    }

    public int getSortType() {
        return mSortType;
    }

    public void setSortType(int sortType) {
        mSortType = sortType;
    }

    /**
     * Built once, on the first call. Inserting the timestamp option at index 0 puts it first,
     * ahead of the name option. The keys "01" and "02" must match the cases handled in
     * onSortClick.
     */
    public List<TreeNodeEntity> getSortTypeList() {
        if(mSortTypeList.isEmpty()){
            TreeNodeEntity nameSort = new TreeNodeEntity();
            nameSort.setNodeKey("02");
            nameSort.setNodeName("名称排序");
            mSortTypeList.add(nameSort);
            TreeNodeEntity timeSort = new TreeNodeEntity();
            timeSort.setNodeKey("01");
            timeSort.setNodeName("添加顺序排序");
            mSortTypeList.add(0,timeSort);
        }
        return mSortTypeList;
    }

    @Override
    public void initModelAsync(Bundle extras) throws Exception {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onRestoreInstanceStateAsync(Bundle savedInstanceState) {

    }

    public void removeSelectedProductSkuAndStatusFromList(String skuAndStatusAsKey) {
        mDataModel.removeSelectedProductSkuAndStatusFromList(skuAndStatusAsKey);
    }

    public boolean theSelectedProductSkuAndStatusListContains(String skuAndStatus) {
        return mDataModel.theSelectedProductSkuAndStatusListContains(skuAndStatus);
    }
}
