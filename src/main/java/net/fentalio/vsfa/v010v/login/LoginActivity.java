/*
 * Drives the login screen. It restores the saved account and password into the input fields, can
 * wait for a location fix first, then posts a login request on a background task and maps the
 * server's status code to toasts, dialogs, upgrade prompts or the success path. On success it
 * saves the returned login entity and credentials and repairs local tables when the account or the
 * dual-server setup changed. It also stores a token cookie for web views, then runs a full sync if
 * needed, the splash screen and the environment check before opening the main screen or an H5
 * container. All login triggers go through startLogin: the button, Enter key, onCreate, the
 * location callback and the old-data migration callback. mBaiduLocation, mCurrentLocation and the
 * two flags are shared by the lifecycle callbacks, the location callback and the background task.
 */
package net.fentalio.vsfa.v010v.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.sylatia.datasync.DualServerManager;
import com.sylatia.datasync2.SyncRequest;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.config.DataSyncConfigInfo;

import java.net.URI;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.downloader.DownloadUtils;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.printer.PrintUtils;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.DeviceIdUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ThrottleHelper;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.DebugInfo;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.SQLiteOldDataManager;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.ZstdHelper;
import net.fentalio.vsfa.v001v.common.Cleaner;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.PreCachedHelper;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v002v.entity.MenuConfig;
import net.fentalio.vsfa.v002v.entity.MenuConfig4H5;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v005v.push.VSfaPushManager;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncFullService;
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;
import net.fentalio.vsfa.v030v.main.ChangePasswordActivity;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v127v.meeting.MorningMeetingAddActivity;
import net.fentalio.vsfa.v135v.yun_xue_tang.YunXueTangManager;

/**
 * 登录界面
 */
public class LoginActivity extends VSfaBaseActivity implements TextWatcher, View.OnKeyListener{
    /**
     * Used as the log tag and also as the key under which ThrottleHelper debounces startLogin.
     */
    private final static String TAG = LoginActivity.class.getSimpleName();
    /**
     * Non-null only while a location request is running. beginGetCurrentLocation returns early
     * while it is set, and both the location callback and onPause close it and set it back to
     * null.
     */
    private BaiduLocation mBaiduLocation;
    /**
     * Last fix delivered by the location callback. Null, or a zero longitude or latitude, counts
     * as no fix, which blocks login when location is mandatory. Its coordinates, accuracy and
     * address are copied into the login request.
     */
    private LocationEx mCurrentLocation;
    /**
     * Set by every startLogin call of any origin, so a location fix that arrives later does not
     * start a second automatic login.
     */
    private boolean isAlreadyInvokeStartLogin = false;
    /**
     * Set by onPause only when it cancels a running location request, so onResumeNow knows to
     * restart it; onResumeNow clears it again.
     */
    private boolean isLocationFetchPaused = false;

