/*
 * Shows one tab of a daily-work collection page and turns what the user enters into records.
 * initData loads the tab's object rows and KPI items. It prefills values from the latest stored
 * collection records, or from CprManager's cache when that holds data, and picks a list mode.
 * initView and initListView then build one of three expandable-list adapters. The adapter posts
 * photo requests to the Handler, and those open PhotoPanelActivity. When the page is left or state
 * is saved, save converts the adapter's value bundles into main, detail, photo and review rows. It
 * hands those rows, and the names of required items still empty, to CprManager under the tab's
 * RS33 TID.
 */
package net.fentalio.vsfa.v105v.dailywork;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.DailyWorkKpiItemEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.DailyWorkObjectGroupAndKpiGroupEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.DailyWorkSimpleObjectEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.MS59_DailyWorkObjectGroupEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.MS60_DailyWorkCollectEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.RS31DailyWorkObjectGroupObjectEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.TS16_DailyWorkCollectDetailEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.TS18_DailyWorkCollectPhotoEntity;

/**
 * Acts as the Handler callback for its adapters, the search box watcher, the click and radio
 * listener, the receiver of objects picked in CprObject1SelectDialog, and the list scroll
 * listener.
 */
public class CprFragment extends VSfaBaseFragment implements Handler.Callback,TextWatcher,View.OnClickListener, RadioGroup.OnCheckedChangeListener, CprObject1SelectDialog.OnReceiverCheckedObjectListener, AbsListView.OnScrollListener {
    /**
     * Argument key for the JSON of the tab entity; getWorkObjectGroupKpiGroupEntity parses it on
     * first use.
     */
    public static final String ARGUMENTS_EXTRA_TAB_ENTITY_JSON = "管理者传递过来的DailyWorkTabEntity的序列化后的JSON字符串";
    private ExpandableListView mListView;
    private CprExpandableListAdapterBase mDailyWorkExpandableListAdapter;
    /**
     * Object-group rows for this tab, read in initData; each row carries an object1 and possibly
     * an object2.
     */
    private List<MS59_DailyWorkObjectGroupEntity> mObjectItemList;
    /**
     * KPI item definitions; save and getRequiredAndNoValueList walk this list once per object.
     */
    private List<KpiItemEntity> mKpiItemList;
    /**
     * Maps each object1 to the object2 entries found for it; when it is non-empty the page uses
     * Mode2. Lookups and the duplicate check on mObject1EntityList depend on how
     * DailyWorkSimpleObjectEntity defines equality, because a fresh object1 is built for every
     * row.
     */
    private HashMap<DailyWorkSimpleObjectEntity, ArrayList<DailyWorkSimpleObjectEntity>> mObjectAndObjectMap;
    private DailyWorkObjectGroupAndKpiGroupEntity mObjectGroupAndKpiGroupEntity;
    /**
     * Distinct object1 entries in row order; in FullRequired mode this is the full set that is
     * shown and saved.
     */
    private ArrayList<DailyWorkSimpleObjectEntity> mObject1EntityList;
    /**
     * Shown only in OptionalCollect mode. Its tag is null until the first check change, and
     * onCheckedChanged uses that to skip the confirmation dialog once.
     */
    private RadioGroup mRadioGroupIsCollect;
    /**
     * Opens the object1 picker in Mode1 and Mode2; onCheckedChanged and onCreateViewEx make it
     * visible when collecting is chosen.
     */
    private Button btnAdd;

    /**
     * Visibility is set by onScroll once in FullRequired mode, and toggled by
     * onPrepareOptionsMenu.
     */
    private View searchLinearLayout;// 顶部搜索区域布局
    private EditText edtSearchText;//文本搜索
    /**
     * 图片存储目录
     */
    private static final String sdcardImagePath = VSfaConfig.getImageSDFile("").getAbsolutePath()+"/";

    /**
     * Taken from the last record read in initData, or from saved state; save passes it to
     * setReviewData.
     */
    private String LastDailyWorkID;//上一次采集活动的id，回顾的时候用
    /**
     * Shared cache of data, errors, radio choice and selected objects, always keyed by the tab's
     * RS33 TID.
     */
    final CprManager manager = new CprManager();

    /**
     * 当前的模版的代码，“拍照采集”为“DailyWork_photo”
     */
    public final static String CURRENTMODELCODETAKEPHOTO = "DailyWork_photo";

    /**
     * Passed to every adapter so their photo and delete actions come back to handleMessage on the
     * main thread.
     */
    private final Handler mHandler = new Handler(this);

    /**
     * The object1 entries the user picked or that were restored. In OptionalCollect mode, save and
     * the required check iterate this list in Mode1 and Mode2 instead of mObject1EntityList.
     */
    private final List<DailyWorkSimpleObjectEntity> mLastCheckedObject1ListEntitys = new ArrayList<>();

    /**
     * Source of the selected customer id and name; its values take precedence over the fragment
     * arguments when non-empty.
     */
    private final LastDailyWorkState mState = new LastDailyWorkState();

    /**
     * Stays FullRequired unless initData finds mode key "02".
     */
    private CollectMode mCollectMode = CollectMode.FullRequired;

