/*
 * Collects per-object values, choices and photos for the KPI items of one CPR group inside a work
 * step, then turns them into database-ready rows. initData must run first. It reads the group
 * passed as JSON in the arguments, loads the KPI items and the object rows, picks a ListMode and
 * builds a nested Bundle of earlier values for the adapter to start from. The adapter holds the
 * live input and sends photo requests back through mHandler, and onActivityResult returns the
 * photos to it. onSave and save read the adapter's Bundle and publish the validation errors and a
 * CprNeedSaveData under the group TID in the step's state manager.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgsWithTypeList;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelWithTypeListActivity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.TS05_BLLPicEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprKpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprObjectsEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS141_WorkCPRCollectEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS143_WorkCPRCollectScoreEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS76_CPRCollectLastEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.TS52_WorkCPRCollectPhotoEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_CameraActivity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;

/**
 * Also serves as the Handler callback for messages posted by the list adapters and as the listener
 * for the "collect or not" radio group shown in collect mode 2.
 */
public class CprFragment extends WorkBaseFragment<CprManager>
        implements Handler.Callback, RadioGroup.OnCheckedChangeListener {
    /**接收“管理者界面”传递过来的参数对象的JSON数据*/
    public static final String ARGUMENTS_EXTRA_KEY_STR_RS27_ENTITY_JSON = "接收“管理者界面”传递过来的参数对象的JSON数据";
    /**
     * Passed to every adapter so that photo and delete messages reach handleMessage on the looper
     * of the thread that built the fragment.
     */
    private final Handler mHandler = new Handler(this);
    /**
     * KPI items loaded for this template and CPR group; validation and save walk the same list for
     * every object, so each object gets one entry per item.
     */
    private List<KpiItemEntity> mKpiList;
    /**
     * Distinct first-level objects in load order, deduplicated with contains, so a row repeated
     * for several second-level objects adds its first-level object only once.
     */
    private List<CprSimpleObjectEntity> mObject1List;
    /**
     * Second-level objects grouped under their first-level object; any entry at all switches the
     * fragment to Mode2.
     */
    private Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> mObject1AndObject2ListMap;
    /**
     * Raw object rows of the group; when this is null or empty, save clears the whole state
     * manager instead of building rows.
     */
    private List<CprObjectsEntity> mObjectAllList;
    private ExpandableListView mListView;

    /**
     * First-level objects the user picked through the Add dialog, or restored from instance state
     * or shared history. Validation and save use this list instead of mObject1List whenever the
     * collect mode is not 1.
     */
    private final List<CprSimpleObjectEntity> mLastCheckedObject1ListEntitys = new ArrayList<>();
    /**
     * Group index of the last quick-search hit, or -1 when nothing has matched yet; the adapter
     * searches onward from it.
     */
    private int mLastMatchItemPosition = -1;
    /**
     * Visit id taken from the last-collection rows, or from instance state after recreation; save
     * copies it into CprNeedSaveData.
     */
    private String LastVisitRecordID;
    /**
     * Decided once in initData from the shape of the object rows; it selects the adapter class and
     * the loops used by validation and save.
     */
    private ListMode mListMode;

    /**
     * Defaults to 1 and is replaced in initData by the step config. In 1 every object is
     * collected, in 2 the user first answers the radio group, and in 3 objects are added by hand
     * in Mode1 and Mode2.
     */
    private int mCprCollectMode = 1;
    @Nullable
    private CprExpandableListAdapterBase mCprExpandableListAdapter;

    /**
     * Cache for the group entity parsed from the arguments; fill it only through
     * getRS27_CPRObjectGroup_CPRGroupEntity.
     */
    private RS27_CPRObjectGroup_CPRGroupEntity mRS27_CPRObjectGroup_CPRGroupEntity;

    /**
     * Builds one unsaved collect row for an item from the per-object value Bundle, with a new UUID
     * on every call. The caller adds the object fields. The AI value is filled only when the item
     * holds an original OCR result. Chosen values are joined with commas, so ["A","B"] becomes
     * "A,B".
     */
    @NonNull
    private MS141_WorkCPRCollectEntity getCprCollectEntity(
            @NonNull KpiItemEntity kpiItemEntity
            , @NonNull Bundle kpiItemsBundle
    ) {
        MS141_WorkCPRCollectEntity entity = new MS141_WorkCPRCollectEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        entity.setWorkRecordID(getVisitRecordID());
        entity.setWorkDate(requireContext());
        entity.setWorkStepID(getMS139_WorkStepEntity().getTID());
        entity.setRS24ID(kpiItemEntity.getValue("RS24_TID"));
        entity.setRS27ID(getRS27_CPRObjectGroup_CPRGroupEntity().getTID());

        entity.setCPRItemID(kpiItemEntity.getItemID());
        entity.setCPRItemName(kpiItemEntity.getItemName());
        entity.setAIItemValue(kpiItemEntity.getAiOcrOriginalResult() == null ? null : TextUtils.valueOfNoNull(kpiItemEntity.getAiOcrOriginalResultFromBundle(kpiItemsBundle)));



        entity.setItemValue(android.text.TextUtils.join(",", kpiItemEntity.getHadInputOrChoiceValuesFromBundle(kpiItemsBundle)));
        //拼接结果为字符串"null"时视为无值
        if ("null".equalsIgnoreCase(entity.getItemValue())) {
            entity.setItemValue(null);
        }

        return entity;
    }

    /**
     * Turns the photos stored for an item in the Bundle into photo rows linked to
     * workCPRCollectID. Photos with an empty original path are skipped without using up a sequence
     * number, so photos [p1, blank, p3] give rows with sequences 1 and 2.
     */
    private List<TS52_WorkCPRCollectPhotoEntity> getCprCollectPhotoList(
            @NonNull KpiItemEntity kpiItemEntity
            , @NonNull Bundle kpiItemsBundle
            , @NonNull String workCPRCollectID
    ) {

        List<TS52_WorkCPRCollectPhotoEntity> listCprCollectPhotos = new ArrayList<>();

        List<PhotoPanelEntity> photoPanelEntities = kpiItemEntity.getHadTakedPhotosFromBundle(kpiItemsBundle);
        // With no photos, an empty list returns before any row is built.
        if (photoPanelEntities.size() == 0) {
            return listCprCollectPhotos;
        }

        int i = 1;
        for (PhotoPanelEntity photo : kpiItemEntity.getHadTakedPhotosFromBundle(kpiItemsBundle)) {
            if (TextUtils.isEmpty(photo.getOriginalPath())) {
                continue;
            }
            TS52_WorkCPRCollectPhotoEntity cprCollectPhotoEntity = new TS52_WorkCPRCollectPhotoEntity();
            cprCollectPhotoEntity.setTID(RandomUtils.getRrandomUUID());
            cprCollectPhotoEntity.setWorkCPRCollectID(workCPRCollectID);
            cprCollectPhotoEntity.setPhotoDateTime(photo.getPhotoDate());
            // The path saved to the row comes from getOriginalPath4save, not from the original
            // path checked above.
            cprCollectPhotoEntity.setCPRItemImageUrl(photo.getOriginalPath4save());
            cprCollectPhotoEntity.setPhotoTypeKey(kpiItemEntity.getPhotoTypeKey());
            cprCollectPhotoEntity.setSequence(NumberUtils.getInt(i));
            cprCollectPhotoEntity.setIsDelete("0");
            cprCollectPhotoEntity.setWorkRecordID(getVisitRecordID());
            // Accuracy, longitude, latitude and address are written only when the photo carries
            // GPS info; otherwise those fields stay unset.
            if (photo.getGpsInfo() != null) {
                cprCollectPhotoEntity.setAccuracy(String.valueOf(photo.getGpsInfo().getAccuracy()));
                cprCollectPhotoEntity.setLNG(String.valueOf(photo.getGpsInfo().getLongitude()));
                cprCollectPhotoEntity.setLAT(String.valueOf(photo.getGpsInfo().getLatitude()));
                cprCollectPhotoEntity.setLocation(photo.getGpsInfo().getAddress());
            }
            listCprCollectPhotos.add(cprCollectPhotoEntity);

            i += 1;
        }

        return listCprCollectPhotos;
    }

    /**
     * Creates the score row that pairs with one collect row. The item's self score goes through
     * NumberUtils.getPrice, and the date comes from the internal clock at save time.
     */
    @NonNull
    private MS143_WorkCPRCollectScoreEntity getCprCollectScoreEntity(double score, @NonNull String workCPRCollectID) {
        MS143_WorkCPRCollectScoreEntity scoreEntity = new MS143_WorkCPRCollectScoreEntity();
        scoreEntity.setTID(RandomUtils.getRrandomUUID());
        scoreEntity.setWorkCPRCollectID(workCPRCollectID);
        scoreEntity.setSelfScore(NumberUtils.getPrice(score));
        scoreEntity.setIsDelete("0");
        scoreEntity.setWorkDate(VSfaInnerClock.getCurrentDateTime4DB());
        return scoreEntity;
    }

    /**
     * Builds one photo panel entry per item for the all-in-one capture screen. It includes only
     * items that allow capture, have control type 4 and are not door photos, so the user can
     * switch between these items in a single camera session.
     */
    @NonNull
    private List<PhotoPanelArgs> getPhotoPanelArgsList() {
        List<PhotoPanelArgs> photoPanelArgsList = new ArrayList<>();
        for (KpiItemEntity kpiItemEntity : mCprExpandableListAdapter.mKpiList) {
            if (!kpiItemEntity.isCapture() || kpiItemEntity.getControlType() == KpiItemEntity.CONTROL_TYPE_19_DOOR_PHOTO) {
                continue;
            }
            if (kpiItemEntity.getControlType() == KpiItemEntity.CONTROL_TYPE_4_NONE) {
                PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
                photoPanelArgs.ID = kpiItemEntity.getItemID();
                photoPanelArgs.Name = kpiItemEntity.getItemName();
                photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
                photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
                List<PhotoPanelEntity> photoPanelEntities = kpiItemEntity.getHadTakedPhotos();
                // A last entry with a blank original path is dropped before the list goes to the
                // panel.
                if(photoPanelEntities.size() != 0){
                    PhotoPanelEntity photoPanelEntity = photoPanelEntities.get(photoPanelEntities.size() - 1);
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(photoPanelEntity.getOriginalPath())){
                        photoPanelEntities.remove(photoPanelEntity);
                    }
                }
                photoPanelArgs.PhotoList = photoPanelEntities;

                photoPanelArgs.StartMode = 1;
                photoPanelArgs.addWaterMark("03", getCustomerName());
                photoPanelArgs.addWaterMark("04", getCustomerNumber());
                photoPanelArgs.addWaterMark("05", getAddress());
                photoPanelArgs.addWaterMark("DISTANCE", getDistance());
                //图片保存到的路径
                photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                photoPanelArgs.DefaultStartFrontCamera = kpiItemEntity.getTakePhotoOnlyOptions().isDefaultStartFrontCamera();
                // This overrides the config-wide take count set a few lines above, so the item's
                // own option is the value the panel receives.
                photoPanelArgs.MaxPhotoTakeCount = kpiItemEntity.getTakePhotoOnlyOptions().getImageMaxTakeCount();
                photoPanelArgsList.add(photoPanelArgs);
            }
        }
        return photoPanelArgsList;
    }

    /**
     * Parses the group JSON from the fragment arguments the first time it is needed and reuses the
     * object afterwards; many callers use its TID as the state-manager key.
     */
    public final RS27_CPRObjectGroup_CPRGroupEntity getRS27_CPRObjectGroup_CPRGroupEntity() {
        if (mRS27_CPRObjectGroup_CPRGroupEntity == null) {
            mRS27_CPRObjectGroup_CPRGroupEntity = JsonUtils.fromJson(BundleHelper.getArgs(this).getString(ARGUMENTS_EXTRA_KEY_STR_RS27_ENTITY_JSON), RS27_CPRObjectGroup_CPRGroupEntity.class);
        }
        return mRS27_CPRObjectGroup_CPRGroupEntity;
    }

    /**
     * Lists messages for missing required input, keyed by mode. Mode0 adds one name per failing
     * item. Mode1 adds the object name once per object. Mode2 adds "object1:object2" once per
     * pair, for example "A:B". An item that is not missing but lacks cached AI auto-score info
     * adds a formatted z1012 message instead.
     */
    private List<String> getRequiredAndNoValueList(@NonNull Bundle mKpiItemValueWithObjectMap) {
        List<String> list = new ArrayList<>();
        switch (mListMode) {
            case Mode0: {
                // Mode0 holds exactly one object, so its value Bundle is read by that object's
                // MS51_TID.
                Bundle bundleForKpiItemList = mKpiItemValueWithObjectMap.getBundle(mObject1List.get(0).MS51_TID);
                for (KpiItemEntity kpiItemEntity : mKpiList) {
                    if (kpiItemEntity.isRequiredAndNoValue(bundleForKpiItemList)) {
                        list.add(kpiItemEntity.getItemName());
                    }else if(AI_OCR_Manager.isHadNoAutoScoreCachedInfoInDB(kpiItemEntity, getVisitRecordID(), 6)){
                        list.add(String.format(TextUtils.getString(R.string.z1012), kpiItemEntity.getItemName()));
                    }
                }
            }
            break;
            case Mode1: {
                // Collect mode 1 checks every object; other modes check only the objects the user
                // added.
                for (CprSimpleObjectEntity object1 : (mCprCollectMode != 1 ? mLastCheckedObject1ListEntitys : mObject1List)) {
                    Bundle bundleForKpiItemList = mKpiItemValueWithObjectMap.getBundle(object1.MS51_TID);
                    for (KpiItemEntity kpiItemEntity : mKpiList) {
                        if (kpiItemEntity.isRequiredAndNoValue(bundleForKpiItemList)) {
                            list.add(object1.Name);
                            // break stops at the first failing item, so an object with several
                            // gaps is listed once.
                            break;
                        }else if(AI_OCR_Manager.isHadNoAutoScoreCachedInfoInDB(kpiItemEntity, getVisitRecordID(), 6)){
                            list.add(String.format(TextUtils.getString(R.string.z1012), kpiItemEntity.getItemName()));
                            break;
                        }
                    }
                }
            }
            break;
            case Mode2: {
                for (CprSimpleObjectEntity object1 : (mCprCollectMode != 1 ? this.mLastCheckedObject1ListEntitys : mObject1List)) {
                    ArrayList<CprSimpleObjectEntity> object2List = mObject1AndObject2ListMap.get(object1);
                    // A first-level object with no second-level objects has nothing to check in
                    // Mode2.
                    if (object2List == null || object2List.isEmpty())
                        continue;
                    for (CprSimpleObjectEntity object2 : object2List) {
                        Bundle bundleForKpiItemList = mKpiItemValueWithObjectMap.getBundle(object2.MS51_TID);
                        for (KpiItemEntity kpiItemEntity : mKpiList) {
                            if (kpiItemEntity.isRequiredAndNoValue(bundleForKpiItemList)) {
                                list.add(object1.Name + ":" + object2.Name);
                                break;
                            }else if(AI_OCR_Manager.isHadNoAutoScoreCachedInfoInDB(kpiItemEntity, getVisitRecordID(), 6)){
                                list.add(String.format(TextUtils.getString(R.string.z1012), kpiItemEntity.getItemName()));
                                break;
                            }
                        }
                    }
                }
            }
            break;
        }
        return list;
    }

    /**
     * Handles requests from the adapter. The top-right button opens the item's photo panel, and
     * uses the AI variant only when global AI auto-scoring and the item's AI option are both on.
     * The grid button sends door photos to their own request code. Otherwise it picks the
     * all-in-one screen, then the AI OCR camera, then the AI or the plain panel, in that order.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case KpiListViewAdapter.MSG_WHAT_TAKE_PHOTO_FROM_RIGHT_TOP_BUTTON:
                KpiItemEntity kpiItemEntity = (KpiItemEntity) msg.obj;
                PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
                photoPanelArgs.ID = kpiItemEntity.getItemID();
                photoPanelArgs.Name = kpiItemEntity.getItemName();
                photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
                photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
                photoPanelArgs.addWaterMark("03", getCustomerName());
                photoPanelArgs.addWaterMark("04", getCustomerNumber());
                photoPanelArgs.addWaterMark("05", getAddress());
                photoPanelArgs.addWaterMark("DISTANCE", getDistance());
                //图片保存到的路径
                photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                // Existing photos go to the panel so it can show them and count them against the
                // take limit.
                photoPanelArgs.PhotoList = kpiItemEntity.getHadTakedPhotos();
                photoPanelArgs.DefaultStartFrontCamera = kpiItemEntity.getTakePhotoOnlyOptions().isDefaultStartFrontCamera();
                photoPanelArgs.MaxPhotoTakeCount = kpiItemEntity.getTakePhotoOnlyOptions().getImageMaxTakeCount();
                if(AI_OCR_Manager.isEnableAiOcr4AutoScore()) {
                    if(kpiItemEntity.getTakePhotoOnlyOptions().isEnableAI()) {
                        PhotoPanelActivity.openPhotoPanel4Ai(this, REQUEST_CODE_TAKE_PHOTO_FROM_RIGHT_TOP_BUTTON, 6, photoPanelArgs);
                    }else{
                        PhotoPanelActivity.openPhotoPanel(this, REQUEST_CODE_TAKE_PHOTO_FROM_RIGHT_TOP_BUTTON, photoPanelArgs);
                    }
                }else {
                    PhotoPanelActivity.openPhotoPanel(this, REQUEST_CODE_TAKE_PHOTO_FROM_RIGHT_TOP_BUTTON, photoPanelArgs);
                }
                break;
            case KpiListViewAdapter.MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW:
                View photoGridView = (View) msg.obj;
                kpiItemEntity = (KpiItemEntity) photoGridView.getTag();
                photoPanelArgs = new PhotoPanelArgs();
                photoPanelArgs.ID = kpiItemEntity.getItemID();
                photoPanelArgs.Name = kpiItemEntity.getItemName();
                photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
                photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
                // A door photo takes exactly one picture and sends no earlier photo list.
                if (kpiItemEntity.getControlType() == KpiItemEntity.CONTROL_TYPE_19_DOOR_PHOTO) {
                    photoPanelArgs.MaxPhotoTakeCount = 1;
                } else {
                    List<PhotoPanelEntity> lstPhotos = kpiItemEntity.getHadTakedPhotos();
                    // The last entry of the item's photo list is removed before the list is passed
                    // to the panel.
                    lstPhotos.remove(lstPhotos.size() - 1);
                    photoPanelArgs.PhotoList = lstPhotos;
                }
                photoPanelArgs.StartMode = 1;
                photoPanelArgs.addWaterMark("03", getCustomerName());
                photoPanelArgs.addWaterMark("04", getCustomerNumber());
                photoPanelArgs.addWaterMark("05", getAddress());
                photoPanelArgs.addWaterMark("DISTANCE", getDistance());
                //图片保存到的路径
                photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                if (kpiItemEntity.getControlType() == KpiItemEntity.CONTROL_TYPE_19_DOOR_PHOTO) {
                    photoPanelArgs.DefaultStartFrontCamera = CM01_LesseeCM.isDefaultStartFrontCamera4TakeDoorPhoto();
                    PhotoPanelActivity.openPhotoPanel(CprFragment.this, REQUEST_CODE_TAKE_DOOR_PHOTO, photoPanelArgs);
                }else {
                    if(CM01_LesseeCM.isEnableAllInOneTakePhotoMode()) {
                        PhotoPanelArgsWithTypeList photoPanelArgsWithTypeList = new PhotoPanelArgsWithTypeList();
                        photoPanelArgsWithTypeList.setSelectedType(photoPanelArgs);
                        // In all-in-one mode the tapped item becomes the selected type, and every
                        // capture item is offered beside it.
                        photoPanelArgsWithTypeList.setTypeItemList(this.getPhotoPanelArgsList());
                        PhotoPanelWithTypeListActivity.openPhotoPanel(CprFragment.this, REQUEST_CODE_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW, photoPanelArgsWithTypeList);
                    }else if(AI_OCR_Manager.isEnableStartAiOcrCamera4AutoScore(kpiItemEntity)){
                        onAiOcrTakePhotoButtonClick(photoPanelArgs, kpiItemEntity);
                    }else {
                        if (AI_OCR_Manager.isEnableAiOcr4AutoScore()) {
                            if (kpiItemEntity.getTakePhotoOnlyOptions().isEnableAI()) {
                                PhotoPanelActivity.openPhotoPanel4Ai(this, REQUEST_CODE_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW, 6, photoPanelArgs);
                            } else {
                                photoPanelArgs.DefaultStartFrontCamera = kpiItemEntity.getTakePhotoOnlyOptions().isDefaultStartFrontCamera();
                                photoPanelArgs.MaxPhotoTakeCount = kpiItemEntity.getTakePhotoOnlyOptions().getImageMaxTakeCount();
                                PhotoPanelActivity.openPhotoPanel(CprFragment.this, REQUEST_CODE_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW, photoPanelArgs);
                            }
                        } else {
                            photoPanelArgs.DefaultStartFrontCamera = kpiItemEntity.getTakePhotoOnlyOptions().isDefaultStartFrontCamera();
                            photoPanelArgs.MaxPhotoTakeCount = kpiItemEntity.getTakePhotoOnlyOptions().getImageMaxTakeCount();
                            PhotoPanelActivity.openPhotoPanel(CprFragment.this, REQUEST_CODE_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW, photoPanelArgs);
                        }
                    }
                }
                break;
            // The adapter sends this after removing a photo; redrawing the list is all the
            // fragment does.
            case KpiListViewAdapter.MSG_WHAT_DELETE_INDEX_PHOTO:
                mCprExpandableListAdapter.refresh();
                break;
            default:
                break;
        }
        // Returning false lets the Handler also run its own handleMessage after this callback.
        return false;
    }

    /**
     * 初始化读取数据
     */
    private Bundle initData(@Nullable Bundle savedInstanceState) {
        // The collect mode must be read before onCreateView_IsNeedDoIt and the adapter choice,
        // because both switch on it.
        mCprCollectMode = getMS139_WorkStepEntity().getConfig().getModeKey();
        mKpiList = new CprKpiItemEntity.DAO(getActivity()).getEntityList(getWorkTemplateID(), getRS27_CPRObjectGroup_CPRGroupEntity().getCPRGroupID());
        List<MS76_CPRCollectLastEntity> lastCollectList = new MS76_CPRCollectLastEntity.DAO(getActivity()).getLastCustomerCollect(getCustomerID(), "理论上这里应该传WorkTemplateId + WorkStepID,才能和RS27形成唯一", getRS27_CPRObjectGroup_CPRGroupEntity().getTID());
        Bundle fromBundle = savedInstanceState;
        if (fromBundle == null) {//仅在首次创建时恢复上次采集的数据
            if (!lastCollectList.isEmpty()) {
                fromBundle = new Bundle();
                Bundle cprCollectBundle = new Bundle();
                for (MS76_CPRCollectLastEntity lastCollectEntity : lastCollectList) {
                    // Set for every row, including rows skipped below for an empty value, so the
                    // last row's visit id is the one kept.
                    this.LastVisitRecordID = lastCollectEntity.getVisitRecordID();
                    String value = lastCollectEntity.getItemValue();
                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }
                    ArrayList<String> itemValueList = new ArrayList<>();
                    // For control types 3 and 11 the text is split at each comma, with an optional
                    // carriage return before it, so "a\r,b,c" becomes [a, b, c]; other types keep
                    // the whole string as one value.
                    if (lastCollectEntity.getControlType() == 3 || lastCollectEntity.getControlType() == 11) {
                        Collections.addAll(itemValueList, value.split("\r,|,"));
                    } else {
                        itemValueList.add(lastCollectEntity.getItemValue());
                    }
                    Bundle cprCollectTemp = cprCollectBundle.getBundle(lastCollectEntity.getMS51_TID());
                    // The first row for an object creates its inner Bundle; later rows for the
                    // same object add their item keys to it.
                    if (cprCollectTemp == null) {
                        cprCollectTemp = new Bundle();
                        cprCollectTemp.putStringArrayList(lastCollectEntity.getMS50_TID(), itemValueList);
                        cprCollectBundle.putBundle(lastCollectEntity.getMS51_TID(), cprCollectTemp);
                    } else {
                        cprCollectTemp.putStringArrayList(lastCollectEntity.getMS50_TID(), itemValueList);
                    }
                }
                fromBundle.putBundle(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), cprCollectBundle);
                LogEx.w("CPR", "如果初始化并且有上次采集则需要初始化上次采集值", "mLastCollectList.size=", lastCollectList.size(), "bundle1.size=", cprCollectBundle.size());
            }
            // Shared history is stored under the same group TID key, so when history exists it
            // replaces the last-collection values built above.
            fromBundle = restoreFromShareHistory(fromBundle);
        } else {
            // After recreation the saved state is passed on unchanged; only the visit id has to be
            // read back into the field here.
            this.LastVisitRecordID = fromBundle.getString("LastVisitRecordID");
        }
        mObjectAllList = new CprObjectsEntity.DAO(getActivity()).getCprObjectEntityList(getRS27_CPRObjectGroup_CPRGroupEntity().getCPRObjectGroupID());
        mObject1List = new ArrayList<>();
        mObject1AndObject2ListMap = new HashMap<>();
        for (CprObjectsEntity objectEntity : mObjectAllList) {
            CprSimpleObjectEntity object1 = new CprSimpleObjectEntity();
            object1.MS51_TID = objectEntity.getMS51_TID();
            object1.ID = objectEntity.getObject1ID();
            object1.Name = objectEntity.getObject1Name();
            object1.Type = objectEntity.getObject1TypeKey();
            object1.RS26_TID = objectEntity.getValue("RS26_TID");
            // Deduplication uses CprSimpleObjectEntity's equals; the map lookup below uses the
            // same key, so rows sharing a first-level object collect their second-level objects
            // into one list.
            if (!mObject1List.contains(object1)) {
                mObject1List.add(object1);
            }

            // A row with a blank Object2ID adds no second-level entry, and with no such entries at
            // all the fragment cannot enter Mode2.
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(objectEntity.getObject2ID())){
                ArrayList<CprSimpleObjectEntity> object2List = mObject1AndObject2ListMap.get(object1);
                if(object2List == null){
                    mObject1AndObject2ListMap.put(object1, object2List = new ArrayList<>());
                }

                // The second-level entry copies the row's MS51_TID and RS26_TID; in Mode2 these,
                // not the first-level values, key the values and the saved rows.
                CprSimpleObjectEntity object2 = new CprSimpleObjectEntity();
                object2.MS51_TID = objectEntity.getMS51_TID();
                object2.ID = objectEntity.getObject2ID();
                object2.Name = objectEntity.getObject2Name();
                object2.Type = objectEntity.getObject2TypeKey();
                object2.RS26_TID = objectEntity.getValue("RS26_TID");
                object2List.add(object2);
            }
        }
        // Any second-level object means Mode2. Exactly one first-level object of type "00" means
        // Mode0. Anything else, such as two first-level objects and no second-level ones, means
        // Mode1.
        if (mObject1AndObject2ListMap.size() > 0) {
            this.mListMode = ListMode.Mode2;
        } else if (mObject1List.size() == 1 && "00".equals(mObject1List.get(0).Type)) {
            this.mListMode = ListMode.Mode0;
        } else {
            this.mListMode = ListMode.Mode1;
        }
        return fromBundle;
    }

    private static final int REQUEST_CODE_TAKE_DOOR_PHOTO                 = 1;//拍摄门头照片
    private static final int REQUEST_CODE_TAKE_PHOTO_FROM_RIGHT_TOP_BUTTON = 2;//从列表右上角的拍照按钮处拍照
    private static final int REQUEST_CODE_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW   = 3;//从GridView的拍照按钮处拍照

    /**
     * Only RESULT_OK results are applied; any other result just refreshes the list so it matches
     * the adapter's current data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode){
                case REQUEST_CODE_TAKE_DOOR_PHOTO:
                {//拍摄门头照片
                    PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                    // The door photo flow asks for one picture, so only the first returned photo
                    // is used.
                    PhotoPanelEntity photoPanelEntity = photoPanelArgs.PhotoList.get(0);
                    TS05_BLLPicEntity photoEntity = new TS05_BLLPicEntity();
                    photoEntity.setTID(RandomUtils.getRrandomUUID());
                    photoEntity.setIsDelete("0");
                    //存完整路径
                    photoEntity.setPhotocURL(photoPanelEntity.getOriginalPath());
                    photoEntity.setPhotoDateTime(VSfaInnerClock.getCurrentDateTime4DB());
                    photoEntity.setPhotoType("04");
                    // The door photo row is handed to the host activity rather than kept in the
                    // adapter; the refresh below redraws whatever the list shows for it.
                    if (getActivity() != null && getActivity() instanceof WorkStepManagerActivity) {
                        ((WorkStepManagerActivity) getActivity()).setTakedDoorPhotoEntity(photoEntity);
                    }
                    mCprExpandableListAdapter.refresh();
                }
                break;
                case REQUEST_CODE_TAKE_PHOTO_FROM_RIGHT_TOP_BUTTON:
                {//从列表右上角的拍照按钮处拍照
                    PhotoPanelArgs photoPanelArgs = PhotoPanelActivity
                            .getPhotoPanelArgs(data);
                    mCprExpandableListAdapter.onTakePhotoSuccessed(photoPanelArgs.ID, photoPanelArgs.PhotoList);
                }
                break;
                case REQUEST_CODE_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW:
                {//从GridView的拍照按钮处拍照
                    // This has to match the branch taken in handleMessage, because the all-in-one
                    // screen returns a list of types instead of a single PhotoPanelArgs.
                    if(CM01_LesseeCM.isEnableAllInOneTakePhotoMode()) {
                        onActivityResult_WhenOnAllInOneTakeMode(data);
                    }else {
                        PhotoPanelArgs photoPanelArgs = PhotoPanelActivity
                                .getPhotoPanelArgs(data);
                        mCprExpandableListAdapter.onTakePhotoSuccessed(photoPanelArgs.ID, photoPanelArgs.PhotoList);
                    }
                }
                break;
            }
        } else {
            mCprExpandableListAdapter.refresh();
        }
    }

    /**
     * Gives each item's photos from the all-in-one screen to the adapter by item ID. Any exception
     * is logged with the intent instead of being thrown, and photos for items processed before the
     * failure stay applied.
     */
    private void onActivityResult_WhenOnAllInOneTakeMode(Intent data) {
        try {
            for(PhotoPanelArgs photoPanelArgs: PhotoPanelWithTypeListActivity.getPhotoPanelArgsWithTypeList(data).getTypeItemList()) {
                mCprExpandableListAdapter.onTakePhotoSuccessed(photoPanelArgs.ID, photoPanelArgs.PhotoList);
            }
        }catch(Exception ex){
            LogEx.e(this.getClass().getSimpleName(), "onActivityResult_WhenOnAllInOneTakeMode", ex, data.toString());
        }
    }

    /**
     * Opens the AI OCR camera for one item, passing the customer, visit, template, step group and
     * item IDs. The listener sends the returned photos and the final OCR results to the adapter,
     * which is read when the callback fires.
     */
    private void onAiOcrTakePhotoButtonClick(PhotoPanelArgs photoPanelArgs, KpiItemEntity kpiItemEntity){
        AI_OCR_CameraActivity.startForResult(
                mFragment
                , new AI_OCR_Args()
                        .setAiOcrType(6)
                        .setCustomerID(getCustomerID())
                        .setVisitId(getVisitRecordID())
                        .setWorkTemplateID(getWorkTemplateID())
                        .setWorkStepGroupID(this.getWorkStepGroupID())
                        .setCPRItemID(kpiItemEntity.getItemID())
                        .setFkId(getVisitRecordID())
                        .setFkTableKey("MS140_WorkRecord")
                        .setIsZhanShouMode(getMS137_WorkTemplateEntity().isZhanShouMode())
                , photoPanelArgs, new OnAiOcrFinishedListener() {


                    @Override
                    public void onActivityResult(int requestCode, Intent data) {
                        // The photo list is read only for an OK result; otherwise the adapter is
                        // left as it is.
                        if (requestCode != Activity.RESULT_OK) {
                            return;
                        }
                        PhotoPanelArgs photoPanelArgs = PhotoPanelActivity
                                .getPhotoPanelArgs(data);
                        mCprExpandableListAdapter.onTakePhotoSuccessed(photoPanelArgs.ID, photoPanelArgs.PhotoList);

                        super.onActivityResult(requestCode, data);
                    }

                    @Override
                    public void onAiOcrFinished(@NonNull AI_OCR_Result results) {
                        mCprExpandableListAdapter.onAiOcrFinalSuccess(results);
                    }
                });
    }

    /**
     * Handles the collect/not-collect choice. The choice is stored per customer and group so
     * onCreateView_RestoreView can restore it. Choosing to collect fills the single object in
     * Mode0 or shows the Add button. Switching to not collect after any earlier check asks for
     * confirmation, because that discards the collected data.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.canCollect) {
            getStateManager().setCprModelKeyStatus(getCustomerID(), getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), R.id.canCollect);
            // The tag marks that the group has been checked once; later not-collect choices then
            // go through the dialog.
            getRadioGroup(R.id.radioGroupIsCollect).setTag(Boolean.TRUE);//here set a TAG, flag for isAllowChecked
            if (this.mListMode == ListMode.Mode0) {
                this.mCprExpandableListAdapter.setObject1List(this.mObject1List);
                this.mCprExpandableListAdapter.refresh();
            } else {
                getView(R.id.btnAdd).setVisibility(View.VISIBLE);
            }

        } else if (checkedId == R.id.unCanCollect) {
            // With no tag, this is the first check since the view was built, such as the restore
            // in onCreateView_RestoreView, so the choice is stored without a prompt.
            if (getRadioGroup(R.id.radioGroupIsCollect).getTag() == null) {
                getStateManager().setCprModelKeyStatus(getCustomerID(), getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), R.id.unCanCollect);
                getRadioGroup(R.id.radioGroupIsCollect).setTag(Boolean.TRUE);//here set a TAG, flag for isAllowChecked
                return;
            }
            getRadioGroup(R.id.radioGroupIsCollect).setTag(Boolean.TRUE);//here set a TAG, flag for isAllowChecked
            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setMessage(TextUtils.getString(R.string.info_ThisOperationWillLostWhenPageCollectAllData))
                    .setNegativeButton(net.fentalio.framework.R.string.label_No, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            // The listener is detached while restoring the collect choice so this
                            // method does not run again for the programmatic check.
                            getRadioGroup(R.id.radioGroupIsCollect).setOnCheckedChangeListener(null);
                            getRadioGroup(R.id.radioGroupIsCollect).check(R.id.canCollect);
                            getRadioGroup(R.id.radioGroupIsCollect).setOnCheckedChangeListener(CprFragment.this);
                        }
                    })
                    .setPositiveButton(net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            // Confirming clears the adapter, the selection and the shared history,
                            // save data and error entries for this group, so a later save starts
                            // empty.
                            getStateManager().setCprModelKeyStatus(getCustomerID(), getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), R.id.unCanCollect);
                            getView(R.id.btnAdd).setVisibility(View.GONE);

                            //清除之前采集过的信息
                            mCprExpandableListAdapter.setObject1List(null);
                            mCprExpandableListAdapter.getKpiItemValueWithObjectMap().clear();
                            mLastCheckedObject1ListEntitys.clear();
                            getStateManager().setHistoryAdapterList(getCustomerID(), getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), null);
                            getStateManager().setNeedSaveData(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), null);
                            getStateManager().setErrorList(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), null);
                        }
                    }).show();
        }
    }

    /**
     * The order matters: initData must set the mode and lists before the views that read them, and
     * the restore step comes last because it may pass a selection to the adapter created by
     * onCreateView_ListView.
     */
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle cprCollectBundle = initData(savedInstanceState);

        View view = inflater.inflate(R.layout.work_cpr, container, false);
        this.onCreateView_IsNeedDoIt();
        this.onCreateView_SearchView();
        this.onCreateView_ListView(cprCollectBundle);
        this.onCreateView_ButtonAdd();
        this.onCreateView_RestoreView();
        return view;
    }

    /**
     * In Mode1 and Mode2 the Add button opens a multi-choice dialog over all first-level objects
     * with the current selection pre-checked. Items are matched by ID, so restored instances still
     * show as selected. The result goes through onReceiveCheckedObject1List.
     */
    private void onCreateView_ButtonAdd() {
        getView(R.id.btnAdd).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mListMode) {
                    case Mode1:
                    case Mode2: {
                        if(getActivity() == null){return;}
                        MessageUtils.showMultiChoiceListDialog(getActivity()
                                , getString(R.string.label_add)
                                , mObject1List
                                , mLastCheckedObject1ListEntitys
                                , new MessageUtils.OnItemEqualsListener<CprSimpleObjectEntity>() {
                                    @Override
                                    public boolean equals(@NonNull CprSimpleObjectEntity item1, @NonNull CprSimpleObjectEntity item2) {
                                        return android.text.TextUtils.equals(item1.ID, item2.ID);
                                    }
                                }
                                , new MessageUtils.OnMultiItemsSelectedListener<CprSimpleObjectEntity>() {
                                    @Override
                                    public void OnMultiItemsSelected(@Nullable List<CprSimpleObjectEntity> selectedItemList) {
                                        onReceiveCheckedObject1List(selectedItemList);//接收选择结果并刷新界面
                                    }
                                });
                    }
                    break;
                }
            }
        }));
    }

    /**
     * Sets which controls show for the collect mode. Mode 2 shows the radio group and hides Add
     * until the user chooses to collect. Mode 1, and any unknown value through the shared default
     * label, hides both. Mode 3 hides the radio group and shows Add only in Mode1 and Mode2.
     */
    private void onCreateView_IsNeedDoIt() {
        // The listener is attached before onCreateView_RestoreView checks a button, so restored
        // choices go through onCheckedChanged.
        getRadioGroup(R.id.radioGroupIsCollect).setOnCheckedChangeListener(this);

        //根据通用采集的方式设置不同的视图
        switch (mCprCollectMode) {
            case 2:
                getRadioGroup(R.id.radioGroupIsCollect).setVisibility(View.VISIBLE);
                getView(R.id.radioGroupIsCollectLine).setVisibility(View.VISIBLE);
                getView(R.id.btnAdd).setVisibility(View.GONE);
                break;
            default:
            case 1: {
                getRadioGroup(R.id.radioGroupIsCollect).setVisibility(View.GONE);
                getView(R.id.radioGroupIsCollectLine).setVisibility(View.GONE);
                getView(R.id.btnAdd).setVisibility(View.GONE);
            }
            break;
            case 3: {
                getRadioGroup(R.id.radioGroupIsCollect).setVisibility(View.GONE);
                getView(R.id.radioGroupIsCollectLine).setVisibility(View.GONE);
                switch (mListMode) {
                    case Mode1:
                    case Mode2:
                        getView(R.id.btnAdd).setVisibility(View.VISIBLE);
                        break;
                    default:
                        getView(R.id.btnAdd).setVisibility(View.GONE);
                        break;
                }
            }
            break;
        }
    }

    /**
     * Creates the adapter class for the list mode with the starting object lists and values. The
     * full object list is given up front only where the collect mode gathers every object: 1 or 3
     * in Mode0, 1 in Mode1 and Mode2. A selection restored from the Bundle takes the place of the
     * starting list in Mode1 and Mode2.
     */
    private void onCreateView_ListView(Bundle cprCollectBundle) {
        mListView = (ExpandableListView) getView(R.id.listView);
        mListView.setGroupIndicator(null);

        List<CprSimpleObjectEntity> object1List;
        Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> object1AndObject2ListMap;
        switch (this.mListMode) {
            case Mode0:
                mListView.setDividerHeight((int) getResources().getDimension(R.dimen.items_separator_line_height));
                mListView.setAdapter(this.mCprExpandableListAdapter = new CprExpandableListAdapter0(getActivity()
                        , this.mListView
                        , this.getRS27_CPRObjectGroup_CPRGroupEntity()
                        , (mCprCollectMode == 1 || mCprCollectMode == 3) ? mObject1List : null
                        , null
                        , mKpiList
                        , cprCollectBundle
                        , mHandler));
                break;
            case Mode1:
                object1List = (mCprCollectMode == 1) ? mObject1List : null;
                if (cprCollectBundle != null) {
                    ArrayList<CprSimpleObjectEntity> lastCheckedObject1List = cprCollectBundle.getParcelableArrayList("mLastCheckedObject1ListEntitys");//需要注意该值域object1List有个逻辑关系：采集模式下mLastCheckedObject1ListEntitys是object1List的子集
                    if (lastCheckedObject1List != null && lastCheckedObject1List.size() > 0) {
                        this.mLastCheckedObject1ListEntitys.clear();
                        this.mLastCheckedObject1ListEntitys.addAll(lastCheckedObject1List);
                        object1List = lastCheckedObject1List;
                    }
                }
                mListView.setAdapter(this.mCprExpandableListAdapter = new CprExpandableListAdapter1(getActivity()
                        , this.mListView
                        , this.getRS27_CPRObjectGroup_CPRGroupEntity()
                        , object1List
                        , null
                        , mKpiList
                        , cprCollectBundle
                        , mHandler));
                break;
            case Mode2:
                object1List = null;
                object1AndObject2ListMap = null;
                if(mCprCollectMode == 1){
                    object1List = mObject1List; //默认
                    object1AndObject2ListMap = mObject1AndObject2ListMap;
                }
                if (cprCollectBundle != null) {
                    ArrayList<CprSimpleObjectEntity> lastCheckedObject1List = cprCollectBundle.getParcelableArrayList("mLastCheckedObject1ListEntitys");//需要注意该值域object1List有个逻辑关系：采集模式下mLastCheckedObject1ListEntitys是object1List的子集
                    if (lastCheckedObject1List != null && lastCheckedObject1List.size() > 0) {
                        this.mLastCheckedObject1ListEntitys.clear();
                        this.mLastCheckedObject1ListEntitys.addAll(lastCheckedObject1List);
                        object1List = lastCheckedObject1List;
                        // A restored selection also needs the second-level map, which is otherwise
                        // given only in collect mode 1.
                        object1AndObject2ListMap = mObject1AndObject2ListMap;
                    }
                }
                mListView.setAdapter(this.mCprExpandableListAdapter = new CprExpandableListAdapter2(getActivity()
                        , this.mListView
                        , this.getRS27_CPRObjectGroup_CPRGroupEntity()
                        , object1List
                        , object1AndObject2ListMap
                        , mKpiList
                        , cprCollectBundle
                        , mHandler));
                break;
        }
        // Refreshes the list when the customer image sync broadcasts, so new images can show;
        // onDestroy unregisters this receiver.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mCprExpandableListAdapter != null) {
                    mCprExpandableListAdapter.refresh();
                }
            }
        });
    }

    /**
     * Restores the collect/not-collect choice saved for this customer and group, where -1 means
     * none was saved. For a collect choice it also replays the saved selection, because the
     * adapter was built without it.
     */
    private void onCreateView_RestoreView() {
        int cprModelKeyStatus = getStateManager().getCprModelKeyStatus(getCustomerID(), getRS27_CPRObjectGroup_CPRGroupEntity().getTID());
        if(cprModelKeyStatus != -1){
            if(cprModelKeyStatus == R.id.canCollect){
                getView(R.id.btnAdd).setVisibility(View.VISIBLE);
                getRadioButton(R.id.canCollect).setChecked(true);
                List<CprSimpleObjectEntity> object1List = getStateManager().getHistoryAdapterList(getCustomerID(), getRS27_CPRObjectGroup_CPRGroupEntity().getTID());
                if(object1List != null){
                    onReceiveCheckedObject1List(object1List);//接收选择结果并刷新界面
                }
            }else if(cprModelKeyStatus == R.id.unCanCollect){
                getRadioButton(R.id.unCanCollect).setChecked(true);
            }
        }
    }

    /**
     * Does nothing unless the step config enables the quick search bar. Typing starts a new search
     * from the top by resetting the last match. The next button searches with direction 0 and the
     * previous button with direction 1, both from the last match.
     */
    private void onCreateView_SearchView() {
        if (!getMS139_WorkStepEntity().getConfig().isShowQuickSearchBar()) {
            return;
        }
        getView(R.id.searchLinearLayout).setVisibility(View.VISIBLE);
        setHasOptionsMenu(true);
        this.getEditText(R.id.edtSearchText).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                mLastMatchItemPosition = -1;
                quicklyLocate(s.toString(), 0);
            }
        });
        getView(R.id.btnNextItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quicklyLocate(getEditText(R.id.edtSearchText).getText().toString(), 0);
            }
        });
        getView(R.id.btnPreItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quicklyLocate(getEditText(R.id.edtSearchText).getText().toString(), 1);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView_ListView so the receiver does not outlive
        // the fragment.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        if (mCprExpandableListAdapter != null)
            mCprExpandableListAdapter.onUserVisibleHintChanged(true);
    }

    @Override
    public void onPageUnSelected() {
        // Leaving the page saves, so switching steps publishes the current input and errors to the
        // state manager.
        onSave();
    }

    /**
     * Takes a new first-level selection: it stores it in the field, in the shared history for
     * later restoring, and in the adapter. Mode2 also gives the adapter the second-level map.
     */
    private void onReceiveCheckedObject1List(List<CprSimpleObjectEntity> selectedItemList) {
        this.mLastCheckedObject1ListEntitys.clear();
        this.mLastCheckedObject1ListEntitys.addAll(selectedItemList);
        getStateManager().setHistoryAdapterList(getCustomerID(), getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), selectedItemList);
        switch (mListMode){
            case Mode0:
            case Mode1:
                this.mCprExpandableListAdapter.setObject1List(selectedItemList);
                break;
            case Mode2:
                this.mCprExpandableListAdapter.setObject1List(selectedItemList);
                this.mCprExpandableListAdapter.setObject1AndObject2ListMap(mObject1AndObject2ListMap);
                break;
        }
        this.mCprExpandableListAdapter.refresh();
    }

    @Override
    public void onSave() {
        //先使文本控件失去焦点（用户可能编辑了某个文本输入框尚未失去焦点，但点击了“下一步”则会每一次TextChange后检查填写是否合法）
        if(mCprExpandableListAdapter != null)
            mCprExpandableListAdapter.onUserVisibleHintChanged(false);
        // In collect mode 2 nothing is saved until a choice is made and, outside Mode0, at least
        // one object is added. Choosing not to collect only clears the error list; the save data
        // cleared by the confirmation dialog stays cleared.
        if (this.mCprCollectMode == 2) {
            int isCollectButtonId = getRadioGroup(R.id.radioGroupIsCollect).getCheckedRadioButtonId();
            if (isCollectButtonId == -1)//尚未选择是否采集
            {
                this.getStateManager().setErrorList(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), Collections.singletonList("尚未选择是否采集"));
            } else if (isCollectButtonId == R.id.canCollect) {
                if (this.mListMode != ListMode.Mode0 && this.mLastCheckedObject1ListEntitys.isEmpty())//尚未添加任何对象
                {
                    this.getStateManager().setErrorList(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), Collections.singletonList("尚未添加任何对象进行采集"));
                } else {
                    save();
                }
            } else if (isCollectButtonId == R.id.unCanCollect) {//不采集
                this.getStateManager().setErrorList(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), null);
            }
        } else {
            save();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The selection is written only when it is non-empty, which matches the size check on
        // restore in onCreateView_ListView.
        if (mLastCheckedObject1ListEntitys.size() > 0)
            outState.putParcelableArrayList("mLastCheckedObject1ListEntitys", (ArrayList<? extends Parcelable>) this.mLastCheckedObject1ListEntitys);
        if (mCprExpandableListAdapter != null) {
            // The adapter adds its own input values to the same Bundle, which initData later
            // passes back to it.
            mCprExpandableListAdapter.onSaveInstanceState(outState);
        }
        outState.putString("LastVisitRecordID", LastVisitRecordID);
        super.onSaveInstanceState(outState);
    }

    /**
     * Asks the adapter for the next group matching key from the last match. -1 shows a not-found
     * toast and -2 does nothing. Any other value expands and scrolls to that group and shows its
     * 1-based index, so a hit at group 4 is reported as item 5.
     */
    private void quicklyLocate(String key, int direction) {
        if (mCprExpandableListAdapter == null) return;
        int position = mCprExpandableListAdapter.quicklyLocate(key, mLastMatchItemPosition, direction);
        switch (position) {
            case -1://没匹配到的
                ToastEx.show(TextUtils.getString(R.string.p1327) + key + "”的项");
                break;
            case -2:
                break;
            default:
                mListView.expandGroup(position);
                mListView.smoothScrollToPosition(mListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(position)));
                mLastMatchItemPosition = position;
                ToastEx.show(TextUtils.getString(R.string.p1288) + (position + 1) + "项");
                break;
        }
    }

    /**
     * Rebuilds the input stored in the state manager for this group, so values survive when the
     * fragment is recreated from scratch. RS26 and RS24 IDs are mapped to CPR object and item IDs,
     * and photos are grouped by collect row. Each value is put under object ID, then item ID, with
     * its photos under item ID plus "PHOTO", for example "K1PHOTO".
     */
    private Bundle restoreFromShareHistory(@Nullable Bundle cprCollectBundle) {
        List<MS141_WorkCPRCollectEntity> listCprCollects = getStateManager().getCprCollectEntity(getRS27_CPRObjectGroup_CPRGroupEntity().getTID());
        // Without shared history, the input Bundle comes back unchanged, whether it is null or
        // holds last-collection values.
        if (listCprCollects == null || listCprCollects.isEmpty()) {
            return cprCollectBundle;
        }
        List<CprObjectRS> rs26ToCprobjectID = new CprObjectRS.CprObjectRSDao(getActivity()).getCPRObjectRS();
        List<CprObjectRS> rs24ToCprItemID = new CprObjectRS.CprObjectRSDao(getActivity()).getCPRRS24();
        Map<String, String> rs26ToCprobjectIDMap = new HashMap<>();
        for (CprObjectRS temp : rs26ToCprobjectID) {
            rs26ToCprobjectIDMap.put(temp.getTID(), temp.getCPRObjectID());
        }
        Map<String, String> rs24ToCprItemIDMap = new HashMap<>();
        for (CprObjectRS temp : rs24ToCprItemID) {
            rs24ToCprItemIDMap.put(temp.getTID(), temp.getCPRItemID());
        }

        List<TS52_WorkCPRCollectPhotoEntity> listCprCollectPhotos = getStateManager().getCprCollectEntityPhoto(getRS27_CPRObjectGroup_CPRGroupEntity().getTID());
        Map<String, List<PhotoPanelEntity>> cprCollectPhotoMap = new HashMap<>();
        if (listCprCollectPhotos != null) {
            LogEx.w("CPR", "构造图片历史恢复数据", "listCprCollectPhotos.size=", listCprCollectPhotos.size());
            for (TS52_WorkCPRCollectPhotoEntity cprCollectPhoto : listCprCollectPhotos) {
                String photoPath = cprCollectPhoto.getCPRItemImageUrl();
                String photoTime = cprCollectPhoto.getPhotoDateTime();
                String cprCollectID = cprCollectPhoto.getWorkCPRCollectID();
                PhotoPanelEntity photoPanelEntity = new PhotoPanelEntity();
                // The stored path is turned into an absolute file under the image directory before
                // the adapter uses it.
                photoPanelEntity.setOriginalPath(VSfaConfig.getImageSDFile(photoPath).getAbsolutePath());
                photoPanelEntity.setPhotoDate(photoTime);
                List<PhotoPanelEntity> photoPanelEntities = cprCollectPhotoMap.get(cprCollectID);
                if (photoPanelEntities != null) {
                    photoPanelEntities.add(photoPanelEntity);
                } else {
                    photoPanelEntities = new ArrayList<>();
                    photoPanelEntities.add(photoPanelEntity);
                    cprCollectPhotoMap.put(cprCollectID, photoPanelEntities);
                }
            }
        }
        LogEx.w("CPR", "构造图片历史恢复数据", "cprCollectPhotoMap.size=", cprCollectPhotoMap.size());

        if (cprCollectBundle == null) {
            cprCollectBundle = new Bundle();
        }
        Bundle historyBundle = new Bundle();
        for (MS141_WorkCPRCollectEntity temp : listCprCollects) {
            String value = temp.getItemValue();
            // A row with a null value is skipped together with its photos.
            if (value == null) {
                continue;
            }
            ArrayList<String> itemValueList = new ArrayList<>();
            String valuePicker = temp.getItemValue();
            String cprObject = rs26ToCprobjectIDMap.get(temp.getRS26ID());
            String cprItem = rs24ToCprItemIDMap.get(temp.getRS24ID());
            // Only the multi-choice control types 3, 11, 17 and 21 are split into several values.
            int controlType = -1;
            // The control type comes from the matching KPI item, and the last match wins; with no
            // match it stays -1 and the value is kept whole.
            for (KpiItemEntity kpi : mKpiList) {
                if (kpi.getItemID() != null && kpi.getItemID().equals(cprItem)) controlType = kpi.getControlType();
            }
            if (controlType == 3 || controlType == 11 || controlType == 17 || controlType == 21) {
                itemValueList.addAll(Arrays.asList(value.split("\r,|,")));
            } else {
                itemValueList.add(valuePicker);
            }
            List<PhotoPanelEntity> cprPhoto = cprCollectPhotoMap.get(temp.getTID());
            // Rows for the same CPR object share one inner Bundle, so all their items land under
            // that object's key.
            Bundle cprCollectTemp = historyBundle.getBundle(cprObject);
            if (cprCollectTemp == null) {
                cprCollectTemp = new Bundle();
                cprCollectTemp.putStringArrayList(cprItem, itemValueList);
                cprCollectTemp.putParcelableArrayList(cprItem + "PHOTO", (ArrayList<? extends Parcelable>) cprPhoto);
                historyBundle.putBundle(cprObject, cprCollectTemp);
            } else {
                cprCollectTemp.putStringArrayList(cprItem, itemValueList);
                cprCollectTemp.putParcelableArrayList(cprItem + "PHOTO", (ArrayList<? extends Parcelable>) cprPhoto);
            }
        }
        // This replaces any Bundle already stored under the group TID, such as the last-collection
        // values from initData.
        cprCollectBundle.putBundle(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), historyBundle);
        return cprCollectBundle;
    }

    /**
     * Turns the adapter's current input into CprNeedSaveData and stores it under the group TID.
     * Only items with a value or a photo produce a collect row. Each collect row gets a score row
     * and its photos, and review items also get a last-collection copy that initData reads on a
     * later visit. The required-input errors are stored first, whatever the mode.
     */
    private void save() {
        if (mObjectAllList == null || mObjectAllList.size() == 0) {
            // With no object rows there is nothing to collect, so the whole state manager is
            // cleared.
            getStateManager().clear();
        } else {
            Bundle mKpiItemValueWithObjectMap = mCprExpandableListAdapter.getKpiItemValueWithObjectMap();
            CprNeedSaveData cprNeedSaveData = new CprNeedSaveData();
            List<String> maliList = getRequiredAndNoValueList(mKpiItemValueWithObjectMap);
            getStateManager().setErrorList(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), maliList);
            List<MS141_WorkCPRCollectEntity> entityList = new ArrayList<>();
            List<MS143_WorkCPRCollectScoreEntity> scoreEntityList = new ArrayList<>();
            List<MS76_CPRCollectLastEntity> lastCollectList = new ArrayList<>();
            List<TS52_WorkCPRCollectPhotoEntity> listCprCollectPhotos = new ArrayList<>();
            List<String> maliListFiltered = null;
            switch (mListMode) {
                case Mode0: {
                    CprSimpleObjectEntity simpleObjectEntity = mObject1List.get(0);
                    Bundle bundleForKpiItemList = mKpiItemValueWithObjectMap.getBundle(simpleObjectEntity.MS51_TID);
                    for (KpiItemEntity kpiItemEntity : mKpiList) {
                        MS141_WorkCPRCollectEntity entity = null;
                        // An item with neither values nor photos gets no rows at all, and
                        // save_add2MaLiList then receives a null entity for it.
                        if (kpiItemEntity.getHadInputOrChoiceValuesFromBundle(bundleForKpiItemList).size() > 0
                                || kpiItemEntity.getHadTakedPhotosFromBundle(bundleForKpiItemList).size() > 0) {
                            entity = getCprCollectEntity(kpiItemEntity, bundleForKpiItemList);
                            entity.setRS26ID(simpleObjectEntity.RS26_TID);
                            entity.setObject1ID(simpleObjectEntity.ID);
                            entity.setObject1Name(simpleObjectEntity.Name);
                            entity.setObject1Type(simpleObjectEntity.Type);
                            entityList.add(entity);
                            scoreEntityList.add(getCprCollectScoreEntity(kpiItemEntity.getItemSelfScore(), entity.getTID()));
                            if (kpiItemEntity.isReview()) {
                                MS76_CPRCollectLastEntity lastEntity = save_copyCprCollectEntity(entity);
                                lastEntity.setObject1ID(simpleObjectEntity.ID);
                                lastEntity.setObject1Name(simpleObjectEntity.Name);
                                lastEntity.setObject1Type(simpleObjectEntity.Type);
                                lastCollectList.add(lastEntity);
                            }
                            List<TS52_WorkCPRCollectPhotoEntity> _listCprCollectPhotos = getCprCollectPhotoList(kpiItemEntity, bundleForKpiItemList, entity.getTID());
                            // Each photo row should already carry its collect row's TID; a
                            // mismatch is logged and corrected so the saved photos stay linked.
                            for(TS52_WorkCPRCollectPhotoEntity item504 : _listCprCollectPhotos){
                                if(!item504.getWorkCPRCollectID().equals(entity.getTID())){
                                    LogEx.e(this.getClass().getSimpleName(), "Mode0", "【理论上不会】出现TS17表关联不到MS52表的情况", entity.getTID());
                                    item504.setWorkCPRCollectID(entity.getTID());
                                }
                            }
                            listCprCollectPhotos.addAll(_listCprCollectPhotos);
                        }
                        // Called for every item, even one with no row, so a MaLi-type item makes
                        // the list non-null even when it adds no text.
                        maliListFiltered = save_add2MaLiList(maliListFiltered, entity, kpiItemEntity);
                    }
                }
                break;
                case Mode1: {
                    // The objects match those checked by getRequiredAndNoValueList, so errors and
                    // saved rows cover the same objects.
                    for (CprSimpleObjectEntity simpleObjectEntity : (mCprCollectMode != 1 ? mLastCheckedObject1ListEntitys : mObject1List)) {
                        Bundle bundleForKpiItemList = mKpiItemValueWithObjectMap.getBundle(simpleObjectEntity.MS51_TID);
                        for (KpiItemEntity kpiItemEntity : mKpiList) {
                            MS141_WorkCPRCollectEntity entity = null;
                            if (kpiItemEntity.getHadInputOrChoiceValuesFromBundle(bundleForKpiItemList).size() > 0
                                    || kpiItemEntity.getHadTakedPhotosFromBundle(bundleForKpiItemList).size() > 0) {
                                entity = getCprCollectEntity(kpiItemEntity, bundleForKpiItemList);
                                entity.setRS26ID(simpleObjectEntity.RS26_TID);
                                entity.setObject1ID(simpleObjectEntity.ID);
                                entity.setObject1Name(simpleObjectEntity.Name);
                                entity.setObject1Type(simpleObjectEntity.Type);
                                entityList.add(entity);
                                scoreEntityList.add(getCprCollectScoreEntity(kpiItemEntity.getItemSelfScore(), entity.getTID()));
                                if (kpiItemEntity.isReview()) {
                                    MS76_CPRCollectLastEntity lastEntity = save_copyCprCollectEntity(entity);
                                    lastEntity.setObject1ID(simpleObjectEntity.ID);
                                    lastEntity.setObject1Name(simpleObjectEntity.Name);
                                    lastEntity.setObject1Type(simpleObjectEntity.Type);
                                    lastCollectList.add(lastEntity);
                                }
                                List<TS52_WorkCPRCollectPhotoEntity> _listCprCollectPhotos = getCprCollectPhotoList(kpiItemEntity, bundleForKpiItemList, entity.getTID());
                                for(TS52_WorkCPRCollectPhotoEntity item504 : _listCprCollectPhotos){
                                    if(!item504.getWorkCPRCollectID().equals(entity.getTID())){
                                        LogEx.e(this.getClass().getSimpleName(), "Mode1", "【理论上不会】出现TS17表关联不到MS52表的情况", entity.getTID());
                                        item504.setWorkCPRCollectID(entity.getTID());
                                    }
                                }
                                listCprCollectPhotos.addAll(_listCprCollectPhotos);
                            }
                            maliListFiltered = save_add2MaLiList(maliListFiltered, entity, kpiItemEntity);
                        }
                    }
                }
                break;
                case Mode2: {
                    for (CprSimpleObjectEntity simpleObjectEntity1 : (mCprCollectMode != 1 ? mLastCheckedObject1ListEntitys : mObject1List)) {
                        // A first-level object without second-level objects produces no rows in
                        // Mode2.
                        ArrayList<CprSimpleObjectEntity> object2List = mObject1AndObject2ListMap.get(simpleObjectEntity1);
                        if(object2List == null)
                            continue;
                        for (CprSimpleObjectEntity simpleObjectEntity2 : object2List) {
                            Bundle bundleForKpiItemList = mKpiItemValueWithObjectMap.getBundle(simpleObjectEntity2.MS51_TID);
                            for (KpiItemEntity kpiItemEntity : mKpiList) {
                                MS141_WorkCPRCollectEntity entity = null;
                                if (kpiItemEntity.getHadInputOrChoiceValuesFromBundle(bundleForKpiItemList).size() > 0
                                        || kpiItemEntity.getHadTakedPhotosFromBundle(bundleForKpiItemList).size() > 0) {
                                    entity = getCprCollectEntity(kpiItemEntity, bundleForKpiItemList);
                                    // RS26 comes from the second-level object, because that row in
                                    // the object table holds the value.
                                    entity.setRS26ID(simpleObjectEntity2.RS26_TID);
                                    entity.setObject1ID(simpleObjectEntity1.ID);
                                    entity.setObject1Name(simpleObjectEntity1.Name);
                                    entity.setObject1Type(simpleObjectEntity1.Type);
                                    entity.setObject2ID(simpleObjectEntity2.ID);
                                    entity.setObject2Name(simpleObjectEntity2.Name);
                                    entity.setObject2Type(simpleObjectEntity2.Type);
                                    entityList.add(entity);
                                    scoreEntityList.add(getCprCollectScoreEntity(kpiItemEntity.getItemSelfScore(), entity.getTID()));
                                    if (kpiItemEntity.isReview()) {
                                        MS76_CPRCollectLastEntity lastEntity = save_copyCprCollectEntity(entity);
                                        lastEntity.setObject1ID(simpleObjectEntity1.ID);
                                        lastEntity.setObject1Name(simpleObjectEntity1.Name);
                                        lastEntity.setObject1Type(simpleObjectEntity1.Type);
                                        lastEntity.setObject2ID(simpleObjectEntity2.ID);
                                        lastEntity.setObject2Name(simpleObjectEntity2.Name);
                                        lastEntity.setObject2Type(simpleObjectEntity2.Type);
                                        lastCollectList.add(lastEntity);
                                    }
                                    List<TS52_WorkCPRCollectPhotoEntity> _listCprCollectPhotos = getCprCollectPhotoList(kpiItemEntity, bundleForKpiItemList, entity.getTID());
                                    for(TS52_WorkCPRCollectPhotoEntity item504 : _listCprCollectPhotos){
                                        if(!item504.getWorkCPRCollectID().equals(entity.getTID())){
                                            LogEx.e(this.getClass().getSimpleName(), "Mode2", "【理论上不会】出现TS17表关联不到MS52表的情况", entity.getTID());
                                            item504.setWorkCPRCollectID(entity.getTID());
                                        }
                                    }
                                    listCprCollectPhotos.addAll(_listCprCollectPhotos);
                                }
                                maliListFiltered = save_add2MaLiList(maliListFiltered, entity, kpiItemEntity);
                            }
                        }
                    }
                }
                break;
            }

            {//检查每张照片都能关联到采集记录
                // A final pass over all modes that only logs photo rows whose collect ID matches
                // no saved collect row; it changes nothing.
                List<String> cprCollectIDList = new ArrayList<>();
                for (MS141_WorkCPRCollectEntity item140 : entityList) {
                    cprCollectIDList.add(item140.getTID());
                }
                for(TS52_WorkCPRCollectPhotoEntity item504 : listCprCollectPhotos){
                    if(!cprCollectIDList.contains(item504.getWorkCPRCollectID())){
                        LogEx.e(this.getClass().getSimpleName(), "【理论上不会】出现TS17表关联不到MS52表的情况", "TS52_WorkCPRCollectPhotoEntity.TID:",  item504.getTID());
                    }
                }
            }

            cprNeedSaveData.lstDatas = entityList;
            cprNeedSaveData.lstReviewDatas = lastCollectList;
            cprNeedSaveData.lstPhotos = listCprCollectPhotos;
            cprNeedSaveData.lstScoreDatas = scoreEntityList;
            // The visit id from the last collection goes with the data so the consumer can relate
            // the review rows to that visit.
            cprNeedSaveData.LastVisitRecordID = LastVisitRecordID;

            // Sent to the host activity before the save data is stored.
            save_getMali(maliListFiltered);

            getStateManager().setNeedSaveData(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), cprNeedSaveData);
        }
    }

    /**
     * Adds an item's text to the MaLi list only for the two MaLi control types. The list is
     * created on the first such item, even one with a blank value. When no item has a MaLi type it
     * stays null, which save_getMali treats as clearing this step's MaLi items.
     */
    @Nullable
    private List<String> save_add2MaLiList(@Nullable List<String> cacheList
            , @Nullable MS141_WorkCPRCollectEntity entity
            , @NonNull KpiItemEntity kpiItemEntity
    ) {
        if (kpiItemEntity.getControlType() == KpiItemEntity.CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI
                || kpiItemEntity.getControlType() == KpiItemEntity.CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI) {
            if (cacheList == null) {
                cacheList = new ArrayList<>();
            }
            if(entity  != null && !TextUtils.isEmptyOrOnlyWhiteSpace(entity.getItemValue())){
                cacheList.add(MaLiUtils.getMaLiString(kpiItemEntity.getItemName(), entity.getItemValue()));
            }
        }
        return cacheList;
    }

    /**
     * Copies a collect row into a last-collection row for the current customer, group and login,
     * tied to this visit. These rows are what initData reads as earlier values the next time this
     * customer is collected.
     */
    private MS76_CPRCollectLastEntity save_copyCprCollectEntity(MS141_WorkCPRCollectEntity entity) {
        MS76_CPRCollectLastEntity lastEntity = new MS76_CPRCollectLastEntity();
        lastEntity.setTID(RandomUtils.getRrandomUUID());
        lastEntity.setVisitRecordID(entity.getWorkRecordID());
        lastEntity.setCustomerID(getCustomerID());
        lastEntity.setRS27ID(getRS27_CPRObjectGroup_CPRGroupEntity().getTID());
        lastEntity.setRS26ID(entity.getRS26ID());
        lastEntity.setRS24ID(entity.getRS24ID());
        lastEntity.setCPRItemName(entity.getCPRItemName());
        lastEntity.setItemValue(entity.getItemValue());
        lastEntity.setCollectAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        lastEntity.setCollectDate(VSfaInnerClock.getCurrentDateTime4DB());
        lastEntity.setCollectPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        lastEntity.setIsDelete("0");
        return lastEntity;
    }

    /**
     * Passes this step's MaLi items to the host activity. A null list clears them. Otherwise each
     * stored string is split on commas and flattened, so ["a,b","c"] becomes [a, b, c].
     */
    private void save_getMali(@Nullable List<String> maliListFiltered) {
        if (maliListFiltered == null) {
            if (getActivity() != null && getActivity() instanceof WorkStepManagerActivity) {
                ((WorkStepManagerActivity) getActivity()).setCurrentMaLiItemList(getWorkStepId(), null);
            }
            return;
        }
        List<String> maliList = new ArrayList<>();
        for (String maliItem : maliListFiltered) {
            maliList.addAll(Arrays.asList(maliItem.split(",")));
        }
        if (getActivity() != null && getActivity() instanceof WorkStepManagerActivity) {
            ((WorkStepManagerActivity) getActivity()).setCurrentMaLiItemList(getWorkStepId(), maliList);
        }
    }

    /**
     * Mode0 has a single first-level object of type "00", Mode1 a flat list of first-level
     * objects, and Mode2 first-level objects each holding second-level objects.
     */
    public enum ListMode {
        Mode0, Mode1, Mode2
    }
}
