/*
 * Lists one customer's fee agreements for the current visit: stored rows read from local tables,
 * plus draft agreements created here from one photo and the fee items picked for it. All working
 * state sits in lists and maps keyed by agreement TID. restoreFromLastHistory reloads drafts from
 * the manager, initLocalInfo appends stored rows after them, and updateAfterRefresh rebuilds
 * everything from the database and replays this visit's exchanges and closings. Results from the
 * detail screen (request 99) and the photo panel (request 100) arrive in onActivityResult. onSave,
 * run whenever the page is left, hands the pending state and any error to the manager.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp_old;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.FeeStatusJML;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;
import net.fentalio.vsfa.v113v.fee.TS73_FeeOperateLogEntity;

/**
 * The generic argument ties this page to a FeeAgreementManager, which getStateManager returns and
 * which carries drafts, pictures, logs and closings between page switches and into the final save.
 */
public class FeeAgreementFragment extends WorkBaseFragment<FeeAgreementManager> {
    /**
     * Bound to mListViewAdapterData itself, so every rebuild refills that list in place and then
     * calls refresh on this adapter.
     */
    private InnerAdapter mAdapter;
    /**
     * Filled lazily by getFeeAgreementManager, so restoreFromLastHistory and onSave read and write
     * the same manager instance.
     */
    private FeeAgreementManager mFeeAgreementManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    //本次已兑货的费用协议TID
    private final List<String> mDuihuoFeeAgreementList = new ArrayList<>();
    //待追加的新增费用协议
    private final List<MS174_FeeAgreementEntity> mNewMS174List = new ArrayList<>();
    //待增加的终端的费用协议
    private final List<MS174_FeeAgreementEntity> mMS174LocalList = new ArrayList<>();
    //适配器绑定List
    private final List<MS174_FeeAgreementEntity> mListViewAdapterData = new ArrayList<>();
    //存储结案费用协议
    private final List<MS174_FeeAgreementEntity> mJieAnMS174_FeeAgreementEntityList = new ArrayList<>();
    //待追加费用协议更改协议记录
    private final List<TS73_FeeOperateLogEntity> mTS73_FeeOperateLogEntityList = new ArrayList<>();
    //所有协议状态Map，协议的状态，Key为状态编码,Value为状态名称
    private final Map<String, String> mFeeStatusMap = new HashMap<>();
    //所有费用协议发放兑换次数，按协议ID组织
    private final Map<String, String> mFeeFXCountMap = new HashMap<>();
    // 当月已经更改的协议 key 费用协议ID
    private final Map<String, String> mFeeFXChangeMap = new HashMap<>();
    //主表ID与照片的映射关系
    private final Map<String, TS71_FeeAgreementPicEntity> mMS174IdAndTS71EntityMap = new HashMap<>();
    //新增费用协议主表ID和新增费用协议明细的映射关系
    private final Map<String, TS68_FeeAgreementDtlEntity> mNewMS174IdAndTS68EntityMap = new HashMap<>();
    //被替换掉的照片（已标记删除），key 为协议ID
    private final Map<String, TS71_FeeAgreementPicEntity> mDeleteMS174TIsDKeyTS71Map = new HashMap<>();
    //主表与明细的映射关系 存储新协议和已有协议
    private final Map<String, List<TS68_FeeAgreementDtlEntity>> mMS174IdAndTS68EntityListMap = new HashMap<>();
    /**
     * Local path of the last photo returned by the photo panel. addNewFee(String) copies it into
     * each draft's picture entity, so every item chosen in one dialog shares this one photo.
     */
    private String mTakedPhotoUrl;
    /**
     * Pull-to-refresh handler: with no network it stops the spinner and does nothing, otherwise it
     * forces a download.
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // When the fragment has no context the network check is skipped and the refresh still
            // goes ahead.
            if (FeeAgreementFragment.this.getContext() != null && !NetUtils.checkNetworkIsAvailable(FeeAgreementFragment.this.getContext())) {
                mSwipeRefreshLayout.setRefreshing(false);
                return;
            }
            refreshFeeAgreementInfo(true);
        }
    };
    /**
     * Request code for the photo that starts a new agreement; 99 is the agreement detail screen.
     * Any other code with an OK result is read as a photo panel result, but only this code opens
     * the item dialog.
     */
    private static final int TAKE_NEW_FEE_PHOTO_REQUEST_CODE = 100;
    /**
     * Index into mListViewAdapterData, set before the detail screen or the big picture opens. The
     * request 99 result is applied to the row at this index, so the row must still be at that
     * index when the result arrives.
     */
    private int mLastSelectPosition;
    /**
     * Set by both download callbacks. While it is false, onPageSelected starts a download, so the
     * automatic download happens once per fragment instance.
     */
    private boolean isHadDownloaded = false;

    /**
     * 为选中的费用项目新增一条草稿协议，连同照片记录和明细，追加在列表最上方
     */
    private void addNewFee(String key) {
        //插入新增协议到适配器绑定
        String mMS174TID = RandomUtils.getRrandomUUID();
        // The one random TID keys this draft in the picture map, the single-detail map and the
        // detail-list map alike.
        MS174_FeeAgreementEntity mFeeAgreementEntity = new MS174_FeeAgreementEntity();
        mFeeAgreementEntity.setFeeNumber(VSfaConfig.getSerialNumber());// 写入流水号
        mFeeAgreementEntity.setTID(mMS174TID);
        mFeeAgreementEntity.setIsDelete("0");
        // Status "01" marks the row as a draft: addNewFee() leaves its items out of the dialog,
        // and the list shows it in the same colour as "02".
        mFeeAgreementEntity.setFeeStatus("01");
        mFeeAgreementEntity.setCustomerID(getCustomerID());
        mFeeAgreementEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        mFeeAgreementEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());//	记录当前账套
        mFeeAgreementEntity.setSingDate(VSfaInnerClock.getCurrentDateTime4DB());  //	记录当前时间
        // Inserted at index 0, so the newest draft is at the top; the list rebuilds place
        // mNewMS174List ahead of the stored rows.
        this.mNewMS174List.add(0, mFeeAgreementEntity);

