/*
 * Dealer variant of the customer search dialog. It loads the dealer-specific basic-data
 * configuration lazily and keeps it in the inherited field. After the parent's onCreate runs, it
 * hides the owner, fee-status, customer-mark, channel and dealer-tag sections, leaving only the
 * remaining filters visible.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;

public class CustomerListSearchDialogV2_Dealer extends CustomerListSearchDialogV2{
    public CustomerListSearchDialogV2_Dealer(Context context, InterfaceForDialog interfaceForDialog) {
        super(context, interfaceForDialog);
    }

    @Override
    public List<CM11_BasiceDataConfigEntity> getCustomerBasicDataConfigList() {
        // The DAO is queried the first time only; any non-null result is reused on later calls for
        // the life of this dialog.
        if(mCustomerBasicDataConfigList ==null) {
            mCustomerBasicDataConfigList = new CM11_BasiceDataConfigEntity.DAO(mContext).getBaseDataConfig4Dealer();
        }
        return mCustomerBasicDataConfigList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate runs first, and only then are these labels and grids hidden with
        // GONE, so they take no space in the layout.
        super.onCreate(savedInstanceState);
        getView(R.id.txvOwner).setVisibility(View.GONE); //责任陈列架数
        getView(R.id.gridview_owner).setVisibility(View.GONE); //责任陈列架数
        getView(R.id.txvFeeStatus).setVisibility(View.GONE); //费用流程状态(性能)
        getView(R.id.gridview_fee).setVisibility(View.GONE); //费用流程状态(性能)

        getView(R.id.txvMark).setVisibility(View.GONE); // 客户标签
        getView(R.id.gridview_mark).setVisibility(View.GONE); // 客户标签

        getView(R.id.txvCustomerChannel).setVisibility(View.GONE); // 客户渠道
        getView(R.id.gridview_channel).setVisibility(View.GONE); // 客户渠道

        getView(R.id.tvCustomerChannel).setVisibility(View.GONE); // 客户渠道


        getView(R.id.txvDealerName).setVisibility(View.GONE); // 仓库标签
        getView(R.id.txvSelected).setVisibility(View.GONE); // 仓库标签（批量选择）
        getView(R.id.gridview_dealer).setVisibility(View.GONE); // 仓库标签（批量选择）
    }
}
