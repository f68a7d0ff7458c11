/*
 * Runs one customer visit as a row of work steps, each shown as a pager page with a matching tab.
 * Creation first checks the GPS settings and the step permissions. It may then locate the device
 * and take a GPS photo or a door photo, and only after that does initContent build the tabs and
 * pager. The step list is built lazily from the visit type's permission codes: each WorkStep
 * carries its fragment class, its Args and the class of its state manager, and getStateManager
 * hands out one shared manager per class. Visit-level data (record ID, start time, photos,
 * location, scores, selected page, shown flags) lives in mState. Saving hands everything to
 * SaveAsyncTask, which checks every step and then saves them in one database transaction.
 */
package net.fentalio.vsfa.v104v.work;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.gps.ValidLocationPicker;
import net.fentalio.framework.gps.ValidLocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.Cleaner;
import net.fentalio.vsfa.v001v.common.IStateManager;
import net.fentalio.vsfa.v001v.common.IStateManagerMapper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkStep;
import net.fentalio.vsfa.v001v.common.WorkSuperBaseFragment;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v002v.entity.TS107_VisitPartnerDetailEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v007v.print.MakeCollectionsPrintTemplate;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS218_CustomerVisitDateTimeEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.TS05_BLLPicEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;
import net.fentalio.vsfa.v103v.todayvisit.CustomerListFragment_RouteSelected;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitItemEntity;
import net.fentalio.vsfa.v103v.todayvisit.VisitEntity;
import net.fentalio.vsfa.v103v.todayvisit.VisitTypeEntity;
import net.fentalio.vsfa.v104v.work.cpr.CprFragment;
import net.fentalio.vsfa.v104v.work.cpr.CprManager;
import net.fentalio.vsfa.v104v.work.cpr.entity.CprGroupEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.TS95_WorkRecordScoreEntity;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductFragment;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductManager;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductManager_MPU;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductTwoModeFragment;
import net.fentalio.vsfa.v104v.work.finish_visit.FinishVisitFragment;
import net.fentalio.vsfa.v104v.work.finish_visit.FinishVisitManager;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsFragment;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v104v.work.order.ExchangeOrderFragment;
import net.fentalio.vsfa.v104v.work.order.ExchangeOrderFragment_MPU;
import net.fentalio.vsfa.v104v.work.reserve.ReserveFragment;
import net.fentalio.vsfa.v104v.work.reserve.ReserveFragment_MPU;
import net.fentalio.vsfa.v104v.work.reserve.ReserveManager;
import net.fentalio.vsfa.v104v.work.reserve.ReserveManager_MPU;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesFragment;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesFragment_MPU;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesManager;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesManager_MPU;
import net.fentalio.vsfa.v104v.work.sell.SellFragment;
import net.fentalio.vsfa.v104v.work.sell.SellFragment_MPU;
import net.fentalio.vsfa.v104v.work.sell.SellManager;
import net.fentalio.vsfa.v104v.work.sell.SellManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryFragment;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryFragment_MPU;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryManager;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.IAddNewOrderStep;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderFragment;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderFragment2;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderFragment2_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderFragment_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderManager;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderManager2;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderManager2_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;
import net.fentalio.vsfa.v113v.fee.FeeFragment;
import net.fentalio.vsfa.v116v.ticket.TicketFragment;
import net.fentalio.vsfa.v116v.ticket.TicketFragment_MPU;
import net.fentalio.vsfa.v116v.ticket.TicketManager;
import net.fentalio.vsfa.v116v.ticket.TicketManager_MPU;

