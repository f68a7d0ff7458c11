/*
 * Binds product rows to a list view; each row shows a serial number, a status, a name, a delete
 * button and up to three count lines, each with an editable count and minus and plus buttons.
 * convertView fills the row and passes each visible child to convertView_InitSubView. That method
 * wires the count field so that typed or stepped values go through an overridable hook into
 * InnerSubModel.setCount and then to any OnCountChangedListener. An adapter-wide flag can put
 * every count line into a decrease-only mode. Deleting asks for confirmation and then calls an
 * external listener; sorting reorders the item list in place and refreshes.
 */
package net.fentalio.vsfa.v001v.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.TimestampComparator;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * Each InnerModel fills one row, and each of its first three InnerSubModel children fills one
 * count line inside that row.
 */
public class CommonSkuListAdapter1 extends BaseAdapterEx3<CommonSkuListAdapter1.InnerModel>
{
    public CommonSkuListAdapter1(Context context, @Nullable List<InnerModel> data)
    {
        super(context, R.layout.common_sku_list_item_1, data);
    }

    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull final InnerModel item)
    {
        //序号
        if(holder.getTextView(R.id.txvSN) != null)
            holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(holder.position+1));
        //状态
        StockStatusEnum.initTextView(holder.getTextView(R.id.txvStatus), item.getStatusKey());
        holder.getTextView(R.id.txvName).setText(item.getName());
        holder.getView(R.id.btnDelete).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v)
            {
                new AlertDialog.Builder(mContext)
                        .setTitle(item.getName())
                        .setMessage(R.string.label_info_DeleteEnsure)
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which)
                            {
                                // The adapter does not remove the item itself; it calls refresh()
                                // right after the listener returns, so any change the listener
                                // makes to the data is redrawn. With no listener set, confirming
                                // does nothing.
                                if(mOnItemDeleteListener!=null) {
                                    mOnItemDeleteListener.onItemDelete(item);
                                    refresh();
                                }
                            }
                        }).show();
            }
        });
        // The layout has three fixed slots. With five children, slots 0 to 2 show children 0 to 2
        // and the rest are not displayed; with one child, slots 1 and 2 are set to GONE.
        View[] layoutProductUnits = new View[]{
                holder.getView(R.id.layoutProductUnit0),
                holder.getView(R.id.layoutProductUnit1),
                holder.getView(R.id.layoutProductUnit2)
        };
        List<InnerSubModel> childList = item.getChildren();
        for (int i = 0, layoutProductUnitsLength = layoutProductUnits.length; i < layoutProductUnitsLength; i++)
        {
            View productUnit = layoutProductUnits[i];
            if(childList.size() > i) {
                productUnit.setVisibility(View.VISIBLE);
                // The sub ViewHolder is cached in the slot's tag, so it is created once per slot
                // view and reused when the row view is rebound.
                if(productUnit.getTag() == null)
                    productUnit.setTag(new ViewHolder(productUnit, null));
                convertView_InitSubView((ViewHolder)productUnit.getTag(), childList.get(i));
            }
            else
                productUnit.setVisibility(View.GONE);
        }
    }

    protected void convertView_InitSubView(final BaseAdapterEx3.ViewHolder subViewHolder, final InnerSubModel subModel)
    {
        // An info pair is shown only when both its label and its info are non-blank; INVISIBLE
        // still keeps the pair's layout space, unlike GONE.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(subModel.getLabel1()) || TextUtils.isEmptyOrOnlyWhiteSpace(subModel.getInfo1()))
            subViewHolder.getView(R.id.layoutInfo1).setVisibility(View.INVISIBLE);
        else {
            subViewHolder.getView(R.id.layoutInfo1).setVisibility(View.VISIBLE);
            subViewHolder.getTextView(R.id.txvLabel1).setText(subModel.getLabel1());
            subViewHolder.getTextView(R.id.txvInfo1).setText(subModel.getInfo1());
        }

        if(TextUtils.isEmptyOrOnlyWhiteSpace(subModel.getLabel2()) || TextUtils.isEmptyOrOnlyWhiteSpace(subModel.getInfo2()))
            subViewHolder.getView(R.id.layoutInfo2).setVisibility(View.INVISIBLE);
        else {
            subViewHolder.getView(R.id.layoutInfo2).setVisibility(View.VISIBLE);
            subViewHolder.getTextView(R.id.txvLabel2).setText(subModel.getLabel2());
            subViewHolder.getTextView(R.id.txvInfo2).setText(subModel.getInfo2());
        }

        final EditTextEx2 view = (EditTextEx2) subViewHolder.getView(R.id.edtCount);
        // Row views are reused. Without this clear, the setText below would fire a watcher left by
        // an earlier bind, and that watcher would write this row's count into the earlier
        // sub-model.
        view.clearAllTextChangedListener();
        view.setText(NumberUtils.getInt(subModel.getCount()));
        view.setSelection(view.getText().length());
        view.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s)
            {
                final int newCount = Utils.obj2int(s);
                // Skipping unchanged values means the setText done while binding does not write
                // back. For example, with a count of 3, typing 5 calls the hook with 5, while
                // rebinding that shows "3" does nothing.
                if(newCount == subModel.getCount())return;
                convertView_InitSubView_OnDebounceCountChanged(subViewHolder, subModel, newCount);
            }
        });
        view.setOnFocusChangeListener((v, hasFocus) ->{
            // Any text that reads as 0 counts here, so "0" and "0.0" are both cleared.
            if(hasFocus && Utils.obj2double(view.getText().toString(), 0d) == 0d)view.setText("");//获得焦点时，如果是0，则清空
        });
        subViewHolder.getView(R.id.btnMinus).setOnClickListener(v -> {
            // Hiding the keyboard and clearing focus first keeps the focus listener from clearing
            // the text just after the button sets it.
            SoftKeyboardUtils.hideAndClearFocus(mContext, view);
            // An unreadable count is treated as 0. For example, "4" becomes "3", and the watcher
            // then stores 3; "0" would become -1, so the toast shows and the text is left
            // unchanged. Minus still works in decrease-only mode.
            int newCount = Utils.obj2int(view, 0) - 1;
            if(newCount < 0){ToastEx.show(R.string.label_info_CountNotBelowZero);return;}
            view.setText(NumberUtils.getInt(newCount));
        });
        subViewHolder.getView(R.id.btnPlus).setOnClickListener(v -> {
            // The flag is read at click time, so the plus button follows a change at once, while
            // the field's focusability below changes only on the next bind.
            if(mEnableOnlyDecreaseMode) {
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1033));
                return;
            }
            SoftKeyboardUtils.hideAndClearFocus(mContext, view);
            int newCount = Utils.obj2int(view, 0) + 1;
            view.setText(NumberUtils.getInt(newCount));
        });
        // In decrease-only mode the field cannot take focus, so the keyboard cannot change the
        // count; tapping it only shows a toast.
        if(mEnableOnlyDecreaseMode) {
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            view.setOnClickListener(v -> ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1034)));
        } else {
            // The else branch restores focus and removes the click listener, because a reused view
            // may still hold the decrease-only settings from an earlier bind.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setOnClickListener(null);
        }

        subViewHolder.getTextView(R.id.txvUnit).setText(subModel.getEndOfLineInfo());
    }

    /**
     * This is an override point for subclasses that react to a count change; the default only
     * stores the count, which in turn fires the sub-model's own listener.
     */
    protected void convertView_InitSubView_OnDebounceCountChanged(final BaseAdapterEx3.ViewHolder subViewHolder, final InnerSubModel subModel, int newCount){
        subModel.setCount(newCount);
    }

    private boolean mEnableOnlyDecreaseMode;
    public void setEnableOnlyDecreaseMode(boolean enableOnlyDecreaseMode){
        mEnableOnlyDecreaseMode = enableOnlyDecreaseMode;
    }

    private OnItemDeleteListener mOnItemDeleteListener;
    public void setOnItemDeleteListener(OnItemDeleteListener onItemDeleteListener) {
        mOnItemDeleteListener = onItemDeleteListener;
    }
    public interface OnItemDeleteListener{
        void onItemDelete(InnerModel item);
    }

    /**
     * Row data for one product; it can be sorted by name or by timestamp through the two
     * comparator interfaces.
     */
    public static class InnerModel implements TimestampComparator.ITimestampComparator, NameComparator.INameComparator
    {
        private String mId;
        private CharSequence mName;
        private String mName4Comparator;
        private String mStatusKey;
        private Object mTag;
        /**
         * Holds extra objects keyed by int, next to the single untyped tag in mTag.
         */
        private final SparseArray<Object> mTags = new SparseArray<Object>();
        private final List<InnerSubModel> mChildren = new ArrayList<>();
        /**
         * The timestamp defaults to the creation time, so sortByTimestamp orders rows by when they
         * were built unless it is set explicitly.
         */
        private long mTimestamp = System.currentTimeMillis();

        public void addChild(@NonNull InnerSubModel child){
            mChildren.add(child);
        }
        public void addChildren(@NonNull Collection<InnerSubModel> children){
            mChildren.addAll(children);
        }
        public InnerSubModel getChild(int index){
            return mChildren.get(index);
        }
        @NonNull
        public List<InnerSubModel> getChildren(){
            // This returns the live list, so changes made through it change what the row shows on
            // the next bind.
            return mChildren;
        }

        public String getId() {
            return mId;
        }
        public void setId(String id) {
            mId = id;
        }

        public CharSequence getName() {
            return mName;
        }
        public void setName(CharSequence name) {
            mName = name;
        }
        @NonNull
        @Override
        public String getName4Comparator() {
            // When no comparator name is set, the display name converted by
            // TextUtils.valueOfNoNull is used for sorting instead.
            return mName4Comparator==null?TextUtils.valueOfNoNull(getName()):mName4Comparator;
        }
        @Override
        public void setName4Comparator(@NonNull String name4Comparator) {
            mName4Comparator = name4Comparator;
        }

        public String getStatusKey() {
            return mStatusKey;
        }
        public void setStatusKey(String statusKey) {
            mStatusKey = statusKey;
        }

        @SuppressWarnings("unchecked")
        public <TagType> TagType getTag() {
            // The cast is unchecked, so a wrong TagType shows up as a ClassCastException where the
            // result is assigned, not here.
            return (TagType)mTag;
        }
        public void setTag(Object tag) {
            mTag = tag;
        }
        @SuppressWarnings("unchecked")
        public <TagType> TagType getTag(int key) {
            return (TagType)mTags.get(key);
        }
        public void putTag(int key, Object tag) {
            mTags.put(key, tag);
        }

        @Override
        public long getTimestamp() {
            return mTimestamp;
        }
        @Override
        public void setTimestamp(long timestamp) {
            mTimestamp = timestamp;
        }
    }


    public void sortByName() {
        // Null or empty data returns without refreshing; otherwise the adapter's own list is
        // sorted in place, so its order persists beyond this call.
        if(getItems() == null || getItems().size()<=0)return;
        Collections.sort(getItems(), new NameComparator());
        refresh();
    }

    public void sortByTimestamp() {
        if(getItems() == null || getItems().size()<=0)return;
        Collections.sort(getItems(), new TimestampComparator());
        refresh();
    }

    /**
     * One count line tied to a fixed product ID, with up to two label/info pairs and a trailing
     * text such as a unit.
     */
    public static class InnerSubModel
    {
        private CharSequence mLabel1;
        private CharSequence mInfo1;
        private CharSequence mLabel2;
        private CharSequence mInfo2;
        private int mCount;
        private CharSequence mEndOfLineInfo;//每行最后面的展示信息，仅个数除外，比如单位
        private final String mProductID; //本项数据所对应的产品对象的ID
        private OnCountChangedListener mOnCountChangedListener;

        public InnerSubModel(String productID)
        {
            super();
            mProductID = productID;
        }

        public int getCount() {
            return mCount;
        }
        public void setCount(int count) {
            // Equal values return early, so the listener fires only on a real change: 2 to 2 is
            // silent, while 2 to 3 calls onCountChanged(3).
            if(mCount == count)return;
            mCount = count;
            if(mOnCountChangedListener != null)
                mOnCountChangedListener.onCountChanged(count);
        }

        public CharSequence getEndOfLineInfo() {
            return mEndOfLineInfo;
        }
        public void setEndOfLineInfo(CharSequence unit) {
            mEndOfLineInfo = unit;
        }

        public CharSequence getInfo1() {
            return mInfo1;
        }
        public void setInfo1(CharSequence info1) {
            mInfo1 = info1;
        }
        public CharSequence getInfo2() {
            return mInfo2;
        }
        public void setInfo2(CharSequence info2) {
            mInfo2 = info2;
        }

        public CharSequence getLabel1() {
            return mLabel1;
        }
        public void setLabel1(CharSequence label1) {
            mLabel1 = label1;
        }
        public CharSequence getLabel2() {
            return mLabel2;
        }
        public void setLabel2(CharSequence label2) {
            mLabel2 = label2;
        }

        public String getProductID() {
            return mProductID;
        }

        public void setOnCountChangedListener(OnCountChangedListener onCountChangedListener){
            mOnCountChangedListener = onCountChangedListener;
        }
    }
    public interface OnCountChangedListener{
        void onCountChanged(int newCount);
    }
}
