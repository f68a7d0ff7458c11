/*
 * Runs one CPR collection page for a customer visit: it shows KPI items per collection object,
 * lets the user enter values and take photos, and turns the entries into records for the state
 * manager. onCreateViewEx calls initData first. initData builds the restore Bundle and the object
 * lists and picks a ListMode, and initView and initListView then branch on that mode and on the
 * collect mode. KPI rows post photo requests through mHandler, and the photo panel's result comes
 * back in onActivityResult. onSave checks the entries and, through save, stores error lists and a
 * CprNeedSaveData keyed by the group's RS28_TID.
 */
package net.fentalio.vsfa.v104v.work.cpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v104v.work.WorkManagerActivity;
import net.fentalio.vsfa.v104v.work.cpr.entity.CprGroupEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.CprKpiItemEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.CprObjectsEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.LastCprCollectEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.MS52_CPRCollectEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.TS17_CPRCollectPhotoEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.TS96_WorkCPRCollectScoreEntity;

/**
 * The fragment itself is the Handler callback for adapter messages, the search box watcher, the
 * click listener for the buttons, the listener for the collect radio group and the list's scroll
 * listener, so all of these share the fields below.
 */
public class CprFragment extends WorkBaseFragment<CprManager> implements Handler.Callback, TextWatcher, View.OnClickListener, RadioGroup.OnCheckedChangeListener, AbsListView.OnScrollListener {
    /**
     * Bundle key for the group JSON in the fragment arguments; getCprGroupEntity reads and parses
     * it on first use.
     */
    public static final String ARGUMENTS_EXTRA_KEY_JSON = "接收“管理者界面”传递过来的参数对象的JSON数据";

    /**
     * Passed to every list adapter so that KPI rows can send photo and refresh messages back to
     * handleMessage.
     */
    private final Handler mHandler = new Handler(this);
    private final String sdcardImagePath = VSfaConfig.getImageSDFolderPath();
    //--数据源
    private CprGroupEntity mCprGroupEntity;
    private List<CprObjectsEntity> mObjectAllList;//机构实体数据源
    private List<CprSimpleObjectEntity> mObject1List;//object1数据源
    private Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> mObject1AndObject2ListMap;//object1与object2映射关系
    /**
     * Object1 entries picked in the add dialog. The field is final, so it is cleared and refilled,
     * never replaced. It is written to saved state, pushed to the state manager as history, and
     * used by save when the collect mode is not 1.
     */
    private final List<CprSimpleObjectEntity> mLastCheckedObject1ListEntitys = new ArrayList<CprSimpleObjectEntity>();
    private List<KpiItemEntity> mKpiList;//指标项数据源

    private CprExpandableListAdapterBase mCprExpandableListAdapter;
    private ExpandableListView mListView;
    private EditText edtSearchText;
    private View searchLinearLayout;

    private Button btnAdd;
    /**
     * Group index of the last quick-search hit, or -1 when there is none yet, so the next search
     * starts from the top.
     */
    private int mLastMatchItemPosition = -1;

    /**
     * Set in initData: Mode2 when any object has second-level objects, Mode0 for a single object
     * of type "00", and Mode1 in every other case.
     */
    private ListMode mListMode;
    //采集模式：2时需先选择是否可采集
    private int mCprCollectMode = 1;
    /**
     * Visit record ID of the last row read from the previous collection. It survives recreation
     * through saved state and goes into the save payload.
     */
    private String LastVisitRecordID;
    /**
     * Sentinel for checkRadioId meaning that no collect choice was stored.
     */
    final private int NO_SET = -1;
    /**
     * Radio button ID for the collect choice stored for this customer and group. It is read only
     * in collect mode 2 and re-applied in onCreateViewEx.
     */
    private int checkRadioId = -1;

