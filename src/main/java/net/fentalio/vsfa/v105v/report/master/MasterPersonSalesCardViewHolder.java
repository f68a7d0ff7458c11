/*
 * Supplies the staff sales analysis card for the shared simple card: a fixed title and a tap
 * action that opens the person sales web page.
 */
package net.fentalio.vsfa.v105v.report.master;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v105v.report.BaseReportCardViewHolder;
import net.fentalio.vsfa.v105v.report.SimpleCardViewHolder;

/**
 *  人员销售额分析页面
 */
public class MasterPersonSalesCardViewHolder extends SimpleCardViewHolder {
    public MasterPersonSalesCardViewHolder(Context context, ViewGroup parentViewGroup) {
        super(context, parentViewGroup);
    }

    @Override
    public void toJumpDetails() {
        // The relative path is joined into a full URL and opened in WebActivity. getCardTitle is
        // reused as the page title, so both headings stay the same.
        String targetUrl = BaseReportCardViewHolder.getJointUrl(mContext ,"/H5/Module/PageForMN/SalesReport/Person/PersonSales.aspx");
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", targetUrl);
        intent.putExtra("title", getCardTitle());
        mContext.startActivity(intent);
    }

    @Override
    public String getCardTitle() {
        return "销售额分析";
    }
}
