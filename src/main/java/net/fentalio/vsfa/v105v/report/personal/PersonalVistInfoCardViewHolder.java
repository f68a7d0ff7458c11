/*
 * Shows one report card with the current user's visit figures: two visit counts and four rates,
 * each for today and for the month. initChildView binds the six text views and tints the cell
 * backgrounds. loadData then requests "Report.Personal.Visit" in the background without a progress
 * dialog. A valid reply is stored in mResponseParams before refreshViewData writes it to the
 * views, so initChildView must run before any refresh. The Details button opens a web page for the
 * same data in WebActivity.
 */
package net.fentalio.vsfa.v105v.report.personal;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v105v.report.BaseReportCardViewHolder;

public class PersonalVistInfoCardViewHolder extends BaseReportCardViewHolder {

    private TextView tvTodayVisitCount;
    private TextView tvMonthVisitCount;
    private TextView tvTodayVisitRate;
    private TextView tvMonthVisitRate;
    private TextView tvTodayDealRate;
    private TextView tvMonthDealRate;

    /**
     * Null until the first valid reply arrives in loadData; refreshViewData dereferences it
     * without a check, so it must only run after that callback.
     */
    private InterfaceResponse.ResponseParams mResponseParams;

    public PersonalVistInfoCardViewHolder(Context context, ViewGroup parentContainer) {
        super(context, parentContainer);
    }

    @Override
    public int getContentViewLayoutResId() {
        return R.layout.card_personal_vist_info;
    }

    @Override
    public void initChildView() {
        findViewById(R.id.btnDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toJumpDetails();
            }
        });

        // Every cell gets the same background level, taken from the parity of the parent's child
        // count: 3 children give level 1 and 4 give level 0. Adjacent cards can therefore
        // alternate their shading.
        findViewById(R.id.layoutTodayVisitCount).getBackground().setLevel(getParentContainer().getChildCount()%2);
        findViewById(R.id.layoutMonthVisitCount).getBackground().setLevel(getParentContainer().getChildCount()%2);
        findViewById(R.id.layoutTodayVisitRate).getBackground().setLevel(getParentContainer().getChildCount()%2);
        findViewById(R.id.layoutMonthVisitRate).getBackground().setLevel(getParentContainer().getChildCount()%2);
        findViewById(R.id.layoutTodayDealRate).getBackground().setLevel(getParentContainer().getChildCount()%2);
        findViewById(R.id.layoutMonthDealRate).getBackground().setLevel(getParentContainer().getChildCount()%2);

        tvTodayVisitCount = (TextView) findViewById(R.id.tvTodayVisitCount);
        tvMonthVisitCount = (TextView) findViewById(R.id.tvMonthVisitCount);
        tvTodayVisitRate = (TextView) findViewById(R.id.tvTodayVisitRate);
        tvMonthVisitRate = (TextView) findViewById(R.id.tvMonthVisitRate);
        tvTodayDealRate = (TextView) findViewById(R.id.tvTodayDealRate);
        tvMonthDealRate = (TextView) findViewById(R.id.tvMonthDealRate);
    }

    @Override
    public void loadData() {
        new AsyncGetInterface<>(mContext, "Report.Personal.Visit",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(InterfaceResponse responseObject) throws Exception {
                        // An invalid reply returns here, so the previous params and the text
                        // already shown stay as they were.
                        if (!checkGetInterfaceResultIsValid("Report.Personal.Visit", responseObject)) return;
                        mResponseParams = responseObject.Data;
                        refreshViewData();
                    }
                }, InterfaceResponse.class).setIsShowDialog(false).execute();
    }

    @Override
    public void refreshViewData() {
        tvTodayVisitCount.setText(NumberUtils.getInt(mResponseParams.TodayVisits));
        tvMonthVisitCount.setText(NumberUtils.getInt(mResponseParams.MonthVisits));
        // The rate arrives as a fraction in a string and is scaled to a percentage before
        // formatting. For example "0.256" becomes 25.6, getPrice formats it, and "%" is appended.
        // The same holds for the three rates below.
        tvTodayVisitRate.setText(NumberUtils.getPrice((Utils.obj2double(mResponseParams.TodayVisitRate, 0) * 100)) + "%");
        tvMonthVisitRate.setText(NumberUtils.getPrice((Utils.obj2double(mResponseParams.MonthVisitRate, 0) * 100)) + "%");
        tvTodayDealRate.setText(NumberUtils.getPrice((Utils.obj2double(mResponseParams.TodayDealRate, 0) * 100)) + "%");
        tvMonthDealRate.setText(NumberUtils.getPrice((Utils.obj2double(mResponseParams.MonthDealRate, 0) * 100)) + "%");
    }

    @Override
    public void toJumpDetails() {
        // getJointUrl builds the full page address from this relative path. The address and a
        // fixed title go to WebActivity under the extras "url" and "title".
        String url = getJointUrl(mContext, "/H5/Module/Reports/Visit/VisitPeronal.aspx");
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", "拜访信息");
        mContext.startActivity(intent);
    }

    /**
     * Shape of the interface reply, with its payload in Data. All six values arrive as strings and
     * are converted only in refreshViewData.
     */
    private static class InterfaceResponse extends AsyncBaseEntity<InterfaceResponse.ResponseParams> {
        static class ResponseParams
        {
            String TodayVisits;
            String MonthVisits;
            String TodayVisitRate;
            String MonthVisitRate;
            String TodayDealRate;
            String MonthDealRate;
        }
    }

}