    private RadioGroup mRadioGroupIsCollect;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit resets the last match, so the search starts again from the beginning in the
        // forward direction (dir 0).
        mLastMatchItemPosition = -1;
        quicklyLocate(s.toString(), 0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Handles messages from the KPI list adapter and returns false in every case.
        KpiItemEntity kpiItemEntity;
        switch (msg.what)
        {
            case KpiListViewAdapter.MSG_WHAT_TAKE_PHOTO_FROM_RIGHT_TOP_BUTTON://打开拍照面板
                // For this message, msg.obj is the KPI item itself.
                kpiItemEntity = (KpiItemEntity) msg.obj;

                // The panel gets the item's ID and name, the image size and count limits from
                // config, and four watermark entries: the customer name, the customer number, the
                // address looked up by customer ID, and the distance.
                PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();

                photoPanelArgs.ID = kpiItemEntity.getItemID();
                photoPanelArgs.Name = kpiItemEntity.getItemName();
                photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                photoPanelArgs.PhotoQuantity=VSfaConfig.getImageQuantity();
                photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
                photoPanelArgs.addWaterMark("03", getCustomerName());
                photoPanelArgs.addWaterMark("04", getCustomerNumber());
                photoPanelArgs.addWaterMark("05", CustomerEntity.CustomerDao.getLocalOrRemoteCustomerAddressByTid(getCustomerID()));
                photoPanelArgs.addWaterMark("DISTANCE", getDistance());
                // Photos go into the parent directory of the file that getImageSDFile resolves for
                // the user's photo save path.
                photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                photoPanelArgs.PhotoList = kpiItemEntity.getHadTakedPhotos();
                // Both photo cases use request code 0. onActivityResult does not check the code;
                // it matches the result to an item through the returned args ID.
                PhotoPanelActivity.openPhotoPanel(this, 0, photoPanelArgs);
                break;
            case KpiListViewAdapter.MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW://去掉最后一张照片后以StartMode=1打开拍照面板
                // Here msg.obj is the tapped ImageView, and its tag carries the KPI item.
                KpiItemEntity entity = (KpiItemEntity) ((ImageView) msg.obj).getTag();
                PhotoPanelArgs photoPanelArgs2 = new PhotoPanelArgs();
                // Unlike the top-button case, no Name is set on these args.
                photoPanelArgs2.ID = entity.getItemID();
                photoPanelArgs2.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                photoPanelArgs2.PhotoQuantity=VSfaConfig.getImageQuantity();
                photoPanelArgs2.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
                photoPanelArgs2.StartMode = 1;
                photoPanelArgs2.addWaterMark("03", getCustomerName());
                photoPanelArgs2.addWaterMark("04", getCustomerNumber());
                photoPanelArgs2.addWaterMark("05", CustomerEntity.CustomerDao.getLocalOrRemoteCustomerAddressByTid(getCustomerID()));
                photoPanelArgs2.addWaterMark("DISTANCE", getDistance());
                photoPanelArgs2.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                List<PhotoPanelEntity> photoList = entity.getHadTakedPhotos();
                photoList.remove(photoList.size() - 1);
                photoPanelArgs2.PhotoList = photoList;
                PhotoPanelActivity.openPhotoPanel(this, 0, photoPanelArgs2);
                break;
            case KpiListViewAdapter.MSG_WHAT_DELETE_INDEX_PHOTO://刷新列表
                // A photo delete only needs the adapter to redraw.
                mCprExpandableListAdapter.refresh();
                break;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The selection is written only when it is non-empty. initListView treats a missing list
        // and an empty list the same way, so nothing is lost.
        if(mLastCheckedObject1ListEntitys.size() > 0) {
            outState.putParcelableArrayList("mLastCheckedObject1ListEntitys", (ArrayList<? extends Parcelable>)mLastCheckedObject1ListEntitys);
        }
        if(mCprExpandableListAdapter != null) {
            // The adapter is null until onCreateViewEx has built the list, so its state is written
            // only after that.
            mCprExpandableListAdapter.onSaveInstanceState(outState);
        }
        // Written even when null, so initData can read it back on recreation.
        outState.putString("LastVisitRecordID", LastVisitRecordID);
        super.onSaveInstanceState(outState);
    }
    /*恢复历史采集数据*/
    private Bundle initData(Bundle savedInstanceState){
        // The mode key is read first because the checks below, initView and initListView all
        // branch on it.
        mCprCollectMode = getCprGroupEntity().getModeKey();
        //mRadioGroupIsCollect.getTag()用来标识是否当前操作为初始化 如果不是初始化则需要弹窗提示
        if(2 == mCprCollectMode){
            // Only collect mode 2 reads a stored choice; in other modes checkRadioId stays -1.
            checkRadioId = getStateManager().getCprModelKeyStatu(getCustomerID(),  getCprGroupEntity().getRS28_TID());
        }
        {
            // The KPI list must be loaded before restoreFromShareHistory, which scans it to find
            // each value's control type.
            mKpiList = new CprKpiItemEntity.DAO(getActivity()).getEntityList(getCprGroupEntity().getCPRGroupID());
        }
        List<LastCprCollectEntity> mLastCollectList;
        {
            LastCprCollectEntity.LastCprCollectEntityDao lastCollectDao = new LastCprCollectEntity.LastCprCollectEntityDao(getActivity());
            // Previous collection rows for this customer, filtered by the group's RS28 and RS27
            // IDs.
            mLastCollectList = lastCollectDao.getLastCustomerCollect(getCustomerID(), getCprGroupEntity().getRS28_TID(), getCprGroupEntity().getRS27_TID());
        }
        // Database values only seed a fresh start. On recreation the saved state already holds the
        // current edits.
        if (null == savedInstanceState) {
            if (!mLastCollectList.isEmpty()) {//数据库读取参考值
                savedInstanceState = new Bundle();
                Bundle bundle1 = new Bundle();
                for (LastCprCollectEntity c : mLastCollectList) {
                    // Overwritten on every row, so the visit record ID of the last row in the list
                    // is the one kept.
                    LastVisitRecordID = c.getVisitRecordID();
                    String tempValue = c.getItemValue();
                    // Rows with empty values are skipped and create no keys.
                    if(net.fentalio.framework.utils.TextUtils.isEmpty(tempValue)) {
                        continue;
                    }
                    ArrayList<String> values = new ArrayList<>();
                    // Here only control types 3 and 11 are split, on either "\r," or ",". For
                    // example "x,y\r,z" becomes [x, y, z].
                    if (c.getControlType() == 3 || c.getControlType() == 11) {
                        String[] strArray = tempValue.split("\r,|,");
                        for (String temp : strArray) {
                            values.add(temp);
                        }
                    } else {
                        values.add(c.getItemValue());
                    }


                    // Nested layout: the outer Bundle is keyed by the object's MS51_TID and the
                    // inner one by the item's MS50_TID, holding a list of strings. A repeated
                    // object and item pair overwrites the earlier value.
                    if (bundle1.getBundle(c.getMS51_TID()) == null) {
                        Bundle bundle2 = new Bundle();
                        bundle2.putStringArrayList(c.getMS50_TID(), values);
                        bundle1.putBundle(c.getMS51_TID(), bundle2);
                    } else {
                        bundle1.getBundle(c.getMS51_TID()).putStringArrayList(c.getMS50_TID(), values);
                    }
                }
                // Stored under the group's RS27_TID. restoreFromShareHistory writes under the same
                // key, so whenever history exists it replaces this whole map.
                savedInstanceState.putBundle(getCprGroupEntity().getRS27_TID(), bundle1);
                LogEx.w("CPR", "如果初始化并且有上次采集则需要初始化上次采集值", "mLastCollectList.size=", mLastCollectList.size(), "bundle1.size=", bundle1.size());
            }
            savedInstanceState = restoreFromShareHistory(savedInstanceState);
        }else{
            LastVisitRecordID = savedInstanceState.getString("LastVisitRecordID");
        }


        {
            // Each object row yields one object1 and, when its object2 ID is not blank, one child
            // object2 listed under that object1.
            mObjectAllList = new CprObjectsEntity.DAO(getActivity()).getCprObjectEntityList(getCprGroupEntity().getCPRObjectGroupID());
            mObject1List = new ArrayList<CprSimpleObjectEntity>();
            mObject1AndObject2ListMap = new HashMap<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>>();
            for (CprObjectsEntity o : mObjectAllList) {
                CprSimpleObjectEntity simple1 = new CprSimpleObjectEntity();
                simple1.MS51_TID = o.getMS51_TID();
                simple1.ID = o.getObject1ID();
                simple1.Name = o.getObject1Name();
                simple1.Type = o.getObject1TypeKey();
                simple1.RS26_TID = o.getValue("RS26_TID");

                // This duplicate check and the HashMap keying both rely on CprSimpleObjectEntity's
                // equals and hashCode, so rows share one object1 only when those methods match the
                // fields set here.
                if (!mObject1List.contains(simple1)) {
                    mObject1List.add(simple1);
                }

                // Rows with a blank object2 ID add no child, and the map gets a key only once a
                // child exists.
                if (!net.fentalio.framework.utils.TextUtils.isEmptyOrOnlyWhiteSpace(o.getObject2ID())) {
                    ArrayList<CprSimpleObjectEntity> entities2 = mObject1AndObject2ListMap.get(simple1);
                    if (entities2 == null) {
                        entities2 = new ArrayList<CprSimpleObjectEntity>();
                        mObject1AndObject2ListMap.put(simple1, entities2);
                    }

                    CprSimpleObjectEntity simple2 = new CprSimpleObjectEntity();
                    simple2.MS51_TID = o.getMS51_TID();
                    simple2.ID = o.getObject2ID();
                    simple2.Name = o.getObject2Name();
                    simple2.Type = o.getObject2TypeKey();
                    simple2.RS26_TID = o.getValue("RS26_TID");
                    entities2.add(simple2);
                }
            }
            // Example: rows (A, none) and (A, B1) put A into the map, giving Mode2. A single row
            // of type "00" with no object2 gives Mode0. Two object1 rows without children give
            // Mode1.
            if (mObject1AndObject2ListMap.size() > 0) {
                mListMode = ListMode.Mode2;
            }else if(mObject1List.size() == 1 && "00".equals(mObject1List.get(0).Type)){
                mListMode = ListMode.Mode0;
            }else{
                mListMode = ListMode.Mode1;
            }
        }
        return savedInstanceState;
    }
    /*恢复历史采集数据*/
    private Bundle restoreFromShareHistory (Bundle savedInstanceState) {
        //从全局变量恢复之前保存的采集信息
        List<MS52_CPRCollectEntity> listCprCollectEntity = getStateManager().getCprCollectEntity(getCprGroupEntity().getRS28_TID());
        if (listCprCollectEntity == null || listCprCollectEntity.isEmpty()) {
            return savedInstanceState;
        }
        // Rows refer to objects and items through relation TIDs. These two maps turn them back
        // into the object and item IDs used as Bundle keys.
        List<CprObjectRS> listCprObjectOrRS20 = new CprObjectRS.CprObjectRSDao(getActivity()).getCPRObjectRS();
        List<CprObjectRS> listCprObjectOrRS24 = new CprObjectRS.CprObjectRSDao(getActivity()).getCPRRS24();
        // Maps a relation TID to an object ID. It is looked up with each row's RS26ID.
        Map<String, String> mapCollectObjectRS = new HashMap<String, String>();//obejct RS20 映射
        for (CprObjectRS objectRS : listCprObjectOrRS20) {
            mapCollectObjectRS.put(objectRS.getTID(), objectRS.getCPRObjectID());
        }
        // Maps a relation TID to a CPR item ID. It is looked up with each row's RS24ID, both for
        // the Bundle key and to find the KPI control type.
        Map<String, String> mapCollectCprObjectRS = new HashMap<String, String>();// ObejctRS24 映射

        for (CprObjectRS objectRS : listCprObjectOrRS24) {
            mapCollectCprObjectRS.put(objectRS.getTID(), objectRS.getCPRItemID());
        }
        //复原图片
        List<TS17_CPRCollectPhotoEntity> listCprCollectPhotos = getStateManager().getCprCollectEntityPhoto(getCprGroupEntity().getRS28_TID());
        Map<String, List<PhotoPanelEntity>> cprCollectPhotoMap = new HashMap<String, List<PhotoPanelEntity>>();
        if (listCprCollectPhotos != null) {//获得历史采集列表的数据
            LogEx.w("CPR", "构造图片历史恢复数据", "listCprCollectPhotos.size=", listCprCollectPhotos.size());
            for (TS17_CPRCollectPhotoEntity entity : listCprCollectPhotos) {
                String itemImages = entity.getItemImageUrl();
                String colletDateTime = entity.getPhotoDateTime();
                String recordId = entity.getRecordID();
                PhotoPanelEntity photoPanelEntity = new PhotoPanelEntity();
                photoPanelEntity.setOriginalPath(VSfaConfig.getImageSDFile(itemImages).getAbsolutePath());
                photoPanelEntity.setPhotoDate(colletDateTime);
                if (cprCollectPhotoMap.containsKey(recordId)) {
                    cprCollectPhotoMap.get(recordId).add(photoPanelEntity);
                } else {
                    List<PhotoPanelEntity> list = new ArrayList<PhotoPanelEntity>();
                    list.add(photoPanelEntity);
                    cprCollectPhotoMap.put(recordId, list);
                }
            }
        }
        LogEx.w("CPR", "构造图片历史恢复数据", "cprCollectPhotoMap.size=", cprCollectPhotoMap.size());
        // A new Bundle is needed when there was no saved state and the previous collection gave no
        // data.
        if (savedInstanceState == null) {//新建bundle
            savedInstanceState = new Bundle();
        }
        Bundle bundle1 = new Bundle();
        for (MS52_CPRCollectEntity entity : listCprCollectEntity) {
            String entityItemValue = entity.getItemValue();
            // Only null values are skipped at this step.
            if (entityItemValue == null) {
                continue;
            }
            ArrayList<String> values = new ArrayList<String>();
            String itemValue = entity.getItemValue();
            // Only the multi-choice control types 3, 11, 17 and 21 are split. For example
            // "a\r,b,c" becomes [a, b, c].
            int controlType = -1;
            // Each row is checked against every KPI. The last KPI whose ID matches the row's
            // mapped item ID sets the type, and the type stays -1 when none matches, so the value
            // is not split.
            for (KpiItemEntity kpi : mKpiList) {
                if (kpi.getItemID() != null && kpi.getItemID().equals(mapCollectCprObjectRS.get(entity.getRS24ID()))) controlType = kpi.getControlType();
            }
            if (controlType == 3 || controlType == 11 || controlType == 17 || controlType == 21) {
                String[] strArray = entityItemValue.split("\r,|,");
                for (int i = 0; i < strArray.length; i++) {
                    values.add(strArray[i]);
                }
            } else {
                values.add(itemValue);
            }
            String MS51ID = mapCollectObjectRS.get(entity.getRS26ID()); // 将 object RS20 转换为 obejct Id
            String MS50ID = mapCollectCprObjectRS.get(entity.getRS24ID());
            // Keyed by the row's TID, matching the photo RecordIDs. The result is null when the
            // row has no photos.
            List<PhotoPanelEntity> listPhoto = cprCollectPhotoMap.get(entity.getTID());
            if (bundle1.getBundle(MS51ID) == null) {
                Bundle bundle2 = new Bundle();
                bundle2.putStringArrayList(MS50ID, values);
                // Photos sit in the same object Bundle under the item key with the suffix "PHOTO",
                // next to the value list.
                bundle2.putParcelableArrayList(MS50ID + "PHOTO", (ArrayList<? extends Parcelable>) listPhoto);
                bundle1.putBundle(MS51ID, bundle2);
            } else {
                bundle1.getBundle(MS51ID).putStringArrayList(MS50ID, values);
                bundle1.getBundle(MS51ID).putParcelableArrayList(MS50ID + "PHOTO", (ArrayList<? extends Parcelable>) listPhoto);
            }
        }
        savedInstanceState.putBundle(getCprGroupEntity().getRS27_TID(), bundle1);
        return savedInstanceState;
    }

    /**
     * Binds the views and sets visibility by collect mode. Mode 2 shows the can/cannot-collect
     * radio group and hides the add button until "can collect" is chosen. Mode 3 shows the add
     * button only for Mode1 and Mode2. Every other mode hides all three.
     */
    private void initView(View rootView,Bundle savedInstanceState) {
        mListView = (ExpandableListView) rootView.findViewById(R.id.listView);
        mListView.setOnScrollListener(this);
        // Enabling the options menu makes onPrepareOptionsMenu run, and that toggles the search
        // bar.
        setHasOptionsMenu(true);
        rootView.findViewById(R.id.btnNextItem).setOnClickListener(new OnNoRepeatClickListener(this));
        rootView.findViewById(R.id.btnPreItem).setOnClickListener(new OnNoRepeatClickListener(this));
        edtSearchText = (EditText) rootView.findViewById(R.id.edtSearchText);
        edtSearchText.addTextChangedListener(this);
        searchLinearLayout = rootView.findViewById(R.id.searchLinearLayout);

        btnAdd = (Button) rootView.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new OnNoRepeatClickListener(this));
        mRadioGroupIsCollect = ((RadioGroup) rootView.findViewById(R.id.radioGroupIsCollect));
        mRadioGroupIsCollect.setOnCheckedChangeListener(this);
        View radioGroupIsCollectLine = rootView.findViewById(R.id.radioGroupIsCollectLine);
        switch (mCprCollectMode){
            case 2:
                mRadioGroupIsCollect.setVisibility(View.VISIBLE);
                radioGroupIsCollectLine.setVisibility(View.VISIBLE);
                btnAdd.setVisibility(View.GONE);
                break;
            case 3:
                mRadioGroupIsCollect.setVisibility(View.GONE);
                radioGroupIsCollectLine.setVisibility(View.GONE);
                switch (mListMode){
                    case Mode1:
                    case Mode2:
                        btnAdd.setVisibility(View.VISIBLE);
                        break;
                    default:
                        btnAdd.setVisibility(View.GONE);
                        break;
                }
                break;
            default:
                mRadioGroupIsCollect.setVisibility(View.GONE);
                radioGroupIsCollectLine.setVisibility(View.GONE);
                btnAdd.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Picks the adapter for mListMode and decides which objects it shows at first. When null is
     * passed, no objects are listed until a selection or choice supplies them.
     */
    private void initListView(Bundle savedInstanceState) {
        List<CprSimpleObjectEntity> object1list = null;
        Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> object1AndObject2Map = null;
        switch (mListMode) {
            case Mode0:
                mListView.setGroupIndicator(null);
                mListView.setDividerHeight((int) getResources().getDimension(R.dimen.items_separator_line_height));

                // In collect modes 1 and 3 the single object is shown at once. In mode 2, null is
                // passed, and onCheckedChanged supplies the list once "can collect" is chosen.
                mListView.setAdapter(mCprExpandableListAdapter = (new CprExpandableListAdapter0(getActivity(), mListView, getCprGroupEntity(),
                        1 == mCprCollectMode || 3 == mCprCollectMode ? mObject1List: object1list, null, mKpiList, savedInstanceState, mHandler)));
                break;
            case Mode1:
            {
                if(1 == mCprCollectMode) {
                    object1list = mObject1List;
                }
                //判断如果为显示，其object1list设置为全部，不进行赋值覆盖
                List<CprSimpleObjectEntity> temp = null;
                if(null != savedInstanceState && null != (temp=savedInstanceState.getParcelableArrayList("mLastCheckedObject1ListEntitys")) && temp.size() > 0) {
                    mLastCheckedObject1ListEntitys.clear();
                    mLastCheckedObject1ListEntitys.addAll(temp);
                }else{
                    temp = null;
                }
                if(1 == mCprCollectMode) {
                    // Collect mode 1 shows every object unless a saved selection exists. Other
                    // modes show only the saved selection, or nothing; for example, collect mode 3
                    // on a fresh start passes null until the user adds objects.
                    object1list = null != temp ? temp : object1list;
                }else{
                    object1list = temp;
                }

            }
                mListView.setAdapter(mCprExpandableListAdapter = (new CprExpandableListAdapter1(getActivity(), mListView, getCprGroupEntity(),
                        object1list, object1AndObject2Map, mKpiList, savedInstanceState, mHandler)));
                break;
            case Mode2:
                {
                    // Only collect mode 1 starts with all objects and their children. In other
                    // modes both stay null unless a saved selection exists.
                    if (1 == mCprCollectMode) {
                        object1list = mObject1List;
                        object1AndObject2Map = mObject1AndObject2ListMap;
                    }
                    List<CprSimpleObjectEntity> temp = null;
                    // The saved selection replaces the list and refills
                    // mLastCheckedObject1ListEntitys.
                    if(null != savedInstanceState && null != (temp=savedInstanceState.getParcelableArrayList("mLastCheckedObject1ListEntitys"))&& temp.size() > 0) {
                        mLastCheckedObject1ListEntitys.clear();
                        mLastCheckedObject1ListEntitys.addAll(temp);
                        object1list = temp;
                        object1AndObject2Map = mObject1AndObject2ListMap;
                    }
                }
                mListView.setAdapter(mCprExpandableListAdapter = (new CprExpandableListAdapter2(getActivity(), mListView, getCprGroupEntity(),
                        object1list, object1AndObject2Map, mKpiList, savedInstanceState, mHandler)));
                break;
        }
    }

    @Override
    public void onPageSelected() {
        // Tells the adapter it is visible again; onSave sends false before saving.
        super.onPageSelected();
        if (mCprExpandableListAdapter != null){
            mCprExpandableListAdapter.onUserVisibleHintChanged(true);
        }
    }


    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the views are built, because initView and initListView read
        // mCprCollectMode and mListMode, which initData sets.
        Bundle bundle = initData(savedInstanceState);
        View rootView = inflater.inflate(R.layout.work_cpr, container, false);
        initView(rootView,bundle);
        initListView(bundle);
        final RadioButton canCollect = (RadioButton)rootView.findViewById(R.id.canCollect);
        final RadioButton unCanCollect = (RadioButton)rootView.findViewById(R.id.unCanCollect);
        //已选过是否可采集时恢复选择状态
        if(checkRadioId != NO_SET) {
            if (checkRadioId == R.id.canCollect) {
                    btnAdd.setVisibility(View.VISIBLE);
                    canCollect.setChecked(true);
                    // Restores the objects picked earlier in this visit.
                    // onReceiveCheckedObject1List writes them back to the state manager and
                    // refreshes the list.
                    List<CprSimpleObjectEntity> historyEntitys = getStateManager().getHistoryAdapterList(getCustomerID(), getCprGroupEntity().getRS28_TID());
                    if(null != historyEntitys)
                    {
                        onReceiveCheckedObject1List(historyEntitys);
                    }
                }else if (checkRadioId == R.id.unCanCollect){
                    unCanCollect.setChecked(true);
            }

        }
        return rootView;
    }



    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The search bar flips between shown and hidden each time the menu is prepared.
        if (searchLinearLayout != null) {
            if (searchLinearLayout.getVisibility() == View.VISIBLE) {
                searchLinearLayout.setVisibility(View.GONE);
            } else {
                searchLinearLayout.setVisibility(View.VISIBLE);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }



    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnNextItem) {
            // Next uses dir 0 and previous uses dir 1, both starting from the last match.
            quicklyLocate(edtSearchText.getText().toString(), 0);
        } else if (id == R.id.btnPreItem) {
            quicklyLocate(edtSearchText.getText().toString(), 1);
        } else if (id == R.id.btnAdd) {
            // The add button acts only in Mode1 and Mode2.
            switch (mListMode) {
                case Mode1:
                case Mode2:
                    // Multi-choice dialog over all object1 entries, with the current selection
                    // pre-checked.
                    MessageUtils.showMultiChoiceListDialog(getActivity(),
                            getString(R.string.label_add),
                            mObject1List, mLastCheckedObject1ListEntitys,
                            new MessageUtils.OnItemEqualsListener<CprSimpleObjectEntity>() {
                                @Override
                                public boolean equals(@NonNull CprSimpleObjectEntity entity1, @NonNull CprSimpleObjectEntity entity2) {
                                    // Items are matched by ID only. TextUtils.equals treats two
                                    // null IDs as equal.
                                    return TextUtils.equals(entity1.ID, entity2.ID);
                                }
                            },
                            new MessageUtils.OnMultiItemsSelectedListener<CprSimpleObjectEntity>() {
                                @Override
                                public void OnMultiItemsSelected(@Nullable
                                                                         List<CprSimpleObjectEntity> adapterList) {
                                    // The dialog's result replaces the whole selection.
                                    onReceiveCheckedObject1List(adapterList);
                                }
                            });
                    break;
            }
        }
    }

