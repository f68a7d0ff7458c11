/*
 * Shows one list row per product entry for a stock-take and lets the user enter counted quantities
 * for the small unit and, when a big pack exists, for the big unit too. Each row is keyed by
 * product ID joined with stock status, and that key finds the entry in the map handed in by the
 * caller. Typed counts, button steps, initial field values and delete requests all use that map
 * entry rather than the row's item. Each count change recomputes the row's stock-minus-counted
 * difference and signals the total-info listener through one shared DebounceHelper. refresh sorts
 * the backing list by the configured sort key before redrawing.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

//存储盘点列表Adapter
public class TakeStockListAdapter extends BaseAdapterEx3<VehicleProductDetailEntity> {
    /**
     * Set through setOnProductDeleteListener; while it is null, confirming a delete does nothing.
     */
    private OnProductDeleteListener mOnProductDeleteListener;
    /**
     * The caller's own map, kept by reference, so counts typed or stepped here are written into
     * its entries and the caller reads the result from it. Keys are product ID plus stock status,
     * so ID "P7" with status "B" gives "P7B". Every bound item must have an entry, or the lookups
     * in convertView throw.
     */
    private final Map<String,VehicleProductDetailEntity> mSelectedSkuStatusAndDetailEntityMap;
    /**
     * Records the watcher currently attached to each count field, so that when a recycled row is
     * bound to another item the old watcher can be detached before the new one is added.
     */
    private final Map<EditText, TextWatcher> mCountWatchers = new HashMap<>();

    /**
     * Rows are inflated from unload_list_item; originaItems is the list that is shown and that
     * refresh sorts.
     */
    public TakeStockListAdapter(Context context, List<VehicleProductDetailEntity> originaItems, Map<String,VehicleProductDetailEntity> skuAndDetailEntityMap) {
        super(context, R.layout.unload_list_item, originaItems);
        mSelectedSkuStatusAndDetailEntityMap = skuAndDetailEntityMap;
    }


    /**
     * The same holder views are reused across items, so every visibility, text, watcher and click
     * listener is set again on each call instead of relying on what the previous binding left.
     */
    @Override
    public void convertView(ViewHolder holder, final VehicleProductDetailEntity item) {
        //进行UI显示
        LinearLayout llOther = holder.getView(R.id.llOther);
        LinearLayout llSmall = holder.getView(R.id.llsmall);
        LinearLayout llBig = holder.getView(R.id.llbig);

        ((TextView)holder.getView(R.id.tv_samll_danjia)).setText(R.string.label_ChaYiCount2);
        ((TextView)holder.getView(R.id.tv_big_danjia)).setText(R.string.label_ChaYiCount2);
        ((TextView)holder.getView(R.id.txvKucun)).setText(R.string.label_sell_stock_count_only);
        ((TextView)holder.getView(R.id.llSmallStockStr)).setText(R.string.label_sell_stock_count_only);

        // Resource items use the separate "other" block and hide the big and small blocks, so only
        // one set of count fields is visible in a row.
        if(item.isResource()) {
            llBig.setVisibility(View.GONE);
            llSmall.setVisibility(View.GONE);
            llOther.setVisibility(View.VISIBLE);
        }
        else {
            llBig.setVisibility(View.VISIBLE);
            llSmall.setVisibility(View.VISIBLE);
            llOther.setVisibility(View.GONE);
        }
        ((TextView) holder.getView(R.id.tvProductName)).setText(TextUtils.valueOfNoNull(item.getProductName()));


        EditText edt_big_count;
        EditText edt_small_count;
            View btnSmallCountMinus;
            View btnSmallCountAdd;

            View btnBigCountMinus;
            View btnBigCountPlus;

        // The rest of the method works on whichever set is picked here, so the watchers and
        // buttons below act on the visible fields.
        if (!item.isResource()) {

            edt_big_count = holder.getView(R.id.edt_big_count);
            edt_small_count = holder.getView(R.id.edt_small_count);
            btnBigCountMinus = holder.getView(R.id.btn_big_count_minus);
            btnBigCountPlus = holder.getView(R.id.btn_big_count_plus);
            btnSmallCountAdd = holder.getView(R.id.btn_small_count_plus);
            btnSmallCountMinus = holder.getView(R.id.btn_small_count_minus);
        }else {
            edt_big_count = holder.getView(R.id.edt_other_big_count);
            edt_small_count = holder.getView(R.id.edt_other_small_count);
            btnBigCountMinus = holder.getView(R.id.btn_other_big_count_minus);
            btnBigCountPlus = holder.getView(R.id.btn_other_big_count_plus);
            btnSmallCountAdd = holder.getView(R.id.btn_other_small_count_plus);
            btnSmallCountMinus = holder.getView(R.id.btn_other_small_count_minus);
        }

        StockStatusEnum.initTextView((TextView) holder.getView(R.id.tvProductStatus), item.getStockSatus());

        // Without a big pack the big-count parts are removed with GONE. With one they are shown,
        // and the small stock label is made INVISIBLE, which keeps its space in the layout. llbig
        // is shown only for non-resource items, matching the block choice above.
        if (item.getBigPackEntity() == null) {
            holder.getView(R.id.llSmallStockStr).setVisibility(View.VISIBLE);
            holder.getView(R.id.llbig).setVisibility(View.GONE);
            holder.getView(R.id.ll_other_bigcount).setVisibility(View.GONE);
            holder.getView(R.id.tvOtherFill).setVisibility(View.VISIBLE);
            holder.getView(R.id.llbigStock).setVisibility(View.GONE);
        } else {
            holder.getView(R.id.ll_other_bigcount).setVisibility(View.VISIBLE);
            holder.getView(R.id.tvOtherFill).setVisibility(View.GONE);
            holder.getView(R.id.llbigStock).setVisibility(View.VISIBLE);
            if (!item.isResource()){
                holder.getView(R.id.llbig).setVisibility(View.VISIBLE);
            }

            ((TextView) holder.getView(R.id.tvBigCount)).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(item.getBigPackEntity().getProductStockCount())));
            ((TextView) holder.getView(R.id.tvBigUnit)).setText(TextUtils.valueOfNoNull(item.getBigPackEntity().getProductUnit()));

            // Difference is stock minus counted, with missing or non-numeric values read as 0.
            // Stock 12 and counted 9 gives 3, shown in black; counted 12 gives 0 and counted 15
            // gives -3, both red, since only a positive value is black.
            int bigCount = Utils.obj2int(item.getBigPackEntity().getProductStockCount(),0) - Utils.obj2int(item.getBigPackEntity().getFactLoadCount(),0);
            TextView edt_big_price = holder.getView(R.id.edt_big_price);
            if (bigCount > 0){
                edt_big_price.setTextColor(Color.parseColor("#000000"));
            } else {
                edt_big_price.setTextColor(Color.parseColor("#ff4e4e"));
            }
            edt_big_price.setText("" + bigCount);
            ((TextView) holder.getView(R.id.tv_big_yuan)).setText(TextUtils.valueOfNoNull(item.getBigPackEntity().getProductUnit()));
            ((TextView) holder.getView(R.id.tv_big_unit)).setText(TextUtils.valueOfNoNull(item.getBigPackEntity().getProductUnit()));
            ((TextView) holder.getView(R.id.tv_other_big_unit)).setText(TextUtils.valueOfNoNull(item.getBigPackEntity().getProductUnit()));
            holder.getView(R.id.llSmallStockStr).setVisibility(View.INVISIBLE);

            // The tag records which item the field is currently bound to; the watcher compares it
            // on every change.
            edt_big_count.setTag(item.getProductID() + item.getStockSatus());

            final EditText edtBigCount = edt_big_count;
            // The watcher from the previous binding of a reused view is removed first. The tag
            // check lets only the one for the currently bound item write to the map.
            edt_big_count.removeTextChangedListener(mCountWatchers.remove(edt_big_count));
            final TextWatcher bigWatcher = new DebounceHelper.TextWatcherEx() {
                @Override
                public void afterTextChangedEx(Editable s) {
                    final String count = s.toString();
                    String tag = edtBigCount.getTag().toString();
                    // Writes only while the field is still tagged for this item; otherwise a
                    // recycled field could store the typed count into another product's entry.
                    if (tag.equals(item.getProductID() + item.getStockSatus())) {
                        VehicleProductDetailEntity temp = mSelectedSkuStatusAndDetailEntityMap.get(tag);
                        temp.getBigPackEntity().setFactLoadCount(NumberUtils.getInt(count));
                        // Uses the same colour rule as at bind time, so the shown difference keeps
                        // updating as the user types.
                        int difference = Utils.obj2int(item.getBigPackEntity().getProductStockCount(), 0) - Utils.obj2int(item.getBigPackEntity().getFactLoadCount(), 0);
                        TextView edt_big_price = holder.getView(R.id.edt_big_price);
                        if (difference > 0) {
                            edt_big_price.setTextColor(Color.parseColor("#000000"));

                        } else {
                            edt_big_price.setTextColor(Color.parseColor("#ff4e4e"));
                        }
                        edt_big_price.setText("" + difference);
                    }
                    // Runs whether or not the tag matched, so any change in a count field reaches
                    // the total-info listener.
                    invokeTotalInfoChanged();
                }
            };
            // The watcher is attached before the field is filled in below, and it is recorded so
            // the next binding of this view can detach it.
            edt_big_count.addTextChangedListener(bigWatcher);
            mCountWatchers.put(edt_big_count, bigWatcher);
            // Fills the field from the map entry, not from item, so an earlier edit for this key
            // reappears when the row is bound again.
            edt_big_count.setText(NumberUtils.getInt(mSelectedSkuStatusAndDetailEntityMap.get(item.getProductID()+item.getStockSatus()).getBigPackEntity().getFactLoadCount()));
        }

        ((TextView) holder.getView(R.id.tvSmallCount)).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(item.getProductStockCount())));
        ((TextView) holder.getView(R.id.tvSmallUnit)).setText(TextUtils.valueOfNoNull(item.getProductUnit()));


        // Same stock-minus-counted rule and colours as the big unit, using the entry's own counts.
        int difference = Utils.obj2int(item.getProductStockCount(),0) - Utils.obj2int(item.getFactLoadCount(),0);
        TextView edt_small_price = holder.getView(R.id.edt_small_price);
        if (difference > 0){
            edt_small_price.setTextColor(Color.parseColor("#000000"));

        } else {
            edt_small_price.setTextColor(Color.parseColor("#ff4e4e"));

        }
        edt_small_price.setText("" + difference);
        ((TextView) holder.getView(R.id.tv_small_yuan)).setText(TextUtils.valueOfNoNull(item.getProductUnit()));
        ((TextView) holder.getView(R.id.tv_small_unit)).setText(TextUtils.valueOfNoNull(item.getProductUnit()));
        ((TextView) holder.getView(R.id.tv_other_small_unit)).setText(TextUtils.valueOfNoNull(item.getProductUnit()));

        // Same tag rule as the big count; the previous watcher on a reused view is removed first.
        edt_small_count.setTag(item.getProductID() + item.getStockSatus());
        final EditText edtSmallCount = edt_small_count;
        edt_small_count.removeTextChangedListener(mCountWatchers.remove(edt_small_count));
        final TextWatcher smallWatcher = new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                final String count = s.toString();
                String tag = edtSmallCount.getTag().toString();
                if (tag.equals(item.getProductID() + item.getStockSatus())) {
                    VehicleProductDetailEntity temp = mSelectedSkuStatusAndDetailEntityMap.get(tag);
                    // Small-unit counts are stored on the entry itself, while big-unit counts go
                    // to its big pack entity.
                    temp.setFactLoadCount(NumberUtils.getInt(count));
                    int difference = Utils.obj2int(item.getProductStockCount(), 0) - Utils.obj2int(item.getFactLoadCount(), 0);
                    TextView edt_small_price = holder.getView(R.id.edt_small_price);
                    if (difference > 0) {
                        edt_small_price.setTextColor(Color.parseColor("#000000"));

                    } else {
                        edt_small_price.setTextColor(Color.parseColor("#ff4e4e"));

                    }
                    edt_small_price.setText("" + difference);
                }
                invokeTotalInfoChanged();
            }
        };
        edt_small_count.addTextChangedListener(smallWatcher);
        mCountWatchers.put(edt_small_count, smallWatcher);
        // Precondition: the map must hold this item's key, or get returns null and this line
        // throws.
        edt_small_count.setText(NumberUtils.getInt(mSelectedSkuStatusAndDetailEntityMap.get(item.getProductID() + item.getStockSatus()).getFactLoadCount()));

        // Deletion asks for confirmation first. On OK the listener receives the map entry for this
        // item's key, not the bound item.
        holder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mContext)
                        .setTitle(item.getProductName())
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                if(mOnProductDeleteListener != null) {
                                    mOnProductDeleteListener.onProductDelete(mSelectedSkuStatusAndDetailEntityMap.get(item.getProductID()+item.getStockSatus()));
                                }
                            }
                        })
                        .show();
            }
        });

        // Final copy so that the click handlers below capture the field chosen for this row.
        final EditText edt_big_count1 = edt_big_count;
        btnBigCountMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edt_big_count1.requestFocus();
                // Decrements only while the parsed count is above 0; empty or non-numeric text
                // reads as 0 and shows the not-below-zero toast instead. For example, "3" becomes
                // "2", while "0" stays unchanged and shows the toast.
                if (Utils.obj2int(edt_big_count1.getText().toString(), 0) > 0) {
                    String newCount = MathUtils.subtract(NumberUtils.getInt(edt_big_count1.getText().toString()), "1");
                    edt_big_count1.setText(newCount);
                    // Puts the cursor after the last digit of the new value.
                    edt_big_count1.setSelection(edt_big_count1.getText().toString().length());
                    // Stores the new count in the map entry directly, in addition to the text
                    // change above.
                    mSelectedSkuStatusAndDetailEntityMap.get(item.getProductID()+TextUtils.valueOfNoNull(item.getStockSatus())).getBigPackEntity().setFactLoadCount(NumberUtils.getInt(newCount));
                } else {
                    ToastEx.show(R.string.label_info_CountNotBelowZero);
                }
            }
        });
        btnBigCountPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edt_big_count1.requestFocus();
                // Increment has no upper bound, so "0" becomes "1" and "9" becomes "10".
                String newCount = MathUtils.add(NumberUtils.getInt(edt_big_count1.getText().toString()), "1");
                edt_big_count1.setText(newCount);
                edt_big_count1.setSelection(edt_big_count1.getText().toString().length());
                mSelectedSkuStatusAndDetailEntityMap.get(item.getProductID()+TextUtils.valueOfNoNull(item.getStockSatus())).getBigPackEntity().setFactLoadCount(NumberUtils.getInt(newCount));
            }
        });

        final EditText edt_small_count1 = edt_small_count;
        // The small-unit buttons follow the same rules as the big ones but store into the entry's
        // own count.
        btnSmallCountAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edt_small_count1.requestFocus();
                String newCount = MathUtils.add(NumberUtils.getInt(edt_small_count1.getText().toString()), "1");
                edt_small_count1.setText(newCount);
                edt_small_count1.setSelection(edt_small_count1.getText().toString().length());
                mSelectedSkuStatusAndDetailEntityMap.get(item.getProductID()+TextUtils.valueOfNoNull(item.getStockSatus())).setFactLoadCount(NumberUtils.getInt(newCount));
            }
        });
        btnSmallCountMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edt_small_count1.requestFocus();
                if (Utils.obj2int(edt_small_count1.getText().toString(), 0) > 0) {
                    String newCount = MathUtils.subtract(NumberUtils.getInt(edt_small_count1.getText().toString()), "1");
                    edt_small_count1.setText(newCount);
                    edt_small_count1.setSelection(edt_small_count1.getText().toString().length());
                    mSelectedSkuStatusAndDetailEntityMap.get(item.getProductID()+TextUtils.valueOfNoNull(item.getStockSatus())).setFactLoadCount(NumberUtils.getInt(newCount));
                } else {
                    ToastEx.show(R.string.label_info_CountNotBelowZero);
                }
            }
        });
    }

    /**
     * Called after counts change; while it is null, changes are not reported.
     */
    private Runnable mOnTotalInfoChangedListener;
    /**
     * Created on the first call of invokeTotalInfoChanged and reused after that.
     */
    private DebounceHelper mDebounceHelper4TotalInfoChanged;
    /**
     * Every count change goes through this one helper, built with 200 and this callback. The
     * callback reads the listener field when it runs, so whichever listener is set at that moment
     * is the one called.
     */
    private void invokeTotalInfoChanged(){
        if(mDebounceHelper4TotalInfoChanged == null){
            mDebounceHelper4TotalInfoChanged = new DebounceHelper(200,()->{
                Runnable onTotalInfoChangedListener = mOnTotalInfoChangedListener;
                if(onTotalInfoChangedListener != null){
                    onTotalInfoChangedListener.run();
                }
            });
        }
        mDebounceHelper4TotalInfoChanged.invoke();
    }

    /**
     * Sorts the backing list in place before the parent redraws, so rows appear in the configured
     * order.
     */
    @Override
    public void refresh() {
        if(getOriginaItems()!=null){
            sort(getOriginaItems());
        }
        super.refresh();
    }

    public void setOnProductDeleteListener(@Nullable OnProductDeleteListener onProductDeleteListener) {
        mOnProductDeleteListener = onProductDeleteListener;
    }

    public void setOnTotalInfoChangedListener(Runnable listener) {
        mOnTotalInfoChangedListener = listener;
    }

    /**
     * The entity passed is the one taken from the caller's map.
     */
    public interface OnProductDeleteListener {
        void onProductDelete(@NonNull final VehicleProductDetailEntity productEntity);
    }

    /**
     * Stock status keys from the database query, loaded on the first StockStatus comparison and
     * kept afterwards; their order is the order of the returned map's keySet.
     */
    private ArrayList<String> mStatusKeyList;
    protected void sort(@NonNull final List<VehicleProductDetailEntity> allSkuList){
        // The sort key is read from VSfaConfig on every comparison. Name sorts by comparator name
        // ignoring case; ProductBelongKey sorts by belong name, then by name; StockStatus sorts by
        // the status position in mStatusKeyList, then by name. Any other key returns 0 for every
        // pair, and Collections.sort is stable, so the list keeps its order.
        Collections.sort(allSkuList,(pointItem1, pointItem2) -> {
            switch (VSfaConfig.getSortTypeKey4TakeStock()) {
                case "Name":
                    return String.CASE_INSENSITIVE_ORDER.compare(pointItem1.getName4Comparator(),pointItem2.getName4Comparator());
                case "ProductBelongKey":
                    int result = String.CASE_INSENSITIVE_ORDER.compare(pointItem1.getProductBelongName(), pointItem2.getProductBelongName());
                    if (result != 0) {
                        return result;
                    }
                    return String.CASE_INSENSITIVE_ORDER.compare(pointItem1.getName4Comparator(),pointItem2.getName4Comparator());
                case "StockStatus":
                    if(mStatusKeyList==null){
                        mStatusKeyList = new ArrayList<>(DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys)).keySet());
                    }
                    // indexOf gives -1 for a status missing from the list, so such entries sort
                    // before all listed statuses; positions 2, -1 and 0 end up ordered -1, 0, 2.
                    result = Integer.compare(mStatusKeyList.indexOf(pointItem1.getStockSatus()), mStatusKeyList.indexOf(pointItem2.getStockSatus()));
                    if (result != 0) {
                        return result;
                    }
                    return String.CASE_INSENSITIVE_ORDER.compare(pointItem1.getName4Comparator(),pointItem2.getName4Comparator());
            }
            return 0;
        });
    }

}
