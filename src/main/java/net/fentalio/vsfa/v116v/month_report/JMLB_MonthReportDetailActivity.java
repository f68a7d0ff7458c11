/*
 * Shows the detail of one monthly coin bill on the parent detail screen, with its own layout, a
 * daily record list and its own status checks. onCreate lets the parent build the screen, then
 * installs a BillAdapter, routes row taps to the daily record list and requests the month's
 * records from the web API. The bill row is loaded lazily from the JiFenCoin DAO by the TID passed
 * in the intent, and its MonthCode is the request parameter. isCanDoAppeal and
 * isCanDoConfirmHadReceived read status columns of MS285_PaymentMonthly for the same TID and show
 * a message box when they refuse.
 */
package net.fentalio.vsfa.v116v.month_report;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v109v.jmlb.adapter.BillAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinRecordResponse;
import net.fentalio.vsfa.v109v.jmlb.v2.JMLCoinDailyRecordListActivity;

public class JMLB_MonthReportDetailActivity extends JMLXLSB_MonthReportDetailActivity {

    private BillAdapter mAdapter;

    /**
     * Puts the bill TID under the MS285_TID extra; getMs285Entity later looks the row up by
     * getMs285Tid.
     */
    public static void startActivity(BaseActivity activity, String ms285Tid) {
        Intent intent = new Intent(activity, JMLB_MonthReportDetailActivity.class);
        intent.putExtra("MS285_TID", ms285Tid);
        activity.startActivity(intent);
    }

    @Override
    protected List<TypeDetailViewModel> getTypeDetails() {
        return null;
    }

    @Override
    protected MS285_PaymentMonthlyEntity getMs285Entity() {
        // Cached in the inherited field so the query runs once; a null result is not cached, so
        // the next call queries again.
        if (mMS285_PaymentMonthlyEntity == null) {
            mMS285_PaymentMonthlyEntity = new MS285_PaymentMonthlyEntity.DAO_JiFenCoin(mContext).getItemByTid(getMs285Tid());
        }
        return mMS285_PaymentMonthlyEntity;
    }

