/*
 * Shows one product-exchange application loaded from local tables by the "ApplyID" extra, with its
 * pictures, gift lines and a computed total, and lets a pending application be cancelled online.
 * onCreate reads the MS203 row, fills the text fields, picks the status label and colour from the
 * status key, and shows the cancel button only for status "01". That button builds a body with
 * getExchangeCancelRequestBody and runs AsyncGetInterface with this activity as the completion
 * listener. onAsyncGetInterfaceCompleted marks the local row "04" and closes the screen on result
 * code 0, and otherwise reports the failure. A receiver registered in onResume and removed in
 * onPause refreshes the gift list on the image-download broadcast.
 */
package net.fentalio.vsfa.v109v.jmlb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.NoScrollGridView;
import net.fentalio.framework.widget.NoScrollListView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v040v.review.ShowDetailImgsAdapter;
import net.fentalio.vsfa.v109v.jmlb.adapter.ExchangeProductDetailAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLExchangeCancelRequest;
import net.fentalio.vsfa.v109v.jmlb.entity.ResponseBaseEntity;
import net.fentalio.vsfa.v109v.jmlb.table.ApplyGiftEntity;
import net.fentalio.vsfa.v109v.jmlb.table.MS203_CoinApplyEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS81_CoinApplyPicsEntity;

public class ExchangeProductDetailActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener, AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResponseBaseEntity> {
    private static final String TAG = "ExchangeProductCancel";
    /**
     * Interface name passed to AsyncGetInterface for the cancel request.
     */
    private static final String ExchangeCancelUrl = "JML.Coin.ExchangeCancel";


    /**
     * Loaded in onCreate and shared with the cancel click, which sends its TID, and the completion
     * handler, which changes its status and saves it.
     */
    private MS203_CoinApplyEntity entity;
    private ExchangeProductDetailAdapter listViewAdapter;
    /**
     * Created at the end of onCreate so it exists before onResume registers it.
     */
    private SyncDownImageCast mSyncDownBroadCast; //图片下载广播
    /**
     * Action string the receiver is registered for in onResume.
     */
    private static final String FILTERDOWNIMAGECAST = "down_image_cast";
    //详情显示的图片
    private List<String> pics;

