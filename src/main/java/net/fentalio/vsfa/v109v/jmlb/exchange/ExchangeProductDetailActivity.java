/*
 * Shows one coin exchange application loaded from local storage by the "ApplyID" intent extra: its
 * serial number, address, remarks, phone, a coloured status label, a grid of attached pictures and
 * a list of requested gifts with their summed price. When the status key is "01", the right button
 * sends a cancel request. The completion callback then either saves status "04" locally and closes
 * the screen, or reports the failure. Tapping a picture opens a full-size viewer, and while the
 * screen is resumed a registered receiver refreshes the gift list on each broadcast it gets.
 */
package net.fentalio.vsfa.v109v.jmlb.exchange;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.NoScrollGridView;
import net.fentalio.framework.widget.NoScrollListView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v040v.review.ShowDetailImgsAdapter;
import net.fentalio.vsfa.v109v.jmlb.adapter.ExchangeProductDetailAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.ResponseBaseEntity;
import net.fentalio.vsfa.v109v.jmlb.table.ApplyGiftEntity;
import net.fentalio.vsfa.v109v.jmlb.table.MS203_CoinApplyEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS81_CoinApplyPicsEntity;

public class ExchangeProductDetailActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener,AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResponseBaseEntity>{
    private static final String TAG = "ExchangeProductCancel";

    /**
     * Interface name for the cancel request; the only parameter sent with it is ApplyID.
     */
    private static final String ExchangeCancelUrl = "JML.Coin.ExchangeCancel";

    /**
     * Image URLs shared by the grid adapter and onItemClick, so a grid position indexes this list
     * directly.
     */
    private List<String> pics;

    private ExchangeProductDetailAdapter listViewAdapter;

