/*
 * Lists every fee agreement row from the local table, lets a user whose role has fee-add
 * permission pick a customer and start adding an agreement for that customer, and opens the view
 * screen for a tapped row. onCreate wires the header buttons and builds the adapter, and
 * onResumeNow reloads the rows each time, so returning from the add or view screen shows current
 * data.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;

public class FeeManagerListActivity extends VSfaBaseActivity {

    private BaseAdapterEx<MS174_FeeAgreementEntity> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_fee_manager);
        this.getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2215));
        this.getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The add button is hidden, not just disabled, when the role lacks permission, so its
        // click handler can only be reached by permitted roles.
        this.getTextView(R.id.btnRight).setVisibility(MenuPermissionConfig.isCurrentRoleHadFeeAddPermission() ? View.VISIBLE : View.GONE);
        this.getTextView(R.id.btnRight).setText(R.string.label_add);
        this.getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomerListSelectModeActivity.start(mContext, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // A cancelled or failed customer pick leaves the screen unchanged; only
                        // RESULT_OK carries the CustomerId and CustomerName extras read below.
                        if (resultCode != RESULT_OK) {
                            return;
                        }
                        FeeInitFactory.startAddActivity(mContext, null, data.getStringExtra("CustomerId"), data.getStringExtra("CustomerName"));
                    }
                });
            }
        });

        ListView listView = (ListView) this.findViewById(R.id.listView);
        listView.setEmptyView(this.findViewById(android.R.id.empty));
        // mAdapter is assigned here and refreshList uses it, so a refresh cannot work before
        // onCreate has run.
        mAdapter = FeeInitFactory.getMS174_FeeAgreementListAdapter(mContext, true, null);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new OnItemClickListenerEx<MS174_FeeAgreementEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MS174_FeeAgreementEntity entity) {
                FeeInitFactory.startViewActivity(mContext, null, entity.getTID());
            }
        });
    }

    @Override
    protected void onResumeNow() {
        refreshList();
    }

    private void refreshList() {
        // Replaces the adapter's items with a full reload instead of merging, then refresh
        // redraws; an empty result shows the empty view set above.
        mAdapter.setOriginalItems(new MS174_FeeAgreementEntity.DAO(mContext).getALLList());
        mAdapter.refresh();
    }
}
