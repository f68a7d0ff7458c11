/*
 * WoShouFragment variant for order entry that ties product selection to main-warehouse stock.
 * Before the product picker opens, main-warehouse stock may be refreshed, and the allowed SKUs may
 * be narrowed to an online nearby-sales list. SelectProductActivity then starts with request code
 * 10000. Stock counts are shown only when a lessee setting is on, and a stock shortfall produces a
 * warning but never blocks the count change.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v102v.customer.cpr.MS10_WareHouseEntity;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.WebApi4CouldSelectProduct;

public class OrderAllInOneFragment_WoShou extends WoShouFragment<OrderAllInOneManager_TwoModeWithWoShou> {
    @Override
    public CharSequence getStockCountForDisplay(String customerId, String productId, ProductUnitEntity productUnitEntity) {
        // When the setting is off, "-" is returned instead of a count.
        if(CM01_LesseeCM.isOrderEnableSelectMainWarehouseStockCountFirstThenAll()) {
            return String.valueOf(InterfaceGetWarehouseStock.getInstance().getTotalCountOfSku(customerId, productId, null));
        }
        return "-";
    }

    @Override
    public void initView() {
        super.initView();
        // INVISIBLE keeps the view's layout space, unlike GONE.
        getView(R.id.txvRequired).setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean isHadEnoughCount(String customerId, String productId, ProductUnitEntity productUnitEntity, int oldCount, int newCount) {
        // The setting defaults to true only for the two dev build flags. The stock check receives
        // 0 in the old-count position instead of the caller's oldCount, so it tests the full
        // newCount.
        if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("OrderAllInOneMainStockIsNotEnoughTip",  BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS)
                && !InterfaceGetWarehouseStock.getInstance().getStockOperationPresentation().isHadEnoughCount(customerId, productId, productUnitEntity.getProductID(), 0, newCount)){
            LogEx.w(getWorkStepTitle(), "主仓库存可能不足", productUnitEntity.getProductName(), "oldCount=" ,oldCount, "newCount=", newCount ,"stockCountOnline=", InterfaceGetWarehouseStock.getInstance().getTotalCountOfSku(customerId, productId));
            MessageUtils.showOkMessageBox(requireActivity(), VSfaI18N.getResText("AppStrMainStockIsNotEnough", TextUtils.getString(R.string.h1008)), productUnitEntity.getProductName());
        }
        // Always allows the change; a shortfall only logs and shows a message box.
        return true;
    }

    @Override
    public void onAddAndShowSelectProductActivity(List<String> addEnableProductIDList, @Nullable List<String> sourceProductIDList) {
        // Runs the stock refresh first, then either the online SKU filter or the direct start,
        // inside the refresh callback.
        try2GetMainWarehouseStock(()->{
            if (WebApi4CouldSelectProduct.isEnable()) {
                WebApi4CouldSelectProduct.refreshOnlineWithDialog(requireContext(), nearbySalesSkuIds -> {
                    ArrayList<String> resultSkuIds = new ArrayList<>();
                    // A null online result leaves the list empty, so the picker opens with no
                    // selectable SKUs. Otherwise the result keeps the online order. For example,
                    // allowed [A,B,C] and nearby [B,D] give [B].
                    if (nearbySalesSkuIds != null) {
                        for (String nearbySalesSkuId : nearbySalesSkuIds) {
                            if (addEnableProductIDList.contains(nearbySalesSkuId)) {
                                resultSkuIds.add(nearbySalesSkuId);
                            }
                        }
                    }
                    onAddAndShowSelectProductActivity_startActivity(sourceProductIDList, resultSkuIds);
                });
            } else {
                onAddAndShowSelectProductActivity_startActivity(sourceProductIDList, addEnableProductIDList);
            }
        });
    }

    private void onAddAndShowSelectProductActivity_startActivity(List<String> sourceProductIDList, List<String> skuIdList) {
        // Flag 4 is used when multi-stock-status ordering is enabled for all-in-one orders, and 3
        // otherwise.
        int flagMultiStock = CM01_LesseeCM.isCanOrderMultiStockStatusOfAllInOne() ? 4 : 3;
        startActivityForResult(SelectProductActivity.getStartIntent(
                this.getContext()
                , getCustomerID()
                , skuIdList
                , sourceProductIDList
                , flagMultiStock
                , getProductCustomerGroupIdDownloaded()
        ), 10000);
    }

    @Override
    protected boolean onPageSelected_RestoreMode() {
        // Starts a main-warehouse stock request with no callback before the base restore runs, so
        // the restore does not wait for it.
        InterfaceGetWarehouseStock.getInstance().requestFromCacheOrOnline(requireActivity(), MS10_WareHouseEntity.Dao.getMainWarehouseID(), null);
        return super.onPageSelected_RestoreMode();
    }

    /**
     * If the setting is off, the callback runs at once on the calling thread; a null callback is
     * simply skipped.
     */
    private void try2GetMainWarehouseStock(@Nullable Runnable onAfterRefreshCallback) {
        if(CM01_LesseeCM.isOrderEnableSelectMainWarehouseStockCountFirstThenAll()) {
            InterfaceGetWarehouseStock.getInstance().requestFromCacheOrOnline(this.requireActivity(), MS10_WareHouseEntity.Dao.getMainWarehouseID(), onAfterRefreshCallback);
        }else if(onAfterRefreshCallback!=null){
            onAfterRefreshCallback.run();
        }
    }
}