public class WorkManagerActivity extends VSfaBaseActivity
        implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener,
        View.OnClickListener, BeginVisitFragment.IStartVisit,
        FinishVisitFragment.IFinishVisit, IAddNewOrderStep, IStateManagerMapper, ValidLocationReceivedListener {

    private static final String TAG = "WorkManagerActivity";

    /**
     * Read lazily by getCustomerEntity; because getWorkStepConfigList_InitWorkStepArgs copies all
     * intent extras into every step's Args, each step fragment also receives this JSON under the
     * same key.
     */
    public static final String INTENT_EXTRA_KEY_TODAY_VISIT_ENTITY_JSON = "用于Intent传递要拜访哪家客户TodayVisitItemEntity的JSON";
    public static final String INTENT_EXTRA_KEY_VISIT_TYPE_ENTITY_JSON = "用于Intent传递当前选的是哪种拜访类型VisitTypeEntity的JSON";

    /**
     * Request code passed to PhotoPanelActivity.openPhotoPanel and matched again in
     * onActivityResult; both photo kinds share it, and mState's last photo type tells them apart.
     */
    private final static int TAKE_PICTURE = 0x30B;
    private ViewPager mViewPager;
    private RadioGroup mTabGroup;
    private VisitPageAdapter mViewPageAdapter;
    private TodayVisitItemEntity mTodayVisitItemEntity;
    /**
     * Built on first use by getWorkStepConfigList; addNewOrder later inserts into this same list
     * object, which VisitPageAdapter also holds, so the pager sees the insert after
     * notifyDataSetChanged.
     */
    private List<WorkStep> mWorkStepConfigList;
    private VisitTypeEntity mVisitTypeEntity;
    /**
     * True when the visit lookup for this customer and the current date-time returns null; it
     * gates both the GPS flow and the door photo, so a second visit to the same customer skips
     * them.
     */
    private boolean isTodayFirstVisit;
    private GPSConfigEntity mGPSConfigEntity;
    private List<String> mWorkStepPermissionList;

    /**
     * Keeps a second tap from starting another save; set in save and cleared in onPostExecute or
     * by the cancel button of the score confirmation dialog.
     */
    private boolean isSaving = false;
    private final LastVisitState mState = new LastVisitState();
    /**
     * Set while the photo panel is open and written to the saved-instance bundle, so a recreated
     * activity waits for the photo result instead of building the pages early.
     */
    private boolean IsTakingPhoto;
    /**
     * One manager instance per class after PromotionManager.getTrueStateManager maps the requested
     * class, so every fragment asking for the same class shares its data.
     */
    private final Map<Class<? extends IStateManager>,IStateManager> mStateManagerClassTypeAndInstanceMap = new HashMap<Class<? extends IStateManager>, IStateManager>();


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The steps and the save read the vehicle stock through this single instance.
        StockOperationPresentation_MPU.initSingleInstance(TAG);
        setContentView(R.layout.work_step_manager);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView)findViewById(R.id.txvTitle)).setText(getString(R.string.title_Work, getCustomerEntity().getCustomerName()));
        getView(R.id.btnRight).setEnabled(false);
        getView(R.id.btnRight).setBackgroundResource(0);
        getView(R.id.txvRight).setVisibility(View.GONE);
        // The visit lookup runs before mState is filled; getVisitEntity here only supplies the
        // customer ID, which comes from the intent and not from mState.
        isTodayFirstVisit= DBHelper.getScalar(R.string.sql_get_visit_by_customerID, new Object[]{getVisitEntity().getCustomerID(), VSfaInnerClock.getCurrentDateTime4DB()})==null;

        // A null last-visit customer marks a fresh visit: the record ID and start time are created
        // here. Otherwise mState already describes a visit in progress and onCreate_Restore
        // resumes it without clearing step data.
        if(mState.getLastVisitCustomerID()==null)
        {
            mState.setVisitStartTime(VSfaInnerClock.getCurrentDateTime4DB());
            // This UUID becomes the visit record TID in getVisitEntity and is also written into
            // every step's Args, so it must be set before getWorkStepConfigList first builds the
            // list inside checkDataConfigIsOk.
            mState.setVisitRecordId(RandomUtils.getRrandomUUID());
            mState.setLastVisitCustomerID(getCustomerEntity().getCustomerID());
            mState.setLastVisitCustomerName(getCustomerEntity().getCustomerName());
            mState.setLastVisitCustomerIsOutLine(getCustomerEntity().isOutLine());
            mState.setLastVisitCustomerType(getVisitTypeEntity().toJson());

            if(!checkDataConfigIsOk()) {
                // Clearing the state makes the next launch take the fresh-visit path again instead
                // of resuming this rejected one.
                mState.clear();
                this.finish();
                return;
            }

            //XXX:清除原有的拜访数据
            for (WorkStep step : getWorkStepConfigList())
                step.clear();

            // Without permission "10", or when the customer was already visited today, locating is
            // skipped and the flow goes straight to the door photo or the pages; otherwise takeGps
            // starts the picker, whose callbacks continue the flow.
            if(!getWorkStepPermissionList().contains("10") || !isTodayFirstVisit) {
                tryTakeDoorPhotoOrInitContent();
            }else{
                takeGps();
            }
        }else {
            onCreate_Restore(savedInstanceState);
        }
    }

    /**
     * With a saved bundle and a photo still pending, it returns and lets onActivityResult
     * continue; with a bundle and no pending photo it builds the pages at once. Without a bundle
     * it first reopens a missing GPS photo or door photo, since either path ends in initContent
     * after the photo returns.
     */
    private void onCreate_Restore(Bundle savedInstanceState) {
        if(savedInstanceState !=null) {//XXX:拍照过程中被系统回收时，等待拍照结果返回
           IsTakingPhoto = savedInstanceState.getBoolean("IsTakingPhoto");
           if(IsTakingPhoto)
               return;
        }
        else
        {
        //如果崩溃了，但是之前已经拍过gps照片就不重新打开了；
        if(mState.getLastTakePhotoType()!=null && mState.getLastTakePhotoType().equals("10") && mState.getTakedGpsPhotoEntity()==null && isTodayFirstVisit)
        {
            // The GPS photo was the last photo asked for but none was stored, so the camera opens
            // again and onActivityResult resumes the flow.
            takeGpsPhoto();
            return;
        }

        // Only a first visit today with permission "11" needs a door photo; if one is already
        // stored, the pages are built directly.
        if(getWorkStepPermissionList().contains("11") && getTakedDoorPhotoEntity()==null && isTodayFirstVisit)
        {
            takeDoorPhoto();
            return;
        }
        }
        initContent();
    }

    /**
     * Every GPS setting uses -1 as its invalid marker. The checks run in order and stop at the
     * first failure, so only one toast is shown, and onCreate then clears the state and closes the
     * activity.
     */
    private boolean checkDataConfigIsOk() {
        if(getGPSConfig()==null){
            ToastEx.makeTextAndShowLong("从CM02_GPSConfig表读取到的数据为空");
            return false;
        }
        if(getGPSConfig().getAttendancePrecision()==-1){
            ToastEx.makeTextAndShowLong("AttendancePrecision值无效");
            return false;
        }
        if(getGPSConfig().getAutoGpsCollectIntervalSec()==-1){
            ToastEx.makeTextAndShowLong("AutoGpsCollectIntervalSec值无效");
            return false;
        }
        if(getGPSConfig().getAutoGpsCollectSec()==-1){
            ToastEx.makeTextAndShowLong("AutoGpsCollectSec值无效");
            return false;
        }
        if(getGPSConfig().getBasePrecision()==-1){
            ToastEx.makeTextAndShowLong("BasePrecision值无效");
            return false;
        }
        if(getGPSConfig().getCustomerNoGPSKey()==-1){
            ToastEx.makeTextAndShowLong("CustomerNoGPSKey值无效");
            return false;
        }
        if(getGPSConfig().getCustomerPrecision()==-1){
            ToastEx.makeTextAndShowLong("CustomerPrecision值无效");
            return false;
        }
        if(getGPSConfig().getVisitGpsTimeout()==-1){
            ToastEx.makeTextAndShowLong("VisitGpsTimeout值无效");
            return false;
        }
        if(getGPSConfig().getVisitInValidDistanceType()==-1){
            ToastEx.makeTextAndShowLong("VisitInValidDistanceType值无效");
            return false;
        }
        if(getGPSConfig().getVisitNoGPSType()==-1){
            ToastEx.makeTextAndShowLong("VisitNoGPSType值无效");
            return false;
        }
        if(getGPSConfig().getVisitPrecision()==-1){
            ToastEx.makeTextAndShowLong("VisitPrecision值无效");
            return false;
        }
        if(getGPSConfig().getVisitValidDistance()==-1){
            ToastEx.makeTextAndShowLong("VisitValidDistance值无效");
            return false;
        }

        if(getWorkStepPermissionList().size()==0){
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1293));
            return false;
        }

        // This call is where the step list is first built, so its Args pick up the record ID that
        // onCreate has just stored; an empty list means no permitted step produced a page.
        if(getWorkStepConfigList().size()==0){
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1292));
            return false;
        }
        return true;
    }

    private void takeGps() {
        // Missing or unparseable coordinates become 0, and any value at or below 0 counts as a
        // customer without a location, so a customer stored at 0 latitude is handled the same way.
        double vsfaCustomerLat = Utils.obj2double(getCustomerEntity().getLAT(), 0);
        double vsfaCustomerLng = Utils.obj2double(getCustomerEntity().getLNG(), 0);
        if(vsfaCustomerLat<=0 || vsfaCustomerLng<=0)
        {
            // Key 1 refuses the visit, keys 2 and 3 locate the device with no distance limit, and
            // any other value throws, since there is no defined behaviour for it.
            switch (getGPSConfig().getCustomerNoGPSKey())
            {
                case 1:
                    ToastEx.makeTextAndShowLong(R.string.info_can_not_visit_customer_no_gps);
                    cancelVisitAndFinish();
                    break;
                case 2:
                case 3:
                    ValidLocationPicker vlp = new ValidLocationPicker(this);
                    vlp.setLocationPickerListener(this);
                    vlp.setIsNeedAddress(true);
                    vlp.setIsDetailMode(VSfaConfig.getIsGpsDetail());
                    vlp.setIsForceNeedGps(false);
                    // The picker cannot be cancelled, so the flow always continues through
                    // onLocateSuccess or onLocateFailed.
                    vlp.setIsEnableCancel(false);
                    vlp.setTimeOutInSeconds(getGPSConfig().getVisitGpsTimeout());
                    vlp.setValidAccuracy(getGPSConfig().getVisitPrecision());
                    vlp.show();
                    break;
                default:
                    throw new RuntimeException("getCustomerNoGPSKey异常处理类型不是有效值" + getGPSConfig().getCustomerNoGPSKey());
            }
        }else{
            ValidLocationPicker vlp = new ValidLocationPicker(this);
            vlp.setLocationPickerListener(this);
            vlp.setIsNeedAddress(true);
            vlp.setIsDetailMode(VSfaConfig.getIsGpsDetail());
            vlp.setIsForceNeedGps(false);
            vlp.setIsEnableCancel(false);
            vlp.setTimeOutInSeconds(getGPSConfig().getVisitGpsTimeout());
            vlp.setValidAccuracy(getGPSConfig().getVisitPrecision());
            // LocationUtils.newLocation takes longitude first and latitude second, so the customer
            // point here is built as (lng, lat); the picker checks the fix against this point and
            // VisitValidDistance.
            vlp.setValidDistance(LocationUtils.newLocation(vsfaCustomerLng, vsfaCustomerLat), getGPSConfig().getVisitValidDistance());
            vlp.show();
        }
    }

    @Override
    public LocationEx getCurrentLocation() {
        // The picker and setLocatedAddress read the fix kept in mState, so a location survives as
        // long as that state does.
        return mState.getLocatedLocation();
    }

    @Override
    public void onLocateSuccess(LocationEx location) {
        // The fix is stored before the flow moves on, so getVisitEntity can later copy its
        // coordinates and address into the visit record.
        mState.setLocatedLocation(location);
        tryTakeDoorPhotoOrInitContent();
    }

    /**
     * takeDoorPhoto returns true when it has opened the camera; in that case initContent must wait
     * for onActivityResult, otherwise the pages would be built twice.
     */
    private void tryTakeDoorPhotoOrInitContent() {
        if(!takeDoorPhoto())
            initContent();
    }

    @Override
    public void onLocateFailed(LocationEx location) {
        // Even a failed fix is stored. A null location means no fix at all and is handled by
        // VisitNoGPSType; a non-null one is handled by VisitInValidDistanceType.
        mState.setLocatedLocation(location);
        if(location == null)
            onGpsException(getGPSConfig().getVisitNoGPSType());
        else {
            onGpsException(getGPSConfig().getVisitInValidDistanceType());
        }
    }

    @Override
    public final TS05_BLLPicEntity getTakedDoorPhotoEntity() {
        return mState.getTakedDoorPhotoEntity();
    }

    @Override
    public final void setTakedDoorPhotoEntity(TS05_BLLPicEntity value) {
         mState.setTakedDoorPhotoEntity(value);
    }

    /**
     * Key 2 goes on as if located, key 1 cancels the visit, and key 3 demands a GPS photo first.
     * For example, with VisitNoGPSType 3 and no fix, takeGpsPhoto runs, and after a good photo
     * tryTakeDoorPhotoOrInitContent continues. Any other key throws.
     */
    public void onGpsException(int visitGpsExceptionKey) {
        switch (visitGpsExceptionKey)
            {
                case 2:
                    tryTakeDoorPhotoOrInitContent();
                    break;
                case 1:
                    ToastEx.makeTextAndShowShort(R.string.info_can_not_visit);
                    cancelVisitAndFinish();
                    break;
                case 3:
                    takeGpsPhoto();
                    break;
                default:
                    throw new RuntimeException("GPSConfig异常处理类型不是有效值" + visitGpsExceptionKey);
            }
    }

    private void takeGpsPhoto() {
            ToastEx.makeTextAndShowShort(R.string.info_TakeGpsPictureing);
            // The type is stored before the camera opens, so onActivityResult and a restart in
            // onCreate_Restore both know which photo is pending.
            mState.setLastTakePhotoType("10");
            takePhoto();
    }

    private boolean takeDoorPhoto() {
        // Door photos are taken only on the first visit of the day and only with permission "11";
        // returning false tells the caller to build the pages itself.
        if(getWorkStepPermissionList().contains("11") && isTodayFirstVisit) {
            ToastEx.makeTextAndShowShort(R.string.info_TakeDoorPictureing);//XXX:拍摄门头照片中
            mState.setLastTakePhotoType("11");
            takePhoto();
            return true;
        }
        return false;
    }

    private void takePhoto() {
        // Set before the panel opens and saved by onSaveInstanceState, so a recreated activity
        // holds back initContent until the photo comes back.
        IsTakingPhoto =true;
        PhotoPanelArgs args = new PhotoPanelArgs();

        args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        args.PhotoQuantity = VSfaConfig.getImageQuantity();

        // Only one photo is taken per request, so onActivityResult only reads the first entry of
        // PhotoList.
        args.MaxPhotoTakeCount=1;
        args.StartMode=1;
        args.PhotoList=null;
        args.PhotoSdCardDir= VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();

        // Watermark codes "03", "04" and "05" carry the customer name, number and address onto the
        // image.
        args.addWaterMark("03", getCustomerEntity().getCustomerName());
        args.addWaterMark("04", getCustomerEntity().getCustomerNumber());
        args.addWaterMark("05", getCustomerEntity().getAddress());
        PhotoPanelActivity.openPhotoPanel(this, TAKE_PICTURE, args);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TAKE_PICTURE:
                // Cleared first, so any later recreation no longer waits for a photo.
                IsTakingPhoto =false;
                // A cancelled or failed camera result, and an empty photo list, both lead to the
                // same ask-to-quit-or-retake dialog.
                if(resultCode != RESULT_OK) {
                    showWarningQuitOrReTakePhotoDialog();
                    return;
                }
                PhotoPanelArgs photoArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                if(photoArgs.PhotoList == null || photoArgs.PhotoList.isEmpty()) {
                    showWarningQuitOrReTakePhotoDialog();
                }else {
                    TS05_BLLPicEntity picEntity = new TS05_BLLPicEntity();
                    picEntity.setTID(RandomUtils.getRrandomUUID());
                    picEntity.setIsDelete("0");
                    picEntity.setPhotocURL(photoArgs.PhotoList.get(0).getOriginalPath());
                    picEntity.setPhotoDateTime(VSfaInnerClock.getCurrentDateTime4DB());
                    // A door photo (stored with photo type "04") goes straight to the pages. A GPS
                    // photo (stored as "03") goes through tryTakeDoorPhotoOrInitContent, so a door
                    // photo can follow it in the same visit.
                    if ("11".equals(mState.getLastTakePhotoType()))
                    {
                        picEntity.setPhotoType("04");
                        mState.setTakedDoorPhotoEntity(picEntity);
                        ToastEx.show(R.string.info_TakeDoorPictureSuccess);
                        initContent();
                    }else if("10".equals(mState.getLastTakePhotoType()))
                    {
                        picEntity.setPhotoType("03");
                        mState.setTakedGpsPhotoEntity(picEntity);
                        ToastEx.show(R.string.info_TakeGpsPictureSuccess);
                        tryTakeDoorPhotoOrInitContent();
                    } else {
                        // An unknown pending type is logged and handled like a failed photo, so
                        // the user can still retake the photo or quit.
                        LogEx.e(getClass().getName(), "onActivityResult 返回的拍照类型异常；mState：", mState.getLastTakePhotoType());
                        showWarningQuitOrReTakePhotoDialog();
                    }
                }
                break;
        }
    }

    /**
     * Choosing no reopens the camera with the same pending photo type; choosing yes drops the
     * visit. The pages are never built without a photo.
     */
    private void showWarningQuitOrReTakePhotoDialog() {
        MessageUtils.showQuestionMessageBox(
                this,
                R.string.info_IsSure2CancelVisit,
                R.string.answer_no,
                new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        takePhoto();
                    }
                },
                R.string.answer_yes,
                new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        cancelVisitAndFinish();
                    }
                }
        );
    }

    private void cancelVisitAndFinish() {
        // Temporary data of every step is cleared before closing with RESULT_CANCELED, so a later
        // visit starts clean.
        Cleaner.cleanVisitTempSavedData(getWorkStepConfigList());
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each tab's tag is its WorkStep, so the step's index in the list is also the pager page;
        // this relies on tabs being added in list order.
        mViewPager.setCurrentItem(getWorkStepConfigList().indexOf(group.findViewById(checkedId).getTag()),true);
    }

    private void exitAfterSave(){
        // The stock cache is written first, then every attached WorkSuperBaseFragment saves with
        // reason "exitAfterSave"; pages that have not been created yet are not asked.
        StockOperationPresentation_MPU.getInstance().save2cache(true);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments ==null )
            return;
        for (Fragment obj : fragments) {
            if (obj instanceof WorkSuperBaseFragment)
                ((WorkSuperBaseFragment) obj).onSave("exitAfterSave");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLeft) {
            showWarningQuitDialog();
        } else if (id == R.id.btnRight) {
            // save only starts work or shows a dialog and then returns, so the button comes back
            // at once; isSaving is what blocks a repeat while the task runs.
            this.getView(R.id.btnRight).setEnabled(false);
            save();
            this.getView(R.id.btnRight).setEnabled(true);
        }
    }

    /**
     * Cancel drops the visit data. TempSave keeps it, flushes the fragments and returns
     * RESULT_FIRST_USER. Back or an outside tap just closes the dialog and keeps the visit open.
     */
    private void showWarningQuitDialog() {
        Dialog dialog = MessageUtils.showMessageBox(this, -1, R.string.info_choose,  R.string.info_message,
                R.string.info_CancelVisit,
                new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        cancelVisitAndFinish();
                    }
                },
                R.string.info_TempSave,
                new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        exitAfterSave();
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                }
        );
        if(dialog!=null){
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    public void reportScore(String score, double itemScore) {
        // Scores are keyed by the given string, so reporting the same key again replaces the
        // earlier value instead of adding to it.
        mState.putCprGroupAndItemScoreMap(score, NumberUtils.getPrice(itemScore));
        refreshAmount();
    }

    /**
     * Sums every stored score as BigDecimal, counting unparseable values as 0. For example, 12.5
     * and 30 give 42.5, which is shown with getRoundPoint(total, 1) and the "分" suffix that
     * getTS95_WorkRecordScoreEntity later strips.
     */
    public void refreshAmount() {
        BigDecimal total = BigDecimal.ZERO;
        for (String kk : mState.getCprGroupAndItemScoreMap().keySet()) {
            BigDecimal singleAmount = Utils.obj2BigDecimal(mState.getCprGroupAndItemScoreMap().get(kk), 0d);
            total = singleAmount.add(total);
        }
        getTextView(R.id.txvScore).setText(NumberUtils.getRoundPoint(total, 1));
        getTextView(R.id.txvScore).append("分");
    }

    private void save() {
        if(isSaving)
            return;
        // Set before anything else, so a second tap returns at once; every path below either
        // starts SaveAsyncTask, which clears the flag in onPostExecute, or clears it on cancel.
        isSaving = true;
        //XXX:先让最后一个步骤对应的Fragment保存一次
        WorkStep finishVisitStep = getWorkStepConfigList().get(getWorkStepConfigList().size() - 1);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        // Scans attached fragments from the end and stops at the first one that matches the last
        // step and saves with reason "SaveBtn".
        for (int i = fragments.size() - 1; i >= 0; i--) {

            Fragment obj = fragments.get(i);
            if (obj == null)
                continue;
            if (finishVisitStep.ClassType == obj.getClass()) {
                if(obj instanceof CprFragment){
                    // All CPR steps share CprFragment, so the class alone cannot identify the last
                    // step; its group JSON in Args has to match as well.
                    if(finishVisitStep.Args.getString("接收“管理者界面”传递过来的参数对象的JSON数据").equals(obj.getArguments().getString("接收“管理者界面”传递过来的参数对象的JSON数据")))
                    {
                        ((WorkSuperBaseFragment) obj).onSave("SaveBtn");
                        break;
                    }
                }else if (obj instanceof WorkSuperBaseFragment) {
                    ((WorkSuperBaseFragment) obj).onSave("SaveBtn");
                    break;
                }
            }
        }
        if (!CM01_LesseeCM.isOpenPingFen()) {
            // With scoring off, no score entity is passed and the task saves at once.
            new SaveAsyncTask(WorkManagerActivity.this, getWorkStepConfigList(), getVisitEntity(), mState, null).execute();
        } else {
            final TS95_WorkRecordScoreEntity ts95_workRecordScoreEntity = getTS95_WorkRecordScoreEntity(getVisitEntity());
            // The self score is parsed from the score label; 0, a negative value or unparseable
            // text needs a confirmation before saving with that score.
            if (Utils.obj2double(ts95_workRecordScoreEntity.getSelfScore(), 0.0) > 0.0) {
                new SaveAsyncTask(WorkManagerActivity.this, getWorkStepConfigList(), getVisitEntity(), mState, ts95_workRecordScoreEntity).execute();
            } else {
                new AlertDialog.Builder(WorkManagerActivity.this)
                        .setTitle(TextUtils.getString(R.string.h1205)).setMessage(TextUtils.getString(R.string.f1019))
                        .setCancelable(false)
                        .setPositiveButton(this.getString(net.fentalio.framework.R.string.label_Confirm), new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                new SaveAsyncTask(WorkManagerActivity.this, getWorkStepConfigList(), getVisitEntity(), mState, ts95_workRecordScoreEntity).execute();
                            }
                        }).setNegativeButton(this.getString(net.fentalio.framework.R.string.label_Cancel), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling must release the flag, or the save button would never work
                        // again in this visit.
                        isSaving = false;
                    }
                }).create().show();
            }
        }
    }

    @NonNull
    private TS95_WorkRecordScoreEntity getTS95_WorkRecordScoreEntity(VisitEntity visitEntity) {
        TS95_WorkRecordScoreEntity entity = new TS95_WorkRecordScoreEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setVisitID(visitEntity.getTID());
        entity.setSelfScore(getTextView(R.id.txvScore).getText().toString().replace("分", ""));
        entity.setIsDelete("0");
        return entity;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The photo flag must be in the bundle for onCreate_Restore, and exitAfterSave flushes
        // step data and stock before the activity can be killed.
        outState.putBoolean("IsTakingPhoto",IsTakingPhoto);
        exitAfterSave();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int i) {
        // Only a real change of page tells the old fragment it lost focus; the new page is always
        // told it was selected, even when it is the same index.
        if (mState.getLastPageSelectedIndex() != i) {

            VSfaBaseFragment fragmentLast = mViewPageAdapter.getFragmentInstance(mState.getLastPageSelectedIndex());
            LogEx.d("页面生命周期监测", TAG,"onPageSelected","i=",i, "fragmentLast=", fragmentLast);
            if (fragmentLast != null)
                fragmentLast.performPageUnSelected();
        }
        {
            final VSfaBaseFragment fragmentNow = mViewPageAdapter.getFragmentInstance(i);
            if (fragmentNow != null) {//XXX:Fragment尚不可见时每隔100ms重试，最多再重试3次
                LogEx.d("页面生命周期监测", TAG,"onPageSelected","i=",i, "fragmentNow=", fragmentNow);
                if(fragmentNow.isVisible()){
                    fragmentNow.performPageSelected();
                }else {
                    // A fragment that is not yet visible is checked again after 100 ms; if it
                    // never becomes visible, performPageSelected is skipped without notice.
                    getWindow().getDecorView().postDelayed(new Runnable() {
                        int totalCount=3;
                        @Override
                        public void run() {
                            if(fragmentNow.isVisible()) {
                                fragmentNow.performPageSelected();
                            } else if (totalCount-- > 0) {
                                getWindow().getDecorView().postDelayed(this, 100);
                            }
                        }
                    }, 100);
                }
            }
        }
        // The index is saved in mState, which restoreLastWorkStep and initContent use to return to
        // this page.
        mState.setLastPageSelectedIndex(i);

        // The listener is removed so that setChecked does not call onCheckedChanged and move the
        // pager again.
        mTabGroup.setOnCheckedChangeListener(null);
        WorkStep step = getWorkStepConfigList().get(i);
        // Marks the step as shown; in the save check pass a flag of 0 makes a required step count
        // as not done.
        mState.putStepHadShowed(step.ID, 1);
        RadioButton button = step.TabButton;
        button.setChecked(true);
        smoothScrollTheButton(button);
        mTabGroup.setOnCheckedChangeListener(this);

        // Only the last page offers saving, which matches save flushing the last step's fragment
        // first; the score text is also smaller there.
        if (i == getWorkStepConfigList().size() - 1) {
            getView(R.id.btnRight).setEnabled(true);
            getView(R.id.btnRight).setBackgroundResource(R.drawable.primary_button_bg_selector);
            getView(R.id.txvRight).setVisibility(View.VISIBLE);

            getTextView(R.id.txvScore).setTextSize(15);
            getTextView(R.id.txvScore).setTextColor(getResources().getColor(R.color.other_button_text_color));
        } else {
            getView(R.id.btnRight).setEnabled(false);
            getView(R.id.btnRight).setBackgroundResource(0);
            getView(R.id.txvRight).setVisibility(View.GONE);

            getTextView(R.id.txvScore).setTextSize(20);
            getTextView(R.id.txvScore).setTextColor(getResources().getColor(R.color.other_button_text_color));
        }
        hideSoftKeyboard();
    }

    /**
     * Centres the tab in the strip: x = button left minus half the viewport plus half the button.
     * For example, left 600, width 100 and viewport 400 give 600 - 200 + 50 = 450.
     */
    private void smoothScrollTheButton(RadioButton button) {
        ((HorizontalScrollView) getView(R.id.horizontalScrollView)).smoothScrollTo(
                button.getLeft() - getView(R.id.horizontalScrollView).getWidth() / 2 + button.getWidth() / 2, 0);
    }


    /**
     * Creates each page from its step's ClassType and Args. mCache holds fragments made early by
     * getFragmentInstance so the pager takes them over once, and POSITION_NONE makes every page be
     * rebuilt after notifyDataSetChanged, so a step inserted by addNewOrder moves later pages
     * correctly.
     */
    static final class VisitPageAdapter extends FragmentStatePagerAdapter {
        private final List<WorkStep> mSteps;
        private final FragmentActivity mContext;
        private Fragment mCurrentFragment;
        private final SparseArray<Fragment> mCache = new SparseArray<Fragment>();

        public VisitPageAdapter(FragmentActivity context, List<WorkStep> stepList) {
            super(context.getSupportFragmentManager());
            mContext = context;
            mSteps = stepList;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = mCache.get(position);
            WorkStep step = mSteps.get(position);
            // A cached fragment is used only if the step at this position still has the same
            // class, because an insert can shift steps; it is then removed so it is handed out
            // only once.
            if (fragment != null && step.ClassType.equals(fragment.getClass())) {
                mCache.remove(position);//注意：这里用完就移除，而不是保留；
                return fragment;
            }
            // The position is stored in the step's Args so getFragmentInstance can later find the
            // attached fragment for a page.
            step.Args.putInt("每一个fragmnt当前位置",position);
            return Fragment.instantiate(mContext, step.ClassType.getName(), step.Args);
        }

        public Fragment getItemAndCache(int position)
        {
            Fragment fragment = mCache.get(position);
            if(fragment==null){
                // Caching here lets getFragmentInstance call page hooks on a fragment before the
                // pager asks for it; the pager then receives this same object from getItem.
                mCache.put(position, fragment = getItem(position));
            }
            return fragment;
        }

        /**
         * An index outside the step list returns null. Otherwise it first looks for an attached
         * fragment whose Args hold this position, and only then creates and caches a new one.
         */
        private VSfaBaseFragment getFragmentInstance(int position)
        {
            if(position<0 || position>=mSteps.size())
                return null;
            List<Fragment> allFragments = mContext.getSupportFragmentManager().getFragments();
            for (Fragment fragment : allFragments) {
                if(fragment instanceof VSfaBaseFragment && fragment.getArguments()!=null && fragment.getArguments().getInt("每一个fragmnt当前位置",-1)==position){
                    return (VSfaBaseFragment) fragment;
                }
            }
            return (VSfaBaseFragment)getItemAndCache(position);
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                                   Object object) {
            // The object the pager makes primary is kept so onKeyDown can ask the shown page how
            // to handle back.
            mCurrentFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Always reporting POSITION_NONE makes the pager drop and recreate every page after a
            // change, instead of keeping pages at stale positions.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mSteps.size();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The current page is cast to WorkBaseFragment; onBack returning true opens the
                // quit dialog, otherwise the page has handled back itself. Back is consumed either
                // way.
                WorkBaseFragment fragment = (WorkBaseFragment) mViewPageAdapter.getCurrentFragment();
                if(fragment.onBack()){
                    showWarningQuitDialog();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a progress dialog on the UI thread, runs runInTransaction through
     * DBHelper.runInTransaction on a worker thread, and reports through onPostExecute. An empty
     * error list means the visit was saved; a non-empty list keeps the activity open.
     */
    static class SaveAsyncTask extends AsyncTask<Void,Object,List<String>> implements DBHelper.TransactionRunnable<Void, List<String>>{
        private static final String TAG=SaveAsyncTask.class.getName();
        private final WorkManagerActivity mContext;
        private ProgressDialog mProgressDialog;
        private final List<WorkStep> mWorkStepConfigList;
        private final VisitEntity mVisitEntity;
        private final LastVisitState mState;
        /**
         * These codes go first in every publishProgress call and select the branch in
         * onProgressUpdate.
         */
        private final static int PROGRESS_TYPE_MSG = 0;
        private final static int PROGRESS_TYPE_TITLE = 1;
        private final static int PROGRESS_TYPE_PROGRESS_VALUE = 2;
        private final static int PROGRESS_TYPE_PROGRESS_INCREASE_VALUE = 3;
        @Nullable
        private final TS95_WorkRecordScoreEntity mTS95_WorkRecordScoreEntity;

        public SaveAsyncTask(WorkManagerActivity context, List<WorkStep> workStepConfigList, VisitEntity visitEntity,LastVisitState state,@Nullable TS95_WorkRecordScoreEntity ts95_workRecordScoreEntity){
            mContext = context;
            mWorkStepConfigList = workStepConfigList;
            mVisitEntity = visitEntity;
            mState = state;
            mTS95_WorkRecordScoreEntity = ts95_workRecordScoreEntity;
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            List<String> errorMessages = new ArrayList<>();
            // Any Exception or Error thrown by the transaction is logged and becomes two messages:
            // the generic save-failure text and the throwable's own message.
            try {
               errorMessages.addAll(DBHelper.runInTransaction(this));
            } catch (Exception ex){
                LogEx.e(TAG, "doInBackground", ex);
                errorMessages.add(mContext.getString(R.string.info_baocunyichang));
                errorMessages.add(ex.getMessage());
            }catch (Error err){
                LogEx.e(TAG, "doInBackground Error", err);
                errorMessages.add(mContext.getString(R.string.info_baocunyichang));
                errorMessages.add(err.getMessage());
            }
            return errorMessages;
        }

        public void execute() {
            // Runs on the shared thread pool rather than the default serial executor, so the save
            // does not wait behind other queued AsyncTasks.
            this.executeOnExecutor(THREAD_POOL_EXECUTOR);
        }

        @Nullable
        private MakeCollectionsPrintTemplate mMakeCollectionsPrintTemplate;
        @Override
        protected void onPostExecute(List<String> errorMessages) {
            // The flag is cleared for both outcomes, so after an error the user can correct the
            // steps and save again.
            mProgressDialog.dismiss();
            mContext.isSaving = false;
            // On success the result is RESULT_OK, the activity finishes, and the completion screen
            // opens with the score text (only when a score entity was passed) and any print
            // template.
            if(errorMessages==null || errorMessages.size() <= 0){
                mContext.setResult(RESULT_OK);
                mContext.finish();
                String SelfScore = mTS95_WorkRecordScoreEntity!=null?mTS95_WorkRecordScoreEntity.getSelfScore():null;
                WorkCompletionActivity.start(CM01_LesseeCM.isOpenPingFen(), SelfScore, mMakeCollectionsPrintTemplate);
                return;
            }

            // Each message goes on its own line, so step titles and their indented check messages
            // form a readable list in the dialog.
            StringBuilder error = new StringBuilder();
            for (String s : errorMessages) {
                error.append(s).append("\n");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.title_work_unfinished);
            builder.setMessage(error);
            builder.setNegativeButton(R.string.label_got_it, null);
            builder.show();
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle(mContext.getString(R.string.info_work_save_checking));
            mProgressDialog.setMessage("");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(null);
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // values[0] is the type code and values[1] the payload; PROGRESS_VALUE only moves the
            // bar forward, while INCREASE adds to the current value.
            switch ((int)values[0]){
                case PROGRESS_TYPE_TITLE:mProgressDialog.setTitle(TextUtils.valueOfNoNull(values[1]));break;
                case PROGRESS_TYPE_MSG:mProgressDialog.setMessage(TextUtils.valueOfNoNull(values[1]));break;
                case PROGRESS_TYPE_PROGRESS_VALUE:
                    int value = (int)values[1];
                    if(value > mProgressDialog.getProgress())
                        mProgressDialog.setProgress(value);
                    break;
                case PROGRESS_TYPE_PROGRESS_INCREASE_VALUE:
                    int more = (int)values[1];
                    mProgressDialog.setProgress(mProgressDialog.getProgress() + more);
                    break;
            }
        }


        @Override
        public List<String> runInTransaction(Void... params) throws Exception {
            this.publishProgress(PROGRESS_TYPE_TITLE, TextUtils.getString(R.string.info_work_save_checking));
            List<String> errorMessages = new ArrayList<>();
            for(WorkStep step : mWorkStepConfigList){//XXX:保存前：一轮检查
                this.publishProgress(PROGRESS_TYPE_MSG, step.getTitleDisplayString());
                this.publishProgress(PROGRESS_TYPE_PROGRESS_INCREASE_VALUE, 40 / mWorkStepConfigList.size());
                // Only a flag of exactly 0 counts as not shown. addCprSteps sets 0 for required
                // CPR steps, and onPageSelected sets 1; a flag never written, which addCprSteps
                // tests as -1, goes on to check().
                if (mState.getStepHadShowed(step.ID) == 0 ){
                    if(step.Required) {
                        errorMessages.add(step.getTitleDisplayString());
                    }
                }else {
                    // A shown step is validated by its own check(). Its title comes first,
                    // followed by each message with an indent prefix, so failures are grouped per
                    // step.
                    List<String> checkErrorMessages = step.check();
                    if (checkErrorMessages != null && checkErrorMessages.size() != 0) {
                        errorMessages.add(step.getTitleDisplayString());
                        for (String item : checkErrorMessages) {
                            errorMessages.add("　　" + item);
                        }
                    }
                }
            }
            // Any error stops the task before a single step is saved, so a failed check leaves the
            // database unchanged by this save.
            if(errorMessages.size()>0)
                return errorMessages;

            this.publishProgress(PROGRESS_TYPE_PROGRESS_VALUE, 40);

            {//XXX:逐个步骤保存
                this.publishProgress(PROGRESS_TYPE_TITLE, TextUtils.getString(R.string.info_work_saving));
                for (int i = 0; i < mWorkStepConfigList.size(); i++) {
                    WorkStep step = mWorkStepConfigList.get(i);
                    this.publishProgress(PROGRESS_TYPE_PROGRESS_INCREASE_VALUE, 50 / mWorkStepConfigList.size());
                    this.publishProgress(PROGRESS_TYPE_MSG, step.getTitleDisplayString());
                    step.save(1);

                    // After the collection step has saved, its state manager must exist; its print
                    // template, if any, is kept for the completion screen.
                    if(step.ClassType== MakeCollectionsFragment.class){
                        MakeCollectionsManager makeCollectionsManager = (MakeCollectionsManager) step.getStateManager();
                        if(makeCollectionsManager==null){
                            throw new RuntimeException("MakeCollectionsManager 不可能为Null!");
                        }
                        MakeCollectionsManager.NeedSavedData data = makeCollectionsManager.getNeedSavedData();
                        if (data != null)
                            mMakeCollectionsPrintTemplate = data.PrintTemplate;
                    }
                }
                // Vehicle stock is written to the database once, after every step has recorded its
                // changes in the shared instance.
                StockOperationPresentation_MPU.getInstance().save2DB();
            }

            {//XXX:保存拜访记录及拜访照片
                // An empty visit TID is only logged with the state for diagnosis; the save still
                // goes on.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mVisitEntity.getTID())){
                    LogEx.e("MS23.TID==null", "mState.getVisitRecordId=", mState.getVisitRecordId(), "mState.getAll=", mState.toString(), "mVisitEntity.JSON=", JsonUtils.toJson(mVisitEntity));
                }
                this.publishProgress(PROGRESS_TYPE_MSG, "拜访数据");
                new VisitEntity.VisitEntityDao(mContext).save(mVisitEntity);
                // The visit row is queued for upload under its own TID, which also groups the
                // photo and score uploads below.
                SyncTaskManager.createUploadData(mContext, mVisitEntity.getTID(), "MS23_Visit", mVisitEntity.getTID());

                //保存拜访伙伴明细
                TS107_VisitPartnerDetailEntity.DAO visitPartnerDetailDao = new TS107_VisitPartnerDetailEntity.DAO(mContext);
                // Partner details are saved under the same visit TID.
                visitPartnerDetailDao.saveWhenVisitFinished(mVisitEntity.getTID());


                this.publishProgress(PROGRESS_TYPE_MSG, "拜访照片");

                String photoPath = VSfaConfig.getImageSDFolderPath();
                TS05_BLLPicEntity.DAO daoPic = new TS05_BLLPicEntity.DAO(mContext);


                TS05_BLLPicEntity pic = mState.getTakedDoorPhotoEntity();
                if(pic!=null) {
                    pic.setFKTableKey("MS23_Visit");
                    pic.setFKID(mVisitEntity.getTID());
                    // The image folder prefix is removed from the photo path, so a path under
                    // photoPath is stored relative to it.
                    pic.setPhotocURL(pic.getPhotocURL().replace(photoPath, ""));
                    daoPic.save(pic);
                    // Each photo is linked to the visit row through its FK fields, then queued
                    // twice: once as data and once as an image file.
                    SyncTaskManager.createUploadData(mVisitEntity.getTID(), "TS05_BLLPic", pic.getTID());
                    SyncTaskManager.createUploadImage(mVisitEntity.getTID(), "PhotocURL", pic);
                }

                // The GPS photo is linked, relativised and queued in the same way as the door
                // photo.
                pic = mState.getTakedGpsPhotoEntity();
                if(pic!=null){
                    pic.setFKTableKey("MS23_Visit");
                    pic.setFKID(mVisitEntity.getTID());
                    pic.setPhotocURL(pic.getPhotocURL().replace(photoPath, ""));
                    daoPic.save(pic);
                    SyncTaskManager.createUploadData(mVisitEntity.getTID(), "TS05_BLLPic", pic.getTID());
                    SyncTaskManager.createUploadImage(mVisitEntity.getTID(), "PhotocURL", pic);
                }

                // Visit dates for the customer are updated unless the intent carries this boolean
                // extra as true.
                if(!mContext.getIntent().getBooleanExtra("判断是否为给蒙牛定制的主管检核的功能",false))
                    MS218_CustomerVisitDateTimeEntity.DAO.saveVisitDateAndLastVisitDate(mContext, mVisitEntity.getCustomerID());
                // The score row is written only when scoring is on and a score entity was passed
                // to the task.
                if (CM01_LesseeCM.isOpenPingFen() && mTS95_WorkRecordScoreEntity != null) {
                    new TS95_WorkRecordScoreEntity.DAO(mContext).save(mTS95_WorkRecordScoreEntity);
                    SyncTaskManager.createUploadData(mContext, mVisitEntity.getTID(), "TS95_WorkRecordScore", mTS95_WorkRecordScoreEntity.getTID());
                }

                // The upload services are started for this visit's images and its data, keyed by
                // the visit TID.
                SyncService.startUploadImageService(mContext, "TodayVisit_photo", mVisitEntity.getTID());
                SyncService.startUploadDataService(mContext, "VisitAllReceipts", mVisitEntity.getTID());
            }

            {//XXX:保存前：销毁（清理临时存储）
                // Step temporary data is cleared only after everything above succeeded; an
                // exception before this point leaves it in place for a retry.
                Cleaner.cleanVisitTempSavedData(mWorkStepConfigList);
            }

            this.publishProgress(PROGRESS_TYPE_PROGRESS_VALUE, 100);
            this.publishProgress(PROGRESS_TYPE_TITLE, TextUtils.getString(R.string.info_work_save_finished));
            // This list is empty here, which onPostExecute treats as success.
            return errorMessages;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the scan service that initContent started.
        ScanHelper.stopScanService(this);
        super.onDestroy();
    }

    @Override
    public final void setLocatedAddress(String address) {
        LocationEx aLocation = getCurrentLocation();
        // An address arriving with no stored fix is ignored; otherwise it is added to the fix and
        // stored back in mState.
        if(aLocation == null)
            return;
        aLocation.setAddress(address);
        mState.setLocatedLocation(aLocation);
    }

    @Override
    public boolean isTakeDoorPhotoEnabled() {
        // Door photos depend on permission "11" alone; the first-visit rule is applied separately
        // in takeDoorPhoto.
        return getWorkStepPermissionList().contains("11");
    }

    @Override
    public boolean isGpsEnabled() {
        return getWorkStepPermissionList().contains("10");
    }

    @Override
    public boolean isHadMakeCollection() {
        return getWorkStepPermissionList().contains("07");
    }

    public void changeNotice(int index) {
        WorkStep ste = getWorkStepConfigList().get(index);
        Class tmpClass = ste.ClassType;
        // Only CPR steps that have a tab, in an activity that is not finishing, get a marker: it
        // appears when check() reports errors and is cleared when it does not.
        if (tmpClass != null && tmpClass.getName().equals(CprFragment.class.getName()) && ste.TabButton != null && !this.isFinishing()) {
            TextView btnObj = ste.TabButton;

            List<String> errorMessages = ste.check();
            if (errorMessages != null && errorMessages.size() != 0)
                btnObj.setCompoundDrawablesWithIntrinsicBounds(null,null, ResourceUtils.getDrawable(R.drawable.ic_oval_read_bg),null);
            else {
                btnObj.setCompoundDrawables(null,null,null,null);
            }
        }
    }

    public final List<String> getWorkStepPermissionList() {
        // Cached after the first call; the codes come from the visit type's key and decide which
        // steps are built.
        if (mWorkStepPermissionList == null) {
            mWorkStepPermissionList = VisitTypeEntity.getSteps(getVisitTypeEntity().getVisitTypeKey());
        }
        return mWorkStepPermissionList;
    }

    public TodayVisitItemEntity getCustomerEntity() {
        // Parsed from the intent extra on first use and then reused, so the whole activity works
        // on one customer object.
        if(mTodayVisitItemEntity==null)
            mTodayVisitItemEntity = TodayVisitItemEntity.fromJson(getIntent().getStringExtra(INTENT_EXTRA_KEY_TODAY_VISIT_ENTITY_JSON));
        return mTodayVisitItemEntity;
    }

    public final VisitTypeEntity getVisitTypeEntity(){
        if(mVisitTypeEntity==null)
            mVisitTypeEntity = VisitTypeEntity.fromJson(getIntent().getStringExtra(INTENT_EXTRA_KEY_VISIT_TYPE_ENTITY_JSON));
        return mVisitTypeEntity;
    }

    @NonNull
    private VisitEntity getVisitEntity() {
        // A new entity is built on every call with the current time as its end time. A visit plan
        // found for this customer and time replaces the route plan ID and sets out-of-line to "0".
        // Coordinates are copied only when both are above 0.
        VisitEntity visitEntity = new VisitEntity();
        visitEntity.setTID(mState.getVisitRecordId());
        visitEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        visitEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        visitEntity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        visitEntity.setVehicleID(VSfaConfig.getVehicleID());
        visitEntity.setCustomerID(getCustomerEntity().getCustomerID());
        visitEntity.setVisitActivityID(getCustomerEntity().getVisitActivityID());
        visitEntity.setCustomerInfoName(getCustomerEntity().getCustomerName());
        visitEntity.setRoutePlanID(getCustomerEntity().getRoutePlanID());
        visitEntity.setRouteID(CustomerListFragment_RouteSelected.getState().getTodaySelectedRouteId());
        visitEntity.setIsOutLine(getCustomerEntity().isOutLine()?"1":"0");
        Object obj = DBHelper.getScalar(R.string.sql_check_outLine_visit_plan,
                    new Object[]{getCustomerEntity().getCustomerID(), VSfaInnerClock.getCurrentDateTime4DB()});

        if (obj != null) {
            visitEntity.setRoutePlanID((String) obj);
            visitEntity.setIsOutLine("0");
        }

        visitEntity.setVisitTypeID(getVisitTypeEntity().getVisitTypeKey());
        visitEntity.setIsDelete("0");
        visitEntity.setVisitStatus(String.valueOf(1));

        visitEntity.setStartDateTime(mState.getVisitStartTime());
        visitEntity.setEndDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        visitEntity.setJudge(mState.getVisitEvaluation());
        visitEntity.setRemark(mState.getVisitNote());

        visitEntity.setMS48ID(VSfaConfig.getCPRCategoryID(getVisitTypeEntity().getVisitTypeKey(), getCustomerEntity().getCustomerID()));
        visitEntity.setDeliveryTaskID(VSfaConfig.getDeliveryTaskID());

        LocationEx currentLocation1 = getCurrentLocation();
        if (currentLocation1 != null && currentLocation1.getLongitude() > 0 && currentLocation1.getLatitude() > 0) {
            visitEntity.setLNG(String.valueOf(currentLocation1.getLongitude()));
            visitEntity.setLAT(String.valueOf(currentLocation1.getLatitude()));
            if (currentLocation1.isHadAddress()) {
                visitEntity.setLocation(currentLocation1.getAddress());
            }
        }
        return visitEntity;
    }

    @Override
    public final String getVisitNote() {
        return mState.getVisitNote();
    }

    @Override
    public final void setVisitNote(String note) {
        mState.setVisitNote(note);
    }

    @Override
    public String getVisitStartTime() {
        return mState.getVisitStartTime();
    }

    private GPSConfigEntity getGPSConfig() {
        // Loaded from the DAO on first use; a null result is fetched again on the next call, and
        // checkDataConfigIsOk rejects it.
        if(mGPSConfigEntity ==null)
            mGPSConfigEntity = new GPSConfigEntity.DAO(this).getGPSConfig();
        return mGPSConfigEntity;
    }

    private List<CprGroupEntity> getAllCprGroups() {
        // A customer with a CPR category group ID gets that group's list; otherwise groups are
        // loaded by account and customer. The result is cached for all three addCprSteps calls.
        if (mCprGroups == null) {
            if (!TextUtils.isEmpty(getCustomerEntity().getCPRCategoryCustomerGroupID())) {
                mCprGroups = new CprGroupEntity.DAO(this).getListByCategoryGroupID(getCustomerEntity().getCPRCategoryCustomerGroupID());
            } else {
                mCprGroups = new CprGroupEntity.DAO(this).getList(VSfaConfig.getLastLoginEntity().getAccountID(), getCustomerEntity().getCustomerID());
            }
        }
        return mCprGroups;
    }

    private List<CprGroupEntity> mCprGroups=null;
    @Override
    public void addNewOrder() {
        // index ends as the position just after the last step using the first order fragment
        // class; it stays -1 when there is no such step, and then nothing is added.
        int index = -1;
        boolean isNewOrder2Exsit = false;
        for(WorkStep item : getWorkStepConfigList()){
            if(item.ClassType.equals(CM01_LesseeCM.isEnableMultiProductUnitsMode()? VehicleOrderFragment_MPU.class:VehicleOrderFragment.class)){
                // For example, with the order step at 3, the new step goes in at 4 and every later
                // step moves one place to the right.
                index= getWorkStepConfigList().indexOf(item)+1;//订单采集放在订单后面
            }

            if(item.ClassType.equals(CM01_LesseeCM.isEnableMultiProductUnitsMode()? VehicleOrderFragment2_MPU.class:VehicleOrderFragment2.class)){
                isNewOrder2Exsit =true;//第二单已存在
            }
        }
        if(index!=-1 && !isNewOrder2Exsit){
            // The new step's Args are filled like those of the other steps, using the current
            // visit record ID and customer.
            WorkStep newOrderStep = addNewOrder_getWorkStep();

            //记录插入工序的位置
            getWorkStepConfigList().add(index, newOrderStep);
            //通知更新
            mViewPageAdapter.notifyDataSetChanged();
            //更新tab按钮
            LayoutInflater inflator = LayoutInflater.from(this);
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.MATCH_PARENT);
            RadioButton tabBtn = (RadioButton)inflator.inflate(R.layout.work_manager_step_tab_item, null);
            tabBtn.setText(newOrderStep.getTitleDisplayString());
            tabBtn.setTag(newOrderStep);
            //记录Tab按钮对应的VisitStep
            newOrderStep.TabButton = tabBtn;
            //向Tab组添加按钮
            mTabGroup.addView(tabBtn, index, lp);
            //选中新加的Tab
            mTabGroup.check(tabBtn.getId());
            ViewUtils.runOnSizeReady(getView(R.id.horizontalScrollView), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // Runs once the strip has a size, so smoothScrollTheButton can use real tab
                    // widths.
                    restoreLastWorkStep();
                    return true;
                }
            });
            // A count above 0 turns addNewOrder_isEnabled off and makes addNewOrder_restore add
            // the step again when the list is rebuilt.
            mState.setNewOrderCount(mState.getNewOrderCount()+1);
        }
    }

    private WorkStep addNewOrder_getWorkStep() {
        // Builds the second order step with its fragment and manager classes chosen by multi-unit
        // mode; its ID is the fragment's simple class name.
        WorkStep newOrderStep = new WorkStep(this);
        newOrderStep.Title = "订单采集2";
        newOrderStep.ClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? VehicleOrderFragment2_MPU.class:VehicleOrderFragment2.class;
        newOrderStep.ID = newOrderStep.ClassType.getSimpleName();
        newOrderStep.StateManagerClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? VehicleOrderManager2_MPU.class:VehicleOrderManager2.class;
        getWorkStepConfigList_InitWorkStepArgs(newOrderStep);
        return newOrderStep;
    }

    @Override
    public boolean addNewOrder_isEnabled() {
        // A second order is offered only when multi-order is enabled and none has been added yet.
        return CM01_LesseeCM.isEnableMultiOrder() && mState.getNewOrderCount()==0;
    }

    @Override
    @Nullable
    public <T extends IStateManager> T getStateManager(@NonNull Class<T> tClass){
        // The requested class may be replaced, based on the customer, before lookup, so the cache
        // key is the class actually created.
        tClass = net.fentalio.vsfa.v132v.promotion.PromotionManager.getTrueStateManager(tClass, getCustomerEntity().getCustomerID());
        IStateManager instance = mStateManagerClassTypeAndInstanceMap.get(tClass);
        if(instance==null){
            try {
                // A no-argument constructor is tried first; its absence falls back to the single
                // String constructor, which receives the customer ID.
                try {
                    mStateManagerClassTypeAndInstanceMap.put(tClass, instance = (IStateManager)(tClass.getDeclaredConstructor().newInstance()));
                } catch (NoSuchMethodException e) { // written with only a (String customerId) constructor: the JMLMP / JMLYP_OLD fee step's managers
                    mStateManagerClassTypeAndInstanceMap.put(tClass, instance = (IStateManager)(tClass.getDeclaredConstructor(String.class).newInstance(getCustomerEntity().getCustomerID())));
                }
                LogEx.d(TAG, "getStateManager", "tClass=",tClass.getSimpleName(),"instance=",instance.getClass().getSimpleName()+"@"+Integer.toHexString(instance.hashCode()));
            } catch (Exception e) {
                LogEx.d(TAG, "getStateManager 实例化异常", "tClass=", tClass.getSimpleName(), "instance=", instance, e);
                // Any other construction failure is rethrown, so a caller never receives a null
                // manager for a valid class.
                throw new RuntimeException(e);//XXX:必须异常终止,不然有NPE风险;
            }
        }
        //noinspection unchecked
        return (T) instance;
    }

    private void restoreLastWorkStep() {
        int lastPageSelectedIndex = mState.getLastPageSelectedIndex();
        // An index outside the current list, such as one left over from a longer list, falls back
        // to page 0 and is saved.
        if (lastPageSelectedIndex < 0 || lastPageSelectedIndex >= getWorkStepConfigList().size()) {
            lastPageSelectedIndex = 0;
            mState.setLastPageSelectedIndex(lastPageSelectedIndex);
        }
        WorkStep lastStep = getWorkStepConfigList().get(lastPageSelectedIndex);
        // Checking the tab fires onCheckedChanged, which moves the pager to this page.
        lastStep.TabButton.setChecked(true);
        mState.putStepHadShowed(lastStep.ID, 1);
        smoothScrollTheButton(lastStep.TabButton);
        // The pager already shows page 0, and selecting the page it shows does not call
        // onPageSelected, so the first page is told directly.
        if (lastPageSelectedIndex == 0) {
            VSfaBaseFragment fragmentInstance = this.mViewPageAdapter.getFragmentInstance(lastPageSelectedIndex);
            if (fragmentInstance == null) {
                LogEx.e("restoreLastWorkStep", "lastPageSelectedIndex==0时理论上不会出现的情况：fragmentInstance==null", this);
            } else {
                fragmentInstance.performPageSelected();//触发切换的操作
            }
        }
    }

    private void initContent() {//这里需要保证幂等性，:)
        // A pager that already exists means the pages were built; returning here keeps photo and
        // locate callbacks from building them twice.
        if(mViewPager!=null) {
            LogEx.e("initContent ●︿●", "是谁！居然想重复调用我！赶紧好好检查代码去！" );
            return;
        }
        // Started here and stopped in onDestroy.
        ScanHelper.startScanService(this);
        // With a single step, the first page is also the last and page 0 gets no page change, so
        // the save button must be enabled here.
        getView(R.id.btnRight).setEnabled(getWorkStepConfigList().size() == 1);
        getView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener(WorkManagerActivity.this));
        getView(R.id.btnRight).setBackgroundResource(getWorkStepConfigList().size() == 1?R.drawable.primary_button_bg_selector:0);
        getView(R.id.txvRight).setVisibility(getWorkStepConfigList().size() == 1?View.VISIBLE:View.GONE);
        getTextView(R.id.txvScore).setTextSize(getWorkStepConfigList().size() == 1?16:20);
        getTextView(R.id.txvScore).setVisibility(View.VISIBLE);
        getTextView(R.id.txvScore).setText(TextUtils.getString(R.string.z2001));
        refreshAmount();
        if (getWorkStepConfigList().size() == 1) {
            getTextView(R.id.txvScore).setTextColor(getResources().getColor(R.color.other_button_text_color));
        }
        // With scoring off, the score label and its divider are hidden and the save button is set
        // to 30 dp high.
        if(!CM01_LesseeCM.isOpenPingFen()){
            getTextView(R.id.txvScore).setVisibility(View.GONE);
            this.getView(R.id.btnRightDiliver).setVisibility(View.GONE);
            this.getView(R.id.btnRight).getLayoutParams().height = ScreenUtils.dip2px(30.0F);
        }

        mViewPager = (ViewPager) findViewById(R.id.viewPager1);
        mViewPager.addOnPageChangeListener(this);
        // Keeps up to four pages on each side of the current one alive, so more step fragments
        // stay attached for exitAfterSave and save.
        mViewPager.setOffscreenPageLimit(4);
        mTabGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        mTabGroup.setOnCheckedChangeListener(this);
        LayoutInflater inflator = LayoutInflater.from(this);
        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.MATCH_PARENT);
        for (WorkStep item : getWorkStepConfigList()) {
            RadioButton btn = (RadioButton) inflator.inflate(R.layout.work_manager_step_tab_item, null);
            btn.setText(item.getTitleDisplayString());
            btn.setTag(item);
            item.TabButton = btn;
            // A required step shows the marker unless it was already shown and its check()
            // currently passes.
            if (item.Required) {
                boolean isRight = false;
                if (mState.getStepHadShowed(item.ID) == 1) {
                    List<String> errorMessages = item.check();
                    if (errorMessages == null || errorMessages.size() == 0) {
                        isRight = true;
                    }
                }

                if (isRight)
                    btn.setCompoundDrawables(null,null,null,null);
                else
                    btn.setCompoundDrawablesWithIntrinsicBounds(null,null, ResourceUtils.getDrawable(R.drawable.ic_oval_read_bg),null);
            }
            mTabGroup.addView(btn, lp);
        }

        mViewPageAdapter = new VisitPageAdapter(this, getWorkStepConfigList());
        mViewPager.setAdapter(mViewPageAdapter);
        // -1 means no page has been selected yet, so page 0 is checked and marked as shown
        // directly; otherwise the saved page is restored once the strip has a size.
        if (mState.getLastPageSelectedIndex() == -1) {
            mState.setLastPageSelectedIndex(0);
            WorkStep lastStep = getWorkStepConfigList().get(0);
            lastStep.TabButton.setChecked(true);
            mState.putStepHadShowed(lastStep.ID, 1);
        } else {
            ViewUtils.runOnSizeReady(getView(R.id.horizontalScrollView), new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    restoreLastWorkStep();
                    return true;
                }
            });
        }
    }

    private List<WorkStep> getWorkStepConfigList() {
        // Steps are added in a fixed order, whatever the order of the permission codes. The save
        // flow depends on that order because it treats the last step as the finishing one.
        if(mWorkStepConfigList==null) {
            mWorkStepConfigList = new ArrayList<>();
            if (getWorkStepPermissionList().contains("01")) {
                WorkStep step = new WorkStep(this);
                step.Title = VSfaI18N.getResText("AppStr_VisitStep_BeginVisit_01");//拜访准备
                step.TitleResId = R.string.title_BeginVisit;
                step.ClassType = BeginVisitFragment.class;
                step.ID = BeginVisitFragment.class.getSimpleName();
                mWorkStepConfigList.add(step);
            }
            if (getWorkStepPermissionList().contains("02")) {
                WorkStep step = new WorkStep(this);
                step.Title = VSfaI18N.getResText("AppStr_VisitStep_CustomerInfo_02");//客户信息
                step.TitleResId = R.string.title_CustomerInfo;
                step.ClassType = CustomerDetailFragment.class;
                step.ID = CustomerDetailFragment.class.getSimpleName();
                mWorkStepConfigList.add(step);
            }
            // CPR groups are placed at three points in the order, chosen by each group's Place
            // value 0, 1 or 2.
            addCprSteps(0);
            if (getWorkStepPermissionList().contains("12")) {
                WorkStep step = new WorkStep(this);
                step.Title = VSfaI18N.getResText("AppStr_VisitStep_Cost_12");//费用
                step.TitleResId = R.string.title_FeeArgeeMent;
                net.fentalio.vsfa.v113v.fee.FeeInitFactory.initWorkStep(step); // the fee mode's fragment (C461)
                step.Args.putString("当前工作模版Entity对应的JSON", JsonUtils.toJson(new net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity())); // its fragments read the template's work type key: a standard visit has none
                step.ID = FeeFragment.class.getSimpleName();
                mWorkStepConfigList.add(step);
            }
            if (getWorkStepPermissionList().contains("20")) {
                WorkStep step = new WorkStep(this);
                step.Title = VSfaI18N.getResText("AppStr_VisitStep_Order_06");//订单采集
                step.TitleResId = R.string.title_Exchange_Order;
                // Permission "20" reuses the order title text but its own fragment, with the first
                // order manager classes.
                step.ClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? ExchangeOrderFragment_MPU.class:ExchangeOrderFragment.class;
                step.ID = step.ClassType.getSimpleName();
                step.StateManagerClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? VehicleOrderManager_MPU.class: VehicleOrderManager.class;
                mWorkStepConfigList.add(step);
            }
            if (getWorkStepPermissionList().contains("14")) {
                WorkStep step = new WorkStep(this);
                step.Title = VSfaI18N.getResText("AppStr_VisitStep_Award_14");
                step.TitleResId = R.string.title_AwardCard;
                step.ClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? TicketFragment_MPU.class: TicketFragment.class;
                step.ID = step.ClassType.getSimpleName();
                step.StateManagerClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? TicketManager_MPU.class:TicketManager.class;
                mWorkStepConfigList.add(step);
            }
            if (getWorkStepPermissionList().contains("13")) {
                WorkStep step = new WorkStep(this);
                step.Title = VSfaI18N.getResText("AppStr_VisitStep_Reserve_13");//预定
                step.TitleResId = R.string.label_use_type_name_06_ding;
                step.ClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? ReserveFragment_MPU.class: ReserveFragment.class;
                step.ID = step.ClassType.getSimpleName();
                step.StateManagerClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? ReserveManager_MPU.class: ReserveManager.class;
                mWorkStepConfigList.add(step);
            }
            if (getWorkStepPermissionList().contains("06")) {
                WorkStep step = new WorkStep(this);
                step.Title = VSfaI18N.getResText("AppStr_VisitStep_Order_06");//订单采集
                step.TitleResId = R.string.title_Order;
                step.ClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? VehicleOrderFragment_MPU.class:VehicleOrderFragment.class;
                step.ID = step.ClassType.getSimpleName();
                step.StateManagerClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? VehicleOrderManager_MPU.class: VehicleOrderManager.class;
                mWorkStepConfigList.add(step);
            }

            // A second order recorded in mState is put back right after the order step, the same
            // position addNewOrder gives it, so restored indices still match.
            addNewOrder_restore();

            if (getWorkStepPermissionList().contains("05")) {
                WorkStep step = new WorkStep(this);
                step.Title = VSfaI18N.getResText("AppStr_VisitStep_ReturnSales_05");//退货
                step.TitleResId = R.string.title_ReturnSales;
                step.ClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? ReturnSalesFragment_MPU.class:ReturnSalesFragment.class;
                step.ID = step.ClassType.getSimpleName();
                step.StateManagerClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? ReturnSalesManager_MPU.class:ReturnSalesManager.class;
                mWorkStepConfigList.add(step);
            }
            if (getWorkStepPermissionList().contains("21")) {
                WorkStep step = new WorkStep(this);
                step.Title = VSfaI18N.getResText("AppStr_VisitStep_Exchange_Product_21");//产品换货
                step.TitleResId = R.string.title_Exchange;
                step.ClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? ExchangeProductTwoModeFragment.class: ExchangeProductFragment.class;
                step.ID = step.ClassType.getSimpleName();
                step.StateManagerClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? ExchangeProductManager_MPU.class: ExchangeProductManager.class;
                mWorkStepConfigList.add(step);
            }
            if (getWorkStepPermissionList().contains("16")) {
                WorkStep step = new WorkStep(this);
                step.Title = VSfaI18N.getResText("AppStr_VisitStep_Delivery_16");//配送
                step.TitleResId = R.string.label_sh_type_02_peisong;
                step.ClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? DeliveryFragment_MPU.class: DeliveryFragment.class;
                step.ID = step.ClassType.getSimpleName();
                step.StateManagerClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? DeliveryManager_MPU.class: DeliveryManager.class;
                mWorkStepConfigList.add(step);
            }
            if (getWorkStepPermissionList().contains("04")) {
                WorkStep step = new WorkStep(this);
                step.Title = VSfaI18N.getResText("AppStr_VisitStep_Sell_04");//销售
                step.TitleResId = R.string.title_Sell;
                step.ClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? SellFragment_MPU.class:SellFragment.class;
                step.ID = step.ClassType.getSimpleName();
                step.StateManagerClassType = CM01_LesseeCM.isEnableMultiProductUnitsMode()? SellManager_MPU.class:SellManager.class;
                // 启用促销(v132)且客户有可选活动时:销售步骤分为"销售"与"促销"两页
                if (step.ClassType == SellFragment_MPU.class && net.fentalio.vsfa.v132v.promotion.PromotionManager.isEnableAndHadPromotion(getCustomerEntity().getCustomerID()))
                    step.ClassType = net.fentalio.vsfa.v132v.promotion.SellFragment_TwoModeWithPromotion.class;
                mWorkStepConfigList.add(step);
            }
            addCprSteps(1);
            if (getWorkStepPermissionList().contains("07")) {
                WorkStep step = new WorkStep(this);
                step.Title = VSfaI18N.getResText("AppStr_VisitStep_MakeCollections_07");//收款
                step.TitleResId = R.string.title_MakeCollections;
                step.ClassType = MakeCollectionsFragment.class;
                step.ID = MakeCollectionsFragment.class.getSimpleName();
                step.StateManagerClassType = MakeCollectionsManager.class;
                mWorkStepConfigList.add(step);
            }

            addCprSteps(2);
            if (getWorkStepPermissionList().contains("08")) {
                WorkStep step = new WorkStep(this);
                step.Title = VSfaI18N.getResText("AppStr_VisitStep_FinishVisit_08");//结束拜访
                step.TitleResId = R.string.title_FinishVisit;
                step.ClassType = FinishVisitFragment.class;
                step.ID = FinishVisitFragment.class.getSimpleName();
                step.StateManagerClassType = FinishVisitManager.class;
                mWorkStepConfigList.add(step);
            }

            // Args are filled only after every step is in the list, so each step is initialised
            // exactly once.
            for (WorkStep item : mWorkStepConfigList) {
                getWorkStepConfigList_InitWorkStepArgs(item);
            }
        }
        return mWorkStepConfigList;
    }

    private void getWorkStepConfigList_InitWorkStepArgs(WorkStep item) {
        //XXX:注意getExtras()是本Activity的数据，每个步骤都复制一份
        item.Args.putAll(getIntent().getExtras());
        // Every step gets the visit record ID from mState, which is why this must run after
        // onCreate has set it.
        item.Args.putString("通过getArguments()传递过来的拜访记录（VisitRecord）对应KEY", mState.getVisitRecordId());
        item.Args.putString("拜访的客户ID", getCustomerEntity().getCustomerID());
        item.Args.putString("拜访的客户名称", getCustomerEntity().getCustomerName());
        item.Args.putString("拜访的客户编码", getCustomerEntity().getCustomerNumber());
        item.Args.putString("拜访的客户地址", getCustomerEntity().getAddress());
        item.Args.putString("拜访时与客户的距离差", "");
        item.Args.putString("拜访的客户支付类型", getCustomerEntity().getPaymentType());
        item.Args.putString("产品客户组id", getCustomerEntity().getProductCustomerGroupID());
        // The step's ID and display title go into its Args so the fragment can identify its own
        // step.
        item.Args.putString("记录当前Fragment所属的WorkStep的ID", item.ID);
        item.Args.putString("记录当前Fragment所属的WorkStep的Title显示名称", item.getTitleDisplayString());
        // A visit type's step has no MS139 setup of its own here: an empty one hands on the default step config.
        item.Args.putString(WorkSuperBaseFragment.ARGUMENTS_EXTRA_KEY_STR_MS139_ENTITY_JSON, JsonUtils.toJson(new net.fentalio.vsfa.v031v.worktemplate.entity.MS139_WorkStepEntity()));
    }

    /**
     * Adds the CPR steps whose Place parses to the given value; a missing or unparseable Place
     * counts as 0. With CPR permission but no groups, the toast appears on each of the three
     * calls.
     */
    private void addCprSteps(int place) {
        if (getWorkStepPermissionList().contains("09")) {
            if (getAllCprGroups().size() > 0) {
                for (CprGroupEntity cprGroupEntity : getAllCprGroups()) {
                    if (Utils.obj2int(cprGroupEntity.getPlace(), 0) != place)
                        continue;
                    WorkStep step = new WorkStep(this);
                    // The step ID is the group's RS28 TID, so CPR steps sharing CprFragment still
                    // have distinct shown flags and score keys.
                    step.ID = cprGroupEntity.getRS28_TID();
                    step.Title = cprGroupEntity.getGroupName();
                    step.TitleResId = R.string.title_Cpr;
                    step.ClassType = CprFragment.class;
                    step.StateManagerClassType = CprManager.class;
                    step.Args.putString("接收“管理者界面”传递过来的参数对象的JSON数据", cprGroupEntity.toJson());
                    // Mode key 2, or a group in the required list, makes the step required. Its
                    // flag is set to 0 only while still -1, so a 1 from an earlier showing is
                    // kept.
                    if (cprGroupEntity.getModeKey() == 2 || RS27_CPRObjectGroup_CPRGroupEntity.DAO.getRrequiredCprGroupIDList().contains(cprGroupEntity.getCPRGroupID())){
                        step.Required= true;
                        if(mState.getStepHadShowed(step.ID)==-1)
                            mState.putStepHadShowed(step.ID, 0);//XXX：设置为初始值，供后续实时更新为1或0；
                    }
                    mWorkStepConfigList.add(step);
                }
            } else {
                ToastEx.show(R.string.info_error_cpr_config_is_empty);
            }
        }
    }


    private void addNewOrder_restore() {
        // Re-adds the second order only when order permission "06" is present and mState records
        // that one was added, matching addNewOrder's insert.
        if(getWorkStepPermissionList().contains("06") && mState.getNewOrderCount()>0) {
            WorkStep newOrderStep = addNewOrder_getWorkStep();
            mWorkStepConfigList.add(newOrderStep);
        }
    }
}
