/*
 * Shows a list with one row per BU item, each row holding a grid of checkable tag cells. The view
 * stores no checked state: each cell asks the listener through isTagChecked when it is bound and
 * again after a click, and onTagCheckedChanged is expected to change that state. Each row's grid
 * adapter is created once and kept on the GridView's tag, so a recycled row reuses it and only its
 * BU and tags are swapped. Read-only mode is on by default and is read only when cells are bound,
 * so call refresh() after changing it.
 */
package net.fentalio.vsfa.v134v.bu;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.widget.NoScrollListView;
import net.fentalio.vsfa.R;

public class BuTagListView extends NoScrollListView
{
    /**
     * Starts true, so tag cells ignore clicks until setReadOnlyMode(false) is called and the list
     * is bound again.
     */
    private boolean mReadOnlyMode = true;

    public BuTagListView(Context context)
    {
        super(context);
        init();
    }

    public BuTagListView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public BuTagListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BuTagListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private InnerListViewAdapter mListAdapter;
    private void init()
    {
        // In the layout editor preview no adapter is created, so mListAdapter stays null and
        // refresh() and setBuList() do nothing.
        if(isInEditMode())return;
        setAdapter(mListAdapter = new InnerListViewAdapter(getContext()));
    }

    public void refresh()
    {
        if (mListAdapter != null) mListAdapter.refresh();
    }

    public void setBuList(List<BUManager.BuTagOfCustomer_BU> bUList)
    {
        if (mListAdapter != null){
            mListAdapter.setOriginalItems(bUList);
            mListAdapter.refresh();
        }
    }

    /**
     * The listener owns the checked state; the grid only reads it and reports clicks.
     */
    public interface OnTagCheckedChangeListener{
        void onTagCheckedChanged(BUManager.BuTagOfCustomer_BU bu, BUManager.BuTagOfCustomer_Tag tag);

        boolean isTagChecked(BUManager.BuTagOfCustomer_BU bu, BUManager.BuTagOfCustomer_Tag tag);
    }

    private OnTagCheckedChangeListener mOnTagCheckedChangeListener;
    public void setOnTagCheckedChangeListener(OnTagCheckedChangeListener onTagCheckedChangeListener)
    {
        mOnTagCheckedChangeListener = onTagCheckedChangeListener;
    }

    public void setReadOnlyMode(boolean readOnlyMode){
        mReadOnlyMode = readOnlyMode;
    }

    private class InnerListViewAdapter extends BaseAdapterEx3<BUManager.BuTagOfCustomer_BU>
    {
        public InnerListViewAdapter(Context mContext) {
            super(mContext, R.layout.bu_tag_list_item_view);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull BUManager.BuTagOfCustomer_BU item) {
            holder.getTextView(R.id.txvName).setText(String.format("%s - %s", item.BuName, item.OptionTypeName));
            GridView gridView = holder.getGridView(R.id.gridView);
            // The adapter kept on the tag lets a recycled row reuse its grid adapter instead of
            // building a new one on each bind.
            InnerGridViewAdapter adapter = (InnerGridViewAdapter) gridView.getTag();
            if (adapter == null) {
                adapter = new InnerGridViewAdapter(mContext);
                gridView.setAdapter(adapter);
                gridView.setTag(adapter);
            }
            // The BU is set before the items are refreshed, so cells bound during refresh() pass
            // the right BU to isTagChecked.
            adapter.setBU(item);
            adapter.setOriginalItems(item.getTags());
            adapter.refresh();
        }
    }

    private class InnerGridViewAdapter extends BaseAdapterEx3<BUManager.BuTagOfCustomer_Tag> implements View.OnClickListener
    {
        private BUManager.BuTagOfCustomer_BU mBU;

        public InnerGridViewAdapter(Context mContext) {
            super(mContext, R.layout.search_customer_dialog_item,null);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull BUManager.BuTagOfCustomer_Tag item) {
            // The item layout's root view is cast directly, so that layout must be a
            // CheckedTextView.
            CheckedTextView checkedTextView = (CheckedTextView) holder.convertView;
            checkedTextView.setText(item.getTagName());
            checkedTextView.setChecked(mOnTagCheckedChangeListener != null && mOnTagCheckedChangeListener.isTagChecked(mBU, item));
            // Setting null in read-only mode also clears a click handler left on a recycled cell.
            checkedTextView.setOnClickListener(mReadOnlyMode ? null : this);
            // The tag item is stored on the cell so onClick can tell which tag was pressed.
            checkedTextView.setTag(R.id.TAG_KEY_ID_OTHER_DATA, item);
        }

        @Override
        public void onClick(View v) {
            BUManager.BuTagOfCustomer_Tag tag = (BUManager.BuTagOfCustomer_Tag) v.getTag(R.id.TAG_KEY_ID_OTHER_DATA);
            // After the listener handles the click, the cell's state is read back from
            // isTagChecked rather than simply flipped, so it shows whatever the listener decided;
            // with no listener it ends up unchecked.
            if (mOnTagCheckedChangeListener != null) mOnTagCheckedChangeListener.onTagCheckedChanged(mBU, tag);
            ((CheckedTextView) v).setChecked(mOnTagCheckedChangeListener != null && mOnTagCheckedChangeListener.isTagChecked(mBU, tag));
        }

        public void setBU(BUManager.BuTagOfCustomer_BU bu){
            mBU = bu;
        }
    }
}
