/*
 * Binds a nested list of order line items, one row per product use type, each with a use-type
 * label, big-unit and small-unit count and price editors, and an optional remark. Counts are read
 * from and written to a shared map keyed by product ID, stock status and use-type key, while
 * prices and remarks are written straight onto the bound item. Count buttons, price edits and
 * deletions rebuild the list through the owning NestFullListView and notify an optional listener
 * so the caller can recompute the order total. Text watchers are stored on their views and
 * detached before each rebind so that filling a reused row does not write into the previous row's
 * data.
 */
package net.fentalio.vsfa.v104v.work;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.UseType;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v003v.component.NestFullListViewAdapter;
import net.fentalio.vsfa.v003v.component.NestFullViewHolder;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * Row adapter whose onBind wires every editor to the shared product map and to the optional
 * total-amount listener; rows are confirmed for deletion through a dialog before being dropped
 * from both the data list and the map.
 */
public class InnerModifyUserTypeListAdapter extends NestFullListViewAdapter<OrderUseTypeDetailProduct> {
    private Context context;
    /**
     * Shared with the caller and mutated here; keys are productID + stock status (null becomes the
     * valueOfNoNull result) + use-type key, the same composite used for every lookup in onBind.
     */
    private Map<String, OrderUseTypeDetailProduct> allProductMap;
    /**
     * Last text seen per count field, keyed by the EditText's view ID plus row position, so a
     * watcher ignores a change that repeats the cached text.
     */
    private Map<String,String> mDataCacheMap = new HashMap<>();
    /**
     * List that owns these rows; updateUI is called on it after deletions and after priced
     * count-button changes.
     */
    private NestFullListView UseTypeList;
    /**
     * Adapter-wide switch ANDed with the item's own flags when enabling price limits, so turning
     * it off disables limits for every row bound afterwards.
     */
    private boolean isNeedCheckPrice = true;

    /**
     * Read on each bind to show or hide the remark layout, so a change takes effect only when rows
     * are bound again.
     */
    private boolean isShowRemark;

    public boolean isNeedCheckPrice() {
        return isNeedCheckPrice;
    }

    /**
     * Only rows bound after this call see the new value, because onBind reads it when configuring
     * the price editors.
     */
    public void setNeedCheckPrice(boolean needCheckPrice) {
        isNeedCheckPrice = needCheckPrice;
    }

    public boolean isShowRemark() {
        return isShowRemark;
    }

    public void setShowRemark(boolean isShowRemark) {
        this.isShowRemark = isShowRemark;
    }

    /**
     * Rows use the usertype item layout; details is the adapter's data list, from which deleted
     * rows are removed, and view is the list refreshed after changes.
     */
    public InnerModifyUserTypeListAdapter(Context context, Map<String, OrderUseTypeDetailProduct> allProductMap,
                                          List<OrderUseTypeDetailProduct> details, NestFullListView view) {
        super(R.layout.vehicle_order_modify_list_usertype_item, details);
        this.context = context;
        this.allProductMap = allProductMap;
        this.UseTypeList = view;
    }