    /**
     * @param dir 0=下一个，1=上一个
     */
    private void quicklyLocate(String searchText, int dir) {
        if (mCprExpandableListAdapter == null) {
            return;
        }
        int newPosition = mCprExpandableListAdapter.quicklyLocate(searchText, mLastMatchItemPosition, dir);
        switch (newPosition) {
            case -1:
                ToastEx.show(getString(R.string.info_UnableFindMatch, searchText));
                break;
            case -2:
                break;
            default:
                mListView.expandGroup(newPosition);
                // The group index is packed and then turned into a flat list position, because
                // expanded children take up flat positions before it.
                mListView.smoothScrollToPosition(mListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(newPosition)));
                mLastMatchItemPosition = newPosition;
                ToastEx.show(getString(R.string.info_FindItem, (newPosition + 1) + ""));
                break;
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(checkedId == R.id.canCollect)
        {
            getStateManager().setCprModelKeyStatu(getCustomerID(), getCprGroupEntity().getRS28_TID(), R.id.canCollect);
            mRadioGroupIsCollect.setTag(true);
            if(mListMode == ListMode.Mode0){
                mCprExpandableListAdapter.setObject1List(mObject1List);
                mCprExpandableListAdapter.refresh();
            }else {
                btnAdd.setVisibility(View.VISIBLE);
            }
        }else if(checkedId == R.id.unCanCollect)
        {
            if (mRadioGroupIsCollect.getTag() == null) {
                getStateManager().setCprModelKeyStatu(getCustomerID(), getCprGroupEntity().getRS28_TID(), R.id.unCanCollect);
                mRadioGroupIsCollect.setTag(true);
            }
            else{
                // The tag is set before the dialog opens, so every later "cannot collect" asks
                // again.
                mRadioGroupIsCollect.setTag(true);
                AlertDialog.Builder builderQuit = new AlertDialog.Builder(getActivity());
                builderQuit.setCancelable(false);
                builderQuit.setMessage(R.string.info_ThisOperationWillLostWhenPageCollectAllData);
                builderQuit.setNegativeButton(R.string.answer_no,  new OnNoRepeatDialogClickListener()
                {

                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // The listener is detached while "can collect" is re-checked, so this
                        // method does not run again and store the choice a second time.
                        mRadioGroupIsCollect.setOnCheckedChangeListener(null);
                        mRadioGroupIsCollect.check(R.id.canCollect);
                        mRadioGroupIsCollect.setOnCheckedChangeListener(CprFragment.this);
                    }
                });
                builderQuit.setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // The stored choice changes only when the user confirms.
                        getStateManager().setCprModelKeyStatu(getCustomerID(), getCprGroupEntity().getRS28_TID(), R.id.unCanCollect);
                        cancelCollect();
                    }
                });
                builderQuit.show();
            }
        }
    }

    /**
     * Hides the add button, empties the adapter's object list and the value Bundle that
     * getKpiItemValueWithObjectMap returns (the same accessor save reads from), and clears the
     * selection. It then clears the group's history, save data and error list in the state
     * manager.
     */
    private void cancelCollect() {
        btnAdd.setVisibility(View.GONE);
        mCprExpandableListAdapter.setObject1List(null);
        mCprExpandableListAdapter.getKpiItemValueWithObjectMap().clear();
        mLastCheckedObject1ListEntitys.clear();

        getStateManager().setHistoryAdapterList(getCustomerID(),getCprGroupEntity().getRS28_TID(), null);
        getStateManager().setNeedSaveData(getCprGroupEntity().getRS28_TID(), null);
        getStateManager().setErrorList(getCprGroupEntity().getRS28_TID(), null);
    }

    /**
     * Replaces the selection, stores it as history for this customer and group, and passes it to
     * the adapter. Mode2 also passes the full object1-to-object2 map, because initListView may
     * have given the adapter null.
     */
    public void onReceiveCheckedObject1List(List<CprSimpleObjectEntity> adapterList) {
        mLastCheckedObject1ListEntitys.clear();
        mLastCheckedObject1ListEntitys.addAll(adapterList);
        getStateManager().setHistoryAdapterList(getCustomerID(),getCprGroupEntity().getRS28_TID(), adapterList);
        switch (mListMode)
        {
            case Mode0:
                mCprExpandableListAdapter.setObject1List(adapterList);
                break;
            case Mode1:
                mCprExpandableListAdapter.setObject1List(adapterList);
                break;
            case Mode2:
                mCprExpandableListAdapter.setObject1List(adapterList);
                mCprExpandableListAdapter.setObject1AndObject2ListMap(mObject1AndObject2ListMap);
                break;
        }
        //刷新数据
        mCprExpandableListAdapter.refresh();
    }

    /**
     * Turns the item's photos in the Bundle into photo rows. Each row gets a new UUID, IsDelete
     * "0", the item's photo type key and a RecordID of parentID, the TID of the collect row it
     * belongs to. Photos with an empty original path are skipped, and an empty list comes back
     * when there are no photos.
     */
    private List<TS17_CPRCollectPhotoEntity> getCprCollectPhotoList(KpiItemEntity kpiItemEntity, Bundle itemBundle, String parentID) {
        List<TS17_CPRCollectPhotoEntity> listP = new ArrayList<TS17_CPRCollectPhotoEntity>();
        List<PhotoPanelEntity> photoPanelEntityList = kpiItemEntity.getHadTakedPhotosFromBundle(itemBundle);

        if(photoPanelEntityList.size() == 0) {
            return listP;
        }

        for (PhotoPanelEntity photoPanelEntity : photoPanelEntityList) {
            if(net.fentalio.framework.utils.TextUtils.isEmpty(photoPanelEntity.getOriginalPath())) {
                    continue;
            }
            TS17_CPRCollectPhotoEntity p = new TS17_CPRCollectPhotoEntity();
            p.setTID(RandomUtils.getRrandomUUID());
            p.setIsDelete("0");
            p.setRecordID(parentID);
            p.setPhotoDateTime(photoPanelEntity.getPhotoDate());
            // The stored path comes from getOriginalPath4save, not the absolute path;
            // restoreFromShareHistory resolves it again through getImageSDFile.
            p.setItemImageUrl(photoPanelEntity.getOriginalPath4save());
            p.setPhotoTypeKey(kpiItemEntity.getPhotoTypeKey());
            listP.add(p);
        }
        return listP;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, such as a cancel, only redraws the list.
        if (resultCode != Activity.RESULT_OK) {
            mCprExpandableListAdapter.refresh();
            return;
        }
        PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
        // The args ID is the KPI item ID the panel was opened for. The adapter attaches the
        // returned photo list to that item.
        mCprExpandableListAdapter.onTakePhotoSuccessed(photoPanelArgs.ID, photoPanelArgs.PhotoList);
    }


    /**
     * Score row linked to a collect row through CPRCollectID. The QC score is left null and the
     * self score is formatted by NumberUtils.getPrice.
     */
    private TS96_WorkCPRCollectScoreEntity getCprCollectScoreEntity(double score,String MS52ID) {
        TS96_WorkCPRCollectScoreEntity entity = new TS96_WorkCPRCollectScoreEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setCPRCollectID(MS52ID);
        entity.setQCScore(null);
        entity.setSelfScore(NumberUtils.getPrice(score));
        entity.setIsDelete("0");
        return entity;
    }

    /**
     * Builds a collect row with a new TID, the customer, the visit, the current time, the login
     * account and person, and the group and item relation IDs. save adds the object fields
     * afterwards.
     */
    private MS52_CPRCollectEntity getCprCollectEntity(KpiItemEntity kpiItemEntity, Bundle itemBundle) {
        MS52_CPRCollectEntity p = new MS52_CPRCollectEntity();
        p.setTID(RandomUtils.getRrandomUUID());
        p.setCustomerID(getCustomerID());
        p.setVisitRecordID(getVisitRecordID());
        p.setCollectDate(VSfaInnerClock.getCurrentDateTime4DB());
        p.setCollectAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        p.setCollectPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        p.setRS24ID(kpiItemEntity.getValue("RS24_TID"));
        p.setRS27ID(getCprGroupEntity().getRS27_TID());
        p.setRS28ID(getCprGroupEntity().getRS28_TID());
        p.setCPRItemName(kpiItemEntity.getItemName());
        List<String> temp = kpiItemEntity.getHadInputOrChoiceValuesFromBundle(itemBundle);
        // Values are joined with commas, so [a, b] becomes "a,b". restoreFromShareHistory splits
        // this back for multi-choice types.
        String itemValue = TextUtils.join(",", temp);
        p.setItemValue(itemValue);
        // A list holding a single null joins to the text "null", and that is stored as a real
        // null.
        if("null".equalsIgnoreCase(p.getItemValue())){
            p.setItemValue(null);
        }
        return p;
    }
    /**
     * Makes a review row from a collect row: a new TID, the source's visit, item and relation IDs
     * and value, and the current login and time. Callers set the object fields. It is the same
     * entity type that initData loads as the previous collection.
     */
    public LastCprCollectEntity copyCprCollectEntity(MS52_CPRCollectEntity source){
        LastCprCollectEntity target = new LastCprCollectEntity();
        target.setTID(RandomUtils.getRrandomUUID());
        target.setVisitRecordID(source.getVisitRecordID());
        target.setCustomerID(getCustomerID());
        target.setRS28ID(getCprGroupEntity().getRS28_TID());
        target.setRS27ID(getCprGroupEntity().getRS27_TID());
        target.setRS26ID(source.getRS26ID());
        target.setRS24ID(source.getRS24ID());
        target.setCPRItemName(source.getCPRItemName());
        target.setItemValue(source.getItemValue());
        target.setCollectAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        target.setCollectDate(VSfaInnerClock.getCurrentDateTime4DB());
        target.setCollectPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        target.setIsDelete("0");
        return target;
    }

    /**
     * Lists the required items that have no value. Mode0 adds item names for the single object.
     * Mode1 adds an object's name once if any of its items is missing. Mode2 adds labels as
     * "object1:object2", for example "A:B1". Collect mode 1 checks every object; other modes check
     * only the selected ones.
     */
    private List<String> getRequiredAndNoValueList(Bundle rootBundle) {
        List<String> result = new ArrayList<String>();
        Bundle object1Bundle;
        Bundle object2Bundle;
        switch (mListMode) {
            case Mode0:
                // Mode0 reads the first object. save calls this only when objects exist.
                object1Bundle = rootBundle.getBundle(mObject1List.get(0).MS51_TID);
                for (KpiItemEntity item : mKpiList) {
                    if (item.isRequiredAndNoValue(object1Bundle)) {
                        result.add(item.getItemName());
                    }
                }
                break;
            case Mode1:
                {
                    List<CprSimpleObjectEntity> object1s = 1 == mCprCollectMode ? mObject1List : mLastCheckedObject1ListEntitys;
                    for (CprSimpleObjectEntity object1 : object1s) {
                        object1Bundle = rootBundle.getBundle(object1.MS51_TID);
                        for (KpiItemEntity item : mKpiList) {
                            if (item.isRequiredAndNoValue(object1Bundle)) {
                                result.add(object1.Name);
                                break;
                            }
                        }
                    }
                }
                break;
            case Mode2:
            {
                List<CprSimpleObjectEntity> object1s = 1 == mCprCollectMode ? mObject1List : mLastCheckedObject1ListEntitys;
                List<CprSimpleObjectEntity> object2s;
                for (CprSimpleObjectEntity object1 : object1s) {
                    object2s = mObject1AndObject2ListMap.get(object1);
                    if (object2s == null) {
                        continue;
                    }
                    for (CprSimpleObjectEntity object2 : object2s) {
                        // Second-level values are stored under the object2's MS51_TID, not its
                        // parent's.
                        object2Bundle = rootBundle.getBundle(object2.MS51_TID);
                        for (KpiItemEntity item : mKpiList) {
                            if (item.isRequiredAndNoValue(object2Bundle)) {
                                result.add(object1.Name + ":" + object2.Name);
                                break;
                            }
                        }
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Builds the records to persist from the adapter's value Bundle. With no objects, it clears
     * the errors and the save data. Otherwise it records the missing required items as errors, but
     * still builds records. Each object and item pair with values or photos yields one collect
     * row, one score row, an optional review row and its photo rows. All of them go into one
     * CprNeedSaveData under the group's RS28_TID.
     */
    private void save() {
        if (mObjectAllList == null || mObjectAllList.size() == 0) {
            getStateManager().setErrorList(getCprGroupEntity().getRS28_TID(), null);
            getStateManager().setNeedSaveData(getCprGroupEntity().getRS28_TID(), null);
        } else {
            Bundle root = mCprExpandableListAdapter.getKpiItemValueWithObjectMap();

            //检查必填项
            List<String> requiredAndNoValueList0 = getRequiredAndNoValueList(root);
            getStateManager().setErrorList(getCprGroupEntity().getRS28_TID(), requiredAndNoValueList0);

            Bundle logItemBundle;//kpi
            CprSimpleObjectEntity logObject1Entity;
            MS52_CPRCollectEntity collectEntity;
            List<MS52_CPRCollectEntity> listDatas = new ArrayList<MS52_CPRCollectEntity>();
            List<LastCprCollectEntity> listReviewDatas = new ArrayList<LastCprCollectEntity>();
            List<TS17_CPRCollectPhotoEntity> listPhotos = new ArrayList<TS17_CPRCollectPhotoEntity>();
            List<TS96_WorkCPRCollectScoreEntity> listScoreDatas = new ArrayList<TS96_WorkCPRCollectScoreEntity>();
            List<TS17_CPRCollectPhotoEntity> t;
            switch (mListMode) {
                case Mode0:
                    logObject1Entity = mObject1List.get(0);
                    logItemBundle = root.getBundle(logObject1Entity.MS51_TID);
                    for (KpiItemEntity kpiItemEntity : mKpiList) {
                        // A pair is saved when it has values, photos or both; items with neither
                        // produce no rows.
                        if (kpiItemEntity.getHadInputOrChoiceValuesFromBundle(logItemBundle).size() > 0
                             ||kpiItemEntity.getHadTakedPhotosFromBundle(logItemBundle).size() > 0) {

                            collectEntity = getCprCollectEntity(kpiItemEntity, logItemBundle);
                            collectEntity.setRS26ID(logObject1Entity.RS26_TID);
                            collectEntity.setObject1ID(logObject1Entity.ID);
                            collectEntity.setObject1Name(logObject1Entity.Name);
                            collectEntity.setObject1Type(logObject1Entity.Type);
                            listDatas.add(collectEntity);
                            listScoreDatas.add(getCprCollectScoreEntity(kpiItemEntity.getItemSelfScore(),collectEntity.getTID()));
                            if (kpiItemEntity.isReview())
                            {
                                LastCprCollectEntity reviewData = copyCprCollectEntity(collectEntity);
                                reviewData.setObject1ID(logObject1Entity.ID);
                                reviewData.setObject1Name(logObject1Entity.Name);
                                reviewData.setObject1Type(logObject1Entity.Type);
                                listReviewDatas.add(reviewData);
                            }
                            //拍照数据加入
                            t = getCprCollectPhotoList(kpiItemEntity, logItemBundle, collectEntity.getTID());
                            // getCprCollectPhotoList already sets RecordID to this TID. The loop
                            // re-links and logs any photo whose RecordID differs.
                            for(TS17_CPRCollectPhotoEntity entity : t){
                                if(!entity.getRecordID().equals(collectEntity.getTID())){
                                    LogEx.e(this.getClass().getSimpleName(),"Mode0","【理论上不会】出现TS17表关联不到MS52表的情况",collectEntity.getTID());
                                    entity.setRecordID(collectEntity.getTID());
                                }
                            }
                            listPhotos.addAll(t);
                        }
                    }
                    break;
                case Mode1:
                    // Collect mode 1 saves every object. Other modes save only the selected ones.
                    List<CprSimpleObjectEntity> object1s = 1 == mCprCollectMode ? mObject1List: mLastCheckedObject1ListEntitys;
                    for (CprSimpleObjectEntity object1Entity : object1s) {
                        logItemBundle = root.getBundle(object1Entity.MS51_TID);
                        for (KpiItemEntity kpiItemEntity : mKpiList) {
                            if (kpiItemEntity.getHadInputOrChoiceValuesFromBundle(logItemBundle).size() > 0
                                    ||kpiItemEntity.getHadTakedPhotosFromBundle(logItemBundle).size() > 0)  {
                                collectEntity = getCprCollectEntity(kpiItemEntity, logItemBundle);
                                collectEntity.setRS26ID(object1Entity.RS26_TID);
                                collectEntity.setObject1ID(object1Entity.ID);
                                collectEntity.setObject1Name(object1Entity.Name);
                                collectEntity.setObject1Type(object1Entity.Type);
                                listDatas.add(collectEntity);
                                listScoreDatas.add(getCprCollectScoreEntity(kpiItemEntity.getItemSelfScore(),collectEntity.getTID()));
                                if (kpiItemEntity.isReview()) {
                                    LastCprCollectEntity reviewData = copyCprCollectEntity(collectEntity);
                                    reviewData.setObject1ID(object1Entity.ID);
                                    reviewData.setObject1Name(object1Entity.Name);
                                    reviewData.setObject1Type(object1Entity.Type);
                                    listReviewDatas.add(reviewData);
                                }
                                //拍照数据加入
                                t = getCprCollectPhotoList(kpiItemEntity, logItemBundle, collectEntity.getTID());
                                for(TS17_CPRCollectPhotoEntity entity : t){
                                    if(!entity.getRecordID().equals(collectEntity.getTID())){
                                        LogEx.e(this.getClass().getSimpleName(),"Mode1","【理论上不会】出现TS17表关联不到MS52表的情况",collectEntity.getTID());
                                        entity.setRecordID(collectEntity.getTID());
                                    }
                                }
                                listPhotos.addAll(t);
                            }
                        }
                    }
                    break;
                case Mode2:
                    List<CprSimpleObjectEntity> last_object1s = 1 == mCprCollectMode ? mObject1List: mLastCheckedObject1ListEntitys;
                    for (CprSimpleObjectEntity object1Entity : last_object1s) {
                        if (mObject1AndObject2ListMap.get(object1Entity) == null) {
                            continue;
                        }
                        for (CprSimpleObjectEntity object2Entity : mObject1AndObject2ListMap.get(object1Entity)) {
                            logItemBundle = root.getBundle(object2Entity.MS51_TID);
                            for (KpiItemEntity kpiItemEntity : mKpiList) {
                                if (kpiItemEntity.getHadInputOrChoiceValuesFromBundle(logItemBundle).size() > 0
                                        ||kpiItemEntity.getHadTakedPhotosFromBundle(logItemBundle).size() > 0)  {
                                    collectEntity = getCprCollectEntity(kpiItemEntity, logItemBundle);
                                    // RS26ID comes from the second-level object, while the Object1
                                    // fields describe its parent.
                                    collectEntity.setRS26ID(object2Entity.RS26_TID);//子表
                                    collectEntity.setObject1ID(object1Entity.ID);
                                    collectEntity.setObject1Name(object1Entity.Name);
                                    collectEntity.setObject1Type(object1Entity.Type);
                                    collectEntity.setObject2ID(object2Entity.ID);
                                    collectEntity.setObject2Name(object2Entity.Name);
                                    collectEntity.setObject2Type(object2Entity.Type);
                                    listDatas.add(collectEntity);
                                    listScoreDatas.add(getCprCollectScoreEntity(kpiItemEntity.getItemSelfScore(),collectEntity.getTID()));
                                    if (kpiItemEntity.isReview()) {
                                        LastCprCollectEntity reviewData = copyCprCollectEntity(collectEntity);
                                        reviewData.setObject1ID(object1Entity.ID);
                                        reviewData.setObject1Name(object1Entity.Name);
                                        reviewData.setObject1Type(object1Entity.Type);
                                        reviewData.setObject2ID(object2Entity.ID);
                                        reviewData.setObject2Name(object2Entity.Name);
                                        reviewData.setObject2Type(object2Entity.Type);
                                        listReviewDatas.add(reviewData);
                                    }
                                    //拍照数据加入
                                    t = getCprCollectPhotoList(kpiItemEntity, logItemBundle, collectEntity.getTID());
                                    for(TS17_CPRCollectPhotoEntity entity : t){
                                        if(!entity.getRecordID().equals(collectEntity.getTID())){
                                            LogEx.e(this.getClass().getSimpleName(),"Mode2","【理论上不会】出现TS17表关联不到MS52表的情况",collectEntity.getTID());
                                            entity.setRecordID(collectEntity.getTID());
                                        }
                                    }
                                    listPhotos.addAll(t);
                                }
                            }
                        }
                    }
                    break;
            }
            {
                // Final cross-check that logs any photo whose RecordID matches no collect row.
                // Nothing is removed.
                List<String> idList = new ArrayList<>();
                for (MS52_CPRCollectEntity item : listDatas) {
                    idList.add(item.getTID());
                }
                for (TS17_CPRCollectPhotoEntity entity : listPhotos) {
                    if (!idList.contains(entity.getRecordID())) {
                        LogEx.e(this.getClass().getSimpleName(), "【理论上不会】出现TS17表关联不到MS52表的情况", "CprCollectPhotoEntity.TID:",entity.getTID());
                    }
                }
            }
            CprNeedSaveData mSaveEntity = new CprNeedSaveData();
            mSaveEntity.lstDatas = listDatas;
            mSaveEntity.lstReviewDatas = listReviewDatas;
            mSaveEntity.lstPhotos = listPhotos;
            mSaveEntity.lstScoreDatas = listScoreDatas;
            // Carries the previous collection's visit ID along with the new rows.
            mSaveEntity.LastVisitRecordID = LastVisitRecordID;
            getStateManager().setNeedSaveData(getCprGroupEntity().getRS28_TID(), mSaveEntity);
        }
    }

    @Override
    public void onSave() {
        if(mCprExpandableListAdapter != null) mCprExpandableListAdapter.onUserVisibleHintChanged(false);
        if (mCprCollectMode == 2) {
            int checkId = mRadioGroupIsCollect.getCheckedRadioButtonId();
            if (checkId == -1) {
                getStateManager().setErrorList(getCprGroupEntity().getRS28_TID(), Collections.singletonList(getString(R.string.info_HasYetChooseWhetherOrNotCollected)));
            } else {
                if (checkId == R.id.canCollect) {
                    //选择了可采集
                    if (mListMode != ListMode.Mode0 && mLastCheckedObject1ListEntitys.isEmpty()) {
                        getStateManager().setErrorList(getCprGroupEntity().getRS28_TID(), Collections.singletonList(getString(R.string.info_HaveNotAddAnyObjectCollection)));
                    } else {
                        save();
                    }
                } else if (checkId == R.id.unCanCollect) {
                    getStateManager().setErrorList(getCprGroupEntity().getRS28_TID(), null);
                }
            }
        } else {
            save();
        }
        int position = getArguments().getInt("每一个fragmnt当前位置");
        ((WorkManagerActivity) getActivity()).changeNotice(position);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (visibleItemCount == 0) {
            return;
        }
        if (mCprCollectMode == 2){
            return;
        }
        if (totalItemCount > visibleItemCount) {
            searchLinearLayout.setVisibility(View.VISIBLE);
        } else {
            searchLinearLayout.setVisibility(View.GONE);
        }
        mListView.setOnScrollListener(null);
    }

    /**
     * Object layouts chosen by initData: one object, a flat list of objects, or objects with
     * second-level children.
     */
    public static enum ListMode {
        Mode0, Mode1, Mode2
    }

    /**
     * Parses the group JSON from the arguments on first call and caches it. Almost every method
     * depends on it, so the arguments must carry ARGUMENTS_EXTRA_KEY_JSON.
     */
    public final CprGroupEntity getCprGroupEntity() {
        if (mCprGroupEntity == null) {
            String json = getArguments().getString(ARGUMENTS_EXTRA_KEY_JSON);
            mCprGroupEntity = CprGroupEntity.fromJson(json);
        }
        return mCprGroupEntity;
    }
}