    private void invokeWebApi_QueryCoinRecord() {
        // Each check in the callback returns early with its own message, so the list is replaced
        // only when the response, its Data and the parsed Records are all present.
        new AsyncGetInterface<JMLCoinRecordResponse>(mActivity,
                "JML.Coin.QueryMonthRecord",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<JMLCoinRecordResponse>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(@Nullable JMLCoinRecordResponse response) {
                        if (response == null) {
                            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                            return;
                        }
                        // ResultCode 500 is tested before isResultHadError and closes the screen,
                        // while other errors only show Message and keep it open.
                        if(response.ResultCode ==500){
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_ServerError));
                            finish();
                            return;
                        }
                        if (response.isResultHadError()) {
                            MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message), response.Message);
                            return;
                        }
                        if (response.Data == null) {
                            LogEx.d("后台返回的Data为空");
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1351));
                            return;
                        }
                        // Records arrives as a JSON string rather than a list, so it is tested for
                        // blank text here and parsed below.
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(response.Data.getRecords())) {
                            LogEx.d("后台返回的Records集合为空");
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1355));
                            return;
                        }
                        ArrayList<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean> records = null;
                        // A parse exception is only logged; records stays null and the null check
                        // below reports it with p1354, so a failed parse and a JSON null end the
                        // same way.
                        try {
                            records = JsonUtils.fromJson(response.Data.getRecords(),
                                    new TypeToken<ArrayList<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean>>() {
                                    }.getType());
                        } catch (Exception ex) {
                            LogEx.e("后台返回的Records序列化异常", ex);
                        }
                        if (records == null) {
                            LogEx.d("后台返回的Records序列化结果为null", response.Data.getRecords());
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1354));
                            return;
                        }
                        // Replaces every row in one step; the adapter starts empty from onCreate.
                        mAdapter.setOriginalItems(records);
                        mAdapter.refresh();
                    }
                }, JMLCoinRecordResponse.class)
                .addRequestParams("MonthCode", getMs285Entity().getMonthCode())
                .execute();
    }

    @Override
    protected boolean isCanDoAppeal(String ms285Tid) {
        String payStatusKey = DBHelper.getStringByArgs("" +
                "select PayStatusKey\n" +
                "from MS285_PaymentMonthly\n" +
                "where IsDelete = 0\n" +
                "  and TID = ?1\n", new String[]{ms285Tid}
        );

        // The key goes through valueOfNoNull before the switch, since switching on a null String
        // throws a NullPointerException.
        switch (TextUtils.valueOfNoNull(payStatusKey)) {
            // Keys 01 and 02 allow an appeal without any message.
            case "01":
            case "02":
                return true;
            case "03": {//已驳回
                // Reads RefuseRemark with a second query on the same row and shows it after h1212,
                // yet the appeal is still allowed.
                String refuseRemark = DBHelper.getStringByArgs("" +
                        "select RefuseRemark\n" +
                        "from MS285_PaymentMonthly\n" +
                        "where IsDelete = 0\n" +
                        "  and TID = ?1\n", new String[]{ms285Tid}
                );
                MessageUtils.showOkMessageBox(mContext
                        , TextUtils.getString(R.string.h1046)
                        , TextUtils.getString(R.string.h1212) + refuseRemark);
                return true;
            }
            // Any other key is refused, and the raw payStatusKey is shown after h1216.
            default:
                MessageUtils.showOkMessageBox(mContext
                        , TextUtils.getString(R.string.h1091)
                        , TextUtils.getString(R.string.h1216) + payStatusKey);
                return false;
        }
    }

    @Override
    protected boolean isCanDoConfirmHadReceived(String ms285Tid) {
        String proofStatusStr = DBHelper.getStringByArgs("" +
                "select ProofStatus\n" +
                "from MS285_PaymentMonthly\n" +
                "where IsDelete = 0\n" +
                "  and TID = ?1\n", new String[]{ms285Tid}
        );
        // A missing or non-numeric ProofStatus becomes 0 and reaches default; for example "abc"
        // gives 0 and the message shows "abc".
        int proofStatusValue = Utils.obj2int(proofStatusStr, 0);
        switch (proofStatusValue) {
            case 1:
                MessageUtils.showOkMessageBox(mContext
                        , TextUtils.getString(R.string.h1085)
                        , TextUtils.getString(R.string.h1217));
                return false;
            // Only status 2 allows the confirmation; 1 and 3 each show their own refusal text.
            case 2:
                return true;
            case 3:
                MessageUtils.showOkMessageBox(mContext
                        , TextUtils.getString(R.string.h1085)
                        , TextUtils.getString(R.string.h1218));
                return false;
            default:
                MessageUtils.showOkMessageBox(mContext
                        , TextUtils.getString(R.string.h1085)
                        , TextUtils.getString(R.string.h1215) + proofStatusStr);
                return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty; invokeWebApi_QueryCoinRecord fills it when its response arrives.
        getListView(android.R.id.list).setAdapter(mAdapter = new BillAdapter(this, null));
        getListView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean>() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l, JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean item) {
                // Only rows with HasRecord equal to 1 open the daily list, keyed by RecordDate;
                // null items and any other value show p1412.
                if (item == null || item.HasRecord != 1) {
                    ToastEx.show(TextUtils.getString(R.string.p1412));
                } else {
                    Intent intent = new Intent(mContext, JMLCoinDailyRecordListActivity.class);
                    intent.putExtra("RecordDate", item.RecordDate);
                    startActivity(intent);
                }
            }
        });
        // Called last so mAdapter already exists when the asynchronous callback uses it.
        invokeWebApi_QueryCoinRecord();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.jmlb_month_report_detail);
    }
}
