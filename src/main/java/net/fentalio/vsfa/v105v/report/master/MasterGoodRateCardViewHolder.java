/*
 * Supplies the store sell-through card for the shared simple card: a resource-based title and a
 * tap action that opens the matching web page.
 */
package net.fentalio.vsfa.v105v.report.master;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v105v.report.BaseReportCardViewHolder;
import net.fentalio.vsfa.v105v.report.SimpleCardViewHolder;

/**
 *  门店动销率页面
 */
public class MasterGoodRateCardViewHolder extends SimpleCardViewHolder {
    public MasterGoodRateCardViewHolder(Context context, ViewGroup parentViewGroup) {
        super(context, parentViewGroup);
    }

    /**
     * Reads the title from a string resource. toJumpDetails passes the same resource as the page
     * title.
     */
    @Override
    public String getCardTitle() {
        return mContext.getString(R.string.text_goodRate);
    }

    @Override
    public void toJumpDetails() {
        // The relative ASPX path is joined into a full URL by getJointUrl, then opened in
        // WebActivity with url and title extras.
        String targetUrl = BaseReportCardViewHolder.getJointUrl(mContext ,"/H5/Module/PageForMN/ShopRate/ShopRate.aspx");
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", targetUrl);
        intent.putExtra("title", mContext.getString(R.string.text_goodRate));
        mContext.startActivity(intent);
    }
}
