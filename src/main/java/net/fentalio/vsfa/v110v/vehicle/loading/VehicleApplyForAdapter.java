/*
 * Binds the product rows of a vehicle loading request to a list, showing each product's sell and
 * vehicle stock and one or two quantity steppers that write the entered load count straight back
 * into the row entity. getView picks a layout per row: rows flagged as resource show the apply
 * layout with requested counts, others the loading layout. Each row then calls setListener with
 * CODE_ALL for a big-plus-small pack pair or CODE_ONE for a single unit. Stock figures come from a
 * map keyed by product ID followed by stock status, and deleting a row is handed to the hosting
 * AbsBaseLoadingActivity after a yes/no dialog.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v003v.component.AmountView;
import net.fentalio.vsfa.v003v.component.TextViewEx;

public class VehicleApplyForAdapter extends BaseAdapter{

    /**
     * CODE_ALL wires two steppers, big pack then small pack; CODE_ONE wires only the first
     * stepper.
     */
    private final int CODE_ALL = 1;
    private final int CODE_ONE = 2;
    /**
     * Upper limit handed to every stepper through setGoods_storage.
     */
    private final int MAX_COUNT = 99999;

    /**
     * Replaced by the caller's list in the constructor, so changes the caller makes to that list
     * show up after refresh.
     */
    private List<VehicleProductDetailEntity> billProducts = new ArrayList<VehicleProductDetailEntity>();

    private Context mContext;
    /**
     * Keyed by product ID concatenated with stock status, e.g. "P1" + "02" gives "P102"; a missing
     * key just leaves that row without a stock figure.
     */
    private Map<String, ProductEntity> mProductIdAndEntityMap;

    public VehicleApplyForAdapter(Context context,List<VehicleProductDetailEntity> billProduct,Map<String, ProductEntity> map,boolean isResource) {
        this.mContext = context;
        this.billProducts = billProduct;
        this.mProductIdAndEntityMap = map;
        // Marking every row as resource switches each one to the apply layout in getView and to
        // the defaulting branch of setListener.
        if (isResource)
        {
            for (VehicleProductDetailEntity entity:billProduct)
            {
                entity.setResource(true);
            }
        }
    }

    /**
     * Looks up every child view once per inflated row; getView reuses the holder through the view
     * tag.
     */
    private ViewHolder buildHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.ivDelete = (ImageView) view.findViewById(R.id.ivDelete);
        holder.linear_big_count = (LinearLayout) view.findViewById(R.id.linear_big_count);
        holder.linear_small_count = (LinearLayout) view.findViewById(R.id.linear_small_count);
        holder.linear_big_count_apply = (LinearLayout) view.findViewById(R.id.linear_big_count_apply);
        holder.linear_small_count_apply = (LinearLayout) view.findViewById(R.id.linear_small_count_apply);
        holder.linear_loading_apply = (LinearLayout) view.findViewById(R.id.linear_loading_apply);
        holder.linear_loading = (LinearLayout) view.findViewById(R.id.linear_loading);
        holder.tv_big_unit = (TextViewEx) view.findViewById(R.id.tv_big_unit);
        holder.tv_small_unit = (TextViewEx) view.findViewById(R.id.tv_small_unit);
        holder.tv_big_unit_apply = (TextViewEx) view.findViewById(R.id.tv_big_unit_apply);
        holder.tv_small_unit_apply = (TextViewEx) view.findViewById(R.id.tv_small_unit_apply);
        holder.mAmountView = (AmountView) view.findViewById(R.id.amountview_productNum);
        holder.mAmountView2 = (AmountView) view.findViewById(R.id.amountview_productNum2);
        holder.mAmountView_apply = (AmountView) view.findViewById(R.id.amountview_productNum_apply);
        holder.mAmountView_apply2 = (AmountView) view.findViewById(R.id.amountview_productNum_apply2);
        holder.txvProductName = (TextViewEx) view.findViewById(R.id.txvProductName);
        holder.txvApplyCount = (TextViewEx) view.findViewById(R.id.txvApplyCount);
        holder.txvStockCount = (TextViewEx) view.findViewById(R.id.txvStockCount);
        holder.txvVehicleStockCount = (TextViewEx) view.findViewById(R.id.txvVehicleStockCount);
        holder.txvApplyCount1 = (TextViewEx) view.findViewById(R.id.txvApplyCount1);
        return holder;
    }

    private class ViewHolder {
        ImageView ivDelete;
        LinearLayout linear_big_count;
        LinearLayout linear_small_count;
        LinearLayout linear_big_count_apply;
        LinearLayout linear_small_count_apply;
        LinearLayout linear_loading_apply;
        LinearLayout linear_loading;
        TextViewEx tv_big_unit;
        TextViewEx tv_small_unit;
        TextViewEx tv_big_unit_apply;
        TextViewEx tv_small_unit_apply;
        AmountView mAmountView;
        AmountView mAmountView2;
        AmountView mAmountView_apply;
        AmountView mAmountView_apply2;
        TextViewEx txvProductName;
        TextViewEx txvApplyCount;
        TextViewEx txvStockCount;
        TextViewEx txvVehicleStockCount;
        TextViewEx txvApplyCount1;
    }

    @Override
    public int getCount() {
        return billProducts.size();
    }

    @Override
    public Object getItem(int position) {
        return billProducts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A fresh view is inflated and its holder stored as the tag only when no recycled view is
        // offered.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.vehicle_apply_group_item, null, false);
            holder = buildHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // A null stock status is concatenated as the text "null", so such rows only match a map
        // key built the same way.
        ProductEntity entity = mProductIdAndEntityMap.get(billProducts.get(position).getProductID() + billProducts.get(position).getStockSatus());

        ProductEntity bigEntity = null;
        if (billProducts.get(position).getBigPackEntity() != null) {
            // The big pack's stock is looked up under its own product ID but with the row's stock
            // status.
            bigEntity = mProductIdAndEntityMap.get(billProducts.get(position).getBigPackEntity().getProductID() + billProducts.get(position).getStockSatus());
        }


        StringBuilder sellCount = new StringBuilder();
        StringBuilder vehicleCount = new StringBuilder();
        // The big pack figure comes first and is followed by a space, e.g. "2Box 5Btl"; if neither
        // entity is found, both texts are empty after their labels.
        if (bigEntity != null)
        {
            sellCount.append( NumberFormatUtils.getInt(bigEntity.getCount())+ bigEntity.getProductUnit()).append(" ");
            vehicleCount.append(NumberFormatUtils.getInt(bigEntity.getVehicleCount())+ bigEntity.getProductUnit()).append(" ");
        }
        if (entity!=null)
        {
            sellCount.append(NumberFormatUtils.getInt(entity.getCount()) + entity.getProductUnit());
            vehicleCount.append(NumberFormatUtils.getInt(entity.getVehicleCount()) + entity.getProductUnit());
        }
        holder.txvStockCount.setText(String.format(mContext.getString(R.string.label_sell_stock_count), sellCount));
        holder.txvVehicleStockCount.setText(mContext.getString(R.string.label_VehicelStock) + vehicleCount);

        VehicleProductDetailEntity vehicleProductDetailEntity = billProducts.get(position).getBigPackEntity();
        // Resource rows show the requested counts as text beside the apply steppers and hide the
        // loading layout.
        if (billProducts.get(position).isResource()) {
            holder.linear_loading_apply.setVisibility(View.VISIBLE);
            holder.linear_loading.setVisibility(View.GONE);
            if (vehicleProductDetailEntity != null) {//有大包装

                // The first line shows the big pack's requested count in its unit, and the second
                // shows the row's own count in the small unit.
                holder.txvApplyCount.setText(mContext.getString(R.string.label_text_Application) + NumberFormatUtils.getInt(vehicleProductDetailEntity.getCount()) + vehicleProductDetailEntity.getProductUnit());
                holder.txvApplyCount1.setVisibility(View.VISIBLE);
                holder.txvApplyCount1.setText(mContext.getString(R.string.label_text_Application) + NumberFormatUtils.getInt(billProducts.get(position).getCount()) + billProducts.get(position).getProductUnit());
                setListener(holder, billProducts.get(position), CODE_ALL);
                holder.linear_small_count_apply.setVisibility(View.VISIBLE);
                holder.tv_big_unit_apply.setText(vehicleProductDetailEntity.getProductUnit());
                holder.tv_small_unit_apply.setText(billProducts.get(position).getProductUnit());
            } else {//无大包装
                holder.txvApplyCount.setText(mContext.getString(R.string.label_text_Application) + NumberFormatUtils.getInt(billProducts.get(position).getCount()) + billProducts.get(position).getProductUnit());
                holder.txvApplyCount1.setVisibility(View.GONE);
                setListener(holder, billProducts.get(position), CODE_ONE);
                holder.linear_small_count_apply.setVisibility(View.GONE);
                holder.tv_big_unit_apply.setText(billProducts.get(position).getProductUnit());
            }
        } else {
            holder.linear_loading.setVisibility(View.VISIBLE);
            holder.linear_loading_apply.setVisibility(View.GONE);
            // Both CODE_ALL calls below sit inside this check because setListener dereferences
            // getBigPackEntity for CODE_ALL without a null test.
            if (vehicleProductDetailEntity != null) {
                if (entity != null)//有小包装的库存
                {
                    // With no big pack stock entry, the row falls back to a single stepper
                    // labelled with the small unit.
                    if (bigEntity == null)//只有小包装库存
                    {
                        setListener(holder, billProducts.get(position), CODE_ONE);
                        // INVISIBLE, unlike GONE, keeps the hidden small stepper's space in the
                        // layout.
                        holder.linear_small_count.setVisibility(View.INVISIBLE);
                        holder.tv_big_unit.setText(billProducts.get(position).getProductUnit());
                    } else {
                        // The big pack is treated as out of stock only when getInt renders its
                        // count exactly as the string "0".
                        if ("0".equals(NumberFormatUtils.getInt(bigEntity.getCount())))//只有小包库存
                        {
                            setListener(holder, billProducts.get(position), CODE_ONE);
                            holder.linear_small_count.setVisibility(View.INVISIBLE);
                            holder.tv_big_unit.setText(billProducts.get(position).getProductUnit());
                        } else {
                            setListener(holder, billProducts.get(position), CODE_ALL);
                            holder.linear_small_count.setVisibility(View.VISIBLE);
                            holder.tv_big_unit.setText(vehicleProductDetailEntity.getProductUnit());
                            holder.tv_small_unit.setText(billProducts.get(position).getProductUnit());
                        }

                    }
                } else {
                    // When the small unit has no stock entry, the pair of steppers is still shown.
                    setListener(holder, billProducts.get(position), CODE_ALL);
                    holder.linear_small_count.setVisibility(View.VISIBLE);
                    holder.tv_big_unit.setText(vehicleProductDetailEntity.getProductUnit());
                    holder.tv_small_unit.setText(billProducts.get(position).getProductUnit());
                }
            } else {
                // With no big pack at all, one stepper is shown in the small unit.
                setListener(holder, billProducts.get(position), CODE_ONE);
                holder.linear_small_count.setVisibility(View.INVISIBLE);
                holder.tv_big_unit.setText(billProducts.get(position).getProductUnit());
            }
        }

        holder.txvProductName.setText(billProducts.get(position).getProductName());
        final TextView txvStatus = (TextView) view.findViewById(R.id.txvStatus);
        // Visibility is reset first because a recycled view may still be hidden by the default
        // branch from an earlier row.
        txvStatus.setVisibility(View.VISIBLE);
        // Status codes "01" to "04" pick levels 1 to 4 of the badge's background drawable, e.g.
        // "03" selects level 3; any other code hides the badge.
        switch (TextUtils.valueOfNoNull(billProducts.get(position).getStockSatus())) {
            case "01":
                txvStatus.getBackground().setLevel(1);
                break;
            case "02":
                txvStatus.getBackground().setLevel(2);
                break;
            case "03":
                txvStatus.getBackground().setLevel(3);
                break;
            case "04":
                txvStatus.getBackground().setLevel(4);
                break;
            default:
                txvStatus.setVisibility(View.GONE);
                break;
        }
        // The listener is replaced on every bind so a recycled view deletes the row it now shows;
        // the item at the final position is read again when Yes is pressed.
        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the Yes answer acts: the context is cast to AbsBaseLoadingActivity and the
                // product is passed to its deleteProduct, and the cast throws ClassCastException
                // if the adapter was built with any other context.
                MessageUtils.showQuestionMessageBox(mContext, R.string.info_ensure_delete, R.string.answer_no, null, R.string.answer_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((AbsBaseLoadingActivity) mContext).deleteProduct(billProducts.get(position));
                    }
                });
            }
        });
        return view;
    }

    public void refresh() {
        // A non-empty list refreshes rows in place; an empty or null list invalidates the data set
        // instead.
        if (billProducts != null && billProducts.size() > 0) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    /**
     * Wires the row's steppers so every change writes amount + "" back into FactLoadCount, e.g.
     * stepping to 4 stores "4". The loading steppers start from whatever FactLoadCount already
     * holds, while the apply steppers default it to the requested count.
     */
    private void setListener(ViewHolder holder, final VehicleProductDetailEntity entity, int code) {
        if (!entity.isResource())//如果不是资源
        {
            if (code == CODE_ALL) {
                // Clearing the listener before setGoods_storage means any change event during the
                // reset reaches no listener, so a recycled stepper cannot write into the entity of
                // the row it showed before.
                holder.mAmountView.setOnAmountChangeListener(null);
                holder.mAmountView.setGoods_storage(MAX_COUNT);
                holder.mAmountView.setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
                    @Override
                    public void onAmountChange(View view, int amount) {
                        // The first stepper writes into the big pack entity, and the second
                        // stepper writes into the row itself.
                        entity.getBigPackEntity().setFactLoadCount(amount + "");
                    }
                });
                // setText runs after the new listener is attached, so any event it raises only
                // writes this row's own value back into it.
                holder.mAmountView.setText(NumberFormatUtils.getInt(entity.getBigPackEntity().getFactLoadCount()));

                holder.mAmountView2.setOnAmountChangeListener(null);
                holder.mAmountView2.setGoods_storage(MAX_COUNT);
                holder.mAmountView2.setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
                    @Override
                    public void onAmountChange(View view, int amount) {
                        entity.setFactLoadCount(amount + "");
                    }
                });
                holder.mAmountView2.setText(NumberFormatUtils.getInt(entity.getFactLoadCount()));
            } else if (code == CODE_ONE) {
                // The single stepper uses the first AmountView and edits the row's own count,
                // whatever unit label getView gave it.
                holder.mAmountView.setOnAmountChangeListener(null);
                holder.mAmountView.setGoods_storage(MAX_COUNT);
                holder.mAmountView.setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
                    @Override
                    public void onAmountChange(View view, int amount) {
                        entity.setFactLoadCount(amount + "");
                    }
                });
                holder.mAmountView.setText(NumberFormatUtils.getInt(entity.getFactLoadCount()));
            }
        } else {
            if (code == CODE_ALL) {
                holder.mAmountView_apply.setOnAmountChangeListener(null);
                holder.mAmountView_apply.setGoods_storage(MAX_COUNT);
                // A still-null load count is seeded from the requested Count, e.g. a request of
                // "12" is copied so the stepper shows that request; a value already entered is
                // kept on rebind.
                if (entity.getBigPackEntity().getFactLoadCount() == null) {
                    entity.getBigPackEntity().setFactLoadCount(entity.getBigPackEntity().getCount());
                }
                if (entity.getFactLoadCount() == null) {
                    entity.setFactLoadCount(entity.getCount());
                }
                holder.mAmountView_apply.setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
                    @Override
                    public void onAmountChange(View view, int amount) {
                        entity.getBigPackEntity().setFactLoadCount(amount + "");
                    }
                });
                holder.mAmountView_apply.setText(NumberFormatUtils.getInt(entity.getBigPackEntity().getFactLoadCount()));

                holder.mAmountView_apply2.setOnAmountChangeListener(null);
                holder.mAmountView_apply2.setGoods_storage(MAX_COUNT);
                holder.mAmountView_apply2.setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
                    @Override
                    public void onAmountChange(View view, int amount) {
                        entity.setFactLoadCount(amount + "");
                    }
                });
                holder.mAmountView_apply2.setText(NumberFormatUtils.getInt(entity.getFactLoadCount()));
            } else if (code == CODE_ONE) {
                holder.mAmountView_apply.setOnAmountChangeListener(null);
                holder.mAmountView_apply.setGoods_storage(MAX_COUNT);
                // Applies the same seeding as above for the single apply stepper.
                if (entity.getFactLoadCount() == null) {
                    entity.setFactLoadCount(entity.getCount());
                }
                holder.mAmountView_apply.setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
                    @Override
                    public void onAmountChange(View view, int amount) {
                        entity.setFactLoadCount(amount + "");
                    }
                });
                holder.mAmountView_apply.setText(NumberFormatUtils.getInt(entity.getFactLoadCount()));
            }
        }
    }
}
