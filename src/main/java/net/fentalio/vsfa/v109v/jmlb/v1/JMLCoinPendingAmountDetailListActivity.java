/*
 * Lists the detail records behind one pending coin amount shown on the coin home screen. start
 * passes the amount's code name and formatted amount as string extras. onCreate puts them in the
 * header and then queries "JML.Coin.QueryRecordDelayPay" with the code name as "Code". The reply's
 * DetailRecords JSON string is parsed into raw items, converted into display models with a
 * reformatted time, and loaded into the adapter in place of its current items.
 */
package net.fentalio.vsfa.v109v.jmlb.v1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class JMLCoinPendingAmountDetailListActivity extends VSfaBaseActivity {
    /**
     * Extra keys shared by start and onCreate; both values are stored and read back as strings.
     */
    private static final String EXTRA_KEY_STR_CODE_NAME = "CODE_NAME";
    private static final String EXTRA_KEY_STR_CODE_COUNT = "CODE_COUNT";
    private final List<ItemViewModel> mListItemList = new ArrayList<>();
    private BaseAdapterEx3<ItemViewModel> mAdapter;

    /**
     * @param parentActivity 父Activity
     * @param amountType     金币挂账类型名称（待收或欠款）
     * @param amount         金币挂账类型对应的金额
     */
    public static void start(final @NonNull BaseActivity parentActivity, final String amountType, final String amount) {
        Intent intent = new Intent(parentActivity, JMLCoinPendingAmountDetailListActivity.class);
        intent.putExtra(EXTRA_KEY_STR_CODE_NAME, amountType);
        intent.putExtra(EXTRA_KEY_STR_CODE_COUNT, amount);
        parentActivity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jmlcoin_pending_amount_detail_list);
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The code name extra fills the format strings for both the title and the name line; the
        // amount extra is shown unchanged.
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1009), BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_CODE_NAME)));
        getTextView(R.id.txvName).setText(String.format(TextUtils.getString(R.string.z1007), BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_CODE_NAME)));
        getTextView(R.id.txvAmount).setText(BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_CODE_COUNT));

        // mAdapter is assigned inside this call, so it is set before requestOnline runs and before
        // the callback can use it.
        getListView(android.R.id.list).setAdapter(mAdapter = new BaseAdapterEx3<ItemViewModel>(mContext
                , R.layout.activity_jmlcoin_pending_amount_detail_list_item
                , mListItemList) {
            @Override
            public void convertView(@NonNull ViewHolder helper, @NonNull final ItemViewModel item) {
                helper.getTextView(R.id.txvTime).setText(item.Time);
                helper.getTextView(R.id.txvAccountName).setText(item.AccountInfo);
                helper.getTextView(R.id.txvAmount).setText(item.Amount);
                helper.getTextView(R.id.txvType).setText(item.Type);
                helper.getTextView(R.id.txvRemark).setText(item.Remark);
            }
        });

        // Called once from onCreate after the adapter exists; the list is only filled by this
        // request's callback.
        requestOnline();
    }

    private void requestOnline() {
        new AsyncGetInterface<>(this
                , "JML.Coin.QueryRecordDelayPay"
                , new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InnerResponse>() {

            // Returns null, not an empty list, when the parsed list is null or empty; otherwise it
            // returns one model per item, in the same order.
            private List<ItemViewModel> convert2ViewModel(ArrayList<InnerResponseItem> entities) {
                if (entities == null || entities.isEmpty()) {
                    return null;
                }
                List<ItemViewModel> returnValue = new ArrayList<>(entities.size());
                for (InnerResponseItem entity : entities) {
                    ItemViewModel model = new ItemViewModel();
                    // RecordTime is rewritten by VSfaInnerClock into the "yyyy年MM月dd日 HH:mm:ss"
                    // pattern; the other fields are copied as they are.
                    model.Time = VSfaInnerClock.getNewPatternFromDBDateTime(entity.RecordTime, "yyyy年MM月dd日 HH:mm:ss");
                    model.Type = entity.TypeName;
                    model.Remark = entity.Remark;
                    model.Amount = entity.Coin;
                    model.AccountInfo = entity.AccountInfo;
                    returnValue.add(model);
                }
                return returnValue;
            }

            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable InnerResponse entity) {
                final String tagInfo = "JML.Coin.QueryRecordDelayPay";
                // The checks follow the same order as the home screen's record query: null reply,
                // a 500 result that closes this screen, a flagged error, missing Data, blank
                // DetailRecords, then a failed parse.
                if (entity == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                    return;
                }
                if (entity.ResultCode == 500) {
                    LogEx.w(tagInfo, "ResultCode == 500", JsonUtils.toJson(entity));
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_ServerError));
                    finish();
                    return;
                }
                if (entity.isResultHadError()) {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message), entity.Message);
                    return;
                }
                if (entity.Data == null) {
                    LogEx.d(tagInfo, "后台返回的Data为空");
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1351));
                    return;
                }
                if (TextUtils.isEmptyOrOnlyWhiteSpace(entity.Data.DetailRecords)) {
                    LogEx.d(tagInfo, "后台返回的Records集合为空");
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1355));
                    return;
                }
                ArrayList<InnerResponseItem> recordsBeanList = null;
                try {
                    // Parse exceptions are logged and leave recordsBeanList null, so they reach
                    // the null check below.
                    recordsBeanList = JsonUtils.fromJson(entity.Data.DetailRecords, new TypeToken<ArrayList<InnerResponseItem>>() {}.getType());
                } catch (Exception e) {
                    LogEx.e(tagInfo, "后台返回的Records序列化异常", e);
                }
                if (recordsBeanList == null) {
                    LogEx.d(tagInfo, "后台返回的Records序列化结果为null", entity.Data.DetailRecords);
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1354));
                    return;
                }
                // The parsed models replace the adapter's items rather than being appended to
                // them.
                mAdapter.setOriginalItems(convert2ViewModel(recordsBeanList));
                mAdapter.refresh();
            }
        }, InnerResponse.class)
                .addRequestParams("Code", BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_CODE_NAME))
                .setDialogMessage("获取数据中...")
                .execute();
    }

    /**
     * Display row; each field is passed straight to the matching TextView in convertView.
     */
    private class ItemViewModel {
        public CharSequence Time;
        public CharSequence AccountInfo;
        public CharSequence Amount;
        public CharSequence Type;
        public CharSequence Remark;
    }

    /**
     * The callback reads DetailRecords through entity.Data, as this same type.
     */
    private class InnerResponse extends AsyncBaseEntity<InnerResponse> {
        public String DetailRecords;
    }

    /**
     * One parsed detail record; Gson fills the fields from JSON keys with the same names, and Coin
     * stays text.
     */
    private class InnerResponseItem {
        public String RecordTime;
        public String AccountInfo;
        public String TypeName;
        public String Coin;
        public String Remark;
    }
}
