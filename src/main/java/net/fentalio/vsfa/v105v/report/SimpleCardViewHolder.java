/*
 * Shows a report card with a title text and a details button, and opens a WebActivity page when
 * the button is pressed. initChildView binds the title view and wires the button, and
 * toJumpDetails joins the path given to the three-argument constructor into the page address. The
 * title is always read through getCardTitle, so a subclass that overrides it changes both the
 * shown title and the page title.
 */
package net.fentalio.vsfa.v105v.report;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.WebActivity;

public class SimpleCardViewHolder extends BaseReportCardViewHolder{
    private String mCardTitle;
    private TextView tvCardTitle;
    private String mH5Url;

    public SimpleCardViewHolder(Context context, ViewGroup parent) {
        super(context, parent);
    }

    public SimpleCardViewHolder(Context context, ViewGroup parent,String h5Url) {
        super(context, parent);
        mH5Url=h5Url;
    }

    public String getCardTitle() {
        return mCardTitle;
    }

    /**
     * Call only after initChildView, because tvCardTitle is assigned there and is null before.
     */
    public void setCardTitle(String title) {
        mCardTitle = title;
        tvCardTitle.setText(title);
    }

    @Override
    public int getContentViewLayoutResId() {
        return R.layout.card_simple_view;
    }

    @Override
    public void initChildView() {
        tvCardTitle = (TextView) findViewById(R.id.tvCardTitle);
        tvCardTitle.setText(getCardTitle());

        findViewById(R.id.btnDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toJumpDetails();
            }
        });
    }

    @Override
    public void loadData() {
    }
    @Override
    public void refreshViewData() {

    }

    @Override
    public void toJumpDetails() {
        Intent intent = new Intent(mContext, WebActivity.class);
        // mH5Url stays null when the two-argument constructor is used, which is why subclasses
        // built that way override this method with their own fixed path.
        intent.putExtra("url", getJointUrl(mContext,mH5Url));
        intent.putExtra("title", getCardTitle());
        mContext.startActivity(intent);
    }
}
