/*
 * Supplies the inventory card for the shared simple card: a resource-based title and a tap action
 * that opens the inventory web page.
 */
package net.fentalio.vsfa.v105v.report.master;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v105v.report.BaseReportCardViewHolder;
import net.fentalio.vsfa.v105v.report.SimpleCardViewHolder;

public class MasterInventoryCardViewHolder extends SimpleCardViewHolder {
    public MasterInventoryCardViewHolder(Context context, ViewGroup parentViewGroup) {
        super(context, parentViewGroup);
    }

    @Override
    public String getCardTitle() {
        // The title comes from a string resource, the same one toJumpDetails uses as the page
        // title.
        return mContext.getString(R.string.label_Inventory);
    }

    @Override
    public void toJumpDetails() {
        // getJointUrl turns the relative ASPX path into a full URL, which is opened in WebActivity
        // with url and title extras.
        String targetUrl = BaseReportCardViewHolder.getJointUrl(mContext ,"/H5/Module/PageForMN/Inventory/Inventory.aspx");
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", targetUrl);
        intent.putExtra("title", mContext.getString(R.string.label_Inventory));
        mContext.startActivity(intent);
    }
}
