/*
 * Binds order summaries to list rows: number, status, source, product-kind count, total amount,
 * customer, date and operator. When an order asks for it, the row shows an action button with a
 * configured label. Tapping it opens WebActivity at a configured H5 path for that order, started
 * through the given starter. Errors raised while building or starting that launch are logged, not
 * thrown.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v002v.entity.OrderListDataEntity;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class OrderListAdapter  extends BaseAdapterEx2<OrderListDataEntity.Orders>
{
    /**
     * Starts the web page for a result; the adapter's context also comes from it in the
     * constructor.
     */
    private final AvoidOnActivityResultStarter mStarter;

    public OrderListAdapter(AvoidOnActivityResultStarter starter, int layout, List<OrderListDataEntity.Orders> dataList, String actionBtnName, String actionButtonH5Url)
    {
        super(starter.getContext(), layout, dataList);
        mStarter = starter;
        mActionButtonName = actionBtnName;
        mActionButtonH5Url = actionButtonH5Url;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, final OrderListDataEntity.Orders data)
    {
        // The first row hides its top divider. Both branches set visibility so a reused row view
        // keeps no state from an earlier position.
        if(position==0)
        {
            convertView.findViewById(R.id.itemTopLine).setVisibility(View.GONE);
        }
        else
        {
            convertView.findViewById(R.id.itemTopLine).setVisibility(View.VISIBLE);
        }
        ((TextView) convertView.findViewById(R.id.order_id)).setText(TextUtils.valueOfNoNull(data.getOrderNumber()));
        ((TextView) convertView.findViewById(R.id.order_statu)).setText(TextUtils.valueOfNoNull(data.getOrderStatus()));
        ((TextView) convertView.findViewById(R.id.txvOrderSource)).setText(TextUtils.valueOfNoNull(data.getOrderSourceName()));// 订单来源
        ((TextView)convertView.findViewById(R.id.order_type)).setText(TextUtils.valueOfNoNull(data.getProductCount()));//订单包含产品种类的数量
        ((TextView) convertView.findViewById(R.id.order_acount)).setText(NumberUtils.getPrice(data.getTotalSum()));//订单总金额
        ((TextView) convertView.findViewById(R.id.order_name)).setText(TextUtils.valueOfNoNull(data.getCustomerName()));
        ((TextView) convertView.findViewById(R.id.order_time)).setText(TextUtils.valueOfNoNull(data.getOrderDate()));//订单日期
        ((TextView) convertView.findViewById(R.id.operater_name)).setText(TextUtils.valueOfNoNull(data.getPersonName()));
        TextView txvSure = (TextView) convertView.findViewById(R.id.btnSure);
        // The button label and click handler are set only for orders that need the action; other
        // rows hide the button.
        if (data.isNeedShowActionButton())
        {
            txvSure.setText(mActionButtonName);
            txvSure.setVisibility(View.VISIBLE);
            txvSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Intent intent = new Intent(mContext, WebActivity.class);
                        // The order ID is appended to the resolved web URL as an extra query
                        // parameter. For example, order 88 adds "&OrderID=88".
                        intent.putExtra("url",ServerConfig.getWebServiceUrl(mContext, mActionButtonH5Url) + "&OrderID=" + data.getOrderID());
                        // Request code 0 is used for every order, so a result cannot tell which
                        // row launched it.
                        mStarter.startActivityForResult(intent,0);
                    }
                    catch (Exception e)
                    {
                        // The catch keeps the list usable; the log records the button label, H5
                        // path and order ID.
                        LogEx.e("订单管理项目跳转自定义动作按钮异常", mActionButtonName, mActionButtonH5Url, "OrderID=", data.getOrderID(), e);
                    }
                }
            });
        } else
        {
            txvSure.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Set once in the constructor and shared by all rows: the action button's label and the H5
     * path resolved into the web URL.
     */
    private final String mActionButtonName;
    private final String mActionButtonH5Url;
}
