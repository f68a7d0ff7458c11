/*
 * Shows the logged-in person's coin exchange applications and rebuilds the list from a download
 * sync each time the screen resumes. onResume clears the shared list and calls updateNewOrderInfo,
 * which shows a modal dialog and starts an asynchronous sync with this activity as listener.
 * notifyProcess turns an end status into a message for mHandler, and handleMessage dismisses the
 * dialog, reloads rows for the person from the local table and refreshes the adapter. The right
 * button checks the frozen flag, pending orders and the allowed exchange date before opening the
 * apply screen. Tapping a row opens the cash or product detail screen chosen by apply type.
 */
package net.fentalio.vsfa.v109v.jmlb;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sylatia.datasync2.IProgressListener;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.SyncTaskProcessModes;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.ListViewEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v109v.jmlb.adapter.ExchangeAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceResponse;
import net.fentalio.vsfa.v109v.jmlb.table.MS146_CoinOwerBalanceEntity;
import net.fentalio.vsfa.v109v.jmlb.table.MS203_CoinApplyEntity;

/**
 * Lists the current user's coin exchange applications. Each onResume clears the list and starts a
 * download sync, unless a sync started earlier is still running. The list is refilled from the
 * local table only when that sync reports an end status.
 */
public class ExchangeListActivity extends VSfaBaseActivity
        implements AdapterView.OnItemClickListener ,IProgressListener, Handler.Callback {
    /**
     * Wraps mMS203_coinApplyEntityList itself, so in-place changes to that list appear after
     * refresh().
     */
    private ExchangeAdapter mExchangeAdapter ;
    /**
     * The what code that marks a sync-end message sent from notifyProcess to handleMessage.
     */
    private static final int WHAT_MSG_END = 102;
    /**
     * Created in onCreate with this activity as callback, so the sync result is handled on the
     * thread that created it rather than the one calling notifyProcess.
     */
    private Handler mHandler;
    /**
     * Besides showing progress, its isShowing state tells onResume that a sync is still running.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Created once in onCreate and shared with the adapter; it is cleared and refilled in place,
     * never replaced, or the adapter would keep the old list.
     */
    private List<MS203_CoinApplyEntity> mMS203_coinApplyEntityList;

    @Override
    public boolean handleMessage(Message msg) {
        if(msg.what == WHAT_MSG_END){
            // msg.obj holds the sync status string; only "2" counts as success, while "3" prints
            // the failure text but still falls through to the reload below.
            if(!"2".equals(TextUtils.valueOfNoNull(msg.obj))){
                System.out.println("更新订单失败");
            }else{
                System.out.println("更新完毕");
            }
            mProgressDialog.dismiss();
            // The reload runs whatever the outcome, so after a failed sync the rows already stored
            // locally are still shown.
            MS203_CoinApplyEntity.MS203_Dao pDao = new MS203_CoinApplyEntity.MS203_Dao(this);
            List<MS203_CoinApplyEntity> entityList = pDao.getMS203EntityListByPersonID(VSfaApplication.getInstance().getLoginEntity().getPersonID());
            // addAll depends on onResume having cleared the list first; without that clear every
            // resume would add the same rows again.
            mMS203_coinApplyEntityList.addAll(entityList);
            mExchangeAdapter.refresh();
        }
        // Returning false lets the Handler's own handleMessage run as well, which does nothing for
        // a plain Handler.
        return false;


    }

    @Override
    public void notifyProcess(String tag, int total, int completed, Object... params) {
        // Only the first extra argument is read, as the task's SyncTaskInfo.
        if (params.length  <= 0) {
            return;
        }
        SyncTaskInfo syncTaskInfo = (SyncTaskInfo) params[0];
        if ("1".equals(syncTaskInfo.getStatus())) { //中间的进度提醒，可以不理会
            return;
        }
        // Any status other than "1", "2" or "3" sends nothing, and the dialog stays open.
        if ("2".equals(syncTaskInfo.getStatus()) || "3".equals(syncTaskInfo.getStatus())) { //结束
            // The status string travels as obj so handleMessage can tell success ("2") from
            // failure ("3").
            Message msg = mHandler.obtainMessage();
            msg.what = WHAT_MSG_END;
            msg.obj = syncTaskInfo.getStatus();
            mHandler.sendMessage(msg);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_list);
        // onCreate runs on the main thread, so this handler delivers on the main looper.
        mHandler = new Handler(this);

        ImageButton backBtn = getImageButton(R.id.btnLeft);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView title = getTextView(R.id.txvTitle);
        title.setText(R.string.jmlcoin_exchange_list);
        getButton(R.id.btnRight).setText(R.string.jmlcoin_exchange_applyforExchange);
        getButton(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MS146_CoinOwerBalanceEntity.DAO pDAO = new MS146_CoinOwerBalanceEntity.DAO(ExchangeListActivity.this);
                MS146_CoinOwerBalanceEntity pMS146Entity = pDAO.getMS146EntityByTID(VSfaApplication.getInstance().getLoginEntity().getPersonID());
                // A missing balance row does not block; only an IsFrozen value of "1", in any
                // case, stops the exchange and shows who froze it, when and why.
                if(null != pMS146Entity && pMS146Entity.getIsFrozen().equalsIgnoreCase("1"))
                {
                    MessageUtils.showOkMessageBox(ExchangeListActivity.this,"您的今币账户已被冻结","不能进行兑换操作！\n\n" +
                            "冻结　人："+pMS146Entity.getFreezePersonName()+"\n冻结时间："+ VSfaInnerClock.getNewPatternFromDBDateTime(pMS146Entity.getFreezeDateTime(),"yyyy年MM月dd日 HH:mm")
                            +"\n冻结原因："+pMS146Entity.getFreezeRemark()+"\n");
                    return;
                }
                /* 01 兑现金
                02 兑物品
                待审核的兑现金订单和兑物品订单不能同时存在 */
                //取出暂存到本地的兑换列表
                MS203_CoinApplyEntity.MS203_Dao pMS203_Dao = new MS203_CoinApplyEntity.MS203_Dao(ExchangeListActivity.this);
                // Both queries use the same SQL and third argument and differ only in apply type,
                // "01" here and "02" below.
                List<MS203_CoinApplyEntity> pMS203ForCashList = pMS203_Dao.getMS203EntityListByArgs
                        (R.string.sql_get_apply_history_list_by_args, VSfaApplication.getInstance().getLoginEntity().getPersonID(), "01", "01");
                List<MS203_CoinApplyEntity> pMS203ForProductList = pMS203_Dao.getMS203EntityListByArgs
                        (R.string.sql_get_apply_history_list_by_args, VSfaApplication.getInstance().getLoginEntity().getPersonID(), "02", "01");

                // Blocks only when both kinds are pending at once; a pending cash order alone, or
                // a pending product order alone, lets the flow continue.
                if((pMS203ForCashList!=null&&pMS203ForCashList.size()>0)&&(pMS203ForProductList!=null&&pMS203ForProductList.size()>0))
                {
                    ToastEx.show("同时存在待审核的兑现金订单和兑物品订单，不能再进行兑换操作！");
                    return;
                }
                //获取当前日期能否兑换
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(CM01_LesseeCM.getExchangeCashValidDate()) && !CM01_LesseeCM.isTodayInExchangeCashValidDate())
                {
                    // Reached only when an exchange-date setting exists and today is outside it;
                    // an empty setting skips this check.
                    ToastEx.showLong("今日不允许兑换!");
                    MessageUtils.showOkMessageBox(mContext,"公告", CM01_LesseeCM.getExchangeCashValidDateIntroduction());
                }
                else
                {
                    // The apply screen opens only once requestOnline calls back; the balance
                    // passed in is not used here.
                    JMLCoinBalanceModel.getInstance().requestOnline(mContext, new Runnable1<JMLCoinBalanceResponse.JMLCoinBalanceDate>() {
                        @Override
                        public void run(JMLCoinBalanceResponse.JMLCoinBalanceDate param1) {
                            // On return, onResume rebuilds the list, so a newly submitted
                            // application shows up.
                            Intent intent = new Intent(ExchangeListActivity.this, ApplyforExchangeActivity.class);
                            //启动，并且接收申请提交成功信息，成功后返回本页面
                            startActivityForResult(intent,2000);
                        }
                    } );
                }


            }
        });

        ListViewEx listView = (ListViewEx)findViewById(R.id.jmlcoin_exchange_listview);
        // Must exist before the adapter is built, since the adapter is handed this very list.
        mMS203_coinApplyEntityList = new ArrayList<>();
        mExchangeAdapter = new ExchangeAdapter(ExchangeListActivity.this,mMS203_coinApplyEntityList);
        listView.setAdapter(mExchangeAdapter);
        listView.setOnItemClickListener(this);

    }

    /**
     * position indexes mMS203_coinApplyEntityList directly, the list the adapter shows.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){

        Intent intent = new Intent();

        // "01" opens the cash detail and "02" the product detail, both compared ignoring case; an
        // empty type is logged and the tap ignored.
        if(mMS203_coinApplyEntityList.get(position).getApplyType().equalsIgnoreCase("01"))
        {
            intent.setClass(this,ExchangeCashDetailActivity.class);//兑换现金
        }
        else if(mMS203_coinApplyEntityList.get(position).getApplyType().equalsIgnoreCase("02"))
        {
            intent.setClass(this,ExchangeProductDetailActivity.class);//兑换物品
        }
        else if(mMS203_coinApplyEntityList.get(position).getApplyType().equals(""))
        {
            //金币申请表中记录申请类型只能为兑换现金和兑换物品不可能为空
            LogEx.e("该条记录有错误，申请类型只能为兑换现金和兑换物品不可能为空");
            return ;
        }
        //放入相应订单信息，跳转到相应的详情页面
        intent.putExtra("ApplyID",mMS203_coinApplyEntityList.get(position).getTID());
        //启动，并且接收取消申请提交成功信息，成功后返回本页面
        startActivityForResult(intent,2001);
    }

    @Override
    protected void onResume() {
        // This runs on first show and on return from the apply or detail screens, so the list is
        // rebuilt every time the page becomes visible, unless a sync is still running and will
        // refill it when it ends.
        super.onResume();
        // While the dialog is up the sync has not ended; clearing now would empty a list that
        // handleMessage is about to fill.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }

        //清空列表数据
        mMS203_coinApplyEntityList.clear();
        //从后台获取最新的订单信息
        updateNewOrderInfo();
    }

    /**
     * Shows a blocking dialog and starts the "JMLCoin" download sync; the dialog is closed either
     * by handleMessage on an end status or here on an exception.
     */
    private void updateNewOrderInfo()
    {
            // 更新信息对话框
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle(null);
            mProgressDialog.setMessage("更新信息中...");
            // Not cancellable, so the back key cannot close it and leave onResume thinking no sync
            // is running.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(null);
            mProgressDialog.show();

            try {
                // A fresh random ID is used for each sync task.
                String prepareUpdateID = RandomUtils.getRrandomUUID();
                // This activity is passed as the progress listener, so status reports arrive in
                // notifyProcess.
                SyncTaskManager.createDownloadDataTask(this, prepareUpdateID,
                        "JMLCoin", SyncTaskProcessModes.ASync, this); //最后一个参数为进度提示监视值
            } catch (Exception e) {
                // No end message follows an exception, so the list stays as cleared by onResume
                // until the next resume.
                System.out.println("更新失败!");
                mProgressDialog.dismiss();//关闭对话框
            }
    }




}
