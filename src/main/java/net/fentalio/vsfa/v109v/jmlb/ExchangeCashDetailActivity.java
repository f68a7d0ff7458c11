/*
 * Shows one coin-to-cash exchange application, read from the local MS203 table by the "ApplyID"
 * intent extra, with its amount, bank card, remarks, phone, status label and attached pictures.
 * onCreate loads the record into the entity field, which the cancel button and the response
 * callback both use. While the status is "01", the right button sends a cancel request, built by
 * getExchangeCancelRequestBody, to the ExchangeCancel interface in the background.
 * onAsyncGetInterfaceCompleted handles the reply and, on ResultCode 0, marks the local record
 * "04", saves it and closes the screen. Picture URLs from TS81 fill the pics list that backs the
 * grid and is passed to the full-screen viewer on tap.
 */
package net.fentalio.vsfa.v109v.jmlb;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.NoScrollGridView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v040v.review.ShowDetailImgsAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLExchangeCancelRequest;
import net.fentalio.vsfa.v109v.jmlb.entity.ResponseBaseEntity;
import net.fentalio.vsfa.v109v.jmlb.table.MS203_CoinApplyEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS81_CoinApplyPicsEntity;

public class ExchangeCashDetailActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener, AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResponseBaseEntity> {
    private static final String TAG = "ExchangeCoinCancel";
    private static final String ExchangeCancelUrl = "JML.Coin.ExchangeCancel";    //取消兑换申请URL
    /**
     * Set once in onCreate. The callback's parameter is also named entity, so the callback must
     * write this.entity to reach this record.
     */
    private MS203_CoinApplyEntity entity;               //某一条申请记录
    /**
     * The same list instance is held by the grid adapter and handed to ShowBigPicActivity, so grid
     * positions are indices into it.
     */
    private List<String> pics;

    /**
     * Account, domain and person IDs come from the application's login entity. The apply ID goes
     * into the nested parameters bean. The cancel button passes the record's TID here.
     */
    public JMLExchangeCancelRequest getExchangeCancelRequestBody(String ApplyID) {
        JMLExchangeCancelRequest requestBody = new JMLExchangeCancelRequest();
        requestBody.setAccountID(VSfaApplication.getInstance().getLoginEntity().getAccountID());
        requestBody.setDomainID(VSfaApplication.getInstance().getLoginEntity().getDomainID());
        requestBody.setPersonID(VSfaApplication.getInstance().getLoginEntity().getPersonID());

        JMLExchangeCancelRequest.ParametersBean paramBean = new JMLExchangeCancelRequest.ParametersBean();
        paramBean.setApplyID(ApplyID);

        requestBody.setParameters(paramBean);
        return requestBody;
    }


