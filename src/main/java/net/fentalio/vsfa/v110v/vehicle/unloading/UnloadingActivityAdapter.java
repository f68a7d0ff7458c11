/*
 * Binds each unloading-bill line into a list row with big-pack and small-pack quantity editors.
 * The counts the user enters are kept in a map supplied by the caller rather than in the row item.
 * Each row picks one of two sets of editors and buttons by isResource(), tints a status badge by
 * stock status code, and hides the big-pack parts when the item has no big-pack entity. Typing,
 * the plus buttons and the minus buttons all write into the map entry keyed by product ID plus
 * stock status. A delete asks for confirmation and then passes that map entry to the registered
 * DeleteListListener, while the two sort methods reorder the backing list in place.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.TimestampComparator;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * 卸货单明细适配器。
 */
public class UnloadingActivityAdapter extends BaseAdapterEx3<VehicleProductDetailEntity> {
    private Map<String, String> mStockSatusMap = VSfaConfig.getStockSatusMap();
    /**
     * Kept for building the delete confirmation dialog and for looking up the toast text in the
     * big-pack minus handler.
     */
    private Context context;
    /**
     * The caller's own map, stored by reference: it holds the editable entity for each row under
     * productID + stockSatus, so "A100" and "02" give the key "A10002". Every bound item's key
     * must be present, because the lookups below dereference the result without a null check.
     */
    private Map<String, VehicleProductDetailEntity> allProductMap;
    /**
     * Null until setOnDeleteProductListener is called; while it is null, confirming a delete does
     * nothing.
     */
    private DeleteListListener listener;

    /**
     * The list decides which rows are drawn, and map supplies the entities that the row edits are
     * written to.
     */
    public UnloadingActivityAdapter(Context context, List<VehicleProductDetailEntity> list, Map<String, VehicleProductDetailEntity> map) {
        super(context, R.layout.unload_list_item, list);
        this.context = context;
        this.allProductMap = map;
    }

