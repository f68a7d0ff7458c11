/*
 * Binds a three-level expandable sales list: group rows, product rows under each group, and
 * use-type rows under each product. It uses the BaseMultiItemQuickAdapter item-type mechanism.
 * convert dispatches on view type, and product and use-type rows find their parents through
 * getParentPosition. The group's subtitle, compared with GROUP_TAG_SELL or GROUP_TAG_OWE, decides
 * whether prices or planned owed counts are shown and which edits and deletions are offered. Count
 * edits go through the StockOperationPresentation_MPU singleton, which accepts or rejects each
 * change, so stock use is shared state across rows. Subclasses receive group-expansion and
 * product-deletion callbacks, and most refreshes are posted to a Handler rather than run inline.
 */
package net.fentalio.vsfa.v104v.work;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * Abstract: a subclass must implement onOrderDetailProductDeleted and onGroupExpanded. The adapter
 * starts with null data (super(null)), so rows are supplied later through the base adapter's data
 * methods.
 */
public abstract class SellAdapter_MPU extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>
{
    private static final String TAG = "SellAdapter_MPU";
    /**
     * View types for the three levels. The constructor maps each one to a layout, and each item
     * must report one of these values as its item type, or convert draws nothing for it.
     */
    public static final int TYPE_LEVEL_0 = 0;
    public static final int TYPE_LEVEL_1 = 1;
    public static final int TYPE_USE_TYPE = 2;

    /**
     * Set only in onAttachedToRecyclerView. notifyDataSetChangedExceptMe skips its partial refresh
     * while this is still null.
     */
    private RecyclerView mRecyclerView;
    private final Activity mActivity;


    /**
     * Cache of use-type key to long name, filled lazily by getUseTypeKeyAndNameMap. It is not
     * refilled once it holds entries.
     */
    private final Map<String, String> mUseTypeMap = new HashMap<>();

    /**
     * The activity is kept for string lookups and as the host of the use-type popup.
     */
    public SellAdapter_MPU(FragmentActivity vehicleOrder)
    {
        super(null);

        mActivity = vehicleOrder;

        addItemType(TYPE_LEVEL_0, R.layout.new_work_sell_item_group);
        addItemType(TYPE_LEVEL_1, R.layout.sell_product_item_mpu);
        addItemType(TYPE_USE_TYPE, R.layout.vehicle_order_modify_list_usertype_item_mpu);
    }

    /**
     * Null sub-items mean nothing to do. Empty sub-items have no child rows to remove, so only the
     * flag is cleared. Otherwise the group is collapsed at its flat position without animation or
     * notification, so the caller must refresh.
     */
    public void collapseGroupEntity(SellGroupEntity_MPU groupEntity)
    {
        if(groupEntity.getSubItems() == null) { return; }
        if (groupEntity.getSubItems().isEmpty())
        {
            if(groupEntity.isExpanded())
            {
                groupEntity.setExpanded(false);
            }
            return;
        }

        int position = getParentPosition(groupEntity);
        // -1 means the group was not found in the data list, so there is no row to collapse.
        if (position == -1) { return; }
        collapse(position, false, false);
    }

    @Override
    protected void convert(BaseViewHolder holder, MultiItemEntity item)
    {
        // Any view type other than the three constants leaves the holder unbound.
        switch (holder.getItemViewType())
        {
            case TYPE_LEVEL_0:
                convertGroup(holder, item);
                break;
            case TYPE_LEVEL_1:
                convertProductDetail(holder, item);
                break;
            case TYPE_USE_TYPE:
                convertUseTypeDetail(holder, item);
                break;
        }
    }

