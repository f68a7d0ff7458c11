/*
 * Shows distributor delivery figures as four progress bars and opens a delivery report page when
 * the detail row is tapped. initChildView binds the views, sets the title from a string resource
 * and colours the bar backgrounds by the parity of the content background level. loadData then
 * asks the "Report.Manager.Delivery" service for figures and fills the bars from the Data part of
 * the reply. The two "today" and "month" count bars show delivery counts, and the two lower bars
 * show delivery rates as percentages. The callback writes to fields set in initChildView, so
 * initChildView must run first.
 */
package net.fentalio.vsfa.v105v.report.distributor;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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

public class DistributorInfoCardViewHolder extends BaseReportCardViewHolder  implements View.OnClickListener {
    private TextView txvDistributorDeliveryTitle;
    private LinearLayout llDistributorDeliveryDetail;
    private ImageButton ibnDistributorDeliveryDetail;
    private TextView txvDistributorDeliveryDetail;
    private ColorfulProgressBar cpbDistributorDeliveryToday;
    private ColorfulProgressBar cpbDistributorDeliveryMonth;
    private TextView txvDistributorVisitToday;
    private ColorfulProgressBar cpbDistributorVisitToday;
    private TextView txvDistributorVisitMonth;
    private ColorfulProgressBar cpbDistributorVisitMonth;

    public DistributorInfoCardViewHolder(Context context, ViewGroup parent) {
        super(context, parent);
    }

    @Override
    public ViewGroup  getContentView() {
        return super.getContentView();
    }
    @Override
    public int getContentViewLayoutResId() {
        return R.layout.distributor_delivery_view;
    }

    @Override
    public void initChildView() {
        txvDistributorDeliveryTitle = (TextView) findViewById(R.id.txv_distributor_delivery_title);
        txvDistributorDeliveryTitle.setText(TextUtils.getString(R.string.s1687));
        llDistributorDeliveryDetail = (LinearLayout) findViewById(R.id.ll_distributor_delivery_detail);
        ibnDistributorDeliveryDetail = (ImageButton) findViewById(R.id.ibn_distributor_delivery_detail);
        txvDistributorDeliveryDetail = (TextView) findViewById(R.id.txv_distributor_delivery_detail);
        cpbDistributorDeliveryToday = (ColorfulProgressBar) findViewById(R.id.cpb_distributor_delivery_today);
        cpbDistributorDeliveryMonth = (ColorfulProgressBar) findViewById(R.id.cpb_distributor_delivery_month);
        txvDistributorVisitToday = (TextView) findViewById(R.id.txv_distributor_visit_today);
        cpbDistributorVisitToday = (ColorfulProgressBar) findViewById(R.id.cpb_distributor_visit_today);
        txvDistributorVisitMonth = (TextView) findViewById(R.id.txv_distributor_visit_month);
        cpbDistributorVisitMonth = (ColorfulProgressBar) findViewById(R.id.cpb_distributor_visit_month);

        // Taps on the detail row reach onClick below through OnNoRepeatClickListener, which wraps
        // this holder.
        llDistributorDeliveryDetail.setOnClickListener(new OnNoRepeatClickListener(this));

        // Even background levels use the primary color, odd ones the disabled color
        int backgroundLevel = Utils.obj2int(getContentView().getBackground().getLevel(), 0);
        // getBackground() must return a drawable here, or this line throws before any colour is
        // set.
        if(backgroundLevel % 2 == 0){
            cpbDistributorDeliveryToday.setProgressBarBgColor(mContext.getResources().getColor(R.color.primary_button_bg_color));
            cpbDistributorDeliveryMonth.setProgressBarBgColor(mContext.getResources().getColor(R.color.primary_button_bg_color));
            cpbDistributorVisitToday.setProgressBarBgColor(mContext.getResources().getColor(R.color.primary_button_bg_color));
            cpbDistributorVisitMonth.setProgressBarBgColor(mContext.getResources().getColor(R.color.primary_button_bg_color));
        }else{
            cpbDistributorDeliveryToday.setProgressBarBgColor(mContext.getResources().getColor(R.color.other_button_bg_color_disabled));
            cpbDistributorDeliveryMonth.setProgressBarBgColor(mContext.getResources().getColor(R.color.other_button_bg_color_disabled));
            cpbDistributorVisitToday.setProgressBarBgColor(mContext.getResources().getColor(R.color.other_button_bg_color_disabled));
            cpbDistributorVisitMonth.setProgressBarBgColor(mContext.getResources().getColor(R.color.other_button_bg_color_disabled));
        }
    }

