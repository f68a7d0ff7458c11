/*
 * Binds each product row of an unloading bill list to its view, shows a stock-status badge and
 * on-hand counts, and lets the user edit the counts in big packs and small units with text entry
 * or plus/minus buttons. Every edit is written back into a shared map keyed by product ID followed
 * by stock status, so the caller can read the final counts from that map. Deleting a row asks for
 * confirmation and then hands the map's entry to a listener registered through
 * setOnDeleteProductListener. Rows can be re-sorted by name or timestamp.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading.applybill;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class ApplyUnloadingBillActivityAdapter extends BaseAdapterEx3<VehicleProductDetailEntity> {

    private Map<String, String> mStockSatusMap = VSfaConfig.getStockSatusMap();

    /**
     * Null until setOnDeleteProductListener is called; until then a confirmed delete does nothing.
     */
    private DeleteListListener listener;
    private Context context;
    /**
     * Shared with the caller and keyed by product ID plus stock status, e.g. "P100" and "02" give
     * "P100002"? No: "P100" + "02" is "P10002". Every row's edits write into the entry under its
     * key, and an entry must exist for each bound item, or the lookups below get null.
     */
    private Map<String, VehicleProductDetailEntity> allProductMap;

    /**
     * Implemented by the owner of the list to remove a product once the user confirms the delete
     * dialog.
     */
    public interface DeleteListListener {
        void deleteProduct(VehicleProductDetailEntity product);
    }

    /**
     * The item list drives what rows are drawn, while allProductMap holds the entities whose
     * counts are edited; the two are linked only through the ID-plus-status key.
     */
    public ApplyUnloadingBillActivityAdapter(Context context, List<VehicleProductDetailEntity> items, Map<String, VehicleProductDetailEntity> allProductMap) {
        super(context, R.layout.unload_bill_list_item, items);
        this.context = context;
        this.allProductMap = allProductMap;
    }

    /**
     * Called for each visible row. Listeners are attached on every bind, so their writes to the
     * map are guarded by the EditText tag.
     */
    @Override
    public void convertView(final ViewHolder holder, final VehicleProductDetailEntity item) {
        ((TextView) holder.getView(R.id.tvProductName)).setText(TextUtils.valueOfNoNull(item.getProductName()));
        final EditText edtBigCount = (EditText) holder.getView(R.id.edt_big_count);
        final EditText edtSmallCount = (EditText) holder.getView(R.id.edt_small_count);

        final TextView tvProductStatus = (TextView) holder.getView(R.id.tvProductStatus);
        tvProductStatus.setVisibility(View.VISIBLE);
        // Codes "01" to "04" pick levels 1 to 4 of the badge's background drawable. A missing
        // status becomes a value matching no case, so the badge is hidden.
        switch (TextUtils.valueOfNoNull(item.getStockSatus())) {
            case "01":
                tvProductStatus.getBackground().setLevel(1);
                break;
            case "02":
                tvProductStatus.getBackground().setLevel(2);
                break;
            case "03":
                tvProductStatus.getBackground().setLevel(3);
                break;
            case "04":
                tvProductStatus.getBackground().setLevel(4);
                break;
            default:
                tvProductStatus.setVisibility(View.GONE);
                break;
        }

        // Without a big-pack entity, only small-unit stock and count are shown. INVISIBLE on
        // tvFill keeps its layout space, which GONE would not.
        VehicleProductDetailEntity bigPackEntity = item.getBigPackEntity();
        if (bigPackEntity == null) {
            holder.getView(R.id.llSmallStockStr).setVisibility(View.VISIBLE);
            holder.getView(R.id.llbigStock).setVisibility(View.GONE);
            holder.getView(R.id.llbigcount).setVisibility(View.GONE);
            holder.getView(R.id.tvFill).setVisibility(View.INVISIBLE);
        } else {
            holder.getView(R.id.llbigStock).setVisibility(View.VISIBLE);
            holder.getView(R.id.llBig).setVisibility(View.VISIBLE);
            holder.getView(R.id.llbigcount).setVisibility(View.VISIBLE);
            holder.getView(R.id.tvFill).setVisibility(View.GONE);

            ((TextView) holder.getView(R.id.tvBigCount)).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(bigPackEntity.getProductStockCount())));
            ((TextView) holder.getView(R.id.tvBigUnit)).setText(TextUtils.valueOfNoNull(bigPackEntity.getProductUnit()));
            ((TextView) holder.getView(R.id.tv_big_unit)).setText(TextUtils.valueOfNoNull(bigPackEntity.getProductUnit()));
            holder.getView(R.id.llSmallStockStr).setVisibility(View.INVISIBLE);
            // The tag records which product this recycled EditText currently belongs to.
            edtBigCount.setTag(item.getProductID() + item.getStockSatus());
            edtBigCount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A reused EditText keeps the watchers from earlier binds. When the view is
                    // rebound to another product, its tag changes, so older watchers see a
                    // mismatch and skip their write. Only the watcher for the current product
                    // updates the big-pack count in the map.
                    String tag = edtBigCount.getTag().toString();
                    if (tag.equals(item.getProductID() + item.getStockSatus())) {
                        VehicleProductDetailEntity product = allProductMap.get(tag);
                        product.getBigPackEntity().setFactLoadCount(NumberUtils.getInt(s.toString()));
                    }
                }
            });
            // The watcher is added before this fill, so setting the initial text also runs
            // afterTextChanged and writes the parsed value back to the same entry.
            edtBigCount.setText(NumberUtils.getInt(allProductMap.get(item.getProductID() + item.getStockSatus()).getBigPackEntity().getFactLoadCount()));
            // On focus, a field that parses as zero, or fails to parse (default 0.0), is emptied.
            // Typed digits then replace the zero instead of following it.
            edtBigCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (Utils.obj2double(edtBigCount.getText().toString(), 0.0) == 0) {
                            edtBigCount.setText("");
                        }
                    }
                }
            });
        }
        ((TextView) holder.getView(R.id.tvSmallCount)).setText(NumberUtils.getInt(TextUtils.valueOfNoNull(item.getProductStockCount())));
        ((TextView) holder.getView(R.id.tvSmallUnit)).setText(TextUtils.valueOfNoNull(item.getProductUnit()));
        ((TextView) holder.getView(R.id.tv_small_unit)).setText(TextUtils.valueOfNoNull(item.getProductUnit()));
        // The small-unit field uses the same tag guard as the big-pack field but writes to the
        // product entity itself, not its big-pack entity.
        edtSmallCount.setTag(item.getProductID() + item.getStockSatus());
        edtSmallCount.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String tag = edtSmallCount.getTag().toString();
                if (tag.equals(item.getProductID() + item.getStockSatus())) {
                    VehicleProductDetailEntity product = allProductMap.get(tag);
                    product.setFactLoadCount(NumberUtils.getInt(s.toString()));
                }
            }
        });

        // Fills the field from the map entry, not from the row item, so the value reflects earlier
        // edits under the same key.
        edtSmallCount.setText(NumberUtils.getInt(allProductMap.get(item.getProductID() + item.getStockSatus()).getFactLoadCount()));
        edtSmallCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (Utils.obj2double(edtSmallCount.getText().toString(), 0.0) == 0) {
                        edtSmallCount.setText("");
                    }
                }
            }
        });
        // The listener gets the map's entity for this key, not the row item, so the caller removes
        // the instance that holds the edited counts.
        holder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.label_warning_infomation)
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A missing listener makes the confirmation a no-op.
                                if (null != listener) {
                                    listener.deleteProduct(allProductMap.get(item.getProductID() + item.getStockSatus()));
                                }
                            }
                        }).show();
            }
        });

        Button btn_big_count_minus = (Button) holder.getView(R.id.btn_big_count_minus);
        btn_big_count_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requesting focus first runs the focus listener, which may empty a zero field
                // before the value is read.
                edtBigCount.requestFocus();
                // Decrements only when the field parses to more than zero; otherwise a toast
                // shows, so the minus button never goes below zero. Example: "3" becomes "2". The
                // cursor is moved to the end, and the map is updated directly as well as through
                // the watcher.
                if (Utils.obj2int(edtBigCount.getText().toString(), 0) > 0) {
                    String s = MathUtils.subtract(NumberUtils.getInt(edtBigCount.getText().toString()), "1");
                    edtBigCount.setText(s);
                    edtBigCount.setSelection(edtBigCount.getText().toString().length());

                    VehicleProductDetailEntity product = allProductMap.get(item.getProductID() + item.getStockSatus());
                    product.getBigPackEntity().setFactLoadCount(NumberUtils.getInt(s));
                } else {
                    ToastEx.show(R.string.label_info_CountNotBelowZero);
                }
            }
        });
        // Plus has no upper bound. Example: "4" becomes "5", and the new value is stored in the
        // big-pack entity of the map entry.
        Button btn_big_count_plus = (Button) holder.getView(R.id.btn_big_count_plus);
        btn_big_count_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtBigCount.requestFocus();
                String s = MathUtils.add(NumberUtils.getInt(edtBigCount.getText().toString()), "1");
                edtBigCount.setText(s);
                edtBigCount.setSelection(edtBigCount.getText().toString().length());

                VehicleProductDetailEntity product = allProductMap.get(item.getProductID() + item.getStockSatus());
                product.getBigPackEntity().setFactLoadCount(NumberUtils.getInt(s));
            }
        });
        // Same as big-pack plus, but the result is stored on the product's own count.
        Button btn_small_count_plus = (Button) holder.getView(R.id.btn_small_count_plus);
        btn_small_count_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtSmallCount.requestFocus();
                String s = MathUtils.add(NumberUtils.getInt(edtSmallCount.getText().toString()), "1");
                edtSmallCount.setText(s);
                edtSmallCount.setSelection(edtSmallCount.getText().toString().length());

                VehicleProductDetailEntity product = allProductMap.get(item.getProductID() + item.getStockSatus());
                product.setFactLoadCount(NumberUtils.getInt(s));
            }
        });
        // Mirrors the big-pack minus: a value of zero or less, or one that does not parse, only
        // shows the toast, and the map is left unchanged.
        Button btn_small_count_minus = (Button) holder.getView(R.id.btn_small_count_minus);
        btn_small_count_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtSmallCount.requestFocus();
                if (Utils.obj2int(edtSmallCount.getText().toString(), 0) > 0) {
                    String s = MathUtils.subtract(NumberUtils.getInt(edtSmallCount.getText().toString()), "1");
                    edtSmallCount.setText(s);
                    edtSmallCount.setSelection(edtSmallCount.getText().toString().length());

                    VehicleProductDetailEntity product = allProductMap.get(item.getProductID() + item.getStockSatus());
                    product.setFactLoadCount(NumberUtils.getInt(s));
                } else {
                    ToastEx.show(R.string.label_info_CountNotBelowZero);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener. Passing null turns off delete callbacks.
     */
    public void setOnDeleteProductListener(DeleteListListener listener) {
        this.listener = listener;
    }

    /**
     * Sorts the list returned by getItems in place and then refreshes the views. A null or empty
     * list is left alone, with no refresh.
     */
    public void sortByName() {
        if (getItems() != null && getItems().size() > 0) {
            Collections.sort(getItems(), new NameComparator());
            refresh();
        }
    }

    /**
     * Same as sortByName, ordering with TimestampComparator instead.
     */
    public void sortByTimestamp() {
        if (getItems() != null && getItems().size() > 0) {
            Collections.sort(getItems(), new TimestampComparator());
            refresh();
        }

    }
}
