/*
 * Shows one page of a step-based work flow where KPI values and photos are collected for a group
 * of objects at the current customer, and turns that input into records held by the state manager.
 * onCreateView parses the template and group JSON from the arguments. initData then loads the KPI
 * items and object rows, seeds a value Bundle from saved state, last-collect rows or history rows,
 * and picks a ListMode from the object1/object2 structure. initListView builds the matching
 * adapter, which reports photo requests back through mHandler. When the page is left, onSave
 * validates and save() walks the adapter's value Bundle to produce collect, score, review and
 * photo lists, stored under the group's TID. In OptionalCollect mode, a radio group decides
 * whether anything is collected, and a selection dialog decides which object1 entries are.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr;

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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.MS139_WorkStepEntity;
import net.fentalio.vsfa.v031v.worktemplate.WorkBaseFragment;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.CprKpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.CprObjectsEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.CprSimpleObjectEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.MS141_WorkCPRCollectEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.MS143_WorkCPRCollectScoreEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.MS76_CPRCollectLastEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.TS52_WorkCPRCollectPhotoEntity;
import net.fentalio.vsfa.v104v.work.entity.TS05_BLLPicEntity;

/**
 * Serves as the Handler callback for adapter messages, the search box's TextWatcher, the click
 * listener for the add and search buttons, the listener for the collect radio group, and the
 * receiver of object1 selections from CprObject1SelectDialog.
 */
public class CprFragment extends WorkBaseFragment<CprManager> implements Handler.Callback, TextWatcher, View.OnClickListener, RadioGroup.OnCheckedChangeListener, CprObject1SelectDialog.OnReceiverCheckedObjectListener {
    /**
     * Tells a door-photo result apart from ordinary KPI photo results, which are started with
     * request code 0 and so fall to the default branch of onActivityResult.
     */
    private static final int REQUEST_CODE_TAKE_DOOR_PHOTO = 1;

    /**
     * Rows loaded for the group's CPRObjectGroupID. Each row yields one object1 and, when its
     * Object2ID is not blank, one object2. save() treats a null or empty list as nothing to
     * collect.
     */
    private List<CprObjectsEntity> mObjectAllList;

    /**
     * Object1 entries taken from mObjectAllList. A duplicate is dropped through List.contains,
     * which relies on CprSimpleObjectEntity.equals, so the entry kept is the first one added.
     */
    private List<CprSimpleObjectEntity> mObject1List;

    /**
     * KPI items for the template TID and the group's CPRGroupID. The same item list is applied to
     * every object when values are read, validated and saved.
     */
    private List<KpiItemEntity> mKpiList;

    /**
     * Public so the code that builds this fragment can use the same argument key. The value under
     * this key is the group entity as JSON, parsed lazily by
     * getRS27_CPRObjectGroup_CPRGroupEntity.
     */
    public static final String ARGUMENTS_EXTRA_KEY_STR_RS27_ENTITY_JSON = "接收“管理者界面”传递过来的参数对象的JSON数据";

    /**
     * Cached step entity, filled on first use by getMS139_WorkStepEntity; its config selects the
     * search bar and the collect mode.
     */
    private MS139_WorkStepEntity mMS139_WorkStepEntity;

    private ExpandableListView mListView;

    private EditText edtSearchText;

    private View searchLinearLayout;

    private Button btnAdd;

    private RadioGroup mRadioGroupIsCollect;

    /**
     * Visit record id of the last-collect rows read in initData; when several rows exist, the last
     * one in the loop wins. It survives recreation through onSaveInstanceState and is copied into
     * every CprNeedSaveData.
     */
    private String LastVisitRecordID;

    /**
     * The adapters get this Handler, so their photo and delete requests arrive in handleMessage on
     * the looper of the thread that created the fragment.
     */
    private final Handler mHandler = new Handler(this);

    /**
     * Folder prefix removed from photo paths before saving, so stored image URLs are relative to
     * it; restoreFromShareHistory rebuilds absolute paths with VSfaConfig.getImageSDFile.
     */
    private final String sdcardImagePath = VSfaConfig.getImageSDFolderPath();

    /**
     * The current object1 selection from the dialog or from saved state. In OptionalCollect mode,
     * save and validation iterate this list instead of mObject1List. It is final, so it is always
     * cleared and refilled rather than replaced, and its ArrayList type is what makes the cast in
     * onSaveInstanceState valid.
     */
    private final List<CprSimpleObjectEntity> mLastCheckedObject1ListEntitys = new ArrayList<>();
    MS137_WorkTemplateEntity ms137_WorkTemplateEntity;
    private CprExpandableListAdapterBase mCprExpandableListAdapter;
    /**
     * Group position of the last search hit; -1 means the next search starts from the beginning.
     */
    private int mLastMatchItemPosition = -1;
    /**
     * Stays FullRequired unless the step config asks for optional collection; initData switches it
     * before any view code reads it.
     */
    private CollectMode mCollectMode = CollectMode.FullRequired;
    /**
     * Lists the object2 entries under each object1. HashMap lookups use the key's equals and
     * hashCode, so object1 entries coming from the dialog or from saved state must match these
     * keys, or Mode2 skips them in save and validation.
     */
    private Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> mObject1AndObject2ListMap;
    private RS27_CPRObjectGroup_CPRGroupEntity mRS27_CPRObjectGroup_CPRGroupEntity;
    /**
     * Radio button id stored in the state manager for this customer and group, read only in
     * OptionalCollect mode; -1 means no stored choice, and then onCreateView restores nothing.
     */
    private int checkRadioId = -1;

    /**
     * Decided once at the end of initData from the loaded rows, then used to branch adapter
     * creation, saving, validation and the add button.
     */
    private ListMode mListMode;

    /**
     * The order matters: initData must run before initView, which reads mCollectMode, and before
     * initListView, which needs mListMode, the object lists and the seeded value Bundle.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Parsed first because initData uses the template TID to load KPI items.
        ms137_WorkTemplateEntity = JsonUtils.fromJson(getArguments().getString("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);

        Bundle tempBundle = initData(savedInstanceState);

        View panelView = inflater.inflate(R.layout.work_cpr, container, false);
        initView(panelView, tempBundle);
        initListView(tempBundle);

        // 恢复上次选择的是否采集状态
        RadioButton canCollect = (RadioButton) panelView.findViewById(R.id.canCollect);
        final RadioButton unCanCollect = (RadioButton) panelView.findViewById(R.id.unCanCollect);
        // Checking a button here fires onCheckedChanged, since initView already registered the
        // listener. For unCanCollect the radio group's tag is still null, so the status is stored
        // again without the confirmation dialog.
        if (checkRadioId != -1) {
            if (checkRadioId == R.id.canCollect) {
                btnAdd.setVisibility(View.VISIBLE);
                canCollect.setChecked(true);
                // Replays the selection that onReceiveCheckedObject1List stored in the manager, so
                // a recreated view gets the same objects back. cancelCollect stores null, and then
                // nothing is replayed.
                List<CprSimpleObjectEntity> listAdapterHistory = getStateManager().getHistoryAdapterList(getCustomerID(), getRS27_CPRObjectGroup_CPRGroupEntity().getTID());
                if (listAdapterHistory != null) {
                    onReceiveCheckedObject1List(listAdapterHistory);
                }
            } else if (checkRadioId == R.id.unCanCollect) {
                unCanCollect.setChecked(true);
            }
        }

        return panelView;
    }

    /**
     * In FullRequired mode the adapters get every object from the start. In OptionalCollect mode
     * they start with no objects until the user chooses to collect.
     */
    public enum CollectMode {
        FullRequired, // 一直全量采集，只是显示隐藏
        OptionalCollect // 是否采集
    }