    @Override
    public void loadData() {
        // Runs without a progress dialog, and the listener fills the views when the reply arrives.
        new AsyncGetInterface<AsyncResponseDetail>(VSfaApplication.getInstance(), "Report.Manager.Delivery", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseDetail>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseDetail result) throws Exception {
                // On an invalid reply the method returns before touching any view, so the bars
                // keep whatever they showed before.
                if(!checkGetInterfaceResultIsValid("Report.Manager.Delivery", result)){
                    return;
                }
                // The service sends every figure as a string. Each is parsed with 0 as the
                // fallback argument. The rates are fractions, so "0.25" means 25%.
                int todayDeliveryNum = Utils.obj2int(result.Data.TodayDeliveryNum, 0);
                int monthDeliveryNum = Utils.obj2int(result.Data.MonthDeliveryNum, 0);
                float todayDeliveryRate = Utils.obj2float(result.Data.TodayDeliveryRate, 0f);
                float monthDeliveryRate = Utils.obj2float(result.Data.MonthDeliveryRate, 0f);

                // Each count bar ends with its max and progress both equal to the count, so the
                // bar is drawn full and the count is the figure it shows.
                cpbDistributorDeliveryToday.setMax(todayDeliveryNum==0?1:todayDeliveryNum);
                cpbDistributorDeliveryToday.setCircleUnit("");
                cpbDistributorDeliveryToday.setBackProgressColor(true);
                cpbDistributorDeliveryToday.setMax(todayDeliveryNum);
                cpbDistributorDeliveryToday.setProgress(todayDeliveryNum);
                cpbDistributorDeliveryToday.setDescribeText("今日配送");
                cpbDistributorDeliveryMonth.setMax(monthDeliveryNum==0?1:monthDeliveryNum);
                cpbDistributorDeliveryMonth.setCircleUnit("");
                cpbDistributorDeliveryMonth.setBackProgressColor(true);
                cpbDistributorDeliveryMonth.setMax(monthDeliveryNum);
                cpbDistributorDeliveryMonth.setProgress(monthDeliveryNum);
                cpbDistributorDeliveryMonth.setDescribeText("本月配送");
                // The label shows the rate times 100, formatted by getPrice, with "%" appended.
                // For example, 0.25 gives the resource prefix plus getPrice(25.0) and "%".
                txvDistributorVisitToday.setText(TextUtils.getString(R.string.z2015)+NumberUtils.getPrice(todayDeliveryRate*100)+"%");
                cpbDistributorVisitToday.setBackProgressColor(true);
                // The rate is formatted by getPrice, parsed back to a float and multiplied by 100
                // against a max of 100. So 0.5, if getPrice keeps it, gives progress 50, half the
                // bar.
                float todayDeliveryRateResult = Utils.obj2float(NumberUtils.getPrice(todayDeliveryRate),0);
                cpbDistributorVisitToday.setMax(100);
                cpbDistributorVisitToday.setProgress(todayDeliveryRateResult*100);
                txvDistributorVisitMonth.setText(TextUtils.getString(R.string.z2136)+NumberUtils.getPrice(monthDeliveryRate*100)+"%");
                cpbDistributorVisitMonth.setBackProgressColor(true);
                // The month rate follows the same path as the today rate, but it is parsed as a
                // double and then narrowed to float.
                float monthDeliveryRateResult = (float) Utils.obj2double(NumberUtils.getPrice(monthDeliveryRate),0);
                cpbDistributorVisitMonth.setMax(100);
                cpbDistributorVisitMonth.setProgress(monthDeliveryRateResult*100);
            }
        }, AsyncResponseDetail.class).setIsShowDialog(false).execute();
    }

    @Override
    public void onClick(View v) {
        // Only the detail row id is handled, and clicks from any other view do nothing.
        switch (v.getId()) {
            case R.id.ll_distributor_delivery_detail:
                toJumpDetails();
                break;
        }
    }


    /**
     * The reply wrapper whose Data is the VisitInfoEntity read by loadData.
     */
    public static class AsyncResponseDetail extends AsyncBaseEntity<VisitInfoEntity> {
    }

    /**
     * The fields are strings exactly as the service sends them, and loadData parses only the
     * delivery counts and rates.
     */
    public static class VisitInfoEntity {
        public String TodayOrderNum;
        public String TodayDeliveryNum;
        public String TodayDeliveryRate;
        public String MonthOrderNum;
        public String MonthDeliveryNum;
        public String MonthDeliveryRate;
    }

    @Override
    public void toJumpDetails() {
        // The page path is fixed and joined by getJointUrl, and the page title is a fixed label
        // rather than getCardTitle.
        String customerBillUrl = getJointUrl(mContext, "/H5/Module/PageForMN/Delivery/DeliveryReport.aspx");
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", customerBillUrl);
        intent.putExtra("title", "配送信息");
        mContext.startActivity(intent);
    }

    @Override
    public void refreshViewData() {

    }
}
