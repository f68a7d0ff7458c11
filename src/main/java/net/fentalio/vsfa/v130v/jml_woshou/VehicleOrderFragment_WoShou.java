package net.fentalio.vsfa.v130v.jml_woshou;

import android.content.Intent;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v102v.customer.cpr.MS10_WareHouseEntity;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;

/**
 * Defines the WoShou order tab for vehicle sales and ties its stock behaviour to the main
 * warehouse through two lessee settings. When main-warehouse stock selection is enabled, the main
 * warehouse stock is fetched before the product picker opens and stock totals are displayed. When
 * the stock limit setting is on, count increases that exceed main-warehouse stock are rejected.
 * Each page restore also requests the main warehouse stock without a callback.
 */
public class VehicleOrderFragment_WoShou extends WoShouFragment<VehicleOrderManager_TwoModeWithWoShou> {

    @Override
    public CharSequence getStockCountForDisplay(String customerId, String saleNoteId, ProductUnitEntity productUnit) {
        // The stock total is shown only when main-warehouse-first selection is enabled. Otherwise
        // "-" is displayed.
        return CM01_LesseeCM.isOrderEnableSelectMainWarehouseStockCountFirstThenAll() ?
                String.valueOf(InterfaceGetWarehouseStock.getInstance().getTotalCountOfSku(customerId, saleNoteId, null)) :
                "-";
    }

    @Override
    public void initView() {
        super.initView();
        // INVISIBLE hides the required marker but keeps its space in the layout.
        getView(R.id.txvRequired).setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean isHadEnoughCount(String customerId, String saleNoteId, ProductUnitEntity productUnit, int oldCount, int newCount) {
        // A count is rejected only when both checks fail: it exceeds the fetched stock and the
        // stock presentation's own check (with the old count passed as 0) also fails. For example,
        // with stock 5 and a new count of 7, the presentation is asked, and only its refusal
        // triggers the warning log, the toast and the false result.
        if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableOrderLimitWithMainStockCount"))
        {
            int stockCount = InterfaceGetWarehouseStock.getInstance().getCount(customerId, saleNoteId, productUnit.getProductID());
            if(newCount > stockCount)
            {
                if(!InterfaceGetWarehouseStock.getInstance().getStockOperationPresentation().isHadEnoughCount(customerId, saleNoteId, productUnit.getProductID(), 0, newCount))
                {
                    LogEx.w(getClass().getSimpleName(), "主仓库存可能不足", productUnit.getProductName(), "oldCount=", oldCount,"newCount=", newCount, "stockCountOnline=", stockCount);
                    ToastEx.makeTextAndShowShort(VSfaI18N.getResText("AppStrMainStockIsNotEnough", TextUtils.getString(R.string.h1008)));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onAddAndShowSelectProductActivity(List<String> titles4All, @Nullable List<String> titlesNoDownload) {
        // The picker opens only from the stock callback, or directly when the setting is off. Mode
        // 5 is used with main-warehouse-first selection, mode 4 otherwise, and the result comes
        // back under request code 10000.
        try2GetMainWarehouseStock(() ->
        {

        int modeOfSelectProductActivity =
                CM01_LesseeCM.isOrderEnableSelectMainWarehouseStockCountFirstThenAll()?
                        5
                        : 4;

        Intent intent = SelectProductActivity.getStartIntent(getContext(), getCustomerID(), titles4All, titlesNoDownload
                , modeOfSelectProductActivity, getProductCustomerGroupIdDownloaded()
        );
        if(CM01_LesseeCM.isOrderEnableSelectMainWarehouseStockCountFirstThenAll())
        {
            intent.putExtra("isShowFilterShowNoStockButton", true);
            intent.putExtra("只显示未选中的项", false);
        }
        startActivityForResult(intent, 10000);
        });
    }

    @Override
    protected boolean onPageSelected_RestoreMode() {
        // Requests the main warehouse stock with no callback, so the superclass restore runs
        // without waiting for the result.
        InterfaceGetWarehouseStock.getInstance().requestFromCacheOrOnline(requireActivity(), MS10_WareHouseEntity.Dao.getMainWarehouseID(), null);
        return super.onPageSelected_RestoreMode();
    }

    private void try2GetMainWarehouseStock(@Nullable Runnable callback) {
        if(CM01_LesseeCM.isOrderEnableSelectMainWarehouseStockCountFirstThenAll()) {
            InterfaceGetWarehouseStock.getInstance().requestFromCacheOrOnline(requireActivity(), MS10_WareHouseEntity.Dao.getMainWarehouseID(), callback);
        }
        else {
            // When main-warehouse selection is off, the callback runs at once, and a null callback
            // is allowed.
            if(callback !=null)callback.run();
        }
    }
}