    /**
     * Fills one row in fixed order: label and delete dialog, big-unit section, small-unit section,
     * price enablement, then remark. Each section first removes the watcher left from an earlier
     * bind, then sets the text, then attaches a fresh watcher, so the programmatic setText never
     * reaches a stale item.
     */
    @Override
    public void onBind(int pos, final OrderUseTypeDetailProduct item, final NestFullViewHolder viewHolder) {
        // The separator above a row is hidden only for the first row, so the list starts without a
        // top line.
        if (pos == 0) {
            viewHolder.getView(R.id.topLine).setVisibility(View.GONE);
        } else {
            viewHolder.getView(R.id.topLine).setVisibility(View.VISIBLE);
        }
        TextView textView = (TextView)viewHolder.getView(R.id.tvUseType);
        // Tapping the label hides the keyboard and asks for confirmation before the row is
        // deleted.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SoftKeyboardUtils.hideAndClearFocus(InnerModifyUserTypeListAdapter.this.context,viewHolder.getConvertView());
                AlertDialog.Builder b = new AlertDialog.Builder(InnerModifyUserTypeListAdapter.this.context)
                        .setTitle(R.string.label_warning_infomation)
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener(){
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // The use-type key for the composite lookup is taken from the
                                // clicked view's tag rather than from item.
                                String UseTypeKey = (String)v.getTag();
                                // The object is looked up in allProductMap and removed from the
                                // data list first, then its key is removed from the map; if the
                                // map has no entry for the key, remove receives null.
                                getDatas().remove(allProductMap.get(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus())+UseTypeKey));
                                allProductMap.remove(item.getProductID()+TextUtils.valueOfNoNull(item.getStockSatus())+UseTypeKey);
                                // Rebuilds the list without the deleted row, then the listener is
                                // asked to recompute the total.
                                UseTypeList.updateUI();
                                if (mOnTotalAmountListener != null) {
                                    mOnTotalAmountListener.totalOrderAmount();
                                }
                            }
                        });
                b.show();
            }
        });
        // Style comes from the use-type key, the text from the use-type name.
        UseType.setTextViewStyleByUseTypeKey(context,textView, item.getUseTypeKey());
        textView.setText(item.getUseType());

        //-----大
        final PriceEditView edBigPrice = (PriceEditView)viewHolder.getView(R.id.edt_big_price);
        final EditText edBigCount = (EditText)viewHolder.getView(R.id.edt_big_count);

        //-----小
        final PriceEditView edSmallPrice = (PriceEditView)viewHolder.getView(R.id.edt_small_price);
        final EditText edSmallCount = (EditText)viewHolder.getView(R.id.edt_small_count);
        // Counts shown in the editors come from this map entry, not from item; a missing entry
        // shows 0 in both count fields.
        OrderUseTypeDetailProduct orderDetail = allProductMap.get(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus())+item.getUseTypeKey());
        // The big-unit controls appear only when the item has a non-blank big product ID;
        // otherwise both big layouts are hidden and no listeners are attached.
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(item.getBigProductID())){
            viewHolder.getView(R.id.llbigcount).setVisibility(View.VISIBLE);
            viewHolder.getView(R.id.llBigprice).setVisibility(View.VISIBLE);
            // The composite key is kept in the plain tag so the watcher can find the map entry of
            // the item currently bound, even after the view is reused.
            edBigCount.setTag(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus())+item.getUseTypeKey());//利用Tag来区分不同的商品
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Position-specific cache lookup; for example, after the field shows "3" at
                    // row 2, a repeated "3" for the same field and row returns early without
                    // touching the map.
                    String lastText = mDataCacheMap.get(edBigCount.getId() + String.valueOf(pos));
                    String newText = s.toString();
                    if (android.text.TextUtils.equals(newText, lastText)) return;
                    String tag = (String)edBigCount.getTag();
                    // Typed counts only update the map entry, if present; unlike the buttons, they
                    // do not refresh the list or call the total listener.
                    if(allProductMap.get(tag) != null) {
                        allProductMap.get(tag).setBigProductCount(NumberUtils.getInt(s.toString()));
                    }
                    mDataCacheMap.put(edBigCount.getId() + String.valueOf(pos), newText);
                }
            };

            // The previous watcher is kept under a keyed tag so it can be detached before setText
            // below; otherwise loading this row's count would fire the old row's watcher.
            TextWatcher oldBigWatcher = (TextWatcher)edBigCount.getTag(R.id.edt_big_count);
            if (oldBigWatcher != null) {
                edBigCount.removeTextChangedListener(oldBigWatcher);
            }
            // Null counts pass through valueOfNoNull before getInt, and a missing map entry uses
            // 0.
            edBigCount.setText(NumberUtils.getInt(TextUtils.valueOfNoNull(orderDetail == null ? 0 : orderDetail.getBigProductCount())));
            // The new watcher is stored before it is attached, so the next bind of this view can
            // remove it.
            edBigCount.setTag(R.id.edt_big_count, textWatcher);
            edBigCount.addTextChangedListener(textWatcher);
            edBigCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On focus, a value that parses to 0, including blank or non-numeric text, is
                    // cleared so typing replaces it instead of appending to "0".
                    if (hasFocus && Utils.obj2int(edBigCount.getText().toString().trim(), 0) == 0) {
                        edBigCount.setText("");
                    }
                }
            });
            // Price limits apply only when the adapter switch and all three item conditions hold;
            // the bounds below fall back to 0.0 when the item's value does not parse.
            edBigPrice.setEnablePriceLimit(isNeedCheckPrice()&&item.isEnableBigPriceLimits() && item.isHadValidPriceAndNotGiftType() && item.isNotTeJiaAndNeedCtrlPrice());
            edBigPrice.setMaxPrice(Utils.obj2double(item.getBigMaxPrice(), 0.0));
            edBigPrice.setMinPrice(Utils.obj2double(item.getBigMinPrice(), 0.0));
            edBigPrice.setProductName(item.getProductName());
            // The editor calls getLastPrice for the current stored price and onPriceChanged with
            // the accepted new value.
            edBigPrice.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
                @Override
                public double getLastPrice() {
                    return Utils.obj2double(item.getBigProductPrice());
                }

                @Override
                public void onPriceChanged(double newPrice) {
                    // The new price is formatted by NumberUtils.getPrice before being stored on
                    // item, then the total is recomputed; the list is not rebuilt here.
                    final String changedPrice = NumberUtils.getPrice(newPrice);
                    item.setBigProductPrice(changedPrice);
                    if (mOnTotalAmountListener != null) {
                        mOnTotalAmountListener.totalOrderAmount();
                    }
                }
            });
            // Fills the editor without triggering onPriceChanged, so binding does not count as a
            // user edit.
            edBigPrice.setPriceTextNoNotify(NumberUtils.getPrice(TextUtils.valueOfNoNull(item.getBigProductPrice())));

            ((TextView)viewHolder.getView(R.id.tv_big_unit)).setText(TextUtils.valueOfNoNull(item.getBigProductUnit()) +":");
            ((Button)viewHolder.getView(R.id.btn_big_count_minus)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoftKeyboardUtils.hideAndClearFocus(context,viewHolder.getConvertView());
                    // The guard reads the item's big count, while the subtraction below starts
                    // from the field's text; if the item count is 0 or does not parse, the tap
                    // does nothing.
                    int count = Utils.obj2int(item.getBigProductCount(), 0);
                    if (count > 0) {
                        // For example, text "3" becomes "2"; setText also fires the watcher, and
                        // the map entry is then set directly to the same string.
                        String newCount = MathUtils.subtract(edBigCount.getText().toString(), "1");
                        edBigCount.setText(newCount);
                        allProductMap
                                .get(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus())+item.getUseTypeKey())
                                .setBigProductCount(newCount);
                        // Gift or unpriced items skip the list refresh and total recalculation,
                        // since their amount does not change.
                        if (item.isHadValidPriceAndNotGiftType()){
                            UseTypeList.updateUI();
                            if (mOnTotalAmountListener != null) {
                                mOnTotalAmountListener.totalOrderAmount();
                            }
                        }
                    }
                }
            });
            ((Button)viewHolder.getView(R.id.btn_big_count_plus)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoftKeyboardUtils.hideAndClearFocus(context,viewHolder.getConvertView());
                    // Plus starts from the field text, with non-numeric or blank text counting as
                    // 0, so "" becomes "1" and "4" becomes "5"; there is no upper bound.
                    int count = Utils.obj2int(edBigCount.getText().toString(), 0);
                    String newCount = MathUtils.add(String.valueOf(count), "1");
                    edBigCount.setText(newCount);
                    allProductMap
                            .get(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus())+item.getUseTypeKey())
                            .setBigProductCount(newCount);
                    if (item.isHadValidPriceAndNotGiftType()){
                        UseTypeList.updateUI();
                        if (mOnTotalAmountListener != null) {
                            mOnTotalAmountListener.totalOrderAmount();
                        }
                    }
                }
            });
        }else{
            viewHolder.getView(R.id.llbigcount).setVisibility(View.GONE);
            viewHolder.getView(R.id.llBigprice).setVisibility(View.GONE);
        }
        // The small-unit section mirrors the big-unit one but depends on the base product ID and
        // writes productCount and productPrice.
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductID()) ){
            viewHolder.getView(R.id.llsmallcount).setVisibility(View.VISIBLE);
            viewHolder.getView(R.id.llsmallprice).setVisibility(View.VISIBLE);
            // Same composite key as the map lookup, so the small watcher and buttons update the
            // same entry as the big ones.
            edSmallCount.setTag(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus()) +item.getUseTypeKey());//利用Tag来区分不同的商品
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Uses the small field's own view ID in the cache key, so big and small
                    // entries for one row never collide.
                    String lastText = mDataCacheMap.get(edSmallCount.getId() + String.valueOf(pos));
                    String newText = s.toString();
                    if (android.text.TextUtils.equals(newText, lastText)) return;
                    String tag = (String)edSmallCount.getTag();
                    if(allProductMap.get(tag) != null) {
                        allProductMap.get(tag).setProductCount(NumberUtils.getInt(s.toString()));
                    }
                    mDataCacheMap.put(edSmallCount.getId() + String.valueOf(pos), newText);
                }
            };
            // Detached under its own keyed tag for the same reason as the big-unit watcher.
            TextWatcher oldSmallWatcher = (TextWatcher)edSmallCount.getTag(R.id.edt_small_count);
            if (oldSmallWatcher != null) {
                edSmallCount.removeTextChangedListener(oldSmallWatcher);
            }
            // Loads the small count from the map entry, or 0 if there is none.
            edSmallCount.setText(NumberUtils.getInt(TextUtils.valueOfNoNull(orderDetail==null?0:orderDetail.getProductCount())));
            edSmallCount.setTag(R.id.edt_small_count, textWatcher);
            edSmallCount.addTextChangedListener(textWatcher);
            edSmallCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && Utils.obj2int(edSmallCount.getText().toString().trim(), 0) == 0) {
                        edSmallCount.setText("");
                    }
                }
            });
            // Uses the item's base-unit limit flag and bounds rather than the big-unit ones.
            edSmallPrice.setEnablePriceLimit((isNeedCheckPrice()&&item.isEnablePriceLimits()) && item.isHadValidPriceAndNotGiftType() && item.isNotTeJiaAndNeedCtrlPrice());
            edSmallPrice.setMaxPrice(Utils.obj2double(item.getMaxPrice(), 0.0));
            edSmallPrice.setMinPrice(Utils.obj2double(item.getMinPrice(), 0.0));
            edSmallPrice.setProductName(item.getProductName());
            // Same contract as the big-unit listener, applied to productPrice.
            edSmallPrice.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
                @Override
                public double getLastPrice() {
                    return Utils.obj2double(item.getProductPrice());
                }

                @Override
                public void onPriceChanged(double newPrice) {
                    final String changedPrice = NumberUtils.getPrice(newPrice);
                    item.setProductPrice(changedPrice);
                    if (mOnTotalAmountListener != null) {
                        mOnTotalAmountListener.totalOrderAmount();
                    }
                }
            });

            // Fills the small price without notifying the listener.
            edSmallPrice.setPriceTextNoNotify(NumberUtils.getPrice(TextUtils.valueOfNoNull(item.getProductPrice())));
            ((TextView)viewHolder.getView(R.id.tv_small_unit)).setText(TextUtils.valueOfNoNull(item.getProductUnit()) +":");
            ((Button)viewHolder.getView(R.id.btn_small_count_minus)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoftKeyboardUtils.hideAndClearFocus(context,viewHolder.getConvertView());
                    // As with the big minus button, the check uses the item's count and the
                    // subtraction uses the field text.
                    int count = Utils.obj2int(item.getProductCount(), 0);
                    if (count > 0) {
                        String newCount = MathUtils.subtract(edSmallCount.getText().toString(), "1");
                        edSmallCount.setText(newCount);
                        allProductMap
                                .get(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus())+item.getUseTypeKey())
                                .setProductCount(newCount);

                        if (item.isHadValidPriceAndNotGiftType()) {
                            UseTypeList.updateUI();
                            if (mOnTotalAmountListener != null) {
                                mOnTotalAmountListener.totalOrderAmount();
                            }
                        }
                    }
                }
            });
            ((Button)viewHolder.getView(R.id.btn_small_count_plus)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoftKeyboardUtils.hideAndClearFocus(context,viewHolder.getConvertView());
                    // A blank or non-numeric field counts as 0, so the first tap shows "1".
                    int count = Utils.obj2int(edSmallCount.getText().toString(), 0);
                    String newCount = MathUtils.add(String.valueOf(count), "1");
                    edSmallCount.setText(newCount);
                    allProductMap
                            .get(item.getProductID() + TextUtils.valueOfNoNull(item.getStockSatus())+item.getUseTypeKey())
                            .setProductCount(newCount);

                    if (item.isHadValidPriceAndNotGiftType()) {
                        UseTypeList.updateUI();
                        if (mOnTotalAmountListener != null) {
                            mOnTotalAmountListener.totalOrderAmount();
                        }
                    }
                }
            });
        }else{
            viewHolder.getView(R.id.llsmallcount).setVisibility(View.GONE);
            viewHolder.getView(R.id.llsmallprice).setVisibility(View.GONE);

        }
        // Runs after both sections, so for gift or unpriced items both price editors show "0" and
        // are locked even if a section is hidden; otherwise both are re-enabled, since a reused
        // view may have been disabled by an earlier row.
        if (!item.isHadValidPriceAndNotGiftType()) {
            edBigPrice.setPriceTextNoNotify("0");
			edBigPrice.setEnabled(false);
			edSmallPrice.setPriceTextNoNotify("0");
			edSmallPrice.setEnabled(false);
        }else{
            edBigPrice.setEnabled(true);
            edSmallPrice.setEnabled(true);
        }

        // Remark visibility follows the adapter-wide flag, but the text and watcher are bound
        // either way.
        viewHolder.getView(R.id.layoutRemark).setVisibility(isShowRemark() ? View.VISIBLE : View.GONE);
        TextView tvRemark = (TextView)viewHolder.getView(R.id.etRemark);
        // The remark watcher uses the plain tag, with no ID key, and is removed before setText so
        // the new item's remark is not copied into the previous item.
        TextWatcher remarkTextWatcher = (TextWatcher)tvRemark.getTag();
        if(remarkTextWatcher != null){
            tvRemark.removeTextChangedListener(remarkTextWatcher);
        }
        // Loading the remark after detaching the old watcher leaves the new watcher to capture
        // only later edits.
        tvRemark.setText(item.getRemark());
        remarkTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke writes the whole current text to the item, so the remark is
                // always up to date without waiting for focus loss.
                item.setRemark(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        };
        tvRemark.setTag(remarkTextWatcher);
        tvRemark.addTextChangedListener(remarkTextWatcher);
    }

    /**
     * Optional; null means totals are not recomputed. Set through the setter below.
     */
    private InnerModifyUserTypeListListener mOnTotalAmountListener;

    /**
     * Replaces any earlier listener; pass null to stop notifications.
     */
    public void setOnInnerModifyUserTypeListListener(InnerModifyUserTypeListListener listener) {
        mOnTotalAmountListener = listener;
    }

    /**
     * Callback for recomputing the order total after a row is deleted, a price changes, or a
     * priced item's count changes through the plus or minus buttons.
     */
    public interface InnerModifyUserTypeListListener {
        void totalOrderAmount();

    }
}
