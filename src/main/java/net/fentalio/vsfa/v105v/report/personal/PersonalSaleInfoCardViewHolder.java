/*
 * A report card that fetches the user's personal sales figures and shows rank, today's and this
 * month's sales, and a rate, with a button that opens a details web page. initChildView binds the
 * views. loadData then requests the data without a progress dialog, stores result.Data, and calls
 * refreshViewData. refreshViewData relies on both the bound views and the stored response, so it
 * only works after that sequence.
 */
package net.fentalio.vsfa.v105v.report.personal;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v105v.report.BaseReportCardViewHolder;

/**
 * @description 个人销售信息
 */
public class PersonalSaleInfoCardViewHolder extends BaseReportCardViewHolder {

    private TextView tvRank;
    private TextView tvTodaySale;
    private TextView tvMonthSale;
    private TextView tvSaleDealRatio;
    private InterfaceResponse.ResponseParams mResponseParams;

    public PersonalSaleInfoCardViewHolder(Context context, ViewGroup parentContainer) {
        super(context, parentContainer);
    }

    @Override
    public int getContentViewLayoutResId() {
        return R.layout.card_personal_sales_info;
    }

    @Override
    public void initChildView() {
        super.findViewById(R.id.btnDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toJumpDetails();
            }
        });
        View layoutSaleDealRatio=super.findViewById(R.id.layoutSaleDealRatio);
        // The background level alternates between 0 and 1 by how many cards the parent already
        // holds. For example, 3 children gives level 1.
        layoutSaleDealRatio.getBackground().setLevel(getParentContainer().getChildCount()%2);
        tvRank = (TextView) super.findViewById(R.id.tvRank);
        tvTodaySale = (TextView) super.findViewById(R.id.tvTodaySale);
        tvMonthSale = (TextView) super.findViewById(R.id.tvMonthSale);
        tvSaleDealRatio = (TextView) super.findViewById(R.id.tvSaleDealRatio);
    }

    @Override
    public void loadData() {
        new AsyncGetInterface<>(mContext, "ReportForMN.Person.PersonalSale", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(InterfaceResponse result) throws Exception {
                // An invalid result returns early, leaving the stored response and the shown
                // values unchanged.
                if (!checkGetInterfaceResultIsValid("ReportForMN.Person.PersonalSale", result)) return;
                mResponseParams = result.Data;
                refreshViewData();
            }
        }, InterfaceResponse.class)
                .setIsShowDialog(false)
                .execute();
    }


    @Override
    public void refreshViewData() {
        // Rank is formatted as an integer, while both sales figures go through the price
        // formatter.
        tvRank.setText(NumberUtils.getInt(mResponseParams.Ranking));
        tvTodaySale.setText(NumberUtils.getPrice(mResponseParams.TodaySales));
        tvMonthSale.setText(NumberUtils.getPrice(mResponseParams.MonthSales));
        String SaleDealRatio = mResponseParams.Rate;
        // A blank rate is shown as "0%".
        if(TextUtils.isEmptyOrOnlyWhiteSpace(SaleDealRatio)) SaleDealRatio="0%";
        tvSaleDealRatio.setText(SaleDealRatio);
    }

    @Override
    public void toJumpDetails() {
        String url = getJointUrl(mContext,"/H5/Module/PageForMN/Person/SalesInfoForPersonal/SalesInfoForPersonal.aspx");
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", "销售信息");
        mContext.startActivity(intent);
    }

    /**
     * The server reply whose Data holds the four report values as strings, formatted only when
     * they are displayed.
     */
    private static class InterfaceResponse extends AsyncBaseEntity<InterfaceResponse.ResponseParams> {
        static class ResponseParams {
            String Ranking;
            String TodaySales;
            String MonthSales;
            String Rate;
        }

    }
}
