/*
 * A simple report card titled with the my-comment string resource. Its details action opens the
 * comment web page in a WebActivity and uses the same string as the page title.
 */
package net.fentalio.vsfa.v105v.report.personal;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v105v.report.BaseReportCardViewHolder;
import net.fentalio.vsfa.v105v.report.SimpleCardViewHolder;

public class PersonalMyCommentCardViewHolder extends SimpleCardViewHolder {
    public PersonalMyCommentCardViewHolder(Context context, ViewGroup parentContainer) {
        super(context, parentContainer);
    }

    @Override
    public String getCardTitle() {
        return mContext.getString(R.string.text_my_comment);
    }

    @Override
    public void toJumpDetails() {
        // The static getJointUrl turns the relative page path into the full URL passed as the url
        // extra.
        String url = BaseReportCardViewHolder.getJointUrl(mContext,"/H5/Module/Mengniu/view.visit.comment.ng.html");
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", mContext.getString(R.string.text_my_comment));
        mContext.startActivity(intent);
    }
}