    /**
     * Group index of the last search hit; -1 means the next search starts from the beginning.
     */
    private int mLastMatchItemPosition = -1;


    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initData must run first, because initView reads mCollectMode and initListView reads
        // mListMode, both of which it sets.
        Bundle mLastInstanceState = initData(savedInstanceState); //初始化数据
        View view = inflater.inflate(R.layout.dailywork_cpr,container,false);
        initView(view,mLastInstanceState);
        initListView(mLastInstanceState);
        // The radio buttons are looked up here only to replay the choice recorded in CprManager.
        final RadioButton canCollect = (RadioButton) view.findViewById(R.id.canCollect);
        final RadioButton unCanCollect = (RadioButton) view.findViewById(R.id.unCanCollect);
        //恢复之前记录的是否采集选项
        if(checkRadioId !=-1){
            if(checkRadioId == R.id.canCollect){
                btnAdd.setVisibility(View.VISIBLE);
                // setChecked fires onCheckedChanged, because initView already registered the
                // listener, so the choice is recorded again and the group's tag is set.
                canCollect.setChecked(true);
                // Replays the object selection cached by onReceiveCheckedObject1List, so the
                // chosen objects reappear after the view is rebuilt.
                List<DailyWorkSimpleObjectEntity> list = manager.getHistoryAdapterList(getWorkObjectGroupKpiGroupEntity().getRS33_TID());
                if(list != null) {
                    onReceiveCheckedObject1List(list);
                }
            }else if (checkRadioId == R.id.unCanCollect){
                // With the tag still null, the resulting onCheckedChanged call only records the
                // choice and shows no confirmation dialog.
                unCanCollect.setChecked(true);
            }
        }
        return view;
    }

    @Override
    public void onPageSelected() {
        // Tells the adapter it is visible again; onSave sends the matching false when the page is
        // left.
        super.onPageSelected();
        if(null != mDailyWorkExpandableListAdapter){
            mDailyWorkExpandableListAdapter.onUserVisibleHintChanged(true);
        }
    }

    /**
     * Returns the bundle of earlier values that the adapters use to prefill. Its layout is RS32
     * TID → object key → item ID → string list, plus item ID + "PHOTO" → photo list when it comes
     * from the cache. With saved state, only LastDailyWorkID is read back; otherwise the bundle is
     * rebuilt from the latest stored records and the cache. The method also builds the object1
     * list and object2 map, and then chooses the list mode.
     */
    private Bundle initData(Bundle mLastInstanceState) {
        // Mode key "02" switches to optional collecting and restores the radio choice recorded for
        // this RS33 TID.
        if ("02".equals(getWorkObjectGroupKpiGroupEntity().getModeKey())) {
            this.mCollectMode = CollectMode.OptionalCollect;
            checkRadioId = manager.getCprModelKeyStatu(getWorkObjectGroupKpiGroupEntity().getRS33_TID());//取出之前记录的是否采集选项
        }
        //noinspection WrongThread
        this.mObjectItemList = new MS59_DailyWorkObjectGroupEntity.DAO(getActivity()).getEntityList(getWorkObjectGroupKpiGroupEntity().getObjectItemGroupID_MS59());
        this.mKpiItemList = new DailyWorkKpiItemEntity.DAO(getActivity()).getEntityList(getWorkObjectGroupKpiGroupEntity().getKpiItemGroupID_MS56());

        // Customer id for the lookup: from mState if non-empty, otherwise from the fragment
        // arguments.
        String mSelCustomerID = !net.fentalio.framework.utils.TextUtils.isEmpty(this.mState.getWorkSelectCustomerId())?
                this.mState.getWorkSelectCustomerId():getArguments().getString("接收“选择客户的客户界面”传递过来的CUSTOMER_ID");
        // Latest stored detail records for this RS33/RS32 pair and customer; an empty list leaves
        // the bundle null unless the cache supplies data.
        final List<TS16_DailyWorkCollectDetailEntity> records = new TS16_DailyWorkCollectDetailEntity.DAO(getActivity()).getLastCollects(
                getWorkObjectGroupKpiGroupEntity().getRS33_TID()
                , getWorkObjectGroupKpiGroupEntity().getRS32_TID()
                , mSelCustomerID);

        if (mLastInstanceState == null) {
            if (!records.isEmpty()) {
                mLastInstanceState = new Bundle();
                Bundle SERMap = new Bundle();

                for (TS16_DailyWorkCollectDetailEntity record : records) {
                    // Assigned before the empty-value check, so LastDailyWorkID ends as the ID of
                    // the last record in the list, even if that record has no value.
                    LastDailyWorkID = record.getDailyWorkID();
                    String valueString = record.getItemValue();
                    if (net.fentalio.framework.utils.TextUtils.isEmpty(valueString)) {
                        continue;
                    }
                    ArrayList<String> values = new ArrayList<>();
                    // Control types 3 and 11 hold several values. The pattern splits on a comma,
                    // with or without a carriage return before it. For example, "A,B" becomes [A,
                    // B]; trailing empty parts are dropped by String.split.
                    if(record.getControlType() == 3 || record.getControlType() == 11) {//多选及照片多选
                        String[] strings = valueString.split("\r" + ",|" + ",");
                        for (int i = 0; i < strings.length; i++)
                            values.add(strings[i]);
                    }else {
                        values.add(record.getItemValue());
                    }
                    // Groups values by object ID; a later record for the same object and item
                    // replaces the earlier list.
                    if (SERMap.getBundle(record.getDailyWorkObjectID()) == null) {
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList(record.getDailyWorkItemID(), values);
                        SERMap.putBundle(record.getDailyWorkObjectID(), bundle);
                    } else {
                        SERMap.getBundle(record.getDailyWorkObjectID()).putStringArrayList(record.getDailyWorkItemID(), values);
                    }
                }
                mLastInstanceState.putBundle(getWorkObjectGroupKpiGroupEntity().getRS32_TID(), SERMap);
            }
            //用共享缓存中的数据覆盖
            mLastInstanceState = restoreFromShareHistory(mLastInstanceState);
        } else {
            // Values themselves come back through the adapter's own onSaveInstanceState entries in
            // this bundle.
            LastDailyWorkID = mLastInstanceState.getString("LastDailyWorkID");
        }
        //将对象1和对象2填充
        this.mObjectAndObjectMap = new HashMap<>();
        this.mObject1EntityList = new ArrayList<>();
        // One pass over the rows builds both the distinct object1 list and, for rows with an
        // object2, the object1 → object2 lists.
        for (MS59_DailyWorkObjectGroupEntity entity : this.mObjectItemList) {
            DailyWorkSimpleObjectEntity object1Entity = new DailyWorkSimpleObjectEntity();
            object1Entity.MS69_TID = entity.getMS69_TID();
            object1Entity.ID = entity.getObject1ID();
            object1Entity.Name = entity.getObject1Name();
            object1Entity.Type = entity.getObject1TypeKey();
            // RS31_TID is read by column name; save copies it into each main row.
            object1Entity.RS31_TID = entity.getValue("RS31_TID");

            if (!this.mObject1EntityList.contains(object1Entity)) {
                this.mObject1EntityList.add(object1Entity);
            }

            // Rows whose object2 ID is blank or whitespace add nothing to the map, so such an
            // object1 has no children in Mode2.
            if (!net.fentalio.framework.utils.TextUtils.isEmptyOrOnlyWhiteSpace(entity.getObject2ID())) {
                ArrayList<DailyWorkSimpleObjectEntity> object2EntityList = this.mObjectAndObjectMap.get(object1Entity);
                if (object2EntityList == null) {
                    this.mObjectAndObjectMap.put(object1Entity, object2EntityList = new ArrayList<>());
                }
                DailyWorkSimpleObjectEntity object2Entity = new DailyWorkSimpleObjectEntity();
                object2Entity.MS69_TID = entity.getMS69_TID();
                object2Entity.ID = entity.getObject2ID();
                object2Entity.Name = entity.getObject2Name();
                object2Entity.Type = entity.getObject2TypeKey();
                object2Entity.RS31_TID = entity.getValue("RS31_TID");
                object2EntityList.add(object2Entity);
            }
        }
        //判断Mode
        if (this.mObjectAndObjectMap.size() > 0) {
            this.mListMode = net.fentalio.vsfa.v104v.work.cpr.CprFragment.ListMode.Mode2;
        } else if (this.mObject1EntityList.size() == 1 && "00".equals(this.mObject1EntityList.get(0).Type)) {
            this.mListMode = net.fentalio.vsfa.v104v.work.cpr.CprFragment.ListMode.Mode0;//当对象组中的对象类型为“本公司”,且对象组中只有1个数据时，仍为“采集窗口0”
        } else {
            this.mListMode = net.fentalio.vsfa.v104v.work.cpr.CprFragment.ListMode.Mode1;
        }
        return mLastInstanceState;
    }

    /**
     * Set only by initData; the enum comes from the CprFragment in the work.cpr package.
     */
    private net.fentalio.vsfa.v104v.work.cpr.CprFragment.ListMode mListMode;

    /**
     * Builds the adapter for the current mode. In OptionalCollect mode the object list passed is
     * null, so nothing shows until the user adds objects, unless saved state carries a checked
     * list. All adapters get the prefill bundle and the Handler.
     */
    private void initListView(Bundle mLastInstanceState) {
        switch (this.mListMode) {
            case Mode0://采集窗口0（整个本公司）
                // Mode0 has a single object, so the group indicator is removed and the divider
                // height is taken from resources.
                mListView.setGroupIndicator(null);
                mListView.setDividerHeight((int) getResources().getDimension(R.dimen.items_separator_line_height));
                mListView.setAdapter(mDailyWorkExpandableListAdapter = new CprExpandableListAdapter0(this.getActivity(), mListView, getWorkObjectGroupKpiGroupEntity(),
                        this.mCollectMode == CollectMode.FullRequired ? this.mObject1EntityList : null, null, this.mKpiItemList, mLastInstanceState, mHandler));
                break;
            case Mode1://采集窗口1（对象1有组织、区域等类型），如果是可选采集，则默认不显示，由用户添加
                ArrayList<DailyWorkSimpleObjectEntity> data = (this.mCollectMode == CollectMode.FullRequired ? this.mObject1EntityList : null);
                if (mLastInstanceState != null) {
                    // A saved checked list wins over the default data in either collect mode, and
                    // also refills mLastCheckedObject1ListEntitys so save iterates it.
                    ArrayList<DailyWorkSimpleObjectEntity> temp = mLastInstanceState.getParcelableArrayList("mLastCheckedObject1ListEntitys");
                    if (temp != null && temp.size() > 0) {
                        mLastCheckedObject1ListEntitys.clear();
                        mLastCheckedObject1ListEntitys.addAll(temp);
                        data = temp;
                    }
                }
                mListView.setAdapter(mDailyWorkExpandableListAdapter = new CprExpandableListAdapter1(this.getActivity(), mListView, getWorkObjectGroupKpiGroupEntity(),
                        data, null, this.mKpiItemList, mLastInstanceState, mHandler));
                break;
            case Mode2://采集窗口2（对象1有组织、区域等类型，对象2有客户类型），如果是可选采集，则默认不显示，由用户添加
                ArrayList<DailyWorkSimpleObjectEntity> data_Object1List = this.mCollectMode == CollectMode.FullRequired ? this.mObject1EntityList : null;
                HashMap<DailyWorkSimpleObjectEntity, ArrayList<DailyWorkSimpleObjectEntity>> data_Object1AndObject2ListMap = this.mCollectMode == CollectMode.FullRequired ? this.mObjectAndObjectMap : null;
                if (mLastInstanceState != null) {
                    ArrayList<DailyWorkSimpleObjectEntity> temp = mLastInstanceState.getParcelableArrayList("mLastCheckedObject1ListEntitys");
                    if (temp != null && temp.size() > 0) {
                        mLastCheckedObject1ListEntitys.clear();
                        mLastCheckedObject1ListEntitys.addAll(temp);
                        data_Object1List = temp;
                        // When a checked list is restored, the full object2 map is supplied even
                        // in OptionalCollect mode, so the restored object1 entries show their
                        // children.
                        data_Object1AndObject2ListMap = this.mObjectAndObjectMap;
                    }
                }
                mListView.setAdapter(mDailyWorkExpandableListAdapter = new CprExpandableListAdapter2(this.getActivity(), mListView, getWorkObjectGroupKpiGroupEntity()
                        , data_Object1List
                        , data_Object1AndObject2ListMap
                        , this.mKpiItemList, mLastInstanceState, mHandler));
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the views and wires the listeners; no data is loaded here.
     */
    private void initView(View view,Bundle mLastInstanceState) {
        mListView = (ExpandableListView) view.findViewById(R.id.listView);
        // Lets onScroll decide once whether the search bar is needed.
        mListView.setOnScrollListener(this);
        setHasOptionsMenu(true);
        // Both search buttons call onClick, which passes 0 for next and 1 for previous to
        // quicklyLocate.
        view.findViewById(R.id.btnNextItem).setOnClickListener(new OnNoRepeatClickListener(this));
        view.findViewById(R.id.btnPreItem).setOnClickListener(new OnNoRepeatClickListener(this));
        edtSearchText = ((EditText) view.findViewById(R.id.edtSearchText));
        // Every edit triggers afterTextChanged, which restarts the search.
        edtSearchText.addTextChangedListener(this);
        searchLinearLayout = view.findViewById(R.id.searchLinearLayout);
        this.mRadioGroupIsCollect = (RadioGroup) view.findViewById(R.id.radioGroupIsCollect);
        this.mRadioGroupIsCollect.setOnCheckedChangeListener(this);
        if(mCollectMode == CollectMode.OptionalCollect){//根据是否可跳过采集来决定是否显示
            this.mRadioGroupIsCollect.setVisibility(View.VISIBLE);
        }
        this.btnAdd = ((Button) view.findViewById(R.id.btnAdd));
        this.btnAdd.setOnClickListener(new OnNoRepeatClickListener(this));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode){
            case Activity.RESULT_OK:
                PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                mDailyWorkExpandableListAdapter.onTakePhotoSuccessed(photoPanelArgs.ID, photoPanelArgs.PhotoList);
                break;
        }
    }

    /**
     * 当选择当前对象时
     * @param group RadioGroup
     * @param checkedId 所选中的按钮
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Choosing to collect is recorded immediately, and the tag is set so later changes to not
        // collecting ask for confirmation.
        if(checkedId == R.id.canCollect){
            manager.setCprModelKeyStatu(getWorkObjectGroupKpiGroupEntity().getRS33_TID(),R.id.canCollect);
            mRadioGroupIsCollect.setTag(Boolean.TRUE);
            // Mode0 has no picker, so the single object is shown directly; the other modes expose
            // the add button instead.
            if(mListMode == net.fentalio.vsfa.v104v.work.cpr.CprFragment.ListMode.Mode0){
                mDailyWorkExpandableListAdapter.setObject1List(mObject1EntityList);
                mDailyWorkExpandableListAdapter.refresh();
            }else {
                this.btnAdd.setVisibility(View.VISIBLE);
            }
        }else if(checkedId == R.id.unCanCollect){
            // The first change to not collecting, such as the replay in onCreateViewEx or a first
            // pick, is recorded without the dialog, because there is nothing entered to lose yet.
            if(mRadioGroupIsCollect.getTag() == null){
                manager.setCprModelKeyStatu(getWorkObjectGroupKpiGroupEntity().getRS33_TID(),R.id.unCanCollect);
                mRadioGroupIsCollect.setTag(Boolean.TRUE);
                return;
            }
            mRadioGroupIsCollect.setTag(Boolean.TRUE);
            // Until the user answers, the recorded choice in CprManager is left unchanged; only
            // the Yes path records the change through cancelCollect.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setMessage(net.fentalio.framework.utils.TextUtils.getString(R.string.info_ThisOperationWillLostWhenPageCollectAllData));
            builder.setNegativeButton(net.fentalio.framework.R.string.label_No,new OnNoRepeatDialogClickListener(){
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    //防止因点击充取消导致选中错误
                    mRadioGroupIsCollect.setOnCheckedChangeListener(null);
                    mRadioGroupIsCollect.check(R.id.canCollect);
                    mRadioGroupIsCollect.setOnCheckedChangeListener(CprFragment.this);
                }
            });
            builder.setPositiveButton(net.fentalio.framework.R.string.label_Yes,new OnNoRepeatDialogClickListener(){
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    // Clears all entered and cached data for this tab.
                    CprFragment.this.cancelCollect();
                }
            });
            builder.show();
        }
    }

    /**
     * 取消采集：清空已选对象及已缓存的采集数据
     */
    private final void cancelCollect(){
        this.btnAdd.setVisibility(View.GONE);//隐藏添加按钮
        this.mDailyWorkExpandableListAdapter.setObject1List(null);//设置对象为空
        this.mDailyWorkExpandableListAdapter.getKpiItemValueWithObjectMap().clear();//清除缓存KpiItem的值
        this.mLastCheckedObject1ListEntitys.clear();//清掉缓存数据
        this.manager.setHistoryAdapterList(getWorkObjectGroupKpiGroupEntity().getRS33_TID(),null);//取消对象显示
        this.manager.setErrorList(getWorkObjectGroupKpiGroupEntity().getRS33_TID(),null);//不采集，把事先触发的必须采集清掉（以免在不可采集的情况下依旧收到采集必须提示）
        this.manager.setData(getWorkObjectGroupKpiGroupEntity().getRS33_TID(),null);//清空数据主表
        this.manager.setDataDetail(getWorkObjectGroupKpiGroupEntity().getRS33_TID(),null);//清空数据明细表
        this.manager.setPhotoData(getWorkObjectGroupKpiGroupEntity().getRS33_TID(),null);//清空照片数据表
        this.manager.setCprModelKeyStatu(getWorkObjectGroupKpiGroupEntity().getRS33_TID(),R.id.unCanCollect);//记录用户选择不采集
    }

    /**
     *
     * @param view 被点击的控件
     */
    @Override
    public void onClick(View view) {
        // Only the two search buttons and the add button are handled.
        final int id = view.getId();
        if (id == R.id.btnNextItem) {//搜索
            quicklyLocate(edtSearchText.getText().toString(),0);
        } else if (id == R.id.btnPreItem) {//搜索
            quicklyLocate(edtSearchText.getText().toString(),1);
        } else if (id == R.id.btnAdd) {//选择
            // Mode0 has no add action. Both dialogs get the full object1 list and the current
            // selection, and the picked list comes back through onReceiveCheckedObject1List.
            switch (this.mListMode) {
                case Mode1://当界面选择为“采集窗口1”
                    CprObject1SelectDialog object1SelectDialog1 = new CprObject1SelectDialog(
                            getActivity(),
                            this.mObject1EntityList,
                            this);
                    object1SelectDialog1.setLastCheckedList(this.mLastCheckedObject1ListEntitys);
                    object1SelectDialog1.show();
                    break;
                case Mode2://当界面选择为“采集窗口2”
                    CprObject1SelectDialog object1SelectDialog2 = new CprObject1SelectDialog(
                            getActivity(),
                            this.mObject1EntityList,
                            this);
                    object1SelectDialog2.setLastCheckedList(this.mLastCheckedObject1ListEntitys);
                    object1SelectDialog2.show();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPageUnSelected(){
        onSave();
    }

    /**
     * In OptionalCollect mode it records an error when nothing is chosen, or when collecting is
     * chosen in Mode1/Mode2 with no objects added. It clears errors when not collecting. Otherwise
     * it runs save. FullRequired mode always saves.
     */
    public void onSave(){
        if(null != mDailyWorkExpandableListAdapter){
            mDailyWorkExpandableListAdapter.onUserVisibleHintChanged(false);
        }
        if (this.mCollectMode == CollectMode.OptionalCollect) {//如果可选采集
            // getCheckedRadioButtonId returns -1 when neither button is checked.
            int id = this.mRadioGroupIsCollect.getCheckedRadioButtonId();
            if(id == -1) {//什么也没选
                this.manager.setErrorList(getWorkObjectGroupKpiGroupEntity().getRS33_TID(),Arrays.asList("尚未选择是否采集"));
            }else if(id == R.id.canCollect) {//选择采集
                if(this.mListMode == net.fentalio.vsfa.v104v.work.cpr.CprFragment.ListMode.Mode0) {//且是采集窗口0时则保存，否则则需要判断
                    this.save();
                } else if(mLastCheckedObject1ListEntitys.isEmpty()) {
                    this.manager.setErrorList(getWorkObjectGroupKpiGroupEntity().getRS33_TID(),Arrays.asList("尚未添加任何对象进行采集"));
                }else  {
                    this.save();
                }
            }else if(id == R.id.unCanCollect){//不采集则把之前触发的采集必须提示清掉（如果上一条是采集必须提示 下一条是不采集的则需要将提示清掉）
                this.manager.setErrorList(getWorkObjectGroupKpiGroupEntity().getRS33_TID(),null);
            }
        }else{
            this.save();
        }
        // The host must be a WorkManagerActivity; it is told which tab position changed so it can
        // update its notice.
        int position = getArguments().getInt("每一个fragmnt当前位置");
        ((WorkManagerActivity)getActivity()).changeNotice(position);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(visibleItemCount == 0){
            return;
        }
        if(mCollectMode != CollectMode.OptionalCollect){
            if(totalItemCount > visibleItemCount){
                searchLinearLayout.setVisibility(View.VISIBLE);
            }else {
                searchLinearLayout.setVisibility(View.GONE);
            }
            mListView.setOnScrollListener(null);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if(searchLinearLayout != null){
            if(searchLinearLayout.getVisibility() == View.VISIBLE){
                searchLinearLayout.setVisibility(View.GONE);

            }else {
                searchLinearLayout.setVisibility(View.VISIBLE);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * 快速定位选项
     * @param keyword 搜索条件
     * @param type 0：表示下一个；1：表示上一个
     */
    private void quicklyLocate(String keyword,int type){
        if(mDailyWorkExpandableListAdapter == null) {
            return;
        }
        int result = mDailyWorkExpandableListAdapter.quicklyLocate(keyword,mLastMatchItemPosition,type);
        if(result == -2){
            return;
        }
        if(result == -1){
            ToastEx.show(net.fentalio.framework.utils.TextUtils.getString(R.string.p1327) + keyword + "”的项");
            return;
        }
        mListView.expandGroup(result);
        // Converts the group index to a flat list position, because smoothScrollToPosition counts
        // expanded children too.
        mListView.smoothScrollToPosition(mListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(result)));
        mLastMatchItemPosition = result;
        // The toast shows a 1-based position: a result of 4 is shown as 5.
        ToastEx.show(net.fentalio.framework.utils.TextUtils.getString(R.string.p1288) + (result + 1) + "项");
    }

    /**
     * 记录的是否采集选项按钮id，-1表示没有记录
     */
    private int checkRadioId = -1;

    /**
     * 从共享缓存中恢复之前保存的采集数据
     * @param mLastInstanceState 本地缓存
     */
    private Bundle restoreFromShareHistory(Bundle mLastInstanceState){

        String rs33TID = getWorkObjectGroupKpiGroupEntity().getRS33_TID();
        String rs32TID = getWorkObjectGroupKpiGroupEntity().getRS32_TID();
        //collect
        List<MS60_DailyWorkCollectEntity>  dailyWorkCollectEntityList = manager.getData(rs33TID);
        //collect detail
        List<TS16_DailyWorkCollectDetailEntity> tS16_DailyWorkCollectDetailEntityList = manager.getDetailData(rs33TID);

        //collectPhoto
        List<TS18_DailyWorkCollectPhotoEntity> tS18_DailyWorkCollectPhotoEntityList = manager.getDetailCollectPhoto(rs33TID);

        // A missing or empty main list means nothing was cached for this tab, so earlier values
        // are kept.
        if(dailyWorkCollectEntityList == null || dailyWorkCollectEntityList.size() == 0){
            return mLastInstanceState;
        }
        //collect的rs31ID与正确的rs31ID
        Map<String, String> RS31IDMap = new HashMap<>();

        // All RS31 rows are loaded to translate an RS31 TID into a DailyWorkObjectID; an RS31 TID
        // not found gives a null key below.
        List<RS31DailyWorkObjectGroupObjectEntity> rs31List = new RS31DailyWorkObjectGroupObjectEntity.DAO(getActivity()).getRS31EntityList();
        for(RS31DailyWorkObjectGroupObjectEntity entity : rs31List){
            RS31IDMap.put(entity.getTID(),entity.getDailyWorkObjectID());
        }
        //detailphoto
        Map<String, List<PhotoPanelEntity>> photoMap = new HashMap<>();
        // save sets each photo row's DailyWorkCollectID to its detail's TID, so this groups photos
        // per detail row.
        for(TS18_DailyWorkCollectPhotoEntity entity : tS18_DailyWorkCollectPhotoEntityList){
            String detailID = entity.getDailyWorkCollectID();
            PhotoPanelEntity photoPanelEntity = new PhotoPanelEntity();
            // The stored path comes from getOriginalPath4save; here it is prefixed with the image
            // directory to give a full path.
            photoPanelEntity.setOriginalPath(VSfaConfig.getImageSDFile("").getAbsolutePath() + "/" + entity.getDailyWorkItemImageUrl());
            photoPanelEntity.setPhotoDate(entity.getPhotoDateTime());
            if(photoMap.containsKey(detailID)){
                photoMap.get(detailID).add(photoPanelEntity);
            }else {
                List<PhotoPanelEntity> list = new ArrayList<>();
                list.add(photoPanelEntity);
                photoMap.put(detailID,list);
            }
        }

        if(mLastInstanceState == null){
            mLastInstanceState = new Bundle();
        }
        Bundle SERMap = new Bundle();

        // Scans every detail row for each main row, so the cost is main rows times detail rows.
        for(MS60_DailyWorkCollectEntity dailyWorkCollectEntity : dailyWorkCollectEntityList){
            String tId = dailyWorkCollectEntity.getRS31TID();
            String realRs31TId = RS31IDMap.get(tId);
            Bundle bundle = new Bundle();
            for(TS16_DailyWorkCollectDetailEntity tS16_DailyWorkCollectDetailEntity : tS16_DailyWorkCollectDetailEntityList){
                if(tS16_DailyWorkCollectDetailEntity.getDailyWorkCollectID().equals(dailyWorkCollectEntity.getTID())){
                    String valueString = tS16_DailyWorkCollectDetailEntity.getItemValue();
                    if(valueString == null){
                        continue;
                    }
                    ArrayList<String> values = new ArrayList<>();
                    // Unlike initData, splitting depends on a comma being present rather than on
                    // the control type. "A,B" becomes [A, B], and "5" stays [5].
                    if(valueString.contains(",")){
                        //多选值拆分
                        String[] strings = valueString.split("\r" + ",|" + ",");
                        for (int i = 0; i < strings.length; i++)
                            values.add(strings[i]);
                    }else {
                        values.add(valueString);
                    }
                    // Null when the detail has no photos; the null is stored under the "PHOTO" key
                    // as is.
                    List<PhotoPanelEntity> photoPanelEntityList = photoMap.get(tS16_DailyWorkCollectDetailEntity.getTID());
                    // Several details of the same object share one inner bundle, one entry per
                    // item ID.
                    if (bundle.getBundle(realRs31TId) == null) {
                        Bundle b = new Bundle();
                        b.putStringArrayList(tS16_DailyWorkCollectDetailEntity.getDailyWorkItemID(), values);
                        b.putParcelableArrayList(tS16_DailyWorkCollectDetailEntity.getDailyWorkItemID() + "PHOTO",(ArrayList)photoPanelEntityList);
                        bundle.putBundle(realRs31TId,b);
                    } else {
                        bundle.getBundle(realRs31TId).putStringArrayList(tS16_DailyWorkCollectDetailEntity.getDailyWorkItemID(), values);
                        bundle.getBundle(realRs31TId).putParcelableArrayList(tS16_DailyWorkCollectDetailEntity.getDailyWorkItemID() + "PHOTO",(ArrayList)photoPanelEntityList);
                    }
                }
            }
            // If two main rows map to the same object ID, the later row's inner bundle replaces
            // the earlier one.
            SERMap.putAll(bundle);
        }
        mLastInstanceState.putBundle(rs32TID, SERMap);
        return mLastInstanceState;
    }


    /**
     * 采集数据，保存采集数据，自动判断是否采集完毕
     */
    private void save() {
        final Bundle allKpiItemValueWithObjectMap = this.mDailyWorkExpandableListAdapter.getKpiItemValueWithObjectMap();
        final List<String> requiredAndNoValueList = getRequiredAndNoValueList(allKpiItemValueWithObjectMap);//获取必填项和无值项
        this.manager.setErrorList(getWorkObjectGroupKpiGroupEntity().getRS33_TID(),requiredAndNoValueList);//保存必填项

        final List<MS60_DailyWorkCollectEntity> mListRealSave = new ArrayList<>();//主表
        final List<TS16_DailyWorkCollectDetailEntity> mListRealSaveDetailPhoto = new ArrayList<>();//从表
        final List<TS18_DailyWorkCollectPhotoEntity> photoList = new ArrayList<>();//照片表

        final List<MS60_DailyWorkCollectEntity> mListReview = new ArrayList<>();
        final List<TS16_DailyWorkCollectDetailEntity> mListReviewDetailPhoto = new ArrayList<>();
        // Every main row of this save belongs to this collection activity ID from the arguments.
        String dailyWorkID = getArguments().getString("接收“管理者界面”传递过来的一次采集活动的主键");

        switch (this.mListMode) {
            case Mode0: {
                // Mode0 always has exactly one object1, chosen in initData, so index 0 is that
                // object.
                DailyWorkSimpleObjectEntity object1Entity = this.mObject1EntityList.get(0);
                MS60_DailyWorkCollectEntity visitCollectEntity = getDailyWorkCollectEntity(dailyWorkID);
                visitCollectEntity.setRS31TID(object1Entity.RS31_TID);
                visitCollectEntity.setObject1ID(object1Entity.ID);
                visitCollectEntity.setObject1Name(object1Entity.Name);
                visitCollectEntity.setObject1Type(object1Entity.Type);
                // The adapter keeps one value bundle per object, keyed by the object's MS69_TID.
                Bundle bundle2 = allKpiItemValueWithObjectMap.getBundle(object1Entity.MS69_TID);
                boolean isPartColllect0 = false;
                boolean isNeedReview0 = false;
                for (KpiItemEntity kpiItemEntity : this.mKpiItemList) {
                    if ((kpiItemEntity.getHadInputOrChoiceValuesFromBundle(bundle2).size() <= 0) && (kpiItemEntity.getHadTakedPhotosFromBundle(bundle2).size() <= 0)) {
                        continue;
                    }
                    TS16_DailyWorkCollectDetailEntity tS16_DailyWorkCollectDetailEntity = getDailyWorkCollectDetail(visitCollectEntity.getTID(), kpiItemEntity, bundle2);
                    mListRealSaveDetailPhoto.add(tS16_DailyWorkCollectDetailEntity);
                    // Review items get a copy of the detail, and the main row is also added to the
                    // review list.
                    if (kpiItemEntity.isReview()) {
                        TS16_DailyWorkCollectDetailEntity tS16_DailyWorkCollectDetailEntityReview = copyDialyWorkCollectDetail(tS16_DailyWorkCollectDetailEntity);
                        mListReviewDetailPhoto.add(tS16_DailyWorkCollectDetailEntityReview);
                        isNeedReview0 = true;
                    }
                    List<TS18_DailyWorkCollectPhotoEntity> detailCollectPhotoList = getDailyWorkCollectPhotoList(kpiItemEntity, bundle2, tS16_DailyWorkCollectDetailEntity.getTID());
                    photoList.addAll(detailCollectPhotoList);
                    isPartColllect0 = true;
                }
                if (isPartColllect0) {
                    mListRealSave.add(visitCollectEntity);
                    if (isNeedReview0) {
                        mListReview.add(visitCollectEntity);
                    }
                }
                break;
            }
            case Mode1://采集窗口1（对象1有组织、区域等类型），如果是可选采集，则默认不显示，由用户添加
                // Same steps as Mode0, repeated per object1.
                for (DailyWorkSimpleObjectEntity object1Entity : (this.mCollectMode == CollectMode.FullRequired ? this.mObject1EntityList : this.mLastCheckedObject1ListEntitys)) {
                    MS60_DailyWorkCollectEntity visitCollectEntity = getDailyWorkCollectEntity(dailyWorkID);
                    visitCollectEntity.setRS31TID(object1Entity.RS31_TID);
                    visitCollectEntity.setObject1ID(object1Entity.ID);
                    visitCollectEntity.setObject1Name(object1Entity.Name);
                    visitCollectEntity.setObject1Type(object1Entity.Type);
                    Bundle bundle1 = allKpiItemValueWithObjectMap.getBundle(object1Entity.MS69_TID);
                    boolean isPartColllect1 = false;
                    boolean isNeedReview1 = false;
                    for (KpiItemEntity kpiItemEntity : this.mKpiItemList) {
                        if ((kpiItemEntity.getHadInputOrChoiceValuesFromBundle(bundle1).size() <= 0) && (kpiItemEntity.getHadTakedPhotosFromBundle(bundle1).size() <= 0)) {
                            continue;
                        }
                        TS16_DailyWorkCollectDetailEntity tS16_DailyWorkCollectDetailEntity = getDailyWorkCollectDetail(visitCollectEntity.getTID(), kpiItemEntity, bundle1);
                        mListRealSaveDetailPhoto.add(tS16_DailyWorkCollectDetailEntity);
                        if (kpiItemEntity.isReview()) {
                            TS16_DailyWorkCollectDetailEntity tS16_DailyWorkCollectDetailEntityReview = copyDialyWorkCollectDetail(tS16_DailyWorkCollectDetailEntity);
                            mListReviewDetailPhoto.add(tS16_DailyWorkCollectDetailEntityReview);
                            isNeedReview1 = true;
                        }
                        List<TS18_DailyWorkCollectPhotoEntity> detailCollectPhotoList = getDailyWorkCollectPhotoList(kpiItemEntity, bundle1, tS16_DailyWorkCollectDetailEntity.getTID());
                        photoList.addAll(detailCollectPhotoList);
                        isPartColllect1 = true;
                    }
                    if (isPartColllect1) {
                        mListRealSave.add(visitCollectEntity);
                        if (isNeedReview1) {
                            mListReview.add(visitCollectEntity);
                        }
                    }
                }
                break;
            case Mode2://采集窗口2（对象1有组织、区域等类型，对象2有客户类型），如果是可选采集，则默认不显示，由用户添加
                // Main rows are made per object2, while the object1 fields describe the parent; an
                // object1 without object2 entries is skipped.
                for (DailyWorkSimpleObjectEntity object1 : (this.mCollectMode == CollectMode.FullRequired ? this.mObject1EntityList : this.mLastCheckedObject1ListEntitys)) {
                    if (this.mObjectAndObjectMap.get(object1) == null) {
                        continue;
                    }
                    for (DailyWorkSimpleObjectEntity object2 : this.mObjectAndObjectMap.get(object1)) {
                        MS60_DailyWorkCollectEntity visitCollectEntity = getDailyWorkCollectEntity(dailyWorkID);
                        // RS31 TID and the value bundle come from object2, because each object2
                        // row has its own values.
                        visitCollectEntity.setRS31TID(object2.RS31_TID);
                        visitCollectEntity.setObject1ID(object1.ID);
                        visitCollectEntity.setObject1Name(object1.Name);
                        visitCollectEntity.setObject1Type(object1.Type);
                        visitCollectEntity.setObject2ID(object2.ID);
                        visitCollectEntity.setObject2Name(object2.Name);
                        visitCollectEntity.setObject2Type(object2.Type);
                        Bundle bundle2 = allKpiItemValueWithObjectMap.getBundle(object2.MS69_TID);
                        boolean isPartCollect2 = false;
                        boolean isNeedReview2 = false;
                        for (KpiItemEntity kpiItemEntity : this.mKpiItemList) {

                            if ((kpiItemEntity.getHadInputOrChoiceValuesFromBundle(bundle2).size() <= 0) && (kpiItemEntity.getHadTakedPhotosFromBundle(bundle2).size() <= 0)) {
                                continue;
                            }
                            TS16_DailyWorkCollectDetailEntity tS16_DailyWorkCollectDetailEntity = getDailyWorkCollectDetail(visitCollectEntity.getTID(), kpiItemEntity, bundle2);
                            mListRealSaveDetailPhoto.add(tS16_DailyWorkCollectDetailEntity);
                            if (kpiItemEntity.isReview()) {
                                TS16_DailyWorkCollectDetailEntity tS16_DailyWorkCollectDetailEntityReview = copyDialyWorkCollectDetail(tS16_DailyWorkCollectDetailEntity);
                                mListReviewDetailPhoto.add(tS16_DailyWorkCollectDetailEntityReview);
                                isNeedReview2 = true;
                            }
                            isPartCollect2 = true;
                            List<TS18_DailyWorkCollectPhotoEntity> detailCollectPhotoList = getDailyWorkCollectPhotoList(kpiItemEntity, bundle2, tS16_DailyWorkCollectDetailEntity.getTID());
                            photoList.addAll(detailCollectPhotoList);
                        }
                        if (isPartCollect2) {
                            mListRealSave.add(visitCollectEntity);
                            if (isNeedReview2) {
                                mListReview.add(visitCollectEntity);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Data, details and photos replace whatever was cached for this RS33 TID, including with
        // empty lists.
        this.manager.setData(getWorkObjectGroupKpiGroupEntity().getRS33_TID(),mListRealSave);//保存主表数据
        this.manager.setDataDetail(getWorkObjectGroupKpiGroupEntity().getRS33_TID(),mListRealSaveDetailPhoto);//保存明细数据
        // The field is used directly here; it is non-null because getWorkObjectGroupKpiGroupEntity
        // ran earlier in this method.
        this.manager.setPhotoData(mObjectGroupAndKpiGroupEntity.getRS33_TID(),photoList);//保存照片数据
        // Review rows are stored together with the ID of the last activity found in initData.
        this.manager.setReviewData(getWorkObjectGroupKpiGroupEntity().getRS33_TID(),mListReview,this.LastDailyWorkID);//保存回顾数据
        this.manager.setReviewDetailData(getWorkObjectGroupKpiGroupEntity().getRS33_TID(),mListReviewDetailPhoto);//保存回顾
    }

    /**
     * 采集活动保存的从表
     * @param dailyWorkCollectID 一次采集活动表ID
     * @param item KpiItemEntity
     * @return 要保存的采集从表数据
     */
    private TS16_DailyWorkCollectDetailEntity getDailyWorkCollectDetail(String dailyWorkCollectID, KpiItemEntity item, Bundle bundle) {
        TS16_DailyWorkCollectDetailEntity dailyWorkCollectDetailEntity = new TS16_DailyWorkCollectDetailEntity();
        dailyWorkCollectDetailEntity.setTID(net.fentalio.framework.utils.RandomUtils.getRrandomUUID());
        dailyWorkCollectDetailEntity.setDailyWorkCollectID(dailyWorkCollectID);
        dailyWorkCollectDetailEntity.setDailyWorkItemID(item.getItemID());
        dailyWorkCollectDetailEntity.setDailyWorkItemName(item.getItemName());
        dailyWorkCollectDetailEntity.setItemValue(TextUtils.join(",",item.getHadInputOrChoiceValuesFromBundle(bundle)));
        // Joining a list that holds only a null gives the text "null", which is stored as a real
        // null instead.
        if("null".equalsIgnoreCase(dailyWorkCollectDetailEntity.getItemValue()))dailyWorkCollectDetailEntity.setItemValue(null);
        return dailyWorkCollectDetailEntity;
    }

    /**
     * 获取要保存的采集主表数据
     * @return 要保存的采集数据
     */
    private final MS60_DailyWorkCollectEntity getDailyWorkCollectEntity(String dailyWorkID) {
        MS60_DailyWorkCollectEntity visitCollectEntity = new MS60_DailyWorkCollectEntity();
        visitCollectEntity.setTID(net.fentalio.framework.utils.RandomUtils.getRrandomUUID());
        visitCollectEntity.setDailyWorkID(dailyWorkID);
        visitCollectEntity.setCollectDate(VSfaInnerClock.getCurrentDateTime4DB());
        visitCollectEntity.setCollectAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        visitCollectEntity.setCollectPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        visitCollectEntity.setRS33ID(getWorkObjectGroupKpiGroupEntity().getRS33_TID());
        visitCollectEntity.setRS32ID(getWorkObjectGroupKpiGroupEntity().getRS32_TID());
        visitCollectEntity.setCustomerID(getArguments().getString("接收“选择客户的客户界面”传递过来的CUSTOMER_ID"));
        visitCollectEntity.setIsDelete("0");
        return visitCollectEntity;
    }

    /**
     * The copy keeps the TID and the collect ID, so a review detail matches its detail and main
     * row. It adds the logged-in account ID, and only the listed fields are copied.
     */
    private TS16_DailyWorkCollectDetailEntity copyDialyWorkCollectDetail(TS16_DailyWorkCollectDetailEntity source){
        TS16_DailyWorkCollectDetailEntity detailItem = new TS16_DailyWorkCollectDetailEntity();
        detailItem.setTID(source.getTID());
        detailItem.setDailyWorkCollectID(source.getDailyWorkCollectID());
        detailItem.setDailyWorkItemID(source.getDailyWorkItemID());
        detailItem.setDailyWorkItemName(source.getDailyWorkItemName());
        detailItem.setItemValue(source.getItemValue());
        detailItem.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        return detailItem;
    }

    /**
     * Makes one photo row per photo of the item, linked to the given detail TID;
     * restoreFromShareHistory later groups photos by that TID.
     */
    private final List<TS18_DailyWorkCollectPhotoEntity> getDailyWorkCollectPhotoList(KpiItemEntity kpiItemEntity, Bundle bundle2, String MS50_Normal_Save_tID) {
        List<TS18_DailyWorkCollectPhotoEntity> photoEntities = new ArrayList<>();
        if(kpiItemEntity.getHadTakedPhotosFromBundle(bundle2).size() == 0){
            return photoEntities;
        }
        for(PhotoPanelEntity photoPanelEntity: kpiItemEntity.getHadTakedPhotosFromBundle(bundle2)){
            TS18_DailyWorkCollectPhotoEntity entity = new TS18_DailyWorkCollectPhotoEntity();
            entity.setDailyWorkCollectID(MS50_Normal_Save_tID);
            entity.setPhotoDateTime(photoPanelEntity.getPhotoDate());
            // getOriginalPath4save gives the relative form that restoreFromShareHistory prefixes
            // with the image directory.
            entity.setDailyWorkItemImageUrl(photoPanelEntity.getOriginalPath4save());//需要的是标准路径上的，不要绝对路径
            entity.setPhotoTypeKey(kpiItemEntity.getPhotoTypeKey());
            photoEntities.add(entity);
        }
        return photoEntities;
    }


    /**
     * 判断必填项中是否有暂无值项（避免用户仅仅在一页中保存所有数据），有则提示 在各个采集窗口中
     */
    private final List<String> getRequiredAndNoValueList(Bundle allKpiItemValueWithObjectMap) {
        List<String> nameList = new ArrayList<>();
        Bundle bundle;
        switch (this.mListMode){
            case Mode0:
                // Mode0 reports items, since there is only one object.
                bundle = allKpiItemValueWithObjectMap.getBundle(this.mObject1EntityList.get(0).MS69_TID);
                for (KpiItemEntity kpiItemEntity : this.mKpiItemList)
                    if (kpiItemEntity.isRequiredAndNoValue(bundle)) {
                        nameList.add(kpiItemEntity.getItemName());
                    }
                break;
            case Mode1:
                for (DailyWorkSimpleObjectEntity object1Entity : (this.mCollectMode == CollectMode.FullRequired ? this.mObject1EntityList : this.mLastCheckedObject1ListEntitys)) {
                    bundle = allKpiItemValueWithObjectMap.getBundle(object1Entity.MS69_TID);
                    for (KpiItemEntity kpiItemEntity : this.mKpiItemList) {
                        if (kpiItemEntity.isRequiredAndNoValue(bundle)) {
                            nameList.add(object1Entity.Name);
                            break;
                        }
                    }
                }
                break;
            case Mode2:
                for (DailyWorkSimpleObjectEntity object1Entity : (this.mCollectMode == CollectMode.FullRequired ? this.mObject1EntityList : this.mLastCheckedObject1ListEntitys)) {
                    if (this.mObjectAndObjectMap.get(object1Entity) == null) {
                        continue;
                    }
                    for (DailyWorkSimpleObjectEntity object2Entity : this.mObjectAndObjectMap.get(object1Entity)) {
                        bundle = allKpiItemValueWithObjectMap.getBundle(object2Entity.MS69_TID);
                        for (KpiItemEntity kpiItemEntity : this.mKpiItemList) {
                            if (kpiItemEntity.isRequiredAndNoValue(bundle)) {
                                nameList.add(object1Entity.Name + ":" + object2Entity.Name);
                                break;
                            }
                        }
                    }
                }
                break;
            default:break;
        }
        return nameList;
    }

    /**
     * Same choice as in initData: the mState customer ID if non-empty, otherwise the argument.
     */
    private String getSelectCustomerId() {
        return !net.fentalio.framework.utils.TextUtils.isEmpty(this.mState.getWorkSelectCustomerId()) ?
                this.mState.getWorkSelectCustomerId() : getArguments().getString("接收“选择客户的客户界面”传递过来的CUSTOMER_ID");
    }

    /**
     * 获取管理者传递过来的对象组与指标组信息
     * @return 对象组与指标组信息
     */
    private DailyWorkObjectGroupAndKpiGroupEntity getWorkObjectGroupKpiGroupEntity() {
        if(this.mObjectGroupAndKpiGroupEntity == null){
            this.mObjectGroupAndKpiGroupEntity = (DailyWorkObjectGroupAndKpiGroupEntity.fromJson(getArguments().getString(ARGUMENTS_EXTRA_TAB_ENTITY_JSON)));
        }
            return this.mObjectGroupAndKpiGroupEntity;
    }

    /**
     * 采集窗口
     */
    public enum CollectMode {
        /**
         * 对象必须采集
         */
        FullRequired,
        /**
         * 对象可选采集
         */
        OptionalCollect
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case KpiListViewAdapter.MSG_WHAT_TAKE_PHOTO_FROM_RIGHT_TOP_BUTTON://点击拍照(左侧的按钮)
                // The message carries the KPI item; its ID becomes PhotoPanelArgs.ID so
                // onActivityResult can hand the photos back to that item.
                KpiItemEntity item = (KpiItemEntity) msg.obj;
                final PhotoPanelArgs args_camera_lable = new PhotoPanelArgs();
                args_camera_lable.ID = item.getItemID();
                args_camera_lable.Name = item.getItemName();
                args_camera_lable.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                args_camera_lable.PhotoQuantity = VSfaConfig.getImageQuantity();
                args_camera_lable.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
                if(!net.fentalio.framework.utils.TextUtils.isEmpty(this.mState.getWorkSelectCustomerName())){
                    // The customer name watermark prefers mState and falls back to the argument,
                    // as the customer ID does.
                    args_camera_lable.addWaterMark("03", this.mState.getWorkSelectCustomerName());
                }else {
                    args_camera_lable.addWaterMark("03", getArguments().getString("接收“选择客户的界面”传递过来的CUSTOMER_NAME"));
                }
                // The address watermark uses the customer ID from mState, or the one from the
                // arguments when mState has none.
                args_camera_lable.addWaterMark("05", CustomerEntity.CustomerDao.getLocalOrRemoteCustomerAddressByTid(getSelectCustomerId()));
                // Photos are written to the parent directory of the user's photo path.
                args_camera_lable.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                // Passing the current photos lets the panel continue from what was already taken.
                args_camera_lable.PhotoList = item.getHadTakedPhotos();
                // Request code 0; onActivityResult does not check it.
                PhotoPanelActivity.openPhotoPanel(this, 0, args_camera_lable);
                break;
            case KpiListViewAdapter.MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW://点击已拍照片，查看照片列表
                // The tapped image's tag holds its KPI item. This path differs from the camera
                // path by StartMode 1 and no Name.
                final ImageView itemPhoto = (ImageView) msg.obj;
                final PhotoPanelArgs args_photoList = new PhotoPanelArgs();
                args_photoList.ID = ((KpiItemEntity) itemPhoto.getTag()).getItemID();
                args_photoList.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                args_photoList.PhotoQuantity = VSfaConfig.getImageQuantity();
                args_photoList.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
                args_photoList.StartMode = 1;
                if(!net.fentalio.framework.utils.TextUtils.isEmpty(this.mState.getWorkSelectCustomerName())){
                    args_photoList.addWaterMark("03", this.mState.getWorkSelectCustomerName());
                }else {
                    args_photoList.addWaterMark("03", getArguments().getString("接收“选择客户的界面”传递过来的CUSTOMER_NAME"));
                }
                args_photoList.addWaterMark("05", CustomerEntity.CustomerDao.getLocalOrRemoteCustomerAddressByTid(getSelectCustomerId()));
                args_photoList.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                args_photoList.PhotoList = ((KpiItemEntity) itemPhoto.getTag()).getHadTakedPhotos();
                PhotoPanelActivity.openPhotoPanel(this, 0, args_photoList);
                break;
            case KpiListViewAdapter.MSG_WHAT_DELETE_INDEX_PHOTO:
                // The adapter has already removed the photo; the refresh redraws the list.
                this.mDailyWorkExpandableListAdapter.refresh();
                break;
            default:
                return false;
        }
        return false;
    }

    @Override
    public void onReceiveCheckedObject1List(List<DailyWorkSimpleObjectEntity> list) {//当添加对象成功时更新界面（客户类型切换另外一个界面，由那个界面调用此方法）
        this.mLastCheckedObject1ListEntitys.clear();
        this.mLastCheckedObject1ListEntitys.addAll(list);

        this.manager.setHistoryAdapterList(getWorkObjectGroupKpiGroupEntity().getRS33_TID(),list);//记录显示的
        switch (this.mListMode) {
            case Mode0:
                this.mDailyWorkExpandableListAdapter.setObject1List(list);
                break;
            case Mode1:
                this.mDailyWorkExpandableListAdapter.setObject1List(list);
                break;
            case Mode2:
                this.mDailyWorkExpandableListAdapter.setObject1List(list);

                this.mDailyWorkExpandableListAdapter.setObject1AndObject2ListMap(this.mObjectAndObjectMap);
                break;
            default:
                break;
        }
        this.mDailyWorkExpandableListAdapter.refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (this.mLastCheckedObject1ListEntitys.size() > 0) {
            // The cast works because the field is created as an ArrayList.
            outState.putParcelableArrayList("mLastCheckedObject1ListEntitys", (ArrayList<? extends Parcelable>) this.mLastCheckedObject1ListEntitys);
        }
        if(null != mDailyWorkExpandableListAdapter){
            mDailyWorkExpandableListAdapter.onSaveInstanceState(outState);
        }
        outState.putString("LastDailyWorkID", this.LastDailyWorkID);
        if (null != mDailyWorkExpandableListAdapter && (this.mCollectMode == CollectMode.FullRequired
                || (this.mRadioGroupIsCollect.getCheckedRadioButtonId() == R.id.canCollect
                && (this.mListMode == net.fentalio.vsfa.v104v.work.cpr.CprFragment.ListMode.Mode0 || !mLastCheckedObject1ListEntitys.isEmpty())))) {
            save();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // A new keyword starts searching from the first group again, and every keystroke searches.
        mLastMatchItemPosition = -1;
        quicklyLocate(s.toString(),0);
    }
}
