/*
 * Shows a manager sales card. initChildView binds the views, sets the title, wires the detail row
 * and picks a progress bar base color from the parity of the background level. loadData requests
 * "ReportForMN.Person.ManagerSale" and, in the callback, formats today's, this month's and the
 * target sales amounts into labels and sets the completion bar from Rate. Unlike the attendance
 * and delivery cards, Rate is read as an already scaled percentage, optionally ending in "%", and
 * is not multiplied by 100. refreshViewData is empty because the callback writes the views
 * directly.
 */
package net.fentalio.vsfa.v105v.report.master;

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

/**
 * 销售额信息
 */
public class MasterSaleCardViewHolder extends BaseReportCardViewHolder implements View.OnClickListener {
    public MasterSaleCardViewHolder(Context context, ViewGroup parentViewGroup) {
        super(context, parentViewGroup);
    }

    private TextView txvMasterSaleTitle;
    private LinearLayout llMasterSaleDetail;//详情栏
    private ImageButton ibnMasterSaleDetail;//详情
    private TextView txvMasterSaleDetail;//查看详情
    private TextView txvMasterSaleToday;
    private TextView txvMasterSaleMonth;
    private TextView tvTargetSale;
    private ColorfulProgressBar cpbMasterSaleToday;

    @Override
    public ViewGroup getContentView() {
        return super.getContentView();
    }

    @Override
    public int getContentViewLayoutResId() {
        return R.layout.master_sale_view;
    }

    @Override
    public void initChildView() {
        this.txvMasterSaleTitle = (TextView) findViewById(R.id.txv_master_sale_title);
        this.txvMasterSaleTitle.setText(TextUtils.getString(R.string.s1713));
        this.llMasterSaleDetail = (LinearLayout) findViewById(R.id.ll_master_sale_detail);//详情栏
        this.ibnMasterSaleDetail = (ImageButton) findViewById(R.id.ibn_master_sale_detail);//详情
        this.txvMasterSaleDetail = (TextView) findViewById(R.id.txv_master_sale_detail);//查看详情
        this.txvMasterSaleToday = (TextView) findViewById(R.id.txv_master_sale_today);
        this.txvMasterSaleMonth = (TextView) findViewById(R.id.txv_master_sale_month);
        this.tvTargetSale = (TextView) findViewById(R.id.tvTargetSale);
        this.cpbMasterSaleToday = (ColorfulProgressBar) findViewById(R.id.cpb_master_sale_today);

        // Only the row gets the listener. The image button and text inside it are bound but have
        // no handlers of their own.
        llMasterSaleDetail.setOnClickListener(new OnNoRepeatClickListener(this));
        //按背景level的奇偶交替设置进度条底色
        if (Utils.obj2int(getContentView().getBackground().getLevel(), 0) % 2 == 0) {
            cpbMasterSaleToday.setProgressBarBgColor(-9517489);
        } else {
            cpbMasterSaleToday.setProgressBarBgColor(-10178849);
        }
    }

    @Override
    public void loadData() {
        // The request runs without a dialog. An invalid result returns from the callback before
        // any label or the bar changes.
        new AsyncGetInterface<AsyncResponseDetail>(VSfaApplication.getInstance(),
                "ReportForMN.Person.ManagerSale",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseDetail>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseDetail result) throws Exception {
                        if (!checkGetInterfaceResultIsValid("ReportForMN.Person.ManagerSale", result)) {
                            return;
                        }

                        // Amounts are formatted by NumberUtils.getPrice, then placed between a
                        // prefix string and the R.string.z6066 suffix below.
                        String todaySale = NumberUtils.getPrice(result.Data.TodaySales);//今日销售
                        String monthSale = NumberUtils.getPrice(result.Data.MonthSales);//本月销售
                        String targetSale = NumberUtils.getPrice(result.Data.TargetSale);
                        String rate = TextUtils.valueOfNoNull(result.Data.Rate);
                        float todaySaleRate;
                        // A percent sign is removed by cutting off the last character, so the sign
                        // is expected at the end: "85%" becomes "85" and parses to 85f. "85"
                        // without a sign parses directly to 85f. 0f is passed as the fallback.
                        if (rate.contains("%")) {
                            todaySaleRate = Utils.obj2float(rate.substring(0, rate.length() - 1), 0f);//销售额完成率百分比
                        } else {
                            todaySaleRate = Utils.obj2float(rate, 0f);//销售额完成率百分比
                        }

                        txvMasterSaleToday.setText(TextUtils.getString(R.string.s1079) + todaySale + TextUtils.getString(R.string.z6066));//今日销售
                        txvMasterSaleMonth.setText(TextUtils.getString(R.string.s1429) + monthSale + TextUtils.getString(R.string.z6066));//本月销售
                        tvTargetSale.setText(TextUtils.getString(R.string.z2173) + targetSale + TextUtils.getString(R.string.z6066));

                        //设置详情栏右侧颜色变化的水平线的进度
                        cpbMasterSaleToday.setMax(100.0D);
                        cpbMasterSaleToday.setBackProgressColor(true);//设置ColorfulProgressBar背景
                        // The parsed value is used as is on the 0–100 bar, so a Rate of "85%"
                        // fills 85 of 100.
                        cpbMasterSaleToday.setProgress(todaySaleRate);
                    }
                }, AsyncResponseDetail.class)
                .setIsShowDialog(false)
                .execute();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_master_sale_detail:
                toJumpDetails();
                break;
        }
    }

    /**
     * Left empty because the loadData callback writes every label and the bar directly and keeps
     * no payload.
     */
    @Override
    public void refreshViewData() {

    }

    @Override
    public void toJumpDetails() {
        // The relative sales order path is joined into a full URL and opened in WebActivity with a
        // fixed title.
        String targetUrl = BaseReportCardViewHolder.getJointUrl(mContext, "/H5/Module/PageForMn/Order/SalesOrder/SalesOrder.aspx");
        Intent toTarget = new Intent(mContext, WebActivity.class);
        toTarget.putExtra("url", targetUrl);
        toTarget.putExtra("title", "销售信息");
        mContext.startActivity(toTarget);
    }

    /**
     * Typed wrapper, so AsyncGetInterface can build a result whose Data is the VisitInfoEntity
     * below.
     */
    private static class AsyncResponseDetail extends AsyncBaseEntity<VisitInfoEntity> {
    }

    /**
     * Payload with amounts and Rate all as strings. Rate may carry a trailing "%", which loadData
     * strips before parsing.
     */
    static class VisitInfoEntity {
        String MonthSales;
        String Rate;
        String TargetSale;
        String TodaySales;
    }
}
