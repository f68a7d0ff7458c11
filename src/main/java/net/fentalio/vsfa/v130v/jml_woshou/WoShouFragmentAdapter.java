/*
 * Renders a three-level tree for a promotion screen: level 0 shows a rule, level 1 shows one of
 * its two lists (products first, gifts second), and level 2 shows one SKU and stock-status row
 * with editors for unit, price, count and remark. The owning fragment supplies the rule entity for
 * a node, the SKU map, the unit DAO, pricing inputs and stock checks. Row edits are not kept in
 * views but written as tags on the tree node, so they survive view recycling. Price and accepted
 * count changes fire a separate observable that outside code subscribes to through
 * registerPriceObservableOfPriceCount.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.PriceManager;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CountPriceKeyboard;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class WoShouFragmentAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter {
    /**
     * Fired after a price is entered or a count passes the stock check, so registered observers
     * can react without the tree itself being refreshed.
     */
    private final DataSetObservable mDataSetObservableOfPriceCount = new DataSetObservable();
    @NonNull
    private final IWoShouFragment mFragment;

    public WoShouFragmentAdapter(IWoShouFragment fragment, List<NLevelRecyclerTreeView.NLevelTreeNode> datas) {
        // The context comes from fragment.requireContext(), so the fragment has to be able to
        // supply one when the adapter is built.
        super(fragment.requireContext(), datas);
        mFragment = fragment;
    }
    @Override
    public void convertView(final BaseAdapterEx3.ViewHolder holder, final NLevelRecyclerTreeView.NLevelTreeNode item, int position) {
        // Dispatches on tree depth; the cases must stay in step with getItemViewLayoutResourceId,
        // and any level other than 0 to 2 throws.
        switch (item.getLevel()) {
            case 0:
                convertView_0_Rule(holder, item);
                break;
            case 1:
                convertView_1_ProductList(holder, item);
                break;
            case 2:
                convertView_2_SkuAndUnit(holder, item);
                break;
            default: throw new RuntimeException();
        }
    }

    private void convertView_0_Rule(final BaseAdapterEx3.ViewHolder holder, final NLevelRecyclerTreeView.NLevelTreeNode item) {
        holder.getTextView(R.id.txvName).setText(item.getName());
        final JML135_WSXYPromotionEntity entity = mFragment.getJml135EntityFromNode(item);
        holder.getTextView(R.id.txvInfo1).setText(entity.getRuleExplanation());
        // Start and end dates are cut to at most their first ten characters before display.
        holder.getTextView(R.id.txvInfo2).setText(String.format("开始日期:%s", TextUtils.substringSafely(entity.getStartDate(), 10)));
        holder.getTextView(R.id.txvInfo3).setText(String.format("结束日期:%s", TextUtils.substringSafely(entity.getEndDate(), 10)));
    }

    private void convertView_1_ProductList(final BaseAdapterEx3.ViewHolder holder, final NLevelRecyclerTreeView.NLevelTreeNode item) {
        holder.getTextView(R.id.txvName).setText(item.getName());
        // When the list is collapsed its children are hidden, so the number of selected children
        // is shown in their place; when it is expanded the rows themselves are visible and the
        // summary is hidden.
        if (item.isExpanded()) {
            holder.getTextView(R.id.txvInfo).setVisibility(View.GONE);
        }else {
            holder.getTextView(R.id.txvInfo).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.txvInfo).setText(String.format("已选择:%d", item.getChilds().size()));
        }
        // The first list under a rule is the product list and any later one is the gift list; the
        // button text, style and callback are all chosen here, and the rule entity is looked up
        // again from the node when the button is clicked.
        if(item.getPositionOfCurrentLevel() == 0) {
            holder.getTextView(R.id.btnAddProduct).setText("添加产品");
            holder.getTextView(R.id.btnAddProduct).setOnClickListener(v -> mFragment.onAddProductClick(mFragment.getJml135EntityFromNode(item)));
            holder.getTextView(R.id.btnAddProduct).setBackgroundResource(R.drawable.other_button_bg_selector_primary);
            holder.getTextView(R.id.btnAddProduct).setTextColor(ResourceUtils.getColor(R.color.other_button_text_color_selector_primary));
        } else {
            holder.getTextView(R.id.btnAddProduct).setText("添加赠品");
            holder.getTextView(R.id.btnAddProduct).setOnClickListener(v -> mFragment.onAddGiftClick(mFragment.getJml135EntityFromNode(item)));
            holder.getTextView(R.id.btnAddProduct).setBackgroundResource(R.drawable.warning_button_bg_selector_secondary);
            holder.getTextView(R.id.btnAddProduct).setTextColor(ResourceUtils.getColor(R.color.warning_button_text_color_selector_secondary));
        }
        holder.getImageView(R.id.right_indicator).setImageResource(item.isExpanded() ? R.drawable.ic_expand_up : R.drawable.ic_expand_down);
    }

    private void convertView_2_SkuAndUnit(final BaseAdapterEx3.ViewHolder holder, final NLevelRecyclerTreeView.NLevelTreeNode item) {
        // A level-2 node's ID holds both the SKU and the stock status, and the two
        // ProductSKUStockEntity helpers split it into these parts.
        String key = String.valueOf(item.getID());
        final String skuId = ProductSKUStockEntity.getSkuFromSkuStatus(key);
        final String stockStatus = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(key);
        StockStatusEnum.initTextView(holder.getTextView(R.id.tvType), stockStatus);
        holder.getTextView(R.id.tvType).setText(StockStatusEnum.getStockStatusDisplayName(stockStatus));
        // The SKU must be present in the fragment's map, because getSKUName is called on the
        // result without a check.
        final ProductSKUEntity productSKUEntity = mFragment.getAllSkuAndEntityMap().get(skuId);
        holder.getTextView(R.id.txvProductName).setText(productSKUEntity.getSKUName());
        holder.getView(R.id.imgDelete).setOnClickListener(v ->
                MessageUtils.showDialogSafely(new AlertDialog.Builder(getContext())
                        .setCancelable(true)
                        .setTitle(TextUtils.getString(R.string.f1041))
                        .setMessage(productSKUEntity.getSKUName())
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // Confirming the dialog detaches the node from its list, and
                                // refresh() then redraws the tree without it.
                                item.getParentNode().removeChild(item);
                                ToastEx.makeTextAndShowShort("删除成功!");
                                refresh();
                            }
                        }).create()));
        JML135_WSXYPromotionEntity jml135Entity = mFragment.getJml135EntityFromNode(item);
        // A row is a gift when its parent list sits at position 1 under the rule, matching the
        // button choice made for level 1.
        final boolean isGift = item.getParentNode().getPositionOfCurrentLevel() == 1;
        List<ProductUnitEntity> allUnitByProductID = mFragment.getUnitDao().getUnitList(skuId);
        // Gifts take the last unit returned for the SKU and products take the first, so the unit
        // list must not be empty.
        final ProductUnitEntity currentUnit = isGift ? allUnitByProductID.get(allUnitByProductID.size() - 1) : allUnitByProductID.get(0);
        checkConfigIsOk(jml135Entity, isGift, currentUnit);
        // Records the chosen unit's product ID on the node, where the other row values are also
        // kept.
        item.putTag(IWoShouFragment.TAG_KEY_STR_PRODUCT_UNIT_ID, currentUnit.getProductID());
        holder.getTextView(R.id.tvUnit).setText(currentUnit.getUnit());
        if (isGift) {
            // Gift prices are fixed at 0 and the field is disabled, so the price keyboard is never
            // offered for them.
            holder.getTextView(R.id.txvPrice).setEnabled(false);
            holder.getTextView(R.id.txvPrice).setText("0");
        } else {
            holder.getTextView(R.id.txvPrice).setEnabled(true);
            holder.getTextView(R.id.txvPrice).setText(convertView_2_SkuAndUnit_getPrice(item, currentUnit, stockStatus));
            // The price keyboard is bounded by the suggested minimum and maximum from PriceManager
            // for this customer, unit and stock status. A completed entry is formatted, then
            // written to both the view and the node tag before observers are told.
            holder.getTextView(R.id.txvPrice).setOnClickListener(view ->
                    new CountPriceKeyboard(mContext)
                            .setInputType(CountPriceKeyboard.INPUT_TYPE_1_PRICE)
                            .setInputNumber(((TextView) view).getText().toString())
                            .setMinNumber(PriceManager.getSuggestionMinPriceAsD(mFragment.getCustomerID(), mFragment.getCustomerProductPricing(), currentUnit, stockStatus))
                            .setMaxNumber(PriceManager.getSuggestionMaxPriceAsD(mFragment.getCustomerID(), mFragment.getCustomerProductPricing(), currentUnit, stockStatus))
                            .setInputCompletedListener(inputValue -> {
                                String newPrice = NumberUtils.getPrice(inputValue);
                                holder.getTextView(R.id.txvPrice).setText(newPrice);
                                item.putTag(IWoShouFragment.TAG_KEY_STR_PRICE, newPrice);
                                mDataSetObservableOfPriceCount.notifyChanged();
                            })
                            .showAsDropDown(view));
        }
        holder.getTextView(R.id.txvStockCount).setText(mFragment.getStockCountForDisplay(skuId, stockStatus, currentUnit));
        // The minus button stops at zero. The new text still passes through the count watcher
        // below, which may reject it.
        holder.getView(R.id.ivCounterMinus).setOnClickListener(view -> {
            int newValue = Utils.obj2int(holder.getTextView(R.id.txvCount)) - 1;
            //noinspection ConstantConditions
            if (newValue < 0) return;
            holder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(newValue));
        });
        holder.getView(R.id.ivCounterPlus).setOnClickListener(view -> {
            int newValue = Utils.obj2int(holder.getTextView(R.id.txvCount)) + 1;
            //noinspection ConstantConditions
            if (newValue < 0) return;
            holder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(newValue));
        });
        // Accepts a new count only when the fragment confirms there is enough stock, given the
        // previously accepted count and the new one. On rejection it restores the tagged count,
        // detaching itself first so the restore does not run the check again.
        TextWatcher watcher = new TextWatcher() {
            //限制购买数量和库存数量的一致性
            @Override
            public void afterTextChanged(Editable s) {
                int oldCount = Utils.obj2int(item.getTag(IWoShouFragment.TAG_KEY_STR_COUNT));
                int newCount = Utils.obj2int(s);
                // 进行库存数量的检查
                if (mFragment.isHadEnoughCount(skuId, stockStatus, currentUnit, oldCount, newCount)) {
                    item.putTag(IWoShouFragment.TAG_KEY_STR_COUNT, NumberUtils.getInt(s));
                    mDataSetObservableOfPriceCount.notifyChanged();
                } else {
                    holder.getTextView(R.id.txvCount).removeTextChangedListener(this);
                    holder.getTextView(R.id.txvCount).setText((CharSequence) item.getTag(IWoShouFragment.TAG_KEY_STR_COUNT));
                    holder.getTextView(R.id.txvCount).addTextChangedListener(this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        // A recycled holder still carries the previous row's watcher in the view tag. Removing it
        // before setText stops that watcher from writing this row's count into another node.
        TextWatcher oldTextWatcher = (TextWatcher) holder.getTextView(R.id.txvCount).getTag();
        holder.getTextView(R.id.txvCount).removeTextChangedListener(oldTextWatcher);
        // The stored count is filled in before the new watcher is attached, so binding a row
        // neither runs the stock check nor notifies observers.
        holder.getTextView(R.id.txvCount).setText((CharSequence) item.getTag(IWoShouFragment.TAG_KEY_STR_COUNT));
        holder.getTextView(R.id.txvCount).setOnClickListener(view ->
                new CountPriceKeyboard(mContext)
                        .setInputType(CountPriceKeyboard.INPUT_TYPE_0_COUNT)
                        .setMinNumber(0d)
                        .setMaxNumber(1000000d)
                        .setInputNumber(((TextView) view).getText().toString())
                        .setInputCompletedListener(inputValue -> {
                            // Keyboard input is only set as text; storing it and checking stock
                            // are left to the count watcher.
                            holder.getTextView(R.id.txvCount).setText(inputValue);
                        })
                        .showAsDropDown(view));
        // The watcher is kept in the view tag so the next bind of this holder can find it and
        // remove it.
        holder.getTextView(R.id.txvCount).setTag(watcher);
        holder.getTextView(R.id.txvCount).addTextChangedListener(watcher);

        // The remark field follows the same remove, fill, then attach order as the count field,
        // for the same recycling reason.
        TextWatcher oldRemarkWatcher = (TextWatcher) holder.getTextView(R.id.edtRemark).getTag();
        holder.getTextView(R.id.edtRemark).removeTextChangedListener(oldRemarkWatcher);
        holder.getTextView(R.id.edtRemark).setText(TextUtils.valueOfNoNull(item.getTag(IWoShouFragment.TAG_KEY_STR_REMARK)));
        TextWatcher remarkWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The remark is stored as a non-null string on every change, with no validation.
                item.putTag(IWoShouFragment.TAG_KEY_STR_REMARK, TextUtils.valueOfNoNull(s));
            }
        };
        holder.getTextView(R.id.edtRemark).setTag(remarkWatcher);
        holder.getTextView(R.id.edtRemark).addTextChangedListener(remarkWatcher);
    }

    private void checkConfigIsOk(JML135_WSXYPromotionEntity entity, boolean isGift, ProductUnitEntity currentUnit)   {
    }

    /**
     * Uses the price already tagged on the node if there is one. Otherwise the suggested price is
     * computed once and stored as both the current price and the suggestion, so a later user edit
     * replaces only the price tag. Either value is formatted with NumberUtils.getPrice for
     * display.
     */
    private String convertView_2_SkuAndUnit_getPrice(NLevelRecyclerTreeView.NLevelTreeNode item, ProductUnitEntity currentUnit, String stockStatus) {
        String defaultPrice = (String) item.getTag(IWoShouFragment.TAG_KEY_STR_PRICE);
        if(defaultPrice == null){
            defaultPrice = PriceManager.getSuggestionPrice(mFragment.getCustomerID(), mFragment.getCustomerProductPricing(), currentUnit, stockStatus);
            item.putTag(IWoShouFragment.TAG_KEY_STR_PRICE, defaultPrice);
            item.putTag(IWoShouFragment.TAG_KEY_STR_PRICE_SUGGESTION, defaultPrice);
        }
        return NumberUtils.getPrice(defaultPrice);
    }

    @Override
    protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode item) {
        switch (item.getLevel()) {
            case 0: return R.layout.sell_woshou_0_name;
            case 1: return R.layout.sell_woshou_1_product_list;
            case 2: return R.layout.sell_woshou_2_product;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Observers added here are called on each price entry and each count the stock check accepts.
     */
    public void registerPriceObservableOfPriceCount(DataSetObserver priceObserver) {
        mDataSetObservableOfPriceCount.registerObserver(priceObserver);
    }
}
