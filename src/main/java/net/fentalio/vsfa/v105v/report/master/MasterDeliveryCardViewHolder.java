/*
 * Shows a manager delivery card. initChildView binds the views, sets the title and wires the
 * detail row to onClick. loadData requests "Report.Manager.Delivery" and, inside the callback,
 * writes today's and this month's delivery counts and today's delivery rate straight into the
 * views. No payload is kept in a field, so refreshViewData is left empty. The rate is a fraction
 * scaled by 100 onto a 0–100 bar, and the bar's base color depends on the parity of the background
 * drawable level.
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

public class MasterDeliveryCardViewHolder extends BaseReportCardViewHolder implements View.OnClickListener {
    public MasterDeliveryCardViewHolder(Context context, ViewGroup parentViewGroup) {
        super(context, parentViewGroup);
    }

    private TextView txvMasterDeliveryTitle;
    private LinearLayout llMasterDeliveryDetail;//详情栏
    private ImageButton ibnMasterDeliveryDetail;//详情
    private TextView txvMasterDeliveryDetail;//查看详情
    private TextView txvMasterDeliveryToday;//今日配送
    private TextView txvMasterDeliveryMonth;//本月配送
    private ColorfulProgressBar cpbMasterDeliveryToday;

    @Override
    public ViewGroup getContentView() {
        return super.getContentView();
    }

    @Override
    public int getContentViewLayoutResId() {
        return R.layout.master_delivery_view;
    }

    @Override
    public void initChildView() {
        this.txvMasterDeliveryTitle = (TextView)findViewById(R.id.txv_master_delivery_title);
        this.txvMasterDeliveryTitle.setText(TextUtils.getString(R.string.s1687));
        this.llMasterDeliveryDetail = (LinearLayout)findViewById(R.id.ll_master_delivery_detail);//详情栏
        this.ibnMasterDeliveryDetail = (ImageButton)findViewById(R.id.ibn_master_delivery_detail);//详情
        this.txvMasterDeliveryDetail = (TextView)findViewById(R.id.txv_master_delivery_detail);//查看详情
        this.txvMasterDeliveryToday = (TextView)findViewById(R.id.txv_master_delivery_today);//今日配送
        this.txvMasterDeliveryMonth = (TextView)findViewById(R.id.txv_master_delivery_month);//本月配送
        this.cpbMasterDeliveryToday = (ColorfulProgressBar)findViewById(R.id.cpb_master_delivery_today);

        // Only the row gets the listener; the image button and text view inside it are bound but
        // have no handlers of their own.
        llMasterDeliveryDetail.setOnClickListener(new OnNoRepeatClickListener(this));
        //按背景level的奇偶交替设置进度条底色
        if(Utils.obj2int(getContentView().getBackground().getLevel(), 0) % 2 == 0){
            cpbMasterDeliveryToday.setProgressBarBgColor(-9517489);
        }else{
            cpbMasterDeliveryToday.setProgressBarBgColor(-10178849);
        }
    }
    @Override
    public void loadData() {
        // No dialog is shown. An invalid result makes the callback return before any view is
        // touched.
        new AsyncGetInterface<AsyncResponseDetail>(VSfaApplication.getInstance(),
                "Report.Manager.Delivery",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseDetail>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseDetail result) throws Exception {
                        if (!checkGetInterfaceResultIsValid("Report.Manager.Delivery", result)) {
                            return;
                        }

                        // Counts arrive as text, and NumberUtils.getInt formats them before they
                        // are inserted into the format strings below.
                        String todayDelivery = NumberUtils.getInt(result.Data.TodayDeliveryNum);//今日配送
                        String monthDelivery = NumberUtils.getInt(result.Data.MonthDeliveryNum);//本月配送
                        // Example: TodayDeliveryRate "0.6" gives 0.6f, which places the bar at
                        // about 60 of 100. 0f is passed as the fallback.
                        float todayDeliveryRate = Utils.obj2float(result.Data.TodayDeliveryRate, 0f);

                        txvMasterDeliveryToday.setText(TextUtils.getString(R.string.info_today_order_count_of_delivery, todayDelivery));//今日配送
                        txvMasterDeliveryMonth.setText(TextUtils.getString(R.string.info_month_order_count_of_delivery, monthDelivery));//本月配送

                        //设置详情栏右侧颜色变化的水平线的进度
                        cpbMasterDeliveryToday.setMax(100.0D);
                        cpbMasterDeliveryToday.setBackProgressColor(true);//设置ColorfulProgressBar背景
                        cpbMasterDeliveryToday.setProgress(todayDeliveryRate * 100);
                    }
                }, AsyncResponseDetail.class)
                .setIsShowDialog(false)
                .execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_master_delivery_detail:
                toJumpDetails();
                break;
        }
    }

    /**
     * Left empty because loadData's callback updates the views directly and keeps no data to
     * redraw from.
     */
    @Override
    public void refreshViewData() {

    }

    @Override
    public void toJumpDetails() {
        // The relative report path is joined into a full URL and opened in WebActivity with a
        // fixed title.
        String targetUrl = BaseReportCardViewHolder.getJointUrl(mContext ,"/H5/Module/PageForMN/Delivery/DeliveryReport.aspx");
        Intent toTarget = new Intent(mContext,WebActivity.class);
        toTarget.putExtra("url",targetUrl);
        toTarget.putExtra("title","配送信息");
        mContext.startActivity(toTarget);
    }

    /**
     * Typed wrapper, so AsyncGetInterface can build a result whose Data is this class's
     * VisitInfoEntity.
     */
    public static class AsyncResponseDetail extends AsyncBaseEntity<VisitInfoEntity> {
    }
    /**
     * Payload of the delivery interface, with all values as strings that are converted only when
     * displayed.
     */
    public static class VisitInfoEntity {
        public String MonthDeliveryNum;//本月配送
        public String TodayDeliveryRate;
        public String MonthOrderNum;
        public String TodayDeliveryNum;//今日配送
        public String TodayOrderNum;
        public String MonthDeliveryRate;
    }
}
