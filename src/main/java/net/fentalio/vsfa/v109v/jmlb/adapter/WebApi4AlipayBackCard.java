/*
 * Checks a bank card number against a remote card-validation endpoint while a modal progress
 * dialog blocks the screen, and on success hands the resolved bank name to a callback supplied by
 * the caller. The single static method shows the dialog on the calling thread, then starts a
 * background task. Its doInBackground either short-circuits on a server-side configuration flag or
 * performs the HTTP check, and its onPostExecute dismisses the dialog and fires the callback. The
 * bank name passes from the background step to the callback through a field of the task instance.
 * Failures never reach the callback; they are reported to the user with toasts from inside the
 * background step.
 */
package net.fentalio.vsfa.v109v.jmlb.adapter;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class WebApi4AlipayBackCard {
    /**
     * The dialog is created with the given context and shown before the task starts, so this is
     * called where showing a dialog is allowed. Nothing signals failure to the caller: the
     * callback is simply not invoked. On success the callback receives the resolved bank name, or
     * null when the online check is skipped by configuration.
     */
    public static void resquestValidateBankCardNumberOnline(final Context mContext, final String bankCardNumber, final Runnable1<String> onSuccessRunnable) {

        final ProgressDialog mWaitingDialog;
        mWaitingDialog = new ProgressDialog(mContext);
        mWaitingDialog.setTitle(null);
        mWaitingDialog.setMessage(TextUtils.getString(R.string.info_verifying_online));
        // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it,
        // whatever the outcome.
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setOnCancelListener(null);
        mWaitingDialog.show();
        // The Boolean result is the pass/fail decision read by onPostExecute; progress values are
        // not used.
        new ParallelAsyncTask<Void, Void, Boolean>() {
            // Written only by the online check after a positive answer and read in onPostExecute.
            // It stays null when the configuration flag bypasses the check, so callers must accept
            // a null name.
            private String mBankName;

            @Override
            protected Boolean doInBackground(final Void[] params) {
                // Any non-blank value stored under this key in the main-server configuration
                // disables the online check and treats the card as valid without any network call.
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(CM01_LesseeCM.getValueOnlyFromMainServer("DisableAliValidateAndCacheCardInfoCheck"))) {
                    LogEx.d("DisableAliValidateAndCacheCardInfoCheck", "CM01.Had.Set");
                    return Boolean.TRUE;
                }
                return resquestAliValidateAndCacheCardInfo(bankCardNumber);
            }

            // Turns the bank code returned by the service into a display name by building a fresh
            // lookup table on every call and looking the code up. Unknown codes fall back to the
            // code itself with the bank suffix appended, so "XYZ" becomes "XYZ银行".
            private String getBankNameByKey(String key) {
                // There are 165 entries below. HashMap rounds a capacity of 200 up to 256, and
                // with the default 0.75 load factor its resize threshold is 192, so filling the
                // table never triggers a rehash.
                Map<String, String> mapBank = new HashMap<>(200);
                mapBank.put("SRCB", "深圳农村商业银行");
                mapBank.put("BGB", "广西北部湾银行");
                mapBank.put("SHRCB", "上海农村商业银行");
                mapBank.put("BJBANK", "北京银行");
                mapBank.put("WHCCB", "威海市商业银行");
                mapBank.put("BOZK", "周口银行");
                mapBank.put("KORLABANK", "库尔勒市商业银行");
                mapBank.put("SPABANK", "平安银行");
                mapBank.put("SDEB", "顺德农商银行");
                mapBank.put("HURCB", "湖北省农村信用社");
                mapBank.put("WRCB", "无锡农村商业银行");
                mapBank.put("BOCY", "朝阳银行");
                mapBank.put("CZBANK", "浙商银行");
                mapBank.put("HDBANK", "邯郸银行");
                mapBank.put("BOC", "中国银行");
                mapBank.put("BOD", "东莞银行");
                mapBank.put("CCB", "中国建设银行");
                mapBank.put("ZYCBANK", "遵义市商业银行");
                mapBank.put("SXCB", "绍兴银行");
                mapBank.put("GZRCU", "贵州省农村信用社");
                mapBank.put("ZJKCCB", "张家口市商业银行");
                mapBank.put("BOJZ", "锦州银行");
                mapBank.put("BOP", "平顶山银行");
                mapBank.put("HKB", "汉口银行");
                mapBank.put("SPDB", "上海浦东发展银行");
                mapBank.put("NXRCU", "宁夏黄河农村商业银行");
                mapBank.put("NYNB", "广东南粤银行");
                mapBank.put("GRCB", "广州农商银行");
                mapBank.put("BOSZ", "苏州银行");
                mapBank.put("HZCB", "杭州银行");
                mapBank.put("HSBK", "衡水银行");
                mapBank.put("HBC", "湖北银行");
                mapBank.put("JXBANK", "嘉兴银行");
                mapBank.put("HRXJB", "华融湘江银行");
                mapBank.put("BODD", "丹东银行");
                mapBank.put("AYCB", "安阳银行");
                mapBank.put("EGBANK", "恒丰银行");
                mapBank.put("CDB", "国家开发银行");
                mapBank.put("TCRCB", "江苏太仓农村商业银行");
                mapBank.put("NJCB", "南京银行");
                mapBank.put("ZZBANK", "郑州银行");
                mapBank.put("DYCB", "德阳商业银行");
                mapBank.put("YBCCB", "宜宾市商业银行");
                mapBank.put("SCRCU", "四川省农村信用");
                mapBank.put("KLB", "昆仑银行");
                mapBank.put("LSBANK", "莱商银行");
                mapBank.put("YDRCB", "尧都农商行");
                mapBank.put("CCQTGB", "重庆三峡银行");
                mapBank.put("FDB", "富滇银行");
                mapBank.put("JSRCU", "江苏省农村信用联合社");
                mapBank.put("JNBANK", "济宁银行");
                mapBank.put("CMB", "招商银行");
                mapBank.put("JINCHB", "晋城银行JCBANK");
                mapBank.put("FXCB", "阜新银行");
                mapBank.put("WHRCB", "武汉农村商业银行");
                mapBank.put("HBYCBANK", "湖北银行宜昌分行");
                mapBank.put("TZCB", "台州银行");
                mapBank.put("TACCB", "泰安市商业银行");
                mapBank.put("XCYH", "许昌银行");
                mapBank.put("CEB", "中国光大银行");
                mapBank.put("NXBANK", "宁夏银行");
                mapBank.put("HSBANK", "徽商银行");
                mapBank.put("JJBANK", "九江银行");
                mapBank.put("NHQS", "农信银清算中心");
                mapBank.put("MTBANK", "浙江民泰商业银行");
                mapBank.put("LANGFB", "廊坊银行");
                mapBank.put("ASCB", "鞍山银行");
                mapBank.put("KSRB", "昆山农村商业银行");
                mapBank.put("YXCCB", "玉溪市商业银行");
                mapBank.put("DLB", "大连银行");
                mapBank.put("DRCBCL", "东莞农村商业银行");
                mapBank.put("GCB", "广州银行");
                mapBank.put("NBBANK", "宁波银行");
                mapBank.put("BOYK", "营口银行");
                mapBank.put("SXRCCU", "陕西信合");
                mapBank.put("GLBANK", "桂林银行");
                mapBank.put("BOQH", "青海银行");
                mapBank.put("CDRCB", "成都农商银行");
                mapBank.put("QDCCB", "青岛银行");
                mapBank.put("HKBEA", "东亚银行");
                mapBank.put("HBHSBANK", "湖北银行黄石分行");
                mapBank.put("WZCB", "温州银行");
                mapBank.put("TRCB", "天津农商银行");
                mapBank.put("QLBANK", "齐鲁银行");
                mapBank.put("GDRCC", "广东省农村信用社联合社");
                mapBank.put("ZJTLCB", "浙江泰隆商业银行");
                mapBank.put("GZB", "赣州银行");
                mapBank.put("GYCB", "贵阳市商业银行");
                mapBank.put("CQBANK", "重庆银行");
                mapBank.put("DAQINGB", "龙江银行");
                mapBank.put("CGNB", "南充市商业银行");
                mapBank.put("SCCB", "三门峡银行");
                mapBank.put("CSRCB", "常熟农村商业银行");
                mapBank.put("SHBANK", "上海银行");
                mapBank.put("JLBANK", "吉林银行");
                mapBank.put("CZRCB", "常州农村信用联社");
                mapBank.put("BANKWF", "潍坊银行");
                mapBank.put("ZRCBANK", "张家港农村商业银行");
                mapBank.put("FJHXBC", "福建海峡银行");
                mapBank.put("ZJNX", "浙江省农村信用社联合社");
                mapBank.put("LZYH", "兰州银行");
                mapBank.put("JSB", "晋商银行");
                mapBank.put("BOHAIB", "渤海银行");
                mapBank.put("CZCB", "浙江稠州商业银行");
                mapBank.put("YQCCB", "阳泉银行");
                mapBank.put("SJBANK", "盛京银行");
                mapBank.put("XABANK", "西安银行");
                mapBank.put("BSB", "包商银行");
                mapBank.put("JSBANK", "江苏银行");
                mapBank.put("FSCB", "抚顺银行");
                mapBank.put("HNRCU", "河南省农村信用");
                mapBank.put("COMM", "交通银行");
                mapBank.put("XTB", "邢台银行");
                mapBank.put("CITIC", "中信银行");
                mapBank.put("HXBANK", "华夏银行");
                mapBank.put("HNRCC", "湖南省农村信用社");
                mapBank.put("DYCCB", "东营市商业银行");
                mapBank.put("ORBANK", "鄂尔多斯银行");
                mapBank.put("BJRCB", "北京农村商业银行");
                mapBank.put("XYBANK", "信阳银行");
                mapBank.put("ZGCCB", "自贡市商业银行");
                mapBank.put("CDCB", "成都银行");
                mapBank.put("HANABANK", "韩亚银行");
                mapBank.put("CMBC", "中国民生银行");
                mapBank.put("LYBANK", "洛阳银行");
                mapBank.put("GDB", "广东发展银行");
                mapBank.put("ZBCB", "齐商银行");
                mapBank.put("CBKF", "开封市商业银行");
                mapBank.put("H3CB", "内蒙古银行");
                mapBank.put("CIB", "兴业银行");
                mapBank.put("CRCBANK", "重庆农村商业银行");
                mapBank.put("SZSBK", "石嘴山银行");
                mapBank.put("DZBANK", "德州银行");
                mapBank.put("SRBANK", "上饶银行");
                mapBank.put("LSCCB", "乐山市商业银行");
                mapBank.put("JXRCU", "江西省农村信用");
                mapBank.put("ICBC", "中国工商银行");
                mapBank.put("JZBANK", "晋中市商业银行");
                mapBank.put("HZCCB", "湖州市商业银行");
                mapBank.put("NHB", "南海农村信用联社");
                mapBank.put("XXBANK", "新乡银行");
                mapBank.put("JRCB", "江苏江阴农村商业银行");
                mapBank.put("YNRCC", "云南省农村信用社");
                mapBank.put("ABC", "中国农业银行");
                mapBank.put("GXRCU", "广西省农村信用");
                mapBank.put("PSBC", "中国邮政储蓄银行");
                mapBank.put("BZMD", "驻马店银行");
                mapBank.put("ARCU", "安徽省农村信用社");
                mapBank.put("GSRCU", "甘肃省农村信用");
                mapBank.put("LYCB", "辽阳市商业银行");
                mapBank.put("JLRCU", "吉林农信");
                mapBank.put("URMQCCB", "乌鲁木齐市商业银行");
                mapBank.put("XLBANK", "中山小榄村镇银行");
                mapBank.put("CSCB", "长沙银行");
                mapBank.put("JHBANK", "金华银行");
                mapBank.put("BHB", "河北银行");
                mapBank.put("NBYZ", "鄞州银行");
                mapBank.put("LSBC", "临商银行");
                mapBank.put("BOCD", "承德银行");
                mapBank.put("SDRCU", "山东农信");
                mapBank.put("NCB", "南昌银行");
                mapBank.put("TCCB", "天津银行");
                mapBank.put("WJRCB", "吴江农商银行");
                mapBank.put("CBBQS", "城市商业银行资金清算中心");
                mapBank.put("HBRCU", "河北省农村信用社");
                // The key is normalized with valueOfNoNull both here and in the fallback, so the
                // lookup and the fallback text use the same form of the code.
                String bankName = mapBank.get(TextUtils.valueOfNoNull(key));
                // A blank mapped value would also count as missing, but every entry above is
                // non-empty, so only codes absent from the table reach the fallback.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(bankName))
                    return TextUtils.valueOfNoNull(key) + "银行";
                return bankName;
            }

            @Override
            protected void onPostExecute(Boolean isValidated) {
                // Any exception from dismiss is swallowed so that the result check and callback
                // below still run.
                try {
                    mWaitingDialog.dismiss();
                } catch (Exception ex) {
                }
                // Only an explicit TRUE invokes the callback; false leaves the user with the toast
                // already shown in the background step.
                if (isValidated != null && isValidated)
                    onSuccessRunnable.run(mBankName);
            }

            // The suppression silences the lint hint about naming the charset as a string in the
            // decode below.
            @SuppressWarnings("CharsetObjectCanBeUsed")
            private boolean resquestAliValidateAndCacheCardInfo(String bankCardNumber) {
                // The card number is placed directly into the query string of a GET request, with
                // the input charset declared as UTF-8 alongside it.
                String url = String.format("https://ccdcapi.alipay.com/validateAndCacheCardInfo.json?_input_charset=utf-8&cardNo=%s&cardBinCheck=true", bankCardNumber);
                // It is declared outside the try so the catch block can log the raw body. The body
                // is still null there if the request or the decode itself threw.
                String jsonText = null;
                try {
                    // NetUtils.get yields raw bytes, which are decoded as UTF-8 to match the
                    // charset declared in the URL.
                    jsonText = new String(NetUtils.get(url), "UTF-8");
                    ReturnInfo returnInfo = JsonUtils.fromJson(jsonText, ReturnInfo.class);
                    // A null parse result or validated=false counts as rejection. The bank name is
                    // resolved only for a card the service accepts.
                    if (returnInfo != null && returnInfo.validated) {
                        LogEx.d(mContext.getClass().getSimpleName(),
                                "resquestAliValidateAndCacheCardInfo", "银行卡在线校验成功",
                                "URL=", url, "返回JSON=", jsonText);
                        // The name is resolved here on the background thread, so onPostExecute
                        // only has to pass it to the callback.
                        mBankName = getBankNameByKey(returnInfo.bank);
                        return true;
                    } else {
                        LogEx.w(mContext.getClass().getSimpleName(),
                                "resquestAliValidateAndCacheCardInfo", "银行卡在线校验失败",
                                "URL=", url, "返回JSON=", jsonText);
                        // A rejection is reported to the user here rather than through the
                        // callback, which the caller never receives in this case.
                        ToastEx.show(TextUtils.getString(R.string.p1629));
                    }
                } catch (Exception e) {
                    LogEx.w(mContext.getClass().getSimpleName(),
                            "resquestAliValidateAndCacheCardInfo", "银行卡在线校验出现未知异常",
                            "URL=", url, "返回JSON=", jsonText, e.getMessage());
                    // If handleAllKnownException returns false, a generic toast is shown.
                    // Otherwise the handler below receives a title and message for the exception
                    // it recognised.
                    if(!NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
                        @Override
                        public void onHandledKnownNetworkException(Exception e, CharSequence title, CharSequence msg) {
                            LogEx.d(mContext.getClass().getSimpleName(),
                            "resquestAliValidateAndCacheCardInfo", "银行卡在线校验出现未知异常","title=", title, "msg=",msg);
                            // Only the message is shown to the user; the title goes to the debug
                            // log alone.
                            ToastEx.show(msg);
                        }
                    },e))
                        ToastEx.show("银行卡在线校验出现未知异常");
                }
                // Reached after a rejection or any exception, both of which have already produced
                // a toast.
                return false;
            }

            // Target shape for JsonUtils.fromJson when parsing the response. Only validated and
            // bank are read by the code above; the other fields merely mirror the reply.
            class ReturnInfo {
                public String key;
                /**
                 * A missing field in the JSON leaves this at the Java default of false, which the
                 * check above treats as a rejection.
                 */
                public boolean validated;
                public String stat;
                /**
                 * Bank code passed to getBankNameByKey; if absent it stays null, and the lookup
                 * then falls back to the suffixed form of the normalized key.
                 */
                public String bank;
                public String cardType;
                public Object messages;
            }
        }.execute();
    }
}