    public class SyncDownImageCast extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes only the gift list adapter; the picture grid is not refreshed here.
            ExchangeProductDetailActivity.this.listViewAdapter.refresh();
        }
    }

    /**
     * The request carries the login entity's account, domain and person IDs, with the apply ID as
     * its only parameter.
     */
    public JMLExchangeCancelRequest getExchangeCancelRequestBody(String applyID)
    {
        JMLExchangeCancelRequest pRequest = new JMLExchangeCancelRequest();
        pRequest.setAccountID(VSfaApplication.getInstance().getLoginEntity().getAccountID());
        pRequest.setDomainID(VSfaApplication.getInstance().getLoginEntity().getDomainID());
        pRequest.setPersonID(VSfaApplication.getInstance().getLoginEntity().getPersonID());
        JMLExchangeCancelRequest.ParametersBean pParametersBean = new JMLExchangeCancelRequest.ParametersBean();
        pParametersBean.setApplyID(applyID);
        pRequest.setParameters(pParametersBean);
        return pRequest;
    }
    @Override
    public void onAsyncGetInterfaceCompleted(@Nullable ResponseBaseEntity jmlCashExchangeResponse) throws Exception {
        // A null response is treated as a network failure; the local row is left unchanged.
        if(jmlCashExchangeResponse == null){
            ToastEx.show("网络异常没有获取到相关信息请稍后重试");
            LogEx.w(TAG,"取消兑换申请失败","取消金币申请返回的响应体为空");
            return;
        }

        //取消兑换申请成功
        if (jmlCashExchangeResponse.ResultCode == 0) {
            ToastEx.show("取消兑换申请成功");
            LogEx.w(TAG,"取消兑换申请成功");
            //更新本地数据库该条记录的状态，返回到金币兑换列表页面

            entity.setStatusKey("04");
            // Saving status "04" locally makes this application show as cancelled without waiting
            // for a sync, and finish returns to the list screen, whose onResume resyncs.
            MS203_CoinApplyEntity.MS203_Dao pMS203_dao = new MS203_CoinApplyEntity.MS203_Dao(ExchangeProductDetailActivity.this);
            pMS203_dao.save(entity);
            finish();
        }
        //取消兑换申请失败
        else if (jmlCashExchangeResponse.ResultCode == 200) {
            // Codes 200 and 401 are tested before the general ">= 100" branch, so they get a short
            // toast instead of the server message.
            ToastEx.show("取消兑换申请失败");
            LogEx.w(TAG, "取消兑换申请失败","ApplyID参数为空");
        }

        else if(jmlCashExchangeResponse.ResultCode == 401)
        {
            ToastEx.show("取消兑换申请失败");
            LogEx.w(TAG, "取消兑换申请失败","未找到对应的兑换申请");
        }
        else if (jmlCashExchangeResponse.ResultCode >= 100)
        {
            // Reached for codes of 100 or more other than 200 and 401; for example 500 shows the
            // server's Message text in a dialog.
            MessageUtils.showOkMessageBox(this,"信息", jmlCashExchangeResponse.Message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_product);

        ImageButton backBtn = getImageButton(R.id.btnLeft);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView pTitle = getTextView(R.id.txvTitle);
        pTitle.setText(R.string.jmlcoin_exchangeProduct_detail_title);
        String applyID = getIntent().getStringExtra("ApplyID");
        //本地数据库获取该条记录本地兑换申请表
        MS203_CoinApplyEntity.MS203_Dao pMS203_Dao = new MS203_CoinApplyEntity.MS203_Dao(this);
        // Later lines dereference entity and its status key directly, so the ID must match a
        // stored row.
        entity =  pMS203_Dao.getMS203EntityByTID(applyID);

        //兑换流水号
        getTextView(R.id.exchangeSerialNumber).setText(entity.getApplySerialNumber());
        //物品收货地址
        getTextView(R.id.jmlcoin_exchangeProduct_detail_address).setText(entity.getAddress());
        //兑换宣言
        getTextView(R.id.jmlcoin_exchangeCash_detail_exchangeDeclare).setText(entity.getApplyRemark());
        //审核结论
        getTextView(R.id.jmlcoin_exchangeCash_detail_auditConclusion).setText(entity.getAuditRemark());
        //Label 取消申请按钮
        if(entity.getStatusKey().trim().equalsIgnoreCase("01"))
        {
            // Cancelling is offered only while the status key is "01", which the label below shows
            // as awaiting approval.
            getButton(R.id.btnRight).setVisibility(View.VISIBLE);
            getButton(R.id.btnRight).setText("取消申请");
            // The click uses entity's TID, which is the same ApplyID this screen was opened with.
            getButton(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //调用取消兑换申请接口

                    AsyncGetInterface<ResponseBaseEntity> asyncGetInterface =
                            new AsyncGetInterface<ResponseBaseEntity>(ExchangeProductDetailActivity.this,
                                    ExchangeCancelUrl,getExchangeCancelRequestBody(entity.getTID()),
                                    ExchangeProductDetailActivity.this,
                                    ResponseBaseEntity.class);
                    asyncGetInterface.setIsShowDialog(false);
                    asyncGetInterface.execute();

                }
            });
        }
        else
        {
            // INVISIBLE rather than GONE keeps the button's space in the title bar.
            getButton(R.id.btnRight).setVisibility(View.INVISIBLE);
        }

        //审核状态
        TextViewEx state = (TextViewEx)findViewById(R.id.jmlcoin_exchangeCash_detail_state);

        // The key is trimmed and compared ignoring case; an unknown key leaves the label text
        // unset and only logs a debug line.
        if(entity.getStatusKey().trim().equalsIgnoreCase("01")) {
            state.setTextColor(Color.RED);
            state.setText("待审批");
        }
        else if(entity.getStatusKey().trim().equalsIgnoreCase("02"))
        {
            state.setTextColor(Color.RED);
            state.setText("审核不通过");
        }
        else  if(entity.getStatusKey().trim().equalsIgnoreCase("03")) {
            state.setTextColor(Color.GREEN);
            state.setText("已审核通过");
        }
        else if(entity.getStatusKey().trim().equalsIgnoreCase("04"))
        {
            state.setTextColor(getResources().getColor(R.color.secondary_text));
            state.setText("已取消申请");
        }
        else
        {
            LogEx.d("审核状态错误");
        }

        //联系人电话
        getTextView(R.id.jmlcoin_exchangeCash_detail_telephone).setText(entity.getPhoneNumber());

        NoScrollGridView postImgGView = (NoScrollGridView)findViewById(R.id.gridView1);
        // Shared with the grid adapter and the full-screen viewer, so a grid position is also an
        // index into this list.
        pics = new ArrayList<>();
        ShowDetailImgsAdapter picListAdapter = new ShowDetailImgsAdapter(this,pics);
        postImgGView.setAdapter(picListAdapter);
        postImgGView.setOnItemClickListener(this);
        //获取图片信息
        TS81_CoinApplyPicsEntity.DAO  ts81DAO = new TS81_CoinApplyPicsEntity.DAO(this);
        // URLs are added in the order the query returns them, which is the order shown in the
        // grid.
        List<TS81_CoinApplyPicsEntity> ts81List = ts81DAO.getPicListByApplyId(R.string.sql_get_apply_pics_by_applyid,applyID);
        for(int i = 0;i<ts81List.size();i++)
        {
            //将图片url添加到数组中
            pics.add(ts81List.get(i).getApplyPicURL());
        }
        // The grid adapter was built on an empty list, so it must be refreshed after filling.
        picListAdapter.refresh();


        //兑换商品数量List
        NoScrollListView piclist = (NoScrollListView)findViewById(R.id.jmlcoin_exchangeProduct_listview);

        // Shared with listViewAdapter, which is refreshed after the rows are added.
        List<ApplyGiftEntity> pList = new ArrayList<>();
        listViewAdapter = new ExchangeProductDetailAdapter(this,pList);
        piclist.setAdapter(listViewAdapter);

      //获取兑换商品信息
        ApplyGiftEntity.DAO pApplyGiftEntity = new ApplyGiftEntity.DAO(this);
        pList.addAll(pApplyGiftEntity.getGiftsByApplyId(R.string.sql_get_apply_gifts_by_applyid, applyID));
        listViewAdapter.refresh();

        //兑换商品总价
        BigDecimal tempPrice = BigDecimal.ZERO;
        for(int i = 0;i<pList.size();i++)
        {
            // Adds price times count for each gift, with 0.0 passed as the conversion fallback;
            // for example, prices 10 and 2.5 with counts 3 and 4 give 30 + 10 = 40.
            tempPrice =  tempPrice.add(Utils.obj2BigDecimal(pList.get(i).getPrice(),0.0).multiply(Utils.obj2BigDecimal(pList.get(i).getGiftCount(),0.0)));
        }
        getTextView(R.id.jmlcoin_exchangeProduct_detail_totalCoin).setText(NumberUtils.getPrice(tempPrice));

        // Registered in onResume and unregistered in onPause, so it only reacts while this screen
        // is in the foreground.
        mSyncDownBroadCast = new SyncDownImageCast();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the full-screen viewer on the tapped picture, since grid positions match indexes
        // in pics.
        ShowBigPicActivity.showImage(this, pics, position);
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume; without it the receiver would stay registered
        // after the screen leaves the foreground.
        LocalBroadcastUtils.unregisterReceiver(mSyncDownBroadCast);

        super.onPause();
    }

    @Override
    public void onResume() {

        // The receiver is registered for the image-download action each time the screen comes back
        // to the foreground.
        LocalBroadcastUtils.registerReceiver(mSyncDownBroadCast, new IntentFilter(FILTERDOWNIMAGECAST));
        super.onResume();
    }
}
