/*
 * Builds a report card whose title shows the customer arrears label followed by a balance fetched
 * from the server. initChildView sets the bare label and wires the details button. loadData then
 * requests "Report.Personal.GetCustomerBalance" without a progress dialog. The callback stores the
 * Balance string and calls refreshViewData to append the formatted amount. The details button
 * opens the personal credit page in a WebActivity.
 */
package net.fentalio.vsfa.v105v.report.personal;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v105v.report.BaseReportCardViewHolder;

public class PersonalCustomerBalanceCardViewHolder extends BaseReportCardViewHolder {
    private TextView tvCardTitle;
    /**
     * Balance string as returned by the interface; it stays null until a valid response arrives.
     */
    private String mBalance;

    public PersonalCustomerBalanceCardViewHolder(Context context, ViewGroup parentContainer) {
        super(context, parentContainer);
    }

    @Override
    public int getContentViewLayoutResId() {
        return R.layout.card_simple_view;
    }

    @Override
    public void initChildView() {
        tvCardTitle = ((TextView) findViewById(R.id.tvCardTitle));
        // Only the label is set here, so the title is readable before the balance loads;
        // refreshViewData later replaces it with label plus amount.
        tvCardTitle.setText(TextUtils.getString(R.string.label_CustomerArrears));

        findViewById(R.id.btnDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toJumpDetails();
            }
        });

    }

    @Override
    public void loadData() {
        AsyncGetInterface<InterfaceResponse> asyncGetInterface = new AsyncGetInterface<>(mContext,
                "Report.Personal.GetCustomerBalance",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(InterfaceResponse result) throws Exception {
                        // An invalid result returns early, leaving mBalance and the title as they
                        // were.
                        if (!checkGetInterfaceResultIsValid("Report.Personal.GetCustomerBalance", result)) {
                            return;
                        }
                        mBalance = result.Data.Balance;
                        refreshViewData();
                    }

                }, InterfaceResponse.class);
        asyncGetInterface.setIsShowDialog(false);
        asyncGetInterface.execute();
    }

    @Override
    public void refreshViewData() {
        // Reads tvCardTitle, which is assigned in initChildView, so this must not run before that
        // method.
        tvCardTitle.setText(TextUtils.getString(R.string.label_CustomerArrears) + NumberUtils.getPrice(mBalance));
    }

    @Override
    public void toJumpDetails() {
        // The base class's static getJointUrl joins the relative page path into the full URL,
        // which is passed to WebActivity as the url extra.
        String url = PersonalCustomerBalanceCardViewHolder.getJointUrl(mContext,"/H5/Module/PageForMN/Credit/CreditPersonal.aspx");
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", "客户欠款");
        mContext.startActivity(intent);
    }

    private static class InterfaceResponse extends AsyncBaseEntity<InterfaceResponse.ResponseParams> {
        static class ResponseParams {
            String Balance;
        }
    }
}