    /**
     * Loaded in onCreate and read again later by the cancel click and the completion callback,
     * which writes the new status back through it.
     */
    private MS203_CoinApplyEntity entity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_product);

        getImageButton(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExchangeProductDetailActivity.this.onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.jmlcoin_exchangeProduct_detail_title);

        String applyID = getIntent().getStringExtra("ApplyID");
        // Every field shown below, the status check and the later cancel flow depend on this row,
        // so it must be loaded first.
        entity = new MS203_CoinApplyEntity.MS203_Dao(this).getMS203EntityByTID(applyID);

        getTextView(R.id.exchangeSerialNumber).setText(entity.getApplySerialNumber());

        getTextView(R.id.jmlcoin_exchangeProduct_detail_address).setText(entity.getAddress());
        getTextView(R.id.jmlcoin_exchangeCash_detail_exchangeDeclare).setText(entity.getApplyRemark());
        getTextView(R.id.jmlcoin_exchangeCash_detail_auditConclusion).setText(entity.getAuditRemark());

        // Only status "01" offers cancellation; the key is trimmed and compared
        // case-insensitively, so " 01 " also matches.
        if(entity.getStatusKey().trim().equalsIgnoreCase("01")){
            getButton(R.id.btnRight).setVisibility(View.VISIBLE);
            getButton(R.id.btnRight).setText(TextUtils.getString(R.string.z2048));
            getButton(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AsyncGetInterface<ResponseBaseEntity>(mContext,ExchangeCancelUrl,ExchangeProductDetailActivity.this,ResponseBaseEntity.class)
                            .addRequestParams("ApplyID",entity.getTID())
                            .setIsShowDialog(false)
                            .execute();
                }
            });
        }else{
            // INVISIBLE rather than GONE keeps the button's layout space.
            getButton(R.id.btnRight).setVisibility(View.INVISIBLE); //占位
        }

        TextViewEx mTextViewDetailState = (TextViewEx) findViewById(R.id.jmlcoin_exchangeCash_detail_state);

        // Maps the status key to label and colour: "01" and "02" red, "03" green, "04" the
        // secondary text colour; any other key leaves the label untouched and is only logged.
        if(entity.getStatusKey().trim().equalsIgnoreCase("01")) {
            mTextViewDetailState.setTextColor(Color.RED);
            mTextViewDetailState.setText(TextUtils.getString(R.string.z2089));
        }else if(entity.getStatusKey().trim().equalsIgnoreCase("02")){
            mTextViewDetailState.setTextColor(Color.RED);
            mTextViewDetailState.setText(TextUtils.getString(R.string.text_label_UnChecked));
        }else if(entity.getStatusKey().trim().equalsIgnoreCase("03")){
            mTextViewDetailState.setTextColor(Color.GREEN);
            mTextViewDetailState.setText(TextUtils.getString(R.string.z2076));
        }else if(entity.getStatusKey().trim().equalsIgnoreCase("04")){
            mTextViewDetailState.setTextColor(getResources().getColor(R.color.secondary_text));
            mTextViewDetailState.setText(TextUtils.getString(R.string.z2074));
        }else {
            LogEx.d("审核状态错误");
        }

        getTextView(R.id.jmlcoin_exchangeCash_detail_telephone).setText(entity.getPhoneNumber());


        NoScrollGridView mGridView = (NoScrollGridView)findViewById(R.id.gridView1); // 网格
        // The adapter is built on this same list before it is filled, so the refresh after the
        // loop is what makes the pictures appear.
        pics = new ArrayList<>(); // 网格
        BaseAdapterEx<String> mGridViewAdapter = new ShowDetailImgsAdapter(this, pics); // 网格
        mGridView.setAdapter(mGridViewAdapter); // 网格
        mGridView.setOnItemClickListener(this);  // 网格/大图

        List<TS81_CoinApplyPicsEntity> picsList =new TS81_CoinApplyPicsEntity.DAO(this) // 图片
                .getPicListByApplyId(R.string.sql_get_apply_pics_by_applyid,applyID); // 图片

        for(int i=0; i<picsList.size(); i++) { // 网格
            pics.add(picsList.get(i).getApplyPicURL()); // 网格
        } // 网格

        mGridViewAdapter.refresh(); // 网格

        // 列表
        BigDecimal sumAmount = BigDecimal.ZERO;
        NoScrollListView listView = (NoScrollListView) findViewById(R.id.jmlcoin_exchangeProduct_listview);
        List<ApplyGiftEntity> adapterEntities = new ArrayList<>();
        // The adapter holds adapterEntities, which is filled afterwards; the refresh call is what
        // shows the gifts.
        listViewAdapter = new ExchangeProductDetailAdapter(this, adapterEntities); // 列表
        listView.setAdapter(listViewAdapter); // 列表

        List<ApplyGiftEntity> giftEntityList = new ApplyGiftEntity.DAO(this)
                .getGiftsByApplyId(R.string.sql_get_apply_gifts_by_applyid, applyID);
        adapterEntities.addAll(giftEntityList); // 列表
        listViewAdapter.refresh(); // 列表

        // Total is the sum of price times count per gift, with 0.0 passed as the fallback for each
        // conversion; for example price 12.5 × 2 plus price 3 × 4 gives 25 + 12 = 37.
        for (int m = 0; m < giftEntityList.size(); m++) {
            sumAmount = sumAmount.add(Utils.obj2BigDecimal(giftEntityList.get(m).getPrice(), 0.0)
                    .multiply(Utils.obj2BigDecimal(giftEntityList.get(m).getGiftCount(), 0.0)));
        }

        getTextView(R.id.jmlcoin_exchangeProduct_detail_totalCoin).setText(NumberUtils.getPrice(sumAmount));
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the whole URL list with the tapped index, so the viewer opens at that picture.
        ShowBigPicActivity.showImage(this, pics, position);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause so the receiver set up in onResumeNow cannot refresh
        // the list while paused; each resume registers a fresh receiver.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onPause();
    }

    @Override
    public void onResumeNow() {
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Guards against a broadcast arriving before onCreate has created the adapter.
                if(listViewAdapter != null){
                    listViewAdapter.refresh();
                }
            }
        });
    }

    @Override
    public void onAsyncGetInterfaceCompleted(@Nullable ResponseBaseEntity responseBaseEntity) throws Exception {
        // A null response is treated as a network error; the stored status is unchanged and the
        // screen stays open.
        if(responseBaseEntity == null){
            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
            LogEx.w(TAG,"取消兑换申请失败","取消申请返回的响应体为空");
            return;
        }
        // On success the local row gets "04", the key this screen labels with the secondary
        // colour, and is saved before finish so the stored status matches the server.
        if(!responseBaseEntity.isResultHadError()) {
            ToastEx.show(TextUtils.getString(R.string.p1128));
            LogEx.w(TAG,"取消兑换申请成功");
            entity.setStatusKey("04");
            new MS203_CoinApplyEntity.MS203_Dao(this).saveStatusKey(entity);
            finish();
            return;
        }
        // Codes 200 and 401 show the same toast and differ only in the log entry; any other code
        // shows the server's Message in an OK dialog, and in every case the screen stays open.
        switch (responseBaseEntity.ResultCode){
            case 200:
                ToastEx.show(TextUtils.getString(R.string.p1127));
                LogEx.w(TAG,"取消兑换申请失败","ApplyID参数为空");
                break;
            case 401:
                ToastEx.show(TextUtils.getString(R.string.p1127));
                LogEx.w(TAG,"取消兑换申请失败","未找到对应的兑换申请");
                break;
            default:
                MessageUtils.showOkMessageBox(this,TextUtils.getString(R.string.label_message),responseBaseEntity.Message);
                break;
        }
    }
}
