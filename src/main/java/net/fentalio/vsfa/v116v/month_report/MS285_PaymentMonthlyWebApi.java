/*
 * Sends monthly-payment operations to the remote interface "JML.SalePut.PaymentMonthlyOpt" and,
 * when the reply carries no error, applies the matching change to the local MS285_PaymentMonthly
 * row before calling the caller's callback. Each public method passes a fixed OptType code to the
 * shared private invoke. invoke reads the row's PaymentType locally, attaches the parameters and
 * runs the request behind a progress dialog. A null reply shows a network-error toast and an error
 * reply shows a message box. In both of those cases neither the local update nor the callback
 * runs.
 */
package net.fentalio.vsfa.v116v.month_report;

import android.content.Context;

import androidx.annotation.Nullable;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class MS285_PaymentMonthlyWebApi {
    /**
     * The onSuccess callback runs only for a non-null reply whose isResultHadError is false.
     * PaymentType is not taken from the caller; it is queried from the local MS285_PaymentMonthly
     * row whose TID equals ms285Id, just before the request is built.
     */
    private static void invoke(Context mContext, String ms285Id, String optType, String remark, Runnable onSuccess) {
        new AsyncGetInterface<>(mContext
                , "JML.SalePut.PaymentMonthlyOpt"                 //接口名称
                , new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncBaseEntity>() //接口返回的监听器
                {
                    @Override
                    public void onAsyncGetInterfaceCompleted(@Nullable AsyncBaseEntity entity) {
                        // A null entity is treated as a network failure rather than a server-side
                        // error.
                        if (entity == null) {
                            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                        } else if (entity.isResultHadError()) {
                            // The server's result code is shown with a leading "#", followed by
                            // its message.
                            MessageUtils.showOkMessageBox(mContext, "#" + entity.ResultCode, entity.Message);
                        } else {
                            if (onSuccess != null)
                                onSuccess.run();
                        }
                    }
                }, AsyncBaseEntity.class)
                .setDialogMessage("确认中...")
                .addRequestParams("MS285ID", ms285Id)
                .addRequestParams("PaymentType", DBHelper.getStringByArgs("select PaymentType from MS285_PaymentMonthly where TID=?1", new String[]{ms285Id}))
                .addRequestParams("OptType", optType)
                .addRequestParams("Remark", remark)
                .execute();
    }

    /**
     * Sends OptType "04" with no remark. Only after the server accepts does it set the local
     * ConfirmStatus to '2' and then call onSuccess, so a failed request leaves the local row
     * unchanged.
     */
    public static void invokeAppeal(Context context, final String ms285Id, final Runnable onSuccess) {

        invoke(context, ms285Id, "04", null,
                new Runnable() {
                    @Override
                    public void run() {
                        DBHelper.execSQLByArgs("UPDATE MS285_PaymentMonthly" +
                                        "\nSET ConfirmStatus = '2'" +
                                        "\nWHERE TID = ?1;"
                                , new Object[]{ms285Id});
                        if (onSuccess != null)
                            onSuccess.run();
                    }
                });
    }

    /**
     * Sends OptType "01" with no remark. On success it sets the local ConfirmStatus to '3' before
     * calling onSuccess.
     */
    public static void invokeHadReceived(Context context, final String ms285Id, final Runnable onSuccess) {
        invoke(context, ms285Id, "01", null,
                new Runnable() {
                    @Override
                    public void run() {
                        DBHelper.execSQLByArgs("UPDATE MS285_PaymentMonthly" +
                                        "\nSET ConfirmStatus = '3'" +
                                        "\nWHERE TID = ?1;"
                                , new Object[]{ms285Id});
                        if (onSuccess != null)
                            onSuccess.run();
                    }
                });
    }

    /**
     * Groups the operations that change ProofStatus and PayStatusKey, as opposed to the
     * ConfirmStatus operations above.
     */
    public static class JiFenCoin {
        /**
         * Sends OptType "03". On success it sets ProofStatus to '2', which the month detail screen
         * counts and labels as proof submitted and awaiting review.
         */
        public static void invokeProof(Context context, final String ms285Id, final Runnable onSuccess) {
            invoke(context, ms285Id, "03", null,
                    new Runnable() {
                        @Override
                        public void run() {
                            DBHelper.execSQLByArgs("UPDATE MS285_PaymentMonthly" +
                                            "\nSET ProofStatus = '2'" +
                                            "\nWHERE TID = ?1;"
                                    , new Object[]{ms285Id});
                            if (onSuccess != null)
                                onSuccess.run();
                        }
                    });
        }


        /**
         * Sends OptType "02" with reason as Remark. On success it stores PayStatusKey '03', which
         * matches PayState_03_退回, and copies the same reason into RefuseRemark. LastPayStatusTime
         * is stamped from the app's own clock at the moment of success.
         */
        public static void invokeNoPay(Context context, final String ms285Id, String reason, final Runnable onSuccess) {
            invoke(context, ms285Id, "02", reason,
                    new Runnable() {
                        @Override
                        public void run() {
                            DBHelper.execSQLByArgs("UPDATE MS285_PaymentMonthly" +
                                            "\nSET PayStatusKey = '03'" +
                                            "\n    , LastPayStatusTime = ?2" +
                                            "\n    , RefuseRemark = ?3" +
                                            "\nWHERE TID = ?1;",
                                    new Object[]{ms285Id, VSfaInnerClock.getCurrentDateTime4DB(), reason});
                            if (onSuccess != null)
                                onSuccess.run();
                        }
                    });
        }
    }
}
