/*
 * Checks whether the user may still visit and create orders today. isEnable reads flag C572, and
 * requestOnline asks the server through DailyPaymentCheck.IsStopVisit. onNext runs only when the
 * reply does not report a stop. On a request error the message is shown, and onNext runs after the
 * user closes the message only if the main-server setting allows it; that setting defaults to
 * true.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

class WebApi4JieSuanKaiDan {
    private static final String TAG = "结算交单";
    public static boolean isEnable(){
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("C572");
    }

    public static void requestOnline(final FragmentActivity activity, final Runnable onNext){
        (new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiRespnse>())
                .setActionName("DMS.api.DailyPaymentCheck.IsStopVisit")
                .setOnError(e -> {
                    LogEx.w(TAG,"出现异常",e.getMessage());
                    MessageUtils.showOkMessageBox(activity,TextUtils.getString(R.string.h1128),e.getMessage(),new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            if(CM01_LesseeCM.getBoolOnlyFromMainServer("结算交单异常时允许继续",true)) {
                                LogEx.w(TAG,"结算交单异常时允许继续");
                                onNext.run();
                            }
                        }
                    });
                })
                .setOnSuccess(apiRespnse1 -> {
                    // A reply with no Data counts as not stopped, so the flow continues.
                    if(apiRespnse1.Data != null && apiRespnse1.Data.IsStopVisit){
                        LogEx.i(TAG,"CM01.C572,检测到已结算交单，不允许再拜访开单!");
                        MessageUtils.showOkMessageBox(activity,"拜访及交单已锁定","系统正在办理业务交单操作\n您的账户拜访及交单功能已被锁定!\n当天内不能进行拜访及交单\n\n具体情况请联系管理员进行咨询");
                    }else {
                        onNext.run();
                    }
        }).requestAsyncWithDialog(activity,ApiRespnse.class,TextUtils.getString(R.string.d1009));
    }

    /**
     * Reply wrapper whose Data carries the IsStopVisit flag.
     */
    public static class ApiRespnse extends AsyncBaseEntity<ApiRespnseData> {
    }
    public static class ApiRespnseData{
        public boolean IsStopVisit;
    }
}
