/*
 * Binds the flat-UI layout of the sell list on top of SellAdapter_MPU. The list is a three-level
 * tree of group headers, products and use-type rows. The sell group header is hidden while
 * mSellFragment_QianHuo is empty. Product rows show the name and a delete action. Each use-type
 * row fills up to three unit slots with a use-type badge, price, a presented count, the AI OCR
 * count, their difference and a count field. Child rows find their product and group by walking
 * getParentPosition upward. A count watcher recomputes the difference while the user types,
 * without waiting for a rebind.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.UseTypeStyleHelper;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class SellAdapter_MPU_NewFlatUI extends SellAdapter_MPU {
    public static final String TAG = "SellAdapter_MPU_NewFlatUI";

    public SellAdapter_MPU_NewFlatUI(SellFragment_MPU_NewFlatUI context, SellFragment_QianHuo_MPU sellFragment_qianHuo) {
        super(context, sellFragment_qianHuo);
        // These layouts are registered after the base constructor has run, for item types 1 and 2.
        addItemType(1, R.layout.sell_product_item_mpu_newflatui);
        addItemType(2, R.layout.vehicle_order_modify_list_usertype_item_mpu_newflatui);
    }

    @Override
    public void convertGroup(BaseViewHolder viewHolder, MultiItemEntity item) {
        SellGroupEntity_MPU group = (SellGroupEntity_MPU) item;
        // Only the sell group header is collapsed, and only while mSellFragment_QianHuo reports
        // empty. Every other group has its header restored and goes to the base binding.
        {
            boolean isEmpty = SellGroupEntity_MPU.GROUP_TAG_SELL.equals(group.getSubTitle())
                    && mSellFragment_QianHuo.isEmpty();
            if(isEmpty){
                viewHolder.itemView.setVisibility(View.GONE);
                // The row's height is zeroed as well as hidden, so the collapsed header takes no
                // vertical space in the list.
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                if(params != null){
                    params.height = 0;
                }
                return;
            }
            else
            {
                // RecyclerView reuses holders, so a holder that was collapsed for an empty sell
                // group must get its visibility and height back here, or another group bound into
                // it would stay invisible.
                viewHolder.itemView.setVisibility(View.VISIBLE);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                if(params != null){
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
        }
        super.convertGroup(viewHolder, item);
    }

    @Override
    public void convertProductDetail(final BaseViewHolder holder, MultiItemEntity item) {
        // The adapter position is read at bind time and passed on to the base use-type binding.
        int position = holder.getAdapterPosition();
        // The product's group is found through its parent position and is needed by the delete
        // handler and the use-type binding.
        SellGroupEntity_MPU parentEntity = (SellGroupEntity_MPU) getItem(getParentPosition(item));
        final OrderDetailProductEntity_MPU entity = (OrderDetailProductEntity_MPU) item;

        holder.setText(R.id.tvProductName, TextUtils.valueOfNoNull(entity.getSKUName()));

        convertProductDetail_UseType(holder, parentEntity, entity, position, null);
        // The click lambda captures this bind's group and entity, so a recycled holder gets a
        // fresh listener each time it is bound.
        holder.getView(R.id.imgDelete).setOnClickListener(view -> convertProductDetail_onDeleteClick(parentEntity, entity));

    }

    @Override
    public void convertUseTypeDetail(final BaseViewHolder holder, MultiItemEntity item) {
        OrderUseTypeDetailProduct_MPU entity = (OrderUseTypeDetailProduct_MPU) item;
        // Use-type rows sit two levels deep, so the product is one getParentPosition step up and
        // the group is a second step up from the product.
        OrderDetailProductEntity_MPU parent = (OrderDetailProductEntity_MPU) getItem(getParentPosition(item));
        SellGroupEntity_MPU grandparent = (SellGroupEntity_MPU) getItem(getParentPosition(parent));
        // The badge is bound first, then the unit slots, which need the same product and group.
        convertUseTypeDetail_UseType(holder, entity, parent, grandparent);
        convertUseTypeDetail_Units(holder, entity, parent, grandparent);
    }

    @Override
    public void convertUseTypeDetail_Unit(final BaseViewHolder holder, View unit, final OrderDetailProductEntity_MPU parent, SellGroupEntity_MPU grandparent, final OrderUseTypeDetailProduct_MPU useTypeEntity, final ProductUnit productUnit) {
        convertUseTypeDetail_Unit_UseType(unit, parent, grandparent, useTypeEntity);
        TextView txvUnit = (TextView) unit.findViewById(R.id.txvUnit);
        txvUnit.setText(TextUtils.valueOfNoNull(productUnit.getProductUnit()));
        txvUnit.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View view) {
                // Tapping the unit name flips the small-units flag and rebinds the whole row, so
                // convertUseTypeDetail_Units re-evaluates which slots to show.
                useTypeEntity.setNeedShowSmallUnits(!useTypeEntity.isNeedShowSmallUnits());
                notifyItemChanged(holder.getAdapterPosition());
            }
        });

        convertUseTypeDetail_Unit_Price(holder, unit, useTypeEntity, productUnit);


        TextView txvInfo1 = (TextView) unit.findViewById(R.id.txvInfo1);
        // The label is first associated with this SKU, stock status and product ID through
        // bindView, and then given the current value from getCount.
        StockOperationPresentation_MPU.getInstance().bindView(parent.getSKU(), parent.getStockStatus(),
                productUnit.getProductID(), txvInfo1);
        txvInfo1.setText(String.valueOf(StockOperationPresentation_MPU.getInstance().getCount(
                parent.getSKU(), parent.getStockStatus(), productUnit.getProductID())));

        int aiOcrCount = Utils.obj2int(parent.getProductUnitIdAndAiOcrCount(productUnit.getProductID()));

        ((TextView) unit.findViewById(R.id.txvInfo2)).setText(String.valueOf(aiOcrCount));
        // The difference between the unit's product count and the AI OCR count is not clamped, so
        // it can be negative, for example 3 - 5 = -2.
        int surplusCount = productUnit.getProductCountAsInt() - aiOcrCount;
        ((TextView) unit.findViewById(R.id.txvInfo3)).setText(String.valueOf(surplusCount));

        // The count field is bound last, after the labels it relates to have been filled.
        convertUseTypeDetail_Unit_Count(holder, unit, parent, grandparent, useTypeEntity, productUnit);
    }

    /**
     * Sets the badge's style and short name from the use-type key. Only rows in the sell group can
     * be tapped to delete their use type, after a confirmation dialog.
     */
    public void convertUseTypeDetail_Unit_UseType(View unit, final OrderDetailProductEntity_MPU parent, SellGroupEntity_MPU grandparent, final OrderUseTypeDetailProduct_MPU useTypeEntity) {
        TextView tvUseType = (TextView) unit.findViewById(R.id.tvUseType);
        if (tvUseType != null) {
            UseTypeStyleHelper.setTextViewStyleByUseTypeKey(mContext, tvUseType, useTypeEntity.getUseTypeKey());
            tvUseType.setText(UseTypeStyleHelper.getUseTypeShortName(useTypeEntity.getUseTypeKey()));

            // The old listener is cleared first because a recycled view may still carry the delete
            // listener from a sell-group row.
            tvUseType.setOnClickListener(null);
            if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(grandparent.getSubTitle())) {
                tvUseType.setOnClickListener(new OnNoRepeatClickListener((view) -> {
                    new AlertDialog.Builder(mContext)
                            .setTitle(useTypeEntity.getUseTypeName())
                            .setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    // Deletion is keyed by the product plus this row's use-type
                                    // key and lot.
                                    deleteUseTypeDetail(parent, useTypeEntity.getUseTypeKey(), useTypeEntity.getLot());
                                }
                            })
                            .show();
                }));
            }
        }
    }

    @Override
    public void convertUseTypeDetail_Units(final BaseViewHolder holder, OrderUseTypeDetailProduct_MPU entity, final OrderDetailProductEntity_MPU parent, SellGroupEntity_MPU grandparent) {
        // There are exactly three slots, so a fourth or later unit in getUnits is never shown.
        View[] layoutUnits = new View[]{
                holder.getView(R.id.layoutProductUnit0),
                holder.getView(R.id.layoutProductUnit1),
                holder.getView(R.id.layoutProductUnit2)
        };
        for (int i = 0; i < layoutUnits.length; i++) {
            View unit = layoutUnits[i];
            if (unit != null) {
                // A slot is shown only when a unit exists at its index and isTheUnitNeedShow
                // agrees. Otherwise it is hidden, so slots recycled from a row with more units do
                // not show stale data.
                if (entity.getUnits().size() > i && entity.isTheUnitNeedShow(i, parent)) {
                    ProductUnit productUnit = entity.getUnits().get(i);

                    convertUseTypeDetail_Unit(holder, unit, parent, grandparent, entity, productUnit);

                    unit.setVisibility(View.VISIBLE);
                } else {
                    unit.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public TextWatcher convertUseTypeDetail_getCountTextWatcher(BaseViewHolder holder, View unit, final OrderDetailProductEntity_MPU parent, SellGroupEntity_MPU grandparent, final OrderUseTypeDetailProduct_MPU useTypeEntity, final ProductUnit productUnit, EditTextEx2 editText) {
        // Extends the base CountTextWatcher so each count change also refreshes the difference
        // label in the same unit view. For example, a new value of 8 with an AI OCR count of 5
        // shows 3.
        return new CountTextWatcher(holder, unit, parent, grandparent, useTypeEntity, productUnit, editText) {
            @Override
            public void onAfterCountChanged(int newValue, int oldValue) {
                int aiOcrCount = Utils.obj2int(parent.getProductUnitIdAndAiOcrCount(productUnit.getProductID()));
                int surplusCount = newValue - aiOcrCount;
                TextView txvInfo3 = (TextView) unitView.findViewById(R.id.txvInfo3);
                // The label is looked up on every change and skipped when the unit layout has
                // none.
                if(txvInfo3 != null){
                    txvInfo3.setText(String.valueOf(surplusCount));
                }
            }
        };
    }
}