    @Override
    public void onAsyncGetInterfaceCompleted(@Nullable ResponseBaseEntity entity) throws Exception {
        // A null reply changes nothing and keeps the screen open, so the user can tap cancel
        // again.
        if (entity == null) {
            ToastEx.show("网络异常没有获取到相关信息请稍后重试");
            LogEx.w(TAG, "取消兑换申请失败", "取消金币申请返回的响应体为空");
            return;
        }
        if (entity.ResultCode == 0) {  // 取消成功
            ToastEx.show("取消兑换申请成功");
            LogEx.w(TAG, "取消兑换申请成功");

            // Writing "04" to the local record lets later reads of MS203 show it as cancelled
            // without a new sync.
            this.entity.setStatusKey("04");
            new MS203_CoinApplyEntity.MS203_Dao(this).save(this.entity);
            finish();
        } else if (entity.ResultCode == 200) {  //ApplyID参数为空
            ToastEx.show("取消兑换申请失败");
            LogEx.w(TAG, "取消兑换申请失败", "ApplyID参数为空");
        } else if (entity.ResultCode == 401) {  //未找到对应的兑换申请
            ToastEx.show("取消兑换申请失败");
            LogEx.w(TAG, "取消兑换申请失败", "未找到对应的兑换申请");
        } else {
            // Only codes of 100 or more show the server message. For example, 500 opens the
            // dialog, while 50 or a negative code shows nothing.
            if (entity.ResultCode >= 100) {
                MessageUtils.showOkMessageBox(this, "信息", entity.Message);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_cash);
        this.getImageButton(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        this.getTextView(R.id.txvTitle).setText(R.string.jmlcoin_exchangeCash_detail_title);

        String ApplyID = this.getIntent().getStringExtra("ApplyID");
        // The ApplyID extra is used as the record's TID, and the same ID later selects the
        // pictures.
        entity = new MS203_CoinApplyEntity.MS203_Dao(this).getMS203EntityByTID(ApplyID);
        this.getTextView(R.id.exchangeSerialNumber).setText(entity.getApplySerialNumber());
        // obj2double falls back to 0, so a cash value that is not numeric is shown as a price of
        // 0.
        this.getTextView(R.id.jmlcoin_exchangeCash_detail_exchangeAmount).setText(NumberUtils.getPrice(Utils.obj2double(entity.getCash(),0)));
        this.getTextView(R.id.jmlcoin_exchangeCash_detail_BCnumber).setText(entity.getBankCardNO());
        this.getTextView(R.id.jmlcoin_exchangeCash_detail_exchangeDeclare).setText(entity.getApplyRemark());
        this.getTextView(R.id.jmlcoin_exchangeCash_detail_auditConclusion).setText(entity.getAuditRemark());
        // Only the pending status "01", trimmed and compared case-insensitively, offers
        // cancelling. INVISIBLE hides the button but keeps its layout space.
        if (entity.getStatusKey().trim().equalsIgnoreCase("01")) {
            getButton(R.id.btnRight).setVisibility(View.VISIBLE);
            getButton(R.id.btnRight).setText("取消申请");
            getButton(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JMLExchangeCancelRequest requestBody = getExchangeCancelRequestBody(entity.getTID());

                    AsyncGetInterface agi = new AsyncGetInterface<ResponseBaseEntity>(ExchangeCashDetailActivity.this, ExchangeCancelUrl, requestBody, ExchangeCashDetailActivity.this, ResponseBaseEntity.class);
                    // No progress dialog is shown. The reply comes back to
                    // onAsyncGetInterfaceCompleted because this activity is passed as the
                    // listener.
                    agi.setIsShowDialog(false);
                    agi.execute();
                }

            });
        } else {
            getButton(R.id.btnRight).setVisibility(View.INVISIBLE);
        }
        TextViewEx jmlcoin_exchangeCash_detail_state = (TextViewEx) this.findViewById(R.id.jmlcoin_exchangeCash_detail_state);
        // Pending and rejected statuses are shown in red, approved in green, and cancelled in the
        // secondary text colour.
        if (entity.getStatusKey().trim().equalsIgnoreCase("01")) {   //待审批
            jmlcoin_exchangeCash_detail_state.setTextColor(Color.RED);
            jmlcoin_exchangeCash_detail_state.setText("待审批");
        } else if (entity.getStatusKey().trim().equalsIgnoreCase("02")) { //审核不通过
            jmlcoin_exchangeCash_detail_state.setTextColor(Color.RED);
            jmlcoin_exchangeCash_detail_state.setText("审核不通过");
        } else if (entity.getStatusKey().trim().equalsIgnoreCase("03")) { //审核通过
            jmlcoin_exchangeCash_detail_state.setTextColor(Color.GREEN);
            jmlcoin_exchangeCash_detail_state.setText("审核通过");
        }else if (entity.getStatusKey().trim().equalsIgnoreCase("04")) { //已取消
            jmlcoin_exchangeCash_detail_state.setTextColor(getResources().getColor(R.color.secondary_text));
            jmlcoin_exchangeCash_detail_state.setText("已取消申请");
        } else {
            // For an unknown status the label keeps its layout text and only a debug log is
            // written.
            LogEx.d("审核状态错误");
        }
        this.getTextView(R.id.jmlcoin_exchangeCash_detail_telephone).setText(entity.getPhoneNumber());
        NoScrollGridView gridView = (NoScrollGridView) this.findViewById(R.id.gridView1);    //展示图片
        // The list is created empty before the adapter so the adapter holds this exact instance.
        // Filling it later and calling refresh updates the grid.
        pics = new ArrayList<String>();
        final ShowDetailImgsAdapter adapter = new ShowDetailImgsAdapter(ExchangeCashDetailActivity.this, pics);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(ExchangeCashDetailActivity.this);
        // The SQL is selected by a string resource ID and filtered by the apply ID.
        List<TS81_CoinApplyPicsEntity> picist = new TS81_CoinApplyPicsEntity.DAO(this).getPicListByApplyId(R.string.sql_get_apply_pics_by_applyid, ApplyID);
        for (int i = 0; i < picist.size(); i++) {
            pics.add(picist.get(i).getApplyPicURL());
        }
        adapter.refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the same pics list the grid shows, so the viewer opens on the tapped
        // picture.
        ShowBigPicActivity.showImage(this, pics, position);
    }
}
