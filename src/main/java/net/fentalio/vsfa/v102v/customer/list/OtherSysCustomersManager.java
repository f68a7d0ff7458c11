/*
 * Decides whether a salesperson must first handle nearby store records from another system before
 * visiting or adding a customer, and opens the matching in-app web pages. requestOnlineForXW runs
 * a chain: it gets a GPS fix, checks the network, queries nearby records, then either lets the
 * caller continue or saves context into InnerState and opens the web page. bindCustomer later
 * reads that saved context back out of InnerState to link a chosen record to a customer, so it
 * depends on the earlier save. The static is-enable checks read per-tenant config, and the
 * singleton keeps an in-memory count used by the notice banner and dialog.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.ValidLocationPicker;
import net.fentalio.framework.gps.ValidLocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v010v.login.LoginEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.WebApi4OtherSysCus;

public class OtherSysCustomersManager
{
    private static final String TAG = "OtherSysCustomers";
    /**
     * Entry point of the location-check chain. onExist runs when no fix is available (failure or
     * cancel). onNext runs when the caller may carry on (nothing nearby, query error dismissed, or
     * user declines). Neither runs if the user is sent to the web page or an exception is caught
     * here. Accuracy threshold comes from config, defaulting to the GPS config's base precision.
     */
    public static void requestOnlineForXW(@NonNull final Activity mContext, @NonNull String from, @Nullable String CustomerID, int defaultDistanceRange, @Nullable Runnable onExist, @Nullable Runnable onNext)
    {
        try
        {
            // Address lookup is off and GPS is not forced, so any valid fix within the accuracy
            // threshold is enough to continue.
            ValidLocationPicker locationPicker = new ValidLocationPicker(mContext);
            locationPicker.setIsDetailMode(VSfaConfig.getIsGpsDetail());
            locationPicker.setIsNeedAddress(false);
            locationPicker.setIsEnableCancel(true);
            locationPicker.setIsForceNeedGps(false);
            locationPicker.setValidAccuracy(CM01_LesseeCM.getIntOnlyFromMainServer("OtherSysCustomersFromXW_GpsAccuracy" , new GPSConfigEntity().getBasePrecision()));
            locationPicker.setLocationPickerListener(new ValidLocationReceivedListener()
            {
                @Override
                public void onLocateSuccess(@NonNull LocationEx locationEx)
                {
                    requestOnlineForXW_requestNow(mContext, from, CustomerID, locationEx, defaultDistanceRange, onExist, onNext);
                }

                @Override
                public void onLocateFailed(@NonNull LocationEx locationEx)
                {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1620));
                    LogEx.w(TAG, "requestOnlineForXW", from, CustomerID, "离线时不能进行拓店操作");
                    if(onExist != null)
                    {
                        onExist.run();
                    }
                }
            });
            // Cancelling the picker is treated like a failed fix: the caller gets onExist, not
            // onNext.
            locationPicker.setOnCancelListener((dialog)->
            {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1503));
                LogEx.w(TAG, "requestOnlineForXW", from, CustomerID, "用户手动取消定位!必须先检测是否拓店才能正常拜访!");
                if(onExist != null)
                {
                    onExist.run();
                }

            });
            // Results arrive later through the listener callbacks.
            MessageUtils.showDialogSafely(locationPicker);
        }
        catch (Exception ex)
        {
            ToastEx.makeTextAndShowLong("出现未知异常无法进行拓店操作");
            LogEx.e(TAG, "requestOnlineForXW", from, CustomerID,"出现未知异常", ex);
        }
    }

    /**
     * Second step, run only after a fix: aborts to onExist when offline, otherwise sends the
     * nearby query with a blocking progress dialog.
     */
    private static void requestOnlineForXW_requestNow(@NonNull Activity mContext, @NonNull String from, @Nullable String CustomerID, @NonNull LocationEx locationEx, int defaultDistanceRange, @Nullable Runnable onExist, @Nullable Runnable onNext)
    {
        if(!NetUtils.checkNetworkIsAvailable(mContext))
        {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1438));
            LogEx.w(TAG, "requestOnlineForXW", from, CustomerID, "离线时不能进行拓店操作");
            if(onExist != null)
            {
                onExist.run();
            }
            return;
        }
        try
        {
            LogEx.i("OtherSysCustomers", "请求中", defaultDistanceRange, locationEx.getLatitude(), locationEx.getLongitude());
            // Only page 1 is requested, with PageSize from config (default 50), so the later
            // emptiness check looks at that first page alone.
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<APIListRSRCEntity>()
                            .setActionName("JML.CustomerRSRCV2.APIListRSRC")
                            .addRequestParams("RemoveDuplicates",CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("JML.CustomerRSRCV2.APIListRSRC.RemoveDuplicates"))
                            .addRequestParams("PageIndex", 1) //返回数据的页码标记
                            .addRequestParams("PageSize", CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("JML.CustomerRSRCV2.APIListRSRC.PageSize", 50)) //返回数据每页最大的行数
                            .addRequestParams("CustomerID", CustomerID)
                            .addRequestParams("DistanceRange", defaultDistanceRange) //查询范围
                            .addRequestParams("Latitude", locationEx.getLatitude()) //纬度
                            .addRequestParams("Longitude", locationEx.getLongitude())//经度
                            .setOnError(error -> MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1104), error.getMessage() , new OnNoRepeatDialogClickListener()
                            {
                                @Override
                                protected void onClickEx(DialogInterface dialog, int which)
                                {
                                    LogEx.w(TAG, "requestOnlineForXW_requestNow", from, CustomerID, "查询可拓店的数据失败", error.getMessage());
                                    if(onNext != null)
                                    {
                                        onNext.run();
                                    }
                                }
                            }))
                            .setOnSuccess(entity -> requestOnlineForXW_requestFinished(mContext, from, CustomerID, locationEx, defaultDistanceRange, entity, onNext))
                            .requestAsyncWithDialog(mContext, APIListRSRCEntity.class);
        }
        catch (Exception ex)
        {
            ToastEx.makeTextAndShowLong("出现未知请求异常无法进行拓店操作");
            LogEx.e(TAG, "requestOnlineForXW_requestNow", from, CustomerID,"出现未知请求异常无法进行拓店操作", ex);
        }
    }

    /**
     * Third step. An empty or missing customer list means nothing nearby, so onNext runs.
     * Otherwise the context is saved and the user is prompted.
     */
    private static void requestOnlineForXW_requestFinished(Activity mContext, @NonNull String from, @Nullable String CustomerID, @NonNull LocationEx locationEx, int defaultDistanceRange, APIListRSRCEntity entity, @Nullable Runnable onNext)
    {
        try
        {
            if (entity.Data == null  || entity.Data.Customers == null || entity.Data.Customers.isEmpty())
            {
                LogEx.i("OtherSysCustomers", "requestOnlineForXW_requestFinished", from, CustomerID,"附近已经没店,正常干活.");
                if(onNext != null)
                {
                    onNext.run();
                }
                return;
            }

            // Saves the clicked customer, the location and the raw response before any prompt,
            // because bindCustomer and the web page later read these values from InnerState.
            getInnerState().setClickCustomerID(CustomerID).setComeFromLocation(locationEx).setJmlCustomerRsrcv2ApiListRsrcJson(entity.OriginalResponseString).commit();

            // The forced branch is taken when the server sets IsForceToOtherCus or when the caller
            // passes from "onCreate" (any case). Only an OK button is offered, so onNext is never
            // reached on this path.
            if(entity.Data.IsForceToOtherCus || "onCreate".equalsIgnoreCase(from))
            {
                MessageUtils.showOkMessageBox(mContext, "", TextUtils.getString(R.string.f1064), new OnNoRepeatDialogClickListener()
                {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which)
                    {
                        LogEx.d(TAG, "requestOnlineForXW_requestFinished",from, CustomerID,"用户被迫去拓店了");
                        requestOnlineForXW_requestFinished_startNow(mContext, CustomerID, defaultDistanceRange);
                    }
                });
            }
            else
            {
                // Optional branch: the user may open the page or continue the visit. Because the
                // dialog is cancellable and has no cancel listener, backing out runs neither
                // callback.
                MessageUtils.showDialogSafely(new AlertDialog.Builder(mContext)
                                .setMessage(TextUtils.getString(R.string.f1064))
                                .setCancelable(true)
                                .setPositiveButton(TextUtils.getString(R.string.c1007), new OnNoRepeatDialogClickListener()
                                {
                                    @Override
                                    protected void onClickEx(DialogInterface dialog, int which)
                                    {
                                        LogEx.i(TAG, "requestOnlineForXW_requestFinished", from, CustomerID,"用户选择去拓店");
                                        requestOnlineForXW_requestFinished_startNow(mContext, CustomerID, defaultDistanceRange);
                                    }
                                })
                                .setNegativeButton(TextUtils.getString(R.string.b1019), new OnNoRepeatDialogClickListener()
                                {
                                    @Override
                                    protected void onClickEx(DialogInterface dialog, int which)
                                    {
                                        LogEx.i(TAG, "requestOnlineForXW_requestFinished", from, CustomerID,"用户选择继续拜访");
                                        if(onNext != null)
                                        {
                                            onNext.run();
                                        }
                                    }
                                })
                                .create())
                        ;
            }
        }
        catch (Exception ex)
        {
            ToastEx.makeTextAndShowLong("出现未知处理异常无法进行拓店操作");
            LogEx.e(TAG, "requestOnlineForXW_requestFinished", from, CustomerID,"出现未知处理异常无法进行拓店操作", ex);
        }
    }

    /**
     * Builds the nearby-list page URL for the clicked customer and appends the search radius, e.g.
     * range 500 adds "&DistanceRange=500". The current activity's args are copied into the new
     * intent.
     */
    private static void requestOnlineForXW_requestFinished_startNow(Activity mContext, String CustomerID, int defaultDistanceRange)
    {
        String url = ServerConfig.getWebServiceUrl("/H5/Module/OtherSysCustomers/OtherSysCustomers.dist/#/pages/list/xw", CustomerID) + "&DistanceRange=" +  defaultDistanceRange;
        Intent intent = new Intent(mContext, OtherSysCustomersWebActivity.class);
        intent.putExtras(BundleHelper.getArgs(mContext));
        intent.putExtra("url", url);
        mContext.startActivity(intent);
    }

    /**
     * Stores the nearby-check context under the "OtherSysCustomers" state name so later screens
     * can read it. String getters cache their value in a field on first read. A null stored value
     * is read again on each call. Setters update the cache and the store together.
     */
    public static class InnerState extends BaseState
    {
        public InnerState(Context context)
        {
            super(context, "OtherSysCustomers");
        }

        private String mClickCustomerID;
        public String getClickCustomerID(){return mClickCustomerID != null ? mClickCustomerID : (mClickCustomerID = getString("ClickCustomerID", null));}
        public InnerState setClickCustomerID(String value){putString("ClickCustomerID", mClickCustomerID = value);return  this;}

        private String mComeFromLocationJson;
        public String getComeFromLocationJson(){return mComeFromLocationJson != null ? mComeFromLocationJson : (mComeFromLocationJson = getString("ComeFromLocationJson", null));}
        public String getComeFromLocationLatitude(){return getString("ComeFromLocationLatitude",null);}
        public String getComeFromLocationLongitude(){return getString("ComeFromLocationLongitude",null);}
        /**
         * Stores the location three ways: as JSON with every quote-then-m pair collapsed, so a key
         * like "mLatitude" is stored as "Latitude", and as separate longitude and latitude strings
         * that bindCustomer sends.
         */
        public InnerState setComeFromLocation(LocationEx value){putString("ComeFromLocationJson", mComeFromLocationJson = JsonUtils.toJson(value).replaceAll("\"m", "\""));putString("ComeFromLocationLongitude",String.valueOf(value.getLongitude()));putString("ComeFromLocationLatitude",String.valueOf(value.getLatitude()));return  this;}

        private String mJmlCustomerRsrcv2ApiListRsrcJson;
        /**
         * The storage key keeps a leading "m" that the getter and setter share. Changing only one
         * of them would make saved values unreadable.
         */
        public String getJmlCustomerRsrcv2ApiListRsrcJson(){return mJmlCustomerRsrcv2ApiListRsrcJson != null ? mJmlCustomerRsrcv2ApiListRsrcJson : (mJmlCustomerRsrcv2ApiListRsrcJson = getString("mJmlCustomerRsrcv2ApiListRsrcJson", null));}
        public InnerState setJmlCustomerRsrcv2ApiListRsrcJson(String value){putString("mJmlCustomerRsrcv2ApiListRsrcJson", mJmlCustomerRsrcv2ApiListRsrcJson = value);return  this;}

    }

    /**
     * Built lazily on the application context, so it outlives any single activity.
     */
    private static InnerState sInnerState;
    public static InnerState getInnerState()
    {
        if(sInnerState == null)
        {
            sInnerState = new InnerState(VSfaApplication.getInstance());
        }
        return sInnerState;
    }


    /**
     * Enabled only for a logged-in user whose person number appears in the configured list; no
     * login means false.
     */
    public static boolean isEnableOtherSysCustomersFromXW()
    {
        if(VSfaConfig.getLastLoginEntity() == null)
        {
            return false;
        }
        return CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("EnableOtherSysCustomersFromXW").contains(VSfaConfig.getLastLoginEntity().getPersonNumber());
    }

    /**
     * True when any of the user's org ids or ancestor org ids is in the configured org list, when
     * the global flag is on, or when the person number is in the person list. Example: user org B
     * with parent A and list [A] returns true on the second loop pass.
     */
    public static boolean isEnableOtherSysCustomersFromGTM()
    {
        LoginEntity lastLoginEntity = VSfaConfig.getLastLoginEntity();
        if(lastLoginEntity == null) {return false;}

        List<String> orgIdList = CM01_LesseeCM.getListOnlyFromMainServer("EnableOtherSysCustomersFromGTM.OrgIdList");
        List<String> orgIdAndAllParentOrgIdList = VSfaConfig.getLastLoginEntity().getOrgIdAndAllParentOrgIdList();
        for (String orgId : orgIdAndAllParentOrgIdList)
        {
            if(orgIdList.contains(orgId))
            {
                LogEx.i(TAG, "FromGTM命中orgId=", orgId, orgIdList.size());
                return true;
            }
        }

        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableOtherSysCustomersFromGTM")
        || CM01_LesseeCM.getListFromSecondServerFirstThenMainServer("EnableOtherSysCustomersFromGTM.PersonList").contains(VSfaConfig.getLastLoginEntity().getPersonNumber())
               ;
    }

    /**
     * Links a customer to an external GTM id on the server. onSuccess runs only after a successful
     * response. Errors show a message box, and exceptions are only logged, so the caller gets no
     * callback in those cases.
     */
    public static void isEnableOtherSysCustomersFromGTM_bind2GTM(BaseActivity activity, String smartGtmId, String customerId, Runnable onSuccess)
    {
        try
        {
            LogEx.d(TAG, "OtherSysCustomersManager", "bindCustomerToGTM", smartGtmId, customerId);
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                            .setActionName("DMS.api.ThirdOAuth.AddExpandStore")
                            .addRequestParams("CustomerID", customerId)
                            .addRequestParams("SmartGTMID", smartGtmId)
                            .setOnError(error -> MessageUtils.showErrorMessageBox(activity, TextUtils.getString(R.string.h1042), error.getMessage(), false))
                            .setOnSuccess(entity -> onSuccess.run())
                            .requestAsyncWithDialog(activity, AsyncEmptyEntity.class);
        }
        catch (Exception ex)
        {
            LogEx.w(TAG, "OtherSysCustomersManager", "bindCustomerToGTM Exception", smartGtmId, customerId, ex.getMessage());
        }
    }

    /**
     * Returns false, without sending anything, when the record id is blank or none of the four
     * features is enabled. Otherwise returns true, meaning the request was sent or its setup
     * threw. The phone location and clicked-customer id come from InnerState, as saved by
     * requestFinished.
     */
    public static boolean bindCustomer(BaseActivity activity, String customerRsrcId, CustomerEntity customer, String bindCustomerId, Runnable onFinished)
    {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(customerRsrcId))
        {
            return false;
        }
        if(!isNeedShowOtherSysCustomersBeforeAddCustomer()
                && !isEnableSearchOtherSysCustomersMapFirstMode()
                && !isEnableOtherSysCustomersFromXW()
                && !WebApi4OtherSysCus.isEnable())
        {
            return false;
        }
        try
        {
            LogEx.d(TAG, "OtherSysCustomersManager", "bindCustomer", customerRsrcId, bindCustomerId);
            //行为或新接口启用时走V2接口
            final boolean useV2 = WebApi4OtherSysCus.isEnable() || isEnableOtherSysCustomersFromXW();
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                            .setActionName(useV2 ? "JML.CustomerRSRCV2.BindRSRC" : "JML.CustomerRSRC.BindRSRC")
                            .addRequestParams("BindCustomerID", bindCustomerId)
                            .addRequestParams("PhoneLongitude", getInnerState().getComeFromLocationLongitude())
                            .addRequestParams("PhoneLatitude", getInnerState().getComeFromLocationLatitude())
                            .addRequestParams("ClickCustomerID", getInnerState().getClickCustomerID())
                            .addRequestParams("CustomerRSRCID", customerRsrcId)
                            .addRequestParams("Longitude", customer.getLNG())
                            .addRequestParams("Latitude", customer.getLAT())
                            .setOnError(error -> MessageUtils.showErrorMessageBox(activity, TextUtils.getString(R.string.h1042), error.getMessage(), false))
                            .setOnSuccess(entity -> onFinished.run())
                            .requestAsyncWithDialog(activity, AsyncEmptyEntity.class);
            return true;
        }
        catch (Exception ex)
        {
            LogEx.w(TAG, "OtherSysCustomersManager", "bindCustomer Exception", customerRsrcId, bindCustomerId, ex.getMessage());
            // On a setup exception the flow is not blocked: onFinished still runs and true is
            // returned.
            onFinished.run();
            return true;
        }
    }

    /***
     * 拓店的单例
     */
    public static synchronized OtherSysCustomersManager getInstance()
    {
        if(sInstance == null)
        {
            sInstance = new OtherSysCustomersManager();
        }
        return sInstance;
    }
    private static OtherSysCustomersManager sInstance;

    /**
     * Count of nearby records that can be added, kept in memory only. It starts at 0, which
     * suppresses both notices until someone sets it.
     */
    private int mOtherSysCustomersCanAddCount;

    public int getOtherSysCustomersCanAddCount()
    {
        return mOtherSysCustomersCanAddCount;
    }

    public void setOtherSysCustomersCanAddCount(int mOtherSysCustomersCanAddCount)
    {
        this.mOtherSysCustomersCanAddCount = mOtherSysCustomersCanAddCount;
    }

    public static boolean isEnableSearchOtherSysCustomersMapFirstMode()
    {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableSearchOtherSysCustomersMapFirstMode");
    }

    /**
     * The flag is read from the second server first, then the main server. It defaults to true
     * only on the two dev build flavours.
     */
    public static boolean isNeedShowOtherSysCustomersBeforeAddCustomer()
    {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("ShowOtherSysCustomersBeforeAddCustomer" , BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Shows the count notice as a scrolling banner, but only when the feature is on, the count is
     * positive, the marquee flag is on and a template exists. Otherwise the view is left
     * unchanged. Failures are logged, not thrown.
     */
    public static void bindNotice2TextView(TextView tv)
    {
        try {
            if(!isNeedShowOtherSysCustomersBeforeAddCustomer()) {return;}
            if(OtherSysCustomersManager.getInstance().getOtherSysCustomersCanAddCount() <= 0)
            {
                return;
            }
            if(!CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableShowOtherSysCusNoticeAsMarquee" , BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS))
            {
                return;
            }
            String noticeContent = getHadOtherSysCustomersCanAddNotice();
            if(TextUtils.isEmptyOrOnlyWhiteSpace(noticeContent))
            {
                return;
            }
            tv.setText(Html.fromHtml(TextUtils.getString(R.string.z6081) + noticeContent));
            tv.setVisibility(View.VISIBLE);
            // Marquee scrolling needs a single line and a focused view, hence the focus calls that
            // follow. A repeat limit of -1 scrolls without end.
            tv.setSingleLine(true);
            tv.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);//跑马灯效果
            tv.setMarqueeRepeatLimit(-1);//循环次数
            tv.setFocusable(true);//允许获取焦点
            tv.setFocusableInTouchMode(true);//允许在触摸屏上获取焦点
            tv.requestFocus();//获取焦点
        }catch (Exception ex)
        {
            LogEx.e(TAG, "跑马灯提醒有N家未开发店时报错", ex);
        }
    }

    /**
     * Same gates as bindNotice2TextView, but behind the dialog flag (no build-based default here),
     * and shows the notice in an OK box.
     */
    public static void showNotice(BaseActivity activity)
    {
        try {
            if(!isNeedShowOtherSysCustomersBeforeAddCustomer()) {return;}
            if(OtherSysCustomersManager.getInstance().getOtherSysCustomersCanAddCount() <= 0)
            {
                return;
            }
            if(!CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableShowOtherSysCusNoticeAsDialog"))
            {
                return;
            }
            String noticeContent = getHadOtherSysCustomersCanAddNotice();
            if(TextUtils.isEmptyOrOnlyWhiteSpace(noticeContent))
            {
                return;
            }
            MessageUtils.showOkMessageBox(
                    activity,
                    TextUtils.getString(R.string.h1123),
                    Html.fromHtml(noticeContent)
                    );
        }catch (Exception ex)
        {
            LogEx.e(TAG, "附近门店提醒有N家未开发店时报错", ex);
        }
    }

    /**
     * Returns null when no template is configured. Otherwise each uppercase N in the template is
     * replaced by the count, e.g. count 3 turns "N stores nearby" into "3 stores nearby".
     */
    @Nullable
    public static  String getHadOtherSysCustomersCanAddNotice()
    {
        String ret = CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("HadOtherSysCustomersCanAddNotice" , null);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(ret))
        {
            return null;
        }
        return  ret.replace("N", TextUtils.valueOfNoNull(getInstance().getOtherSysCustomersCanAddCount()));
    }



    /**
     * Returns false when the feature is off. Otherwise opens the configured page (or the default
     * path) with no customer, appends the radius and returns true.
     */
    public static boolean showOtherSysCustomersBeforeAddCustomer(Activity activity, int defaultDistanceRange)
    {
        if(!isNeedShowOtherSysCustomersBeforeAddCustomer()) {return false;}
        // The radius is appended with "&" directly after the URL that getWebServiceUrl returns.
        String defaultDistanceRangeText = "&DistanceRange=" + defaultDistanceRange;
        String url = ServerConfig.getWebServiceUrl(CM01_LesseeCM.getValueOnlyFromMainServer("OtherSysCustomersH5BeforeAddCustomer", "/H5/Module/OtherSysCustomers/OtherSysCustomers.dist/#/"), null) + defaultDistanceRangeText;
        Intent intent = new Intent(activity, OtherSysCustomersWebActivity.class);
        intent.putExtras(BundleHelper.getArgs(activity));
        intent.putExtra("url", url);
        activity.startActivity(intent);
        return true;
    }

    /**
     * Refuses to open while offline. The title is URI-encoded so characters such as "&" or spaces
     * do not break the query, e.g. "A&B" becomes "A%26B".
     */
    public static void showMapFirst(Activity activity, int defaultDistanceRange, String title)
    {
        if(!NetUtils.checkNetworkIsAvailable(activity))
        {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1439));
            return;
        }
        Intent intent = new Intent(activity, OtherSysCustomersWebActivity.class);
        intent.putExtras(BundleHelper.getArgs(activity));
        intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/OtherSysCustomers/OtherSysCustomers.dist/#/pages/list/mapFirst" , null)+ "&DistanceRange=" +  defaultDistanceRange + "&Title=" + Uri.encode(title));
        activity.startActivity(intent);
    }

    /**
     * Response wrapper for the nearby query. requestFinished reads its Data and
     * OriginalResponseString.
     */
    public static class APIListRSRCEntity extends AsyncBaseEntity<APIListRSRCData>
    {
    }
    public static class APIListRSRCData
    {
        /**
         * When true, requestFinished offers no way to skip the web page.
         */
        public boolean IsForceToOtherCus;
        /**
         * Read only by requestFinished, where null or empty means nothing nearby.
         */
        private List<APIListRSRCCus> Customers;
    }

    /**
     * One nearby record as parsed from the response, with coordinates as doubles and distance as
     * an int.
     */
    public static class APIListRSRCCus
    {
        public String CustomerNumber;
        public String ChannelKey;
        public String CustomerName;
        public String Address;
        public String ContactorPhone;
        public String TID;
        public String ChannelName;
        public double LAT;
        public double LNG;

        public String OtherSysChannel1;
        public String OtherSysChannel2;
        public int Distance;
    }
}
