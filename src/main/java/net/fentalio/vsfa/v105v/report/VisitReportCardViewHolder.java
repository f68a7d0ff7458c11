/*
 * Opens a fixed visit report web page with a fixed title. It reuses the parent's layout and
 * button, and replaces only the page path and the title.
 */
package net.fentalio.vsfa.v105v.report;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import net.fentalio.vsfa.v003v.component.WebActivity;

public class VisitReportCardViewHolder extends SimpleCardViewHolder {

    public VisitReportCardViewHolder(Context context, ViewGroup parent) {
        super(context, parent);
    }

    @Override
    public void toJumpDetails() {
        String customerBillUrl = getJointUrl(mContext, "/H5/Module/Reports/VisitReport/VisitReport.aspx");
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", customerBillUrl);
        intent.putExtra("title", getCardTitle());
        mContext.startActivity(intent);
    }

    /**
     * Because this ignores mCardTitle, the shown title and the page title never change, even after
     * setCardTitle.
     */
    @Override
    public String getCardTitle() {
        return "拜访列表";
    }
}