    //region Convert-组级别
    private void convertGroup(BaseViewHolder holder, MultiItemEntity item)
    {
        // Assumes every level-0 item is a SellGroupEntity_MPU.
        SellGroupEntity_MPU groupEntity = (SellGroupEntity_MPU) item;
        holder.setText(R.id.tv_sell_title, groupEntity.getSubTitle());
        // The expand arrow appears only when the group actually has children to show.
        holder.setVisible(R.id.iv_groupshow, (groupEntity.getSubItems() != null) && !groupEntity.getSubItems().isEmpty());
        holder.setImageResource(R.id.iv_groupshow, groupEntity.isExpanded()
                ? R.drawable.ic_vehicle_order_usertype_in
                : R.drawable.ic_vehicle_order_usertype_out);
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read at click time rather than bind time, because rows above may
                // have been inserted or removed since this row was bound.
                int position = holder.getAdapterPosition();
                if (groupEntity.isExpanded())
                {
                    collapse(position, false, false);
                } else
                {
                    // expandAll expands the group and, recursively, its expandable sub-items, so
                    // products that were expanded before show their use-type rows again.
                    expandAll(position, false, false);
                    onGroupExpanded(groupEntity);
                }
                // collapse and expandAll ran with notify=false, so this single posted full refresh
                // redraws the rows and the arrow icon.
                notifyDataSetChangedSafety();
            }
        });
    }
    //endregion

    //region Convert-产品级别
    private void convertProductDetail(final BaseViewHolder holder, MultiItemEntity item)
    {
        // The product's group is found by walking up to the parent position. The cast assumes
        // products always sit under a SellGroupEntity_MPU.
        SellGroupEntity_MPU groupEntity = (SellGroupEntity_MPU) getItem(getParentPosition(item));
        final OrderDetailProductEntity_MPU detailEntity = (OrderDetailProductEntity_MPU) item;
        int adapterPosition = holder.getAdapterPosition();
        // The divider is hidden only for the row directly under its group. Example: with the group
        // at 3, a product at 4 hides its upline, while a product at 6 shows it.
        holder.setVisible(R.id.upline, adapterPosition != getParentPosition(item) + 1);

        convertProductDetail_StatusView(holder, detailEntity);

        holder.setText(R.id.tvProductName, TextUtils.valueOfNoNull(detailEntity.getSKUName()));
        holder.setOnClickListener(R.id.tvProductPromotion, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                MessageUtils.showOkMessageBox(mContext,
                        detailEntity.getSKUName(),
                        TextUtils.valueOfNoNull(detailEntity.getPromotionContent()));
            }
        });
        // The promotion label appears only in the sell group, and only when the promotion text is
        // not blank.
        if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle())
                && !TextUtils.isEmptyOrOnlyWhiteSpace(detailEntity.getPromotionContent()))
        {
            holder.setVisible(R.id.tvProductPromotion, true);
        } else
        {
            holder.setVisible(R.id.tvProductPromotion, false);
        }
        // There are always three fixed unit slots. The helpers hide the slots beyond the product's
        // unit count, and units past the third are never displayed.
        View[] unitViews = new View[]{holder.getView(R.id.layoutProductUnit0),holder.getView(R.id.layoutProductUnit1),holder.getView(R.id.layoutProductUnit2)};
        convertProductDetail_ProductInfo(unitViews, groupEntity, detailEntity);
        convertProductDetail_StockInfo(unitViews, detailEntity);
        View ivDelete = holder.getView(R.id.ivDelete);
        ivDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                convertProductDetail_onDeleteClick(groupEntity, detailEntity);
            }
        });

        //Vehicle order use type start===============================
        convertProductDetail_UseType(holder, groupEntity, detailEntity, adapterPosition);
        //Vehicle order use type end===============================
        convertProductDetail_ProductionDate(holder, detailEntity);
        // Tapping a product row toggles its use-type children with notify=true, so no extra
        // refresh is posted here, unlike the group click.
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int position = holder.getAdapterPosition();
                if (detailEntity.isExpanded())
                {
                    collapse(position, false, true);
                } else
                {
                    expandAll(position, false, true);
                }
            }
        });
    }

    /**
     * Fills the three unit slots. Sell groups show the suggested price with a per-unit suffix, and
     * other groups show the planned (owed) count and unit. Example: with two units, slots 0 and 1
     * are visible and slot 2 is GONE. The units list must be non-null.
     */
    private void convertProductDetail_ProductInfo(View[] unitViews, SellGroupEntity_MPU groupEntity, OrderDetailProductEntity_MPU detailEntity)
    {
        List<ProductUnit> units = detailEntity.getUnits();
        int length = unitViews.length;
        for (int i = 0; i < length; i++)
        {
            View view = unitViews[i];
            if (units.size() <= i)
            {
                view.setVisibility(View.GONE);
            } else
            {
                ProductUnit unit = units.get(i);
                view.setVisibility(View.VISIBLE);
                // The same subtitle test as the promotion label selects price mode versus
                // owed-count mode.
                if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle()))
                {
                    ((TextView) view.findViewById(R.id.txvPriceInfo)).setText(R.string.label_text_SuggestionPrice);
                    ((TextView) view.findViewById(R.id.txvPrice)).setText(NumberUtils.getPrice(TextUtils.valueOfNoNull(unit.getProductPrice())));
                    ((TextView) view.findViewById(R.id.txvUnit1)).setText(String.format("%s%s", mActivity.getString(R.string.text_yuan_slash), TextUtils.valueOfNoNull(unit.getProductUnit())));
                } else
                {
                    ((TextView) view.findViewById(R.id.txvPriceInfo)).setText(R.string.label_text_OweGoods);
                    ((TextView) view.findViewById(R.id.txvPrice)).setText(NumberUtils.getInt(unit.getProductPlanCount()));
                    ((TextView) view.findViewById(R.id.txvUnit1)).setText(TextUtils.valueOfNoNull(unit.getProductUnit()));
                }
            }
        }
    }

    /**
     * Binds the production-date field. It is visible only when the lessee configuration asks for
     * printed production dates.
     */
    private void convertProductDetail_ProductionDate(BaseViewHolder holder, final OrderDetailProductEntity_MPU detailEntity)
    {
        // A blank date is replaced with today's date in yyyy-MM-dd from the app's inner clock.
        // This mutates the entity during binding, so each bound product ends up with a date.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(detailEntity.getProductionDate()))
            detailEntity.setProductionDate(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()));
        holder.setVisible(R.id.viewProductionDate, CM01_LesseeCM.isPrintProductionDate());
        holder.setText(R.id.tvProductionDate, detailEntity.getProductionDate());
        holder.setOnClickListener(R.id.viewProductionDate, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>()
                {
                    @Override
                    public void onValueChanged(String oldValues, String newValues)
                    {
                        // A picked date is written to the entity and to this holder's text
                        // directly, with no adapter notification.
                        detailEntity.setProductionDate(newValues);
                        holder.setText(R.id.tvProductionDate, detailEntity.getProductionDate());
                    }

                    @Override
                    public void onValueNoChanged(String curValues)
                    {

                    }
                });
                // The picker starts at the stored date, or at today's date if the stored value is
                // empty.
                dateTimePickerDialog.setCurrentValue(TextUtils.isEmpty(detailEntity.getProductionDate())
                        ? DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar())
                        : detailEntity.getProductionDate());
                dateTimePickerDialog.setPickerType(DateTimePicker.PickerType.Date);
                dateTimePickerDialog.show();
                dateTimePickerDialog.setCancelBackground(R.drawable.btn_stroke_red, mContext.getResources().getColor(R.color.text_color_light_red));
                dateTimePickerDialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print, mContext.getResources().getColor(R.color.text_color_white));
            }
        });
    }

    /**
     * Maps stock status "01"–"04" to background drawable levels 1–4 plus a label. Any other code,
     * or null (which valueOfNoNull turns into text), hides the badge. The background drawable must
     * react to setLevel for the colours to change.
     */
    private void convertProductDetail_StatusView(BaseViewHolder holder, OrderDetailProductEntity_MPU detailEntity)
    {
        TextView tvProductStatus = holder.getView(R.id.tvProductStatus);
        // The badge is made visible first because a recycled view may have been hidden by an
        // earlier unknown status.
        tvProductStatus.setVisibility(View.VISIBLE);
        final int STATUS_OK = 1;//"01";
        final int STATUS_BAD = 2;//"02";
        final int STATUS_TEMPORARY = 3;//"03";
        final int STATUS_EXPIRED = 4;//"04";
        switch (TextUtils.valueOfNoNull(detailEntity.getStockStatus()))
        {
            case "01":
                tvProductStatus.getBackground().setLevel(STATUS_OK);
                tvProductStatus.setText("正常");
                break;
            case "02":
                tvProductStatus.getBackground().setLevel(STATUS_BAD);
                tvProductStatus.setText("破损");
                break;
            case "03":
                tvProductStatus.getBackground().setLevel(STATUS_TEMPORARY);
                tvProductStatus.setText("临期");
                break;
            case "04":
                tvProductStatus.getBackground().setLevel(STATUS_EXPIRED);
                tvProductStatus.setText("过期");
                break;
            default:
                tvProductStatus.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * For each visible slot, asks the stock singleton for the count keyed by SKU, stock status and
     * the unit's product ID, then shows it with the unit name. This uses the same three-slot hide
     * rule as the product info.
     */
    private void convertProductDetail_StockInfo(View[] unitViews, OrderDetailProductEntity_MPU detailEntity)
    {
        List<ProductUnit> units = detailEntity.getUnits();
        int length = unitViews.length;
        for (int i = 0; i < length; i++)
        {
            View view = unitViews[i];
            if (units.size() <= i)
            {
                view.setVisibility(View.GONE);
            } else
            {
                ProductUnit unit = units.get(i);
                view.setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.txvCount))
                        .setText(NumberUtils.getInt(Integer.valueOf(StockOperationPresentation_MPU.getInstance().getCount(detailEntity.getSKU(),
                                detailEntity.getStockStatus(),
                                unit.getProductID()))));
                ((TextView) view.findViewById(R.id.txvUnit2)).setText(TextUtils.valueOfNoNull(unit.getProductUnit()));
            }
        }
    }

    /**
     * The edit icon is shown only in the sell group. INVISIBLE keeps its layout space, so rows
     * stay aligned.
     */
    private void convertProductDetail_UseType(BaseViewHolder holder, SellGroupEntity_MPU groupEntity, final OrderDetailProductEntity_MPU detailEntity, final int adapterPosition)
    {
        final ImageView ivModify = holder.getView(R.id.ivModify);
        ivModify.setVisibility(SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle()) ? View.VISIBLE : View.INVISIBLE);
        ivModify.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The popup receives every configured sell use type, with the ones this product
                // already has marked as checked.
                final VehicleOrderUseTypePopupWindow popupWindow = new VehicleOrderUseTypePopupWindow(view, mActivity, getHadUseTypeList(detailEntity));
                popupWindow.setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener()
                {
                    @Override
                    public void useTypeChange(CompoundButton buttonView, boolean isChecked)
                    {
                        // The popup is closed before the toggle is handled, so every change takes
                        // one popup session.
                        popupWindow.close();
                        // Each popup toggle carries its use-type key in its tag.
                        String key = (String) buttonView.getTag();
                        if (isChecked)
                        {
                            OrderUseTypeDetailProduct_MPU entity = OrderUseTypeDetailProduct_MPU.
                                    newInstance(key, getUseTypeKeyAndNameMap().get(key), detailEntity);
                            // A checked use type becomes a new child inserted at the head of the
                            // product's sub-items.
                            detailEntity.addSubItem(0, entity);

                            // If the product is expanded, the new child is not yet in the flat
                            // data list. Collapsing and re-expanding at the current position
                            // inserts it. A collapsed product shows the child on its next expand.
                            if (detailEntity.isExpanded())
                            {
                                int position = holder.getAdapterPosition();
                                collapse(position, false, false);
                                expandAll(position, false, false);
                            }
                            notifyDataSetChangedSafety();
                        } else
                        {
                            // Unchecking removes the matching use-type row and restores its stock.
                            deleteUseTypeDetail(detailEntity, key);
                        }
                    }
                });
            }
        });
    }


    /**
     * Handles the delete button. In the owe group the product must have exactly one use-type
     * child; otherwise the event is logged and ignored. Confirming only restores that child's
     * stock count, and the rows stay in place. In other groups, confirming removes the product and
     * its children.
     */
    private void convertProductDetail_onDeleteClick(SellGroupEntity_MPU groupEntity, final OrderDetailProductEntity_MPU detailEntity)
    {
        if (SellGroupEntity_MPU.GROUP_TAG_OWE.equals(groupEntity.getSubTitle()))
        {
            List<OrderUseTypeDetailProduct_MPU> details = detailEntity.getSubItems();
            if (details == null || details.size() != 1)//这种情况是不可能的
            {
                LogEx.e(TAG, "欠货组点击删除按钮时,理论上不会出现找不到UseTypeDetail的情况! size", details == null ? "[null]" : details.size());
                return;
            }
            final OrderUseTypeDetailProduct_MPU useTypeEntity = details.get(0);

            // A use type with no count has nothing to return, so a toast is shown and no dialog
            // opens.
            if (useTypeEntity.isHadNoCount())
            {
                ToastEx.show(mActivity.getString(R.string.label_NotReallyReturnCount));
                return;
            }

            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.label_warning_infomation)
                    .setMessage(String.format("%s ( %s ) %s",
                            mActivity.getString(R.string.label_IsDeleteGoodsMsg), detailEntity.getSKUName(),//产品名称
                            mActivity.getString(R.string.label_AlsoGoodCount))).
                    setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            useTypeEntity.restoreStockCount();
                            notifyDataSetChangedSafety();
                        }
                    })
                    .show();
        } else
        {
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.label_warning_infomation)
                    .setMessage(R.string.label_info_DeleteEnsure)
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Expanded use-type children are separate entries in the flat data
                            // list, so they are removed first to avoid orphan rows. The product's
                            // stock is restored only when it has children.
                            List<OrderUseTypeDetailProduct_MPU> subItems = detailEntity.getSubItems();
                            if (subItems != null && !subItems.isEmpty())
                            {
                                getData().removeAll(subItems);//连同子节点一起删除
                                detailEntity.restoreStockCount();
                            }

                            // The product is removed from both the flat list and its group. Then
                            // the subclass is told, before the posted refresh.
                            getData().remove(detailEntity);
                            groupEntity.removeSubItem(detailEntity);

                            onOrderDetailProductDeleted(detailEntity);
                            notifyDataSetChangedSafety();
                        }
                    })
                    .show();
        }
    }

    /**
     * 产品条目的删除按钮被点击时，抛出此事件
     */
    abstract protected void onOrderDetailProductDeleted(OrderDetailProductEntity_MPU detailEntity);
    //endregion

    //region Convert-使用情况级别
    private void convertUseTypeDetail(BaseViewHolder holder, MultiItemEntity item)
    {
        // Walks up two levels: use type to product, then product to group.
        OrderUseTypeDetailProduct_MPU useTypeEntity = (OrderUseTypeDetailProduct_MPU) item;
        OrderDetailProductEntity_MPU detailEntity = (OrderDetailProductEntity_MPU) getItem(getParentPosition(item));
        SellGroupEntity_MPU groupEntity = (SellGroupEntity_MPU) getItem(getParentPosition(detailEntity));

        // Hides the top line for the first child directly under its product, using the same rule
        // as the product upline.
        holder.setVisible(R.id.topLine, holder.getAdapterPosition() != getParentPosition(item) + 1);
        convertUseTypeDetail_UseType(holder, useTypeEntity, detailEntity, groupEntity);
        convertUseTypeDetail_Units(holder, useTypeEntity, groupEntity);
        convertUseTypeDetail_Remark(holder, useTypeEntity);
    }

    /**
     * Binds the remark field. The current watcher is kept in the view's tag so a recycled view can
     * drop the watcher that points at a previous row's entity.
     */
    private void convertUseTypeDetail_Remark(BaseViewHolder holder, final OrderUseTypeDetailProduct_MPU useTypeEntity)
    {
        TextView remarkView = holder.getView(R.id.etRemark);
        TextWatcher ProductMemoWatcher = (TextWatcher) remarkView.getTag();
        if (ProductMemoWatcher != null)//此处必须要移除这个Tag，需要注意一下
        {
            remarkView.removeTextChangedListener(ProductMemoWatcher);
        }
        // The text is set before the new watcher is attached. Otherwise binding would fire the old
        // row's watcher or write the bound text back as an edit.
        remarkView.setText(useTypeEntity.getRemark());
        ProductMemoWatcher = new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                useTypeEntity.setRemark(s.toString());
            }
        };
        remarkView.setTag(ProductMemoWatcher);
        remarkView.addTextChangedListener(ProductMemoWatcher);
    }

    /**
     * Binds one unit slot of a use-type row: price editor, count editor and the minus and plus
     * steppers.
     */
    private void convertUseTypeDetail_Unit(final BaseViewHolder holder, View view, final SellGroupEntity_MPU groupEntity, final OrderUseTypeDetailProduct_MPU useTypeEntity, final ProductUnit unit)
    {
        //编辑产品的某个基本单位的计量
        ((TextView) view.findViewById(R.id.txvUnit)).setText(String.format("%s:", TextUtils.valueOfNoNull(unit.getProductUnit())));
        // The price limit applies only when both bounds are non-blank and the use type accepts a
        // valid price. Bounds that fail to parse become 0.0.
        boolean enablePriceLimit = !TextUtils.isEmptyOrOnlyWhiteSpace(unit.getMaxPrice())
                && !TextUtils.isEmptyOrOnlyWhiteSpace(unit.getMinPrice());
        PriceEditView edtPrice = view.findViewById(R.id.edtPrice);
        edtPrice.setEnablePriceLimit(enablePriceLimit
                && C042.isHadValidPrice(useTypeEntity.getUseTypeKey()));
        edtPrice.setMaxPrice(Utils.obj2double(unit.getMaxPrice(), 0.0));
        edtPrice.setMinPrice(Utils.obj2double(unit.getMinPrice(), 0.0));
        edtPrice.setProductName(unit.getProductName());
        edtPrice.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener()
        {
            @Override
            public void onPriceChanged(double price)
            {
                // Stores the new price formatted and refreshes every row except this one, so the
                // edited field keeps focus and cursor.
                unit.setProductPrice(NumberUtils.getPrice(price));
                notifyDataSetChangedExceptMe(holder.getAdapterPosition());
            }
        });
        // Only use types that accept a valid price get an editable price field.
        // setPriceTextNoNotify avoids firing the price listener during binding.
        if (C042.isHadValidPrice(useTypeEntity.getUseTypeKey()))
        {
            edtPrice.setEnabled(true);
            edtPrice.setPriceTextNoNotify(NumberUtils.getPrice(TextUtils.valueOfNoNull(unit.getProductPrice())));
        } else
        {
            edtPrice.setPriceTextNoNotify("0");//不是积分、公关、等类型，则使用情况下的价格不可输入，直接设置为0，但不更新汇总的价格，保持原有的价格，方便以后用来显示。
            edtPrice.setEnabled(false);
        }

        //数量
        EditTextEx2 edtCount = view.findViewById(R.id.edtCount);
        // The tag carries a key built from the use-type entity (its product ID, status and use
        // type, judging by the helper's name).
        edtCount.setTag(OrderUseTypeDetailProduct_MPU.getPidStatusUseTypeAsKey(useTypeEntity));
        // All watchers are cleared before setText, so a recycled field's watcher from another row
        // cannot fire and binding does not trigger a stock check. A fresh watcher is added
        // afterwards.
        edtCount.clearAllTextChangedListener();
        edtCount.setText(NumberUtils.getInt(TextUtils.valueOfNoNull(unit.getProductCount())));
        edtCount.addTextChangedListener(convertUseTypeDetail_getCountTextWatcher(holder, groupEntity, useTypeEntity, unit, edtCount));

        edtCount.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                // On gaining focus, text that parses to 0 (or fails to parse) is cleared so typing
                // replaces it. Clearing fires the count watcher with 0, which matches the old
                // value.
                if (!hasFocus) return;
                EditTextEx2 editText = (EditTextEx2) view;
                String text = editText.getText().toString().trim();
                int count = Utils.obj2int(text, 0);
                if (count == 0)
                    editText.setText("");
            }
        });

        View btnMinus = view.findViewById(R.id.btnMinus);
        btnMinus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The keyboard is hidden and focus cleared from the row before stepping the count.
                SoftKeyboardUtils.hideAndClearFocus(mContext, holder.getConvertView());
                int count = Utils.obj2int(edtCount, 0);
                // The count never goes below 0. Changing the text fires the count watcher, which
                // performs the stock check.
                if (count > 0)
                {
                    edtCount.setText(String.valueOf(count - 1));
                    edtCount.setSelection(edtCount.getText().toString().length());
                }
            }
        });

        View btnAdd = view.findViewById(R.id.btnPlus);
        btnAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SoftKeyboardUtils.hideAndClearFocus(mContext, holder.getConvertView());
                // There is no upper bound here. The count watcher's stock check, and for owed
                // goods the planned count, reject excess values by reverting the text.
                edtCount.setText(String.valueOf(Utils.obj2int(edtCount, 0) + 1));
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });
    }

    /**
     * Builds the count watcher. Sell-group counts go straight to the stock check. Owed counts must
     * not exceed the planned count. Example: with plan 5, typing 7 reverts to the stored count and
     * shows a toast, while typing 4 goes on to the stock check.
     */
    @NonNull
    private TextWatcher convertUseTypeDetail_getCountTextWatcher(final BaseViewHolder holder, final SellGroupEntity_MPU groupEntity, final OrderUseTypeDetailProduct_MPU useTypeEntity, final ProductUnit unit, final EditTextEx2 edtCount)
    {
        return new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {

                int count = Utils.obj2int(s.toString(), 0);
                if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle()))
                {
                    //只有 “正常”领用的“可用库存“才需要校验库存
                    checkProductStock(count);
                } else
                {
                    if (Utils.obj2int(unit.getProductPlanCount(), 0) >= count)//为欠货时,判断计划量是否少于当前量
                    {
                        checkProductStock(count);
                    } else
                    {
                        // The watcher detaches itself before writing the reverted text, so the
                        // revert does not re-enter afterTextChanged, and then re-attaches itself.
                        edtCount.clearAllTextChangedListener();
                        edtCount.setText(unit.getProductCount());//计划值不能改变
                        edtCount.setSelection(edtCount.getText().toString().length());
                        edtCount.addTextChangedListener(this);
                        ToastEx.show(mActivity.getString(R.string.label_info_ExceedGuantityGoods));
                    }
                }
            }

            // changeUseCount receives the old stored count and the new one, and either accepts or
            // rejects the change. Example: stored 2, typed 3, accepted → the unit stores "3";
            // rejected → the text reverts to "2" with a toast.
            private void checkProductStock(int count)
            {
                if (StockOperationPresentation_MPU.getInstance().changeUseCount(useTypeEntity.getSKU(),
                        useTypeEntity.getStockStatus(),
                        unit.getProductID(),
                        unit.getProductCountAsInt(),
                        count))
                {
                    unit.setProductCount(String.valueOf(count));
                } else
                {
                    edtCount.clearAllTextChangedListener();
                    edtCount.setText(unit.getProductCount());
                    edtCount.setSelection(edtCount.getText().toString().length());
                    edtCount.addTextChangedListener(this);
                    ToastEx.show(mActivity.getString(R.string.label_InputOweGoodCountMore));
                }
                // After accepting or rejecting, the other rows are refreshed so product rows show
                // the updated stock. This row is skipped to keep focus.
                notifyDataSetChangedExceptMe(holder.getAdapterPosition());
            }
        };
    }

    /**
     * Binds up to three unit slots of a use-type row. Each slot is bound before it is made
     * visible, and slots beyond the unit count are hidden.
     */
    private void convertUseTypeDetail_Units(BaseViewHolder holder, final OrderUseTypeDetailProduct_MPU useTypeEntity, final SellGroupEntity_MPU groupEntity)
    {
        View[] unitViews = new View[]{holder.getView(R.id.layoutProductUnit0),holder.getView(R.id.layoutProductUnit1),holder.getView(R.id.layoutProductUnit2)};
        int length = unitViews.length;
        for (int i = 0; i < length; i++)
        {
            View view = unitViews[i];
            if (useTypeEntity.getUnits().size() <= i)
            {
                view.setVisibility(View.GONE);
            } else
            {
                // The cast suggests getUnits returns an untyped list here.
                final ProductUnit unit = (ProductUnit) useTypeEntity.getUnits().get(i);
                convertUseTypeDetail_Unit(holder, view, groupEntity, useTypeEntity, unit);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Styles the label by use-type key. The listener is cleared first because a recycled view may
     * carry one from a sell-group row. Only the sell group gets tap-to-delete with confirmation.
     */
    private void convertUseTypeDetail_UseType(BaseViewHolder holder, final OrderUseTypeDetailProduct_MPU useTypeEntity, final OrderDetailProductEntity_MPU detailEntity, final SellGroupEntity_MPU groupEntity)
    {
        TextView tvUseType = holder.getView(R.id.tvUseType);
        C042.setTextViewStyleByUseTypeKey(mContext, tvUseType, useTypeEntity.getUseTypeKey());
        tvUseType.setOnClickListener(null);
        if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle()))
        {
            tvUseType.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.label_warning_infomation)
                            .setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    deleteUseTypeDetail(detailEntity, useTypeEntity.getUseTypeKey());
                                }
                            })
                            .show();
                }
            });
        }
    }
    //endregion

    //region 函数列表
    private void deleteUseTypeDetail(OrderDetailProductEntity_MPU detailEntity, String key)
    {
        // Removes only the first sub-item whose key matches. android.text.TextUtils.equals treats
        // two nulls as equal. Its stock is restored before it leaves both the product's sub-items
        // and the flat list, and the loop stops right after the lists may have changed.
        List<OrderUseTypeDetailProduct_MPU> useTypeEntities = detailEntity.getSubItems();
        if (useTypeEntities != null && useTypeEntities.size() > 0)
        {
            for (OrderUseTypeDetailProduct_MPU useEntity : useTypeEntities)
            {
                if (android.text.TextUtils.equals(key, useEntity.getUseTypeKey()))
                {
                    useEntity.restoreStockCount();
                    detailEntity.removeSubItem(useEntity);
                    getData().remove(useEntity);
                    notifyDataSetChangedSafety();
                    break;
                }
            }
        }
    }

    /**
     * Builds one popup entry per configured sell use type, checked when the product already has a
     * sub-item with that key. Entry order follows HashMap iteration. The product's sub-item list
     * must be non-null.
     */
    private List<UseTypeEntity> getHadUseTypeList(OrderDetailProductEntity_MPU detailEntity)
    {
        List<OrderUseTypeDetailProduct_MPU> useDetails = detailEntity.getSubItems();
        List<String> useTypeKeys = new ArrayList<>(useDetails.size());
        for (OrderUseTypeDetailProduct_MPU d : useDetails)
        {
            useTypeKeys.add(d.getUseTypeKey());
        }
        List<UseTypeEntity> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : getUseTypeKeyAndNameMap().entrySet())
        {
            UseTypeEntity useTypeEntity = new UseTypeEntity();
            useTypeEntity.setChecked(useTypeKeys.contains(entry.getKey()));
            useTypeEntity.setUseType(entry.getValue());
            useTypeEntity.setUseTypeKey(entry.getKey());
            list.add(useTypeEntity);
        }
        return list;
    }

    /**
     * Filled on first use from the lessee's sell use-type keys, each mapped to its long name. If
     * that key list is empty, the map stays empty and the lookup repeats on every call.
     */
    private Map<String, String> getUseTypeKeyAndNameMap()
    {
        if (mUseTypeMap.isEmpty())
        {
            //销售.
            for (String key : CM01_LesseeCM.getUseTypeKeyList4Sell())
            {
                mUseTypeMap.put(key, C042.getUseTypeLongName(key));
            }
        }
        return mUseTypeMap;
    }
    //endregion

    //region 优化事件
    protected  void notifyDataSetChangedExceptMe(final int meIndex)
    {
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mRecyclerView != null  && meIndex != -1)
                {
                    notifyItemRangeChanged(0, meIndex);

                    notifyItemRangeChanged(meIndex  + 1, getItemCount() - (meIndex+1));
                }
            }
        });
    }

    /**
     * Defers notifyDataSetChanged out of the current click or text callback, so it does not run
     * while RecyclerView is computing a layout or scrolling, when a direct call is rejected.
     */
    protected void notifyDataSetChangedSafety()
    {
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                notifyDataSetChanged();
            }
        });
    }
    //endregion

    /**
     * 条目组展开时抛出此事件
     *
     * @param groupEntity 组对象
     */
    protected abstract void onGroupExpanded(SellGroupEntity_MPU groupEntity);

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        // The view is stored before the base adapter runs its own attach logic.
        mRecyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }
}
