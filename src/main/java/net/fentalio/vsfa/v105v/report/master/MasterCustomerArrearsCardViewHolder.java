/*
 * Supplies the store arrears card for the shared simple card: a fixed title and a tap action that
 * opens the arrears web page.
 */
package net.fentalio.vsfa.v105v.report.master;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v105v.report.BaseReportCardViewHolder;
import net.fentalio.vsfa.v105v.report.SimpleCardViewHolder;

/**
 *  门店欠款分析页面
 */
public class MasterCustomerArrearsCardViewHolder extends SimpleCardViewHolder {
    public MasterCustomerArrearsCardViewHolder(Context context, ViewGroup parentViewGroup) {
        super(context, parentViewGroup);
    }

    /**
     * Builds the full URL from the relative ASPX path through getJointUrl and opens it in
     * WebActivity. It reuses getCardTitle as the page title, so the card and page headings stay
     * the same.
     */
    @Override
    public void toJumpDetails() {
        String targetUrl = BaseReportCardViewHolder.getJointUrl(mContext ,"/H5/Module/PageForMN/SalesReport/CustomerArrears" +
                "/CustomerArrears" + ".aspx");
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", targetUrl);
        intent.putExtra("title", getCardTitle());
        mContext.startActivity(intent);
    }

    @Override
    public String getCardTitle() {
        return "门店欠款分析";
    }
}