        //插入mMS174IdAndTS71EntityMap
        TS71_FeeAgreementPicEntity mFeeAgreementPicEntity = new TS71_FeeAgreementPicEntity();
        mFeeAgreementPicEntity.setFeeAgreementID(mMS174TID);
        mFeeAgreementPicEntity.setIsDelete("0");
        // The URL is whatever the photo panel last returned; if it is empty, onSave reports the
        // missing photo error.
        mFeeAgreementPicEntity.setPhotoURL(mTakedPhotoUrl);// 记录新增的图片主URL
        mFeeAgreementPicEntity.setSequence("0");// 序号，默认值为 0
        // The entity has no TID, so onSave counts it as unsaved and passes it to the manager, and
        // restoreFromLastHistory restores it.
        this.mMS174IdAndTS71EntityMap.put(mMS174TID, mFeeAgreementPicEntity);

        //插入mNewMS174IdAndTS68EntityMap和mMS174IdAndTS68EntityListMap
        TS68_FeeAgreementDtlEntity feeAgreementDtlEntity = new TS68_FeeAgreementDtlEntity();
        feeAgreementDtlEntity.setTID(RandomUtils.getRrandomUUID());
        feeAgreementDtlEntity.setIsDelete("0");
        feeAgreementDtlEntity.setFeeAgreementID(mMS174TID);//主表ID
        feeAgreementDtlEntity.setFeeItemID(key);
        feeAgreementDtlEntity.setIsUnqualified("1");//是否合格
        // The single detail goes to the manager through onSave; the list copy feeds the item names
        // in the list row.
        this.mNewMS174IdAndTS68EntityMap.put(mMS174TID, feeAgreementDtlEntity);
        // A mutable ArrayList, because the rebuild code appends to lists already in this map.
        this.mMS174IdAndTS68EntityListMap.put(mMS174TID, new ArrayList<>(Collections.singletonList(feeAgreementDtlEntity)));
    }

    // 勾选费用项目后新增协议，已在草稿协议中的项目不再列出
    private void addNewFee() {
        // Enabled, non-deleted fee items sorted by name and keyed by item TID; the keys become the
        // FeeItemID of new details.
        Map<String, KeyValueEntity> feeItemIdAndKeyValueMap = DBHelper.getKeyAndKeyValueEntityMap(DBHelper.getCursorByArgs(
                "SELECT\n\tTID,\n\tFeeItemName \nFROM\n\t\"MS175_FeeItem\" \nWHERE\n\tIsEnabled = 1 \n\tAND IsDelete = 0 \nORDER BY\n\tFeeItemName",
                new String[]{}
        ));
        // With no items to offer, a message box is shown and no draft is created, although the
        // photo has already been taken.
        if (feeItemIdAndKeyValueMap.isEmpty()) {
            MessageUtils.showOkMessageBox(getActivity(),
                    TextUtils.getString(R.string.h1119),
                    TextUtils.getString(R.string.h1182));
            return;
        }
        // Example: items A, B and C exist and a draft "01" row already holds A, so the dialog
        // offers only B and C. Rows in any other status do not narrow the choice.
        for (MS174_FeeAgreementEntity mFeeAgreementEntity : this.mListViewAdapterData) {
            if (!"01".equals(mFeeAgreementEntity.getFeeStatus())) {
                continue;
            }
            List<TS68_FeeAgreementDtlEntity> feeAgreementDetails = mMS174IdAndTS68EntityListMap.get(mFeeAgreementEntity.getTID());
            if (feeAgreementDetails != null && !feeAgreementDetails.isEmpty()) {
                for (TS68_FeeAgreementDtlEntity feeAgreementDetail : feeAgreementDetails) {
                    feeItemIdAndKeyValueMap.remove(feeAgreementDetail.getFeeItemID());
                }
            }
        }
        // No preselection; items are matched by key only, so two entries with equal keys count as
        // the same choice.
        MessageUtils.showMultiChoiceListDialog(getContext(),
                "请勾选项目",
                new ArrayList<>(feeItemIdAndKeyValueMap.values()),
                null,
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity lhs, @NonNull KeyValueEntity rhs) {
                        return lhs.getKey().equals(rhs.getKey());
                    }
                },
                new MessageUtils.OnMultiItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnMultiItemsSelected(@Nullable List<KeyValueEntity> selectedList) {
                        // An empty choice shows a toast and opens the dialog again, so the user
                        // can only leave by choosing at least one item or dismissing it.
                        if (selectedList == null || selectedList.isEmpty()) {
                            ToastEx.show(TextUtils.getString(R.string.p1250));
                            addNewFee();
                            return;
                        }
                        try {
                            // One draft agreement per chosen item: choosing B and C adds two rows
                            // with two serial numbers and the same photo.
                            for (KeyValueEntity key : selectedList) {
                                addNewFee(key.getKey());
                            }
                            // Rebuilds the list from memory only, without a database reload, so
                            // the new drafts appear at once.
                            updateAfterAddRefresh();
                            ToastEx.show(TextUtils.getString(R.string.p1422));
                        } catch (Exception ex) {
                            LogEx.e("FeeAgreementFragment", "保存出现未知异常", ex);
                            MessageUtils.showErrorMessageBox(FeeAgreementFragment.this.getActivity(), TextUtils.getString(R.string.h1013), ex.getMessage(), false);
                        }
                    }
                }
        );
    }

    /**
     * Builds a second picture entity from pic's values and marks it deleted; onActivityResult
     * stores it so onSave can pass the replaced picture to the manager.
     */
    private TS71_FeeAgreementPicEntity copy2DeleteTS71PicEntity(TS71_FeeAgreementPicEntity pic) {
        TS71_FeeAgreementPicEntity ts71 = new TS71_FeeAgreementPicEntity();
        ts71.setValues(pic.getValues());
        ts71.setIsDelete("1");
        return ts71;
    }

    /**
     * Every SQL argument, DAO lookup and new agreement in this class takes the customer ID from
     * here, after TextUtils.valueOfNoNull.
     */
    @NonNull
    @Override
    public String getCustomerID() {
        return TextUtils.valueOfNoNull(super.getCustomerID());
    }

    /**
     * Returns the cached manager, fetching it from getStateManager on first use.
     */
    private final @NonNull
    FeeAgreementManager getFeeAgreementManager() {
        // The visit screen's manager of this step: the one the screen saves when the visit is finished.
        if (mFeeAgreementManager == null) {
            mFeeAgreementManager = getStateManager();
        }
        return mFeeAgreementManager;
    }

    /**
     * Appends to the lists and maps without clearing them; callers must clear first, as
     * updateAfterRefresh does, or stored rows and details are added twice. On first creation it
     * runs after restoreFromLastHistory, so drafts come first.
     */
    private void initLocalInfo() {
        //初始化当前客户费用协议的明细
        List<TS68_FeeAgreementDtlEntity> mDetailList = new TS68_FeeAgreementDtlEntity.DAO(getContext()).getTS68DetailListByCustomerId(getCustomerID());
        // Groups stored details under their agreement ID, appending to any list already there,
        // such as a draft's single-detail list.
        for (TS68_FeeAgreementDtlEntity mTS68Dtl : mDetailList) {
            List<TS68_FeeAgreementDtlEntity> ls = mMS174IdAndTS68EntityListMap.get(mTS68Dtl.getFeeAgreementID());
            if (ls == null) {
                ls = new ArrayList<>();
            }
            ls.add(mTS68Dtl);
            // The map is written only for a new key; an existing list has already been extended in
            // place.
            if (!mMS174IdAndTS68EntityListMap.containsKey(mTS68Dtl.getFeeAgreementID())) {
                mMS174IdAndTS68EntityListMap.put(mTS68Dtl.getFeeAgreementID(), ls);
            }
        }

        //初始化主表和照片的映射关系
        List<TS71_FeeAgreementPicEntity> mPicList = new TS71_FeeAgreementPicEntity.Dao(getContext()).getList(getCustomerID());
        for (TS71_FeeAgreementPicEntity tmp : mPicList) {
            // If an agreement has several pictures, the last one read wins. A picture not yet
            // saved (blank TID) is kept instead of the stored one.
            TS71_FeeAgreementPicEntity kept = mMS174IdAndTS71EntityMap.get(tmp.getFeeAgreementID());
            if (kept == null || !TextUtils.isEmpty(kept.getTID())) {
                mMS174IdAndTS71EntityMap.put(tmp.getFeeAgreementID(), tmp);
            }
        }

        //协议状态
        mFeeStatusMap.putAll(FeeStatusJML.getMap());

        //协议兑换次数
        mFeeFXCountMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_fee_count_map, new String[]{getCustomerID()})));

        //更改协议
        String mTheName = DateTimeUtils.getFormatedDateTime("yyyyMMddHHmmss", VSfaInnerClock.getCurrentCalendar()).substring(0, 6);
        mFeeFXChangeMap.putAll(DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_select_fee_change_map, new String[]{getCustomerID(), mTheName})));
        //通过客户ID读取协议表
        mMS174LocalList.addAll(new MS174_FeeAgreementEntity.DAO(getContext()).getList(getCustomerID()));
        // Removes the StatuIndex entry from each stored row's values before the rows are listed
        // and later passed to the manager in onSave.
        for (MS174_FeeAgreementEntity mMS174 : mMS174LocalList) {
            mMS174.getValues().remove("StatuIndex");
        }
        // Stored rows go after any drafts already in the list.
        mListViewAdapterData.addAll(mMS174LocalList);
    }

    /**
     * The list shows the empty layout when mListViewAdapterData has no rows.
     */
    private void initView_ListView() {
        getListView(android.R.id.list).setEmptyView(getView(R.id.swlouyout_empty));
        getListView(android.R.id.list).setAdapter(mAdapter = new InnerAdapter(getContext(), this.mListViewAdapterData));

        // The large spinner, the refresh listener and the scroll fix all act on the same swipe
        // layout.
        mSwipeRefreshLayout = getView(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(getListView(android.R.id.list), mSwipeRefreshLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen or a result without data changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // Result of the detail screen started from a row's detail area.
        if (requestCode == 99) {
            MS174_FeeAgreementEntity mMS174FeeAgreementEntity = mListViewAdapterData.get(mLastSelectPosition);
            // The detail screen reports which action it performed under this extras key.
            FeeAddActivity.OperationType mOperationType = (FeeAddActivity.OperationType) data.getExtras().get("返回当前动作类型");
            switch (mOperationType) {
                // Same bookkeeping as the list's exchange button: the TID is recorded for this
                // visit and the count goes up by one, e.g. stored "2" becomes "3".
                case dui_huo:
                    // 更新兑换按钮的相关数据
                    mDuihuoFeeAgreementList.add(mMS174FeeAgreementEntity.getTID());
                    int num = Utils.obj2int(mFeeFXCountMap.get(mMS174FeeAgreementEntity.getTID()),0);
                    mFeeFXCountMap.put(mMS174FeeAgreementEntity.getTID(), NumberUtils.getInt(num+1));
                    break;
                // Replaces this agreement's photo with the path the detail screen returned.
                case update_photo:
                    String mPhoto4ChangeFeeAgreement = data.getExtras().getString("费用协议主表对应图片");
                    TS71_FeeAgreementPicEntity ts71 = mMS174IdAndTS71EntityMap.get(mMS174FeeAgreementEntity.getTID());
                    // An agreement without a picture gets a fresh entity with no TID, which onSave
                    // then treats as new.
                    if (ts71 == null) {
                        ts71 = new TS71_FeeAgreementPicEntity();
                        ts71.setFeeAgreementID(mMS174FeeAgreementEntity.getTID());
                        ts71.setIsDelete("0");
                        ts71.setSequence("0");
                    }
                    // An unchanged path returns at once, before the adapter refresh below.
                    if (TextUtils.valueOfNoNull(ts71.getPhotoURL()).equals(mPhoto4ChangeFeeAgreement)) {
                        return;
                    } else {
                        // 已经是有数据
                        if (!TextUtils.isEmpty(ts71.getTID())) {
                            // The old picture row is kept as a separate copy marked deleted, keyed
                            // by agreement ID, so a second replacement overwrites the first copy.
                            // The live entity then gets a blank TID, so it is saved as new, and the new URL.
                            mDeleteMS174TIsDKeyTS71Map.put(mMS174FeeAgreementEntity.getTID(), copy2DeleteTS71PicEntity(ts71));
                            ts71.setTID(null);
                        }
                        // Works for both a fresh entity and a stored one; the map entry is kept
                        // across rebuilds, because updateAfterRefresh does not clear the picture
                        // map and initLocalInfo does not replace blank-TID entries.
                        ts71.setPhotoURL(mPhoto4ChangeFeeAgreement);
                        mMS174IdAndTS71EntityMap.put(mMS174FeeAgreementEntity.getTID(), ts71);
                    }
                    break;
                // A closing: the operation log and the closed agreement both arrive as JSON.
                case jie_an:
                    TS73_FeeOperateLogEntity mTS73_FeeOperateLogEntity =
                            JsonUtils.fromJson(data.getExtras().getString("费用协议状态更改操作记录"), TS73_FeeOperateLogEntity.class);
                    mTS73_FeeOperateLogEntityList.add(mTS73_FeeOperateLogEntity);
                    MS174_FeeAgreementEntity mMS174_FeeAgreementEntity =
                            JsonUtils.fromJson(data.getExtras().getString("费用协议主表"), MS174_FeeAgreementEntity.class);
                    mJieAnMS174_FeeAgreementEntityList.add(mMS174_FeeAgreementEntity);
                    // The row takes the closed agreement's values so its status shows at once;
                    // updateAfterRefresh applies them again after each reload.
                    mMS174FeeAgreementEntity.setValues(mMS174_FeeAgreementEntity.getValues());
                    break;
                default:
                    break;
            }
            mAdapter.refresh();
        } else {
            PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
            List<PhotoPanelEntity> AddedPhotoList = photoPanelArgs.PhotoList;
            if (AddedPhotoList != null && !AddedPhotoList.isEmpty()) {
                VSfaConfig.getImageSDFolderPath();
                // Only the last photo's path is kept; the add button allows one photo per session.
                for (PhotoPanelEntity photoPanelEntity : photoPanelArgs.PhotoList) {
                    mTakedPhotoUrl = photoPanelEntity.getOriginalPath4save();
                }
                // Only the new-agreement photo opens the item dialog; with no photo returned
                // nothing happens.
                if (requestCode == TAKE_NEW_FEE_PHOTO_REQUEST_CODE) {
                    addNewFee();
                }
            }
        }
    }

    /**
     * Order matters: drafts are restored first, stored rows are appended only for customers below
     * the current user, and only then is the adapter bound to the filled list.
     */
    @Nullable
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.work_fee, container, false);
        restoreFromLastHistory();
        // For other customers the list starts with drafts only, until the online download runs its
        // callback.
        if (CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerID())) {
            //初始化本地数据
            initLocalInfo();
        }
        //初始化ListView
        initView_ListView();

        // Opens the photo panel for one photo with no watermark, saved into the directory that
        // holds the user's "Fee" photos; the result arrives with request 100.
        result.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
                photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
                photoPanelArgs.MaxPhotoTakeCount = 1;
                photoPanelArgs.StartMode = 1;
                photoPanelArgs.mIsNeedAddWaterMark = false;
                photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("Fee")).getParentFile().getAbsolutePath();
                PhotoPanelActivity.openPhotoPanel(FeeAgreementFragment.this, TAKE_NEW_FEE_PHOTO_REQUEST_CODE, photoPanelArgs);
            }
        });

        // Refreshes the rows when customer images finish downloading, so thumbnails not yet on
        // disk appear; the receiver is removed in onDestroy.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mAdapter != null) {
                    mAdapter.refresh();
                }
            }
        });
        return result;
    }

    @Override
    public void onDestroy() {
        // Removes the receiver registered in onCreateViewEx before the fragment is destroyed.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Starts a download once, without forcing it, and only when the network is available.
        if (!isHadDownloaded && getContext() != null && NetUtils.checkNetworkIsAvailable(getContext())) {
            refreshFeeAgreementInfo(false);
        }
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        // Leaving the page stores all pending state in the manager, so switching pages keeps the
        // drafts and changes.
        onSave();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from the database; after the detail screen returns,
        // onActivityResult has already run, and the replay in updateAfterRefresh keeps its
        // exchange and closing.
        updateAfterRefresh();
    }

    @Override
    public void onSave() {
        List<String> errorList = new ArrayList<>();
        ArrayList<TS71_FeeAgreementPicEntity> mAllTS71List = new ArrayList<>();
        // Only pictures without a TID, meaning new or replaced ones, are passed on; pictures
        // already saved are skipped.
        for (Map.Entry<String, TS71_FeeAgreementPicEntity> entry : mMS174IdAndTS71EntityMap.entrySet()) {
            TS71_FeeAgreementPicEntity value = entry.getValue();
            if (TextUtils.isEmptyOrOnlyWhiteSpace(value.getTID()) == false){
                continue;
            }
            mAllTS71List.add(value);
            // At most one error message is recorded, however many pictures lack a path.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(value.getPhotoURL()) && errorList.size() == 0) {
                errorList.add("费用协议照片不能为空");
            }
        }
        // Copies of replaced pictures, marked deleted, are passed on together with the new ones.
        for (Map.Entry<String, TS71_FeeAgreementPicEntity> to : this.mDeleteMS174TIsDKeyTS71Map.entrySet()) {
            mAllTS71List.add(to.getValue());
        }
        // Each setter is handed this fragment's own list or map.
        getFeeAgreementManager().setNewAddFeeAgrementEntity(mNewMS174List);// 已经新增，未追加过协议
        getFeeAgreementManager().setmNewMS174IdAndTS68EntityMap(mNewMS174IdAndTS68EntityMap);// 主表ID和新增费用协议明细的映射关系
        getFeeAgreementManager().setFeeAgrementEntity(mListViewAdapterData);// 列表中的全部费用协议
        getFeeAgreementManager().setFeeAgrementOperationLogEntity(mTS73_FeeOperateLogEntityList);// 费用协议操作日志列表
        getFeeAgreementManager().setFeeAgrementPICEntity(mAllTS71List);// 新增及被替换的照片
        getFeeAgreementManager().setFeeAgrementDuiHuoEntity(mDuihuoFeeAgreementList);// 当前动作的兑换费用协议
        getFeeAgreementManager().setFeeAgreementEntityList_JieAn(mJieAnMS174_FeeAgreementEntityList);// 结案的费用协议
        getFeeAgreementManager().setErrorList(errorList);
    }

    /**
     * Customers not below the current user are downloaded online; the others run a local refresh,
     * forced only from pull-to-refresh.
     */
    private void refreshFeeAgreementInfo(boolean isForceDownLoad) {
        if (!CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerID())) {
            //在线下载
            FeeManager.refreshFeeAgreementInfoOnline(getActivity(),
                    mSwipeRefreshLayout, getCustomerID(),
                    new Runnable() {
                        @Override
                        public void run() {
                            // Either path ends the same way: the automatic download is marked done
                            // and the list is rebuilt.
                            isHadDownloaded = true;
                            updateAfterRefresh();
                        }
                    });
        } else {
            //本地下载
            FeeManager.refreshFeeAgreementInfoLocal(getActivity(),
                    mSwipeRefreshLayout, isForceDownLoad,
                    new Runnable() {
                        @Override
                        public void run() {
                            isHadDownloaded = true;
                            updateAfterRefresh();
                        }
                    });
        }
    }

    /**
     * Brings back what the previous onSave stored in the same manager, so drafts, logs, new photos
     * and closings survive a recreated view.
     */
    private void restoreFromLastHistory() {
        FeeAgreementManager feeAgreementManager = getFeeAgreementManager();

        //恢复新增的协议
        List<MS174_FeeAgreementEntity> mMS174EntityList = feeAgreementManager.getNewAddFeeAgreementEntityList();
        mNewMS174List.addAll(mMS174EntityList);
        Map<String, TS68_FeeAgreementDtlEntity> mMS174TID2TS68Map = feeAgreementManager.getNewAddFeeAgreementEntityTs68Map();
        mNewMS174IdAndTS68EntityMap.putAll(mMS174TID2TS68Map);
        // Each draft gets a one-element detail list built from its single detail, ready for stored
        // details to be appended.
        for (Map.Entry<String, TS68_FeeAgreementDtlEntity> entry : mNewMS174IdAndTS68EntityMap.entrySet()) {
            String key = entry.getKey();
            List<TS68_FeeAgreementDtlEntity> ls = mMS174IdAndTS68EntityListMap.get(key);
            if (ls == null) {
                ls = new ArrayList<>();
            }
            ls.add(entry.getValue());
            if (!mMS174IdAndTS68EntityListMap.containsKey(key)) {
                mMS174IdAndTS68EntityListMap.put(key, ls);
            }

        }
        // Restored drafts are listed before any stored rows that initLocalInfo adds later.
        mListViewAdapterData.addAll(mNewMS174List);

        //费用协议操作日志
        List<TS73_FeeOperateLogEntity> mTS73List = feeAgreementManager.getFeeAgreementOperationLogEntityList();
        if (mTS73List != null && mTS73List.size() > 0) {
            mTS73_FeeOperateLogEntityList.addAll(mTS73List);
        }
        // 新增协议的照片 只有未追加的才有照片
        List<TS71_FeeAgreementPicEntity> mTS71List = feeAgreementManager.getFeeAgreementPicEntityList();
        if (mTS71List != null && mTS71List.size() > 0) {
            //初始化主表和照片的映射关系
            for (TS71_FeeAgreementPicEntity ts71 : mTS71List) {
                if (TextUtils.isEmpty(ts71.getTID())) {// 对于已经保存到本地的照片不恢复
                    mMS174IdAndTS71EntityMap.put(ts71.getFeeAgreementID(), ts71);
                }
            }

        }

        // Restored closings are applied to the reloaded rows by updateAfterRefresh.
        List<MS174_FeeAgreementEntity> mJieanCount = feeAgreementManager.getFeeAgreementEntityList_JieAn();
        if (mJieanCount != null && mJieanCount.size() > 0) {
            mJieAnMS174_FeeAgreementEntityList.addAll(mJieanCount);
        }


    }

    /**
     * The position is saved even when the row has no picture and nothing is shown.
     */
    private void showPhoto(int position) {
        mLastSelectPosition = position;
        MS174_FeeAgreementEntity mFeeAgreementEntity = mListViewAdapterData.get(position);
        if (mMS174IdAndTS71EntityMap.get(mFeeAgreementEntity.getTID()) == null) {
            return;
        } else {
            List<String> mImageList = new ArrayList<>();
            mImageList.add(mMS174IdAndTS71EntityMap.get(mFeeAgreementEntity.getTID()).getPhotoURL());
            // One path at index 0; the path getter returns each entry unchanged.
            ShowBigPicActivity.showImage(getContext(), mImageList, 0, new ShowBigPicActivity.OnImagePathGetListener<String>() {
                @Override
                public String getImagePath(String entity) {
                    return entity;
                }
            });
        }
    }

    /**
     * Rebuilds the list from the drafts and the stored rows already in memory, without a reload,
     * and keeps drafts first.
     */
    private void updateAfterAddRefresh() {
        mListViewAdapterData.clear();
        mListViewAdapterData.addAll(mNewMS174List);
        mListViewAdapterData.addAll(mMS174LocalList);
        mAdapter.refresh();
    }

    /**
     * Full reload: derived maps and stored rows are cleared, draft details are rebuilt, the
     * database is read again, and this visit's exchanges and closings are replayed.
     */
    private void updateAfterRefresh() {
        DebugInfoBuilder debugInfoBuilder = new DebugInfoBuilder();
        // When isInvalidState reports a problem, the rebuild is logged with its debug info and
        // skipped, leaving the list unchanged.
        if (isInvalidState(debugInfoBuilder)) {
            LogEx.w(getClass().getSimpleName(), "updateAfterRefresh", "InvalidState已忽略执行", debugInfoBuilder);
            return;
        }
        LogEx.i(getClass().getSimpleName(), "updateAfterRefresh");
        // The picture maps, the drafts and this visit's exchange, closing and log lists are not
        // cleared, so edits made in this visit survive the reload.
        mMS174IdAndTS68EntityListMap.clear();
        mFeeStatusMap.clear();
        mFeeFXCountMap.clear();
        mMS174LocalList.clear();
        mFeeFXChangeMap.clear();
        mListViewAdapterData.clear();
        mListViewAdapterData.addAll(mNewMS174List);
        // Draft details go in first, so initLocalInfo can append stored details to the same lists.
        for (Map.Entry<String, TS68_FeeAgreementDtlEntity> mTS68Dtl : mNewMS174IdAndTS68EntityMap.entrySet()) {
            String key = mTS68Dtl.getKey();
            List<TS68_FeeAgreementDtlEntity> ls = mMS174IdAndTS68EntityListMap.get(key);
            if (ls == null) {
                ls = new ArrayList<>();
            }
            ls.add(mTS68Dtl.getValue());
            if (!mMS174IdAndTS68EntityListMap.containsKey(key)) {
                mMS174IdAndTS68EntityListMap.put(key, ls);
            }
        }
        // Runs for every customer here, unlike onCreateViewEx, which loads local data only for
        // customers below the current user.
        initLocalInfo();
        // Exchanges and closings made in this visit are applied again over the reloaded values.
        for (String agreementID : mDuihuoFeeAgreementList) {
            // Example: the database still says "3" and the agreement was exchanged once in this
            // visit, so the row shows 4.
            int num = Utils.obj2int(mFeeFXCountMap.get(agreementID), 0);
            mFeeFXCountMap.put(agreementID, NumberUtils.getInt(num + 1));
        }
        for (MS174_FeeAgreementEntity jieAn : mJieAnMS174_FeeAgreementEntityList) {
            for (MS174_FeeAgreementEntity row : mListViewAdapterData) {
                // Rows are matched by TID, and a matching row takes every value of the closed
                // agreement.
                if (TextUtils.valueOfNoNull(row.getTID()).equals(jieAn.getTID())) {
                    row.setValues(jieAn.getValues());
                }
            }
        }
        mAdapter.refresh();
    }

    /**
     * Draws one agreement per row and adds the buttons for the photo, the exchange and the detail
     * screen.
     */
    private class InnerAdapter extends BaseAdapterEx3<MS174_FeeAgreementEntity> {
        /**
         * Display form for the start and end dates; the stored values are parsed with the longer
         * pattern used below.
         */
        static final String PATTERN_YMD4 = "yyyy/MM/dd";

        public InnerAdapter(Context context, List<MS174_FeeAgreementEntity> dataSource) {
            super(context, R.layout.work_fee_argeement_list_item_jmlyp_old, dataSource);
        }

        /**
         * Records an exchange made from the row button: the TID is kept for this visit, the count
         * goes up by one, and the rows are redrawn.
         */
        private void updateFeeChange(String agreementID) {
            FeeAgreementFragment.this.mDuihuoFeeAgreementList.add(agreementID);
            int num = Utils.obj2int(FeeAgreementFragment.this.mFeeFXCountMap.get(agreementID),0);
            FeeAgreementFragment.this.mFeeFXCountMap.put(agreementID, NumberUtils.getInt(num+1));
            refresh();
        }

        @Override
        public void convertView(@NonNull ViewHolder viewHolder, @NonNull MS174_FeeAgreementEntity item) {
            final MS174_FeeAgreementEntity mMS174_FeeAgreementEntity = item;
            ImageView mImageView = viewHolder.getImageView(R.id.imgFeePic);
            // A row without a picture passes a null path to setImage.
            TS71_FeeAgreementPicEntity mTS71FeeAgreementPicEntity = mMS174IdAndTS71EntityMap.get(mMS174_FeeAgreementEntity.getTID());
            SyncServiceDwonCustomerImage.setImage(mContext, mImageView, mTS71FeeAgreementPicEntity == null ? null : mTS71FeeAgreementPicEntity.getPhotoURL());
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's position is found by indexOf on the adapter's items before the big
                    // picture opens.
                    if (InnerAdapter.this.getOriginaItems() != null) {
                        showPhoto(InnerAdapter.this.getOriginaItems().indexOf(mMS174_FeeAgreementEntity));
                    }
                }
            });
            //FeeNumber 协议编号
            TextView txvFeeNumber = viewHolder.getTextView(R.id.txvFeeNumber);
            txvFeeNumber.setText(mMS174_FeeAgreementEntity.getFeeNumber());
            Button btnFeeChange = viewHolder.getButton(R.id.btnFeeChange);
            TextView txvHadChangeed = viewHolder.getTextView(R.id.txvHadChangeed);
            // Status "05": if already changed this month the label replaces the button, if
            // exchanged in this visit the button is disabled, otherwise it is shown and enabled.
            if ("05".equals(mMS174_FeeAgreementEntity.getFeeStatus())) {
                if (FeeAgreementFragment.this.mFeeFXChangeMap.containsKey(mMS174_FeeAgreementEntity.getTID())) {
                    txvHadChangeed.setVisibility(View.VISIBLE);
                    btnFeeChange.setVisibility(View.GONE);
                } else if (FeeAgreementFragment.this.mDuihuoFeeAgreementList.contains(mMS174_FeeAgreementEntity.getTID())) {
                    txvHadChangeed.setVisibility(View.GONE);
                    btnFeeChange.setEnabled(false);//本次已兑换过，不能再兑换
                } else {
                    txvHadChangeed.setVisibility(View.GONE);
                    btnFeeChange.setVisibility(View.VISIBLE);
                    btnFeeChange.setEnabled(true);
                }
            } else if ("07".equals(mMS174_FeeAgreementEntity.getFeeStatus())) {
                btnFeeChange.setEnabled(false);
                if (FeeAgreementFragment.this.mFeeFXChangeMap.containsKey(mMS174_FeeAgreementEntity.getTID())) {
                    txvHadChangeed.setVisibility(View.VISIBLE);
                    btnFeeChange.setVisibility(View.GONE);
                } else if (FeeAgreementFragment.this.mDuihuoFeeAgreementList.contains(mMS174_FeeAgreementEntity.getTID())) {
                    txvHadChangeed.setVisibility(View.GONE);
                    btnFeeChange.setVisibility(View.VISIBLE);
                } else {
                    btnFeeChange.setVisibility(View.VISIBLE);
                    txvHadChangeed.setVisibility(View.GONE);
                }
            } else {//其他情况 进入不可编辑
                btnFeeChange.setEnabled(false);
                btnFeeChange.setVisibility(View.GONE);
                txvHadChangeed.setVisibility(View.GONE);
            }
            btnFeeChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled at once so a second tap cannot count the exchange
                    // again before the rows are redrawn.
                    v.setEnabled(false);
                    updateFeeChange(mMS174_FeeAgreementEntity.getTID());
                }
            });
            //协议起止日期
            try {
                // Both dates use the stored pattern; any parse or format failure leaves the date
                // text blank.
                Calendar mStartDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", mMS174_FeeAgreementEntity.getStartDate());
                Calendar mEndDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", mMS174_FeeAgreementEntity.getEndDate());
                String StartDateFormated = DateTimeUtils.getFormatedDateTime(PATTERN_YMD4, mStartDate);
                String EndDateFormated = DateTimeUtils.getFormatedDateTime(PATTERN_YMD4, mEndDate);
                viewHolder.getTextView(R.id.txvFeeDate).setText(String.format("%s-%s", StartDateFormated, EndDateFormated));
            } catch (Exception ex) {
                viewHolder.getTextView(R.id.txvFeeDate).setText("");
            }
            //协议适用对象
            StringBuilder sbFeeObject = new StringBuilder();
            // Item names are joined with "、", then the text is cut at the last separator, e.g.
            // "A、B、" becomes "A、B".
            List<TS68_FeeAgreementDtlEntity> mTempTS68List = mMS174IdAndTS68EntityListMap.get(mMS174_FeeAgreementEntity.getTID());
            if (mTempTS68List != null && mTempTS68List.size() > 0) {
                for (TS68_FeeAgreementDtlEntity mTS68Dtl : mTempTS68List) {
                    sbFeeObject.append(mTS68Dtl.getFeeItemName());
                    sbFeeObject.append("、");
                }
                int i = sbFeeObject.toString().lastIndexOf("、");
                viewHolder.getTextView(R.id.txvFeeObject).setText(sbFeeObject.toString().substring(0, i));
            } else {
                viewHolder.getTextView(R.id.txvFeeObject).setText("");
            }
            //协议状态
            viewHolder.getTextView(R.id.txvStatus).setText(mFeeStatusMap.get(mMS174_FeeAgreementEntity.getFeeStatus()));
            // "01" and "02" share one colour, "03" to "05" each have their own, and any other code
            // uses the fallback colour.
            switch (TextUtils.valueOfNoNull(mMS174_FeeAgreementEntity.getFeeStatus())) {
                case "01":
                case "02":
                    viewHolder.getTextView(R.id.txvStatus).setTextColor(ContextCompat.getColor(mContext, R.color.fee_status_color_02));
                    break;
                case "03":
                    viewHolder.getTextView(R.id.txvStatus).setTextColor(ContextCompat.getColor(mContext, R.color.fee_status_color_03));
                    break;
                case "04":
                    viewHolder.getTextView(R.id.txvStatus).setTextColor(ContextCompat.getColor(mContext, R.color.fee_status_color_04));
                    break;
                case "05":
                    viewHolder.getTextView(R.id.txvStatus).setTextColor(ContextCompat.getColor(mContext, R.color.fee_status_color_05));
                    break;
                default:
                    viewHolder.getTextView(R.id.txvStatus).setTextColor(ContextCompat.getColor(mContext, R.color.fee_status_color_other));
                    break;
            }
            //达成进度
            viewHolder.getTextView(R.id.txvFeeProgress).setText(compareProgess(mMS174_FeeAgreementEntity));
            //兑换次数
            viewHolder.getTextView(R.id.txvFeeCount).setText(String.valueOf(Utils.obj2int(FeeAgreementFragment.this.mFeeFXCountMap.get(mMS174_FeeAgreementEntity.getTID()),0)));
            // 协议得分
            viewHolder.getTextView(R.id.txv_FeeScore).setText(NumberUtils.getRoundPoint(mMS174_FeeAgreementEntity.getTargetSocre(),1));
            //详细   修改跳转页面
            viewHolder.getView(R.id.layout_Detail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the row's index so the request 99 result can find the same row.
                    mLastSelectPosition = mListViewAdapterData.indexOf(mMS174_FeeAgreementEntity);
                    Intent intent = new Intent(InnerAdapter.this.getContext(), FeeAddActivity.class);
                    // The detail screen gets the agreement as JSON, its photo path when one
                    // exists, and a flag when the agreement was changed this month or exchanged in
                    // this visit.
                    intent.putExtra("费用协议主表", JsonUtils.toJson(mMS174_FeeAgreementEntity));
                    TS71_FeeAgreementPicEntity mTS71FeeAgreementPicEntity = mMS174IdAndTS71EntityMap.get(mMS174_FeeAgreementEntity.getTID());
                    if (mTS71FeeAgreementPicEntity != null) {
                        intent.putExtra("费用协议主表对应图片", mTS71FeeAgreementPicEntity.getPhotoURL());
                    }
                    if (FeeAgreementFragment.this.mFeeFXChangeMap.containsKey(mMS174_FeeAgreementEntity.getTID()) ||
                            FeeAgreementFragment.this.mDuihuoFeeAgreementList.contains(mMS174_FeeAgreementEntity.getTID())) {
                        intent.putExtra("当前协议是否已经兑货过", true);
                    }
                    startActivityForResult(intent, 99);
                }
            });

        }

        /**
         * Returns elapsed months over total months, counting whole calendar months inclusively.
         * Example: start in November of one year and end in February of the next gives a total of
         * (11-10)+1+(1+1) = 4; a current date in January of the second year gives 1+1+(0+1) = 3,
         * so "3/4". Before the start the result is 0 over the total; on or after the end it equals
         * the total.
         */
        private String compareProgess(MS174_FeeAgreementEntity mMS174_FeeAgreementEntity) {
            int theMonth = 0;
            int OverallTime = 0;
            try {
                Calendar mToday = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", VSfaInnerClock.getCurrentDateTime4DB());
                Calendar StartDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", mMS174_FeeAgreementEntity.getStartDate());
                Calendar EndDate = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", mMS174_FeeAgreementEntity.getEndDate());
                int nowYear = mToday.get(Calendar.YEAR);
                int nowMonth = mToday.get(Calendar.MONTH);

                int startYear = StartDate.get(Calendar.YEAR);
                int startMonth = StartDate.get(Calendar.MONTH);
                int endYear = EndDate.get(Calendar.YEAR);
                int endMonth = EndDate.get(Calendar.MONTH);
                if (endYear > startYear) {
                    // Months left in the start year, plus months up to the end month, plus twelve
                    // for each full year in between.
                    OverallTime = (11 - startMonth) + 1 + (endMonth + 1) + (endYear - startYear - 1) * 12;
                } else {
                    OverallTime = endMonth - startMonth + 1;
                }
                if (mToday.before(StartDate)) {//判断当前日期不在协议日期范围内之前
                    theMonth = 0;
                } else if (mToday.before(EndDate)) {//判断之间
                    // Within the range, a current date still in the start year only counts months
                    // from the start month.
                    if (nowYear == startYear) {//如果当前年和起始日期的年相等
                        theMonth = nowMonth - startMonth + 1;
                    } else {
                        theMonth = (11 - startMonth) + 1 + (nowMonth + 1) + (nowYear - startYear - 1) * 12;
                    }
                } else {//判断之后
                    // After the end date the elapsed count is the same as the total.
                    if (endYear == startYear) {
                        theMonth = endMonth - startMonth + 1;
                    } else {
                        theMonth = (11 - startMonth) + 1 + (endMonth + 1) + (endYear - startYear - 1) * 12;
                    }
                }

            } catch (Exception e) {
                // 日期无法解析时显示 0/0
            }
            return theMonth + "/" + OverallTime;
        }
    }
}
