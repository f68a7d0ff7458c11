/*
 * Report card that fetches visit figures from the "Report.Manager.Visit" interface and shows
 * today's and this month's visit counts, visit rates and deal rates, with each rate shown both as
 * text and as a progress bar. initChildView binds every view from master_visit_view and picks the
 * bar background colour once. loadData fills those views later, when its asynchronous request
 * completes, so the callback relies on fields that only initChildView assigns. Tapping the detail
 * row opens the visit report page in WebActivity.
 */
package net.fentalio.vsfa.v105v.report.master;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v003v.component.ColorfulProgressBar;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v105v.report.BaseReportCardViewHolder;

public class MasterVisitCardViewHolder extends BaseReportCardViewHolder implements View.OnClickListener {

    private TextView txvMasterVisitTitle;

    private LinearLayout llMasterVisitDetail;
    /**
     * Count texts for the two periods. Each rate text below is paired with the ColorfulProgressBar
     * of the same period and kind.
     */
    private TextView txvMasterVisitSaleToday, txvMasterVisitSaleMonth;

    private TextView txvMasterVisitToday, txvMasterVisitMonth;
    private ColorfulProgressBar cpbMasterVisitToday,cpbMasterVisitMonth;

    private TextView txvVisitSucToday, txvVisitSucMonth;
    private ColorfulProgressBar cpbVisitSucToday,cpbVisitSucMonth;

    public MasterVisitCardViewHolder(Context mContext, ViewGroup attachToParent) {
        super(mContext, attachToParent);
    }

    @Override
    public int getContentViewLayoutResId() {
        return R.layout.master_visit_view;
    }


    @Override
    public void initChildView() {

        txvMasterVisitTitle = findViewById(R.id.txv_master_visit_title);
        txvMasterVisitTitle.setText(R.string.label_review_Visit);

        llMasterVisitDetail = findViewById(R.id.ll_master_visit_detail);

        txvMasterVisitSaleToday = findViewById(R.id.txv_master_visit_sale_today);
        txvMasterVisitSaleMonth = findViewById(R.id.txv_master_visit_sale_month);

        txvMasterVisitToday = findViewById(R.id.txv_master_visit_today);
        cpbMasterVisitToday = findViewById(R.id.cpb_master_visit_today);

        txvMasterVisitMonth = findViewById(R.id.txv_master_visit_month);
        cpbMasterVisitMonth = findViewById(R.id.cpb_master_visit_month);

        txvVisitSucToday = findViewById(R.id.txv_visit_suc_today);
        cpbVisitSucToday = findViewById(R.id.cpb_visit_suc_today);

        txvVisitSucMonth = findViewById(R.id.txv_visit_suc_month);
        cpbVisitSucMonth = findViewById(R.id.cpb_visit_suc_month);

        // In this class only the detail row gets a click listener, so onClick only ever receives
        // its id. The listener wraps this holder rather than registering it directly.
        llMasterVisitDetail.setOnClickListener(new OnNoRepeatClickListener(this));

        // 背景 level 为偶数时用主色,否则用禁用色
        int level = Utils.obj2int(getContentView().getBackground().getLevel(),0);
        // Drawables start at level 0, so a background whose level was never changed gives 0 % 2 ==
        // 0 and the primary colour. A level of 1 or 3 gives the disabled colour.
        if(level%2  == 0) {
            cpbMasterVisitToday.setProgressBarBgColor(mContext.getResources().getColor(R.color.primary_button_bg_color));
            cpbMasterVisitMonth.setProgressBarBgColor(mContext.getResources().getColor(R.color.primary_button_bg_color));
            cpbVisitSucToday.setProgressBarBgColor(mContext.getResources().getColor(R.color.primary_button_bg_color));
            cpbVisitSucMonth.setProgressBarBgColor(mContext.getResources().getColor(R.color.primary_button_bg_color));
        }else{
            cpbMasterVisitToday.setProgressBarBgColor(mContext.getResources().getColor(R.color.other_button_bg_color_disabled));
            cpbMasterVisitMonth.setProgressBarBgColor(mContext.getResources().getColor(R.color.other_button_bg_color_disabled));
            cpbVisitSucToday.setProgressBarBgColor(mContext.getResources().getColor(R.color.other_button_bg_color_disabled));
            cpbVisitSucMonth.setProgressBarBgColor(mContext.getResources().getColor(R.color.other_button_bg_color_disabled));
        }
    }

