/*
 * Report card whose detail jump opens the sale report page in WebActivity, using a URL from
 * getJointUrl and the card's fixed title as the page title.
 */
package net.fentalio.vsfa.v105v.report;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import net.fentalio.vsfa.v003v.component.WebActivity;

public class SaleReportCardViewHolder extends SimpleCardViewHolder {

    public SaleReportCardViewHolder(Context context, ViewGroup parentContainer) {
        super(context,parentContainer);
    }

    /**
     * The title extra reuses getCardTitle, so the page title and card label stay the same.
     */
    @Override
    public void toJumpDetails() {
        String url = getJointUrl(mContext, "/H5/Module/Reports/SaleReport/SaleReport.aspx");
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", getCardTitle());
        mContext.startActivity(intent);
    }

    @Override
    public String getCardTitle() {
        return "导购员销量";
    }
}
