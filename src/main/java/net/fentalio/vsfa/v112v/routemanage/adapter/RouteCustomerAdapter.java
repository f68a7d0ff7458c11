/*
 * Binds route customers into a draggable list, showing name, channel and address, a remove button
 * behind a confirmation dialog, and an optional selection checkbox. Selection is kept in a map
 * keyed by customer ID, which outlasts row rebinds. Each click on the checkbox or the row toggles
 * the item's flag and adds or removes its map entry. Each bind then rebuilds the flag and checkbox
 * from that map. Removing a customer edits the same list the base adapter holds, refreshes the
 * rows and reports the shorter list to the registered DataChangeListener.
 */
package net.fentalio.vsfa.v112v.routemanage.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v112v.routemanage.entity.RouteCustomerEntity;

public class RouteCustomerAdapter extends BaseItemDraggableAdapter<RouteCustomerEntity.RouteCustomers, BaseViewHolder> {

    /**
     * Same list object handed to the base adapter, so removing from it changes what the adapter
     * displays.
     */
    private final List<RouteCustomerEntity.RouteCustomers> mCustomerList;
    /**
     * Selected customers by customer ID; on each bind this map, not the item flag, decides the
     * checked state.
     */
    private Map<String, RouteCustomerEntity.RouteCustomers> mRouteCustomersMap = new HashMap<>();
    private boolean isCanSelect = false;
    private DataChangeListener mDataChangeListener;
    private final Activity mActivity;

    /**
     * Called after a customer is removed, with the list that remains.
     */
    public interface DataChangeListener {
        void onCustomerCountChanged(List<RouteCustomerEntity.RouteCustomers> list);
    }

    public RouteCustomerAdapter(Activity activity, List<RouteCustomerEntity.RouteCustomers> customerList) {
        super(R.layout.route_customer_item, customerList);
        this.mCustomerList = customerList;
        this.mActivity = activity;
    }


    /**
     * Swaps two elements in place; an index outside the list throws IndexOutOfBoundsException from
     * get or set.
     */
    public static <T> void indexExchange(List<T> list, int index1, int index2) {
        T temp = list.get(index1);
        list.set(index1, list.get(index2));
        list.set(index2, temp);
    }


    @Override
    protected void convert(BaseViewHolder helper, final RouteCustomerEntity.RouteCustomers item) {

        ((TextView) helper.getView(R.id.txvCustomerName)).setText(TextUtils.valueOfNoNull(item.getCustomerName()));
        ((TextView) helper.getView(R.id.txvCustomerChannel)).setText(item.getChannel());
        ((TextView) helper.getView(R.id.tv_adress)).setText(TextUtils.valueOfNoNull(item.getAddress()));
        convert_Operation(helper, item);
        final CheckBox rbSelect = helper.getView(R.id.cbSelect);
        // Only visibility depends on isCanSelect; listeners and checked state are still set below,
        // and the row click still toggles selection when the box is hidden.
        rbSelect.setVisibility(isCanSelect ? View.VISIBLE : View.GONE);
        //勾选框和整行都可切换选中状态
        rbSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already toggled itself by now, so it is set from the item's old
                // flag to keep box, flag and map in agreement.
                if (item.isSelected()) {
                    rbSelect.setChecked(false);
                    item.setSelected(false);
                    mRouteCustomersMap.remove(item.getCustomerID());
                } else {
                    rbSelect.setChecked(true);
                    item.setSelected(true);
                    mRouteCustomersMap.put(item.getCustomerID(), item);
                }
            }
        });

        helper.getView(R.id.llRootLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.isSelected()) {
                    rbSelect.setChecked(false);
                    item.setSelected(false);
                    mRouteCustomersMap.remove(item.getCustomerID());

                } else {
                    rbSelect.setChecked(true);
                    item.setSelected(true);
                    mRouteCustomersMap.put(item.getCustomerID(), item);
                }
            }
        });

        // Recycled views carry the previous item's state, so flag and box are rebuilt from the
        // map: an ID present in the map shows checked, any other ID shows unchecked.
        if (mRouteCustomersMap.get(item.getCustomerID()) == null) {
            item.setSelected(false);
            rbSelect.setChecked(false);
        } else {
            item.setSelected(true);
            rbSelect.setChecked(true);
        }
    }


    private void convert_Operation(BaseViewHolder holder, final RouteCustomerEntity.RouteCustomers item) {
        /*
         * 移除门店前需二次确认
         */
        LinearLayout view = holder.getView(R.id.llOperation);
        // Items marked only-show hide the whole operation area, including the remove button.
        if (item.isOnlyShow())
            view.setVisibility(View.GONE);
        else
            view.setVisibility(View.VISIBLE);
        holder.getView(R.id.btnRemove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the confirm button has a listener; cancel passes null and leaves the list
                // unchanged.
                MessageUtils.showMessageBox(mActivity, R.drawable.ic_more_warning, R.string.label_warning_infomation,
                        VSfaI18N.getGlobalReplacedString(
                                R.string.label_text_RemoveStoreInfo), net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                mCustomerList.remove(item);
                                // Rebinds every row after the removal, and each rebind reads
                                // selection from the map again.
                                notifyDataSetChanged();
                                if (mDataChangeListener != null) {
                                    mDataChangeListener.onCustomerCountChanged(mCustomerList);
                                }
                            }
                        }, net.fentalio.printer.R.string.info_cancle, null);

            }
        });
    }

    public Map<String, RouteCustomerEntity.RouteCustomers> getRouteCustomersMap() {
        return mRouteCustomersMap;
    }

    public void setRouteCustomersMap(Map<String, RouteCustomerEntity.RouteCustomers> routeCustomersMap) {
        // Replaces the map rather than merging, and keeps the caller's map object, so later
        // selection clicks write into it; rows show the new selection only when next bound.
        this.mRouteCustomersMap = routeCustomersMap;
    }

    public void setCanSelect(boolean canSelect) {
        // Affects checkbox visibility only for rows bound after this call.
        isCanSelect = canSelect;
    }

    public void setOnDataChangeListener(DataChangeListener dataChangeListener) {
        this.mDataChangeListener = dataChangeListener;
    }
}
