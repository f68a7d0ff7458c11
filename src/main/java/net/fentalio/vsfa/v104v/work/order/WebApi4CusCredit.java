/*
 * Checks an order total against a customer credit limit that is fetched from the server and cached
 * as a JSON string on the order manager object. refreshOnlineWithDialog fills that cache with the
 * reply's data, or with the "Error" marker when the request fails. checkIsErrorAndShowTips and
 * onSave later parse the cached string into ApiResponseData and compare the order total with
 * CreditAmount. The refresh has to run first, because a null cache makes onSave set order category
 * "02". All three methods catch and log every exception instead of throwing.
 */
package net.fentalio.vsfa.v104v.work.order;

import android.content.Context;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;

public class WebApi4CusCredit {
    private static final String TAG = "大老板授信客户";
    /**
     * Looks up the EnableVolCusCreditLimit flag through CM01_LesseeCM; the second argument is true
     * only when either JMLMP dev build flag is set.
     */
    public static boolean isEnable() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableVolCusCreditLimit",BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }
    /**
     * Marker stored in the cache when the request fails; it is told apart from real JSON by exact
     * string equality, and it lets refreshOnlineWithDialog try again.
     */
    private static final String VOL_CUS_CREDIT_JSON_ERROR="Error";
    /**
     * A null cache, the error marker, JSON that parses to null, and a credit shortfall all set
     * ds92's category to "02". A customer without credit, or one with enough credit, leaves the
     * category unchanged. An exception also leaves it unchanged, because the catch only logs.
     */
    public static void onSave(OrderVOLManager_MPU volMPU, MS92_DeliveryOrderEntity ds92) {
        String json = null;
        try {
            json = volMPU.getVolCusCreditJson();
            if (json == null) {
                LogEx.w(TAG,"onSave", "居然出现Null的情况?");
                //防止万一出现的bug,所以这里返回了
                ds92.setOrderCategory("02");
            } else if(VOL_CUS_CREDIT_JSON_ERROR.equals(json)){
                LogEx.w(TAG,"onSave", "接口请求有问题");
                //防止万一出现的bug,所以这里返回了
                ds92.setOrderCategory("02");
            } else {
                ApiResponseData obj= JsonUtils.fromJson(json,ApiResponseData.class);
                if(obj==null){
                    LogEx.w(TAG,"onSave", "接口返回的JSON序列化为对象时有误!",json);
                    //防止万一出现的bug,所以这里返回了
                    ds92.setOrderCategory("02");
                } else {
                    if(!obj.IsCredit) {
                        LogEx.w(TAG,"onSave", "IsCredit=false;不是授信客户无需检查");
                        //是否授信客户同以前的逻辑,这里不作处理
                    } else {
                        //判断是否超过阈值
                        if(!ds92.getTotalSum().equals(volMPU.getTotalAmount())){
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1434));
                            LogEx.e(TAG,"界面合计!=重算的合计!!!","界面=",volMPU.getTotalAmount(),"ts34重新计算的=",ds92.getTotalSum());
                        }
                        double amount=Utils.obj2double(ds92.getTotalSum());
                        // An equal amount counts as enough credit: a total of 1000 against a
                        // CreditAmount of 1000 passes, while 1000.01 sets the category to "02".
                        if(amount<=obj.CreditAmount){
                            LogEx.i(TAG,"onSave", "授信充足,无需提示","total=",amount,"授信=",obj.CreditAmount);
                        }else{
                            LogEx.d(TAG,"onSave", "授信不足,需要提示用户","total=",amount,"授信=",obj.CreditAmount,obj.Msg);
                            //不足的情况下,强制改成另存
                            ds92.setOrderCategory("02");
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogEx.e(TAG,"onSave", "未知异常!",json,e);
        }
    }
    /**
     * Follows the same parsing path as onSave but never changes the order. It compares volMPU's
     * own total instead of a ds92 total, and on a shortfall it shows obj.Msg in an OK dialog.
     */
    public static void checkIsErrorAndShowTips(Context context, OrderVOLManager_MPU volMPU) {
        String json = null;
        try {
            json = volMPU.getVolCusCreditJson();
            if (json == null) {
                LogEx.w(TAG,"check", "居然出现Null的情况?");
                //防止万一出现的bug,所以这里返回了
            } else if(VOL_CUS_CREDIT_JSON_ERROR.equals(json)){
                LogEx.w(TAG,"check", "接口请求有问题,没法做提示");
                //防止万一出现的bug,所以这里返回了
            } else {
                ApiResponseData obj= JsonUtils.fromJson(json,ApiResponseData.class);
                if(obj==null){
                    LogEx.w(TAG,"check", "接口返回的JSON序列化为对象时有误!",json);
                    //防止万一出现的bug,所以这里返回了
                } else {
                    if(!obj.IsCredit) {
                        LogEx.w(TAG,"check", "IsCredit=false;不是授信客户无需检查");
                        //是否授信客户同以前的逻辑,这里不作处理
                    } else {
                        //判断是否超过阈值
                        double total=Utils.obj2double(volMPU.getTotalAmount());

                        if(total<=obj.CreditAmount){
                            LogEx.i(TAG,"check", "授信充足,无需提示","total=",total,"授信=",obj.CreditAmount);
                        }else{
                            LogEx.d(TAG,"check", "授信不足,需要提示用户","total=",total,"授信=",obj.CreditAmount,obj.Msg);
                            //弹框提示用户
                            MessageUtils.showOkMessageBox(context,TextUtils.getString(R.string.h1055),obj.Msg);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogEx.e(TAG,"check", "未知异常!",json,e);
        }
    }
    /**
     * A new JML.CusCredit.Query request is sent only when the cache is null or holds the "Error"
     * marker. The cache is not keyed by customer ID, so passing a different ID does not force a
     * new request while valid JSON is cached.
     */
    public static void refreshOnlineWithDialog(final Context context, String customerID,final OrderVOLManager_MPU volMPU){
        try {
            String json = volMPU.getVolCusCreditJson();
            //只有未请求到或上一次请求出错时,才触发请求
            if (json != null && !VOL_CUS_CREDIT_JSON_ERROR.equals(json)){
                LogEx.i(TAG,"已请求到有效值,本次忽略请求");
            }else{
                LogEx.i(TAG,"请求中",customerID,json);
                new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>().setActionName("JML.CusCredit.Query")
                        .addRequestParams("CustomerID",customerID)
                        .setOnError((response) -> {
                            // Storing the marker instead of leaving the cache null lets the next
                            // refresh try again, and it makes onSave force category "02".
                            volMPU.setVolCusCreditJson(VOL_CUS_CREDIT_JSON_ERROR).commit();
                            LogEx.w(TAG, "获取出现错误了", response.getMessage());
                            MessageUtils.showOkMessageBox(context, TextUtils.getString(R.string.h1088), response.getMessage());
                        }).setOnSuccessBeforePostExecute(response -> {
                            LogEx.d(TAG, "获取成功=", response.OriginalResponseString);
                            // Only response.Data is serialized and cached, so the cached string
                            // has the ApiResponseData shape that both readers parse.
                            volMPU.setVolCusCreditJson(JsonUtils.toJson(response.Data)).commit();
                        }).
                        requestAsyncWithDialog(context, ApiResponse.class, TextUtils.getString(R.string.d1020));
            }
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }

    /**
     * Response type handed to the request builder, with ApiResponseData as its Data payload.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }

    /**
     * These public fields go through JsonUtils.toJson in the success callback and
     * JsonUtils.fromJson in both readers; CreditAmount is the limit that order totals are compared
     * against.
     */
    public static class ApiResponseData {
        public String Msg;
        public double CreditAmount;
        public boolean IsCredit;//是否是授信客户
    }
}
