/*
 * Builds a report card with three figures from the "Report.Personal.CustomerBill" interface:
 * receivable amount, trade note amount and an income ratio. initChildView wires the details
 * button, sets the ratio background level and caches the three text views. loadData sends the
 * request without a progress dialog, and a valid response is kept whole in mResponseParams before
 * refreshViewData formats it. The details button opens the customer bill page in a WebActivity.
 */
package net.fentalio.vsfa.v105v.report.personal;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v105v.report.BaseReportCardViewHolder;

public class PersonalIncomeInfoCardViewHolder extends BaseReportCardViewHolder {
    private TextView tvReceivable;
    private TextView tvTradeNote;
    private TextView tvIncomeRatio;
    /**
     * Holds the whole response payload and is null until the first valid response. refreshViewData
     * reads it without a null check, and in this file it is only called from the load callback
     * after this field is set.
     */
    private InterfaceResponse.ResponseParams mResponseParams;

    public PersonalIncomeInfoCardViewHolder(Context context, ViewGroup parentContainer) {
        super(context, parentContainer);
    }

    @Override
    public int getContentViewLayoutResId() {
        return R.layout.card_personal_income_info;
    }

    @Override
    public void initChildView() {
        findViewById(R.id.btnDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toJumpDetails();
            }
        });
        // alternate the background level by the card's position in the container
        findViewById(R.id.layoutIncomeRatio).getBackground().setLevel(getParentContainer().getChildCount() % 2);

        // refreshViewData writes to all three of these views, so they must be assigned here before
        // any data is shown.
        tvReceivable = (TextView) findViewById(R.id.tvReceivable);
        tvTradeNote = (TextView) findViewById(R.id.tvTradeNote);
        tvIncomeRatio = (TextView) findViewById(R.id.tvIncomeRatio);
    }


    @Override
    public void loadData() {
        AsyncGetInterface<InterfaceResponse> asyncGetInterface = new AsyncGetInterface<>(mContext,
                "Report.Personal.CustomerBill",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceResponse>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(InterfaceResponse result) throws Exception {
                        // On an invalid result the method returns before mResponseParams is
                        // touched, so the previous figures stay on screen.
                        if (!checkGetInterfaceResultIsValid("Report.Personal.CustomerBill", result)) {
                            return;
                        }
                        mResponseParams = result.Data;
                        refreshViewData();
                    }
                }, InterfaceResponse.class);
        asyncGetInterface.setIsShowDialog(false);
        asyncGetInterface.execute();
    }

    @Override
    public void refreshViewData() {
        tvReceivable.setText(NumberUtils.getPrice((mResponseParams.Receivable)));
        tvTradeNote.setText(NumberUtils.getPrice(mResponseParams.TradeNote));
        // Rate is treated as a fraction: it is converted to a double, multiplied by 100 and then
        // formatted. For example, a Rate of "0.25" becomes 25 before getPrice formats it and a
        // percent sign is appended.
        tvIncomeRatio.setText(NumberUtils.getPrice(Utils.obj2double(mResponseParams.Rate,0d) * 100d) + "%");
    }

    @Override
    public void toJumpDetails() {
        String url = PersonalIncomeInfoCardViewHolder.getJointUrl(mContext,"/H5/Module/Reports/CustomerBill/CustomerBill.aspx");
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", "收入情况");
        mContext.startActivity(intent);
    }

    private static class InterfaceResponse extends AsyncBaseEntity<InterfaceResponse.ResponseParams> {
        static class ResponseParams {
            String Receivable;
            String TradeNote;
            String Rate;
        }
    }
}
