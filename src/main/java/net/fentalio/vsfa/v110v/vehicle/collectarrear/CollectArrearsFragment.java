/*
 * Lists a customer's open receivables and lets the user pay one of them. onCreateViewEx starts the
 * balance request before inflating the view. The response fills the shared mArrears list, the
 * total and the count, then refreshes the adapter. Tapping a row opens CollectArrearDialog, and a
 * completed payment reruns initData so the list shows the new balances. get客户欠款 gives the hosting
 * activity the last loaded total for printing.
 */
package net.fentalio.vsfa.v110v.vehicle.collectarrear;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class CollectArrearsFragment extends VSfaBaseFragment {

    private InnerAdapter mInnerAdapter;
    /**
     * InnerAdapter is handed this same list instance, so initData only clears and refills it and
     * then calls refresh; assigning a new list would leave the adapter showing the old one.
     */
    private List<ArrearEntity> mArrears = new ArrayList<>();

    private String mCustomerArrears;


    private TextView tvCustomerArrears;
    private TextView tvArrearsCount;

    /**
     * Reads the customer ID with CollectArrearsActivity's key, whose value is the same
     * "CustomerID" key used by CollectArrearsAndInventoryActivity.
     */
    private String getCustomerID() {
        return getActivity().getIntent().getStringExtra(CollectArrearsActivity.EXTRA_KEY_STR_CUSTOMER_ID);
    }

    /**
     * Never returns null: a null or blank total becomes an empty string.
     */
    public @NonNull String get客户欠款(){
        return TextUtils.isEmptyOrOnlyWhiteSpace(mCustomerArrears)?"":mCustomerArrears;
    }

    private void initData() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("CustomerID", getCustomerID());
        AsyncGetInterface asyncGetInterface = new AsyncGetInterface<>(getActivity(), "BaseData.Customer.CustomerBalance", jsonObject, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResultResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(ResultResponse response) throws Exception {
                // A null response only shows a toast and leaves any rows loaded earlier in place.
                if (response == null) {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1362));
                    return;
                }

                if (!response.isResultHadError()) {
                    // Success replaces the whole list with response.Data.list and stores totalSum,
                    // which is shown exactly as received, while the row amounts are formatted
                    // through NumberUtils.getPrice.
                    mArrears.clear();
                    mArrears.addAll(response.Data.list);
                    mCustomerArrears = response.Data.totalSum;
                    tvCustomerArrears.setText(mCustomerArrears);
                    tvArrearsCount.setText(String.valueOf(mArrears.size()));
                    mInnerAdapter.refresh();
                } else {
                    ToastEx.makeTextAndShowLong(response.Message);
                }

            }
        }, ResultResponse.class);

        asyncGetInterface.setDialogMessage("请稍后...");
        asyncGetInterface.execute();
    }

    @Nullable
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The request starts before initView assigns tvCustomerArrears, tvArrearsCount and
        // mInnerAdapter, which the completion callback writes to, so that callback must run only
        // after this method has returned.
        initData();
        return initView(inflater, container, savedInstanceState);
    }

    private View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.collect_arrears_frament, container, false);
        tvCustomerArrears = (TextView) mRootView.findViewById(R.id.tvCustomerArrears);
        tvArrearsCount = (TextView) mRootView.findViewById(R.id.tvArrearsCount);

        mInnerAdapter = new InnerAdapter(getActivity(), mArrears);
        ListView listView = (ListView) mRootView.findViewById(R.id.lvArrears);
        listView.setAdapter(mInnerAdapter);
        // OnItemClickListenerEx passes the tapped ArrearEntity as data. The dialog shows itself
        // when constructed, so no reference to it is kept.
        listView.setOnItemClickListener(new OnItemClickListenerEx<ArrearEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ArrearEntity data) {
                new CollectArrearDialog(getActivity(), data, new CollectArrearDialog.OnCollectArrearListener() {
                    @Override
                    public void onPaymentCompleted() {
                        // 缴款完成
                        CollectArrearsFragment.this.initData();
                    }
                });
            }
        });
        return mRootView;
    }

    class InnerAdapter extends BaseAdapterEx3<ArrearEntity> {

        public InnerAdapter(Context context, List<ArrearEntity> data) {
            super(context, R.layout.collect_arrears_list_item, data);
        }

        @Override
        public void convertView(ViewHolder viewHolder, ArrearEntity item) {
            // Shows the bill number, the outstanding amount formatted by NumberUtils.getPrice, and
            // the date text as received.
            viewHolder.getTextView(R.id.tvNumber).setText(item.SourceNumber);
            viewHolder.getTextView(R.id.tvArrearsMoney).setText(NumberUtils.getPrice(item.NoVerification));
            viewHolder.getTextView(R.id.tvDateTime).setText(item.DateTime);
        }
    }

    /**
     * Data carries the receivable rows in list and the customer's total outstanding amount, as
     * text, in totalSum.
     */
    private static class ResultResponse extends AsyncBaseEntity<ResultResponse.ResponseParams> {
        static class ResponseParams {
            List<ArrearEntity> list;
            String totalSum;
        }
    }
}
