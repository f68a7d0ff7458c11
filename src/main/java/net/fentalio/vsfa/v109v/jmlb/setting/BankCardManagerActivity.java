/*
 * Shows the user's bank cards in a pull-to-refresh list and lets the user add or delete them.
 * CM01_LesseeCM.isCoinNeedOnline() picks the store for both reading and deleting: online work goes
 * through BankCardManagerWebApi and the server actions, offline work uses the
 * TS116_IdentityBankCardEntity DAO plus a queued upload. Both read paths map their rows into
 * BankCardInfo and end in startRefresh(List), which replaces the adapter items and stops the
 * spinner. The list reloads on resume, on a pull and after each delete. Adding a card is gated by
 * a count check and, when pay passwords are enabled, by a password confirmation.
 */
package net.fentalio.vsfa.v109v.jmlb.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v109v.jmlb.exchange.ConfirmPayPswOnlyActivity;

public class BankCardManagerActivity extends VSfaBaseActivity {
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Null until onCreate assigns it, and startRefresh() returns early while it is null; its item
     * count is also the card count used by the add limit.
     */
    private BaseAdapterEx3<BankCardInfo> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_bankcard_list);

        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.s1711));
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit is checked against the cards currently shown in the adapter, so it
                // reflects the last load rather than a fresh query.
                if(!CM01_LesseeCM.isEnableAddBackCard(mAdapter.getCount()))
                {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1082), TextUtils.getString(R.string.h1239));
                }else {
                    // With a pay password enabled, the add screen opens only when
                    // ConfirmPayPswOnlyActivity returns RESULT_OK; any other result code does
                    // nothing and leaves this list showing.
                    if(CM01_LesseeCM.isEnablePayPsw()){
                        startActivityForResult(new Intent(mContext, ConfirmPayPswOnlyActivity.class), new AvoidOnActivityResultListener() {
                            @Override
                            public void onActivityResult(int resultCode, Intent data) {
                                switch (resultCode){
                                    case Activity.RESULT_OK:
                                        startActivity(new Intent(mContext, BankCardAddActivity.class));
                                        break;
                                }
                            }
                        });
                    } else
                    startActivity(new Intent(mContext, BankCardAddActivity.class));
                }
            }
        });

        // The empty view shows while the adapter holds no items, for example before the first load
        // finishes or after a load returns no cards.
        getListView(android.R.id.list).setEmptyView(getView(android.R.id.empty));
        // Starts with null items; the rows are filled in only by startRefresh(List).
        getListView(android.R.id.list).setAdapter(mAdapter = new BaseAdapterEx3<BankCardInfo>(mContext, R.layout.auth_bankcard_list_item, null) {
            @Override
            public void convertView(@NonNull ViewHolder vh, @NonNull final BankCardInfo item) {
                vh.getTextView(android.R.id.text1).setText(TextUtils.valueOfNoNull(item.getBankName()));
                // 只显示卡号的后4位
                CharSequence bankNumber = TextUtils.valueOfNoNull(item.getBankNumber());
                // For "1234567890" (10 characters) this takes subSequence(6, 10) = "7890";
                // Math.max keeps the start at 0, so a 3-character number shows whole and an empty
                // one shows nothing.
                vh.getTextView(android.R.id.text2).setText(bankNumber.subSequence(Math.max(0, bankNumber.length() - 4), bankNumber.length()));
                vh.getTextView(android.R.id.primary).setText(TextUtils.valueOfNoNull(item.getIdCardName()));
                vh.getView(R.id.ivDelete).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing is deleted unless the user confirms, because the cancel button
                        // has no listener.
                        MessageUtils.showDialogSafely(new AlertDialog.Builder(mContext)
                                .setMessage(R.string.label_info_DeleteEnsure)
                                .setNegativeButton(R.string.label_cancel, null)
                                .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        // Uses the same flag as startRefresh(), so the delete hits
                                        // the same store the list was read from.
                                        if(CM01_LesseeCM.isCoinNeedOnline())
                                            delete_online();
                                        else
                                            delete_offline();
                                    }

                                    // Removes the local row first, then queues an upload record
                                    // for the same table and ID and starts the sync service so the
                                    // deletion reaches the server later; the list reloads at once
                                    // from local data.
                                    private void delete_offline() {
                                        TS116_IdentityBankCardEntity.DAO.delete(item.getTS116ID());
                                        // A fresh batch GUID ties the queued upload record to this
                                        // one sync service start.
                                        String batchGUID = RandomUtils.getRrandomUUID();
                                        SyncTaskManager.createUploadData(batchGUID, "TS116_IdentityBankCard", item.getTS116ID());
                                        SyncService.startUploadDataService(mContext, "BankCardInfo", batchGUID);
                                        ToastEx.show(TextUtils.getString(R.string.p1116));
                                        startRefresh();
                                    }

                                    // The list reloads only after the server confirms the delete;
                                    // on error a message box shows the exception text and the list
                                    // is left as it was.
                                    private void delete_online() {
                                        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                                                .setActionName("Person.BankCardManage.BankCardDel")
                                                .addRequestParams("BankCardID",item.getTS116ID())
                                                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                                                    @Override
                                                    public void onRequestError(@NonNull Exception e) {
                                                        MessageUtils.showOkMessageBox(mContext, "", e.getMessage());
                                                    }
                                                })
                                                .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<AsyncEmptyEntity>() {
                                                    @Override
                                                    public void onRequestSuccess(@NonNull AsyncEmptyEntity response) {
                                                        ToastEx.show(TextUtils.getString(R.string.p1116));
                                                        startRefresh();
                                                    }
                                                })
                                                .requestAsyncWithDialog(mContext, AsyncEmptyEntity.class);
                                    }
                                })
                                .create());
                    }
                }));
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no network the spinner is switched off straight away and no load starts;
                // otherwise the spinner stays on until startRefresh(List) or the online error
                // handler clears it.
                if (!NetUtils.checkNetworkIsAvailable(mContext)) {
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    mSwipeRefreshLayout.setRefreshing(true);
                    startRefresh();
                }
            }
        });
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(getListView(android.R.id.list), mSwipeRefreshLayout);
    }

    @Override
    protected void onResumeNow() {
        // Reloads whenever the screen resumes, so a card added on the add screen shows when the
        // user returns.
        startRefresh();
    }


    /**
     * Common end of both load paths: it replaces all items, redraws, and stops the spinner; the
     * null check covers calls made before onCreate has set the layout.
     */
    private void startRefresh(List<BankCardInfo> bankCardInfoList) {
        mAdapter.setOriginalItems(bankCardInfoList);
        mAdapter.refresh();
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
    private void startRefresh(){
        // Guards against calls made before onCreate has built the adapter.
        if(mAdapter == null) return;
        if(CM01_LesseeCM.isCoinNeedOnline())
            startRefresh_online();
        else
            startRefresh_offline();
    }
    private void startRefresh_offline() {
        List<BankCardInfo> items = new ArrayList<>();
        // Reads every local row; TID becomes the card ID that both delete paths later send.
        for (TS116_IdentityBankCardEntity entity : new TS116_IdentityBankCardEntity.DAO(mContext).getList()) {
            items.add(new BankCardInfo(entity.getTID(), entity.getBankName(), entity.getBankCardNO(), entity.getValue("IDCardName")));
        }
        startRefresh(items);
    }
    private void startRefresh_online() {
        // On error the current rows are kept and only the spinner stops; on success the rows are
        // replaced with the server list.
        BankCardManagerWebApi.getInstance().getOnline(mContext, new AsyncGetInterface4.OnRequestErrorListener() {
            @Override
            public void onRequestError(@NonNull Exception ex) {
                ToastEx.makeTextAndShowLong(ex.getMessage());
                if (mSwipeRefreshLayout != null)
                    mSwipeRefreshLayout.setRefreshing(false);
            }
        }, new AsyncGetInterface4.OnRequestSuccessListener<BankCardManagerWebApi.ApiResponse>() {
            @Override
            public void onRequestSuccess(@NonNull BankCardManagerWebApi.ApiResponse response) {
                ToastEx.show(TextUtils.getString(R.string.info_UpdatedCompletely));
                List<BankCardInfo> items = new ArrayList<>();
                // A response without Data yields an empty list, which clears the screen and shows
                // the empty view.
                if (response.Data != null)
                    for (BankCardManagerWebApi.BankCard item : response.Data.getBankCardList()) {
                        items.add(new BankCardInfo(item.BankCardID, item.BankName, item.BankCardNO, item.IDCardName));
                    }
                startRefresh(items);
            }
        });
    }

    /**
     * Row model for the adapter; TS116ID has no setter, so it is fixed by the constructor and is
     * the key both delete paths use.
     */
    public static class BankCardInfo {
        public BankCardInfo(){}
        public BankCardInfo(String ts116id,CharSequence BankName,CharSequence BankNumber,
                CharSequence IdCardName) {
            this.TS116ID = ts116id;
            this.BankName = BankName;
            this.BankNumber = BankNumber;
            this.IdCardName = IdCardName;
        }
        private String TS116ID;
        private CharSequence BankName;
        private CharSequence BankNumber;
        private CharSequence IdCardName;

        public CharSequence getBankName() {
            return BankName;
        }

        public void setBankName(CharSequence bankName) {
            BankName = bankName;
        }

        public CharSequence getBankNumber() {
            return BankNumber;
        }

        public void setBankNumber(CharSequence bankNumber) {
            BankNumber = bankNumber;
        }

        public CharSequence getIdCardName() {
            return IdCardName;
        }

        public void setIdCardName(CharSequence idCardName) {
            IdCardName = idCardName;
        }

        public String getTS116ID() {
            return TS116ID;
        }
    }
}