    @Override
    public void loadData() {
        // The request is built with the application instance. Its callback receives the parsed
        // AsyncResponseDetail and overwrites every value view on the card.
        AsyncGetInterface<AsyncResponseDetail> asyncGetInterface1 = new AsyncGetInterface<>(VSfaApplication.getInstance(), "Report.Manager.Visit", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseDetail>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseDetail result) throws Exception {
                // An invalid result returns here, so every view keeps whatever it showed before.
                if (!checkGetInterfaceResultIsValid("Report.Manager.Visit", result))
                    return;

                // Counts are kept as strings and inserted unchanged into the format texts. Rates
                // arrive as strings and are parsed to float, with 0 passed as the fallback.
                String todayVisits = TextUtils.valueOfNoNull(result.Data.TodayVisits);
                float TodayVisitRate = Utils.obj2float(result.Data.TodayVisitRate,0);
                float TodayDealRate = Utils.obj2float(result.Data.TodayDealRate,0);

                String monthVisits = TextUtils.valueOfNoNull(result.Data.MonthVisits);
                float MonthVisitRate = Utils.obj2float(result.Data.MonthVisitRate,0);
                float MonthDealRate = Utils.obj2float(result.Data.MonthDealRate,0);

                txvMasterVisitSaleToday.setText(TextUtils.getString(R.string.info_today_visit_count, todayVisits));
                txvMasterVisitSaleMonth.setText(TextUtils.getString(R.string.info_month_visit_count, monthVisits));

                // Rates are scaled by 100: a TodayVisitRate of "0.456" becomes 45.6. That value is
                // formatted by NumberUtils.getPrice for the text and is also used directly as the
                // bar progress.
                txvMasterVisitToday.setText(TextUtils.getString(R.string.info_today_visit_rate, NumberUtils.getPrice(TodayVisitRate*100f)));

                cpbMasterVisitToday.setBackProgressColor(true);
                // With max set to 100, the scaled rate maps straight onto the bar: 0.456 gives
                // 45.6 of 100, and a rate of 1 fills the bar. The same three calls are repeated
                // for each of the four bars.
                cpbMasterVisitToday.setMax(100);
                cpbMasterVisitToday.setProgress(TodayVisitRate*100f);

                txvMasterVisitMonth.setText(TextUtils.getString(R.string.info_month_visit_rate, NumberUtils.getPrice(MonthVisitRate*100f)));

                cpbMasterVisitMonth.setBackProgressColor(true);
                cpbMasterVisitMonth.setMax(100);
                cpbMasterVisitMonth.setProgress( MonthVisitRate*100f);

                txvVisitSucToday.setText(TextUtils.getString(R.string.info_today_deal_rate,  NumberUtils.getPrice(TodayDealRate*100f)));

                cpbVisitSucToday.setBackProgressColor(true);
                cpbVisitSucToday.setMax(100);
                cpbVisitSucToday.setProgress( TodayDealRate*100f);

                txvVisitSucMonth.setText(TextUtils.getString(R.string.info_month_deal_rate, NumberUtils.getPrice(MonthDealRate*100f)));

                cpbVisitSucMonth.setBackProgressColor(true);
                cpbVisitSucMonth.setMax(100);
                cpbVisitSucMonth.setProgress(MonthDealRate*100f);

            }
        }, AsyncResponseDetail.class);
        // The show-dialog flag is turned off before the request starts. Results arrive later
        // through the callback above, not through loadData's return.
        asyncGetInterface1.setIsShowDialog(false);
        asyncGetInterface1.execute();
    }

    @Override
    public void refreshViewData() {

    }

    @Override
    public void onClick(View view) {
        // Only the detail row id leads to navigation; any other id reaches default and does
        // nothing.
        switch (view.getId()) {
            case R.id.ll_master_visit_detail: {
                toJumpDetails();
            }
            default:
                break;
        }
    }

    @Override
    public void toJumpDetails() {

        // Follows the same pattern as the store cards: the relative page path is joined by
        // getJointUrl and passed as the "url" extra. Here the title is a fixed string literal
        // rather than a localized resource.
        String url = BaseReportCardViewHolder.getJointUrl(mContext,"/H5/Module/Reports/Visit/Visit.aspx");
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title","拜访信息");
        mContext.startActivity(intent);
    }
    /**
     * Response wrapper whose result.Data is read as a VisitInfoEntity in loadData's callback.
     */
    public static class AsyncResponseDetail extends AsyncBaseEntity<VisitInfoEntity> {}
    /**
     * All six fields hold strings as received. In loadData the rates are converted to float and
     * multiplied by 100, while the counts are displayed unchanged.
     */
    public static class VisitInfoEntity{

        //今日拜访数量
        public String TodayVisits;

        //今日拜访率
        public String TodayVisitRate;

        //今日服务率
        public String TodayDealRate;

        //本月拜访量
        public String MonthVisits;

        //本月拜访率
        public String MonthVisitRate;

        //本月服务率
        public String MonthDealRate;
    }

}
