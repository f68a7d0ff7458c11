/*
 * Store-status report card that reuses the layout and behaviour of SimpleCardViewHolder and
 * supplies only a localized title and a detail action. The same title resource is used for the
 * card header and for the web page it opens.
 */
package net.fentalio.vsfa.v105v.report.master;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v105v.report.BaseReportCardViewHolder;
import net.fentalio.vsfa.v105v.report.SimpleCardViewHolder;

public class MasterStoreCardViewHolder extends SimpleCardViewHolder {
    public MasterStoreCardViewHolder(Context mContext, ViewGroup attachToParent) {
        super(mContext, attachToParent);
    }

    @Override
    public String getCardTitle() {
        return VSfaI18N.getGlobalReplacedString(R.string.text_store_Situation);
    }

    @Override
    public void toJumpDetails(){
        // The relative page path is joined with the context by getJointUrl. The result goes to
        // WebActivity under the "url" extra, and the card's own title goes under "title".
        String url = BaseReportCardViewHolder.getJointUrl(mContext,"/H5/Module/PageForMN/Inefficient/Inefficient.aspx");
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title",VSfaI18N.getGlobalReplacedString(R.string.text_store_Situation));
        mContext.startActivity(intent);
    }
}
