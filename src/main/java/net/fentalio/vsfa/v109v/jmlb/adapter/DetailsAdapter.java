/*
 * Binds each transaction detail row with its time, type name, coin amount, balance after the
 * transaction and remark. The coin text is parsed once, and its sign decides the amount's color,
 * the type label and the indicator circle. HasDetail 1 shows the right-hand arrow.
 */
package net.fentalio.vsfa.v109v.jmlb.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v109v.jmlb.entity.BillingDetailsResponse;

//交易明细列表适配器
public class DetailsAdapter extends BaseAdapterEx3<BillingDetailsResponse.BillingDetailsDate.DetailRecordsBean>{

    public DetailsAdapter(Context mContext, List<BillingDetailsResponse.BillingDetailsDate.DetailRecordsBean> mData) {
        super(mContext, R.layout.jmlcoin_detail_listview_item, mData);
    }

    @Override
    public void convertView(ViewHolder viewHolder, BillingDetailsResponse.BillingDetailsDate.DetailRecordsBean item) {
        //跳转图标
        viewHolder.getView(R.id.ic_right_indicator).setVisibility(item.getHasDetail() == 1 ? View.VISIBLE : View.INVISIBLE);
        //获取交易时间
        viewHolder.getTextView(R.id.jmlcoin_detail_exchangehour).setText(item.getRecordTime());
        //获取交易类别
        viewHolder.getTextView(R.id.jmlcoin_detail_category).setText(item.getTypeName());    //这个是名字
        //获取JML币值
        String jmlcoin_count = item.getCoin();
        viewHolder.getTextView(R.id.jmlcoin_detail_count).setText(TextUtils.valueOfNoNull(jmlcoin_count));

        // Thousands separators and surrounding spaces are stripped before parsing, so "3,500.00"
        // becomes 3500.0. Null or unparseable text yields 0.
        double obj2double = Utils.obj2double(jmlcoin_count == null ? "" : jmlcoin_count.replaceAll(",","").trim(),0); //3,500.00
        // Only amounts above 0 count as positive and get red text, label z6108 and the red circle.
        // Zero and negative amounts get green text, label z6071 and the green circle.
        viewHolder.getTextView(R.id.jmlcoin_detail_count).setTextColor(obj2double > 0 ? Color.RED : Color.GREEN);

        String CoinTypeKey = TextUtils.getString(obj2double > 0 ?  R.string.z6108 : R.string.z6071);
        viewHolder.getTextView(R.id.txvCoinType).setText(CoinTypeKey);
        viewHolder.getImageView(R.id.jmlcoin_detail_indicator).setImageResource(obj2double > 0 ? R.drawable.circle_red_click_bg : R.drawable.circle_green_click_bg);
        //示余额
        viewHolder.getTextView(R.id.jmlcoin_detail_account_balance).setText(item.getAfterCoin());
        //获取交易/抵扣声明
        viewHolder.getTextView(R.id.jmlcoin_detail_declare).setText(item.getRemark());
    }
}
