/*
 * Lists customers to choose from, each row with name, channel, address and a checkbox that mirrors
 * the item's selected flag, and filters the list by a typed keyword. The flag lives on the item
 * itself, so a choice survives both filtering and view reuse.
 */
package net.fentalio.vsfa.v112v.routemanage.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v112v.routemanage.entity.RouteCustomerEntity;

public class SelectCustomerAdapter extends BaseAdapterEx3<RouteCustomerEntity.RouteCustomers> {

    public SelectCustomerAdapter(Context context, List<RouteCustomerEntity.RouteCustomers> items) {
        super(context, R.layout.route_select_customer_item, items);
    }


    @Override
    public void convertView(BaseAdapterEx3.ViewHolder holder, final RouteCustomerEntity.RouteCustomers item) {
        ((TextView) holder.getView(R.id.txvCustomerName)).setText(TextUtils.valueOfNoNull(item.getCustomerName()));
        ((TextView) holder.getView(R.id.txvCustomerChannel)).setText(item.getChannel());
        ((TextView) holder.getView(R.id.tv_adress)).setText(TextUtils.valueOfNoNull(item.getAddress()));
        View linearLayout = (LinearLayout) holder.getView(R.id.llRootLayout);
        final CheckBox rbSelect = (CheckBox) holder.getView(R.id.cbSelect);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click landed on the row rather than the box, so the box has not toggled; the
                // flag is flipped first and then pushed to the box.
                item.setSelected(!item.isSelected());
                rbSelect.setChecked(item.isSelected());
            }
        });
        //勾选框自身切换勾选状态，这里只同步选中标记
        rbSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setSelected(!item.isSelected());
            }
        });
        // A reused row may still show the previous item's state, so the box is set from this
        // item's flag on every bind.
        rbSelect.setChecked(item.isSelected());
    }

    @Override
    protected List<RouteCustomerEntity.RouteCustomers> performFiltering(@NonNull List<RouteCustomerEntity.RouteCustomers> allItem, CharSequence constraint, Object... arg2) {
        // Blank or whitespace-only input returns the full list object itself, not a copy.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(constraint)) {
            return allItem;
        }

        LinkedList<RouteCustomerEntity.RouteCustomers> resultList = new LinkedList<>();
        for (RouteCustomerEntity.RouteCustomers routeCustomers : allItem) {
            String customerName = TextUtils.valueOfNoNull(routeCustomers.getCustomerName());
            String customerNumber = TextUtils.valueOfNoNull(routeCustomers.getCustomerNumber());
            // Keeps a customer when the keyword is a substring of the name or the customer number,
            // or when the pinyin matcher accepts the name. Example: keyword 01 keeps a customer
            // numbered A0012 whatever its name.
            if (customerName.contains(constraint)
                    || customerNumber.contains(constraint)
                    || HanziToPinyinUtils.matchKeyWord2PinYin(customerName, constraint.toString(), 7)) {
                resultList.add(routeCustomers);
            }
        }

        // Matches keep the order they had in allItem.
        return resultList;
    }
}