    /**
     * 赋值方法，当holder和entity发生赋值关系时触发。
     *
     * @param holder ViewHolder
     * @param item   实体类
     */
    @Override
    public void convertView(final ViewHolder holder, final VehicleProductDetailEntity item) {
        final LinearLayout llOthers = (LinearLayout) holder.getView(R.id.llOther);
        final LinearLayout llsmall = (LinearLayout) holder.getView(R.id.llsmall);
        final LinearLayout llbig = (LinearLayout) holder.getView(R.id.llbig);
        // Rows that are not resources use the llOther editors; resource rows show the separate big
        // and small editor blocks instead.
        if (!item.isResource()) {
            llbig.setVisibility(View.GONE);
            llsmall.setVisibility(View.GONE);
            llOthers.setVisibility(View.VISIBLE);
        } else {
            llbig.setVisibility(View.VISIBLE);
            llsmall.setVisibility(View.VISIBLE);
            llOthers.setVisibility(View.GONE);
        }

        ((TextView) holder.getView(R.id.tvProductName)).setText(TextUtils.valueOfNoNull(item.getProductName()));
        final EditText edt_Big, edt_Small;
        final Button big_minus_btn, big_plus_btn, small_plus_btn, small_minus_btn;
        // Picks the controls from the block made visible above, so the listeners attached below
        // always belong to the set the user can see.
        if (item.isResource()) {
            edt_Big = (EditText) holder.getView(R.id.edt_big_count);
            edt_Small = (EditText) holder.getView(R.id.edt_small_count);

            big_minus_btn = (Button) holder.getView(R.id.btn_big_count_minus);
            big_plus_btn = (Button) holder.getView(R.id.btn_big_count_plus);
            small_plus_btn = (Button) holder.getView(R.id.btn_small_count_plus);
            small_minus_btn = (Button) holder.getView(R.id.btn_small_count_minus);
        } else {
            edt_Big = (EditText) holder.getView(R.id.edt_other_big_count);
            edt_Small = (EditText) holder.getView(R.id.edt_other_small_count);

            big_minus_btn = (Button) holder.getView(R.id.btn_other_big_count_minus);
            big_plus_btn = (Button) holder.getView(R.id.btn_other_big_count_plus);
            small_plus_btn = (Button) holder.getView(R.id.btn_other_small_count_plus);
            small_minus_btn = (Button) holder.getView(R.id.btn_other_small_count_minus);
        }

        TextView tvStatus = (TextView) holder.getView(R.id.tvProductStatus);
        // Made visible first because a recycled row may still be GONE from an earlier item with no
        // recognised status.
        tvStatus.setVisibility(View.VISIBLE);
        // Codes 01 to 04 select drawable levels 1 to 4 of the badge background; any other value,
        // including an empty one, hides the badge.
        switch (TextUtils.valueOfNoNull(item.getStockSatus())) {
            case "01":
                tvStatus.getBackground().setLevel(1);
                break;
            case "02":
                tvStatus.getBackground().setLevel(2);
                break;
            case "03":
                tvStatus.getBackground().setLevel(3);
                break;
            case "04":
                tvStatus.getBackground().setLevel(4);
                break;
            default:
                tvStatus.setVisibility(View.GONE);
        }

        //设置大小包转换的数据
        if (item.getBigPackEntity() == null) {
            //只有小包

            holder.getView(R.id.llSmallStockStr).setVisibility(View.VISIBLE);

            // Overrides the visibility set above for resource rows, because an item without a
            // big-pack entity has only small-pack counts; tvOtherFill is shown in place of the
            // hidden big count in the other layout.
            holder.getView(R.id.llbig).setVisibility(View.GONE);
            holder.getView(R.id.ll_other_bigcount).setVisibility(View.GONE);
            holder.getView(R.id.tvOtherFill).setVisibility(View.VISIBLE);
            holder.getView(R.id.llbigStock).setVisibility(View.GONE);
        } else {
            //大小包转换
            holder.getView(R.id.ll_other_bigcount).setVisibility(View.VISIBLE);
            holder.getView(R.id.tvOtherFill).setVisibility(View.GONE);
            holder.getView(R.id.llbigStock).setVisibility(View.VISIBLE);
            // Only resource rows use the llbig block; other rows keep it hidden as set above.
            if (item.isResource()) {
                holder.getView(R.id.llbig).setVisibility(View.VISIBLE);
            }
            ((TextView) holder.getView(R.id.tvBigCount)).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(item.getBigPackEntity().getProductStockCount())));
            ((TextView) holder.getView(R.id.tvBigUnit)).setText(TextUtils.valueOfNoNull(item.getBigPackEntity().getProductUnit()));
            ((TextView) holder.getView(R.id.edt_big_price)).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(item.getBigPackEntity().getCount())));
            ((TextView) holder.getView(R.id.tv_big_yuan)).setText(TextUtils.valueOfNoNull(item.getBigPackEntity().getProductUnit()));
            ((TextView) holder.getView(R.id.tv_big_unit)).setText(TextUtils.valueOfNoNull(item.getBigPackEntity().getProductUnit()));
            ((TextView) holder.getView(R.id.tv_other_big_unit)).setText(TextUtils.valueOfNoNull(item.getBigPackEntity().getProductUnit()));

            // INVISIBLE rather than GONE, so the small stock text keeps its space in the layout.
            holder.getView(R.id.llSmallStockStr).setVisibility(View.INVISIBLE);

            // The tag records which item this recycled EditText currently shows; every watcher
            // compares it with its own item's key before writing.
            edt_Big.setTag(item.getProductID() + item.getStockSatus());
            edt_Big.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String content = s.toString();
                    String tagStr = edt_Big.getTag().toString();
                    // Rows are recycled and addTextChangedListener adds a watcher instead of
                    // replacing one, so watchers from earlier items still fire here; only the
                    // watcher whose key matches the current tag updates the map.
                    if (tagStr.equals(item.getProductID() + item.getStockSatus())) {
                        allProductMap.get(tagStr).getBigPackEntity().setFactLoadCount(NumberUtils.getInt(content));
                    }
                }
            });
            // The initial text comes from the map entry, not from item, and setting it also runs
            // the watcher just added, which writes the parsed value back to that same entry.
            edt_Big.setText(NumberUtils.getInt(allProductMap.get(item.getProductID() + item.getStockSatus()).getBigPackEntity().getFactLoadCount()));
            edt_Big.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus == true) {
                        // A count that obj2double reads as zero is cleared when the field gains
                        // focus, so the user can type a new number without first deleting the 0.
                        if (Utils.obj2double(edt_Big.getText().toString(), 0) == 0) {
                            edt_Big.setText("");
                        }
                    }
                }
            });
        }

        //设置小包数据
        ((TextView) holder.getView(R.id.tvSmallCount)).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(item.getProductStockCount())));
        ((TextView) holder.getView(R.id.tvSmallUnit)).setText(TextUtils.valueOfNoNull(item.getProductUnit()));
        ((TextView) holder.getView(R.id.edt_small_price)).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(item.getCount())));
        ((TextView) holder.getView(R.id.tv_small_yuan)).setText(TextUtils.valueOfNoNull(item.getProductUnit()));
        ((TextView) holder.getView(R.id.tv_small_unit)).setText(TextUtils.valueOfNoNull(item.getProductUnit()));
        ((TextView) holder.getView(R.id.tv_other_small_unit)).setText(TextUtils.valueOfNoNull(item.getProductUnit()));

        // Uses the same tag guard as the big-pack editor, but here the small-pack count is stored
        // on the entity itself rather than on its big-pack entity.
        edt_Small.setTag(item.getProductID() + item.getStockSatus());
        edt_Small.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                String tagStr = edt_Small.getTag().toString();
                if (tagStr.equals(item.getProductID() + item.getStockSatus())) {
                    allProductMap.get(tagStr).setFactLoadCount(NumberUtils.getInt(content));
                }
            }
        });
        // Reads back the small-pack count saved in the map, so a recycled row shows this item's
        // value and not the previous item's.
        edt_Small.setText(NumberUtils.getInt(allProductMap.get(item.getProductID() + item.getStockSatus()).getFactLoadCount()));
        edt_Small.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                //获得焦点
                if (hasFocus == true) {
                    if (Utils.obj2double(edt_Small.getText().toString(), 0) == 0) {
                        edt_Small.setText("");
                    }
                }
            }
        });
        //设置删除按钮的事件
        holder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog with no effect; the adapter removes nothing itself and
                // leaves that to the listener.
                AlertDialog dialog = new AlertDialog.Builder(UnloadingActivityAdapter.this.context)
                        .setTitle(R.string.label_warning_infomation)
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //删除选中商品
                                if (listener != null) {
                                    // Passes the map's entity for this row, which can be a
                                    // different object from item.
                                    listener.deleteProduct(allProductMap.get(item.getProductID() + item.getStockSatus()));
                                }
                            }
                        })
                        .show();

            }
        });
        //大包减少
        big_minus_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus moves to the editor first, so if its text was zero the focus listener
                // clears it before the count is read.
                edt_Big.requestFocus();
                // With "0" or empty text the check fails and a toast is shown instead, so the
                // count never goes below zero; with "3" it passes and "3" and "1" go to
                // MathUtils.subtract.
                if (Utils.obj2int(edt_Big.getText().toString(), 0) > 0) {
                    // The result is written as new text, which also reaches the tag-guarded
                    // watcher, and then it is set on the big-pack entity directly as well.
                    String goodCount = MathUtils.subtract(NumberUtils.getInt(edt_Big.getText().toString()), "1");
                    edt_Big.setText(goodCount);
                    // Moves the cursor to the end of the new number.
                    edt_Big.setSelection(edt_Big.getText().toString().length());
                    VehicleProductDetailEntity entity = allProductMap.get(item.getProductID() + item.getStockSatus());
                    //设置大包卸货数量
                    entity.getBigPackEntity().setFactLoadCount(NumberUtils.getInt(goodCount));

                } else {
                    ToastEx.show(context.getString(R.string.label_info_CountNotBelowZero));
                }

            }
        });
        //大包增加
        big_plus_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edt_Big.requestFocus();
                // No upper limit is checked here; every tap adds one to the current text.
                String goodCount = MathUtils.add(NumberUtils.getInt(edt_Big.getText().toString()), "1");
                edt_Big.setText(goodCount);
                edt_Big.setSelection(edt_Big.getText().toString().length());
                // Looked up again by key, so the count lands on the map entity rather than on the
                // row item.
                VehicleProductDetailEntity entity = allProductMap.get(item.getProductID() + item.getStockSatus());
                //设置大包卸货数量
                entity.getBigPackEntity().setFactLoadCount(NumberUtils.getInt(goodCount));
            }
        });
        //小包增加
        small_plus_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edt_Small.requestFocus();
                // Works like the big-pack plus button, but the result goes to the entity's own
                // count.
                String goodCount = MathUtils.add(NumberUtils.getInt(edt_Small.getText().toString()), "1");
                edt_Small.setText(goodCount);
                edt_Small.setSelection(edt_Small.getText().toString().length());
                VehicleProductDetailEntity entity = allProductMap.get(item.getProductID() + item.getStockSatus());
                //设置小包卸货数量
                entity.setFactLoadCount(NumberUtils.getInt(goodCount));
            }
        });
        //小包减少
        small_minus_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edt_Small.requestFocus();
                // Uses the same zero floor as the big-pack minus button, but the toast is given
                // the string resource directly.
                if (Utils.obj2int(edt_Small.getText().toString(), 0) > 0) {
                    String goodCount = MathUtils.subtract(NumberUtils.getInt(edt_Small.getText().toString()), "1");
                    edt_Small.setText(goodCount);
                    edt_Small.setSelection(edt_Small.getText().toString().length());
                    VehicleProductDetailEntity entity = allProductMap.get(item.getProductID() + item.getStockSatus());
                    entity.setFactLoadCount(NumberUtils.getInt(goodCount));
                } else {
                    ToastEx.show(R.string.label_info_CountNotBelowZero);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null turns the delete confirmation into a no-op.
     */
    public void setOnDeleteProductListener(DeleteListListener listener) {
        this.listener = listener;
    }

    /**
     * 按名称排序
     */
    public void sortByName() {
        // A null or empty list returns without sorting or refreshing.
        if (this.getItems() == null || this.getItems().size() < 1) {
            return;
        }
        // Sorts the adapter's own list in place with NameComparator, then calls refresh().
        Collections.sort(this.getItems(), new NameComparator());
        refresh();
    }

    /**
     * 通过时间戳排序（最后修改时间排序）
     */
    public void sortByTimestamp() {
        if (this.getItems() == null || this.getItems().size() < 1) {
            return;
        }
        // Sorts in place with TimestampComparator, by last modification time, then calls
        // refresh().
        Collections.sort(this.getItems(), new TimestampComparator());
        refresh();
    }

    /**
     * 删除回调
     */
    public interface DeleteListListener {
        /**
         * Receives the map entity for the row whose delete the user confirmed; removing it from
         * the list and the map is left to the implementer.
         */
        void deleteProduct(VehicleProductDetailEntity productDetail);
    }
}