    /**
     * initData picks the mode in this order: any object2 gives Mode2; otherwise a single object1
     * of type "00" gives Mode0; everything else gives Mode1.
     */
    public enum ListMode {
        Mode0, //只有一个对象类型，并且对象类型是类型00
        Mode1, //没有对象2，并且不符合Mode0
        Mode2, //有两个对象类型
    }

    /**
     * Wires the search buttons, the search box and the add button to this fragment. The radio
     * group is made visible only in OptionalCollect mode; in the other mode its visibility is left
     * as the layout sets it.
     */
    private void initView(View panelView, Bundle tempBundle) {
        mListView = (ExpandableListView) panelView.findViewById(R.id.listView);
        setHasOptionsMenu(true);
        panelView.findViewById(R.id.btnNextItem).setOnClickListener(this);
        panelView.findViewById(R.id.btnPreItem).setOnClickListener(this);
        edtSearchText = (EditText) panelView.findViewById(R.id.edtSearchText);
        edtSearchText.addTextChangedListener(this);
        searchLinearLayout = panelView.findViewById(R.id.searchLinearLayout);
        // The quick search bar is shown or hidden purely by the step config; searching still works
        // through quicklyLocate if the bar is hidden.
        searchLinearLayout.setVisibility(getMS139_WorkStepEntity().getConfig().isShowQuickSearchBar() ?
                View.VISIBLE : View.GONE);

        btnAdd = (Button) panelView.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);
        mRadioGroupIsCollect = (RadioGroup) panelView.findViewById(R.id.radioGroupIsCollect);
        mRadioGroupIsCollect.setOnCheckedChangeListener(this);
        if (mCollectMode == CollectMode.OptionalCollect) {
            mRadioGroupIsCollect.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the Bundle that seeds the adapter. When saved state exists, that state is returned
     * unchanged. Otherwise the result is built from last-collect rows and history rows, nested as
     * group TID → object MS51_TID → item MS50_TID → string list, or is null when neither source
     * has data. The method also loads the object rows and sets mListMode.
     */
    private Bundle initData(Bundle savedInstanceState) {
        if (getMS139_WorkStepEntity().getConfig().isOptionalCollect()) { //是否采集
            mCollectMode = CollectMode.OptionalCollect;
            // Only optional collection has a yes/no choice to restore; the id read here is applied
            // to the radio buttons in onCreateView.
            checkRadioId = getStateManager().getCprModelKeyStatu(getCustomerID(), getRS27_CPRObjectGroup_CPRGroupEntity().getTID());
        }
        mKpiList = new CprKpiItemEntity.DAO(getActivity()).getEntityList(ms137_WorkTemplateEntity.getTID(), getRS27_CPRObjectGroup_CPRGroupEntity().getCPRGroupID());

        // Last-collect rows for this customer and group TID. They are loaded even when restoring
        // from saved state but are only used when savedInstanceState is null.
        List<MS76_CPRCollectLastEntity> mLastCollectList = new MS76_CPRCollectLastEntity.DAO(getActivity()).getLastCustomerCollect(getCustomerID(),"理论上这里应该传WorkTemplateId + WorkStepID,才能和RS27形成唯一",getRS27_CPRObjectGroup_CPRGroupEntity().getTID());
        Bundle tempBundle = savedInstanceState;
        // On first creation the seed comes from history; on recreation the adapter's own saved
        // values take over, and only the visit id is read here.
        if (savedInstanceState == null) {
            if (!mLastCollectList.isEmpty()) {
                tempBundle = new Bundle();
                final Bundle bundle1 = new Bundle();// RS27
                MS76_CPRCollectLastEntity ms76_cprCollectLastEntity;
                // Each row is one value of one item for one object. Rows for the same object share
                // one inner Bundle, and a later row for the same item key overwrites the earlier
                // one.
                for (MS76_CPRCollectLastEntity cprLastEntity : mLastCollectList) {
                    ms76_cprCollectLastEntity = cprLastEntity;
                    LastVisitRecordID = ms76_cprCollectLastEntity.getVisitRecordID();
                    String itemValue = ms76_cprCollectLastEntity.getItemValue();// 拼接的字符串
                    // An empty value is skipped, so that item gets no key and the adapter shows it
                    // as unfilled.
                    if (net.fentalio.framework.utils.TextUtils.isEmpty(itemValue)) {
                        continue;
                    }
                    ArrayList<String> arrayList = new ArrayList<String>();
                    // Control types 3 and 11 hold several values in one string. The pattern splits
                    // on a comma that may be preceded by a carriage return, so "A\r,B,C" becomes
                    // [A, B, C]. Any other type keeps the whole string as a single entry.
                    if (ms76_cprCollectLastEntity.getControlType() == 3 || ms76_cprCollectLastEntity.getControlType() == 11) {
                        String[] strarray = itemValue.split("\r,|,");
                        for (int j = 0; j < strarray.length; j++) {
                            arrayList.add(strarray[j]);
                        }
                    } else {
                        arrayList.add(ms76_cprCollectLastEntity.getItemValue());
                    }
                    // 对象1---------------------------------------
                    if (bundle1.getBundle(cprLastEntity.getMS51_TID()) == null) {
                        // The first row for an object creates its inner Bundle; the else branch
                        // adds to the existing one.
                        Bundle bundle2 = new Bundle();
                        bundle2.putStringArrayList(ms76_cprCollectLastEntity.getMS50_TID(), arrayList);
                        bundle1.putBundle(ms76_cprCollectLastEntity.getMS51_TID(), bundle2);
                    } else {
                        bundle1.getBundle(ms76_cprCollectLastEntity.getMS51_TID()).putStringArrayList(ms76_cprCollectLastEntity.getMS50_TID(), arrayList);
                    }
                }
                // The whole last-collect set sits under the group TID, which is the key the
                // adapters read from the seed Bundle.
                tempBundle.putBundle(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), bundle1);
                LogEx.w("CPR", "如果初始化并且有上次采集则需要初始化上次采集值","mLastCollectList.size=",mLastCollectList.size(),"bundle1.size=",bundle1.size());
            }

            // When the manager holds history rows for this group, restoreFromShareHistory puts a
            // fresh Bundle under the same group TID. That replaces the last-collect values instead
            // of merging with them; with no history rows the Bundle passes through unchanged.
            tempBundle = restoreFromShareHistory(tempBundle);
        } else {
            // Without this, the visit id would be lost on recreation and the next save would carry
            // null.
            LastVisitRecordID = savedInstanceState.getString("LastVisitRecordID");
        }

        // Object rows are loaded in every case, since the object structure is not part of saved
        // state.
        mObjectAllList = new CprObjectsEntity.DAO(getActivity()).getCprObjectEntityList(getRS27_CPRObjectGroup_CPRGroupEntity().getCPRObjectGroupID());
        mObject1List = new ArrayList();

        mObject1AndObject2ListMap = new HashMap<>();

        // Builds the object1 list and the object1→object2 map in one pass over the rows.
        for (CprObjectsEntity cprObjectEntity : mObjectAllList) {
            CprSimpleObjectEntity object1Entity = new CprSimpleObjectEntity();

            // MS51_TID is the key under which the adapter stores this object's values. Each
            // object2 carries its own row's MS51_TID, and save reads Mode2 values by that key.
            object1Entity.MS51_TID = cprObjectEntity.getMS51_TID();
            object1Entity.ID = cprObjectEntity.getObject1ID();
            object1Entity.Name = cprObjectEntity.getObject1Name();
            object1Entity.Type = cprObjectEntity.getObject1TypeKey();
            object1Entity.RS26_TID = cprObjectEntity.getValue("RS26_TID");

            // Keeps mObject1List free of repeats so the dialog and the list show each object1
            // once.
            if (!mObject1List.contains(object1Entity)) {
                mObject1List.add(object1Entity);
            }

            // Only rows with a non-blank Object2ID create map entries, so an object1 without
            // object2 rows has no key at all; Mode2 save and validation skip such an entry.
            if (!net.fentalio.framework.utils.TextUtils.isEmptyOrOnlyWhiteSpace(cprObjectEntity.getObject2ID())) {

                ArrayList<CprSimpleObjectEntity> object2ListForTheObject1 =
                        mObject1AndObject2ListMap.get(object1Entity);
                // Creates the list the first time an object1 is seen and reuses it for later rows
                // of the same object1.
                if (object2ListForTheObject1 == null) {
                    mObject1AndObject2ListMap.put(object1Entity,
                            object2ListForTheObject1 = new ArrayList<>());
                }

                CprSimpleObjectEntity object2Entity = new CprSimpleObjectEntity();

                object2Entity.MS51_TID = cprObjectEntity.getMS51_TID();
                object2Entity.ID = cprObjectEntity.getObject2ID();
                object2Entity.Name = cprObjectEntity.getObject2Name();
                object2Entity.Type = cprObjectEntity.getObject2TypeKey();
                object2Entity.RS26_TID = cprObjectEntity.getValue("RS26_TID");
                object2ListForTheObject1.add(object2Entity);
            }
        }
        // Example: rows all without object2 and one object1 of type "00" give Mode0; two such
        // object1 entries give Mode1; a single row with an object2 makes it Mode2 regardless of
        // counts.
        if (mObject1AndObject2ListMap.size() > 0) {
            mListMode = ListMode.Mode2;
        } else if (mObject1List.size()==1 && "00".equals(mObject1List.get(0).Type)) {
            mListMode = ListMode.Mode0;
        } else {
            mListMode = ListMode.Mode1;
        }

        return tempBundle;
    }

