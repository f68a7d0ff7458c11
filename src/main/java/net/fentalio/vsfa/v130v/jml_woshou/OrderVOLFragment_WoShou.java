/*
 * Adapts the WoShou fragment to the VOL order. How stock is shown, checked and picked depends on
 * OrderVOLPriceManager. When that manager is enabled, stock comes from its online data, and adding
 * a count first asks it to reserve the change. Product selection then waits for online prices and
 * offers only products present both in that data and in the caller's allowed list. When it is
 * disabled, stock shows as "-" and the standard product picker is opened for a result instead.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import android.content.Intent;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v104v.work.order.OrderVOLPriceManager;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity_VOL_Order;

public class OrderVOLFragment_WoShou extends WoShouFragment<OrderVOLManager_TwoModeWithWoShou>
{
    private static final String TAG = "OrderVOLFragment_WoShou";
    @Override
    public CharSequence getStockCountForDisplay(String productId, String stockStatus, ProductUnitEntity productUnitEntity) {
        // The stock count is looked up by the unit entity's product id and the given stock status.
        // The productId argument is not used.
        return OrderVOLPriceManager.isEnable() ? OrderVOLPriceManager.getStockCount(getCustomerID(), productUnitEntity.getProductID(), stockStatus)
                : "-";
    }

    @Override
    public void initView() {
        super.initView();
        // INVISIBLE hides the required marker but keeps its space in the layout.
        getView(R.id.txvRequired).setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean isHadEnoughCount(String productId, String stockStatus, ProductUnitEntity productUnitEntity, int currentCount, int willUseCount) {
        //OrderVOLMainStockIsNotEnoughTip==true 时,主售卖库存不足则不可再添加数量
        boolean isCheckStock = CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("OrderVOLMainStockIsNotEnoughTip", true);
        // Short-circuit: with the check switched off, changeUseCount is never called and any count
        // is accepted. When it refuses, the counts and the online stock are logged and a message
        // naming the product is shown, and false tells the caller to refuse the change.
        if (isCheckStock
                && !OrderVOLPriceManager.changeUseCount(this.getCustomerID(),
                new ProductUnit(productUnitEntity), stockStatus, currentCount, willUseCount))
        {
            LogEx.w(this.getClass().getSimpleName(), "库存不足", productUnitEntity.getProductName(), "oldCount=", currentCount, "newCount=", willUseCount, "stockCountOnline=", OrderVOLPriceManager.getStockCount(this.getCustomerID(), productUnitEntity.getProductID(), stockStatus));
            MessageUtils.showOkMessageBox(this.requireContext(), TextUtils.getString(R.string.h1044), productUnitEntity.getProductName());
            return false;
        }
        return true;
    }

    @Override
    public void onAddAndShowSelectProductActivity(List<String> couldSelectProductIdList, @Nullable List<String> selectedIdList) {
        if(OrderVOLPriceManager.isEnable())
        {
            LogEx.d(TAG, "btnAddProduct", "SelectProductActivity.OrderVOLPriceManager", "CouldSelectPIdList.size=", couldSelectProductIdList.size());
            // The first callback runs when the online request fails and only shows an error. The
            // second runs on success and builds the selectable list.
            OrderVOLPriceManager.requestPriceOnlineWithDialog(this.requireContext(), getCustomerID(), getProductPriceCustomerGroupdIdFinal(), getWorkTemplateID(), () -> {
                LogEx.d(TAG, "btnAddProduct", "SelectProductActivity.VOL", "获取失败或者没有绑定经销商时,啥都不能选择,不显示");
                MessageUtils.showErrorMessageBox(requireActivity(), TextUtils.getString(R.string.h1113), TextUtils.getString(R.string.h1222), false);
            }, () -> {
                LogEx.i(TAG, "btnAddProduct", "从接口获取到的大客户大老板价格数量=", OrderVOLPriceManager.getProductSkuAndProductEntityMap(getCustomerID()).size());
                // Keeps the order of the online product list, drops duplicates and keeps only ids
                // the caller allows. For example, online [A,B,B,C] and allowed [B,C,D] give [B,C].
                List<String> finalCouldSelectIdList = new ArrayList<>();
                List<String> productIdList = OrderVOLPriceManager.getProductIdList(getCustomerID());
                for (String pId : productIdList) {
                    if (couldSelectProductIdList.contains(pId) && !finalCouldSelectIdList.contains(pId)) {
                        finalCouldSelectIdList.add(pId);
                    }
                }
                LogEx.d(TAG, "btnAddProduct", "SelectProductActivity.VOL", "接口获取到数量=", productIdList.size(), "握手可选择数量=", couldSelectProductIdList.size(), "最终可选交集数量=", finalCouldSelectIdList.size());
                SelectProductActivity_VOL_Order.startWithCouldSelectPIdList(this, getCustomerID(), finalCouldSelectIdList, selectedIdList, CM01_LesseeCM.isCanOrderMultiStockStatusOfVOL(), getProductCustomerGroupIdDownloaded());
            });
        }
        else {
            LogEx.d(TAG, "btnAddProduct", "SelectProductActivity", "CouldSelectPIdList.size=", couldSelectProductIdList.size());
            // Picker mode 3 is the default, and mode 4 is used when several stock statuses may be
            // ordered. The result comes back under request code 10000.
            int selectType = 3;
            if (CM01_LesseeCM.isCanOrderMultiStockStatusOfVOL()) {
                selectType = 4;
            }
            Intent intent = SelectProductActivity.getStartIntent(requireContext(), getCustomerID(), couldSelectProductIdList, selectedIdList, selectType, getProductCustomerGroupIdDownloaded());
            intent.putExtra("产品价格客户组id", getProductPriceCustomerGroupdIdFinal());
            intent.putExtra("只显示未选中的项", true);
            startActivityForResult(intent, 10000);
        }
    }

}
