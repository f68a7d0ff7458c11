/*
 * Builds the special-price promotion picker: each product unit of the promotion is grouped into
 * one row per SKU and stock status, and the user enters a count for each unit. initData chooses a
 * stock status for each unit, merges units into SkuStatusViewNode rows keyed by SKU plus status,
 * and restores counts from the old model. Units with no usable stock are collected as HTML text
 * that show() displays once the dialog opens. Count edits go through the stock presentation, when
 * one is given, before the row's maps change. onSaveAndCheckIsHadError then prunes zero counts and
 * copies each row's maps into a new save model.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.Runnable2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v003v.component.CountPriceKeyboard;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

// 特价促销：按SKU和库存状态录入各单位的数量
public class PromotionTypeDialog_0301_TeJia extends PromotionTypeBaseDialog {
    /**
     * HTML text listing units that have stock under neither status; it is filled in initData and
     * read in show(), so initData must run before show() for the warning to appear.
     */
    private SpannableStringBuilder mErrorInfo;
    public PromotionTypeDialog_0301_TeJia(@NonNull Context context, @NonNull MS531_SalesPromotionEntity ms531Entity, @Nullable PromotionNeedSaveDataModel oldModel, @NonNull Runnable2<PromotionNeedSaveDataModel, StockOperationPresentation_MPU> onPromotionSelected, StockOperationPresentation_MPU stockOperationPresentation) {
        super(context, ms531Entity, oldModel, onPromotionSelected, stockOperationPresentation);
    }

    /**
     * Runs the base set-up first, then rebuilds the error text and the row list from the
     * promotion's product list, so rows never carry over from an earlier call.
     */
    @Override
    protected void initData() {
        super.initData();
        mErrorInfo = new SpannableStringBuilder();

        // These counters only feed the debug log; errorCount also numbers the lines of the error
        // text.
        int entitiesCount = 0;
        int hadStockCount = 0;
        int errorCount = 0;
        List<NLevelRecyclerTreeView.NLevelTreeNode> initNodes = new ArrayList<>();
        Map<String, SkuStatusViewNode> map = new HashMap<>();
        for (TS328_SalesPromotion_ProductDetailEntity unit : getMs531Entity().getProductList()) {
            ++entitiesCount;
            // Without a stock presentation no stock is checked and every unit goes under status
            // "01"; hadStockCount is then logged as -1.
            if(mStockOperationPresentation == null){
                initData_AddSkuStatusViewNode2List(initNodes, map, unit, "01");
                hadStockCount = -1;
            }else if(mStockOperationPresentation.isHadStockCountOrUseCount(unit.getSKU(), "01")){
                ++hadStockCount;
                initData_AddSkuStatusViewNode2List(initNodes, map, unit, "01");//优先选择可卖
            }else if(mStockOperationPresentation.isHadStockCountOrUseCount(unit.getSKU(), "03")){
                ++hadStockCount;
                initData_AddSkuStatusViewNode2List(initNodes, map, unit, "03");
            }else{
                ++errorCount;
                mErrorInfo.append(String.valueOf(errorCount));
                mErrorInfo.append(". <b>").append(unit.getSKUName()).append("</b>");
                mErrorInfo.append("<br/>　　满");
                mErrorInfo.append("<b>").append(NumberUtils.getInt(unit.getOrderLimit())).append("</b>").append(unit.getUnit());
                mErrorInfo.append(" 特价").append("<font color='red'>").append(NumberUtils.getPrice(unit.getPromotionPrice())).append("</font>").append("元");
                mErrorInfo.append("<br/>");
            }
        }
        LogEx.d("PromotionTypeBaseDialog", getMs531Entity().getActivityName(), "配置里产品数量=", entitiesCount, "有库存的数量=", hadStockCount);
        // The adapter's original items are what both onSaveAndCheckIsHadError and show() test for
        // emptiness.
        getAdapter1().setOriginalItems(initNodes);
    }

    /**
     * Finds or creates the row for this unit's SKU and status key, using the map to merge units
     * that share both into one row, keeps the rows in first-seen order in initNodes, and adds the
     * unit to that row.
     */
    private void initData_AddSkuStatusViewNode2List(List<NLevelRecyclerTreeView.NLevelTreeNode> initNodes, Map<String, SkuStatusViewNode> map, TS328_SalesPromotion_ProductDetailEntity unit, String stockStatusKey) {
        String sku = unit.getSKU();
        // The same SKU-plus-status string keys the old model's counts here and the save model's
        // entries in onSaveAndCheckIsHadError, so all three must be built the same way.
        String id = sku + stockStatusKey;
        SkuStatusViewNode skuStatusViewNode = map.get(id);
        if(skuStatusViewNode==null){
            skuStatusViewNode = new SkuStatusViewNode();
            skuStatusViewNode.setID(sku+stockStatusKey);
            skuStatusViewNode.setSKU(sku);
            skuStatusViewNode.setStockStatusKey(stockStatusKey);
            skuStatusViewNode.setName(unit.getSKUName());

            // Old counts are copied only when the row is first created; a later unit of the same
            // row relies on this copy having already been made.
            if(mOldModel != null){
                Map<String, Integer> oldPidAndCountMap = mOldModel.getSkuStatusAndPidCountMap().get(id);
                if(oldPidAndCountMap!=null && oldPidAndCountMap.size() > 0){
                    skuStatusViewNode.getPidAndCountMap().putAll(oldPidAndCountMap);
                }
            }
            map.put(id, skuStatusViewNode);
            initNodes.add(skuStatusViewNode);
        }
        skuStatusViewNode.getUnits().add(unit);
        // Prices are stored only for product IDs that already have a restored count, so the price
        // maps match the count map; for example, if the old model held a count for pid A only, B
        // gets no price here until its count is set.
        if(skuStatusViewNode.getPidAndCountMap().containsKey(unit.getProductID())){
            skuStatusViewNode.getPidAndPriceMap().put(unit.getProductID(), unit.getPromotionPrice());
            skuStatusViewNode.getPidAndSuggestionPriceMap().put(unit.getProductID(), unit.getStandPrice());
        }
    }

    /**
     * Returning null from both group hooks leaves the first group without a name or tips; all
     * entry happens in the rows.
     */
    @Override
    protected CharSequence initView_Group1_getGroupName() {
        return null;
    }
    @Override
    protected CharSequence initView_Group1_getGroupTips() {
        return null;
    }

    @Override
    protected void initView_Group2() {
    }

    /**
     * Builds the save model from the rows, or returns null when nothing can be saved; the "Empty"
     * source only changes which toast, if any, is shown.
     */
    @Override
    protected PromotionNeedSaveDataModel onSaveAndCheckIsHadError(String from) {
        // With no rows, the toast is suppressed when the call comes from "Empty".
        if(getAdapter1().getOriginaItems() == null || getAdapter1().getOriginaItems().isEmpty()){
            LogEx.i("PromotionTypeBaseDialog", "没有可保存的数据", getAdapter1().getOriginaItems());
            if(!"Empty".equals(from))
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1376));
            return null;
        }
        PromotionNeedSaveDataModel result = new PromotionNeedSaveDataModel(getMs531Entity());
        int skuCount = 0;
        int pidCount = 0;//产品ID的数量
        int errorCount = 0;
        for(NLevelRecyclerTreeView.NLevelTreeNode node : getAdapter1().getOriginaItems()){
            ++skuCount;
            SkuStatusViewNode skuViewNode = (SkuStatusViewNode) node;
            // A row with no entries counts as invalid and is left out of the result.
            if(skuViewNode.getPidAndCountMap().isEmpty()) {
                ++errorCount;
                continue;
            }
            // Entries with a count of zero or less are removed in place through the iterator,
            // which also changes the live row's count map, not just the saved copy.
            Iterator<Map.Entry<String, Integer>> it = skuViewNode.getPidAndCountMap().entrySet().iterator();
            Map.Entry<String, Integer> item = null;
            while(it.hasNext()){
                item = it.next();
                if(Utils.obj2int(item.getValue()) <=0 ){
                    it.remove();
                }
            }
            // A row whose counts were all zero or less is treated the same as an empty row.
            if(skuViewNode.getPidAndCountMap().isEmpty()) {
                ++errorCount;
            }else {
                pidCount += skuViewNode.getPidAndCountMap().size();
                // The row's own maps are handed to the result under the SKU-plus-status key,
                // matching the key used to read old counts in initData.
                result.put(skuViewNode.getSKU()+skuViewNode.getStockStatusKey(), skuViewNode.getPidAndCountMap());
                result.putPrice(skuViewNode.getSKU()+skuViewNode.getStockStatusKey(), skuViewNode.getPidAndPriceMap());
                result.putSuggestionPrice(skuViewNode.getSKU() + skuViewNode.getStockStatusKey(), skuViewNode.getPidAndSuggestionPriceMap());
            }
        }
        if(result.isEmpty()){
            LogEx.i("PromotionTypeBaseDialog", "没有有效数据要保存", "SKU数量=", skuCount, "无效的或录入数量为0的产品数量=", errorCount);
            // From "Empty", a toast appears only when an old model existed; other callers get the
            // "nothing valid" toast.
            if("Empty".equals(from)){
                if(mOldModel != null)
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_had_deleted));
            }else{
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1397));
            }
            return null;
        }else{
            LogEx.i("PromotionTypeBaseDialog", "可保存数据", "SKU数量=", skuCount, "有效SKU数量=", result.getSkuCount(), "有效Pid数量=", pidCount, "无效的或录入数量为0的产品数量=", errorCount);
        }
        return result;
    }

    /**
     * The base dialog is shown first, so the message box opens over it.
     */
    @Override
    public void show() {
        super.show();
        if(mErrorInfo != null && mErrorInfo.length() > 0){
            // The title depends on whether any row was created, separating "no stock for any
            // product" from "no stock for the products below".
            MessageUtils.showOkMessageBox(getContext(),
                    (getAdapter1().getOriginaItems()==null || getAdapter1().getOriginaItems().isEmpty()) ? "参加活动的产品全部都没有库存" : "以下活动产品没有库存", Html.fromHtml(mErrorInfo.toString()), new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            // With no rows to edit, confirming the message also cancels this
                            // dialog.
                            if(getAdapter1().getOriginaItems()==null || getAdapter1().getOriginaItems().isEmpty()){
                                cancel();
                            }
                        }
                    });
        }
    }

    /**
     * One row of the tree: one SKU under one stock status, holding up to several promotion units
     * and, per product ID, the entered count, promotion price and standard price.
     */
    public class SkuStatusViewNode extends NLevelRecyclerTreeView.NLevelTreeNode2 {
        /**
         * The three maps share product ID keys; convertView_Unit_setCount adds or removes a key in
         * all three together.
         */
        private final Map<String, Integer> mPidAndCountMap = new HashMap<>();
        private final Map<String, String> mPidAndSuggestionPriceMap = new HashMap<>();
        private final Map<String, String> mPidAndPriceMap = new HashMap<>();
        private String mSKU;
        private String mStockStatusKey;
        /**
         * Units are appended in product-list order by initData, and convertView shows them in that
         * order.
         */
        private List<TS328_SalesPromotion_ProductDetailEntity> mUnits;

        @Override
        public int getViewLayoutResourceId() {
            return R.layout.promotion_type_0301_tejia;
        }

        @Override
        public void convertView(@NonNull NLevelRecyclerTreeView.NLevelTreeNodeAdapter adapter, @NonNull BaseAdapterEx3.ViewHolder holder, @NonNull NLevelRecyclerTreeView.NLevelTreeNode node) {
            // The separator line is hidden for the first adapter position only.
            holder.getView(R.id.itemTopLine).setVisibility(holder.position == 0 ? View.GONE : View.VISIBLE);
            ProductImageHelper.showProductImage(getSKU(),(ImageView) holder.getView(R.id.imgProductImage));

            holder.getView(R.id.tvStockStatus).setVisibility(View.VISIBLE);
            StockStatusEnum.initTextView((TextView)holder.getView(R.id.tvStockStatus), getStockStatusKey());

            holder.getTextView(R.id.txvName).setText(getName());
            convertView_StockCount(holder);

            // The layout holds three unit slots, so at most the first three units are bound; slots
            // beyond the unit count are hidden.
            View units0[] = new View[]{holder.getView(R.id.layoutProductUnit0),holder.getView(R.id.layoutProductUnit1),holder.getView(R.id.layoutProductUnit2)};
            for (int index = 0; index < units0.length; index++) {
                View unit0 = units0[index];
                if(getUnits().size() > index){
                    unit0.setVisibility(View.VISIBLE);
                    // A ViewHolder is stored in each slot's tag on first bind and reused when the
                    // view is recycled.
                    if(unit0.getTag() == null){
                        unit0.setTag(new BaseAdapterEx3.ViewHolder(unit0, null));
                    }
                    convertView_Unit(holder, (BaseAdapterEx3.ViewHolder) unit0.getTag(), getUnits().get(index));
                }else {
                    unit0.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Stock text is shown only when a stock presentation exists; it is also called after each
         * count change to refresh the figure.
         */
        private void convertView_StockCount(BaseAdapterEx3.ViewHolder holder) {
            if(mStockOperationPresentation!=null){
                holder.getTextView(R.id.txvStockCount).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.txvStockCount).setText(mStockOperationPresentation.getTotalCount4Display(getSKU(), getStockStatusKey(), TextUtils.getString(R.string.s1280)));
            }else{
                holder.getTextView(R.id.txvStockCount).setVisibility(View.GONE);
            }
        }

        private void convertView_Unit(BaseAdapterEx3.ViewHolder skuViewHolder, BaseAdapterEx3.ViewHolder unitHolder, TS328_SalesPromotion_ProductDetailEntity unitEntity) {
            unitHolder.getTextView(R.id.tvUnit).setText(unitEntity.getUnit());

            // The info line formats the unit's order limit, and the price line shows its promotion
            // price.
            unitHolder.getTextView(R.id.txvInfo).setText(String.format( TextUtils.getString(R.string.z1130), NumberUtils.getInt(unitEntity.getOrderLimit())));
            unitHolder.getTextView(R.id.txvLabelPrice).setText(TextUtils.getString(R.string.z2166));
            unitHolder.getTextView(R.id.txvPrice).setText(NumberUtils.getPrice(unitEntity.getPromotionPrice()));

            int count = Utils.obj2int(getPidAndCountMap().get(unitEntity.getProductID()));
            // A count of zero shows as empty text rather than "0".
            unitHolder.getTextView(R.id.txvCount).setText(count>0?NumberUtils.getInt(count):null);

            unitHolder.getTextView(R.id.txvCount).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    // The keyboard accepts 0 to 1,000,000; its result goes through the same setter
                    // as the buttons, marked as not an increase.
                    new CountPriceKeyboard(v.getContext())
                            .setInputType(CountPriceKeyboard.INPUT_TYPE_0_COUNT)
                            .setInputNumber(((TextView)v).getText().toString())
                            .setMinNumber(0)
                            .setMaxNumber(1000_000)
                            .setInputCompletedListener(input ->
                                    convertView_Unit_setCount(skuViewHolder, unitHolder, unitEntity, Utils.obj2int(input), false))
                            .showAsDropDown(v);
                }
            });
            // Minus and plus read the shown count and step it by one; only plus is marked as an
            // increase, which decides how a value under the limit is corrected.
            unitHolder.getView(R.id.ivCounterMinus).setOnClickListener(v ->
                    convertView_Unit_setCount(skuViewHolder, unitHolder, unitEntity, Utils.obj2int(unitHolder.getTextView(R.id.txvCount))-1,false));
            unitHolder.getView(R.id.ivCounterPlus).setOnClickListener(v ->
                    convertView_Unit_setCount(skuViewHolder, unitHolder, unitEntity, Utils.obj2int(unitHolder.getTextView(R.id.txvCount))+1, true));
        }

        /**
         * Applies a new count to one unit: corrects it against the order limit, reserves stock if
         * a presentation exists, then updates the text and the three maps.
         */
        private void convertView_Unit_setCount(BaseAdapterEx3.ViewHolder skuViewHolder, BaseAdapterEx3.ViewHolder unitHolder, TS328_SalesPromotion_ProductDetailEntity unitEntity, int newCount, boolean isIncrease) {
            final int orderLimit = Utils.obj2int(unitEntity.getOrderLimit());
            // Example with limit 5: plus from empty gives 1, which is raised to 5; minus from 5
            // gives 4, which drops to 0; keyboard input 3 also drops to 0. With limit 0, minus
            // from empty gives -1, which becomes 0.
            if(newCount < orderLimit){
                LogEx.d("PromotionTypeBaseDialog", "convertView_Unit_setCount", "数量不能小于=", unitEntity.getOrderLimit());
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.label_info_CountNotBelow)+ unitEntity.getOrderLimit());
                newCount = isIncrease ? orderLimit : 0;
            }

            int oldCount = Utils.obj2int(getPidAndCountMap().get(unitEntity.getProductID()));
            // Stock is changed from the old count to the new one before any local state changes;
            // if it refuses, the message is shown and the row keeps its previous count and text.
            if(mStockOperationPresentation != null){
                if(!mStockOperationPresentation.changeUseCount(getSKU(), getStockStatusKey(), unitEntity.getProductID(), oldCount, newCount)){
                    CharSequence info = mStockOperationPresentation.getTotalCount4Display(getSKU(), getStockStatusKey(), null);
                    LogEx.d("PromotionTypeBaseDialog", "convertView_Unit_setCount", unitEntity.getSKUName(), "实时库存不足(正常都应该为空)=", info);
                    MessageUtils.showOkMessageBox(PromotionTypeDialog_0301_TeJia.this.getContext(), TextUtils.getString(R.string.h1040), unitEntity.getSKUName());
                    return;
                }
            }
            LogEx.d("PromotionTypeBaseDialog", "convertView_Unit_setCount", unitEntity.getSKUName(), "pId=", unitEntity.getProductID(), unitEntity.getUnit(), "Limit=", unitEntity.getOrderLimit(), "old=", oldCount, "new=", newCount);
            // Zero removes the product ID from all three maps, so a zero count never reaches the
            // save model through this path.
            if(newCount == 0){
                unitHolder.getTextView(R.id.txvCount).setText(null);
                getPidAndCountMap().remove(unitEntity.getProductID());
                getPidAndPriceMap().remove(unitEntity.getProductID());
                getPidAndSuggestionPriceMap().remove(unitEntity.getProductID());
            }else {
                unitHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(newCount));
                getPidAndCountMap().put(unitEntity.getProductID(), newCount);
                getPidAndPriceMap().put(unitEntity.getProductID(), unitEntity.getPromotionPrice());
                getPidAndSuggestionPriceMap().put(unitEntity.getProductID(), unitEntity.getStandPrice());
            }
            // The parent row's stock text is refreshed because the use count may have just
            // changed.
            convertView_StockCount(skuViewHolder);
        }

        public Map<String, Integer> getPidAndCountMap() {
            return mPidAndCountMap;
        }

        public Map<String, String> getPidAndPriceMap() {
            return mPidAndPriceMap;
        }

        public Map<String, String> getPidAndSuggestionPriceMap() {
            return mPidAndSuggestionPriceMap;
        }

        public String getSKU() {
            return mSKU;
        }

        public void setSKU(String SKU) {
            this.mSKU = SKU;
        }

        public String getStockStatusKey() {
            return mStockStatusKey;
        }

        public void setStockStatusKey(String stockStatusKey) {
            this.mStockStatusKey = stockStatusKey;
        }

        /**
         * Created on first access, so callers can add to the list without a null check.
         */
        public List<TS328_SalesPromotion_ProductDetailEntity> getUnits() {
            if(mUnits == null)
                mUnits = new ArrayList<>();
            return mUnits;
        }
    }
}
