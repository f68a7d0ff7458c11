/*
 * Draws a third-level promotion row for one product unit and lets the user set an order count with
 * plus, minus or a number keyboard. Every change goes through convertView_Unit_setCount. That
 * method applies the order limit, asks the optional stock presentation to accept the change, and
 * writes the result into a product-ID-to-count map shared with the code that built the node. It
 * then redraws the parent SKU-status row's stock total and fires a debounced total refresh. The
 * map is the only store of the count, so a rebound row reads its count back from it.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v003v.component.CountPriceKeyboard;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class PromotionViewNode_3_Unit extends NLevelRecyclerTreeView.NLevelTreeNode2
{
    private static final String TAG = "PromotionViewNode_3_Unit";
    /**
     * Shared, not owned: the caller passes the same map to many nodes and reads the selections
     * from it, so entries are added, replaced and removed in place here.
     */
    private final Map<String, Integer> mPidAndCountMap;
    private final String mPId;
    private final String mSKU;
    private final TS328_SalesPromotion_ProductDetailEntity mUnitEntity;
    private final String mStockStatusKey;
    private final String mSkuStatus;
    @Nullable
    protected final StockOperationPresentation_MPU mStockOperationPresentation;
    /**
     * Invoked after each accepted change, so a run of quick taps can collapse into fewer total
     * recalculations.
     */
    private final DebounceHelper mDebounceHelper4RefreshTotalInfo;

    public PromotionViewNode_3_Unit(String pID, String skuStatus, String pId, TS328_SalesPromotion_ProductDetailEntity unitEntity, Map<String, Integer> pidAndCountMap, StockOperationPresentation_MPU stockOperationPresentation, DebounceHelper debounceHelper4RefreshTotalInfo)
    {
        // The ID joins the parent ID, the SKU-status string and the product ID, keeping unit rows
        // distinct across parents and statuses.
        setID(pID + skuStatus + pId);
        setIsExpanded(true);
        mSkuStatus = skuStatus;
        mSKU = unitEntity.getSKU();
        mStockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);
        mPId = pId;
        mUnitEntity = unitEntity;
        mPidAndCountMap = pidAndCountMap;
        mStockOperationPresentation = stockOperationPresentation;
        mDebounceHelper4RefreshTotalInfo = debounceHelper4RefreshTotalInfo;
    }

    @Override
    public void convertView(@NonNull NLevelRecyclerTreeView.NLevelTreeNodeAdapter adapter, @NonNull final BaseAdapterEx3.ViewHolder viewHolder, @NonNull NLevelRecyclerTreeView.NLevelTreeNode item)
    {
        viewHolder.getTextView(R.id.tvUnit).setText(mUnitEntity.getUnit());
        viewHolder.getTextView(R.id.txvInfo).setText(String.format(TextUtils.getString(R.string.z1130), NumberUtils.getInt(mUnitEntity.getOrderLimit())));

        viewHolder.getTextView(R.id.txvLabelPrice).setText(TextUtils.getString(R.string.z2166));
        viewHolder.getTextView(R.id.txvPrice).setText(NumberUtils.getPrice(mUnitEntity.getPromotionPrice()));

        // A zero count shows as empty text rather than "0", and convertView_Unit_setCount clears
        // the text the same way when the count drops to 0.
        viewHolder.getTextView(R.id.txvCount).setText(getCount()>0?NumberUtils.getInt(getCount()):null);
        viewHolder.getTextView(R.id.txvCount).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            protected void onClickEx(View view)
            {
                // Keyboard entries run with plus set to false, so a typed value under the order
                // limit is cleared to 0 instead of raised to the limit.
                new CountPriceKeyboard(view.getContext())
                        .setInputType(CountPriceKeyboard.INPUT_TYPE_0_COUNT)
                        .setInputNumber(((TextView) view).getText().toString())
                        .setMinNumber((double) 0)
                        .setMaxNumber((double) 1000000)
                        .setInputCompletedListener(newNumber ->
                                convertView_Unit_setCount(viewHolder, Utils.obj2int(newNumber), false))
                        .showAsDropDown(view);
            }
        });
        // Minus and plus read the current number from the count view, not from the map, and step
        // it by one before the limit check.
        viewHolder.getView(R.id.ivCounterMinus).setOnClickListener(v ->
                convertView_Unit_setCount(viewHolder, Utils.obj2int(viewHolder.getTextView(R.id.txvCount))-1, false));
        viewHolder.getView(R.id.ivCounterPlus)
                .setOnClickListener(v ->
                convertView_Unit_setCount(viewHolder, Utils.obj2int(viewHolder.getTextView(R.id.txvCount))+1, true));
        // The bottom separator shows only on unit rows whose parent is the last child of its own
        // parent, closing off the group.
        viewHolder.getView(R.id.bottomLine).setVisibility(item.getParentNode().getPositionOfCurrentLevel() != item.getParentNode().getParentNode().getChilds().size() - 1? View.GONE : View.VISIBLE);
    }

    private void convertView_Unit_setCount(BaseAdapterEx3.ViewHolder viewHolder, int newCount, boolean plus)
    {
        // The old count is read before any change, so changeUseCount can adjust the stock use by
        // the difference between old and new.
        int oldCount = getCount();

        // Example with an order limit of 5 and an empty count: plus gives 1, which is below 5, so
        // the count becomes 5. Minus from 5 gives 4, which is below 5, so the count becomes 0. A
        // keyboard entry of 3 also becomes 0.
        if(newCount < Utils.obj2int(mUnitEntity.getOrderLimit()))//低于限量时：加号直接取限量，否则清零
        {
            LogEx.d("PromotionViewNode_3_Unit", "convertView_Unit_setCount" ,"数量不能小于=",mUnitEntity.getOrderLimit());
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.label_info_CountNotBelow) + mUnitEntity.getOrderLimit());
            newCount =  plus ? Utils.obj2int(mUnitEntity.getOrderLimit()) : 0;
        }

        // With no stock presentation every change is accepted. Otherwise the stock presentation
        // decides, and a refusal leaves the view and the map untouched.
        if(mStockOperationPresentation==null || mStockOperationPresentation.changeUseCount(getSKU(), getStockStatusKey(), mUnitEntity.getProductID(), oldCount, newCount))
        {
            LogEx.d("PromotionViewNode_3_Unit", "convertView_Unit_setCount" ,mUnitEntity.getSKUName(), "pId=", mUnitEntity.getProductID(),mUnitEntity.getUnit(),"Limit=", mUnitEntity.getOrderLimit(),"old=",oldCount,"new=",newCount);
            // Removing the entry for 0, instead of storing 0, keeps the shared map limited to
            // units that are actually selected.
            if(newCount == 0)
            {
                viewHolder.getTextView(R.id.txvCount).setText(null);
                getPidAndCountMap().remove(mUnitEntity.getProductID());
            }
            else
            {
                viewHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(newCount));
                getPidAndCountMap().put(mUnitEntity.getProductID(), newCount);
            }
            // The parent is redrawn after the map and stock use have changed, so its total
            // includes the new count.
            if(getParentNode() != null)
            {
                ((PromotionViewNode_2_SkuStatus)getParentNode()).convertView_StockCount();
            }
            mDebounceHelper4RefreshTotalInfo.invoke();
        }
        else
        {
            // This branch runs only when a non-null stock presentation refused the change, so
            // mStockOperationPresentation can be dereferenced here.
            CharSequence allStockCountText = mStockOperationPresentation.getTotalCount4Display(getSKU(), getStockStatusKey(), null);
            LogEx.d("PromotionViewNode_3_Unit", "convertView_Unit_setCount" , mUnitEntity.getSKUName(),"实时库存不足(正常都应该为空)=", allStockCountText);
            MessageUtils.showOkMessageBox(ActivityTracker.requireActivity(), TextUtils.getString(R.string.h1040), mUnitEntity.getSKUName());
        }
    }

    public int getCount()
    {
        // The count is looked up under the product ID given to the constructor, not under the unit
        // entity's product ID that the setter writes to.
        return Utils.obj2int(mPidAndCountMap.get(mPId));
    }
    private Map<String, Integer> getPidAndCountMap() {
        return mPidAndCountMap;
    }

    public String getSKU()
    {
        return mSKU;
    }

    public String getStockStatusKey()
    {
        return mStockStatusKey;
    }

    public TS328_SalesPromotion_ProductDetailEntity getUnitEntity()
    {
        return mUnitEntity;
    }

    @Override
    public int getViewLayoutResourceId()
    {
        return R.layout.promotion_selected_list_item_3_unit;
    }
}
