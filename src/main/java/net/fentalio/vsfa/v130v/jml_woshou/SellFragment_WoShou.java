/*
 * Sell page for the WoShou mode, built on WoShouFragment. Stock display and count checks are
 * routed to the StockOperationPresentation_MPU singleton by order type, customer and product id.
 * Product selection opens SelectProductActivity with this customer's filters and price group.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import android.content.Intent;

import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * 销售握手模式页面
 */
public class SellFragment_WoShou extends WoShouFragment<SellManager_TwoModeWithWoShou>
{
    @Override
    public CharSequence getStockCountForDisplay(String orderTypeKey, String customerID, ProductUnitEntity productUnit)
    {
        // Shows the stock count that the singleton holds for this order type, customer and product
        // id.
        return String.valueOf(StockOperationPresentation_MPU.getInstance().getCount(orderTypeKey, customerID, productUnit.getProductID()));
    }

    @Override
    public boolean isHadEnoughCount(String orderTypeKey, String customerID, ProductUnitEntity productUnit, int oldCount, int newCount)
    {
        // changeUseCount moves the product's used count from oldCount to newCount and reports
        // whether that is allowed. A true result is logged as a warning with both counts and the
        // display total. A false result shows a toast. The result is returned to the caller either
        // way.
        boolean isHadEnough =  StockOperationPresentation_MPU.getInstance().changeUseCount(orderTypeKey, customerID, productUnit.getProductID(), oldCount, newCount);
        if (isHadEnough)
        {
            LogEx.w(this.getClass().getSimpleName(), "\u4e3b\u4ed3\u5e93\u5b58\u53ef\u80fd\u4e0d\u8db3", productUnit.getProductName(), "oldCount=", oldCount, "newCount=", newCount, "stockCountOnline=" , StockOperationPresentation_MPU.getInstance().getTotalCount4Display(orderTypeKey, customerID, ""));
        }
        else
        {
            ToastEx.show(getString(R.string.label_InputOweGoodCountMore));
        }
        return isHadEnough;
    }

    //region 打开选择产品界面
    @Override
    public void onAddAndShowSelectProductActivity(List<String> filterProductIdList, @Nullable List<String> hintProductIdList)
    {
        // The 2 and the downloaded customer group id go to SelectProductActivity.getStartIntent
        // together with the id filter and hint lists.
        Intent intent = SelectProductActivity.getStartIntent(requireContext(), getCustomerID(), filterProductIdList, hintProductIdList, 2, getProductCustomerGroupIdDownloaded());
        //finalCustomerGroupId
        intent.putExtra("\u4ea7\u54c1\u4ef7\u683c\u5ba2\u6237\u7ec4id", getProductPriceCustomerGroupdIdFinal());
        // The two extras pass the final price customer group id and a true flag. Request code
        // 10000 marks the result when the activity returns.
        intent.putExtra("\u53ea\u663e\u793a\u672a\u9009\u4e2d\u7684\u9879", true);
        startActivityForResult(intent, 10000);
    }
    //endregion

}
