/*
 * Fetches ID-card entries through "JML.Coin.QueryIDCardBalance" without caching anything. Data
 * carries a Credentials field holding JSON text, which is decoded a second time into
 * IdCardAndCrashedInfo objects. There are four outcomes: a network toast, a server-message dialog,
 * an empty-data toast, or a parse-failure toast. The callback runs only when the decode succeeds.
 */
package net.fentalio.vsfa.v109v.jmlb.entity;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;

public class JMLCoinIdCardBalanceModel {

    public static void requestOnline(final Context mContext, final Runnable1<List<IdCardAndCrashedInfo>> onSuccess) {
        new AsyncGetInterface<>(mContext, "JML.Coin.QueryIDCardBalance", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResponseData>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable ResponseData response) {
                if (response == null) {
                    ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
                } else if (response.isResultHadError()) {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message), response.Message);
                } else {
                    // A null Data or a blank Credentials string is treated as no data. The reply
                    // is logged, the p1351 toast is shown, and the callback does not run.
                    if(response.Data == null || TextUtils.isEmptyOrOnlyWhiteSpace(response.Data.Credentials)) {
                        LogEx.d(TAG, "后台返回的Data为空", "object=", JsonUtils.toJson(response));
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1351));
                    } else {
                        // Because onSuccess.run sits inside this try, an exception thrown by the
                        // caller's callback is also caught and reported with the p1352 toast.
                        try {
                            LogEx.i(TAG, "后台返回的object=", JsonUtils.toJson(response));
                            // Second decode pass, turning the Credentials JSON text into a typed
                            // list.
                            List<IdCardAndCrashedInfo> result = JsonUtils.fromJson(response.Data.Credentials, new TypeToken<ArrayList<IdCardAndCrashedInfo>>(){}.getType());
                            onSuccess.run(result);
                        } catch (Exception e) {
                            LogEx.d(TAG, "后台返回的object", "object=", JsonUtils.toJson(response), e);
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1352));
                        }
                    }
                }
            }
        }, ResponseData.class).execute();
    }
    private static final String TAG = "QueryIDCardBalance";

    /**
     * The payload type is this same class, so response.Data is another ResponseData instance, and
     * Credentials is read from it.
     */
    public static class ResponseData extends AsyncBaseEntity<ResponseData> {
        String Credentials;// [{IdCardName:身份证名字, IdCardNo:身份证号,Crashed:抵扣车金, IdCardTid:身份证唯一标识}]
    }

    public static class IdCardAndCrashedInfo {
        public String IdCardName;
        public String IdCardNo;
        public String Crashed;
        public String IdCardTid;
    }
}
