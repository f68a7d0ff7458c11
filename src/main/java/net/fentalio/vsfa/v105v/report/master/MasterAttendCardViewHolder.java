/*
 * Shows a manager attendance card. After the views are bound, loadData requests
 * "Report.Manager.Attendance" asynchronously, stores the returned entity in mVisitInfoEntity and
 * calls refreshViewData. refreshViewData fills four count labels and two rate labels and bars.
 * Rates are read as fractions and scaled by 100, both for the percent text and for the 0–100
 * progress bars. Tapping the detail row opens an H5 attendance page in WebActivity through
 * toJumpDetails. The bars' base color alternates with the parity of the card background's drawable
 * level.
 */
package net.fentalio.vsfa.v105v.report.master;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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

public class MasterAttendCardViewHolder extends BaseReportCardViewHolder implements View.OnClickListener {
    public MasterAttendCardViewHolder(Context context, ViewGroup parentViewGroup) {
        super(context, parentViewGroup);
    }

    private TextView tvNormalCount;
    private TextView tvLateCount;
    private TextView tvAbsenteCount;
    private TextView tvTotalPerson;
    private ColorfulProgressBar cpbMasterAttenToday;
    private TextView txvMasterAttenMonth;
    private ColorfulProgressBar cpbMasterAttenMonth;
    private TextView txvMasterAttenToday;
    /**
     * Last valid response payload, which stays null until the loadData callback assigns it.
     * refreshViewData reads it, so it must only run after that assignment.
     */
    private VisitInfoEntity mVisitInfoEntity;

    /**
     * Payload of the attendance interface with every value held as text. refreshViewData converts
     * the values when shown and treats the two rates as fractions, so "0.9" is shown as 90%.
     */
    public static class VisitInfoEntity {
        public String NormalCount;
        public String LateCount;
        public String AbsenteCount;
        public String TotalPerson;

        public String TodayCount;
        public String MonthAttendanceRate;
        public String TodayAttendanceRate;
    }

    @Override
    public ViewGroup getContentView() {
        return super.getContentView();
    }

    @Override
    public int getContentViewLayoutResId() {
        return R.layout.master_attendance_view;
    }

    @Override
    public void initChildView() {
        // Only the detail row is registered as a click target. The listener wraps this holder, so
        // taps reach onClick, which then calls toJumpDetails.
        findViewById(R.id.ll_master_atten_detail).setOnClickListener(new OnNoRepeatClickListener(this));

        //初始化:考勤数据
        tvNormalCount = (TextView) findViewById(R.id.tvNormalCount);
        tvLateCount = (TextView) findViewById(R.id.tvLateCount);
        tvAbsenteCount = (TextView) findViewById(R.id.tvAbsenteCount);
        tvTotalPerson = (TextView) findViewById(R.id.tvTotalPerson);

        //初始化:考勤进度数据
        this.txvMasterAttenToday = (TextView) findViewById(R.id.txv_master_atten_today);//今日考勤率
        this.cpbMasterAttenToday = (ColorfulProgressBar) findViewById(R.id.cpb_master_atten_today);//今日考勤率
        this.txvMasterAttenMonth = (TextView) findViewById(R.id.txv_master_atten_month);//本月考勤率
        this.cpbMasterAttenMonth = (ColorfulProgressBar) findViewById(R.id.cpb_master_atten_month);//本月考勤率
        //按背景level的奇偶交替设置进度条底色
        if (Utils.obj2int(getContentView().getBackground().getLevel(), 0) % 2 == 0) {
            cpbMasterAttenToday.setProgressBarBgColor(-9517489);
            cpbMasterAttenMonth.setProgressBarBgColor(-9517489);
        } else {
            cpbMasterAttenToday.setProgressBarBgColor(-10178849);
            cpbMasterAttenMonth.setProgressBarBgColor(-10178849);
        }
    }

