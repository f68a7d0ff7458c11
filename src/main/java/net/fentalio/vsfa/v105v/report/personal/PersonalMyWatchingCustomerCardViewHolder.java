/*
 * A simple report card titled with the watching-customer string resource. Its details action opens
 * PersonalMyWatchingCustomerListActivity directly, with no web page.
 */
package net.fentalio.vsfa.v105v.report.personal;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v105v.report.SimpleCardViewHolder;

public class PersonalMyWatchingCustomerCardViewHolder extends SimpleCardViewHolder {
    public PersonalMyWatchingCustomerCardViewHolder(Context context, ViewGroup parentContainer) {
        super(context, parentContainer);
    }

    @Override
    public String getCardTitle() {
        return mContext.getString(R.string.text_my_watching_customer);
    }

    @Override
    public void toJumpDetails() {
        // Starts a native activity with no extras, unlike the web-backed cards.
        mContext.startActivity(new Intent(mContext,PersonalMyWatchingCustomerListActivity.class));
    }
}
