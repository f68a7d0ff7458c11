/*
 * Shows today's receipt amount in the card title and opens a customer bill web page from the
 * details button. At first the title is the receipt format string filled with "0". loadData
 * fetches "Report.Personal.CustomerBill" and rewrites the title with the formatted TradeNote
 * value.
 */
package net.fentalio.vsfa.v105v.report.distributor;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v105v.report.BaseReportCardViewHolder;
import net.fentalio.vsfa.v105v.report.SimpleCardViewHolder;

public class DistributorTodayReceiptCardViewHolder extends SimpleCardViewHolder {

    public DistributorTodayReceiptCardViewHolder(Context context, ViewGroup parent) {
        super(context, parent);
    }

    @Override
    public String getCardTitle() {
        // initChildView reads this, so the card first shows the "0" title. Later setCardTitle
        // calls update the TextView, but this method keeps returning the "0" text.
        return String.format(mContext.getString(R.string.label_text_ToadyReceipt), "0");
    }

    @Override
    public void loadData() {

        // The parent's loadData is empty, so the request below does all the loading.
        super.loadData();
        new AsyncGetInterface<AsyncResponseDetail>(VSfaApplication.getInstance(),"Report.Personal.CustomerBill", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseDetail>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseDetail result) throws Exception {
                if(!checkGetInterfaceResultIsValid("Report.Personal.CustomerBill", result)){
                    return;
                }
                NumberUtils.getPrice(result.Data.Receivable);
                // TradeNote is formatted by getPrice and placed in the same format string that
                // getCardTitle fills with "0".
                String tradeNote = NumberUtils.getPrice(result.Data.TradeNote);
                setCardTitle(String.format(mContext.getString(R.string.label_text_ToadyReceipt),
                        tradeNote));
            }
        }, AsyncResponseDetail.class).setIsShowDialog(false).execute();
    }

    public static class AsyncResponseDetail extends AsyncBaseEntity<ReceiptEntity> {

    }

    public static class ReceiptEntity {
         public String Receivable;
         public String TradeNote;
    }

    @Override
    public void toJumpDetails() {
        String customerBillUrl = getJointUrl(mContext,"/H5/Module/Reports/CustomerBill/CustomerBill.aspx");
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", customerBillUrl);
        // The page title comes from its own string resource, not from getCardTitle, so it does not
        // show the fetched amount.
        intent.putExtra("title", mContext.getString(R.string.label_text_ToadyReceiptTitle));
        mContext.startActivity(intent);
    }

}
