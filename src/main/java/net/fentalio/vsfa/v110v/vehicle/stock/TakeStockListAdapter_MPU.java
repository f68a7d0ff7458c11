/*
 * Binds and sorts SKU rows for the stock-take list on top of CommonSkuListAdapter1. The
 * count-change sub-view hook is extended to also show each sub model's second info text. refresh
 * sorts the backing list in place by the configured key before the parent redraws.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.CommonSkuListAdapter1;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;

public class TakeStockListAdapter_MPU extends CommonSkuListAdapter1 {

    public TakeStockListAdapter_MPU(Context context, @Nullable List<InnerModel> innerModelList) {
        super(context,innerModelList);
    }

    /**
     * Runs the parent's handling first, so the extra info text is set after the parent's own
     * updates.
     */
    @Override
    protected void convertView_InitSubView_OnDebounceCountChanged(ViewHolder holder, InnerSubModel subModels, int position) {
        super.convertView_InitSubView_OnDebounceCountChanged(holder, subModels, position);
        TextView txvInfo2 = holder.getTextView(R.id.txvInfo2);
        txvInfo2.setText(subModels.getInfo2());
    }

    @Override
    public void refresh() {
        if(getOriginaItems()!=null){
            sort(getOriginaItems());
        }
        super.refresh();
    }

    /**
     * Status keys from the database query, loaded once on the first StockStatus comparison and
     * reused afterwards.
     */
    private ArrayList<String> mStatusKeyList;
    protected void sort(@NonNull final List<InnerModel> allSkuList){
        // Same ordering rules as the other take-stock adapter, but the belong name comes from each
        // model's tag and the status from getStatusKey. The tag is cast on every comparison,
        // whatever the sort key, so each tag must be a ProductSKUEntity or null; a null tag fails
        // only when ProductBelongKey is used.
        Collections.sort(allSkuList,(pointItem1, pointItem2) -> {
            ProductSKUEntity productSKUEntity1 = (ProductSKUEntity) pointItem1.getTag();
            ProductSKUEntity productSKUEntity2 = (ProductSKUEntity) pointItem2.getTag();
            switch (VSfaConfig.getSortTypeKey4TakeStock()) {
                case "Name":
                    return String.CASE_INSENSITIVE_ORDER.compare(pointItem1.getName4Comparator(),pointItem2.getName4Comparator());
                case "ProductBelongKey":
                    int result = String.CASE_INSENSITIVE_ORDER.compare(productSKUEntity1.getProductBelongName(), productSKUEntity2.getProductBelongName());
                    if (result != 0) {
                        return result;
                    }
                    return String.CASE_INSENSITIVE_ORDER.compare(pointItem1.getName4Comparator(),pointItem2.getName4Comparator());
                case "StockStatus":
                    if(mStatusKeyList==null){
                        mStatusKeyList = new ArrayList<>(DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys)).keySet());
                    }
                    // A status not in the list gets index -1 and sorts before all known statuses.
                    result = Integer.compare(mStatusKeyList.indexOf(pointItem1.getStatusKey()), mStatusKeyList.indexOf(pointItem2.getStatusKey()));
                    if (result != 0) {
                        return result;
                    }
                    return String.CASE_INSENSITIVE_ORDER.compare(pointItem1.getName4Comparator(),pointItem2.getName4Comparator());
            }
            return 0;
        });
    }
}
