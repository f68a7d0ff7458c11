/*
 * Backs a list view of the fee items chosen for a sale-put record. The public list
 * mSelectedFeeItemList is handed to the base adapter as its items, and add, delete and replace
 * change that list and then call refresh. The list can be saved to and reloaded from a
 * JMLXLSB_StateManager, or refilled from the database in edit mode.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.add;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v114v.jmlxlsb.JMLXLSB_StateManager;

public class JMLXLSB_OtherFeeItemsAdapter extends BaseAdapterEx3<JMLXLSB_OtherFeeItem>{
    public final List<JMLXLSB_OtherFeeItem> mSelectedFeeItemList = new ArrayList<>();
    public final JMLXLSB_StateManager mCache;

    public JMLXLSB_OtherFeeItemsAdapter(Context context) {
        super(context, R.layout.jml_xlsb_add_other_fee_item, null);
        setOriginalItems(mSelectedFeeItemList);
        mCache = new JMLXLSB_StateManager();
    }

    public void add(JMLXLSB_OtherFeeItem otherFeeItem) {
        mSelectedFeeItemList.add(otherFeeItem);
        refresh();
    }

    /**
     * Removal uses equals, which this item type does not override, so the very same instance must
     * be passed.
     */
    public void delete(JMLXLSB_OtherFeeItem itemToBeDeleted) {
        mSelectedFeeItemList.remove(itemToBeDeleted);
        refresh();
    }

    /**
     * oldItem must be in the list. The new item is inserted at oldItem's index, which pushes
     * oldItem one place right, and then oldItem is removed. For example, replacing B with D in [A,
     * B, C] gives [A, D, B, C] and then [A, D, C].
     */
    public void replace(JMLXLSB_OtherFeeItem oldItem, JMLXLSB_OtherFeeItem newItem) {
        mSelectedFeeItemList.add(mSelectedFeeItemList.indexOf(oldItem), newItem);
        mSelectedFeeItemList.remove(oldItem);
        refresh();
    }

    public void save2cache() {
        mCache.setSelectedFeeItemList(mSelectedFeeItemList);
        mCache.commit();
    }

    /**
     * The list is always cleared first, so a null or empty cache leaves it empty. Unlike the
     * mutators above, this does not call refresh.
     */
    public void restoreFromCache() {
        mSelectedFeeItemList.clear();
        List<JMLXLSB_OtherFeeItem> cacheList = mCache.getSelectedFeeItemList();
        if(cacheList != null && cacheList.size()>0)
            mSelectedFeeItemList.addAll(mCache.getSelectedFeeItemList());
    }

    /**
     * Replaces the list with the stored rows of the given record; getListByMs214Id never returns
     * null, so addAll is always safe to call here.
     */
    public void restoreWhenInEditMode(String ms214Id) {
        mSelectedFeeItemList.clear();
        mSelectedFeeItemList.addAll(JMLXLSB_OtherFeeItem.getListByMs214Id(ms214Id));
    }

    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull JMLXLSB_OtherFeeItem item) {
        holder.getTextView(R.id.txvName).setText(item.Name);
        holder.getView(R.id.txvCash).setVisibility(item.IsCash?View.VISIBLE:View.GONE);
        // A negative Operation shows the amount in red with a minus sign in front, so Operation
        // "-1" with Amount "20" shows a red -20. Any other value shows the amount as stored.
        if(Utils.obj2int(item.Operation, 1)<0) {
            holder.getTextView(R.id.txvAmount).setText(HtmlCompat.fromHtml(String.format("<font color='red'>-%s</font>", item.Amount), HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            holder.getTextView(R.id.txvAmount).setText(item.Amount);
        }
    }
}
