/*
 * Prints a batch of records one after another and shows each customer's print state in a list. The
 * caller passes the records as JSON; once the model has parsed them, onModelReady registers for
 * the print dialog's local broadcasts and starts the first item. Each item goes to REQUESTING
 * while its details are fetched, to PRINTING once printing starts, and to FINISHED when the print
 * dialog is dismissed, which advances the model's index and starts the next item. A fetch failure
 * lets the user retry the same item or abort, and the title bar's right button restarts from the
 * first unfinished item.
 */
package net.fentalio.vsfa.v110v.vehicle.hongchong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemStatus;

public class HongChongBatchPrintActivity extends VSfaBaseActivity3<HongChongBatchPrintModel> {
    @Override
    public int getLayoutResId() {
        return R.layout.batch_print_list;
    }

    /**
     * Does nothing for a null or empty list, so the screen is never opened without records. The
     * list travels as a JSON string under the model's extra key.
     */
    public static void startActivity(AvoidOnActivityResultStarter activity, List<HongChongEntity.HongChongInfoData> listData) {
        if (listData != null && !listData.isEmpty()) {
            Intent intent = new Intent(activity.getContext(), HongChongBatchPrintActivity.class);
            intent.putExtra(HongChongBatchPrintModel.INTENT_EXTRA_KEY_STR_LIST_JSON, JsonUtils.toJson(listData));
            activity.startActivityForResult(intent, null);
        }
    }

