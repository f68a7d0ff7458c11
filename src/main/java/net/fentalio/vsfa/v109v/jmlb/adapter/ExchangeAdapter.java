/*
 * Binds each exchange request row with its apply date, remark and review state. The state text and
 * color come from the status key, compared without regard to case. Keys "01" and "02" show in red,
 * "03" in green and "04" in the secondary text color, each with its own string resource.
 */
package net.fentalio.vsfa.v109v.jmlb.adapter;

import android.content.Context;
import android.graphics.Color;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v109v.jmlb.exchange.ExchangeListItem;

//兑换列表适配器
public class ExchangeAdapter extends BaseAdapterEx3<ExchangeListItem> {

    public ExchangeAdapter(Context context, List<ExchangeListItem> mData) {
        super(context, R.layout.jmlcoin_exchange_listview_item, mData);
    }

    @Override
    public void convertView(ViewHolder viewHolder, ExchangeListItem item) {
        //获取兑换时间
        viewHolder.getTextView(R.id.jmlcoin_exchange_list_date).setText(item.getApplyDate());
        //获取兑换原因
        if (item.getApplyRemark() == null) {
            viewHolder.getTextView(R.id.jmlcoin_exchange_list_declare).setText("");
        } else {
            viewHolder.getTextView(R.id.jmlcoin_exchange_list_declare).setText(item.getApplyRemark());
        }
        if(item.getStatusKey().equalsIgnoreCase("01")){
            viewHolder.getTextView(R.id.jmlcoin_exchange_list_state).setTextColor(Color.RED);//待审核红色
            viewHolder.getTextView(R.id.jmlcoin_exchange_list_state).setText(TextUtils.getString(R.string.z2089));
        }else if(item.getStatusKey().equalsIgnoreCase("02")){
            viewHolder.getTextView(R.id.jmlcoin_exchange_list_state).setTextColor(Color.RED);   //未通过红色
            viewHolder.getTextView(R.id.jmlcoin_exchange_list_state).setText(TextUtils.getString(R.string.text_label_UnChecked));
        }else if(item.getStatusKey().equalsIgnoreCase("03")){
            viewHolder.getTextView(R.id.jmlcoin_exchange_list_state).setTextColor(Color.GREEN);//以通过绿色
            viewHolder.getTextView(R.id.jmlcoin_exchange_list_state).setText(TextUtils.getString(R.string.z2076));
        }else if(item.getStatusKey().equalsIgnoreCase("04")){
            // Status "04" takes its color from the secondary_text resource through the context
            // instead of a fixed Color constant.
            viewHolder.getTextView(R.id.jmlcoin_exchange_list_state).setTextColor(mContext.getResources().getColor(R.color.secondary_text));
            viewHolder.getTextView(R.id.jmlcoin_exchange_list_state).setText(TextUtils.getString(R.string.z2074));
        }else {
            // Any other key is only logged at debug level, and the state view keeps whatever text
            // and color it already had.
            LogEx.d("审核状态错误");
        }
    }

}
