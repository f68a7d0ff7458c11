/*
 * Renders each use-type row of a selected delivery order as editable big-unit and small-unit count
 * fields inside a nested list, and pushes each count change through the stock check before storing
 * it. Every row is keyed by the order TID, product ID, stock status and use-type key joined into
 * one string. That key finds the saved detail in the shared map and is set as the tag on the count
 * field and both buttons. Binding clears old text watchers, fills the fields, and only then
 * attaches a fresh debounced watcher. The watcher either commits a new count and refreshes totals
 * and the list, or restores the saved count.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.UseType;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v003v.component.NestFullListViewAdapter;
import net.fentalio.vsfa.v003v.component.NestFullViewHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryOrderAdapter;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;

public class DeliveryInnerUseTypeListAdapter extends NestFullListViewAdapter<OrderUseTypeDetailProduct> {
    /**
     * The order all rows belong to; its TID starts every row key, and when it is a single-back
     * order every edit is refused.
     */
    private final MS92_DeliveryOrderEntity mSelectedOrderEntity;
    /**
     * Saved details keyed by TID + productID + stockSatus + useTypeKey; the watchers write
     * accepted counts back into these same objects.
     */
    private final Map<String, OrderUseTypeDetailProduct> mUseTypeDetailProductMap;
    /**
     * Refreshed with updateUI after each accepted or refused edit, so the rest of the list
     * reflects the new counts.
     */
    private final NestFullListView mUseTypeListView;
    private final Context mContext;
    /**
     * May be null; every call site checks it before asking for the order total to be recomputed.
     */
    private final DeliveryOrderAdapter.IDeliveryClickListener mDeliveryClickListener;

    public DeliveryInnerUseTypeListAdapter(Context context, List<OrderUseTypeDetailProduct> models, NestFullListView useTypeListView, Map<String, OrderUseTypeDetailProduct> useTypeDetailProductMap, MS92_DeliveryOrderEntity selectedOrderEntity, DeliveryOrderAdapter.IDeliveryClickListener deliveryClickListener) {
        // Each row inflates the use-type item layout, holding a big-unit block and a small-unit
        // block that onBind shows or hides.
        super(R.layout.vehicle_delivery_usetype_item, models);
        this.mUseTypeListView = useTypeListView;
        this.mSelectedOrderEntity = selectedOrderEntity;
        this.mUseTypeDetailProductMap = useTypeDetailProductMap;
        this.mContext = context;
        this.mDeliveryClickListener = deliveryClickListener;
    }

    @Override
    public void onBind(int position, OrderUseTypeDetailProduct model, NestFullViewHolder holder) {
        // Both count headers get the same order-count label, and the per-row amount view is hidden
        // in all cases.
        UseType.setTextViewStyleByUseTypeKey(mContext, (TextView)holder.getView(R.id.tvUseType),model.getUseTypeKey());

        ((TextView) holder.getView(R.id.tv_big_danjia)).setText(R.string.text_order_count);
        ((TextView) holder.getView(R.id.tv_samll_danjia)).setText(R.string.text_order_count);
        holder.getView(R.id.txvUseTypeAmount).setVisibility(View.GONE);

        // Looked up once here and passed to both halves; it is null when the map has no entry for
        // this row, and then the planned and current counts show as 0.
        OrderUseTypeDetailProduct savedModel = mUseTypeDetailProductMap.get(mSelectedOrderEntity.getTID() + model.getProductID() + model.getStockSatus()+model.getUseTypeKey());
        // A blank big product ID means the product has no big unit, so its three big-unit
        // containers are hidden instead of bound.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(model.getBigProductID())) {
            onBindBig(model, holder, savedModel);
        } else {
            holder.getView(R.id.llbig).setVisibility(View.GONE);
            holder.getView(R.id.llbigcount).setVisibility(View.GONE);
            holder.getView(R.id.llBigprice).setVisibility(View.GONE);
        }
        // The small half is bound after the big half, so its VISIBLE setting of the small header
        // wins when a row has both units.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(model.getProductID())) {
            onBindSmall(model, holder, savedModel);
        } else {
            holder.getView(R.id.llsmall).setVisibility(View.GONE);
            holder.getView(R.id.llsmallcount).setVisibility(View.GONE);
            holder.getView(R.id.llsmallprice).setVisibility(View.GONE);
        }
    }

    /**
     * Binds the big-unit half: planned count, unit labels, count field, focus behaviour and the
     * minus and plus buttons, with the text watcher attached last.
     */
    private void onBindBig(final OrderUseTypeDetailProduct model, NestFullViewHolder holder, final OrderUseTypeDetailProduct savedModel) {
        ((TextView) holder.getView(R.id.edt_big_price)).setText(NumberUtils.getInt(savedModel == null ? "0" :savedModel.getBigProductPlanCount4Display()));
        ((TextView) holder.getView(R.id.tv_big_yuan)).setText(TextUtils.valueOfNoNull(model.getBigProductUnit()));

        final EditTextEx2 edtCount = (EditTextEx2) holder.getView(R.id.edt_big_count);
        // Rows can be rebound, so watchers from an earlier binding are removed before any setText
        // here, or that text would be handled as a user edit.
        edtCount.clearAllTextChangedListener();
        edtCount.setText(NumberUtils.getInt(TextUtils.valueOfNoNull(savedModel == null ?"0":savedModel.getBigProductCount4Display())));
        // Hidden here and shown again by onBindSmall, so the small header is visible only when the
        // row also has a small unit.
        holder.getView(R.id.tv_samll_danjia).setVisibility(View.INVISIBLE);
        holder.getView(R.id.llbig).setVisibility(View.VISIBLE);
        holder.getView(R.id.llbigcount).setVisibility(View.VISIBLE);
        holder.getView(R.id.llBigprice).setVisibility(View.VISIBLE);

        // The tag records which row this field was last bound to; the watcher compares it with its
        // own model's key and ignores edits that arrive after the field was rebound to another
        // row.
        edtCount.setTag(mSelectedOrderEntity.getTID() + model.getProductID() + model.getStockSatus()+model.getUseTypeKey());
        DebounceHelper.TextWatcherEx watcher = new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                // Reads the key at the time of the edit rather than at bind time, so a rebound
                // field looks up its current row.
                String tvTag = edtCount.getTag().toString();
                OrderUseTypeDetailProduct savedModel = mUseTypeDetailProductMap.get(tvTag);
                // Returns early when the row has no saved detail, the field now belongs to another
                // row, or the typed number equals the saved big count; empty text parses as 0.
                if (savedModel == null || !tvTag.equals(mSelectedOrderEntity.getTID() + model.getProductID() + model.getStockSatus()+model.getUseTypeKey())
                        || Utils.obj2int(savedModel.getBigProductCount4Display(),0) == Utils.obj2int(s.toString(),0))
                    return;

                // Single-back orders cannot be changed: the typed value is replaced by the saved
                // count and the totals and list are refreshed.
                if(mSelectedOrderEntity.isSingleBack()){
                    ToastEx.show(TextUtils.getString(R.string.info_RetiredSingleNotDistribution));
                    edtCount.setText(NumberUtils.getInt(savedModel.getBigProductCount4Display()));
                    edtCount.setSelection(edtCount.getText().toString().length());
                    if(mDeliveryClickListener!=null)
                        mDeliveryClickListener.totalOrderAmount();
                    mUseTypeListView.updateUI();
                }else {
                    // The debounced callback may see an older value; continuing only when it
                    // matches the field's current text keeps an outdated count out of the stock
                    // check.
                    if (!edtCount.getText().toString().equals(s.toString()))
                        return;
                    // Passes old big and small counts, then the new big count and the unchanged
                    // small count; under use-type key "10" the new count is negated, so typing 3
                    // sends -3.
                    boolean changeResult = StockOperationPresentation.getInstance().changeUseStockProductCount(
                            false
                            , savedModel.getProductID()
                            , savedModel.getStockSatus()
                            , Utils.obj2int(savedModel.getBigProductCount(), 0)
                            , Utils.obj2int(savedModel.getProductCount(), 0)
                            ,  ("10".equals(savedModel.getUseTypeKey()) ? -1 : 1)*Utils.obj2int(s.toString(),0)
                            , Utils.obj2int(savedModel.getProductCount(), 0));
                    if (changeResult) {
                        // Only an accepted change is stored, as the typed text, before totals and
                        // the list are refreshed.
                        savedModel.setBigProductCount(""+s.toString());
                        if(mDeliveryClickListener!=null)
                            mDeliveryClickListener.totalOrderAmount();
                        mUseTypeListView.updateUI();
                    } else {
                        ToastEx.show(mContext.getString(R.string.text_morethan_stock));
                        // On refusal the field goes back to the saved count; the watcher then sees
                        // that value and stops at its equality check.
                        edtCount.setText(NumberUtils.getInt(savedModel.getBigProductCount4Display()));
                        //手动将光标移至文本末端
                        edtCount.setSelection(edtCount.getText().toString().length());
                    }
                }
            }
        };
        edtCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // When a field holding 0 gains focus it is emptied so typing does not append
                    // to the zero; an empty field still counts as 0 in the watcher.
                    if (0==Utils.obj2int(edtCount.getText().toString().trim(),0)) {
                        edtCount.setText("");
                    }
                }
            }
        });


        ((TextView) holder.getView(R.id.tv_big_unit)).setText(TextUtils.valueOfNoNull(model.getBigProductUnit()));


        final Button edtBtnwages = (Button) holder.getView(R.id.btn_big_count_minus);
        edtBtnwages.setTag(mSelectedOrderEntity.getTID() + model.getProductID() + model.getStockSatus()+model.getUseTypeKey());

        //减按钮点击事件
        edtBtnwages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Single-back orders only get the notice; the count is not touched.
                if(mSelectedOrderEntity.isSingleBack()){
                    ToastEx.show(TextUtils.getString(R.string.info_RetiredSingleNotDistribution));
                }else {
                    String tvTag = edtBtnwages.getTag().toString();
                    // Focus goes to the field first, so the focus listener may empty a zero before
                    // the count is read.
                    edtCount.requestFocus();
                    // The decrement is refused when the field or the saved big count is already 0
                    // or less, so the value never goes below zero from this button.
                    if (Utils.obj2int(edtCount, 0) <= 0 || Utils.obj2int(mUseTypeDetailProductMap.get(tvTag).getBigProductCount4Display(), 0) <= 0) {
                        ToastEx.show(TextUtils.getString(R.string.label_info_CountNotBelowZero));
                    } else {
                        // Decrements the field's text, e.g. "3" becomes "2"; the watcher then runs
                        // the stock check and stores or restores the value.
                        edtCount.setText(MathUtils.subtract(NumberUtils.getInt(edtCount.getText().toString()), "1"));
                        //手动将光标移至文本末端
                        edtCount.setSelection(edtCount.getText().toString().length());
                    }
                }
            }
        });

        final Button btnParisePee = (Button) holder.getView(R.id.btn_big_count_plus);
        btnParisePee.setTag(mSelectedOrderEntity.getTID() + model.getProductID() + model.getStockSatus() + model.getUseTypeKey());
        //加按钮点击事件
        btnParisePee.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The plus button has no upper limit of its own; a value the stock cannot cover is
                // refused and restored by the watcher.
                if(mSelectedOrderEntity.isSingleBack()){
                    ToastEx.show(TextUtils.getString(R.string.info_RetiredSingleNotDistribution));
                }else {
                    edtCount.requestFocus();
                    // Increments the field's text, e.g. "2" becomes "3", then leaves the stock
                    // check to the watcher.
                    edtCount.setText(MathUtils.add(NumberUtils.getInt(edtCount.getText().toString()), "1"));
                    //手动将光标移至文本末端
                    edtCount.setSelection(edtCount.getText().toString().length());
                }
            }
        });

        // Sets the field again from the map with the same key as in onBind, or 0 when there is no
        // entry; the watcher is not attached yet, so this is not handled as an edit.
        OrderUseTypeDetailProduct tmpdtail = mUseTypeDetailProductMap.get(mSelectedOrderEntity.getTID() + model.getProductID() + model.getStockSatus() + model.getUseTypeKey());
        if (tmpdtail == null) {
            edtCount.setText("0");
        } else {
            edtCount.setText(NumberUtils.getInt(tmpdtail.getBigProductCount4Display()));
        }

        //手动将光标移至文本末端
        edtCount.setSelection(edtCount.getText().toString().length());
        // Attached after every setText in this method, so only later typing or button presses
        // reach the watcher.
        edtCount.addTextChangedListener(watcher);
    }

    /**
     * Binds the small-unit half the same way as the big half, but its edits change the small count
     * and store it with setProductCount.
     */
    private void onBindSmall(final OrderUseTypeDetailProduct model, NestFullViewHolder holder, final OrderUseTypeDetailProduct savedModel) {

        ((TextView) holder.getView(R.id.edt_small_price)).setText(NumberUtils.getInt(savedModel == null ? "0" :savedModel.getProductPlanCount4Display()));
        ((TextView) holder.getView(R.id.tv_small_yuan)).setText(TextUtils.valueOfNoNull(model.getProductUnit()));

        final EditTextEx2 edtCount = (EditTextEx2) holder.getView(R.id.edt_small_count);
        // Old watchers are removed before the text is reset, as in the big half, so rebinding does
        // not start a stock change.
        edtCount.clearAllTextChangedListener();
        edtCount.setText(NumberUtils.getInt(TextUtils.valueOfNoNull(savedModel == null ?"0":savedModel.getProductCount4Display())));
        // Shown even if the big half hid it, so any row with a small unit has the small header
        // visible.
        holder.getView(R.id.tv_samll_danjia).setVisibility(View.VISIBLE);
        holder.getView(R.id.llsmall).setVisibility(View.VISIBLE);
        holder.getView(R.id.llsmallcount).setVisibility(View.VISIBLE);
        holder.getView(R.id.llsmallprice).setVisibility(View.VISIBLE);


        // The same row key as the buttons and map entry; the watcher uses it to drop edits made
        // after the field was rebound to another row.
        edtCount.setTag(mSelectedOrderEntity.getTID() + model.getProductID() + model.getStockSatus()+model.getUseTypeKey());
        DebounceHelper.TextWatcherEx watcher = new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                String tvTag = edtCount.getTag().toString();
                OrderUseTypeDetailProduct savedModel = mUseTypeDetailProductMap.get(tvTag);
                // Stops when there is no saved detail, the field belongs to another row, or the
                // typed number equals the saved small count.
                if (savedModel == null || !tvTag.equals(mSelectedOrderEntity.getTID() + model.getProductID() + model.getStockSatus()+model.getUseTypeKey())
                        || Utils.obj2int(savedModel.getProductCount4Display(),0) == Utils.obj2int(s.toString(),0))
                    return;

                // Single-back orders refuse the edit, restore the saved small count and refresh
                // totals and the list.
                if(mSelectedOrderEntity.isSingleBack()){
                    ToastEx.show(TextUtils.getString(R.string.info_RetiredSingleNotDistribution));
                    edtCount.setText(NumberUtils.getInt(savedModel.getProductCount4Display()));
                    edtCount.setSelection(edtCount.getText().toString().length());
                    if(mDeliveryClickListener!=null)
                        mDeliveryClickListener.totalOrderAmount();
                    mUseTypeListView.updateUI();
                }else {
                    // Only the field's current text is sent to the stock check, not an older
                    // debounced value.
                    if (!edtCount.getText().toString().equals(s.toString()))
                        return;
                    // Here the big count is passed unchanged as the new big count and the typed
                    // small count, negated under use-type key "10", is the new small count.
                    boolean changeResult = StockOperationPresentation.getInstance().changeUseStockProductCount(
                            false
                            , savedModel.getProductID()
                            , savedModel.getStockSatus()
                            , Utils.obj2int(savedModel.getBigProductCount(), 0)
                            , Utils.obj2int(savedModel.getProductCount(), 0)
                            , Utils.obj2int(savedModel.getBigProductCount(), 0)
                            ,  ("10".equals(savedModel.getUseTypeKey()) ? -1 : 1)*Utils.obj2int(s.toString(),0)
                    );
                    if (changeResult) {
                        // Stored only after the stock check accepts it; totals and the list are
                        // then refreshed.
                        savedModel.setProductCount("" + s.toString());
                        if(mDeliveryClickListener!=null)
                            mDeliveryClickListener.totalOrderAmount();
                        mUseTypeListView.updateUI();
                    } else {
                        ToastEx.show(mContext.getString(R.string.text_morethan_stock));
                        // Restores the saved small count after a refusal; the watcher then sees a
                        // value equal to the saved count and stops.
                        edtCount.setText(NumberUtils.getInt(savedModel.getProductCount4Display()));
                        //手动将光标移至文本末端
                        edtCount.setSelection(edtCount.getText().toString().length());
                    }
                }
            }
        };
        edtCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Clears a zero on focus so the user types a fresh number.
                    if (0==Utils.obj2int(edtCount.getText().toString().trim(),0)) {
                        edtCount.setText("");
                    }
                }
            }
        });

        ((TextView) holder.getView(R.id.tv_small_unit)).setText(TextUtils.valueOfNoNull(model.getProductUnit()));

        final Button edtBtnwages = (Button) holder.getView(R.id.btn_small_count_minus);
        edtBtnwages.setTag(mSelectedOrderEntity.getTID() + model.getProductID() + model.getStockSatus()+model.getUseTypeKey());

        //减按钮点击事件
        edtBtnwages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single-back orders refuse button changes with the same notice as typed edits.
                if(mSelectedOrderEntity.isSingleBack()){
                    ToastEx.show(TextUtils.getString(R.string.info_RetiredSingleNotDistribution));
                }else {
                    String tvTag = edtBtnwages.getTag().toString();
                    edtCount.requestFocus();
                    // Refused when the field or the saved small count is already 0 or less.
                    if (Utils.obj2int(edtCount, 0) <= 0 || Utils.obj2int(mUseTypeDetailProductMap.get(tvTag).getProductCount4Display(), 0) <= 0) {
                        ToastEx.show(TextUtils.getString(R.string.label_info_CountNotBelowZero));
                    } else {
                        // Lowers the field by one, e.g. "1" becomes "0"; the watcher runs the
                        // stock check for the new value.
                        edtCount.setText(MathUtils.subtract(NumberUtils.getInt(edtCount.getText().toString()), "1"));
                        //手动将光标移至文本末端
                        edtCount.setSelection(edtCount.getText().toString().length());
                    }
                }
            }
        });

        final Button btnParisePee = (Button) holder.getView(R.id.btn_small_count_plus);
        btnParisePee.setTag(mSelectedOrderEntity.getTID() + model.getProductID() + model.getStockSatus()+model.getUseTypeKey());
        //加按钮点击事件
        btnParisePee.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Single-back orders only get the notice here too.
                if(mSelectedOrderEntity.isSingleBack()){
                    ToastEx.show(TextUtils.getString(R.string.info_RetiredSingleNotDistribution));
                }else {
                    edtCount.requestFocus();
                    // Raises the field by one; whether stock allows it is decided in the watcher,
                    // which restores the old count if not.
                    edtCount.setText(MathUtils.add(NumberUtils.getInt(edtCount.getText().toString()), "1"));
                    //手动将光标移至文本末端
                    edtCount.setSelection(edtCount.getText().toString().length());
                }
            }
        });

        // Last setText before the watcher is attached, from the saved detail or 0 when the map has
        // no entry.
        OrderUseTypeDetailProduct tmpdtail = mUseTypeDetailProductMap.get(mSelectedOrderEntity.getTID() + model.getProductID() + model.getStockSatus()+model.getUseTypeKey());
        if (tmpdtail == null) {
            edtCount.setText("0");
        } else {
            edtCount.setText(NumberUtils.getInt(tmpdtail.getProductCount4Display()));
        }
        //手动将光标移至文本末端
        edtCount.setSelection(edtCount.getText().toString().length());


        // Attached last, as in the big half, so none of the binding writes above reach the stock
        // check.
        edtCount.addTextChangedListener(watcher);

    }
}