    private BroadcastReceiver mPrintDoingEventReceiver;
    /**
     * Created once and reused, so onDestroy unregisters the same instance that onModelReady
     * registered.
     */
    public BroadcastReceiver getPrintDoingEventReceiver() {
        if (mPrintDoingEventReceiver == null) {
            mPrintDoingEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onPrintDoing();
                }
            };
        }
        return mPrintDoingEventReceiver;
    }

    /**
     * Runs when the print dialog appears and marks the current item PRINTING.
     */
    private void onPrintDoing() {
        requireDataModel().setCurrentPrintStatus(HongChongBatchPrintModel.PRINT_STATUS_PRINTING);
        mAdapter.refresh();
    }

    private BroadcastReceiver mPrintFinishedEventReceiver;
    private BroadcastReceiver getPrintFinishedEventReceiver() {
        if (mPrintFinishedEventReceiver == null) {
            mPrintFinishedEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onPrintFinished();
                }
            };
        }
        return mPrintFinishedEventReceiver;
    }

    /**
     * Runs when the print dialog closes. FINISHED advances the model's index, so getNextPrintData
     * picks the following item and the batch continues until the list is exhausted.
     */
    private void onPrintFinished() {
        requireDataModel().setCurrentPrintStatus(HongChongBatchPrintModel.PRINT_STATUS_FINISHED);
        mAdapter.refresh();
        startPrint(requireDataModel().getNextPrintData());
    }

    private BaseAdapterEx3<HongChongEntity.HongChongInfoData> mAdapter;
    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(v -> onBackPressed());
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2099));
        getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.label_again));
        getTextView(R.id.btnRight).setOnClickListener(v -> onRetryClick());
        // The adapter starts with no items; onModelReady supplies them once the model has parsed
        // the intent extra.
        getListView(android.R.id.list).setAdapter(mAdapter = new BaseAdapterEx3<HongChongEntity.HongChongInfoData>(mContext, R.layout.batch_print_list_item, null) {
            private final CustomerListItemStatus mCustomerListItemStatus = new CustomerListItemStatus();
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull HongChongEntity.HongChongInfoData data) {
                holder.getTextView(R.id.txvName).setText(data.CustomerInfoName);
                TextView textView = holder.getTextView(R.id.txvStatus);
                // Statuses are compared by identity with the model's constants, and getStatus
                // returns WATTING for items with no entry. The string passed to initView_Status
                // selects one of the customer-list badge styles, and the label text is then set to
                // the print status name.
                KeyValueEntity status = requireDataModel().getStatus(data.TID);
                if (status == HongChongBatchPrintModel.PRINT_STATUS_WATTING) {
                    textView.setVisibility(View.VISIBLE);
                    mCustomerListItemStatus.initView_Status(textView, "visiting");
                } else if (status == HongChongBatchPrintModel.PRINT_STATUS_REQUESTING || status == HongChongBatchPrintModel.PRINT_STATUS_PRINTING) {
                    textView.setVisibility(View.VISIBLE);
                    mCustomerListItemStatus.initView_Status(textView, "hadDelivered");
                } else if (status == HongChongBatchPrintModel.PRINT_STATUS_FINISHED) {
                    textView.setVisibility(View.VISIBLE);
                    mCustomerListItemStatus.initView_Status(textView, "hadVisit");
                } else if (status == HongChongBatchPrintModel.PRINT_STATUS_ABORT) {
                    textView.setVisibility(View.VISIBLE);
                    mCustomerListItemStatus.initView_Status(textView, "needDelivered");
                } else {
                    textView.setVisibility(View.GONE);
                }
                textView.setText(requireDataModel().getStatusName(data.TID));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Uses the getters so the unregistered receivers are the same instances that were
        // registered.
        LocalBroadcastUtils.unregisterReceiver(getPrintDoingEventReceiver());
        LocalBroadcastUtils.unregisterReceiver(getPrintFinishedEventReceiver());
        super.onDestroy();
    }

    @Override
    public void onModelReady() {
        mAdapter.setOriginalItems(requireDataModel().getList());
        mAdapter.refresh();
        // The receivers are registered only after the list is set. Printing then starts at the
        // model's current index, which is 0 on a fresh model.
        LocalBroadcastUtils.registerReceiver(getPrintDoingEventReceiver(), new IntentFilter("ACTION_PRINT_DIALOG_SHOWING"));
        LocalBroadcastUtils.registerReceiver(getPrintFinishedEventReceiver(), new IntentFilter("ACTION_PRINT_DIALOG_DISMISS"));
        startPrint(requireDataModel().getNextPrintData());
    }

    @Override
    protected void onResumeNow() {
        // Refreshes rows on return to the screen so that statuses changed meanwhile are shown.
        mAdapter.refresh();
    }

    /**
     * Retries the item at the current index, which is the first item not yet FINISHED. Once every
     * item is finished it only shows the toast.
     */
    private void onRetryClick() {
        startPrint(requireDataModel().getNextPrintData());
    }

    /**
     * Null means the index is past the end of the list. Marking REQUESTING first clears every
     * unfinished status, so aborted items return to waiting before the fetch.
     */
    private void startPrint(@Nullable HongChongEntity.HongChongInfoData data) {
        if (data == null) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1278));
            return;
        }
        requireDataModel().setCurrentPrintStatus(HongChongBatchPrintModel.PRINT_STATUS_REQUESTING);
        mAdapter.refresh();
        // Fetches the details for data.TID. The first callback asks whether to retry printing:
        // Cancel marks every unfinished item ABORT, while the retry button fetches the same item
        // again. The second callback receives the details.
        WebApi4SalesDetails_MPU.WebApi4SalesDetails.execute(mContext, data.TID,()->
                MessageUtils.showQuestionMessageBox(mContext, R.string.info_api_error_need_retry_print, net.fentalio.framework.R.string.label_Cancel,new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        requireDataModel().setCurrentPrintStatus(HongChongBatchPrintModel.PRINT_STATUS_ABORT);
                        mAdapter.refresh();
                    }
                }, R.string.label_again,new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            onRetryClick();
                        }
                    }), details -> {
            // Null details leave the item in REQUESTING and stop the chain until the user presses
            // the retry button.
            if(details == null) {return;}
            // The current item is marked PRINTING here. The print dialog broadcasts then
            // confirm PRINTING and move the current item to FINISHED.
            requireDataModel().setCurrentPrintStatus(HongChongBatchPrintModel.PRINT_STATUS_PRINTING);
            // Builds a print template from the customer name, start time and details and prints
            // it; the dialog broadcasts drive the remaining status changes.
            HongChongDetailsActivity_MPU.getPrintTemplace(mActivity, data.CustomerInfoName, data.StartDateTime, details).printNow(mContext);

        });
    }
}