    /**
     * The parameter is the seed from initData, which may be real saved state, a Bundle built from
     * history, or null.
     */
    private void initListView(Bundle savedInstanceState) {
        mListView.setGroupIndicator(null);
        switch (mListMode){
            case Mode0:
                mListView.setDividerHeight((int) getResources().getDimension(R.dimen.items_separator_line_height));
                // In OptionalCollect mode Mode0 starts with a null object list; onCheckedChanged
                // supplies mObject1List once the user picks canCollect.
                mListView.setAdapter(mCprExpandableListAdapter
                                = new CprExpandableListAdapter0(getActivity(), mListView, getRS27_CPRObjectGroup_CPRGroupEntity()
                                , (mCollectMode == CollectMode.FullRequired) ? mObject1List : null
                                , null, mKpiList, savedInstanceState, mHandler));
                break;
            case Mode1:
                List<CprSimpleObjectEntity> object1ListEntities = (mCollectMode == CollectMode.FullRequired) ? mObject1List : null;
                List<CprSimpleObjectEntity> tempList;
                // A saved selection overrides the FullRequired list and is copied into
                // mLastCheckedObject1ListEntitys, so save and validation see the same objects as
                // the adapter.
                if (savedInstanceState != null
                        && (tempList = savedInstanceState.getParcelableArrayList("mLastCheckedObject1ListEntitys")) != null && tempList.size() > 0) {
                    object1ListEntities = tempList;
                    mLastCheckedObject1ListEntitys.clear();
                    mLastCheckedObject1ListEntitys.addAll(object1ListEntities);
                }
                mListView.setAdapter(mCprExpandableListAdapter
                        = new CprExpandableListAdapter1(getActivity(), mListView, getRS27_CPRObjectGroup_CPRGroupEntity()
                        , object1ListEntities
                        , null, mKpiList, savedInstanceState, mHandler));
                break;
            case Mode2:
                object1ListEntities = (mCollectMode == CollectMode.FullRequired) ? mObject1List : null;
                Map<CprSimpleObjectEntity, ArrayList<CprSimpleObjectEntity>> tempMap = (mCollectMode == CollectMode.FullRequired) ? mObject1AndObject2ListMap : null;
                // A checked-object list is present only in real saved state; a bundle built from
                // the last collect or shared history never has this key. A saved selection
                // becomes the current selection again in both collect modes.
                if (savedInstanceState != null
                        && (tempList = savedInstanceState.getParcelableArrayList("mLastCheckedObject1ListEntitys")) != null && tempList.size() > 0) {
                    mLastCheckedObject1ListEntitys.clear();
                    mLastCheckedObject1ListEntitys.addAll(tempList);
                    object1ListEntities = tempList;
                    tempMap = mObject1AndObject2ListMap;
                }
                mListView.setAdapter(mCprExpandableListAdapter
                        = new CprExpandableListAdapter2(getActivity(), mListView, getRS27_CPRObjectGroup_CPRGroupEntity()
                        , object1ListEntities
                        , tempMap
                        , mKpiList, savedInstanceState, mHandler));
                break;
        }
        
        // 监听
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Registered under this fragment and unregistered in onDestroy. Each broadcast
                // from the customer image sync only redraws the adapter so that newly downloaded
                // images appear.
                if (mCprExpandableListAdapter != null) {
                    mCprExpandableListAdapter.refresh();
                }
            }
        });
    }

    /**
     * Writes the selection, the adapter's values and the visit id into one Bundle. The selection
     * is written only when non-empty, matching initListView, which ignores an absent or empty
     * list.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mLastCheckedObject1ListEntitys.size() > 0) {
            outState.putParcelableArrayList("mLastCheckedObject1ListEntitys", (ArrayList<? extends Parcelable>) mLastCheckedObject1ListEntitys);
        }
        // The adapter's values go into the same outState that initData later passes on as the
        // seed.
        if (mCprExpandableListAdapter != null) {
            mCprExpandableListAdapter.onSaveInstanceState(outState);
        }
        outState.putString("LastVisitRecordID", LastVisitRecordID);
        super.onSaveInstanceState(outState);
    }

    /**
     * Tells the adapter it is visible again; onSave sends the opposite signal.
     */
    @Override
    public void onPageSelected() {
        if (mCprExpandableListAdapter != null) {
            mCprExpandableListAdapter.onUserVisibleHintChanged(true);
        }
    }

    /**
     * Leaving the page always saves, so the manager holds current data and errors for every page
     * that has been visited.
     */
    @Override
    public void onPageUnSelected() {
        onSave();
    }

    /**
     * Decides whether to save or only record errors, then asks the host activity to update its
     * notice for this page's position.
     */
    @Override
    public void onSave() {
        if (mCprExpandableListAdapter != null) {
            mCprExpandableListAdapter.onUserVisibleHintChanged(false);
        }

        // In OptionalCollect mode: no choice records a "not chosen" error; unCanCollect clears the
        // errors; canCollect saves unless Mode1 or Mode2 has no selected objects. FullRequired
        // always saves.
        if (mCollectMode == CollectMode.OptionalCollect) {
            int checkId = mRadioGroupIsCollect.getCheckedRadioButtonId();
            if (checkId != -1) {
                if (checkId == R.id.canCollect) {
                    // Mode0 is exempt because its single object comes from mObject1List, not from
                    // the dialog.
                    if (mListMode != ListMode.Mode0 && mLastCheckedObject1ListEntitys.isEmpty()) {
                        getStateManager().setErrorList(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), Arrays.asList(new String[]{"尚未添加任何对象进行采集"}));
                    } else {
                        save();
                    }
                } else if (checkId == R.id.unCanCollect) {
                    getStateManager().setErrorList(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), null);
                }
            } else {
                // A recorded error here does not clear save data stored earlier for this group.
                getStateManager().setErrorList(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), Arrays.asList(new String[]{"尚未选择是否采集"}));
            }
        } else {

            save();
        }

        // Bundle.getInt returns 0 when the argument is absent.
        int position = getArguments().getInt("每一个fragmnt当前位置");

        //初始化提示值
        ((WorkStepManagerActivity) getActivity()).changeNotice(position);

    }

    /**
     * Turns the adapter's values into four linked lists: collect rows, one score row per collect
     * row, review copies and photo rows. Each is tied to its collect row's TID. Required-but-empty
     * errors are stored even when data is saved, and the result replaces any earlier save data for
     * this group.
     */
    private void save() {
        // Returns before touching the adapter, so a group with no objects leaves no errors and no
        // save data.
        if (mObjectAllList == null || mObjectAllList.size() == 0) {
            getStateManager().setErrorList(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), null);
            getStateManager().setNeedSaveData(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), null);
            return;
        }
        // The adapter's value Bundle is keyed by object MS51_TID, and each inner Bundle by item.
        Bundle inputBundle = mCprExpandableListAdapter.getKpiItemValueWithObjectMap();
        //对照表错误检测
        List<String> listErrForCompare = getRequiredAndNoValueList(inputBundle);

        // An empty list means every required item has a value.
        getStateManager().setErrorList(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), listErrForCompare);

        List<MS141_WorkCPRCollectEntity> lstData = new ArrayList<>();

        List<MS143_WorkCPRCollectScoreEntity> lstScoreData = new ArrayList<>();

        List<MS76_CPRCollectLastEntity> lstReviewData = new ArrayList<>();
        List<TS52_WorkCPRCollectPhotoEntity> lstPhotos = new ArrayList<>();

        List<KpiItemEntity> hadInputOrPhotoList;
        KpiItemEntity kpiItem;
        CprSimpleObjectEntity object1Entity;
        CprSimpleObjectEntity object2Entity;
        List<TS52_WorkCPRCollectPhotoEntity> everyLstPhotos;
        MS141_WorkCPRCollectEntity item;
        // The modes differ only in which objects are walked and which object fields are copied
        // onto each row.
        switch (mListMode){
            case Mode0:{
                Bundle tempBundle;
                // Mode0 always has exactly one object1, so only its inner Bundle is read.
                object1Entity = mObject1List.get(0);
                tempBundle = inputBundle.getBundle(object1Entity.MS51_TID);
                for (int i = 0; i < mKpiList.size(); i++) {
                    kpiItem = mKpiList.get(i);
                    // An item produces rows only when it has a value or choice or at least one
                    // photo; untouched items are not saved at all.
                    hadInputOrPhotoList = kpiItem.getHadInputOrChoiceValuesFromBundle(tempBundle);
                    if (hadInputOrPhotoList.size() > 0
                            || kpiItem.getHadTakedPhotosFromBundle(tempBundle).size() > 0) {

                        // getCprCollectEntity gives each row a new UUID, and that TID links the
                        // score, review and photo rows built below.
                        item = getCprCollectEntity(kpiItem, tempBundle);
                        item.setRS26ID(object1Entity.RS26_TID);
                        item.setObject1ID(object1Entity.ID);
                        item.setObject1Name(object1Entity.Name);
                        item.setObject1Type(object1Entity.Type);
                        lstData.add(item);

                        // One score row per collect row, carrying the item's self score.
                        lstScoreData.add(getCprCollectScoreEntity(kpiItem.getItemSelfScore(), item.getTID()));

                        // Only items flagged for review get a copy of the same entity type that
                        // initData loads as last-collect values.
                        if (kpiItem.isReview()) {
                            //MS76_CPRCollectLastEntity
                            MS76_CPRCollectLastEntity lastEntity = copyCprCollectEntity(item);
                            lastEntity.setObject1ID(object1Entity.ID);
                            lastEntity.setObject1Name(object1Entity.Name);
                            lastEntity.setObject1Type(object1Entity.Type);
                            lstReviewData.add(lastEntity);
                        }

                        // Photo rows are built with item.getTID as their link, so the check loop
                        // below normally changes nothing; on a mismatch it logs and relinks the
                        // photo.
                        everyLstPhotos = getCprCollectPhotoList(kpiItem, tempBundle, item.getTID());
                        //补丁
                        for (TS52_WorkCPRCollectPhotoEntity needCheckEntity : everyLstPhotos) {
                            if (!needCheckEntity.getWorkCPRCollectID().equals(item.getTID())) {
                                LogEx.e(this.getClass().getSimpleName(), "Mode0","【理论上不会】出现TS17表关联不到MS52表的情况", item.getTID());
                                needCheckEntity.setWorkCPRCollectID(item.getTID());
                            }
                        }
                        lstPhotos.addAll(everyLstPhotos);
                    }
                }
            }break;
            case Mode1:{
                // FullRequired saves every object1; OptionalCollect saves only the ones chosen in
                // the dialog.
                for (CprSimpleObjectEntity object1 : ((mCollectMode == CollectMode.FullRequired) ? mObject1List : mLastCheckedObject1ListEntitys)) {
                    Bundle object1Bundle = inputBundle.getBundle(object1.MS51_TID);
                    for (int i = 0; i < mKpiList.size(); i++) {
                        kpiItem = mKpiList.get(i);
                        hadInputOrPhotoList = kpiItem.getHadInputOrChoiceValuesFromBundle(
                                object1Bundle);

                        if (hadInputOrPhotoList.size() > 0
                                || kpiItem.getHadTakedPhotosFromBundle(object1Bundle).size() > 0) {
                            item = getCprCollectEntity(kpiItem, object1Bundle);
                            item.setRS26ID(object1.RS26_TID);
                            item.setObject1ID(object1.ID);
                            item.setObject1Name(object1.Name);
                            item.setObject1Type(object1.Type);

                            lstData.add(item);

                            lstScoreData.add(getCprCollectScoreEntity(kpiItem.getItemSelfScore(), item.getTID()));

                            if (kpiItem.isReview()) {
                                //MS76_CPRCollectLastEntity
                                MS76_CPRCollectLastEntity lastEntity = copyCprCollectEntity(item);
                                lastEntity.setObject1ID(object1.ID);
                                lastEntity.setObject1Name(object1.Name);
                                lastEntity.setObject1Type(object1.Type);
                                lstReviewData.add(lastEntity);
                            }

                            everyLstPhotos = getCprCollectPhotoList(kpiItem, object1Bundle, item.getTID());
                            //补丁
                            for (TS52_WorkCPRCollectPhotoEntity needCheckEntity : everyLstPhotos) {
                                if (!needCheckEntity.getWorkCPRCollectID().equals(item.getTID())) {
                                    LogEx.e(this.getClass().getSimpleName(), "Mode1","【理论上不会】出现TS17表关联不到MS52表的情况", item.getTID());
                                    needCheckEntity.setWorkCPRCollectID(item.getTID());
                                }
                            }
                            lstPhotos.addAll(everyLstPhotos);
                        }
                    }
                }
            }break;
            case Mode2:{
                ArrayList<CprSimpleObjectEntity> object2ListForTheObject1;
                for (CprSimpleObjectEntity object1 : ((mCollectMode == CollectMode.FullRequired) ? mObject1List : mLastCheckedObject1ListEntitys)) {
                    // An object1 without an entry in the object2 map has nothing to save here and
                    // is skipped.
                    object2ListForTheObject1 = mObject1AndObject2ListMap.get(object1);
                    if (object2ListForTheObject1 == null) continue;
                    for (CprSimpleObjectEntity object2 : object2ListForTheObject1) {

                        // Values are read by the object2 key; the object1 only supplies the
                        // identifying fields copied onto the row.
                        Bundle object2Bundle = inputBundle.getBundle(object2.MS51_TID);
                        for (int i = 0; i < mKpiList.size(); i++) {
                            kpiItem = mKpiList.get(i);
                            hadInputOrPhotoList = kpiItem.getHadInputOrChoiceValuesFromBundle(
                                    object2Bundle);

                            if (hadInputOrPhotoList.size() > 0
                                    || kpiItem.getHadTakedPhotosFromBundle(object2Bundle).size() > 0) {
                                item = getCprCollectEntity(kpiItem, object2Bundle);
                                // In Mode2 the RS26 id comes from the object2, while Mode0 and
                                // Mode1 take it from the object1.
                                item.setRS26ID(object2.RS26_TID);
                                item.setObject1ID(object1.ID);
                                item.setObject1Name(object1.Name);
                                item.setObject1Type(object1.Type);
                                item.setObject2ID(object2.ID);
                                item.setObject2Name(object2.Name);
                                item.setObject2Type(object2.Type);
                                lstData.add(item);

                                lstScoreData.add(getCprCollectScoreEntity(kpiItem.getItemSelfScore(), item.getTID()));

                                if (kpiItem.isReview()) {
                                    //MS76_CPRCollectLastEntity
                                    MS76_CPRCollectLastEntity lastEntity = copyCprCollectEntity(item);
                                    lastEntity.setObject1ID(object1.ID);
                                    lastEntity.setObject1Name(object1.Name);
                                    lastEntity.setObject1Type(object1.Type);
                                    lastEntity.setObject2ID(object2.ID);
                                    lastEntity.setObject2Name(object2.Name);
                                    lastEntity.setObject2Type(object2.Type);
                                    lstReviewData.add(lastEntity);
                                }

                                everyLstPhotos = getCprCollectPhotoList(kpiItem, object2Bundle, item.getTID());
                                //补丁
                                for (TS52_WorkCPRCollectPhotoEntity needCheckEntity : everyLstPhotos) {
                                    if (!needCheckEntity.getWorkCPRCollectID().equals(item.getTID())) {
                                        LogEx.e(this.getClass().getSimpleName(), "Mode2","【理论上不会】出现TS17表关联不到MS52表的情况", item.getTID());
                                        needCheckEntity.setWorkCPRCollectID(item.getTID());
                                    }
                                }
                                lstPhotos.addAll(everyLstPhotos);
                            }
                        }
                    }
                }
            }break;
        }
        
        // 打印“TS52_WorkCPRCollectPhotoEntity.TID在MS141_WorkCPRCollectEntity.TID里搜不到”的日志
        List<String> errorlist = new ArrayList<>();
        // Cross-checks every photo link against the collected TIDs and only logs; nothing is
        // removed. List.contains makes this linear per photo.
        for (MS141_WorkCPRCollectEntity ms141Tid : lstData) {
            errorlist.add(ms141Tid.getTID());
        }
        for (TS52_WorkCPRCollectPhotoEntity ts17Tid : lstPhotos) {
            if (!errorlist.contains(ts17Tid.getWorkCPRCollectID())) {
                LogEx.e(this.getClass().getSimpleName(), "【理论上不会】出现TS17表关联不到MS52表的情况", "TS52_WorkCPRCollectPhotoEntity.TID:", ts17Tid.getTID());
            }
        }

        // Bundles all four lists with the visit id into one object, so the manager gets the whole
        // page in a single call.
        CprNeedSaveData needSaveData = new CprNeedSaveData();

        needSaveData.lstDatas = lstData;
        needSaveData.lstReviewDatas = lstReviewData;
        needSaveData.lstPhotos = lstPhotos;
        needSaveData.lstScoreDatas = lstScoreData;
        needSaveData.LastVisitRecordID = LastVisitRecordID;
        LogEx.d("页面生命周期监测", this, "NeedSaveData", "1");
        // Stored under the group TID, replacing the previous save data for this group.
        getStateManager().setNeedSaveData(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), needSaveData);
        LogEx.d("页面生命周期监测", this, "NeedSaveData", "2");
    }

    /**
     * Replaces the selection with the dialog's list and records it in the manager so onCreateView
     * can replay it. The adapter is refreshed afterwards, so objects that were removed from the
     * selection disappear from the list.
     */
    @Override
    public void onReceiveCheckedObject1List(List<CprSimpleObjectEntity> object1ListEntities) {
        mLastCheckedObject1ListEntitys.clear();
        mLastCheckedObject1ListEntitys.addAll(object1ListEntities);
        ((CprManager) getStateManager()).setHistoryAdapterList(getCustomerID(), getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), object1ListEntities);
        // Every mode sets the object list; Mode2 also passes the full object2 map so the adapter
        // can show children for the selected object1 entries.
        switch (mListMode) {
            case Mode0:
                mCprExpandableListAdapter.setObject1List(object1ListEntities);
                break;
            case Mode1:
                mCprExpandableListAdapter.setObject1List(object1ListEntities);
                break;
            case Mode2:
                mCprExpandableListAdapter.setObject1List(object1ListEntities);
                mCprExpandableListAdapter.setObject1AndObject2ListMap(mObject1AndObject2ListMap);
                break;
        }
        // Needed so the list redraws with the new objects.
        mCprExpandableListAdapter.refresh();
    }

    /**
     * Builds one collect row for an item. The value is the item's values joined with commas, so
     * ["A","B"] becomes "A,B"; the initData split reverses this for multi-value types.
     */
    private MS141_WorkCPRCollectEntity getCprCollectEntity(KpiItemEntity oneKPI, Bundle inputBundle) {
        MS141_WorkCPRCollectEntity collectData = new MS141_WorkCPRCollectEntity();
        // A fresh UUID per call, so each save builds new rows rather than updating old ones.
        collectData.setTID(RandomUtils.getRrandomUUID());
        collectData.setIsDelete("0");

        collectData.setWorkRecordID(getVisitRecordID());

        collectData.setRS24ID(oneKPI.getValue("RS24_TID"));
        collectData.setRS27ID(getRS27_CPRObjectGroup_CPRGroupEntity().getTID());

        collectData.setCPRItemName(oneKPI.getItemName());
        // TextUtils.join turns a null token into the text "null", so a single null value yields
        // "null".
        collectData.setItemValue(TextUtils.join(",", oneKPI.getHadInputOrChoiceValuesFromBundle(inputBundle)));

        // Maps that "null" text, in any case, back to a real null value.
        if ("null".equalsIgnoreCase(collectData.getItemValue())) {
            collectData.setItemValue(null);
        }

        return collectData;
    }

    //理论上不会出现TS17表关联不到MS52表的情况
    private List<TS52_WorkCPRCollectPhotoEntity> getCprCollectPhotoList(
            KpiItemEntity oneKPI, Bundle inputBundle, String relationIdOfWorkCPRCollectID) {
        // Builds photo rows for one item and links each to the given collect TID. Photos with an
        // empty original path are skipped, and the sequence counts only the kept photos from 1:
        // for [p1, empty, p3] the rows get 1 and 2.
        List<TS52_WorkCPRCollectPhotoEntity> tempList = new ArrayList<>();
        // Returns an empty list, never null, so callers can always iterate and addAll.
        if (oneKPI.getHadTakedPhotosFromBundle(inputBundle).size() == 0) {
            return tempList;
        }

        TS52_WorkCPRCollectPhotoEntity collectPhotoEntity;
        int sequence = 1;
        for (PhotoPanelEntity photo : oneKPI.getHadTakedPhotosFromBundle(inputBundle)) {
            if (net.fentalio.framework.utils.TextUtils.isEmpty(photo.getOriginalPath())) {
                continue;
            }
            collectPhotoEntity = new TS52_WorkCPRCollectPhotoEntity();

            collectPhotoEntity.setTID(RandomUtils.getRrandomUUID());
            collectPhotoEntity.setWorkCPRCollectID(relationIdOfWorkCPRCollectID);

            collectPhotoEntity.setPhotoDateTime(photo.getPhotoDate());
            // String.replace removes every occurrence of the folder prefix, leaving a relative
            // path.
            collectPhotoEntity.setCPRItemImageUrl(photo.getOriginalPath().replace(sdcardImagePath, ""));

            collectPhotoEntity.setPhotoTypeKey(oneKPI.getPhotoTypeKey());
            collectPhotoEntity.setSequence(NumberUtils.getInt(sequence));
            collectPhotoEntity.setIsDelete("0");

            tempList.add(collectPhotoEntity);
            sequence++;
        }
        return tempList;
    }

    /**
     * Builds the single score row for a collect row; the self score comes from the KPI item, not
     * from user input.
     */
    private MS143_WorkCPRCollectScoreEntity getCprCollectScoreEntity(double selfScore, String workCPRCollectID) {
        MS143_WorkCPRCollectScoreEntity scoreData = new MS143_WorkCPRCollectScoreEntity();
        scoreData.setTID(RandomUtils.getRrandomUUID());
        scoreData.setWorkCPRCollectID(workCPRCollectID);
        scoreData.setSelfScore(NumberUtils.getPrice(selfScore));
        scoreData.setIsDelete("0");

        return scoreData;
    }

    /**
     * Public because it touches no view state. The copy gets its own TID and the same visit, group
     * and item fields as the collect row. The collector ids and the date come from the last login
     * and the inner clock at save time. Callers set the object fields themselves.
     */
    public MS76_CPRCollectLastEntity copyCprCollectEntity(MS141_WorkCPRCollectEntity workCPRCollectEntity) {
        MS76_CPRCollectLastEntity collectLastEntity = new MS76_CPRCollectLastEntity();
        collectLastEntity.setTID(RandomUtils.getRrandomUUID());
        collectLastEntity.setVisitRecordID(workCPRCollectEntity.getWorkRecordID());
        collectLastEntity.setCustomerID(getCustomerID());
        collectLastEntity.setRS27ID(getRS27_CPRObjectGroup_CPRGroupEntity().getTID());
        collectLastEntity.setRS26ID(workCPRCollectEntity.getRS26ID());
        collectLastEntity.setRS24ID(workCPRCollectEntity.getRS24ID());
        collectLastEntity.setCPRItemName(workCPRCollectEntity.getCPRItemName());
        collectLastEntity.setItemValue(workCPRCollectEntity.getItemValue());
        // Fails if there is no last-login entity.
        collectLastEntity.setCollectAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        collectLastEntity.setCollectDate(VSfaInnerClock.getCurrentDateTime4DB());
        collectLastEntity.setCollectPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        collectLastEntity.setIsDelete("0");

        return collectLastEntity;
    }

    /**
     * The add button opens the object1 dialog in Mode1 and Mode2; it does nothing in Mode0, whose
     * object list is set by the radio choice. The two search buttons pass step 0 and 1 on to the
     * adapter's search.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The dialog shows every object1, with the current selection pre-checked, and reports back
        // through onReceiveCheckedObject1List.
        if (id == R.id.btnAdd) {
            switch (mListMode) {
                case Mode0:
                    break;
                case Mode1:
                    CprObject1SelectDialog object1SelectDialog = new CprObject1SelectDialog(getActivity(), mObject1List, CprFragment.this);
                    object1SelectDialog.setLastCheckedList(mLastCheckedObject1ListEntitys);
                    object1SelectDialog.show();
                    break;
                case Mode2:
                    object1SelectDialog = new CprObject1SelectDialog(getActivity(), mObject1List, CprFragment.this);
                    object1SelectDialog.setLastCheckedList(mLastCheckedObject1ListEntitys);
                    object1SelectDialog.show();
                    break;
            }
        } else if (id == R.id.btnNextItem) {
            quicklyLocate(edtSearchText.getText().toString(), 0);
        } else if (id == R.id.btnPreItem) {
            quicklyLocate(edtSearchText.getText().toString(), 1);
        }
    }

    /**
     * Handles requests from the adapters through mHandler. Both photo messages open
     * PhotoPanelActivity with the item's ID, which comes back in the result to find the item; a
     * delete message only redraws. Returning false lets the Handler's own handleMessage run as
     * well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case KpiListViewAdapter.MSG_WHAT_TAKE_PHOTO: {
                // For this message, obj is the KPI item itself.
                KpiItemEntity entity = (KpiItemEntity) msg.obj;
                PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
                photoPanelArgs.ID = entity.getItemID();
                photoPanelArgs.Name = entity.getItemName();
                photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
                photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
                // Watermark slots "03", "04" and "05" carry the customer's name, number and
                // address, the last fetched with a SQL query on the customer id.
                photoPanelArgs.addWaterMark("03", getCustomerName());
                photoPanelArgs.addWaterMark("04", getCustomerNumber());
                photoPanelArgs.addWaterMark("05", DBHelper.getStringByArgs(R.string.sql_getCustomerAddress, new String[]{net.fentalio.framework.utils.TextUtils.valueOfNoNull(getCustomerID())}));
                // Photos are stored in the parent folder of the user's photo path.
                photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                photoPanelArgs.PhotoList = entity.getHadTakedPhotos();
                PhotoPanelActivity.openPhotoPanel(this, 0, photoPanelArgs);
            }
            break;
            case KpiListViewAdapter.MSG_WHAT_TAKE_PHOTO_2: {
                // For this message, obj is an ImageView whose tag holds the KPI item.
                KpiItemEntity entity = (KpiItemEntity) ((ImageView) msg.obj).getTag();
                PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
                photoPanelArgs.ID = entity.getItemID();
                photoPanelArgs.Name = entity.getItemName();
                photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
                photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
                // A door photo allows exactly one shot, passes no earlier photos and uses its own
                // request code, so the result bypasses the item adapter.
                if ((KpiItemEntity.CONTROL_TYPE_19_DOOR_PHOTO == entity.getControlType())) {
                    photoPanelArgs.MaxPhotoTakeCount = 1;
                } else {
                    List<PhotoPanelEntity> list = entity.getHadTakedPhotos();
                    // Other items pass their taken photos without the last entry of the list.
                    list.remove(list.size() - 1);
                    photoPanelArgs.PhotoList = list;
                }
                // This message sets StartMode 1; the first photo message leaves it unset.
                photoPanelArgs.StartMode = 1;
                photoPanelArgs.addWaterMark("03", getCustomerName());
                photoPanelArgs.addWaterMark("04", getCustomerNumber());
                photoPanelArgs.addWaterMark("05", DBHelper.getStringByArgs(R.string.sql_getCustomerAddress, new String[]{net.fentalio.framework.utils.TextUtils.valueOfNoNull(getCustomerID())}));
                photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();

                // The request code decides which onActivityResult branch receives the result.
                if ((KpiItemEntity.CONTROL_TYPE_19_DOOR_PHOTO == entity.getControlType())) {
                    PhotoPanelActivity.openPhotoPanel(this, REQUEST_CODE_TAKE_DOOR_PHOTO, photoPanelArgs);
                } else {
                    PhotoPanelActivity.openPhotoPanel(this, 0, photoPanelArgs);
                }
            }
            break;
            // A photo deleted in the adapter only needs a redraw here.
            case KpiListViewAdapter.MSG_WHAT_DELETE_INDEX_PHOTO:
                mCprExpandableListAdapter.refresh();
                break;
        }
        return false;
    }

    /**
     * A cancelled or failed result only redraws. A door-photo result becomes a TS05 entity with
     * photo type "04", handed to the host activity. Any other result goes to the adapter, keyed by
     * the item ID set in handleMessage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            mCprExpandableListAdapter.refresh();
            return;
        }
        PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
        switch (requestCode) {
            case REQUEST_CODE_TAKE_DOOR_PHOTO: {
                // The door panel was opened with a limit of one photo, and only that first photo
                // is read.
                PhotoPanelEntity photo = photoPanelArgs.PhotoList.get(0);
                TS05_BLLPicEntity entity = new TS05_BLLPicEntity();
                entity.setTID(RandomUtils.getRrandomUUID());
                entity.setIsDelete("0");
                entity.setPhotocURL(photo.getOriginalPath());
                entity.setPhotoDateTime(VSfaInnerClock.getCurrentDateTime4DB());
                entity.setPhotoType("04");
                ((WorkStepManagerActivity) getActivity()).setTakedDoorPhotoEntity(entity);

                mCprExpandableListAdapter.refresh();
            }
            break;
            // Requests with code 0 from both photo messages end up here.
            default: {
                mCprExpandableListAdapter.onTakePhotoSuccessed(
                        photoPanelArgs.ID, photoPanelArgs.PhotoList);
            }
        }
    }

    /**
     * Called only after the user confirms switching to unCanCollect. It hides the add button,
     * empties the adapter and its value Bundle, drops the selection and its stored history, and
     * clears save data and errors, so nothing from this page is saved.
     */
    private void cancelCollect() {
        btnAdd.setVisibility(View.GONE);
        // A null list makes the adapter show no objects, as when it is built in OptionalCollect
        // mode.
        mCprExpandableListAdapter.setObject1List(null);
        mCprExpandableListAdapter.getKpiItemValueWithObjectMap().clear();
        mLastCheckedObject1ListEntitys.clear();
        ((CprManager) getStateManager()).setHistoryAdapterList(getCustomerID(),getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), null);
        // Without this, data saved earlier would still be written after the user chose not to
        // collect.
        getStateManager().setNeedSaveData(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), null);
        ((CprManager) getStateManager()).setErrorList(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), null);
    }

    /**
     * The radio group's tag records that a choice has already been made. The first unCanCollect,
     * with the tag still null, is stored silently; this covers the restore in onCreateView and a
     * first tap. Any later switch to unCanCollect asks for confirmation, because it discards
     * collected data.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // canCollect is stored at once and marks the tag, so a later switch to unCanCollect will
        // ask first.
        if (checkedId == R.id.canCollect) {
            getStateManager().setCprModelKeyStatu(getCustomerID(), getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), R.id.canCollect);
            mRadioGroupIsCollect.setTag(true);
            // Mode0 has no dialog, so its single object is shown directly; the other modes only
            // reveal the add button.
            if (mListMode == ListMode.Mode0) {
                mCprExpandableListAdapter.setObject1List(mObject1List);
                mCprExpandableListAdapter.refresh();
            } else {
                btnAdd.setVisibility(View.VISIBLE);
            }
        } else if (checkedId == R.id.unCanCollect) {
            // A null tag means no choice was made before, so there is no collected data to lose.
            if (mRadioGroupIsCollect.getTag() == null) {
                getStateManager().setCprModelKeyStatu(getCustomerID(), getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), R.id.unCanCollect);
                mRadioGroupIsCollect.setTag(true);
            } else {
                mRadioGroupIsCollect.setTag(true);
                // The dialog cannot be dismissed without an answer, so the radio state and the
                // stored status always end up consistent.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setCancelable(false);
                builder.setMessage("此操作会丢失当页面采集的所有数据，是否继续？");
                builder.setNegativeButton(R.string.label_No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Detaching the listener while re-checking canCollect keeps this method
                        // from running again; the stored canCollect status stays as it was.
                        mRadioGroupIsCollect.setOnCheckedChangeListener(null);
                        mRadioGroupIsCollect.check(R.id.canCollect);
                        mRadioGroupIsCollect.setOnCheckedChangeListener(CprFragment.this);
                    }
                });

                // The unCanCollect status is stored only once the user confirms.
                builder.setPositiveButton(R.string.label_Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getStateManager().setCprModelKeyStatu(getCustomerID(), getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), R.id.unCanCollect);
                        cancelCollect();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Required by TextWatcher; searching is driven only by afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Required by TextWatcher and intentionally empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Asks the adapter for the next matching group, starting from the last hit. -1 means no match
     * and shows a toast; -2 returns silently. Any other value is expanded, scrolled to and
     * remembered, and the toast counts from 1, so position 2 reports item 3.
     */
    private void quicklyLocate(String searchText, int step) {
        if (mCprExpandableListAdapter == null) return;
        int newPostion = mCprExpandableListAdapter.quicklyLocate(searchText, mLastMatchItemPosition, step);
        switch (newPostion) {
            case -1:
                ToastEx.show("无法找到能匹配“" + searchText + "”的项");
                return;
            case -2:
                return;

        }
        mListView.expandGroup(newPostion);
        // Expanded groups add child rows, so the group position has to be turned into a flat list
        // position before scrolling.
        mListView.smoothScrollToPosition(mListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(newPostion)));
        // The next search continues after this hit instead of finding it again.
        mLastMatchItemPosition = newPostion;
        ToastEx.show("找到第" + (newPostion + 1) + "项");
    }

    /**
     * Every edit restarts the search from the beginning with step 0.
     */
    @Override
    public void afterTextChanged(Editable s) {
        mLastMatchItemPosition = -1;//避免从已经找到的位置接着找
        quicklyLocate(s.toString(), 0);
    }

    /**
     * Parsed from the arguments on first call and cached; the arguments must contain this key.
     */
    private MS139_WorkStepEntity getMS139_WorkStepEntity() {
        return mMS139_WorkStepEntity == null
                ? (mMS139_WorkStepEntity
                = JsonUtils.fromJson(getArguments().getString("MS139_WorkStepEntity JSON Entity")
                , MS139_WorkStepEntity.class))
                : mMS139_WorkStepEntity;
    }

    /**
     * Same lazy parse-and-cache as the step entity, using the public argument key. Callers across
     * the fragment rely on this getter, so the group entity is never read before arguments exist.
     */
    public final RS27_CPRObjectGroup_CPRGroupEntity getRS27_CPRObjectGroup_CPRGroupEntity() {
        return mRS27_CPRObjectGroup_CPRGroupEntity == null
                ? (mRS27_CPRObjectGroup_CPRGroupEntity
                = JsonUtils.fromJson(getArguments().getString(ARGUMENTS_EXTRA_KEY_STR_RS27_ENTITY_JSON)
                , RS27_CPRObjectGroup_CPRGroupEntity.class))
                : mRS27_CPRObjectGroup_CPRGroupEntity;
    }

    /**
     * Lists what is required but empty. Mode0 reports item names. Mode1 reports each object1 name
     * once. Mode2 reports "object1:object2", such as "A:B", once per object2. The break stops at
     * the first missing item of each object, so a name never repeats for one object.
     */
    private List<String> getRequiredAndNoValueList(Bundle inputBundle) {
        List<String> lst = new ArrayList<>();

        KpiItemEntity kpiItem;
        switch (mListMode){
            case Mode0:{
                // Mode0 checks the only object, just as save does.
                Bundle object1Bundle = inputBundle.getBundle(mObject1List.get(0).MS51_TID);
                for (int i = 0; i < mKpiList.size(); i++) {
                    kpiItem = mKpiList.get(i);
                    if (kpiItem.isRequiredAndNoValue(object1Bundle)) {
                        lst.add(kpiItem.getItemName());
                    }
                }
            }break;
            // The object set is the same as in save: all objects in FullRequired mode, the
            // selection in OptionalCollect mode.
            case Mode1:{
                for (CprSimpleObjectEntity object1 : ((mCollectMode == CollectMode.FullRequired) ? mObject1List : mLastCheckedObject1ListEntitys)) {
                    Bundle object1Bundle = inputBundle.getBundle(object1.MS51_TID);
                    for (int i = 0; i < mKpiList.size(); i++) {
                        kpiItem = mKpiList.get(i);
                        if (kpiItem.isRequiredAndNoValue(object1Bundle)) {
                            lst.add(object1.Name);
                            break;
                        }
                    }
                }
            }break;
            // Mode2 skips object1 entries with no object2 list, just as save does, so neither
            // records nor errors come from them.
            case Mode2:{
                ArrayList<CprSimpleObjectEntity> object2ListForTheObject1;
                for (CprSimpleObjectEntity object1 : ((mCollectMode == CollectMode.FullRequired) ? mObject1List : mLastCheckedObject1ListEntitys)) {
                    object2ListForTheObject1 = mObject1AndObject2ListMap.get(object1);
                    if (object2ListForTheObject1 == null) continue;

                    for (CprSimpleObjectEntity object2 : object2ListForTheObject1) {

                        Bundle object2Bundle = inputBundle.getBundle(object2.MS51_TID);
                        for (int i = 0; i < mKpiList.size(); i++) {
                            kpiItem = mKpiList.get(i);
                            if (kpiItem.isRequiredAndNoValue(object2Bundle)) {
                                lst.add(object1.Name + ":" + object2.Name);
                                break;
                            }
                        }
                    }
                }
            }break;
        }
        return lst;
    }

    /**
     * Rebuilds adapter values from the collect rows and photo rows the state manager holds for
     * this group. RS26 ids are mapped to object ids and RS24 ids to item ids, giving the same
     * nested shape as the last-collect Bundle, plus a photo list under item id + "PHOTO". With no
     * rows, the input is returned unchanged.
     */
    private Bundle restoreFromShareHistory(Bundle savedInstanceState) {
        // 做分享历史的还原工作
        List<MS141_WorkCPRCollectEntity> listCprCollectEntity = ((CprManager) getStateManager()).getCprCollectEntity(getRS27_CPRObjectGroup_CPRGroupEntity().getTID());
        if (listCprCollectEntity != null && !listCprCollectEntity.isEmpty()) {
            // These two lookups turn stored RS26 and RS24 ids back into the object and item keys
            // the adapter uses.
            List<CprObjectRS> listCPRObjectRS = new CprObjectRS.CprObjectRSDao(getActivity()).getCPRObjectRS();
            List<CprObjectRS> listCPRRS24 = new CprObjectRS.CprObjectRSDao(getActivity()).getCPRRS24();

            Map<String, String> cprObjectRSmap = new HashMap<>();
            for (CprObjectRS cprObjectRS : listCPRObjectRS) {
                cprObjectRSmap.put(cprObjectRS.getTID(), cprObjectRS.getCPRObjectID());
            }

            Map<String, String> cprRS24map = new HashMap<>();
            for (CprObjectRS cprRS24 : listCPRRS24) {
                cprRS24map.put(cprRS24.getTID(), cprRS24.getCPRItemID());
            }

            List<TS52_WorkCPRCollectPhotoEntity> listCprCollectPhotos = ((CprManager) getStateManager()).getCprCollectEntityPhoto(getRS27_CPRObjectGroup_CPRGroupEntity().getTID());
            Map<String, List<PhotoPanelEntity>> cprCollectPhotoMap = new HashMap<>();

            // Groups photos by the collect row they belong to; the relative URLs saved by
            // getCprCollectPhotoList become absolute paths again.
            if (listCprCollectPhotos != null) {
                LogEx.w("CPR", "构造图片历史恢复数据", "listCprCollectPhotos.size=", listCprCollectPhotos.size());
                for (TS52_WorkCPRCollectPhotoEntity cprCollectPhotoEntity : listCprCollectPhotos) {
                    String pictureUri = cprCollectPhotoEntity.getCPRItemImageUrl();// 图片名称
                    String takePhtoTime = cprCollectPhotoEntity.getPhotoDateTime();
                    String ms141workId = cprCollectPhotoEntity.getWorkCPRCollectID();

                    PhotoPanelEntity pp = new PhotoPanelEntity();
                    pp.setOriginalPath(VSfaConfig.getImageSDFile(pictureUri).getAbsolutePath());
                    pp.setPhotoDate(takePhtoTime);

                    // Several photos of one collect row end up in one list, in the order they were
                    // returned.
                    if (cprCollectPhotoMap.containsKey(ms141workId)) {
                        cprCollectPhotoMap.get(ms141workId).add(pp);
                    } else {
                        List<PhotoPanelEntity> tempList = new ArrayList<>();
                        tempList.add(pp);
                        cprCollectPhotoMap.put(ms141workId, tempList);
                    }
                }
            }

            LogEx.w("CPR", "构造图片历史恢复数据", "cprCollectPhotoMap.size=", cprCollectPhotoMap.size());

            Bundle tempBundle;
            // Reuses the last-collect Bundle when one exists so other keys in it survive; only the
            // group TID entry is replaced.
            if (savedInstanceState == null) {
                tempBundle = new Bundle();
            } else {
                tempBundle = savedInstanceState;
            }
            // A new inner Bundle, so history fully replaces any last-collect values for this
            // group.
            Bundle bundle1 = new Bundle();// RS27

            String CprItemID;
            List<PhotoPanelEntity> cprCollectPhotolist;
            for (MS141_WorkCPRCollectEntity cprCollectEntity : listCprCollectEntity) {
                final String itemValue = cprCollectEntity.getItemValue();// 拼接的字符串
                // A row with a null value adds neither its values nor its photos.
                if (itemValue == null) continue;
                ArrayList<String> arrayList = new ArrayList<String>();
                String itemValue2 = cprCollectEntity.getItemValue();
                // This splits only for the multi-choice control types 3, 11 and 17, looked up from
                // the KPI list by RS24ID.
                int controlType = getControlTypeByRS24ID(cprCollectEntity.getRS24ID());
                if (controlType == 3 || controlType == 11 || controlType == 17) {
                    String[] strarray2 = itemValue.split("\r,|,");
                    for (int j = 0; j < strarray2.length; j++) {
                        arrayList.add(strarray2[j]);
                    }
                } else {
                    arrayList.add(itemValue2);
                }

                // 对象1---------------------------------------
                CprItemID = cprRS24map.get(cprCollectEntity.getRS24ID());
                // Null when the row has no photos; null is then stored under the "PHOTO" key.
                cprCollectPhotolist = cprCollectPhotoMap.get(cprCollectEntity.getTID());
                // The object key comes from mapping the row's RS26 id; rows of the same object
                // share one inner Bundle.
                if (bundle1.getBundle(cprObjectRSmap.get(cprCollectEntity.getRS26ID())) == null) {
                    Bundle bundle2 = new Bundle();
                    bundle2.putStringArrayList(CprItemID, arrayList);
                    // Photos are stored next to the item's values under the item id plus "PHOTO".
                    bundle2.putParcelableArrayList(CprItemID + "PHOTO", (ArrayList<? extends Parcelable>) cprCollectPhotolist);
                    bundle1.putBundle(cprObjectRSmap.get(cprCollectEntity.getRS26ID()), bundle2);

                } else {
                    bundle1.getBundle(cprObjectRSmap.get(cprCollectEntity.getRS26ID()))
                            .putStringArrayList(CprItemID, arrayList);
                    bundle1.getBundle(cprObjectRSmap.get(cprCollectEntity.getRS26ID()))
                            .putParcelableArrayList(CprItemID + "PHOTO", (ArrayList<? extends Parcelable>) cprCollectPhotolist);
                }
            }

            // Placed under the group TID, the key the adapters read.
            tempBundle.putBundle(getRS27_CPRObjectGroup_CPRGroupEntity().getTID(), bundle1);
            return tempBundle;
        }
        // Without history rows the caller's Bundle, possibly null, is returned as is.
        return savedInstanceState;
    }

    /**
     * Linear search of the KPI list by RS24_TID. A null id or no match returns -1, which
     * restoreFromShareHistory treats as a single-value item.
     */
    private int getControlTypeByRS24ID(String rs24ID) {
        for (KpiItemEntity kpi : mKpiList) {
            if (rs24ID != null && rs24ID.equals(kpi.getValue("RS24_TID"))) {
                return kpi.getControlType();
            }
        }
        return -1;
    }

    /**
     * Removes the receiver registered in initListView before the fragment is destroyed, so no
     * later broadcast refreshes a dead adapter.
     */
    @Override
    public void onDestroy() {
        SyncServiceDwonCustomerImage.unregisterReceiver(this);// 监听
        super.onDestroy();
    }
}
