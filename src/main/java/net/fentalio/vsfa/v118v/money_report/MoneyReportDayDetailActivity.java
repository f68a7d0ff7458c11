/*
 * Shows one day's income breakdown. startActivity puts the date under the key that
 * MoneyReportDayDetailModel.initModelAsync reads. Once the model is ready, onModelReady sets the
 * title, three row lists and the amount fields from the model's response data. Each list is
 * rebuilt by inflating one row layout per record into a ViewGroup from the activity's layout, all
 * through a single lazily cached LayoutInflater. When the model holds no response data, only the
 * title is filled in.
 */
package net.fentalio.vsfa.v118v.money_report;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;

public class MoneyReportDayDetailActivity extends VSfaBaseActivity3<MoneyReportDayDetailModel>{
    /**
     * Set on first use by getLayoutInflaterCached and then shared by all three list builders.
     */
    private LayoutInflater mLayoutInflater;
    private LayoutInflater getLayoutInflaterCached() {
        if(mLayoutInflater == null){
            mLayoutInflater = getLayoutInflater();
        }
        return mLayoutInflater;
    }

    /**
     * yearMonthDay must parse with the pattern yyyy-MM-dd, for example "2017-04-05". A blank or
     * unparseable value makes the model's initModelAsync throw IllegalArgumentException.
     */
    public static void startActivity(BaseActivity activity, String yearMonthDay) {
        Intent intent = new Intent(activity, MoneyReportDayDetailActivity.class);
        intent.putExtra(MoneyReportDayDetailModel.EXTRA_KEY_STR_YYYY_MM_DD, yearMonthDay);
        activity.startActivity(intent);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_money_report_day_detail;
    }

    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onModelReady() {
        // Set before the null check, so the date still shows when the request returned nothing.
        getTextView(R.id.txvTitle).setText(getDataModel().getDate());
        MoneyReportDayDetailModel.ApiResponseData d = getDataModel().getApiResponseData();
        // Null when the request returned no response. All lists and amounts are then left as the
        // layout defines them.
        if(d == null){
            return;
        }
        // Each record getter decodes its JSON string again on every call.
        onModelReady_TiCheng(getViewGroup(R.id.listTiCheng), d.getTiChengRecords());
        getTextView(R.id.txvCashAmount).setText(NumberFormatUtils.getPrice(d.ShiJi));
        getTextView(R.id.txvFenChengAmount).setText(NumberFormatUtils.getPrice(d.BiaoZhun));
        onModelReady_JiFeng(getViewGroup(R.id.listJiFeng), d.getJiFengRecords());
        onModelReady_Other(getViewGroup(R.id.listOtherIncome), d.getQiTaRecords());
        getTextView(R.id.txvTotalAmount).setText(NumberFormatUtils.getPrice(d.Total));
    }

    /**
     * A null or empty array returns before removeAllViews, so the list keeps its current children.
     * A negative Direction prefixes "-" to the formatted Coin. For example, Direction -1 with Coin
     * "12.5" gives "-" followed by getPrice("12.5"). Zero or positive gets no prefix.
     */
    private void onModelReady_JiFeng(ViewGroup list, MoneyReportDayDetailModel.JiFeng[] JiFengRecords) {
        if(JiFengRecords == null || JiFengRecords.length == 0){
            return;
        }
        // Clears rows from any earlier fill so that records are not shown twice.
        list.removeAllViews();
        for (MoneyReportDayDetailModel.JiFeng item : JiFengRecords) {
            // Passing the list with attachToRoot false gives the row the list's layout params
            // without attaching it. addView below attaches it.
            View row = getLayoutInflaterCached().inflate(R.layout.activity_money_report_day_detail_item2, list,false);
            ((TextView)row.findViewById(R.id.txvName)).setText(TextUtils.valueOfNoNull(item.Name));
            ((TextView)row.findViewById(R.id.txvAmount)).setText(String.format("%s%s",item.Direction < 0?"-":"",NumberFormatUtils.getPrice(item.Coin)));
            //负数用绿色，正数不管是否为0都用红色
            ((TextView)row.findViewById(R.id.txvAmount)).setTextColor(item.Direction < 0?Color.GREEN:ResourceUtils.getColor(R.color.text_color_red));

            list.addView(row);
        }
    }

    /**
     * Same empty-input rule as the other lists. Each row shows Remark, one of two string resources
     * chosen by IsCash, and the formatted Coin.
     */
    private void onModelReady_Other(ViewGroup list, MoneyReportDayDetailModel.QiTa[] qiTaRecords) {
        if(qiTaRecords == null || qiTaRecords.length == 0){
            return;
        }
        list.removeAllViews();
        for (MoneyReportDayDetailModel.QiTa item : qiTaRecords) {
            // Row layout item3 has its own txvCash field, unlike the other two row layouts.
            View row = getLayoutInflaterCached().inflate(R.layout.activity_money_report_day_detail_item3, list,false);
            ((TextView)row.findViewById(R.id.txvName)).setText(TextUtils.valueOfNoNull(item.Remark));
            ((TextView)row.findViewById(R.id.txvCash)).setText(TextUtils.getString(item.IsCash?R.string.s1496:R.string.z6076));
            ((TextView)row.findViewById(R.id.txvAmount)).setText(NumberFormatUtils.getPrice(item.Coin));
            list.addView(row);
        }
    }

    /**
     * Same empty-input rule as the other lists. Each row shows ProductName, Count and the
     * formatted BiaoZhun; Count is shown as text and not formatted as a price.
     */
    private void onModelReady_TiCheng(ViewGroup list, MoneyReportDayDetailModel.TiCheng[] tiChengRecords) {
        if(tiChengRecords == null || tiChengRecords.length == 0){
            return;
        }
        list.removeAllViews();
        for (MoneyReportDayDetailModel.TiCheng item : tiChengRecords) {
            View row = getLayoutInflaterCached().inflate(R.layout.activity_money_report_day_detail_item1, list,false);
            ((TextView)row.findViewById(R.id.txvName)).setText(TextUtils.valueOfNoNull(item.ProductName));
            ((TextView)row.findViewById(R.id.txvCount)).setText(TextUtils.valueOfNoNull(item.Count));
            ((TextView)row.findViewById(R.id.txvAmount)).setText(NumberFormatUtils.getPrice(item.BiaoZhun));
            list.addView(row);
        }
    }
}