    /**
     * Runs after a successful login, and does work only when
     * BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao is true. It first checks the C208 marker rows,
     * then compares the active SS12_Domains TID (written by the previous switch) with the new
     * login entity. If the dual-server state or its second domain changed, it does the following
     * inside one transaction: soft-deletes the synced rows of the SECOND server, resets their sync
     * timestamps to the '1900-01-01' sentinel, replaces the active domain row, rebuilds the fixed
     * table list and zeroes the last full init sync date.
     */
    private static void loginSuccessed_fixDualServerModeIssue() throws Exception{
        if(!BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao){return;}
        loginSuccessed_fixDualServerModeIssue_fixErrorSCM04Data();

        // The active SS12_Domains TID stands for the previous login's second domain ID; a blank
        // value means the previous login was not in dual-server mode.
        if(!loginSuccessed_fixDualServerModeIssue_isNeed2Fix(TextUtils.valueOfNoNull(DBHelper.getStringByArgs("SELECT TID FROM SS12_Domains WHERE IsDelete=0")))){return;}
        DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
            @Override
            public void runInTransaction() {
                // Lists tables whose CREATE statement mentions f_server_type, leaving out the
                // three sync metadata tables. For these tables only the SECOND server's rows are
                // cleared below.
                List<String> tables4FixServerTypeIssue = DBHelper.getStringList(DBHelper.getCursorByArgs("select name\n" +
                        "from sqlite_master\n" +
                        "where type = 'table'\n" +
                        "  and name not in ('t_table_metadata', 't_sync_table_time', 't_sync_object_sql_template')\n" +
                        "  and sql like '%f_server_type%';"));

                // Lists tables synced from the SECOND server that already have a real timestamp,
                // meaning anything other than the '1900-01-01' sentinel. These are the tables that
                // get cleared and marked for resync.
                List<String> allTable2ResetLastSyncTime = DBHelper.getStringList(DBHelper.getCursorByArgs("select f_table_name\n" +
                        "from t_sync_table_time\n" +
                        "where f_server_type='SECOND'\n" +
                        "and f_last_sync_time!='1900-01-01';\n"));

                for (String updatedTable : allTable2ResetLastSyncTime) {
                    //清空表数据
                    int count;
                    // A table holding rows of both servers loses only its SECOND rows; a table
                    // without the column is cleared completely. Rows are marked by writing the
                    // current DB time into IsDelete, not removed. The table name is formatted into
                    // the SQL because it comes from sqlite_master, not from input.
                    if(tables4FixServerTypeIssue.contains(updatedTable)) {
                        //如果该表有后台类型, 就只清空SECOND后台的数据
                        count = DBHelper.execSQL("update %s set IsDelete = '%s' where f_server_type = 'SECOND'", updatedTable, VSfaInnerClock.getCurrentDateTime4DB());
                    }else{
                        count = DBHelper.execSQL("update %s set IsDelete = '%s'", updatedTable, VSfaInnerClock.getCurrentDateTime4DB());
                    }
                    //清除时间戳
                    int clearTimestampCount = DBHelper.execSQLByArgs("update t_sync_table_time\n" +
                            "set f_last_sync_time='1900-01-01'\n" +
                            "where f_last_sync_time != '1900-01-01'\n" +
                            "  and f_table_name = ?1", updatedTable);
                    LogEx.w("双后台状态变更","更新时间戳的数量=", clearTimestampCount, "删除的行数量=", PrintUtils.padLeft(String.valueOf(count), 4), "表名=", updatedTable);
                }
                // Retires every active SS12_Domains row: IsDelete becomes 2, EndDate is set, and
                // the current DB time is appended to TID. The number of retired rows is logged.
                LogEx.w("双后台状态变更","时间戳变更表数量=", allTable2ResetLastSyncTime.size(), "删除的域数量=", DBHelper.execSQLByArgs("update SS12_Domains set IsDelete = 2, EndDate=?1, TID=TID || ?1 where IsDelete = 0", VSfaInnerClock.getCurrentDateTime4DB()));

                String currentDomainID2 = VSfaConfig.getLastLoginEntity().getDomainID2();
                // When the new login is dual-server, its second domain ID is inserted as the only
                // active domain row. The next login's isNeed2Fix check reads it as the previous
                // state.
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(currentDomainID2)){
                    LogEx.w("双后台状态变更","新增的域数量=", DBHelper.execSQLByArgs("insert or replace into SS12_Domains (TID, IsDelete, StartDate) values (?1, 0, ?2);", currentDomainID2, VSfaInnerClock.getCurrentDateTime4DB()));
                }

                // The tables from getDuplicateTable are rebuilt on every detected switch, whatever
                // their server type. Any error there is logged inside that method and does not
                // abort this transaction.
                loginSuccessed_fixDualServerModeIssue_clearDuplicateTableData();

                VSfaConfig.setLastFullInitSyncDate(0);
            }
        });
    }

    /**
     * 将每次双后台状态切换时都需要清空的表重命名备份,再按原建表SQL重建,并重置其同步时间戳
     */
    public static void loginSuccessed_fixDualServerModeIssue_clearDuplicateTableData(){
        // Any exception is logged and swallowed. A failure midway leaves the tables processed
        // before it already renamed and recreated, and the rest untouched.
        try {
            // One backup suffix is used for the whole run, so every table renamed in one call
            // shares it, e.g. MS06_Product becomes a table named MS06_Product.<yyyyMMddHHmmssSSS>.
            String currentDateTime4DbQure = VSfaInnerClock.getCurrentDateTime("yyyyMMddHHmmssSSS");//记录的备份时间戳
            for(String duplicateTable : loginSuccessed_fixDualServerModeIssue_getDuplicateTable()) {
                // The CREATE statement must be read before the rename. SQLite rewrites the stored
                // SQL to the new name on ALTER TABLE RENAME, so reading it afterwards would
                // recreate the backup name instead of the original.
                String createSQL = DBHelper.getStringByArgs("select sql from sqlite_master where type = 'table' and name=?1", duplicateTable);
                // %1$s is used twice: the backup keeps the original name plus a dot and the run's
                // timestamp. The square brackets let the dotted name act as one identifier.
                int alterSQLCount = DBHelper.execSQL("ALTER TABLE [%1$s] RENAME TO [%1$s.%2$s]", duplicateTable, currentDateTime4DbQure);
                // Recreates an empty table under the original name with the original schema; the
                // old rows stay in the renamed backup.
                int createSQLCount = DBHelper.execSQL(createSQL);
                int clearTimestampCount = DBHelper.execSQLByArgs("update t_sync_table_time\n" +
                        "set f_last_sync_time='1900-01-01'\n" +
                        "where f_last_sync_time != '1900-01-01'\n" +
                        "  and f_table_name = ?1", duplicateTable);
                LogEx.w("双后台状态变更","每次切换都需要清空的表","表名=", duplicateTable, "1.备份原表的建表SQL=",createSQL == null ? -1 : createSQL.length(), "2.将原表重命名为备份表=",alterSQLCount,"3.创建新的原表=",createSQLCount, "4.更新时间戳的数量=", clearTimestampCount);
            }

            LogEx.i("双后台状态变更","每次切换都需要清空的表","执行完毕", "备份表时间戳=", currentDateTime4DbQure);
        }catch (Exception ex){
            LogEx.e("双后台状态变更","每次切换都需要清空的表",ex);
        }

    }
    /**
     * SCM04_LesseeKey中存在C208类别且IsDelete=2的数据时,重置重复表的同步时间戳,并要求重新全量初始化
     */
    private static void loginSuccessed_fixDualServerModeIssue_fixErrorSCM04Data(){
        try {
            // Any C208 row soft-deleted with IsDelete=2 is taken as the sign of inconsistent data.
            // When the count is zero or less, nothing is changed.
            int count = DBHelper.getIntByArgs("select count(0)\n" +
                    "from SCM04_LesseeKey\n" +
                    "where CodeCategory='C208'\n" +
                    "and IsDelete=2");
            if(count <= 0) {return;}

            // Unlike clearDuplicateTableData, these tables are neither renamed nor emptied; only
            // their sync timestamps go back to the sentinel.
            for (String updatedTable : loginSuccessed_fixDualServerModeIssue_getDuplicateTable()) {
                //清除时间戳
                int clearTimestampCount = DBHelper.execSQLByArgs("update t_sync_table_time\n" +
                        "set f_last_sync_time='1900-01-01'\n" +
                        "where f_last_sync_time != '1900-01-01'\n" +
                        "  and f_table_name = ?1", updatedTable);
                LogEx.w("双后台状态3重变更导致的数据不一致问题","更新时间戳的数量=", clearTimestampCount, "表名=", updatedTable);
            }

            VSfaConfig.setLastFullInitSyncDate(0);
            LogEx.d(TAG, "初始化数据同步,解决可能因为数据出问题 通过线索判断是否存在错误数据=", count);
        } catch (Exception e) {
            // Failures are logged and swallowed, so loginSuccessed_fixDualServerModeIssue still
            // goes on to the domain comparison.
            LogEx.e("loginSuccessed_fixDualServerModeIssue_fixErrorSCM04Data",e);
        }
    }

    /**
     * Fixed list used by both the C208 repair and the per-switch rebuild. Arrays.asList returns a
     * fixed-size list, so callers can only iterate it.
     */
    private static List<String> loginSuccessed_fixDualServerModeIssue_getDuplicateTable(){
        return Arrays.asList(
                "MS06_Product",
                "RS10_ProductPrice_CustomerGroup",
                "SCM04_LesseeKey"
        );
    }

    /**
     * Returns true in three cases: the previous login was not dual-server and the current one is;
     * it was and is no longer; or both are dual-server with a different second domain ID.
     * Examples: blank previous ID with dual-server enabled gives case 1. Previous "A" and current
     * "B", both enabled, gives case 3. Blank previous ID with dual-server disabled gives false.
     */
    private static boolean loginSuccessed_fixDualServerModeIssue_isNeed2Fix(String lastDomainID2){
        boolean lastIsDualServerMode = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lastDomainID2);
        if(!lastIsDualServerMode && VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()){
            LogEx.w("双后台状态变更","情况1:上次[不是]双后台, 本次变双后台","lastDomainID2=", lastDomainID2,"current=" , VSfaConfig.getLastLoginEntity().isEnabledDualServerMode(),VSfaConfig.getLastLoginEntity().getDomainID2());
            return true;
        }

        if(lastIsDualServerMode && !VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()){
            LogEx.w("双后台状态变更","情况2:上次是双后台, 本次变为[不是]双后台了.","lastDomainID2=", lastDomainID2,"current=" , VSfaConfig.getLastLoginEntity().isEnabledDualServerMode(),VSfaConfig.getLastLoginEntity().getDomainID2());
            return true;
        }

        if(lastIsDualServerMode && VSfaConfig.getLastLoginEntity().isEnabledDualServerMode() && !android.text.TextUtils.equals(lastDomainID2, VSfaConfig.getLastLoginEntity().getDomainID2())){
            LogEx.w("双后台状态变更","情况3:都是双后台模式,但是后台更换了绑定经销商域(车销域变了)","lastDomainID2=", lastDomainID2,"current=" , VSfaConfig.getLastLoginEntity().isEnabledDualServerMode(),VSfaConfig.getLastLoginEntity().getDomainID2());
            return true;
        }

        return false;
    }
    /**
     * 延迟一段时间后，自动隐藏启动背景图片
     */
    private void LaunchScreen_HideItDelayed() {
        // The hide is posted on the splash view with a 1500 ms delay; runOnUiThread makes this
        // callable from the background login task.
        runOnUiThread(() -> getView(R.id.linearSplash).postDelayed(LoginActivity.this::LaunchScreen_HideItNow,1500));
    }
    /**
     * 立即隐藏启动背景图片
     */
    private void LaunchScreen_HideItNow(){
        // These guards make the hide idempotent: once the splash is GONE, later calls do nothing,
        // and FLAG_FULLSCREEN is cleared only on the first hide.
        if(getWindow()!=null && getView(R.id.linearSplash) != null && getView(R.id.linearSplash).getVisibility() == View.VISIBLE) {
            getView(R.id.linearSplash).setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    /**
     * 立即显示启动背景图片
     */
    private void LaunchScreen_ShowItNow(){
        try {
            // Selects the splash image ID using the current DB time, then closes the database
            // right after this single query.
            String splashImageID = DBHelper.getStringByArgs(R.string.sql_get_launch_pic, VSfaInnerClock.getCurrentDateTime4DB());
            DBHelper.closeDatabase("LaunchScreen_ShowItNow");
            // With no configured image the splash view is hidden at once and no delayed hide is
            // scheduled.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(splashImageID)) {
                getView(R.id.linearSplash).setVisibility(View.GONE);
                return;
            }
            // The longer screen side is passed as the size limit for decoding the image file. A
            // null result, e.g. a missing or unreadable file, hides the splash below.
            Bitmap bitmap = ImageUtils.getResizedImage(VSfaConfig.getImageSDFile(splashImageID).getAbsolutePath(), Math.max(ScreenUtils.getHeightPixels(), ScreenUtils.getWidthPixels()));
            if (bitmap == null) {
                LogEx.w(TAG, "域设置的Splash图片读取失败=null");
                getView(R.id.linearSplash).setVisibility(View.GONE);
                return;
            }
            getImageView(R.id.imgSplash).setImageBitmap(bitmap);

            getView(R.id.linearSplash).setVisibility(View.VISIBLE);
            // A visible splash hides itself after the delay unless a login path calls
            // LaunchScreen_HideItNow sooner.
            LaunchScreen_HideItDelayed();
        }catch (Exception ex){
            LogEx.e("LaunchScreen_ShowItNow", "从数据库读取启动图片出现未知异常", ex);
        }
    }
    @Override
    public void afterTextChanged(Editable text) {
        // While location is mandatory and no valid fix exists, the button keeps the state set by
        // beginGetCurrentLocation; otherwise it is enabled only when both fields have text.
        if(CM01_LesseeCM.isMustTakeLocationBeforeLogin()
                && (mCurrentLocation == null || mCurrentLocation.getLongitude() == 0 || mCurrentLocation.getLatitude() == 0)){
            return;
        }
        getView(R.id.btnLogin).setEnabled(isLoginEnabled());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * 开始获取当前位置
     */
    private void beginGetCurrentLocation() {
        // With mandatory location the button is relabelled and disabled during collection, even
        // when a request is already running.
        if(CM01_LesseeCM.isMustTakeLocationBeforeLogin()){
            changeLoginButtonState(getString(R.string.info_collect_gps), false);
        }
        // Only one request runs at a time; the running request's callback will restore the button.
        if (mBaiduLocation != null) {
            return;
        }
        // With GPS off a toast is shown and the button is re-enabled, so the user can tap login
        // again after turning GPS on.
        if (!LocationUtils.checkIfOpenGPS(this)) {
            ToastEx.show(net.fentalio.framework.R.string.info_NeedOpenGPS);
            changeLoginButtonState(getString(R.string.label_login), true);
            return;
        }
        mBaiduLocation = new BaiduLocation(mContext);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(true);
        mBaiduLocation.setIsNeedAddress(true);
        // The callback stores whatever location arrives, whatever the errorCode. Validity
        // (non-null, non-zero coordinates) is checked later by checkLcationIsAvaliable.
        mBaiduLocation.beginGetLocation(new GPSConfigEntity.DAO(this).getGPSConfig().getBasePrecision(), (errorCode, location) -> {
            // The helper is closed and cleared first, so a later beginGetCurrentLocation can start
            // a new request.
            BaiduLocation.closeSilently(mBaiduLocation);
            mBaiduLocation = null;
            mCurrentLocation = location;
            if(CM01_LesseeCM.isMustTakeLocationBeforeLogin()){
                changeLoginButtonState(getString(R.string.label_login), true);
            }
            // Auto-login after a fix needs three things: no pending old-data migration, a saved
            // password, and no earlier startLogin call in this activity.
            if (SQLiteOldDataManager.isNoNeedToRun() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(VSfaConfig.getLastUserPassword())) {
                if(!isAlreadyInvokeStartLogin) {
                    startLogin("onReceivedValidLocation");
                }
            }
        });
    }

    /**
     * Does nothing when the login button is not in the current layout.
     */
    private void changeLoginButtonState(String text, boolean enable){
        if (getView(R.id.btnLogin) == null) {
            return;
        }
        getTextView(R.id.btnLogin).setText(text);
        getView(R.id.btnLogin).setEnabled(enable);
    }

    /**
     * 检查是否获取到坐标
     *
     * @return 是否获取到
     */
    private boolean checkLcationIsAvaliable() {
        // Returns false with a toast when GPS is off, or when the fix is missing or has a zero
        // coordinate; startLogin then requests a new location.
        if (!LocationUtils.checkIfOpenGPS(this)) {
            ToastEx.show(net.fentalio.framework.R.string.info_NeedOpenGPS);
            return false;
        }
        if (mCurrentLocation == null || mCurrentLocation.getLongitude() == 0 || mCurrentLocation.getLatitude() == 0) {
            ToastEx.show(net.fentalio.framework.R.string.info_CollecttedNoGps);
            return false;
        }
        return true;
    }

    /**
     * 控件监听事件的初始化,及部分控件的样式设定
     */
    private void initView() {
        setContentView(R.layout.login);

        initView_QuickSwitchTestAccountButton();

        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(VSfaConfig.getCompanyName())) {
            getTextView(R.id.txvCompanyName).setText(VSfaConfig.getCompanyName());
        }

        //登录验证信息设置初始值
        getTextView(R.id.edtUserName).setText(VSfaConfig.getLastUserName());
        getTextView(R.id.edtUserName).addTextChangedListener(this);
        // When the user-name field loses focus with a name different from the saved one, the
        // password is cleared. This way the restored password is never submitted with another
        // account name.
        getTextView(R.id.edtUserName).setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus == false && !VSfaConfig.getLastUserName().equals(getTextView(R.id.edtUserName).getText().toString().trim())) {
                getTextView(R.id.edtPSW).setText("");
            }
        });
        getTextView(R.id.edtPSW).addTextChangedListener(this);
        getTextView(R.id.edtPSW).setOnKeyListener(this);
        // The saved password is the hash stored by loginSuccessed; it passes through
        // isEnableStrongPswMode_isNeedReInputPsw, whose return value becomes the field text.
        getTextView(R.id.edtPSW).setText(CM01_LesseeCM.isEnableStrongPswMode_isNeedReInputPsw(VSfaConfig.getLastUserPassword()));
        //忘记密码
        initView_ResetPassword(false);
        //登录
        getView(R.id.btnLogin).setOnClickListener(v -> startLogin("btnLogin"));
        //服务器设置
        findViewById(R.id.txvSetting).setOnClickListener(v -> startActivityForResult(new Intent(LoginActivity.this, ServerSettingActivity.class), 1));
        //注册
        findViewById(R.id.txvRegister).setOnClickListener(v -> startActivity(new Intent(LoginActivity.this, RegisterActivity.class)));

        initView_ShareDownloadLink();

        //电话号码设置
        TextView tv_companyPhone = (TextView) findViewById(R.id.tv_companyPhone);
        tv_companyPhone.setText(CM01_LesseeCM.getServiceHotLineDisplayText());
        tv_companyPhone.setOnClickListener(v -> CM01_LesseeCM.getServiceHotLine_makeDialNow(mContext));
        //显示版本
        getTextView(R.id.txvVersion).setText(String.format("%s\n%s",getString(R.string.app_icp_number),Utils.getVersionName(LoginActivity.this)));
        // Tapping the version text opens a fixed web page through a system ACTION_VIEW intent.
        getTextView(R.id.txvVersion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent2 = new Intent();
                intent2.setAction("android.intent.action.VIEW");
                Uri content_url =Uri.parse("https://beian.miit.gov.cn");
                intent2.setData(content_url);
                startActivity(intent2);
            }
        });
    }

    private void initView_QuickSwitchTestAccountButton(){
    }

    /**
     * Lets the user pick a DebugInfo entry. The choice overwrites the server address, port,
     * company code, company name and saved credentials, then calls
     * Cleaner.resetAllAndRestartWholeApp.
     */
    private  void showDebugUserNameSwitcher(View v){
        MessageUtils.showSingleChoiceListDialog(mContext, TextUtils.getString(R.string.h1157), DebugInfo.getDebugInfoList(), null
                , info -> String.format("%s - %s - %s", info.CompanyCode,  info.UserName, info.CompanyName)
                , (o1,o2)->o1.toString().equals(o2.toString())
                , info -> {
                    if(info == null){return;}
                    DebugInfo.setSelectedDebugInfo(info);
                    // Clearing the scheme makes doInBackground either take the default scheme or
                    // probe https again for the new host.
                    VSfaConfig.getServerConfig().setScheme(null);
                    VSfaConfig.getServerConfig().setServerHostIP(info.ServerIp);
                    VSfaConfig.getServerConfig().setServerHostPort(info.ServerPort);
                    VSfaConfig.getServerConfig().setCompanyCode(info.CompanyCode);
                    VSfaConfig.setCompanyName(info.CompanyName);
                    VSfaConfig.setLastUserName(info.UserName);
                    VSfaConfig.setLastUserPassword(info.UserPsw);
                    Cleaner.resetAllAndRestartWholeApp(mContext, "Login.DebugUserNameSwitcher");
                });
    }

    /**
     * Shows the forget-password link when either the passed server flag or the tenant setting
     * allows it. Startup passes false; a wrong-password response passes the server's
     * isEnabledResetPassword.
     */
    private void initView_ResetPassword(boolean isEnabledResetPassword){
        if (isEnabledResetPassword || CM01_LesseeCM.isEnableResetPassword()) {
            getView(R.id.txvForgetPassword).setVisibility(View.VISIBLE);
            getView(R.id.txvForgetPassword).setOnClickListener(v -> {
                // Without a company code the user is sent to server settings; without a user name
                // a toast asks for one. Only when both exist does the reset page open.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getServerConfig().getCompanyCode().trim())) {
                    ToastEx.show(R.string.info_ServicesCode);
                    startActivity(new Intent(mContext, ServerSettingActivity.class));
                    return;
                }
                if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtUserName).getText())) {
                    ToastEx.show(TextUtils.getString(R.string.p1220));
                    return;
                }
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("是否启用H5容器模式", true);
                // The trimmed company code and account name are URL-encoded and appended as
                // DomainCode and AccountName query parameters to the reset URL.
                intent.putExtra("url", String.format("%s?DomainCode=%s&AccountName=%s"
                        , VSfaConfig.getServerConfig().getResetPasswordURL()
                        , Uri.encode(VSfaConfig.getServerConfig().getCompanyCode().trim())
                        , Uri.encode(getTextView(R.id.edtUserName).getText().toString().trim())));
                startActivity(intent);
            });
        }else{
            getView(R.id.txvForgetPassword).setVisibility(View.GONE);
        }
    }

    private void initView_ShareDownloadLink(){
        // The share button stays as the layout defines it unless a download guide URL is
        // configured.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(DebugInfo.APK_DOWNLOAD_GUIDE_PAGE_QRCODE_URL)) {
            getView(R.id.btnShare).setVisibility(View.VISIBLE);
            getView(R.id.btnShare).setOnClickListener(v -> Utils.openBySystemBrowserApp(DebugInfo.APK_DOWNLOAD_GUIDE_PAGE_QRCODE_URL));
        }
    }

    /**
     * 是否可以登录,即帐号密码是否都已输入
     *
     * @return true:可以登录
     */
    private boolean isLoginEnabled() {
        // Both fields must contain non-whitespace text; the password's length and format are not
        // checked here.
        return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getTextView(R.id.edtUserName).getText())
                && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getTextView(R.id.edtPSW).getText());
    }

    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        super.onActivityResultNow(requestCode, resultCode, data);
        // Only RESULT_OK from server settings refreshes the display; a blank company name keeps
        // the previous text, while the logo is always reloaded.
        if(RESULT_OK != resultCode) {return;}
        //刷新域名和Logo
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(VSfaConfig.getCompanyName())) {
            getTextView(R.id.txvCompanyName).setText(VSfaConfig.getCompanyName());
        }
        ImageUtils.setImageViewBitmap(getImageView(R.id.imgLogo), VSfaConfig.getServerConfig().getCompanyLogoPath());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        VSfaPushManager.unregisterAllOnNeedOpenMenuReceiver();
        //noinspection unused
        String money = TextUtils.getString(R.string.info_today_visit_rate, NumberUtils.getPrice(20.0));
        VSfaPushManager.bind(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.WHITE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        getWindow().setBackgroundDrawableResource(R.color.windows_bg_color);
        super.onCreate(savedInstanceState);
        initView();
        LaunchScreen_ShowItNow();
        // Auto-login at startup needs three things: no pending old-data migration, location not
        // mandatory (otherwise the location callback triggers it), and a saved password.
        if (SQLiteOldDataManager.isNoNeedToRun()
                && (!CM01_LesseeCM.isMustTakeLocationBeforeLogin())
                && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(VSfaConfig.getLastUserPassword())) {
            startLogin("onCreate");
        }
        // With no company code (first install) the splash is hidden and server settings open for a
        // result, which onActivityResultNow then uses.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getServerConfig().getCompanyCode().trim())) {
            LaunchScreen_HideItNow();
            LogEx.i(TAG, "首次登录需要先设置公司代码");
            //第一次安装时需要设置域名
            startActivityForResult(new Intent(LoginActivity.this, ServerSettingActivity.class), 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SyncFullService.startFullSyncWithDialogWhenOnDestroy();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-up of Enter in the password field submits; returning true consumes that
        // event.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (v.getId() == R.id.edtPSW && keyCode == KeyEvent.KEYCODE_ENTER) {
                startLogin("onKey=Enter");
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    protected void onPause() {
        // Flags a running request before closing it, so onResumeNow restarts the location fetch.
        if (mBaiduLocation != null) {
            isLocationFetchPaused = true;
        }
        BaiduLocation.closeSilently(mBaiduLocation);
        mBaiduLocation = null;
        super.onPause();
    }

    @Override
    protected void onResumeNow() {
        if (isLocationFetchPaused) {
            isLocationFetchPaused = false;
            beginGetCurrentLocation();
        }
        // After the decor view has a size, SQLiteOldDataManager.RunIt runs; its callback logs in
        // only when a saved password exists.
        ViewUtils.runOnSizeReady(getWindow().getDecorView(), () -> {
            SQLiteOldDataManager.RunIt(mContext, () -> {
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(VSfaConfig.getLastUserPassword())) {
                    startLogin("SQLiteOldDataManager");
                }
            });
            return true;
        });
    }

    @Override
    protected void onWindowFirstShowed() {
        super.onWindowFirstShowed();
        // The logo is loaded when the window first shows; onActivityResultNow reloads it after the
        // server settings change.
        ImageUtils.setImageViewBitmap(getImageView(R.id.imgLogo), VSfaConfig.getServerConfig().getCompanyLogoPath());
    }

    @Override
    protected void checkLoginSessionIsTimeOut() {
        //登录界面不检查登录会话是否超时
    }

    /**
     * 异步进行防作弊检查,并在结束时启动主界面
     */
    private void startAntiCheckAsync(){
        // When the environment check completes, startMainManagerActivityNow opens the main screen
        // or the password change screen.
        UnsafeEnvChecker.checkSafeEnvironment(this, this::startMainManagerActivityNow);
    }

    /**
     * 需要时执行全量同步,否则直接进入欢迎界面
     *
     * @param context Context
     */
    private void startFullSync(final Context context) {
        // An invalidated local cache resets and restarts the app instead of syncing.
        if(VSfaConfig.getLastLoginEntity() != null && VSfaConfig.getLastLoginEntity().isLocalCacheInvalid()){
            Cleaner.resetAllAndRestartWholeApp(this, "Login");
            return;
        }
        BaiduLocation.closeSilently(mBaiduLocation);
        // SyncTaskManager takes its request identity and URLs from the saved login entity, so
        // loginSuccessed must have stored the entity before this call.
        SyncTaskManager.init(this, startFullSync_getCommonRequest(), startFullSync_getDataSyncConfig());
        // Both sync variants end in startFullSync_onTaskFinished. When no full sync is needed, the
        // precache starts and the splash screen opens directly.
        if (VSfaConfig.isNeedStartFullSync()) {
            if(SyncTableGroupManager.isEnabled()) {
                SyncTableGroupManager.startSyncWithDialog(context, "基础", this::startFullSync_onTaskFinished);
            }else {
                SyncFullService.startFullSyncWithDialog(context, this::startFullSync_onTaskFinished);
            }
        } else {
            LogEx.i(TAG, "startFullSync=NoNeed");
            PreCachedHelper.startAsync(mContext);
            startSplashScreen();
        }
    }

    /**
     * Every sync request carries the identity from the last login entity. The schema version is
     * the MAIN server's current sync schema version, and the platform is the phone model.
     */
    private SyncRequest startFullSync_getCommonRequest() {
        SyncRequest commonRequestParam = new SyncRequest();
        commonRequestParam.setDomainID(VSfaConfig.getLastLoginEntity().getDomainID());
        commonRequestParam.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        commonRequestParam.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        commonRequestParam.setToken(VSfaConfig.getLastLoginEntity().getToken());
        commonRequestParam.setAppVersion(TextUtils.valueOfNoNull(Utils.getVersionCode(VSfaApplication.getInstance())));
        commonRequestParam.setSchemaVersion(String.valueOf(DualServerManager.getCurrentSyncSchemaVersion(VSfaApplication.getInstance(), "MAIN")));
        commonRequestParam.setPlatform(Utils.getPhoneModel());

        return commonRequestParam;
    }

    private DataSyncConfigInfo startFullSync_getDataSyncConfig(){
        DataSyncConfigInfo syncConfig = new DataSyncConfigInfo();
        syncConfig.setDataSyncUrl(VSfaConfig.getLastLoginEntity().getSyncURL());
        syncConfig.setToken(VSfaConfig.getLastLoginEntity().getToken());
        syncConfig.setIsEnabledDualServerMode(VSfaConfig.getLastLoginEntity().isEnabledDualServerMode());
        syncConfig.setDataSyncUrl2(VSfaConfig.getLastLoginEntity().getSyncURL2());
        syncConfig.setDomainID2(VSfaConfig.getLastLoginEntity().getDomainID2());
        syncConfig.setToken2(VSfaConfig.getLastLoginEntity().getToken2());
        String uploadImageUrl = VSfaConfig.getLastLoginEntity().getSyncURL();
        // The upload URL replaces the last path segment of the sync URL, e.g. "a/b/Sync.ashx"
        // becomes "a/b/FileUploadHandler.ashx". With no slash, lastIndexOf gives -1 and the result
        // is just "FileUploadHandler.ashx".
        syncConfig.setUploadImageUrl(uploadImageUrl.substring(0, uploadImageUrl.lastIndexOf("/") + 1) + "FileUploadHandler.ashx");
        syncConfig.setApiUrl(VSfaConfig.getLastLoginEntity().getApiUrl());
        syncConfig.setLocaStorageEnvironmentPath(VSfaConfig.getImageSDFolderPath());

        return syncConfig;
    }

    /**
     * Called after a sync attempt whether it succeeded or not. Precache, the daily flag and the
     * splash hide run in both cases, but on failure nothing further starts and the login screen
     * stays open.
     */
    private void startFullSync_onTaskFinished(boolean isSuccess){
        PreCachedHelper.startAsync(mContext);
        YunXueTangManager.NeedShowToday=true;
        LaunchScreen_HideItNow();
        if(isSuccess) {
            if(SyncTableGroupManager.isEnabled()) {
                SyncTableGroupManager.startDownloadOtherValidGroupInBG(getApplicationContext());
            }
            // For the role checked by isCurrentRoleWasCheXiaoYuan, a delivery download dialog runs
            // first; both its failure and success continue to the region download.
            if (MenuPermissionConfig.isCurrentRoleWasCheXiaoYuan()) {
                new DownDeliveryDialog(mContext, new DownDeliveryDialog.OnDownloadListener() {

                    @Override
                    public void onDownloadFaild() {
                        startDownloadStateRegionOnline();
                    }

                    @Override
                    public void onDownloadSuccess() {
                        startDownloadStateRegionOnline();
                    }
                }).show();
            } else {
                startDownloadStateRegionOnline();
            }
        }
    }

    private void startDownloadStateRegionOnline(){
        // The region download runs only with the tenant setting on and table-group sync off. It
        // uses level-2 region IDs from the DB and the current location; success and failure both
        // go on to the splash screen.
        if(CM01_LesseeCM.isEnableDownloadLevel4StateRegion() && !SyncTableGroupManager.isEnabled()) {
            List<String> stateRegionIds = StateRegionTreeEntityV2.getStateRegionLevel2IdsFromDbAndLocation(mCurrentLocation);
            StateRegionTreeEntityV2.downloadStateRegionOnline(mActivity, stateRegionIds, isSuccess -> {
                if(isSuccess){
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1155));
                }else {
                    ToastEx.show(TextUtils.getString(R.string.p1157))    ;
                }
                startSplashScreen();
            });
        }else{
            startSplashScreen();
        }
    }

    /**
     * Every call first marks that a login was started. Unless it came from ThrottleHelper, it
     * re-queues itself under the key TAG/startLogin with a 1000 ms window and returns. Only the
     * re-queued call, with fromWhere "ThrottleHelper", runs the checks below, so rapid triggers
     * collapse into fewer real attempts.
     */
    private void startLogin(String fromWhere) {
        isAlreadyInvokeStartLogin = true;
        LogEx.i(TAG, "startLogin", "from=", fromWhere);
        if (!"ThrottleHelper".equals(fromWhere)) {
            ThrottleHelper.invoke(TAG, "startLogin", 1000/*去抖动间隔时间,单位毫秒*/, () -> startLogin("ThrottleHelper"));
            return;
        }
        // Checks run in this order: company code, both fields filled, then the location fix when
        // mandatory. The first failure stops the login; a missing fix starts a new location
        // request through the permission prompt.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getServerConfig().getCompanyCode().trim())) {
            LaunchScreen_HideItNow();
            ToastEx.show(R.string.info_ServicesCode);
            LogEx.i(TAG, "startLogin", getString(R.string.info_ServicesCode));
            startActivityForResult(new Intent(LoginActivity.this, ServerSettingActivity.class), 1);
        } else if (!isLoginEnabled()) {
            LaunchScreen_HideItNow();
            ToastEx.show(R.string.info_accountOrPasswordIsEmpty);
        } else if (CM01_LesseeCM.isMustTakeLocationBeforeLogin() && !checkLcationIsAvaliable()) {
            //如果没有获取到，则启用获取
            tryGetCurrentLocation();
        } else {
            // On devices below API 26, with the main-server flag CheckMinApiSmallThan26 on
            // (default true), a warning box appears; login continues only from its button.
            if (CM01_LesseeCM.getBoolOnlyFromMainServer("CheckMinApiSmallThan26", true)
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                MessageUtils.showOkMessageBox(this,
                        String.format(TextUtils.getString(R.string.z1128), Build.VERSION.SDK_INT),
                        "未来的新版本将不再提供支持!\n" +
                                "未来的新版本将不再提供支持!\n" +
                                "未来的新版本将不再提供支持!\n" +
                                "\n" +
                                "届时您需使用新手机系统才能继续使用!",
                        new OnNoRepeatDialogClickListener() {
                            @Override
                            protected void onClickEx(DialogInterface dialog, int which) {
                                LogEx.i(TAG, "UserName", getTextView(R.id.edtUserName).getText());
                                startLoginOnline();
                            }
                        });
            } else {
                LogEx.i(TAG, "UserName", getTextView(R.id.edtUserName).getText());
                startLoginOnline();
            }
        }
    }
    /**
     * 检查网络后在线登录;
     * 输入的帐号与上次登录的帐号不同时,先询问是否删除上一用户的数据
     */
    private void startLoginOnline() {
        // No network stops here and hides the splash. A blank saved user name means a first login.
        // The same name runs the consistency check before logging in. A different name asks
        // whether to wipe the previous user's data.
        if (!NetUtils.checkNetworkIsAvailable(this)) {
            LogEx.i(TAG, "LoginOnline", getString(net.fentalio.framework.R.string.info_NoConnect));
            ToastEx.makeTextAndShowLong(net.fentalio.framework.R.string.info_NoConnect);
            LaunchScreen_HideItNow();
            return;
        } else  if (TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getLastUserName())) {
            startLoginOnline_JustDoAnTry();
        } else if (VSfaConfig.getLastUserName().equals(getTextView(R.id.edtUserName).getText().toString())) {
            this.startLoginOnline_FixItWhenHadError();
            startLoginOnline_JustDoAnTry();
        } else {//使用不同的帐号登陆
            LaunchScreen_HideItNow();
            Runnable noChangeUserAction = () -> {
                // 重置启动全量初始化的日期,并恢复为上次登录的帐号
                VSfaConfig.setLastFullInitSyncDate(0);
                getTextView(R.id.edtUserName).setText(VSfaConfig.getLastUserName());
                getTextView(R.id.edtPSW).setText(null);
                getTextView(R.id.edtPSW).requestFocus();
            };
            // Pending unuploaded tasks trigger a stronger warning. In both dialogs, continuing
            // saves the new user name before Cleaner.resetAllAndRestartWholeApp runs.
            if(VSfaConfig.hasUnUploadedTask()) {
                MessageUtils.showQuestionMessageBox(this,
                        R.string.info_IsSure2DeleteOtherUsersUnuploadedData, R.string.answer_no, new OnNoRepeatDialogClickListener() {
                            @Override
                            protected void onClickEx(DialogInterface dialog, int which) {
                                noChangeUserAction.run();
                                ToastEx.showLong(R.string.info_IsSure2DeleteOtherUsersUnuploadedDataTip);
                            }
                        }, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                            @Override
                            protected void onClickEx(DialogInterface dialog, int which) {
                                VSfaConfig.setLastUserName(getTextView(R.id.edtUserName).getText().toString().trim());
                                Cleaner.resetAllAndRestartWholeApp(mContext, "Login.DiffUser.ForceDeleteUnUploadData");
                            }
                        });
                return;
            }
            MessageUtils.showQuestionMessageBox(this,
                    getString(R.string.info_IsSure2DeleteOtherUsersData), "算了", new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            noChangeUserAction.run();
                        }
                    }, "继续切换", new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            VSfaConfig.setLastUserName(getTextView(R.id.edtUserName).getText().toString().trim());
                            Cleaner.resetAllAndRestartWholeApp(mContext, "Login.DiffUser.ForceDeleteData");
                        }
                    });
        }
    }

    /**
     * 检测数据库中的帐号数据是否与最后一次登录的帐号一致,
     * 没有数据或不一致时,重置本地数据(需要时)并将最后一次全量同步日期清空.
     */
    private void startLoginOnline_FixItWhenHadError(){
        final String lastUsedNameFormDB = DBHelper.getString("SELECT AccountName FROM MS01_Account LIMIT 1");
        // An empty MS01_Account means the data must come from a full initial sync. When
        // isNeedFixDbUnknownRecreate is set, the app data is also reset first, and reset errors
        // are only logged.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(lastUsedNameFormDB)){
            if (VSfaApplication.isNeedFixDbUnknownRecreate()) {
                try {
                    LogEx.w(getClass().getSimpleName(), "NeedFixDbUnknownRecreate!!"
                            , "getLastUserName=", VSfaConfig.getLastUserName()
                            , "db.lastName=",lastUsedNameFormDB
                    );
                    Cleaner.resetAndInitApp(mContext);
                    VSfaConfig.setLastFullInitSyncDate(0);
                }catch (Exception ex){
                    LogEx.e(getClass().getSimpleName(),"NeedFixDbUnknownRecreate!!", "出现未知异常", ex);
                    //不抛出异常,是为了不阻碍接下来的逻辑
                }
            }else {
                LogEx.w(getClass().getSimpleName(), "检测到MS01_Account里没有数据,所有需要初始化同步才能拿到全部数据."
                        , "getLastUserName=", VSfaConfig.getLastUserName()
                        , "db.lastName=",lastUsedNameFormDB
                );
                VSfaConfig.setLastFullInitSyncDate(0);
            }
        }else {
            // Local data is kept only when the saved name matches the DB name case-insensitively
            // and the table holds at most one account. Example: saved "Tom", DB "tom", one row
            // returns unchanged; two rows trigger the reset. A -1 in the log means the names
            // differed, so no count was taken.
            int accountCount = -1;
            if (VSfaConfig.getLastUserName().equalsIgnoreCase(lastUsedNameFormDB)) {
                accountCount = Utils.obj2int(DBHelper.getString("SELECT Count(AccountName) FROM MS01_Account"), 0);
                if (accountCount <= 1) {
                    return;
                }
            }
            try {
                LogEx.w(getClass().getSimpleName(), "触发了换帐号已经出错的情况下的修正逻辑"
                        , "getLastUserName=", VSfaConfig.getLastUserName()
                        , "db.lastName=",lastUsedNameFormDB
                        , "accountCount=",accountCount
                );
                Cleaner.resetAndInitApp(mContext);
                VSfaConfig.setLastFullInitSyncDate(0);
            }catch (Exception ex){
                LogEx.e(getClass().getSimpleName(),"当换帐号已经出错的情况下的修正逻辑", "出现未知异常", ex);
                //不抛出异常,是为了不阻碍接下来的逻辑
            }
        }
    }

    /**
     * The notification permission is requested once, then phone-state and storage permissions with
     * a rationale; the login task starts from that final callback.
     */
    private void startLoginOnline_JustDoAnTry(){
        PermissionUtils.tryRequestOnceNotificationsPermissions(this, () ->
                PermissionUtils.showResonTipsThenRequestPermissions(this, () -> {
                    new LoginAsyncTask(this).execute();
                }, "android.permission.READ_PHONE_STATE",
                        "android.permission.READ_EXTERNAL_STORAGE"
                ));
    }

    /**
     * A password that breaks the strong-password rule opens the change-password screen instead.
     * Otherwise the main screen starts and this activity finishes.
     */
    private void startMainManagerActivityNow(){
        if(CM01_LesseeCM.isEnableStrongPswMode_isInvalid(getTextView(R.id.edtPSW).getText().toString().trim())){
            ChangePasswordActivity.start(getTextView(R.id.edtUserName).getText().toString().trim());
        }else {
            showWaitingView(R.string.info_opening);
            ToastEx.show(getString(R.string.info_loginSuccessful));
            startActivity(new Intent(mActivity, MainManagerActivity.class));
            finish();
        }
    }

    private void startSplashScreen(){
        // When the splash screen returns, whatever its result, the environment check starts.
        SplashScreenActivity.start(LoginActivity.this, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, Intent data) {
                startAntiCheckAsync();
            }
        });
    }

    private void tryGetCurrentLocation(){
        PermissionUtils.showResonTipsThenRequestPermissions(this, this::beginGetCurrentLocation
                , "android.permission.ACCESS_COARSE_LOCATION"
                , "android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * Runs one login request. onPreExecute shows a progress dialog; doInBackground builds and
     * posts the request and maps the status code, sending UI work through publishProgress with 1
     * to 4 values. onPostExecute reads the Boolean result: null means the account is disabled,
     * true means continue to sync, and false means stay on the login screen or open the H5
     * container.
     */
    public final class LoginAsyncTask extends ParallelAsyncTask<Void, CharSequence, Boolean> implements NetUtils.OnHandledKnownNetworkExceptionHanlder {
        /**
         * Server response, null until the post returns; onPostExecute checks it for null before
         * reading the status code.
         */
        @Nullable private LoginEntity returnObj;
        private RequestObj mRequestObj;
        private ProgressDialog mProgressDialog;
        /**
         * isForceUpgrade and downloadURL are written by showUpgradeBox in the background and read
         * by the upgrade dialog buttons on the main thread.
         */
        private boolean isForceUpgrade = false;
        private String downloadURL;
        private final Context mContext;

        public LoginAsyncTask(Context context) {
            this.mContext = context;
        }
        /**
         * Checks only for blank text and java.net.URI syntax; it does not check reachability or
         * the scheme.
         */
        private boolean checkUrlIsAvailable(String url) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(url)) {
                return false;
            }
            try {
                new URI(url);
            } catch (Exception e) {
                LogEx.e("下载更新Url格式有误,Url：" + url, e);
                return false;
            }
            return true;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            NetUtils.tryGetPublicIpInfoAsync();
            try {
                // Daily cleanup and cache expiry run before the network request, on this
                // background thread.
                Cleaner.whenOnDailyFirstTimeOpen(mContext); //每天都需要清理的东西
                Cleaner.deleteExpiredAndUploadedImage();
                Cleaner.deleteExpiredMessageDownloadRecords();
                AI_OCR_StateManager.cleanExpiredCache();
                //服务器地址和端口与默认的一致时,直接使用默认的scheme;
                //否则在还没有scheme时,先检测是否支持https
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(VSfaConfig.getServerConfig().getDefaultServerScheme())
                        && VSfaConfig.getServerConfig().getDefaultServerHostIP().equals(VSfaConfig.getServerConfig().getServerHostIP())
                        && VSfaConfig.getServerConfig().getDefaultServerHostPort() == VSfaConfig.getServerConfig().getServerHostPort()){
                    // When the server matches the default host and port and a default scheme
                    // exists, that scheme is used. Otherwise a missing scheme is probed with the
                    // https login URL. A null probe result leaves the scheme unset, so the next
                    // login probes again.
                    VSfaConfig.getServerConfig().setScheme(VSfaConfig.getServerConfig().getDefaultServerScheme());
                }else if (TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getServerConfig().getScheme(null))) {
                    Boolean isHttps = ServerConfig.isHTTPS(VSfaConfig.getServerConfig().getLoginConnectURL("https"
                            , VSfaConfig.getServerConfig().getServerHostIP(), String.valueOf(VSfaConfig.getServerConfig().getServerHostPort())).toString());
                    if(isHttps != null && isHttps) {
                        VSfaConfig.getServerConfig().setScheme("https");
                    }else if(isHttps != null) {
                        VSfaConfig.getServerConfig().setScheme("http");
                    }
                }
                String serviceUrl = VSfaConfig.getServerConfig().getLoginConnectURL().toString();
                mRequestObj = new RequestObj();
                mRequestObj.DomainCode = VSfaConfig.getServerConfig().getCompanyCode().trim();
                mRequestObj.AccountName = getTextView(R.id.edtUserName).getText().toString().trim();
                mRequestObj.Password = getTextView(R.id.edtPSW).getText().toString().trim();
                //不是32位的密码视为原始密码,需要先进行MD5
                if(mRequestObj.Password.length() != 32) {
                    // A 32-character input, such as the saved hash restored into the field, is
                    // sent unchanged; anything else, e.g. "abc123", is MD5-hashed. loginSuccessed
                    // saves this hash as the last password, not the typed text.
                    mRequestObj.Password = Utils.computeMd5(mRequestObj.Password);
                }
                // Without a fix, the coordinates, accuracy and address stay null in the request.
                if (mCurrentLocation != null) {
                    mRequestObj.LNG = TextUtils.valueOfNoNull(mCurrentLocation.getLongitude());
                    mRequestObj.LAT = TextUtils.valueOfNoNull(mCurrentLocation.getLatitude());
                    mRequestObj.Accuracy = String.valueOf(mCurrentLocation.getAccuracy());
                    mRequestObj.Location = mCurrentLocation.getAddress();
                }
                mRequestObj.Timestamp = String.valueOf(InnerClock.getCurrentTimeMillis());
                mRequestObj.initAppAndSystemInfo(mContext);
                // With BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao set, the URL gets no ?t=
                // timestamp and a plain JSON post is used. Otherwise the timestamp is appended and
                // ZstdHelper sends the request.
                boolean isHadServerConfigButNoRequestParam = BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao;
                if(!isHadServerConfigButNoRequestParam) {
                    serviceUrl += "?t=" + mRequestObj.Timestamp;
                }
                //返回的结果
                if(isHadServerConfigButNoRequestParam) {
                    returnObj = NetUtils.postWithObjByJson(serviceUrl, mRequestObj, LoginEntity.class, false);
                }else{
                    returnObj = ZstdHelper.postWithObjByJson4Login(serviceUrl, mRequestObj, LoginEntity.class, false);
                }
                LogEx.i(TAG, "LoginOnline-StatusCode", returnObj == null ? null : returnObj.getStatusCode());
                // The server time updates the inner clock, and the daily cleanup runs again
                // against that corrected time.
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(returnObj.getServerDateTime())) {
                    VSfaInnerClock.setCurrentDateTime(returnObj.getServerDateTime());
                    Cleaner.whenOnDailyFirstTimeOpen(mContext);
                }
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(returnObj.getPushMessageJson())) {
                    VSfaPushManager.whenOnReceiveCommand(TAG, returnObj.getPushMessageJson());
                }
                //返回状态按返回的码进行分类处理
                if(returnObj.getStatusCode() != 0){
                    // Any non-zero status schedules the delayed splash hide. Cases that break fall
                    // through to the final return false, and AccountUnenabled returns null.
                    LaunchScreen_HideItDelayed();
                }
                switch (returnObj.getStatusCode()) {
                    case LoginStatusCode.AllOk:
                        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(returnObj.getMessage())) {
                            ToastEx.makeTextAndShowShort(returnObj.getMessage());
                        }
                        // A failed loginSuccessed, e.g. a typed password that breaks the
                        // strong-password rule, ends here with false.
                        if (!loginSuccessed()) {
                            return false;
                        }
                        //有H5ModeUrl时,由onPostExecute启动H5容器模式
                        return TextUtils.isEmptyOrOnlyWhiteSpace(returnObj.getH5ModeUrl());
                    case LoginStatusCode.DomainCodeError:
                        showToast(TextUtils.getString(R.string.info_DomainCodeError));
                        break;
                    case LoginStatusCode.AccountNameOrPswError:
                        showToast(returnObj.getMessage());
                        // Updates the reset-password link on the UI thread using the server's
                        // isEnabledResetPassword flag.
                        runOnUiThread(()->initView_ResetPassword(returnObj.isEnabledResetPassword()));
                        break;
                    case LoginStatusCode.Locked:
                        showToast(TextUtils.getString(R.string.info_Locked));
                        break;
                    case LoginStatusCode.PhoneVerificationFailed:
                        showToast(TextUtils.getString(R.string.info_PhoneVerificationFailed));
                        break;
                    case LoginStatusCode.SIMVerificationFailed:
                        showToast(TextUtils.getString(R.string.info_SIMVerificationFailed));
                        break;
                    case LoginStatusCode.OptionalUpgrade:
                        // An optional upgrade saves the login first and then offers the dialog.
                        // The task itself returns false; the dialog's later button continues by
                        // calling onPostExecute(true).
                        if (!loginSuccessed()){return false;}
                        showUpgradeBox(returnObj.getAppVersionName(),returnObj.getMessage(),returnObj.downloadURL, false);
                        break;
                    case LoginStatusCode.ForceUpgrade:
                        // A forced upgrade skips loginSuccessed, and its later button only shows a
                        // toast, so login cannot continue.
                        showUpgradeBox(returnObj.getAppVersionName(),returnObj.getMessage(),returnObj.downloadURL, true);
                        break;
                    case LoginStatusCode.ServerError:
                        LaunchScreen_HideItDelayed();
                        showMessageBox(TextUtils.getString(R.string.info_LoginServerError), returnObj.getMessage());
                        break;
                    case LoginStatusCode.AccountUnenabled:
                        //删除所有数据,只保留服务器地址,端口和公司代码
                        {
                            // Host, port and company code are read before the preferences are
                            // cleared and written back afterwards. The null return makes
                            // onPostExecute show the disabled-account dialog.
                            String ServerHostIP = VSfaConfig.getServerConfig().getServerHostIP();
                            int ServerHostPort = VSfaConfig.getServerConfig().getServerHostPort();
                            String CompanyCode = VSfaConfig.getServerConfig().getCompanyCode();
                            Cleaner.deleteSdCardDataDir();  //删除SD卡中的数据
                            Cleaner.deletePackageFile(mContext);//删除APK升级包
                            VSfaConfig.clearSharedPreferences();//删除系统存储配置(ClearSp)
                            VSfaConfig.getServerConfig().setServerHostIP(ServerHostIP   );
                            VSfaConfig.getServerConfig().setCompanyCode(CompanyCode     );
                            VSfaConfig.getServerConfig().setServerHostPort(ServerHostPort);
                            LogEx.w(TAG, "AccountUnenabled.DeleteAllData");
                            return null;
                        }
                    case LoginStatusCode.ChangePassword:
                        ChangePasswordActivity.start(mRequestObj.AccountName);
                        break;
                    case LoginStatusCode.NotAPPAccount:
                        showToast(TextUtils.getString(R.string.info_NotAPPAccountError));
                        break;
                    case LoginStatusCode.DomainUnEnabled:
                        showToast(TextUtils.getString(R.string.info_DomainUnEnabled));
                        break;
                    case LoginStatusCode.IsSingleSignOn:
                        showMessageBox(null, returnObj.getMessage());
                        break;
                    case LoginStatusCode.PasswordExpiredError:
                        showMessageBox(null, returnObj.getMessage());
                        ChangePasswordActivity.start(mRequestObj.AccountName);
                        break;
                    case LoginStatusCode.OtherError:
                        showMessageBox(null, returnObj.getMessage());
                        break;
                    default://显示详细的提示消息
                        LaunchScreen_HideItDelayed();
                        showMessageBox(TextUtils.getString(R.string.info_LoginServerError)
                                , String.format(mContext.getString(R.string.info_ErrorCause), returnObj.getMessage()));
                        break;
                }
            }catch (IllegalStateException ex) {
                // An IllegalStateException is reported as no connection.
                onHandledKnownNetworkException(ex
                        , TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect)
                        , TextUtils.getString(net.fentalio.framework.R.string.info_NoConnectTip)
                );
            }catch (Exception ex) {
                // Other exceptions go to NetUtils.handleAllKnownException first; only unhandled
                // ones show the generic login error with the debug text.
                if (!NetUtils.handleAllKnownException(this, ex)) {
                    onHandledKnownNetworkException(ex
                            , TextUtils.getString(R.string.info_UnKnownLoginError)
                            , LogHelper.getDebugString(ex)
                    );
                }
            }

            // Reached by every case that breaks and after a handled exception.
            return false;
        }

        /**
         * Runs after a true result. It requires the saved entity to have account, person and
         * domain IDs and the local clock to agree with server time. Either failure shows a toast
         * or a warning dialog and returns false.
         */
        @MainThread
        private boolean isReallyLoginSuccess(){
            LoginEntity lastLoginEntity = VSfaConfig.getLastLoginEntity();
            if(lastLoginEntity == null
                    || TextUtils.isEmptyOrOnlyWhiteSpace(lastLoginEntity.accountID)
                    || TextUtils.isEmptyOrOnlyWhiteSpace(lastLoginEntity.personID)
                    || TextUtils.isEmptyOrOnlyWhiteSpace(lastLoginEntity.domainID)){
                LogEx.e("服务器返回的登录信息异常", returnObj);
                ToastEx.makeTextAndShowLong(R.string.info_loginFailed);
                return false;
            }
            if (VSfaInnerClock.isLocalDateTimeVsServerHadDiff()) {
                LogEx.i(TAG, "checkLoginSessionIsTimeOut: InnerClock.isInvalid=true");
                InnerClock.showLocalDateTimeVsServerIsDiffWarningDialog(mContext);
                return false;
            }
            return  true;
        }

        private boolean loginSuccessed() throws Exception {
            // A null response throws here, and doInBackground's generic exception handler reports
            // it.
            if (returnObj == null) {throw new RuntimeException("理论上不会出现returnObj == null");}
            String inputPSW = getTextView(R.id.edtPSW).getText().toString().trim();
            // The strong-password rule is checked before anything is saved, so a rejected password
            // leaves the previous login entity in place.
            if(CM01_LesseeCM.isEnableStrongPswMode_isInvalid(inputPSW)){
                ChangePasswordActivity.start(getTextView(R.id.edtUserName).getText().toString().trim());
                return false;
            }
            // In strong-password mode, a newly typed password (not a 32-character hash) has its
            // hash recorded as strong, unless it is already recorded.
            if(CM01_LesseeCM.isEnableStrongPswMode()) {
                if (inputPSW.length() != 32 //输入的不是已加密的密码
                        && !VSfaConfig.isStrongPsw(mRequestObj.Password)) {
                    VSfaConfig.setIsStrongPsw(mRequestObj.Password);
                }
            }
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(returnObj.getCompanyName())) {
                VSfaConfig.setCompanyName(returnObj.getCompanyName());
            }
            // The entity must be saved before the repair steps below, which read it through
            // VSfaConfig.getLastLoginEntity.
            VSfaConfig.setLastLoginEntity(returnObj);
            VSfaConfig.setLastUserName(mRequestObj.AccountName);
            VSfaConfig.setLastUserPassword(mRequestObj.Password);
            VSfaConfig.setLastLoginRequestInfo(mRequestObj);
            VSfaPushManager.rebind();
            loginSuccessed_fixOldOrgRs01Issue(returnObj.personID, returnObj.orgID);
            // Exceptions from the dual-server repair propagate out of loginSuccessed, so
            // doInBackground returns false after the credentials above are already saved.
            loginSuccessed_fixDualServerModeIssue();
            MorningMeetingAddActivity.fixUncaughtExceptionUnUploadedData(mContext);
            loginSuccessed_setWebViewCookies(returnObj);
            return true;
        }

        //本地人员的组织与接口返回的orgID不一致时,删除本地其他的人员组织关系数据,只保留和接口orgID一致的
        private void loginSuccessed_fixOldOrgRs01Issue(String personID, String orgID){
            try {
                // The person's local MAIN-server org from the query is compared case-insensitively
                // with the returned orgID. A blank or equal value leaves the data alone; otherwise
                // the person's MAIN rows for other orgs are soft-deleted.
                String serverType = DBHelper.getStringByArgs(R.string.sql_get_person_org_v201126, "MAIN", personID);
                if (TextUtils.isEmptyOrOnlyWhiteSpace(serverType)) {return;}
                if(serverType.equalsIgnoreCase(orgID)){return;}
                //不一致时,需要将本地的删除掉,只保留和接口orgID一致的最新有效数据
                int count = DBHelper.execSQLByArgs("update RS01_Person_Org\n" +
                        "set IsDelete = 1\n" +
                        "WHERE IsDelete = 0\n" +
                        "  AND f_server_type = ?1\n" +
                        "  AND PersonID = ?2\n" +
                        "  AND OrgID != ?3", "MAIN", personID, orgID);
                if (count > 0) {
                    LogEx.w(TAG, "不一致时,需要将本地的删除掉,只保留和接口orgID一致的最新有效数据=", count);
                }
            }catch (Exception ex){
                LogEx.e(TAG, "fixOldOrgRs01Issue", orgID, ex);
                //不抛出异常,是为了不阻碍接下来的逻辑
            }
        }

        private void loginSuccessed_setWebViewCookies(LoginEntity returnObj){
            try {
                // The cookie expires at the start of the next day by the inner clock: today's date
                // with no time, plus one day.
                Calendar c = InnerClock.getCurrentCalendarAndOnlyDate();
                c.add(Calendar.DAY_OF_YEAR,1);
                String cookieValue = String.format("Token=%s;Expires=%s;", returnObj.getToken(), DateTimeUtils.toGMTString(c));
                // Before API 21, CookieSyncManager must exist before CookieManager is used and is
                // synced at the end; from API 21 on, flush persists the cookies.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.createInstance(mContext);
                }
                CookieManager cm = CookieManager.getInstance();
                cm.setAcceptCookie(true);
                // The same token cookie is set for the main server URL and for each non-blank API
                // or web URL in the response.
                cm.setCookie(VSfaConfig.getServerConfig().getFullURLString(""), cookieValue);
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(returnObj.getApiUrl())) {
                    cm.setCookie(returnObj.getApiUrl(), cookieValue);
                }
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(returnObj.getWebUrl2())) {
                    cm.setCookie(returnObj.getWebUrl2(), cookieValue);
                }
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(returnObj.getApiUrl2())) {
                    cm.setCookie(returnObj.getApiUrl2(), cookieValue);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cm.flush();
                } else {
                    CookieSyncManager.getInstance().sync();
                }
            }catch (Exception ex) {
                LogEx.e(TAG, "setWebViewCookies", ex);
                //不抛出异常,是为了不阻碍接下来的逻辑
            }
        }

        /**
         * 显示简单的提示消息
         *
         * @param title   标题
         * @param message 消息
         */
        private void showMessageBox(CharSequence title, CharSequence message) {
            // Publishing two values makes onProgressUpdate show an OK message box.
            publishProgress(title, message);
        }

        /**
         * 显示简单的提示消息
         *
         * @param message 消息
         */
        private void showToast(CharSequence message) {
            // Publishing one value makes onProgressUpdate show a long toast.
            publishProgress(message);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is not cancelable, so it stays up until onPostExecute dismisses it.
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle(null);
            mProgressDialog.setMessage(mContext.getString(R.string.info_Logining));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(null);
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(CharSequence... values) {
            // The number of values selects the UI: 1 shows a toast, 2 a message box, and 3 or 4
            // the upgrade dialog, with forced versus optional taken from isForceUpgrade. Any other
            // count throws.
            if (values.length == 1) {
                ToastEx.showLong(values[0]);
            } else if (values.length == 2) {
                MessageUtils.showOkMessageBox(mContext, values[0], values[1]);
            } else if (values.length == 3 || values.length == 4) {
                //发现新版本的提示对话框
                AlertDialog builder = new AlertDialog.Builder(mContext)
                        .setTitle(values[0])
                        .setCancelable(false)
                        .setMessage(values[1])
                        .setNegativeButton(R.string.label_FoundNewVersionUpgradeLater, (dialog, which) -> {
                            if (isForceUpgrade) {
                                ToastEx.show(R.string.info_FoundNewVersionForceUpgradeLater);
                            } else {
                                // Upgrading later reuses onPostExecute(true), which goes on to
                                // isReallyLoginSuccess and the full sync.
                                onPostExecute(true);
                            }
                        })
                        .setPositiveButton(R.string.label_FoundNewVersionUpgradeNow, (dialog, which) -> {
                            if (checkUrlIsAvailable(TextUtils.valueOfNoNull(downloadURL))) {
                                DownloadUtils.showDownloadMothodSelectionDialog(mContext, downloadURL);
                            } else {
                                ToastEx.show(mContext.getString(R.string.info_ErrorDownloadUrl));
                            }
                        })
                        .create();
                MessageUtils.showDialogSafely(builder);
            } else {
                throw new RuntimeException(TAG + "onProgressUpdate.values传递了" + values.length + "个值！");
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                mProgressDialog.dismiss();
                // null shows the disabled-account dialog, and true plus the checks starts the
                // sync. Otherwise the splash is hidden, and an AllOk response with an H5 URL opens
                // the container.
                if (result == null) {
                    showDisableAlertDialog();
                } else if (result && isReallyLoginSuccess()) {
                    startFullSync(mContext);
                } else {
                    LaunchScreen_HideItNow();
                    if (null != returnObj && (returnObj.getStatusCode() == LoginStatusCode.AllOk) &&
                            TextUtils.isNotEmptyAndNotOnlyWhiteSpace(returnObj.getH5ModeUrl())) {
                        // A URL such as "H5;X" is split on ';' and its second part is passed to
                        // getHtml5MenuItem. When no menu item results, the older container intent
                        // below is used.
                        if(returnObj.getH5ModeUrl().startsWith("H5;")) {
                            //支持H5模拟生成原生菜单使用同一个H5界面
                            MenuConfig mc = new MenuConfig();
                            mc.setMenuUrl(returnObj.getH5ModeUrl());
                            mc.setMenuName("正在加载中");
                            MenuItem menuItem = MenuConfig4H5.getHtml5MenuItem(-1, mContext, mc, TextUtils.fastSplit(';', returnObj.getH5ModeUrl())[1]);
                            if(menuItem !=null) {
                                LogEx.i(TAG, "H5容器模式=" + "H5菜单兼容模式=",returnObj.getH5ModeUrl());
                                Intent intent = new Intent(mContext, WebActivity.class);
                                intent.putExtras(menuItem.Args);
                                intent.putExtra("是否启用H5容器模式", true);
                                LoginActivity.this.startActivity(intent);
                                ToastEx.show(getString(R.string.info_loginSuccessful));
                                //结束登陆界面
                                LoginActivity.this.finish();
                                return;
                            }
                        }
                        //不支持H5模拟生成原生菜单的需要使用旧版的H5界面
                        LogEx.i(TAG, "H5容器模式=",returnObj.getH5ModeUrl());
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url",ServerConfig.getWebServiceUrl(returnObj.getH5ModeUrl(), null));
                        intent.putExtra("title","");
                        intent.putExtra("是否启用H5容器模式", true);//表示需要启用H5容器模式
                        intent.putExtra("是否启用全屏", false);
                        intent.putExtra("是否隐藏标题栏", true);
                        intent.putExtra("是否使用横屏显示", false);
                        LoginActivity.this.startActivity(intent);
                        ToastEx.show(getString(R.string.info_loginSuccessful));
                        //结束登陆界面
                        LoginActivity.this.finish();
                        return;
                    }
                }
            }catch (IllegalArgumentException unused){//java.lang.IllegalArgumentException: View not attached to window manager
                LogEx.w(LoginAsyncTask.class.getSimpleName(), unused);
            }
        }

        /**
         * 显示检测到被禁用用户的提示窗口框
         */
        private void showDisableAlertDialog(){
            // The dialog cannot be cancelled; its only button restarts the whole app.
            AlertDialog builder = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.info_DisableAccounts)
                    .setCancelable(false)
                    .setMessage(R.string.info_AccountUnEnabled)
                    .setNeutralButton(R.string.label_sure, (dialog, which) -> BaseApplication.restartWholeApp(mContext))
                    .create();
            MessageUtils.showDialogSafely(builder);
        }

        private void showUpgradeBox(String appVersionName, String message, String downloadURL, boolean isForceUpgrade) {
            // Runs in the background. It stores the force flag and URL for the dialog buttons and
            // adds the version note only when the message is not blank. It publishes 4 values for
            // a forced upgrade and 3 for an optional one.
            this.isForceUpgrade = isForceUpgrade;
            this.downloadURL = downloadURL;
            final String titleStr;
            if(isForceUpgrade){
                titleStr = TextUtils.getString(R.string.info_FoundNewVersionTitleForceUpgrade);
            }else{
                titleStr = TextUtils.getString(R.string.info_FoundNewVersionTitle);
            }
            final String messageStr;
            if(TextUtils.isEmptyOrOnlyWhiteSpace(message)) {
                messageStr = TextUtils.getString(R.string.info_FoundNewVersionVersionCode, appVersionName);
            }else {
                messageStr = TextUtils.getString(R.string.info_FoundNewVersionVersionCode, appVersionName)
                        + TextUtils.getString(R.string.info_FoundNewVersionVersionNote, message);
            }
            if (isForceUpgrade) {
                publishProgress(titleStr, messageStr, downloadURL, "ForceUpgrade");
                return;
            }
            publishProgress(titleStr, messageStr, downloadURL);
        }

        //================================================================================================
        @Override
        public void onHandledKnownNetworkException(Exception exception, CharSequence toast, CharSequence messageBoxMessage) {
            // Called from doInBackground and through NetUtils.handleAllKnownException. It
            // schedules the splash hide and shows the toast text as the title of a message box.
            LaunchScreen_HideItDelayed();
            showMessageBox(toast, messageBoxMessage);
        }
    }

    /**
     * 登录请求参数
     */
    public static final class RequestObj {
        /** 公司代码 */
        public String DomainCode;
        /** 帐号 */
        public String AccountName;
        /** 密码(Md5加密) */
        public String Password;
        /** 经度 */
        public String LNG;
        /** 纬度 */
        public String LAT;
        /** 登录时间戳 */
        public String Timestamp;
        /** 定位精度 */
        public String Accuracy;
        /** 地图地址 */
        public String Location;
        /** 平台(固定为01) */
        public final String Platform = "01";

        /** 设备唯一标识(已作废) */
        @Deprecated
        public String DeviceId;
        /** IMEI */
        public String IMEI;//新字段替代DeviceID
        /** IMSI */
        public String IMSI;
        /** 手机号码 */
        public String PhoneNumber;
        /** 运行环境的其他信息 */
        public String PhoneOtherInfo;
        /** 手机型号 */
        public String PhoneModel;
        /** 手机系统版本 */
        public String PhoneSystemVersion;
        /** 短信验证码 */
        public String SMSVerificationCode;
        /** APK的MD5 */
        public String AppVersionMd5;
        /** 版本号 int */
        public String AppVersionCode;
        /** 版本名称 string*/
        public String AppVersionName;
        /**
         * Fills the device and app fields; the annotation requires a background thread.
         */
        @WorkerThread
        public void initAppAndSystemInfo(Context context) {
            this.PhoneModel = Utils.getPhoneModel();
            this.PhoneSystemVersion = Utils.getPhoneSystemVersion();
            // IMEI and the deprecated DeviceId receive the same value.
            this.IMEI = this.DeviceId = DeviceIdUtils.getDeviceId();
            this.IMSI = Utils.getIMSI(context);
            this.PhoneNumber=Utils.getPhoneNumber(context);
            // Joins three UnsafeEnvChecker results with no separator between them.
            this.PhoneOtherInfo = String.format("%s%s%s", UnsafeEnvChecker.getProcSelfMapsSoInfo()
                    , UnsafeEnvChecker.getOtherApplicationInfo(context), UnsafeEnvChecker.getMockLocationAppList(context.getPackageManager()));
            this.AppVersionMd5 = Utils.computeMd5(Utils.getVersionMd5(context));
            this.AppVersionCode = TextUtils.valueOfNoNull(Utils.getVersionCode(context));
            this.AppVersionName = TextUtils.valueOfNoNull(Utils.getVersionName(context));
            LogEx.i(TAG,"设备标识信息","IMEI=", IMEI, "IMSI=", IMSI, "PN=",PhoneNumber,"Md5=", AppVersionMd5, "OI=", PhoneOtherInfo);
            // The full text is logged first, then cut to its first 999 characters, e.g. a
            // 1200-character value is sent as 999.
            if(PhoneOtherInfo.length() > 999){
                PhoneOtherInfo = PhoneOtherInfo.substring(0, 999);
            }
        }
    }
    /**
     * 登录接口返回的状态码
     */
    public static final class LoginStatusCode {
        /** 正常 */
        public static final int AllOk = 0;
        /** 公司代码错误 */
        public static final int DomainCodeError = 1;
        /** 账号/密码错误 */
        public static final int AccountNameOrPswError = 2;//账号/密码错误
        /** 被锁定 */
        public static final int Locked = 3;//被锁定
        /** 手机无法验证 */
        public static final int PhoneVerificationFailed = 4;//手机无法验证
        /** 手机卡无法验证 */
        public static final int SIMVerificationFailed = 5;//手机卡无法验证
        /** 推荐升级 */
        public static final int OptionalUpgrade = 6;//推荐升级
        /** 强制升级 */
        public static final int ForceUpgrade = 7;//强制升级
        /** 服务器错误 */
        public static final int ServerError = 8;
        /** 手机账号不可用 */
        public static final int AccountUnenabled = 9;//手机账号不可用
        /** 修改密码 */
        public static final int ChangePassword = 10;//修改密码
        /** 非手机账号 */
        public static final int NotAPPAccount = 11;//非手机账号
        /** 公司禁用 */
        public static final int DomainUnEnabled = 12;//公司禁用
        /** 单点登录错误 */
        public static final int IsSingleSignOn = 13;//单点登录错误

        /** 需要输入登陆用的手机号 */
        public static final int NeedSMSVerificationPhoneNo = 14;
        /** 需要输入短信验证码 */
        public static final int NeedSMSVerificationCode = 15;//需要输入短信验证码
        /** 短信验证码错误 */
        public static final int SMSVerificationError = 16;
        /** 密码过期无法登陆,需修改密码 */
        public static final int PasswordExpiredError = 17;
        //===============

        /** 其他错误 */
        public static final int OtherError = 500;

    }
}
