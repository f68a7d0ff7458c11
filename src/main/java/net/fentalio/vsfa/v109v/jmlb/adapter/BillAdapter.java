/*
 * Fills each daily coin bill row with its date and the day's income, payout and total, formatted
 * as prices and colored by sign. The HasRecord flag decides whether the amounts are read from the
 * record at all. Amount text that is not a number counts as 0.
 */
package net.fentalio.vsfa.v109v.jmlb.adapter;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinRecordResponse;

//账单列表适配器
public class BillAdapter extends BaseAdapterEx3<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean> {
    /**
     * Color resource ids: gray for zero amounts, red for income and a positive total, and green
     * for payout and a negative total.
     */
    private static int color_gray = R.color.text_color_drak_more_gray;
    private static int color_red = R.color.text_color_dark_red;
    private static int color_green = R.color.primary_button_text_color_secondary;

    public BillAdapter(Context mContext, List<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean> mData) {
        super(mContext, R.layout.jmlcoin_bill_listview_item, mData);

    }


    @Override
    public void convertView(ViewHolder viewHolder, JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean item) {
        viewHolder.getTextView(R.id.jmlcoin_item_date).setText(TextUtils.valueOfNoNull(item.RecordDate));
        //获取JML币数(转数字.没有数字用0)
        double obj2double_income = 0;
        double obj2double_payout = 0;
        double total = 0;
        // Flag 1 reads the three amounts and 0 keeps them at zero. Any other value is logged as an
        // error and the row shows zeros. Only flag 1 makes the right-hand indicator visible;
        // otherwise it is made invisible but still takes up its space.
        int hasRecord = item.HasRecord;
        switch (hasRecord){
            case 0:
                obj2double_income = 0;
                obj2double_payout = 0;
                total = 0;
                break;
            case 1:
                obj2double_income = Utils.obj2double(item.Income, 0);
                obj2double_payout = Utils.obj2double(item.Payout, 0);
                total = Utils.obj2double(item.Total, 0);
                break;
            default:
                LogEx.e("JML币后台返回的当天是否有流水记录标记getHasRecord错误:",hasRecord);
                break;
        }
        //收
        viewHolder.getTextView(R.id.jmlcoin_income).setText(NumberUtils.getPrice(obj2double_income));
        // Income is gray at exactly 0 and red otherwise. Payout follows the same rule below, using
        // green.
        viewHolder.getTextView(R.id.jmlcoin_income).setTextColor(ContextCompat.getColor(mContext,obj2double_income == 0 ? color_gray : color_red));
        //支
        viewHolder.getTextView(R.id.jmlcoin_payout).setText(NumberUtils.getPrice(obj2double_payout));
        viewHolder.getTextView(R.id.jmlcoin_payout).setTextColor(ContextCompat.getColor(mContext,obj2double_payout == 0 ? color_gray : color_green));
        //总
        viewHolder.getTextView(R.id.jmlcoin_total).setText(NumberUtils.getPrice(total));
        viewHolder.getTextView(R.id.jmlcoin_total).setTextColor(ContextCompat.getColor(mContext,convertView_getCorlor_Total(total)));
        //右侧 折叠指示图标
        viewHolder.getView(R.id.ic_right_indicator).setVisibility(item.HasRecord == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Picks the total's color by sign: 150 gives red, -20 gives green and 0 gives gray.
     */
    private int convertView_getCorlor_Total(double total) {
        if(total == 0)
            return color_gray;
        else if(total > 0)
            return color_red;
        else
            return color_green;
    }
}