    @Override
    public void loadData() {
        // The request runs without a progress dialog. When the base class check rejects the
        // result, the callback returns early and the views keep whatever they showed before.
        new AsyncGetInterface<AsyncResponseDetail>(VSfaApplication.getInstance(),
                "Report.Manager.Attendance",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseDetail>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseDetail result) throws Exception {
                        if (!checkGetInterfaceResultIsValid("Report.Manager.Attendance", result)) {
                            return;
                        }
                        // The payload is stored in the field first, because refreshViewData reads
                        // everything from mVisitInfoEntity rather than from the result.
                        mVisitInfoEntity = result.Data;
                        refreshViewData();
                    }
                }, AsyncResponseDetail.class)
                .setIsShowDialog(false)
                .execute();
    }

    @Override
    public void onClick(View v) {
        // Only the detail row id is handled here; any other view id does nothing.
        switch (v.getId()) {
            case R.id.ll_master_atten_detail:
                toJumpDetails();
                break;
        }
    }

    /**
     * 刷新视图数据
     */
    @Override
    public void refreshViewData() {
        float progress;
        //考勤数据
        String normalCount = NumberUtils.getInt(mVisitInfoEntity.NormalCount);
        String lateCount = NumberUtils.getInt(mVisitInfoEntity.LateCount);
        String absenteCount = NumberUtils.getInt(mVisitInfoEntity.AbsenteCount);
        String totalPerson = NumberUtils.getInt(mVisitInfoEntity.TotalPerson);
        tvNormalCount.setText(normalCount);
        tvLateCount.setText(lateCount);
        tvAbsenteCount.setText(absenteCount);
        tvTotalPerson.setText(totalPerson);
        // Example: TodayAttendanceRate "0.85" gives progress of about 85, which is formatted by
        // getPrice and shown after the R.string.z2014 prefix with "%" appended. 0f is passed as
        // the fallback for text that does not parse.
        progress = Utils.obj2float(mVisitInfoEntity.TodayAttendanceRate, 0f);
        txvMasterAttenToday.setText(TextUtils.getString(R.string.z2014) + NumberUtils.getPrice(progress * 100) + "%");//今日考勤率
        progress = Utils.obj2float(mVisitInfoEntity.MonthAttendanceRate, 0f);
        txvMasterAttenMonth.setText(TextUtils.getString(R.string.z2135) + NumberUtils.getPrice(progress * 100) + "%");//本月考勤率

        //考勤进度数据
        cpbMasterAttenToday.setMax(100.0D);//设置最大进度
        cpbMasterAttenToday.setBackProgressColor(true);//设置ColorfulProgressBar背景
        // The rate is parsed again because progress was overwritten by the month rate above. The
        // bar's max is 100, so "0.85" fills about 85 of it.
        progress = Utils.obj2float(mVisitInfoEntity.TodayAttendanceRate, 0f);
        cpbMasterAttenToday.setProgress(progress * 100);
        cpbMasterAttenMonth.setMax(100.0D);//设置最大进度
        cpbMasterAttenMonth.setBackProgressColor(true);//设置ColorfulProgressBar背景
        progress = Utils.obj2float(mVisitInfoEntity.MonthAttendanceRate, 0f);
        cpbMasterAttenMonth.setProgress(progress * 100);
    }

    @Override
    public void toJumpDetails() {
        // getJointUrl joins the relative H5 path with a base taken from the context. The page
        // opens in WebActivity, with the url and a fixed title passed as extras.
        String targetUrl = BaseReportCardViewHolder.getJointUrl(mContext, "/H5/Module/Reports/Attendance/view.attendance.html");
        Intent toTarget = new Intent(mContext, WebActivity.class);
        toTarget.putExtra("url", targetUrl);
        toTarget.putExtra("title", "考勤信息");
        mContext.startActivity(toTarget);
    }

    public static class AsyncResponseDetail extends AsyncBaseEntity<VisitInfoEntity> {
        //do nothing;
    }
}
