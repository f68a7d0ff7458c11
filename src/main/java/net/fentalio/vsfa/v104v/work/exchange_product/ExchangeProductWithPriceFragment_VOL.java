/*
 * Layers online customer pricing, in the manager's terms "VOL" pricing, over the inherited
 * exchange-product screen that has a recycle list and a return list. When OrderVOLPriceManager is
 * enabled, the price, min/max limits and return-side stock counts come from per-customer maps in
 * that manager, keyed by product ID plus "01". Any unit without an entry falls back to the
 * ProductUnit's own values. The fragment fetches these maps online before it offers choices (add
 * product, search results, restored selections), so the price lookups here depend on a request
 * having succeeded. A price change on one unit is pushed to the next package level up or down by
 * refreshOtherUnitPrice.
 */
package net.fentalio.vsfa.v104v.work.exchange_product;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v104v.work.order.OrderVOLManager_MPU;
import net.fentalio.vsfa.v104v.work.order.OrderVOLPriceManager;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity_VOL_ExchangeProduct;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class ExchangeProductWithPriceFragment_VOL extends ExchangeProductWithPriceFragment_MPU
{
    private static final String TAG = "ExchangeProductWithPriceFragment_VOL";

    public static final String ARGUMENTS_EXTRA_KEY_BOL_IS_VOL_MODE = "IsVolMode";

    /**
     * A null Bundle yields false, as does an absent key, since getBoolean defaults to false.
     */
    public static boolean isVolMode(Bundle arguments) {
        return arguments!=null && arguments.getBoolean(ARGUMENTS_EXTRA_KEY_BOL_IS_VOL_MODE);
    }

    @NonNull
    @Override
    protected BaseAdapterEx<?> getCurrentListAdapter()
    {
        // One adapter per list mode is created lazily and cached, so switching modes reuses the
        // same instance. Each adapter is built over the saved id-status list for its mode, which
        // it shares with the saved data.
        if(requireNeedSaveData().mCurrentListMode == ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RECYCLE)
        {
            if (mAdapter4Recycle == null)
            {
                mAdapter4Recycle = new Adapter4RecycleVOL(this, requireNeedSaveData().mSelecedRecycleIdStatusList);
            }
            return mAdapter4Recycle;
        }
        else {
            if (mAdapter4Return == null)
            {
                mAdapter4Return = new Adapter4ReturnVOL(this, requireNeedSaveData().mSelecedReturnIdStatusList);
            }
            return mAdapter4Return;
        }
    }

    @Override
    public void initDefaultView()
    {
        super.initDefaultView();
        // For work templates in the VOL2 list the mode switcher is hidden, so the user stays in
        // whatever list mode the saved data already holds.
        if(CM01_LesseeCM.getEnableVOL2WorkTemplateIDList().contains(getWorkTemplateID()))
        {
            getView(R.id.radioGroup).setVisibility(View.GONE);
        }
    }
    @Override
    protected void initDefaultView_SearchBar_onAddProductClick()
    {
        // Without online pricing the inherited picker is used unchanged; with it, only the return
        // list gets the online-restricted picker.
        if(OrderVOLPriceManager.isEnable())
        {
            initDefaultView_SearchBar_onAddProductClick_onVolMode();
        }
        else
        {
            super.initDefaultView_SearchBar_onAddProductClick();
        }
    }

    private void initDefaultView_SearchBar_onAddProductClick_onVolMode()
    {
        // The recycle list keeps the inherited picker even in VOL mode; only return products are
        // limited to the online price list.
        if(requireNeedSaveData().mCurrentListMode == ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RECYCLE)
        {
            super.initDefaultView_SearchBar_onAddProductClick();
            return;
        }
        // Any pending input is cleared before the request, because the picker result replaces the
        // selection.
        resetInputArea();
        LogEx.d(TAG,"btnAddProduct", "SelectProductActivity.OrderVOLPriceManager");
        // The first callback runs when the online price request fails, the second when it
        // succeeds. On failure nothing can be picked and only an error box appears.
        OrderVOLPriceManager.requestPriceOnlineWithDialog(mFragment.requireContext(),getCustomerID(), getProductPriceCustomerGroupdIdFinal(), getWorkTemplateID(), ()-> {
            LogEx.d("btnAddProduct", "SelectProductActivity.VOL", "获取失败或者没有绑定经销商时,啥都不能选择,不显示");
            MessageUtils.showErrorMessageBox(mFragment.requireActivity(),
                    TextUtils.getString(R.string.h1113),
                    TextUtils.getString(R.string.h1222),false);
        }, ()->{
            LogEx.i(TAG,"btnAddProduct", "从接口获取到的大客户大老板价格数量=", OrderVOLPriceManager.getProductSkuAndProductEntityMap(getCustomerID()).size());
            // The picker can offer only the product IDs returned online for this customer. It also
            // receives the current list, presumably so existing selections can be shown.
            List<String> productIdList = OrderVOLPriceManager.getProductIdList(getCustomerID());
            LogEx.d(TAG,"btnAddProduct", "SelectProductActivity.VOL", "CouldSelectPIdList数量=", productIdList.size());
            Intent intent = SelectProductActivity.getStartIntent(getContext(),getCustomerID(), productIdList, requireNeedSaveData().getCurrentList() ,4, getProductCustomerGroupIdDownloaded());
            // The intent from the generic factory is redirected to the exchange-product subclass
            // of the picker, keeping the factory's extras.
            ComponentName componentName = new ComponentName(requireContext(), SelectProductActivity_VOL_ExchangeProduct.class);
            intent.setComponent(componentName);
            startActivityForResult(intent,new AvoidOnActivityResultListener()
            {
                @Override
                public void onActivityResult(int requestCode, Intent data)
                {
                    // The callback's first argument is compared with RESULT_OK here. A cancelled
                    // pick or a result without data leaves the selection untouched.
                    if (requestCode != Activity.RESULT_OK || data == null) {
                        return;
                    }
                    // The picked products arrive as a string list under this extra key and replace
                    // or extend the selection through the inherited update.
                    selectedList_Update(data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS"));
                }
            });
        });
    }

    @Override
    protected void initSearchResultAdapter(Runnable runnable)
    {
        // In VOL mode the inherited setup runs only after the online request finishes, in either
        // callback, so the runnable is delayed until then.
        if(OrderVOLPriceManager.isEnable())
        {
            OrderVOLPriceManager.requestPriceOnlineWithDialog(requireContext(),getCustomerID(), getProductPriceCustomerGroupdIdFinal(), getWorkTemplateID(),()->{
                //【VOL】获取失败或者没有绑定经销商时,啥都不能选择,不显示
                LogEx.w(TAG,"因为没有在线获取到大客户大老板价格,所以可选择产品强制置为空 获取失败或者没有绑定经销商时,啥都不能选择");
                // On failure the recycle list still offers every product from the local data
                // model, while the return list gets null items, so nothing can be searched.
                if(requireNeedSaveData().mCurrentListMode == ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RECYCLE)
                {
                    mSearchResultAdapter.setOriginalItems(new ArrayList<>(requireDataModel().getProductSkuAndProductEntityMap().values()));
                }
                else
                {
                    mSearchResultAdapter.setOriginalItems(null);
                }
                ExchangeProductWithPriceFragment_VOL.super.initSearchResultAdapter(runnable);
            }, ()->{
                Map productSkuAndProductEntityMap = OrderVOLPriceManager.getProductSkuAndProductEntityMap(getCustomerID());
                LogEx.i(TAG,"从接口获取到的大客户大老板价格数量=", productSkuAndProductEntityMap.size());
                // On success the recycle list again uses the local model. Only the return list is
                // limited to the products priced online for this customer.
                if(requireNeedSaveData().mCurrentListMode == ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RECYCLE)
                {
                    mSearchResultAdapter.setOriginalItems(new ArrayList<>(requireDataModel().getProductSkuAndProductEntityMap().values()));
                }
                else
                {
                    mSearchResultAdapter.setOriginalItems(new ArrayList<>(productSkuAndProductEntityMap.values()));
                }
                ExchangeProductWithPriceFragment_VOL.super.initSearchResultAdapter(runnable);
            });
        }
        else
        {
            super.initSearchResultAdapter(runnable);
        }
    }

    @Override
    protected boolean selectedList_CheckIsHadError(String errMessages)
    {
        // The inherited error check is bypassed: errMessages is ignored and no selection is ever
        // reported as having an error.
        return false;
    }

    @Override
    public void onModelReady()
    {
        super.onModelReady();
        if(OrderVOLPriceManager.isEnable())
        {
            // Prices are re-requested only when saved data already has selected rows, e.g. after
            // the screen is restored. With no rows there is nothing to price.
            if(requireNeedSaveData().mSelecedRecycleIdStatusList.size() > 0 || requireNeedSaveData().mSelecedReturnIdStatusList.size() > 0)
            {
                onModelReady_requestVOLPriceOnline();
            }
        }
    }

    private void onModelReady_requestVOLPriceOnline()
    {
        // Failure asks the user to cancel or retry. Retry calls this method again, so repeated
        // failures can loop as long as the user keeps retrying. Success redraws the list so the
        // rows pick up the fetched prices.
        OrderVOLPriceManager.requestPriceOnlineWithDialog(requireContext(), getCustomerID(), getProductPriceCustomerGroupdIdFinal(), getWorkTemplateID(),()->{
                    MessageUtils.showQuestionMessageBox(requireContext(),TextUtils.getString(R.string.h1069),"取消",new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            LogEx.w(TAG,"恢复模式:无法在线获取导入的价格","用户选择了取消");
                        }
                    },"重试",new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            LogEx.i(TAG,"恢复模式:无法在线获取导入的价格","用户选择了重试");
                            onModelReady_requestVOLPriceOnline();
                        }
                    });
                }, ()->{
                    refreshList();
                }
        );
    }

    @Override
    public void onSave()
    {
        // The order number must be copied into the saved data before the inherited save runs, or
        // that save would store the previous ReplaceNumber.
        requireNeedSaveData().ReplaceNumber = getStateManager(OrderVOLManager_MPU.class).getOrderNumber();
        super.onSave();
    }

    /**
     * Adapter for recycled products that takes its prices and limits from the online data and
     * hides stock info.
     */
    public static class Adapter4RecycleVOL extends ExchangeProductWithPriceFragment_MPU.Adapter4Recycle
    {
        private final ExchangeProductWithPriceFragment_VOL mFragment;

        public Adapter4RecycleVOL(ExchangeProductWithPriceFragment_VOL fragment,List<String> list)
        {
            super(fragment,list);
            this.mFragment=fragment;
        }

        @Override
        protected void convertView_ProductItem_Unit(String recycleIdStatus, View convertView, int position, ProductUnit productUnit,View[] layoutProductUnitList)
        {
            super.convertView_ProductItem_Unit(recycleIdStatus, convertView, position, productUnit,layoutProductUnitList);
            TextView txvLabel1 = convertView.findViewById(R.id.txvLabel1);
            // The unit label text depends on whether the work template is in the VOL2 list.
            txvLabel1.setText(TextUtils.getString(CM01_LesseeCM.getEnableVOL2WorkTemplateIDList().contains(mFragment.getWorkTemplateID()) ? R.string.z6083 : R.string.s1639));
            // Runs after the inherited rendering, so its enabled state overrides whatever the base
            // adapter set on the price field.
            disableSmallUnitEditPrice(mFragment, convertView, productUnit);
        }

        @Override
        protected String getMaxPrice(String recycleIdStatus, ProductUnit productUnit)
        {
            // Falls back to the unit's own max price when no online entry exists for the product.
            return mFragment.getVolMaxPrice(productUnit,productUnit.getMaxPrice());
        }
        @Override
        protected String getMinPrice(String recycleIdStatus, ProductUnit productUnit)
        {
            return mFragment.getVolMinPrice(productUnit,productUnit.getMinPrice());
        }

        @Override
        protected boolean convertView_ProductItem_Unit_isEnableShowStockInfo(ProductUnit productUnit)
        {
            //【VOL】回收品隐藏随货点库存
            return false;
        }

        @Override
        protected String getProductPrice(String recycleIdStatus, ProductUnit productUnit)
        {
            // A price already stored for this row wins, so user edits survive redraws. Only an
            // empty or blank stored price triggers the online lookup.
            String price = mNeedSaveData.getProductPrice(recycleIdStatus, productUnit.getProductID());
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(price))
            {
                return OrderVOLPriceManager.NumberUtils.getPrice(price);
            }
            // The looked-up price is stored immediately, so later redraws take the branch above.
            // It is also pushed to one neighbouring unit. viewIndex -1 with a null view array
            // means no on-screen field is touched, only the stored value.
            price = mFragment.getVolPrice(productUnit,productUnit.getProductPrice());
            setProductPrice(recycleIdStatus, productUnit, price);
            refreshOtherUnitPrice(recycleIdStatus, productUnit, price,-1, null);
            return OrderVOLPriceManager.NumberUtils.getPrice(price);
        }

        @Override
        protected void refreshOtherUnitPrice(String recycleIdStatus, ProductUnit currentUnit, String price, int viewIndex, @Nullable View[] layoutProductUnitList)
        {
            mFragment.refreshOtherUnitPrice(this,recycleIdStatus, currentUnit, price, viewIndex, layoutProductUnitList);
        }
    }

    /**
     * Adapter for returned products. Stock counts and the count-change bookkeeping go through the
     * online data when VOL pricing is enabled.
     */
    public static class Adapter4ReturnVOL extends ExchangeProductWithPriceFragment_MPU.Adapter4Return{
        private final ExchangeProductWithPriceFragment_VOL mFragment;

        public Adapter4ReturnVOL(ExchangeProductWithPriceFragment_VOL fragment, List<String> list)
        {
            super(fragment, list);
            this.mFragment=fragment;
        }

        @Override
        protected void convertView_ProductItem_Unit(String recycleIdStatus, View convertView, int position, ProductUnit productUnit,View[] layoutProductUnitList)
        {
            super.convertView_ProductItem_Unit(recycleIdStatus, convertView, position, productUnit,layoutProductUnitList);
            disableSmallUnitEditPrice(mFragment, convertView,productUnit);
        }

        @Override
        protected int convertView_ProductItem_Unit_StockInfoAndCount_getStockCount(ProductUnit unit, String recycleIdStatus,String customerID)
        {
            if(OrderVOLPriceManager.isEnable())
            {
                // A missing or unconvertible entry becomes -2. For example, product "P1" reads key
                // "P101". A value of -1 is returned as is; a positive value is used directly. A
                // value of 0, -2 or any other negative falls through to the inherited stock count.
                int stockCount = Utils.obj2int(OrderVOLPriceManager.getProductIDStatusAndCountMap(mFragment.getCustomerID()).get(unit.getProductID() + "01"),-2);
                if(stockCount == -1)
                {
                    return -1;
                }
                else if(stockCount > 0)
                {
                    return stockCount;
                }
            }
            return super.convertView_ProductItem_Unit_StockInfoAndCount_getStockCount(unit, recycleIdStatus, customerID);
        }

        @Override
        protected boolean convertView_ProductItem_Unit_isEnableShowStockInfo(ProductUnit productUnit)
        {
            if(OrderVOLPriceManager.isEnable())
            {
                // Same lookup as the stock count. Stock info shows only for a positive online
                // count; -1, 0, a missing entry, or VOL disabled all hide it.
                int stockCount = Utils.obj2int(OrderVOLPriceManager.getProductIDStatusAndCountMap(mFragment.getCustomerID()).get(productUnit.getProductID() + "01"),-2);
                if(stockCount == -1)
                {
                    return false;
                }
                else if(stockCount > 0)
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected String getMaxPrice(String recycleIdStatus, ProductUnit productUnit)
        {
            return mFragment.getVolMaxPrice(productUnit,productUnit.getMaxPrice());
        }
        @Override
        protected String getMinPrice(String recycleIdStatus, ProductUnit productUnit)
        {
            return mFragment.getVolMinPrice(productUnit,productUnit.getMinPrice());
        }

        @Override
        protected String getProductPrice(String recycleIdStatus, ProductUnit productUnit)
        {
            String price = mNeedSaveData.getProductPrice(recycleIdStatus, productUnit.getProductID());
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(price))
            {
                return OrderVOLPriceManager.NumberUtils.getPrice(price);
            }
            price = mFragment.getVolPrice(productUnit,productUnit.getProductPrice());
            setProductPrice(recycleIdStatus, productUnit, price);
            refreshOtherUnitPrice(recycleIdStatus, productUnit, price,-1, null);
            return OrderVOLPriceManager.NumberUtils.getPrice(price);
        }

        @Override
        protected boolean isHadStockCountThenChangeUseCount(ProductUnit productUnit, int deltaCount, String recycleIdStatus, String customerID, int oldCount)
        {
            if(OrderVOLPriceManager.isEnable())
            {
                // The VOL branch uses the fragment's customer rather than the customerID
                // parameter, which only the non-VOL path reads. The returned boolean comes
                // straight from whichever manager handles the change.
                return OrderVOLPriceManager.changeUseCount(mFragment.getCustomerID(), productUnit, recycleIdStatus, oldCount, deltaCount);
            }
            else
            {
                return StockOperationPresentation_MPU.getInstance().changeUseCount(customerID, recycleIdStatus, productUnit.getProductID(), oldCount, deltaCount);
            }
        }

        @Override
        protected void refreshOtherUnitPrice(String recycleIdStatus, ProductUnit currentUnit, String price, int viewIndex, @Nullable View[] layoutProductUnitList)
        {
            // The VOL parent class is the recycle adapter type, so this return adapter can be
            // passed to the shared propagation method as well.
            mFragment.refreshOtherUnitPrice(this,recycleIdStatus, currentUnit, price, viewIndex, layoutProductUnitList);
        }
    }

    /**
     * Shared by both adapters: price editing is always off for VOL2 templates. Otherwise the
     * manager decides per unit.
     */
    private static void disableSmallUnitEditPrice(ExchangeProductWithPriceFragment_VOL fragment, View convertView, ProductUnit productUnit)
    {
        PriceEditView edtPrice = convertView.findViewById(R.id.edtPrice);
        if(CM01_LesseeCM.getEnableVOL2WorkTemplateIDList().contains(fragment.getWorkTemplateID()))
        {
            edtPrice.setEnabled(false);
        }
        else
        {
            edtPrice.setEnabled(OrderVOLPriceManager.isEnableProductUnitEditPrice(productUnit));
        }
        // The price limit is turned off whenever the field ends up disabled. A field that is still
        // enabled keeps whatever limit setting it already had.
        if(!edtPrice.isEnabled())
        {
            edtPrice.setEnablePriceLimit(false);
        }
    }

    /**
     * Returns the online minimum price for the product's "01" entry. It falls back to defaultValue
     * when VOL is off, the customer map is empty, or the product has no entry.
     */
    private String getVolMinPrice(ProductUnit productUnit, String defaultValue)
    {
        if(OrderVOLPriceManager.isEnable())
        {
            Map<String, RS10_ProductPrice_CustomerGroupEntity> productIDStatusAndRS10Map = OrderVOLPriceManager.getProductIDStatusAndRS10Map(getCustomerID());
            if(productIDStatusAndRS10Map.size()>0)
            {
                RS10_ProductPrice_CustomerGroupEntity rs10 = productIDStatusAndRS10Map.get(productUnit.getProductID() + "01");
                if(rs10 != null)
                {
                    return rs10.getMinPrice();
                }
            }
        }
        return defaultValue;
    }

    /**
     * MaxPrice = 单位最大限价
     */
    private String getVolMaxPrice(ProductUnit productUnit, String defaultValue)
    {
        if(OrderVOLPriceManager.isEnable())
        {
            Map<String, RS10_ProductPrice_CustomerGroupEntity> productIDStatusAndRS10Map = OrderVOLPriceManager.getProductIDStatusAndRS10Map(getCustomerID());
            if(productIDStatusAndRS10Map.size()>0)
            {
                RS10_ProductPrice_CustomerGroupEntity rs10 = productIDStatusAndRS10Map.get(productUnit.getProductID() + "01");
                if(rs10 != null)
                {
                    return rs10.getMaxPrice();
                }
            }
        }
        return defaultValue;
    }

    /**
     * Same lookup and fallback rules as getVolMinPrice. On a hit it logs the local price beside
     * the online price and limits before returning the online price.
     */
    private String getVolPrice(ProductUnit productUnit, String defaultValue)
    {
        if(OrderVOLPriceManager.isEnable())
        {
            Map<String, RS10_ProductPrice_CustomerGroupEntity> productIDStatusAndRS10Map = OrderVOLPriceManager.getProductIDStatusAndRS10Map(getCustomerID());
            if(productIDStatusAndRS10Map.size()>0)
            {
                RS10_ProductPrice_CustomerGroupEntity rs10 = productIDStatusAndRS10Map.get(productUnit.getProductID() + "01");
                if(rs10 != null)
                {
                    LogEx.d(TAG, productUnit.getProductName(),"产品档案价格=",defaultValue,"后台导入的正常状态的价格=",rs10.getProductPrice(),"MaxPrice=",rs10.getMaxPrice(),"MinPrice=",rs10.getMinPrice());
                    return rs10.getProductPrice();
                }
            }
        }
        return defaultValue;
    }

    /**
     * Propagates a price one package level only: up when the unit has a bigger package, otherwise
     * down unless it is the SKU. A middle unit therefore updates only the unit above it. Any
     * exception is logged and swallowed, so a failed propagation never breaks rendering or
     * editing.
     */
    protected void refreshOtherUnitPrice(ExchangeProductWithPriceFragment_MPU.Adapter4Recycle adapter, String recycleIdStatus, ProductUnit currentUnit, String price, int viewIndex, @Nullable View[] layoutProductUnitList)
    {
        try
        {
            // The status is the last two characters of the row key, e.g. "P101" gives "01". A key
            // shorter than two characters throws here and ends in the catch.
            String status = recycleIdStatus.substring(recycleIdStatus.length() - 2);
            // Units for this SKU and status are indexed by package level as a string, so
            // neighbours are found at level plus or minus one.
            Map<String, ProductUnit> unitNameCodeAndUnitMap = ProductUnitEntity.Dao.getPackageLevelAndUnitMap(requireDataModel().getUnits(currentUnit.getSKU(), status));
            int currentUnitLevel = currentUnit.getPackageLevelAsInt();
            if(currentUnit.isHaveBiggerPackage()) {
                //当前单位有更大包装,向大包装联动
                ProductUnit biggerUnit = unitNameCodeAndUnitMap.get(String.valueOf(currentUnitLevel+1));
                if(biggerUnit == null)
                {
                    LogEx.w(TAG, "refreshOtherUnitPrice", currentUnit.getProductName(), "明明说有大包装,结果居然找不到对应的大包装,已忽略后续执行");
                    return;
                }
                // The bigger unit's price is this price times the bigger unit's convert ratio. For
                // example, 2.5 with ratio 12 gives 30, then the value is formatted by the
                // manager's price formatter.
                final String biggerUnitPrice = OrderVOLPriceManager.NumberUtils.getPrice(MathUtils.multiply(price,biggerUnit.getConvertRatio()));
                LogEx.d(TAG, "refreshOtherUnitPrice", currentUnit.getProductName(), "当前价格=", price, "更大包装=",biggerUnit.getProductName(),"系数=",biggerUnit.getConvertRatio(),"联动价格=",biggerUnitPrice);
                adapter.setProductPrice(recycleIdStatus,biggerUnit,biggerUnitPrice);
                if(layoutProductUnitList != null) {
                    // Bigger packages sit one slot before the current unit in the view array. The
                    // text is set without notifying, so the neighbour's change listener does not
                    // start another propagation from the screen.
                    PriceEditView biggerUnitPriceEdit = layoutProductUnitList[viewIndex - 1].findViewById(R.id.edtPrice);
                    biggerUnitPriceEdit.setPriceTextNoNotify(biggerUnitPrice);
                }
            } else {
                // The SKU is the smallest unit, so there is nothing below it to update.
                if(currentUnit.isSku())
                {
                    return;
                }
                //当前不是SKU,向小包装联动
                ProductUnit smallerUnit = unitNameCodeAndUnitMap.get(String.valueOf(currentUnitLevel - 1));
                if(smallerUnit == null)
                {
                    LogEx.w(TAG, "refreshOtherUnitPrice", currentUnit.getProductName(), currentUnitLevel, "理论上不是SKU就应该有对应小包装,结果居然找不到对应的小包装,已忽略后续执行");
                    return;
                }
                // Going down divides by the current unit's own convert ratio. For example, 30 with
                // ratio 12 gives 2.5 for the smaller unit.
                final String smallerUnitPrice = OrderVOLPriceManager.NumberUtils.getPrice(MathUtils.divide(price,currentUnit.getConvertRatio()));
                adapter.setProductPrice(recycleIdStatus,smallerUnit,smallerUnitPrice);
                if(layoutProductUnitList != null) {
                    // Smaller packages sit one slot after the current unit in the view array. The
                    // text is again set without triggering listeners.
                    PriceEditView smallerUnitPriceEdit = layoutProductUnitList[viewIndex + 1].findViewById(R.id.edtPrice);
                    smallerUnitPriceEdit.setPriceTextNoNotify(smallerUnitPrice);
                }
            }

        }
        catch (Exception e)
        {
            LogEx.e(TAG, "refreshOtherUnitPrice", "recycleIdStatus=", recycleIdStatus, "currentUnit=", currentUnit, "price=", price, "viewIndex=", viewIndex, "layoutProductUnitList=", layoutProductUnitList,e);
        }
    }
}
